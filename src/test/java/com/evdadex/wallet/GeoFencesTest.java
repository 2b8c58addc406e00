/*
 * Checks that store locations become geofences whose request id is the store's name: from saved
 * preferences after a boot broadcast, from direct setupProximity calls, and from the server's
 * store list after sign-in. The ids helper lists the request ids the geofencing client reports,
 * and each test compares that list in order.
 */
package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evdadex.Host;
import com.evdadex.common.api.MdxPreference;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J11: signing in turns the server's stores into geofences; after boot the saved store locations
 * become geofences again; a new list replaces them, off removes them.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoFencesTest {

    @Test
    public void bootRegistersOneGeofencePerSavedStore() {
        Application context = RuntimeEnvironment.getApplication();
        // Fine location permission is granted before any fence is added.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofencingClient client = LocationServices.getGeofencingClient(context);
        // Each saved location is latitude, longitude and then a name, entries split by a bar; a
        // name may hold spaces, as the second entry shows.
        MdxPreference.getInstance(context, context.getResources().getXml(R.xml.preferences_properties)).edit()
                .putBoolean("proximity_watch", true)
                .putString("proximity_locations", "40.0052 -75.0031 Maple Grove Market|40.1 -75.2 Main St 1").commit();

        // The broadcast is addressed to the app's own package so its boot receiver gets it; the
        // idle that follows runs it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Maple Grove Market", "Main St 1"), ids(client));

        // Proximity on with a new list replaces the fences from boot: only the one name in that
        // list is left.
        GeoFences.setupProximity(context, true, "40.3 -75.4 Elm");
        assertEquals(Arrays.asList("Elm"), ids(client));

        // Proximity off removes every fence, even though a list is passed.
        GeoFences.setupProximity(context, false, "40.3 -75.4 Elm");
        assertEquals(Arrays.asList(), ids(client));
    }

    @Test
    public void signInWithProximityOnRegistersOneGeofencePerStore() throws Exception {
        Host.saved("4210000001", "1234");
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MdxPreference.getInstance().edit().putBoolean("proximity_watch", true).commit();
        GeofencingClient client = LocationServices.getGeofencingClient(context);

        Robolectric.buildActivity(MainAppMenu.class).setup();
        // Stores arrive after sign-in, so the test waits until any fence is registered before
        // comparing the full list.
        Host.waitFor(() -> !client.getRegisteredGeofences().isEmpty());
        assertEquals(Arrays.asList("Maple Grove Market", "River Road Market", "Oak Falls Express", "Cedar Hill Market", "Lakeside Express"), ids(client));
    }

    private static List<String> ids(GeofencingClient client) {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : client.getRegisteredGeofences())
            ids.add(geofence.getRequestId());
        return ids;
    }
}
