/*
 * Shows one item's details in a pager whose pages are named by the "tabs" class names, with up to
 * three action buttons in a toolbar. On first creation the data comes from intent extras under the
 * "call.params." prefix. On recreation it comes from the saved Bundle. When an item id is given,
 * the extras become a fallback set, and UPC and FORM items are fetched from LoyaltyServer; a UPC
 * fetch waits up to 10 s for a GPS fix first. Every path ends in DisplayData, which fills the
 * toolbar and pushes the same data to every ItemDetailsFrame page. Back presses, page changes and
 * share clicks are forwarded to those frames.
 */
package com.evdadex.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.common.navigation.ActivityNavigation;
import com.evdadex.common.navigation.ActivityNavigationActionBar;
import com.evdadex.common.tools.BitmapLoader;
import com.evdadex.common.tools.ref;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ItemDetails extends FragmentActivity implements View.OnClickListener{

    /**
     * itemData and itemLabels are parallel arrays: the value at index i is shown under the label
     * at index i. They stay null until the shown data is known, and RetrieveItemData uses that
     * null to decide whether to fetch.
     */
    private Serializable[] itemData = null;
    private Serializable[] itemLabels = null;
    private String itemImageURL = null;

    /**
     * The fallback set is shown whenever a fetch fails. On first creation with an item id, the
     * intent's data, labels and image are moved here.
     */
    private Serializable[] defaultData = null;
    private Serializable[] defaultLabels = null;
    private String defaultImageURL = null;
    /**
     * When non-null, AppendDefaults adds a separator row with this text, followed by the fallback
     * rows whose labels the item does not already have.
     */
    private String appendDefaultsAs = null;

    private String itemID = null;
    private String itemType = null;

    /**
     * buttonCaptions, buttonActions and buttonData are parallel by index. Each button's tag holds
     * its index as a string, and onClick reads all three arrays at that index.
     */
    private String[] buttonCaptions = null;
    private String[] buttonActions = null;
    private String[] tabs = null;
    private Serializable[] buttonData = null;
    private boolean recreated = false;

    ViewPager viewPager = null;
    /**
     * Forwards page selection to onPageScroll, so each frame learns whether it is the visible one.
     */
    ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            onPageScroll(position);
        }
    };

    @Override
    public void onCreate(Bundle state) {

        // A restored activity is closed when no loyalty user name is stored. finish() does not
        // return early, so the setup below still runs.
        if (state != null) {
            if (!Credentials.LoyaltyServer.hasUserName()) {
                finish();
            }
        }

        super.onCreate(state);

        setContentView(R.layout.activity_item_details);

        recreated = (state != null);

        // These keys must match the ones written in onSaveInstanceState.
        if (recreated) {
            itemID = state.getString("item_id");
            itemType = state.getString("item_type");

            itemData = (Serializable[]) state.getSerializable("data");
            itemLabels = (Serializable[]) state.getSerializable("labels");
            itemImageURL = state.getString("imageURL");

            defaultData = (Serializable[]) state.getSerializable("default_data");
            defaultLabels = (Serializable[]) state.getSerializable("default_labels");
            defaultImageURL = state.getString("default_imageURL");
            appendDefaultsAs = state.getString("append_defaults");

            tabs = state.getStringArray("tabs");

            buttonCaptions = state.getStringArray("button_captions");
            buttonActions = state.getStringArray("button_actions");
            buttonData = (Serializable[]) state.getSerializable("button_data");

            setTitle(state.getString("title"));
            setSubTitle(state.getString("sub_title"));
        } else {
            // First creation: every extra uses the "call.params." prefix, which onClick also
            // produces from a button's HashMap data.
            itemID = getIntent().getStringExtra("call.params.item_id");
            itemType = getIntent().getStringExtra("call.params.item_type");

            itemData = (Serializable[]) getIntent().getSerializableExtra("call.params.data");
            itemLabels = (Serializable[]) getIntent().getSerializableExtra("call.params.labels");
            String imageId = getIntent().getStringExtra("call.params.image_id");
            // A non-empty image id takes precedence over an explicit image URL.
            if ((imageId != null) && imageId.length() > 0)
                itemImageURL = GetImageURL(imageId);
            else
                itemImageURL = getIntent().getStringExtra("call.params.image_url");

            appendDefaultsAs = getIntent().getStringExtra("call.params.append_data");

            // With an item id, the passed data becomes the fallback and the item fields are
            // cleared, so RetrieveItemData fetches fresh data. Without an id, the passed data is
            // shown directly.
            if (itemID != null) {
                defaultData = itemData;
                defaultLabels = itemLabels;
                defaultImageURL = itemImageURL;
                itemData = null;
                itemLabels = null;
                itemImageURL = null;
            }

            tabs = getIntent().getStringArrayExtra("call.params.tabs");

            buttonCaptions = getIntent().getStringArrayExtra("call.params.button_captions");
            buttonActions = getIntent().getStringArrayExtra("call.params.button_actions");
            buttonData = getIntent().getStringArrayExtra("call.params.button_data");

            setTitle(getIntent().getStringExtra("call.params.title"));
            setSubTitle(null);
        }

        // Without tabs a single ItemDetailsMain page is used. A tab starting with "@" is expanded
        // to this class name plus the rest, so "@Main" becomes "com.evdadex.tools.ItemDetailsMain".
        // Restored tabs are already expanded.
        if ((tabs == null) || (tabs.length == 0)) {
            tabs = new String[]{ItemDetailsMain.class.getName()};
        } else {
            for (int i = 0; i < tabs.length; ++i) {
                if (tabs[i].startsWith("@")) {
                    tabs[i] = getClass().getName() + tabs[i].substring(1);
                }
            }
        }

        // Must run before viewPager is read below, since DisplayItem, onBackPressed and
        // onPageScroll all cast its adapter to SectionsPagerAdapter.
        ActivityNavigationActionBar.SetupNavigation(this, R.id.pager, tabs, pageChangeListener);

        viewPager = (ViewPager) findViewById(R.id.pager);

        // The toolbar stays hidden until DisplayButtons gets captions.
        findViewById(R.id.Toolbar).setVisibility(View.GONE);

        // Display is immediate when there is no id, or when RetrieveItemData reports the data is
        // ready. Otherwise the fetch callback calls DisplayData. The post defers it past onCreate,
        // and DisplayItem reposts itself if the pager's fragments are still missing.
        if ((itemID == null) || RetrieveItemData()) {
            new Handler().post(new Runnable() {
                public void run() {
                    DisplayData(buttonCaptions, itemID, itemData, itemLabels, itemImageURL, itemType);
                }
            });
        }

        // Raises the share button above overlapping siblings in its parent.
        findViewById(R.id.buttonShare).bringToFront();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Both the current set and the fallback set are saved. After a restore, RetrieveItemData
        // sees a non-null itemData for UPC or FORM and skips the fetch. A fetch still pending at
        // save time leaves itemData null, so it restarts.
        state.putString("item_id", itemID);
        state.putString("item_type", itemType);

        state.putSerializable("data", itemData);
        state.putSerializable("labels", itemLabels);
        state.putString("imageURL", itemImageURL);

        state.putSerializable("default_data", defaultData);
        state.putSerializable("default_labels", defaultLabels);
        state.putString("default_imageURL", defaultImageURL);
        state.putString("append_defaults", appendDefaultsAs);

        state.putStringArray("tabs", tabs);

        state.putStringArray("button_captions", buttonCaptions);
        state.putStringArray("button_actions", buttonActions);
        state.putSerializable("button_data", buttonData);

        state.putString("title", getTitle().toString());
        state.putString("sub_title", getSubTitle());
    }

    @Override
    public void onDestroy() {
        // Shuts down bitmap loading tied to this activity before the base class tears it down.
        BitmapLoader.ShutDown(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The tag picks the index, for example tag "1" uses buttonActions[1] and buttonData[1]. A
        // missing tag, an index beyond the arrays or null arrays throws, and the catch turns the
        // click into a no-op.
        try {
            if (v instanceof Button) {
                PackageManager manager = getPackageManager();

                Intent i = new Intent();
                i.setAction(buttonActions[Integer.parseInt((String) v.getTag())]);
                // Limits resolution to activities inside this app's package.
                i.setPackage(getPackageName());
                int flags;
                // Reopening this same screen clears the stack above it without animation. Other
                // actions clear top and reuse a running instance.
                if (i.getAction().equals("com.evdadex.tools.item_details"))
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
                else
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                i.setFlags(flags);

                Serializable data = buttonData[Integer.parseInt((String) v.getTag())];
                // Each map entry becomes its own extra, for example key "item_id" becomes
                // "call.params.item_id", which onCreate reads. Any other value travels whole as
                // "call.params".
                if (data instanceof HashMap) {
                    Iterator keys = ((HashMap) data).keySet().iterator();
                    while (keys.hasNext()) {
                        Object key = keys.next();
                        i.putExtra("call.params." + key.toString(), (Serializable) ((HashMap) data).get(key));
                    }
                } else {
                    i.putExtra("call.params", data);
                }

                // Only when an activity resolves is it started and this one finished with
                // RESULT_OK. Otherwise the click does nothing.
                if (manager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(i);
                    // Called right after startActivity, this suppresses the transition animation
                    // for the reopen case.
                    if ((flags & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0)
                        overridePendingTransition(0, 0);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } catch (Exception e) {
            // nothing, just ignore
        }
    }

    private String GetImageURL(String itemID) {
        return LoyaltyServer.GetItemImageURL(itemID, 0, 0, -1);
    }

    private void ShowLoading() {
        // Shows the loading indicator; DisplayItem hides it again.
        findViewById(R.id.status).setVisibility(View.VISIBLE);
    }

    private void SetupButton(int idx, String[] captions) {
        // Views are found by their resource names "Btn<idx>" and "Div<idx>". The divider is
        // optional and null-checked, but the button must exist.
        Button button = (Button) findViewById(getResources().getIdentifier("Btn" + idx, "id", getPackageName()));
        View div = findViewById(getResources().getIdentifier("Div" + idx, "id", getPackageName()));

        // Buttons beyond the captions are hidden; for example, two captions show Btn0 and Btn1 and
        // hide Btn2.
        if (captions.length > idx) {
            button.setVisibility(View.VISIBLE);
            if (div != null) div.setVisibility(View.VISIBLE);
            button.setText(captions[idx]);
        } else {
            button.setVisibility(View.GONE);
            if (div != null) div.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when an asynchronous fetch was started, and its callback then calls
     * DisplayData. Returns true when the data can be shown now. PROMO and OTHER items show the
     * fallback set as is.
     */
    private boolean RetrieveItemData() {
        // Called only when itemID is non-null, and itemType must then be non-null too. Unknown
        // types fall through and return true with itemData unchanged.
        if (itemType.equals("UPC")) {
            // A UPC item without an image gets one built from its id.
            if (itemImageURL == null) itemImageURL = GetImageURL(itemID);
            if (itemData == null) {
                ShowLoading();
                RetrieveUPCLocationData(itemID);
                return false;
            }
        } else if (itemType.equals("PROMO") || itemType.equals("OTHER")) {
            itemData = defaultData;
            itemLabels = defaultLabels;
            itemImageURL = defaultImageURL;
        } else if (itemType.equals("FORM")) {
            if (itemData == null) {
                ShowLoading();
                RetrieveFormData(itemID);
                return false;
            }
        }

        return true;
    }

    /**
     * Requires itemData, itemLabels and the fallback arrays to be non-null, and itemData to be at
     * least as long as itemLabels. Example: labels [Name, Price] with fallback labels [Price,
     * Store] become [Name, Price, null, Store]. The matching data is the two values, then
     * appendDefaultsAs, then the Store value.
     */
    private void AppendDefaults() {
        ArrayList<Serializable> data = new ArrayList<Serializable>();
        ArrayList<Serializable> labels = new ArrayList<Serializable>();

        for (int j = 0; j < itemLabels.length; ++j) {
            data.add(itemData[j]);
            labels.add(itemLabels[j]);
        }

        // The separator row carries the appendDefaultsAs text under a null label.
        data.add(appendDefaultsAs);
        labels.add(null);

        for (int i = 0; i < defaultLabels.length; ++i) {
            // Duplicates are matched with equals against every label collected so far, so a
            // fallback row is dropped when the item already has that label.
            if (!labels.contains(defaultLabels[i])) {
                data.add(defaultData[i]);
                labels.add(defaultLabels[i]);
            }
        }

        itemData = new Serializable[data.size()];
        itemLabels = new Serializable[labels.size()];

        for (int i = 0; i < itemData.length; ++i) itemData[i] = data.get(i);
        for (int i = 0; i < itemLabels.length; ++i) itemLabels[i] = labels.get(i);
    }

    /**
     * Concatenates the lists onto the current arrays. Callers pass lists of equal size so values
     * and labels stay aligned.
     */
    private void AppendData(ArrayList<Serializable> labels, ArrayList<Serializable> data) {
        Serializable[] newItemData = new Serializable[itemData.length + data.size()];
        Serializable[] newItemLabels = new Serializable[itemLabels.length + labels.size()];

        System.arraycopy(itemData, 0, newItemData, 0, itemData.length);
        System.arraycopy(itemLabels, 0, newItemLabels, 0, itemLabels.length);

        for (int i = 0; i < data.size(); ++i) {
            newItemData[itemData.length + i] = data.get(i);
        }
        for (int i = 0; i < labels.size(); ++i)
            newItemLabels[itemLabels.length + i] = labels.get(i);

        itemData = newItemData;
        itemLabels = newItemLabels;
    }

    /**
     * Created with the activity on the main thread; it runs the 10 s location timeout.
     */
    final Handler handler = new Handler();

    /**
     * pendingLocation holds the best fix above 50 m seen so far, and processingLocation is true
     * while a fix is awaited. The listener and the timeout share both and synchronize on
     * pendingLocation.
     */
    final ref<Location> pendingLocation = new ref<Location>();
    final ref<Boolean> processingLocation = new ref<Boolean>(false);
    private void RetrieveUPCLocationData(final String upc) {
        // A second request while one is waiting is ignored.
        if (processingLocation.value) return;

        pendingLocation.value = null;
        processingLocation.value = true;

        try {
            final LocationManager locManager =
                    (LocationManager) getSystemService(LOCATION_SERVICE);

            final LocationListener locListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    synchronized (pendingLocation) {
                        if (processingLocation.value) {
                            // Accept this fix when it has no accuracy or is within 50 m; when it is
                            // no more accurate than the fix already held, settle on the one held.
                            // Otherwise keep it as the fallback for the timeout. Clearing
                            // processingLocation under the lock makes sure RetrieveUPCData is called
                            // only once.
                            if (!location.hasAccuracy() ||
                                    (location.getAccuracy() <= 50) ||
                                    ((pendingLocation.value != null) &&
                                            (pendingLocation.value.getAccuracy() <= location.getAccuracy()))) {
                                try {
                                    locManager.removeUpdates(this);
                                } catch (Exception e) {}
                                processingLocation.value = false;
                                // A fix over 50 m only gets here when the held fix is at least as
                                // accurate, so the held one is sent. For example, held 80 m and
                                // new 120 m sends the 80 m fix. A fix without accuracy reports 0.0
                                // and is sent itself.
                                RetrieveUPCData(upc, location.getAccuracy() > 50 ? pendingLocation.value : location);
                            } else {
                                pendingLocation.value = location;
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            try {
                // Asks GPS for updates at intervals of at least 100 ms and 1 m. A
                // SecurityException reaches the outer catch, which fetches without a location.
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locListener);
            } catch (SecurityException e) {
                throw e;
            }

            // After 10 s the listener is removed. If no fix was accepted yet, the best pending one
            // is sent, possibly null.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (pendingLocation) {
                        try {
                            locManager.removeUpdates(locListener);
                        } catch (Exception e) {}
                        if (processingLocation.value) {
                            processingLocation.value = false;
                            RetrieveUPCData(upc, pendingLocation.value);
                        }
                    }
                }
            }, 1000 * 10);
        } catch (Exception e) {
            // Any failure in the setup still fetches the item, just without a location.
            processingLocation.value = false;
            RetrieveUPCData(upc, null);
        }
    }

    private void RetrieveUPCData(String upc, Location loc) {
        // A missing location is sent as latitude and longitude 0.
        LoyaltyServer.GetItemByLocation(upc,
                ((loc != null) ? loc.getLatitude() : 0),
                ((loc != null) ? loc.getLongitude() : 0),
                new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyItem>() {
                    @Override
                    public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyItem result) {
                        try {
                            // An id of 0 or less counts as not found and falls back through
                            // onTaskFailed.
                            if (result.getId() <= 0) throw new Exception();

                            // The price shows the group only from 2 upward, for example group 3
                            // gives "3 for " followed by the price. Size joins unisize and measure
                            // id, trimmed.
                            itemData = new Serializable[]{result.getDescription(),
                                    (result.getRet_group() < 2)
                                            ? result.getRet_priceF()
                                            : result.getRet_group() + " for " + result.getRet_priceF(),
                                    (("" + result.getMeasure_id()).length() != 0)
                                            ? (result.getUnisize() + " " + result.getMeasure_id()).trim()
                                            : "",
                                    result.getUpc_no()
                            };
                            // Four labels, one per value above.
                            itemLabels = new String[]{"Name", "Price", "Size", "Item#"};

                            // The fallback block is added before the store and promotion rows, so
                            // those come after it.
                            if (appendDefaultsAs != null) AppendDefaults();

                            ArrayList<Serializable> labels = new ArrayList<Serializable>();
                            ArrayList<Serializable> data = new ArrayList<Serializable>();

                            if (result.getDataStore() != null && result.getDataStore().length() > 0) {
                                labels.add("Store");
                                data.add(result.getDataStore());
                            }

                            ArrayList<LoyaltyServerModel.LoyaltyPromotion> promos = result.getPromos();
                            if (promos != null && promos.size() > 0) {
                                // A header row under a null label, then per promotion its title
                                // and offer labeled "!" and its description under a null label.
                                labels.add(null);
                                data.add("Promotions & Coupons:");
                                for (LoyaltyServerModel.LoyaltyPromotion promo : promos) {
                                    labels.add("!"); data.add(promo.getTitle());
                                    labels.add("!"); data.add(promo.getOffer());
                                    labels.add(null); data.add(promo.getDescription());
                                }
                            }
                            if (data.size() > 0) AppendData(labels, data);

                            // On success the toolbar keeps the captions passed in the intent.
                            DisplayData(buttonCaptions, itemID, itemData, itemLabels, itemImageURL, itemType);
                        } catch (Exception e) {
                            onTaskFailed(null);
                        }
                    }
                    @Override
                    public void onTaskFailed(Exception e) {
                        // On failure the fallback set is shown, still with the intent's captions.
                        DisplayData(buttonCaptions, itemID, defaultData, defaultLabels, defaultImageURL, itemType);
                    }
                }
        );
    }

    private void RetrieveFormData(String firstFormId) {
        final Activity fActivity = this;
        // firstFormId must be a decimal integer, because it is parsed before the call.
        LoyaltyServer.ProcessApplicationForm(Integer.parseInt(firstFormId), "",
                new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyDataForm>() {
                    @Override
                    public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyDataForm result) {
                        try {
                            ArrayList<Serializable> data = new ArrayList<Serializable>();
                            ArrayList<Serializable> labels = new ArrayList<Serializable>();
                            ArrayList<Integer> field_ids = new ArrayList<Integer>();
                            // Only visible fields get a label. Numeric fields get ">" and custom
                            // fields a "~" in front of that, so a custom currency field "Total"
                            // becomes "~>Total". field_ids keeps the same order for reading rows.
                            for (Integer field_id : result.getFields().keySet()) {
                                LoyaltyServerModel.LoyaltyFieldDesc field = result.getFields().get(field_id);
                                if (field.isVisible()) {
                                    String label = field.getDisplayLabel();
                                    if (field.isCurrency() || field.isFloat() || field.isInteger())
                                        label = ">" + label;
                                    if (field.isCustom()) label = "~" + label;
                                    labels.add(label);
                                    field_ids.add(field_id);
                                }
                            }

                            // In a grid view, each row becomes one Serializable[] of display texts
                            // in field order. Otherwise only the first row is added, as one value
                            // per label, and the loop breaks.
                            for (Integer row_id: result.getData().keySet()) {
                                Serializable[] fields = (result.getView().isGrid()) ? new Serializable[field_ids.size()] : null;
                                int i = 0;

                                LoyaltyServerModel.LoyaltyDataRow row = result.getData().get(row_id);
                                for (Integer field_id : field_ids) {
                                    LoyaltyServerModel.LoyaltyDataField field = row.get(field_id);
                                    // Each value is formatted with the field descriptor looked up
                                    // by that field's own id.
                                    String display = field.getDispayText(result.getFields().get(field.getID()));

                                    if (!result.getView().isGrid())
                                        data.add(display);
                                    else
                                        fields[i] = display;
                                    ++i;
                                }

                                if (!result.getView().isGrid()) break;

                                data.add(fields);
                            }

                            itemData = new Serializable[data.size()];
                            itemLabels = new Serializable[labels.size()];

                            for (int i = 0; i < itemData.length; ++i) itemData[i] = data.get(i);
                            for (int i = 0; i < itemLabels.length; ++i) itemLabels[i] = labels.get(i);

                            if (appendDefaultsAs != null) AppendDefaults();

                            // The toolbar is rebuilt from the form's buttons. Each reopens this
                            // screen as a FORM with its own form id, the current title and the
                            // same fallback set. onClick flattens the map into the call.params
                            // extras, and the new instance reads them. Only three are shown.
                            buttonCaptions = new String[result.getView().getButtons().size()];
                            buttonActions = new String[result.getView().getButtons().size()];
                            buttonData = new Serializable[result.getView().getButtons().size()];

                            int buttonNo = 0;
                            for (Integer formId : result.getView().getButtons().keySet()) {
                                buttonCaptions[buttonNo] = result.getView().getButtons().get(formId);
                                buttonActions[buttonNo] = "com.evdadex.tools.item_details";
                                HashMap<String, Serializable> indata = new HashMap<String, Serializable>();
                                indata.put("title", getTitle().toString());
                                indata.put("item_id", Integer.toString(formId));
                                indata.put("item_type", "FORM");
                                indata.put("data", defaultData);
                                indata.put("labels", defaultLabels);
                                buttonData[buttonNo++] = indata;
                            }
                            DisplayData(buttonCaptions, itemID, itemData, itemLabels, itemImageURL, itemType);

                            // The form's title replaces the current one only when it is non-empty.
                            // The subtitle is always replaced, and hidden when empty.
                            String toolTitle = result.getView().getTitle();
                            if ((toolTitle != null) && (toolTitle.length() > 0))
                                fActivity.setTitle(toolTitle);
                            ((ItemDetails) fActivity).setSubTitle(result.getView().getSubTitle());
                        } catch (Exception e) {
                            // Any parse failure shows the fallback set with no buttons.
                            onTaskFailed(e);
                        }
                    }
                    @Override
                    public void onTaskFailed(Exception e) {
                        // Null captions make DisplayButtons hide the toolbar.
                        DisplayData(null, itemID, defaultData, defaultLabels, defaultImageURL, itemType);
                    }
                }
        );
    }

    private void DisplayData(String[] captions, String id, Serializable[] data, Serializable[] labels, String imageURL, String type) {
        DisplayButtons(captions);
        DisplayItem(id, data, labels, imageURL, type);
    }

    private void DisplayButtons(String[] captions) {
        // Null captions make the toolbar INVISIBLE, which keeps its space, unlike the GONE set in
        // onCreate. At most the first three captions are used.
        if (captions != null) {
            findViewById(R.id.Toolbar).setVisibility(View.VISIBLE);
            for (int i = 0; i < 3; ++i) SetupButton(i, captions);
        } else {
            findViewById(R.id.Toolbar).setVisibility(View.INVISIBLE);
        }
    }

    protected void setSubTitle(String title) {
        // The subtitle view is optional. An empty or null title hides it.
        View toolSubTitle = findViewById(R.id.SubTitle);
        if ((toolSubTitle != null) && toolSubTitle instanceof TextView) {
            ((TextView) toolSubTitle).setText(title);
            toolSubTitle.setVisibility(((title != null) && (title.length() > 0))
                    ? View.VISIBLE : View.GONE);
        }
    }

    protected String getSubTitle() {
        // Returns the shown text as a string, or null when there is no subtitle view.
        View toolSubTitle = findViewById(R.id.SubTitle);
        if ((toolSubTitle != null) && toolSubTitle instanceof TextView) {
            return String.valueOf(((TextView) toolSubTitle).getText());
        }
        return null;
    }

    private void DisplayItem(final String id, final Serializable[] data, final Serializable[] labels, final String imageURL, final String type) {
        // Hides the loading indicator shown by ShowLoading.
        findViewById(R.id.status).setVisibility(View.GONE);

        try {
            ActivityNavigation.SectionsPagerAdapter adapter = (ActivityNavigation.SectionsPagerAdapter) viewPager.getAdapter();
            // Pager fragments may not exist yet. While position 0 has none, the call is reposted
            // to a later turn of the main loop and retried.
            if ((adapter.getCount() > 0) && (adapter.getPositionItem(viewPager, 0) == null)) {
                // Try again after initialization
                new Handler().post(new Runnable() {
                    public void run() {
                        DisplayItem(id, data, labels, imageURL, type);
                    }
                });
                return;
            }

            // Every ItemDetailsFrame gets the same data.
            for (int i = 0; i < adapter.getCount(); ++i) {
                Fragment fragment = adapter.getPositionItem(viewPager, i);
                if (fragment instanceof ItemDetailsFrame) {
                    ((ItemDetailsFrame) fragment).DisplayItem(id, data, labels, imageURL, type);
                }
            }

            // With a single page no selection event fires, so page 0 is marked visible here.
            if (adapter.getCount() == 1) {
                onPageScroll(0);
            }
        } catch (Exception e) {
            // nothing, just ignore
        }
    }

    @Override
    public void onBackPressed() {
        // Frames are asked in order, and the loop stops at the first one that returns false. The
        // activity closes only when all frames return true, or none exist. Any exception falls
        // back to the default back behavior.
        boolean handled = true;
        try {
            ActivityNavigation.SectionsPagerAdapter adapter = (ActivityNavigation.SectionsPagerAdapter) viewPager.getAdapter();
            for (int i = 0; i < adapter.getCount(); ++i) {
                if (!handled) break;

                Fragment fragment = adapter.getPositionItem(viewPager, i);
                if (fragment instanceof ItemDetailsFrame) {
                    handled = handled && ((ItemDetailsFrame) fragment).onBackPressed();
                }
            }

            if (!handled) return;
            super.onBackPressed();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    private void onMenu() {
        try {
            ActivityNavigation.SectionsPagerAdapter adapter = (ActivityNavigation.SectionsPagerAdapter) viewPager.getAdapter();
            // Only the pager's current primary fragment receives the menu call.
            Fragment fragment = adapter.getPrimaryItem();
            if (fragment instanceof ItemDetailsFrame) {
                ((ItemDetailsFrame) fragment).onMenu();
            }
        } catch (Exception e) {
        }
    }

    private void onPageScroll(int visibleFragment) {
        try {
            ActivityNavigation.SectionsPagerAdapter adapter = (ActivityNavigation.SectionsPagerAdapter) viewPager.getAdapter();

            // Each frame is told whether its index is the selected one.
            for (int i = 0; i < adapter.getCount(); ++i) {
                Fragment fragment = adapter.getPositionItem(viewPager, i);
                if (fragment instanceof ItemDetailsFrame) {
                    ((ItemDetailsFrame) fragment).onFragmentVisible(i == visibleFragment);
                }
            }
        } catch (Exception e) {
        }
    }

    public void onShareClick(final View v) {
        // The button is dimmed and disabled so repeated taps are ignored. onMenu then runs on a
        // later turn of the main loop, after which the button is restored even if onMenu throws.
        v.setAlpha(0.25f);
        v.setEnabled(false);

        v.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onMenu();
                } catch (Exception e) {

                }

                v.setAlpha(1.0f);
                v.setEnabled(true);
            }
        });
    }
}
