/*
 * Renders a label description into printer dot-row data. The label canvas is sized from the label
 * size and the two scale factors, optionally filled with a scaled background, and rotated by a
 * quarter-turn count. Each block is drawn into its own bitmap: text, a line or rectangle frame, or
 * an image. That bitmap is rotated, clipped to the label, turned with the label and pasted at a
 * position remapped for that turn. The finished label is centred in a strip as wide as the print
 * head, thresholded to one bit per dot, split into row batches under a byte cap, and
 * LZO-compressed into a list of helper objects.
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

public class CreateS1DotArray {

    /**
     * Lazily created shared instance; volatile so the double-checked lock in getInstance publishes
     * a fully built object.
     */
    private static volatile CreateS1DotArray instance=null;
    /**
     * Holds the vertical scale of the most recent getDotArrayFromPixelsForS1 call. Inside that
     * method the parameter of the same name shadows it, so the field only carries the value out to
     * other readers.
     */
    public static float verticalScale = 1.4778326F;

    public CreateS1DotArray() {

    }

    /**
     * The first null check skips locking once the instance exists. The second, inside the lock,
     * stops two threads that both saw null from each creating one.
     */
    public static CreateS1DotArray getInstance()
    {
        if (instance == null)
            synchronized (CreateS1DotArray.class) {
                if (instance == null) {
                    instance = new CreateS1DotArray();
                }
            }

        return instance;
    }


    /**
     * Returns one helper per row batch in top-to-bottom order, or null if any exception escapes.
     * rotate is a count of quarter turns (0 to 3). printWidthPixel is multiplied by 8 to give the
     * strip width in dots. On success the label's background bitmap is recycled and cleared, so
     * the caller must not reuse it.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForS1(ixvodorPrinterLabelParamHelper wewinprinterlabelparamhelper,
                                                                             int width, int height,
                                                                             int rotate, float horizontalScale,
                                                                             float verticalScale, int printWidthPixel) {
        try {
            // Publishes this call's vertical scale to the static field before any drawing starts.
            CreateS1DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> list = new ArrayList<>();
            ArrayList<Bitmap> bitmaplist = new ArrayList<>();
            int canvasWidth = 0;
            int canvasHeight = 0;
            // Output strip width in dots; every row batch is cut to at most this width.
            int defaultWidth = printWidthPixel * 8; // 可打印宽度（像素）
            int defaultHeight = 0;  // 默认高度
            // 根据旋转角度及水平/垂直压缩率计算标签宽高
            if (rotate == 1 || rotate == 3) { // 竖向绘制
                // 设置压缩率，对宽高有影响
                canvasWidth = ixvodorPrinterManager.getInstance().MathFloat(width * verticalScale); // 标签宽
                // For a quarter or three-quarter turn, the label's width is scaled vertically and
                // its height horizontally. After rotation the canvas height becomes the printed
                // width. That printed width is defaultHeight's counterpart, so defaultHeight takes
                // the unrotated width, which ends up as the printed length.
                canvasHeight = ixvodorPrinterManager.getInstance().MathFloat(height * horizontalScale); // 标签高
                defaultHeight = canvasWidth;
                // The dimension that becomes the printed width is rounded up to whole bytes, with
                // a minimum of 8. For example, 50 becomes 56 and 3 becomes 8.
                if (canvasHeight < 8) {
                    canvasHeight = 8;
                } else if (canvasHeight % 8 > 0) {
                    canvasHeight = canvasHeight + (8 - canvasHeight % 8);
                }
            } else {
                // Without a side turn, width and height keep their own scale factors and width is
                // the dimension padded to a multiple of 8. For example, width 100 at scale 1.0
                // gives 104.
                canvasWidth = ixvodorPrinterManager.getInstance().MathFloat(width * horizontalScale);
                canvasHeight = ixvodorPrinterManager.getInstance().MathFloat(height * verticalScale);
                defaultHeight = canvasHeight;
                if (canvasWidth < 8) {
                    canvasWidth = 8;
                } else if (canvasWidth % 8 > 0) {
                    canvasWidth = canvasWidth + (8 - canvasWidth % 8);
                }
            }
            //设置画笔抗锯齿
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // 创建并计算旋转后的Bitmap
            Bitmap newmap;
            // A background is stretched to the exact canvas size without filtering; otherwise an
            // empty ARGB bitmap is made.
            if (wewinprinterlabelparamhelper.getBackground() != null) {
                newmap = Bitmap.createScaledBitmap(wewinprinterlabelparamhelper.getBackground(), canvasWidth, canvasHeight, false);
            } else {
                newmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            }

            Matrix mtx = new Matrix();
            // Turning around the centre by rotate*90 degrees gives a bitmap whose width and height
            // are swapped for odd turns. Later blocks are pasted into this already-turned bitmap.
            mtx.setRotate(rotate * 90, newmap.getWidth() / 2, newmap.getHeight() / 2);
            Bitmap rotbitmap = Bitmap.createBitmap(newmap, 0, 0, newmap.getWidth(),
                    newmap.getHeight(), mtx, false);
            Canvas canvas = new Canvas(rotbitmap);
            // Without a background the canvas is filled opaque white, which later reads as no dot.
            // Drawing transparent over a background leaves the background pixels unchanged.
            if (wewinprinterlabelparamhelper.getBackground() == null) {
                canvas.drawColor(Color.WHITE);
            } else {
                canvas.drawColor(Color.TRANSPARENT);
            }

            canvas.setDrawFilter(pfd);

            //生成点阵内容
            for (int num = 0; num < wewinprinterlabelparamhelper.getBlockParamList().size(); num++) {
                //block
                ixvodorPrinterBlockParamHelper param = wewinprinterlabelparamhelper.getBlockParamList().get(num);
                Paint blockpaint = param.getPaint();

                // The block's own rotation is reduced modulo 360 so it can be compared with 90,
                // 180 and 270 below.
                float blockrotation = param.getRotation() % 360;
                float blockwidth = param.getWidth(), blockheight = param.getHeight();

                float left = param.getLeft();
                float top = param.getTop();

                // For text, the width is widened to the widest measured line, so no line is cut
                // off by a block narrower than its text. Text blocks with no lines are skipped
                // here.
                if (param.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    if (param.getBlockTextParamList() == null) {
                        continue;
                    }
                    for (String s : param.getBlockTextParamList()) {
                        blockwidth = Math.max(blockwidth, ixvodorPrinterManager.getPaintMeasureTextSize(s, param.isVerticalText(), blockpaint)[0]);

                    }
                }
                int blockwidth2 = ixvodorPrinterManager.getInstance().MathFloat(blockwidth);
                int blockheight2 = ixvodorPrinterManager.getInstance().MathFloat(blockheight);
                int left2 = ixvodorPrinterManager.getInstance().MathFloat(left);
                int top2 = ixvodorPrinterManager.getInstance().MathFloat(top);

                // Block positions are scaled with the same axis swap as the canvas size, so they
                // land on the scaled canvas.
                if (rotate == 1 || rotate == 3) {
                    left2 = ixvodorPrinterManager.getInstance().MathFloat(left2 * verticalScale);
                    top2 = ixvodorPrinterManager.getInstance().MathFloat(top2 * horizontalScale);
                } else {
                    left2 = ixvodorPrinterManager.getInstance().MathFloat(left2 * horizontalScale);
                    top2 = ixvodorPrinterManager.getInstance().MathFloat(top2 * verticalScale);
                }

                // This is the block's total turn on paper. For example, label turn 1 plus block
                // rotation 180 gives 270. At 90 or 270 the block bitmap takes the scales swapped.
                float tempRotate = (rotate * 90 + blockrotation) % 360;
                int bitmap_width = 0, bitmap_height = 0;
                if (tempRotate == 90 || tempRotate == 270) {
                    bitmap_width = ixvodorPrinterManager.getInstance().MathFloat(blockwidth2 * verticalScale);
                    bitmap_height = ixvodorPrinterManager.getInstance().MathFloat(blockheight2 * horizontalScale);
                } else {
                    bitmap_width = ixvodorPrinterManager.getInstance().MathFloat(blockwidth2 * horizontalScale);
                    bitmap_height = ixvodorPrinterManager.getInstance().MathFloat(blockheight2 * verticalScale);
                }
                // A block that scales to zero or negative size is skipped before any bitmap is
                // allocated.
                if (bitmap_width <= 0 || bitmap_height <= 0) continue;
                //开始绘制
                Bitmap bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
                Canvas mbCanvas = new Canvas(bitmap);
                mbCanvas.drawColor(Color.TRANSPARENT);
                // Drawing below uses unscaled block coordinates; the canvas scale maps them onto
                // the scaled bitmap.
                if (tempRotate == 90 || tempRotate == 270) {
                    mbCanvas.scale(verticalScale, horizontalScale);
                } else {
                    mbCanvas.scale(horizontalScale, verticalScale);
                }
                // Only non-text blocks get the anti-alias and bitmap-filter draw filter; text is
                // drawn with anti-aliasing switched off below.
                if (param.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    mbCanvas.setDrawFilter(pfd);
                }
                if (param.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //文本控件
                    try {
                        if (param.getBlockTextParamList() == null) {
                            continue;
                        }
                        // Anti-aliasing and dithering are turned off so glyph edges stay solid and
                        // survive the later black/white threshold.
                        blockpaint.setAntiAlias(false);
                        blockpaint.setDither(false);
                        Paint.FontMetrics fm = blockpaint.getFontMetrics();
                        //行字符高度
                        float textSingleHeight = ixvodorPrinterManager.getPaintMeasureTextSize(param.getBlockTextParamList()[0], param.isVerticalText(), blockpaint)[1];
                        //行数
                        int textLineCount = Math.round(blockheight2 / textSingleHeight);
                        // The line count is the block height divided by one line's measured
                        // height, rounded, then clamped to between 1 and the number of strings.
                        // For example, height 40 and line height 18 give 2.22, so 2 lines; with
                        // only one string, 1 line.
                        if (textLineCount < 1) {
                            textLineCount = 1;
                        }
                        if (textLineCount > param.getBlockTextParamList().length) {
                            textLineCount = param.getBlockTextParamList().length;
                        }
                        //每行的高度
                        float singleHeight = blockheight2 / textLineCount;
                        //单行的矩形
                        Rect rect = new Rect(0, 0, blockwidth2, (int) singleHeight);
                        // Each line slot is blockheight2 / textLineCount in integer division (40/3
                        // gives 13). The baseline centres the font's ascent-to-descent box within
                        // that slot.
                        float baseline = (rect.height() / 2) - (fm.ascent + fm.descent) / 2;
                        float tempTop = 0;
                        float tempLeft = 0;
                        for (int i = 0; i < textLineCount; i++) {
                            //绘制文本
                            String text = param.getBlockTextParamList()[i];
                            if (text == null) {
                                continue;
                            }
                            if (!param.isVerticalText()) { //不是竖排文本
                                // 计算skew偏移
                                float skewdivWidth = 0;
                                // With a horizontal skew, the slanted glyph overhang is
                                // tan(|skew|) times the line height. Centre and right anchors are
                                // shifted back by that overhang.
                                if (blockpaint.getTextSkewX() != 0) {
                                    float aa = rect.height();
                                    float bb = Math.abs(blockpaint.getTextSkewX());
                                    skewdivWidth = (float) Math.tan(bb) * aa;
                                }
                                //不同对齐方式，绘制位置
                                switch (param.getPaintTextAlign()) {
                                    case CENTER:
                                        // The x coordinate is the anchor that the paint's
                                        // alignment uses: the block centre or right edge. For LEFT
                                        // it stays 0 on every line.
                                        tempLeft = blockwidth2 / 2 - skewdivWidth / 2;
                                        break;
                                    case RIGHT:
                                        tempLeft = blockwidth2 - skewdivWidth;
                                        break;
                                }

                                // 绘制文本
                                mbCanvas.drawText(text, tempLeft, tempTop + baseline, blockpaint);
                                // The underline is a 2-px stroke 2 px above the bottom of the line
                                // slot, spanning the measured text width.
                                if (param.getPaintTextUnderLine()) { //是否显示下划线
                                    Paint linpaint = new Paint();
                                    linpaint.setStrokeWidth(2);
                                    float startx = tempLeft;
                                    float endx = tempLeft + blockpaint.measureText(text);
                                    float y = tempTop + rect.height() - 2;
                                    // When the anchor is the centre or right edge, the underline
                                    // start is moved back by half or all of the text width so it
                                    // covers the drawn glyphs.
                                    switch (param.getPaintTextAlign()) {
                                        case CENTER:
                                            startx = tempLeft - blockpaint.measureText(text) / 2;
                                            endx = startx + blockpaint.measureText(text);
                                            break;
                                        case RIGHT:
                                            startx = tempLeft - blockpaint.measureText(text);
                                            endx = startx + blockpaint.measureText(text);
                                            break;
                                    }
                                    mbCanvas.drawLine(startx, y, endx, y, linpaint);
                                }

                            } else {
                                //竖排文本
                                Paint.Align align = param.getPaintTextAlign();
                                float startl = 0;
                                //对齐方式
                                if (align != Paint.Align.LEFT) {
                                    // Vertical text is drawn left-aligned with a computed offset
                                    // instead. The offset is half the leftover width for CENTER,
                                    // or all of it for RIGHT. The original alignment is put back
                                    // after the line is drawn.
                                    blockpaint.setTextAlign(Paint.Align.LEFT);
                                    if (align == Paint.Align.CENTER) {
                                        startl = (blockwidth2 - ixvodorPrinterManager.getPaintMeasureTextSize(text, param.isVerticalText(), blockpaint)[0]) / 2;
                                    } else {
                                        startl = blockwidth2 - ixvodorPrinterManager.getPaintMeasureTextSize(text, param.isVerticalText(), blockpaint)[0];
                                    }
                                }
                                mbCanvas.save();
                                //竖排文本旋转
                                mbCanvas.rotate(-90, tempLeft, tempTop);
                                // After turning -90 degrees, this shift moves the stacked
                                // characters back into the slot. startl then offsets them by the
                                // alignment amount along the new axis.
                                mbCanvas.translate(-rect.height(), startl);
                                //循环绘制每个字符
                                float charTop = 0;
                                // Characters are drawn one at a time, each below the previous one.
                                // Each character's baseline is centred in its own measured height.
                                for (int i1 = 0; i1 < text.length(); i1++) {
                                    char a = text.charAt(i1);
                                    //单字符大小
                                    float[] charWidth = ixvodorPrinterManager.getPaintMeasureFontSize(a, param.isVerticalText(), blockpaint);
                                    //baseline
                                    float charbaseline = (charWidth[0] / 2) - (fm.ascent + fm.descent) / 2;
                                    //绘制
                                    mbCanvas.drawText(String.valueOf(a), tempLeft, tempTop + charTop + charbaseline, blockpaint);
                                    //下划线
                                    if (param.getPaintTextUnderLine()) {
                                        Paint linpaint = new Paint();
                                        linpaint.setStrokeWidth(2);
                                        float startx = tempLeft;
                                        // In this branch tempLeft is always 0, so the underline
                                        // runs from 0 to the character's second measured size. At
                                        // block rotation 180 the same segment is drawn in the
                                        // opposite direction.
                                        float endx = charWidth[1];
                                        if (blockrotation == 180) {
                                            startx = tempLeft + charWidth[1];
                                            endx = tempLeft;
                                        }
                                        float y = tempTop + charTop + charWidth[0] - 2;
                                        mbCanvas.drawLine(startx, y, endx, y, linpaint);
                                    }
                                    // Advance by this character's first measured size, which is
                                    // also the size used for its baseline.
                                    charTop += charWidth[0];

                                }
                                // Undo the rotate and translate so the next line starts from the
                                // block's unrotated coordinates.
                                mbCanvas.restore();
                                blockpaint.setTextAlign(align);
                            }
                            // Each line moves down by the slot height of the integer rect, not the
                            // float singleHeight.
                            tempTop += rect.height(); //向下移动行高
                        }
                    } catch (Exception e) {
                        System.out.println("重写文本至图片异常，原因：" + e.toString());
                    }
                }


                //figure
                if (param.getViewType().toString().endsWith("line")) {
                    try {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(param.getLineWidth());
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);

                        // Half the stroke width is used as an inset so the stroke sits inside the
                        // block. For example, width 4 puts the top edge at y=2.
                        float lineStartTop = param.getLineWidth() / 2;
                        float lineEndTop = param.getLineWidth() / 2;
                        float gap = param.getLineWidth() / 2;
                        Path linePath = new Path();
                        // A rectangle frame is traced as a path: top, right, bottom and back to
                        // the left. The right and bottom edges are pulled in by half a stroke so
                        // the frame stays within the block.
                        if (param.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            int rectangelRight = ixvodorPrinterManager.getInstance().MathFloat(0 + blockwidth - (param.getLineWidth() / 2));
                            int rectangelBottom = ixvodorPrinterManager.getInstance().MathFloat((0 + blockheight) + gap - gap * 2);
                            linePath.moveTo(0, lineStartTop);//起点
                            linePath.lineTo(rectangelRight, lineEndTop); //上线
                            linePath.lineTo(rectangelRight, rectangelBottom);//右线
                            linePath.lineTo(gap + 0, rectangelBottom);//下线
                            linePath.lineTo(gap + 0, lineStartTop);//左线
                        } else {
                            // Any other type ending in "line" draws one horizontal stroke across
                            // the block width at half-stroke depth.
                            linePath.moveTo(0, lineStartTop);//起点
                            linePath.lineTo(0 + blockwidth2, lineStartTop);//终点
                        }
                        mbCanvas.drawPath(linePath, linePaint);
                    } catch (Exception e) {
                        System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                    }
                }
                // Cleared when an image block has nothing drawable. Such a block is then skipped
                // entirely instead of pasting an empty bitmap.
                boolean flag = true;
                //image
                if (param.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint imgpaint = new Paint();
                    imgpaint.setStrokeWidth(1);
                    imgpaint.setAntiAlias(true);
                    imgpaint.setStyle(Paint.Style.FILL);

                    if (param.getBitmap() == null) {
                        flag = false;
                    } else {
                        // A mutable ARGB copy is drawn so the block's own bitmap is never recycled
                        // here. Only the copy is recycled in the finally block.
                        Bitmap copyBitmap = param.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (copyBitmap != null) {
                            try {
                                Matrix matrix = new Matrix();
                                // The source is shrunk by the scale multiple and centred in the
                                // block. For example, a 300-px-wide source with multiple 3 in a
                                // 100-wide block draws 100 px at offset 0.
                                matrix.postScale(1 / param.getImageScaleMultiple(), 1 / param.getImageScaleMultiple()); //缩放
                                float offsetX = ((float) blockwidth2 - copyBitmap.getWidth() / param.getImageScaleMultiple()) / 2;
                                float offsetY = ((float) blockheight2 - copyBitmap.getHeight() / param.getImageScaleMultiple()) / 2;
                                matrix.postTranslate(offsetX, offsetY);
                                mbCanvas.drawBitmap(copyBitmap, matrix, imgpaint);
                                matrix.postTranslate(-offsetX, -offsetY);
                            } catch (Exception e) {
                                System.out.println("重写图像至图片异常，原因：" + e.toString());
                                flag = false;
                            } finally {
                                if (!copyBitmap.isRecycled()) {
                                    copyBitmap.recycle();
                                }
                            }
                        } else {
                            flag = false;
                        }

                    }

                    // A missing image, failed copy or draw error skips the rest of this block, so
                    // nothing is pasted for it.
                    if (!flag) {
                        continue;
                    }
                }

                Matrix matrix = new Matrix();
                //矩阵旋转
                matrix.setRotate(blockrotation, bitmap_width / 2, bitmap_height / 2);
                // The block bitmap is turned by its own rotation around its centre. For 90 or 270
                // the result has width and height swapped.
                Bitmap rot = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                //区块在标签的矩形
                Rect labelrect = new Rect(0, 0, canvasWidth, canvasHeight);
                // The turned block is placed at its scaled position on the unturned label and then
                // intersected with the label bounds.
                int blockleft = left2;
                int blocktop = top2;
                int blockright = blockleft + rot.getWidth(); //宽
                int blockbottom = blocktop + rot.getHeight(); //高
                Rect blockrect = new Rect(blockleft, blocktop, blockright, blockbottom); //转后后块的矩形
                blockrect = getNewBlockRect(labelrect, blockrect); //转后后块确定在标签上的矩形
                //确定在标签上的矩形
                if (blockrect.isEmpty()) {
                    if (!rot.isRecycled()) {
                        rot.recycle();
                    }
                    continue;
                }
                // Only the part inside the label is kept. For example, left2 = -10 gives an
                // intersection starting at 0, so the crop starts 10 px into the block.
                bitmap = Bitmap.createBitmap(rot, blockrect.left - blockleft, blockrect.top - blocktop, blockrect.width(), blockrect.height(), null, false); //跳出范围的块

                if (rot != null && !rot.isRecycled()) {
                    rot.recycle();
                }


                Matrix mtx1 = new Matrix();
                // The clipped block is turned by the label's quarter turns so it matches the
                // orientation of the already-turned canvas.
                mtx1.setRotate(rotate * 90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                Bitmap rot1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), mtx1, false);
                bitmap = rot1;

                // These are the block's top-left corner under each label turn, using clipped sizes
                // and negative positions pinned to 0. For example, with turn 1 the point is
                // (canvasHeight - top - height, left), mirroring the vertical position into x.
                int[] newRotateBlockLeftTopPoint1 = {(left2 < 0 ? 0 : left2), (top2 < 0 ? 0 : top2)};
                int[] newRotateBlockLeftTopPoint2 = {(top2 < 0 ? 0 : top2), canvasWidth - (left2 < 0 ? 0 : left2) - blockrect.width()};
                int[] newRotateBlockLeftTopPoint3 = {canvasWidth - (left2 < 0 ? 0 : left2) - blockrect.width(), canvasHeight - (top2 < 0 ? 0 : top2) - blockrect.height()};
                int[] newRotateBlockLeftTopPoint4 = {canvasHeight - (top2 < 0 ? 0 : top2) - blockrect.height(), (left2 < 0 ? 0 : left2)};
                Point point = new Point(0, 0);
                //根据旋转角度确定点位置
                switch (rotate) {
                    // Turn 0, and any value outside 1 to 3, keeps the unturned position.
                    default:
                        point.x = newRotateBlockLeftTopPoint1[0];
                        point.y = newRotateBlockLeftTopPoint1[1];
                        break;
                    case 1:
                        point.x = newRotateBlockLeftTopPoint4[0];
                        point.y = newRotateBlockLeftTopPoint4[1];
                        break;
                    case 2:
                        point.x = newRotateBlockLeftTopPoint3[0];
                        point.y = newRotateBlockLeftTopPoint3[1];
                        break;
                    case 3:
                        point.x = newRotateBlockLeftTopPoint2[0];
                        point.y = newRotateBlockLeftTopPoint2[1];
                        break;
                }
                //图片加至画布上
                if (point.x < 0) {
                    // The remapped corner can still go negative, for example when a block is
                    // larger than the label, so both coordinates are clamped to 0.
                    point.x = 0;
                }
                if (point.y < 0) {
                    point.y = 0;
                }
                // Blocks are pasted in list order, so later blocks cover earlier ones where they
                // overlap.
                canvas.drawBitmap(bitmap, point.x, point.y, null);

                // Each placed block is also passed to the debug image hook, named by its 1-based
                // index.
                ixvodorPrinterManager.getInstance().saveDebugImage(bitmap, "block_" + (num + 1));
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            //旋转画布补位
            Bitmap subbitmap = Bitmap.createBitmap(defaultWidth, rotbitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // The turned label is laid into a strip exactly defaultWidth dots wide. Its height is
            // the turned label's height.
            Canvas canvas1 = new Canvas(subbitmap);
            canvas1.drawColor(Color.TRANSPARENT);
            canvas1.setDrawFilter(pfd);
            // A narrower label is centred with transparent margins. For example, a strip of 384
            // and a label of 328 gives 28 on each side.
            int drawleft = (subbitmap.getWidth() - rotbitmap.getWidth()) / 2;
            if (drawleft >= 0) {
                canvas1.drawBitmap(rotbitmap, drawleft, 0, null);
            } else {
                // A wider label loses equal amounts from both sides. For example, a label of 400
                // in a strip of 384 gives source columns 8 to 392, drawn 1:1 into the strip.
                Rect src = new Rect(Math.abs(drawleft), 0, rotbitmap.getWidth() - Math.abs(drawleft), subbitmap.getHeight());
                canvas1.drawBitmap(rotbitmap, src, new Rect(0, 0, subbitmap.getWidth(), subbitmap.getHeight()), null);
            }
            if (rotbitmap != null && !rotbitmap.isRecycled()) {
                rotbitmap.recycle();
            }

            // The list holds only this one strip, so the loop below runs once.
            bitmaplist.add(subbitmap);

            //处理图片成点阵数据
            for (int numm = 0; numm < bitmaplist.size(); numm++) {
                Bitmap bitmap = bitmaplist.get(numm);
                ixvodorPrinterManager.getInstance().saveDebugImage(bitmap, "label_" + (numm + 1));
                //图片超宽
                int byteWidth = bitmap.getWidth() > defaultWidth ? defaultWidth : bitmap.getWidth();
                // Rows beyond defaultHeight, the scaled label length, are dropped.
                int byteHeight = bitmap.getHeight() > defaultHeight ? defaultHeight : bitmap.getHeight();
                // Bytes per row is the width divided by 8, rounded up. For example, 384 dots give
                // 48 bytes.
                int printCount = (byteWidth % 8) > 0 ? byteWidth / 8 + 1 : byteWidth / 8;
                int WeCare_P68N_Sub_KM88G_MAX_SEND_COUNT = 9120;
                // Rows per batch are chosen so each uncompressed batch stays within 9120 bytes.
                // For example, 48 bytes per row give 190 rows.
                int maxRows = WeCare_P68N_Sub_KM88G_MAX_SEND_COUNT / printCount;// 最大行数
                // The batch count is the rows divided by maxRows, rounded up. For example, 400
                // rows at 190 per batch give 3 batches of 190, 190 and 20 rows.
                int sendTimes = (byteHeight % maxRows) > 0 ? byteHeight / maxRows + 1 : byteHeight / maxRows;
                // 分批提交高度
                for (int i = 0; i < sendTimes; i++) {
                    //当前高度
                    int currentHeight = i == (sendTimes - 1) ? (byteHeight - (i * maxRows)) : maxRows;
                    // Each batch starts maxRows rows below the previous one; the last batch takes
                    // whatever rows remain.
                    int currentTop = i * maxRows;
                    Bitmap offsetBitmap = Bitmap.createBitmap(bitmap, 0, currentTop, byteWidth, currentHeight);
                    // One bit per dot, printCount bytes per row, rows back to back.
                    byte[] buffer = new byte[printCount * currentHeight];
                    int[] rgbPixels = new int[byteWidth * currentHeight];
                    offsetBitmap.getPixels(rgbPixels, 0, byteWidth, 0, 0, byteWidth, offsetBitmap.getHeight());
                    // Threshold read once per batch: a channel at or above it becomes 255,
                    // anything lower becomes 0.
                    int convertDot = ixvodorPrinterManager.dotConvertValue;
                    for (int y = 0; y < currentHeight; y++) {
                        StringBuilder sb = new StringBuilder();
                        for (int x = 0; x < byteWidth; x++) {
                            int startIndex = y * byteWidth + x;
                            if (startIndex > rgbPixels.length) {
                                break;
                            }
                            // a：高8位 r：中高8位 g：中低8位 b：低8位
                            int alpha = (rgbPixels[startIndex] & 0xFF000000) >> 24;// 透明度，在有背景或透明时有效
                            int red = (rgbPixels[startIndex] & 0x00FF0000) >> 16;// 红色值
                            int green = (rgbPixels[startIndex] & 0x0000FF00) >> 8;// 绿色值
                            int blue = (rgbPixels[startIndex] & 0x000000FF);// 蓝色值
                            red = red >= convertDot ? 255 : 0;
                            green = green >= convertDot ? 255 : 0;
                            blue = blue >= convertDot ? 255 : 0;
                            // Only fully transparent black (0) and opaque white count as no dot.
                            // Every other combination, including transparent white or opaque
                            // black, becomes a 1.
                            int color = alpha << 24 | red << 16 | green << 8 | blue;
                            // 颜色处理
                            if (color == 0 || color == 0xFFFFFFFF) {
                                sb.append("0");
                            } else {
                                sb.append("1");
                            }
                            // At the row end, a partial final byte is padded with zero bits on the
                            // right. For example, a 20-dot row ends with 4 real bits and 4 padding
                            // bits.
                            if (x == byteWidth - 1) {
                                if (sb.length() < 8) { // 不够8个点（正常情况只能是字节宽度不能被8整除的会走此判断）
                                    int bufferStringLength = sb.length();
                                    for (int j = 0; j < 8 - bufferStringLength; j++) {
                                        sb.append("0");
                                    }
                                }
                            }
                            // Bits are collected most significant first, so the first dot in the
                            // group lands in the top bit of the byte.
                            if (sb.length() == 8) {
                                int value = Integer.parseInt(sb.toString(), 2);
                                // This maps the column of the eighth (or padded) bit to the byte
                                // within the row: x = 7 gives 0, x = 15 gives 1, x = 19 gives 2.
                                // The row offset y * printCount is then added.
                                int bufferIndex = ((x + 7) / 8 * 8 + 1) / 8 - 1 + y * printCount;
                                buffer[bufferIndex] = (byte) (value & 0xff);
                                //反转字节
                                if ((bufferIndex + 1) % 2 == 0) {
                                    // Each time a byte lands at an odd position in the whole
                                    // buffer, it trades places with the byte before it. Bytes are
                                    // therefore stored in swapped pairs across the buffer, not per
                                    // row.
                                    byte temp = buffer[bufferIndex - 1];
                                    buffer[bufferIndex - 1] = buffer[bufferIndex];
                                    buffer[bufferIndex] = temp;
                                }
                                // A fresh builder starts the next 8-dot group.
                                sb = new StringBuilder();
                            }
                        }

                    }
                    // Each batch records its full width, its row count and its starting row; left
                    // is always 0.
                    ixvodorPrinterByteArrayHelper model = new ixvodorPrinterByteArrayHelper();
                    model.setWidth(byteWidth);
                    model.setHeight(currentHeight);
                    model.setLeft(0);
                    model.setTop(currentTop);
                    // Only the compressed bytes are stored; the raw buffer is not kept.
                    model.setByteArray(LZOUtil.lzo1xCompress(buffer));
                    list.add(model);

                    if (offsetBitmap != null && !offsetBitmap.isRecycled()) {
                        offsetBitmap.recycle();
                    }
                }

                // The strip is recycled after its batches are built. The later recycle of
                // subbitmap sees it already recycled and skips it.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

            }

            bitmaplist.clear();

            // The background is consumed by this call. It is recycled and cleared on the label
            // helper so a second call falls back to a white canvas.
            if (wewinprinterlabelparamhelper.getBackground() != null && !wewinprinterlabelparamhelper.getBackground().isRecycled()) {
                wewinprinterlabelparamhelper.getBackground().recycle();
                wewinprinterlabelparamhelper.setBackground(null);
            }
            if (subbitmap != null && !subbitmap.isRecycled()) {
                subbitmap.recycle();
            }

            return list;
        } catch (Exception e) {
            // Any failure, including a bitmap allocation error surfaced as an exception, is
            // printed, and the method falls through to return null.
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }
        return null;
    }


    /**
     * Returns the overlap of the block with the label. If either rectangle is empty, or they do
     * not meet, the result stays the empty (0,0,0,0) rectangle, which the caller uses to skip the
     * block.
     */
    private Rect getNewBlockRect(Rect mLabRect, Rect mBlockRect) {


        Rect rect = new Rect(0, 0, 0, 0);
        try {
            if (mLabRect.isEmpty() || mBlockRect.isEmpty()) {
                return rect;
            }

            // Rect.setIntersect leaves the target unchanged when the rectangles do not intersect,
            // so a miss keeps the empty rectangle.
            rect.setIntersect(mLabRect, mBlockRect);

        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }

        return rect;
    }

}
