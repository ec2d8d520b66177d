/*
 * Produces control bytes for a dot-matrix printer through the inherited pipe. Positions, line
 * spacing and mark offsets arrive as doubles and are converted to device units by multiplying with
 * fixed scale factors. setLocation combines a vertical feed with a horizontal position and runs
 * before positioned text, barcodes and bitmaps. Bitmaps are scaled vertically, turned into two
 * byte rows per 16-pixel band and sent with small feeds between them. Most single commands go
 * through the inherited Print_Send, while multi-part output uses sendEqual.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.Transmission.Pipe;

public final class ESCPOS_9Pin extends Print{
	   
        /**
         * Scale factors: x is used by setAHP, X by setRHP and Y by vertical feeds and line
         * spacing. Example: a column of 2.0 becomes 168 units in setAHP and 336 in setRHP.
         */
        private static int X=168; 
        private static int Y=144; 
        private static int x=84;
    
	public ESCPOS_9Pin(Pipe out) {
		super(out);
	}

	/***
	 * 设定打印位置：先纵向进纸，再设定水平位置
	 */
	public boolean setLocation(double column, double dot) {
		
		// The vertical feed goes first, then the horizontal position, so the position applies to
		// the line reached after feeding.
		if(!advancePosition(dot))return false;

		if(!setAHP(column))return false;
		
		return true;
	}
	/*垂直预留位置*/
	private boolean advancePosition(int row) {
		// Splits the feed into 255-unit commands plus a remainder. Example: 600 gives two commands
		// of 255 and one of 90; a row below 255 sends a single command.
		byte[] ct ={0x1B,0x4A,(byte)0xFF};
		
		if(row>=255){
			
			int times=0;
			
			times=row/255;
			
			for(int i=0;i<times;i++)
			if(!sendEqual(ct, 3)) return false;
		}
		
		ct =new byte[]{0x1B,0x4A,(byte)(row%255)};
				
		return sendEqual(ct, 3);
	}
	
	public boolean advancePosition(double dot) {
		// dot * Y is truncated to whole units; example 1.5 gives 216.
		return advancePosition((int) (dot*Y));
	}
	
	/*水平预留位置*/
	private boolean setAHP(int column)
	{
		// Two-byte position, low byte first; example 300 gives 44, 1.
		byte[] ct ={0x1B,0x24,(byte)(column%256),(byte)(column/256)};
		
		return Print_Send(ct);
	}
	
	/*水平预留位置*/
	public boolean setAHP(double column)
	{
		return setAHP((int)(column*x));
	}
	
	/*水平预留位置*/
	private boolean setRHP(int column)
	{
		// Sent as low and high bytes, so a negative offset keeps its two's-complement bytes.
		byte[] ct ={0x1B,0x5C,(byte)column,(byte)(column>>8)};
		
		return Print_Send(ct);
	}
	
	/*水平预留位置*/
	public boolean setRHP(double column)
	{
		return setRHP((int)(column*X));
	}
	
	/* 设置CODE128 码制 */
	public boolean printCode128(double column, double dot,
			int density /* 密度，单位大小 */, int highth /* 高度 */,
			boolean isShowText,
			String src) {

		if(!setLocation(column, dot))return false;

		return printCode128(density, highth, isShowText, src);
	}

	/* 设置CODE128 码制 */
	public boolean printCode128(int x, //密度，单位大小
			int y, //高度
			boolean isShowText,
			String src) {
		
		/*赋值*/
		if (x < 2 || x > 5 || y < 1 || y > 9 ||src==null||src.equals("")||src.length()>232||src.length()<1)return false;
		
		// n is 3 when the text is shown under the bars and 1 otherwise.
		int n=isShowText?3:1;
		
		byte[] cc = cCException(src);
		
		int m=137;
		
		// All-digit text of even length uses 138, all other text 137. Example: "123456" gives 138,
		// while "12345" and "AB12" give 137.
		if(src.matches("[0-9]+"))
		{   
			if(src.length()%2==0) m=138;
		}else 
			m=137;
		
		// The length byte counts the data plus the m byte that ends the header.
		byte[] n1 ={0x1c,0x50,8,(byte)x,(byte)y,(byte)n,(byte) (cc.length+1),(byte) m};
		// Both parts are always sent
		return sendEqual(n1, n1.length)&sendEqual(cc, cc.length);
	}
	
	/* 字体加粗 */
	public boolean setFontBold(boolean bold) {
		byte[] n1;

		if (bold) {
			n1 = new byte[] { (byte) 0x1B, (byte) 0x45, (byte) 0x01 };
		} else {
			n1 = new byte[] { (byte) 0x1B, (byte) 0x45, (byte) 0x00 };
		}

		return Print_Send(n1);
	}

	/* 字体斜体 */
	public boolean setFontItalic(boolean italic) {
		byte[] n1;

		if (italic) {
			n1 = new byte[] { (byte) 0x1B, (byte) 0x34 };
		} else {
			n1 = new byte[] { (byte) 0x1B, (byte) 0x35 };
		}

		return Print_Send(n1);
	}

	/* 打印后回车 */
	public boolean carriageReturn() {
		byte[] n1 = new byte[] { 0x0d };

		return Print_Send(n1);
	}

	/* 打印后换行 */
	public boolean lineFeed() {
		byte[] n1 = new byte[] { 0x0a };

		return Print_Send(n1);
	}
	
	/* 打印图片，位图*/
	public boolean printBitmap(Bitmap srcbmp,double column, double dot) {
		Matrix matrix = new Matrix();
		
		// Height shrinks to about 0.8571 of the original while width stays; example 700 rows
		// become about 600.
		matrix.setScale(1, 0.8571f);
	
		Bitmap tbm=Bitmap.createBitmap(srcbmp, 0, 0, srcbmp.getWidth(), srcbmp.getHeight(), matrix, true);
		
		return printBitmapBayer(tbm,column,dot);
	}

	/* 打印图片，位图*/
	private boolean printBitmapBayer(Bitmap bitmap,double column, double dot) {

		byte[]  tBits;
		
		if(!advancePosition(dot))return false;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int band=0;
		
		byte[] top_byte =new byte[width];
		byte[] bottom_byte =new byte[width];
		
		int next_byte=0;
		
		// The header carries the column count low byte first, and each data row sent after it is
		// exactly width bytes.
		byte[] setGraphDataCMD =new byte[]{0x1B,0x2A,0x01,(byte)(width%256),(byte)(width/256)};
		
		byte[] img=new byte[]{0x1B,0x4A,0x0F};
		
		byte[] snd_fur=new byte[]{0x1B,0x4A,0x01};
		
		byte[] snd_end=new byte[]{0xD};
		
		// Each pass covers 16 image rows. Every column yields two bytes: the first from the even
		// rows, the second from the odd rows. They print as two passes separated by a one-unit
		// feed, and a 0x0F feed ends the band.
		for(band=0;band<height;band+=16)
		{   
			next_byte=0;
			
			for(int j=0;j<width;j++)
			{   
				tBits=calculateChar_9pin(bitmap, j, band);
								
				top_byte[next_byte]=tBits[0];
				
				bottom_byte[next_byte]=tBits[1];
				
				next_byte++;
			}
			
			// The position is reset before each pass so both halves start at the same column.
			setAHP(column);
			
			sendEqual(setGraphDataCMD, 5);
			
			//发送第一行
			sendEqual(top_byte,width);
			//回车
			sendEqual(snd_end,snd_end.length);
			sendEqual(snd_fur,3);
			
			setAHP(column);
			
			sendEqual(setGraphDataCMD, 5);
			
			//发送第二行
			sendEqual(bottom_byte,width);
		    //回车
			sendEqual(snd_end,snd_end.length);
			// Only the result of the last command is checked
			if(!sendEqual(img,3))return false;
		}
	
		return true;
	}
	
	
    /**
     * Reads 16 rows of column j starting at row, alternating them between tbyte[0] and tbyte[1],
     * each filled from bit 7 down to 0. Example: row 0 puts rows 0, 2, ..., 14 into tbyte[0] and
     * rows 1, 3, ..., 15 into tbyte[1]; rows at or past the height add 0.
     */
    private byte[] calculateChar_9pin(Bitmap tbitmap , int j, int row)
    {
	    // Local variables	
	    /** Index and temporal variables. */
	    byte[] tbyte;
	    int temporalja;
	    int count;
	    
	    tbyte = new byte[] { 0x00, 0x00 };
	    count = tbitmap.getHeight(); // Stores performance

	    /* The second printer heads prints the odd row bytes. */
	    for (temporalja = 7; temporalja >= 0;)
	    { // Proper data tab form: left->right
		    // The first printer head prints the even row bytes
		    temporalja--;
		    // temporalja is decremented before use, so the shift temporalja + 1 runs from 7 down
		    // to 0 and the loop ends after eight passes.
		    tbyte[0] += (row >= count ? (byte)0x00 : isPrintPoint(tbitmap.getPixel(j,row))) << (temporalja + 1);
		    row++;
		    tbyte[1] += (row >= count ? (byte)0x00 : isPrintPoint(tbitmap.getPixel(j,row))) << (temporalja + 1);
		    row++;
	    }

	    return tbyte;
    }
    
    /**
     * Same brightness rule as in ESCPOS, against the inherited Gray threshold.
     */
    private byte isPrintPoint(int pixel) {
		return ((int) (((pixel & 0x00FF0000) >> 16) * 0.3 + ((pixel & 0x0000FF00) >> 8) * 0.59 + (pixel & 0x000000FF) * 0.11) < Gray) ? (byte) 1
				: 0;
	}

	public boolean printText(String src) {
		byte[] n1 = cCException(src);

		return sendEqual(n1, n1.length);
	}
    
	/* 打印文本 */
	public boolean printText(String src, double column, double dot) {
		// The text is sent even when positioning fails; the non-short-circuit & still returns
		// false in that case.
		boolean flag = setLocation(column, dot);

		return printText(src) & flag;
	}
	
	/* 设置行间距,基于Y换算单位 */
	public boolean setLineSpacing(double dot) {
		// dot * Y is split into a /255 and a %255 byte, followed by 0x0d. Example: dot 2 gives
		// 288, so the bytes are 1 and 33.
		byte[] n1 = new byte[] { (byte) 0x1B, (byte) 0x5A,
				(byte) (dot * Y / 255), (byte) ((dot * Y) % 255), (byte) 0x0d };

		return Print_Send(n1);
	}

	/* 设置对齐 */
	public boolean setAlign(int align) {
		// A 0x0d goes ahead of the alignment command in the same array.
		byte[] n1 = new byte[] { (byte) 0x0d, (byte) 0x1B, (byte) 0x61,
				(byte) align };

		return Print_Send(n1);
	}

	/* 换行多行 */
	public boolean advanceLine(int line) {
		byte[] n1 = new byte[] { 0x1b, (byte) 0x64, (byte) line };

		return Print_Send(n1);
	}

	/* 切刀控制 */
	public boolean enableCutter(boolean cutter) {
		byte[] n1;

		if (cutter) {
			n1 = new byte[] { 0x27 };
		} else {
			n1 = new byte[] { 0x22 };
		}

		return Print_Send(n1);
	}

	/* 切纸 */
	public boolean cutPaper(int flag)
	{
		byte[] n1 = new byte[] { (byte) 0x1B, 0x00 };

		// Flag 0 selects 0x6D; any other value, negative ones included, selects 0x69.
		if (flag == 0) {
			n1[1] = (byte) 0x6D;
		} else {
			n1[1] = (byte) 0x69;
		}

		return Print_Send(n1);
	}

	/*
	 * 多倍打字
	 */
	public boolean setMultipleFont(boolean width, boolean height) {
		// Width sets 0x20 in the first mode byte and 0x04 in the second; height ORs in 0x10 and
		// 0x08, so both flags give 0x30 and 0x0C.
		byte[] n1 = new byte[] { 0x1C, 0x26, 0x1B, 0x21, 0x00, 0x1C, 0x21, 0x00 };
		if (width) 
		{
			n1[4] = 0x20;
			n1[7] = 0x04;
		}
		
		if (height) 
		{
			n1[4] |= 0x10;
			n1[7] |= 0x08;
		}

		return Print_Send(n1);
	}

	/*
	 * 标记
	 */
	public boolean feedBlackMarkPosition() {
		byte[] n1 = new byte[] { 0x0c };

		return Print_Send(n1);
	}

	/*
	 * 标记开关
	 */
	public boolean enableBlackMark(boolean mark) {
		byte[] n1;

		if (mark) {
			n1 = new byte[] { 0x1b, 0x04 };
		} else {
			n1 = new byte[] { 0x1b, 0x05 };
		}

		return Print_Send(n1);
	}

	/*
	 * 标记偏移，偏移量按 144 单位换算，低字节在前
	 */

	public boolean setBlackMarkOffset(int offset, double offsetWidth) {
		byte[] n1;

		// offsetWidth is scaled by 144 and sent low byte first; example 0.5 gives 72, 0. offset
		// itself is sent as a single byte.
		int k = (int) (offsetWidth * 144);

		n1 = new byte[] { (byte) 0x1D, (byte) 0x28, (byte) 0x46, (byte) 0x04,
				(byte) 0x00, (byte) offset, (byte) 0x00, (byte) (k % 256),
				(byte) (k / 256) };

		return Print_Send(n1);
	}

	/*
	 * 打印机定位
	 */
	public boolean feedPrintPosition() {
		byte[] n1 = new byte[] { 0x0d };

		return Print_Send(n1);
	}

	/*
	 * 水平位置
	 */
	public boolean setHPosition(int position) {
		byte[] n1 = new byte[] { 0x00 };

		return Print_Send(n1);
	}
	
	/*
	 * 打印颜色
	 */
	public boolean setPrintColor(byte color) {
		// Local variables
		byte[] setPrintColor = new byte[] { 0x1B, 0x72, 0x00 };

		

		// Only 48 or 49 are sent; any other value returns false with nothing written.
		if (checkRange(color, 48, 49)) {
			setPrintColor[2] = (byte) color;

			// Transmit data
			if (!sendEqual(setPrintColor, setPrintColor.length))
				return false;

			// Return
			return true;
		} else
			return false;
	}
}
