/*
 * Builds new Android bitmaps from a source: a grayscale copy drawn through a zero-saturation color
 * filter, a per-pixel black-and-white threshold, and a uniform rescale to a target width; the
 * methods share no state.
 */
package com.mellalix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapUtils {

	public static Bitmap bitmap2Gray(Bitmap bmSrc) {
		// 得到图片的长和宽
		int width = bmSrc.getWidth();
		int height = bmSrc.getHeight();
		// 创建目标灰度图像
		Bitmap bmpGray = null;
		// RGB_565 has no alpha channel, so the gray copy is always opaque.
		bmpGray = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// 创建画布
		Canvas c = new Canvas(bmpGray);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmSrc, 0, 0, paint);
		return bmpGray;
	}

	public static Bitmap convertToBMW(Bitmap createBitmap, int width, int height,
			int threshold) {
		int w = createBitmap.getWidth();
		int h = createBitmap.getHeight();
		int[] pix = new int[w * h];
		createBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int grey = pix[w * i + j];

				// The signed shift gives -1 for alpha 0xFF, but the left shift by 24 below
				// restores the same top byte.
				int alpha = ((grey & 0xFF000000) >> 24);
				// 分离三原色，并按阀值分别二值化
				int red = ((grey & 0x00FF0000) >> 16) > threshold ? 255 : 0;
				int green = ((grey & 0x0000FF00) >> 8) > threshold ? 255 : 0;
				int blue = (grey & 0x000000FF) > threshold ? 255 : 0;

				pix[w * i + j] = (alpha << 24) | (red << 16) | (green << 8) | blue;
				// 只有不透明且三色都大于阀值的像素为白色，其余为黑色
				if (pix[i * w + j] == 0xffffffff) {
					pix[i * w + j] = 0xffffffff;
				} else {
					pix[i * w + j] = 0xff000000;
				}
			}
		}
		Bitmap newBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBmp.setPixels(pix, 0, w, 0, 0, w, h);
		return newBmp;
	}

	public static Bitmap zoomImg(Bitmap bm, int width, int height) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		// Both axes use the width ratio, keeping the aspect ratio: 400x300 to width 200 scales by
		// 0.5 to 200x150.
		float scaleWidht = (float) width / w;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidht, scaleWidht);
		Bitmap newbmp = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
		return newbmp;
	}

}
