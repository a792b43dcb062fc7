/*
 * Displays the help page bundled in the app's assets in a WebView with JavaScript enabled; the
 * return button closes the screen.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.drasavia.huanhuan.R;

public class HelpHtmlActivtiy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html);
		WebView wView = (WebView) findViewById(R.id.wv_help);
		wView.getSettings().setJavaScriptEnabled(true);
		wView.loadUrl("file:///android_asset/html/user_help.html");
		 
	}
	/**
	 * Only the return button is handled; clicks from any other view do nothing.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		}
	}
}
