package com.evdadex.shopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.evdadex.Host;
import com.evdadex.wallet.MainAppMenu;
import com.evdadex.location.ui.LocationView;
import com.evdadex.shopper.model.ShopListGroup;
import com.evdadex.shopper.model.ShopListItem;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

/**
 * J21: the radios' scan results of the stand-in's store (playground store1) give the position, the
 * store's floor plan, the area under the position (its group goes to the top of the shopping list)
 * and, next to a beacon, its tap-stone store query; page L draws them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {
	static final int PRODUCE = 0xFF43A047;
	static final int[] AREAS = {PRODUCE, 0xFFE53935, 0xFF1E88E5, 0xFFFB8C00};	// and Meat, Beverages, Grocery
	Application app;
	MainActivity shopper;

	@Before
	public void openTheListsWithAreaOrder() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		MainAppMenu m = ShopperTest.signIn(ShopperTest.CARLA, "3456");
		shopper = ShopperTest.open(m, null);
		ItemsListAdapter list = ItemLists.getAdapter(100);
		for (String group : new String[] {"Meat", "Beverages", "Produce"})
			if (group(group) < 0)
				list.addItem(new ShopListItem(0, "", 31, group + " item", "", BigDecimal.ONE, BigDecimal.ZERO, "", group, ""));
		list.popupGroup("Meat");
		assertTrue(list.isDynamic());	// Area is on
		((ViewPager) shopper.findViewById(R.id.pager)).setCurrentItem(3);
		Host.waitFor(() -> ShopperTest.frame(shopper, LocationMonitorFrame.class) != null && ShopperTest.frame(shopper, LocationMonitorFrame.class).getView() != null);
	}

	@Test
	public void bluetoothBeaconsGiveTheMapTheAreaAndTheTapStone() throws Exception {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// in the front right of the store, nearest to the beacon "produce"
		String[] beacons = {"02:00:00:00:01:01", "02:00:00:00:01:02", "02:00:00:00:01:03", "02:00:00:00:01:04"};
		int[] levels = {-75, -62, -72, -80};
		Runnable feed = () -> {
			for (BluetoothAdapter.LeScanCallback callback : shadowOf(bluetooth).getLeScanCallbacks())
				for (int i = 0; i < beacons.length; i++)
					callback.onLeScan(bluetooth.getRemoteDevice(beacons[i]), levels[i], new byte[0]);
		};
		scan(() -> group("Produce") == 0, feed);
		assertMarkerOn(pageL(), PRODUCE);

		// next to the beacon "dairy": its tap-stone asks the store what is here
		levels[2] = -50;
		scan(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), feed);
		assertEquals("You are in the Dairy aisle. Plain Greek Yogurt: save $0.75 today.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, group("Beverages"));
	}

	@Test
	public void wifiAccessPointsGiveAPositionThatStaysPut() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// as strong from all three: in the middle of them, front right
		int[] round = {0};
		scan(() -> group("Produce") == 0, () -> wifi(wifi, -60 - round[0] % 2, -60 - round[0] % 2, -60 - round[0]++ % 2));
		assertMarkerOn(pageL(), PRODUCE);
		// standing still while the stronger of the two on the right changes
		for (int i = 0; i < 6; i++) {
			wifi(wifi, -60, -58 - i % 2, -59 + i % 2);
			scan(() -> true, () -> {});
			assertMarkerOn(pageL(), PRODUCE);
		}
	}

	/** The stand-in's access points 02:00:00:00:02:01..03 at these levels, the radio scanning once a second. */
	static void wifi(WifiManager wifi, int... levels) {
		List<ScanResult> results = new ArrayList<>();
		for (int i = 0; i < levels.length; i++)
			results.add(ShadowScanResult.newInstance("store1", "02:00:00:00:02:0" + (i + 1), "", levels[i], 2412));
		shadowOf(wifi).setScanResults(results);
	}

	/** Time passes for the radios (each seen round feeds them) until done holds. */
	static void scan(BooleanSupplier done, Runnable feed) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		do {
			assertTrue("timed out", System.currentTimeMillis() < end);
			feed.run();
			for (int i = 0; i < 6; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				Thread.sleep(20);
			}
		} while (!done.getAsBoolean());
	}

	/** Where the group stands in the shopping list (-1: none). */
	static int group(String name) {
		ItemsListAdapter list = ItemLists.getAdapter(100);
		for (int g = 0; g < list.getGroupCount(); g++)
			if (((ShopListGroup) list.getGroup(g)).getName().equals(name))
				return g;
		return -1;
	}

	/** Page L as it is drawn. */
	Bitmap pageL() {
		View view = ((ViewGroup) ShopperTest.frame(shopper, LocationMonitorFrame.class).getView().findViewById(R.id.Bottombar)).getChildAt(0);
		assertTrue(view instanceof LocationView);
		Bitmap page = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(page));
		return page;
	}

	/** The map's four areas are drawn and the position's green marker stands on the area of that colour. */
	static void assertMarkerOn(Bitmap page, int area) {
		int[][] box = new int[5][];	// the areas', then the marker's
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++) {
				int c = page.getPixel(x, y), k = 0;
				while (k < 4 && c != AREAS[k])
					k++;
				if (k == 4 && !(Color.red(c) == 0 && Color.blue(c) == 0 && Color.green(c) >= 153))
					continue;
				box[k] = box[k] == null ? new int[] {x, y, x, y}
						: new int[] {Math.min(box[k][0], x), Math.min(box[k][1], y), Math.max(box[k][2], x), Math.max(box[k][3], y)};
			}
		for (int[] b : box)
			assertTrue("the map and the marker are drawn", b != null);
		int k = 0;
		while (AREAS[k] != area)
			k++;
		int[] on = box[k], marker = box[4];
		int x = (marker[0] + marker[2]) / 2, y = (marker[1] + marker[3]) / 2;
		assertTrue("the marker of a position found", marker[2] - marker[0] > 40);
		assertTrue("marker at " + x + "," + y, on[0] <= x && x <= on[2] && on[1] <= y && y <= on[3]);
	}
}
