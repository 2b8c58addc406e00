/*
 * Holds one shared adapter per list type (coupons, shopping, cart and specials) in a static map
 * that is created on first use, and reloads the lists in a fixed order. load forces a reload only
 * when the time it computes since the stored access time exceeds 30 minutes, while loadForce
 * always forces one. onNewArea maps a store area to an item group and lets every dynamic adapter
 * bring that group forward.
 */
package com.evdadex.shopper;

import com.evdadex.shopper.data.ItemListsData;
import com.evdadex.shopper.data.StoreData;

import java.util.HashMap;

public class ItemLists
{
    private static HashMap<Integer, ItemsListAdapter> adapters = null;

    private static Long lastAccessed = Long.MIN_VALUE;



    public static void Init()
    {
        // Each call replaces all four adapters with new ones, while frames already attached keep
        // references to the old ones. Every accessor calls Init when the map is null, so the first
        // access of any kind creates and loads all four lists.
        adapters = new HashMap<Integer, ItemsListAdapter>();
        adapters.put(ItemListsData.LIST_COUPONS, new ItemsListAdapter(ItemListsData.LIST_COUPONS));
        adapters.put(ItemListsData.LIST_SHOPPING, new ItemsListAdapter(ItemListsData.LIST_SHOPPING));
        adapters.put(ItemListsData.LIST_CART, new ItemsListAdapter(ItemListsData.LIST_CART));
        adapters.put(ItemListsData.LIST_SPECIALS, new ItemsListAdapter(ItemListsData.LIST_SPECIALS));

        loadLists(false);
    }

    public static void load()
    {
        if (adapters == null)
        {
            Init();
        }
        else
        {
            long currentTime = System.currentTimeMillis();
            // 1000 * 60 * 30 = 1,800,000 ms, compared with the time stored by setAccessTime.
            loadLists(currentTime - lastAccessed > 1000 * 60 * 30); // 30 min
        }
    }

    public static void loadForce()
    {
        if (adapters == null)
        {
            Init();
        }
        else
        {
            loadLists(true);
        }
    }


    public static void loadForce(Integer listType)
    {
        if (adapters == null)
        {
            Init();
        }
        else
        {
            // On a first call, the branch above loads every list without force instead of only
            // this one.
            adapters.get(listType).loadList(true);
        }
    }


    private static void loadLists(boolean force)
    {
        // The specials list must load before the others. Keep this order.
        adapters.get(ItemListsData.LIST_SPECIALS).loadList(force); // STOCK FIRST !!!
        adapters.get(ItemListsData.LIST_COUPONS).loadList(force);
        adapters.get(ItemListsData.LIST_SHOPPING).loadList(force);
        adapters.get(ItemListsData.LIST_CART).loadList(force);
    }



    public static ItemsListAdapter getAdapter(Integer listType)
    {
        if (adapters == null)
        {
            Init();
        }
        return adapters.get(listType);
    }



    public static void setAccessTime()
    {
        lastAccessed = System.currentTimeMillis();
    }


    public static void onNewArea(String area)
    {
        if ((area == null) || (area.length() == 0)) return;

        if (adapters == null) Init();

        // any dynamic list?
        boolean any = false;
        // The loop only records whether at least one adapter is dynamic; if none is, the area is
        // never looked up.
        for (ItemsListAdapter adapter: adapters.values())
        {
            if (any || adapter.isDynamic())
            {
                any = true;
            }
        }
        if (any == false) return;

        area = StoreData.GetItemGroupByArea(area);
        // An area with no matching item group changes nothing.
        if ((area == null) || (area.length() == 0)) return;

        for (ItemsListAdapter adapter: adapters.values())
        {
            if (adapter.isDynamic()) adapter.popupGroup(area);
        }
    }


}
