/*
 * Declares a public class that has no fields, methods or constructors of its own.
 */
package com.example.gw.print.util;

public class LogUtil {
}
