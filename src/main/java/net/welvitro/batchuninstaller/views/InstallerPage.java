/*
 * Common contract for list pages whose contents can be reloaded on demand.
 */
package net.welvitro.batchuninstaller.views;

public interface InstallerPage {
    public void refresh();
}
