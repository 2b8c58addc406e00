/*
 * Runs start-up hooks. For each of four package prefixes it loads a class named INIT by reflection
 * and invokes its static Exec(Context), in a fixed order, then runs the local hook. A missing
 * class or method, or an exception in a hook, is silently skipped.
 */
package com.evdadex.wallet;

import android.content.Context;

import java.lang.reflect.Method;

public class INIT {

    public static void Exec(Context context){
        ExecAllModulles(context);
        ExecLocal(context);
    }

    private static void ExecAllModulles(Context context) {
        InitClass("com.evdadex.common",context);
        InitClass("com.evdadex.location",context);
        InitClass("com.evdadex.tools",context);
        InitClass("com.evdadex.shopper",context);
    }

    private static void InitClass(String packagePrefix,Context context) {
        try {
            Class<?> initClass = Class.forName(packagePrefix+".INIT");
            if ( initClass!=null ) {
                Method ExecMethod = initClass.getMethod("Exec", Context.class);
                if ( ExecMethod!=null) {
                    ExecMethod.invoke(null,context);
                }
            }
        } catch (Exception e) {
        }

    }

    private static void ExecLocal(Context context) {
    }

}
