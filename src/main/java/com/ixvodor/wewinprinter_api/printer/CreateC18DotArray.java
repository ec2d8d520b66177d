/*
 * Renders a label (an optional background plus a list of text, line, rectangle-line and image
 * blocks) into one page bitmap turned by the print direction, then turns that page into 1-bit rows
 * packed into bytes, LZO-compressed in slices. Each block is drawn on its own transparent bitmap
 * with the horizontal and vertical scale factors, turned by its own rotation, clipped to the
 * label, turned by the page direction and pasted at a position that depends on that direction. The
 * finished page is centred in a strip maxBitWidth*8 pixels wide before slicing. Each call
 * overwrites the shared static verticalScale, and bitmaps are recycled as soon as they have been
 * used, the label's background included.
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
 * C18标签页图像点阵生成(单例)
 */
public class CreateC18DotArray{

    /**
     * Single shared instance, created lazily; volatile so that the double-checked locking in
     * getInstance never hands out a half-built object.
     */
    private volatile static CreateC18DotArray instance = null;

    public static CreateC18DotArray getInstance(){
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (CreateC18DotArray.class) {
                if (instance == null) {
                    instance = new CreateC18DotArray();
                }
            }
        }
        return instance;
    }

    /**
     * Static and shared by all callers; every conversion call overwrites it with its
     * a_verticalScale argument, though the conversion itself reads the argument rather than this
     * field.
     */
    public static float verticalScale=0.87684727f;

    /**
     * 标签点阵转换(C18专用)
     *
     * @return 点阵数据列表，异常时返回null
     */
    public ArrayList<ixvodorPrinterByteArrayHelper> getDotArrayFromPixelsForC18(ixvodorPrinterLabelParamHelper mLabelParam, int mLabelWidth, int mLabelHeight, int direction, float scale, float a_verticalScale, int maxBitWidth) {
        // Any exception in the whole conversion is caught at the end, logged, and turned into a
        // null result.
        try {
            verticalScale = a_verticalScale;
            ArrayList<ixvodorPrinterByteArrayHelper> dotArray = new ArrayList<>();
            ArrayList<Bitmap> labelBitmapArray = new ArrayList<>();//标签图片列表
            int targetLabelWidth, targetLabelHeight;
            //点阵最大行数(页图旋转后的高度)
            int maxDotHeight;
            // Each byte carries 8 dots, so maxBitWidth = 48 gives a strip 384 pixels wide.
            int maxWidth = maxBitWidth * 8;

            // Directions 1 and 3 are quarter turns, so the label's width is scaled by the vertical
            // factor and its height by the horizontal one; the height is padded up to a multiple
            // of 8 (at least 8) because after turning it becomes the row width packed into bytes,
            // e.g. 100 becomes 104 and 5 becomes 8.
            if (direction == 1 || direction == 3) {
                targetLabelWidth = ixvodorPrinterManager.getInstance().MathFloat(mLabelWidth * a_verticalScale);
                targetLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(mLabelHeight * scale);
                if (targetLabelHeight < 8) {
                    targetLabelHeight = 8;
                } else {
                    if (targetLabelHeight % 8 > 0) {
                        targetLabelHeight += 8 - targetLabelHeight % 8;
                    }
                }
                // After a 90° or 270° turn the scaled label width becomes the number of dot rows.
                maxDotHeight = targetLabelWidth;
            } else {
                // Directions 0 and 2 keep the label upright, so the width is the row width and is
                // padded the same way, e.g. 203 becomes 208.
                targetLabelWidth = ixvodorPrinterManager.getInstance().MathFloat(mLabelWidth * scale);
                targetLabelHeight = ixvodorPrinterManager.getInstance().MathFloat(mLabelHeight * a_verticalScale);
                if (targetLabelWidth < 8) {
                    targetLabelWidth = 8;
                } else {
                    if (targetLabelWidth % 8 > 0) {
                        targetLabelWidth += 8 - targetLabelWidth % 8;
                    }
                }
                maxDotHeight = targetLabelHeight;
            }
            Paint paint;
            //抗锯齿
            PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Bitmap mPageBitmap;
            // Without a background the page starts as an empty ARGB bitmap; with one, the
            // background is stretched to the target size without filtering.
            if (mLabelParam.getBackground() == null) {
                mPageBitmap = Bitmap.createBitmap(targetLabelWidth, targetLabelHeight, Bitmap.Config.ARGB_8888);
            } else {
                mPageBitmap = Bitmap.createScaledBitmap(mLabelParam.getBackground(), targetLabelWidth, targetLabelHeight, false);
            }
            Matrix matrix=new Matrix();
            // direction counts quarter turns (1 gives 90°); createBitmap with a rotating matrix
            // returns the bounding box of the turned image, so for 90° and 270° the page's width
            // and height swap.
            float d = direction * 90.0f;
            matrix.setRotate(d, mPageBitmap.getWidth() / 2, mPageBitmap.getHeight() / 2);
            mPageBitmap = Bitmap.createBitmap(mPageBitmap, 0, 0, mPageBitmap.getWidth(), mPageBitmap.getHeight(), matrix, false);
            Canvas pageCanvas = new Canvas(mPageBitmap);
            // A blank page is filled white; filling a background page with TRANSPARENT under the
            // default blend mode leaves the background unchanged.
            if(mLabelParam.getBackground()==null){
                pageCanvas.drawColor(Color.WHITE);
            }else{
                pageCanvas.drawColor(Color.TRANSPARENT);
            }
            pageCanvas.setDrawFilter(paintFlagsDrawFilter);
            // Blocks are drawn in list order, so later blocks paint over earlier ones; a block
            // skipped with continue has no effect on the rest.
            for (int z = 0; z < mLabelParam.getBlockParamList().size(); z++) {
                ixvodorPrinterBlockParamHelper blockParam = mLabelParam.getBlockParamList().get(z);
                paint = blockParam.getPaint();
                // Java's % keeps the sign, so -90 stays -90 and 450 becomes 90.
                float blockRotation =blockParam.getRotation()%360;
                //块宽度
                float blockWidth =blockParam.getWidth();
                //块高度
                float blockHeight =blockParam.getHeight();
                //块左部距离
                float blockLeft =blockParam.getLeft();
                //块顶部距离
                float blockTop =blockParam.getTop();
                // A text block is widened to its widest measured line so that no line is cut off;
                // the wider width is only used for this rendering. A text block with no line list
                // is skipped entirely.
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    //如果是文本，则需要根据文本长度计算出块宽度
                    String[] mTextList = blockParam.getBlockTextParamList();
                    if(mTextList==null){
                        continue;
                    }
                    for (String mTextStr : mTextList) {
                        //根据文本内容获取宽度
                        float finalTextWidth = ixvodorPrinterManager.getPaintMeasureTextSize(mTextStr, blockParam.isVerticalText(), paint)[0];
                        //文本宽度 与 块自定义宽度 取最大 (注：根据文本修改的块宽度，只针对块自动生成的点阵图有效，并不能修改原块的宽度)
                        blockWidth =Math.max(blockWidth, finalTextWidth);
                    }
                }
                //临时标签块的宽度和高度(单位：像素)
                int tempBlockWidth = ixvodorPrinterManager.getInstance().MathFloat(blockWidth);
                // The block's size and offset are converted to whole pixels before scaling.
                int tempBlockHeight = ixvodorPrinterManager.getInstance().MathFloat(blockHeight);
                int tempBlockLeft = ixvodorPrinterManager.getInstance().MathFloat(blockLeft);
                int tempBlockTop = ixvodorPrinterManager.getInstance().MathFloat(blockTop);
                //临时标签块位置(相对于标签的坐标，X轴 Y轴)
                int tempBlockX = 0;
                int tempBlockY = 0;
                // Block offsets follow the same axis mapping as the page size: for directions 1
                // and 3 left uses the vertical factor and top the horizontal one.
                if (direction == 1 || direction == 3) {
                    //纵向打印
                    tempBlockX = ixvodorPrinterManager.getInstance().MathFloat(tempBlockLeft * a_verticalScale);
                    tempBlockY = ixvodorPrinterManager.getInstance().MathFloat(tempBlockTop * scale);
                } else {
                    //横向打印
                    tempBlockX = ixvodorPrinterManager.getInstance().MathFloat(tempBlockLeft * scale);
                    tempBlockY = ixvodorPrinterManager.getInstance().MathFloat(tempBlockTop * a_verticalScale);
                }
                //块旋转后的宽高
                float k = (d + blockRotation) % 360f;//只按90度的倍数来计算宽高
                //放大后的块宽和高(物理像素)
                int realBlockWidth;
                int realBlockHeight;
                //块方向为90度或270度时，宽用纵向比例、高用横向比例缩放
                if (k == 90f || k == 270f) {
                    realBlockWidth=ixvodorPrinterManager.getInstance().MathFloat(tempBlockWidth*a_verticalScale);
                    realBlockHeight=ixvodorPrinterManager.getInstance().MathFloat(tempBlockHeight*scale);
                }else{
                    realBlockWidth=ixvodorPrinterManager.getInstance().MathFloat(tempBlockWidth*scale);
                    realBlockHeight=ixvodorPrinterManager.getInstance().MathFloat(tempBlockHeight*a_verticalScale);
                }
                Bitmap mBitmap;
                Canvas mCanvas;
                // A block whose scaled width or height is 0 or less is skipped, since a bitmap
                // needs positive dimensions; the canvas takes the same scale factors, so content
                // below is drawn in unscaled block units.
                if(realBlockWidth>0&&realBlockHeight>0){
                    mBitmap = Bitmap.createBitmap(realBlockWidth, realBlockHeight, Bitmap.Config.ARGB_8888);
                    mCanvas = new Canvas(mBitmap);
                    mCanvas.drawColor(Color.TRANSPARENT);
                    if (k == 90f || k == 270f) {
                        mCanvas.scale(a_verticalScale, scale);
                    }else{
                        mCanvas.scale(scale, a_verticalScale);
                    }
                    // Text is drawn without the filtering filter, matching the anti-aliasing and
                    // dithering that are switched off on its paint, so glyph edges stay hard.
                    if (blockParam.getViewType() != ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                        mCanvas.setDrawFilter(paintFlagsDrawFilter);
                    }
                }else{
                    continue;
                }
                //区分类型的"重新绘制(点阵图)"
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.text) {
                    try {
                        if (blockParam.getBlockTextParamList() != null) {
                            paint.setAntiAlias(false);//关闭抗锯齿
                            paint.setDither(false);//关闭图像抖动
                            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                            // The first line's measured height is taken as the line height, and
                            // the line count is round(block height / line height) clamped to
                            // between 1 and the number of strings; e.g. height 60 and text size 24
                            // gives round(2.5) = 3, which drops to 2 when there are only two
                            // strings.
                            float textSize = ixvodorPrinterManager.getPaintMeasureTextSize(blockParam.getBlockTextParamList()[0], blockParam.isVerticalText(), paint)[1];
                            int mlineCount = Math.round(tempBlockHeight / textSize);
                            if (mlineCount < 1) {
                                mlineCount = 1;
                            }
                            if (mlineCount > blockParam.getBlockTextParamList().length) {
                                mlineCount = blockParam.getBlockTextParamList().length;
                            }
                            // Integer division, so 60 px over 2 lines gives 30 px per line and any
                            // remainder stays blank at the bottom.
                            int mlineHeight = tempBlockHeight / mlineCount;
                            float defx = 0;
                            float defy = 0;
                            Rect mLineRect = new Rect(0, 0, tempBlockWidth, mlineHeight);
                            // Centres the glyphs in the line: half the line height minus the
                            // midpoint of ascent (negative) and descent; e.g. a 30 px line with
                            // ascent -22 and descent 6 gives 15 + 8 = 23.
                            float baseLineY = mLineRect.height() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;//文字基线(行内垂直居中)
                            for (int x = 0; x < mlineCount; x++) {
                                String lText = blockParam.getBlockTextParamList()[x];
                                if (lText == null) {
                                    continue;
                                }
                                // Horizontal text relies on the paint's own alignment: with CENTER
                                // the text centres on defx and with RIGHT it ends there. fl, the
                                // line height times tan(|skewX|), pulls the anchor left so that
                                // slanted glyphs stay inside the block.
                                if (blockParam.isVerticalText() == false) {
                                    float skewX = paint.getTextSkewX();
                                    //倾斜文字在水平方向上的偏移量
                                    float fl = 0;
                                    if(skewX!=0){
                                        //有角度的文字修正X轴
                                        fl = mLineRect.height() * (float) Math.tan(Math.abs(paint.getTextSkewX()));
                                    }
                                    switch (blockParam.getPaintTextAlign()) {
                                        case CENTER://居中
                                            defx = tempBlockWidth / 2 - fl / 2;
                                            break;
                                        case RIGHT://右对齐
                                            defx = tempBlockWidth - fl;
                                            break;
                                        default:
                                            break;
                                    }
                                    mCanvas.drawText(lText, defx,defy+baseLineY, paint);
                                    // The underline sits 2 px above the line's bottom; its start
                                    // moves left by the full text width for RIGHT or half of it
                                    // for CENTER so that it spans the text as drawn.
                                    if (blockParam.getPaintTextUnderLine()) {
                                        //绘制下划线
                                        Paint paint1 = new Paint();
                                        paint1.setStrokeWidth(2);
                                        float sx = defx;
                                        float sy = defy + mLineRect.height() - 2;
                                        switch (blockParam.getPaintTextAlign()) {
                                            case CENTER:
                                                float wx = paint.measureText(lText) / 2;
                                                sx = sx - wx;
                                                break;
                                            case RIGHT:
                                                float mw = paint.measureText(lText);
                                                sx = sx - mw;
                                                break;
                                        }
                                        float mArrayWidth = paint.measureText(lText);
                                        mCanvas.drawLine(sx, sy, sx + mArrayWidth, sy, paint1);
                                    }
                                } else {
                                    //竖版文字绘制
                                    Paint.Align mAlign = blockParam.getPaintTextAlign();
                                    float mYlen = 0;
                                    if (mAlign != Paint.Align.LEFT) {
                                        //修正对齐模式，默认对左边修正，当居中时，修正为居中，当右对齐时，修正为右对齐.
                                        paint.setTextAlign(Paint.Align.LEFT);
                                        if (mAlign == Paint.Align.CENTER) {
                                            mYlen = (tempBlockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(lText, blockParam.isVerticalText(), paint)[0]) / 2;//居中计算距离
                                        } else {
                                            mYlen = tempBlockWidth - ixvodorPrinterManager.getPaintMeasureTextSize(lText, blockParam.isVerticalText(), paint)[0];//右对齐计算距离
                                        }
                                    }
                                    mCanvas.save();
                                    mCanvas.rotate(-90, defx, defy);//旋转画布90度，实现垂直文字输出
                                    // After the turn, this moves back one line height and across
                                    // by the alignment offset, so each line's characters run
                                    // within their own column.
                                    mCanvas.translate(-mLineRect.height(), mYlen);
                                    float fl = 0f;//每次输出字符后定位下一次字符输出的偏移量。
                                    for (int j = 0; j < lText.length(); j++) {
                                        char letter = lText.charAt(j);
                                        float[] letWH = ixvodorPrinterManager.getPaintMeasureFontSize(letter, blockParam.isVerticalText(), paint);
                                        // Each character is centred in its own measured extent
                                        // letWH[0], and fl advances by that extent so the next
                                        // character follows directly after it.
                                        baseLineY = letWH[0] / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;//获取行基线(中间开始)，注意，此基线，是针对于水平文字的基线。
                                        mCanvas.drawText(String.valueOf(letter), defx, defy + fl + baseLineY, paint);//绘制文字
                                        if (blockParam.getPaintTextUnderLine()) {
                                            //绘制下划线
                                            Paint paint1 = new Paint();
                                            paint1.setStrokeWidth(2);
                                            float sx = defx;
                                            float ex = letWH[1];
                                            float sy = defy + fl + letWH[0] - 2;
                                            // Only a block rotation of exactly 180 swaps the
                                            // underline's start and end points.
                                            if (blockRotation == 180) {
                                                sx = defx + letWH[1];
                                                ex = defx;
                                            }
                                            mCanvas.drawLine(sx, sy, ex, sy, paint1);
                                        }
                                        fl += letWH[0];
                                    }
                                    mCanvas.restore();
                                    paint.setTextAlign(mAlign);
                                }
                                // Both horizontal and vertical lines step down by one line height
                                // from the shared defy.
                                defy += mLineRect.height();
                            }
                        } else {
                            continue;
                        }
                    } catch (Exception ex) {
                        // A failure while drawing text is only logged; the block is still pasted
                        // with whatever was drawn before the failure.
                        System.out.println("重写文本至图片异常，原因：" + ex.toString());
                    }
                }
                //标准线、线框需要重新绘制
                if (blockParam.getViewType().toString().endsWith("line")) {
                    try {
                        Paint mPaint = new Paint();
                        mPaint.setStrokeWidth(blockParam.getLineWidth());
                        mPaint.setAntiAlias(true);
                        mPaint.setStyle(Paint.Style.STROKE);
                        // A stroke is centred on its path, so shifting it by half the line width
                        // keeps the stroke's outer edge inside the bitmap; a 4 px line is shifted
                        // by 2.
                        float halfPorint = blockParam.getLineWidth() / 2;//线的一半大小(线宽)
                        Path mPath = new Path();
                        if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.rectangle_line) {
                            // Rectangle corners are inset by half the line width: rx = width -
                            // half and ry = height - half, e.g. width 100 with a 4 px line gives
                            // rx = 98. The path starts at x = 0 and returns to x = half to close
                            // the outline.
                            int rx = ixvodorPrinterManager.getInstance().MathFloat(blockWidth + 0 - halfPorint);
                            int ry = ixvodorPrinterManager.getInstance().MathFloat(blockHeight + halfPorint - (halfPorint * 2));
                            mPath.moveTo(0, halfPorint);//第一个点
                            mPath.lineTo(rx, halfPorint);//第二个点
                            mPath.lineTo(rx, ry);//第三个点
                            mPath.lineTo(0 + halfPorint, ry);//第四个点
                            mPath.lineTo(0 + halfPorint, halfPorint);//第五个点
                        } else {
                            // A plain line is one horizontal stroke along the top, the full block
                            // width.
                            mPath.moveTo(0, halfPorint);
                            mPath.lineTo(tempBlockWidth + 0, halfPorint);
                        }
                        mCanvas.drawPath(mPath, mPaint);
                    } catch (Exception ex) {
                        System.out.println("重绘线、线框至图片异常，原因：" + ex.toString());
                    }
                }
                //图片需要重新绘制
                if (blockParam.getViewType() == ixvodorPrinterBlockParamHelper.ViewTypeEnum.image) {
                    Paint mPaint = new Paint();
                    mPaint.setStrokeWidth(1);
                    mPaint.setAntiAlias(true);
                    mPaint.setStyle(Paint.Style.FILL);
                    if (blockParam.getBitmap() != null) {
                        Bitmap imgBitmap = blockParam.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                        if (imgBitmap != null) {
                            try {
                                Matrix matrix2 = new Matrix();
                                matrix2.postScale(1 / blockParam.getImageScaleMultiple(), 1 / blockParam.getImageScaleMultiple());
                                float mLen_x = (tempBlockWidth - imgBitmap.getWidth() / blockParam.getImageScaleMultiple()) / 2;
                                float mLen_y = (tempBlockHeight - imgBitmap.getHeight() / blockParam.getImageScaleMultiple()) / 2;
                                matrix2.postTranslate(mLen_x, mLen_y);
                                mCanvas.drawBitmap(imgBitmap, matrix2, mPaint);
                                matrix2.postTranslate(-mLen_x, -mLen_y);
                            } catch (Exception ex) {
                                System.out.println("重写图像至图片异常，原因：" + ex.toString());
                                //图像绘制失败时跳过该块
                                continue;
                            } finally {
                                if (!imgBitmap.isRecycled()) {
                                    imgBitmap.recycle();
                                }
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                //获取标签临时块(Bitmap)
                matrix=new Matrix();
                matrix.setRotate(blockRotation, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
                // Clipping works in upright label coordinates against the targetLabelWidth ×
                // targetLabelHeight area, e.g. a block at x = -10 that is 50 px wide keeps columns
                // 0 to 40 of the label, starting 10 px into its own bitmap.
                Rect mRect = new Rect(0, 0, targetLabelWidth, targetLabelHeight);
                Rect mBlockRect = new Rect(tempBlockX, tempBlockY, tempBlockX + mBitmap.getWidth(), tempBlockY + mBitmap.getHeight());
                //计算两矩形的相交区域
                mRect = getNewBlockRect(mRect, mBlockRect);
                // A block lying entirely outside the label is released and skipped.
                if (mRect.isEmpty()) {
                    if (!mBitmap.isRecycled()) {
                        mBitmap.recycle();
                    }
                    continue;
                } else {
                    //取"包含"对应范围的图片
                    Bitmap mClipBitmap = Bitmap.createBitmap(mBitmap, mRect.left - tempBlockX, mRect.top - tempBlockY, mRect.width(), mRect.height(), null, false);
                    if (!mBitmap.isRecycled()) {
                        mBitmap.recycle();
                    }
                    mBitmap = mClipBitmap;
                }
                // The clipped piece is turned by the page direction so that it matches the already
                // turned page.
                matrix = new Matrix();
                matrix.setRotate(d, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
                //计算当前相交区域于标签坐标范围
                int[] int_direction_00 = {tempBlockX < 0 ? 0 : tempBlockX, tempBlockY < 0 ? 0 : tempBlockY};//方向0度的坐标
                int[] int_direction_90 = {targetLabelHeight - (tempBlockY < 0 ? 0 : tempBlockY) - mRect.height(), tempBlockX < 0 ? 0 : tempBlockX};//方向90度的坐标
                int[] int_direction_180 = {targetLabelWidth - (tempBlockX < 0 ? 0 : tempBlockX) - mRect.width(), targetLabelHeight - (tempBlockY < 0 ? 0 : tempBlockY) - mRect.height()};//方向180度的坐标
                int[] int_direction_270 = {tempBlockY < 0 ? 0 : tempBlockY, targetLabelWidth - (tempBlockX < 0 ? 0 : tempBlockX) - mRect.width()};//方向270度的坐标
                Point mPoint = new Point(0, 0);
                switch (direction) {
                    case 1:
                        mPoint.x = int_direction_90[0];
                        mPoint.y = int_direction_90[1];
                        break;
                    case 2:
                        mPoint.x = int_direction_180[0];
                        mPoint.y = int_direction_180[1];
                        break;
                    case 3:
                        mPoint.x = int_direction_270[0];
                        mPoint.y = int_direction_270[1];
                        break;
                    default:
                        mPoint.x = int_direction_00[0];
                        mPoint.y = int_direction_00[1];
                        break;
                }
                //保证坐标的X,Y不能为负数
                if (mPoint.x < 0) {
                    mPoint.x = 0;
                }
                if (mPoint.y < 0) {
                    mPoint.y = 0;
                }
                pageCanvas.drawBitmap(mBitmap, mPoint.x, mPoint.y, null);
                ixvodorPrinterManager.getInstance().saveDebugImage(mBitmap,"block_"+(z+1));
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
            }//end mLabelParam.getBlockParamList()
            //图片坐标居中处理
            Bitmap pageBitmap = Bitmap.createBitmap(maxWidth, mPageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mPageCanvas = new Canvas(pageBitmap);
            mPageCanvas.drawColor(Color.TRANSPARENT);
            mPageCanvas.setDrawFilter(paintFlagsDrawFilter);
            int mPageOffset = (pageBitmap.getWidth() - mPageBitmap.getWidth()) / 2;
            if (mPageOffset >= 0) {
                mPageCanvas.drawBitmap(mPageBitmap, mPageOffset, 0, null);
            } else {
                int s = Math.abs(mPageOffset);
                Rect mRect = new Rect(s, 0, mPageBitmap.getWidth() - s, pageBitmap.getHeight());
                mPageCanvas.drawBitmap(mPageBitmap, mRect, new Rect(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight()), null);
            }
            // The turned page has been copied into the strip, so it is released here.
            if (mPageBitmap != null) {
                if (!mPageBitmap.isRecycled()) {
                    mPageBitmap.recycle();
                }
            }
            // The list only ever holds this one strip; the loop below still handles any number of
            // entries.
            labelBitmapArray.add(pageBitmap);

            //将标签拆分成点阵图
            for(int x=0;x<labelBitmapArray.size();x++){
                Bitmap labelBitmap = labelBitmapArray.get(x);
                ixvodorPrinterManager.getInstance().saveDebugImage(labelBitmap,"label_"+(x+1));
                //计算标签点阵宽和高
                int blw = labelBitmap.getWidth();//放大后的块总宽度
                if (blw > maxWidth) {
                    blw = maxWidth;
                }
                int blh = labelBitmap.getHeight();//放大后的块总高度
                if (blh > maxDotHeight) {
                    blh = maxDotHeight;
                }
                //将标签转化为点阵(列表) 开始
                int line = blw / 8;
                if (blw % 8 > 0) {
                    line += 1;
                }
                //计算缓存区(每行)
                int eachLine = 2048 / line;//计算当前缓存区最大行数
                int sliceNum = blh / eachLine;//计算缓存片数
                if (blh % eachLine > 0) {
                    sliceNum += 1;
                }
                for (int j = 0; j < sliceNum; j++) {
                    int lineNum = eachLine;
                    // The last slice takes whatever rows are left.
                    if (j == sliceNum - 1) {
                        lineNum = blh - (j * eachLine);
                    }
                    int startLine = j * eachLine;//当前起始行
                    Bitmap mSliceBitmap = Bitmap.createBitmap(labelBitmap, 0, startLine, blw, lineNum);

                    // Exactly one byte per 8 dots for every row of this slice.
                    byte[] data = new byte[line * lineNum];//自定义标签(最终压缩)
                    int[] pixels = new int[blw * lineNum];
                    mSliceBitmap.getPixels(pixels, 0, blw, 0, 0, blw, mSliceBitmap.getHeight());

                    // Each colour channel becomes 255 if it is at or above the dotConvertValue
                    // threshold and 0 otherwise, and alpha is kept; a pixel prints as a dot unless
                    // the result is 0 (transparent with every channel below the threshold) or -1
                    // (opaque white), so opaque black 0xFF000000 gives 1.
                    int dotSpacing = ixvodorPrinterManager.dotConvertValue;
                    for (int i = 0; i < mSliceBitmap.getHeight(); i++) {
                        StringBuilder sb = new StringBuilder();
                        for (int j2 = 0; j2 < blw; j2++) {
                            int x1 = (int) (j2 + i * blw);
                            if (x1 > pixels.length)
                                break;
                            int rgb = pixels[x1];
                            int alpha = rgb & 0xFF000000;//保留像素原透明度
                            int red = ((rgb & 0x00FF0000) >> 16) >= dotSpacing ? 0xff : 0x00;
                            int green = ((rgb & 0x0000FF00) >> 8) >= dotSpacing ? 0xff : 0x00;
                            int blue = (rgb & 0x000000FF) >= dotSpacing ? 0xff : 0x00;
                            int x2 = alpha | (red << 16) | (green << 8) | blue;
                            if (x2 != 0 && x2 != -1) {
                                sb.append("1");
                            } else {
                                sb.append("0");
                            }
                            // At the end of a row a partial byte is filled with zero bits on the
                            // right, so every row uses whole bytes.
                            if (j2 == blw - 1 && sb.length() < 8) {
                                int s = 8 - sb.length();
                                for (int q2 = 0; q2 < s; q2++) {
                                    sb.append("0");
                                }
                            }
                            if (sb.length() == 8) {
                                // Byte index within the row for the 8 bits just completed, with
                                // the leftmost pixel as the high bit: column 7 gives 0 and column
                                // 15 gives 1.
                                int w = ((j2 + 7) / 8 * 8 + 1) / 8 - 1;
                                int nnn = (Integer.parseInt(sb.toString(), 2));
                                data[w + i * line] = (byte) nnn;
                                //相邻两个字节交换顺序
                                if ((w + i * line + 1) % 2 == 0) {
                                    int oo = w + i * line - 1;
                                    byte sw = data[oo];
                                    data[oo] = data[w + i * line];
                                    data[w + i * line] = sw;
                                }
                                sb = new StringBuilder();
                            }
                        }
                    }
                    //自定义标签
                    ixvodorPrinterByteArrayHelper mLabel = new ixvodorPrinterByteArrayHelper();
                    mLabel.setWidth(blw);
                    mLabel.setHeight(lineNum);
                    mLabel.setLeft(0);
                    mLabel.setTop(startLine);
                    // The slice's packed bytes are compressed with LZO1X before they are stored.
                    byte[] l_data = LZOUtil.lzo1xCompress(data);
                    mLabel.setByteArray(l_data);
                    dotArray.add(mLabel);
                    //回收临时区域
                    if (mSliceBitmap != null) {
                        if (!mSliceBitmap.isRecycled()) {
                            mSliceBitmap.recycle();
                        }
                    }
                }
                // Releases the strip once all its slices have been built.
                if(labelBitmap!=null){
                    if (!labelBitmap.isRecycled()) {
                        labelBitmap.recycle();
                    }
                }
            }
            //释放内存
            labelBitmapArray.clear();
            // The label's background is recycled and cleared here, so it can't be drawn again
            // after a successful conversion.
            if (mLabelParam.getBackground() != null) {
                if (!mLabelParam.getBackground().isRecycled()) {
                    mLabelParam.getBackground().recycle();
                    mLabelParam.setBackground(null);
                }
            }
            // pageBitmap is the same strip recycled in the loop above, and this check stops it
            // from being recycled a second time.
            if(!pageBitmap.isRecycled()){
                pageBitmap.recycle();
            }
            return dotArray;
        } catch (Exception ex) {
            System.out.println("生成块点阵内容异常，原因：" + ex.toString());
            return null;
        }
    }

    /**
     * 获取块在标签中的区域(返回交集)
     *
     * @param oldRect 标签背景
     * @param newRect 新区域/当前块区域
     * @return 两区域的交集，任一区域为空时返回空区域
     */
    private Rect getNewBlockRect(Rect oldRect, Rect newRect) {
        // Starts as an empty rectangle; Rect.setIntersect leaves it unchanged when the two areas
        // don't overlap, so an empty input or no overlap both return an empty rectangle, which the
        // caller uses to skip the block.
        Rect nowRect = new Rect(0, 0, 0, 0);
        try {
            if (oldRect.isEmpty() || newRect.isEmpty()) {
                return nowRect;
            } else {
                //获得两个矩形的公共范围
                nowRect.setIntersect(oldRect, newRect);
                return nowRect;
            }
        } catch (Exception ex) {
            // A failure is logged and the empty rectangle is returned, so the caller skips that
            // block.
            System.out.println("获取块在模板中的区域异常，原因：" + ex.getMessage());
        }
        return nowRect;
    }

}
