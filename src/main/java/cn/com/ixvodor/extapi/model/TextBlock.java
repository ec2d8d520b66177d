/*
 * Holds the layout and styling of one text element: its content, font name, size and style,
 * bounds, alignment, line offset, text format and shrink settings. The constructor sets the
 * inherited type field to Text. clone gives a second instance whose fields can be reassigned
 * without touching the original. Every field is public and each setter only overwrites it, so
 * values are not checked.
 */
package cn.com.ixvodor.extapi.model;

import android.graphics.Typeface;

import cn.com.ixvodor.extapi.universal.WwCommon;

public class TextBlock extends Block implements Cloneable {
    public float fontSize = 3;
    public int textStyle = 0;
    public String fontName = "黑体";
    public float maxW;
    public float maxH;
    public float lineOffset;
    public String content;
    public WwCommon.HorizontalAlignment horizontalAlignment = WwCommon.HorizontalAlignment.Left;
    public WwCommon.VerticalAlignment verticalAlignment = WwCommon.VerticalAlignment.Top;
    /**
     * Resizing is on by default here, unlike the barcode and QR code blocks, which start with it
     * off.
     */
    public boolean needResize = true;
    /**
     * The Typeface object is kept beside fontName, but nothing in this class links the two, so
     * setting one does not update the other.
     */
    public Typeface myFont;
    public WwCommon.WwTextFormat textFormat = WwCommon.WwTextFormat.wwTextFormatNormal;
    public String shrinkIdentify = ":";
    /**
     * The shrink word number starts at -1, which is kept apart from any real count of zero or
     * more.
     */
    public int shrinkWordNum = -1;
    public boolean ifShrinkBold = false;
    /**
     * This field has no initializer, so resFontSize is 0 until setResFontSize is called, whereas
     * fontSize starts at 3.
     */
    public float resFontSize;

    public TextBlock() {
        this.type = WwCommon.BlockType.Text;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getMaxW() {
        return maxW;
    }

    public void setMaxW(float maxW) {
        this.maxW = maxW;
    }

    public float getMaxH() {
        return maxH;
    }

    public void setMaxH(float maxH) {
        this.maxH = maxH;
    }

    public float getLineOffset() {
        return lineOffset;
    }

    public void setLineOffset(float lineOffset) {
        this.lineOffset = lineOffset;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public WwCommon.HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(WwCommon.HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public WwCommon.VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(WwCommon.VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public boolean isNeedResize() {
        return needResize;
    }

    public void setNeedResize(boolean needResize) {
        this.needResize = needResize;
    }

    public Typeface getMyFont() {
        return myFont;
    }

    public void setMyFont(Typeface myFont) {
        this.myFont = myFont;
    }

    public WwCommon.WwTextFormat getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(WwCommon.WwTextFormat textFormat) {
        this.textFormat = textFormat;
    }

    public String getShrinkIdentify() {
        return shrinkIdentify;
    }

    public void setShrinkIdentify(String shrinkIdentify) {
        this.shrinkIdentify = shrinkIdentify;
    }

    public int getShrinkWordNum() {
        return shrinkWordNum;
    }

    public void setShrinkWordNum(int shrinkWordNum) {
        this.shrinkWordNum = shrinkWordNum;
    }

    public boolean isIfShrinkBold() {
        return ifShrinkBold;
    }

    public void setIfShrinkBold(boolean ifShrinkBold) {
        this.ifShrinkBold = ifShrinkBold;
    }

    public float getResFontSize() {
        return resFontSize;
    }

    public void setResFontSize(float resFontSize) {
        this.resFontSize = resFontSize;
    }

    @Override
    public TextBlock clone() {
        TextBlock o = null;
        try {
            // With Object's field-by-field copy, reference fields such as myFont are shared with
            // the original rather than duplicated.
            o = (TextBlock) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
