/*
 * Supplies the printer API with the parameters for one label piece per call, taking the head of a
 * shared list that holds Label models or ready-made Bitmaps. A Label is rendered to a bitmap at
 * the printer's dot density and also sets the cut type, gap, paper clearance type and RFID data. A
 * Bitmap is sent as it is, at 203 DPI. In both cases the bitmap becomes one full-size image block,
 * and the entry is removed so the next call takes the next item. An empty list or a null bitmap
 * reports createLabelError through the callback.
 */
package cn.com.ixvodor.extapi.imp;

import android.graphics.Bitmap;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.DotsUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.List;

/**
 * 实现标签打印初始化参数的类，内部方法自动回调，不用管理线程和回调调用顺序
 */
public final class SetLabelParamThreadClass implements ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface {
    /**
     * Printer API used to query the DPI and to apply printer-wide settings such as cut, gap and
     * clearance type.
     */
    private ixvodorPrinterOperateAPI operateApi;
    /**
     * List of pending items shared with the caller and changed here; each successful call removes
     * exactly one entry from the front.
     */
    private List<Object> printLabelList;
    private IPrintLabelCallback iPrintLabelCallback;

    public SetLabelParamThreadClass(ixvodorPrinterOperateAPI ixvodorPrinterOperateApi, List<Object> printLabelList, IPrintLabelCallback iPrintLabelCallback) {
        this.operateApi = ixvodorPrinterOperateApi;
        this.iPrintLabelCallback = iPrintLabelCallback;
        this.printLabelList = printLabelList;
    }

    @Override
    public void SetLabelParamThread(ixvodorPrinterLabelParamHelper labelParamHelper, int labelPieceIndex) {
        // An empty list means the printer asked for more pieces than were supplied, so the job is
        // reported as failed instead of sending an empty label.
        if (printLabelList.size() <= 0) {
            String message = "回调===============>" + String.valueOf(labelPieceIndex);
            System.out.println(message);
            ToastUtils.show(message);
            if (this.iPrintLabelCallback != null) {
                this.iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.createLabelError);
            }
            return;
        }
        Bitmap bitmap = null;
        boolean isLabel = false;
        // Only the head element is examined. An item of any other type leaves bitmap null and
        // falls into the error branch below.
        if (printLabelList.get(0) instanceof Label) {
            Label label = (Label) printLabelList.get(0);
            // A single dots value, derived from the horizontal DPI, scales both the rendered
            // bitmap and the gap below.
            WwCommon.DPIDots dpiDots = DotsUtils.dpiConvert2Dots(operateApi.getPrinterHorizontalDPI());
            bitmap = BitmapUtils.createLabelBitmap(label, dpiDots.getValue(), false, false);
            isLabel = true;
            //切刀模式不是默认的要进行设置
            if (label.cutOption != WwCommon.CutOption.Default) {
                operateApi.setLabelCutType(label.cutOption.getValue());
            }
            //设置间隙,不处理默认
            if (label.ddfGap >= 0) {
                // The gap is turned into dots by multiplying by the same density value and
                // truncating to int. A negative gap skips this call and keeps the printer's
                // current setting.
                operateApi.setDdfGap((int) (label.ddfGap * dpiDots.getValue()));
            }
            //设置不干胶纸模式(间隙纸、标记纸等)
            ixvodorPrinterOperateAPI.LableClearanceType labelType = label.labelType == WwCommon.LabelType.defualt ? ixvodorPrinterOperateAPI.LableClearanceType.none :
                    label.labelType == WwCommon.LabelType.blackMarkLabel ? ixvodorPrinterOperateAPI.LableClearanceType.blackmark :
                            label.labelType == WwCommon.LabelType.ddfLabel ? ixvodorPrinterOperateAPI.LableClearanceType.ddf :
                                    label.labelType == WwCommon.LabelType.spaceLabel ? ixvodorPrinterOperateAPI.LableClearanceType.translucent :
                                            ixvodorPrinterOperateAPI.LableClearanceType.none;
            // Any label type not matched above falls back to none, the same as the default type.
            operateApi.setLabelClearanceType(labelType);
            //rfid设置
            if (label.rfid != null && !"".equals(label.rfid)) {
                // RFID data is set only for a non-empty string; the storage location and byte type
                // are applied together with it.
                labelParamHelper.setRfidString(label.rfid);
                labelParamHelper.setRFIDStorageLocation(label.rfidStorageLocation);
                labelParamHelper.setRFIDStorageByteType(label.rfidStorageByteType);
            }
        } else if (printLabelList.get(0) instanceof Bitmap) {
            bitmap = (Bitmap) printLabelList.get(0);
        }
        if (bitmap == null) {
            String message = "回调===============>" + String.valueOf(labelPieceIndex);
            System.out.println(message);
            ToastUtils.show(message);
            if (this.iPrintLabelCallback != null) {
                this.iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.createLabelError);
            }
            return;
        }
        // The whole bitmap is placed as one unrotated image block at the origin, so the label
        // width and height below equal the bitmap's pixel size.
        ixvodorPrinterBlockParamHelper blockParam = new ixvodorPrinterBlockParamHelper();
        blockParam.setLeft(0);
        blockParam.setTop(0);
        blockParam.setWidth(bitmap.getWidth());
        blockParam.setHeight(bitmap.getHeight());
        blockParam.setRotation(0);
        blockParam.setBitmap(bitmap);
        blockParam.setViewType(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image);
        labelParamHelper.setBlockParam(blockParam);
        //直接传入的图片按203DPI处理，标签按打印机DPI处理
        if (!isLabel) {
            labelParamHelper.setHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI.DPI_203);
            labelParamHelper.setVerticalDPI(ixvodorPrinterOperateAPI.PrinterDPI.DPI_203);
        } else {
            labelParamHelper.setHorizontalDPI(operateApi.getPrinterHorizontalDPI());
            // The vertical DPI is also taken from the horizontal DPI query.
            labelParamHelper.setVerticalDPI(operateApi.getPrinterHorizontalDPI());
        }
        labelParamHelper.setLabelWidth(bitmap.getWidth());
        labelParamHelper.setLabelHeight(bitmap.getHeight());
        // Removal comes only after every parameter is set, so an error return above leaves the
        // failing item in the list.
        printLabelList.remove(0);
    }
}
