/*
 * Converts between text, byte arrays and hexadecimal strings, and prints bytes as spaced uppercase
 * hex to standard output. Every method is static and keeps no state of its own; the only shared
 * value is the constant digit table hexString, which encode and decode use to map each 4-bit
 * nibble to a digit and back. Hex parsing in toStringHex and HexString2Bytes pads odd-length input
 * with a leading zero, so "ABC" is read as "0ABC". Decoding to text tries UTF-8 first, and decode
 * and Bytes2String fall back to other charsets only when creating the string throws.
 */
package com.ixvodor.wewinprinter_utils;

import java.math.BigInteger;
import java.util.Locale;

public class ixvodorPrinterByteHelper {
	/**
	 * Uppercase digit table indexed by nibble value 0 to 15; encode reads it by index, while
	 * decode looks characters up with indexOf, which is case-sensitive.
	 */
	private static String hexString = "0123456789ABCDEF";


	/**
	 * 将字符串转为16进制字符串
	 *
	 * @param strPart 要转换的String字符串
	 * @return 转换后的16进制字符串
	 */
	public static String toHexString(String strPart) {
		String hexString = "";
		for (int i = 0; i < strPart.length(); i++) {
			int ch = (int) strPart.charAt(i);
			// Masking with 0xff keeps only the low byte of each UTF-16 char, so 'A' (0x41) gives
			// "41" and a char above 0xFF loses its high byte.
			String strHex = Integer.toHexString(ch & 0xff);
			// Integer.toHexString drops leading zeros, so 0x0A comes back as "a"; the padding
			// keeps every char at two lowercase digits.
			if (strHex.length() % 2 > 0) { //长度为单将前面补0
				strHex = "0" + strHex;
			}
			hexString = hexString + strHex;
		}
		return hexString;
	}

	/**
	 * 将16进制字符串转换为String字符串
	 *
	 * @param byteSource 要转换的16进制字符串
	 * @return 转换后的String字符串
	 */
	public static String toStringHex(String byteSource) {
		// A leading zero lines the pairs up from the left: "141" becomes "0141", which yields
		// bytes 0x01 and 0x41.
		if (byteSource.length() % 2 > 0) { //长度为单将前面补0
			byteSource = "0" + byteSource;
		}
		int l = byteSource.length() / 2;
		byte[] baKeyword = new byte[l];
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				// Each pair is parsed in base 16; a pair that fails to parse prints its stack
				// trace and leaves that byte at 0.
				baKeyword[i] = Integer.valueOf(byteSource.substring(i * 2, (i * 2) + 2), 16).byteValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// If building the string throws, byteSource still holds the padded hex input, and that
			// is what gets returned.
			byteSource = new String(baKeyword, "utf-8");//使用这个构造器 编码为utf-8
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return byteSource;
	}


	/**
	 * 将源字符串按默认编码转换为Hex字符串
	 *
	 * @param sourceStr 源字符串
	 * @return 转换后的Hex字符串
	 */
	public static String encode(String sourceStr) {
		// getBytes() uses the platform default charset, so the hex produced depends on that
		// setting.
		byte[] bytes = sourceStr.getBytes();
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {

			// Masking before the shift keeps negative bytes in the 0 to 15 range: byte 0x4A gives
			// 4 → '4', then 0x0A → 'A', which appends "4A".
			sb.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
			sb.append(hexString.charAt((bytes[i] & 0x0f) >> 0));
		}
		return sb.toString();
	}

	/**
	 * 将Hex编码的字符串按UTF-8转为字符串，如果出现异常则按GB2312或默认编码处理
	 *
	 * @param bytes Hex编码的字符串
	 * @return 转换为字符串
	 */
	public static String decode(String bytes) {
		String sString = "";
		// Two characters make one byte, so the buffer is sized to half the input length, and each
		// pair is rebuilt as (high index << 4) | low index.
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(bytes.length() / 2);
		// 将每2位16进制整数组装成一个字节
		for (int i = 0; i < bytes.length(); i += 2)
			baos.write((hexString.indexOf(bytes.charAt(i)) << 4) | hexString.indexOf(bytes.charAt(i + 1)));
		//将字节数组按UTF-8编码处理
		try {
			// GB2312 is tried only if the UTF-8 constructor throws, and the platform default only
			// if GB2312 throws too.
			sString = new String(baos.toByteArray(), "utf-8");
		} catch (Exception e) {
			try {
				//将字节数组按GB2312编码处理
				sString = new String(baos.toByteArray(), "GB2312");
			} catch (Exception e2) {
				//将字节数组按默认编码处理
				sString = new String(baos.toByteArray());
			}
		}
		return sString;
	}

	/**
	 * 说明：字节打印为容易识别的16进制字符串
	 *
	 * @param b
	 */
	public static void printHexString(byte[] b) {
		if (b == null) return;
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() % 2 > 0) {
				hex = '0' + hex;
			}
			System.out.print(hex.toUpperCase(Locale.US) + " ");
			// The newline follows only the last byte, so {0x0A, (byte)0xFF} prints "0A FF " and
			// then a line break; an empty array prints nothing.
			if (i == b.length - 1) {
				System.out.print("\n");
			}

		}
	}

	/**
	 * 说明：字节打印为容易识别的16进制字符串
	 *
	 * @param type
	 * @param b
	 */
	public static void printHexString(PrintHexStringIntro type, byte[] b) {
		// None suppresses the label; Send and Receive print their enum name followed by a
		// full-width colon.
		if (type != PrintHexStringIntro.None) {
			System.out.print(type.toString() + "：");
		}
		// Unlike the one-argument overload, null or empty input still ends the line after any
		// label.
		if (b == null || b.length <= 0) {
			System.out.print("\n");
			return;
		}

		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() % 2 > 0) {
				hex = '0' + hex;
			}
			System.out.print(hex.toUpperCase(Locale.US) + " ");
			if (i == b.length - 1) {
				System.out.print("\n");
			}

		}
	}
	/**
	 * 解析打印类型
	 */
	public enum PrintHexStringIntro
	{
		None,
		Send,
		Receive
	}

	/**
	 * 说明：字节转换为字符串
	 *
	 * @param b
	 * @param charSet
	 * @return
	 */
	public static String Bytes2String(byte[] b, String charSet) {
		String r;
		try {
			// An unsupported charSet name makes the constructor throw, and the platform default
			// charset is used instead.
			r = new String(b, charSet);
		} catch (Exception e) {
			r = new String(b);
		}
		return r;
	}

	/**
	 * 说明：字节转换为16进制字符串
	 *
	 * @param b
	 * @return
	 */
	public static String Bytes2HexString(byte[] b) {
		String ret = "";
		// Two uppercase digits per byte with no separator, so {0x0A, (byte)0xFF} gives "0AFF".
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() % 2 > 0) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase(Locale.US);
		}
		return ret;
	}

	/**
	 * 说明：字节转换为二进制字符串
	 *
	 * @param b
	 * @return
	 */
	public static String Bytes2Bin(byte b) {
		byte[] bytes = new byte[1];
		bytes[0] = b;
		// Signum 1 makes BigInteger read the byte as unsigned, so (byte)0x85 gives "10000101";
		// shorter results are left-padded to 8 digits, so 5 → "101" → "00000101" and 0 →
		// "00000000".
		String sTemp = new BigInteger(1, bytes).toString(2);
		if (sTemp.length() % 8 > 0) {
			StringBuilder sTempBuilder = new StringBuilder();
			for (int i = 0; i < 8 - (sTemp.length() % 8); i++) {
				sTempBuilder.append("0");
			}
			sTemp = sTempBuilder.toString() + sTemp;
		}
		return sTemp;
	}

	/**
	 * 说明：二个半字节合并成一个字节
	 *
	 * @param src0
	 * @param src1
	 * @return
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		// Each byte is read as one character and parsed as a hex digit, so src0 '4' and src1 'A'
		// give 0x40 ^ 0x0A = 0x4A.
		byte _b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
		_b0 = (byte) (_b0 << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
		// XOR works as OR here because the shifted high nibble has its low four bits clear.
		byte ret = (byte) (_b0 ^ _b1);
		return ret;
	}

	/**
	 * 说明：16进制字符串转换为字节文本
	 *
	 * @param HexString
	 * @return
	 */
	public static byte[] HexString2Bytes(String HexString) {
		if (HexString.length() % 2 > 0) {
			HexString = "0" + HexString;
		}
		byte[] ret = new byte[HexString.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			// A pair that is not hex makes Integer.valueOf throw NumberFormatException to the
			// caller.
			ret[i] = Integer.valueOf(HexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return ret;
	}

	/**
	 * 说明：Integer转换为16进制字符串
	 *
	 * @param i
	 * @return
	 */
	public static String Integer2HexString(int i) {
		// Only the low 16 bits are kept, in lowercase and padded to an even length: 0x1234 →
		// "1234", 0xABC → "0abc", 0x12345 → "2345".
		String hexString = Integer.toHexString(i & 0xFFFF);
		if (hexString.length() % 2 > 0) {
			hexString = '0' + hexString;
		}
		return hexString;
	}

	/**
	 * 说明：二byte文本合并
	 *
	 * @param preBytes
	 * @param afterBytes
	 */
	public static byte[] byteArrayMerger(byte[] preBytes, byte[] afterBytes) {
		byte[] byte_3 = new byte[preBytes.length + afterBytes.length];
		System.arraycopy(preBytes, 0, byte_3, 0, preBytes.length);
		// preBytes fill the front of the result and afterBytes follow at offset preBytes.length.
		System.arraycopy(afterBytes, 0, byte_3, preBytes.length, afterBytes.length);
		return byte_3;
	}

	/**
	 * Builds one byte from two hex digit characters of either case, high digit first, so ('4','a')
	 * gives 0x40 ^ 0x0A = 0x4A; a character that matches no case leaves its nibble at 0.
	 */
	public static byte HexStringUnite2Bytes(char byteHighBit, char byteLowBit) {
		byte byteHigh = 0x00;
		byte byteLow = 0x00;
		switch (byteHighBit) {
			case '0':
				byteHigh = 0x00;
				break;
			case '1':
				byteHigh = 0x10;
				break;
			case '2':
				byteHigh = 0x20;
				break;
			case '3':
				byteHigh = 0x30;
				break;
			case '4':
				byteHigh = 0x40;
				break;
			case '5':
				byteHigh = 0x50;
				break;
			case '6':
				byteHigh = 0x60;
				break;
			case '7':
				byteHigh = 0x70;
				break;
			case '8':
				// Values from 0x80 up lie outside byte's range, so they need a cast and are stored
				// as negative bytes.
				byteHigh = (byte) 0x80;
				break;
			case '9':
				byteHigh = (byte) 0x90;
				break;
			case 'A':
			case 'a':
				byteHigh = (byte) 0xA0;
				break;
			case 'B':
			case 'b':
				byteHigh = (byte) 0xB0;
				break;
			case 'C':
			case 'c':
				byteHigh = (byte) 0xC0;
				break;
			case 'D':
			case 'd':
				byteHigh = (byte) 0xD0;
				break;
			case 'E':
			case 'e':
				byteHigh = (byte) 0xE0;
				break;
			case 'F':
			case 'f':
				byteHigh = (byte) 0xF0;
				break;
		}
		switch (byteLowBit) {
			case '0':
				byteLow = 0x00;
				break;
			case '1':
				byteLow = 0x01;
				break;
			case '2':
				byteLow = 0x02;
				break;
			case '3':
				byteLow = 0x03;
				break;
			case '4':
				byteLow = 0x04;
				break;
			case '5':
				byteLow = 0x05;
				break;
			case '6':
				byteLow = 0x06;
				break;
			case '7':
				byteLow = 0x07;
				break;
			case '8':
				byteLow = 0x08;
				break;
			case '9':
				byteLow = 0x09;
				break;
			case 'A':
			case 'a':
				byteLow = 0x0A;
				break;
			case 'B':
			case 'b':
				byteLow = 0x0B;
				break;
			case 'C':
			case 'c':
				byteLow = 0x0C;
				break;
			case 'D':
			case 'd':
				byteLow = 0x0D;
				break;
			case 'E':
			case 'e':
				byteLow = 0x0E;
				break;
			case 'F':
			case 'f':
				byteLow = 0x0F;
				break;
		}
		return (byte) (byteHigh ^ byteLow);
	}


}
