// Stand-in for Google Play services' GeofencingClient (play-services-location): the host program
// keeps each app's geofences under the PendingIntent they were added with, until that
// PendingIntent's geofences are removed.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
    private static final Map<Context, Map<PendingIntent, List<Geofence>>> registered = new WeakHashMap<>();

    private final Map<PendingIntent, List<Geofence>> geofences;

    GeofencingClient(Context context) {
        synchronized (registered) {
            Context app = context.getApplicationContext();
            Map<PendingIntent, List<Geofence>> map = registered.get(app);
            if (map == null) {
                map = new LinkedHashMap<>();
                registered.put(app, map);
            }
            geofences = map;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (geofences) {
            List<Geofence> list = geofences.get(pendingIntent);
            if (list == null) {
                list = new ArrayList<>();
                geofences.put(pendingIntent, list);
            }
            for (Geofence geofence : request.getGeofences()) {
                // A geofence with the id of one already kept replaces it.
                for (List<Geofence> other : geofences.values())
                    other.removeIf(g -> g.getRequestId().equals(geofence.getRequestId()));
                list.add(geofence);
            }
        }
        return new Task<>(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (geofences) {
            geofences.remove(pendingIntent);
        }
        return new Task<>(null);
    }

    /**
     * Not in the real client: the geofences the host program keeps for this app, for tests.
     */
    public List<Geofence> getRegisteredGeofences() {
        List<Geofence> all = new ArrayList<>();
        synchronized (geofences) {
            for (List<Geofence> list : geofences.values())
                all.addAll(list);
        }
        return all;
    }
}
