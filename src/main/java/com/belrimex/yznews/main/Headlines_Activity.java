/*
 * Shows a paged list of headline entries for one tab, with an image gallery added as a list
 * header, and opens the post or web page an entry points to. Each page is fetched by
 * HandlinesRequestTask: onPreExecute shows a non-cancelable progress dialog, doInBackground asks
 * DataDispose for the page numbered by currentpage, and onPostExecute either replaces
 * handlinesinfo or appends to it, then rebuilds both adapters. Pull-to-refresh resets currentpage
 * to 1, while the footer's loading button advances it. totalpage is recomputed from the first
 * entry after each successful load and decides whether that button stays visible. firstpos carries
 * the scroll position across onPause/onResume and across reloads.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrimex.yznews.adapter.HandlinesAdapter;
import com.belrimex.yznews.adapter.HeadlineImgsAdapter;
import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.data.HandlinesInfo;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.myview.MyGallery;
import com.belrimex.yznews.myview.PullToRefreshListView;

public class Headlines_Activity extends Activity {

	private PullToRefreshListView listview;
	private RelativeLayout handlinesview;
	private MyGallery gallery_home_imglist;
	private HandlinesInfo handlinesinfo = new HandlinesInfo();
	private HandlinesAdapter handlinesadapter = null;
	/**
	 * First visible list position, saved in onPause and before each merge and restored with
	 * setSelectionFromTop; the click listeners' position parameter has the same name and shadows
	 * it inside them.
	 */
	private int firstpos = 1;
	private String name = "";
	/**
	 * Page limit checked by the loading button; it starts at 3 and is replaced by a ceiling of
	 * replies over perPage after each successful load.
	 */
	private int totalpage = 3;
	/**
	 * Tab type read from the TabType extra and passed with the page number to every fetch.
	 */
	private int type = 0;
	private HeadlineImgsAdapter headlineImgsAdapter;
	private ProgressDialog pdialog;
	/**
	 * Guards addHeaderView so the gallery header goes into the list once, on the first load that
	 * returns entries.
	 */
	private boolean isAddHeaderView = false;
	private static final int DIALOG_EXIT = 0;

	String parentname = "";

	/**
	 * 1-based page to fetch; the loading button increments it before requesting, and
	 * doInBackground rolls it back when that fetch returns null.
	 */
	private int currentpage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_postlist);
		ExitApplication.getInstance().addActivity(this);
		type = this.getIntent().getIntExtra("TabType", 0);
		name = this.getIntent().getStringExtra("name");
		parentname = this.getIntent().getStringExtra("parentname");

		listview = (PullToRefreshListView) findViewById(R.id.listView);

		listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (listview != null) {
					OnRefresh();// 刷新操作
				}
			}
		});

		handlinesview = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.handlinesview, null);

		gallery_home_imglist = (MyGallery) handlinesview
				.findViewById(R.id.gallery_home_imglist);

		gallery_home_imglist.setFocusable(true);
		gallery_home_imglist.setFocusableInTouchMode(true);
		gallery_home_imglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int firstpos, long id) {
				view.requestFocus();

				if (handlinesinfo.getHandlinesImg().get(firstpos).getTid() != null
						&& !handlinesinfo.getHandlinesImg().get(firstpos)
								.getTid().equals("")
						&& !handlinesinfo.getHandlinesImg().get(firstpos)
								.getTid().equals("0")) {
					Intent intent_Posts = new Intent();
					// The literal compared here selects Posts_Activity, and every other parentname
					// selects PostNews_Activity; both get the same four extras.
					if (parentname.equals("话题")) {
						intent_Posts.setClass(Headlines_Activity.this,
								Posts_Activity.class);
					} else {
						intent_Posts.setClass(Headlines_Activity.this,
								PostNews_Activity.class);
					}

					intent_Posts.putExtra("title", name);
					intent_Posts.putExtra("parentname", parentname);
					intent_Posts.putExtra("tid", handlinesinfo.getHandlinesImg()
							.get(firstpos).getTid());
					intent_Posts.putExtra("fid", handlinesinfo.getHandlinesImg()
							.get(firstpos).getFid());
					startActivity(intent_Posts);

				} else if (handlinesinfo.getHandlinesImg().get(firstpos)
						.getUrl() != null
						&& !handlinesinfo.getHandlinesImg().get(firstpos)
								.getUrl().equals("0")
						&& handlinesinfo.getHandlinesImg().get(firstpos)
								.getUrl().contains("http://")) {
					Uri uri = Uri.parse(handlinesinfo.getHandlinesImg()
							.get(firstpos).getUrl());
					Intent intent_Posts = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent_Posts);
				} else {
					Toast.makeText(Headlines_Activity.this, "您无法进入帖子！",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		listview.loadingbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentpage++;

				// Pages up to totalpage are fetched by this button; past it the bottom-of-list toast
				// shows instead.
				if (currentpage >= 1 && currentpage <= totalpage) {
					loadingData();
				} else {
					Toast.makeText(Headlines_Activity.this, "已经是底页了！",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Initial load of page 1; its result is also what first adds the gallery header.
		new HandlinesRequestTask().execute();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int firstpos, long id) {

				// Positions 0 and 1, the last position, and the second-last when there are two
				// footers are header or footer rows, and clicks on them do nothing.
				if ((listview.getFooterViewsCount() == 2 && (firstpos == listview
						.getCount() - 2))
						|| firstpos == 0
						|| firstpos == listview.getCount() - 1
						|| firstpos == 1)

				{

				} else {
					// Data rows follow two header rows, so subtracting 2 turns a list position
					// into a list index; position 5 becomes handlinesList index 3.
					firstpos = firstpos - 2;
					if (handlinesinfo.getHandlinesList().get(firstpos).getTid() != null
							&& !handlinesinfo.getHandlinesList().get(firstpos)
									.getTid().equals("")
							&& !handlinesinfo.getHandlinesList().get(firstpos)
									.getTid().equals("0")) {
						Intent intent_Posts = new Intent();
						if (parentname.equals("话题")) {
							intent_Posts.setClass(Headlines_Activity.this,
									Posts_Activity.class);
						} else {
							intent_Posts.setClass(Headlines_Activity.this,
									PostNews_Activity.class);
						}

						intent_Posts.putExtra("title", name);
						intent_Posts.putExtra("parentname", parentname);
						intent_Posts
								.putExtra("tid", handlinesinfo
										.getHandlinesList().get(firstpos)
										.getTid());
						intent_Posts.putExtra("fid", handlinesinfo
								.getHandlinesList().get(firstpos).getFid());
						startActivity(intent_Posts);

					} else if (handlinesinfo.getHandlinesList().get(firstpos)
							.getUrl() != null
							&& !handlinesinfo.getHandlinesList().get(firstpos)
									.getUrl().equals("0")
							&& handlinesinfo.getHandlinesList().get(firstpos)
									.getUrl().contains("http://")) {
						Uri uri = Uri.parse(handlinesinfo.getHandlinesList()
								.get(firstpos).getUrl());
						Intent intent_Posts = new Intent(Intent.ACTION_VIEW,
								uri);
						startActivity(intent_Posts);
					} else {
						Toast.makeText(Headlines_Activity.this, "您无法进入帖子！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (pdialog != null) {
			if (pdialog.isShowing()) {
				pdialog.cancel();
			}
		}
		// Captured here so onResume can scroll back to the same row.
		firstpos = listview.getFirstVisiblePosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds only once a load has produced entries and an adapter; before the first result
		// nothing is set here.
		if (handlinesinfo != null && handlinesinfo.getHandlinesList().size() != 0
				&& handlinesadapter != null) {
			handlinesadapter = new HandlinesAdapter(this,
					handlinesinfo.getHandlinesList());
			if (handlinesinfo.getHandlinesImg() != null
					&& handlinesinfo.getHandlinesImg().size() != 0) {

				headlineImgsAdapter = new HeadlineImgsAdapter(this,
						handlinesinfo.getHandlinesImg());

				gallery_home_imglist.setAdapter(headlineImgsAdapter);
			}
			listview.setAdapter(handlinesadapter);
			listview.setSelectionFromTop(firstpos, 0);
			int replies = handlinesinfo.getHandlinesList().get(0).getReplies();
			// Ceiling division using the first entry: replies 45 and perPage 20 give (45 + 19) /
			// 20 = 3 pages.
			totalpage = (replies
					+ handlinesinfo.getHandlinesList().get(0).getPerPage() - 1)
					/ handlinesinfo.getHandlinesList().get(0).getPerPage();

			// The load-more button is hidden once the current page reaches the last one.
			if (currentpage >= totalpage) {
				listview.loadingbtn.setVisibility(View.GONE);
			} else {
				listview.loadingbtn.setVisibility(View.VISIBLE);
			}

		}
	}

	// 刷新
	public void OnRefresh() {
		if (listview != null) {
			currentpage = 1;
			// Page 1 makes onPostExecute replace rather than append, so the refreshed page 1 is not
			// added after stale rows; if the request fails, the rows shown keep their data.
			new HandlinesRequestTask().execute();
		}
	}

	/**
	 * 数据请求
	 */
	class HandlinesRequestTask extends
			AsyncTask<Void, Void, HandlinesInfo> {

		@Override
		protected void onPostExecute(HandlinesInfo result) {
			// Done before any branch, so every outcome, failures included, clears both the
			// progress dialog and the pull-to-refresh state.
			pdialog.cancel();

			listview.setFid("Handlines");

			listview.onRefreshComplete();

			// The first two branches cover both null cases, so the later branches always get a
			// non-null result; MyConfig.online chooses between a no-network dialog with a shortcut
			// to wireless settings and a timeout toast.
			if (!MyConfig.online && result == null) {
				// 无网络，创建对话框
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						Headlines_Activity.this);
				dialog.setTitle("提示信息").setMessage("网络未连接")
						.setPositiveButton("设置网络连接", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Headlines_Activity.this.startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}
						}).setNegativeButton("关闭", null).show();
			}else if(MyConfig.online && result==null){
				Toast.makeText(Headlines_Activity.this, "网络连接超时！", Toast.LENGTH_SHORT).show();
			} else if (result.getHandlinesList().size() == 0) {
				Toast.makeText(Headlines_Activity.this, "已经是底页了！",
						Toast.LENGTH_SHORT).show();
			} else {
				firstpos = listview.getFirstVisiblePosition();

				// Later pages append only their list entries, so gallery images stay those of the
				// last replacing load; page 1, or an empty current list, replaces handlinesinfo
				// whole.
				if (currentpage != 1 && handlinesinfo != null
						&& handlinesinfo.getHandlinesList().size() != 0) {
					for (int i = 0; i < result.getHandlinesList().size(); i++) {
						handlinesinfo.getHandlinesList().add(
								result.getHandlinesList().get(i));
					}
				} else {
					handlinesinfo = result;
				}

				handlinesadapter = new HandlinesAdapter(Headlines_Activity.this,
						handlinesinfo.getHandlinesList());

				if (handlinesinfo.getHandlinesImg() != null
						&& handlinesinfo.getHandlinesImg().size() != 0) {

					headlineImgsAdapter = new HeadlineImgsAdapter(
							Headlines_Activity.this,
							handlinesinfo.getHandlinesImg());

					gallery_home_imglist.setAdapter(headlineImgsAdapter);
				}
				if (!isAddHeaderView) {
					// Added before setAdapter below, which older ListView versions require for
					// header views.
					listview.addHeaderView(handlinesview);
					isAddHeaderView = true;
				}

				listview.setAdapter(handlinesadapter);
				handlinesadapter.notifyDataSetChanged();
				// Restores the position captured before the merge so appending does not move the
				// view; a page-1 load then selects position 1, the gallery header row the click
				// handler skips.
				listview.setSelectionFromTop(firstpos, 0);
				if (currentpage == 1) {
					listview.setSelection(1);
				}

				listview.setVisibility(View.VISIBLE);

				int replies = handlinesinfo.getHandlinesList().get(0)
						.getReplies();
				// Same ceiling formula as onResume, taken from the merged list's first entry.
				totalpage = (replies
						+ handlinesinfo.getHandlinesList().get(0).getPerPage() - 1)
						/ handlinesinfo.getHandlinesList().get(0).getPerPage();
				handlinesadapter.notifyDataSetChanged();
				if (currentpage >= totalpage) {
					listview.loadingbtn.setVisibility(View.GONE);
				} else {
					listview.loadingbtn.setVisibility(View.VISIBLE);
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog uses the embedding parent activity as its context rather than this
			// activity.
			pdialog = new ProgressDialog(Headlines_Activity.this.getParent());
			pdialog.setMessage("网络数据请求中，请耐心等候！");
			pdialog.setCancelable(false);
			pdialog.show();
		}

		@Override
		protected HandlinesInfo doInBackground(Void... params) {
			// Runs off the main thread and reads currentpage as it is when the task runs.
			HandlinesInfo result = DataDispose.getHandlinesInfo(
					String.valueOf(currentpage), type);
			if (result == null) {
				// A failed later page steps currentpage back, so the next press of the loading
				// button asks for the same page again; page 1 is left at 1.
				if (currentpage != 1) {
					currentpage--;
				}
			}
			return result;
		}
	}

	// 加载更多页数据
	private void loadingData() {
		new HandlinesRequestTask().execute();
	}

	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clears the stored login fields in MyConfig before calling ExitApplication's exit.
			MyConfig.uid = 0;
			MyConfig.userName = "";
			MyConfig.userHash = "";
			ExitApplication.getInstance().exit();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_EXIT:
			// Exit confirmation built on the parent activity's context; only its positive button
			// runs exitListener.
			return new AlertDialog.Builder(Headlines_Activity.this.getParent())
					.setTitle(R.string.hint_Msg).setMessage(R.string.isExitAPP)
					.setPositiveButton(R.string.ok, exitListener)
					.setNegativeButton(R.string.cancel, null).create();
		}
		return super.onCreateDialog(id);
	}
}
