/*
 * Drives one print job for a label printer from a background thread, working through the shared
 * ixvodorPrinterOperateHelper. run first waits for a connection, refuses to start if the serial
 * link is busy, and holds until the dot-array producer has buffered enough labels. Then, for each
 * label, it polls the printer's status with an A1 query until no alarm is reported. It builds a
 * 25-byte header with an optional RFID block, appends the label's dot data, and sends it with
 * retries. After each send it pops the head of the producer's queues and lowers the producer's
 * printWaitCount. The helper's callbacks carry results: 999 per label sent, 0 at the end, and
 * other codes on abort.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * Each label's status poll and send happen strictly in order on one thread. Progress text goes
 * through the static fields of ixvodorPrinterAsyncProgress.
 */
class OperateP70PrinterRunnable implements Runnable {

    /**
     * Source of connection state, stop and pause flags, job settings and the dot-array producer
     * whose lists this runnable consumes from index 0.
     */
    private ixvodorPrinterOperateHelper operateHelper;

    public OperateP70PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        this.operateHelper = operateHelper;
    }

    /**
     * Maps the alarm bytes at index 9 and 10 of an A1 reply to a callback code, or 0 when no alarm
     * applies. A character in the Bytes2Bin string that is not "1" marks an active flag, and the
     * first such position found decides the code. Only byte 9 alarms set the helper's auto-pause
     * flag, which run reads to choose between waiting and aborting.
     */
    private int parsingResponseA1ByteArray(byte[] dataByte) {
        // Cleared on every parse so that a cleared alarm stops counting as an auto-pause on the
        // next poll.
        operateHelper.setPrinterAutoPause(false);
        // The caller only checks that the reply has at least 11 bytes, so indexes 9 and 10 exist.
        String PrinterAlarmStatusBin9 = ixvodorPrinterByteHelper.Bytes2Bin(dataByte[9]);
        int resp = 0;
        // An all-"1" string means no flag in this byte, so the scan is skipped and resp stays 0.
        if (PrinterAlarmStatusBin9.indexOf("0") >= 0) {
            for (int j = 0; j < PrinterAlarmStatusBin9.length(); j++) {
                String val = PrinterAlarmStatusBin9.substring(j, j + 1);
                // Every position from 0 to 7 has a code here, so the first non-"1" character
                // within those positions ends the scan.
                if (!val.equals("1")) {
                    switch (j) {
                        case 0:
                            resp = 24;
                            operateHelper.setPrinterAutoPause(true);  //打印机上盖打开
                            break;
                        case 1:
                            resp = 33;
                            operateHelper.setPrinterAutoPause(true);  //打印机内温过热
                            break;
                        case 2:
                            resp = 25;
                            operateHelper.setPrinterAutoPause(true); //打印机切刀异常
                            break;
                        case 3:
                            resp = 32;
                            operateHelper.setPrinterAutoPause(true); //打印机请求暂停
                            break;
                        case 4:
                            resp = 22;
                            operateHelper.setPrinterAutoPause(true); //打印机缺蜡
                            break;
                        case 5:
                            operateHelper.setPrinterAutoPause(true); //打印机纸尽
                            resp = 8;
                            break;
                        case 6:
                            operateHelper.setPrinterAutoPause(true); //打印机开盖
                            resp = 10;
                            break;
                        case 7:
                            operateHelper.setPrinterAutoPause(true); //打印机过压
                            resp = 6;
                            break;
                    }
                    // Positions without a case leave resp at 0, and the scan moves on to the next
                    // character.
                    if (resp != 0) {
                        break;
                    }
                }
            }
        }

        // Byte 10 is still scanned when byte 9 already gave a code. Its first non-"1" character
        // breaks the loop because resp is non-zero, so byte 10 replaces the byte 9 code only if
        // that character sits at positions 4 to 7. Example: byte 9 gives 24 and byte 10's first
        // "0" is at position 5, so the result becomes 27.
        String PrinterAlarmStatusBin10 = ixvodorPrinterByteHelper.Bytes2Bin(dataByte[10]);
        if (PrinterAlarmStatusBin10.indexOf("0") >= 0) {
            for (int j = 0; j < PrinterAlarmStatusBin10.length(); j++) {
                String val = PrinterAlarmStatusBin10.substring(j, j + 1);
                if (!val.equals("1")) {
                    switch (j) {
                        // Positions 0 to 3 of byte 10 map to nothing. These codes leave auto-pause
                        // false, so run treats them as fatal unless byte 9 also set the flag.
                        case 4:
                            resp = 28;
                            break;
                        case 5:
                            resp = 27;
                            break;
                        case 6:
                            resp = 26;
                            break;
                        case 7:
                            resp = 29;
                            break;
                    }
                    if (resp != 0) {
                        break;
                    }
                }
            }
        }

        return resp;
    }

    /**
     * Returns after the first terminal callback, so each run ends with one final code: 0, 777, -1,
     * 2, 14, 23, 40, 41 or a status code from the A1 reply.
     */
    @Override
    public void run() {
        try {
            // Checks the connection up to ten times, 100 ms apart, so it gives up after about one
            // second. A stop request is tested before the retry limit, so a cancel is reported as
            // 777 rather than 23.
            int connectionNum = 0;
            while (!operateHelper.isConnected()) {
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                } else if (connectionNum >= 10) {
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);   //设备意外断开连接
                    return;
                }
                connectionNum += 1;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Waits in 10 ms steps while the helper is still checking the connection. Only a stop
            // request can end this wait early.
            while (operateHelper.isCheckingConnection()) {
                if (operateHelper.isStopPrintThread()) {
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

            // Rejects the job with code 40 when another operation is already using the serial
            // link, before any command is sent.
            if (operateHelper.isSerialWorking()) {
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);   //打印机被占用，请等待其他人操作完成后，再打印
                return;
            }

            // Holds the start until the producer has 5 labels waiting, or until fewer than 5
            // labels remain and at least one is ready. Example: a 3-label job with currPrintNum 0
            // gives 3 - 0 < 5, so printing starts once one label is ready.
            while (true) {
                int dotcount = operateHelper.getDotArrayThreadClass().getPrintWaitCount();
                if (dotcount >= 5) {
                    break;
                } else if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                //打印前等待
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";

                // Without this branch, a job shorter than 5 labels would never reach 5 waiting
                // labels and would loop until stopped.
                if (operateHelper.getPrintListCount() - operateHelper.getCurrPrintNum() < 5) {
                    if (dotcount > 0) {
                        break;
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Updates the progress button to match the current pause state, unless the caller
            // asked for it to be hidden.
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            // The label index i also selects the matching entry in getLabelRectangleList. The dot,
            // RFID and storage lists are consumed from index 0, and their heads are removed after
            // each send.
            for (int i = 0; i < operateHelper.getPrintListCount(); i++) {
                operateHelper.setCurrPrintNum(i + 1);
                // Runs before the stop check on every label. A stop request found here reports -1,
                // where the other cancel checks report 777.
                operateHelper.pausedPrintThread(null);
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(-1);
                    return;
                }
                // When the last label begins and no pause is in effect, the progress button is
                // hidden.
                if (operateHelper.getCurrPrintNum() == operateHelper.getPrintListCount()) {
                    if (!operateHelper.isPausePrintThread()) {
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                }

                // pause keeps the status poll running. printAutoPause records that the printer
                // reported a byte 9 alarm, so recovery can be announced with code 36.
                boolean pause = true;
                boolean printAutoPause = false;
                while (pause) {
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // A1 status query: the same four header bytes as the print command, four zero
                    // bytes, then 161 (0xA1) as the command byte.
                    byte[] Command = {(byte) 6, (byte) 10, (byte) 22, (byte) 15, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 161};
                    byte[] bt = operateHelper.sendMessage(Command, 13);
                    if (bt == null) {
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    // A reply counts only if it echoes 0xA1 at index 8 and is long enough for
                    // parsingResponseA1ByteArray. Any other reply is ignored, and the poll repeats
                    // after 50 ms.
                    if (bt.length >= 11 && bt[8] == (byte) 161) {
                        int resp = parsingResponseA1ByteArray(bt); // 正常，解析正确
                        if (resp == 0) {
                            // After an alarm clears, the app is told printing resumes. On a normal
                            // first pass, the progress button is hidden instead.
                            if (printAutoPause) {
                                System.out.println("打印机请求恢复打印操作！");
                                operateHelper.callbackPrinterOperateInterface(36);
                            } else {
                                ixvodorPrinterAsyncProgress.hiddenProgressButton();
                            }
                            pause = false;
                            printAutoPause = false;
                        } else if (resp == 31) {
                            continue;
                        } else if (!operateHelper.isPrinterAutoPause()) {
                            if (resp == 30) {
                                System.out.println("打印机请求取消打印操作！");
                                operateHelper.callbackPrinterOperateInterface(777);  //请求取消打印
                            } else {
                                operateHelper.callbackPrinterOperateInterface(resp);  // 手动暂停
                            }
                            return;
                        } else {
                            // While the printer stays in an alarm state, the callback fires on
                            // each 50 ms poll but only while the helper's pause flag is off. Code
                            // 32 is passed on as 34.
                            if (!operateHelper.isPausePrintThread()) {
                                if (resp == 32) {
                                    System.out.println("打印机请求暂停打印操作！");
                                    operateHelper.callbackPrinterOperateInterface(34); // 自动暂停（打印机已暂停，请耐心等待后再进行操作）
                                } else {
                                    operateHelper.callbackPrinterOperateInterface(resp); // 自动暂停，给异常提示恢复操作
                                }
                            }
                            printAutoPause = true;
                        }
                    }
                    // An auto-paused printer keeps the loop polling until a reply parses to 0.
                    if (printAutoPause) {
                        pause = true;
                    }
                    if (pause) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                System.out.println("======打印第" + (i + 1) + "张，开始======");
                // Waits until this label's dot data is queued. It aborts with -1 if the producer
                // thread has stopped, since the data would then never arrive.
                while (true) {
                    if (operateHelper.getDotArrayThreadClass().getPrintWaitCount() != 0) {
                        if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0) {
                            break;  //打印数据就绪
                        }
                    }

                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    } else if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                        System.out.println("点阵生成线程已终止，异常退出！");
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

                // RFID printers accept a label that has either an RFID string or dot data. Other
                // printers need dot data. Code 14 aborts the job when neither is present.
                int isRfidPrint = 0;
                if (operateHelper.isRFIDPrinter()) {
                    if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() != 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0) {
                        isRfidPrint = 1;
                    }
                } else {
                    if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0) {
                        isRfidPrint = 1;
                    }
                }

                if (isRfidPrint == 0) {
                    System.out.println("无打印内容！");
                    operateHelper.callbackPrinterOperateInterface(14);
                    return;
                }

                // Shows the pausing title while the helper's pause flag is set, otherwise the
                // printing title, with the total-count remark below it.
                if (operateHelper.isPausePrintThread()) {
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                } else {
                    ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                    ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                }

                ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                ixvodorPrinterAsyncProgress.showIntro = "";

                // Y converts the label length below into the printer's dot units, using the same
                // vertical scale as the dot-array generator.
                int printSize = 0;  // 点阵数据长度，写入数据包的4字节长度字段
                float Y = CreateP70DotArray.verticalScale;
                byte[] byteArrays = null;

                // Only the first byte array of the first queued entry is sent for this label.
                // printSize is its byte count, or 0 when no dot data exists.
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    ArrayList<ixvodorPrinterByteArrayHelper> PrinterST = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if (PrinterST != null && PrinterST.size() > 0) {
                        byteArrays = PrinterST.get(0).getByteArray();
                    }
                }
                if (byteArrays != null) {
                    printSize = byteArrays.length;
                }

                String strRFID = "";
                byte[] rfidByteArr = null;
                byte[] Command;
                // An empty RFID string here means no RFID block is added, and the command stays 25
                // bytes.
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    strRFID = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                }

                if (!strRFID.isEmpty()) {
                    // 确认存储区域
                    ixvodorPrinterOperateAPI.RFIDStorageLocation epc = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                    // Each storage location and byte-type list is read from its head, in step with
                    // the RFID string. The defaults are epc and single_byte when a list is empty.
                    if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0) {
                        epc = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                    }

                    // 确认存储编码类型
                    ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                    if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0) {
                        rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                    }

                    // 校验双字节类型内容，并补齐为偶数个字符
                    if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                        String regex = "^[A-Fa-f0-9]+$";
                        if (!strRFID.matches(regex)) {
                            System.out.println("RFID内容（" + strRFID + "），不符合双字节类型存储规则！");
                            operateHelper.callbackPrinterOperateInterface(41);
                            return;
                        } else if (strRFID.length() % 2 > 0) {
                            strRFID += "0";
                        }
                    }

                    byte[] rfidByte = null;
                    if (rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                        // Pads the byte count to an even number by adding a zero byte. Example:
                        // "ABCDEF" gives 3 bytes, becomes "ABCDEF00" and is packed as AB CD EF 00,
                        // with each pair of hex digits becoming one byte.
                        int rfidLength = strRFID.length() / 2;
                        if (rfidLength % 2 > 0) {
                            rfidLength = rfidLength + 1;
                            strRFID += "00";
                        }
                        rfidByte = new byte[rfidLength];
                        for (int sr = 0; sr < strRFID.length(); sr = sr + 2) {
                            char Char1 = strRFID.charAt(sr);
                            char Char2 = strRFID.charAt(sr + 1);
                            int OR1 = (sr / 2);
                            rfidByte[OR1] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(Char1, Char2);
                        }
                    } else {
                        // Single-byte content is converted to hex text. An odd character count
                        // appends one zero byte, and the result is capped at 256 hex characters
                        // before packing.
                        String strRfidHex = ixvodorPrinterByteHelper.toHexString(strRFID);
                        if (strRFID.length() % 2 > 0) {
                            strRfidHex = strRfidHex + "00";
                        }

                        // 最多256个十六进制字符，即128字节
                        int maxRFIDHexLength = 256;
                        if (strRfidHex.length() > maxRFIDHexLength) {
                            strRfidHex = strRfidHex.substring(0, maxRFIDHexLength);
                        }

                        rfidByte = ixvodorPrinterByteHelper.HexString2Bytes(strRfidHex);
                    }


                    if (rfidByte != null) {
                        // The RFID block is laid out as location code, length byte, then the data
                        // bytes. The length byte is the first byte decoded from the hex form of
                        // the data length.
                        byte[] lengthBytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(rfidByte.length));
                        byte[] printRfidBytes = new byte[2 + rfidByte.length];
                        // Location codes: reserved 0, epc 1, tid 2, user 3.
                        int intEpc = 1;
                        switch (epc) {
                            case tid:
                                intEpc = 2;
                                break;
                            case reserved:
                                intEpc = 0;
                                break;
                            case user:
                                intEpc = 3;
                                break;
                            case epc:
                                intEpc = 1;
                                break;
                        }
                        printRfidBytes[0] = (byte) intEpc;
                        printRfidBytes[1] = lengthBytes[0];
                        for (int r = 0; r < rfidByte.length; r++) {
                            printRfidBytes[r + 2] = rfidByte[r];
                        }
                        // The RFID block follows the fixed 25-byte header, so the command is sized
                        // to hold both.
                        Command = new byte[printRfidBytes.length + 25];
                        rfidByteArr = printRfidBytes;
                    } else {
                        Command = new byte[25];
                    }
                } else {
                    Command = new byte[25];
                }

                // Header layout: 0-3 fixed prefix, 4-7 dot data length, 8 command byte 0xAB, 9
                // darkness, 10-11 print counts, 12 gap mode, 13-14 gap, 15 cut type, 17-18 label
                // length, 19-20 label total, 21 RFID block length, 25 onward RFID block.
                Command[0] = (byte) 6;  // 手持打印机数据包头部
                Command[1] = (byte) 10;
                Command[2] = (byte) 22;
                Command[3] = (byte) 15;

                // Integer.toHexString drops leading zeros, so an odd-length result gets a leading
                // '0' to make whole bytes. Example: 1000 gives "3e8", then "03e8", so bytes 4-7
                // become 00 00 03 E8.
                String HexString = Integer.toHexString(printSize);
                if (HexString.length() == 1 || HexString.length() % 2 == 1) {
                    HexString = '0' + HexString;
                }

                // The length is right-aligned in four bytes, with the unused high bytes
                // zero-filled.
                byte[] arByte = ixvodorPrinterByteHelper.HexString2Bytes(HexString);
                int Len = 4 - arByte.length;
                for (int j = 0; j < Len; j++) {
                    Command[4 + j] = 0x00;
                }
                for (int j = 0; j < arByte.length; j++) {
                    Command[4 + Len + j] = arByte[j];
                }
                // The printer echoes 0xAB at reply index 8 when it accepts this command, and the
                // retry loop below checks for that echo.
                Command[8] = (byte) 0xAB;
                //浓度
                Command[9] = (byte) (operateHelper.getDarkness() & 0xFF);
                // Two-byte fields such as this one are big-endian. A value up to 255 puts 0x00 in
                // the high byte and the single decoded byte in the low byte. Larger values take
                // the first two decoded bytes.
                arByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintCounts()));
                if (operateHelper.getPrintCounts() > 255) {
                    Command[10] = arByte[0];
                    Command[11] = arByte[1];
                } else {
                    Command[10] = 0x00;
                    Command[11] = arByte[0];
                }
                //间距是否设定 0随 1固定
                int DDFGap;
                // A negative ddfGap selects mode 0, where the gap follows the printer, and still
                // sends 16 as the gap value. Zero or more selects mode 1, where the gap is fixed
                // at that value.
                if (operateHelper.getDdfGap() >= 0) {   // ddf<0为跟随引擎 自动间隙，否则为固定间隙（垂直空行）
                    Command[12] = 1;
                    DDFGap = operateHelper.getDdfGap();
                } else {
                    Command[12] = 0;
                    DDFGap = 16; //默认
                }
                arByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(DDFGap));
                if (DDFGap > 255) {
                    Command[13] = arByte[0];
                    Command[14] = arByte[1];
                } else {
                    Command[13] = 0x00;
                    Command[14] = arByte[0];
                }

                int LabelCutType = operateHelper.getLabelCutType();  // 标签分切类型（0:二三刀(黑标有效)，1：一刀(破坏性)，2：二刀(报警)，3：三刀(分离式)）
                // Cut type 3 is sent only for the last label. Earlier labels get type 1, because
                // currPrintNum equals i + 1 and reaches the list count only on the final pass.
                if (LabelCutType == 3) {
                    if (operateHelper.getPrintListCount() != operateHelper.getCurrPrintNum()) {
                        // 如果未打印最后一张，使用一刀
                        LabelCutType = 1;
                    }
                }

                Command[15] = (byte) (LabelCutType & 0xFF);
                Command[16] = 0x00;
                int labelLength;
                // For print directions 0 and 2, the rectangle's element 1 is used as the length,
                // otherwise element 0. This index assumes the rectangle list holds at least i + 1
                // entries, and any exception is caught at the end of run.
                if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                    labelLength = operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[1];
                } else {
                    labelLength = operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[0];
                }

                // The length is multiplied by the vertical scale and converted back to an int by
                // the manager's MathFloat.
                labelLength = ixvodorPrinterManager.getInstance().MathFloat(labelLength * Y);

                arByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(labelLength));
                if (labelLength > 255) {
                    Command[17] = arByte[0];
                    Command[18] = arByte[1];
                } else {
                    Command[17] = 0x00;
                    Command[18] = arByte[0];
                }
                // The total label count goes in bytes 19-20 with the same big-endian two-byte
                // rule.
                arByte = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount()));
                if (operateHelper.getPrintListCount() > 255) {
                    Command[19] = arByte[0];
                    Command[20] = arByte[1];
                } else {
                    Command[19] = 0x00;
                    Command[20] = arByte[0];
                }

                // Byte 21 holds the size of the whole RFID block, including its two prefix bytes,
                // while bytes 22 to 24 stay zero.
                if (rfidByteArr != null) {
                    Command[21] = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(rfidByteArr.length))[0];
                    Command[22] = 0x00;
                    Command[23] = 0x00;
                    Command[24] = 0x00;

                    for (int r = 0; r < rfidByteArr.length; r++) {
                        Command[r + 25] = rfidByteArr[r];
                    }
                } else {
                    Command[21] = 0x00;
                    Command[22] = 0x00;
                    Command[23] = 0x00;
                    Command[24] = 0x00;
                }

                // The dot data is appended after the header and the optional RFID block, so its
                // length matches the value written in bytes 4-7.
                if (byteArrays != null) {
                    Command = ixvodorPrinterByteHelper.byteArrayMerger(Command, byteArrays);
                }
                // Sends up to five times. A null reply aborts at once with -1, while a reply
                // without the ack only uses up one attempt.
                int FailedCount = 5;
                while (true) {
                    if (FailedCount > 0) {
                        if (operateHelper.isStopPrintThread()) {
                            System.out.println("程序请求取消打印操作！");
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        byte[] bt = operateHelper.sendMessage(Command, 10);
                        if (bt == null) {
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        // Short replies become null here, so they count as a failed attempt
                        // instead of throwing.
                        Byte cmd1 = bt.length > 8 ? bt[8] : null;
                        Byte cmd2 = bt.length > 9 ? bt[9] : null;

                        // Success requires index 8 to equal -85, which is 0xAB as a signed byte,
                        // and index 9 to equal 1.
                        boolean fail = !(cmd1 != null && cmd2 != null && cmd1 == -85 && cmd2 == 0x01);
                        if (!fail) {
                            break;
                        }
                        FailedCount--;
                        try {
                            // Waits 0, 10, 20, 30 or 40 ms at random between attempts.
                            Random random = new Random();
                            int sleepNum = random.nextInt(5) * 10;
                            Thread.sleep(sleepNum);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                }

                // Removes the sent label's entries from the head of every producer queue. The next
                // label's data is then at index 0, and the RFID lists stay aligned with the dot
                // list.
                operateHelper.setSendPrintNum(i + 1);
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
                // Tells the producer one buffered label has been used. The start-of-job wait and
                // the data-ready wait both read this count.
                int printWaitCount = operateHelper.getDotArrayThreadClass().getPrintWaitCount();
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(printWaitCount - 1);

                System.out.println("======打印第" + (i + 1) + "张，结束======");

                // Code 999 reports that one label was accepted. Code 0 follows only after every
                // label in the list is sent.
                operateHelper.callbackPrinterOperateInterface(999);

            }
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception e) {
            System.out.println("发送打印操作指令异常，原因：" + e.getMessage());
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
