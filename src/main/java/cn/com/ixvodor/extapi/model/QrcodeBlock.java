/*
 * Holds the settings for one QR code element: its content, a single width, resize and
 * color-reversal flags, an error-correction level, and an optional logo with its own width and
 * height. The constructor sets the inherited type field to Qrcode. All fields are public and each
 * setter only stores its value, so no size or content checks happen here.
 */
package cn.com.ixvodor.extapi.model;

import android.content.Context;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import cn.com.ixvodor.extapi.universal.WwCommon;

public class QrcodeBlock extends Block {
    public Context context;
    public boolean needResize = false;
    public boolean needReverseColor = false;
    /**
     * L is the lowest of ZXing's four QR error-correction levels (L, M, Q, H), so by default the
     * code carries the least redundancy.
     */
    public ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
    public float width;
    public float logoWidth;
    public float logoHeight;
    /**
     * The logo is typed as Object, so the compiler accepts any value here; whoever reads it must
     * check the real type.
     */
    public Object logo;
    public boolean ifPreViewStatic = false;
    public String content;

    public QrcodeBlock() {
        this.type = WwCommon.BlockType.Qrcode;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isNeedResize() {
        return needResize;
    }

    public void setNeedResize(boolean needResize) {
        this.needResize = needResize;
    }

    public boolean isNeedReverseColor() {
        return needReverseColor;
    }

    public void setNeedReverseColor(boolean needReverseColor) {
        this.needReverseColor = needReverseColor;
    }

    public boolean isIfPreViewStatic() {
        return ifPreViewStatic;
    }

    public void setIfPreViewStatic(boolean ifPreViewStatic) {
        this.ifPreViewStatic = ifPreViewStatic;
    }

    public ErrorCorrectionLevel getErrorCorrectionLevel() {
        return errorCorrectionLevel;
    }

    public void setErrorCorrectionLevel(ErrorCorrectionLevel errorCorrectionLevel) {
        this.errorCorrectionLevel = errorCorrectionLevel;
    }

    public float getLogoWidth() {
        return logoWidth;
    }

    public void setLogoWidth(float logoWidth) {
        this.logoWidth = logoWidth;
    }

    public float getLogoHeight() {
        return logoHeight;
    }

    public void setLogoHeight(float logoHeight) {
        this.logoHeight = logoHeight;
    }

    public Object getLogo() {
        return logo;
    }

    public void setLogo(Object logo) {
        this.logo = logo;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
