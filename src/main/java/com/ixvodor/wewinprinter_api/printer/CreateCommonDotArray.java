/*
 * Renders a label into one monochrome bitmap in the printer's paper orientation and packs it into
 * bit-per-dot byte chunks. getDotArrayFromPixelsForCommon sizes a template canvas from the label
 * size and scales, using the background or a white fill, and rotates it by the print rotation.
 * Each block (text, line, rectangle frame or image) is drawn onto its own bitmap, rotated by its
 * own angle, cropped to the label and rotated again. It is then placed on that canvas. The canvas
 * is thresholded to one bit per pixel and cut into row bands of at most 61440 bytes, returned in
 * top-to-bottom order.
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

/**
 * Stateless apart from the shared vertical scale; one instance is kept as a lazily created
 * singleton.
 */
public class CreateCommonDotArray {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed instance.
     */
    private volatile static CreateCommonDotArray instance = null;

    /**
     * The first check skips locking once the instance exists; the second, inside the lock, stops
     * two racing threads from each creating one.
     */
    public static CreateCommonDotArray getInstance() {
        if (instance == null) {
            synchronized (CreateCommonDotArray.class) {
                if (instance == null) instance = new CreateCommonDotArray();
            }
        }
        return instance;
    }

    //垂直缩放
    public static float verticalScale = 1f;

    /**
     * 获取普通点阵
     * <p>注意，调用此方法时，若没有设置模板背景，它会自动画白色背景；
     * 设置了模板背景时，背景按指定尺寸缩放后作为底图</p>
     *
     * @param labelParamHelper   模板参数
     * @param width              期望宽度
     * @param height             期望高度
     * @param rotation           打印方向
     * @param scale              缩放
     * @param verticalScale      垂直缩放
     * @param paperByteWidth     纸张宽度对应的字节
     * @param isInches           为true时块沿x轴向左偏移 16 * scale 像素
     * @return 点阵块列表，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCommon(ixvodorPrinterLabelParamHelper labelParamHelper, int width, int height, int rotation, float scale, float verticalScale, int paperByteWidth, boolean isInches) {

        // Any exception not caught by the inner text, line or image handlers ends up in the outer
        // catch, which prints it and returns null instead of a partial list.
        try {
            // Inside this method the parameter shadows the static field, so the body reads the
            // parameter; the static field is only left holding the last value passed in.
            CreateCommonDotArray.verticalScale = verticalScale; //赋值垂直缩放，此值全局使用

            ArrayList<ixvodorPrinterByteArrayHelper> dotList = new ArrayList<ixvodorPrinterByteArrayHelper>();
            ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
            // Example: paperByteWidth 48 gives a printable width of 384 dots.
            int paperWidth = paperByteWidth * 8; //每8个像素点生成一个字节

            //计算模板图片尺寸，纸张宽度方向不超过纸张宽度
            int pixWidth, pixHeight;
            // Rotations 1 and 3 lay the label sideways, so its height runs across the paper:
            // height takes the horizontal scale and is capped at the paper width. Example: height
            // 500, scale 1, paper 384 gives pixHeight 384.
            if (rotation == 1 || rotation == 3) {
                pixWidth = ixvodorPrinterManager.getInstance().MathFloat(width * verticalScale);
                pixHeight = ixvodorPrinterManager.getInstance().MathFloat(height * scale);
                if (pixHeight > paperWidth) pixHeight = paperWidth;
            } else {
                pixWidth = ixvodorPrinterManager.getInstance().MathFloat(width * scale);
                pixHeight = ixvodorPrinterManager.getInstance().MathFloat(height * verticalScale);
                if (pixWidth > paperWidth) pixWidth = paperWidth;
            }

            // Rotation is counted in quarter turns: 1 gives 90, 2 gives 180, 3 gives 270 degrees.
            float toRotation = rotation * 90; //待旋转角度
            PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); //抗锯齿标识
            Bitmap templateBitmap; //模板背景或空白规定容量的图片
            Bitmap rotateTemplateBitmap; //基于模板背景或空白图片旋转之后的图片
            if (labelParamHelper.getBackground() != null) { //模板背景不为空
                // The background is stretched to exactly the label's pixel size, ignoring its
                // aspect ratio, without filtering.
                templateBitmap = Bitmap.createScaledBitmap(labelParamHelper.getBackground(), pixWidth, pixHeight, false); //先生成一张指定尺寸缩放模板背景
            } else {
                templateBitmap = Bitmap.createBitmap(pixWidth, pixHeight, Bitmap.Config.ARGB_8888); //直接生成一张指定尺寸原生图片
            }
            Matrix matrix = new Matrix();
            // Rotating about the centre and rebuilding the bitmap swaps width and height for 90
            // and 270 degrees, so for rotations 1 and 3 the canvas is pixHeight wide and pixWidth
            // tall.
            matrix.setRotate(toRotation, templateBitmap.getWidth() / 2, templateBitmap.getHeight() / 2); //旋转画布
            rotateTemplateBitmap = Bitmap.createBitmap(templateBitmap, 0, 0, templateBitmap.getWidth(), templateBitmap.getHeight(), matrix, false); //重新创建一个按打印方向旋转后的图片
            Canvas canvas = new Canvas(rotateTemplateBitmap);
            // With a background, drawing transparent in the default blend mode changes no pixels,
            // so the scaled background stays as the base layer.
            if (labelParamHelper.getBackground() == null) {
                canvas.drawColor(Color.WHITE); //背景设置为白色
            } else {
                canvas.drawColor(Color.TRANSPARENT); //背景透明
            }
            canvas.setDrawFilter(paintFlagsDrawFilter);

            //开始画内容
            ixvodorPrinterBlockParamHelper blockParamHelper;
            Paint paint;
            Bitmap bitmap;
            String[] string;
            float bitmapWidth, bitmapHeight;
            Bitmap rotateBitmap; //旋转图片
            // Each block is drawn in label coordinates (pixWidth by pixHeight) and only mapped
            // into the rotated canvas when it is placed near the end of this loop.
            for (int c = 0; c < labelParamHelper.getBlockParamList().size(); c++) {
                blockParamHelper = labelParamHelper.getBlockParamList().get(c); //当前块的参数实例
                paint = blockParamHelper.getPaint(); //当前块的画笔实例
                // The block's own angle is reduced modulo 360 but keeps its sign, so -90 stays
                // -90.
                float blockRotationStart = blockParamHelper.getRotation() % 360f; //原图形方向
                bitmapWidth = blockParamHelper.getWidth(); //原始宽
                bitmapHeight = blockParamHelper.getHeight(); //原始高
                float blockLeftFloat = blockParamHelper.getLeft(); //原始左
                float blockTopFloat = blockParamHelper.getTop(); //原始上

                //获取最终宽
                if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) { //当前视图内容为文字
                    // For a text block the width is widened to the widest line as measured by
                    // getPaintMeasureTextSize, whose first element is used as the width, so every
                    // line fits on one row.
                    string = blockParamHelper.getBlockTextParamList(); //文字矩阵
                    // A text block with no line array is skipped entirely and nothing is drawn for
                    // it.
                    if (string == null) continue;
                    //实时计算文本框宽度，以容纳所有文本在同一行
                    for (String str : string) bitmapWidth = Math.max(bitmapWidth, ixvodorPrinterManager.getPaintMeasureTextSize(str, blockParamHelper.isVerticalText(), paint)[0]);
                }

                int bitmapWidthInt = ixvodorPrinterManager.getInstance().MathFloat(bitmapWidth);
                int bitmapHeightInt = ixvodorPrinterManager.getInstance().MathFloat(bitmapHeight);

                //当前块应放置在画布的位置
                int left = ixvodorPrinterManager.getInstance().MathFloat(blockLeftFloat);
                int top = ixvodorPrinterManager.getInstance().MathFloat(blockTopFloat);
                if (rotation == 1 || rotation == 3) {
                    left = ixvodorPrinterManager.getInstance().MathFloat(left * verticalScale);
                    top = ixvodorPrinterManager.getInstance().MathFloat(top * scale);
                } else {
                    left = ixvodorPrinterManager.getInstance().MathFloat(left * scale);
                    top = ixvodorPrinterManager.getInstance().MathFloat(top * verticalScale);
                }

                int bitmapWidthScale, bitmapHeightScale;
                // The combined angle decides which scale each side gets. Example: rotation 1 (90)
                // plus a block at 0 gives 90, so the block width takes verticalScale and its
                // height takes scale. Any angle other than exactly 90 or 270 uses the unswapped
                // scales.
                float totalRotation = (toRotation + blockRotationStart) % 360;
                if (totalRotation == 90 || totalRotation == 270) {
                    bitmapWidthScale = ixvodorPrinterManager.getInstance().MathFloat((bitmapWidthInt * verticalScale)); //缩放后宽
                    bitmapHeightScale = ixvodorPrinterManager.getInstance().MathFloat((bitmapHeightInt * scale)); //缩放后高
                } else {
                    bitmapWidthScale = ixvodorPrinterManager.getInstance().MathFloat((bitmapWidthInt * scale)); //缩放后宽
                    bitmapHeightScale = ixvodorPrinterManager.getInstance().MathFloat((bitmapHeightInt * verticalScale)); //缩放后高
                }

                //使用块模板参数建立宽、高的位图
                if (bitmapWidthScale > 0 && bitmapHeightScale > 0) { //如果宽、高大于0
                    bitmap = Bitmap.createBitmap(bitmapWidthScale, bitmapHeightScale, Bitmap.Config.ARGB_8888);
                    Canvas blockCanvas = new Canvas(bitmap);
                    blockCanvas.drawColor(Color.TRANSPARENT);

                    if (totalRotation == 90 || totalRotation == 270) {
                        // The block canvas carries the same scales used to size the bitmap, so the
                        // drawing code below works in unscaled block units.
                        blockCanvas.scale(verticalScale, scale);
                    } else {
                        blockCanvas.scale(scale, verticalScale);
                    }
                    // Text is left without the smoothing filter, matching the anti-alias and
                    // dither settings turned off below, which keeps glyph edges sharp for a
                    // one-bit output.
                    if (blockParamHelper.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) blockCanvas.setDrawFilter(paintFlagsDrawFilter);

                    if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) { //当前视图内容为文字
                        try {
                            // A null line array here skips the rest of the block, including its
                            // placement on the label.
                            if (blockParamHelper.getBlockTextParamList() == null) continue;

                            // 禁用抗锯齿
                            paint.setAntiAlias(false);
                            // 禁用抖动
                            paint.setDither(false);

                            int itemHeight; //行高
                            String itemText; //字符
                            float x = 0, y = 0;
                            float textBaseline;
                            Paint.FontMetrics fontMetrics = paint.getFontMetrics();

                            int currentHeight = bitmapHeightInt; //块高
                            int currentWidth = bitmapWidthInt; //块宽
                            // The number of rows shown is the block height divided by the first
                            // line's measured height (second element of the measurement), rounded.
                            // Example: height 60 and line height 20 give 3 rows; the result is
                            // then held between 1 and the number of lines.
                            int textColumn = Math.round(currentHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParamHelper.getBlockTextParamList()[0], blockParamHelper.isVerticalText(), paint)[1]); //显示的行数

                            if (textColumn < 1) textColumn = 1;
                            if (textColumn > blockParamHelper.getBlockTextParamList().length)
                                textColumn = blockParamHelper.getBlockTextParamList().length;
                            // Integer division; example: 60 over 3 rows gives rows 20 pixels high,
                            // and any remainder is left blank at the bottom.
                            itemHeight = currentHeight / textColumn; //计算每个item的高度
                            Rect itemRect = new Rect(0, 0, currentWidth, itemHeight);
                            // Ascent is negative, so this centres the glyphs in the row. Example:
                            // row 20, ascent -14, descent 4 gives 10 + 5 = 15 from the row top.
                            textBaseline = itemRect.height() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2; //文字在行内垂直居中时的基线偏移

                            // Only the first textColumn lines are drawn; later lines are dropped.
                            // A null line is skipped without advancing y, so the next line takes
                            // its row.
                            for (int i = 0; i < textColumn; i++) {
                                itemText = blockParamHelper.getBlockTextParamList()[i];
                                if (itemText == null) continue;
                                //竖排文字或倾斜文字
                                if (blockParamHelper.isVerticalText() || paint.getTextSkewX() != 0) {
                                    // Vertical text is drawn one character at a time on a canvas
                                    // turned a quarter turn counter-clockwise, so each character
                                    // advances along the row instead of across it.
                                    if (blockParamHelper.isVerticalText()) { //竖排文字
                                        float left_v_txt = 0;
                                        Paint.Align defAlignType = blockParamHelper.getPaintTextAlign(); //保存
                                        if (defAlignType != Paint.Align.LEFT) {
                                            paint.setTextAlign(Paint.Align.LEFT); //设置文字水平对齐方式
                                            // Alignment is done by offsetting with the paint
                                            // forced to left alignment. Example: width 100 and
                                            // text length 40 give an offset of 30 for centre and
                                            // 60 for right.
                                            if (defAlignType == Paint.Align.CENTER) left_v_txt = (currentWidth - ixvodorPrinterManager.getPaintMeasureTextSize(itemText, blockParamHelper.isVerticalText(), paint)[0]) / 2; //居中向左偏移量
                                            else left_v_txt = currentWidth - ixvodorPrinterManager.getPaintMeasureTextSize(itemText, blockParamHelper.isVerticalText(), paint)[0];
                                        }

                                        //逆时针旋转90度
                                        blockCanvas.save();
                                        //设定画布参照
                                        blockCanvas.rotate(-90, x, y);

                                        //对画布进行偏移，方便逐字绘制
                                        blockCanvas.translate(-itemRect.height(), left_v_txt);

                                        // Running distance along the row, grown by each
                                        // character's measured size so characters sit end to end.
                                        float tempWidth = 0; //当前行已绘制字符的累计长度
                                        float[] fontSize;
                                        for (int j = 0; j < itemText.length(); j++) {
                                            char text = itemText.charAt(j);
                                            // The first element of the per-character measurement
                                            // is used as the character's advance and cell height,
                                            // the second as its extent for the underline.
                                            fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(text, blockParamHelper.isVerticalText(), paint);
                                            // Same centring rule as the row baseline, applied to a
                                            // single character's cell height.
                                            textBaseline = fontSize[0] / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2; //单个字符的基线偏移
                                            blockCanvas.drawText(String.valueOf(text), x, y + tempWidth + textBaseline, paint); //x不变，y逐字累加
                                            if (blockParamHelper.getPaintTextUnderLine()) { //是否有下划线
                                                Paint paintUnderLine = new Paint();
                                                paintUnderLine.setStrokeWidth(2);
                                                float x0 = x;
                                                float x1 = fontSize[1]; //字符宽
                                                // For a block turned 180 degrees the underline
                                                // endpoints are swapped so the line is drawn from
                                                // the other end.
                                                if (blockRotationStart == 180) {
                                                    x0 = x + fontSize[1];
                                                    x1 = x;
                                                }
                                                // The underline sits 2 pixels inside the far edge of
                                                // the character's cell, matching the 2-pixel stroke.
                                                blockCanvas.drawLine(x0, y + tempWidth + fontSize[0] - 2, x1, y + tempWidth + fontSize[0] - 2, paintUnderLine);
                                            }
                                            tempWidth = tempWidth + fontSize[0]; //游标宽
                                        }
                                        blockCanvas.restore();
                                        // Sets the paint back to the block's alignment after it
                                        // was forced to left alignment above.
                                        paint.setTextAlign(defAlignType); //还原
                                        // Moves on to the next row; y is shared by every row of
                                        // the block.
                                        y = y + itemRect.height(); //累计Y
                                    } else { //倾斜的横排文字
                                        // Horizontal distance the slant adds over one row height.
                                        // Example: skew -0.25 and row 20 give about tan(0.25) × 20
                                        // ≈ 5.1 pixels.
                                        float move_v_txt = (float) Math.tan(Math.abs(paint.getTextSkewX())) * itemRect.height();
                                        switch (blockParamHelper.getPaintTextAlign()) { //文字水平对齐方式
                                            case LEFT:
                                                x = 0;
                                                break;
                                            case RIGHT:
                                                // Right and centre positions are pulled left by the
                                                // slant (or half of it) so the slanted glyphs stay
                                                // inside the block width.
                                                x = currentWidth - move_v_txt;
                                                break;
                                            case CENTER:
                                                x = currentWidth / 2 - move_v_txt / 2;
                                                break;
                                        }
                                        // The paint's own alignment decides whether x marks the
                                        // left edge, centre or right end of the text.
                                        blockCanvas.drawText(itemText, x, y + textBaseline, paint);
                                        if (blockParamHelper.getPaintTextUnderLine()) { //是否有下划线
                                            Paint paintUnderLine = new Paint();
                                            paintUnderLine.setStrokeWidth(2);
                                            float lineFixed;
                                            float lineX = x;
                                            float lineY = y + itemRect.height() - 2;
                                            switch (blockParamHelper.getPaintTextAlign()) { //文字水平对齐方式
                                                case LEFT:
                                                    lineX = x;
                                                    break;
                                                case RIGHT:
                                                    lineFixed = paint.measureText(itemText);
                                                    // The underline start is moved left by the full or
                                                    // half text width so it spans the drawn text when
                                                    // the paint anchors it by its right end or centre.
                                                    lineX = x - lineFixed;
                                                    break;
                                                case CENTER:
                                                    lineFixed = (paint.measureText(itemText) / 2);
                                                    lineX = x - lineFixed;
                                                    break;
                                            }
                                            blockCanvas.drawLine(lineX, lineY, lineX + paint.measureText(itemText), lineY, paintUnderLine);
                                        }
                                        y = y + itemRect.height(); //累计Y
                                    }
                                } else { //横向字符
                                    // x is the anchor point that the paint's alignment applies to:
                                    // 0 for left, the full width for right, and half the width
                                    // (integer division) for centre.
                                    switch (blockParamHelper.getPaintTextAlign()) { //文字水平对齐方式
                                        case LEFT:
                                            x = 0;
                                            break;
                                        case RIGHT:
                                            x = currentWidth;
                                            break;
                                        case CENTER:
                                            x = currentWidth / 2;
                                            break;
                                    }
                                    blockCanvas.drawText(itemText, x, y + textBaseline, paint);
                                    if (blockParamHelper.getPaintTextUnderLine()) { //是否有下划线
                                        Paint paintUnderLine = new Paint();
                                        paintUnderLine.setStrokeWidth(2);
                                        float lineFixed;
                                        float lineX = x;
                                        // The line runs 2 pixels above the row bottom, the same as
                                        // its stroke width.
                                        float lineY = y + itemRect.height() - 2;
                                        switch (blockParamHelper.getPaintTextAlign()) { //文字水平对齐方式
                                            case LEFT:
                                                lineX = x;
                                                break;
                                            case RIGHT:
                                                lineFixed = paint.measureText(itemText);
                                                lineX = x - lineFixed;
                                                break;
                                            case CENTER:
                                                lineFixed = (paint.measureText(itemText) / 2);
                                                lineX = x - lineFixed;
                                                break;
                                        }
                                        blockCanvas.drawLine(lineX, lineY, lineX + paint.measureText(itemText), lineY, paintUnderLine);
                                    }
                                    // Each row starts itemRect.height() below the previous one,
                                    // from the top of the block.
                                    y = y + itemRect.height(); //累计Y
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                    }

                    //绘图线
                    if (blockParamHelper.getViewType().toString().endsWith("line")) { //绘图线、线框
                        try {
                            Paint pathPaint = new Paint();
                            pathPaint.setStrokeWidth(blockParamHelper.getLineWidth());
                            pathPaint.setAntiAlias(true);
                            pathPaint.setStyle(Paint.Style.STROKE);
                            // A stroke is centred on its path, so inner edges are pulled in by
                            // half the stroke width to keep the whole stroke inside the block.
                            // Example: width 100, stroke 4 gives right edge 98.
                            float line_width = blockParamHelper.getLineWidth() / 2f; //画笔宽度的一半用于计算左上角偏移量
                            Path blockPath = new Path(); //创建路径对象

                            if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {  //绘制矩形边框
                                int rightFloat = ixvodorPrinterManager.getInstance().MathFloat(bitmapWidth + 0 - line_width);
                                // Simplifies to the height minus half the stroke width.
                                int bottomFloat = ixvodorPrinterManager.getInstance().MathFloat(bitmapHeight + line_width - 2 * line_width);
                                blockPath.moveTo(0, line_width); //矩形左上角开始
                                blockPath.lineTo(rightFloat, line_width); //矩形右上角
                                blockPath.lineTo(rightFloat, bottomFloat); //矩形右下角
                                blockPath.lineTo(0 + line_width, bottomFloat); //矩形左下角
                                blockPath.lineTo(0 + line_width, line_width); //矩形左上角
                            } else { //绘制直线
                                // A straight line runs along the top of the block, its stroke
                                // covering rows 0 to the stroke width.
                                blockPath.moveTo(0, line_width); //直线起点
                                blockPath.lineTo(0 + (bitmapWidthInt), line_width); //直线终点
                            }
                            blockCanvas.drawPath(blockPath, pathPaint); //将路径画到块画布上
                        } catch (Exception e) {
                            System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                        }
                    }

                    //绘制图片
                    if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        Paint imagePaint = new Paint();
                        imagePaint.setStrokeWidth(1);
                        imagePaint.setAntiAlias(true);
                        imagePaint.setStyle(Paint.Style.FILL);
                        Bitmap imageBitmap;
                        if (blockParamHelper.getBitmap() != null) {
                            boolean isContain = false;
                            // The copy is drawn and then recycled in the finally block, so the
                            // block's own bitmap is never recycled here.
                            imageBitmap = blockParamHelper.getBitmap().copy(Bitmap.Config.ARGB_8888, true); //设置可变
                            if (imageBitmap != null) {
                                try {
                                    Matrix mMatrix = new Matrix();
                                    mMatrix.postScale(1f / blockParamHelper.getImageScaleMultiple(), 1f / blockParamHelper.getImageScaleMultiple());
                                    // Centres the image after shrinking it by the scale multiple.
                                    // Example: block 100 wide, image 240 wide, multiple 3 gives a
                                    // drawn width of 80 and an offset of 10.
                                    float mDeltaX = (bitmapWidthInt - (imageBitmap.getWidth() / (blockParamHelper.getImageScaleMultiple()))) / 2f;
                                    float mDeltaY = (bitmapHeightInt - (imageBitmap.getHeight() / (blockParamHelper.getImageScaleMultiple()))) / 2f;
                                    mMatrix.postTranslate(mDeltaX, mDeltaY);
                                    blockCanvas.drawBitmap(imageBitmap, mMatrix, imagePaint);
                                    mMatrix.postTranslate(-mDeltaX, -mDeltaY);
                                } catch (Exception e) {
                                    System.out.println("重写图像至图片异常，原因：" + e.toString());
                                    isContain = true;
                                } finally {
                                    if (!imageBitmap.isRecycled()) imageBitmap.recycle();
                                }
                            } else isContain = true;

                            // A missing image, a failed copy or a drawing exception skips the
                            // block, so it is not placed on the label.
                            if (isContain) continue;
                        } else continue;
                    }

                    //按块方向旋转
                    Matrix matrix1 = new Matrix();
                    // Turning by the block's own angle rebuilds the bitmap, swapping its sides for
                    // 90 or 270 and enlarging it to the bounding box for other angles.
                    matrix1.setRotate(blockRotationStart, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                    rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix1, false);
                    // Both rectangles are in label coordinates before the print rotation.
                    Rect physicalPaperRect = new Rect(0, 0, pixWidth, pixHeight);
                    Rect blockRect = new Rect(left, top, (int) (left + rotateBitmap.getWidth()), (int) (top + rotateBitmap.getHeight()));
                    //获取块在实际纸上的矩形
                    Rect newBlockRect = getNewBlockRect(physicalPaperRect, blockRect); //获取最后块原图片在模板中的区域
                    // A block lying wholly outside the label is dropped after its rotated bitmap
                    // is recycled.
                    if (newBlockRect.isEmpty()) {
                        if (rotateBitmap != null && !rotateBitmap.isRecycled()) rotateBitmap.recycle();
                        continue;
                    }
                    //截取块在纸张内的部分
                    Bitmap dealBitmap = Bitmap.createBitmap(rotateBitmap, newBlockRect.left - left, newBlockRect.top - top, newBlockRect.width(), newBlockRect.height(), null, false);
                    if (rotateBitmap != null && !rotateBitmap.isRecycled()) rotateBitmap.recycle();
                    //按打印方向旋转
                    Matrix matrix2 = new Matrix();
                    matrix2.setRotate(toRotation, dealBitmap.getWidth() / 2, dealBitmap.getHeight() / 2);
                    // Turned by the print rotation so the piece matches the orientation of the
                    // rotated canvas.
                    Bitmap rotateDealBitmap = Bitmap.createBitmap(dealBitmap, 0, 0, dealBitmap.getWidth(), dealBitmap.getHeight(), matrix2, false);
                    //按打印方向计算放置位置
                    int[] lefts = new int[]{left < 0 ? 0 : left, top < 0 ? 0 : top};
                    int[] rights = new int[]{top < 0 ? 0 : top, pixWidth - (left < 0 ? 0 : left) - newBlockRect.width()};
                    int[] bottoms = new int[]{pixWidth - (left < 0 ? 0 : left) - newBlockRect.width(), pixHeight - (top < 0 ? 0 : top) - newBlockRect.height()};
                    // Example for rotation 1: pixHeight 300, top 50, piece height 40, left 20 give
                    // x = 300 - 50 - 40 = 210 and y = 20.
                    int[] tops = new int[]{pixHeight - (top < 0 ? 0 : top) - newBlockRect.height(), (left < 0 ? 0 : left)};
                    Point mPoint = new Point(0, 0);
                    switch (rotation) {
                        // Rotation 0 and any value other than 1, 2 or 3 use the unrotated
                        // position.
                        default:
                            mPoint.x = lefts[0];
                            mPoint.y = lefts[1];
                            break;
                        case 1:
                            mPoint.x = tops[0];
                            mPoint.y = tops[1];
                            break;
                        case 3:
                            mPoint.x = rights[0];
                            mPoint.y = rights[1];
                            break;
                        case 2:
                            mPoint.x = bottoms[0];
                            mPoint.y = bottoms[1];
                            break;
                    }
                    // When isInches is set the piece moves left by 16 × scale pixels, for example
                    // 128 at scale 8, and is then clamped at 0.
                    mPoint.x = mPoint.x - (isInches ? ixvodorPrinterManager.getInstance().MathFloat((16 * scale)) : 0); //往x轴负方向偏移
                    mPoint.x = mPoint.x < 0 ? 0 : mPoint.x;
                    mPoint.y = mPoint.y < 0 ? 0 : mPoint.y;
                    canvas.drawBitmap(rotateDealBitmap, mPoint.x, mPoint.y, null); //画出图片，参数分别为Bitmap对象和距离左边和上边的距离
                    ixvodorPrinterManager.getInstance().saveDebugImage(rotateDealBitmap, "block_" + (c + 1));
                    // Each piece is recycled once it has been drawn, so only the rotated canvas
                    // stays alive after the loop.
                    if (rotateDealBitmap != null && !rotateDealBitmap.isRecycled()) rotateDealBitmap.recycle();
                }
            }

            int bSplit1; //位图宽尺寸
            int bSplit2; //位图高尺寸

            // The list holds only the finished rotated canvas, so the loop below runs once.
            bitmapList.add(rotateTemplateBitmap);

            // The expected canvas width and height are swapped for sideways rotations, matching
            // the rotation applied to the template.
            if (rotation == 1 || rotation == 3) {
                bSplit1 = pixHeight;
                bSplit2 = pixWidth;
            } else {
                bSplit1 = pixWidth;
                bSplit2 = pixHeight;
            }

            for (int j = 0; j < bitmapList.size(); j++) {
                Bitmap bSplit = bitmapList.get(j); //取出单个位图
                ixvodorPrinterManager.getInstance().saveDebugImage(bSplit, "label_" + (j + 1));
                // Limited to the bitmap's actual size so the pixel reads never go past its edge.
                bSplit1 = bSplit.getWidth()>bSplit1?bSplit1:bSplit.getWidth(); //宽
                bSplit2 = bSplit.getHeight()>bSplit2?bSplit2:bSplit.getHeight(); //高
                // Bytes per row, rounded up: 384 dots give 48 bytes, 385 give 49. A zero width
                // makes this 0, so the next division throws and the method returns null.
                int heightBlock = (bSplit1 / 8); //每行宽字节大小
                if (bSplit1 % 8 > 0) ++heightBlock;
                // Caps each chunk at 61440 bytes. Example: 48 bytes per row give 1280 rows per
                // chunk, so a 3000-row label becomes 3 chunks of 1280, 1280 and 440 rows.
                int lHeight = 61440 / heightBlock; //一块最多显示多少行
                int overHeight = bSplit2 / lHeight; //分块数
                if (bSplit2 % lHeight > 0) ++overHeight;

                for (int i = 0; i < overHeight; i++) {
                    int blockHeight;
                    // The last chunk takes whatever rows remain.
                    if (i == overHeight - 1) blockHeight = bSplit2 - (i * lHeight);
                    else blockHeight = lHeight;
                    int startTopPostion = (i * lHeight); //当前块的起始行
                    //创建一个bSplit1 * blockHeight的位图
                    Bitmap blockBitmap = Bitmap.createBitmap(bSplit, 0, startTopPostion, bSplit1, blockHeight);
                    // Packed row by row, heightBlock bytes per row, with the leftmost pixel in the
                    // most significant bit.
                    byte[] bytes = new byte[heightBlock * blockHeight];
                    int nPixelSum = bSplit1 * blockHeight; //像素总数
                    int[] pixels = new int[nPixelSum]; //位图数据
                    // The stride equals the chunk width, so pixel (x, y) is at index y × bSplit1 +
                    // x.
                    blockBitmap.getPixels(pixels, 0, bSplit1, 0, 0, bSplit1, blockBitmap.getHeight()); //获取位图的像素值

                    // The threshold comes from ixvodorPrinterManager.dotConvertValue.
                    int threshold = ixvodorPrinterManager.dotConvertValue;
                    int alpha, red, green, blue;
                    for (int qh = 0; qh < blockHeight; qh++) {
                        StringBuilder dotStringBuilder = new StringBuilder(); //取每8位
                        for (int wq = 0; wq < bSplit1; wq++) { //一行单色转换
                            int n = 0;
                            n = qh * bSplit1 + wq; //当前像素下标
                            if (n > nPixelSum) break;
                            int result = pixels[n];
                            // The signed shift makes the alpha negative for alpha of 0x80 and
                            // above, but shifting it back left by 24 restores the original top
                            // byte.
                            alpha = (result & 0xFF000000) >> 24;
                            red = ((result & 0x00FF0000) >> 16) >= threshold ? 255 : 0; // 获得RGB中得R分量，与阈值比较
                            green = ((result & 0x0000FF00) >> 8) >= threshold ? 255 : 0; // 获得RGB中得G分量
                            blue = (result & 0x000000FF) >= threshold ? 255 : 0; // 获得RGB中得B分量
                            result = (alpha << 24) | (red << 16) | (green << 8) | blue;

                            // After each channel is set to 0 or 255, only opaque white (-1) and
                            // fully transparent with all channels below the threshold (0) print no
                            // dot. Example: threshold 128 and opaque R 200, G 200, B 50 give
                            // 0xFFFFFF00, which prints a dot.
                            if (result == 0 || result == -1) dotStringBuilder.append("0");
                            else dotStringBuilder.append("1");
                            // At the end of a row, leftover bits are padded with zeros to a full
                            // byte. Example: width 20 leaves 4 bits after two full bytes, so 4
                            // zeros complete the third byte.
                            if (wq == bSplit1 - 1) {
                                if (dotStringBuilder.length() < 8) {
                                    int rightCount = 8 - dotStringBuilder.length();
                                    for (int d = 0; d < rightCount; d++) {
                                        dotStringBuilder.append("0");
                                    }
                                }
                            }
                            if (dotStringBuilder.length() == 8) { //取满8位
                                String tempString = dotStringBuilder.toString(); //将8位的值放到tempString中
                                int tempInt = Integer.parseInt(tempString, 2); //取十进制
                                // Maps the pixel that completed the byte to its byte index in the
                                // row, plus the row offset. Example: wq 7 gives byte 0, wq 15
                                // gives byte 1, and the padded wq 19 of a 20-wide row gives byte
                                // 2.
                                bytes[(((((wq + 7) / 8) * 8) + 1) / 8) - 1 + (heightBlock * qh)] = (byte) (tempInt & 0xff);
                                dotStringBuilder = new StringBuilder();
                            }
                        }
                    }
                    ixvodorPrinterByteArrayHelper dot = new ixvodorPrinterByteArrayHelper();
                    dot.setWidth((int) bSplit1);
                    dot.setHeight((int) blockHeight);
                    dot.setLeft(0);
                    // The top is the chunk's first row on the rotated canvas; the left is always
                    // 0.
                    dot.setTop(startTopPostion);
                    dot.setByteArray(bytes);
                    dotList.add(dot);

                    if (blockBitmap != null && !blockBitmap.isRecycled()) blockBitmap.recycle();
                }
                // This bitmap is the rotated canvas, so the later recycle check on it sees it
                // already recycled and does nothing.
                if (bSplit != null && !bSplit.isRecycled()) bSplit.recycle();
            }

            bitmapList.clear();
            // On success the background is recycled and cleared on the label parameters, so a
            // later call with the same object draws a white background unless a new one is set.
            if (labelParamHelper.getBackground() != null && !labelParamHelper.getBackground().isRecycled()) {
                labelParamHelper.getBackground().recycle();
                labelParamHelper.setBackground(null);
            }
            if (rotateTemplateBitmap != null && !rotateTemplateBitmap.isRecycled()) rotateTemplateBitmap.recycle();
            return dotList;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }

        return null;
    }

    /**
     * Returns the part of the block inside the paper, or an empty rectangle at (0,0,0,0) when
     * either rectangle is empty or they do not overlap, because setIntersect leaves the rectangle
     * unchanged when there is no overlap.
     */
    private Rect getNewBlockRect(Rect paperRect,Rect blockRect){
        Rect td = new Rect(0,0,0,0);
        try {
            if (paperRect.isEmpty() || blockRect.isEmpty()) return td;
            td.setIntersect(paperRect,blockRect);
        } catch (Exception e1){
            System.out.println("获取块在模板中的区域异常，原因："+e1.getMessage());
        }

        return td;
    }
}
