/*
 * Checks that AppMethods.getInfo reads the app's label, package name, version name and version
 * code from the manifest, with the version code given as a string.
 */
package cc.dormerex.lib_app.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppMethodsTest {

    @Test
    public void getInfoReadsTheManifest() {
        AppMethods.AppInfoData info = AppMethods.getInfo(RuntimeEnvironment.getApplication());
        assertEquals("开票助手", info.name);
        assertEquals("cc.dormerex.senguopfbill", info.packName);
        assertEquals("1.0.0", info.version);
        // The version code is compared as the string "1", not as a number.
        assertEquals("1", info.versionCode);
    }
}
