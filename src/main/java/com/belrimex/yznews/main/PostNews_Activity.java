/*
 * Reuses the thread screen with a news layout. After the base class fills the reply list, it shows
 * the first post's subject as HTML and its content, with its images, in a web view.
 */
package com.belrimex.yznews.main;

import android.text.Html;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.data.PostInfo;
import com.belrimex.yznews.data.ReplyLandlord;

/**
 * 资讯帖子：首帖正文显示在跟帖列表上方
 */
public class PostNews_Activity extends Posts_Activity {

	@Override
	protected int getLayoutId() {
		return R.layout.postnews_activity;
	}

	@Override
	protected void showPosts(PostInfo postInfo) {
		super.showPosts(postInfo);
		// Index 0 exists because the base task calls showPosts only after checking that the reply
		// list is not empty.
		ReplyLandlord first = postInfo.getReplyList().get(0);
		((TextView) findViewById(R.id.post_title)).setText(Html.fromHtml(first.getSubject()));
		// 正文后附上首帖的图片
		String html = first.getContent();
		for (String img : first.getImgs()) {
			// Each image is added as an img tag capped at the page width; relative src paths
			// resolve against apiHost plus a slash, which is passed as the base URL.
			html += "<br><img src=\"" + img + "\" style=\"max-width:100%\">";
		}
		((WebView) findViewById(R.id.post_webview)).loadDataWithBaseURL(MyConfig.apiHost + "/",
				html, "text/html", "utf-8", null);
	}
}
