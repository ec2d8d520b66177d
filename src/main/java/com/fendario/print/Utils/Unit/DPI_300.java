package com.fendario.print.Utils.Unit;

public final class DPI_300 {
    public static final int INCH = 300; /* DPI */
    public static final int CM = 118; /* dots per cm */
    public static final int MM = 12; /* dots per mm */
}
