/*
 * Renders label models into Android bitmaps for preview or printing. The per-label
 * createLabelBitmap creates an ARGB canvas of the label size times scale and may paint an asset
 * background. It then draws each block by type through CanvasUtils, placing each result at the
 * block's x and y times scale, and finally rotates the whole image by the label orientation. Text
 * boxes are defaulted and clamped on a cloned block, and the createNewBlock90/180/270 helpers
 * remap alignment and swap width and height for rotated text. When a label lists
 * textNeedFontBlocks, reSetFontSize measures them first and gives them all the smallest resulting
 * size.
 */
package cn.com.ixvodor.extapi.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Base64;

import cn.com.ixvodor.extapi.model.BarcodeBlock;
import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.GraphicBlock;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.LineBlock;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.RectBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.UIUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtils {

    /**
     * Background colour for every block bitmap when ifSetShadowColor is true: a semi-transparent
     * grey in ARGB form, so block areas show up on a preview while the label stays visible
     * underneath.
     */
    private final static String backColorString = "#806F6F6F";

    /**
     * Only the first element's type picks the path, so the list must be non-empty and hold one
     * kind of object. If the first element is neither a Bitmap nor a Label, an empty list is
     * returned.
     */
    public static List<Bitmap> createLabelBitmap(List<Object> labels, float scale, boolean ifSetShadowColor, boolean isPrePrint) {
        List<Bitmap> bitmaps = new ArrayList<>();
        if (labels.get(0) instanceof Bitmap) {
            // Bitmaps pass through unchanged, so scale, ifSetShadowColor and isPrePrint have no
            // effect on them.
            bitmaps = objectConvert2Bitmap(labels);
        } else if (labels.get(0) instanceof Label) {
            List<Label> inLabels = objectConvert2Label(labels);
            for (Label inLabel : inLabels) {
                // Each label is rendered on its own. A null result from the single-label method,
                // returned when its blocks array is null, is still added to the list.
                bitmaps.add(createLabelBitmap(inLabel, scale, ifSetShadowColor, isPrePrint));
            }
        }
        return bitmaps;
    }

    /**
     * 重新设置文字块的字体大小
     * 将最小的字体大小设置给全部字符
     */
    public static Block[] reSetFontSize(Label inLabel, float scale, boolean ifSetShadowColor) {
        // First pass: each block is rendered only to learn the size it ends up with, and nothing
        // is drawn onto a label. It uses the same paint setup, defaults and clamps as the drawing
        // code in createLabelBitmap.
        for (TextBlock textBlock : inLabel.textNeedFontBlocks) {
            TextPaint paintText = new TextPaint();
            paintText.setColor(Color.BLACK);
            paintText.setTextSize(textBlock.fontSize * scale);
            if (textBlock.myFont == null) {
                paintText.setTypeface(Typeface.create(textBlock.fontName, textBlock.textStyle));
            } else {
                paintText.setTypeface(textBlock.myFont);
            }
            // Defaults are written back onto the original block, not the clone, so a zero or
            // negative maxW becomes the label width for good. The later drawing pass then sees the
            // defaulted value.
            textBlock.maxW = textBlock.maxW <= 0 ? inLabel.labelWidth : textBlock.maxW;
            textBlock.maxH = textBlock.maxH <= 0 ? inLabel.labelHeight : textBlock.maxH;
            // Alignment remapping and clamping are applied to the object returned by clone(), and
            // its fields are what get passed to drawText.
            TextBlock cilpBlock = textBlock.clone();
            if (cilpBlock.oritention == WwCommon.Oritention.Oritention90) {
                cilpBlock = createNewBlock90(inLabel, cilpBlock);
            } else if (cilpBlock.oritention == WwCommon.Oritention.Oritention180) {
                cilpBlock = createNewBlock180(inLabel, cilpBlock);
            } else if (cilpBlock.oritention == WwCommon.Oritention.Oritention270) {
                cilpBlock = createNewBlock270(inLabel, cilpBlock);
            } else {
                //校正宽高值
                if (cilpBlock.maxH > inLabel.getLabelHeight() - cilpBlock.y) {
                    cilpBlock.maxH = inLabel.getLabelHeight() - cilpBlock.y;
                }

                if (cilpBlock.maxW > inLabel.getLabelWidth() - cilpBlock.x) {
                    cilpBlock.maxW = inLabel.getLabelWidth() - cilpBlock.x;
                }
            }

            // paintText is passed in and its size is read back afterwards, so whatever size the
            // paint holds after drawText returns becomes the block's measured font size.
            Bitmap textLine = CanvasUtils.drawText(
                    cilpBlock.content
                    , paintText
                    , (int) (cilpBlock.maxW * scale)
                    , (int) (cilpBlock.maxH * scale)
                    , (int) (cilpBlock.lineOffset * scale)
                    , cilpBlock.oritention.getValue()
                    , cilpBlock.horizontalAlignment
                    , cilpBlock.verticalAlignment
                    , cilpBlock.needResize
                    , ifSetShadowColor ? Color.parseColor(backColorString) : Color.TRANSPARENT
                    , cilpBlock.textFormat
                    , cilpBlock.shrinkIdentify
                    , cilpBlock.shrinkWordNum
                    , cilpBlock.ifShrinkBold);
            if (textLine != null) {
                // The size is converted back to label units. Example: fontSize 10 at scale 8
                // starts at 80; if the paint ends at 64, resFontSize is 8. When drawText returns
                // null, the previous resFontSize is kept.
                textBlock.resFontSize = (paintText.getTextSize() * 1.0f / scale);
            }
        }

        //找出最小的字体大小
        float minFontSize = 0;
        // This takes the minimum measured size over all text blocks. Example: 8, 6 and 7 give 6.
        // With an empty array the value stays 0, but no block then receives it.
        for (int h = 0; h < inLabel.textNeedFontBlocks.length; h++) {
            TextBlock textBlock = inLabel.textNeedFontBlocks[h];
            if (h == 0) {
                minFontSize = textBlock.resFontSize;
            } else {
                minFontSize = minFontSize > textBlock.resFontSize ? textBlock.resFontSize : minFontSize;
            }
        }

        // The merged array puts the size-matched text blocks first and the other blocks after
        // them. Because the canvas paints in array order, later blocks are drawn over the text.
        Block[] newElemBlocks = new Block[inLabel.textNeedFontBlocks.length + inLabel.blocks.length];

        for (int m = 0; m < inLabel.textNeedFontBlocks.length; m++) {
            TextBlock textBlock = inLabel.textNeedFontBlocks[m];
            textBlock.setFontSize(minFontSize);
            // needResize is cleared so that the drawing pass passes false to drawText and renders
            // these blocks at the shared minimum size.
            textBlock.needResize = false;
            newElemBlocks[m] = textBlock;
        }

        for (int n = 0; n < inLabel.blocks.length; n++) {
            newElemBlocks[inLabel.textNeedFontBlocks.length + n] = inLabel.blocks[n];
        }
        return newElemBlocks;
    }

    /**
     * Bitmap dimensions are truncated to whole pixels. Example: a 50 x 30 label at scale 8 gives a
     * 400 x 240 bitmap. Every block is positioned with the same scale factor.
     */
    public static Bitmap createLabelBitmap(Label inLabel, float scale, boolean ifSetShadowColor, boolean isPrePrint) {
        Bitmap bitmap = Bitmap.createBitmap((int) (inLabel.labelWidth * scale), (int) (inLabel.labelHeight * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A background is drawn only when isBackground is set, the name is non-empty and the
        // context still exists. It is drawn at the origin without any scaling.
        if (inLabel.isBackground && !"".equals(inLabel.previewGraphicName)) {
            if (inLabel.context != null && UIUtils.isContextExisted(inLabel.context)) {
                Bitmap backgroundBitmap = invokeResouceBitmap(inLabel.context, inLabel.previewGraphicName);
                if (backgroundBitmap != null) {
                    canvas.drawBitmap(backgroundBitmap, 0, 0, new Paint());
                }
            }
        }
        // If textNeedFontBlocks is non-null, the merged array from reSetFontSize replaces the
        // label's own blocks for drawing.
        Block[] drawBlocks = inLabel.blocks;
        //需要重新设置字体大小时
        if (null != inLabel.textNeedFontBlocks) {
            drawBlocks = reSetFontSize(inLabel, scale, ifSetShadowColor);
        }
        if (null == inLabel.blocks) {
            System.out.println("blocks为空");
            return null;
        }
        for (Block block : drawBlocks) {
            if (block == null) {
                System.out.println("有空内容块");
                continue;
            }
            // Blocks whose origin lies on or beyond the right or bottom edge, in label units, are
            // skipped. Example: label width 50 and x 50 leaves 0, so the block is skipped.
            // Negative coordinates pass this check.
            if ((inLabel.labelHeight - block.y) <= 0 || (inLabel.labelWidth - block.x) <= 0) {
                System.out.println("有内容块不在标签区域内");
                continue;
            }
            if (block.type == WwCommon.BlockType.Text) {
                TextBlock textBlock = (TextBlock) block;
                TextPaint paintText = new TextPaint();
                paintText.setColor(Color.BLACK);
                paintText.setTextSize(textBlock.fontSize * scale);
                if (textBlock.myFont == null) {
                    paintText.setTypeface(Typeface.create(textBlock.fontName, textBlock.textStyle));
                } else {
                    paintText.setTypeface(textBlock.myFont);
                }
                // These are the same defaulting and clamping steps as in reSetFontSize. Blocks
                // that were already defaulted there keep their values.
                textBlock.maxW = textBlock.maxW <= 0 ? inLabel.labelWidth : textBlock.maxW;
                textBlock.maxH = textBlock.maxH <= 0 ? inLabel.labelHeight : textBlock.maxH;
                TextBlock cilpBlock = textBlock.clone();
                if (cilpBlock.oritention == WwCommon.Oritention.Oritention90) {
                    cilpBlock = createNewBlock90(inLabel, cilpBlock);
                } else if (cilpBlock.oritention == WwCommon.Oritention.Oritention180) {
                    cilpBlock = createNewBlock180(inLabel, cilpBlock);
                } else if (cilpBlock.oritention == WwCommon.Oritention.Oritention270) {
                    cilpBlock = createNewBlock270(inLabel, cilpBlock);
                } else {
                    //校正宽高值
                    if (cilpBlock.maxH > inLabel.getLabelHeight() - cilpBlock.y) {
                        cilpBlock.maxH = inLabel.getLabelHeight() - cilpBlock.y;
                    }

                    if (cilpBlock.maxW > inLabel.getLabelWidth() - cilpBlock.x) {
                        cilpBlock.maxW = inLabel.getLabelWidth() - cilpBlock.x;
                    }
                }
                Bitmap textLine = CanvasUtils.drawText(
                        cilpBlock.content
                        , paintText
                        , (int) (cilpBlock.maxW * scale)
                        , (int) (cilpBlock.maxH * scale)
                        , (int) (cilpBlock.lineOffset * scale)
                        , cilpBlock.oritention.getValue()
                        , cilpBlock.horizontalAlignment
                        , cilpBlock.verticalAlignment
                        , cilpBlock.needResize
                        , ifSetShadowColor ? Color.parseColor(backColorString) : Color.TRANSPARENT
                        , cilpBlock.textFormat
                        , cilpBlock.shrinkIdentify
                        , cilpBlock.shrinkWordNum
                        , cilpBlock.ifShrinkBold);
                // The final font size is stored on the original block. The text bitmap is placed
                // at the clone's coordinates, which the orientation helpers leave unchanged.
                if (textLine != null) {
                    textBlock.resFontSize = (paintText.getTextSize() * 1.0f / scale);
                    canvas.drawBitmap(textLine, (int) (cilpBlock.x * scale), (int) (cilpBlock.y * scale), paintText);
                } else {
                    System.out.println("图像绘制出差，bitmap返回为空");
                }
            } else if (block.type == WwCommon.BlockType.Barcode) {
                BarcodeBlock barcodeBlock = (BarcodeBlock) block;
                // Barcodes use both width and height. Without the shadow option their background
                // is opaque white rather than transparent.
                Bitmap bitmaBarcode = CanvasUtils.drawBarcode(
                        barcodeBlock.content
                        , (int) (barcodeBlock.width * scale)
                        , (int) (barcodeBlock.height * scale)
                        , barcodeBlock.needResize
                        , barcodeBlock.needReverseColor
                        , barcodeBlock.errorCorrectionLevel
                        , barcodeBlock.oritention.getValue()
                        , ifSetShadowColor ? Color.parseColor(backColorString) : Color.WHITE /*要使用Color.WHITE*/);
                if (bitmaBarcode != null) {
                    canvas.drawBitmap(bitmaBarcode, (int) (barcodeBlock.x * scale), (int) (barcodeBlock.y * scale), new Paint());
                }
            } else if (block.type == WwCommon.BlockType.Qrcode) {
                QrcodeBlock qrcodeBlock = (QrcodeBlock) block;
                String codeContent = qrcodeBlock.content;
                // In pre-print mode, a QR block flagged ifPreViewStatic encodes the fixed string
                // here instead of its real content. Outside pre-print mode, the content is always
                // used.
                if (isPrePrint) codeContent = qrcodeBlock.ifPreViewStatic ? "123456789" : qrcodeBlock.content;
                // Only the width is passed as the code size. The logo box is scaled by the same
                // factor as the code.
                Bitmap bitmaQrcode = CanvasUtils.drawQrcode(
                        codeContent
                        , (int) (qrcodeBlock.width * scale)
                        , qrcodeBlock.needResize
                        , qrcodeBlock.needReverseColor
                        , qrcodeBlock.errorCorrectionLevel
                        , qrcodeBlock.oritention.getValue()
                        , ifSetShadowColor ? Color.parseColor(backColorString) : Color.WHITE /*要使用Color.WHITE*/
                        , (int) (qrcodeBlock.logoWidth * scale)
                        , (int) (qrcodeBlock.logoHeight * scale)
                        , qrcodeBlock.logo
                        , qrcodeBlock.context);

                if (bitmaQrcode != null) {
                    canvas.drawBitmap(bitmaQrcode, (int) (qrcodeBlock.x * scale), (int) (qrcodeBlock.y * scale), new Paint());
                }
            } else if (block.type == WwCommon.BlockType.Graphic) {
                Bitmap graphicBitmap = null;
                GraphicBlock graphicBlock = (GraphicBlock) block;
                // A graphic block with no graphic is silently left out.
                if (graphicBlock.graphic != null) {
                    graphicBitmap = CanvasUtils.drawGraphic(
                            graphicBlock.context
                            , (int) (graphicBlock.width * scale)
                            , (int) (graphicBlock.height * scale)
                            , graphicBlock.graphic
                            , graphicBlock.oritention.getValue()
                            , ifSetShadowColor ? Color.parseColor(backColorString) : Color.TRANSPARENT /*要使用Color.TRANSPARENT*/);
                }
                if (graphicBitmap != null) {
                    canvas.drawBitmap(graphicBitmap, (int) (graphicBlock.x * scale), (int) (graphicBlock.y * scale), new Paint());
                }
            } else if (block.type == WwCommon.BlockType.Line) {
                LineBlock lineBlock = (LineBlock) block;
                Paint paintLine = new Paint();
                paintLine.setColor(Color.BLACK);//线条颜色为黑色
                Bitmap tmpBitmap = CanvasUtils.drawLine(
                        (int) (lineBlock.width * scale)
                        , (int) (lineBlock.height * scale)
                        , lineBlock.oritention.getValue()
                        , paintLine
                        , ifSetShadowColor ? Color.parseColor(backColorString) : Color.TRANSPARENT);
                if (tmpBitmap != null) {
                    canvas.drawBitmap(tmpBitmap, (int) (lineBlock.x * scale), (int) (lineBlock.y * scale), new Paint());
                }
            } else if (block.type == WwCommon.BlockType.Rect) {
                Paint paintRect = new Paint();
                paintRect.setColor(Color.BLACK);//线颜色强制为了黑色
                RectBlock rectBlock = (RectBlock) block;
                // The border thickness is scaled together with the size, so the stroke stays in
                // proportion at every scale.
                Bitmap tmpBitmap = CanvasUtils.drawRect(
                        (int) (rectBlock.width * scale)
                        , (int) (rectBlock.height * scale)
                        , (int) (rectBlock.thinkness * scale)
                        , rectBlock.oritention.getValue()
                        , paintRect
                        , ifSetShadowColor ? Color.parseColor(backColorString) : Color.TRANSPARENT);
                if (tmpBitmap != null) {
                    canvas.drawBitmap(tmpBitmap, (int) (rectBlock.x * scale), (int) (rectBlock.y * scale), new Paint());
                }
            }
        }
        // Rotation happens last, so all block coordinates are in the unrotated label space. The
        // returned bitmap is the rotated result, not the canvas bitmap itself.
        return CanvasUtils.rotateBitmap(bitmap, inLabel.getOritention().getValue());
    }

    /**
     * For 90 degrees, unless the global cancelAlignmentAutoSwitch is set, vertical alignment maps
     * to horizontal (Top to Left, Center to Center, Bottom to Right). Horizontal maps to vertical
     * (Left to Bottom, Right to Top). The box's width and height are then swapped.
     */
    private static TextBlock createNewBlock90(final Label labelElement, TextBlock block) {
        if (!WwPrintUtils.cancelAlignmentAutoSwitch) {
            // The originals are saved first because both alignment fields are overwritten, and
            // each mapping must read the values as they were before the change.
            WwCommon.VerticalAlignment photoVertical = block.verticalAlignment;
            WwCommon.HorizontalAlignment photoHorizontal = block.horizontalAlignment;

            if (photoVertical == WwCommon.VerticalAlignment.Top) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Left;
            } else if (photoVertical == WwCommon.VerticalAlignment.Center) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Center;
            } else if (photoVertical == WwCommon.VerticalAlignment.Bottom) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Right;
            }

            if (photoHorizontal == WwCommon.HorizontalAlignment.Left) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Bottom;
            } else if (photoHorizontal == WwCommon.HorizontalAlignment.Center) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Center;
            } else if (photoHorizontal == WwCommon.HorizontalAlignment.Right) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Top;
            }
        }
        // The swapped width is limited by the label height below y, and the swapped height by the
        // label width right of x. Example: label 50 x 30, x 10, y 5, maxW 40 and maxH 20 become
        // maxW 20 and maxH 40. Both stay within the limits of 25 and 40.
        float maxW = block.maxW;
        block.maxW = block.maxH;
        block.maxH = maxW;
        //校正宽高值
        if (block.maxW > labelElement.getLabelHeight() - block.y) {
            block.maxW = labelElement.getLabelHeight() - block.y;
        }
        if (block.maxH > labelElement.getLabelWidth() - block.x) {
            block.maxH = labelElement.getLabelWidth() - block.x;
        }
        return block;
    }

    /**
     * For 180 degrees, each alignment is mirrored within its own axis and Center stays. There is
     * no width and height swap, so the clamps match the unrotated case.
     */
    private static TextBlock createNewBlock180(final Label labelElement, TextBlock block) {
        if (!WwPrintUtils.cancelAlignmentAutoSwitch) {
            WwCommon.VerticalAlignment photoVertical = block.verticalAlignment;
            WwCommon.HorizontalAlignment photoHorizontal = block.horizontalAlignment;

            if (photoVertical == WwCommon.VerticalAlignment.Top) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Bottom;
            } else if (photoVertical == WwCommon.VerticalAlignment.Center) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Center;
            } else if (photoVertical == WwCommon.VerticalAlignment.Bottom) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Top;
            }

            if (photoHorizontal == WwCommon.HorizontalAlignment.Left) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Right;
            } else if (photoHorizontal == WwCommon.HorizontalAlignment.Center) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Center;
            } else if (photoHorizontal == WwCommon.HorizontalAlignment.Right) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Left;
            }
        }
        //校正宽高值
        if (block.maxH > labelElement.getLabelHeight() - block.y) {
            block.maxH = labelElement.getLabelHeight() - block.y;
        }
        if (block.maxW > labelElement.getLabelWidth() - block.x) {
            block.maxW = labelElement.getLabelWidth() - block.x;
        }
        return block;
    }

    /**
     * For 270 degrees, the mapping is the reverse of the 90-degree one: Top goes to Right, Bottom
     * to Left, Left to Top and Right to Bottom. The swap and clamps match createNewBlock90.
     */
    private static TextBlock createNewBlock270(final Label labelElement, TextBlock block) {
        if (!WwPrintUtils.cancelAlignmentAutoSwitch) {
            WwCommon.VerticalAlignment photoVertical = block.verticalAlignment;
            WwCommon.HorizontalAlignment photoHorizontal = block.horizontalAlignment;
            if (photoVertical == WwCommon.VerticalAlignment.Top) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Right;
            } else if (photoVertical == WwCommon.VerticalAlignment.Center) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Center;
            } else if (photoVertical == WwCommon.VerticalAlignment.Bottom) {
                block.horizontalAlignment = WwCommon.HorizontalAlignment.Left;
            }
            if (photoHorizontal == WwCommon.HorizontalAlignment.Left) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Top;
            } else if (photoHorizontal == WwCommon.HorizontalAlignment.Center) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Center;
            } else if (photoHorizontal == WwCommon.HorizontalAlignment.Right) {
                block.verticalAlignment = WwCommon.VerticalAlignment.Bottom;
            }
        }
        float maxW = block.maxW;
        block.maxW = block.maxH;
        block.maxH = maxW;
        //校正宽高值
        if (block.maxW > labelElement.getLabelHeight() - block.y) {
            block.maxW = labelElement.getLabelHeight() - block.y;
        }
        if (block.maxH > labelElement.getLabelWidth() - block.x) {
            block.maxH = labelElement.getLabelWidth() - block.x;
        }
        return block;
    }

    /**
     * The method returns null and shows a toast when the context is missing or no longer exists.
     * It returns null quietly for a null or empty file name.
     */
    public static Bitmap invokeResouceBitmap(Context context, String assetsFileName) {
        if (context == null || !UIUtils.isContextExisted(context)) {
            ToastUtils.show("读取本地资源时，context不能为null");
            return null;
        }
        if (assetsFileName == null || "".equals(assetsFileName)) {
            return null;
        }
        AssetManager am = context.getResources().getAssets();
        InputStream is;
        Bitmap bitmap = null;
        try {
            is = am.open(assetsFileName);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The fallback looks up a drawable named after the file without its extension.
            // Example: "logo.png" looks up "logo".
            int index = assetsFileName.lastIndexOf(".");
            String fileNameStr = assetsFileName.substring(0, index);
            int id = context.getResources().getIdentifier(fileNameStr, "drawable", context.getPackageName());
            bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        }
        return bitmap;
    }

    /* 按一定比例缩放 */
    public static Bitmap compressBitmap(Bitmap bitmap, float scaling) {
        if (bitmap == null || scaling < 0) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaling, scaling);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Each element is cast without a check, so any element that is not a Bitmap throws
     * ClassCastException.
     */
    public static List<Bitmap> objectConvert2Bitmap(List<Object> objects) {
        List<Bitmap> list = new ArrayList<Bitmap>();
        for (Object object : objects) {
            Bitmap bt = (Bitmap) object;
            list.add(bt);
        }
        return list;
    }

    /**
     * 将base64位码转换为bitmap图像
     *
     * @param result base64位码(需要自行检查)
     * @return 返回bitmap图像，回出现空值，需要自行检测
     */
    public static Bitmap base64Bitmap(String result) {
        // Any exception during decoding is caught and leaves the result null. decodeByteArray also
        // returns null when the bytes are not a decodable image.
        Bitmap bmp = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(result, Base64.NO_PADDING);
            bmp = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Each element is cast without a check, so any element that is not a Label throws
     * ClassCastException.
     */
    public static List<Label> objectConvert2Label(List<Object> objects) {
        List<Label> list = new ArrayList<Label>();
        for (Object object : objects) {
            Label label = (Label) object;
            list.add(label);
        }
        return list;
    }
}
