package com.cybelio.tqccloud.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.b.a.m;

public class JavaScripteObject {

	private Context context;

	public JavaScripteObject(Context context) {
		this.context = context;
	}

	@JavascriptInterface
	public String getEncrypt() {
		m jsonObject = new m();
		jsonObject.a("phone", CommonUtils.getValueFromSP(context, "account", "telephone"));
		return NetOkhttpUtils.encryptString(jsonObject);
	}
}
