/*
 * Checks the store locator with location permission and a GPS fix. The store list must come sorted
 * by distance, a store's panel must show its address and hours and open a geo link, and the map
 * must carry one marker per store with the nearest three green. The two filter spinners must then
 * narrow the list. titles and panel read the list rows and the panel table back as text, and
 * select picks a spinner value by its text.
 */
package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evdadex.Host;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.MdxPreference;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


/** J26: the stand-in's stores by distance from the device, filtered, a store's panel and the map. */
@RunWith(RobolectricTestRunner.class)
public class MerchantDetailsTest {

	/**
	 * Builds each row view from the adapter, so rows that are off screen are read too.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ItemTitle)).getText().toString());
		return titles;
	}

	private static String panel(MerchantDetails stores) {
		StringBuilder text = new StringBuilder();
		TableLayout table = stores.findViewById(R.id.table);
		// Every table row must hold R.id.label and R.id.value views; each gives one line of label,
		// space and value.
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			text.append(((TextView) row.findViewById(R.id.label)).getText()).append(' ').append(((TextView) row.findViewById(R.id.value)).getText()).append('\n');
		}
		return text.toString();
	}

	/**
	 * Selects every position equal to the value, so with duplicates the last one wins; an absent
	 * value changes nothing.
	 */
	private static void select(Spinner spinner, String value) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(value))
				spinner.setSelection(i);
	}

	@Test
	public void storesSortedFilteredAndMapped() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Fine location permission lets the screen read the device position fed in below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Host.saved("4210000001", "1234");
		Credentials.LoyaltyServer.Init(app, MdxPreference.getInstance());

		MerchantDetails stores = Robolectric.buildActivity(MerchantDetails.class).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.0480);
		here.setLongitude(-75.0390);
		// The fix is fed after the screen starts; the wait below treats the adapter being set as
		// the stores having been sorted.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ListView list = stores.findViewById(R.id.List);
		Host.waitFor(() -> list.getAdapter() != null);
		// Nearest first from the fix at 40.0480, -75.0390.
		assertEquals("[9 Station Square, Oak Falls, 250 River Road, Maple Grove, 100 Main Street, Maple Grove, 75 Hill Road, Cedar Hill, 3 Shore Drive, Lakeside]",
				titles(list).toString());

		// a store's panel
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// Clicking row 2, 100 Main Street, opens its panel.
		assertEquals(View.VISIBLE, stores.findViewById(R.id.table_layout).getVisibility());
		String panel = panel(stores);
		assertTrue(panel, panel.contains("Address: 100 Main Street, Maple Grove, PA 19001"));
		assertTrue(panel, panel.contains("Hours: Mon-Sat 7am-10pm, Sun 8am-8pm"));
		// Registers an activity that handles geo VIEW intents, so the directions button finds a
		// target to start.
		ComponentName maps = new ComponentName("maps.app", "Maps");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
		stores.findViewById(R.id.Btn2).performClick();
		// The geo URI carries the store's coordinates, with t=m and z=19 added.
		assertEquals("geo:40.0052,-75.0031?t=m&z=19", shadowOf(stores).getNextStartedActivity().getDataString());

		// the map: a marker per store, the nearest three green
		stores.findViewById(R.id.Btn0).performClick();
		// The list collects the map from the callback; map.get(0) is read right after, so the map
		// must already have been delivered by then.
		List<GoogleMap> map = new ArrayList<>();
		((SupportMapFragment) stores.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::add);
		List<Marker> markers = map.get(0).getMarkers();
		assertEquals(5, markers.size());
		// Markers follow the list order, so the first three are the nearest stores.
		for (int i = 0; i < markers.size(); i++)
			assertEquals(i < 3 ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED, markers.get(i).getIcon().hue, 0);

		// each filter narrows the list
		select(stores.findViewById(R.id.filter1_data), "Maple Grove");
		// Maple Grove keeps the two stores in that town, and adding the Pharmacy filter leaves
		// one, so the two filters combine.
		assertEquals("[250 River Road, Maple Grove, 100 Main Street, Maple Grove]", titles(list).toString());
		select(stores.findViewById(R.id.filter2_data), "Pharmacy");
		assertEquals("[100 Main Street, Maple Grove]", titles(list).toString());
	}
}
