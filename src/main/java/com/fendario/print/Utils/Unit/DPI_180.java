package com.fendario.print.Utils.Unit;

public final class DPI_180 {
    public static final int INCH = 180; /* DPI */
    public static final int CM = 70; /* dots per cm */
    public static final int MM = 7; /* dots per mm */
}
