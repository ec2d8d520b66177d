/*
 * Converts Android bitmaps into printer byte streams and offers helpers for scaling, PNG encoding,
 * saving files and measuring text width. Most encoders share one rule: a pixel equal to -1 (opaque
 * white) becomes a 0 bit and any other colour a 1 bit, packed eight per byte with the leftmost or
 * topmost pixel in the high bit. bmp2GSBytes builds its raster body through convertBitmap2bytes
 * and prefixes a GS v 0 header, while bmp2PrinterBytes_new thresholds grey levels instead of
 * testing for pure white. All methods are static and the class has no fields, so calls share no
 * state.
 */
package com.mellalix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

public class BluetoothUtils {
	
	/**
	 * Scales by the longer side: the bitmap is PNG-encoded, decoded once to read its size, then
	 * decoded again with inSampleSize set to the integer ratio plus one. For example, 1000x500
	 * with maxWidth 384 gives rate 1000/384 = 2 and inSampleSize 3. Any exception, including
	 * division by zero when maxWidth is 0, makes the result null.
	 */
	public static Bitmap compressBitmap(Bitmap bitmap, int maxWidth){
		Bitmap compBitmap = null;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			byte[] byteArrayOfBitmap = bitmap2Bytes(bitmap);
			BitmapFactory.decodeByteArray(byteArrayOfBitmap, 0, byteArrayOfBitmap.length, options);
			//宽度
			int width = options.outWidth;
			//高度
			int height = options.outHeight;
			int w = width;
			int h = height;
			double rate =1;
			if(width>height){
				// Both operands are int, so the ratio is truncated before it is stored in the
				// double.
				rate = width/maxWidth;
				w = maxWidth;
				h = (int)(height/rate);
			}else{
				rate = height/maxWidth;
				w = (int)(width/rate);
				h = maxWidth;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = (int)rate+1;
			//最终解析之后的图片;
			options.inJustDecodeBounds = false;
			options.outHeight = h;
			options.outWidth = w;
			compBitmap = BitmapFactory.decodeByteArray(byteArrayOfBitmap, 0, byteArrayOfBitmap.length, options);
		}catch (Exception e) {
			compBitmap = null;
		}
		return compBitmap;
	}
	
	/**
	 * Reads the stream to its end in 1024-byte chunks and returns all bytes; both streams are
	 * closed on success, but an exception thrown by read propagates without closing them.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception{        
		byte[] buffer = new byte[1024];        
		int len = -1;        
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();        
		while ((len = inStream.read(buffer)) != -1){            
			outStream.write(buffer, 0, len);        
		}        
		byte[] data = outStream.toByteArray();        
		outStream.close();        
		inStream.close();        
		return data;       
	}
	
	/**
	 * Returns null when bytes is null; a null opts falls back to the two-argument decode.
	 */
	public static Bitmap getImageFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}
	
	/**
	 * Stretches to exactly w by h with independent axis factors; for example, 200x100 to 100x100
	 * uses scales 0.5 and 1.0, and filtering is on.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidht, scaleHeight);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
				true);
		return newbmp;
	}
	
	public static byte[] bitmap2Bytes(Bitmap bm){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect here.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bytes = baos.toByteArray();
		return bytes;
	}

	/**
	 * The File object exists before the stream opens, so it is returned even when the write fails;
	 * null comes back only if the File constructor itself throws.
	 */
	public static File saveFileFromBytes(byte[] b, String outputFile) {
		BufferedOutputStream stream = null;
		File file = null;
		try {
			file = new File(outputFile);
			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return file;
	}
	
	/**
	 * Appends ".png" unless the path already ends with it; returns 0 on success and -1 when
	 * opening or writing the file throws.
	 */
	public static int printBitmap2File(Bitmap bitmap,String fileDir){
		int ret = 0;
		File file = null;
		if(fileDir.endsWith(".png")){
			file = new File(fileDir);
		}else{
			file = new File(fileDir+".png");
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}
	
	//蓝牙打印数据
	public static byte[] bitmap2PrinterBytes(Bitmap bitmap,int align_Width) {
		 /*
		 * 灰度图片黑白化，黑色是1，白色是0
		 */
        try {
             int width = bitmap.getWidth();
             int height = bitmap.getHeight();
             // Each row takes one leading byte, one count byte, align_Width zero bytes, width/8
             // pixel bytes and two trailing bytes, which matches this size; pixels past the last
             // full group of eight are not encoded.
             byte[] data = new byte[((width / 8) + align_Width + 4) * height];
             byte[] data_new = new byte[(width / 8)];
             int k = 0;
             int p = 0;
             int a = 0;
             int[] bit = new int[8];
             System.out.println("+++++++++++++++ Total Bytes: "+ ((width / 8) + 4) * height);
             //横坐标每8个bit组成新的一个byte存入data_new中
             for(int i = 0; i < height;i++){
                 for(int j = 0; j < (width / 8);j++){
                     for(int m = 0;m < 8;m++){
                        //得到rgb颜色数据
                         if(bitmap.getPixel(j * 8 + m, i) == -1){
                             bit[m] = 0;//周围是黑色内容是白色
                         }else{
                             bit[m] = 1;//周围是白色内容是黑色
                         }
                     }
                     data_new[j] = (byte)(bit[0] * 128 + bit[1] * 64 + bit[2] * 32 + bit[3] * 16 + bit[4] * 8 + bit[5] * 4 + bit[6]*2 + bit[7]);
                 }
                  //位图数据转PrinterData存入data中
                 if(i != 0){
                     k = k + 1;
                     data[k] = 22;
                 }else{
                     data[k] = 22;
                 }
                 k = k + 1;data[k] = (byte)(width / 8 + align_Width);
                 for(a = 0;a < align_Width;a++){
                     k = k + 1;data[k] = 0;
                 }
                 // Odd rows keep only the bits set in 85 of each byte, and even rows are written
                 // as all zero bytes.
                 if(i % 2 != 0){
                     for(p = 0;p < (width / 8);p++){
                         k = k + 1;data[k] = (byte)(data_new[p] & 85);
                     }
                 }else{
                     for(p = 0;p < (width / 8);p++){
                         k = k + 1;data[k] = (byte)(data_new[p] & 0);
                     }
                 }
                 k = k + 1;data[k] = 21;
                 k = k + 1;data[k] = 1;
             }
             return data;
         } catch (Exception e) {
             e.getStackTrace();
        }
        return null;
    }
	//蓝牙打印数据
	public static byte[] bitmap1PrinterBytes(Bitmap bitmap,int align_Width) {
		 /*
		 * 灰度图片黑白化，黑色是1，白色是0
		 */
        try {
             int width = bitmap.getWidth();
             int height = bitmap.getHeight();
             byte[] data = new byte[((width / 8) + align_Width/8 + 4) * height];
             byte[] data_new = new byte[(width / 8)];
             int k = 0;
             int p = 0;
             int a = 0;
             int[] bit = new int[8];
             System.out.println("+++++++++++++++ Total Bytes: "+ ((width / 8) + 4) * height);
             //横坐标每8个bit组成新的一个byte存入data_new中
             for(int i = 0; i < height;i++){
                 for(int j = 0; j < (width / 8);j++){
                     for(int m = 0;m < 8;m++){
                         //得到rgb颜色数据
                         if(bitmap.getPixel(j*8+m, i) == -1){
                             bit[m] = 0;//周围是黑色内容是白色
                         }else{
                             bit[m] = 1;//周围是白色内容是黑色
                         }
                     }
                     data_new[j] = (byte)(bit[0] * 128 + bit[1] * 64 + bit[2] * 32 + bit[3] * 16 + bit[4] * 8 + bit[5] * 4 + bit[6]*2 + bit[7]);
                 }
                  //位图数据转PrinterData存入data中
                 if(i != 0){
                     k = k + 1;
                     data[k] = 22;
                 }else{
                     data[k] = 22;
                 }
                 k = k + 1;data[k] = (byte)(width / 8 + align_Width/8);
                 for(a = 0;a < align_Width/8;a++){
                     k = k + 1;data[k] = 0;
                 }
                 for(p = 0;p < (width / 8);p++){
                         k = k + 1;data[k] = (byte)(data_new[p]);
                 }
                 k = k + 1;data[k] = 21;
                 k = k + 1;data[k] = 1;
             }
             // The full buffer is printed as spaced hex for inspection before it is returned.
             System.out.println("+++++++++++++++ Total Bytes: "+ byte2HexStr(data));
             return data;
         } catch (Exception e) {
             e.getStackTrace();
        }
        return null;
    }

	/*
	 * @param bitmap 图片
	 * 
	 * @return 带 GS v 0 头的图片数据，需要打印的数据
	 */
	public static byte[] bmp2GSBytes(Bitmap bitmap) {
		// n is the row width in bytes, rounded up; for example, w = 385 gives n = 49, and h = 300
		// is split into the low byte 44 and the high byte 1 of the header.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		System.out.println("width:" + w);
		System.out.println("height:" + h);
		int n = (int) (w / 8);
		if (w % 8 != 0) {
			n = n + 1;
		}
		byte[] headerbytes = new byte[] { 0x1D, 0x76, 0x30, 0x00,
				(byte) (n % 256), (byte) (n / 256), (byte) (h % 256),
				(byte) (h / 256) };
		// Zero alignment means the body is the packed rows back to back with no padding bytes.
		byte[] databytes = convertBitmap2bytes(bitmap, 0);
		byte[] sendbytes = new byte[headerbytes.length + databytes.length];
		System.arraycopy(headerbytes, 0, sendbytes, 0, headerbytes.length);
		System.arraycopy(databytes, 0, sendbytes, headerbytes.length,
				databytes.length);
		return sendbytes;
	}

	/**
	 * 
	 * @param bitmap
	 *            要打印的图片
	 * @param align_Width
	 *            图片大于打印纸宽度时，对齐方式产生的偏差 --- 对齐偏差
	 * @return 打印数据
	 */
	public static byte[] convertBitmap2bytes(Bitmap bitmap, int align_Width) {

		// The alignment is rounded down to whole bytes, so 13 becomes 8, and the following
		// division by 8 always takes the exact branch.
		if (align_Width % 8 != 0) {
			align_Width = align_Width / 8 * 8;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int wBytes = 0;
		int align_width = 0;
		int clear_width = 0;
		if (bitmap.getWidth() % 8 != 0) {
			wBytes = (int) (width / 8) + 1;
		} else {
			wBytes = (int) (width / 8);
		}
		Log.i("Utils", "wBytes " + wBytes);
		if (align_Width % 8 != 0) {
			align_width = align_Width / 8 + 1;
		} else {
			align_width = align_Width / 8;
		}
		// The leftover pixels past the last full byte; for width 13, wBytes is 2 and clear_width
		// is 5.
		clear_width = bitmap.getWidth() % 8;
		byte[] data = new byte[(align_width + wBytes + 4) * height];
		byte[] data_new;

		int[] bit = new int[8];
		int value = 0;
		int k = -1;
		Log.i("Utils", "+++++++++++++++ Total Bytes: "
				+ (align_width + wBytes + 4) * height);
		for (int i = 0; i < height; i++) {
			data_new = new byte[wBytes];
			for (int j = 0; j < (width / 8); j++) {
				for (int m = 0; m < 8; m++) {
					// 得到rgb颜色数据
					if (bitmap.getPixel(j * 8 + m, i) == -1) {
						bit[m] = 0;// 周围是黑色内容是白色
					} else {
						bit[m] = 1;// 周围是白色内容是黑色
					}
					value = bitmap.getPixel(j * 8 + m, i);
				}
				data_new[j] = (byte) (bit[0] * 128 + bit[1] * 64 + bit[2] * 32
						+ bit[3] * 16 + bit[4] * 8 + bit[5] * 4 + bit[6] * 2 + bit[7]);
			}
			// Leftover pixels fill the last byte from its high bit down; for width 13, pixels 8 to
			// 12 map to bits 7 to 3 and the low three bits stay 0.
			if (clear_width > 0) {
				value = 0;
				for (int j = 0; j < clear_width; j++) {
					value += (bitmap.getPixel(bitmap.getWidth() - clear_width + j, i) == -1) ? 0
							: Math.pow(2, 7 - j);
				}
				data_new[wBytes - 1] = (byte) value;
			}
			// 位图数据转PrinterData存入data中
			for (int a = 0; a < (align_Width / 8); a++) {
				k = k + 1;
				data[k] = 0;
			}
			for (int p = 0; p < wBytes; p++) {
				k = k + 1;
				data[k] = data_new[p];
			}
		}
		return data;
	}

	public static byte[] bmp2PrinterBytes_new(Bitmap bitmap) {
		Log.i("BluetoothUtils", "图片开始转换");
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		System.out.println("width:" + w);
		System.out.println("height:" + h);
		int n = (int) (w / 8);
		if (w % 8 != 0) {
			n = n + 1;
		}
		byte[] headerbytes = new byte[] { 0x1D, 0x76, 0x30, 0x00,
				(byte) (n % 256), (byte) (n / 256), (byte) (h % 256),
				(byte) (h / 256) };

		// bytewidth equals n, so the index y * n + x / 8 addresses the same row-major layout as
		// this buffer.
		int bytewidth = (w + 7) / 8;
		int[] buffer = new int[w * h];
		int buf = bytewidth * h;
		byte[] databytes = new byte[buf];
		IntBuffer intBuffer = IntBuffer.wrap(buffer);
		bitmap.copyPixelsToBuffer(intBuffer);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// 在32位数据中去后3位中的RGB计算灰度
				int num = buffer[y * w + x];
				int r = (num >> 16) & 0xff;
				int g = (num >> 8) & 0xff;
				int b = num & 0xff;
				// Weighted grey on a 0 to 255 scale with the +50 rounding the division by 100; for
				// example, r = g = b = 200 gives 200, which is not below 128 and stays white.
				num = (r * 30 + g * 59 + b * 11 + 50) / 100;
				// 灰度小于128的像素打印为黑点
				if (num < 128) {
					int index = y * n + x / 8;
					// Sets the bit for column x, leftmost pixel first; x = 10 sets 0x20 in byte 1
					// of the row.
					databytes[index] |= 128 >> x % 8;
				}
			}
		}

		byte[] sendbytes = new byte[headerbytes.length + buf];
		System.arraycopy(headerbytes, 0, sendbytes, 0, headerbytes.length);
		System.arraycopy(databytes, 0, sendbytes, headerbytes.length,
				databytes.length);
		Log.i("BluetoothUtils", "图片转换完毕");
		return sendbytes;
	}

	/**
	 * bytes转换成十六进制字符串
	 */
	public static String byte2HexStr(byte[] b) {
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF turns negative bytes into 0 to 255, and single digits are
			// zero-padded, so -1 prints as "FF" and 10 as "0A".
			stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			sb.append("\u00a0");
		}
		return sb.toString().toUpperCase().trim();
	}
	
	/**
	 * Encodes column bit images in bands of eight rows, h/8 + 1 bands in total; for h = 20, the
	 * third band covers rows 16 to 23 and rows 20 to 23 stay 0. Each band starts with 1B 2A, the
	 * mode, then the width in low and high bytes; it is followed by one byte per column, top row
	 * in the high bit. The first align_Width columns are blank padding.
	 */
	public static byte[] bitmap2PrinterBytesDot(final Bitmap bitmap,int _nMode,int align_Width){
		int nMode = _nMode;
		int h = bitmap.getHeight();
	    int w = bitmap.getWidth() + align_Width;
		byte[] data = null;
		boolean is240=false;
		// Mode 1 with a padded width under 240 ends each printed band with 0x0A; the buffer
		// reserves one extra byte per band for that.
		if(w < 240 && nMode == 1){
			data = new byte[(h / 8 + 1)*(w + 6)];
			is240 = true;
		}
		else{
			data = new byte[(h / 8 + 1)*(w + 5)+2];
		}
		byte[] data_new = new byte[w + 5];//每个字节是列上的8个点， w 是列
        int k = 0;
        int[] bit = new int[8];
        for(int i = 0; i < h / 8 + 1; i++)
        {
        	data_new[0] = 0x1B;
            data_new[1] = 0x2A;
            data_new[2] = (byte)nMode;
            data_new[3] = (byte)(w%256);
            data_new[4] = (byte)(w/256);
            int isWNoAlignW = 1;
            int lz0 =0;
            // data_new is reused across bands, but every column byte is rewritten each pass, so no
            // data carries over from the previous band.
            for(int j = 0; j < w; j++)//j 是列
            {
            	bit[0] = 0;
                bit[1] = 0;
                bit[2] = 0;
                bit[3] = 0;
                bit[4] = 0;
                bit[5] = 0;
                bit[6] = 0;
                bit[7] = 0;
                for(int m = 0;m < 8;m++)//m代表行
                {
                	//得到rgb颜色数据
                	if(i*8+m < h && j >= align_Width)
                	{
                		if(bitmap.getPixel(j-align_Width, i*8+m) == -1){
                		    bit[m] = 0;//周围是黑色内容是白色 ，打印白色 
                		}else{
                		    bit[m] = 1;//周围是白色内容是黑色 打印黑色
                		}
                	}
                	
                }
                
                lz0++;
                data_new[4+lz0] = (byte)(bit[0] * 128 + bit[1] * 64 + bit[2] * 32 + bit[3] * 16 + bit[4] * 8 + bit[5] * 4 + bit[6]*2 + bit[7]);
                // The flag stays 1 only while every column byte in the band is zero.
                isWNoAlignW = (data_new[4+lz0]!=0)?0:isWNoAlignW;
                
            }
            //如果没有要打印的点，不打印空白行
            
            if(isWNoAlignW!=0){
            	// An all-blank band emits 1B 4A 08 instead of its column data, skipping the empty
            	// image bytes.
            	if( k== 0){
            		data[k] = 0x1B;
            	}else{
            		data[++k] = 0x1B;
            	}
            	data[++k] = 0x4A;
            	data[++k] = 0x08;            	
            }else{
            	for( int as = 0; as<data_new.length;as++){
            		if(k==0&&as==0){
            			data[k] = data_new[as];
            		}else{            		
            			data[++k] = data_new[as];
            		}
            	}
            	if(is240){
            		//1B, '*', m, nLw, nLh, [d1...dk] 240
                	//m=1 nLw 低位字节，nLh 高位字节
               		data[++k] = 0x0A;
                }
            }

            //位图数据转PrinterData存入data数组中
        }
      //1B, '*', m, nLw, nLh, [d1...dk] m=0  LF作行结束字符
    	if(!is240){
        	data[++k] = 0x0D;//行结束符
        	data[++k] = 0x0A;
        }
        // Trims the buffer to the k + 1 bytes actually written, since blank bands use fewer bytes
        // than were reserved.
        byte[] data_new2 = new byte[k+1];
        for( int kk=0;kk <data_new2.length;kk++){
        	data_new2[kk] = data[kk];
        }

		 StringBuffer sb = new StringBuffer();
    	 for(int klx=0;klx<data_new2.length;klx++){
    		 	String hexString = Integer.toHexString(data_new2[klx] & 0xff);
                if (hexString.length() == 1) {
                	hexString = '0' + hexString;
                }
				sb = sb.append(hexString+" ");
    			// The hex dump is logged in chunks of about 100 bytes, with the remainder flushed
    			// at the last byte.
    			if((klx!=0&&klx%100 == 0)||klx==data_new2.length-1){
    				Log.e("12345", sb.toString());
    				sb = new StringBuffer();
    			}
    	}
    	 
    	 
		 return data_new2;
	}

	
	/**
	 * 获取字符串实际长度
	 */
	public static int getStringCharacterLength(String str) {
		
		int stringLength = 0;
		for (int k = 0; k < str.length(); k++) {
			// Characters above 256 count as two units and all others as one, so "a中" measures 3.
			if (str.charAt(k) > 256) {
				stringLength += 2;
			} else {
				stringLength += 1;
			}
		}
		return stringLength;
	}
	
	/**
	 * 获取限制像素的字符串长度
	 */
	public static int getSubLength(String str, int width) {

		//每过一个字符，累加假设的字符串宽度
		int sLen = 0;
		int sublen = 0;
		// Returns a cut index once the accumulated units reach width; for "abc defg" with width 6,
		// the limit is hit at k = 5 and the last space in "abc " gives 3. For "ab cd" with width
		// 4, the limit is hit at k = 3, "ab" has no space, and 2 is returned. A string that fits
		// returns its length, and an empty string returns 0.
		for (int k = 0; k < str.length(); k++) 
		{
			if (str.charAt(k) > 256) 
			{
				sLen += 2;
			} 
			else 
			{
				sLen += 1;
			}
			//如果假设的宽度超过了限制的像素数
			
			if (sLen >= width) 
			{
				sublen = k;
				//查看假设的字符串中的最后一个空格的位置
				String substring = str.substring(0, sublen-1);
				int lastIndexOf = substring.lastIndexOf(" ");
				//如果有空格，则按空格断开，将空格前的字符串返回
				if(lastIndexOf!=-1){
					return lastIndexOf;
				}else{
					//如果字符串中没有空格,则按像素截取字符串将其返回
					return k-1;
				}
			}else if(k ==str.length()-1){
				sublen = str.length();
				return sublen;
			}
		}
		return sublen;
	}
	public static boolean isNum(byte b)
	{
		// True only for the ASCII digits '0' to '9'.
		return (b >=(byte)'0' && b <=(byte)'9');
	}
}
