// Stand-in for the Google Maps SDK (a client of the Play services app, absent here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final LatLngBounds bounds;
    private final BitmapDescriptor image;
    private final List<Object> map;

    // Made by GoogleMap.addGroundOverlay; map is the map's shape list.
    public GroundOverlay(GroundOverlayOptions o, List<Object> map) {
        bounds = o.getBounds();
        image = o.getImage();
        this.map = map;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public void remove() {
        map.remove(this);
    }
}
