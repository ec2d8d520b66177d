package com.mellalix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.mellalix.PrinterType;
import com.mellalix.Table;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Builds ESC/POS barcode bytes, renders header images at 576 dots wide, and frames table text. The
 * image conversions forward to BluetoothUtils, and the PrinterType argument does not change any
 * output.
 */
public class UsbUtils {

	/**
	 * 80mm 纸宽的点数
	 */
	public static final int PRINTER_80_WIDTH = 576;

	public static Bitmap compressBitmap(Bitmap bitmap, int maxWidth) {
		return BluetoothUtils.compressBitmap(bitmap, maxWidth);
	}

	public static byte[] bitmap2PrinterBytes(Bitmap bitmap, int align_Width) {
		return BluetoothUtils.bitmap2PrinterBytes(bitmap, align_Width);
	}

	public static byte[] bitmap2PrinterBytesDot(Bitmap bitmap, int nMode, int align_Width) {
		return BluetoothUtils.bitmap2PrinterBytesDot(bitmap, nMode, align_Width);
	}

	public static byte[] bmp2PrinterBytes_new(Bitmap bitmap) {
		return BluetoothUtils.bmp2PrinterBytes_new(bitmap);
	}

	public static byte[] bmp2GSBytes(Bitmap bitmap) {
		return BluetoothUtils.bmp2GSBytes(bitmap);
	}

	/**
	 * 条码打印指令；宽度、高度、文字位置已由 setBarCode 发送
	 * 
	 * 0-6 : GS k m d1...dk NUL
	 * 
	 * 72, 73 : GS k m n d1...dn，CODE128 以 {B 开始，连续数字用 {C 两位一字节
	 * 
	 * 100-102 : GS Z m (PDF417, DATAMATRIX, QRCODE)，ESC Z p1 p2 p3 nL nH d1...dn
	 */
	public static byte[] getBarCodeText(byte type, PrinterType pt, String content, int p1, int p2, int p3) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Types 0–6 send the content as ASCII and end it with a NUL byte.
		if (type >= 0 && type <= 6) {
			byte[] data = content.getBytes(Charset.forName("US-ASCII"));
			out.write(new byte[] { 0x1D, 0x6B, type }, 0, 3);
			out.write(data, 0, data.length);
			out.write(0);
		} else if (type == 72 || type == 73) {
			byte[] data = content.getBytes(Charset.forName("US-ASCII"));
			if (type == 73) {
				data = code128Data(data);
			}
			// The length is written in a single byte, so this form carries at most 255 data bytes.
			out.write(new byte[] { 0x1D, 0x6B, type, (byte) data.length }, 0, 4);
			out.write(data, 0, data.length);
		} else if (type >= 100 && type <= 102) {
			byte[] data = content.getBytes(Charset.forName("GBK"));
			// GS Z picks the 2D symbol (type - 100), and ESC Z carries p1–p3 and a little-endian
			// length; 300 bytes gives nL = 44 and nH = 1.
			out.write(new byte[] { 0x1D, 0x5A, (byte) (type - 100), 0x1B, 0x5A, (byte) p1, (byte) p2, (byte) p3,
					(byte) (data.length % 256), (byte) (data.length / 256) }, 0, 10);
			out.write(data, 0, data.length);
		} else {
			// Any other type throws IllegalArgumentException.
			throw new IllegalArgumentException("不支持的条码种类: " + type);
		}
		return out.toByteArray();
	}

	/**
	 * CODE128 数据：4 位以上的连续数字用 {C 两位一字节，其它用 {B
	 */
	private static byte[] code128Data(byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// set is 0 at the start, so the first segment always writes its code-set switch.
		char set = 0;
		int i = 0;
		while (i < content.length) {
			int digits = 0;
			while (i + digits < content.length && BluetoothUtils.isNum(content[i + digits])) {
				digits++;
			}
			// Runs of 4 or more digits go to set C in pairs, and an odd last digit is handled on
			// the next pass as a short run in set B. For example, "12345A" becomes {C, 12, 34, {B,
			// '5', 'A'.
			if (digits >= 4) {
				if (set != 'C') {
					set = 'C';
					out.write('{');
					out.write('C');
				}
				for (int end = i + digits / 2 * 2; i < end; i += 2) {
					out.write((content[i] - '0') * 10 + content[i + 1] - '0');
				}
			} else {
				if (set != 'B') {
					set = 'B';
					out.write('{');
					out.write('B');
				}
				out.write(content[i++]);
			}
		}
		return out.toByteArray();
	}

	/**
	 * 票头图片：logo、大标题、小标题自上而下居中，白底黑字
	 */
	public static Bitmap getTitleImage(PrinterType pt, String title, Bitmap logo, String subTitle) {
		// Each part present adds its band: the logo's height, 56 for the title and 32 for the
		// subtitle. With all three null the height is 0, and createBitmap rejects that.
		int height = (logo != null ? logo.getHeight() : 0) + (title != null ? 56 : 0) + (subTitle != null ? 32 : 0);
		Bitmap bitmap = Bitmap.createBitmap(PRINTER_80_WIDTH, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		int y = 0;
		if (logo != null) {
			// The logo is centred horizontally; a logo wider than 576 gets a negative x and is
			// clipped on both sides.
			canvas.drawBitmap(logo, (PRINTER_80_WIDTH - logo.getWidth()) / 2, 0, paint);
			y += logo.getHeight();
		}
		if (title != null) {
			paint.setTextSize(48);
			y += 56;
			// The baseline sits at the band bottom minus the descent, so descenders stay inside
			// their band.
			canvas.drawText(title, PRINTER_80_WIDTH / 2, y - paint.descent(), paint);
		}
		if (subTitle != null) {
			paint.setTextSize(24);
			y += 32;
			canvas.drawText(subTitle, PRINTER_80_WIDTH / 2, y - paint.descent(), paint);
		}
		return bitmap;
	}

	/**
	 * 表格文字，上下各一行分隔线
	 */
	public static String getTableText(Table t, PrinterType pt) {
		// The rule is a fixed string and does not follow the table's column widths.
		String line = "==============================================\n";
		return line + t.getTableText() + line;
	}
}
