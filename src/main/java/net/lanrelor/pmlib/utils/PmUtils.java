/*
 * Each pre method is true when the running API level is below the named one; isEmailValid matches
 * against the platform's email pattern.
 */
package net.lanrelor.pmlib.utils;

import android.os.Build;
import android.util.Patterns;

/**
 * API level checks ("pre" = the running device is older than that level) and input checks.
 */
public class PmUtils {

    public static boolean preHoneyCombMR1API12() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean preHoneyCombMR2API13() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static boolean preJellyBeanMR2API18() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean preLollipopAPI21() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * On API 22 this is true while preLollipopAPI21 is false.
     */
    public static boolean preMAPI23() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isEmailValid(String email) {
        // null is rejected before matching, since the matcher would throw on it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
