package com.fendario.print.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.fendario.print.Utils.encoding.EncodingHandler;
import com.google.zxing.WriterException;

/**
 * Wraps one bitmap and canvas with a single shared Paint. Every draw call uses its current state,
 * so style, color, size, anti-aliasing and typeface settings carry over to later calls.
 */
public class CanvasUtils {
	protected Canvas mCanvas;
	protected Bitmap mBitmap;
	protected Paint mPaint;
	protected float lineSpacing = 0;
	protected float offset;

	private CanvasUtils() {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		// Ascent is negative, so leading minus ascent is the positive distance from the top of a
		// line down to its baseline. drawText and drawTextWrap add it to startY.
		offset = fontMetrics.leading - fontMetrics.ascent;
	}

	public CanvasUtils(int width, int height) {
		this();

		// Width and height must be positive or createBitmap throws.
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

		// 白色背景
		mCanvas.drawColor(Color.WHITE);
	}

	public CanvasUtils(Bitmap bitmap) {
		this();

		// The caller's bitmap is drawn into and cleared to white, so it must be mutable or the
		// Canvas constructor throws.
		mBitmap = bitmap;
		mCanvas = new Canvas(mBitmap);

		// 白色背景
		mCanvas.drawColor(Color.WHITE);
	}

	public void setPaint(Paint paint) {
		// The offset keeps the value computed for the previous paint's text size until setFontSize
		// is called.
		mPaint = paint;
	}

	/**
	 * 获取画笔
	 * 
	 * @return 画笔
	 */
	public Paint getPaint() {
		return mPaint;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public Canvas getCanvas() {
		return mCanvas;
	}

	/**
	 * 设置画笔填充模式
	 * 
	 * @param style
	 */
	public void setPaintStyle(Paint.Style style) {
		mPaint.setStyle(style);
	}

	/**
	 * 获取字体高度
	 * 
	 * @return 字体高度
	 */
	public float getTextHeight() {
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		return fontMetrics.descent - fontMetrics.ascent;
	}

	/**
	 * 设置字体大小
	 * 
	 * @param size
	 *            字体大小
	 */
	public void setFontSize(float size) {
		mPaint.setTextSize(size);
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		// Recomputed here because the baseline offset scales with text size.
		offset = fontMetrics.leading - fontMetrics.ascent;
	}

	/**
	 * 测量文本边界
	 * 
	 * @param text
	 * @param result
	 *            文本边界
	 */
	public void measureText(String text, Rect result) {
		mPaint.getTextBounds(text, 0, text.length(), result);
	}

	/**
	 * 设置文字样式 斜体、粗体
	 * 
	 * @param isItalic
	 * @param isBold
	 */
	public void setTextPaintProperty(boolean isItalic, boolean isBold) {
		int attr = 0;
		if (isBold) {
			attr |= Typeface.BOLD;
		}

		if (isItalic) {
			attr |= Typeface.ITALIC;
		}

		// Setting both flags combines to bold italic.
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, attr));
	}

	public void setPaintLineWidth(float width) {
		mPaint.setStrokeWidth(width);
	}

	/**
	 * 设置行间距
	 * 
	 * @param spacing
	 *            行间距
	 */
	public void setLineSpacing(float spacing) {
		lineSpacing = spacing;
	}

	/**
	 * 获取行间距
	 * 
	 * @return 行间距
	 */
	public float getLineSpacing() {
		return lineSpacing;
	}

	/**
	 * 设置颜色
	 * 
	 * @param color
	 * @return 总是 true
	 */
	public boolean setPaintColor(int color) {
		mPaint.setColor(color);
		return true;
	}

	/**
	 * 绘制文本，不自动换行
	 * 
	 * @param startX
	 * @param startY
	 * @param text
	 */
	public void drawText(float startX, float startY, String text) {
		// startY is treated as the top of the text, not the baseline.
		mCanvas.drawText(text, startX, startY + offset, mPaint);
	}

	/**
	 * 绘制文本，自动换行
	 * 
	 * @param text
	 * @param maxWidth
	 *            每行最大宽度
	 * @param startX
	 * @param startY
	 */
	public void drawTextWrap(String text, float maxWidth, float startX, float startY) {
		Rect rectText = new Rect();
		// Bounds are measured once for the whole string, so every wrapped line moves down by the
		// same step of that height plus lineSpacing.
		mPaint.getTextBounds(text, 0, text.length(), rectText);

		int start = 0;
		int count;
		// 每行下移：文字高度 + 自定义的行间距
		while ((count = mPaint.breakText(text, start, text.length(), true, maxWidth, null)) > 0) {
			mCanvas.drawText(text, start, start + count, startX, startY + offset, mPaint);
			mCanvas.drawText(text, start, start + count, startX, startY + offset, mPaint);

			startY += (rectText.height() + lineSpacing);
			start += count;
		}
	}

	public void drawLine(float startX, float startY, float stopX, float stopY) {
		mCanvas.drawLine(startX, startY, stopX, stopY, mPaint);
	}

	/**
	 * 绘制横线
	 * 
	 * @param startX
	 * @param startY
	 * @param length
	 *            线条长度
	 */
	public void drawHorizontalLine(float startX, float startY, int length) {
		mCanvas.drawLine(startX, startY, startX + length, startY, mPaint);
	}

	/**
	 * 绘制竖线
	 * 
	 * @param startX
	 * @param startY
	 * @param length
	 *            线条长度
	 */
	public void drawVerticalLine(float startX, float startY, int length) {
		mCanvas.drawLine(startX, startY, startX, startY + length, mPaint);
	}

	/**
	 * 绘制矩形
	 * 
	 * @param startX
	 *            左上角x轴坐标
	 * @param startY
	 *            左上角y轴坐标
	 * @param stopX
	 *            右下角x轴坐标
	 * @param stopY
	 *            右下角y轴坐标
	 */
	public void drawRectangle(float startX, float startY, float stopX, float stopY) {
		mCanvas.drawRect(startX, startY, stopX, stopY, mPaint);
	}

	/**
	 * 绘制椭圆
	 * 
	 * @param startX
	 * @param startY
	 * @param stopX
	 * @param stopY
	 */
	public void drawOval(float startX, float startY, float stopX, float stopY) {
		RectF f = new RectF(startX, startY, stopX, stopY);
		mCanvas.drawOval(f, mPaint);
	}

	public void drawBitmap(Bitmap bitmap, float left, float top) {
		mCanvas.drawBitmap(bitmap, left, top, null);
	}

	/**
	 * 绘制条码
	 * 
	 * @param left
	 * @param top
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @param code
	 *            内容
	 * @return 成功/失败
	 */
	public boolean drawCode128(float left, float top, int width, int height, String code) {
		Bitmap bitmap = EncodingHandler.createCode128(width, height, code);
		// A null barcode bitmap is reported as false and nothing is drawn.
		if (null == bitmap) {
			return false;
		}

		// The bitmap is drawn with the shared paint, so the paint's alpha applies to it.
		mCanvas.drawBitmap(bitmap, left, top, mPaint);
		return true;
	}

	/**
	 * 绘制二维码
	 * 
	 * @param left
	 * @param top
	 * @param width
	 * @param content
	 * @return 成功/失败
	 */
	public boolean drawQRCode(float left, float top, int width, String content) {
		try {
			Bitmap bitmap = EncodingHandler.createQRCode(content, width);
			mCanvas.drawBitmap(bitmap, left, top, mPaint);

			return true;
		} catch (WriterException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 绘制虚线
	 * 
	 * @param startX
	 * @param startY
	 * @param stopX
	 * @param stopY
	 * @return 总是 true
	 */
	public boolean drawDottedLine(float startX, float startY, float stopX, float stopY) {
		// Anti-aliasing stays on for the shared paint after this call; only the path effect is
		// reset.
		mPaint.setAntiAlias(true);

		// Dashes of 2 px on and 2 px off.
		float intervals[] = { 2f, 2f, 2f, 2f };
		DashPathEffect pathEffect = new DashPathEffect(intervals, 0);
		mPaint.setPathEffect(pathEffect);

		Path path = new Path();
		path.moveTo(startX, startY);
		path.lineTo(stopX, stopY);
		mCanvas.drawPath(path, mPaint);
		// Cleared so later lines and shapes on the shared paint draw solid.
		mPaint.setPathEffect(null);

		return true;
	}

	/**
	 * 绘制波浪线
	 * 
	 * @param startX
	 * @param startY
	 * @param stopX
	 * @param stopY
	 * @return 总是 true
	 */
	public boolean drawWavyLine(float startX, float startY, float stopX, float stopY) {
		mPaint.setAntiAlias(true);

		float intervals[] = { 2f, 2f, 2f, 2f };
		DashPathEffect pathEffect = new DashPathEffect(intervals, 0);
		mPaint.setPathEffect(pathEffect);

		Path path0 = new Path();
		Path path1 = new Path();
		path0.moveTo(startX, startY);
		path0.lineTo(stopX, stopY);

		// A second dashed line is shifted 2 px right and 2 px down with the same dash phase.
		path1.moveTo(startX + 2, startY + 2);
		path1.lineTo(stopX + 2, stopY + 2);

		mCanvas.drawPath(path0, mPaint);
		mCanvas.drawPath(path1, mPaint);

		mPaint.setPathEffect(null);

		return true;
	}

	public static Bitmap BackgroundWhite(Bitmap oldBitmap) {
		// A mutable ARGB_8888 copy is needed to draw on. The copy is filled white and the original
		// is redrawn on top, so transparent areas become white. The input bitmap is not changed.
		Bitmap newBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas = new Canvas(newBitmap);

		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(oldBitmap, 0, 0, null);

		return newBitmap;
	}
}
