/*
 * Builds TSPL label jobs as text commands sent through the base Print pipe: clear the buffer, set
 * the size, draw bitmaps, then print one copy. Sizes arrive in dots and are converted to
 * millimetres. In bitmaps, light pixels are set bits.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Utils.Unit.DPI_203;

public final class TSPL extends Print {
	public TSPL(Pipe pipe) {
		super(pipe);
	}

	public boolean setLabelStart() {
		return Print_Send(cCException("CLS\r\n"));
	}

	/**
	 * @param width  标签宽度，单位点（203 DPI）
	 * @param height 标签高度，单位点（203 DPI）
	 */
	public boolean setSize(int width, int height) {
		// The division is done in double, so fractional millimetres are kept in the command.
		return Print_Send(cCException("SIZE " + width / (double) DPI_203.MM + " mm,"
				+ height / (double) DPI_203.MM + " mm\r\n"));
	}

	/**
	 * 位图数据每行高位在前，0为打印点
	 */
	public boolean printBitmap(int x, int y, Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Bytes per row round up, so a 10-pixel row needs 2 bytes.
		int xl = (w + 7) / 8;
		byte[] data = new byte[xl * h];
		int[] pixes = new int[w];
		for (int i = 0; i < h; i++) {
			bitmap.getPixels(pixes, 0, w, 0, i, w, 1);
			// The array starts at zero, which means every dot prints, so light pixels and the
			// padding bits past w are set to 1; with w = 10, the last 6 bits of each row's second
			// byte are padding.
			for (int k = 0; k < xl * 8; k++) {
				if (k >= w || !isDark(pixes[k])) {
					data[i * xl + k / 8] |= (byte) (0x80 >> (k % 8));
				}
			}
		}
		// Sends a header with x, y, bytes per row, height and mode 0, then the raw rows, then
		// CRLF; the && chain stops at the first failed send.
		return Print_Send(cCException("BITMAP " + x + "," + y + "," + xl + "," + h + ",0,"))
				&& Print_Send(data) && Print_Send(cCException("\r\n"));
	}

	public boolean setLabelEnd() {
		return Print_Send(cCException("PRINT 1,1\r\n"));
	}
}
