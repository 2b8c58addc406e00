/*
 * Receives Firebase Cloud Messaging tokens and data messages. New or refreshed tokens go to
 * SendToken, which registers them with LoyaltyServer once a user is logged in and otherwise
 * retries every 10000 ms for up to 100 more attempts. Data messages go through ShowNotification,
 * which parses the data field as a customer-specials record. A parsed record for a card other than
 * the stored "last_account" is dropped. Otherwise the notification time is saved, one notification
 * is posted under a fixed id, and a "PUSH" broadcast goes out within the package. The static
 * NewReceived flag links onNewToken and TokenRefresh.
 */
package com.evdadex.wallet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.MdxPreference;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.tools.DeviceInfo;
import com.evdadex.common.tools.tools;

public class FcmMessagingService extends FirebaseMessagingService {
	private static final String channel_id = "ServerMessages";

	/**
	 * Set by onNewToken after its token is sent; while it is false, TokenRefresh registers "-" if
	 * fetching the token fails. Being static, it lasts only as long as the process.
	 */
	static boolean NewReceived = false;

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		final String[] appVersion = { "?" };
		try {
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			// The version name falls back to "?", and the device name then ends in "App: ?".
			appVersion[0] = packageInfo.versionName;
		} catch (Exception ex) {
			// Do nothing
		}

		SendToken(appVersion[0], token, 0);
		NewReceived = true;
	}

	/**
	 * Asks Firebase for the current token and registers it from the completion listener, so this
	 * returns before any registration happens.
	 */
	public static void TokenRefresh(final Context ctx) {
		// Uses an array because the anonymous listener may only capture effectively final
		// variables, while the element is assigned after the declaration.
		final String[] appVersion = { "?" };
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			appVersion[0] = packageInfo.versionName;
		} catch (Exception ex) {
			// Do nothing
		}

		try {
			FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						// A failed fetch registers "-" so the server still hears from the device,
						// but only if onNewToken has not already delivered a real token in this
						// process.
						if (!task.isSuccessful()) {
							if (NewReceived == false)
								SendToken(appVersion[0], "-", 0);
							return;
						}

						String token = task.getResult();
						SendToken(appVersion[0], token, 0);
					}
				});
		}
		catch (Exception ex) {
			// Do not wait forever
			if (NewReceived == false)
				SendToken(appVersion[0], "-", 0);
		}
	}

	/**
	 * count is 0 on the first call, and each retry passes count+1, so at most 100 retries run
	 * 10000 ms apart, about 16.7 minutes in all.
	 */
	private static void SendToken(final String appVersion, final String token, final Integer count) {
		if (LoyaltyServer.isLogged()) {
			String name = DeviceInfo.get() + " | App: " +appVersion;

			LoyaltyServer.RegisterDevice(token, Credentials.LoyaltyServer.getUserAccountNo(), name, DeviceInfo.id(), new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<Boolean>() {
				@Override
				public void onTaskCompleteSuccess(Boolean res) {
				}

				@Override
				public void onTaskFailed(Exception ex) {
					try {
						// Try again but only 100 times, to not fall in loop
						if (count < 100)
						{
							// new Handler() binds to the calling thread's Looper; any exception
							// while scheduling is swallowed and ends the retry chain.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									SendToken(appVersion, token, count+1);
								}
							}, 10000);
						}
					}
					catch (Exception e) {
					}
				}
			});
		} else {
			// No user is logged in, so this follows the same retry schedule without contacting the
			// server.
			try {
					// Not logged in yet - retry later, only 100 times
				if (count < 100)
				{
					new Handler().postDelayed(new Runnable() {
						public void run() {
							SendToken(appVersion, token, count+1);
						}
					}, 10000);
				}
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		// Only messages with a data payload are handled; a missing title, message or data key
		// arrives as null.
		if (remoteMessage.getData().size() > 0) {
			ShowNotification(this, remoteMessage.getData().get("title"), remoteMessage.getData().get("message"), remoteMessage.getData().get("data"));
		}
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
	}

	static void show_Notification(Context context) {
	}

	/**
	 * Parses "TYPE CARD TOTAL CHANGED [NOTE]" split on single whitespace characters, so two
	 * adjacent spaces create an empty field and shift the rest. Example: "NEW 1234 5 2
	 * Fresh_deals" gives NEW, card "1234", total 5, changed 2, note "Fresh deals".
	 */
	public static class CustomerSpecialsMsg {
		public static enum MsgTypes { NONE, NEW, DELETED, ALL };
		/**
		 * Stays NONE for null, empty, fewer than four fields or an unknown type word.
		 */
		public MsgTypes MsgType = MsgTypes.NONE;

		public String CardNo;
		public int TotalCount;
		public int ChangedCount;
		public String Note;

		public CustomerSpecialsMsg(String msg) {
			if (msg == null) return;
			if (msg.length() == 0) return;

			try {
				String[] parts = msg.split("\\s");
				if (parts.length < 1) return;
				String msgTypeStr = parts[0];
				if (parts.length < 4) return;
				if ("NEW".equals(msgTypeStr)) MsgType = MsgTypes.NEW;
				else if ("DEL".equals(msgTypeStr)) MsgType = MsgTypes.DELETED;
				else if ("ALL".equals(msgTypeStr)) MsgType = MsgTypes.ALL;
				else return;
				CardNo = parts[1];
				// A non-numeric count throws, and the catch resets the type to NONE even though
				// CardNo is already set.
				TotalCount = Integer.parseInt(parts[2]);
				ChangedCount = Integer.parseInt(parts[3]);
				// Only the fifth field becomes the note and later fields are dropped, so spaces
				// inside a note must be sent as underscores.
				if (parts.length >= 5) Note = parts[4].replace('_', ' ');
			}
			catch (Exception ex) {
				// parse error - no type to show push notification
				MsgType = MsgTypes.NONE;
			}
		}
	}

	/**
	 * Every notification uses this id, so a new one replaces any that is still shown.
	 */
	static final int NOTIFICATION_ID = 1000;

	/**
	 * With all nulls the parse gives NONE, and CreateNotification sets up the channel but returns
	 * before notifying because title and message are empty. UpdateUI still sends the "PUSH"
	 * broadcast.
	 */
	public static void Clear(Context context) {
		ShowNotification(context, null, null, null);
	}

	static public void ShowNotification(Context context, String title, String message, String data) {
		// Ignore customer specials notifications about a card not set in the application
		try {
			// Example: "DEL 1234 0 3" for the stored card gives DELETED with a total of 0, so the
			// saved notification time is reset to 0.
			CustomerSpecialsMsg csm = new CustomerSpecialsMsg(data);
			if (csm.MsgType != CustomerSpecialsMsg.MsgTypes.NONE) {
				// Messages that do not parse as specials skip the card check and are always shown.
				if (!VerifyCard(context, csm.CardNo)) return; // card not in application - ignore notification
				if (csm.MsgType == CustomerSpecialsMsg.MsgTypes.NEW) { // New customer specials - remember notification time
					SaveNotifyPrefs(context, "last_spec_notification", System.currentTimeMillis());
				} else if (csm.TotalCount == 0) { // Customer specials cleared - reset last notification time
					SaveNotifyPrefs(context, "last_spec_notification", 0);
				}

				// If message is empty, show the note from the specials info or the default text
				if (message == null || message.length() == 0 ) {
					// A non-specials message keeps its message as it is, even when that is empty.
					message = csm.Note != null ? csm.Note : context.getResources().getString(com.evdadex.wallet.R.string.default_push_notification);
				}
			}
		}
		catch (Exception ex) {
			// Ignore parse errors - show the notification as is
		}

		// Push notification
		CreateNotification(context, title, message, data);
		// Notify the running application
		UpdateUI(context);
	}

	public static void CreateNotification(Context context, String title, String message, String data) {
		try {
			// The channel is created before the empty check, so even a call with nothing to show
			// registers it on Android 8.0 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				tools.createNotificationChannel(context, context.getString(com.evdadex.wallet.R.string.push_msg_channel_name), channel_id, NotificationManager.IMPORTANCE_HIGH);
			}

			if ((title == null || title.length() == 0) && (message == null || message.length() == 0)) {
				return;
			}

			// The launch intent carries "PUSH " plus the data string; a null data becomes "PUSH
			// null" through string concatenation.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			intent.putExtra("data", "PUSH "+data);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces
			// its extras, so tapping delivers the latest data. FLAG_IMMUTABLE is added from API 23
			// on.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel_id);
			// A blank title is left unset, but the message is set even when it is empty or null.
			if (title != null && title.trim().length() > 0)
				notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(message);
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			notificationBuilder.setSmallIcon(com.evdadex.wallet.R.drawable.notification_on);
			notificationBuilder.setColor(context.getResources().getColor(com.evdadex.wallet.R.color.MainAppNotificationColor));
			// Set large notification image, if it is available
			try {
				Drawable drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
				// Only a bitmap icon can become the large icon; other drawable types, such as
				// adaptive icons, are skipped.
				if (drawable instanceof BitmapDrawable)
					notificationBuilder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
			}
			catch (Exception ex) {
				// Ignore - no large image
			}
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			notificationBuilder.setContentIntent(pendingIntent);

			NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notificationBuilder.build());
		}
		catch (Exception ex) {
		}
	}

	private static void UpdateUI(Context context) {
		try {
			// Send a "PUSH" broadcast within the application package
			Intent updateIntent = new Intent("PUSH");
			// Limiting the broadcast to this package means only this app's receivers get it.
			updateIntent.setPackage(context.getPackageName());
			context.sendBroadcast(updateIntent);
		}
		catch (Exception ex) {
			// Do nothing
		}
	}

	private static void SaveNotifyPrefs(Context context, String key, long value) {
		try {
			MdxPreference pref = MdxPreference.getInstance(context, context.getResources().getXml(com.evdadex.wallet.R.xml.preferences_properties));
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(key, value);  // value to store
			// commit writes synchronously, and its boolean result is ignored.
			editor.commit();             // apply changes
		} catch (Exception ex) {
			// do nothing
		}
	}

	/**
	 * Rejects a null card; otherwise the card must equal the stored "last_account" exactly, which
	 * defaults to an empty string when nothing is stored.
	 */
	private static boolean VerifyCard(Context context, String cardNo) {
		if (cardNo == null) {
			return false;
		}

		MdxPreference pref = MdxPreference.getInstance(context, context.getResources().getXml(com.evdadex.wallet.R.xml.preferences_properties));
		String lastAccount = pref.getString("last_account", "");
		// Accept only messages for the stored account
		return cardNo.equals(lastAccount);
	}
}
