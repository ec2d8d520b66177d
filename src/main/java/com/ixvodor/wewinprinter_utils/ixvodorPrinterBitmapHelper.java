/*
 * Encodes a Bitmap as PNG, either into a Base64 string or into a file; both methods give up
 * quietly on null input or an exception and log the reason to standard output.
 */
package com.ixvodor.wewinprinter_utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * 位图处理帮助类
 */
public class ixvodorPrinterBitmapHelper {

    /**
     * 位图转为Base64字符串（PNG格式），失败时返回空字符串
     */
    public static String Bitmap2Base64String(Bitmap bitmap) {
        // A null bitmap and a failed encoding both give "", so callers cannot tell them apart.
        if (bitmap == null) {
            return "";
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // NO_WRAP keeps the Base64 text on a single line with no line breaks.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ex) {
            System.out.println("位图转换Base64字符串失败，原因：" + ex.getMessage());
        }
        return "";
    }

    /**
     * 保存位图为PNG文件
     */
    public static void savePic(Bitmap bitmap, String filePath) {
        if (bitmap == null || filePath == null) {
            return;
        }
        FileOutputStream outputStream = null;
        try {
            // Creates the file or overwrites an existing one at that path.
            outputStream = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        } catch (Exception ex) {
            System.out.println("保存图片失败，原因：" + ex.getMessage());
        } finally {
            // Runs whether compress succeeded or threw, so the file handle is released in both
            // cases.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
