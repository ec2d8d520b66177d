/*
 * Groups the shared enums of the label-printing layer: label, cut, rotation, map-key, connection,
 * device, result, text-format, alignment, unit and block types. Most constants wrap a fixed int,
 * float or string that getValue returns unchanged, while PrintResult's getValue also prints a
 * message first.
 */
package cn.com.ixvodor.extapi.universal;

public class WwCommon {

	public enum LabelType {
		defualt, spaceLabel, ddfLabel, blackMarkLabel
	}

	public enum CutOption {
		/**
		 * Default carries -1 rather than a cut mode, which keeps it apart from the numbered
		 * options 0 to 4.
		 */
		Default(-1),	//默认
		Option0(0),		//不切
		Option1(1),		//全切
		Option2(2),		//半切
		Option3(3),		//节点切
		Option4(4);		//饮品标签半切

		private final int value;

		CutOption(int value) {
			this.value = value;
		}


		public int getValue() {
			return value;
		}

	}

	public enum Oritention {
		/**
		 * Values are rotation angles in degrees, in 90-degree steps.
		 */
		Oritention0(0),
		Oritention90(90),
		Oritention180(180),
		Oritention270(270);

		private final int value;
		Oritention(int value){
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Each key wraps the string given in its constructor, and DissablePrintReason maps to
	 * "dissableReason", not to its own name.
	 */
	public enum MapKey {
		//标签label的名称
		LabelTitle("labelTitle"),
		//是否可以打印
		DissablePrint("dissablePrint"),
		//不可以打印的原因
		DissablePrintReason("dissableReason");

		private final String value;
		MapKey(String value) {
			this.value = value;
		}

		public String getValue(){
			return value;
		}
	}

	public enum ConnectType {//连接方式
		unknow,//未知
		bluetooth,//蓝牙
		bluetooth_ble,//低功耗蓝牙
		serialport,//串口
		wifi,//wifi
		w10,
		h50_old
	}

	public enum DeviceType {
		unknow,//未知
		w10,
		p1200,
		h50,
		h51,
		p20,
		p30,
		p31,
		p50,
		p51,
		p70,
		p70s,
		hs50,
		ds51,
		tp60,
		ds60,
		cp50,
		d50,
		s1
	}

	// 连接结果  和打印结果
	public enum PrintResult {
		unknowError(-1),
		connectError(-3),
		connectDeviceError(-4),
		createLabelError(-5),
		printError(-6),
		printingError(-7),
		previewError(-8),
		labelTypeError(-9),
		printCancel(-10),
		printSuccess(0);

		private final int value;
		PrintResult(int value) {
			this.value = value;
		}

		/**
		 * Before returning the code, prints a Chinese message to standard output for -1, -3 to -8
		 * and 0. labelTypeError (-9) and printCancel (-10) print nothing.
		 */
		public int getValue() {
			switch (value){
				case -1:
					System.out.println("未知异常");
					break;
				case -3:
					System.out.println("连接操作异常，若使蓝牙连接模式：请尝试打开蓝牙开关，且保证唯一配对示例科技打印机，若使Wifi模式，请在打开WIfi开关，且连接示例科技打印机");
					break;
				case -4:
					System.out.println("连接设备异常，若使蓝牙连接模式：请尝试打开蓝牙开关，且保证唯一配对示例科技打印机，若使Wifi模式，请在打开WIfi开关，且连接示例科技打印机");
					break;
				case -5:
					System.out.println("创建标签异常");
					break;
				case -6:
					System.out.println("打印异常");
					break;
				case -7:
					System.out.println("打印机被占用（或正在打印）");
					break;
				case -8:
					System.out.println("预览异常");
					break;
				case 0:
					System.out.println("打印成功");
					break;
			}
			return this.value;
		}
	}

	public enum SetResult {
		/**
		 * Codes pair up as success then failure for each setting: darkness takes 0 and 1, cut
		 * option takes 2 and 3.
		 */
		darknessSetSuccess(0),
		darknessSetfailed(1),
		cutOptionSetSuccess(2),
		cutOptionSetfailed(3);

		private final int value;
		SetResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	// 打印文本格式
	public enum WwTextFormat {
		wwTextFormatNormal(0),
		wwTextFormatShrink(1);

		private final int value;

		WwTextFormat(int value) {
			this.value = value;
		}


		public int getValue() {
			return this.value;
		}

	}

	// 文本对齐方式
	public enum HorizontalAlignment {
		Left,
		Right,
		Center
	}

	// 文本对齐方式
	public enum VerticalAlignment {
		Top,
		Center,
		Bottom
	}

	// 单位
	public enum DPIDots {
		/**
		 * Each value is dots per inch divided by 25.4 millimetres per inch, for example 203 / 25.4
		 * ≈ 7.99 and 600 / 25.4 ≈ 23.62.
		 */
		Dots7(7.08f),
		Dots8(7.99f),
		Dots11(11.33f),
		Dots12(11.81f),
		Dots24(23.62f);

		private final float dots;

		DPIDots(float dots){
			this.dots = dots;
		}

		public float getValue(){
			return this.dots;
		}
	}

	// 标签格块
	public enum BlockType {
		/**
		 * Each value equals the constant's declaration position, starting at 0 for Text.
		 */
		Text(0),
		Barcode(1),
		Qrcode(2),
		Graphic(3),
		Line(4),
		Rect(5);

		private final int value;

		BlockType(int value){
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}


}
