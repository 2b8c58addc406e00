/*
 * Shows the shared coupon list with its own layout and render version 1, which the base class
 * passes to the adapter on attach.
 */
package com.evdadex.shopper;

import com.evdadex.shopper.data.ItemListsData;

public class DealsFlowFrame extends ItemListFrame
{


    public DealsFlowFrame()
    {
        super();

        this.itemListType = ItemListsData.LIST_COUPONS;
        this.layout = R.layout.dealsflow_layout;
        this.renderVersion = 1;

    }








}
