package com.fendario.print.Transmission;

public abstract class Pipe {
	int timeOut = 0;

	/**
	 * @return 发送成功返回true；失败返回false
	 */
	public abstract boolean send(byte[] buffer, int byteOffset, int byteCount);

	/**
	 * @param buffer
	 *            用于接收字节的缓冲区
	 * @param byteOffset
	 *            开始存储字节的偏移量
	 * @param byteCount
	 *            要读取的最大字节数
	 * @return 已读字节数，到达末尾，且byteCount大于零 则返回 -1；不支持请求超时，返回 -1
	 */
	public abstract int read(byte[] buffer, int byteOffset, int byteCount);

	public abstract void close();

	/**
	 * @param timeOutMillis
	 *            以毫秒为单位的超时值
	 * @return 成功返回true；失败返回false
	 */
	public abstract boolean setTimeOut(int timeOutMillis);

	/**
	 * @return 已连接上返回true，否则返回false
	 */
	public abstract boolean isConnected();

	public int getTimeOut() {
		return timeOut;
	}
}
