/*
 * Shows toasts from any thread. It uses the Application set by init, or one found by reflection
 * when init was never called, and always posts the toast to the main thread.
 */
package cn.com.ixvodor.extapi.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Toast 工具：任意线程可调用，统一在主线程显示
 */
public class ToastUtils {

    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static void show(final CharSequence text) {
        final Application app = application != null ? application : ApplicationUtil.application();
        // When no Application is available, the text is only logged and no toast is shown.
        if (app == null) {
            Log.w("ToastUtils", "Toast未初始化：" + text);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Text longer than 20 characters gets the long duration; for example, a
                // 25-character message uses LENGTH_LONG.
                Toast.makeText(app, text, text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
