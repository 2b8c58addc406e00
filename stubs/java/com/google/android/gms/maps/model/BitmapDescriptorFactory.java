// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps): the default marker in a
// hue (degrees on the colour wheel).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360)
            throw new IllegalArgumentException("hue must be in [0, 360)");
        return new BitmapDescriptor(hue);
    }
}
