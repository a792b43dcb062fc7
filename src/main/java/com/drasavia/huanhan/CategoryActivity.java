/*
 * Category picker shown as a grid. A background task fetches the class names from the server and
 * puts "全部" at the front. It then highlights the entry equal to the "category" extra it was
 * started with. Tapping a cell records that position in the adapter, repaints the visible cells
 * and remembers the tapped name. The publish button hands that name back to the caller as a
 * RESULT_OK "category" extra, while the return button closes the screen without setting a result.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.drasavia.huanhan.adapter.CategoryAdapter;
import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Activity {
	private GridView gridview;
	private CategoryAdapter adapter;
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Starts as the incoming extra and is replaced by the last tapped name; this is the value
	 * returned on publish.
	 */
	private String category= "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		category = getIntent().getStringExtra("category");
		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去除listview与gridview点击后背景颜色
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the visible rows are children; the adapter keeps the choice for the rest.
				adapter.setSelectedPosition(position);
				for (int i = 0; i < parent.getChildCount(); i++) {
					View v = parent.getChildAt(i);
						// Child i sits at adapter position firstVisible + i. For example, with
						// first visible position 6, child 2 is position 8; only that child gets
						// the selected background.
						if (position == parent.getFirstVisiblePosition() + i) {
							view.setBackgroundResource(R.drawable.selector_h);
						} else
							v.setBackgroundResource(R.drawable.selector_n);
					
				}
				// Grid positions index the same list the adapter was built on, so position maps
				// straight to a category name.
				category = list.get(position);
			}
		});
		adapter = new CategoryAdapter(this, list);
		gridview.setAdapter(adapter);
		new GetAsyncTask().execute();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		case R.id.btn_publish:
			// The intent is never started; it only carries the "category" extra back to the caller
			// through setResult.
			Intent intent = new Intent(this, PublishActivity.class);
			intent.putExtra("category", category);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	private class GetAsyncTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Filled on the background thread and copied into the adapter's list only in
		 * onPostExecute, so the list the grid reads is changed on the main thread alone.
		 */
		private ArrayList<String> parsed = new ArrayList<String>();
		@Override
		protected Integer doInBackground(String... params) {
			int result = 0;
			try {
				String url = "http://www.huanhuan-server.example/app/localuser/huanhuan/api.php?m=user&a=getClasses";
				String response = ApiClient.getproduct(url);

				JSONObject json = new JSONObject(response);
				if (1 == json.getInt("result")) {
					JSONArray array = json.getJSONArray("data");
					// Putting "全部" first makes the server categories start at grid position 1.
					parsed.add("全部");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						String str = object.getString("classname");
						parsed.add(str);
					}
					result = 1;
				}
			} catch (AppException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (1 == result) {
				// The grid's list changes here, on the main thread, right before the refresh.
				list.addAll(parsed);
				// Only the first entry equal to category is preselected; with no match, the
				// adapter's selection is left as it was.
				for (int i = 0; i < list.size(); i++) {
					if (category.equals(list.get(i))) {
						adapter.setSelectedPosition(i);
						break;
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
}
