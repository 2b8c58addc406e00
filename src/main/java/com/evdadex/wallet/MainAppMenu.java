/*
 * Runs the app's home screen, taking the user through a chain of asynchronous steps: log out any
 * old server session, reload preferences, sign in, fetch the customer, load a skin, then lay out
 * the menu buttons. The buttons come from the raw main_menu XML, or from installed activities that
 * declare the menu action and category. Instance flags hold the shared state: logged and caption
 * decide what BuildMainMenu shows, allLoaded holds back push and NFC intents until onReady, and
 * atHome and credentialsChanged block launches. Location callbacks, NFC scans and push broadcasts
 * start server queries, and preference changes or child-screen results restart the activity.
 */
package com.evdadex.wallet;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evdadex.common.RPC;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.MdxPreference;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.common.tools.desktop;
import com.evdadex.common.tools.nfc;
import com.evdadex.common.tools.ref;
import com.evdadex.common.tools.tools;
import com.evdadex.location.ui.LocationService;
import com.evdadex.shopper.ItemLists;
import com.evdadex.shopper.data.ItemListsData;
import com.evdadex.tools.Preferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainAppMenu extends Activity implements Thread.UncaughtExceptionHandler, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set when a credential-related preference changes, or when a child screen returns while the
	 * activity is stopped. onStart then reruns the init chain, and while it is true both start and
	 * sub-menu taps return without doing anything.
	 */
	private boolean credentialsChanged = false;
    /**
     * False from the moment start launches a module until the end of the next onResume. It stops a
     * second tap from opening another module or sub-menu, and tells onResume whether to refresh
     * the caption.
     */
    private boolean atHome = true;

    /**
     * Text that BuildMainMenu puts in the caption: the login text or welcome on success, or the
     * failure reason set by taskInitFailed. It is saved across recreation.
     */
    private String caption = "";
    /**
     * Becomes true only after GetCustomer returns a customer with a positive id. A restored true
     * value lets InitSharedPreferences and InitMainMenu skip the logout and the customer fetch and
     * go straight to loading the skin.
     */
    private Boolean logged = false;
    /**
     * Follows onStart and onStop so that onActivityResult can choose between restarting now and
     * deferring the restart to onStart.
     */
    private boolean started = false;
    private SkinManager skinManager = new SkinManager();
    /**
     * Busy flag shared by RequestServerCommand and CallRPC. While one query runs, further scans
     * are dropped, and indicateTapStone switches to its busy tint until the completion callback
     * clears the flag.
     */
    private boolean processingStoreQuery = false;
    /**
     * Whether the last tap-stone callback reported an id. It chooses the green shade in
     * indicateTapStone.
     */
    private boolean atTapStone = false;
    private LocationService locationService = null;
    /**
     * Records that tracking is wanted, even while the service is unbound or paused, so that
     * onServiceConnected can start it later.
     */
    private boolean locationServiceActive = false;
    /**
     * True from onPause until onResume. activateLocation starts the tracking thread only while
     * this is false.
     */
    private boolean locationServicePaused = true;
    private BroadcastReceiver pushReceiver;
    /**
     * Set by onReady once the menu buttons exist. Until then push broadcasts are ignored and new
     * intents are deferred.
     */
    private boolean allLoaded = false;
    /**
     * Whether the launch intent's NFC or push payload has been handled. It is saved across
     * recreation so that a recreated activity does not act on the same intent twice.
     */
    private boolean consumedIntent = false;
    /**
     * Time in ms of the last HighlightMenuButtons call. Zero means no highlight has run yet, and
     * onResume then skips its hourly recheck.
     */
    private long lastSpecialsCheck = 0;

    private boolean usePopupSubMenu = true;

    /**
     * One-shot extras set by CheckPushIntent. start attaches them to the next module intent and
     * then clears them.
     */
    private String LastPushDataName = null;
    private String LastPushDataValue = null;
    /**
     * Cleared by onCreateOptionsMenu when the help item is hidden. After that, ShowHelp only asks
     * for the notification permission and opens no tutorial.
     */
    private boolean showHelp = true;

    /**
     * Binding callback for the location service. The binder is cast to the service's local binder
     * to reach the service instance directly.
     */
    private ServiceConnection locationConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			locationService = ((LocationService.LocalBinder)service).getService();
			// activateLocation may already have run before binding finished. The stored flag lets
			// tracking start now.
			if (locationServiceActive)
				activateLocation();

            // Asks the service to report the current tap stone again, so the indicator is right as
            // soon as the binding completes.
            requestLocationRefresh();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			locationService = null;
		}
	};

    /**
     * The first callback is the one registered for tracking: it forwards areas and starts a server
     * query when a tap stone is reached. The second is passed only to refresh requests and updates
     * just the indicator.
     */
    LocationService.LocationCallback locationCallback = new LocationCallback();
    LocationService.LocationCallback locationRefreshCallback = new LocationRefreshCallback();

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Enable errors log
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Location service
        LocationService.setLocationProcessor (LocationProcessor.class);
        // Binding goes through the application context, and onDestroy and uncaughtException unbind
        // through that same context.
        if (getResources().getBoolean(R.bool.LocationService))
            getApplication().bindService(new Intent(this, LocationService.class), locationConnection, Context.BIND_AUTO_CREATE);

        // Show sub-menus as pop-ups
        usePopupSubMenu = getResources().getBoolean(R.bool.PopupSubMainMenu);

        // Layout
        setContentView(R.layout.activity_main_app_menu);

        // Version
        showVersion();

        // Setup the Promotion offer format
        char[] c = (getString(R.string.promo_offer_format) + " ").toCharArray();
        // The space appended above makes sure index 0 exists, so the offer format is always one
        // character: the first character of the resource string, or that space.
        LoyaltyServerModel.LoyaltyPromotion.offerFormat = c[0];

        // Restore previous state
        if (savedInstanceState != null)
        {
            // Restores what onSaveInstanceState wrote. The logged flag is then checked against the
            // stored user name, because the saved flag can outlive the credentials, for example
            // after a reboot.
            caption = savedInstanceState.getString("caption");
            logged = savedInstanceState.getBoolean("logged");
            consumedIntent = savedInstanceState.getBoolean("consumedIntent");

            // If after a reboot we are not logged in
            if (!Credentials.LoyaltyServer.hasUserName())
                logged = false;
        }

        findViewById(R.id.buttonsSubLayout).setOnClickListener(new View.OnClickListener()
        {
            // Used just to don't propagate clicks on messageBox to the main MainSubMenuLayout grayed region
            @Override
            public void onClick(View v)
            {
            }
        });

        // Set buttons click listeners
        findViewById(R.id.caption).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the caption reruns the server login only to fetch fresh login text.
                // RefreshCaption returns at once when not signed in.
                RefreshCaption();
            }
        });

        if (usePopupSubMenu)
        {
            // Apply the margins
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The padding on all four sides is one sixth of the shorter screen side, e.g. 1080 x
            // 1920 gives 180 px, so the pop-up sub-menu sits inside the home screen with a border
            // around it.
            int minsize = Math.min(display.getWidth(), display.getHeight());
            int margin = minsize / 6;
            findViewById(R.id.buttonsSubLayout).setPadding(margin, margin, margin, margin);
        }

        // Make the initializations
        InitApplication();

        // Register receiver for Push service
        ActivityCompat.registerReceiver(this, pushReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Broadcasts that arrive before onReady or while signed out are dropped, because
                // the menu buttons that HighlightMenuButtons looks for are not built yet.
                if (allLoaded && logged)
                {
                    // Force a quick specials refresh
                    ItemLists.loadForce();

                    // Highlight menu buttons
                    HighlightMenuButtons(R.id.buttonsLayout);
                }
            }
        }, new IntentFilter("PUSH"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Once the menu is ready the intent is handled at once. Otherwise it replaces the
        // activity's intent and is marked unconsumed, so onReady handles it after sign-in.
        if (allLoaded)
        {
            atHome = true;
            consumedIntent = true;

            CheckNFC(intent);

            CheckPushIntent(intent);
        }
        else
        {
            setIntent(intent);
            consumedIntent = false;
        }
    }

    @Override
	public void onStart()
	{
		super.onStart();
        started = true;

        // A restart left pending by onActivityResult or a preference change is carried out here.
        // Tracking stops, the session is treated as signed out, and the whole chain runs again
        // from the logout step.
        if (credentialsChanged)
		{
			// Set off location services
			deactivateLocation();

			// Logout if anything changes in the preferences
			logged = false;

			// Recover & reboot
			InitApplication();
		}
	}

    @Override
    public void onStop()
    {
        started = false;

        super.onStop();
    }

	@Override
	public void onResume()
	{
		super.onResume();

		// Cleared before activateLocation so that the thread can start. onPause sets it again.
		locationServicePaused = false;
		
		// In case we come back to the main menu after using a sub-menu
		CloseSubMenu();

		// Switch ON positioning service
		if (logged)
			activateLocation();

        // Refresh the TapStone indicator
        requestLocationRefresh();

        // Enable the Nfc Reader
        enableExclusiveNFC();

		// Check Specials every hour
		if (lastSpecialsCheck != 0 && (lastSpecialsCheck + 3600000L) < System.currentTimeMillis())
		{
			// The recheck runs only after an earlier highlight. E.g. a last check at time T and a
			// resume at T + 3600001 ms highlights again, provided the menu is built and the user
			// is signed in.
			if (allLoaded && logged)
				HighlightMenuButtons(R.id.buttonsLayout);
		}

        // atHome is false only when returning from a module launched by start, so the caption
        // refresh runs on plain resumes and is skipped after module use. The flag is then reset so
        // the next launch is allowed.
        if (atHome)
            RefreshCaption();

		atHome = true;
	}

	@Override
	public void onPause()
	{
        // Disable the Nfc Reader
        disableExclusiveNFC();

		// Marked paused before tracking stops, so a later activateLocation only records the wish
		// instead of starting the thread while the screen is hidden.
		locationServicePaused = true;
		
		// Turn off positioning service
		super.onPause();
		deactivateLocation();
	}

	/**
	 * Posted by BuildMainMenu so it runs after the buttons have been added. For a signed-in user
	 * it refreshes the item lists, starts tracking, handles a pending launch intent once, sets up
	 * geofences and opens the first-run help.
	 */
	private void onReady()
	{
        allLoaded = true;
        if (logged)
        {
            // Get the available Items Lists
            ItemListsData.Refresh();

            // Fetch ItemLists data
            ItemLists.load();

            // Start location service
            activateLocation();

            // Check for Intent issued push notification
            if (!consumedIntent)
            {
                // Marked before handling, so an exception inside the NFC or push handling still
                // leaves the intent consumed and it is not processed again on a later onReady.
                consumedIntent = true;

                try
                {
                    Intent intent = getIntent();
                    // Intents delivered again when the task is reopened from recents carry
                    // LAUNCHED_FROM_HISTORY. They are skipped so that an old push or scan is not
                    // acted on a second time.
                    if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
                    {
                        CheckNFC(intent);

                        // Check push
                        CheckPushIntent(intent);
                    }
                }
                catch (Exception e1)
                {
                }
            }

            // Build/Activate proximity locations
            InitProximityLocations();

            // Check if must show "help" (first time)
            try
            {
                SharedPreferences prefs = MdxPreference.getInstance();
                String str = prefs.getString("help_shown", "");
                // The help opens while the help_shown preference lacks the MainMenu marker. This
                // code only reads that preference.
                if (!str.contains("<MainMenu>"))
                    ShowHelp();
            }
            catch (Exception e1)
            {
            }
        }
	}

	@Override
	public void onDestroy()
	{
		// Stop location tracking
		deactivateLocation();

        // The unbind runs 200 ms later, while the references are cleared at once, so later calls
        // here see no service. Errors from the delayed unbind are swallowed.
        if (locationService != null)
        {
            // Free the location service
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Unbind after a short delay
                        getApplication().unbindService(locationConnection);
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }, 200);
            locationService = null;
            locationServiceActive = false;
        }

		// Chain
		super.onDestroy();

        // De-register this module
        MdxPreference.getInstance().unregisterOnSharedPreferenceChangeListener(this);
        // Pairs with the receiver registered in onCreate. The preference listener removed just
        // above pairs with the registration in InitSharedPreferences.
        unregisterReceiver(pushReceiver);
	}

	/**
	 * Installed in onCreate as the default handler for all threads. It stops tracking, releases
	 * the service binding, appends the trace to a file and ends the process with status 0 when the
	 * cause is ClassNotFoundException, or 1 otherwise.
	 */
	public void uncaughtException(Thread t, Throwable e)
	{
        // Application crashed, clean up
        deactivateLocation();

        // Normal ServiceConnection cleanup
        if (locationService != null)
        {
            getApplication().unbindService(locationConnection);
            locationService = null;
            locationServiceActive = false;
        }

		// Save
		traceError(t, e);

		// Exit application
		if (e.getCause() instanceof ClassNotFoundException)
			System.exit(0);
		else
			System.exit(1);
	}
	
    /**
     * Appends a separator line, a timestamp, the stack trace and blank lines to Traces/error.txt
     * in the app's external files directory. It runs while the process is failing, so every error
     * here is ignored.
     */
    private void traceError(Thread t, Throwable e)
    {
        FileWriter f_out = null;
        PrintWriter p_out = null;

        try
        {
            // Verify logs directory
            File dir = new File(getExternalFilesDir(null) + "/Traces");
            try
            {
                if (!dir.exists())
                    dir.mkdir();
            }
            catch (Exception e2)
            {
            }

            // Open the file
            f_out = new FileWriter(dir.toString() + "/error.txt", true);
            // The FileWriter was opened in append mode, so each crash adds an entry instead of
            // replacing earlier ones.
            p_out = new PrintWriter(f_out);

            // Write exception data
            p_out.println("***********************************");
            p_out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            e.printStackTrace(p_out);
            p_out.println();
            p_out.println();
            p_out.println();
        }
        catch (Exception e1)
        {
        }
        finally
        {
            try
            {
                // Closing the PrintWriter also closes the FileWriter it wraps, so the second close
                // has no further effect. Both are kept in case the PrintWriter was never created.
                if (p_out != null)
                    p_out.close();
            }
            catch (Exception e2)
            {
            }

            try
            {
                if (f_out != null)
                    f_out.close();
            }
            catch (Exception e2)
            {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only these three values survive recreation. The buttons are rebuilt by the init chain
        // that onCreate starts.
        savedInstanceState.putString("caption", caption);
        savedInstanceState.putBoolean("logged", logged);
        savedInstanceState.putBoolean("consumedIntent", consumedIntent);
    }

    @Override
    protected void attachBaseContext(Context baseContext)
    {
        super.attachBaseContext(baseContext);

        try
        {
            // A copy of the current configuration is handed to adjustFontScale, which writes it
            // back to the resources only when the scale needs clamping.
            Configuration override = new Configuration(baseContext.getResources().getConfiguration());
            adjustFontScale(override);
        }
        catch (Exception e)
        {
        }
    }

    public void adjustFontScale(Configuration configuration)
    {
        // Caps the system font scale at 1.7 and recomputes the scaled density to match. E.g.
        // fontScale 2.0 with density 3.0 becomes fontScale 1.7 and scaledDensity 5.1, so text
        // sized in sp uses the capped scale.
        if (configuration.fontScale > 1.7)
        {
            configuration.fontScale = (float) 1.7;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Falls back to the application context when the activity returns no window manager.
            if (wm == null)
                wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Builds the version label from the package's versionName, or "Ver:?" when the package lookup
     * fails. The powered-by suffix is added when the activity title does not already contain that
     * name.
     */
    private void showVersion()
    {
        // Update version label
        String ver = "Ver:?";
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = "Ver:" + pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Do nothing
        }
        // Upper-casing with the English locale keeps the title check independent of the device
        // language.
        if (!((String)getTitle()).toUpperCase(Locale.ENGLISH).contains("EVDADEX"))
            ver += "  -  Powered by EVDADEX ";
        ((TextView)findViewById(R.id.ver)).setText(ver);
    }

    private void activateLocation()
	{
        // The flag below is set even when the thread cannot start yet, so that onServiceConnected
        // or the next onResume can start it.
        if (!locationServicePaused && locationService != null)
            locationService.ActivateLocationThread (locationCallback);

        locationServiceActive = true;
	}
	
	private void deactivateLocation()
	{
		// The flag is cleared in every case, so a later service connection does not restart
		// tracking on its own.
		if (locationService != null)
            locationService.DeactivateLocationThread(locationCallback);

        locationServiceActive = false;
	}

    private void setCaption(String s)
    {
        ((TextView)findViewById(R.id.caption)).setText(s);
    }

    private CharSequence getCaption()
    {
        // Used to copy the current caption into the header of the single-panel sub-menu.
        return ((TextView)findViewById(R.id.caption)).getText();
    }

    /**
     * Start of the init chain. It removes the old buttons, shows the startup image, clears
     * credentialsChanged and hands over to InitSharedPreferences, whose asynchronous callbacks
     * carry the chain on.
     */
    private void InitApplication()
	{
        // Clear list
        ClearMainMenu();

        // New caption
        setCaption("Starting...");

        // Do the process
        credentialsChanged = false;
        InitSharedPreferences();
    }

    /**
     * Last step of a failed sign-in chain. It picks the caption text and the follow-up screen by
     * exception type, then marks the session signed out and calls BuildMainMenu, which then shows
     * only the caption.
     */
    private void taskInitFailed(Exception e)
    {
        String msg;

        // Error action
        if (e instanceof IOException)
        {
            // Network failures open the optional offline screen while the caption shows the reason
            // and the exception message.
            msg = "Cannot connect to the server.\nPlease, verify your device network.\n\n\n(" + e.getMessage() + ")";

            // Enter offline mode
            OpenOffline();
        }
        else if (e instanceof LoyaltyServer.LoginError)
        {
            // A login error shows a toast and opens the login screen named by resource, whose
            // result later restarts the activity.
            msg = "Unable to sign in: " + e.getMessage();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            // Open credentials
            OpenLogin();
        }
        else
        {
            // Extract message
            msg = e.getMessage();

            // Display the error on caption
            msg = "Unable to access account data: " + msg;

            try
            {
                // If its a server message, try to parse it for a http url to invoke
                String urlMessage = e.getMessage();

                // Regex to find any URL in a string
                Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

                final Matcher m = urlPattern.matcher(urlMessage);
                if (m.find())
                {
                    // The link runs from the start of group 1 to the end of the whole match. E.g.
                    // for a message with a space before a web address, that space is excluded.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlMessage.substring(m.start(1), m.end())));

                    // Allow some time to read the error
                    new Handler().postDelayed(new Runnable()
                    {
                        // Runs 3000 ms after the caption is set so the message can be read first.
                        // A failure to start a viewer is ignored.
                        public void run()
                        {
                            try
                            {
                                startActivity(i);
                            }
                            catch (Exception e1)
                            {
                            }
                        }
                    }, 3000);
                }
            }
            catch (Exception e1)
            {
            }
        }

        // Persist message
        caption = msg;

        // Mark as not logged
        logged = false;

        // Display
        BuildMainMenu();
    }

	/**
	 * Follows one of two paths. A restored signed-in session only reattaches the preferences and
	 * goes on to modules and menu. Otherwise the server session is logged out first, then the
	 * saved card number and password decide between the welcome screen and a fresh server sign-in.
	 */
	private void InitSharedPreferences()
	{
        if (logged)
		{
            // Restore setup
            XmlResourceParser xml = getResources().getXml(R.xml.preferences_properties);
            MdxPreference prefs = MdxPreference.getInstance(getApplication(), xml);
            // Unregistering first keeps the listener from being registered twice when the chain
            // runs again on the same instance.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            prefs.registerOnSharedPreferenceChangeListener(this);

            // Init all modules
            InitAllModules();

            // Init Main Menu
            InitMainMenu();
		}
		else
		{
            // Make sure there are no previous state
            LoyaltyServer.Logout(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>()
            {
                @Override
                public void onTaskCompleteSuccess(String data)
                {
                    // New caption
                    setCaption("Loading...");

                    // Restore setup
                    XmlResourceParser xml = getResources().getXml(R.xml.preferences_properties);
                    // The preference store is built from the property definitions in
                    // preferences_properties. On the sign-in path the cached last_skin is applied
                    // before connecting, so the saved look shows while the server answers.
                    MdxPreference prefs = MdxPreference.getInstance(getApplication(), xml);
                    prefs.unregisterOnSharedPreferenceChangeListener(MainAppMenu.this);
                    prefs.registerOnSharedPreferenceChangeListener(MainAppMenu.this);

                    // Check for welcome screen
                    Boolean isMissing = "".equals(prefs.getString("card_no", "")) || "".equals(prefs.getString("password", ""));
                    // If either value is empty the welcome screen opens instead of a sign-in
                    // attempt. This happens on first run, or after Logout has cleared the
                    // password.
                    if (isMissing)
                        OpenWelcome();
                    else
                    {
                        // Load the last known skin first
                        LoadLocalAppSkin(prefs.getString("last_skin", ""));

                        // Initialize Api with saved user info
                        Credentials.LoyaltyServer.Init(MainAppMenu.this, prefs);

                        // New caption
                        setCaption("Connecting to server...");

                        // Load settings from server
                        prefs.loadFromServer(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>()
                        {
                            @Override
                            public void onTaskCompleteSuccess(String data)
                            {
                                // Init all modules
                                InitAllModules();

                                // Init Main Menu
                                InitMainMenu();
                            }

                            @Override
                            public void onTaskFailed(Exception e)
                            {
                                // Report the failure
                                taskInitFailed(e);
                            }
                        });
                    }
                }

                @Override
                public void onTaskFailed(Exception e)
                {
                    // Close application
                    finish();
                }
            });
		}
    }

    /**
     * INIT.Exec runs on a later pass of the message loop, after the current callback has returned.
     */
    private void InitAllModules()
    {
        // Run the initialization on the next message loop pass
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                INIT.Exec(MainAppMenu.this.getApplication());
            }
        });
    }

    /**
     * With logged already true, the customer fetch is skipped and only the skin is loaded.
     * Otherwise the customer is fetched, stored in the credentials and preferences, and the skin
     * load follows.
     */
    private void InitMainMenu()
    {
        if (logged)
        {
            // Load all app resources
            LoadAppSkin(LoyaltyServer.getTag("SkinID"));
        }
        else
        {
            // New caption
            setCaption("Loading customer data...");

            // Get and store user info
            LoyaltyServer.GetCustomer(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyCustomer>()
            {
                @Override
                public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyCustomer data)
                {
                    // A customer id of zero or below is treated as a login error, so
                    // taskInitFailed shows a toast and opens the login screen.
                    if (data.getId() <= 0)
                    {
                        onTaskFailed(new LoyaltyServer.LoginError("Missing customer data"));
                        return;
                    }

                    // Persist and save
                    Credentials.LoyaltyServer.setUserRealName(data.getFirst_name() + " " + data.getLast_name());
                    // Without a card, the account number becomes "0" and the barcode and tier
                    // become empty strings.
                    Credentials.LoyaltyServer.setUserAccountNo(data.getCard() == null ? "0" : data.getCard().getCard_no());
                    Credentials.LoyaltyServer.setUserBarcode(data.getCard() == null ? "" : data.getCard().getBarcode());
                    Credentials.LoyaltyServer.setUserTier(data.getCard() == null ? "" : data.getCard().getTier());

                    // Request new FCM registration token
                    FcmMessagingService.TokenRefresh(getApplicationContext());

                    // Store the spesific loyalty program data
                    SaveLastAccountNo(Credentials.LoyaltyServer.getUserAccountNo(), Credentials.LoyaltyServer.getUserBarcode(), Credentials.LoyaltyServer.getUserTier(), data.getFirst_name() + " " + data.getLast_name());
                    
                    // Welcome caption
                    String logintext = LoyaltyServer.getLoginText();
                    // Server login text of 8 or more characters replaces the greeting. Shorter or
                    // null text gives the menu_welcome string, a space, the first name and "!".
                    if (logintext != null && logintext.length() >= 8)
                        caption = logintext;
                    else
                        caption = getString(R.string.menu_welcome) + " " + data.getFirst_name() + "!";

                    // Set logged flag
                    logged = true;

                    // Load all app resources
                    LoadAppSkin(LoyaltyServer.getTag("SkinID"));
                }

                @Override
                public void onTaskFailed(Exception e)
                {
                    // Report the failure
                    taskInitFailed(e);
                }
            });
        }
    }

    /**
     * Reruns the server login only to read its login text again. The caption changes only when
     * that text has at least 8 characters, and failures leave it as it was.
     */
    private void RefreshCaption()
    {
        if (!logged)
            return;

        LoyaltyServer.Login(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>()
        {
            @Override
            public void onTaskCompleteSuccess(String result)
            {
                String logintext = LoyaltyServer.getLoginText();
                if (logintext != null && logintext.length() >= 8)
                    setCaption(logintext);
            }

            @Override
            public void onTaskFailed(Exception e)
            {
            }
        });
    }

    /**
     * Compares the four stored values with the new ones, treating null as empty. When any of them
     * differs, it saves all four, resets the specials notification time to 0 so
     * HighlightMenuButtons sees nothing new, and clears the pending push data.
     */
    private void SaveLastAccountNo(String AccountNo, String Barcode, String Tier, String CustomerName)
    {
        try
        {
            // Read values
            MdxPreference prefs = MdxPreference.getInstance();
            String account = prefs.getString("last_account", "");
            String barcode = prefs.getString("last_barcode", "");
            String tier = prefs.getString("last_tier", "");
            String customer = prefs.getString("last_real_name", "");
            if (account == null) account = "";
            if (barcode == null) barcode = "";
            if (tier == null) tier = "";
            if (customer == null) customer = "";

            // Save them when anything changes
            if (!account.equals(AccountNo) || !barcode.equals(Barcode) || !tier.equals(Tier) || !customer.equals(CustomerName))
            {
                // Save new id
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("last_account", AccountNo);
                ed.putString("last_barcode", Barcode);
                ed.putString("last_tier", Tier);
                ed.putString("last_real_name", CustomerName);

                // Reset push specials notification
                ed.putLong("last_spec_notification", 0);

                // Commit change
                ed.commit();

                // Avoid showing a push from a previous account
                FcmMessagingService.Clear(this);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A null id is stored as an empty string. The preference is written only when the value
     * differs from the stored one.
     */
    private void SaveDefaultSkin (String id)
    {
        try
        {
            // Read value
            MdxPreference prefs = MdxPreference.getInstance();
            String skin = prefs.getString("last_skin", "");
            if (skin == null) skin = "";
            if (id == null) id = "";

            // Save only when changes
            if (!skin.equals(id))
            {
                // Save
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("last_skin", id);
                ed.commit();
            }
        }
        catch (Exception e)
        {
        }
    }

    // Load cached version of the skin
    private void LoadLocalAppSkin(String id)
    {
        // Applies the cached skin right away. Errors and reboot requests are ignored here, because
        // the server sign-in path goes on to LoadAppSkin afterwards.
        skinManager.loadLocalSkin(this, id, new SkinManager.SkinLoad()
        {
            @Override
            public void Done()
            {
                ApplySkin();
            }

            @Override
            public void Error(Exception e)
            {
            }

            @Override
            public void Reboot()
            {
            }
        });
    }

    /**
     * Saves the id as last_skin first, so the next launch can show it through LoadLocalAppSkin.
     * Done applies the skin and builds the menu, Error builds a signed-out menu with an error
     * caption, and Reboot restarts the activity with a cleared task.
     */
    private void LoadAppSkin (String id)
    {
        // Store this skin id as the last know, in order to re-launch next time
        SaveDefaultSkin(id);

        // Load all app resources
        setCaption("Loading resources...");
        skinManager.loadSkin(this, id, new SkinManager.SkinLoad()
        {
            @Override
            public void Done()
            {
                // Apply skin and display the menu
                ApplySkin();
                BuildMainMenu();
            }

            @Override
            public void Error(Exception e)
            {
                // Error caption
                caption = "Error loading application resources";

                // Set flag
                logged = false;

                // Display
                BuildMainMenu();
            }

            @Override
            public void Reboot()
            {
                reboot (true);
            }
        });
    }

    private void ApplySkin()
    {
        // The caption takes the skin's text color only when the skin defines one.
        skinManager.applySkin(this);

        // Apply the skin text color to the caption
        if (skinManager.TextColor != null)
            ((TextView)findViewById(R.id.caption)).setTextColor(skinManager.TextColor.intValue());
    }

    private void ClearMainMenu()
    {
        findViewById(R.id.buttonsSubLayout).setVisibility(View.GONE);

        // Remove buttons
        LinearLayout menu = (LinearLayout)findViewById(R.id.buttonsLayout);
        // Removes only the LinearLayout children of the button area, which are the rows that the
        // builders add; other children stay. The index moves on only when nothing was removed,
        // because a removal shifts the next child into position i.
        for (int i = 0; i < menu.getChildCount();)
        {
            View line = menu.getChildAt(i);
            if (line instanceof LinearLayout)
                menu.removeViewAt(i);
            else
                i++;
        }

        // Display startup image
        ShowStartupImage();
    }

    private void ShowStartupImage()
    {
        View img = findViewById(R.id.StartupImage);
        // The startup image is optional in the layout, and the toolbar is toggled only when the
        // image exists.
        if (img != null)
        {
            // Display last image
            img.setVisibility(View.VISIBLE);

            // Hide toolbar
            HideToolbar();
        }
    }

    private void HideStartupImage()
    {
        View img = findViewById(R.id.StartupImage);
        if (img != null)
        {
            // Hide last image
            img.setVisibility(View.GONE);

            // Display toolbar
            ShowToolbar();
        }
    }

    /**
     * Shows the caption, and for a signed-in user lays out the buttons and then posts onReady.
     * Signed out, only the caption and toolbar are shown, and onReady never runs, so allLoaded
     * stays false.
     */
    private void BuildMainMenu()
    {
        // Set caption
        setCaption(caption);

        // Not logged, and caption already set to reason
        if (!logged)
        {
            // Display toolbar
            ShowToolbar();

            // Exit
            return;
        }

        // Menu buttons resolution
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point(display.getWidth(), display.getHeight());
        // The orientation comes from the display size: wider than tall counts as landscape.
        boolean landscape = size.x > size.y;

        // Do the action
        DisplayMenuButtons(landscape, skinManager.getIcons(), skinManager.TextColor);

        // Code that is executed when the layout is ready
        Handler handler = new Handler();
        // Posting onReady makes it run after the buttons have been added to the layout.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onReady ();
            }
        });
    }

    private void DisplayMenuButtons(boolean landscape, Map<Integer, Bitmap> icons, Integer textColor)
    {
        InputStream is = null;

        // Retreive menu theme
        if (textColor == null)
        {
            // A color resource of 0 counts as unset and leaves the text color of the button layout
            // alone.
            Integer color = getResources().getColor(R.color.MainAppMenuTextColor);
            if (color == 0)
                textColor = null;
            else
                textColor = color;
        }

        // Hide GAP in landscape
        View line = findViewById(R.id.gap1Layout);
        // The gap view is hidden in landscape and shown in portrait.
        if (line != null)
            line.setVisibility(landscape ? View.GONE : View.VISIBLE);

        // Hide startup image
        HideStartupImage();

        // Prepare resource from xml manifest
        try
        {
            is = getResources().openRawResource(R.raw.main_menu);
            // Buttons come from the raw main_menu XML. If parsing or building throws, the menu
            // falls back to the activities that answer the menu intent.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            Element elements = doc.getDocumentElement();
            DisplayMenuButtonsXML(elements, landscape, icons, textColor, R.id.buttonsLayout);
            // Only the XML path highlights the specials button, since only that path tags the
            // buttons.
            HighlightMenuButtons(R.id.buttonsLayout);
        }
        catch (Exception e)
        {
            // Display buttons self populated
            DisplayMenuButtonsManifest(landscape, icons, textColor);
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Lays out the child elements in rows of ipl buttons inside layoutId. "item" elements launch
     * the activity of this package named in android:onClick. Any other element becomes a sub-menu
     * whose children are laid out the same way in the sub-menu panel when it is tapped.
     */
    private void DisplayMenuButtonsXML(Element elements, boolean landscape, Map<Integer, Bitmap> icons, Integer textColor, int layoutId) throws Exception
    {
        int nbtn, ipl, in, nm;

        NodeList list = elements.getChildNodes();

        // Hallar el numero de elementos en el menu
        LinearLayout buttons = (LinearLayout)findViewById(layoutId);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Filtered total icons to render
        nbtn = 0;
        // nbtn counts every child element, including ones skipped later, so the row sizes follow
        // the declared count.
        for (int i = 0; i < list.getLength(); i++)
        {
            if (list.item(i) instanceof Element)
                nbtn++;
        }
        if (nbtn <= 0)
            return;

        // Items per line in portrait
        int portraitIpl = (nbtn + 3) / 4;
        // Portrait uses ceil(nbtn / 4) columns, about four rows. E.g. 10 buttons give 3 columns
        // and rows of 3, 3, 3, 1. Landscape reduces to nbtn / portraitIpl: 10 gives 3, 8 gives 4
        // and 4 gives 4.
        ipl = portraitIpl;

        // In order to fill the two special spare regions we may ignore (nbtn % 4) elements
        if (landscape)
            ipl = nbtn - (nbtn - (nbtn / portraitIpl));

        // Check the override
        Resources res = getResources();
        // A non-empty menu_cols string overrides both counts. A value that is not a number throws:
        // for the main menu DisplayMenuButtons then falls back to the manifest layout, and for a
        // sub-menu the panel is closed.
        String menuCols = res.getString(R.string.menu_cols);
        if (menuCols != null && menuCols.length() > 0)
            ipl = Integer.parseInt(menuCols);
        in = 0;        // Controla en que item estamos
        nm = 0;        // Es el numero del item en la secuencia
        LinearLayout currentLine = null;
        // Weight 1 gives every button in a row equal width and every row equal height.
        LinearLayout.LayoutParams layoutWeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        for (int i = 0; i < list.getLength(); i++)
        {
            // Ignore spaces
            if (!(list.item(i) instanceof Element))
                continue;

            // Make new limited element; any failure skips the item
            View button = null;
            final ImageButton img;
            TextView txt;
            String text, icon;
            try
            {
                // Inflated without a parent. The layout params are supplied when the button is
                // added to a row.
                button = layoutInflater.inflate(R.layout.module_button, null);

                img = (ImageButton)button.findViewById(R.id.Button);
                txt = (TextView)button.findViewById(R.id.Text);
                final Node item = list.item(i);
                NamedNodeMap attrs = item.getAttributes();

                // Button Text
                text = attrs.getNamedItem("android:title").getNodeValue();
                // A title such as "@string/name" is looked up by name in this package;
                // substring(8) drops the 8-character prefix. A missing title attribute throws, and
                // the item is skipped.
                if (text.toLowerCase().startsWith("@string/"))
                {
                    Resources r = getResources();
                    text = getString(r.getIdentifier(text.substring(8), "string", getPackageName()));
                }
                txt.setText(text);

                // Color scheme
                if (textColor != null)
                    txt.setTextColor(textColor);

                // Button Image
                Drawable image = null;
                // Skin icons are keyed by 1-based position among placed buttons, so the first
                // placed button uses key 1. Sub-menus pass null and always use resource icons.
                if (icons != null && icons.get(in + 1) != null)
                {
                    // We are using preloaded button images
                    img.setImageBitmap(icons.get(in + 1));
                }
                else
                {
                    // Load from program resources
                    icon = attrs.getNamedItem("android:icon") == null ? "" : attrs.getNamedItem("android:icon").getNodeValue();
                    // "@drawable/" is 10 characters long. An unknown name gives id 0 and leaves
                    // the layout's default image.
                    if (icon.toLowerCase().startsWith("@drawable/"))
                    {
                        int idres = getResources().getIdentifier(icon.substring(10), "drawable", getPackageName());
                        if (idres != 0)
                            image = getResources().getDrawable(idres);
                    }
                    // Validate displayed background
                    if (image != null)
                        img.setImageDrawable(image);
                }

                // Find button action
                View.OnClickListener clickActivity;
                // Any element name other than item, compared without case, makes a sub-menu.
                if (!list.item(i).getNodeName().equalsIgnoreCase("item"))
                {
                    // Sub-menu
                    final Element subElements = (Element)list.item(i);
                    // Copies for the listener, which runs later and needs final values.
                    final Integer finalTextColor = textColor;
                    final boolean finalLandscape = landscape;
                    clickActivity = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Clicks are ignored while a module is open or a restart is pending.
                            // The main buttons are disabled before the panel is cleared and
                            // refilled.
                            try
                            {
                                // Valid click only if at home
                                if (!atHome)
                                    return;

                                // Don't do anything if the credentials were changed
                                if (credentialsChanged)
                                    return;

                                // Disable base menu
                                findViewById(R.id.buttonsLayout).setEnabled(false);

                                // Clean current layout
                                LinearLayout newlayout = (LinearLayout)findViewById(R.id.buttonsSubLayoutPanel);
                                newlayout.removeAllViews();

                                // Display sub-menu
                                if (usePopupSubMenu)
                                {
                                    // Pop-up mode draws a border in the menu text color, or white
                                    // when there is none, around a panel in MainSubMenuColor.
                                    // Single-panel mode instead hides the main buttons and copies
                                    // the caption into the sub-menu header.
                                    int PopupSubMenuColor = getResources().getColor(R.color.MainSubMenuColor);
                                    if (finalTextColor != null)
                                        findViewById(R.id.buttonsSubLayoutBorder).setBackgroundColor(finalTextColor);
                                    else
                                        findViewById(R.id.buttonsSubLayoutBorder).setBackgroundColor(Color.WHITE);
                                    findViewById(R.id.buttonsSubLayoutPanel).setBackgroundColor(PopupSubMenuColor);
                                }
                                else
                                {
                                    // Single panel for everthing
                                    TextView subCaption = (TextView)findViewById(R.id.captionSub);
                                    if (subCaption != null)
                                        subCaption.setText(getCaption());
                                    findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
                                }
                                // Fills the sub-menu panel with the same builder. Any failure
                                // closes the panel again through CloseSubMenu.
                                DisplayMenuButtonsXML(subElements, finalLandscape, null, finalTextColor, R.id.buttonsSubLayoutPanel);

                                // Display it
                                findViewById(R.id.buttonsSubLayout).setVisibility(View.VISIBLE);
                            }
                            catch (Exception e)
                            {
                                CloseSubMenu();
                            }
                        }
                    };
                }
                else
                {
                    // Internal App
                    String action = attrs.getNamedItem("android:onClick") == null ? null : attrs.getNamedItem("android:onClick").getNodeValue();
                    if (action != null && action.length() > 0)
                    {
                        // ".." closes the sub-menu, "-" hides the button although it still takes a
                        // row slot, and anything else is a class name in this package started
                        // through start. The tag is the upper-cased text after the last dot, e.g.
                        // "app.PromotionsActivity" gives "PROMOTIONSACTIVITY" and ".." gives an
                        // empty tag.
                        if (action.equals(".."))
                        {
                            // Exit submenu
                            clickActivity = new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // Go to main menu
                                    CloseSubMenu();
                                }
                            };
                        }
                        else if (action.equals("-"))
                        {
                            // Hide this button
                            button.setVisibility(View.GONE);
                            clickActivity = null;
                        }
                        else
                        {
                            // New app
                            clickActivity = new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // Activar el modulo
                                    start(getPackageName(), action);
                                }
                            };
                        }

                        // Save action in the tag
                        button.setTag(action.substring(action.lastIndexOf(".") + 1).toUpperCase());
                    }
                    else
                    {
                        // Without action
                        clickActivity = null;
                    }
                }

                // Attach button action
                img.setOnClickListener(clickActivity);
                // The image and the label answer the same tap. A null listener leaves both without
                // a tap action.
                txt.setOnClickListener(clickActivity);

                if (portraitIpl <= 0)
                {
                    // Attach button to screen
                    buttons.addView(button, layoutWeight);
                    continue;
                }
            }
            catch (Exception e)
            {
                // A failing item is skipped before it reaches a row, so it takes neither a row
                // slot nor an icon index.
                continue;
            }

            if (currentLine == null)
            {
                currentLine = new LinearLayout(this);
                currentLine.setOrientation(LinearLayout.HORIZONTAL);
            }

            currentLine.addView(button, layoutWeight);

            // Siguiente
            in++;
            nm++;
            // When the row reaches ipl buttons it is added to the layout, and the next button
            // starts a new row.
            if (nm >= ipl)
            {
                buttons.addView(currentLine, layoutWeight);
                nm = 0;
                currentLine = null;
            }
        }
        // Adds the last short row, e.g. the single button of a 3, 3, 3, 1 layout.
        if (nm != 0)
        {
            // Mostrar la ultima linea residual
            buttons.addView(currentLine, layoutWeight);
        }
    }

    /**
     * Marks the button tagged SPECIALS. A push stored within the last week shows "NEW Specials!"
     * with a looping animation. Otherwise the server summary decides between a blinking count and
     * the plain caption.
     */
    private void HighlightMenuButtons(int layoutId)
    {
        lastSpecialsCheck = System.currentTimeMillis();

        try
        {
            // Read specials notification timestamp, new for one week
            SharedPreferences prefs = MdxPreference.getInstance();
            // E.g. a notification stored 3 days ago gives 259200000 ms, which is under the
            // 604800000 ms week. A stored 0 gives the current time in ms, which is never under the
            // week.
            final long specials = System.currentTimeMillis() - prefs.getLong("last_spec_notification", 0);
            // Wrapped so the listeners and the server callback share one flag, which the callback
            // clears.
            final ref<Boolean> newSpecial = new ref<>(specials < 604800000L);

            // Get specials fresh notification
            LinearLayout buttons = ((LinearLayout)findViewById(layoutId));
            // When no button has this tag, the next lookup throws and the outer catch ends the
            // method without changes.
            final View specView = buttons.findViewWithTag("SPECIALS");

            // Find Text
            final TextView txt = (TextView)specView.findViewById(R.id.Text);

            // Look for the saved values
            Object obj = txt.getTag(R.id.specialsCaption);
            // The original caption and color are kept on the label the first time. Later calls
            // then start from the real caption rather than an already decorated one, avoiding e.g.
            // "Specials (3) (5)".
            Object objCol = txt.getTag(R.id.specialsColor);
            final String specCapt = obj == null ? txt.getText().toString() : (String)obj;
            final ColorStateList specCol = objCol == null ? txt.getTextColors() : (ColorStateList)objCol;

            // Save the reference color and caption for later
            if (obj == null)
            {
                txt.setTag(R.id.specialsCaption, specCapt);
                txt.setTag(R.id.specialsColor, specCol);
            }

            if (newSpecial.value)
            {
                // New specials notification
                txt.setTextColor(getResources().getColor(R.color.MainAppMenuHiColor));
                txt.setTypeface(null, Typeface.BOLD);
                txt.setTextScaleX((float)1.2);
                txt.setText("NEW Specials!");

                // Restyled label plus an animation that starts a second later, but only if the
                // flag is still set by then.
                final Animation newAnim = AnimationUtils.loadAnimation(this, R.anim.new_specials);
                newAnim.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation anim)
                    {
                    }

                    // The animation restarts itself while newSpecial stays true and it is still
                    // the view's current animation. Clearing the flag or replacing the animation
                    // ends the loop.
                    public void onAnimationEnd(Animation anim)
                    {
                        if (newSpecial.value)
                        {
                            Animation last = specView.getAnimation();
                            if (last == anim)
                                specView.startAnimation(last);
                        }
                    }

                    public void onAnimationRepeat(Animation anim)
                    {
                    }
                });

                // Start the animation a second later
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (newSpecial.value)
                            specView.startAnimation(newAnim);
                    }
                }, 1000);
            }

            // Do the highlight if there are any specials
            LoyaltyServer.GetSpecialsSummary(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>()
            {
                @Override
                public void onTaskCompleteSuccess(String notifyData)
                {
                    try
                    {
                        // A blank summary becomes an empty one for the current account
                        if ("    ".equals(notifyData))
                            notifyData = "ALL " + Credentials.LoyaltyServer.getUserAccountNo() + " 0 0";

                        // Analyze
                        FcmMessagingService.CustomerSpecialsMsg msg = new FcmMessagingService.CustomerSpecialsMsg(notifyData);
                        // An unrecognised message type, or a card number for another account,
                        // throws and falls into the empty failure handler, which leaves the label
                        // as it is.
                        if (msg.MsgType == FcmMessagingService.CustomerSpecialsMsg.MsgTypes.NONE)
                            throw new Exception();

                        // Only for this customer
                        if (!msg.CardNo.equals(Credentials.LoyaltyServer.getUserAccountNo()))
                            throw new Exception();

                        // Display
                        if (msg.TotalCount > 0)
                        {
                            // While the new-specials loop runs, it is left in place and the count
                            // is not shown.
                            if (newSpecial.value)    // The push is the main animation
                                return;
                            txt.setTextColor(specCol);
                            txt.setTypeface(null, Typeface.BOLD);
                            // The count is added to the saved caption, e.g. "Specials" with 3
                            // specials becomes "Specials (3)".
                            txt.setText(specCapt + " (" + msg.TotalCount + ")");
                            
                            // Blinking effect
                            final Animation anim = AnimationUtils.loadAnimation(MainAppMenu.this, R.anim.have_specials);
                            anim.setAnimationListener(new Animation.AnimationListener()
                            {
                                public void onAnimationStart(Animation anim)
                                {
                                }

                                public void onAnimationEnd(Animation ended)
                                {
                                    Animation last = specView.getAnimation();
                                    // Same self-restart: the loop stops once another animation
                                    // replaces this one or the animation is cleared.
                                    if (last == ended)
                                        specView.startAnimation(last);
                                }

                                public void onAnimationRepeat(Animation anim)
                                {
                                }
                            });
                            specView.startAnimation(anim);
                        }
                        else
                        {
                            // Clear
                            newSpecial.value = false;
                            // With no specials the new flag is cleared, which also stops a pending
                            // or running new-specials loop. The caption and style are restored and
                            // the stored notification time is reset.
                            txt.setTextColor(specCol);
                            txt.setTypeface(null, Typeface.NORMAL);
                            txt.setTextScaleX(1.0f);
                            txt.setText(specCapt);

                            // Stop animation
                            specView.setAnimation(null);

                            // Erase timestamp
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putLong("last_spec_notification", 0);
                            ed.commit();
                        }
                    }
                    catch (Exception e)
                    {
                        this.onTaskFailed(e);
                    }
                }

                @Override
                public void onTaskFailed(Exception e)
                {
                }
            });
        }
        catch (Exception e)
        {
        }
    }
	
	/**
	 * Fallback menu built from the activities of any installed package that answer the menu action
	 * and category. It uses the same row rules as the XML path, but sets no button tags.
	 */
	private void DisplayMenuButtonsManifest(boolean landscape, Map<Integer, Bitmap> icons, Integer textColor)
	{
		int ipl, in, nm;
		
		// Hallar el numero de elementos en el menu
		LinearLayout buttons = (LinearLayout)findViewById(R.id.buttonsLayout);
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PackageManager packageManager = getPackageManager();

		String thisName = getApplicationInfo().packageName;
		Intent startupIntent = new Intent("com.evdadex.menu.action").addCategory("com.evdadex.wallet.menu");
		List<ResolveInfo> manifestIntents = packageManager.queryIntentActivities(startupIntent, 0);
		
		// Discount activities from other EVDADEX apps with XML filters
		int nbtn = manifestIntents.size();
		// Activities from other packages whose name starts with the wallet package prefix are
		// taken off the count, and skipped later. This package's own modules and those from
		// packages outside that prefix stay.
		for (ResolveInfo ri : manifestIntents)
		{
			try
			{
				if (ri.activityInfo.packageName.startsWith("com.evdadex.wallet"))
				{
					if (!ri.activityInfo.packageName.equalsIgnoreCase(thisName))
						nbtn--;
				}	
			}
			catch (Exception ex)
			{
			}
		}
		
		// Nothing to display
		if (nbtn <= 0)
			return;

		// Calcular numero de columnas
		int portraitIpl = (nbtn + 3) / 4;
		ipl = portraitIpl;
			
		// If landscape does make lines with a maximum of four columns
		if (landscape)
			ipl = nbtn - (nbtn - (nbtn / portraitIpl));

		// Check the override
		Resources res = getResources();
        String menuCols = res.getString(R.string.menu_cols);
        if (menuCols != null && menuCols.length() > 0)
            ipl = Integer.parseInt(menuCols);

        LinearLayout.LayoutParams layoutWeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		LinearLayout cuurentLine = null;
		in = 0;		// Controla en que item estamos
		nm = 0;		// Es el numero del item en la secuencia
		for (final ResolveInfo ri : manifestIntents)
		{
			try
			{
				// The same filter as the count above, so the layout places exactly the counted
				// entries unless building one of them throws.
				if (ri.activityInfo.packageName.startsWith("com.evdadex.wallet"))
				{
					if (!ri.activityInfo.packageName.equalsIgnoreCase(thisName))
						continue;
				}	
			}
			catch (Exception ex)
			{
				continue;
			}
			
			// Make new item template
			View button = null;
		    final ImageButton img;
		    TextView txt;
		    final Resources r;
		    String text;
		    int resid;
		    try
		    {
		    	// The button xml
				button = layoutInflater.inflate(R.layout.module_button, null);
	           	img = (ImageButton)button.findViewById(R.id.Button);
	           	txt = (TextView)button.findViewById(R.id.Text);
	           	
	           	// Dynamically loaded module module
	           	r = packageManager.getResourcesForApplication(ri.activityInfo.applicationInfo);
	           	
	           	// Find special overrided captions
	            // Match this to <intent-filter> declared in the manifest
	           	if (ri.nonLocalizedLabel != null && ri.nonLocalizedLabel.length() != 0)
	           		text = ri.nonLocalizedLabel.toString();	// 1 << intent-filter.android_label
	           	else if (ri.labelRes != 0)
	           		text = r.getString(ri.labelRes);  		// 2 << intent-filter.@string/----
	           	else
	           		text = null;
	           	// Label order: intent-filter label, then activity label, then application label.
	           	// At each level literal text comes before a string resource.
	           	if (text == null || text.length() == 0)
		           	if (ri.activityInfo.nonLocalizedLabel != null && ri.activityInfo.nonLocalizedLabel.length() != 0)
		           		text = ri.activityInfo.nonLocalizedLabel.toString();	// 3a << activity.android_label
		           	else if (ri.activityInfo.labelRes != 0)
		           		text = r.getString(ri.activityInfo.labelRes);  			// 3b << activity.@string/----
	           	if (text == null || text.length() == 0)
		           	if (ri.activityInfo.applicationInfo.nonLocalizedLabel != null && ri.activityInfo.applicationInfo.nonLocalizedLabel.length() != 0)
		           		text = ri.activityInfo.applicationInfo.nonLocalizedLabel.toString();	// 4a << application.android_label
		           	else if (ri.activityInfo.applicationInfo.labelRes != 0)
		           		text = r.getString(ri.activityInfo.applicationInfo.labelRes);  			// 4b << application.@string/----
				txt.setText(text);
				
				// Color scheme
				if (textColor != null)
					txt.setTextColor(textColor);

	           	// Find icon
				if (icons != null && icons.get(in + 1) != null)
				{
					// We are using preloaded button images
					img.setImageBitmap(icons.get(in + 1));
				}
				else
				{
					// Load from application resources: filter, activity, then application icon
					if (ri.icon != 0)
						resid = ri.icon;
					else if (ri.activityInfo.icon != 0)
						resid = ri.activityInfo.icon;
					else
						resid = ri.activityInfo.applicationInfo.icon;
					// Icon order: intent-filter, then activity, then application. A missing
					// drawable throws and the item is skipped.
					img.setImageDrawable(r.getDrawable(resid));
				}
	       		
	       		// Attach the item launcher
	       		View.OnClickListener launcherListener = new View.OnClickListener()
				{
					public void onClick(View v)
					{
                        // Starts the exact component that resolved, which may belong to another
                        // package.
                        String cName = ri.activityInfo.name;
                        String pName = ri.activityInfo.packageName;

                        // Activar el modulo
						start(pName, cName);
					}
				};
			    img.setOnClickListener(launcherListener);
				txt.setOnClickListener(launcherListener);

				if (portraitIpl <= 0)
				{
					buttons.addView(button, layoutWeight);
					continue;
				}
				else if (cuurentLine == null)
				{
					cuurentLine = new LinearLayout(this);
					cuurentLine.setOrientation(LinearLayout.HORIZONTAL);
					
				}
				
				cuurentLine.addView(button, layoutWeight);
	            
	            // Siguiente
				in++;
	            nm++;
	            if (nm >= ipl)
	            {
	                buttons.addView(cuurentLine, layoutWeight);
	                nm = 0;
	                cuurentLine = null;
	            }
	       	}
	       	catch (Exception ex)
	       	{
	       		// Ignore this item
	       		continue;
	       	}
		}
		
		// Mostrar la ultima linea residual
		if (nm != 0)
			buttons.addView(cuurentLine, layoutWeight);
	}
	
	/**
	 * Launches a module by explicit component with the menu action. Only one launch is allowed
	 * until onResume resets atHome, and any pending push extras go with this launch only.
	 */
	private void start(String pName, String cName)
	{
		try
		{
			// Only valid action at home
			if (!atHome)
				return;
			
			// Don't do anything if the credentials were changed
			if (credentialsChanged)
				return;
			
			// Disable base menu
            atHome = false;
            // Both button areas are disabled so that further taps do nothing while the module
            // starts.
            findViewById(R.id.buttonsLayout).setEnabled(false);
            findViewById(R.id.buttonsSubLayout).setEnabled(false);
            
            // Start new activity
    		PackageManager pm = getPackageManager();
    		final Intent mdxIntent = new Intent("com.evdadex.menu.action");
    		mdxIntent.setComponent(new ComponentName(pName, cName));
            if (LastPushDataName != null)
            {
                mdxIntent.putExtra("call.action", LastPushDataName);
                mdxIntent.putExtra("call.action.param", LastPushDataValue);
            }
            // Cleared whether or not the launch succeeds, so the extras never reach a second
            // module.
            LastPushDataName = null;
            LastPushDataValue = null;

    		// Start the activity only if it was found
            if (pm.resolveActivity(mdxIntent, PackageManager.MATCH_DEFAULT_ONLY) == null)
        		throw new Exception();
            // resolveActivity was checked first, so a component that cannot be resolved falls into
            // the catch instead of starting.
            startActivity(mdxIntent);
		}
    	catch (Exception e) 
    	{
    		// On failure the home screen becomes usable again.
    		atHome = true;
	        CloseSubMenu();
    	}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back first closes an open sub-menu. Only when none is shown does the key go on to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && findViewById(R.id.buttonsSubLayout).getVisibility() == View.VISIBLE)
        {
        	CloseSubMenu();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows and enables the main buttons and hides the sub-menu overlay. This undoes both the
     * pop-up mode and the single-panel mode.
     */
    private void CloseSubMenu()
    {
    	findViewById(R.id.buttonsLayout).setVisibility(View.VISIBLE);
    	findViewById(R.id.buttonsLayout).setEnabled(true);
        findViewById(R.id.buttonsSubLayout).setVisibility(View.GONE);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_main_app_menu, menu);
        
        // Skip the menu if there are no information specified
        MenuItem itm = menu.findItem(R.id.menu_help);
        // The help item is hidden when the welcome_splash resource is empty, and showHelp is then
        // cleared for ShowHelp.
        if (itm != null && "".equals(getString(R.string.welcome_splash)))
        {
        	itm.setVisible(false);
        	showHelp = false;
        }

        // Hide notifications item below API 33 or when already granted
        itm = menu.findItem(R.id.menu_notifications);
        if (itm != null)
        {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so the item is hidden
            // on older systems and once the permission is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                itm.setVisible(false);
            else
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                    itm.setVisible(false);
            }
        }
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        
        // Show the "Set shortcut" option only if a skin is loaded
        MenuItem itm = menu.findItem(R.id.menu_shortcut);
        // The shortcut option appears only when a skin is loaded, since setupShortut uses the
        // skin's icon.
        itm.setVisible(skinManager.hasSkin());
        
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_settings)
		{
			OpenSettings();
			return true;
		}
		if (item.getItemId() == R.id.menu_shortcut)
		{
			setupShortut();
			return true;
		}
        if (item.getItemId() == R.id.menu_notifications)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                tools.askPermission (this, Manifest.permission.POST_NOTIFICATIONS, 0);
            return true;
        }
		if (item.getItemId() == R.id.menu_help)
		{
			ShowHelp();
			return true;
		}
		if (item.getItemId() == R.id.menu_logout)
		{
            Logout();
			return true;
		}
		return false;
	}

	private void OpenWelcome()
	{
        Resources res = getResources();
        // The screen class is named by resource, and an empty or unknown name falls back to
        // Preferences. Request code 1 is used, and onActivityResult restarts the activity for any
        // result.
        String className = res.getString(R.string.welcome_class_name);
		Class<?> activityClass = Preferences.class;
        if (className != null && className.length() > 0)
        {
            try
            {
                activityClass = Class.forName(className);
            }
            catch (Exception e)
            {
            }
        }

		// Launch new activity
		Intent restoreIntent = new Intent(this, activityClass);
		restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(restoreIntent, 1);
	}
	
	private void OpenLogin()
	{
        Resources res = getResources();
        // Same lookup as OpenWelcome but with login_class_name. The result also restarts the
        // activity.
        String className = res.getString(R.string.login_class_name);
		Class<?> activityClass = Preferences.class;
        if (className != null && className.length() > 0)
        {
            try
            {
                activityClass = Class.forName(className);
            }
            catch (Exception e)
            {
            }
        }

		// Launch new activity
		Intent restoreIntent = new Intent(this, activityClass);
		restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(restoreIntent, 1);
	}
	
	private void OpenOffline()
	{
        Resources res = getResources();
        String className = res.getString(R.string.offline_class_name);
        // No screen opens when the name is empty or the class cannot be loaded. The caption then
        // shows the network error.
        if (className != null && className.length() > 0)
        {
            try
            {
                Class<?> activityClass = Class.forName(className);

		        // Launch new activity
		        Intent restoreIntent = new Intent(this, activityClass);
		        restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        startActivityForResult(restoreIntent, 1);
            }
            catch (Exception e)
            {
            }
        }
	}
	
	private void OpenSettings()
    {
        // Launch new activity
		Intent settingsIntent = new Intent(this, Preferences.class);
		// Started without a result. Changes to card_no or password reach onSharedPreferenceChanged
		// instead.
		startActivity(settingsIntent);
    }
	
	private void Logout()
	{
		try
		{
			// The password is cleared whether the server logout succeeds or fails.
			LoyaltyServer.Logout(new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>()
            {
				@Override
				public void onTaskCompleteSuccess(String result)
				{
					ClearPassword();
				}

				@Override
				public void onTaskFailed(Exception error)
				{
					ClearPassword();
				}
			});
		}
		catch (Exception ex)
		{
		}
	}

    private void ClearPassword()
    {
        // Clear password
        XmlResourceParser xml = getResources().getXml(R.xml.preferences_properties);
        // Only the password is cleared, so the restart finds it missing and opens the welcome
        // screen.
        MdxPreference.Editor editor = MdxPreference.getInstance(getApplication(), xml).edit();
        editor.putString("password", "");
        editor.apply(false);

        // Reinit Main Menu
        reboot (true);
    }

    private void reboot (boolean finish)
	{
		// false starts this activity with NEW_TASK and CLEAR_TOP. true also adds CLEAR_TASK, so
		// the task is emptied and a new instance starts the chain from scratch.
		if (!finish)
		{
			Intent intent = new Intent(this, MainAppMenu.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, MainAppMenu.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
		// Any result from a screen opened here restarts the activity. If it arrives while stopped,
		// the restart waits for onStart through credentialsChanged.
		if (started)
			reboot (true);
		else
        	credentialsChanged = true;
    }

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Any change that affects the application, kept until InitApplication runs
		credentialsChanged |= key.equals("card_no") || key.equals("password") || key.equals("merchant_id") || key.equals("proximity_watch");

		// Reload only when both credentials are set
        if ((key.equals("card_no") || key.equals("password")))
        {
            // A restart happens only when both card number and password are non-empty. Clearing
            // either value, e.g. through Logout, only flags the change.
            String strTmp;
            strTmp = sharedPreferences.getString("card_no", "");
            if (strTmp.equals(""))
                return;
            strTmp = sharedPreferences.getString("password", "");
            if (strTmp.equals(""))
                return;

            reboot (false);
        }
	}

    /**
     * Always asks for the notification permission on API 33 and later. The tutorial activity of
     * this package opens only when help is enabled and the tutorial action resolves.
     */
    private void ShowHelp()
    {
        try
        {
            // Ask for the notifications permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                tools.askPermission(this, Manifest.permission.POST_NOTIFICATIONS, 0);

            if (!showHelp)
                return;

            PackageManager pm = getPackageManager();
            Intent mdxIntent = new Intent();
            mdxIntent.setAction("com.evdadex.wallet.tutorial");
            mdxIntent.setPackage(getPackageName());
            if (pm.resolveActivity(mdxIntent, PackageManager.MATCH_DEFAULT_ONLY) == null)
                throw new Exception();

            startActivity(mdxIntent);
        }
        catch (Exception e)
        {
        }
    }
    
    private void setupShortut()
    {
    	// Check if the icon is loaded
    	Bitmap img = skinManager.getIcon();
    	
    	// Without a skin icon there is nothing to put on the shortcut.
    	if (img == null)
    		return;
    	
    	// An existing shortcut with the same title is removed first, then added again with the
    	// current icon.
    	try
    	{
	    	// Remove old container
    		desktop.shortcutDel(this, (String)getTitle());
    	
	        // Add the shortcut
	        desktop.shortcutAdd(this, (String)getTitle(), img);
	    }
    	catch (Exception ex)
    	{
    	}
    }

	/**
	 * Handles a "PUSH PRM" extra only when the menu is ready and the user is signed in. The extra
	 * is removed first so it is not handled again, then the promotions button is clicked with any
	 * value as the details parameter.
	 */
	private void CheckPushIntent(Intent intent)
	{
        try
        {
            if (allLoaded && logged)
            {
                // Check for Intent issued push notification
                String PushData = intent.getStringExtra("data");
                if (PushData != null && PushData.startsWith("PUSH PRM"))
                {
                    intent.removeExtra("data");

                    // Force a quick specials refresh
                    ItemLists.loadForce();

                    // Do the action
                    ImageButton img;
                    try {
                        // Offers
                        LinearLayout buttons = ((LinearLayout) findViewById(R.id.buttonsLayout));
                        View offersView = buttons.findViewWithTag("PROMOTIONSACTIVITY");
                        img = (ImageButton) offersView.findViewById(R.id.Button);
                        LastPushDataName = null;
                        // E.g. "PUSH PRM 42" gives the value "42" and the name "details". A bare
                        // "PUSH PRM" sets no extras, so the button opens the module without a
                        // target.
                        if (PushData.startsWith("PUSH PRM ")) {
                            LastPushDataValue = PushData.substring(9).trim();
                            if (LastPushDataValue.length() > 0)
                                LastPushDataName = "details";
                        }
                        // callOnClick runs the button's listener, which calls start and passes on
                        // the pending extras.
                        img.callOnClick();
                    } catch (Exception e) {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fetches the FS_STORES table, builds a list of store positions, saves it when it has changed
     * and hands it to GeoFences together with the proximity_watch setting. On any failure the last
     * saved list is used instead.
     */
    private void InitProximityLocations()
    {
        LoyaltyServer.GetTableData("FS_STORES", new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyDataTable>()
        {
            @Override
            public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyDataTable result)
            {
                try
                {
                    // Move hashed into a pure array
                    int count = result.getData().size();
                    LoyaltyServerModel.LoyaltyDataRow[] data = new LoyaltyServerModel.LoyaltyDataRow[count];
                    Iterator<Integer> keys = result.getData().keySet().iterator();
                    // Copies the rows in the key set's iteration order into an array of the same
                    // size.
                    for (int i = 0; keys.hasNext(); i++)
                    {
                        Integer ind = keys.next();
                        data[i] = result.getData().get(ind);
                    }

                    // Build locations string
                    LoyaltyServerModel.LoyaltyDataCols cols = result.getFields();
                    String value = "";
                    for (int i = 0; i < count; i++)
                    {
                        LoyaltyServerModel.LoyaltyDataRow row = data[i];
                        // Each row becomes "latitude longitude description" followed by a
                        // separator. Pipes in the description become spaces so that the separator
                        // stays unambiguous, e.g. two rows give "1.5 2.5 Store A|3.0 4.0 Store B".
                        value += row.get(cols.getIndex("latitude")).getValue().toString() + " " + row.get(cols.getIndex("longitude")).getValue().toString() + " " + row.getDisplayText("description", cols).replace("|", " ") + "|";
                    }
                    // Trim last separator
                    if (value.length() > 0)
                        value = value.substring(0, value.length() - 1);

                    // Get values
                    SharedPreferences prefs = MdxPreference.getInstance();
                    String sLocations = prefs.getString("proximity_locations", "");
                    boolean bLocations = prefs.getBoolean("proximity_watch", false);

                    // Only do it when new values are available
                    if (!sLocations.equals(value))
                    {
                        // Save locations
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("proximity_locations", value);
                        ed.commit();
                    }

                    // Start service
                    GeoFences.setupProximity(MainAppMenu.this, bLocations, value);
                }
                catch (Exception e)
                {
                    this.onTaskFailed(e);
                }
            }

            @Override
            public void onTaskFailed(Exception error)
            {
                // Keep last saved locations
                try
                {
                    SharedPreferences prefs = MdxPreference.getInstance();
                    String sLocations = prefs.getString("proximity_locations", "");
                    boolean bLocations = prefs.getBoolean("proximity_watch", false);
                    GeoFences.setupProximity(MainAppMenu.this, bLocations, sLocations);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * Sends a scanned or detected id to the server as a store query. It runs only when no other
     * query is in progress, and the indicator shows the busy tint until the query ends either way.
     */
    private void RequestServerCommand(String table, String id)
    {
        // Avoid processing multiple scans
        if (processingStoreQuery)
            return;

        // Reserve task
        processingStoreQuery = true;
        indicateTapStone();

        // Manage BEACONS: map them to a fixed store code
        if (table.equalsIgnoreCase("LOC") || (table.equalsIgnoreCase("NFC") && id.startsWith("id")))
        {
            // Location tap stones and NFC ids that begin with "id" are all sent as a QR query with
            // this one fixed code instead of their own id.
            id = "C42500107910";
            table = "QR";
        }

        // Server query
        LoyaltyServer.ProcessStoreQuery(this, table, id, 0, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>()
        {
            @Override
            public void onTaskCompleteSuccess(String result)
            {
                processingStoreQuery = false;
                indicateTapStone();
            }

            @Override
            public void onTaskFailed(Exception error)
            {
                processingStoreQuery = false;
                indicateTapStone();

                Toast.makeText(MainAppMenu.this, "Error:" + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same busy guard and indicator handling as RequestServerCommand, but it sends the command
     * through RPC to the "Local" target.
     */
    private void CallRPC(String command)
    {
        // Avoid processing multiple scans
        if (processingStoreQuery)
            return;

        // Reserve task
        processingStoreQuery = true;
        indicateTapStone();

        // Do the Server call
        RPC.call(this, "Local", command, -1, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>()
        {
            @Override
            public void onTaskCompleteSuccess(String result)
            {
                processingStoreQuery = false;
                indicateTapStone();
            }

            @Override
            public void onTaskFailed(Exception error)
            {
                processingStoreQuery = false;
                indicateTapStone();

                Toast.makeText(MainAppMenu.this, "Error:" + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Registered only through requestLocationRefresh, so a refreshed tap stone updates the
     * indicator without starting a server query.
     */
    class LocationRefreshCallback extends LocationService.LocationCallbackClass
    {
        @Override
        public void onNewTapStone(String id)
        {
            atTapStone = (id != null);
            indicateTapStone();
        }
    }

    /**
     * The tracking callback. New areas go to ItemLists, and reaching a tap stone starts a LOC
     * query, which RequestServerCommand maps to the fixed QR code.
     */
    class LocationCallback extends LocationService.LocationCallbackClass
    {
        @Override
        public void onNewArea(String id)
        {
            ItemLists.onNewArea(id);
        }

        @Override
        public void onNewTapStone(String id)
        {
            atTapStone = (id != null);
            indicateTapStone();
            if (atTapStone)
                RequestServerCommand("LOC", id);
        }
    }

    private void requestLocationRefresh()
    {
        // Does nothing before binding; onServiceConnected makes the same request once the service
        // exists.
        if (locationService != null)
            locationService.broadcast (locationRefreshCallback);
    }

    private void indicateTapStone()
    {
        // Idle: half-transparent green at a tap stone, and null elsewhere. Busy: green at full
        // strength (255) at a tap stone and dimmer (96) elsewhere, both at alpha 128.
        if (!processingStoreQuery)
            tools.showColorIndicator(getWindow(), atTapStone ? Color.argb(128, 0, 160, 0) : null);
        else
            tools.showColorIndicator(getWindow(), Color.argb(128, 0, atTapStone ? 255 : 96, 0));
    }

    private void CheckNFC(Intent intent)
    {
        String[] data = nfc.getValue(intent, "evdadex");
        // data holds the tag's command and argument. Dots in the command become '$' and a '$' is
        // appended, so "CMD.RPC.Foo" becomes "CMD$RPC$Foo$". The RPC string is then "Foo$"
        // followed by the URL-decoded argument. Other tags go to the store query as
        // "command:argument".
        if (data == null)
            return;

        // Normalize the command separators
        String cmd = data[0].replace('.', '$') + "$";

        // Check for RPC
        if (cmd.startsWith("CMD$RPC$"))
            CallRPC (cmd.substring(8) + URLDecoder.decode(data[1]));
        else
            RequestServerCommand ("NFC", data[0] + ":" + data[1]);
    }

    /**
     * The NFC adapter is fetched once and cached here; disableExclusiveNFC uses the same cached
     * value.
     */
    Object mAdapter = null;
    private void enableExclusiveNFC()
    {
        if (mAdapter == null)
            mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Turns on exclusive reading of tags for the "evdadex" type while this activity is in
        // front. onPause turns it off again.
        nfc.enableExclusive((NfcAdapter)mAdapter, this, "evdadex");
    }

    private void disableExclusiveNFC()
    {
        nfc.disableExclusive((NfcAdapter)mAdapter, this);
    }

    private void HideToolbar()
    {
    }

    private void ShowToolbar()
    {
    }
}
