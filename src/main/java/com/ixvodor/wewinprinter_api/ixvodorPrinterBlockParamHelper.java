/*
 * Describes one drawable block of a label (text, an image, a line or a hollow rectangle) as a
 * position, size, rotation and a set of text and image settings, and builds an Android Paint from
 * the text settings on request. Apart from the image scale guard, setters only store values and
 * getters return them, so the object is a plain holder that ixvodorPrinterLabelParamHelper gathers
 * into its block list. The one method with real logic is getPaint, which picks a typeface in a
 * fixed order of preference, checks that its metrics are usable, then applies size, fake bold,
 * strike-through, skew, alignment and horizontal scale.
 */
package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.Serializable;

public class ixvodorPrinterBlockParamHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    //块视图类型
    private ViewTypeEnum viewType = ViewTypeEnum.text;
    //绘制x坐标
    private float left = 0;
    //绘制Y坐标
    private float top = 0;
    //占用宽度
    private float width = 0;
    //占用高度
    private float height = 0;
    //图片缩放倍数
    private float imageScaleMultiple = 1;
    //旋转角度
    private float rotation = 0;
    //图片位图
    private Bitmap bitmap;
    //线条宽度
    private float lineWidth =  8;
    //文字字体文件路径
    private String paintFontPath = "";
    //文字字体Typeface
    private Typeface paintTypeface = null;
    //文字大小
    private float paintTextSize = 0;
    //文字横向缩放（横向变粗）
    private float paintTextScaleX = 1;
    //文字是否需要加粗
    private boolean paintTextBold = false;
    //文字是否需要斜体
    private boolean paintTextItalic = false;
    //文字是否加下划线
    private boolean paintTextUnderLine = false;
    //文字是否加删除线
    private boolean paintTextDeleteLine = false;
    //文字对齐方式
    private Paint.Align paintTextAlign = Paint.Align.LEFT;
    //文字列表（多个"参数名=参数值"字符串）
    private String[] blockTextParamList = null;
    //是否竖排文字
    private boolean isVerticalText = false;

    public enum ViewTypeEnum{
        /**
         * 文字
         */
        text,
        /**
         * 图片
         */
        image,
        /**
         * 线条
         */
        line,
        /**
         * 方块（空心）
         */
        rectangle_line,
    }

    public ixvodorPrinterBlockParamHelper() {
    }

    public ViewTypeEnum getViewType() {
        return viewType;
    }

    public void setViewType(ViewTypeEnum viewType) {
        this.viewType = viewType;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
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

    /**
     * 设置图片缩放倍数（大于0有效）
     */
    public void setImageScaleMultiple(float imageScaleMultiple) {
        // Zero and negative multiples are dropped without error, so the previous value stays:
        // after setImageScaleMultiple(2), a call with 0 or -1 still leaves 2, and a block never
        // set keeps the default 1.
        if(imageScaleMultiple <= 0){
            return;
        }
        this.imageScaleMultiple = imageScaleMultiple;
    }

    public float getImageScaleMultiple() {
        return imageScaleMultiple;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * 设置内容旋转角度
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Builds a new Paint from the current field values on every call, so a later setting change
     * needs another call, and a caller may alter the returned Paint without affecting this block.
     */
    public Paint getPaint() {
        //新建样式
        Paint mPaint = new Paint();
        // The stroke width is fixed at 1 here; the lineWidth field is not read by this method.
        mPaint.setStrokeWidth(1);
        //加载字体
        Typeface typeface;
        // Typeface preference is an explicit Typeface first, even when a font path is also set,
        // then a font file that exists at paintFontPath, then the platform default in normal
        // style.
        try {
            if (getPaintTypeface() != null) {
                typeface = getPaintTypeface();
            } else if (new File(getPaintFontPath()).exists()) {
                typeface = Typeface.createFromFile(getPaintFontPath());
            } else {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            }
        } catch (Exception ex) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        mPaint.setTypeface(typeface);

        //防止字体无法正常显示
        if (mPaint.getFontMetrics().descent == 0) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            mPaint.setTypeface(typeface);
        }
        //指定加载typeface
        mPaint.setTypeface(typeface);
        //字体大小
        mPaint.setTextSize(getPaintTextSize());
        //是否加粗
        mPaint.setFakeBoldText(getPaintTextBold());
        //是否加删除线
        mPaint.setStrikeThruText(getPaintTextDeleteLine());
        //是否需要斜体
        if (getPaintTextItalic()) {
            // A skew of -0.25 slants glyph tops to the right to imitate italic; 0 keeps glyphs
            // upright.
            mPaint.setTextSkewX(-0.25f);//设置斜体
        } else {
            mPaint.setTextSkewX(0);
        }
        //对齐方式
        mPaint.setTextAlign(getPaintTextAlign());
        //横向缩放
        mPaint.setTextScaleX(getPaintTextScaleX());
        return mPaint;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public String getPaintFontPath() {
        return paintFontPath;
    }

    public void setPaintFontPath(String paintFontPath) {
        this.paintFontPath = paintFontPath;
    }

    public Typeface getPaintTypeface() {
        return paintTypeface;
    }

    /**
     * 设置字体（Typeface）
     */
    public void setPaintTypeface(Typeface paintTypeface) {
        this.paintTypeface = paintTypeface;
    }

    public float getPaintTextSize() {
        return paintTextSize;
    }

    public void setPaintTextSize(float paintTextSize) {
        this.paintTextSize = paintTextSize;
    }

    public float getPaintTextScaleX() {
        return paintTextScaleX;
    }

    /**
     * 设置文字横向缩放（横向变粗）
     */
    public void setPaintTextScaleX(float paintTextScaleX) {
        this.paintTextScaleX = paintTextScaleX;
    }

    public boolean getPaintTextBold() {
        return paintTextBold;
    }

    public void setPaintTextBold(boolean paintTextBold) {
        this.paintTextBold = paintTextBold;
    }

    public boolean getPaintTextItalic() {
        return paintTextItalic;
    }

    public void setPaintTextItalic(boolean paintTextItalic) {
        this.paintTextItalic = paintTextItalic;
    }

    public boolean getPaintTextUnderLine() {
        return paintTextUnderLine;
    }

    public void setPaintTextUnderLine(boolean paintTextUnderLine) {
        this.paintTextUnderLine = paintTextUnderLine;
    }

    public boolean getPaintTextDeleteLine() {
        return paintTextDeleteLine;
    }

    public void setPaintTextDeleteLine(boolean paintTextDeleteLine) {
        this.paintTextDeleteLine = paintTextDeleteLine;
    }

    public Paint.Align getPaintTextAlign() {
        return paintTextAlign;
    }

    public void setPaintTextAlign(Paint.Align paintTextAlign) {
        this.paintTextAlign = paintTextAlign;
    }

    public String[] getBlockTextParamList() {
        // Returns the stored array itself, so changing its elements changes this block's text
        // list; it stays null until setBlockTextParamList is called.
        return blockTextParamList;
    }

    public void setBlockTextParamList(String[] blockTextParamList) {
        this.blockTextParamList = blockTextParamList;
    }

    public boolean isVerticalText() {
        return isVerticalText;
    }

    public void setVerticalText(boolean verticalText) {
        isVerticalText = verticalText;
    }
}
