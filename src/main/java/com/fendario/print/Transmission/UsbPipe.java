/*
 * Opens a USB device, claims one interface and picks a bulk OUT endpoint for send and a bulk IN
 * endpoint for read. Both constructors go through setUsbConnect, which throws unless a connection,
 * an interface, a successful claim and both endpoints are all present. Every transfer uses the
 * base-class timeOut set by setTimeOut. close releases the interface and drops the connection;
 * after that, send returns false, read returns -1 and controlTransfer returns -1.
 */
package com.fendario.print.Transmission;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayInputStream;

public final class UsbPipe extends Pipe {
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint writeEndpoint;
	private UsbEndpoint readEndpoint;
	/**
	 * Becomes true only once both endpoints are found; close clears it.
	 */
	private boolean connected = false;

	public UsbPipe(Context context, UsbDevice device) throws Exception {
		UsbManager usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		// Permission is checked before openDevice; without it, the constructor throws at once.
		if (!usbManager.hasPermission(device)) {
			throw new Exception("User has not given permission to device");
		}
		// A null result from openDevice makes setUsbConnect throw "Usb connection failed".
		UsbDeviceConnection connection = usbManager.openDevice(device);
		setUsbConnect(connection, device);
	}

	public UsbPipe(UsbDeviceConnection deviceConnection, UsbDevice device)
			throws Exception {
		setUsbConnect(deviceConnection, device);
	}

	private void setUsbConnect(UsbDeviceConnection deviceConnection,
			UsbDevice device) throws Exception {
		if (deviceConnection != null) {
			// Any earlier connection on this object is closed before the new one is adopted.
			if (connected) {
				close();
			}
			connection = deviceConnection;
			usbInterface = getUsbInterface(device);
			if (usbInterface != null) {
				UsbEndpoint[] points = usbEndpoint(connection, usbInterface);
				if (points != null) {
					writeEndpoint = points[0];
					readEndpoint = points[1];
					if (readEndpoint != null && writeEndpoint != null) {
						connected = true;
						return;
					}
				}
			}
		}
		throw new Exception("Usb connection failed");
	}

	// prefers the printer-class interface, otherwise falls back to the last one
	private UsbInterface getUsbInterface(UsbDevice device) {
		UsbInterface curInf = null;
		// With no interfaces the loop never runs and null is returned.
		int intf = device.getInterfaceCount();
		for (int i = 0; i < intf; i++) {
			curInf = device.getInterface(i);
			if (curInf.getInterfaceClass() == 7) {
				break;
			}
		}
		return curInf;
	}

	private UsbEndpoint[] usbEndpoint(UsbDeviceConnection con, UsbInterface mIface) {
		// The interface is claimed with force set to true; a failed claim returns null. If several
		// bulk endpoints share a direction, the last one wins, and a missing direction leaves its
		// slot null.
		if (con.claimInterface(mIface, true)) {
			UsbEndpoint tmpNode = null;
			UsbEndpoint[] endpoint = new UsbEndpoint[2];
			for (int j = 0; j < mIface.getEndpointCount(); j++) {
				tmpNode = mIface.getEndpoint(j);
				if (tmpNode.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (tmpNode.getDirection() == UsbConstants.USB_DIR_OUT) {
						endpoint[0] = tmpNode;
					}
					if (tmpNode.getDirection() == UsbConstants.USB_DIR_IN) {
						endpoint[1] = tmpNode;
					}
				}
			}
			return endpoint;
		}
		return null;
	}

	private int write(UsbDeviceConnection con, UsbEndpoint writeEndpoint,
			byte[] buffer, int offset, int byteCount, int timeoutMillis) {
		// Before Android P, writes over 16384 bytes are split; 40000 bytes go as 16384, 16384 and
		// 7232. The first negative count is returned at once; otherwise the sum of counts is
		// returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && byteCount > 16384) {
			byte[] data = new byte[16384];
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer,
					offset, byteCount);
			int all = 0;
			// offset is reused to hold each chunk's length, since the stream already starts at the
			// original offset.
			while ((offset = byteStream.read(data, 0, 16384)) != -1) {
				int count = bulkTransfer(con, writeEndpoint, data, 0, offset,
						timeoutMillis);
				if (count < 0) {
					return count;
				}
				all += count;
			}
			return all;
		} else {
			return bulkTransfer(con, writeEndpoint, buffer, offset, byteCount,
					timeoutMillis);
		}
	}

	private int read(UsbDeviceConnection con, UsbEndpoint readEndpoint,
			byte[] buffer, int offset, int byteCount, int timeoutMillis) {
		return bulkTransfer(con, readEndpoint, buffer, offset, byteCount,
				timeoutMillis);
	}

	private int bulkTransfer(UsbDeviceConnection con, UsbEndpoint ue,
			byte[] buffer, int offset, int byteCount, int timeoutMillis) {
		// The offset overload of bulkTransfer exists from API 18. Older versions copy the tail of
		// the buffer into a new array and copy back any bytes received.
		if (Build.VERSION.SDK_INT >= 18) {
			return con.bulkTransfer(ue, buffer, offset, byteCount,
					timeoutMillis);
		} else {
			byte[] alignBuffer = align(buffer, offset);
			int count = con.bulkTransfer(ue, alignBuffer, byteCount,
					timeoutMillis);
			if (count > 0) {
				System.arraycopy(alignBuffer, 0, buffer, offset, count);
			}
			return count;
		}
	}

	private byte[] align(byte[] buffer, int offset) {
		// Copies from offset to the end of the buffer, not just byteCount bytes.
		int alignCount = buffer.length - offset;
		byte[] alignBuffer = new byte[alignCount];
		System.arraycopy(buffer, offset, alignBuffer, 0, alignCount);
		return alignBuffer;
	}

	/**
	 * @param requestType
	 *            请求类型
	 * @param request
	 *            请求ID
	 * @param value
	 *            值
	 * @param index
	 *            索引
	 * @param buffer
	 *            用于传送或接收数据的缓冲区
	 * @param byteCount
	 *            要传送或接收的字节数
	 * @return 如果在超时内控制传输失败，则返回 -1
	 */
	public int controlTransfer(int requestType, int request, int value,
			int index, byte[] buffer, int byteCount) {
		if (connection != null) {
			return connection.controlTransfer(requestType, request, value,
					index, buffer, byteCount, timeOut);
		}
		return -1;
	}

	@Override
	public boolean send(byte[] buffer, int byteOffset, int byteCount) {
		// Success means write returned a non-negative count; that count is not compared with
		// byteCount.
		return connection != null
				&& writeEndpoint != null
				&& write(connection, writeEndpoint, buffer, byteOffset,
				byteCount, timeOut) >= 0;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) {
		if (connection != null && readEndpoint != null) {
			return read(connection, readEndpoint, buffer, byteOffset,
					byteCount, timeOut);
		}
		return -1;
	}

	@Override
	public boolean isConnected() {
		// Reflects only the setup and close state; the device itself is not queried.
		return connected;
	}

	@Override
	public boolean setTimeOut(int timeOutMillis) {
		this.timeOut = timeOutMillis;
		return true;
	}

	@Override
	public void close() {
		// The interface is released before the connection is closed, and the endpoints are cleared
		// so later send and read calls fail at once.
		connected = false;
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
			usbInterface = null;
		}
		if (writeEndpoint != null) {
			writeEndpoint = null;
		}
		if (readEndpoint != null) {
			readEndpoint = null;
		}
	}
}
