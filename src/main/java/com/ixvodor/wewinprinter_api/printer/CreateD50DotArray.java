/*
 * Turns a label description, made of an optional background plus text, line, rectangle and image
 * blocks, into one-bit-per-dot byte strips for a print head of a given width.
 * getDotArrayFromPixelsForD50 first builds a label canvas turned by the requested quarter turns.
 * It draws each block into its own scaled bitmap, rotates and clips that bitmap, and pastes it at
 * a position mapped into the turned frame. The finished label is centred on a bitmap exactly as
 * wide as the head, cut into horizontal strips, thresholded to bits with adjacent bytes swapped,
 * and LZO1X-compressed. getNewBlockRect supplies the clip rectangle, and each call overwrites the
 * shared static verticalScale and recycles the label's background.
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
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.ArrayList;

import org.minilzo.common.LZOUtil;

/**
 * Holds no per-call state except the static verticalScale, and is reached through the lazily
 * created singleton.
 */
public class CreateD50DotArray {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to every thread.
     */
    private static volatile CreateD50DotArray instance = null;

    /**
     * The lock is taken only while instance is still null, and the second check inside it stops
     * two racing threads from each creating one.
     */
    public static CreateD50DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateD50DotArray.class) {
                if (instance == null) {
                    instance = new CreateD50DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Static and shared by all callers: each conversion call overwrites it with its own vertical
     * scale, so it reflects the most recent call.
     */
    public static float verticalScale = 1.0F;

    /**
     * create label D50 dot array data from labelparam, cut into blocks of rows.
     *
     * @param labelParam          label param with background, horizontal DPI and block list
     * @param bitmapWidth         label bitmap's width
     * @param bitmapHeight        label bitmap's height
     * @param labelReverse        label rotation in quarter turns (0 to 3)
     * @param bitmapZoomScale     bitmap's horizontal zoom scale
     * @param bitmapVerticalScale bitmap's vertical zoom scale
     * @param printHeadPixel      print head width in bytes (8 dots each)
     * @param printOffset         whether blocks are shifted left by 16 scaled dots
     * @return label's array data, or null on error
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForD50(ixvodorPrinterLabelParamHelper labelParam, int bitmapWidth, int bitmapHeight, int labelReverse, float bitmapZoomScale, float bitmapVerticalScale, int printHeadPixel, boolean printOffset) {
        // Any exception anywhere below is printed and turned into a null return, so callers must
        // handle null rather than a partial list.
        try {
            verticalScale = bitmapVerticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> RespondArray = new ArrayList<>();
            ArrayList<Bitmap> blockBitmapList = new ArrayList<>();
            // printHeadPixel counts bytes, so 48 bytes give a 384-dot head; this is the exact
            // width of the final print bitmap.
            int printerWidth = printHeadPixel * 8;

            int horbitmapWidth;
            int verbitmapHeight;
            int maxLabelHeight;
            // For a quarter or three-quarter turn the unrotated canvas has its axes swapped
            // relative to the paper, so the width takes the vertical scale and the height the zoom
            // scale. The height is padded to a multiple of 8 because after rotation it becomes the
            // row width: 203 becomes 208, and 5 becomes 8. maxLabelHeight takes the side that
            // becomes the paper length.
            if (labelReverse == 1 || labelReverse == 3) {//90 and 270 degrees
                horbitmapWidth = ixvodorPrinterManager.getInstance().MathFloat(bitmapWidth * bitmapVerticalScale);
                verbitmapHeight = ixvodorPrinterManager.getInstance().MathFloat(bitmapHeight * bitmapZoomScale);
                if (verbitmapHeight < 8) {
                    verbitmapHeight = 8;
                } else {
                    if (verbitmapHeight % 8 > 0) {
                        verbitmapHeight = verbitmapHeight + (8 - verbitmapHeight % 8);
                    }
                }
                maxLabelHeight = horbitmapWidth;
            } else {
                // Without a sideways turn the width is the row width, so it is padded to whole
                // bytes in the same way while the height is left unpadded.
                horbitmapWidth = ixvodorPrinterManager.getInstance().MathFloat(bitmapWidth * bitmapZoomScale);
                verbitmapHeight = ixvodorPrinterManager.getInstance().MathFloat(bitmapHeight * bitmapVerticalScale);
                if (horbitmapWidth < 8) {
                    horbitmapWidth = 8;
                } else {
                    if (horbitmapWidth % 8 > 0) {
                        horbitmapWidth = horbitmapWidth + (8 - horbitmapWidth % 8);
                    }
                }
                maxLabelHeight = verbitmapHeight;
            }

            // Attached to a canvas, this filter switches on anti-aliasing and bitmap filtering for
            // every draw made through it.
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap bmpLabel;
            if (labelParam.getBackground() != null) {
                bmpLabel = labelParam.getBackground();
                bmpLabel = Bitmap.createScaledBitmap(bmpLabel, horbitmapWidth, verbitmapHeight, false);
            } else {
                bmpLabel = Bitmap.createBitmap(horbitmapWidth, verbitmapHeight, Bitmap.Config.ARGB_8888);
            }
            Bitmap vBitmap;
            Matrix mtx = new Matrix();
            // Rotating about the centre with createBitmap recomputes the bounds, so for 90 or 270
            // degrees vBitmap has width and height swapped. Every block is later drawn into this
            // turned frame.
            mtx.setRotate(labelReverse * 90, bmpLabel.getWidth() / 2, bmpLabel.getHeight() / 2);
            vBitmap = Bitmap.createBitmap(bmpLabel, 0, 0, bmpLabel.getWidth(), bmpLabel.getHeight(), mtx, false);

            Canvas canvasLabel = new Canvas(vBitmap);
            // A blank label is filled white. With a background, drawing TRANSPARENT in the default
            // blend mode leaves the background pixels as they are.
            if (labelParam.getBackground() == null) {
                canvasLabel.drawColor(Color.WHITE);
            } else {
                canvasLabel.drawColor(Color.TRANSPARENT);
            }
            canvasLabel.setDrawFilter(pfd);

            // Each block is rendered into its own bitmap at scaled size, rotated by its own angle,
            // clipped to the label frame, turned with the label, and pasted onto canvasLabel.
            for (int idx = 0; idx < labelParam.getBlockParamList().size(); idx++) {
                ixvodorPrinterBlockParamHelper blockparamObj = labelParam.getBlockParamList().get(idx);
                Paint paint = blockparamObj.getPaint();
                float rotation = blockparamObj.getRotation() % 360;
                float width = blockparamObj.getWidth();
                float height = blockparamObj.getHeight();
                float left = blockparamObj.getLeft();
                float top = blockparamObj.getTop();
                // Text blocks are widened to their widest measured line so no line is cut off; a
                // block whose line list is null is skipped entirely.
                if (blockparamObj.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] blockTextParamList = blockparamObj.getBlockTextParamList();
                    if (blockTextParamList == null) {
                        continue;
                    }
                    for (String text : blockTextParamList) {
                        float[] xyfont = ixvodorPrinterManager.getPaintMeasureTextSize(text, blockparamObj.isVerticalText(), paint);
                        width = Math.max(width, xyfont[0]);
                    }
                }
                int intwidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int intheight = ixvodorPrinterManager.getInstance().MathFloat(height);
                int intLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int intTop = ixvodorPrinterManager.getInstance().MathFloat(top);
                // Positions are scaled with the same axis swap used for the canvas size, so the
                // left edge takes the vertical scale when the label is turned sideways.
                if (labelReverse == 1 || labelReverse == 3) {//90 and 270 degrees
                    intLeft = ixvodorPrinterManager.getInstance().MathFloat(intLeft * bitmapVerticalScale);
                    intTop = ixvodorPrinterManager.getInstance().MathFloat(intTop * bitmapZoomScale);
                } else {
                    intLeft = ixvodorPrinterManager.getInstance().MathFloat(intLeft * bitmapZoomScale);
                    intTop = ixvodorPrinterManager.getInstance().MathFloat(intTop * bitmapVerticalScale);
                }
                // totalRotate combines the label turn and the block's own rotation. When the block
                // ends up sideways its width runs along the paper's vertical axis, so the scales
                // swap: labelReverse 1 with rotation 0 gives 90, and the width is scaled by
                // bitmapVerticalScale.
                float totalRotate = (labelReverse * 90 + rotation) % 360;
                int scaledWidth;
                int scaledHeight;
                if (totalRotate == 90 || totalRotate == 270) {
                    scaledWidth = ixvodorPrinterManager.getInstance().MathFloat(intwidth * bitmapVerticalScale);
                    scaledHeight = ixvodorPrinterManager.getInstance().MathFloat(intheight * bitmapZoomScale);
                } else {
                    scaledWidth = ixvodorPrinterManager.getInstance().MathFloat(intwidth * bitmapZoomScale);
                    scaledHeight = ixvodorPrinterManager.getInstance().MathFloat(intheight * bitmapVerticalScale);
                }
                // A zero or negative size cannot form a bitmap, so such a block is dropped.
                if (scaledWidth <= 0 || scaledHeight <= 0) {
                    continue;
                }
                Bitmap textBitmap;
                textBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                Canvas canvasText = new Canvas(textBitmap);
                canvasText.drawColor(Color.TRANSPARENT);
                // Scaling the canvas lets the drawing code below work in unscaled block units such
                // as intwidth and intheight while the pixels land at the scaled size.
                if (totalRotate == 90 || totalRotate == 270) {
                    canvasText.scale(bitmapVerticalScale, bitmapZoomScale);
                } else {
                    canvasText.scale(bitmapZoomScale, bitmapVerticalScale);
                }
                // Text gets no filter because the filter would turn anti-aliasing back on after
                // paint.setAntiAlias(false) below, and hard glyph edges survive the dot threshold
                // better.
                if (blockparamObj.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    canvasText.setDrawFilter(pfd);
                }
                if (blockparamObj.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockparamObj.getBlockTextParamList() == null) {
                            continue;
                        }
                        paint.setAntiAlias(false);
                        paint.setDither(false);
                        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

                        // The row count is the block height divided by the first line's measured
                        // height, rounded, then clamped between 1 and the number of lines. For
                        // example, 60 / 20 gives 3, which is cut to 2 when only two lines exist.
                        int maxlines = Math.round(intheight / ixvodorPrinterManager.getPaintMeasureTextSize(blockparamObj.getBlockTextParamList()[0], blockparamObj.isVerticalText(), paint)[1]);
                        if (maxlines < 1) maxlines = 1;
                        if (maxlines > blockparamObj.getBlockTextParamList().length)
                            maxlines = blockparamObj.getBlockTextParamList().length;
                        // Each row gets an equal integer share of the block height, and every line
                        // is laid out in its own row.
                        Rect blockRect = new Rect(0, 0, intwidth, intheight / maxlines);
                        float baseLine = blockRect.height() / 2;
                        float elseTop = 0;
                        float absleft = 0f;
                        // Because ascent is negative, this centres the glyphs vertically in the
                        // row. A 30-pixel row with ascent -22 and descent 6 gives 15 + 8 = 23.
                        baseLine -= (fontMetrics.ascent + fontMetrics.descent) / 2f;
                        for (int lineidx = 0; lineidx < maxlines; lineidx++) {
                            String text = blockparamObj.getBlockTextParamList()[lineidx];
                            if (text == null) {
                                continue;
                            }
                            if (blockparamObj.isVerticalText() == false) {
                                float otherLeft = 0;
                                // For skewed text, tan of the skew times the row height is how far
                                // the glyph leans, and it is used to pull right- and
                                // centre-aligned anchors back in.
                                if (paint.getTextSkewX() != 0) {
                                    otherLeft = (float) Math.tan(Math.abs(paint.getTextSkewX())) * blockRect.height();
                                }
                                // Only RIGHT and CENTER move the anchor. For LEFT, absleft keeps
                                // its initial 0, and since every line shares the block's alignment
                                // the anchor is the same for each line.
                                switch (blockparamObj.getPaintTextAlign()) {
                                    case RIGHT:
                                        absleft = intwidth - otherLeft;
                                        break;
                                    case CENTER:
                                        absleft = intwidth / 2 - otherLeft / 2;
                                        break;
                                }
                                canvasText.drawText(text, absleft, baseLine + elseTop, paint);
                                // The underline converts the anchor back to the text's left edge
                                // by subtracting the full width (RIGHT) or half of it (CENTER),
                                // and draws a 2-pixel stroke 2 pixels above the row's bottom.
                                if (blockparamObj.getPaintTextUnderLine()) {
                                    Paint paintUnderline = new Paint();
                                    paintUnderline.setStrokeWidth(2);
                                    float y = blockRect.height() + elseTop - 2;
                                    float underlineX = absleft;
                                    switch (blockparamObj.getPaintTextAlign()) {
                                        case RIGHT:
                                            underlineX -= paint.measureText(text);
                                            break;
                                        case CENTER:
                                            underlineX -= paint.measureText(text) / 2;
                                            break;
                                    }
                                    canvasText.drawLine(underlineX, y, underlineX + paint.measureText(text), y, paintUnderline);
                                }
                                // Advancing elseTop by one row height places the next line
                                // directly below.
                                elseTop += blockRect.height();
                            } else {
                                // For vertical text the paint alignment is forced to LEFT, and
                                // otherLeft centres or right-aligns the measured text width within
                                // intwidth instead. The original alignment is restored after the
                                // line.
                                Paint.Align align = blockparamObj.getPaintTextAlign();
                                float otherLeft = 0;
                                if (align != Paint.Align.LEFT) {
                                    paint.setTextAlign(Paint.Align.LEFT);
                                    if (align == Paint.Align.CENTER) {
                                        otherLeft = (intwidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, blockparamObj.isVerticalText(), paint)[0]) / 2.0f;
                                    } else {
                                        otherLeft = intwidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, blockparamObj.isVerticalText(), paint)[0];
                                    }
                                }
                                // save and restore bracket the rotate and translate so later lines
                                // and later drawing use the unrotated canvas again.
                                canvasText.save();
                                canvasText.rotate(-90f, absleft, elseTop);
                                canvasText.translate(-blockRect.height(), otherLeft);
                                float letfcanvasTop = 0f;
                                // Each character is drawn on its own and stacked, with
                                // letfcanvasTop advancing by the character's measured size [0].
                                // Its baseline is recentred with the same ascent and descent
                                // formula used for horizontal rows.
                                for (int m = 0; m < text.length(); m++) {
                                    char c = text.charAt(m);
                                    float[] realTextSize = ixvodorPrinterManager.getPaintMeasureFontSize(c, blockparamObj.isVerticalText(), paint);
                                    baseLine = realTextSize[0] / 2f;
                                    baseLine -= (fontMetrics.ascent + fontMetrics.descent) / 2f;
                                    canvasText.drawText(String.valueOf(c), absleft, elseTop + letfcanvasTop + baseLine, paint);
                                    if (blockparamObj.getPaintTextUnderLine()) {
                                        Paint paintUnderline = new Paint();
                                        paintUnderline.setStrokeWidth(2);
                                        float startX = absleft;
                                        float endX = realTextSize[1];
                                        if (rotation == 180) {
                                            startX = absleft + realTextSize[1];
                                            endX = absleft;
                                        }
                                        canvasText.drawLine(startX, elseTop + letfcanvasTop + realTextSize[0] - 2f, endX, elseTop + letfcanvasTop + realTextSize[0] - 2f, paintUnderline);
                                    }
                                    letfcanvasTop += realTextSize[0];
                                }
                                canvasText.restore();
                                paint.setTextAlign(align);
                                elseTop += blockRect.height();
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }
                // This matches every view type whose enum name ends in "line", rectangle_line
                // included.
                if (blockparamObj.getViewType().toString().endsWith("line")) {
                    try {
                        Paint paintLine = new Paint();
                        paintLine.setStrokeWidth(blockparamObj.getLineWidth());
                        paintLine.setAntiAlias(true);
                        paintLine.setStyle(Paint.Style.STROKE);
                        // The stroke is centred on the path, so insetting by half its width keeps
                        // the outer edge inside the bitmap. With lineWidth 4 and a 100 by 50
                        // block, the corners are (0,2), (98,2), (98,48), (2,48) and (2,2).
                        float lineHeight = blockparamObj.getLineWidth() / 2;
                        Path path = new Path();
                        if (blockparamObj.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            int right = ixvodorPrinterManager.getInstance().MathFloat(width - lineHeight);
                            int buttom = ixvodorPrinterManager.getInstance().MathFloat(height + lineHeight - lineHeight * 2);
                            path.moveTo(0, lineHeight);
                            path.lineTo(right, lineHeight);
                            path.lineTo(right, buttom);
                            path.lineTo(lineHeight, buttom);
                            path.lineTo(lineHeight, lineHeight);
                        } else {
                            // Every other line type is a single horizontal stroke along the top,
                            // across intwidth.
                            path.moveTo(0, lineHeight);
                            path.lineTo(intwidth, lineHeight);
                        }
                        canvasText.drawPath(path, paintLine);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }

                }
                if (blockparamObj.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint paintImg = new Paint();
                    paintImg.setStrokeWidth(1);
                    paintImg.setAntiAlias(true);
                    paintImg.setStyle(Paint.Style.FILL);
                    boolean success = false;
                    if (blockparamObj.getBitmap() != null) {
                        // Drawing from a mutable ARGB copy keeps the block's own bitmap untouched,
                        // and the copy is recycled in the finally block.
                        Bitmap copyOfBitmap = blockparamObj.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (copyOfBitmap != null) {
                            try {
                                Matrix bitmapMatrix = new Matrix();
                                // The image is shrunk by imageScaleMultiple and centred in the
                                // block. With intwidth 200, an image 300 wide and a multiple of 2,
                                // it becomes 150 wide and dx is 25.
                                bitmapMatrix.postScale(1f / blockparamObj.getImageScaleMultiple(), 1f / blockparamObj.getImageScaleMultiple());
                                float dx, dy;
                                dx = (intwidth - copyOfBitmap.getWidth() / blockparamObj.getImageScaleMultiple()) / 2.0f;
                                dy = (intheight - copyOfBitmap.getHeight() / blockparamObj.getImageScaleMultiple()) / 2.0f;
                                bitmapMatrix.postTranslate(dx, dy);
                                canvasText.drawBitmap(copyOfBitmap, bitmapMatrix, paintImg);
                                bitmapMatrix.postTranslate(-dx, -dy);
                                success = true;
                            } catch (Exception ex) {
                                System.out.println("重写图像至图片异常，原因：" + ex.toString());
                            } finally {
                                if (!copyOfBitmap.isRecycled()) {
                                    copyOfBitmap.recycle();
                                }
                            }
                        }
                    }
                    // An image block with no bitmap, or whose copy or draw failed, is skipped, so
                    // nothing is pasted for it.
                    if (success == false) continue;
                }
                Matrix mtxText = new Matrix();
                mtxText.setRotate(rotation, textBitmap.getWidth() / 2, textBitmap.getHeight() / 2);
                Bitmap textBitmap_ = Bitmap.createBitmap(textBitmap, 0, 0, textBitmap.getWidth(), textBitmap.getHeight(), mtxText, false);
                // The rotated block is clipped against the unrotated label frame, and a block
                // wholly outside it is dropped. With intLeft -10, width 50 and a label 208 wide,
                // the clip is 0..40, so the crop starts at x 10 and is 40 wide.
                Rect blockRect = new Rect(0, 0, horbitmapWidth, verbitmapHeight);
                Rect textRect = new Rect(intLeft, intTop, textBitmap_.getWidth() + intLeft, textBitmap_.getHeight() + intTop);
                Rect newblockRect = this.getNewBlockRect(blockRect, textRect);
                if (newblockRect.isEmpty()) {
                    if (!textBitmap_.isRecycled()) {
                        textBitmap_.recycle();
                    }
                    continue;
                }
                Bitmap nestBitmap = Bitmap.createBitmap(textBitmap_, newblockRect.left - intLeft, newblockRect.top - intTop, newblockRect.width(), newblockRect.height(), null, false);

                if (textBitmap_ != null && !textBitmap_.isRecycled()) {
                    textBitmap_.recycle();
                }
                Matrix mtxText_ = new Matrix();
                // The clipped piece is turned by the label's quarter turns so it matches vBitmap's
                // orientation.
                mtxText_.setRotate(labelReverse * 90, nestBitmap.getWidth() / 2, nestBitmap.getHeight() / 2);
                Bitmap nestBitmap_ = Bitmap.createBitmap(nestBitmap, 0, 0, nestBitmap.getWidth(), nestBitmap.getHeight(), mtxText_, false);

                // Each array maps the clipped piece's top-left corner, with negative left or top
                // taken as 0 to match the clip, into the turned frame. For 180 degrees with a 208
                // by 96 label and a piece 40 by 20 at (10, 5), the result is (158, 71).
                int[] Position_0 = new int[]{intLeft < 0 ? 0 : intLeft, intTop < 0 ? 0 : intTop};
                int[] Position_90 = new int[]{verbitmapHeight - (intTop < 0 ? 0 : intTop) - newblockRect.height(), intLeft < 0 ? 0 : intLeft};
                int[] Position_180 = new int[]{horbitmapWidth - (intLeft < 0 ? 0 : intLeft) - newblockRect.width(), verbitmapHeight - (intTop < 0 ? 0 : intTop) - newblockRect.height()};
                int[] Position_270 = new int[]{intTop < 0 ? 0 : intTop, horbitmapWidth - (intLeft < 0 ? 0 : intLeft) - newblockRect.width()};

                Point StartPoint = new Point();
                switch (labelReverse) {
                    case 1:
                        StartPoint.x = Position_90[0];
                        StartPoint.y = Position_90[1];
                        break;
                    case 2:
                        StartPoint.x = Position_180[0];
                        StartPoint.y = Position_180[1];
                        break;
                    case 3:
                        StartPoint.x = Position_270[0];
                        StartPoint.y = Position_270[1];
                        break;
                    default:
                        StartPoint.x = Position_0[0];
                        StartPoint.y = Position_0[1];
                        break;
                }
                // printOffset shifts every piece left by 16 dots scaled by the zoom, and clamping
                // at 0 pastes pieces near the edge at the edge instead.
                int offsetX = 0;
                if (printOffset) {
                    offsetX = ixvodorPrinterManager.getInstance().MathFloat(16 * bitmapZoomScale);
                }
                StartPoint.x -= offsetX;
                if (StartPoint.x < 0) StartPoint.x = 0;
                if (StartPoint.y < 0) StartPoint.y = 0;
                canvasLabel.drawBitmap(nestBitmap_, StartPoint.x, StartPoint.y, null);
                // saveDebugImage is handed each pasted piece under the name block_1, block_2 and
                // so on.
                ixvodorPrinterManager.getInstance().saveDebugImage(nestBitmap_, "block_" + (idx + 1));
                if (!nestBitmap_.isRecycled()) {
                    nestBitmap_.recycle();
                }
            }
            // The print bitmap is exactly the head width, and the label is centred on it: a
            // 384-dot head and a 208-dot label give a margin of 88.
            Bitmap printBitmap = Bitmap.createBitmap(printerWidth, vBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            canvasLabel = new Canvas(printBitmap);
            canvasLabel.drawColor(Color.TRANSPARENT);
            canvasLabel.setDrawFilter(pfd);
            int centerX = (printBitmap.getWidth() - vBitmap.getWidth()) / 2;
            if (centerX >= 0) {
                canvasLabel.drawBitmap(vBitmap, centerX, 0, null);
            } else {
                // When the label is wider than the head, equal margins are cut from both sides and
                // the rest is drawn onto the full head width. A 400-dot label on a 384-dot head
                // loses 8 dots per side and is copied 1:1.
                centerX = Math.abs(centerX);
                canvasLabel.drawBitmap(vBitmap, new Rect(centerX, 0, vBitmap.getWidth() - centerX, printBitmap.getHeight()), new Rect(0, 0, printBitmap.getWidth(), printBitmap.getHeight()), null);
            }
            if (vBitmap != null && !vBitmap.isRecycled()) {
                vBitmap.recycle();
            }
            // The list only ever receives this one bitmap, so the loop below runs once.
            blockBitmapList.add(printBitmap);

            for (int m = 0; m < blockBitmapList.size(); m++) {
                Bitmap bmp = blockBitmapList.get(m);
                ixvodorPrinterManager.getInstance().saveDebugImage(bmp, "label_" + (m + 1));
                // label_w always equals printerWidth here, a multiple of 8. Rows beyond
                // maxLabelHeight, the turned label's length, are not sent.
                int label_w = bmp.getWidth() > printerWidth ? printerWidth : bmp.getWidth();
                int label_h = bmp.getHeight() > maxLabelHeight ? maxLabelHeight : bmp.getHeight();
                int labelWidthBytes = label_w / 8;
                if (label_w % 8 > 0) labelWidthBytes++;
                // Strips are 24 rows for the two 300 DPI settings and 40 rows otherwise. The count
                // rounds up and the last strip takes the remainder, so 100 rows at 40 give strips
                // of 40, 40 and 20.
                int cutHigh = 40;
                if (labelParam.getHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || labelParam.getHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
                    cutHigh = 24;
                } else {
                    cutHigh = 40;
                }
                int count = label_h / cutHigh;
                if (label_h % cutHigh > 0) count++;
                for (int i = 0; i < count; i++) {
                    int nheight = cutHigh;
                    if (i == count - 1) {
                        nheight = label_h - cutHigh * i;
                    }
                    Bitmap cutbitmap_ = Bitmap.createBitmap(bmp, 0, cutHigh * i, label_w, nheight);
                    // The buffer holds one bit per dot, with labelWidthBytes bytes per row and the
                    // leftmost dot in each byte's high bit.
                    byte[] imgdata_ = new byte[labelWidthBytes * nheight];
                    int[] pixels = new int[label_w * nheight];
                    cutbitmap_.getPixels(pixels, 0, label_w, 0, 0, label_w, cutbitmap_.getHeight());
                    int dotvalue = ixvodorPrinterManager.dotConvertValue;
                    for (int ll = 0; ll < nheight; ll++) {
                        StringBuilder sb = new StringBuilder();
                        for (int c = 0; c < label_w; c++) {
                            int pos = (ll * label_w) + c;
                            if (pos > pixels.length) break;
                            int color = pixels[pos];
                            // The sign-extending shift makes a negative for high alpha values, but
                            // shifting it back by 24 restores the same top byte, so dotColor keeps
                            // the original alpha exactly.
                            int a = (color & 0xff000000) >> 24;
                            int r = (color & 0x00ff0000) >> 16;
                            int g = (color & 0x0000ff00) >> 8;
                            int b = (color & 0x000000ff);

                            // keep alpha, threshold each color channel
                            int dotColor = (a << 24)
                                    | ((r >= dotvalue ? 0xff : 0x00) << 16)
                                    | ((g >= dotvalue ? 0xff : 0x00) << 8)
                                    | (b >= dotvalue ? 0xff : 0x00);

                            // everything except fully transparent black or opaque white is a dot
                            if (dotColor != 0x00000000 && dotColor != 0xffffffff) {
                                // Opaque black, 0xff000000, becomes a dot. A fully transparent
                                // pixel (0x00000000) and an opaque pixel whose channels all reach
                                // dotConvertValue (0xffffffff) stay blank.
                                sb.append("1");
                            } else {
                                sb.append("0");
                            }
                            // At the end of a row, a partial last byte is padded on the right with
                            // zero bits so it still gets written.
                            if (c == label_w - 1) {
                                if (sb.length() < 8) {
                                    int appendCount = 8 - sb.length();
                                    for (int s = 0; s < appendCount; s++) {
                                        sb.append("0");
                                    }
                                }
                            }
                            if (sb.length() == 8) {
                                int zhIdx = Integer.parseInt(sb.toString(), 2);
                                // When eight bits are collected at c = 8k + 7, the index
                                // expression reduces to k, so for c = 15 it gives (22 / 8) * 8 =
                                // 16, then 17 / 8 - 1 = 1, plus the row offset.
                                imgdata_[((((c + 7) / 8) * 8 + 1) / 8 - 1) + (ll * labelWidthBytes)] = (byte) (zhIdx & 0xff);

                                // swap each pair of bytes
                                if ((((((c + 7) / 8) * 8 + 1) / 8 - 1) + (ll * labelWidthBytes) + 1) % 2 == 0) {
                                    // Pairs are counted by absolute buffer index, so the swap
                                    // happens as each odd-index byte is written: bytes A and B at
                                    // 0 and 1 end up stored as B, A. When labelWidthBytes is odd,
                                    // pairs straddle row boundaries.
                                    int re_idx = ((((c + 7) / 8) * 8 + 1) / 8 - 1) + (ll * labelWidthBytes);
                                    byte re_byte = imgdata_[re_idx - 1];
                                    imgdata_[re_idx - 1] = imgdata_[re_idx];
                                    imgdata_[re_idx] = re_byte;
                                }
                                sb = new StringBuilder();
                            }

                        }
                    }
                    // Each strip becomes one entry in top-to-bottom order, with left 0, the full
                    // row width, top set to the strip's first row in the label, and the
                    // LZO1X-compressed bits as its bytes.
                    ixvodorPrinterByteArrayHelper labelByteArray_ = new ixvodorPrinterByteArrayHelper();
                    labelByteArray_.setWidth(label_w);
                    labelByteArray_.setHeight(nheight);
                    labelByteArray_.setLeft(0);
                    labelByteArray_.setTop(cutHigh * i);
                    byte[] bytes_ = LZOUtil.lzo1xCompress(imgdata_);
                    labelByteArray_.setByteArray(bytes_);
                    RespondArray.add(labelByteArray_);
                    if (cutbitmap_ != null && !cutbitmap_.isRecycled()) {
                        cutbitmap_.recycle();
                    }

                }
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            blockBitmapList.clear();
            // The background is recycled and cleared from labelParam, so the same label cannot be
            // printed with its background again until a new one is set.
            if (labelParam.getBackground() != null && !labelParam.getBackground().isRecycled()) {
                labelParam.getBackground().recycle();
                labelParam.setBackground(null);
            }
            // printBitmap was already recycled inside the loop, so the isRecycled check makes this
            // call do nothing.
            if (printBitmap != null && !printBitmap.isRecycled()) {
                printBitmap.recycle();
            }

            return RespondArray;
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    /**
     * Returns the overlap of the two rectangles, or an empty rectangle when either is empty or
     * they do not meet, since setIntersect leaves the target unchanged without an overlap. For
     * example, (0,0,208,96) and (200,90,250,120) give (200,90,208,96).
     */
    private Rect getNewBlockRect(Rect templateRect, Rect blockRect_) {
        Rect newblockRect = new Rect(0, 0, 0, 0);
        try {

            if (templateRect.isEmpty() || blockRect_.isEmpty()) {
                return newblockRect;
            }
            newblockRect.setIntersect(templateRect, blockRect_);
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return newblockRect;
    }
}
