/*
 * Launches the app's entry activity the way a launcher would and reports what that activity
 * loaded. The package manager's launch intent names the activity class, and Robolectric drives the
 * activity through setup. The first child of the content view is a WebView, which gives the last
 * loaded URL and the object registered under the JavaScript name "method"; that object's annotated
 * methods are then printed.
 */
package com.example.gw.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does: the MAIN/LAUNCHER activity of the manifest, through its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName followed by asSubclass fails at once if the launcher entry is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible before get() returns the
        // activity.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("Started " + type.getName() + " (" + app.getClass().getName() + ")");

        // Assumes the content view's first child is a WebView; any other view makes this cast
        // throw.
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("Page loaded: " + web.getLastLoadedUrl());
        Object bridge = web.getJavascriptInterface("method");
        System.out.println("Bridge \"method\": " + bridge.getClass().getName());
        for (Method m : bridge.getClass().getMethods()) {
            // Only methods carrying @JavascriptInterface can be called from page scripts, so all
            // other methods are skipped.
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                System.out.println("  method." + m.getName() + "(" + m.getParameterCount() + " argument(s))");
            }
        }
    }
}
