/*
 * Application entry point that passes itself to Global in onCreate, so app-wide helpers can reach
 * a context.
 */
package com.example.base;

import android.app.Application;

import com.example.base.util.Global;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Global.init(this);
    }
}
