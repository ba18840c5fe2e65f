/*
 * Binds the entries of one thread to list rows: each row shows author, post date, a floor label,
 * the post body rendered from HTML with inline images, the poster's avatar, the first attached
 * picture, and a button that opens the entry's picture list in PostImg_Activity. Outside the "话题"
 * column the first entry of the list is skipped, so getCount, getItem and getView all shift
 * positions by one in step. Whether pictures are stripped, loaded or hidden depends on the shared
 * MyConfig.noWIFI_image_show_mode flag and MyConfig.NetWorkType, read afresh on every bind.
 */
package com.belrimex.yznews.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.data.ReplyLandlord;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.main.PostImg_Activity;
import com.belrimex.yznews.main.R;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 显示贴子内容适配器类
 */
public class PostAdapter extends BaseAdapter {

	public static HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	public static HashMap<String, SoftReference<Drawable>> postImgCache = new HashMap<String, SoftReference<Drawable>>();
	public static HashMap<String, Object> requetImgUrl = new HashMap<String, Object>();
	private Context _context; // context 上下文
	private ArrayList<ReplyLandlord> replyLandlords = null;
	/**
	 * Target size for the first attached picture in each row, read once from the screen settings
	 * when the adapter is built.
	 */
	public int default_width = MyConfig.screenUtils.getDefault_Width();
	public int default_height = MyConfig.screenUtils.getDefault_Height();

	private String parentname = "";

	/**
	 * replyLandlords is kept by reference, so in-place edits made by getView are visible to anyone
	 * else holding the list; parentname must not be null, since getCount and getView call equals
	 * on it.
	 */
	public PostAdapter(Context c, ArrayList<ReplyLandlord> replyLandlords,
			String parentname) {
		this._context = c;
		this.replyLandlords = replyLandlords;
		this.parentname = parentname;
	}

	@Override
	public int getCount() {
		// Outside the "话题" column the first entry of replyLandlords is not shown, so the count is
		// one less; an empty list gives 0.
		return parentname.equals("话题") ? replyLandlords.size()
				: Math.max(replyLandlords.size() - 1, 0);
	}

	@Override
	public ReplyLandlord getItem(int position) {
		// The same entry that getView shows at this position.
		return replyLandlords.get(parentname.equals("话题") ? position : position + 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReplyLandlord tmp;
		ViewHolder view;
		// Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only once,
		// and a reused row gets that holder back, so every view below must be set on each bind to
		// clear what the previous entry left.
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.listview_posts, null);
			view = new ViewHolder();
			view.content = ((TextView) convertView.findViewById(R.id.content));
			view.author = ((TextView) convertView.findViewById(R.id.author2));
			view.imgButton = ((Button) convertView.findViewById(R.id.imgbutton));
			view.picimg = ((ImageView) convertView.findViewById(R.id.content_img));
			view.author2_content = (TextView) convertView
					.findViewById(R.id.author2_content);
			view.view_replies2 = (TextView) convertView
					.findViewById(R.id.view_replies2);
			view.dateline = (TextView) convertView.findViewById(R.id.dateline2);
			convertView.setTag(view);

		} else {
			view = (ViewHolder) convertView.getTag();
		}
		// 非话题栏目时跳过列表中的第一条
		int pos = 0;
		if (parentname.equals("话题")) {
			pos = position;
		} else {
			pos = position + 1;
		}
		tmp = replyLandlords.get(pos);
		view.author2_content.setText(tmp.getAuthor());
		view.dateline.setText(tmp.getPostdate());
		// The replies counter is always hidden in these rows.
		view.view_replies2.setVisibility(View.GONE);
		String tvContent = tmp.getContent();
		int imgCount = 0;
		final ViewHolder vc = view;
		String tmpString = tvContent;

		Matcher matcher = pattern.matcher(tvContent);
		while (matcher.find()) {
			imgCount++;
		}
		matcher = pattern.matcher(tvContent);
		// When the no-WIFI mode is on and NetWorkType is 2, every img tag is removed from the
		// body. The stripped text is also written back into the list entry, so that entry stays
		// without tags on later binds even if the network type changes.
		if (MyConfig.noWIFI_image_show_mode
				&& MyConfig.NetWorkType == 2) {
			// 去掉帖子内容中的 img 标签
			Matcher m1 = pattern_pic.matcher(tvContent);

			while (m1.find()) {
				String imgTmpString = m1.group();
				tmpString = tmpString.replace(imgTmpString, "");
			}
			replyLandlords.get(pos).setContent(tmpString);
			tvContent = tmpString;
		}

		final String contentString = tvContent;
		// Not focusable, so the ListView row still receives its clicks, while LinkMovementMethod
		// below makes links inside the body clickable.
		view.content.setFocusable(false);
		view.content.setClickable(true);
		// Html.fromHtml asks the ImageGetter for each img source; getTextImg also receives the
		// TextView and the full body text, and on IOException the trace is printed and null is
		// returned for that image.
		view.content.setText(Html.fromHtml(tvContent, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				Drawable tmpDrawable = null;
				try {
					tmpDrawable = imageDispose.getTextImg(_context, source,
							vc.content, contentString);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return tmpDrawable;
			}
		}, null));

		view.content.setMovementMethod(LinkMovementMethod.getInstance());
		// The condition reduces to "mode on and NetWorkType not 2", which hides the button.
		// Otherwise the button shows only when the entry has pictures, e.g. three URLs give
		// "查看所有图片，共3张", and a click passes the whole URL list to PostImg_Activity under "UrlList".
		if (MyConfig.noWIFI_image_show_mode
				&& !(MyConfig.noWIFI_image_show_mode && MyConfig.NetWorkType == 2)) {
			view.imgButton.setVisibility(View.GONE);
		} else {
			if (tmp.getImgs().size() > 0) {
				view.imgButton.setText("查看所有图片，共" + tmp.getImgs().size() + "张");
				view.imgButton.setFocusable(false);
				view.imgButton.setClickable(true);
				view.imgButton.setVisibility(View.VISIBLE);
				view.imgButton
						.setOnClickListener(new android.view.View.OnClickListener() {
							// 点击显示本楼贴子中的所有图片
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(_context,
										PostImg_Activity.class);
								intent.putExtra("UrlList", tmp.getImgs());
								_context.startActivity(intent);
							}
						});
			} else {
				view.imgButton.setVisibility(View.GONE);
			}

		}

		// Floors 1 to 4 get fixed labels; any other number is shown as is, e.g. floor 7 becomes
		// "7楼：".
		if (tmp.getLou() == 1) {
			view.author.setText("楼主：");
		} else if (tmp.getLou() == 2) {
			view.author.setText("沙发：");
		} else if (tmp.getLou() == 3) {
			view.author.setText("板凳：");
		} else if (tmp.getLou() == 4) {
			view.author.setText("地板：");
		} else {
			view.author.setText(tmp.getLou() + "楼：");
		}

		
		// Equivalent to the mode being on and network not WIFI; the avatar and first picture are
		// hidden, otherwise both load.
		if (MyConfig.noWIFI_image_show_mode
				&& !(MyConfig.noWIFI_image_show_mode && MyConfig.NetWorkType == ConnectivityManager.TYPE_WIFI)) {
			// The avatar view is not held in the ViewHolder, so it is looked up again on each
			// bind.
			ImageView post_img = (ImageView) convertView.findViewById(R.id.post_image);
			post_img.setVisibility(View.GONE);
			view.picimg.setVisibility(View.GONE);
		} else {
			// 显示用户头像
			ImageView post_img = (ImageView) convertView.findViewById(R.id.post_image);
			post_img.setVisibility(View.VISIBLE);
			// The URL tag is rewritten on every bind of a recycled row; the avatar loads at 60 by
			// 60 with defaulticon as placeholder.
			post_img.setTag(tmp.getImgUrl());
			imageDispose.loadDrawable(tmp.getImgUrl(), post_img,
					R.drawable.defaulticon, 60, 60);

			view.picimg.setVisibility(View.VISIBLE);
			// Only the first picture is shown inline, at default_width by default_height; an entry
			// with no pictures hides the view right after it was made visible.
			if (tmp.getImgs().size() != 0) {
				view.picimg.setTag(tmp.getImgs().get(0));
				imageDispose.loadDrawable(tmp.getImgs().get(0), view.picimg,
						R.drawable.defalut_img_big, default_width,
						default_height);
			} else {
				view.picimg.setVisibility(View.GONE);
			}

		}
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		ImageView picimg;
		TextView content;
		TextView author2_content;
		TextView view_replies2;
		TextView author;
		TextView dateline;
		Button imgButton;
	}

	Pattern pattern = Pattern.compile(
			"<img[^<>]+src=['\"]http://[^<>]+>",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Matches any img tag up to the first closing bracket with no '<' inside; getView uses it to
	 * strip tags in no-WIFI mode.
	 */
	Pattern pattern_pic = Pattern.compile("<img(.[^<]*)?()>",
			Pattern.CASE_INSENSITIVE);
	Pattern p = Pattern.compile("(?<=src=['\"])http://((?!/image/smiley/).)*?(?=['\"])", Pattern.CASE_INSENSITIVE);

}
