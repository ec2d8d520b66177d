/*
 * Reads the printer's USB status block through StatusQuery.readStatusUsb and packs chosen bits
 * into one int from 0 to 255, or returns -1 when the control transfer fails.
 */
package com.fendario.print.PrinterInformation;

import com.fendario.print.Transmission.UsbPipe;

public final class Cutter {
	private UsbPipe pipe;

	public Cutter(UsbPipe up) {
		this.pipe = up;
	}

	/**
	 * @return 状态位组合；查询失败时返回 -1
	 */
	public int getPrinterStatus() {
		byte[] printerStatus = StatusQuery.readStatusUsb(pipe);
		if (printerStatus == null) {
			return -1;
		}
		// Bits 0x02 to 0x80 of byte 0 move down one place to 0x01 to 0x40, bit 0x01 of byte 0 is
		// dropped, and bit 0x08 of byte 1 becomes 0x80; for example, byte 0 = 0x06 gives 0x03.
		int status = 0;
		if ((printerStatus[0] & 0x02) == 0x02) {
			status += 0x01;
		}
		if ((printerStatus[0] & 0x04) == 0x04) {
			status += 0x02;
		}
		if ((printerStatus[0] & 0x08) == 0x08) {
			status += 0x04;
		}
		if ((printerStatus[0] & 0x10) == 0x10) {
			status += 0x08;
		}
		if ((printerStatus[0] & 0x20) == 0x20) {
			status += 0x10;
		}
		if ((printerStatus[0] & 0x40) == 0x40) {
			status += 0x20;
		}
		if ((printerStatus[0] & 0x80) == 0x80) {
			status += 0x40;
		}
		if ((printerStatus[1] & 0x08) == 0x08) {
			status += 0x80;
		}
		return status;
	}
}
