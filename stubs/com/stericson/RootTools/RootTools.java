/*
 * Stand-in for the RootTools root-shell library, which no registry serves: only the members this
 * app calls. Root is an su found in Android's su folders, never on this machine's PATH; the system
 * property roottools.su may name another su, as a test or a try does to hand in its own.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public final class RootTools {
    public static final String SU_PROPERTY = "roottools.su";

    private static final String[] SU_FOLDERS = {"/system/bin", "/system/xbin", "/sbin"};

    private RootTools() {
    }

    public static boolean isRootAvailable() {
        return findSu() != null;
    }

    /**
     * Access is given when su runs "id" as uid 0.
     */
    public static boolean isAccessGiven() {
        final String su = findSu();
        if (su == null) {
            return false;
        }
        try {
            final CommandCapture id = new CommandCapture(0, "id");
            new Shell(su).add(id);
            return id.toString().contains("uid=0");
        } catch (IOException e) {
            return false;
        } catch (TimeoutException e) {
            return false;
        }
    }

    public static Shell getShell(boolean root)
            throws IOException, TimeoutException, RootDeniedException {
        if (!root) {
            return new Shell("sh");
        }
        if (!isAccessGiven()) {
            throw new RootDeniedException("Root access denied");
        }
        return new Shell(findSu());
    }

    private static String findSu() {
        final String named = System.getProperty(SU_PROPERTY);
        if (named != null) {
            return new File(named).canExecute() ? named : null;
        }
        for (String folder : SU_FOLDERS) {
            final File su = new File(folder, "su");
            if (su.canExecute()) {
                return su.getPath();
            }
        }
        return null;
    }
}
