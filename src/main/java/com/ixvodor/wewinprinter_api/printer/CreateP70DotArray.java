/*
 * Builds one XML label description from a label parameter object, for sending as a single UTF-8
 * byte array. The label size is scaled by the horizontal and vertical factors and limited to the
 * paper width. An optional background image is then written, followed by one content entry per
 * block: text blocks as positioned text with font, style and size, and line, frame and image
 * blocks as rotated bitmaps encoded by the bitmap helper. Callers reach the builder through the
 * lazily created singleton. Each call overwrites the shared static vertical scale before doing any
 * other work.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.Xml;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterBitmapHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterTTFAttributesParser;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class CreateP70DotArray {

    /**
     * Held in a volatile field so that the double-checked locking in getInstance publishes a fully
     * built instance to other threads.
     */
    private volatile static CreateP70DotArray instance;
    /**
     * Checks the field once without a lock and again inside the class lock, so concurrent first
     * calls still create only one instance.
     */
    public static CreateP70DotArray getInstance() {
        if (instance == null) {
            synchronized (CreateP70DotArray.class) {
                if (instance == null) {
                    instance = new CreateP70DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Static and shared by every caller; each call to getXmlDataArrayFromParamsForP70 overwrites
     * it with its own argument. Inside that method the parameter of the same name shadows this
     * field.
     */
    public static float verticalScale = 1;
    /*
     * multiple 横向倍率
     * verticalScale 纵向倍率
     * labelRotation 标签旋转方向（每步90度）
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getXmlDataArrayFromParamsForP70(
            ixvodorPrinterLabelParamHelper lineParam,int labelWidth, int labelHeight, int labelRotation
            , float multiple, float verticalScale, int paperWidth, int gap) {
        try {
            // Stores the argument in the static field as well, so the last call's vertical factor
            // is what other readers of the field see.
            CreateP70DotArray.verticalScale = verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> ixvodorPrinterByteArrayHelperArrayList = new ArrayList<>();
            // Each element is followed by the platform line separator, so the XML comes out one
            // element per line.
            String newLine = System.getProperty("line.separator");
            StringWriter writer = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.text(newLine);
            serializer.startTag(null, "label");
            serializer.text(newLine);
            serializer.startTag(null, "info");
            serializer.text(newLine);

            // The printable width in dots is capped at eight times paperWidth. For example,
            // paperWidth 50 allows at most 400 dots.
            int w = paperWidth * 8;
            // Rotations 1 and 3 turn the label on its side, so width and height swap. The new
            // width uses the horizontal factor on the old height, and the new height uses the
            // vertical factor on the old width, capped at the paper width.
            if (labelRotation == 1 || labelRotation == 3) {
                w = ixvodorPrinterManager.getInstance().MathFloat(multiple * labelHeight);
                int h = ixvodorPrinterManager.getInstance().MathFloat(verticalScale * labelWidth);
                if (h > paperWidth * 8) {
                    h = paperWidth * 8;
                }
                labelWidth = w;
                labelHeight = h;
            } else {
                labelWidth = ixvodorPrinterManager.getInstance().MathFloat(multiple * labelWidth);
                labelHeight = ixvodorPrinterManager.getInstance().MathFloat(verticalScale * labelHeight);
            }
            // In the rotated branch w was just set to the new width, so this cap only takes effect
            // for rotations 0 and 2. Example: labelWidth 300 with multiple 1.5 gives 450, which is
            // cut to 400 on 50-wide paper.
            if (labelWidth > w) {
                labelWidth = w;
            }
            serializer.startTag(null, "width");
            serializer.text((labelWidth) + "");
            serializer.endTag(null, "width");
            serializer.text(newLine);

            serializer.startTag(null, "height");
            serializer.text(labelHeight + "");
            serializer.endTag(null, "height");
            serializer.text(newLine);

            serializer.startTag(null, "gap");
            serializer.text(gap + "");
            serializer.endTag(null, "gap");
            serializer.text(newLine);

            serializer.endTag(null, "info");
            serializer.text(newLine);
            serializer.startTag(null, "data");
            serializer.text(newLine);

            // The background is turned by the label rotation around its own centre and written as
            // a full-label bitmap at the origin.
            if (lineParam.getBackground() != null) {
                int bgWidth = lineParam.getBackground().getWidth();
                int bgHeight = lineParam.getBackground().getHeight();
                Matrix matrix = new Matrix();
                matrix.setRotate(labelRotation * 90, bgWidth / 2, bgHeight / 2);
                Bitmap bitmap = Bitmap.createBitmap(lineParam.getBackground(), 0, 0, bgWidth, bgHeight, matrix, false);

                serializer.startTag(null, "content");
                serializer.text(newLine);

                serializer.startTag(null, "type");
                serializer.text("6");
                serializer.endTag(null, "type");
                serializer.text(newLine);

                serializer.startTag(null, "x");
                serializer.text("0");
                serializer.endTag(null, "x");
                serializer.text(newLine);

                serializer.startTag(null, "y");
                serializer.text("0");
                serializer.endTag(null, "y");
                serializer.text(newLine);

                serializer.startTag(null, "w");
                serializer.text(bitmap.getWidth() + "");
                serializer.endTag(null, "w");
                serializer.text(newLine);

                serializer.startTag(null, "h");
                serializer.text(bitmap.getHeight() + "");
                serializer.endTag(null, "h");
                serializer.text(newLine);

                serializer.startTag(null, "msg");
                serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(bitmap));
                serializer.endTag(null, "msg");
                serializer.text(newLine);

                serializer.endTag(null, "content");
                serializer.text(newLine);

                //释放图片
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                // Recycles the caller's background and clears it from the parameter object, so a
                // later call with the same object will not see it.
                if (!lineParam.getBackground().isRecycled()) {
                    lineParam.getBackground().recycle();
                    lineParam.setBackground(null);
                }
            }
            // The filter clears no flags and adds anti-aliasing and bitmap filtering to every
            // canvas it is set on below.
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            for (int i = 0; i < lineParam.getBlockParamList().size(); i++) {
                ixvodorPrinterBlockParamHelper blockParam = lineParam.getBlockParamList().get(i);
                Paint paint = blockParam.getPaint();
                // Block rotation is reduced with Java's remainder, which keeps the sign, so -90
                // stays -90.
                float rorating = blockParam.getRotation() % 360;
                float blockWidth = blockParam.getWidth();
                float blockHeight = blockParam.getHeight();
                float blockLeft = blockParam.getLeft();
                float blockTop = blockParam.getTop();

                // A text block's width grows to its widest line as measured by the block's own
                // paint. A text block without lines is skipped entirely.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    String[] splitStringArray = blockParam.getBlockTextParamList();
                    if (splitStringArray != null && splitStringArray.length > 0) {
                        //文字流到下一行的问题，此处还需要对宽度进行调整
                        for (String splitStr : splitStringArray) {
                            float textWidth = paint.measureText(splitStr);
                            if (textWidth > blockWidth) {
                                blockWidth = textWidth;
                            }
                        }
                    } else {
                        continue;
                    }
                }

                // The label-level w is reused here as the block width in whole dots; both sizes
                // get 5 dots of margin before scaling.
                w = ixvodorPrinterManager.getInstance().MathFloat(blockWidth);
                int h = ixvodorPrinterManager.getInstance().MathFloat(blockHeight);
                int left = ixvodorPrinterManager.getInstance().MathFloat(blockLeft);
                int top = ixvodorPrinterManager.getInstance().MathFloat(blockTop);

                w += 5;
                h += 5;

                int l = 0, t = 0;
                // On a sideways label the block's left is scaled by the vertical factor and its
                // top by the horizontal one, matching the swapped label axes.
                if (labelRotation == 1 || labelRotation == 3) {
                    l = ixvodorPrinterManager.getInstance().MathFloat(left * verticalScale);
                    t = ixvodorPrinterManager.getInstance().MathFloat(top * multiple);
                } else {
                    l = ixvodorPrinterManager.getInstance().MathFloat(left * multiple);
                    t = ixvodorPrinterManager.getInstance().MathFloat(top * verticalScale);
                }

                float lastRotting = (float) (labelRotation * 90) + rorating;
                int multipleWidth = 0;
                int multipleHeight = 0;
                // Only a total rotation of exactly 90 or 270 swaps which factor scales the block's
                // width and height.
                float mh = lastRotting % 360;

                if (mh == 90 || mh == 270) {
                    multipleWidth = ixvodorPrinterManager.getInstance().MathFloat(w * verticalScale);
                    multipleHeight = ixvodorPrinterManager.getInstance().MathFloat(h * multiple);
                } else {
                    multipleWidth = ixvodorPrinterManager.getInstance().MathFloat(w * multiple);
                    multipleHeight = ixvodorPrinterManager.getInstance().MathFloat(h * verticalScale);
                }

                //计算偏移位置
                int[] offsetArray0Rotation = new int[]{
                        l < 0 ? 0 : l,
                        t < 0 ? 0 : t};
                int[] offsetArray90Rotation = new int[]{
                        t < 0 ? 0 : t,
                        labelHeight - (l < 0 ? 0 : l) - ((rorating == 90 || rorating == 270) ? multipleHeight : multipleWidth)};
                int[] offsetArray180Rotation = new int[]{
                        labelWidth - (l < 0 ? 0 : l) - ((rorating == 90 || rorating == 270) ? multipleHeight : multipleWidth),
                        labelHeight - (t < 0 ? 0 : t) - ((rorating == 90 || rorating == 270) ? multipleWidth : multipleHeight)};
                int[] offsetArray270Rotation = new int[]{
                        labelWidth - (t < 0 ? 0 : t) - ((rorating == 90 || rorating == 270) ? multipleWidth : multipleHeight),
                        l < 0 ? 0 : l};

                int[] left_top = null;
                // Label rotation 1 uses the 270-degree mapping and rotation 3 uses the 90-degree
                // one; any value other than 1, 2 or 3 uses the unrotated mapping.
                switch (labelRotation) {
                    case 1:
                        left_top = offsetArray270Rotation;
                        break;
                    case 2:
                        left_top = offsetArray180Rotation;
                        break;
                    case 3:
                        left_top = offsetArray90Rotation;
                        break;
                    default:
                        left_top = offsetArray0Rotation;
                        break;
                }
                left = left_top[0];
                top = left_top[1];
                // Subtracting the block extent can push a position below zero when a block
                // overhangs the label, so both coordinates are clamped again.
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }
                left_top = new int[]{left, top};
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    lastRotting = (float) (labelRotation * 90) + rorating;
                    // Reduces the total rotation to a quarter-turn index from 0 to 3, and adding 4
                    // before the last modulo keeps negative angles in range. Example: a total of
                    // -90 gives -1 % 4 = -1, then (-1 + 4) % 4 = 3.
                    int rotation = (((int) lastRotting / 90) % 4 + 4) % 4;

                    float lastLeft = left_top[0];
                    float lastTop = left_top[1];
                    if (blockParam.getBlockTextParamList() != null) {
                        serializer.startTag(null, "content");
                        serializer.text(newLine);

                        serializer.startTag(null, "type");
                        serializer.text("1");
                        serializer.endTag(null, "type");
                        serializer.text(newLine);

                        serializer.startTag(null, "x");
                        // Text positions are written as float strings, such as 290.0, while the
                        // other content types write plain integers.
                        serializer.text(lastLeft + "");
                        serializer.endTag(null, "x");
                        serializer.text(newLine);

                        serializer.startTag(null, "y");
                        serializer.text(lastTop + "");
                        serializer.endTag(null, "y");
                        serializer.text(newLine);

                        serializer.startTag(null, "w");
                        serializer.text(multipleWidth + "");
                        serializer.endTag(null, "w");
                        serializer.text(newLine);

                        serializer.startTag(null, "h");
                        serializer.text(multipleHeight + "");
                        serializer.endTag(null, "h");
                        serializer.text(newLine);

                        serializer.startTag(null, "center");
                        // Alignment is written as 2 for centre and 3 for right; left and any other
                        // value write 1.
                        switch (blockParam.getPaintTextAlign()) {
                            case CENTER:
                                serializer.text("2");
                                break;
                            case RIGHT:
                                serializer.text("3");
                                break;
                            case LEFT:
                            default:
                                serializer.text("1");
                                break;
                        }
                        serializer.endTag(null, "center");
                        serializer.text(newLine);

                        //拿到字体路径，解析字体名称
                        String fontPath = blockParam.getPaintFontPath();
                        ixvodorPrinterTTFAttributesParser ttfAttributesParser = new ixvodorPrinterTTFAttributesParser();
                        // The font name comes from the TTF file at the block's font path, and is
                        // parsed again for every text block.
                        ttfAttributesParser.parse(fontPath);
                        String fontFamily = ttfAttributesParser.getFontName();
                        // When the file gives no name, the path picks a numeric code instead.
                        // Because of the second half of the third test, code 4 is chosen only when
                        // the path contains huakangshaonv and none of the earlier names.
                        if (fontFamily == null || fontFamily.isEmpty()) {
                            if (fontPath.indexOf("songti") >= 0) {
                                fontFamily = "1";           //宋体
                            } else if (fontPath.indexOf("fzxh") >= 0) {
                                fontFamily = "2";
                            } else if (fontPath.indexOf("heiti") >= 0
                                    || fontPath.indexOf("huakangshaonv") < 0) {
                                fontFamily = "3";           //黑体
                            } else {
                                fontFamily = "4";           //华康少女体
                            }
                        }
                        serializer.startTag(null, "fontName");
                        serializer.text(fontFamily);
                        serializer.endTag(null, "fontName");
                        serializer.text(newLine);

                        // The initial value is always replaced: bold alone gives 1, italic alone
                        // 2, both 3 and neither 0.
                        String fontStyle = "2";
                        if (blockParam.getPaintTextBold() && !blockParam.getPaintTextItalic()) {
                            fontStyle = "1";
                        } else if (!blockParam.getPaintTextBold() && blockParam.getPaintTextItalic()) {
                            fontStyle = "2";
                        } else if (blockParam.getPaintTextBold() && blockParam.getPaintTextItalic()) {
                            fontStyle = "3";
                        } else {
                            fontStyle = "0";
                        }

                        serializer.startTag(null, "style");
                        serializer.text(fontStyle);
                        serializer.endTag(null, "style");
                        serializer.text(newLine);

                        // The font size follows the vertical axis of the printed label: the
                        // horizontal factor when the label is sideways, otherwise the vertical
                        // one. Example: text size 24 with verticalScale 1.5 on an unrotated label
                        // writes 36.0.
                        float mult = multiple;
                        if (labelRotation != 1 && labelRotation != 3) {
                            mult = verticalScale;
                        }
                        serializer.startTag(null, "size");
                        serializer.text((paint.getTextSize() * mult) + "");
                        serializer.endTag(null, "size");
                        serializer.text(newLine);

                        serializer.startTag(null, "rotation");
                        serializer.text(rotation + "");
                        serializer.endTag(null, "rotation");
                        serializer.text(newLine);

                        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

                        // The number of lines is the padded block height divided by one line's
                        // height from the font metrics, rounded, and then held between 1 and the
                        // number of lines available. Example: h 65 with a 30-dot line height gives
                        // round(2.17) = 2 lines.
                        int maxCount = Math.round(h / (fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading));
                        if (maxCount < 1) {
                            maxCount = 1;
                        }
                        if (maxCount > blockParam.getBlockTextParamList().length) {
                            maxCount = blockParam.getBlockTextParamList().length;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Null or empty lines are left out without adding a separator; the kept
                        // lines are joined with CRLF.
                        for (int j = 0; j < maxCount; j++) {
                            String line_s = blockParam.getBlockTextParamList()[j];
                            if (line_s == null || line_s.isEmpty()) {
                                continue;
                            }
                            if(sb.length() > 0){
                                sb.append("\r\n");
                            }
                            sb.append(line_s);
                        }

                        serializer.startTag(null, "msg");
                        serializer.text(sb.toString());
                        serializer.endTag(null, "msg");
                        serializer.text(newLine);
                        serializer.endTag(null, "content");
                        serializer.text(newLine);
                    } else {
                        continue;
                    }
                }

                // Matches by enum name, so every view type whose name ends in line takes this
                // path, including both plain lines and rectangle frames.
                if (blockParam.getViewType().toString().endsWith("line")) {
                    // The bitmap has the scaled block size, while the canvas scale lets the
                    // drawing below use unscaled block coordinates.
                    Bitmap desBitmap = Bitmap.createBitmap(multipleWidth, multipleHeight, Bitmap.Config.ARGB_8888);
                    Canvas desCanvas = new Canvas(desBitmap);
                    if (labelRotation == 1 || labelRotation == 3) {
                        desCanvas.scale(verticalScale, multiple);
                    } else {
                        desCanvas.scale(multiple, verticalScale);
                    }

                    desCanvas.setDrawFilter(pfd);
                    Paint linePaint = new Paint();
                    float lineWidthMultiple = blockParam.getLineWidth();
                    // A plain line's stroke is half the configured width, and no stroke is thinner
                    // than 1.
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.line) {
                        lineWidthMultiple /= 2;
                    }
                    if (lineWidthMultiple < 1) {
                        lineWidthMultiple = 1;
                    }
                    linePaint.setStrokeWidth(lineWidthMultiple);
                    linePaint.setAntiAlias(true);
                    linePaint.setStyle(Paint.Style.STROKE);

                    boolean success = true;
                    try {
                        // Coordinates are offset by half the configured line width, so a stroke
                        // centred on the path is not clipped at the bitmap edge.
                        float pad = blockParam.getLineWidth() / 2;
                        Path path = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            float padStartLeft = 0;
                            float padStartRight = pad;

                            // Example: blockWidth 100, blockHeight 40 and line width 4 give pad 2,
                            // a right edge at MathFloat(98) and a bottom edge at MathFloat(2 + 40
                            // - 4), which is MathFloat(38).
                            int rectWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth + padStartLeft - padStartRight);
                            int rectHeight = ixvodorPrinterManager.getInstance().MathFloat(padStartRight + blockHeight - padStartRight * 2);

                            // The frame is an open path from (0, pad) around the right, bottom and
                            // left edges, ending at (pad, pad).
                            path.moveTo(padStartLeft, padStartRight);
                            path.lineTo(rectWidth, padStartRight);
                            path.lineTo(rectWidth, rectHeight);
                            path.lineTo(padStartRight + padStartLeft, rectHeight);
                            path.lineTo(padStartRight + padStartLeft, padStartRight);

                        } else {
                            // A plain line runs horizontally across the full padded width at pad
                            // below the top; rotation is applied afterwards to the whole bitmap.
                            path.moveTo(0, pad);
                            path.lineTo(w + 0, pad);
                        }
                        desCanvas.drawPath(path, linePaint);
                    } catch (Exception e) {
                        success = false;
                        System.out.println("重写线、线框至图片异常，原因：" + e.toString());
                    }

                    // A block that failed to draw is left out of the XML, and the remaining blocks
                    // are still processed.
                    if (!success) {
                        continue;
                    }

                    Matrix matrix = new Matrix();
                    // Rotating through createBitmap yields the bounding box of the turned image,
                    // so the width and height written below come from the rotated bitmap rather
                    // than the unrotated sizes.
                    matrix.setRotate(lastRotting, desBitmap.getWidth() / 2, desBitmap.getHeight() / 2);
                    Bitmap originalBitmap = Bitmap.createBitmap(desBitmap, 0, 0, desBitmap.getWidth(), desBitmap.getHeight(), matrix, false);

                    serializer.startTag(null, "content");
                    serializer.text(newLine);

                    serializer.startTag(null, "type");
                    serializer.text("6");
                    serializer.endTag(null, "type");
                    serializer.text(newLine);

                    serializer.startTag(null, "x");
                    serializer.text(left_top[0] + "");
                    serializer.endTag(null, "x");
                    serializer.text(newLine);

                    serializer.startTag(null, "y");
                    serializer.text(left_top[1] + "");
                    serializer.endTag(null, "y");
                    serializer.text(newLine);

                    serializer.startTag(null, "w");
                    serializer.text(originalBitmap.getWidth() + "");
                    serializer.endTag(null, "w");
                    serializer.text(newLine);

                    serializer.startTag(null, "h");
                    serializer.text(originalBitmap.getHeight() + "");
                    serializer.endTag(null, "h");
                    serializer.text(newLine);

                    serializer.startTag(null, "msg");
                    serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(originalBitmap));
                    serializer.endTag(null, "msg");
                    serializer.text(newLine);

                    serializer.endTag(null, "content");
                    serializer.text(newLine);

                    if (originalBitmap != null) {
                        originalBitmap.recycle();
                    }

                }


                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    if (blockParam.getBitmap() != null) {
                        // A mutable ARGB_8888 copy is drawn from, and the finally block recycles
                        // that copy whether or not drawing succeeds.
                        Bitmap bitmap = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (bitmap != null) {
                            Bitmap desBitmap = Bitmap.createBitmap(multipleWidth, multipleHeight, Bitmap.Config.ARGB_8888);
                            Canvas desCanvas = new Canvas(desBitmap);
                            if (labelRotation == 1 || labelRotation == 3) {
                                desCanvas.scale(verticalScale, multiple);
                            } else {
                                desCanvas.scale(multiple, verticalScale);
                            }
                            desCanvas.setDrawFilter(pfd);
                            boolean success = true;
                            Paint imagePaint = new Paint();
                            imagePaint.setStrokeWidth(1);
                            imagePaint.setAntiAlias(true);
                            imagePaint.setStyle(Paint.Style.FILL);//实心
                            try {
                                Matrix matrix = new Matrix();
                                // The image is shrunk by the block's image scale factor and
                                // centred within the padded block. Example: w 105, an image 200
                                // wide and factor 2 draw 100 dots wide, starting at (105 - 100) /
                                // 2 = 2.5.
                                matrix.postScale(1 / blockParam.getImageScaleMultiple(), 1 / blockParam.getImageScaleMultiple());

                                float translatex = (w - (float) bitmap.getWidth() / blockParam.getImageScaleMultiple()) / 2;
                                float translatey = (h - (float) bitmap.getHeight() / blockParam.getImageScaleMultiple()) / 2;
                                matrix.postTranslate(translatex, translatey);

                                desCanvas.drawBitmap(bitmap, matrix, imagePaint);
                                matrix.postTranslate(-translatex, -translatey);
                            } catch (Exception e) {
                                success = false;
                                System.out.println("重写图像至图片异常，原因：" + e.toString());
                            } finally {
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                            if (!success) {
                                continue;
                            }

                            Matrix matrix = new Matrix();
                            // Turned by the same total rotation as line blocks, then written at
                            // the block's computed position with the rotated size.
                            matrix.setRotate(lastRotting, desBitmap.getWidth() / 2, desBitmap.getHeight() / 2);
                            Bitmap originalBitmap = Bitmap.createBitmap(desBitmap, 0, 0, desBitmap.getWidth(), desBitmap.getHeight(), matrix, false);

                            serializer.startTag(null, "content");
                            serializer.text(newLine);

                            serializer.startTag(null, "type");
                            serializer.text("6");
                            serializer.endTag(null, "type");
                            serializer.text(newLine);

                            serializer.startTag(null, "x");
                            serializer.text(left_top[0] + "");
                            serializer.endTag(null, "x");
                            serializer.text(newLine);

                            serializer.startTag(null, "y");
                            serializer.text(left_top[1] + "");
                            serializer.endTag(null, "y");
                            serializer.text(newLine);

                            serializer.startTag(null, "w");
                            serializer.text(originalBitmap.getWidth() + "");
                            serializer.endTag(null, "w");
                            serializer.text(newLine);

                            serializer.startTag(null, "h");
                            serializer.text(originalBitmap.getHeight() + "");
                            serializer.endTag(null, "h");
                            serializer.text(newLine);

                            serializer.startTag(null, "msg");
                            serializer.text(ixvodorPrinterBitmapHelper.Bitmap2Base64String(originalBitmap));
                            serializer.endTag(null, "msg");
                            serializer.text(newLine);

                            serializer.endTag(null, "content");
                            serializer.text(newLine);

                            if (originalBitmap != null) {
                                originalBitmap.recycle();
                            }
                        }
                    }
                }


            }

            // The data and label elements are closed only after every block has been processed;
            // flushing makes the writer hold the whole document.
            serializer.endTag(null, "data");
            serializer.text(newLine);
            serializer.endTag(null, "label");
            serializer.endDocument();
            serializer.flush();

            String resultStr = writer.toString();
            // The whole label becomes a single byte-array entry in the returned list.
            byte[] byteArray = resultStr.getBytes("UTF-8");
            ixvodorPrinterByteArrayHelper ixvodorPrinterByteArrayHelper = new ixvodorPrinterByteArrayHelper();
            ixvodorPrinterByteArrayHelper.setByteArray(byteArray);
            ixvodorPrinterByteArrayHelperArrayList.add(ixvodorPrinterByteArrayHelper);
            return ixvodorPrinterByteArrayHelperArrayList;
        } catch (Exception e) {
            // Any exception during building is printed, and the method then returns null instead
            // of a partial list.
            System.out.println("生成标签Xml内容异常，原因：" + e.getMessage());
        }
        return null;
    }
}
