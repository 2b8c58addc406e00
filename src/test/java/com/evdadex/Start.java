package com.evdadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * Starts the app as a user does: the loyalty stand-in, then the launcher activity under Robolectric
 * (with -Dcard=... -Dpin=... saved first, as on a returning user's device), and the screens that it
 * opens. Prints each screen's texts and writes it to target/screens/NN-Name.png.
 * Run: mvn -B test -Dtest=Start [-Dcard=4210000001 -Dpin=1234]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private int shown = 0;

	@Test
	public void run() throws Exception {
		String host = StandIn.start();
		System.out.println("Loyalty stand-in at " + host);
		String card = System.getProperty("card", "");
		if (card.isEmpty())
			Host.start();
		else
			Host.saved(card, System.getProperty("pin", ""));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity menu = show(launch);
		for (Intent next; (next = shadowOf(menu).getNextStartedActivity()) != null; )
			show(next);
	}

	private Activity show(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			System.out.println("== (outside the app) " + intent);
			return null;
		}
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		// let it talk to the server until its screen stays the same for two seconds
		View root = a.getWindow().getDecorView();
		StringBuilder last = new StringBuilder();
		long[] since = {System.currentTimeMillis()};
		Host.waitFor(() -> {
			StringBuilder now = new StringBuilder();
			texts(root, now);
			if (!now.toString().equals(last.toString())) {
				last.setLength(0);
				last.append(now);
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 2000;
		});
		System.out.println("== " + cls.getSimpleName() + " \"" + a.getTitle() + "\"");
		System.out.print(last);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(String.format("target/screens/%02d-%s.png", ++shown, cls.getSimpleName()));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   -> " + file);
		return a;
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("   ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}
