/*
 * Runs location tracking as a bound Android service that owns a LocationThread, turns its messages
 * into calls on a pluggable LocationProcessor, and relays the processor's results to registered
 * callbacks. The processor class must be set through setLocationProcessor before the service is
 * created, because onCreate instantiates it once. The thread posts messages to LocationHandler,
 * which converts each one into a Process call that is given the shared locationCallback. Clients
 * bind through LocalBinder and then call ActivateLocationThread and DeactivateLocationThread to
 * register themselves and switch the thread between active and idle. A single notification shows
 * the current stage of monitoring.
 */
package com.evdadex.location.ui;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evdadex.common.tools.tools;
import com.evdadex.location.R;
import com.evdadex.location.discovery.LocationThread;
import com.evdadex.location.model.GeoBeacon;
import com.evdadex.location.model.GeoLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only the first entry of the listener list receives callbacks, and ActivateLocationThread inserts
 * at the front, so the most recently activated client is the one served.
 */
public class LocationService extends Service{
    //=============================================================================
    public interface LocationBroadcaster{
        void addLocationListener(LocationBroadcastListener listener);
        void removeLocationListener(LocationBroadcastListener listener);
    }
    //=============================================================================
    public interface LocationBroadcastListener extends LocationListener{
        void onNewMap(Bitmap map, double map_offset_Y, double map_offset_X, double map_scale);
        void onNewNote(String note);
    }
    //=============================================================================
    static private Class<? extends LocationProcessor> locationProcessorClass;
    /**
     * Affects only services created after the call; if it is never called, newInstance in onCreate
     * throws, the exception is caught and no location is processed.
     */
    static public void setLocationProcessor(Class<? extends LocationProcessor> _locationProcessorClass){
        locationProcessorClass = _locationProcessorClass;
    }
    //=============================================================================
    public interface LocationProcessor{
        /**
         * isCalculated is true for both calculated and exact fixes, while isExact is true only for
         * exact ones; beacons holds {latitude, longitude} pairs.
         */
        void Process(double latitude, double longitude, boolean isCalculated, boolean isExact, String locationName, ArrayList<double[]> beacons, ArrayList<String> unknowBeacons, LocationCallback callback);
        /**
         * Asks the processor to re-send its current state to the given callback.
         */
        void Broadcast(LocationCallback callback);
    }
    //=============================================================================
    static private final String channel_id = "LocationNotifications";
    //=============================================================================
    public interface LocationListener{
        void onNewLocation(GeoLocation position, ArrayList<GeoBeacon>beacons, ArrayList<String> unknownBeacons);
    }
    //=============================================================================
    private LocationProcessor locationProcessor = null;
    private LocationThread _locationThread = null;
    private List<LocationCallback> _locationListener = null;
    private NotificationManager mNM = null;
    private final IBinder mBinder = new LocalBinder();
    final int NOTIFICATION_ID = 1001;
    //=============================================================================
    @Override
    public IBinder onBind(Intent intent) {return mBinder;}
    //=============================================================================
    @Override
    public void onCreate() {
        try{
            // A null class or a failed instantiation leaves locationProcessor null, which makes
            // the handler drop every location message.
            locationProcessor = locationProcessorClass.newInstance();
        } catch (Exception e) { }
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The thread is started here and not in onStartCommand, so merely binding to the service
        // begins monitoring.
        CreateLocationThread(getApplication()); }
    //=============================================================================
    @Override
    public void onDestroy() {
        DestroyLocationThread();
    }
    //=============================================================================
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the thread as soon as the app's task is removed, without waiting for onDestroy; a
        // later onDestroy is harmless because DestroyLocationThread tolerates an already cleared
        // thread.
        DestroyLocationThread();
    }
    //=============================================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system is not asked to recreate the service after killing it.
        return START_NOT_STICKY;    }
    //=============================================================================
    private String lastNotify = "";
    //=============================================================================
    private void showNotification(String notification, int stage) {
        // Stage and text are combined into one key, for example stage 1 with "Location monitoring
        // is active" gives "1Location monitoring is active", so an identical repeated call posts
        // nothing.
        String msg = stage + notification;
        if(msg.equals(lastNotify))
            return;
        lastNotify = msg;
        try {
            // Notification channels exist only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tools.createNotificationChannel(this, getString(R.string.notifications_msg_channel_name), channel_id, NotificationManager.IMPORTANCE_LOW);
            }

            Application app = getApplication();
            Intent notIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // API 23 and later get FLAG_IMMUTABLE; earlier versions fall back to
            // FLAG_UPDATE_CURRENT.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent contentIntent = PendingIntent.getActivity(app.getApplicationContext(), 0, notIntent, flags);

        NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(this, channel_id);
        notification_builder.setContentText(notification);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(notification);
        notification_builder.setStyle(style);
        // Stage 1 uses the registered icon, stage 2 the active icon, and stage 0 or any other
        // value the off icon.
        switch (stage){
            case 1: notification_builder.setSmallIcon(R.drawable.notification_reg); break;
            case 2: notification_builder.setSmallIcon(R.drawable.notification_on); break;
            default: notification_builder.setSmallIcon(R.drawable.notification_off); break;
        }
        notification_builder.setColor(getResources().getColor(R.color.MainAppNotificationColor));
        // Stages above 0 make the notification ongoing, so the user cannot swipe it away while
        // monitoring is active.
        if(stage > 0)
            notification_builder.setOngoing(true);
        notification_builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        notification_builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notification_builder.setContentIntent(contentIntent);
        // Every stage reuses NOTIFICATION_ID, so each call replaces the previous notification
        // instead of adding another.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification_builder.build());
    } catch (Exception e) { }
    }
    //=============================================================================
    private void hideNotification() {
        if(mNM == null) return;
        mNM.cancel(NOTIFICATION_ID);
    }
    //=============================================================================
    static public class LocationCallbackClass implements LocationCallback {
        @Override
        public void onNewBeacons(Map<String, String> beacons) {
        }
        @Override
        public void onNewTapStone(String tapStone) {
        }
        @Override
        public void onDone(boolean canPush) {
        }
        @Override
        public void onNewMap(Bitmap map, double map_offset_Y, double map_offset_X, double scale) {
        }
        @Override
        public void onNewArea(String area) {
        }
    }
    //=============================================================================
    public interface LocationCallback{
        void onNewBeacons(Map<String, String> beacons);
        void onNewTapStone(String tapStone);
        void onDone(boolean canPush);
        void onNewMap(Bitmap map, double map_offset_Y, double map_offset_X, double scale);
        void onNewArea(String area);
    }
    //=============================================================================
    public void broadcast(LocationCallback callback) {
        try{
            // Without a processor the call does nothing; anything thrown by the processor is
            // caught.
            if(locationProcessor!=null)
                locationProcessor.Broadcast(callback);            }
        catch (Throwable e) { }
    }
    //=============================================================================
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onNewBeacons(Map<String, String> beacons) {
            // Beacon data goes to the thread first, so it is loaded even when no client is
            // registered.
            LoadBeacons(beacons);
            if(hasLL())
                getLL().onNewBeacons(beacons);
        }
        @Override
        public void onDone(boolean canPush) {
            // A finished identification moves the notification to stage 2 whatever the value of
            // canPush.
            showNotification("Location is identified", 2);
            if(hasLL())
                getLL().onDone(canPush);
        }
        @Override
        public void onNewArea(String area) {
            if(hasLL())
                getLL().onNewArea(area);
        }
        @Override
        public void onNewMap(Bitmap map, double map_offset_Y, double map_offset_X, double scale) {
            if(hasLL())
                getLL().onNewMap(map, map_offset_Y, map_offset_X, scale);
        }
        @Override
        public void onNewTapStone(String tapStone) {
            if(hasLL())
                getLL().onNewTapStone(tapStone);
        }
        private boolean hasLL(){
            return _locationListener != null && _locationListener.size() > 0;
        }
        private LocationCallback getLL(){
            return _locationListener.get(0);
        }
    };
    //=============================================================================
    private void CreateLocationThread(Context context) {
        // Calling this again while a thread exists changes nothing.
        if (_locationThread != null) return;
        // A new thread starts with no listeners, so it keeps running but sends no callbacks until
        // a client activates it.
        _locationListener=null;
        _locationThread = new LocationThread("LocationThread", context, LocationHandler);
        _locationThread.start();
        showNotification("Location monitoring was started", 0);
    }
    //=============================================================================
    public void ActivateLocationThread(LocationCallback listener) {
        if (_locationThread == null) return;
        if (_locationListener == null) _locationListener = new ArrayList<>();
        // The same listener is never added twice; a new one goes to index 0 and becomes the
        // callback receiver.
        if (_locationListener.indexOf(listener) < 0) _locationListener.add(0, listener);
        _locationThread.Active();
        showNotification("Location monitoring is active", 1);
    }
    //=============================================================================
    public void DeactivateLocationThread(LocationCallback listener) {
        if (_locationThread == null) return;
        if (_locationListener == null) return;
        // Removing a listener that was never added does nothing, and the thread stays active while
        // any other listener remains.
        if (_locationListener.indexOf(listener) >= 0) _locationListener.remove(listener);
        // The thread goes idle only when the last listener has been removed.
        if (_locationListener.size() == 0) {
            _locationThread.Idle();
            showNotification("Location monitoring is disabled", 0);
        }
    }
    //=============================================================================
    private void DestroyLocationThread() {
        LocationThread __locationThread = _locationThread;
        // The field is cleared before quit is called, so LoadBeacons and the activate and
        // deactivate methods immediately see that no thread exists.
        _locationThread = null;
        _locationListener = null;
        if (__locationThread != null) {
            __locationThread.quit();
        }
        hideNotification();
    }
    //=============================================================================
    private String LoadBeacons(Map<String, String> beacons){
        try {
            LocationThread __locationThread = _locationThread;
            if (__locationThread != null)
                return __locationThread.LoadBeacons(beacons);
            return "NO LOCATION THREAD";
        }catch(Exception e) {}
        return "ERROR";
    }
    //=============================================================================
    private Handler LocationHandler = new Handler() {
        public void handleMessage(Message message) {
            try {
                //process incoming messages here
                switch (message.what) {
                    case 0:
                        if( ( locationProcessor == null ))
                            return;
                        GeoLocation position = (GeoLocation) message.getData().getSerializable("location");
                        ArrayList<GeoBeacon> beacons = (ArrayList<GeoBeacon>) message.getData().getSerializable("beacons");
                        // The thread has to store unknown beacons under exactly this key, spelled
                        // "unkown"; any other key yields null.
                        ArrayList<String> unknownBeacons = (ArrayList<String>) message.getData().getSerializable("unkown");
                        ArrayList<double[]> beaconsLL = new ArrayList<>();
                        if (beacons != null)
                            for (GeoBeacon beacon : beacons)
                                beaconsLL.add(new double[]{beacon.latitude, beacon.longitude});
                        GeoLocation location = position;
                        if(location == null)
                            location = new GeoLocation(GeoLocation.Type.invalid, Double.NaN, Double.NaN, Double.NaN, "INVALID" );
                        locationProcessor.Process( location.latitude, location.longitude, (location.type == GeoLocation.Type.calculated) || (location.type == GeoLocation.Type.exact), (location.type == GeoLocation.Type.exact), location.name, beaconsLL, unknownBeacons, locationCallback);
                        // The first client also receives the raw fix if it implements
                        // LocationListener; it gets the original position, which may be null,
                        // after Process has run.
                        if (_locationListener != null && _locationListener.size() > 0 && _locationListener.get(0) instanceof LocationListener) {
                            ((LocationListener) _locationListener.get(0)).onNewLocation(position, beacons, unknownBeacons);
                        }
                        break;
                }
            } catch (Throwable e) { }
        }
    };
    //=============================================================================
    public class LocalBinder extends Binder {
        /**
         * Works only for clients in the same process, because it hands back the service object
         * itself.
         */
        public LocationService getService() {// Return this instance so clients can call public methods
            return LocationService.this;        }
    }
    //=============================================================================
}
