/*
 * Static Android helpers: one resolves a Context to its application-level Context, and one checks
 * whether a string contains only digits and dots.
 */
package com.ixvodor.wewinprinter_utils;

import android.app.Application;
import android.content.Context;

import java.util.regex.Pattern;

public class ixvodorPrinterCommonUtil {

	/**
     * 说明：获取应用上下文
     * @param pContext
     */
	public static Context getApplicationContext(Context pContext)
	{
		try 
		{
			if (pContext == null) 
			{
				return null;
			}
			else if (pContext instanceof Application) 
			{
				// An Application is returned as is, any other Context is asked for its application
				// context, and an exception there yields null.
				return pContext;
			}
			else 
			{
				return pContext.getApplicationContext();
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		return null;
    }

	/**
	 * 检查字符串是否数字字符串
	 * @param value 被检查的字符串，为空时返回false
	 * @return 是否有效的字符串
	 */
	public static boolean isNumeric(String value)
	{
		if(value==null||value.equals(""))
		{
			return false;
		}
		char[] value_arr=value.toCharArray();
		for (char v:value_arr) {
			// Characters are matched one at a time, so "1.2.3" and "..." both pass.
			if(!Pattern.compile("[0-9.]*").matcher(new StringBuilder().append(v).toString()).matches()){
				return false;
			}
		}
		return true;
	}
}
