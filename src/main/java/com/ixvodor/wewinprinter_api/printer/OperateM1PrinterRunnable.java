/*
 * Runs one whole print job as a Runnable. It waits for the printer connection and for rendered
 * label data from the dot-array producer thread, then sends a restore handshake. For each record
 * and each copy it then polls the printer's state, optionally writes an RFID payload and streams
 * the label's dot rows. Every exchange builds a frame of 0x66, a two-byte length, a command byte,
 * its fields and a trailing checksum, sends it through operateHelper, and feeds the reply to
 * parsingResponseByteArray. The responseType field carries the last parsed reply between methods,
 * and most sends repeat while it is resend. Progress goes out through numbered callbacks and the
 * static text fields of ixvodorPrinterAsyncProgress, and finished records are removed from the
 * producer's shared lists.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/// 010F：操作M1打印机运行类<br>
class OperateM1PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    //region 变量
    private ixvodorPrinterOperateHelper operateHelper;//操作打印机的帮助类
    /**
     * Last parsed printer reply, shared by run, operateShakeHandCommand and the send loops.
     * Starting at resend makes the first restore-handshake loop in run execute at least once, and
     * the code resets it to resend before each send loop so that loop runs.
     */
    private ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;//从打印机解析到的相应类型

    //endregion

    //region 初始化操作M1打印机协议数据的类<br>
    /// 010F：初始化操作M1打印机协议数据的类<br>
    ///（operateHelper：使用的操作打印机信息帮助类）<br>
    public OperateM1PrinterRunnable(ixvodorPrinterOperateHelper _operateHelper) {
        // The superclass receives the same helper, and this class keeps its own reference for
        // building and sending frames.
        super(_operateHelper);

        this.operateHelper = _operateHelper;
    }
    //endregion

    //region 操作打印握手命令<br>
    /// 0110：操作打印握手命令<br>
    ///（taskState：不同的打印任务指令）<br>
    private byte[] operateShakeHand(PrintTaskState taskState) {
        // Fixed six-byte handshake frame: header 0x66, length 6 in bytes 1-2, command 0x10 in byte
        // 3, task code in byte 4 and checksum in byte 5.
        byte[] sendByteArray = new byte[6];
        sendByteArray[0] = (byte) 0x66;
        sendByteArray[1] = (byte) 0x06;
        sendByteArray[2] = (byte) 0x00;
        sendByteArray[3] = (byte) 0x10;

        // Search sends 0, pause 1, restore 2 and cancel 3; each constant of PrintTaskState has a
        // case, so byte 4 is always set.
        switch (taskState) {
            case search:
                sendByteArray[4] = (byte) 0x00;
                break;
            case pause:
                sendByteArray[4] = (byte) 0x01;
                break;
            case restore:
                sendByteArray[4] = (byte) 0x02;
                break;
            case cancel:
                sendByteArray[4] = (byte) 0x03;
                break;
        }

        // The checksum is computed while byte 5 is still zero and is then stored into it.
        sendByteArray[5] = operateHelper.getCheckNum(sendByteArray);//校验码

        // Returns the raw reply bytes; every caller in this class passes them straight to
        // parsingResponseByteArray.
        return operateHelper.sendMessage(sendByteArray, 0, true, 10000);
    }

    /// 0111：不同的打印任务指令的枚举
    private enum PrintTaskState {
        /**
         * The wire values come from the explicit switch in operateShakeHand, not from ordinal(),
         * so reordering these constants leaves the frames unchanged.
         */
        search, pause, restore, cancel,
    }
    //endregion

    //region 持续操作打印握手命令的方法<br>
    /// 0112：持续操作打印握手命令的方法
    private void operateShakeHandCommand() {
        // An exit reply already received is left untouched, so the caller's check after this
        // method sees it and ends the job.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
            return;
        }
        // A missing reply from an earlier step is turned back into resend, so the polling loop
        // below runs instead of being skipped.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        }
        // Last error code passed to the callback. The loop uses it so that an error the printer
        // repeats on consecutive polls is reported once, not on every poll.
        int reErrorCode = 0;
        //响应为重发、暂停、错误或等待，且未请求停止打印时，持续握手
        while ((responseType == ixvodorPrinterParsingProtocol.ResponseType.resend || responseType == ixvodorPrinterParsingProtocol.ResponseType.pause || responseType == ixvodorPrinterParsingProtocol.ResponseType.error || responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) && !operateHelper.isStopPrintThread()) {
            // The application asked to pause and the printer has not been told yet. The auto-pause
            // flag is set first, so the pause frame goes out once per request. The pause handshake
            // then repeats until the reply is anything other than resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                    ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(OperateM1PrinterRunnable.PrintTaskState.pause));
                    responseType = responseResult.responseType;
                }
            }

            // Auto-pause is set but the application no longer asks for a pause. This happens after
            // an application resume, or after the printer paused or failed on its own. A restore
            // handshake repeats until answered, and the error memory is cleared so the next error
            // is reported again.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                    ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(OperateM1PrinterRunnable.PrintTaskState.restore));
                    responseType = responseResult.responseType;
                }
                reErrorCode = 0;
            }

            // Every pass ends with a status query. Its reply decides whether the outer loop goes
            // on (resend, pause, error, wait) or ends, for example on success, exit, reprint or no
            // reply.
            ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(OperateM1PrinterRunnable.PrintTaskState.search));
            responseType = responseResult.responseType;

            // An error reply marks the printer as paused. As long as the application is not
            // pausing, the next pass then sends a restore.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                operateHelper.setPrinterAutoPause(true);
            }

            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.pause) {
                // Callback 34 fires only when neither the application pause flag nor the
                // auto-pause flag is set, so it marks a pause started by the printer itself.
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(34);
                }

                operateHelper.setPrinterAutoPause(true);
            }

            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.success) {
                // Callback 36 fires only when both flags are set and the printer reports success;
                // afterwards the printer side is treated as running again.
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }

                operateHelper.setPrinterAutoPause(false);
                reErrorCode = 0;
            }

            // Example: the printer reports error code 5 on three polls in a row. The first pass
            // stores 5 and calls back, and the next two take this continue. After a success has
            // reset the stored code, a reply code of 0 also takes this continue, which ends the
            // loop without touching the progress text.
            if (reErrorCode == responseResult.reError) {
                continue;
            }

            reErrorCode = responseResult.reError;

            // The else branch is reached only when the code has just dropped back to zero after a
            // non-zero value. It restores the progress text to the printing or paused wording.
            if (reErrorCode != 0) {
                operateHelper.callbackPrinterOperateInterface(reErrorCode);
            } else {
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
    //endregion

    //region 操作取消打印命令<br>
    /// 0113：操作取消打印命令<br>
    private void operateCancelCommand() {
        //调用了取消打印的方法后才执行取消打印的操作
        if (!operateHelper.isStoppingPrintThread()) {
            // Without a stop in progress nothing is sent, so callers can invoke this whenever
            // labels were already sent.
            return;
        }
        // A local reply variable keeps the cancel exchange from overwriting the shared
        // responseType.
        ixvodorPrinterParsingProtocol.ResponseType cancelResponseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        // The cancel handshake repeats until the printer answers with anything other than resend;
        // the final reply is not acted on.
        while (cancelResponseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
            ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel));
            cancelResponseType = responseResult.responseType;
        }
    }
    //endregion

    //region 操作打印RFID标签的数据<br>
    /// 0114：操作打印RFID标签的数据<br>
    ///（rfidByteArrayList:RFDI标签的数据集合；rsl:开始存储RFID标签的位置）<br>
    private byte[] operate1ACommand(ArrayList<byte[]> rfidByteArrayList, ixvodorPrinterOperateAPI.RFIDStorageLocation rsl) {
        //RFID的字节数据转换的数组
        ArrayList<byte[]> rfidByteList = new ArrayList<>();
        //4字节请求头+1字节校验码
        int sendArrayLength = 5;
        // Each payload becomes a block of location code, one length byte and the data, so the
        // frame length grows by two plus the data size per block.
        for (byte[] item : rfidByteArrayList) {
            byte[] itemTemp = new byte[2 + item.length];
            // reserved maps to 0, tid to 2 and user to 3. Every other location, including the epc
            // default used by run, maps to 1.
            switch (rsl) {
                case reserved:
                    itemTemp[0] = (byte) 0x00;
                    break;
                case tid:
                    itemTemp[0] = (byte) 0x02;
                    break;
                case user:
                    itemTemp[0] = (byte) 0x03;
                    break;
                default:
                    itemTemp[0] = (byte) 0x01;
                    break;
            }
            itemTemp[1] = (byte) (item.length & 0xff);
            int index = 2;
            for (byte b : item) {
                itemTemp[index] = b;
                index++;
            }
            sendArrayLength = sendArrayLength + itemTemp.length;
            rfidByteList.add(itemTemp);
        }

        // Example: one 4-byte payload gives 5 + (2 + 4) = 11 bytes: header, two length bytes,
        // command 0x1a, six block bytes and the checksum.
        byte[] sendByteArray = new byte[sendArrayLength];
        sendByteArray[0] = (byte) 0x66;
        byte[] tempBytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendArrayLength));
        // Lengths up to 255 use the first converted byte with a zero second length byte. Above 255
        // the two converted bytes are stored swapped: byte 1 gets the second and byte 2 the first.
        if (sendArrayLength > 255) {
            sendByteArray[1] = tempBytes[1];
            sendByteArray[2] = tempBytes[0];
        } else {
            sendByteArray[1] = tempBytes[0];
            sendByteArray[2] = (byte) 0x00;
        }
        sendByteArray[3] = (byte) 0x1a;

        // Blocks are copied from index 4, right after the command byte, and fill the array up to
        // the checksum slot.
        int count = 4;
        for (byte[] item : rfidByteList) {
            for (byte b : item) {
                sendByteArray[count] = b;
                count++;
            }
        }

        // The last slot is still zero when the checksum is computed and is then overwritten with
        // it.
        sendByteArray[sendArrayLength - 1] = operateHelper.getCheckNum(sendByteArray);
        // Unlike the handshake and row frames, this frame is sent with the two-argument
        // sendMessage overload.
        return operateHelper.sendMessage(sendByteArray, 0);
    }
    //endregion

    //region 操作打印点阵行数据<br>
    /// 操作打印点阵行数据<br>
    ///（byteArray：点阵行字节数据；remainingRows：剩余行数；height：列高；labelOffset：打印偏移量）<br>
    private byte[] operate1BCommand(byte[] byteArray, int remainingRows, int height, int labelOffset) {
        //17字节请求头+数据+1字节校验码
        int sendArrayLength = byteArray.length + 17 + 1;
        // Layout: 0x66, length (bytes 1-2), command 0x1b (3), darkness and gap type (4), cut and
        // save type (5), total labels (6-7), current label (8-9), fixed 0x01 (10), offset (11-12),
        // row height (13-14), remaining rows (15), zero (16), then the row bytes and the checksum.
        // Example: 100 row bytes give 118 bytes.
        byte[] sendArray = new byte[sendArrayLength];
        sendArray[0] = (byte) 0x66;
        // Uses the same length encoding as the RFID frame: one byte plus a zero up to 255, and two
        // swapped converted bytes above that.
        byte[] tempBytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendArrayLength));
        if (sendArrayLength > 255) {
            sendArray[1] = tempBytes[1];
            sendArray[2] = tempBytes[0];
        } else {
            sendArray[1] = tempBytes[0];
            sendArray[2] = (byte) 0x00;
        }
        sendArray[3] = (byte) 0x1b;

        //region 浓度及标签间隙类型
        int printDarkness = operateHelper.getDarkness();
        // The low five bits hold the darkness, and zero or negative falls back to 0x1F. Example:
        // darkness 40 keeps 40 & 0x1F = 8.
        printDarkness = printDarkness > 0 ? printDarkness & 0x1F : 0x1F;
        // The top three bits carry the gap type only when getDdfGap() is negative; any
        // non-negative value forces 0x20 whatever type is configured. Example: darkness 10 with
        // blackmark gives 10 | 0x40 = 0x4A.
        if (operateHelper.getDdfGap() < 0) {
            switch (operateHelper.getLabelClearanceType()) {
                case ddf:
                    printDarkness = (byte) (printDarkness | 0x20);
                    break;
                case blackmark:
                    printDarkness = (byte) (printDarkness | 0x40);
                    break;
                case translucent:
                    printDarkness = (byte) (printDarkness | 0x00);
                    break;
                default:
                    // Types other than ddf, blackmark and translucent set all three top bits.
                    printDarkness = (byte) (printDarkness | 0xE0);
                    break;
            }
        } else {
            printDarkness = (byte) (printDarkness | 0x20);
        }
        // Values with bit 7 set, such as 0xEA, turn negative after the byte casts, but casting
        // back to byte keeps the same bit pattern.
        sendArray[4] = (byte) printDarkness;
        //endregion

        //region 切刀种类及标签保存方式
        //bit2-0：切刀种类，bit4-3：标签保存方式
        int cutType = operateHelper.getLabelCutType();
        // A negative cut type falls back to 7 in bits 0-2; otherwise only the low three bits of
        // the cut type are kept.
        int cutLabelType = cutType >= 0 ? (byte) (cutType & 0x07) : 0x07;
        // Shift binds tighter than &, so the save type value is moved to bits 3-4 and masked
        // there. Example: cut type 2 with save value 1 gives 2 | 8 = 10.
        cutLabelType = (byte) (cutLabelType | (operateHelper.getLabelSaveType().getValue() << 3 & 0x18));
        cutLabelType &= 0xFF;

        sendArray[5] = (byte) cutLabelType;
        //endregion

        //region A字节打印标签张数
        tempBytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // Total labels in the job, records times copies. Example: 3 records with 2 copies each
        // sends 6.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            sendArray[6] = tempBytes[1];
            sendArray[7] = tempBytes[0];
        } else {
            sendArray[6] = tempBytes[0];
            sendArray[7] = (byte) 0x00;
        }
        //endregion

        //region B字节第几张标签
        tempBytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // Position of the current label, which run sets just before building this frame; it is
        // encoded like the other two-byte fields.
        if (operateHelper.getCurrPrintNum() > 255) {
            sendArray[8] = tempBytes[1];
            sendArray[9] = tempBytes[0];
        } else {
            sendArray[8] = tempBytes[0];
            sendArray[9] = (byte) 0x00;
        }
        //endregion

        //C字节
        sendArray[10] = (byte) 0x01;

        //region D字节（行偏移）
        tempBytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelOffset));
        // Offset that run computes from the label rectangle for the current print direction.
        if (labelOffset > 255) {
            sendArray[11] = tempBytes[1];
            sendArray[12] = tempBytes[0];
        } else {
            sendArray[11] = tempBytes[0];
            sendArray[12] = (byte) 0x00;
        }
        //endregion

        //region E字节（列高）
        tempBytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(height));
        // Height of this row block, taken from the row's byte-array helper.
        if (height > 255) {
            sendArray[13] = tempBytes[1];
            sendArray[14] = tempBytes[0];
        } else {
            sendArray[13] = tempBytes[0];
            sendArray[14] = (byte) 0x00;
        }
        //endregion

        //region F字节（剩余行数）
        sendArray[15] = (byte) (remainingRows & 0xFF);
        //G字节
        sendArray[16] = (byte) (0x00);
        //endregion

        //region 复制点阵行字节数据
        int indexPrint = 17;
        // Row bytes start right after the 17-byte header, at index 17.
        for (byte b : byteArray) {
            sendArray[indexPrint] = b;
            indexPrint++;
        }
        //endregion

        sendArray[sendArrayLength - 1] = operateHelper.getCheckNum(sendArray);
        // run parses the reply to decide whether to resend this row, poll while waiting, or
        // restart the copy.
        return operateHelper.sendMessage(sendArray, 0, true, 10000);
    }
    //endregion

    //region 操作打印机的线程类方法<br>
    /// 0115：操作打印机的线程类方法
    @Override
    public void run() {
        // Any exception during the job prints its message and ends the job with callback 2.
        try {
            //region 判断连接和串口状态
            int countConnect = 0;
            // Waits for a connection with up to ten 100 ms sleeps, and the eleventh check without
            // one ends with callback 23. A stop request is checked first on each pass and ends
            // with 777.
            while (!operateHelper.isConnected()) {
                //region 是否请求退出打印程序的判断
                //是否请求退出打印程序的线程
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //endregion

                if (countConnect >= 10) {
                    // Reached after about one second of waiting in total.
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                } else {
                    countConnect++;
                }

                //region  线程等待100毫秒
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                //endregion
            }

            //region 如果正在检查连接
            while (operateHelper.isCheckingConnection()) {
                //region 是否请求退出打印程序的判断
                //是否请求退出打印程序的线程
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //endregion

                //region  线程等待10毫秒
                try {
                    // This wait has no limit: it sleeps in 10 ms steps for as long as a connection
                    // check runs, and leaves early only on a stop request.
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                //endregion
            }
            //endregion

            //判断是否有其他类在调用串口，是则退出
            if (operateHelper.isSerialWorking()) {
                // Another user of the serial port ends the job at once with callback 40, before
                // any frame is sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }
            //endregion

            //region 检查点阵线程是否生成了等待打印的点阵数据
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                //region 是否请求退出打印程序的判断
                //是否请求退出打印程序的线程
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //endregion

                //region 异步执行等待打印的框内文字<br>
                //TextView加载异步控件的标题
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                //TextView加载异步控件的消息内容
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                //TextView加载异步控件的备注内容
                ixvodorPrinterAsyncProgress.showRemark = "";
                //TextView加载异步控件的提示内容
                ixvodorPrinterAsyncProgress.showIntro = "";
                //endregion

                //region  线程等待5毫秒
                try {
                    // Polls every 5 ms until the dot-array producer reports a waiting record; a
                    // stop request is the only other way out.
                    Thread.sleep(5);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                //endregion
            }
            //endregion

            //region 发送恢复打印的握手命令
            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                //region 是否请求退出打印程序的判断
                //是否请求退出打印程序的线程
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //endregion

                ixvodorPrinterParsingProtocol.ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                responseType = responseResult.responseType;
            }
            //endregion

            if (!operateHelper.isHiddenPrintButton()) {
                // Shows the pause or resume button state that matches the current application
                // pause flag.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            //region 循环打印标签
            for (int i = 0; i < operateHelper.getPrintListCount(); i++) {
                for (int j = 1; j <= operateHelper.getPrintCounts(); j++) {
                    //region 持续操作打印握手命令的方法
                    operateShakeHandCommand();
                    //endregion

                    //region 返回退出打印的相应，结束打印，抛出错误弹窗
                    if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit || responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                        // Both an exit reply and no reply from the status loop end the job with
                        // callback -1.
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //endregion

                    //是否请求退出打印程序的线程
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // A cancel frame is sent only once at least one label has gone out;
                        // callback 777 follows either way.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }

                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // Cleared so the RFID and row send loops below run at least once. Label
                    // numbers are 1-based across the job: record i=1, copy j=2 with 3 copies each
                    // gives label 5. When the number reaches records times copies, the progress
                    // buttons are hidden unless either pause flag is set.
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;

                    //region 判断打印记录数量
                    //打印记录的序号从1开始，每次增长打印数
                    operateHelper.setCurrPrintNum((i * operateHelper.getPrintCounts()) + j);
                    //打印到最后一张标签
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum() <= 0) {
                        //如果打印机暂停状态，由打印机控制隐藏或显示操作按钮，这里不处理
                        //没有暂停打印标签
                        if (!operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                            //隐藏操作按钮
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }
                    }
                    //endregion

                    //region  检查点阵数组集合中是否有点阵数据可打印
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        //是否请求退出打印程序的线程
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }

                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        //不是等待生产数据，而是生产线程已异常退出
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            // Data is still missing and the producer thread is no longer running,
                            // so the wait ends with callback -1, after a cancel if labels were
                            // already sent.
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        //region 异步执行等待打印的框内文字<br>
                        //TextView加载异步控件的标题
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        //TextView加载异步控件的消息内容
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        //TextView加载异步控件的备注内容
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        //TextView加载异步控件的提示内容
                        ixvodorPrinterAsyncProgress.showIntro = "";
                        //endregion

                        //region  线程等待5毫秒
                        try {
                            // Sleeps 5 ms per pass until the producer has a record counted and its
                            // dot list is non-empty.
                            Thread.sleep(5);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        //endregion
                    }
                    //endregion

                    //region 获取是否有标签打印信息
                    boolean isPrintInfo = operateHelper.isRFIDPrinter() ? ((operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0) && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) : operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0;
                    // True when there is nothing to print. For RFID printers both the RFID string
                    // list and the dot list must be empty, otherwise only the dot list; the job
                    // then ends with callback 14.
                    if (isPrintInfo) {
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }

                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }
                    //endregion

                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");

                    //region 开始打印
                    //region 异步执行打印框内文字<br>
                    if (operateHelper.isPausePrintThread()) {
                        //TextView加载异步控件的标题
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        //TextView加载异步控件的消息内容
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        //TextView加载异步控件的标题
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        //TextView加载异步控件的消息内容
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }

                    //TextView加载异步控件的备注内容
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    //TextView加载异步控件的提示内容
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    //endregion

                    //RFID对象转换的字符串
                    String rfidStr = "";
                    // Only the head of each RFID list is read here. The heads are removed only
                    // after all copies of the record are done, so every copy writes the same RFID
                    // content.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidStr = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }

                    //如果包含RFID信息，发送RFID打印命令
                    if (!rfidStr.isEmpty()) {
                        //RFDI标签存储位置
                        ixvodorPrinterOperateAPI.RFIDStorageLocation currStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        // Defaults apply when the matching list is empty: location epc and
                        // single-byte storage.
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            currStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }

                        //RFDI标签存储的字节数据类型
                        ixvodorPrinterOperateAPI.RFIDStorageByteType currStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            currStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }

                        //region 判断双字节存储类型是否符合字符串规范
                        if (currStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // Double-byte content must be one or more hex digits; anything else
                            // ends the job with callback 41, after a cancel if labels were sent.
                            String regex = "^[A-Fa-f0-9]+$";
                            if (!rfidStr.matches(regex)) {
                                System.out.println("RFID内容（" + rfidStr + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand();
                                }

                                //触发回调
                                operateHelper.callbackPrinterOperateInterface(41);
                                return;
                            }

                            //补足偶数位
                            if (rfidStr.length() % 2 != 0) {
                                // An odd count gets a trailing zero digit, so "ABC" becomes "ABC0"
                                // and the characters pair up evenly.
                                rfidStr = rfidStr + "0";
                            }
                        }
                        //endregion

                        byte[] currByte = null;
                        //region 根据字节类型获取对应字节实体
                        switch (currStorageByteType) {
                            case double_byte:
                                // Each pair of hex characters is combined into one byte, so "ABC0"
                                // yields two bytes.
                                currByte = new byte[(rfidStr.length() / 2)];
                                for (int currIndex = 0; currIndex < rfidStr.length(); currIndex = currIndex + 2) {
                                    //用于合并十六进制字符串的字节数据
                                    char chars1 = rfidStr.charAt(currIndex);
                                    char chars2 = rfidStr.charAt(currIndex + 1);
                                    currByte[(currIndex / 2)] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(chars1, chars2);
                                }
                                break;
                            default:
                                //转十六进制字符串
                                String tempStr = ixvodorPrinterByteHelper.toHexString(rfidStr);
                                if (!tempStr.isEmpty()) {
                                    if (tempStr.length() > 256) {
                                        // The hex text is cut to its first 256 characters before
                                        // it is converted to bytes.
                                        tempStr = tempStr.substring(0, 256);
                                    }

                                    //转字节实体
                                    currByte = ixvodorPrinterByteHelper.HexString2Bytes(tempStr);
                                }
                                break;
                        }
                        //endregion

                        if (currByte != null) {
                            //region  确保字 节总大小为偶数
                            if (currByte.length % 2 != 0) {
                                // An odd byte count is padded with one trailing zero byte, so 3
                                // bytes become 4.
                                int count = currByte.length + 1;
                                byte[] tempCurrByte = new byte[count];
                                System.arraycopy(currByte, 0, tempCurrByte, 0, currByte.length);
                                tempCurrByte[count - 1] = (byte) 0x00;
                                currByte = tempCurrByte;
                            }
                            //endregion

                            ArrayList<byte[]> currByteList = new ArrayList<>();
                            currByteList.add(currByte);

                            // The RFID frame is resent for as long as the reply is resend.
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                ixvodorPrinterParsingProtocol.ResponseResult responseResultTemp = parsingResponseByteArray(operate1ACommand(currByteList, currStorageLocation));
                                responseType = responseResultTemp.responseType;
                            }

                            // No reply, an error or a reprint request restarts this copy. j-- and
                            // continue make the loop's j++ land on the same j, so the status poll,
                            // the RFID write and the rows all run again.
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull || responseType == ixvodorPrinterParsingProtocol.ResponseType.error || responseType == ixvodorPrinterParsingProtocol.ResponseType.reprint) {
                                j--;
                                continue;
                            }

                            // Cleared so the row send loop below runs.
                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                        }
                    }

                    //打印机开始打印操作
                    //当前记录的点阵行集合
                    ArrayList<ixvodorPrinterByteArrayHelper> dotArrayList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    //是否请求退出打印
                    boolean exitPrint = false;
                    // The head of the producer's dot list is the current record, because it is
                    // removed only after all of that record's copies finish.
                    if (dotArrayList != null && dotArrayList.size() > 0) {
                        // The vertical scale of CreateM1DotArray converts the rectangle value into
                        // dots.
                        float zoomDot = CreateM1DotArray.verticalScale;

                        //region 根据打印方向获取打印文件的偏移量
                        //打印方向偏移量
                        int labelOffset;
                        // For print directions other than 0 and 2, the offset comes from element 0
                        // of record i's label rectangle, otherwise from element 1. It is scaled
                        // and then passed through MathFloat.
                        if (operateHelper.getPrintDirect() != 0 && operateHelper.getPrintDirect() != 2) {
                            labelOffset = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[0] * zoomDot);
                        } else {
                            labelOffset = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[1] * zoomDot);
                        }
                        //endregion

                        //region 逐行发送点阵数据并获取响应信息
                        for (int indexLi = 0; indexLi < dotArrayList.size(); indexLi++) {
                            // Each row is sent with the number of rows still to follow: with 5
                            // rows the first sends 4 and the last sends 0.
                            ixvodorPrinterByteArrayHelper dotArrayHelper = dotArrayList.get(indexLi);
                            //当前行之后剩余的行数
                            int remainingRows = dotArrayList.size() - indexLi - 1;

                            // A row is resent for as long as the printer answers resend.
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                //发送打印命令
                                ixvodorPrinterParsingProtocol.ResponseResult responseResultTemp = parsingResponseByteArray(operate1BCommand(dotArrayHelper.getByteArray(), remainingRows, dotArrayHelper.getHeight(), labelOffset));
                                responseType = responseResultTemp.responseType;
                            }

                            // While the printer answers wait, status queries are sent. A resend
                            // reply to a query keeps the wait going rather than resending the row.
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) {
                                ixvodorPrinterParsingProtocol.ResponseResult responseResultTemp = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
                                responseType = responseResultTemp.responseType;

                                if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend)
                                    responseType = ixvodorPrinterParsingProtocol.ResponseType.wait;
                            }

                            // An exit reply does not stop the row loop, so the remaining rows of
                            // this label are still sent; the flag is acted on after the label is
                            // counted.
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
                                //记录打印机请求退出打印
                                exitPrint = true;
                            }

                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull || responseType == ixvodorPrinterParsingProtocol.ResponseType.error || responseType == ixvodorPrinterParsingProtocol.ResponseType.reprint) {
                                // The failed copy restarts: j-- with break leaves the row loop,
                                // and the check below skips counting the copy.
                                j--;
                                break;
                            }

                            // Reset before the next row so its send loop runs; after the last row
                            // the field stays resend.
                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                        }

                        if (responseType != ixvodorPrinterParsingProtocol.ResponseType.resnull && responseType != ixvodorPrinterParsingProtocol.ResponseType.error && responseType != ixvodorPrinterParsingProtocol.ResponseType.reprint) {
                            // Sent labels use the same 1-based numbering as the current label, and
                            // callback 999 reports each finished label.
                            operateHelper.setSendPrintNum((i * operateHelper.getPrintCounts()) + j);

                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                            operateHelper.callbackPrinterOperateInterface(999);

                            //退出打印
                            if (exitPrint) {
                                // An exit request cancels and ends with -1 only while labels
                                // remain; if it comes on the last label, the job completes
                                // normally.
                                if (operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                                    System.out.println("打印机请求取消打印操作！");
                                    // The cancel frame goes out only if a stop is already in
                                    // progress, because operateCancelCommand checks that first.
                                    operateCancelCommand();
                                    operateHelper.callbackPrinterOperateInterface(-1);
                                    return;
                                }
                            }
                        }
                        //endregion
                    }
                    //endregion
                }

                //region 打印完成一个记录后移除已经完成的打印内容
                //移除完成打印的内容
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // After all copies of a record, the heads of the dot, RFID string, byte type
                    // and location lists are removed, so the next record's data sits at index 0 of
                    // each list. The producer's waiting count is then lowered by one.
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }

                //是否移除RFID打印内容
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }

                //是否移除RFID打印存储类型
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }

                //是否移除RFID存储位置
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }

                //移除等待打印的点阵数
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
                //endregion
            }
            //endregion

            //请求打印完成回调信息
            operateHelper.callbackPrinterOperateInterface(0);
            // Callback 0 has already reported the finished job when this message is printed.
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            // Failures caught here are reported with callback 2 instead of any of the codes used
            // inside the loops.
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
    //endregion
}
