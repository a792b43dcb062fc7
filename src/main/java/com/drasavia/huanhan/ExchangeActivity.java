/*
 * Detail screen for one product, whose id arrives in the "id" extra. onCreate makes the photo
 * pager square and then starts GetDataAsync, which fetches the product detail, parses it into list
 * and takes the first entry as product. It then fills the text views, the page dots, the photo
 * pager and the avatar. The exchange button branches on that product: already traded, not loaded,
 * a "user_id" extra equal to the stored "id" property, logged in, or not logged in. The
 * matching-id case asks for confirmation and then runs ExchangeAsync with the "my_id" extra and
 * the product's id and owner. On success ExchangeAsync returns result code 105 to the caller and
 * closes. The talk button opens a chat with the product's username for logged-in users.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.drasavia.huanhan.adapter.PhotoPager;
import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhan.common.UIHelper;
import com.drasavia.huanhan.widget.CircleImageView;
import com.drasavia.huanhan.widget.LoadingDialog;
import com.drasavia.huanhan.widget.PhotoViewPage;
import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppContext;
import com.drasavia.huanhuan.app.AppException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends Activity {
	private TextView tv_username;
	private TextView tv_time;
	private TextView tv_title;
	private TextView tv_address;
	private TextView tv_content;
	private TextView tv_huan;
	private TextView tv_talk;
	private ImageView iv_exchange;
	private CircleImageView iv_userphoto;
	private PhotoViewPage pp;
	/**
	 * Read from the "id" extra in initView and appended to the detail request in onCreate.
	 */
	private String id;// product_id
	/**
	 * Stays null until GetDataAsync succeeds with at least one product, which is why both buttons
	 * check it.
	 */
	private Product product = null;
	private ArrayList<Product> list;
	
	private ArrayList<String> photolist;
	private PhotoPager padapter;
	/**
	 * Read from the "my_id" extra; sent as fromgood_id when an exchange is submitted.
	 */
	private String fromgood_id ; 
	/**
	 * Eight dot views, v_dot0 to v_dot7, indexed by pager page; they are shown only for as many
	 * photos as are loaded, up to eight.
	 */
	private List<View> dots;
	private AppContext ac;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		ac = (AppContext) getApplication();
		initView();
		list = new ArrayList<Product>();
		// The listener is attached before any data loads; pages exist only once GetDataAsync sets
		// the adapter.
		pp.setOnPageChangeListener(new MyPageChangeListener());

		new GetDataAsync().execute("http://www.huanhuan-server.example/app/localuser/huanhuan/api.php?m=user&a=getProductDetail&product_id=" + id);
	}
	
	private void initView(){
		id = getIntent().getStringExtra("id");
		fromgood_id = getIntent().getStringExtra("my_id");
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_time = (TextView) findViewById(R.id.tv_time);
		pp = (PhotoViewPage)findViewById(R.id.iv_photo);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width=dm.widthPixels;
		RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) pp.getLayoutParams(); 
		// Setting the pager height to the screen width makes it square, for example 1080 by 1080
		// pixels on a 1080-pixel-wide screen.
		linearParams.height = width;
		pp.setLayoutParams(linearParams);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_huan = (TextView) findViewById(R.id.btn_huan);
		iv_exchange = (ImageView) findViewById(R.id.iv_exchange);

		iv_userphoto = (CircleImageView) findViewById(R.id.iv_userphoto);
		tv_talk = (TextView) findViewById(R.id.btn_talk);
		
		dots = new ArrayList<View>();
		dots.add(this.findViewById(R.id.v_dot0));
		dots.add(this.findViewById(R.id.v_dot1));
		dots.add(this.findViewById(R.id.v_dot2));
		dots.add(this.findViewById(R.id.v_dot3));
		dots.add(this.findViewById(R.id.v_dot4));
		dots.add(this.findViewById(R.id.v_dot5));
		dots.add(this.findViewById(R.id.v_dot6));
		dots.add(this.findViewById(R.id.v_dot7));
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		case R.id.btn_huan:
			//我要交换
			if(product != null && product.getStatus().equals("1")){
				//物品已成交
				UIHelper.TipMessage(this, R.drawable.tips_warning, "亲,该物品已成交,无法交换了");
			}else if(product == null){
				UIHelper.TipMessage(this, R.drawable.tips_warning, "数据获取失败");
			}else if( getIntent().getStringExtra("user_id").equals(ac.getProperty("id"))){
				exchange();
			}else if(ac.isLogin()){
				Intent intent = new Intent(ExchangeActivity.this, MyProductActivity.class);
				// 111 is passed both as an extra and as the request code; onActivityResult here
				// only calls super.
				intent.putExtra("request", 111);
				intent.putExtra("userid", product.getUser_id());
				intent.putExtra("id", product.getId());
				startActivityForResult(intent, 111);
			}else {
				UIHelper.showLogin(this);
			}
			break;
		case R.id.btn_talk:
			if(ac.isLogin()){
				if(product == null){
					UIHelper.TipMessage(this, R.drawable.tips_warning, "数据获取失败");
					break;
				}
				startActivity(new Intent(this, ChatActivity.class).putExtra("userId", product.getUsername()));
				}else {
					UIHelper.showLogin(this);
				}
			break;
		default:
			break;
		}
	}
	
	private void exchange(){
		new AlertDialog.Builder(this).setMessage("你是否提交交换")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// fromgood_id comes from the "my_id" extra, while togood_id and to_id come
						// from the loaded product, which is non-null on this path.
						new ExchangeAsync().execute("http://www.huanhuan-server.example/app/localuser/huanhuan/api.php?m=user&a=exchangeProduct&fromgood_id=" + fromgood_id + 
								"&togood_id=" + product.getId() + "&to_id=" + product.getUser_id());
					}
				}).create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}
	
	/**
	 * Uses the same codes as the other tasks: 1 means the server accepted, 0 means it refused with
	 * an optional message, and -1 means an exception, with error set.
	 */
	private class ExchangeAsync extends AsyncTask<String, Void, Integer> {
		private LoadingDialog dialog;
		private AppException error;
		private String message = "";
		public ExchangeAsync() {
			dialog = new LoadingDialog(ExchangeActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = 0;
			try {
				String response = ApiClient.getproduct(params[0]);
				JSONObject json = new JSONObject(response);
				if (1 == json.getInt("result")) {
					result = 1;
				}else {
					if(!json.isNull("message")){
						message = json.getString("message");
					}
				} 
			} catch (AppException e) {
				e.printStackTrace();
				error = e;
				result = -1;
			} catch (JSONException e) {
				e.printStackTrace();
				error = AppException.json(e);
				result = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (1 == result) {
				UIHelper.TipMessage(ExchangeActivity.this, R.drawable.tips_smile, "交换成功");
				// Result code 105 tells the activity that started this one for a result that the
				// exchange succeeded.
				setResult(105);
				finish();
				
			} else if (result == 0){
				UIHelper.TipMessage(ExchangeActivity.this, R.drawable.tips_warning, message);
			}else {
				error.makeToast(ExchangeActivity.this);
			}
		}
	}

	private class GetDataAsync extends AsyncTask<String, Void, Integer> {
		private LoadingDialog dialog;
		public GetDataAsync() {
			dialog = new LoadingDialog(ExchangeActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = 0;
			try {
				// 请求数据
				String response = ApiClient.getproduct(params[0]);
				JSONObject json = new JSONObject(response);
				if (1 == json.getInt("result")) {
					result = 1;
					// result is set to 1 before parsing, so a JSONException thrown inside
					// parseSquare still ends as -1 through the catch block.
					list = Product.parseSquare(list, response);
				}
			} catch (AppException e) {
				result = -1;
				e.printStackTrace();
			} catch (JSONException e) {
				result = -1;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Nothing is displayed unless the request succeeded and parsing produced at least one
			// product; otherwise product stays null.
			if (1 == result && list.size() > 0) {
				product = list.get(0);
				// The chat button is hidden when the product's username equals the logged-in
				// "username" property.
				if (product.getUsername().equals(ac.getProperty("username"))) {// 自己的物品不显示聊天按钮
					findViewById(R.id.btn_talk).setVisibility(View.INVISIBLE);
				}
				// The nickname is shown when present; an empty nickname falls back to the
				// username.
				if (product.getNickname().equals("")) {
					tv_username.setText(product.getUsername());
				} else {
					tv_username.setText(product.getNickname());
				}
				tv_title.setText(product.getTitle());
				tv_address.setText(product.getCity() +product.getCellname());

				photolist = product.getPic();
				// The number of visible dots is the photo count capped at 8. For example, 3 photos
				// show dots 0 to 2, and 12 photos show all eight.
				int num = 8;
				if(photolist.size()<8) num = photolist.size();
				for(int i = 0; i<num;i++){
					dots.get(i).setVisibility(View.VISIBLE);
				}
				padapter = new PhotoPager(ExchangeActivity.this, photolist);
				pp.setAdapter(padapter);
				
				tv_time.setText(product.getCreate_time());
				tv_content.setText(product.getDisc());
				// Status "1" marks the product as traded; the same check blocks the exchange
				// button in click.
				if (product.getStatus().equals("1")) {
					tv_huan.setText("已成交");
					iv_exchange.setVisibility(View.VISIBLE);
				}else{
					tv_huan.setText("我要换");
					iv_exchange.setVisibility(View.INVISIBLE);
				}
				// The avatar path from the product is relative, so it is prefixed with the server
				// base before loading.
				ImageLoader.getInstance().displayImage("http://www.huanhuan-server.example/app/localuser/huanhuan/" + product.getPhoto(), iv_userphoto);
			}
		}
	}
	
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener{
		/**
		 * Starts at 0 to match the pager's first page; each selection resets the previous dot and
		 * focuses the new one.
		 */
		private int oldPosition = 0;
		@Override
		public void onPageScrollStateChanged(int state) {
			
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
			
		}

		@Override
		public void onPageSelected(int position) {
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}
		
	}

}
