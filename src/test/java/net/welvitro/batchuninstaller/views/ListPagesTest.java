/*
 * Exercises the three list pages inside a started MainActivity: listing and sort order, row taps
 * opening app details, uninstall and install without root going through system screens, and with
 * root going through su. Root is faked by a shell script named in RootTools' su property; it logs
 * each command and answers id with a chosen uid, so tests read the log instead of running
 * anything. dropRoot clears the property after each test so the next one starts with no su. Every
 * action is followed by runTasks so background work and its UI updates end before the assertions.
 */
package net.welvitro.batchuninstaller.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.stericson.RootTools.RootTools;

import net.welvitro.batchuninstaller.MainActivity;
import net.welvitro.batchuninstaller.R;
import net.welvitro.batchuninstaller.TestDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The list pages as the user drives them in MainActivity: rows, checkboxes, the action mode's
 * item and the dialogs' buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ListPagesTest {
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A new TestDevice for each test, so each gets its own paused executor for the pages'
     * AsyncTasks.
     */
    private final TestDevice mDevice = new TestDevice();

    @After
    public void dropRoot() {
        System.clearProperty(RootTools.SU_PROPERTY);
    }

    /**
     * Hands RootTools an su that answers "id" as the given user and records each command, "id"
     * too, one a line, in the returned file instead of running it.
     */
    private File handInSu(String user) throws IOException {
        final File su = mFolder.newFile("su");
        final File log = new File(mFolder.getRoot(), "log");
        // The script appends its second argument to the log and prints uid=<user> when that
        // argument is id; isAccessGiven looks for uid=0 in that output, so "0(root)" grants root
        // and "2000(shell)" does not.
        Files.write(su.toPath(), ("#!/bin/sh\necho \"$2\" >> '" + log + "'\n"
                + "if [ \"$2\" = id ]; then echo 'uid=" + user + "'; fi\n").getBytes());
        // findSu accepts the named file only when it can run, and without this the test would see
        // no su at all.
        su.setExecutable(true);
        // A set property is the only place findSu looks, ahead of the Android su folders.
        System.setProperty(RootTools.SU_PROPERTY, su.getPath());
        return log;
    }

    private static void check(ListView page, int row) {
        // Clicks the row's checkbox rather than the row, since a row click opens the app's details
        // instead.
        page.getChildAt(row).findViewById(R.id.checked_cb).performClick();
    }

    private static AlertDialog dialog() {
        // Each new dialog becomes the latest, so after a confirmation this gives the dialog that
        // followed it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    /**
     * Checks the given rows, chooses the action mode's item and answers the confirmation.
     */
    private void checkAndConfirm(MainActivity activity, ListView page, int item, int button,
            int... rows) {
        for (int row : rows) {
            check(page, row);
        }
        // The item lives in the action mode's bar, which the first checked row opens.
        activity.findViewById(item).performClick();
        dialog().getButton(button).performClick();
        mDevice.runTasks();
    }

    private static void installApps() {
        // Beta goes in before Alpha, so Alpha at row 0 proves sorting by label rather than by
        // install order.
        TestDevice.installApp("com.example.beta", "Beta", false, null);
        TestDevice.installApp("com.example.alpha", "Alpha", false, null);
        // The system flag keeps Clock off the apps page and puts it on the system page.
        TestDevice.installApp("com.android.clock", "Clock", true, "/system/app/Clock.apk");
    }

    @Test
    public void appsPageListsUserAppsByLabel() {
        installApps();
        final ListView page = mDevice.showPage(mDevice.start(), 0, AppsListView.class);

        // Two rows: Alpha and Beta; the system Clock is left out.
        assertEquals(2, page.getAdapter().getCount());
        assertEquals("Alpha", TestDevice.rowText(page, 0, R.id.title_tv));
        assertEquals("com.example.alpha", TestDevice.rowText(page, 0, R.id.package_tv));
        assertEquals("Beta", TestDevice.rowText(page, 1, R.id.title_tv));
        assertNotNull(((ImageView) page.getChildAt(0).findViewById(R.id.icon_iv)).getDrawable());
    }

    @Test
    public void rowTapOpensAppDetails() {
        installApps();
        final MainActivity activity = mDevice.start();

        // Row 1 is Beta after sorting by label.
        mDevice.showPage(activity, 0, AppsListView.class).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.example.beta"), intent.getData());

        mDevice.showPage(activity, 1, SystemAppsListView.class).getChildAt(0).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.android.clock"), intent.getData());
    }

    @Test
    public void uninstallWithoutRootOpensTheSystemScreenPerApp() {
        installApps();
        final MainActivity activity = mDevice.start();
        final ListView page = mDevice.showPage(activity, 0, AppsListView.class);

        check(page, 0);
        check(page, 1);
        activity.findViewById(R.id.menu_uninstall).performClick();
        assertEquals("Uninstall 2 apps?", message(dialog()).toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDevice.runTasks();

        final AlertDialog progress = dialog();
        // The progress dialog's last message counts both apps, and it is closed once the
        // uninstalls are handed off.
        assertEquals("Uninstalling 2 of 2", message(progress).toString());
        assertFalse(progress.isShowing());
        // getNextStartedActivity gives the newest first
        for (String packageName : new String[] {"com.example.beta", "com.example.alpha"}) {
            final Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, intent.getAction());
            assertEquals(Uri.parse("package:" + packageName), intent.getData());
        }
        // the list reloaded: its rows are new and unchecked
        assertFalse(((CheckBox) page.getChildAt(0).findViewById(R.id.checked_cb)).isChecked());

        // Cancelling the confirmation starts no uninstall screen.
        checkAndConfirm(activity, page, R.id.menu_uninstall, DialogInterface.BUTTON_NEGATIVE, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void systemAppsPageListsSystemAppsAndNeedsRootToRemove() {
        installApps();
        TestDevice.installApp("com.android.alarm", "Alarm", true, "/system/app/Alarm.apk");
        final MainActivity activity = mDevice.start();
        final ListView page = mDevice.showPage(activity, 1, SystemAppsListView.class);

        assertEquals("Alarm", TestDevice.rowText(page, 0, R.id.title_tv));
        assertEquals("Clock", TestDevice.rowText(page, 1, R.id.title_tv));
        assertEquals("com.android.clock", TestDevice.rowText(page, 1, R.id.package_tv));
        // No user app leaks onto the system page.
        for (int row = 0; row < page.getAdapter().getCount(); row++) {
            assertFalse(TestDevice.rowText(page, row, R.id.package_tv).startsWith("com.example"));
        }

        check(page, 0);
        activity.findViewById(R.id.menu_uninstall).performClick();
        // No su is named or found, so removing a system app stops at an error dialog and its OK
        // button starts nothing.
        assertEquals("Error", shadowOf(dialog()).getTitle().toString());
        assertEquals(activity.getString(R.string.root_not_available), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDevice.runTasks();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closingTheActionModeLetsTheNextCheckOpenItAgain() throws IOException {
        installApps();
        TestDevice.installApp("com.android.alarm", "Alarm", true, "/system/app/Alarm.apk");
        TestDevice.putFile("a.apk", 10);
        TestDevice.putFile("b.apk", 10);
        final MainActivity activity = mDevice.start();
        // the action mode's done button
        final int close = activity.getResources().getIdentifier("action_mode_close_button", "id",
                "android");
        // The action item each page's mode shows, in tab order: uninstall twice, then install.
        final int[] items = {R.id.menu_uninstall, R.id.menu_uninstall, R.id.menu_install};
        for (int tab = 0; tab < TestDevice.PAGES.size(); tab++) {
            final ListView page = mDevice.showPage(activity, tab, TestDevice.PAGES.get(tab));
            check(page, 0);
            // Closes the mode opened by the first check; the next check must open it again, shown
            // by its item being on screen.
            activity.findViewById(close).performClick();
            mDevice.runTasks();
            check(page, 1);
            mDevice.runTasks();
            assertTrue("tab " + tab, activity.findViewById(items[tab]).isShown());
            activity.findViewById(close).performClick();
            mDevice.runTasks();
        }
    }

    @Test
    public void installPageListsApksAndOpensTheInstallerPerApk() throws IOException {
        // The chess file is 1536 * 1024 = 1572864 bytes, and 1572864 / 1048576 = 1.5, shown below
        // as "1.50 MB".
        final File zip = TestDevice.putFile("Backups/zip.apk", 3 * 1024 * 1024);
        final File chess = TestDevice.putFile("Download/games/chess.apk", 1536 * 1024);
        // Not an .apk, so it is left out and the page has two rows.
        TestDevice.putFile("Download/readme.txt", 10);
        // This su answers uid 2000, so root is refused and the install falls back to the installer
        // screen per APK.
        final File log = handInSu("2000(shell)");
        final MainActivity activity = mDevice.start();
        final ListView page = mDevice.showPage(activity, 2, ApksListView.class);

        assertEquals(2, page.getAdapter().getCount());
        // chess.apk comes before zip.apk although its folder, Download, sorts after Backups, so
        // rows follow file names.
        assertEquals("chess.apk", TestDevice.rowText(page, 0, R.id.title_tv));
        assertEquals(chess.getParent(), TestDevice.rowText(page, 0, R.id.path_tv));
        assertEquals("1.50 MB", TestDevice.rowText(page, 0, R.id.size_tv));
        assertEquals("zip.apk", TestDevice.rowText(page, 1, R.id.title_tv));

        checkAndConfirm(activity, page, R.id.menu_install, DialogInterface.BUTTON_POSITIVE, 0, 1);
        // Newest first: zip, row 1, was started last.
        for (File apk : new File[] {zip, chess}) {
            final Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.fromFile(apk), intent.getData());
            assertEquals("application/vnd.android.package-archive", intent.getType());
        }
        // root is asked for once, when the install is confirmed, and not again
        assertEquals(Arrays.asList("id"), Files.readAllLines(log.toPath()));
    }

    /**
     * With root granted: checks the row on the given page, confirms, and gives the commands run.
     */
    private List<String> removeOrInstallWithRoot(int tab, Class<? extends ListView> type,
            int item) throws IOException {
        // This su answers uid 0, so access is given and the work goes through the su shell.
        final File log = handInSu("0(root)");
        final MainActivity activity = mDevice.start();
        checkAndConfirm(activity, mDevice.showPage(activity, tab, type), item,
                DialogInterface.BUTTON_POSITIVE, 0);
        // With root, no system screen is opened for the app or APK.
        assertNull(shadowOf(activity).getNextStartedActivity());
        final List<String> commands = Files.readAllLines(log.toPath());
        // Drops every id check, however many ran, leaving only the real commands.
        commands.removeAll(Collections.singleton("id"));
        return commands;
    }

    @Test
    public void uninstallWithRootRunsPmUninstall() throws IOException {
        installApps();
        // Alpha is row 0, so only it is uninstalled.
        assertEquals(Arrays.asList("pm uninstall com.example.alpha"),
                removeOrInstallWithRoot(0, AppsListView.class, R.id.menu_uninstall));
    }

    @Test
    public void systemRemovalWithRootRemountsThenDeletesTheApk() throws IOException {
        installApps();
        // Clock is the only system app, so row 0; the remount must come before the delete, and the
        // path is its sourceDir.
        assertEquals(Arrays.asList("mount -o remount,rw /system", "rm /system/app/Clock.apk"),
                removeOrInstallWithRoot(1, SystemAppsListView.class, R.id.menu_uninstall));
    }

    @Test
    public void installWithRootRunsPmInstallWithTheQuoteEscaped() throws IOException {
        final File apk = TestDevice.putFile("Download/it's.apk", 10);
        final List<String> commands =
                removeOrInstallWithRoot(2, ApksListView.class, R.id.menu_install);
        // A single quote inside single quotes is written as quote, backslash quote, quote:
        // it's.apk becomes 'it'\''s.apk'. The last command is the install, whatever ran before it.
        assertEquals("pm install '" + apk.getParent() + "/it'\\''s.apk'",
                commands.get(commands.size() - 1));
    }
}
