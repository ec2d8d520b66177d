/*
 * Context helpers: one tells whether a context is still usable by unwrapping it down to an
 * Activity, and the other reads the screen width.
 */
package cn.com.ixvodor.extapi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class UIUtils {

    /**
     * context 是否仍可使用（Activity 未结束、未销毁），只读取状态，可在任意线程调用
     */
    public static boolean isContextExisted(Context context) {
        Context base = context;
        // Unwraps ContextWrapper layers until it reaches an Activity or a wrapper with no base;
        // for example, a ContextThemeWrapper around an Activity yields that Activity.
        while (base instanceof ContextWrapper && !(base instanceof Activity) && ((ContextWrapper) base).getBaseContext() != null) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        if (base instanceof Activity) {
            Activity activity = (Activity) base;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // A context that is not an Activity counts as usable whenever it is non-null.
        return base != null;
    }

    /**
     * 屏幕宽度（像素），context 为空时返回 0
     */
    public static int getScreenWidth(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
