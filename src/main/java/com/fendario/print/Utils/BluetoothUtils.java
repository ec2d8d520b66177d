/*
 * Wraps the default Bluetooth adapter for printer links. It creates unconnected SPP RFCOMM sockets
 * for a MAC address and pairs with a device using a PIN. Pairing registers a receiver that answers
 * pairing requests for the target address, starts bonding and then blocks while it polls the bond
 * state. The receiver stays registered until cancelPairBluetoothDevice is called.
 */
package com.fendario.print.Utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothUtils {
	/** 串口服务(SPP)的UUID */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** 等待配对完成的最长时间（毫秒） */
	private static final int BOND_TIMEOUT = 10000;

	private final BluetoothAdapter adapter;
	private Context pairContext;
	private BroadcastReceiver pairReceiver;

	private BluetoothUtils(BluetoothAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * @return 设备不支持蓝牙时返回null
	 */
	public static BluetoothUtils getInstance() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Returns null on hardware without Bluetooth, so callers must check the result before
		// using it.
		return adapter == null ? null : new BluetoothUtils(adapter);
	}

	/**
	 * @return 未连接的Socket；蓝牙未开启时返回null
	 */
	public BluetoothSocket getConnectBluetoothSocket(String mac)
			throws IOException {
		// Returns null when Bluetooth is off, before the address is looked up.
		if (!adapter.isEnabled()) {
			return null;
		}
		return getConnectBluetoothSocket(getBluetoothDevice(mac));
	}

	public static BluetoothSocket getConnectBluetoothSocket(
			BluetoothDevice device) throws IOException {
		// The socket is not yet connected; the caller must call connect, which blocks.
		return device.createRfcommSocketToServiceRecord(SPP_UUID);
	}

	public BluetoothDevice getBluetoothDevice(String mac) {
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		return adapter.getRemoteDevice(mac);
	}

	/**
	 * 用PIN码与设备配对，等待配对完成；须在子线程调用
	 */
	public void pairBluetoothDevice(Context context, final String mac,
			final String pin) {
		BluetoothDevice device = getBluetoothDevice(mac);
		pairContext = context;
		pairReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				BluetoothDevice requested = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Pairing requests from other devices are ignored; the PIN bytes use the
				// platform's default charset.
				if (requested != null && mac.equals(requested.getAddress())) {
					requested.setPin(pin.getBytes());
				}
			}
		};
		context.registerReceiver(pairReceiver, new IntentFilter(
				BluetoothDevice.ACTION_PAIRING_REQUEST));
		device.createBond();
		// Polls every 100 ms, and waited counts the sleeps, so the limit is about 10 s. The method
		// returns quietly on timeout, so callers must read the bond state to learn the result.
		for (int waited = 0; waited < BOND_TIMEOUT
				&& device.getBondState() != BluetoothDevice.BOND_BONDED; waited += 100) {
			SystemClock.sleep(100);
		}
	}

	public void cancelPairBluetoothDevice() {
		if (pairReceiver != null) {
			// Only the receiver and context from the latest pairBluetoothDevice call are kept, and
			// clearing the field makes a second cancel do nothing.
			pairContext.unregisterReceiver(pairReceiver);
			pairReceiver = null;
		}
	}
}
