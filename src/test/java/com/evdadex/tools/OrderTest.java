/*
 * Drives the order screen end to end under Robolectric against a GreenMail SMTP server that each
 * test starts on a free port and stops afterwards. The open helper saves a card and PIN,
 * initialises the loyalty client, calls Logout with a listener that ignores both outcomes, points
 * the mail_server preference at the SMTP port, builds the screen and waits until its menu tiles
 * appear or it finishes. Tests pick items by clicking tile photos, press Btn1 and Btn2 to reach
 * and submit the details, then check the received message, the cached menu, a failed send or the
 * bundled menu.
 */
package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.evdadex.Host;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.MdxPreference;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jakarta.mail.internet.MimeMessage;

/**
 * J27: the server's menu tiles are picked, the details filled in and the order mailed to the SMTP
 * server; the menu read again from the cache; the bundled menu when the server fails.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * A new server per test, created in startSmtp and stopped in stopSmtp, so received messages
	 * never carry over from an earlier test.
	 */
	private GreenMail smtp;

	@Before
	public void startSmtp() {
		// dynamicPort takes a free port instead of the fixed test port, and disabled
		// authentication lets the app send without credentials; open reads the chosen port back
		// through getSmtp().
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	/** Opens the order screen signed in with the stand-in's card and the PIN given; waits for its menu. */
	private Order open(String pin) throws Exception {
		Host.saved("4210000001", pin);
		Credentials.LoyaltyServer.Init(RuntimeEnvironment.getApplication(), MdxPreference.getInstance());
		LoyaltyServer.Logout(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
			public void onTaskCompleteSuccess(String result) {}
			public void onTaskFailed(Exception cause) {}
		});
		// The port is only known once the server has started, so the preference is written here as
		// host:port before the screen is built and reads it.
		MdxPreference.getInstance().edit().putString("mail_server", "localhost:" + smtp.getSmtp().getPort()).commit();
		Order order = Robolectric.buildActivity(Order.class).setup().get();
		ViewGroup flow = order.findViewById(R.id.flow);
		// Either outcome ends the wait: tiles in the flow, or the screen finishing; a caller given
		// a finishing screen has no tiles to index.
		Host.waitFor(() -> flow.getChildCount() > 0 || order.isFinishing());
		return order;
	}

	/**
	 * Tiles are the flow's children in menu order, so index 0 is the first tile; getChildAt
	 * returns null past the last child.
	 */
	private static OrderItem tile(Order order, int index) {
		return (OrderItem) ((ViewGroup) order.findViewById(R.id.flow)).getChildAt(index);
	}

	@Test
	public void orderOfTwoItemsIsMailedWithPickupAndNotes() throws Exception {
		Order order = open("1234");
		OrderItem first = tile(order, 0), second = tile(order, 1);
		assertEquals("Coffee", first.getName());
		// The assertions below expect each click on a photo to add one of that item: two clicks on
		// the first tile and one on the second give quantities 2 and 1.
		first.findViewById(R.id.order_photo).performClick();
		first.findViewById(R.id.order_photo).performClick();
		second.findViewById(R.id.order_photo).performClick();

		// Btn1 leads to the pickup time and notes, and Btn2 submits; the test sets the picker to
		// 14 and 30 and types a note in between.
		order.findViewById(R.id.Btn1).performClick();
		TimePicker pickup = order.findViewById(R.id.timePicker1);
		pickup.setCurrentHour(14);
		pickup.setCurrentMinute(30);
		((EditText) order.findViewById(R.id.instructions)).setText("No sugar");
		order.findViewById(R.id.Btn2).performClick();

		assertTrue(order.isFinishing());
		// The message may reach the server after the click returns, so this waits up to 10000 ms
		// for one message before reading it.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		// The subject must end with the picked time, hour 14 and minute 30 written as 14:30; the
		// subject is also the failure message.
		assertTrue(mail.getSubject(), mail.getSubject().endsWith("Pickup: 14:30"));
		String body = GreenMailUtil.getBody(mail);
		// Quantity and name are each bold in the HTML body, so two clicks on the first tile must
		// give <b>2</b> x <b> followed by its name.
		assertTrue(body, body.contains("<b>2</b> x <b>" + first.getName() + "</b>"));
		assertTrue(body, body.contains("<b>1</b> x <b>" + second.getName() + "</b>"));
		assertTrue(body, body.contains("No sugar"));
		assertTrue(body, body.contains("<b>14:30</b>"));
	}

	@Test
	public void reopenedOrderReadsTheServersMenuFromItsCache() throws Exception {
		Order order = open("1234");
		// The first open stored the server's file set in the external cache; a non-empty JPEG
		// shows the images were kept along with the text.
		assertTrue(new File(order.getExternalCacheDir(), "FileSet/3/sol/sandwich.jpg").length() > 0);	// the whole set is kept, its JPEG too
		Order again = open("1234");	// the server answers "not modified"
		assertEquals("Latte", tile(again, 1).getName());	// its menu text has a character of two bytes
		ImageView photo = tile(again, 4).findViewById(R.id.order_photo);
		// Any drawable not created from unknown_item shows the fifth tile's photo came from the
		// cached files.
		assertNotEquals(R.drawable.unknown_item, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anOrderThatCannotBeSentSaysSo() throws Exception {
		Order order = open("1234");
		// Nothing listens on port 1 of localhost, so the send fails after the menu has already
		// loaded from the working server.
		MdxPreference.getInstance().edit().putString("mail_server", "localhost:1").commit(); // nothing answers there
		tile(order, 0).findViewById(R.id.order_photo).performClick();
		order.findViewById(R.id.Btn1).performClick();
		order.findViewById(R.id.Btn2).performClick();
		// The test waits for any toast at all, then checks that its text starts with the failure
		// message.
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Mail not sent"));
	}

	@Test
	public void menuFromAssetsWhenTheServerFails() throws Exception {
		// With PIN 0000 the screen falls back to its bundled menu, where tile 0 is Latte and tile
		// 3 has no photo, so it shows the unknown_item placeholder.
		Order order = open("0000");
		assertEquals("Latte", tile(order, 0).getName());
		assertEquals("Blueberry Muffin", tile(order, 3).getName());
		ImageView photo = tile(order, 3).findViewById(R.id.order_photo);
		assertEquals(R.drawable.unknown_item, shadowOf(photo.getDrawable()).getCreatedFromResId());

		// closed and opened again, the screen draws the placeholder whole
		order.onDestroy();
		// The first screen is destroyed before a second is opened, and the second's placeholder
		// bitmap must not be a recycled one.
		photo = tile(open("0000"), 3).findViewById(R.id.order_photo);
		assertFalse(((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
	}
}
