/*
 * Wraps the system UsbManager to find an attached USB device that exposes a printer-class
 * interface, and reports whether the app already has permission to use it.
 */
package com.fendario.print.Utils;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbUtils {
	private final UsbManager usbManager;

	private UsbUtils(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	/**
	 * @return 设备不支持USB主机时返回null
	 */
	public static UsbUtils getInstance(Context context) {
		UsbManager usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		// Returns null when the system provides no USB service, so callers must check the result
		// before using it.
		return usbManager == null ? null : new UsbUtils(usbManager);
	}

	/**
	 * 查找带打印机类接口的USB设备，在调用线程回调；找不到时回调(null, false)
	 */
	public void getConnectUsbDevice(Permission permission) {
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				// Stops at the first match, so when several printers are attached, the one the
				// device map yields first is used.
				if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
					permission.onResult(device, usbManager.hasPermission(device));
					return;
				}
			}
		}
		permission.onResult(null, false);
	}

	public interface Permission {
		void onResult(UsbDevice device, boolean granted);
	}
}
