/*
 * Turns a bitmap into new black-and-white or gray bitmaps and only reads the input, with no state
 * shared between calls. Otsu, FloydSteinberg and BayerMatrix3 first reduce each pixel to a 0–255
 * gray level with isPrintPoint, while PointSpread reads only the red channel. Otsu picks one
 * global cut-off from a histogram built by makeHistogram and otsuTreshold, FloydSteinberg spreads
 * each pixel's rounding error to its neighbours, and the two matrix methods compare against a
 * repeating 8x8 table. Those four return ARGB_8888 images of opaque white or black pixels, while
 * toGrayscale returns a gray RGB_565 bitmap.
 */
package com.fendario.print.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;

public final class HalfTone {
	/** 
	 * 将图片转化成黑白灰度图 
	 *  
	 * @param bitmap 
	 * @return 灰度图 
	 */  
	public static Bitmap toGrayscale(Bitmap bitmap) {  
	    int width, height;  
	    height = bitmap.getHeight();  
	    width = bitmap.getWidth();  
	  
	    // RGB_565 has no alpha channel and fewer bits per color, and the saturation-0 filter below
	    // turns each pixel gray as it is drawn.
	    Bitmap grayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);  
	    Canvas c = new Canvas(grayscale);  
	    Paint paint = new Paint();  
	    ColorMatrix cm = new ColorMatrix();  
	    cm.setSaturation(0);  
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);  
	    paint.setColorFilter(f);  
	    c.drawBitmap(bitmap, 0, 0, paint);  
	    return grayscale;  
	}  

	/** 
	 *  大津法  （最大类间方差法）
	 *  
	 * @param bitmap 
	 */
	public static Bitmap Otsu(Bitmap bitmap){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		int[] data = new int[width * height];
		
		int x, y, index = 0, threshold = 0;
		for (y = 0; y < height; y++) {
		    for (x = 0; x < width; x++) {
		        // Gray levels are stored row-major at index y*width + x, the layout that setPixels
		        // reads below with stride width.
		        data[index] = isPrintPoint(bitmap.getPixel(x, y));
		        index++;
		    }
		}
		
		threshold = otsuTreshold(data);
		for (x = 0, y = 0; y < data.length; y++, x++) {
			// Only levels strictly above the threshold become white, so with threshold 10 level 10
			// turns black and 11 white.
			if (threshold < data[y]) {
				pixels[x] = 0xFFFFFFFF; // 白
			} else {
				pixels[x] = 0xFF000000; // 黑
			}
		}
		
		Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		outBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
		return outBitmap;
	}

	// 计算灰度图象最大类间方差
	// int[] pixels 图像数据（像素组成的一维数组）
	// 返回图像的最大类间方差阈值
	private static int otsuTreshold(int[] pixels) {
	    int threshold; //阈值
	    float variance;

        Hashtable<Integer, Integer> histogram = makeHistogram(pixels);
        //象素总数
        int total = pixels.length;
        //前景灰度累加和
        float sumB = 0;
        //全部灰度累加和
        float sum = 0;
        // sum is every gray level times its pixel count, added over the histogram.
        for (Integer key : histogram.keySet()) {
            sum += (float) (key * histogram.get(key));
        }
        //类间方差
        float minimumVariance = Float.MAX_VALUE;
        float maximumVariance = 0;
        int wB = 0;
        int maximum = 0;

        // 按直方图中的灰度级依次划分成两部分，对两类点进行方差计算
        for (Integer key : new TreeSet<Integer>(histogram.keySet())) {
            // Keys are visited in ascending order; wB counts pixels at or below the current level
            // and wF the pixels above it.
            wB += histogram.get(key);
            if (wB == 0) {
                continue;
            }
            int wF = total - wB;
            // At the highest level wF is 0 and the loop stops; an image with one gray level stops
            // at once and the threshold stays 0.
            if (wF == 0) {
                break;
            }
            sumB += (float) (key * histogram.get(key));

            float w1 = wB;
            float w2 = wF;
            float diff = sumB / w1 - (sum - sumB) / w2;

            // Between-class variance wB*wF*(meanB - meanF)^2. Example: levels {10,10,200,200} give
            // sum 420; at key 10, wB 2, wF 2, sumB 20, diff -190, variance 144400, so the
            // threshold is 10.
            variance = w1 * w2 * diff * diff;
            // minimumVariance only feeds the log line below.
            if (variance < minimumVariance) {
                minimumVariance = variance;
            }
            //找到最大类间方差及对应的灰度级
            if (variance > maximumVariance) {
                maximum = key;
                maximumVariance = variance;
            }
        }

        System.out.println("Minimum mixed variance: " + minimumVariance);
        threshold = maximum;
        System.out.println("Threshold: " + threshold);
        return threshold;
	}

	/**
	 * Each distinct value maps to how many times it occurs; an empty array gives an empty table.
	 */
	private static Hashtable<Integer, Integer> makeHistogram(final int[] pixels) {
        int arrayLength = Array.getLength(pixels);
		Hashtable<Integer, Integer> histogram = new Hashtable<Integer, Integer>();
        
        
        for (int i = 0; i < arrayLength; i++) {
            if (histogram.containsKey(pixels[i])) {
                histogram.put(pixels[i], histogram.get(pixels[i]) + 1);
            } else {
                histogram.put(pixels[i], 1);
            }
        }
        
		return histogram;
	}

	/**
	 * 灰度均分误差扩散法
	 * 
	 * @param bitmap 图像
	 */
	public static Bitmap FloydSteinberg(Bitmap bitmap) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int threshold = 128;
		int error;
		int pixels[] = new int[width];
		// Two row buffers: [0,width) holds error carried into the current row, [width,2*width)
		// error pushed into the next row.
		int error_arr[] = new int[width * 2];
		Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			
			for (int x = 0; x < width; x++) {

				// Straight line
				pixels[x] = isPrintPoint(pixels[x]);
				// Carried error is added to the gray level, so the value tested can fall outside
				// 0–255.
				error_arr[x] += pixels[x];

				// Example: gray 100 with no carried error is at most 128, so black with error 100;
				// right gets 43, below-left 18, below 31, below-right 6. Integer division
				// truncates, dropping a small remainder.
				if (error_arr[x] > threshold) {
					pixels[x] = 0xFFFFFFFF; // 白
					error = error_arr[x] - 255;
				} else {
					pixels[x] = 0xFF000000; // 黑
					error = error_arr[x] - 0;
				}

		        if (x + 1 < width) {
		        	error_arr[x + 1] += error * 7 / 16;
				}
		        
		        if (y + 1 < height) {
		        	if (x - 1 >= 0) {
		        		error_arr[x + width - 1] += error * 3 / 16;
		        	}
		        	
		        	error_arr[x + width] += error * 5 / 16;
		        	
		        	if (x + 1 < width) {
		        		error_arr[x + width + 1] += error / 16;
		        	}
		        }
			}
			
			// Move next-row error into the current half and zero the other half, or error would
			// pile up across rows.
			System.arraycopy(error_arr, width, error_arr, 0, width);
			Arrays.fill(error_arr, width, width * 2, 0);
			outBitmap.setPixels(pixels, 0, width, 0, y, width, 1);
		}

		return outBitmap;
	}

	/**
	 * 有序抖动法（Bayer 矩阵）
	 * 
	 * @param bitmap 图像
	 * @return 抖动后的图像
	 */
	public static Bitmap BayerMatrix3(Bitmap bitmap) {

		byte[][] BayerMatrix3 = {{0, 32, 8, 40, 2, 34, 10, 42},
				{48, 16, 56, 24, 50, 18, 58, 26},
				{12, 44, 4, 36, 14, 46, 6, 38},
				{60, 28, 52, 20, 62, 30, 54, 22},
				{3, 35, 11, 43, 1, 33, 9, 41},
				{51, 19, 59, 27, 49, 17, 57, 25},
				{15, 47, 7, 39, 13, 45, 5, 37},
				{63, 31, 55, 23, 61, 29, 53, 21}};

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int x, y, pixel, index = 0;
		int pixels[] = new int[width * height];
		
		for (y = 0; y < height; y++) {
			for (x = 0; x < width; x++) {
				pixel = isPrintPoint(bitmap.getPixel(x, y));
				// pixel >> 2 maps 0–255 to 0–63, the matrix range, and x & 7, y & 7 tile it.
				// Example: gray 130 gives 32, white at x=0,y=0 against 0, black at x=1,y=0 against
				// 48.
				if ((pixel >> 2) > BayerMatrix3[x & 7][y & 7]) {
					pixels[index++] = 0xFFFFFFFF; // 白
				} else {
					pixels[index++] = 0xFF000000; // 黑
				}
			}
		}
		
		Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		outBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
		return outBitmap;
	}

	/**
	 * 点展法
	 * 
	 * @param bitmap 图像
	 */
	public static Bitmap PointSpread(Bitmap bitmap) {

		byte[][] PointSpread = { { 34, 48, 40, 32, 29, 15, 23, 31 }, 
				{ 42, 58, 56, 53, 21, 5, 7, 10 }, 
				{ 50, 62, 61, 45, 13, 1, 2, 18 },
				{ 38, 46, 54, 37, 25, 17, 9, 26 }, 
				{ 28, 14, 22, 30, 35, 49, 41, 33 }, 
				{ 20, 4, 6, 41, 43, 59, 57, 52 }, 
				{ 12, 0, 3, 19, 51, 63, 60, 44 },
				{ 24, 16, 8, 27, 39, 47, 55, 36 } };

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int x, y, pixel, index = 0;
		int pixels[] = new int[width * height];

		for (y = 0; y < height; y++) {
			for (x = 0; x < width; x++) {
				// Only the red channel is read, so pure green or blue gives 0 and always turns
				// black.
				pixel = ((bitmap.getPixel(x, y)) & 0x00FF0000) >> 16;
				if ((pixel >> 2) > PointSpread[x & 7][y & 7]) {
					pixels[index++] = 0xFFFFFFFF; // 白
				} else {
					pixels[index++] = 0xFF000000; // 黑
				}
			}
		}

		Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		outBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
		return outBitmap;
	}

	// 计算像素的灰度值
	private static int isPrintPoint(int pixel) {
		int red = (pixel & 0x00FF0000) >> 16;
		int green = (pixel & 0x0000FF00) >> 8;
		int blue = pixel & 0x000000FF;
		
		return (int) (red * 0.3 + green * 0.59 + blue * 0.11);
	}
}
