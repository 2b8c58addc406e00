/*
 * Builds a readable device description from Build fields and reads the device's Android ID, all
 * through static methods with no state.
 */
package com.evdadex.common.tools;

import android.os.Build;
import android.provider.Settings;

public class DeviceInfo 
{
	public static String get()
	{
    	// Gives one line such as "Model: <maker> <model> | OS: <release> | API: <level> | Device:
    	// <code> | Ver: <kernel> (<build>)".
    	String strModelName = "Model: " + getDeviceName(); 
    	strModelName = strModelName + " | OS: " + android.os.Build.VERSION.RELEASE;
    	strModelName = strModelName + " | API: " + android.os.Build.VERSION.SDK_INT;
    	strModelName = strModelName + " | Device: " + android.os.Build.DEVICE;
    	strModelName = strModelName + " | Ver: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL+ ")";
    	return strModelName;
    }
	public static String id()
	{
		String androidId = "";
		try
		{
			// Any exception leaves the empty string as the result.
			androidId = Settings.Secure.getString(tools.getStaticAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception e) {}
		
	    return androidId;
	}
	
	private static String getDeviceName() 
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Case-sensitive; avoids naming the maker twice, so maker "maker" with model "maker x1"
		// gives "Maker x1".
		if (model.startsWith(manufacturer)) 
		{
   			return capitalize(model);
		} 
		else 
		{
	   		return capitalize(manufacturer) + " " + model;
		}
	}

    private static String capitalize(String s) {
        // Null or empty input gives "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } 
        else {
            return Character.toUpperCase(first) + s.substring(1);
        } 
    } 

}
