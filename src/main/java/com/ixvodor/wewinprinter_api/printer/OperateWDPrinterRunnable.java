/*
 * Drives one print job on its own thread over a framed byte protocol: it waits for a connection
 * and for label data from the dot-array worker, then for each label and each copy it polls printer
 * status, may write RFID data, and streams the label's dot blocks. Every frame starts with 0x66,
 * has its length in bytes 1–2 and its command byte at index 3, and ends with a checksum from
 * operateHelper.getCheckNum. Each reply goes through the inherited parsingResponseByteArray, and
 * the ResponseType it returns is stored in the shared responseType field, which drives every retry
 * loop; resend means the same frame is sent again. Progress text goes into the static
 * ixvodorPrinterAsyncProgress fields, and results go out as numeric codes through
 * operateHelper.callbackPrinterOperateInterface.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Inherits parsingResponseByteArray, whose ResponseResult supplies the responseType and reError
 * values that all decisions below are based on.
 */
class OperateWDPrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * Each constant selects the value written to byte 4 of the 6-byte frame built by
     * operateShakeHand: search 0x00, pause 0x01, restore 0x02, cancel 0x03.
     */
    private enum PrintTaskState {
        // 查询
        search,
        // 暂停
        pause,
        // 恢复
        restore,
        // 取消
        cancel
    }

    /**
     * The same helper given to the parent; it holds the job settings, counters, pause and stop
     * flags, the dot-array worker and the send channel.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * Holds the result of the last parsed reply, shared by run and operateShakeHandCommand. It
     * starts at resend so that the restore loop in run sends at least one frame.
     */
    private ResponseType responseType = ResponseType.resend;

    /**
     * 工作线程，用于发送打印任务数据给打印机。
     * 此线程通过 ixvodorPrinterOperateHelper 实例与打印机进行交互，管理打印任务的数据发送过程。
     * @param operateHelper ixvodorPrinterOperateHelper 实例，用于与打印机交互和管理打印任务。
     */
    public OperateWDPrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        // The parent keeps the helper so its response parser can use it.
        super(operateHelper);
        this.operateHelper = operateHelper;
    }

    /**
     * 主动查询打印机设备状态
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // The frame is a fixed 6 bytes: lead byte, length 0x06 in byte 1 with 0x00 in byte 2,
        // command byte 0x10, action byte, checksum.
        byte[] cmdBytes = new byte[6];
        cmdBytes[0] = 0x66;
        cmdBytes[1] = 0x06;
        cmdBytes[2] = 0x00;
        cmdBytes[3] = 0x10;
        // Any state not listed, which is only search, falls to default and writes 0x00.
        switch (printTaskState) {
            case pause:
                cmdBytes[4] = 0x01;
                break;
            case restore:
                cmdBytes[4] = 0x02;
                break;
            case cancel:
                cmdBytes[4] = 0x03;
                break;
            default:
                cmdBytes[4] = 0x00;
        }
        // The checksum is computed over the whole array while byte 5 is still zero, and the result
        // is then stored in that last byte.
        cmdBytes[5] = operateHelper.getCheckNum(cmdBytes);

        // Returns the raw reply bytes unparsed. Every caller passes them to
        // parsingResponseByteArray and loops while the result is resend.
        return operateHelper.sendMessage(cmdBytes, 0, true, 10000);
    }

    /**
     * 查询打印机设备状态
     */
    private void operateShakeHandCommand() {
        // A local counter, so each call starts from 0. A non-zero reError in the first reply of a
        // call is therefore always reported once, even if the previous call had already reported
        // the same value.
        int senderrorcountb = 0;

        // An exit left by an earlier step ends the call at once, and run then stops the job.
        if (responseType == ResponseType.exit) {
            return;
        }
        // A no-reply from an earlier step is turned back into resend so the printer is queried
        // again rather than treated as failed.
        if (responseType == ResponseType.resnull) {
            responseType = ResponseType.resend;
        }
        // Keeps polling while the printer is busy, paused, in error or waiting. It ends on
        // success, exit, resnull or reprint, or on a stop request. A field value outside these
        // four on entry, such as success or reprint, skips the loop, so no query is sent.
        while (responseType == ResponseType.resend || responseType == ResponseType.pause
                || responseType == ResponseType.error || responseType == ResponseType.wait) {
            // Only leaves the loop; run checks the stop flag itself right after this method
            // returns.
            if (operateHelper.isStopPrintThread()) {
                //程序请求取消打印机操作
                break;
            }

            // The application asked to pause and the printer is not yet marked paused. The flag is
            // set first so this branch runs only once per pause request.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                //程序请求暂停打印机操作
                System.out.println(("程序请求暂停打印操作！"));
                operateHelper.setPrinterAutoPause(true);

                responseType = ResponseType.resend;
                // Resends the pause frame until the reply is anything other than resend; the final
                // value is then overwritten by the status query below.
                while (responseType == ResponseType.resend) {
                    byte[] recvBytes = operateShakeHand(PrintTaskState.pause);
                    ResponseResult responseResult = parsingResponseByteArray(recvBytes);
                    responseType = responseResult.responseType;
                }
            }

            // The mirror of the pause branch: the application cleared its pause flag while the
            // printer is still marked paused, so a restore frame is sent until it is no longer
            // answered with resend.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                //程序请求恢复打印机操作
                System.out.println(("程序请求恢复打印操作！"));
                operateHelper.setPrinterAutoPause(false);
                senderrorcountb = 0;

                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    byte[] recvBytes = operateShakeHand(PrintTaskState.restore);
                    ResponseResult responseResult = parsingResponseByteArray(recvBytes);
                    responseType = responseResult.responseType;
                }
            }

            // Each pass ends with a plain status query, and its result decides whether the outer
            // loop continues.
            byte[] recvBytes = operateShakeHand(PrintTaskState.search);
            ResponseResult responseResult = parsingResponseByteArray(recvBytes);
            responseType = responseResult.responseType;
            // An error reply marks the printer as paused, so a later success reply clears that
            // mark again.
            if (responseType == ResponseType.error) {
                //打印机错误代码请求暂停打印操作
                operateHelper.setPrinterAutoPause(true);
            }
            // The pause callback fires only when neither the application nor an earlier reply had
            // already paused, so a pause the printer starts itself is reported once.
            if (responseType == ResponseType.pause) {
                //打印机请求暂停打印操作
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println(("打印机请求暂停打印操作！"));
                    //触发事件：打印暂停
                    operateHelper.callbackPrinterOperateInterface(34);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // The resume callback fires only when both pause flags are set. In every success case
            // the automatic pause mark and the error counter are cleared.
            if (responseType == ResponseType.success) {
                //打印机请求恢复打印操作
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println(("打印机请求恢复打印操作！"));
                    //触发事件：打印继续
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                operateHelper.setPrinterAutoPause(false);
                senderrorcountb = 0;
            }
            // Reports only changes in reError. For example, replies with reError 5, 5, 0 give one
            // callback with 5 and then one progress refresh when it returns to 0.
            if (senderrorcountb != responseResult.reError) {
                senderrorcountb = responseResult.reError;
                // A non-zero error value is passed straight through as the callback code.
                if (senderrorcountb != 0) {
                    operateHelper.callbackPrinterOperateInterface(senderrorcountb);
                } else {
                    // When the error clears, the progress text is restored to the pausing or
                    // printing wording, depending on the application's pause flag.
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                }
            }
        }
    }

    /**
     * 取消打印
     */
    private void operateCancelCommand() {
        // Runs only while the helper reports a stop in progress; otherwise the call does nothing.
        if (!operateHelper.isStoppingPrintThread()) {
            return;
        }

        // Uses a local variable so the cancel exchange does not overwrite the shared responseType
        // field.
        ResponseType cancelResponseType = ResponseType.resend;
        while (cancelResponseType == ResponseType.resend) {
            byte[] recvBytes = operateShakeHand(PrintTaskState.cancel);
            ResponseResult responseResult = parsingResponseByteArray(recvBytes);
            cancelResponseType = responseResult.responseType;
        }
    }

    /**
     * 写入RFID数据
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidmatrixByteList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // Starts at 5 for the lead byte, two length bytes, command byte and checksum. Each block
        // adds 2 header bytes plus its data; for one 4-byte block the frame is 5 + 6 = 11 bytes.
        int cmdHeadlen = 5;
        ArrayList<byte[]> for1alist = new ArrayList<>();
        for (byte[] newline : rfidmatrixByteList) {
            // Each block is laid out as a location code, a data length, then the data bytes.
            cmdHeadlen += (1 + 1 + newline.length);
            byte[] rfidbytes = new byte[1 + 1 + newline.length];
            int b = 0;
            // Maps reserved, epc, tid and user to 0–3; b then serves again as the write index,
            // starting at 2.
            switch (rfidStorageLocation) {
                case reserved:
                    //reserved数据区
                    b = 0;
                    break;
                case epc:
                    //EPC数据区
                    b = 1;
                    break;
                case tid:
                    //TID数据区
                    b = 2;
                    break;
                case user:
                    //USER数据区
                    b = 3;
                    break;
            }
            rfidbytes[0] = (byte) b;
            // Only the low 8 bits of the length are kept, so a block of 256 bytes or more would
            // carry a wrapped length.
            rfidbytes[1] = (byte) (newline.length & 0xFF);
            b = 2;
            for (byte tmp : newline) {
                rfidbytes[b] = tmp;
                b++;
            }
            for1alist.add(rfidbytes);
        }

        // With the one 4-byte block above: index 0 lead, 1–2 length, 3 command, 4–9 the block, 10
        // checksum.
        byte[] cmdBytes = new byte[cmdHeadlen];
        cmdBytes[0] = 0x66;
        // Above 255 bytes, both bytes returned by the hex helpers are written into indexes 1 and 2
        // in reverse order. Otherwise index 1 takes the first byte and index 2 is zero.
        // operate1BCommand uses the same layout.
        if (cmdBytes.length > 255) {
            cmdBytes[1] = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(cmdBytes.length))[1];
            cmdBytes[2] = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(cmdBytes.length))[0];
        } else {
            cmdBytes[1] = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(cmdBytes.length))[0];
            cmdBytes[2] = 0x00;
        }
        // Command byte 0x1a marks the RFID write frame; blocks are copied from index 4 in list
        // order.
        cmdBytes[3] = 0x1a;
        int b = 4;
        for (byte[] newline : for1alist) {
            for (byte tmp : newline) {
                cmdBytes[b] = tmp;
                b++;
            }
        }
        // The checksum is computed while the last byte is still zero, as in operateShakeHand.
        cmdBytes[cmdHeadlen - 1] = operateHelper.getCheckNum(cmdBytes);


        // Sent with the two-argument sendMessage, unlike the status and print frames, which pass
        // true and 10000 as extra arguments.
        byte[] result = operateHelper.sendMessage(cmdBytes, 0);
        return result;
    }

    /**
     * 打印数据
     */
    private byte[] operate1BCommand(byte[] dotByteData, int bytCount, int bytHeight, int nytcnt) {
        int b;
        byte[] bytSend;
        // The header takes indexes 0–16 and the checksum one byte, so the length is data + 18. A
        // 100-byte block gives 118 bytes, with data at 17–116 and the checksum at 117.
        int length = dotByteData.length + 10 + 1 + 4 + 1 + 1 + 1;

        byte data1 = 0;
        // The low 5 bits hold darkness, masked to 0–31, and 0x1f is used when darkness is 0 or
        // less. For example, darkness 40 becomes 40 & 0x1f = 8.
        if (operateHelper.getDarkness() > 0) {
            data1 = (byte) (operateHelper.getDarkness()  & 0x1f);
        } else {
            data1 = (byte) 0x1f;
        }
        // The upper 3 bits hold the gap setting. A non-negative ddf gap forces 0x20; otherwise the
        // label clearance type picks it, and an unlisted type sets all three bits. Darkness 10
        // with blackmark gives 0x0A | 0x40 = 0x4A.
        if (operateHelper.getDdfGap() >= 0) {
            data1 = (byte) (data1 | 0x20);
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case ddf:
                    data1 = (byte) (data1 | 0x20);
                    break;
                case blackmark:
                    data1 = (byte) (data1 | 0x40);
                    break;
                case translucent:
                    break;
                default:
                    data1 = (byte) (data1 | 0xE0);
                    break;
            }
        }

        // Bits 0–2 hold the cut type, or 0x07 when it is negative. Bits 3–4 hold the save type
        // value shifted left by 3. Cut type 2 with save value 1 gives 0x02 | 0x08 = 0x0A.
        byte data2 = 0;
        if(operateHelper.getLabelCutType() >= 0){
            data2 = (byte) (operateHelper.getLabelCutType() & 0x07);
        } else {
            data2 = (byte) 0x07;
        }
        // 存储类型
        data2 = (byte) (data2 | ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18));

        // Hex conversions for the total copies of the job, the current copy number, the block
        // height and the scaled label length, written below as 2-byte fields.
        byte[] nArrayA = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        byte[] nArrayB = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        byte[] nArrayC = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(bytHeight));
        byte[] nArrayD = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(nytcnt));
        // Only the low byte of the remaining-block count is sent, and byte 16 is always zero.
        byte data3 = (byte) (bytCount & 0xFF);
        byte data4 = 0x00;
        bytSend = new byte[length];
        bytSend[0] = 0x66;
        // Same length layout as the RFID frame.
        if (bytSend.length > 255) {
            bytSend[1] = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(bytSend.length))[1];
            bytSend[2] = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(bytSend.length))[0];
        } else {
            bytSend[1] = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(bytSend.length))[0];
            bytSend[2] = 0x00;
        }
        bytSend[3] = 0x1B;
        bytSend[4] = data1;
        bytSend[5] = data2;
        // Bytes 6–7 carry the total number of copies (labels times copies per label), with the
        // same above-255 byte order as the length.
        if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) > 255) {
            bytSend[6] = nArrayA[1];
            bytSend[7] = nArrayA[0];
        } else {
            bytSend[6] = nArrayA[0];
            bytSend[7] = 0x00;
        }
        if (operateHelper.getCurrPrintNum() > 255) {
            bytSend[8] = nArrayB[1];
            bytSend[9] = nArrayB[0];
        } else {
            bytSend[8] = nArrayB[0];
            bytSend[9] = 0x00;
        }
        // Byte 10 is always 0x01; bytes 11–12 carry the scaled label length and bytes 13–14 the
        // block height.
        bytSend[10] = 0x01;
        if (nytcnt > 255) {
            bytSend[11] = nArrayD[1];
            bytSend[12] = nArrayD[0];
        } else {
            bytSend[11] = nArrayD[0];
            bytSend[12] = 0x00;
        }
        if (bytHeight > 255) {
            bytSend[13] = nArrayC[1];
            bytSend[14] = nArrayC[0];
        } else {
            bytSend[13] = nArrayC[0];
            bytSend[14] = 0x00;
        }
        bytSend[15] = data3;
        bytSend[16] = data4;
        // Dot data is copied from index 17 up to the byte before the checksum.
        b = 17;
        for (byte data : dotByteData) {
            bytSend[b] = data;
            b++;
        }
        // The checksum covers the frame with its last byte still zero.
        bytSend[length - 1] = operateHelper.getCheckNum(bytSend);

        // Returns the raw reply; run parses it and resends while the result is resend.
        byte[] result = operateHelper.sendMessage(bytSend, 0, true, 10000);
        return result;
    }

    @Override
    public void run() {
        // Any exception from the whole job ends in the single catch at the bottom, which reports
        // code 2.
        try {
            int connectCheckCount = 0;
            // Checks the connection up to 10 times, 100 ms apart, so about one second, before
            // reporting a connection failure.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    //程序请求取消打印操作
                    System.out.println(("程序请求取消打印操作！"));
                    //触发事件：取消打印
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                if (connectCheckCount >= 10) {
                    //打印机连接异常
                    System.out.println(("打印机连接异常！"));
                    //触发事件：打印失败
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                connectCheckCount += 1;

                try {
                    Thread.sleep(100); //休眠100毫秒
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Waits without a limit while a connection check is running; only a stop request ends
            // the wait early.
            while (operateHelper.isCheckingConnection()) {
                if (operateHelper.isStopPrintThread()) {
                    //程序请求取消打印操作
                    System.out.println(("程序请求取消打印操作！"));
                    //触发事件：取消打印
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                try {
                    Thread.sleep(10); //休眠10毫秒
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // If the helper reports the serial port busy, the job ends before any frame is sent.
            if (operateHelper.isSerialWorking()) {
                //打印机串口被占用
                System.out.println(("打印机串口被占用！"));
                //触发事件：串口被占用
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            // Blocks until the dot-array worker has queued at least one label and shows the
            // waiting text meanwhile.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (operateHelper.isStopPrintThread()) {
                    //程序请求取消打印操作
                    System.out.println(("程序请求取消打印操作！"));
                    //触发事件：取消打印
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";

                try {
                    Thread.sleep(5); //休眠5毫秒
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Sends restore frames until the printer answers with something other than resend.
            // Because the field starts at resend, at least one is always sent.
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    //程序请求取消打印操作
                    System.out.println(("程序请求取消打印操作！"));
                    //触发事件：取消打印
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                byte[] recvBytes = operateShakeHand(PrintTaskState.restore);
                ResponseResult responseResult = parsingResponseByteArray(recvBytes);
                responseType = responseResult.responseType;
            }

            // The progress button is refreshed with the current pause flag unless the helper hides
            // it.
            if(!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // p walks the label list and i counts copies from 1, so label p, copy i is copy number
            // printCounts * p + i of the whole job.
            for (int p = 0; p < operateHelper.getPrintListCount(); p++) {
                for (int i = 1; i <= operateHelper.getPrintCounts(); i++) {
                    // Waits through busy, pause, error and wait states before each copy is sent.
                    operateShakeHandCommand();
                    // An exit or no-reply after the status loop ends the job with the failure
                    // callback; exit is reported as the printer cancelling.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        if (responseType == ResponseType.resnull) {
                            //打印机无应答事件
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        //触发事件：打印失败
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    // The cancel frame is sent only if at least one copy has already been
                    // completed; before that, only the callback fires.
                    if (operateHelper.isStopPrintThread()) {
                        //程序请求取消打印操作
                        System.out.println(("程序请求取消打印操作！"));
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        //触发事件：取消打印
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // Resets the field so the status loop of the next copy starts by sending a
                    // query.
                    responseType = ResponseType.resend;
                    // With 3 copies per label, label p = 1, copy i = 2 becomes copy number 5.
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * p + i);

                    // On the last copy, when nothing is paused, the progress button is hidden.
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum()) <= 0
                            && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }

                    // Waits until the worker has at least one pending label and the head of the
                    // dot list is present. It fails if the worker thread has stopped, and stops if
                    // the application asks to.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                            || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {
                            //程序请求取消打印操作
                            System.out.println(("程序请求取消打印操作！"));
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            //触发事件：取消打印
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        // The worker thread ending while no data is ready cannot be recovered, so
                        // the job fails instead of waiting forever.
                        if(!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            //点阵生成线程已终止，异常退出
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            //触发事件：打印失败
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";

                        try {
                            Thread.sleep(5); //休眠5毫秒
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // An RFID printer counts a pending RFID string as content even without dot
                    // data; other printers need a dot list.
                    boolean isPrintContent = operateHelper.isRFIDPrinter()
                            ? (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0
                                ? true
                                : (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0
                                    ? true
                                    : false))
                            : (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0
                                ? true
                                : false);
                    if (!isPrintContent) {
                        //无打印内容
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }
                        //触发事件：打印失败
                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    } else {
                        System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");

                        if (operateHelper.isPausePrintThread()) {
                            ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                            ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                        } else {
                            ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                            ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                        }
                        ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                        ixvodorPrinterAsyncProgress.showIntro = "";

                        // Only the head entries of the RFID lists are used; they are removed
                        // together with the dot data after all copies of the label.
                        String rfidstring = "";
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                            rfidstring = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                        }
                        if (!rfidstring.isEmpty()) {
                            // Defaults to the EPC area and to single-byte storage when the worker
                            // supplied no setting.
                            ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                                rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                            }

                            // rfid存储类型：单字节
                            ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                                rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                            }

                            // Double-byte content must be a hex string; anything else fails the
                            // job with code 41.
                            if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                                if (!rfidstring.matches("^[A-Fa-f0-9]+$")) {
                                    //RFID内容不符合双字节类型存储规则
                                    System.out.println("RFID内容（" + rfidstring + "），不符合双字节类型存储规则！");
                                    if (operateHelper.getSendPrintNum() > 0) {
                                        operateCancelCommand();
                                    }
                                    //触发事件：RFID格式有误
                                    operateHelper.callbackPrinterOperateInterface(41);
                                    return;
                                }

                                // An odd number of hex digits gets a trailing 0, so "ABC" becomes
                                // "ABC0" and gives two bytes.
                                if (rfidstring.length() % 2 != 0) {
                                    rfidstring = rfidstring + "0";
                                }
                            }

                            byte[] rfidbytes = null;
                            // Double-byte mode joins each pair of hex characters into one byte.
                            if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                                // 双字节
                                rfidbytes = new byte[rfidstring.length() / 2];
                                for (int t = 0; t < rfidstring.length(); t += 2) {
                                    char first = rfidstring.charAt(t);
                                    char second = rfidstring.charAt(t + 1);
                                    int pos = t / 2;
                                    rfidbytes[pos] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(first, second);
                                }
                            } else {
                                // 单字节
                                rfidstring = ixvodorPrinterByteHelper.toHexString(rfidstring);
                                // Single-byte mode converts the text to a hex string, cuts it to
                                // 256 characters, then to bytes. Empty text leaves rfidbytes null,
                                // so no RFID frame is sent.
                                if (!rfidstring.isEmpty()) {
                                    if (rfidstring.length() > 256) {
                                        rfidstring = rfidstring.substring(0, 256);
                                    }
                                    rfidbytes = ixvodorPrinterByteHelper.HexString2Bytes(rfidstring);
                                }
                            }

                            if (rfidbytes != null) {
                                // An odd byte count gets one 0x00 added at the end; 3 bytes become
                                // 4.
                                if (rfidbytes.length % 2 != 0) {
                                    //注意：芯片数据必须按照2个字节一组写入！
                                    byte[] newByte = new byte[rfidbytes.length + 1];
                                    System.arraycopy(rfidbytes, 0, newByte, 0, rfidbytes.length);
                                    newByte[newByte.length - 1] = 0x00;
                                    rfidbytes = newByte;
                                }

                                ArrayList<byte[]> rfidmatrixByteList = new ArrayList<>();
                                rfidmatrixByteList.add(rfidbytes);

                                // Resends the RFID frame until the reply is not resend.
                                responseType = ResponseType.resend;
                                while (responseType == ResponseType.resend) {
                                    byte[] recvBytes = operate1ACommand(rfidmatrixByteList, rfidStorageLocation);
                                    ResponseResult responseResult = parsingResponseByteArray(recvBytes);
                                    responseType = responseResult.responseType;
                                }

                                // On no-reply, error or reprint, i is decremented before continue,
                                // so the loop's i++ retries the same copy from the status poll.
                                if (responseType == ResponseType.resnull || responseType == ResponseType.error
                                    || responseType == ResponseType.reprint) {
                                    i--;
                                    //打印机无应答，或报错，或数据传输有问题，终止打印循环，重新打印
                                    continue;
                                }
                                // Reset so the dot-block loop below starts by sending.
                                responseType = ResponseType.resend;
                            }
                        }

                        // Always the head of the dot list, because the head is removed after each
                        // label, while the rectangle list below is indexed by p.
                        ArrayList<ixvodorPrinterByteArrayHelper> dotArrayObjectList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                        if (dotArrayObjectList != null && dotArrayObjectList.size() > 0) {
                            boolean bytExit = false;
                            // bytExit records an exit reply during the blocks; the copy still
                            // finishes before the job is cancelled.
                            float verticaltrue = CreateWDDotArray.verticalScale;

                            // The rectangle is read as an int array; for directions 0 and 2 index
                            // 1 is used, otherwise index 0. The value is scaled by verticalScale
                            // and passed through MathFloat.
                            Object object = operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(p);
                            int nytcnt = 0;
                            if(operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2){
                                nytcnt = ((int[]) object)[1];
                                nytcnt = ixvodorPrinterManager.getInstance().MathFloat((float) verticaltrue * nytcnt);
                            } else {
                                nytcnt = ((int[]) object)[0];
                                nytcnt = ixvodorPrinterManager.getInstance().MathFloat((float) verticaltrue * nytcnt);
                            }
                            // Sends the label's blocks in order, each as one 0x1B frame.
                            for (int x = 0; x < dotArrayObjectList.size(); x++) {
                                ixvodorPrinterByteArrayHelper byteArrayHelper = dotArrayObjectList.get(x);

                                // The number of blocks still to follow; for 3 blocks the frames
                                // carry 2, 1 and 0.
                                byte[] dotByteData = byteArrayHelper.getByteArray();
                                //之后还剩余的点阵块数
                                int bytCount = dotArrayObjectList.size() - x - 1;

                                int bytHeight = byteArrayHelper.getHeight();

                                // Resends the block until the reply is not resend.
                                responseType = ResponseType.resend;
                                while (responseType == ResponseType.resend) {
                                    byte[] result = operate1BCommand(dotByteData, bytCount, bytHeight, nytcnt);
                                    ResponseResult responseResult = parsingResponseByteArray(result);
                                    responseType = responseResult.responseType;
                                }

                                // While the printer reports wait, status queries are sent instead
                                // of the block. A resend reply is mapped back to wait, so polling
                                // continues rather than the block being sent again.
                                while (responseType == ResponseType.wait) {
                                    byte[] recvBytes = operateShakeHand(PrintTaskState.search);
                                    ResponseResult responseResult = parsingResponseByteArray(recvBytes);
                                    responseType = responseResult.responseType;
                                    if (responseType == ResponseType.resend) {
                                        responseType = ResponseType.wait;
                                    }
                                }

                                // Exit does not stop the block loop; the remaining blocks are
                                // still sent and bytExit is checked after the copy.
                                if (responseType == ResponseType.exit) {
                                    bytExit = true;
                                }

                                // On no-reply, error or reprint the block loop stops, and i is
                                // decremented so the same copy is resent from its first block.
                                if (responseType == ResponseType.resnull || responseType == ResponseType.error
                                        || responseType == ResponseType.reprint) {
                                    i--;
                                    //打印机无应答，或报错，或数据传输有问题，终止打印循环，重新打印
                                    break;
                                }
                                // Reset so the next block is sent at least once.
                                responseType = ResponseType.resend;

                            }

                            // Repeats the failure check outside the block loop so the retry skips
                            // the completion count and callback.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error
                                    || responseType == ResponseType.reprint) {
                                //打印机无应答，或报错，或数据传输有问题，终止打印循环，重新打印
                                continue;
                            } else {
                                // Records the copy as sent using the same formula as currPrintNum,
                                // then reports completion of one copy.
                                operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * p + i);

                                System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");

                                //触发事件：1张打印完成
                                operateHelper.callbackPrinterOperateInterface(999);

                                // Cancels the rest only if copies remain; an exit on the job's
                                // last copy still counts as success.
                                if (bytExit) {
                                    if (operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount() * operateHelper.getPrintCounts())) {
                                        //打印机请求取消打印操作
                                        System.out.println("打印机请求取消打印操作！");
                                        operateCancelCommand();
                                        //触发事件：打印失败
                                        operateHelper.callbackPrinterOperateInterface(-1);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }//for子循环

                //当前标签打印完成，移除已打印的数据
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // One label's copies are done, so the head of each worker queue is removed.
                    // This keeps index 0 pointing at the next label's data.
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }

                // Decrements the worker's pending count; the wait loop above blocks when it
                // reaches 0.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);

            }//for父循环

            //触发事件：全部打印完成
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception e) {
            // The exception message is printed, then the failure callback with code 2 fires; no
            // cancel frame is sent on this path.
            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());
            //触发事件：打印失败
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
