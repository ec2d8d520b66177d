/*
 * Renders a label description into a one-bit dot image and packs it into LZO-compressed byte
 * chunks for the P31 printer. getDotArrayFromPixelsForP31 first builds a label canvas, either
 * blank or from a background, and turns it by the label's quarter-turn angle. It then draws each
 * block into its own scaled bitmap and turns that by the block's own rotation. Each block is
 * cropped to the label, turned by the label angle and pasted at the matching spot on the turned
 * canvas. The finished canvas is widened to the printer's dot width, thresholded to one bit per
 * pixel, cut into row groups of at most 2048 bytes, and compressed. getNewBlockRect supplies the
 * crop rectangle, and the static verticalScale field keeps the scale from the latest call.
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
 * 该类专门用于P31打印机，生成点阵数据
 */
public class CreateP31DotArray {

    /**
     * Created lazily and shared. It is volatile so that the double-checked lock in getInstance
     * hands other threads a fully built object.
     */
    private static volatile CreateP31DotArray instance;

    /**
     * The unsynchronized null check skips the class lock once the instance exists. The second
     * check inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static CreateP31DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP31DotArray.class) {
                if (instance == null) {
                    instance = new CreateP31DotArray();
                }
            }
        }
        return instance;
    }

    // 数据组合
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP31(
            ixvodorPrinterLabelParamHelper labelParamHelper, int bitmapWidth, int bitmapHeight, int angle,
            float horizontalScale, float verticalScale, int printerWidthSize) {
        // Returns one helper per row group, from top to bottom, or null if any step throws. angle
        // counts clockwise quarter turns, and 1 and 3 swap width and height. The two scales map
        // block units to dots, and printerWidthSize is the printer width in bytes.
        try {
            // This only stores the value in the shared static field. Inside this method the
            // parameter shadows the field, so every later use reads the argument.
            CreateP31DotArray.verticalScale = verticalScale;

            ArrayList<ixvodorPrinterByteArrayHelper> byteArrayHelperList = new ArrayList<>();
            ArrayList<Bitmap> bitmapList = new ArrayList<>();
            // Printer width in bytes times 8 gives dots; for example, 48 bytes is 384 dots.
            int printWidth = printerWidthSize * 8;

            //纸张长宽
            int labelScreenWidth = 0;
            int labelScreenHeight = 0;
            //旋转后的纸张高度
            int labelPrintHeight = 0;
            // Quarter turns 1 and 3 lay the label sideways, so its width takes the vertical scale
            // and its height the horizontal one. The height becomes the print width after turning,
            // so it is padded to whole bytes: 203 becomes 208, and anything under 8 becomes 8.
            if (angle == 1 || angle == 3) {
                labelScreenWidth = ixvodorPrinterManager.getInstance().MathFloat(bitmapWidth * verticalScale);
                labelScreenHeight = ixvodorPrinterManager.getInstance().MathFloat(bitmapHeight * horizontalScale);

                if (labelScreenHeight < 8) {
                    labelScreenHeight = 8;
                } else {
                    if (labelScreenHeight % 8 > 0) {
                        labelScreenHeight += (8 - labelScreenHeight % 8);
                    }
                }
                // After the sideways turn, the unturned width becomes the printed length in rows.
                labelPrintHeight = labelScreenWidth;
            } else {
                labelScreenWidth = ixvodorPrinterManager.getInstance().MathFloat(bitmapWidth * horizontalScale);
                labelScreenHeight = ixvodorPrinterManager.getInstance().MathFloat(bitmapHeight * verticalScale);

                // Unturned labels print across their width, so the width is padded up to a
                // multiple of 8 with a floor of 8.
                if (labelScreenWidth < 8) {
                    labelScreenWidth = 8;
                } else {
                    if (labelScreenWidth % 8 > 0) {
                        labelScreenWidth += (8 - labelScreenWidth % 8);
                    }
                }
                labelPrintHeight = labelScreenHeight;
            }

            //抗锯齿
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //纸张背景BMP(纸张的宽和高度，如果为打印数据打印，位图为白色背景)
            Bitmap bitmap = null;
            // A supplied background is stretched, without filtering, to the label size; otherwise
            // a blank ARGB bitmap is used.
            if (labelParamHelper.getBackground() != null) {
                bitmap = Bitmap.createScaledBitmap(labelParamHelper.getBackground(), labelScreenWidth,
                        labelScreenHeight, false);
            } else {
                bitmap = Bitmap.createBitmap(labelScreenWidth, labelScreenHeight, Bitmap.Config.ARGB_8888);
            }
            //旋转(以宽度的一半为轴心顺时针旋转)
            Matrix m = new Matrix();
            // Turns the canvas by angle*90 about its centre. For turns 1 and 3 the result has
            // swapped sides, so the canvas is labelScreenHeight wide and labelScreenWidth tall,
            // and all later pasting uses that turned frame.
            m.setRotate(angle * 90, (bitmap.getWidth() / 2), bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

            //画布
            Canvas c = new Canvas(bitmap);

            //改变画布背景颜色为白色
            if (labelParamHelper.getBackground() == null) {
                // Fills white only when there is no background. Drawing transparent with the
                // default source-over mode leaves background pixels unchanged.
                c.drawColor(Color.WHITE);
            } else {
                c.drawColor(Color.TRANSPARENT);
            }
            c.setDrawFilter(pfd);

            //开始画块
            for (int i = 0; i < labelParamHelper.getBlockParamList().size(); i++) {

                //块的参数
                ixvodorPrinterBlockParamHelper blockParamHelper = labelParamHelper.getBlockParamList().get(i);

                //画笔
                Paint paint = blockParamHelper.getPaint();
                float angleFloat = blockParamHelper.getRotation();
                // Java's remainder keeps the sign, so 450 becomes 90 but -90 stays -90.
                angleFloat = angleFloat % 360;

                //块尺寸
                float blockPWidth = blockParamHelper.getWidth();
                float blockPHeight = blockParamHelper.getHeight();
                //块的左上角XY X Y
                float blockPLeft = blockParamHelper.getLeft();
                float blockPTop = blockParamHelper.getTop();

                //处理ViewTypeEnum.text文本块
                if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    if (blockParamHelper.getBlockTextParamList() == null
                    ) {
                        continue;
                    }
                    for (String s : blockParamHelper.getBlockTextParamList()) {
                        float[] array;
                        //是否为竖排版文字
                        array = ixvodorPrinterManager.getPaintMeasureTextSize(s, blockParamHelper.isVerticalText(), paint);

                        // A text block grows to its widest measured line (index 0 of the returned
                        // pair), so the block bitmap is wide enough for every line.
                        blockPWidth = Math.max(blockPWidth, array[0]);
                    }
                }

                //块的左上角XY X Y
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockPLeft);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockPTop);

                //块尺寸
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockPWidth);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockPHeight);

                //缩放回到之前块的实际宽高
                if (angle == 1 || angle == 3) {
                    // The block origin is scaled with the same axis pairing as the label, so
                    // sideways labels use the vertical scale for x.
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * horizontalScale);
                } else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * horizontalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }

                // The label turn plus the block turn decides which scale goes to which block axis.
                // For example, angle 1 with a 0-degree block gives 90, so the width takes the
                // vertical scale. A result of -90 matches neither 90 nor 270.
                float resultAngle = angle * 90 + angleFloat;
                resultAngle = resultAngle % 360;

                //缩放后的块尺寸
                int blockScaleWidth;
                int blockScaleHeight;
                if (resultAngle == 90 || resultAngle == 270) {
                    blockScaleWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    blockScaleHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * horizontalScale);
                } else {
                    blockScaleWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * horizontalScale);
                    blockScaleHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }
                // Blocks that scale to no pixels are dropped, which also keeps Bitmap.createBitmap
                // from getting a zero or negative size.
                if (blockScaleWidth <= 0 || blockScaleHeight <= 0) {
                    continue;
                }

                //转换为块
                Bitmap blockBitmap = Bitmap.createBitmap(blockScaleWidth, blockScaleHeight, Bitmap.Config.ARGB_8888);
                Canvas blockCanvas = new Canvas(blockBitmap);
                blockCanvas.drawColor(Color.TRANSPARENT);

                // The canvas scale lets content be drawn in unscaled block units while the bitmap
                // already has the scaled size.
                if (resultAngle == 90 || resultAngle == 270) {
                    blockCanvas.scale(verticalScale, horizontalScale);
                } else {
                    blockCanvas.scale(horizontalScale, verticalScale);
                }

                //如果是Text处理事件，平滑就要去掉
                if (blockParamHelper.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    // Text gets no smoothing filter. The text path below also turns off
                    // anti-aliasing and dithering on the block's own paint, and those settings
                    // stay on that paint afterwards.
                    blockCanvas.setDrawFilter(pfd);
                }

                try {
                    if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        //渲染TEXT
                        String[] blockTextParamList = blockParamHelper.getBlockTextParamList();
                        if (blockTextParamList == null) {
                            continue;
                        }

                        //关闭锯齿
                        paint.setAntiAlias(false);
                        paint.setDither(false);

                        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                        // Lines that fit = block height divided by the first line's measured
                        // height (index 1), rounded and clamped to the range 1 to the number of
                        // strings. For example, 60 / 20 gives 3, cut to 2 if only two strings
                        // exist.
                        int lineCount = Math.round(blockHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParamHelper.getBlockTextParamList()[0], blockParamHelper.isVerticalText(), paint)[1]);
                        if (lineCount < 1) {
                            lineCount = 1;
                        }
                        if (lineCount > blockParamHelper.getBlockTextParamList().length) {
                            lineCount = blockParamHelper.getBlockTextParamList().length;
                        }
                        // Each line gets an equal slot of blockHeight / lineCount rows (integer
                        // division). The baseline below centres glyphs in that slot: with a slot
                        // of 20, ascent -15 and descent 4, it is 10 + 5.5 = 15.5.
                        Rect bounds = new Rect(0, 0, blockWidth, (blockHeight / lineCount));

                        //渲染一行
                        float baseliney = (float) (bounds.height() / 2) - ((fontMetrics.ascent + fontMetrics.descent) / 2);

                        //具体行位置
                        float currentHeight = 0;
                        float currentWidth = 0;

                        //开始绘画
                        for (int s = 0; s < lineCount; s++) {

                            //处理字符串
                            String realString = blockParamHelper.getBlockTextParamList()[s];

                            // A null line is skipped without advancing currentHeight, so the next
                            // line moves up into its slot.
                            if (realString == null) {
                                continue;
                            }

                            if (!blockParamHelper.isVerticalText()) {
                                //处理处理斜体而导致宽高不一致的问题
                                float sloap = 0;
                                // Skewed text leans sideways by tan(|skew|) times the slot height.
                                // Centre and right anchors are pulled left by half or all of that
                                // lean.
                                if (paint.getTextSkewX() != 0) {
                                    sloap = (float) Math.tan(Math.abs(paint.getTextSkewX())) * (float) bounds.height();
                                }

                                //根据内容区域匹配文字位置
                                switch (blockParamHelper.getPaintTextAlign()) {
                                    case CENTER:
                                        currentWidth = (float) (blockWidth / 2) - (sloap / 2);
                                        break;
                                    case RIGHT:
                                        currentWidth = (float) (blockWidth) - (sloap);
                                        break;
                                    default:
                                        currentWidth = 0;
                                        break;
                                }

                                blockCanvas.drawText(realString, currentWidth, baseliney + currentHeight, paint);

                                //显示下划线
                                if (blockParamHelper.getPaintTextUnderLine()) {
                                    // The underline uses a new default paint 2 px wide, drawn 2 px
                                    // above the bottom of the line slot. Its start moves back by
                                    // half or the full text width for centre or right anchors, so
                                    // it spans the drawn text.
                                    Paint underLinePayLineWidthP = new Paint();
                                    underLinePayLineWidthP.setStrokeWidth(2);

                                    float currentUnderLineHeight = bounds.height() + currentHeight - 2;

                                    float startW = 0;
                                    switch (blockParamHelper.getPaintTextAlign()) {
                                        case CENTER:
                                            startW = currentWidth - (paint.measureText(realString) / 2);
                                            break;
                                        case RIGHT:
                                            startW = currentWidth - paint.measureText(realString);
                                            break;
                                        default:
                                            startW = currentWidth;
                                            break;
                                    }

                                    blockCanvas.drawLine(startW, currentUnderLineHeight, startW + paint.measureText(realString), currentUnderLineHeight, underLinePayLineWidthP);
                                }
                            } else {
                                //竖排文字逐字绘制
                                Paint.Align textAlign = blockParamHelper.getPaintTextAlign();
                                float alignOffset = 0;
                                // Vertical text is drawn left-anchored, and the alignment becomes
                                // an offset from the measured width instead. For a block 100 wide
                                // and text 40 wide, centre gives 30 and right gives 60. The
                                // paint's own alignment is put back after the line.
                                if (textAlign != Paint.Align.LEFT) {
                                    paint.setTextAlign(Paint.Align.LEFT);
                                    if (textAlign == Paint.Align.CENTER) {
                                        alignOffset = (blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(realString, blockParamHelper.isVerticalText(), paint)[0]) / 2;
                                    } else {
                                        alignOffset = blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(realString, blockParamHelper.isVerticalText(), paint)[0];
                                    }
                                }
                                // save and restore keep the -90 turn and the slot and alignment
                                // shift from carrying over to later lines.
                                blockCanvas.save();
                                blockCanvas.rotate(-90, currentWidth, currentHeight);
                                blockCanvas.translate(-bounds.height(), alignOffset);
                                float charOffset = 0;
                                for (int charIndex = 0; charIndex < realString.length(); charIndex++) {
                                    char word = realString.charAt(charIndex);
                                    // Index 0 is the character's size along the column and index 1
                                    // its size across it. The baseline centres each glyph within
                                    // its own index-0 size.
                                    float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(word, blockParamHelper.isVerticalText(), paint);
                                    baseliney = fontSize[0] / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
                                    float charTop = currentHeight + charOffset;
                                    blockCanvas.drawText(String.valueOf(word), currentWidth, charTop + baseliney, paint);

                                    //显示下划线
                                    if (blockParamHelper.getPaintTextUnderLine()) {
                                        Paint underLinePaint = new Paint();
                                        underLinePaint.setStrokeWidth(2);
                                        float startX = currentWidth;
                                        float endX = fontSize[1];
                                        // For a block turned 180 degrees, the underline runs from
                                        // currentWidth plus the character size back to
                                        // currentWidth.
                                        if (angleFloat == 180) {
                                            startX = currentWidth + fontSize[1];
                                            endX = currentWidth;
                                        }
                                        blockCanvas.drawLine(startX, charTop + fontSize[0] - 2, endX, charTop + fontSize[0] - 2, underLinePaint);
                                    }
                                    // Characters stack one after another along the column by their
                                    // measured size.
                                    charOffset += fontSize[0];
                                }
                                blockCanvas.restore();
                                paint.setTextAlign(textAlign);
                            }
                            // Moves to the next slot after every drawn line, horizontal or
                            // vertical.
                            currentHeight += bounds.height();
                        }
                    }
                } catch (Exception e) {
                    // A rendering failure is only logged; the block bitmap, possibly part-drawn,
                    // still goes on to be placed.
                    System.out.println("重写文本至图片异常，原因：" + e.toString());
                }

                //画线、线框
                if (blockParamHelper.getViewType().toString().endsWith("line")) {
                    try {
                        Paint p = new Paint();
                        //设置线宽
                        p.setStrokeWidth(blockParamHelper.getLineWidth());
                        p.setAntiAlias(true);
                        p.setStyle(Paint.Style.STROKE);

                        //画线
                        float lineWidthHalf = (float) blockParamHelper.getLineWidth() / 2;

                        Path path = new Path();

                        if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {

                            //线框线宽的一半代表，四边线从块到外还有线宽的一半，所以这里需要减去
                            int blockWidthStoke = ixvodorPrinterManager.getInstance().MathFloat(blockPWidth + 0 - lineWidthHalf);
                            // Both sizes come to the block size minus half the line width. For
                            // example, width 100, height 50 and line width 4 give a path through
                            // (0,2), (98,2), (98,48), (2,48), (2,2).
                            int blockHeightStoke = ixvodorPrinterManager.getInstance().MathFloat(blockPHeight + lineWidthHalf - lineWidthHalf * 2);

                            path.moveTo(0, lineWidthHalf);
                            path.lineTo(blockWidthStoke, lineWidthHalf);
                            path.lineTo(blockWidthStoke, blockHeightStoke);
                            path.lineTo(0 + lineWidthHalf, blockHeightStoke);
                            path.lineTo(0 + lineWidthHalf, lineWidthHalf);
                        } else {
                            // A plain line runs the full block width at y equal to half the
                            // stroke, so its top edge sits at 0.
                            path.moveTo(0, lineWidthHalf);
                            path.lineTo(0 + blockWidth, lineWidthHalf);
                        }
                        blockCanvas.drawPath(path, p);
                    } catch (Exception e) {
                        System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                    }
                }

                //绘制图片块
                if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    boolean isImaging = false;
                    Paint p = new Paint();
                    p.setStrokeWidth(1);
                    p.setAntiAlias(true);
                    p.setStyle(Paint.Style.FILL);


                    // A missing or uncopyable image drops the whole block.
                    if (blockParamHelper.getBitmap() == null) {
                        continue;
                    }
                    // Drawing from a mutable ARGB copy lets the finally block recycle it without
                    // touching the block's own bitmap.
                    Bitmap bitmapCache = blockParamHelper.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                    if (bitmapCache == null) {
                        continue;
                    }
                    try {
                        Matrix matrix = new Matrix();
                        // The image is shrunk by imageScaleMultiple and centred. For example, a
                        // 300-wide image with multiple 3 in a 100-wide block becomes 100 wide with
                        // an offset of 0.
                        matrix.postScale(1.0f / blockParamHelper.getImageScaleMultiple(), 1.0f / blockParamHelper.getImageScaleMultiple());
                        float centerDx = (blockWidth - (bitmapCache.getWidth() / blockParamHelper.getImageScaleMultiple())) / 2;
                        float centerDy = (blockHeight - (bitmapCache.getHeight() / blockParamHelper.getImageScaleMultiple())) / 2;
                        matrix.postTranslate(centerDx, centerDy);
                        blockCanvas.drawBitmap(bitmapCache, matrix, p);
                        matrix.postTranslate(-centerDx, -centerDy);
                        isImaging = true;
                    } catch (Exception e) {
                        System.out.println("重写图像至图片异常，原因：" + e.toString());
                    } finally {
                        if (!bitmapCache.isRecycled()) {
                            bitmapCache.recycle();
                        }
                    }

                    // If drawing failed, the block is skipped rather than placed empty.
                    if (!isImaging) {
                        continue;
                    }
                }

                //旋转(以宽度的一半为轴心顺时针旋转)
                m = new Matrix();
                // Turns the block about its centre by its own angle. For angles that are not
                // multiples of 90, the bitmap grows to the turned bounding box, and that is the
                // size placed below.
                m.setRotate(angleFloat, (blockBitmap.getWidth() / 2), blockBitmap.getHeight() / 2);
                blockBitmap = Bitmap.createBitmap(blockBitmap, 0, 0, blockBitmap.getWidth(), blockBitmap.getHeight(), m, false);

                //设置块的实际位置
                // 做裁剪处理，取与标签的相交点
                Rect labelRect = new Rect(0, 0, labelScreenWidth, labelScreenHeight);
                // The placed rectangle uses the turned bitmap's size from the scaled origin, in
                // the unturned label frame.
                int blockRight = blockBitmap.getWidth() + blockLeft;
                int blockBottom = blockBitmap.getHeight() + blockTop;
                Rect blockRect = new Rect(blockLeft, blockTop, blockRight, blockBottom);
                // 获取blcok在标签中的区域
                Rect newRect = getNewBlockRect(labelRect, blockRect);
                // No overlap with the label leaves nothing to draw, so the bitmap is freed and the
                // block skipped.
                if (newRect.isEmpty()) {
                    // blcok 不存在标签中，做回收处理
                    if (!blockBitmap.isRecycled()) {
                        blockBitmap.recycle();
                    }
                    continue;
                }
                // 块的图片做裁剪处理
                Bitmap blockBitmap1 = Bitmap.createBitmap(blockBitmap,
                        newRect.left - blockLeft,
                        newRect.top - blockTop,
                        newRect.width(),
                        newRect.height(),
                        null,
                        false);
                // The crop offset is nonzero only where the block starts above or left of the
                // label; for example, left -10 trims its first 10 columns. The uncropped bitmap is
                // then freed.
                if (blockBitmap != null && !blockBitmap.isRecycled()) {
                    blockBitmap.recycle();
                }

                //再次旋转(以宽度的一半为轴心顺时针旋转)
                Matrix m1 = new Matrix();
                // The cropped piece is turned by the label's quarter turns so it matches the
                // already turned canvas.
                m1.setRotate(angle * 90, (blockBitmap1.getWidth() / 2), blockBitmap1.getHeight() / 2);
                Bitmap blockBitmap2 = Bitmap.createBitmap(blockBitmap1, 0, 0, blockBitmap1.getWidth(), blockBitmap1.getHeight(), m1, false);

                int[] originRot0 = new int[]{blockLeft, blockTop};
                if (blockLeft < 0) {
                    originRot0[0] = 0;
                }
                if (blockTop < 0) {
                    originRot0[1] = 0;
                }
                // Turn 1 uses originRot270, that is (H - y - h, x). Turn 2 uses (W - x - w, H - y
                // - h), turn 3 uses originRot90, (y, W - x - w), and other values keep (x, y).
                // Negative x or y counts as 0 because cropping already trimmed that part. Example:
                // turn 1 with H 240, y 20, crop height 50 and x 30 lands at (170, 30).
                int[] originRot90 = new int[]{blockTop < 0 ? 0 : blockTop, labelScreenWidth - (blockLeft < 0 ? 0 : blockLeft) - newRect.width()};
                int[] originRot180 = new int[]{labelScreenWidth - (blockLeft < 0 ? 0 : blockLeft) - newRect.width(), labelScreenHeight - (blockTop < 0 ? 0 : blockTop) - newRect.height()};
                int[] originRot270 = new int[]{labelScreenHeight - (blockTop < 0 ? 0 : blockTop) - newRect.height(), blockLeft < 0 ? 0 : blockLeft};
                Point pointNew = new Point(0, 0);
                switch (angle) {
                    default:
                        pointNew.x = originRot0[0];
                        pointNew.y = originRot0[1];
                        break;
                    case 1:
                        pointNew.x = originRot270[0];
                        pointNew.y = originRot270[1];
                        break;
                    case 2:
                        pointNew.x = originRot180[0];
                        pointNew.y = originRot180[1];
                        break;
                    case 3:
                        pointNew.x = originRot90[0];
                        pointNew.y = originRot90[1];
                        break;
                }
                // 坐标不小于0
                if (pointNew.x < 0) {
                    pointNew.x = 0;
                }
                if (pointNew.y < 0) {
                    pointNew.y = 0;
                }
                c.drawBitmap(blockBitmap2, pointNew.x, pointNew.y, null);
                // Each pasted block is handed to the debug saver under a 1-based name.
                ixvodorPrinterManager.getInstance().saveDebugImage(blockBitmap2, "block_" + (i + 1));

                if (blockBitmap2 != null && !blockBitmap2.isRecycled()) {
                    blockBitmap2.recycle();
                }
            }

            // Widens the label to the full print width. Columns past the label stay transparent
            // and later become 0 bits, and anything wider than printWidth is cut off.
            Bitmap bitmap1 = Bitmap.createBitmap(printWidth, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap1);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.setDrawFilter(pfd);
            canvas.drawBitmap(bitmap, 0, 0, null);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // The list holds only this one bitmap, so the loop below runs once.
            bitmapList.add(bitmap1);

            for (int numberIndex = 0; numberIndex < bitmapList.size(); numberIndex++) {
                bitmap1 = bitmapList.get(numberIndex);
                ixvodorPrinterManager.getInstance().saveDebugImage(bitmap1, "label_" + (numberIndex + 1));

                // 图片数据超出标签处理
                //printWidth：合并之后的印刷宽度，因为这个宽度不会超过printWidth，所以必须这里保持一致
                int bitmapW = bitmap1.getWidth() > printWidth ? printWidth : bitmap1.getWidth();
                // Output is limited to the print width and the label's printed length.
                int bitmapH = bitmap1.getHeight() > labelPrintHeight ? labelPrintHeight : bitmap1.getHeight();

                //Bitmap转换点阵
                int waxis = 0;
                int sizeWidth = 0;
                int sizeHeight = 0;

                // Bytes per row, rounded up: 384 dots gives 48, and 385 gives 49.
                int numByte = bitmapW / 8;
                if (bitmapW % 8 > 0) {
                    numByte += 1;
                }

                //最大容量
                int oneLinePixelMax = 2048;
                // 每组最大行数
                int numberMaxLine = oneLinePixelMax / numByte;
                // Rows per group keep each uncompressed chunk to at most 2048 bytes. With 48 bytes
                // per row that is 42 rows, so 300 rows make 8 groups, the last with 6. A row over
                // 2048 bytes makes numberMaxLine 0, the division throws, and the method returns
                // null.
                int numberMaxLineGroup = bitmapH / numberMaxLine;
                if (bitmapH % numberMaxLine > 0) {
                    numberMaxLineGroup++;
                }

                for (int numberLine = 0; numberLine < numberMaxLineGroup; numberLine++) {
                    int bitmapHLines = numberMaxLine;
                    // The last group takes whatever rows remain.
                    if (numberLine == (numberMaxLineGroup - 1)) {
                        bitmapHLines = bitmapH - (numberMaxLine * numberLine);
                    }
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap1, 0, (numberLine * numberMaxLine), bitmapW, bitmapHLines);

                    StringBuilder binaryCache = new StringBuilder();
                    sizeWidth = bitmapW;
                    sizeHeight = bitmap2.getHeight();
                    byte[] orignalByte = new byte[numByte * sizeHeight];
                    int size1 = sizeWidth * sizeHeight;
                    int[] color = new int[size1];
                    bitmap2.getPixels(color, 0, sizeWidth, 0, 0, sizeWidth, bitmap2.getHeight());
                    // Threshold from the manager, applied to each colour channel.
                    int convert = ixvodorPrinterManager.dotConvertValue;
                    //逐行
                    for (int i = 0; i < sizeHeight; i++) {
                        for (int j = 0; j < sizeWidth; j++) {
                            if ((j + (i * sizeWidth)) > size1) {
                                break;
                            }
                            int pixelValue = color[j + (i * sizeWidth)];
                            // Alpha is kept and each channel is snapped to 0 or 255. The bit is 0
                            // only when the result is 0 (transparent black) or opaque white; every
                            // other value, including semi-transparent pixels, gives 1.
                            int op = pixelValue & 0xff000000;
                            int r = pixelValue & 0x00ff0000;
                            r >>= 16;
                            r = r >= convert ? 0xff : 0x00;
                            int g = pixelValue & 0x0000ff00;
                            g >>= 8;
                            g = g >= convert ? 0xff : 0x00;
                            int b = pixelValue & 0x000000ff;
                            b = b >= convert ? 0xff : 0x00;
                            int pixelValue2 = op | (r << 16) | (g << 8) | b;
                            if (pixelValue2 != 0 && pixelValue2 != 0xffffffff) {
                                binaryCache.append("1");
                            } else {
                                binaryCache.append("0");
                            }

                            //补全多余的字符，用0补全，因为可能出现宽度不是8的倍数
                            if (j == sizeWidth - 1) {
                                // At a row end, a partial byte is padded with 0 bits so every row
                                // starts on a byte boundary; a width of 12 leaves 4 bits, padded
                                // to 8.
                                if (binaryCache.length() < 8) {
                                    int moreCount = 8 - binaryCache.length();
                                    for (int pIndex = 0; pIndex < moreCount; pIndex++) {
                                        binaryCache.append("0");
                                    }
                                }
                            }
                            if (binaryCache.length() == 8) {
                                // Bits were added most significant first. The index works out to j
                                // / 8 within the row plus numByte per row: j = 7 gives 0, j = 15
                                // gives 1, and the padded last byte of a 12-wide row (j = 11)
                                // gives 1.
                                int pixelValue3 = Integer.parseInt(binaryCache.toString(), 2);
                                int getWaxis = (j + 7) / 8;
                                waxis = getWaxis * 8;
                                int order = (waxis + 1) / 8;
                                order -= 1;
                                order += (numByte) * i;

                                orignalByte[order] = (byte) (pixelValue3 & 0xFF);

                                //每两个字节交换顺序
                                if ((order + 1) % 2 == 0) {
                                    // When an odd index is written, it swaps with the even byte
                                    // before it, so each pair is stored reversed. Parity is of the
                                    // absolute index, so with an odd numByte pairs cross row
                                    // boundaries, and a final unpaired byte stays unswapped.
                                    byte temp = orignalByte[order - 1];
                                    orignalByte[order - 1] = orignalByte[order];
                                    orignalByte[order] = temp;
                                }

                                //清空缓冲区
                                binaryCache = new StringBuilder();
                            }
                        }
                    }


                    //赋值点阵数组
                    ixvodorPrinterByteArrayHelper byteArrayHelper = new ixvodorPrinterByteArrayHelper();
                    byteArrayHelper.setWidth(sizeWidth);
                    byteArrayHelper.setHeight(sizeHeight);
                    byteArrayHelper.setLeft(0);
                    // Top records the group's first row. Left is 0 because each chunk spans the
                    // full width.
                    byteArrayHelper.setTop(numberLine * numberMaxLine);

                    // The group size bounds only the uncompressed length; the stored array is the
                    // LZO1X-compressed form.
                    byteArrayHelper.setByteArray(LZOUtil.lzo1xCompress(orignalByte));
                    byteArrayHelperList.add(byteArrayHelper);

                    if (bitmap2 != null && !bitmap2.isRecycled()) {
                        bitmap2.recycle();
                    }
                }
                if (bitmap1 != null && !bitmap1.isRecycled()) {
                    bitmap1.recycle();
                }
            }

            //释放背景
            bitmapList.clear();
            // The caller's background is used up: it is recycled and cleared on the label helper,
            // so it cannot serve another call.
            if (labelParamHelper.getBackground() != null) {
                if (!labelParamHelper.getBackground().isRecycled()) {
                    labelParamHelper.getBackground().recycle();
                    labelParamHelper.setBackground(null);
                }
            }
            if (bitmap1 != null && !bitmap1.isRecycled()) {
                bitmap1.recycle();
            }

            return byteArrayHelperList;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
            // A failure anywhere above is logged and reported as null, never as a partial list.
            return null;
        }
    }

    // 获取块与标签的相交区域
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        // Returns the overlap of label and block. If either is empty, or they do not overlap
        // (setIntersect then leaves the rect unchanged), the result stays the empty (0,0,0,0)
        // rect, which the caller treats as nothing to draw.
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty())
                return newRect;
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return newRect;
    }

    /**
     * Shared by all callers and overwritten at the start of every call, so it holds only the most
     * recent call's scale.
     */
    public static float verticalScale = 1.4187192f;
}
