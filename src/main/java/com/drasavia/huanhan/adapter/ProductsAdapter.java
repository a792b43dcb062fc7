/*
 * Builds the main product feed. Each row shows a square, swipeable pager of the product's pictures
 * with up to eight page dots, up to four thumbnails of products offered in exchange, and praise,
 * comment, share and exchange buttons. getView binds a row from the Product at its position and
 * creates a fresh pager adapter with one inflated page per picture; each page loads its image from
 * list when the pager asks for it. Praising updates the list item and labels at once and sends the
 * request on a background task, while exchange clicks reach the caller through ExchangeInteface
 * with the row index.
 */
package com.drasavia.huanhan.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhan.common.UIHelper;
import com.drasavia.huanhan.widget.PhotoViewPage;
import com.drasavia.huanhuan.R;
import com.drasavia.huanhuan.app.ApiClient;
import com.drasavia.huanhuan.app.AppContext;
import com.drasavia.huanhuan.app.AppException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ProductsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Product> list;
	/**
	 * Page views for the row bound most recently; getView replaces it on each call, and each row's
	 * MyAdapter keeps its own reference.
	 */
	private ArrayList<View> views;
	private Context context;
	DisplayImageOptions options;
	private ExchangeInteface inteface;
	/**
	 * Screen width in pixels, read once; it sets both the width and height of each pager, so
	 * pictures fill a square the width of the screen.
	 */
	int width = 0;

	public ProductsAdapter(Context context, ArrayList<Product> list,
			ExchangeInteface inteface) {
		this.inteface = inteface;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_pic)
				.showImageForEmptyUri(R.drawable.no_pic)
				.showImageOnFail(R.drawable.no_pic).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The context must be an Activity for the cast below; the default display's pixel width is
		// read into dm.
		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕信息
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		width = dm.widthPixels;
	}

	/**
	 * Replaces the backing list with the given one, not a copy, and asks the list to rebind its
	 * visible rows.
	 */
	public void updateListView(ArrayList<Product> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Wrapper wrapper;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_product, null);
			wrapper = new Wrapper();
			wrapper.productphoto = (PhotoViewPage) convertView
					.findViewById(R.id.product_photo);
			wrapper.fromphoto[0] = (ImageView) convertView
					.findViewById(R.id.photo0);
			wrapper.fromphoto[1] = (ImageView) convertView
					.findViewById(R.id.photo1);
			wrapper.fromphoto[2] = (ImageView) convertView
					.findViewById(R.id.photo2);
			wrapper.fromphoto[3] = (ImageView) convertView
					.findViewById(R.id.photo3);

			wrapper.praise = (ImageView) convertView.findViewById(R.id.prise);
			wrapper.comment = (ImageView) convertView
					.findViewById(R.id.conment);
			wrapper.share = (ImageView) convertView.findViewById(R.id.share);
			wrapper.exchange = (ImageView) convertView
					.findViewById(R.id.exchange);

			wrapper.zantext = (TextView) convertView
					.findViewById(R.id.zantext);
			wrapper.exchangetext = (TextView) convertView
					.findViewById(R.id.exchangetext);
			wrapper.iv_exchange = (ImageView) convertView
					.findViewById(R.id.iv_exchange);
			wrapper.ll_list = (LinearLayout) convertView
					.findViewById(R.id.ll_list);
			wrapper.dots[0] = convertView.findViewById(R.id.v_dot0);
			wrapper.dots[1] = convertView.findViewById(R.id.v_dot1);
			wrapper.dots[2] = convertView.findViewById(R.id.v_dot2);
			wrapper.dots[3] = convertView.findViewById(R.id.v_dot3);
			wrapper.dots[4] = convertView.findViewById(R.id.v_dot4);
			wrapper.dots[5] = convertView.findViewById(R.id.v_dot5);
			wrapper.dots[6] = convertView.findViewById(R.id.v_dot6);
			wrapper.dots[7] = convertView.findViewById(R.id.v_dot7);
			// The pager sits in a RelativeLayout, so its params can be cast and resized. This runs
			// once per inflated row and carries over when the row is recycled.
			RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) wrapper.productphoto
					.getLayoutParams();
			linearParams.height = width;
			linearParams.width = width;
			wrapper.productphoto.setLayoutParams(linearParams);
			convertView.setTag(wrapper);
		} else {
			wrapper = (Wrapper) convertView.getTag();
		}
		final Product product = list.get(position);
		// There are only 8 dots, so at most 8 show. The new pager starts at page 0, so dot 0 is
		// focused again. getPic() must be non-null.
		int size = product.getPic().size();
		for (int i = 0; i < size && i < 8; i++) {
			wrapper.dots[i].setVisibility(View.VISIBLE);
			wrapper.dots[i].setBackgroundResource(i == 0 ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
		for (int i = size; i < 8; i++) {
			wrapper.dots[i].setVisibility(View.GONE);
		}
		// Each bind gives the row a new page list and PagerAdapter, one page per picture. With no
		// pictures the pager adapter is cleared, so a recycled row shows no pages from its
		// previous product.
		if (size > 0) {
			if (size > 3) {
				Log.i("hello", position + "");
			}
			views = new ArrayList<View>();
			for (int i = 1; i <= size; i ++) {
				View view = inflater.inflate(R.layout.item_imge, null);
				views.add(view);
			}
			// MyAdapter holds the row position, not the Product, so its pages read pictures from
			// list when they are instantiated.
			wrapper.productphoto.setAdapter(new MyAdapter(position, views));
		} else {
			wrapper.productphoto.setAdapter(null);
		}
		// Only "0" means not yet praised. Any other value shows the filled icon and disables
		// clicking (after the click listener below is set).
		if ("0".equals(product.getPraised())) {
			wrapper.praise.setImageDrawable(context.getResources().getDrawable(
					R.drawable.praise));
		} else {
			wrapper.praise.setImageDrawable(context.getResources().getDrawable(
					R.drawable.praise_h));
		}
		// praised_nm is shown as it is, for example "12" gives "12人赞"; the click handler below
		// parses it as an integer.
		wrapper.zantext.setText(product.getPraised_nm() + "人赞");
		wrapper.zantext.setTag(product);
		// Status "1" shows the exchanged marker and hides the exchange button; any other value
		// does the reverse.
		if (product.getStatus().equals("1")) {
			wrapper.exchange.setVisibility(View.INVISIBLE);
			wrapper.iv_exchange.setVisibility(View.VISIBLE);
		} else {
			wrapper.exchange.setVisibility(View.VISIBLE);
			wrapper.iv_exchange.setVisibility(View.INVISIBLE);
		}
		// The praise icon carries the count label as its tag, which the click handler reads back
		// to update the text.
		wrapper.praise.setTag(wrapper.zantext);
		wrapper.praise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext ac = (AppContext) context.getApplicationContext();
				if (ac.isLogin()) {
					String url = "http://www.apphost.example/app/localuser/huanhuan/"
							+ "api.php?m=user&a=praiseGoods&goods_id="
							+ product.getId();
					ImageView iv = (ImageView) v;
					iv.setImageDrawable(context.getResources().getDrawable(
							R.drawable.praise_h));
					iv.setClickable(false);
					// The list item is updated as well, so a later rebind keeps the filled icon
					// and the new count. For example, praised_nm "12" becomes 13 and is stored
					// back as "13".
					list.get(position).setPraised("1");
					int num = Integer.parseInt(list.get(position)
							.getPraised_nm()) + 1;
					list.get(position).setPraised_nm(num + "");
					TextView tv = (TextView) iv.getTag();
					tv.setText(num + "人赞");
					// The request runs off the main thread and its outcome is not read, so the
					// local state stays praised whatever the server answers.
					new PriaseAsync().execute(url);
				} else {
					UIHelper.showLogin(context);
				}
			}
		});
		// Set after setOnClickListener, which makes the icon clickable.
		wrapper.praise.setClickable("0".equals(product.getPraised()));
		ArrayList<Product> fromlist = list.get(position).getFrom();
		int length;
		// At most four thumbnails fit, so length is capped at 4; for example, six offers show four
		// thumbnails while the text below still reports 6. getFrom() must be non-null here.
		if (fromlist.size() > 4) {
			length = 4;
		} else {
			length = fromlist.size();
		}
		if (fromlist.size() != 0) {
			wrapper.ll_list.setVisibility(View.VISIBLE);
			for (int i = 0; i < length; i++) {
				Product from = fromlist.get(i);
				// A null picture list ends the loop early, before that slot is made visible; the
				// loop below then hides it and the later slots.
				if (from.getPic() == null) {
					length = i;
					break;
				}
				wrapper.fromphoto[i].setVisibility(View.VISIBLE);
				// An offered product with an empty picture list still takes a slot and shows the
				// placeholder image.
				if (from.getPic().size() > 0) {
					ImageLoader.getInstance().displayImage(
							"http://www.apphost.example/app/localuser/huanhuan/" + from.getPic().get(0),
							wrapper.fromphoto[i], options);
				} else {
					wrapper.fromphoto[i].setImageDrawable(context.getResources()
							.getDrawable(R.drawable.no_pic));
				}

			}
			// The remaining slots up to index 3 are hidden but keep their space, which clears
			// thumbnails left by a recycled row; for example, two offers hide slots 2 and 3.
			for (int i = length; i < 4; i++) {
				wrapper.fromphoto[i].setVisibility(View.INVISIBLE);
			}
		} else {
			wrapper.ll_list.setVisibility(View.GONE);
		}

		wrapper.exchangetext.setText("已有" + fromlist.size() + "人愿意交换");
		wrapper.share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares the first picture; a product without pictures is shared without one.
				showShare(product.getPic().isEmpty() ? null : "http://www.apphost.example/app/localuser/huanhuan/" + product.getPic().get(0));
			}
		});
		wrapper.exchange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the row index captured at bind time to the callback given in the
				// constructor.
				inteface.set(position);
			}
		});
		wrapper.comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext ac = (AppContext) ((Activity) context)
						.getApplication();
				if (ac.isLogin()) {
					// Opens the detail screen with 1 as the last argument, where a tap on a
					// picture page passes 0.
					UIHelper.showProductDetail(context, product, 1);
				} else {
					UIHelper.showLogin(context);
				}
			}
		});
		// A new listener is attached on every bind. Its oldPosition starts at 0, matching the dot
		// focused above, and it works on the Wrapper's own dot array.
		wrapper.productphoto.setOnPageChangeListener(new MyPageChangeListener(
				wrapper.dots));
		return convertView;
	}

	/**
	 * Opens the share UI with a fixed title, text and links; imageUrl is null when the product has
	 * no pictures.
	 */
	private void showShare(String imageUrl) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.app_icon, context.getString(R.string.app_name));
		// title标题
		oks.setTitle(context.getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://www.apphost.example/app/drink/huanhuan.php");
		// text是分享文本
		oks.setText("欢迎大家来使用换换APP");
		oks.setImageUrl(imageUrl);
		oks.setUrl("http://www.apphost.example/app/drink/huanhuan.php");
		// comment是我对这条分享的评论
		oks.setComment("欢迎大家来使用换换APP");
		// site是分享此内容的网站名称
		oks.setSite(context.getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.apphost.example/app/drink/huanhuan.php");
		// 启动分享GUI
		oks.show(context);
	}

	/**
	 * Pager content for one row: one pre-inflated page per picture of the product at the stored
	 * row index, added to and removed from the pager's container as it scrolls.
	 */
	class MyAdapter extends PagerAdapter {
		private ArrayList<View> views;
		private int position;

		public MyAdapter(int position, ArrayList<View> views) {
			this.position = position;
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page view may still be attached to a container, so it is detached first, because
			// addView throws for a view that already has a parent.
			ViewGroup parent = (ViewGroup) views.get(position).getParent();
			if (parent != null) {
				parent.removeView(views.get(position));
			}
			System.out.println("pos:" + position);
			View view = views.get(position);
			ImageView img = (ImageView) view.findViewById(R.id.item_image1);
			// The page index selects the picture and this.position selects the product; for
			// example, page 2 of row 5 loads list.get(5).getPic().get(2).
			ImageLoader.getInstance().displayImage(
					"http://www.apphost.example/app/localuser/huanhuan/"
							+ list.get(this.position).getPic().get(position), img,
					options);
			final int p = this.position;
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UIHelper.showProductDetail(context, list.get(p), 0);
				}
			});
			container.addView(view);
			return views.get(position);
		}
	}

	/**
	 * Moves the focused dot as pages change. Pages after the eighth keep the last dot focused.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private View[] dots;

		/**
		 * Index of the dot focused last. It starts at 0 for each new listener because getView
		 * refocuses dot 0.
		 */
		private int oldPosition = 0;

		public MyPageChangeListener(View[] dots) {
			this.dots = dots;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// With eight dots, page 9 clamps to 7. oldPosition stores the clamped value, so the
			// next page change clears the right dot.
			position = Math.min(position, dots.length - 1);
			dots[oldPosition].setBackgroundResource(R.drawable.dot_normal);
			dots[position].setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}
	}

	static class Wrapper {
		PhotoViewPage productphoto;
		ImageView exchange;
		ImageView praise;
		ImageView comment;
		ImageView share;
		TextView  zantext;
		TextView  exchangetext;
		ImageView iv_exchange;
		LinearLayout ll_list;
		/**
		 * Fixed slot counts of four exchange thumbnails and eight page dots, matching the ids
		 * looked up in getView.
		 */
		ImageView[] fromphoto = new ImageView[4];
		View[] dots = new View[8];
	}

	private class PriaseAsync extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				ApiClient.getproduct(params[0]);
			} catch (AppException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Callback the host supplies for the exchange button; it receives the index into the adapter's
	 * list.
	 */
	public interface ExchangeInteface
	{
		public void set(int position);
	}
}
