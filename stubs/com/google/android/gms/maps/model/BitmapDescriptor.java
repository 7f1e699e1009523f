// Stand-in for the Google Maps SDK (a client of the Play services app, absent here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Read by the stand-in map view to draw ground overlays.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
