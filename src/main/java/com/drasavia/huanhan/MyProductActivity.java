/*
 * Lists the logged-in user's products and offers one of them in exchange for another user's
 * product. On create, RequestAsync runs without an offer to load the list, using the user id from
 * the application's stored properties. Tapping a row runs RequestAsync with that product to send
 * the exchange request. That request is built from the tapped product's id and the extras "id" and
 * "userid". Both requests share the same API call and result codes, and the offer field decides
 * whether success appends to the list or returns the product with RESULT_OK.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.huanhan.adapter.MyproductAdapter;
import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhan.common.UIHelper;
import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppContext;
import com.drasavia.huanhuan.app.AppException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择我的物品去交换：extras "userid"（物主）和 "id"（想要的物品）；
 * 选中的物品提交给服务器后以RESULT_OK和extra "product"返回。
 */
public class MyProductActivity extends Activity {
	/**
	 * Base of every request: the action name and its query parameters are appended after "a=".
	 */
	private final static String URL_API = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=";
	/**
	 * Backing list shared with the adapter. It is only appended to in onPostExecute, on the main
	 * thread, followed by a notify.
	 */
	private ArrayList<Product> products = new ArrayList<Product>();
	private MyproductAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myproduct);
		((TextView) findViewById(R.id.text)).setText("选择我的物品");
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new MyproductAdapter(this, products);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The product comes from the tag on the row's username view, not from the list
				// position.
				Product product = (Product) view.findViewById(R.id.username).getTag();
				new RequestAsync(product).execute(URL_API + "applyExchange&fromgood_id=" + product.getId()
						+ "&togood_id=" + getIntent().getStringExtra("id")
						+ "&to_id=" + getIntent().getStringExtra("userid"));
			}
		});
		String userId = ((AppContext) getApplication()).getProperty("id");
		new RequestAsync(null).execute(URL_API + "getProduct&user_id=" + userId);
	}

	public void click(View v) {
		if (v.getId() == R.id.returnbtn)
			finish();
	}

	/** 没有offer时载入我的物品，否则提交该物品去交换 */
	private class RequestAsync extends AsyncTask<String, Void, Integer> {
		/**
		 * null marks the load request. A product marks the exchange request and is what gets
		 * returned on success.
		 */
		private Product offer;
		private AppException error;
		private String message = "";
		private ArrayList<Product> parsed;

		RequestAsync(Product offer) {
			this.offer = offer;
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String response = ApiClient.getproduct(params[0]);
				JSONObject json = new JSONObject(response);
				if (1 == json.getInt("result")) {
					// Only the load request parses the data array; for the exchange request,
					// result == 1 is all that is checked.
					if (offer == null)
						parsed = Product.parseSquare(new ArrayList<Product>(), response);
					return 1;
				}
				message = json.optString("message");
				return 0;
			} catch (AppException e) {
				error = e;
			} catch (JSONException e) {
				error = AppException.json(e);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (1 == result && offer == null) {
				products.addAll(parsed);
				adapter.notifyDataSetChanged();
			} else if (1 == result) {
				// Product is Serializable, so the whole offered product travels back in the result
				// intent.
				setResult(RESULT_OK, new Intent().putExtra("product", offer));
				finish();
			} else if (0 == result) {
				UIHelper.TipMessage(MyProductActivity.this, R.drawable.tips_warning, message);
			} else {
				error.makeToast(MyProductActivity.this);
			}
		}
	}
}
