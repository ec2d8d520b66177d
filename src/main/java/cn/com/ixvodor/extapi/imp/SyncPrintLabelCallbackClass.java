/*
 * Turns the asynchronous print completion into a blocking wait. The caller shares a Semaphore with
 * this object and acquires on it. Whichever callback fires stores the result and releases one
 * permit. The result stays unknowError until a callback arrives.
 */
package cn.com.ixvodor.extapi.imp;

import cn.com.ixvodor.extapi.universal.WwCommon;

import java.util.concurrent.Semaphore;

/**
 * 容器 使打印上传第一张为阻塞，当成功或失败后爆出重开
 */
public final class SyncPrintLabelCallbackClass implements IPrintLabelCallback {
    private Semaphore mSemaphore;
    private WwCommon.PrintResult printResult = WwCommon.PrintResult.unknowError;

    public WwCommon.PrintResult getPrintResult() {
        return printResult;
    }

    public void setPrintResult(WwCommon.PrintResult printResult) {
        this.printResult = printResult;
    }

    public SyncPrintLabelCallbackClass(Semaphore mSemaphore) {
        this.mSemaphore = mSemaphore;
    }

    @Override
    public void OnPrintSuccessEvent() {
        printResult = WwCommon.PrintResult.printSuccess;
        // The result is written before release, so a thread that acquires the permit reads the
        // updated value.
        mSemaphore.release();
    }

    @Override
    public void OnPrintErrorEvent(WwCommon.PrintResult printResult) {
        this.printResult = printResult;
        mSemaphore.release();
    }
}
