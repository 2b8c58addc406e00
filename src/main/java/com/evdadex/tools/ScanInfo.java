/*
 * Runs a barcode-scan loop: it starts an external scanner, routes each result by its format, and
 * shows one panel at a time inside R.id.body. A QR code whose text begins with the configured URL
 * prefix plus "?" becomes a command. The command runs locally, through RPC, through a configured
 * activity, or on the loyalty server. UPC and EAN codes open the item-details activity, and any
 * other content is shown as text. The screen can also draw the user's own account number as a QR
 * or linear barcode. SetState hides every panel and records the current state, which
 * onSaveInstanceState stores and onCreate replays after recreation.
 */
package com.evdadex.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evdadex.barcodescanner.config.ZXingLibConfig;
import com.evdadex.barcodescanner.integrator.Generator;
import com.evdadex.barcodescanner.integrator.IntentIntegrator;
import com.evdadex.barcodescanner.integrator.IntentResult;
import com.evdadex.common.RPC;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.tools.debug;
import com.evdadex.common.tools.tools;

import java.io.Serializable;
import java.util.Locale;

public class ScanInfo extends Activity implements View.OnClickListener {
	/**
	 * Prefix read from a string resource in onCreate. Every generated QR starts with it, and
	 * DecodeQR treats scanned text as a command only when it starts with this value plus "?".
	 */
	private String QR_url = "";
	/**
	 * Stays empty here, so the own-code QR text is QR_url + "?C" followed directly by customerPAN.
	 */
	private String QR_merchant = "";
	/**
	 * Account number of the signed-in user, which DrawBarcode encodes for both the QR and the
	 * linear code.
	 */
	private String customerPAN = "";
	/**
	 * Built lazily by the first ScanEntryConfirmed call and reused for later scans.
	 */
	private ZXingLibConfig zxingLibConfig = null;

	/**
	 * Marks which panel is showing. It is saved as a Serializable so onCreate can rebuild the same
	 * screen after recreation.
	 */
	private enum states {
		init, idle, progress, text, myqr, myupc, menu, other
	}
	/**
	 * Request codes that onActivityResult uses to tell a scanner result from an item-details
	 * result.
	 */
	private final int RESULT_SCAN = 1;
	private final int RESULT_ITEM = 2;

	private states state = states.init;

	/**
	 * Text of the last ShowText call, kept so the text panel can be restored.
	 */
	private String latestText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A restored instance with no stored user name is closed. finish() does not return, so the
		// setup below still runs.
		if( savedInstanceState != null && !Credentials.LoyaltyServer.hasUserName() ) {
			finish();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_info);
		QR_merchant = "";
		customerPAN = Credentials.LoyaltyServer.getUserAccountNo();
		QR_url  = getResources().getString(R.string.scanner_qr_url_prefix);
		
		// Restore GUI state
		states stateRestored = states.init;
		if (savedInstanceState != null) {
			stateRestored = (states) savedInstanceState.getSerializable("state");
			latestText = savedInstanceState.getString("text");
		}
		
		// Go to restored state
		switch (stateRestored) {
		default:
			ScanEntry();
			break;
		case init:
			ScanEntry();
			break;
		case idle:
			// Scanner is already running, nothing to restore
			break;
		case myqr:
			DrawBarcode("QR");
			break;
		case myupc:
			DrawBarcode("UPC");
			break;
		case text:
			ShowText(latestText);
			break;
		case menu:
			ShowMenu();
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate; latestText matters only when the saved state is text.
		savedInstanceState.putSerializable("state", state);
		savedInstanceState.putString("text", latestText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_scan_info, menu);
		return true;
	}

	/**
	 * Handles results of the scanner and item details activities.
	 * 
	 * @param requestCode
	 *            Which Activity?
	 * @param resultCode
	 *            Information provided to setResult()
	 * @param intent
	 *            Result data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// RESULT_SCAN comes from the scanner started in ScanEntryConfirmed, and RESULT_ITEM comes
		// from the item-details activity started in ShowUPC.
		switch (requestCode) {
		case RESULT_SCAN:
			if (resultCode == RESULT_OK && intent != null) {
				IntentResult result = IntentIntegrator.parseActivityResult(intent);
				if (result == null)
					return;
				String contents = result.getContents();
				String type = result.getFormatName();
				// UPC_E must be tested before the generic UPC prefix, because "UPC_E" also starts
				// with "UPC"; its short code is expanded to UPC-A first. Formats other than QR,
				// UPC and EAN are shown as raw text.
				if (type.equals("QR_CODE")) {
					DecodeQR(contents);
				} else if (type.startsWith("UPC_E")) {
					RetrieveItemInfo(tools.convertUPCEtoUPCA(contents));
				} else if (type.startsWith("UPC")) {
					RetrieveItemInfo(contents);
				} else if (type.startsWith("EAN")) {
					RetrieveItemInfo(contents);
				} else {
					ShowText(contents);
				}
			} else if (resultCode == RESULT_FIRST_USER) {
				ShowMenu();
			} else {
				finish();
			}
			break;
		case RESULT_ITEM:
			// An OK result from item details ends the whole flow; any other result starts the next
			// scan.
			if (resultCode == RESULT_OK) {
				finish();
			} else {
				ScanEntry();
			}
			break;
		}
	}

	public void onClick(View v) {
		// MyQR and MyUPC draw the user's own code. Tapping the drawn image opens the custom-QR
		// dialog only when debug.isDebug returns true.
		if (v.getId() == R.id.MyQR) {
			DrawBarcode("QR");
		}
		if (v.getId() == R.id.MyUPC) {
			DrawBarcode("UPC");
		} else if (v.getId() == R.id.image) {
			if( debug.isDebug(this) ) {
				DrawCustomQR();
			}
		}
	}

	/**
	 * Shows the progress panel, then hands the code to ShowUPC with a placeholder description. The
	 * data and labels arrays pair by index, so "Item#" labels the code itself.
	 */
	private void RetrieveItemInfo(String upc) {
		ShowProgress();
		ShowUPC(upc, new String[] { "Item is unavailable", upc }, new String[] { "Description", "Item#" });
	}

	/**
	 * The prefix test upper-cases only the scanned text, so it can match only when QR_url has no
	 * lower-case letters; params keeps the original case. Example: the text QR_url + "?CMD$MSG$Hi"
	 * gives params "CMD$MSG$Hi". That reaches ProcessPublicCommand as "MSG$Hi", which shows "Hi".
	 * Any other params go to the server.
	 */
	private void DecodeQR(String text) {
		ShowProgress();
		if (text.toUpperCase(Locale.ENGLISH).startsWith(QR_url + "?")) {
			String params = text.substring(QR_url.length() + 1);
			if (params.startsWith("CMD$")) {
				ProcessPublicCommand(params.substring(4));
			} else {
				RequestServerCommand(params);
			}
		} else {
			ShowText(text);
		}
	}

	/**
	 * The three 4-character prefixes differ, so at most one branch runs. Text with no known prefix
	 * leaves the progress panel on screen.
	 */
	private void ProcessPublicCommand(String text) {
		if (text.startsWith("MSG$"))
			ShowText(text.substring(4));
		if (text.startsWith("RPC$"))
			CallRPC(text.substring(4));
		if (text.startsWith("CUS$"))
			CallCustom(text.substring(4));
	}

	/**
	 * Sends the parameters to the loyalty server as a "QR" store query. Success closes the
	 * activity, and failure shows the exception message in the text panel.
	 */
	private void RequestServerCommand(String params) {
	    LoyaltyServer.ProcessStoreQuery(this, "QR", params, 0, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskCompleteSuccess(String res) {
				finish();
			}

			@Override
			public void onTaskFailed(Exception e) {
				ShowText("Error:" + e.getMessage());
			}
		});
	}

	/**
	 * Hides every direct child of R.id.body. Each Show method then makes its own view visible, so
	 * only one panel shows at a time.
	 */
	private void SetState(states s) {
		state = s;
		ViewGroup main = (ViewGroup) findViewById(R.id.body);
		for (int i = 0; i < main.getChildCount(); i++) {
			View v = main.getChildAt(i);
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the command through RPC.call with target "Local", and handles the outcome the same way
	 * as a server command.
	 */
	private void CallRPC(String params) {
		RPC.call(this, "Local", params, -1, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
			@Override
			public void onTaskCompleteSuccess(String res) {
				finish();
			}

			@Override
			public void onTaskFailed(Exception e) {
				ShowText("Error:" + e.getMessage());
			}
		});
	}

	/**
	 * Starts the activity class named by a string resource, passing the command in
	 * "call.params.data". An empty name or a class that cannot be loaded skips the launch, and the
	 * activity finishes in every case.
	 */
	private void CallCustom(String params){
		String cls = getResources().getString(R.string.scanner_cmd_class_name);
		if( cls != null && cls.length() > 0 )
		try {
			Intent intent = new Intent(this, Class.forName(cls));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("call.params.data", params);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
		}
		finish();
	}
	
	private void ShowProgress() {
		SetState(states.progress);
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	}

	private void ShowMenu() {
		SetState(states.menu);
		findViewById(R.id.menu).setVisibility(View.VISIBLE);
	}

	/**
	 * Storing latestText lets onSaveInstanceState carry the message across recreation.
	 */
	private void ShowText(String text) {
		SetState(states.text);
		latestText = text;
		((TextView) findViewById(R.id.text)).setText(text);
	}

	/**
	 * Asks for the camera permission before scanning when it is not yet granted; the answer
	 * arrives in onRequestPermissionsResult.
	 */
	private void ScanEntry() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
			ScanEntryConfirmed();
        }
	}

    /**
     * Continues to the scanner whatever the grant results are.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ScanEntryConfirmed();
    }

	/**
	 * Hides all panels, then starts the scanner for RESULT_SCAN with the shared config. The front
	 * light is enabled, and scanner options appear only when debug.isDebug is true. If starting
	 * fails, the activity closes.
	 */
	private void ScanEntryConfirmed() {
		SetState(states.idle);
		try {
			if( zxingLibConfig == null ) {
				zxingLibConfig = new ZXingLibConfig();
				zxingLibConfig.useFrontLight = true;
				zxingLibConfig.showOptions = debug.isDebug(this);
			}
			Intent scanIntent = IntentIntegrator.initiateScan(this, null, null, zxingLibConfig, false);
			startActivityForResult(scanIntent, RESULT_SCAN);
		} catch (Exception e) {
			finish();
		}		
	}

	/**
	 * width and height start at 0, so the view's size is always used, and the code is drawn square
	 * using the smaller side.
	 */
	private void DrawBarcode(String c) {
		int height, width = height = 0;
		if (c.equals("QR")) {
			SetState(states.myqr);
		} else if (c.equals("UPC")) {
			SetState(states.myupc);
		} else
			return;
		ImageView image = (ImageView) findViewById(R.id.image);
		 Bitmap bm;
		try {
			width = width == 0 ? image.getWidth() : width;
			height = height == 0 ? image.getHeight() : height;
			width = height = Math.min(width, height);
			// Example: a 1080 by 1920 display gives min(720, 1280) = 720 pixels per side.
			if (width == 0) {
				// View is not laid out yet: use two thirds of the screen
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				width = height = Math.min(display.getWidth() * 2 / 3, display.getHeight() * 2 / 3);
			}
			if (c.equals("QR")) {
				// Encodes QR_url + "?C" + QR_merchant + customerPAN and stretches it to the square
				// without filtering.
				Bitmap bitmap = Generator.EncodeQR(QR_url + "?C" + QR_merchant + customerPAN);
				bm = Bitmap.createScaledBitmap(bitmap, width, height, false);
			} else if (c.equals("UPC")) {
				String code = customerPAN;
				// An 11-character account number is drawn as UPC-A and anything else as Code 128,
				// at half the square's height. The result is copied onto a white bitmap 20 pixels
				// larger to leave a 10-pixel margin, so a 600 by 300 code becomes 620 by 320.
				Bitmap bitmap = Generator.Encode(code, (code.length() == 11) ? "UPC_A" : "CODE_128", width, height / 2);
				RectF rectangle = new RectF(10, 10, bitmap.getWidth() + 10, bitmap.getHeight() + 10);
				bm = Bitmap.createBitmap(bitmap.getWidth() + 20, bitmap.getHeight() + 20, bitmap.getConfig());
				Canvas canvas = new Canvas(bm);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, null, rectangle, null);
			} else
				return;
			image.setImageBitmap(bm);
			image.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ShowText("Error");
		}
	}

	/**
	 * Reached only when debug.isDebug is true. The dialog encodes typed text as QR_url + "?" +
	 * text, so DecodeQR reads the drawn code back as a command.
	 */
	private void DrawCustomQR() {
		// Draw QR image using specified text
		SetState(states.other);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Enter text:");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Cancel is turned into an exception, so both it and any drawing failure fall
					// through to finish().
					if (whichButton != DialogInterface.BUTTON_POSITIVE)
						throw new Exception();
					Bitmap bm;
					ImageView image = (ImageView) findViewById(R.id.image);
					int width, height;
					// Uses the image view's current size. If that size is 0, createScaledBitmap
					// throws and the catch closes the activity.
					width = height = Math.min(image.getWidth(), image.getHeight());
					String value = input.getText().toString();
					// Expands the [V] token and swaps a fixed set of numeric entries for preset
					// command strings; other input is encoded as typed.
					value = value.replace("[V]", "CMD$RPC$SELECT$[VIDEO]");
					if (value.equals("1"))
						value = "CMD$RPC$SELECT$[VIDEO]kzDfq8eFgCY|Forgot something?|Get;Skip||ADDITEM$0012000000133";
					if (value.equals("2"))
						value = "CMD$RPC$SELECT$[VIDEO]3rZs8ZKTsp0|PEPSI for you?|Get;Skip";
					if (value.equals("3"))
						value = "CMD$RPC$SELECT$[VIDEO]lpOeHnotqDQ|got milk?|Get;Skip";
					if (value.equals("4"))
						value = "CMD$RPC$SELECT$[VIDEO]L3_lP-neg5M|Switch to Low Fat Tuna|Get;Skip";
					if (value.equals("5"))
						value = "CMD$RPC$SELECT$[IMAGE]0056653160004|Manager special: Brie 20% off|Next;Close";
					if (value.equals("6"))
						value = "CMD$RPC$SELECT$[VIDEO]YQo0TfuueaY|Doritos Crash|Get;Skip";
					if (value.equals("7"))
						value = "CMD$RPC$SELECT$[VIDEO]AmC9SmCBUj4|How to Cook the Perfect Steak|Get;Skip";
					if (value.equals("8"))
						value = "CMD$RPC$SELECT$[VIDEO]AmC9SmCBUj4|How to Cook the Perfect Steak|Close";
					if (value.equals("9"))
						value = "CMD$RPC$SELECT$[VIDEO]3rZs8ZKTsp0|PEPSI for you?|Close";
					if (value.equals("10"))
						value = "CMD$RPC$SELECT$[VIDEO]8tQ3X2v3z3c|Ellen, Giada De Laurentiis and David|Close";
					if (value.equals("11"))
						value = "CMD$RPC$SELECT$[VIDEO]bpCnztLslNc|Citrus Couscous Cups|Close";
					if (value.equals("100"))
						value = "CMD$RPC$SELECT$[VIDEO]A2LoyHZfF0c|Easter Leftovers|Close";
					if (value.equals("101"))
						value = "CMD$RPC$SELECT$[VIDEO]iQUaKVXAeeI|Southwest Guacamole|Close";
					Bitmap bitmap = Generator.EncodeQR(QR_url + "?" + value);
					bm = Bitmap.createScaledBitmap(bitmap, width, height, false);
					image.setImageBitmap(bm);
					image.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					// Cancelled or failed: close the activity
					finish();
				}
			}
		};
		alert.setPositiveButton("Ok", dialogListener);
		alert.setNegativeButton("Cancel", dialogListener);
		alert.show();
	}

	/**
	 * SetState(idle) hides all panels while item details is open; if it throws, the code is shown
	 * as text instead.
	 */
	private void ShowUPC(String upc, Serializable[] data, Serializable[] labels) {
		try {
			// Switch to Idle state
			SetState(states.idle);
		} catch (Exception e) {
			ShowText(upc);
			return;
		}
		try {
			// Send parameters to Item Details Activity
			PackageManager pm = getPackageManager();
			Intent intent = new Intent();
			// The intent is limited to this package and must resolve to an activity. Otherwise the
			// exception thrown below is caught and nothing starts.
			intent.setAction("com.evdadex.tools.item_details");
			intent.setPackage(getPackageName());
			intent.putExtra("call.params.title", "Item Details"); // Title
			intent.putExtra("call.params.item_id", upc); // Item ID
			intent.putExtra("call.params.item_type", "UPC");
			intent.putExtra("call.params.data", data);
			intent.putExtra("call.params.labels", labels);
			intent.putExtra("call.params.tabs", new String[] { "@Main", "@Facts", "@Images", "@Nutritions" });
			// Shopping-list buttons are added only when the shop_frames resource contains "S". The
			// caption, action and data arrays pair by index.
			if( getString(R.string.shop_frames).contains("S") ) {
				intent.putExtra("call.params.button_captions", new String[] { "To Shoplist", "To Wishlist" });
				intent.putExtra("call.params.button_actions", new String[] { "com.evdadex.shopper.lists", "com.evdadex.shopper.lists" });
				intent.putExtra("call.params.button_data", new String[] { "action=add;list=100;type=22;upc=" + upc, "action=add;list=100;type=21;upc=" + upc });
			}

			// Call Item Details Activity
			if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)
				throw new Exception();
			// Item Details Activity startup
			startActivityForResult(intent, RESULT_ITEM);

		} catch (Exception e) {
		}
	}
}
