/*
 * Renders a label description into a monochrome bitmap for the CP50 and turns it into
 * LZO-compressed frames of one bit per dot. getDotArrayFromPixelsForCP50 sizes a page from the
 * label size, the two scale factors and the 0–3 rotation, then draws each text, line, frame or
 * image block into its own scaled bitmap. Each block bitmap is turned, clipped against the label
 * and placed on the rotated page. The page is centred in a bitmap as wide as the print head,
 * thresholded into packed bits row by row, and cut into frames of close to 0x4000 bytes each. The
 * static verticalScale is overwritten at the start of each call and read throughout it, so it is
 * state shared by every caller.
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
 * Obtained through getInstance; the class declares no instance fields, so all working state lives
 * in locals and the static verticalScale.
 */
public class CreateCP50DotArray {
    /**
     * volatile lets a thread that skips the lock see a fully built instance, which the double
     * check in getInstance relies on.
     */
    private volatile static CreateCP50DotArray instance = null;//静态实例，volatile保证可见性

    //CP50专用，默认的垂直系数
    public static float verticalScale = 1.4778326F;

    /**
     * Lazily creates the single shared instance with double-checked locking.
     */
    public static CreateCP50DotArray getInstance() {
        if (instance == null) {//初始判断，避免不必要的同步开销
            synchronized (CreateCP50DotArray.class) {//类级别的同步锁
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new CreateCP50DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * 生成CP50点阵数据
     * @param pageParam 标签参数
     * @param scaleWidth 标签宽度
     * @param scaleHeight 标签高度
     * @param rotate 旋转方向（0-3，每单位90°）
     * @param scaleY 水平方向缩放系数
     * @param scaleX 垂直方向缩放系数
     * @param widthBytes 打印宽度字节数，像素宽度为其8倍
     * @return 生成的点阵数据，异常时为null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForCP50(ixvodorPrinterLabelParamHelper pageParam, int scaleWidth, int scaleHeight, int rotate, float scaleY, float scaleX, int widthBytes){
        // Any exception from the drawing or packing steps is caught at the end and turns into a
        // null result instead of a partial list.
        try {
            //垂直系数画笔使用变量
            this.verticalScale = scaleX;
            //返回值
            ArrayList<ixvodorPrinterByteArrayHelper> buffArray = new ArrayList<>();
            //单页多个标签生成的Bitmap
            ArrayList<Bitmap> pages = new ArrayList<>();
            //打印宽度限制
            int xLimit = widthBytes * 8;
            //重新计算调整的宽度和高度，旋转后的宽度必须是8的倍数
            int resetWidth;
            // For rotate 1 or 3 the page is later turned by 90 degrees, so its height becomes the
            // printed width; that is why that branch pads the height, not the width, to a multiple
            // of 8.
            int resetHeight;
            //打印高度限制
            int printHeightLimit;
            //竖向排列，宽度高度互换，调整时考虑旋向
            if (rotate == 1 || rotate == 3){
                // Width takes the vertical factor and height the horizontal factor here, because
                // both axes swap once the page is turned by 90 or 270 degrees.
                resetWidth = ixvodorPrinterManager.getInstance().MathFloat(scaleWidth * verticalScale);
                resetHeight = ixvodorPrinterManager.getInstance().MathFloat(scaleHeight * scaleY);
                // Rounds up to the next multiple of 8 with a floor of 8 so each printed row fills
                // whole bytes, e.g. 203 becomes 208 and 5 becomes 8.
                resetHeight = resetHeight < 8 ? 8 : resetHeight % 8 > 0 ? resetHeight + (8 - resetHeight % 8) : resetHeight;
                // The unpadded width becomes the height of the turned page and caps how many rows
                // are packed later.
                printHeightLimit = resetWidth;
            }else {
                resetWidth = ixvodorPrinterManager.getInstance().MathFloat(scaleWidth * scaleY);
                resetHeight = ixvodorPrinterManager.getInstance().MathFloat(scaleHeight * verticalScale);
                // Same padding as the rotated branch, applied to the width because here it stays
                // the printed width.
                resetWidth = resetWidth < 8 ? 8 : resetWidth % 8 > 0 ? resetWidth + (8 - resetWidth % 8) : resetWidth;
                printHeightLimit = resetHeight;
            }

            // Clears no flags and sets anti-aliasing and bitmap filtering on every draw through a
            // canvas that uses this filter.
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            //补充背景大小
            Bitmap resetBackBitmap = pageParam.getBackground() != null ? Bitmap.createScaledBitmap(pageParam.getBackground(), resetWidth, resetHeight, false) : Bitmap.createBitmap(resetWidth, resetHeight, Bitmap.Config.ARGB_8888);
            //根据传入的旋转角度来旋转标签大小
            float labelRotation = rotate * 90;
            Matrix matrix = new Matrix();
            // The matrix turns the page clockwise by rotate times 90 degrees around its centre;
            // for 90 or 270 degrees createBitmap returns a bitmap with width and height swapped,
            // e.g. 320 by 208 becomes 208 by 320.
            matrix.setRotate(labelRotation, resetBackBitmap.getWidth() / 2, resetBackBitmap.getHeight() / 2);//旋转
            resetBackBitmap = Bitmap.createBitmap(resetBackBitmap, 0, 0, resetBackBitmap.getWidth(), resetBackBitmap.getHeight(), matrix, false);
            //缓存最终绘制元素的画布
            Canvas lastCanvas = new Canvas(resetBackBitmap);
            //无背景时填充白色，有背景时清空为透明
            if (pageParam.getBackground() == null){
                // Without a background the page starts opaque white, which the packing step turns
                // into blank dots.
                lastCanvas.drawColor(Color.WHITE);
            }else {
                // Drawing TRANSPARENT with the default source-over mode leaves the scaled
                // background pixels unchanged, so the background stays under the blocks.
                lastCanvas.drawColor(Color.TRANSPARENT);
            }
            lastCanvas.setDrawFilter(pfd);
            // Blocks are drawn in list order, so a later block paints over an earlier one where
            // their opaque pixels overlap.
            for (int i = 0; i < pageParam.getBlockParamList().size(); i++) {
                //临时画布缓存变量
                Canvas tempCanvas;
                //单个标签块，单个绘制元素
                ixvodorPrinterBlockParamHelper blockParam = pageParam.getBlockParamList().get(i);
                //获取参数对象
                Paint paint = blockParam.getPaint();
                // Holds only the block's own turn, reduced modulo 360; the label's turn is added
                // separately below.
                float blockBitmapRotation = blockParam.getRotation() % 360;
                //元素块不旋转，获取体积根据后续旋转参数进行调整
                float resetBlockWidth = blockParam.getWidth();
                float resetBlockHeight = blockParam.getHeight();
                float resetBlockLeft = blockParam.getLeft();
                float resetBlockTop = blockParam.getTop();

                //如果是文本形式，先根据文本内容修正宽度
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //文本参数
                    if (blockParam.getBlockTextParamList() == null) {
                        // A text block with no lines is skipped and leaves nothing on the page.
                        continue;
                    }
                    //获取最大的字符串元素
                    float textWidth = resetBlockWidth;
                    // Widens the block to its longest line so no line is clipped, but never
                    // narrows it below the given width; index 0 of the measurement is used as the
                    // width.
                    for (String temp : blockParam.getBlockTextParamList()) {
                        float length = ixvodorPrinterManager.getPaintMeasureTextSize(temp, blockParam.isVerticalText(), paint)[0];
                        textWidth = Math.max(textWidth, length);
                    }
                    resetBlockWidth = textWidth;
                }
                //计算块整数资源
                int blockWidth = ixvodorPrinterManager.getInstance().MathFloat(resetBlockWidth);
                int blockHeight = ixvodorPrinterManager.getInstance().MathFloat(resetBlockHeight);
                int blockLeft = ixvodorPrinterManager.getInstance().MathFloat(resetBlockLeft);
                int blockTop = ixvodorPrinterManager.getInstance().MathFloat(resetBlockTop);
                //对左、上块的坐标进行转换运算，主要匹配CP50的标签系数和旋转系数
                if (rotate == 1 || rotate == 3){
                    // Only the position is scaled here, with label-level factors; the size is
                    // scaled below using the accumulated block turn. For example, left 100 with
                    // scaleY 2 becomes 200 when the label is not turned.
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * verticalScale);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * scaleY);
                }else {
                    blockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft * scaleY);
                    blockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop * verticalScale);
                }
                //tip:块经过旋转后，累计旋转。在创建画布和缩放时，都需要按照累计之后的角度进行处理
                float blockRotation = (labelRotation + blockBitmapRotation) % 360;
                //缩放后的块位图宽高
                int tempWidth;
                int tempHeight;
                //组装变量，根据累计旋转角度，调整标签块的宽高
                if (blockRotation == 90 || blockRotation == 270){//需要交换宽高
                    // When the accumulated turn is 90 or 270, the block's width ends up along the
                    // vertical axis of the print, so it takes the vertical factor; e.g. a 100 by
                    // 40 block with verticalScale 1.5 and scaleY 2 becomes 150 by 80.
                    tempWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * verticalScale);
                    tempHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * scaleY);
                }else {//不需要交换宽高
                    tempWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth * scaleY);
                    tempHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight * verticalScale);
                }

                // A block that scales to zero pixels in either direction is skipped, since a
                // bitmap cannot be created with a zero size.
                if (tempWidth > 0 && tempHeight > 0) {
                    //创建块的位图缓存对象
                    Bitmap tempBitmap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);
                    //创建绘制画布
                    tempCanvas = new Canvas(tempBitmap);
                    //清空背景色
                    tempCanvas.drawColor(Color.TRANSPARENT);
                    if (blockRotation != 90 && blockRotation != 270) {
                        // The canvas is scaled by the same factors as the bitmap, so the drawing
                        // code below can work in unscaled block units.
                        tempCanvas.scale(scaleY, verticalScale);
                    }else {
                        tempCanvas.scale(verticalScale, scaleY);
                    }
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        // Text is drawn without the filter so its edges are not smoothed before
                        // thresholding.
                        tempCanvas.setDrawFilter(pfd);
                    }
                    //根据标签类型，生成对应的图片内容
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        try {
                            //文本参数
                            if (blockParam.getBlockTextParamList() == null) {
                                continue;
                            }
                            //计算显示元素的中点坐标
                            paint.setAntiAlias(false);
                            // Anti-aliasing and dithering are switched off on the block's own
                            // paint object, which keeps these settings after the call.
                            paint.setDither(false);
                            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                            //动态计算文本内容行数
                            int maxLineNums = Math.round(blockHeight / ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), paint)[1]);
                            //下限取1
                            maxLineNums = maxLineNums < 1 ? 1 : maxLineNums;
                            //上限不能超限
                            maxLineNums = maxLineNums > blockParam.getBlockTextParamList().length ? blockParam.getBlockTextParamList().length : maxLineNums;
                            // The row count is the block height divided by the measured height of
                            // the first line (index 1), clamped between 1 and the number of lines.
                            // For example, height 60 and line height 20 give 3 rows, cut to 2 when
                            // only two lines exist, so each row is 30 high.
                            int lineHeight = blockHeight / maxLineNums;
                            Rect drawRect = new Rect(0, 0, blockWidth, lineHeight);
                            int cy = drawRect.height() / 2;
                            // Puts the middle of the glyph box at the middle of the row: ascent is
                            // negative, so a 30 high row with ascent -14 and descent 4 gets
                            // baseline 15 + 5 = 20.
                            float baseline = cy - (fontMetrics.ascent + fontMetrics.descent) / 2;
                            float x = 0;
                            // y moves down one row height after each drawn line.
                            float y = 0;
                            //逐行绘制
                            for (int j = 0; j < maxLineNums; j++) {
                                //当前内容
                                String content = blockParam.getBlockTextParamList()[j];
                                // A null line is skipped without advancing y, so the next line
                                // takes its row.
                                if (content == null) {
                                    continue;
                                }
                                if (!blockParam.isVerticalText()) {
                                    //文本斜体需要偏移处理
                                    float itali = 0;
                                    if(paint.getTextSkewX() != 0){
                                        // The lean is tan of the absolute skew times the row
                                        // height, e.g. skew -0.25 on a 30 high row gives about
                                        // 7.7.
                                        itali = (float) Math.tan(Math.abs(paint.getTextSkewX())) * drawRect.height();
                                    }
                                    //分位置标签、内容，三个方向各处理一次来绘制
                                    switch (blockParam.getPaintTextAlign()) {
                                        case LEFT:
                                            break;
                                        case CENTER:
                                            // CENTER anchors at the middle and RIGHT at the right
                                            // edge, each pulled left by the lean, e.g. width 100
                                            // and lean 8 give 46 and 92.
                                            x = (blockWidth / 2) - itali / 2;
                                            break;
                                        case RIGHT:
                                            x = blockWidth - itali;
                                            break;
                                    }
                                    //绘制正常文本
                                    tempCanvas.drawText(content, x, y + baseline, paint);
                                    //绘制下划线
                                    if (blockParam.getPaintTextUnderLine()) {
                                        Paint paintLine = new Paint();
                                        paintLine.setStrokeWidth(2f);
                                        float startX = x;
                                        // The underline sits 2 pixels above the bottom of the row.
                                        float startY = y + drawRect.height() - 2;
                                        float stopY = y + drawRect.height() - 2;
                                        switch (blockParam.getPaintTextAlign()) {
                                            case CENTER:
                                                // The start moves back from the anchor by half or
                                                // all of the measured text width, so the line spans
                                                // the drawn text for centre and right anchoring.
                                                startX -= paint.measureText(content) / 2;
                                                break;
                                            case LEFT:
                                                break;
                                            case RIGHT:
                                                startX -= paint.measureText(content);
                                                break;
                                        }
                                        float endX = startX + paint.measureText(content);
                                        tempCanvas.drawLine(startX, startY, endX, stopY, paintLine);
                                    }
                                } else {
                                    //计算文本关于中点的对齐方式偏移值
                                    Paint.Align align = blockParam.getPaintTextAlign();
                                    // For vertical text the offset is half the free width for
                                    // CENTER and all of it for RIGHT. It is measured with the
                                    // paint's alignment set to LEFT for the moment.
                                    float offset = 0;
                                    if (align != Paint.Align.LEFT) {
                                        //临时设置文本的介质方向，便于获取其余方向坐标偏移值
                                        paint.setTextAlign(Paint.Align.LEFT);
                                        //计算偏移
                                        offset = (align == Paint.Align.CENTER)
                                                ? (blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(content, blockParam.isVerticalText(), paint)[0]) / 2f
                                                : (blockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(content, blockParam.isVerticalText(), paint)[0]);
                                    }
                                    //逐个打印文本中的字符
                                    tempCanvas.save();
                                    //旋转-90°，然后按照固定的位点摆放
                                    tempCanvas.rotate(-90, x, y);
                                    // After turning by -90 degrees about (x, y), the frame's x
                                    // axis points up and its y axis points right on the block.
                                    // Shifting x by minus the row height therefore moves the frame
                                    // one row down, and offset moves it right.
                                    tempCanvas.translate(-drawRect.height(), offset);
                                    //统计高度
                                    float textHeight = 0;
                                    for (int k = 0; k < content.length(); k++) {
                                        char character = content.charAt(k);
                                        float[] textSize = ixvodorPrinterManager.getPaintMeasureFontSize(character, blockParam.isVerticalText(), paint);
                                        // Recentres each glyph within its own cell, half of its
                                        // measured size at index 0, instead of within the row.
                                        baseline = textSize[0] / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;
                                        // Each character is drawn alone and advanced by its own
                                        // measured size, so characters of different sizes follow
                                        // one another along the turned axis.
                                        tempCanvas.drawText(String.valueOf(character), x, y + textHeight + baseline, paint);
                                        //绘制下划线
                                        if (blockParam.getPaintTextUnderLine()) {
                                            Paint paintLine = new Paint();
                                            paintLine.setStrokeWidth(2f);
                                            float startX = blockBitmapRotation == 180 ? x + textSize[1] : x;
                                            float endX = blockBitmapRotation == 180 ? x : textSize[1];
                                            float startY = y + textHeight + textSize[0] - 2;
                                            float stopY = y + textHeight + textSize[0] - 2;
                                            tempCanvas.drawLine(startX, startY, endX, stopY, paintLine);
                                        }
                                        //偏移当前Y轴的位置
                                        textHeight += textSize[0];
                                    }
                                    // restore drops the turn and shift so the next row is drawn in
                                    // the block's normal frame; afterwards the paint's alignment
                                    // is set back, because the paint belongs to the block.
                                    tempCanvas.restore();
                                    //还原对齐方式
                                    paint.setTextAlign(align);
                                }
                                // Advances one row; with rows of 30 the lines start at y 0, 30 and
                                // 60.
                                y += drawRect.height();
                            }
                        } catch (Exception e) {
                            System.out.println("重写文本至图片异常，原因：" + e.toString());
                        }
                    }
                    // Any view type whose name ends with "line" takes this branch, rectangle_line
                    // included.
                    if (blockParam.getViewType().toString().endsWith("line")) {
                        //重绘纯线条、任意形状的线框为临时画布
                        try {
                            Paint paintLine = new Paint();
                            paintLine.setStrokeWidth(blockParam.getLineWidth());
                            paintLine.setAntiAlias(true);
                            paintLine.setStyle(Paint.Style.STROKE);
                            // Half the stroke width: a stroke is centred on its path, so insetting
                            // the path by diff keeps the stroke inside the bitmap.
                            float diff = blockParam.getLineWidth() / 2f;
                            //创建线框轨迹路线
                            Path path = new Path();
                            //获取线框参数范围
                            if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                                // For a 100 wide block with stroke 4 the right edge goes to 98;
                                // the bottom works out to height minus diff, since diff minus 2
                                // times diff is minus diff.
                                int endX = ixvodorPrinterManager.getInstance().MathFloat(resetBlockWidth + 0f - diff);
                                int endY = ixvodorPrinterManager.getInstance().MathFloat(resetBlockHeight + diff - 2f * diff);
                                //绘制一个矩形框线
                                path.moveTo(0, diff);
                                path.lineTo(endX, diff);
                                path.lineTo(endX, endY);
                                path.lineTo(0 + diff, endY);
                                path.lineTo(0 + diff, diff);
                            } else {
                                //默认右边即线条的长度
                                path.moveTo(0, diff);
                                // A plain line runs along the top, inset by diff, across the
                                // block's integer width.
                                path.lineTo(blockWidth + 0f, diff);
                            }
                            tempCanvas.drawPath(path, paintLine);
                        } catch (Exception e) {
                            System.out.println("重绘线、线框至图片异常，原因：" + e.toString());
                        }
                    }
                    if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                        Paint paintLine = new Paint();
                        paintLine.setStrokeWidth(1f);
                        paintLine.setAntiAlias(true);
                        paintLine.setStyle(Paint.Style.FILL);
                        //图像是否已成功绘制
                        boolean hasDel = false;
                        // hasDel becomes true only after the image is drawn. A mutable ARGB_8888
                        // copy is drawn and recycled in finally, so the block's own bitmap is not
                        // recycled here.
                        if (blockParam.getBitmap() != null) {
                            Bitmap resource = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                            if (resource != null) {
                                try {
                                    //重置矩阵数据
                                    Matrix matrix1 = new Matrix();
                                    matrix1.postScale(1f / blockParam.getImageScaleMultiple(), 1f / blockParam.getImageScaleMultiple());
                                    // Shrinks the image by getImageScaleMultiple and centres it,
                                    // e.g. a 160 wide image with multiple 2 in a 100 wide block is
                                    // drawn 80 wide starting at 10.
                                    float cx = ((float) blockWidth - ((float) resource.getWidth() / blockParam.getImageScaleMultiple())) / 2;
                                    float cy = ((float) blockHeight - ((float) resource.getHeight() / blockParam.getImageScaleMultiple())) / 2;
                                    matrix1.postTranslate(cx, cy);
                                    tempCanvas.drawBitmap(resource, matrix1, paintLine);
                                    //回位
                                    matrix1.postTranslate(-cx, -cy);
                                    hasDel = true;
                                } catch (Exception e) {
                                    System.out.println("重写图像至图片异常，原因：" + e.toString());
                                } finally {
                                    if (!resource.isRecycled()) {
                                        resource.recycle();
                                    }
                                }
                            }
                        }
                        // An image block with no bitmap, or one whose draw threw, is dropped
                        // before it reaches the page.
                        if (!hasDel) {
                            continue;
                        }
                    }

                    //矩阵扩展
                    matrix = new Matrix();
                    //根据标签块各自的旋转角度，旋转标签
                    matrix.setRotate(blockBitmapRotation, tempBitmap.getWidth() / 2, tempBitmap.getHeight() / 2);//旋转
                    //根据matrix新建bitmap对象
                    tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);
                    //画布绘制区域
                    Rect labelRect = new Rect(0, 0, resetWidth, resetHeight);
                    //当前块绘制区域
                    Rect blockRect = new Rect(blockLeft, blockTop, blockLeft + tempBitmap.getWidth(), blockTop + tempBitmap.getHeight());
                    //计算块绘图区域在图纸中的合法区域
                    Rect newBlockRect = getNewBlockRect(labelRect, blockRect);
                    // The block, already turned by its own angle, is clipped to the unturned label
                    // area. An empty intersection means it lies wholly outside, so its bitmap is
                    // freed and nothing is drawn.
                    if (newBlockRect.isEmpty()) {
                        //不在合法区域
                        if (!tempBitmap.isRecycled()){
                            tempBitmap.recycle();
                        }
                    } else {
                        //根据合法区域，裁剪这一个打印块
                        Bitmap aPrintBlock = Bitmap.createBitmap(tempBitmap, newBlockRect.left - blockLeft, newBlockRect.top - blockTop, newBlockRect.width(), newBlockRect.height(), null, false);
                        // The crop above starts at the part of the block inside the label, e.g.
                        // blockLeft -10 skips the first 10 columns. The crop is then turned by the
                        // label angle so it matches the turned page.
                        if (tempBitmap != null && !tempBitmap.isRecycled()){
                            tempBitmap.recycle();
                        }
                        //扩展矩阵
                        matrix = new Matrix();
                        //根据标签的旋转角度，旋转打印块
                        matrix.setRotate(labelRotation, aPrintBlock.getWidth() / 2, aPrintBlock.getHeight() / 2);//旋转
                        //根据matrix新建bitmap对象
                        aPrintBlock = Bitmap.createBitmap(aPrintBlock, 0, 0, aPrintBlock.getWidth(), aPrintBlock.getHeight(), matrix, false);

                        //根据各自偏移面的旋转角度整合x和y坐标
                        int[] direction0 = new int[]{
                                blockLeft < 0 ? 0 : blockLeft,
                                blockTop < 0 ? 0 : blockTop
                        };
                        // Each direction array holds the crop's top-left corner on the turned page
                        // for one label turn, built from the clamped position and the clipped
                        // size. direction1 maps for a clockwise quarter turn: resetHeight 240, top
                        // 20, clipped height 50 and left 30 give (170, 30).
                        int[] direction1 = new int[]{
                                resetHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height(),
                                blockLeft < 0 ? 0 : blockLeft
                        };
                        // A half turn mirrors both axes, e.g. resetWidth 320, left 30 and clipped
                        // width 100 give x 190.
                        int[] direction2 = new int[]{
                                resetWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width(),
                                resetHeight - (blockTop < 0 ? 0 : blockTop) - newBlockRect.height()
                        };
                        // A three-quarter turn uses the top as x and the distance from the right
                        // edge as y.
                        int[] direction3 = new int[]{
                                blockTop < 0 ? 0 : blockTop,
                                resetWidth - (blockLeft < 0 ? 0 : blockLeft) - newBlockRect.width()
                        };
                        //组装坐标值
                        Point lastPoint = new Point(0, 0);
                        //选择坐标系，根据打印方向旋转角度
                        switch (rotate) {
                            // Any rotate value other than 1, 2 or 3 lands here and uses the
                            // unturned position.
                            default://0°打印角度，不需要修改坐标系
                            {
                                lastPoint.x = direction0[0];
                                lastPoint.y = direction0[1];
                                break;
                            }
                            case 1://旋转90°
                            {
                                lastPoint.x = direction1[0];
                                lastPoint.y = direction1[1];
                                break;
                            }
                            case 2://旋转180°
                            {
                                lastPoint.x = direction2[0];
                                lastPoint.y = direction2[1];
                                break;
                            }
                            case 3://旋转270°
                            {
                                lastPoint.x = direction3[0];
                                lastPoint.y = direction3[1];
                                break;
                            }
                        }
                        //修正可以为0的位点
                        lastPoint.x = lastPoint.x < 0 ? 0 : lastPoint.x;
                        // Negative corners are clamped to 0.
                        lastPoint.y = lastPoint.y < 0 ? 0 : lastPoint.y;

                        //最后绘制当前块到图纸
                        lastCanvas.drawBitmap(aPrintBlock, lastPoint.x, lastPoint.y, null);

                        // The block was drawn with a null paint, so its transparent pixels keep
                        // what is already on the page; a debug image is then saved per placed
                        // block, numbered from 1 by list position.
                        ixvodorPrinterManager.getInstance().saveDebugImage(aPrintBlock,"block_" + (i + 1));
                        if (!aPrintBlock.isRecycled()){
                            aPrintBlock.recycle();
                        }
                    }
                }

            }
            //拼装所有标签Bitmap
            Bitmap lastPageBitmap = Bitmap.createBitmap(xLimit,resetBackBitmap.getHeight(),Bitmap.Config.ARGB_8888);
            //绘制画布
            Canvas thisCanvas = new Canvas(lastPageBitmap);
            //清空背景色
            thisCanvas.drawColor(Color.TRANSPARENT);
            //重写导入抗锯齿滤镜
            thisCanvas.setDrawFilter(pfd);

            //居中对齐
            int xOffset = (lastPageBitmap.getWidth() - resetBackBitmap.getWidth()) / 2;
            // Centres the page in a bitmap exactly xLimit wide: a 320 wide page on a 384 dot head
            // gets 32 columns of margin on each side.
            if (xOffset >=0){
                thisCanvas.drawBitmap(resetBackBitmap,xOffset,0,null);
            }else {
                //当前图纸宽度太宽了
                Rect sourceRect = new Rect(Math.abs(xOffset),0,resetBackBitmap.getWidth() - Math.abs(xOffset),lastPageBitmap.getHeight());
                // A page wider than the head loses |xOffset| columns on each side and the rest is
                // drawn into xLimit columns; 400 wide gives columns 8 to 392 drawn into 384.
                thisCanvas.drawBitmap(resetBackBitmap,sourceRect,new Rect(0,0,lastPageBitmap.getWidth(),lastPageBitmap.getHeight()),null);
            }
            if (resetBackBitmap != null && !resetBackBitmap.isRecycled()){
                resetBackBitmap.recycle();
            }
            // Only one page bitmap is added, so the loop below runs once.
            pages.add(lastPageBitmap);

            for (int i = 0; i < pages.size(); i++) {
                Bitmap one = pages.get(i);
                ixvodorPrinterManager.getInstance().saveDebugImage(one,"label_" + (i + 1));
                // Width and height are capped by xLimit and printHeightLimit.
                int printWidth = one.getWidth() > xLimit ? xLimit : one.getWidth();
                int printHeight = one.getHeight() > printHeightLimit ? printHeightLimit : one.getHeight();
                //单次向量限制
                int limit = 0x4000;
                // Bytes per row, rounded up; 384 dots give 48.
                int widthByte = (printWidth / 8) + (printWidth % 8 > 0 ? 1 : 0);
                // Rows per frame so that one frame holds close to 0x4000 (16384) bytes, e.g. 16384
                // / 48 is about 341 rows.
                int frameHeight = ixvodorPrinterManager.getInstance().MathFloat((float) limit / (float) widthByte);
                // Frames needed, rounded up: 1000 rows at 341 per frame give 3 frames, the last
                // 318 rows high.
                int heightFrames = printHeight / frameHeight + (printHeight % frameHeight > 0 ? 1 : 0);
                for (int temp = 0; temp < heightFrames; temp++) {
                    //按块传递
                    int frameHeightNeed = (temp == heightFrames - 1) ? printHeight - temp * frameHeight : frameHeight;
                    Bitmap frameBitmap = Bitmap.createBitmap(one, 0, temp * frameHeight, printWidth, frameHeightNeed);
                    byte[] bitBytes = new byte[widthByte * (frameHeightNeed)];
                    int[] pixels = new int[frameBitmap.getWidth() * (frameBitmap.getHeight())];//颜色缓存空间
                    frameBitmap.getPixels(pixels, 0, printWidth, 0, 0, printWidth, frameBitmap.getHeight());
                    // Shared threshold: each colour channel at or above it becomes 255, below it
                    // 0.
                    int giValue = ixvodorPrinterManager.dotConvertValue;
                    for (int j = 0; j < frameHeightNeed; j++) {
                        String binaryString = "";
                        for (int k = 0; k < printWidth; k++) {
                            if ((j * printWidth + k) > pixels.length) {
                                break;
                            }
                            // 获得Bitmap 图片中每一个点的color颜色值
                            int pixel = pixels[j * printWidth + k];
                            // 颜色值的操作
                            int red = ((pixel & 16711680) >> 16);
                            int green = ((pixel & '\uff00') >> 8);
                            int blue = (pixel & 255);
                            if (red >= giValue) {
                                red = 255;
                            } else {
                                red = 0;
                            }
                            if (green >= giValue) {
                                green = 255;
                            } else {
                                green = 0;
                            }
                            if (blue >= giValue) {
                                blue = 255;
                            } else {
                                blue = 0;
                            }
                            // The arithmetic shift sign-extends, but shifting left by 24 again
                            // restores the original alpha byte in the top 8 bits.
                            int alpha = (pixel & -16777216) >> 24<<24; // 保留透明度字节
                            //新的ARGB
                            pixel = alpha | (red << 16) | (green << 8) | blue;

                            // Only fully transparent black (0) and opaque white (-1) give a blank
                            // dot. Every other thresholded colour, including transparent or partly
                            // transparent white, gives a printed dot.
                            if (pixel == 0 || pixel == -1) {
                                binaryString += "0";
                            } else {
                                binaryString += "1";
                            }
                            // 1字节8个像素，行尾不足8位补0
                            if (k == printWidth - 1) {
                                // At the row end the pending bits are padded with 0 to a full
                                // byte, so widths not divisible by 8 still fill widthByte bytes.
                                if (binaryString.length() < 8) {
                                    int padding = 8 - binaryString.length();
                                    for (int n = 0; n < padding; n++) {
                                        binaryString += "0";
                                    }
                                }
                            }
                            if (binaryString.length() == 8) {
                                int zi = Integer.parseInt(binaryString, 2);
                                // Maps the last column of each byte to its index: k 7 gives byte
                                // 0, k 15 gives byte 1, and at the end of a 20 dot row k 19 gives
                                // byte 2. widthByte * j moves to row j, and the leftmost dot goes
                                // into the high bit.
                                bitBytes[((k + 7) / 8 * 8 + 1) / 8 - 1 + (widthByte * j)] = (byte) (zi & 0xFF);
                                binaryString = "";
                            }
                        }
                    }

                    //创建打印块进行缓存
                    ixvodorPrinterByteArrayHelper printBlock = new ixvodorPrinterByteArrayHelper();
                    printBlock.setWidth(printWidth);
                    printBlock.setHeight(frameHeightNeed);
                    printBlock.setLeft(0);//左上
                    // Each frame records its top row on the page; left is 0 because every frame
                    // spans the full print width.
                    printBlock.setTop(temp * frameHeight);

                    // Only the compressed bytes are stored; the raw size is widthByte times the
                    // frame height.
                    byte[] lzo1 = LZOUtil.lzo1xCompress(bitBytes);
                    printBlock.setByteArray(lzo1);
                    buffArray.add(printBlock);
                    if (frameBitmap != null && !frameBitmap.isRecycled()){
                        frameBitmap.recycle();
                    }

                }
                if (one != null && !one.isRecycled()){
                    one.recycle();
                }
            }
            pages.clear();

            // The caller's background bitmap is recycled and cleared here, so the label parameters
            // no longer carry it after this call.
            if (pageParam.getBackground() != null && !pageParam.getBackground().isRecycled()){
                pageParam.getBackground().recycle();
                pageParam.setBackground(null);
            }

            // lastPageBitmap is the same object already recycled through pages, so the isRecycled
            // check is what prevents a second recycle.
            if (lastPageBitmap != null && !lastPageBitmap.isRecycled()){
                lastPageBitmap.recycle();
            }

            return buffArray;
        } catch (Exception e) {
            System.out.println("生成块点阵内容异常，原因：" + e.toString());
        }
        // null tells the caller that some step threw.
        return null;//此次执行异常，生成的点阵信息结果为空
    }

    /**
     * Returns the part of blockRect inside labelRect, or an empty (0,0,0,0) rect when either is
     * empty or they do not overlap, since setIntersect leaves the target unchanged when there is
     * no overlap.
     */
    private Rect getNewBlockRect(Rect labelRect, Rect blockRect) {
        Rect newRect = new Rect(0, 0, 0, 0);
        try {
            if (labelRect.isEmpty() || blockRect.isEmpty()) {
                return newRect;
            }
            //计算取交集区域
            newRect.setIntersect(labelRect, blockRect);
        } catch (Exception e) {
            System.out.println("获取块在模板中的区域异常，原因：" + e.getMessage());
        }
        return newRect;
    }

}
