package com.evdadex.common.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class debug {

	/** True for a debuggable build of the app. */
	public static boolean isDebug(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
