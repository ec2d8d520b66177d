/*
 * Sends tagged Android log lines at five levels; each level method captures the current stack, has
 * formatString build "method -> message (file:line)" from the caller's frame, and logs it under
 * the tag "Fendario", but only when isDebuggable returns true.
 */
package com.fendario.print.Utils;

import android.util.Log;

public final class LogUtils {
	private static final String FENDARIO = "Fendario";

	/**
	 * 格式化字符串，添加打印信息
	 * 
	 * @param m
	 * @param msg
	 * @return 返回函数名，代码行，字符串
	 */
	private static String formatString(StackTraceElement[] m, String msg) {
		// Index 1 is the caller of the level method, since index 0 is the level method that
		// created the Throwable; a call from onCreate at Main.java:40 gives "onCreate -> msg
		// (Main.java:40)".
		String filename = m[1].getFileName();// 文件名

		// 获取函数名
		String methodName = m[1].getMethodName();

		// 获取代码行数
		int lineNumber = m[1].getLineNumber();

		return methodName + " -> " + msg + " (" + filename + ":" + lineNumber + ")";
	}

	public static void e(String msg) {
		if (!isDebuggable()) {
			return;
		}

		// The Throwable must be created here, not in formatString, so that index 1 names the
		// caller.
		StackTraceElement[] m = new Throwable().getStackTrace();
		Log.e(FENDARIO, formatString(m, msg));
	}

	public static void i(String msg) {
		if (!isDebuggable()) {
			return;
		}

		StackTraceElement[] m = new Throwable().getStackTrace();
		Log.i(FENDARIO, formatString(m, msg));
	}

	public static void d(String msg) {
		if (!isDebuggable()) {
			return;
		}

		StackTraceElement[] m = new Throwable().getStackTrace();
		Log.d(FENDARIO, formatString(m, msg));
	}

	public static void v(String msg) {
		if (!isDebuggable()) {
			return;
		}

		StackTraceElement[] m = new Throwable().getStackTrace();
		Log.v(FENDARIO, formatString(m, msg));
	}

	public static void w(String msg) {
		if (!isDebuggable()) {
			return;
		}

		StackTraceElement[] m = new Throwable().getStackTrace();
		Log.w(FENDARIO, formatString(m, msg));
	}

	/**
	 * 判断是哪版本
	 * 
	 * @return 若为调试版本，返回 true
	 */
	private static boolean isDebuggable() {
		// Constant false, so every level method returns before capturing a stack or logging.
		return false;
	}
}
