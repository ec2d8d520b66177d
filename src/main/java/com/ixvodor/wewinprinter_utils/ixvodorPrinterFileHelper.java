/*
 * Writes a string to a file through a lazily built, process-wide singleton. getInstance uses
 * double-checked locking on the class with a volatile field, so concurrent first calls build only
 * one instance. writeStringToFile splits the name at its last slash into folder and file, creates
 * the file, and writes the data into it.
 */
package com.ixvodor.wewinprinter_utils;

import java.io.File;
import java.io.FileWriter;

/**
 * 用于文件操作处理
 */
public class ixvodorPrinterFileHelper {
    private ixvodorPrinterFileHelper(){

    }

    private static volatile ixvodorPrinterFileHelper instance;

    public static ixvodorPrinterFileHelper getInstance() {

        if (instance == null) {

            synchronized (ixvodorPrinterFileHelper.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterFileHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 说明：写入字符串数据到文件中
     *
     * @param fileName
     * @param data
     */
    public void writeStringToFile(String fileName, String data) {
        // Blank names or blank data return without writing; null arguments throw here, outside the
        // try.
        if (fileName.trim().isEmpty() || data.trim().isEmpty()) return;
        FileWriter fileWriter = null;
        try {
            String filePath = "";
            if (fileName.lastIndexOf("/") >= 0) {
                filePath = fileName.substring(0, fileName.lastIndexOf("/"));//文件夹名
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);//文件名
            }
            // A bare name like "log.txt" goes to the root of external storage.
            if (filePath.trim().isEmpty()) {
                //若未指定文件路径，自动指定到SDCard根路径
                filePath = android.os.Environment.getExternalStorageDirectory().getPath();
            }
            File file = new File(filePath, fileName);
            // Deleting before the append-mode open leaves the file holding only data.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            fileWriter = new FileWriter(file, true);
            fileWriter.write(data);
        } catch (Exception ex) {
            // Failures are only printed to standard output, and the caller gets no error back.
            System.out.println("生成文件失败，原因：" + ex.getMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception ven) {
                }
            }
        }
    }
}
