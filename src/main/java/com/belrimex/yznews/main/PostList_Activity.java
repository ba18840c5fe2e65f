/*
 * Loads the forum thread list for the "fid" extra page by page into a PullToRefreshListView.
 * requestPage is shared state: pull-to-refresh resets it to 1, the load-more button increments it,
 * and PostListRequestTask fetches that page in the background and steps it back after a failed
 * fetch past page 1. setListView then replaces postListInfo on page 1 or appends to it, rebuilds
 * the adapter, restores the scroll position and uses totalPage to decide whether load-more stays
 * visible. firstpos carries the scroll position across pause, resume and opening a thread, and
 * setResumeView restores it.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrimex.yznews.adapter.PostListAdapter;
import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.data.PostInfo;
import com.belrimex.yznews.data.PostListInfo;
import com.belrimex.yznews.data.TabType;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.myview.PullToRefreshListView;
import com.belrimex.yznews.util.Methods;

/**
 * Paged forum thread list with pull-to-refresh, load-more and item opening; only
 * TabType_Sub_PostList opens posts or rebuilds the adapter.
 */
public class PostList_Activity extends Activity {

	public TextView titleleft_btn, titlecenter_btn, titleright_btn;
	private RelativeLayout top;

	private PostListInfo postListInfo = null;
	private PullToRefreshListView listView;
	private PostListAdapter postListAdapter = null;
	/**
	 * Stays 0 until the first response, so before any data arrives requestPage 1 never matches it
	 * and load-more remains visible.
	 */
	private int totalPage = 0; // 列表的总页数
	private int requestPage = 1; // 请求第几页
	private int firstpos = 1; // 保存当前列表状态

	/**
	 * Overwritten in onCreate by the "TabType" extra, which defaults to 0 when missing.
	 */
	private int tabtype = 3; // 模块
	private int postlist_type = 0;// 列表的类型
	private String fid = "";
	private String name = ""; // 标题
	private String parentname = ""; // 父级模块名称
	private boolean ismoreItem = false;// 是否是二次进入的(要带标题)
	ProgressDialog pdialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postlist);
		ExitApplication.getInstance().addActivity(this);

		tabtype = getIntent().getIntExtra("TabType", 0);
		postlist_type = getIntent().getIntExtra("PostListType", 0);
		fid = getIntent().getStringExtra("fid");
		name = getIntent().getStringExtra("name");
		parentname = getIntent().getStringExtra("parentname");
		ismoreItem = getIntent().getBooleanExtra("ismoreItem", false);

		// 主体
		top = (RelativeLayout) findViewById(R.id.top);
		titleleft_btn = (TextView) findViewById(R.id.titleleft_btn);
		titlecenter_btn = (TextView) findViewById(R.id.titlecenter_btn);
		titleright_btn = (TextView) findViewById(R.id.titleright_btn);

		titlecenter_btn.setText(name);

		// The "parentname" extra must be present, because equals is called on it here and again
		// when a thread is opened.
		if (parentname.equals(getString(R.string.Tab_Main_RadioButton_1))) {
			titleright_btn.setVisibility(View.INVISIBLE);
		}

		titleleft_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 发帖
		titleright_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a logged-in user name the button opens account management instead of the
				// post editor.
				if (MyConfig.userName == null || MyConfig.userName.equals("")) {

					Intent intent = new Intent();
					intent.setClass(PostList_Activity.this,
							More_Accountmanager_Activity.class);
					PostList_Activity.this.startActivity(intent);

				} else {
					// With an empty or missing post type list the click does nothing.
					if (MyConfig.postTypeList != null
							&& MyConfig.postTypeList.size() != 0) {
						PostList_Activity.this.sendPost();
					}
				}

			}
		});

		/************************************************************************************
		 *
		 * List部分的初始化
		 *
		 **********************************************************************************/
		listView = (PullToRefreshListView) findViewById(R.id.listView);

		// 下拉刷新
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				PostList_Activity.this.OnRefresh();
			}
		});

		// 加载更多
		listView.loadingbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PostList_Activity.this.loadingData();
			}
		});

		// 点击item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0, the last row, and also the second-to-last row when there are two
				// footer views are treated as non-data rows; any other position is shifted down by
				// one to index postListInfo, so position 1 opens list item 0.
				if (position == 0
						|| position == (listView.getCount() - 1)
						|| (listView.getFooterViewsCount() == 2 && position == (listView
								.getCount() - 2))) {
					return;
				} else {
					position = position - 1;
				}
				Intent intent = new Intent();
				switch (tabtype) {
				case TabType.TabType_Sub_PostList:
					String tid = postListInfo.getList().get(position)
							.getPostBasic().getTid();
					String authorid = postListInfo.getList().get(position)
							.getPostBasic().getAuthorid();
					// This local fid shadows the field and sends the thread's own forum id to the
					// next screen.
					String fid = postListInfo.getList().get(position)
							.getPostBasic().getFid();
					// A missing tid or tid "0" cannot be opened, so the user only gets a toast.
					if (tid == null || tid.equals("0")) {
						ForumToast
								.show(PostList_Activity.this
										.getString(R.string.cannotEnterPost));
						return;
					}
					// 记录最近阅读
					Methods.recordLastViewsPost(postListInfo.getList()
							.get(position).getPostBasic());

					// The scroll position is saved before leaving so that setResumeView can
					// rebuild the adapter and return to the same row.
					firstpos = listView.getFirstVisiblePosition();
					setResumeView();

					// Threads under the second main tab open in Posts_Activity; threads under any
					// other parent open in PostNews_Activity.
					if (parentname.equals(getString(R.string.Tab_Main_RadioButton_2))) {
						intent.setClass(PostList_Activity.this,
								Posts_Activity.class);
						intent.putExtra("parentname", parentname);

					} else {
						intent.setClass(PostList_Activity.this,
								PostNews_Activity.class);
						intent.putExtra("parentname", parentname);
					}
					intent.putExtra("title", name);
					intent.putExtra("fid", fid);
					intent.putExtra("tid", tid);
					intent.putExtra("authorid", authorid);
					PostList_Activity.this.startActivity(intent);
					break;
				}
			}
		});

		// The top title bar is shown only when this screen was entered as a second-level page.
		if (ismoreItem) {
			top.setVisibility(View.VISIBLE);
		} else {
			top.setVisibility(View.GONE);
		}
		// The first fetch uses requestPage 1, so setListView treats it as a replacement.
		new PostListRequestTask().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.cancel();
		}
		// Saved here so that onResume can scroll back to the same row after the adapter is
		// rebuilt.
		firstpos = listView.getFirstVisiblePosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setResumeView();
	}

	/**
	 * 恢复列表的显示状态
	 */
	private void setResumeView() {

		switch (tabtype) {
		case TabType.TabType_Sub_PostList:
			// A non-null adapter means setListView has already run, so the adapter is rebuilt only
			// from loaded data.
			if (postListInfo != null && postListAdapter != null) {
				postListAdapter = new PostListAdapter(this, postListInfo,
						parentname);
				listView.setAdapter(postListAdapter);
			}
			break;
		}

		// 设置到当前指定位置
		listView.setSelectionFromTop(firstpos, 0);
		// Shown first and hidden only on the last page, e.g. requestPage 3 with totalPage 3 hides
		// it.
		listView.loadingbtn.setVisibility(View.VISIBLE);
		// 当前页与总页数相同，则没有下一页
		if (requestPage == totalPage) {
			listView.loadingbtn.setVisibility(View.GONE);
		}

	}

	/**
	 * 加载更多，初始化操作
	 */
	private void loadingData() {
		// The page number is raised before the task starts because doInBackground reads this field
		// to choose the page to fetch.
		requestPage++;
		switch (tabtype) {
		case TabType.TabType_Sub_PostList:
			new PostListRequestTask().execute();
			break;

		}
	}

	/**
	 * 将数据添加至控件
	 */
	private void setListView(PostListInfo result, PullToRefreshListView listView) {

		// 当列表的总长度会发生变化
		firstpos = listView.getFirstVisiblePosition();

		// 有效性判断, (第二次, 第三次... 的网络请求); page 1 (a refresh) replaces the list
		if (requestPage == 1 || postListInfo == null || postListInfo.getList().size() == 0) {
			postListInfo = result;
		} else {
			// Rows of the new page go after those already held, so page 2 continues the list below
			// page 1.
			for (int i = 0; i < result.getList().size(); i++) {
				postListInfo.getList().add(result.getList().get(i));
			}
		}

		// The adapter is rebuilt for every batch, so the scroll position saved above is restored
		// right after.
		postListAdapter = new PostListAdapter(this, postListInfo, parentname);
		listView.setAdapter(postListAdapter);

		// 设置到当前指定位置
		listView.setSelectionFromTop(firstpos, 0);
		// After a refresh the list jumps to position 1, the first data row, skipping position 0.
		if (requestPage == 1)
			listView.setSelection(1);

		// Taken from the latest response, so the page count follows the server on every load.
		totalPage = postListInfo.getPage().getTotal_page();

		// 当前页与总页数相同，则没有下一页
		if (requestPage == totalPage) {
			listView.loadingbtn.setVisibility(View.GONE);
		} else {
			listView.loadingbtn.setVisibility(View.VISIBLE);
		}

		postListAdapter.notifyDataSetChanged();
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * 下拉刷新
	 */
	public void OnRefresh() {

		// Page 1 makes setListView replace the list instead of appending to it; until then, and if
		// the request fails, the rows shown keep their data.
		requestPage = 1;
		switch (postlist_type) {
		case 0: // 列表
			new PostListRequestTask().execute();
			break;
		}
	}

	/****************************************************************************
	 *
	 * PostListRequestTask 网络请求部分内容
	 *
	 ***************************************************************************/

	public class PostListRequestTask extends
			AsyncTask<Void, Void, PostListInfo> {

		@Override
		protected PostListInfo doInBackground(Void... params) {

			// Runs off the main thread and reads the requestPage and fid fields; this local
			// shadows the field, which is only replaced in setListView on the main thread.
			PostListInfo postListInfo = DataDispose.getPostListInfo(0, fid,
					String.valueOf(requestPage));

			// 返回空指针，当前页减一
			if (postListInfo == null && requestPage != 1) {
				// If loading page 3 fails, requestPage returns to 2 so the next load-more asks for
				// page 3 again; page 1 is never decremented to 0.
				requestPage = requestPage - 1;
			}

			return postListInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			/* 非二级页面时，使用父Activity显示loading */
			if (ismoreItem)
				pdialog = new ProgressDialog(PostList_Activity.this);
			else
				pdialog = new ProgressDialog(PostList_Activity.this.getParent());
			pdialog.setMessage("网络请求中，请耐心等候！");
			// The dialog cannot be dismissed by the user, so it stays up until onPostExecute or
			// onPause cancels it.
			pdialog.setCancelable(false);
			pdialog.show();
		}

		@Override
		protected void onPostExecute(PostListInfo data) {
			if (pdialog != null && pdialog.isShowing()) {
				pdialog.cancel();
			}
			listView.setFid(fid);
			// The pull-to-refresh state is ended before the data check, so it is reset even when
			// the request failed.
			listView.onRefreshComplete();// 下拉刷新

			// 网络异常或手机服务器异常
			if (Methods.disposeDataException(data))
				return;

			PostListInfo result = data;
			// 帖子有数据, 添加
			if (result.getList().size() != 0) {
				setListView(result, listView);
			} else {
				// An empty page leaves the list as it is and only shows a hint.
				ForumToast.show(PostList_Activity.this
						.getString(R.string.hint_NoData));
			}
		}
	}

	/****************************************************************************
	 *
	 * 发布 . 即开始编辑器
	 *
	 ***************************************************************************/
	// 跳转发布信息的方法
	public void sendPost() {
		Intent intent = new Intent();
		intent.setClass(PostList_Activity.this, SendPost_Activity.class);
		// The editor receives type 0 together with this forum's title.
		intent.putExtra("sendpostType", 0);
		intent.putExtra("name", name);
		startActivity(intent);
	}

	private static final int DIALOG_EXIT = 0;

	/*
	 * 返回创建的对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_EXIT: // 创建退出对话框
			AlertDialog isExit = new AlertDialog.Builder(this)
					.setTitle(R.string.hint_Msg)
					.setMessage(R.string.isExitAPP)
					.setPositiveButton(R.string.ok, exitListener)
					.setNegativeButton(R.string.cancel, null).create();
			return isExit;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * 对话框监听器
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) { // 处理单击事件
			// The login fields in MyConfig are cleared before every activity registered with
			// ExitApplication is closed.
			MyConfig.uid = 0;
			MyConfig.userName = "";
			MyConfig.userHash = "";
			ExitApplication.getInstance().exit();
		}
	};

	/**
	 * 点击返回键：二级页面直接关闭，否则弹出退出提示
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in both cases: a second-level page simply closes, while a top-level
		// page asks whether to quit the app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ismoreItem) {
				this.finish();
				return true;
			} else {
				// The key is consumed, so the system does not also handle back.
				showDialog(DIALOG_EXIT);
				return true;
			}
		}
		return false;
	}
}
