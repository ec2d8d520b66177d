/*
 * Renders a label's text, line, rectangle and image blocks into one bitmap and turns it into
 * LZO-compressed, one-bit-per-pixel row bands for the printer. getDotArrayFromPixelsForM1 sizes a
 * canvas from the output size, the two scales and the label rotation. It draws each block into its
 * own pre-scaled bitmap and rotates it by the block's angle. getNewBlockRect then clips it to the
 * template, and the clip is rotated by the label angle before being placed on the rotated canvas.
 * The canvas is centered or cropped to maxByteLen*8 pixels wide, thresholded to bits and cut into
 * bands of at most 1020 bytes, each tagged with its width, height and top row. The call stores its
 * vertical scale in the static verticalScale field, recycles the label's background bitmap, and
 * returns null if any step throws.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;

import java.util.ArrayList;

import org.minilzo.common.LZOUtil;

/**
 * 创建M1系列点阵生成对象
 */
public class CreateM1DotArray {

    //单例定义类对象
    private static volatile CreateM1DotArray instance;
    //垂直尺寸比例，水平比例不记录，直接传递
    public static float verticalScale = 1.0f;

    //单例获取对象函数
    public static CreateM1DotArray getInstance() {
        // Double-checked locking on the class monitor; the field is volatile so a thread that sees
        // it non-null also sees the finished constructor.
        if (instance == null) {
            synchronized (CreateM1DotArray.class) {
                if (instance == null) {
                    instance = new CreateM1DotArray();
                }
            }
        }
        return instance;
    }


    /**
     * M1系列专用
     * 获取标签的位图点阵，直接从像素点获得，只转换为单色阵列，注意宽度为8的倍数
     * @param labelParam 标签自定义参数
     * @param outputWidth 标签输出宽度
     * @param outputHeight 标签输出高度
     * @param labelRotate 标签输出方向（0、1、2、3对应0、90、180、270度）
     * @param horizontalScale 水平比例
     * @param verticalScale 垂直比例
     * @param maxByteLen 每行最大数据字节数，点阵宽度为其8倍
     * @return 返回点阵数组结构体列表
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForM1(ixvodorPrinterLabelParamHelper labelParam, int outputWidth, int outputHeight, int labelRotate, float horizontalScale, float verticalScale, int maxByteLen){
        // Every exception thrown below is caught at the end, printed, and turns into a null
        // return. Callers must therefore handle null as well as a list. The verticalScale
        // parameter shadows the static field, so only this assignment writes the field, and the
        // field keeps the value from the last call.
        try{
            //记录垂直比例
            CreateM1DotArray.verticalScale = verticalScale;
            //初始化最终数据集合
            ArrayList<ixvodorPrinterByteArrayHelper> retByteArrayList = new ArrayList<ixvodorPrinterByteArrayHelper>();
            //计算目标点阵大小
            int newWidth;
            int newHeight;
            ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

            //最大点阵宽度
            int dotMaxWidth = maxByteLen*8;
            //点阵最大高度，即旋转后标签图像的高度
            int dotMaxHeight;

            // 缩放目标点阵大小，处理图像方向
            if(labelRotate == 1 || labelRotate == 3){
                // For 90 and 270 degree labels the scales are swapped because the canvas is built
                // unrotated and turned afterwards. With output 400x240, rotation 1 and both scales
                // 1, the canvas is 400x240 and becomes 240 wide and 400 tall after rotation.
                newWidth = ixvodorPrinterManager.getInstance().MathFloat(outputWidth * verticalScale);
                newHeight = ixvodorPrinterManager.getInstance().MathFloat(outputHeight * horizontalScale);
                if(newHeight < 8){
                    newHeight = 8;
                }else if(newHeight % 8 > 0){
                    // Rounds the side that becomes the print width up to a multiple of 8 so whole
                    // bytes cover it; for example 203 becomes 203 + (8 - 3) = 208, and anything
                    // under 8 becomes 8.
                    newHeight += 8-(newHeight % 8);
                }
                // After a 90 or 270 degree turn the unrotated width becomes the printed height, so
                // it caps the number of rows emitted later.
                dotMaxHeight = newWidth;
            }else{
                newWidth = ixvodorPrinterManager.getInstance().MathFloat(outputWidth * horizontalScale);
                newHeight = ixvodorPrinterManager.getInstance().MathFloat(outputHeight * verticalScale);
                if(newWidth < 8){
                    newWidth = 8;
                }else if(newWidth % 8 > 0){
                    newWidth += 8-(newWidth % 8);
                }
                dotMaxHeight = newHeight;
            }

            //块的宽度、高度及位置
            int blockWidth;
            int blockHeight;
            int blockLeft;
            int blockTop;

            //创建绘制过滤器，各处共用
            PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
            //创建目标画布对象，所有块都画到此画布上
            Bitmap bitmap = null;
            // A background is stretched to the unrotated canvas size without filtering; otherwise
            // a blank ARGB canvas is used.
            if (labelParam.getBackground() != null)
                bitmap = Bitmap.createScaledBitmap(labelParam.getBackground(), newWidth, newHeight, false);
            else
                bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            // Turns the whole canvas about its center by labelRotate quarter turns; for 1 or 3 the
            // resulting bitmap has width and height exchanged.
            matrix.setRotate(labelRotate*90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            Canvas threadCanvas = new Canvas(bitmap1);
            // drawColor with transparent uses the default source-over blend, so it leaves the
            // background pixels unchanged, while a blank canvas is filled with white.
            if (labelParam.getBackground() == null)
                threadCanvas.drawColor(Color.WHITE);
            else
                threadCanvas.drawColor(Color.TRANSPARENT);
            threadCanvas.setDrawFilter(paintFlagsDrawFilter);

            //根据标签的块信息参数，重新组合Bitmap，然后再下载到设备上
            //遍历块信息，然后把内容显示在真实的Bitmap上
            for (int index = 0; index < labelParam.getBlockParamList().size(); index++) {
                //获取当前块信息
                ixvodorPrinterBlockParamHelper blockParam = labelParam.getBlockParamList().get(index);
                //获取画笔对象
                Paint paint = blockParam.getPaint();
                Canvas blankCan;
                //处理角度0-360问题
                float rotate = blockParam.getRotation() % 360;
                //处理位置尺寸
                float width = blockParam.getWidth();
                float height = blockParam.getHeight();
                float left = blockParam.getLeft();
                float top = blockParam.getTop();
                //如果是文本，则要算上真实的文本像素占用宽度
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] strArr = blockParam.getBlockTextParamList();
                    // A text block with no line array is skipped completely, before any bitmap is
                    // made for it.
                    if (strArr == null) continue;
                    for (String str : strArr) {
                        float[] strSize = ixvodorPrinterManager.getPaintMeasureTextSize(str, blockParam.isVerticalText(), paint);
                        // The block width grows to the widest measured line, taking the first
                        // element of the measurement as width, so long text is not cut off at the
                        // stored block width.
                        width = Math.max(width, strSize[0]);
                    }
                }
                //取整块的尺寸和位置
                blockWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                blockHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                blockLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                blockTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                //根据标签方向缩放块的位置
                if (labelRotate == 1 || labelRotate == 3) {
                    // Positions are scaled with the same swapped scales as the canvas so blocks
                    // stay at the same relative place on a rotated label.
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                //自身角度累加标签方向角度
                float rotateExp = (rotate + labelRotate * 90) % 360;

                //根据累加角度缩放块图像尺寸，90、270度时交换水平、垂直比例
                int blockBitmapWidth;
                int blockBitmapHeight;
                // The block's own angle plus the label angle decides whether its bitmap needs
                // swapped scales. Example: combined 90 degrees, horizontal scale 2, vertical 1,
                // block 100x40 gives a 100x80 bitmap.
                if (rotateExp == 90 || rotateExp == 270) {
                    blockBitmapWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockBitmapHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockBitmapWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockBitmapHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // A non-positive size would make Bitmap.createBitmap throw, so such blocks are
                // skipped here.
                if (blockBitmapWidth <= 0 || blockBitmapHeight <= 0)
                    continue;

                Bitmap blankBitmap = Bitmap.createBitmap(blockBitmapWidth, blockBitmapHeight, Bitmap.Config.ARGB_8888);
                blankCan = new Canvas(blankBitmap);
                blankCan.drawColor(Color.TRANSPARENT);
                //同时，画面的前置缩放也需要根据角度，提前交换水平和垂直比例！
                if (rotateExp == 90 || rotateExp == 270)
                    blankCan.scale(verticalScale, horizontalScale);
                else
                    blankCan.scale(horizontalScale, verticalScale);
                //非文本类型才设置绘制过滤器
                if (!(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text))
                    blankCan.setDrawFilter(paintFlagsDrawFilter);

                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() == null)
                            continue;
                        // This changes the block's own Paint object, so the block keeps antialias
                        // and dither off after this call. Glyph edges are drawn as hard pixels
                        // before thresholding.
                        paint.setAntiAlias(false);
                        paint.setDither(false);
                        // 获取字体度量
                        Paint.FontMetrics fm = paint.getFontMetrics();
                        //内容尺寸
                        Rect txtRect;
                        //起始偏移位置Y
                        float baseY;
                        //起始偏移位置X
                        float baseX;
                        //当前行的累计垂直偏移
                        float offsetY;
                        // 根据文本高度，计算文本能容纳的行数
                        float[] textSize = ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), paint);
                        // Line count is the block height over the first line's measured height,
                        // clamped to at least 1 and at most the number of strings. Example: height
                        // 60, text height 22 gives round(2.73) = 3, cut to 2 when only two strings
                        // exist, so lineHeight = 30.
                        int blockWholeLen = Math.round(blockHeight / textSize[1]);
                        if (blockWholeLen < 1)
                            blockWholeLen = 1;
                        //文本最大行数不能超过内容！
                        if (blockWholeLen > blockParam.getBlockTextParamList().length)
                            blockWholeLen = blockParam.getBlockTextParamList().length;
                        // 每行高度
                        int lineHeight = (blockHeight) / blockWholeLen;
                        txtRect = new Rect(0, 0, blockWidth, lineHeight);
                        // Vertically centers glyphs in one line: half the line height minus the
                        // midpoint of ascent (negative) and descent gives the baseline offset from
                        // the line top.
                        baseY = txtRect.height() / 2 - (fm.ascent + fm.descent) / 2;
                        offsetY = 0;
                        baseX = 0;
                        // Full block width, used as the span against which vertical text is right-
                        // or center-aligned.
                        float lrX = blockWidth;
                        // 逐行显示文本
                        for (int lineIndex = 0; lineIndex < blockWholeLen; lineIndex++) {
                            String strTxt = blockParam.getBlockTextParamList()[lineIndex];
                            // A null entry is skipped without advancing offsetY, so the next
                            // non-null string takes its slot.
                            if (strTxt == null) continue;
                            //竖排显示，每个字需要另行计算、旋转、偏移再画！
                            if (blockParam.isVerticalText()) {
                                //文本对齐方式，整体偏移
                                Paint.Align blockTextAlign = blockParam.getPaintTextAlign();
                                float offsetX;
                                // Alignment is applied by shifting offsetX while the paint draws
                                // left-aligned; the block's alignment is put back on the paint
                                // after the line.
                                if (blockTextAlign != Paint.Align.LEFT) {
                                    paint.setTextAlign(Paint.Align.LEFT);
                                    if (blockTextAlign == Paint.Align.CENTER)
                                        offsetX = (lrX - ixvodorPrinterManager.getPaintMeasureTextSize(strTxt, blockParam.isVerticalText(), paint)[0]) / 2;
                                    else
                                        offsetX = lrX - ixvodorPrinterManager.getPaintMeasureTextSize(strTxt, blockParam.isVerticalText(), paint)[0];
                                } else {
                                    offsetX = 0;
                                }
                                //偏移开始坐标
                                blankCan.save();
                                //旋转
                                blankCan.rotate(-90, baseX, offsetY);
                                //偏移水平高度和文本整体宽度
                                blankCan.translate(-txtRect.height(), offsetX);
                                //竖排显示
                                float offY = 0;
                                //遍历每一个字
                                for (int charIndex = 0; charIndex < strTxt.length(); charIndex++) {
                                    // Each character is drawn on its own, stacked down the rotated
                                    // canvas, with offY accumulating the first element of each
                                    // character's measurement.
                                    char character = strTxt.charAt(charIndex);
                                    float[] markTextSize = ixvodorPrinterManager.getPaintMeasureFontSize(character, blockParam.isVerticalText(), paint);
                                    // Centers a single character within its measured height using
                                    // the same ascent/descent midpoint as baseY.
                                    float bsY = markTextSize[0] / 2 - (fm.ascent + fm.descent) / 2;
                                    String wordTxt = String.valueOf(character);
                                    //逐个字符画
                                    blankCan.drawText(wordTxt, baseX, offsetY + offY + bsY, paint);
                                    //画文字的下划线
                                    if (blockParam.getPaintTextUnderLine()) {
                                        Paint blockTxtPaint = new Paint();
                                        blockTxtPaint.setStrokeWidth(2);
                                        float lrY = markTextSize[1];
                                        float lsY = baseX;
                                        // For a block rotated 180 degrees the underline endpoints
                                        // are exchanged so it runs from the far side back to
                                        // baseX.
                                        if (rotate == 180) {
                                            lsY = baseX + markTextSize[1];
                                            lrY = baseX;
                                        }
                                        float lineY = offsetY + offY + markTextSize[0] - 2;
                                        blankCan.drawLine(lsY, lineY, lrY, lineY, blockTxtPaint);
                                    }
                                    offY += markTextSize[0];
                                }
                                blankCan.restore();
                                // Restores the alignment changed above so the paint on the block
                                // is left as it was for alignment.
                                paint.setTextAlign(blockTextAlign);
                            } else {
                                //横排显示，直接画
                                // 考虑斜体时候的 x的偏移量
                                float offX = paint.getTextSkewX() != 0 ? (float) Math.tan(Math.abs(paint.getTextSkewX())) * txtRect.height() : 0;
                                // Only the anchor X is chosen here; drawText places the string
                                // around it according to the paint's own alignment.
                                switch (blockParam.getPaintTextAlign()) {
                                    case LEFT:
                                        baseX = 0;
                                        break;
                                    case CENTER:
                                        baseX = blockWidth / 2 - offX / 2;
                                        break;
                                    case RIGHT:
                                        baseX = blockWidth - offX;
                                        break;
                                }
                                //逐行画
                                blankCan.drawText(strTxt, baseX, offsetY + baseY, paint);
                                //画下划线
                                if (blockParam.getPaintTextUnderLine()) {
                                    Paint blockTxtPaint = new Paint();
                                    blockTxtPaint.setStrokeWidth(2);
                                    // Moves the underline start from the anchor to the text's left
                                    // edge: back half the measured width for center and the full
                                    // width for right.
                                    float blrX = baseX;
                                    switch (blockParam.getPaintTextAlign()) {
                                        case LEFT:
                                            break;
                                        case CENTER:
                                            blrX = baseX - paint.measureText(strTxt) / 2;
                                            break;
                                        case RIGHT:
                                            blrX = baseX - paint.measureText(strTxt);
                                            break;
                                    }
                                    blankCan.drawLine(blrX, txtRect.height() + offsetY - 2, blrX + paint.measureText(strTxt), txtRect.height() + offsetY - 2, blockTxtPaint);
                                }

                                // Resets the anchor so the next line's alignment starts from zero.
                                baseX = 0;
                            }
                            //下一行
                            offsetY += txtRect.height();
                        }
                    } catch (Exception ex) {
                        // A failure here is printed only; the block still goes through rotation
                        // and compositing with whatever was drawn.
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }
                //线类型重绘
                if (blockParam.getViewType().toString().endsWith("line") ) {
                    // Matched by enum constant name, so every view type whose name ends in "line",
                    // including rectangle_line, takes this path.
                    try {
                        Paint pLine = new Paint();
                        pLine.setStrokeWidth(blockParam.getLineWidth());
                        pLine.setAntiAlias(true);
                        pLine.setStyle(Paint.Style.STROKE);

                        // Strokes are centered on the path, so moving the path by half the stroke
                        // width keeps the top edge inside the bitmap.
                        float offLineY = blockParam.getLineWidth() / 2;
                        Path lPath = new Path();
                        if(blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line){
                            // The rectangle outline is inset by half the stroke on the right and
                            // bottom as well; a 4-pixel stroke pulls those edges in by 2.
                            int rectWidth = ixvodorPrinterManager.getInstance().MathFloat(blockParam.getWidth() - offLineY);
                            int rectHeight = ixvodorPrinterManager.getInstance().MathFloat(blockParam.getHeight() + offLineY - offLineY * 2);
                            lPath.moveTo(0, offLineY);
                            lPath.lineTo(rectWidth, offLineY);
                            lPath.lineTo(rectWidth, rectHeight);
                            lPath.lineTo(offLineY, rectHeight);
                            lPath.lineTo(offLineY, offLineY);
                        } else {
                            // Any other line type is a single horizontal stroke across the block
                            // width.
                            lPath.moveTo(0, offLineY);
                            lPath.lineTo(blockWidth, offLineY);
                        }
                        blankCan.drawPath(lPath, pLine);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }
                //图像类型重绘，根据缩放倍数居中绘制
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint pImg = new Paint();
                    pImg.setStrokeWidth(1);
                    pImg.setAntiAlias(true);
                    pImg.setStyle(Paint.Style.FILL);

                    // A mutable ARGB copy is drawn so the block's own bitmap is never recycled
                    // here.
                    Bitmap bImg = blockParam.getBitmap() != null ? blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true) : null;
                    if (bImg != null) {
                        boolean isExit = false;
                        try {
                            Matrix matrix1 = new Matrix();
                            matrix1.postScale(1.0f / blockParam.getImageScaleMultiple(), 1.0f / blockParam.getImageScaleMultiple());
                            // Centers the image after shrinking it by the scale multiple. Example:
                            // a 200x100 image with multiple 2 in a 120x60 block is drawn 100x50 at
                            // offset (10, 5).
                            float transX = (blockWidth - bImg.getWidth() / blockParam.getImageScaleMultiple()) / 2;
                            float transY = (blockHeight - bImg.getHeight() / blockParam.getImageScaleMultiple()) / 2;
                            matrix1.postTranslate(transX, transY);
                            blankCan.drawBitmap(bImg, matrix1, pImg);
                            matrix1.postTranslate(-transX, -transY);
                        } catch (Exception ex) {
                            System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            isExit = true;
                        } finally {
                            // The copy is recycled whether drawing worked or not.
                            if (!bImg.isRecycled())
                                bImg.recycle();
                        }
                        // An image block that failed to draw, or has no bitmap, is left off the
                        // label.
                        if (isExit)
                            continue;
                    } else {
                        continue;
                    }
                }
                //Bitmap旋转
                Matrix matrixBlock = new Matrix();
                // Only the block's own angle is applied here; the label angle is applied after
                // clipping.
                matrixBlock.setRotate(rotate, blankBitmap.getWidth() / 2, blankBitmap.getHeight() / 2);
                Bitmap blockBitmap1 = Bitmap.createBitmap(blankBitmap, 0, 0, blankBitmap.getWidth(), blankBitmap.getHeight(), matrixBlock, false);
                //计算块在模板中的实际区域
                Rect templateRect = new Rect(0, 0, newWidth, newHeight);
                // The block's extent is measured in unrotated template coordinates, newWidth by
                // newHeight, using the size after the block's own rotation.
                Rect blockRect = new Rect(blockLeft, blockTop, blockLeft + blockBitmap1.getWidth(), blockTop + blockBitmap1.getHeight());
                // The overlap decides which part is kept; a block starting at a negative
                // coordinate is clipped from an offset of intersect minus block position inside
                // its bitmap.
                Rect intersectRect = getNewBlockRect(templateRect, blockRect);
                if (intersectRect.isEmpty()) {
                    // 完全超出模板范围，跳过此块
                    if (blockBitmap1 != null && !blockBitmap1.isRecycled())
                        blockBitmap1.recycle();
                    continue;
                }
                // 裁剪旋转后的bitmap
                Bitmap clippedBitmap = Bitmap.createBitmap(blockBitmap1,
                        intersectRect.left - blockLeft,
                        intersectRect.top - blockTop,
                        intersectRect.width(),
                        intersectRect.height(),
                        null,
                        false);
                if (blockBitmap1 != null && !blockBitmap1.isRecycled())
                    blockBitmap1.recycle();
                // 对裁剪后的bitmap再次进行旋转
                Matrix matrixClipped = new Matrix();
                // Turns the clipped piece by the label angle so it matches the already rotated
                // canvas.
                matrixClipped.setRotate(labelRotate * 90, clippedBitmap.getWidth() / 2, clippedBitmap.getHeight() / 2);
                Bitmap finalClippedBitmap = Bitmap.createBitmap(clippedBitmap, 0, 0, clippedBitmap.getWidth(), clippedBitmap.getHeight(), matrixClipped, false);
                // Maps the clip's top-left from the unrotated template onto the rotated canvas for
                // each quarter turn, with negative positions taken as 0. Example for rotation 2 on
                // 400x240: a 100x40 clip at (50, 20) lands at (400-50-100, 240-20-40) = (250,
                // 180).
                int[] xoffset = new int[2];
                xoffset[0] = blockLeft < 0 ? 0 : blockLeft;
                xoffset[1] = blockTop < 0 ? 0 : blockTop;
                int[] xoffseta = new int[2];
                xoffseta[0] = blockTop < 0 ? 0 : blockTop;
                xoffseta[1] = newWidth - (blockLeft < 0 ? 0 : blockLeft) - intersectRect.width();
                int[] xoffset1 = new int[2];
                xoffset1[0] = newWidth - (blockLeft < 0 ? 0 : blockLeft) - intersectRect.width();
                xoffset1[1] = newHeight - (blockTop < 0 ? 0 : blockTop) - intersectRect.height();
                int[] xoffset2 = new int[2];
                xoffset2[0] = newHeight - (blockTop < 0 ? 0 : blockTop) - intersectRect.height();
                xoffset2[1] = blockLeft < 0 ? 0 : blockLeft;
                Point drawPoint = new Point(0, 0);
                // Any rotation value outside 0 to 3 falls back to the unrotated placement.
                switch (labelRotate) {
                    case 0:
                    default:
                        drawPoint.x = xoffset[0];
                        drawPoint.y = xoffset[1];
                        break;
                    case 1:
                        drawPoint.x = xoffset2[0];
                        drawPoint.y = xoffset2[1];
                        break;
                    case 2:
                        drawPoint.x = xoffset1[0];
                        drawPoint.y = xoffset1[1];
                        break;
                    case 3:
                        drawPoint.x = xoffseta[0];
                        drawPoint.y = xoffseta[1];
                        break;
                }
                // 确保坐标不会是负数
                if (drawPoint.x < 0) drawPoint.x = 0;
                // The clamp keeps drawing origins on the canvas when the clip is wider than the
                // space left.
                if (drawPoint.y < 0) drawPoint.y = 0;
                threadCanvas.drawBitmap(finalClippedBitmap, drawPoint.x, drawPoint.y, null);
                // 保存块图片
                ixvodorPrinterManager.getInstance().saveDebugImage(finalClippedBitmap, "block_" + (index + 1));
                // 回收临时bitmap
                if (finalClippedBitmap != null && !finalClippedBitmap.isRecycled())
                    finalClippedBitmap.recycle();
            }

            // The output bitmap always has the full print width of maxByteLen*8 pixels and the
            // rotated canvas height.
            Bitmap newBitmap = Bitmap.createBitmap(dotMaxWidth, bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(newBitmap);
            newCanvas.drawColor(Color.TRANSPARENT);
            newCanvas.setDrawFilter(paintFlagsDrawFilter);

            // 计算需要裁剪的左右边距
            int xOffset2 = (newBitmap.getWidth() - bitmap1.getWidth()) / 2;
            // Centers a narrower canvas or crops a wider one evenly on both sides. Example: width
            // 384 with a 320-wide canvas gives a 32-pixel margin; a 400-wide canvas loses 8 pixels
            // each side.
            if (xOffset2 >= 0) {
                // 如果目标图片宽度大于等于原图，直接居中放置
                newCanvas.drawBitmap(bitmap1, xOffset2, 0, null);
            } else {
                // 如果目标图片宽度小于原图，需要裁剪左右两边
                int offset = Math.abs(xOffset2);
                Rect srcRect = new Rect(offset, 0, bitmap1.getWidth() - offset, bitmap1.getHeight());
                Rect dstRect = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
                newCanvas.drawBitmap(bitmap1, srcRect, dstRect, null);
            }

            // 回收原图
            if (bitmap1 != null && !bitmap1.isRecycled()) {
                // The rotated canvas is no longer needed once copied into newBitmap.
                bitmap1.recycle();
            }

            // The list holds only newBitmap, so the loop below runs once.
            bitmapList.add(newBitmap);

            //设置到相应的数据结构体中
            byte[] byBuf;
            // 处理每个bitmap的像素数据
            for (int position1 = 0; position1 < bitmapList.size(); position1++) {
                Bitmap bitmap33 = bitmapList.get(position1);
            ixvodorPrinterManager.getInstance().saveDebugImage(bitmap33,"label_"+(position1 + 1));
            //获取目标尺寸
            int labHeight;
            int labWidth;
            int cycleHeight;
            int markCycle;

            // Width and height are capped at the print width and at dotMaxHeight so no rows beyond
            // the label are sent.
            labWidth = bitmap33.getWidth() > dotMaxWidth ? dotMaxWidth : bitmap33.getWidth();
            labHeight = bitmap33.getHeight() > dotMaxHeight ? dotMaxHeight : bitmap33.getHeight();

            //初始化字节数组宽度，根据宽度直接计算
            int byte_width = labWidth / 8;
            // Bytes per row, rounding up for a partial byte.
            if (labWidth % 8 > 0)
                byte_width++;
            //每次上传的行数，每包最多1020字节
            cycleHeight = 1020 / byte_width;
            //得到最大上传次数，若不是整数倍，则要多传一次，且次数要注意边界！
            markCycle = labHeight / cycleHeight;
            // Bands hold 1020 / byte_width rows and the last band takes the remainder. Example: 48
            // bytes per row gives 21 rows per band; 100 rows gives 5 bands, the last with 16 rows.
            // A row over 1020 bytes makes the band height 0, and the division then throws, so null
            // is returned.
            if (labHeight % cycleHeight > 0)
                markCycle++;

            //开始行
            int startH = 0;
            //遍历行
            for (int cycle = 0; cycle < markCycle; cycle++) {
                //定义当前要遍历行的数据
                byte[] dotByteArray;
                //获取当前遍历行开始点，尺寸为块的宽度、当前要上传的高度
                startH = cycle * cycleHeight;
                //若非倒数第一次循环，则高度直接使用块内部高度，若为末尾循环，则设置为余数高度，即前面循环次数*块内部高度后，剩下来的高度才是末尾循环下传的高度
                int lrHeight = cycle == (markCycle - 1) ? labHeight - cycle * cycleHeight : cycleHeight;
                //将剩余高度赋予Bitmap类进行图片裁剪
                Bitmap markCardBitmap1 = Bitmap.createBitmap(bitmap33, 0, startH, labWidth, lrHeight);
                // One packed byte buffer per band, byte_width bytes for each row.
                dotByteArray = new byte[byte_width * lrHeight];

                //定义像素数组，根据宽高计算长度，然后抓取数据
                int[] pixels = new int[labWidth * lrHeight];

                //抓取局部图片像素数据
                markCardBitmap1.getPixels(pixels, 0, labWidth, 0, 0, labWidth, markCardBitmap1.getHeight());

                // Collects up to eight pixel bits as '0'/'1' characters before they are packed
                // into a byte.
                StringBuilder stringBuilder = new StringBuilder();

                //获取像素转换阈值
                int dotConvertValue = ixvodorPrinterManager.dotConvertValue;

                //遍历行，根据阈值转换为单色
                for (int j = 0; j < lrHeight; j++) {
                    //开始新的一行，清除数据
                    stringBuilder.delete(0, stringBuilder.length());
                    for (int i = 0; i < labWidth; i++) {
                        int currentIndex = j * labWidth + i;
                        // Guards against reading past the pixel array for this band.
                        if (currentIndex > pixels.length)
                            break;
                        //按阈值将各颜色通道二值化
                        int a_channel = (pixels[currentIndex] & 0xff000000) >> 24;
                        int r_channel = (pixels[currentIndex] & 0x00ff0000) >> 16;
                        int g_channel = (pixels[currentIndex] & 0x0000ff00) >> 8;
                        int b_channel = (pixels[currentIndex] & 0x000000ff);
                        //实现位合并
                        int valueDotTmp = a_channel << 24 | (r_channel >= dotConvertValue ? 0xff : 0x00) << 16 | (g_channel >= dotConvertValue ? 0xff : 0x00) << 8 | (b_channel >= dotConvertValue ? 0xff : 0x00);
                        // Each color channel becomes 0 or 0xff against the threshold while alpha
                        // is kept. Only fully transparent pixels with all channels below the
                        // threshold (0) or opaque pixels with all channels at or above it (-1)
                        // print as blank. Example with threshold 128: opaque 0xFFC8C8C8 gives -1,
                        // so bit 0; opaque 0xFF404040 gives 0xFF000000, so bit 1.
                        if (valueDotTmp == 0 || valueDotTmp == -1)//透明或白色为0
                            stringBuilder.append("0");
                        else
                            stringBuilder.append("1");
                        //若不足8位，则后面自动补0
                        if (i == labWidth - 1 && stringBuilder.length() < 8) {
                            // Fills the last byte of a row whose width is not a multiple of 8 with
                            // blank bits.
                            int padCount = 8 - stringBuilder.length();
                            for (int k = 0; k < padCount; k++)
                                stringBuilder.append("0");
                        }
                        //恰好为一个字节，则存入到字节数组中
                        if (stringBuilder.length() == 8) {
                            // The first pixel of the group becomes the most significant bit.
                            int tmp = Integer.parseInt(stringBuilder.toString(), 2);//二进制转整数
                            //计算存入到字节数组中的位置，本身是8倍的位置，但计算数组中的位置需要除以8
                            int indexByte = (i + 7) / 8 * 8 + 1;
                            int chuIndex = indexByte / 8 - 1;
                            dotByteArray[chuIndex + (byte_width * j)] = (byte) (tmp & 0xff);
                            //奇数下标的字节与前一字节对换
                            if ((chuIndex + (byte_width * j) + 1) % 2 == 0) {
                                byte tmpx = dotByteArray[chuIndex + (byte_width * j) - 1];
                                dotByteArray[chuIndex + (byte_width * j) - 1] = dotByteArray[chuIndex + (byte_width * j)];
                                dotByteArray[chuIndex + (byte_width * j)] = tmpx;
                            }
                            // Starts a fresh bit group for the next byte.
                            stringBuilder = new StringBuilder();
                        }
                    }
                }

                //压缩像素数组
                byBuf = LZOUtil.lzo1xCompress(dotByteArray);

                //创建内容压缩结构体
                ixvodorPrinterByteArrayHelper pBuf = new ixvodorPrinterByteArrayHelper();

                //读取宽度
                pBuf.setWidth(labWidth);
                //读取高度
                pBuf.setHeight(lrHeight);
                //绘制位置X
                pBuf.setLeft(0);
                //绘制位置Y，根据循环次数而来
                pBuf.setTop(startH);
                //设置压缩后的内容
                pBuf.setByteArray(byBuf);
                //添加到数组
                retByteArrayList.add(pBuf);
                //回收临时变量
                if(markCardBitmap1 != null && !markCardBitmap1.isRecycled()){
                    // Each band's temporary crop is freed once its bytes are compressed.
                    markCardBitmap1.recycle();
                }
            }
            // newBitmap is this bitmap, so the later recycle check finds it already recycled.
            if (bitmap33 != null && !bitmap33.isRecycled()) {
                bitmap33.recycle();
            }
        }

            //清理缓存
            bitmapList.clear();
            //清理存在的可用临时变量，防止内存不足
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()){
                // The caller's background bitmap is consumed: it is recycled and cleared from
                // labelParam, so it cannot be reused after this call.
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }


            if (newBitmap != null && !newBitmap.isRecycled())
                newBitmap.recycle();
            // Bands are listed top to bottom, each with left 0 and top set to its first row.
            return retByteArrayList;
        }catch (Exception ex){
            // Any failure above ends here, and the method returns null instead of a partial list.
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
        }
        return null;
    }

    /**
     * 获取块在模板中的实际区域
     * @param block1  块位置数据
     * @param block2  块位置数据
     * @return  块在模板中的实际区域
     */
    private Rect getNewBlockRect(Rect block1, Rect block2) {
        Rect rect = new Rect(0, 0, 0, 0);
        try{
            // An empty template or block yields an empty rectangle, which the caller treats as
            // "skip this block".
            if (block1.isEmpty() || block2.isEmpty()){
                return rect;
            }
            // setIntersect leaves the rectangle at (0,0,0,0) when the two rectangles do not
            // overlap, so the result is empty in that case too.
            rect.setIntersect(block1, block2);
        }catch (Exception ex){
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return rect;
    }
}
