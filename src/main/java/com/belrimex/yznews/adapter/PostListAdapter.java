/*
 * Shows a list of posts as rows of title and meta text, marking posts the user has viewed before.
 * The constructor loads the recently viewed posts once from shared preferences as a JSON array and
 * keeps their tids; getView then greys and bolds the title of any row whose tid is among them and
 * hides its icon. The "话题" column shows author, reply and view counts and date, while other
 * columns put the date and the getTopic count in different slots.
 */
package com.belrimex.yznews.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.PostBasic;
import com.belrimex.yznews.data.PostInfo;
import com.belrimex.yznews.data.PostListInfo;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.main.ExitApplication;
import com.belrimex.yznews.main.R;
import com.belrimex.yznews.util.PreferencesUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

/**
 * 贴子列表适配器类
 */
public class PostListAdapter extends BaseAdapter {

	private Context _context; // context 上下文
	private PostListInfo postListInfo; // 贴子列表信息
	/**
	 * Filled together with lastviewsTidList, so index i of both describes the same post; only the
	 * tid list is read by getView.
	 */
	private ArrayList<PostBasic> lastviewsList = new ArrayList<PostBasic>(1); // 最近浏览过的贴子List<PostBasic>
	private ArrayList<String> lastviewsTidList = new ArrayList<String>(1); // 最近浏览过的贴子的Tid
	private String parentname = ""; // 贴子的父栏目名称

	public PostListAdapter(Context c, PostListInfo postListInfo, String parentname) {
		this._context = c;
		this.postListInfo = postListInfo;
		this.parentname = parentname;
		// Read once here through the application context; posts viewed after the adapter is built
		// are not marked until a new adapter is made.
		String jsonString_lastViews = PreferencesUtils.getStringPreference(ExitApplication.getInstance().getApplicationContext(), 
				MyConstants.LastViews_NAME, MyConstants.SharedPreferences_LastViews, null);
		if (jsonString_lastViews != null) {
			JsonArray jsonArray = null;
			try {
				// If the stored text cannot be parsed the exception is swallowed, jsonArray stays
				// null and no post is marked.
				jsonArray = JsonMethed.getJsonArray(JsonMethed.getJsonElement(jsonString_lastViews));
			} catch (JsonParseException e) {
				// 数据无法解析时忽略
			}
			if (jsonArray != null && jsonArray.size() != 0) {
				// Each element is read as a JSON object and converted by
				// PostBasic.getFromJsonObject.
				for (int i = 0; i < jsonArray.size(); i++) {
					PostBasic tmpPostBasic = PostBasic.getFromJsonObject(jsonArray.get(i).getAsJsonObject());
					lastviewsList.add(tmpPostBasic);
					lastviewsTidList.add(tmpPostBasic.getTid());

				}
			}
		}
	}

	public int getCount() {
		return postListInfo.getList().size();
	}

	@Override
	public PostInfo getItem(int position) {
		return postListInfo.getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a missing row is inflated; a recycled row keeps its views, so every view below is
		// set again on each bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(this._context).inflate(R.layout.listview_postslist, null);
		}
		final PostInfo postInfo = getItem(position);
		TextView postlist_title = (TextView) convertView.findViewById(R.id.postlist_title);
		ImageView pic_icon = (ImageView) convertView.findViewById(R.id.pic_icon);
		postlist_title.setText(Html.fromHtml(postInfo.getPostBasic().getTitle()));
		// Reset to visible first, because a recycled row may still have the icon hidden from a
		// previously viewed post.
		pic_icon.setVisibility(View.VISIBLE);
		// contains scans the whole list, so each bind costs time in proportion to the stored
		// views. The bold grey markup replaces the plain title set above, and INVISIBLE keeps the
		// icon's space so titles stay aligned.
		if (lastviewsTidList != null && lastviewsTidList.contains(postInfo.getPostBasic().getTid())) {
			postlist_title.setText(Html.fromHtml("<b><font color=#999999>" 
					+ postInfo.getPostBasic().getTitle() + "</font></b>"));
			pic_icon.setVisibility(View.INVISIBLE);
		}

		// Here the slots hold author, "回复/浏览:" with getTopic and getArticle (e.g. 12 and 340 give
		// "回复/浏览:12/340"), and date.
		if (parentname.equals("话题")) {
			TextView postlist_author = (TextView) convertView.findViewById(R.id.postlist_author);
			postlist_author.setText(postInfo.getPostBasic().getAuthor());

			TextView postlist_views_replies = (TextView) convertView.findViewById(R.id.postlist_views_replies);
			postlist_views_replies.setText("回复/浏览:" 
					+ postInfo.getPostBasic().getTopic() + "/" + postInfo.getPostBasic().getArticle());

			TextView postlist_dateline = (TextView) convertView.findViewById(R.id.postlist_dateline);
			postlist_dateline.setText(postInfo.getPostBasic().getDate());

		} else {
			// Elsewhere the author slot shows the date, the counts slot is cleared, and the date
			// slot shows getTopic with "跟帖", e.g. "5跟帖".
			TextView postlist_author = (TextView) convertView.findViewById(R.id.postlist_author);
			postlist_author.setText(postInfo.getPostBasic().getDate());

			TextView postlist_views_replies = (TextView) convertView.findViewById(R.id.postlist_views_replies);
			postlist_views_replies.setText("");

			TextView postlist_dateline = (TextView) convertView.findViewById(R.id.postlist_dateline);
			postlist_dateline.setText(postInfo.getPostBasic().getTopic() + "跟帖");
		}

		TextView postlist_content = (TextView) convertView.findViewById(R.id.postlist_content);
		// The content line is always hidden in this list.
		postlist_content.setVisibility(View.GONE);

		return convertView;
	}

}
