/*
 * Runs one print job on its own thread for the printer. It waits for a connection and for
 * dot-array data produced by the helper's dot-array thread, then handshakes with the printer. For
 * each label in the list and each copy, it may write RFID data, then sends the label's dot-array
 * layers. Every frame starts with byte 102, then two length bytes and a command byte, and ends
 * with a checksum from getCheckNum. Each reply goes through the inherited
 * parsingResponseByteArray, and the responseType field carries the result between methods.
 * Outcomes are reported through numeric callbacks and the static progress fields of
 * ixvodorPrinterAsyncProgress.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * P系列的打印线程类
 */
class OperateP51PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /**
     * Shared with the superclass. Supplies transport, checksum, job settings, the pause and stop
     * flags, the dot-array thread and the callbacks, so every method here reads and writes job
     * state through it.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * 接收数据状态
     */
    private ResponseType responseType = ResponseType.resend;

    /**
     * 查询任务命令枚举
     */
    private enum PrintTaskState {
        /**
         * 查询
         */
        search,
        /**
         * 暂停
         */
        pause,
        /**
         * 恢复
         */
        restore,
        /**
         * 取消
         */
        cancel
    }

    /**
     * 构造方法
     *
     * @param operateHelper 打印机工具类实例
     */
    public OperateP51PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        // The parser base class gets the same helper, so replies are parsed against the same
        // connection state.
        super(operateHelper);
        this.operateHelper = operateHelper;
    }

    /**
     * 向打印机发送查询、暂停、恢复或取消命令
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        // Six-byte frame: 102, total length 6 with a zero second length byte, command 16, a
        // sub-command in byte 4, then the checksum in byte 5.
        byte[] sendBytes = new byte[6];
        sendBytes[0] = (byte) 102;
        sendBytes[1] = (byte) 6;
        sendBytes[2] = (byte) 0;
        sendBytes[3] = (byte) 16;
        // Sub-command codes: pause 1, restore 2, cancel 3, and search (or any other state) 0.
        switch (printTaskState) {
            case pause:
                sendBytes[4] = (byte) 1;
                break;
            case restore:
                sendBytes[4] = (byte) 2;
                break;
            case cancel:
                sendBytes[4] = (byte) 3;
                break;
            case search:
            default:
                sendBytes[4] = (byte) 0;
                break;
        }
        // The checksum is computed only after every other byte is set, so it covers the finished
        // frame; the last slot is still zero when the array is passed in.
        sendBytes[5] = operateHelper.getCheckNum(sendBytes);
        // Uses the same extra arguments (true, 10000) as the dot-array frame. The raw reply is
        // returned for the caller to parse.
        return operateHelper.sendMessage(sendBytes, 0, true, 10000);
    }

    /**
     * 握手并处理暂停、恢复及错误状态
     */
    private void operateShakeHandCommand() {
        // exit means the printer asked to stop, so no handshake is made and run sees exit
        // unchanged and ends the job.
        if (responseType == ResponseType.exit) {
            return;
        }
        // A missing reply becomes resend so the loop polls the printer again. If the next query
        // also gets no reply, the loop ends and run reports code -1.
        if (responseType == ResponseType.resnull) {
            responseType = ResponseType.resend;
        }

        // Holds the last error code reported in this call, so a callback fires only when the code
        // changes and not on every poll.
        int showError = 0;

        // Polls until the printer reports anything other than resend, pause, error or wait, such
        // as success, exit, resnull or reprint, or until the program asks to stop. While paused or
        // in error, the print job stays blocked here.
        while ((responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait) && !operateHelper.isStopPrintThread()) {

            // The program asked to pause but the printer is not yet paused. The pause command is
            // repeated until a non-resend reply arrives, and the auto-pause flag is set so it is
            // sent only once.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.pause)).responseType;
                }
            }
            // The reverse case: the program no longer wants a pause but the printer is still
            // marked paused, so restore is sent. showError is cleared so any error still present
            // is reported again.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore)).responseType;
                }
                showError = 0;
            }

            // Status query on every pass. The full result is kept because reError is needed below,
            // beside responseType.
            ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
            responseType = responseResult.responseType;

            // An error marks the printer as paused. On the next pass, if the program has not asked
            // to pause, the branch above sends restore before querying again.
            if (responseType == ResponseType.error) {
                operateHelper.setPrinterAutoPause(true);
            }
            // Callback 34 fires only the first time the printer pauses on its own, when neither
            // flag is set yet. Setting the flag afterwards stops it repeating.
            if (responseType == ResponseType.pause) {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(34);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            // Success ends the loop. Callback 36 fires only when both the program pause flag and
            // the auto-pause flag are set; then the printer is marked as running.
            if (responseType == ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                operateHelper.setPrinterAutoPause(false);
                showError = 0;
            }

            // A changed error code is reported once. A return to 0 resets the progress text to
            // pausing or printing, following the program pause flag.
            if (showError != responseResult.reError) {
                showError = responseResult.reError;
                if (showError != 0) {
                    operateHelper.callbackPrinterOperateInterface(showError);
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
    }

    /**
     * 取消指令
     */
    private void operateCancelCommand() {
        // Sends nothing unless a stop is under way. Otherwise it repeats the cancel command until
        // a non-resend reply, and that reply is not used.
        if (!operateHelper.isStoppingPrintThread()) {
            return;
        }
        ResponseType cancelResponse = ResponseType.resend;
        while (cancelResponse == ResponseType.resend) {
            cancelResponse = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel)).responseType;
        }
    }

    /**
     * 写入rfid内容命令
     *
     * @param rfidList    RFID的字节列表
     * @param storageLoca RFID存储位置
     * @return 返回响应码
     */
    private byte[] operate1ACommand(ArrayList<byte[]> rfidList, ixvodorPrinterOperateAPI.RFIDStorageLocation storageLoca) {
        // Frame: 102, two length bytes, command 26, one entry per array, then the checksum. Each
        // entry holds a location code, a data length byte and the data. size starts at 5 for the
        // header, length, command and checksum bytes, and each entry adds its data plus 2.
        // Example: one 12-byte EPC entry gives size 19, laid out as 102, 19, 0, 26, 1, 12, the
        // twelve bytes, then the checksum at index 18.
        ArrayList<byte[]> arrayList = new ArrayList<>();
        int size = 5;
        for (byte[] bytes : rfidList) {
            size = size + bytes.length + 2;
            byte[] dataByte = new byte[bytes.length + 2];
            // Location codes: reserved 0, epc 1, tid 2, user 3. Any other value is sent as epc.
            switch (storageLoca) {
                case reserved:
                    dataByte[0] = (byte) 0x00;
                    break;
                case tid:
                    dataByte[0] = (byte) 0x02;
                    break;
                case user:
                    dataByte[0] = (byte) 0x03;
                    break;
                case epc:
                default:
                    dataByte[0] = (byte) 0x01;
                    break;
            }
            // Only the low eight bits of the data length are kept in the entry's length byte.
            dataByte[1] = (byte) (bytes.length & 0xFF);
            int index = 2;
            for (byte b : bytes) {
                dataByte[index] = b;
                index++;
            }
            arrayList.add(dataByte);
        }

        byte[] sendByte = new byte[size];
        sendByte[0] = (byte) 102;
        // Above 255, the two bytes returned by HexString2Bytes are written in swapped order.
        // Otherwise the first byte is written and followed by a zero, which gives the same
        // two-byte length field used by the other frames.
        byte[] addB = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(size));
        if (size > 255) {
            sendByte[1] = addB[1];
            sendByte[2] = addB[0];
        } else {
            sendByte[1] = addB[0];
            sendByte[2] = (byte) 0;
        }
        sendByte[3] = (byte) 26;
        int index = 4;
        for (byte[] by : arrayList) {
            for (byte b : by) {
                sendByte[index] = b;
                index++;
            }
        }
        sendByte[size - 1] = operateHelper.getCheckNum(sendByte);

        // Uses the two-argument sendMessage, unlike the search and dot-array frames.
        return operateHelper.sendMessage(sendByte, 0);
    }

    /**
     * 打印点阵数据命令
     *
     * @param array    点阵数据
     * @param layer    层数
     * @param height   每层高度
     * @param disCross 打印位置
     * @return 返回响应码
     */
    private byte[] operate1BCommand(byte[] array, int layer, int height, int disCross) {
        int k = 0;
        // Layout: 102, two length bytes, command 27, mode, cut/save, total count (2), current
        // number (2), constant 1, position (2), height (2), layer, 0, then the data from index 17,
        // with the checksum last. That makes 17 header bytes plus the data plus 1.
        int size = array.length + 17 + 1;
        byte[] sendByte = new byte[size];
        sendByte[k++] = (byte) 102;
        byte[] addB = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(size));
        if (size > 255) {
            sendByte[k++] = addB[1];
            sendByte[k++] = addB[0];
        } else {
            sendByte[k++] = addB[0];
            sendByte[k++] = (byte) 0;
        }
        sendByte[k++] = (byte) 27;
        int densityTemp = operateHelper.getDarkness();
        // Darkness fills the low five bits, and a darkness of zero or less becomes 31. Example:
        // darkness 10 gives 0x0A, and with black-mark clearance the mode byte becomes 0x4A.
        int mode = 0x1F & (densityTemp > 0 ? densityTemp : 31);
        // A non-negative DDF gap forces the 0x20 bits whatever the clearance type is. Otherwise
        // the type chooses the top bits: translucent none, blackmark 0x40, ddf 0x20, and none or
        // any other type 0xE0.
        if (operateHelper.getDdfGap() < 0) {
            switch (operateHelper.getLabelClearanceType()) {
                case translucent:
                    sendByte[k++] = (byte) (mode);
                    break;
                case blackmark:
                    sendByte[k++] = (byte) (mode | 0x40);
                    break;
                case ddf:
                    sendByte[k++] = (byte) (mode | 0x20);
                    break;
                case none:
                default:
                    sendByte[k++] = (byte) (mode | 0xE0);
                    break;
            }
        } else {
            sendByte[k++] = (byte) (mode | 0x20);
        }
        int label_cut_type = operateHelper.getLabelCutType();
        // Save type goes into bits 3 and 4, and cut type into the low three bits, with a negative
        // cut type sent as 7. Example: save value 1 and cut 2 give 0x08 | 0x02 = 0x0A.
        sendByte[k++] = (byte) ((operateHelper.getLabelSaveType().getValue() << 3 & 0x18) | (label_cut_type >= 0 ? label_cut_type & 0x07 : 0x07));
        //单次打印的总张数
        byte[] temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        // Total sheets for the whole job, labels times copies. Example: 3 labels with 2 copies
        // each gives 6.
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            sendByte[k++] = temp[1];
            sendByte[k++] = temp[0];
        } else {
            sendByte[k++] = temp[0];
            sendByte[k++] = (byte) 0;
        }
        //当前打印的张数
        temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if (operateHelper.getCurrPrintNum() > 255) {
            sendByte[k++] = temp[1];
            sendByte[k++] = temp[0];
        } else {
            sendByte[k++] = temp[0];
            sendByte[k++] = (byte) 0;
        }
        sendByte[k++] = (byte) 1;
        temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(disCross));
        if (disCross > 255) {
            sendByte[k++] = temp[1];
            sendByte[k++] = temp[0];
        } else {
            sendByte[k++] = temp[0];
            sendByte[k++] = (byte) 0;
        }
        temp = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(height));
        if (height > 255) {
            sendByte[k++] = temp[1];
            sendByte[k++] = temp[0];
        } else {
            sendByte[k++] = temp[0];
            sendByte[k++] = (byte) 0;
        }
        // Only the low byte of layer is sent, followed by a fixed zero byte before the data.
        sendByte[k++] = (byte) (0xFF & layer);
        sendByte[k++] = 0;
        for (byte b : array) {
            sendByte[k++] = b;
        }
        // After the data loop, k equals size - 1, so the checksum fills the last slot.
        sendByte[k] = operateHelper.getCheckNum(sendByte);

        return operateHelper.sendMessage(sendByte, 0, true, 10000);
    }

    @Override
    public void run() {

        // Any exception thrown during the job is caught below and reported as code 2.
        try {
            int i = 0;
            // Allows about ten 100 ms waits for a connection before reporting code 23. A stop
            // request during the wait reports 777.
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if (i < 10) {
                    i++;
                } else {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A connection check still in progress is waited out in 10 ms steps with no limit;
            // only a stop request ends it early.
            while (operateHelper.isCheckingConnection()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Code 40 is reported and nothing is sent while the serial port is busy.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            // Waits until the dot-array thread has queued at least one label, showing the waiting
            // text meanwhile.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                if (operateHelper.isStopPrintThread()) {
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
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //握手命令
            while (responseType == ResponseType.resend) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // The first handshake sends restore (sub-command 2), not a status query, and
                // repeats it until the reply is not resend. That reply then becomes the starting
                // state of the first operateShakeHandCommand call.
                responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore)).responseType;
            }

            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // p indexes labels and n counts copies from 1. The running sheet number is copies * p
            // + n; example: 3 copies, p = 1, n = 2 gives sheet 5.
            for (int p = 0; p < operateHelper.getPrintListCount(); p++) {
                for (int n = 1; n <= operateHelper.getPrintCounts(); n++) {

                    // Blocks here while the printer is paused or in error, so a copy is sent only
                    // after a success or an end state.
                    operateShakeHandCommand();

                    // No reply or a printer-requested exit ends the job with code -1 and no cancel
                    // frame.
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {

                        if (responseType == ResponseType.resnull) {
                            System.out.println("打印机无应答！");
                        } else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }

                    if (operateHelper.isStopPrintThread()) {

                        System.out.println("程序请求取消打印操作！");

                        // Cancel goes to the printer only if at least one copy was already sent.
                        // The same rule applies at every later stop point.
                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }

                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // Reset so the RFID and dot-array send loops below each go out at least once.
                    responseType = ResponseType.resend;
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * p + n);
                    // On the last sheet, the progress button is hidden unless a pause is active.
                    if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0) {
                        if (!(operateHelper.isPrinterAutoPause() || operateHelper.isPausePrintThread())) {
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }
                    }

                    // Waits until the current label's dot data exists. If the dot-array thread has
                    // stopped, the job is cancelled and reported as -1 instead of waiting forever.
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        if (operateHelper.isStopPrintThread()) {

                            System.out.println("程序请求取消打印操作！");

                            if (operateHelper.getSendPrintNum() > 0) {
                                operateCancelCommand();
                            }

                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("点阵生成线程已终止，异常退出！");

                            if (operateHelper.getSendPrintNum() > 0) {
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
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    boolean printNum;

                    if (operateHelper.isRFIDPrinter()) {
                        printNum = (operateHelper.getDotArrayThreadClass().getRfidStringList().size() != 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0);
                    } else {
                        printNum = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0;
                    }

                    // Nothing to print means code 14, after a cancel if any copy has already been
                    // sent.
                    if (!printNum) {

                        System.out.println("无打印内容！");

                        if (operateHelper.getSendPrintNum() > 0) {
                            operateCancelCommand();
                        }

                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }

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

                    // Index 0 of each RFID list belongs to the current label, because finished
                    // labels are removed from the front. Missing entries fall back to epc and
                    // single-byte.
                    String rfidString = "";
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if (!rfidString.isEmpty()) {

                        ixvodorPrinterOperateAPI.RFIDStorageLocation storageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            storageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType storageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            storageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }

                        // Double-byte content must be hex digits only, or code 41 is reported. An
                        // odd length gets a trailing '0'; for example "ABC" becomes "ABC0", so
                        // each byte takes two characters.
                        if (storageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            if (!rfidString.matches("^[A-Fa-f0-9]+$")) {
                                System.out.println("RFID内容（" + rfidString + "），不符合双字节类型存储规则！");
                                if (operateHelper.getSendPrintNum() > 0) {
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(41);
                                return;
                            }
                            if (rfidString.length() % 2 != 0) {
                                rfidString = rfidString + "0";
                            }
                        }

                        byte[] sendByte = null;
                        switch (storageByteType) {
                            case double_byte:
                                sendByte = new byte[rfidString.length() / 2];
                                for (int charIndex = 0; charIndex < rfidString.length(); charIndex += 2) {
                                    char ch0 = rfidString.charAt(charIndex);
                                    char ch1 = rfidString.charAt(charIndex + 1);
                                    sendByte[charIndex / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(ch0, ch1);
                                }
                                break;
                            case single_byte:
                            default:
                                // Single-byte content is first turned into a hex string, which is
                                // cut to 256 characters before conversion.
                                String hexString = ixvodorPrinterByteHelper.toHexString(rfidString);
                                if (!hexString.isEmpty()) {
                                    if (hexString.length() > 256) {
                                        hexString = hexString.substring(0, 256);
                                    }
                                    sendByte = ixvodorPrinterByteHelper.HexString2Bytes(hexString);
                                }
                                break;
                        }

                        if (sendByte != null) {
                            // The data is padded to an even byte count with a trailing zero; for
                            // example 5 bytes become 6.
                            if (sendByte.length % 2 != 0) {
                                byte[] tempByte = new byte[sendByte.length + 1];
                                System.arraycopy(sendByte, 0, tempByte, 0, sendByte.length);
                                tempByte[tempByte.length - 1] = 0x00;
                                sendByte = tempByte;
                            }

                            ArrayList<byte[]> arrayList = new ArrayList<>();
                            arrayList.add(sendByte);

                            // The RFID frame is resent until the reply is not resend. On no reply,
                            // error or reprint, n is stepped back so the same copy, starting with
                            // its handshake, is tried again.
                            while (responseType == ResponseType.resend) {
                                responseType = parsingResponseByteArray(operate1ACommand(arrayList, storageLocation)).responseType;
                            }
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                n--;
                                continue;
                            }
                            responseType = ResponseType.resend;
                        }
                    }

                    // Head of the dot queue: the current label's layers.
                    ArrayList<ixvodorPrinterByteArrayHelper> arrayList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (arrayList != null && arrayList.size() > 0) {
                        boolean exit = false;

                        float currentScale = CreateP51DotArray.verticalScale;
                        //按打印方向取标签位置
                        int disCross;
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            // The label position comes from entry p of the rectangle list, using
                            // index 1 for print direction 0 or 2 and index 0 otherwise. It is
                            // scaled by the vertical scale and passed through MathFloat.
                            disCross = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(p)[1] * currentScale);
                        } else {
                            disCross = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(p)[0] * currentScale);
                        }

                        for (int j = 0; j < arrayList.size(); j++) {

                            ixvodorPrinterByteArrayHelper byteArrayHelper = arrayList.get(j);
                            //打印层数
                            int layer = arrayList.size() - j - 1;

                            while (responseType == ResponseType.resend) {
                                responseType = parsingResponseByteArray(operate1BCommand(byteArrayHelper.getByteArray(), layer, byteArrayHelper.getHeight(), disCross)).responseType;
                            }
                            // While the printer says wait, its status is polled. A resend reply
                            // during this polling is treated as still waiting, so the layer frame
                            // is not sent again.
                            while (responseType == ResponseType.wait) {
                                responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.search)).responseType;
                                if (responseType == ResponseType.resend) {
                                    responseType = ResponseType.wait;
                                }
                            }

                            // exit does not stop the current copy: the remaining layers are still
                            // sent, and the stop is handled after the copy is counted.
                            if (responseType == ResponseType.exit) {
                                exit = true;
                            }

                            if (responseType == ResponseType.resnull) {

                                operateHelper.callbackPrinterOperateInterface(-1);

                                return;
                            }

                            // Error or reprint drops the remaining layers of this copy, and the
                            // code below retries it.
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                break;
                            }

                            responseType = ResponseType.resend;

                        }

                        if (responseType == ResponseType.resnull) {

                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        // The copy counts as sent: it is recorded and reported with 999. If the
                        // printer asked to exit and copies remain, a cancel is sent and the job
                        // ends with -1; on the last copy it finishes normally.
                        if (responseType != ResponseType.resnull && responseType != ResponseType.error && responseType != ResponseType.reprint) {
                            operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * p + n);
                            System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                            operateHelper.callbackPrinterOperateInterface(999);
                            if (exit && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                                System.out.println("打印机请求取消打印操作！");
                                operateCancelCommand();

                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                        } else {
                            // The whole copy, RFID write included, is retried with the same n.
                            n--;
                            continue;
                        }
                    }

                }

                // After every copy of label p, the front entries of each queue are removed and the
                // wait count is lowered. This brings the next label's data to index 0 for the next
                // p.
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
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);

            }

            // Code 0 is sent only after every label and copy has finished.
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception e) {
            // The message goes to the console and the job ends with code 2, without sending a
            // cancel frame.
            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());

            operateHelper.callbackPrinterOperateInterface(2);
        }
    }

}
