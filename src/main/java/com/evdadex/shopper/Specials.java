package com.evdadex.shopper;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.evdadex.common.tools.BitmapLoader;

import java.lang.Thread.UncaughtExceptionHandler;

//=	/////////////////////////////////////////////////////////////////////////////////////////////
public class Specials extends FragmentActivity implements UncaughtExceptionHandler
{
	//=	/////////////////////////////////////////////////////////////////////////////////////////	global data
	private UncaughtExceptionHandler defaultUEH;

	//=	/////////////////////////////////////////////////////////////////////////////////////////
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Remember the previous default handler so exceptions are still passed on to it; until
		// onDestroy this activity is the default handler for every thread.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	    Thread.setDefaultUncaughtExceptionHandler(this);
	    
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTheme(R.style.TransparentPanel);
		setContentView(R.layout.activity_specials);
		ItemLists.load();
	}

	//=	/////////////////////////////////////////////////////////////////////////////////////////
	public void onDestroy()
	{
		super.onDestroy();
		cleanUp();
		// The previous default handler comes back, unless a later handler has taken over.
		if (Thread.getDefaultUncaughtExceptionHandler() == this)
			Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
	}

	//=	/////////////////////////////////////////////////////////////////////////////////////////	Exception handler
	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{
		// Release the bitmap loader before handing the exception on to the previous handler.
		cleanUp();
	    defaultUEH.uncaughtException(thread, ex);
	}

	//=	/////////////////////////////////////////////////////////////////////////////////////////
	private void cleanUp()
	{
		// Errors while shutting down are swallowed, so cleanup never replaces the original
		// exception or stops onDestroy.
		try
		{
			BitmapLoader.ShutDown(this);
		}
		catch(Exception ex){}
	}

	//=	/////////////////////////////////////////////////////////////////////////////////////////

}
