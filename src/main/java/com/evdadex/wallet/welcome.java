/*
 * Builds a launcher screen of icon buttons from XML menu files stored as raw resources, and runs
 * the action attached to each button. InitApplication clears the current rows and builds a menu by
 * name, pushing that name onto history. An action can open another menu, finish with RESULT_OK, or
 * start an activity in this package, and a result returned from such an activity becomes this
 * screen's result. The back key walks history back through the menus and closes the screen at the
 * root.
 */
package com.evdadex.wallet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class welcome extends Activity {
	
	/**
	 * Names of the menus shown, with the current one on top. Each build pushes its name.
	 */
	Stack<String> history = new Stack<String>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any exit that does not set a result reports cancelled.
        this.setResult(Activity.RESULT_CANCELED);
        this.setContentView(R.layout.activity_welcome);
        showVersion();
        
        InitApplication("welcome_menu");
    }

    private void showVersion(){
    	String version = "Ver:?"; 
    	try {
			version = "Ver:" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {		}
    	// A credit suffix is added unless the title already contains that name, in any letter
    	// case.
    	if(! ((String) getTitle()).toUpperCase(Locale.ENGLISH).contains("ACMEPAY"))
    		version += "  -  Powered by ACMEPAY ";
    	((TextView) this.findViewById(R.id.ver)).setText(version);
    }
    
    private void InitApplication(String menu){
		ClearMainMenu();
		BuildMainMenu(menu);
    }
 
	private void ClearMainMenu(){
        LinearLayout ll = (LinearLayout) this.findViewById(R.id.buttonsLayout);
    	// The index advances only when a child is kept, because removing a child shifts the next
    	// one into position i. Only LinearLayout rows are removed, and other children stay.
    	for(int i=0; i<ll.getChildCount();){
    		View v = ll.getChildAt(i);
    		if(v instanceof LinearLayout){
    			ll.removeViewAt(i);
    		}else{
    			i++;
    		}
    	}
		View v = findViewById(R.id.StartupImage);
		if(v != null){
			v.setVisibility(View.VISIBLE);
		}
	}

	private void BuildMainMenu(String menu){

		history.add(menu);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Point size = new Point(display.getWidth(), display.getHeight());
		boolean landscape = (size.x > size.y);

		// The menu name is looked up as a raw resource. An unknown name gives id 0, so opening it
		// throws inside DisplayMenuButtons and no buttons are shown.
		DisplayMenuButtons(landscape, getResources().getIdentifier(menu, "raw", getPackageName()));
	}
    
    private void DisplayMenuButtons(boolean landscape, int xml_id){
		View v = findViewById(R.id.StartupImage);
		if(v != null){
			v.setVisibility(View.GONE);
		}
        InputStream raw = null;
        try {
        	raw = getResources().openRawResource(xml_id);
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	Document doc = db.parse(raw);
	    	Element e = doc.getDocumentElement();
	    	DisplayMenuButtonsXML(e, landscape, R.id.buttonsLayout);
        }
        catch(Exception e){
        }
        finally {
            if(raw != null){
              try { raw.close();
              }  catch(IOException e1)
              {  }
            }
        }
    }

    private void DisplayMenuButtonsXML(Element e, boolean landscape, int layout) throws Exception{
    	NodeList menuItems = e.getChildNodes();

    	LinearLayout buttonsLayout = (LinearLayout) this.findViewById(layout);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	LinearLayout rowLayout = null;
    	int rowButtons = 0;
    	int floors = 0;

    	int buttons = 0;
    	// Every element child is counted, including items later skipped for a bad title, so the
    	// row sizes come from this count.
    	for (int i=0; i<menuItems.getLength(); i++){
    		if(menuItems.item(i) instanceof Element)
    			buttons++;
    	}
    	if(buttons > 0){
    		final int MAX_BUTTONS_WIDTH = 4;
    		// Rows needed at up to four buttons per row, rounded up: 6 buttons give 2.
    		floors = (buttons + MAX_BUTTONS_WIDTH - 1) / MAX_BUTTONS_WIDTH;
            int rectButtons = floors;
            if(landscape){
            	// In landscape this works out to buttons per row rounded up. For 5 buttons over 2
            	// rows, 5 - (int)(5 - 2.5) = 3, which gives rows of 3 and 2.
            	rectButtons = buttons - (int)(buttons-(float)buttons/(float)floors);
            }
            
    		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
    		if(!landscape){
    			// In portrait the row width is the square root rounded up: 5 or 9 buttons give 3
    			// per row, and 4 buttons give 2.
    			rectButtons = (int) (Math.ceil(Math.sqrt((double) buttons)));
    		}

    	for (int i=0; i<menuItems.getLength(); i++){
    		if(menuItems.item(i) instanceof Element){
    			try{
	    			View v = inflater.inflate(R.layout.welcome_button, null);
	    			ImageButton ib = (ImageButton) v.findViewById(R.id.Button);
	    			TextView   txt = (TextView)    v.findViewById(R.id.Text);
	    			NamedNodeMap attributes = menuItems.item(i).getAttributes();
	    			String text = attributes.getNamedItem("android:title").getNodeValue();
	    			// A title of the form @string/name is resolved in this package, and a missing
	    			// resource makes getString throw so the item is skipped. A missing
	    			// android:title attribute throws too, and the outer catch drops that item.
	    			if(text.toLowerCase().startsWith("@string/")){
		    			try{
		    			String resName = text.substring("@string/".length());
		    			int resId = getResources().getIdentifier(resName,  "string",  getPackageName());
		    			text =  getResources().getString(resId);
		    			}
		    			catch(Exception ex){
		    				// skip items whose title resource is missing
		    				continue;
		    			}
	    			}
	    			txt.setText(text);
	    			text = attributes.getNamedItem("android:icon") == null ? "" : attributes.getNamedItem("android:icon").getNodeValue();
	    			Drawable icon = null; 
	    			if(text.toLowerCase().startsWith("@drawable/")){
	    				String resName = text.substring("@drawable/".length());
	    				int resId = getResources().getIdentifier(resName,  "drawable",  getPackageName());
	    				// An unknown drawable name gives 0, and then no image is set from the
	    				// item.
	    				if(resId != 0)	icon =  getResources().getDrawable(resId);
	    			}
	    			if(icon!=null)
	    				ib.setImageDrawable(icon);

	    			text = attributes.getNamedItem("android:onClick") == null ? null : attributes.getNamedItem("android:onClick").getNodeValue();
	    			View.OnClickListener onClick = null;
	    			if((text != null) && (text.length() > 0)){
	    				final String action = text;
	    				onClick = new View.OnClickListener() {
							@Override public void onClick(View v) {
								start(welcome.this.getPackageName(), action);
							}
						};
	    				// The tag is the upper-cased text after the last dot of the action, so
	    				// com.app.Scan becomes SCAN. Without a dot the whole action is used.
	    				v.setTag(action.substring(action.lastIndexOf(".") + 1).toUpperCase());
	    			}
	    			ib.setOnClickListener(onClick);
	    			txt.setOnClickListener(onClick);
	    			
	    			if(floors > 0){
	    				if(rowLayout == null){
	    					rowLayout = new LinearLayout(this);
	    					rowLayout.setOrientation(LinearLayout.HORIZONTAL);
	    				}
	    				rowLayout.addView(v, llparams);
	    				rowButtons ++;
	    				// A row is added to the layout once it holds rectButtons buttons, and the
	    				// next item starts a new row.
	    				if(rowButtons >= rectButtons){
	    					buttonsLayout.addView(rowLayout, llparams);
	    					rowButtons = 0;
	    					rowLayout = null;
	    				}
	    			}else{
	    				buttonsLayout.addView(v, llparams);
	    			}
    			}
    			catch(Exception ex){
    			}
    		}
    	}
    	// Adds the last, partly filled row. A full row was already added and reset rowButtons to
    	// 0.
    	if(rowButtons != 0){
    		buttonsLayout.addView(rowLayout, llparams);
    	}
    	}
    }
    
    @SuppressWarnings("deprecation")
	private void start(String packageName, String menuItem){
    	// Actions starting with @ switch to the named menu, and X in any case finishes with
    	// RESULT_OK. Anything else is a class name in this package, started for a result when
    	// prefixed with >.
    	if(menuItem.startsWith("@")){
    		InitApplication(menuItem.substring(1));
    	}
        else if(menuItem.equalsIgnoreCase("X")){
            setResult(Activity.RESULT_OK);
            finish(); 
        }
    	else
    	{
    		try{
	    		// The layout is disabled while launching and is re-enabled only if the launch
	    		// fails.
	    		findViewById(R.id.buttonsLayout).setEnabled(false);
		
	    		PackageManager pm = getPackageManager();
	
	    		Boolean activity = menuItem.startsWith(">");
	    		String shortName = (activity) ? menuItem.substring(1) : menuItem;
	    		
	    		Intent intent = new Intent("com.evdadex.menu.action")
	    			.setComponent(new ComponentName(packageName, shortName));
	    		if(pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null){
	    			if(activity){
	    				startActivityForResult(intent, 0);
	    			}else{
	    				startActivity(intent);
	    			}
	    		}
	    		else{
	    			throw new Exception();
	    		}
    		}catch(Exception e){
    			findViewById(R.id.buttonsLayout).setEnabled(true);
    		}
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Only activities started with > return here. Their result code becomes this screen's
        // result, and the screen then closes.
        setResult(resultCode);
        finish(); 
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// The first pop drops the current menu, and the second takes the previous one, which
        	// InitApplication pushes back. So [welcome_menu, sub] becomes [welcome_menu] again,
        	// and at the root the stack empties and the screen closes.
        	history.pop();
        	if(!history.empty()){
        		InitApplication(history.pop());
        	}else{
        		finish();
        	}
            return true; 
        } 
        return super.onKeyDown(keyCode, event);
    }
    
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}
}
