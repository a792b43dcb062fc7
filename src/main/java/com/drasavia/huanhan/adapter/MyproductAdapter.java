/*
 * Binds Product objects to rows that reuse the comment row layout, showing the product title in
 * the name slot, its description, creation time and first picture. An exchanged marker appears
 * only for status "1". Two counters show the praise count and how many products were offered in
 * exchange, each hidden when its source is null. Views are looked up once per inflated row and
 * cached in a Wrapper tag.
 */
package com.drasavia.huanhan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.huanhan.bean.Product;
import com.drasavia.huanhuan.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyproductAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Product> list;
	private Context context;
	DisplayImageOptions options;

	public MyproductAdapter(Context context, ArrayList<Product> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.no_pic)
				.showImageForEmptyUri(R.drawable.no_pic)
				.showImageOnFail(R.drawable.no_pic).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Wrapper wrapper;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_comment, null);
			wrapper = new Wrapper();
			wrapper.iv_photo = (ImageView) convertView
					.findViewById(R.id.userphoto);
			wrapper.tv_disc = (TextView) convertView.findViewById(R.id.comment);
			wrapper.tv_username = (TextView) convertView
					.findViewById(R.id.username);
			// These extra fields are looked up in the same comment layout, so item_comment must
			// define iv_exchange and tv_time.
			wrapper.iv_exchange = (ImageView) convertView.findViewById(R.id.iv_exchange);
			wrapper.tv_zan = (TextView) convertView.findViewById(R.id.tv_zan);
			wrapper.tv_huan = (TextView) convertView.findViewById(R.id.tv_huan);
			wrapper.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(wrapper);
		} else {
			wrapper = (Wrapper) convertView.getTag();
		}
		Product product = list.get(position);
		// Only the first picture is shown, so getPic() must hold at least one entry here.
		ImageLoader.getInstance().displayImage(
				"http://www.apphost.example/app/localuser/huanhuan/" + product.getPic().get(0),
				wrapper.iv_photo, options);
		// Every status other than "1", including null or empty, hides the marker. Each branch sets
		// the visibility, so a recycled row never keeps the previous product's state.
		if (TextUtils.isEmpty(product.getStatus())) {
			wrapper.iv_exchange.setVisibility(View.INVISIBLE);
		}else if("1".equals(product.getStatus())){
			wrapper.iv_exchange.setVisibility(View.VISIBLE);
		}else {
			wrapper.iv_exchange.setVisibility(View.INVISIBLE);
		}
		wrapper.tv_username.setText(product.getTitle());
		// The Product is stored as the title view's tag, so code holding the view can recover the
		// row's product.
		wrapper.tv_username.setTag(product);
		wrapper.tv_disc.setText(product.getDisc());
		wrapper.tv_time.setText(product.getCreate_time());
		if (product.getPraised_nm() == null) {
			wrapper.tv_zan.setVisibility(View.INVISIBLE);
		} else {
			wrapper.tv_zan.setVisibility(View.VISIBLE);
			// For example, a praise count "5" is shown as "(5)赞".
			wrapper.tv_zan.setText("(" + product.getPraised_nm() + ")赞");
		}
		if (product.getFrom()==null) {
			wrapper.tv_huan.setVisibility(View.INVISIBLE);
		} else {
			wrapper.tv_huan.setVisibility(View.VISIBLE);
			// The label counts entries in the from list; for example, three offered products give
			// "(3)想要换".
			wrapper.tv_huan.setText("("+product.getFrom().size()+")想要换");
		}
		
		return convertView;
	}

	static class Wrapper {
		ImageView iv_photo;
		TextView tv_username;
		TextView tv_disc;
		TextView tv_time;
		ImageView iv_exchange;
		TextView tv_zan;
		TextView tv_huan;
	}

}
