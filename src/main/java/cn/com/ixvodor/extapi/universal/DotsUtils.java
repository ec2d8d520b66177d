/*
 * Maps a printer resolution constant from the printer API to the dots-per-millimetre unit used for
 * layout, testing each known resolution in turn and returning the first match. Font-area variants
 * get the same density as their base resolution. Any value left unmatched, null included, falls
 * back to the 8-dots-per-millimetre unit.
 */
package cn.com.ixvodor.extapi.universal;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

public class DotsUtils {

	/**
	 * DPI转化为DOTS
	 * @return 每毫米点数
	 */
	public static WwCommon.DPIDots dpiConvert2Dots(ixvodorPrinterOperateAPI.PrinterDPI dpi) {
		//7点/mm
		if (dpi == ixvodorPrinterOperateAPI.PrinterDPI.DPI_180) {
			return WwCommon.DPIDots.Dots7;
		}
		//8点/mm
		if (dpi == ixvodorPrinterOperateAPI.PrinterDPI.DPI_203) {
			return WwCommon.DPIDots.Dots8;
		}
		if (dpi == ixvodorPrinterOperateAPI.PrinterDPI.DPI_203_FontArea) {
			return WwCommon.DPIDots.Dots8;
		}
		//11点/mm
		if (dpi == ixvodorPrinterOperateAPI.PrinterDPI.DPI_288) {
			return WwCommon.DPIDots.Dots11;
		}
		//12点/mm
		if (dpi == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300) {
			return WwCommon.DPIDots.Dots12;
		}
		if (dpi == ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea) {
			return WwCommon.DPIDots.Dots12;
		}
		//24点/mm
		if (dpi == ixvodorPrinterOperateAPI.PrinterDPI.DPI_600) {
			return WwCommon.DPIDots.Dots24;
		}
		//默认8点/mm
		return WwCommon.DPIDots.Dots8;
	}


}
