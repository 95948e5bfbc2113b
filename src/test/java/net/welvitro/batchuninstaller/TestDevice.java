package net.welvitro.batchuninstaller;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import net.welvitro.batchuninstaller.views.ApksListView;
import net.welvitro.batchuninstaller.views.AppsListView;
import net.welvitro.batchuninstaller.views.SystemAppsListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The device's part for the tests and Launch: installed packages, files on external storage, and
 * the pages' AsyncTasks, run in step by the caller.
 */
public final class TestDevice {
    /**
     * The pages' types in the order of their tabs.
     */
    public static final List<Class<? extends ListView>> PAGES =
            Arrays.asList(AppsListView.class, SystemAppsListView.class, ApksListView.class);

    private final PausedExecutorService mExecutor = new PausedExecutorService();

    public TestDevice() {
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
    }

    public static void installApp(String packageName, String label, boolean system,
            String sourceDir) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Writes a file of the given length under external storage.
     */
    public static File putFile(String path, long length) throws IOException {
        final File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        final RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(length);
        out.close();
        return file;
    }

    /**
     * The text of the view with the given id in a row of a page.
     */
    public static String rowText(ListView page, int row, int id) {
        return ((TextView) page.getChildAt(row).findViewById(id)).getText().toString();
    }

    public MainActivity start() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        runTasks();
        return activity;
    }

    /**
     * Runs the queued tasks and the main looper until neither has work left.
     */
    public void runTasks() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (mExecutor.runAll() > 0);
    }

    /**
     * Chooses the tab of the given page and returns that page.
     */
    public <T extends ListView> T showPage(MainActivity activity, int tab, Class<T> type) {
        activity.getActionBar().getTabAt(tab).select();
        // lets the pager's scroll to that page run its course
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runTasks();
        final ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        throw new AssertionError(type + " is not in the pager");
    }
}
