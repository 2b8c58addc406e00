package com.evdadex.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Spanned;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareData {
	/**
	 * Base path for every share file, fixed once per object by getShareFileName; each file adds a
	 * suffix such as -1.jpg or .bin.
	 */
	private String shareFileLocation = null;
    
	private String title;
	private Object content;
	/**
	 * Held softly so that sharing does not keep the view alive; get() may return null once it has
	 * been collected.
	 */
	private SoftReference<View> contentView;
	private List<SoftReference<Bitmap>> images;
	private String contentType;
	private String contentExt;

	/**
	 * Cached result of getIntent, cleared by init whenever a setter changes the data.
	 */
	private Intent intent = null;
	
	public ShareData() {
	}
	
	public ShareData(String title, Object content, View view) {
		this.title = title;
		this.content = content;
		this.contentView = new SoftReference<View>(view);
	}


	public ShareData(String title, byte[] content, View view, String contentType, String contentExt) {
		this.title = title;
		this.content = content;
		this.contentView = new SoftReference<View>(view);
		this.contentType = contentType;
		this.contentExt = contentExt;
	}
	
	private void init() {
		intent = null;
	}
	
	/**
	 * The first call empties the SharedFiles folder under the app's external files dir, deleting a
	 * plain file of that name and creating the folder if needed. It then fixes the base name as F
	 * followed by the current epoch milliseconds. Later calls return the cached path without
	 * clearing, so files already written for this object survive. Cleanup errors are swallowed,
	 * and the name is still set.
	 */
	private String getShareFileName(Context context) {
		if(shareFileLocation == null) {
			if(context==null)
				return null;
			File folder = new File(context.getExternalFilesDir(null) + "/SharedFiles");
			try {
				if (!folder.isDirectory())
					folder.delete();
				if (!folder.exists())
					folder.mkdir();
				String[] oldFiles = folder.list();
				for (int iFile = 0; iFile < oldFiles.length; iFile++) {
					new File(folder, oldFiles[iFile]).delete();
				}
			} catch (Exception Error) {
			}
			shareFileLocation = folder + "/F" + new Date().getTime();
		}
		return shareFileLocation;
	}

	public Intent getIntent(Activity activity) {
    	if(intent!=null)
    		return intent;
    	
    	// The view counts as one image only when there is no content and a view reference exists,
    	// since this is a bitwise AND of two 0/1 flags. For example, null content with a view and
    	// two live bitmaps gives 3.
    	int iCnt = (content==null ? 1 : 0) & (contentView!=null ? 1 : 0);
    	if(images!=null) {
    		for(int i=0; i<images.size(); i++)
    			if(images.get(i).get()!=null)
    				iCnt++;
    	}
    	// Nothing to share when there is no content and no image, or no activity; the method then
    	// returns null.
    	if((content==null && iCnt<=0) || activity==null)
    		intent = null;
    	else {
			String shareFileName = getShareFileName(activity);
    		if(shareFileName==null)
    			return null;
            Intent sendIntent = new Intent();
            if(iCnt>1)
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            else
            	sendIntent.setAction(Intent.ACTION_SEND);
            if(content==null || content instanceof String) {
            	if(iCnt>0) {
            		// image
            		sendIntent.setType("image/*");
    				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    				// Image links are numbered from 1, the same numbers saveAttachments writes;
    				// with iCnt 3 the links are base-1.jpg, base-2.jpg and base-3.jpg.
    				if (iCnt == 1)
    					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareFileName + "-" + 1 + ".jpg"));
    				else {
    					ArrayList<Uri> uris = new ArrayList<Uri>();
    					for (int i = 1; i <= iCnt; i++)
    						uris.add(Uri.parse("file://" + shareFileName + "-" + i + ".jpg"));
    					sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    				}
            	}
            	
            	else {
            		// text
            		sendIntent.setType("text/plain");
            	}
            	
            	if(content!=null)
            		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, (String) content);
            } else if(content instanceof byte[]) {
            	sendIntent.setType(contentType!=null ? contentType : "*/*");
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareFileName + "." + (contentExt!=null ? contentExt : "bin")));
            } else if(content instanceof Spanned) {
        		sendIntent.setType("text/html");
            	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, (Spanned) content);
            } else if(content instanceof Serializable) {
        		sendIntent.setType("*/*");
            	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, (Serializable) content);
            } else if(content instanceof Parcelable) {
        		sendIntent.setType("*/*");
            	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, (Parcelable) content);
            } else
            	return null;
            // The title, or the activity's title when none is set, fills both the title and the
            // subject extras.
            sendIntent.putExtra(Intent.EXTRA_TITLE, "" + (title!=null ? title : activity.getTitle().toString()));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "" + (title!=null ? title : activity.getTitle().toString()));
            intent = tuneSpecialTargets(activity, sendIntent);
    	}
    	return intent;
    }

    private Intent tuneSpecialTargets(Activity activity, Intent intent) {
    	if(content==null || contentView==null)
    		return intent;
		List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
		if (!resInfo.isEmpty()) {
			String shareFileName = getShareFileName(activity);
    		if(shareFileName==null)
    			return intent;
	        List<Intent> targetedShareIntents = new ArrayList<Intent>();
			boolean newShares = false;
			boolean issuedCreate = false;
			int priority = 0;
			for (ResolveInfo info : resInfo) {
				Intent targetedShare = null;
				String n = info.activityInfo.packageName;
				// facebook gets the content view as an image
				if (n.contains("facebook") && (content != null && contentView != null)) {
					targetedShare = new Intent(intent);
					targetedShare.setType("image/*");
					if (intent.getType().equals("text/plain")) {
						targetedShare.setAction(Intent.ACTION_SEND);
						targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareFileName + "-0.jpg"));
						targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else if (intent.getType().equals("image/*")) {
						targetedShare.setAction(Intent.ACTION_SEND_MULTIPLE);
						ArrayList<Uri> uris = new ArrayList<Uri>();
						uris.add(Uri.parse("file://" + shareFileName + "-0.jpg"));
						uris.add(Uri.parse("file://" + shareFileName + "-1.jpg"));
						targetedShare.putExtra(Intent.EXTRA_STREAM, uris);
					} else
						targetedShare = null;
					issuedCreate = true;
				}
				if (targetedShare == null)
					targetedShare = new Intent(intent);
				else
					newShares = true;
				targetedShare.setPackage(n);
				if (issuedCreate) {
					// save picture file
					createShareImage(shareFileName, 0, null, contentView.get(), 100);
				}
				if (n.contains("android.email") || n.contains("android.gm") || n.contains("mms") ||
						n.contains("twitter") ||
						n.contains("facebook")) {
					targetedShareIntents.add(priority++, targetedShare);
				} else
					targetedShareIntents.add(targetedShare);
			}
			if(!newShares)
				return intent;
			// The last entry becomes the chooser target and is removed so that it does not appear
			// again among the initial intents.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Share with");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			return chooserIntent;
		}
		return intent;
    }
    
	// Save all attachments with file location appropriate to intent
	public boolean saveAttachments(Intent intent, Activity activity) {
		if(activity==null)
			return false;
		String shareFileName = getShareFileName(activity);
		if(shareFileName==null)
			return false;
		ComponentName n = intent.getComponent();
		int iImage = 1;
		// Numbering follows getIntent: with no content the view becomes image 1. With content and
		// a name-matched target package, the view is written as image 0, the slot the tuned
		// variants link to.
		if (contentView != null) {
			if(n!=null && n.getPackageName().contains("facebook") && content!=null)
				createShareImage(shareFileName, 0, null, contentView.get(), 100);
			else if (content == null)
				createShareImage(shareFileName, iImage++, null, contentView.get(), 100);
		}
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				// A cleared image is left out of the numbering, as getIntent leaves it out of its links.
				Bitmap image = images.get(i).get();
				if (image != null)
					createShareImage(shareFileName, iImage++, image, null, 95);
			}
		}
		// Bytes go to base.ext, the same path getIntent put in EXTRA_STREAM.
		if(content instanceof byte[]) {
	        createShareFile(shareFileName + "." + (contentExt!=null ? contentExt : "bin"), (byte[]) content);
		}
		return true;
	}

	/**
	 * Writes pattern-iNr.jpg at the given JPEG quality. When bitmap is null, the image comes from
	 * the view's drawing cache, or from drawing the view into a new ARGB_8888 bitmap of its
	 * measured size. Returns true only if compress succeeds while external storage is mounted;
	 * otherwise any partial file is deleted.
	 */
	protected boolean createShareImage(String pattern, int iNr, Bitmap bitmap, View view, int iQuality) {
		boolean newBitmap = false;
		boolean result = false;
		try {
			if(pattern != null) {
				if(bitmap == null && view != null) {
					newBitmap = true;
					view.setDrawingCacheEnabled(true);
					view.buildDrawingCache(true);
					bitmap = view.getDrawingCache();
	
					if (bitmap == null) {
						bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint();
						canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
						view.draw(canvas);
					}
				}
				
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && bitmap != null) {
					FileOutputStream out;
					try {
						out = new FileOutputStream(pattern + "-" + iNr + ".jpg");
						try {
							result = bitmap.compress(Bitmap.CompressFormat.JPEG, iQuality, out);
						} finally {
							out.close();
						}
					} catch (Exception Error) {
					}
				}
			}
		} finally {
			// Only a bitmap made here from the view is recycled and its cache released; a bitmap
			// passed in by the caller is left intact.
			if(newBitmap) {
				view.destroyDrawingCache();
				view.setDrawingCacheEnabled(false);
				if(bitmap != null)
					bitmap.recycle();
			}
		}
		if(!result) {
			try {
				new File(pattern + "-" + iNr + ".jpg").delete();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Uses the same rule as createShareImage for raw bytes: true only after a full write with
	 * storage mounted, otherwise the file is deleted.
	 */
	protected boolean createShareFile(String strFile, byte[] content) {
		boolean result = false;
		if(strFile != null) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && content != null) {
				FileOutputStream out;
				try {
					out = new FileOutputStream(strFile);
					try {
						out.write(content);
						out.flush();
						result = true;
					} finally {
						out.close();
					}
				} catch (Exception Error) {
				}
			}
		}
		if(!result) {
			try {
				new File(strFile).delete();
			} catch (Exception Error) {
			}
		}
		return result;
	}
	
	// content access
    public synchronized void setTitle(String title) {
    	this.title = title;
    	init();
    }

    public synchronized void setContent(Object content) {
    	this.content = content;
    	init();
    }

    /**
     * Appends only when both the old and the new content are Strings. Any other pairing with
     * existing content keeps the old content and drops the new one, yet still clears the cached
     * intent.
     */
    public synchronized void addContent(Object content) {
	    if(this.content == null) {
	    	this.content = content;
	    } else if((this.content instanceof String) && (content instanceof String))
	    	this.content = ((String)this.content) + ((String)content);
    	init();
    }

    public synchronized void setContentView(View contentView) {
	    this.contentView = new SoftReference<View>(contentView);
    	init();
    }

    public synchronized void addImage(Bitmap image) {
    	if(images==null)
    		images = new ArrayList<SoftReference<Bitmap>>();
    	images.add(new SoftReference<Bitmap>(image));
    	init();
    }
    
    /**
     * Counts only bitmaps not yet collected, the same rule getIntent uses for its links.
     */
    public synchronized int getImageCount() {
   		int iRet = 0;
   		if(images!=null)
   			for (int i = 0; i < images.size(); i++)
   				if (images.get(i).get() != null)
   					iRet++;
    	return iRet;
    }

    public synchronized void setContentType(String type, String ext) {
	    contentType = type;
	    contentExt = ext;
    	init();
    }

}
