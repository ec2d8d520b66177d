/*
 * Renders content into Android bitmaps: wrapped and aligned text, CODE_128 barcodes, QR codes with
 * an optional centred logo, pictures stretched to an area, filled lines and stroked rectangles.
 * Each public draw method builds an ARGB_8888 bitmap, paints the background colour, draws into it
 * and hands the result to rotateBitmap, which recycles the unrotated bitmap whenever a new one is
 * returned. Text drawing may first shrink the paint's size through initConfig, then breaks lines
 * with split and places baselines from the font-metric map built by caculatTotal under the four
 * string keys. Several methods change the caller's Paint (alignment, typeface, style, stroke
 * width, size), and those changes remain after the call.
 */
package cn.com.ixvodor.extapi.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.UIUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CanvasUtils {

    /**
     * Returns null only when autoWrap is on with a non-zero area and initConfig rejects the input;
     * otherwise text is drawn into an areaWidth by areaHeight bitmap. In shrink or bold format,
     * every line after the first is shifted right by the width of the title prefix that
     * getTieleLength measures from separator or separatorPosition.
     */
    public static Bitmap drawText(String text, TextPaint textPaint, int areaWidth, int areaHeight, int rowSpace, int direction, WwCommon.HorizontalAlignment hAlignment, WwCommon.VerticalAlignment vAlignment, boolean autoWrap, int background, WwCommon.WwTextFormat textFormat, String separator, int separatorPosition, boolean isBold) {
        if (autoWrap && areaWidth != 0 && areaHeight != 0) {
            // initConfig lowers textPaint's size in place until the wrapped lines fit, so the
            // split below and the metrics used for positioning see the reduced size.
            if(initConfig(text, textPaint, areaWidth, areaHeight, rowSpace, textFormat, separator, separatorPosition, isBold) == -1) {
                return null;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(areaWidth, areaHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        List<String> splitStrings = split(text, textPaint, areaWidth, textFormat, separator, separatorPosition, isBold);
        float x = 0f;
        if (hAlignment == WwCommon.HorizontalAlignment.Left) {
            textPaint.setTextAlign(Paint.Align.LEFT);
        } else if (hAlignment == WwCommon.HorizontalAlignment.Center) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Paint.Align.CENTER centres each line on x. The integer division drops the half
            // pixel, so a width of 101 gives x = 50.
            x = areaWidth / 2;
        } else if (hAlignment == WwCommon.HorizontalAlignment.Right) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            x = areaWidth;
        }
        int totalLine = splitStrings.size();
        Map<String, Float> lineYs = caculatTotal(textPaint, totalLine);
        // Any vAlignment not matched below, including null, keeps this Top position.
        float y = lineYs.get(TOTAL) / 2;
        if (vAlignment == WwCommon.VerticalAlignment.Top) {
            y = lineYs.get(TOTAL) / 2;
        } else if (vAlignment == WwCommon.VerticalAlignment.Center) {
            // Integer arithmetic: with areaHeight 100, three lines and rowSpace 4, y = 50 - 2 * 4
            // / 2 = 46.
            y = areaHeight / 2 - (totalLine - 1) * rowSpace / 2;
        } else if (vAlignment == WwCommon.VerticalAlignment.Bottom) {
            y = areaHeight - (totalLine - 1) * rowSpace - lineYs.get(TOTAL) / 2;
        }
        for (int i = 0; i < splitStrings.size(); i++) {
            String str = splitStrings.get(i);
            // Baseline offset of line i from y: OFFSET moved up by one line height for each later
            // line and down by one rowSpace for each earlier line. With ascent -20 and descent 5
            // (line height 25), two lines and Top alignment, y = 25 and OFFSET = 20, so the
            // baselines fall at 20 and 45 + rowSpace.
            float model = lineYs.get(OFFSET) - ((totalLine - i) - 1) * (lineYs.get(BOTTOM) - lineYs.get(TOP)) + i * rowSpace;
            // Continuation lines start after the title width, so they line up under the text that
            // follows the title.
            if (textFormat == WwCommon.WwTextFormat.wwTextFormatShrink && !isBold) {
                if (i == 0) {
                    canvas.drawText(str, x, model + y, textPaint);
                } else {
                    canvas.drawText(str, x + getTieleLength(text, textPaint, separator, separatorPosition), model + y, textPaint);
                }
            } else if(isBold) {
                if(i == 0) {
                    // The first line is drawn bold and later lines are drawn normal. setTypeface
                    // is called on the caller's paint, so the last typeface set here stays on it.
                    textPaint.setTypeface(Typeface.create("黑体",Typeface.BOLD));
                    canvas.drawText(str, x, model + y, textPaint);
                }
                if (i > 0) {
                    // Equal to model minus one line height plus one rowSpace, which places the
                    // later lines in bold mode differently from the plain branch.
                    float boldModel = lineYs.get(OFFSET) - (totalLine - i) * (lineYs.get(BOTTOM) - lineYs.get(TOP)) + (i + 1) * rowSpace;
                    textPaint.setTypeface(Typeface.create("黑体",Typeface.NORMAL));
                    canvas.drawText(str, x + getTieleLength(text, textPaint, separator, separatorPosition), boldModel + y, textPaint);
                }
            } else {
                canvas.drawText(str, x, model + y, textPaint);
            }
        }
        //文本旋转
        return rotateBitmap(bitmap, direction);
    }

    /**
     * Returns -1 for null or empty content, a non-positive area, a null paint or a zero text size.
     * Otherwise it returns the final text height including line spacing. Example: three lines of
     * height 25 with spacing 4 need 83 px, so in an 80 px area the size is lowered by 1 and the
     * text re-split until the text fits.
     */
    private static int initConfig(String content, TextPaint textPaint, int areaWidth, int areaHeight, int lineSpacing, WwCommon.WwTextFormat textFormat, String separator, int separatorPosition, boolean isBold) {
        //最基本的校验条件
        if(content == null || content.length() == 0 || areaHeight <= 0 || areaWidth <= 0 || textPaint == null || textPaint.getTextSize() == 0) {
            return -1;
        }
        float textSize = textPaint.getTextSize(); //textsize以像素为单位，不需要转换为sp
        float width = areaWidth;
        List<String> list = split(content, textPaint, width, textFormat, separator, separatorPosition, isBold);
        // 获取行数
        // 已知文本域的高度，从大到小，直到能够把所有行显示完
        int size = list.size();
        int para = (int) caculatTotal(textPaint, size).get(TOTAL).floatValue();
        // Stops at size 1 even if the text still overflows. The (int) cast truncates the measured
        // height before the comparison.
        while (para + (size - 1) * lineSpacing > areaHeight && textSize > 1) { // 测量的结果是小数，得出的结果会不准确
            textSize = textSize - 1;
            textPaint.setTextSize(textSize);
            //重新获取折行信息
            list = split(content, textPaint, width, textFormat, separator, separatorPosition, isBold);
            //重新计算行数
            size = list.size();
            para = (int) caculatTotal(textPaint, size).get(TOTAL).floatValue();
        }
        para += (size - 1) * lineSpacing;
        return para;
    }

    /**
     * ascent is negative and descent positive, so one line height is descent - ascent. OFFSET =
     * total / 2 - descent is the first baseline measured from the middle of the text block. With
     * ascent -20, descent 5 and two lines: total 50, offset 20.
     */
    private static Map<String, Float> caculatTotal(Paint textPaint, int lineSize) {
        // 获取字体度量
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float top = fm.ascent;
        float bottom = fm.descent;
        // 计算总高度
        float total = lineSize * (-top + bottom);
        // 计算偏移量
        Map<String, Float> lineYs = new HashMap<>();
        lineYs.put(TOP, top);
        lineYs.put(BOTTOM, bottom);
        lineYs.put(TOTAL, total);
        lineYs.put(OFFSET, total/2-bottom);
        return lineYs;
    }

    /**
     * Keys of the map returned by caculatTotal and read by drawText.
     */
    private static final String TOP = "top";
    private static final String BOTTOM = "bottom";
    private static final String TOTAL = "total";
    private static final String OFFSET = "offset";


    /**
     * 得到折行的数组 未考虑根据用户给的行数或指定的高度进行缩放
     */
    private static List<String> split(String content, TextPaint textPaint, float limit, WwCommon.WwTextFormat textFormat, String separator, int separatorPosition, boolean isBold) {
        // Only the width is checked here; height fitting is handled by initConfig.
        List<String> list = new ArrayList<>();
        // Runs of newlines count as one break, and the empty piece produced by a leading newline
        // is skipped below.
        String[] lines = content.split("\\n+");
        for(int i = 0; i < lines.length; i++) {
            String contentIn = lines[i];
            if (contentIn.length() > 0) {
                int upto = contentIn.length();
                // A line that fits within limit is kept whole.
                if (textPaint.measureText(contentIn) <= limit) {
                    list.add(contentIn);
                } else {
                    //首行宽度
                    float firstLineStart = 0;
                    // 当前截取的结束位置
                    int widthDiff = 1;
                    // 当前行的起始位置
                    int index = 0;
                    // index is the start of the line being built and widthDiff is the exclusive
                    // end being measured. widthDiff grows by one character per pass until the
                    // measured range exceeds limit. The line is then emitted without its last
                    // character, and the scan restarts from that character.
                    while (index < upto) {
                        String str = null;
                        try {
                            // Example with limit 100 and 30 px characters: the widths for ends 1
                            // to 4 are 30, 60, 90 and 120, so at widthDiff 4 the first three
                            // characters become a line and index moves to 3.
                            if (textPaint.measureText(contentIn, index, widthDiff) > limit) {
                                String subChar = (String) contentIn.subSequence(index, widthDiff - 1);
                                if (textFormat == WwCommon.WwTextFormat.wwTextFormatNormal) {
                                    // A single character wider than limit becomes a line of its
                                    // own. The two assignments, together with the increment at the
                                    // end of the pass, put widthDiff back at index.
                                    if (widthDiff - 1 == index) {
                                        // 单个字符已超出宽度时，让该字符单独成行
                                        list.add((String) contentIn.subSequence(index, widthDiff));
                                        index = widthDiff;
                                        widthDiff = index - 1;
                                    } else {
                                        list.add(subChar);
                                        index = widthDiff - 1;
                                        widthDiff = index;
                                    }
                                }
                                // Shrink and bold formats record the first line's width and derive
                                // the limit for later lines from it.
                                if (textFormat == WwCommon.WwTextFormat.wwTextFormatShrink || isBold) {
                                    if (index == 0) {
                                        firstLineStart = textPaint.measureText(subChar);
                                        if(isBold) {
                                            if (separatorPosition != -1) {
                                                // In bold mode the first line is emitted as two
                                                // entries. The first is the title: the first
                                                // separatorPosition characters, or the text up to
                                                // and including the first separator. The second is
                                                // the rest of the fitting prefix.
                                                str = contentIn.substring(0, separatorPosition);
                                            } else if (contentIn.indexOf(separator) == -1 && separatorPosition != -1) {
                                                str = null;
                                            } else {
                                                str = contentIn.substring(0, contentIn.indexOf(separator) + 1);
                                            }
                                            list.add(str);
                                            list.add(contentIn.substring(str.length(), subChar.length()));
                                        } else {
                                            list.add(subChar);
                                        }
                                    } else {
                                        // 后续行的宽度限制为首行宽度减去标题宽度
                                        float fromSecondLineStart = getTieleLength(contentIn, textPaint, separator, separatorPosition);
                                        // limit is overwritten here, so the measurement at the top
                                        // of the loop also uses the reduced width from now on.
                                        limit = firstLineStart - fromSecondLineStart;
                                        float remaining = limit; // 计算剩余的像素
                                        int remainingWidhDiff = 1;
                                        // Counts characters from index while subtracting each
                                        // one's width from remaining. widthDiff is then set from
                                        // that count.
                                        for (int n = index; n - index <= remaining; n = n + 1) { // 循环计算剩余的宽度
                                            remaining = remaining - textPaint.measureText(contentIn, n, n + 1);
                                            remainingWidhDiff++;
                                        }
                                        // 更新结束位置
                                        widthDiff = index + remainingWidhDiff;
                                        list.add((String) contentIn.subSequence(index, widthDiff - 1));
                                    }
                                    // The next line starts at the first character that was not
                                    // emitted.
                                    index = widthDiff - 1;
                                    widthDiff = index;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while measuring or cutting ends the scan of this input
                            // line and keeps only the lines already added.
                            break;
                        }
                        // When the measured range reaches the end of the line, the tail from index
                        // is emitted and the scan of this line ends.
                        if (widthDiff != upto) {
                            widthDiff++;
                        } else {
                            try {
                                list.add((String) contentIn.subSequence(index, widthDiff));
                            } catch (Exception e) {
                                break;
                            }
                            break;
                        }
                    }
                }
            } else {
                continue;
            }
        }
        return list;
    }

    /**
     * Width of the title prefix: the first separatorPosition characters when it is not -1,
     * otherwise the text up to and including the first separator. If the separator is absent,
     * indexOf gives -1, the prefix is empty and the width is 0.
     */
    private static float getTieleLength(String contentIn, TextPaint textPaint, String separator, int separatorPosition) {
        String str = null;
        if (separatorPosition != -1) {
            str = contentIn.substring(0, separatorPosition);
        } else if (contentIn.indexOf(separator) == -1 && separatorPosition != -1) {
            str = null;
        } else {
            str = contentIn.substring(0, contentIn.indexOf(separator) + 1);
        }
        return textPaint.measureText(str);
    }

    /**
     * Returns null for empty content, a non-positive area or a WriterException. Otherwise the
     * CODE_128 bitmap is at least as wide as the barcode's minimum encoded width.
     */
    public static Bitmap drawBarcode(String content, int areaWdith, int areaHeight, boolean stretch, boolean reverse, ErrorCorrectionLevel errorCorrectionLevel, int direction, int background) {
        if(content == null || content.length() == 0 || areaWdith <= 0 || areaHeight <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // MARGIN 0 keeps ZXing from adding quiet-zone columns, so the matrix width is the
        // barcode's own width.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        int onColor;
        int offColor;
        // Normally bars are black on the background colour; reverse paints the bars in the
        // background colour on black.
        if (reverse) {
            onColor = background;
            offColor = Color.BLACK;
        } else {
            onColor = Color.BLACK;
            offColor = background;
        }
        try {
            //条码的生成有最小的像素宽度，如果areaWdith小于最小像素宽度会被忽略，也就是说最终属性实际值大于用户设定值。
            BitMatrix bitMatrixmin = multiFormatWriter.encode(content, BarcodeFormat.CODE_128, 0, areaHeight, hints);
            int minWidth = bitMatrixmin.getWidth();
            if (areaWdith < minWidth) {
                areaWdith = minWidth;
                ToastUtils.show("最小条码宽度大于用户设置宽度，将采用最小条码宽度绘制");
            }
            //如果进行拉伸需要先计算最小像素宽度
            int fold = areaWdith / minWidth;
            int bitmapWidth = stretch ? minWidth * fold : areaWdith;
            BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.CODE_128, bitmapWidth, areaHeight, hints);
            // Row-major ARGB array, with one entry per pixel of the matrix.
            int[] pixels = new int[bitmapWidth * areaHeight];
            for (int y = 0; y < areaHeight; y++) {
                for (int x = 0; x < bitmapWidth; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * bitmapWidth + x] = onColor;
                    } else {
                        pixels[y * bitmapWidth + x] = offColor;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, areaHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, areaHeight);
            if (stretch) {
                bitmap = scaleBitmap(bitmap, areaWdith, areaHeight);
            }
            return rotateBitmap(bitmap, direction);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws a square QR code areaWdith on each side and returns null for empty content,
     * non-positive width or a WriterException. Normally dark modules are black on the background
     * colour; reverse swaps the two colours. The square is filled with the light colour, so any
     * border around the code matches it.
     */
    public static Bitmap drawQrcode(String content, int areaWdith, boolean stretch, boolean reverse, ErrorCorrectionLevel errorCorrectionLevel, int direction, int background, int logoWidth, int logoHeight, Object logoPic, Context context) {
        if(content == null || content.length() == 0 || areaWdith <= 0) {
            return null;
        }
        int areaHeight = areaWdith;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        int onColor;
        int offColor;
        if (reverse) {
            onColor = Color.BLACK;
            offColor = background;
        } else {
            onColor = background;
            offColor = Color.BLACK;
        }
        try {
            //1、根据内容生成原始的二维码--最小像素
            BitMatrix bitMatrixMin = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
            //2、计算将原始二维码放大后的倍数
            int sum = (int) Math.floor(areaWdith * 1.0f / bitMatrixMin.getWidth());
            int fold = sum == 0 ? 1 : sum;
            //3、采用放大之后的位图重新生成二维码
            int rebuildBitMatrixWidth = bitMatrixMin.getWidth() * fold;
            BitMatrix bitMatrix = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, rebuildBitMatrixWidth, rebuildBitMatrixWidth, hints);
            //4、计算出二维码位图的像素信息
            int[] pixels = new int[rebuildBitMatrixWidth * rebuildBitMatrixWidth];
            for (int y = 0; y < rebuildBitMatrixWidth; y++) {
                for (int x = 0; x < rebuildBitMatrixWidth; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * rebuildBitMatrixWidth + x] = offColor;
                    } else {
                        pixels[y * rebuildBitMatrixWidth + x] = onColor;
                    }
                }
            }
            //5、根据二维码位图的像素信息生成二维码位图
            Bitmap bitmap1 = Bitmap.createBitmap(rebuildBitMatrixWidth, rebuildBitMatrixWidth, Bitmap.Config.ARGB_8888);
            bitmap1.setPixels(pixels, 0, rebuildBitMatrixWidth, 0, 0, rebuildBitMatrixWidth, rebuildBitMatrixWidth);
            //6、将二维码位图进行拉伸计算，以及计算需要放置二维码处的位图的画布
            if (stretch) {
                bitmap1 = scaleBitmap(bitmap1, areaWdith, areaHeight);
            }
            Bitmap boxBitmap = Bitmap.createBitmap(areaWdith, areaHeight, Bitmap.Config.ARGB_8888);
            //7、将所有内容并入指定的画布
            Canvas canvas = new Canvas(boxBitmap);
            canvas.drawColor(onColor);
            // The same offset is used for x and y because the box and the code are both square; a
            // negative offset crops the code evenly.
            canvas.drawBitmap(bitmap1, (areaWdith - bitmap1.getWidth()) * 1.0f / 2, (areaWdith - bitmap1.getWidth()) * 1.0f / 2, new Paint());
            //8、处理logo信息--目前logo文件只支持静态Bitmap资源和Android本地图片资源的字符串Key信息
            //按纠错等级决定中间可以放多大的logo
            float critical = 0.07f;
            if (errorCorrectionLevel == ErrorCorrectionLevel.L) {
                critical = 0.07f;
            }
            if (errorCorrectionLevel == ErrorCorrectionLevel.M) {
                critical = 0.15f;
            }
            if (errorCorrectionLevel == ErrorCorrectionLevel.H) {
                critical = 0.25f;
            }
            if (errorCorrectionLevel == ErrorCorrectionLevel.Q) {
                critical = 0.3f;
            }
            // After stretching, the code fills the whole area, so the logo size is based on the
            // area width.
            if(stretch) {
                rebuildBitMatrixWidth = areaWdith;
            }
            if(logoPic != null) {
                if(logoPic instanceof Bitmap) {
                    Bitmap logo = (Bitmap) logoPic;
                    if(logoWidth != 0 && logoHeight != 0) {
                        logo = scaleBitmap(logo, logoWidth, logoHeight);
                    } else {
                        // Example: a 100 px code at level M gives ceil(100 * 0.15) = 15, so the
                        // logo is scaled to 15 by 15 px.
                        logo = scaleBitmap(logo, (int) Math.ceil(rebuildBitMatrixWidth * critical * 1.0f), (int) Math.ceil(rebuildBitMatrixWidth * critical * 1.0f));
                    }
                    canvas.drawBitmap(logo, (areaWdith - logo.getWidth()) * 1.0f / 2, (areaWdith - logo.getHeight()) * 1.0f / 2, new Paint());
                } else if(logoPic instanceof String) {
                    if(context == null) {
                        ToastUtils.show("二维码图标加载时，Context为空");
                    } else {
                        // A String logo is resolved as a resource key. On failure a toast is shown
                        // and the code is still returned without a logo.
                        Bitmap logo = BitmapUtils.invokeResouceBitmap(context, (String) logoPic);
                        if(logo == null) {
                            ToastUtils.show("二维码图标资源加载出错");
                        } else {
                            if(logoWidth != 0 && logoHeight != 0) {
                                logo = scaleBitmap(logo, logoWidth, logoHeight);
                            } else {
                                logo = scaleBitmap(logo, (int) Math.ceil(rebuildBitMatrixWidth * critical * 1.0f), (int) Math.ceil(rebuildBitMatrixWidth * critical * 1.0f));
                            }
                            canvas.drawBitmap(logo, (areaWdith - logo.getWidth()) * 1.0f / 2, (areaWdith - logo.getHeight()) * 1.0f / 2, new Paint());
                        }
                    }
                } else {
                    // Logos that are neither a Bitmap nor a String are ignored after a toast.
                    ToastUtils.show("二维码图标出错");
                }
            }
            return rotateBitmap(boxBitmap, direction);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when pic is null, is neither a String nor a Bitmap, needs a missing Context, or
     * fails to load. The picture is stretched to fill the whole area without keeping its aspect
     * ratio. A non-positive width or height falls back to the picture's own size.
     */
    public static Bitmap drawGraphic(Context context, int areaWidth, int areaHeight, Object pic, int direction, int background) {
        if (pic == null) {
            return null;
        }
        Bitmap bitmap = null;
        if (pic instanceof String) {
            if (context == null || !UIUtils.isContextExisted(context)) {
                return null;
            } else {
                bitmap = BitmapUtils.invokeResouceBitmap(context, (String) pic);
            }
        } else if (pic instanceof Bitmap) {
            bitmap = (Bitmap) pic;
        }
        if (bitmap == null) {
            return null;
        }
        if (areaWidth <= 0) {
            areaWidth = bitmap.getWidth();
        }
        if (areaHeight <= 0) {
            areaHeight = bitmap.getHeight();
        }
        Bitmap needBitmap = Bitmap.createBitmap(areaWidth, areaHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(needBitmap);
        canvas.drawColor(background);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, areaWidth, areaHeight), new Paint());
        return rotateBitmap(needBitmap, direction);
    }

    /**
     * Sets the caller's paint to FILL and fills the entire bitmap with it, so the background shows
     * only where the paint is translucent.
     */
    public static Bitmap drawLine (int lineLen, int length, int direction, Paint paint, int background) {
        paint.setStyle(Paint.Style.FILL);
        Bitmap line = Bitmap.createBitmap(lineLen, length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(line);
        canvas.drawColor(background);
        canvas.drawRect(0, 0, lineLen, length, paint);
        line = rotateBitmap(line,direction);
        return line;
    }

    /**
     * Android centres strokes on the rectangle's edge, so half of dotWidth falls outside the
     * bitmap and is clipped. Sets the caller's paint to STROKE with the given width.
     */
    public static Bitmap drawRect (int width, int height, int dotWidth, int direction, Paint paint, int background) {
        //画矩形框
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dotWidth);
        Bitmap rect = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rect);
        canvas.drawColor(background);
        canvas.drawRect(0,0,width,height,paint);
        rect = rotateBitmap(rect,direction);
        return rect;
    }

    /**
     * Rotates about the origin, and Bitmap.createBitmap fits the output to the rotated bounds;
     * angles that are not multiples of 90 grow the bitmap and leave transparent corners. When a
     * new bitmap is returned, origin is recycled, so callers must use only the return value.
     */
    public static Bitmap rotateBitmap(Bitmap origin, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotaBitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        if (rotaBitmap != origin) {
            if (origin != null && !origin.isRecycled()) {
                origin.recycle();
            }
        }
        return rotaBitmap;
    }

    /**
     * Produces a filtered copy with the exact target size, and the source bitmap is not recycled.
     * Example: 25 by 25 to 100 by 100 uses a factor of 4 on each axis.
     */
    public static Bitmap scaleBitmap (Bitmap bitmap, float scaleWidth, float scaleHeight) {
        // 得到图片的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // The targets are floats, so the ratios are not truncated (30 / 25 = 1.2).
        matrix.postScale(scaleWidth / width, scaleHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,true);
    }

}
