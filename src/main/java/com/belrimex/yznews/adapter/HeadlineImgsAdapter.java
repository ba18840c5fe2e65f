/*
 * Supplies the pages of a headline gallery, each showing one headline's large image with its title
 * and a row of three position dots. Images load through imageDispose at the configured default
 * width and a height of screen width × 255/480. When the no-WIFI image mode is on and the network
 * is not WIFI, the image and caption are hidden instead. The constructor also reads the browsing
 * history from the LastViews preferences into a list of PostBasic objects and a parallel list of
 * their tids.
 */
package com.belrimex.yznews.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.HandlinesBasicInfo;
import com.belrimex.yznews.data.PostBasic;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.main.ExitApplication;
import com.belrimex.yznews.main.R;
import com.belrimex.yznews.myview.PageIndicatorView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class HeadlineImgsAdapter extends BaseAdapter {

	/** 浏览过的帖子的信息 */
	private ArrayList<PostBasic> lastviewsList = new ArrayList<PostBasic>(1);
	/**
	 * Filled in step with lastviewsList, so index i of both lists refers to the same history
	 * entry.
	 */
	private ArrayList<String> lastviewsTidList = new ArrayList<String>(1);
	public PageIndicatorView view_page;
	private Context _context;
	private ArrayList<HandlinesBasicInfo> handlinesBasicInfos;

	public HeadlineImgsAdapter(Context c,
			ArrayList<HandlinesBasicInfo> handlinesBasicInfos) {
		_context = c;
		this.handlinesBasicInfos = handlinesBasicInfos;
		// 获得浏览历史
		SharedPreferences lastviews = ExitApplication.getInstance()
				.getApplicationContext()
				.getSharedPreferences(MyConstants.LastViews_NAME,
						Context.MODE_PRIVATE);
		// A missing "lastviews" key leaves both history lists empty.
		if (lastviews.getString("lastviews", null) != null) {
			JsonArray jsonArray = null;
			// Text that is not valid JSON is swallowed here, leaving jsonArray null so the loop is
			// skipped and the lists stay empty.
			try {
				jsonArray = new JsonParser().parse(
						lastviews.getString("lastviews", null))
						.getAsJsonArray();
			} catch (JsonParseException e) {
			}
			if (jsonArray != null && jsonArray.size() != 0) {
				// Each array element is read as a JSON object and turned into a PostBasic; its tid
				// is recorded alongside it.
				for (int i = 0; i < jsonArray.size(); i++) {
					PostBasic postBasic = PostBasic.getFromJsonObject(jsonArray.get(i)
							.getAsJsonObject());
					lastviewsList.add(postBasic);
					lastviewsTidList.add(postBasic.getTid());
				}
			}
		}
	}

	@Override
	public int getCount() {
		return handlinesBasicInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return handlinesBasicInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.gallery_row_home, null);
		}
		convertView.requestFocus();
		convertView.requestFocusFromTouch();
		ImageView home_img_big = (ImageView) convertView
				.findViewById(R.id.home_img_big);
		TextView home_img_big_text = (TextView) convertView
				.findViewById(R.id.home_img_big_text);
		LinearLayout home_text = (LinearLayout) convertView
				.findViewById(R.id.home_text);

		home_img_big.setTag(handlinesBasicInfos.get(position).getImg());
		home_img_big.setBackgroundResource(R.drawable.defalut_img_big);
		// The title is parsed as HTML after three leading spaces, so markup in headline titles is
		// rendered rather than shown as text.
		home_img_big_text.setText(Html.fromHtml("   " + handlinesBasicInfos.get(position).getTitle()));
		// In this case no download is started, and the page shows only its indicator dots.
		if (MyConfig.noWIFI_image_show_mode
				&& MyConfig.NetWorkType != ConnectivityManager.TYPE_WIFI) {
			home_img_big.setVisibility(View.GONE);
			home_text.setVisibility(View.GONE);
			home_img_big_text.setVisibility(View.GONE);
		} else {
			home_img_big.setVisibility(View.VISIBLE);
			home_text.setVisibility(View.VISIBLE);
			home_img_big_text.setVisibility(View.VISIBLE);
			// The requested height keeps a 480:255 ratio to the screen width; for a 720-pixel-wide
			// screen it is 720 × 255 / 480 = 382 after integer division.
			imageDispose.loadDrawable(handlinesBasicInfos.get(position)
					.getImg(), home_img_big,
					R.drawable.defalut_img_big, MyConfig.screenUtils
							.getDefault_Width(), MyConfig.screenUtils.getWidth() * 255/480);
		}
		ImageView page_1 = (ImageView) convertView.findViewById(R.id.page_1);
		ImageView page_2 = (ImageView) convertView.findViewById(R.id.page_2);
		ImageView page_3 = (ImageView) convertView.findViewById(R.id.page_3);
		// Only three indicator dots exist, so positions above 2 light none; all are cleared first,
		// since a recycled view keeps the dot set for its earlier position.
		page_1.setBackgroundResource(R.drawable.unselect);
		page_2.setBackgroundResource(R.drawable.unselect);
		page_3.setBackgroundResource(R.drawable.unselect);
		switch (position) {
		case 0:
			page_1.setBackgroundResource(R.drawable.isselect);
			break;
		case 1:
			page_2.setBackgroundResource(R.drawable.isselect);
			break;
		case 2:
			page_3.setBackgroundResource(R.drawable.isselect);
			break;
		default:
			break;
		}

		return convertView;
	}

}
