/*
 * Runs a print job on its own thread by talking to the printer in framed byte packets. It waits
 * for a connection and for the dot-array generator to queue content, then works through each
 * layout and each of its copies: it polls printer status, optionally writes RFID data, and streams
 * the layout's dot-matrix blocks. Each of the three packet builders writes a 0x66 header, a
 * two-byte length, a channel byte, a payload and a trailing checksum from
 * operateHelper.getCheckNum, then sends it with operateHelper.sendMessage. Every reply goes
 * through the inherited parsingResponseByteArray into the shared responseType field, which drives
 * all retry loops. Queues held by getDotArrayThreadClass are consumed from the front, one layout
 * per outer iteration, and outcomes are reported as numeric codes through
 * callbackPrinterOperateInterface.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * parsingResponseByteArray is not defined here, so it comes from ixvodorPrinterParsingProtocol;
 * its ResponseResult supplies both responseType and reError, which the methods below read.
 */
class OperateCP50PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {

    /*
    打印机请求事件
     */
    private enum PrintTaskState {
        /**
         * The handshake state byte at msbuffer[4] in operateShakeHand is 0x00 for search (the
         * default branch), 0x01 for pause, 0x02 for restore and 0x03 for cancel.
         */
        search, //搜索打印状态
        pause, //暂停当前打印事件
        restore, //恢复上次打印事件
        cancel; //取消当前打印事件
    }

    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Starts at resend, so the first restore loop in run sends at least once. Every send loop here
     * repeats while this equals resend, so the code resets it to resend before each new command.
     * The value also carries over between operateShakeHandCommand calls.
     */
    private ResponseType responseType = ResponseType.resend;

    public OperateCP50PrinterRunnable(ixvodorPrinterOperateHelper ixvodorPrinterOperateHelper) {
        super(ixvodorPrinterOperateHelper);
        this.operateHelper = ixvodorPrinterOperateHelper;
    }

    /*
    通道0x10：发送打印任务状态（查询/暂停/恢复/取消），返回打印机应答数据
     */
    private byte[] operateShakeHand(PrintTaskState printTaskState) {
        //定义操作数组
        byte[] msbuffer = new byte[6];

        //指令编码
        msbuffer[0] = 0x66; //包头
        // The handshake packet is fixed at 6 bytes, so the high length byte at [2] stays 0.
        msbuffer[1] = 0x06; //包总长度
        msbuffer[2] = 0x00;

        //切换为消息通道
        msbuffer[3] = 0x10;

        //设置打印任务状态
        switch (printTaskState) {
            case pause: //暂停
                msbuffer[4] = 0x01;
                break;
            case restore: //恢复
                msbuffer[4] = 0x02;
                break;
            case cancel: //取消
                msbuffer[4] = 0x03;
                break;
            default: //查询
                msbuffer[4] = 0x00;
                break;
        }

        //校验码
        msbuffer[5] = operateHelper.getCheckNum(msbuffer);

        // Uses the same extra sendMessage arguments as operate1BCommand. Callers pass the returned
        // bytes straight to parsingResponseByteArray.
        return operateHelper.sendMessage(msbuffer, 0, true, 10000);
    }

    /*
    查询打印机状态，并处理暂停、恢复及错误信息
    */
    private void operateShakeHandCommand(){
        // exit is left in place so the caller in run sees it and stops the job. resnull is turned
        // into resend so the polling loop below runs again instead of being skipped.
        if(this.responseType == ResponseType.exit) return;
        if(this.responseType == ResponseType.resnull) //无应答，重发
            this.responseType = ResponseType.resend;

        // Holds the last reError reported during this call. It starts at 0, so the first nonzero
        // reError from the printer is reported once, and the same code repeated on later polls is
        // not reported again.
        int printReError = 0; //发生错误
        // The loop keeps polling until the printer answers with something outside resend, pause,
        // error and wait (for example success, exit, resnull or reprint), or until the stop flag
        // is set. run then inspects the field.
        while((this.responseType == ResponseType.resend || this.responseType == ResponseType.pause || this.responseType == ResponseType.error
        || this.responseType == ResponseType.wait)
                && !operateHelper.isStopPrintThread()){
            //程序请求暂停打印
            if(operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                System.out.println("\u7a0b\u5e8f\u8bf7\u6c42\u6682\u505c\u6253\u5370\u64cd\u4f5c\uff01");

                // Setting the flag before sending means this branch runs once per pause request.
                // The restore branch below only fires after the application clears its pause flag
                // while this flag is still set.
                operateHelper.setPrinterAutoPause(true); //标记为已暂停
                this.responseType = ResponseType.resend; //先指定重发状态，直到打印机应答暂停请求
                while(this.responseType == ResponseType.resend){
                    // Repeats the pause packet until the reply is no longer resend. It does not
                    // check the stop flag, so it blocks until the printer gives some other answer.
                    this.responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.pause)).responseType;
                }
            }

            //程序请求恢复打印
            if(!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                System.out.println("\u7a0b\u5e8f\u8bf7\u6c42\u6062\u590d\u6253\u5370\u64cd\u4f5c\uff01");

                // Clearing the flag first keeps this branch from running again on the next loop
                // pass.
                operateHelper.setPrinterAutoPause(false); //恢复打印，取消暂停标记
                this.responseType = ResponseType.resend; //先指定重发状态，直到打印机应答恢复请求
                while(this.responseType == ResponseType.resend){
                    this.responseType = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore)).responseType;
                }

                //恢复打印，直接清除错误信息
                printReError = 0;
            }

            //搜索打印机状态
            byte[] msbuffer = operateShakeHand(PrintTaskState.search);

            //读取应答状态信息
            ResponseResult responseResult = parsingResponseByteArray(msbuffer);
            // From here the status reply decides whether the loop continues. A pause, error or
            // wait keeps polling, and success ends the loop.
            this.responseType = responseResult.responseType;

            //发生错误
            if(this.responseType == ResponseType.error)
                operateHelper.setPrinterAutoPause(true); //发生错误时设置为暂停状态

            //打印机请求暂停时，不管是否通过程序主动请求的暂停操作，都需要进行暂停处理
            if(this.responseType == ResponseType.pause) {
                //程序和打印机均未暂停时，通知打印机已暂停
                if(!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                    System.out.println("\u6253\u5370\u673a\u8bf7\u6c42\u6682\u505c\u6253\u5370\u64cd\u4f5c\uff01");
                    operateHelper.callbackPrinterOperateInterface(34); //通知打印机已暂停
                }
                // The printer-side pause is recorded even when the application did not request it.
                // This lets a later success reply trigger the restore notification and clear the
                // flag.
                operateHelper.setPrinterAutoPause(true);
            }

            //重置错误代码：恢复打印操作
            if(this.responseType == ResponseType.success) {
                // Code 36 is sent only when both the application and the printer flag were paused.
                // The flag and the error memory are then cleared unconditionally.
                if(operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                    System.out.println("\u6253\u5370\u673a\u8bf7\u6c42\u6062\u590d\u6253\u5370\u64cd\u4f5c\uff01");
                    operateHelper.callbackPrinterOperateInterface(36); //通知打印机已恢复
                }
                operateHelper.setPrinterAutoPause(false);
                printReError = 0;
            }

            //更新打印错误信息
            if(printReError != responseResult.reError){
                // Example: the printer reports reError 5, so 5 is passed to the callback. The next
                // poll also returns 5 and nothing is sent. A later poll with 0 refreshes the
                // progress text instead of calling back.
                printReError = responseResult.reError; //更新应答错误信息
                if(printReError != 0){
                    operateHelper.callbackPrinterOperateInterface(printReError);
                }else{
                    // When the error clears, the shared progress fields are restored to the
                    // pausing or printing text depending on the application's pause flag. This
                    // matches the update run makes before each copy.
                    if(operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else{
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";
                }
            }
        }
    }

    /*
    终止打印操作
     */
    private void operateCancelCommand(){
        // Acts only when isStoppingPrintThread reports true. Otherwise it returns without sending
        // anything to the printer.
        if(!operateHelper.isStoppingPrintThread()) return;

        //终止打印操作，需要发送取消指令
        ResponseType waitWorkResponseType = ResponseType.resend;
        // Resends the cancel packet until the reply is anything other than resend. The final
        // response is not stored in this.responseType.
        while(waitWorkResponseType == ResponseType.resend){
            ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel));
            waitWorkResponseType = responseResult.responseType;
        }
    }

    /*
    通道0x1A：传输RFID数据
    属性说明：
    'pDataList：需要存储的RFID数据内容集合
    'rfidStorageLocation：存储位置（0/reserved：保留区，1/epc：EPC存储区，2/tid：TID存储区，3/user：USER存储区）
    */
    private byte[] operate1ACommand(ArrayList<byte[]> pDataList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        // Each entry becomes a [location, length, data...] record, and the records are then packed
        // one after another into a single 0x1A packet.
        ArrayList<byte[]> dataLists = new ArrayList<>(); //RFID数据内容数组

        /*
        [0]:包头	[1][2]:包总长度	[3]:指令类型	[4]:存储位置	[5]:存储长度	[6]...:存储内容	[末尾]:校验码
         */
        int msLength = 5; //基础指令字节：包头、包总长度、指令类型、校验码
        // Example: one 12-byte EPC item gives msLength 5 + 2 + 12 = 19. The packet is then header,
        // two length bytes, 0x1A, location 1, length 12, the 12 data bytes and the checksum.
        for(byte[] pData : pDataList){
            int pDataLength = pData.length;
            msLength += 2; //两字节，存储位置和存储长度

            // The record's length byte keeps only the low 8 bits of pDataLength.
            byte[] newData = new byte[pDataLength + 2];
            //指定存储位置
            int nLocation = 3; //用户区
            // nLocation stays 3 for the user location and for any other value not matched by the
            // cases.
            switch (rfidStorageLocation){
                case reserved:
                    nLocation = 0;
                    break;
                case epc:
                    nLocation = 1;
                    break;
                case tid:
                    nLocation = 2;
                    break;
            }
            newData[0] = (byte) nLocation;

            //指定存储数据长度
            newData[1] = (byte) (pDataLength & 0xFF);

            //复制需要存储的数据内容
            int nStartIndex = 2;
            for(int j = 0; j < pDataLength; j++){ //此处newData长度是pDataLength + 2，所以需要j < pDataLength，不能判定newData的长度！
                newData[nStartIndex] = pData[j];
                nStartIndex++;
            }
            // msLength grows by the data size here and by 2 above, which exactly matches the
            // newData record size.
            msLength += pDataLength;

            //存储newData
            dataLists.add(newData);
        }

        //定义操作数组
        byte[] msbuffer = new byte[msLength];

        //指令编码
        msbuffer[0] = 0x66; //包头
        // The length is first turned into a hex string and then into bytes by helper methods. In
        // the two-byte case the helper's second byte goes to [1] and its first to [2], as the
        // comment below describes.
        byte[] msmsLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(msLength));
        if(msLength > 255){
            //两字节长度，低字节在前，高字节在后
            msbuffer[1] = msmsLength[1];
            msbuffer[2] = msmsLength[0];
        }else{
            // Lengths up to 255 fit in one byte, so the high byte is written as 0.
            msbuffer[1] = msmsLength[0];
            msbuffer[2] = 0x00; //高字节0x00
        }

        msbuffer[3] = 0x1A; //RFID数据

        //指令数据，紧跟指令类型后面
        int nStartIndex = 4;
        // Copying starts at index 4, right after the channel byte. The last slot stays free for
        // the checksum written next.
        for(byte[] dataList : dataLists){ //遍历需要写入的每一项数据
            for(int j = 0; j < dataList.length; j++){
                msbuffer[nStartIndex] = dataList[j]; //msbuffer的长度是msLength，已设置！！
                nStartIndex++;
            }
        }

        //校验码
        msbuffer[msLength - 1] = operateHelper.getCheckNum(msbuffer);

        // Unlike the handshake and dot-matrix packets, this send passes only the buffer and 0.
        return operateHelper.sendMessage(msbuffer, 0);
    }

    /*
    通道0x1B：发送点阵数据
    参数说明：
    'pDotArray：点阵字节数组
    'nCount：当前张剩余未发送的点阵块数量
    'nHeight：点阵高度
    'nOffset：标签起始偏移
    */
    private byte[] operate1BCommand(byte[] pDotArray, int nCount, int nHeight, int nOffset){
        //基础指令字节：17字节头部 + 1字节校验码
        int nStartIndex = 17;
        // Example: a 1000-byte dot block gives msLength 1018. That exceeds 255, so the two-byte
        // length branch below is used.
        int msLength = pDotArray.length + 17 + 1;

        //定义操作数组
        byte[] msbuffer = new byte[msLength];

        //指令编码
        msbuffer[0] = 0x66; //包头
        byte[] msmsLength = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(msLength));
        if(msLength > 255){
            msbuffer[1] = msmsLength[1];
            msbuffer[2] = msmsLength[0];
        }else{
            msbuffer[1] = msmsLength[0];
            msbuffer[2] = 0x00; //高字节0x00
        }

        msbuffer[3] = 0x1B; //点阵数据

        //低5位为打印浓度，高位为标签间隙类型
        int darkness = operateHelper.getDarkness();
        // Density defaults to 31 when getDarkness is 0 or negative. Otherwise its low 5 bits are
        // kept, so a darkness of 40 becomes 40 & 0x1F = 8.
        int nTone = 31;
        if(darkness > 0)
            nTone = darkness & 0x1F;
        int nType;
        // A negative getDdfGap lets the label clearance type choose the high bits: translucent
        // adds nothing, blackmark adds 0x40, ddf adds 0x20, and any other type adds 0xE0. A gap of
        // 0 or more forces 0x20.
        if(operateHelper.getDdfGap() < 0){
            switch (operateHelper.getLabelClearanceType()){
                case translucent:
                    nType = nTone;
                    break;
                case blackmark:
                    nType = nTone | 0x40;
                    break;
                case ddf:
                    nType = nTone | 0x20;
                    break;
                default:
                    nType = nTone | 0xE0;
                    break;
            }
        }else{
            // Example: darkness 12 with a blackmark label and a negative gap gives 12 | 0x40 =
            // 0x4C.
            nType = nTone | 0x20;
        }
        msbuffer[4] = (byte) nType;

        //低3位为卡片厚度模式，第3、4位为标签保存类型
        int cardThickMode = operateHelper.getCardThickMode();
        // Example: card thickness mode 2 and a label save type value of 1 give 2 | (1 << 3) =
        // 0x0A. A negative thickness mode sends 0x07 in the low bits.
        msbuffer[5] = (byte) ((cardThickMode >= 0 ? cardThickMode & 0x07 : 0x07)
                | ((operateHelper.getLabelSaveType().getValue() << 3) & 0x18));

        //打印总张数
        byte[] msTotalCount = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getPrintListCount()
                * operateHelper.getPrintCounts()));
        // The total is layouts times copies, e.g. 2 layouts × 3 copies = 6. It uses the same one-
        // or two-byte split as the packet length.
        if(operateHelper.getPrintListCount() * operateHelper.getPrintCounts() > 255){
            msbuffer[6] = msTotalCount[1];
            msbuffer[7] = msTotalCount[0];
        }else{
            msbuffer[6] = msTotalCount[0];
            msbuffer[7] = 0x00;
        }

        //当前打印张数
        byte[] msCurrNum = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum()));
        // getCurrPrintNum is the 1-based sheet number that run sets before sending blocks.
        if(operateHelper.getCurrPrintNum() > 255){
            msbuffer[8] = msCurrNum[1];
            msbuffer[9] = msCurrNum[0];
        }else{
            msbuffer[8] = msCurrNum[0];
            msbuffer[9] = 0x00;
        }

        // Byte 10 is written as the constant 0x01 for every block.
        msbuffer[10] = 0x01;

        //起始偏移
        byte[] msOffset = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(nOffset));
        // nOffset is the scaled label offset tmpX computed in run, and it is encoded like the
        // other 16-bit fields.
        if(nOffset > 255){
            msbuffer[11] = msOffset[1];
            msbuffer[12] = msOffset[0];
        }else{
            msbuffer[11] = msOffset[0];
            msbuffer[12] = 0x00;
        }

        //点阵高度
        byte[] msHeight = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(nHeight));
        if(nHeight > 255){
            msbuffer[13] = msHeight[1];
            msbuffer[14] = msHeight[0];
        }else{
            msbuffer[13] = msHeight[0];
            msbuffer[14] = 0x00;
        }

        //剩余点阵块数量
        msbuffer[15] = (byte) (nCount & 0xFF);
        // The remaining-block count occupies only byte 15, so only its low 8 bits are sent and
        // byte 16 is fixed at 0.
        msbuffer[16] = 0x00;

        //点阵数据
        for(int j = 0; j < pDotArray.length; j++){
            // The dot data starts at byte 17, right after the fixed header, and runs to just
            // before the checksum slot.
            msbuffer[nStartIndex] = pDotArray[j];
            nStartIndex++;
        }

        //校验码
        msbuffer[msLength - 1] = operateHelper.getCheckNum(msbuffer);

        return operateHelper.sendMessage(msbuffer, 0, true, 10000);
    }

    @Override
    public void run() {
        try {
            //查询打印机连接状态
            int cntTimes = 0;
            // Waits up to about one second, 10 tries of 100 ms each. It ends the job with code 23
            // if still unconnected, or with 777 if a stop is requested while waiting.
            while(!operateHelper.isConnected()){
                if(operateHelper.isStopPrintThread()) { //如果需要取消操作，提前终止该线程
                    System.out.println("\u7a0b\u5e8f\u8bf7\u6c42\u53d6\u6d88\u6253\u5370\u64cd\u4f5c\uff01");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if(cntTimes >= 10) {
                    System.out.println("\u6253\u5370\u673a\u8fde\u63a5\u5f02\u5e38\uff01");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                cntTimes++;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //操作打印机前，主动查询和等待整个连接检查状态稳定结束后，再进行打印任务
            while(operateHelper.isCheckingConnection()){
                // Polls every 10 ms until the connection check finishes. The loop has no try
                // limit, and only the stop flag can end it early.
                if(operateHelper.isStopPrintThread()) { //如果需要取消操作，提前终止该线程
                    System.out.println("\u7a0b\u5e8f\u8bf7\u6c42\u53d6\u6d88\u6253\u5370\u64cd\u4f5c\uff01");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //当前串口被占用，不允许进行打印操作！
            if(operateHelper.isSerialWorking()){
                // A busy serial port ends the job right away with code 40.
                System.out.println("\u6253\u5370\u673a\u4e32\u53e3\u88ab\u5360\u7528\uff01");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            //等待打印任务中出现打印内容
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0) {
                //请求终止发送操作
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("\u7a0b\u5e8f\u8bf7\u6c42\u53d6\u6d88\u6253\u5370\u64cd\u4f5c\uff01");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                // Until the generator thread has queued at least one layout, the shared progress
                // fields show the waiting text, refreshed every 5 ms.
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

            // Sends restore handshakes until the printer gives a reply other than resend. This
            // uses the field's initial resend value, so at least one packet goes out.
            while (this.responseType == ResponseType.resend) {
                //请求终止发送操作
                if (operateHelper.isStopPrintThread()) {
                    System.out.println("\u7a0b\u5e8f\u8bf7\u6c42\u53d6\u6d88\u6253\u5370\u64cd\u4f5c\uff01");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }

                ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                this.responseType = responseResult.responseType;
            }

            //异步进度提示修改
            if(!operateHelper.isHiddenPrintButton())
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());

            //逐一打印每个标签版面及其份数
            for (int i = 0; i < operateHelper.getPrintListCount(); i++) {
                // j is 1-based and can be decremented further down, so a failed copy is retried
                // with the same number on the next pass.
                for (int j = 1; j <= operateHelper.getPrintCounts(); j++) {
                    // Status polling runs before each copy. It can block here while the printer is
                    // paused, in error or busy.
                    operateShakeHandCommand(); //查询状态
                    // Only exit and resnull abort the job here, with code -1. A stop request that
                    // ended the poll loop is handled by the next check.
                    if (this.responseType == ResponseType.exit || this.responseType == ResponseType.resnull) {
                        if(this.responseType == ResponseType.resnull)
                            System.out.println("\u6253\u5370\u673a\u65e0\u5e94\u7b54\uff01");
                        else
                            System.out.println("\u6253\u5370\u673a\u8bf7\u6c42\u53d6\u6d88\u6253\u5370\u64cd\u4f5c\uff01");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return; //提前结束，不再进行后续的打印操作
                    }

                    //请求终止发送操作
                    if (operateHelper.isStopPrintThread()) {
                        System.out.println("\u7a0b\u5e8f\u8bf7\u6c42\u53d6\u6d88\u6253\u5370\u64cd\u4f5c\uff01");
                        if(operateHelper.getSendPrintNum() > 0) //实际打印份数非0，则需要终止打印操作
                            operateCancelCommand();

                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }

                    // Reset so the RFID and dot-matrix send loops below each transmit at least
                    // once.
                    this.responseType = ResponseType.resend; //先指定重发状态，以便发送后续指令
                    // Example: with 3 copies per layout, i = 1 and j = 2 give sheet number 3 × 1 +
                    // 2 = 5.
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts() * i + j);

                    //隐藏暂停打印按钮
                    if ((operateHelper.getPrintListCount() * operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum() <= 0) && !operateHelper.isPrinterAutoPause() && !operateHelper.isPausePrintThread()) {
                        //异步进度提示修改
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }

                    //等待点阵数据生成
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0) {
                        //请求终止发送操作
                        if (operateHelper.isStopPrintThread()) {
                            // Whenever the job ends early after at least one sheet was sent,
                            // operateCancelCommand is tried first. That happens here and in the
                            // later abort branches.
                            System.out.println("\u7a0b\u5e8f\u8bf7\u6c42\u53d6\u6d88\u6253\u5370\u64cd\u4f5c\uff01");
                            if(operateHelper.getSendPrintNum() > 0) //实际打印份数非0，则需要终止打印操作
                                operateCancelCommand();

                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }

                        // If the generator thread has stopped while no layout data is available,
                        // the job ends with -1 instead of waiting forever.
                        if (!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()) {
                            System.out.println("\u70b9\u9635\u751f\u6210\u7ebf\u7a0b\u5df2\u7ec8\u6b62\uff0c\u5f02\u5e38\u9000\u51fa\uff01");
                            if(operateHelper.getSendPrintNum() > 0) //实际打印份数非0，则需要终止打印操作
                                operateCancelCommand();

                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }

                        //异步进度提示修改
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

                    // For RFID printers a pending RFID string counts as work even with no dot
                    // data. Otherwise only dot data counts, and an empty queue ends the job with
                    // code 14.
                    boolean hasWorkQueueList = operateHelper.isRFIDPrinter() ? (operateHelper.getDotArrayThreadClass().getRfidStringList().size() != 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0) : (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0);
                    if (!hasWorkQueueList) {
                        System.out.println("\u65e0\u6253\u5370\u5185\u5bb9\uff01");
                        if(operateHelper.getSendPrintNum() > 0) //实际打印份数非0，则需要终止打印操作
                            operateCancelCommand();

                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }
                    System.out.println("======\u6253\u5370\u7b2c" + operateHelper.getCurrPrintNum() + "\u5f20\uff0c\u5f00\u59cb======");

                    //异步进度提示修改
                    if(operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else{
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    //======================================写入RFID内容======================================
                    //获取需要打印RFID内容集合
                    String rfidString = "";
                    // Only the front entries of the RFID queues are used, since they belong to the
                    // layout currently at the front of the dot queue.
                    if(operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                        rfidString = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);

                    // An empty string skips the RFID write entirely, and the copy goes straight to
                    // dot-matrix sending.
                    if (!rfidString.isEmpty()) {
                        //默认区域：EPC区域
                        ixvodorPrinterOperateAPI.RFIDStorageLocation tmpRFIDStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        // Missing location or byte-type entries fall back to the EPC location and
                        // the single-byte type.
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                            tmpRFIDStorageLocation = operateHelper.getDotArrayThreadClass()
                                    .getRfidStorageLocationList().get(0);

                        //默认存储类型：单字节
                        ixvodorPrinterOperateAPI.RFIDStorageByteType tmpRFIDStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                            tmpRFIDStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);

                        //双字节类型只允许十六进制内容
                        if (tmpRFIDStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte && !rfidString.matches("^[A-Fa-f0-9]+$")) {
                            // A double-byte string with any non-hex character ends the job with
                            // code 41.
                            System.out.println("RFID\u5185\u5bb9\uff08" + rfidString + "\uff09\uff0c\u4e0d\u7b26\u5408\u53cc\u5b57\u8282\u7c7b\u578b\u5b58\u50a8\u89c4\u5219\uff01");
                            if(operateHelper.getSendPrintNum() > 0) //实际打印份数非0，则需要终止打印操作
                                operateCancelCommand();

                            operateHelper.callbackPrinterOperateInterface(41);
                            return;
                        }

                        //双字节类型，字符数必须为偶数
                        if (tmpRFIDStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte && (rfidString.length() % 2 != 0))
                            rfidString += "0";

                        // Stays null when single-byte conversion yields an empty hex string, and
                        // in that case no 0x1A packet is sent.
                        byte[] pRFIDString = null;

                        if (tmpRFIDStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte) {
                            //双字节：每两个十六进制字符合并为一个字节
                            pRFIDString = new byte[rfidString.length() / 2]; //转换为byte[]输出，则是大小一半的字节
                            // Example: "ABC" was padded above to "ABC0", which gives two bytes
                            // built from "AB" and "C0".
                            for (int k = 0; k < rfidString.length(); k += 2) {
                                char ns1 = rfidString.charAt(k);
                                char ns2 = rfidString.charAt(k + 1);
                                pRFIDString[k / 2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(ns1, ns2);
                            }
                        } else {
                            //单字节
                            String string2Bytes = ixvodorPrinterByteHelper.toHexString(rfidString);
                            if (!string2Bytes.isEmpty()) {
                                // The hex text is cut to 256 characters, so a single-byte RFID
                                // payload is at most 128 bytes.
                                if(string2Bytes.length() > 256) //最多128字节，即256个十六进制字符
                                    string2Bytes = string2Bytes.substring(0, 256);

                                pRFIDString = ixvodorPrinterByteHelper.HexString2Bytes(string2Bytes);
                            }
                        }

                        if(pRFIDString != null){
                            // Example: a 5-byte payload becomes 6 bytes, with 0x00 added at the
                            // end.
                            if(pRFIDString.length % 2 != 0){ //补齐为偶数字节长度
                                int length = pRFIDString.length + 1;
                                byte[] newData = new byte[length];
                                System.arraycopy(pRFIDString, 0, newData, 0, pRFIDString.length);
                                //在数组末尾添加一个0x00
                                newData[length - 1] = 0x00;
                                pRFIDString = newData;
                            }

                            ArrayList<byte[]> queueList = new ArrayList<>();
                            queueList.add(pRFIDString); //添加RFID数据到列表
                            // Repeats the 0x1A packet until the reply is no longer resend.
                            while (this.responseType == ResponseType.resend) {
                                ResponseResult responseResult = parsingResponseByteArray(operate1ACommand(queueList, tmpRFIDStorageLocation));
                                this.responseType = responseResult.responseType;
                            }

                            //无应答、发生错误时，重新打印该张
                            if (this.responseType == ResponseType.resnull || this.responseType == ResponseType.error
                                    || this.responseType == ResponseType.reprint) {
                                // continue skips the dot data for this copy, and j++ brings back
                                // the same sheet number. The next operateShakeHandCommand call
                                // keeps polling through an error and turns resnull into resend.
                                j--; //打印失败，重复打印当前张数，所以减1
                                continue;
                            }

                            // Reset so the dot-block loop for this copy sends at least once after
                            // a successful RFID write.
                            this.responseType = ResponseType.resend; //先指定重发状态，以便发送后续指令
                        }
                    }
                    //======================================写入RFID内容======================================

                    //获取当前打印需要打印的点阵数据集合
                    ArrayList<ixvodorPrinterByteArrayHelper> dotByteArrayList = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    // If the front layout has no blocks, nothing is sent for this copy and the
                    // sent count is not updated.
                    if (dotByteArrayList != null && dotByteArrayList.size() > 0) {
                        float tmpDensity = CreateCP50DotArray.verticalScale;
                        int tmpX = 0;
                        // Print directions 0 and 2 take element [1] of this layout's rectangle as
                        // the offset, and other directions take [0]. The value is scaled by
                        // CreateCP50DotArray.verticalScale and converted with MathFloat.
                        if (operateHelper.getPrintDirect() == 0 || operateHelper.getPrintDirect() == 2) {
                            tmpX = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList()
                                    .get(i)[1]
                                    * tmpDensity);
                        }else{
                            tmpX = ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList()
                                    .get(i)[0]
                                    * tmpDensity);
                        }

                        // Records an exit reply seen after any block. The remaining blocks are
                        // still sent, and the cancel decision is made after the whole copy.
                        boolean breakCall = false;
                        for (int n = 0; n < dotByteArrayList.size(); n++) {
                            ixvodorPrinterByteArrayHelper item = dotByteArrayList.get(n);

                            // Tells the printer how many blocks follow this one. With 4 blocks, n
                            // = 0 sends 3 and the last block sends 0.
                            int cntBuffer = dotByteArrayList.size() - n - 1;
                            //发送点阵数据
                            while (this.responseType == ResponseType.resend) {
                                // Resends the same block until the reply is no longer resend.
                                ResponseResult responseResult = parsingResponseByteArray(operate1BCommand(item.getByteArray(), cntBuffer, item.getHeight(), tmpX));
                                this.responseType = responseResult.responseType;
                            }
                            // A wait reply switches to status searches instead of resending the
                            // block. Each search repeats until a reply other than wait or resend
                            // arrives.
                            while (this.responseType == ResponseType.wait){
                                ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
                                this.responseType = responseResult.responseType;

                                // A resend reply to a search is turned back into wait, so the loop
                                // keeps searching rather than ending and retransmitting the block.
                                if(this.responseType == ResponseType.resend) //修改响应状态！！
                                    this.responseType = ResponseType.wait;
                            }
                            if(this.responseType == ResponseType.exit) breakCall = true;

                            //无应答、发生错误时，重新打印该张
                            if (this.responseType == ResponseType.resnull || this.responseType == ResponseType.error
                                    || this.responseType == ResponseType.reprint) {
                                // break leaves the block loop, and the check below then skips to
                                // the next j. With j reduced by one, the whole copy is sent again
                                // from its first block.
                                j--; //打印失败，重复打印当前张数，所以减1
                                break;
                            }

                            // Reset so the next block's send loop transmits at least once.
                            this.responseType = ResponseType.resend; //先指定重发状态，以便发送后续指令
                        }
                        if (this.responseType == ResponseType.resnull || this.responseType == ResponseType.error
                                || this.responseType == ResponseType.reprint) {
                            continue;
                        }

                        //更新实际打印份数
                        operateHelper.setSendPrintNum(operateHelper.getPrintCounts() * i + j);
                        // The sent count is set only after every block of the copy went through,
                        // so a retried copy is counted once.
                        System.out.println("======\u6253\u5370\u7b2c" + operateHelper.getSendPrintNum() + "\u5f20\uff0c\u7ed3\u675f======");

                        //通知本张发送完成
                        operateHelper.callbackPrinterOperateInterface(999);

                        // If the printer asked to stop before the last sheet, the job ends with -1
                        // after operateCancelCommand. On the last sheet the job simply finishes.
                        if (breakCall && operateHelper.getSendPrintNum() < operateHelper.getPrintListCount() * operateHelper.getPrintCounts()){
                            System.out.println("\u6253\u5370\u673a\u8bf7\u6c42\u53d6\u6d88\u6253\u5370\u64cd\u4f5c\uff01");
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }

                //移除已打印完成的版面数据
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);

                //清空RFID缓存数据
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                // The dot, RFID string, byte-type and location queues each drop their front entry
                // once all copies of a layout are done, which keeps them in step for the next
                // layout. printWaitCount then drops by one.
                if (operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                if (operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0)
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);

                //减1
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            //本次打印事件结束
            operateHelper.callbackPrinterOperateInterface(0);
            // Code 0 is reported just before this line and only after every layout and copy has
            // completed.
            System.out.println("\u6253\u5370\u64cd\u4f5c\u5b8c\u6210\uff01");
        } catch (Exception e) {
            System.out.println("\u53d1\u9001\u6253\u5370\u64cd\u4f5c\u6307\u4ee4\u5f02\u5e38\uff0c\u539f\u56e0\uff1a" + e.getMessage());
            // Any exception thrown while the job runs ends it with callback code 2, after its
            // message is printed.
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
