/*
 * Settings screen with a help page and logout. Logout clears the stored login info through the
 * application context and finishes with result code 109.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.AppContext;

/**
 * 设置：帮助和退出登录（结果109）。
 */
public class SettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.text)).setText("设置");
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		case R.id.btn_help:
			startActivity(new Intent(this, HelpHtmlActivtiy.class));
			break;
		case R.id.btn_logout:
			((AppContext) getApplication()).cleanLoginInfo();
			setResult(109);
			finish();
			break;
		default:
			break;
		}
	}
}
