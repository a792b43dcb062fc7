/*
 * Supplies a list of plain strings as category rows and keeps one selected index, initially 0,
 * whose row gets the highlighted background. Callers change the index with setSelectedPosition.
 * The adapter does not refresh itself, so the highlight moves only when the list next binds its
 * rows.
 */
package com.drasavia.huanhan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.huanhuan.R;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> list;
	/**
	 * Index of the highlighted row; it is not checked against the list size, so an index past the
	 * end highlights nothing.
	 */
	private int position;

	public CategoryAdapter(Context context, ArrayList<String> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		position = 0;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself rather than the string at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setSelectedPosition(int position)
	{
		this.position = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Wrapper wrapper;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_category, null);
			wrapper = new Wrapper();
			wrapper.tv_text = (TextView) convertView.findViewById(R.id.tv_item);
			convertView.setTag(wrapper);
		} else {
			wrapper = (Wrapper) convertView.getTag();
		}
		// Highlight the selected row, also on recycled views
		if (this.position == position) {
			convertView.setBackgroundResource(R.drawable.selector_h);
		} else {
			convertView.setBackgroundResource(R.drawable.selector_n);
		}
		wrapper.tv_text.setText(list.get(position));
		return convertView;

	}

	static class Wrapper {
		TextView tv_text;
	}
}
