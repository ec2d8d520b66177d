/*
 * Drives one print job on a C18-series printer from a worker thread: it waits for a connection and
 * for dot-array data from a separate generator thread, then sends each label as framed packets and
 * checks every reply. Each packet starts with 0x66, a two-byte length (low byte first), a command
 * id, a payload and a closing check byte from getCheckNum. The inherited parsingResponseByteArray
 * turns each reply into a ResponseResult, and the shared responseType field carries that outcome
 * between run and the helper methods. The generator thread is paced through the shared print-wait
 * count: this thread removes the front entry of each per-label list and decrements that count once
 * it finishes a label.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * @ClassName: OperateC18PrinterRunnable
 * @Description: IxvoDor C18系列打印机，操作线程处理类
 */
class OperateC18PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * Selects the state byte of the 0x10 handshake packet: search sends 0x00, pause 0x01, restore
     * 0x02 and cancel 0x03.
     */
    private enum PrintTaskState {
        search,
        pause,
        restore,
        cancel
    }

    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Result of the most recent parsed reply, shared by run and operateShakeHandCommand. It starts
     * as resend so the restore loop in run sends at least once, and each send loop below resets it
     * to resend before sending.
     */
    private ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;

    /**
     * The same helper is passed to the parsing superclass and kept here, so connection state,
     * pause and stop flags, counters and callbacks all come from one object.
     */
    public OperateC18PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        super(operateHelper);
        this.operateHelper = operateHelper;
    }

    /**
     * Builds the fixed six-byte 0x10 handshake, sends it and returns the raw reply for
     * parsingResponseByteArray. Despite its name, checkNum is only the write index into the
     * packet.
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        byte checkNum = 0;
        byte[] bytes = new byte[6];
        bytes[checkNum++] = 0x66;
        // The packet is always 6 bytes, so the length fits the low byte and the high byte is the
        // 0x00 written next.
        bytes[checkNum++] = (byte)bytes.length;
        bytes[checkNum++] = 0x00;
        bytes[checkNum++] = 0x10;
        switch (printTaskState) {
            case pause: bytes[checkNum++] = 0x01; break;
            case restore: bytes[checkNum++] = 0x02; break;
            case cancel: bytes[checkNum++] = 0x03; break;
            default: bytes[checkNum++] = 0x00; break;
        }
        // After five increments the index points at the last slot, which receives the check byte
        // computed over the whole array.
        bytes[checkNum] = operateHelper.getCheckNum(bytes);

        return operateHelper.sendMessage(bytes, 0, true, 10000);
    }

    /**
     * Repeats status polling until the printer is ready to accept the next label. The loop runs
     * while the reply is resend, pause, error or wait and the stop flag is clear. It ends on
     * success, exit, resnull or any other state, and the caller then reads responseType to decide
     * what to do.
     */
    private void operateShakeHandCommand() {
        // exit means the printer already asked to cancel, so nothing is sent and run ends the job.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) return;

        // A reply that timed out on the previous pass is turned into resend so that the printer is
        // polled again.
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        ixvodorPrinterParsingProtocol.ResponseResult responseResult;
        int reError = 0;
        while((responseType == ixvodorPrinterParsingProtocol.ResponseType.resend || responseType == ixvodorPrinterParsingProtocol.ResponseType.pause
                || responseType == ixvodorPrinterParsingProtocol.ResponseType.error || responseType == ixvodorPrinterParsingProtocol.ResponseType.wait)
                && !operateHelper.isStopPrintThread()) {
            // The printer-auto-pause flag records whether a pause has already reached the printer.
            // A pause request from the program is therefore sent once, and sending repeats only
            // while the reply is resend.
            if(operateHelper.isPausePrintThread()) {
                if(!operateHelper.isPrinterAutoPause()) {
                    System.out.println("程序请求暂停打印操作！");
                    operateHelper.setPrinterAutoPause(true);
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                    while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {    //防止打印线程操作打印机发送失败
                        //发出暂停命令
                        responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.pause));
                        responseType = responseResult.responseType;
                    }
                }
            }
            // The reverse case: the program cleared its pause but the printer is still marked as
            // paused, so a restore is sent and the stored error code is cleared so that later
            // errors are reported again.
            if(!operateHelper.isPausePrintThread()) {
                if(operateHelper.isPrinterAutoPause()) {
                    System.out.println("程序请求恢复打印操作！");
                    operateHelper.setPrinterAutoPause(false);
                    reError = 0;
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                    while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {    //防止打印线程操作打印机发送失败
                        //发出恢复命令
                        responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                        responseType = responseResult.responseType;
                    }
                }
            }
            //发送握手请求，解析返回的数据包
            responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
            // The search reply decides the next pass. Error and pause keep the loop running and
            // mark the printer as paused, while success releases it.
            responseType = responseResult.responseType;

            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.error) operateHelper.setPrinterAutoPause(true);
            // Code 34 is reported only when the printer paused on its own. A pause that the
            // program asked for does not trigger it.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.pause) {
                if(!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(34);
                }
                operateHelper.setPrinterAutoPause(true);    //打印机请求暂停
            }
            // Code 36 is reported when the printer resumes while the program still shows a pause,
            // so the program can update its button state.
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.success) {
                if(operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {   //程序操作过暂停按钮，并且打印机之前已暂停
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                operateHelper.setPrinterAutoPause(false);
                reError = 0;
            }
            // Error codes are reported only when they change. For example, replies of 5, 5 and
            // then 0 report 5 once, and the 0 restores the progress text without any callback.
            if(reError != responseResult.reError) {
                reError = responseResult.reError;   //防止每次读取都会通知
                if(reError != 0)
                    operateHelper.callbackPrinterOperateInterface(reError); //通知打印异常
                else {
                    // With the error gone, the progress title and message are set to the same
                    // values that run uses before sending a label.
                    if (operateHelper.isPausePrintThread()) {
                        //设置展示的打印信息
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }
                    else {
                        //设置展示的打印信息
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
     * Sends a cancel handshake to the printer after the program stops a job that has already sent
     * at least one label. It does nothing unless the helper is in its stopping state.
     */
    private void operateCancelCommand(int breakTime) {
        if (!operateHelper.isStoppingPrintThread()) return;

        try {
            // breakTime is waited before the cancel is sent and breakTime plus 1000 ms after it.
            // With the 2000 used by run, that is 2 s before and 3 s after.
            Thread.sleep(breakTime);
        } catch(Exception e){
            e.printStackTrace();
        }

        ixvodorPrinterParsingProtocol.ResponseResult responseResult;
        ixvodorPrinterParsingProtocol.ResponseType cancelResponseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        // A separate local result is used, so the shared responseType is left unchanged. Only
        // resend repeats the cancel, and any other reply ends the method.
        while (cancelResponseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
            responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel));
            cancelResponseType = responseResult.responseType;
        }

        try {
            Thread.sleep(breakTime + 1000);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends the 0x1A packet that carries RFID data. Each entry in the list becomes a
     * type byte for the storage area, a length byte and the data bytes. The method returns the raw
     * reply.
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfid, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // Five bytes of framing: start byte, two length bytes, command id and check byte. For
        // example, one 12-byte EPC entry gives 5 + 14 = 19 bytes: 66 13 00 1A 01 0C, then 12 data
        // bytes and the check byte.
        int totalLength = 5;
        int checkNum = 0;
        ArrayList<byte[]> command = new ArrayList<>();

        byte byteType;
        for(byte[] bytes : rfid) {
            // The length byte keeps only the low 8 bits of each entry's length, so the caller is
            // expected to keep entries shorter than 256 bytes.
            totalLength += (bytes.length + 2);
            byte[] rfidBytes = new byte[bytes.length + 2];
            // All entries get the same area code from the one storage-location argument: reserved
            // 0x00, epc 0x01, tid 0x02 and any other value 0x03.
            switch (rfidStorageLocation) {
                case reserved:
                    byteType = 0x00;
                    break;
                case epc:
                    byteType = 0x01;
                    break;
                case tid:
                    byteType = 0x02;
                    break;
                default:
                    byteType = 0x03;
                    break;
            }
            checkNum = 0;
            rfidBytes[checkNum++] = byteType;
            rfidBytes[checkNum++] = (byte)(0xFF & bytes.length);
            for (byte b : bytes) rfidBytes[checkNum++] = b;
            command.add(rfidBytes);
        }

        //字节数据包的长度->头部4个字节 + 数据 + 校验1个字节
        byte[] sendBytes = new byte[totalLength];
        checkNum = 0;
        sendBytes[checkNum++] = 0x66;
        byte[] bytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sendBytes.length));
        // The packet length goes into two bytes. Above 255 the two converted bytes are written in
        // swapped order, and otherwise the single converted byte is followed by 0x00. The same
        // layout is used for every 16-bit field in the 0x1B packet.
        if (sendBytes.length > 255) {
            sendBytes[checkNum++] = bytes[1];
            sendBytes[checkNum++] = bytes[0];
        }
        else {
            sendBytes[checkNum++] = bytes[0];
            sendBytes[checkNum++] = 0x00;
        }
        sendBytes[checkNum++] = 0x1A;	//	指令id
        for(byte[] byteList : command) {
            for(byte b : byteList) sendBytes[checkNum++] = b;
        }
        // The index now points at the final slot, so the check byte covers the full packet.
        sendBytes[checkNum] = operateHelper.getCheckNum(sendBytes);

        return operateHelper.sendMessage(sendBytes, 0);
    }

    /**
     * Builds and sends one 0x1B image packet: print settings, label counts, image position and
     * height, the packet's sequence number and one chunk of dot data. The method returns the raw
     * reply.
     */
    private byte[] operate1BCommand(byte[] stream, int reverse, int stream_hight, int stream_x) {
        // Seventeen header bytes come before the stream and one check byte after it. For example,
        // a 100-byte chunk gives a 118-byte packet.
        int totalLength = 17 + stream.length + 1;
        byte[] bytes = new byte[totalLength];
        int checkNum = 0;
        byte[] reByte;
        int mode;

        bytes[checkNum++] = 0x66; //命令开始起始符
        reByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(totalLength));
        if (totalLength > 255) {
            bytes[checkNum++] = reByte[1];
            bytes[checkNum++] = reByte[0];
        }
        else {
            bytes[checkNum++] = reByte[0];
            bytes[checkNum++] = 0x00;
        }
        bytes[checkNum++] = 0x1B; //指令ID
        //深浅度控制（低5位）及标签间隙类型（高3位）
        int darkness = operateHelper.getDarkness();
        // The low 5 bits hold the darkness, with 0x1F sent when no positive darkness is set. For
        // example, darkness 10 with blackmark gives 0x0A | 0x40 = 0x4A, and darkness 40 is masked
        // down to 8.
        mode = 0x1F;
        if(darkness > 0) mode = darkness & 0x1F;
        // The gap-type bits are taken from the clearance type only when the ddf gap is negative. A
        // zero or positive gap always sets 0x20.
        if(operateHelper.getDdfGap() < 0) {
            switch (operateHelper.getLabelClearanceType()) {
                case translucent:
                    mode |= 0x00;
                    break;
                case blackmark:
                    mode |= 0x40;
                    break;
                case ddf:
                    mode |= 0x20;
                    break;
                default:
                    mode |= 0xE0;
                    break;
            }
        }
        else mode |= 0x20;
        bytes[checkNum++] = (byte) mode;
        //切割模式（低3位）及存储模式（第4、5位）
        int labelCutType = operateHelper.getLabelCutType();
        // A negative cut type sends 0x07. The save type value is shifted into bits 3 and 4, so cut
        // 1 with save value 2 gives 0x01 | 0x10 = 0x11.
        mode = labelCutType >= 0 ? labelCutType & 0x07 : 0x07;
        mode |= ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18);
        bytes[checkNum++] = (byte) mode;
        //本次打印总张数
        reByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if(operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            bytes[checkNum++] = reByte[1];
            bytes[checkNum++] = reByte[0];
        }
        else {
            bytes[checkNum++] = reByte[0];
            bytes[checkNum++] = 0x00;
        }
        //当前打印张数
        reByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if(operateHelper.getCurrPrintNum() > 255) {
            bytes[checkNum++] = reByte[1];
            bytes[checkNum++] = reByte[0];
        }
        else {
            bytes[checkNum++] = reByte[0];
            bytes[checkNum++] = 0x00;
        }
        bytes[checkNum++] = 0x01;
        //图像位置
        reByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(stream_x));
        if(stream_x > 255) {
            bytes[checkNum++] = reByte[1];
            bytes[checkNum++] = reByte[0];
        }
        else {
            bytes[checkNum++] = reByte[0];
            bytes[checkNum++] = 0x00;
        }
        //图像高度
        reByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(stream_hight));
        if(stream_hight > 255) {
            bytes[checkNum++] = reByte[1];
            bytes[checkNum++] = reByte[0];
        }
        else {
            bytes[checkNum++] = reByte[0];
            bytes[checkNum++] = 0x00;
        }
        //横向编号、顺序
        bytes[checkNum++] = (byte)(0xFF & reverse);
        bytes[checkNum++] = 0x00;
        for(byte aByte : stream) bytes[checkNum++] = aByte;

        bytes[checkNum] = operateHelper.getCheckNum(bytes);

        return operateHelper.sendMessage(bytes,0, true, 10000);
    }

    /**
     * Job sequence: wait for a connection, wait for any connection check to finish, refuse if the
     * serial port is busy, wait for dot data, then send restore. Each copy of each label is then
     * handshaken, its RFID data and image packets are sent, and its progress is reported. Every
     * path ends with exactly one result callback, and any exception reports 2.
     */
    @Override
    public void run() {
        byte[] reBytes, reRFIDBytes;
        ixvodorPrinterParsingProtocol.ResponseResult responseResult;

        try {
            int reCount = 0;
            // Ten checks are counted, 100 ms apart, and the eleventh failed check reports 23, so a
            // connection gets about one second to appear.
            while (!operateHelper.isConnected()) {
                if(operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if(reCount < 10) ++reCount;
                else {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            while (operateHelper.isCheckingConnection()) {
                if(operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            // A busy serial port ends the job at once with code 40, before any packet is sent.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            // 等待点阵数据生成线程生成打印点阵，执行线程循环检测是否所需打印点阵数据已生成完毕
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                // Each wait loop in this method checks the stop flag first, so a cancel during a
                // wait reports 777 without touching the printer.
                if(operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //设置展示的打印信息
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                //程序睡眠一段时间
                try {
                    Thread.sleep(5);   //执行线程睡眠5毫秒
                } catch(Exception e){
                    e.printStackTrace();   //捕获处理线程睡眠时间意外结束或中断异常
                }
            }
            // The first restore is sent until the reply is not resend, which clears any pause left
            // on the printer before the first label. With the stop flag set, a cancel here also
            // returns 777.
            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {    //防止打印线程操作打印机发送失败
                if(operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //发出恢复命令
                responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                responseType = responseResult.responseType;
            }

            // The pause/continue button is set up from the current pause flag before the first
            // label is handled.
            if(!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());  //初始化暂停按钮是否为"继续"状态
            }

            // i walks the labels and j runs from 1 through the copy count. The retry paths below
            // decrement j and continue, so the for-loop increment brings them back to the same
            // copy.
            for (int i = 0; i < operateHelper.getPrintListCount(); i++) {
                for (int j = 1; j <= operateHelper.getPrintCounts(); j++) {

                    // Blocks until the printer reports ready, paused handling done, or the job can
                    // no longer go on, and leaves the outcome in responseType.
                    operateShakeHandCommand();  //发送检测命令

                    // A printer cancel or a missing reply ends the job with -1 after a 2 s pause.
                    // No cancel is sent because the printer is not answering normally.
                    if(responseType == ixvodorPrinterParsingProtocol.ResponseType.exit || responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                        try {
                            Thread.sleep(2000);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        if(responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) System.out.println("打印机无应答！");
                        else System.out.println("打印机请求取消打印操作！");
                        //通知程序打印异常结束
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // A cancel packet goes to the printer only after at least one label has
                        // been sent. In that case this thread waits about 8 s in total before
                        // reporting 777.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand(2000);
                            try {
                                Thread.sleep(3000);
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // The current number is counted from 1 across all copies. For example, 3
                    // copies per label, i = 1 and j = 2 give 3 * 1 + 2 = 5.
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;  //重置操作指令返回类型，为确认执行指令成功状态
                    //更新当前准备打印的序号
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * i + j);
                    //确定是否全程自动打印，不需显示打印进度管理按钮，直接隐藏
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum()) <= 0
                            && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {  //判断是否需要隐藏暂停、继续打印按钮
                        // Reached only on the final copy of the job while nothing is paused, so no
                        // button is left to press.
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    //等待获取当前的点阵数据内容
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand(2000);
                                try {
                                    Thread.sleep(3000);
                                } catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if(!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand(2000);
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        //设置展示的打印信息
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";   //重置等待时添加提示信息
                        //程序睡眠一段时间
                        try {
                            Thread.sleep(5);   //执行线程睡眠5毫秒
                        } catch(Exception e){
                            e.printStackTrace();   //捕获处理线程睡眠时间意外结束或中断异常
                        }
                    }
                    //开始点阵数据打印操作
                    boolean isPrintStart = operateHelper.isRFIDPrinter()
                            ? operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0
                            : operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0;
                    // An RFID printer may print a label that has only RFID data. Otherwise dot
                    // data is required, and when nothing is available the job ends with 14.
                    if (!isPrintStart) {    //判断点阵数据是否为空，不为空才可以打印
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand(2000);
                        }
                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }

                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    // The progress text follows the pause flag: pausing/printed while paused and
                    // printing/preprint while running.
                    if (operateHelper.isPausePrintThread()) {
                        //设置展示的打印信息
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }
                    else {
                        //设置展示的打印信息
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    //发送RFID字节数据
                    String stringRFID = operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0 ? operateHelper.getDotArrayThreadClass().getRfidStringList().get(0) : "";
                    // RFID data is taken from the front of the RFID lists, which stay aligned with
                    // the dot list until the label's copies are finished. A missing location or
                    // byte type falls back to epc and single byte.
                    if(!stringRFID.isEmpty()) {
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        // Double-byte content must be made of hex digits only, or the job ends
                        // with 41. An odd length is padded with a trailing "0", so "ABC" becomes
                        // "ABC0" and is sent as two bytes.
                        if(rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            if(!stringRFID.matches("^[A-Fa-f0-9]+$")) {
                                System.out.println("RFID内容（" + stringRFID + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand(2000);
                                }
                                operateHelper.callbackPrinterOperateInterface(41);
                                return;
                            }
                            if(stringRFID.length() % 2 != 0) stringRFID = stringRFID + "0";
                        }

                        reRFIDBytes = null;
                        // Double-byte content is combined two characters per byte. Otherwise the
                        // string goes through toHexString and is cut to its first 256 characters
                        // before conversion.
                        switch (rfidStorageByteType) {
                            case double_byte:
                                reRFIDBytes = new byte[stringRFID.length() / 2];
                                for(int k = 0; k < stringRFID.length(); k += 2) {
                                    char H = stringRFID.charAt(k);
                                    char L = stringRFID.charAt(k + 1);
                                    reRFIDBytes[k / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(H, L);
                                }
                                break;
                            default:
                                stringRFID = ixvodorPrinterByteHelper.toHexString(stringRFID);
                                if(!stringRFID.isEmpty()) {
                                    if(stringRFID.length() > 256) stringRFID = stringRFID.substring(0, 256);
                                    reRFIDBytes = ixvodorPrinterByteHelper.HexString2Bytes(stringRFID);
                                }
                                break;
                        }
                        if(reRFIDBytes != null) {
                            // An odd byte count is padded with one 0x00, so a 5-byte value is sent
                            // as 6 bytes.
                            if(reRFIDBytes.length % 2 != 0) {
                                reBytes = new byte[reRFIDBytes.length + 1];
                                System.arraycopy(reRFIDBytes, 0, reBytes, 0, reRFIDBytes.length);
                                reBytes[reBytes.length - 1] = 0x00;
                                reRFIDBytes = reBytes;
                            }

                            ArrayList<byte[]> reRFID = new ArrayList<>();
                            reRFID.add(reRFIDBytes);
                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;  //重置操作指令返回类型，为确认执行指令成功状态
                            // The RFID packet is resent only on resend. Error, reprint and resnull
                            // then restart the same copy from the handshake.
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                //发送RFID数据包
                                responseResult = parsingResponseByteArray(operate1ACommand(reRFID, rfidStorageLocation));
                                responseType = responseResult.responseType;
                            }

                            //需要根据返回类型重新走流程，重新打印当前标签
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                                // j-- followed by continue repeats this copy: the loop increment
                                // restores j, so the label is handshaken and sent again from the
                                // start.
                                j--;
                                continue;
                            }
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.reprint) {
                                j--;
                                continue;
                            }
                            //当返回值为"打印机无应答"时，需要重新走流程
                            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                                j--;
                                continue;
                            }
                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                        }
                    }

                    // The dot data is the front entry of the generator's list and stays there
                    // until all copies of the label are sent. An empty entry moves to the next
                    // copy without sending any image.
                    ArrayList<ixvodorPrinterByteArrayHelper> printByte = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if(printByte == null || printByte.size() == 0) continue;
                    //发送点阵数据包并检测打印进度
                    int posY = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[0] * CreateC18DotArray.verticalScale);
                    // The vertical offset comes from this label's rectangle, scaled by the
                    // vertical scale and passed through MathFloat. Print directions 0 and 2 use
                    // the rectangle's second value, and other directions use the first.
                    if(operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                        posY = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[1] * CreateC18DotArray.verticalScale);
                    }
                    ixvodorPrinterByteArrayHelper currPSendBythHelper;
                    boolean isRePrint = false;
                    //图像数据分成多包发送
                    for (int k = 0; k < printByte.size(); k++) {
                        // The label image is split into several packets. Each one is sent until
                        // the reply is not resend, then waited on until the printer leaves the
                        // wait state.
                        currPSendBythHelper = printByte.get(k);
                        responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;  //重置操作指令返回类型，为确认执行指令成功状态
                        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend){
                            // The countdown number is the count of packets still to come, so three
                            // packets carry 2, 1 and 0.
                            responseResult = parsingResponseByteArray(operate1BCommand(currPSendBythHelper.getByteArray(), (printByte.size() - k - 1), currPSendBythHelper.getHeight(), posY));
                            responseType = responseResult.responseType;
                        }

                        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) {
                            //发送握手请求，解析返回的数据包
                            responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
                            responseType = responseResult.responseType;
                            // While waiting, a resend reply to the status poll is treated as more
                            // waiting, so polling ends only on another state.
                            responseType = responseType == ixvodorPrinterParsingProtocol.ResponseType.resend ? ixvodorPrinterParsingProtocol.ResponseType.wait : responseType;
                        }

                        // A printer cancel does not stop the remaining packets of this label. It
                        // is only noted, and acted on after the label is reported as sent.
                        if(responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
                            isRePrint = true;
                        }
                        //当返回值为"打印机无应答"时，需修改进度，重新打印当前标签
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
                            // A missing reply, an error or a reprint stops the packets, and the
                            // checks after the loop then repeat the same copy.
                            j--;
                            break;
                        }
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                            j--;
                            break;
                        }
                        //需要重新走流程，重新打印当前标签
                        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.reprint) {
                            j--;
                            break;
                        }

                        // The reset keeps the checks after the loop from seeing an old state once
                        // every packet has been accepted.
                        responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;  //重置操作指令返回类型，为确认执行指令成功状态
                    }
                    if(responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) continue;
                    if(responseType == ixvodorPrinterParsingProtocol.ResponseType.error) continue;
                    if(responseType == ixvodorPrinterParsingProtocol.ResponseType.reprint) continue;

                    // The number of the last fully sent copy, using the same formula as the
                    // current number. It also decides whether cancel paths send a cancel packet.
                    operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * i + j);   //更新记录已发送数据打印的序号
                    System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                    //通知程序一张标签完整打印发送完毕
                    operateHelper.callbackPrinterOperateInterface(999);

                    // If the printer asked to cancel with labels still to come, the job sends a
                    // cancel and ends with -1. On the final copy the job instead runs through to
                    // normal completion.
                    if(isRePrint && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                        System.out.println("打印机请求取消打印操作！");
                        operateCancelCommand(2000);
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                }
                //移除记录的标签点阵数据
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                // Once all copies of a label are sent, the front entries of the dot, RFID content,
                // byte-type and location lists are dropped together, so index 0 points at the next
                // label.
                if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                // Lowering the wait count tells the generator thread that one label has been used.
                // After the last label, code 0 reports a normal finish.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
    
            // 没有异常返回值，标签正常处理完毕
            operateHelper.callbackPrinterOperateInterface(0); 
            System.out.println("打印操作完成！");
        }
        catch (Exception e) //捕获程序处理异常
        {
            // Any exception inside run ends the job with code 2, including one raised while
            // reading the lists shared with the generator thread.
            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
