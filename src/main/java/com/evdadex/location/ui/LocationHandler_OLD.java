/*
 * Process-wide static wrapper around a single LocationThread and its listeners.
 * CreateLocationThread must run first; until it has, the activate and deactivate calls do nothing
 * and LoadBeacons returns a marker string. Messages reaching the static Handler with what 0 carry
 * a serialized location, beacon list and unknown-beacon list. These go only to the listener at
 * index 0, the one activated most recently. Activating a listener wakes the thread, and removing
 * the last one idles it.
 */
package com.evdadex.location.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evdadex.location.discovery.LocationThread;
import com.evdadex.location.model.GeoBeacon;
import com.evdadex.location.model.GeoLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocationHandler_OLD {
    private static LocationThread _locationThread = null;
    private static List<LocationListener> _locationListener = null;

    public interface LocationListener
    {
        public void onNewLocation(GeoLocation location, ArrayList<GeoBeacon> beacons, ArrayList<String> unknownBeacons);
    }

    public interface LocationBroadcastListener extends LocationListener
    {
        public void onNewNote(String note);
        public void onNewMap(Bitmap map, double width, double height, double ratio);
    }

    public interface LocationBroadcaster
    {
        public void addLocationListener(LocationBroadcastListener listener);
        public void removeLocationListener(LocationBroadcastListener listener);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that first
     * loads this class. Any Throwable during delivery is discarded and the message is dropped.
     */
    private static Handler LocationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (_locationListener!=null && _locationListener.size()>0 && msg.what == 0) {
                    Bundle bundle = msg.getData();
                    GeoLocation loc = (GeoLocation) bundle.getSerializable("location");
                    ArrayList<GeoBeacon> beacons = (ArrayList<GeoBeacon>)bundle.getSerializable("beacons");
                    ArrayList<String> unknown = (ArrayList<String>)bundle.getSerializable("unkown");

                    _locationListener.get(0).onNewLocation(loc,beacons,unknown);

                }
            } catch (Throwable t) {}
        }
    };

    public static void CreateLocationThread(Context context){
        if (_locationThread != null)
            return;

        // A new thread starts with no listeners, so ActivateLocationThread must register one
        // before any result is delivered.
        _locationListener = null;
        _locationThread = new LocationThread("LocationThread", context, LocationHandler);
        _locationThread.start();
    }

    public static void ActivateLocationThread(LocationListener locationListener){
        if (_locationThread==null)
            return;

        if (_locationListener == null)
            _locationListener = new ArrayList<>();
        // A listener already present (by equals) is not added again. A new listener goes to the
        // front and becomes the only receiver.
        if (_locationListener.indexOf(locationListener)<0)
            _locationListener.add(0,locationListener);
        _locationThread.Active();
    }

    public static void DeactivateLocationThread(LocationListener locationListener){
        if (_locationThread==null)
            return;
        if (_locationListener==null)
            return;
        if (_locationListener.indexOf(locationListener)>=0)
            _locationListener.remove(locationListener);
        // The thread is idled only once no listener remains, not when a listener other than the
        // front one leaves.
        if (_locationListener.size()==0)
            _locationThread.Idle();
    }

    public static void DestroyLocationThread(){
        _locationListener = null;
        if (_locationThread!=null)
            _locationThread.quit();
        _locationThread = null;
    }

    /**
     * Returns the thread's result, or a fixed marker string when no thread exists or the call
     * throws.
     */
    public static String LoadBeacons(Map<String, String> beaconData) {
        try {
            if (_locationThread != null)
                return _locationThread.LoadBeacons(beaconData);
            return "NO LOCATION THREAD";
        }
        catch (Exception ex) {
            return "ERROR";
        }
    }


}
