/*
 * Runs one print job to a label printer on a worker thread. run first waits for the connection,
 * the serial port and the dot-array producer; then, for every print-list item and each of its
 * copies, it polls printer status, may write an RFID tag, and sends the label's bitmap blocks as
 * framed commands. Every frame built here starts with 0x66, then holds a two-byte length with the
 * low byte first, a command byte, a payload and a trailing check byte from getCheckNum. The
 * responseType field carries the last parsed reply between run, the status loop and the send
 * loops, and a resend reply makes each send loop transmit again. Pause, resume and cancel requests
 * arrive through operateHelper flags and are answered with subcodes of the status command, while
 * progress goes out through numeric operateHelper callbacks and static ixvodorPrinterAsyncProgress
 * fields.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Replies returned by sendMessage are decoded by the inherited parsingResponseByteArray, whose
 * ResponseResult supplies both responseType and reError; implementing Runnable lets one instance
 * drive one job on its own thread.
 */
class OperateCS18PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * Selects the subcode written to byte 4 of the status command: search 0x00, pause 0x01,
     * restore 0x02, cancel 0x03.
     */
    private enum PrintTaskState {
        search, pause, restore, cancel
    }


    /**
     * Same helper the superclass receives; it sends frames, computes check bytes, holds the job
     * settings and the pause and stop flags, and exposes the dot-array thread.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Last reply type, shared by run and the private command methods; starting at resend makes
     * run's restore loop send at least once before printing.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateCS18PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        super(operateHelper);
        this.operateHelper = operateHelper;
    }



    //询问纸张、缓存状态
    private byte[] operateShakeHand(PrintTaskState state) {
        // Fixed six-byte frame: header, length 6 low byte first, command 0x10, subcode, check
        // byte.
        byte[] cmd = new byte[6];

        cmd[0] = (byte) 0x66;

        // 包长度
        cmd[1] = (byte) 0x06;
        cmd[2] = (byte) 0x00;

        cmd[3] = (byte) 0x10; //返回状态查询

        // 状态
        switch (state) {
            case pause:
                cmd[4] = (byte) 0x01; //暂停打印
                break;
            case restore:
                cmd[4] = (byte) 0x02; //恢复打印
                break;
            case cancel:
                cmd[4] = (byte) 0x03; //取消打印
                break;
            case search:
                cmd[4] = (byte) 0x00;
                break;
        }

        //发送数据校验码
        cmd[5] = operateHelper.getCheckNum(cmd);

        // Passes the longer 10000 wait, the same one the bitmap download uses with its comment
        // about extending the reply wait, and returns the raw reply for parsingResponseByteArray.
        return operateHelper.sendMessage(cmd, 0, true, 10000);
    }



    // 询问打印机打印状态指令
    private void operateShakeHandCommand() {
        // Remembers the last reError passed on, so a printer error is reported once when it
        // appears rather than on every poll; 0 means nothing reported.
        int rtype = 0;

        // 一直阻塞，直到状态为可打印或无应答
        if (responseType == ResponseType.exit) {
            // 无应答时，退出打印操作
            return;
        } else if (responseType == ResponseType.resnull) {
            responseType = ResponseType.resend;
        }

        // Keeps polling while the printer gives busy-type replies; success, exit, resnull and any
        // other type end the loop. A reprint left by a failed step skips the loop entirely, and
        // run resets responseType to resend afterwards.
        while (responseType == ResponseType.resend ||
                responseType == ResponseType.pause ||
                responseType == ResponseType.error ||
                responseType == ResponseType.wait) {

            //询问打印状态指令
            if (operateHelper.isStopPrintThread()) {
                // Returns without touching responseType; run's next isStopPrintThread check
                // handles the cancel.
                return;        //请求退出打印操作
            }

            // The program asked to pause and the pause has not yet been sent: the flag is set
            // first so this branch runs once, then the pause frame repeats until the reply is not
            // resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                // 打印机暂停打印操作
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);

                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    ResponseResult response = parsingResponseByteArray(operateShakeHand(PrintTaskState.pause));
                    responseType = response.responseType;
                }
            }

            // Mirror case: the pause request was withdrawn while the flag is set, so restore is
            // sent. Error and printer-side pause also set the flag below, so the next pass sends
            // restore whenever the program itself is not requesting a pause.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                // 打印机恢复打印操作
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);

                rtype = 0;
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    ResponseResult response = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                    responseType = response.responseType;
                }
            }

            // Plain status query; its reply decides whether the outer loop runs again.
            ResponseResult response = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
            responseType = response.responseType;

            if (responseType == ResponseType.error) //打印机处于错误状态
                operateHelper.setPrinterAutoPause(true);

            // A printer-side pause is reported through callback 34 only when neither the program
            // nor an earlier pass already set the pause state, so it fires once per such pause.
            if (responseType == ResponseType.pause) {
                // 打印机处于暂停打印状态
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");

                    operateHelper.callbackPrinterOperateInterface(34);
                }

                operateHelper.setPrinterAutoPause(true);
            }

            // Ready reply: callback 36 fires only if the program still requests a pause while the
            // flag is set; the flag and the remembered error are then cleared, so a later error is
            // reported again.
            if (responseType == ResponseType.success) {
                // 打印机处于可打印状态
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    // 打印机恢复打印操作
                    System.out.println("打印机请求恢复打印操作！");

                    operateHelper.callbackPrinterOperateInterface(36);
                }

                operateHelper.setPrinterAutoPause(false);

                rtype = 0;

            }

            // Acts only when reError changes. A nonzero value is passed straight to the callback
            // as its code; a change back to 0 refreshes the progress text to pausing or printing,
            // depending on the program's pause request.
            if (rtype != response.reError) {
                rtype = response.reError;
                if (rtype != 0) {
                    // 打印机报错
                    operateHelper.callbackPrinterOperateInterface(rtype);
                } else {
                    // 打印机可打印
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

    //取消打印指令
    private void operateCancelCommand() {
        // Sends only while the helper reports a stop in progress; otherwise nothing goes out.
        if (!operateHelper.isStoppingPrintThread()) {
            return;
        }
        // A local reply type keeps cancelling from touching the shared responseType; resend
        // replies repeat the cancel frame.
        ResponseType cancelResponseType = ResponseType.resend;
        while (cancelResponseType == ResponseType.resend) {
            ResponseResult response = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel));
            cancelResponseType = response.responseType;
        }
    }

    // RFID写入指令
    private byte[] operate1ACommand(ArrayList<byte[]> rfidList, ixvodorPrinterOperateAPI.RFIDStorageLocation storageLocation) {

        // Four header bytes (0x66, two length bytes, command) plus one check byte; each tag then
        // adds a bank byte, a length byte and its data. One 12-byte EPC gives 5 + 14 = 19 bytes.
        int len = 4 + 1;

        ArrayList<byte[]> msgList = new ArrayList<>();

        for (byte[] rfidbyte : rfidList) {  //循环读取所有标签

            len += rfidbyte.length + 2;

            byte[] msg = new byte[rfidbyte.length + 2];

            switch (storageLocation) {
                // 数据位聚集到低位 BANK0：预留存储区; BANK1：EPC 存储区; BANK2：TID 存储区; BANK3：用户存储区
                case reserved:
                    msg[0] = (byte) 0x00;
                    break;
                case epc:
                    msg[0] = (byte) 0x01;
                    break;
                case tid:
                    msg[0] = (byte) 0x02;
                    break;
                case user:
                    msg[0] = (byte) 0x03;
            }
            // The length byte keeps only the low 8 bits of the tag data length.
            msg[1] = (byte) ((byte) rfidbyte.length & 0xFF);

            int index = 2;
            for (int j = 0; j < rfidbyte.length; j++) {
                msg[index] = rfidbyte[j];
                index++;
            }

            msgList.add(msg);
        }

        byte[] cmd = new byte[len];

        cmd[0] = (byte) 0x66;

        // 包长度
        byte[] b_cmdlength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(len));

        // For a length above 0xFF, the two bytes from the hex helpers are written in reverse
        // order, so byte 1 carries the low byte: 300 = 0x012C goes out as 0x2C then 0x01. A length
        // that fits one byte uses cmd[1] alone, with cmd[2] zero.
        if (len > 0xFF) { //低、高位切换
            cmd[1] = b_cmdlength[1];
            cmd[2] = b_cmdlength[0];
        } else {
            cmd[1] = b_cmdlength[0];
            cmd[2] = (byte) 0x00;
        }

        cmd[3] = (byte) 0x1A;


        // Tag blocks are packed back to back from byte 4, leaving the last byte for the check
        // byte.
        int index = 4;
        for (byte[] rfidList1 : msgList) {  //循环读取所有标签
            int length = rfidList1.length;
            for (int j = 0; j < length; j++) {
                cmd[index] = rfidList1[j];
                index++;
            }
        }

        //发送数据校验码
        cmd[len - 1] = operateHelper.getCheckNum(cmd);

        // Uses the two-argument sendMessage, unlike the status and bitmap frames, which pass the
        // longer wait.
        return operateHelper.sendMessage(cmd, 0);
    }

    // 下载点阵图指令
    private byte[] operate1BCommand(byte[] imageByte, int max_length, int image_height, int x) {
        // 17 header bytes, then the bitmap, then one check byte; a 48-byte block gives a 66-byte
        // frame.
        int len = 17 + imageByte.length + 1;
        byte[] command = new byte[len];

        command[0] = (byte) 0x66;

        // 包长度
        byte[] b_cmdlength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(len));

        if (len > 0xFF) { //低、高位切换
            command[1] = b_cmdlength[1];
            command[2] = b_cmdlength[0];
        } else {
            command[1] = b_cmdlength[0];
            command[2] = (byte) 0x00;
        }

        command[3] = (byte) 0x1B;


        // Byte 4 packs darkness into bits 0-4 and media detection into bits 5-7. A darkness of 0
        // or less leaves 0x1F; larger values keep only their low 5 bits, so 35 becomes 3.
        int print_time = operateHelper.getDarkness();

        byte bytetime = 0x1F;

        if (print_time > 0) {
            bytetime = (byte) (print_time & 0x1F);
        }

        // With no gap value set, the clearance type picks the bits: black mark 0x40, gap 0x20,
        // translucent none, anything else 0xE0. A gap value of 0 or more forces 0x20. Darkness 10
        // with black mark gives 0x0A | 0x40 = 0x4A.
        if (operateHelper.getDdfGap() < 0) {
            switch (operateHelper.getLabelClearanceType()) {
                case blackmark:
                    bytetime |= (byte) (1 << 6);//黑标
                    break;
                case ddf:
                    bytetime |= (byte) (1 << 5);//间隙
                    break;
                case translucent:
                    break;
                default:
                    bytetime |= (byte) (7 << 5);//自动识别间隙和透明
                    break;
            }
        } else {
            bytetime |= (byte) (1 << 5);//间隙
        }
        command[4] = bytetime;


        // Byte 5 holds the cut setting in bits 0-2 (7 when unset) and the save type in bits 3-4.
        // Cut 2 with save value 1 gives 0x02 | 0x08 = 0x0A.
        byte byte_printstyle = 0x07; //切刀设置值 （0 ~ 7）
        if (operateHelper.getLabelCutType() < 0)
            byte_printstyle = 0x07;
        else
            byte_printstyle = (byte) (operateHelper.getLabelCutType() & 0x07);
        byte_printstyle |= (byte) (operateHelper.getLabelSaveType().getValue() << 3 & 0x18); //正常走标成功后收纸、回退、缩纸的设置
        command[5] = byte_printstyle;


        // Bytes 6-7 hold the total number of labels in the job, items times copies, with the same
        // low-first encoding; 2 items with 3 copies each gives 6.
        b_cmdlength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));

        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 0xFF) { //低、高位切换
            command[6] = b_cmdlength[1];
            command[7] = b_cmdlength[0];
        } else {
            command[6] = b_cmdlength[0];
            command[7] = (byte) 0x00;
        }

        // Bytes 8-9 hold the number of the label being printed, as set by run before each copy.
        b_cmdlength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));

        if (operateHelper.getCurrPrintNum() > 0xFF) { //低、高位切换
            command[8] = b_cmdlength[1];
            command[9] = b_cmdlength[0];
        } else {
            command[8] = b_cmdlength[0];
            command[9] = (byte) 0x00;
        }

        // Byte 10 is fixed at 0x01; bytes 11-12 hold the x start coordinate that run derives from
        // the label rectangle.
        command[10] = (byte) 0x01;
        b_cmdlength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(x));

        // x 起点坐标
        if (x > 0xFF) { //低、高位切换
            command[11] = b_cmdlength[1];
            command[12] = b_cmdlength[0];
        } else {
            command[11] = b_cmdlength[0];
            command[12] = (byte) 0x00;
        }


        // y 点阵高度
        b_cmdlength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(image_height));

        if (image_height > 0xFF) { //低、高位切换
            command[13] = b_cmdlength[1];
            command[14] = b_cmdlength[0];
        } else {
            command[13] = b_cmdlength[0];
            command[14] = (byte) 0x00;
        }

        // Byte 15 carries max_length, the low 8 bits only; run sets it to the count of bitmap
        // blocks still to follow for this label. Byte 16 stays zero.
        command[15] = (byte) ((byte) max_length & 0xFF);
        command[16] = (byte) 0x00;

        // Bitmap bytes fill the frame from index 17 up to the check byte.
        int index = 17;
        for (int j = 0; j < imageByte.length; j++) {
            command[index] = imageByte[j];
            index++;
        }

        //发送数据校验码
        command[len - 1] = operateHelper.getCheckNum(command);

        // 下载删除时可延长读取应答的时间
        return operateHelper.sendMessage(command, 0, true, 10000);
    }


    // 线程体
    public void run() {
        // Exceptions thrown while the job runs are caught below and reported with callback 2.
        try {
            // Ten polls 100 ms apart give the link about one second before callback 23 ends the
            // job.
            int connectNumber = 0;

            // 等待连接完成，最多等待10次
            while (!operateHelper.isConnected()) {

                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return; //请求退出打印操作
                }

                if (connectNumber >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                } else {
                    connectNumber += 1;
                }


                try {
                    Thread.sleep(100);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // 等待连接检测完成
            while (operateHelper.isCheckingConnection()) {

                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return; //请求退出打印操作
                }

                try {
                    Thread.sleep(10);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // 询问串口使用状态
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            //等待点阵生成线程生成点阵
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return; //请求退出打印操作
                }

                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);

                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";

                try {
                    Thread.sleep(5);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            // 发送恢复打印指令
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return; //请求退出打印操作
                }
                ResponseResult response = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));

                responseType = response.responseType;
            }

            //显示暂停按钮
            if (!operateHelper.isHiddenPrintButton()) {
                // The button shows the current pause request unless the helper hides it.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // The outer loop walks print-list items and the inner loop walks the copies of each.
            // One dot-array entry per item is reused for all its copies and removed only after the
            // last one.
            for (int i = 0; i < operateHelper.getPrintListCount(); i++) {  //循环每个打印内容

                for (int j = 1; j <= operateHelper.getPrintCounts(); j++) { //相同内容循环指定次数

                    //采集打印机状态
                    operateShakeHandCommand();

                    // After polling, exit or resnull ends the job with -1. A stop request sends
                    // the cancel frame only if some label was already sent, then reports 777.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {// 无应答时，退出打印操作
                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    } else if (operateHelper.isStopPrintThread()) {  //打印中，取消接口返回true
                        System.out.println("程序请求取消打印操作！");
                        if (operateHelper.getSendPrintNum() > 0) {//如果已下载了信息，发送取消命令
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return; //请求退出打印操作
                    }

                    // Reset so that the following send loops transmit at least once.
                    responseType = ResponseType.resend;

                    // Gives the 1-based label number across the job: with 3 copies per item, i = 1
                    // and j = 2 gives 5.
                    operateHelper.setCurrPrintNum(i * operateHelper.getPrintCounts() + j);

                    // Hides the pause button on the last label when no pause is active; with 6
                    // labels this happens at label 6.
                    if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0 && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        // 取消显示暂停按钮
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }

                    //等待点阵生成线程生成点阵
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {

                        // The wait needs both a pending count and a bitmap entry. A stop request
                        // or a stopped dot-array thread ends it, so the job never hangs on a dead
                        // producer.
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {//如果已下载了信息，发送取消命令
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return; //请求退出打印操作
                        }

                        //打印点阵线程意外停止，退出打印操作
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {//如果已下载了信息，发送取消命令
                                operateCancelCommand();
                            }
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

                    // An RFID printer goes on if either the tag list or the bitmap list has an
                    // entry; other printers need a bitmap entry. With neither, the job ends below
                    // with callback 14.
                    if ((operateHelper.isRFIDPrinter() ?
                            ((operateHelper.getDotArrayThreadClass().getRfidStringList()).size() == 0 && (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList()).size() == 0) :
                            ((operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList()).size() == 0)
                    ) ? false : true) { // 是否有打印内容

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

                        // Only the head entries of the RFID lists are used; storage defaults to
                        // the EPC bank with single-byte characters.
                        String strRfid = (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) ? operateHelper.getDotArrayThreadClass().getRfidStringList().get(0) : "";
                        if (!strRfid.isEmpty()) { //存在RFID信息
                            ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorage = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                            if ((operateHelper.getDotArrayThreadClass().getRfidStorageLocationList()).size() > 0) {  //获取RFID标签读存区
                                rfidStorage = (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList()).get(0);
                            }
                            ixvodorPrinterOperateAPI.RFIDStorageByteType storageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {//获取字符格式
                                storageByteType = (ixvodorPrinterOperateAPI.RFIDStorageByteType) (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList()).get(0);
                            }

                            // Double-byte mode needs a hex string. A text that fails the pattern
                            // ends the job with callback 41, and an odd length gets a trailing 0,
                            // so "ABC" becomes "ABC0" and is read in character pairs.
                            if (storageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {  // 双字节字符存储
                                String pattern = "^[A-Fa-f0-9]+$";
                                if (!strRfid.matches(pattern)) { // 判断是否为16进制字符串
                                    System.out.println("RFID内容（" + strRfid + "），不符合双字节类型存储规则！");
                                    if (operateHelper.getSendPrintNum() > 0) {//如果已下载了信息，发送取消命令
                                        operateCancelCommand();
                                    }
                                    operateHelper.callbackPrinterOperateInterface(41);
                                    return;
                                } else if (strRfid.length() % 2 != 0) {
                                    strRfid += "0";
                                }

                            }

                            byte[] rfiddata = null;
                            // Each pair of hex characters becomes one byte, so the array is half
                            // the string length.
                            if (storageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {  //双字节字符存储
                                rfiddata = new byte[strRfid.length() / 2];
                                for (int k = 0; k < strRfid.length(); k += 2) {
                                    char c1 = strRfid.charAt(k);
                                    char c2 = strRfid.charAt(k + 1);
                                    rfiddata[k / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(c1, c2);
                                }
                            } else {  //单字节字符存储
                                // Single-byte mode hex-encodes the text and keeps at most 256 hex
                                // characters, so at most 128 bytes reach the tag.
                                String strrfid = ixvodorPrinterByteHelper.toHexString(strRfid);
                                if (!strrfid.isEmpty()) {
                                    if (strrfid.length() > 256) strrfid = strrfid.substring(0, 256);
                                    rfiddata = ixvodorPrinterByteHelper.HexString2Bytes(strrfid);
                                }
                            }

                            if (rfiddata != null) {  //转换成功，写入RFID
                                // Tag data is padded to an even byte count: 5 bytes become 6, with
                                // a trailing 0x00.
                                if (rfiddata.length % 2 != 0) {  //填充0x00
                                    byte[] copyBytes = new byte[rfiddata.length + 1];
                                    System.arraycopy(rfiddata, 0, copyBytes, 0, rfiddata.length);
                                    copyBytes[copyBytes.length - 1] = (byte) 0x00;
                                    rfiddata = copyBytes;
                                }

                                ArrayList<byte[]> rfidList = new ArrayList<byte[]>();
                                rfidList.add(rfiddata);

                                // Writes the tag and repeats on resend.
                                while (responseType == ResponseType.resend) {
                                    byte[] rfidData = operate1ACommand(rfidList, rfidStorage);
                                    ResponseResult response = parsingResponseByteArray(rfidData);
                                    responseType = response.responseType;
                                }

                                // A failed write decrements j, so the loop increment repeats the
                                // same copy and skips its bitmap; the failure type stays in
                                // responseType for the next status poll.
                                if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                    j -= 1;//写入失败，再来一次
                                    continue;
                                }
                                responseType = ResponseType.resend;

                            }

                        }


                        // 获取点阵数组点阵图
                        ArrayList<ixvodorPrinterByteArrayHelper> byteArrayList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                        // x comes from the current item's label rectangle: element 1 for print
                        // direction 0 or 2, element 0 otherwise, scaled by the dot array's
                        // verticalScale and passed through MathFloat.
                        int x = 0;
                        if (byteArrayList != null && byteArrayList.size() > 0) { //获取点阵数组
                            // 获取x(行位置)
                            float fl = CreateCS18DotArray.verticalScale;
                            if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                                x = ixvodorPrinterManager.getInstance().MathFloat(((int[]) operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i))[1] * fl);
                            } else {
                                x = ixvodorPrinterManager.getInstance().MathFloat(((int[]) operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i))[0] * fl);
                            }

                            // Set when the printer answers exit during a block; the label is still
                            // finished, and the job is cancelled afterwards.
                            boolean canCancel = false;

                            //循环打印点阵图
                            for (int l = 0; l < byteArrayList.size(); l++) {
                                ixvodorPrinterByteArrayHelper wByteArrayHelper = byteArrayList.get(l);

                                // Counts the blocks still to follow after this one: with 3 blocks,
                                // the frames carry 2, 1, then 0.
                                int printListCount = byteArrayList.size() - l - 1; //设置导纸
                                while (responseType == ResponseType.resend) {
                                    byte[] output = operate1BCommand(wByteArrayHelper.getByteArray(), printListCount, wByteArrayHelper.getHeight(), x);
                                    ResponseResult response = parsingResponseByteArray(output);
                                    responseType = response.responseType;
                                }

                                // A wait reply means the printer is still printing this block, so
                                // status polls continue until another type comes back; a resend
                                // from a poll also counts as still waiting.
                                while (responseType == ResponseType.wait) {//等待打印机打印本行
                                    ResponseResult im = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
                                    responseType = im.responseType;

                                    if (responseType == ResponseType.resend) { //继续等待打印机打印本行
                                        responseType = ResponseType.wait;
                                    }
                                }

                                if (responseType == ResponseType.exit) {
                                    canCancel = true;
                                }

                                // A missing reply, an error or a reprint drops the remaining
                                // blocks and decrements j, so the whole label is sent again.
                                if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {//没有应答，本张重打
                                    j -= 1;
                                    break;
                                } else {
                                    responseType = ResponseType.resend;
                                }
                            }


                            // Only a label whose blocks all went through counts as sent:
                            // sendPrintNum becomes its number, and callback 999 is reported.
                            if (responseType != ResponseType.resnull && responseType != ResponseType.error && responseType != ResponseType.reprint) {
                                operateHelper.setSendPrintNum(i * operateHelper.getPrintCounts() + j);

                                System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");

                                //本张发送结束
                                operateHelper.callbackPrinterOperateInterface(999);

                                // A printer exit during the label cancels the job unless this was
                                // the last label.
                                if (canCancel && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                                    System.out.println("打印机请求取消打印操作！");
                                    operateCancelCommand();
                                    operateHelper.callbackPrinterOperateInterface(-1);
                                    return;
                                }

                            }

                        }
                    } else {
                        // No content at all ends the job with callback 14, after a cancel frame if
                        // labels were already sent.
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {//如果已下载了信息，发送取消命令
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }

                }

                // After every copy of an item, the head of each dot-array list is dropped and the
                // pending count lowered, so the next item reads index 0 again. The label rectangle
                // list is instead read by item index i and left in place.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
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
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1); //标签打印数量
            }

            // Reached only when every item and copy has gone through; code 0 closes the job.
            operateHelper.callbackPrinterOperateInterface(0);

            System.out.println("打印操作完成！");

        } catch (Exception e) {

            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());

            // An exception thrown anywhere in the job ends it with callback 2, after its message
            // is logged.
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }


}
