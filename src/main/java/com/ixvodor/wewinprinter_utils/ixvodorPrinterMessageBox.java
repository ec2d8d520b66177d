/*
 * Builds and shows modal dialogs and toasts entirely in code, with no layout files. showAlertBox
 * and showConfirmBox both call createMessageDialog, which lays out a title, a content line with an
 * optional hint beside or below it, an optional footnote and a button row. The button labels come
 * from the language helper's shared table. Each public method then decides whether the cancel
 * button shows and how the dialog may be dismissed. The ToastMessage overloads map the timeType
 * and positionType enums to a Toast duration and gravity, and one variant hides its toast after a
 * given number of milliseconds using a Timer. Exceptions raised in the public entry points are
 * printed and swallowed, not thrown.
 */
package com.ixvodor.wewinprinter_utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <h3>ixvodorPrinterAndroid</h3>
 * 消息弹窗帮助类
 */
public class ixvodorPrinterMessageBox {
    /* 消息弹窗控件ID起点 */
    private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * 以提示框的形式，显示易于理解的描述说明文本
     * @param context 窗口上下文
     * @param title 显示的标题文本
     * @param content 显示的内容文本
     * @param hint 右侧的操作说明文本
     * @param footnote 显示的底部注释文本
     * @param confirmRunnable 点击确认后的触发函数
     * @param cancelRunnable 取消弹窗的触发函数
     * @param displayCancelButton 是否允许取消弹窗
     */
    public static void showAlertBox(final Context context, String title, final String content, final String hint, final String footnote, final Runnable confirmRunnable, final Runnable cancelRunnable, final boolean displayCancelButton) {
        try {
            // Passes false and a null cancel runnable, so the alert shows only the confirm button.
            // Here cancelRunnable runs only through the OnCancelListener below, that is, on a back
            // press or an outside touch when displayCancelButton is true.
            final Dialog dialog = createMessageDialog(context, title, content, hint, footnote, confirmRunnable, null, false);

            /* 根据参数决定是否允许用户取消窗口，以及是否可以通过触摸外部区域取消提示 */
            dialog.setCancelable(displayCancelButton);
            dialog.setCanceledOnTouchOutside(displayCancelButton);
            if (displayCancelButton) {
                // The listener is set only when cancelling is allowed, because otherwise neither a
                // back press nor an outside touch can cancel the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface currentDialog) {
                        if (cancelRunnable != null) {
                            cancelRunnable.run();//回调确认之外的事件
                        }
                        currentDialog.dismiss();
                    }
                });
            }
            dialog.show();
        } catch (Exception ex) {
            // Any exception while building or showing the dialog is printed to standard output and
            // swallowed, so the caller gets no signal that nothing appeared.
            System.out.println("弹出提示框异常，原因："+ ex.getMessage());
        }
    }

    /**
     * 显示确认对话框
     * @param context 窗口上下文
     * @param title 显示的标题文本
     * @param content 显示的内容文本
     * @param hint 右侧的操作说明文本
     * @param footnote 显示的底部注释文本
     * @param confirmRunnable 点击确认后的触发函数
     * @param cancelRunnable 点击取消后的触发函数
     */
    public static void showConfirmBox(final Context context, String title, final String content, final String hint, final String footnote, final Runnable confirmRunnable, final Runnable cancelRunnable) {
        try {
            // The cancel button is shown, and its click runs cancelRunnable and then cancels the
            // dialog. No OnCancelListener is set, so that cancel only closes the window.
            final Dialog dialog = createMessageDialog(context, title, content, hint, footnote, confirmRunnable, cancelRunnable, true);

            /* 窗口显示时，不允许用户取消窗口，并且不可以通过触摸外部区域取消提示 */
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception ex) {
            System.out.println("弹出确认框异常，原因："+ ex.getMessage());
        }
    }

    /**
     * 创建消息窗口
     * @param context 窗口上下文
     * @param title 显示的标题文本
     * @param content 显示的内容文本
     * @param hint 右侧的操作说明文本
     * @param footnote 显示的底部注释文本
     * @param confirmRunnable 点击确认后的触发函数
     * @param cancelRunnable 点击取消后的触发函数
     * @param displayCancelButton 是否显示“取消”按钮
     * @return 消息对话框对象
     */
    private static Dialog createMessageDialog(final Context context, String title, final String content, final String hint, final String footnote, final Runnable confirmRunnable, final Runnable cancelRunnable, final boolean displayCancelButton) {
        /* 创建消息对话框组件 */
        final Dialog dialog = new Dialog(context, 3);
        Window dialogWindow = dialog.getWindow();
        LayoutParams layoutParams = dialogWindow.getAttributes();
        /* 设置提示框大小，窗口宽度为屏幕宽度的65%，高度根据内容自适应 */
        int screenWidth = getScreenWidth(context);
        // A 1080-pixel-wide screen gives Math.round(702.0) = 702. When getScreenWidth returns 0
        // the window wraps its content instead.
        layoutParams.width = screenWidth > 0 ? Math.round(screenWidth * 0.65f) : LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.alpha = 1.0f;
        // The flags are assigned rather than ORed in, so only the dim flag is set on these params,
        // and that flag lets dimAmount 0.6 darken whatever is behind the dialog.
        layoutParams.flags = LayoutParams.FLAG_DIM_BEHIND;//遮罩层
        layoutParams.dimAmount = 0.6f;
        dialogWindow.setAttributes(layoutParams);
        // An empty BitmapDrawable draws nothing, so the only visible background is llPrincipal's
        // own.
        dialogWindow.setBackgroundDrawable(new BitmapDrawable());
        // requestFeature has to come before setContentView, which is called only at the end of
        // this method.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);

        /* 定义对话框组件对象 */
        LinearLayout llPrincipal = new LinearLayout(context);
        LinearLayout.LayoutParams llPrincipal_LP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        /* 加载提示框背景图片 */
        InputStream inputStream = ixvodorPrinterAsyncProgress.class.getResourceAsStream("/com/ixvodor/wewinprinter_resource/dialog_alert_background.png");
        if (inputStream != null) {
            llPrincipal.setBackgroundDrawable(Drawable.createFromStream(inputStream, null));
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        llPrincipal.setGravity(Gravity.CENTER_HORIZONTAL);
        llPrincipal.setOrientation(LinearLayout.VERTICAL);
        llPrincipal.setPadding(5, 5, 5, 5);
        llPrincipal.setLayoutParams(llPrincipal_LP);

        /* 定义对话框显示的主体组件对象 */
        LinearLayout llModalBody = new LinearLayout(context);
        LinearLayout.LayoutParams llModalBody_LP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llModalBody_LP.setMargins(0, 15, 5, 0);
        llModalBody.setLayoutParams(llModalBody_LP);
        llModalBody.setGravity(Gravity.CENTER_HORIZONTAL);
        llModalBody.setOrientation(LinearLayout.VERTICAL);
        llPrincipal.addView(llModalBody);

        /* 定义对话框显示的标题组件对象 */
        TextView txtTitle = new TextView(context);
        LinearLayout.LayoutParams txtTitle_LP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        txtTitle_LP.gravity = Gravity.CENTER;
        txtTitle_LP.setMargins(0, 10, 0, 35);
        txtTitle.setLayoutParams(txtTitle_LP);
        txtTitle.setTextColor(Color.parseColor("#333333"));
        txtTitle.setTextSize(17);
        txtTitle.setGravity(Gravity.CENTER);
        llModalBody.addView(txtTitle);
        txtTitle.setText(title);

        /* 定义分割线页面主体的组件对象 */
        View vwBodyDividingLine = new View(context);
        vwBodyDividingLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        vwBodyDividingLine.setBackgroundColor(Color.parseColor("#dddddc"));
        llModalBody.addView(vwBodyDividingLine);

        /* 内容子画布，用于显示hint信息 */
        RelativeLayout relativeLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams relativeLayout_PP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        float relativeMargin = 0.1f;
        // The top and bottom margins are 10% of the screen width, for example 108 pixels on a
        // 1080-wide screen, and 0 when the width is unknown.
        relativeLayout_PP.setMargins(15, Math.round(screenWidth * relativeMargin), 15, Math.round(screenWidth * relativeMargin));
        relativeLayout.setLayoutParams(relativeLayout_PP);
        relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        llModalBody.addView(relativeLayout);

        /* 内容显示的控件的最大显示范围 */
        float maxContentTextWidth = layoutParams.width - relativeLayout_PP.leftMargin - relativeLayout_PP.rightMargin;

        /* 定义内容显示标签 */
        final TextView txtContentView = new TextView(context);
        RelativeLayout.LayoutParams txtContentView_Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        txtContentView_Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);//在父视图的顶部
        txtContentView_Params.addRule(RelativeLayout.CENTER_HORIZONTAL);//在父视图的水平居中
        txtContentView.setLayoutParams(txtContentView_Params);
        txtContentView.setTextColor(Color.parseColor("#333333"));
        txtContentView.setTextSize(16);
        // Needs a unique id because the hint and the footnote position themselves relative to this
        // view by id.
        txtContentView.setId(generateViewId());
        txtContentView.setGravity(Gravity.CENTER);
        relativeLayout.addView(txtContentView);

        /* 如果content文本参数不为空时加载content */
        float contentTextWidth = 0;
        if (content != null) {
            txtContentView.setText(content);
            // Measured with this view's size-16 paint. An empty string measures 0 and the view is
            // then hidden, as it is for null.
            contentTextWidth = txtContentView.getPaint().measureText(content);
            if (content.isEmpty()) {
                txtContentView.setVisibility(View.GONE);
            }
        } else {
            txtContentView.setVisibility(View.GONE);
        }

        /* 定义操作说明的内容显示标签 */
        final TextView txtHintView = new TextView(context);
        txtHintView.setTextColor(Color.parseColor("#999999"));
        txtHintView.setTextSize(14);
        txtHintView.setGravity(Gravity.CENTER);
        txtHintView.setId(generateViewId());
        RelativeLayout.LayoutParams txtHintView_Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        /* 如果hint文本参数不为空时加载hint */
        float hintTextWidth = 0;
        if (hint != null) {
            // Measured before the layout rule is chosen, using the hint's size-14 paint. A null
            // hint counts as zero width.
            hintTextWidth = txtHintView.getPaint().measureText(hint);
        }
        // If both lines fit side by side, for example 400 + 200 = 600 ≤ 672, the hint sits to the
        // right of the content with 35 pixels of left padding. Otherwise, for example 500 + 200 =
        // 700, it drops below the content with 20 pixels of top padding.
        if ((contentTextWidth + hintTextWidth) <= maxContentTextWidth) {
            txtHintView_Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);//在父视图的顶部
            txtHintView_Params.addRule(RelativeLayout.RIGHT_OF, txtContentView.getId());
            txtHintView.setPadding(35, 0, 0, 0);
        } else {
            txtHintView_Params.addRule(RelativeLayout.BELOW, txtContentView.getId());
            txtHintView.setPadding(0, 20, 0, 0);
        }
        txtHintView.setLayoutParams(txtHintView_Params);
        relativeLayout.addView(txtHintView);
        if (hint != null) {
            txtHintView.setText(hint);
            hintTextWidth = txtHintView.getPaint().measureText(hint);
            if (hint.isEmpty()) {
                txtHintView.setVisibility(View.GONE);
            }
        } else {
            // The hint is hidden when null or empty, but its layout rule has already been chosen
            // from the measured width.
            txtHintView.setVisibility(View.GONE);
        }

        /* 定义页面主体底部的注释说明的组件对象 */
        final TextView txtFootnoteView = new TextView(context);
        RelativeLayout.LayoutParams txtFootnoteView_Params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Uses the same sum as the hint decision, so the footnote goes under the content when the
        // hint sits beside it and under the hint when the hint is below.
        if ((contentTextWidth + hintTextWidth) <= maxContentTextWidth) {
            txtFootnoteView_Params.addRule(RelativeLayout.BELOW, txtContentView.getId());
        } else {
            txtFootnoteView_Params.addRule(RelativeLayout.BELOW, txtHintView.getId());
        }
        txtFootnoteView_Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        txtFootnoteView.setLayoutParams(txtFootnoteView_Params);
        txtFootnoteView.setPadding(0, 20, 0, 0);
        txtFootnoteView.setTextColor(Color.parseColor("#333333"));
        txtFootnoteView.setTextSize(14);
        txtFootnoteView.setGravity(Gravity.CENTER);
        relativeLayout.addView(txtFootnoteView);

        /* 如果footnote文本参数不为空时加载footnote */
        if (footnote != null) {
            txtFootnoteView.setText(footnote);
            if (footnote.isEmpty()) {
                txtFootnoteView.setVisibility(View.GONE);
            }
        } else {
            txtFootnoteView.setVisibility(View.GONE);
        }

        /* 定义分割线页面主体的组件对象 */
        View vwBodyDividingLowerLine = new View(context);
        vwBodyDividingLowerLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        vwBodyDividingLowerLine.setBackgroundColor(Color.parseColor("#dddddc"));
        llModalBody.addView(vwBodyDividingLowerLine);

        /* 定义底部提示窗口按钮的组件对象 */
        LinearLayout llWindowBottomLayout = new LinearLayout(context);
        LinearLayout.LayoutParams llWindowBottomLayout_LP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llWindowBottomLayout_LP.gravity = Gravity.CENTER;
        llWindowBottomLayout.setLayoutParams(llWindowBottomLayout_LP);
        llWindowBottomLayout.setGravity(Gravity.CENTER);
        llPrincipal.addView(llWindowBottomLayout);

        /* 定义取消与确认按钮对象 */
        final Button btnCancel = new Button(context);
        final Button btnSure = new Button(context);

        /* 定义取消按钮组件对象 */
        LinearLayout.LayoutParams btnLinearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The confirm button shares these params, and with weight 1 the visible buttons split the
        // row equally. With cancel GONE, the confirm button takes the full width.
        btnLinearLayoutParams.weight = 1;
        btnLinearLayoutParams.setMargins(0, 5, 0, 5);
        btnCancel.setLayoutParams(btnLinearLayoutParams);
        btnCancel.setBackgroundColor(Color.TRANSPARENT);
        btnCancel.setMaxLines(2);
        // The label is looked up by key in the helper's table, and the map returns null when the
        // key is missing.
        btnCancel.setText(ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("取消"));
        btnCancel.setTextColor(Color.parseColor("#999999"));
        btnCancel.setTextSize(18);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the callback so that a second tap while the dialog is closing
                // can't run cancelRunnable again.
                btnCancel.setClickable(false);//禁用点击事件
                if (cancelRunnable != null) {
                    cancelRunnable.run();
                }
                // cancel() also fires an OnCancelListener if one is set, but neither public caller
                // sets one while this button is visible.
                dialog.cancel();
            }
        });

        /* 如果不显示取消按钮时，强制居中显示 */
        if (displayCancelButton == false) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }
        llWindowBottomLayout.addView(btnCancel);
        /* 如果用户选择显示取消按钮时 */
        if (displayCancelButton) {
            /* 定义底部按钮的分割线对象 */
            View vwFooterButtonDividingLine = new View(context);
            // A 1-pixel vertical line between the two buttons, added only when the cancel button
            // is visible.
            vwFooterButtonDividingLine.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
            vwFooterButtonDividingLine.setBackgroundColor(Color.parseColor("#dddddc"));
            llWindowBottomLayout.addView(vwFooterButtonDividingLine);
        }

        /* 定义确认按钮对象 */
        btnSure.setLayoutParams(btnLinearLayoutParams);
        btnSure.setBackgroundColor(Color.TRANSPARENT);
        btnSure.setMaxLines(2);
        btnSure.setText(ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("确认"));
        btnSure.setTextColor(Color.parseColor("#007aff"));
        btnSure.setTextSize(18);
        btnSure.setGravity(Gravity.CENTER);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same guard as the cancel button. dismiss() closes without firing any
                // cancel listener, so confirming never runs cancelRunnable.
                btnSure.setClickable(false);//禁用点击事件
                if (confirmRunnable != null) {
                    confirmRunnable.run();
                }
                dialog.dismiss();
            }
        });
        // Added last, so when both buttons are visible the confirm button sits on the right of the
        // horizontal row.
        llWindowBottomLayout.addView(btnSure);
        /* 将页面的最上层UI组件添加进去对话框 */
        dialog.setContentView(llPrincipal);
        return dialog;
    }

    /**
     * 获取屏幕宽度
     * @param context 窗口上下文
     * @return 返回屏幕宽度
     */
    private static int getScreenWidth(Context context) {
        /* 窗口管理器 */
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns 0 when no WindowManager is available, and createMessageDialog treats 0 as an
        // unknown width.
        return wm == null ? 0 : wm.getDefaultDisplay().getWidth();
    }

    /**
     * 生成控件唯一的视图ID值.
     */
    private static int generateViewId() {
        for (; ; ) {
            // Compare-and-set loop: it returns the current value and advances the counter
            // atomically, retrying if another thread changed it in between. For example, at
            // 0x00FFFFFF that value is returned and the counter resets to 1.
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Toast间隔时间显示类型
     */
    public static enum timeType {
        /**
         * 长时间
         */
        longTime,
        /**
         * 短时间
         */
        shortTime
    }

    /**
     * Toast在窗口的位置
     */
    public static enum positionType {
        /**
         * 窗口中央
         */
        center,
        /**
         * 窗口水平居中
         */
        center_horizontal,
        /**
         * 窗口垂直居中
         */
        center_vertical,
        /**
         * 窗口左侧
         */
        left,
        /**
         * 窗口右侧
         */
        right,
        /**
         * 窗口底部
         */
        bottom,
        /**
         * 窗口居中填充
         */
        fill,
        /**
         * 窗口水平填充
         */
        fill_horizontal,
        /**
         * 窗口垂直填充
         */
        fill_vertical
    }

    /**
     * 显示Toast对话框
     *
     * @param Content  显示的内容
     * @param context  窗口上下文
     * @param timeType 窗口显示时长
     */
    public static void ToastMessage(CharSequence Content, Context context, timeType timeType) {
        // Keeps the given duration and places the toast at the center.
        ToastMessage(Content, context, timeType, positionType.center);
    }

    /**
     * 显示Toast对话框
     *
     * @param Content  显示的内容
     * @param context  窗口上下文
     * @param position 显示的位置
     */
    public static void ToastMessage(CharSequence Content, Context context, positionType position) {
        // Keeps the given position and uses the long duration.
        ToastMessage(Content, context, timeType.longTime, position);
    }

    /**
     * 显示Toast对话框
     *
     * @param Content  显示的内容
     * @param context  窗口上下文
     */
    public static void ToastMessage(CharSequence Content, Context context) {
        // Uses the long duration and the center position.
        ToastMessage(Content, context, timeType.longTime, positionType.center);
    }

    /**
     * 显示Toast对话框
     *
     * @param content    显示的内容
     * @param context    窗口上下文
     * @param time       窗口显示时长
     * @param PositionId 显示的对话框放置的位置
     */
    public static void ToastMessage(CharSequence content, Context context, timeType time, positionType PositionId) {
        try {
            int duration;
            // A null time or PositionId makes the switch throw, and the catch below prints and
            // swallows the exception.
            switch (time) {
                case shortTime:
                    duration = Toast.LENGTH_SHORT;
                    break;
                default:
                    duration = Toast.LENGTH_LONG;
                    break;
            }
            int gravity;
            // Any value not listed, such as center, maps to Gravity.CENTER. Both offsets are zero,
            // so the toast sits exactly at that gravity.
            switch (PositionId) {
                case right:
                    gravity = Gravity.RIGHT;
                    break;
                case left:
                    gravity = Gravity.LEFT;
                    break;
                case center_horizontal:
                    gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical:
                    gravity = Gravity.CENTER_VERTICAL;
                    break;
                case bottom:
                    gravity = Gravity.BOTTOM;
                    break;
                case fill:
                    gravity = Gravity.FILL;
                    break;
                case fill_horizontal:
                    gravity = Gravity.FILL_HORIZONTAL;
                    break;
                case fill_vertical:
                    gravity = Gravity.FILL_VERTICAL;
                    break;
                default:
                    gravity = Gravity.CENTER;
                    break;
            }
            Toast toast = Toast.makeText(context, content, duration);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        } catch (Exception e) {
            System.out.println("弹出Toast框异常，原因："+ e.getMessage());
        }
    }

    /**
     * 显示自定义消息对话框
     *
     * @param content    显示的内容
     * @param context    窗口上下文
     * @param timeLength 显示的框的时长
     * @param PositionId 显示的对话框放置的位置
     */
    public static void ToastMessage(CharSequence content, Context context, int timeLength, positionType PositionId) {
        try {
            int gravity;
            switch (PositionId) {
                case right:
                    gravity = Gravity.RIGHT;
                    break;
                case left:
                    gravity = Gravity.LEFT;
                    break;
                case center_horizontal:
                    gravity = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical:
                    gravity = Gravity.CENTER_VERTICAL;
                    break;
                case bottom:
                    gravity = Gravity.BOTTOM;
                    break;
                case fill:
                    gravity = Gravity.FILL;
                    break;
                case fill_horizontal:
                    gravity = Gravity.FILL_HORIZONTAL;
                    break;
                case fill_vertical:
                    gravity = Gravity.FILL_VERTICAL;
                    break;
                default:
                    gravity = Gravity.CENTER;
                    break;
            }
            // Shown with the long duration and then cut short by ExecToast, so a timeLength longer
            // than that duration can't make it last longer.
            Toast toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
            toast.setGravity(gravity, 0, 0);
            toast.show();
            // Called after show(). A negative timeLength makes Timer.schedule throw, and the catch
            // below handles it while the toast is already showing.
            ExecToast(toast, timeLength);
        } catch (Exception e) {
            System.out.println("弹出自定义Toast框异常，原因："+ e.getMessage());
        }
    }

    /**
     * 自定义Toast提示框显示时长
     *
     * @param toast      Toast提示框
     * @param timeLength 显示的时间长
     */
    private static void ExecToast(final Toast toast, int timeLength) {
        // Creates a new Timer on each call, and its task runs toast.cancel() on the timer's
        // background thread after timeLength milliseconds.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                toast.cancel();
            }
        };
        timer.schedule(task, timeLength);
    }
}
