/*
 * Central entry point that picks model-specific worker and dot-array builder classes from a
 * printer name, plus shared measuring, rounding and DPI-scaling helpers. Names are lower-cased
 * with Locale.US and matched by prefix in a fixed if/else order, so a more specific prefix must be
 * tested before a shorter one it begins with, as "p70s" is nested under "p70".
 * OperatePrinterRunnable returns the job to run for a printer, while CreateDotArray turns label
 * parameters into byte-array data after scaling the label DPI to the printer DPI. Any name that
 * matches no listed prefix falls through to the Common classes. The single shared instance also
 * holds the debug-image switch read by saveDebugImage.
 */
package com.ixvodor.wewinprinter_api.printer;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Environment;

import com.ixvodor.wewinprinter_api.ixvodorPrinterByteArrayHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterBitmapHelper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 打印机管理类
 */
public class ixvodorPrinterManager {

	// P70打印机
	public static final String P70_PRINTER = "p70";
	// P70S打印机
	public static final String P70S_PRINTER = "p70s";
	// P1200打印机
	public static final String P1200_PRINTER = "p1200";
	// M1打印机
	public static final String M1_PRINTER = "m1";
	// S1打印机
	public static final String S1_PRINTER = "s1";
	// P20打印机
	public static final String P20_PRINTER = "p20";
	// P51打印机
	public static final String P51_PRINTER = "p51";
	// P31打印机
	public static final String P31_PRINTER = "p31";
	// P50打印机
	public static final String P50_PRINTER = "p50";
	// P30打印机
	public static final String P30_PRINTER = "p30";
	// CP50打印机
	public static final String CP50_PRINTER = "cp50";
	// H50打印机
	public static final String H50_PRINTER = "h50";
	// H51打印机
	public static final String H51_PRINTER = "h51";
	// D50打印机
	public static final String D50_PRINTER = "d50";
	// CS18打印机
	public static final String CS18_PRINTER = "cs18";
	// C18打印机
	public static final String C18_PRINTER = "c18";
	// PT打印机=TP60
	public static final String PT_PRINTER = "tp60";
	// PT打印机=DS60
	public static final String PT_PRINTER_NEWNAME_1 = "ds60";
	// WD打印机旧打印机名称=HS50
	public static final String WD_PRINTER = "hs50";
	// WD打印机旧打印机名称=WD
	public static final String WD_PRINTER_OLDNAME = "wd";
	// WD打印机新打印机名称=DS50
	public static final String WD_PRINTER_RENAME = "ds50";
	// WD打印机新打印机名称=DS51
	public static final String WD_PRINTER_NEWNAME_1 = "ds51";
	// WD打印机新打印机名称=ML60
	public static final String WD_PRINTER_NEWNAME_2 = "ml60";
	// WD打印机新打印机名称=WB51
	public static final String WD_PRINTER_NEWNAME_3 = "wb51";
	// 打印数据到图片的转变阀值(打印机的每个相素点等于一个字节，越接近0的字节越黑，越接近255的字节越白，黑点大于白点，打印出来图片越黑)
	public static int dotConvertValue=128;

	/**
	 * Lazily created singleton; volatile so a thread outside the lock in getInstance never sees a
	 * partly built object.
	 */
	private static volatile ixvodorPrinterManager instance;
	/**
	 * Instance state, so the switch is shared by every caller of getInstance; it defaults to off,
	 * which makes saveDebugImage a no-op.
	 */
	private boolean isSaveDebugImage = false;

	/**
	 * Private so the only way to get an instance is getInstance.
	 */
	private ixvodorPrinterManager() {

	}

	/**
	 * Double-checked locking: the unlocked check keeps later calls cheap, and the second check
	 * inside the lock stops two threads that both saw null from each creating an instance.
	 */
	public static ixvodorPrinterManager getInstance() {
		if (instance==null){
			synchronized (ixvodorPrinterManager.class){
				if (instance==null){
					instance=new ixvodorPrinterManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 获取是否保存调试图片标识
	 */
	public boolean isSaveDebugImage() {
		return isSaveDebugImage;
	}

	/**
	 * 设置是否保存调试图片
	 */
	public void setSaveDebugImage(boolean saveDebugImage) {
		this.isSaveDebugImage = saveDebugImage;
	}

	/**
	 * 保存调试图片
	 */
	public void saveDebugImage(Bitmap bitmap, String postfix) {
		// Returns at once unless setSaveDebugImage(true) was called earlier, so nothing touches
		// storage by default.
		if (!isSaveDebugImage()) {
			return;
		}
		File sdcardPath = null;
		// Uses external storage only when it is mounted; otherwise it falls back to the system
		// root directory, where the folder may not be creatable.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdcardPath = Environment.getExternalStorageDirectory();
		} else {
			sdcardPath = Environment.getRootDirectory();
		}
		if (sdcardPath != null && sdcardPath.exists()) {
			String folderPath=sdcardPath.getAbsolutePath() + "/" + "ixvodorPrinterDebug";
			File file = new File(folderPath);
			boolean isCreateOK = true;
			// mkdirs runs only when the folder is missing; if it fails the image is dropped
			// silently rather than raising an error.
			if (!file.exists()) {
				isCreateOK = file.mkdirs();
			}
			if (!isCreateOK) {
				return;
			}
			// The file name is the current time in milliseconds plus the postfix, e.g. a call with
			// "rotate" could write 1700000000000_debug_rotate.png, so two saves with the same
			// postfix in the same millisecond target the same path.
			ixvodorPrinterBitmapHelper.savePic(bitmap, file.getAbsolutePath() + "/" + new Date().getTime() + "_debug_" + postfix + ".png");
		}
	}

	/**
	 * 打印机操作线程
	 * 
	 * @param printerOperateHelper 打印机操作参数
	 */
	public Runnable OperatePrinterRunnable(ixvodorPrinterOperateHelper printerOperateHelper) {
		// Exactly one branch below assigns this; the final else makes the result non-null for any
		// non-null name, including an empty one.
		Runnable runnable=null;

		// 根据打印机型号对各自的操作放到相应的处理类中
		final String printerName = printerOperateHelper.getPrinterName().toLowerCase(Locale.US);
		// The P70S test sits inside the P70 branch because "p70s..." also starts with "p70";
		// moving it after the outer test would route P70S names to the P70 worker.
		if (printerName.startsWith(ixvodorPrinterManager.P70_PRINTER)) {
			// P70S打印机
			if (printerName.startsWith(ixvodorPrinterManager.P70S_PRINTER)) {
				// The SoftReference is dereferenced at once while the new object is still held on
				// the stack, so get() returns the object just built.
				runnable = new SoftReference<Runnable>(new OperateP70SPrinterRunnable(printerOperateHelper)).get();
			}
			// P70打印机
			else {
				runnable= new SoftReference<Runnable>(new OperateP70PrinterRunnable(printerOperateHelper)).get();
			}
		} else if (printerName.startsWith(ixvodorPrinterManager.CS18_PRINTER)) {
			runnable=new SoftReference<Runnable>(new OperateCS18PrinterRunnable(printerOperateHelper)).get();
		} else if (printerName.startsWith(ixvodorPrinterManager.C18_PRINTER)) {
			runnable=new SoftReference<Runnable>(new OperateC18PrinterRunnable(printerOperateHelper)).get();
		} else if (printerName.startsWith(ixvodorPrinterManager.PT_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.PT_PRINTER_NEWNAME_1)) {
			runnable=new SoftReference<Runnable>(new OperatePTPrinterRunnable(printerOperateHelper)).get();
		}
		else if (printerName.startsWith(ixvodorPrinterManager.WD_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_RENAME)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_OLDNAME)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_1)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_2)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_3)) {
			runnable= new SoftReference<Runnable>(new OperateWDPrinterRunnable(printerOperateHelper)).get();
		}
		else if (printerName.startsWith(ixvodorPrinterManager.P51_PRINTER)) {
			runnable= new SoftReference<Runnable>(new OperateP51PrinterRunnable(printerOperateHelper)).get();
		}
		else if (printerName.startsWith(ixvodorPrinterManager.D50_PRINTER)) {
			runnable= new SoftReference<Runnable>(new OperateD50PrinterRunnable(printerOperateHelper)).get();
		} else if (printerName.startsWith(ixvodorPrinterManager.CP50_PRINTER)) {
			runnable= new SoftReference<Runnable>(new OperateCP50PrinterRunnable(printerOperateHelper)).get();
		} else if (printerName.startsWith(ixvodorPrinterManager.P31_PRINTER)) {
			runnable= new SoftReference<Runnable>(new OperateP31PrinterRunnable(printerOperateHelper)).get();
		} else if (printerName.startsWith(ixvodorPrinterManager.H51_PRINTER)) {
			runnable= new SoftReference<Runnable>(new OperateH51PrinterRunnable(printerOperateHelper)).get();
		} else if (printerName.startsWith(ixvodorPrinterManager.P20_PRINTER)) {
			runnable= new SoftReference<Runnable>(new OperateP20PrinterRunnable(printerOperateHelper)).get();
		}else if (printerName.startsWith(ixvodorPrinterManager.S1_PRINTER)) {
			runnable= new SoftReference<Runnable>(new OperateS1PrinterRunnable(printerOperateHelper)).get();
		}else if (printerName.startsWith(ixvodorPrinterManager.M1_PRINTER)) {
			runnable= new SoftReference<Runnable>(new OperateM1PrinterRunnable(printerOperateHelper)).get();
		} else {
			runnable=  new SoftReference<Runnable>(new OperateCommonPrinterRunnable(printerOperateHelper)).get();
		}

		return runnable;
	}

	/**
	 * 获取每种打印机创建点阵数据的方法的集合
	 *
	 * @param printerOperateHelper 打印机操作参数
	 * @param printerLabelParamHelper  打印数据参数
	 */
	public ArrayList<ixvodorPrinterByteArrayHelper> CreateDotArray(ixvodorPrinterOperateHelper printerOperateHelper, ixvodorPrinterLabelParamHelper printerLabelParamHelper) {
		// Set by exactly one branch below; the result is whatever the chosen builder returns.
		ArrayList<ixvodorPrinterByteArrayHelper> xmlDataArray = null;
		final String printerName = printerOperateHelper.getPrinterName().toLowerCase(Locale.US);
		// 缩放比率
		String pDPI_inHorizontal = printerLabelParamHelper.getHorizontalDPI().toString().substring(4);
		if (pDPI_inHorizontal.contains("_")) {
			String[] dpiInHorizontals = pDPI_inHorizontal.split("_", 2);
			pDPI_inHorizontal = dpiInHorizontals[0];
		}
		// Horizontal and vertical scales are derived separately, so a label whose two DPIs differ
		// is stretched unevenly.
		float scaleDPIx = getPrinterDPIScale(printerOperateHelper.getPrinterHorizontalDPI(), Float.parseFloat(pDPI_inHorizontal));
		String pDPI_inVerticalDPI = printerLabelParamHelper.getVerticalDPI().toString().substring(4);
		if (pDPI_inVerticalDPI.contains("_")) {
			String[] dpiInVerticals = pDPI_inVerticalDPI.split("_", 2);
			pDPI_inVerticalDPI = dpiInVerticals[0];
		}
		float scaleDPIy = getPrinterDPIScale(printerOperateHelper.getPrinterVerticalDPI(), Float.parseFloat(pDPI_inVerticalDPI));
		// 根据打印机型号对各自创建点阵数据放到相应的处理类中
		if(printerName.startsWith(ixvodorPrinterManager.P70_PRINTER)) {
			// HD打印模式点阵倍数
			int fontArea_HDPrint = 108;
			// Both 300 DPI variants raise the HD multiplier from 108 to 160; every other DPI keeps
			// 108.
			if (printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300
					|| printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
				fontArea_HDPrint = 160;
			}
			if(printerName.startsWith(ixvodorPrinterManager.P70S_PRINTER)) {
				xmlDataArray =  new SoftReference<CreateP70SDotArray>(new CreateP70SDotArray()).get().getDotArrayFromPixelsForP70S(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(),printerLabelParamHelper.getLabelHeight(),
						printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy,fontArea_HDPrint);
			}else {
				// Unlike P70S, the P70 builder also receives the DDF gap value directly.
				xmlDataArray =  new SoftReference<CreateP70DotArray>(new CreateP70DotArray()).get().getXmlDataArrayFromParamsForP70(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(),printerLabelParamHelper.getLabelHeight(),
						printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy,fontArea_HDPrint,printerOperateHelper.getDdfGap());
			}
		} else if (printerName.startsWith(ixvodorPrinterManager.C18_PRINTER)) {
			// C18 passes a fixed font area of 16 with no DPI adjustment.
			xmlDataArray =  new SoftReference<CreateC18DotArray>(new CreateC18DotArray()).get().getDotArrayFromPixelsForC18(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(),printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy,16);
		} else if (printerName.startsWith(ixvodorPrinterManager.CS18_PRINTER)) {
			int fontarea = 16;
			xmlDataArray =  new SoftReference<CreateCS18DotArray>(new CreateCS18DotArray()).get().getDotArrayFromPixelsForCS18(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(),printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy,fontarea);
		} else if (printerName.startsWith(ixvodorPrinterManager.PT_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.PT_PRINTER_NEWNAME_1)) {
			// 打印机打印默认字体区域
			int fontArea = 80;
			// 300DPI时放大点阵倍数
			if (printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300
					|| printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
				// Compound assignment on an int with a float casts back to int: 80 * 1.5 gives
				// 120.
				fontArea *= 1.5f;
			}
			xmlDataArray =  new SoftReference<CreateTP60DotArray>(new CreateTP60DotArray()).get().getDotArrayFromPixelsForTP60(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(),printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy,fontArea);
		} else if (printerName.startsWith(ixvodorPrinterManager.WD_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_RENAME)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_OLDNAME)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_1)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_2)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_3)) {
			// WD-family default font area; at 300 DPI it is set to 80 outright rather than
			// multiplied.
			int fontArea = 56;
			// 300DPI时放大点阵倍数
			if (printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300
					|| printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
				fontArea = 80;
			}
			xmlDataArray =  new SoftReference<CreateWDDotArray>(new CreateWDDotArray()).get().getDotArrayFromPixelsForWD(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(),
					printerLabelParamHelper.getLabelHeight(), printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy, fontArea);
		}else if (printerName.startsWith(ixvodorPrinterManager.P51_PRINTER)) {
			int fontArea = 72;
			boolean backFeedFlag = false;
			// Back-feed is turned on for any gap value of zero or more, so only a negative gap
			// disables it.
			if (printerOperateHelper.getDdfGap() >= 0) {
				backFeedFlag = true;
			}
			xmlDataArray =  new SoftReference<CreateP51DotArray>(new CreateP51DotArray()).get().getDotArrayFromPixelsForP51(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(),printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy,fontArea,backFeedFlag);
		}else if (printerName.startsWith(ixvodorPrinterManager.D50_PRINTER)) {
			int fontArea = 48;
			// 300DPI时放大点阵倍数
			if (printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300
					|| printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
				// 48 * 1.5 truncates to exactly 72 at 300 DPI.
				fontArea *= 1.5f;
			}
			boolean backFeedFlag = false;
			if (printerOperateHelper.getDdfGap() >= 0) {
				backFeedFlag = true;
			}
			xmlDataArray =  new SoftReference<CreateD50DotArray>(new CreateD50DotArray()).get().getDotArrayFromPixelsForD50(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(),printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy,fontArea,backFeedFlag);
		} else if (printerName.startsWith(ixvodorPrinterManager.CP50_PRINTER)) {
			int fontarea = 84;
			xmlDataArray = new SoftReference<CreateCP50DotArray>(new CreateCP50DotArray()).get().getDotArrayFromPixelsForCP50(printerLabelParamHelper, printerLabelParamHelper.getLabelWidth(), printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy, fontarea);
		}else if (printerName.startsWith(ixvodorPrinterManager.P31_PRINTER)) {
			int fontarea = 36;
			xmlDataArray = new SoftReference<CreateP31DotArray>(new CreateP31DotArray()).get().getDotArrayFromPixelsForP31(printerLabelParamHelper, printerLabelParamHelper.getLabelWidth(), printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy, fontarea);
		} else if (printerName.startsWith(ixvodorPrinterManager.H51_PRINTER)) {
			int fontarea = 72;
			boolean isGapMode = false;
			// Same gap rule as back-feed elsewhere, passed to the H51 builder as its gap-mode
			// flag.
			if (printerOperateHelper.getDdfGap() >= 0) {
				isGapMode = true;
			}
			xmlDataArray = new SoftReference<CreateH51DotArray>(new CreateH51DotArray()).get().getDotArrayFromPixelsForH51(printerLabelParamHelper, printerLabelParamHelper.getLabelWidth(), printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy, fontarea,isGapMode);
		} else if (printerName.startsWith(ixvodorPrinterManager.P20_PRINTER)) {
			int fontarea = 16;
			xmlDataArray = new SoftReference<CreateP20DotArray>(new CreateP20DotArray()).get().getDotArrayFromPixelsForP20(printerLabelParamHelper, printerLabelParamHelper.getLabelWidth(), printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy, fontarea);
		} else if (printerName.startsWith(ixvodorPrinterManager.S1_PRINTER)) {
			// S1 uses the largest fixed font area here, 228, with no DPI adjustment.
			int fontarea = 228;
			xmlDataArray = new SoftReference<CreateS1DotArray>(new CreateS1DotArray()).get().getDotArrayFromPixelsForS1(printerLabelParamHelper, printerLabelParamHelper.getLabelWidth(), printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy, fontarea);
		} else if (printerName.startsWith(ixvodorPrinterManager.M1_PRINTER)) {
			int fontarea = 12;
			xmlDataArray = new SoftReference<CreateM1DotArray>(new CreateM1DotArray()).get().getDotArrayFromPixelsForM1(printerLabelParamHelper, printerLabelParamHelper.getLabelWidth(), printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy, fontarea);
		} else {
			// 打印机打印默认字体区域
			int fontArea = 48;
			// 300DPI时放大点阵倍数
			if (printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300
					|| printerOperateHelper.getPrinterHorizontalDPI() == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
				// Same 300 DPI scaling as D50: 48 becomes 72.
				fontArea *= 1.5f;
			}
			// P30不回退走纸
			boolean backFeedFlag = false;
			// P30 names never get back-feed, whatever the gap value; all other names reaching this
			// branch follow the gap rule.
			if (!printerName.toLowerCase(Locale.US).startsWith(ixvodorPrinterManager.P30_PRINTER)) {
				if (printerOperateHelper.getDdfGap() >= 0) {
					backFeedFlag = true;
				}
			}
			xmlDataArray =  new SoftReference<CreateCommonDotArray>(new CreateCommonDotArray()).get().getDotArrayFromPixelsForCommon(printerLabelParamHelper,printerLabelParamHelper.getLabelWidth(), printerLabelParamHelper.getLabelHeight(),
					printerOperateHelper.getPrintDirect(), scaleDPIx, scaleDPIy,fontArea,backFeedFlag);
		}
		// Requests a collection after building, since the builders may create large temporary
		// pixel data; the JVM is free to ignore the request.
		System.gc();
		return xmlDataArray;
	}

	/**
	 * 启动升级固件线程
	 * 
	 * @param operateHelper 打印机操作参数
	 * @param buffer        升级固件字节数据
	 * @param listener      升级固件事件
	 */
	public void OperatePrinterFirmware(final ixvodorPrinterOperateHelper operateHelper,byte[] buffer,final ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface listener) {
		// The update runs on its own thread, so this method returns before the firmware transfer
		// ends.
		final Thread updateFirmwareThread=new ixvodorPrinterUpdateFirmware(operateHelper,buffer,listener);
		updateFirmwareThread.start();
		// A second thread waits for the update thread, so callers are not blocked while the flags
		// are still reset afterwards.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					// If this wait is interrupted, the exception is only printed and the flags
					// below are cleared at once, even though the update may still be running.
					updateFirmwareThread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 设置固件升级标识
				operateHelper.setUpdatingFirmware(false);
				// 设置暂停打印机连接状态标识
				operateHelper.setPausedCheckConnection(false);
				System.out.println("======>升级固件结束...");
			}
		}).start();
	}

	/**
	 * 是否为新协议的打印机
	 */
	public static boolean IsNewProtocolPrinter(String printerName) {
		// The parameter is reassigned to its lower-case form, so matching ignores case; a null
		// name throws here.
		printerName=printerName.toLowerCase(Locale.US);
		// P70, P70S, P30, P50 and H50 names are not in this list and return false, while H51 and
		// P31 do count as new-protocol.
		if (printerName.startsWith(ixvodorPrinterManager.C18_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.CS18_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.PT_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.PT_PRINTER_NEWNAME_1)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_RENAME)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_OLDNAME)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_1)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_2)
				|| printerName.startsWith(ixvodorPrinterManager.WD_PRINTER_NEWNAME_3)
				|| printerName.startsWith(ixvodorPrinterManager.P51_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.D50_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.CP50_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.P31_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.H51_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.P20_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.S1_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.M1_PRINTER)
       ){
			return true;
		}
		return false;
	}

	/**
	 * 是否为H50打印机 H50,H51
	 */
	public static boolean IsH50SeriesPrinter(String printerName) {
		// Prefix match only, so any name beginning "h50" or "h51" counts, e.g. "h51x".
		printerName=printerName.toLowerCase(Locale.US);
		if(printerName.startsWith(ixvodorPrinterManager.H50_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.H51_PRINTER)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为P30打印机，(包括P30,P31，P20)
	 * 
	 * @param printerName 打印机名称
	 */
	public static boolean IsP30SeriesPrinter(String printerName) {
		printerName=printerName.toLowerCase(Locale.US);
		// P31 and P20 are grouped with P30 here, although CreateDotArray gives them builders of
		// their own.
		if(printerName.startsWith(ixvodorPrinterManager.P30_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.P31_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.P20_PRINTER)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否为P30打印机使用VD标签，(包括P30,P31，P20)
	 * 
	 * @param printerName 打印机名称
	 */
	public static boolean IsDDFAndP30SeriesPrinter(String printerName,String strCurrLabelName) {
		printerName=printerName.toLowerCase(Locale.US);
		if(printerName.startsWith(ixvodorPrinterManager.P30_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.P31_PRINTER)
				|| printerName.startsWith(ixvodorPrinterManager.P20_PRINTER)) {
			// The label name is only lower-cased, and so only has to be non-null, when the printer
			// is in the P30 series.
			strCurrLabelName=strCurrLabelName.toLowerCase(Locale.US);
			// Label prefixes "vd", "wd" and "ljd" match case-insensitively; any other label, or
			// any other printer, returns false.
			if(strCurrLabelName.startsWith("vd")
					|| strCurrLabelName.startsWith("wd")
					|| strCurrLabelName.startsWith("ljd"))
			return true;
		}
		return false;
	}

	/**
	 * 按指定小数位数四舍五入
	 * @param x 
	 * @param y 小数点后几位
	 */
	public float MathFloat(float x, int y) {
		// 注意BigDecimal构造函数的参数一定要是String，否则会有浮点误差
		return Float.parseFloat(new BigDecimal(x + "").setScale(y, BigDecimal.ROUND_HALF_UP).toString());
	}

	/**
	 * 四舍五入取整
	 * @param x
	 */
	public int MathFloat(float x) {
		// 注意BigDecimal构造函数的参数一定要是String，否则会有浮点误差
		return (int) Integer.parseInt(new BigDecimal(x + "").setScale(0, BigDecimal.ROUND_HALF_UP).toString());
	}

	/**
	 * 根据Paint获取文字宽度和高度，斜体时按倾斜方向加宽
	 * @param strText 需处理的文字
	 * @param perCharacter 为true时按字符逐个处理（字符间距*字符数，最大字符宽度），否则按文字整体处理
	 * @param paint 笔刷
	 */
	public static float[] getPaintMeasureTextSize(String strText, boolean perCharacter, Paint paint) {
		// Index 0 and index 1 swap meaning by mode: per-character mode puts the stacked line
		// height in index 0 and the widest glyph in index 1, whole-text mode puts the width first
		// and the line height second.
		float measureText[] = new float[2];
		float tempMeasureText = 0;
		// A null paint is replaced by a default Paint, so callers get measurements at the default
		// text size rather than an exception.
		if (paint == null) {
			paint = new Paint();
		}
		// Any non-zero horizontal skew, left or right, is treated as italic.
		boolean italic = paint.getTextSkewX() != 0; 
		if (perCharacter) {
			// Keeps the widest single glyph, since a vertical column is as wide as its widest
			// character.
			for (char c : strText.toCharArray()){
			    tempMeasureText = Math.max(paint.measureText(String.valueOf(c)), tempMeasureText);
			}

			// Column height is line spacing times character count, e.g. three characters at a
			// spacing of 20 give 60; an empty string gives 0 for both entries.
			measureText[0] = (float) ((paint.getFontSpacing()) * (strText.toCharArray().length));
			measureText[1] = tempMeasureText;
	
			if (italic) {
				// Widens the column by the widest glyph times tan of the absolute skew, so the
				// slant is counted whichever way it leans.
				measureText[1] = (float) (measureText[1] + (tempMeasureText * Math.tan(Math.abs(paint.getTextSkewX()))));
			}
		}  
		else {
			measureText[0] = paint.measureText(strText);
			measureText[1] = paint.getFontSpacing();
			if (italic) {
				// Widens the text by line height times tan of the absolute skew, so a slanted top
				// edge stays inside the measured box.
				measureText[0] = (float) (measureText[0] + (measureText[1] * Math.tan(Math.abs(paint.getTextSkewX()))));
			}
		}
		return measureText;
	}

	/**
	 * 根据Paint获取单个文字高度和宽度
	 * @param ch 需处理的文字
	 * @param isWidth true:宽度优先处理 false:高度优先处理 
	 * @param paint 笔刷
	 */
	public static float[] getPaintMeasureFontSize(char ch, boolean isWidth, Paint paint) {
		// Returns spacing then glyph width when isWidth is true and the reverse otherwise, so
		// callers read index 0 as the dimension along the text direction.
		float measureText[] = new float[2];

		if (paint == null) {
			paint = new Paint();
		}

		if (isWidth) {
			measureText[0] = (float) (paint.getFontSpacing());
			measureText[1] = (float) (paint.measureText(String.valueOf(ch)));
		} else {
			measureText[0] = (float) (paint.measureText(String.valueOf(ch)));
			measureText[1] = (float) (paint.getFontSpacing());
		}

		return measureText;
	}

	/**
	 * 获取打印机DPI缩放比率，即打印图片缩放到打印机打印DPI
	 * @param printerDPI 打印机打印的DPI
	 * @param pImageDPI 图片的DPI
	 * @return 缩放比率
	 */
	private float getPrinterDPIScale(ixvodorPrinterOperateAPI.PrinterDPI printerDPI, float pImageDPI) {
		// Result is printer DPI divided by image DPI, e.g. a 203 DPI printer with a 300 DPI label
		// gives 203/300, about 0.677, and a 300 DPI printer with a 300 DPI label gives 1.
		float scaleDPI = 1;
		if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_203 || printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_203_FontArea) {
			scaleDPI = (float) 203 / pImageDPI;
		} else {
			// For any printer DPI not tested below, the scale ends up as 1 when the image DPI is
			// non-zero; an image DPI of zero gives NaN or infinity across all the branches.
			scaleDPI = (float) pImageDPI / pImageDPI;
		}
		// These later independent ifs override the value set above; each DPI matches at most one
		// of them.
		if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_180) {
			// The 180 DPI setting scales by 178 over the image DPI, not by 180.
			scaleDPI = (float) 178 / pImageDPI;
		}
		if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_288) {
			scaleDPI = (float) 288 / pImageDPI;
		}
		if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300 || printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
			scaleDPI = (float) 300 / pImageDPI;
		}
		if (printerDPI == ixvodorPrinterOperateAPI.PrinterDPI.DPI_600) {
			scaleDPI = (float) 600 / pImageDPI;
		}
		return scaleDPI;
	}
}
