/*
 * Opens the item details screen with intents built like those of the lists, Scan and the deals. It
 * checks the table of labels and values, the tabs and their pages, the list buttons and sharing.
 * details builds the intent from label, data and tab arrays, and rows reads a TableLayout back as
 * text. scannedItem signs in, opens a UPC item with four tabs and two list buttons, and feeds in a
 * GPS fix. Item data comes from the server that StandIn.start starts, whose host also forms the
 * catalog URLs.
 */
package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evdadex.Host;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.MdxPreference;
import com.evdadex.common.navigation.ActivityNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;

import standin.StandIn;

/** J22 and J30: the item details screen, as the lists, Scan and the menu open it, and its share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemDetailsTest {

    static final String UPC = "071234000067"; // Ground Beef 80/20 in the stand-in's data

    /** A returning customer's device, its settings applied as the sign-in applies them. */
    static void signedIn() throws Exception {
        // Credentials.LoyaltyServer.Init applies the saved settings directly, without going
        // through the menu.
        Host.saved("4210000001", "1234");
        Credentials.LoyaltyServer.Init(RuntimeEnvironment.getApplication(), MdxPreference.getInstance());
    }

    /**
     * Labels and data are parallel arrays, one label per value; tabs are either @ names or
     * fragment class names, as the tests below pass them.
     */
    static Intent details(String type, String id, Serializable[] labels, Serializable[] data, String... tabs) {
        Intent intent = new Intent("com.evdadex.tools.item_details");
        intent.putExtra("call.params.title", "Item Details");
        intent.putExtra("call.params.item_id", id);
        intent.putExtra("call.params.item_type", type);
        intent.putExtra("call.params.labels", labels);
        intent.putExtra("call.params.data", data);
        intent.putExtra("call.params.tabs", tabs);
        return intent;
    }

    /** The texts of a table's rows, one line per row, its cells joined by a space. */
    static String rows(ViewGroup table) {
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            String line = "";
            // Each cell is prefixed with a space and the line is trimmed, so a one-cell row gives
            // only its text; every row ends with a newline.
            for (int c = 0; c < row.getChildCount(); c++)
                line += " " + ((TextView) row.getChildAt(c)).getText();
            text.append(line.trim()).append("\n");
        }
        return text.toString();
    }

    /** The item as Scan opens it (placeholder data, four tabs, the list buttons), with a GPS fix near store 1. */
    static ItemDetails scannedItem() throws Exception {
        signedIn();
        // The only label is UPC, with the code as its value; the screen fetches the rest of the
        // item from the server.
        Intent intent = details("UPC", UPC, new String[]{"UPC"}, new String[]{UPC}, "@Main", "@Facts", "@Images", "@Nutritions");
        // Captions, actions and data are parallel: button i starts action i with the call.params
        // extra set to data i, as the first test checks for button 0.
        intent.putExtra("call.params.button_captions", new String[]{"To Shoplist", "To Wishlist"});
        intent.putExtra("call.params.button_actions", new String[]{"com.evdadex.shopper.lists", "com.evdadex.shopper.lists"});
        intent.putExtra("call.params.button_data", new String[]{"action=add;list=100;type=22;upc=" + UPC, "action=add;list=100;type=21;upc=" + UPC});
        ItemDetails item = Robolectric.buildActivity(ItemDetails.class, intent).setup().get();
        // The fix has the same coordinates as the store geo link checked in MerchantDetailsTest.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0052);
        fix.setLongitude(-75.0031);
        fix.setAccuracy(10);
        shadowOf((LocationManager) item.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
        // The image container turning visible is taken as the sign that the server's data has
        // arrived.
        Host.waitFor(() -> item.findViewById(R.id.image_cont) != null && item.findViewById(R.id.image_cont).getVisibility() == View.VISIBLE);
        return item;
    }

    @Test
    public void aScannedItemShowsTheServersDataAndTheCatalogsPages() throws Exception {
        ItemDetails item = scannedItem();
        // The catalog pages are served on port 8521 of the host that StandIn.start returns.
        String catalog = "http://" + StandIn.start() + ":8521/";
        // Labelled rows read as "Label: value", while the promotion's three lines appear as rows
        // without a label.
        assertEquals("Name: Ground Beef 80/20\nPrice: $5.49\nSize: 1 LB\nItem#: " + UPC + "\n"
                        + "Store: Maple Grove Market, 100 Main Street, Maple Grove\nPromotions & Coupons:\n"
                        + "Ground Beef\nSave $1.50\nSave $1.50 per pound of 80/20 Ground Beef.\n",
                rows((TableLayout) item.findViewById(R.id.table)));

        // each tab loads when it is chosen: Facts and Nutritions the catalog's pages, Images its six faces
        ViewPager pager = item.findViewById(R.id.pager);
        // Page 1 is Facts and page 3 is Nutritions, in the order the tabs were passed; idling runs
        // the page's load before its WebView URL is read.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(catalog + "info?upc=" + UPC + "&theme=D", shadowOf((WebView) pager.getChildAt(1).findViewById(R.id.webView)).getLastLoadedUrl());
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(catalog + "nutrition?upc=" + UPC, shadowOf((WebView) pager.getChildAt(3).findViewById(R.id.webView)).getLastLoadedUrl());
        pager.setCurrentItem(2);
        // The images page is ready once its layout shows and its progress bar is hidden.
        View images = pager.getChildAt(2);
        Host.waitFor(() -> images.findViewById(R.id.layout).getVisibility() == View.VISIBLE
                && images.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        // of the two image views the one in front shows the face (a face that came before the front one turned the views)
        View image1 = images.findViewById(R.id.image1), image2 = images.findViewById(R.id.image2);
        ViewGroup faces = (ViewGroup) image1.getParent();
        // A later child draws on top, so the view with the higher index is the one in front.
        ImageView shown = (ImageView) (faces.indexOfChild(image1) > faces.indexOfChild(image2) ? image1 : image2);
        Bitmap front = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(0xFFD32F2F, front.getPixel(front.getWidth() / 2, front.getHeight() / 2)); // the stand-in's front face

        // a list button hands the item to the shopping list and closes the screen
        item.findViewById(R.id.Btn0).performClick();
        // The button's intent carries the list action and data given in scannedItem's button
        // arrays.
        Intent toList = shadowOf(item).getNextStartedActivity();
        assertEquals("com.evdadex.shopper.lists", toList.getAction());
        assertEquals("action=add;list=100;type=22;upc=" + UPC, toList.getStringExtra("call.params"));
        assertTrue(item.isFinishing());
    }

    @Test
    public void shareHandsOnTheDetailsTextAndImage() throws Exception {
        // External storage is reported mounted for the image file that the share attaches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ItemDetails item = scannedItem();
        // Called directly with the share button's view; one second of main-looper time lets the
        // file be written and the share start.
        item.onShareClick(item.findViewById(R.id.buttonShare));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent share = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Name: Ground Beef 80/20\nPrice: $5.49\n"));
        assertEquals("Ground Beef 80/20", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream must point to a file that exists and is not empty.
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void aDealShowsItsDataAndAMemoItsOwn() throws Exception {
        // a deal of the coupons list (list 110), with the tab that coupon_details_class_name names
        ItemDetails deal = Robolectric.buildActivity(ItemDetails.class, details("PROMO", "7",
                new String[]{"!", "!Savings", "Terms", "Category", "Promo code", "!Status", null},
                new String[]{"Bagels 6 pack", "Save $1.00", "One per visit", "Bakery", "7", "Not selected", "Limit one"},
                "com.evdadex.tools.CouponDetailsMain")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The bare "!" label and the null label leave their values alone on a row, while
        // "!Savings" and "!Status" show without the "!".
        assertEquals("Bagels 6 pack\nSavings: Save $1.00\nTerms: One per visit\nCategory: Bakery\nPromo code: 7\nStatus: Not selected\nLimit one\n",
                rows((TableLayout) deal.findViewById(R.id.table)));

        // a memo of the shopping list (type 31, sent as OTHER) shows the data the list gave
        ItemDetails memo = Robolectric.buildActivity(ItemDetails.class, details("OTHER", "0",
                new String[]{"Name", "Quantity", "Notes"}, new String[]{"Birthday candles", "2", "blue"},
                "@Main", "@Facts", "@Images", "@Nutritions")).setup().get();
        // Each label and value pair becomes one row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Name: Birthday candles\nQuantity: 2\nNotes: blue\n", rows((TableLayout) memo.findViewById(R.id.table)));
    }

    @Test
    public void tabsFollowTheirPagesPastAPageWithoutATitle() throws Exception {
        // The middle page is a plain Fragment class name, which gets a page but no title.
        ItemDetails memo = Robolectric.buildActivity(ItemDetails.class, details("OTHER", "0",
                new String[]{"Name"}, new String[]{"Birthday candles"},
                "@Main", "androidx.fragment.app.Fragment", "@Facts")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar tabs = memo.getActionBar();
        ViewPager pager = memo.findViewById(R.id.pager);
        assertEquals(2, tabs.getTabCount());	// the page in the middle has no title, so no tab
        // Page 2 is Facts, so past the untitled page the tab index is one less than the page
        // index.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Facts", tabs.getSelectedTab().getText());
        // The page now shown must be marked as visible to the user.
        assertTrue(((ActivityNavigation.SectionsPagerAdapter) pager.getAdapter()).getPrimaryItem().getUserVisibleHint());
        // Selecting tab 0 and then tab 1 must move the pager to page 2, the Facts page, not to
        // page 1.
        tabs.selectTab(tabs.getTabAt(0));
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aGridRowLongerThanItsHeadersAndATileCellWithoutValueAreShown() throws Exception {
        // The one data entry is a String array, shown as a grid row; its three cells appear under
        // a single Date header.
        ItemDetails grid = Robolectric.buildActivity(ItemDetails.class, details("PROMO", "7", new String[]{"Date", null},
                new Serializable[]{new String[]{"Jan 1", "Coffee", "150"}}, "@Main")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Date\nJan 1 Coffee 150\n", rows((TableLayout) grid.findViewById(R.id.table)));

        // Here the rows become tiles in R.id.flow, one per data entry; the Coffee row, whose
        // second value is null, still gets a tile showing "Reward: Coffee".
        ItemDetails tiles = Robolectric.buildActivity(ItemDetails.class, details("PROMO", "7", new String[]{"Reward", "~Cost"},
                new Serializable[]{new String[]{"Coffee", null}, new String[]{"Tea", "CTR$TAG$120|points"}}, "@Main")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup flow = tiles.findViewById(R.id.flow);
        assertEquals(2, flow.getChildCount());
        assertEquals("Reward: Coffee", ((TextView) flow.getChildAt(0).findViewById(R.id.value)).getText().toString());
    }
}
