/*
 * Loads images from URLs on a thread pool and either shows them in ImageViews or hands them to a
 * listener, keeping an in-memory cache. The static loadBitmap methods use one downloader per
 * Context, created lazily in get, and all of those share one global cache. A downloader remembers
 * which URL each destination last asked for and at once shows a cached bitmap or the placeholder.
 * On a cache miss it queues a job that retries the download and posts the result back through a
 * Handler, where it is shown only if the destination still wants that URL.
 */
package com.evdadex.common.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BitmapLoader
{
	private static final Object SynchGet = new Object();
	/**
	 * Weak keys let a downloader be dropped once its Context is collected; null until the first
	 * get call, which also creates the shared cache.
	 */
	private static WeakHashMap<Context,BitmapBackgroundDownloaderBase> downloaders= null;
	protected static Map<String, SoftReference<Bitmap>> mGlobalCache = null;
	/**
	 * Holds strong references to recently cached bitmaps so their soft references in mGlobalCache
	 * are not cleared.
	 */
	protected static LinkedList<Bitmap> mGlobalChacheController = null;

	private static BitmapBackgroundDownloaderBase get(final Context context) 
	{
		// One lock guards the lazy setup and the map, so two threads asking for the same Context
		// get the same downloader.
		synchronized (SynchGet) 
		{
			if(downloaders == null)
			{
				mGlobalCache = new HashMap<String, SoftReference<Bitmap>>();
				mGlobalChacheController = new LinkedList<Bitmap>();
				downloaders = new WeakHashMap<Context,BitmapBackgroundDownloaderBase>();
			}
			BitmapBackgroundDownloaderBase instance = downloaders.get(context);
			if(instance == null)
			{
				instance = new BitmapBackgroundDownloaderBase(mGlobalCache,mGlobalChacheController);
				// The limit is per downloader though the cache is shared, so each Context's
				// downloader trims the shared list by its own limit.
				instance.MAX_CACHE_SIZE 	=  80;
			    instance.THREAD_POOL_SIZE 	=  10;
			    downloaders.put(context, instance);
			}
		    return instance;
		}
	}
	public static void ShutDown(final Context context)
	{
		get(context).ShutDown();
		// The next get for this Context then builds a fresh downloader with a new pool.
		downloaders.remove(context);
	}
	public static void Reset(final Context context) {
		get(context).Reset();
	}
	public static class BitmapBackgroundDownloaderBase 
	{
	    public int MAX_CACHE_SIZE 		= 80;
	    public int THREAD_POOL_SIZE 	= 10;

	    /**
	     * Both maps hold destinations weakly, so a collected view drops its URL and task; the
	     * wrapper synchronizes each single call.
	     */
	    private final Map<Object, String> mImageViewURLs 	= Collections.synchronizedMap(new WeakHashMap<Object, String>());
	    private final Map<Object, Future<?>> mImageViewTasks= Collections.synchronizedMap(new WeakHashMap<Object, Future<?>>());
	    private final Map<String, SoftReference<Bitmap>> mCache;
	    private final LinkedList<Bitmap> mChacheController;
	    
	    /**
	     * Built when the object is created, using the default of 10 threads; a later
	     * THREAD_POOL_SIZE only applies to a pool made by Reset.
	     */
	    private ExecutorService mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	    
	    public BitmapBackgroundDownloaderBase(Map<String, SoftReference<Bitmap>> Cache,LinkedList<Bitmap> CacheController)
	    {
			mCache = Cache;
			mChacheController=  CacheController;
	    }
	    protected void finalize() throws Throwable
	    {
	    	try {ShutDown();} catch (Exception e) {}
	    	super.finalize();
	    }
	    public void Reset(){
	    	// The new pool is in place before the old one is interrupted, so loads asked for right
	    	// after Reset still run; clearing the URL map means an old job's result is shown only
	    	// if its destination asks for that URL again.
	    	ExecutorService oldTreadPool =mThreadPool;
	    	mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	    	if(oldTreadPool != null)
	    		oldTreadPool.shutdownNow();
		    mImageViewTasks.clear();
		    mImageViewURLs.clear();
	    }
	    public void ShutDown()
	    {
	    	// After ShutDown the pool is null, so loadBitmap returns at once; Reset brings the
	    	// downloader back with a new pool.
	    	if(mThreadPool == null) return;
	    	mThreadPool.shutdownNow();
	    	mThreadPool = null;
		    mImageViewTasks.clear();
		    mImageViewURLs.clear();
	    }
	    public void loadBitmap(final String url, final Object destination, final Bitmap placeholder, DownloadCompleteListener Listener) 
	    {
	    	if(mThreadPool == null) return;
	    	
	    	final String previousUrl = mImageViewURLs.get(destination);
   	
	    	final Future<?> oldTask = mImageViewTasks.get(destination);
	    	// Both entries must exist to compare; a destination seen for the first time goes
	    	// straight to recording its URL.
	    	if(oldTask != null && previousUrl!= null)
	    	{
	    		if(previousUrl.equals(url)) //same Picture
	    		{
	    			// Same URL: a running load for a visible view is left alone; a finished one,
	    			// or one for a hidden view, is started over.
	    			if(!oldTask.isDone() && destination instanceof View && ((View)destination).isShown())
	    				return;//still loading and visible
	    		}
	    		else 	//different picture
	    		{
	    			// Different URL: the old download is interrupted and forgotten so its late
	    			// result can't replace the new picture.
	    			if(!oldTask.isDone())
	    				oldTask.cancel(true);
			    	mImageViewTasks.remove(destination);
	    		}
	    	}
	    	
		    // A null url is recorded too, so clearBitmap shows a null placeholder and any pending
		    // result for the view is ignored.
		    mImageViewURLs.put(destination, url);
		    
		    Bitmap bmp = null;
		    if(url != null)
		    	bmp = getBitmapFromCache(url);
		    
		    // Shows the cached bitmap or the placeholder right away, before any download.
		    showBitmap(bmp, destination, placeholder,Listener);
		    // queue job to download image
			if (bmp == null && url!=null) 
			{
				queueJob(url, destination,placeholder,Listener);
		    }
		}
	    
	    /**
	     * The cache may be shared by all downloaders, so it is its own lock.
	     */
	    protected void ClearCache()
	    {
	    	synchronized (mCache)
	    	{
	    		mChacheController.clear();
	    		mCache.clear();
	    	}
	    }

	    private void showBitmap(Bitmap bmp, final Object destination, final Bitmap placeholder,DownloadCompleteListener Listener) 
	    {
			if(bmp==null) bmp = placeholder;
	    	if(Listener != null) 
	    	{
	    		Listener.done(bmp);
	    	}
	    	else if (destination instanceof ImageView){
	    		((ImageView)destination).setImageBitmap(bmp);
	    	}
	    }
	    
	    private Bitmap getBitmapFromCache(String url) 
	    {
		synchronized (mCache)
		{
		    // A cleared soft reference yields null here, which callers treat as a miss and
		    // download again.
		    if (mCache.containsKey(url)) 
		        return mCache.get(url).get();
		}
		return null;
	    }
	    
	    private void putBitmapInCache (final String url, final Bitmap b) 
	    { 
	    	// A limit of 0 or less turns caching off for this downloader.
	    	if(MAX_CACHE_SIZE <= 0)
	    		return;
	    		   	
	    	synchronized (mCache)
	    	{
	    		// Trims only once the list exceeds the limit, dropping its oldest half: with 80, a
	    		// list of 81 loses 40, leaving 41 before the new bitmap is added. Map entries
	    		// stay, held softly.
	    		if (mChacheController.size() > MAX_CACHE_SIZE)
	    			mChacheController.subList(0, MAX_CACHE_SIZE / 2).clear();

	    		mChacheController.addLast(b);
	    		mCache.put(url, new SoftReference<Bitmap>(b));
	    	}
	    }
	    
	    private void queueJob(final String url, final Object destination, final Bitmap placeholder, final DownloadCompleteListener Listener) 
	    {
	    	/* Create handler in UI thread. */
	    	final Handler handler = new Handler() {
	    		@Override
	    		public void handleMessage(Message msg) 
	    		{
					String tag = mImageViewURLs.get(destination);
				    // Drops the result if the destination has since asked for another URL or was
				    // cleared.
				    if (tag != null && tag.equals(url))
				    {
			    	   mImageViewTasks.remove(destination);
					   // A failed download posts null, so the placeholder is shown again or the
					   // listener gets null.
					   showBitmap((Bitmap)msg.obj, destination, placeholder,Listener);
				    }
	    		}
		    };
	    	
		    /* Submit job to thread pool. */
		    Future<?> future = mThreadPool.submit(new Runnable() 
		    {
				public void run() 
				{
				   Bitmap bmp = null;
				   try
				   {
					   // Checks the cache again, since another job may have fetched the same URL
					   // meanwhile.
					   bmp = getBitmapFromCache(url);
					
					   if (bmp == null)
					   {
							bmp = downloadBitmap(url);
					   }
				   }
				   catch(Exception e) {}
				   
				   Message message = Message.obtain();
				   message.obj = bmp;
				   handler.sendMessage(message);
				}
		    });
		    // Recorded after submit; the handler removes it when the result for the current URL
		    // arrives.
		    mImageViewTasks.put(destination, future);
	    }
	    
	    private Bitmap downloadBitmap(final String url) 
	    {
	    	Bitmap bmp = null;
		    // Up to three attempts with growing timeouts: 5000 ms, then round(5000 × 1.6) = 8000,
		    // then 12800.
		    int timeout = 5000;
		    String logMsg = "";
		    for(int i = 3; i > 0 && bmp == null ;i--)
		    {
		    	URLConnection connection = null;
		    	try
		    	{
		    		if(3 != i)
			    	    Log.e("LOADER", "***************  retrying:" + i + " " + logMsg);
		    		
			    	connection = getConnection(url,0,timeout);
					InputStream is = connection.getInputStream();
	
					if (connection instanceof java.net.HttpURLConnection)
					{		
						// Any status outside 200–299 fails this attempt through the catch below.
						if (((java.net.HttpURLConnection)connection).getResponseCode()/100 != 2)
						{
							throw new IOException("Invalid HTTP status code");
					    }
					}
					bmp = BitmapFactory.decodeStream(is);
					is.available();
	
					if(bmp != null)
					{
						logMsg = "";
						
						// on the first attempt, reject bitmaps whose sample pixels look broken
						if(3 == i)
						{
							int c0  = bmp.getPixel(0, 0); 
							int c1 = bmp.getPixel(bmp.getWidth() - 1, bmp.getHeight() - 1);
			
							// Compares the top-left and bottom-right pixels: a non-white corner
							// with a white opposite corner fails, as does the same with black; if
							// both are black, the middle row is sampled too.
							if (c0 != Color.WHITE && c1 == Color.WHITE) 
							{
								logMsg += "Broken bitmap / ";
								bmp = null;
							}
							else if (c0 != Color.BLACK && c1 == Color.BLACK)
							{
								logMsg += "Broken bitmap / ";
								bmp = null;
							}
							else if (c0 == Color.BLACK && c1 == Color.BLACK)
							{
								// For a 300×200 bitmap the samples are at (100,100), (150,100) and
								// (200,100); all three black fails the attempt.
								int c2 = bmp.getPixel(bmp.getWidth() / 3, bmp.getHeight() / 2);
								int c3 = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
								int c4 = bmp.getPixel((bmp.getWidth() / 3) * 2, bmp.getHeight() / 2);

								if (c2 == Color.BLACK && c3 == Color.BLACK && c4 == Color.BLACK) 
								{
									bmp = null;
									logMsg += "Broken bitmap / ";
								}
							}
						}
					}
					else
					{	
						logMsg = "NULL / ";
					}
				}
				catch (Exception e) {bmp = null;logMsg = e.getMessage() + " / ";}
				finally
				{
					try 
					{
						if (connection instanceof HttpURLConnection)
							((HttpURLConnection)connection).disconnect();
					} catch (Exception e) {}
				}
				timeout = Math.round(timeout * 1.6f);
				// The loop condition ends the retries as soon as bmp is set.
				if(i > 0 && bmp == null) continue;
				if(bmp != null)
				{
					// Only a bitmap that passed the checks is cached; a caching error still
					// returns it.
					try{putBitmapInCache(url, bmp);}catch(Exception e){}
				}
		    }
		    
		    return bmp;	    	
	    }
    	
	    private URLConnection getConnection(final String url,long lastModified,int timeout) throws MalformedURLException, IOException
	    {
    		URL uri = new URL(url);
    		URLConnection connection = uri.openConnection();
			connection.setUseCaches(true);
			connection.setIfModifiedSince(lastModified); 
    		connection.setConnectTimeout(timeout);
    		connection.setReadTimeout(timeout);
    		connection.connect();
    		return connection;
	    }
	}
	
	public static class BitmapBackgroundDownloader extends BitmapBackgroundDownloaderBase
	{
		public BitmapBackgroundDownloader() 
		{
			// Gets its own cache rather than the shared one, so its Reset can clear the cache
			// without affecting other downloaders.
			super(new HashMap<String, SoftReference<Bitmap>>(),new LinkedList<Bitmap>());
			MAX_CACHE_SIZE 		= 80;
		    THREAD_POOL_SIZE 	= 10;
		}
		public void Reset(){
			super.Reset();
			super.ClearCache();
		}
	}
	
	public interface DownloadCompleteListener
    {
		   public void done(Bitmap bmp);
	}
	public static void loadBitmap(final Context context,final String url, final Object destination, final Bitmap placeholder, final int maxCacheSize, DownloadCompleteListener Listener) 
	{
		BitmapBackgroundDownloaderBase instance = get(context);
		// A negative maxCacheSize keeps the current limit; 0 turns caching off for this Context's
		// downloader from then on.
		if(maxCacheSize >= 0)
			instance.MAX_CACHE_SIZE = maxCacheSize;
		instance.loadBitmap(url, destination,placeholder,Listener);
	}
	public static void loadBitmap(final Context context,final String url, final Object destination, final int maxCacheSize, DownloadCompleteListener Listener) 
	{
		loadBitmap(context, url, destination,null,maxCacheSize,Listener);
	}
	
	public static void loadBitmap(final Context context,final String url, final Object destination, DownloadCompleteListener Listener) 
	{
		loadBitmap(context, url, destination,null,-1,Listener);
	}
	
	public static void clearBitmap(final Context context,final Object destination) 
	{
		// A null URL with no placeholder or listener empties an ImageView and discards any pending
		// result for it.
		loadBitmap(context, null, destination,null,-1,null);
	}
}
