/*
 * Converts bytes and string bytes to uppercase hex pairs, hex text back to bytes, and counts a
 * length where wide characters weigh two.
 */
package com.mellalix.util;

public class StringUtils {
	/**
	 * bytes转换成十六进制字符串
	 */
	public static String byte2HexStr(byte[] b) {
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(1);
			// Masking maps negative bytes to 0-255 (-1 prints ff); single digits get a leading
			// zero (10 gives 0a).
			stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			sb.append("\u00a0");
		}
		return sb.toString().toUpperCase().trim();
	}
	
	/**
	 * 将字符串转化成相应的十六进制码 不够则补0 例如： 0130 -> 31303330
	 */
	public static String str2HexStr(String str) {

		char[] chars = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder("");
		byte[] bs = str.getBytes();
		int bit;

		for (int i = 0; i < bs.length; i++) {
			bit = (bs[i] & 0x0f0) >> 4;
			sb.append(chars[bit]);
			bit = bs[i] & 0x0f;
			sb.append(chars[bit]);
			sb.append('\u00a0');
		}
		return sb.toString().trim();
	}

	public static byte[] HexString2Bytes(String src) {
		int size = src.length();
		byte[] ret = new byte[size / 2];
		for (int i = 0; i < size / 2; i++) {
			// High nibble first; an odd trailing character is dropped, so "1Af" yields the single
			// byte 0x1A.
			ret[i] = (byte) (parse(src.charAt(i * 2)) << 4 | parse(src.charAt(i * 2 + 1)));
		}
		return ret;
	}

	public static int getBytesLength(String msg) {
		
		int valueLength = 0;
        // Each UTF-16 unit from U+0391 to U+FFE5 counts as two, so Greek letters and full-width
        // symbols count double too.
        String chinese = "[\u0391-\uffe5]";  
        /* 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1 */
        for (int i = 0; i < msg.length(); i++) {
            /* 获取一个字符 */
            String temp = msg.substring(i, i + 1);
            /* 判断是否为中文字符 */
            if (temp.matches(chinese)) {
                valueLength +=2;
            } else {
                /* 其他字符长度为1 */
                valueLength += 1;
            }
        }
        return valueLength;
	}
	
	private static int parse(char c) {
	    // No validation: the mask wraps out-of-range letters, e.g. 'g' gives 16 & 15 = 0.
	    if (c >= 'a')  return (c - 'a' + 10) & 0x0f;  
	    if (c >= 'A')  return (c - 'A' + 10) & 0x0f;  
	    return (c - '0') & 0x0f;
	}  

}
