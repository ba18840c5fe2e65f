/*
 * Feeds a list view with one row per TabType, showing only the tab's name in the row's title text
 * view. The list given to the constructor is kept by reference, so later changes to it show once
 * the view refreshes, and item ids are just positions.
 */
package com.belrimex.yznews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrimex.yznews.data.TabType;
import com.belrimex.yznews.main.R;

import java.util.ArrayList;

/**
 * 栏目列表适配器类
 */
public class ColumnListAdapter extends BaseAdapter {

	private Context _context; // 上下文
	private ArrayList<TabType> tabTypes; // 栏目列表

	public ColumnListAdapter(Context c, ArrayList<TabType> tabTypes) {
		this._context = c;
		this.tabTypes = tabTypes;
	}

	@Override
	public int getCount() {
		return tabTypes.size();
	}

	@Override
	public TabType getItem(int position) {
		return tabTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list view offers no recycled row; a recycled row just
		// has its title rewritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(R.layout.listview_columnlist, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(getItem(position).getName());
		return convertView;
	}
}
