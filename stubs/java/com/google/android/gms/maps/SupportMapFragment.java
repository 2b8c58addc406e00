// Stand-in for Google Maps' SupportMapFragment (play-services-maps): the map is drawn by Google
// Play services, the device's host program, so here it is a plain view whose GoogleMap keeps what
// it is given. Each getMapAsync callback gets the map once the fragment is attached.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public void getMapAsync(OnMapReadyCallback callback) {
        if (isAdded())
            callback.onMapReady(map);
        else
            pending.add(callback);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        for (OnMapReadyCallback callback : pending)
            callback.onMapReady(map);
        pending.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }
}
