/*
 * Checks, under Robolectric with AppManager as the application, that typed preferences written by
 * setPreference come back through getPreference, containsPreference and clearAllPreferences, and
 * that the bitmap memory cache keeps the first bitmap stored per key and ignores null.
 */
package net.lanrelor.pmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Typed preferences in the default SharedPreferences, and the bitmap memory cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppManager.class)
public class AppManagerTest {

    private final AppManager app = (AppManager) RuntimeEnvironment.getApplication();

    @Test
    public void preferences() {
        // The first argument names the value's type; each value below is read back with the same
        // type string it was written with.
        app.setPreference("int", "user_id", 42);
        app.setPreference("long", "t", 5L);
        app.setPreference("bool", "mock", true);
        app.setPreference("float", "money", 12.5f);
        app.setPreference("string", "name", "Tano");
        assertEquals(42, app.getPreference("int", "user_id", 0));
        assertEquals(5L, app.getPreference("long", "t", 0L));
        assertEquals(true, app.getPreference("bool", "mock", false));
        assertEquals(12.5f, app.getPreference("float", "money", 0f));
        assertEquals("Tano", app.getPreference("string", "name", ""));
        // A key that was never written yields the given default.
        assertEquals(7, app.getPreference("int", "missing", 7));
        // An unknown type string yields null rather than the default.
        assertNull(app.getPreference("other", "name", ""));
        assertTrue(app.containsPreference("mock"));

        // After clearing, containsPreference reports false and reads fall back to their defaults.
        app.clearAllPreferences();
        assertFalse(app.containsPreference("mock"));
        assertEquals("", app.getPreference("string", "name", ""));
    }

    @Test
    public void bitmapCache() {
        Bitmap a = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertFalse(app.existsBitmapFromMemCache("icon1"));
        app.addBitmapToMemoryCache("icon1", a);
        app.addBitmapToMemoryCache("icon1", b);  // an entry is never replaced
        // A null bitmap is not stored, so the key stays absent.
        app.addBitmapToMemoryCache("icon2", null);
        // assertSame checks identity: the first 64x64 bitmap is returned, not the later 8x8 one.
        assertSame(a, app.getBitmapFromMemCache("icon1"));
        assertTrue(app.existsBitmapFromMemCache("icon1"));
        assertFalse(app.existsBitmapFromMemCache("icon2"));
        // Clearing empties the cache, so a read returns null.
        app.clearBitmapMemCache();
        assertNull(app.getBitmapFromMemCache("icon1"));
    }
}
