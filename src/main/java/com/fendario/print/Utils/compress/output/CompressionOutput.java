/*
 * Mutable holder through which a compressor reports its output length.
 */
package com.fendario.print.Utils.compress.output;

public class CompressionOutput {
	/** 压缩后的字节数 */
	public int length;
}
