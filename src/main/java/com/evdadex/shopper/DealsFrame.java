/*
 * Coupon list screen. Three toggle buttons switch the shared coupon adapter's dynamic, filter and
 * family modes, and the scan button adds a scanned code as a paper coupon. When the shop_frames
 * string resource contains "S", a coupon's state change is mirrored into the shopping list:
 * returning to the normal state removes it there, and any other state adds it.
 */
package com.evdadex.shopper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.evdadex.shopper.data.ItemListsData;
import com.evdadex.shopper.data.StoreData;
import com.evdadex.shopper.model.ShopListItem;

import java.math.BigDecimal;

public class DealsFrame extends ItemListFrame  implements ItemsListAdapter.OnDataChangeListener
{


    public DealsFrame()
    {
        super();

        this.itemListType = ItemListsData.LIST_COUPONS;
        this.layout = R.layout.deals_layout;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        // button 1
        ToggleButton button = (ToggleButton) view.findViewById(R.id.Button1);
        button.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // Dynamic adapters are the ones ItemLists.onNewArea asks to bring forward the
                // group for the current store area.
                adapter.setDynamic(isChecked);
            }
        });
        // button 2
        button = (ToggleButton) view.findViewById(R.id.Button2);
        button.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // Turning the toggle on sets a fixed filter string on the adapter; turning it off
                // clears the filter with an empty string.
                adapter.SetFilter(isChecked ? "11 41" : "");
            }
        });
        // button 3
        button = (ToggleButton) view.findViewById(R.id.Button3);
        button.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                adapter.setFamily(isChecked);
            }
        });

        ((ToggleButton) view.findViewById(R.id.Button1)).setChecked(true);


        // button scan
        View buttonScan = view.findViewById(R.id.ButtonAdd);
        buttonScan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ScanEntry();
            }
        });

    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }


    @Override
    protected void onScannedEntry(final String data)
    {
        // Same 6 to 14 character limit as the cart. Each accepted code becomes one paper coupon
        // with quantity one, zero price and the default item group.
        if ((data.length() > 5) && (data.length() < 15)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BigDecimal quantity = BigDecimal.ONE;
                    BigDecimal price = BigDecimal.ZERO;
                    String description = "Coupon $ off";
                    String image = "";
                    String group = StoreData.GetDefaultItemGroup();
                    ShopListItem item = new ShopListItem(0, data, ShopListItem.TYPE_PAPER_COUPON, data, description, quantity, price, "", group, image);
                    // Unlike the cart, the activity is passed to appendItem here.
                    adapter.appendItem(getActivity(), item, null);
                }
            });
        }
    }



    @Override public void onAdapterItemStateChange(ItemsListAdapter adapter, final ShopListItem shopListItem)
    {
        super.onAdapterItemStateChange(adapter, shopListItem);

        // Without an "S" in the shop_frames resource, nothing is mirrored into the shopping list.
        if (!getString(R.string.shop_frames).contains("S")) return; // NOT CONFIGURED !!!

        // Any exception while updating the shopping list is caught and ignored.
        try
        {
            // ADD TO / REMOVE FROM SHOP LIST
            if (shopListItem.getState() == ShopListItem.STATE_NORMAL)
            {
                // STATE_NORMAL removes the coupon from the shopping list; any other state adds it.
                ItemLists.getAdapter(ItemListsData.LIST_SHOPPING).removeItem(shopListItem);
            }
            else
            {
                ItemLists.getAdapter(ItemListsData.LIST_SHOPPING).addItem(shopListItem);
            }
        }
        catch (Exception e) { }
    }


}
