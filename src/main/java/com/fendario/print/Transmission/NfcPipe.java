/*
 * Collects bytes from send in memory, then on upload cuts them into chunks of up to 0xf000 bytes.
 * Each chunk is framed with a four-byte header, optionally compressed, padded to a multiple of
 * four bytes and passed to an IsoDepUploader over the tag's IsoDep link. init(tag) must run before
 * read, upload or finish. A failed upload keeps its stream and a resend flag, so the next upload
 * call continues that batch. finish sends the uploader's launch command, and close calls it once a
 * tag is set.
 */
package com.fendario.print.Transmission;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;

import com.fendario.print.Utils.compress.encoder.DataCompressor;
import com.fendario.print.Utils.compress.output.CompressionOutput;
import com.fendario.print.Utils.nfc.IsoDepUploader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class NfcPipe extends Pipe {
	private IsoDep isoDep;
	private Ndef ndef;
	private ByteArrayOutputStream dataBuffer;
	/**
	 * Used in place of the base-class timeOut by getTimeOut and setTimeOut, and applied to IsoDep
	 * on every connect.
	 */
	private int timeOut2 = 300;
	private IsoDepUploader commandSender;
	/**
	 * Holds a snapshot of the buffered data across failed upload calls, so a retry carries on from
	 * the unread chunks.
	 */
	private ByteArrayInputStream pendingInput;
	/**
	 * Set when a chunk upload fails; the next upload first runs upload(true) and stops if that
	 * fails again.
	 */
	private boolean resendPending = false;
	private boolean compressTransfer = true;
	/**
	 * 61440 bytes; even the compressed worst case (61440 + 3840 + 67 = 65347 bytes) fits the
	 * header's two-byte length.
	 */
	private final static int CHUNK_SIZE = 0xf000;

	public NfcPipe() {
		dataBuffer = new ByteArrayOutputStream();
		commandSender = new IsoDepUploader();
	}

	/**
	 * Android returns null from either getter when the tag lacks that technology.
	 */
	public void init(Tag tag) {
		isoDep = IsoDep.get(tag);
		ndef = Ndef.get(tag);
	}

	@Override
	public boolean send(byte[] buffer, int byteOffset, int byteCount) {
		// Only appends to memory; nothing reaches the tag until upload.
		dataBuffer.write(buffer, byteOffset, byteCount);
		return true;
	}

	public byte[] read() {
		try {
			ndef.connect();
			NdefMessage message = ndef.getNdefMessage();
			if (message != null) {
				// Only the first record is checked, and the raw payload is returned; any other
				// case ends in null.
				NdefRecord record = message.getRecords()[0];
				if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
					return record.getPayload();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FormatException e) {
			e.printStackTrace();
		} finally {
			try {
				ndef.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * @return 如果发送成功，返回true，否则返回false；发送失败时，下次重新调用该方法将会重新发送
	 */
	public boolean upload() {
		try {
			isoDep.connect();
			isoDep.setTimeout(timeOut2);
			commandSender.setTag(isoDep);
			if (resendPending) {
				if (commandSender.upload(true) != IsoDepUploader.CommandResult.CMD_OK) {
					resendPending = true;
					return false;
				}
				resendPending = false;
			}
			int byteCount = 0;
			byte[] temp = new byte[CHUNK_SIZE];
			// The buffer is snapshotted and cleared only when no earlier batch is pending; bytes
			// sent after a failure wait in dataBuffer.
			if (pendingInput == null) {
				pendingInput = new ByteArrayInputStream(
						dataBuffer.toByteArray());
				dataBuffer.reset();
			}
			while ((byteCount = pendingInput.read(temp, 0, CHUNK_SIZE)) != -1) {
				// The last chunk may be short; for example, 70000 buffered bytes become chunks of
				// 61440 and 8560.
				byte[] data = Arrays.copyOf(temp, byteCount);
				byte[] needUploadData = dealWithData(data);
				commandSender.setData(needUploadData);
				if (commandSender.upload(false) != IsoDepUploader.CommandResult.CMD_OK) {
					resendPending = true;
					return false;
				}
				resendPending = false;
			}
			// Clearing the stream marks the batch complete, so the next upload snapshots
			// dataBuffer again.
			pendingInput = null;
			isoDep.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void reset() {
		dataBuffer.reset();
	}

	public boolean finish() {
		try {
			isoDep.connect();
			isoDep.setTimeout(timeOut2);
			commandSender.setTag(isoDep);
			// The result is true only when launch answers CMD_OK.
			if (commandSender.launch() == IsoDepUploader.CommandResult.CMD_OK) {
				isoDep.close();
				return true;
			}
			isoDep.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void close() {
		if (isoDep != null) {
			finish();
		}
	}

	public void setCompressTransfer(boolean isCompress) {
		this.compressTransfer = isCompress;
	}

	/**
	 * The frame is 0x1d, then 0x81 for compressed or 0x80 for raw data, then the payload length
	 * low byte first, then the payload and zero padding. For example, 10 raw bytes give 1d 80 0a
	 * 00, 10 bytes and 2 zeros: 16 in total.
	 */
	private byte[] dealWithData(byte[] data) {
		int rawByte = data.length;
		byte[] resultByte = null;
		byte[] dataHead = null;
		int complement = 0;
		if (compressTransfer) {
			// The output array is sized to the compressor's worst case, and a fresh 16384-entry
			// hash table is used for each chunk.
			byte[] compressOut = new byte[rawByte + rawByte / 16 + 64 + 3];
			int[] hashTable = new int[1 << 14];
			CompressionOutput result = new CompressionOutput();
			dataHead = new byte[4];
			DataCompressor.compress(data, rawByte, compressOut, result, hashTable);
			data = Arrays.copyOf(compressOut, result.length);
			int length = data.length;
			dataHead[0] = 0x1d;
			dataHead[1] = (byte) 0x81;
			dataHead[2] = (byte) (length & 0xff);
			dataHead[3] = (byte) ((length >> 8) & 0xff);
			// A complement of 4 means the length is already a multiple of four, so no padding is
			// added.
			complement = 4 - length % 4;
			if (complement == 4) {
				resultByte = arrayCopy(dataHead, data);
			} else {
				resultByte = arrayCopy(dataHead, data,
						new byte[complement]);
			}
		} else {
			dataHead = new byte[4];
			dataHead[0] = 0x1d;
			dataHead[1] = (byte) 0x80;
			dataHead[2] = (byte) (rawByte & 0xff);
			dataHead[3] = (byte) ((rawByte >> 8) & 0xff);
			complement = 4 - rawByte % 4;
			if (complement == 4) {
				resultByte = arrayCopy(dataHead, data);
			} else {
				resultByte = arrayCopy(dataHead, data,
						new byte[complement]);
			}
		}
		return resultByte;
	}

	/**
	 * Joins the arrays in argument order into one new array.
	 */
	private byte[] arrayCopy(byte[]... args) {
		int length = 0;
		for (byte[] array : args) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int pos = 0;
		for (byte[] array : args) {
			int len = array.length;
			if (len != 0) {
				System.arraycopy(array, 0, result, pos, len);
				pos += len;
			}
		}
		return result;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) {
		// Byte-level reads are not supported here; read() returns the NDEF payload instead.
		return -1;
	}

	@Override
	public int getTimeOut() {
		return timeOut2;
	}

	@Override
	public boolean setTimeOut(int timeOutMillis) {
		this.timeOut2 = timeOutMillis;
		return true;
	}

	@Override
	public boolean isConnected() {
		// Reports true whatever the tag state.
		return true;
	}

}
