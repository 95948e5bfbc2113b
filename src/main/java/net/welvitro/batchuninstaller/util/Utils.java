/*
 * Builds sorted lists of installed user apps, installed system apps and APK files found on
 * external storage, and carries out install, uninstall and remount actions. Those actions go
 * either through a root shell from RootTools or through the system installer screens. A Utils
 * instance keeps a Context for the package manager and for starting activities; remountSystem and
 * uninstallSystemApp are static because they only use the root shell. AppInfo and ApkInfo hold
 * each entry's data plus a mutable checked flag, so a list's selection lives in these objects
 * rather than in its row views.
 */
package net.welvitro.batchuninstaller.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Utils {

    private static final String TAG = "BU/" + Utils.class.getName();

    private final Context mContext;

    public Utils(Context context) {
        mContext = context;
    }

    /**
     * Returns non-system apps other than this app, sorted by label. String.compareTo is
     * case-sensitive, so "Zoo" sorts before "apple" because uppercase letters have lower char
     * codes. The path is left null for these entries.
     */
    public List<AppInfo> getApps() {
        final PackageManager pm = mContext.getPackageManager();

        final List<ApplicationInfo> appInfos =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);
        final List<AppInfo> apps = new ArrayList<AppInfo>(appInfos.size());
        for (ApplicationInfo info : appInfos) {
            // An app counts as user-installed only when the FLAG_SYSTEM bit is clear.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Excludes the running app's own package, so it never appears in its own list.
                if (!info.packageName.equals(mContext.getPackageName())) {
                    AppInfo appInfo =
                            new AppInfo(pm.getApplicationLabel(info).toString(),
                                    pm.getApplicationIcon(info), info.packageName, null);
                    apps.add(appInfo);
                }
            }
        }

        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return apps;
    }

    /**
     * Mirrors getApps with the flag test inverted, but keeps sourceDir as the path, the form that
     * uninstallSystemApp takes, and does not exclude this app's own package.
     */
    public List<AppInfo> getSystemApps() {
        final PackageManager pm = mContext.getPackageManager();

        final List<ApplicationInfo> appInfos =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);
        final List<AppInfo> apps = new ArrayList<AppInfo>(appInfos.size());
        for (ApplicationInfo info : appInfos) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                AppInfo appInfo =
                        new AppInfo(pm.getApplicationLabel(info).toString(),
                                pm.getApplicationIcon(info), info.packageName, info.sourceDir);
                apps.add(appInfo);
            }
        }

        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        return apps;
    }

    /**
     * Walks the whole external storage tree, which can be slow, and sorts by file name alone.
     * Collections.sort is stable, so same-named APKs in different folders keep the order the scan
     * found them in.
     */
    public List<ApkInfo> getApkFiles() {
        final List<ApkInfo> apks = getApks(Environment.getExternalStorageDirectory());
        Collections.sort(apks, new Comparator<ApkInfo>() {
            @Override
            public int compare(ApkInfo lhs, ApkInfo rhs) {
                return lhs.getFile().getName().compareTo(rhs.getFile().getName());
            }
        });
        return apks;
    }

    /**
     * Depth-first search. listFiles returns null for an unreadable directory, which then
     * contributes nothing. The ".apk" suffix check is case-sensitive, so "App.APK" is skipped.
     */
    private static List<ApkInfo> getApks(File dir) {
        final List<ApkInfo> apks = new ArrayList<ApkInfo>();

        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    apks.addAll(getApks(file));
                } else {
                    if (file.getName().endsWith(".apk")) {
                        apks.add(new ApkInfo(file));
                    }
                }
            }
        }

        return apks;
    }

    /**
     * With root, queues a pm install command on the shared root shell. Any failure to get the
     * shell is only logged, so the caller sees no error. Without root, it opens the system
     * installer through ACTION_VIEW with the APK MIME type and leaves confirmation to the user.
     */
    public void installApk(File apkFile, boolean useRoot) {
        if (useRoot) {
            // Example: /sdcard/it's.apk becomes '/sdcard/it'\''s.apk'. The inner quote closes the
            // quoting, adds an escaped apostrophe, then reopens.
            try {
                // The path is single-quoted so spaces and shell characters stay part of it
                final Command command =
                        new CommandCapture(0, String.format("pm install '%s'", apkFile
                                .getAbsolutePath().replace("'", "'\\''")));
                RootTools.getShell(true).add(command);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            } catch (TimeoutException e) {
                Log.e(TAG, e.toString());
            } catch (RootDeniedException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    /**
     * With root, runs pm uninstall for the package. Otherwise, ACTION_DELETE with a "package:" URI
     * shows the system uninstall prompt, one prompt per call.
     */
    public void uninstallApp(String packageName, boolean useRoot) {
        if (useRoot) {
            try {
                final Command command =
                        new CommandCapture(0, String.format("pm uninstall %s", packageName));
                RootTools.getShell(true).add(command);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            } catch (TimeoutException e) {
                Log.e(TAG, e.toString());
            } catch (RootDeniedException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            final Uri packageURI = Uri.parse("package:" + packageName);
            final Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageURI);
            mContext.startActivity(uninstallIntent);
        }
    }

    /**
     * Makes /system writable through the root shell. Errors are logged and swallowed, so a failed
     * remount shows up only as later commands failing.
     */
    public static void remountSystem() {
        try {
            final Command command =
                    new CommandCapture(0, "mount -o remount,rw /system");
            RootTools.getShell(true).add(command);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (TimeoutException e) {
            Log.e(TAG, e.toString());
        } catch (RootDeniedException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Deletes the APK file at the given path with rm in the root shell. For files under /system
     * this needs the partition writable, as remountSystem sets up.
     */
    public static void uninstallSystemApp(String apkFile) {
        try {
            final Command command =
                    new CommandCapture(0, String.format("rm %s", apkFile));
            RootTools.getShell(true).add(command);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (TimeoutException e) {
            Log.e(TAG, e.toString());
        } catch (RootDeniedException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns the byte length of the package's APK at sourceDir, or 0 when the package is not
     * installed. File.length also gives 0 when that file is missing.
     */
    public int getPackageSize(String packageName) {
        final PackageManager pm = mContext.getPackageManager();
        try {
            return (int) new File(pm.getApplicationInfo(packageName, 0).sourceDir).length();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            return 0;
        }
    }

    /**
     * A found APK file plus a selection flag that starts unchecked and is changed by list
     * checkboxes.
     */
    public static class ApkInfo {
        private final File mFile;

        private boolean mIsChecked = false;

        public ApkInfo(File file) {
            mFile = file;
        }

        public File getFile() {
            return mFile;
        }

        public boolean isChecked() {
            return mIsChecked;
        }

        public void setIsChecked(boolean isChecked) {
            mIsChecked = isChecked;
        }
    }

    /**
     * Label, icon, package name and an optional path, null for user apps and sourceDir for system
     * apps, plus a selection flag that starts unchecked.
     */
    public static class AppInfo {
        private Drawable mIcon;

        private String mName;

        private String mPackageName;

        private String mPath;

        private boolean mIsChecked = false;

        public AppInfo(String name, Drawable icon, String packageName, String path) {
            mName = name;
            mIcon = icon;
            mPackageName = packageName;
            mPath = path;
        }

        public String getName() {
            return mName;
        }

        public Drawable getIcon() {
            return mIcon;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String getPath() {
            return mPath;
        }

        public boolean isChecked() {
            return mIsChecked;
        }

        public void setIsChecked(boolean isChecked) {
            mIsChecked = isChecked;
        }
    }
}
