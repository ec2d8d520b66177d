/*
 * Supplies a new Socket that is not yet connected, for the caller to connect.
 */
package com.fendario.print.Utils;

import java.net.Socket;

public final class WifiUtils {
	/**
	 * @return 未连接的Socket
	 */
	public static Socket getConnectWifiSocket() {
		return new Socket();
	}
}
