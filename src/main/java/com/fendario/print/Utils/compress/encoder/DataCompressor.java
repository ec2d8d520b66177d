package com.fendario.print.Utils.compress.encoder;

import com.fendario.print.Utils.compress.output.CompressionOutput;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

public class DataCompressor {
	/**
	 * LZO1X-1压缩
	 *
	 * @param out  输出缓冲区，至少 inLen + inLen / 16 + 64 + 3 字节
	 * @param dict 工作区，1 << 14 个int
	 * @return LZO返回码，0为成功
	 */
	public static int compress(byte[] in, int inLen, byte[] out,
			CompressionOutput outLen, int[] dict) {
		lzo_uintp outPos = new lzo_uintp();
		int result = LzoCompressor1x_1.compress(in, 0, inLen, out, 0, outPos, dict);
		outLen.length = outPos.value;
		return result;
	}
}
