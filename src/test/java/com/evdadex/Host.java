package com.evdadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evdadex.common.api.MdxPreference;
import com.evdadex.location.discovery.LocationThread;
import com.evdadex.location.ui.LocationService;
import com.evdadex.wallet.LocationProcessor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import standin.StandIn;

/** What the device gives the app under Robolectric: its services, its saved settings, time to run. */
public class Host {
	/** The location service that the app binds; its discovery thread runs until the service is destroyed. */
	private static ServiceController<LocationService> location;

	/** A fresh device: the bound services run and the settings are empty. */
	public static void start() throws Exception {
		// frames come as time passes (the menu's blinks repeat for ever)
		ShadowChoreographer.setPaused(true);
		Field instance = MdxPreference.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		LocationService.setLocationProcessor(LocationProcessor.class);
		if (location != null) {	// the last test's service stops, and its discovery thread with it
			Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});	// its receivers went with that test: "not registered"
			location.destroy();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof LocationThread)
					t.join(5000);
			Thread.setDefaultUncaughtExceptionHandler(crash);
		}
		location = Robolectric.buildService(LocationService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				location.get().onBind(null));
	}

	/** A returning user's device: card and PIN saved, the merchant set to the loyalty stand-in. */
	public static void saved(String card, String pin) throws Exception {
		start();
		MdxPreference.Editor editor = MdxPreference.getInstance(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getResources().getXml(com.evdadex.wallet.R.xml.preferences_properties)).edit();
		editor.putString("card_no", card);
		editor.putString("password", pin);
		editor.putString("merchant_id", "@" + StandIn.start());
		editor.commit();
	}

	/** The button (or other clickable text) labelled text under root. */
	public static View button(View root, String text) {
		for (View v : root.getTouchables())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
				return v;
		return null;
	}

	/** Runs the main thread until done holds (the server answers on other threads). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}
}
