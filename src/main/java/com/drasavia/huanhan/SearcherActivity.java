/*
 * Collects a search text and a category and returns both to the caller with result code 112. The
 * category starts as the default text. It is replaced when CategoryActivity, started with request
 * code 0x71 and given the current category, returns RESULT_OK with a "category" extra.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.huanhuan.R;

/**
 * 搜索：物品名称和分类，以结果112返回。
 */
public class SearcherActivity extends Activity {
	private EditText et_search;
	private TextView tv_category;
	private String category = "全部";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		((TextView) findViewById(R.id.text)).setText("搜索");
		et_search = (EditText) findViewById(R.id.et_search);
		tv_category = (TextView) findViewById(R.id.tv_category);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		case R.id.btn_category:
			Intent intent = new Intent(this, CategoryActivity.class);
			intent.putExtra("category", category);
			startActivityForResult(intent, 0x71);
			break;
		case R.id.btn_search:
			Intent data = new Intent();
			// The search text is not checked; an empty text is returned as is, with the current
			// category.
			data.putExtra("search", et_search.getText().toString());
			data.putExtra("category", category);
			setResult(112, data);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, or a cancelled picker, keep the previous category.
		if (requestCode == 0x71 && resultCode == RESULT_OK) {
			category = data.getStringExtra("category");
			tv_category.setText(category);
		}
	}
}
