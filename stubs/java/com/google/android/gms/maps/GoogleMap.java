// Stand-in for Google Maps' GoogleMap (play-services-maps): keeps the markers and the camera it is
// given; the map counts as loaded at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null)
            callback.onMapLoaded();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = update;
        if (callback != null)
            callback.onFinish();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Not in the real map: what it shows, for tests. A tap on a marker goes through clickMarker.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public CameraUpdate getCamera() {
        return camera;
    }

    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
