/*
 * Caches the system clipboard service and wraps writing and reading plain text, returning nothing
 * or an empty string instead of failing when the manager is null.
 */
package cn.com.ixvodor.extapi.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * 复制到剪切板
 */
public class ClipboardUtils {

    /**
     * Filled on the first call with a non-null context and then reused for later calls, whatever
     * context they pass.
     */
    static ClipboardManager clipboardManager = null;

    public static ClipboardManager getInstance(Context context) {
        if(context==null){
            return null;
        }
        if(clipboardManager==null){
            clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return clipboardManager;
    }

    /**
     * 设置剪切板内容
     * @param cmb
     * @param text
     */
    public static void setClipboard(ClipboardManager cmb,String text){
        if(cmb==null){
            return;
        }
        // The label is a fixed description attached to the clip; it is not the clip's content.
        ClipData mClipData = ClipData.newPlainText("ixvodor_popmsg", text);
        // 将ClipData内容放到系统剪贴板里。
        cmb.setPrimaryClip(mClipData);
    }

    /**
     * 获取剪切板内容
     * @param cmb
     * @return
     */
    public static String getClipboard(ClipboardManager cmb){
        // An empty string is returned for a missing manager, an empty clipboard or a clip without
        // text, so callers cannot tell these cases apart.
        if(cmb==null){
            return "";
        }
        ClipData cmbData = cmb.getPrimaryClip();
        if(cmbData!=null){
            // Only the first item of the primary clip is read.
            ClipData.Item cmbDataItem = cmbData.getItemAt(0);
            if(cmbDataItem!=null && cmbDataItem.getText()!=null){
                String cmbTxt = cmbDataItem.getText().toString();
                if (!TextUtils.isEmpty(cmbTxt)) {
                    return cmbTxt;
                }
            }
        }
        return "";
    }

}
