/*
 * Holds the settings for one barcode element: its content text, width and height, resize and
 * color-reversal flags, and a ZXing error-correction level. The constructor sets the inherited
 * type field to Barcode. Every field is public, so callers can set values directly or through the
 * matching setters with the same effect.
 */
package cn.com.ixvodor.extapi.model;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import cn.com.ixvodor.extapi.universal.WwCommon;

public class BarcodeBlock extends Block {
    public String content;
    public float width;
    public float height;
    /**
     * Both flags start false, so resizing and color reversal must be turned on by the caller; a
     * new TextBlock, by contrast, starts with resizing on.
     */
    public boolean needResize = false;
    public boolean needReverseColor = false;
    public ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;

    public BarcodeBlock() {
        this.type = WwCommon.BlockType.Barcode;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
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

    public ErrorCorrectionLevel getErrorCorrectionLevel() {
        return errorCorrectionLevel;
    }

    public void setErrorCorrectionLevel(ErrorCorrectionLevel errorCorrectionLevel) {
        this.errorCorrectionLevel = errorCorrectionLevel;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
