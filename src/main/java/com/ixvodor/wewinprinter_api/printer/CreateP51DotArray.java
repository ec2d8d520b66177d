/*
 * Turns a label description into compressed 1-bit print data for a print head of
 * PrintBlackArrayWidth bytes per row. A blank or background label bitmap is built at scaled size
 * and turned by LabelRotation quarter turns. Each text, line, frame or image block is drawn into
 * its own scaled bitmap, turned by its own rotation, clipped to the label, turned with the label
 * and pasted at a remapped corner. The finished label is then thresholded and packed eight pixels
 * per byte. Pages of at most 4096 bytes are LZO-compressed into byte-array helpers. Each call
 * overwrites the static verticalScale and recycles the label's background bitmap.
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
 * One shared instance serves all callers, and the static verticalScale field keeps the vertical
 * scale of the most recent call.
 */
public class CreateP51DotArray {
    private static volatile CreateP51DotArray instance = null;
    public static float verticalScale = 1.4778326f;

    /**
     * Double-checked locking: the volatile instance field lets the unlocked first check see a
     * fully built object, and the second check inside the lock keeps two racing threads from each
     * creating one.
     */
    public static CreateP51DotArray getInstance() {//懒汉模式实现
        if (instance == null) {
            synchronized (CreateP51DotArray.class) {
                if (instance == null) {
                    instance = new CreateP51DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Returns one helper per page in top-to-bottom order, each with width, height, left 0, its top
     * row and the compressed bytes. Returns null if any exception escapes the drawing and packing
     * steps. LabelRotation is a count of quarter turns, with 1 and 3 swapping the axes. Inside
     * this method the verticalScale parameter shadows the static field of the same name.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForP51(
            ixvodorPrinterLabelParamHelper labelParamHelper, int PaperWidth, int PaperHeight, int LabelRotation,
            float horizontalScale, float verticalScale, int PrintBlackArrayWidth, boolean is_Dpi203_P51) {
        try {
            // The static field is written before any drawing, so it holds this call's value even
            // when the call later fails.
            CreateP51DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> DotArray = new ArrayList<>();
            ArrayList<Bitmap> bitmapArrayList = new ArrayList<>();//最后转换矩阵的时候，要以图层为单位进行转换，将自己保存到列表中躲避好了
            // Print head width in pixels, eight dots per byte; the finished label is cut or padded
            // to exactly this width.
            int maxWidth = PrintBlackArrayWidth * 8;//打印头的最大宽度
            int maxHeight;//旋转后标签的高度
            int rWidth, rHeight;
            // For quarter turns 1 and 3 the label is drawn upright and rotated afterwards. Its
            // height is therefore rounded up to whole bytes, because that side becomes the image
            // width after the turn. maxHeight takes the unrotated width, which becomes the printed
            // height.
            if (LabelRotation == 1 || LabelRotation == 3) {//标签页顺时针旋转
                rWidth = ixvodorPrinterManager.getInstance().MathFloat(PaperWidth * verticalScale);
                rHeight = ixvodorPrinterManager.getInstance().MathFloat(PaperHeight * horizontalScale);
                if (rHeight < 8)//小于8强行变成8高度
                {
                    rHeight = 8;
                } else {
                    if (rHeight % 8 > 0)//必须是8像素的倍数
                    {
                        // Rounds up to the next multiple of 8, e.g. 203 gives 203 + (8 - 3) = 208;
                        // 200 stays 200.
                        rHeight += 8 - (rHeight % 8);
                    }
                }
                maxHeight = rWidth;
            } else//正常
            {
                rWidth = ixvodorPrinterManager.getInstance().MathFloat(PaperWidth * horizontalScale);
                rHeight = ixvodorPrinterManager.getInstance().MathFloat(PaperHeight * verticalScale);
                if (rWidth < 8)//小于8强行变成8宽度
                {
                    rWidth = 8;
                } else {
                    if (rWidth % 8 > 0)//必须是8像素的倍数
                    {
                        // Same byte alignment as the rotated branch, applied to the width because
                        // here the width is printed across the head: 5 becomes 8 and 99 becomes
                        // 104.
                        rWidth += 8 - (rWidth % 8);
                    }
                }
                maxHeight = rHeight;
            }
            PaintFlagsDrawFilter pDrawFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);//设置边缘模糊
            Bitmap baseImg = null;
            //先生成固定大小的空白标签
            if (labelParamHelper.getBackground() == null) {
                baseImg = Bitmap.createBitmap(rWidth, rHeight, Bitmap.Config.ARGB_8888);
            } else {
                // Stretching the background to the scaled label size keeps it aligned with the
                // block coordinates, which are scaled by the same factors.
                baseImg = Bitmap.createScaledBitmap(labelParamHelper.getBackground(), rWidth, rHeight, false);
            }
            Matrix matrix = new Matrix();//创建一个空白Matrix对象
            // Rotating about the centre and passing the matrix to createBitmap gives the bounding
            // box of the turned image. For quarter turns 1 and 3 the result is rHeight wide and
            // rWidth tall.
            matrix.setRotate(90 * LabelRotation, baseImg.getWidth() / 2, baseImg.getHeight() / 2);
            Bitmap rotaingImage = Bitmap.createBitmap(baseImg, 0, 0, baseImg.getWidth(), baseImg.getHeight(), matrix, false);
            Canvas paintCanvas = new Canvas(rotaingImage);//创建画布，底板是rotaingImage
            if (labelParamHelper.getBackground() == null) {
                // Blocks are pasted without a paint, so their transparent pixels leave this white
                // or background fill visible.
                paintCanvas.drawColor(Color.WHITE);//填充白色
            } else {
                // In the canvas's default source-over mode, a transparent fill draws nothing, so
                // the rotated background pixels stay as they are.
                paintCanvas.drawColor(Color.TRANSPARENT);//保留背景图
            }
            paintCanvas.setDrawFilter(pDrawFilter);//防锯齿
            for (int i = 0; i < labelParamHelper.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParamHelper = labelParamHelper.getBlockParamList().get(i);
                Paint paint = blockParamHelper.getPaint();
                float rotation = blockParamHelper.getRotation();
                // Java's remainder keeps the sign, so -90 stays -90 and 450 becomes 90. A negative
                // angle therefore never matches the 90 and 270 tests below.
                rotation = rotation % 360;//取360度以内
                float Width = blockParamHelper.getWidth();//这个为实际宽度，之后可能需要扩大或者缩小
                float Height = blockParamHelper.getHeight();//高度
                float Left = blockParamHelper.getLeft();//绘制起点坐标
                float Top = blockParamHelper.getTop();
                // For text blocks the stored width is only a minimum; it grows to the widest
                // measured line. A block whose text array is null is skipped entirely.
                if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)//文本类型，要计算文本宽度
                {
                    String[] ContentArray = blockParamHelper.getBlockTextParamList();
                    if (ContentArray != null) {
                        for (String item : ContentArray) {
                            float[] itemSize = ixvodorPrinterManager.getPaintMeasureTextSize(item, blockParamHelper.isVerticalText(), paint);
                            Width = Math.max(itemSize[0], Width);//取最宽的一行
                        }
                    } else {
                        continue;
                    }
                }
                //取整
                int txtWidth = ixvodorPrinterManager.getInstance().MathFloat(Width);
                int txtHeight = ixvodorPrinterManager.getInstance().MathFloat(Height);
                int txtLeft = ixvodorPrinterManager.getInstance().MathFloat(Left);
                int txtTop = ixvodorPrinterManager.getInstance().MathFloat(Top);
                //按横纵比例缩放坐标
                if (LabelRotation == 1 || LabelRotation == 3) {
                    txtLeft = ixvodorPrinterManager.getInstance().MathFloat(txtLeft * verticalScale);
                    txtTop = ixvodorPrinterManager.getInstance().MathFloat(txtTop * horizontalScale);
                } else {
                    txtLeft = ixvodorPrinterManager.getInstance().MathFloat(txtLeft * horizontalScale);
                    txtTop = ixvodorPrinterManager.getInstance().MathFloat(txtTop * verticalScale);
                }
                // Combined angle of block and label. At 90 or 270 the block's own axes end up
                // across the paper the other way, so its bitmap gets the two scales swapped.
                // Example: block 0 on label turn 1 gives total 90, so bitWidth = txtWidth ×
                // verticalScale.
                float total = (rotation + LabelRotation * 90) % 360;
                int bitWidth, bitHeight;//缩放后块图片的宽高
                if (total == 90 || total == 270) {
                    bitWidth = ixvodorPrinterManager.getInstance().MathFloat(txtWidth * verticalScale);
                    bitHeight = ixvodorPrinterManager.getInstance().MathFloat(txtHeight * horizontalScale);
                } else {
                    bitWidth = ixvodorPrinterManager.getInstance().MathFloat(txtWidth * horizontalScale);
                    bitHeight = ixvodorPrinterManager.getInstance().MathFloat(txtHeight * verticalScale);
                }
                // A size that rounds to zero cannot back a bitmap, so such blocks are dropped
                // without drawing.
                if (bitWidth > 0 && bitHeight > 0) {//不能为0，没发写
                    Bitmap bit = Bitmap.createBitmap(bitWidth, bitHeight, Bitmap.Config.ARGB_8888);
                    Canvas can = new Canvas(bit);
                    can.drawColor(Color.TRANSPARENT);//透明底色
                    if (total == 90 || total == 270) {
                        // Scaling the block canvas lets all drawing below use unscaled block
                        // units, such as txtWidth, Height and the line width, while the pixels
                        // come out at print resolution.
                        can.scale(verticalScale, horizontalScale);
                    } else {
                        can.scale(horizontalScale, verticalScale);
                    }
                    // Anti-aliasing is kept off for text, both here and on the text paint, which
                    // keeps glyph edges hard before thresholding.
                    if (blockParamHelper.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        can.setDrawFilter(pDrawFilter);//防锯齿
                    }
                    if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            if (blockParamHelper.getBlockTextParamList() != null) {
                                paint.setAntiAlias(false);
                                paint.setDither(false);//关闭防抖动
                                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                                // Number of rows is the block height divided by the measured
                                // height of the first string, rounded and clamped to 1 to the
                                // number of strings. Example: 60 / 24 = 2.5 rounds to 3, but with
                                // only two strings it becomes 2.
                                int line = Math.round(txtHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParamHelper.getBlockTextParamList()[0], blockParamHelper.isVerticalText(), paint)[1]);
                                if (line < 1) {
                                    line = 1;
                                }
                                if (line > blockParamHelper.getBlockTextParamList().length) {
                                    line = blockParamHelper.getBlockTextParamList().length;
                                }
                                // Each row gets an equal integer share of the height, e.g. 60 / 3
                                // = 20, and textY advances by this amount after each non-null row.
                                Rect rectText = new Rect(0, 0, txtWidth, txtHeight / line);
                                // Ascent is negative, so subtracting the mean of ascent and
                                // descent moves the baseline down to centre the glyphs in the row.
                                float baseline = rectText.height() / 2
                                        - (fontMetrics.ascent + fontMetrics.descent) / 2;//divide by 2
                                float textY = 0, textX = 0;
                                for (int r = 0; r < line; r++) {
                                    String text = blockParamHelper.getBlockTextParamList()[r];
                                    if (text != null) {//水平绘制文本的逻辑
                                        if (!blockParamHelper.isVerticalText()) {
                                            float minus = 0;
                                            if (paint.getTextSkewX() != 0)//倾斜文本需要修正起点
                                            {
                                                // Skewed text leans sideways by about row height ×
                                                // tan(skew), so right and centre alignment pull the
                                                // start point back by that amount, or half of it.
                                                minus = rectText.height() * (float) Math.tan(Math.abs(paint.getTextSkewX()));//若无倾斜，Tan=0
                                            }
                                            // Left alignment has no case here, so textX keeps its
                                            // value, which starts at 0 and is never changed on
                                            // this path. The paint's own alignment decides which
                                            // edge of the text textX anchors.
                                            switch (blockParamHelper.getPaintTextAlign()) {
                                                case RIGHT:
                                                    textX = txtWidth - minus;
                                                    break;
                                                case CENTER:
                                                    textX = txtWidth / 2 - minus / 2;
                                                    break;
                                            }
                                            can.drawText(text, textX, textY + baseline, paint);
                                            if (blockParamHelper.getPaintTextUnderLine())//下划线是整个文本都有标示
                                            {
                                                Paint solidPaint = new Paint();
                                                solidPaint.setStrokeWidth(2);
                                                // The underline sits 2 units above the bottom of the
                                                // current row and spans the measured text width.
                                                float solidY = textY + rectText.height() - 2;
                                                float _startX = textX;
                                                // drawText anchored the text by the paint's
                                                // alignment, so the underline start is moved left by
                                                // the full or half text width to begin at the text's
                                                // left edge.
                                                switch (blockParamHelper.getPaintTextAlign()) {
                                                    case CENTER:
                                                        _startX = textX - paint.measureText(text) / 2;
                                                        break;
                                                    case RIGHT:
                                                        _startX = textX - paint.measureText(text);
                                                        break;

                                                }
                                                can.drawLine(_startX, solidY, _startX + paint.measureText(text), solidY, solidPaint);
                                            }
                                        } else {//垂直文本集体向左转90度 x,y为原来的y,x
                                            //xy错位解决
                                            Paint.Align originalAlign = blockParamHelper.getPaintTextAlign();
                                            // Vertical text is drawn left-aligned. For centre or
                                            // right, the free space across the block width becomes
                                            // an offset along the rotated axis: half of it for
                                            // centre, all of it for right.
                                            float base_y = 0;
                                            if (originalAlign != Paint.Align.LEFT) {
                                                paint.setTextAlign(Paint.Align.LEFT);
                                                if (originalAlign == Paint.Align.CENTER) {
                                                    base_y = (txtWidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, blockParamHelper.isVerticalText(), paint)[0]) / 2;
                                                } else {
                                                    base_y = txtWidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, blockParamHelper.isVerticalText(), paint)[0];
                                                }
                                            }
                                            can.save();
                                            // After turning the canvas a quarter turn left around
                                            // the start point and shifting it back by one row
                                            // height, increasing y runs along the original width.
                                            // Each character is then stacked at its own offset.
                                            can.rotate(-90, textX, textY);
                                            can.translate(-rectText.height(), base_y);
                                            float char_y = 0;
                                            for (int c = 0; c < text.length(); c++) {
                                                char char_c = text.charAt(c);
                                                float[] charSize = ixvodorPrinterManager.getPaintMeasureFontSize(char_c, blockParamHelper.isVerticalText(), paint);
                                                // Each character is centred on its own measured
                                                // extent, charSize[0], in the same way the
                                                // horizontal baseline centres a row.
                                                float baseline2 = charSize[0] / 2
                                                        - (fontMetrics.ascent + fontMetrics.descent) / 2;//divide by 2
                                                can.drawText(String.valueOf(char_c), textX, textY + char_y + baseline2, paint);
                                                if (blockParamHelper.getPaintTextUnderLine())//下划线是整个文本都有标示
                                                {//过了90度之后，就是字符整体加内容区域
                                                    Paint solidPaint = new Paint();
                                                    solidPaint.setStrokeWidth(2);
                                                    float solidY = textY + char_y + charSize[0] - 2, _startX = textX, _stopX = charSize[1];
                                                    // For a block rotated by exactly 180 degrees, the
                                                    // character underline is drawn from the far end back
                                                    // to textX.
                                                    if (rotation == 180)//过了90度之后，有过转向了，宽高上下左右要换了
                                                    {
                                                        _startX = textX + charSize[1];
                                                        _stopX = textX;
                                                    }
                                                    can.drawLine(_startX, solidY, _stopX, solidY, solidPaint);
                                                }
                                                // char_y advances by each character's measured
                                                // extent, so characters stack without gaps.
                                                char_y += charSize[0];
                                            }
                                            can.restore();
                                            // The shared paint's alignment is put back after each
                                            // vertical row, since it was forced to LEFT for
                                            // measuring and drawing.
                                            paint.setTextAlign(originalAlign);//还原
                                        }
                                        textY += rectText.height();
                                    }
                                }
                            } else {
                                continue;
                            }
                        } catch (Exception e) {
                            // A failure while drawing text is only printed. The block still goes
                            // through rotation and pasting with whatever was drawn before the
                            // error.
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                    }
                    // Checked by enum name, so every view type whose name ends in "line",
                    // including rectangle_line, takes this path.
                    if (blockParamHelper.getViewType().toString().endsWith("line")) {
                        try {
                            Paint linePaint = new Paint();
                            linePaint.setStrokeWidth(blockParamHelper.getLineWidth());
                            linePaint.setAntiAlias(true);
                            linePaint.setStyle(Paint.Style.STROKE);
                            // A stroke is centred on its path, so keeping the path half a line
                            // width inside the edge keeps the whole stroke within the block
                            // bitmap.
                            float fix = blockParamHelper.getLineWidth() / 2.0f;//半个线宽的修正值，让线条紧贴块内侧
                            Path path = new Path();
                            if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                //线框的处理
                                int bottom = ixvodorPrinterManager.getInstance().MathFloat(Height + fix - 2 * fix);
                                int right = ixvodorPrinterManager.getInstance().MathFloat(Width - fix);
                                path.moveTo(0, fix);
                                path.lineTo(right, fix);
                                path.lineTo(right, bottom);
                                path.lineTo(fix, bottom);
                                path.lineTo(fix, fix);
                            } else {
                                //普通直线处理
                                path.moveTo(0, fix);
                                path.lineTo(txtWidth, fix);
                            }
                            can.drawPath(path, linePaint);
                        } catch (Exception e) {
                            System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                        }
                    }
                    // Images are drawn from a mutable copy, which is recycled in the finally
                    // block. That also happens when the catch block skips the block with continue.
                    if (blockParamHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        Paint linePaint = new Paint();
                        linePaint.setStrokeWidth(1);
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.FILL);
                        if (blockParamHelper.getBitmap() == null) {
                            continue;//没有图片，跳过该块
                        }
                        Bitmap bitmap = blockParamHelper.getBitmap().copy(Bitmap.Config.ARGB_8888, true);//使用副本
                        if (bitmap == null) {//防止出现null异常
                            continue;
                        }
                        try {
                            Matrix matrix1 = new Matrix();
                            // The image is shrunk by the block's scale multiple and centred in the
                            // block. Example: a 200 × 100 image with multiple 2 in a 120 × 60
                            // block draws 100 × 50 at offset (10, 5).
                            matrix1.postScale(1f / blockParamHelper.getImageScaleMultiple(), 1f / blockParamHelper.getImageScaleMultiple());
                            float left = (txtWidth - bitmap.getWidth() / blockParamHelper.getImageScaleMultiple()) / 2;
                            float top = (txtHeight - bitmap.getHeight() / blockParamHelper.getImageScaleMultiple()) / 2;
                            matrix1.postTranslate(left, top);
                            can.drawBitmap(bitmap, matrix1, linePaint);
                            matrix1.postTranslate(-left, -top);//回到原始状态
                        } catch (Exception e) {
                            System.out.println("重写图像至图片异常，原因：" + e.toString());
                            continue;//绘制失败，跳过该块
                        } finally {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    }
                    //开始旋转
                    matrix = new Matrix();//创建一个空白Matrix对象
                    // Rotating about the centre with createBitmap returns the turned image's
                    // bounding box. For angles other than multiples of 90 the bitmap grows, and it
                    // is placed from its top-left corner at the block's position.
                    matrix.setRotate(rotation, bit.getWidth() / 2, bit.getHeight() / 2);
                    bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, false);
                    Rect blockRect = new Rect(txtLeft, txtTop, txtLeft + bit.getWidth(), txtTop + bit.getHeight());
                    Rect paperRect = new Rect(0, 0, rWidth, rHeight);
                    // Only the part of the rotated block that lies on the unrotated label is kept.
                    // An empty intersection means the block is fully off the label.
                    Rect subRect = getNewBlockRect(paperRect, blockRect);
                    if (!subRect.isEmpty())//有内容有效区域
                    {
                        // Crop offsets are relative to the block. For a block at left -5 the
                        // intersection starts at 0, so cropping starts 5 pixels into the block
                        // bitmap.
                        Bitmap newBit = Bitmap.createBitmap(bit,
                                subRect.left - txtLeft,
                                subRect.top - txtTop,
                                subRect.width(),
                                subRect.height(), null, false);//裁切真实所占有的区域
                        if (bit != null && !bit.isRecycled()) {//回收释放
                            bit.recycle();//回收图片所占的内存
                        }
                        //重新计算起点
                        //*************标签旋转部分***********************************
                        matrix = new Matrix();//创建一个空白Matrix对象
                        // The clipped piece is turned with the label so it matches the rotated
                        // base image. Its position must be remapped by the same quarter turn.
                        matrix.setRotate(LabelRotation * 90, newBit.getWidth() / 2, newBit.getHeight() / 2);
                        newBit = Bitmap.createBitmap(newBit, 0, 0, newBit.getWidth(), newBit.getHeight(), matrix, false);
                        //*************标签旋转部分***********************************
                        final int controlTxtLeft = txtLeft < 0 ? 0 : txtLeft;
                        final int controlTxtTop = txtTop < 0 ? 0 : txtTop;
                        // Each pair is the top-left of the clipped piece after turning the rWidth
                        // × rHeight label. For a clockwise quarter turn that is (rHeight - top -
                        // height, left); for a half turn it is (rWidth - left - width, rHeight -
                        // top - height); for three quarter turns it is (top, rWidth - left -
                        // width).
                        int[] Right_Top = new int[]{controlTxtLeft, controlTxtTop};
                        int[] Right_Bottom = new int[]{controlTxtTop, rWidth - controlTxtLeft - subRect.width()};
                        int[] Left_Bottom = new int[]{rWidth - controlTxtLeft - subRect.width(), rHeight - controlTxtTop - subRect.height()};
                        int[] Left_Top = new int[]{rHeight - controlTxtTop - subRect.height(), controlTxtLeft};
                        Point startPoint = new Point();
                        switch (LabelRotation) {
                            case 1:
                                startPoint.x = Left_Top[0];
                                startPoint.y = Left_Top[1];
                                break;
                            case 2:
                                startPoint.x = Left_Bottom[0];
                                startPoint.y = Left_Bottom[1];
                                break;
                            case 3:
                                startPoint.x = Right_Bottom[0];
                                startPoint.y = Right_Bottom[1];
                                break;
                            default:
                                startPoint.x = Right_Top[0];
                                startPoint.y = Right_Top[1];
                                break;
                        }
                        // For the 203 dpi variant every block moves left by 16 label units scaled
                        // horizontally, and the result is clamped so the paste never starts
                        // off-canvas.
                        int x_ = startPoint.x - (is_Dpi203_P51 ? ixvodorPrinterManager.getInstance().MathFloat(16 * horizontalScale) : 0);//203dpi的P51需要修正起点
                        startPoint.x = x_ < 0 ? 0 : x_;
                        startPoint.y = startPoint.y < 0 ? 0 : startPoint.y;
                        paintCanvas.drawBitmap(newBit, startPoint.x, startPoint.y, null);
                        ixvodorPrinterManager.getInstance().saveDebugImage(newBit, "block_" + (i + 1));
                        if (newBit != null && !newBit.isRecycled()) {//回收释放
                            newBit.recycle();//回收图片所占的内存
                        }
                    } else {
                        if (!bit.isRecycled()) {//回收释放
                            bit.recycle();
                        }
                    }
                }
            }
            //****************************************//
            //打印机打印幅面要小于等于默认正常幅面  //
            //****************************************//
            int printerBitmapWidth = maxWidth;//这里这个字段要等于打印机本身的最大打印宽度
            // The finished label is copied onto a canvas exactly one print head wide from the
            // origin. Wider labels are cut at the right, and narrower ones leave transparent
            // pixels that pack as 0.
            Bitmap bitmapNew = Bitmap.createBitmap(printerBitmapWidth, rotaingImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(bitmapNew);
            canvas1.drawColor(Color.TRANSPARENT);//透明底色
            canvas1.setDrawFilter(pDrawFilter);
            canvas1.drawBitmap(rotaingImage, 0, 0, null);//新的画布起点一直是0.0
            if (rotaingImage != null && !rotaingImage.isRecycled())//标签回收了
            {
                rotaingImage.recycle();
            }
            // The list only ever holds this one bitmap, so the conversion loop below runs once.
            bitmapArrayList.add(bitmapNew);
            //**************************逐张转换为点阵********************//
            for (int i = 0; i < bitmapArrayList.size(); i++) {
                Bitmap newOneImage = bitmapArrayList.get(i);
                ixvodorPrinterManager.getInstance().saveDebugImage(newOneImage, "label_" + (i + 1));
                int wid = newOneImage.getWidth() > maxWidth ? maxWidth : newOneImage.getWidth();
                // Height is limited to maxHeight, the label length computed at the start, which
                // equals the rotated image height.
                int hei = newOneImage.getHeight() > maxHeight ? maxHeight : newOneImage.getHeight();
                int bytesPerLine = wid / 8;
                if (wid % 8 > 0) {
                    bytesPerLine += 1;
                }
                // Rows are grouped so that a page holds at most 4096 bytes. Example: wid 384 gives
                // 48 bytes per row and 85 rows per page, so 200 rows make 3 pages, the last one 30
                // rows tall.
                int onePageRows = 4096 / bytesPerLine;//每页数据最多4096字节
                int dotPage = hei / onePageRows;
                if (hei % onePageRows > 0) {
                    dotPage += 1;
                }
                for (int x = 0; x < dotPage; x++) {
                    int curr_hei = onePageRows;
                    if (x == dotPage - 1) {//最后一页
                        curr_hei = hei - x * onePageRows;
                    }
                    Bitmap headOneImage = Bitmap.createBitmap(newOneImage, 0, x * onePageRows, wid, curr_hei);
                    byte[] oneImage = new byte[bytesPerLine * curr_hei];
                    int[] pix = new int[wid * curr_hei];//当前页的像素
                    // The pixel stride equals wid, so pix holds the page row by row with no
                    // padding between rows.
                    headOneImage.getPixels(pix, 0, wid, 0, 0, wid, headOneImage.getHeight());
                    int BitmapValue = ixvodorPrinterManager.dotConvertValue;//二值化阈值
                    for (int h = 0; h < curr_hei; h++) {
                        StringBuilder valueOfBitmapLine = new StringBuilder();
                        for (int j = 0; j < wid; j++) {
                            int offset = h * wid + j;
                            if (offset > pix.length) {
                                break;
                            }
                            int grey = pix[offset];
                            // Each colour channel becomes 255 or 0 against the threshold while
                            // alpha is kept. Only a fully transparent black pixel (0) or opaque
                            // white becomes 0. Opaque black or any half-transparent colour becomes
                            // 1.
                            grey = (((grey & 0xFF000000) >> 24) << 24) | (((grey & 0x00FF0000) >> 16 >= BitmapValue ? 255 : 0) << 16) | (((grey & 0x0000FF00) >> 8 >= BitmapValue ? 255 : 0) << 8) | ((grey & 0x000000FF) >= BitmapValue ? 255 : 0);
                            if (grey == 0 || grey == 0xFFFFFFFF)//透明或白色
                            {
                                valueOfBitmapLine.append("0");//透明或白色为0
                            } else {
                                valueOfBitmapLine.append("1");//其余为1
                            }
                            // At the end of a row a partial byte is padded with zeros on its low
                            // bits. For wid 12 the last four pixels 1111 become 11110000.
                            if (j == wid - 1 && valueOfBitmapLine.length() < 8) {
                                int power = 8 - valueOfBitmapLine.length();
                                for (int p = 0; p < power; p++) {
                                    valueOfBitmapLine.append("0");//补足8bit
                                }
                            }
                            if (valueOfBitmapLine.length() == 8) {//8个像素转1个byte
                                int value = Integer.parseInt(valueOfBitmapLine.toString(), 2);//注意最终的对应关系，每8个像素转换为一个点阵内容
                                // Byte index within the row for the pixel that completed the byte,
                                // plus the row offset. Examples: j 7 gives 0, j 15 gives 1, and j
                                // 11 in a 12-wide row also gives 1.
                                int rightPosition = ((j + 7) / 8 * 8 + 1) / 8 - 1 + bytesPerLine * h;//计算应该填入的位置
                                oneImage[rightPosition] = (byte) (value & 0xFF);
                                // Whenever a byte lands at an odd absolute index, it trades places
                                // with the byte before it, so every pair is stored high byte
                                // second. The parity is taken over the whole page buffer, not
                                // within the row.
                                if ((rightPosition + 1) % 2 == 0) {//每2个字节交换位置
                                    byte t = oneImage[rightPosition - 1];
                                    oneImage[rightPosition - 1] = oneImage[rightPosition];
                                    oneImage[rightPosition] = t;
                                }
                                valueOfBitmapLine = new StringBuilder();
                            }
                        }
                    }
                    ixvodorPrinterByteArrayHelper item = new ixvodorPrinterByteArrayHelper();
                    item.setWidth(wid);
                    item.setHeight(curr_hei);
                    item.setLeft(0);
                    item.setTop(x * onePageRows);
                    // Each page is compressed on its own with LZO1X. Its top is the first source
                    // row of the page, so pages can be placed back in order.
                    item.setByteArray(LZOUtil.lzo1xCompress(oneImage));
                    DotArray.add(item);
                    if (headOneImage != null && !headOneImage.isRecycled()) {//回收释放
                        headOneImage.recycle();//回收图片所占的内存
                    }
                }
                if (newOneImage != null && !newOneImage.isRecycled()) {//回收释放
                    newOneImage.recycle();//回收图片所占的内存
                }
            }
            bitmapArrayList.clear();
            // The caller's background bitmap is recycled and removed from the label helper, so the
            // same helper must be given a new background before it is printed again.
            if (labelParamHelper.getBackground() != null && !labelParamHelper.getBackground()
                    .isRecycled())//标签回收了
            {
                labelParamHelper.getBackground().recycle();
                labelParamHelper.setBackground(null);
            }
            // bitmapNew is the same object already recycled in the loop as newOneImage, so the
            // isRecycled check keeps it from being recycled twice.
            if (bitmapNew != null && !bitmapNew.isRecycled())//标签回收了
            {
                bitmapNew.recycle();
            }
            return DotArray;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }
        return null;
    }


    /**
     * 获得块在标签中的区域（坐标+宽高）
     *
     * @param paperRect    当前标签的区域(宽高都是横向的)
     * @param rectAll      块整体区域
     */
    private Rect getNewBlockRect(Rect paperRect, Rect rectAll) {
        // Starts as an empty rectangle, which is returned unchanged when either input is empty or
        // the two do not overlap.
        Rect subRect = new Rect(0, 0, 0, 0);
        try {
            if (paperRect.isEmpty() || rectAll.isEmpty()) {
                return subRect;
            }
            // setIntersect leaves subRect untouched and returns false when the rectangles do not
            // overlap, so a block fully off the label yields an empty result.
            subRect.setIntersect(paperRect, rectAll);//获得区域
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return subRect;
    }


}
