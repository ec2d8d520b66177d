/*
 * Builds and shows a print-preview AlertDialog for a list of bitmaps or Label objects, with an
 * optional copy-count stepper and print, cancel and message-copy buttons. One shared instance
 * keeps the context in a static field and the widgets of the latest dialog in instance fields.
 * preview sizes the dialog from the screen width, and initPreviewDialog lays out the items and
 * starts one PreTask per Label. Each PreTask renders its label off the UI thread, then fills the
 * images and sets the title, stepper and print-block state that the print button reads.
 */
package cn.com.ixvodor.extapi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.bitmap.CanvasUtils;
import cn.com.ixvodor.extapi.imp.IPrintPreviewCallback;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 打印预览
 */
public class PreviewDialog {
    /**
     * Created lazily once and then reused; getInstance checks it twice, the second time under the
     * class lock.
     */
    private static volatile PreviewDialog instance;
    /**
     * Static and overwritten on every getInstance call, so later dialogs are built on the most
     * recently passed context.
     */
    private static Context context;
    private EditText editText = null;
    private Button buttonMus = null;
    private Button buttonAdd = null;
    private LinearLayout titleLayout = null;
    private TextView titleView = null;
    /**
     * Set by PreTask from a label's ext info map; when true, the print button shows reasonStr
     * instead of calling back.
     */
    private boolean dissablePrint;
    private String reasonStr;

    private PreviewDialog(Context context){
        this.context = context;
    }

    /**
     * Each call replaces the shared context even when the instance already exists, so preview and
     * the tasks use the context passed last.
     */
    public static PreviewDialog getInstance(Context context){
        PreviewDialog.context = context;
        if (PreviewDialog.instance == null) {
            synchronized (PreviewDialog.class) {
                if (PreviewDialog.instance == null) {
                    PreviewDialog.instance = new PreviewDialog(PreviewDialog.context);
                }
            }
        }
        return PreviewDialog.instance;
    }

    /**
     * Wraps a single Bitmap or Label in a one-element list and delegates to the list form.
     */
    public void preview(Object o, IPrintPreviewCallback callback) {
        if(context == null || !UIUtils.isContextExisted(context)){
            return;
        }
        List<Object> objList = new ArrayList<>();
        objList.add(o);
        preview(objList, callback);
    }

    public void preview(List<Object> objList, IPrintPreviewCallback callback){
        if(context == null || !UIUtils.isContextExisted(context)){
            return;
        }
        // Dialog width is 85% of the screen width, rounded, so a 1080 px screen gives 918. A width
        // of 0 or less falls back to -2 (WRAP_CONTENT), and that value also feeds PreTask's
        // scaling.
        int dialogWidth ;
        int w = UIUtils.getScreenWidth(context);
        if(w>0){
            dialogWidth = Math.round(w*0.85f);
        }else{
            dialogWidth = -2;
        }
        AlertDialog previewAlertDialog = initPreviewDialog(dialogWidth, objList, callback);
        // After show(), the window is resized to dialogWidth, with its height wrapping the
        // content.
        previewAlertDialog.show();
        WindowManager.LayoutParams params = previewAlertDialog.getWindow().getAttributes();
        params.width = dialogWidth;
        params.height = -2;
        previewAlertDialog.getWindow().setAttributes(params);
        // Clearing these two flags and requesting a visible soft input state lets the count
        // EditText inside the dialog take focus and raise the keyboard.
        previewAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        previewAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private AlertDialog initPreviewDialog(int dialogWidth, List<Object> objList, IPrintPreviewCallback callback) {
        // Reset before any PreTask runs, so a block left over from an earlier preview does not
        // carry into this one.
        dissablePrint = false;
        reasonStr = "";
        ScrollView scrollView = new ScrollView(this.context);
        scrollView.setBackgroundColor(Color.LTGRAY);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-2,-2));

        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        scrollView.addView(layout);
        
        // Custom title row holding the minus button, count field, plus button and title text. All
        // four stay GONE until a PreTask finishes.
        titleLayout = new LinearLayout(this.context);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        buttonMus = new Button(this.context);
        buttonMus.setText("-");
        buttonMus.setVisibility(View.GONE);
        buttonMus.setLayoutParams(new LinearLayout.LayoutParams(100,-2));
        titleLayout.addView(buttonMus);

        editText = new EditText(this.context);
        editText.setLayoutParams(new LinearLayout.LayoutParams(100,-2));
        editText.setGravity(Gravity.CENTER);
        editText.setHint("份数");
        editText.setTextSize(14);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Starts at one copy; the stepper and the print button also treat empty text as 1.
        editText.setText("1");
        editText.setVisibility(View.GONE);
        titleLayout.addView(editText);

        buttonAdd = new Button(this.context);
        buttonAdd.setText("+");
        buttonAdd.setVisibility(View.GONE);
        buttonAdd.setLayoutParams(new LinearLayout.LayoutParams(100,-2));
        titleLayout.addView(buttonAdd);

        // Decrements the count, clamped at a minimum of 1: 1 stays 1, and 5 becomes 4.
        buttonMus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = editText.getText().toString();
                str = (str==null||"".equals(str))?"1":str;
                int nowPrintCount = Integer.valueOf(str);
                nowPrintCount = nowPrintCount - 1;
                if(nowPrintCount<1){
                    nowPrintCount = 1;
                }
                editText.setText(String.valueOf(nowPrintCount));
            }
        });
        // Increments the count, clamped at 999: 998 becomes 999, and 999 stays 999.
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = editText.getText().toString();
                str = (str==null||"".equals(str))?"1":str;
                int nowPrintCount = Integer.valueOf(str);
                nowPrintCount = nowPrintCount + 1;
                if(nowPrintCount>999){
                    nowPrintCount = 999;
                }
                editText.setText(String.valueOf(nowPrintCount));
            }
        });

        titleView = new TextView(this.context);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(20);
        titleView.setVisibility(View.GONE);
        titleLayout.addView(titleView);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setCancelable(false);
        builder.setView(scrollView);
        builder.setCustomTitle(titleLayout);
        // If a finished PreTask marked the label as print-disabled, this shows the stored reason.
        // Otherwise it passes the entered count, capped at 999, to the callback.
        builder.setPositiveButton("打印", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(dissablePrint){
                    AlertDialogUtils.showAlertDialog(context,"打印提示",reasonStr,"确定");
                }else{
                    String str = editText.getText().toString();
                    str = (str==null||"".equals(str))?"1":str;
                    int nowPrintCount = Integer.valueOf(str);
                    if(nowPrintCount>999){
                        nowPrintCount = 999;
                    }
                    if(callback!=null){
                        callback.OnPrintAction(nowPrintCount);
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(callback!=null){
                    callback.OnCancelAction();
                }
            }
        });
        //复制报文
        if(!TextUtils.isEmpty(WwPrintUtils.popMessage)) {
            builder.setNeutralButton("报文", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(!TextUtils.isEmpty(WwPrintUtils.popMessage)){
                        ClipboardUtils.setClipboard(ClipboardUtils.getInstance(context),WwPrintUtils.popMessage);
                        if(!TextUtils.isEmpty(ClipboardUtils.getClipboard(ClipboardUtils.getInstance(context)))){
                            ToastUtils.show("报文已经复制到剪切板，前往粘贴吧（"+ WwPrintUtils.popMessage+"）");
                        }else{
                            ToastUtils.show("报文为空或未设置该属性");
                        }
                    }else{
                        ToastUtils.show("报文为空或未设置该属性");
                    }
                }
            });
        }

        // Each item gets a white RelativeLayout with a background image view under a content image
        // view, followed by a 1 px gray divider. Bitmaps are shown directly, Labels are filled in
        // later by PreTask, and items of any other type leave both views empty.
        Iterator<Object> iterator = objList.iterator();
        while(iterator.hasNext()){
            Object obj = iterator.next();

            RelativeLayout previewLayout = new RelativeLayout(this.context);
            previewLayout.setBackgroundColor(Color.WHITE);
            previewLayout.setLayoutParams(new LinearLayout.LayoutParams(-2,-2));

            ImageView backImageView = new ImageView(this.context);
            backImageView.setScaleType(ImageView.ScaleType.FIT_START);
            backImageView.setLayoutParams(new LinearLayout.LayoutParams(-2,-2));
            ImageView imageView = new ImageView(this.context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(-2,-2));
            if(obj instanceof Bitmap){
                imageView.setImageBitmap((Bitmap)obj);
            }else if(obj instanceof Label){
                Label label = (Label)obj;
                PreTask preTask = new PreTask(this.context,label, dialogWidth,backImageView,imageView,builder);
                preTask.execute();
            }
            previewLayout.addView(backImageView);
            previewLayout.addView(imageView);
            layout.addView(previewLayout);

            LinearLayout line = new LinearLayout(this.context);
            line.setBackgroundColor(Color.LTGRAY);
            line.setLayoutParams(new LinearLayout.LayoutParams(-1,1));
            layout.addView(line);
        }
        return builder.create();
    }

    /**
     * Renders one Label to a bitmap in the background. On completion it fills the item's image
     * views and writes the label's title and print-block settings into the enclosing instance.
     * With several labels, the last task to finish decides dissablePrint and reasonStr.
     */
    class PreTask extends AsyncTask<String,Integer,String> {
        Context context;
        Label label;
        int dialogWidth;
        Bitmap tmpBt;
        Bitmap newTmpBt;
        Bitmap backTmp;
        ImageView imageView;
        ImageView backImv;
        AlertDialog.Builder builder;

        public PreTask(Context context,Label label, int dialogWidth, ImageView backImv,ImageView imageView,AlertDialog.Builder builder){
            this.context = context;
            this.label = label;
            this.dialogWidth = dialogWidth;
            this.backImv = backImv;
            this.imageView = imageView;
            this.builder = builder;
        }
        @Override
        protected String doInBackground(String... values) {
            float dpi = WwCommon.DPIDots.Dots8.getValue();
            Label rotateLabel = new Label();
            // Unless the preview follows paper direction, a copy with orientation 0 is rendered.
            // The copy shares blocks, maps and the other referenced objects with the original
            // label.
            if(!WwPrintUtils.previewFollowPaperDirection){
                rotateLabel.oritention = WwCommon.Oritention.Oritention0;
                rotateLabel.labelWidth = label.labelWidth;
                rotateLabel.labelHeight = label.labelHeight;
                rotateLabel.context = label.context;
                rotateLabel.previewGraphicName = label.previewGraphicName;
                rotateLabel.isBackground = label.isBackground;
                rotateLabel.rfid = label.rfid;
                rotateLabel.rfidStorageLocation = label.rfidStorageLocation;
                rotateLabel.rfidStorageByteType = label.rfidStorageByteType;
                rotateLabel.ddfGap = label.ddfGap;
                rotateLabel.labelType = label.labelType;
                rotateLabel.cutOption = label.cutOption;
                rotateLabel.detectionTypeKey = label.detectionTypeKey;
                rotateLabel.labelExtInfoMap = label.labelExtInfoMap;
                rotateLabel.blocks = label.blocks;
                rotateLabel.textNeedFontBlocks = label.textNeedFontBlocks;
            }else{
                rotateLabel = label;
            }
            // On a null render the task stops early and backTmp also stays null. onPostExecute
            // then sets no image but still applies the title and print settings.
            tmpBt = BitmapUtils.createLabelBitmap(rotateLabel,dpi, WwPrintUtils.ifDebug,true);
            if(tmpBt==null){
                System.out.println("Bitmap为空，无法预览");
                return null;
            }

            // The scale fits the image into dialogWidth minus 80 px and never enlarges it. With
            // dialogWidth 918 and a 1676 px bitmap, 838/1676 gives 0.5; with a 400 px bitmap, the
            // ratio of about 2.1 is capped at 1.
            float compressRatio;
            if((dialogWidth-80)*1.00f/tmpBt.getWidth()> 1.00f){
                compressRatio = 1.00f;
            }else{
                compressRatio = (dialogWidth-80)*1.00f/tmpBt.getWidth();
            }
            compressRatio = compressRatio*1.00f;
            newTmpBt = BitmapUtils.compressBitmap(tmpBt,compressRatio);

            // The label's named background graphic is scaled by the same ratio as the content
            // image.
            Bitmap backTmpOrigin = BitmapUtils.invokeResouceBitmap(context,rotateLabel.previewGraphicName);
            backTmp = BitmapUtils.compressBitmap(backTmpOrigin,1.0f*compressRatio);

            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            if(backTmp!=null){
                // In paper-direction mode only the background is rotated here, by the label's
                // orientation value; the content bitmap is shown as rendered.
                if(WwPrintUtils.previewFollowPaperDirection){
                    backTmp = CanvasUtils.rotateBitmap(backTmp,label.oritention.getValue());
                }
                backImv.setImageBitmap(backTmp);
            }
            if(tmpBt!=null){
                imageView.setImageBitmap(newTmpBt);
            }
            // The count stepper appears only after a label task finishes and only if the global
            // setting allows it, so a list of bitmaps alone never shows it.
            if(WwPrintUtils.ifShowPrintCountEdit){
                buttonMus.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
            }
            // The title is set only while the title view is empty, so the first finished label
            // with a non-empty String title wins.
            Object titleKey = label.labelExtInfoMap.get(WwCommon.MapKey.LabelTitle.getValue());
            String title = "";
            if(titleKey!=null&&titleKey instanceof String){
                title = (String)titleKey;
            }
            if(!TextUtils.isEmpty(title)) {
                if (TextUtils.isEmpty(titleView.getText())) {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                }
            }
            Object dissablePrintObj = label.labelExtInfoMap.get(WwCommon.MapKey.DissablePrint.getValue());
            Object dissablePrintReasonObj = label.labelExtInfoMap.get(WwCommon.MapKey.DissablePrintReason.getValue());
            // A missing or non-Boolean entry leaves printing allowed, and a missing or non-String
            // reason becomes empty.
            dissablePrint = false;
            if(dissablePrintObj!=null && dissablePrintObj instanceof Boolean){
                dissablePrint = (boolean)dissablePrintObj;
            }
            reasonStr = "";
            if(dissablePrintReasonObj!=null && dissablePrintReasonObj instanceof String){
                reasonStr = (String) dissablePrintReasonObj;
            }
        }
    }
}
