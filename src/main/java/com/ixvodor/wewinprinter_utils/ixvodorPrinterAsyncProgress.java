/*
 * Shows a modal progress dialog for a background job on Android. A public entry point sets which
 * buttons are allowed, builds the dialog's views in code, shows the dialog and starts the job on a
 * new worker thread. When the job returns or throws, a dismiss is posted to the main-thread
 * Handler; the dismiss stops the refresh timer and runs the completion callback, and a cancel runs
 * the cancel callback first. Static state is shared by every dialog: the three button flags are
 * read during building and by later button refreshes, the four show* strings are polled every 100
 * ms and copied into their views when they change, and the refresh listener points at the views of
 * the newest dialog. Callers steer the dialog through refreshProgressButton, hiddenProgressButton
 * and the show* fields; before any dialog exists, the two methods do nothing.
 */
package com.ixvodor.wewinprinter_utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ixvodorPrinterAsyncProgress {
    /**
     * Set by createProgressRingDialog to the view holder of the newest dialog; it stays null until
     * then, so the two public refresh methods return early.
     */
    private static IDialogRefreshListener mIDialogRefreshListener;
    /**
     * Polling timer of the current dialog; it is started after show and is cancelled and cleared
     * in the dismiss listener.
     */
    private static Timer mTimer;

    /**
     * Texts that the refresh timer copies into the dialog. indeterminateInternal seeds them from
     * its arguments, and a caller may reassign them while the task runs to change the visible text
     * within about 100 ms.
     */
    public static String showTitle = "";
    public static String showMessage = "";
    public static String showRemark = "";
    public static String showIntro = "";
    /**
     * Button policy read by createProgressRingDialog, the click handlers and
     * onRefreshProgressButton; each public entry point assigns all three before building, and
     * being static, the latest values apply to all of that logic.
     */
    static boolean showCancelButton, showPauseButton, showRestoreButton;

    /** 生成一个不带按钮的异步进度框 */
    public static void progressRingNotButton(Context context, String title, String message, String remark, String intro, Runnable taskIndetermi, Runnable complateRunnable, Runnable cancelRunnable, Runnable pauseRunnable, Runnable stopRunnable, Runnable restoreRunnable, boolean cancelable) {
        try {
            // With all three flags off, onRefreshProgressButton only shows the lower separator and
            // gives the empty button area its fixed height.
            showPauseButton = false;
            showCancelButton = false;
            showRestoreButton = false;

            // cancelable is passed through, so with true the back key and a touch outside cancel
            // the dialog and run cancelRunnable.
            indeterminateInternal(context, title, message, remark, intro, taskIndetermi, complateRunnable, cancelRunnable, pauseRunnable, restoreRunnable, cancelable);
        } catch (Exception e) {
            // Any exception thrown while building or showing is printed and swallowed; the caller
            // is not told.
            System.out.println("创建禁止关闭进度框异常，原因：" + e.getMessage());
        }
    }

    /** 生成一个显示全部按钮的异步进度框 */
    public static void progressRingShowAllButton(Context context, String title, String message, String remark, String intro, Runnable taskIndetermi, Runnable complateRunnable, Runnable cancelRunnable, Runnable pauseRunnable, Runnable restoreRunnable) {
        try {
            // Pause, cancel and restore are all enabled; the dialog is built with cancelable
            // false, so the back key and outside touches do nothing and only the cancel button
            // cancels it.
            showPauseButton = true;
            showCancelButton = true;
            showRestoreButton = true;

            indeterminateInternal(context, title, message, remark, intro, taskIndetermi, complateRunnable, cancelRunnable, pauseRunnable, restoreRunnable, false);
        } catch (Exception e) {
            System.out.println("创建可以关闭进度框异常，原因：" + e.getMessage());
        }
    }

    /** 生成一个只显示取消按钮的异步进度框 */
    public static void progressRingShowCancelButton(Context context, String title, String message, String remark, String intro, Runnable taskIndetermi, Runnable complateRunnable, Runnable cancelRunnable) {
        try {
            // Only cancel is enabled; under these flags the restore and pause buttons are not made
            // visible, so their null callbacks are not reached by the shown code.
            showPauseButton = false;
            showCancelButton = true;
            showRestoreButton = false;

            indeterminateInternal(context, title, message, remark, intro, taskIndetermi, complateRunnable, cancelRunnable, null, null, false);
        } catch (Exception e) {
            System.out.println("创建可以关闭进度框异常，原因：" + e.getMessage());
        }
    }

    /** 刷新已存的按钮和进度框状态和界面 */
    public static void refreshProgressButton(boolean isPauseRunning) {
        // Posts a button-state update for the newest dialog: true shows the cancel/restore row and
        // false shows the pause button, where the flags allow them.
        if (mIDialogRefreshListener == null) return;
        mIDialogRefreshListener.onRefreshProgressButton(isPauseRunning);
    }

    /** 隐藏已存的按钮 */
    public static void hiddenProgressButton() {
        // Hides every button and the lower separator of the newest dialog; indeterminateInternal
        // calls it right after show, so buttons stay hidden until refreshProgressButton is called.
        if (mIDialogRefreshListener == null) return;
        mIDialogRefreshListener.onHiddenProgressButton();
    }

    /**
     * 不知道需要多长时间的进度框
     *
     * @param context 外部类的上下文对象
     * @param taskIndetermi  任务创建
     * @param complateRunnable  任务结束后执行的对象
     * @param cancelRunnable  任务取消后执行的事件
     */
    private static void indeterminateInternal(final Context context, String title, String message, String remark, String intro, final Runnable taskIndetermi, final Runnable complateRunnable, final Runnable cancelRunnable, Runnable pauseRunnable, Runnable restoreRunnable, boolean cancelable) {
        // 主线程Handler
        Handler handler = new Handler(Looper.getMainLooper());

        // Seeding the shared texts with the same values the views are built from keeps the first
        // timer ticks from rewriting them.
        showTitle = title;
        showMessage = message;
        showRemark = remark;
        showIntro = intro;

        // Must come before the timer and the thread start, because it builds the views and
        // replaces mIDialogRefreshListener, which both of them use.
        final Dialog dialog = createProgressRingDialog(context, handler, title, message, remark, intro, pauseRunnable, restoreRunnable);
        dialog.setCancelable(cancelable); // 点击后退键是否关闭
        dialog.setCanceledOnTouchOutside(cancelable); // 点击外部是否关闭
        // 弹窗关闭事件
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling the timer here ends the 100 ms polling whether the dialog closed
                // through task completion, a task exception or a cancel.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                // Runs on the main thread after every dismissal, including one that follows a
                // cancel, so in that case complateRunnable runs after cancelRunnable.
                if (complateRunnable != null) {
                    complateRunnable.run();
                }
            }
        });
        // 弹窗取消事件
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reached through Dialog.cancel: the cancel button, or the back key and an outside
                // touch when cancelable is true.
                if (cancelRunnable != null) {
                    cancelRunnable.run();
                }
            }
        });
        // 显示弹窗
        dialog.show();

        // 全部隐藏按钮
        hiddenProgressButton();

        // 定时器
        mTimer = new Timer();
        // First tick after 100 ms, then every 100 ms on the timer's own thread; the listener posts
        // the view work to the main Handler, so no view is touched on this thread.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Skips ticks while the dialog is not showing, for example between dismissal and
                // the timer being cancelled.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }

                // The static listener is read on each tick, so the refresh goes to whichever
                // dialog was built most recently.
                if(mIDialogRefreshListener != null) {
                    mIDialogRefreshListener.onRefreshProgressMessage();
                }

            }
        }, 100, 100);

        // 执行任务
        Thread t = new Thread() {
            public void run() {
                // Looper.prepare gives this new worker thread its own message queue, so code in
                // the task can create a Handler bound to it; the task itself runs synchronously on
                // this thread.
                try {
                    // 初始化异步队列;
                    Looper.prepare();

                    if (taskIndetermi != null) {
                        taskIndetermi.run();
                    }

                    // Dismissal is posted to the main-thread Handler because dialog views may only
                    // be changed on the UI thread; the isShowing check skips it when a cancel
                    // already closed the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }

                    // 执行异步队列
                    Looper.myLooper().quitSafely();
                    // quitSafely comes before loop, so loop delivers the messages already due in
                    // this thread's queue, then returns instead of blocking, and the thread ends.
                    Looper.loop();
                } catch (Exception e) {
                    System.out.println("进度框异步执行线程异常，原因：" + e.getMessage());
                    // On failure the dialog is still dismissed, so the dismiss listener cancels
                    // the timer and runs complateRunnable; the task's error is only printed.
                    handler.post(new Runnable() {
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        };

        // start returns at once; the calling thread is not blocked while the task runs.
        t.start();
    }

    /** 创建进度框 */
    private static Dialog createProgressRingDialog(Context context, Handler handler, String title, String message, String remark, String intro, final Runnable pauseButtonRunnable, final Runnable restoreButtonRunnable) {
        // Builds the whole view tree in code; screenWidth below scales the dialog width, the
        // vertical margins and the height of the empty button area.
        final Dialog dialog = new Dialog(context, 3);

        Window window = dialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值

        int screenWidth = getScreenWidth(context);
        // Dialog width is 65% of the screen width in pixels, e.g. 1080 gives round(702.0) = 702;
        // when the width is unknown (0), it falls back to WRAP_CONTENT.
        lp.width = (screenWidth > 0) ? Math.round((float) (screenWidth) * 0.65f) : ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;        //设置窗口高度为包裹内容
        // Assigning flags replaces every other window flag with FLAG_DIM_BEHIND; dimAmount 0.6
        // sets how dark the content behind the dialog becomes.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; // 设置窗口的属性
        lp.dimAmount = 0.6f;                //设置背景窗口的透明度

        window.setAttributes(lp);           // 将属性设置给窗体
        window.setBackgroundDrawable(new BitmapDrawable());

        // requestFeature has to come before setContentView, or Android throws; keep it ahead of
        // the setContentView call at the end of this method.
        window.requestFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏

        // 主layout
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams LParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数

        // The background image is read from the classpath, not from Android resources; if that
        // resource is absent, the layout gets no background.
        InputStream in = ixvodorPrinterAsyncProgress.class.getResourceAsStream("/com/ixvodor/wewinprinter_resource/dialog_alert_background.png");
        if(in != null) {
            Drawable drawable = Drawable.createFromStream(in, null);
            layout.setBackgroundDrawable(drawable);
            // The stream is closed after createFromStream has decoded it; a failure to close is
            // only logged.
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);   // 设置线性布局垂直向
        layout.setPadding(5, 5, 5, 5); // 设置间距（左、上、右、下）
        layout.setLayoutParams(LParams); // 使设置的值生效

        //layout里的选项--------------
        // title
        LinearLayout titleLayout = new LinearLayout(context);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        titleLayoutParams.setMargins(0, 15, 5, 0);
        titleLayout.setLayoutParams(titleLayoutParams);
        titleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        // titleLayout holds, in order, the title, a separator, the message/remark row, the intro
        // text and a second separator; buttonLayout follows it in the outer layout.
        layout.addView(titleLayout);

        TextView TitleView = new TextView(context);
        LinearLayout.LayoutParams TitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        TitleParams.gravity = Gravity.CENTER; // 设置自己居中
        TitleParams.setMargins(0, 10, 0, 35);
        TitleView.setLayoutParams(TitleParams); // 使设置的值生效
        TitleView.setTextColor(Color.parseColor("#333333"));
        TitleView.setTextSize(17.0f);
        TitleView.setGravity(Gravity.CENTER);

        titleLayout.addView(TitleView);
        // A null or empty title leaves the view empty but still visible, unlike message, remark
        // and intro, which are hidden when empty.
        if(title != null && !title.isEmpty()) {
            TitleView.setText(title);
        }

        // 第一条间隔线
        View lineTitleView = new View(context);
        lineTitleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        lineTitleView.setBackgroundColor(Color.parseColor("#dddddc"));
        titleLayout.addView(lineTitleView);

        // content
        LinearLayout contentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams contentLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        // Top margin of the content row is 10% of the screen width, e.g. 108 px on a 1080 px
        // screen, and 0 when the width is unknown.
        int contentHeight = Math.round(((float) screenWidth * 0.1f));
        contentLParams.setMargins(15, contentHeight, 15, 0);
        contentLayout.setLayoutParams(contentLParams);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.addView(contentLayout);

        // Space for message plus remark on one line is the dialog width minus both 15 px margins,
        // e.g. 702 - 15 - 15 = 672; with WRAP_CONTENT (-2) as lp.width, it is -32, so the stacked
        // layout is chosen.
        float maxWidth = lp.width - contentLParams.leftMargin - contentLParams.rightMargin; // 最大宽
        // Pixel width of the message and remark texts as drawn by their own paints, summed below.
        float proWidth = 0.0f;  // 进度框文字长度
        // 其他文字layout
        // 中间的提示内容
        TextView messageView = new TextView(context);
        LinearLayout.LayoutParams messageLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        messageLParams.gravity = Gravity.CENTER; // 设置自己居中
        messageView.setLayoutParams(messageLParams); // 使设置的值生效
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setTextSize(16.0f);
        messageView.setId(generateViewId());
        messageView.setGravity(Gravity.CENTER);
        contentLayout.addView(messageView);
        if(message != null && !message.isEmpty()) {
            // measureText uses the 16 sp paint already set on this view, so the width matches what
            // will be drawn.
            proWidth = messageView.getPaint().measureText(message);
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE); // 没有文字时隐藏控件
        }

        // 最右边的说明提示语
        TextView remarkView = new TextView(context);
        remarkView.setTextColor(Color.parseColor("#999999"));
        remarkView.setTextSize(14.0f);
        remarkView.setGravity(Gravity.CENTER);
        remarkView.setId(generateViewId());
        LinearLayout.LayoutParams remarkLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        if(remark != null && !remark.isEmpty()) {
            proWidth += remarkView.getPaint().measureText(remark);
            remarkView.setText(remark);
        } else {
            remarkView.setVisibility(View.GONE); // 没有文字时隐藏控件
        }

        // 设置文字显示时，是否要换行
        if(proWidth <= maxWidth) {
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            remarkView.setPadding(20, 0, 0, 0);
        } else {
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            remarkView.setPadding(0, 20, 0, 0);
        }
        remarkView.setLayoutParams(remarkLParams); // 使设置的值生效
        contentLayout.addView(remarkView);

        // 说明文字
        TextView introView = new TextView(context);
        RelativeLayout.LayoutParams introLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        // Bottom margin of the intro is 10% of the screen width, matching the content row's top
        // margin.
        introLParams.setMargins(contentLParams.leftMargin, 0, contentLParams.rightMargin, Math.round(((float) screenWidth * 0.1f)));
        introView.setLayoutParams(introLParams); // 使设置的值生效
        introView.setPadding(0, 20, 0, 0);
        introView.setTextColor(Color.parseColor("#333333"));
        introView.setTextSize(14.0f);
        introView.setGravity(Gravity.CENTER);

        // Only one of the two carries the bottom spacing: with an intro, the content row's bottom
        // margin is 0 and the intro's margin applies; without one, the intro is gone and the
        // content row takes the 10% margin itself.
        if(intro != null && !intro.isEmpty()) {
            introView.setText(intro);
            contentLParams.bottomMargin = 0;
            contentLayout.setLayoutParams(contentLParams);
        } else {
            introView.setVisibility(View.GONE); // 没有文字时隐藏控件
            contentLParams.bottomMargin = Math.round(((float) screenWidth * 0.1f));
            contentLayout.setLayoutParams(contentLParams);
        }
        titleLayout.addView(introView);

        // 第二条间隔线
        View lineTitleEndView = new View(context);
        lineTitleEndView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        lineTitleEndView.setBackgroundColor(Color.parseColor("#dddddc"));
        titleLayout.addView(lineTitleEndView);

        // 按钮区域
        // 最外面的按钮布局
        RelativeLayout buttonLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams buttonLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        buttonLParams.gravity = Gravity.CENTER;
        buttonLayout.setLayoutParams(buttonLParams); // 使设置的值生效
        buttonLayout.setGravity(Gravity.CENTER);
        // buttonLayout centres two alternatives on top of each other: the pause button alone, or
        // hiddenLayout with cancel, a divider and restore; the code below and the refresh listener
        // switch between them.
        layout.addView(buttonLayout);

        // 按钮布局默认的高度，用于动态修改高度
        int buttonLayoutHeight = Math.round(((float) screenWidth * 0.13f));

        // 初始化按钮
        final LinearLayout hiddenLayout = new LinearLayout(context); // 用于存放取消和继续打印的layout
        // buttonLayoutHeight above, 13% of the screen width (e.g. round(140.4) = 140 for 1080), is
        // the fixed height of the button area when no button is shown; with a visible button row,
        // it goes back to WRAP_CONTENT.
        final Button cancelButton = new Button(context); // 取消按钮
        final Button restoreButton = new Button(context); // 继续按钮
        final Button pauseButton = new Button(context); // 暂停按钮


        // 根据状态显示控件
        if(showPauseButton) {
            hiddenLayout.setVisibility(View.GONE);
        } else {
            pauseButton.setVisibility(View.GONE);

            if(!showCancelButton && !showRestoreButton) {
                hiddenLayout.setVisibility(View.GONE);
            } else {
                hiddenLayout.setVisibility(View.VISIBLE);
            }
        }

        // Buttons hidden here stay hidden for the life of this dialog, since nothing below sets
        // cancel or restore back to VISIBLE.
        if(!showCancelButton) {
            cancelButton.setVisibility(View.GONE);
        }

        if(!showRestoreButton) {
            restoreButton.setVisibility(View.GONE);
        }

        // 用于存放取消和继续打印的layout，添加到父layout中去
        RelativeLayout.LayoutParams hiddenLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        hiddenLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        hiddenLayout.setLayoutParams(hiddenLayoutParams); // 使设置的值生效
        hiddenLayout.setGravity(Gravity.CENTER);
        hiddenLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.addView(hiddenLayout);

        // 取消按钮
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        // Weight 1 splits the row equally between cancel and restore, with the 1 px divider
        // between them; restore reuses this same params object.
        buttonParams.weight = 1.0f;
        buttonParams.setMargins(0, 5, 0, 5);
        cancelButton.setLayoutParams(buttonParams); // 使设置的值生效
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setMaxLines(2);
        // Button labels are looked up by key in the language helper's string map.
        cancelButton.setText((CharSequence) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("取消"));
        cancelButton.setTextColor(Color.parseColor("#999999"));
        cancelButton.setTextSize(18.0f);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides itself and then cancels the dialog, so the cancel listener runs and
                // then the dismiss listener runs complateRunnable.
                cancelButton.setClickable(false);

                // 隐藏取消按钮
                cancelButton.setVisibility(View.GONE);

                cancelButton.setClickable(true);
                dialog.cancel();
            }
        });
        hiddenLayout.addView(cancelButton);

        // 取消和继续两者间的间隔
        View buttonLineView = new View(context); // 间隔线
        buttonLineView.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        buttonLineView.setBackgroundColor(Color.parseColor("#dddddc"));
        hiddenLayout.addView(buttonLineView);

        // 继续按钮
        restoreButton.setLayoutParams(buttonParams); // 使设置的值生效
        restoreButton.setBackgroundColor(Color.TRANSPARENT);
        restoreButton.setMaxLines(2);
        restoreButton.setText((CharSequence) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("继续"));
        restoreButton.setTextColor(Color.parseColor("#007aff"));
        restoreButton.setTextSize(18.0f);
        restoreButton.setGravity(Gravity.CENTER);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the restore callback synchronously on the main thread, then swaps the row
                // for the pause button when pause is enabled; without pause, the button area keeps
                // its current height with nothing visible in it.
                restoreButton.setClickable(false);

                restoreButtonRunnable.run();

                // 暂停按钮出现，继续按钮隐藏
                hiddenLayout.setVisibility(View.GONE);
                restoreButton.setClickable(true);

                if(showPauseButton) {
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        });
        hiddenLayout.addView(restoreButton);

        // 暂停按钮
        RelativeLayout.LayoutParams pauseButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  // 设置布局参数
        // Centred in the same RelativeLayout as hiddenLayout, so the two occupy the same place and
        // are shown alternately.
        pauseButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pauseButtonParams.setMargins(0, 5, 0, 5);
        pauseButton.setLayoutParams(pauseButtonParams); // 使设置的值生效
        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        pauseButton.setMaxLines(2);
        pauseButton.setText((CharSequence) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("暂停"));
        pauseButton.setTextColor(Color.parseColor("#007aff"));
        pauseButton.setTextSize(18.0f);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of restore: runs the pause callback, hides itself and shows the
                // cancel/restore row when either of those is enabled.
                pauseButton.setClickable(false);

                pauseButtonRunnable.run();

                // 继续按钮出现，暂停按钮消失
                pauseButton.setVisibility(View.GONE);
                pauseButton.setClickable(true);

                if(showCancelButton || showRestoreButton) {
                    hiddenLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        buttonLayout.addView(pauseButton);

        // 设置layout
        dialog.setContentView(layout);

        // 创建弹窗刷新对象
        mIDialogRefreshListener = new DialogRefreshClass(context, handler, hiddenLayout, pauseButton, buttonLayout, lineTitleEndView,
                buttonLayoutHeight, TitleView, messageView, contentLayout, remarkView, introView);

        // 返回
        return dialog;
    }

    /** 获取屏幕的宽度 */
    static int getScreenWidth(Context context) {
        // Returns the default display's width in pixels, or 0 when no WindowManager is available;
        // callers treat 0 as unknown, and the margins derived from it become 0.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm == null) {
            return 0;
        }

        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Counter for generated view ids, starting at 1 and shared by all dialogs; it is updated
     * without locks.
     */
    private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    private static int generateViewId() {
        // Compare-and-set loop: it returns the value it read and advances the counter only if no
        // other thread changed it in the meantime, otherwise it retries. At 0x00FFFFFF the next
        // stored value wraps to 1, so that id is returned once and the following call returns 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /** 弹窗刷新监听器 */
    private interface IDialogRefreshListener {
        /**
         * Implemented by DialogRefreshClass; these methods may be called from any thread (the
         * timer thread calls onRefreshProgressMessage), so the implementation posts all view work
         * to the main Handler.
         */
        public void onHiddenProgressButton();

        public void onRefreshProgressButton(boolean isPauseRunning);

        public void onRefreshProgressMessage();
    }

    /**
     * Holds the views of one dialog plus the main-thread Handler, so the static refresh methods
     * can reach them after createProgressRingDialog returns.
     */
    static class DialogRefreshClass implements IDialogRefreshListener {
        private Handler mHandler;

        Context mContext;
        LinearLayout hiddenLayout;
        Button pauseButton;
        RelativeLayout buttonLayout;
        View lineTitleEndView;
        /**
         * Fixed height for the button area when it shows no button; WRAP_CONTENT is used instead
         * when a button row is visible.
         */
        int buttonLayoutHeight;

        TextView titleView, contentView, remarkView, introView;
        LinearLayout contentLayout;

        public DialogRefreshClass(Context mContext, Handler mHandler, LinearLayout hiddenLayout, Button pauseButton, RelativeLayout buttonLayout, View lineTitleEndView, int buttonLayoutHeight, TextView titleView, TextView contentView, LinearLayout contentLayout, TextView remarkView, TextView introView) {
            this.mContext = mContext;
            this.mHandler = mHandler;
            this.hiddenLayout = hiddenLayout;
            this.pauseButton = pauseButton;
            this.buttonLayout = buttonLayout;
            this.lineTitleEndView = lineTitleEndView;
            this.buttonLayoutHeight = buttonLayoutHeight;
            this.titleView = titleView;
            this.contentView = contentView;
            this.contentLayout = contentLayout;
            this.remarkView = remarkView;
            this.introView = introView;
        }

        @Override
        public void onHiddenProgressButton() {
            if (mHandler == null) {
                return;
            }

            // View changes are posted to the main Handler because callers may be on any thread.
            mHandler.post(new Runnable() {
                public void run() {
                    hiddenLayout.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    lineTitleEndView.setVisibility(View.GONE);
                    // Writing the height into the existing LayoutParams keeps the empty button
                    // area at buttonLayoutHeight, e.g. 140 px on a 1080 px screen.
                    buttonLayout.getLayoutParams().height = buttonLayoutHeight;
                }
            });
        }

        @Override
        public void onRefreshProgressButton(boolean isPauseRunning) {
            if (mHandler == null) {
                return;
            }

            mHandler.post(new Runnable() {
                public void run() {
                    if (pauseButton == null || hiddenLayout == null || lineTitleEndView == null) {
                        return;
                    }

                    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, kept when a button container is
                    // shown; it is replaced by the fixed height when nothing is shown.
                    int height = -2;
                    // The lower separator is shown again in every case, undoing
                    // hiddenProgressButton.
                    lineTitleEndView.setVisibility(View.VISIBLE);

                    // 点击了暂停
                    if (isPauseRunning) {
                        // True: pause gives way to the cancel/restore row, or to an empty
                        // fixed-height area when both are off. False: the pause button returns, or
                        // the area is empty and fixed-height when pause is off.
                        pauseButton.setVisibility(View.GONE);

                        if(showCancelButton || showRestoreButton) {
                            hiddenLayout.setVisibility(View.VISIBLE);
                        } else {
                            height = buttonLayoutHeight;
                        }
                    } else {
                        // 点击了继续
                        if (showPauseButton) {
                            pauseButton.setVisibility(View.VISIBLE);
                            hiddenLayout.setVisibility(View.GONE);
                        } else {
                            height = buttonLayoutHeight;
                        }
                    }

                    buttonLayout.getLayoutParams().height = height;
                }
            });
        }

        @Override
        public void onRefreshProgressMessage() {
            if (mHandler == null) {
                return;
            }

            //刷新Dialog
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        // Each text is rewritten only when it differs from what the view shows, so
                        // unchanged ticks do no layout work; a null showTitle or showMessage
                        // throws on equals and is caught below, ending that tick.
                        if (titleView != null && !showTitle.equals(titleView.getText().toString())) {
                            titleView.setText(showTitle);
                        }
                        if (contentView != null && !showMessage.equals(contentView.getText().toString())) {
                            contentView.setText(showMessage);
                            // An empty message hides the view; otherwise the text is centred when
                            // it fits the row and start-aligned when it must wrap, e.g. 600 px of
                            // text in a 672 px row with 15 px margins leaves 642 available and
                            // stays centred.
                            if (showMessage.isEmpty()) {
                                contentView.setVisibility(View.GONE);
                            } else {
                                contentView.setVisibility(View.VISIBLE);
                                //自动对齐显示
                                LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                                // getMeasuredWidth reflects the last layout pass; before the first
                                // one it is 0, the limit becomes -30 and the text is
                                // start-aligned.
                                if (contentView.getPaint().measureText(showMessage) <= (contentLayout.getMeasuredWidth()-lp.leftMargin-lp.rightMargin)){
                                    contentView.setGravity(Gravity.CENTER);
                                }
                                else{
                                    contentView.setGravity(Gravity.START);
                                }
                            }
                        }
                        // A remark change also decides again between side by side and stacked,
                        // using the builder's sum-of-widths rule but against the measured row
                        // width.
                        if (remarkView != null && !remarkView.getText().toString().equals(showRemark)) {
                            remarkView.setText(showRemark);
                            //判断长度确定在新行中显示还是在旧行中显示
                            float messageLength=0;
                            float remarkLength=0;
                            // Empty texts count as 0 px, so with an empty message, any remark that
                            // fits uses the horizontal layout.
                            if (showMessage != null && !showMessage.isEmpty()) {
                                messageLength=contentView.getPaint().measureText(showMessage);
                            }
                            if (showRemark != null && !showRemark.isEmpty()) {
                                remarkView.setVisibility(View.VISIBLE);
                                remarkLength=remarkView.getPaint().measureText(showRemark);
                            } else {
                                remarkView.setVisibility(View.GONE);
                            }
                            LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                            if ((messageLength+remarkLength) <= (contentLayout.getMeasuredWidth()-lp.leftMargin-lp.rightMargin)){
                                contentLayout.setOrientation(LinearLayout.HORIZONTAL);
                                remarkView.setPadding(20,0,0,0);
                            }
                            else{
                                contentLayout.setOrientation(LinearLayout.VERTICAL);
                                remarkView.setPadding(0,20,0,0);
                            }
                        }
                        // A non-empty intro is shown with the same fit-or-start alignment and
                        // takes over the bottom spacing; an empty one is hidden and the content
                        // row gets a bottom margin of 10% of the screen width again, as in the
                        // builder.
                        if (introView != null && !introView.getText().toString().equals(showIntro)) {
                            introView.setText(showIntro);
                            LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                            if (showIntro != null && !showIntro.isEmpty()) {
                                introView.setVisibility(View.VISIBLE);
                                //自动对齐显示
                                int textWidth = contentLayout.getMeasuredWidth()-lp.leftMargin-lp.rightMargin;
                                if (introView.getPaint().measureText(showIntro) <= textWidth){
                                    introView.setGravity(Gravity.CENTER);
                                }
                                else{
                                    introView.setGravity(Gravity.START);
                                }
                                lp.bottomMargin = 0;
                                // The LayoutParams are set again after the margin change so the
                                // row is laid out with the new margin.
                                contentLayout.setLayoutParams(lp);
                            } else {
                                introView.setVisibility(View.GONE);
                                lp.bottomMargin = Math.round(getScreenWidth(mContext)*0.1f);
                                contentLayout.setLayoutParams(lp);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in this tick is printed and dropped; the timer keeps
                        // running, so the next tick 100 ms later compares and updates again.
                        System.out.println("显示进度框信息异常，原因：" + e.getMessage());
                    }
                }
            });
        }
    };
}
