/*
 * Drives the app's main screen, which switches between a square of everyone's products and a list
 * of the user's own products, each loaded from the server five items at a time. Each list has its
 * own base query string, page counter, load mode (lv_state/lv_statem) and a list tag: 1 means
 * another page may exist, 2 means a page is loading, 3 means the list is complete. Scroll
 * handlers, pull-to-refresh, the sort sheet, the first location fix and results from child screens
 * all set these fields and then start a background task. That task's onPostExecute merges the page
 * and sets the tag for the next scroll.
 */
package com.drasavia.huanhan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.drasavia.huanhan.adapter.MyproductAdapter;
import com.drasavia.huanhan.adapter.ProductsAdapter;
import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhan.bean.User;
import com.drasavia.huanhan.common.StringUtils;
import com.drasavia.huanhan.common.UIHelper;
import com.drasavia.huanhan.widget.ActionSheet;
import com.drasavia.huanhan.widget.PullToRefreshListView;
import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppContext;
import com.drasavia.huanhuan.app.AppException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the product adapter's exchange callback and as the listener for the sort action
 * sheet, so set() and the ActionSheet callbacks below arrive here.
 */
public class MainActivity extends FragmentActivity implements ProductsAdapter.ExchangeInteface,ActionSheet.ActionSheetListener  {
	private View lv_footerm;
	private View lv_footers;
	private TextView tv_mores;
	private TextView tv_morem;
	private ProgressBar pb_morem;
	private ProgressBar pb_mores;
	
	private AppContext context;
	private TextView tv_title;
	private ImageView iv_setting;
	private LinearLayout ll_square;
	private LinearLayout ll_huan;
	private LinearLayout ll_me;
	private LinearLayout ll_squarelv;
	private LinearLayout ll_melv;
	private PullToRefreshListView lv_square;
	private ListView lv_me;

	/**
	 * SQUARE (0) and ME (2) are the only values stored in type; they match the cases in
	 * selected().
	 */
	private int SQUARE = 0;
	public MyLocationListenner myListener = new MyLocationListenner();
	LocationClient mLocClient;
	private ArrayList<Product> products;
	private ArrayList<Product> myproducts;
	private ProductsAdapter squareadapter;
	private MyproductAdapter madapter;
	private int ME = 2;
	
	/**
	 * lv_state governs the square list and lv_statem governs my list; GetProductAsync and
	 * GetMyProductAsync read them when their responses arrive.
	 */
	private int lv_state;//1加载更多，5刷新
	private int lv_statem;//1加载更多，5刷新
	
	/**
	 * spage and mpage count the pages loaded so far; with five items per page, a full list holds
	 * page*5 items.
	 */
	private int spage = 1;
	private int mpage = 1;
	/**
	 * urls and urlm hold the query without paging; every request appends "&page=" and
	 * "&per_page=5" to them.
	 */
	private String urls = "";
	private String urlm = "";
	
	private TextView tv_username;
	private TextView tv_desc;
	private ImageView iv_photo;
	/**
	 * Set by set() before MyProductActivity opens, so that onActivityResult knows which square
	 * product the chosen item belongs to.
	 */
	private int tempposition = -1;//选择的产品在数据队列中的索引
	/**
	 * Stays false until my list has been requested once; onResume uses it so that only one initial
	 * load of my list starts, and result 109 clears it to allow a reload.
	 */
	private boolean isFresh = false;	//是否刷新我的页面
	private int type = 0;//类型
	private BDLocation mylocation;
	/**
	 * The header row for my list, inflated in initView; it holds the user's photo, name and
	 * description.
	 */
	private View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		initListView();
		initData();
	}
	private void initListView(){
		// The header goes in before setAdapter, and it becomes position 0 of lv_me, which is why
		// the click handler ignores position 0.
		lv_me.addHeaderView(view);
		products = new ArrayList<Product>();
		myproducts = new ArrayList<Product>();
		
		squareadapter = new ProductsAdapter(this, products, this);
		madapter = new MyproductAdapter(this, myproducts);
		
		lv_square.setAdapter(squareadapter);
		lv_me.setAdapter(madapter);
		//设置头部
		 LinearLayout ll_head = (LinearLayout) view.findViewById(R.id.ll_head);
		  
		 /** 获取屏幕的宽度和高度 **/ 
	        DisplayMetrics dm = new DisplayMetrics(); 
	        // The header height is two thirds of the screen width; for example, a 1080 px wide
	        // screen gives a 720 px header.
	        getWindowManager().getDefaultDisplay().getMetrics(dm);   
	        int width = dm.widthPixels; 
		 LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ll_head.getLayoutParams();  
	     linearParams.height = width*2/3;  
	     ll_head.setLayoutParams(linearParams);
		
		lv_me.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts only when the list already has items and the footer row is the
				// last visible row.
				if(!myproducts.isEmpty()){
					boolean scrollEnd = false;
					try{
						// getPositionForView can fail when the footer is not attached; the
						// exception is swallowed and scrollEnd stays false.
						if(view.getPositionForView(lv_footerm)==view.getLastVisiblePosition())
							scrollEnd = true;
					}catch(Exception e){
						
					}
					
					// Tag 1 is set only after a response filled a full page, so a scroll while
					// loading (2) or after the last page (3) starts no request.
					int lvDataState = StringUtils.toInt(lv_me.getTag());
					
					if(scrollEnd && lvDataState == 1){
						lv_me.setTag(2);
						tv_morem.setText(R.string.load_ing);
						pb_morem.setVisibility(View.VISIBLE);
						lv_footerm.setVisibility(View.VISIBLE);
						// The page number goes up before the request; the response then compares
						// the list size with mpage*5 to decide whether more pages remain.
						mpage+=1;
						lv_statem = 1;
						new GetMyProductAsync().execute(urlm+"&page="+mpage+"&per_page="+5);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		// Besides paging, this handler forwards scroll events so that the pull-to-refresh list can
		// track its header state.
		lv_square.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//让下拉刷新列表跟踪滚动状态
				lv_square.onScrollStateChanged(view,scrollState);
				if(!products.isEmpty()){
					boolean scrollEnd = false;
					try{
						if(view.getPositionForView(lv_footers)==view.getLastVisiblePosition())
							scrollEnd = true;
					}catch(Exception e){
						
					}
					
					int lvDataState = StringUtils.toInt(lv_square.getTag());
					
					if(scrollEnd && lvDataState == 1){
						lv_square.setTag(2);
						tv_mores.setText(R.string.load_ing);
						pb_mores.setVisibility(View.VISIBLE);
						lv_footers.setVisibility(View.VISIBLE);
						spage+=1;
						lv_state = 1;
						new GetProductAsync().execute(urls+"&page="+spage+"&per_page="+5);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				lv_square.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		// This call registers a handler with the same body; the list keeps this one as its scroll
		// listener.
		lv_square.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//让下拉刷新列表跟踪滚动状态
				lv_square.onScrollStateChanged(view,scrollState);
				if(!products.isEmpty()){
					boolean scrollEnd = false;
					try{
						if(view.getPositionForView(lv_footers)==view.getLastVisiblePosition())
							scrollEnd = true;
					}catch(Exception e){
						
					}
					
					int lvDataState = StringUtils.toInt(lv_square.getTag());
					
					if(scrollEnd && lvDataState == 1){
						lv_square.setTag(2);
						tv_mores.setText(R.string.load_ing);
						pb_mores.setVisibility(View.VISIBLE);
						lv_footers.setVisibility(View.VISIBLE);
						spage+=1;
						lv_state = 1;
						new GetProductAsync().execute(urls+"&page="+spage+"&per_page="+5);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				lv_square.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		
		// A pull resets paging to page 1 in refresh mode, so the response replaces the square list
		// instead of appending to it.
		lv_square.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				spage=1;
				lv_state = 5;
				new GetProductAsync().execute(urls+"&page="+spage+"&per_page="+5);
			}
			
		});
		
		lv_square.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lv_footers)
					return;
				
				// Each square row stores its Product as the tag of its zantext view; rows without
				// a tag open nothing.
				TextView tv = (TextView) view.findViewById(R.id.zantext);
		    	Product product = (Product)tv.getTag();	
		    	if(product != null)
		    		UIHelper.showProductDetail(MainActivity.this, product,0);
			}
		});
		lv_me.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lv_footerm)
					return;
				
				// In my list the Product is taken from the tag of the row's username view.
				TextView tv = (TextView) view.findViewById(R.id.username);
		    	Product product = (Product)tv.getTag();	
		    	if(product != null)
		    		UIHelper.showProductDetail(MainActivity.this, product,0);
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();

		// The first resume with a logged-in user loads page one of that user's products; a
		// logged-out user is sent back to the square.
		if(!isFresh && context.isLogin()){
			lv_statem = 5;
			urlm = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&user_id="+context.getProperty("id");
			new GetMyProductAsync().execute(urlm+"&page="+mpage+"&per_page="+5);
			isFresh = true;
		}else if(!context.isLogin()){
			selected(SQUARE);
			selectSquare();
		}
		
		// Refreshes the header from stored properties on every resume, so changes made on other
		// screens show up; an empty nickname falls back to the username.
		if(context.isLogin()){
			String photo = context.getProperty("photo");
			String nickname = context.getProperty("nickname");
			if(!"".equals(photo))
				ImageLoader.getInstance().displayImage("http://www.exchange.example/app/localuser/huanhuan/"+photo, iv_photo);
			if(!"".equals(nickname))
				tv_username.setText(nickname);
			else
				tv_username.setText(context.getProperty("username"));
		}
	}
	
	@Override
	protected void onDestroy() {
		// The listener stops the client at the first fix; this covers closing before one.
		mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * Runs after initView and initListView, and context is first assigned here; onResume relies on
	 * it being set.
	 */
	private void initData(){
		context = (AppContext)getApplication();
		lv_footerm.setVisibility(View.INVISIBLE);
		
		// Location starts with GPS enabled, bd09ll coordinates and a 1000 ms scan span;
		// MyLocationListenner stops the client after the first fix it gets.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 是否打开gps进行定位
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		// Fills the header from the saved login info; an empty nickname shows the username, and an
		// empty photo path loads no image.
		if(context.isLogin()){
			User user = context.getLoginInfo();
			if("".equals(user.getNickname()))
				tv_username.setText(user.getUsername());
			else
				tv_username.setText(user.getNickname());
			
	        if(!"".equals(user.getPhoto()))
				ImageLoader.getInstance().displayImage("http://www.exchange.example/app/localuser/huanhuan/"+user.getPhoto(), iv_photo);
		}
	}
	
	private void initView(){
		// Inflated with no parent, so the views are detached until initListView adds them as
		// header and footer rows.
		view = LayoutInflater.from(this).inflate(R.layout.header_info_view, null);
		tv_username = (TextView) view.findViewById(R.id.username);
		tv_desc = (TextView) view.findViewById(R.id.desc);
		iv_photo = (ImageView) view.findViewById(R.id.iv_userphoto);
		
		ll_squarelv = (LinearLayout) findViewById(R.id.ll_square);
		ll_melv = (LinearLayout) findViewById(R.id.ll_me);
		ll_square = (LinearLayout) findViewById(R.id.squareLayout);
		ll_huan = (LinearLayout) findViewById(R.id.huanLayout);
		ll_me = (LinearLayout) findViewById(R.id.meLayout);
		lv_footers = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lv_footerm = getLayoutInflater().inflate(
				R.layout.listview_footer1, null);
		lv_square = (PullToRefreshListView) findViewById(R.id.squarelistview);
		lv_me = (ListView) findViewById(R.id.melistview);
		tv_mores = (TextView) lv_footers.findViewById(R.id.listview_foot_more);
		tv_morem = (TextView) lv_footerm.findViewById(R.id.listview_foot_more);
		pb_mores = (ProgressBar) lv_footers.findViewById(R.id.listview_foot_progress);
		pb_morem = (ProgressBar) lv_footerm.findViewById(R.id.listview_foot_progress);
		tv_title =(TextView) findViewById(R.id.text);
		iv_setting =(ImageView) findViewById(R.id.img);
		// Each list gets its own footer, and the scroll handlers compare positions against that
		// footer to detect the end of the list.
		lv_me.addFooterView(lv_footerm);
		lv_square.addFooterView(lv_footers);
		// The square tab is selected at start, which sets type to SQUARE.
		selected(SQUARE);
		selectSquare();
	}

	/**
	 * Handles clicks for the title-bar and tab views by id; the message and img buttons act
	 * differently depending on which tab type marks as current.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.message:
			// On the square tab this button opens the sort sheet; on my tab it opens the chat
			// activity.
			if(type == SQUARE){//处于交换广场的初始状态
				setTheme(R.style.ActionSheetStyleIOS7);
				showActionSheet();
			}else{
				startActivity(new Intent(this, com.easemob.chatuidemo.activity.MainActivity.class));
			}
			break;
		// Search and settings both use request code 100, and onActivityResult tells them apart by
		// result code.
		case R.id.img:
			if(type == SQUARE){
				Intent searchintent = new Intent(context,SearcherActivity.class);
				startActivityForResult(searchintent, 100);
			}else{
				Intent intent = new Intent(context,SettingActivity.class);
				startActivityForResult(intent, 100);
			}
			break;
		case R.id.squareLayout:
			selected(SQUARE);
			selectSquare();			
			break;
		case R.id.huanLayout:
			selectedHuan();
			break;
		// Both branches switch to my tab; a logged-out user also has the login screen opened.
		case R.id.meLayout:
			if (context.isLogin()) {
				selected(ME);
				selectMe();
			} else {
				UIHelper.showLogin(this);
				selected(ME);
				selectMe();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Updates only the tab selection state, and only for cases 0 and 2 is type updated; case 1
	 * leaves type as it was.
	 */
	private void selected(int type) {// 按钮点击状态更改
		switch (type) {
		case 0:
			this.type = SQUARE;
			ll_square.setSelected(true);
			ll_huan.setSelected(false);
			ll_me.setSelected(false);
			break;
		case 1:
			ll_square.setSelected(false);
			ll_huan.setSelected(true);
			ll_me.setSelected(false);
			break;
		case 2:
			this.type = ME;
			ll_square.setSelected(false);
			ll_huan.setSelected(false);
			ll_me.setSelected(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The middle tab opens the publish screen and does not change the selected tab.
	 */
	private void selectedHuan() {
		UIHelper.showPublish(this);
	}

	/**
	 * My list's container is set to GONE here, while selectMe sets the square's container only to
	 * INVISIBLE.
	 */
	private void selectSquare() {// 交换广场、我的物品显隐
		if(ll_squarelv.getVisibility()!= View.VISIBLE)
			ll_squarelv.setVisibility(View.VISIBLE);
		if(ll_melv.getVisibility() == View.VISIBLE)
			ll_melv.setVisibility(View.GONE);
		tv_title.setText("交换广场");
		iv_setting.setImageResource(R.drawable.search);
		((ImageView)findViewById(R.id.message)).setImageResource(R.drawable.paixu);
	}
	private void selectMe() {// 交换广场、我的物品显隐
		
		if(ll_squarelv.getVisibility() == View.VISIBLE)
			ll_squarelv.setVisibility(View.INVISIBLE);
		if(ll_melv.getVisibility()!= View.VISIBLE)
			ll_melv.setVisibility(View.VISIBLE);
		findViewById(R.id.message).setVisibility(View.VISIBLE);
		tv_title.setText("我的物品");
		iv_setting.setImageResource(R.drawable.setting_1);
		((ImageView)findViewById(R.id.message)).setImageResource(R.drawable.huanhuan_message);
		// The publish prompt is checked every time my tab is shown.
		publish();
	}
	
	/**
	 * 尚未发布物品时提示前去发布
	 */
	private void publish(){
		// Prompts only when my list was loaded at least once, is empty, the user is logged in and
		// my tab is showing, so an empty list that has not loaded yet does not trigger it.
		if(isFresh && myproducts.size()==0 && context.isLogin() && ll_melv.getVisibility()==View.VISIBLE){
			new AlertDialog.Builder(this).setTitle("提示")
			.setMessage("你尚未发布任何物品,是否前去发布?")
			.setPositiveButton("取消",new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton("前往发布", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UIHelper.showPublish(MainActivity.this);
					dialog.dismiss();
				}
			}).create().show();
		}
	}
	
	/**
	 * Every child screen here is started with request code 100; the result code decides what to
	 * refresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			// RESULT_OK comes back after choosing an item for exchange: the chosen Product is
			// added to the from list of the square product picked in set().
			if(resultCode == RESULT_OK){//选择后返回
				if(tempposition != -1){
					products.get(tempposition).getFrom().add((Product)data.getSerializableExtra("product"));
					squareadapter.notifyDataSetChanged();
				}
			}else if(resultCode == 109){
				// Result 109 returns to the square and empties my list; with isFresh false, the
				// next onResume reloads my list if a user is logged in.
				selected(SQUARE);
				selectSquare();
				myproducts.clear();
				mpage = 1;
				madapter.notifyDataSetChanged();
				isFresh = false;
			}else if(resultCode == 110){
				// Result 110 reloads both lists from page one in refresh mode and redraws the
				// header from the stored properties.
				spage = 1;
				mpage=1;
				this.urls = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct";
				lv_state = 5;
				new GetProductAsync().execute(urls+"&page="+spage+"&per_page="+5);
				
				urlm = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&user_id="+context.getProperty("id");
				lv_statem = 5;
				new GetMyProductAsync().execute(urlm+"&page="+mpage+"&per_page="+5);
				
				String photo = context.getProperty("photo");
				String nickname = context.getProperty("nickname");
				if(!"".equals(photo))
					ImageLoader.getInstance().displayImage("http://www.exchange.example/app/localuser/huanhuan/"+photo, iv_photo);
				if(!"".equals(nickname))
					tv_username.setText(nickname);
				else
					tv_username.setText(context.getProperty("username"));
				
				isFresh = true;
			}else if(resultCode == 112){//查询物品,分类
				// Result 112 carries a search: the name and category are URL-encoded, and the last
				// location fix is added when there is one.
				spage = 1;
				String search = data.getStringExtra("search");
				String category = data.getStringExtra("category");
				this.urls = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&name="+encodeParam(search)+"&class="+encodeParam(category);
				if(mylocation != null)
				 this.urls+="&lon="+mylocation.getLongitude()+"&lat="+mylocation.getLatitude();
				lv_state = 5;
				// A result without a search string only resets the query and paging; no request
				// starts.
				if(search != null){
				new GetProductAsync().execute(urls+"&page="+spage+"&per_page="+5);
				}
			}
		}
	}

	/**
	 * Encodes a value for the query string as UTF-8; for example "red bike" becomes "red+bike". A
	 * null value stays null.
	 */
	private static String encodeParam(String value) {
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If the encoding is not supported, the value is returned unencoded.
			return value;
		}
	}

	/**
	 * Called from the square adapter with the row index of the product the user wants to exchange
	 * for.
	 */
	@Override
	public void set(int position) {
		tempposition = position;
		// The product's owner id and product id go to MyProductActivity; its RESULT_OK comes back
		// through onActivityResult using the position saved above.
		if(context.isLogin()){
			Product product = products.get(position);
			Intent intent = new Intent(MainActivity.this,MyProductActivity.class);
			intent.putExtra("request", 100);
			intent.putExtra("userid", product.getUser_id());
			intent.putExtra("id", product.getId());
			startActivityForResult(intent, 100);
		}else{
			UIHelper.showLogin(this);
		}
	}
	
	/**
	 * Loads one page of my products. The page is parsed on the background thread into its own
	 * list, and only onPostExecute changes myproducts on the UI thread.
	 */
	private class GetMyProductAsync extends AsyncTask<String, Void, Integer>{
		private AppException error;
		private String message = "";
		private ArrayList<Product> parsed;
		@Override
		protected Integer doInBackground(String... params) {
			Integer result;
			try {
				String jsonstr = ApiClient.getproduct(params[0]);
				JSONObject json = new JSONObject(jsonstr);
				if(1==json.getInt("result")){
					parsed = Product.parseSquare(new ArrayList<Product>(),jsonstr);
					result = 1;
				}else{//请求成功，但会响应消息错误
					if(!json.isNull("message"))
						message = json.getString("message");
					result = 0;
				}
			} catch (AppException e) {
				e.printStackTrace();
				error = e;
				result = -1;
			} catch (JSONException e){
				e.printStackTrace();
				error = AppException.json(e);
				result = -1;
			}
			return result;
		}
		
		/**
		 * Even after a failure the footer and tag logic runs, so a failed first page leaves the
		 * list marked complete.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// State 5 is a refresh: the old items are dropped before the response is added.
			// State 1 appends the next page to the existing list.
			if(1==result){
				if(5==lv_statem)
					myproducts.clear();
				myproducts.addAll(parsed);
			}
			madapter.notifyDataSetChanged();
			int scount = myproducts.size();
			// A list is assumed to have more pages when it holds exactly mpage*5 items; for
			// example, mpage 2 with 10 items sets tag 1, while 7 items sets tag 3 and shows
			// load_full.
			if(scount==(mpage*5)){
				if(lv_footerm.getVisibility() == View.VISIBLE)
					lv_footerm.setVisibility(View.GONE);
				lv_me.setTag(1);
			}else {
				lv_footerm.setVisibility(View.VISIBLE);
				lv_me.setTag(3);
				pb_morem.setVisibility(View.GONE);
				tv_morem.setVisibility(View.VISIBLE);
				tv_morem.setText(R.string.load_full);
			}
			if(1!=result){//请求失败提示
				if(result == 0)
					UIHelper.TipMessage(MainActivity.this, R.drawable.tips_error,message);
				else
					error.makeToast(MainActivity.this);
				
			}
			// After a refresh the empty-list publish prompt is checked again.
			if(lv_statem == 5)
				publish();
		}
		
	}
	
	/**
	 * Loads one page of the square list; its results and tag handling mirror GetMyProductAsync,
	 * using lv_state, spage and the square footer.
	 */
	private class GetProductAsync extends AsyncTask<String, Void, Integer> {
		private AppException error;
		private String message = "";
		private ArrayList<Product> parsed;
		@Override
		protected Integer doInBackground(String... params) {
			Integer result;
			try {
				String jsonstr = ApiClient.getproduct(params[0]);
				JSONObject json = new JSONObject(jsonstr);
				if(1==json.getInt("result")){
					parsed = Product.parseSquare(new ArrayList<Product>(),jsonstr);
					result = 1;
				}else{//请求成功，但会响应消息错误
					if(!json.isNull("message"))
						message = json.getString("message");
					result = 0;
				}
			} catch (AppException e) {
				e.printStackTrace();
				error = e;
				result = -1;
			} catch (JSONException e){
				e.printStackTrace();
				error = AppException.json(e);
				result = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(1==result){
				if(5==lv_state)
					products.clear();
				products.addAll(parsed);
			}
			squareadapter.notifyDataSetChanged();
			int scount = products.size();
			// Same full-page check as for my list: spage 1 with 5 items keeps paging open, and 3
			// items marks the square complete.
			if(scount==(spage*5)){
				if(lv_footers.getVisibility() == View.VISIBLE)
					lv_footers.setVisibility(View.GONE);
				lv_square.setTag(1);
			}else {
				lv_footers.setVisibility(View.VISIBLE);
				lv_square.setTag(3);
				pb_mores.setVisibility(View.GONE);
				tv_mores.setVisibility(View.VISIBLE);
				tv_mores.setText(R.string.load_full);
			}
			// Called after every response so that the pull-to-refresh header stops showing
			// progress, including after failures.
			lv_square.onRefreshComplete();
			if(1!=result){//请求失败提示
				if(result == 0)
					UIHelper.TipMessage(MainActivity.this, R.drawable.tips_error,message);
				else
					error.makeToast(MainActivity.this);
				
			}
		}
		
	}
	
	/**
	 * Nothing happens when the sort sheet closes without a choice.
	 */
	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

	}

	/**
	 * Indexes 0 to 3 follow the order of the titles in showActionSheet: newest, nearest, price
	 * ascending and price descending.
	 */
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Distance needs a fix; the first fix loads the square in distance order anyway.
		if (mylocation == null && (index == 1 || index > 3)) {
			UIHelper.ToastMessage(this, "无法获取到当前位置,请开启获取位置权限");
			return;
		}
		// Any sort choice restarts the square from page one in refresh mode, so the new order
		// replaces the old items.
		spage = 1;
		lv_state = 5;
		switch (index) {
		case 0:
			urls = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&orderby=create_time";
			break;
		case 1:
			urls = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&lon="+mylocation.getLongitude()
					+"&lat="+mylocation.getLatitude()+"&orderby=distance";
			break;
		case 2:
			urls = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&orderby=price";
			break;
		case 3:
			urls = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&orderby=price%20desc";
			break;
		// Any other index also sorts by distance, which is why it also needs a location fix.
		default:
			urls = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&lon="+mylocation.getLongitude()
					+"&lat="+mylocation.getLatitude()+"&orderby=distance";
			break;
		}
		new GetProductAsync().execute(urls+"&page="+spage+"&per_page="+5);
	}
	
	/**
	 * Receives fixes from the location client; the first fix becomes the reference point for the
	 * square and for distance sorting.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// The fix replaces the square query with one centred on it and reloads page one as a
			// refresh.
			mylocation = location;
			urls = "http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=getProduct&lon="+location.getLongitude()
					+"&lat="+location.getLatitude();
			lv_state = 5;
			new GetProductAsync().execute(urls+"&page="+spage+"&per_page="+5);
			// A logged-in user's stored position on the server is updated with the same
			// coordinates.
			if(context.isLogin())
				new PutLatLon().execute("http://www.exchange.example/app/localuser/huanhuan/api.php?m=user&a=edit&lat="+location.getLatitude()+"&lon="+location.getLongitude());
			// Stopping here means later fixes from the scan span do not reload the square again.
			mLocClient.stop();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	/**
	 * Sends the position update through the same request helper and ignores the response; a
	 * failure is only printed.
	 */
	private class PutLatLon extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				ApiClient.getproduct(params[0]);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	public void showActionSheet() {
		// Touching outside the sheet cancels it, and choices are delivered to onOtherButtonClick
		// on this activity.
		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("最新发布", "距离最近", "估价由低到高", "估价由高到低")
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}
	
}
