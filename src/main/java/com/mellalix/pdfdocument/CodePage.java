package com.mellalix.pdfdocument;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface CodePage {

    /**
     * 等待该 PDF 页面的解码
     */
    public void waitForDecode();

    /**
     * 将页面的指定区域渲染成位图
     * @param targetRectWidth
     * @param targetRectHeight
     * @param pageRect
     * @return  渲染得到的位图
     */
    public Bitmap renderBitmap(int targetRectWidth, int targetRectHeight, RectF pageRect);

    /**
     *  一个资源回收方法，主要用于释放一个非 Java 层创建的内存
     */
    public void recycle();

    /**
     * 获取当前页的宽度
     */
    public int getWidth();

    /**
     * 获取当前页的高度
     */
    public int getHeight();

    /**
     * 当前页是否仍在解码
     */
    public boolean isDecoding();
}
