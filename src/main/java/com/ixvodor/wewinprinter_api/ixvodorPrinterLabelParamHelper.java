/*
 * Holds the settings of one label: printer resolution on each axis, label width and height, the
 * ordered list of blocks to draw, the RFID data with its target memory bank and byte type, and an
 * optional background image. Blocks are added one at a time and read back as the live list. The
 * background setter is the only one that does more than store: it keeps a private ARGB_8888 copy
 * and recycles the copy it held before. IPrinterSetLabelParamInterface hands an instance of this
 * class, together with a label index, to SetLabelParamThread.
 */
package com.ixvodor.wewinprinter_api;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class ixvodorPrinterLabelParamHelper implements Serializable {
    
    private static final long serialVersionUID = 1L;

    //打印机横向分辨率
    private ixvodorPrinterOperateAPI.PrinterDPI horizontalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
    //打印机纵向分辨率
    private ixvodorPrinterOperateAPI.PrinterDPI verticalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
    //标签宽度
    private int labelWidth = 0;
    //标签高度
    private int labelHeight = 0;
    //块对象列表
    private ArrayList<ixvodorPrinterBlockParamHelper> blockParamList = new ArrayList<>();
    //RFID数据
    private String rfidString = "";
    //RFID写入存储区域
    private ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
    //RFID写入存储区域数据类型
    private ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
    //标签背景图
    private Bitmap background = null;

    /**
     * 获取打印机横向分辨率
     */
    public ixvodorPrinterOperateAPI.PrinterDPI getHorizontalDPI() {
        return horizontalDPI;
    }

    /**
     * 设置打印机横向分辨率
     */
    public void setHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI horizontalDpi) {
        this.horizontalDPI = horizontalDpi;
    }

    public ixvodorPrinterOperateAPI.PrinterDPI getVerticalDPI() {
        return verticalDPI;
    }

    /**
     * 设置打印机纵向分辨率
     */
    public void setVerticalDPI(ixvodorPrinterOperateAPI.PrinterDPI verticalDpi) {
        this.verticalDPI = verticalDpi;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    /**
     * 设置标签宽度
     */
    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    /**
     * 设置标签高度
     */
    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    /**
     * Appends rather than replaces, so blocks keep the order of the calls, and passing the same
     * block twice lists it twice.
     */
    public void setBlockParam(ixvodorPrinterBlockParamHelper blockParam) {
        this.blockParamList.add(blockParam);
    }

    public ArrayList<ixvodorPrinterBlockParamHelper> getBlockParamList() {
        // Returns the internal list rather than a copy, so adding or removing through it changes
        // this label.
        return blockParamList;
    }

    public String getRfidString() {
        return rfidString;
    }

    /**
     * 设置RFID数据
     */
    public void setRfidString(String rfidString) {
        this.rfidString = rfidString;
    }

    public ixvodorPrinterOperateAPI.RFIDStorageLocation getRFIDStorageLocation() {
        return rfidStorageLocation;
    }

    /**
     * 设置RFID写入存储区域对象
     */
    public void setRFIDStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        this.rfidStorageLocation = rfidStorageLocation;
    }

    public ixvodorPrinterOperateAPI.RFIDStorageByteType getRFIDStorageByteType() {
        return rfidStorageByteType;
    }

    /**
     * 设置RFID写入存储区域数据字节类型
     */
    public void setRFIDStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType) {
        this.rfidStorageByteType = rfidStorageByteType;
    }

    public Bitmap getBackground() {
        return background;
    }

    /**
     * 设置标签背景图片（保存传入位图的副本，并回收原有背景图）
     */
    public void setBackground(Bitmap background) {
        //清空原有数据
        if(this.background != null && !this.background.isRecycled()){
            // Only this helper's own earlier copy is recycled, never the caller's bitmap; a
            // reference obtained earlier from getBackground becomes unusable after this call.
            this.background.recycle();
        }
        //设置新数据
        this.background = background != null ? background.copy(Bitmap.Config.ARGB_8888,true): null;
    }
}
