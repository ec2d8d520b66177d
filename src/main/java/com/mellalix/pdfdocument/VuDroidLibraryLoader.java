/*
 * Loads the native vudroid library, skipping the load after the first success.
 */
package com.mellalix.pdfdocument;

public class VuDroidLibraryLoader {
	private static boolean alreadyLoaded;

	public static void load() 
	{
		if (!alreadyLoaded)
		{
			System.loadLibrary("vudroid");
			alreadyLoaded = true;
		}
	}
}
