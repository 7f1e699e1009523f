// Stand-in for the Google Maps SDK (a client of the Play services app, absent here).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

// Linear, north-up: the camera target is at the view's centre, 256 dp per world width at zoom 0,
// latitude scaled by cos(target latitude). Screen (0,0) is the view's top-left.
public final class Projection {
    private final LatLng target;
    private final float cx, cy;
    private final double lonPerPx, latPerPx;

    Projection(CameraPosition camera, int width, int height, float density) {
        target = camera.target;
        cx = width / 2f;
        cy = height / 2f;
        lonPerPx = 360 / (256 * density * Math.pow(2, camera.zoom));
        latPerPx = lonPerPx * Math.cos(Math.toRadians(target.latitude));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(float x, float y) {
        return new LatLng(target.latitude - (y - cy) * latPerPx, target.longitude + (x - cx) * lonPerPx);
    }

    PointF toScreen(LatLng p) {
        return new PointF((float) (cx + (p.longitude - target.longitude) / lonPerPx),
                (float) (cy - (p.latitude - target.latitude) / latPerPx));
    }
}
