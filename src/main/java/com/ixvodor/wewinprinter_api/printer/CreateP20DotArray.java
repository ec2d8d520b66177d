/*
 * Renders a label description (an optional background plus text, line, rectangle and image blocks)
 * onto an Android bitmap sized in printer dots, then converts that bitmap into a 1-bit dot matrix
 * packed into bytes, cut into bands and LZO-compressed. getDotArrayFromPixelsForP20 runs every
 * step in one pass: size and rotate the page canvas, draw each block into its own dot-scaled
 * bitmap, rotate and clip that block onto the page, center the page in a canvas as wide as the
 * print head, then threshold, pack and compress row bands. getNewBlockRect supplies the clip
 * rectangle for each block. The static verticalScale is overwritten with the vertical
 * dots-per-millimetre at the start of every conversion, so it is state shared by all callers.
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
 * 描述：P20标签点阵转换类，生成图像的点阵内容
 */
public class CreateP20DotArray {
    /**
     * Volatile so that a thread seeing a non-null reference in the unsynchronized check of
     * getInstance also sees a fully constructed object.
     */
    private static volatile CreateP20DotArray instance;
    /**
     * Public and static, and replaced with preDPMMHeight each time getDotArrayFromPixelsForP20
     * runs, so its value reflects the most recent conversion.
     */
    public static float verticalScale = (float) 0.87684727;

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads that both passed the first check from each creating one.
     */
    public static CreateP20DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP20DotArray.class) {
                if (instance == null) {
                    instance = new CreateP20DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 获取标签画布矩阵，根据模板参数点阵化模板对象
     *
     * @param labelParamHelper    模板对象
     * @param pageWidthByMM       模板宽度(毫米)
     * @param pageHeightByMM      模板高度(毫米)
     * @param labelRotationDegree 模板旋转方向(每级90度)
     * @return 返回模板点阵生成的指令系列
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP20(ixvodorPrinterLabelParamHelper labelParamHelper, int pageWidthByMM, int pageHeightByMM, int labelRotationDegree, float preDPMM, float preDPMMHeight, int printWidthByByte) {
        // The whole conversion sits in one try block: any exception is printed and the method
        // returns null, so callers receive either a complete band list or null, never a partial
        // list.
        try {
            CreateP20DotArray.verticalScale = preDPMMHeight;
            ArrayList<ixvodorPrinterByteArrayHelper> bitmapDotList = new ArrayList<>();
            // In this method the list only ever receives the single centered page bitmap added
            // after all blocks are drawn.
            ArrayList<Bitmap> bitmapList = new ArrayList<>();//标签图像集合
            //打印宽度
            int maxSingleWidth = printWidthByByte * 8;
            int pageWidth, pageHeight;
            // printHeight is the label length in dots along the feed direction; it later caps how
            // many rows of the centered page are sliced into bands.
            int printHeight;//旋转后的标签高度

            //判断旋转角度
            if (labelRotationDegree == 1 || labelRotationDegree == 3) {
                // Rotation codes 1 and 3 (90 and 270 degrees) swap the axes: the millimetre width
                // is scaled by the vertical density because it ends up along the feed, and the
                // height becomes the across-head dimension that must fit whole bytes.
                pageWidth = ixvodorPrinterManager.getInstance().MathFloat(pageWidthByMM * preDPMMHeight);
                pageHeight = ixvodorPrinterManager.getInstance().MathFloat(pageHeightByMM * preDPMM);
                //判断打印宽度，最小则最小值
                if (pageHeight < 8) {
                    pageHeight = 8;
                } else if (pageHeight % 8 > 0) {//整数倍则补充
                    pageHeight = pageHeight + (8 - pageHeight % 8);
                }
                // After a quarter-turn rotation the page width becomes the printed length, so it
                // is used as printHeight.
                printHeight = pageWidth;
            } else {
                pageWidth = ixvodorPrinterManager.getInstance().MathFloat(pageWidthByMM * preDPMM);
                pageHeight = ixvodorPrinterManager.getInstance().MathFloat(pageHeightByMM * preDPMMHeight);

                //判断打印宽度，最小则最小值
                if (pageWidth < 8) {
                    pageWidth = 8;
                } else if (pageWidth % 8 > 0) {//整数倍则补充
                    pageWidth = pageWidth + (8 - pageWidth % 8);
                }
                printHeight = pageHeight;
            }


            // PaintFlagsDrawFilter(clearBits, setBits) with nothing cleared forces anti-aliasing
            // and bitmap filtering on for every draw through a canvas that uses this filter.
            PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //创建一个画布
            Bitmap labelBmpCanvas = null;
            if (labelParamHelper.getBackground() != null) {
                // The background is stretched to exactly the page size in dots so block
                // coordinates, scaled by the same densities, line up with it; otherwise a blank
                // ARGB page is created.
                labelBmpCanvas = Bitmap.createScaledBitmap(labelParamHelper.getBackground(), pageWidth, pageHeight, false);
            } else {
                labelBmpCanvas = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            }
            //创建一个矩阵
            Matrix matrix = new Matrix();
            //给矩阵进行旋转 参数为度数和旋转坐标点
            matrix.setRotate(90 * labelRotationDegree, labelBmpCanvas.getWidth() / 2, labelBmpCanvas.getHeight() / 2);
            //按照新规则 重新创建一个bitmap
            Bitmap newBitmap = Bitmap.createBitmap(labelBmpCanvas, 0, 0, labelBmpCanvas.getWidth(), labelBmpCanvas.getHeight(), matrix, false);
            // newBitmap is the page already rotated into printer orientation by 90 ×
            // labelRotationDegree about its center; for codes 1 and 3 its width and height are
            // swapped, for example 240×400 becomes 400×240, and all blocks are drawn onto it.
            Canvas canvas = new Canvas(newBitmap);
            //绘制背景
            if (labelParamHelper.getBackground() == null) {
                // With no background the page is filled opaque white; drawColor with a transparent
                // color under the default source-over mode leaves an existing background's pixels
                // unchanged.
                canvas.drawColor(0xFFFFFFFF);
            } else {
                canvas.drawColor(Color.TRANSPARENT);
            }

            //设置下笔序
            canvas.setDrawFilter(paintFlagsDrawFilter);


            // Each block is rendered into its own bitmap and then composited onto the page; every
            // continue below skips only that block.
            for (int b = 0; b < labelParamHelper.getBlockParamList().size(); b++) {
                ixvodorPrinterBlockParamHelper blockParam = labelParamHelper.getBlockParamList().get(b);
                Paint paint = blockParam.getPaint();
                // Java's % keeps the sign, so a rotation of -90 stays -90 and 450 becomes 90.
                float rotation = (float) blockParam.getRotation() % 360;
                float blockW = (float) blockParam.getWidth() + 0;
                float blockH = (float) blockParam.getHeight() + 0;
                //获取在背景图中的位置
                float blockL = (float) blockParam.getLeft();
                float blockT = (float) blockParam.getTop();


                //文字块按照最长内容计算宽度
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    if (blockParam.getBlockTextParamList() == null) {
                        continue;
                    }
                    // For text blocks the width is widened to the widest string as measured with
                    // the block's paint, so aligned lines are not cut off by a block width smaller
                    // than the text.
                    for (String param : blockParam.getBlockTextParamList()) {
                        blockW = Math.max(blockW, ixvodorPrinterManager.getPaintMeasureTextSize(param, blockParam.isVerticalText(), paint)[0]);
                    }
                }

                // Block size and position are rounded to whole template units before being scaled
                // to dots below.
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockW);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockH);
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockL);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockT);
                int left, top;
                int blockRightWidth, blockRightHeight;//块实际宽、高
                //判断旋转角度
                if (labelRotationDegree == 1 || labelRotationDegree == 3) {
                    // For quarter-turn labels the horizontal offset is scaled by the vertical
                    // density and the vertical offset by the horizontal density, matching how the
                    // page size was computed.
                    left = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * preDPMMHeight);
                    top = ixvodorPrinterManager.getInstance().MathFloat(blockTop * preDPMM);
                } else {
                    left = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * preDPMM);
                    top = ixvodorPrinterManager.getInstance().MathFloat(blockTop * preDPMMHeight);
                }

                //根据角度，重新判断块的宽度、高度
                float bmpRotationDegree = (labelRotationDegree * 90 + rotation) % 360;
                // The block's final angle relative to the printer decides which density applies to
                // each side; for example label code 1 with block rotation 0 gives 90, so the width
                // uses the vertical density, while code 1 with block rotation 90 gives 180 and the
                // width uses the horizontal density.
                if (bmpRotationDegree == 90 || bmpRotationDegree == 270) {
                    //块角度为90或270时
                    blockRightWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * preDPMMHeight);
                    blockRightHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * preDPMM);
                } else {
                    blockRightWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * preDPMM);
                    blockRightHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * preDPMMHeight);
                }

                // Blocks that round to zero or negative size in dots are skipped, since a bitmap
                // cannot be created with a non-positive dimension.
                if ((blockRightWidth <= 0 || blockRightHeight <= 0)) {
                    continue;
                }

                // The block bitmap is sized in dots; scaling its canvas by the same densities
                // below lets all drawing use template units and still fill it exactly.
                Bitmap blockBmp = Bitmap.createBitmap(blockRightWidth, blockRightHeight, Bitmap.Config.ARGB_8888);
                //创建一个新画布
                Canvas canvasFromBlockBmp = new Canvas(blockBmp);

                //绘制背景
                canvasFromBlockBmp.drawColor(Color.TRANSPARENT);
                if (bmpRotationDegree == 90 || bmpRotationDegree == 270) {
                    canvasFromBlockBmp.scale(preDPMMHeight, preDPMM);
                } else {
                    canvasFromBlockBmp.scale(preDPMM, preDPMMHeight);
                }

                //设置块下笔序
                if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // Only non-text blocks get the anti-aliasing filter; text is drawn with
                    // anti-aliasing and dithering turned off so its pixels stay solid instead of
                    // being blended before the later thresholding.
                    canvasFromBlockBmp.setDrawFilter(paintFlagsDrawFilter);
                }

                try {
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        if (blockParam.getBlockTextParamList() == null) {
                            continue;
                        }
                        paint.setAntiAlias(false);
                        paint.setDither(false);
                        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                        // Line count is the block height divided by the measured height of the
                        // first string, rounded and clamped to 1 through the number of strings;
                        // for example a height of 60 with a line height of 18 gives round(3.33) =
                        // 3, reduced to 2 when only two strings exist.
                        int lineNum = Math.round(blockHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), paint)[1]);
                        if (lineNum < 1) {
                            lineNum = 1;
                        }
                        if (lineNum > blockParam.getBlockTextParamList().length) {
                            lineNum = blockParam.getBlockTextParamList().length;
                        }
                        // Integer division gives each line an equal slot; with a height of 60 and
                        // 2 lines each slot is 30 units tall.
                        int everyLineHeight = blockHeight / lineNum;
                        Rect rect = new Rect(0, 0, blockWidth, everyLineHeight);
                        float baseLineX = 0;
                        float baseLineY = 0;
                        // Despite its name, centerX holds half the line slot height, and the
                        // baseline is placed so the glyph box is centered in the slot; with a slot
                        // of 30, ascent -14 and descent 4, the baseline is 15 - (-10 / 2) = 20.
                        float centerX = rect.height() / 2;
                        // 此处重新计算baseLine的位置，达到竖直居中的目的
                        float baseLine = centerX - (fontMetrics.ascent + fontMetrics.descent) / 2;

                        // Strings past lineNum are never drawn, and null entries leave their slot
                        // empty while later lines still advance.
                        for (int n = 0; n < lineNum; n++) {
                            String str = blockParam.getBlockTextParamList()[n];
                            if (str == null) {
                                continue;
                            }
                            if (!blockParam.isVerticalText()) {
                                float heightSkew = 0;
                                // When the paint has a skew, the slot height times the tangent of
                                // the skew magnitude is subtracted from the anchor so the slanted
                                // text stays inside the block; centered text shifts by half of it.
                                if (paint.getTextSkewX() != 0) {
                                    heightSkew = rect.height() * (float) Math.tan(Math.abs(paint.getTextSkewX()));
                                }
                                // The x anchor depends on the paint's own alignment: left-aligned
                                // text starts at 0, centered text is anchored at mid-width and
                                // right-aligned text at the right edge, and the value carries over
                                // to later lines unchanged.
                                switch (blockParam.getPaintTextAlign()) {
                                    case LEFT:
                                        //不处理
                                        break;
                                    case CENTER:
                                        baseLineX = blockWidth / 2 - heightSkew / 2;
                                        break;
                                    case RIGHT:
                                        baseLineX = blockWidth - heightSkew;
                                        break;
                                }

                                //绘制文本一行
                                canvasFromBlockBmp.drawText(str, baseLineX, baseLineY + baseLine, paint);

                                //绘制下划线
                                if (blockParam.getPaintTextUnderLine()) {
                                    // Underlines use a fresh 2-unit stroke placed 2 units above
                                    // the bottom of the slot; the start x is moved back from the
                                    // anchor by half or all of the measured text width so the line
                                    // covers the text for each alignment.
                                    Paint linePaint = new Paint();
                                    linePaint.setStrokeWidth(2.0f);
                                    float lineY = baseLineY + rect.height() - 2;
                                    float lineStartX = baseLineX;
                                    switch (blockParam.getPaintTextAlign()) {
                                        case LEFT:
                                            //不处理
                                            break;
                                        case CENTER:
                                            lineStartX = baseLineX - paint.measureText(str) / 2;
                                            break;
                                        case RIGHT:
                                            lineStartX = baseLineX - paint.measureText(str);
                                            break;
                                    }
                                    float lineEndX = lineStartX + paint.measureText(str);
                                    canvasFromBlockBmp.drawLine(lineStartX, lineY, lineEndX, lineY, linePaint);
                                }
                            } else {//竖排文字
                                // Vertical text is drawn one character at a time with the paint
                                // forced to left alignment, so center and right alignment become a
                                // manual offset of half or all of the free width; the original
                                // alignment is restored after the column is drawn.
                                Paint.Align align = blockParam.getPaintTextAlign();
                                float oneByOneWidthSkew = 0;
                                if (align != Paint.Align.LEFT) {
                                    paint.setTextAlign(Paint.Align.LEFT);
                                    if (align == Paint.Align.CENTER) {
                                        oneByOneWidthSkew = (blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(str, blockParam.isVerticalText(), paint)[0]) / 2;
                                    } else {
                                        oneByOneWidthSkew = blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(str, blockParam.isVerticalText(), paint)[0];
                                    }
                                }
                                canvasFromBlockBmp.save();
                                // The canvas is rotated -90 degrees about the anchor and shifted
                                // by one slot height and the alignment offset, so characters
                                // advanced along y form a column; save and restore keep this
                                // transform from affecting later lines.
                                canvasFromBlockBmp.rotate(-90, baseLineX, baseLineY);
                                canvasFromBlockBmp.translate(-rect.height(), oneByOneWidthSkew);

                                //逐个写字
                                float YSkew = 0;
                                for (int j = 0; j < str.length(); j++) {
                                    char oneByOneWord = str.charAt(j);//分次获取单个字符

                                    // Element 0 of the measurement is used as the advance along
                                    // the column and for centering each glyph, element 1 as the
                                    // underline length across it.
                                    float[] wordWidthHeight = ixvodorPrinterManager.getPaintMeasureFontSize(oneByOneWord, blockParam.isVerticalText(), paint);

                                    // Each glyph's baseline is centered within its own advance
                                    // using the same ascent and descent rule as horizontal lines.
                                    float needPostionY = wordWidthHeight[0] / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
                                    canvasFromBlockBmp.drawText(String.valueOf(oneByOneWord), baseLineX, baseLineY + YSkew + needPostionY, paint);//写字
                                    //绘制下划线
                                    if (blockParam.getPaintTextUnderLine()) {
                                        Paint linePaint = new Paint();
                                        linePaint.setStrokeWidth(2.0f);
                                        float lineY = baseLineY + YSkew + wordWidthHeight[0] - 2;
                                        float lineStartX = baseLineX;

                                        float lineEndX;//字符下划线右边
                                        // For a block rotated 180 degrees the underline runs from
                                        // anchor plus glyph width back to the anchor; otherwise it
                                        // starts at the anchor and extends by the glyph width.
                                        if (rotation == 180) {
                                            lineEndX = baseLineX;
                                            lineStartX = baseLineX + wordWidthHeight[1];//字符下划线左边
                                        } else {//非180度的偏移都是字符的宽度
                                            lineEndX = baseLineX + wordWidthHeight[1];
                                        }
                                        canvasFromBlockBmp.drawLine(lineStartX, lineY, lineEndX, lineY, linePaint);
                                    }
                                    YSkew += wordWidthHeight[0];
                                }
                                canvasFromBlockBmp.restore();
                                paint.setTextAlign(align);
                            }
                            //换行，计算下一行绘制坐标
                            baseLineY += rect.height();
                        }
                    }
                } catch (Exception e) {
                    // A text drawing failure is only printed; the block is still composited with
                    // whatever was drawn before the exception.
                    System.out.println("重写文本至图片异常，原因：" + e.toString());
                }

                //判断是否是线、框，是则绘制
                if (blockParam.getViewType().toString().endsWith("line")) {
                    // Any view type whose enum name ends in "line" is stroked here; only
                    // rectangle_line draws a frame and every other such type draws a single
                    // horizontal line.
                    try {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(blockParam.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        // The path is inset by half the stroke width because a stroke is centered
                        // on its path; with width 4 the inset is 2, so a 100×50 frame runs to x 98
                        // and y 48 and stays inside the bitmap.
                        float halfLineWidth = blockParam.getLineWidth() / 2.0f;
                        Path path = new Path();
                        // 绘制矩形框
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            int rightX = ixvodorPrinterManager.getInstance().MathFloat((0 + blockW - halfLineWidth));
                            // The bottom edge works out to blockH minus halfLineWidth, mirroring
                            // the right edge.
                            int bottomY = ixvodorPrinterManager.getInstance().MathFloat((0 + blockH + halfLineWidth - halfLineWidth * 2));
                            path.moveTo(0, halfLineWidth);
                            path.lineTo(rightX, halfLineWidth);
                            path.lineTo(rightX, bottomY);
                            path.lineTo(0 + halfLineWidth, bottomY);
                            path.lineTo(0 + halfLineWidth, halfLineWidth);
                        } else {
                            //线条
                            path.moveTo(0, halfLineWidth);
                            path.lineTo(blockWidth + 0, halfLineWidth);
                        }
                        canvasFromBlockBmp.drawPath(path, linePaint);
                    } catch (Exception e) {
                        System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                    }
                }

                //绘制图像块，无图像或绘制失败时跳过该块
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint bmpPaint = new Paint();
                    bmpPaint.setStrokeWidth(1.0f);
                    bmpPaint.setAntiAlias(true);
                    bmpPaint.setStyle(Paint.Style.FILL);

                    //创建图片对象，防止多画布对象原对象被回收
                    if (blockParam.getBitmap() == null) {
                        // An image block with no bitmap, a failed copy or a failed draw is skipped
                        // entirely and is not composited onto the page.
                        continue;
                    }
                    // The block's bitmap is copied into a mutable ARGB_8888 bitmap, and only that
                    // copy is recycled in the finally block, so the caller's bitmap is left alive.
                    Bitmap mCloneBlockBitmap = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (mCloneBlockBitmap == null) {
                        continue;
                    }
                    boolean drawSuccess = false;
                    try {
                        //关键一步，把我们进行矩阵转换的图片搞到新画布中
                        //创建一个矩阵
                        Matrix bmpMatrix = new Matrix();
                        // The image is shrunk by imageScaleMultiple and centered in the block; for
                        // a block 100 wide and an image 400 wide, a multiple of 4 gives width 100
                        // and offset 0, and a multiple of 8 gives width 50 and offset 25.
                        bmpMatrix.postScale(1.0f / blockParam.getImageScaleMultiple(), 1.0f / blockParam.getImageScaleMultiple());
                        float scaleXSkew = (blockWidth - mCloneBlockBitmap.getWidth() / blockParam.getImageScaleMultiple()) / 2.0f;//拉伸左偏移
                        float scaleYSkew = (blockHeight - mCloneBlockBitmap.getHeight() / blockParam.getImageScaleMultiple()) / 2.0f;//拉伸顶部偏移
                        bmpMatrix.postTranslate(scaleXSkew, scaleYSkew);
                        //新起画板开始缩放图片
                        canvasFromBlockBmp.drawBitmap(mCloneBlockBitmap, bmpMatrix, bmpPaint);
                        bmpMatrix.postTranslate(-scaleXSkew, -scaleYSkew);
                        drawSuccess = true;
                    } catch (Exception e) {
                        System.out.println("重写图像至图片异常，原因：" + e.toString());
                    } finally {
                        // The finally block recycles the copy whether the draw succeeded or threw.
                        if (!mCloneBlockBitmap.isRecycled()) {
                            mCloneBlockBitmap.recycle();
                        }
                    }
                    if (!drawSuccess) {
                        continue;
                    }
                }

                Matrix bmpMatrix1 = new Matrix();
                // Each block is rotated about its own center by its rotation; a 90 or 270 degree
                // turn swaps its width and height, and the clip and placement below use the
                // rotated size.
                bmpMatrix1.setRotate(rotation, (blockBmp.getWidth() / 2), (blockBmp.getHeight() / 2));
                Bitmap newBitmap1 = Bitmap.createBitmap(blockBmp, 0, 0, blockBmp.getWidth(), blockBmp.getHeight(), bmpMatrix1, false);

                //模板画布矩形
                Rect newPaperRect = new Rect(0, 0, pageWidth, pageHeight);

                //模板块片实际在模板画布矩形中的位置（正常为0,0开始根据块片大小扩展）
                Rect newBmpRect = new Rect(left, top, left + newBitmap1.getWidth(), top + newBitmap1.getHeight());
                //判断模板块在模板画布上是否是完全在内部，如果完全在外部则为空
                Rect rect = getNewBlockRect(newPaperRect, newBmpRect);
                // The rotated block is intersected with the unrotated page rectangle; a block
                // lying fully outside the page is recycled and never drawn.
                if (rect.isEmpty()) {//完全在外部
                    if (!newBitmap1.isRecycled()) {//未被回收，回收处理
                        newBitmap1.recycle();
                    }
                } else {
                    //根据交汇区域截取模板图块
                    Bitmap cutBitmap = Bitmap.createBitmap(newBitmap1, (rect.left - left), (rect.top - top), rect.width(), rect.height(), null, false);
                    // The cut starts at the intersection's offset inside the block, so a block at
                    // left -10 is cut from its own x 10 onward; the uncut rotated block is no
                    // longer needed once the cut exists.
                    if (newBitmap1 != null && !newBitmap1.isRecycled()) {//未被回收，回收处理
                        newBitmap1.recycle();
                    }

                    Matrix bmpMatrix2 = new Matrix();
                    // The clipped piece is turned by the same label rotation as the page, so it
                    // matches newBitmap's orientation before placement.
                    bmpMatrix2.setRotate(90 * labelRotationDegree, (cutBitmap.getWidth() / 2), (cutBitmap.getHeight() / 2));
                    cutBitmap = Bitmap.createBitmap(cutBitmap, 0, 0, cutBitmap.getWidth(), cutBitmap.getHeight(), bmpMatrix2, false);

                    //判断移动位置
                    int[] wLT = new int[]{(left < 0 ? 0 : left), (top < 0 ? 0 : top)};
                    // Each array holds the clipped piece's top-left corner after the page is
                    // rotated by one quarter-turn count, using offsets clamped at 0; for a half
                    // turn with pageWidth 240, left 20 and clipped width 50, x becomes 240 - 20 -
                    // 50 = 170.
                    int[] nLT = new int[]{(top < 0 ? 0 : top), pageWidth - (left < 0 ? 0 : left) - rect.width()};
                    int[] uLT = new int[]{pageWidth - (left < 0 ? 0 : left) - rect.width(), pageHeight - (top < 0 ? 0 : top) - rect.height()};
                    int[] eLT = new int[]{pageHeight - (top < 0 ? 0 : top) - rect.height(), (left < 0 ? 0 : left)};
                    //Point初始化需要导包android.graphics.Point
                    Point position = new Point(0, 0);
                    // Rotation code 1 uses eLT, 2 uses uLT, 3 uses nLT, and any other value uses
                    // wLT, the unrotated position.
                    switch ((labelRotationDegree)) {//判断画布旋转角度
                        case 1:
                            position.x = eLT[0];//先定义x,y，向右向下为正
                            position.y = eLT[1];
                            break;
                        case 2:
                            position.x = uLT[0];//先定义x,y，向右向下为正
                            position.y = uLT[1];
                            break;
                        case 3:
                            position.x = nLT[0];//先定义x,y，向右向下为正
                            position.y = nLT[1];
                            break;
                        default:
                            position.x = wLT[0];//先定义x,y，向右向下为正
                            position.y = wLT[1];
                            break;
                    }
                    // Negative coordinates are raised to 0 so the piece is never drawn starting
                    // above or left of the page.
                    if (position.x < 0) {
                        position.x = 0;
                    }
                    if (position.y < 0) {
                        position.y = 0;
                    }

                    //最后一步，重新添加画布
                    canvas.drawBitmap(cutBitmap, position.x, position.y, null);
                    // Each composited block is passed to the manager's debug image saver, numbered
                    // from 1, before being recycled.
                    ixvodorPrinterManager.getInstance().saveDebugImage(cutBitmap, "block_" + (b + 1));
                    if (!cutBitmap.isRecycled()) {//未被回收，回收
                        cutBitmap.recycle();
                    }
                }
            }
            //对模板图像进行居中对齐
            Bitmap bmpColorCanvas2 = Bitmap.createBitmap(maxSingleWidth, newBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // The final page canvas is exactly the print-head width in dots (printWidthByByte × 8)
            // and as tall as the rotated page.
            Canvas canvas2 = new Canvas(bmpColorCanvas2);
            canvas2.drawColor(0x00000000);//Color.TRANSPARENT
            //设置下笔序
            canvas2.setDrawFilter(paintFlagsDrawFilter);
            // A page narrower than the head is centered, for example a 240-dot page on a 384-dot
            // head starts at x 72; a wider page has its middle cropped, so a 400-dot page on a
            // 384-dot head gives -8, and the source range 8 to 392 is drawn into the full 384
            // dots.
            if ((bmpColorCanvas2.getWidth() - newBitmap.getWidth()) / 2 >= 0) {//宽度足够则居中绘制
                canvas2.drawBitmap(newBitmap, (bmpColorCanvas2.getWidth() - newBitmap.getWidth()) / 2, 0, null);
            } else {//否则截取中间部分
                Rect rect1 = new Rect(Math.abs((bmpColorCanvas2.getWidth() - newBitmap.getWidth()) / 2), 0, newBitmap.getWidth() - Math.abs((bmpColorCanvas2.getWidth() - newBitmap.getWidth()) / 2), bmpColorCanvas2.getHeight());
                Rect rect2 = new Rect(0, 0, bmpColorCanvas2.getWidth(), bmpColorCanvas2.getHeight());
                canvas2.drawBitmap(newBitmap, rect1, rect2, null);
            }

            if (newBitmap != null && !newBitmap.isRecycled()) {//未被回收，则回收
                newBitmap.recycle();
            }

            bitmapList.add(bmpColorCanvas2);

            for (int k = 0; k < bitmapList.size(); k++) {
                ixvodorPrinterManager.getInstance().saveDebugImage(bitmapList.get(k), "label_" + (k + 1));
                // The width is capped at the head width and the height at printHeight, so rows
                // beyond the label length are not sent.
                int pWidth = bitmapList.get(k).getWidth() > maxSingleWidth ? maxSingleWidth : bitmapList.get(k).getWidth();//分行行宽
                int pHeight = bitmapList.get(k).getHeight() > printHeight ? printHeight : bitmapList.get(k).getHeight();//分行高度
                //每一行字节的数量
                int singleWidth = pWidth / 8;
                // singleWidth is the number of bytes per row, rounded up for a partial final byte.
                if (pWidth % 8 > 0) {//有余数加1 数量为8的倍数则不加
                    singleWidth++;
                }
                //截断点阵总量不能超过4096
                int perClic = 4096 / singleWidth;
                // Each band holds at most 4096 / singleWidth rows; with 48 bytes per row that is
                // 85 rows, so a 400-row page gives m = 5 bands and the last band has 400 - 4 × 85
                // = 60 rows.
                int m = pHeight / perClic;
                if (pHeight % perClic > 0) {
                    m++;
                }
                for (int i = 0; i < m; i++) {
                    int hmSkew;
                    if (i == m - 1) {//最后一段
                        hmSkew = pHeight - i * perClic;
                    } else {
                        hmSkew = perClic;
                    }
                    // Each band is a full-width slice of the page starting at row i × perClic.
                    Bitmap pieceBmp = Bitmap.createBitmap(bitmapList.get(k), 0, i * perClic, pWidth, hmSkew);

                    byte[] byteArray = new byte[singleWidth * hmSkew];
                    int[] pixels = new int[pWidth * hmSkew];
                    pieceBmp.getPixels(pixels, 0, pWidth, 0, 0, pWidth, pieceBmp.getHeight());
                    int totalLatticeCount = pWidth * hmSkew;
                    int everyClic = 0;
                    int transparent;
                    int alpha2;
                    int red, green, blue = 0;
                    // dotConvertValue is the per-channel threshold: a channel at or above it
                    // becomes 255, below it becomes 0.
                    final int dotConvertValue = ixvodorPrinterManager.dotConvertValue;
                    //循环高度内数据
                    for (int j = 0; j < hmSkew; j++) {
                        //一行的二进制字符串
                        StringBuilder binaryString = new StringBuilder();
                        for (int z = 0; z < pWidth; z++) {
                            everyClic = j * pWidth + z;
                            if (everyClic <= totalLatticeCount) {
                                transparent = pixels[everyClic];
                                // The arithmetic shift sign-extends the top byte, but shifting
                                // back by 24 restores the original alpha bits, so alpha is kept
                                // while the color channels are rebuilt below.
                                alpha2 = (transparent & 0xFF000000) >> 24 << 24;//透明度位
                                //红色
                                red = (transparent & 0x00FF0000) >> 16 >= dotConvertValue ? 0xFF : 0x00;
                                //绿色
                                green = (transparent & 0x0000FF00) >> 8 >= dotConvertValue ? 0x00FF : 0x0000;
                                //蓝色
                                blue = (transparent & 0x000000FF) >= dotConvertValue ? 0x0000FF : 0x000000;
                                // After thresholding, a pixel prints as 0 only if it is opaque
                                // pure white or all zero; for a threshold of 128, 0xFFC8C8C8
                                // becomes white and prints 0, while any pixel with a dark channel,
                                // or white with partial alpha, prints 1.
                                transparent = alpha2 | (red << 16) | (green << 8) | blue;//将透明度移位后，和rgb位通过或运算拼接透明度和rgb
                                //纯白或全透明为0，其余为1
                                if (transparent == 0xFFFFFFFF || transparent == 0x00000000) {
                                    binaryString.append("0");
                                } else {
                                    binaryString.append("1");
                                }
                            } else {
                                break;//下面已超出宽度，马上跳出循环
                            }
                            // At the last pixel of a row, any incomplete byte is padded with zero
                            // bits so it can be converted.
                            if ((z == pWidth - 1)) {//排在最后一个则补齐不足位数的点阵数据
                                if (binaryString.length() < 8) {
                                    int g = 8 - binaryString.length();
                                    for (int u = 0; u < g; u++) {
                                        binaryString.append("0");
                                    }
                                }
                            }
                            if (binaryString.length() == 8) {//满位才转换byte
                                int res = Integer.parseInt(binaryString.toString(), 2);//String为二进制内容则需要这种转法
                                // The index works out to the byte holding pixel z in row j; z = 7
                                // gives (8 + 1) / 8 - 1 = 0 and z = 15 gives (16 + 1) / 8 - 1 = 1,
                                // offset by singleWidth × j.
                                int nodeIndex = ((z + 7) / 8 * 8 + 1) / 8 - 1 + singleWidth * j;
                                byteArray[nodeIndex] = (byte) (res & 0xff);//超过127则为负数
                                //每两个字节交换顺序
                                if ((nodeIndex + 1) % 2 == 0) {
                                    byte tpbyte = byteArray[nodeIndex - 1];
                                    byteArray[nodeIndex - 1] = byteArray[nodeIndex];
                                    byteArray[nodeIndex] = tpbyte;
                                }

                                binaryString = new StringBuilder();
                            }
                        }
                    }
                    ixvodorPrinterByteArrayHelper byteArrayModel = new ixvodorPrinterByteArrayHelper();
                    // Each band records its width in dots, its own row count, and its top offset
                    // in rows from the page start, with the packed bytes LZO-compressed.
                    byteArrayModel.setWidth(pWidth);
                    byteArrayModel.setHeight(hmSkew);//相对分段高度
                    byteArrayModel.setLeft(0);
                    byteArrayModel.setTop(i * perClic);//绝对绘画位置
                    byteArrayModel.setByteArray(LZOUtil.lzo1xCompress(byteArray));//用LZO压缩算法进行转换
                    bitmapDotList.add(byteArrayModel);
                    if (pieceBmp != null && !pieceBmp.isRecycled()) {//资源回收
                        pieceBmp.recycle();
                    }
                }
                // The centered page bitmap is recycled once all its bands are packed.
                if (bitmapList.get(k) != null && !bitmapList.get(k).isRecycled()) {//未回收则回收
                    bitmapList.get(k).recycle();
                }

            }
            bitmapList.clear();

            // The caller's background bitmap is recycled and cleared from the label, so it cannot
            // be reused after this call.
            if (labelParamHelper.getBackground() != null) {
                if (!labelParamHelper.getBackground().isRecycled()) {
                    labelParamHelper.getBackground().recycle();//回收
                    labelParamHelper.setBackground(null);
                }
            }
            if (bmpColorCanvas2 != null && !bmpColorCanvas2.isRecycled()) {//未回收则回收
                bmpColorCanvas2.recycle();
            }
            return bitmapDotList;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }
        return null;
    }

    //获取图片在页面中的交汇区域
    private Rect getNewBlockRect(Rect rect1, Rect rect2) {
        // An empty rectangle is returned when either input is empty or on an exception;
        // setIntersect leaves the rectangle unchanged when the inputs do not overlap, so
        // non-overlapping blocks also yield an empty result.
        Rect rect = new Rect(0, 0, 0, 0);
        try {
            if (rect1.isEmpty() || rect2.isEmpty()) {
                return rect;
            }
            rect.setIntersect(rect1, rect2);
            return rect;
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return rect;
    }

}
