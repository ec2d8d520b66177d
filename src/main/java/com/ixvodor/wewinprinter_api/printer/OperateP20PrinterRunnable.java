/*
 * Drives one print job on a P20 label printer from a background thread, framing each command as
 * 0x66, a two-byte length, a command byte, a payload and a trailing checksum, then reading every
 * reply through the inherited parsingResponseByteArray. run() waits for a connection, a free
 * serial port and the first rendered sheet, sends a resume command, then walks each list entry and
 * each copy: it polls status, writes RFID data with a 0x1A frame when present, sends the bitmap
 * blocks as 0x1B frames and reports progress through numbered callbacks. The shared responseType
 * field carries the last parsed reply between run() and the status poll, and most send loops
 * repeat while it is resend. The dot-array thread produces sheets into lists that run() consumes
 * from the head, one entry per list item after all its copies are printed.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**************************************************************************************************
 * P20打印机操作线程
 **************************************************************************************************/
class OperateP20PrinterRunnable extends ixvodorPrinterParsingProtocol implements Runnable{

    /**
     * Each constant selects the one status byte that operateShakeHand puts in its 0x10 frame:
     * search 0x00, pause 0x01, restore 0x02 and cancel 0x03.
     */
    private enum PrintTaskState {
        search,             //查询打印状态
        pause,              //暂停打印
        restore,            //恢复打印
        cancel              //取消打印
    }
    private ixvodorPrinterOperateHelper operateHelper;
    /**
     * Holds the last parsed reply type, shared between run() and operateShakeHandCommand. It
     * starts at resend, so the first resume loop in run() always sends at least once; after each
     * step it must be set back to resend, because every send loop keeps sending only while it
     * holds that value.
     */
    private ixvodorPrinterParsingProtocol.ResponseType responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
    /**
     * The same helper goes to the parent parser and is kept here for sending frames, reading job
     * settings and firing callbacks.
     */
    public OperateP20PrinterRunnable(ixvodorPrinterOperateHelper operateHelper) {
        super(operateHelper);
        this.operateHelper = operateHelper;
    }

    //根据操作类型生成操作指令
    private byte[] operateShakeHand(PrintTaskState taskState) {
        // Any state not listed falls through to 0x00, which makes search the default query.
        byte[] btStatus;
        switch (taskState){
            case pause:btStatus = new byte[]{0x01};break;
            case restore:btStatus = new byte[]{0x02};break;
            case cancel:btStatus = new byte[]{0x03};break;
            default:btStatus = new byte[]{0x00};break;
        }

        // The frame is 6 bytes: four header bytes, one status byte and one checksum, which matches
        // the fixed length 0x06 written into byte 1.
        byte[] sendBuf = new byte[5 + btStatus.length];
        // 0x66 opens every frame built in this class, bytes 1 and 2 hold the frame length and byte
        // 3 holds the command, here 0x10 for the status handshake.
        sendBuf[0] = (byte) 0x66;
        sendBuf[1] = (byte) 0x06;
        sendBuf[2] = (byte) 0x00;
        sendBuf[3] = (byte) 0x10;
        int n=0;
        // Copies the status byte into slot 4, so a pause request becomes 66 06 00 10 01 plus
        // checksum.
        for (int j = 4; j < 4 + btStatus.length; j++) {
            sendBuf[j] = btStatus[n];
            n++;
        }
        // The checksum goes in the last slot and is computed over the buffer while that slot is
        // still zero.
        sendBuf[5 + btStatus.length - 1] = operateHelper.getCheckNum(sendBuf);
        // Returns the raw reply bytes, which callers pass to parsingResponseByteArray to get a
        // response type.
        return operateHelper.sendMessage(sendBuf, 0,true,10000);

    }

    //写入暂停和查询状态指令
    private void operateShakeHandCommand(){
        // An exit reply means the session is ending, so no polling is done at all.
        if(responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) return;                               //APP被退出，直接返回
        // A missing reply is turned into resend so that the loop below polls the printer again
        // instead of being skipped.
        if(responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull) responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;   //打印机无响应
        //检测是否已对打印机发送了暂停指令
        int ng_type = 0;
        // ng_type holds the last error code reported in this call and starts at 0, so each
        // distinct nonzero reError is reported once, and a later 0 restores the progress texts;
        // for example reError 5, 5, 0 gives one callback with 5 and then one progress refresh. The
        // loop stays while the printer is busy, paused, faulted or asking to resend, and leaves on
        // success or on any other reply type.
        while(responseType == ixvodorPrinterParsingProtocol.ResponseType.resend ||
                responseType == ixvodorPrinterParsingProtocol.ResponseType.pause ||
                responseType == ixvodorPrinterParsingProtocol.ResponseType.error ||
                responseType == ixvodorPrinterParsingProtocol.ResponseType.wait) {
            // A stop request ends polling at once; run() checks the stop flag right after this
            // method returns.
            if(operateHelper.isStopPrintThread()) break;
            // The app asked to pause but the printer is not yet marked paused, so the flag is set
            // first, which keeps this branch from firing again on the next pass, and then pause
            // frames are sent until the reply is anything but resend.
            if (operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()) {
                //接收到APP的暂停打印指令
                System.out.println("程序请求暂停打印操作！");        //日志输出
                operateHelper.setPrinterAutoPause(true);      //设置打印机已暂停
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;         //设置下次发送
                // Pause is resent for as long as the parser reports resend, with no retry limit.
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                    byte[] responseBytes = operateShakeHand(PrintTaskState.pause);   //发送暂停指令
                    ixvodorPrinterParsingProtocol.ResponseResult result = parsingResponseByteArray(responseBytes);    //解析返回结果
                    responseType = result.responseType;
                }
            }

            //检测是否已对打印机发送了恢复打印指令
            if (!operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()) {
                //接收到APP的恢复打印指令
                System.out.println("程序请求恢复打印操作！");            //日志输出
                // The app has cleared its pause while the printer is still marked paused, so the
                // flag is cleared, any remembered error is forgotten and restore frames are sent
                // until the reply is no longer resend.
                operateHelper.setPrinterAutoPause(false);        //设置打印机恢复
                responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;   //设置下次发送
                // Resetting the error code makes any error still present after resuming be
                // reported again.
                ng_type = 0;
                while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                    byte[] responseBytes = operateShakeHand(PrintTaskState.restore);     //发送恢复打印机指令
                    ixvodorPrinterParsingProtocol.ResponseResult result = parsingResponseByteArray(responseBytes);    //解析返回指令
                    responseType = result.responseType;
                }
            }

            //执行查询打印机状态指令
            byte[] responseBytes = operateShakeHand(PrintTaskState.search);   //发送查询指令
            // Every pass ends with a status query; its reply decides whether the loop goes on and
            // which callbacks fire.
            ixvodorPrinterParsingProtocol.ResponseResult result = parsingResponseByteArray(responseBytes);    //解析返回结果
            // An error reply also marks the printer as paused, so clearing the app pause later
            // takes the restore branch above.
            responseType = result.responseType;

            //解析打印机异常指令，并自动暂停打印
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.error) operateHelper.setPrinterAutoPause(true);

            //解析打印机状态，判断是否已对打印机发送了暂停指令
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.pause) {
                // A pause that neither the app nor an earlier step asked for came from the printer
                // itself, so callback 34 tells the app; the paused flag is set in any case.
                if(!operateHelper.isPausePrintThread() && !operateHelper.isPrinterAutoPause()){
                    //接收到打印机的暂停打印指令
                    System.out.println("打印机请求暂停打印操作！");//日志输出
                    operateHelper.callbackPrinterOperateInterface(34);//打印机请求暂停打印操作
                }
                operateHelper.setPrinterAutoPause(true);      //设置打印机已暂停
            }
            //解析打印机状态，判断是否已对打印机发送恢复打印指令
            if (responseType == ixvodorPrinterParsingProtocol.ResponseType.success) {
                // Success while the app still holds its pause and the printer was marked paused
                // means the printer resumed on its own side, reported with callback 36.
                if(operateHelper.isPausePrintThread() && operateHelper.isPrinterAutoPause()){
                    //接收到打印机恢复打印指令
                    System.out.println("打印机请求恢复打印操作！");//日志输出
                    operateHelper.callbackPrinterOperateInterface(36);//打印机请求恢复打印操作
                }
                // Success always clears the paused flag and the error memory, and because success
                // is not a loop condition the method returns after this pass.
                operateHelper.setPrinterAutoPause(false);        //设置打印机恢复
                ng_type = 0;
            }

            //解析打印机异常指令，并调用APP提供的回调函数处理
            if (ng_type != result.reError) {
                // Only a change of error code gets here; a nonzero code is passed straight to the
                // app callback, while a return to 0 rewrites the shared progress texts.
                ng_type = result.reError;
                if (ng_type != 0) {
                    operateHelper.callbackPrinterOperateInterface(ng_type);//打印机异常
                } else {
                    //更新打印进度显示
                    if(operateHelper.isPausePrintThread()){
                        // The pausing texts show the sheets already printed, the printing texts
                        // show the sheet about to print, and the remark shows the total.
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);       //进度框标题[暂停打印]
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);   //进度框[已打印] 张/共 张
                    }else{
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);       //进度框标题[打印操作]
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);   //进度框[正在打印] 张/共 张
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);   //进度框 共 张
                    ixvodorPrinterAsyncProgress.showIntro = "";                       //进度框[图片大小显示] width,height
                }
            }

        }
    }

    //执行取消打印命令
    private void operateCancelCommand(){
        // Cancel frames go out only while the helper reports a stop in progress; otherwise this
        // returns without sending anything.
        if(!operateHelper.isStoppingPrintThread())return;
        ixvodorPrinterParsingProtocol.ResponseType cancelResponseType = ixvodorPrinterParsingProtocol.ResponseType.resend;         //设置下次发送
        // Uses a local reply type so the shared responseType is left as it was, and resends cancel
        // until the parser reports something other than resend.
        while (cancelResponseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
            byte[] responseBytes = operateShakeHand(PrintTaskState.cancel);   //发送取消打印指令
            ixvodorPrinterParsingProtocol.ResponseResult result = parsingResponseByteArray(responseBytes);    //解析返回结果
            cancelResponseType = result.responseType;
        }
    }

    //根据RFID标签内容及相应存储参数生成RFID标签指令
    private byte[] operate1ACommand(ArrayList<byte[]> rfidContentList, ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation){
        // Starts at 5 for the four header bytes and the checksum, then adds a two-byte prefix plus
        // the data for each entry; one 12-byte EPC gives 5 + 14 = 19 bytes.
        int len = 5;
        ArrayList<byte[]> contentBytesArrayList = new ArrayList<>();
        for (byte[] rfidContent : rfidContentList) {
            len += 2 + rfidContent.length;
            byte[] contentBytes = new byte[2+rfidContent.length];
            // All entries share the single storage area passed in, coded reserved 0, epc 1, tid 2
            // and user 3, and epc's value 1 is also the starting value.
            int stored = 1;
            switch (rfidStorageLocation){
                case epc: stored = 1; break;
                case tid: stored = 2; break;
                case user: stored = 3; break;
                case reserved: stored = 0; break;
            }
            contentBytes[0] = (byte) stored;        //存储区 <0X00 reserved 0X01 epc 0X02 tid 0X03 user>
            // The length prefix keeps only the low 8 bits, so an entry of 256 bytes would be
            // written with length 0.
            contentBytes[1] = (byte) (rfidContent.length & 0xFF);   //存储长度
            int m = 2;
            for(byte b : rfidContent){contentBytes[m] = b; m++;}
            contentBytesArrayList.add(contentBytes);
        }
        byte[] sendBuf = new byte[len];
        sendBuf[0] = (byte) 0x66;
        // Bytes 1 and 2 hold the frame length: up to 255 it goes in byte 1 with byte 2 zero; above
        // that, index 1 of the converted array goes to byte 1 and index 0 to byte 2, so a
        // high-byte-first result lands low byte first in the frame.
        String strLen = ixvodorPrinterByteHelper.Integer2HexString(sendBuf.length);     //指令长度
        byte[] btLen = ixvodorPrinterByteHelper.HexString2Bytes(strLen);
        if (sendBuf.length > 255) {
            sendBuf[1] = (byte) btLen[1];
            sendBuf[2] = (byte) btLen[0];
        } else {
            sendBuf[1] = (byte) btLen[0];
            sendBuf[2] = (byte) (0x00);
        }
        sendBuf[3] = (byte)0x1A;
        int n=4;
        for (byte[] bytes : contentBytesArrayList) {
            for (byte b: bytes) {
                sendBuf[n] = b;
                n++;
            }
        }
        // Entries are laid out from slot 4 in list order, leaving exactly the last slot for the
        // checksum.
        sendBuf[len - 1] = operateHelper.getCheckNum(sendBuf);
        return operateHelper.sendMessage(sendBuf, 0);
    }

    //根据位图数据生成1B指令
    private byte[] operate1BCommand(byte[] btImage, int ungsNum, int imgHeigh, int imgOffset) {
        // The 0x1B frame has 17 header bytes (slots 0 to 16), the bitmap from slot 17 and one
        // checksum byte, so a 1000-byte block gives 1018 bytes and needs the two-byte length form.
        int len = 8 + 8 + 1 + btImage.length + 1;
        byte[] sendBuf = new byte[len];

        sendBuf[0] = (byte) 0x66;
        String strLen = ixvodorPrinterByteHelper.Integer2HexString(sendBuf.length);     //指令长度
        byte[] btLen = ixvodorPrinterByteHelper.HexString2Bytes(strLen);
        // Length is split the same way as in operate1ACommand: a single low byte up to 255,
        // otherwise two bytes.
        if (len > 255) {
            sendBuf[1] = (byte) btLen[1];
            sendBuf[2] = (byte) btLen[0];
        } else {
            sendBuf[1] = (byte) btLen[0];
            sendBuf[2] = (byte) (0x00);
        }
        sendBuf[3] = (byte) (0x1B);

        //启动打印命令
        //写入打印机状态
        //1、设置打印浓度，默认为0X1F
        //2、标签间隙类型
        int temp = operateHelper.getDarkness();
        // Darkness keeps its low 5 bits, and 0 or a negative value means the maximum 0x1F, so
        // darkness 10 stays 0x0A and darkness 0 becomes 0x1F.
        temp = temp > 0 ? (temp & 0x1F) : 0X1F;
        // The upper bits of byte 4 carry the gap type; with no ddf gap set (negative) they come
        // from the clearance type, and otherwise 0x20 is always used.
        if(operateHelper.getDdfGap() < 0){
            switch (operateHelper.getLabelClearanceType()){
                case blackmark: temp = temp | (byte) (0x40); break;
                case ddf:       temp = temp | (byte) (0x20); break;
                case translucent: break;
                // Blackmark sets 0x40, ddf 0x20, translucent leaves the bits clear and any other
                // type sets 0xE0; darkness 10 with blackmark yields 0x4A, while darkness 0 with
                // the default yields 0xFF.
                default:    temp = temp | (byte) (0xE0); break;
            }
        }else{
            // A ddf gap of zero or more forces the 0x20 bits, whatever the clearance type.
            temp = temp | (byte) (0x20);
        }
        sendBuf[4] = (byte) (temp);

        //1、标签裁切类型，0-YCT 1-HCT  7-不裁切
        //2、打印剩余标签是否要保存  0-temp,1-Flash,2-SD
        int mValue = operateHelper.getLabelCutType();
        // The cut type keeps its low 3 bits, and a negative value becomes 7, which the comment
        // above gives as no cut.
        mValue = mValue<0 ? 0X07:(mValue & 0X07);
        // The save type is shifted into bits 3 and 4; cut type 1 with a save value of 2 gives 1 |
        // 0x10 = 0x11.
        sendBuf[5] = (byte) (mValue | ((operateHelper.getLabelSaveType().getValue() << 3) & 0X18));

        //打印总张数
        String printNumHex0 = ixvodorPrinterByteHelper.Integer2HexString((operateHelper.getPrintListCount()*operateHelper.getPrintCounts()));
        byte[] printNumHex1 = ixvodorPrinterByteHelper.HexString2Bytes(printNumHex0);
        // The total is list entries times copies, written in slots 6 and 7 in the same one- or
        // two-byte way as the frame length; 3 entries times 2 copies gives 6 in slot 6.
        if ((operateHelper.getPrintListCount()*operateHelper.getPrintCounts()) > 255) {
            sendBuf[6] = (byte) printNumHex1[1];
            sendBuf[7] = (byte) printNumHex1[0];
        } else {
            sendBuf[6] = (byte) printNumHex1[0];
            sendBuf[7] = (byte) (0x00);
        }

        //当前打印序号
        String printIndexHex0 = ixvodorPrinterByteHelper.Integer2HexString(operateHelper.getCurrPrintNum());
        byte[] printIndexHex1 = ixvodorPrinterByteHelper.HexString2Bytes(printIndexHex0);
        // The current sheet number, as set by run() before sending, goes in slots 8 and 9.
        if ((operateHelper.getCurrPrintNum()) > 255) {
            sendBuf[8] = (byte) printIndexHex1[1];
            sendBuf[9] = (byte) printIndexHex1[0];
        } else {
            sendBuf[8] = (byte) printIndexHex1[0];
            sendBuf[9] = (byte) 0x00;
        }

        //打印份数，固定为1
        sendBuf[10] = (byte) (1);

        //偏移位数
        String printOffsetHex0 = ixvodorPrinterByteHelper.Integer2HexString(imgOffset);
        byte[] printOffsetHex1 = ixvodorPrinterByteHelper.HexString2Bytes(printOffsetHex0);
        // Slots 11 and 12 hold the start offset that run() computes from the label rectangle.
        if (imgOffset > 255) {
            sendBuf[11] = (byte) printOffsetHex1[1];
            sendBuf[12] = (byte) printOffsetHex1[0];
        } else {
            sendBuf[11] = (byte) printOffsetHex1[0];
            sendBuf[12] = (byte) 0x00 ;
        }

        //打印高度
        String printHeightHex0 = ixvodorPrinterByteHelper.Integer2HexString(imgHeigh);
        byte[] printHeightHex1 = ixvodorPrinterByteHelper.HexString2Bytes(printHeightHex0);
        // Slots 13 and 14 hold the height of this bitmap block.
        if (imgHeigh > 255) {
            sendBuf[13] = (byte) printHeightHex1[1];
            sendBuf[14] = (byte) printHeightHex1[0];
        } else {
            sendBuf[13] = (byte) printHeightHex1[0];
            sendBuf[14] = (byte) 0x00;
        }
        //剩余图片块数
        sendBuf[15] = (byte) (ungsNum & 0XFF);
        //色图层数
        sendBuf[16] = (byte) (0 & 0XFF);

        // The bitmap is copied right after the 17 header bytes, ending one slot before the
        // checksum.
        int m = 17;
        for (int i = 0; i < btImage.length; i++) sendBuf[m++] = btImage[i];
        // The checksum is taken after the whole frame is filled, since it is computed over the
        // buffer contents.
        sendBuf[len - 1] = operateHelper.getCheckNum(sendBuf);
        // The reply is parsed by the caller; a wait reply there leads to status polling until the
        // block has printed.
        return operateHelper.sendMessage(sendBuf, 0,true,10000);
    }

    @Override
    public void run() {
        // Any exception in the job is reported as callback 2; each early return reports its own
        // code first, such as 777 for an app cancel, 23 for no connection, 40 for a busy serial
        // port, 14 for no content, 41 for bad RFID data and -1 for a lost printer or generator.
        try {
            // Up to 10 checks 100 ms apart, about one second in all, are made before giving up
            // with callback 23.
            int attempt = 0; //尝试连接次数计数
            //当前打印机未连接，尝试10次后提示[23]并直接返回
            while(!operateHelper.isConnected()){
                //发送启动打印操作，如果已接收到停止打印指令，直接返回
                if(operateHelper.isStopPrintThread()){
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                //如果尝试次数达到上限，则提示异常，并结束程序
                if(attempt >= 10){
                    System.out.println("打印机连接异常！");        //提示打印机未连接
                    operateHelper.callbackPrinterOperateInterface(23);
                    return;
                }
                //尝试次数加1并等待连接
                attempt++;
                try {
                    // Each wait loop checks the stop flag on every pass, so a cancel from the app
                    // is honoured while waiting.
                    Thread.sleep(100);    //暂停100毫秒
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //打印机正在检测通迅连接，检测并等待检测通迅完成（后台串口检测需要暂停处理）
            while(operateHelper.isCheckingConnection()){
                // Polls every 10 ms until the background connection check finishes, since sending
                // during it would compete for the port.
                if(operateHelper.isStopPrintThread()){      //发送启动打印操作，如果已接收到停止打印指令，直接返回
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                try {
                    // Interrupts during these sleeps are only printed and the wait goes on.
                    Thread.sleep(10);    //暂停10毫秒
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //串口正被占用，提示[40]并直接返回
            if(operateHelper.isSerialWorking()){
                // A port that is still busy once the connection check is done ends the job with
                // callback 40, without sending anything.
                System.out.println("打印机串口被占用！");
                operateHelper.callbackPrinterOperateInterface(40);
                return;
            }

            //点阵生成线程未结束前，检测并等待(第一个数据生成)
            while(operateHelper.getDotArrayThreadClass().getPrintWaitCount() <= 0){
                if(operateHelper.isStopPrintThread()){      //发送启动打印操作，如果已接收到停止打印指令，直接返回
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // While the first sheet is still being rendered the progress texts show the
                // waiting state, refreshed every 5 ms until the generator's wait count is
                // positive.
                ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);       //进度框标题[请稍后]
                ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);   //进度框[列表生成中...]
                ixvodorPrinterAsyncProgress.showRemark = "";                      //进度框 共 张
                ixvodorPrinterAsyncProgress.showIntro = "";           //进度框介绍框内容
                try {
                    Thread.sleep(5);    //暂停5毫秒
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //发送恢复打印指令
            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                if(operateHelper.isStopPrintThread()){      //发送启动打印操作，如果已接收到停止打印指令，直接返回
                    System.out.println("程序请求取消打印操作！");
                    operateHelper.callbackPrinterOperateInterface(777);
                    return;
                }
                // A restore frame opens the job, resent until the reply is not resend; because
                // responseType starts as resend, at least one is always sent.
                byte[] responseBytes = operateShakeHand(PrintTaskState.restore);   //发送恢复打印指令
                ixvodorPrinterParsingProtocol.ResponseResult result = parsingResponseByteArray(responseBytes);    //解析返回结果
                responseType = result.responseType;
            }

            //未隐藏打印按钮时，刷新进度按钮
            if(!operateHelper.isHiddenPrintButton()){
                ixvodorPrinterAsyncProgress.refreshProgressButton(operateHelper.isPausePrintThread());
            }

            //遍历列表执行打印
            for (int i = 0; i < operateHelper.getPrintListCount(); i++) {
                //执行打印操作（根据打印份数循环打印）
                for (int count = 1; count <= operateHelper.getPrintCounts(); count ++) {
                    // Polls status and handles pause and resume before every copy; it returns with
                    // exit or resnull when the printer is gone or asks to quit, which ends the job
                    // with callback -1.
                    operateShakeHandCommand();
                    //打印机无响应或客户端退出重启，直接结束程序
                    if(responseType == ixvodorPrinterParsingProtocol.ResponseType.exit || responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull){
                        // resnull is logged as no answer from the printer and exit as a cancel
                        // from the printer; both give the same -1 callback.
                        if(responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull)
                            System.out.println("打印机无应答！");
                        else
                            System.out.println("打印机请求取消打印操作！");
                        operateHelper.callbackPrinterOperateInterface(-1);
                        return;
                    }
                    // An app stop sends cancel to the printer only if at least one sheet was
                    // already sent, then reports 777.
                    if(operateHelper.isStopPrintThread()){      //程序终止打印，直接返回
                        System.out.println("程序请求取消打印操作！");
                        if(operateHelper.getSendPrintNum() > 0){
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(777);
                        return;
                    }
                    // Reset before sending data, because the RFID and bitmap send loops below only
                    // run while the reply is resend.
                    responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;
                    //当前张数
                    operateHelper.setCurrPrintNum(operateHelper.getPrintCounts()*i+count);
                    //当前是最后一张，则在即将打印时隐藏暂停按钮
                    if((operateHelper.getPrintListCount()*operateHelper.getPrintCounts() - operateHelper.getCurrPrintNum()) <= 0 && !operateHelper.isPrinterAutoPause() && ! operateHelper.isPausePrintThread()){
                        // When the current number reaches the total and no pause is active, the
                        // pause button is hidden, since there is nothing left to pause; for 2
                        // entries times 3 copies this happens at sheet 6.
                        ixvodorPrinterAsyncProgress.hiddenProgressButton();
                    }
                    //如果点阵列表为空，则一直等待
                    while (operateHelper.getDotArrayThreadClass().getPrintWaitCount() == 0 || operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0){
                        // Waits until the generator has counted a sheet and its dot list is not
                        // empty; a stop here cancels in the same way as above.
                        if(operateHelper.isStopPrintThread()){      //发送启动打印操作，如果已接收到停止打印指令，直接返回
                            System.out.println("程序请求取消打印操作！");
                            if(operateHelper.getSendPrintNum() > 0){
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(777);
                            return;
                        }
                        // If the generator thread has ended while the list is still empty, no more
                        // data can arrive, so the job ends with -1 instead of waiting forever.
                        if(!operateHelper.getDotArrayThreadClass().isDotArrayThreadRunning()){
                            System.out.println("点阵生成线程已终止，异常退出！");
                            if(operateHelper.getSendPrintNum() > 0){
                                operateCancelCommand();
                            }
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.waiting);       //进度框标题[请稍后]
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.waiting);   //进度框[列表生成中...]
                        ixvodorPrinterAsyncProgress.showRemark = "";                      //进度框 共 张
                        ixvodorPrinterAsyncProgress.showIntro = "";           //进度框介绍框内容
                        try {
                            Thread.sleep(5);    //暂停5毫秒
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //解析点阵或RFID数据是否正确
                    boolean isPrint;
                    // An RFID printer may print a sheet that has only RFID text or only dots; any
                    // other printer needs dot data, and a sheet with nothing ends the job with
                    // callback 14.
                    if(operateHelper.isRFIDPrinter()){      //RFID打印机
                        //解析RFID点阵和点阵数据如果都为空，则提示[14]并直接返回
                        isPrint = !(operateHelper.getDotArrayThreadClass().getRfidStringList().size() == 0
                                && operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() == 0);
                    }else {
                        //解析点阵数据是否为空，如果为空，则提示[14]并直接返回
                        isPrint = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() != 0;
                    }
                    // An empty sheet stops the job with callback 14, cancelling first if sheets
                    // were already sent.
                    if(!isPrint){
                        System.out.println("无打印内容！");
                        if(operateHelper.getSendPrintNum() > 0){
                            operateCancelCommand();
                        }
                        operateHelper.callbackPrinterOperateInterface(14);
                        return;
                    }

                    // The start of each sheet is logged with its number, counted from 1 across all
                    // copies.
                    System.out.println("======打印第"+operateHelper.getCurrPrintNum()+"张，开始======");

                    //内容不为空，动态显示信息
                    if(operateHelper.isPausePrintThread()){
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.pausing);       //进度框标题[暂停打印]
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.printed);   //进度框[已打印] 张/共 张
                    }else{
                        ixvodorPrinterAsyncProgress.showTitle = operateHelper.showAsyncProcessTitle(ixvodorPrinterOperateHelper.AsyncProcessTitle.printing);       //进度框标题[打印操作]
                        ixvodorPrinterAsyncProgress.showMessage = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.preprint);   //进度框[正在打印] 张/共 张
                    }
                    ixvodorPrinterAsyncProgress.showRemark = operateHelper.showAsyncProcessMessage(ixvodorPrinterOperateHelper.AsyncProcessMessage.totalCount);   //进度框 共 张
                    ixvodorPrinterAsyncProgress.showIntro = "";                       //进度框[图片大小显示] width,height

                    //如果点阵中有RFID标签内容，则发送RFID指令
                    String rfidContent = "";
                    // RFID text is taken from the head of the list, the entry matching the sheet
                    // being printed; empty text means no RFID write.
                    if(operateHelper.getDotArrayThreadClass().getRfidStringList().size()>0){
                        rfidContent = operateHelper.getDotArrayThreadClass().getRfidStringList().get(0);
                    }
                    if(!rfidContent.isEmpty()){
                        // Storage area and byte type fall back to epc and single_byte when their
                        // lists hold no entry.
                        ixvodorPrinterOperateAPI.RFIDStorageLocation rfidStorageLocation = ixvodorPrinterOperateAPI.RFIDStorageLocation.epc;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0){
                            rfidStorageLocation = operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().get(0);
                        }
                        // single_byte turns the text into the hex of its characters, while
                        // double_byte reads the text itself as hex digits.
                        ixvodorPrinterOperateAPI.RFIDStorageByteType rfidStorageByteType = ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte;
                        if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size()>0){
                            rfidStorageByteType = operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().get(0);
                        }

                        byte[] rfidByteArray = null;
                        if(rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                            //RFID为双字节存储，判断是否为16进制字符串，并且需要将字符串转为16进制byte数组
                            if (!rfidContent.matches("^[A-Fa-f0-9]+$")) {
                                // Text with any non-hex character cannot be stored in double_byte
                                // form, so the job ends with callback 41, cancelling first if
                                // sheets were already sent.
                                String msg = "RFID内容（" + rfidContent + "），不符合双字节类型存储规则！";
                                System.out.println(msg);
                                if(operateHelper.getSendPrintNum() > 0){
                                    operateCancelCommand();
                                }
                                operateHelper.callbackPrinterOperateInterface(41);
                                return;
                            }
                            //RFID双字节模式：如果检测到16进制字符串长度不为偶数，则在末尾追加0
                            if(rfidContent.length() % 2 != 0){
                                // An odd number of hex digits is padded with a trailing 0, so
                                // "ABC" becomes "ABC0", which gives bytes 0xAB and 0xC0.
                                rfidContent += "0";
                            }
                        }
                        //双字节模式按16进制解析，否则将标签内容转为16进制字符串（最多256个字符）
                        if(rfidStorageByteType == ixvodorPrinterOperateAPI.RFIDStorageByteType.double_byte){
                            // Each pair of hex digits becomes one byte, so the digit count, now
                            // even, halves into the array size.
                            rfidByteArray = new byte[rfidContent.length()/2];
                            // Steps two characters at a time; this is safe because the padding
                            // above made the length even.
                            for (int k=0;k<rfidContent.length();k+=2) {
                                char high = rfidContent.charAt(k);
                                char low = rfidContent.charAt(k+1);
                                rfidByteArray[k/2] = ixvodorPrinterByteHelper.HexStringUnite2Bytes(high, low);
                            }
                        }else{
                            // An empty conversion result leaves rfidByteArray null, which skips
                            // the RFID write for this sheet.
                            String str = ixvodorPrinterByteHelper.toHexString(rfidContent);
                            if(!str.isEmpty()){
                                // The hex string is cut to its first 256 characters before
                                // converting, which bounds how much text reaches the tag.
                                if(str.length() > 256){
                                    str = str.substring(0,256);
                                }
                                // After this the byte array length is checked again, because the
                                // padding rule below applies to both byte types.
                                rfidByteArray = ixvodorPrinterByteHelper.HexString2Bytes(str);
                            }
                        }
                        //转换的RFID字节不为空，则发送1A指令
                        if(rfidByteArray != null){
                            //如果内容字节长度不为偶数，则在末尾追加一个0
                            if(rfidByteArray.length % 2 != 0){
                                // An odd byte count gets one 0x00 byte added at the end, so 5
                                // bytes become 6.
                                byte[] newRfidByteArray = new byte[rfidByteArray.length+1];
                                System.arraycopy(rfidByteArray, 0, newRfidByteArray, 0, rfidByteArray.length);
                                newRfidByteArray[newRfidByteArray.length-1] = (byte)0x00;
                                rfidByteArray = newRfidByteArray;
                            }
                            //写入标签指令
                            ArrayList<byte[]> rfidContentList = new ArrayList<>();
                            // A single entry is sent, so the 0x1A frame carries one storage prefix
                            // and the data for this sheet.
                            rfidContentList.add(rfidByteArray);
                            // The 0x1A frame is resent until the reply is not resend.
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                byte[] responseBytes = operate1ACommand(rfidContentList,rfidStorageLocation); //RFID写入指令
                                ixvodorPrinterParsingProtocol.ResponseResult result = parsingResponseByteArray(responseBytes);    //解析返回结果
                                responseType = result.responseType;
                            }
                            //写入标签，如果为无应答、打印机异常或需重打，则重新打印当前张
                            if(responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull
                                    ||responseType == ixvodorPrinterParsingProtocol.ResponseType.error
                                    ||responseType == ixvodorPrinterParsingProtocol.ResponseType.reprint){
                                // On no answer, error or reprint, count is lowered so the loop's
                                // increment lands on the same copy again; the next status poll
                                // then handles the fault before retrying.
                                count--;            //不进入下一轮的打印循环
                                continue;
                            }

                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;    //重置状态，进入点阵图片打印模块
                        }
                    }

                    //点阵图片数据生成
                    ArrayList<ixvodorPrinterByteArrayHelper> dotImage = operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().get(0);
                    // The head dot entry is the sheet for this list item; it is reused for every
                    // copy and removed only after all copies are done.
                    if (dotImage != null && dotImage.size() > 0) {
                        //起始坐标转换
                        float scaleValue = CreateP20DotArray.verticalScale;
                        // Print directions 0 and 2 take the start offset from element 1 of this
                        // entry's label rectangle and other directions from element 0, each scaled
                        // by the vertical scale and passed through MathFloat.
                        int printingMethodOffset = operateHelper.getPrintDirect()==0 ||
                                operateHelper.getPrintDirect()==2 ?
                                ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[1] * scaleValue):
                                ixvodorPrinterManager.getInstance().MathFloat(operateHelper.getDotArrayThreadClass().getLabelRectangleList().get(i)[0] * scaleValue);

                        //运行并等待图片打印完毕
                        boolean isCancel = false;
                        // Blocks are sent in list order while imgIdx counts down, so a 3-block
                        // sheet sends indexes 2, 1, 0 and the last block tells the printer nothing
                        // follows.
                        for(int k=0;k<dotImage.size();k++){
                            ixvodorPrinterByteArrayHelper printObj = dotImage.get(k);
                            int imgIdx = dotImage.size() - k - 1;
                            //发送1B指令，图片块序号由底部开始计算
                            while (responseType == ixvodorPrinterParsingProtocol.ResponseType.resend) {
                                // Each block is resent until the reply is no longer resend.
                                byte[] responseBytes = operate1BCommand(printObj.getByteArray(), imgIdx, printObj.getHeight(), printingMethodOffset);
                                ixvodorPrinterParsingProtocol.ResponseResult result = parsingResponseByteArray(responseBytes);    //解析返回结果
                                responseType = result.responseType;
                            }
                            //循环检测是否打印完毕
                            while(responseType == ixvodorPrinterParsingProtocol.ResponseType.wait){
                                // A wait reply means the printer is still busy, so status is
                                // queried until a definite answer arrives.
                                byte[] responseBytes = operateShakeHand(PrintTaskState.search);   //发送查询指令
                                ixvodorPrinterParsingProtocol.ResponseResult result = parsingResponseByteArray(responseBytes);    //解析返回结果
                                // resend is mapped back to wait, so only a reply other than resend
                                // or wait ends the polling.
                                responseType = result.responseType;
                                //打印完毕前，重置为等待状态
                                if(responseType == ixvodorPrinterParsingProtocol.ResponseType.resend)
                                    responseType = ixvodorPrinterParsingProtocol.ResponseType.wait;
                            }
                            //解析为打印机发送取消打印指令
                            if(responseType == ixvodorPrinterParsingProtocol.ResponseType.exit) isCancel = true;

                            //写入图片，如果为无应答、打印机异常或需重打，则重新打印当前张
                            if(responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull
                                    ||responseType == ixvodorPrinterParsingProtocol.ResponseType.error
                                    ||responseType == ixvodorPrinterParsingProtocol.ResponseType.reprint){
                                // Any failed block aborts the remaining blocks and lowers count,
                                // so the whole copy is sent again from its first block.
                                count--;            //不进入下一轮的打印循环
                                break;
                            }

                            // Reset so that the send loop for the next block runs.
                            responseType = ixvodorPrinterParsingProtocol.ResponseType.resend;    //重置状态，发送下一块图片
                        }
                        // Carries the failure out of the block loop so the copy is retried without
                        // being counted as sent.
                        if(responseType == ixvodorPrinterParsingProtocol.ResponseType.resnull
                                ||responseType == ixvodorPrinterParsingProtocol.ResponseType.error
                                ||responseType == ixvodorPrinterParsingProtocol.ResponseType.reprint){
                            // Skipping the rest also skips the success callback and the send-count
                            // update for this copy.
                            continue;
                        }
                        //一张数据打印完毕，响应成功标签
                        operateHelper.setSendPrintNum(operateHelper.getPrintCounts()*i+count);
                        // The sent count is the same sheet number as the current one, so it always
                        // reflects the last sheet the printer finished.
                        System.out.println("======打印第"+operateHelper.getSendPrintNum()+"张，结束======");
                        //返回成功，提示APP
                        operateHelper.callbackPrinterOperateInterface(999);

                        //解析为打印机发送取消打印指令
                        if(isCancel && operateHelper.getSendPrintNum() < (operateHelper.getPrintListCount()*operateHelper.getPrintCounts())){
                            // The printer asked to stop while sheets remain: the sheet just
                            // finished has been counted and reported, then cancel is attempted and
                            // the job ends with -1; when the last sheet was just printed, the job
                            // finishes normally.
                            System.out.println("打印机请求取消打印操作！");
                            // This sends cancel only if the helper also reports a stop in
                            // progress, as operateCancelCommand requires.
                            operateCancelCommand();
                            //提示程序退出
                            operateHelper.callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                }

                //执行打印之后清除列表
                if (operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().size() > 0) {
                    // Once all copies of an entry are printed, the head of each of the four
                    // generator lists is dropped so the next entry moves to index 0.
                    operateHelper.getDotArrayThreadClass().getCurrDotByteArrayList().remove(0);
                }
                if (operateHelper.getDotArrayThreadClass().getRfidStringList().size() > 0) {
                    operateHelper.getDotArrayThreadClass().getRfidStringList().remove(0);
                }
                if(operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().size()>0){
                    operateHelper.getDotArrayThreadClass().getRfidStorageByteTypeList().remove(0);
                }
                if(operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().size() > 0){
                    operateHelper.getDotArrayThreadClass().getRfidStorageLocationList().remove(0);
                }
                // The generator's ready count is lowered by one for the consumed sheet; the wait
                // loop above uses it to tell when the next sheet is ready.
                operateHelper.getDotArrayThreadClass().setPrintWaitCount(operateHelper.getDotArrayThreadClass().getPrintWaitCount() - 1);
            }

            //解析完毕点阵图片，返回成功并结束程序
            operateHelper.callbackPrinterOperateInterface(0);
            // Callback 0 is sent only after every entry and copy has gone through.
            System.out.println("打印操作完成！");
        }catch (Exception e){
            // Any exception, such as a missing list entry or a bad reply, is logged and reported
            // as callback 2, without sending cancel to the printer.
            String msg = "发送打印操作指令异常，原因："+e.getMessage();
            System.out.println(msg);
            operateHelper.callbackPrinterOperateInterface(2);
        }
    }
}
