/*
 * Returns the path of the java.io.tmpdir directory, for the app to write files into.
 */
package com.example.gw.print.common.utils;

import java.io.File;

public class AppUtil {

    /** 应用可写目录（Android 把 java.io.tmpdir 设为应用的缓存目录），末尾不带 / */
    public static String getStoragePath() {
        return new File(System.getProperty("java.io.tmpdir")).getPath();
    }
}
