/*
 * Checks that Utils gives a package's size as the byte length of the file at its sourceDir, 12345
 * bytes here, and 0 for a package that is not installed.
 */
package net.welvitro.batchuninstaller.util;

import static org.junit.Assert.assertEquals;

import net.welvitro.batchuninstaller.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void packageSizeIsTheLengthOfItsApk() throws Exception {
        final String apk = TestDevice.putFile("app/base.apk", 12345).getPath();
        TestDevice.installApp("com.example.sized", "Sized", false, apk);

        final Utils utils = new Utils(RuntimeEnvironment.getApplication());
        assertEquals(12345, utils.getPackageSize("com.example.sized"));
        assertEquals(0, utils.getPackageSize("com.example.missing"));
    }
}
