/*
 * Renders a label description into printer dot data. The template is sized from the label
 * dimensions and the horizontal and vertical multiples. Each block (text, image, line or rectangle
 * outline) is drawn on its own bitmap, turned by the block angle, clipped to the template, turned
 * by the print rotation and pasted onto the template. The template is then centred or cropped to
 * the printer's dot width, thresholded to one bit per dot, packed eight dots per byte with byte
 * pairs swapped, split into chunks of about 16384 bytes and LZO1X-compressed into a list of
 * byte-array helpers. getInstance hands out one shared object, getNewBlockRect supplies the
 * clipping, and each call overwrites the static verticalScale and recycles the background bitmap
 * held by the label parameter.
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
 * The instance carries no fields of its own, so the singleton only gives callers a shared entry
 * point; the one piece of shared state is the static verticalScale.
 */
public class CreateWDDotArray {
    /**
     * Overwritten with verticalmultiple at the start of every getDotArrayFromPixelsForWD call, so
     * any reader sees the multiple of the latest call; nothing in this class reads it back.
     */
    public static float verticalScale = 1.4778326f;
    private volatile static CreateWDDotArray instance;
    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * object, and the second check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static CreateWDDotArray getInstance(){
        if (instance == null){
            synchronized (CreateWDDotArray.class){
                if (instance == null){
                    instance=new CreateWDDotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the compressed dot chunks from top to bottom, each tagged with its width, row count
     * and starting row, or null if any step throws. hormultiple scales the printed width,
     * verticalmultiple the printed length, rotation counts quarter turns, and bwehrealignamount is
     * the printer width in bytes.
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForWD (ixvodorPrinterLabelParamHelper param,
                                                                             int template_width,
                                                                             int template_height,
                                                                             int rotation,
                                                                             float hormultiple,
                                                                             float verticalmultiple,
                                                                             int bwehrealignamount) {
        // Every failure below, including createBitmap rejecting a size of zero or less (for
        // example bwehrealignamount of 0), lands in the final catch and turns into a null result.
        try {
            verticalScale = verticalmultiple;
            ArrayList<ixvodorPrinterByteArrayHelper> byteArrayHelpers = new ArrayList<ixvodorPrinterByteArrayHelper>();

            Bitmap templateBitmap;
            ArrayList<Bitmap> bitmapArrayList = new ArrayList<Bitmap>();
            int tempWidth = 0, tempHeight = 0;
            int printHeight = 0;        //旋转后模板高度（打印高度上限）
            int screen_height = 0;      //模板宽度
            int screen_width = 0;       //模板高度
            // Printer width in dots at eight dots per byte; for example 48 bytes give 384 dots,
            // which becomes the width of the final printable bitmap.
            int realWidth = bwehrealignamount * 8;
            //根据打印方向设置宽和高
            if (rotation == 1 || rotation == 3) {
                // For rotation 1 or 3 the template will be turned a quarter, so its height becomes
                // the printed width and takes the horizontal multiple, while its width becomes the
                // printed length.
                tempHeight = ixvodorPrinterManager.getInstance().MathFloat(template_height * hormultiple);
                tempWidth = ixvodorPrinterManager.getInstance().MathFloat(template_width * verticalmultiple);
                // The printed width is padded up to a multiple of 8 so rows fill whole bytes: 203
                // becomes 203 + 8 - 3 = 208, and anything under 8 becomes 8.
                if (tempHeight < 8) {
                    tempHeight = 8;
                } else {
                    if (tempHeight % 8 > 0) {
                        tempHeight = tempHeight + 8 - (tempHeight % 8);
                    }
                }
                // printHeight is the unpadded size along the printed length and later caps the
                // number of rows that are encoded.
                printHeight = tempWidth;

            } else {
                tempWidth = ixvodorPrinterManager.getInstance().MathFloat(template_width * hormultiple);
                tempHeight = ixvodorPrinterManager.getInstance().MathFloat(template_height * verticalmultiple);
                if (tempWidth < 8) {
                    tempWidth = 8;
                } else {
                    if (tempWidth % 8 > 0) {
                        tempWidth = tempWidth + 8 - (tempWidth % 8);
                    }
                }
                printHeight = tempHeight;
            }
            // screen_height holds the unrotated template width and screen_width its height; the
            // background size, the clipping rect and the placement maths all rely on this crossed
            // meaning.
            screen_height = tempWidth;
            screen_width = tempHeight;


            // Shared by the template, the non-text block canvases and the printable canvas to turn
            // on anti-aliasing and bitmap filtering; text canvases skip it so glyph edges stay
            // hard before thresholding.
            PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);      //抗锯齿

            Bitmap mb = null;
            // A supplied background is stretched, without filtering, to the unrotated template
            // size; otherwise a blank ARGB bitmap of that size is used.
            if (param.getBackground() != null){    //背景不为空
                mb = Bitmap.createScaledBitmap(param.getBackground(),screen_height,screen_width,false);
            }else {
                mb = Bitmap.createBitmap(screen_height, screen_width, Bitmap.Config.ARGB_8888);
            }

            //旋转
            Matrix matrix = new Matrix();
            // Turning the unrotated template by rotation quarter turns gives the print-facing
            // canvas; for rotation 0 to 3 its width is then the padded multiple of 8 and its
            // height equals printHeight.
            matrix.setRotate(rotation * 90, mb.getWidth() / 2, mb.getHeight() / 2);
            templateBitmap = Bitmap.createBitmap(mb, 0, 0, mb.getWidth(), mb.getHeight(), matrix, false);

            Canvas templateCanvas = new Canvas(templateBitmap);     //创建画布
            //背景
            if (param.getBackground() == null){    //背景为空
                // Without a background the template starts white, which encodes as blank dots.
                templateCanvas.drawColor(Color.WHITE);
            }else {
                // Drawing transparent in the default source-over mode leaves the scaled background
                // as it is.
                templateCanvas.drawColor(Color.TRANSPARENT);
            }
            templateCanvas.setDrawFilter(setfil);
            //遍历每一个块
            for (int i = 0; i < param.getBlockParamList().size(); i++) {
                //取出单个块对象
                ixvodorPrinterBlockParamHelper paramHelper = (ixvodorPrinterBlockParamHelper) param.getBlockParamList().get(i);
                float left = paramHelper.getLeft();
                float top = paramHelper.getTop();
                float x = paramHelper.getWidth();
                float y = paramHelper.getHeight();
                // The block's own angle in degrees; only exact 0, 90, 180 and 270 sums get the
                // axis handling below, and Java's % keeps the sign of a negative angle.
                float angle = paramHelper.getRotation() % 360;      //块自身角度
                Paint rPaint = paramHelper.getPaint();

                //文本块宽度取块宽与各行文本宽度的最大值
                if(paramHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text)
                {
                    // A text block with no line list is skipped and leaves nothing on the
                    // template.
                    String[] dataArray = paramHelper.getBlockTextParamList();
                    if (dataArray == null){
                        continue;
                    }
                    //循环设置最大的宽
                    float maxWidth = x;
                    // The block is widened to its widest line, taken as element 0 of
                    // getPaintMeasureTextSize, so long lines are not cut at the stored block
                    // width.
                    for (String data : dataArray) {
                        maxWidth = Math.max(maxWidth, ixvodorPrinterManager.getPaintMeasureTextSize(data,paramHelper.isVerticalText(),rPaint)[0]);
                    }
                    //最后设置块宽
                    x = maxWidth;
                }

                //获取宽和高，按照布局方向计算坐标
                int real_width = ixvodorPrinterManager.getInstance().MathFloat(x);
                int real_height = ixvodorPrinterManager.getInstance().MathFloat(y);
                float real_left_top_x = ixvodorPrinterManager.getInstance().MathFloat(left);
                float real_left_top_y = ixvodorPrinterManager.getInstance().MathFloat(top);
                // Layout positions are given in the unrotated template, so on a quarter-turned
                // template the x offset lies along the printed length and takes the vertical
                // multiple, while y takes the horizontal one.
                if (rotation == 1 || rotation == 3) {
                    real_left_top_x = ixvodorPrinterManager.getInstance().MathFloat(real_left_top_x * verticalmultiple);
                    real_left_top_y = ixvodorPrinterManager.getInstance().MathFloat(real_left_top_y * hormultiple);
                }else {
                    real_left_top_x = ixvodorPrinterManager.getInstance().MathFloat(real_left_top_x * hormultiple);
                    real_left_top_y = ixvodorPrinterManager.getInstance().MathFloat(real_left_top_y * verticalmultiple);
                }

                // Block angle plus print rotation decides which printed axis each block side ends
                // up on; angle 90 with rotation 0 and angle 0 with rotation 1 both give 90.
                float totalAngle = (angle + (rotation * 90)) % 360;      //块角度叠加打印方向角度

                //文字、图片、形状的宽和高对调
                int scaled_width, scaled_height;
                // When the block ends up quarter-turned its width runs along the printed length,
                // so width takes the vertical multiple and height the horizontal one; otherwise
                // the pairing is direct.
                if (totalAngle == 90 || totalAngle == 270) {
                    scaled_width = ixvodorPrinterManager.getInstance().MathFloat(real_width * verticalmultiple);
                    scaled_height = ixvodorPrinterManager.getInstance().MathFloat(real_height * hormultiple);
                } else {
                    scaled_width = ixvodorPrinterManager.getInstance().MathFloat(real_width * hormultiple);
                    scaled_height = ixvodorPrinterManager.getInstance().MathFloat(real_height * verticalmultiple);
                }

                // A block that scales to no pixels is skipped, since createBitmap rejects sizes of
                // zero or less.
                if (scaled_width <= 0 || scaled_height <= 0)
                    continue;

                // Each block is drawn alone on a transparent bitmap of its scaled size and only
                // later turned and pasted, so its own rotation does not disturb the rest of the
                // template.
                Bitmap tempHrizontBitmap = Bitmap.createBitmap(scaled_width, scaled_height, Bitmap.Config.ARGB_8888);
                Canvas tempHrizontCanvas = new Canvas(tempHrizontBitmap);     //创建画布
                tempHrizontCanvas.drawColor(Color.TRANSPARENT);

                //缩放
                if (totalAngle == 90 || totalAngle == 270){
                    // The canvas gets the same factors used for the bitmap size, so the drawing
                    // code below works in unscaled block units (real_width by real_height) and
                    // still fills the bitmap.
                    tempHrizontCanvas.scale(verticalmultiple,hormultiple);
                }else {
                    tempHrizontCanvas.scale(hormultiple,verticalmultiple);
                }

                if (paramHelper.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    tempHrizontCanvas.setDrawFilter(setfil);
                }

                //按块类型绘制
                switch (paramHelper.getViewType())    //判断类型
                {
                    case text: {
                        try {
                            if (paramHelper.getBlockTextParamList() == null){
                                continue;
                            }

                            //文本关闭抗锯齿
                            rPaint.setAntiAlias(false);
                            rPaint.setDither(false);
                            // Ascent is negative and descent positive, so subtracting (ascent +
                            // descent) / 2 from the slot centre puts the glyph box in the middle
                            // of the slot.
                            Paint.FontMetrics fontMetrics = rPaint.getFontMetrics();

                            //获取块中文本列表
                            String[] texts = paramHelper.getBlockTextParamList();
                            //计算当前块高度能放的文本最大行数
                            int lineCnt = Math.round(real_height / ixvodorPrinterManager.getPaintMeasureTextSize(texts[0],paramHelper.isVerticalText(),rPaint)[1]);  //计算当前块是否能放下至少1行文本
                            // The count just computed is the block height over the first line's
                            // measured height (element 1), rounded, then kept between 1 and the
                            // number of lines: height 60 over a 20-high line gives 3, dropping to
                            // 2 if only two lines exist. An empty line list throws there and is
                            // caught below.
                            if (lineCnt < 1)
                                lineCnt = 1; //不能放下时做预留，放一行文本
                            //行数不超过文本行数
                            if (lineCnt > paramHelper.getBlockTextParamList().length){
                                lineCnt = paramHelper.getBlockTextParamList().length;
                            }
                            //设置每行文本行高
                            int lineHeight = real_height / lineCnt;
                            //每行文本区域
                            int left1 = 0, right1 = real_width, top1 = 0, bottom1 = lineHeight;
                            // The slot is the block width by lineHeight, which came from integer
                            // division: 61 over 3 lines gives 20, leaving the bottom row unused;
                            // each line reuses this rect and moves down by dy.
                            Rect area = new Rect(left1, top1, right1, bottom1);
                            // baseX is half the slot height and serves as the vertical centre; a
                            // slot of 20 with ascent -15 and descent 5 gives baseY = 10 - (-10) /
                            // 2 = 15.
                            float dx = 0, dy = 0, baseX = area.height() / 2, baseY = 0;

                            //竖直中对齐
                            baseY = (float) (baseX - (fontMetrics.ascent + fontMetrics.descent) / 2);

                            //循环绘制每一行文字文本
                            for (int t = 0; t < lineCnt; t++)
                            {
                                //读出当前行文本
                                String text = paramHelper.getBlockTextParamList()[t];
                                // A null line still counts toward lineCnt but draws nothing, and
                                // because continue skips the dy step at the end, the next line
                                // takes its slot.
                                if (text == null)
                                    continue;

                                //横版文字
                                if (paramHelper.isVerticalText() == false){

                                    //当前行文字横向（含x轴倾斜）水平对齐
                                    if (rPaint.getTextSkewX() != 0){    //文本有x轴倾斜角度时
                                        //获取area高度
                                        float areaHeight = 0, deviaHeight = 0;
                                        // Skewed glyphs lean by slot height times tan(skew), with
                                        // Math.tan reading the skew value as radians; centred or
                                        // right-aligned text is pulled left by half or all of that
                                        // lean.
                                        areaHeight = area.height();
                                        //根据area高度获取倾斜造成的实际偏移
                                        deviaHeight = areaHeight * (float) Math.tan(Math.abs(rPaint.getTextSkewX()));
                                        //计算x值
                                        switch (paramHelper.getPaintTextAlign()) {
                                            case CENTER:
                                                dx = (float) (right1 / 2) - deviaHeight / 2;
                                                break;
                                            case RIGHT:
                                                dx = (float) (right1) - deviaHeight;
                                                break;
                                        }
                                    }else{  //没有倾斜度时
                                        //计算x值
                                        switch (paramHelper.getPaintTextAlign()) {
                                            // dx is an anchor for the paint's own alignment: half
                                            // the width for CENTER (integer division, so 101 gives
                                            // 50), the full width for RIGHT, and for LEFT it stays
                                            // at 0 from the reset at the end of the loop.
                                            case CENTER:
                                                dx = (float) (right1 / 2);
                                                break;
                                            case RIGHT:
                                                dx = (float) (right1);
                                                break;
                                        }
                                    }

                                    //横版绘制文字
                                    tempHrizontCanvas.drawText(text, dx, dy + baseY, rPaint);
                                    // The underline is a 2-pixel stroke 2 rows above the bottom of
                                    // the current slot, starting at the left edge of the aligned
                                    // text: dx minus half the measured width for CENTER, minus all
                                    // of it for RIGHT.
                                    if (paramHelper.getPaintTextUnderLine()) {
                                        Paint temPaint = new Paint();
                                        temPaint.setStrokeWidth(2.0f);
                                        float underLineY = area.height() + dy - 2.0f;

                                        float endX = dx;
                                        switch (paramHelper.getPaintTextAlign()) {
                                            case CENTER:
                                                endX = dx - ( (float) rPaint.measureText(text) / 2.0f);
                                                break;
                                            case RIGHT:
                                                endX = dx - ( (float) rPaint.measureText(text));
                                                break;
                                            default:
                                                endX = dx;
                                                break;
                                        }

                                        tempHrizontCanvas.drawLine(endX, underLineY,
                                                endX + ( (float) rPaint.measureText(text)), underLineY, temPaint);
                                    }
                                }else{//竖版文字
                                    // Vertical lines are laid out with the paint forced to LEFT;
                                    // for CENTER or RIGHT, finalY shifts the start by the leftover
                                    // width, so width 100 and text 60 give 20 for CENTER and 40
                                    // for RIGHT.
                                    float initialX = 0, finalY = 0;
                                    //当前竖版文本的排列位置（上下）
                                    Paint.Align textAlign = paramHelper.getPaintTextAlign();
                                    if (textAlign != Paint.Align.LEFT) {
                                        rPaint.setTextAlign(Paint.Align.LEFT);
                                        if (textAlign == Paint.Align.CENTER) {
                                            finalY = (right1 - (ixvodorPrinterManager.getPaintMeasureTextSize(text,paramHelper.isVerticalText(), rPaint)[0]) ) / 2;
                                        } else {
                                            finalY = right1 - (ixvodorPrinterManager.getPaintMeasureTextSize(text,paramHelper.isVerticalText(), rPaint)[0]);
                                        }
                                    }
                                    //逆时针旋转90度重绘
                                    tempHrizontCanvas.save();
                                    //绕initialX，dy逆时针旋转90度
                                    tempHrizontCanvas.rotate(-90, initialX, dy);
                                    // Together with the rotate about (0, dy), this maps a point
                                    // (lx, ly) to (ly + finalY - dy, dy + area.height() - lx), so
                                    // each character is drawn a quarter turn counterclockwise,
                                    // rising from the bottom of the slot, and later characters
                                    // move right by their measured size.
                                    tempHrizontCanvas.translate(-area.height(), finalY);
                                    float length = 0;
                                    for (int l = 0; l < text.length(); l++) {
                                        char word = text.charAt(l);
                                        // Element 0 of the per-character measure is the step along
                                        // the line and element 1 the extent across it; baseY is
                                        // re-centred on each character's own step.
                                        float[] wordHeightWidth = ixvodorPrinterManager.getPaintMeasureFontSize(word, paramHelper.isVerticalText(), rPaint);
                                        //计算偏离量
                                        baseY = (float) (wordHeightWidth[0] / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2);
                                        float wordTop = dy + length;
                                        //重绘text
                                        tempHrizontCanvas.drawText(String.valueOf(word), dx, wordTop + baseY, rPaint);
                                        if (paramHelper.getPaintTextUnderLine()){
                                            Paint tempPaint=new Paint();
                                            tempPaint.setStrokeWidth(2.0f);
                                            float textStartX = dx, textEndX = dx + wordHeightWidth[1];
                                            // For a block angle of 180 the underline runs from the
                                            // far end back to dx, covering the same span.
                                            if (angle==180) {
                                                textStartX = dx + wordHeightWidth[1];
                                                textEndX = dx;
                                            }
                                            tempHrizontCanvas.drawLine(textStartX, wordTop + wordHeightWidth[0] - 2.0f,
                                                    textEndX, wordTop + wordHeightWidth[0] - 2.0f, tempPaint);
                                        }
                                        length += wordHeightWidth[0];
                                    }
                                    //单行文本绘制结束
                                    tempHrizontCanvas.restore();
                                    // The alignment forced to LEFT above is set back to the
                                    // block's alignment before the next line.
                                    rPaint.setTextAlign(paramHelper.getPaintTextAlign());     //恢复对齐方式
                                }
                                // Each finished line resets dx and moves dy down one slot, so the
                                // next line lands below it.
                                dx = 0;
                                dy += area.height();
                            }

                        } catch (Exception e) {
                            // A drawing failure is only printed; the block still goes on to be
                            // turned and pasted with whatever was drawn before the error.
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                        break;
                    }
                    case image:
                    {
                        //画图片
                        Paint temPaint=new Paint();
                        temPaint.setStrokeWidth(1.0f);
                        temPaint.setAntiAlias(true);
                        temPaint.setStyle(Paint.Style.FILL);
                        // Image blocks without a bitmap are skipped and leave nothing on the
                        // template.
                        if (paramHelper.getBitmap() == null){
                            continue;
                        }
                        // Drawing uses a mutable ARGB_8888 copy, which the finally block recycles,
                        // leaving the helper's own bitmap alone in this method.
                        Bitmap bitmapCopy = paramHelper.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (bitmapCopy == null){
                            continue;
                        }
                        try {
                            Matrix matrix1 = new Matrix();
                            // The image is shrunk by imageScaleMultiple and centred in unscaled
                            // block units: a 100-wide block with a 300-wide image and multiple 2
                            // gives 150 and offsetX = (100 - 150) / 2 = -25, so 25 units hang over
                            // each side and fall outside the bitmap.
                            matrix1.postScale(1f / paramHelper.getImageScaleMultiple(), 1f / paramHelper.getImageScaleMultiple()); // 长和宽放大缩小的比例
                            float offsetX = (real_width - (float)bitmapCopy.getWidth() / paramHelper.getImageScaleMultiple()) / 2;
                            float offsetY = (real_height - (float)bitmapCopy.getHeight() / paramHelper.getImageScaleMultiple()) / 2;//偏移
                            matrix1.postTranslate(offsetX,offsetY);
                            tempHrizontCanvas.drawBitmap(bitmapCopy, matrix1, temPaint);
                            matrix1.postTranslate(-offsetX,-offsetY);

                        } catch (Exception e) {
                            // On failure the finally block still recycles the copy before continue
                            // skips pasting this block.
                            System.out.println("重写图像至图片异常，原因：" + e.toString());
                            //绘制失败的图片块不再绘制到模板
                            continue;
                        }finally {
                            //释放bitmapCopy
                            if (!bitmapCopy.isRecycled()){
                                bitmapCopy.recycle();
                                bitmapCopy = null;
                            }
                        }
                        break;
                    }
                    default:
                    {
                        //线条、线框
                        if (paramHelper.getViewType().toString().endsWith("line")) {
                            // Reached by every view type other than text and image, but only names
                            // ending in "line" draw here; any other type is pasted as a fully
                            // transparent bitmap.
                            try {
                                Paint linePaint = new Paint();
                                linePaint.setStrokeWidth(paramHelper.getLineWidth());
                                linePaint.setAntiAlias(true);
                                linePaint.setStyle(Paint.Style.STROKE);
                                float halfLineWidth = paramHelper.getLineWidth() / 2.0f;
                                Path path = new Path();
                                // The outline is inset by half the stroke because strokes are
                                // centred on the path: width 4 on a 100 by 50 block runs from
                                // (0,2) to (98,2), (98,48), (2,48) and (2,2) before MathFloat, so
                                // the outer edges meet the block bounds.
                                if (paramHelper.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                    int lineRight = ixvodorPrinterManager.getInstance().MathFloat(x + 0.0f - halfLineWidth);
                                    int lineBottom = ixvodorPrinterManager.getInstance().MathFloat(y + halfLineWidth - halfLineWidth * 2.0f);
                                    path.moveTo(0.0f, halfLineWidth);
                                    path.lineTo(lineRight, halfLineWidth);
                                    path.lineTo(lineRight, lineBottom);
                                    path.lineTo(halfLineWidth + 0.0f, lineBottom);
                                    path.lineTo(halfLineWidth + 0.0f, halfLineWidth);
                                } else {
                                    // Other line types are one horizontal stroke across the block
                                    // width, placed half a stroke below the top so its upper edge
                                    // is not cut off.
                                    path.moveTo(0.0f, halfLineWidth);
                                    path.lineTo(real_width + 0.0f, halfLineWidth);
                                }
                                tempHrizontCanvas.drawPath(path, linePaint);
                            } catch (Exception e) {
                                System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                            }
                        }
                        break;
                    }
                }

                Matrix bitmapMatrix = new Matrix();
                // The block is turned by its own angle about its centre; createBitmap sizes the
                // result to the turned bounds, so a 90 or 270 turn swaps width and height.
                bitmapMatrix.setRotate(angle, tempHrizontBitmap.getWidth() / 2, tempHrizontBitmap.getHeight() / 2);
                Bitmap afterRotationBitmap = Bitmap.createBitmap(tempHrizontBitmap, 0, 0, tempHrizontBitmap.getWidth(), tempHrizontBitmap.getHeight(), bitmapMatrix, false);
                //以模板为区域
                Rect mRect = new Rect(0, 0, screen_height, screen_width);
                // The turned block sits at its scaled top-left inside mRect, the unrotated
                // template frame, where it is clipped.
                Rect componentRect = new Rect((int) real_left_top_x, (int) real_left_top_y,
                        (int) real_left_top_x + afterRotationBitmap.getWidth(),
                        (int) real_left_top_y + afterRotationBitmap.getHeight());

                //调整后的块在模板的区域
                Rect interRect = getNewBlockRect(mRect, componentRect);
                // An empty intersection means the block lies wholly outside the template and
                // nothing is pasted. Otherwise the crop is taken relative to the block's origin,
                // so a block at x = -10 keeps columns from 10 onward.
                if (!interRect.isEmpty()) {
                    //画布为block在模板中的区域
                    Bitmap afterCutOutBitmap = Bitmap.createBitmap(afterRotationBitmap, interRect.left - (int) real_left_top_x,
                            interRect.top - (int) real_left_top_y, interRect.width(), interRect.height(), null, false);
                    if (afterRotationBitmap != null && !afterRotationBitmap.isRecycled()) {
                        afterRotationBitmap.recycle();
                        afterRotationBitmap = null;
                    }
                    Matrix tempMatrix = new Matrix();
                    // The clipped piece is turned by the print rotation, as the template was, so
                    // its contents face the same way.
                    tempMatrix.setRotate(rotation * 90, afterCutOutBitmap.getWidth() / 2, afterCutOutBitmap.getHeight() / 2);
                    afterCutOutBitmap = Bitmap.createBitmap(afterCutOutBitmap, 0, 0, afterCutOutBitmap.getWidth(), afterCutOutBitmap.getHeight(), tempMatrix, false);

                    // With x0, y0 the clamped offsets, w, h the clipped size, W = screen_height
                    // and H = screen_width, the candidate corners are (x0, y0), (y0, W - x0 - w),
                    // (W - x0 - w, H - y0 - h) and (H - y0 - h, x0); set 3 serves rotation 1 and
                    // set 1 serves rotation 3, the clockwise quarter turns.
                    int leftTopX0 = (int) real_left_top_x < 0 ? 0 : (int) real_left_top_x;
                    int leftTopY0 = (int) real_left_top_y < 0 ? 0 : (int) real_left_top_y;
                    int leftTopX1 = (int) real_left_top_y < 0 ? 0 : (int) real_left_top_y, leftTopY1 = screen_height - ((int) real_left_top_x < 0 ? 0 : (int) real_left_top_x) - interRect.width();
                    int leftTopX2 = screen_height - ((int) real_left_top_x < 0 ? 0 : (int) real_left_top_x) - interRect.width(), leftTopY2 = screen_width - ((int) real_left_top_y < 0 ? 0 : (int) real_left_top_y) - interRect.height();
                    int leftTopX3 = screen_width - ((int) real_left_top_y < 0 ? 0 : (int) real_left_top_y) - interRect.height(), leftTopY3 = (int) real_left_top_x < 0 ? 0 : (int) real_left_top_x;

                    int leftTopX, leftTopY;
                    Point pointLeftTop = new Point(0, 0);
                    // With W = 400 and H = 240, rotation 1 moves a piece clipped at (50, 30) with
                    // size 100 by 40 to (240 - 30 - 40, 50) = (170, 50). Any rotation value other
                    // than 1 to 3 uses the unturned corner.
                    switch (rotation) {
                        default:
                            leftTopX = leftTopX0;
                            leftTopY = leftTopY0;
                            pointLeftTop.x = leftTopX;
                            pointLeftTop.y = leftTopY;
                            break;
                        case 1:
                            leftTopX = leftTopX3;
                            leftTopY = leftTopY3;
                            pointLeftTop.x = leftTopX;
                            pointLeftTop.y = leftTopY;
                            break;
                        case 2:
                            leftTopX = leftTopX2;
                            leftTopY = leftTopY2;
                            pointLeftTop.x = leftTopX;
                            pointLeftTop.y = leftTopY;
                            break;
                        case 3:
                            leftTopX = leftTopX1;
                            leftTopY = leftTopY1;
                            pointLeftTop.x = leftTopX;
                            pointLeftTop.y = leftTopY;
                            break;
                    }

                    // Negative results are pulled back to 0 so the piece starts inside the
                    // template.
                    if (pointLeftTop.x < 0)
                        pointLeftTop.x = 0;
                    if (pointLeftTop.y < 0)
                        pointLeftTop.y = 0;

                    //将块绘制到模板
                    templateCanvas.drawBitmap(afterCutOutBitmap, pointLeftTop.x, pointLeftTop.y, null);
                    // saveDebugImage receives each pasted piece named block_ plus its 1-based
                    // index in the block list.
                    ixvodorPrinterManager.getInstance().saveDebugImage(afterCutOutBitmap,"block_"+(i+1));
                    //释放afterCutOutBitmap
                    if (!afterCutOutBitmap.isRecycled()){
                        afterCutOutBitmap.recycle();
                        afterCutOutBitmap = null;
                    }
                } else {
                    //块不在模板区域内，释放afterRotationBitmap
                    if (!afterRotationBitmap.isRecycled()) {
                        afterRotationBitmap.recycle();
                        afterRotationBitmap = null;
                    }
                }
            }
            //根据实际宽度生成打印位图(居中)
            int priHeight = templateBitmap.getHeight();
            // The printable bitmap is the printer width wide and as tall as the turned template.
            Bitmap printableBitmap = Bitmap.createBitmap(realWidth, priHeight, Bitmap.Config.ARGB_8888);  //最终全部绘制到函数中的画布
            Canvas printableCanvas = new Canvas(printableBitmap);
            printableCanvas.drawColor(Color.TRANSPARENT);
            printableCanvas.setDrawFilter(setfil);
            // Both widths are multiples of 8, so the difference splits evenly: a 352-wide template
            // on 384 dots sits 16 in from each side, while a 400-wide one loses 8 columns per side
            // through a src-to-dest copy of equal widths, so nothing is rescaled.
            int offset = (printableBitmap.getWidth() - templateBitmap.getWidth()) / 2;
            if (offset >= 0) {
                printableCanvas.drawBitmap(templateBitmap, offset, 0.0F, null);
            }
            else {
                int PicWidthCut = Math.abs(offset);
                Rect src = new Rect(PicWidthCut, 0, templateBitmap.getWidth() - PicWidthCut, printableBitmap.getHeight());
                Rect dest = new Rect(0, 0, printableBitmap.getWidth(), printableBitmap.getHeight());
                printableCanvas.drawBitmap(templateBitmap, src, dest, null);
            }

            if(templateBitmap != null && !templateBitmap.isRecycled()){
                templateBitmap.recycle();
                templateBitmap = null;
            }

            // Only the printable bitmap goes into the list, so the loop below runs once.
            bitmapArrayList.add(printableBitmap);

            for (int a = 0; a < bitmapArrayList.size(); a++)
            {
                Bitmap bitmap = (Bitmap) bitmapArrayList.get(a);
                ixvodorPrinterManager.getInstance().saveDebugImage(bitmap,"label_"+(a+1));
                // bw and bh are the printable size capped at the printer width and printHeight;
                // here they match realWidth and the template height.
                int bw = 0;
                if (bitmap.getWidth() > realWidth)
                    bw = realWidth;
                else
                    bw = bitmap.getWidth();
                int bh = 0;
                if (bitmap.getHeight() > printHeight)
                    bh = printHeight;
                else
                    bh = bitmap.getHeight();

                // currentRank is bytes per row, rounded up: 384 dots give 48, and 10 dots give 2.
                int currentRank = 0;
                if (bw % 8 > 0)     //每8个点位图转换为1个字节
                    currentRank = bw / 8 + 1;
                else
                    currentRank = bw / 8;

                // Rows per chunk keep each uncompressed chunk near 16384 bytes: 16384 / 48 is
                // about 341.3 before MathFloat, and 1000 rows at 341 per chunk give a count of 3.
                int currentLineNum = ixvodorPrinterManager.getInstance().MathFloat(16384.0f / currentRank);
                int count = bh / currentLineNum;//得到打印次数(循环次数)
                if (bh % currentLineNum > 0)
                    count++;

                for (int c = 0; c < count; c++)       //每次循环，需要计算位图数据
                {
                    int currentCount = currentLineNum;

                    // The last chunk takes the leftover rows: 1000 - 2 * 341 = 318.
                    if (c == count - 1)
                        currentCount = bh - (c * currentLineNum);

                    // Each chunk is cut from the printable bitmap at row c * currentLineNum across
                    // the full width.
                    Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, c * currentLineNum, bw, currentCount);       //位图分割生成单次打印的小位图

                    //实际传递的字节数据
                    byte[] byteArray = new byte[currentRank * currentCount];
                    // pix1 holds the chunk's ARGB pixels row by row with stride bw, so pixel (l,
                    // j) sits at l + j * bw.
                    int[] pix1 = new int[bw * currentCount];    //获取1次打印所需像素数组
                    tempBitmap.getPixels(pix1, 0, bw, 0, 0, bw, tempBitmap.getHeight());
                    //二值转换法（设置打印灰度值）
                    int dotConvertValue = ixvodorPrinterManager.dotConvertValue;

                    int r = 0, g = 0, b = 0;
                    int index = 0, sudoI = 0;
                    String zeroOrOne = "";
                    for (int j = 0; j < currentCount; j++)
                    {
                        zeroOrOne="";
                        for (int l = 0; l < bw; l++) {
                            index = l + j * bw;
                            if(index > pix1.length)
                                break;
                            // Each colour channel is thresholded against dotConvertValue to 0 or
                            // 255 while the alpha byte is kept; the signed >> 24 and later << 24
                            // restore the same top byte.
                            int at = (pix1[index] & 0xff000000) >> 24;   //A值不影响
                            r = (pix1[index] & 0xff0000) >> 16;
                            g = (pix1[index] & 0xff00) >> 8;
                            b = pix1[index] & 0xff;
                            if (r >= dotConvertValue)
                                r = 255;      //白色
                            else
                                r = 0;        //黑色
                            if (g >= dotConvertValue)
                                g = 255;
                            else
                                g = 0;
                            if (b >= dotConvertValue)
                                b = 255;
                            else
                                b = 0;

                            int color = at << 24;
                            color = color | r << 16;
                            color = color | g << 8;
                            color = color | b;

                            // Only fully transparent black and opaque white give 0, a blank dot;
                            // every other result, such as opaque black or any partly transparent
                            // pixel, gives 1.
                            if (color == 0 || color == 0xffffffff) {
                                zeroOrOne += "0";
                            } else {
                                zeroOrOne += "1";
                            }

                            //补齐一个byte
                            if (l == bw - 1 && zeroOrOne.length() < 8){
                                // A row whose width is not a multiple of 8 gets its last byte
                                // padded with zero bits on the right: 10 dots give one full byte,
                                // then 2 bits plus 6 padding zeros.
                                int length = zeroOrOne.length();
                                int leftBit = 8 - length;
                                for (int i1 = 0; i1 < leftBit; i1++) {
                                    zeroOrOne = zeroOrOne + "0";
                                }
                            }

                            if (zeroOrOne.length() == 8) {
                                // Each group of 8 is parsed as binary with the first dot in the
                                // high bit. Its index is the byte's slot in the row, ceil((l + 1)
                                // / 8) - 1, plus j * currentRank; l = 15 in row 0 gives slot 1.
                                int temp = Integer.parseInt(zeroOrOne, 2);

                                //计算字节位置，每两个字节交换顺序
                                sudoI = (((l + 7) / 8 * 8 + 1) / 8) - 1 + j * currentRank;
                                byteArray[sudoI] = (byte) (temp & 0xFF);
                                // Each odd slot is swapped with the slot before it, so row bytes
                                // A, B, C, D are stored as B, A, D, C. Parity counts from the
                                // chunk start, so with an odd currentRank one pair spans the end
                                // of a row and the first byte of the next, and a final unpaired
                                // byte stays put.
                                if ((sudoI + 1) % 2 == 0) {
                                    int tempByte=byteArray[sudoI-1];
                                    byteArray[sudoI-1]=byteArray[sudoI];
                                    byteArray[sudoI]=(byte)tempByte;
                                }

                                zeroOrOne = "";
                            }
                        }
                    }
                    // Each chunk records its dot width, row count and starting row; left is always
                    // 0 because chunks span the full width.
                    ixvodorPrinterByteArrayHelper byteArrayHelper = new ixvodorPrinterByteArrayHelper();
                    byteArrayHelper.setWidth(bw);
                    byteArrayHelper.setHeight(currentCount);
                    byteArrayHelper.setLeft(0);
                    byteArrayHelper.setTop(c * currentLineNum);
                    // Only the LZO1X-compressed bytes are kept; the uncompressed length was
                    // currentRank * currentCount.
                    byteArrayHelper.setByteArray(LZOUtil.lzo1xCompress(byteArray));

                    byteArrayHelpers.add(byteArrayHelper);

                    //释放tempBitmap
                    if (!tempBitmap.isRecycled()){
                        tempBitmap.recycle();
                        tempBitmap = null;
                    }
                }
                //释放位图
                if (!bitmap.isRecycled()){
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            // The list is cleared once its bitmap is recycled, so the printableBitmap check below
            // finds that bitmap already recycled.
            bitmapArrayList.clear();

            //释放背景色图
            if (param.getBackground() != null){    //背景不为空
                // The caller's background bitmap is recycled and cleared on param, so param cannot
                // supply it to a later call.
                if (!param.getBackground().isRecycled()) {
                    param.getBackground().recycle();
                    param.setBackground(null);
                }
            }


            //释放printableBitmap
            if (printableBitmap != null && !printableBitmap.isRecycled()){
                printableBitmap.recycle();
                printableBitmap = null;
            }

            return byteArrayHelpers;
        }catch (Exception e ){
            // Any exception is printed and the method falls through to return null, dropping any
            // chunks already built.
            System.out.println("生成块点阵内容异常，原因："+e.toString());
        }

        return null;
    }

    //获取块在模板中的区域
    private Rect getNewBlockRect(Rect rect1, Rect rect2) {
        // Starts empty and stays so on a miss, because setIntersect leaves this rect unchanged
        // when the two rects do not overlap; an empty input also returns it at once.
        Rect rect = new Rect(0, 0, 0, 0);
        try {
            if (rect1.isEmpty() || rect2.isEmpty()) {
                return rect;
            }

            rect.setIntersect(rect1, rect2);
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return rect;
    }

}
