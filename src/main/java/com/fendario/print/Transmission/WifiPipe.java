/*
 * Wraps a TCP Socket as a Pipe. The address constructor connects a socket obtained from WifiUtils,
 * while the Socket constructor accepts only a socket that is already connected. Both cache the
 * socket's streams, which send, read and available then use, returning false or -1 when closed or
 * failing. close nulls the streams and the socket.
 */
package com.fendario.print.Transmission;

import com.fendario.print.Utils.WifiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public final class WifiPipe extends Pipe {
	private Socket socket;
	private OutputStream outputStream;
	private InputStream inputStream;

	/**
	 * 
	 * @param ip
	 *            IP地址
	 * @param Port
	 *            端口号 
	 * @throws IOException
	 */
	public WifiPipe(String ip, int Port) throws IOException {
		setWifiSocket(WifiUtils.getConnectWifiSocket(), ip, Port);
	}

	/**
	 * 
	 * @param wifiSocket
	 * @throws IOException
	 */
	public WifiPipe(Socket wifiSocket) throws IOException {
		setWifiSocket(wifiSocket);
	}

	private void setWifiSocket(Socket wifiSocket, String ip, int Port)
			throws IOException {
		SocketAddress inetAddr = new InetSocketAddress(ip, Port);
		// connect() has no timeout here, so it blocks until the connection is made or throws
		// IOException, in which case nothing is stored.
		wifiSocket.connect(inetAddr);
		this.socket = wifiSocket;
		this.inputStream = this.socket.getInputStream();
		this.outputStream = this.socket.getOutputStream();
	}

	private void setWifiSocket(Socket wifiSocket) throws IOException {
		// Rejects an unconnected socket instead of connecting it, because no address is known on
		// this path.
		if (!wifiSocket.isConnected()) {
			throw new SocketException("Socket is not connected");
		}
		this.socket = wifiSocket;
		this.inputStream = this.socket.getInputStream();
		this.outputStream = this.socket.getOutputStream();

	}

	@Override
	public void close() {
		// One try covers all three closes, so a failure in an earlier close leaves the later ones
		// open.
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
	public boolean isConnected() {
		if (socket != null) {
			return socket.isConnected();
		}
		return false;
	}

	@Override
	public boolean setTimeOut(int timeOutMillis) {
		try {
			// With SO_TIMEOUT set, a blocked read throws SocketTimeoutException after
			// timeOutMillis, which read() turns into -1; a value of 0 waits forever.
			socket.setSoTimeout(timeOutMillis);
			this.timeOut = timeOutMillis;
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Bytes readable without blocking, or -1 after close or on error; StatusQuery calls it to
	 * discard stale input before a query.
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
