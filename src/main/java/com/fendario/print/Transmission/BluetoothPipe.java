/*
 * Wraps an Android BluetoothSocket as a Pipe. Every public constructor ends in setBluetoothSocket,
 * which connects the socket if needed and caches its streams. send, read and available then work
 * on those streams and return false or -1 when the streams are closed or fail. close nulls the
 * streams and the socket, so later calls report failure instead of throwing. Read timeouts are set
 * by using reflection to reach the socket's private mSocket field and setting SO_TIMEOUT on that
 * LocalSocket.
 */
package com.fendario.print.Transmission;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.os.Looper;

import com.fendario.print.Utils.BluetoothUtils;
import com.fendario.print.Utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * 实现思路：通过反射获取本地蓝牙低层，设置Socket超时
 */

public final class BluetoothPipe extends Pipe {
	private BluetoothSocket socket;
	private OutputStream outputStream;
	private InputStream inputStream;
	private LocalSocket localSocket;
	private BluetoothUtils bluetoothUtils;

	/**
	 * Used by the constructors that need the BluetoothUtils singleton; a null instance is treated
	 * as the device lacking Bluetooth.
	 */
	private BluetoothPipe() {
		bluetoothUtils = BluetoothUtils.getInstance();
		if (bluetoothUtils == null) {
			throw new RuntimeException("该设备不支持蓝牙功能");
		}
	}

	/**
	 * @param mac 对方蓝牙设备的MAC地址
	 * @throws IOException
	 */
	public BluetoothPipe(String mac) throws IOException {
		this();
		setBluetoothSocket(bluetoothUtils.getConnectBluetoothSocket(mac));
	}

	/**
	 * @param device 对方的蓝牙设备BluetoothDevice对象
	 * @throws IOException
	 */
	public BluetoothPipe(BluetoothDevice device) throws IOException {
		// This constructor skips this(), so bluetoothUtils stays null; it relies only on the
		// static helper.
		BluetoothSocket btSocket = null;
		btSocket = BluetoothUtils.getConnectBluetoothSocket(device);
		setBluetoothSocket(btSocket);
	}

	public BluetoothPipe(Context context, String mac, String pin)
			throws IOException {
		this();
		// Refuses the main thread, because connecting the socket can block.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			throw new RuntimeException(
					"you should call this method  at sub thread");
		}
		BluetoothDevice mDevice = bluetoothUtils.getBluetoothDevice(mac);
		// Pairs with the given PIN only when the device is not yet bonded.
		if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			bluetoothUtils.pairBluetoothDevice(context, mac, pin);
		}
		BluetoothSocket btSocket = BluetoothUtils
				.getConnectBluetoothSocket(mDevice);
		try {
			setBluetoothSocket(btSocket);
		} catch (IOException e) {
			throw new IOException(e);
		} finally {
			// Runs whether the connection succeeded or threw: if the device is still unbonded, the
			// pending pairing is cancelled.
			if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
				bluetoothUtils.cancelPairBluetoothDevice();
			}
		}
	}

	public BluetoothPipe(BluetoothSocket btSocket) throws IOException {
		setBluetoothSocket(btSocket);
	}

	private void setBluetoothSocket(BluetoothSocket btSocket)
			throws IOException {
		if (btSocket == null) {
			throw new IOException("Bluetooth is not enabled");
		}
		// A socket the caller already connected is reused as is. If connect() throws, the fields
		// stay unset.
		if (!btSocket.isConnected()) {
			btSocket.connect();
		}
		this.socket = btSocket;
		inputStream = this.socket.getInputStream();
		outputStream = this.socket.getOutputStream();

	}

	@Override
	public boolean send(byte[] buffer, int byteOffset, int byteCount) {
		if (outputStream != null) {
			try {
				outputStream.write(buffer, byteOffset, byteCount);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) {
		if (inputStream != null) {
			try {
				return inputStream.read(buffer, byteOffset, byteCount);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	@Override
	public void close() {
		// One try covers all three closes, so an exception from an earlier close skips the later
		// ones.
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean setTimeOut(int timeOutMillis) {
		try {
			// The LocalSocket is looked up once and cached, so later calls only change its
			// timeout. Any reflection or socket failure is logged, returns false and leaves
			// timeOut unchanged.
			if (localSocket == null) {
				Field socketField = socket.getClass()
						.getDeclaredField("mSocket");
				socketField.setAccessible(true);
				localSocket = (LocalSocket) socketField.get(socket);
			}
			localSocket.setSoTimeout(timeOutMillis);
			this.timeOut = timeOutMillis;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("BluetoothPipe Set time out is failed");
		}
		return false;
	}

	@Override
	public boolean isConnected() {
		if (socket != null) {
			return socket.isConnected();
		}
		return false;
	}

	/**
	 * Returns the number of bytes readable without blocking, or -1 after close or on error;
	 * StatusQuery uses it to drain stale input.
	 */
	public int available() {
		if (inputStream != null) {
			try {
				return inputStream.available();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}
