/*
 * Passes the given context to FileSetLoader through its static setter.
 */
package com.evdadex.common;

import android.content.Context;

import com.evdadex.common.tools.FileSetLoader;

public class INIT {
	public static void Exec(Context cnt) {
		FileSetLoader.setContext(cnt);
	}
}
