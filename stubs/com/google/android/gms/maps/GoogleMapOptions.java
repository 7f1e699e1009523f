// Stand-in for the Google Maps SDK (a client of the Play services app, absent here).
package com.google.android.gms.maps;

// Options are taken and ignored: the stand-in map has no gestures or controls to switch.
public final class GoogleMapOptions {
    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean use) {
        return this;
    }
}
