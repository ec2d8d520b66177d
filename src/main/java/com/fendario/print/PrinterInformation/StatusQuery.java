/*
 * Queries printer status over two kinds of link. USB reads use control transfers into fixed-size
 * buffers. Bluetooth and Wi-Fi queries first drain pending input, then write the three-byte
 * command, wait briefly and read one reply byte.
 */
package com.fendario.print.PrinterInformation;

import com.fendario.print.Transmission.BluetoothPipe;
import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Transmission.UsbPipe;
import com.fendario.print.Transmission.WifiPipe;
import com.fendario.print.Utils.LogUtils;

import java.util.Arrays;

public class StatusQuery {
	static byte[] QUERY_COMMAND = new byte[] { 0x1A, 0x04, 0x06 };

	public static byte[] readStatusUsb(UsbPipe up) {
		byte[] value = new byte[64];
		// Request type 0xC1 is a device-to-host vendor request to an interface. Any result other
		// than -1 returns the whole 64-byte buffer, however many bytes actually arrived.
		int a = up.controlTransfer(0xC1, 0x06, 0, 0, value, 64);
		if (a == -1) {
			return null;
		} else {
			return value;
		}
	}

	static byte[] readBufferUsb(UsbPipe up) {
		byte[] value = new byte[4096];
		// Request type 0xA1 is a device-to-host class request; as above, only -1 counts as
		// failure.
		int a = up.controlTransfer(0xA1, 0, 0, 0, value, 4096);
		if (a == -1) {
			return null;
		} else {
			return value;
		}
	}

	static byte[] queryStatus(Pipe pipe) {
		int available;
		// Only these two pipe types expose available(), so any other Pipe yields null without
		// sending anything.
		if (pipe instanceof BluetoothPipe) {
			available = ((BluetoothPipe) pipe).available();
		} else if (pipe instanceof WifiPipe) {
			available = ((WifiPipe) pipe).available();
		} else {
			return null;
		}
		// discard stale bytes before sending the query
		if (available > 0) {
			byte[] buffer = new byte[available];
			pipe.read(buffer, 0, available);
			LogUtils.d("BluetoothSocket had Available: " + available
					+ " Data: " + Arrays.toString(buffer));
		}
		if (pipe.send(QUERY_COMMAND, 0, 3)) {
			try {
				// The fixed 50 ms pause gives the printer time to answer. An interrupt is only
				// printed and the query carries on.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			byte[] status = new byte[1];
			if (pipe.read(status, 0, 1) != -1) {
				return status;
			}
		}
		return null;
	}

}
