/*
 * Shows a paged grid of photo groups loaded in the background, adds the next page as the user
 * scrolls, and opens a tapped group's pictures in PhotoList_Activity. onCreate sets up the views
 * and then starts a RequestTask for page 1. The scroll callback raises requestPage and starts
 * another task while pages remain, and the task's onPostExecute replaces or extends photoInfo,
 * rebuilds the adapter and reads totalPage. requestPage, totalPage and photoInfo are shared by the
 * task, the scroll callback and the refresh menu item. The Menu and Back keys show a popup menu or
 * an exit prompt that clears the login fields in MyConfig.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrimex.yznews.adapter.PhotoGalleryAdapter;
import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.data.Photo;
import com.belrimex.yznews.data.PhotoInfo;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.listener.AutoLoadListener;
import com.belrimex.yznews.listener.AutoLoadListener.AutoLoadCallBack;
import com.belrimex.yznews.myview.ForumToast;
import com.google.gson.Gson;

public class PhotoGallery_Activity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photogallery_activity);
		ExitApplication.getInstance().addActivity(this);
		// initcomponents must run before initdata, because the task's onPostExecute uses
		// photogallery_gridView, which stays null until it is found here.
		initcomponents();
		initdata();

	}

	// 标题栏顶部右边的按钮
	public TextView titleright_btn;
	private GridView photogallery_gridView;
	/**
	 * Page sent with the next request: raised by the scroll callback, lowered again by
	 * doInBackground when a later page returns null, and reset to 1 by OnRefresh.
	 */
	private int requestPage = 1;// 请求图片帖列表的页面
	/**
	 * Updated after each successful load; the scroll callback requests a page only while
	 * requestPage is at most totalPage, e.g. with totalPage 3 and requestPage 3, the next scroll
	 * makes it 4 and sends nothing.
	 */
	private int totalPage = 1;// 总页数
	/**
	 * Holds the items of every page loaded so far; item clicks index its photo list by grid
	 * position, so it must stay the adapter's data.
	 */
	private PhotoInfo photoInfo = null;
	private PhotoGalleryAdapter photoGalleryAdapter = null;

	private void initcomponents() {
		titleright_btn = (TextView) findViewById(R.id.titleright_btn);
		titleright_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(PhotoGallery_Activity.this,
						More_Accountmanager_Activity.class);
				PhotoGallery_Activity.this.startActivity(intent);

			}
		});
		// The same check is repeated in onResume, so the label picks up a login or logout made on
		// the account screen.
		if (MyConfig.userName != null && !MyConfig.userName.equals("")) {
			titleright_btn.setText(MyConfig.userName);
		} else {
			titleright_btn.setText(getString(R.string.login));
		}

		photogallery_gridView = (GridView) findViewById(R.id.photogallery_gridView);
		// 设置滚动加载数据的监听事件
		AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
		photogallery_gridView.setOnScrollListener(autoLoadListener);
		photogallery_gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// In no-image mode, tapping an item does nothing unless the network is
						// WIFI, matching the dialog shown after loading.
						if (MyConfig.noWIFI_image_show_mode && MyConfig.NetWorkType != ConnectivityManager.TYPE_WIFI) {// 无图模式且非WIFI时不打开图片
							return;
						}
						Intent intent = new Intent();
						intent.setClass(PhotoGallery_Activity.this,
								PhotoList_Activity.class);
						Bundle b = new Bundle();
						String json_str = "";
						// A null group, or one with no pictures, sends an empty string as imgList;
						// otherwise the group's picture list goes as Gson JSON for
						// PhotoList_Activity to read.
						if (photoInfo.getPhotoList().get(position) == null
								|| photoInfo.getPhotoList().get(position)
										.getPhotoList() == null
								|| photoInfo.getPhotoList().get(position)
										.getPhotoList().size() == 0) {
							json_str = "";
						} else {
							json_str = new Gson().toJson(photoInfo
									.getPhotoList().get(position).getPhotoList());
						}

						b.putString("imgList", json_str);
						b.putString("title_big", photoInfo.getPhotoList()
								.get(position).getTitle());
						b.putString("tid",photoInfo.getPhotoList().get(position).getId());
						intent.putExtras(b);
						PhotoGallery_Activity.this.startActivity(intent);

					}
				});
	}

	private void initdata() {
		new RequestTask().execute();
	}

	ProgressDialog pdialog;

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling here keeps the progress dialog from staying on screen while another activity
		// is shown; onPostExecute also cancels it when the request ends.
		if (pdialog != null && pdialog.isShowing() == true) {
			pdialog.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (MyConfig.userName != null && !MyConfig.userName.equals("")) {
			titleright_btn.setText(MyConfig.userName);
		} else {
			titleright_btn.setText(getString(R.string.login));
		}
		// Redraws the grid with its current data each time the screen comes back.
		if (photoGalleryAdapter != null) {
			photoGalleryAdapter.notifyDataSetChanged();
		}
	}

	public class RequestTask extends AsyncTask<Void, Void, PhotoInfo> {

		@Override
		protected void onPostExecute(PhotoInfo result) {
			pdialog.cancel();
			// Order of the branches matters: the two null results are handled first, offline with
			// a dialog leading to the wireless settings and online as a timeout toast, so the
			// empty-list check only sees a non-null result.
			if (MyConfig.online == false && result == null) {
				new AlertDialog.Builder(PhotoGallery_Activity.this)
						.setTitle("提示信息")
						.setMessage("网络未连接")
						.setPositiveButton("设置网络连接",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startActivity(new Intent(
												android.provider.Settings.ACTION_WIRELESS_SETTINGS));
									}
								}).setNegativeButton("关闭", null).show();

			} else if (MyConfig.online == true && result == null) {
				Toast.makeText(PhotoGallery_Activity.this, "网络连接超时！",
						Toast.LENGTH_SHORT).show();

			} else if (result.getPhotoList().size() == 0) {
				Toast.makeText(PhotoGallery_Activity.this, "已经是底页了！",
						Toast.LENGTH_SHORT).show();
			} else {
				// Setting a new adapter returns the grid to the top, so the first visible position
				// is saved here and restored by setSelection, keeping the view in place when a
				// page is appended.
				int firstpos = photogallery_gridView
						.getFirstVisiblePosition();

				// Page 1 (a first load or a refresh) or a null or empty photoInfo means the result
				// replaces it; otherwise the new page's items are appended so the grid grows page
				// by page.
				if (requestPage == 1 || photoInfo == null || photoInfo.getPhotoList().size() == 0) {
					photoInfo = result;
				} else {
					for (int i = 0; i < result.getPhotoList().size(); i++) {
						photoInfo.getPhotoList().add(result.getPhotoList().get(i));
					}
				}
				photoGalleryAdapter = new PhotoGalleryAdapter(
						PhotoGallery_Activity.this, photoInfo);
				photogallery_gridView.setAdapter(photoGalleryAdapter);
				photoGalleryAdapter.notifyDataSetChanged();
				photogallery_gridView.setSelection(firstpos);
				// After an append, photoInfo keeps the page info of the response that last
				// replaced the list, so totalPage is read from that response.
				totalPage = photoInfo.getPage().getTotal_page();
				// Uses the DIALOG_NONETWORK id, so the notice is built by onCreateDialog.
				if (MyConfig.noWIFI_image_show_mode&& MyConfig.NetWorkType != ConnectivityManager.TYPE_WIFI) {
					showDialog(DIALOG_NONETWORK);
					return;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is made for each request; it is not cancelable, so the Back key cannot
			// hide it while the page loads.
			pdialog = new ProgressDialog(PhotoGallery_Activity.this);
			pdialog.setMessage("图片加载中，请等候！");
			pdialog.setCancelable(false);
			pdialog.show();
		}

		@Override
		protected PhotoInfo doInBackground(Void... params) {
			// Asks for 10 groups per page. A failed page above 1 steps back so the next scroll
			// asks for it again: requestPage 3 fails, becomes 2, and the next scroll raises it to
			// 3 once more; page 1 is never lowered.
			PhotoInfo mphotoInfo = DataDispose.getPhotoGroupInfo(
					String.valueOf(requestPage), String.valueOf(10));
			if (mphotoInfo == null && requestPage != 1)
				requestPage -= 1;
			return mphotoInfo;
		}
	}

	// 自动加载
	AutoLoadCallBack callBack = new AutoLoadCallBack() {

		@Override
		public void execute() {
			Toast.makeText(PhotoGallery_Activity.this, "加载数据", 500).show();
			// The page is raised before the check, so when no page remains requestPage is left one
			// past totalPage and no task runs.
			requestPage += 1;

			if (requestPage <= totalPage) {
				new RequestTask().execute();
			} else {
				ForumToast.show("无更多数据！");
			}
		}
	};

	/**
	 * Dialog id passed to showDialog by onPostExecute and matched in onCreateDialog.
	 */
	private static final int DIALOG_NONETWORK = 0;

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		Dialog dialog = null;

		switch (id) {

		case DIALOG_NONETWORK:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.hint_Msg)
					.setMessage(R.string.hint_NOWIFI)
					.setPositiveButton(R.string.ok, null).create();
			break;

		default:
			// Any other id gets the default handling, which returns no dialog of its own.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// 菜单
	private RelativeLayout menu_refresh;
	private RelativeLayout menu_set;
	private RelativeLayout menu_about;
	private RelativeLayout menu_exit;
	private boolean menu_display = false;
	private PopupWindow pw = null;

	/**
	 * menu_display records whether the popup is showing, so a second Menu press or a Back press
	 * dismisses it instead of opening another.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!menu_display) {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.pw_menu, null);
				pw = new PopupWindow(view,
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The popup is anchored to the main_radio view found through getParent, so this
				// activity must be hosted in a parent activity whose layout has that view.
				pw.showAtLocation((View) this.getParent().findViewById(
						R.id.main_radio), Gravity.BOTTOM, 0, 0);

				menu_refresh = (RelativeLayout) view
						.findViewById(R.id.menu_refresh);
				menu_refresh.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						pw.dismiss();
						menu_display = false;
						OnRefresh();
					}
				});

				menu_set = (RelativeLayout) view.findViewById(R.id.menu_set);
				menu_set.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						pw.dismiss();
						menu_display = false;
						Intent intent = new Intent();
						intent.setClass(PhotoGallery_Activity.this,
								More_SystemSet_Activity.class);
						PhotoGallery_Activity.this.startActivity(intent);
					}
				});

				menu_about = (RelativeLayout) view
						.findViewById(R.id.menu_about);
				menu_about.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						pw.dismiss();
						menu_display = false;
						Intent intent = new Intent();
						intent.setClass(PhotoGallery_Activity.this,
								More_AboutAS_Activity.class);
						PhotoGallery_Activity.this.startActivity(intent);
					}
				});

				menu_exit = (RelativeLayout) view.findViewById(R.id.menu_exit);
				menu_exit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						pw.dismiss();
						menu_display = false;
						new AlertDialog.Builder(PhotoGallery_Activity.this)
								.setTitle("提示信息")
								.setMessage("是否关闭程序？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Confirming exit clears the login fields in
												// MyConfig before ExitApplication's exit is called.
												MyConfig.uid = 0;
												MyConfig.userName = "";
												MyConfig.userHash = "";
												ExitApplication.getInstance()
														.exit();
											}
										}).setNegativeButton("关闭", null).show();

					}
				});
				menu_display = true;
			} else {
				pw.dismiss();
				menu_display = false;
			}
			return true;
		}
		// Both Back branches return true, so the key is consumed and the activity is not finished
		// directly; it closes only through the exit prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (menu_display) {
				pw.dismiss();
				menu_display = false;
				return true;
			} else {
				new AlertDialog.Builder(PhotoGallery_Activity.this)
						.setTitle("提示信息")
						.setMessage("是否关闭程序？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										MyConfig.uid = 0;
										MyConfig.userName = "";
										MyConfig.userHash = "";
										ExitApplication.getInstance().exit();
									}
								}).setNegativeButton("关闭", null).show();
				return true;
			}
		}
		// Keys other than Menu and Back are reported as not handled.
		return false;
	}

	// 从第一页重新加载
	public void OnRefresh() {
			// Resetting requestPage starts again from the first page, which onPostExecute puts in
			// place of the list; if the request fails, the pictures shown keep their data.
			requestPage = 1;
			new RequestTask().execute();
	}
}
