/*
 * Shows the stores from the loyalty server's FS_STORES table as a list sorted by distance from a
 * GPS fix, with a map view, a detail panel for one chosen store and up to two spinner filters.
 * onCreate checks the location permission and then calls RetrieveData, which starts the table
 * download, a GPS listener and a 15-second timeout. Whichever of these finds both the table and a
 * location outcome present, under the lock on `displayed`, calls sortData; sortData then builds
 * the filters and calls displayData to fill the list. List taps, marker taps and the tagged
 * buttons set and act on currentStore. The filters rebuild the list from SortedRows.
 */
package com.evdadex.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evdadex.barcodescanner.config.ZXingLibConfig;
import com.evdadex.barcodescanner.integrator.IntentIntegrator;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.common.tools.debug;
import com.evdadex.common.tools.ref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MerchantDetails extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{

    /**
     * Renders each row with "address1, city" as the title and the description below it. Each view
     * is tagged with its row, so onItemClick can read the store back from the tapped view without
     * using the position.
     */
    public class StoreListAdapter extends ArrayAdapter<LoyaltyServerModel.LoyaltyDataRow> {
        private int layoutId = 0;
        private LoyaltyServerModel.LoyaltyDataCols fields = null;

        public StoreListAdapter(Context context, int resource, LoyaltyServerModel.LoyaltyDataRow[] objects, LoyaltyServerModel.LoyaltyDataCols f) {
            super(context, resource, objects);
            layoutId = resource;
            fields = f;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no recycled view and a layout id of 0 there is nothing to inflate, so null is
            // returned.
            if (convertView == null) {
                if (layoutId ==0)
                    return null;
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutId, parent, false);
            }

            try {
                LoyaltyServerModel.LoyaltyDataRow rowRes = getItem(position);

                TextView title = (TextView) convertView.findViewById(R.id.ItemTitle);
                TextView desc = (TextView) convertView.findViewById(R.id.ItemDesc);

                // Each text is set in its own try, so a field that cannot be read leaves the other
                // text in place.
                try {
                    title.setText(rowRes.getDisplayText("address1", fields) + ", " + rowRes.getDisplayText("city", fields));
                } catch (Exception ignored) {}
                try {
                    desc.setText(rowRes.getDisplayText("description", fields));
                } catch (Exception ignored) {}

                convertView.setTag(rowRes);
            }
            catch (Exception ignored){
                // The tag is cleared on failure, so a recycled view does not keep reporting the
                // row it showed before.
                convertView.setTag(null);
            }
            return convertView;
        }
    }


    private ZXingLibConfig zxingLibConfig = null;
    /**
     * Column definitions of the table, set by the table callback and passed to every field lookup
     * by name.
     */
    private LoyaltyServerModel.LoyaltyDataCols Cols = null;
    /**
     * Store shown in the detail panel and used by the Navigate and map-app buttons; it stays null
     * until a store is picked.
     */
    private LoyaltyServerModel.LoyaltyDataRow currentStore = null;
    /**
     * Full sorted list before any filter; ApplyFilter always starts from this list.
     */
    private ArrayList<LoyaltyServerModel.LoyaltyDataRow> SortedRows = null;
    private CharSequence originalTitle;
    /**
     * True only when the rows were sorted by a real location; onMapReady colours the first three
     * markers green only in that case.
     */
    private boolean SortedRowsOk = true;

    /**
     * Comma-separated field names read from a string resource; SetupFilter and ApplyFilter use at
     * most the first two.
     */
    protected String Filter_fields = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A restored activity with no stored user name is finished. finish() only schedules the
        // close, so the rest of onCreate still runs.
        if (savedInstanceState != null)
            if (!Credentials.LoyaltyServer.hasUserName())
            {
                finish();
            }

        Filter_fields = getString(R.string.store_filter_by);


        // The original title is kept so displayData can put its error prefix in front of it.
        originalTitle = getTitle();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_details);
        CheckPermission();
    }

    private void  CheckPermission() {
        // If the permission is missing it is requested with code 0, and RetrieveData then runs
        // from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            RetrieveData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RetrieveData();
                } else {
                    RetrieveData();
                }
                return;
            }
        }
    }
    // for GPS
    private void RetrieveData()
    {
        // The ref holders let the anonymous callbacks share mutable state. `displayed` is both the
        // lock and the flag that the list has been shown, and once it is set every later callback
        // returns early.
        final ref<ArrayList<LoyaltyServerModel.LoyaltyDataRow>> rows = new ref<>();
        final ref<Location> location = new ref<>();
        final ref<Location> pendingLocation = new ref<>();


        final ref<Boolean> locationFail = new ref<>(false);
        final ref<Boolean> displayed = new ref<>(false);

        final Handler handler = new Handler();

        // Callback for the table download: it stores the columns and rows and displays them only
        // when the location outcome is already known.
        LoyaltyServer.GetTableData("FS_STORES", new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyDataTable>() {
            @Override
            public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyDataTable data) {
                try {
                    // The columns are stored outside the lock, even when the list has already been
                    // shown.
                    MerchantDetails.this.Cols = data.getFields();
                    synchronized (displayed) {
                        if (displayed.value)
                            return;
                        rows.value = new ArrayList<>(data.getData().values());

                        // The list is shown at this point only when a fix has arrived or location
                        // has failed. Otherwise the rows wait for the listener or the timeout to
                        // display them.
                        displayed.value = locationFail.value || location.value != null;

                        if (displayed.value)
                            sortData(rows.value, location.value, "GPS disabled.");
                    }
                }
                catch (Exception e) {
                    onTaskFailed(e);
                }

            }

            @Override
            public void onTaskFailed(Exception e) {
                // A failed download marks the list as displayed, so a later fix or the timeout
                // shows nothing, and then closes the activity.
                synchronized (displayed) {
                    displayed.value = true;
                    MerchantDetails.this.finish();
                    return;
                }
            }
        });
        try {
            final LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            final LocationListener locListener = new LocationListener() {


                public void onLocationChanged(final Location _location) {
                    synchronized (displayed) {
                        if (displayed.value)
                            return;


                        if (_location.hasAccuracy()) {
                            // Fixes coarser than 50 m are held back rather than used, and only the
                            // most accurate one is kept in pendingLocation for the timeout. A fix
                            // that reports no accuracy at all is accepted at once, and a coarse fix
                            // no better than the one held settles on the one held.
                            if (_location.getAccuracy() >50 && (pendingLocation.value == null || pendingLocation.value.getAccuracy() > _location.getAccuracy())) {
                                pendingLocation.value = _location;
                                return;
                            }

                        }


                        // A fix that gets past the accuracy check is used when it is within 50 m.
                        // A coarse one falls back to the held fix. Example: held 80 m, new 120 m
                        // gives 80 > 120 as false, so the 80 m fix is used.
                        location.value = _location.getAccuracy() > 50 ? pendingLocation.value : _location;

                        // The list is shown here only if the table has arrived. If not, the table
                        // callback shows it later with the location stored here.
                        displayed.value = !(rows.value == null);
                        // Updates stop after the first usable fix, whether or not the list could
                        // be shown.
                        locManager.removeUpdates(this);
                        if (displayed.value)
                            sortData(rows.value, location.value, "GPS unknown.");
                    }
                }
                public void onProviderDisabled(String provider){}
                public void onProviderEnabled(String provider){}
                public void onStatusChanged(String provider, int status, Bundle extras){}
            };
            try {
                // Asks for GPS fixes at most every 100 ms and after at least 1 m of movement.
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locListener);
            }catch (SecurityException e){
                // Rethrown so that the outer catch treats a denied permission like any other
                // location failure.
                throw e;
            }
            // Fallback after 15000 ms, run on the handler created in RetrieveData, in case no
            // usable fix arrives.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (displayed) {
                        try {
                            // A failure to remove the listener is ignored, so the fallback below
                            // still runs.
                            locManager.removeUpdates(locListener);
                        } catch (Exception ignored) {
                        }

                        if (!displayed.value) {
                            displayed.value = rows.value != null;
                            // The timeout falls back to the best coarse fix, or to null, which
                            // leaves the list unsorted. If the table has not arrived by now, the
                            // table callback displays it when it comes, with that same fix.
                            locationFail.value = true;
                            location.value = pendingLocation.value;
                            if (displayed.value)
                                sortData(rows.value, pendingLocation.value, "GPS unavailable.");
                        }
                    }
                }
            }, 15000);
        }
        catch (Exception e){
            // If location cannot be started at all, the status view is hidden and locationFail is
            // set, so the table callback displays the rows without a fix.
            findViewById(R.id.status).setVisibility(View.GONE);
            locationFail.value = true;
        }
    }
    private void sortData(ArrayList<LoyaltyServerModel.LoyaltyDataRow> rows, final Location location, String errorMessage) {
        // No rows means the download produced nothing to show, so only the title changes.
        if (rows == null) {
            setTitle("No Data");
            return;
        }

       try {
            // With no location the rows keep the server's order, and errorMessage becomes the
            // title prefix.
            SortedRowsOk = location != null;
            if (SortedRowsOk) {
                SortRows(rows, location);
            }

            // The sorted, unfiltered rows are stored before the filters are built, so ApplyFilter
            // always filters the complete set.
            SortedRows = rows;
            SetupFilter(Cols, rows);
            displayData(rows, SortedRowsOk ? null : errorMessage);
        } catch (Exception ignored){
           // Any failure while sorting or displaying closes the activity.
           finish();
        }

    }

    /**
     * Replaces the list adapter with a new one built from an array copy of rows. It is called by
     * sortData for the full list and by ApplyFilter for a filtered one.
     */
    private void displayData(ArrayList<LoyaltyServerModel.LoyaltyDataRow> rows, String errorMessage) {
        if (rows == null)
            return;
        ListView list;
        try {


            list = (ListView) findViewById(R.id.List);
            list.setAdapter(new StoreListAdapter(MerchantDetails.this, R.layout.storelist_child_item, rows.toArray(new LoyaltyServerModel.LoyaltyDataRow[rows.size()]), Cols));

            list.setOnItemClickListener(this);


            findViewById(R.id.status).setVisibility(View.GONE);
            findViewById(R.id.content).setVisibility(View.VISIBLE);

            if (errorMessage != null)
                setTitle(errorMessage + " " + originalTitle);
            try {
            // A single store goes straight to the map, and ShowMap also opens its panel. With more
            // stores, button 0 offers "Map".
            if (list.getCount() == 1) {
                ShowMap(findViewById(R.id.map_layout));
            } else {
                SetupButton(0, "Map");
            }
            }
            catch (Exception ignored){
                SetupButton(0, "Map");
            }

        } catch (Exception ignored){
            // A failure while building the list closes the activity.
            finish();
            return;
        }
        // With one store ShowMap has already selected it, and with six or more the panel stays
        // hidden until a store is tapped.
        try {
            if ( list.getCount() > 1 && list.getCount() < 6) // preselect the first store when there are only a few
            {
                currentStore = (LoyaltyServerModel.LoyaltyDataRow) list.getItemAtPosition(0);
                DisplayCurrentStore();
            }
        }
        catch (Exception ignored){}

    }

    /**
     * Sorts rows in place by distance from location, nearest first, then by "city description"
     * text.
     */
    private void SortRows(ArrayList<LoyaltyServerModel.LoyaltyDataRow> rows, final Location location)
    {
        if (location == null)
            return;
        try {
            // One Location is reused for both rows, and its coordinates are overwritten before
            // each distance.
            final Location l = new Location(LocationManager.GPS_PROVIDER);
            Collections.sort(rows, new Comparator<LoyaltyServerModel.LoyaltyDataRow>() {
                @Override
                public int compare(LoyaltyServerModel.LoyaltyDataRow a, LoyaltyServerModel.LoyaltyDataRow b) {
                    // A row whose coordinates cannot be read keeps Float.MAX_VALUE, so it sorts
                    // after the rows that can be measured.
                    float av_distance = Float.MAX_VALUE, bv_distance = Float.MAX_VALUE;

                    try {
                        l.setLatitude(Double.parseDouble(a.get(Cols.getIndex("latitude")).getValue().toString()));
                        l.setLongitude(Double.parseDouble(a.get(Cols.getIndex("longitude")).getValue().toString()));
                        av_distance = location.distanceTo(l);
                    } catch (Exception ignored) {}

                    try {
                        l.setLatitude(Double.parseDouble(b.get(Cols.getIndex("latitude")).getValue().toString()));
                        l.setLongitude(Double.parseDouble(b.get(Cols.getIndex("longitude")).getValue().toString()));
                        bv_distance = location.distanceTo(l);
                    } catch (Exception ignored) {}

                    // The difference is cast to int, so stores less than 1 m apart compare equal.
                    // Example: 1200.7 and 1200.2 give (int)0.5, which is 0, so the name text
                    // decides. A large difference such as MAX_VALUE minus 500 saturates to
                    // Integer.MAX_VALUE.
                    int retval = (int)(av_distance - bv_distance);

                    if (retval == 0) {
                        retval = (a.getDisplayText("city", Cols) + " " + a.getDisplayText("description", Cols)).compareTo(b.getDisplayText("city", Cols) + " " + b.getDisplayText("description", Cols));
                    }
                    return retval;
                }
            });

        }catch (Exception ignored){}

    }





    /**
     * Adds one marker for each store currently in the list adapter, so a filtered list plots only
     * its own stores, and then frames the camera around them.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        MarkerOptions options;

        ListView list = (ListView) findViewById(R.id.List);
        map.clear();
        Adapter adapter = list.getAdapter();
        int j = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                LoyaltyServerModel.LoyaltyDataRow l = (LoyaltyServerModel.LoyaltyDataRow) adapter.getItem(i);

                options = new MarkerOptions();

                options.title(l.getDisplayText("description", Cols));
                Double latitude = Double.parseDouble(l.get(Cols.getIndex("latitude")).getValue().toString());
                Double longitude = Double.parseDouble(l.get(Cols.getIndex("longitude")).getValue().toString());

                // A store with a latitude or longitude of exactly 0 is skipped and not counted in
                // j.
                if (latitude == 0 || longitude == 0)
                    continue;

                options.position(new LatLng(latitude, longitude));


                // j counts plotted markers, so when the rows are sorted the green markers are the
                // three nearest stores that have coordinates.
                if (j < 3 && SortedRowsOk) {
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                } else {
                    options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                }


                map.addMarker(options);
                ++j;
                builder.include(options.getPosition());
            } catch (Exception ignored) {
            }

        }

        if (j > 0)
        {

            LatLngBounds bounds = builder.build();
            // j is reused as a flag. A single marker, or bounds that shrink to one point, cannot
            // be fitted as an area, so the camera zooms to 15 on the centre instead.
            j = j == 1 || bounds.northeast.equals(bounds.southwest) ? 1 : 0;
            // The padding is 40 dp in pixels. For example, a density of 2.0 gives 80 px.
            final CameraUpdate cameraUpdate = j == 1 ? CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15) : CameraUpdateFactory.newLatLngBounds(bounds, (int) (40 * this.getResources().getSystem().getDisplayMetrics().density));
            // The camera moves only after the map has loaded, because a bounds-based update needs
            // the map's size.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    if (cameraUpdate != null) {
                        map.animateCamera(cameraUpdate, 2000, null);
                    }
                }
            });
        }
        // Returning false keeps the default marker behaviour, so the info window still opens after
        // the store is looked up by its title.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                OnMarkerClick(marker.getTitle());
                return false;
            }
        });
        try {
            map.setMyLocationEnabled(true); // will throw SecurityException if permission was denied
        }catch (SecurityException ignored) {}
    }


    /**
     * Swaps the list for the map. With one store it also selects that store and opens the panel;
     * otherwise it changes button 0 to "List".
     */
    private void ShowMap(View mapView) {
        findViewById(R.id.List).setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        try {
             ListView list = (ListView) findViewById(R.id.List);
            if (list.getCount() == 1) {
                currentStore = (LoyaltyServerModel.LoyaltyDataRow) list.getItemAtPosition(0);
                DisplayCurrentStore();
            } else {
                SetupButton(0, "List");
            }
        }
        catch (Exception ignored){
            SetupButton(0, "List");
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // The "setup" tag records that getMapAsync was requested, so the markers are built once
        // per list. ApplyFilter clears the tag so the next ShowMap plots the filtered rows.
        if (mapView.getTag() == null) {
            mapView.setTag("setup");
            mapFragment.getMapAsync(this);
        }
    }
    private void HideMap(View mapView) {
        mapView.setVisibility(View.GONE);
        findViewById(R.id.List).setVisibility(View.VISIBLE);
        SetupButton(0, "Map");

    }
    /**
     * Hides the detail panel and, through SetupButton with a null caption, the Navigate button.
     */
    private void HidePanelView() {
        findViewById(R.id.table_layout).setVisibility(View.GONE);
        SetupButton(1, null);
    }

    /**
     * Buttons are identified by their tag parsed as an int: 0 switches between map and list, 1
     * starts navigation and 2 opens the store in a map app.
     */
    @Override
    public void onClick(final View view) {
        try {
            int id = Integer.parseInt(view.getTag().toString());
            switch (id) {
                case 0:
                    View mapView = findViewById(R.id.map_layout);

                    // The panel is hidden on every switch; ShowMap reopens it only when the list
                    // holds a single store.
                    HidePanelView();
                    if (mapView.getVisibility() == View.GONE) {
                        ShowMap(mapView);
                    } else {
                        HideMap(mapView);
                    }
                    break;
                case 1: { // Open Navigation
                    PackageManager packageManager = getPackageManager();


                    // Spaces become '+'. For example "1 A St", "Town", "ST", "00000" gives
                    // "1+A+St,+Town,+ST++00000".
                    String query = (
                            currentStore.getDisplayText("address1", Cols) + ", " +
                            currentStore.getDisplayText("city", Cols) + ", " +
                            currentStore.getDisplayText("state", Cols) + "  " +
                            currentStore.getDisplayText("zip", Cols)).replace(' ', '+');

                    // The geo URI carries the address and, in parentheses, the store name. If
                    // anything handles google.navigation:, that format is used instead, and
                    // String.format ignores the unused name argument.
                    String geoMask = "geo:0,0?t=h&z=15&q=%s (%s)";
                    Intent googleIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:"));

                    if (packageManager.resolveActivity(googleIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        geoMask = "google.navigation:q=%s";
                    }

                    String name = currentStore.getDisplayText("description", Cols);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, geoMask, query, name)));
                    // The intent is started only if some activity resolves it; otherwise the tap
                    // does nothing.
                    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                    }
                    break;
                }
                case 2:{ //Open in Map App
                    PackageManager packageManager = getPackageManager();
                    String latLng = currentStore.get(Cols.getIndex("latitude")).getValue().toString() +
                            "," +
                            currentStore.get(Cols.getIndex("longitude")).getValue().toString();

                    String geo;
                    // Coordinates are used only when "lat,long" is longer than 7 characters. Empty
                    // values give "," and fall back to an address search at zoom 20; "1.5,2.5" is
                    // exactly 7 characters and also uses the address.
                    if (latLng.length() > 7)
                        geo = String.format(Locale.ENGLISH, "geo:%s?t=m&z=19", latLng);
                    else
                        geo = String.format(Locale.ENGLISH, "geo:0,0?t=m&z=20&q=%s", (
                                currentStore.getDisplayText("address1", Cols) + ", " +
                                currentStore.getDisplayText("city", Cols) + ", " +
                                currentStore.getDisplayText("state", Cols) + "  " +
                                currentStore.getDisplayText("zip", Cols)).replace(' ', '+'));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The row comes from the tag set by StoreListAdapter.getView, not from the position.
            currentStore = (LoyaltyServerModel.LoyaltyDataRow) view.getTag();
            DisplayCurrentStore();
        } catch (Exception ignored){}
    }

    /**
     * Fills the detail table from currentStore, shows it, and shows button 1 as "Navigate".
     */
    public void DisplayCurrentStore(){
        try {
            DisplayPanelView((TableLayout) findViewById(R.id.table), currentStore);
            findViewById(R.id.table_layout).setVisibility(View.VISIBLE);
            SetupButton(1, "Navigate");
        } catch (Exception ignored){}
    }

    /**
     * Finds the store whose description equals the marker title by a linear search. When several
     * stores share a description, the first in list order wins.
     */
    private void OnMarkerClick(String desc) {
        LoyaltyServerModel.LoyaltyDataRow l = null;
        try {
            ListView list = (ListView) findViewById(R.id.List);
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                l = (LoyaltyServerModel.LoyaltyDataRow) adapter.getItem(i);
                String description = l.getDisplayText("description", Cols);
                if (description.equals(desc))
                    break;
                else
                    l = null;
            }
            // If nothing matches, the previous currentStore is kept; if there was none, nothing is
            // shown.
            if (l != null)
                currentStore = l;
            if (currentStore == null)
                return;
            DisplayCurrentStore();
        }catch (Exception ignored){}
    }

    /**
     * Position 0 uses the first-row layout and later rows use the normal row layout. A null
     * caption gives an empty label; any other caption gets a colon.
     */
    private TableRow AddDisplayRow(int position, String caption, String text) {
        TableRow row;
        if (position == 0)
            row = (TableRow) getLayoutInflater().inflate(R.layout.location_info_firstrow, null);
        else
            row = (TableRow) getLayoutInflater().inflate(R.layout.location_info_row, null);

        TextView label = (TextView) row.findViewById(R.id.label);
        TextView value = (TextView) row.findViewById(R.id.value);

        label.setText(caption != null ? caption + ":" : "");
        value.setText(text);
        return row;
    }
    private TableRow AddClickableDisplayRow(int position, String caption, Spanned text) {
        TableRow row;
        if (position == 0)
            row = (TableRow) getLayoutInflater().inflate(R.layout.location_info_firstrow, null);
        else
            row = (TableRow) getLayoutInflater().inflate(R.layout.location_info_row, null);

        TextView label = (TextView) row.findViewById(R.id.label);
        TextView value = (TextView) row.findViewById(R.id.value);

        label.setText(caption != null ? caption + ":" : "");
        value.setClickable(true);
        // LinkMovementMethod makes the links in the Spanned text tappable, such as the geo and tel
        // links.
        value.setMovementMethod(LinkMovementMethod.getInstance());
        value.setText(text);

        // Links take the normal text colour, so they look like the other rows.
        value.setLinkTextColor(value.getCurrentTextColor());

        return row;
    }

    /**
     * Rebuilds the panel as Name, Address, then Hours, Phone and Type only when they are
     * non-empty. The child count gives each row its position, so only Name uses the first-row
     * layout.
     */
    private void DisplayPanelView(TableLayout table, LoyaltyServerModel.LoyaltyDataRow rowRes) {
        table.removeAllViews();


        table.addView(AddDisplayRow(table.getChildCount(), "Name", rowRes.getDisplayText("description", Cols)));


        String query = (
                rowRes.getDisplayText("address1", Cols) + ", " +
                        rowRes.getDisplayText("city", Cols) + ", " +
                        rowRes.getDisplayText("state", Cols) + "  " +
                        rowRes.getDisplayText("zip", Cols));
        // The address links to a geo search URI with spaces replaced by '+', while the visible
        // text keeps its spaces.
        table.addView(AddClickableDisplayRow(table.getChildCount(), "Address", Html.fromHtml( "<a href='" +  String.format(Locale.ENGLISH,"geo:0,0?t=m&z=20&q=%s", (query).replace(' ', '+')) + "'>" + query + "</a>")));


        String workingHours = rowRes.getDisplayText("working_hours", Cols);
        if (workingHours.length() > 0) {
            table.addView(AddDisplayRow(table.getChildCount(), "Hours", workingHours));
        }
        String p1 = rowRes.getDisplayText("phone1", Cols);
        String p2 = rowRes.getDisplayText("phone2", Cols);
        if (p1.length() > 0)
            p1 = "<a href='tel:" + p1 + "'>"+p1+"</a>";
        if (p2.length() > 0)
            p2 = "<a href='tel:" + p2 + "'>"+p2+"</a>";
        // Both numbers give "p1, p2"; otherwise the one present, or an empty string, which
        // suppresses the Phone row.
        String phone =  p1.length()>0  && p2.length() >0 ? p1+", " + p2 :  (p1 + p2);
        if (phone.length() > 0) {
            table.addView(AddClickableDisplayRow(table.getChildCount(), "Phone",  Html.fromHtml(phone)));
        }
        String kind = rowRes.getDisplayText("kind", Cols);
        if (kind.length() > 0) {
            table.addView(AddDisplayRow(table.getChildCount(), "Type", kind));
        }
    }


   /**
    * Finds "Btn"+index and "Div"+index by resource name at run time. A null or empty caption hides
    * both, and the divider is optional.
    */
   private void SetupButton(int index, String caption) {
        Button btn = (Button) findViewById(getResources().getIdentifier("Btn" + index, "id", this.getPackageName()));
       View div =  findViewById(getResources().getIdentifier("Div" + index, "id", this.getPackageName()));

        if (caption == null || caption.length() == 0) {
            btn.setVisibility(View.GONE);
            if (div != null)
                div.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            if (div != null)
                div.setVisibility(View.VISIBLE);
            btn.setText(caption);
        }
    }

    /**
     * Builds a spinner for each of the first two filter fields that has more than one distinct
     * value across the rows.
     */
    private void SetupFilter(LoyaltyServerModel.LoyaltyDataCols cols, ArrayList<LoyaltyServerModel.LoyaltyDataRow> rows){
        if (Filter_fields == null)
            return;

        String[] filter_fields = Filter_fields.split(",");

        for(int i = 0; i < 2 &&  filter_fields.length >= (i+1); i++)
        {
            try {
                String field_name = filter_fields[i];
                // The spinner caption is the column's display label, not the field name.
                String filter_caption = cols.get(cols.getIndex(field_name)).getDisplayLabel();


                List<String> filter_values = new ArrayList<>();

               for(LoyaltyServerModel.LoyaltyDataRow row: rows) {
                   try {
                       // Values are split on commas, so a row holding "a,b" adds both. Duplicates
                       // are removed by exact, case-sensitive comparison.
                       String[] tmp = row.getDisplayText(field_name,cols).split(",");
                       for(String val : tmp)
                       {
                           if (filter_values.indexOf(val) < 0)
                               filter_values.add(val);
                       }
                   }
                   catch (Exception ignored){}
                }

                List<String> list = new ArrayList<>();
               // A field with one value or none gets no spinner. Otherwise "ALL" is placed at
               // position 0, which onItemSelected turns into "*".
               if(filter_values.size() > 1) {

                    list.addAll(filter_values);
                   list.add(0, "ALL");
                   ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);

                   TextView filter_lbl = (TextView) findViewById(i == 0 ? R.id.filter1_caption : R.id.filter2_caption);
                   filter_lbl.setText(filter_caption + ":");

                   Spinner dataAdapterContainer = (Spinner) findViewById(i == 0 ? R.id.filter1_data : R.id.filter2_data);

                   dataAdapterContainer.setAdapter(dataAdapter);
                   dataAdapterContainer.setOnItemSelectedListener(this);

                   findViewById(i == 0 ? R.id.filter1 : R.id.filter2).setVisibility(View.VISIBLE);
                   findViewById(R.id.filter_bar).setVisibility(View.VISIBLE);
               }
            }
            catch (Exception ignored){}

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Builds a filter string from both spinners. For example, the first spinner on ALL and the
     * second on "x" at position 2 give "*,x".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Get the first value
            Spinner spinner0 = (Spinner) findViewById(R.id.filter1_data);
            ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinner0.getAdapter();
            int selectedIndex0 = spinner0.getSelectedItemPosition();

            String filter = "*";
            // Position 0 is "ALL", which is sent as "*", as is the -1 of a spinner that has no
            // adapter.
            if (selectedIndex0 > 0)
                filter = adapter.getItem(spinner0.getSelectedItemPosition());

            // get the second value
            Spinner spinner1 = (Spinner) findViewById(R.id.filter2_data);
            adapter = (ArrayAdapter<String>)spinner1.getAdapter();
            // The second value is added only when the second spinner was given an adapter, so a
            // single filter sends one value.
            if (adapter != null) {

                int selectedIndex1 = spinner1.getSelectedItemPosition();
                filter += "," + (selectedIndex1 == 0 ? "*" : adapter.getItem(spinner1.getSelectedItemPosition()));
            }

            ApplyFilter(filter);
        }catch (Exception ignored){}
    }

    /**
     * Keeps the rows of SortedRows that match every value in filter and redisplays them without an
     * error prefix.
     */
    public void ApplyFilter(String filter) {
        if (filter == null)
            return;
        if (Filter_fields == null)
            return;

        String[] filter_fields = Filter_fields.split(",");
        String[] filter_values = filter.split(",");

       // Each value filters by the configured field at its position, e.g. fields "city,kind" with "*,x".
       if (filter_fields.length < filter_values.length)
            return;

       ArrayList<LoyaltyServerModel.LoyaltyDataRow> rows = new ArrayList<>();

        // Filtering always starts from SortedRows, so changing a spinner widens the list as well
        // as narrowing it.
        for(LoyaltyServerModel.LoyaltyDataRow row : SortedRows)
        {
            boolean ok = true;
            for (int f = 0; ok && f < filter_values.length; f++) {
            // "*" lets every row through. Any other value has to match one of the row's values for
            // its field.
            ok = !filter_values[f].equals("*")? false : true;
            if (!ok) {
                String[] tmp = row.getDisplayText(filter_fields[f],Cols).split(",");

                for(String val : tmp)
                {
                    // Matching ignores case, unlike the exact duplicate check in SetupFilter.
                    if (val.equalsIgnoreCase(filter_values[f]))
                        ok = true;
                }
            }
            }
            if (ok) {
                rows.add(row);
            }
        }

       displayData(rows, null);

        View mapView = findViewById(R.id.map_layout);
        // Clearing the tag makes the next ShowMap rebuild the markers for the filtered rows. The
        // panel is hidden, and the current map or list view is kept.
        mapView.setTag(null);
        HidePanelView();
        // When displayData has just switched to the map for a single result, the map stays
        // visible.
        if (mapView.getVisibility() == View.VISIBLE) {
            ShowMap(mapView);
        } else {
            HideMap(mapView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is offered only when debug.isDebug is true.
        if (debug.isDebug(MerchantDetails.this)) {
            getMenuInflater().inflate(R.menu.activity_merchant, menu);

            return true;
        }
        return  false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.menu_test) {
            // The scanner configuration is created once, with the front light on, and reused for
            // each later scan; the scan starts with request code 1.
            if (zxingLibConfig == null) {
                zxingLibConfig = new ZXingLibConfig();
                zxingLibConfig.useFrontLight = true;
            }
            Intent intent = IntentIntegrator.initiateScan(MerchantDetails.this, null, null, zxingLibConfig, false,Test1Activity.class);
            startActivityForResult(intent, 1);
            return true;
        }
        return false;
    }

}
