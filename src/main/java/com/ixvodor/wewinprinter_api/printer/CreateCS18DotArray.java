/*
 * Renders a label description into a 1-bit, LZO-compressed raster for a printer whose head is
 * DRAW_WIDTH_BYTE bytes wide. Each block of the label (text, line or rectangle outline, image) is
 * drawn into its own bitmap, scaled by renderScaleMultiple across the head and verticalScale along
 * the feed. That bitmap is turned by the block's own angle, clipped to the label canvas and placed
 * on a page canvas already turned by ROTATION quarter turns. The page is then centred or cropped
 * to the head width and thresholded pixel by pixel into packed bits with byte pairs swapped. It is
 * cut into segments of at most 4096 bytes and compressed, one helper per segment. The static
 * verticalScale is overwritten on each call and read by the drawing steps, and the background
 * bitmap held by the label parameters is recycled and cleared at the end.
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

public class CreateCS18DotArray {
    /**
     * Holds the single instance built lazily by getInstance; volatile so a thread that sees it
     * non-null also sees it fully constructed.
     */
    private static volatile CreateCS18DotArray instance;
    /**
     * Default scale along the feed direction; each call to getDotArrayFromPixelsForCS18 overwrites
     * it with its argument, so the last call's value is what every instance reads.
     */
    public static  float verticalScale = 1.4778326F; //竖直方向上的缩放倍率

    public CreateCS18DotArray() {
    }

    public static CreateCS18DotArray getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, the
        // inner test stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (CreateCS18DotArray.class) {
                if (instance == null) {
                    instance = new CreateCS18DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * pixeWidth and pixelHeight are the label size in unscaled pixels, ROTATION the page rotation
     * in quarter turns, renderScaleMultiple the scale across the head, verticalScale the scale
     * along the feed, and DRAW_WIDTH_BYTE the head width in bytes. Blocks are drawn in list order,
     * so later blocks cover earlier ones. Returns one helper per segment, top to bottom, or null
     * if any step outside the per-block try blocks throws.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCS18(ixvodorPrinterLabelParamHelper param,
                                                                               int pixeWidth, int pixelHeight,
                                                                               int ROTATION, float renderScaleMultiple,
                                                                               float verticalScale, int DRAW_WIDTH_BYTE) {
        int bitMapWidth = 0;
        int bitMapHeight = 0;
        Bitmap bitmap = null;
        Canvas canvas = null;
        Rect rect = null;
        Rect paintRect = null;
        Matrix matrix = null;
        ArrayList<ixvodorPrinterByteArrayHelper> byteArrayHelpers = new ArrayList<>();
        // Receives the single page image built below; the loop at the end turns each entry into
        // segments.
        ArrayList<Bitmap> pageBitmaps = new ArrayList<>();

        // Any exception thrown outside the inner try blocks ends the whole render and makes the
        // method return null.
        try {
            //竖向缩放倍率
            this.verticalScale = verticalScale;

            //画布默认宽度
            int W_PX_DEFAULT = DRAW_WIDTH_BYTE * 8;
            //创建画布参数
            ixvodorPrinterBlockParamHelper layouter = null;
            // left and top are a block's position in label pixels; canvasLeft and canvasTop are
            // the same position after scaling.
            int left = 0, top = 0, canvasLeft = 0, canvasTop = 0, canvasWidth, canvasHeight, pageHeight;

            //计算画布尺寸，打印方向上的边长补足为8的倍数
            if (ROTATION == 1 || ROTATION == 3) {
                // With a quarter-turn rotation the label's width lies along the feed, so it takes
                // verticalScale, while the height, which becomes the head-width side once the page
                // is turned, takes renderScaleMultiple and is padded.
                pageHeight = ixvodorPrinterManager.getInstance().MathFloat(pixeWidth * this.verticalScale);
                canvasHeight = ixvodorPrinterManager.getInstance().MathFloat(pixelHeight * renderScaleMultiple);
                // Padding to a multiple of 8 keeps the head-width side a whole number of bytes;
                // e.g. 301 becomes 301 + (8 - 5) = 304, and anything below 8 becomes 8.
                if (canvasHeight < 8) {
                    canvasHeight = 8;
                } else {
                    if (canvasHeight % 8 > 0) {
                        canvasHeight += 8 - canvasHeight % 8;
                    }
                }
                canvasWidth = pageHeight; //画布宽度
            } else {
                // Without a quarter turn the width already runs across the head, so it is the
                // padded side and the height takes verticalScale.
                canvasWidth = ixvodorPrinterManager.getInstance().MathFloat(pixeWidth * renderScaleMultiple);
                canvasHeight = ixvodorPrinterManager.getInstance().MathFloat(pixelHeight * this.verticalScale);
                if (canvasWidth < 8) {
                    canvasWidth = 8;
                } else {
                    if (canvasWidth % 8 > 0) {
                        canvasWidth += 8 - canvasWidth % 8;
                    }
                }
                // pageHeight is the side that ends up along the feed after the page rotation; it
                // caps the image height when the page is cut into segments.
                pageHeight = canvasHeight; //画布高度
            }

            //初始化画布
            PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            //初始化画布
            if (param.getBackground() != null) {
                //设置背景图时
                bitmap = Bitmap.createScaledBitmap(param.getBackground(), canvasWidth, canvasHeight, false);
            } else {
                // A supplied background is stretched to the canvas size; otherwise the canvas
                // starts as a blank ARGB bitmap.
                bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            }

            //初始化Matrix
            matrix = new Matrix();
            // Turning the base bitmap by ROTATION quarter turns about its centre gives the page
            // canvas in printing orientation; for 1 and 3 its width and height swap, so the padded
            // side becomes the width.
            matrix.setRotate(ROTATION * 90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            //创建旋转图片
            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,false);
            canvas = new Canvas(bmp);

            // A plain canvas is filled white so unmarked areas threshold to 0 bits; drawing
            // TRANSPARENT with the default source-over mode leaves a stretched background
            // unchanged.
            if(param.getBackground()==null) {
                //设置默认的白色背景
                canvas.drawColor(Color.WHITE);
            }else{
                canvas.drawColor(Color.TRANSPARENT);
            }
            // The filter clears the anti-alias and bitmap-filter flags on every draw to this
            // canvas, keeping edges hard for the later thresholding.
            canvas.setDrawFilter(paintFlagsDrawFilter);

            //初始化画布完成，开始绘制图形到画布上
            for (int i = 0; i < param.getBlockParamList().size(); i++) {
                //获取控件参数
                layouter = param.getBlockParamList().get(i);
                Paint textPaint = layouter.getPaint();
                // Only the block's own angle modulo 360; the page rotation is added separately
                // below.
                float rotation = layouter.getRotation() % 360;
                float viewWidth = layouter.getWidth();
                float viewHeight = layouter.getHeight();
                float viewLeft = layouter.getLeft();
                float viewTop = layouter.getTop();

                // A text block is widened to its widest measured line so no line is clipped; a
                // text block with no line array is skipped entirely.
                if (layouter.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //文本宽度重新指定，使其不小于测量出来的文字宽度
                    if(layouter.getBlockTextParamList() == null){
                        continue;
                    }
                    for (String textLine : layouter.getBlockTextParamList()) {
                        viewWidth = Math.max(viewWidth, ixvodorPrinterManager.getPaintMeasureTextSize(textLine,layouter.isVerticalText(),textPaint)[0]);
                    }
                }

                //绘制之前初始化参数
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(viewWidth);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(viewHeight);
                //修正画布与块位置
                left = ixvodorPrinterManager.getInstance().MathFloat(viewLeft);
                top = ixvodorPrinterManager.getInstance().MathFloat(viewTop);

                // The block origin is scaled with the same axis choice as the canvas: the canvas x
                // axis takes verticalScale when ROTATION is 1 or 3.
                if (ROTATION == 1 || ROTATION == 3) {
                    canvasLeft = ixvodorPrinterManager.getInstance().MathFloat(left * this.verticalScale);
                    canvasTop = ixvodorPrinterManager.getInstance().MathFloat(top * renderScaleMultiple);
                } else {
                    canvasLeft = ixvodorPrinterManager.getInstance().MathFloat(left * renderScaleMultiple);
                    canvasTop = ixvodorPrinterManager.getInstance().MathFloat(top * this.verticalScale);
                }

                //块的最终角度
                float finalRotate = (ROTATION * 90 + rotation) % 360;
                // finalRotate decides which block side lies along the feed; e.g. ROTATION 1 with a
                // block at 0 degrees gives 90, so the block width takes verticalScale. Angles
                // other than 90 and 270, such as 45, use the else branch.
                if (finalRotate == 90 || finalRotate == 270) {
                    bitMapWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * this.verticalScale);
                    bitMapHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * renderScaleMultiple);
                } else {
                    bitMapWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * renderScaleMultiple);
                    bitMapHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * this.verticalScale);
                }

                // Blocks that scale to zero or negative size are skipped without drawing.
                if (bitMapWidth > 0 && bitMapHeight > 0) {
                    //初始化块画布
                    bitmap = Bitmap.createBitmap(bitMapWidth, bitMapHeight, Bitmap.Config.ARGB_8888);
                    // The bitmap variable is reused for the block image; from here on the page is
                    // reached only through canvas on bmp.
                    Canvas blockCanvas = new Canvas(bitmap);
                    //清除画布
                    blockCanvas.drawColor(Color.TRANSPARENT);

                    // Scaling the block canvas lets each block be drawn in unscaled label units,
                    // with the same axis choice as bitMapWidth and bitMapHeight.
                    if (finalRotate == 90 || finalRotate == 270) {
                        blockCanvas.scale(this.verticalScale, renderScaleMultiple);
                    } else {
                        blockCanvas.scale(renderScaleMultiple, this.verticalScale);
                    }

                    //去锯齿处理
                    if (layouter.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        // Text blocks skip the filter; their paint has anti-aliasing and dithering
                        // switched off directly instead.
                        blockCanvas.setDrawFilter(paintFlagsDrawFilter);
                    }

                    //开始绘制各类型数据
                    if (layouter.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                           if(layouter.getBlockTextParamList()==null)
                            {
                                continue;
                            }

                            //文本
                            textPaint.setAntiAlias(false);
                            textPaint.setDither(false);

                            //获取文本样式
                            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                            //根据整体高度计算行数
                            int lineCount = Math.round(blockHeight / ixvodorPrinterManager.getPaintMeasureTextSize(layouter.getBlockTextParamList()[0], layouter.isVerticalText(), textPaint)[1]);
                            // lineCount is the block height divided by the first line's measured
                            // height, rounded, then kept between 1 and the number of lines; e.g.
                            // height 60 and line height 19 give round(3.16) = 3.
                            if (lineCount < 1) {
                                lineCount = 1;
                            }
                            lineCount = lineCount > layouter.getBlockTextParamList().length ? layouter.getBlockTextParamList().length : lineCount;
                            //绘制文本
                            rect = new Rect(0, 0, blockWidth, blockHeight / lineCount);
                            //基准坐标
                            float baseX, baseY, baseYSpace, posY;
                            //计算基线
                            baseY = rect.height() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
                            // baseY centres the glyphs in a slot of rect.height(): a 20-pixel slot
                            // with ascent -15 and descent 4 gives 10 + 5.5 = 15.5; posY moves down
                            // one slot per drawn line.
                            posY = 0;
                            //重置baseX的X坐标
                            baseX = 0;

                            //拆分多行文字
                            for (int index = 0; index < lineCount; index++) {
                                // Only the first lineCount entries are drawn; a null entry is
                                // skipped without advancing posY, so the next line takes its slot.
                                String line = layouter.getBlockTextParamList()[index];
                                if (line == null) {
                                    continue;
                                }
                                String text = line;
                                if (!layouter.isVerticalText()) {
                                    //横向
                                    float textSkewX = 0; //斜体时倾斜多出来的宽度
                                    if (textPaint.getTextSkewX() != 0) {
                                        // An italic skew widens the line by tan(|skew|) times the
                                        // slot height; right and centre alignment pull the anchor
                                        // in by that amount or by half of it.
                                        textSkewX = (float) Math.tan(Math.abs(textPaint.getTextSkewX())) * rect.height();
                                    }

                                    //开始绘制
                                    Paint.Align align = layouter.getPaintTextAlign();
                                    //横向文字位置设定
                                    switch (align) {
                                        // baseX is the anchor that drawText reads through the
                                        // paint's own alignment, so for left alignment it stays 0;
                                        // it keeps its value between lines, and lines with the
                                        // same alignment set the same value.
                                        case RIGHT:
                                            baseX = blockWidth - textSkewX;
                                            break;
                                        case CENTER:
                                            baseX = blockWidth / 2 - textSkewX / 2;
                                            break;
                                    }

                                    blockCanvas.drawText(text, baseX, posY + baseY, textPaint);
                                    if (layouter.getPaintTextUnderLine()) {
                                        //绘制下划线
                                        Paint paintLine = new Paint();
                                        // The underline sits 2 pixels above the bottom of the
                                        // slot, and its start moves left by the full or half text
                                        // width so it spans the text whatever the alignment.
                                        paintLine.setStrokeWidth(2);
                                        //计算下划线基准值
                                        baseYSpace = rect.height() + posY - 2;
                                        //找到具体位置
                                        float lineX = baseX;
                                        switch (align) {
                                            case RIGHT:
                                                lineX = baseX - textPaint.measureText(text);
                                                break;
                                            case CENTER:
                                                lineX = baseX - textPaint.measureText(text) / 2;
                                                break;
                                        }
                                        blockCanvas.drawLine(lineX, baseYSpace, lineX + textPaint.measureText(text), baseYSpace, paintLine);
                                    }

                                    posY += rect.height();
                                } else {
                                    //竖向
                                    Paint.Align align = layouter.getPaintTextAlign();
                                    float offsetX = 0;
                                    // Vertical text is always drawn left-aligned, with the chosen
                                    // alignment turned into offsetX from the measured column
                                    // width; the paint's alignment is put back after the column.
                                    if (align != Paint.Align.LEFT) {
                                        //统一按左对齐绘制，对齐偏移量自行计算
                                        textPaint.setTextAlign(Paint.Align.LEFT);
                                        if (align == Paint.Align.CENTER) {
                                            // Centre alignment offsets by half the free width,
                                            // right alignment by all of it.
                                            offsetX = (blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, layouter.isVerticalText(), textPaint)[0]) / 2;
                                        } else {
                                            offsetX = blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(text, layouter.isVerticalText(), textPaint)[0];
                                        }
                                    }
                                    blockCanvas.save();
                                    // The canvas is rotated -90 degrees about (baseX, posY) and
                                    // shifted by the slot height and offsetX; characters are then
                                    // stacked one by one, each advanced by fontSize[0] and centred
                                    // in that advance by its own baseY.
                                    blockCanvas.rotate(-90, baseX, posY);
                                    blockCanvas.translate(-rect.height(), offsetX);
                                    //逐字绘制
                                    float charOffset = 0;
                                    for (int charIndex = 0; charIndex < text.length(); charIndex++) {
                                        char charAt = text.charAt(charIndex);
                                        float[] fontSize = ixvodorPrinterManager.getPaintMeasureFontSize(charAt, layouter.isVerticalText(), textPaint);
                                        baseY = fontSize[0] / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
                                        float charY = posY + charOffset;
                                        blockCanvas.drawText(String.valueOf(charAt), baseX, charY + baseY, textPaint);
                                        if (layouter.getPaintTextUnderLine()) {
                                            //绘制下划线
                                            Paint paintLine = new Paint();
                                            paintLine.setStrokeWidth(2);
                                            float lineStartX = baseX;
                                            float lineEndX = fontSize[1];
                                            if (rotation == 180) {
                                                lineStartX = baseX + fontSize[1];
                                                lineEndX = baseX;
                                            }
                                            blockCanvas.drawLine(lineStartX, charY + fontSize[0] - 2, lineEndX, charY + fontSize[0] - 2, paintLine);
                                        }
                                        charOffset += fontSize[0];
                                    }
                                    // save and restore bracket the rotate and translate, so the
                                    // next line starts from the unrotated, scaled block canvas.
                                    blockCanvas.restore();
                                    textPaint.setTextAlign(align);

                                    posY += rect.height();
                                }
                            }

                        } catch (Exception ex) {
                            // A failure while drawing text only logs; the partly drawn block is
                            // still placed on the page.
                            System.out.println("重写文本至图片异常，原因：" + ex.toString());
                        }
                    }

                    //重写线框
                    if (layouter.getViewType().toString().endsWith("line")) {
                        //线或者矩形线框重绘
                        try {
                            //线宽取决于layouter.getLineWidth()
                            Paint paintLine = new Paint();
                            // Any view type whose enum name ends in "line" is stroked here;
                            // rectangle_line gets an outline, every other such type one horizontal
                            // stroke at y = s across the block width.
                            paintLine.setStrokeWidth(layouter.getLineWidth());
                            paintLine.setAntiAlias(true);
                            paintLine.setStyle(Paint.Style.STROKE);
                            //线宽的一半
                            float s = layouter.getLineWidth() / 2;
                            // s is half the stroke width and insets the path so the stroke stays
                            // inside the block; e.g. width 100, height 50 and line width 4 give s
                            // = 2, xLength 98 and yLength 48.
                            int xLength = ixvodorPrinterManager.getInstance().MathFloat(viewWidth - s);
                            int yLength = ixvodorPrinterManager.getInstance().MathFloat(layouter.getHeight() + s - 2 * s);
                            Path lienPath = new Path();
                            if (layouter.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                // The outline starts at x = 0 on the top edge and ends at (s, s),
                                // where the left side meets the top.
                                lienPath.moveTo(0, s);
                                lienPath.lineTo(xLength, s);
                                lienPath.lineTo(xLength, yLength);
                                lienPath.lineTo(0 + s, yLength);
                                lienPath.lineTo(0 + s, s);
                            } else {
                                lienPath.moveTo(0, s);
                                lienPath.lineTo(blockWidth - 0, s);
                            }
                            blockCanvas.drawPath(lienPath, paintLine);
                        } catch (Exception ex) {
                            // A failed stroke only logs, and the block is still placed.
                            System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                        }
                    }

                    //重写图片
                    if (layouter.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        boolean isReDrawError = false;
                        //图形绘制
                        Paint paintForImage = new Paint();
                        paintForImage.setStrokeWidth(1);
                        paintForImage.setAntiAlias(true);
                        paintForImage.setStyle(Paint.Style.FILL);
                        // Images are drawn from a mutable ARGB copy that is recycled in finally,
                        // so the layouter's own bitmap is left in place; a missing source skips
                        // the block.
                        if (layouter.getBitmap() == null) {
                            //原图不存在时跳过该块
                            continue;
                        }
                        Bitmap bit = layouter.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (bit == null) {
                            continue;
                        } else {
                            try {
                                //重绘图型
                                Matrix m = new Matrix();
                                // The copy is shrunk by 1/imageScaleMultiple and centred; e.g. a
                                // 300-pixel-wide copy with multiple 3 in a 120-pixel block is
                                // drawn 100 wide with balaceWidth (120 - 100) / 2 = 10.
                                m.postScale(1F / layouter.getImageScaleMultiple(), 1F / layouter.getImageScaleMultiple()); //长和宽放大缩小的比例
                                float balaceWidth = (blockWidth - bit.getWidth() / layouter.getImageScaleMultiple()) / 2F;
                                float balaceHeight = (blockHeight - bit.getHeight() / layouter.getImageScaleMultiple()) / 2F;
                                m.postTranslate(balaceWidth, balaceHeight); //移动到中间
                                blockCanvas.drawBitmap(bit, m, paintForImage);
                                m.postTranslate(-balaceWidth, -balaceHeight);
                            } catch (Exception ex) {
                                System.out.println("重写图像至图片异常，原因：" + ex.toString());
                                isReDrawError = true;
                            } finally {
                                if (!bit.isRecycled()) {
                                    bit.recycle();
                                }
                            }
                        }
                        // A drawing failure skips placing this image block.
                        if (isReDrawError) {
                            continue;
                        }
                    }
                } else {
                    continue;
                }

                //组合到画布上,根据块上角度进行一个角度的旋转
                matrix = new Matrix();
                // The block is turned by its own angle about its centre; createBitmap returns the
                // bounding box of the turned image, so a 90-degree turn swaps width and height.
                matrix.setRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                Bitmap copyBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,false);

                //修复rect的最新位置
                rect = new Rect(0, 0, canvasWidth, canvasHeight);
                // paintRect is where the turned block would land on the unrotated canvas.
                int newLeft = canvasLeft + copyBitmap.getWidth();
                int newTop = canvasTop + copyBitmap.getHeight();
                paintRect = new Rect(canvasLeft, canvasTop, newLeft, newTop);
                // The overlap of the block with the canvas is cut out of the block below; e.g.
                // canvasLeft -10 with width 50 gives drawRect 0 to 40 and a crop starting 10
                // pixels into the block.
                Rect drawRect = getNewBlockRect(rect, paintRect);

                // A block lying wholly outside the canvas gives an empty overlap and is dropped.
                if (drawRect.isEmpty()) {
                    if (!copyBitmap.isRecycled()) {
                        copyBitmap.recycle();
                    }
                    continue;
                }

                //得到最新图片
                Bitmap drawBitMap = Bitmap.createBitmap(copyBitmap,
                        drawRect.left - canvasLeft,
                        drawRect.top - canvasTop,
                        drawRect.width(), drawRect.height(), null, false);
                //资源释放
                if (copyBitmap != null && !copyBitmap.isRecycled()) {
                    copyBitmap.recycle();
                }
                //新建画布为正常方式方便将图形复制到打印页面画布上
                matrix = new Matrix();
                // The visible part is turned by the page rotation so it matches the already
                // rotated bmp.
                matrix.setRotate(ROTATION * 90, drawBitMap.getWidth() / 2, drawBitMap.getHeight() / 2);

                //做完旋转后的完整图片
                Bitmap pageBlockBitmap = Bitmap.createBitmap(drawBitMap, 0, 0, drawBitMap.getWidth(), drawBitMap.getHeight(), matrix,false);
                Point point = new Point(0, 0);
                // Each array is the top-left corner, in rotated page coordinates, of a part whose
                // unrotated corner is the clamped (canvasLeft, canvasTop); clamping to 0 matches
                // the crop, which already starts at the canvas edge. For ROTATION 2 with
                // canvasWidth 304, canvasLeft 20 and a 50-pixel-wide part, x is 304 - 20 - 50 =
                // 234.
                int[] leftTop = {(canvasLeft < 0 ? 0 : canvasLeft), (canvasTop < 0 ? 0 : canvasTop)},//页面未旋转时图形左上角是图形起始点
                topRight = {(canvasTop < 0 ? 0 : canvasTop), canvasWidth - (canvasLeft < 0 ? 0 : canvasLeft) - drawRect.width()},//页面旋转270时图形右上角是图形的起始点
                rightBottom = {canvasWidth - (canvasLeft < 0 ? 0 : canvasLeft) - drawRect.width(), canvasHeight - (canvasTop < 0 ? 0 : canvasTop) - drawRect.height()},//页面旋转180时图形右下角是图形的起始点
                bottomLeft = {canvasHeight - (canvasTop < 0 ? 0 : canvasTop) - drawRect.height(), (canvasLeft < 0 ? 0 : canvasLeft)};//页面旋转90时图形左下角是图形的起始点
                // ROTATION values other than 1, 2 and 3 use the unrotated corner.
                switch (ROTATION) {
                    default:
                        //不需要做任何处理
                        point.x = leftTop[0];
                        point.y = leftTop[1];
                        break;
                    case 1:
                        //旋转90
                        point.x = bottomLeft[0];
                        point.y = bottomLeft[1];
                        break;
                    case 2:
                        //旋转180
                        point.x = rightBottom[0];
                        point.y = rightBottom[1];
                        break;
                    case 3:
                        //旋转270
                        point.x = topRight[0];
                        point.y = topRight[1];
                        break;
                }

                // Negative results are clamped so no block starts left of or above the page.
                if (point.x < 0)
                    point.x = 0;
                if (point.y < 0)
                    point.y = 0;
                canvas.drawBitmap(pageBlockBitmap, point.x, point.y, null);
                // saveDebugImage receives each placed block under a 1-based name.
                ixvodorPrinterManager.getInstance().saveDebugImage(pageBlockBitmap,"block_"+(i+1));

                //资源释放
                if (!pageBlockBitmap.isRecycled()) {
                    pageBlockBitmap.recycle();
                }
            }

            //创建打印页面图片
            Bitmap pageBitmap = Bitmap.createBitmap(W_PX_DEFAULT, bmp.getHeight(), Bitmap.Config.ARGB_8888);
            // The page bitmap is exactly the head width, DRAW_WIDTH_BYTE * 8 pixels, and as tall
            // as the rotated canvas.
            Canvas pageCanvas = new Canvas(pageBitmap);
            pageCanvas.drawColor(Color.TRANSPARENT);
            pageCanvas.setDrawFilter(paintFlagsDrawFilter);

            //绘制准备好的块到页面上
            float deltaX=(pageBitmap.getWidth() - bmp.getWidth()) / 2;
            // deltaX is computed in integers before it becomes a float; a narrower canvas is
            // centred, e.g. 304 on a 384 head gives 40, and a wider one loses deltaX pixels on
            // each side, e.g. 400 on 384 copies columns 8 to 392.
            if(deltaX>=0) {
                pageCanvas.drawBitmap(bmp, deltaX, 0, null);
            }else
            {
                //图片有出界时处理画布绘制
                deltaX = Math.abs(deltaX);
                Rect srcRect = new Rect((int)deltaX,0,bmp.getWidth()-(int)deltaX,pageBitmap.getHeight());
                Rect dstRect = new Rect(0,0,pageBitmap.getWidth(),pageBitmap.getHeight());
                pageCanvas.drawBitmap(bmp,srcRect,dstRect,null);
            }


            //资源释放
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }

            // Only one page is added here; the loop below handles the list in general.
            pageBitmaps.add(pageBitmap);

            //将页面图片转换为点阵数据
            for (int index = 0; index < pageBitmaps.size(); index++) {
                Bitmap srcImg = pageBitmaps.get(index);
                ixvodorPrinterManager.getInstance().saveDebugImage(srcImg,"label_"+(index+1));
                //切块
                int nWidthBits = 0;
                int imageWidth = 0, imageHeight = 0;

                //计算打印单张图片最大宽度与高度
                imageWidth =srcImg.getWidth()>W_PX_DEFAULT?W_PX_DEFAULT:srcImg.getWidth();
                // Width is capped at the head width and height at pageHeight, which equals the
                // page height in both rotation branches.
                imageHeight =srcImg.getHeight()>pageHeight?pageHeight:srcImg.getHeight();

                // nWidth is the number of bytes per row, with a partial byte rounded up.
                int nWidth = imageWidth / 8;
                //不够8位按8位算
                if (imageWidth % 8 > 0)
                    nWidth++;

                //分段数
                //分段长度应该按照图片实际的宽度值来计算
                int SUBSECTION_LENGTH = 4096 / nWidth;
                // SUBSECTION_LENGTH is the number of rows that fit in 4096 bytes; e.g. a 384-pixel
                // width gives nWidth 48 and 85 rows per segment, so 200 rows make 3 segments, the
                // last holding 200 - 170 = 30 rows. An nWidth above 4096 makes it 0, the division
                // throws and the method returns null.
                int section = imageHeight / SUBSECTION_LENGTH;
                if (imageHeight % SUBSECTION_LENGTH > 0)
                    section++;

                for (int x = 0; x < section; x++) {
                    int HEIGHT = SUBSECTION_LENGTH;
                    if (x == section - 1)
                        HEIGHT = imageHeight - (x * SUBSECTION_LENGTH);

                    // Each segment is copied out of the page at row offset Top, which is also
                    // recorded on its helper.
                    int Top = x * SUBSECTION_LENGTH;
                    Bitmap b = Bitmap.createBitmap(srcImg, 0, Top, imageWidth, HEIGHT);
                    int w = b.getWidth();
                    int h = b.getHeight();
                    byte[] data = new byte[nWidth * h];

                    int[] pixels = new int[w * h];
                    b.getPixels(pixels, 0, w, 0, 0, w, b.getHeight());//根据图片宽高，获取所有的像素点
                    // dotConvertValue is the per-channel threshold read from
                    // ixvodorPrinterManager.
                    int convertValue = ixvodorPrinterManager.dotConvertValue;//获取灰度阈值
                    for (int row = 0; row < h; row++) {

                        // A fresh builder per row keeps bytes from spanning rows; it gathers bits
                        // leftmost pixel first, so that pixel becomes the byte's most significant
                        // bit.
                        StringBuilder builder = new StringBuilder();
                        for (int col = 0; col < w; col++) {
                            int pixelIndex = row * w + col;
                            //防止数组越界
                            if (pixelIndex > pixels.length) {
                                break;
                            }
                            //按阈值对RGB各通道二值化，保留透明度
                            int pixel = pixels[pixelIndex];
                            // Each RGB channel becomes 0 or 255 by the threshold while alpha is
                            // kept, so only opaque white (-1) and fully transparent black (0) give
                            // a 0 bit; opaque black, or any partly transparent pixel, gives 1.
                            int red = ((pixel & 0xff0000) >> 16) >= convertValue ? 255 : 0;
                            int green = ((pixel & 0xff00) >> 8) >= convertValue ? 255 : 0;
                            int blue = (pixel & 0xff) >= convertValue ? 255 : 0;
                            int binaryPixel = (pixel & 0xff000000) | red << 16 | green << 8 | blue;
                            //完全透明的黑色或不透明的白色记为0，其余记为1
                            builder.append(binaryPixel != 0 && binaryPixel != -1 ? "1" : "0");
                            // At the row's last pixel a partial byte is padded with 0 bits on the
                            // right; a 20-pixel row ends with four real bits and four zero bits.
                            if (col == w - 1 && builder.length() < 8) {//最后一个像素点，不满八位的按照8位处理
                                int lengthFix = 8 - builder.length();
                                for (int i = 0; i < lengthFix; i++) {
                                    builder.append("0");
                                }
                            }
                            String str = builder.toString();
                            if (str.length() == 8) {//如果长度恰恰好有8位
                                int bt = Integer.parseInt(str, 2); //将字符串当成二进制转成整型
                                //根据宽度位，反推 八位字节 位于二维数组的位置
                                nWidthBits = (((col + 7) / 8 * 8 + 1) / 8) - 1;
                                // nWidthBits is the byte index within the row for the byte ending
                                // at col: col 7 gives 0, col 15 gives 1, and the padded last byte
                                // at col 19 gives 2.
                                data[nWidthBits + nWidth * row] = (byte) (bt & 0xff);
                                int currentByteNumb = nWidthBits + nWidth * row;

                                // Bytes are swapped in pairs by their index across the whole
                                // segment: once the odd-indexed byte of a pair is written it
                                // trades places with the one before it, so bytes 0,1,2,3 are
                                // stored as 1,0,3,2. With an odd nWidth a pair spans two rows.
                                if(((currentByteNumb+1) % 2) == 0 ){//每两个字节为一组，写完一组的第二个字节后交换组内两个字节
                                    byte temp = data[currentByteNumb-1];
                                    data[currentByteNumb-1] = data[currentByteNumb];
                                    data[currentByteNumb] = temp;
                                }
                                builder = new StringBuilder();
                            }
                        }
                    }

                    // Each helper describes one segment: the image width in pixels, its row count
                    // and its row offset, with the packed bits LZO1X-compressed.
                    ixvodorPrinterByteArrayHelper byteArrayHelper = new ixvodorPrinterByteArrayHelper();
                    byteArrayHelper.setWidth(imageWidth);
                    byteArrayHelper.setHeight(h);
                    byteArrayHelper.setLeft(0);
                    byteArrayHelper.setTop(Top);
                    byteArrayHelper.setByteArray(LZOUtil.lzo1xCompress(data));
                    byteArrayHelpers.add(byteArrayHelper);
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
                // srcImg is the page bitmap itself, so it is recycled here once all its segments
                // are built.
                if (srcImg != null && !srcImg.isRecycled()) {
                    srcImg.recycle();
                }
            }

            pageBitmaps.clear();
            //资源释放
            if (param.getBackground() != null && !param.getBackground().isRecycled()) {
                // The background belongs to param but is recycled and cleared, so a later call
                // with the same param draws on a plain white canvas.
                param.getBackground().recycle();
                param.setBackground(null);
            }

            // pageBitmap was already recycled as srcImg, so this check leaves it alone.
            if (pageBitmap != null && !pageBitmap.isRecycled()) {
                pageBitmap.recycle();
            }
            return byteArrayHelpers;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
            // null, not an empty list, signals that rendering failed.
            return null;
        }
    }

    //------------------------------------------------------------------以下部分为绘制时所使用方法--------------------------------------------------

    //获取块在模板位置
    private Rect getNewBlockRect(Rect canvasRect, Rect blockRect) {
        // Returns the overlap of blockRect with canvasRect, or 0,0,0,0 when either is empty or
        // they do not meet, since setIntersect leaves resRect unchanged when there is no overlap.
        Rect resRect = new Rect(0, 0, 0, 0);
        try {
            if (canvasRect.isEmpty() || blockRect.isEmpty()) {
                return resRect;
            } else {
                resRect.setIntersect(canvasRect, blockRect);
            }
        } catch (Exception ex) {
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return resRect;
    }

}
