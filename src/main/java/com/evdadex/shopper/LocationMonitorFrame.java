/*
 * Shows a LocationView inside the bottom bar of the layout and passes location events from the
 * host activity on to it. Each onCreateView builds a fresh LocationView. If this fragment instance
 * already had one, its map, offsets and scale are copied into the new view. The fragment is
 * registered as a listener from onViewCreated until onDestroyView, and only when the host activity
 * is a LocationBroadcaster. Each callback forwards straight to the current view.
 */
package com.evdadex.shopper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evdadex.location.model.GeoBeacon;
import com.evdadex.location.model.GeoLocation;
import com.evdadex.location.ui.LocationService;
import com.evdadex.location.ui.LocationView;

import java.util.ArrayList;

public class LocationMonitorFrame extends Fragment implements LocationService.LocationBroadcastListener {

    /**
     * Null until the first onCreateView. It keeps the last view after onDestroyView, and the next
     * onCreateView restores the map from it.
     */
    private LocationView locationView = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.monitor_layout, container, false);
        LinearLayout bottomContainer = (LinearLayout) rootView.findViewById(R.id.Bottombar);

        // The old view is kept because the fragment instance can outlive its view. The previous
        // view still holds the map state to copy.
        LocationView oldLocationView = locationView;
        locationView = new LocationView(inflater.getContext());
        locationView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        locationView.setBackgroundColor(Color.LTGRAY);
        bottomContainer.addView(locationView);

        // On the first creation there is nothing to restore. The map_offset_Y and map_offset_X
        // arguments go in the same order as the listener's onNewMap.
        if ( oldLocationView != null )
            locationView.onNewMap( oldLocationView.map, oldLocationView.map_offset_Y,oldLocationView.map_offset_X,oldLocationView.map_scale);

        return rootView;
    }

    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        // With any other host nothing registers, so the view only shows whatever map was restored.
        if ( activity instanceof LocationService.LocationBroadcaster)
            ((LocationService.LocationBroadcaster)activity).addLocationListener(this);

    }

    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if ( activity instanceof LocationService.LocationBroadcaster)
            ((LocationService.LocationBroadcaster)activity).removeLocationListener(this);
    }

    /**
     * detectedBarcodes are dropped; the view takes only the location and the beacons.
     */
    public void onNewLocation(GeoLocation location, ArrayList<GeoBeacon> beacons, ArrayList<String> detectedBarcodes) {
        locationView.onNewLocation(location, beacons);
    }

    public void onNewMap(Bitmap map, double map_offset_Y, double map_offset_X, double m2p_scale) {
        locationView.onNewMap(map, map_offset_Y, map_offset_X, m2p_scale);
    }

    public void onNewNote(String info ) {
        locationView.onNewNote(info);
    }

}
