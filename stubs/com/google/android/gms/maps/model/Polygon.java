// Stand-in for the Google Maps SDK (a client of the Play services app, absent here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final int strokeColor;
    private final float strokeWidth;
    private final List<Object> map;

    // Made by GoogleMap.addPolygon; map is the map's shape list.
    public Polygon(PolygonOptions o, List<Object> map) {
        points = new ArrayList<LatLng>(o.getPoints());
        strokeColor = o.getStrokeColor();
        strokeWidth = o.getStrokeWidth();
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        map.remove(this);
    }
}
