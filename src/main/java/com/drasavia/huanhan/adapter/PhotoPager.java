/*
 * Pager adapter with one page per picture path. Each page is a new ImageView that fills the
 * container, is center-cropped, and is loaded by the shared ImageLoader from a fixed base joined
 * with the path. Each page view is also its own key object, so isViewFromObject compares by
 * identity and destroyItem removes that same view.
 */
package com.drasavia.huanhan.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 物品图片的翻页适配器：每个图片路径一页，从服务器加载显示。
 */
public class PhotoPager extends PagerAdapter {
	private static final String PIC_BASE = "http://www.apphost.example/app/localuser/huanhuan/";

	private Context context;
	/**
	 * Held as given, so getCount reflects the list's size at each call.
	 */
	private ArrayList<String> paths;

	public PhotoPager(Context context, ArrayList<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		container.addView(imageView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Paths are relative and are appended to PIC_BASE with no separator added.
		ImageLoader.getInstance().displayImage(PIC_BASE + paths.get(position), imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
