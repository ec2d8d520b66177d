/*
 * Runs one print job: run waits for the connection, the serial port and rendered label data, then,
 * for each label and each copy, checks printer state with a handshake, optionally writes RFID
 * data, and sends the label image in blocks. Each command is a byte frame with a checksum from
 * operateHelper, and the inherited parsingResponseByteArray turns the reply into a ResponseType.
 * The responseType field carries that outcome between methods, and every send loop repeats while
 * it reads resend. Progress text goes to the static fields of ixvodorPrinterAsyncProgress, and
 * each outcome is reported through operateHelper.callbackPrinterOperateInterface with a numeric
 * code.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 打印机具体操作管理
 *
 */
class OperateH51PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable{

    /**
     * 打印任务状态枚举类
     */
    private enum PrintTaskState
    {
        /**
         * Each constant picks the sub-code that operateShakeHand writes at index 4: search 0x00,
         * pause 0x01, restore 0x02, cancel 0x03.
         */
        search,
        pause,
        restore,
        cancel
    }

    /**
     * The same helper passed to the superclass; it supplies job settings, pause and stop flags,
     * counters, the send channel and the dot array producer polled by run.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Result of the last parsed reply, shared by run and operateShakeHandCommand; starting at
     * resend makes run's first restore loop send at least once.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateH51PrinterRunnable(ixvodorPrinterOperateHelper oHelper)
    {
        super(oHelper);
        operateHelper = oHelper;
    }

    /**
     * 发送握手指令，检测打印机状态
     */
    private byte[] operateShakeHand(PrintTaskState taskState)
    {
        // Fixed six-byte frame: header byte, 0x06 in the length slot, zero high length byte,
        // command byte 0x10, sub-code, then checksum.
        byte[] printCmd = new byte[6];
        printCmd[0] = (byte)0x66;
        printCmd[1] = (byte)0x06;
        printCmd[2] = (byte)0x00;
        printCmd[3] = (byte)0x10;
        switch (taskState) {
            case pause:
                printCmd[4] = (byte)0x01;
                break;
            case cancel:
                printCmd[4] = (byte)0x03;
                break;
            case restore:
                printCmd[4] = (byte)0x02;
                break;
            case search:
            default:
                printCmd[4] = (byte)0x00;
                break;
        }
        // The checksum is computed while slot 5 is still zero and is then stored in that slot.
        printCmd[5] = operateHelper.getCheckNum(printCmd);
        // Returns the raw reply bytes; every caller passes them straight to
        // parsingResponseByteArray.
        return operateHelper.sendMessage(printCmd, 0, true, 10000);
    }

    /**
     * 查询打印机状态
     */
    private void operateShakeHandCommand()
    {
        // Once a reply has set exit, the method sends nothing more, so the caller's exit check
        // after it still sees exit.
        if (responseType == ResponseType.exit)
            return;

        int reError = 0;

        // A resnull left from an earlier step is turned back into resend so the polling loop below
        // runs at least once.
        if (responseType == ResponseType.resnull)
            responseType = ResponseType.resend;

        // Keeps polling while the printer answers resend, pause, error or wait; success, exit,
        // resnull or any other result ends the loop and stays in responseType for run to check.
        while ((responseType == ResponseType.resend
                || responseType == ResponseType.pause
                || responseType == ResponseType.error
                || responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread()) {
            // The app has asked to pause but the printer has not yet been told; the auto-pause
            // flag is set first so this branch runs once per request.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause())
            {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                // Repeats the pause command until the parsed reply is anything but resend; the
                // result is then overwritten by the search handshake below.
                while (responseType == ResponseType.resend) {
                    //发送暂停指令
                    ResponseResult result = parsingResponseByteArray(operateShakeHand(PrintTaskState.pause));
                    responseType = result.responseType;
                }
            }
            // The app has cleared its pause request while the printer is still marked paused, so a
            // restore command is sent until the reply is no longer resend.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause())
            {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    //发送恢复指令
                    ResponseResult result = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                    responseType = result.responseType;
                }
                // Resetting the local error code lets an error that is still present after
                // resuming be reported again.
                reError = 0;
            }
            //发送握手操作检测打印机状态
            ResponseResult result = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
            responseType = result.responseType;
            // An error reply marks the printer as paused, so a later success with the app's pause
            // flag set reports code 36.
            if (responseType == ResponseType.error)
                operateHelper.setPrinterAutoPause(true);
            // Code 34 goes out only when neither the app nor an earlier reply had paused, so a
            // pause started by the app is not echoed back as a printer pause.
            if (responseType == ResponseType.pause) {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(34);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // On success, code 36 is reported only if both the app's pause flag and the auto-pause
            // flag were set, then both the auto-pause flag and the local error are cleared.
            if (responseType == ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }

            // Reports only changes in the error code: a new nonzero code is passed to the
            // callback, and a change back to zero restores the progress title and message.
            if (reError != result.reError)
            {
                reError = result.reError;
                if (reError != 0)
                    operateHelper.callbackPrinterOperateInterface(reError);
                else
                {
                    // With the app paused the progress shows the pausing title and printed
                    // message; otherwise the printing title and preprint message.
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
     * 打印任务取消指令
     */
    private void operateCancelCommand()
    {
        // Sends a cancel only while the helper reports the print thread is stopping; otherwise it
        // returns without sending.
        if (!operateHelper.isStoppingPrintThread())
            return;

        ResponseType cancelResponse = ResponseType.resend;

        // Repeats the cancel command until the reply is anything but resend; the result is not
        // stored in responseType.
        while (cancelResponse == ResponseType.resend) {
            //发送取消指令
            ResponseResult result = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel));
            cancelResponse = result.responseType;
        }
    }

    /**
     * 打印RFID操作
     * @param byteArrayList     数据列表
     * @param location          数据存储区
     */
    private byte[] operate1ACommand(ArrayList<byte[]> byteArrayList, ixvodorPrinterOperateAPI.RFIDStorageLocation location)
    {
        //16进制命令转换列表
        ArrayList<byte[]> hexStrArr = new ArrayList<byte[]>();
        String hexStr;
        // Four header bytes plus one checksum byte; each payload then adds a location byte, a
        // length byte and its data, so one 12-byte payload gives 5 + 14 = 19.
        int printCmdLength = 5;
        byte[] bcc;
        for (byte[] bytes : byteArrayList)
        {
            printCmdLength += (2 + bytes.length);
            bcc = new byte[(2 + bytes.length)];

            // The storage location becomes the first byte of each entry: epc 0x01, tid 0x02, user
            // 0x03, reserved 0x00.
            switch (location)
            {
                case epc:
                    bcc[0] = 0x01;
                    break;
                case tid:
                    bcc[0] = 0x02;
                    break;
                case user:
                    bcc[0] = 0x03;
                    break;
                case reserved:
                    bcc[0] = 0x00;
                    break;
            }
            // Only the low eight bits of the payload length are kept, so this field cannot express
            // lengths above 255.
            bcc[1] = (byte)(bytes.length & 0xFF);
            int index = 2;
            for (byte b : bytes)
            {
                bcc[index] = b;
                index++;
            }
            hexStrArr.add(bcc);
        }
        // Frame layout: header at 0, total length in 1 and 2, command byte 0x1A at 3, entries from
        // index 4, checksum in the last slot.
        byte[] printCmd = new byte[printCmdLength];
        printCmd[0] = (byte)0x66;
        hexStr = ixvodorPrinterByteHelper.Integer2HexString(printCmdLength);
        bcc = ixvodorPrinterByteHelper.HexString2Bytes(hexStr);
        // Above 255 the two bytes from HexString2Bytes are stored swapped, bcc[1] then bcc[0];
        // otherwise the single leading byte goes in slot 1 and slot 2 is zero.
        if (printCmdLength > 255)
        {
            printCmd[1] = bcc[1];
            printCmd[2] = bcc[0];
        }
        else
        {
            printCmd[1] = bcc[0];
            printCmd[2] = 0;
        }
        printCmd[3] = (byte)0x1A;
        int index = 4;
        for (byte[] strArr : hexStrArr)
        {
            for (byte b : strArr)
            {
                printCmd[index] = b;
                index++;
            }
        }
        // As in the other builders, the checksum is taken while the last slot is still zero.
        printCmd[printCmdLength - 1] = operateHelper.getCheckNum(printCmd);
        // Sent with the two-argument sendMessage, unlike the image and handshake frames, which
        // pass true and 10000.
        return operateHelper.sendMessage(printCmd, 0);
    }

    /**
     * 打印图像数据操作
     * @param pictureData       图像数据
     * @param countDown         计数器（最后一块数据此值为0）
     * @param blockHeight       数据块高度
     * @param x              标签高度
     */
    private byte[] operate1BCommand(byte[] pictureData, int countDown, int blockHeight, int x)
    {
        byte[] bcc;
        String hexStr;
        int copyFromIndex = 17;
        // Seventeen header bytes, the image block and one checksum byte, so a 1000-byte block
        // gives 18 + 1000 = 1018, which takes the two-byte length path.
        int printCmdLength = 5 + 2 + 5 + 4 + 1 + pictureData.length + 1;
        byte[] printCmd = new byte[printCmdLength];
        printCmd[0] = (byte)0x66;
        hexStr = ixvodorPrinterByteHelper.Integer2HexString(printCmdLength);
        bcc = ixvodorPrinterByteHelper.HexString2Bytes(hexStr);
        if (printCmdLength > 255)
        {
            printCmd[1] = bcc[1];
            printCmd[2] = bcc[0];
        }
        else
        {
            printCmd[1] = bcc[0];
            printCmd[2] = 0;
        }
        printCmd[3] = (byte)0x1B;
        // Positive darkness keeps its low five bits (for example 40 becomes 8); zero or negative
        // falls back to 0x1F.
        int tonerLevel = operateHelper.getDarkness();
        if (tonerLevel > 0)
            tonerLevel = tonerLevel & 0x1F;
        else
            tonerLevel = 0x1F;
        // With a negative gap the clearance type sets the top bits of byte 4 (translucent none,
        // ddf 0x20, blackmark 0x40, others 0xE0); with any gap of zero or more, 0x20 is always
        // used.
        if (operateHelper.getDdfGap() < 0)
        {
            switch (operateHelper.getLabelClearanceType()) {
                case translucent:
                    printCmd[4] = (byte) tonerLevel;
                    break;
                case ddf:
                    printCmd[4] = (byte) (tonerLevel | 0x20);
                    break;
                case blackmark:
                    printCmd[4] = (byte) (tonerLevel | 0x40);
                    break;
                default:
                    printCmd[4] = (byte) (tonerLevel | 0xE0);
                    break;
            }
        }
        else
            printCmd[4] = (byte)(tonerLevel | 0x20);
        // A negative cut type becomes 7; otherwise only its low three bits are kept.
        int x4 = operateHelper.getLabelCutType();
        int svType = operateHelper.getLabelSaveType().getValue();
        if (x4 >= 0)
            x4 = x4 & 7;
        else
            x4 = 7;
        // Save type goes in bits 3 and 4 and cut type in bits 0 to 2, so save type 1 with cut type
        // 2 gives 0x08 | 0x02 = 0x0A.
        printCmd[5] = (byte)((svType << 3 & 0X18) | x4);
        // Slots 6 and 7 carry the job's total copies, list count times copies per label, in the
        // same swapped two-byte form as the length.
        hexStr = ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts());
        bcc = ixvodorPrinterByteHelper.HexString2Bytes(hexStr);
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255)
        {
            printCmd[6] = bcc[1];
            printCmd[7] = bcc[0];
        }
        else
        {
            printCmd[6] = bcc[0];
            printCmd[7] = 0;
        }
        // Slots 8 and 9 carry the number of the copy being printed, which run sets before building
        // this frame.
        hexStr = ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum());
        bcc = ixvodorPrinterByteHelper.HexString2Bytes(hexStr);
        if (operateHelper.getCurrPrintNum() > 255)
        {
            printCmd[8] = bcc[1];
            printCmd[9] = bcc[0];
        }
        else
        {
            printCmd[8] = bcc[0];
            printCmd[9] = 0;
        }
        printCmd[10] = 1;
        // Slots 11 and 12 carry x, computed by run from the label rectangle and the vertical
        // scale.
        hexStr = ixvodorPrinterByteHelper.Integer2HexString(x);
        bcc = ixvodorPrinterByteHelper.HexString2Bytes(hexStr);
        if (x > 255)
        {
            printCmd[11] = bcc[1];
            printCmd[12] = bcc[0];
        }
        else
        {
            printCmd[11] = bcc[0];
            printCmd[12] = 0;
        }
        hexStr = ixvodorPrinterByteHelper.Integer2HexString(blockHeight);
        bcc = ixvodorPrinterByteHelper.HexString2Bytes(hexStr);
        if (blockHeight > 255)
        {
            printCmd[13] = bcc[1];
            printCmd[14] = bcc[0];
        }
        else
        {
            printCmd[13] = bcc[0];
            printCmd[14] = 0;
        }
        // Counts down to zero on the last block; only the low eight bits are sent, so a countdown
        // of 256 would be sent as 0.
        printCmd[15] = (byte)(countDown & 0xFF);
        printCmd[16] = (byte)0;
        // Image bytes start right after the seventeen header bytes and fill up to the checksum
        // slot.
        for (byte b : pictureData)
        {
            printCmd[copyFromIndex] = b;
            copyFromIndex++;
        }
        printCmd[printCmdLength - 1] = operateHelper.getCheckNum(printCmd);
        return operateHelper.sendMessage(printCmd, 0, true, 10000);
    }

    @Override
    public void run() {
        try
        {
            // Polls the connection up to ten times, 100 ms apart, so about one second passes
            // before code 23 is reported.
            int wait = 0;
            while (!operateHelper.isConnected())
            {
                if (operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (wait >= 10)
                {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                wait++;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Waits in 10 ms steps while a connection check is running; only a stop request ends
            // this wait early.
            while (operateHelper.isCheckingConnection())
            {
                if (operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stops with code 40 if the serial port is already in use, before any command is sent.
            if (operateHelper.isSerialWorking())
            {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            // Blocks until the dot array producer has at least one label ready, showing waiting
            // text meanwhile.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0)
            {
                if (operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Sends a restore command until the reply is no longer resend, and whatever comes back
            // stays in responseType for the first handshake.
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread())
                {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //发送恢复指令
                ResponseResult result = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                responseType = result.responseType;
            }

            // Shows the progress button in its paused or running state unless the helper hides it.
            if (!operateHelper.isHiddenPrintButton())
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());

            // i walks the labels and j counts copies of each from 1; the current label's data is
            // always read at index 0 of the producer's lists and removed after its last copy.
            for (int i = 0; i < operateHelper.getPrintListCount(); i++)
            {
                for (int j = 1; j <= operateHelper.getPrintCounts(); j++)
                {
                    // Waits out pause, error and wait states before each copy, so pausing takes
                    // effect between copies.
                    operateShakeHandCommand();
                    // exit or resnull after the handshake aborts the job with code -1; no cancel
                    // command is sent here.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull)
                    {
                        if (responseType == ResponseType.resnull)
                            System.out.println("打印机无应答！");
                        else
                            System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    // A stop request sends a cancel only if at least one copy has been sent, then
                    // reports 777.
                    if (operateHelper.isStopPrintThread())
                    {
                        System.out.println("程序请求取消打印操作！");
                        if (operateHelper.getSendPrintNum() > 0)
                            operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Reset so each send loop below sends at least once.
                    responseType = ResponseType.resend;
                    // Copies are numbered across the whole job, so with 3 copies per label, label
                    // index 1 copy 2 is number 3 * 1 + 2 = 5.
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * i + j);
                    // Hides the progress button on the last copy unless a pause is in effect,
                    // since there is nothing left to pause.
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum() <= 0
                            && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread())
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    // Waits until the producer has both a nonzero wait count and rendered data,
                    // and aborts with -1 if the producer thread has stopped running.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                            || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0)
                    {
                        if (operateHelper.isStopPrintThread())
                        {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0)
                                operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning())
                        {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0)
                                operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // For RFID printers a label counts as having content if it has RFID text or
                    // image data; otherwise only image data counts, and with none the job ends
                    // with code 14.
                    boolean is1A;
                    if (operateHelper.isRFIDPrinter())
                        is1A = !(operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0
                                && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0);
                    else
                        is1A = !(operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0);
                    if (!is1A)
                    {
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0)
                            operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }

                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() +"张，开始======");
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    // Only the first queued RFID string is used, and an empty string skips the
                    // RFID write.
                    String printContent = operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0 ? operateHelper.getDotArrayThreadClass().getRfidStringList().get(0) : "";
                    if (!printContent.isEmpty())
                    {
                        // Location and byte type fall back to epc and single_byte when their lists
                        // are empty.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation location = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                            location = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        ixvodorPrinterOperateAPI.RFIDStorageByteType byteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                            byteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        byte[] stringBytes = null;
                        // Double-byte content must be hexadecimal digits only; otherwise the job
                        // ends with code 41, after a cancel if any copy was sent.
                        if (byteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte)
                        {
                            Pattern pattern = Pattern.compile("^[A-Fa-f0-9]+$");
                            Matcher matcher = pattern.matcher(printContent);

                            if (!matcher.matches())
                            {
                                System.out.println("RFID内容（" + printContent + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0)
                                    operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(41);
                                return;
                            }
                            // An odd number of digits gets a trailing 0, so "ABC" becomes "ABC0"
                            // and yields two bytes.
                            if (printContent.length() % 2 != 0)
                                printContent += "0";
                        }
                        // Each pair of hex digits is combined into one byte by
                        // HexStringUnite2Bytes.
                        if (byteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte)
                        {
                            stringBytes = new byte[(printContent.length()/2)];
                            char c1, c2;
                            for (int q = 0; q < printContent.length(); q+=2)
                            {
                                c1 = printContent.charAt(q);
                                c2 = printContent.charAt(q + 1);
                                stringBytes[q / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(c1, c2);
                            }
                        }
                        else
                        {
                            // Single-byte content is turned into a hex string, cut to at most 256
                            // characters, and then converted to bytes.
                            String printContent_HexStr = ixvodorPrinterByteHelper.toHexString(printContent);
                            if (!printContent_HexStr.isEmpty())
                            {
                                if (printContent_HexStr.length() > 256)
                                    printContent_HexStr = printContent_HexStr.substring(0, 256);
                                stringBytes = ixvodorPrinterByteHelper.HexString2Bytes(printContent_HexStr);
                            }
                        }

                        if (stringBytes != null)
                        {
                            // An odd byte count is padded with one zero byte so the payload length
                            // is always even.
                            if (stringBytes.length % 2 != 0)
                            {
                                byte[] tempBytes = new byte[(stringBytes.length + 1)];
                                System.arraycopy(stringBytes, 0, tempBytes, 0, stringBytes.length);
                                tempBytes[(tempBytes.length - 1)] = 0;
                                stringBytes = tempBytes;
                            }
                            ArrayList<byte[]> arr1A = new ArrayList<>();
                            arr1A.add(stringBytes);
                            // Sends the RFID write until the reply is anything but resend.
                            while (responseType == ResponseType.resend) {
                                byte[] printCmd = operate1ACommand(arr1A, location);
                                ResponseResult result = parsingResponseByteArray(printCmd);
                                responseType = result.responseType;
                            }
                            //如果 RFID 标签写入失败，则本张标签不打印
                            if (responseType == ResponseType.resnull
                                    || responseType == ResponseType.error
                                    || responseType == ResponseType.reprint)
                            {
                                // Decrementing j before continue makes the loop retry the same
                                // copy, so a failed RFID write does not use up a copy.
                                j--;
                                continue;
                            }
                            // Clears the RFID result so the image send loop below runs.
                            responseType = ResponseType.resend;
                        }
                    }
                    // An empty or null block list skips this copy without counting it as sent.
                    ArrayList<ixvodorPrinterByteArrayHelper> dotArr = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (dotArr == null || dotArr.size() <= 0)
                        continue;
                    // Print direction 0 or 2 takes element 1 of this label's rectangle, any other
                    // direction takes element 0; the value is multiplied by the vertical scale and
                    // passed through MathFloat.
                    float shiftRatio = CreateH51DotArray.verticalScale;
                    int x = operateHelper.getPrintDirect() != 0 && operateHelper.getPrintDirect() != 2
                            ? ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[0] * shiftRatio)
                            : ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[1] * shiftRatio);
                    boolean isExit = false;
                    for (int q = 0; q < dotArr.size(); q++) {
                        ixvodorPrinterByteArrayHelper helper = dotArr.get(q);
                        // Countdown for this block: with three blocks the values sent are 2, 1 and
                        // 0.
                        int CD = dotArr.size() - q - 1;
                        // Resends the same block until the reply is no longer resend.
                        while (responseType == ResponseType.resend) {
                            byte[] printCmd = operate1BCommand(helper.getByteArray(), CD, helper.getHeight(), x);
                            ResponseResult result = parsingResponseByteArray(printCmd);
                            responseType = result.responseType;
                        }
                        // While the printer answers wait, the status is queried with a search
                        // handshake; resend replies are held as wait so polling goes on.
                        while (responseType == ResponseType.wait)
                        {
                            responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.search)).responseType;
                            if (responseType == ResponseType.resend)
                                responseType = ResponseType.wait;
                        }
                        // exit does not stop the block loop; the rest of the label is still sent
                        // and the job is cancelled after this copy is counted.
                        if (responseType == ResponseType.exit)
                            isExit = true;
                        // resnull, error and reprint stop sending further blocks of this copy.
                        if (responseType == ResponseType.resnull
                                || responseType == ResponseType.error
                                || responseType == ResponseType.reprint)
                            break;
                        responseType = ResponseType.resend;
                    }
                    //如果标签打印失败，则本张标签不计算打印数量
                    if (responseType == ResponseType.resnull
                            || responseType == ResponseType.error
                            || responseType == ResponseType.reprint)
                    {
                        // Same retry as for RFID: the copy is sent again from its first block and
                        // is not counted.
                        j--;
                        continue;
                    }
                    // Records the copy as sent, using the same numbering as the current copy
                    // number, then reports 999.
                    operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * i + j);
                    System.out.println("======打印第" + operateHelper.getSendPrintNum() +"张，结束======");
                    operateHelper.callbackPrinterOperateInterface(999);
                    // An exit seen during the blocks cancels the job with -1 unless this copy was
                    // the last of the job.
                    if (isExit && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts())
                    {
                        System.out.println("打印机请求取消打印操作！");
                        operateCancelCommand();
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                }
                // Drops this label's data from the front of every producer list so index 0 points
                // at the next label, and lowers the producer's wait count by one.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            // Code 0 is reported only after every copy of every label has been sent.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception e)
        {
            // Any exception thrown during the job ends it with code 2.
            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }

}
