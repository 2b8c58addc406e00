/*
 * Drives the app's handling of store replies and remote calls against the server that
 * StandIn.start() runs, and checks what the user would see. Each test fires
 * LoyaltyServer.ProcessStoreQuery or RPC.call, then reads the dialogs Robolectric records as shown
 * or the activities started, waiting through Host.waitFor while replies arrive on other threads.
 * The helpers query, answer, next and close chain dialogs by identity: each waits for a newer
 * non-progress dialog than the one it was given, so a step moves on only once its dialog is up.
 */
package com.evdadex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.evdadex.Host;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.MdxPreference;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandIn;

/** J10: the stand-in's store-query replies run as messages (text, image, video), a chained choice, a list add, a DEBUG report; a message's choices; an image cancelled while it loads. */
@RunWith(RobolectricTestRunner.class)
public class RPCTest {
	/**
	 * Set at the start of each test; query reads it, so it must be set before query is called.
	 */
	private Activity activity;
	/**
	 * Ignores both outcomes, because these tests read replies from dialogs and started activities
	 * rather than from this listener.
	 */
	private final AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String> results = new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
		@Override
		public void onTaskCompleteSuccess(String result) {
		}

		@Override
		public void onTaskFailed(Exception e) {
		}
	};

	@Test
	public void storeQueryRepliesRunAsCommands() throws Exception {
		// Host.saved resets the settings, starts the bound services and saves a card, PIN and
		// merchant; the no-argument MdxPreference.getInstance on the next line relies on the
		// settings that Host.saved has just built.
		Host.saved("4210000001", "1234");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Credentials.LoyaltyServer.Init(activity, MdxPreference.getInstance());

		AlertDialog text = query("HELLO");
		assertEquals("Welcome to Maple Grove Market!", shadowOf(text).getMessage().toString());
		close(text);
		// The dialog's view is an ImageView, and a drawable being set shows that the picture
		// arrived.
		AlertDialog image = query("IMAGE:071234000012");
		assertNotNull(((ImageView) shadowOf(image).getView()).getDrawable());
		close(image);
		AlertDialog video = query("TOUR");
		assertEquals("http://" + StandIn.start() + ":8078/media/store-tour.mp4", shadowOf((VideoView) shadowOf(video).getView()).getVideoURIString());
		close(video);

		AlertDialog survey = query("SURVEY");
		// Picks the third item (index 2); confirming that choice leads to a text-input dialog.
		shadowOf(survey).clickOnItem(2);
		AlertDialog input = answer(survey);
		((EditText) shadowOf(input).getView()).setText("More parking");
		AlertDialog thanks = answer(input);
		assertEquals("Thank you for your note: More parking", shadowOf(thanks).getMessage().toString());
		close(thanks);

		LoyaltyServer.ProcessStoreQuery(activity, "QR", "ADD:071234000029", 0, results);
		// peek leaves the intent queued so the next line can take it; the assertNull after it
		// proves this query started only one activity.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.evdadex.shopper.lists", add.getAction());
		assertEquals("action=add;list=100;type=22;upc=071234000029", add.getStringExtra("call.params"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Taken before the query, so its two dialogs land at count and count + 1: first the
		// unknown-action error, then the report's confirmation.
		int count = shown.size();
		LoyaltyServer.ProcessStoreQuery(activity, "QR", "PASS:5", 0, results);
		Host.waitFor(() -> shown.size() == count + 2);
		assertEquals("Error - unknown action:WALLETPASS", shadowOf((AlertDialog) shown.get(count)).getMessage().toString());
		assertEquals("Thank you, the problem has been reported.", shadowOf((AlertDialog) shown.get(count + 1)).getMessage().toString());
	}

	@Test
	public void messageChoicesHandThePickedOneOn() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] picked = new String[1];
		RPC.call(activity, "Local", "MESSAGE$Which aisle?|Store|Ok|Dairy;Bakery;Produce", -1, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskCompleteSuccess(String result) {
				picked[0] = result;
			}

			@Override
			public void onTaskFailed(Exception e) {
			}
		});
		AlertDialog choice = last();
		assertArrayEquals(new CharSequence[]{"Dairy", "Bakery", "Produce"}, shadowOf(choice).getItems());
		// Picking the second item (index 1) makes the listener receive "3", not the item's text or
		// its index.
		shadowOf(choice).clickOnItem(1);
		assertEquals("3", picked[0]);
	}

	@Test
	public void imageCancelledWhileLoadingIsNeverShown() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] answer = new String[1];
		RPC.call(activity, "Local", "MESSAGE$[IMAGE]http://" + StandIn.start() + ":8078/ItemImage.jpg?n=071234000029&w=64&h=64|Item|Ok", -1, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskCompleteSuccess(String result) {
				answer[0] = result;
			}

			@Override
			public void onTaskFailed(Exception e) {
			}
		});
		// Cancelled right after the call, before the picture can load; at this point the latest
		// dialog is the progress dialog.
		ShadowDialog.getLatestDialog().cancel();	// the progress dialog, by Back
		// Stops on either outcome, so an image dialog that shows anyway also ends the wait; the
		// assertion then fails because answer stays null, while a cancel delivers "0".
		Host.waitFor(() -> answer[0] != null || (last() != null && last().isShowing()));
		assertEquals("0", answer[0]);
	}

	/** Scans a QR code and waits for the reply's dialog. */
	private AlertDialog query(String code) throws Exception {
		// Null on the first query, in which case next waits for any shown dialog.
		AlertDialog previous = last();
		LoyaltyServer.ProcessStoreQuery(activity, "QR", code, 0, results);
		return next(previous);
	}

	private static AlertDialog answer(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return next(dialog);
	}

	private static void close(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the dialog is gone, so the next step does not start while it is still on
		// screen.
		Host.waitFor(() -> !dialog.isShowing());
	}

	private static AlertDialog next(AlertDialog previous) throws Exception {
		// Compared by identity; the three checks rule out the old dialog, no dialog, or one that
		// has already been dismissed.
		Host.waitFor(() -> last() != previous && last() != null && last().isShowing());
		return last();
	}

	/** The last dialog shown that is not a progress dialog. */
	private static AlertDialog last() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first; progress dialogs are skipped because they show while a reply loads, and
		// any other kind of dialog would fail the cast.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (!(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}
}
