/*
 * Routes each list operation to a backend chosen by list type: shopping and cart items live in
 * per-account server storage under the name from GetListName, while coupons and specials come from
 * the loyalty server's promotions. Init must run first, since it stores the context that Toast
 * needs and caches the account that every storage call uses. Calls are asynchronous; when a write
 * fails, the affected list is reloaded through ItemLists.loadForce so what is shown follows the
 * server, and a toast reports the error.
 */
package com.evdadex.shopper.data;

import android.content.Context;
import android.widget.Toast;

import com.evdadex.common.ServerStorage;
import com.evdadex.common.api.Credentials;
import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyPromotion;
import com.evdadex.shopper.ItemLists;
import com.evdadex.shopper.model.ShopListGroup;
import com.evdadex.shopper.model.ShopListItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

//=	///////////////////////////////////////////////////////////////////////////////////////////////
public class ItemListsData 
{
	//=	////////////////////////////////////////////////////////////////////////////////////////////// Data
	private static String listAccount;
	/**
	 * Context for toasts; null until Init, and until then Toast shows nothing.
	 */
	private static Context context;
	
	public static final int LIST_SHOPPING = 100;
	public static final int LIST_COUPONS = 110;
	public static final int LIST_SPECIALS = 200;
	public static final int LIST_CART = 500;
	
	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void Init(Context context)
	{
		ItemListsData.context = context;
		Refresh();
	}

	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void Refresh()
	{
		// The account number is cached. Call Refresh after the account changes so that later
		// storage calls use the new one; the stored lists read under another account are read
		// again.
		String account = Credentials.LoyaltyServer.getUserAccountNo();
		// The first call finds listAccount null and reloads nothing. A later switch from one
		// account number to another sets changed and reloads the shopping and cart lists, the two
		// that getListItems reads from per-account storage.
		boolean changed = (listAccount != null) && !listAccount.equals(account);
		listAccount = account;
		if (changed)
		{
			ItemLists.loadForce(LIST_SHOPPING);
			ItemLists.loadForce(LIST_CART);
		}
	}

	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	private static String GetListName(int listType) throws Exception
	{
		// These names are the storage keys passed to ServerStorage. An unknown type throws, and
		// each caller's catch turns that into a toast or a failure callback.
		switch (listType)
		{
		case LIST_SPECIALS:
			return "LIST_SPECIALS";
		case LIST_CART:
			return "LIST_CART";
		case LIST_SHOPPING:
			return "LIST_SHOPPING";
		case LIST_COUPONS:
			return "LIST_COUPONS";
		}
		
		throw new Exception("Invalid list ID");
	}

	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void addListItem(final int list, final ShopListItem item)
	{
		if ((list == LIST_COUPONS)) return;		// coupons are not kept in server storage
		
		try
		{
			// Every list other than coupons, specials included, is written with the item's current
			// ID and its toString form.
			ServerStorage.addUserData(listAccount, GetListName(list), item.getID(), item.toString(), new OnAsyncTaskCompleteListener<Integer>()
			{
				public void onTaskCompleteSuccess(Integer result)
				{
					// The ID returned by the server replaces the local one, so later setListItem
					// and delListItem calls address the stored record.
					item.setID(result);
				}
				
				@Override
				public void onTaskFailed(Exception ex)
				{
					// The list is reloaded from its source so what is shown matches the server
					// after the failed write.
					ItemLists.loadForce(list);
					Toast("Error adding item to the list!");
				}
			});
		}
		catch(Exception ex){
			Toast("Error adding item to the list!");
		}
	}

	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void setListItem(final int list, final ShopListItem item)
	{
		// Coupon and specials selections go to the loyalty server as a selected flag keyed by the
		// item number, and items of TYPE_PROMO are not sent. A list type that matches neither
		// branch does nothing.
		if ((list == LIST_COUPONS) || (list == LIST_SPECIALS))
		{
			try
			{
				if(item.getType() != ShopListItem.TYPE_PROMO)
				{
					LoyaltyServer.UpdatePromotionState(item.getNo(), (item.getState() == ShopListItem.STATE_SELECTED), new OnAsyncTaskCompleteListener<Boolean>()
					{
						@Override
						public void onTaskFailed(Exception ex)
						{
							ItemLists.loadForce(list);
							Toast("Error updating coupon selection!");
						}
	
						@Override
						public void onTaskCompleteSuccess(Boolean result)
						{
						}
					});
				}
			}
			catch(Exception ex){
				Toast("Error updating list!");
			}
		}
		else if ((list == LIST_SHOPPING) || (list == LIST_CART))
		{
			try
			{
				// Overwrites the stored record with the same ID; a success needs no further work.
				ServerStorage.setUserData(listAccount, GetListName(list), item.getID(), item.toString(), new OnAsyncTaskCompleteListener<Integer>()
				{
					public void onTaskCompleteSuccess(Integer result)
					{
					}

					@Override
					public void onTaskFailed(Exception ex)
					{
						ItemLists.loadForce(list);
						Toast("Error updating list!");
					}
				});
			}
			catch(Exception ex){
				Toast("Error updating list!");
			}
		}
	}
		
	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void delListItem(final int list, final ShopListItem item)
	{
		if ((list == LIST_COUPONS)) return;		// coupons are not kept in server storage

		try
		{
			// Removal is by ID only. If addListItem's callback has not yet run, the item still
			// carries the ID it had before the add.
			ServerStorage.delUserData(listAccount, GetListName(list), item.getID(), new OnAsyncTaskCompleteListener<Integer>()
			{
				public void onTaskCompleteSuccess(Integer result)
				{
				}

				@Override
				public void onTaskFailed(Exception ex)
				{
					ItemLists.loadForce(list);
					Toast("Error deleting item from the list!");
				}
			});
		}
		catch(Exception ex){
			Toast("Error deleting item from the list!");
		}
	}

	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void getListItems(final int listId, final OnAsyncTaskCompleteListener<LinkedHashMap<Integer, String>> taskCompleteListener)
	{
		try
		{
			// Each branch hands the caller an ID-to-string map in arrival order and then returns.
			// An id that matches none of the branches returns without calling the listener.
			if (listId == LIST_COUPONS)
			{
				LoyaltyServer.GetPromotions(new OnAsyncTaskCompleteListener<ArrayList<LoyaltyPromotion>>()
				{
					@Override
					public void onTaskCompleteSuccess(ArrayList<LoyaltyPromotion> result)
					{
						LinkedHashMap<Integer, String> listData = new LinkedHashMap<Integer, String>(); 
						
						for(LoyaltyPromotion promotion : result)
						{
							ShopListItem listItem = new ShopListItem(promotion);
							// Promotions become ShopListItem strings so all list types share one
							// format. A later promotion with the same ID replaces the earlier
							// value but keeps the first one's position.
							listData.put(listItem.getID(), listItem.toString());
						}
						
						taskCompleteListener.onTaskCompleteSuccess(listData);
					}

					@Override
					public void onTaskFailed(Exception ex)
					{
						taskCompleteListener.onTaskFailed(ex);
					}
				});
				return;
			}
			
			if ((listId == LIST_SHOPPING) || (listId == LIST_CART))
			{
				// Stored records are already ID-to-string pairs and pass through unchanged.
				ServerStorage.getUserData(listAccount, GetListName(listId), null, new OnAsyncTaskCompleteListener<LinkedHashMap<Integer, String>>(){
					@Override
					public void onTaskCompleteSuccess(LinkedHashMap<Integer, String> result)
					{
						taskCompleteListener.onTaskCompleteSuccess(result);
					}
	
					@Override
					public void onTaskFailed(Exception ex)
					{
						taskCompleteListener.onTaskFailed(ex);
					}
				});
				return;
			}
			
			if (listId == LIST_SPECIALS)
			{
				// Same conversion as for coupons, but from the customer's own promotions.
				LoyaltyServer.GetCustPromotions(new OnAsyncTaskCompleteListener<ArrayList<LoyaltyPromotion>>()
				{
					@Override
					public void onTaskCompleteSuccess(ArrayList<LoyaltyPromotion> result)
					{
						LinkedHashMap<Integer, String> listData = new LinkedHashMap<Integer, String>(); 
						
						for(LoyaltyPromotion promotion : result)
						{
							ShopListItem listItem = new ShopListItem(promotion);
							listData.put(listItem.getID(), listItem.toString());
						}
						
						taskCompleteListener.onTaskCompleteSuccess(listData);
					}

					@Override
					public void onTaskFailed(Exception ex)
					{
						taskCompleteListener.onTaskFailed(ex);
					}
				});
				return;
			}
		}
		catch(Exception ex){
			// Failures thrown before any request starts, such as from GetListName, reach the
			// caller as onTaskFailed.
			taskCompleteListener.onTaskFailed(ex);
		}
	}

	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void GetItemGroups(int list, final OnAsyncTaskCompleteListener<ArrayList<ShopListGroup>> taskCompleteListener)
	{
		getListItems(list, new OnAsyncTaskCompleteListener<LinkedHashMap<Integer, String>>()
		{
			@Override
			public void onTaskCompleteSuccess(LinkedHashMap<Integer, String> listXml)
			{
				ArrayList<ShopListGroup> groups = new ArrayList<ShopListGroup>(); 
				
				// Groups and items are inserted at the front, so both come out in reverse of map
				// order. For example, reading A and C in group G1 and B in G2, in the order A, B,
				// C, gives groups [G2, G1] and G1 items [C, A].
				for(int ID : listXml.keySet())
				{
					try
					{
						// An entry that fails to parse, or whose group name is null, throws inside
						// this try and is left out without failing the whole load.
						ShopListItem item = new ShopListItem(ID, listXml.get(ID));
						String ItemGroupName = item.getGroupName();
						
						 ShopListGroup ThisItemGroup = null;
						for(ShopListGroup existingGroup : groups)
						{
							// Group names match only by exact, case-sensitive equality.
							if (ItemGroupName.equals(existingGroup.getName()))
							{
								ThisItemGroup = existingGroup;
								break;
							}
						}
						
						if (ThisItemGroup == null)
						{
							ThisItemGroup = new  ShopListGroup("", ItemGroupName, null);
							groups.add(0, ThisItemGroup);
						}
						
						ThisItemGroup.getItems().add(0, item);
					}
					catch (Exception ex){}
				}
				taskCompleteListener.onTaskCompleteSuccess(groups);
			}
			
			@Override
			public void onTaskFailed(Exception ex)
			{
				taskCompleteListener.onTaskFailed(ex);
			}
		});
	}

	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void Toast(CharSequence text)
	{
		if (context != null)
		{
			Toast toast =  Toast.makeText(context, text, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	//=	//////////////////////////////////////////////////////////////////////////////////////////////
	
}
