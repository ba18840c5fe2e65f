/*
 * Feeds a list view with headline rows built from HandlinesBasicInfo items, which it holds by
 * reference. Each row renders the title as HTML and shows a summary line only when the item has a
 * non-empty description.
 */
package com.belrimex.yznews.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrimex.yznews.data.HandlinesBasicInfo;
import com.belrimex.yznews.main.R;

import java.util.ArrayList;

/**
 * 头条资讯列表适配器类
 */
public class HandlinesAdapter extends BaseAdapter {

	private Context _context; // 上下文
	private ArrayList<HandlinesBasicInfo> handlinesBasicInfos; // 头条列表

	public HandlinesAdapter(Context c, ArrayList<HandlinesBasicInfo> handlinesBasicInfos) {
		this._context = c;
		this.handlinesBasicInfos = handlinesBasicInfos;
	}

	@Override
	public int getCount() {
		return handlinesBasicInfos.size();
	}

	@Override
	public HandlinesBasicInfo getItem(int position) {
		return handlinesBasicInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled row is offered; otherwise the recycled row's
		// views are reused and all rewritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(R.layout.listview_handlineslist, null);
		}
		HandlinesBasicInfo info = getItem(position);
		TextView handlines_title = (TextView) convertView.findViewById(R.id.handlines_title);
		// A null title becomes an empty string before Html.fromHtml, and markup in a title is
		// rendered rather than shown as text.
		handlines_title.setText(Html.fromHtml(info.getTitle() == null ? "" : info.getTitle()));

		// 没有摘要时隐藏摘要行
		TextView handlines_content = (TextView) convertView.findViewById(R.id.handlines_content);
		String descrip = info.getDescrip();
		if (descrip == null || descrip.equals("")) {
			// Visibility is set in both branches because a recycled row may still carry the GONE
			// or VISIBLE state of an earlier item.
			handlines_content.setVisibility(View.GONE);
		} else {
			handlines_content.setVisibility(View.VISIBLE);
			handlines_content.setText(descrip);
		}
		return convertView;
	}
}
