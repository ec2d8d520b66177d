/*
 * Callback that reports a whole print job's success, or its failure with a result code.
 */
package cn.com.ixvodor.extapi.imp;

import cn.com.ixvodor.extapi.universal.WwCommon;

public interface IPrintLabelCallback {
    void OnPrintSuccessEvent();
    void OnPrintErrorEvent(WwCommon.PrintResult printResult);
}
