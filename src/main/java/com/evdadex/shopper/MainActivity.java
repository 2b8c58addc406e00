/*
 * Runs the main shopping screen. It builds a pager of frames chosen by a resource string, binds to
 * LocationService when a boolean resource enables it, and relays location events to registered
 * listener frames. Tracking needs both a bound service and a resumed activity.
 * LocationServiceActive and LocationServicePaused record those two conditions, so whichever
 * arrives last starts the thread. Tapstone events start a store query to the loyalty server, and a
 * colour indicator shows tapstone presence and any pending query. "call.params" intent extras edit
 * or add list items once the target list has loaded.
 */
package com.evdadex.shopper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.MdxPreference;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.navigation.ActivityNavigation;
import com.evdadex.common.navigation.ActivityNavigationActionBar;
import com.evdadex.common.tools.BitmapLoader;
import com.evdadex.common.tools.tools;
import com.evdadex.location.model.GeoBeacon;
import com.evdadex.location.model.GeoLocation;
import com.evdadex.location.ui.LocationService;
import com.evdadex.shopper.data.StoreData;
import com.evdadex.shopper.model.ShopListItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements LocationService.LocationBroadcaster, Thread.UncaughtExceptionHandler {

    /**
     * This is the handler that was the default before onCreate. uncaughtException passes each
     * exception on to it after cleanUp.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * These are the frames that receive relayed events. addLocationListener keeps the entries
     * unique.
     */
    private ArrayList <LocationService.LocationBroadcastListener> locationListeners = new ArrayList<>();

    /**
     * Set while a store query is outstanding. RequestServerCommand ignores new requests until a
     * completion callback clears it.
     */
    private boolean processingStoreQuery = false;

    /**
     * True while the latest tapstone event carried a non-null param. It selects the indicator
     * colour.
     */
    private boolean atTapStone = false;

    private LocationService locationService = null;
    /**
     * Records that tracking is wanted, even when activateLocation could not start the thread yet.
     * onServiceConnected reads it to start the thread late.
     */
    private boolean LocationServiceActive = false;
    /**
     * Starts true, so no tracking thread starts before the first onResume.
     */
    private boolean LocationServicePaused = true;

    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            locationService = binder.getService();
            // If onResume ran before the bind completed, its activateLocation had no service to
            // reach, so the thread starts here. The refresh then sends listeners the current map
            // and area.
            if ( LocationServiceActive )
                activateLocation();
            requestLocationRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the reference is dropped. The flags stay as they are, so a reconnect restarts
            // tracking if it is still wanted.
            locationService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A restored instance with no stored user name is finished, but the rest of onCreate still
        // runs.
        if ( savedInstanceState != null && !Credentials.LoyaltyServer.hasUserName() ) {
            finish();
        }

        // The previous handler is saved before this activity installs itself, because
        // uncaughtException delegates to it.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        super.onCreate(savedInstanceState);

        // Binding completes asynchronously, so locationService stays null until
        // onServiceConnected.
        if (getResources().getBoolean(R.bool.LocationService))
            bindService(new Intent(this , LocationService.class), locationConnection, Context.BIND_AUTO_CREATE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        ItemLists.load();

        {
            ArrayList <String> ActivityNames = new ArrayList<>();
            
            // Each letter in the resource adds one frame. Page order is fixed as D, S, B, L
            // whatever order the letters appear in; for example, "LS" gives ShopListFrame and then
            // LocationMonitorFrame.
            String pages = getString(R.string.shop_frames);
            if ( pages.contains("D") )
                ActivityNames.add(DealsFrame.class.getName());
            if ( pages.contains("S") )
                ActivityNames.add(ShopListFrame.class.getName());
            if ( pages.contains("B") )
                ActivityNames.add(BasketFrame.class.getName());
            if ( pages.contains("L") )
                ActivityNames.add(LocationMonitorFrame.class.getName());

            ActivityNavigationActionBar.SetupNavigation(this, R.id.pager, ActivityNames.toArray(new String[0]), null);
        }

        // Only the first creation reads the extra; a recreated activity gets the same intent back
        // and would otherwise repeat the call.
        if ( savedInstanceState == null ) {
            String intentAction = getIntent().getStringExtra("call.params");
            if (intentAction != null)
                ExecuteIntentCall(intentAction);
        }

        SharedPreferences prefs = MdxPreference.getInstance();
        try {
            // Help opens until help_shown contains the <ShopList> marker written by MainTutorial.
            // Any error while reading the preference skips help.
            String helpShown = prefs.getString("help_shown", "");
            if (helpShown.contains("<ShopList>") == false) {
                ShowHelp();
            }
        } catch (Exception e) {;}

    }

    @Override
    protected void onNewIntent (Intent intent){
        String intentAction = intent.getStringExtra("call.params");
        if ( intentAction != null)
            ExecuteIntentCall(intentAction);
    }

    @Override
    public void onStart() {
        super.onStart();
        ItemLists.setAccessTime();
    }

    @Override
    public void onStop() {
        super.onStop();
        ItemLists.setAccessTime();
    }

    @Override
    public void onPause() {
        // Paused is set before deactivating. Once both flags are in that state, a later
        // onServiceConnected will not start the thread.
        LocationServicePaused = true;
        super.onPause();
        deactivateLocation();
    }

    public void onResume() {
        super.onResume();
        // Paused must be cleared first, because activateLocation only starts the thread when it is
        // false.
        LocationServicePaused = false;
        activateLocation();
        requestLocationRefresh();
    }

    public void onDestroy() {
        super.onDestroy();
        cleanUp();
        // The previous default handler comes back, unless a later handler has taken over.
        if ( Thread.getDefaultUncaughtExceptionHandler() == this )
            Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // System keys go to the current ItemListFrame first, with the key action down or up. If
        // it declines, default handling runs.
        return (event.isSystem() && onSystemKey(KeyEvent.ACTION_DOWN,keyCode, event)) || super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return (event.isSystem() && onSystemKey(KeyEvent.ACTION_UP,keyCode, event)) || super.onKeyUp(keyCode,event);
    }

    /**
     * Finds the visible pager page through its SectionsPagerAdapter. Any failure, such as a
     * missing pager or another adapter type, returns false so default key handling runs.
     */
    private boolean onSystemKey(int action, final int keyCode, final KeyEvent event) {
        try {
            ActivityNavigation.SectionsPagerAdapter spa = (ActivityNavigation.SectionsPagerAdapter)
                    ((ViewPager) findViewById(R.id.pager)).getAdapter();
            Fragment current = spa.getPrimaryItem();
            if ( current != null && current instanceof ItemListFrame)
                return ((ItemListFrame) current).onSystemKey(action, keyCode, event);
        } catch (Exception e) { ; }

        return false;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Releases the bitmap loader and the location service before the saved handler receives
        // the exception.
        cleanUp();

        defaultUEH.uncaughtException(t, e);

    }

    /**
     * The flag is set even when the thread cannot start (paused or not yet bound), so that
     * onServiceConnected can start it later.
     */
    private void activateLocation() {
        if ( !LocationServicePaused && locationService != null) {
            locationService.ActivateLocationThread(locationCallback);
        }
        LocationServiceActive = true;
    }

    private void deactivateLocation() {
        if ( locationService != null )
            locationService.DeactivateLocationThread(locationCallback);
        LocationServiceActive = false;
    }

    /**
     * Called from both onDestroy and uncaughtException. All steps share one try, so an exception
     * ends the remaining steps and is swallowed rather than replacing the failure being handled.
     */
    private void cleanUp() {
        try {
            BitmapLoader.ShutDown(this);
            deactivateLocation();
            if (getResources().getBoolean(R.bool.LocationService)) {
                unbindService(locationConnection);
                locationService = null;
                LocationServiceActive = false;
            }
        } catch( Exception e ) { ; }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.menu_help ) {
            ShowHelp();
        }
        // Returns false even after showing help.
        return false;
    }

    private void RequestServerCommand(String operation, String barcode) {

        // Only one store query runs at a time. Calls made while one is pending return without
        // being queued.
        if ( processingStoreQuery )
            return;

        processingStoreQuery = true;
        // The indicator switches to the pending colour before the request is sent.
        indicateTapStone();

        // Location and NFC id tapstones are sent to the server as a fixed QR store query.
        if ( operation.equalsIgnoreCase("LOC") || ( operation.equalsIgnoreCase("NFC") && barcode.startsWith("id") ) ) {
            barcode = "C42500107910";
            operation = "QR";
        }

        // Both completion paths clear the pending flag and redraw the indicator; a failure also
        // shows its message in a toast.
        LoyaltyServer.ProcessStoreQuery(this, operation, barcode, 0,
            new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskCompleteSuccess(String e) {
                    processingStoreQuery = false;
                    indicateTapStone();
                }

                @Override
                public void onTaskFailed(Exception e) {
                    processingStoreQuery = false;
                    indicateTapStone();
                    Toast.makeText(MainActivity.this, "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        );
    }

    /**
     * Passed to the service on every activation and deactivation, so the same object must be used
     * for both calls.
     */
    LocationService.LocationCallback locationCallback = new LocationCallback();

    /**
     * Handles live tracking. Area changes update ItemLists and are also sent as a note, arriving
     * at a tapstone starts a store query, and maps, notes and locations fan out to every listener.
     */
    class LocationCallback extends LocationService.LocationCallbackClass implements LocationService.LocationBroadcastListener {
        @Override
        public void onNewArea(String area) {

            ItemLists.onNewArea(area);
            onNewNote("Area: " + area );
        }

        @Override
        public void onNewTapStone(String param) {
            // A null param means the tapstone was left: the indicator clears and no query is sent.
            atTapStone = (param != null);
            indicateTapStone();

            if ( atTapStone )
                RequestServerCommand("LOC", param);
        }

        @Override
        public void onNewMap(Bitmap bm, double os_y, double os_x, double scale) {
            for ( LocationService.LocationBroadcastListener listener : locationListeners )
                listener.onNewMap(bm, os_y, os_x, scale );
        }

        @Override
        public void onNewNote(String info) {
            for ( LocationService.LocationBroadcastListener listener : locationListeners )
                listener.onNewNote( info );
        }

        @Override
        public void onNewLocation(GeoLocation location, ArrayList<GeoBeacon> beacons, ArrayList<String> detectedBarcodes) {
            for ( LocationService.LocationBroadcastListener listener : locationListeners )
                listener.onNewLocation(location, beacons, detectedBarcodes);
        }
    }

    /**
     * Used for one-off replays of current state. Unlike locationCallback, it does not call
     * ItemLists.onNewArea, does not query the server on a tapstone, and has no overrides for notes
     * or locations.
     */
    LocationService.LocationCallback locationRefreshCallback = new LocationRefreshCallback();

    class LocationRefreshCallback extends LocationService.LocationCallbackClass {
        @Override
        public void onNewArea(String area) {
            String s = "Area: " + area;
            for ( LocationService.LocationBroadcastListener listener : locationListeners )
                listener.onNewNote(s);
        }
        @Override
        public void onNewMap(Bitmap bm, double os_y, double os_x, double scale) {
            for ( LocationService.LocationBroadcastListener listener : locationListeners )
                listener.onNewMap(bm, os_y, os_x, scale );
        }

        @Override
        public void onNewTapStone(String param) {
            atTapStone = (param != null);
            indicateTapStone();        }
    }

    /**
     * Asks the service to replay its state through the refresh callback. Nothing happens while the
     * service is unbound.
     */
    private void requestLocationRefresh() {
        if ( locationService != null )
            locationService.broadcast(locationRefreshCallback);
    }

    /**
     * Alpha is always 128. With no query pending, the indicator is green 160 at a tapstone and
     * null away from one. With a query pending, it is green 255 at a tapstone and 96 away from
     * one.
     */
    private void indicateTapStone() {
        if ( !processingStoreQuery )
            tools.showColorIndicator(getWindow(),atTapStone?Color.argb(128,0,160,0):null);
        else
            tools.showColorIndicator(getWindow(),Color.argb(128,0,atTapStone?255:96,0));
    }

    /**
     * A duplicate add is ignored, but a refresh is requested every time, so the caller receives
     * the current map and area.
     */
    public void addLocationListener( LocationService.LocationBroadcastListener listener ) {
        if ( locationListeners.indexOf(listener) < 0 )
            locationListeners.add(listener);
        requestLocationRefresh();
    }

    public void removeLocationListener( LocationService.LocationBroadcastListener listener ) {
        locationListeners.remove(listener);
    }

    /**
     * Parses "key=value;key=value"; for example, "action=add;list=2;type=1;upc=123" maps ACTION to
     * "add". Keys are uppercased in the English locale and values are kept as they are. The -1
     * limit keeps an empty value, so "upc=" maps UPC to "". Each argument must contain "=", and
     * ACTION, LIST and TYPE must be present, with LIST and TYPE as integers.
     */
    private void ExecuteIntentCall(String intentAction) {

        final HashMap <String,String> params = new HashMap<>();
        String [] arguments = intentAction.split(";");
        for ( String arg : arguments ) {
            String [] kv = arg.split("=", -1);
            kv[0] = kv[0].toUpperCase(Locale.ENGLISH);
            params.put(kv[0], kv[1]);
        }

        // ACTION is matched without regard to case by uppercasing it.
        if ( params.get("ACTION").toUpperCase().equals("CHANGE") ) {

            // The edit waits in setPostLoad until the list has loaded. When getAdapter returns
            // null, nothing is scheduled.
            final ItemsListAdapter adapter = ItemLists.getAdapter(Integer.parseInt(params.get("LIST")));
            final int type = Integer.parseInt(params.get("TYPE"));
            if ( adapter != null ) {
                final Activity activity = this;
                adapter.setPostLoad(new Runnable() {
                    public void run() {
                        // ID is parsed only when the runnable runs, after the list has loaded.
                        adapter.EditItem(adapter.findItem(Integer.parseInt(params.get("ID"))), activity, null );
                    }
                });
            }

        }

        else if ( params.get("ACTION").toUpperCase(Locale.ENGLISH).equals("ADD")) {

            final ItemsListAdapter adapter = ItemLists.getAdapter(Integer.parseInt(params.get("LIST")));
            final int type = Integer.parseInt(params.get("TYPE"));
            if ( adapter != null ) {
                final Activity activity = this;
                adapter.setPostLoad(new Runnable() {
                    public void run() {
                        // Builds a new item from the UPC and TYPE values and the default item
                        // group. The UPC fills two of its fields, and every other field is a fixed
                        // value.
                        adapter.appendItem(activity, new ShopListItem(0,params.get("UPC"),type,"","",BigDecimal.ONE, BigDecimal.ZERO,"", StoreData.GetDefaultItemGroup(), params.get("UPC")), null );
                    }
                });
            }

        }

    }

    /**
     * Starts the tutorial through an implicit action restricted to this package. If nothing
     * resolves, the thrown exception lands in the empty catch and help does nothing.
     */
    private void ShowHelp() {
        try {
            PackageManager pm = getPackageManager();
            Intent i = new Intent();
            i.setAction("com.evdadex.shopper.tutorial");
            i.setPackage(getPackageName());
            if (pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) == null)
                throw new Exception();
            startActivity(i);
        } catch (Exception e) {;}
    }

}
