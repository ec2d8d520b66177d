/*
 * Runs a printer firmware upgrade on its own thread, exchanging a fixed sequence of command frames
 * with the printer through the shared helper and reporting progress, failure or success to an
 * optional callback. run pauses the helper's connection check, then sends mode switch (0x51),
 * bootloader query (0x52), upgrade request (0x53), the file in numbered blocks (0x54), verify
 * (0x55) and restart (0x56), reconnecting when a reply asks for it. Every frame is 0x66, a
 * two-byte little-endian total length, the command byte, any payload, and a final check byte the
 * helper computes over the buffer while that last byte is still zero. Once the try block is
 * entered, the connection check is resumed in finally on every exit path.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;

/**
@desc:升级打印机固件
*/
public class ixvodorPrinterUpdateFirmware extends Thread {

    private ixvodorPrinterOperateHelper operateHelper;                //操作调用类
    private ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operatePrinterType;      //连接打印机的类型
    private Object deviceObject;                                    //设备对象
    /**
     * Set by run before any block is built; createByteArray relies on it to find the last block
     * and the block past the end.
     */
    private int dataBlockNums = 0;      //数据包的数量
    /**
     * 0x2000 is 8192 bytes per block; every block but the last is exactly this size.
     */
    private int byteArrayCount = 0x2000;      //每个数据数据包的大小
    /**
     * Passed as the timeout argument to every sendMessage call in this class.
     */
    private static final int BLUETOOTH_READ_DATA_TIMEOUT = 12000;   //蓝牙读取打印机数据时的超时时间
    private byte[] fileByteArray;       //升级文件字节数组
    private ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface;     //更新打印机固件的回调函数接口


    /**
     @desc:构造函数
     */
    public ixvodorPrinterUpdateFirmware(ixvodorPrinterOperateHelper operateHelper, byte[] fileByteArray, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface) {
        super();

        this.operateHelper = operateHelper;
        this.fileByteArray = fileByteArray;
        this.iPrinterUpdateFirmwareInterface = iPrinterUpdateFirmwareInterface;

        // Type and device are captured at construction so doReConnectPrinter can reopen the same
        // device after closing the helper's connection.
        this.operatePrinterType = operateHelper.operatePrinterType;
        this.deviceObject = operateHelper.deviceObject;
    }



    /**
     * @desc:切换打印机模式指令，0x51
     * @return  byte[]   应答字节数组
     **/
    private byte[] operate51Command(){

        // Frame of 6 bytes: 0x66, length bytes 0x06 0x00, command 0x51, one zero payload byte,
        // check byte.
        int number = 6;
        byte[] msgBuffer = new byte[number];

        msgBuffer[0] = (byte) (0x66);
        msgBuffer[1] = (byte) (number&0xFF);
        msgBuffer[2] = (byte) (number>>8&0xFF);
        msgBuffer[3] = (byte) (0x51);
        msgBuffer[4] = 0x00;
        // The check is computed while index 5 is still zero, then stored there.
        msgBuffer[5] = operateHelper.getCheckNum(msgBuffer);

        // The helper's reply is returned as is; run treats null or a reply under 5 bytes as no
        // response.
        byte[] respData = operateHelper.sendMessage(msgBuffer, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
        return respData;
    }


    /**
     @desc:查询BootLoader程序的版本号，0x52
     */
    private byte[] operate52Command(){

        // Frame of 5 bytes with no payload; run only checks the reply for null.
        int number = 5;
        byte[] msgBuffer = new byte[number];

        msgBuffer[0] = (byte) (0x66);
        msgBuffer[1] = (byte) (number&0xFF);
        msgBuffer[2] = (byte) (number>>8&0xFF);
        msgBuffer[3] = (byte) (0x52);
        msgBuffer[4] = operateHelper.getCheckNum(msgBuffer);

        byte[] respData = operateHelper.sendMessage(msgBuffer, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
        return respData;
    }


    /**
     * @desc:发送升级请求指令，0x53
     * @return  byte[]   应答字节数组
     **/
    private byte[] operate53Command(){

        // Frame of 12 bytes: byte 4 is 1, byte 5 is the check over the whole file, byte 6 is zero,
        // bytes 7 to 10 are the file length, low byte first.
        int number = 12;
        byte[] msgBuffer = new byte[number];

        msgBuffer[0] = (byte) (0x66);
        msgBuffer[1] = (byte) (number&0xFF);
        msgBuffer[2] = (byte) (number>>8&0xFF);
        msgBuffer[3] = (byte) (0x53);
        msgBuffer[4] = (byte) (0x01);
        msgBuffer[5] = operateHelper.getCheckNum(fileByteArray);
        msgBuffer[6] = 0x00;
        // For example, a 20000-byte file gives length bytes 0x20, 0x4E, 0x00, 0x00.
        msgBuffer[7] = (byte) (fileByteArray.length&0xFF);
        msgBuffer[8] = (byte) (fileByteArray.length>>8&0xFF);
        msgBuffer[9] = (byte) (fileByteArray.length>>16&0xFF);
        msgBuffer[10] = (byte) (fileByteArray.length>>24&0xFF);
        msgBuffer[11] = operateHelper.getCheckNum(msgBuffer);

        byte[] respData = operateHelper.sendMessage(msgBuffer, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
        return respData;
    }


    /**
     * @desc:写入固件数据指令，0x54
     * @param   packetNo    包编号（2字节）
     * @param   packetData  写入的数据内容（字节数组）
     * @return  byte[]   应答字节数组
     **/
    private byte[] operate54Command(int packetNo, byte[] packetData){

        // Six header bytes (start, two length, command, two packet number) plus one check byte
        // make seven; an 8192-byte block gives 8199, sent as 0x07 0x20. An empty block gives a
        // 7-byte frame.
        int number = 2 + 4 + 1 + packetData.length;
        byte[] msgBuffer = new byte[number];

        msgBuffer[0] = (byte) (0x66);
        msgBuffer[1] = (byte) (number&0xFF);
        msgBuffer[2] = (byte) (number>>8&0xFF);
        msgBuffer[3] = (byte) (0x54);
        // The packet number is sent as two bytes, low byte first.
        msgBuffer[4] = (byte) (packetNo&0xFF);
        msgBuffer[5] = (byte) (packetNo>>8&0xFF);
        if(packetData != null && packetData.length>0) {
            System.arraycopy(packetData, 0, msgBuffer, 6, packetData.length);
        }
        // The check is computed with the last byte still zero, then written into it.
        msgBuffer[msgBuffer.length-1] = operateHelper.getCheckNum(msgBuffer);

        byte[] respData = operateHelper.sendMessage(msgBuffer, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
        return respData;
    }


    /**
     * @desc:升级数据写完,校验升级文件指令，0x55
     * @return  byte[]   应答字节数组
     **/
    private byte[] operate55Command(){

        // Frame of 5 bytes with no payload; run reads reply byte 4 as the verify result.
        int number = 5;
        byte[] msgBuffer = new byte[number];

        msgBuffer[0] = (byte) (0x66);
        msgBuffer[1] = (byte) (number&0xFF);
        msgBuffer[2] = (byte) (number>>8&0xFF);
        msgBuffer[3] = (byte) (0x55);
        msgBuffer[4] = operateHelper.getCheckNum(msgBuffer);

        byte[] respData = operateHelper.sendMessage(msgBuffer, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
        return respData;
    }


    /**
     * @desc:重启打印机指令，0x56
     * @return  byte[]   应答字节数组
     **/
    private byte[] operate56Command(){

        // Frame of 5 bytes with no payload; run reads reply byte 4 to choose between failure,
        // reconnect and done.
        int number = 5;
        byte[] msgBuffer = new byte[number];

        msgBuffer[0] = (byte) (0x66);
        msgBuffer[1] = (byte) (number&0xFF);
        msgBuffer[2] = (byte) (number>>8&0xFF);
        msgBuffer[3] = (byte) (0x56);
        msgBuffer[4] = operateHelper.getCheckNum(msgBuffer);

        byte[] respData = operateHelper.sendMessage(msgBuffer, 0, false, BLUETOOTH_READ_DATA_TIMEOUT);
        return respData;
    }


    /**
     @desc:创建固件升级数据块
     */
    private byte[] createByteArray(int packetNo){

        // Returned unchanged when packetNo is past the last block; run uses this to send an extra
        // empty block.
        byte[] byteArray = new byte[0];

        int newDataBlockNums = dataBlockNums;
        // With 3 blocks, packetNo 3 is past the end and yields the empty array.
        if(packetNo > newDataBlockNums - 1){
            return byteArray;
        }

        newDataBlockNums -= 1;
        // The last block takes the remainder: a 20000-byte file has 3 blocks and block 2 gets
        // 20000 - 16384 = 3616 bytes. If the file length is an exact multiple, the last block is a
        // full 8192 bytes; an empty file gives one block of length zero.
        if(packetNo == newDataBlockNums){
            //最后一个数据包
            byteArray = new byte[fileByteArray.length - byteArrayCount*packetNo];
        } else {
            byteArray = new byte[byteArrayCount];
        }

        // Blocks are taken in order from the file, block n starting at n * 8192.
        int srcPos = packetNo*byteArrayCount;
        System.arraycopy(fileByteArray, srcPos, byteArray, 0, byteArray.length);

        return byteArray;
    }


    /**
     * Drives the whole upgrade: each step's reply decides whether to go on, reconnect or stop, and
     * any stop reports one failure status to the callback and returns without sending later
     * commands.
     */
    @Override
    public void run() {
        super.run();

        //1.暂停打印机检测连接状态的任务，直至完成
        operateHelper.setPausedCheckConnection(true);
        // Waits for a check already in progress to finish, so no connection check runs while
        // upgrade frames are exchanged.
        while (operateHelper.isCheckingConnection()) {
            try {
                Thread.sleep(10);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        try {
        System.out.println("======>升级固件开始...");

        //2.计算数据包的数量
        dataBlockNums = fileByteArray.length / byteArrayCount;
        if(dataBlockNums == 0 || fileByteArray.length%byteArrayCount>0){
            dataBlockNums += 1;
        }

        // Progress runs 0 at start, 1 after 0x51, 2 after 0x52, one more per block, max minus one
        // after 0x55, and max at the end.
        int progressMaxValue = dataBlockNums + 5;
        if(iPrinterUpdateFirmwareInterface != null) {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(progressMaxValue, 0L);
        }


        //3.发送切换打印机模式指令，0x51
        byte[] respData51 = operate51Command();
        // Reply byte 4 of 0 means the mode switch failed, 1 means the link must be reopened, and
        // any other value continues without reconnecting. A null or short reply is reported as no
        // response.
        if (respData51 != null && respData51.length >= 5) {
            if (respData51[4] == 0) {
                System.out.println("升级打印机固件失败，打印机切换模式失败！");
                if(iPrinterUpdateFirmwareInterface != null) {
                    //切换打印机模式失败
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.SwitchModeFailed);
                }
                return;
            }
            if(respData51[4] == 1){
                // The printer is expected to drop the link on this answer, so the upgrade goes on
                // only after a new connection is up.
                if(!doReConnectPrinter()){
                    System.out.println("升级打印机固件失败，重新连接打印机失败！");
                    if(iPrinterUpdateFirmwareInterface != null) {
                        //重新连接打印机失败
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.ReConnectFailed);
                    }
                    return;
                }
            }
        } else {
            System.out.println("升级打印机固件失败，打印机无应答！");
            if(iPrinterUpdateFirmwareInterface != null) {
                //打印机无应答
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.NoResponse);
            }
            return;
        }

        if(iPrinterUpdateFirmwareInterface != null) {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(progressMaxValue, 1L);
        }


        //4.发送查询BootLoader程序的版本号，0x52
        byte[] respData52 = operate52Command();
        // Only a missing reply fails here; the reply content is not inspected.
        if (respData52 == null) {
            System.out.println("升级打印机固件失败，查询BootLoader版本号失败！");
            if(iPrinterUpdateFirmwareInterface != null) {
                //查询打印机BootLoader信息失败
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.NoResponse);
            }
            return;
        }

        if(iPrinterUpdateFirmwareInterface != null) {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(progressMaxValue, 2L);
        }


        //5.发送升级请求指令，0x53
        byte[] respData53 = operate53Command();
        // Byte 4 of 0 or a reply under 5 bytes reports Failed; a null reply reports NoResponse.
        if (respData53 != null && respData53.length >= 5) {
            if (respData53[4] == 0) {
                System.out.println("升级打印机固件失败，请求升级失败！");
                if(iPrinterUpdateFirmwareInterface != null) {
                    //请求升级失败
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.Failed);
                }
                return;
            }
        } else {
            System.out.println("升级打印机固件失败，请求升级失败！");
            if(iPrinterUpdateFirmwareInterface != null) {
                if (respData53 == null) {
                    //打印机无应答
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.NoResponse);
                } else {
                    //请求升级失败
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.Failed);
                }
            }
            return;
        }


        //6.循环，发送写入固件数据，指令0x54
        long progressValue = 2L;
        // Shared across blocks and reset to 3 after each successful block, so each block may be
        // sent at most four times in a row: one try plus three retries.
        int failedTryCount = 3; //允许重试次数
        byte[] tmpPacketData;
        byte[] tmpRespData54;
        for(int i = 0; i < dataBlockNums; i++){
            tmpPacketData = createByteArray(i);

            //发送数据
            tmpRespData54 = operate54Command(i, tmpPacketData);
            // A block counts as accepted when the reply has at least 7 bytes and byte 6 is
            // nonzero.
            if (tmpRespData54 != null && tmpRespData54.length >= 7 && tmpRespData54[6] != 0) {
                //再次发送发送数据包判断
                if(i == (dataBlockNums - 1) && tmpPacketData.length == byteArrayCount){
                    //最后一个数据包，数据包大小为byteArrayCount时，再次判断是否能够成功发送该空数据包
                    i+=1;
                    tmpPacketData = createByteArray(i);

                    int tryCount = 3;  //尝试再次发送空数据包的次数
                    boolean isSucceed = false;

                    while (tryCount > 0){
                        //发送空数据
                        tmpRespData54 = operate54Command(i, tmpPacketData);
                        if (tmpRespData54 != null && tmpRespData54.length >= 7) {
                            if (tmpRespData54[6] == 1) {
                                //返回升级完成命令
                                isSucceed = true;
                                break;
                            }
                        }

                        tryCount -= 1;
                    }

                    if(!isSucceed){
                        //升级固件失败
                        System.out.println("升级打印机固件失败，发送数据块" + i + "失败！");
                        if (iPrinterUpdateFirmwareInterface != null) {
                            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.Failed);
                        }
                        return;
                    }
                } else {
                    //发送成功，恢复允许重试次数
                    failedTryCount = 3;
                }
            } else {
                if (failedTryCount > 0) {
                    //发送数据失败，重新发送次数减一
                    failedTryCount -= 1;
                    // Decrementing before continue makes the loop's increment resend the same
                    // block, and progress is not advanced for the failed try.
                    i -= 1;
                    continue;
                } else {
                    //升级固件失败
                    System.out.println("升级打印机固件失败，发送数据块" + i + "失败！");
                    if (iPrinterUpdateFirmwareInterface != null) {
                        iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.Failed);
                    }
                    return;
                }
            }

            // Progress rises by one per accepted block, including the pass that also sends the
            // extra empty block.
            if(iPrinterUpdateFirmwareInterface != null) {
                progressValue += 1L;
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(progressMaxValue, progressValue);
            }
        }


        //7.检查固件文件，指令0x55
        byte[] respData55 = operate55Command();
        // Verify reply byte 4 of 0, or a reply under 5 bytes, reports Failed; a null reply reports
        // NoResponse.
        if (respData55 != null && respData55.length >= 5) {
            if (respData55[4] == 0) {
                //升级固件失败
                System.out.println("升级打印机固件失败，写入数据包失败！");
                if (iPrinterUpdateFirmwareInterface != null) {
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.Failed);
                }
                return;
            }
        } else {
            //升级固件失败
            System.out.println("升级打印机固件失败，写入数据包失败！");
            if (iPrinterUpdateFirmwareInterface != null) {
                if (respData55 == null) {
                    //打印机无应答
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.NoResponse);
                } else {
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.Failed);
                }
            }
            return;
        }

        if(iPrinterUpdateFirmwareInterface != null) {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(progressMaxValue, progressMaxValue - 1L);
        }


        //8.重启打印机，指令0x56
        byte[] respData56 = operate56Command();
        // A null reply reports NoResponse and byte 4 of 0 reports Failed; a reply shorter than 5
        // bytes does not stop here and goes on to success.
        if (respData56 == null || (respData56.length >= 5 && respData56[4] == 0)) {
            //升级固件失败
            System.out.println("升级打印机固件失败，写入数据包失败！");
            if (iPrinterUpdateFirmwareInterface != null) {
                if (respData56 == null) {
                    //打印机无应答
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.NoResponse);
                } else {
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.Failed);
                }
            }
            return;
        }
        // Byte 4 of 1 triggers a reconnect, but its result is ignored and success is still
        // reported.
        if (respData56 != null && respData56.length >= 5 && respData56[4] == 1) {
            doReConnectPrinter();
        }


        if(iPrinterUpdateFirmwareInterface != null) {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareProgressEvent(progressMaxValue, progressMaxValue);
        }

        if (iPrinterUpdateFirmwareInterface != null) {
            iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareSuccessEvent();
        }
        } finally {
            //恢复打印机检测连接状态的任务
            operateHelper.setPausedCheckConnection(false);
        }
    }


    /**
     @desc:升级固件后，执行重连
     */
    private boolean doReConnectPrinter() {
        // Closes the link, then loops: it waits while the helper is connecting, succeeds if
        // connected, fails once tries reach zero, and otherwise sleeps 2000 ms, reopens with the
        // stored type and device, and decrements. The first connected check comes right after
        // closing, before any reopen, so there are at most three reopen attempts.
        operateHelper.doCloseConnection();

        boolean isSucceed = false;
        int tryCount = 3;
        while (true) {
            while (operateHelper.isConnecting()) {
                try {
                    Thread.sleep(10);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if (operateHelper.isConnected()) {
                isSucceed = true;
                break;
            }

            if(tryCount <= 0){
                isSucceed = false;
                break;
            }

            try {
                Thread.sleep(2000);
            }catch (Exception e){
                e.printStackTrace();
            }

            System.out.println("======>升级打印机固件时，执行重连..." + tryCount);

            operateHelper.doOpenConnection(operatePrinterType, deviceObject);

            //恢复打印机检测连接状态的任务
            operateHelper.setPausedCheckConnection(false);

            tryCount -= 1;
        }

        // On success the check is paused and drained again so the rest of the upgrade runs under
        // the same conditions run set up. On failure it is left resumed, and run's finally resumes
        // it as well.
        if(isSucceed){
            //暂停打印机检测连接状态的任务，直至完成
            operateHelper.setPausedCheckConnection(true);
            while (operateHelper.isCheckingConnection()) {
                try {
                    Thread.sleep(10);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        return isSucceed;
    }

}
