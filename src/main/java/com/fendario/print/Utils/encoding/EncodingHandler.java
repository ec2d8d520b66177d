/*
 * Turns ZXing bit matrices into black-and-white ARGB bitmaps for CODE 128 barcodes and QR codes.
 * Both paths share one pixel-copy helper.
 */
package com.fendario.print.Utils.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public final class EncodingHandler {
	/**
	 * @return CODE128条码图片；内容无法编码时返回null
	 */
	public static Bitmap createCode128(int width, int height, String content) {
		try {
			return toBitmap(new MultiFormatWriter().encode(content,
					BarcodeFormat.CODE_128, width, height));
		} catch (WriterException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 边长为widthAndHeight的黑白二维码图片
	 */
	public static Bitmap createQRCode(String content, int widthAndHeight)
			throws WriterException {
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		// The character-set hint makes the writer encode non-ASCII text as UTF-8 bytes.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		return toBitmap(new MultiFormatWriter().encode(content,
				BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints));
	}

	private static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// The buffer is row-major, so pixel (x, y) sits at index y * width + x. For example, (3,
		// 2) in a matrix 10 wide is index 23.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
