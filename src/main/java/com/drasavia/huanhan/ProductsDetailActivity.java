/*
 * Shows one product's detail screen: a header with the owner, a square photo pager with up to
 * eight page dots and text fields, above a list that switches between exchange offers and
 * comments. onCreate takes the Product passed in the intent, builds the views in initView, then
 * GetDataAsync fetches the product again by id. Only when that succeeds does initData fill the
 * header, create both adapters and start CommentsAsync. Tab taps swap the list adapter and the
 * type field, which the row click listener reads. Offers, edits and exchange results come back
 * through onActivityResult by request code, either updating the shown product or reloading it.
 */
package com.drasavia.huanhan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.drasavia.huanhan.adapter.CommentsAdapter;
import com.drasavia.huanhan.adapter.MyproductAdapter;
import com.drasavia.huanhan.adapter.PhotoPager;
import com.drasavia.huanhan.bean.Comment;
import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhan.common.UIHelper;
import com.drasavia.huanhan.widget.LoadingDialog;
import com.drasavia.huanhan.widget.PhotoViewPage;
import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppContext;
import com.drasavia.huanhuan.app.AppException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsDetailActivity extends Activity implements View.OnClickListener{

	private LinearLayout iv_return;
	private AppContext ac;
	private ListView listView;
	private LinearLayout ll_include;
	private TextView btn_comment,tv_exchange,tv_pinglun,tv_huan;
	private EditText et_content;
	/**
	 * Selected tab: 0 lists exchange offers, 1 lists comments; set by the tab clicks and read by
	 * the row click listener.
	 */
	private int type=0;
	private ArrayList<Product> products;
	private ArrayList<Comment> comments;
	private CommentsAdapter cadapter;
	private MyproductAdapter eadapter;
	View view;
	private ImageView iv_userphoto,iv_exchange,iv_set;
	private TextView tv_username,tv_time,tv_title,tv_content,tv_address,tv_talk;
	private PhotoViewPage pp;
	private PhotoPager padapter;
	Product product;
	private List<View> dots ;
	private ArrayList<String> photolist;
	/**
	 * purl loads the first page of five comments and is reused after a comment is posted; both
	 * URLs are built in initData with page fixed at 1.
	 */
	private String purl,curl;
	
	private int page = 1;
	private boolean isExchange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		ac=(AppContext) getApplication();
		// The passed product is needed here only for its id; GetDataAsync replaces it with the
		// server copy before initData reads any other field.
		product=(Product) getIntent().getSerializableExtra("product");
		initView();
		new GetDataAsync().execute(new String[]{"http://api.example/app/localuser/huanhuan/api.php?m=user&a=getProductDetail&product_id="+product.getId()});
	}
	
	/**
	 * Runs after each successful detail load, so it must follow initView. It rebuilds both
	 * adapters, the pager adapter and the listeners each time, which is how a reload after editing
	 * refreshes the whole screen.
	 */
	private void initData() {
		photolist=product.getPic();
		
		int index;
		// Only eight dot views exist, so at most eight are shown: 3 photos show dots 0-2, 12
		// photos show dots 0-7. The rest are hidden, as after an edit with fewer photos.
		if (photolist.size()<8) {
			index=photolist.size();
		}else {
			index=8;
		}
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setVisibility(i < index ? View.VISIBLE : View.GONE);
		}
		
		// The caller's type extra picks the starting tab; it is not stored in type, which stays 0
		// until a tab is tapped.
		int temp_t=getIntent().getIntExtra("type",0);
		products=product.getFrom();
		comments=new ArrayList<Comment>();
		
		cadapter=new CommentsAdapter(ProductsDetailActivity.this, comments);
		eadapter=new MyproductAdapter(ProductsDetailActivity.this, products);
		
		padapter = new PhotoPager(ProductsDetailActivity.this, photolist);
		pp.setAdapter(padapter);
		pp.setOnPageChangeListener(new MyPageChangeListener());
		
		if (temp_t==0) {//exchange
			selectedTab(temp_t);
			// Position 0 is the header, so selecting 1 scrolls the first row to the top.
			listView.setAdapter(eadapter);
			listView.setSelection(1);
		}else{//comments
			selectedTab(temp_t);
			listView.setAdapter(cadapter);
			listView.setSelection(1);
		}
		
		
		
		// An empty nickname falls back to the login name.
		if (product.getNickname().equals("")) {
			tv_username.setText(product.getUsername());
		}else {
			tv_username.setText(product.getNickname());
		}
		tv_time.setText(product.getCreate_time());
		ImageLoader.getInstance().displayImage("http://api.example/app/localuser/huanhuan/"+ product.getPhoto(), iv_userphoto);
		tv_title.setText(product.getTitle());
		tv_content.setText(product.getDisc());
		// Status "1" marks the product as already exchanged: the edit button hides, the exchange
		// button gets the sold label and the badge shows. The login checks below run later and can
		// still reveal iv_set for an owner with no offers.
		if(product.getStatus().equals("1")){
			iv_set.setVisibility(View.INVISIBLE);
			tv_huan.setText("已成交");
			iv_exchange.setVisibility(View.VISIBLE);
		}else {
			iv_exchange.setVisibility(View.INVISIBLE);
		}
		tv_address.setText(product.getCity()+product.getCellname());
		
		
		purl="http://api.example/app/localuser/huanhuan/api.php?m=user&a=getComments&page="+page+"&product_id="+product.getId()+"&per_page=5";
		
		curl="http://api.example/app/localuser/huanhuan/api.php?m=user&a=getExchangeList&page="+page+"&product_id="+product.getId()+"&per_page=5";
		new CommentsAsync().execute(new String[]{purl});
		
		// Owners see the edit button only while no offer exists, and get no exchange or chat
		// button. Other logged-in users get the exchange button, and guests get neither.
		if (ac.isLogin()) {
			if (product.getUser_id().equals(ac.getProperty("id"))) {
				tv_huan.setVisibility(View.GONE);
				if (product.getFrom().size()>0) {
					iv_set.setVisibility(View.INVISIBLE);
				}else {
					iv_set.setVisibility(View.VISIBLE);
				}
				tv_talk.setVisibility(View.INVISIBLE);
			}else {
				tv_huan.setVisibility(View.VISIBLE);
				iv_set.setVisibility(View.INVISIBLE);
			}
		}else {
			tv_huan.setVisibility(View.GONE);
			iv_set.setVisibility(View.INVISIBLE);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Position 0 is the header added in initView.
				if (position==0) {
					return;
				}
				// Only the exchange tab reacts. The offered Product is read from the tag on the
				// row's username view, and rows without one are ignored. Request 104 returns to
				// onActivityResult, where result 105 marks this product sold.
				switch (type) {
				case 0:
					TextView textView = (TextView) view.findViewById(R.id.username);
					Product mProduct = (Product) textView.getTag();
					if (mProduct!=null) {
						Intent intent = new Intent(ProductsDetailActivity.this, ExchangeActivity.class);
						intent.putExtra("id", mProduct.getId());
						intent.putExtra("my_id", product.getId());
						intent.putExtra("user_id", product.getUser_id());
						startActivityForResult(intent,104);
					}
					break;
				}
			}
		});
	}

	private void initView() {
		// Inflated without a parent and added as a list header, so the photo pager and details
		// scroll together with the offers or comments below them.
		view=LayoutInflater.from(ProductsDetailActivity.this).inflate(R.layout.head_product_detail, null);
		listView = (ListView) findViewById(R.id.listviewproduct);
		listView.addHeaderView(view);
		iv_userphoto=(ImageView) view.findViewById(R.id.iv_userphoto);
		tv_username=(TextView) view.findViewById(R.id.tv_username);
		tv_time=(TextView) view.findViewById(R.id.tv_time);
		pp=(PhotoViewPage) view.findViewById(R.id.iv_photo);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// square pager: height follows the screen width
		int	mScreenHeight = dm.widthPixels;
		
		// The cast assumes the pager's parent in the header layout is a RelativeLayout.
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams)pp.getLayoutParams();
		linearParams.height = mScreenHeight;
		pp.setLayoutParams(linearParams);  
		tv_title=(TextView) view.findViewById(R.id.tv_title);
		tv_content=(TextView) view.findViewById(R.id.tv_content);
		tv_address=(TextView) view.findViewById(R.id.tv_address);
		tv_exchange=(TextView) view.findViewById(R.id.tv_exchange);
		tv_pinglun=(TextView) view.findViewById(R.id.tv_pinglun);
		tv_huan=(TextView) view.findViewById(R.id.btn_huan);
		
		iv_exchange=(ImageView) view.findViewById(R.id.iv_exchange);
		tv_talk=(TextView) view.findViewById(R.id.btn_talk);
		
		// The eight dots are fixed in the layout; initData and the page listener index into this
		// list, so its order must match the page order.
		dots = new ArrayList<View>();
		dots.add(view.findViewById(R.id.v_dot0));
		dots.add(view.findViewById(R.id.v_dot1));
		dots.add(view.findViewById(R.id.v_dot2));
		dots.add(view.findViewById(R.id.v_dot3));
		dots.add(view.findViewById(R.id.v_dot4));
		dots.add(view.findViewById(R.id.v_dot5));
		dots.add(view.findViewById(R.id.v_dot6));
		dots.add(view.findViewById(R.id.v_dot7));
		
		// These three are found through the activity rather than the header view.
		iv_return=(LinearLayout) findViewById(R.id.returnbtn);
		ll_include=(LinearLayout) findViewById(R.id.tab_recommend);
		btn_comment=(TextView) ll_include.findViewById(R.id.send_btn);
		et_content=(EditText) ll_include.findViewById(R.id.input_txt);
		iv_set=(ImageView) findViewById(R.id.reset);
		
		btn_comment.setOnClickListener(this);
		tv_exchange.setOnClickListener(this);
		tv_pinglun.setOnClickListener(this);
		tv_huan.setOnClickListener(this);
		iv_return.setOnClickListener(this);
		iv_set.setOnClickListener(this);
		tv_talk.setOnClickListener(this);
		
		
	}
	/**
	 * Index 0 selects the exchange tab and hides the comment input bar; any other value selects
	 * comments and shows it.
	 */
	private void selectedTab(int index){
		switch (index) {
		case 0:
			tv_exchange.setSelected(true);
			tv_pinglun.setSelected(false);
			ll_include.setVisibility(View.GONE);
			break;
		default:
			tv_pinglun.setSelected(true);
			tv_exchange.setSelected(false);
			ll_include.setVisibility(View.VISIBLE);
			break;
		}
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.returnbtn:
			finish();
			break;
		case R.id.btn_huan:
			// Exchange is refused for a sold product. Otherwise a logged-in user picks one of
			// their own products in MyProductActivity, which returns it under request 101.
			if(product.getStatus().equals("1")){
				UIHelper.TipMessage(ProductsDetailActivity.this, R.drawable.tips_smile, "亲,该物品已成交,不能交换了");
			}else {
				if (ac.isLogin()) {
					Intent intent = new Intent(ProductsDetailActivity.this, MyProductActivity.class);
					intent.putExtra("request", 101);
					intent.putExtra("userid", product.getUser_id());//被交换人ID
					intent.putExtra("id", product.getId());//被交换产品
					startActivityForResult(intent,101);
				}else {
					UIHelper.showLogin(ProductsDetailActivity.this);
				}
			}
			break;
		case R.id.btn_talk:
			if (ac.isLogin()) {
				Intent intent = new Intent(ProductsDetailActivity.this,ChatActivity.class);
				// The chat partner is identified by the owner's username.
				intent.putExtra("userId",product.getUsername());
				startActivity(intent);
			}else {
				UIHelper.showLogin(ProductsDetailActivity.this);
			}
			
			break;
		case R.id.reset:
			// Editing passes the whole product; result 110 on request 106 triggers a fresh detail
			// load.
			Intent intent = new Intent(ProductsDetailActivity.this, PublishActivity.class);
			Bundle mBundle = new Bundle();  
			mBundle.putSerializable("product", product);  
			intent.putExtras(mBundle);  
			startActivityForResult(intent, 106);
			break;
		case R.id.tv_exchange:
			type=0;
			// Switching tabs swaps the adapter on the same list, which keeps the header, then
			// scrolls to the first row.
			listView.setAdapter(eadapter);
			listView.setSelection(1);
			selectedTab(type);
			
			break;
		case R.id.tv_pinglun:
			type=1;
			listView.setAdapter(cadapter);
			listView.setSelection(1);
			selectedTab(type);
			
			break;
		case R.id.send_btn:
			if (!ac.isLogin()) {
				UIHelper.showLogin(ProductsDetailActivity.this);
				break;
			}
			String comment = et_content.getText().toString();
			if (TextUtils.isEmpty(comment)) {
				UIHelper.TipMessage(ProductsDetailActivity.this, R.drawable.tips_warning, "内容不能为空");
				break;
			}
			try {
				// UTF-8 is a charset every Java platform must support, so the catch only satisfies
				// the checked exception. Encoding keeps spaces and non-ASCII text intact inside
				// the query string.
				comment = URLEncoder.encode(comment,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				break;
			}
			String url="http://api.example/app/localuser/huanhuan/api.php?m=user&a=addComment&disc="+comment+"&product_id="+product.getId();
			new AddCommentAsync().execute(new String[]{url});
			// The input is cleared as soon as the request starts, before its result is known.
			et_content.setText("");
			break;

		default:
			break;
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
    	// On a press, the keyboard is hidden when the touch lands outside the focused EditText,
    	// then the event is dispatched normally. Other actions go straight to the window and fall
    	// back to onTouchEvent when nothing consumes them.
    	boolean ret = false;  
        if (ev.getAction()==MotionEvent.ACTION_DOWN) {  
            View view = getCurrentFocus();  
            if (isShouldHideInput(view, ev)) {  
                InputMethodManager imm = (InputMethodManager)  
                        getSystemService(Context.INPUT_METHOD_SERVICE);  
                if (imm != null) {  
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
                }  
            }  
            ret = super.dispatchTouchEvent(ev);  
        } else {  
            ret = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);  
        }  
        return ret; 
	}
	public boolean isShouldHideInput(View v, MotionEvent event) {  
        // Returns true only for a focused EditText touched outside its rectangle. Example: an
        // input at left 0, top 1500, 1080 wide and 120 high keeps the keyboard for a touch at y
        // 1550 and hides it for y 800. The comparisons are strict, so a touch exactly on an edge
        // counts as outside.
        if (v != null && (v instanceof EditText)) {  
            int[] leftTop = { 0, 0 };  
            v.getLocationInWindow(leftTop);  
            int left = leftTop[0];
            int top = leftTop[1];  
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event  
                    .getY() > top && event.getY() < bottom) {  
                // 保留点击EditText的事件  
                return false;  
            } else {  
                return true;  
            }  
        }  
        return false;  
    }  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match those started in onClick and the row click: 106 edit, 104 exchange
		// detail, 101 offering one's own product.
		if (requestCode==106) {//发布交换
			if (resultCode==110) {
				new GetDataAsync().execute(new String[]{"http://api.example/app/localuser/huanhuan/api.php?m=user&a=getProductDetail&product_id="+product.getId()});
			}
		}else if (requestCode==104) {//交换细节
			if (resultCode == 105) {
				iv_set.setVisibility(View.INVISIBLE);
				// Marks the product sold locally, so a later exchange tap is refused without a
				// reload.
				product.setStatus("1");
				isExchange = true;
			}
		}else if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				// The chosen product is appended to product.getFrom(), the list eadapter was built
				// from in initData, and the adapter is then told to redraw.
				Product product2 = (Product) data.getSerializableExtra("product");
				product.getFrom().add(product2);
				eadapter.notifyDataSetChanged();
				isExchange = true;
			}
		}
	}
	
	
	
	
	/**
	 * Loads the product detail while a loading dialog shows. Returns 1 for a result flag of 1, 0
	 * for any other flag and -1 on request or JSON errors.
	 */
	private class GetDataAsync extends AsyncTask<String, Void, Integer>{
		private ArrayList<Product> list;
		private LoadingDialog dialog = new LoadingDialog(ProductsDetailActivity.this);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String result = ApiClient.getproduct(params[0]);
				JSONObject object = new JSONObject(result);
				int result_flag = object.getInt("result");
				if (1==result_flag) {
					list = new ArrayList<Product>();
					// Only the first parsed product is used, in onPostExecute.
					list = Product.parseSquare(list,result);
					return 1;
				}
				return 0;
			} catch (AppException e) {
				e.printStackTrace();
				return -1;
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// list is set only on the success path, and && checks its size only when result is 1.
			// On failure or an empty list initData is not called, and the screen keeps whatever it
			// showed before.
			if (1==result&&list.size()>0) {
				product=list.get(0);
				initData();
			}
		}
	}
	
	/**
	 * Posts a comment through the same request helper; its return value is always null and goes
	 * unused.
	 */
	private class AddCommentAsync extends AsyncTask<String, Void, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String result = ApiClient.getproduct(params[0]);
				JSONObject object = new JSONObject(result);
				int result_flag = object.getInt("result");
				// On success comments are reloaded from purl in place of the list, so the new
				// comment appears; failures are only logged.
				if (1==result_flag) {
					new CommentsAsync().execute(new String[]{purl});
				}
				
			} catch (AppException e) {
				e.printStackTrace();
				
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
		
	}
	
	
	/**
	 * Fetches the comment page at the given URL and parses it into a new list off the UI thread;
	 * the shared comments list is changed only in onPostExecute.
	 */
	private class CommentsAsync extends AsyncTask<String, Void, Integer>{
		private ArrayList<Comment> parsed;

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String result = ApiClient.getproduct(params[0]);
				JSONObject object = new JSONObject(result);
				int result_flag = object.getInt("result");
				if (1==result_flag) {
					parsed=Comment.parse(result,new ArrayList<Comment>());
					return 1;
				}
				
				return 0;
			} catch (AppException e) {
				e.printStackTrace();
				return -1;
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (1==result) {
				// Contents are replaced in place instead of reassigning the field, because
				// cadapter was given this list object in initData. A failed load leaves the old
				// comments shown.
				comments.clear();
				comments.addAll(parsed);
				int size = comments.size();
				// Scrolls past the header only when there is a comment to show.
				if (size!=0) {
					listView.setSelection(1);
				}
				cadapter.notifyDataSetChanged();
			}
			
		}
	}
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		
		 /**
		  * Starts at 0 for the first page. It only ever holds a clamped index, so it always names
		  * a valid dot.
		  */
		 private int oldPosition = 0;
		@Override
		public void onPageSelected(int position) {
			// Pages after the eighth keep the last dot focused.
			position = Math.min(position, dots.size() - 1);
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
            dots.get(position).setBackgroundResource(R.drawable.dot_focused);
            oldPosition = position;

		}

		/**
		 * Scroll progress is not used; only page selection moves the focused dot.
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		
	}
}
