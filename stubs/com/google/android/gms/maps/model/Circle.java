// Stand-in for the Google Maps SDK (a client of the Play services app, absent here).
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;

    Circle(LatLng center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
