package com.mellalix;

import com.mellalix.util.UsbUtils;

/**
 * 条码：条码种类、参数和内容，生成打印数据
 */
public class Barcode {

	private byte type;
	private int param1;
	private int param2;
	private int param3;
	private String content;

	/**
	 * type : 条码种类 (USBPrinter.BAR_CODE_TYPE_*)
	 * 
	 * 一维码 : param1 宽度[2,6], param2 高度[1,255], param3 文字打印位置[0,3]
	 * 
	 * 二维码 : param1, param2, param3 为二维码参数
	 */
	public Barcode(byte type, int param1, int param2, int param3, String content) {
		this.type = type;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.content = content;
	}

	public byte[] getBarcodeData() {
		byte[] text = UsbUtils.getBarCodeText(type, PrinterType.Printer_80, content, param1, param2, param3);
		if (type >= 100 && type <= 102) {
			return text;
		}
		byte[] data = new byte[9 + text.length];
		// 宽度 GS w n
		data[0] = 0x1D;
		data[1] = 0x77;
		data[2] = (byte) (param1 >= 2 && param1 <= 6 ? param1 : 2);
		// 高度 GS h n
		data[3] = 0x1D;
		data[4] = 0x68;
		data[5] = (byte) (param2 >= 1 && param2 <= 255 ? param2 : 0xA2);
		// 文字打印位置 GS H n
		data[6] = 0x1D;
		data[7] = 0x48;
		data[8] = (byte) (param3 >= 0 && param3 <= 3 ? param3 : 0);
		System.arraycopy(text, 0, data, 9, text.length);
		return data;
	}
}
