package net.lanrelor.pmlib;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import net.lanrelor.pmlib.utils.PmUtils;

/**
 * class to help resolving some utils functions from Application context
 * it should be used to create application logic
 */
public class AppManager extends Application {

    // Get max available VM memory, exceeding this amount will throw an
    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
    // int in its constructor.
    private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // Use 1/8th of the available memory for this memory cache.
    private final int cacheSize = maxMemory / 8;

    // create memory cache object
    private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        // Sizes are in kilobytes to match cacheSize. For example, a 256 MB heap gives maxMemory
        // 262144 and a cache of 32768 KB. A bitmap under 1024 bytes counts as 0 here.
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return getBitmapSize(bitmap) / 1024;
        }
    };

    /**
     * method to get correct bitmap size based on current app running Api
     *
     * @param bitmap - bitmap
     * @return - bitmap size
     */
    private static int getBitmapSize(Bitmap bitmap) {
        // getByteCount is used on API 12 and up. Before that, row bytes times height gives the
        // same byte count.
        if (!PmUtils.preHoneyCombMR1API12()) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * method to get screen size
     *
     * @param context - activity
     * @return - screen size
     */
    public Point getDisplaySize(AppCompatActivity context){
        int width;
        int height;
        WindowManager windowManager = context.getWindowManager();
        // Before API 13, width and height come from Display directly. Later versions fill a Point
        // via getSize. Both give the default display size in pixels.
        if (PmUtils.preHoneyCombMR2API13()){
            Display display = windowManager.getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        } else {
            Point displaySize = new Point();
            windowManager.getDefaultDisplay().getSize(displaySize);
            width = displaySize.x;
            height = displaySize.y;
        }

        return new Point(width, height);
    }

    /**
     * method to check if bitmap is presented in memory cache
     *
     * @param name - bitmap key to load from cache
     * @return - true or false
     */
    public boolean existsBitmapFromMemCache(String name){
        // This goes through get, so a hit also moves the entry to most recently used in the
        // LruCache.
        return getBitmapFromMemCache(name) != null;
    }

    /**
     * Adds a bitmap to the memory cache.
     * @param key the key to bitmap
     * @param bitmap the bitmap file
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The lock makes the check and the put one step for callers of this method. An existing
        // entry is never replaced. A null key or bitmap is ignored without notice.
        synchronized (mMemoryCache){
            if (key != null && bitmap != null) {
                if (getBitmapFromMemCache(key) == null) {
                    mMemoryCache.put(key, bitmap);
                }
            }
        }
    }

    /**
     * method to get bitmap from memory cache
     * @param key key to load
     * @return bitmap
     */
    public Bitmap getBitmapFromMemCache(String key) {
        // Returns null on a miss. LruCache rejects a null key with NullPointerException.
        return mMemoryCache.get(key);
    }

    /**
     * method to empty bitmap memory cache
     */
    public void clearBitmapMemCache() {
        mMemoryCache.evictAll();
    }

    /**
     * Clear preferences
     */
    public void clearAllPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.clear();
        // apply updates the in-memory values at once and writes to disk in the background.
        preferencesEditor.apply();
    }

    /**
     * Method to set preferences set
     */
    public void setPreference(String shType, String name, Object value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        // shType must be one of the five names below. Any other name writes nothing, though apply
        // still runs. value must be the matching boxed type or the cast throws. A null value for a
        // numeric type throws on unboxing.
        switch (shType){
            case "int":
                preferencesEditor.putInt(name, (Integer) value);
                break;
            case "long":
                preferencesEditor.putLong(name, (Long) value);
                break;
            case "bool":
                preferencesEditor.putBoolean(name, (Boolean) value);
                break;
            case "float":
                preferencesEditor.putFloat(name, (Float) value);
                break;
            case "string":
                preferencesEditor.putString(name, (String) value);
                break;
        }

        preferencesEditor.apply();
    }

    /**
     * Get Preference value
     */
    public Object getPreference(String type, String name, Object defauldValue){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Object value = null;
        // An unknown type returns null. The default is unboxed, so a null default for int, long,
        // bool or float throws. A stored value of another type makes SharedPreferences throw
        // ClassCastException.
        switch (type){
            case "int":
                value = prefs.getInt(name, (Integer) defauldValue);
                break;
            case "long":
                value = prefs.getLong(name, (Long) defauldValue);
                break;
            case "bool":
                value = prefs.getBoolean(name, (Boolean) defauldValue);
                break;
            case "float":
                value = prefs.getFloat(name, (Float) defauldValue);
                break;
            case "string":
                value = prefs.getString(name, (String) defauldValue);
                break;
        }

        return value;
    }

    /**
     * Check if preference exists
     */
    public boolean containsPreference(String name){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // This matches the key whatever type was stored under it.
        return prefs.contains(name);
    }
}
