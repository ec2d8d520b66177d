/*
 * Describes one whole label for printing: its size, an optional preview graphic name, RFID data
 * with where and how it is stored, the cut option, the orientation and the Block elements placed
 * on it. It is a plain mutable holder. Every field is public and each setter just overwrites its
 * field, so no checks run on the values. Text elements that need a font are held in a separate
 * TextBlock array beside the general blocks array. The two arrays are set independently, so
 * nothing here keeps them in step.
 */
package cn.com.ixvodor.extapi.model;

import android.content.Context;

import cn.com.ixvodor.extapi.universal.WwCommon;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.HashMap;
import java.util.Map;

public class Label {

    /**
     * The Android Context is kept by reference only; nothing in this class uses it, so it just
     * travels with the label.
     */
    public Context context;
    public float labelWidth;
    public float labelHeight;
    public String previewGraphicName;
    public String rfid;
    /**
     * The RFID location starts as EPC and the byte type as single-byte, and these are the values
     * read back until a setter replaces them.
     */
    public ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
    public ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
    /**
     * This is a boxed Boolean that starts at false, and setBackground accepts null, so code that
     * unboxes getBackground() must allow for a null value.
     */
    public Boolean isBackground = false;
    public float ddfGap = -1;
    public WwCommon.LabelType labelType = WwCommon.LabelType.spaceLabel;
    public WwCommon.CutOption cutOption = WwCommon.CutOption.Default;
    public WwCommon.Oritention oritention = WwCommon.Oritention.Oritention0;
    public String detectionTypeKey;
    /**
     * The map starts as an empty HashMap, so callers can put entries without a null check. The
     * getter hands back this same map, and setLabelExtInfoMap replaces it, possibly with null.
     */
    public Map<String, Object> labelExtInfoMap = new HashMap<>();
    /**
     * Both arrays stay null until they are set. Their getters return the arrays themselves, so
     * changes made through the returned elements change this label.
     */
    public Block[] blocks;
    public TextBlock[] textNeedFontBlocks;


    /**
     * 获取标签宽度
     *
     * @return 标签宽度
     */
    public float getLabelWidth() {
        return labelWidth;
    }

    /**
     * 设置标签宽度
     *
     * @param labelWidth 标签宽度
     */
    public void setLabelWidth(float labelWidth) {
        this.labelWidth = labelWidth;
    }

    /**
     * 获取标签高度
     *
     * @return 标签高度
     */
    public float getLabelHeight() {
        return labelHeight;
    }

    /**
     * 设置标签高度
     *
     * @param labelHeight 标签高度
     */
    public void setLabelHeight(float labelHeight) {
        this.labelHeight = labelHeight;
    }

    /**
     * 获取预览图像
     *
     * @return 获取预览图像的名称
     */
    public String getPreviewGraphicName() {
        return previewGraphicName;
    }

    /**
     * 设置预览图像
     *
     * @param previewGraphicName 预览图像的名称
     */
    public void setPreviewGraphicName(String previewGraphicName) {
        this.previewGraphicName = previewGraphicName;
    }

    /**
     * 取得RFID 数据内容
     * @return rfid 的内容
     */
    public String getRfid() {
        return rfid;
    }

    /**
     * 设置rfid 数据内容
     * @param rfid 需要写入rfid的数据
     */
    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public ixvodorPrinterOperateAPI.RFIDStorageLocation getRfidStorageLocation() {
        return rfidStorageLocation;
    }

    public void setRfidStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        this.rfidStorageLocation = rfidStorageLocation;
    }

    public ixvodorPrinterOperateAPI.RFIDStorageByteType getRfidStorageByteType() {
        return rfidStorageByteType;
    }

    public void setRfidStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType) {
        this.rfidStorageByteType = rfidStorageByteType;
    }

    /**
     * 获取label类型
     *
     * @return label的类型
     */
    public WwCommon.LabelType getLabelType() {
        return labelType;
    }

    /**
     * 设置label的类型
     *
     * @param labelType label的类型
     */
    public void setLabelType(WwCommon.LabelType labelType) {
        this.labelType = labelType;
    }

    /**
     * 取得ddfGap 值，默认为 -1
     */
    public float getDdfGap() {
        return ddfGap;
    }

    /**
     * 设置ddfGap
     */
    public void setDdfGap(float ddfGap) {
        this.ddfGap = ddfGap;
    }

    /**
     * 获取裁刀选项
     * @return 指定裁刀相关注释参照CutOption
     */
    public WwCommon.CutOption getCutOption() {
        return cutOption;
    }

    /**
     * 设置裁刀选项
     * @param cutOption 指定裁刀相关注释参照CutOption
     */
    public void setCutOption(WwCommon.CutOption cutOption) {
        this.cutOption = cutOption;
    }

    /**
     * 取得方向
     */
    public WwCommon.Oritention getOritention() {
        return oritention;
    }

    /**
     * 设置方向
     */
    public void setOritention(WwCommon.Oritention oritention) {
        this.oritention = oritention;
    }

    /**
     * 取得 context
     */
    public Context getContext() {
        return context;
    }

    /**
     * 设置 context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public Boolean getBackground() {
        return isBackground;
    }

    public void setBackground(Boolean background) {
        isBackground = background;
    }

    public String getDetectionTypeKey() {
        return detectionTypeKey;
    }

    public void setDetectionTypeKey(String detectionTypeKey) {
        this.detectionTypeKey = detectionTypeKey;
    }

    public Map<String, Object> getLabelExtInfoMap() {
        return labelExtInfoMap;
    }

    public void setLabelExtInfoMap(Map<String, Object> labelExtInfoMap) {
        this.labelExtInfoMap = labelExtInfoMap;
    }

    public Block[] getBlocks() {
        return blocks;
    }

    public void setBlocks(Block[] blocks) {
        // The caller's array reference is stored without copying, so later changes to that array
        // show up here too.
        this.blocks = blocks;
    }

    public TextBlock[] getTextNeedFontBlocks() {
        return textNeedFontBlocks;
    }

    public void setTextNeedFontBlocks(TextBlock[] textNeedFontBlocks) {
        this.textNeedFontBlocks = textNeedFontBlocks;
    }
}
