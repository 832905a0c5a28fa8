/*
 * Exposes one method to page scripts in a WebView: it reads the phone number stored in the
 * "account" preferences, wraps it in JSON and returns that JSON encrypted by
 * NetOkhttpUtils.encryptString.
 */
package com.cybelio.tqccloud.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;

public class JavaScripteObject {

	private Context context;

	public JavaScripteObject(Context context) {
		this.context = context;
	}

	/**
	 * Only annotated methods are callable from JavaScript on newer Android releases; if no phone
	 * is saved, "" is sent.
	 */
	@JavascriptInterface
	public String getEncrypt() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("phone", CommonUtils.getValueFromSP(context, "account", "telephone"));
		return NetOkhttpUtils.encryptString(jsonObject);
	}
}
