/*
 * Shows a forum thread page by page in a list. It has paging buttons, a starter-only toggle, a
 * latest-first toggle and a reply button. Each change of view sets the state fields uid and
 * orderType and calls loadPage, which runs PostRequestTask in the background. The task checks the
 * result, records the starter's uid from floor 1, and hands the page to showPosts, which
 * subclasses can extend. getLayoutId is called before any view lookup, so a subclass layout must
 * contain every view id used here.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrimex.yznews.adapter.PostAdapter;
import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.data.PostInfo;
import com.belrimex.yznews.data.ReplyLandlord;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.util.Methods;

import java.util.ArrayList;

/**
 * 帖子内容（话题）：分页、只看楼主、最新回复在前、回帖
 */
public class Posts_Activity extends Activity {

	/**
	 * Decides how list rows map onto replyList and is passed on to PostAdapter.
	 */
	protected String parentname = "";
	private String tid = "";
	private String landlordUid = "";	// 楼主uid
	/**
	 * An empty string shows every floor and the starter's uid shows only the starter's posts; null
	 * means the starter is not yet known and the task must look them up first.
	 */
	private String uid = "";			// 只看楼主时为楼主uid
	private int orderType = 0;			// 1 为最新回复在前
	/**
	 * currentPage and totalPage come from the last page shown and bound the paging buttons;
	 * totalPage is at least 1.
	 */
	private int currentPage = 1;
	private int totalPage = 1;
	private ArrayList<ReplyLandlord> replyList = new ArrayList<ReplyLandlord>();

	private ListView listView;
	private TextView posts_page_btn;
	private TextView posts_onlylandlord;
	private TextView posts_latestpost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		ExitApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		parentname = intent.getStringExtra("parentname");
		tid = intent.getStringExtra("tid");
		if (intent.getStringExtra("authorid") != null) {
			// landlordUid stays empty when the extra is missing, until floor 1 of a loaded page
			// supplies it.
			landlordUid = intent.getStringExtra("authorid");
		}

		((TextView) findViewById(R.id.titlecenter_btn)).setText(intent.getStringExtra("title"));
		findViewById(R.id.titleleft_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.posts_listview);
		// 点击楼层中的图片，查看大图
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When parentname is "话题" rows map one-to-one onto replyList; otherwise row 0 maps
				// to index 1, so tapping row 0 opens the second reply's images.
				ReplyLandlord reply = replyList.get(parentname.equals("话题") ? position : position + 1);
				// Only the first image of a floor opens the viewer, and floors without images
				// ignore the tap.
				if (reply.getImgs().size() != 0) {
					Intent intent = new Intent(Posts_Activity.this, ImageShow_Activity.class);
					intent.putExtra("imgSrc", reply.getImgs().get(0));
					startActivity(intent);
				}
			}
		});

		posts_page_btn = (TextView) findViewById(R.id.posts_page_btn);
		findViewById(R.id.posts_butpgup_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPage > 1) {
					loadPage(currentPage - 1);
				} else {
					ForumToast.show("已经是首页了！");
				}
			}
		});
		findViewById(R.id.posts_butpgdown_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentPage < totalPage) {
					loadPage(currentPage + 1);
				} else {
					ForumToast.show("已经是底页了！");
				}
			}
		});

		posts_onlylandlord = (TextView) findViewById(R.id.posts_onlylandlord);
		posts_onlylandlord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The starter-only toggle resets to floor order and page 1; uid flips between
				// empty and landlordUid, so with landlordUid "57", "" becomes "57" and "57"
				// becomes "".
				orderType = 0;
				uid = uid.equals("") ? landlordUid : "";
				loadPage(1);
			}
		});
		posts_latestpost = (TextView) findViewById(R.id.posts_latestpost);
		posts_latestpost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Latest-first flips orderType between 1 and 0 and clears the author filter, so
				// the two modes are never on together.
				orderType = orderType == 1 ? 0 : 1;
				uid = "";
				loadPage(1);
			}
		});

		findViewById(R.id.posts_reply_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replying needs a loaded page because tid and fid are taken as ints from the
				// first loaded floor, not from the intent.
				if (replyList.size() == 0) {
					return;
				}
				Intent intent = new Intent(Posts_Activity.this, ReplyPost_Activity.class);
				intent.putExtra("tid", replyList.get(0).getTid());
				intent.putExtra("fid", replyList.get(0).getFid());
				startActivity(intent);
			}
		});

		// 设置为只看楼主时默认只看楼主
		if (MyConfig.posts_show_mode == 1) {
			// In starter-only default mode, an unknown starter (empty landlordUid) sets uid to
			// null, which makes the background task look up the author of the first floor.
			uid = landlordUid.equals("") ? null : landlordUid;
		}
		loadPage(1);
	}

	protected int getLayoutId() {
		return R.layout.post_activity;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 回帖后返回时刷新当前页
		loadPage(currentPage);
	}

	private void loadPage(int page) {
		// Each call starts its own task with the page number as its argument, and each result is
		// shown when it arrives.
		new PostRequestTask().execute(page);
	}

	/**
	 * 显示一页帖子
	 */
	protected void showPosts(PostInfo postInfo) {
		replyList = postInfo.getReplyList();
		currentPage = postInfo.getPage().getCurPage();
		// Clamped so an empty thread still shows a page count; 0 items gives getTotal_page 0,
		// shown as currentPage/1.
		totalPage = Math.max(1, postInfo.getPage().getTotal_page());
		posts_page_btn.setText(currentPage + "/" + totalPage);
		// Each label names what the next tap will do, not the mode now in effect.
		posts_onlylandlord.setText(uid.equals("") ? "只看楼主" : "查看全部");
		posts_latestpost.setText(orderType == 1 ? "按楼层" : "最新回复");
		listView.setAdapter(new PostAdapter(this, replyList, parentname));
	}

	class PostRequestTask extends AsyncTask<Integer, Void, PostInfo> {
		@Override
		protected PostInfo doInBackground(Integer... params) {
			// 楼主未知时先取第一页得到楼主uid
			if (uid == null) {
				// The lookup fetches page 1 with no author filter in floor order and takes the
				// author id of its first entry; if that fails, uid becomes empty and every floor
				// is shown.
				PostInfo first = DataDispose.getPostInfo(tid, "1", "", 0);
				uid = first != null && first.getReplyList().size() != 0
						? String.valueOf(first.getReplyList().get(0).getAuthorid()) : "";
			}
			// The page number comes from the execute argument, while uid and orderType are read as
			// they stand at this moment.
			return DataDispose.getPostInfo(tid, String.valueOf(params[0]), uid, orderType);
		}

		@Override
		protected void onPostExecute(PostInfo result) {
			// Results that disposeDataException flags stop here, before any field or view is
			// touched.
			if (Methods.disposeDataException(result)) {
				return;
			}
			if (result.getReplyList().size() == 0) {
				ForumToast.show(getString(R.string.cannotEnterPost));
				return;
			}
			for (ReplyLandlord reply : result.getReplyList()) {
				// Whenever floor 1 is in a result, its author becomes landlordUid, so the first
				// page in floor order sets the uid that the starter-only toggle uses.
				if (reply.getLou() == 1) {
					landlordUid = String.valueOf(reply.getAuthorid());
				}
			}
			showPosts(result);
		}
	}
}
