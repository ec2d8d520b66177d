/*
 * Mutable bean pairing one block of dot data with its geometry. Every int starts at 0 and
 * byteArray at null until a setter runs. setByteArray stores the caller's array itself, so later
 * changes to that array show through here.
 */
package com.ixvodor.wewinprinter_api;

/**
 * 标签点阵块数据（单位：点）
 */
public class ixvodorPrinterByteArrayHelper {

    //点阵数据（LZO压缩行、原始行或P70的XML）
    private byte[] byteArray;
    //宽度
    private int width = 0;
    //块内行数
    private int height = 0;
    //左边距
    private int left = 0;
    //起始行
    private int top = 0;

    public byte[] getByteArray() {
        return byteArray;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
