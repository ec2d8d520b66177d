/*
 * Drives a USB printer through Android's USB host API. A background thread reports attached
 * devices to a caller's Handler. openConnection claims the device's first interface and its bulk
 * endpoints. After that, every print, setting and status method writes raw command bytes or
 * encoded text to the OUT endpoint and reads replies from the IN endpoint. openConnection must
 * succeed before any transfer, because only read checks for a missing connection. Layout state
 * (encoding, bar code type and parameters, paper type, title) is held in fields that setters fill
 * and later print calls consume.
 */
package com.mellalix.usb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.mellalix.Barcode;
import com.mellalix.LabelPrint;
import com.mellalix.PrinterType;
import com.mellalix.Table;
import com.mellalix.util.StringUtils;
import com.mellalix.util.UsbUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class USBPrinter {


	private static final String TAG = "USBPrinter";

	/**
	 * Message codes posted to the Handler given to getDeviceList; a Found message carries the
	 * UsbDevice as its obj and an Error message carries the exception.
	 */
	public static final int Handler_Get_Device_List_Found = 100;// device found

	public static final int Handler_Get_Device_List_Completed = 101;// finished
																	// search

	public static final int Handler_Get_Device_List_No_Device = 102;// no usb
																	// device
																	// found

	public static final int Handler_Get_Device_List_Error = 103;// search
																// exception
	public static final int Handler_New_Device_Found = 104;

	public static final int Handler_Data_Read = 105;

	public static final int Handler_Connect_Success = 106;

	public static final int Handler_Connect_Failed = 107;

	/**
	 * Command selectors share numbers: COMM_INIT_PRINTER and COMM_PRINT_AND_WAKE_PAPER_BY_LNCH are
	 * both 0. Which command runs depends on which setPrinter overload receives the number.
	 */
	public static final int COMM_INIT_PRINTER = 0;

	public static final int COMM_WAKE_PRINTER = 1;

	public static final int COMM_PRINT_AND_WAKE_PAPER_BY_LNCH = 0;

	public static final int COMM_PRINT_AND_WAKE_PAPER_BY_LINE = 1;

	public static final int COMM_PRINT_AND_RETURN_STANDARD = 2;

	public static final int COMM_PRINT_AND_NEWLINE = 3;

	public static final int COMM_PRINT_AND_ENTER = 4;

	public static final int COMM_MOVE_NEXT_TAB_POSITION = 5;

	public static final int COMM_DEF_LINE_SPACING = 6;

	public static final int COMM_CLOCKWISE_ROTATE_90 = 4;

	public static final int COMM_LINE_HEIGHT = 10;

	public static final int COMM_ALIGN = 13;

	public static final int COMM_ALIGN_LEFT = 0;

	public static final int COMM_ALIGN_CENTER = 1;

	public static final int COMM_ALIGN_RIGHT = 2;

	public static final int COMM_CHARACTER_RIGHT_MARGIN = 11;

	/**
	 * Bar code type codes are stored in currentBarCodeType and passed to UsbUtils.getBarCodeText;
	 * setBarCode treats only PDF417, DATAMATRIX and QRCODE as two-dimensional.
	 */
	public static final byte BAR_CODE_TYPE_UPC_A = 0;

	public static final byte BAR_CODE_TYPE_UPC_E = 1;

	public static final byte BAR_CODE_TYPE_JAN13 = 2;

	public static final byte BAR_CODE_TYPE_JAN8 = 3;

	public static final byte BAR_CODE_TYPE_CODE39 = 4;

	public static final byte BAR_CODE_TYPE_ITF = 5;

	public static final byte BAR_CODE_TYPE_CODABAR = 6;

	public static final byte BAR_CODE_TYPE_CODE128 = 73;

	public static final byte BAR_CODE_TYPE_CODE93 = 72;

	public static final byte BAR_CODE_TYPE_PDF417 = 100;

	public static final byte BAR_CODE_TYPE_DATAMATRIX = 101;

	public static final byte BAR_CODE_TYPE_QRCODE = 102;

	/**
	 * When null, printText encodes with GBK.
	 */
	private String mEncoding;
	private byte currentBarCodeType;
	/**
	 * Hold the three setBarCode parameters only for two-dimensional types; printBarCode(String)
	 * passes them to UsbUtils.
	 */
	private int two_dimensional_param1;
	private int two_dimensional_param2;
	private int two_dimensional_param3;

	/**
	 * Set by openConnection and cleared by closeConnection; transfer methods use these directly,
	 * so they need an open connection.
	 */
	UsbDeviceConnection connection = null;
	UsbInterface usbInterface = null;
	UsbEndpoint inEndpoint = null;
	UsbEndpoint outEndpoint = null;

	private UsbDevice mUsbDevice;
	private UsbManager mUsbManager;

	private boolean isOldUSB = false;

	private boolean isConnected = false;

	/**
	 * Never reset, so once any search has found a device, a later empty search posts Completed
	 * instead of No_Device.
	 */
	private boolean hasFoundDevice = false;

	private String printerName;

	private Handler mHandler;
	private String SDK_Vesion = "1.1";

	/**
	 * Paper type passed to UsbUtils when building bar codes, title images and table text.
	 */
	private PrinterType currentPrintType = PrinterType.Printer_80;

	private final String printerCompanyName = "company";
	/**
	 * Set by setTitle and rendered by printTitle.
	 */
	private Bitmap companyLogo;
	private String companyTitle;
	private String companySubTitle;

	public String getEncoding() {
		return mEncoding;
	}

	public void setEncoding(String encoding) {
		this.mEncoding = encoding;
	}

	public byte getCurrentBarCodeType() {
		return currentBarCodeType;
	}

	public void setCurrentBarCodeType(byte currentBarCodeType) {
		this.currentBarCodeType = currentBarCodeType;
	}

	public void setCurrentPrintType(PrinterType currentPrintType) {
		this.currentPrintType = currentPrintType;
	}

	public PrinterType getCurrentPrintType() {
		return currentPrintType;
	}

	public String getSDK_Vesion() {
		return SDK_Vesion;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public String getPrinterName() {
		return printerName;
	}

	public USBPrinter(Context context) {
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * The handler is kept in a field, so a second search replaces the target of messages from a
	 * search still running.
	 */
	public void getDeviceList(Handler mHandler) {
		this.mHandler = mHandler;
		new DeviceListThread().start();
	}

	/**
	 * Returns false without asking for permission when the app lacks it; the caller must obtain
	 * USB permission first.
	 */
	public boolean openConnection(UsbDevice device) {

		isConnected = false;
		mUsbDevice = device;
		// One specific vendor and product id pair marks the device as an old USB adapter.
		if (0x067B == device.getVendorId() && 0x2305 == device.getProductId())
			isOldUSB = true;
		else
			isOldUSB = false;

		printerName = device.getDeviceName();
		try {
			
			if(mUsbManager.hasPermission(mUsbDevice)){
			usbInterface = mUsbDevice.getInterface(0);
			Log.d(TAG, "printerName:" + printerName + " usbinterface:" + usbInterface.toString());
			Log.d(TAG, "usbInterface.EndpointCount:" + usbInterface.getEndpointCount());

			// Keeps the last bulk OUT and last bulk IN endpoint found on interface 0; interrupt
			// and other endpoint types are ignored.
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint end = usbInterface.getEndpoint(i);
				if (end.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (end.getDirection() == UsbConstants.USB_DIR_OUT) {
						outEndpoint = usbInterface.getEndpoint(i);
					} else {
						inEndpoint = usbInterface.getEndpoint(i);
					}
				}
			}
			connection = mUsbManager.openDevice(mUsbDevice);
			if (connection != null) {
				Log.e(TAG, "This connection is not null!");
				// Claims the interface with force set, detaching any kernel driver. If the claim
				// fails, the opened connection is closed so nothing holds the device.
				boolean claimed = connection.claimInterface(usbInterface, true);
				if (!claimed) {
					isConnected = false;
					connection.close();
				} else {
					isConnected = true;
				}
			}
		}
			
		} catch (Exception e) {
			isConnected = false;
		}

		return isConnected;
	}

	public void closeConnection() {
		// Does nothing unless a successful openConnection happened, so calling it twice is
		// harmless.
		if (isConnected) {
			if (connection != null) {

				connection.releaseInterface(usbInterface);
				connection.close();
				connection = null;
				isConnected = false;
			}
		}
	}

	/**
	 * Reads at most 64 bytes with a 100 ms timeout and returns null on timeout or error. A short
	 * read is copied into an array of the exact length, so 5 bytes read gives a 5-byte array.
	 */
	public byte[] receive() {
		byte[] bytes = new byte[64];
		int readIn = 0;
		readIn = connection.bulkTransfer(inEndpoint, bytes, bytes.length, 100);
		Log.e("", readIn + "");
		if (readIn <= 0)
			return null;
		else {
			if (readIn == 64)
				return bytes;

			byte[] buffer = new byte[readIn];
			for (int i = 0; i < buffer.length; i++)
				buffer[i] = bytes[i];
			return buffer;
		}
	}

	public UsbDevice getCurrentDevice() {
		return mUsbDevice;
	}
	
	@Deprecated
	public int send(String strings) {
		return printText(strings);
	}

	public int printText(String strings) {
		if (strings == null) {
			return -1;
		} else {
			try {
				// Returns the byte count reported by bulkTransfer, which is negative on failure,
				// or -1 for null text or an unknown encoding.
				byte[] bytes = strings.getBytes(mEncoding != null ? mEncoding : "GBK");

				int length = bytes.length;
				return connection.bulkTransfer(outEndpoint, bytes, length, 3000);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return -1;
			}
		}
	}

	/**
	 * Path variants decode the file and send the converted bytes in one transfer through
	 * printByteData. Bitmap variants go through sendBytesData, which splits the data and checks
	 * status.
	 */
	public int printImage(String path) {
		if (path != null) {
			return printByteData(UsbUtils.bitmap2PrinterBytes(BitmapFactory.decodeFile(path), 0));

		}
		return -1;
	}

	public int printImage(String path, int algorithm) {
		if (path != null) {
			return printByteData(UsbUtils.bitmap2PrinterBytes(BitmapFactory.decodeFile(path), algorithm));

		}
		return -1;
	}

	public int printImage(Bitmap bitmap) {
		if (bitmap != null) {
			return sendBytesData(UsbUtils.bitmap2PrinterBytes(bitmap, 0));
		}
		return -1;
	}

	/**
	 * max and value are passed unchanged to UsbUtils.bitmap2PrinterBytesDot.
	 */
	public int printImageDot(String path, int max, int value) {
		if (path != null) {
			return printByteData(UsbUtils.bitmap2PrinterBytesDot(BitmapFactory.decodeFile(path), max, value));
		}
		return -1;
	}
	
	public int printImageDot(Bitmap bitmap, int max, int value) {
		if (bitmap != null) {
			return printByteData(UsbUtils.bitmap2PrinterBytesDot(bitmap, max, value));
		}
		return -1;
	}

	public int printImage(Bitmap bitmap, int algorithm) {
		if (bitmap != null) {
			return sendBytesData(UsbUtils.bitmap2PrinterBytes(bitmap, algorithm));
		}
		return -1;
	}

	public int printGSImage(Bitmap bitmap) {
		if (bitmap != null) {
			return sendBytesData(UsbUtils.bmp2PrinterBytes_new(bitmap));
		}
		return -1;
	}

	/**
	 * 打印点阵图
	 *
	 * @param bitmap
	 * @return
	 */
	public int printGSBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			return sendBytesData(UsbUtils.bmp2GSBytes(bitmap));
		}
		return -1;

	}

	@Deprecated
	public int send(byte[] data) {
		return printByteData(data);
	}

	public int printByteData(byte[] buffer, int timeout) {
		return connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout);
	}

	public int printByteData(byte[] buffer) {
		// Uses a 300 second timeout so large image data can finish in a single transfer.
		return connection.bulkTransfer(outEndpoint, buffer, buffer.length, 300000);
	}

	/**
	 * 发送打印字节数据
	 * 
	 * @param buffer
	 * @return 0 表示打印成功，否则为打印机状态
	 */
	public int sendBytesData(byte[] buffer) {
		int len = 0;
		Log.d("UsbUtils", "开始发送数据");
		// Sends full 4096-byte chunks with a 20 ms pause after each, then the remainder. For
		// example, 10000 bytes gives page 2: two 4096-byte chunks, then 1808 bytes. An exact
		// multiple of 4096 ends with a zero-length transfer.
		int page = buffer.length / 4096;// 分页
		byte[] buffer_send = new byte[4096];
		byte[] buffer_left = new byte[buffer.length - page * 4096];
		if (page >= 1) {
			for (int i = 0; i <= page - 1; i++) {
				System.arraycopy(buffer, i * 4096, buffer_send, 0, 4096);
				printByteData(buffer_send);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.arraycopy(buffer, page * 4096, buffer_left, 0, buffer.length - page * 4096);
			printByteData(buffer_left);
		} else {
			printByteData(buffer);
		}
		if (!isPrintOK()) {
			len = getPrinterStatus();
		}
		Log.d("UsbUtils", "发送数据结束");
		return len;
	}

	/******************************************** setting ************************************************/

	public void init() {
		setPrinter(COMM_INIT_PRINTER);
	}

	/**
	 * @param density:
	 *            浓度
	 */
	public void setPrintDensity(int density) {

		// A seven-byte command whose fifth byte carries the density level.
		byte[] buffer = new byte[7];
		buffer[0] = 0x1f;
		buffer[1] = 0x11;
		buffer[2] = 0x1f;
		buffer[3] = 0x16;
		// Densities 1 to 5 map to levels 0 to 4. Any other input falls back to level 1, the same
		// as density 2.
		switch (density) {
		case 1:
			buffer[4] = 0x00;
			break;
		case 2:
			buffer[4] = 0x01;
			break;
		case 3:
			buffer[4] = 0x2;
			break;
		case 4:
			buffer[4] = 0x3;
			break;
		case 5:
			buffer[4] = 0x4;
			break;
		default:
			buffer[4] = 0x1;
		}
		buffer[5] = 0x1f;
		buffer[6] = 0x1f;
		printByteData(buffer);
	}

	/**
	 * Sends a fixed one- or two-byte command and always returns true, whether or not the transfer
	 * worked.
	 */
	public boolean setPrinter(int command) {
		byte[] _temp = null;
		switch (command) {
		case COMM_INIT_PRINTER:
			_temp = new byte[] { 0x1B, 0x40 };
			break;
		case COMM_WAKE_PRINTER:
			_temp = new byte[] { 0x0 };
			break;
		case COMM_PRINT_AND_RETURN_STANDARD:
			_temp = new byte[] { 0xC };
			break;
		case COMM_PRINT_AND_NEWLINE:
			_temp = new byte[] { 0xA };
			break;
		case COMM_PRINT_AND_ENTER:
			_temp = new byte[] { 0xD };
			break;
		case COMM_MOVE_NEXT_TAB_POSITION:
			_temp = new byte[] { 0x9 };
			break;
		case COMM_DEF_LINE_SPACING:
			_temp = new byte[] { 0x1B, 0x32 };
			break;
		default:
			break;
		}
		printByteData(_temp);
		return true;
	}

	/**
	 * Builds a three-byte command: two bytes chosen by the selector, then value cast to a byte.
	 * For example, COMM_ALIGN with COMM_ALIGN_CENTER sends the alignment bytes followed by 1.
	 */
	public boolean setPrinter(int command, int value) {
		byte[] _temp = new byte[3];
		switch (command) {

		case COMM_PRINT_AND_WAKE_PAPER_BY_LNCH:
			_temp[0] = 0x1B;
			_temp[1] = 0x4A;
			break;

		case COMM_PRINT_AND_WAKE_PAPER_BY_LINE:
			_temp[0] = 0x1B;
			_temp[1] = 0x64;
			break;
		case 2:
			_temp[0] = 0x1B;
			_temp[1] = 0x21;
			break;
		case 3:
			_temp[0] = 0x1B;
			_temp[1] = 0x55;
			break;
		case COMM_CLOCKWISE_ROTATE_90:
			_temp[0] = 0x1B;
			_temp[1] = 0x56;
			break;
		case 5:
			_temp[0] = 0x1B;
			_temp[1] = 0x57;
			break;
		case 6:
			_temp[0] = 0x1B;
			_temp[1] = 0x2D;
			break;
		case 7:
			_temp[0] = 0x1B;
			_temp[1] = 0x2B;
			break;
		case 8:
			_temp[0] = 0x1B;
			_temp[1] = 0x69;
			break;
		case 9:
			_temp[0] = 0x1B;
			_temp[1] = 0x63;
			break;

		case COMM_LINE_HEIGHT:
			_temp[0] = 0x1B;
			_temp[1] = 0x33;
			break;
		case COMM_CHARACTER_RIGHT_MARGIN:
			_temp[0] = 0x1B;
			_temp[1] = 0x20;
			break;
		case 12:
			_temp[0] = 0x1C;
			_temp[1] = 0x50;
			break;
		case COMM_ALIGN: // 对齐方式
			_temp[0] = 0x1B;
			_temp[1] = 0x61;
			// An alignment outside 0 to 2 returns false before anything is sent.
			if (value > 2 || value < 0) {
				return false;
			}
			break;
		}
		_temp[2] = (byte) value;
		printByteData(_temp);

		return true;
	}

	// -----------------------------------print set

	/**
	 * print barcode
	 */
	public int printBarCode(Barcode barcode) {
		// The Barcode object supplies the complete command bytes, which are sent as one transfer.
		byte[] data = barcode.getBarcodeData();

		return printByteData(data);
	}

	/**
	 * 调节字符，height : 高，width : 宽
	 * 
	 * 值为 0-7
	 */
	public void setCharacterMultiple(int height, int width) {
		byte[] _temp = { 0x1D, 0x21, 0x00 };
		// Packs height into the high nibble and width into the low nibble. For example, height 1
		// and width 2 give 0x12. If either value is outside 0 to 7, nothing is sent.
		if (height >= 0 && height <= 7 && width >= 0 && width <= 7) {
			_temp[2] = (byte) (height * 0x10 + width);
			printByteData(_temp);
		}
	}

	/**
	 * 调节左边距
	 */
	public void setLeftMargin(int nL, int nH) {
		byte[] _temp = new byte[4];
		_temp[0] = 0x1d;
		_temp[1] = 0x4c;
		// Each argument is cast to a byte, so only its low eight bits are sent.
		_temp[2] = (byte) nL;
		_temp[3] = (byte) nH;
		printByteData(_temp);
	}

	public void setPrintModel(boolean is_bold, boolean is_doubley, boolean is_doublex, boolean underline) {
		byte[] _temp = { 0x1B, 0x21, 0x00 };
		// Sums one flag bit per option; bold plus underline gives 0x08 + 0x80 = 0x88.
		int pre = 0x00;
		if (is_bold) {
			pre += 0x08;
		}
		if (is_doubley) {
			pre += 0x10;
		}
		if (is_doublex) {
			pre += 0x20;
		}
		if (underline) {
			pre += 0x80;
		}
		_temp[2] = (byte) pre;
		printByteData(_temp);
	}

	/**
	 * 设置条码
	 * 
	 * param1 : 设置-条码的宽度[2,6]
	 * 
	 * param2 : 设置-条码的高度[1, 255]，决定了条码的打印高度
	 * 
	 * param3 : 文字打印位置[0,3]
	 */
	public void setBarCode(int param1, int param2, int param3, byte type) {

		// Two-dimensional types send nothing here; their parameters are only stored until
		// printBarCode(String).
		if (type == BAR_CODE_TYPE_PDF417 || type == BAR_CODE_TYPE_DATAMATRIX || type == BAR_CODE_TYPE_QRCODE) {
			this.two_dimensional_param1 = param1;
			this.two_dimensional_param2 = param2;
			this.two_dimensional_param3 = param3;
		} else {

			// One three-byte array is reused for the width, height and text-position commands.
			// Each command is sent before the array is overwritten.
			byte[] _temp = { 0x1D, 0x77, 0x00 };
			// Set bar code wideness
			if (param1 >= 2 && param1 <= 6) {
				_temp[2] = (byte) param1;
			} else {
				// Out-of-range values fall back to defaults: width 2, height 0xa2 (162) and text
				// position 0.
				_temp[2] = 0x2;
			}

			printByteData(_temp);

			// Set bar code height
			_temp[0] = 0x1d;
			_temp[1] = 0x68;
			if (param2 >= 1 && param2 <= 255) {
				_temp[2] = (byte) param2;
			} else {
				_temp[2] = (byte) 0xa2;
			}

			printByteData(_temp);

			// Set position of human readable character which is printed
			_temp[0] = 0x1d;
			_temp[1] = 0x48;
			if (param3 >= 0 && param3 <= 3) {
				_temp[2] = (byte) param3;
			} else {
				_temp[2] = 0;
			}

			printByteData(_temp);
		}
		// 条码种类
		currentBarCodeType = type;

	}

	public void printBarCode(String scanCodeString) {

		if (scanCodeString == null) {
			return;
		}
		byte[] _temp = UsbUtils.getBarCodeText(currentBarCodeType, currentPrintType, scanCodeString,
				two_dimensional_param1, two_dimensional_param2, two_dimensional_param3);
		// Formats the command as two-digit hex bytes for the log only; the bytes sent are
		// unchanged.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < _temp.length; i++) {
			String tmp = Integer.toHexString((int) _temp[i] & 0xFF);

			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}

			buf.append(tmp + " ");
		}
		Log.i(TAG, "bar code command is : " + buf.toString());

		printByteData(_temp);
	}

	/**
	 * Sends the query, waits delay ms, then reads up to three times, stopping at the first reply
	 * whose first byte is nonzero. The result is always two bytes, starting as -1, -1. Each of the
	 * first two reply bytes that is not 0 after mapping 0x4d and 0x4f to 0 replaces its slot.
	 */
	public byte[] getData(int delay, byte[] dialed_num) {

		byte[] null_byte = { -1, -1 };
		byte[] status = null;
		status = new byte[512];
		this.printByteData(dialed_num);
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (int g = 0; g < 3; g++) {
			status = receive();
			if (status != null && status[0] != 0) {
				Log.i("status1", status.length + "" + "");
				break;
			}

		}
		if (status == null || status.length == 0 || status.length <= 0) {
			Log.i("status1", "data:" + StringUtils.byte2HexStr(null_byte));
			return null_byte;
		}
		// 0x4d and 0x4f are treated as empty bytes
		for (int i = 0; i < Math.min(status.length, null_byte.length); i++) {
			Log.i("status1", i + ":" + status[i]);
			if (status[i] == 0x4d || status[i] == 0x4f) {
				status[i] = 0;
			}
			if (status[i] == 0) {

			} else {
				null_byte[i] = status[i];
			}

		}
		Log.i("status1", "data:" + StringUtils.byte2HexStr(null_byte));
		return null_byte;

	}

	/**
	 * Works like getData but scans the whole reply and returns a single byte. The last byte that
	 * is nonzero after the 0x4d and 0x4f mapping wins, and -1 means no usable reply.
	 */
	public byte getData1(int delay, byte[] dialed_num) {

		byte null_byte = -1;
		byte[] status = null;
		status = new byte[512];
		this.printByteData(dialed_num);
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (int g = 0; g < 3; g++) {
			status = receive();
			if (status != null && status[0] != 0) {
				Log.i("status1", status.length + "" + "");
				break;
			}

		}
		if (status == null || status.length == 0 || status.length <= 0) {
			Log.i("status1", "data:" + null_byte);
			return null_byte;
		}
		// 0x4d and 0x4f are treated as empty bytes
		for (int i = 0; i < status.length; i++) {
			Log.i("status1", i + ":" + status[i]);
			if (status[i] == 0x4d || status[i] == 0x4f) {
				status[i] = 0;
			}
			if (status[i] == 0) {

			} else {
				null_byte = status[i];
			}

		}
		Log.i("status1", "data:" + (int) null_byte);
		return null_byte;

	}

	/**
	 * Runs the combined six-byte status query three times, 100 ms apart. Only the last reply is
	 * decoded.
	 */
	public int getTPrinterStatus() {

		int k = 0;
		int len = 0;
		byte[] state = { -1, -1 };
		byte[] status1 = { 0x10, 0x04, 0x02, 0x10, 0x04, 0x03 };
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (int h = 0; h < 3; h++) {
			state = getData(200, status1);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		}
		Log.v("status1", "Utils1:" + StringUtils.byte2HexStr(state));
		// A first byte of -1 means no reply and returns 0x10 (16).
		if (state[0] == -1) {
			return 0x10;
		}
		// Bits 0x20 and 0x04 of the first byte choose a group: 1 for 0x20 only, 2 for 0x04 only, 3
		// for both, 0 for neither.
		if ((state[0] & 0x20) != 0) {
			k = 1;
		}
		if ((state[0] & 0x4) != 0) {
			k = 2;
		}
		if ((state[0] & 0x20) != 0 && (state[0] & 0x4) != 0) {
			k = 3;
		}

		Log.v("status2", "Utils2:" + state);

		// Within each group, bit 0x08, bit 0x40 or both of the second byte give the group's first,
		// second or third code. For example, 0x24 and 0x08 give 10, while group 0 uses 13 to 15.
		// If neither bit is set, the group number itself is returned.
		len = k;
		if (k == 0) {// p2
			if ((state[1] & 0x08) != 0) {
				len = 13;
			}
			if ((state[1] & 0x40) != 0) {
				len = 14;
			}
			if ((state[1] & 0x08) != 0 && (state[1] & 0x40) != 0) {
				len = 15;
			}
		} else if (k == 1) {
			if ((state[1] & 0x08) != 0) {
				len = 4;
			}
			if ((state[1] & 0x40) != 0) {
				len = 5;
			}
			if ((state[1] & 0x08) != 0 && (state[1] & 0x40) != 0) {
				len = 6;
			}

		} else if (k == 2) {
			if ((state[1] & 0x08) != 0) {
				len = 7;
			}
			if ((state[1] & 0x40) != 0) {
				len = 8;
			}
			if ((state[1] & 0x08) != 0 && (state[1] & 0x40) != 0) {
				len = 9;
			}

		} else if (k == 3) {
			if ((state[1] & 0x08) != 0) {
				len = 10;
			}
			if ((state[1] & 0x40) != 0) {
				len = 11;
			}
			if ((state[1] & 0x08) != 0 && (state[1] & 0x40) != 0) {
				len = 12;
			}

		}

		Log.v("status1", len + "");

		return len;
	}

	/**
	 * Queries three times with getData1 and decodes only the last byte. It returns 0x10 for no
	 * reply, 2 if bit 0x04 is set, otherwise 1 if bit 0x20 is set, otherwise 0. For example, 0x24
	 * gives 2, because the 0x04 check runs last.
	 */
	public int getPrinterStatus() {
		int k = 0;
		byte data = -1;
		byte[] status1 = { 0x10, 0x04, 0x02 };
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for (int h = 0; h < 3; h++) {
			data = getData1(200, status1);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		}
		Log.v("status1", "Utils1:" + data);
		if (data == -1) {
			return 0x10;
		}
		// This branch leaves k unchanged either way, since k is already 0.
		if ((data & 0x12) != 0) {

		} else {
			k = 0;
		}
		if ((data & 0x20) != 0) {
			k = 1;
		} else {

		}
		if ((data & 0x4) != 0) {
			k = 2;

		} else {

		}

		Log.v("status1", k + "");

		return k;
	}

	/**************************************** 打印图形 ****************************************/

	/**
	 * 设置公司标志
	 *
	 * @param name
	 *            大标题
	 * @param subname
	 *            小标题
	 * @param head_image
	 *            图片
	 */
	public void setTitle(String name, String subname, Bitmap head_image) {
		companyTitle = name;
		companySubTitle = subname;
		if (head_image != null) {
			// Logos wider than 200 pixels are passed to UsbUtils.compressBitmap with 100; narrower
			// ones are kept as given.
			if (head_image.getWidth() > 200) {
				companyLogo = UsbUtils.compressBitmap(head_image, 100);
			} else {
				companyLogo = head_image;
			}

		} else {
			companyLogo = null;
		}
	}

	/**
	 * 公司标志
	 */
	public void printTitle() {
		// Renders title, logo and subtitle into one bitmap and sends it through the chunked
		// sendBytesData path; nothing is sent if all three are null.
		if (companyTitle != null || companySubTitle != null || companyLogo != null) {
			printImage(UsbUtils.getTitleImage(currentPrintType, companyTitle, companyLogo, companySubTitle));
		}
	}

	public void printTable(Table table) {
		if (table != null) {
			// The table becomes text, so it is encoded with the current encoding like printText.
			printText(UsbUtils.getTableText(table, currentPrintType));
		}
	}

	public void cutPaper() {

		byte[] _temp = new byte[] { 0x1D, 0x56, 0x42, 0x00 };
		printByteData(_temp);
	}

	public void ringBuzzer(byte times) {

		byte[] _temp = new byte[] { 0x1D, 0x69, times };
		printByteData(_temp);
	}

	public void openCashbox(boolean box1, boolean box2) {
		// Each selected drawer gets its own five-byte command; the two commands differ only in the
		// third byte.
		if (box1) {
			byte[] _temp = new byte[] { 0x1B, 0x70, 0x00, 0x32, 0x50 };
			printByteData(_temp);
		}
		if (box2) {
			byte[] _temp = new byte[] { 0x1B, 0x70, 0x01, 0x32, 0x50 };
			printByteData(_temp);
		}
	}

	public void changeIP(String ip1, String ip2, String ip3, String ip4) {

		// Each part is parsed as a decimal integer and cast to a byte. Non-numeric text throws
		// NumberFormatException before anything is sent.
		byte[] _temp = { (byte) 0x1F, (byte) 0x1B, (byte) 0x1F, (byte) 0x91, (byte) 0x00, (byte) 0x49, (byte) 0x50,
				(byte) Integer.parseInt(ip1), (byte) Integer.parseInt(ip2), (byte) Integer.parseInt(ip3),
				(byte) Integer.parseInt(ip4) };
		printByteData(_temp);
	}

	/**
	 * setting label print paper size
	 */
	public void setPage(int wide, int height) {
		// The label methods below build command text with LabelPrint and send it through
		// printText, so the current encoding applies to them.
		printText(LabelPrint.label_set_page(wide, height));
	}

	/**
	 * setting label print copies and print Stick label form
	 */
	public void labelPrint(int print_copies, int stick) {
		printText(LabelPrint.label_print(print_copies, stick));
	}

	/**
	 * one fill color rectangle. from x1,y1 to x2,y2
	 */
	public void drawBox(int x1, int y1, int x2, int y2, int line_wide) {
		printText(LabelPrint.label_put_box(x1, y1, x2, y2, line_wide));
	}

	/**
	 * draw straight horizontal, vertical line
	 */
	public void drawLine(int x1, int y1, int x2, int y2, int line_wide) {

		int in1, in2, in3, in4;
		in1 = x1;
		in2 = y1;
		in3 = x2;
		in4 = y2;

		// Shifts the coordinates before sending: y1 and y2 by 12, x2 and the line width by 32. For
		// example, x1 10, x2 100 and width 100 give in3 68 and width 68. Because these match, x1
		// becomes 12.
		in2 = in2 - 12;
		in3 = in3 - 32;
		in4 = in4 - 12;

		line_wide = line_wide - 32;

		if (in3 == line_wide) {
			in1 = in1 + 2;
		}

		printText(LabelPrint.label_put_lines(in1, in2, in3, in4, line_wide));
	}

	/**
	 * draw barcode. from x,y
	 */
	public void drawBarcode(int x1, int y1, int type, int ratio, int high, String code) {
		printText(LabelPrint.label_put_drawBarCode(x1, y1, type, ratio, high, code));
	}

	public void drawBarCode(int x1, int y1, String code, int type, boolean showocode, int rotation, int ratio) {
		printText(LabelPrint.label_put_drawBarCode(x1, y1, code, type, rotation, ratio, showocode));
	}

	/**
	 * Draw qr code. from x,y
	 */
	public void drawQrCode(int x1, int y1, int high, int scale, String code, int rotation) {
		printText(LabelPrint.label_put_drawQrCode(x1, y1, high, scale, code, rotation));
	}

	public void drawText(int x, int y, int size_height, int size_width, int rotation, String text) {
		printText(LabelPrint.prn_text(x, y, size_height, size_width, rotation, text));
	}

	public void drawText(int x, int y, String text, int size, int rotation, int xMulti, boolean underline, boolean bold) {
		printText(LabelPrint.drawText(x, y, text, size, rotation, xMulti, underline, bold));
	}

	/**
	 * Wraps text inside a width by height box using a fixed font height per size code; unknown
	 * sizes use 24.
	 */
	public void drawText(int x, int y, int width, int height, String text, int size, int rotation, int xMulti,
			boolean underline, boolean bold) {
		int fontHeight;
		switch (size) {
		case 1:
			fontHeight = 16;
			break;
		case 2:
			fontHeight = 24;
			break;
		case 3:
			fontHeight = 32;
			break;
		case 4:
			fontHeight = 48;
			break;
		case 5:
			fontHeight = 64;
			break;
		case 6:
			fontHeight = 96;
			break;
		case 7:
			fontHeight = 128;
			break;
		case 20:
			fontHeight = 20;
			break;
		default:
			fontHeight = 24;
			break;
		}
		// charRowNum is characters per row and colNum is rows that fit; for example, width 96 and
		// height 72 at size 2 give 4 characters and 3 rows.
		int charRowNum = width / fontHeight;
		int colNum = height / fontHeight;
		int lastRowNum = text.length();
		if (colNum == 1) {
			drawText(x, y, text, size, rotation, xMulti, underline, bold);
		} else {
			int sub = text.length();
			int j = 0;
			// With one character per row, each character is drawn on its own line starting 24 dots
			// above y + fontHeight.
			if (charRowNum == 1) {
				int q = 0, p = 1;
				while (j < sub) {

					String a = text.substring(q, p);

					j++;
					drawText(x, y + fontHeight * j - 24, a, size, rotation, xMulti, underline, bold);
					q++;
					p++;
				}

			} else {
				if (charRowNum - lastRowNum >= 0) {
					drawText(x, y, text, size, rotation, xMulti, underline, bold);
				} else {
					// Draws charRowNum-character slices row by row and draws the rest once it
					// fits. For example, 10 characters with 4 per row draw 0-4 at y and 4-8 at
					// y+24, then 8-10 at y+48. Text still left when rows run out is not drawn.
					int q = 0, p = charRowNum;
					if (charRowNum - lastRowNum < 0) {
						for (int n = 0; n < colNum;) {
							String a = text.substring(q, p);
							lastRowNum = lastRowNum - charRowNum;
							drawText(x, y + j * fontHeight, a, size, rotation, xMulti, underline, bold);
							n++;
							j++;
							q = q + charRowNum;
							p = p + charRowNum;
							if (charRowNum - lastRowNum >= 0) {
								String e = text.substring(q, text.length());
								drawText(x, y + fontHeight * j, e, size, rotation, xMulti, underline, bold);
								return;
							}
						}
					}
				}
			}
		}
	}

	public void drawGraphic(int x, int y, int high, int width, Bitmap bitmap) {
		// Position comes from x and y and size from the bitmap itself; high and width are not
		// passed on.
		printText(LabelPrint.drawGraphic(x, y, bitmap.getWidth(), bitmap.getHeight(), bitmap));
	}

	public void inverse(int x, int y, int high, int width, int type) {
		printText(LabelPrint.inverse(x, y, high, width, type));
	}

	/**
	 * judge the last print task is success
	 */
	public boolean isPrintOK() {
		// Sends the query, then polls up to ten times, 500 ms apart, which is about five seconds
		// at most. It returns true as soon as any received byte is 0, and false if no poll returns
		// a zero byte.
		byte[] _temp = new byte[] { 0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };
		boolean state = false; // 默认打印失败
		byte[] status = new byte[8];
		this.printByteData(_temp);
		int length = 0;
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			length = this.read(status);
			if (length > 0) {
				Log.d("USBPrinter isPrintOK", "rev length is :" + length);
				for (int j = 0; j < length; j++) {
					if (status[j] == 0) {
						return true;
					}
				}
			}
		}

		return state;
	}

	public String getSNCode() {
		byte[] _temp = { 0x1D, 0x49, 0x44 };
		this.printByteData(_temp);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		byte[] readData = new byte[512];
		int length = 0;
		// Tries three immediate reads of up to 512 bytes and keeps the first that returns data.
		for (int i = 0; i < 3; i++) {

			length = this.read(readData);
			if (length > 0) {
				break;
			}
		}
		if (length > 0) {
			// Decodes the whole 512-byte buffer with the platform default charset and keeps at
			// most the first 14 characters. An empty string means no reply.
			String info = new String(readData);
			Log.i(TAG, "receive String is :" + info);
			if (info.length() > 14) {
				info = info.substring(0, 14);
			}
			return info;
		} else {
			return "";
		}
	}

	public int read(byte[] buffer) {
		Log.d(TAG, " read()  ----begin.");
		if (connection == null) {
			Log.d(TAG, "read() connection == null.");
			return -1;
		}
		// Uses a 100 ms timeout and returns the byte count, or a negative value on timeout or
		// error.
		int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 100);
		Log.d(TAG, " read() read length:" + length);
		Log.d(TAG, " read()  ----end.");
		return length;
	}

	public String getCompanyName() {
		return printerCompanyName;
	}

	/**
	 * Runs the device search off the caller's thread and reports results only through messages to
	 * mHandler.
	 */
	class DeviceListThread extends Thread {

		@Override
		public void run() {

			super.run();

			try {

				HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
				Log.d(TAG, "device.size = " + deviceList.size());
				// An empty list posts Completed or No_Device depending on earlier searches. A
				// non-empty list posts one Found message per device and no completion message.
				if (deviceList.size() <= 0 && mHandler != null) {
					mHandler.obtainMessage(hasFoundDevice ? Handler_Get_Device_List_Completed
							: Handler_Get_Device_List_No_Device).sendToTarget();
				}

				for (Iterator<UsbDevice> iterator = deviceList.values().iterator(); iterator.hasNext();) {
					UsbDevice device = (UsbDevice) iterator.next();
					Log.d(TAG, "device vid = " + device.getVendorId() + " , pid = " + device.getProductId());
					if (mHandler != null) {
						mHandler.obtainMessage(Handler_Get_Device_List_Found, device).sendToTarget();
						hasFoundDevice = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (mHandler != null) {
					mHandler.obtainMessage(Handler_Get_Device_List_Error, e).sendToTarget();
				}
			}

		}
	}

}
