/*
 * Shows a short toast with the application context from Global, moving calls from other threads to
 * the main thread.
 */
package com.example.gw.print.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.example.base.util.Global;

public class ToastUtil {

    /** 短提示；不在主线程时转到主线程显示 */
    public static void showShort(final String msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposts the same call to the main looper and returns.
            new Handler(Looper.getMainLooper()).post(() -> showShort(msg));
            return;
        }
        Toast.makeText(Global.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
