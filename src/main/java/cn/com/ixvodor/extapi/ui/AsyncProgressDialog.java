/*
 * Shows a progress dialog while a Runnable runs on a new background thread, then dismisses it.
 * process returns without doing anything if the context is null or no longer exists, and it
 * catches and prints any exception. processExecute shows the dialog before starting the thread so
 * that it is on screen for the whole run.
 */
package cn.com.ixvodor.extapi.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * 异步操作提示窗体
 */
public class AsyncProgressDialog {

    public static void process(Context context, String msg, Runnable runnable, DialogInterface.OnDismissListener onListDismissListener, boolean cancelable){
        if(context==null || !UIUtils.isContextExisted(context)){
            return;
        }
        try{
            processExecute(context,msg,runnable,onListDismissListener,cancelable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void processExecute(Context context, String msg, Runnable runnable, DialogInterface.OnDismissListener onListDismissListener, boolean cancelable){
        final ProgressDialog dialog = initProcessDialog(context,msg);
        dialog.setCancelable(cancelable);
        if(onListDismissListener!=null){
            dialog.setOnDismissListener(onListDismissListener);
        }
        dialog.show();
        // The thread prepares a Looper before the work so that new Handler() can bind to it. The
        // posted dismiss only runs once Looper.loop() starts, which is after runnable.run()
        // returns. Quitting the looper then lets the thread end.
        new Thread(){
            public void run() {
                Looper.prepare();
                runnable.run();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.getCause();
                        }
                        Looper.myLooper().quit();
                    }
                });
                Looper.loop();
            }
        }.start();
    }

    public static ProgressDialog initProcessDialog(Context context,String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(false);
        dialog.setMessage(msg);
        return dialog;
    }
}
