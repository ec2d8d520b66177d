package com.mellalix;

/**
 * 打印机类型：Printer_80 为 80mm 纸宽
 */
public enum PrinterType {
	Printer_80
}
