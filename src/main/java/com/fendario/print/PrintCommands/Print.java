/*
 * Common base for the printer command sets. It holds the Pipe that its send helpers write to,
 * turns strings into GBK bytes and decides which pixels print as dots using a gray threshold. The
 * send helpers return the pipe's result, so subclasses can chain commands with &&.
 */
package com.fendario.print.PrintCommands;

import com.fendario.print.Transmission.Pipe;

import java.io.UnsupportedEncodingException;

public abstract class Print {
	/** 灰度阈值：低于该值的像素打印为黑点 */
	protected int Gray = 128;
	private Pipe pipe;

	protected Print(Pipe pipe) {
		this.pipe = pipe;
	}

	protected boolean Print_Send(byte[] b) {
		return pipe.send(b, 0, b.length);
	}

	/**
	 * 发送b的前n个字节；b不足n个字节时返回false
	 */
	protected boolean sendEqual(byte[] b, int n) {
		// The length check runs first, so a short array returns false without touching the pipe.
		return n <= b.length && pipe.send(b, 0, n);
	}

	protected byte[] cCException(String s) {
		try {
			return s.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An encoding failure yields an empty array, so the command is sent empty instead of
			// throwing.
			return new byte[0];
		}
	}

	/**
	 * @return 灰度低于Gray的像素为打印点
	 */
	boolean isDark(int color) {
		int red = (color & 0x00FF0000) >> 16;
		int green = (color & 0x0000FF00) >> 8;
		int blue = color & 0x000000FF;
		// Weights red, green and blue by 0.3, 0.59 and 0.11; pure red gives 255 x 0.3 = 76, below
		// 128, so it prints, while white gives 255 and stays blank.
		return (int) (red * 0.3 + green * 0.59 + blue * 0.11) < Gray;
	}

	protected static boolean checkRange(int v, int min, int max) {
		return min <= v && v <= max;
	}

	/**
	 * @return 打印机返回的设备信息；没有返回时为空字符串
	 */
	public String getDevInfo() {
		byte[] buffer = new byte[256];
		// Decodes up to 256 bytes; a read of 0 or fewer bytes gives the empty string.
		int count = pipe.read(buffer, 0, buffer.length);
		if (count > 0) {
			try {
				return new String(buffer, 0, count, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
