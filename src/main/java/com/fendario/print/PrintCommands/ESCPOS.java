/*
 * Builds printer control byte sequences and writes them through the Pipe held by the Print base
 * class, usually one short array per call. Most methods fill a template array, check the argument
 * with the inherited checkRange, patch the parameter bytes and pass the array to sendEqual. They
 * return false as soon as a check or a send fails. Composite operations such as positioned text,
 * barcodes, QR codes and raster bitmaps call the simpler commands in a fixed order, so feed and
 * horizontal position go out before the data they place. Status reads go through StatusQuery using
 * the USB pipe kept at construction.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.PrinterInformation.StatusQuery;
import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Transmission.UsbPipe;

import java.io.UnsupportedEncodingException;

public final class ESCPOS extends Print {

	
	/**
	 * Bit masks tested against the first status byte in getPrinterStatus; they are public and not
	 * final, so any caller can reassign them.
	 */
	public static byte STATE_DEVICE_BUSY=(byte)0x80;               //设备忙
    public static byte STATE_PAPER_HAVE=(byte)0x08;                //纸未用尽        
    public static byte STATE_ONLINE=(byte)0x10;                    //在线
    public static byte STATE_PAPER_LACK=(byte)0x20;                //纸将尽     
    public static byte STATE_CUTTER_ERROR=(byte)0x40;              //切刀错误
    public static byte STATE_DEVICE_HOMING_ERROR=(byte)0x04;       //回原点错误 
    public static byte STATE_PAPER_JAM_ERROR=(byte)0x02;           //卡纸错误  
    public static byte STATE_PAPER_RUN_OUT=(byte)0x01;             //纸用尽 

    
	/**
	 * Set only when the pipe given to the constructor is a UsbPipe; for any other pipe it stays
	 * null and that null is what getPrinterStatus passes to StatusQuery.
	 */
	private UsbPipe mUsbpie;
	
    public ESCPOS(Pipe out) {
        super(out);
        try
        {
        	if(out instanceof UsbPipe)
        	mUsbpie=(UsbPipe)out;
        }catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
   
    /**
     * Returns true only when every bit of state is set in the first response byte; a null response
     * gives false. Example: state 0x10 with a response byte 0x18 gives (0x18 & 0x10) == 0x10, so
     * true; a combined mask such as 0x18 needs both bits set.
     */
    public boolean getPrinterStatus(byte state)
    {
    	  byte[] rsp=StatusQuery.readStatusUsb(mUsbpie);
    	  if(rsp!=null&&(rsp[0]&state)==state)
    		  return true;
    	
    	return false;
    }

    /**
     * The inherited cCException turns the text into bytes, which are sent as one block with no
     * added control bytes.
     */
    public boolean printText(String aText) {
        int number;
        /** Vector of n bytes. */
        byte[] tventor;

        // Check data and calculate parameters

        tventor = cCException(aText); 
        number = tventor.length;

        // Transmit data
        if (!sendEqual(tventor, number))
            return false;

        // Return
        return true;
    }

    /**
     * Feed runs first, then the horizontal position, then the text; the first failing step returns
     * false and the later steps are not sent.
     */
    public boolean printText(String aText, int horPosition, int lines) {
        // Advance paper
        if (!printFeed(lines))
            return false;
        // Set position and print line of data
        if (!setAbsolutePosition(horPosition))
            return false;
        if (!printText(aText))
            return false;
        // Return
        return true;
    }

    /**
     * Splits a feed larger than one byte into repeated 255-unit commands plus one remainder
     * command. Example: 600 gives times 2 and rest 90, so three commands carrying 255, 255 and 90;
     * 0 sends a single command carrying 0. Negative values are rejected before anything is sent.
     */
    public boolean printFeed(int units) {
        // Local variables
        byte[] number = { 0x1B, 0x4A, (byte) 0xFF };
        int times, rest;

        // Check data
        if (!checkRange(units, 0, Integer.MAX_VALUE))
            return false;

        // Advance paper
        times = units / 255;
        rest = units % 255;
        for (int i = 0; i < times; i++) {
            // Transmit data
            if (!sendEqual(number, 3))
                return false;
        }
        // The same array is reused, so only its third byte changes from 255 to the remainder.
        number[2] = (byte) rest;
        if (!sendEqual(number, 3))
            return false;

        // Return
        return true;
    }

    // Paper
    public boolean printFeedLines(int lines) {
        // Local variables
        /** Control character. 垂直向走纸(指定行距) */
        byte[] printFeedLines = new byte[] { 0x1B, 0x64, 0x00 };

        // Check data
        if (!checkRange(lines, 0, 255))
            return false;
        // After the 0..255 check the count fits one unsigned byte, so the cast loses nothing.
        printFeedLines[2] = (byte) lines;

        if (!sendEqual(printFeedLines, printFeedLines.length))
            return false;

        // Return
        return true;
    }

    public boolean printLineFeed() {
        // Local variables

        // Control character. 打印并进纸
        byte[] printLineFeed = { 0x0A };

        // Transmit data
        if (!sendEqual(printLineFeed, 1))
            return false;

        // Return
        return true;
    }

    public boolean printCarriageReturn() {

        // Local variables

        // Control character. 打印并回车
        byte[] printCarriageReturn = { 0x0D };

        // Transmit data
        if (!sendEqual(printCarriageReturn, 1))
            return false;

        // Return
        return true;
    }

    public boolean setToDefaultLineSpacing() {
        // Local variables
        /** Vector of 2 bytes. 缺省行距*/
        byte[] setToDefaultLineSpacing = { 0x1B, 0x32 };

        // Transmit data
        if (!sendEqual(setToDefaultLineSpacing, 2))
            return false;

        // Return
        return true;
    }

    /**
     * units becomes the single parameter byte after the 0..255 check; setToDefaultLineSpacing
     * sends the fixed form with no parameter.
     */
    public boolean setLineSpacing(int units) {
        // Local variables
        /** Vector of 3 bytes. 行距*/
        byte[] setLineSpacing = new byte[] { 0x1B, 0x33, 0x00 };

        // Check data

        if (!checkRange(units, 0, 255))
            return false;
        setLineSpacing[2] = (byte) units;

        // Transmit data
        if (!sendEqual(setLineSpacing, setLineSpacing.length))
            return false;

        // Return
        return true;
    }

    /**
     * Same one-byte pattern as setLineSpacing with a different command byte.
     */
    public boolean setSpacing(int units) {
        // Local variables
        byte[] setSpacing = new byte[] { 0x1B, 0x20, 0x00 };

        // Check data

        if (!checkRange(units, 0, 255))
            return false;
        setSpacing[2] = (byte) units;

        // Transmit data
        if (!sendEqual(setSpacing, setSpacing.length))
            return false;

        // Return
        return true;
    }

    /**
     * Only 48 or 49, the characters '0' and '1', pass the check; the byte is sent unchanged.
     */
    public boolean setCharacterFont(byte characterFont) {

        // Local variables
        byte[] setCharacterFont = new byte[] { 0x1B, 0x4D, 0x00 };

        // Check data
        if (!checkRange(characterFont, 48, 49))
            return false;
        setCharacterFont[2] = characterFont;

        // Transmit data
        if (!sendEqual(setCharacterFont, setCharacterFont.length))
            return false;

        // Return
        return true;
    }

    /**
     * The boolean becomes parameter byte 1 or 0; setSmoothingMode and setWhiteBlackReverse use the
     * same mapping.
     */
    public boolean setEmphasizedMode(boolean emphasizedMode) {

        // Local variables
        byte[] setEmphasizedMode = { 0x1B, 0x45, 0x00 };

        // Set data
        if (emphasizedMode)
            setEmphasizedMode[2] = 0x01;
        else
            setEmphasizedMode[2] = 0x00;

        // Transmit data
        if (!sendEqual(setEmphasizedMode, 3))
            return false;

        // Return
        return true;
    }

    public boolean setCharacterSize(int horizontalSize, int verticalSize) {

        // Local variables
        /** Vector of 3 bytes. */
        byte[] setCharacterSize = new byte[] { 0x1D, 0x21, 0x00 };

        // Check data
        if (!checkRange(horizontalSize, 0, 7))
            return false;
        if (!checkRange(verticalSize, 0, 7))
            return false;
        // Horizontal goes into the high nibble and vertical into the low nibble. Example:
        // horizontal 1 and vertical 2 give (1 << 4) | 2 = 0x12; both 0 give 0x00; the 0..7 checks
        // keep each part inside its nibble.
        setCharacterSize[2] = (byte) (verticalSize | (horizontalSize << 4));
        // Transmit data
        if (!sendEqual(setCharacterSize, setCharacterSize.length))
            return false;

        // Return
        return true;
    }

    /**
     * Accepts 48..50 only and sends the value as given.
     */
    public boolean setUnderlineMode(byte modeTable) {
        // Local variables
        byte[] setUnderlineMode = new byte[] { 0x1B, 0x2D, 0x00 };

        // Check data
        if (!checkRange(modeTable, 48, 50))
            return false;
        setUnderlineMode[2] = modeTable;

        // Transmit data
        if (!sendEqual(setUnderlineMode, setUnderlineMode.length))
            return false;
        // Return
        return true;
    }

    /**
     * precompTabInt 0..15 is sent as one byte.
     */
    public boolean setInternationalCharacter(int precompTabInt) {

        // Local variables
        byte[] setInternationalCharacter = new byte[] { 0x1B, 0x52, 0x00 };

        // Check data
        if (!checkRange(precompTabInt, 0, 15))
            return false;
        setInternationalCharacter[2] = (byte) precompTabInt;

        // Transmit data
        if (!sendEqual(setInternationalCharacter, setInternationalCharacter.length))
            return false;

        // Return
        return true;
    }

    public boolean setSmoothingMode(boolean mode) {
        // Local variables
        byte[] setSmoothingMode = new byte[] { 0x1D, 0x62, 0x00 };

        // Generate control character
        if (mode)
            setSmoothingMode[2] = 1;
        else
            setSmoothingMode[2] = 0;

        // Transmit data
        if (!sendEqual(setSmoothingMode, 3))
            return false;

        // Return
        return true;
    }

    public boolean setWhiteBlackReverse(boolean mode) {
        // Local variables
        byte[] setWhiteBlackReverse = new byte[] { 0x1D, 0x42, 0x00 };

        // Generate control character
        if (mode)
            setWhiteBlackReverse[2] = 1;
        else
            setWhiteBlackReverse[2] = 0;

        // Transmit data
        if (!sendEqual(setWhiteBlackReverse, 3))
            return false;

        // Return
        return true;
    }

    // Kanji Characters

    public boolean setKanjiMode() {
        // Local variables
        byte[] setKanjiMode = { 0x1C, 0x26 };

        // Transmit data
        if (!sendEqual(setKanjiMode, 2))
            return false;

        // Return
        return true;
    }

    public boolean cancelKnajiMode() {
        // Local variables
        byte[] cancelKnajiMode = { 0x1C, 0x2E };

        // Transmit data
        if (!sendEqual(cancelKnajiMode, 2))
            return false;

        // Return
        return true;
    }

    /**
     * The mode byte is built by adding flag bits: overline adds 0x04 and underline adds 0x08, so
     * both together give 0x0C; quardSizeMode is then ORed in.
     */
    public boolean setKanjiPrintMode(boolean overlineMode,
            boolean underlineMode, boolean quardSizeMode) {
        // Local variables
        /** Vector of 3 bytes. 设定汉字字符模式*/
        byte[] setKanjiPrintMode = { 0x1C, 0x21, 0x00 };
        byte number = 0;

        // Generate control character
        if (overlineMode)
            number += 0x04;
        if (underlineMode)
            number += 0x08;
        if (quardSizeMode)
            number |= 0x0C;
        setKanjiPrintMode[2] = number;

        // Transmit data
        if (!sendEqual(setKanjiPrintMode, setKanjiPrintMode.length))
            return false;
        // Return
        return true;
    }

    /**
     * Accepts 48..50 only, as setUnderlineMode does.
     */
    public boolean setKanjiUnderLine(byte weight) {
        // Local variables
        /** Vector of 3 bytes. 设定汉字字符下划线*/
        byte[] setKanjiUnderLine = { 0x1C, 0x2D, 0x00 };

        // Check data
        if (!checkRange(weight, 48, 50))
            return false;
        setKanjiUnderLine[2] = weight;

        // Transmit data
        if (!sendEqual(setKanjiUnderLine, setKanjiUnderLine.length))
            return false;
        // Return
        return true;
    }

    /**
     * Horizontal and vertical spacing each take one byte, so both are limited to 0..255 and either
     * failing check sends nothing.
     */
    public boolean setKanjiSpacing(int horizontalIntercharacter,
            int verticalIntercharacter) {
        // Local variables
        /** Vector of 4 bytes. 设定汉字间距*/
        byte[] setKanjiSpacing = { 0x1C, 0x53, 0x00, 0x00 };

        // Check data
        if (!checkRange(horizontalIntercharacter, 0, 255))
            return false;
        if (!checkRange(verticalIntercharacter, 0, 255))
            return false;
        setKanjiSpacing[2] = (byte) horizontalIntercharacter;
        setKanjiSpacing[3] = (byte) verticalIntercharacter;

        // Transmit data
        if (!sendEqual(setKanjiSpacing, setKanjiSpacing.length))
            return false;
        // Return
        return true;
    }

    public boolean setKanjiQuadrupleSize(boolean enabled) {
        // Local variables
        /** Vector of 3 bytes. 汉字4倍放大*/
        byte[] setKanjiQuadrupleSize = { 0x1C, 0x57, 0x00 };

        // Set data
        if (enabled)
            setKanjiQuadrupleSize[2] = 0x01;
        else
            setKanjiQuadrupleSize[2] = 0x00;

        // Transmit data
        if (!sendEqual(setKanjiQuadrupleSize, setKanjiQuadrupleSize.length))
            return false;
        // Return
        return true;
    }

    // Absolute Position
    // 设置绝对打印位置
    public boolean setAbsolutePosition(int units) {

        // Check data
        if (!checkRange(units, 0, 65535))
            return false;

        // Transmit data
        if (!sendEqual(new byte[] { 0x1B, 0x24, (byte) units, (byte) (units >> 8) }, 4))
            return false;

        // Return
        return true;
    }

    /**
     * The signed offset is sent as a 16-bit two's-complement value, low byte first. Example: -1
     * gives 0xFF, 0xFF and 300 gives 0x2C, 0x01; setAbsolutePosition uses the same byte layout for
     * 0..65535.
     */
    public boolean setRelativePosition(int units) {

        // Check data
        if (!checkRange(units, -32768, 32767))
            return false;

        // Transmit data
        if (!sendEqual(new byte[] { 0x1B, 0x5C, (byte) units, (byte) (units >> 8) }, 4))
            return false;

        // Return
        return true;
    }

    /**
     * Both units are single bytes; both checks must pass before the four-byte command is sent.
     */
    public boolean setMotionUnit(int horizontalMotionUnit,
            int verticalMotionUnit) {

        // Check data
        if (!checkRange(horizontalMotionUnit, 0, 255))
            return false;
        if (!checkRange(verticalMotionUnit, 0, 255))
            return false;

        // Transmit data
        if (!sendEqual(new byte[] { 0x1D, 0x50, (byte) horizontalMotionUnit,
                (byte) verticalMotionUnit }, 4))
            return false;

        // Return
        return true;
    }

    // Miscellaneous
    public boolean initializePrinter() {

        // Local variables
        byte[] initializePrinter;

        // Fixed two-byte command with no parameter.
        initializePrinter = new byte[] { 0x1B, 0x40 };

        // Transmit data
        if (!sendEqual(initializePrinter, 2))
            return false;

        // Return
        return true;
    }

    /**
     * Accepts 48..50 only.
     */
    public boolean setJustification(byte justification) {
        // Local variables
        /** Vector of 3 bytes. 设定对齐方式*/
        byte[] setJustification = { 0x1B, 0x61, 0x00 };

        // Check data
        if (!checkRange(justification, 48, 50))
            return false;
        setJustification[2] = justification;

        // Transmit data
        if (!sendEqual(setJustification, setJustification.length))
            return false;

        // Return
        return true;
    }

    /**
     * Each of the four settings is sent only when its own argument is in range; an out-of-range
     * argument is skipped without failing the call. Because ret is overwritten by each send, a
     * failed earlier send is reported as success when a later one succeeds, and the method returns
     * true when nothing was sent at all.
     */
    public boolean printBarCodeSetting(int units, int modules, byte HRI,
            byte font) {
        /** Control character. 设定条码高度*/
        byte[] printBarCodeHeight = { 0x1D, 0x68, 0x00 };
        /** Control character. 设定条码宽度*/
        byte[] printBarCodeWidth = { 0x1D, 0x77, 0x00 };
        /** Control character. 设定条码上的字符打印位置*/
        byte[] printBarCodeHRI = { 0x1D, 0x48, 0x00 };
        /** Control character. 设定条码上的字符字体*/
        byte[] printBarCodeFont = { 0x1D, 0x66, 0x00 };

        // Generate control characters; the result of the last command sent is returned
        boolean ret = true;

        if (checkRange(units, 1, 255)) {
            printBarCodeHeight[2] = (byte) units;
            ret = sendEqual(printBarCodeHeight, printBarCodeHeight.length);
        }

        if (checkRange(modules, 2, 6)) {
            printBarCodeWidth[2] = (byte) modules;
            ret = sendEqual(printBarCodeWidth, printBarCodeWidth.length);
        }

        if (checkRange(HRI, 48, 51)) {
            printBarCodeHRI[2] = (byte) HRI;
            ret = sendEqual(printBarCodeHRI, printBarCodeHRI.length);
        }

        if (checkRange(font, 48, 51)) {
            printBarCodeFont[2] = (byte) font;
            ret = sendEqual(printBarCodeFont, printBarCodeFont.length);
        }

        // Return
        return ret;
    }

    /**
     * A table outside 'A'..'C' falls back to 'B'; a null barCode returns false without sending
     * anything.
     */
    public boolean printCode128(char table, String barCode) {
        if (barCode != null) {
            if (!checkRange(table, 'A', 'C'))
                table = 'B';

            byte[] code = cCException(barCode);

            if (!checkRange(code.length, 0, 253))
                return false;

            // The length byte counts the data plus the two bytes 0x7B and table that come before
            // it, which is why data is capped at 253. Example: "12345" gives 5 data bytes and a
            // length byte of 7.
            if (!sendEqual(new byte[] { 0x1D, 0x6B, 0x49, (byte) (code.length + 2), 0x7B, (byte) table }, 6))
                return false;
            if (!sendEqual(code, code.length))
                return false;

            return true;
        } else
            return false;
    }

    /**
     * Data length 1..255 fits the single length byte; the header and the data go in two sends, and
     * the data is skipped if the header fails.
     */
    public boolean printCode39(String barCode) {
        if (barCode != null) {

            byte[] code = cCException(barCode);

            if (!checkRange(code.length, 1, 255))
                return false;

            if (!sendEqual(new byte[] { 0x1D, 0x6B, 0x45, (byte) code.length },
                    4))
                return false;
            if (!sendEqual(code, code.length))
                return false;

            return true;
        } else
            return false;
    }

    /**
     * Same skip-if-out-of-range pattern as printBarCodeSetting: each accepted parameter is its own
     * command and ret keeps only the last send's result.
     */
    public boolean printQRCodeSetting(byte version, int moduleSize,
            byte errorCorrectLevel) {
        boolean ret = true;
        if (checkRange(version, 49, 50)) {
            ret = sendEqual(new byte[] { 29, 40, 107, 4, 0, 49, 65, version, 0 }, 9);
        }

        if (checkRange(moduleSize, 1, 16))
            ret = sendEqual(new byte[] { 29, 40, 107, 3, 0, 49, 67, (byte) moduleSize }, 8);

        if (checkRange(errorCorrectLevel, 48, 51))
            ret = sendEqual(new byte[] { 29, 40, 107, 3, 0, 49, 69,
                    (byte) errorCorrectLevel }, 8);

        return ret;
    }

    public boolean printQRCode(String qrcode) {
        if (qrcode != null) {
            try {
                // Encoded as UTF-8, so the 7089 limit applies to bytes, not characters.
                byte[] code = qrcode.getBytes("UTF-8");
                // The stored length also counts the three bytes 49, 80, 48 that follow it, and is
                // split into low byte len % 256 and high byte len / 256. Example: 100 data bytes
                // give 103, 0; 7089 bytes give 7092 = 27 * 256 + 180, so 180, 27.
                int len = code.length + 3;
                if (!checkRange(code.length, 1, 7089))
                    return false;

                // The store command goes first, then the data, then the second fixed command; any
                // failed send stops the sequence with false.
                if (sendEqual(new byte[] { 29, 40, 107, (byte) (len % 256), (byte) (len / 256), 49, 80,
                        48 }, 8)) {
                    if (!sendEqual(code, code.length))
                        return false;
                    if (!sendEqual(new byte[] { 29, 40, 107, 3, 0, 49, 81, 48 }, 8))
                        return false;
                } else
                    return false;

                return true;
            } catch (UnsupportedEncodingException e) {
                // An encoding failure falls through to the final return false.
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     * width: maximum number of bytes sent per image row
     * max: number of image rows sent per band
     */
    private boolean printBitmap(Bitmap bmImage, int horPosition, int lines,int width,int max)
    {
    	// Advance paper
        if (!printFeed(lines))
            return false;
    	
    	// Local variables
        int tintWidth = bmImage.getWidth();
        int tintHeight = bmImage.getHeight();
        /** Number of whole bytes in one image row. */
        int fullColumns = tintWidth / 8;
        /** Number of bytes per line. */
        int columns;
        /** Number of pixels covered by whole bytes. */
        int bitWidth;
        /** Pixels left over after the whole bytes. */
        int left_over;

        // Each raster row uses one bit per pixel, leftmost pixel in the high bit. If the image is
        // narrower than width bytes, leftover pixels get one extra byte; otherwise the row is
        // clipped to width bytes. Example: 100 px gives fullColumns 12, left_over 4, columns 13;
        // with width 72 a 640 px image gives fullColumns 80, so columns 72 and only the first 576
        // px print.
        if (fullColumns < width) {
            left_over = tintWidth % 8;
            bitWidth = fullColumns * 8;
            columns = left_over != 0 ? fullColumns + 1 : fullColumns;
        } else {
            columns = width;
            bitWidth = width * 8;
            left_over = 0;
        }

        // The image goes out in blocks of max rows plus one shorter block. Example with max 250:
        // 600 rows give bands 2 and rest 100, so blocks of 250, 250 and 100 rows; 100 rows alone
        // give bands 0 and only the rest block.
        int bands = tintHeight / max;
        int rest = tintHeight % max;

        /** Raster command header; bytes 6 and 7 hold the number of rows. */
        byte[] rasterHeader = { 0x1D, 0x76, 0x30, 0x00, (byte) (columns & 0xFF), (byte) (columns >> 8 & 0xFF), 0x00, 0x00 };
        /** Pixels of one image row. */
        int[] tpixel = new int[tintWidth];
        /** Number of rows already handled. */
        int row;

        if (bands > 0) {
            // Row count goes low byte first into the last two header bytes; the column count was
            // set the same way when the header was built.
            rasterHeader[6] = (byte) (max & 0xFF);
            rasterHeader[7] = (byte) (max >> 8 & 0xFF);
            // The buffer is reused for every band; each row writes exactly columns bytes, so a
            // band fills all columns * max bytes and none of the previous band remains.
            int bandSize = columns * max;
            /** Vector of image data to be send to printing device.*/
            byte[] vectorImage = new byte[bandSize];
            int bandEnd = max;
            row = 0;
            for (int band = 0; band < bands; band++) {
                int bytes = 0;
                for (int y = row; y < bandEnd; y++) {
                    bmImage.getPixels(tpixel, 0, tintWidth, 0, y, tintWidth, 1);
                    vectorImage[bytes] = 0;
                    for (int j = 0; j < bitWidth; j += 8) {
                        vectorImage[bytes] = calculateChar(tpixel, j, y);
                        bytes++;
                    }
                    // Pack the remaining pixels of the row into one more byte
                    if (left_over != 0) {
                        vectorImage[bytes] = 0;
                        // Leftover pixels fill bits from 7 downward. Example: left_over 4 sets
                        // bits 7..4 from the last four pixels and leaves bits 3..0 at zero.
                        for (int k = 0, px = bitWidth, bit = 7; k < left_over; k++, px++, bit--)
                            vectorImage[bytes] = (byte) (isPrintPoint(bmImage.getPixel(px, y)) << bit | vectorImage[bytes]);
                        bytes++;
                    }
                }
                // Every block is preceded by the same absolute position, so all bands start at
                // horPosition.
                if (!setAbsolutePosition(horPosition) || !sendEqual(rasterHeader, 8)
                        || !sendEqual(vectorImage, bandSize))
                    return false;
                row += max;
                bandEnd = row + max;
            }
        } else {
            row = 0;
        }

        // If data is left over and not sent previously
        if (rest > 0) {
            rasterHeader[6] = (byte) (rest & 0xFF);
            rasterHeader[7] = (byte) (rest >> 8 & 0xFF);
            int restSize = columns * rest;
            byte[] vectorImage = new byte[restSize];
            int bytes = 0;
            // row continues from where the full bands stopped, or from 0 when there were none, so
            // exactly rest rows fill restSize bytes.
            for (; row < tintHeight; row++) {
                bmImage.getPixels(tpixel, 0, tintWidth, 0, row, tintWidth, 1);
                for (int j = 0; j < bitWidth; j += 8) {
                    vectorImage[bytes] = calculateChar(tpixel, j, row);
                    bytes++;
                }
                if (left_over != 0) {
                    vectorImage[bytes] = 0;
                    for (int k = 0, px = bitWidth, bit = 7; k < left_over; k++, px++, bit--)
                        vectorImage[bytes] = (byte) (isPrintPoint(bmImage.getPixel(px, row)) << bit | vectorImage[bytes]);
                    bytes++;
                }
            }
            return setAbsolutePosition(horPosition) && sendEqual(rasterHeader, 8)
                    && sendEqual(vectorImage, restSize);
        }

        return true;
    }
    
    /**
     * Default limits: rows of at most 210 bytes and bands of 250 rows.
     */
    public boolean printBitmap(Bitmap bitmap, int horPosition, int lines) {
      return printBitmap(bitmap, horPosition, lines,210,250);
    }

    //使用较小的行宽和条带高度打印图片
	public boolean printBitmap_DP330L(Bitmap bitmap, int horPosition, int lines) 
	{
	
    	// Rows are capped at 72 bytes and bands at 96 rows.
    	return printBitmap(bitmap, horPosition, lines,72,96);
	}
	
    
	/**
	 * Packs eight pixels of one row, starting at index j, into a byte with the first pixel in bit
	 * 7; positions past the end of the row add 0 bits. Example: a row whose first pixel is dark
	 * and the next seven light gives 0x80.
	 */
	private byte calculateChar(int[] tpixel, int j, int row)
	{
	     // Local variables			  	
	    /** Index and temporal variables. */
	    byte temp;
	    int count;
	    
	    temp = 0;
	    count = tpixel.length; // Stores performance

	    for (int k = 7; k >= 0; k--)
	    { // Tab form: left -> right
		    if (j >= count)
		    {
		       temp += 0xFF * 0x0000;
		       j++;
		    }
		    // There is data pixel to print
		    else
		    {
		    	temp += isPrintPoint(tpixel[j++]) << k;
		    }
	    }
	    
	    return temp;
	}
	
	/**
	 * A pixel prints as a dot when its weighted brightness 0.3 R + 0.59 G + 0.11 B, truncated to
	 * int, is below the inherited Gray threshold; alpha is ignored. Example: pure red 0xFFFF0000
	 * gives 255 * 0.3 = 76.5, truncated to 76, so it prints only when Gray is above 76.
	 */
	private byte isPrintPoint(int pixel) {
		return ((int) (((pixel & 0x00FF0000) >> 16) * 0.3 + ((pixel & 0x0000FF00) >> 8) * 0.59 + (pixel & 0x000000FF) * 0.11) < Gray) ? (byte) 1
				: 0;
	}

    /**
     * Fixed two-byte command with no parameter.
     */
    public boolean printNextLabel() {

        // Local variables
        byte[] printNextLabel = { 0x1D, 0x0C };

        // Transmit data
        if (!sendEqual(printNextLabel, 2))
            return false;

        // Return
        return true;
    }

    public boolean setLeftMargin(int left_over_pixels) {

        // The margin is split low byte first before the check runs. Example: 512 gives 0x00, 0x02.
        byte[] setLeftMargin = { 0x1D, 0x4C, (byte) left_over_pixels,
                (byte) (left_over_pixels >> 8) };

        // Check data
        if (!checkRange(left_over_pixels, 0, 65536))
            return false;

        // Transmit data
        if (!sendEqual(setLeftMargin, setLeftMargin.length))
            return false;

        return true;
    }

    public boolean setPrintAreaWidth(int width) {
        // Width is split low byte first, like the margin.
        byte[] setPrintAreaWidth = { 0x1D, 0x57, (byte) width,
                (byte) (width >> 8) };

        // Check data
        if (!checkRange(width, 0, 65536))
            return false;

        // Transmit data
        if (!sendEqual(setPrintAreaWidth, setPrintAreaWidth.length))
            return false;

        return true;
    }
    
    /**
     * Sends a fixed three-byte command; no argument changes it.
     */
    public boolean cut() {
        // Local variables
        byte[] cut = { 0x1D, 0x56, 0x00 };

        // Transmit data
        if (!sendEqual(cut, 3))
            return false;

        // Return
        return true;
    }

}
