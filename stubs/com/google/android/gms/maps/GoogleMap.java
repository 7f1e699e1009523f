// Stand-in for the Google Maps SDK (a client of the Play services app, absent here).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

// Keeps the shapes and the camera; draws them on its view and turns the view's taps into clicks.
public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private final List<Object> shapes = new ArrayList<Object>() {
        @Override
        public boolean remove(Object o) {
            view.postInvalidate();
            return super.remove(o);
        }
    };
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(View view) {
        this.view = view;
    }

    // No buildings, indoor plans, traffic or style to show here.
    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * Always returns true and applies nothing, while the Maps SDK returns false when the style
     * fails to parse.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    // Before layout the whole display stands for the view's size.
    public Projection getProjection() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        return new Projection(camera, view.getWidth() > 0 ? view.getWidth() : dm.widthPixels,
                view.getHeight() > 0 ? view.getHeight() : dm.heightPixels, dm.density);
    }

    // Moves at once; the idle listener follows on the main thread.
    public void moveCamera(CameraUpdate update) {
        // Works from any thread, while the Maps SDK requires these calls on the main thread.
        camera = update.position;
        view.postInvalidate();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    /**
     * Jumps at once, while the Maps SDK animates the move before the idle callback.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        shapes.clear();
        view.postInvalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(options, shapes));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(options, shapes));
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return add(new GroundOverlay(options, shapes));
    }

    private <T> T add(T shape) {
        shapes.add(shape);
        view.postInvalidate();
        return shape;
    }

    // A tap at view pixel (x, y): a marker within 24 dp first, then the map.
    void tap(float x, float y, boolean longPress) {
        Projection p = getProjection();
        if (longPress) {
            if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(p.fromScreen(x, y));
            return;
        }
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        for (Object s : new ArrayList<Object>(shapes)) {
            if (s instanceof Marker) {
                PointF m = p.toScreen(((Marker) s).getPosition());
                if (Math.hypot(m.x - x, m.y - y) <= reach) {
                    if (markerClickListener != null && markerClickListener.onMarkerClick((Marker) s)) return;
                    // A marker tap whose listener returns false, or that has no listener, falls
                    // through to onMapClick here, while the Maps SDK centres the camera on the
                    // marker, opens its info window and reports no map click.
                    break;
                }
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(p.fromScreen(x, y));
    }

    // Overlays, then polygon outlines, then markers as dots.
    void draw(Canvas c) {
        Projection p = getProjection();
        List<Object> all = new ArrayList<Object>(shapes);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Object s : all) {
            if (s instanceof GroundOverlay && ((GroundOverlay) s).getImage() != null) {
                LatLngBounds b = ((GroundOverlay) s).getBounds();
                PointF nw = p.toScreen(new LatLng(b.northeast.latitude, b.southwest.longitude));
                PointF se = p.toScreen(new LatLng(b.southwest.latitude, b.northeast.longitude));
                Bitmap bmp = ((GroundOverlay) s).getImage().getBitmap();
                c.drawBitmap(bmp, null, new RectF(nw.x, nw.y, se.x, se.y), paint);
            }
        }
        // Polygons get outlines only and markers a fixed red dot, while the Maps SDK also fills
        // polygons and draws marker icons.
        paint.setStyle(Paint.Style.STROKE);
        for (Object s : all) {
            if (s instanceof Polygon) {
                Path path = new Path();
                boolean first = true;
                for (LatLng q : ((Polygon) s).getPoints()) {
                    PointF f = p.toScreen(q);
                    if (first) path.moveTo(f.x, f.y);
                    else path.lineTo(f.x, f.y);
                    first = false;
                }
                paint.setColor(((Polygon) s).getStrokeColor());
                paint.setStrokeWidth(((Polygon) s).getStrokeWidth());
                c.drawPath(path, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd32f2f);
        float r = 6 * view.getResources().getDisplayMetrics().density;
        for (Object s : all) {
            if (s instanceof Marker) {
                PointF f = p.toScreen(((Marker) s).getPosition());
                c.drawCircle(f.x, f.y, r, paint);
            }
        }
    }
}
