/*
 * Renders a label description, meaning an optional background bitmap plus text, line, rectangle
 * and image blocks, into a 1-bit-per-pixel raster and returns it as LZO-compressed strips in
 * ixvodorPrinterByteArrayHelper records. Control runs in a fixed order: size and rotate a page
 * canvas, render each block into its own bitmap, rotate that bitmap by the block angle, clip it to
 * the page, rotate it by the page turn and draw it onto the page. The page is then centred or
 * cropped to the print width and thresholded into packed bytes strip by strip. The static
 * verticalScale is shared state and is overwritten by every call; the class itself is reached
 * through a lazily created singleton.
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
 * 生成标签机打印图片所需位列表的类
 *
 */
public class CreateTP60DotArray {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object,
     * so every caller shares one instance.
     */
    private volatile static CreateTP60DotArray instance; //声明成 volatile
    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * constructing an instance.
     */
    public static CreateTP60DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateTP60DotArray.class) {
                if (instance == null) {
                    instance = new CreateTP60DotArray();
                }
            }
        }
        return instance;
    }

    //纵横度比例系数
    public static float verticalScale = 1.4778326F;


    /**
     * 将块内容转换成位数组
     *
     * @param param 块里的对象实体类型
     * @return 位数据集合，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForTP60(ixvodorPrinterLabelParamHelper param, int labelWidth, int labelHeight, int labelRotation, float containerScale, float fittingScaleValue, int printWidthByte) {
        // Every exception thrown during rendering or packing lands in the outer catch, which
        // prints the reason and returns null, so callers must handle null rather than an empty
        // list.
        try {
            //设置全局纵横比
            verticalScale = fittingScaleValue;

            //结果集合
            ArrayList<ixvodorPrinterByteArrayHelper> printer_info = new ArrayList<>();
            //标签图集合
            ArrayList<Bitmap> bitmapList = new ArrayList<>();

            //打印宽度（像素）
            int labelBitsWidth = printWidthByte * 8;
            //最大打印高度
            int labelBitsHeight;

            //设置当前预览旋转状态和最终打印的旋转状态：
            int needRotation = labelRotation;

            //计算标签宽度和高度，根据旋转状态
            int tmpWidth;
            // needRotation counts quarter turns: 1 and 3 swap the axes, while 0 and 2 keep them.
            int tmpHeight;
            // For quarter turns the label width is scaled by verticalScale and the height by
            // containerScale, and the height is padded up to a multiple of 8 (minimum 8). Example:
            // labelHeight 50 at scale 1.0 gives 50, 50 % 8 = 2, so it becomes 56. The unpadded
            // width becomes labelBitsHeight, the row limit used when packing.
            if (needRotation == 1 || needRotation == 3) {
                tmpWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * verticalScale);
                tmpHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * containerScale);
                if (tmpHeight < 8) {
                    tmpHeight = 8;
                } else if (tmpHeight % 8 > 0) {
                    tmpHeight += (8 - (tmpHeight % 8));
                }
                labelBitsHeight = tmpWidth;
            } else {
                // With no turn or a half turn the roles swap: the width uses containerScale and is
                // padded to a multiple of 8, and the height, which uses verticalScale, becomes
                // labelBitsHeight. Example: a width of 203 has 203 % 8 = 3, so 5 is added to reach
                // 208.
                tmpWidth = ixvodorPrinterManager.getInstance().MathFloat(labelWidth * containerScale);
                tmpHeight = ixvodorPrinterManager.getInstance().MathFloat(labelHeight * verticalScale);
                if (tmpWidth < 8) {
                    tmpWidth = 8;
                } else if (tmpWidth % 8 > 0) {
                    tmpWidth += (8 - (tmpWidth % 8));
                }
                labelBitsHeight = tmpHeight;
            }

            //抗锯齿和位图过滤标志
            PaintFlagsDrawFilter pdf = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

            //生成标签模板图
            Bitmap pageBackgroundBitmapTmp;
            // A supplied background is stretched without filtering to the unrotated page size;
            // otherwise a blank ARGB_8888 page of the same size is created.
            if (param.getBackground() != null) {
                pageBackgroundBitmapTmp = Bitmap.createScaledBitmap(param.getBackground(), tmpWidth, tmpHeight, false);
            } else {
                pageBackgroundBitmapTmp = Bitmap.createBitmap(tmpWidth, tmpHeight, Bitmap.Config.ARGB_8888);
            }

            // The page is rotated about its centre, and createBitmap returns a new bitmap whose
            // sides are swapped for turns 1 and 3. Example: a 208x400 page becomes 400x208.
            Matrix matrixTmp = new Matrix();
            matrixTmp.setRotate(needRotation * 90,
                    pageBackgroundBitmapTmp.getWidth() / 2, pageBackgroundBitmapTmp.getHeight() / 2);
            pageBackgroundBitmapTmp = Bitmap.createBitmap(
                    pageBackgroundBitmapTmp, 0, 0,
                    pageBackgroundBitmapTmp.getWidth(), pageBackgroundBitmapTmp.getHeight(),
                    matrixTmp, false);
            // All blocks are composited onto this rotated page through this canvas.
            Canvas paintTmpCanvas = new Canvas(pageBackgroundBitmapTmp);
            // Only a page without a background is filled white; drawing TRANSPARENT with
            // drawColor's default source-over mode leaves the background pixels unchanged.
            if (param.getBackground() == null) {
                paintTmpCanvas.drawColor(Color.WHITE);
            } else {
                paintTmpCanvas.drawColor(Color.TRANSPARENT);
            }
            //开启抗锯齿和位图过滤
            paintTmpCanvas.setDrawFilter(pdf);

            //遍历每个块
            for (int i = 0; i < param.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper block = param.getBlockParamList().get(i);
                // This Paint belongs to the block, so the antialias, dither and alignment changes
                // made while drawing text stay on the block's Paint afterwards.
                Paint paint = block.getPaint();
                //先对文字进行长度估算并调整块的宽度
                float fixBlockRot = block.getRotation() % 360;
                // These float copies are the working geometry; for text blocks the width may be
                // widened below.
                float blockWidthF = block.getWidth();
                float blockHeightF = block.getHeight();
                float blockLeftF = block.getLeft();
                float blockTopF = block.getTop();
                // A text block is widened to its widest line as measured (index 0 of the measure
                // result), so long lines are not cut at the right edge. A text block whose line
                // array is null is skipped entirely.
                if (block.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] Texts = block.getBlockTextParamList();
                    if (Texts == null) {
                        continue;
                    }
                    for (String text : Texts) {
                        float[] TextSize = ixvodorPrinterManager.getPaintMeasureTextSize(text, block.isVerticalText(), paint);
                        blockWidthF = Math.max(blockWidthF, TextSize[0]);
                    }
                }
                //取整块的宽高和坐标
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidthF);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeightF);
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeftF);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTopF);

                //算出真实打印的坐标
                int paintLeft;
                int paintTop;
                //转换宽高比例
                if (needRotation != 1 && needRotation != 3) {
                    // Block positions use the same axis mapping as the page size. For turns 0 and
                    // 2, x uses containerScale and y uses verticalScale; for quarter turns the
                    // factors swap. Example: blockLeft 10 with containerScale 2 gives paintLeft
                    // 20.
                    paintLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * containerScale);
                    paintTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                } else {
                    paintLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    paintTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * containerScale);
                }

                //直接在计算块叠加的时候决定生成位图是否旋转
                float BBrotation = (needRotation * 90 + fixBlockRot) % 360; //和打印机页面角度叠加块的角度

                int paintRealWidth;
                int paintRealHeight;
                // The page turn and the block angle are added, and the sum decides which side gets
                // fittingScaleValue. Example: page turn 1 with block angle 0 gives 90, so the
                // width is scaled by fittingScaleValue. Java's % keeps the sign, so a block angle
                // of -90 on an unrotated page gives -90 and takes the else branch.
                if (BBrotation == 90f || BBrotation == 270f) {
                    //转换宽高比例
                    paintRealWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * fittingScaleValue);
                    paintRealHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * containerScale);
                } else {
                    paintRealWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * containerScale);
                    paintRealHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * fittingScaleValue);
                }

                //创建块画布
                Bitmap blockBitmap = null;
                Canvas blockCanvas = null;

                // Everything that draws and composites the block sits inside this test, so a block
                // whose scaled size is zero or negative produces nothing.
                if (paintRealWidth > 0 && paintRealHeight > 0) {
                    //初始化当前块绘制的底层画布
                    blockBitmap = Bitmap.createBitmap(paintRealWidth, paintRealHeight, Bitmap.Config.ARGB_8888);
                    // After the canvas scale below, all drawing uses unscaled block coordinates
                    // such as blockWidth and blockHeight and is enlarged to the real pixel size of
                    // the bitmap.
                    blockCanvas = new Canvas(blockBitmap);
                    blockCanvas.drawColor(Color.TRANSPARENT);
                    //设置块画布放大比例
                    if (BBrotation == 90f || BBrotation == 270f) {
                        blockCanvas.scale(fittingScaleValue, containerScale);
                    } else {
                        blockCanvas.scale(containerScale, fittingScaleValue);
                    }
                    //开启抗锯齿和位图过滤
                    if (block.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) { //文字类型不开启
                        blockCanvas.setDrawFilter(pdf);
                    }

                    //如果是文字，则需要分行绘制
                    if (block.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            if (block.getBlockTextParamList() != null) {
                                //关闭抗锯齿和抖动
                                paint.setAntiAlias(false);
                                paint.setDither(false);
                                Paint.FontMetrics fm = paint.getFontMetrics();
                                //横向行数
                                String text0 = block.getBlockTextParamList()[0];
                                float[] text0Size = ixvodorPrinterManager.getPaintMeasureTextSize(text0, block.isVerticalText(), paint);
                                // The number of rows is the block height divided by the measured
                                // height of the first line, rounded, then clamped to between 1 and
                                // the number of lines. Example: 60 / 18.5 = 3.24, which gives 3;
                                // with only 2 lines it becomes 2.
                                int BlockRowNum = Math.round(blockHeight / text0Size[1]);
                                if (BlockRowNum < 1) {
                                    BlockRowNum = 1;
                                }
                                if (BlockRowNum > block.getBlockTextParamList().length) {
                                    BlockRowNum = block.getBlockTextParamList().length;
                                }


                                // Integer division gives each row an equal share, for example 60 /
                                // 3 = 20. Any remainder pixels are left empty at the bottom.
                                int singleRowHeight = blockHeight / BlockRowNum;
                                Rect block_rect = new Rect(0, 0, blockWidth, singleRowHeight);
                                //当前行的纵向起点
                                float startY = 0;
                                //文字的横向起点
                                float startX = 0;
                                //显示块内容
                                int baseLine_top = block_rect.height() / 2;
                                // The baseline centres the glyphs in the row: half the row height
                                // minus the mean of ascent (negative) and descent. Example: a row
                                // of 20 with ascent -15 and descent 4 gives 10 + 5.5 = 15.5.
                                float baseLine_centerY = baseLine_top - (fm.ascent + fm.descent) / 2;
                                // Only the first BlockRowNum lines are drawn; any later lines in
                                // the array are dropped.
                                for (int rowIndex = 0; rowIndex < BlockRowNum; rowIndex++) {
                                    String text = block.getBlockTextParamList()[rowIndex];
                                    // A null line is skipped without advancing startY, so the next
                                    // line takes its place.
                                    if (text != null) {
                                        //获取文字显示的起始坐标x

                                        float Offset = block_rect.height();
                                        // 字体倾斜时的水平偏移量 = 行高 乘以 倾斜角的正切
                                        float radianDouble = 0.0f;
                                        if (!block.isVerticalText()) {
                                            if (paint.getTextSkewX() != 0) { //字体有倾斜角度
                                                // The skew offset is row height × tan(|skewX|), and
                                                // Math.tan treats the skew value as radians.
                                                // Example: a row of 20 with skew -0.25 gives about
                                                // 5.1.
                                                radianDouble = Offset * (float) Math.tan(Math.abs(paint.getTextSkewX()));
                                            }
                                            // The underline code below subtracts the text width
                                            // from startX for CENTER and RIGHT, so it treats
                                            // startX as the centre or right end of the text rather
                                            // than its left end.
                                            switch (block.getPaintTextAlign()) {
                                                case CENTER: //居中
                                                    startX = blockWidth / 2 - radianDouble / 2; //居中
                                                    break;
                                                case RIGHT: //向右全屏
                                                    startX = blockWidth - radianDouble; //全屏向右
                                                    break;
                                                case LEFT:
                                                    startX = 0; //左
                                                    break;
                                            }

                                            // startY is the top of the current row; adding the
                                            // centred baseline places the glyphs inside it.
                                            blockCanvas.drawText(text, startX, startY + baseLine_centerY, paint);

                                            //下划线
                                            if (block.getPaintTextUnderLine()) {
                                                // The underline uses a default Paint with a 2-unit
                                                // stroke, drawn 2 units above the row bottom.
                                                // Example: a row of 20 at startY 20 puts it at y =
                                                // 38.
                                                Paint pline = new Paint();
                                                pline.setStrokeWidth(2f);
                                                float lineY = block_rect.height() + startY - 2;
                                                float lineEndX = startX;

                                                switch (block.getPaintTextAlign()) {
                                                    case CENTER: //居中
                                                        // This finds the left end of the text from its
                                                        // anchor. Example: startX 50 with a text width of 40
                                                        // gives an underline from 30 to 70.
                                                        lineEndX = lineEndX - (paint.measureText(text) / 2);
                                                        break;
                                                    case RIGHT: //向右全屏
                                                        lineEndX = lineEndX - paint.measureText(text);
                                                        break;
                                                }
                                                blockCanvas.drawLine(lineEndX, lineY, lineEndX + paint.measureText(text), lineY, pline);
                                            }
                                        } else {
                                            // For vertical text the Paint is temporarily forced to
                                            // LEFT alignment, and CENTER or RIGHT is expressed as
                                            // the offset textAlignY across the block width. The
                                            // original alignment is restored after the line is
                                            // drawn.
                                            Paint.Align align = block.getPaintTextAlign();
                                            //竖排文字
                                            float textAlignY = 0;
                                            if (align != Paint.Align.LEFT) {
                                                paint.setTextAlign(Paint.Align.LEFT);
                                                if (align == Paint.Align.CENTER) {
                                                    // Example: blockWidth 100 with a measured width of
                                                    // 60 gives 20 for CENTER and 40 for RIGHT.
                                                    textAlignY = (blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, block.isVerticalText(), paint)[0]) / 2;
                                                } else {
                                                    textAlignY = blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, block.isVerticalText(), paint)[0];
                                                }
                                            }

                                            // The save/restore pair confines the rotate and
                                            // translate to this line, so later lines and blocks
                                            // see only the scale transform.
                                            blockCanvas.save();
                                            // The coordinate system is turned -90 degrees about
                                            // the row start, then shifted by one row height and by
                                            // textAlignY, so the characters drawn next are laid
                                            // out along the rotated axis inside the block.
                                            blockCanvas.rotate(-90, startX, startY);
                                            blockCanvas.translate(-block_rect.height(), textAlignY); //调整到方块内对齐

                                            // This running offset grows by each character's
                                            // measured size [0] after it is drawn, so the
                                            // characters sit back to back along the column.
                                            float char_diff_y_index_start = 0;
                                            for (int char_loop_index = 0; char_loop_index < text.length(); char_loop_index++) {
                                                char str = text.charAt(char_loop_index);
                                                float[] text0CharSize = ixvodorPrinterManager.getPaintMeasureFontSize(str, block.isVerticalText(), paint);
                                                float text0moveXCenter = text0CharSize[0] / 2;
                                                // The baseline is recomputed for each character so
                                                // the glyph is centred within its own cell of size
                                                // text0CharSize[0].
                                                baseLine_centerY = text0moveXCenter - (fm.ascent + fm.descent) / 2;

                                                blockCanvas.drawText(String.valueOf(str), startX, startY + char_diff_y_index_start + baseLine_centerY, paint);

                                                //下划线
                                                if (block.getPaintTextUnderLine()) {
                                                    Paint pline = new Paint();
                                                    pline.setStrokeWidth(2f);
                                                    float lineY = startY + char_diff_y_index_start + text0CharSize[0] - 2;
                                                    float lineStartX = startX;
                                                    float endLineX = text0CharSize[1];
                                                    // When the block angle is exactly 180, the underline
                                                    // is drawn from startX plus the character's size [1]
                                                    // back to startX.
                                                    if (fixBlockRot == 180f) {
                                                        lineStartX = startX + text0CharSize[1];
                                                        endLineX = startX;
                                                    }
                                                    blockCanvas.drawLine(lineStartX, lineY, endLineX, lineY, pline);
                                                }

                                                char_diff_y_index_start += text0CharSize[0];
                                            }

                                            blockCanvas.restore();
                                            // Restores the block's alignment on its shared Paint
                                            // after the temporary LEFT alignment.
                                            paint.setTextAlign(align);
                                        }

                                        // startY only advances after a non-null line has been
                                        // drawn.
                                        startY += block_rect.height();
                                    }

                                }
                            }
                        } catch (Exception e) {
                            // A text failure is only printed; the block is still rotated and
                            // composited with whatever was drawn before the failure.
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                    }


                    //如果是线或者框
                    if (block.getViewType().toString().endsWith("line")) {

                        //重新设置线条画笔
                        try {
                            // Each line block gets a fresh anti-aliased stroke Paint using the
                            // block's line width, which the canvas scale also enlarges.
                            Paint mPaint = new Paint();
                            mPaint.setStrokeWidth(block.getLineWidth());
                            mPaint.setAntiAlias(true);
                            mPaint.setStyle(Paint.Style.STROKE); //画笔类型
                            // A stroke is centred on its path, so offsetting by half the width
                            // keeps the top edge inside the bitmap. Example: a width of 4 puts the
                            // line at y = 2, covering 0 to 4.
                            float halfDotSizePos = (float) (block.getLineWidth() / 2.0f); //线宽的一半
                            // 创建一条路径
                            Path path = new Path();
                            if (block.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                //矩形
                                //1--2
                                //|  |
                                //4--3
                                //获取这个视图的宽度高度：及画一个长方形
                                int realRectangleW = ixvodorPrinterManager.getInstance().MathFloat(blockWidthF + 0f - (float) halfDotSizePos);
                                // The height works out to blockHeightF - half. Example: a 40x20
                                // block with a line width of 4 gives corners (0,2), (38,2),
                                // (38,18), (2,18) and back to (2,2), with the width and height
                                // converted to int by MathFloat.
                                int realRectangleH = ixvodorPrinterManager.getInstance().MathFloat((blockHeightF + (float) halfDotSizePos) - (float) (halfDotSizePos * 2));

                                path.moveTo(0f, halfDotSizePos);
                                path.lineTo(realRectangleW + 0f, halfDotSizePos);
                                path.lineTo(realRectangleW + 0f, realRectangleH);
                                path.lineTo(0f + (float) halfDotSizePos, realRectangleH);
                                path.lineTo(0f + (float) halfDotSizePos, halfDotSizePos);
                                blockCanvas.drawPath(path, mPaint);

                            } else {
                                // 移动画笔到指定位置
                                path.moveTo(0f, (float) halfDotSizePos);
                                // 绘制直线
                                path.lineTo(blockWidth + 0f, (float) halfDotSizePos);
                                // A plain line is always horizontal across the block width; any
                                // other direction comes only from the block and page rotations
                                // applied afterwards.
                                blockCanvas.drawPath(path, mPaint);
                            }
                        } catch (Exception e) {
                            System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                        }
                    }

                    //如果是图片
                    if (block.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        //图片画笔
                        Paint mPaint = new Paint();
                        // This Paint is used only for drawBitmap, so its stroke width has no
                        // effect on the result.
                        mPaint.setStrokeWidth(1f); //绘制图片所以固定值
                        mPaint.setAntiAlias(true);
                        mPaint.setStyle(Paint.Style.FILL);
                        //图片未成功绘制时跳过该块
                        boolean isDrawn = false;
                        // If there is no bitmap, the copy fails or drawing throws, isDrawn stays
                        // false and the continue below skips rotating and compositing this block.
                        if (block.getBitmap() != null) {
                            // The image is drawn from a mutable ARGB_8888 copy, and only that copy
                            // is recycled in the finally block.
                            Bitmap bitm = block.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                            if (bitm != null) {
                                //块内部显示图片缩放
                                try {
                                    //缩放后居中绘制到块画布上
                                    Matrix matrix = new Matrix();
                                    //矩阵缩小比例，并不完全铺满整个画布，需要平移原点/倍数，然后重新设置缩放值(效果相当于缩小图像并平移至中间)
                                    float scale = 1.0f / block.getImageScaleMultiple();
                                    // The image is scaled by 1/multiple and centred in the block.
                                    // Example: a 200x100 image with multiple 2 in a 120x60 block
                                    // is drawn at 100x50 with dx = 10 and dy = 5. An image larger
                                    // than the block gives negative offsets, and its edges are
                                    // clipped.
                                    matrix.postScale(scale, scale);
                                    float maxYdev = blockHeight - (bitm.getHeight() / block.getImageScaleMultiple());
                                    float dx = (blockWidth - (bitm.getWidth() / block.getImageScaleMultiple())) / 2;
                                    float dy = maxYdev / 2;
                                    matrix.postTranslate(dx, dy);
                                    // 使用矩阵来画
                                    blockCanvas.drawBitmap(bitm, matrix, mPaint);
                                    // 恢复原始矩阵
                                    matrix.postTranslate(-dx, -dy);
                                    isDrawn = true;
                                } catch (Exception ex) {
                                    System.out.println("重写图像至图片异常，原因：" + ex.toString());
                                } finally {
                                    if (!bitm.isRecycled()) {
                                        bitm.recycle();
                                    }
                                }
                            }
                        }
                        if (!isDrawn) {
                            continue;
                        }
                    }


                    //块内元素绘制完成， 重新设置旋转角度回去
                    Matrix matrix = new Matrix();
                    // The finished block is rotated by its own angle about its centre, and
                    // createBitmap sizes the result to the rotated bounds. Example: at 90 degrees
                    // a 120x60 bitmap becomes 60x120.
                    matrix.setRotate(fixBlockRot,
                            blockBitmap.getWidth() / 2, blockBitmap.getHeight() / 2);
                    blockBitmap = Bitmap.createBitmap(
                            blockBitmap, 0, 0,
                            blockBitmap.getWidth(), blockBitmap.getHeight(),
                            matrix, false);

                    //判断块与背景重叠部分
                    Rect pageRect = new Rect(0, 0, tmpWidth, tmpHeight);
                    // The block rectangle is placed in unrotated page coordinates; its fourth
                    // value, paintRealLeft, is the bottom edge (paintTop plus the bitmap height).
                    int paintRealRight = paintLeft + blockBitmap.getWidth();
                    int paintRealLeft = paintTop + blockBitmap.getHeight();
                    Rect blockRect = new Rect(paintLeft, paintTop, paintRealRight, paintRealLeft);
                    // Only the part of the block overlapping the page is kept. Example: on a
                    // 208x400 page, a 60x30 block at (-10,5) is clipped to (0,5,50,35).
                    Rect newBlockRect = getNewBlockRect(pageRect, blockRect);

                    if (!newBlockRect.isEmpty()) {
                        //重叠部分不为空
                        Bitmap clipBlockBitmap = Bitmap.createBitmap(blockBitmap, newBlockRect.left - paintLeft, newBlockRect.top - paintTop, newBlockRect.width(), newBlockRect.height(), null, false);

                        if (!blockBitmap.isRecycled()) {
                            blockBitmap.recycle();
                        }

                        //直接在块已完成的生成位图上叠加背景旋转角度
                        Matrix pmatrix = new Matrix();
                        // The clipped piece is rotated by the page turn so it matches the page
                        // canvas, which was rotated the same way earlier.
                        pmatrix.setRotate(needRotation * 90,
                                clipBlockBitmap.getWidth() / 2, clipBlockBitmap.getHeight() / 2);
                        blockBitmap = Bitmap.createBitmap(
                                clipBlockBitmap, 0, 0,
                                clipBlockBitmap.getWidth(), clipBlockBitmap.getHeight(),
                                pmatrix, false);

                        // These are four candidate top-left points, one per page turn, built from
                        // the clamped left and top and from the gaps left to the right and bottom.
                        // Example: on a 208x400 page with the clip (0,5,50,35), left_top is (0,5),
                        // right_bottom is (158,365), bottom_left is (365,0) and top_right is
                        // (5,158).
                        int[] left_top = new int[]{ //左，上都大于0则保持不动，有一个小于0则为0
                                paintLeft < 0 ? 0 : paintLeft,
                                paintTop < 0 ? 0 : paintTop,
                        };
                        int[] top_right = new int[]{
                                paintTop < 0 ? 0 : paintTop,
                                tmpWidth - (paintLeft < 0 ? 0 : paintLeft) - newBlockRect.width(),
                        };
                        int[] right_bottom = new int[]{
                                tmpWidth - (paintLeft < 0 ? 0
                                        : paintLeft) - newBlockRect.width(),
                                tmpHeight - (paintTop < 0 ? 0
                                        : paintTop) - newBlockRect.height(),
                        };
                        int[] bottom_left = new int[]{
                                tmpHeight - (paintTop < 0 ? 0
                                        : paintTop) - newBlockRect.height(),
                                paintLeft < 0 ? 0
                                        : paintLeft,
                        };


                        Point drawStartPoint = new Point(0, 0);
                        // The page turn picks the candidate whose gaps map the unrotated offset
                        // onto the rotated page. Turn 2 mirrors both gaps, while turns 1 and 3
                        // swap the axes.
                        switch (needRotation) {
                            case 1:
                                drawStartPoint.x = bottom_left[0];
                                drawStartPoint.y = bottom_left[1];
                                break;
                            case 2:
                                drawStartPoint.x = right_bottom[0];
                                drawStartPoint.y = right_bottom[1];
                                break;
                            case 3:
                                drawStartPoint.x = top_right[0];
                                drawStartPoint.y = top_right[1];
                                break;
                            default:
                                drawStartPoint.x = left_top[0];
                                drawStartPoint.y = left_top[1];
                                break;
                        }
                        // Negative coordinates are clamped to 0 so the piece is never drawn above
                        // or left of the page.
                        if (drawStartPoint.x < 0) {
                            drawStartPoint.x = 0;
                        }
                        if (drawStartPoint.y < 0) {
                            drawStartPoint.y = 0;
                        }

                        //将新块绘制到背景画布（块已经是重写之后的）
                        paintTmpCanvas.drawBitmap(blockBitmap,
                                drawStartPoint.x,
                                drawStartPoint.y,
                                null);

                        // Each composited block is passed to saveDebugImage under a 1-based name
                        // such as block_1.
                        ixvodorPrinterManager.getInstance().saveDebugImage(blockBitmap, "block_" + (i + 1));
                    }

                    //释放
                    if (!blockBitmap.isRecycled()) {
                        // Releases the rotated block bitmap once it has been composited, or once
                        // it is known not to overlap the page.
                        blockBitmap.recycle();
                    }


                }
            }

            // The final page is exactly labelBitsWidth (printWidthByte × 8) columns wide and keeps
            // the height of the rotated page.
            Bitmap pageBackgroundBitmap = Bitmap.createBitmap(labelBitsWidth, pageBackgroundBitmapTmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas pcavans = new Canvas(pageBackgroundBitmap);

            pcavans.drawColor(Color.TRANSPARENT);
            //开启抗锯齿和位图过滤
            pcavans.setDrawFilter(pdf);
            //先写入背景
            int pagePaintLeft = (pageBackgroundBitmap.getWidth() - pageBackgroundBitmapTmp.getWidth()) / 2;
            if (pagePaintLeft >= 0) {
                pcavans.drawBitmap(pageBackgroundBitmapTmp, pagePaintLeft, 0, null);
            } else {
                //去除左右2边内容
                Rect newImageRect = new Rect(
                        Math.abs(pagePaintLeft), //去除左边
                        0,
                        pageBackgroundBitmapTmp.getWidth() - Math.abs(pagePaintLeft), //右边
                        pageBackgroundBitmap.getHeight()
                );
                pcavans.drawBitmap(pageBackgroundBitmapTmp, newImageRect, new Rect(0, 0, pageBackgroundBitmap.getWidth(), pageBackgroundBitmap.getHeight()), null);
            }

            // The rotated working page is no longer needed once it has been copied onto the
            // print-width page.
            if (pageBackgroundBitmapTmp != null && !pageBackgroundBitmapTmp.isRecycled()) {
                pageBackgroundBitmapTmp.recycle();
            }

            // Only one page is added, but the loop below packs every bitmap in the list the same
            // way.
            bitmapList.add(pageBackgroundBitmap);

            //生成打印内容
            for (int bId = 0; bId < bitmapList.size(); bId++) {
                Bitmap b = bitmapList.get(bId);
                ixvodorPrinterManager.getInstance().saveDebugImage(b, "label_" + (bId + 1)); //单独保存debug图片
                // The packed area is capped at labelBitsWidth columns and labelBitsHeight rows.
                // Example: with no page turn and tmpHeight 400, 400 rows are packed.
                int qIndex_width = b.getWidth() > labelBitsWidth ? labelBitsWidth : b.getWidth();
                int qIndex_height = b.getHeight() > labelBitsHeight ? labelBitsHeight : b.getHeight();

                //分包
                int Width = qIndex_width / 8;
                // Bytes per row round up, so 384 columns give 48 and 203 columns would give 26.
                if (qIndex_width % 8 > 0) {
                    Width += 1;
                }

                //计算每包可容纳高度
                int pcbHeight = ixvodorPrinterManager.getInstance().MathFloat(((32 * 1024) / 2f) / Width);
                //设置切割块数量
                int blockNum = qIndex_height / pcbHeight;
                // Strips are counted with ceiling division. Example: 400 rows with strips of 341
                // give 1 full strip plus a remainder, so 2 strips.
                if (qIndex_height % pcbHeight > 0) {
                    blockNum++;
                }
                for (int blockIndex = 0; blockIndex < blockNum; blockIndex++) {
                    // The last strip takes whatever rows remain: 400 - 341 = 59.
                    int block_height = (blockIndex == (blockNum - 1)) ? (qIndex_height - (blockIndex * pcbHeight)) : pcbHeight;
                    int index_top = (blockIndex * pcbHeight);
                    //当前内容块
                    Bitmap blockCanvas = Bitmap.createBitmap(b, 0, index_top, qIndex_width, block_height);
                    //创建每位位图数据所需的16进制：当前块可容纳位图大小
                    byte[] dataBitsByte = new byte[Width * block_height];
                    //创建每位位图内容所需的像素点表：当前块位图的像素点表
                    int[] pixels = new int[qIndex_width * block_height];
                    //读取此位图的像素点表，并存到上述数组内
                    blockCanvas.getPixels(pixels, 0, qIndex_width, 0, 0, qIndex_width, blockCanvas.getHeight());

                    // dotConvertValue is a per-channel threshold: each of R, G and B at or above
                    // it becomes 255, and below it becomes 0.
                    int convalue = ixvodorPrinterManager.dotConvertValue;
                    //按照标签宽度重绘
                    StringBuilder sb = new StringBuilder();
                    // Pixels are collected as '0' and '1' characters and parsed in groups of 8, so
                    // the leftmost pixel of each group becomes the most significant bit of its
                    // byte.
                    for (int rindex = 0; rindex < block_height; rindex++) {
                        for (int cindex = 0; cindex < qIndex_width; cindex++) {
                            int inx = rindex * qIndex_width + cindex;
                            if (inx > pixels.length) {
                                break;
                            }
                            // The signed shift sign-extends A, but the mask applied when it is
                            // written back keeps only the alpha byte. Example: 0xFF808080 with a
                            // threshold of 128 becomes 0xFFFFFFFF, which is WHITE, so it is not
                            // printed.
                            int ARGB = pixels[inx];
                            int A = (ARGB & 0xff000000) >> 24;
                            int R = (ARGB & 0x00ff0000) >> 16;
                            int G = (ARGB & 0x0000ff00) >> 8;
                            int B = ARGB & 0x000000ff;
                            int tmpcodertmp = 0x00000000;
                            tmpcodertmp |= (A << 24) & 0xff000000;
                            tmpcodertmp |= (R >= convalue ? 255 : 0) << 16 & 0x00ff0000;
                            tmpcodertmp |= (G >= convalue ? 255 : 0) << 8 & 0x0000ff00;
                            tmpcodertmp |= (B >= convalue ? 255 : 0) & 0x000000ff;

                            //透明和白色不打印
                            if (tmpcodertmp != Color.TRANSPARENT && tmpcodertmp != Color.WHITE) {
                                sb.append("1");
                            } else {
                                sb.append("0");
                            }

                            // At the end of a row a partial group is padded with zeros. Example: a
                            // width of 203 leaves 3 bits in the last group, so 5 zeros are
                            // appended.
                            if (cindex == qIndex_width - 1 && sb.length() < 8) { //如果是这一行最后列坐标数据，并发现数据不足8位，则补足
                                int valueIndex = 8 - sb.length();
                                for (int vindex = 0; vindex < valueIndex; vindex++) {
                                    sb.append("0");
                                }
                            }
                            if (sb.length() == 8) {
                                int aIndex = Integer.parseInt(sb.toString(), 2);
                                //相差的值
                                float def_is_yu = ((float) ((cindex + 7) / 8)) * 8;

                                int i_offset_x = ((int) ((def_is_yu + 1)) / 8) - 1;
                                // Row rindex starts Width bytes after the previous row, so the
                                // buffer holds the rows back to back.
                                int tmp_write_index = i_offset_x + (Width * rindex);//下标
                                dataBitsByte[tmp_write_index] = (byte) (aIndex & 0xFF);

                                //每两个字节交换顺序
                                if ((tmp_write_index + 1) % 2 == 0) {
                                    byte tmp = dataBitsByte[tmp_write_index - 1];
                                    dataBitsByte[tmp_write_index - 1] = dataBitsByte[tmp_write_index];
                                    dataBitsByte[tmp_write_index] = tmp;
                                }

                                // A fresh builder starts the next group of 8 pixels.
                                sb = new StringBuilder();
                            }
                        }
                    }

                    //处理完成位图数据后，计算块大小和初始坐标，并另存
                    ixvodorPrinterByteArrayHelper bd = new ixvodorPrinterByteArrayHelper();
                    // Each record stores the strip's width, height and top offset within the page;
                    // left is always 0.
                    bd.setWidth(qIndex_width);
                    bd.setHeight(block_height);
                    bd.setLeft(0);
                    bd.setTop(index_top);

                    byte[] data = dataBitsByte;
                    // The packed strip is compressed with minilzo's LZO1X, and only the compressed
                    // bytes are stored.
                    byte[] bytes = LZOUtil.lzo1xCompress(data);
                    //设置块压缩后的结果数组
                    bd.setByteArray(bytes);
                    printer_info.add(bd);

                    //释放整块内存
                    if (!blockCanvas.isRecycled()) {
                        blockCanvas.recycle();
                    }
                }

                //释放内存
                if (b != null && !b.isRecycled()) {
                    // The page bitmap is freed after packing, so the recycle check further down
                    // finds it already recycled and does nothing.
                    b.recycle();
                }
            }
            //清空所有块
            bitmapList.clear();

            // On success the caller's background bitmap is recycled and cleared on param, so that
            // param no longer carries its background after this call.
            if (param.getBackground() != null) {
                if (!param.getBackground().isRecycled()) {
                    param.getBackground().recycle();
                    param.setBackground(null);
                }
            }
            if (pageBackgroundBitmap != null && !pageBackgroundBitmap.isRecycled()) {
                pageBackgroundBitmap.recycle();
            }

            // The records are in strip order, from the top of the page downward.
            return printer_info;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }
        return null;
    }


    /**
     * 获取块在模板中的区域
     *
     * @param templateRect 模板的区域
     * @param blockRect    块的区域
     * @return 块在模板内的区域对象
     */
    private Rect getNewBlockRect(Rect templateRect, Rect blockRect) {
        // Returns an all-zero (empty) rect when either input is empty. setIntersect leaves the
        // rect untouched when there is no overlap, so a block outside the page also yields an
        // empty rect and the caller skips it; exceptions are printed and yield the same empty
        // rect.
        Rect intersectRect = new Rect(0, 0, 0, 0);

        try {
            if (templateRect.isEmpty()) {
                return intersectRect;
            }
            if (blockRect.isEmpty()) {
                return intersectRect;
            }

            intersectRect.setIntersect(templateRect, blockRect);

        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return intersectRect;
    }

}
