/*
 * Prints bitmaps on a Bluetooth label printer by turning each one into a 1-bit raster and sending
 * it with a short text command sequence. A static Bluetooth link is shared by all instances: the
 * first print finds a bonded device, checks the link with a probe send and keeps it, and Close
 * clears it. Result codes are 3 for sent and 2 for failure.
 */
package cn.com.ixvodor.extapi.declare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.com.ixvodor.extapi.declare.Bluetooth.charsetType;

import java.util.List;
import java.util.Set;

public class PrinterW10 {
	
	private Bluetooth bluetooth = new Bluetooth();
	private static Bluetooth bluetooth_w10 = null;
	private String deviceMask = "";
	
	/**
	 * Stops at the first bitmap whose result is not 3 and returns that code. An empty list returns
	 * -1.
	 */
	public int LabelPrint(List<Bitmap> bitmapList,int printNum) {
 		int pcount = printNum;
 		int nret = -1;
 		for (Bitmap mBitmap : bitmapList) {
 			nret = PrintContent_W10(mBitmap, pcount, 5);
 			if (nret != 3) {
 				break;
 			}
 		}
 		return nret;
 	}
	
	public void Close() {
		if (this.bluetooth != null) {
			try {
				bluetooth.close();
				bluetooth_w10 = null;
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	private int PrintContent_W10(Bitmap mBitmap,int pcount,int ntries) {
		int nret = -1;
		try {
			if (bluetooth_w10 == null) {
				Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
				for (BluetoothDevice bt : pairedDevices) {
					// If no bonded name matches, deviceMask keeps its previous value, which starts
					// empty, so connect fails its address check.
					if(bt.getName().contains("IXVODOR")) {
						deviceMask = bt.getAddress();
						break;
					}
				}
				bluetooth = new Bluetooth();
				int connTryCount = 0;
				// At least two passes are made: ntries 5 gives 5 and 1 gives 2. A send on a fresh
				// Bluetooth returns -1 because it has no stream, so the first pass always falls
				// through to connect.
				if (ntries < 2) {
					connTryCount = 2;
				}
				else {
					connTryCount = ntries;
				}
				for (int i = 0; i < connTryCount; i++) {
					nret = bluetooth.SendData("N\r", charsetType.GBK);
					if (nret != -1) {
						break;
					}
					bluetooth.connect(this.deviceMask);
				}
				if (nret == -1) {
					return 2;
				}
				else {
					bluetooth_w10 = bluetooth;
				}
			}
			else {
				bluetooth = bluetooth_w10;
			}

			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			// Drawing into an ARGB_8888 copy makes getPixel return packed ARGB ints for the checks
			// below.
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			canvas.drawBitmap(mBitmap, 0, 0, null);
			// Bytes per row, rounded up: w=50 gives 7.
			int k = w % 8 > 0 ? (int) w / 8 + 1 : (int) w / 8;
			byte[] dt = new byte[k * h];
			String newHex = "";
			for (int y = 0; y < h; y++) {
				// 每行的字节偏移按k字节计算
				int rowOffset = k * y;
				for (int x = 0; x < w; x++) {
					// Only 0 (transparent) and -1 (opaque white) become 1 bits; every other colour
					// becomes a 0 bit.
					if (bm.getPixel(x, y) != 0 && bm.getPixel(x, y) != -1) {
						newHex += "0";// 1 为白色，0为黑色
					}
					else {
						newHex += "1";
					}
					if (newHex.length() == 8) {
						int n = Integer.parseInt(newHex, 2);
						// A byte fills when x+1 is a multiple of 8: x=15 stores at byte 16/8-1=1
						// of the row.
						dt[(int) (x + 1) / 8 + rowOffset - 1] = (byte) (n & 0xff);
						newHex = "";
					}
				}
				// A partial last byte is padded with 1s: for w=50, two bits remain, six are added,
				// and the byte lands at index k*(y+1)-1.
				if (newHex.length() > 0) {
					int len = newHex.length();
					for (int i = len; i < 8; i++) {
						newHex += "1";
					}
					dt[k * (y + 1) - 1] = // 补最后一位数据
							(byte) (Integer.parseInt(newHex, 2) & 0xff);
					newHex = "";
				}
			}
			// Send results are ignored here; only an exception turns the result into 2.
			bluetooth.SendData("N\r", charsetType.GBK);
			bluetooth.SendData("GW0,0," + k + "," + h + ",", charsetType.GBK);
			bluetooth.SendData(dt);
			bluetooth.SendData("\r", charsetType.GBK);
			String eliminatePapper = "W" + pcount + "\r";
			bluetooth.SendData(eliminatePapper,charsetType.GBK);
			nret = 3;
		} catch (Exception e) {
			nret = 2;
		}
		return nret;
	}
}
