/*
 * Shows a non-cancellable AlertDialog on the main thread. Calls from other threads repost
 * themselves to the main thread, and no dialog is shown when the context can no longer be used.
 * The one-button overload passes null for its listener and for the negative button.
 */
package cn.com.ixvodor.extapi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class AlertDialogUtils {

    /**
     * 不可取消的确认框，点击任一按钮后关闭；在主线程显示
     */
    public static void showAlertDialog(final Context context, final String title, final String message,
                                       final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                       final String negativeText, final DialogInterface.OnClickListener negativeListener) {
        // Dialogs must be built on the main thread, so the same call is reposted there and this
        // call returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog(context, title, message, positiveText, positiveListener, negativeText, negativeListener);
                }
            });
            return;
        }
        // The check runs on the main thread just before showing, so an activity that finished
        // while the call was queued is not used.
        if (!UIUtils.isContextExisted(context)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    /**
     * 只有一个关闭按钮的提示框
     */
    public static void showAlertDialog(Context context, String title, String message, String positiveText) {
        // Pressing a button that has a null listener still closes the dialog.
        showAlertDialog(context, title, message, positiveText, null, null, null);
    }
}
