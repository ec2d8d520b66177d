/*
 * Runs one print job for S1 printers on a worker thread. It first waits for the connection, any
 * connection check and the first generated label image. It then loops over labels and copies: it
 * polls printer state, writes RFID data with command 0x1A when there is any, and streams each
 * label's image blocks with command 0x1B. Every frame built here starts with 0x66, a two-byte
 * little-endian total length and a command byte, and ends with a getCheckNum byte. The
 * responseType field carries each parsed reply between steps, and outcomes reach the app as
 * callbackPrinterOperateInterface codes and ixvodorPrinterAsyncProgress fields.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * S1打印机操作线程
 */
class OperateS1PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * Each state maps to a sub-command byte of the 0x10 frame: search 0, pause 1, restore 2,
     * cancel 3.
     */
    private enum PrintTaskState {
        search,     //查询打印状态
        pause,      //暂停打印
        restore,    //恢复打印
        cancel      //取消打印
    }

    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Starts as resend, so the first restore loop in run sends at least once. Later steps read and
     * overwrite this shared value.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateS1PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        super(operateHelper);
        this.operateHelper = operateHelper;
    }

    //发送0x10指令：查询、暂停、恢复或取消打印
    private byte[] operateShakeHand(PrintTaskState taskState) {
        // Fixed six-byte frame: header, length 6 (low byte, then high byte), command 0x10,
        // sub-command, checksum.
        byte[] sendBuf = new byte[6];
        sendBuf[0] = (byte) 0x66;
        sendBuf[1] = (byte) 0x06;
        sendBuf[2] = (byte) 0x00;
        sendBuf[3] = (byte) 0x10;
        switch (taskState) {
            case pause: sendBuf[4] = 0x01; break;
            case restore: sendBuf[4] = 0x02; break;
            case cancel: sendBuf[4] = 0x03; break;
            default: sendBuf[4] = 0x00; break;
        }
        // The checksum slot is still 0 when getCheckNum reads the buffer.
        sendBuf[5] = operateHelper.getCheckNum(sendBuf);
        return operateHelper.sendMessage(sendBuf, 0, true, 10000);
    }

    //发送查询指令，处理暂停、恢复及打印机异常状态
    private void operateShakeHandCommand() {
        if (responseType == ResponseType.exit) return;      //APP被退出，直接返回
        if (responseType == ResponseType.resnull) responseType = ResponseType.resend;     //打印机无响应
        // Holds the last error code reported, so each new error is called back only once, and a
        // return to 0 refreshes the progress display.
        int ng_type = 0;
        // Keeps polling until the printer reports a state other than resend, pause, error or wait
        // (for example success), or until the app stops the thread.
        while (responseType == ResponseType.resend || responseType == ResponseType.pause
                || responseType == ResponseType.error || responseType == ResponseType.wait) {
            // Breaking here leaves responseType unchanged; run checks isStopped right after this
            // method returns.
            if (operateHelper.isStopPrintThread()) break;
            //接收到APP的暂停打印指令
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                // The auto-pause flag is set before sending, so this branch runs only once per
                // pause request.
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                // Resends the pause frame until the reply parses to anything other than resend.
                while (responseType == ResponseType.resend) {
                    responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.pause)).responseType;
                }
            }
            //接收到APP的恢复打印指令
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                // Clearing ng_type lets the same error be reported again after a resume.
                ng_type = 0;
                while (responseType == ResponseType.resend) {
                    responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore)).responseType;
                }
            }

            //查询打印机状态
            ResponseResult result = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
            responseType = result.responseType;
            // An error reply marks the printer as auto-paused; the next success reply clears the
            // flag.
            if (responseType == ResponseType.error) operateHelper.setPrinterAutoPause(true);
            if (responseType == ResponseType.pause) {
                // Callback 34 fires only when the pause came from the printer, not from the app,
                // and was not already known.
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(34);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            if (responseType == ResponseType.success) {
                // Callback 36 fires only when both the app pause flag and the auto-pause flag are
                // set at the moment the printer reports success.
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                operateHelper.setPrinterAutoPause(false);
                ng_type = 0;
            }

            //打印机异常时回调，否则刷新进度显示
            if (ng_type != result.reError) {
                ng_type = result.reError;
                if (ng_type != 0) {
                    operateHelper.callbackPrinterOperateInterface(ng_type);
                } else {
                    showPrintingProgress();
                }
            }
        }
    }

    //执行取消打印命令
    private void operateCancelCommand() {
        // Sends cancel only while the helper reports a stop in progress; otherwise it returns
        // without contacting the printer.
        if (!operateHelper.isStoppingPrintThread()) return;
        ResponseType cancelResponseType = ResponseType.resend;
        // Retries only on resend; any other parsed reply ends the cancel.
        while (cancelResponseType == ResponseType.resend) {
            cancelResponseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel)).responseType;
        }
    }

    //生成并发送RFID写入指令0x1A：[存储区,长度,数据]
    private byte[] operate1ACommand(ArrayList<byte[]> rfidContentList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation) {
        // Maps the storage location to an area byte: reserved 0, epc and any other value 1, tid 2,
        // user 3.
        int area;
        switch (rfidStorageLocation) {
            case reserved: area = 0; break;
            case tid: area = 2; break;
            case user: area = 3; break;
            default: area = 1; break;
        }
        // Length is 5 (four header bytes plus the checksum) plus an area byte, a length byte and
        // the data for each entry. One 12-byte entry gives 5 + 14 = 19.
        int len = 5;
        for (byte[] rfidContent : rfidContentList) {
            len += 2 + rfidContent.length;
        }
        byte[] sendBuf = new byte[len];
        sendBuf[0] = (byte) 0x66;
        // The length goes low byte first, so 300 is sent as 0x2C, then 0x01.
        sendBuf[1] = (byte) (len & 0xFF);
        sendBuf[2] = (byte) (len >> 8 & 0xFF);
        sendBuf[3] = (byte) 0x1A;
        int n = 4;
        for (byte[] rfidContent : rfidContentList) {
            sendBuf[n++] = (byte) area;
            // Each entry's length takes a single byte.
            sendBuf[n++] = (byte) (rfidContent.length & 0xFF);
            System.arraycopy(rfidContent, 0, sendBuf, n, rfidContent.length);
            n += rfidContent.length;
        }
        // The checksum fills the last byte after all entries are copied in.
        sendBuf[len - 1] = operateHelper.getCheckNum(sendBuf);
        return operateHelper.sendMessage(sendBuf, 0);
    }

    //生成并发送点阵图片指令0x1B
    private byte[] operate1BCommand(byte[] btImage, int ungsNum, int imgHeight, int labelLength) {
        // 17 header bytes, then the image block, then one checksum byte, so a 1000-byte block
        // gives a 1018-byte frame.
        int len = 17 + btImage.length + 1;
        byte[] sendBuf = new byte[len];
        sendBuf[0] = (byte) 0x66;
        sendBuf[1] = (byte) (len & 0xFF);
        sendBuf[2] = (byte) (len >> 8 & 0xFF);
        sendBuf[3] = (byte) 0x1B;
        //打印浓度(默认0x1F)及标签间隙类型
        int darkness = operateHelper.getDarkness();
        // A darkness of zero or less means the default 0x1F. Otherwise only the low five bits are
        // kept, so 40 becomes 8.
        darkness = darkness > 0 ? (darkness & 0x1F) : 0x1F;
        // The top three bits give the gap type. A non-negative ddf gap forces 0x20 whatever the
        // clearance type. Otherwise blackmark sets 0x40, ddf sets 0x20, translucent leaves the
        // bits clear, and any other type sets all three (0xE0).
        if (operateHelper.getDdfGap() >= 0) {
            darkness = darkness | 0x20;
        } else {
            switch (operateHelper.getLabelClearanceType()) {
                case blackmark: darkness = darkness | 0x40; break;
                case ddf: darkness = darkness | 0x20; break;
                case translucent: break;
                default: darkness = darkness | 0xE0; break;
            }
        }
        sendBuf[4] = (byte) darkness;
        //标签裁切类型(7:不裁切)及标签保存类型
        int cutType = operateHelper.getLabelCutType();
        // A negative cut type becomes 7; other values keep their low three bits. The save type
        // takes bits 3 and 4.
        cutType = cutType < 0 ? 0x07 : (cutType & 0x07);
        sendBuf[5] = (byte) (cutType | ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18));
        //打印总张数
        int total = operateHelper.getPrintListCount() * operateHelper.getPrintCounts();
        sendBuf[6] = (byte) (total & 0xFF);
        sendBuf[7] = (byte) (total >> 8 & 0xFF);
        //当前打印序号
        sendBuf[8] = (byte) (operateHelper.getCurrPrintNum() & 0xFF);
        sendBuf[9] = (byte) (operateHelper.getCurrPrintNum() >> 8 & 0xFF);
        //打印份数，固定为1
        sendBuf[10] = (byte) 1;
        //标签长度
        sendBuf[11] = (byte) (labelLength & 0xFF);
        sendBuf[12] = (byte) (labelLength >> 8 & 0xFF);
        //图片块行数
        sendBuf[13] = (byte) (imgHeight & 0xFF);
        sendBuf[14] = (byte) (imgHeight >> 8 & 0xFF);
        //剩余图片块数
        sendBuf[15] = (byte) (ungsNum & 0xFF);
        //色图层数
        sendBuf[16] = (byte) 0;
        // The image block starts at offset 17, right after the layer-count byte.
        System.arraycopy(btImage, 0, sendBuf, 17, btImage.length);
        sendBuf[len - 1] = operateHelper.getCheckNum(sendBuf);
        return operateHelper.sendMessage(sendBuf, 0, true, 10000);
    }

    //刷新打印进度显示
    private void showPrintingProgress() {
        // Shows the pausing title while the app pause flag is set and the printing title
        // otherwise; both get the total-count remark.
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

    //显示等待点阵生成
    private void showWaitingProgress() {
        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
        ixvodorPrinterAsyncProgress.showRemark = "";
        ixvodorPrinterAsyncProgress.showIntro = "";
    }

    //程序请求取消打印时回调[777]并返回true
    private boolean isStopped() {
        // Each sleeping wait loop in run calls this first, so a stop request ends the job within
        // one poll.
        if (!operateHelper.isStopPrintThread()) return false;
        cancelByProgram(777);
        return true;
    }

    private static void sleep(long millis) {
        try {
            // An interruption is printed and swallowed, so the calling loop just checks its
            // condition again sooner.
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //程序请求取消打印（已发送标签时通知打印机取消）
    private void cancelByProgram(int callbackValue) {
        System.out.println("程序请求取消打印操作！");
        // The printer is told to cancel only after at least one label has been reported sent;
        // before that, only the app is notified.
        if (operateHelper.getSendPrintNum() > 0) {
            operateCancelCommand();
        }
        operateHelper.callbackPrinterOperateInterface(callbackValue);
    }

    //RFID内容转为写入字节，内容不符合双字节规则时返回null
    private byte[] getRfidBytes(String rfidContent, ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType) {
        byte[] rfidByteArray = null;
        // Double-byte mode reads the text as hex digits. Single-byte mode converts it with
        // toHexString and keeps at most 256 hex characters before turning them back into bytes.
        if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
            if (!rfidContent.matches("^[A-Fa-f0-9]+$")) {
                System.out.println("RFID内容（" + rfidContent + "），不符合双字节类型存储规则！");
                return null;
            }
            // An odd digit count is padded with '0', so "ABC" becomes "ABC0", giving the two bytes
            // 0xAB and 0xC0.
            if (rfidContent.length() % 2 != 0) {
                rfidContent += "0";
            }
            rfidByteArray = new byte[rfidContent.length() / 2];
            for (int k = 0; k < rfidContent.length(); k += 2) {
                rfidByteArray[k / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(rfidContent.charAt(k), rfidContent.charAt(k + 1));
            }
        } else {
            String str = ixvodorPrinterByteHelper.toHexString(rfidContent);
            if (str.length() > 256) {
                str = str.substring(0, 256);
            }
            rfidByteArray = ixvodorPrinterByteHelper.HexString2Bytes(str);
        }
        //内容字节长度不为偶数时，末尾追加0
        if (rfidByteArray.length % 2 != 0) {
            byte[] newRfidByteArray = new byte[rfidByteArray.length + 1];
            System.arraycopy(rfidByteArray, 0, newRfidByteArray, 0, rfidByteArray.length);
            rfidByteArray = newRfidByteArray;
        }
        return rfidByteArray;
    }

    @Override
    public void run() {
        try {
            //等待打印机连接，尝试10次后提示[23]
            int attempt = 0;
            while (!operateHelper.isConnected()) {
                if (isStopped()) return;
                if (attempt >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                attempt++;
                sleep(100);
            }

            //等待心跳检测完成
            while (operateHelper.isCheckingConnection()) {
                if (isStopped()) return;
                sleep(10);
            }

            //串口正被占用
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            //等待第一张标签点阵生成
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (isStopped()) return;
                showWaitingProgress();
                sleep(5);
            }

            //发送恢复打印指令
            while (responseType == ResponseType.resend) {
                if (isStopped()) return;
                responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore)).responseType;
            }

            // refreshProgressButton gets the current pause flag, unless the helper hides the
            // button.
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            //遍历标签列表，按份数循环打印
            for (int i = 0; i < operateHelper.getPrintListCount(); i++) {
                for (int count = 1; count <= operateHelper.getPrintCounts(); count++) {
                    // Stays inside while the replies are resend, pause, error or wait, then checks
                    // how the polling ended.
                    operateShakeHandCommand();
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        System.out.println(responseType == ResponseType.resnull ? "打印机无应答！" : "打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    if (isStopped()) return;
                    // Resets the shared state so the following send loops begin by sending.
                    responseType = ResponseType.resend;
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * i + count);
                    //最后一张时隐藏暂停按钮
                    if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0
                            && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    //等待当前标签点阵
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0
                            || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (isStopped()) return;
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("点阵生成线程已终止，异常退出！");
                            cancelByProgram(-1);
                            return;
                        }
                        showWaitingProgress();
                        sleep(5);
                    }

                    //点阵或RFID数据为空时提示[14]
                    boolean isPrint = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0;
                    if (operateHelper.isRFIDPrinter()) {
                        isPrint = isPrint || operateHelper.getDotArrayThreadClass().getRfidStringList().size() != 0;
                    }
                    if (!isPrint) {
                        System.out.println("无打印内容！");
                        cancelByProgram(14);
                        return;
                    }
                    System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");
                    showPrintingProgress();

                    //有RFID内容时发送0x1A指令
                    String rfidContent = "";
                    // Only the first pending RFID entry is used. Location defaults to epc and byte
                    // type to single_byte when their lists are empty.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidContent = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if (!rfidContent.isEmpty()) {
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        byte[] rfidByteArray = getRfidBytes(rfidContent, rfidStorageByteType);
                        // null means the text failed the double-byte hex check, and the job ends
                        // with code 41.
                        if (rfidByteArray == null) {
                            cancelByProgram(41);
                            return;
                        }
                        if (rfidByteArray.length > 0) {
                            ArrayList<byte[]> rfidContentList = new ArrayList<>();
                            rfidContentList.add(rfidByteArray);
                            while (responseType == ResponseType.resend) {
                                responseType = parsingResponseByteArray(operate1ACommand(rfidContentList, rfidStorageLocation)).responseType;
                            }
                            //无应答、异常或需重打时，重新打印当前张
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                // Lowering count before continue repeats the same copy, because
                                // the loop's count++ brings it back: count 2 goes to 1, then back
                                // to 2.
                                count--;
                                continue;
                            }
                            responseType = ResponseType.resend;
                        }
                    }

                    //发送点阵图片块：自上而下，块序号由底部开始计算
                    ArrayList<ixvodorPrinterByteArrayHelper> dotImage = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (dotImage != null && dotImage.size() > 0) {
                        // Label length in dots uses the rectangle's second value for directions 0
                        // and 2 and its first value otherwise, scaled by verticalScale and passed
                        // through MathFloat.
                        int[] labelRectangle = operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i);
                        int labelLength = ixvodorPrinterManager.getInstance().MathFloat(
                                (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2 ? labelRectangle[1] : labelRectangle[0])
                                        * CreateS1DotArray.verticalScale);
                        boolean isCancel = false;
                        // Blocks are sent in order while the remaining-count byte counts down, so
                        // with 3 blocks it sends 2, 1, then 0.
                        for (int k = 0; k < dotImage.size(); k++) {
                            ixvodorPrinterByteArrayHelper printObj = dotImage.get(k);
                            while (responseType == ResponseType.resend) {
                                responseType = parsingResponseByteArray(operate1BCommand(printObj.getByteArray(), dotImage.size() - k - 1, printObj.getHeight(), labelLength)).responseType;
                            }
                            //循环查询，直至当前块打印完毕
                            while (responseType == ResponseType.wait) {
                                responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.search)).responseType;
                                if (responseType == ResponseType.resend) responseType = ResponseType.wait;
                            }
                            // An exit reply does not stop the current label; the cancel is handled
                            // after the label is counted.
                            if (responseType == ResponseType.exit) isCancel = true;
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                // Breaking out with count lowered retries the whole label from its
                                // first block.
                                count--;
                                break;
                            }
                            responseType = ResponseType.resend;
                        }
                        // Skips the sent-count update when the label has to be retried.
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                            continue;
                        }
                        //一张标签打印完毕
                        operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * i + count);
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                        // Code 999 tells the app that one label has finished.
                        operateHelper.callbackPrinterOperateInterface(999);
                        //打印机请求取消打印
                        if (isCancel && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }

                //清除已打印的点阵及RFID数据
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
                // Lowers the ready count by one, matching the front entry just removed.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            //全部打印完毕
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception e) {
            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
