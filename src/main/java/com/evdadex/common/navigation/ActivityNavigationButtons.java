package com.evdadex.common.navigation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evdadex.common.R;

public class ActivityNavigationButtons extends ActivityNavigation
{
	/**
	 * Builds a row of toggle buttons in place of action bar tabs. The header is inserted only when
	 * the first content child is a LinearLayout; otherwise it is never shown.
	 */
	public static void SetupNavigation(FragmentActivity activity,int mViewId,String[] FrameNames, final ViewPager.SimpleOnPageChangeListener listener)
	{
		final ViewPager mViewPager = SetupPager(activity,mViewId,FrameNames);
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final LinearLayout header = (LinearLayout)inflater.inflate(R.layout.actionbar, null);

	    final RadioGroup tabs = (RadioGroup)header.findViewById(R.id.toggleGroup);
	    tabs.setOnCheckedChangeListener(ToggleListener);
		// Keeps the checked button in step when the page changes by swiping, then forwards the
		// change to the caller's listener.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() 
				{
					@Override
					public void onPageSelected(int position) 
					{
						// Pages without a title get no button; a page with one has it under its
						// own index as id.
						if(tabs.findViewById(position) != null)
							setSelectedNavigationItem(tabs,position);
						if(listener != null)
							listener.onPageSelected(position);
					}
				}
				);

		for(int i = 0; i < mViewPager.getAdapter().getCount(); i++)
		{
			CharSequence title = mViewPager.getAdapter().getPageTitle(i);
        	if(title.equals("")) continue;
        	// Each button's id is its page index, which lets check() and setCurrentItem() share
        	// one number.
        	tabs.addView(inflateAction(inflater,tabs,title.toString(),new ButtonsListener(activity, mViewPager),i));
		}
		
		ViewGroup v = (ViewGroup)activity.findViewById(android.R.id.content);
		if(v.getChildAt(0) instanceof LinearLayout)
			((LinearLayout)v.getChildAt(0)).addView(header,0);
		
	}

	public static void setSelectedNavigationItem(final RadioGroup tabs, int position) {
		// RadioGroup.check takes a view id; this works only because each button's id equals its
		// page index.
		tabs.check(position);
	}

	/**
	 * ToggleButtons are not RadioButtons, so the group does not uncheck the others by itself. This
	 * listener checks only the child whose id matches. Every child must be a ToggleButton or the
	 * cast throws.
	 */
	static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for(int i = 0; i < group.getChildCount(); i++) {
				final ToggleButton btn = (ToggleButton)group.getChildAt(i);
				btn.setChecked(btn.getId() == checkedId);
			}
		}
	};
	
	/**
	 * Inflate the action bar tabs
	 */
	private static View inflateAction(LayoutInflater inflater,LinearLayout parent,String title,ButtonsListener listener,int id)
	{
		// Not attached here, because the caller adds the view to the group itself.
		final ToggleButton Toggle = (ToggleButton)inflater.inflate(R.layout.actionbar_tab, parent, false).findViewById(R.id.actionbar_tab);
		Toggle.setTextOn(title);
		Toggle.setTextOff(title);
		Toggle.setText(title);
		Toggle.setId(id);
		// The first page's button starts checked, matching the pager's starting page 0.
		Toggle.setChecked(id == 0);
		Toggle.setOnClickListener(listener);

		return Toggle;

	}
	
	/**
	 * A click listener that checks the clicked tab and shows the matching {@link ViewPager} page.
	 */
	public static class ButtonsListener implements View.OnClickListener 
	{
		private ViewPager mViewPager;
		
		public ButtonsListener(Activity activity,ViewPager Pager) {
			mViewPager = Pager;
		}
		
		@Override
		public void onClick(View v) 
		{
			// The clicked view's parent must be the RadioGroup. The click has toggled the button,
			// and the group ignores a check of the button it already holds, so it is set again.
			((ToggleButton) v).setChecked(true);
			RadioGroup ParentToggle = (RadioGroup) v.getParent();
			ParentToggle.check(v.getId());

			mViewPager.setCurrentItem(v.getId());
		}
	}

}
