/*
 * Feeds a grid of photo albums, each cell showing the album's title picture and its HTML-rendered
 * title. The picture size is taken from a fixed table for four common screen widths, with a
 * formula for all others. No picture is requested when the no-WIFI image mode is on and the
 * network is not WIFI.
 */
package com.belrimex.yznews.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.data.Photo;
import com.belrimex.yznews.data.PhotoInfo;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.main.R;

public class PhotoGalleryAdapter extends BaseAdapter {

	Context context;
	PhotoInfo photoInfo;

	public PhotoGalleryAdapter(Context c, PhotoInfo photoInfo) {
		this.context = c;
		this.photoInfo = photoInfo;
	}

	public int getCount() {
		return photoInfo.getPhotoList().size();
	}

	public Photo getItem(int position) {
		return photoInfo.getPhotoList().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.photogallery_grid_row, null);
		}
		int width;
		// Widths of 240, 320, 480 and 720 map straight to a cell size; e.g. a 480-pixel screen
		// gets 170.
		switch (MyConfig.screenUtils.getWidth()) {
		case 240:
			width = 84;
			break;
		case 320:
			width = 120;
			break;
		case 480:
			width = 170;
			break;
		case 720:
			width = 260;
			break;

		default:
			// Any other width leaves 70 pixels on each side and splits the rest in two; a
			// 1080-pixel screen gives (1080 − 140) / 2 = 470.
			width = (MyConfig.screenUtils.getWidth() - 70 * 2) / 2;
			break;
		}

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.photogallery_gridView_image);
		// Off WIFI with the no-WIFI image mode on, only a placeholder is shown and no download
		// starts. A recycled cell first drops the picture of the item it showed before.
		imageView.setImageDrawable(null);
		if (MyConfig.noWIFI_image_show_mode
				&& MyConfig.NetWorkType != ConnectivityManager.TYPE_WIFI) {
			imageView.setBackgroundResource(R.drawable.photo_default_img);
		} else {
			// The picture is requested only when the album has at least one sub-photo and the
			// first one has a non-null URL, though the image loaded is the album's title picture;
			// otherwise the cleared view stays empty.
			if (photoInfo.getPhotoList() != null
					&& photoInfo.getPhotoList().size() != 0
					&& photoInfo.getPhotoList().get(position).getPhotoList() != null
					&& photoInfo.getPhotoList().get(position).getPhotoList()
							.size() != 0
					&& photoInfo.getPhotoList().get(position).getPhotoList()
							.get(0).getUrl() != null) {
				imageView.setTag(photoInfo.getPhotoList().get(position).getTitlePic());
				imageDispose.loadDrawable(photoInfo.getPhotoList()
						.get(position).getTitlePic(), imageView,
						R.drawable.photo_default_img, width, width,
						1, 0);
			}
		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.photogallery_gridView_text);
		// The title is rendered from HTML for every cell, whatever happened with the picture
		// above.
		textView.setText(Html.fromHtml(photoInfo.getPhotoList().get(position)
				.getTitle()));
		return convertView;
	}

	class ViewHolder {
		public ImageView image;
		public RelativeLayout layout;
		public RelativeLayout img_layout;
		public TextView title;
	}
}
