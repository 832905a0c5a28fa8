/*
 * Native entry points; their library must be loaded before any call, or UnsatisfiedLinkError is
 * thrown.
 */
package com.cybelio.tqccloud.utils;

import android.content.Context;

public class JniUtils {
	public static native String getRequestString(String params);
	public static native String decodeResultString(String params, String version);
	public static native String z(Context context);
	public static native String getrlString(); 
	public static native String getrvString(); 
}
