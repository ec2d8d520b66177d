/*
 * Runs one print job on a P70S printer as a background task, with every exchange going through the
 * shared ixvodorPrinterOperateHelper. run waits for a connection, then waits until the dot-array
 * generator has buffered enough labels. For each label it polls printer status with the 0xA1
 * query, sends a 0xAD label-attribute frame that may carry RFID data, and streams the label's dot
 * packets as 0xAB frames. Each frame built here starts with a two-byte, low-first length of the
 * bytes after those two, then 0x66, and ends with a checksum from getP70SCheckNum. Per-label data
 * is read from the head of the generator's lists, which are trimmed only after a label is fully
 * accepted. Outcomes reach the caller as integer codes through callbackPrinterOperateInterface.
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
 * Holds no state of its own beyond the helper and three instruction constants; status flags,
 * progress text and the per-label queues live in the helper, in the object returned by
 * getDotArrayThreadClass, or in the static fields of ixvodorPrinterAsyncProgress.
 */
class OperateP70SPrinterRunnable implements Runnable {

    /**
     * The single link to the connection, the job settings and the dot-array generator. The
     * generator's lists it exposes are read and trimmed here while the generator thread may still
     * be running.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    public OperateP70SPrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        this.operateHelper = operateHelper;
    }

    /**
     * 是否标签检测指令
     * @return 是为true，否则false
     */
    private boolean IsCheckIns(byte[] data){
        // Reads only the instruction byte at index 2, so the reply must hold at least three bytes;
        // run checks that before calling.
        return data[2] == PRINTER_CHECK_INS;
    }
    //打印机标签检测指令
    final byte PRINTER_CHECK_INS = (byte) 0xA1;
    //打印机标签数据指令
    final byte PRINTER_DATA_INS = (byte) 0xAB;
    //打印机下载标签纸张数据
    final byte PRINTER_ATTR_INS = (byte) 0xAD;

    //创建用于检测打印机状态的指令
    private byte[] createRequestA1Command() {
        // Fixed 8-byte status query: bytes 0-1 hold 6, the count of bytes after them, low byte
        // first; byte 2 marks a P70S command and byte 3 the 0xA1 instruction; bytes 4-5 repeat the
        // length and byte 6 is the one data byte.
        byte[] request = new byte[8];
        request[0] = 0x06; request[1] = 0x00; request[2] = 0x66; request[3] = PRINTER_CHECK_INS;
        request[4] = 0x06; request[5] = 0x00; request[6] = 0x00; //数据区
        // The checksum is computed over the whole array while index 7 is still zero, the same
        // order the 0xAD frame uses.
        request[7] = operateHelper.getP70SCheckNum(request);
        return request;
    }

    //解析检测状态命令指令回复的内容
    private int parsingResponseA1ByteArray(byte[] data) {
        // Returns the first condition found, scanning status byte 3 before byte 4; within a byte
        // the binary string is walked from its first character, read as bit 7, down to bit 0, and
        // a 0 bit means the condition is raised.
        int resultMessage = 0;  //0为正常状态，其他值为异常代码
        // Cleared on every parse so it reflects only this reply; it is set again only for a clear
        // bit in the first status byte (codes 6, 10, 8, 22, 32, 25, 33, 24), never for second-byte
        // codes.
        this.operateHelper.setPrinterAutoPause(false);

        //解析第一个状态字节
        String str = ixvodorPrinterByteHelper.Bytes2Bin(data[3]);
        // An all-ones byte skips the walk. Example: 0b11101111 has its first 0 at character 3,
        // which is read as bit 4, giving code 32 with auto-pause set.
        if (str.indexOf("0")>=0){
            for (int i = 0; i < str.length(); i++) {
                Integer index = 8 - 1 - i;
                String bit = str.substring(i, i + 1);
                if (!bit.equals("1")){ //当不等于1时为异常
                    switch (index){
                        case 0:
                            resultMessage = 6;
                            this.operateHelper.setPrinterAutoPause(true);
                            break;
                        case 1:
                            resultMessage = 10;
                            this.operateHelper.setPrinterAutoPause(true);
                            break;
                        case 2:
                            resultMessage = 8;
                            this.operateHelper.setPrinterAutoPause(true);
                            break;
                        case 3:
                            resultMessage = 22;
                            this.operateHelper.setPrinterAutoPause(true);
                            break;
                        case 4:
                            resultMessage = 32;
                            this.operateHelper.setPrinterAutoPause(true);
                            break;
                        case 5:
                            resultMessage = 25;
                            this.operateHelper.setPrinterAutoPause(true);
                            break;
                        case 6:
                            resultMessage = 33;
                            this.operateHelper.setPrinterAutoPause(true);
                            break;
                        case 7:
                            resultMessage = 24;
                            this.operateHelper.setPrinterAutoPause(true);
                            break;
                    }
                    // Every case above assigns a non-zero code, so the scan of the first byte ends
                    // at its first clear bit.
                    if (resultMessage != 0)
                        break;
                }
            }
        }

        //解析第二个状态字节
        str = ixvodorPrinterByteHelper.Bytes2Bin(data[4]);
        // The second byte can replace a code taken from the first: with bit 4 clear in byte 3 (32)
        // and bit 5 clear in byte 4, the result is 31 while auto-pause stays true. Bits 7 and 6
        // have no case, so when no code is set yet a zero there is passed over and scanning goes
        // on.
        if (str.indexOf("0")>=0){
            for (int i = 0; i < 8; i++) {
                Integer index = 8 - 1 - i;
                String bit = str.substring(i, i + 1);
                if (!bit.equals("1")){ //当不等于1时为异常
                    switch (index){
                        case 0:
                            resultMessage = 29;
                            break;
                        case 1:
                            resultMessage = 26;
                            break;
                        case 2:
                            resultMessage = 27;
                            break;
                        case 3:
                            resultMessage = 28;
                            break;
                        case 4:
                            resultMessage = 30;
                            break;
                        case 5:
                            resultMessage = 31;
                            break;
                    }
                    // With a code already present, the first clear bit here ends the scan even if
                    // it is bit 7 or 6, keeping the first byte's code.
                    if (resultMessage != 0)
                        break;
                }
            }
        }
        // Example: byte 3 = 0xFF and byte 4 with only bit 1 clear returns 26 and leaves auto-pause
        // false, which run treats as a code that ends the job.
        return resultMessage;

    }

    /**
     * Ends with a result code through callbackPrinterOperateInterface: 0 after all labels, 777 on
     * most cancels, -1 on a missing reply or exhausted retries, 2 on any exception, or a printer
     * error code. Codes 999, 34 and 36 are also sent while printing.
     */
    public void run() {
        try {
            //step 01 等待打印机连接
            int index = 0;
            // Polls every 100 ms; the counter reaches 10 after ten sleeps, so about one second
            // without a connection ends the job with code 23. A stop request is checked before the
            // timeout.
            while (!this.operateHelper.isConnected()) {
                if (this.operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                    return;
                }
                if (index >= 10) {
                    System.out.println("打印机连接异常！");
                    this.operateHelper.callbackPrinterOperateInterface(23); //提示连接异常
                    return;
                }
                index++;
                try {
                    Thread.sleep(100); //线程睡眠
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Unlike the connection wait this loop has no limit; only a stop request or the helper
            // finishing its connection check ends it.
            while (this.operateHelper.isCheckingConnection()) { //检测连接中
                if (this.operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                    return;
                }
                try {Thread.sleep(10);} catch (Exception ex) {ex.printStackTrace();}
            }
            // A serial port already in use ends the job before any command is sent.
            if(this.operateHelper.isSerialWorking()){
                System.out.println("打印机串口被占用！");
                this.operateHelper.callbackPrinterOperateInterface(40); //提示串口被占用
                return;
            }

            //step 02 添加等待业务处理动画并等待生成点阵数据
            while (true) {
                // printWaitCount is the generator's count of prepared labels; run lowers it by one
                // after each label is sent.
                int printWaitCount = this.operateHelper.getDotArrayThreadClass().getPrintWaitCount();
                if (printWaitCount >= 5)
                    break;
                if (this.operateHelper.isStopPrintThread()) {
                    System.out.println("程序请求取消打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                    return;
                }
                // Progress text lives in static fields, so it is rewritten on every pass of the
                // poll.
                ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark = "";
                ixvodorPrinterAsyncProgress.showIntro = "";
                // Starts early when fewer than five labels remain and one is ready: with 3 labels
                // and currPrintNum 0, 3 - 0 < 5, so one buffered label is enough, while a 20-label
                // job waits for five.
                if (this.operateHelper.getPrintListCount() - this.operateHelper.getCurrPrintNum() < 5 &&
                        printWaitCount > 0){
                    break;
                }
                try {Thread.sleep(5);} catch (Exception ex) {ex.printStackTrace();}
            }

            //step 03 显示打印进度弹出框
            if (!this.operateHelper.isHiddenPrintButton())
                ixvodorPrinterAsyncProgress.refreshProgressButton(this.operateHelper.isPausePrintThread());

            //step 04 开始打印主程序
            for (int i=0; i<this.operateHelper.getPrintListCount(); i++) {

                //更新当前打印序号
                this.operateHelper.setCurrPrintNum(i + 1);

                //step 04 01 暂停打印时检测打印机状态
                this.operateHelper.pausedPrintThread(new ixvodorPrinterOperateHelper.IPausedPrintThreadListener() {
                    // Sends one status query and returns true when the reply is missing, shorter
                    // than 15 bytes or not an 0xA1 reply, or when parsing sets auto-pause. It
                    // returns false otherwise, including for second-byte codes, since only the
                    // first status byte sets auto-pause. A bad reply reports -1 but does not end
                    // the job.
                    public boolean onPausedStateChangeEvent() {
                        //发送状态检测指令
                        byte[] requestArr = createRequestA1Command();
                        byte[] responseArr = operateHelper.sendMessage(requestArr);
                        // The null and length checks come first so the index-2 read cannot fail.
                        if (responseArr == null || responseArr.length < 15 || responseArr[2] != PRINTER_CHECK_INS) {
                            operateHelper.callbackPrinterOperateInterface(-1); //提示未知错误
                            return true;
                        }
                        //检测返回状态
                        parsingResponseA1ByteArray(responseArr);
                        // The parsed code is dropped; only the auto-pause flag left by parsing
                        // decides the result.
                        return operateHelper.isPrinterAutoPause();
                    }
                });

                //step 04 02 程序请求取消打印
                if (this.operateHelper.isStopPrintThread()) {
                    // A stop request at this point is reported as -1, not as 777.
                    System.out.println("程序请求取消打印操作！");
                    this.operateHelper.callbackPrinterOperateInterface(-1); //提示未知错误
                    return;
                }

                //隐藏打印进度窗口
                if (this.operateHelper.getCurrPrintNum() == this.operateHelper.getPrintListCount() &&
                        !this.operateHelper.isPausePrintThread()){
                    // The progress window is hidden before the last label only when the user has
                    // not paused.
                    ixvodorPrinterAsyncProgress.hiddenProgressButton();
                }

                //step 04 03 发送打印机状态查询指令，并判断是否有异常导致暂停打印
                boolean isRetryQuery = true; //初始状态下需要发送状态检测指令
                // Declared inside the loop body, so every label attempt, including a retried one,
                // starts with it false. The status loop exits only with it false, so after that
                // loop it is set only by replies to the 0xAD and 0xAB frames, and a true value
                // makes run repeat the label.
                boolean isHaveQAbnormal = false; //初始状态下批次打印前没有严重的状态异常
                // Repeats the 0xA1 query until the printer reports code 0. Invalid or short
                // replies are retried without limit; a null reply ends the job with -1.
                while (isRetryQuery) {

                    if (this.operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                        return;
                    }

                    //发送状态检测指令
                    byte[] requestArr = createRequestA1Command();
                    byte[] responseArr = this.operateHelper.sendMessage(requestArr);
                    if (responseArr == null) {
                        this.operateHelper.callbackPrinterOperateInterface(-1); //提示未知错误
                        return;
                    }

                    //分析打印机返回指令
                    if (responseArr.length >= 15 && responseArr[2] == PRINTER_CHECK_INS) {
                        int errCode = parsingResponseA1ByteArray(responseArr);
                        // Code 36 is sent only when this loop earlier saw an auto-pause condition,
                        // so a recovery is reported once per pause.
                        if (errCode == 0){ //未处于异常状态，每次检测时都应该判断是否需要将标志位重置为false
                            if (isHaveQAbnormal) {
                                isHaveQAbnormal = false;
                                System.out.println("打印机请求恢复打印操作！");
                                this.operateHelper.callbackPrinterOperateInterface(36); //打印机恢复状态
                            }
                            isRetryQuery = false;
                        }else if (errCode == 31){
                            // Code 31 re-queries at once: continue skips the 50 ms sleep below.
                            isRetryQuery = true;
                            continue; //直接重新检测
                        }else if (this.operateHelper.isPrinterAutoPause()){
                            // The notice is sent again on every pass, about every 50 ms, while the
                            // condition lasts, and is left out when the user has paused.
                            if (!this.operateHelper.isPausePrintThread()){ //点击了暂停打印按钮，不需要再提示暂停
                                // Code 32 reaches the caller as 34.
                                if (errCode == 32){
                                    System.out.println("打印机请求暂停打印操作！");
                                    this.operateHelper.callbackPrinterOperateInterface(34);
                                } else
                                    this.operateHelper.callbackPrinterOperateInterface(errCode); //提示具体错误代码
                            }
                            //打印机出现轻微异常，需要继续发送状态查询指令
                            isHaveQAbnormal = true;
                            isRetryQuery = true;
                        }else if (errCode == 30){
                            System.out.println("打印机请求取消打印操作！");
                            this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                            return;
                        }else {
                            //出现其他异常需要退出打印
                            this.operateHelper.callbackPrinterOperateInterface(errCode); //提示具体错误代码
                            // Reached by second-byte codes 26-29 without auto-pause; the job ends
                            // with that code.
                            return;
                        }
                    }else {
                        //回复无效，重新检测
                        isRetryQuery = true;
                    }

                    // Keeps polling while a pause condition was seen; when code 0 arrives the flag
                    // is reset before this check, so the loop can end.
                    if (isHaveQAbnormal){
                        isRetryQuery = true; //需要重复检测
                    }

                    if (isRetryQuery){
                        //如果需要重新检测则线程稍微睡眠一段时间
                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                //step 04 04 发送点阵数据
                System.out.println("======打印第" + (i+1) + "张，开始======");
                //等待点阵数据
                while (!(this.operateHelper.getDotArrayThreadClass().getPrintWaitCount()!=0 &&
                        this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()!=0)) {
                    if (this.operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                        return;
                    }
                    // Waits until the generator has both counted a label and produced its dot
                    // data. If the generator thread has stopped, no more data can arrive, so the
                    // job ends with -1.
                    if (!this.operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                        System.out.println("点阵生成线程已终止，异常退出！");
                        this.operateHelper.callbackPrinterOperateInterface(-1); //提示未知错误
                        return;
                    }
                    ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                    ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                    ixvodorPrinterAsyncProgress.showRemark = "";
                    ixvodorPrinterAsyncProgress.showIntro = "";
                    try {Thread.sleep(5);} catch (Exception ex) {ex.printStackTrace();}
                }
                //测试数据集合中是否存在有效数据
                boolean isExistsPrintData = this.operateHelper.isRFIDPrinter()?
                        !(this.operateHelper.getDotArrayThreadClass().getRfidStringList().size()==0 &&
                          this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()==0):
                        this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()!=0;
                // For RFID printers a label carrying only RFID text counts as printable; other
                // printers need dot data. Code 14 ends the job when neither is present.
                if (!isExistsPrintData){
                    System.out.println("无打印内容！");
                    this.operateHelper.callbackPrinterOperateInterface(14); //提示无打印内容
                    return;
                }

                //判断RFID是否存在
                String rfidStr = "";
                byte[] printerRFIDArr = null;
                // Defaults used when the location or byte-type lists are empty: EPC area, one byte
                // per character.
                ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                ixvodorPrinterOperateAPI.RFIDStorageByteType rfidByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                // Every per-label list is read at index 0, the label now being sent; the heads are
                // removed only after all of that label's packets are accepted.
                if (this.operateHelper.getDotArrayThreadClass().getRfidStringList().size()>0)
                    rfidStr = this.operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                // 28 bytes: length, 0x66, 0xAD, parameter bytes up to index 25, the RFID block
                // size at 26 and the checksum at 27. RFID data, when present, is placed from index
                // 27 and moves the checksum back by its length.
                int commandByteLength = 28;
                if (!rfidStr.isEmpty()){
                    if (this.operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size()>0)
                        rfidStorageLocation = this.operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                    if (this.operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size()>0)
                        rfidByteType = this.operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                    // Double-byte mode reads the text as hex digits, two per byte; any character
                    // other than 0-9, A-F or a-f ends the job with code 41.
                    if (rfidByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                        if (!rfidStr.matches("^[A-Fa-f0-9]+$")){
                            System.out.println("RFID内容（"+rfidStr+"），不符合双字节类型存储规则！");
                            this.operateHelper.callbackPrinterOperateInterface(41); //提示RFID内容存储字节类型失败
                            return;
                        }
                        if (rfidStr.length()%2>0)
                            rfidStr += "0"; //存在奇数位则增加一个0
                    }
                    switch (rfidByteType){
                        case double_byte:
                            int calculateRFIDByteLength = rfidStr.length() / 2;
                            // Pads to an even byte count: "ABC" becomes "ABC0", 2 bytes 0xAB 0xC0,
                            // left as is; "ABCDEF" is 3 bytes, so it becomes "ABCDEF00", 4 bytes.
                            if (calculateRFIDByteLength % 2 > 0){
                                calculateRFIDByteLength = calculateRFIDByteLength + 1;
                                rfidStr += "00"; //字节数为奇数则增加一个00
                            }
                            printerRFIDArr = new byte[calculateRFIDByteLength];
                            // Each pair of hex characters is joined into one byte by
                            // HexStringUnite2Bytes and stored at index j/2.
                            for (int j=0; j<rfidStr.length(); j+=2){
                                char char1 = rfidStr.charAt(j);
                                char char2 = rfidStr.charAt(j+1);
                                printerRFIDArr[j/2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(char1,char2);
                            }
                            break;
                        default:
                            //默认使用单字节类型进行数据存储
                            String rfidHexStr = ixvodorPrinterByteHelper.toHexString(rfidStr);
                            if (rfidStr.length()%2>0)
                                rfidHexStr += "00";
                            if (rfidHexStr.length()>256){
                                //十六进制字符串最多保留256位
                                rfidHexStr = rfidHexStr.substring(0, 256);
                            }
                            printerRFIDArr = ixvodorPrinterByteHelper.HexString2Bytes(rfidHexStr);
                            break;
                    }
                    // The RFID block becomes [area, length, data...], with area 1 for EPC, 2 for
                    // TID, 3 for the user area and 0 for the reserved area.
                    if (printerRFIDArr!=null) {
                        byte[] rfidLengthToByteArr = ixvodorPrinterByteHelper.HexString2Bytes(
                                ixvodorPrinterByteHelper.Integer2HexString(printerRFIDArr.length));
                        byte[] rfidDataByteArr = new byte[printerRFIDArr.length + 2];
                        switch (rfidStorageLocation){
                            case epc:
                                rfidDataByteArr[0] = 1; //存储RFID为EPC
                                break;
                            case tid:
                                rfidDataByteArr[0] = 2; //存储RFID为TID
                                break;
                            case user:
                                rfidDataByteArr[0] = 3; //存储RFID为用户存储区
                                break;
                            case reserved:
                                rfidDataByteArr[0] = 0; //存储RFID为保留区
                                break;
                            default:
                                rfidDataByteArr[0] = 1; //存储RFID为EPC
                                break;
                        }
                        // Only the first byte of the length encoding is kept, so this field holds
                        // the data length without the two prefix bytes in one byte.
                        rfidDataByteArr[1] = rfidLengthToByteArr[0];
                        for (int v=0; v<printerRFIDArr.length; v++){
                            rfidDataByteArr[v+2] = printerRFIDArr[v];
                        }
                        printerRFIDArr = rfidDataByteArr;
                        // The frame grows by the whole block, prefix included: 4 data bytes give a
                        // 6-byte block and a 34-byte frame.
                        commandByteLength += printerRFIDArr.length;
                    }
                }

                byte[] dotArr = new byte[commandByteLength];
                //首部2字节为本条指令长度，0x66表示P70S打印机命令，随后为0xAD指令
                int printerByteCount = dotArr.length - 2; //减去首部2个字节长度
                byte[] calculateResultArr = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(printerByteCount));
                // 16-bit fields are written low byte first: up to 255 the single converted byte is
                // followed by 0, above that the helper's two bytes are written in reverse order.
                // The same pattern repeats for each 16-bit field below.
                if (printerByteCount > 255){
                    dotArr[0] = calculateResultArr[1];
                    dotArr[1] = calculateResultArr[0];
                }else {
                    dotArr[0] = calculateResultArr[0];
                    dotArr[1] = 0x00;
                }
                dotArr[2] = 0x66; //本包为P70S打印机命令
                dotArr[3] = PRINTER_ATTR_INS; //写入0xAD指令
                //2字节的本命令长度
                if (printerByteCount > 255){
                    dotArr[4] = calculateResultArr[1];
                    dotArr[5] = calculateResultArr[0];
                }else {
                    dotArr[4] = calculateResultArr[0];
                    dotArr[5] = 0;
                }
                //1个字节浓度参数
                dotArr[6] = (byte) (this.operateHelper.getDarkness() & 0xFF);
                //填充入DDF间距参数
                int ddfGap;
                // A non-negative DDF gap is sent with flag byte 1; a negative one sends flag 0 and
                // a gap of 16.
                if (this.operateHelper.getDdfGap()>=0){
                    dotArr[7] = 0x01;
                    ddfGap = this.operateHelper.getDdfGap();
                }else{
                    dotArr[7] = 0;
                    ddfGap = 16;
                }
                calculateResultArr = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(ddfGap));
                if (ddfGap>255){
                    dotArr[8] = calculateResultArr[1];
                    dotArr[9] = calculateResultArr[0];
                }else {
                    dotArr[8] = calculateResultArr[0];
                    dotArr[9] = 0;
                }
                // Height in dots is one side of the label rectangle times
                // CreateP70SDotArray.verticalScale, passed through MathFloat. The rectangle list
                // is indexed by label number i, unlike the per-label queues, which are read at the
                // head and trimmed.
                float labelHeight = CreateP70SDotArray.verticalScale; //纵向缩放比例
                int calculateLabelHeightResult;
                //标签方向为0或2时取标签矩形索引1的值，其他情况取索引0的值
                if(this.operateHelper.getPrintDirect()==0 ||
                        this.operateHelper.getPrintDirect()==2){
                    calculateLabelHeightResult = ixvodorPrinterManager.getInstance().MathFloat
                            (this.operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[1] * labelHeight);
                }else{
                    calculateLabelHeightResult = ixvodorPrinterManager.getInstance().MathFloat
                            (this.operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[0] * labelHeight);
                }
                //为点阵数据信息赋值
                calculateResultArr = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(calculateLabelHeightResult));
                if (calculateLabelHeightResult > 255){
                    dotArr[10] = calculateResultArr[1];
                    dotArr[11] = calculateResultArr[0];
                }else {
                    dotArr[10] = calculateResultArr[0];
                    dotArr[11] = 0;
                }
                // Bytes 12-17 carry the copy count, the number of labels in the job and this
                // label's 1-based position.
                calculateResultArr = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(this.operateHelper.getPrintCounts()));
                if (this.operateHelper.getPrintCounts() > 255){
                    dotArr[12] = calculateResultArr[1];
                    dotArr[13] = calculateResultArr[0];
                }else {
                    dotArr[12] = calculateResultArr[0];
                    dotArr[13] = 0;
                }
                calculateResultArr = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(this.operateHelper.getPrintListCount()));
                if (this.operateHelper.getPrintListCount() > 255){
                    dotArr[14] = calculateResultArr[1];
                    dotArr[15] = calculateResultArr[0];
                }else {
                    dotArr[14] = calculateResultArr[0];
                    dotArr[15] = 0;
                }
                calculateResultArr = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(this.operateHelper.getCurrPrintNum()));
                if (this.operateHelper.getCurrPrintNum() > 255){
                    dotArr[16] = calculateResultArr[1];
                    dotArr[17] = calculateResultArr[0];
                }else {
                    dotArr[16] = calculateResultArr[0];
                    dotArr[17] = 0;
                }
                //切刀方式
                int values = this.operateHelper.getLabelCutType();
                // Example: cut type 3 in a 4-label job sends 1 for labels 1-3 and 3 for label 4.
                if (values==3 && this.operateHelper.getPrintListCount()!=this.operateHelper.getCurrPrintNum())
                    values = 1; //标签批打时不需要每张标签都切刀，只在最后一张标签切刀
                dotArr[18] = (byte) (values & 0xFF);
                dotArr[19] = 0; //暂时默认为0
                dotArr[20] = 0; //暂时默认为0
                dotArr[21] = 0; //暂时默认为0
                dotArr[22] = 0; //暂时默认为0
                dotArr[23] = 0; //暂时默认为0
                dotArr[24] = 0; //暂时默认为0
                dotArr[25] = 0; //暂时默认为0
                //RFID数据
                if (printerRFIDArr!=null){
                    // Byte 26 holds the RFID block size including its area and length bytes; the
                    // block itself follows from index 27.
                    calculateResultArr = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(printerRFIDArr.length));
                    dotArr[26] = calculateResultArr[0];
                    int dotValueIndex = 27; //初始索引位置为27
                    for (int j=0; j<printerRFIDArr.length; j++){
                        dotArr[dotValueIndex] = printerRFIDArr[j]; dotValueIndex++;
                    }
                }else{
                    dotArr[26] = 0x00;
                }
                // The checksum is taken after every other field is filled, while the last byte is
                // still zero.
                dotArr[dotArr.length-1] = this.operateHelper.getP70SCheckNum(dotArr); //第最后一个索引需要填充校验码

                // Up to five attempts; the counter drops only on replies that call for a resend,
                // while a null reply ends the job at once.
                byte[] countDownArr = {(byte) (5)};
                countDownList:
                while (countDownArr[0] > 0) {
                    if (this.operateHelper.isStopPrintThread()) {
                        System.out.println("程序请求取消打印操作！");
                        this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                        return;
                    }
                    byte[] printerRecArr = this.operateHelper.sendMessage(dotArr);
                    if (printerRecArr == null) {
                        this.operateHelper.callbackPrinterOperateInterface(-1); //提示未知错误
                        return;
                    }

                    //判断是否需要重复发送命令标记位
                    boolean isResendCommand;
                    //判断指令是否匹配
                    Byte identifier;
                    if (printerRecArr.length > 2) {
                        identifier = printerRecArr[2];
                    } else {
                        identifier = null;
                    }
                    // An 0xAD reply whose byte 3 is 0 accepts the frame; any other status byte, or
                    // none, costs an attempt.
                    if (identifier != null && identifier == PRINTER_ATTR_INS) {
                        if (printerRecArr.length > 3) {
                            identifier = printerRecArr[3];
                        } else {
                            identifier = null;
                        }
                        isResendCommand = (identifier == null || identifier != 0);
                    } else if (identifier != null && IsCheckIns(printerRecArr)){
                        //当发送标签数据到打印机时，判断打印机状态，如果出现异常则能够暂停文件上传
                        int errCode = parsingResponseA1ByteArray(printerRecArr);
                        // A status reply instead of an acknowledgement counts as delivered. Code
                        // 31, or any code with auto-pause set, marks the label for a retry; other
                        // codes end the job, with 30 reported as a cancel.
                        if (errCode != 0){
                            //出现异常需要退出打印 当使其程序主动暂停时，则不需要再执行退出操作
                            if (errCode != 31 && !this.operateHelper.isPrinterAutoPause()){
                                if(errCode == 30){
                                    System.out.println("打印机请求取消打印操作！");
                                    this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                                }else
                                    this.operateHelper.callbackPrinterOperateInterface(errCode); //提示具体错误代码
                                return; //取消打印操作
                            }
                            isHaveQAbnormal = true;
                        }
                        isResendCommand = false;
                    }else {
                        // Any other reply, including one too short to carry an instruction byte,
                        // triggers a resend.
                        isResendCommand = true;
                    }

                    //发送失败则把标记码所使用的字节码进行减一操作
                    if (isResendCommand){
                        countDownArr[0]--;

                        //发送失败则线程随机睡眠一段时间再发送
                        try {
                            // Random back-off of 0, 100, 200, 300 or 400 ms before the next
                            // attempt.
                            Thread.sleep(new Random().nextInt(5) * 100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        break countDownList;
                    }
                }
                // All five attempts used up: the job ends with -1.
                if (countDownArr[0] <= 0) {
                    this.operateHelper.callbackPrinterOperateInterface(-1); //提示未知错误
                    return;
                }
                //因异常状态需要再自动查询状态
                if (isHaveQAbnormal) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // i-- cancels the loop's increment, so after 50 ms the same label runs again
                    // from the pause listener and status loop onward, and its 0xAD frame is resent
                    // before any dot packet.
                    i--;
                    continue; //如果出现轻微异常则重复当前打印动作，重新发送状态查询指令
                }
                // Progress text shows either the paused or the printing state, plus the remaining
                // copy count.
                if (this.operateHelper.isPausePrintThread()){ //暂停打印时
                    ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                    ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                }else { //正在打印时
                    ixvodorPrinterAsyncProgress.showTitle = this.operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                    ixvodorPrinterAsyncProgress.showMessage = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                }
                ixvodorPrinterAsyncProgress.showRemark = this.operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount); //设置剩余打印份数
                ixvodorPrinterAsyncProgress.showIntro = "";

                //step 04 05 开始发送标签点阵数据
                ArrayList<ixvodorPrinterByteArrayHelper> mainArr = this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                // The label's packets are the head element of the dot list. If it is null or empty
                // nothing below runs: the label is not counted, its queue entries stay in place
                // and the loop moves to the next label number.
                if (mainArr!=null && mainArr.size()>0) {

                    // Set when a packet reply shows a pause condition; the whole label is then
                    // resent, not just the packets still unsent.
                    boolean isShouldStopPrint = false; //是否终止打印进程的标志位，默认为否

                    //开始发送点阵数据
                    for (int j=0; j<mainArr.size(); j++) {
                        ixvodorPrinterByteArrayHelper printByteArrayHelper = mainArr.get(j); //获取当前元素
                        // Packet header: length of everything after the first two bytes, 0x66,
                        // 0xAB, the same length again, and the number of packets still to follow.
                        byte[] writeDataArr = new byte[7]; //定义最外层存储数据的字节数组
                        //首部2字节为本条指令长度，0x66表示P70S打印机命令，随后为0xAB指令
                        //第4和5字节为长度，第6字节为剩余数据包数量
                        writeDataArr[0] = 0; writeDataArr[1] = 0; writeDataArr[2] = 0x66; writeDataArr[3] = PRINTER_DATA_INS;
                        // The length is data + 6, five header bytes after the length field plus
                        // the checksum: 100 data bytes give 106 (0x6A) in a 108-byte packet.
                        byte[] getDotDataBytes = printByteArrayHelper.getByteArray();

                        //计算点阵数据包长度
                        byte[] lengthResultArr = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString
                                (getDotDataBytes.length + 6));
                        //填充首部和第4、5字节的长度
                        if (getDotDataBytes.length + 6 > 255){
                            writeDataArr[0] = lengthResultArr[1];
                            writeDataArr[1] = lengthResultArr[0];
                            writeDataArr[4] = lengthResultArr[1];
                            writeDataArr[5] = lengthResultArr[0];
                        }else {
                            writeDataArr[0] = lengthResultArr[0];
                            writeDataArr[1] = 0;
                            writeDataArr[4] = lengthResultArr[0];
                            writeDataArr[5] = 0;
                        }
                        // Counts down to 0 on the last packet; with three packets the values are
                        // 2, 1, 0.
                        writeDataArr[6] = (byte) (mainArr.size() - (j+1)); //剩余数据包数量

                        //合并字节数组
                        byte[] resultByteArray = ixvodorPrinterByteHelper.byteArrayMerger(writeDataArr, getDotDataBytes);
                        // Here the checksum covers header and data and is appended as a new last
                        // byte, rather than filling a zero slot as in the 0xAD frame.
                        resultByteArray = ixvodorPrinterByteHelper.byteArrayMerger(resultByteArray, new byte[]{this.operateHelper.getP70SCheckNum(resultByteArray)});

                        //发送点阵数据，最多尝试5次
                        byte[] countDownArr_ = {(byte) 5};
                        // Same five-attempt rule as the 0xAD frame, but matched against an 0xAB
                        // acknowledgement.
                        byteArrayList:
                        while (countDownArr_[0] > 0) {

                            if (this.operateHelper.isStopPrintThread()) {
                                System.out.println("程序请求取消打印操作！");
                                this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                                return;
                            }

                            byte[] printerRecArr = this.operateHelper.sendMessage(resultByteArray);
                            if (printerRecArr == null) {
                                this.operateHelper.callbackPrinterOperateInterface(-1); //提示未知错误
                                return;
                            }

                            //判断是否需要重复发送命令标记位
                            boolean isResendCommand;
                            //判断指令是否匹配
                            Byte identifier;
                            if (printerRecArr.length > 2) {
                                identifier = printerRecArr[2];
                            } else {
                                identifier = null;
                            }
                            if (identifier != null && identifier == PRINTER_DATA_INS) {
                                if (printerRecArr.length > 3) {
                                    identifier = printerRecArr[3];
                                } else {
                                    identifier = null;
                                }
                                isResendCommand = (identifier == null || identifier != 0);
                            } else if (identifier != null && IsCheckIns(printerRecArr)) {
                                //当发送标签数据到打印机时，判断打印机状态，如果出现异常则能够暂停文件上传
                                int errCode = parsingResponseA1ByteArray(printerRecArr);
                                // A status reply with code 0 counts as the packet being accepted.
                                if (errCode == 0) {
                                    isResendCommand = false;
                                } else {
                                    //出现异常需要退出打印 当使其程序主动暂停时，则不需要再执行退出操作
                                    if (errCode != 31 && !this.operateHelper.isPrinterAutoPause()) {
                                        if(errCode == 30){
                                            System.out.println("打印机请求取消打印操作！");
                                            this.operateHelper.callbackPrinterOperateInterface(777); //取消打印操作
                                        }else
                                            this.operateHelper.callbackPrinterOperateInterface(errCode); //提示具体错误代码
                                        return; //取消打印操作
                                    }
                                    // The packet counts as sent, but the abnormal flag stops the
                                    // remaining packets and forces the label to be resent from the
                                    // start.
                                    isResendCommand = false;
                                    isHaveQAbnormal = true;
                                }
                            } else {
                                isResendCommand = true;
                            }

                            //发送失败则把标记码所使用的字节码进行减一操作
                            if (isResendCommand) {
                                countDownArr_[0]--;
                                //发送失败则线程随机睡眠一段时间再发送
                                try {
                                    Thread.sleep(new Random().nextInt(5) * 100);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                break byteArrayList;  //结束循环
                            }
                        }
                        // Five failed attempts on one packet end the job with -1.
                        if (countDownArr_[0] <= 0) {
                            this.operateHelper.callbackPrinterOperateInterface(-1); //提示未知错误
                            return;
                        }

                        //因异常状态需要再自动查询状态
                        if (isHaveQAbnormal){
                            // No further packets are sent once a pause condition is seen.
                            isShouldStopPrint = true;
                            break;
                        }
                    }

                    //出现异常时稍作等待并重复执行当前打印动作
                    if (isShouldStopPrint){
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Waits 100 ms and repeats the label; the head entries have not been
                        // removed yet, so the same dot data and RFID values are sent again.
                        i--;
                        continue; //打印动作没有执行完必须重复执行当前打印动作
                    }

                    //当打印机执行完成校验之后再更新发送打印完成状态标志
                    this.operateHelper.setSendPrintNum(i+1);
                    //校验完成之后清空第一个数据
                    if (this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()>0)
                        this.operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                    //判断RFID集合是否存在内容，实施移除第一个索引中的元素
                    if (this.operateHelper.getDotArrayThreadClass().getRfidStringList().size()>0)
                        this.operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                    //判断RFID存储字节集合是否存在内容，实施移除第一个索引中的元素
                    if (this.operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size()>0)
                        this.operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                    //判断RFID存储位置集合是否存在内容，实施移除第一个索引中的元素
                    if (this.operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size()>0)
                        this.operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);

                    //等待打印数量减一
                    this.operateHelper.getDotArrayThreadClass().setPrintWaitCount(this.operateHelper.getDotArrayThreadClass().getPrintWaitCount()-1);
                    System.out.println("======打印第" + (i+1) + "张，结束======");
                    // 999 is sent once per finished label.
                    this.operateHelper.callbackPrinterOperateInterface(999); //回调印张打印完成事件

                }

            }

            // Reached only when the loop finishes without a return.
            this.operateHelper.callbackPrinterOperateInterface(0); //回调打印操作完成事件
            System.out.println("打印操作完成！");

        } catch (Exception ex) {
            System.out.println("发送打印操作指令异常，原因：" + ex.getMessage());
            // Any exception thrown in the steps above ends the job with code 2.
            this.operateHelper.callbackPrinterOperateInterface(2); //回调打印异常事件
            return;
        }
    }

}
