/*
 * Builds a ViewPager whose pages are fragments created from class names, and the adapter that
 * supplies those pages and their titles. SetupPager finds the pager in the activity's layout and
 * attaches a SectionsPagerAdapter over the activity's support FragmentManager. The adapter creates
 * each page on demand and looks up its title in string resources. makeFragmentName rebuilds the
 * tag the base adapter gives each page, so getPositionItem can fetch a live page back from the
 * same FragmentManager.
 */
package com.evdadex.common.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class ActivityNavigation{	
	
	public static ViewPager SetupPager(FragmentActivity activity,int mViewId,String[] FrameNames)
	{
		ViewPager mViewPager = (ViewPager)activity.findViewById(mViewId);
		// Keeps up to ten pages on each side of the current one alive, so swiping seldom recreates
		// pages.
		mViewPager.setOffscreenPageLimit(10);
		mViewPager.setAdapter(new SectionsPagerAdapter(activity,FrameNames,activity.getSupportFragmentManager()));
		return mViewPager;
	}
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public static class SectionsPagerAdapter extends FragmentPagerAdapter {
	
		Activity activity;
		String[] FrameNames;
		FragmentManager fragmentManager;
		/**
		 * Weak, so remembering the shown page does not keep it alive; null until setPrimaryItem
		 * first runs.
		 */
		WeakReference<Fragment> primaryItem = null;
		
		public SectionsPagerAdapter(Activity activity,String[] FrameNames, FragmentManager fm) {
			super(fm);
			this.activity=activity;
			this.FrameNames=FrameNames;
			fragmentManager=fm;
		}

		@Override
		public Fragment getItem(int position) 
		{
			Bundle args = new Bundle();
			// Arguments count pages from 1, so position 0 gets section_number 1.
			args.putInt("section_number", position + 1);
			
			Fragment Fragment=null;
			try	{
				Fragment = Fragment.instantiate(activity,FrameNames[position]);
			}
			catch (Exception e)	{
				// A class that can't be created still yields a page, as an empty Fragment.
				Fragment = new Fragment();
			}
			Fragment.setArguments(args);
			Fragment.setRetainInstance(true);
			
			return Fragment;
		}
		@Override
		public int getCount() {
			return FrameNames.length;
		}
		@Override
		public CharSequence getPageTitle(int position) 
		{
			String PageTitle=FrameNames[position];
			// Strips a package prefix, so "a.b.MapFrame" is looked up as the string resource
			// frame_title_mapframe.
			int index=PageTitle.lastIndexOf(".");
			if(index >0)
				PageTitle=PageTitle.substring(index + 1);
			
			try{
				return activity.getString(activity.getResources().getIdentifier("frame_title_" + PageTitle.toLowerCase(), "string", activity.getPackageName()));
			} catch (Exception e) {
				// A missing resource makes getString throw, so the page gets an empty title, which
				// the navigation setups treat as "no tab".
				return "";
			}
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) 
		{
			super.setPrimaryItem(container, position, object);
			primaryItem = new WeakReference<Fragment>((Fragment) object);
		}
		public Fragment getPrimaryItem() {
		    // Call only after setPrimaryItem has run; returns null once the fragment is collected.
		    return primaryItem.get();
		}
		public Fragment getPositionItem(ViewGroup container, int position) 
		{
			String tag = makeFragmentName(container.getId(), position);
			return fragmentManager.findFragmentByTag(tag);
		}
	    public static String makeFragmentName(int viewId, int index) 
	    {
	        try {
	            Method method = FragmentPagerAdapter.class.getDeclaredMethod("makeFragmentName", int.class, long.class);
	            method.setAccessible(true);
	            // The index is widened to long to match the base class's private method; the
	            // fallback builds the same "android:switcher:<viewId>:<index>" tag.
	            return (String) method.invoke(null, viewId, (long) index);
	        }
	        catch (Exception e) {
	            return "android:switcher:" + viewId + ":" + index;
	        }
	    }

	}
}
