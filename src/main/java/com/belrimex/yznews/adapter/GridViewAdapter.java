/*
 * Fills a grid with one image per FaceInfo, each decoded from the item's path through
 * imageDispose.getTextImg. The app icon drawable is used instead whenever that call throws an
 * IOException.
 */
package com.belrimex.yznews.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrimex.yznews.data.FaceInfo;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.main.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 表情适配器
 */
public class GridViewAdapter extends BaseAdapter {

	/**
	 * The empty list assigned here is replaced by the constructor's argument, so the grid shows
	 * exactly the caller's list.
	 */
	ArrayList<FaceInfo> faceInfos = new ArrayList<FaceInfo>();
	Context context;

	public GridViewAdapter(Context c, ArrayList<FaceInfo> f) {
		this.context = c;
		this.faceInfos = f;
	}

	public int getCount() {
		return faceInfos.size();
	}

	public FaceInfo getItem(int position) {
		return faceInfos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.grid_row, null);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.gridView_ImageView01);
		// The icon is loaded first so the view still gets a drawable when getTextImg throws and
		// the assignment below never happens.
		Drawable drawable = context.getResources().getDrawable(R.drawable.icon);
		try {
			drawable = imageDispose.getTextImg(context,
					faceInfos.get(position).getPath(), null, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageView.setImageDrawable(drawable);
		return convertView;
	}

}
