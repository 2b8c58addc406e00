package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;

/** J22: the item details screen, as the lists, Scan and the menu open it. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailsTest {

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

    /** The texts of a table's rows, one line per row, cells joined by a space. */
    static String rows(ViewGroup table) {
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                text.append(c > 0 ? " " : "").append(((TextView) row.getChildAt(c)).getText());
            text.append("\n");
        }
        return text.toString();
    }

    @Test
    public void aDealShowsItsDataAndAMemoItsOwn() {
        // a deal of the coupons list (list 110), with the tab that coupon_details_class_name names
        ItemDetails deal = Robolectric.buildActivity(ItemDetails.class, details("PROMO", "7",
                new String[]{"!", "!Savings", "Terms", "Category", "Promo code", "!Status"},
                new String[]{"Bagels 6 pack", "Save $1.00", "One per visit", "Bakery", "7", "Not selected"},
                "com.evdadex.tools.CouponDetailsMain")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" Bagels 6 pack\n Save $1.00\n One per visit\n Category: Bakery\n Promo code: 7\n Status: Not selected\n",
                rows((TableLayout) deal.findViewById(R.id.table)));

        // a memo of the shopping list (type 31, sent as OTHER) shows the data the list gave
        ItemDetails memo = Robolectric.buildActivity(ItemDetails.class, details("OTHER", "0",
                new String[]{"Name", "Quantity", "Notes"}, new String[]{"Birthday candles", "2", "blue"},
                "@Main", "@Facts", "@Images", "@Nutritions")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Name: Birthday candles\nQuantity: 2\nNotes: blue\n", rows((TableLayout) memo.findViewById(R.id.table)));
    }
}
