// Stand-in for ShareSDK's entry point: nothing to set up, sharing goes through Android's chooser.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
