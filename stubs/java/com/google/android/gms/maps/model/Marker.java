// Stand-in for Google Maps' Marker (play-services-maps): a marker on the map, made from its
// MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null)
            throw new IllegalArgumentException("no position");
        title = options.getTitle();
        position = options.getPosition();
        icon = options.getIcon();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Not in the real marker: its image, for tests.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
