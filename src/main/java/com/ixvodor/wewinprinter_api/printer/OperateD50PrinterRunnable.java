/*
 * Runs a print job on its own thread. It waits for the printer connection and for the dot-array
 * thread to produce image data, then for each label and each copy sends an optional RFID frame
 * (command 0x1A) followed by one image frame (command 0x1B) per image chunk. Every frame starts
 * with 0x66 and a two-byte length, low byte first, then a command byte, and ends with a checksum
 * from operateHelper.getCheckNum. Before each copy, a 0x10 handshake polls the printer state and
 * turns pause, resume and error replies into pause or restore commands and callbacks. The
 * responseType field carries the last parsed reply between these methods, and results and failures
 * leave through callbackPrinterOperateInterface codes.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * 打印处理方式：D50 打印机打印操作线程类
 */
class OperateD50PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * Handshake sub-commands; operateShakeHand maps pause to 1, restore to 2, cancel to 3, and
     * search to 0 through its default branch.
     */
    private enum PrintTaskState {
        search,
        pause,
        restore,
        cancel
    }

    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Last parsed printer reply, shared by run and operateShakeHandCommand. Because it starts at
     * resend, run's initial restore loop sends at least once. Most send loops repeat while it
     * stays resend, so each send step sets it back to resend before its loop.
     */
    private ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;

    public OperateD50PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        super(operateHelper);
        this.operateHelper = operateHelper;
    }

    /**
     * 握手指令
     * @param taskState 查询、暂停、恢复或取消
     * @return 打印机应答数据
     */
    private byte[] operateShakeHand(PrintTaskState taskState) {
        // 01.准备指令数组
        byte[] arr = new byte[6];
        // 02.往待打印的指令数组赋帧头
        arr[0] = 0x66;
        // 03.往待打印的指令数组赋指令长度，存储低位、高位
        arr[1] = 0x06;
        // Six-byte handshake frame: header, length 6 as low then high byte, command 0x10, state
        // byte, checksum. The checksum is computed while the last byte is still zero, so
        // getCheckNum sees the frame with an empty checksum slot.
        arr[2] = 0x00;
        // 04.往待打印的指令数组赋指令集
        arr[3] = 0x10;
        // 05.往待打印的指令数组赋指令状态，暂停、恢复、取消
        switch (taskState) {
            case pause:
                arr[4] = 0x01;
                break;
            case restore:
                arr[4] = 0x02;
                break;
            case cancel:
                arr[4] = 0x03;
                break;
            default:
                // search and any other value send 0, which only queries the state.
                arr[4] = 0x00;
                break;
        }
        // 06.往待打印的指令数组赋校验码
        arr[5] = operateHelper.getCheckNum(arr);
        // 07.发送打印操作指令
        return operateHelper.sendMessage(arr, 0, true, 10000);
    }

    /**
     * 握手操作
     */
    private void operateShakeHandCommand() {
        // 如果是退出，直接退出
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) {
            // Polls the printer before each copy until the reply is no longer resend, pause, error
            // or wait. An exit reply from an earlier step skips polling entirely, so run can
            // report it. resnull is turned back into resend, so a missed reply gets another poll
            // rather than ending the job here.
            return;
        }
        // 判断是否无应答
        if (responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) {
            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
        }
        // 设置记录打印机传回的异常类型
        int lastReError = 0;
        // 需要进行重试
        while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend || responseType == ixvodorPrinterParsingProtocol.ResponseType.pause || responseType == ixvodorPrinterParsingProtocol.ResponseType.error || responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) {
            // 判断是否停止操作线程
            if (operateHelper.isStopPrintThread()) {
                // A stop request leaves responseType at its last value; run checks
                // isStopPrintThread right after this method returns.
                break;
            }
            // 如果操作暂停操作，且打印机未自动暂停
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                // The auto-pause flag is set before sending, so later passes do not send pause
                // again while the app stays paused.
                System.out.println("程序请求暂停打印操作！");
                // 默认打印机是自动暂停状态
                operateHelper.setPrinterAutoPause(true);
                // 设置重试
                responseType = ResponseType.resend;
                // 发送暂停指令
                while (responseType == ResponseType.resend) {
                    // 打印机暂停操作
                    byte[] arrays = operateShakeHand(PrintTaskState.pause);
                    // 获取验证是否成功
                    ResponseResult response = parsingResponseByteArray(arrays);
                    // Retries the pause frame only while the parse asks for resend; any other
                    // outcome, including error, falls through to the status poll below.
                    responseType = response.responseType;
                }
            }
            // Also taken after the printer itself set the flag through an error or pause reply, so
            // once the app is not paused the next pass sends a restore command. Clearing
            // lastReError afterwards makes an error code that is still present be reported again
            // on the next poll.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                // 默认打印机是恢复打印状态
                operateHelper.setPrinterAutoPause(false);
                // 设置重试
                responseType = ResponseType.resend;
                // 发送恢复指令
                while (responseType == ResponseType.resend) {
                    // 打印机恢复打印操作
                    byte[] arrays = operateShakeHand(PrintTaskState.restore);
                    // 获取验证是否成功
                    ResponseResult response = parsingResponseByteArray(arrays);
                    responseType = response.responseType;
                }
                // 重置记录打印机异常状态
                lastReError = 0;
            }
            // 发送操作指令
            byte[] data = operateShakeHand(PrintTaskState.search);
            // 获取打印机状态
            ResponseResult response = parsingResponseByteArray(data);
            // This status poll decides whether the loop ends: success, exit, resnull or reprint
            // stop it, while error, pause, wait and resend poll again.
            responseType = response.responseType;
            // 打印机异常时视为自动暂停
            if (responseType == ResponseType.error) {
                // An error reply marks the printer as auto-paused, which on the next pass triggers
                // the restore branch above unless the app is paused.
                operateHelper.setPrinterAutoPause(true);
            }
            if (responseType == ResponseType.pause) {
                // Callback 34 fires only on the change from running to printer-paused; later pause
                // replies just keep the flag set.
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(34);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            if (responseType == ResponseType.success) {
                // 打印机状态正常，判断是否需要通知恢复打印
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    // Callback 36 fires when the printer reports ready while both the app pause
                    // and the auto-pause flag are set.
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                // Success clears the flag, so the restore branch is not taken on the next copy.
                operateHelper.setPrinterAutoPause(false);
                // 重置记录打印机异常状态
                lastReError = 0;
            }
            // 判断打印机传回的异常状态码是否有变化
            if (lastReError != response.reError) {
                // 记录打印机异常状态码
                lastReError = response.reError;
                // 根据打印机传回的异常状态码判断当前异常类型
                if (lastReError != 0) {
                    // A changed non-zero code is forwarded as the callback code itself, and the
                    // same code repeated on later polls is not reported again. Example: codes 5,
                    // 5, 0 give one callback with 5, then a progress refresh for the 0.
                    operateHelper.callbackPrinterOperateInterface(lastReError);
                } else {
                    // A return to code 0 restores the normal progress texts, choosing the paused
                    // or printing wording from the app pause flag.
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
     * 打印取消
     */
    private void operateCancelCommand() {
        // Sends the cancel handshake only when the helper reports a stop in progress, retrying
        // while the reply is resend. The local responseType hides the field, so the shared reply
        // state is left as it was.
        if (!operateHelper.isStoppingPrintThread()) {
            return;
        }
        // 需要进行重试
        ResponseType responseType = ResponseType.resend;
        while (responseType == ResponseType.resend) {
            // 打印机取消打印操作
            byte[] arrays = operateShakeHand(PrintTaskState.cancel);
            // 获取验证是否成功
            ResponseResult response = parsingResponseByteArray(arrays);
            responseType = response.responseType;
        }
    }

    /**
     * 发送RFID数据
     * @param rfidStringList 待写入的RFID字节流集合
     * @param storageLocation RFID存储区域
     * @return 打印机应答数据
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidStringList, ixvodorPrinterOperateAPI.RFIDStorageLocation storageLocation) {
        // 准备RFID指令数组
        ArrayList<byte[]> rfidByteList = new ArrayList<>();
        // 获取数组长度
        long lineCount = 5;
        // 遍历拼接字符串
        for (byte[] rfidArr : rfidStringList) {
            // 计算行数
            lineCount += rfidArr.length + 2;
            // 准备指令块数组
            byte[] rfid = new byte[rfidArr.length + 2];
            // 记录区域
            int area = 3;
            // Builds a 0x1A frame: header, two-byte length, command, then one block per entry (an
            // area byte, a data-length byte masked to 0..255, then the data), and a checksum.
            // lineCount starts at 5 for header, length, command and checksum, and each block adds
            // its data length plus 2. Example: one 4-byte entry gives 5 + 6 = 11 bytes. The area
            // depends only on storageLocation, so every block gets the same area; unmatched
            // locations keep 3.
            switch (storageLocation){
                case epc:
                    area = 1;
                    break;
                case reserved:
                    area = 0;
                    break;
                case tid:
                    area = 2;
                    break;
            }
            // 存储区域指令
            rfid[0] = (byte) area;
            // 存储长度指令
            rfid[1] = (byte) (rfidArr.length & 0xFF);
            // 遍历赋值
            int i = 2;
            for (byte a : rfidArr) {
                rfid[i] = a;
                i++;
            }
            // 添加到指令块数组集合
            rfidByteList.add(rfid);
        }
        // 准备正式数组
        byte[] arr = new byte[(int) lineCount];
        // 赋帧头
        arr[0] = 0x66;
        // 存储长度赋值
        byte[] lineByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString((int)lineCount));
        // For lengths above 255 the helper's bytes are written index 1 first, then index 0, giving
        // the low byte then the high byte in the frame. Lengths of at most 255 take the helper's
        // first byte and a zero high byte.
        if (lineCount > 255) {
            arr[1] = lineByte[1];
            arr[2] = lineByte[0];
        } else {
            arr[1] = lineByte[0];
            arr[2] = 0x00;
        }
        // 赋指令集
        arr[3] = 0x1A;
        // 记录指令
        int dcount = 4;
        // Blocks are copied from byte 4 onward, right after the command byte, and fill up to the
        // checksum slot.
        for (byte[] rfid : rfidByteList) {
            for (byte r : rfid) {
                arr[dcount] = r;
                dcount++;
            }
        }
        // 赋校验码
        arr[(int) (lineCount - 1)] = operateHelper.getCheckNum(arr);
        // 返回获取其输出流，发送打印操作指令
        return operateHelper.sendMessage(arr, 0);
    }

    /**
     * 发送打印数据
     * @param data 待打印内容
     * @param markHeight 待打印内容的黑标高度
     * @param printHeight 待打印内容的打印高度
     * @param posX 待打印内容的黑标位置
     * @return 打印机应答数据
     */
    private byte[] operate1BCommand(byte[] data, int markHeight, int printHeight, int posX) {
        // Builds the 0x1B image frame: 17 bytes of fixed fields, then the image data, then one
        // checksum byte, so 100 data bytes give a 118-byte frame. After the command come the
        // density byte, the cut byte, total copies, current number, print mode 1, posX,
        // printHeight and markHeight, then the data. The multi-byte fields are two bytes each, low
        // byte first. dcount tracks the next free byte and must end at lineCount - 1.
        int dcount = 0;
        long lineCount = data.length + 17 + 1;
        // 准备图像结构体指令头数组
        byte[] arr = new byte[(int) lineCount];
        // 赋帧头
        arr[dcount] = 0x66;
        dcount++;
        // 存储长度赋值
        byte[] lineByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString((int)lineCount));
        if (lineCount > 255) {
            arr[dcount] = lineByte[1];
            dcount++;
            arr[dcount] = lineByte[0];
            dcount++;
        } else {
            arr[dcount] = lineByte[0];
            dcount++;
            arr[dcount] = 0x00;
            dcount++;
        }
        // 赋指令集
        arr[dcount] = 0x1B;
        dcount++;
        // 赋档位
        int ds = operateHelper.getDarkness();
        // A darkness above 0 keeps only its low 5 bits, so 32 would become 0; 0 or a negative
        // value uses 0x1F. The top 3 bits hold the gap mode.
        int dens = ds > 0 ? (ds & 0x1F) : 0x1F;
        // With a negative ddf gap, the label clearance type picks the mode bits; any gap of 0 or
        // more forces 0x20. Example: darkness 10 with blackmark and gap -1 gives 0x0A | 0x40 =
        // 0x4A.
        if (operateHelper.getDdfGap() < 0) {
            switch (operateHelper.getLabelClearanceType()) {
                case ddf:
                    dens = dens | 0x20;
                    break;
                case blackmark:
                    dens = dens | 0x40;
                    break;
                case translucent:
                    dens = dens | 0x00;
                    break;
                default:
                    dens = dens | 0xE0;
                    break;
            }
        } else {
            dens = dens | 0x20;
        }
        arr[dcount] = (byte) dens;
        dcount++;
        // 赋切刀位置
        int cut = operateHelper.getLabelCutType();
        // The low 3 bits carry the cut type, or 7 when it is negative; bits 3 and 4 carry the save
        // type value. Example: cut 1 and save value 2 give 1 | 0x10 = 0x11. Save values above 3
        // lose their bits outside the mask.
        cut = cut >= 0 ? (cut & 0x007) : 0x07;
        cut = cut | ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18);
        arr[dcount] = (byte) cut;
        dcount++;
        // 赋总打印数
        byte[] countByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // The total is the label count times the copies per label; for example, 4 labels × 3
        // copies = 12, written low byte first.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            arr[dcount] = countByte[1];
            dcount++;
            arr[dcount] = countByte[0];
            dcount++;
        } else {
            arr[dcount] = countByte[0];
            dcount++;
            arr[dcount] = 0x00;
            dcount++;
        }
        // 赋序号
        byte[] orderByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // run sets currPrintNum before each copy, so this is the 1-based position of the copy in
        // the whole job.
        if (operateHelper.getCurrPrintNum() > 255) {
            arr[dcount] = orderByte[1];
            dcount++;
            arr[dcount] = orderByte[0];
            dcount++;
        } else {
            arr[dcount] = orderByte[0];
            dcount++;
            arr[dcount] = 0x00;
            dcount++;
        }
        // 赋打印模式
        arr[dcount] = 0x01;
        dcount++;
        // 赋黑标位置
        byte[] posXByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(posX));
        // run passes the scaled label offset here as posX.
        if (posX > 255) {
            arr[dcount] = posXByte[1];
            dcount++;
            arr[dcount] = posXByte[0];
            dcount++;
        } else {
            arr[dcount] = posXByte[0];
            dcount++;
            arr[dcount] = 0x00;
            dcount++;
        }
        // 赋打印高度
        byte[] printHeightByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(printHeight));
        // run passes the chunk's own height here.
        if (printHeight > 255) {
            arr[dcount] = printHeightByte[1];
            dcount++;
            arr[dcount] = printHeightByte[0];
            dcount++;
        } else {
            arr[dcount] = printHeightByte[0];
            dcount++;
            arr[dcount] = 0x00;
            dcount++;
        }
        // 赋黑标高度
        arr[dcount] = (byte) (markHeight & 0xFF);
        // Only the low byte of markHeight is sent, and the second byte is always 0. run passes the
        // number of chunks still to follow, so the last chunk of a copy sends 0.
        dcount++;
        arr[dcount] = 0x00;
        dcount++;
        // 遍历赋值
        for (byte x : data) {
            arr[dcount] = x;
            dcount++;
        }
        // 赋校验码
        arr[(int) (lineCount - 1)] = operateHelper.getCheckNum(arr);
        // 返回获取其输出流，发送打印操作指令
        return operateHelper.sendMessage(arr, 0, true, 10000);
    }

    /**
     * Runs the job in this order: wait for the connection, wait for the connection check, reject a
     * busy serial port, wait for the first image, send a restore handshake, then print every copy.
     * Each exit path reports one callback code and returns. A stop request gives 777, normal
     * completion 0, and any exception 2.
     */
    @Override
    public void run() {
        try {
            // 等待打印机连接
            int errorCount = 0;
            // Up to 10 polls, 100 ms apart (about one second), before reporting 23.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (errorCount >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                errorCount++;
                try {
                    Thread.sleep(100);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            // 等待连接检查结束
            while (operateHelper.isCheckingConnection()) {
                // 判断是否停止操作线程
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            // 检查打印机串口是否被占用异常
            if (operateHelper.isSerialWorking()) {
                // A busy serial port ends the job with 40 before any frame is sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }
            // 等待图像字节流生成
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                // 需要判断操作是否已终止
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // While no image is ready, the progress texts show the waiting state, polled every
                // 5 ms.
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
            // 初始发送恢复打印指令，检查打印机是否处于正常状态
            while (responseType == ResponseType.resend) {
                // 判断是否停止操作打印
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // 打印机恢复打印操作
                byte[] arrays = operateShakeHand(PrintTaskState.restore);
                // 获取验证是否成功
                ResponseResult response = parsingResponseByteArray(arrays);
                // The initial restore handshake repeats while the reply is resend. Its final value
                // is what operateShakeHandCommand sees on the first copy, so an exit reply here
                // makes the first copy end with -1.
                responseType = response.responseType;
            }
            // 初始操作显示按钮
            if (!operateHelper.isHiddenPrintButton()) {
                // The button state reflects the app pause flag at the start of the job.
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            // 开始轮询执行打印操作
            for (int arrIndex = 0; arrIndex < operateHelper.getPrintListCount(); arrIndex++) {
                for (int i = 1; i <= operateHelper.getPrintCounts(); i++) {
                    // 发送握手指令校验打印机是否处于正常打印状态
                    operateShakeHandCommand();
                    // 检查打印机是否已中途退出停止操作线程
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        // exit and resnull both report -1; only the console message differs.
                        if(responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        }else{
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    // 判断是否停止操作线程
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        // A cancel goes to the printer only if at least one copy was already sent.
                        if (operateHelper.getSendPrintNum() > 0) {
                            // 打印机取消打印操作
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // 初始化重试
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                    // 记录当前已操作数量
                    operateHelper.setCurrPrintNum((operateHelper.getPrintCounts() * arrIndex) + i);
                    // 判断所有打印完毕，不显示按钮
                    if (((operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) - operateHelper.getCurrPrintNum()) <= 0 && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        // Example: with 2 labels × 3 copies, arrIndex 1 and i 3 give currPrintNum
                        // 6, leaving 0, so the button is hidden for the final copy unless anything
                        // is paused.
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    // 等待图像字节流生成
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        // 需要判断操作是否已终止
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                // 打印机取消打印操作
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        // 需要判断点阵生成线程是否已停止
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            // The wait ends with -1 once the dot-array thread reports it is no
                            // longer running.
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if (operateHelper.getSendPrintNum() > 0) {
                                // 打印机取消打印操作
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
                    // 判断是否有打印内容
                    boolean hasData = operateHelper.isRFIDPrinter() ? !(operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) : !(operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0);
                    // For RFID printers, either a pending RFID string or an image counts as
                    // content; otherwise an image is required. No content ends the job with 14.
                    if (!hasData) {
                        System.out.println("无打印内容！");
                        if (operateHelper.getSendPrintNum() > 0) {
                            // 打印机取消打印操作
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    // 更新进度显示
                    if (operateHelper.isPausePrintThread()) {
                        // The progress texts follow the same paused or printing choice as the
                        // handshake loop.
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    // 获取当前RFID内容
                    String rfidString = "";
                    // The RFID string, location and byte type are each read from the head of their
                    // list; missing entries give an empty string, epc and single_byte.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = (String) operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    // An empty string skips the RFID frame and goes straight to the image frames.
                    if (!rfidString.isEmpty()) {
                        // RFID存储区域
                        ixvodorPrinterOperateAPI.RFIDStorageLocation storageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            storageLocation = (ixvodorPrinterOperateAPI.RFIDStorageLocation) operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        // RFID存储编码类型
                        ixvodorPrinterOperateAPI.RFIDStorageByteType storageByte = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            storageByte = (ixvodorPrinterOperateAPI.RFIDStorageByteType) operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        // 判断RFID存储是否是按双字节进行存储
                        if (storageByte == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            // 判断RFID内容是否均为16进制字符串
                            if (!rfidString.matches("^[A-Fa-f0-9]+$")) {
                                // Double-byte content must be hex digits only; anything else ends
                                // the job with 41.
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    // 打印机取消打印操作
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(41);
                                return;
                            }
                            // 判断RFID内容长度是否双数
                            if (rfidString.length() % 2 != 0) {
                                // An odd hex length gets a trailing 0 (ABC becomes ABC0), so the
                                // pair loop below never reads past the end.
                                rfidString = rfidString + "0";
                            }
                        }
                        // 获取待存储字节流
                        byte[] rfidByte = null;
                        switch (storageByte) {
                            case double_byte:
                                // Each character pair becomes one byte, so ABC0 yields two bytes.
                                rfidByte = new byte[rfidString.length() / 2];
                                // 将字符串转换为字节流
                                for (int i2 = 0; i2 < rfidString.length(); i2 += 2) {
                                    char c1 = rfidString.charAt(i2);
                                    char c2 = rfidString.charAt(i2 + 1);
                                    byte b = ixvodorPrinterByteHelper.HexStringUnite2Bytes(c1, c2);
                                    rfidByte[i2 / 2] = b;
                                }
                                break;
                            default:
                                // Other byte types convert the text through toHexString and keep
                                // at most 256 hex characters, which is 128 bytes at two characters
                                // per byte. An empty result leaves rfidByte null, and no RFID
                                // frame is sent.
                                String str = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!str.isEmpty()) {
                                    // 最大字节不超过128字节
                                    if (str.length() > 256) {
                                        str = str.substring(0, 256);
                                    }
                                    rfidByte = ixvodorPrinterByteHelper.HexString2Bytes(str);
                                }
                                break;
                        }
                        if (rfidByte != null) {
                            // 判断字节流长度是否为偶数
                            if (rfidByte.length % 2 != 0) {
                                byte[] newByte = new byte[rfidByte.length + 1];
                                System.arraycopy(rfidByte, 0, newByte, 0, rfidByte.length);
                                newByte[newByte.length - 1] = 0x00;
                                rfidByte = newByte;
                            }
                            ArrayList<byte[]> swList = new ArrayList<>();
                            swList.add(rfidByte);
                            // 需要进行重试
                            while (responseType == ResponseType.resend) {
                                // 打印机操作指令
                                byte[] arrays = operate1ACommand(swList, storageLocation);
                                //  获取验证是否成功
                                ResponseResult response = parsingResponseByteArray(arrays);
                                responseType = response.responseType;
                            }
                            // 是否异常退出或者重打
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                // A resnull, error or reprint reply after the RFID frame undoes
                                // the loop increment, so continue redoes this copy from the
                                // handshake, RFID frame included.
                                i--;
                                continue;
                            } else {
                                // Reset to resend so that the image send loop below runs.
                                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                            }
                        }
                    }
                    // 获取当前打印图片字节流集合
                    ArrayList<ixvodorPrinterByteArrayHelper> swList = (ArrayList<ixvodorPrinterByteArrayHelper>) operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    // 判断获取到的字节流是否为空，为OK可发送打印
                    if (swList != null && swList.size() > 0) {
                        // 纵向缩放比例
                        float verticalScale = CreateD50DotArray.verticalScale;
                        // 获取标签打印内容偏移位置
                        int printHeight = 0;
                        // Directions 0 and 2 take element 1 of this label's rectangle and the
                        // others take element 0, scaled by the vertical factor and passed through
                        // MathFloat. The rectangle list is indexed by arrIndex, unlike the other
                        // lists, which are consumed from the head.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            printHeight = ixvodorPrinterManager.getInstance().MathFloat(((int[]) operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(arrIndex))[1] * verticalScale);
                        } else {
                            printHeight = ixvodorPrinterManager.getInstance().MathFloat(((int[]) operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(arrIndex))[0] * verticalScale);
                        }
                        // 是否发送过程中异常退出
                        boolean isExitStatus = false;
                        // 遍历图片字节流集合
                        for (int j = 0; j < swList.size(); j++) {
                            // Chunks are sent in list order, and height counts the chunks after
                            // this one; for example, 3 chunks send 2, 1, 0.
                            ixvodorPrinterByteArrayHelper data = swList.get(j);
                            // 获取黑标高度
                            int height = swList.size() - j - 1;
                            // 循环判断字节流发送是否成功，若成功则退出循环
                            while (responseType == ResponseType.resend) {
                                // 打印机操作指令
                                byte[] arrays = operate1BCommand(data.getByteArray(), height, data.getHeight(), printHeight);
                                //  获取验证是否成功
                                ResponseResult response = parsingResponseByteArray(arrays);
                                responseType = response.responseType;
                            }
                            // 需要进行重试
                            while (responseType == ResponseType.wait) {
                                // 发送握手指令校验打印机状态
                                byte[] ds = operateShakeHand(PrintTaskState.search);
                                // A wait reply is followed by status polls until something else
                                // arrives. resend is mapped back to wait, so polling continues
                                // without resending the chunk.
                                ResponseResult response = parsingResponseByteArray(ds);
                                responseType = response.responseType;
                                // 需要重新发送时继续等待
                                if (responseType == ResponseType.resend) {
                                    responseType = ResponseType.wait;
                                }
                            }
                            // 打印机异常状态记录
                            if (responseType == ResponseType.exit) {
                                // An exit reply is remembered, but the remaining chunks are still
                                // sent, because the else branch below resets the reply to resend.
                                isExitStatus = true;
                            }
                            // 是否异常退出
                            if (responseType == ResponseType.resnull) {
                                // No reply ends the job with -1 immediately.
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                            // 判断是否重新发送
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                // An error or reprint reply undoes the increment and stops sending
                                // chunks; the check after this loop then repeats the copy.
                                i--;
                                break;
                            } else {
                                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                            }
                        }
                        // 判断是否需要退出
                        if (responseType == ResponseType.resnull) {
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        // continue, with i already decremented, restarts this copy, RFID frame
                        // included.
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                            continue;
                        }
                        // 记录已发送打印数量
                        operateHelper.setSendPrintNum((operateHelper.getPrintCounts() * arrIndex) + i);
                        // sendPrintNum counts the copies fully accepted by the printer and gates
                        // later cancel commands; 999 is reported after each one.
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                        operateHelper.callbackPrinterOperateInterface(999);
                        // 是否异常退出
                        if (isExitStatus && operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount() * operateHelper.getPrintCounts())) {
                            // An exit reply during this copy cancels the rest only if copies
                            // remain; when this was the last copy, the job finishes normally.
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }
                // After all copies of a label, the heads of the image and RFID lists are dropped
                // and printWaitCount is decremented, so the next label reads from index 0 again.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // 移除已使用的字节流集合，释放内存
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
                // 修改待生成已完成图像字节流集合数量
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }
            // 回调方法：当前打印操作结束，正常退出
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
