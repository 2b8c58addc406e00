// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): a marker image, here the
// default marker in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
