/*
 * Hosts the promotions list fragment and runs a single action on it, taken from the "call.action"
 * and "call.action.param" extras. The consumedIntent flag survives recreation through the saved
 * state, so the action runs at most once per launch intent. The extras are also removed from the
 * intent. Start and stop record the ItemLists access time, and destroy shuts down the bitmap
 * loader.
 */
package com.evdadex.shopper;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evdadex.common.tools.BitmapLoader;

public class PromotionsActivity extends FragmentActivity {

    /**
     * Bundle key for consumedIntent.
     */
    private final String SAVED_INSTANCE_STATE_CONSUMED_INTENT = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";

    private boolean consumedIntent = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_promotions);

        ItemLists.load();

        if ( savedInstanceState != null )
            consumedIntent =  savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_CONSUMED_INTENT);

        if ( !consumedIntent ) {
            Intent intent = this.getIntent();
            String action = intent.getStringExtra("call.action");
            String param = intent.getStringExtra("call.action.param");

            // Marked consumed before the null check and the try, so a missing action or a failed
            // run still counts as consumed.
            consumedIntent = true;

            if (action != null) {
                try {
                    intent.removeExtra("call.action");
                    intent.removeExtra("call.action.param");

                    FragmentManager fragMgr = getSupportFragmentManager();
                    // The layout's fragment is expected to be an ItemListFrame. A failed cast or a
                    // null fragment is swallowed by the catch.
                    ItemListFrame frag = (ItemListFrame) fragMgr.findFragmentById(R.id.promosFragment);
                    frag.execAction(action, param);

                } catch (Exception e) { ; }
            }
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the flag lets a recreated activity skip the action.
        outState.putBoolean(SAVED_INSTANCE_STATE_CONSUMED_INTENT, consumedIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        ItemLists.setAccessTime();
    }

    @Override
    public void onStop() {
        super.onStop();
        ItemLists.setAccessTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUp();
    }

    private void cleanUp() {
        try {
            // Exceptions from shutdown are swallowed so destruction completes.
            BitmapLoader.ShutDown(this);
        } catch( Exception e ) { ; }
    }

}
