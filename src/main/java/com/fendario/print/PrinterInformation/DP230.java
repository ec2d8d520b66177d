/*
 * Wraps a Bluetooth or Wi-Fi pipe and turns the single byte returned by StatusQuery.queryStatus
 * into a small status code.
 */
package com.fendario.print.PrinterInformation;

import com.fendario.print.Transmission.BluetoothPipe;
import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Transmission.WifiPipe;

public class DP230 {
	private Pipe pipe;

	public DP230(BluetoothPipe bp) {
		this.pipe = bp;
	}

	public DP230(WifiPipe wp) {
		this.pipe = wp;
	}

	public int getPrinterStatus() {
		byte[] qq = StatusQuery.queryStatus(pipe);
		if (qq != null) {

			// Only the exact bytes 0x00, 0x01, 0x02 and 0x04 map to 1 to 4; any other byte, such
			// as 0x03, or no response gives -1.
			if (qq[0] == (byte) 0x00) {
				return 1;
			}
			if (qq[0] == (byte) 0x01) {
				return 2;
			}
			if (qq[0] == (byte) 0x02) {
				return 3;
			}
			if (qq[0] == (byte) 0x04) {
				return 4;
			}

		}
		return -1;
	}

}
