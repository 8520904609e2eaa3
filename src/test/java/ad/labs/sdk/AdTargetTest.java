/*
 * Checks that AdTarget reads its device facts from the Robolectric environment: id and its SHA-1,
 * model, OS version, country, screen width, a null location, and the tablet flag. The qualifiers
 * set the screen's size bucket, so the normal screen is no tablet and the xlarge one is.
 */
package ad.labs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ad.labs.sdk.models.AdTarget;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdTargetTest {

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal")
    public void readsDeviceFacts() {
        Application app = RuntimeEnvironment.getApplication();
        // Both are set before the target is made, because AdTarget reads them only in its
        // constructor; the default Locale is process-wide.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        Locale.setDefault(new Locale("de", "AT"));
        AdTarget target = new AdTarget(app, "app");
        assertEquals("abc", target.getDeviceId());
        // SHA-1 of "abc"
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", target.getODIN());
        assertEquals(Build.MODEL, target.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, target.getDeviceOSVersion());
        assertEquals("AT", target.getCountry());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, target.getScreenWidth());
        // The normal size bucket lies below LARGE.
        assertFalse(target.isTablet());
        // No last known location is set in this environment.
        assertNull(target.getLocation());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge")
    public void largeScreenIsTablet() {
        assertTrue(new AdTarget(RuntimeEnvironment.getApplication(), "app").isTablet());
    }
}
