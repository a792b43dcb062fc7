/*
 * Binds a list of Comment objects to rows that show the poster's nickname, the comment text and a
 * photo loaded asynchronously through the shared ImageLoader singleton. Row views are reused
 * through a Wrapper tag that holds their child views. The two counter labels in the layout stay
 * hidden for every comment.
 */
package com.drasavia.huanhan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.huanhan.bean.Comment;
import com.drasavia.huanhuan.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CommentsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Comment> list;
	private Context context;
	/**
	 * Shared by every row: a placeholder picture shows while loading, for an empty URI and on
	 * failure, and decoded bitmaps use RGB_565 with memory and disk caching.
	 */
	DisplayImageOptions options;

	public CommentsAdapter(Context context, ArrayList<Comment> list) {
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
			// A Wrapper is built only for a freshly inflated row; a recycled row brings its
			// Wrapper back through the tag, so findViewById runs once per view.
			convertView = inflater.inflate(R.layout.item_comment, null);
			wrapper = new Wrapper();
			wrapper.iv_photo = (ImageView) convertView
					.findViewById(R.id.userphoto);
			wrapper.tv_disc = (TextView) convertView.findViewById(R.id.comment);
			wrapper.tv_username = (TextView) convertView
					.findViewById(R.id.username);
			wrapper.tv_zan = (TextView) convertView.findViewById(R.id.tv_zan);
			wrapper.tv_huan = (TextView) convertView.findViewById(R.id.tv_huan);
			convertView.setTag(wrapper);
		} else {
			wrapper = (Wrapper) convertView.getTag();
		}
		Comment comment = list.get(position);
		// The stored photo name is appended to a fixed server path to form the image URL.
		ImageLoader.getInstance().displayImage(
				"http://www.apphost.example/app/localuser/huanhuan/" + comment.getPhoto(),
				wrapper.iv_photo, options);
		wrapper.tv_username.setText(comment.getNickname());
		wrapper.tv_disc.setText(comment.getDisc());
		// Both counters are hidden on every bind, so a recycled row never shows them.
		wrapper.tv_huan.setVisibility(View.INVISIBLE);
		wrapper.tv_zan.setVisibility(View.INVISIBLE);
		return convertView;
	}

	static class Wrapper {
		ImageView iv_photo;
		TextView tv_username;
		TextView tv_disc;
		TextView tv_zan;
		TextView tv_huan;
	}

}
