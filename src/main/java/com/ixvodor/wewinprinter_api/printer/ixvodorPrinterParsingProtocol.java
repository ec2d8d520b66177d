/*
 * Decodes a status reply from the printer into a ResponseResult holding a ResponseType, an error
 * number and a printing flag. parsingResponseByteArray first rejects empty or short replies. It
 * then maps the low six bits of byte 4 to an error number and, on P30-series printers, compares a
 * 14-byte label model field against the helper's label name. Last it checks the wait, no-command
 * and pause/exit bits in order. The helper passed to the constructor is the only state, read for
 * printer and label names.
 */
package com.ixvodor.wewinprinter_api.printer;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.Locale;

/**
 * 打印机协议解析类
 */
public class ixvodorPrinterParsingProtocol {
    /**
     * When null, the label model check is skipped and parsing goes straight to the flag bits.
     */
    private ixvodorPrinterOperateHelper operateHelper=null;

    public ixvodorPrinterParsingProtocol(ixvodorPrinterOperateHelper operateHelper) {
        this.operateHelper=operateHelper;
    }

    /**
     * 解析下位机返回的协议
     *
     * @param readBuffer 下位机返回的字节数组协议
     */
    public ResponseResult parsingResponseByteArray(final byte[] readBuffer) {
        // Starts as success with reError 0 and isPrinting false; each branch overrides only the
        // fields it needs.
        ResponseResult responseResultData = new ResponseResult();
        if (readBuffer == null || readBuffer.length <= 0) {
            responseResultData.responseType = ResponseType.resnull;
            return responseResultData;
        }

        // At least 36 bytes are required because index 35 is read later. A 4-byte reply such as 09
        // 05 12 11 gives resend. A 6 to 35 byte reply whose fourth byte is 0x11 gives resnull
        // instead.
        if (readBuffer.length < 36) {
            // 下位机返回的数据长度不足36个字节，如返回的是(09 05 12 11)，这个数据无法使用，需要重发
            if (readBuffer.length >= 6) {
                // 长度不足36个字节，并且第4个字节为0x11
                if (readBuffer[3] == 0x11) {
                    responseResultData.responseType = ResponseType.resnull;
                    return responseResultData;
                }
            }
            responseResultData.responseType = ResponseType.resend;
            return responseResultData;
        }

        // 以上是不正常和无效的状况，以下是正常的解析处理
        byte bDS = (byte) ((readBuffer[35] & 0xFF) >> 7);
        // Masking with 0xFF before the shift avoids sign extension, so 0x80 yields 1. The flag is
        // set before error mapping, so it is filled in even on error returns.
        responseResultData.isPrinting = bDS == 1 ? true : false;
        // Bits 6 and 7 of byte 4 are flags checked later, so only the low six bits are the status
        // code; for example 0x83 gives code 3 and reError 15.
        switch (readBuffer[4] & 0x3F) {
            case 1: {// 开盖 "0000 0001"
                responseResultData.reError = 17;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 2: {   // 打印头过热	温度超出过高温度、或者长时间打印过高的
                responseResultData.reError = 7;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 3: {// 碳带量少" (0000 1111)  b2
                responseResultData.reError = 15;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 4: {// 纸舱门未关" (0001 0011)
                responseResultData.reError = 19;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 5: { // 打印头还未冷却，请稍候打印   打印头过热
                responseResultData.reError = 20;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 6: { // 打印头未获取到温度
                responseResultData.reError = 6;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 7: { // 需要合法注册在使用    打印机没合法注册
                responseResultData.reError = 42;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 8: { // 没有使用有效标签
                responseResultData.reError = 29;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 9: { // 硬件未检测到
                responseResultData.reError = 24;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 10: {   // 读ID失败
                responseResultData.reError = 22;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 11: { // 标签未插入
                responseResultData.reError = 12;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 12: { // 标签不存在
                responseResultData.reError = 27;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 13: { // 电池电压过低
                responseResultData.reError = 37;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 14: { // 电池正在充电
                responseResultData.reError = 38;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 15: { // 电池保护
                responseResultData.reError = 39;
                responseResultData.responseType = ResponseType.error;
                break;
            }
            case 16: {   // 用户退出
                responseResultData.responseType = ResponseType.exit;
                return responseResultData;
            }
            case 17: { // 重打印
                // Bits 5 and 6 of byte 35: 0x20 shifts to 1 and gives pause, while 0x60 shifts to
                // 3 and gives reprint.
                byte bDS2 = (byte) ((readBuffer[35] & 0xFF) >> 5);
                if ((bDS2 & 0x3) == 0x1) {
                    responseResultData.responseType = ResponseType.pause;
                } else {
                    responseResultData.responseType = ResponseType.reprint;
                }
                return responseResultData;
            }
            // The only case that keeps the success default and lets parsing go on to the label and
            // flag checks.
            case 0: { // 无错误
                responseResultData.reError = 0;
                break;
            }
            // Every code from 18 to 63 collapses to error 35.
            default: {
                responseResultData.reError = 35;
                responseResultData.responseType = ResponseType.error;
                break;
            }
        }

        // Codes 16 and 17 have already returned, so any nonzero value here is a mapped error.
        if (responseResultData.reError != 0) {
            return responseResultData;
        }

        /******************************
         * 标签型号匹配信息获取完成(begin)
         ******************************/
        if (operateHelper != null && (ixvodorPrinterManager.IsP30SeriesPrinter(operateHelper.getPrinterName()))) {
            // Bytes 20 to 33 hold the label model text; zero bytes become spaces so that trim
            // removes the padding.
            byte[] labelInfoByte = new byte[14];
            for (int i = 0; i < 14; i++) {
                labelInfoByte[i] = readBuffer[i + 20];
                if (labelInfoByte[i] == 0x00) { // 0x00替换为空格
                    labelInfoByte[i] = 0x20;
                }
            }
            String strCByte = ixvodorPrinterByteHelper.Bytes2String(labelInfoByte, "utf-8").toLowerCase(Locale.US).trim();
            String strPrinterLabelNamePDF = operateHelper.getLabelName().toLowerCase(Locale.US);
            // If either name is empty, no match is enforced and parsing continues.
            if (!strCByte.isEmpty() && !strPrinterLabelNamePDF.isEmpty()) {
                // P30的标签名称:LE-78x35-3
                // P30的VD标签:VD55X35LL-9FT
                if (ixvodorPrinterManager.IsDDFAndP30SeriesPrinter(operateHelper.getPrinterName(), strCByte) && strPrinterLabelNamePDF.contains("-")) {
                    // Keeps only the part before the first hyphen, so "le-78x35-3" becomes "le".
                    int int_ = strPrinterLabelNamePDF.indexOf("-");
                    strPrinterLabelNamePDF = strPrinterLabelNamePDF.substring(0, int_);
                } else {
                    // 去掉标签名称末尾的无关字符
                    String strlast = "";
                    // Drops trailing characters until the last one is numeric per isNumeric, a
                    // hyphen, "F" or "T"; "abc-xy" stops at "abc-". If everything is removed the
                    // name becomes empty, and startsWith("") then matches any printer label.
                    while (strPrinterLabelNamePDF.length() > 0) {
                        strlast = strPrinterLabelNamePDF.substring(strPrinterLabelNamePDF.length() - 1);

                        if (ixvodorPrinterCommonUtil.isNumeric(strlast) == true || strlast.equals("-")
                                || strlast.equals("F") || strlast.equals("T")) {
                            break;
                        } else {
                            strPrinterLabelNamePDF = strPrinterLabelNamePDF.substring(0, strPrinterLabelNamePDF.length() - 1);
                        }
                    }
                }

                // Either string may be a prefix of the other, so a shortened expected name still
                // matches a longer model text.
                if (strCByte.startsWith(strPrinterLabelNamePDF) ||
                        strPrinterLabelNamePDF.startsWith(strCByte)) {
                } else {
                    // 0x10 is 16, the error number reported for a label mismatch.
                    responseResultData.reError = 0x10;
                    responseResultData.responseType = ResponseType.error;
                    return responseResultData;
                }
            }
        }
        // 标签型号匹配信息获取完成(end)
        // 打印机正在等待数据
        if (((readBuffer[4] & 0x80) >> 7) == 1) {
            // Same pause test as the reprint case: bits 5 and 6 equal to 01 mean pause, otherwise
            // the printer is only waiting for data.
            byte bDS2 = (byte) ((readBuffer[35] & 0xFF) >> 5);
            if ((bDS2 & 0x3) == 0x1) {
                responseResultData.responseType = ResponseType.pause;
            } else {
                responseResultData.responseType = ResponseType.wait;
            }
            return responseResultData;
        }

        // 如果未收到打印命令
        if (((readBuffer[4] & 0x40) >> 6) == 1) {
            // Bit 6 of byte 4 means the print command was not received, so the caller is told to
            // resend.
            responseResultData.responseType = ResponseType.resend;
            return responseResultData;
        }

        // Shifting first and masking after makes sign extension irrelevant; 0x20 gives 1 (pause)
        // and 0x60 gives 3 (exit).
        byte bPS = (byte) ((readBuffer[35] >> 5) & 0x3);
        // 01b表示程序暂停
        if (bPS == 0x01) {
            responseResultData.responseType = ResponseType.pause;
            return responseResultData;
        }
        // 11b表示程序退出
        if (bPS == 0x03) {
            responseResultData.responseType = ResponseType.exit;
            return responseResultData;
        }
        // Reached only with status 0, a matched or skipped label, both flag bits of byte 4 clear,
        // and bits 5 and 6 equal to 00 or 10.
        responseResultData.responseType = ResponseType.success;
        return responseResultData;
    }

    public enum ResponseType {
        wait,   // 等待
        error,  // 错误
        pause,  // 暂停
        resend, // 重发
        exit,   // 退出
        success,    // 成功
        resnull,    // 没有提取到数据
        reprint // 重打印
    }

    /**
     * A non-static inner class, so an instance needs an enclosing parser; its public fields are
     * written directly by the parser.
     */
    public class ResponseResult {
        public ResponseType responseType = ResponseType.success;
        /**
         * Zero means no error; other values are the numbers mapped from the status code, or 16 for
         * a label mismatch.
         */
        public int reError = 0;
        public boolean isPrinting = false;
    }
}
