/*
 * Fills the test device with two user apps, two system apps and three files on external storage,
 * one of them not an APK, then visits every tab in order, printing the text of each row laid out
 * and drawing the whole window into one PNG per tab.
 */
package net.welvitro.batchuninstaller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric, its host here (see README): installs a few packages, puts APK
 * files on external storage, starts MainActivity, prints each tab's rows and saves a screenshot of
 * each tab under target/. Left out of the test run; run it with
 * {@code mvn -B test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws IOException {
        TestDevice.installApp("com.example.notes", "Notes", false, null);
        TestDevice.installApp("org.example.weather", "Weather", false, null);
        TestDevice.installApp("com.android.calculator", "Calculator", true,
                "/system/app/Calculator.apk");
        TestDevice.installApp("com.android.clock", "Clock", true, "/system/app/Clock.apk");
        // 3 * 1024 * 1024 = 3145728 bytes; the next file is 1536 * 1024 = 1572864 bytes, exactly
        // 1.5 times 1048576.
        TestDevice.putFile("Download/notes-2.1.apk", 3 * 1024 * 1024);
        TestDevice.putFile("Backups/games/chess.apk", 1536 * 1024);
        TestDevice.putFile("Download/readme.txt", 100);

        final TestDevice device = new TestDevice();
        final MainActivity activity = device.start();
        // Tab index and PAGES entry go together, since PAGES lists the page types in tab order.
        for (int tab = 0; tab < TestDevice.PAGES.size(); tab++) {
            final ListView page = device.showPage(activity, tab, TestDevice.PAGES.get(tab));
            System.out.println("Tab " + activity.getActionBar().getTabAt(tab).getText() + ":");
            // getChildCount counts only the rows laid out on screen, which can be fewer than the
            // adapter's items.
            for (int row = 0; row < page.getChildCount(); row++) {
                System.out.println("   " + texts(page.getChildAt(row)));
            }
            final View window = activity.getWindow().getDecorView();
            final Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // The native graphics mode set on the class is what gives the drawing real pixels.
            window.draw(new Canvas(screen));
            // The path is relative to the working directory, and FileOutputStream replaces any
            // file left from an earlier run.
            final String file = "target/launch-tab" + tab + ".png";
            final FileOutputStream out = new FileOutputStream(file);
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("   screenshot: " + file);
        }
    }

    /**
     * Walks the view tree depth first and joins each TextView's text with a trailing space; for a
     * row whose text views read A then B it gives "A B ". Any TextView subclass such as a CheckBox
     * adds its text too, even an empty one, and views of other kinds add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        final StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
