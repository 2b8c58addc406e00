package com.evdadex.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J14: a server form shows the server's fields, and its buttons open the next form. */
@RunWith(RobolectricTestRunner.class)
public class ServerFormsTest {

    static ItemDetails open(Intent intent) throws Exception {
        ItemDetails form = Robolectric.buildActivity(ItemDetails.class, intent).setup().get();
        TableLayout table = form.findViewById(R.id.table);
        ItemDetailsTest.waitFor(() -> table.getChildCount() > 0);
        return form;
    }

    @Test
    public void theLoyaltyFormShowsTheCustomersFieldsAndChainsToTheRewardsGrid() throws Exception {
        ItemDetailsTest.signedIn();
        Activity menuButton = Robolectric.buildActivity(ServerFormFS.class).create().get();
        ItemDetails form = open(shadowOf(menuButton).getNextStartedActivity());
        assertEquals("Loyalty Account", form.getTitle());
        assertEquals("Card 4210000001", ((TextView) form.findViewById(R.id.SubTitle)).getText().toString());
        String rows = ItemDetailsTest.rows((TableLayout) form.findViewById(R.id.table));
        assertEquals("Name: Anna Miller\nCard: 4210000001\nTier: Gold\nPoints: 1250\n", rows.substring(0, rows.indexOf("Total")));
        assertEquals("Rewards", ((Button) form.findViewById(R.id.Btn0)).getText().toString());
        assertEquals("Transactions", ((Button) form.findViewById(R.id.Btn1)).getText().toString());

        form.findViewById(R.id.Btn0).performClick();
        ItemDetails rewards = open(shadowOf(form).getNextStartedActivity());
        assertEquals("Rewards", rewards.getTitle());
        assertEquals("Reward Points\nFree coffee 150\n$5 off your order 500\n$20 off your order 1800\n",
                ItemDetailsTest.rows((TableLayout) rewards.findViewById(R.id.table)));
        assertEquals("Profile", ((Button) rewards.findViewById(R.id.Btn0)).getText().toString());
    }
}
