/*
 * Cart screen built on the shared list frame: each scanned barcode is looked up on the loyalty
 * server and appended to the cart list as one item. A scan result of suitable length is posted to
 * ItemEntered, which shows a cancellable searching dialog and starts the lookup. The success or
 * failure callback then builds the item through ItemsFound or ItemsNotFound. AddShopItem appends
 * it and reopens the scanner, so scanning continues item after item. The three fields are shared
 * by successive lookups, and waitingID decides which pending result may still add an item.
 */
package com.evdadex.shopper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.shopper.data.ItemListsData;
import com.evdadex.shopper.data.StoreData;
import com.evdadex.shopper.model.ShopListItem;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;
import java.util.UUID;

public class BasketFrame extends ItemListFrame  implements ItemsListAdapter.OnDataChangeListener
{
    /**
     * Dialog builder created on the first lookup and reused afterwards; only its message changes
     * for each scan.
     */
    private AlertDialog.Builder waitingAlert = null;
    /**
     * Handler used to dismiss each searching dialog 500 ms after its lookup has been handled.
     */
    private Handler waitingAlertCloseHandler = null;
    /**
     * Id of the lookup whose result is still wanted. It is null after Cancel or once a result has
     * been handled, and then any later callback returns without adding an item.
     */
    private UUID waitingID = null;


    public BasketFrame()
    {
        super();
        // Subclass constructors set the list type and layout before onAttach, where the base class
        // uses itemListType to pick the shared adapter.
        this.itemListType = ItemListsData.LIST_CART;
        this.layout = R.layout.basket_layout;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // button scan
        View button = view.findViewById(R.id.ButtonAdd);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ScanEntry();
            }
        });

    }


    @Override
    protected void onScannedEntry(final String data)
    {
        // Only codes of 6 to 14 characters are accepted, so a 12-digit UPC-A or a 13-digit EAN
        // passes while a 5-character read is ignored.
        if ((data.length() > 5) && (data.length() < 15)) {
            // Posted rather than run inline, so the dialog and lookup start after onActivityResult
            // has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ItemEntered(data);
                }
            });
        }
    }


    @Override public void onAdapterItemChange(ItemsListAdapter adapter, ShopListItem shopListItem, boolean showit)
    {
        if (listView == null) return;

        // Unlike the base version, this only expands the item's group, without selecting the row
        // or switching pager pages.
        int group = adapter.getGroupPos(shopListItem.getGroupName());
        if (group >= 0)
        {
            if (listView instanceof ExpandableListView) if (!((ExpandableListView) listView).isGroupExpanded(group)) ((ExpandableListView) listView).expandGroup(group);
        }
    }



    //*** ITEM ENTERED

    private void ItemEntered(final String seachUpc)
    {
        try
        	{
                if (waitingAlert == null)
                {
                    waitingAlert = new AlertDialog.Builder(getActivity());
                    waitingAlert.setTitle(getResources().getString(R.string.searching_message));

                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();

                            // Clearing the id here makes the callbacks below ignore a result that
                            // arrives after Cancel, so nothing is added.
                            waitingID = null;
                        }
                    };
                    waitingAlert.setNegativeButton("Cancel", l);

                    waitingAlertCloseHandler = new Handler();
                }

                waitingAlert.setMessage(seachUpc);

                // Each lookup gets a fresh id; a second scan before the first answer replaces
                // waitingID, so only the newest lookup's result is used.
                final UUID searchID = UUID.randomUUID();
                waitingID = searchID;
                final android.app.AlertDialog waitingDialog = waitingAlert.show();

                LoyaltyServer.GetItem(seachUpc, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyItem>()
                    {
                        @Override public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyItem loyaltyItem)
                        {
                            // A returned item with an id of 0 or less is treated as not found and
                            // goes through the failure path, which adds a placeholder.
                            if (loyaltyItem.getId() <= 0)
                            {
                                onTaskFailed(null);
                            }
                            else
                                ItemInf(loyaltyItem);
                        }

                        @Override public void onTaskFailed(Exception e)
                        {
                            // Reference comparison against the id captured for this lookup: a
                            // cancelled or superseded lookup stops here.
                            if (waitingID != searchID) return;

                            waitingID = null;

                            try
                            {
                                ItemsNotFound(seachUpc);
                            }
                            finally
                            {
                                // Dismissal sits in finally and is delayed 500 ms, so the dialog
                                // closes even if adding the item throws.
                                waitingAlertCloseHandler.postDelayed(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        waitingDialog.dismiss();
                                    }
                                }, 500);
                            }
                        }

                        private void ItemInf(LoyaltyServerModel.LoyaltyItem loyaltyItem)
                        {
                            if (waitingID != searchID) return;

                            waitingID = null;

                            try
                            {
                                BigDecimal itemPrice = loyaltyItem.getRet_price();
                                int price_group = loyaltyItem.getRet_group();
                                // Price groups 0 and 1 keep the price as is. Any other group
                                // divides it to a unit price: 3.00 with group 3 gives 1.00,
                                // rounded to 16 significant digits by DECIMAL64.
                                if ((price_group != 0) && (price_group != 1)) itemPrice = itemPrice.divide(new BigDecimal(price_group), MathContext.DECIMAL64);

                                ItemsFound(loyaltyItem.getUpc_no(), loyaltyItem.getDescription(), itemPrice);
                            }
                            finally
                            {
                                waitingAlertCloseHandler.postDelayed(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        waitingDialog.dismiss();
                                    }
                                }, 500);
                            }
                        }

                    });

            }
        
        catch (Exception e)
        	{
                // If building the dialog or starting the lookup throws, the code is still added,
                // as a placeholder.
                ItemsNotFound(seachUpc);
        	}
    }


    private void ItemsNotFound(String upc)
    {
        // Placeholder item: the description is "UPC #" followed by the code, e.g. "UPC
        // #012345678905", and the price is zero.
        ItemsFound(upc, "UPC #" + upc, BigDecimal.ZERO);
    }

    private void ItemsFound(String upc, String foundItemDescr, BigDecimal foundItemPrice)
    {
        // Every found or placeholder item is added with quantity one.
        AddShopItem(upc, foundItemDescr, BigDecimal.ONE, foundItemPrice);
    }

    private void AddShopItem(String upc, String description, BigDecimal quantity, BigDecimal price)
    {
        // A null or empty description adds nothing and does not reopen the scanner.
        if (description == null) return;
        if (description.length() == 0) return;

        if (quantity == null) quantity = BigDecimal.ONE;
        if (price == null) price = BigDecimal.ZERO;


        // split "<description> must be <rules>"
        String section_rules = "";
        // Lower-casing with a fixed English locale keeps the separator search independent of the
        // device language. separatorLength is the length of " must be " (9), or of " mustbe " (8)
        // in the fallback.
        int p = description.toLowerCase(Locale.ENGLISH).indexOf(" must be ");
        int separatorLength = 9;
        if (p < 0)
        {
            p = description.toLowerCase(Locale.ENGLISH).indexOf(" mustbe ");
            separatorLength = 8;
        }
        // p must be above 0, so a separator at the very start leaves the text unsplit. For
        // example, "Milk must be cold" gives the description "Milk" and the rules "cold".
        if (p > 0)
        {
            section_rules = description.substring(p+separatorLength).trim();
            description = description.substring(0,p).trim();
        }

        ShopListItem item = new ShopListItem(0, upc, ShopListItem.TYPE_ITEM_NEED, description, "", quantity, price, section_rules, StoreData.GetDefaultItemGroup(), upc);
        // adapter is the shared cart adapter picked in the base class's onAttach.
        adapter.appendItem(null, item, null);

        // Reopening the scanner after each add lets the next item be scanned straight away.
        ScanEntry();
    }








}
