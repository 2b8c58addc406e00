/*
 * Keeps named sets of files for one type in a disk cache and hands them to a listener as a map
 * from file name to decoded content. The static loadFileSet finds or creates a loader for each
 * context and type through get. The instance loadFileSet records the listener and set name, then
 * posts execJob. execJob calls getFileSet, which sends the cached version to the listener's
 * downloadFileSet. The listener answers through a DownloadListenerDone with new data, which is
 * saved to disk, or with NotModifiedException, which makes the loader read the disk copy back.
 * mFileSetName and mFileSetListener are shared under the instance lock, so results for a set that
 * is no longer current are dropped; disk access is serialized on mFileSynch.
 */
package com.evdadex.common.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class FileSetLoader {
	/**
	 * When true, getFileSet passes a null version to downloadFileSet instead of the version read
	 * from version.tag.
	 */
	private static boolean IGNORE_LOCAL_CACHE = false;
	/**
	 * When true, data the downloader delivers is never saved and is replaced by the disk copy, by
	 * routing the result through NotModifiedException.
	 */
	private static boolean FORCE_LOCAL_CACHE = false;
	/**
	 * File inside each set directory whose first line is the set's version; SaveDiskCachedFileSet
	 * writes it after all other files, so an interrupted save leaves no version behind.
	 */
	private static String VersionFilename = "version.tag";
	private static Object SynchGet = new Object();
	/**
	 * Weak keys let a context be collected, and a loader keeps only its derived path, not the
	 * context, so the values do not hold the keys alive; the inner map gives one loader per type.
	 */
	private static WeakHashMap<Context, Map<String, FileSetLoader>> downloaders;
	private static WeakReference<Context> defaultContext;

	/**
	 * 用于设置FileSetLoader.loadFileSet()函数的默认上下文(建议设置为ApplicationContext,以免产生内存泄漏)
	 *
	 * @param context   上下文环境
	 */
	public static void setContext(Context context) {
		// A weak reference, so the default does not keep the context alive; once it is collected,
		// the three-argument loadFileSet reports an error.
		defaultContext = new WeakReference<Context>(context);
	}
	
	/**
	 * 下载文件集
	 */
	public static void loadFileSet(Context context, String type, String fileSetName, FileSetLoader.DownloadListener listener)
	{
		get(context,type).loadFileSet(fileSetName,listener);
	}
	
	/**
	 * 下载文件集
	 */
	public static void loadFileSet(String type, String fileSetName, FileSetLoader.DownloadListener listener)
	{
		try
		{
			// A missing default context is reported through listener.error before the call returns
			// rather than thrown, so listener must not be null here.
			if(defaultContext==null||defaultContext.get()==null)
				throw new Exception("FileSetLoader not initialized.");
			get(defaultContext.get(),type).loadFileSet(fileSetName,listener);
		}
		catch(Exception ex)
		{
			listener.error(ex);
		}
	}
	
	/**
	 * 取得FileSetLoader
	 */
	private static FileSetLoader get(Context context, String type)
	{
		// One shared lock, so two threads asking for the same context and type get the same
		// instance.
		synchronized(SynchGet)
		{
			if(downloaders==null)
				downloaders=new WeakHashMap<Context, Map<String, FileSetLoader>>();
			Map<String, FileSetLoader> contextDownloaders=downloaders.get(context);
			FileSetLoader loader=contextDownloaders!=null?contextDownloaders.get(type):null;
			if(loader==null)
			{
				if(contextDownloaders==null)
					contextDownloaders=new HashMap<String,FileSetLoader>();
				loader=new FileSetLoader(context,type);
				contextDownloaders.put(type, loader);
				// Put back every time so that a newly created inner map is registered.
				downloaders.put(context, contextDownloaders);
			}
			return loader;
		}
	}
	
	//常量
	private final int MAX_CACHE_SIZE = 8;//缓冲(最大)文件数量
	/**
	 * For example <cache>/FileSet/<type>; each set lives in a subdirectory named after the set.
	 */
	private final String mPath;//物理保存路径
	private final String mType;//文件类型名称
	
	//状态
	private String mFileSetName = "";//当前的文件名称
	private DownloadListener mFileSetListener = null;//当前的有效处理器
	private Map<String,Object> mFileSet = null;//当前的文件列表
	
	//多线程的排它变量
	private final Object mFileSynch = new Object();//用于文件操作的临界区
	
	/**
	 * 构造函数
	 *
	 * @param context   上下文环境
	 * @param type      文件类型名称
	 */
	public FileSetLoader(Context context, String type)
	{
		// 设置
		mPath = SelectCache(context) + File.separator + "FileSet" + File.separator + type;
		mType = type;
	}
	
	/**
	 * 选择缓存路径
	 */
	private String SelectCache(Context context)
	{
		// The internal cache is used only when external storage is both unmounted and removable;
		// otherwise the external cache directory is used.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable())
			return context.getCacheDir().getPath();
		else
			return context.getExternalCacheDir().getPath();
	}
	
	/**
	 * 下载文件集
	 */
	private void loadFileSet(final String fileSetName,DownloadListener listener)
	{
		synchronized(this)
		{
			// The listener is replaced even when the name is unchanged, so the latest caller
			// receives the callbacks of a job that is still pending.
			mFileSetListener=listener;
			//判断文件集是否相同
			if(mFileSetName.equals(fileSetName))
			{
				// Same name: if it is already loaded, the cached map is delivered again; if it is
				// still loading, no second job starts and the pending job reports to the new
				// listener.
				if(mFileSet!=null)
					execDone(mFileSet);
				return;
			}
			// A null name is stored as "" so that later equals calls cannot fail; it clears the
			// state and starts no job.
			mFileSetName=fileSetName!=null?fileSetName:"";
			mFileSet=null;
			if(fileSetName==null)
				return;
            execJob(fileSetName);
		}
	}
	
	/**
	 * 执行完成处理器
	 */
	private void execDone(final Map<String,Object> data)
	{
		if(mFileSetListener!=null)
		{
			final DownloadListener listener = mFileSetListener;
			// new Handler() binds to the calling thread's Looper, so done runs on that thread
			// after the current call returns; that thread must have a Looper.
			new Handler().post(new Runnable(){
				@Override
				public void run() {
					listener.done(data);
				}});
		}
	}
	
	/**
	 * 执行下载作业
	 */
	private void execJob(final String fileSetName)
	{
		if(fileSetName!=null)
		{
			new Handler().post(new Runnable(){ @Override public void run() {
				// Checked again when the post runs, so a request superseded before then does
				// nothing.
				if(mFileSetName.equals(fileSetName))
					getFileSet(fileSetName, new DownloadListener(){
		
						@Override
						public void done(Map<String, Object> data) {
							if (data == null)
							{
								// A null result becomes an error, which clears mFileSetName so
								// that the next request for the same name loads again.
								error(new Exception("Missing file set"));
								return;
							}
							DownloadListener listener;
							String currentFileSetName;
							synchronized (FileSetLoader.this)
							{
								// The listener and name are read under the lock, but the listener
								// is called only after the lock is released.
								listener = mFileSetListener;
								currentFileSetName = FileSetLoader.this.mFileSetName;
								if (listener == null)
									return;
								// Drops a result when a different set has been requested in the
								// meantime.
								if (!currentFileSetName.equals(fileSetName))
									return;
								mFileSet = data;
							}
							listener.done(data);
						}
		
						@Override
						public void error(Exception ex) {
							DownloadListener listener;
							String currentFileSetName;
							synchronized(FileSetLoader.this)
							{
								listener = mFileSetListener;
								currentFileSetName = FileSetLoader.this.mFileSetName;
								if (listener == null)
									return;
								if (!currentFileSetName.equals(fileSetName))
									return;
								// Clearing the name lets a retry with the same name start a new
								// job instead of being treated as already loading.
								mFileSetName = "";
							}
							listener.error(ex);
						}
		
						@Override
						public void downloadFileSet(String type, String fileSetName, String ver, DownloadListenerDone done) {
							DownloadListener listener;
							synchronized(FileSetLoader.this)
							{
								listener = mFileSetListener;
								String currentFileSetName = FileSetLoader.this.mFileSetName;
								if (listener == null)
									return;
								if (!currentFileSetName.equals(fileSetName))
									return;
							}
							// The done passed on is the DownloadListenerDone built in getFileSet,
							// so the downloader's reply goes through its save and not-modified
							// handling.
							listener.downloadFileSet(type, fileSetName, ver, done);
						}
					});
			}});
		}
	}
	
	/**
	 * 获取文件集合
	 */
	private void getFileSet(final String fileSetName,final DownloadListener listener)
	{
		final String urlFileName = GetDiskCachedFileSetName(fileSetName);
		try
		{
			// ver is null when version.tag is missing or cannot be read.
			String ver = IGNORE_LOCAL_CACHE ? null : GetDiskCachedFileSetVersion(urlFileName);
			listener.downloadFileSet(mType, fileSetName, ver, new DownloadListenerDone() {
				@Override
				public void done(Map<String, Object> data) {
					// 进行保存
					if (FORCE_LOCAL_CACHE) {
						error(new NotModifiedException());
						return;
					}
					if (data != null) {
						try {
							// A failed save is ignored and the data is still delivered.
							SaveDiskCachedFileSet(urlFileName, data);
						} catch (Exception ignored) {
						}
					}
					// data may be null here; execJob turns that into a "Missing file set" error.
					listener.done(data);
				}

				@Override
				public void error(Exception ex) {
					// 如果是无更新的话
					if (ex instanceof NotModifiedException) {
						// 表示无更新
						listener.done(GetDiskCachedFileSet(urlFileName));
					} else {
						listener.error(ex);
					}
				}
			});
		}
		catch(Exception ex)
		{
			// Exceptions thrown synchronously by downloadFileSet are reported as errors.
			listener.error(ex);
		}
	}
	
	/**
	 * 获取包名称
	 */
	private String GetDiskCachedFileSetName(String fileSetName)
	{
		return mPath + File.separator + fileSetName;
	}
	
	/**
	 * 取得文件集合的版本号
	 */
	private String GetDiskCachedFileSetVersion(String fileName)
	{
		try {
			FileReader fileReader = new FileReader(new File(fileName,VersionFilename));
			try {

				BufferedReader reader = new BufferedReader(fileReader);

				try {

					synchronized (mFileSynch) {
						// Holding mFileSynch keeps the read from overlapping a save that is
						// rewriting the directory.
						return reader.readLine();
					}

				} finally {
					reader.close();
				}
			} finally {
				fileReader.close();
			}
		} catch (Exception ignored)
		{
		}
		return null;
	}
	
	/**
	 * 获取文件集
	 */
	private Map<String,Object> GetDiskCachedFileSet(String fileName)
	{
		File package_path=new File(fileName);
		Map<String,Object> data=new HashMap<String,Object>();
		try
		{
			synchronized(mFileSynch)
			{
				// A set never saved yields an empty map.
				if(!package_path .exists())
					return data;
				for(File item:package_path.listFiles())
				{
					if(item.isFile())
					{
						try
						{
							Object fileData=null;
							// Extensions are matched without regard to case; Locale.ENGLISH keeps
							// the upper-casing independent of the device locale.
							String fileName_=item.getName().toUpperCase(Locale.ENGLISH);
							if(	fileName_.endsWith(".PNG")||
								fileName_.endsWith(".BMP")||
								fileName_.endsWith(".JPG"))
								fileData=BitmapFactory.decodeFile(item.getPath());
							else
							if(	fileName_.endsWith(".TXT")||
								fileName_.endsWith(".XML")||
								fileName_.endsWith(".HTML")||
								fileName_.endsWith(".HTM")||
								fileName_.endsWith(".TAG"))
							{
								//TXT
								long len=item.length();
								// A text file is kept only when it is below 1 MiB and a single
								// read fills the buffer; otherwise it is left out of the map. The
								// bytes are decoded with the platform default charset.
								if(len<1048576)
								{
									int le=(int)len;
									byte[] buf=new byte[le];
									FileInputStream reader=new FileInputStream(item);
									try
									{
										int rl=reader.read(buf,0,buf.length);
										if(rl==len)
											fileData=new String(buf);
									}
									finally
									{
										reader.close();
									}
								}
							}
							else
							if(	fileName_.endsWith(".CFG")||
								fileName_.endsWith(".INI"))
							{
								//CFG
								FileReader reader=new FileReader(item);
								try
								{
									BufferedReader br=new BufferedReader(reader);
									try
									{
										String line;
										Map<String,String> strs=new HashMap<String,String>();
										fileData=strs;
										while ((line = br.readLine()) != null)
										{
											// Splits at the first '=' only, so values may contain
											// '='. For example, the line ' name = "a=b" ' splits
											// into " name " and ' "a=b" ', is trimmed to name and
											// "a=b", and has its quotes stripped, giving name →
											// a=b.
											String[] x=line.split("=",2);
											for(int i=0;i<x.length;i++)
												x[i]=x[i].trim();
											// Lines without '=', lines with an empty key, and
											// lines whose key starts with ';' or '//' are skipped
											// as comments.
											if(x.length!=2)
												continue;
											if(x[0].length()<=0)
												continue;
											if(x[0].startsWith(";"))
												continue;
											if(x[0].startsWith("//"))
												continue;
											// The length check keeps a lone quote character, which
											// both starts and ends with ", from being stripped.
											if(x[1].startsWith("\"")&&x[1].endsWith("\"")&&x[1].length()>1)
												x[1]=x[1].substring(1,x[1].length()-1);
											strs.put(x[0],x[1]);
										}
									}
									finally
									{
										br.close();
									}
								}
								finally
								{
									reader.close();
								}
							}
							else
							{
								//其他文件(字节数组)
								long len=item.length();
								// Any other extension is loaded as raw bytes, under the same 1 MiB
								// and single-read rule.
								if(len<1048576)
								{
									int le=(int)len;
									byte[] buf=new byte[le];
									FileInputStream reader=new FileInputStream(item);
									try
									{
										int rl=reader.read(buf,0,buf.length);
										if(rl==len)
											fileData=buf;
									}
									finally
									{
										reader.close();
									}
								}
							}
							//添加进来
							if(fileData!=null)
								data.put(item.getName(),fileData);
						}
						catch(Exception ex)
						{
						}
					}
				}
			}
			
		}
		catch(Exception ex)
		{
		}
		return data;
	}
	
	/**
	 *  保存文件集
	 */
	private void SaveDiskCachedFileSet(String fileName,Map<String,Object> data) throws IOException
	{
		String version=null;
		File package_path=new File(fileName);//dir路径
		synchronized(mFileSynch)
		{
			// The old set is emptied and removed first, so files missing from the new data do not
			// linger.
			if(package_path.exists())
			{
				for(File old:package_path.listFiles())
					old.delete();
				package_path.delete();
			}
			package_path.mkdirs();
			//保存所有内容
			try
			{
				for(String key:data.keySet())
				{
					File target=new File(fileName,key);
					// Keys that resolve outside the set directory, such as "../x", are skipped.
					if(!isInsideFolder(package_path,target))
						continue;
					FileOutputStream stream =new FileOutputStream(target);
					Object obj=data.get(key);
					try
					{
						// The version string is only held here; the file opened above stays empty
						// until the version is written after all other entries.
						if(key.equalsIgnoreCase(VersionFilename))
							version=(String)obj;
						else
						if(obj instanceof Bitmap)
						{
							Bitmap img=(Bitmap)obj;
							// The format comes from the key's last three characters; for example
							// "a.png" gives PNG. Another suffix, such as GIF, makes valueOf throw,
							// which ends the save through the catch below.
							String format=key.substring(key.length()-3).toUpperCase(Locale.ENGLISH);
							// JPG is written as JPEG; BMP has no encoder, so it is kept lossless as PNG, which decodeFile reads whatever the name
							Bitmap.CompressFormat fm=format.equals("JPG")?Bitmap.CompressFormat.JPEG:format.equals("BMP")?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.valueOf(format);
							img.compress(fm,100,stream);
						}
						else if(obj instanceof String)
						{
							String txt=(String)obj;
							// Encoded with the platform default charset, matching the new
							// String(buf) used when loading.
							stream.write(txt.getBytes());
							
						}
						else if(obj instanceof byte[])
						{
							byte[] bytes=(byte[])obj;
							stream.write(bytes);
						}
						else if(obj instanceof Map<?,?>)
						{
							//写入数据
							for(Object keyt:(((Map<?,?>)obj).keySet()))
							{
								// Written as key=value lines without quotes, in the form the
								// CFG/INI reader parses back; the data reloads as a map only under
								// a .cfg or .ini name.
								stream.write((keyt+"="+((Map<?,?>)obj).get(keyt)+System.getProperty("line.separator")).getBytes());
							}
						}
						else
							throw new Exception("Invailid data format");
						stream.flush();
					}
					finally
					{
						stream.close();
					}
				}
				//写入version.tag
				if(version!=null)
				{
					FileWriter stream=new FileWriter(new File(fileName,VersionFilename));
					try
					{
						stream.write(version);
						stream.flush();
					}
					finally
					{
						stream.close();
					}
				}
			}
			catch(Exception ex)
			{
				// A write error is not passed on after the attempt to delete the directory, so
				// getFileSet still delivers the downloaded data.
				try
				{
					package_path.delete();
				}
				catch(Exception I)
				{
				}
			}
		}
	}
	
	
	/**
	 *  判断文件是否位于目录之内
	 */
	private static boolean isInsideFolder(File folder,File file) throws IOException
	{
		String folderPath=folder.getCanonicalPath();
		String filePath=file.getCanonicalPath();
		// Canonical paths resolve ".." and symlinks, and the added separator stops prefix matches
		// on siblings: a folder /c/set must not accept /c/setX/f.
		return filePath.startsWith(folderPath.endsWith(File.separator)?folderPath:folderPath+File.separator);
	}
	
	//DOWNLOADER处理器(继承自DownloadListenerDone)
	public static interface DownloadListener extends DownloadListenerDone
	{
		/**
		 * ver is the cached version or null. The implementation must call done.done with new data,
		 * or done.error with NotModifiedException to reuse the cache.
		 */
		void downloadFileSet(String type,String fileSetName,String ver,DownloadListenerDone done);
	}
	
	//DOWNLOADER完成处理器
	public static interface DownloadListenerDone
	{
		void done(Map<String,Object> data);
		void error(Exception ex);
	}
	
	//无更新异常
	public static class NotModifiedException extends Exception
	{
		private static final long serialVersionUID = -4686904244585833129L;
	}
}
