/*
 * Runs one print job on a worker thread, driving a label printer through a shared helper that
 * holds the connection state, the pause and stop flags, the page counters and the queues filled by
 * a dot-array producer thread. run first waits for the connection, for any connection check in
 * progress, and for the producer to have pages ready. For each page it then checks printer status
 * through operateCheckStatusCommand, polls a buffer-clear command until the printer reports ready,
 * streams the page's bitmap segments as header-and-data packet pairs with bounded retries, and
 * sends a print command. After each sent page it pops the head of the producer's queues and
 * decrements its ready counter, and the wait loops depend on that handshake. Each outcome is
 * reported as a numeric code through callbackPrinterOperateInterface.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Keeps no state of its own apart from the helper, so every counter, flag and queue it reads can
 * also change from outside between two polls.
 */
class OperateCommonPrinterRunnable implements Runnable {

    /**
     * The only collaborator: every flag, counter, queue and send call in this class goes through
     * it.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    /**
     * Only stores the helper; nothing is sent to the printer until run is called.
     */
    public OperateCommonPrinterRunnable(ixvodorPrinterOperateHelper printerOperateHelper) {
        super();
        this.operateHelper = printerOperateHelper;
    }

    /**
     * Returns true when the page may be printed, and false only after it has already reported the
     * reason through the callback, so run does not report again. It clears the auto-pause flag
     * first and sets it only for some statuses. run uses that flag to retry the same page instead
     * of aborting.
     */
    private boolean operateCheckStatusCommand() {
        operateHelper.setPrinterAutoPause(false);
        // Printer names starting with p1200 (compared in lowercase, US locale) skip the query and
        // always pass, with auto-pause left cleared.
        if (operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith("p1200")) {
            return true;
        }
        byte[] result = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
        // A missing reply is reported as -1 and leaves auto-pause cleared, so run aborts the job.
        if (result == null) {
            operateHelper.callbackPrinterOperateInterface(-1);
            return false;
        } else if (result.length >= 4 && result[2] == (byte) 0xa1) {
            // A nonzero status byte at index 3 maps to a callback code. The starting value 21 is
            // always overwritten by one of the branches below.
            if (result[3] != 0) {
                int index = 21;
                // P30-named printers use their own mapping. For example, status 3 gives 15 with
                // auto-pause, while other printers map status 3 to 8 with auto-pause. Statuses 2
                // and 7 and any unlisted value leave auto-pause cleared, so run aborts for them.
                if (operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                    switch (result[3]) {
                        case (byte) 1: {
                            index = 17;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case (byte) 2: {
                            index = 18;
                            break;
                        }
                        case (byte) 3: {
                            index = 15;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case (byte) 4: {
                            index = 19;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case (byte) 5: {
                            index = 20;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case (byte) 6: {
                            index = 6;
                            operateHelper.setPrinterAutoPause(true);
                            break;
                        }
                        case (byte) 7: {
                            index = 21;
                            break;
                        }
                        default: {
                            index = 5;
                            break;
                        }
                    }
                } else {
                    // For other printers, statuses 1, 3, 4, 5 and 8 set auto-pause. Status 2 gives
                    // 7, and any other value gives 5, both without auto-pause.
                    if (result[3] == 1) {
                        index = 6;
                        operateHelper.setPrinterAutoPause(true);
                    } else if (result[3] == 2) {
                        index = 7;
                    } else if (result[3] == 3) {
                        index = 8;
                        operateHelper.setPrinterAutoPause(true);
                    } else if (result[3] == 4) {
                        index = 9;
                        operateHelper.setPrinterAutoPause(true);
                    } else if (result[3] == 5) {
                        index = 10;
                        operateHelper.setPrinterAutoPause(true);
                    } else if (result[3] == 8) {
                        index = 22;
                        operateHelper.setPrinterAutoPause(true);
                    } else {
                        index = 5;
                    }
                }
                // The code is reported here, so the caller only sees false.
                operateHelper.callbackPrinterOperateInterface(index);
                return false;
            } else {
                // A zero status leads to a handshake query whose reply carries the loaded label's
                // name and its remaining count.
                byte[] shakeResult = operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand, 0);
                // Any reply that is not exactly 26 bytes skips both the name check and the count
                // check, and the method passes.
                if (shakeResult != null && shakeResult.length == 26) {
                    // 0xff at index 5 means no label data is present. Otherwise index 5 is the
                    // name length and the name bytes start at index 6.
                    if (shakeResult[5] != (byte) 0xff) {
                        int len = shakeResult[5] & 0xff;
                        byte[] lbl = new byte[len];
                        for (int i = 0;i < len;i ++) {
                            lbl[i] = shakeResult[i+6];
                        }
                        // The name bytes are turned into hex text and decoded, then lowercased
                        // with spaces removed, so they can be compared with the lowercased
                        // template label name.
                        String lblName = ixvodorPrinterByteHelper.decode(ixvodorPrinterByteHelper.Bytes2HexString(lbl)).toLowerCase(Locale.US).replace(" ", "");
                        String curLblName = operateHelper.getLabelName().toLowerCase(Locale.US);
                        // If either name is empty, the name comparison is skipped, but the
                        // remaining-count check below still runs.
                        if (!lblName.isEmpty() && !curLblName.isEmpty()) {
                            // For DDF/P30-series combinations whose template name contains a dash,
                            // only the part before the first dash is kept. For example,
                            // "ab12-50x30" becomes "ab12".
                            if (ixvodorPrinterManager.IsDDFAndP30SeriesPrinter(operateHelper.getPrinterName(), lblName) && curLblName.contains("-")) {
                                curLblName = curLblName.substring(0, curLblName.indexOf("-"));
                            } else {
                                // Otherwise trailing characters are removed until the last one is
                                // a digit, a dash, 'F' or 'T'. For example, "abc12xy" becomes
                                // "abc12". A name made only of other letters shrinks to empty, and
                                // an empty string is a prefix of any label name.
                                while(curLblName.length() > 0) {
                                    String lastChar = curLblName.substring(curLblName.length() - 1);
                                    if (ixvodorPrinterCommonUtil.isNumeric(lastChar) || lastChar.equals("-") || lastChar.equals("F") || lastChar.equals("T")) {
                                        break;
                                    }
                                    curLblName = curLblName.substring(0, curLblName.length() - 1);
                                }
                            }
                            // The check passes when either name is a prefix of the other, so
                            // template "abc12" matches label "abc1234". A mismatch reports 16
                            // without auto-pause, so run aborts.
                            if (!lblName.startsWith(curLblName) && !curLblName.startsWith(lblName)) {
                                System.out.println("标签名与模板名不符！");
                                operateHelper.callbackPrinterOperateInterface(16);// 标签名与模板名不符
                                return false;
                            }
                        }

                        // The count is read low byte first from index 20 and high byte from index
                        // 21. The mask drops the sign extension that the shift of a negative byte
                        // would add. For example, 0x10 and 0x01 give 16 | 256 = 272.
                        int i16 = shakeResult[20] & 0xFF;
                        int i17 = (shakeResult[21] << 8) & 0xFF00;
                        int availableLbl = i16  | i17;// 获取标签可用数
                        // A zero count sets auto-pause before reporting 15, so run waits and
                        // retries the page rather than ending the job.
                        if (availableLbl == 0) {
                            System.out.println("标签已用完！");
                            operateHelper.setPrinterAutoPause(true);
                            operateHelper.callbackPrinterOperateInterface(15);// 标签已用完！
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Any exception thrown inside the body is reported as code 2. The other exits report their own
     * code first, except the status-check abort, which relies on the report already made by
     * operateCheckStatusCommand.
     */
    @Override
    public void run() {
        try {
            // Counts failed connection checks. After 10 increments the next failed check reports
            // 23, so the job waits about one second (ten sleeps of 100 ms) for a connection.
            int failTimes = 0;
            //等待打印机连接
            while (!operateHelper.isConnected()) {
                // A stop request reports 777 here. The same code is used at every stop check
                // except the one at the start of each page, which reports -1.
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                } else {
                    if (failTimes < 10) {
                        failTimes ++;
                    } else {
                        System.out.println("打印机连接异常！");
                        // 打印机连接异常
                        operateHelper.callbackPrinterOperateInterface(23);
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //检查打印机是否正在检查是否已连接
            while (operateHelper.isCheckingConnection()) {
                // This wait has no time limit; only a stop request or the end of the connection
                // check ends it.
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
            //检查打印机是否被占有
            if (operateHelper.isSerialWorking()) {
                // A busy serial port ends the job with 40 before any page is handled.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);// "打印机串口被占用！"
                return;
            }

            //等待图片生成点阵
            int waitTimes = 5;
            // Waits until the producer has five pages ready, or until fewer than five pages remain
            // and at least one is ready. For example, with 3 pages remaining the loop exits as
            // soon as printWaitCount reaches 1. Unlike the per-page wait below, this loop does not
            // check whether the producer thread is still running.
            while (true) {
                //检查生成点阵队列是否有缺失
                int printWaitCount = operateHelper.getDotArrayThreadClass().getPrintWaitCount();
                if (printWaitCount >= waitTimes) {
                    break;
                }
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                } else {
                    // Progress text is reset to the waiting message on every 5 ms pass.
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                    ixvodorPrinterAsyncProgress.showRemark = "";
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    if (operateHelper.getPrintListCount() - operateHelper.getCurrPrintNum() < waitTimes && printWaitCount > 0) {
                        break;
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The progress button is refreshed with the current pause state unless the button is
            // configured as hidden.
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            // i is the zero-based page index. When the printer is auto-paused, i is decremented at
            // the bottom of the loop, so the same page is retried with no limit until its status
            // check passes.
            for (int i=0;i<operateHelper.getPrintListCount();i++) {
                //设置当前打印的页码从1开始
                operateHelper.setCurrPrintNum(i+1);
                //检查暂停状态
                operateHelper.pausedPrintThread(null);
                //检查是否取消打印
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    // Unlike the other stop checks, this one reports -1 instead of 777.
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                } else if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount()) {
                    // On the last page the progress button is hidden, unless the job is paused.
                    if (!operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                }
                //判断点阵是否已生成
                while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                    // Spins in 5 ms steps until the producer has a nonzero ready count and a
                    // queued page. If the producer thread is no longer running, the job aborts
                    // with -1, so a stopped producer cannot leave this loop waiting forever.
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    } else if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                        System.out.println("点阵生成线程已终止，异常退出！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark = "";
                        ixvodorPrinterAsyncProgress.showIntro = "";
                    }
                    try {
                        Thread.sleep(5);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                boolean isImgPoint = false;
                if(operateHelper.isRFIDPrinter()) {
                    // For RFID printers, a page counts as having content when either RFID data or
                    // a dot-array page is queued; otherwise only a queued dot-array page counts.
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0
                            && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        isImgPoint = false;
                    } else {
                        isImgPoint = true;
                    }
                } else{
                    if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        isImgPoint = false;
                    } else {
                        isImgPoint = true;
                    }
                }
                if (!isImgPoint) {
                    // Without content the job ends with 14.
                    System.out.println("无打印内容！");
                    operateHelper.callbackPrinterOperateInterface(14);// "无打印内容！"
                    return;
                }
                System.out.println("======打印第" + (i + 1) + "张，开始======");
                boolean isErrorStatus = false;
                // The loop body runs at most once. An auto-paused failure marks the page for
                // retry. Any other failure returns without a further report, because the status
                // check has already reported it.
                while (!operateCheckStatusCommand()) {
                    if (operateHelper.isPrinterAutoPause()) {
                        if (!operateHelper.isPausePrintThread()) {
                            System.out.println("打印机请求暂停打印操作！");
                        }
                        isErrorStatus = true;
                        break;
                    } else {
                        System.out.println("打印机异常，请检查打印机！");
                        return;
                    }
                }
                // Reports 36 when the job's pause flag is set but the printer itself is not
                // auto-paused. This is skipped for p1200 printers, which never get a status query.
                if (!isErrorStatus && operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause() && !operateHelper.getPrinterName().toLowerCase(Locale.US).startsWith("p1200")) {
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                // The page is sent only when the status check passed. Otherwise the else branch
                // sleeps 50 ms and repeats the same page.
                if (!isErrorStatus) {
                    //发送标签间距
                    if (operateHelper.getDdfGap() >= 0 && i == 0) {
                        // The gap command is sent only for the first page, and only when the gap
                        // is not negative. Index 1 holds the total length 8, indexes 3-4 the label
                        // height, 5-6 the gap, and 7 a checksum computed while slot 7 is still
                        // zero.
                        byte[] sendCheckCommand = new byte[8];
                        sendCheckCommand[0] = 0x66;
                        sendCheckCommand[1] = 8;
                        sendCheckCommand[2] = (byte) 0xa7;
                        int intHeight;
                        // Print directions 0 and 2 use element 1 of the label rectangle, and other
                        // directions use element 0. i is 0 here, so the first page's rectangle is
                        // always used.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            intHeight = operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[1];
                        } else {
                            intHeight = operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[0];
                        }
                        byte[] dst = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(intHeight));
                        // Two-byte field: above 255 the two helper bytes are written in swapped
                        // order, and otherwise the single helper byte goes first and the second
                        // slot is zero. Every two-byte field below uses the same pattern.
                        if (intHeight > 255) {
                            sendCheckCommand[3] = dst[1];
                            sendCheckCommand[4] = dst[0];
                        } else {
                            sendCheckCommand[3] = dst[0];
                            sendCheckCommand[4] = 0;
                        }
                        dst = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getDdfGap()));
                        if (operateHelper.getDdfGap() > 255) {
                            sendCheckCommand[5] = dst[1];
                            sendCheckCommand[6] = dst[0];
                        } else {
                            sendCheckCommand[5] = dst[0];
                            sendCheckCommand[6] = 0;
                        }
                        sendCheckCommand[7] = operateHelper.getCheckNum(sendCheckCommand);
                        // A missing reply to the gap command aborts with -1.
                        if (operateHelper.sendMessage(sendCheckCommand) == null) {
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }

                    //清除缓存
                    byte[] fillContent = new byte[4];
                    // Four-byte command: header, length 4, command byte and checksum. Its reply is
                    // expected to echo the command byte at index 2 and a status at index 3.
                    fillContent[0] = 0x66;
                    fillContent[1] = 4;
                    fillContent[2] = (byte) 0xae;
                    fillContent[3] = operateHelper.getCheckNum(fillContent);
                    //判断打印机是否就绪
                    boolean isNoError = false, isWaiting = false;
                    byte[] endPrint = null;
                    // Polls until the printer is ready. Status 0 means ready, status 1 means busy
                    // and polling continues every 10 ms, and status 2 ends the job with 30. Any
                    // other status or malformed reply also keeps polling, with no limit while
                    // replies keep arriving.
                    while (true) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        // The first attempt uses the four-argument send, followed by up to five
                        // retries. Only the last retry uses the one-argument form. If all attempts
                        // return null, the loop breaks and the job ends with -1.
                        endPrint = operateHelper.sendMessage(fillContent, 0, false, 0);
                        int repeat = 5;
                        while (endPrint == null && repeat > 0) {
                            if (operateHelper.isStopPrintThread()) {
                                System.out.println("程序请求取消打印操作！");
                                operateHelper.callbackPrinterOperateInterface(777);
                                return;
                            }
                            if (repeat == 1) {
                                endPrint = operateHelper.sendMessage(fillContent);
                            } else {
                                endPrint = operateHelper.sendMessage(fillContent, 0, false, 0);
                            }
                            repeat --;
                        }
                        if (endPrint == null) {
                            break;
                        }
                        if (endPrint != null && endPrint.length >= 4 && endPrint[2] == (byte) 0xae) {
                            if (endPrint[3] == 0) {
                                // Reaching the last page while not paused hides the progress
                                // button.
                                if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount()
                                        && !operateHelper.isPausePrintThread()) {
                                    ixvodorPrinterAsyncProgress.hiddenProgressButton();
                                }
                                isNoError = true;
                                break;
                            } else if (endPrint[3] == 1) {
                                // Once set, isWaiting stays true for the rest of this page, so
                                // each later poll refreshes the progress text.
                                isWaiting = true;
                            } else if (endPrint[3] == 2) {
                                System.out.println("打印机请求取消打印操作！");
                                operateHelper.callbackPrinterOperateInterface(30);
                                return;
                            }
                        }
                        //打印中（正在进行打印操作，已经被占用了）
                        if (isWaiting) {
                            // While paused the text shows the printed count and the total, and
                            // otherwise it shows the waiting message.
                            if (operateHelper.isPausePrintThread()) {
                                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                                ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                                ixvodorPrinterAsyncProgress.showIntro = "";
                            } else {
                                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                                ixvodorPrinterAsyncProgress.showRemark = "";
                                ixvodorPrinterAsyncProgress.showIntro = "";
                            }
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (endPrint == null) {
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    } else if (!isNoError) {
                        System.out.println("打印机繁忙！");
                        operateHelper.callbackPrinterOperateInterface(12);
                        return;
                    }
                    // Before streaming, the progress text switches to printing, or to printed if
                    // paused, and shows the total in both cases.
                    if (operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    } else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    ArrayList<ixvodorPrinterByteArrayHelper> printList = null;
                    // The head of the dot-array queue holds this page's segments. An empty queue
                    // aborts with -1.
                    if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() <= 0) {
                        System.out.println("点阵缺失，异常退出！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    } else {
                        // The head is used rather than index i because finished pages are removed
                        // from the front of the queue.
                        printList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    }
                    // If the head is null or empty, nothing is sent, the queues are not popped,
                    // and the loop moves on to the next page.
                    if (printList != null && printList.size() > 0) {
                        //重传次数
                        int printRepeat = 5;
                        // printRepeat limits the retries of a segment's header and dataRepeat the
                        // retries of its data. Both return to 5 after a success or after giving
                        // up, so each segment starts with a full budget.
                        int dataRepeat = 5;
                        //进行容错检测，如果出错，重传
                        for (int j=0;j<printList.size();j++) {
                            ixvodorPrinterByteArrayHelper byteTemp = printList.get(j);

                            // Header layout: left offset in bytes (left / 8, kept to one byte),
                            // top as a two-byte field, width in bytes, height as a two-byte field,
                            // and a checksum over the first nine bytes.
                            byte[] sendCheckCommand = new byte[10];
                            sendCheckCommand[0] = 0x66;
                            sendCheckCommand[1] = 10;
                            sendCheckCommand[2] = (byte) 0xaa;
                            sendCheckCommand[3] = (byte) ((byteTemp.getLeft() / 8) & 0xff);
                            int intHeight = byteTemp.getTop();
                            byte[] dst = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(intHeight));
                            if (intHeight > 255) {
                                sendCheckCommand[4] = dst[1];
                                sendCheckCommand[5] = dst[0];
                            } else {
                                sendCheckCommand[4] = dst[0];
                                sendCheckCommand[5] = 0;
                            }
                            // The width is rounded up to whole bytes. For example, 203 dots gives
                            // 25 with remainder 3, so 26 bytes. The single byte holds up to 255
                            // bytes (2040 dots), and larger values wrap.
                            int intWidth = byteTemp.getWidth()/8;
                            if (byteTemp.getWidth() % 8 > 0) {
                                intWidth = intWidth + 1;
                            }
                            sendCheckCommand[6] = (byte) (intWidth & 0xff);
                            intHeight = byteTemp.getHeight();
                            dst = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(intHeight));
                            if (intHeight > 255) {
                                sendCheckCommand[7] = dst[1];
                                sendCheckCommand[8] = dst[0];
                            } else {
                                sendCheckCommand[7] = dst[0];
                                sendCheckCommand[8] = 0;
                            }
                            sendCheckCommand[9] = operateHelper.getCheckNum(sendCheckCommand);
                            byte[] sendCheckResult = operateHelper.sendMessage(sendCheckCommand);
                            if (sendCheckResult == null) {
                                operateHelper.callbackPrinterOperateInterface(-1);
                                return;
                            }
                            Byte byte2 = null;
                            // The reply bytes are boxed, so a reply shorter than four bytes leaves
                            // one of them null and counts as an error.
                            if (sendCheckResult.length > 2) {
                                byte2 = sendCheckResult[2];
                            }
                            Byte byte3 = null;
                            if (sendCheckResult.length > 3) {
                                byte3 = sendCheckResult[3];
                            }
                            boolean isError = true;
                            if (byte2 != null && byte3 != null && byte2 == (byte) 0xaa && byte3 == 0x00) {
                                isError = false;
                            }
                            // On a header failure, j-- resends the same segment's header after a
                            // random pause of 0, 10, 20, 30 or 40 ms, up to five times. After
                            // that, continue without j-- skips this segment's data and moves on.
                            if (isError) {
                                if (printRepeat > 0) {
                                    j--;
                                    printRepeat --;
                                    try {
                                        Thread.sleep(new Random().nextInt(5) * 10);// 随机等待0-40ms
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    continue;
                                }
                                //重传次数用完，跳过该行
                                printRepeat = 5;
                                continue;
                            } else {
                                printRepeat = 5;
                            }

                            // Data packet: 0x66, 0xab, the total length as a two-byte field, then
                            // the line bytes, with no checksum. For example, 100 line bytes give a
                            // length of 104.
                            byte[] lineBytes = byteTemp.getByteArray();
                            int lineByteCount = lineBytes.length;
                            byte[] result = new byte[lineByteCount + 4];
                            result[0] = 0x66;
                            result[1] = (byte) 0xab;
                            byte[] dst1 = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(lineByteCount + 4));
                            if ((lineByteCount + 4) > 255) {
                                result[2] = dst1[1];
                                result[3] = dst1[0];
                            } else {
                                result[2] = dst1[0];
                                result[3] = 0;
                            }
                            int tmp = 4;
                            for (int xx = 0; xx < lineByteCount; xx++) {
                                result[tmp] = lineBytes[xx];
                                tmp++;
                            }
                            byte[] returnResult = operateHelper.sendMessage(result);
                            // A null reply aborts with -1 only when the connection is gone. While
                            // connected, it is treated as a retryable error.
                            if (returnResult == null) {
                                if (!operateHelper.isConnected()) {
                                    operateHelper.callbackPrinterOperateInterface(-1);
                                    return;
                                } else {
                                    isError = true;
                                }
                            } else {
                                Byte cmdByte = null;
                                if (returnResult.length > 2) {
                                    cmdByte = returnResult[2];
                                }
                                Byte statusByte = null;
                                if (returnResult.length > 3) {
                                    statusByte = returnResult[3];
                                }
                                isError = true;
                                if (cmdByte != null && statusByte != null && cmdByte == (byte) 0xab && statusByte == 0) {
                                    isError = false;
                                }
                            }

                            // On a data failure, a stop request is honoured first. Otherwise j--
                            // repeats both the header and the data of the segment, with
                            // printRepeat set to 4. After five data retries the segment is
                            // skipped.
                            if (isError) {
                                if (operateHelper.isStopPrintThread()) {
                                    System.out.println("程序请求取消打印操作！");
                                    operateHelper.callbackPrinterOperateInterface(777);
                                    return;
                                }
                                if (dataRepeat > 0) {
                                    dataRepeat --;
                                    j--;
                                    try {
                                        Random ran = new Random();
                                        Thread.sleep(ran.nextInt(5) * 10);// 随机等待0-40ms
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    //数据发送失败，重传该行
                                    printRepeat = 4;
                                } else {
                                    //重传次数用完，跳过该行
                                    dataRepeat = 5;
                                }
                            } else {
                                dataRepeat = 5;
                            }
                        }
                        //发送打印操作，执行打印
                        int pNum = operateHelper.getPrintListCount();
                        byte[] printContent = new byte[9];
                        printContent[0] = 0x66;
                        printContent[1] = 9;
                        printContent[2] = (byte) 0xad;
                        byte[] dst = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(pNum));
                        if (pNum > 255) {
                            printContent[3] = dst[1];
                            printContent[4] = dst[0];
                        } else {
                            printContent[3] = dst[0];
                            printContent[4] = 0;
                        }
                        dst = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintCounts()));
                        if (operateHelper.getPrintCounts() > 255) {
                            printContent[5] = dst[1];
                            printContent[6] = dst[0];
                        } else {
                            printContent[5] = dst[0];
                            printContent[6] = 0;
                        }
                        printContent[7] = operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount() ? (byte) 1 : (byte) 0;
                        printContent[8] = operateHelper.getCheckNum(printContent);
                        // A null, short or nonzero-status reply triggers one resend with the
                        // one-argument form. Only a null after the resend aborts, and a nonzero
                        // status on the resend is accepted.
                        byte[] printResult = operateHelper.sendMessage(printContent, 0, false, 0);
                        if (printResult == null || printResult.length < 4 || printResult[3] != 0) {
                            printResult = operateHelper.sendMessage(printContent);
                        }
                        if (printResult == null) {
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        // Bookkeeping happens only after the print command succeeds. Each list is
                        // popped only if it is non-empty, so jobs without RFID data pass through.
                        operateHelper.setSendPrintNum(i + 1);
                        //抹掉已完成打印任务
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                            operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                        }
                        //抹掉已完成打印RFID数据
                        if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                            operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                        }
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                            operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                        }
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                            operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                        }
                        //点阵请求计数减一
                        operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount()-1);
                        System.out.println("======打印第" + (i + 1) + "张，结束======");
                        // 999 is reported once per page sent.
                        operateHelper.callbackPrinterOperateInterface(999);
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Together with continue, this cancels the loop's i++, so the same page number
                    // is set and checked again after the 50 ms pause.
                    i--;
                    continue;
                }
            }
            //最后发送一次模板ID
            operateHelper.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateSendModelId, operateHelper.getModelId());
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
            return;
        } catch (Exception e) {
            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());
            // An exception anywhere in the job ends it with code 2, and the message is printed.
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
