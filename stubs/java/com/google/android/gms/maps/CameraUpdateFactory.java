// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps), see CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Zoom stays 0 here, while the real update fits the bounds to the view.
        return new CameraUpdate(bounds.getCenter(), 0, bounds, padding);
    }
}
