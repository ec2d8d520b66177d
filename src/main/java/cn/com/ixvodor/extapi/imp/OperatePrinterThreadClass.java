/*
 * Adapts the printer API's operation events to this package's callbacks. A failed piece shows a
 * toast and reports printError. Each successful piece forwards its index. The final over-event
 * reports overall success. Either callback may be null; its events are then dropped, but failures
 * still show the toast.
 */
package cn.com.ixvodor.extapi.imp;

import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

/**
 * 实现与打印机进行业务操作的类，接收成功与失败事件回调
 */
public class OperatePrinterThreadClass implements ixvodorPrinterOperateAPI.IPrinterOperationInterface {
    private IPrintLabelCallback iPrintLabelCallback;
    private IPrintPieceLabelCallback iPrintPieceLabelCallback;

    public OperatePrinterThreadClass(IPrintLabelCallback iPrintLabelCallback, IPrintPieceLabelCallback iPrintPieceLabelCallback) {
        this.iPrintLabelCallback = iPrintLabelCallback;
        this.iPrintPieceLabelCallback = iPrintPieceLabelCallback;
    }

    @Override
    public void OnPrinterOperateFailedEvent(int labelPieceIndex, int errorCode, String errorMessage) {
        // The printer's error code is discarded, and the message appears only in the toast;
        // listeners receive just the generic printError result.
        ToastUtils.show("打印异常 : " + errorMessage);
        if (this.iPrintLabelCallback != null) {
            this.iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.printError);
        }
    }

    @Override
    public void OnPrinterOperateSuccessEvent(int labelPieceIndex) {
        // Per-piece success does not end the job; overall success comes only from
        // OnPrinterOperateOverEvent.
        if (this.iPrintPieceLabelCallback != null)
            this.iPrintPieceLabelCallback.OnPrintPieceSuccessEvent(labelPieceIndex);
    }

    @Override
    public void OnPrinterOperateOverEvent() {
        if (this.iPrintLabelCallback != null)
            this.iPrintLabelCallback.OnPrintSuccessEvent();
    }
}
