/*
 * Static Exec entry point that takes an Android Context and performs no work.
 */
package com.evdadex.location;

import android.content.Context;

public class INIT {
    public static void Exec(Context context) {
    }

}
