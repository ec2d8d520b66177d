/*
 * Runs one print job on a P31 label printer as a background task, speaking a framed byte protocol:
 * each frame starts with 0x66, carries a two-byte length, a command byte and a payload, and ends
 * with a checksum byte. run() first waits for the connection, for any heartbeat check to finish
 * and for the dot-array producer to have labels ready. It then sends every copy of every label,
 * using operateShakeHandCommand() to poll status, operate1ACommand() for RFID writes and
 * operate1BCommand() for dot-matrix chunks. Printer replies are decoded by the inherited
 * parsingResponseByteArray(). Progress and outcomes reach the caller through
 * callbackPrinterOperateInterface codes and the static fields of ixvodorPrinterAsyncProgress,
 * while the label, RFID and wait-count queues are shared with the dot-array thread.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * P31打印机打印标签任务。
 */
class OperateP31PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * Job states carried in byte 4 of the 0x10 handshake frame: search sends 0x00, pause 0x01,
     * restore 0x02 and cancel 0x03.
     */
    private enum PrintTaskState {
        search,
        pause,
        restore,
        cancel
    }

    /**
     * Shared helper that owns the connection, the pause and stop flags, the print counters and the
     * dot-array thread; every frame is sent and every callback is raised through it.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Last decoded printer reply; it starts as resend so that run() sends at least one restore
     * handshake before the first label, and it steers the retry loops throughout the job.
     */
    private ResponseType responseType = ResponseType.resend;

    /**
     * 打印文档构造函数
     *
     * @param operateHelper 类
     */
    public OperateP31PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        super(operateHelper);
        this.operateHelper = operateHelper;
    }

    /**
     * 与终端握手
     *
     * @param taskState 打印任务状态
     */
    private byte[] operateShakeHand(PrintTaskState taskState) {
        // Fixed 6-byte frame: header 0x66, length 0x06 (the whole frame including checksum) with a
        // zero high byte, command 0x10, state byte, checksum.
        byte[] byteArray = new byte[6];
        byteArray[0] = (byte) 0x66;
        byteArray[1] = (byte) 0x06;
        byteArray[2] = (byte) 0x00;
        byteArray[3] = (byte) 0x10;
        switch (taskState) {
            case pause:
                byteArray[4] = (byte) 0x01;
                break;
            case restore:
                byteArray[4] = (byte) 0x02;
                break;
            case cancel:
                byteArray[4] = (byte) 0x03;
                break;
            default:
                byteArray[4] = (byte) 0x00;
                break;
        }
        // The checksum is computed over the array while byte 5 is still zero, so the helper sees
        // the final frame with an empty checksum slot.
        byteArray[5] = operateHelper.getCheckNum(byteArray);

        // Uses the same send arguments as the dot-matrix command; the returned bytes are the raw
        // reply that callers pass to parsingResponseByteArray().
        return operateHelper.sendMessage(byteArray, 0, true, 10000);
    }

    /**
     * Status loop run before every copy: it keeps querying the printer while the reply is resend,
     * pause, error or wait, applies program pause or resume requests, and reports each new error
     * code once. It leaves on the first other reply (for example success) or when a stop is
     * requested.
     */
    private void operateShakeHandCommand() {
        //请求结束打印，退出处理故障操作
        if (responseType == ResponseType.exit) return;
        // A missing reply from the previous step is treated as a request to query again, so the
        // loop below is entered.
        if (responseType == ResponseType.resnull) responseType = ResponseType.resend;

        //数据出错，中断传送，继续处理故障操作
        int ErrorCode = 0;
        // ErrorCode holds the last error already reported, so the same error is not sent to the
        // callback on every poll.
        while (responseType == ResponseType.resend || responseType == ResponseType.pause || responseType == ResponseType.error || responseType == ResponseType.wait) {
            //请求结束打印
            if (operateHelper.isStopPrintThread()) return;

            // The program asked to pause but the printer has not yet been paused: mark it as
            // paused first, then resend the pause frame until the reply is no longer resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                //向打印机发送暂停打印数据
                responseType = ResponseType.resend;
                // Only resend repeats; any other reply ends this inner loop and is replaced by the
                // search reply a few lines below.
                while (responseType == ResponseType.resend) {
                    responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.pause)).responseType;
                }
            }

            // Pause was lifted by the program while the printer is still marked paused: send
            // restore frames and forget the last error so that it is reported again if it recurs.
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                //向打印机发送恢复打印数据
                responseType = ResponseType.resend;
                while (responseType == ResponseType.resend) {
                    responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore)).responseType;
                }
                // Resetting here means a still-present fault raises a fresh callback after
                // resuming.
                ErrorCode = 0;
            }

            //处理信息
            ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
            // The search reply decides whether the outer loop runs again, because its type is
            // checked by the while condition.
            responseType = responseResult.responseType;

            // An error marks the printer as paused so that a later success can be reported as a
            // resume.
            if (responseType == ResponseType.error) operateHelper.setPrinterAutoPause(true);
            // Callback 34 fires only when the printer paused on its own, that is neither the
            // program nor an earlier poll already caused the pause.
            if (responseType == ResponseType.pause) {
                if (!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(34);
                }
                operateHelper.setPrinterAutoPause(true);
            }

            // Callback 36 fires only when a program pause was active and the printer reports
            // success again; success also clears the auto-pause flag and the error memory, and
            // ends the loop.
            if (responseType == ResponseType.success) {
                if (operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                operateHelper.setPrinterAutoPause(false);
                ErrorCode = 0;
            }

            // Example: replies with reError 5, 5, 0 report 5 once on the first poll, and on the
            // third poll the change back to 0 restores the normal progress texts instead of
            // raising a callback.
            if (ErrorCode != responseResult.reError) {
                ErrorCode = responseResult.reError;
                if (ErrorCode != 0) operateHelper.callbackPrinterOperateInterface(ErrorCode);
                else {
                    // Texts follow the program pause flag: pausing plus printed while paused,
                    // printing plus preprint otherwise, and in both cases the total count as
                    // remark.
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
     * 中止打印任务命令
     */
    private void operateCancelCommand() {
        //请求结束打印
        if (!operateHelper.isStoppingPrintThread()) return;

        // Sent only while the helper reports the job as stopping; the cancel frame is repeated
        // until the reply is anything other than resend, and that reply is discarded.
        ResponseType cancelResponseType = ResponseType.resend;
        //向打印机发送中止打印数据
        while (cancelResponseType == ResponseType.resend) {
            cancelResponseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel)).responseType;
        }
    }

    /**
     * 1A RFID写入命令
     *
     * @param dataList 标签列表数据，讲标签数据翻译成ASCII码写入RFID数据
     * @param location 存储区域
     */
    private byte[] operate1ACommand(ArrayList<byte[]> dataList, ixvodorPrinterOperateAPI.RFIDStorageLocation location) {
        // Builds an RFID write frame with one record per data entry: a location byte, a length
        // byte, then the data.
        ArrayList<byte[]> byteArrayList = new ArrayList<>();
        // Five bytes cover the 0x66 header, the two length bytes, the 0x1A command and the
        // trailing checksum; each record then adds its data length plus 2. Example: one 12-byte
        // entry gives 5 + 14 = 19 bytes in total.
        int ByteAmount = 5;
        for (byte[] data : dataList) {
            ByteAmount += data.length + 2;

            byte[] byteArray = new byte[data.length + 2];
            // Location codes: reserved 0x00, epc 0x01, tid 0x02, any other value 0x03.
            switch (location) {
                case reserved:
                    byteArray[0] = (byte) 0x00;
                    break;
                case epc:
                    byteArray[0] = (byte) 0x01;
                    break;
                case tid:
                    byteArray[0] = (byte) 0x02;
                    break;
                default:
                    byteArray[0] = (byte) 0x03;
                    break;
            }

            // Only the low 8 bits of the data length fit in the record's length byte.
            byteArray[1] = (byte) (0x00ff & data.length);
            int index = 2;
            for (byte b : data) {
                byteArray[index++] = b;
            }
            byteArrayList.add(byteArray);
        }

        byte[] byteArray = new byte[ByteAmount];
        byteArray[0] = (byte) 0x66;
        // Above 255 the helper's two bytes are written in reverse order into bytes 1 and 2;
        // otherwise its single byte goes into byte 1 and byte 2 is zero. For the 19-byte example,
        // byte 1 is 0x13 and byte 2 is 0x00.
        byte[] ByteLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ByteAmount));
        if (ByteAmount > 255) {
            byteArray[1] = ByteLength[1];
            byteArray[2] = ByteLength[0];
        } else {
            byteArray[1] = ByteLength[0];
            byteArray[2] = (byte) 0x00;
        }
        byteArray[3] = (byte) 0x1A;

        int index = 4;
        for (byte[] data : byteArrayList) {
            for (byte b : data) {
                byteArray[index++] = b;
            }
        }
        // The checksum is taken over the full frame while its own slot is still zero, matching the
        // handshake frame.
        byteArray[ByteAmount - 1] = operateHelper.getCheckNum(byteArray);

        // Unlike the handshake and dot-matrix frames, this one uses the two-argument send.
        return operateHelper.sendMessage(byteArray, 0);
    }

    /**
     * 发送点阵命令
     */
    private byte[] operate1BCommand(byte[] data, int verticalPos, int height, int horizontalPos) {
        // 3 header bytes, 14 fixed parameter bytes (command through byte 16), the dot data and 1
        // checksum byte. Example: 100 data bytes give a 118-byte frame with length bytes 0x76,
        // 0x00.
        int ByteAmount = 3 + 14 + data.length + 1;
        byte[] byteArray = new byte[ByteAmount];

        byteArray[0] = (byte) 0x66;
        byte[] ByteLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ByteAmount));
        if (ByteAmount > 255) {
            byteArray[1] = ByteLength[1];
            byteArray[2] = ByteLength[0];
        } else {
            byteArray[1] = ByteLength[0];
            byteArray[2] = (byte) 0x00;
        }
        byteArray[3] = (byte) 0x1B;

        // The low 5 bits carry darkness: a positive value is masked to 0..31, and zero or a
        // negative value falls back to 0x1F. The top 3 bits carry the gap type.
        int DensityValue = operateHelper.getDarkness();
        if (DensityValue > 0) DensityValue = DensityValue & 0x1F;
        else DensityValue = 0x1F;
        // With a negative gap the clearance type selects the top bits: ddf 0x20, blackmark 0x40,
        // translucent none, any other 0xE0; a gap of zero or more always uses 0x20. Example:
        // darkness 10 with blackmark and a negative gap gives 0x4A.
        if (operateHelper.getDdfGap() < 0) {
            //无定位孔
            switch (operateHelper.getLabelClearanceType()) {
                case ddf:
                    DensityValue |= 0x20;
                    break;
                case blackmark:
                    DensityValue |= 0x40;
                    break;
                case translucent:
                    break;
                default:
                    DensityValue |= 0xE0;
                    break;
            }
        } else {
            DensityValue |= 0x20;
        }
        byteArray[4] = (byte) DensityValue;

        // Bits 0-2 hold the cut type, where a negative value becomes 7; bits 3-4 hold the save
        // type's value. Example: cut type 2 and save value 1 give 0x0A.
        int PageLabel = operateHelper.getLabelCutType();
        if (PageLabel < 0) PageLabel = 0x07;
        PageLabel = PageLabel & 0x07;
        PageLabel = PageLabel | ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18);
        byteArray[5] = (byte) PageLabel;


        // Bytes 6-7 carry the job total, labels times copies, in the same two-byte layout as the
        // frame length.
        ByteLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount() * operateHelper.getPrintCounts()));
        if (operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255) {
            byteArray[6] = ByteLength[1];
            byteArray[7] = ByteLength[0];
        } else {
            byteArray[6] = ByteLength[0];
            byteArray[7] = (byte) 0x00;
        }

        // Bytes 8-9 carry the number of the copy being printed, which run() sets before sending
        // the chunks.
        ByteLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        if (operateHelper.getCurrPrintNum() > 255) {
            byteArray[8] = ByteLength[1];
            byteArray[9] = ByteLength[0];
        } else {
            byteArray[8] = ByteLength[0];
            byteArray[9] = (byte) 0x00;
        }
        byteArray[10] = (byte) 0x01;

        // Bytes 11-12 carry the horizontal position and bytes 13-14 the chunk height, both in the
        // two-byte layout.
        ByteLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(horizontalPos));
        if (horizontalPos > 255) {
            byteArray[11] = ByteLength[1];
            byteArray[12] = ByteLength[0];
        } else {
            byteArray[11] = ByteLength[0];
            byteArray[12] = (byte) 0x00;
        }

        ByteLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(height));
        if (height > 255) {
            byteArray[13] = ByteLength[1];
            byteArray[14] = ByteLength[0];
        } else {
            byteArray[13] = ByteLength[0];
            byteArray[14] = (byte) 0x00;
        }
        // Only the low byte of the vertical position is sent; run() counts it down so that the
        // last chunk of a label carries 0.
        byteArray[15] = (byte) (0x00ff & verticalPos);

        byteArray[16] = (byte) 0x00;
        // Dot data starts after the zero byte at index 16 and fills the frame up to the checksum
        // slot.
        int index = 17;
        for (byte b : data) {
            byteArray[index++] = b;
        }
        byteArray[ByteAmount - 1] = operateHelper.getCheckNum(byteArray);

        return operateHelper.sendMessage(byteArray, 0, true, 10000);
    }

    @Override
    public void run() {
        // Job sequence: wait for the connection, for the heartbeat check and for ready labels;
        // send restore until it no longer reads resend; then print each label entry printCounts
        // times. Any exception ends the job with callback 2.
        try {
            //判断当前连接情况
            int ConnectionWaitTime = 0;
            // Checks every 100 ms; the counter lets ten waits pass, and the eleventh failed check
            // reports 23, so a link that is not up within about one second aborts the job.
            while (!operateHelper.isConnected()) {
                //判断用户是否强制退出操作
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                if (ConnectionWaitTime < 10) ConnectionWaitTime++;
                else {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                //暂停0.1S，继续下次循环
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //检测连接心跳包在工作
            while (operateHelper.isCheckingConnection()) {
                // The job waits while the helper's connection check is running, testing the stop
                // flag every 10 ms.
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //暂停10毫秒
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //串口忙
            if (operateHelper.isSerialWorking()) {
                // A busy serial port ends the job at once with callback 40, before any frame is
                // sent.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            //读取点阵时对行数进行判断
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                ////异常，出错或者用户停止打印任务操作，请求结束打印任务。
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                // While the producer has no label ready, the progress dialog shows the waiting
                // texts; the loop rechecks every 5 ms and honours a stop request with 777.
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";

                //暂停5毫秒
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //等待上次打印信息近期返回值
            while (responseType == ResponseType.resend) {
                //异常，出错或者用户停止打印任务操作，请求结束打印任务。
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //恢复打印机打印操作；
                responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore)).responseType;
            }

            //显示或隐藏操作按钮界面
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // priceCount indexes label entries, and printNum counts copies of that entry from 1 to
            // getPrintCounts().
            int priceCount;
            int printNum;
            //循环处理打印数据
            for (priceCount = 0; priceCount < operateHelper.getPrintListCount(); priceCount++) {
                // printNum is not advanced when a step asks for a retry, so the same copy is
                // attempted again.
                printNum = 1;
                while (printNum <= operateHelper.getPrintCounts()) {
                    //向打印机发送操作指令，并且接收打印机反馈信息。
                    operateShakeHandCommand();
                    //请求结束打印，退出处理故障操作
                    if (responseType == ResponseType.exit || responseType == ResponseType.resnull) {
                        // Exit or no reply from the status loop ends the job with callback -1 and
                        // sends no cancel frame.
                        if (responseType == ResponseType.resnull) System.out.println("打印机无应答！");
                        else System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    } else {
                        //异常，出错或者用户停止打印任务操作，请求结束打印任务。
                        if (operateHelper.isStopPrintThread()) {
                            // The cancel frame is sent only if at least one copy has already been
                            // sent; callback 777 marks a stop requested by the program.
                            System.out.println("程序请求取消打印操作！");
                            //向打印机发送中止打印数据
                            if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        // Reset so that the following RFID and chunk loops start by sending.
                        responseType = ResponseType.resend;

                        //计算当前打印张数
                        operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * priceCount + printNum);
                        //最后一张时隐藏操作按钮
                        if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0) && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                            // The buttons are hidden on the final copy only when no pause of
                            // either kind is active. Example: 2 entries times 3 copies makes the
                            // sixth copy the final one.
                            ixvodorPrinterAsyncProgress.hiddenProgressButton();
                        }

                        //等待有效数据生成
                        while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                            //异常，出错或者用户停止打印任务操作，请求结束打印任务。
                            if (operateHelper.isStopPrintThread()) {
                                // Inside this wait loop a stop request ends the job with 777, and
                                // a finished producer thread ends it with -1, since no more data
                                // can arrive.
                                System.out.println("程序请求取消打印操作！");
                                //向打印机发送中止打印数据
                                if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(777);
                                return;
                            }
                            //点阵生成线程结束，停止程序操作！
                            if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                                System.out.println("点阵生成线程已终止，异常退出！");
                                //向打印机发送中止打印数据
                                if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }

                            ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                            ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                            ixvodorPrinterAsyncProgress.showRemark = "";
                            ixvodorPrinterAsyncProgress.showIntro = "";
                            //暂停5毫秒
                            try {
                                Thread.sleep(5);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // For an RFID printer the label counts as empty only when both the RFID
                        // list and the dot list are empty; otherwise only the dot list decides. An
                        // empty label ends the job with callback 14.
                        int currListSize = operateHelper.isRFIDPrinter() ? operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0 && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0 ? 0 : 1 : operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0 ? 0 : 1;
                        if (currListSize == 0) {
                            System.out.println("无打印内容！");
                            //向打印机发送中止打印数据
                            if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(14);
                            return;
                        }

                        //开始进行打印任务
                        System.out.println("======打印第" + operateHelper.getCurrPrintNum() + "张，开始======");

                        //显示或隐藏操作按钮界面
                        if (operateHelper.isPausePrintThread()) {
                            ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                            ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                        } else {
                            ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                            ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                        }
                        ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                        ixvodorPrinterAsyncProgress.showIntro = "";

                        //写入RFID数据
                        String rfidDataString = "";
                        if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                            // The head of each shared list belongs to the current entry; the heads
                            // are removed only after all copies of that entry are done.
                            rfidDataString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                        }
                        if (!rfidDataString.isEmpty()) {
                            //存储区域
                            ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                                rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                            }
                            //单双字节类型
                            ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                            if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                                rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                            }

                            // Double-byte data must be hex digits only, otherwise the job ends
                            // with callback 41; an odd digit count is padded at the end, so "ABC"
                            // becomes "ABC0" and then bytes 0xAB, 0xC0.
                            if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                                if (!rfidDataString.matches("^[A-Fa-f0-9]+$")) {
                                    System.out.println("RFID内容（" + rfidDataString + "），不符合双字节类型存储规则！");
                                    if (operateHelper.getSendPrintNum() > 0) operateCancelCommand();
                                    operateHelper.callbackPrinterOperateInterface(41);
                                    return;
                                }
                                if (rfidDataString.length() % 2 != 0) rfidDataString = rfidDataString + "0";
                            }

                            byte[] rfidDataByteArray = null;
                            if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                                //以双字节类型存储，直接转换数据
                                rfidDataByteArray = new byte[rfidDataString.length() / 2];
                                for (int i = 0; i < rfidDataString.length(); i += 2) {
                                    char high = rfidDataString.charAt(i);
                                    char low = rfidDataString.charAt(i + 1);
                                    rfidDataByteArray[i / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(high, low);
                                }
                            } else {
                                //以单字节类型存储，直接转换数据
                                String rfidData = ixvodorPrinterByteHelper.toHexString(rfidDataString);
                                // The hex text is cut to 256 characters, which is 128 bytes,
                                // before conversion; an empty result leaves the array null and
                                // skips the RFID write.
                                if (!rfidData.isEmpty()) {
                                    //RFID超出长度，留下前128个字节
                                    if (rfidData.length() > 256)
                                        rfidData = rfidData.substring(0, 256);
                                    rfidDataByteArray = ixvodorPrinterByteHelper.HexString2Bytes(rfidData);
                                }
                            }

                            if (rfidDataByteArray != null) {
                                // An odd byte count gets one zero byte appended, so 5 bytes become
                                // 6.
                                if (rfidDataByteArray.length % 2 != 0) {
                                    int ByteAmount = rfidDataByteArray.length + 1;
                                    byte[] byteArray = new byte[ByteAmount];
                                    System.arraycopy(rfidDataByteArray, 0, byteArray, 0, rfidDataByteArray.length);
                                    byteArray[ByteAmount - 1] = 0;
                                    rfidDataByteArray = byteArray;
                                }

                                //生成写入RFID命令
                                ArrayList<byte[]> dataList = new ArrayList<>();
                                dataList.add(rfidDataByteArray);

                                // The write frame is resent while the reply is resend; the reply
                                // after that decides whether the copy continues.
                                responseType = ResponseType.resend;
                                //向打印机发送写入RFID数据
                                while (responseType == ResponseType.resend) {
                                    responseType = parsingResponseByteArray(operate1ACommand(dataList, rfidStorageLocation)).responseType;
                                }

                                //打印机无应答或者RFID写入错误或者请求重印，重新发送当前标签。
                                if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                    // continue skips the printNum++ at the loop end, so this copy
                                    // restarts from the status poll and writes the RFID data
                                    // again.
                                    continue;
                                }
                                responseType = ResponseType.resend;
                            }
                        }

                        //生成任务列表等待打印
                        ArrayList<ixvodorPrinterByteArrayHelper> dotByteArrayList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);

                        // A missing or empty chunk list counts the copy as done without sending
                        // anything.
                        if (dotByteArrayList == null || dotByteArrayList.size() <= 0) {
                            printNum++;
                            continue;
                        }

                        //发送文档打印命令
                        //计算打印宽度位置
                        float widthRatio = CreateP31DotArray.verticalScale;
                        int horizontalPos;
                        // Directions 0 and 2 take element 1 of the entry's rectangle, other
                        // directions element 0, scaled by the P31 factor and passed through
                        // MathFloat.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2)
                            horizontalPos = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(priceCount)[1] * widthRatio);
                        else horizontalPos = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(priceCount)[0] * widthRatio);

                        //开始处理打印点阵
                        ArrayList<ixvodorPrinterByteArrayHelper> byteArrayList = dotByteArrayList;
                        ixvodorPrinterByteArrayHelper byteArrayHelper;
                        int verticalPos, height;
                        boolean exitPrintCommand = false;
                        for (int i = 0; i < byteArrayList.size(); i++) {
                            byteArrayHelper = byteArrayList.get(i);
                            // Chunks are numbered down from size minus 1; example: 3 chunks are
                            // sent as 2, 1, 0.
                            verticalPos = byteArrayList.size() - i - 1;
                            height = byteArrayHelper.getHeight();
                            responseType = ResponseType.resend;
                            //向打印机发送文档打印数据
                            while (responseType == ResponseType.resend) {
                                responseType = parsingResponseByteArray(operate1BCommand(byteArrayHelper.getByteArray(), verticalPos, height, horizontalPos)).responseType;
                            }

                            //打印机要求等待，持续查询状态。
                            while (responseType == ResponseType.wait) {
                                // While the printer asks to wait it is polled with search frames;
                                // a resend reply during this counts as still waiting.
                                responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.search)).responseType;
                                if (responseType == ResponseType.resend) responseType = ResponseType.wait;
                            }

                            // An exit reply is only noted here; the remaining chunks are still
                            // sent and the job stops after the copy is counted.
                            if (responseType == ResponseType.exit) exitPrintCommand = true;

                            //打印机无应答或者打印数据错误或者请求重印，重新发送。
                            if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                                // Decrement here and increment after the loop cancel out, so a
                                // failed chunk restarts the same copy from its first chunk.
                                // Example: printNum 2 becomes 1 and then 2 again.
                                printNum--;
                                break;
                            }
                            responseType = ResponseType.resend;
                        }

                        //打印机无应答或者打印数据错误或者请求重印，重新发送。
                        if (responseType == ResponseType.resnull || responseType == ResponseType.error || responseType == ResponseType.reprint) {
                            printNum++;
                            continue;
                        }

                        // The sent count uses the same formula as the current count; callback 999
                        // announces each finished copy.
                        operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * priceCount + printNum);
                        System.out.println("======打印第" + operateHelper.getSendPrintNum() + "张，结束======");
                        operateHelper.callbackPrinterOperateInterface(999);

                        // An exit noted during the copy stops the job with -1 unless that copy was
                        // the last one, in which case the loop ends normally.
                        if (exitPrintCommand && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()) {
                            System.out.println("打印机请求取消打印操作！");
                            //向打印机发送中止打印数据
                            operateCancelCommand();
                            //停止打印线程操作，重新生成线程继续操作
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }

                    //继续下一张标签
                    printNum++;
                }

                //清空打印列表，重新设置标签打印张数
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // After all copies, the head entries of all four shared lists are dropped, so
                    // that the next entry's data moves to index 0.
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

                // The producer's ready count drops by one per finished entry, matching the
                // removals above.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            //打印完成
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception ex) {
            //异常退出
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            // Callback 2 reports an exception thrown anywhere in the job, with its message logged
            // first.
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
