/*
 * Feeds the rows and group headers of an expandable shopping, coupons, specials or cart list from
 * groups of items loaded asynchronously through ItemListsData. A master group list holds
 * everything, and an Android Filter copies it, optionally keeping only items of chosen types, into
 * the list the adapter actually shows. Add, edit, remove and state-toggle operations change the
 * master list under the adapter's lock, re-run the filter, persist the change through
 * ItemListsData and report to an optional OnDataChangeListener. Row taps are split by touch
 * position into a details screen (left part) and a checkbox-style state toggle (right part), while
 * a long press opens a delete/edit/clear menu. Rows are drawn by one of four renderers chosen from
 * the list ID and render version.
 */
package com.evdadex.shopper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener;
import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.common.tools.BitmapLoader;
import com.evdadex.shopper.data.ItemListsData;
import com.evdadex.shopper.data.TestData;
import com.evdadex.shopper.model.ShopListGroup;
import com.evdadex.shopper.model.ShopListItem;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves both the expandable-list interface (groups and children) and a flat list interface in
 * which the children of every shown group are numbered one after another and group headers are
 * skipped.
 */
public class ItemsListAdapter extends BaseExpandableListAdapter implements Filterable, Adapter, ListAdapter 
{
	/**
	 * Selects the layouts, renderer, checkbox drawable and allowed actions. It is compared against
	 * the ItemListsData LIST_* constants throughout and is fixed at construction.
	 */
	private int listID;
	
	/**
	 * Value 1 switches coupon rows to the floating layout and RenderFlow. Any value above 0 also
	 * turns off the long-press menu and narrows the tap area that toggles state.
	 */
	private int renderVersion = 0;
	/**
	 * Optional receiver of state, item, list and load events. When null, state changes go ahead
	 * without being asked.
	 */
	private OnDataChangeListener mOnDataChangeListener = null;

	private boolean flagDynamic = false;
	private boolean flagFamily  = false;
	
	/**
	 * Callbacks raised by the adapter. Only onAdapterItemStateChanging returns a value: false
	 * vetoes the change. When vetoing from a tap, the receiver can keep onComplete and run it
	 * later to apply the change.
	 */
	public interface OnDataChangeListener 
	{
		public boolean onAdapterItemStateChanging(ItemsListAdapter adapter, ShopListItem item, int state, Runnable onComplete);
		public void onAdapterItemStateChange(ItemsListAdapter adapter, ShopListItem item);
		public void onAdapterItemChange(ItemsListAdapter adapter, ShopListItem item, boolean renew);
		public void onAdapterListChange(ItemsListAdapter adapter);
		public void onAdapterListLoaded(ItemsListAdapter adapter, boolean success);
	}

	/**
	 * Created on the thread that builds the adapter. setItemState uses it to post persistence and
	 * notification after the current tap has been handled.
	 */
	private Handler handler = new Handler();
	
	/**
	 * loaded means a load has been started and not failed, which blocks repeated loadList calls.
	 * loadDone becomes true only after a successful load has been filtered and published.
	 */
	private boolean loaded = false;
	private boolean loadDone = false;
	/**
	 * Run once after the next successful load, then cleared.
	 */
	private Runnable postLoad = null;
	/**
	 * Token identifying the current load request. Callbacks carrying an older token are ignored.
	 */
	private Object loadRequest = null;
	/**
	 * US currency format whose symbol is blanked, so 6 formats as "6.00". Used for cart totals,
	 * line prices and detail prices.
	 */
	private NumberFormat formatCurrencyNoSymbol = null;
	
	/**
	 * Per-row view cache and event handler. onTouch records where the finger went down, and
	 * onClick uses that point to choose between toggling state and opening details.
	 */
	public class ViewLayoutHolder implements View.OnClickListener, android.view.View.OnTouchListener, android.view.View.OnLongClickListener
	{
		CheckBox cb;
		TextView title;
		ImageView image;
		TextView subtitle;
		TextView marker;
		
		ImageView gift;
		
		/**
		 * Null until the first touch. A click with no recorded touch (for example one from a
		 * keyboard) does nothing.
		 */
		Point lastTouch = null;
		
		@Override
		public void onClick(View v) 
		{
			try
			{
				// Touch-less clicks cannot be placed left or right, so they are ignored.
				if (lastTouch == null)
					return;
				
				final ViewParent vGroup = v.getParent();
				// The row has sound effects turned off, so the click sound is played on its
				// parent, and only when an action will follow.
				final View vSound = vGroup instanceof View ? (View )vGroup : null;
				
				// Worked example with a row 300 wide and 120 high: touches at x ≤ 100 always open
				// details. With renderVersion ≤ 0, touches from 101 to 199 do nothing and x ≥ 200
				// toggles state. With the floating layout, toggling needs x > 200, y ≤ 60 and an
				// enabled checkbox; otherwise the tap falls through to details.
				if (lastTouch.x > v.getWidth() / 3)
				{
					// With the floating layout only the upper right corner of an enabled checkbox toggles the state
					boolean toggleArea = (renderVersion <= 0) ||
							((lastTouch.x > v.getWidth() * 2/ 3) && (lastTouch.y <= v.getHeight() / 2) && (cb != null) && (cb.isEnabled()));
					
					if (toggleArea)
					{
						// The specials list also requires the touch to be in the top quarter of
						// the row (y ≤ 30 in the example). A touch inside the toggle area that
						// fails this test does nothing at all.
						if ((lastTouch.x >= v.getWidth() * 2/ 3) && ((listID != ItemListsData.LIST_SPECIALS) || (lastTouch.y <= v.getHeight() / 4)))
						{
							if (vSound != null)
								vSound.playSoundEffect(android.view.SoundEffectConstants.CLICK);
							ListRightClick(v);
						}
						return;
					}
				}
				
				if (vSound != null)
					vSound.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				ListLeftClick(v);
			}
			catch (Exception ex)
			{
				
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			// Only records the point. Returning false lets the normal click and long-click
			// handling still run.
			lastTouch = new Point((int )event.getX(), (int )event.getY());
			return false;
		}

		@Override
		public boolean onLongClick(View v) 
		{
			// Specials rows and floating-layout rows have no long-press menu. Returning false lets
			// the press be handled as a normal click.
			if ((listID == ItemListsData.LIST_SPECIALS) || (renderVersion > 0))
				return false;
			
			return ShowListMenu(v);
		}
	}
	
	/**
	 * Master data, changed only while holding the adapter's lock. filtered_groups is the published
	 * copy that every getter and view method reads. ItemsFilter replaces it as a whole instead of
	 * editing it.
	 */
	private ArrayList<ShopListGroup> original_groups = new ArrayList<ShopListGroup>();
	private ArrayList<ShopListGroup> filtered_groups = new ArrayList<ShopListGroup>();

	private Filter filter;
	/**
	 * Last filter text, reused whenever the master list changes so the current filter stays
	 * applied. Null or empty means every group is shown.
	 */
	private CharSequence filterText;
	
	public ItemsListAdapter(int list)
	{
		listID = list;
		
		// getDecimalFormatSymbols returns a copy, so the blanked currency symbol takes effect only
		// after the copy is set back on the format.
		formatCurrencyNoSymbol = NumberFormat.getCurrencyInstance(Locale.US);
		DecimalFormatSymbols symb = ((DecimalFormat )formatCurrencyNoSymbol).getDecimalFormatSymbols();
		symb.setCurrencySymbol("");
		((DecimalFormat )formatCurrencyNoSymbol).setDecimalFormatSymbols(symb);		
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		final ShopListGroup group = filtered_groups.get(groupPosition);
		return group.getItems().get(childPosition);
	}

	/**
	 * Ids are child positions within the group, so they change whenever items are added or removed
	 * above a row.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		final ViewLayoutHolder holder;
		// The layout is chosen only when a view is inflated. A recycled view keeps its holder and
		// layout, and only its contents are redrawn below.
		if (convertView == null)
		{
			final LayoutInflater inf = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int resID = 0;
			switch (listID)
			{
				case ItemListsData.LIST_SHOPPING:
					resID = R.layout.expandlist_child_item;
					break;
				case ItemListsData.LIST_COUPONS:
					if (renderVersion != 1)
						resID = R.layout.expandlist_child_item;
					else
						resID = R.layout.floating_child_item;
					break;
				case ItemListsData.LIST_SPECIALS:
					resID = R.layout.list_details_item;
					break;
				case ItemListsData.LIST_CART:
					resID = R.layout.expandlist_child_item_comp;
					break;
			}
			
			convertView = inf.inflate(resID, null);
			
			holder = new ViewLayoutHolder();
			// The holder is stored under holderTag and the item under dataTag, so click and menu
			// handlers can find both from the row view alone.
			convertView.setTag(R.id.holderTag, holder);
			
			holder.cb = (CheckBox )convertView.findViewById(R.id.CheckBox);
			holder.title = (TextView )convertView.findViewById(R.id.ItemTitle);
			holder.subtitle = (TextView )convertView.findViewById(R.id.ItemDesc);
			holder.marker = (TextView )convertView.findViewById(R.id.Marker);
			holder.image = (ImageView )convertView.findViewById(R.id.ItemImage);
			holder.gift =  (ImageView )convertView.findViewById(R.id.GiftImage);
			
			// Floating or detail layouts may lack a checkbox. The cart list keeps whatever
			// drawable its layout defines.
			if (holder.cb != null)
			{
				switch (listID)
				{
					case ItemListsData.LIST_SHOPPING:
						holder.cb.setButtonDrawable(R.drawable.check_box_use);
						break;
					
					case ItemListsData.LIST_COUPONS:
						holder.cb.setButtonDrawable(R.drawable.check_box_like);
						break;
						
					case ItemListsData.LIST_SPECIALS:
						holder.cb.setButtonDrawable(R.drawable.check_box_info);
						break;
					
					default:
						break;
				}
			}
			
			convertView.setOnTouchListener(holder);
			convertView.setOnClickListener(holder);
			
			convertView.setLongClickable(true);
			convertView.setOnLongClickListener(holder);
			
			// Turns off the default click sound so that onClick can play it on the parent only
			// when a tap actually does something.
			convertView.setSoundEffectsEnabled(false);
		}
		else
			holder = (ViewLayoutHolder )convertView.getTag(R.id.holderTag);
		
		final ShopListItem item = (ShopListItem )getChild(groupPosition, childPosition);
		// Refreshed on every bind, because a recycled view may still carry the item of an earlier
		// row.
		convertView.setTag(R.id.dataTag, item);
		
		
		switch (listID)
		{
			case ItemListsData.LIST_SHOPPING:
				RenderNormal(item, convertView, holder);
				break;
				
			case ItemListsData.LIST_COUPONS:
				if (renderVersion != 1)
					RenderNormal(item, convertView, holder);
				else
					RenderFlow(item, convertView, holder);
				break;
				
				
			case ItemListsData.LIST_SPECIALS:
				RenderDetails(item, convertView, holder);
				break;
				
			case ItemListsData.LIST_CART:
				RenderCompact(item, convertView, holder);
				break;
		}
		
		return convertView;
	}

	public OnDataChangeListener getOnDataChangeListener() {
		return mOnDataChangeListener;
	}

	public void setOnDataChangeListener(OnDataChangeListener mOnDataChangeListener) {
		this.mOnDataChangeListener = mOnDataChangeListener;
	}

	public int getListID()
	{
		return listID;
	}
	
	public boolean isDynamic()
	{
		return flagDynamic;
	}

	public boolean isFamily()
	{
		return flagFamily;
	}

	public void setDynamic(boolean flag)
	{
		flagDynamic = flag;
	}
	
	public void setFamily(boolean flag)
	{
		flagFamily = flag;
	}
	
	public void setRenderVersion(int renderVersion)
	{
		this.renderVersion = renderVersion;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) 
	{
		final ShopListGroup group = filtered_groups.get(groupPosition);
		return group.getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) 
	{
		return filtered_groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() 
	{
		return filtered_groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}

	/**
	 * Reports loadDone, which is true only after a successful load has been published, not just
	 * started.
	 */
	public boolean isLoaded()
	{
		return loadDone;
	}
	
	public void setPostLoad(Runnable runnable)
	{
		// Runs once: now if the list has finished loading, else when the load completes.
		if (loadDone)
			runnable.run();
		else
			postLoad = runnable;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		// The view is always inflated fresh and convertView is not reused, because the cart TOTAL
		// header needs a different layout from the other headers.
		final ShopListGroup group = (ShopListGroup )getGroup(groupPosition);

		final LayoutInflater inf = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final View vv;
		if ((listID == ItemListsData.LIST_CART) && ("TOTAL".equals(group.getID())))
			vv = inf.inflate(R.layout.expandlist_group_total, null);
		else
			vv = inf.inflate(R.layout.expandlist_group_item, null);
		
		final ViewLayoutHolder holder = new ViewLayoutHolder();
		
		holder.title = (TextView )vv.findViewById(R.id.tvGroup);
		holder.subtitle = (TextView )vv.findViewById(R.id.tvDetails);
		vv.setTag(R.id.holderTag, holder);
		
		holder.title.setText(group.getName());

		// Cart headers show a money sum of amount × quantity. For items 2 × 1.50 and 1 × 3.00 the
		// header reads "6.00".
		if (listID == ItemListsData.LIST_CART)
		{
			BigDecimal total = BigDecimal.ZERO;
			// The TOTAL header sums every group in the master list, so a type filter does not
			// change the grand total. Other headers sum only their own items.
			if ("TOTAL".equals(group.getID()))
			{
				// compute total
				for (ShopListGroup grp : original_groups)
				{
					for (ShopListItem item : grp.getItems())
					{
						BigDecimal amt = item.getAmount();
						amt = amt.multiply(item.getQuantity());
						
						total = total.add(amt);
					}
				}
			}
			else
			{
				for (ShopListItem item : group.getItems())
				{
					BigDecimal amt = item.getAmount();
					amt = amt.multiply(item.getQuantity());
					
					total = total.add(amt);
				}
			}
			
			holder.subtitle.setText(formatCurrencyNoSymbol.format(total));
		}
		else if (!isExpanded)
			holder.subtitle.setText("More...");
		
		return vv;
	}

	@Override
	public boolean hasStableIds() 
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return true;
	}

	/**
	 * Public entry point. Once the filtered list is published, listeners receive
	 * onAdapterListChange.
	 */
	public void SetFilter(CharSequence text)
	{
		final ItemsListAdapter fAdapter = this;
		SetFilter(text, new Filter.FilterListener()
		{
			@Override
			public void onFilterComplete(int count) 
			{
				if (mOnDataChangeListener != null)
					mOnDataChangeListener.onAdapterListChange(fAdapter);
			}
		});
	}

	/**
	 * Re-applies the current text. The given listener, which may be null, replaces the list-change
	 * notification.
	 */
	private void RefreshFilter(Filter.FilterListener listener)
	{
		SetFilter(filterText, listener);
	}
	
	/**
	 * Re-applies the current text and notifies listeners through onAdapterListChange, which is
	 * used when the set of groups has changed.
	 */
	private void InvalidateFilter()
	{
		SetFilter(filterText);
	}
	
	/**
	 * Android Filter runs the filtering on a worker thread and publishes on the thread that owns
	 * the filter, so filtered_groups changes a little after this call returns.
	 */
	private void SetFilter(CharSequence text, Filter.FilterListener listener)
	{
		filterText = text;
		getFilter().filter(filterText, listener);
	}
	
	@Override
	public Filter getFilter() 
	{
		if (filter == null)
			filter = new ItemsFilter();

		return filter;
	}

	/**
	 * Asks for confirmation and removes the item only on Yes. A null item shows no dialog.
	 */
	public void ConfirmDeleteItem(final ShopListItem item, final Context context)
	{
		if (item == null)
			return;

		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		
		adb.setTitle("Delete " + item.getName() + "?");
		
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					removeItem(item);
				}
			}
		};

		adb.setNegativeButton("No", onClick);
		adb.setPositiveButton("Yes", onClick);
		
		adb.show();
	}
	
	/**
	 * On Yes, removeAllItems clears the whole list, and for the shopping list it then offers demo
	 * items.
	 */
	public void ConfirmDeleteAllItem(final Context context)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		
		adb.setTitle("Delete ALL items?");
		
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					removeAllItems(context);
				}
			}
		};
		
		adb.setNegativeButton("No", onClick);
		adb.setPositiveButton("Yes", onClick);
		
		adb.show();
	}
	
	/**
	 * Opens a dialog for details, note, quantity and group. OK passes everything to updateItem
	 * with a null amount, so the price is kept. onComplete runs only after OK, not after Cancel.
	 */
	public void EditItem(final ShopListItem item, Context context, final Runnable onComplete)
	{
		if (item == null)
			return;
		
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		
		adb.setTitle(item.getName());
		
		final LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View vv = inf.inflate(R.layout.edit_item, null);
		
		final EditText viewDetails = (EditText )vv.findViewById(R.id.Details);
		final EditText viewNote = (EditText )vv.findViewById(R.id.Note);
		final EditText viewQuantity = (EditText )vv.findViewById(R.id.Quantity);
		final EditText viewGroup = (EditText )vv.findViewById(R.id.Group);
		
		viewDetails.setText(item.getDescription());
		viewNote.setText(item.getNote());
		viewQuantity.setText(item.getQuantity().toPlainString());
		viewGroup.setText(item.getGroupName());

		adb.setView(vv);
		
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				updateItem(item, viewDetails.getText().toString(), viewQuantity.getText().toString(), null, viewNote.getText().toString(), viewGroup.getText().toString());
				
				if (onComplete != null)
					onComplete.run();
			}
		});
		
		adb.setNegativeButton("Cancel", null);
		
		final AlertDialog dialog = adb.create();
		
		// Only the details and note fields get this listener. Focusing one selects its text and
		// forces the soft keyboard open; losing focus hides it.
		View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (hasFocus)
				{
					((EditText )v).selectAll();
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				else
				{
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}
			}
		};
		
		viewDetails.setOnFocusChangeListener(onFocusChange);
		viewNote.setOnFocusChangeListener(onFocusChange);
		
		dialog.show();
	}
	
	/**
	 * With reload true, the loaded flag and both lists are cleared first, so the load always
	 * restarts even if one has already succeeded.
	 */
	public void loadList(boolean reload)
	{
		synchronized (this) 
		{
			if (reload)
			{
				loaded = false;
				original_groups.clear();
				filtered_groups.clear();
			}
			
			loadList();
		}
	}
		
	public void loadList()
	{
		synchronized (this) 
		{
			// A load already started (or finished successfully) is not started again. A failed
			// load clears the flag so the next call retries.
			if (loaded)
				return;
			
			loaded = true;
			loadDone = false;
			// A reload replaces the request, and the answer to the replaced one is dropped.
			final Object request = loadRequest = new Object();
			
			final ItemsListAdapter fAdapter = this;
			// Shows a single "Loading items ..." placeholder group at once. The placeholder has no
			// items, so filtering and createGroup treat it as empty.
			original_groups.clear();
			original_groups.add(new ShopListGroup("1", "Loading items ...", null));
			filtered_groups = new ArrayList<ShopListGroup>(original_groups);
			this.notifyDataSetChanged();
			
			ItemListsData.GetItemGroups(listID, new OnAsyncTaskCompleteListener<ArrayList<ShopListGroup>>() {
				
				@Override
				public void onTaskCompleteSuccess(ArrayList<ShopListGroup> result) 
				{
					synchronized (fAdapter) 
					{
						// Drops the answer to a request that a later loadList has replaced.
						if (request != loadRequest)
							return;
						original_groups.clear();
						// The cart always starts with a synthetic TOTAL group, so an empty cart
						// list is never given the "< empty >" placeholder.
						if (listID == ItemListsData.LIST_CART)
							original_groups.add(new ShopListGroup("TOTAL", "TOTAL", null));
						
						for (ShopListGroup grp : result)
						{
							original_groups.add(grp);
						}
						
						if (original_groups.size() == 0)
							original_groups.add(new ShopListGroup("1", "< empty >", null));
					}
					
					// Listener order after publishing: list change, then loadDone set, then any
					// postLoad runnable once, then onAdapterListLoaded(true). A postLoad set from
					// within these callbacks runs immediately, because loadDone is already true.
					RefreshFilter(new Filter.FilterListener() 
					{
						@Override
						public void onFilterComplete(int count) 
						{
							synchronized (fAdapter) 
							{
								if (mOnDataChangeListener != null)
									mOnDataChangeListener.onAdapterListChange(fAdapter);

								loadDone = true;
								Runnable run = postLoad;
								postLoad = null;
								if (run != null)
									run.run();
								
								if (mOnDataChangeListener != null)
									mOnDataChangeListener.onAdapterListLoaded(fAdapter, true);
							}
						}
					});
				}
				
				@Override
				public void onTaskFailed(Exception orig)
				{
					synchronized (fAdapter) 
					{
						if (request != loadRequest)
							return;
						// The error placeholder is published directly, bypassing the filter.
						// loaded is reset last so a later loadList retries the request.
						original_groups.clear();
						original_groups.add(new ShopListGroup("1", "Unable to load list!", null));
						
						filtered_groups = new ArrayList<ShopListGroup>(original_groups);
						notifyDataSetChanged();
						
						if (mOnDataChangeListener != null)
							mOnDataChangeListener.onAdapterListLoaded(fAdapter, false);
						loaded = false;
					}
				}
			});
		}
	}
	
	/**
	 * Returns the position of the first shown group with this exact name, or -1. The position
	 * indexes the filtered list, not the master list.
	 */
	public int getGroupPos(String name)
	{
		for (ShopListGroup grp : filtered_groups)
		{
			if (!grp.getName().equals(name))
				continue;
			
			return filtered_groups.indexOf(grp);
		}
		
		return -1;
	}
	
	/**
	 * Moves the named group to the top of the master list (to index 1 in the cart, just after
	 * TOTAL) and re-filters only if it moved. A group already at index 0, or an unknown name,
	 * changes nothing.
	 */
	public void popupGroup(String name)
	{
		boolean filtered = false;
		
		synchronized (this)
		{
			ShopListGroup sel = null;
			for (ShopListGroup grp : original_groups)
			{
				if (!grp.getName().equals(name))
					continue;
				
				sel = grp;
				break;
			}
			
			if (sel != null)
			{
				int ndx = original_groups.indexOf(sel);
				if (ndx > 0)
				{
					filtered = true;
					original_groups.remove(sel);
					original_groups.add(listID == ItemListsData.LIST_CART ? 1 : 0, sel);
				}
			}
		}
		
		if (filtered)
			InvalidateFilter();
	}
	
	/**
	 * Returns the existing group matching the item's group name, or a new group that is not yet in
	 * the master list, so the caller must insert it.
	 */
	private ShopListGroup createGroup(ShopListItem item)
	{
		synchronized (this) 
		{
			ShopListGroup group = null;
			
			for (ShopListGroup grp : original_groups)
			{
				if ((grp.getName().equals(item.getGroupName())))
				{
					group = grp;
					break;
				}
			}

			if (group == null)
			{
				// A lone group with no items that is not TOTAL is a placeholder such as "< empty
				// >" or "Loading items ...". It is cleared so that the first real group replaces
				// it.
				if ((original_groups.size() == 1) && 
					(((original_groups.get(0).getItems() == null) || (original_groups.get(0).getItems().size() == 0)) &&
					(!("TOTAL".equals(original_groups.get(0).getID())))))
				{
					original_groups.clear();
				}
				
				group = new ShopListGroup("", item.getGroupName(), null);
			}
			
			return group;
		}
	}
	
	/**
	 * Looks the item's number up on LoyaltyServer. A result id ≤ 0 counts as failure. On success
	 * the server description becomes the item's name, and the same item object is passed on.
	 */
	private void retrieveItemData(final ShopListItem item, final OnAsyncTaskCompleteListener<ShopListItem> listener)
	{
		LoyaltyServer.GetItem(item.getNo(), new OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyItem>() 
		{
			
			@Override
			public void onTaskFailed(Exception orig) 
			{
				listener.onTaskFailed(null);
			}
			
			@Override
			public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyItem result) 
			{
				// Failures are reported with a null exception, so callers get no cause.
				if (result.getId() <= 0)
				{
					listener.onTaskFailed(null);
					return;
				}

				item.setName(result.getDescription());
				listener.onTaskCompleteSuccess(item);
			}
		});
	}
	
	/**
	 * Context-aware add. When a matching item exists, a dialog lets the user overwrite, keep or
	 * edit it.
	 */
	public void appendItem(final Context context, final ShopListItem item, final Runnable onComplete)
	{
		addItem(item, context, onComplete);
	}
	
	/**
	 * Add without a context: a matching item is merged silently and quantities are summed.
	 */
	public void addItem(final ShopListItem item)
	{
		addItem(item, null, null);
	}

	/**
	 * Items are matched first by number, then by name and description. A matched item is updated,
	 * and an unmatched one is inserted as a new copy with a fresh id. The list is then
	 * re-filtered, the change persisted, listeners told and onComplete run, except when the
	 * duplicate dialog is shown, which does its own follow-up.
	 */
	private void addItem(final ShopListItem item, final Context context, final Runnable onComplete)
	{
		// Try to retrieve item name for the 1st time; an item without a number has none to find
		if (((item.getName() == null) || (item.getName().length() == 0)) && (item.getNo() != null) && (item.getNo().length() > 0))
		{
			// Both callbacks call addItem again with a non-empty name (the server description or,
			// failing that, the item number), so the recursion runs the lookup at most once.
			retrieveItemData(item, new OnAsyncTaskCompleteListener<ShopListItem>() {
				
				@Override
				public void onTaskFailed(Exception orig) 
				{
					item.setName(item.getNo());
					addItem(item, context, onComplete);
				}
				
				@Override
				public void onTaskCompleteSuccess(ShopListItem result) 
				{
					if ((result.getName() == null) || (result.getName().length() == 0))
						result.setName(result.getNo());
					addItem(result, context, onComplete);
				}
			});
		
			return;
		}

		ShopListGroup group;
		ShopListItem listItem;
		
		boolean append_resort = false, append_toEnd = false, existing = true;

		synchronized (this) 
		{
			group = createGroup(item);

			listItem = null;
			if ((item.getNo() != null) && (item.getNo().length() > 0))
			{
				for (ShopListItem it : group.getItems())
				{
					if (it.getNo().equals(item.getNo()))
					{
						listItem = it;
						break;
					}
				}
			}

			// Second match pass. A null name or description on an existing item matches any
			// incoming value, so an item with both null matches anything in the group.
			if (listItem == null)
			{
				for (ShopListItem it : group.getItems())
				{
					if (((it.getName() == null) || (it.getName().equals(item.getName()))) &&
						((it.getDescription() == null) || (it.getDescription().equals(item.getDescription()))))
					{
						listItem = it;
						break;
					}
				}
			}

			if (listItem == null)
			{
				existing = false;
				
				// The new id is one more than the highest id in any group. Ids of existing items
				// are never reused while those items remain, and an empty list starts at 1.
				int maxID = 0;
				for (ShopListGroup grp : original_groups)
				{
					for (ShopListItem it : grp.getItems())
					{
						if (it.getID() > maxID)
							maxID = it.getID();
					}
				}
				
				listItem = new ShopListItem(maxID + 1, item.getNo(), item.getType(), item.getName(), item.getDescription(), item.getQuantity(), item.getAmount(), item.getNote(), item.getGroupName(), item.getImage());
				// New items go to the top of their group. A group that is new to the list goes to
				// the top of the list, or just after TOTAL in the cart.
				group.getItems().add(0, listItem);
	
				append_resort = original_groups.contains(group);
				// append_toEnd is set only when a whole new group was inserted, which triggers a
				// list-change notification through InvalidateFilter.
				append_toEnd = !append_resort;
				
				if (!append_resort)
					original_groups.add(listID == ItemListsData.LIST_CART ? 1 : 0, group);
			}
			else if (context != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(R.string.item_exists_title);
				builder.setMessage(R.string.item_exists_text);

				final ShopListItem iExisting = listItem;
				// Positive overwrites every field of the existing item except its group, replacing
				// its quantity rather than adding to it, then persists and falls through to
				// Negative's notify-and-complete. Neutral opens EditItem and notifies only if the
				// user presses OK.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int idx) {
						dialog.dismiss();
						switch (idx) {
						case DialogInterface.BUTTON_POSITIVE:
							synchronized (ItemsListAdapter.this) {
								iExisting.setNo(item.getNo());
								iExisting.setType(item.getType());
								iExisting.setName(item.getName());
								iExisting.setDescription(item.getDescription());
								iExisting.setQuantity(item.getQuantity());
								iExisting.setAmount(item.getAmount());
								iExisting.setNote(item.getNote());
								iExisting.setImage(item.getImage());
							}
							ItemListsData.setListItem(listID, iExisting);
							// fall through to notify
						case DialogInterface.BUTTON_NEGATIVE:
							if (mOnDataChangeListener != null)
								mOnDataChangeListener.onAdapterItemChange(ItemsListAdapter.this, iExisting, true);
							if (onComplete != null)
								onComplete.run();
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							EditItem(iExisting, context, new Runnable() {
								@Override
								public void run() 
								{
									if (mOnDataChangeListener != null)
										mOnDataChangeListener.onAdapterItemChange(ItemsListAdapter.this, iExisting, true);
									if (onComplete != null)
										onComplete.run();
								}
							});
							break;
						}
					}
				};
				
				builder.setNegativeButton(context.getResources().getString(R.string.item_exists_option_neg), listener);
				builder.setNeutralButton(context.getResources().getString(R.string.item_exists_option_neu), listener);
				builder.setPositiveButton(context.getResources().getString(R.string.item_exists_option_pos), listener);

				builder.show();
				// This path returns before the refresh and persistence steps below, because the
				// dialog buttons handle both.
				return;
			}
			else
			{
				listItem.setNo(item.getNo());
				listItem.setType(item.getType());
				listItem.setName(item.getName());
				listItem.setDescription(item.getDescription());
				listItem.setAmount(item.getAmount());
				listItem.setNote(item.getNote());
				listItem.setImage(item.getImage());
				// Silent merge adds quantities: an existing 2 plus an incoming 3 gives 5. All
				// other fields, except the group, are overwritten.
				listItem.setQuantity(listItem.getQuantity().add(item.getQuantity()));
			}
		}
		
		if (append_toEnd)
			InvalidateFilter();
		else
			RefreshFilter(null);
		
		if (existing)
			ItemListsData.setListItem(listID, listItem);
		else
			ItemListsData.addListItem(listID, listItem);

		if (mOnDataChangeListener != null)
			mOnDataChangeListener.onAdapterItemChange(this, listItem, context != null);

		if (onComplete != null)
			onComplete.run();
	}
	
	/**
	 * Finds the group by the item's group name, then matches the same object, then by number, then
	 * by name and description, as addItem does. Items that are not in the normal state must first
	 * be reset, and a listener veto of that reset cancels the removal.
	 */
	public void removeItem(ShopListItem item)
	{
		synchronized (this) 
		{
			ShopListGroup group = null;
			
			for (ShopListGroup grp : original_groups)
			{
				if ((grp.getName().equals(item.getGroupName())))
				{
					group = grp;
					break;
				}
			}
			
			if (group == null)
				return;

			ArrayList<ShopListItem> items = group.getItems();
			
			ShopListItem listItem = (items.indexOf(item) >= 0 ? item : null);
			
			if ((listItem == null) && (item.getNo() != null) && (item.getNo().length() > 0))
			{
				for (ShopListItem it : group.getItems())
				{
					if (it.getNo().equals(item.getNo()))
					{
						listItem = it;
						break;
					}
				}
			}

			if (listItem == null)
			{
				for (ShopListItem it : group.getItems())
				{
					if (((it.getName() == null) || (it.getName().equals(item.getName()))) &&
						((it.getDescription() == null) || (it.getDescription().equals(item.getDescription()))))
					{
						listItem = it;
						break;
					}
				}
			}
	
			if (listItem == null)
				return;

			item = listItem;
			if (item.getState() != ShopListItem.STATE_NORMAL)
			{
				if ((mOnDataChangeListener == null) || (mOnDataChangeListener.onAdapterItemStateChanging(this, item, ShopListItem.STATE_NORMAL, null)))
				{
					item.setState(ShopListItem.STATE_NORMAL);
					if (mOnDataChangeListener != null)
						mOnDataChangeListener.onAdapterItemStateChange(this, item);
				}
				else
					return;
			}
			
			group.getItems().remove(item);
			// Groups left empty are dropped. If the list becomes empty, the "< empty >"
			// placeholder is added.
			if (group.getItems().size() == 0)
				original_groups.remove(group);

			if (original_groups.size() == 0)
				original_groups.add(new ShopListGroup("1", "< empty >", null));
		}

		RefreshFilter(null);
		// Persistence uses the matched list item, which may be a different object from the one
		// passed in.
		ItemListsData.delListItem(listID, item);
	}
	
	/**
	 * Each item that is not in the normal state is reset with listener callbacks, but the return
	 * value of onAdapterItemStateChanging is not consulted here, so it cannot stop the clear.
	 * Every item is deleted from ItemListsData one by one.
	 */
	public void removeAllItems(Context context)
	{
		synchronized (this) 
		{
			for (ShopListGroup grp : original_groups)
			{
				ArrayList<ShopListItem> items = grp.getItems();
				while (items.size() > 0)
				{
					ShopListItem item = items.get(0);
					if (item.getState() != ShopListItem.STATE_NORMAL)
					{
						if (mOnDataChangeListener != null)
							mOnDataChangeListener.onAdapterItemStateChanging(this, item, ShopListItem.STATE_NORMAL, null);
	
						item.setState(ShopListItem.STATE_NORMAL);
						
						if (mOnDataChangeListener != null)
							mOnDataChangeListener.onAdapterItemStateChange(this, item);
					}
					
					items.remove(0);
					ItemListsData.delListItem(listID, item);
				}
			}
			
			original_groups.clear();
			// Leaves only TOTAL for the cart, or the empty placeholder for other lists, matching
			// what a fresh load produces.
			if (listID == ItemListsData.LIST_CART)
				original_groups.add(new ShopListGroup("TOTAL", "TOTAL", null));
			else
				original_groups.add(new ShopListGroup("1", "< empty >", null));
		}
		
		RefreshFilter(null);
		
		// The shopping list then offers demo items, which TestData adds back through this adapter.
		// The context must be one that can show a dialog.
		if (listID == ItemListsData.LIST_SHOPPING)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(context);

			adb.setTitle("Add DEMO items?");
			
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						TestData.FillDemoUPCs(ItemsListAdapter.this);
					}
				}
			};
			
			adb.setNegativeButton("No", onClick);
			adb.setPositiveButton("Yes", onClick);
			
			adb.show();
		}
	}
	
	/**
	 * Sets the state directly, with no veto step, then persists and notifies. setItemState calls
	 * it through the handler after a tap.
	 */
	public void updateItemStatus(ShopListItem item, int state)
	{
		synchronized (this) {
			item.setState(state);
		}
		
		ItemListsData.setListItem(listID, item);
		
		if (mOnDataChangeListener != null)
			mOnDataChangeListener.onAdapterItemStateChange(this, item);
	}

	/**
	 * An empty or unparseable quantity keeps the old value, and a null amount keeps the old price.
	 * An amount that is not a valid number throws NumberFormatException. Moving an item to another
	 * group puts it at the top of that group, and a group that is new to the list takes the old
	 * group's position.
	 */
	public void updateItem(ShopListItem item, String description, String quantity, String amount, String note, String group)
	{
		boolean grpChanged = false;
		boolean grpInvalidated = false;
		synchronized (this)
		{
			item.setDescription(description);
			// An empty or mistyped quantity keeps the stored quantity.
			try { item.setQuantity(new BigDecimal(quantity)); } catch (NumberFormatException e) { }
			if (amount != null)
				item.setAmount(new BigDecimal(amount));
			item.setNote(note);
			String oldGroupName = item.getGroupName();
			item.setGroupName(group);
			
			grpChanged = (!oldGroupName.equals(item.getGroupName()));
			if (grpChanged)
			{
				ShopListGroup oldGrp = null;
				for (ShopListGroup grp : original_groups)
				{
					if ((grp.getItems() == null) || (!grp.getItems().contains(item)))
						continue;
					
					oldGrp = grp;
					break;
				}
				
				// Default position when the item is not found in any group: top of the list, or
				// after TOTAL in the cart.
				int idx = (listID == ItemListsData.LIST_CART ? 1 : 0);
				
				if (oldGrp != null)
				{
					// For example, an item that is the only member of "Dairy" at index 2, moved to
					// a new "Bakery" group: Dairy is removed and Bakery is inserted at index 2,
					// taking its place.
					idx = original_groups.indexOf(oldGrp);
					
					oldGrp.getItems().remove(item);
					if (oldGrp.getItems().size() == 0)
						original_groups.remove(oldGrp);
				}
				
				ShopListGroup newGrp = createGroup(item);
				newGrp.getItems().add(0, item);
				
				grpInvalidated = !original_groups.contains(newGrp);
				if (grpInvalidated)
					original_groups.add(idx, newGrp);
			}
		}
		
		if (grpChanged)
		{
			if (grpInvalidated)
				InvalidateFilter();
			else
				RefreshFilter(null);
		}
		else
			notifyDataSetChanged();
		
		ItemListsData.setListItem(listID, item);
		
		if (mOnDataChangeListener != null)
			mOnDataChangeListener.onAdapterItemChange(this, item, false);
	}

	/**
	 * Filters the master list by item type. Filtering runs off the adapter's lock on a copy, and
	 * only publishResults swaps the shown list.
	 */
	private class ItemsFilter extends android.widget.Filter 
	{
		@Override
		protected FilterResults performFiltering(CharSequence data) 
		{
			ArrayList<ShopListGroup> filtered;

			FilterResults results = new FilterResults();
	        
			synchronized (ItemsListAdapter.this)
			{
	            // A shallow copy taken under the lock. The ShopListGroup objects themselves are
	            // shared with the master list.
	            filtered = new ArrayList<ShopListGroup>(original_groups);
			}
			
			// Filtering is skipped for empty text and for a list that is only one itemless
			// placeholder group, so that placeholder stays visible while a filter is set.
			if (data != null && data.length() != 0 && (filtered.size() > 1 || (filtered.get(0).getItems() != null && filtered.get(0).getItems().size() > 0))) 
			{
				filtered = getFilteredData(filtered, data);
				
			}

            results.values = filtered;
            results.count = filtered.size();
            return results;
		}

		/**
		 * Keeps items whose type, written as a decimal number, equals one of the terms. "1 3"
		 * keeps types 1 and 3. Matching groups are copied with the same id and name but only the
		 * matching items, and groups with no match are left out.
		 */
		ArrayList<ShopListGroup> getFilteredData(ArrayList<ShopListGroup> filtered, CharSequence term)
		{
			ArrayList<ShopListGroup> results = new ArrayList<ShopListGroup>();
			
			// The filter text is a space separated list of item types
			List<String> lTerms = Arrays.asList(term.toString().split(" "));
			
			ShopListGroup fGroup = null;
	        for (ShopListGroup group : filtered) 
	        {
	        	fGroup = null;
	        	
                for (ShopListItem item : group.getItems()) 
                {
                	if (lTerms.contains(Integer.toString(item.getType())))
                	{
                		if (fGroup == null)
                		{
                			fGroup = new ShopListGroup(group.getID(), group.getName(), null);
                			results.add(fGroup);
                		}
                		
                		fGroup.getItems().add(item);
                	}
                }
			}
			
			return results;
		}
		
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) 
        {
        	// Replaces the shown list as a whole. An empty result invalidates the data set instead
        	// of only signalling a change.
        	filtered_groups = (ArrayList<ShopListGroup> )results.values;
        	
        	if (results.count > 0)
        		notifyDataSetChanged();
        	else
        		notifyDataSetInvalidated();
        }
	}
	
	/**
	 * Counts children across shown groups only. Group headers are not counted.
	 */
	public int getCount()
	{
		// Sum Counts
		int count = 0;
		for (int grp =0; grp < getGroupCount(); grp++)
		{
			count += getChildrenCount(grp);
		}
		
		return count;
	}

	/**
	 * Searches the master list, so it finds items hidden by the filter too. Returns null when no
	 * item has the id.
	 */
	public ShopListItem findItem(int id)
	{
		for (ShopListGroup grp : original_groups)
			for (ShopListItem it : grp.getItems())
				if (it.getID() == id)
					return it;
		return null;
	}

	/**
	 * Maps a flat position onto (group, child): with groups of 3 and 2 children, position 4 is
	 * group 1, child 1. Returns null past the end.
	 */
	public Object getItem(int position) 
	{
		for (int grp =0; grp < getGroupCount(); grp++)
		{
			final int count = getChildrenCount(grp);
			if (count > position)
			{
				return getChild(grp, position);
			}
			
			position -= count;
		}
		
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		for (int grp =0; grp < getGroupCount(); grp++)
		{
			final int count = getChildrenCount(grp);
			if (count > position)
			{
				// isLastChild is true when the position is the last child of its group.
				return getChildView(grp, position, (position + 1 == count), convertView, parent);
			}
			
			position -= count;
		}
		
		return null;	
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Draws a standard row. Selected rows are drawn at half alpha (128 instead of 255). Checkbox
	 * enablement, title color and style depend on the item type, and the image is requested from
	 * the loyalty server sized to the image view's maximum size.
	 */
	private void RenderNormal(ShopListItem item, View convertView, ViewLayoutHolder holder)
	{
		boolean selected = (item.getState() == ShopListItem.STATE_SELECTED);
		holder.cb.setChecked(selected);
		
		int type = item.getType();
		// Coupon promos cannot be toggled. In the shopping list only need, wish and automatic
		// items can be toggled.
		holder.cb.setEnabled(((listID != ItemListsData.LIST_COUPONS) || (type != ShopListItem.TYPE_PROMO)) &&
							 ((listID != ItemListsData.LIST_SHOPPING) || (type == ShopListItem.TYPE_ITEM_NEED) || (type == ShopListItem.TYPE_ITEM_WISH) || (type == ShopListItem.TYPE_ITEM_AUTOMATIC)));

		// Render 'Coupon' as used
		double qty = item.getQuantity().doubleValue();
		if ((listID == ItemListsData.LIST_COUPONS) && (type == ShopListItem.TYPE_PROMO) && (qty > 0))
		{
			// A promo with a quantity from 0 to 1 (such as 0.5) shows a disabled gift icon, and a
			// quantity of 1 or more shows an enabled one.
			holder.gift.setEnabled(qty >= 1);
			holder.gift.setVisibility(View.VISIBLE);
		}
		else
			holder.gift.setVisibility(View.GONE);

		int alpha = (selected ? 128 : 255);
		
		holder.title.setText(item.getName());
		// Underline and italic are cleared first, because a recycled view may still carry the
		// previous item's styling.
		holder.title.setPaintFlags(holder.title.getPaintFlags() & (~(Paint.UNDERLINE_TEXT_FLAG)));
		holder.title.setTypeface(null, Typeface.NORMAL);
		
		// Colors are read from resources once and cached in adapter fields shared by every row.
		if (titleColor == null)
			titleColor = convertView.getResources().getColor(R.color.shopper_item_title);
		if (titleColor2 == null)
			titleColor2 = convertView.getResources().getColor(R.color.shopper_item_title2);
		if (titleColor3 == null)
			titleColor3 = convertView.getResources().getColor(R.color.shopper_item_title3);
		if (descColor == null)
			descColor = convertView.getResources().getColor(R.color.shopper_item_desc_opaque);
		
		switch (item.getType())
		{
			case ShopListItem.TYPE_DEAL:
			case ShopListItem.TYPE_PROMO:
			case ShopListItem.TYPE_PAPER_COUPON:
				if (listID != ItemListsData.LIST_COUPONS)
					holder.title.setTextColor(Color.argb(alpha, Color.red(titleColor2), Color.green(titleColor2), Color.blue(titleColor2)));
				else
					holder.title.setTextColor(Color.argb(alpha, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor)));
				break;
				
			case ShopListItem.TYPE_ITEM_WISH:
				holder.title.setTextColor(Color.argb(alpha, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor)));
				break;
				
			case ShopListItem.TYPE_ITEM_NEED:
				holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				holder.title.setTextColor(Color.argb(alpha, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor)));
				break;
				
			case ShopListItem.TYPE_MEMO:
				holder.title.setTypeface(null, Typeface.ITALIC);
				holder.title.setTextColor(Color.argb(alpha, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor)));
				break;
			
			default:
				holder.title.setTextColor(Color.argb(alpha, Color.red(titleColor3), Color.green(titleColor3), Color.blue(titleColor3)));
				break;
		}

		final String sDesc = item.getDescription();
		// Coupons show only the whole part of the quantity and other lists show the exact value.
		// Quantity 2.5 gives "2x desc" for coupons and "2.5x desc" elsewhere. The prefix is left
		// out only for the exact strings "1" and "0", so "1.0" still gives "1.0x".
		final String sQuantity = (listID == ItemListsData.LIST_COUPONS ? item.getQuantity().toBigInteger().toString() : item.getQuantity().toPlainString());

		String sBoth = null;
		if ((sQuantity != null) && (!sQuantity.equals("1")) && (!sQuantity.equals("0")))
			sBoth = sQuantity + "x " + sDesc;
		else
			sBoth = sDesc;

		holder.subtitle.setText(sBoth);
		holder.subtitle.setTextColor(Color.argb(alpha, Color.red(descColor), Color.green(descColor), Color.blue(descColor)));
		
		String note = item.getNote();
		// Notes longer than 10 characters become "*" (empty in coupons) so they fit the marker.
		if ((note != null) && (note.length() > 10))
		{
			if (listID == ItemListsData.LIST_COUPONS)
				note = "";
			else
				note = "*";
		}
		
		holder.marker.setText(note);
		holder.marker.setTextColor(Color.argb(alpha, 255, 0, 0));

		final int width = holder.image.getMaxWidth();
		final int height = holder.image.getMaxHeight();

		// Computed once. A nonzero resource color has its red and blue bytes swapped and its alpha
		// dropped: 0xFF112233 becomes 0x332211. A zero resource color falls back to the background
		// or theme color through CalcImageColor.
		if (imageColor == null)
		{
			imageColor = convertView.getResources().getColor(R.color.shopper_icon_background);
			
			if (imageColor == 0)
				imageColor = CalcImageColor(convertView, holder.image.getBackground());	
			else
				imageColor = (((imageColor & 0x0000FF) << 16) + ((imageColor >> 16) & 0x0000FF)) + (imageColor & 0x00FF00);
		}
		
		try
		{
			final String sImageID =  item.getImage();
			// Image ids shorter than 3 characters, like a null id (whose length() call throws),
			// end in the catch block, which clears any image a recycled view was still showing and
			// hides the view.
			if (sImageID.length() < 3)
				throw new Exception();
			
			String url = LoyaltyServer.GetItemImageURL(sImageID, width, height, imageColor);
			BitmapLoader.loadBitmap(convertView.getContext(), url, holder.image, new BitmapLoader.DownloadCompleteListener() {
				
				@Override
				public void done(Bitmap value) {
					try
					{
						// The loader may fail or return null. Either way the view is hidden rather
						// than left showing an old image.
						holder.image.setImageBitmap(value);
						holder.image.setVisibility(value != null ? View.VISIBLE : View.GONE);
					}
					catch (Exception ex)
					{
						holder.image.setVisibility(View.GONE);
					}
				}
			});
		}
		catch (Exception ex)
		{
			BitmapLoader.clearBitmap(convertView.getContext(), holder.image);
			holder.image.setVisibility(View.GONE);
		}		
	}

	/**
	 * Draws the floating coupon row. The checkbox and gift icon are optional in this layout. Rows
	 * with no description show only an enlarged image, with no padding and centred vertically.
	 */
	private void RenderFlow(ShopListItem item, View convertView, ViewLayoutHolder holder)
	{
		if (holder.cb != null)
		{
			boolean selected = (item.getState() == ShopListItem.STATE_SELECTED);
			holder.cb.setChecked(selected);
			
			int type = item.getType();
			holder.cb.setEnabled(((listID != ItemListsData.LIST_COUPONS) || (type != ShopListItem.TYPE_PROMO)) &&
								 ((listID != ItemListsData.LIST_SHOPPING) || (type == ShopListItem.TYPE_ITEM_NEED) || (type == ShopListItem.TYPE_ITEM_WISH) || (type == ShopListItem.TYPE_ITEM_AUTOMATIC)));
		}

		if (holder.gift != null)
		{
			// Render 'Coupon' as used
			double qty = item.getQuantity().doubleValue();
			int type = item.getType();
			if ((listID == ItemListsData.LIST_COUPONS) && (type == ShopListItem.TYPE_PROMO) && (qty > 0))
			{
				holder.gift.setEnabled(qty >= 1);
				holder.gift.setVisibility(View.VISIBLE);
			}
			else
				holder.gift.setVisibility(View.GONE);
		}

		if (titleColor == null)
			titleColor = convertView.getResources().getColor(R.color.shopper_item_title);
		if (descColor == null)
			descColor = convertView.getResources().getColor(R.color.shopper_item_desc_opaque);
		
		holder.title.setText(item.getName());
		holder.title.setTextColor(titleColor);

		final String sDesc = item.getDescription();
		
		holder.subtitle.setText(sDesc);
		holder.subtitle.setTextColor(descColor);
		
		final ViewGroup.LayoutParams params = holder.image.getLayoutParams();
		if ((sDesc == null) || (sDesc.length() == 0))
		{
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			
			// With a minimum width of 64, the image-only case gets maximum height 100 (64 ×
			// 1.5625) and maximum width 150, while rows with text get maximum height 80 and
			// maximum width 64.
			holder.image.setMaxHeight((int )(holder.image.getMinimumWidth() * 1.25 * 1.25));
			holder.image.setMaxWidth((int )(holder.image.getMaxHeight() * 1.5));
			
			convertView.setPadding(0, 0, 0, 0);
			
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			
			if (params instanceof RelativeLayout.LayoutParams)
				((RelativeLayout.LayoutParams )params).addRule(RelativeLayout.CENTER_VERTICAL);
		}
		else
		{
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			
			holder.image.setMaxHeight((int )(holder.image.getMinimumWidth() * 1.25));
			holder.image.setMaxWidth(holder.image.getMinimumWidth());
			
			int pad = (int )(4.f * convertView.getResources().getDisplayMetrics().density);
			convertView.setPadding(pad, pad, pad, pad);
			
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			if (params instanceof RelativeLayout.LayoutParams)
				((RelativeLayout.LayoutParams )params).addRule(RelativeLayout.CENTER_VERTICAL, 0);
		}
		
		// Width copies height, so the image is either MATCH_PARENT or WRAP_CONTENT in both
		// directions.
		params.width = params.height;
		holder.image.setLayoutParams(params);

		final int width = holder.image.getMaxWidth();
		final int height = holder.image.getMaxHeight();

		if (imageColor == null)
		{
			imageColor = convertView.getResources().getColor(R.color.shopper_icon_background);
			
			if (imageColor == 0)
				imageColor = CalcImageColor(convertView, holder.image.getBackground());	
			else
				imageColor = (((imageColor & 0x0000FF) << 16) + ((imageColor >> 16) & 0x0000FF)) + (imageColor & 0x00FF00);
		}
		
		try
		{
			final String sImageID =  item.getImage();
			if (sImageID.length() < 3)
				throw new Exception();
			
			String url = LoyaltyServer.GetItemImageURL(sImageID, width, height, imageColor);
			BitmapLoader.loadBitmap(convertView.getContext(), url, holder.image, new BitmapLoader.DownloadCompleteListener() {
				
				@Override
				public void done(Bitmap value) {
					try
					{
						holder.image.setImageBitmap(value);
						holder.image.setVisibility(value != null ? View.VISIBLE : View.GONE);
					}
					catch (Exception ex)
					{
						holder.image.setVisibility(View.GONE);
					}
				}
			});
		}
		catch (Exception ex)
		{
			BitmapLoader.clearBitmap(convertView.getContext(), holder.image);
			holder.image.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Draws a specials row with name, description and the note, which is shown in full. Promo
	 * items cannot be toggled in specials or coupons.
	 */
	private void RenderDetails(final ShopListItem item, final View convertView, final ViewLayoutHolder holder)
	{
		boolean selected = (item.getState() == ShopListItem.STATE_SELECTED);
		holder.cb.setChecked(selected);
		
		int type = item.getType();
		holder.cb.setEnabled(((listID != ItemListsData.LIST_SPECIALS) || (type != ShopListItem.TYPE_PROMO)) &&
							 ((listID != ItemListsData.LIST_COUPONS) || (type != ShopListItem.TYPE_PROMO)) &&
							 ((listID != ItemListsData.LIST_SHOPPING) || (type == ShopListItem.TYPE_ITEM_NEED) || (type == ShopListItem.TYPE_ITEM_WISH) || (type == ShopListItem.TYPE_ITEM_AUTOMATIC)));
		
		holder.title.setText(item.getName());
		holder.subtitle.setText(item.getDescription());
		holder.marker.setText(item.getNote());
		
		final int width = holder.image.getMaxWidth();
		final int height = holder.image.getMaxHeight();
		
		if (imageColor == null)
		{
			// The color is set to 0 first, so the zero test always passes and this renderer always
			// derives the color from the background or theme.
			imageColor = 0;
			if (imageColor == 0)
				imageColor = CalcImageColor(convertView, holder.image.getBackground());	
			else
				imageColor = (((imageColor & 0x0000FF) << 16) + ((imageColor >> 16) & 0x0000FF)) + (imageColor & 0x00FF00);
		}

		try
		{
			final String sImageID =  item.getImage();
			if (sImageID.length() < 3)
				throw new Exception();
			
			String url = LoyaltyServer.GetItemImageURL(sImageID, width, height, imageColor);
			BitmapLoader.loadBitmap(convertView.getContext(), url, holder.image, new BitmapLoader.DownloadCompleteListener() {
				
				@Override
				public void done(Bitmap value) {
					try
					{
						holder.image.setImageBitmap(value);
						holder.image.setVisibility(value != null ? View.VISIBLE : View.GONE);
					}
					catch (Exception ex)
					{
						holder.image.setVisibility(View.GONE);
					}
				}
			});
		}
		catch (Exception ex)
		{
			BitmapLoader.clearBitmap(convertView.getContext(), holder.image);
			holder.image.setVisibility(View.GONE);
		}		
	}

	/**
	 * Draws a cart row. The marker shows the unit price, or the line total when the quantity is
	 * other than one. For 3 × 1.25 the subtitle reads "Milk  3 x 1.25" and the marker "3.75".
	 * BigDecimal.equals compares scale too, so a quantity of 1.0 still takes the line-total path.
	 */
	private void RenderCompact(ShopListItem item, View convertView, ViewLayoutHolder holder)
	{
		final BigDecimal unitPrice = item.getAmount();
		final BigDecimal qty = item.getQuantity();
		final String quantity = qty.toPlainString();
		final String sDesc = item.getDescription();
		
		String price = formatCurrencyNoSymbol.format(unitPrice);
		String desc  = sDesc;
		
		if (!qty.equals(BigDecimal.ONE) && !qty.equals(BigDecimal.ZERO))
		{
			desc = desc + "  " + quantity + " x " + price;
			BigDecimal amount = unitPrice.multiply(qty);
			price = formatCurrencyNoSymbol.format(amount);
		}
		
		holder.subtitle.setText(desc);
		holder.marker.setText(price);

		holder.title.setText(item.getName());
		
		if (titleColor == null)
			titleColor = convertView.getResources().getColor(R.color.shopper_item_title);
		if (titleColor2 == null)
			titleColor2 = convertView.getResources().getColor(R.color.shopper_item_title2);
		if (titleColor3 == null)
			titleColor3 = convertView.getResources().getColor(R.color.shopper_item_title3);

		// Warning color for a zero price or quantity, whatever its scale (0.00 too).
		if (unitPrice.signum() == 0 || qty.signum() == 0)
			holder.marker.setTextColor(convertView.getResources().getColor(R.color.shopper_item_warning));
		else
			holder.marker.setTextColor(titleColor);
		
		// Deals, promos, memos and unknown types are struck through. Only wish, need and automatic
		// items have the strike cleared, which matters for recycled views.
		switch (item.getType())
		{
			case ShopListItem.TYPE_DEAL:
			case ShopListItem.TYPE_PROMO:
				holder.title.setTextColor(Color.argb(255, Color.red(titleColor2), Color.green(titleColor2), Color.blue(titleColor2)));
				holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				break;
				
			case ShopListItem.TYPE_ITEM_WISH:
			case ShopListItem.TYPE_ITEM_NEED:
			case ShopListItem.TYPE_ITEM_AUTOMATIC:
				holder.title.setTextColor(Color.argb(255, Color.red(titleColor), Color.green(titleColor), Color.blue(titleColor)));
				holder.title.setPaintFlags(holder.title.getPaintFlags() & (~(Paint.STRIKE_THRU_TEXT_FLAG)));
				break;
				
			case ShopListItem.TYPE_MEMO:
				holder.title.setTextColor(Color.argb(255, 128, 128, 128));
				holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				break;
			
			default:
				holder.title.setTextColor(Color.argb(255, Color.red(titleColor3), Color.green(titleColor3), Color.blue(titleColor3)));
				holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				break;
		}
	}
	
	private Integer imageColor = null;
	private Integer titleColor = null;
	private Integer titleColor2 = null;
	private Integer titleColor3 = null;
	private Integer descColor = null;
	
	/**
	 * Uses the image background color if it is a plain color, otherwise the theme's
	 * windowBackground if that is a color, otherwise opaque black. The chosen color then has its
	 * red and blue bytes swapped and its alpha dropped before being sent with image requests.
	 */
	private int CalcImageColor(View convert, Drawable bkgrnd)
	{
		int imageColor;
		if (bkgrnd instanceof ColorDrawable)
			imageColor = ((ColorDrawable )bkgrnd).getColor();
		else
		{
			try
			{
				TypedValue tv = new TypedValue();
				convert.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true);
				
				if ((tv.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (tv.type <= TypedValue.TYPE_LAST_COLOR_INT))
				{
					imageColor = tv.data;
				}
				else 
					imageColor = 0xFF000000;
			}
			
			catch (Exception ex)
			{
				imageColor = 0xFF000000;
			}
		}
		
		return (((imageColor & 0x0000FF) << 16) + ((imageColor >> 16) & 0x0000FF)) + (imageColor & 0x00FF00);
	}
	
	/**
	 * Specials rows never open details. Other lists read the row's item from dataTag.
	 */
	private void ListLeftClick(View v)
	{
		if (listID == ItemListsData.LIST_SPECIALS)
			return;
		
		final ShopListItem item = (ShopListItem )v.getTag(R.id.dataTag);
		
		ShowDetails(v.getContext(), item);
	}
	
	/**
	 * Public details entry, which builds the label and value arrays from the item type.
	 */
	public void ShowDetails(Context context, ShopListItem item)
	{
		ShowDetails(context, item, listDetailsValues(item), listDetailsLabels(item));
	}
	
	/**
	 * Cart rows cannot be toggled. Other lists flip between selected and normal.
	 */
	private void ListRightClick(View v)
	{
		if (listID == ItemListsData.LIST_CART)
			return;
		
		final View view = v;
		final ShopListItem item = (ShopListItem )v.getTag(R.id.dataTag);
		int state = item.getState();
		if (state == ShopListItem.STATE_SELECTED)
			state = ShopListItem.STATE_NORMAL;
		else
			state = ShopListItem.STATE_SELECTED;
		
		final int newState = state;
		
		Runnable onComplete = new Runnable() {
			
			@Override
			public void run() 
			{
				setItemState(view, item, newState);
			}
		};

		// A listener returning false stops the change now. It may keep onComplete and run it
		// later, for example after asking the user.
		if ((mOnDataChangeListener != null) && (!mOnDataChangeListener.onAdapterItemStateChanging(this, item, newState, onComplete)))
			return;
		
		onComplete.run();
	}
	
	/**
	 * Sets the state and redraws the tapped row immediately. Persistence and the state-change
	 * callback are posted to the handler, so they run after the current event finishes.
	 */
	private void setItemState(View view, final ShopListItem item, final int newState)
	{
		synchronized (this) {
			item.setState(newState);
		}
		
		final ViewLayoutHolder holder = (ViewLayoutHolder )view.getTag(R.id.holderTag);
		
		switch (listID)
		{
			case ItemListsData.LIST_SHOPPING:
				RenderNormal(item, view, holder);
				break;
				
			case ItemListsData.LIST_COUPONS:
				if (renderVersion != 1)
					RenderNormal(item, view, holder);
				else
					RenderFlow(item, view, holder);
				break;
				
				
			case ItemListsData.LIST_SPECIALS:
				RenderDetails(item, view, holder);
				break;
				
			case ItemListsData.LIST_CART:
				RenderCompact(item, view, holder);
				break;
		}		

		handler.post(new Runnable() {
			
			@Override
			public void run() 
			{
				updateItemStatus(item, newState);
			}
		});
	}
	
	/**
	 * Only shopping and cart rows get the menu. The case numbers follow the caption order Delete,
	 * Edit, Clear List.
	 */
	private boolean ShowListMenu(View v)
	{
		if ((listID != ItemListsData.LIST_SHOPPING) && (listID != ItemListsData.LIST_CART))
			return false;
		
		final View itemView = v;
		CharSequence[] caption = new CharSequence[] { "Delete", "Edit", "Clear List" };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle("Select action");
		
		builder.setItems(caption, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int item) 
			{
				switch (item)
				{
					case 0:
						ConfirmDeleteItem((ShopListItem )itemView.getTag(R.id.dataTag), itemView.getContext());
						break;
						
					case 1:
						EditItem((ShopListItem )itemView.getTag(R.id.dataTag), itemView.getContext(), null);
						break;
						
					case 2:
						ConfirmDeleteAllItem(itemView.getContext());
						break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

		return true;
	}

								// Item details
								
								private Serializable[] listDetailsLabels(ShopListItem item)
								{
									// Labels parallel listDetailsValues entry by entry, so both
									// switches must keep the same types, order and lengths.
									Serializable[] labels = null;
									switch (item.getType())
									{
										case ShopListItem.TYPE_DEAL:
											labels = new String[] {
													"!", 
													"!Savings", 
													"Terms",
													"Category",
													"Promo code",
													"!Status"
												};
											break;
												
										case ShopListItem.TYPE_PROMO:
											double qty = item.getQuantity().doubleValue();
											// For promos, the whole part of the quantity counts
											// rewards and the fraction counts progress. A fraction
											// under 0.01 gives a null Progress label, and a
											// quantity below 1 gives a null Rewards label.
											int count = (int )qty;
											
											labels = new String[] { 
												"!", 
												"!Savings", 
												"Terms",
												"Category", 
												"Promo code",
												(qty - count < 0.01) ? null : "!Progress",
												(qty < 1) ? null : "!Rewards"
											};
											break;
											
										default:
											labels = new String[] {
													"Name", 
													"Quantity", 
													"Price",
													"Details",
													"Notes",
													"Category",
													"Item #"
												};
											break;
									}
									
									return labels;
								}
								
								private Serializable[] listDetailsValues(ShopListItem item)
								{
									Serializable[] values = null;
									
									switch (item.getType())
									{
										case ShopListItem.TYPE_DEAL:
											values = new String[] {
													item.getName(),
													item.getDescription(),
													item.getNote(),
													item.getGroupName(),
													item.getNo(),
													(item.getState() == ShopListItem.STATE_SELECTED) ? "Selected & ready to use" : "Not selected"
											};
											break;
												
										case ShopListItem.TYPE_PROMO:
											double qty = item.getQuantity().doubleValue();
											int count = (int )qty;

											values = new String[] {
													item.getName(),
													item.getDescription(),
													item.getNote(),
													item.getGroupName(),
													item.getNo(),
													(qty - count < 0.01) ? null : String.valueOf((int )(100 * (qty - count))) + "% achieved",
													(qty < 1) ? null : (String.valueOf(count) + " waiting to be redeemed!")
											};
											break;

										default:
											values = new String[] {
													item.getName(),
													item.getQuantity().toPlainString(),
													(item.getAmount().compareTo(BigDecimal.ZERO) != 0) ? formatCurrencyNoSymbol.format(item.getAmount()) : "",
													item.getDescription(),
													item.getNote(),
													item.getGroupName(),
													item.getNo()
											};
											break;
									}								
									
									return values;
								}
								
								/**
								 * Sends the item to an activity in this app's own package that
								 * handles the item-details action. Non-coupon lists add an Edit
								 * button whose data encodes the list, type and id, as in
								 * "action=change;list=1;type=2;id=7". If no activity resolves, the
								 * exception thrown is swallowed and nothing is shown.
								 */
								private void ShowDetails(Context ctx, ShopListItem item, Serializable[] values, Serializable[] labels)
								{
									try
									{
										final ShopListItem SL_ITEM = item;
										final String ITEM_TYPE;
										switch (SL_ITEM.getType())
										{
											case ShopListItem.TYPE_ITEM_WISH:
											case ShopListItem.TYPE_ITEM_NEED:
											case ShopListItem.TYPE_ITEM_AUTOMATIC:
												ITEM_TYPE = "UPC";
												break;
												
											case ShopListItem.TYPE_DEAL:
											case ShopListItem.TYPE_PROMO:
												ITEM_TYPE = "PROMO";
												break;
												
											default:
												ITEM_TYPE = "OTHER";
												break;
										}
										
										final String ACTION_NAME = ("com.evdadex.tools.item_details");
										
										PackageManager pkg=ctx.getPackageManager();
										Intent intent = new Intent();
										
										intent.setAction(ACTION_NAME);
										intent.setPackage(ctx.getPackageName());
										
										intent.putExtra("call.params.title", "Item Details");
										
										intent.putExtra("call.params.item_id", SL_ITEM.getNo());
										intent.putExtra("call.params.item_type", ITEM_TYPE);
										intent.putExtra("call.params.data", values);
										intent.putExtra("call.params.labels", labels);
										intent.putExtra("call.params.image_id", SL_ITEM.getImage());
										
										if (listID != ItemListsData.LIST_COUPONS)
										{
											intent.putExtra("call.params.append_data", (listID == ItemListsData.LIST_SHOPPING) ? "Shopping list details" : "Basket details");
											intent.putExtra("call.params.button_captions", new String[] { "Edit" });
											intent.putExtra("call.params.button_actions", new String[] { "com.evdadex.shopper.lists" });
											intent.putExtra("call.params.button_data", new String[] { "action=change;list=" + String.valueOf(listID) + ";type=" + String.valueOf(SL_ITEM.getType()) + ";id=" + SL_ITEM.getID() });
											intent.putExtra("call.params.tabs", new String[] { "@Main", "@Facts", "@Images", "@Nutritions" });
										}
										else
										{
											// Coupon details take their tabs from a
											// comma-separated string resource. An empty string
											// adds no tabs extra.
											String cls = ctx.getString(R.string.coupon_details_class_name);
											if ((cls != null) &&
												(cls.length() > 0))
											{
												intent.putExtra("call.params.tabs", cls.split(","));
											}
										}
										
										if (pkg.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
											ctx.startActivity(intent);
										else
											throw new Exception();
									}
									catch (Exception ex)
									{
									}
								}
}
