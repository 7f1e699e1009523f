// Stand-in for the Google Maps SDK (a client of the Play services app, absent here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Object> map;

    // Made by GoogleMap.addMarker; map is the map's shape list.
    public Marker(MarkerOptions o, List<Object> map) {
        position = o.getPosition();
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        map.remove(this);
    }
}
