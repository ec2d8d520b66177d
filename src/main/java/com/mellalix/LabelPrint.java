/*
 * Builds CPCL command strings for label printers; each method returns whole lines ending in CRLF
 * for the caller to join. label_set_page opens a page, the drawing methods add content, and
 * label_print ends it. Barcode type codes map to CPCL barcode names, and text sizes map to
 * built-in fonts with magnification.
 */
package com.mellalix;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 标签打印指令 (CPCL)，每行以 \r\n 结束
 */
public class LabelPrint {

	private static final String END = "\r\n";

	/**
	 * Indexed by rotation & 3, so rotation 5 gives TEXT90 and -1 gives TEXT270.
	 */
	private static final String[] TEXT = { "TEXT", "TEXT90", "TEXT180", "TEXT270" };

	/**
	 * 条码种类 (USBPrinter.BAR_CODE_TYPE_*) 对应的 CPCL 条码名称，其它为 128
	 */
	private static String barcodeName(int type) {
		// Only these codes are mapped; every other code, 73 and the 2D types included, prints as
		// CODE 128.
		switch (type) {
		case 0:
			return "UPCA";
		case 1:
			return "UPCE";
		case 2:
			return "EAN13";
		case 3:
			return "EAN8";
		case 4:
			return "39";
		case 5:
			return "I2OF5";
		case 6:
			return "CODABAR";
		case 72:
			return "93";
		default:
			return "128";
		}
	}

	/**
	 * 设置标签页面：宽、高
	 */
	public static String label_set_page(int width, int height) {
		// The page header gives offset 0, 200 by 200 dpi, the label height and a quantity of 1;
		// PAGE-WIDTH sets the printable width.
		return "! 0 200 200 " + height + " 1" + END + "PAGE-WIDTH " + width + END;
	}

	/**
	 * 打印标签；stick 不为 0 时先定位到下一张标签。份数由重复发送页面实现
	 */
	public static String label_print(int copies, int stick) {
		// copies is not written into the commands; FORM is added before PRINT only when stick is
		// non-zero.
		return (stick != 0 ? "FORM" + END : "") + "PRINT" + END;
	}

	public static String label_put_box(int x1, int y1, int x2, int y2, int lineWidth) {
		return "BOX " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + lineWidth + END;
	}

	public static String label_put_lines(int x1, int y1, int x2, int y2, int lineWidth) {
		return "LINE " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + lineWidth + END;
	}

	public static String label_put_drawBarCode(int x, int y, int type, int ratio, int height, String code) {
		return "BARCODE " + barcodeName(type) + " 1 " + ratio + " " + height + " " + x + " " + y + " " + code + END;
	}

	public static String label_put_drawBarCode(int x, int y, String code, int type, int rotation, int ratio,
			boolean showText) {
		// An odd rotation selects VBARCODE, and the bar height is fixed at 50. Human-readable text
		// is enabled only around this barcode and switched OFF afterwards, so later barcodes print
		// without text.
		return (showText ? "BARCODE-TEXT 7 0 5" + END : "") + (rotation % 2 != 0 ? "VBARCODE " : "BARCODE ")
				+ barcodeName(type) + " 1 " + ratio + " 50 " + x + " " + y + " " + code + END + "BARCODE-TEXT OFF"
				+ END;
	}

	/**
	 * 二维码；CPCL 没有高度参数，大小由 scale 决定
	 */
	public static String label_put_drawQrCode(int x, int y, int height, int scale, String code, int rotation) {
		// height is not used, and scale sets the QR module size; the data line carries the MA,
		// prefix before the content.
		return (rotation % 2 != 0 ? "VB QR " : "B QR ") + x + " " + y + " M 2 U " + scale + END + "MA," + code + END
				+ "ENDQR" + END;
	}

	public static String prn_text(int x, int y, int sizeH, int sizeW, int rotation, String text) {
		// Magnification is reset to 0 0 afterwards so later text is unaffected.
		return "SETMAG " + sizeW + " " + sizeH + END + TEXT[rotation & 3] + " 24 0 " + x + " " + y + " " + text + END
				+ "SETMAG 0 0" + END;
	}

	/**
	 * size : 1-7 对应 16/24/32/48/64/96/128 点高，20 为 16 点，其它为 24 点
	 */
	public static String drawText(int x, int y, String text, int size, int rotation, int xMulti, boolean underline,
			boolean bold) {
		// Odd sizes pick font 55 and even sizes font 24, while m doubles every two steps. For
		// example, size 5 gives font 55 with m = 1 << 2 = 4, and size 4 gives font 24 with m = 2.
		// xMulti below 1 counts as 1 and only widens the text.
		int font = 24;
		int m = 1;
		if (size >= 1 && size <= 7) {
			font = size % 2 == 1 ? 55 : 24;
			m = 1 << ((size - 1) / 2);
		} else if (size == 20) {
			font = 55;
		}
		// Bold, underline and magnification are all reset after the text so they do not carry over
		// to later commands.
		return "SETBOLD " + (bold ? 1 : 0) + END + "UNDERLINE " + (underline ? "ON" : "OFF") + END + "SETMAG "
				+ m * Math.max(xMulti, 1) + " " + m + END + TEXT[rotation & 3] + " " + font + " 0 " + x + " " + y + " "
				+ text + END + "SETMAG 0 0" + END + "SETBOLD 0" + END + "UNDERLINE OFF" + END;
	}

	/**
	 * 位图转 CPCL EG 十六进制数据：每行从左到右，高位在左，不足一字节补 0；不透明且灰度小于 128 的点为黑点
	 */
	public static String drawGraphic(int x, int y, int width, int height, Bitmap bmp) {
		// Bytes per row are rounded up; a width of 10 gives 2 bytes, with the last 6 bits left 0.
		int bytes = (width + 7) / 8;
		StringBuilder hex = new StringBuilder();
		for (int row = 0; row < height; row++) {
			for (int b = 0; b < bytes; b++) {
				int value = 0;
				for (int bit = 0; bit < 8 && b * 8 + bit < width; bit++) {
					int pixel = bmp.getPixel(b * 8 + bit, row);
					// Weighted gray with rounding. Opaque pure red gives (255*30 + 50) / 100 = 77,
					// which is below 128 and so prints as a black dot.
					int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11 + 50) / 100;
					if (Color.alpha(pixel) >= 128 && gray < 128) {
						// Bit 0 maps to 0x80, so the leftmost pixel lands in the high bit.
						value |= 0x80 >> bit;
					}
				}
				hex.append(String.format("%02X", value));
			}
		}
		// The hex data is one continuous run of bytes × height × 2 characters with no separators.
		return "EG " + bytes + " " + height + " " + x + " " + y + " " + hex + END;
	}

	/**
	 * 反白区域；type 在 CPCL 中没有对应参数
	 */
	public static String inverse(int x, int y, int height, int width, int type) {
		// The line runs from x to x + width at the same y, and height is used as the line
		// thickness; type is not used.
		return "INVERSE-LINE " + x + " " + y + " " + (x + width) + " " + y + " " + height + END;
	}
}
