/*
 * Draws a label's text, line, rectangle and image blocks onto one template bitmap, then turns that
 * bitmap into LZO-compressed one-bit dot data in chunks for the printer. The template is turned by
 * printAngle quarter turns. Each block is drawn into its own scaled bitmap, turned by its own
 * rotation, clipped to the unrotated label, turned again by printAngle and placed at the matching
 * corner-relative position. The finished template is copied onto a bitmap as wide as the print
 * head. It is thresholded, packed eight dots per byte with byte pairs swapped, and cut into chunks
 * of at most 4096 raw bytes before compression. The static verticalScale field is overwritten on
 * every call.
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
 * H51点阵生成类
 */
public class CreateH51DotArray {
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile CreateH51DotArray instance;
    /**
     * Public shared state: each call to getDotArrayFromPixelsForH51 replaces it with that call's
     * height scale, so readers see whichever call ran last.
     */
    public static float verticalScale = 1.4778326f;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static CreateH51DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateH51DotArray.class) {
                if (instance == null) {
                    instance = new CreateH51DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Returns one ixvodorPrinterByteArrayHelper per chunk, or null if anything throws. printAngle
     * counts quarter turns, and printMaxHeight counts 8-dot bytes across the head. On success the
     * label's background bitmap is recycled, so callers must not reuse it.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForH51(ixvodorPrinterLabelParamHelper labelParamHelper, int labelSizeWidth, int labelSizeHeight,
                                                                              int printAngle, float paintDPIWidthScale, float paintDPIHeightScale,
                                                                              int printMaxHeight, boolean isPrintBlackMarkLeft) {
        try {
            verticalScale = paintDPIHeightScale;
            ArrayList<ixvodorPrinterByteArrayHelper> mDotArray = new ArrayList<>();
            ArrayList<Bitmap> mSegmentBitmapList = new ArrayList<>();
            // Print head width in dots, for example 48 bytes gives a 384-dot-wide segment bitmap.
            int mLabelMaxWidth = printMaxHeight * 8;
            //旋转后的模板高度
            int mLabelMaxHeight;

            int templateBitmapWidth, templateBitmapHeight;
            // For quarter turns 1 and 3 the label lies sideways, so the two DPI scales are
            // swapped, and the side padded to a multiple of 8 is the height, which becomes the
            // width after rotation. For example 203 becomes 208 (203 % 8 = 3, plus 5).
            // mLabelMaxHeight keeps the side that becomes the final height and later caps the
            // number of rows.
            if (printAngle == 1 || printAngle == 3) {
                templateBitmapWidth = ixvodorPrinterManager.getInstance().MathFloat((labelSizeWidth) * paintDPIHeightScale);
                templateBitmapHeight = ixvodorPrinterManager.getInstance().MathFloat((labelSizeHeight) * paintDPIWidthScale);
                if (templateBitmapHeight < 8){
                    templateBitmapHeight = 8;
                }else if(templateBitmapHeight % 8 > 0){
                    templateBitmapHeight += 8 - templateBitmapHeight % 8;
                }
                mLabelMaxHeight = templateBitmapWidth;
            }else{
                // For quarter turns 0 and 2 the width itself is padded to a multiple of 8, with a
                // minimum of 8. So after rotation the template width is always a whole number of
                // bytes.
                templateBitmapWidth = ixvodorPrinterManager.getInstance().MathFloat((labelSizeWidth) * paintDPIWidthScale);
                templateBitmapHeight = ixvodorPrinterManager.getInstance().MathFloat((labelSizeHeight) * paintDPIHeightScale);
                if (templateBitmapWidth < 8){
                    templateBitmapWidth = 8;
                }else if(templateBitmapWidth % 8 > 0){
                    templateBitmapWidth += 8 - templateBitmapWidth % 8;
                }
                mLabelMaxHeight = templateBitmapHeight;
            }

            // The filter's first argument clears no flags and the second sets anti-aliasing and
            // bitmap filtering on every draw through a canvas that uses it.
            PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // A supplied background is stretched without filtering to the unrotated template size;
            // otherwise an empty ARGB bitmap is made.
            Bitmap templateBitmap = (labelParamHelper.getBackground() != null) ?
                    Bitmap.createScaledBitmap(labelParamHelper.getBackground(), templateBitmapWidth, templateBitmapHeight, false) :
                    Bitmap.createBitmap(templateBitmapWidth, templateBitmapHeight, Bitmap.Config.ARGB_8888);

            Matrix templateMatrix = new Matrix();
            float templateRotate = printAngle * 90f;
            // The rotation is about the centre, and createBitmap with the matrix returns the
            // turned image, whose width and height trade places for angles 1 and 3.
            templateMatrix.setRotate(templateRotate, templateBitmap.getWidth() / 2, templateBitmap.getHeight() / 2);
            templateBitmap = Bitmap.createBitmap(templateBitmap, 0, 0, templateBitmap.getWidth(), templateBitmap.getHeight(), templateMatrix, false);
            Canvas templateCanvas = new Canvas(templateBitmap);
            // With no background the template is filled white, which packs to 0 bits. drawColor
            // with TRANSPARENT uses source-over, so it leaves a background unchanged.
            if (labelParamHelper.getBackground() == null) {
                templateCanvas.drawColor(Color.WHITE);
            } else {
                templateCanvas.drawColor(Color.TRANSPARENT);
            }
            templateCanvas.setDrawFilter(paintFlagsDrawFilter);

            for (int i = 0; i < labelParamHelper.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParamHelper = labelParamHelper.getBlockParamList().get(i);

                Paint paint = blockParamHelper.getPaint();
                // Java's remainder keeps the sign, so -90 stays -90 and will not match the 90/270
                // checks below.
                float rotation = blockParamHelper.getRotation() % 360;
                float width = blockParamHelper.getWidth();
                float height = blockParamHelper.getHeight();
                float left = blockParamHelper.getLeft();
                float top = blockParamHelper.getTop();

                // For text, the block is widened to its widest line, using the first measured
                // value, so no line is clipped; the width never shrinks.
                if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] texts = blockParamHelper.getBlockTextParamList();
                    if (texts == null) {
                        continue;
                    }
                    for (String text : texts) {
                        float pixelTextArray[] = ixvodorPrinterManager.getPaintMeasureTextSize(text, blockParamHelper.isVerticalText(), paint);
                        width = Math.max(width, pixelTextArray[0]);
                    }
                }

                int blockBitmapWidth = ixvodorPrinterManager.getInstance().MathFloat(width);
                int blockBitmapHeight = ixvodorPrinterManager.getInstance().MathFloat(height);
                int expLeft = ixvodorPrinterManager.getInstance().MathFloat(left);
                int expTop = ixvodorPrinterManager.getInstance().MathFloat(top);

                // Block positions are in unrotated label coordinates, so they take the same scale
                // swap that sized the template for angles 1 and 3.
                int blockX, blockY;
                if (printAngle == 1 || printAngle == 3) {
                    blockX = ixvodorPrinterManager.getInstance().MathFloat(expLeft * paintDPIHeightScale);
                    blockY = ixvodorPrinterManager.getInstance().MathFloat(expTop * paintDPIWidthScale);
                } else {
                    blockX = ixvodorPrinterManager.getInstance().MathFloat(expLeft * paintDPIWidthScale);
                    blockY = ixvodorPrinterManager.getInstance().MathFloat(expTop * paintDPIHeightScale);
                }

                // The block's total turn on paper is the template turn plus its own rotation. It
                // decides which scale goes with which side of the block bitmap.
                float printRotation = (templateRotate + rotation) % 360;

                int newBlockBW, newBlockBH;
                // Example: a 100 by 20 block with width scale 2 and height scale 1.5, printAngle 1
                // and rotation 0 totals 90, so it gets 150 by 40 pixels.
                if (printRotation == 90f || printRotation == 270) {
                    newBlockBW = ixvodorPrinterManager.getInstance().MathFloat(blockBitmapWidth * paintDPIHeightScale);
                    newBlockBH = ixvodorPrinterManager.getInstance().MathFloat(blockBitmapHeight * paintDPIWidthScale);
                } else {
                    newBlockBW = ixvodorPrinterManager.getInstance().MathFloat(blockBitmapWidth * paintDPIWidthScale);
                    newBlockBH = ixvodorPrinterManager.getInstance().MathFloat(blockBitmapHeight * paintDPIHeightScale);
                }

                // Zero or negative sizes would make createBitmap fail, so such blocks are skipped.
                if (newBlockBW <= 0 || newBlockBH <= 0) {
                    continue;
                }

                Bitmap blockBitmap = Bitmap.createBitmap(newBlockBW, newBlockBH, Bitmap.Config.ARGB_8888);

                Canvas blockCanvas = new Canvas(blockBitmap);
                blockCanvas.drawColor(Color.TRANSPARENT);
                // The canvas gets the same scale pair used for the bitmap size, so later drawing
                // can use unscaled block units and still fill the bitmap.
                if (printRotation == 90f || printRotation == 270) {
                    blockCanvas.scale(paintDPIHeightScale, paintDPIWidthScale);
                } else {
                    blockCanvas.scale(paintDPIWidthScale, paintDPIHeightScale);
                }

                // Only non-text blocks get the anti-aliasing filter. Text is drawn with hard
                // edges, which thresholding then keeps as solid dots.
                if (blockParamHelper.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    blockCanvas.setDrawFilter(paintFlagsDrawFilter);
                }

                if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParamHelper.getBlockTextParamList() == null) {
                            continue;
                        }
                        // This changes the block's own Paint object, and the change stays after
                        // this call.
                        paint.setAntiAlias(false);
                        paint.setDither(false);

                        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureTextSize(blockParamHelper.getBlockTextParamList()[0], blockParamHelper.isVerticalText(), paint);
                        // Lines that fit are the block height divided by the first line's measured
                        // height, rounded, then kept between 1 and the number of lines. For
                        // example, height 60 and line height 22 give round(2.73) = 3, or 2 if only
                        // two lines exist. Each row then gets blockBitmapHeight / count pixels by
                        // integer division.
                        int canDrawTextCount = Math.round(blockBitmapHeight / fontSize[1]);
                        if (canDrawTextCount < 1) {
                            canDrawTextCount = 1;
                        }
                        if (canDrawTextCount > blockParamHelper.getBlockTextParamList().length) {
                            canDrawTextCount = blockParamHelper.getBlockTextParamList().length;
                        }
                        Rect targetRect = new Rect(0, 0, blockBitmapWidth, (int) (blockBitmapHeight / canDrawTextCount));

                        // Centres the glyphs vertically in a row, since ascent is negative. For
                        // example, row 30, ascent -18, descent 5: 15 - (-13 / 2) = 21.5.
                        float baseline = targetRect.height() / 2 - ((fontMetrics.ascent + fontMetrics.descent) / 2);
                        // textX stays 0; textY moves down one row height per drawn line.
                        float textX = 0, textY = 0;

                        for (int a = 0; a < canDrawTextCount; a++) {
                            String text = blockParamHelper.getBlockTextParamList()[a];
                            if (text == null) {
                                continue;
                            }
                            float drawX;
                            if (!blockParamHelper.isVerticalText()) {
                                // With a skew set, the horizontal lean over one row is tan(|skew|)
                                // times the row height. CENTER and RIGHT anchors are moved left by
                                // half or all of it.
                                float textSkewXWidth = paint.getTextSkewX();
                                if (textSkewXWidth != 0) {
                                    float t = targetRect.height();
                                    float tx = (float) Math.tan(Math.abs(paint.getTextSkewX())) * t;
                                    textSkewXWidth = tx;
                                } else {
                                    textSkewXWidth = 0;
                                }
                                // drawX is the anchor that drawText reads with the paint's own
                                // alignment, so CENTER means the middle of the text and RIGHT its
                                // right end.
                                switch (blockParamHelper.getPaintTextAlign()) {
                                    case LEFT:
                                        drawX = 0;
                                        break;
                                    case CENTER:
                                        drawX = blockBitmapWidth / 2 - textSkewXWidth / 2;
                                        break;
                                    case RIGHT:
                                        drawX = (float) blockBitmapWidth - textSkewXWidth;
                                        break;
                                    default:
                                        drawX = 0;
                                        break;
                                }

                                blockCanvas.drawText(text, textX + drawX, textY + baseline, paint);

                                // The underline is 2 pixels thick and 2 pixels above the row
                                // bottom, drawn with a default Paint. Its start is worked back
                                // from the anchor: CENTER subtracts half the text width and RIGHT
                                // the full width, so it spans the measured text.
                                if (blockParamHelper.getPaintTextUnderLine()) {
                                    Paint mPaint = new Paint();
                                    mPaint.setStrokeWidth(2);

                                    float x = 0;
                                    float y = textY + targetRect.height() - 2;

                                    switch (blockParamHelper.getPaintTextAlign()) {
                                        case LEFT:
                                            x = drawX;
                                            break;
                                        case CENTER:
                                            float mTextWidth = paint.measureText(text);
                                            x = drawX - mTextWidth / 2;
                                            break;
                                        case RIGHT:
                                            mTextWidth = paint.measureText(text);
                                            x = drawX - mTextWidth;
                                            break;
                                        default:
                                            x = drawX;
                                            break;
                                    }

                                    blockCanvas.drawLine(x, y, x + paint.measureText(text), y, mPaint);
                                }
                            } else {
                                // Vertical text is measured with LEFT alignment to work out the
                                // cross offset verX: half the free width for CENTER, all of it for
                                // RIGHT. The paint's alignment is put back after the line.
                                Paint.Align textAlign = blockParamHelper.getPaintTextAlign();
                                float verX = 0;
                                if (textAlign != Paint.Align.LEFT) {
                                    paint.setTextAlign(Paint.Align.LEFT);
                                    if (textAlign == Paint.Align.CENTER) {
                                        verX = (float) (blockBitmapWidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, blockParamHelper.isVerticalText(), paint)[0]) / 2;
                                    } else {
                                        verX = (float) (blockBitmapWidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, blockParamHelper.isVerticalText(), paint)[0]);
                                    }
                                }
                                // The save/restore pair limits the -90 degree turn and the shift
                                // by one row height to this line. Characters are then stacked one
                                // at a time, each stepping on by its first measured size, which
                                // also centres the glyph.
                                blockCanvas.save();
                                blockCanvas.rotate(-90, textX, textY);
                                blockCanvas.translate(-targetRect.height(), verX);
                                float charY = 0;
                                for (int b = 0; b < text.length(); b++) {
                                    char curChar = text.charAt(b);
                                    float[] charWH = ixvodorPrinterManager.getPaintMeasureFontSize(curChar, blockParamHelper.isVerticalText(), paint);
                                    float c = charWH[0];
                                    baseline = c / 2 - ((fontMetrics.ascent + fontMetrics.descent) / 2);
                                    blockCanvas.drawText(String.valueOf(curChar), textX, charY + textY + baseline, paint);
                                    if (blockParamHelper.getPaintTextUnderLine()) {
                                        Paint mPaint = new Paint();
                                        mPaint.setStrokeWidth(2);
                                        float mTextWidth = charWH[1];
                                        float x = textX;
                                        // For blocks turned 180 degrees the underline ends are
                                        // swapped, running from textX plus the second measured
                                        // size back to textX. Otherwise it runs from textX to that
                                        // size.
                                        if (rotation == 180) {
                                            x = x + mTextWidth;
                                            mTextWidth = textX;
                                        }
                                        blockCanvas.drawLine(x, textY + charY + charWH[0] - 2, mTextWidth, textY + charY + charWH[0] - 2, mPaint);
                                    }
                                    charY = charY + charWH[0];
                                }
                                blockCanvas.restore();
                                paint.setTextAlign(textAlign);
                            }

                            textY = textY + targetRect.height();
                        }
                    } catch (Exception e) {
                        System.out.println("\u91cd\u5199\u6587\u672c\u81f3\u56fe\u7247\u5f02\u5e38\uff0c\u539f\u56e0\uff1a" + e.toString());
                    }
                }

                // Any view type whose enum name ends in "line" is drawn here: rectangle_line as a
                // box, all others as one horizontal line across the block.
                if (blockParamHelper.getViewType().toString().endsWith("line")) {
                    try {
                        Paint mPaint = new Paint();
                        mPaint.setStrokeWidth(blockParamHelper.getLineWidth());
                        mPaint.setAntiAlias(true);
                        mPaint.setStyle(Paint.Style.STROKE);

                        // Paths are inset by half the stroke so the stroke stays inside the
                        // bitmap. For example, stroke 4 on a 100 by 50 box gives an inset of 2,
                        // right edge 98 and bottom 48. The path is (0,2), (98,2), (98,48), (2,48),
                        // (2,2), left open.
                        float offsetFillLine = blockParamHelper.getLineWidth() / 2f;
                        Path path = new Path();
                        if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            float rightLine = width + 0 - offsetFillLine;
                            int Width = ixvodorPrinterManager.getInstance().MathFloat(rightLine);
                            float downLine = height + offsetFillLine - (offsetFillLine * 2);
                            int Height = ixvodorPrinterManager.getInstance().MathFloat(downLine);

                            path.moveTo(0, offsetFillLine);
                            path.lineTo(Width, offsetFillLine);
                            path.lineTo(Width, Height);
                            path.lineTo(0 + offsetFillLine, Height);
                            path.lineTo(0 + offsetFillLine, offsetFillLine);
                        } else {
                            path.moveTo(0, offsetFillLine);
                            path.lineTo(0 + blockBitmapWidth, offsetFillLine);
                        }

                        blockCanvas.drawPath(path, mPaint);
                    } catch (Exception e) {
                        System.out.println("\u91cd\u7ed8\u7ebf\u3001\u7ebf\u6846\u81f3\u56fe\u7247\u5f02\u5e38\uff0c\u539f\u56e0\uff1a" + e.toString());
                    }
                }

                // A missing image, a failed copy or a drawing error skips the whole block, so
                // nothing of it reaches the template.
                if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    boolean hasError = false;
                    Paint mPaint = new Paint();
                    mPaint.setStrokeWidth(1);
                    mPaint.setAntiAlias(true);
                    mPaint.setStyle(Paint.Style.FILL);
                    if (blockParamHelper.getBitmap() != null) {
                        // Drawing uses a mutable ARGB copy, and the finally block recycles that
                        // copy whatever happens.
                        Bitmap bitmap = blockParamHelper.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (bitmap != null) {
                            try {
                                Matrix matrix = new Matrix();
                                // The image is shrunk by 1/imageScaleMultiple and centred in the
                                // block. For example, a 300 by 240 image with multiple 3 in a 100
                                // by 100 block draws at 100 by 80 with offsets 0 and 10.
                                matrix.postScale(1f / blockParamHelper.getImageScaleMultiple(), 1f / blockParamHelper.getImageScaleMultiple());
                                float offsetX = ((float) (blockBitmapWidth - bitmap.getWidth() / blockParamHelper.getImageScaleMultiple())) / 2;
                                float offsetY = ((float) (blockBitmapHeight - bitmap.getHeight() / blockParamHelper.getImageScaleMultiple())) / 2;
                                matrix.postTranslate(offsetX, offsetY);
                                blockCanvas.drawBitmap(bitmap, matrix, mPaint);
                                matrix.postTranslate(-offsetX, -offsetY);
                            } catch (Exception e) {
                                hasError = true;
                                System.out.println("\u91cd\u5199\u56fe\u50cf\u81f3\u56fe\u7247\u5f02\u5e38\uff0c\u539f\u56e0\uff1a" + e.toString());
                            } finally {
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                            if (hasError) continue;
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                // Applies the block's own rotation about its centre; 90 or 270 swaps the bitmap's
                // width and height.
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation, blockBitmap.getWidth() / 2, blockBitmap.getHeight() / 2);
                blockBitmap = Bitmap.createBitmap(blockBitmap, 0, 0, blockBitmap.getWidth(), blockBitmap.getHeight(), matrix, false);

                // rect2 is the unrotated label area and rect1 the turned block at its label
                // position. Their overlap is the only part printed, and a block wholly outside is
                // dropped.
                Rect rect1;
                Rect rect2 = new Rect(0, 0, templateBitmapWidth, templateBitmapHeight);
                rect1 = new Rect(blockX, blockY, blockX + blockBitmap.getWidth(), blockY + blockBitmap.getHeight());
                rect1 = getNewBlockRect(rect2, rect1);
                if (rect1.isEmpty()) {
                    if (!blockBitmap.isRecycled()) {
                        blockBitmap.recycle();
                    }
                    continue;
                }
                // The crop origin is the overlap's offset inside the block, which is positive when
                // the block starts left of or above the label.
                Bitmap cropBitmap = Bitmap.createBitmap(blockBitmap, rect1.left - blockX, rect1.top - blockY, rect1.width(), rect1.height(), null, false);
                if (blockBitmap != null && !blockBitmap.isRecycled()) {
                    blockBitmap.recycle();
                }
                blockBitmap = cropBitmap;

                // Turns the visible piece by the same quarter turns as the template so it lines up
                // with the rotated canvas.
                matrix = new Matrix();
                matrix.setRotate(printAngle * 90, blockBitmap.getWidth() / 2, blockBitmap.getHeight() / 2);
                blockBitmap = Bitmap.createBitmap(blockBitmap, 0, 0, blockBitmap.getWidth(), blockBitmap.getHeight(), matrix, false);

                int[] labelLeftTopPosition = {0, 0};
                int[] labelRightTopPosition = {0, 0};
                int[] labelRightBottomPosition = {0, 0};
                int[] labelLeftBottomPosition = {0, 0};
                // Clamping makes blockX and blockY equal to rect1's left and top, since the
                // overlap with a rectangle at the origin never starts below 0.
                if (blockX < 0) blockX = 0;
                if (blockY < 0) blockY = 0;
                // Each corner pair is where the piece's top-left lands after turning a W by H
                // template: angle 1 uses (H - top - h, left), angle 2 (W - left - w, H - top - h),
                // angle 3 (top, W - left - w). For example, W 200, H 80, a 50 by 20 piece at
                // (30,10) and angle 1 gives (50,30).
                labelLeftTopPosition[0] = blockX;
                labelLeftTopPosition[1] = blockY;
                labelRightTopPosition[0] = blockY;
                labelRightTopPosition[1] = templateBitmapWidth - blockX - rect1.width();
                labelRightBottomPosition[0] = templateBitmapWidth - blockX - rect1.width();
                labelRightBottomPosition[1] = templateBitmapHeight - blockY - rect1.height();
                labelLeftBottomPosition[0] = templateBitmapHeight - blockY - rect1.height();
                labelLeftBottomPosition[1] = blockX;
                Point position = new Point(0, 0);
                switch (printAngle) {
                    case 1:
                        position.x = labelLeftBottomPosition[0];
                        position.y = labelLeftBottomPosition[1];
                        break;
                    case 2:
                        position.x = labelRightBottomPosition[0];
                        position.y = labelRightBottomPosition[1];
                        break;
                    case 3:
                        position.x = labelRightTopPosition[0];
                        position.y = labelRightTopPosition[1];
                        break;
                    default:
                        position.x = labelLeftTopPosition[0];
                        position.y = labelLeftTopPosition[1];
                        break;
                }
                // With the black mark on the left, every block moves left by 16 dots times the
                // width scale, stopping at 0.
                position.x = position.x - ((isPrintBlackMarkLeft ? ixvodorPrinterManager.getInstance().MathFloat(16 * paintDPIWidthScale) : 0));
                if (position.x < 0) position.x = 0;
                if (position.y < 0) position.y = 0;

                templateCanvas.drawBitmap(blockBitmap, position.x, position.y, null);

                ixvodorPrinterManager.getInstance().saveDebugImage(blockBitmap, "block_" + (i + 1));

                if (!blockBitmap.isRecycled()) {
                    blockBitmap.recycle();
                }
            }

            // The template is copied to the top-left of a bitmap exactly as wide as the print
            // head. A wider template is cut off and a narrower one leaves transparent columns that
            // pack to 0.
            Bitmap segmentBitmap = Bitmap.createBitmap(mLabelMaxWidth, templateBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas segmentCanvas = new Canvas(segmentBitmap);
            segmentCanvas.drawColor(Color.TRANSPARENT);
            segmentCanvas.setDrawFilter(paintFlagsDrawFilter);
            segmentCanvas.drawBitmap(templateBitmap, 0, 0, null);

            if (!templateBitmap.isRecycled()) {
                templateBitmap.recycle();
            }

            mSegmentBitmapList.add(segmentBitmap);

            // The list holds only the one segment added above, but the loop handles any number.
            for (int j = 0; j < mSegmentBitmapList.size(); j++) {
                Bitmap bitmap = mSegmentBitmapList.get(j);
                ixvodorPrinterManager.getInstance().saveDebugImage(bitmap, "label_" + (j + 1));
                // Rows are capped at the rotated label height, and width at the head width.
                int pbitmapWidth = bitmap.getWidth() > mLabelMaxWidth ? mLabelMaxWidth : bitmap.getWidth();
                int pbitmapHeight = bitmap.getHeight() > mLabelMaxHeight ? mLabelMaxHeight : bitmap.getHeight();

                //每行字节数
                int lineByteCount = pbitmapWidth / 8;
                if (pbitmapWidth % 8 > 0) {
                    lineByteCount++;
                }

                // Rows per chunk keep each raw chunk at no more than 4096 bytes. For example, 48
                // bytes per row gives 85 rows (4080 bytes), and 200 rows split into 85, 85 and 30
                // with tops 0, 85 and 170.
                int onePageSafeByteCount = 4096;
                int onePageSafeLine = onePageSafeByteCount / lineByteCount;
                int onePageSafeLineCount = pbitmapHeight / onePageSafeLine + (pbitmapHeight % onePageSafeLine > 0 ? 1 : 0);

                for (int q = 0; q < onePageSafeLineCount; q++) {
                    int safeH = (q == (onePageSafeLineCount - 1) ?
                            (pbitmapHeight - q * onePageSafeLine) : onePageSafeLine);
                    int cutTop = q * onePageSafeLine;

                    Bitmap cutBitmap = Bitmap.createBitmap(bitmap, 0, cutTop, pbitmapWidth, safeH);
                    byte[] data = new byte[lineByteCount * safeH];
                    int pixWidth = pbitmapWidth;
                    int pixLen = pixWidth * safeH;
                    int[] pixs = new int[pixLen];
                    // Pixels come back row by row, so the pixel at column i1 of row a is at a *
                    // pixWidth + i1.
                    cutBitmap.getPixels(pixs, 0, pixWidth, 0, 0, pixWidth, cutBitmap.getHeight());
                    int defColor = -1;
                    int h = safeH;

                    // Each channel is set to 255 at or above the shared threshold and to 0 below
                    // it, keeping alpha.
                    int dotConvertValue = ixvodorPrinterManager.dotConvertValue;
                    for (int a = 0; a < h; a++) {
                        StringBuilder tmpStr = new StringBuilder();
                        for (int i1 = 0; i1 < pixWidth; i1++) {
                            int index = a * pixWidth + i1;
                            if (index > pixLen) {
                                break;
                            }
                            int color = pixs[index];

                            int mRed = Color.red(color);
                            int mGreen = Color.green(color);
                            int mBlue = Color.blue(color);
                            //按阈值二值化
                            mRed = mRed >= dotConvertValue ? 255 : 0;
                            mGreen = mGreen >= dotConvertValue ? 255 : 0;
                            mBlue = mBlue >= dotConvertValue ? 255 : 0;
                            //转成新颜色
                            color = Color.argb(Color.alpha(color), mRed, mGreen, mBlue);

                            // A dot is 0 only when the thresholded colour is 0 or -1, the opaque
                            // white value. Any other result, including partly transparent pixels,
                            // becomes 1.
                            if (color != 0 && color != defColor) {
                                tmpStr.append("1");
                            } else {
                                tmpStr.append("0");
                            }
                            // At a row's last pixel a short group is padded with 0s on the right,
                            // so the row ends on a byte boundary.
                            if (i1 == pixWidth - 1 && tmpStr.length() < 8) {
                                int len = 8 - tmpStr.length();
                                for (int i2 = 0; i2 < len; i2++) {
                                    tmpStr.append("0");
                                }
                            }

                            if (tmpStr.length() == 8) {
                                //Binary String转int值
                                int a1 = Integer.parseInt(tmpStr.toString(), 2);
                                // The column term equals i1 / 8 at the pixel that completes a
                                // group. For example, i1 7 gives ((14/8)*8 + 1)/8 - 1 = 0, i1 15
                                // gives 1, and a padded group ending at i1 9 gives 1.
                                int byteIndex = a * lineByteCount + (((i1 + 7) / 8 * 8 + 1) / 8 - 1);
                                data[byteIndex] = (byte) (a1 & 0xFF);

                                // Each byte written at an odd index in the chunk is swapped with
                                // the one before it, so bytes A, B are stored as B, A. The pairing
                                // follows the chunk-wide index, not the column.
                                if ((byteIndex + 1) % 2 == 0) {
                                    byte b = data[byteIndex - 1];
                                    data[byteIndex - 1] = data[byteIndex];
                                    data[byteIndex] = b;
                                }


                                tmpStr = new StringBuilder();
                            }
                        }
                    }

                    // Each chunk records the full width, its own row count and its top row within
                    // the segment; left is always 0.
                    ixvodorPrinterByteArrayHelper byteArrayHelper = new ixvodorPrinterByteArrayHelper();

                    byteArrayHelper.setWidth(pbitmapWidth);
                    byteArrayHelper.setHeight(safeH);
                    byteArrayHelper.setLeft(0);
                    byteArrayHelper.setTop(cutTop);
                    // Only the compressed bytes are stored in the helper, while the width and
                    // height still describe the uncompressed dots.
                    data = LZOUtil.lzo1xCompress(data);


                    byteArrayHelper.setByteArray(data);

                    mDotArray.add(byteArrayHelper);

                    if (cutBitmap != null && !cutBitmap.isRecycled()) {
                        cutBitmap.recycle();
                    }
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            mSegmentBitmapList.clear();
            // The caller's background bitmap is recycled and cleared on the helper, so that label
            // must get a new background before it is printed again.
            if (labelParamHelper.getBackground() != null) {
                if (!labelParamHelper.getBackground().isRecycled()) {
                    labelParamHelper.getBackground().recycle();
                    labelParamHelper.setBackground(null);
                }
            }
            if (segmentBitmap != null && !segmentBitmap.isRecycled()) {
                segmentBitmap.recycle();
            }
            return mDotArray;
        } catch (Exception e) {
            System.out.println("\u751f\u6210\u5757\u70b9\u9635\u5185\u5bb9\u5f02\u5e38\uff0c\u539f\u56e0\uff1a" + e.toString());
            return null;
        }
    }

    /**
     * Returns the overlap of the two rectangles, or an empty (0,0,0,0) rectangle when either is
     * empty or they do not meet, because setIntersect leaves the target unchanged when there is no
     * overlap.
     */
    private Rect getNewBlockRect(Rect rect, Rect blockRect) {
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (rect.isEmpty()) return newRect;
            if (blockRect.isEmpty()) return newRect;
            newRect.setIntersect(rect, blockRect);
        } catch (Exception e) {
            System.out.println("\u83b7\u53d6\u5757\u5728\u6a21\u677f\u4e2d\u7684\u533a\u57df\u5f02\u5e38\uff0c\u539f\u56e0\uff1a" + e.getMessage());
        }
        return newRect;
    }
}
