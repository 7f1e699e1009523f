package net.lanrelor.pmlib.ui;

import android.graphics.Bitmap;

/**
 * Bitmap scaling helpers.
 */
public class ImageUtils {

    /** Scales to exactly width x height. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Scales to the largest size that fits in maxWidth x maxHeight, keeping the aspect ratio. */
    public static Bitmap scaleRatioBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
