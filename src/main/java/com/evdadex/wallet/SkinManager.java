/*
 * Holds at most one skin and applies it to activities. loadSkin and loadLocalSkin fill skinID and
 * skinData through FileSetLoader: the first fetches files from the loyalty server, and the second
 * never downloads. applySkin, getIcons and getIcon then read the skin.cfg map inside skinData,
 * whose string values name other skinData entries that hold bitmaps. While skinData is null,
 * applySkin does nothing and both getters return null.
 */
package com.evdadex.wallet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyFileSet;
import com.evdadex.common.tools.FileSetLoader;
import com.evdadex.common.tools.FileSetLoader.DownloadListener;
import com.evdadex.common.tools.FileSetLoader.DownloadListenerDone;
import com.evdadex.common.tools.FileSetLoader.NotModifiedException;

import java.util.HashMap;
import java.util.Map;

public class SkinManager {
	                                
	public interface SkinLoad{
		void Done();	void Error(Exception e);	void Reboot();
	}

	/**
	 * A null or empty id both mean no skin is held. Loading an empty name sets the id to null.
	 */
	private String  skinID   = "";
	private Map<String, Object> skinData = null;
	
	/**
	 * Set by applySkin from text_color, or null when the skin defines none.
	 */
	public Integer TextColor = null;
	
	public boolean hasSkin(){
        return skinID != null && !skinID.equals("");
	}

	@SuppressWarnings("unchecked")
	public void loadSkin(final Context ctx, final String newSkin, final SkinLoad listener){
		// A held skin cannot be swapped in place. The same id just reports Done, and a different
		// id reports Reboot without loading anything.
		if(hasSkin()){
			if(skinID.equals(newSkin))
				listener.Done();
			else
				listener.Reboot();
		}else{
	        if(newSkin == null || newSkin.equals("")){
	        	skinID = null;			skinData = null;
	        	listener.Done();
				return;
	        }
			
			FileSetLoader.loadFileSet(ctx, LoyaltyFileSet.typeSkin, newSkin, new DownloadListener() {
				@Override
	            public void done(Map<String, Object> result) {
	                skinID   = newSkin;			skinData = result;
	                listener.Done();
	            }
	            @Override
	            public void error(Exception e) {
	                listener.Error(e);
	            }
	            @Override
				public void downloadFileSet(String type, String id, String name, final DownloadListenerDone done) {
	    			LoyaltyServer.GetFilesData(type, id, name, new OnAsyncTaskCompleteListener<LoyaltyFileSet>() {
						@Override
						public void onTaskCompleteSuccess(LoyaltyFileSet obj) {
							done.done(obj.getData());
						}
						@Override
						public void onTaskFailed(Exception e) {
							// A server not-modified reply is turned into the loader's
							// NotModifiedException, which is the same error loadLocalSkin reports.
							if(e instanceof LoyaltyServer.NotModifiedError)
								e = new NotModifiedException();
							done.error(e);
						}
	    			});
				}
	        });
		}
	}

	@SuppressWarnings("unchecked")
	public void loadLocalSkin(final Context ctx, final String newSkin, final SkinLoad listener){
        if(newSkin == null || newSkin.equals("")){
        	skinID = null;			skinData = null;
        	listener.Done();
        	return;
        }
		
		FileSetLoader.loadFileSet(ctx, LoyaltyFileSet.typeSkin, newSkin, new DownloadListener() {
			@Override
            public void done(Map<String, Object> result) {
                skinID   = newSkin;			skinData = result;
                listener.Done();
            }
            @Override
            public void error(Exception e) {
                listener.Error(e);
            }
            @Override
			public void downloadFileSet(String type, String id, String name, final DownloadListenerDone done) {
				// Every download request is refused. With a name it reports NotModifiedException,
				// and without one it reports a plain error.
				if(name != null){
					done.error(new NotModifiedException());
				}else{
					done.error(new Exception("A local skin is not available"));
				}
			}
        });
	}


	@SuppressWarnings("unchecked")
	public void applySkin(Activity activity){
		if(skinData != null){
			try{
				// The steps below run in order inside one try. An exception in any of them, such
				// as an unparsable color, stops the rest and leaves TextColor unchanged.
				Map<String, Object> cfg  = (Map<String, Object>) skinData.get("skin.cfg");
				String         actionBar = (String) cfg.get("app_title");
				
				if(actionBar != null)
					activity.setTitle(actionBar);
				
				String icon   = (String) cfg.get("app_icon");
				// app_icon is a key into skinData, not a bitmap itself.
				Bitmap bitmap = (icon ==  null ? null : (Bitmap) skinData.get(icon));
				if(bitmap != null)
					SetupActionBarIcon(activity, bitmap);
				
				String color = (String)  cfg.get("menu_color");
				Integer menuColor = (color == null ? null : Color.parseColor(color));
				if(menuColor != null){
					activity.getWindow().getDecorView().setBackgroundColor(menuColor);
				}

				String textColor = (String) cfg.get("text_color");
				TextColor 	 = (textColor == null ? null : Color.parseColor(textColor));
			}catch(Exception e) { }
		}
   }

	@SuppressWarnings("unchecked")
	public Map<Integer, Bitmap> getIcons(){
		Map<Integer, Bitmap> result = null;
		if(skinData != null){
			try{
				Map<String, Object> cfg  = (Map<String, Object>) skinData.get("skin.cfg");
				// The map is created before cfg is used, so a missing skin.cfg yields an empty
				// map, while no skin at all yields null.
				result = new HashMap<Integer, Bitmap>();
				// Reads the keys menu_icon_1 through menu_icon_19. An icon name that is absent
				// from skinData still gets a key with a null bitmap.
				for(int i=1; i<20; i++){
					String icon   = (String) cfg.get("menu_icon_"+i);
					if(icon != null)
						result.put(i, (Bitmap) skinData.get(icon));
				}
			}catch(Exception e) {
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public Bitmap getIcon(){
		Bitmap result = null;
		if(skinData != null){
			try{
				Map<String, Object> cfg  = (Map<String, Object>) skinData.get("skin.cfg");
				if(cfg != null){
					String icon   = (String) cfg.get("app_icon");
					result = (icon ==  null ? null : (Bitmap) skinData.get(icon));
				}
			}catch(Exception e) {
			}
		}
		return result;
	}

	private void SetupActionBarIcon(Activity activity, Bitmap bitmap){
		android.graphics.drawable.Drawable image = new BitmapDrawable(activity.getResources(), bitmap);		
		ActionBar actionBar = activity.getActionBar();
		actionBar.setIcon(image);
	}

}
