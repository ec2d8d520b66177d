package com.fendario.print.Utils.Unit;

public final class DPI_203 {
    public static final int INCH = 203; /* DPI */
    public static final int CM = 80; /* dots per cm */
    public static final int MM = 8; /* dots per mm */
}
