/*
 * Base fragment for the list screens. A subclass constructor sets the list type, layout and render
 * version; onAttach then fetches the matching shared adapter from ItemLists and registers the
 * frame as its listener, and onViewCreated binds that adapter to whichever list widget the layout
 * holds. Adapter callbacks expand groups, scroll, select the changed item and may switch the pager
 * to this frame's page; the ones that touch the view return early once it is destroyed. ScanEntry
 * starts the scanner activity, and onActivityResult converts UPC-E codes to UPC-A before handing
 * them to onScannedEntry, which subclasses override. An action that cannot run yet is kept and
 * retried after the next successful list load.
 */
package com.evdadex.shopper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.StackView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evdadex.barcodescanner.config.ZXingLibConfig;
import com.evdadex.barcodescanner.integrator.IntentIntegrator;
import com.evdadex.barcodescanner.integrator.IntentResult;
import com.evdadex.common.tools.tools;
import com.evdadex.shopper.model.ShopListGroup;
import com.evdadex.shopper.model.ShopListItem;

public class ItemListFrame extends Fragment implements ItemsListAdapter.OnDataChangeListener
{
    /**
     * Shared instance owned by ItemLists, so frames of the same list type get the same adapter.
     */
    protected ItemsListAdapter adapter = null;
    /**
     * Stays -1 until a subclass constructor sets a list type.
     */
    protected int itemListType = -1;
    protected int layout = -1;
    protected int renderVersion = 0;
    /**
     * Null before onViewCreated and after onDestroyView; callbacks check it before touching the
     * view.
     */
    protected ViewGroup listView;

    private ZXingLibConfig zxingLibConfig = null;

    /**
     * Request code matched in onActivityResult.
     */
    protected final int RESULT_SCAN = 1;
    /**
     * Created together with the fragment, so runnables posted to it run on the thread that
     * constructed the fragment.
     */
    protected Handler handler = new Handler();
    /**
     * Action stored by execAction when it cannot run at once; onAdapterListLoaded retries it once.
     */
    String PendingAction = null, PendingActionParam = null;


    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // onAttach runs after the constructor, so itemListType here already holds the subclass's
        // value.
        adapter = ItemLists.getAdapter(itemListType);
        adapter.setOnDataChangeListener(this);
        adapter.setRenderVersion(renderVersion);
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(layout, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        //*** LIST VIEW
        listView = view.findViewById(R.id.ItemsList);
        // Only ExpandableListView, GridView, AdapterViewFlipper and StackView receive the adapter;
        // any other widget type is left without one.
        setAdapter();
        // Posted so groups expand after the adapter is bound and the current layout pass has
        // finished.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                ExpandView();
            }
        });
    }

    private void setAdapter()
    {
        if (listView instanceof ExpandableListView)
        {
            ((ExpandableListView) listView).setAdapter((ExpandableListAdapter) adapter);
        }
        else
        if (listView instanceof GridView)
        {
            ((GridView) listView).setAdapter(adapter);
        }
        else
        if (listView instanceof AdapterViewFlipper)
        {
            ((AdapterViewFlipper) listView).setAdapter(adapter);
        }
        else
        if (listView instanceof StackView)
        {
            ((StackView) listView).setAdapter(adapter);
        }
    }



    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        listView = null;
    }


    @Override public void onAdapterListChange(ItemsListAdapter adapter)
    {
        if (listView == null) return;

        ExpandView();
        if (listView instanceof ExpandableListView)
        {
            ((ExpandableListView) listView).smoothScrollToPosition(0);
        }
    }

    @Override public void onAdapterListLoaded(ItemsListAdapter adapter, boolean success)
    {
        // A deferred action is retried only if the load succeeded, and it is cleared
        // either way, so it gets one retry at most.
        if (success)
        {
            if (PendingAction != null) this.execActionNow(PendingAction, PendingActionParam);
        }
        //
        PendingAction = null;
        PendingActionParam = null;
    }


    public void execAction(String action, String param)
    {
        // The previous pending action is dropped even if the new one runs at once.
        PendingAction = null;
        PendingActionParam = null;

        // A false result, for example when the item is not in the list yet, keeps the action until
        // the next successful load.
        if (!execActionNow(action, param))
        {
            PendingAction = action;
            PendingActionParam = param;
        }
    }

    private boolean execActionNow(String action, String param)
    {
        if ("details".equals(action))
        {
            if (adapter != null)
            {
                // param must be a decimal item id; a non-numeric value makes Integer.valueOf
                // throw.
                ShopListItem item = adapter.findItem(Integer.valueOf(param));
                if (item != null)
                {
                    adapter.ShowDetails(getContext(), item);
                    return true;
                }
            }
        }
        return false;
    }



    @Override public void onAdapterItemChange(ItemsListAdapter adapter, final ShopListItem shopListItem, final boolean showit)
    {
        final ItemListFrame lf = this;

        // Posted so the selection happens after the adapter has updated the list.
        handler.post(new Runnable()
        {
            @Override public void run()
            {
                if (listView == null) return;

                int group = adapter.getGroupPos(shopListItem.getGroupName());
                if (group >= 0)
                {
                    // Index of the item within its group's item list; indexOf gives -1 if the item
                    // is not there.
                    int child = ((ShopListGroup) adapter.getGroup(group)).getItems().indexOf(shopListItem);
                    if (listView instanceof ExpandableListView) ((ExpandableListView) listView).setSelectedChild(group, child, true);

                    if (showit)
                    {
                        ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
                        if (pager != null)
                        {
                            // section_number is 1-based, so section 2 switches the pager to page
                            // 1; a value of 0 or less changes nothing.
                            int pos = lf.getArguments().getInt("section_number")-1;
                            if (pos >= 0) pager.setCurrentItem(pos);
                        }
                    }
                }
            }
        });
    }

    private void ExpandView()
    {
        // Expands every group; with a non-expandable widget the loop does nothing.
        for (int group=0; group<adapter.getGroupCount(); group++)
        {
            if (listView instanceof ExpandableListView)
            {
                if (!((ExpandableListView) listView).isGroupExpanded(group)) ((ExpandableListView) listView).expandGroup(group);
            }
        }
    }



    public boolean onSystemKey(int action, int key, KeyEvent event)
    {
        // The volume up, volume down and camera keys are consumed on both press and release, but
        // only the press opens the scanner, so one click starts one scan.
        if ((key != KeyEvent.KEYCODE_VOLUME_DOWN) && (key != KeyEvent.KEYCODE_VOLUME_UP) && (key != KeyEvent.KEYCODE_CAMERA)) return false;
        if (action == KeyEvent.ACTION_DOWN) ScanEntry();
        return true;
    }



    //*** SCAN

    protected void ScanEntry()
    {
        Intent intent = null;

        // The scanner config is made once per frame, with the front light on, and then reused.
        if (zxingLibConfig == null)
        {
            zxingLibConfig = new ZXingLibConfig();
            zxingLibConfig.useFrontLight = true; // front light
        }
        intent = IntentIntegrator.initiateScanOverlay(getActivity(), null, null, zxingLibConfig, false);
        startActivityForResult(intent, RESULT_SCAN);
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled scan returns without calling onScannedEntry.
        if (resultCode != Activity.RESULT_OK) return;

        if (intent != null)
        {
            switch (requestCode)
            {
                case RESULT_SCAN:
                    IntentResult res = IntentIntegrator.parseActivityResult(intent);
                    if (res == null) return;

                    // UPC-E results are expanded to UPC-A form first, so subclasses receive the
                    // longer code for UPC-E scans.
                    boolean isUPCE = res.getFormatName().startsWith("UPC_E");
                    String contents = res.getContents();
                    if (isUPCE) contents = tools.convertUPCEtoUPCA(contents);

                    if (intent != null) onScannedEntry(contents);
                    break;

                default:
                    break;
            }
        }

    }


    @Override public void onAdapterItemStateChange(ItemsListAdapter adapter, ShopListItem shopListItem)
    {
    }

    @Override public boolean onAdapterItemStateChanging(ItemsListAdapter adapter, ShopListItem shopListItem, int newState, Runnable runnable)
    {
        // By default every state change is allowed to proceed.
        return true;
    }


    /**
     * Does nothing here; subclasses override it to act on the scanned code.
     */
    protected void onScannedEntry(final String data)
    {
    }


}
