/*
 * Looks up the current Application by reflection through ActivityThread.currentApplication and
 * returns null when any reflective step throws.
 */
package cn.com.ixvodor.extapi.toast;

import android.app.Application;

/**
 * 通过反射取得当前进程的 Application
 */
public class ApplicationUtil {

    public static Application application() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Application) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
