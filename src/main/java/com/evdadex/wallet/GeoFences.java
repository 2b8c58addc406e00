/*
 * Registers circular geofences around places listed in a text string, using Google Play services
 * location APIs. setupProximity hands off to setupProximityGoogle, which first checks that Play
 * services is available: on a known failure code it shows a toast and stops, and if the check
 * itself throws it retries later. It then parses the string into Geofence objects and connects a
 * GoogleApiClient. Once connected, it removes every fence registered with the shared broadcast
 * PendingIntent and, if permitted, adds the new set, disconnecting the client when done. Calling
 * with enable false therefore only clears the existing fences.
 */
package com.evdadex.wallet;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.evdadex.common.tools.ref;

import java.util.ArrayList;

public class GeoFences {

    /**
     * Radius of every fence in meters, as passed to setCircularRegion.
     */
    static final float alertRadius = 100f;

    static final String PROX_ALERT_INTENT = "com.evdadex.wallet.proximity";
    /**
     * Action of the broadcast intent used both to remove and to add fences, kept to this app's
     * package. Both PendingIntents must use the same action, package and request code 0, or
     * removal will not match the fences added earlier.
     */
    static final String GEOFENCE_INTENT = "com.evdadex.wallet.geofence";

    /**
     * With enable true the fences parsed from geodata replace any registered earlier; with enable
     * false the existing fences are only removed.
     */
    public static void setupProximity(final Context context, boolean enable, String geodata) {
        setupProximityGoogle(context, enable, geodata);
    }

    private static void setupProximityAndroid(Context context, boolean enable, String geodata) {
        LocationManager mLocationManager=(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if ( enable ) {
            ArrayList<String[]> locations=parseGeoLocations(geodata);
            if ( locations.size()==0 ) return;
            for ( String[] loc:locations ) {
                double lat=Double.parseDouble(loc[0]);
                double lon=Double.parseDouble(loc[1]);
                String id=loc[2];
            }
        }
    }

    private static void setupProximityGoogle(Context context,boolean enable,String geodata) {
        // Starts the retry count at 0.
        setupProximityGoogle(context,0,enable,geodata);
    }

    /**
     * The attempt argument bounds the retries scheduled when the availability check throws.
     */
    private static void setupProximityGoogle(final Context context,final int attempt,final boolean enable, final String geodata) {
        try {
            // make sure Google Play is working
            int result=GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // Any result other than SUCCESS shows a toast naming the app and returns without
            // touching the registered fences.
            switch ( result ) {
                case ConnectionResult.SUCCESS:
                    // OK
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    Toast.makeText(context,context.getResources().getString(R.string.app_name)+": Please install Google Play Services", Toast.LENGTH_LONG).show();
                    return;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    Toast.makeText(context,context.getResources().getString(R.string.app_name)+": Please update Google Play Services", Toast.LENGTH_LONG).show();
                    return;
                case ConnectionResult.SERVICE_DISABLED :
                    Toast.makeText(context,context.getResources().getString(R.string.app_name)+": Please enable Google Play Services", Toast.LENGTH_LONG).show();
                    return;
                default:
                    Toast.makeText(context,context.getResources().getString(R.string.app_name)+": Google Play Services is not available", Toast.LENGTH_LONG).show();
                    return;
            }
        }
        catch ( Exception ex ) {
            // Google Play Services not operational yet;
            if ( attempt<10 ) {
                // Retries on a Handler bound to the calling thread's Looper, 5 s apart, for at
                // most 10 more attempts (about 50 s). If the thread has no Looper the Handler
                // constructor throws, and the empty catch below drops the retry.
                try {
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setupProximityGoogle(context, attempt + 1, enable, geodata);
                        }
                    },5000);
                }
                catch ( Exception ex2 ) {
                }
            }
            return;
        }
        try {
            // Built before connecting and declared final so the connection callbacks can read it.
            // It stays empty when enable is false, which makes onConnected only remove fences.
            final ArrayList<Geofence> geofences=new ArrayList<>();
            if (enable) {
                ArrayList<String[]> locations = parseGeoLocations(geodata);
                // With enable true and no locations the method returns before connecting, so
                // fences registered earlier stay in place. An entry with fewer than three fields,
                // or with a coordinate that does not parse, throws and lands in the outer empty
                // catch, with the same result.
                if (locations.size() == 0) return;
                for (String[] loc : locations) {
                    double lat = Double.parseDouble(loc[0]);
                    double lon = Double.parseDouble(loc[1]);
                    String id = loc[2];
                    // The third field becomes the request id reported with each transition. Both
                    // entering and leaving trigger the broadcast, and the fence never expires.
                    Geofence geofence = new Geofence.Builder()
                            .setRequestId(id)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .setCircularRegion(lat, lon, alertRadius)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build();
                    geofences.add(geofence);
                }
            }
            // Mutable holder so the anonymous callbacks can clear the client reference. A null
            // value marks the client as disconnected or failed, and the check before adding fences
            // relies on it.
            final ref<GoogleApiClient> mLocationClient = new ref<>();
            mLocationClient.value = (new GoogleApiClient.Builder(context))
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            try {
                                // immediately remove all geofences
                                GeofencingClient geofencingClient=LocationServices.getGeofencingClient(context);
                                // From Android 12 a PendingIntent must declare its mutability. It
                                // is made mutable so location services can add the geofence event
                                // to the broadcast intent.
                                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags | PendingIntent.FLAG_MUTABLE;
                                // Removal always runs first, so the new set replaces the old one
                                // rather than adding to it. Adding starts only after removal
                                // completes, successfully or not.
                                geofencingClient.removeGeofences(PendingIntent.getBroadcast(context, 0, new Intent(GEOFENCE_INTENT).setPackage(context.getPackageName()), flags)).addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(@NonNull Task task) {
                                        // Fences are added only when fine location permission is
                                        // granted, the client is still live and there is at least
                                        // one fence. In every other case the client is simply
                                        // disconnected.
                                        if ( ActivityCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED && mLocationClient.value!=null && geofences.size()>0 ) {
                                            addGeofences(geofencingClient);
                                        }
                                        else {
                                            disconnectClient();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                disconnectClient();
                            }
                        }
                        @Override
                        public void onConnectionSuspended(int i) {
                        }

                        public void onDisconnected() {
                            mLocationClient.value=null;
                        }

                        // Disconnects at most once: the reference is nulled so later calls do
                        // nothing.
                        private void disconnectClient() {
                            try {
                                if ( mLocationClient.value!=null ) {
                                    mLocationClient.value.disconnect();
                                    mLocationClient.value=null;
                                }
                            }
                            catch ( Exception ex ) {
                            }
                        }
                        private void addGeofences(GeofencingClient geofencingClient) {
                            try {
                                GeofencingRequest.Builder gfBuilder = new GeofencingRequest.Builder();
                                // With INITIAL_TRIGGER_ENTER, a device already inside a fence when
                                // it is registered gets an enter event at once.
                                gfBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                                gfBuilder.addGeofences(geofences);
                                GeofencingRequest geofencingRequest = gfBuilder.build();
                                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags | PendingIntent.FLAG_MUTABLE;
                                // Uses the same action, package and request code as the removal,
                                // so a later removal matches these fences.
                                geofencingClient.addGeofences(geofencingRequest, PendingIntent.getBroadcast(context, 0, new Intent(GEOFENCE_INTENT).setPackage(context.getPackageName()), flags)).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Toast.makeText(context, context.getResources().getString(R.string.app_name) + ": Cannot configure geo location", Toast.LENGTH_LONG).show();
                                    }
                                }).addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(@NonNull Task task) {
                                        disconnectClient();
                                    }
                                });
                            }
                            catch ( Exception ex ) {
                                disconnectClient();
                            }
                        }
                    })
                    .addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            // A failed connection just drops the client. No retry is scheduled.
                            mLocationClient.value = null;
                        }
                    })
                    .build();

            // connect is asynchronous: all fence work happens later, in onConnected.
            mLocationClient.value.connect();
        }
        catch ( Exception ex ) {
        }
    }


    /**
     * Entries are separated by '|' and split on their first two spaces into latitude, longitude
     * and id, so the id may contain spaces. Example: "48.1 11.5 Main Hall|40.7 -74.0 Dock" gives
     * ["48.1","11.5","Main Hall"] and ["40.7","-74.0","Dock"]. A null input gives an empty list.
     */
    private static ArrayList<String[]> parseGeoLocations(String geodata) {
        ArrayList<String[]> geofences=new ArrayList<>();
        if ( geodata==null ) return(geofences);
        String[] locations=geodata.split("\\|");
        for ( String loc:locations ) {
            String[] fields=loc.split(" ",3);
            geofences.add(fields);
        }
        return(geofences);
    }

}
