/*
 * Thin wrappers that forward info and error lines, with the caller's tag, to Android's Log.
 */
package com.tallelio.ecam_commonfiles.comm;

import android.util.Log;

/**
 * Log helper of the comm files.
 */
public class L
{
	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}
}
