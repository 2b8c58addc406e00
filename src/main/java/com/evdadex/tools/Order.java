/*
 * Builds a pickup-order screen: menu tiles are loaded into the flow container, the user sets
 * quantities and a pickup time, and the order is mailed as HTML. onCreate derives a file-set
 * prefix from the package name and asks FileSetLoader for the order menu. A successful load builds
 * tiles from the returned map, and any loader error falls back to the bundled assets under
 * "order", which are read into a map of the same shape. If neither source yields a tile, the
 * activity closes. Buttons switch between the item list and the detail view and submit the order
 * through the overridable PreSubmit and PostSubmit hooks.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.common.tools.FileSetLoader;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Order extends Activity implements View.OnClickListener {
    /**
     * Mail account, password, sender and recipient used by the send in submit; mailSubject takes
     * the order number, the pickup hour and a two-digit minute, e.g. "# 567890-52205   Pickup:
     * 9:05".
     */
    protected String mailAccount  = "orders@mail.example";
	protected String mailPassword = "YOUR_MAIL_PASSWORD";
    protected String mailFrom     = "\"Mobile Order\" <orders@mail.example>";
    protected String mailTo       = "\"Store 123\" <store@mail.example>";
    protected String mailSubject  = "# %s   Pickup: %d:%02d";
    
    /**
     * HTML fragments for the mail body: txtH holds the order number and pickup time, txtC the
     * customer, txtI one quantity-and-name line per item, txtF the notes; text arguments are
     * escaped with htmlText first.
     */
    protected String txtH = "<p>Order# <big><b>%s</b></big>&nbsp;&nbsp;&nbsp;Pick-up: <big><b>%d:%02d</b></big></p>";
    protected String txtC = "<p>Customer: <b>%s</b></p>";
    protected String txtI = "<b>%d</b> x <b>%s</b><br>";
    protected String txtF = "<p>Notes: <mark><big>&nbsp;%s&nbsp;</big></mark></p>";    
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		TimePicker tp = (TimePicker) findViewById(R.id.timePicker1);
		// Preselects a pickup one hour ahead; the modulo wraps 23 to 0 so the hour stays within 0
		// to 23.
		tp.setCurrentHour((tp.getCurrentHour() + 1) % 24);
		
		// The package suffix after "com.evdadex.wallet" selects the menu file set. For example,
		// "com.evdadex.wallet.cafe" gives "cafe", and the base package itself gives "EVDADEX".
		String app = this.getApplicationContext().getPackageName().replace("com.evdadex.wallet", "");
		if (app.startsWith(".")) app = app.substring(1);
		app = app.length() == 0 ? "EVDADEX":app;
		
		LoadMenu(this, app, (ViewGroup)findViewById(R.id.flow));
	}
	
	@Override
	public void onDestroy() {
		ViewGroup fl = (ViewGroup)findViewById(R.id.flow);
		// Drawables are collected and each image is cleared before any bitmap is recycled, so no
		// ImageView still shows a recycled bitmap; only BitmapDrawable instances carry a bitmap to
		// recycle.
		List<Drawable> oids = new ArrayList<Drawable>();
		for(int i = 0; i < fl.getChildCount(); i++) {
			View v = fl.getChildAt(i);
			if (!(fl.getChildAt(i) instanceof OrderItem)) continue;
			OrderItem oi = (OrderItem) v;
			oids.add(oi.getDrawable());
			oi.setImageBitmap(null);
		}
		for(Drawable d : oids) {
			if (d instanceof BitmapDrawable) {
			    Bitmap b = ((BitmapDrawable)d).getBitmap();
			    if (b != null) b.recycle();
			}
		}
		System.gc();
		super.onDestroy();
	}	

	/**
	 * The listener's done builds the menu from the loaded map, error falls back to the asset menu,
	 * and downloadFileSet is how the loader fetches data from the loyalty server; vg is final so
	 * these callbacks can use it.
	 */
	private void LoadMenu(Context ctx, String prefix, final ViewGroup vg) {
		FileSetLoader.loadFileSet(
			ctx, LoyaltyServerModel.LoyaltyFileSet.typeOrderMenu, prefix, 
			new FileSetLoader.DownloadListener() {
				public void done(Map<String, Object> d) {
					LoadMenu(d, vg);
				}
				public void error(Exception e) {
					LoadAssetsMenu(vg);
				}
				public void downloadFileSet(String r, String p, String v, final FileSetLoader.DownloadListenerDone l) {
					LoyaltyServer.GetFilesData(r, p, v, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyFileSet>() {
						public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyFileSet result) { 
							l.done(result.getData());
						}
	
						public void onTaskFailed(Exception e) {
							// The server's not-modified error reaches the loader as its own
							// NotModifiedException; any other failure is passed on unchanged.
							l.error(e instanceof LoyaltyServer.NotModifiedError ? new FileSetLoader.NotModifiedException() : e);
						}
					});
				}
			}
		);
	}
	
	/**
	 * Rebuilds the container from a map keyed by file name, where "menu.txt" holds the text and
	 * other keys hold bitmaps. Lines without a bar, or whose id starts with ";", are skipped, and
	 * a line that throws is dropped without stopping the rest.
	 */
	private void LoadMenu(Map<String, Object> d, ViewGroup vg) {
		try {
			vg.removeAllViews();
			// Without a "menu.txt" entry txt is null and the split throws; the outer catch then
			// leaves the cleared container empty, so the check below closes the screen.
			String txt = (String)d.get("menu.txt");
			String[] list = txt.split("\\r?\\n|\\n");
			for(int i = 0; i < list.length; i++) {
				try {
					// The limit of 2 keeps every further bar in def[1] for setData to split; e.g.
					// "A1|Latte|Hot milk" gives id "A1" and data "Latte|Hot milk".
					String[] def = list[i].split("\\|", 2);
					if (def.length <= 1) continue;
					if (def[0] == null) continue;
					if (def[0].trim().startsWith(";")) continue;
					OrderItem t = new OrderItem(this);
					t.setID(def[0].trim());
					t.setData(def[1]);					
					try {
						// to find a drawable just names as id starts with id
						// in case when more than one exists use the first one
						Bitmap b = null;
						// Matching compares lowercased id plus a dot, so id "A1" takes key
						// "a1.png"; "first" follows the map's iteration order, and a missing or
						// non-bitmap entry lands in the catch that shows unknown_item.
						for(String k : d.keySet()) {
							if (k.toLowerCase().startsWith(def[0].toLowerCase() + ".")) {
								b = (Bitmap)d.get(k);
								break;
							}
						}
						if (b == null) throw new Exception();
						t.setImageBitmap(b);
					} catch(Exception e) {
						t.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.unknown_item));
					}
					vg.addView(t);

				} catch(Exception e) {
					// do nothing - just ignored and proceed further as can be any number 
					// of issues formatting string of the catalog and displaying items on the screen
				}
			}			
		} catch(Exception e) {
			// the menu could not be loaded or built - handled below as an empty menu
		}
		
		// An empty container covers a failed load, a text with no usable lines and lines that all
		// failed; the user sees "Not available" and the activity finishes.
		if (vg.getChildCount() == 0) {
			Toast.makeText(this, "Not available", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Gives LoadMenu the same map shape as the server file set, so both sources are handled alike;
	 * a failure ends reading early, but whatever was collected is still passed on.
	 */
	private void LoadAssetsMenu(ViewGroup vg) {
		final String[] imageExtensions = {"jpg", "jpe", "jpeg", "png", "gif"};
		AssetManager am = this.getAssets();
		Map<String, Object> d = new HashMap<>();		
		try {
			InputStream is = am.open("order" + File.separator + "menu.txt");
			try {
				// The buffer is sized by available() and decoded with the platform default
				// charset.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				d.put("menu.txt", new String(buffer));
			} catch(Exception e) {
			}
			is.close();

			// The listing meets menu.txt again and replaces the text read above with the one read
			// here.
			String list[] = am.list("order");
			for(int i = 0; i < list.length; i++) {
				InputStream fs = am.open("order"  + File.separator + list[i]);
				// Keys are stored lowercased. Files whose extension is not in imageExtensions are left out
				// of the map.
				String n = list[i].toLowerCase();
				Object v = null;
				if (n.equals("menu.txt")) {
					try {
						byte[] buffer = new byte[fs.available()];
						fs.read(buffer);
						v = new String(buffer);					
					} catch(Exception e) {}
				} else 
					for(int j = 0; j < imageExtensions.length; j++)
						if (n.endsWith(imageExtensions[j])) {
							try {
								v = BitmapFactory.decodeStream(fs);
							} catch(Exception e) {}
							break;
						}
				fs.close();
				// Null results are not stored, so an image that failed to decode later shows the
				// unknown_item placeholder.
				if (v != null) d.put(n, v);
			}
		} catch(Exception e) {
		}
		LoadMenu(d, vg);
	}
	
	/**
	 * Dispatches on the clicked view's tag: "2" submits, "1" opens the details, any other tag
	 * returns to the item list.
	 */
	public void onClick(View v) {
		if (v.getTag().equals("2")) { 
			submit();
		} else if (v.getTag().equals("1")) { 
			showDetails();
		} else {
			showItems();
		}
	}
	
	/**
	 * Switches only when at least one tile has a positive count, otherwise the click does nothing;
	 * it shows Btn0, Div1 and Btn2 and hides Btn1, the reverse of showItems.
	 */
	private void showDetails() {
		ViewGroup fl = (ViewGroup)findViewById(R.id.flow);
		int count = 0;
		for(int i = 0; i < fl.getChildCount(); i++) {
			if (!(fl.getChildAt(i) instanceof OrderItem)) continue;
			if (((OrderItem)fl.getChildAt(i)).getCounter() > 0) count++;
		}
		if (count == 0) return;

		findViewById(R.id.flow).setVisibility(View.GONE);
		findViewById(R.id.details).setVisibility(View.VISIBLE);
		
		findViewById(R.id.Btn0).setVisibility(View.VISIBLE);
		findViewById(R.id.Div1).setVisibility(View.VISIBLE);
		findViewById(R.id.Btn1).setVisibility(View.GONE);
		findViewById(R.id.Btn2).setVisibility(View.VISIBLE);
	}
	
	private void showItems() {
		findViewById(R.id.details).setVisibility(View.GONE);
		findViewById(R.id.flow).setVisibility(View.VISIBLE);
		
		findViewById(R.id.Btn0).setVisibility(View.GONE);
		findViewById(R.id.Div1).setVisibility(View.GONE);
		findViewById(R.id.Btn1).setVisibility(View.VISIBLE);
		findViewById(R.id.Btn2).setVisibility(View.GONE);		
	}
	
	private void submit() {
		ViewGroup fl = (ViewGroup)findViewById(R.id.flow);
		int count = 0;
		for(int i = 0; i < fl.getChildCount(); i++) {
			if (!(fl.getChildAt(i) instanceof OrderItem)) continue;
			if (((OrderItem)fl.getChildAt(i)).getCounter() > 0) count++;
		}
		if (count == 0) return;
		
		// generate id of active user
		String OrderNoU  = Credentials.LoyaltyServer.getUserAccountNo();
		// The order number is the account number's last six characters, or "XXX" when it is empty,
		// then a dash and the seconds since local midnight; e.g. account "1234567890" at 14:30:05
		// gives "567890-52205".
		if ((OrderNoU == null) || (OrderNoU.length() == 0))
			OrderNoU = "XXX";
		else if (OrderNoU.length() > 6)
			OrderNoU = OrderNoU.substring(OrderNoU.length() - 6);
		OrderNoU = OrderNoU + "-";
		Calendar tm = Calendar.getInstance();
		// The zone and daylight-saving offsets shift UTC milliseconds to local time, the modulo
		// keeps the time of day, and dividing by 1000 yields 0 to 86399.
		long offset = tm.get(Calendar.ZONE_OFFSET) + tm.get(Calendar.DST_OFFSET);
		final String OrderNoF = OrderNoU + Long.toString(((tm.getTimeInMillis()+ offset) % (24L * 60L * 60L * 1000L))/1000);
		 
        final TimePicker pickup = (TimePicker) findViewById(R.id.timePicker1);
        String notes = ((EditText) findViewById(R.id.instructions)).getText().toString();

        // Body order is the item lines, then the notes when not blank, then the header with order
        // number and pickup time, then the customer name.
        final StringBuilder sb = new StringBuilder();
		for(int i = 0; i < fl.getChildCount(); i++) {
			View v = fl.getChildAt(i);
			if (!(v instanceof OrderItem)) continue;
			OrderItem oi = (OrderItem)v;
			if (oi.getCounter() <= 0) continue;
			sb.append(String.format(txtI, oi.getCounter(), htmlText(oi.getName())));
		}
		if (notes != null && notes.trim().length() > 0)
			sb.append(String.format(txtF, htmlText(notes)));
		
        sb.append(String.format(txtH, htmlText(OrderNoF), pickup.getCurrentHour(), pickup.getCurrentMinute()));
        sb.append(String.format(txtC, htmlText(Credentials.LoyaltyServer.getUserRealName())));
        PreSubmit(OrderNoF, sb, new Runnable() {
        	public void run() {
		        GMail gm = new GMail(mailAccount, mailPassword);
		        try {
			        gm.SendMessage(gm.CreateMessage(
			        		String.format(mailSubject, OrderNoF, pickup.getCurrentHour(), pickup.getCurrentMinute()),
			        		sb.toString(),
			        		"text/html",
			        		mailFrom, mailTo));
		        } catch(Exception e) {
		        	// mail is not sent - the screen stays, so the order can be sent again
		        	Toast.makeText(Order.this, "Mail not sent: " + e.getMessage(), Toast.LENGTH_LONG).show();
		        	return;
		        }
		        // Runs once the mail is handed to GMail, which tells the user if the send fails.
		        PostSubmit(OrderNoF);
		        finish();        	
        	}
        });
	}
	
	/**
	 * Default hook runs r at once; an override receives the order number and body and must call r
	 * for the mail to be sent.
	 */
	public void PreSubmit(String orderNoF, StringBuilder sb, Runnable r) {
		r.run();
	}
	
	/**
	 * Escapes HTML special characters in the string form of s; null stays null.
	 */
	private static String htmlText(Object s) {
		return s == null ? null : TextUtils.htmlEncode(s.toString());
	}
	
	private void addToBasket(String OrderNoF) {
		try {
			PackageManager pm = getPackageManager();
			Intent intent = new Intent();
	        intent.setAction("com.evdadex.shopper.lists");
	        intent.setPackage(this.getPackageName());
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        intent.putExtra("call.params", (Serializable) ("action=change;list=100;type=OTHER;id=" + OrderNoF));
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)  != null) {
            	startActivity(intent);
            }
		} catch(Exception WalletNotInstalled) {
			return;
		}
	}
	
	/**
	 * Called after a successful send and before finish; it does nothing by default.
	 */
	public void PostSubmit(String orderNoF) {
	}
}
