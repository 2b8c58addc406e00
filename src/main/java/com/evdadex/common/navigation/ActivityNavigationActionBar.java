package com.evdadex.common.navigation;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityNavigationActionBar extends ActivityNavigation
{
	/**
	 * Tabs are added only when there are at least two pages. With a single page the pager is set
	 * up but the action bar is left as it was.
	 */
	public static void SetupNavigation(FragmentActivity activity,int mViewId,String[] FrameNames, final ViewPager.SimpleOnPageChangeListener listener)
	{
		final ViewPager mViewPager = SetupPager(activity,mViewId,FrameNames);
		
		// Set up the action bar.
		if(FrameNames.length > 1) //only if at least 2 pages
		{
			final ActionBar actionBar = activity.getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);

			mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() 
					{
						@Override
						public void onPageSelected(int position) 
						{
							// Pages without a title get no tab, so there can be fewer tabs than
							// pages. The tab tagged with the page's index is selected; a page
							// without a tab leaves the tab selection unchanged. The caller's
							// listener still runs for every page change.
							for(int t = 0; t < actionBar.getTabCount(); t++)
								if(Integer.valueOf(position).equals(actionBar.getTabAt(t).getTag()))
									actionBar.setSelectedNavigationItem(t);
							if(listener != null)
								listener.onPageSelected(position);
						}
					}
					);
	
			// For each of the sections in the app, add a tab to the action bar.
			for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
				CharSequence title = mViewPager.getAdapter().getPageTitle(i);
	        	// An empty title means no "frame_title_" string was found for this page.
	        	if(title.equals("")) continue;
	        	
				actionBar.addTab(
						actionBar.newTab()
	        				 .setText(title)
	        				 .setTag(i)
	                         .setTabListener(new ActionBarListener(activity,mViewPager))
	                         );
	        }
	
	        ForceTabsToFit(actionBar);
		}
	}
		
	/**
	 * Reaches private members of the platform action bar by reflection. If any field or method is
	 * missing, the exception is swallowed and the bar stays as the platform laid it out.
	 */
	private static void ForceTabsToFit(final ActionBar actionBar)
	{
		try
		{
			Field ReflectionField = null;
			Object ReflectionObject = null;
			Object ReflectionSubObject = null;
			{ 		//Tab scroll view of the action bar
				ReflectionField = actionBar.getClass().getDeclaredField("mTabScrollView");
				ReflectionField.setAccessible(true);
				ReflectionObject = ReflectionField.get(actionBar);
			}
			{ 		//Triple the maximum width of stacked tabs
				ReflectionField = ReflectionObject.getClass().getDeclaredField("mStackedTabMaxWidth");
				ReflectionField.setAccessible(true);
				ReflectionSubObject = ReflectionField.get(ReflectionObject);

				// Triples the width limit for stacked tabs, e.g. 100 becomes 300.
				ReflectionField.set(ReflectionObject, ((Integer)ReflectionSubObject).intValue() * 3);
			}
			{ 
				Method ReflectionMethod = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
				ReflectionMethod.setAccessible(true);
				ReflectionMethod.invoke(actionBar,false);
			}
		} 
		catch (Exception e){}
    }
	
	/**
	 * A {@link ActionBar.TabListener} that sets the selected {@link ViewPager} and tab.
	 */
	public static class ActionBarListener implements ActionBar.TabListener 
	{
		private ViewPager mViewPager;
		
		public ActionBarListener(Activity activity,ViewPager Pager) {
			mViewPager = Pager;
		}
	
		@Override
		public void onTabReselected(ActionBar.Tab tab,FragmentTransaction transaction) {
		}
	
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) 
		{
			// The tab's tag is its page's index.
			mViewPager.setCurrentItem((Integer) tab.getTag());
		}
	
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		}
	}

}
