/*
 * Checks server-driven forms. The open helper builds an ItemDetails screen from an intent, waits
 * until its status view is gone and its table and flow together have at least one child, then
 * idles a second so views get their sizes. The test follows the loyalty entry screen to the
 * account form, reads its rows and buttons, clicks the first button and opens the rewards form
 * from the intent that click starts.
 */
package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evdadex.Host;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J14: a server form shows the server's fields, and its buttons open the next form. */
@RunWith(RobolectricTestRunner.class)
public class ServerFormsTest {

    /**
     * Table and flow counts are summed, so a form that fills only one of them still counts as
     * loaded; the flow null check comes first, before its count is read.
     */
    static ItemDetails open(Intent intent) throws Exception {
        ItemDetails form = Robolectric.buildActivity(ItemDetails.class, intent).setup().get();
        Host.waitFor(() -> form.findViewById(R.id.status).getVisibility() == View.GONE && form.findViewById(R.id.flow) != null
                && ((ViewGroup) form.findViewById(R.id.table)).getChildCount() + ((ViewGroup) form.findViewById(R.id.flow)).getChildCount() > 0);
        // Without this idle the tiles have no size yet, and the cost tag's height check in the
        // rewards form would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // laid out
        return form;
    }

    @Test
    public void theLoyaltyFormShowsTheCustomersFieldsAndOpensTheRewardsForm() throws Exception {
        ItemDetailsTest.signedIn();
        // Only created, not set up: the intent it starts during create is read next and passed to
        // open.
        Activity menuButton = Robolectric.buildActivity(ServerFormFS.class).create().get();
        ItemDetails form = open(shadowOf(menuButton).getNextStartedActivity());
        assertEquals("Loyalty Account", form.getTitle());
        assertEquals("Card 4210000001", ((TextView) form.findViewById(R.id.SubTitle)).getText().toString());
        String rows = ItemDetailsTest.rows((TableLayout) form.findViewById(R.id.table));
        // Each row reads as label, colon, value and a newline; only the part before the Total row
        // is compared whole.
        assertEquals("Name: Anna Miller\nCard: 4210000001\nTier: Gold\nPoints: 1250\n", rows.substring(0, rows.indexOf("Total")));
        // a single-precision field keeps its decimals
        assertTrue(rows, rows.endsWith("Points per dollar: 1.50\n"));
        assertEquals("Rewards", ((Button) form.findViewById(R.id.Btn0)).getText().toString());
        assertEquals("Transactions", ((Button) form.findViewById(R.id.Btn1)).getText().toString());

        // the rewards form: a tile per reward, its cost in a tag cell and the customer's points in a gauge
        form.findViewById(R.id.Btn0).performClick();
        ItemDetails rewards = open(shadowOf(form).getNextStartedActivity());
        assertEquals("Rewards", rewards.getTitle());
        // The third tile, at index 2, of the rewards flow.
        ViewGroup tile = (ViewGroup) ((ViewGroup) rewards.findViewById(R.id.flow)).getChildAt(2);
        assertEquals("Reward: $20 off your order", ((TextView) tile.findViewById(R.id.value)).getText().toString());
        TextTag cost = (TextTag) ((ViewGroup) tile.getChildAt(1)).getChildAt(0);
        // The tag's main and bottom texts joined by a space must read 1800 points.
        assertEquals("1800 points", cost.getMainText() + " " + cost.getBottomText());
        assertTrue(cost.getHeight() > 0);
        ArcProgress gauge = (ArcProgress) ((ViewGroup) tile.getChildAt(2)).getChildAt(0);
        // Progress is the customer's 1250 points and the maximum is the reward's 1800 cost, which
        // the bottom text repeats.
        assertEquals("1250 of 1800: of 1800", gauge.getProgress() + " of " + gauge.getMax() + ": " + gauge.getBottomText());
        assertEquals("Profile", ((Button) rewards.findViewById(R.id.Btn0)).getText().toString());
    }
}
