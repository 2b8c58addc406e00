/*
 * Shows the specials list and reacts when it turns out empty. ItemCount holds the adapter's item
 * count, with -1 meaning no load result yet. The count can arrive before or after the view exists,
 * so both onAdapterListLoaded and onViewCreated run VerifyItemsAvailable once the other one is
 * ready.
 */
package com.evdadex.shopper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.evdadex.shopper.data.ItemListsData;
import com.evdadex.shopper.model.ShopListItem;

//=	/////////////////////////////////////////////////////////////////////////////////////////////
public class SpecialsFrame extends ItemListFrame implements ItemsListAdapter.OnDataChangeListener
{
	//=	/////////////////////////////////////////////////////////////////////////////////////////////////////// 	global data
	Integer ItemCount = -1;
	
    //=	=============================================================================================
	public SpecialsFrame()
	{
		super();
		// LIST_SPECIALS is the type that ItemListsData.getListItems serves from the loyalty
		// server's customer promotions.
		itemListType = ItemListsData.LIST_SPECIALS;
		layout = R.layout.specials_layout;
	}

	//=	=============================================================================================
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

	    // A load that finished before attach is handled here by calling the load callback
	    // directly, so ItemCount is set in both orders.
	    if (adapter.isLoaded())
	    {
	        onAdapterListLoaded(adapter, true);
	    }
	}

	//=	=============================================================================================
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Skipped while ItemCount is still -1; the load callback runs the check later.
		if (ItemCount >= 0) VerifyItemsAvailable();
	}
	
	//=	=============================================================================================
	@Override
	public void onAdapterItemStateChange(ItemsListAdapter adapter, ShopListItem item)
	{
		super.onAdapterItemStateChange(adapter, item);
	}

    //=	=============================================================================================
	@Override
	public void onAdapterListLoaded(ItemsListAdapter adapter, boolean success) 
	{
		ItemCount = adapter.getCount();
		
		// Before onViewCreated there is no view to update; the stored count lets onViewCreated run
		// the check then.
		if (getView() != null)
		{
			VerifyItemsAvailable();
		}
	}

    //=	=============================================================================================
	private void VerifyItemsAvailable()
	{
		// Only an empty result is acted on. The success flag is not looked at, so a failed load
		// that leaves zero items counts as empty.
		if (ItemCount == 0)
		{
			try
			{
				// If the layout has no view with this id, findViewById returns null and this call
				// throws, which leads to the toast and finish below.
				getView().findViewById(R.id.NoItemsAvailable).setVisibility(View.VISIBLE);
			}
			catch(Exception ex)
			{
				Activity activity = getActivity();
				// A detached fragment has no activity to show a toast or finish, so nothing more
				// is done.
				if (activity==null) return;
				
				Toast toast =  Toast.makeText(activity, "No specials available", Toast.LENGTH_LONG);
				toast.show();
				activity.finish();
			}
		}
	}
	
	//=	=============================================================================================

}
