/*
 * Builds ZPL label jobs as ^ commands sent through the base Print pipe: start, label width and
 * length, bitmaps as ^GFA hex graphic fields, and end. Unlike TSPL, set bits here are printed
 * dots.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;

public final class ZPL extends Print {
	public ZPL(Pipe pipe) {
		super(pipe);
	}

	public boolean setLabelStart() {
		return Print_Send(cCException("^XA"));
	}

	public boolean setLabelWidth(int width) {
		return Print_Send(cCException("^PW" + width));
	}

	public boolean setLabelLength(int length) {
		return Print_Send(cCException("^LL" + length));
	}

	/**
	 * ^GFA 十六进制位图，每行高位在前，1为打印点
	 */
	public boolean printBitmap(int x, int y, Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int xl = (w + 7) / 8;
		int[] pixes = new int[w];
		StringBuilder hex = new StringBuilder(xl * h * 2);
		for (int i = 0; i < h; i++) {
			bitmap.getPixels(pixes, 0, w, 0, i, w, 1);
			// Packs 8 pixels into each byte with the leftmost pixel in the high bit; pixels past w
			// stay 0, so the padding prints blank.
			for (int k = 0; k < xl; k++) {
				int chars = 0;
				for (int j = 0; j < 8; j++) {
					int px = k * 8 + j;
					if (px < w && isDark(pixes[px])) {
						chars |= 0x80 >> j;
					}
				}
				// Each byte becomes two hex digits, so the hex data is twice as long as total.
				hex.append(String.format("%02X", chars));
			}
		}
		// total is bytes per row times rows; a 10 x 3 bitmap gives 2 x 3 = 6 bytes and 12 hex
		// characters, and the same value fills both size fields.
		int total = xl * h;
		return Print_Send(cCException("^FO" + x + "," + y + "^GFA," + total + "," + total + "," + xl + ","
				+ hex + "^FS"));
	}

	public boolean setLabelEnd() {
		return Print_Send(cCException("^XZ"));
	}
}
