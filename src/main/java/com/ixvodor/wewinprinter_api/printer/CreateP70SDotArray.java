/*
 * Renders a label template (an optional background bitmap plus text, line, rectangle and image
 * blocks) into a one-bit dot array sized to a print head whose width is given in bytes, then cuts
 * it into row segments that are each LZO-compressed. getDotArrayFromPixelsForP70S builds a board
 * in print orientation and draws each block on its own scaled bitmap. It rotates each block by its
 * own angle, clips it with getNewBlockRect, rotates it by the label direction and darkens it onto
 * the board. The board is centered on a canvas as wide as the head, and pixelsToByteArray
 * thresholds each segment's pixels and packs them into bytes. Each call overwrites the static
 * verticalScale and recycles the template's background bitmap. A caught exception makes the call
 * return null.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.ArrayList;

import org.minilzo.common.LZOUtil;

/**
 * Instances keep no fields, so all input arrives through the parameters; the only shared state is
 * the static verticalScale.
 */
public class CreateP70SDotArray {

    /**
     * volatile makes sure a thread that sees a non-null instance in the unlocked check also sees
     * it fully constructed.
     */
    private static volatile CreateP70SDotArray instance;

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops two
     * threads that both saw null from each creating one.
     */
    public static CreateP70SDotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP70SDotArray.class) {
                if (instance == null) {
                    instance = new CreateP70SDotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Overwritten with customScale at the start of every call to getDotArrayFromPixelsForP70S, so
     * it always holds the vertical scale of the most recent call, whichever thread made it.
     */
    public static float verticalScale = 1.0f;
    /**
     * 构建块点阵集合 P70S
     *
     * @param template    标签模板
     * @param finalWidth  标签宽度
     * @param finalHeight 标签高度
     * @param rotation    打印方向 90度为单位
     * @param dpiScale    水平DPI比例
     * @param customScale   垂直DPI比例
     * @param bytesWidth    点阵按字节转换的宽度 （P70S单位是byte）
     * @return 点阵集合，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP70S(ixvodorPrinterLabelParamHelper template, int finalWidth, int finalHeight, int rotation, float dpiScale, float customScale, int bytesWidth) {
        // An exception thrown during drawing or packing is caught by the outer handler, which
        // prints it and returns null, so callers must check the result for null.
        try {
            verticalScale = customScale;
            ArrayList<ixvodorPrinterByteArrayHelper> list = new ArrayList<>();
            int width = 0;
            int height = 0;
            // For example, bytesWidth 48 gives a head width of 384 pixels.
            int PPMWidth = bytesWidth * 8;//最大打印宽度（像素）
            // Rotations 1 and 3 are 90 and 270 degrees, so the label's width and height swap to
            // give a board in print orientation; dpiScale always scales the horizontal axis and
            // customScale the vertical one.
            if (rotation == 1 || rotation == 3) {
                width = ixvodorPrinterManager.getInstance().MathFloat(finalHeight * dpiScale);
                height = ixvodorPrinterManager.getInstance().MathFloat(finalWidth * customScale);
            } else {
                width = ixvodorPrinterManager.getInstance().MathFloat(finalWidth * dpiScale);
                height = ixvodorPrinterManager.getInstance().MathFloat(finalHeight * customScale);
            }
            // Rounds the width up to a whole number of bytes, for example 83 becomes 88; any width
            // below 8, zero included, becomes 8.
            if (width >= 8) {
                //必须8的倍数
                width = (width % 8) > 0 ? (width + (8 - width % 8)) : width;
            } else {
                //最小宽度为8
                width = 8;
            }
            //居中实现
            int startX = 0;
            // Centers the label on the head, for example (384 - 200) / 2 = 92, so endX is 292; a
            // label as wide as or wider than the head keeps startX at 0.
            if (PPMWidth > width) {
                startX = (PPMWidth - width) / 2;
            }
            int endX = startX + width;
            Paint paint;
            //实例化画布
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); //去除锯齿、线性过滤处理 使画布效果平滑
            Bitmap bitmap = null;
            // The background is rotated by rotation * 90 degrees about its center, then stretched
            // to width by height without filtering, and that bitmap itself becomes the board.
            if (template.getBackground() != null) {
                //如果背景图存在，旋转后作为画板
                //背景图进行旋转操作
                Bitmap bmSource = template.getBackground();
                int bmSourceWidth = bmSource.getWidth();
                int bmSourceHeight = bmSource.getHeight();
                int degrees = rotation * 90;
                if (degrees != 0) {
                    Matrix m = new Matrix();
                    m.setRotate(degrees, bmSourceWidth / 2, bmSourceHeight / 2);
                    bmSource = Bitmap.createBitmap(template.getBackground(), 0, 0, bmSourceWidth, bmSourceHeight, m, false);
                }
                //缩放到打印分辨率
                bitmap = Bitmap.createScaledBitmap(bmSource, width, height, false);
            } else {
                //实例化画板
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas mBorderCanvas = new Canvas(bitmap);
            //无背景图时画纸背景色设定为白色
            if (template.getBackground() == null) {
                // A white board means areas no block covers pack as 0 bits; drawing TRANSPARENT
                // with the default source-over mode leaves the background pixels as they are.
                mBorderCanvas.drawColor(Color.WHITE);
            } else {
                mBorderCanvas.drawColor(Color.TRANSPARENT);
            }
            mBorderCanvas.setDrawFilter(pfd);
            //控件绘制
            int top = 0;//记录有效top
            // These extents start at the label area and grow with every composited block; only
            // left and right are used later, to limit which columns get packed.
            int bottom = height;//记录有效bottom
            int left = startX;//记录有效left
            int right = endX;//记录有效right
            for (int j = 0; j < template.getBlockParamList().size(); j++) {
                paint = template.getBlockParamList().get(j).getPaint();
                //绘制控件
                float rotateDegree = template.getBlockParamList().get(j).getRotation() % 360;
                float w = template.getBlockParamList().get(j).getWidth();
                float h = template.getBlockParamList().get(j).getHeight();
                float left1 = template.getBlockParamList().get(j).getLeft();
                float top1 = template.getBlockParamList().get(j).getTop();
                // A text block's width grows to its widest line as measured with the block's own
                // paint, so long lines are not cut off at the block edge.
                if (template.getBlockParamList().get(j).getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //文本如果超出边界，尝试调整块大小
                    if (template.getBlockParamList().get(j).getBlockTextParamList() == null) {
                        continue;
                    }
                    for (String str : template.getBlockParamList().get(j).getBlockTextParamList()) {
                        //根据整体文本的最大宽度，调整块宽度
                        w = Math.max(w, ixvodorPrinterManager.getPaintMeasureTextSize(str, template.getBlockParamList().get(j).isVerticalText(), paint)[0]);
                    }
                }
                //控件本身的左及上
                int tmpLeft = ixvodorPrinterManager.getInstance().MathFloat(left1);
                int tmpTop = ixvodorPrinterManager.getInstance().MathFloat(top1);
                int intLeft = 0;
                int intTop = 0;
                // With the label turned 90 or 270 degrees, a block's left offset runs along the
                // board's vertical axis, so it takes customScale and its top takes dpiScale.
                if (rotation == 1 || rotation == 3) {
                    intLeft = ixvodorPrinterManager.getInstance().MathFloat(tmpLeft * customScale);
                    intTop = ixvodorPrinterManager.getInstance().MathFloat(tmpTop * dpiScale);
                } else {
                    intLeft = ixvodorPrinterManager.getInstance().MathFloat(tmpLeft * dpiScale);
                    intTop = ixvodorPrinterManager.getInstance().MathFloat(tmpTop * customScale);
                }
                //控件的宽和高
                int tmpW = ixvodorPrinterManager.getInstance().MathFloat(w);
                int tmpH = ixvodorPrinterManager.getInstance().MathFloat(h);
                //旋转后的宽和高
                int newW;
                int newH;
                //模板方向（90度为单位）叠加标签块旋转角度
                float finalDegree = (rotation * 90 + rotateDegree) % 360;
                if (finalDegree == 90 || finalDegree == 270) {
                    newW = ixvodorPrinterManager.getInstance().MathFloat(tmpW * customScale);
                    newH = ixvodorPrinterManager.getInstance().MathFloat(tmpH * dpiScale);
                } else {
                    newW = ixvodorPrinterManager.getInstance().MathFloat(tmpW * dpiScale);
                    newH = ixvodorPrinterManager.getInstance().MathFloat(tmpH * customScale);
                }

                // A block whose scaled width or height rounds to zero or less is skipped and never
                // reaches the board.
                if (newW > 0 && newH > 0) {
                    Bitmap bitmap1 = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap1);
                    canvas.drawColor(Color.TRANSPARENT);
                    // Content is drawn in template units and this scale carries it to print
                    // resolution, with the axes chosen the same way as newW and newH.
                    canvas.scale(finalDegree == 90 || finalDegree == 270 ? customScale : dpiScale, finalDegree == 90 || finalDegree == 270 ? dpiScale : customScale);
                    //非文本块：去除锯齿、线性过滤处理
                    if(template.getBlockParamList().get(j).getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text){
                        canvas.setDrawFilter(pfd);
                    }
                    if (template.getBlockParamList().get(j).getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            String[] strs = template.getBlockParamList().get(j).getBlockTextParamList();
                            if (strs == null) {
                                continue;
                            }
                            //根据块模板的文本属性，设定文本
                            //关闭抗锯齿
                            paint.setAntiAlias(false);
                            // 关闭抖动
                            paint.setDither(false);
                            //根据块高度计算行数
                            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                            // The line count is the block height divided by the first line's
                            // measured height, rounded, for example 60 / 24 = 2.5 rounds to 3. The
                            // result is then kept between 1 and the number of strings.
                            int lineCount = Math.round(tmpH / (ixvodorPrinterManager.getPaintMeasureTextSize(template.getBlockParamList().get(j).getBlockTextParamList()[0], template.getBlockParamList().get(j).isVerticalText(), paint)[1]));
                            if (lineCount < 1) {
                                lineCount = 1;
                            }
                            if (lineCount > template.getBlockParamList().get(j).getBlockTextParamList().length) {
                                lineCount = template.getBlockParamList().get(j).getBlockTextParamList().length;
                            }
                            // Integer division, for example 60 / 2 = 30 pixels per line; any
                            // remainder is left unused at the bottom.
                            int lineH = tmpH / (lineCount);
                            Rect bounds = new Rect(0, 0, tmpW, lineH);
                            // Ascent is negative, so this centers the glyphs vertically in one
                            // line, for example lineH 30, ascent -20 and descent 5 give 15 + 7.5 =
                            // 22.5.
                            float baseline = bounds.height() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
                            float resX = 0;
                            float resY = 0;
                            // Only the first lineCount strings are drawn; any further strings in
                            // the array are not rendered.
                            for (int i = 0; i < lineCount; i++) {
                                String text = template.getBlockParamList().get(j).getBlockTextParamList()[i];
                                if (text == null) {
                                    continue;
                                }
                                if (!template.getBlockParamList().get(j).isVerticalText()) {
                                    float offest = 0f;
                                    // For skewed text the slant moves the glyph tops sideways by
                                    // tan(|skew|) times the line height, and centered or
                                    // right-aligned text is pulled back by that amount.
                                    if (paint.getTextSkewX() != 0) {
                                        //斜体默认自动对齐偏移量
                                        offest = (float) Math.tan(Math.abs(paint.getTextSkewX())) * bounds.height();
                                    }
                                    //自动对齐方式
                                    switch (template.getBlockParamList().get(j).getPaintTextAlign()) {
                                        case CENTER:
                                            //居中
                                            resX = tmpW / 2 - offest / 2;
                                            break;
                                        case RIGHT:
                                            //靠右
                                            resX = tmpW - offest;
                                            break;
                                    }

                                    //绘制文字
                                    canvas.drawText(text, resX, resY + baseline, paint);
                                    //绘制底划线 只能文本绘制
                                    if (template.getBlockParamList().get(j).getPaintTextUnderLine()) {
                                        Paint linePaint = new Paint();
                                        //画笔宽度
                                        linePaint.setStrokeWidth(2.0f);
                                        // The underline sits 2 pixels above the bottom of the
                                        // current line.
                                        float y = bounds.height() + resY - 2;
                                        float x = resX;
                                        // The underline's x is moved back to where the text
                                        // actually starts, since resX is a center or right anchor
                                        // for those alignments.
                                        switch (template.getBlockParamList().get(j).getPaintTextAlign()) {
                                            case CENTER:
                                                //居中 要计算出文本的长度
                                                x = x - paint.measureText(text) / 2;
                                                break;
                                            case RIGHT:
                                                //靠右 要计算出文本的长度
                                                x = x - paint.measureText(text);
                                                break;
                                        }
                                        canvas.drawLine(x, y, x + paint.measureText(text), y, linePaint);
                                    }
                                    //纵向偏移
                                    resY += bounds.height();
                                } else {
                                    // Vertical text is drawn one character at a time on a canvas
                                    // rotated -90 degrees, with each line of the block advancing
                                    // by one line height.
                                    float resYY = 0;
                                    float resXX = resX;
                                    Paint.Align textAlign = template.getBlockParamList().get(j).getPaintTextAlign();
                                    //非靠左时按左对齐绘制，并计算偏移
                                    if (textAlign != Paint.Align.LEFT) {
                                        paint.setTextAlign(Paint.Align.LEFT);
                                        if (textAlign == Paint.Align.CENTER) {
                                            resYY = (tmpW - ixvodorPrinterManager.getPaintMeasureTextSize(text, template.getBlockParamList().get(j).isVerticalText(), paint)[0]) / 2;
                                        } else {
                                            resYY = tmpW - ixvodorPrinterManager.getPaintMeasureTextSize(text, template.getBlockParamList().get(j).isVerticalText(), paint)[0];
                                        }
                                    }
                                    // save and restore keep the rotation and translation local to
                                    // this line, so later lines and the image and line drawing
                                    // still start from the scaled, unrotated canvas.
                                    canvas.save();
                                    //文字逆时针旋转90
                                    canvas.rotate(-90, resXX, resY);
                                    canvas.translate(-bounds.height(), resYY);
                                    //逐个绘制文字
                                    float len = 0;
                                    // Each character is advanced by its own measured size
                                    // chWidth[0], and the baseline is recomputed per character to
                                    // center it in that space.
                                    for (int z = 0; z < text.length(); z++) {
                                        char ch = text.charAt(z);
                                        //转化为String类型
                                        String word = String.valueOf(ch);
                                        float[] chWidth = ixvodorPrinterManager.getPaintMeasureFontSize(ch, template.getBlockParamList().get(j).isVerticalText(), paint);
                                        //垂直方向文本居中
                                        baseline = chWidth[0] / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
                                        canvas.drawText(word, resXX, resY + len + baseline, paint);
                                        if (template.getBlockParamList().get(j).getPaintTextUnderLine()) {
                                            Paint linePaint = new Paint();
                                            //画笔宽度
                                            linePaint.setStrokeWidth(2.0f);
                                            //绘制底划线 只能文本绘制
                                            float x1 = resXX;
                                            float y1 = resY + len + chWidth[0] - 2;
                                            float x2 = chWidth[1];
                                            float y2 = resY + len + chWidth[0] - 2;
                                            // For a block turned 180 degrees the underline's end
                                            // points are swapped so the stroke runs the other way.
                                            if (rotateDegree == 180) {
                                                //块旋转180度时反向划线
                                                x1 = resXX + x2;
                                                x2 = resXX;
                                            }
                                            canvas.drawLine(x1, y1, x2, y2, linePaint);
                                        }
                                        len += chWidth[0];
                                    }
                                    canvas.restore();
                                    // The block's paint is shared with later steps, so its
                                    // original alignment is put back after drawing.
                                    paint.setTextAlign(textAlign);
                                    //纵向偏移
                                    resY += bounds.height();
                                }
                            }
                        } catch (Exception e) {
                            // A failed text draw is only printed; the block is still rotated and
                            // composited with whatever was drawn before the failure.
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                    }
                    // This test matches on the enum name ending in "line", so rectangle_line and
                    // any other type whose name ends that way take this path.
                    if (template.getBlockParamList().get(j).getViewType().toString().endsWith("line")) {
                        try {
                            //绘制线及线框
                            Paint linePaint = new Paint();
                            linePaint.setStrokeWidth(template.getBlockParamList().get(j).getLineWidth());
                            // 设置抗锯齿
                            linePaint.setAntiAlias(true);
                            linePaint.setStyle(Paint.Style.STROKE); // 空心
                            // A stroke is centered on its path, so every coordinate is inset by
                            // half the line width to keep the stroke inside the block. For
                            // example, width 4 gives corners (0,2), (w-2,2), (w-2,h-2) and
                            // (2,h-2).
                            float middleWith = (float) template.getBlockParamList().get(j).getLineWidth() / 2;
                            Path path = new Path();
                            if (template.getBlockParamList().get(j).getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                path.moveTo(0f, middleWith);
                                path.lineTo(ixvodorPrinterManager.getInstance().MathFloat(0f + w - middleWith), middleWith);
                                path.lineTo(ixvodorPrinterManager.getInstance().MathFloat(0f + w - middleWith), ixvodorPrinterManager.getInstance().MathFloat(0f + h + middleWith - middleWith * 2));
                                path.lineTo(0f + middleWith, ixvodorPrinterManager.getInstance().MathFloat(0f + h + middleWith - middleWith * 2));
                                path.lineTo(0f + middleWith, middleWith);
                            } else {
                                path.moveTo(0f, middleWith);
                                // A plain line runs across the full block width at half the stroke
                                // width from the top.
                                path.lineTo(0f + (tmpW), middleWith);
                            }
                            canvas.drawPath(path, linePaint);
                        } catch (Exception e) {
                            System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                        }
                    }
                    if (template.getBlockParamList().get(j).getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        //图片
                        paint.setStrokeWidth(1);
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.FILL);
                        if (template.getBlockParamList().get(j).getBitmap() == null) {
                            continue;
                        }
                        // The image is copied into a mutable ARGB_8888 bitmap, and only that copy
                        // is recycled in the finally block below; the block's own bitmap is left
                        // in place.
                        Bitmap bitmap11 = template.getBlockParamList().get(j).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (bitmap11 == null) {
                            continue;
                        }
                        try {
                            Matrix matrix = new Matrix();
                            //不裁剪，按缩放倍数缩放显示
                            matrix.postScale((float) 1 / template.getBlockParamList().get(j).getImageScaleMultiple(), (float) 1 / template.getBlockParamList().get(j).getImageScaleMultiple());
                            // The image is drawn at 1/multiple of its size and centered, for
                            // example a block width of 100, an image width of 120 and a multiple
                            // of 2 give a 60-pixel image offset by 20.
                            float offestX = (tmpW - bitmap11.getWidth() / template.getBlockParamList().get(j).getImageScaleMultiple()) / 2.0f;
                            float offestY = (tmpH - bitmap11.getHeight() / template.getBlockParamList().get(j).getImageScaleMultiple()) / 2.0f;
                            //默认图片居中绘制
                            matrix.postTranslate(offestX, offestY);
                            canvas.drawBitmap(bitmap11, matrix, paint);
                            //还原缩放参数
                            matrix.postTranslate(-offestX, -offestY);
                        } catch (Exception e) {
                            // continue skips compositing this block, but the finally block still
                            // recycles the copy first.
                            System.out.println("重写图像至图片异常，原因：" + e.toString());
                            //绘制失败的图片块不合成到标签
                            continue;
                        } finally {
                            if (!bitmap11.isRecycled()) {
                                bitmap11.recycle();
                            }
                        }
                    }
                    //按块自身角度旋转
                    Matrix matrix1 = new Matrix();
                    // Rotating through createBitmap yields a bitmap sized to the rotated bounds,
                    // for example a 100x40 block turned 90 degrees becomes 40x100.
                    matrix1.setRotate(rotateDegree, bitmap1.getWidth() / 2, bitmap1.getHeight() / 2);
                    Bitmap newbitmap = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix1, false);
                    //按照标签要求的尺寸进行裁剪：针对部分超出标签范围内的部分进行裁剪
                    Rect blockFinalRect = (rotation == 1 || rotation == 3) ? new Rect(0, 0, height, width) : new Rect(0, 0, width, height);
                    Rect blockSrcRect = new Rect(intLeft, intTop, intLeft + newbitmap.getWidth(), intTop + newbitmap.getHeight());
                    // An empty result means the block lies entirely outside the label.
                    blockSrcRect = getNewBlockRect(blockFinalRect, blockSrcRect);
                    if (blockSrcRect.isEmpty()) {
                        //块完全超出标签
                        if (!newbitmap.isRecycled()) {
                            newbitmap.recycle();
                        }
                        continue;
                    }
                    // The crop offset is relative to the block bitmap, for example intLeft -10
                    // starts the crop 10 pixels into the block, which removes the part left of the
                    // label.
                    Bitmap newImg = Bitmap.createBitmap(newbitmap, blockSrcRect.left - intLeft, blockSrcRect.top - intTop, blockSrcRect.width(), blockSrcRect.height(), null, false);
                    if (newbitmap != null) {
                        if (!newbitmap.isRecycled()) {
                            newbitmap.recycle();
                            newbitmap = null;
                        }
                    }
                    //根据标签要求的旋转：
                    Matrix matrix = new Matrix();
                    // The cropped block is now turned by the label direction so it matches the
                    // orientation of the board.
                    matrix.setRotate(rotation * 90, newImg.getWidth() / 2, newImg.getHeight() / 2);
                    Bitmap newImg_final = Bitmap.createBitmap(newImg, 0, 0, newImg.getWidth(), newImg.getHeight(), matrix, false);
                    String tmpXY = "";//用来记录保存在画板内的真实距离
                    int[] xy_0 = new int[2];
                    // Each xy pair maps the block's unrotated position into the rotated board. For
                    // rotation 1 the pair is xy_270: board width 200, intTop 30, crop height 50
                    // and intLeft 10 place the block at (120, 10). Negative offsets count as 0
                    // because the crop already removed the part outside.
                    xy_0[0] = (intLeft) >= 0 ? (intLeft) : 0;
                    xy_0[1] = (intTop) >= 0 ? (intTop) : 0;
                    int[] xy_90 = new int[2];
                    xy_90[0] = (intTop) >= 0 ? (intTop) : 0;
                    xy_90[1] = height - ((intLeft) >= 0 ? (intLeft) : 0) - blockSrcRect.width();
                    int[] xy_180 = new int[2];
                    xy_180[0] = width - ((intLeft) >= 0 ? (intLeft) : 0) - blockSrcRect.width();
                    xy_180[1] = height - ((intTop) >= 0 ? (intTop) : 0) - blockSrcRect.height();
                    int[] xy_270 = new int[2];
                    xy_270[0] = width - ((intTop) >= 0 ? (intTop) : 0) - blockSrcRect.height();
                    xy_270[1] = (intLeft) >= 0 ? (intLeft) : 0;
                    switch (rotation) {
                        case 0:
                            tmpXY = xy_0[0] + "_" + xy_0[1];
                            break;
                        case 1:
                            tmpXY = xy_270[0] + "_" + xy_270[1];
                            break;
                        case 2:
                            tmpXY = xy_180[0] + "_" + xy_180[1];
                            break;
                        case 3:
                            tmpXY = xy_90[0] + "_" + xy_90[1];
                            break;
                        default:
                            tmpXY = xy_0[0] + "_" + xy_0[1];
                            break;
                    }
                    // Any negative board coordinate is clamped to 0 by rewriting that half of the
                    // "x_y" string.
                    if (Integer.parseInt(tmpXY.split("_", 2)[0]) < 0) {
                        tmpXY = 0 + "_" + tmpXY.split("_", 2)[1];
                    }
                    if (Integer.parseInt(tmpXY.split("_", 2)[1]) < 0) {
                        tmpXY = tmpXY.split("_", 2)[0] + "_" + 0;
                    }
                    int locationX = Integer.parseInt(tmpXY.split("_", 2)[0]);
                    int locationY = Integer.parseInt(tmpXY.split("_", 2)[1]);
                    int newSizeW = blockSrcRect.width();
                    int newSizeH = blockSrcRect.height();
                    //保存块的有效范围
                    left = Math.min(left, locationX + startX);
                    top = Math.min(top, locationY);
                    right = Math.max(right, locationX + newSizeW + startX);
                    bottom = Math.max(bottom, locationY + newSizeH);

                    // DARKEN keeps the darker of block and board per channel, so a white area of a
                    // later block cannot erase earlier black marks and a transparent source leaves
                    // the board unchanged. The block's paint keeps this xfermode after the call.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                    mBorderCanvas.drawBitmap(newImg_final, locationX, locationY, paint);
                    //测试用，保存块图片
                    ixvodorPrinterManager.getInstance().saveDebugImage(newImg_final, "block_" + (j + 1));
                    if (!newImg_final.isRecycled()) {
                        newImg_final.recycle();
                    }
                }
            }
            //将标签图片的画板加宽至打印宽度
            Bitmap finalBitmap = Bitmap.createBitmap(PPMWidth, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas finalCanvas = new Canvas(finalBitmap);
            finalCanvas.drawColor(Color.TRANSPARENT);
            finalCanvas.setDrawFilter(pfd);//去除锯齿、线性过滤处理
            if (startX >= 0) {
                // The board is drawn at its centering offset, so the label's columns start at
                // startX on the head canvas.
                finalCanvas.drawBitmap(bitmap, startX, 0, null);
            } else {
                Rect src = new Rect(Math.abs(startX), 0, bitmap.getWidth() - Math.abs(startX), finalBitmap.getHeight());
                Rect dst = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
                finalCanvas.drawBitmap(bitmap, src, dst, null);
            }
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            //测试用，保存标签图片
            ixvodorPrinterManager.getInstance().saveDebugImage(finalBitmap, "label_" + 1);
            //有效范围左右按16位对齐
            left = (left / 16) * 16;
            right = ((right + 15) / 16) * 16;
            int finalBitmapWidth = finalBitmap.getWidth();
            int finalBitmapHeight = finalBitmap.getHeight();
            //每段的行数
            int segment = 600;
            if (template.getHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || template.getHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
                segment = 400;
            }
            //Image的行数(多少个segment)
            int rows = 0;
            // Rounds up, for example height 1000 with 600-row segments gives 2 segments, and the
            // last one holds 400 rows.
            rows = (finalBitmapHeight / segment);
            if (finalBitmapHeight % segment > 0) {
                rows += 1;
            }
            int pixelSize = finalBitmapWidth * segment;
            // One pixel buffer is reused for every segment; a short last segment overwrites only
            // its first rowLength rows, and only those rows are read.
            int[] pixels = new int[pixelSize];
            int allRows = 0;
            for (int p = 0; p < rows; p++) {
                //每行的byte[]
                byte[] rowsByte = new byte[finalBitmapWidth / 8 * segment];
                int rowLength = 0;//每段的有效行数
                if (p == rows - 1) {
                    if (finalBitmapHeight % segment > 0) {
                        rowLength = finalBitmapHeight % segment;
                    } else {
                        rowLength = segment;
                    }
                } else {
                    rowLength = segment;
                }
                // Copies rowLength rows starting at allRows, with the bitmap width as the row
                // stride, into the start of the buffer.
                finalBitmap.getPixels(pixels, 0, finalBitmapWidth, 0, allRows, finalBitmapWidth, rowLength);
                allRows += rowLength;
                // Only columns from left to right are converted; other columns stay 0 bits.
                rowsByte = pixelsToByteArray(pixels, rowLength, finalBitmapWidth, finalBitmapWidth / 8, left, right);
                // Each segment is compressed on its own, and its helper records the full pixel
                // width and that segment's row count.
                byte[] byteArrayToMotor = LZOUtil.lzo1xCompress(rowsByte);
                ixvodorPrinterByteArrayHelper byteArrayHelper = new ixvodorPrinterByteArrayHelper();
                byteArrayHelper.setWidth(finalBitmapWidth);
                byteArrayHelper.setHeight(rowLength);
                byteArrayHelper.setByteArray(byteArrayToMotor);
                list.add(byteArrayHelper);
            }
            // The caller's background bitmap is recycled and cleared from the template, so after a
            // successful call it cannot be used again.
            if (template.getBackground() != null && !template.getBackground().isRecycled()) {
                template.getBackground().recycle();
                template.setBackground(null);
            }
            if (finalBitmap != null) {
                if (!finalBitmap.isRecycled()) {
                    finalBitmap.recycle();
                    finalBitmap = null;
                }
            }
            return list;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
            return null;
        }
    }

    /**
     * Packs heightPixels rows of ARGB pixels into widthByteSum bytes per row at one bit per pixel.
     * Bits are gathered in groups of 16 pixels between locationL and locationR, and every column
     * outside that range stays 0.
     */
    private byte[] pixelsToByteArray(int[] pixels, int heightPixels, int widthPixels, int widthByteSum, int locationL, int locationR) {
        // Out-of-range bounds are clamped to the row; a locationL that is a multiple of 16 keeps
        // the 16-pixel groups aligned with byte pairs.
        if (locationL < 0) {
            locationL = 0;
        }
        if (locationR > widthPixels) {
            locationR = widthPixels;
        }
        byte[] allPixels_Byte_1024 = new byte[widthByteSum * heightPixels];
        int tmpPixel = 0;
        int dotConvert = ixvodorPrinterManager.dotConvertValue;
        for (int h = 0; h < heightPixels; h++) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int w = locationL; w < locationR; w++) {
                int wh = h * widthPixels + w;
                if (wh > pixels.length) {
                    break;
                }
                tmpPixel = pixels[h * widthPixels + w];
                int alpha = (tmpPixel & 0xFF000000) >> 24;
                int red = (tmpPixel & 0x00FF0000) >> 16;
                int green = (tmpPixel & 0x0000FF00) >> 8;
                int blue = tmpPixel & 0x000000FF;
                // Each color channel is thresholded against dotConvertValue, for example with 128
                // a channel of 200 becomes 255 and 100 becomes 0.
                red = red >= dotConvert ? 255 : 0;
                green = green >= dotConvert ? 255 : 0;
                blue = blue >= dotConvert ? 255 : 0;
                tmpPixel = alpha << 24 | red << 16 | green << 8 | blue;
                // After thresholding, only fully transparent black and opaque white count as
                // background; opaque black, 0xFF000000, and any colored result become 1 bits.
                if (tmpPixel == 0 || tmpPixel == 0xffffffff) {
                    stringBuilder.append("0");//背景、0
                } else {
                    stringBuilder.append("1");//文字、1
                }
                //行末不足16位的补0
                if (w == widthPixels - 1) {
                    if (stringBuilder.length() < 16) {
                        int len = 16 - stringBuilder.length();
                        for (int le = 0; le < len; le++) {
                            stringBuilder.append("0");
                        }
                    }
                }
                if (stringBuilder.length() == 16) {
                    String high_tmp = stringBuilder.substring(0, 8);
                    String low_tmp = stringBuilder.substring(8, 16);
                    // For w = 15 on row 0 the index is (16 + 1) / 8 - 1 = 1. The first eight
                    // pixels go to byte 1 and pixels 8 to 15 to byte 0, so each group is stored as
                    // a little-endian 16-bit word with the leftmost pixel in its top bit.
                    int index = ((w + 7) / 8 * 8 + 1) / 8 - 1 + widthByteSum * h;
                    allPixels_Byte_1024[index] = (byte) (Integer.parseInt(high_tmp, 2) & 0xff);
                    //行末补0的半组只有一个有效字节，不写入前一组
                    if ((w + 1) % 16 == 0) {
                        allPixels_Byte_1024[index - 1] = (byte) (0xff & Integer.parseInt(low_tmp, 2));
                    }
                    stringBuilder = new StringBuilder();
                }
            }
        }
        return allPixels_Byte_1024;
    }

    /**
     * 获取块在模板中的区域
     *
     * @param templateRect 模板区域
     * @param blockRect    块区域
     */
    private Rect getNewBlockRect(Rect templateRect, Rect blockRect) {
        // Starts as the empty rectangle, so every early exit returns a rectangle that reports
        // isEmpty.
        Rect rect = new Rect(0, 0, 0, 0);
        try {
            // An empty label area or an empty block yields an empty result, so the caller skips
            // that block.
            if (templateRect.isEmpty() || blockRect.isEmpty()) {
                return rect;
            }
            // When the two do not overlap, setIntersect returns false and leaves rect at zeros,
            // which the caller treats as a block entirely outside the label.
            rect.setIntersect(templateRect, blockRect);
        } catch (Exception e) {
            // After an exception the message is printed and the rectangle is returned as it was at
            // that point.
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return rect;
    }
}
