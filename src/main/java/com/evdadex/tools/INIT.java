/*
 * Provides a static Exec entry point that takes a Context and runs no code.
 */
package com.evdadex.tools;

import android.content.Context;

public class INIT {

    public static void Exec(Context context)
    {
    }
}
