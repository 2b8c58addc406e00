/*
 * Follows push messages through a signed-in main menu in one test. The menu registers its Firebase
 * token with the server, a token intent replaces that registration, a message intent posts
 * notification 1000 and changes the Specials label, and the notification for a PRM message,
 * replayed as a new intent, starts the promotion screen. deliver builds a fresh messaging service
 * with the intent given and runs one start command for it, so each call delivers one message.
 */
package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.evdadex.Host;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

/** J8: a new token registers with the server; a message is notified, highlights Specials, and "PRM id" opens that promotion. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {

	@Test
	public void pushRegistersNotifiesHighlightsAndOpensThePromotion() throws Exception {
		Host.saved("4210000001", "1234");
		ActivityController<MainAppMenu> controller = Robolectric.buildActivity(MainAppMenu.class).setup();
		MainAppMenu menu = controller.get();
		TextView caption = menu.findViewById(R.id.caption);
		Host.waitFor(() -> caption.getText().toString().startsWith("Welcome"));

		// The server keeps the device as the ANDROID prefix plus the token, so this waits until
		// the current Firebase token has been registered for the card.
		Host.waitFor(() -> ("ANDROID " + FirebaseMessaging.getInstance().getToken().getResult()).equals(StandIn.device("4210000001")));
		deliver(new Intent().putExtra("token", "renewed-token"));
		// An intent with only a token extra is taken as a renewed token, and the server's record
		// switches to it.
		Host.waitFor(() -> "ANDROID renewed-token".equals(StandIn.device("4210000001")));

		TextView specials = menu.findViewById(R.id.buttonsLayout).findViewWithTag("SPECIALS").findViewById(R.id.Text);
		Host.waitFor(() -> specials.getText().toString().equals("Specials (3)"));	// the menu has loaded: it takes pushes now
		// The data field starts with NEW and names the card number; the menu's Specials label must
		// change after it.
		deliver(new Intent().putExtra("title", "Fresh Market").putExtra("message", "New specials for you").putExtra("data", "NEW 4210000001 3 1"));
		// Both messages are read from notification id 1000, so the second one below is looked up
		// under the same id.
		Notification notification = shadowOf((NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
		assertEquals("Fresh Market", shadowOf(notification).getContentTitle().toString());
		assertEquals("New specials for you", shadowOf(notification).getContentText().toString());
		Host.waitFor(() -> specials.getText().toString().equals("NEW Specials!"));

		// Emptying the started-activity queue means the next start read below comes only from the
		// promotion notification.
		while (shadowOf(menu).getNextStartedActivity() != null)	// the first-time help
			;
		deliver(new Intent().putExtra("title", "Fresh Market").putExtra("message", "Orange Juice: save $1.00").putExtra("data", "PRM 101"));
		notification = shadowOf((NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
		// The notification's saved intent reaches the running menu through newIntent, and that is
		// what must start the promotion screen with its id 101.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertEquals("com.evdadex.shopper.PromotionsActivity", opened.getComponent().getClassName());
		assertEquals("details", opened.getStringExtra("call.action"));
		assertEquals("101", opened.getStringExtra("call.action.param"));
	}

	private static void deliver(Intent extras) {
		// The MESSAGING_EVENT action is set on the caller's intent before a fresh service is
		// created and given start id 1.
		Robolectric.buildService(FcmMessagingService.class, extras.setAction("com.google.firebase.MESSAGING_EVENT")).create().startCommand(0, 1);
	}
}
