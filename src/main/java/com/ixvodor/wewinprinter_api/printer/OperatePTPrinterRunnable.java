/*
 * Runs one print job on a worker thread, speaking a framed command protocol to the printer through
 * the helper and reading each reply with the inherited response parser. Every frame starts with
 * 0x66, puts its total length in bytes 1 and 2, a command code in byte 3 and a checksum in the
 * last byte. The 0x10 handshake polls, pauses, resumes or cancels; 0x1A writes RFID data; 0x1B
 * sends one image block. run waits for a connection and for the dot-array thread to queue work.
 * For each label and copy it then polls status, writes RFID data if present, streams the image
 * blocks and reports through numbered callbacks, with responseType carrying the last parsed reply
 * between these steps.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;

/**
 * Extends the parsing protocol so that parsingResponseByteArray turns raw reply bytes into a
 * ResponseResult. The responseType of that result drives every retry loop below, and the helper is
 * passed to the parent as well as kept here.
 */
class OperatePTPrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable {
    /**
     * Source of every flag, count and queue this runnable reads; loops re-read its flags on each
     * pass instead of caching them.
     */
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Last reply classification, shared by all methods. Send loops repeat while it is resend, and
     * callers reset it to resend before their next send. It starts as resend so that the first
     * restore handshake in run goes out.
     */
    private ResponseType responseType;
    /**
     * Order matters only through the switch in operateShakeHand, which maps search, pause, restore
     * and cancel to state bytes 0 to 3.
     */
    private enum PrintTaskState{
        search,
        pause,
        restore,
        cancel
    }

    public OperatePTPrinterRunnable(ixvodorPrinterOperateHelper helper)
    {
        super(helper);
        responseType=ResponseType.resend;
        operateHelper=helper;
    }
    /**
     * “0x66”:打印进度查询/打印设置控制
     * @param state 状态
     * @return 打印机应答数据
     */
    private byte[] operateShakeHand(PrintTaskState state){
        // Builds a fixed six-byte 0x10 frame: byte 1 is the total length 6, byte 2 is zero and
        // byte 4 holds the state. For example, pause gives 0x66 0x06 0x00 0x10 0x01 followed by
        // the checksum.
        byte[] sendBytes=new byte[6];
        sendBytes[0]=0x66;
        sendBytes[1]=(byte)0x06;
        sendBytes[2]=0x00;
        sendBytes[3]=0x10;
        switch (state){
            case search: sendBytes[4]=(byte)0x00;
                break;
            case pause: sendBytes[4]=(byte)0x01;
                break;
            case restore: sendBytes[4]=(byte)0x02;
                break;
            case cancel: sendBytes[4]=(byte)0x03;
                break;
            default: sendBytes[4]=0x00;
        }
        // The checksum is taken over the array while byte 5 still holds the 0 it got at
        // allocation.
        sendBytes[5]=operateHelper.getCheckNum(sendBytes);
        // Returns the raw reply for the caller to pass to parsingResponseByteArray. The image
        // command uses the same sendMessage form with true and 10000, while the RFID write uses
        // the two-argument form.
        return operateHelper.sendMessage(sendBytes,0,true,10000);
    }
    /**
     * 操作握手指令
     */
    private void operateShakeHandCommand(){
        // Polls printer status until the reply leaves the resend, pause, error and wait states,
        // applying any pause or resume the application requested along the way. An exit reply
        // skips the whole exchange so that run can end the job.
        if(responseType==ResponseType.exit)
        {
            return;
        }
        // A previous no-reply result gets a fresh round of polling instead of being handed
        // straight back to run.
        if(responseType==ResponseType.resnull)
        {
            responseType=ResponseType.resend;
        }
        // Last printer error code passed to the callback. It restarts at 0 on each call, so a
        // nonzero code is raised once per call and raised again only when it changes.
        int reError=0;
        // Success, exit, resnull and any other result end the loop. Pause, error and wait keep
        // polling, which holds the job here until the printer clears the condition or the stop
        // flag is set.
        while (responseType==ResponseType.resend|| responseType==ResponseType.pause
                || responseType==ResponseType.error|| responseType==ResponseType.wait){
            //停止打印线程
            if(operateHelper.isStopPrintThread()){
                // Leaves responseType unchanged; run checks the stop flag right after this returns
                // and sends the cancel there.
                return;
            }
            // Application pause: the auto-pause flag records that the pause frame was sent, so it
            // goes out once per request and is repeated only while the reply says resend.
            if(operateHelper.isPausePrintThread()&&!operateHelper.isPrinterAutoPause()){
                System.out.println("程序请求暂停打印操作！");
                operateHelper.setPrinterAutoPause(true);
                responseType=ResponseType.resend;
                while (responseType==ResponseType.resend){
                    ResponseResult result = parsingResponseByteArray(operateShakeHand(PrintTaskState.pause));
                    responseType=result.responseType;
                }
            }
            // Application resume after this code paused the printer. reError is cleared so that a
            // printer error seen again after resuming is reported anew.
            if(!operateHelper.isPausePrintThread()&&operateHelper.isPrinterAutoPause()){
                System.out.println("程序请求恢复打印操作！");
                operateHelper.setPrinterAutoPause(false);
                reError=0;
                responseType=ResponseType.resend;
                while (responseType==ResponseType.resend){
                    ResponseResult result = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                    responseType=result.responseType;
                }
            }
            // Status query on each pass; its result decides whether the loop runs again.
            ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
            responseType=responseResult.responseType;
            // An error reply marks the job as paused, so on the next pass the resume branch above
            // sends restore if the application's pause flag is clear.
            if(responseType==ResponseType.error){
                operateHelper.setPrinterAutoPause(true);
            }
            if(responseType==ResponseType.pause){
                // Callback 34 fires only when the pause came from the printer, meaning neither the
                // application nor an earlier reply had paused. Auto-pause is set in every pause
                // case, so the callback fires once.
                if(!operateHelper.isPausePrintThread()&&!operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求暂停打印操作！");
                    operateHelper.callbackPrinterOperateInterface(34);
                }
                operateHelper.setPrinterAutoPause(true);
            }
            if(responseType==ResponseType.success){
                reError=0;
                // Callback 36 fires when the printer resumes while both pause flags are set;
                // auto-pause is then cleared on every success.
                if(operateHelper.isPausePrintThread()&&operateHelper.isPrinterAutoPause()){
                    System.out.println("打印机请求恢复打印操作！");
                    operateHelper.callbackPrinterOperateInterface(36);
                }
                operateHelper.setPrinterAutoPause(false);
            }
            // Error codes are reported on change only. For example, codes 5, 5 and then 0 across
            // three passes raise the callback once with 5. The third pass then restores the
            // progress texts for the paused or printing state.
            if(reError != responseResult.reError) {
                reError = responseResult.reError;
                if(reError != 0){
                    operateHelper.callbackPrinterOperateInterface(reError);
                }else {
                    if(operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage=operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage=operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark=operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro="";
                }
            }
        }
    }

    /**
     * “0x66 0x06 0x00 0x10 0x03”:打印进度查询/打印取消
     */
    private void operateCancelCommand(){
        // Runs only while the helper reports a stop in progress; otherwise nothing is sent.
        if(!operateHelper.isStoppingPrintThread()){
            return;
        }
        // 取消指令的应答只在本地判断，不影响当前的应答状态
        ResponseType cancelResponseType=ResponseType.resend;
        // Repeats the cancel frame only while the reply asks for a resend; any other result, no
        // reply included, ends the attempt.
        while (cancelResponseType==ResponseType.resend){
            ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.cancel));
            cancelResponseType=responseResult.responseType;
        }
    }
    /**
     * “0x66”:读/写标签数据，按参数数目决定某组数据的操作
     * @param RFIDArrayList 生成的RFID数据，每个元素均为byte数组，代表了一个独立的数据存储块，写入RFID时循环写
     * @param destination 存储区域
     * @return 打印机应答数据
     */
    private byte[] operate1ACommand(ArrayList<byte[]> RFIDArrayList, ixvodorPrinterOperateAPI.RFIDStorageLocation destination){
        // Builds a 0x1A frame from one or more data blocks. Each block is prefixed by a
        // storage-area byte (reserved 0, epc 1, tid 2, user 3) and a length byte. dataLength
        // starts at 5 to cover the four header bytes and the checksum. For example, one 12-byte
        // block gives 5 + 2 + 12 = 19 bytes, with the block at bytes 4 to 17 and the checksum at
        // byte 18.
        ArrayList<byte[]> byteArrayDataList=new ArrayList<>();
        int dataLength=5;
        for(byte[] byteStr:RFIDArrayList){
            dataLength+=(2+byteStr.length);
            byte[] byteData=new byte[byteStr.length+2];
            byte backByte1=0x00;
            switch (destination){
                case reserved: backByte1=(byte)0x00;
                    break;
                case epc: backByte1=(byte)0x01;
                    break;
                case tid: backByte1=(byte)0x02;
                    break;
                case user: backByte1=(byte)0x03;
                    break;
            }
            byteData[0]=backByte1;
            // Stores the low eight bits of the block length, which is the exact length for blocks
            // of up to 255 bytes.
            byteData[1]=(byte)(byteStr.length & 0xFF);
            int iNum=2;
            for(byte bs:byteStr){
                byteData[iNum]=bs;
                iNum++;
            }
            byteArrayDataList.add(byteData);
        }
        byte[] sendBytes=new byte[dataLength];
        sendBytes[0]=0x66;
        dataLength = sendBytes.length;
        // Length field: when the total exceeds 255, the helper's two bytes go into bytes 1 and 2
        // in swapped order. Otherwise the helper's first byte goes to byte 1 and byte 2 is zero.
        // Every two-byte field in operate1BCommand uses this same layout.
        byte[] lengthBytes= ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(dataLength));
        if(dataLength>255){
            sendBytes[1]=lengthBytes[1];
            sendBytes[2]=lengthBytes[0];
        }
        else {
            sendBytes[1]=lengthBytes[0];
            sendBytes[2]=(byte)0x00;
        }
        sendBytes[3]=(byte)0x1A;
        int sBytes=4;
        for(byte[] byteData:byteArrayDataList){
            for(byte b:byteData){
                sendBytes[sBytes]=b;
                sBytes=sBytes+1;
            }
        }
        // The checksum is written last, after all blocks are copied in, while its own slot still
        // holds 0.
        sendBytes[dataLength-1]=operateHelper.getCheckNum(sendBytes);
        return operateHelper.sendMessage(sendBytes,0);
    }
    /**
     * “0x66”:二进制图片打印
     * @param bytes 十进制byte图片数据
     * @param width 当前图片块之后剩余的图片块数量
     * @param height 点阵图片高度
     * @param startPoint 打印内容横坐标起始点
     * @return 打印机应答数据
     */
    private byte[] operate1BCommand(byte[] bytes,int width,int height,int startPoint){
        // Builds one 0x1B image frame: 17 header bytes, the block data, then a checksum. For
        // example, a 48-byte block gives 17 + 48 + 1 = 66 bytes. The width argument receives from
        // run the count of blocks still to follow, so the last block of a label carries 0.
        int dataLength=17+bytes.length+1;
        byte[] sendBytes=new byte[dataLength];
        sendBytes[0]=0x66;
        dataLength = sendBytes.length;
        byte[] lengthBytes= ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(dataLength));
        if(dataLength>255){
            sendBytes[1]=lengthBytes[1];
            sendBytes[2]=lengthBytes[0];
        }
        else {
            sendBytes[1]=lengthBytes[0];
            sendBytes[2]=(byte)0x00;
        }
        sendBytes[3]=(byte)0x1B;
        /**
         * “printMode”参数（1byte）：
         * bit<7:5>：标签间隙类型设置，000b，标签间隙透光类型，010b，标签间隙黑标类型，001b，标签为开窗标签，111b，标签无间隙
         * bit<4:0>：打印机热敏头能量设置，参考《打印机配置指令》，未设置浓度时为最大值
         */
        int printMode=31;
        // Darkness occupies bits 4 to 0. A positive setting is masked to five bits; otherwise 31,
        // the largest five-bit value, is used. For example, darkness 40 becomes 40 & 0x1F = 8.
        if(operateHelper.getDarkness()>0){
            printMode=operateHelper.getDarkness() & 0x1F;
        }
        // The gap type fills bits 7 to 5 from the clearance type only when the ddf gap is
        // negative; a ddf gap of 0 or more forces 001b. For example, darkness 10 with blackmark
        // gives 0x0A | 0x40 = 0x4A.
        if(operateHelper.getDdfGap()<0){
            switch (operateHelper.getLabelClearanceType()){
                case translucent:
                    break;
                case blackmark: printMode|=0x40;
                    break;
                case ddf: printMode|=0x20;
                    break;
                default: printMode|=0xE0;
            }
        }
        else {
            printMode|=0x20;
        }
        sendBytes[4]=(byte)printMode;
        /**
         * “printMode”参数（1byte）：
         * bit<4:3>：标签撕离方式设置，即多张打印之间是否需要用户撕离，00b：撕离，11b：回吐
         * bit<2:0>：打印完成后的切刀动作设置，详见《打印机配置指令》，可使用上一次设置该配置信息，remark：这里设置之后，每张标签都执行
         */
        int labelCut=operateHelper.getLabelCutType();
        // A negative cut type falls back to 7; otherwise only its low three bits are kept. The
        // save type is shifted into bits 4 and 3. For example, cut 1 with save value 3 gives 1 +
        // 0x18 = 0x19.
        if(labelCut>=0){
            labelCut=labelCut & 0x07;
        }else {
            labelCut=0x07;
        }
        sendBytes[5]=(byte)(labelCut+((operateHelper.getLabelSaveType().getValue()<<3)&0x18));
        /**
         * “printTotalNum”参数（2byte）：在同步打印中，这里设置为逐张打印的总数；在异步打印中，这里设置为连续打印的总张数
         */
        byte[] countBytes= ixvodorPrinterByteHelper
                .HexString2Bytes(ixvodorPrinterByteHelper
                        .Integer2HexString(operateHelper.getPrintListCount()*operateHelper.getPrintCounts()));
        // The total is the label count times the copies per label, so 3 labels of 2 copies give 6.
        // It uses the same two-byte layout as the frame length.
        if(operateHelper.getPrintListCount()*operateHelper.getPrintCounts()>255){
            sendBytes[6]=countBytes[1];
            sendBytes[7]=countBytes[0];
        }
        else {
            sendBytes[6]=countBytes[0];
            sendBytes[7]=(byte)0x00;
        }
        /**
         * “printNum”参数（2byte）：在同步打印中，这里设置为同步编号；在异步打印中，这里设置为第几张
         */
        byte[] currNumBytes= ixvodorPrinterByteHelper
                .HexString2Bytes(ixvodorPrinterByteHelper
                        .Integer2HexString(operateHelper.getCurrPrintNum()));
        // The current number is the running copy index that run sets before sending, counted from
        // 1 across all labels.
        if(operateHelper.getCurrPrintNum()>255){
            sendBytes[8]=currNumBytes[1];
            sendBytes[9]=currNumBytes[0];
        }
        else {
            sendBytes[8]=currNumBytes[0];
            sendBytes[9]=(byte)0x00;
        }
        //remark：横向字库数据打印允许实际进纸方向上多张打印的合并打印，即重复发送图片数据，但在无需要合并打印时，为第二个参数（startPointCount）设置0x01
        //“startPointCount”参数：设置打印内容横坐标起始点重复的次数：设置为1表示单张打印，设置两表示重复打印2次，高精度机型/热敏机型
        sendBytes[10]=(byte)0x01;
        //“startPointH”、“startPointL”参数：打印内容横坐标起始点
        byte[] startPointBytes= ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(startPoint));
        // startPoint is the label rectangle coordinate that run scaled before calling.
        if(startPoint>255){
            sendBytes[11]=startPointBytes[1];
            sendBytes[12]=startPointBytes[0];
        }
        else {
            sendBytes[11]=startPointBytes[0];
            sendBytes[12]=(byte)0x00;
        }
        byte[] heightBytes= ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(height));
        if(height>255){
            sendBytes[13]=heightBytes[1];
            sendBytes[14]=heightBytes[0];
        }
        else {
            sendBytes[13]=heightBytes[0];
            sendBytes[14]=(byte)0x00;
        }
        // Only the low eight bits of the remaining-block count are sent.
        sendBytes[15]=(byte)(width &0xFF);
        //“imageMode”参数：设置打印的图片数据格式，详见《打印机配置指令》，可使用上一次设置该配置信息
        sendBytes[16]=(byte)0x00;
        //“imageData”参数
        int i=17;
        // The image data fills bytes from 17 up to the byte before the checksum, which is why the
        // array was sized with one extra slot.
        for(byte bs:bytes){
            sendBytes[i]=bs;
            i=i+1;
        }
        sendBytes[dataLength-1]=operateHelper.getCheckNum(sendBytes);
        return operateHelper.sendMessage(sendBytes,0,true,10000);
    }

    /**
     * Drives the whole job and ends with a terminal callback on each exit path. The codes are 777
     * when the stop flag is seen, 23 when no connection appears, 40 when the serial port is busy,
     * and 14 when there is nothing to print. RFID text that fails the hex check gives 41. The
     * printer cancelling, giving no reply or the dot-array thread ending gives -1. All copies done
     * gives 0, and an escaping exception gives 2. Code 999 is raised after each finished copy.
     */
    @Override
    public void run() {
        try {
            // Allows up to 10 failed checks, 100 ms apart (about one second), before reporting a
            // connection failure.
            int checkConTimeCount=0;
            while (!operateHelper.isConnected()) {
                //停止打印线程
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                if(checkConTimeCount>=10){
                    System.out.println("打印机连接异常！");
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }else {
                    checkConTimeCount++;
                }
                try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
            }
            // Waits with no time limit while the helper is still checking the connection; only the
            // stop flag ends it early.
            while (operateHelper.isCheckingConnection()){
                //停止打印线程
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
            }
            if(operateHelper.isSerialWorking()){
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }
            // Waits until the dot-array thread has queued at least one label, keeping the waiting
            // texts on the progress display meanwhile.
            while (operateHelper.getDotArrayThreadClass().getPrintWaitCount()<=0)
            {
                //停止打印线程
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                ixvodorPrinterAsyncProgress.showMessage=operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                ixvodorPrinterAsyncProgress.showRemark="";
                ixvodorPrinterAsyncProgress.showIntro="";
                try { Thread.sleep(5); } catch (Exception e) { e.printStackTrace(); }
            }
            // Initial restore handshake. responseType starts as resend on a fresh instance, so
            // this sends at least once and repeats until the reply is something other than resend.
            while (responseType==ResponseType.resend){
                //停止打印线程
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                ResponseResult responseResult = parsingResponseByteArray(operateShakeHand(PrintTaskState.restore));
                responseType=responseResult.responseType;
            }
            if (!operateHelper.isHiddenPrintButton()) {
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }
            // The outer loop walks the labels and the inner loop the copies of each. Each label's
            // queued data is read at index 0 and dropped only after all its copies are done.
            for(int iNum=0;iNum<operateHelper.getPrintListCount();iNum++){
                for(int xNum=1;xNum <=operateHelper.getPrintCounts();xNum++){
                    //握手指令，检测打印机是否存活，同时更新打印机状态
                    operateShakeHandCommand();
                    // Exit or no reply here ends the job; other results fall through to the stop
                    // check and a fresh send cycle.
                    if(responseType==ResponseType.exit||responseType==ResponseType.resnull){
                        if(responseType==ResponseType.resnull){
                            System.out.println("打印机无应答！");
                        }else {
                            System.out.println("打印机请求取消打印操作！");
                        }
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    //停止打印线程
                    if(operateHelper.isStopPrintThread()){
                        System.out.println("程序请求取消打印操作！");
                        // Cancel is sent only if at least one copy has already been recorded as
                        // sent.
                        if(operateHelper.getSendPrintNum()>0){
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Every send below loops while the state is resend, so the state is reset
                    // before each copy.
                    responseType=ResponseType.resend;
                    // For example, with 3 copies per label, label index 1, copy 2 gives 1*3 + 2 =
                    // 5.
                    int currNum=(iNum*operateHelper.getPrintCounts())+xNum;
                    operateHelper.setCurrPrintNum(currNum);
                    int waitPrintCount=(operateHelper.getPrintListCount()*operateHelper.getPrintCounts())
                            -operateHelper.getCurrPrintNum();
                    // With no copies left after this one and no pause in effect, the pause/resume
                    // button is hidden.
                    if(waitPrintCount<=0&&!operateHelper.isPrinterAutoPause()&&!operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount()==0
                            ||operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()==0){
                        //停止打印线程
                        if(operateHelper.isStopPrintThread()){
                            System.out.println("程序请求取消打印操作！");
                            if(operateHelper.getSendPrintNum()>0){
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        // If the dot-array thread stops while this one waits for its data, the job
                        // ends with -1 instead of waiting forever.
                        if(!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()){
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if(operateHelper.getSendPrintNum()>0){
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);
                        ixvodorPrinterAsyncProgress.showMessage=operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);
                        ixvodorPrinterAsyncProgress.showRemark="";
                        ixvodorPrinterAsyncProgress.showIntro="";
                        try { Thread.sleep(5); } catch (Exception e) { e.printStackTrace(); }
                    }
                    int mustPrint=0;
                    // RFID printers accept a label that has RFID text or dot data; other printers
                    // need dot data.
                    if(operateHelper.isRFIDPrinter()){
                        if(operateHelper.getDotArrayThreadClass().getRfidStringList().size()!=0||
                                operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()!=0){
                            mustPrint=1;
                        }
                    }
                    else {
                        if(operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()!=0){
                            mustPrint=1;
                        }
                    }
                    if(mustPrint==0){
                        System.out.println("无打印内容！");
                        if(operateHelper.getSendPrintNum()>0){
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }
                    System.out.println("======打印第"+operateHelper.getCurrPrintNum()+"张，开始======");
                    if(operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);
                        ixvodorPrinterAsyncProgress.showMessage=operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);
                    }else {
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);
                        ixvodorPrinterAsyncProgress.showMessage=operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);
                    }
                    ixvodorPrinterAsyncProgress.showRemark=operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro="";
                    String rfidStr="";
                    // Only the head of each RFID list belongs to the current label. A missing
                    // location or byte type falls back to epc or single-byte.
                    if(operateHelper.getDotArrayThreadClass().getRfidStringList().size()>0)
                    {
                        rfidStr=operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if(!rfidStr.isEmpty()){
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation=ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size()>0)
                        {
                            rfidStorageLocation=operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType=ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size()>0)
                        {
                            rfidStorageByteType=operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }
                        // Double-byte text must consist of hex digits only and is padded to an
                        // even length. For example, ABC becomes ABC0 and yields two bytes, one per
                        // character pair.
                        if(rfidStorageByteType== ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                            if(!rfidStr.matches("^[A-Fa-f0-9]+$")){
                                System.out.println("RFID内容（"+rfidStr+"），不符合双字节类型存储规则！");
                                if(operateHelper.getSendPrintNum()>0){
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(41);
                                return;
                            }
                            if(rfidStr.length()%2!=0){
                                rfidStr=rfidStr+"0";
                            }
                        }
                        byte[] byteRfidArray=null;
                        if(rfidStorageByteType== ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                            byteRfidArray=new byte[rfidStr.length()/2];
                            for(int i=0;i<rfidStr.length();i+=2){
                                char high=rfidStr.charAt(i);
                                char low=rfidStr.charAt(i+1);
                                byteRfidArray[i/2]= ixvodorPrinterByteHelper.HexStringUnite2Bytes(high,low);
                            }
                        }else {
                            // Single-byte text goes through the helper's hex conversion and is cut
                            // to its first 256 hex characters. An empty conversion leaves the
                            // array null, which skips the RFID write.
                            String hexString= ixvodorPrinterByteHelper.toHexString(rfidStr);
                            if(!hexString.isEmpty()){
                                if(hexString.length()>256){
                                    hexString=hexString.substring(0,256);
                                }
                                byteRfidArray= ixvodorPrinterByteHelper.HexString2Bytes(hexString);
                            }
                        }
                        if(byteRfidArray!=null){
                            // An odd byte count gets a trailing zero byte; for example, 3 bytes
                            // become 4.
                            if(byteRfidArray.length%2!=0){
                                int originalLength=byteRfidArray.length;
                                byte[] evenLengthArray=new byte[originalLength+1];
                                System.arraycopy(byteRfidArray,0,evenLengthArray,0,originalLength);
                                evenLengthArray[evenLengthArray.length-1]=(byte) 0x00;
                                byteRfidArray=evenLengthArray;
                            }
                            ArrayList<byte[]> byteArrayList=new ArrayList<>();
                            byteArrayList.add(byteRfidArray);
                            // RFID写指令
                            while (responseType==ResponseType.resend){
                                responseType = parsingResponseByteArray(
                                        operate1ACommand(byteArrayList, rfidStorageLocation)).responseType;
                            }
                            // A failed write retries the same copy. xNum is stepped back before
                            // continue, so the loop increment lands on the same copy again and the
                            // handshake runs first.
                            if(responseType==ResponseType.resnull||responseType==ResponseType.error
                                    ||responseType==ResponseType.reprint){
                                xNum--;
                                continue;
                            }
                            responseType=ResponseType.resend;
                        }
                    }
                    // The label's block list comes from the head of the dot queue, which the wait
                    // loop above ensured is not empty.
                    ArrayList<ixvodorPrinterByteArrayHelper> dotArray
                            =operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    if(dotArray!=null&&dotArray.size()>0)
                    {
                        int startPoint=0;
                        float scale=CreateTP60DotArray.verticalScale;
                        // Print direction 0 or 2 takes rectangle element 1 as the start point;
                        // other directions take element 0. Either value is multiplied by the
                        // vertical scale and passed through MathFloat.
                        if(operateHelper.getPrintDirect()==0 || operateHelper.getPrintDirect()==2){
                            startPoint=operateHelper.getDotArrayThreadClass().getLabelRectangleList()
                                    .get(iNum)[1];
                            startPoint=ixvodorPrinterManager.getInstance().MathFloat(startPoint * scale);
                        }else {
                            startPoint=operateHelper.getDotArrayThreadClass().getLabelRectangleList()
                                    .get(iNum)[0];
                            startPoint=ixvodorPrinterManager.getInstance().MathFloat(startPoint * scale);
                        }
                        boolean bExitCommand=false;
                        for(int i=0;i<dotArray.size();i++){
                            ixvodorPrinterByteArrayHelper byteArrayHelper=dotArray.get(i);
                            // Counts the blocks still to follow after this one; for example, 4
                            // blocks send 3, 2, 1 and 0.
                            int pHeight=dotArray.size()-i-1;
                            while (responseType==ResponseType.resend){
                                responseType = parsingResponseByteArray(
                                        operate1BCommand(byteArrayHelper.getByteArray(),pHeight,
                                                byteArrayHelper.getHeight(),startPoint)).responseType;
                            }
                            // A wait reply keeps polling status. A resend during this polling
                            // counts as still waiting, so only a definite result ends it.
                            while (responseType==ResponseType.wait){
                                ResponseResult result=parsingResponseByteArray(operateShakeHand(PrintTaskState.search));
                                responseType=result.responseType;
                                if(responseType==ResponseType.resend){
                                    responseType=ResponseType.wait;
                                }
                            }
                            // An exit reply during a block does not stop the label; the flag is
                            // acted on once the copy has been reported.
                            if(responseType==ResponseType.exit){
                                bExitCommand=true;
                            }
                            // On failure the remaining blocks are skipped and xNum is stepped
                            // back. The check below then restarts the whole copy, RFID write
                            // included.
                            if(responseType==ResponseType.resnull||responseType==ResponseType.error||responseType==ResponseType.reprint){
                                xNum--;
                                break;
                            }
                            responseType=ResponseType.resend;
                        }
                        if(responseType==ResponseType.resnull||responseType==ResponseType.error
                                ||responseType==ResponseType.reprint){
                            continue;
                        }
                        // Records the copy as sent and raises 999 once per finished copy.
                        int sendPrintNum=(iNum*operateHelper.getPrintCounts())+xNum;
                        operateHelper.setSendPrintNum(sendPrintNum);
                        System.out.println("======打印第"+operateHelper.getSendPrintNum()+"张，结束======");
                        operateHelper.callbackPrinterOperateInterface(999);
                        // An exit seen during the copy cancels the rest of the job only when
                        // copies remain; on the final copy the job completes normally.
                        if(bExitCommand&&operateHelper.getSendPrintNum()<(operateHelper.getPrintListCount()*operateHelper.getPrintCounts())){
                            System.out.println("打印机请求取消打印操作！");
                            operateCancelCommand();
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }
                // After all copies of a label, the head of each queue is removed and the wait
                // count is decremented, so the next label's data moves to index 0.
                if(operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size()>0){
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }
                if(operateHelper.getDotArrayThreadClass().getRfidStringList().size()>0){
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }
                if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size()>0){
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }
                if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size()>0){
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount()-1);
            }
            operateHelper.callbackPrinterOperateInterface(0);
            System.out.println("打印操作完成！");
        } catch (Exception e) {
            // Any exception thrown in the steps above ends the job with callback 2 rather than
            // escaping the thread.
            System.out.println("发送打印操作指令异常，原因："+e.getMessage());
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
