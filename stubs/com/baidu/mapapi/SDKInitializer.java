// Stand-in for the Baidu map SDK's initializer: keeps the application context for GeoCoder.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static volatile Context appContext;

	public static void initialize(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}

	// GeoCoder reads it; null before initialize()
	public static Context getContext() {
		return appContext;
	}
}
