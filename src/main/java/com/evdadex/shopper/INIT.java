/*
 * Prepares the list data with the app context, then builds and loads the shared list adapters.
 */
package com.evdadex.shopper;

import android.content.Context;

import com.evdadex.shopper.data.ItemListsData;

public class INIT
{


    public static void Exec(Context context)
    {
        ItemListsData.Init(context);
        ItemLists.Init();
    }

}
