/*
 * Holds the application context stored by Global.init, for code that has no context of its own.
 */
package com.example.base.util;

import android.content.Context;

public class Global {
    private static Context appContext;

    /**
     * 由Application.onCreate调用
     */
    public static void init(Context context) {
        // Taking the application context means an Activity passed in is not held for the life of
        // the process.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
