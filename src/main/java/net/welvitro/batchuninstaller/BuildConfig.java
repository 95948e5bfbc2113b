package net.welvitro.batchuninstaller;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
