/*
 * Debug logging under the tag "GameCenter", silent until logMode is set to true.
 */
package com.cybelio.tqccloud.utils;

import android.util.Log;

public class Logger {
	private static final String tag = "GameCenter";
	public static boolean logMode = false;
	public static void d(String content) {
		if (logMode) {
			Log.d(tag, content);
		}
	}
}
