/*
 * Shows a swipeable gallery of the images whose URLs arrive in the "UrlList" intent extra, with a
 * position counter and a save button. The gallery adapter builds one ImageView per URL and leaves
 * loading to imageDispose.loadDrawable. The selection listener keeps select_pos and the counter
 * text in step, and the save handler reads select_pos to pick which URL to store. Saving copies
 * the file when Methods.IsImageFileExist returns a cached path; otherwise it downloads on a
 * background thread and reports the result to the main thread through a Handler.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.myview.LoadingDialog;
import com.belrimex.yznews.myview.MyGallery;
import com.belrimex.yznews.util.Methods;

import java.io.File;
import java.util.ArrayList;

public class PostImg_Activity extends Activity {

	String totalPages;
	TextView textView;
	MyGallery gallery_big;
	private LoadingDialog loadingDialog;
	ImageView download;// 保存图片
	private String imgSrc = ""; // 图片大图的网络地址
	private String fileName = ""; // 图片文件名：由大图地址替换特殊字符得到
	private String fileDir = ""; // 完整的文件路径地址：文件夹＋文件名
	/**
	 * Starts at 0 so that a save before any swipe takes the first image, which matches the initial
	 * "第1张" counter text.
	 */
	int select_pos = 0;// 选择的要保存的图片
	ArrayList<String> imgUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_activity);
		ExitApplication.getInstance().addActivity(this);

		// The extra must be present, because the next line calls size() on the list.
		imgUrl = this.getIntent().getStringArrayListExtra("UrlList");
		// 图片
		totalPages = String.valueOf(imgUrl.size());

		// 主体
		TextView titleleft_btn = (TextView) findViewById(R.id.titleleft_btn);
		titleleft_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PostImg_Activity.this.finish();
			}
		});

		gallery_big = (MyGallery) findViewById(R.id.galleryimg_big);
		textView = (TextView) findViewById(R.id.img_textView);
		textView.setText("第1张，共"+totalPages+"张");
		download = (ImageView) findViewById(R.id.img_download);

		// 保存图片
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reset on every click because the name is built with +=, so it would otherwise
				// grow with each save.
				fileName = "";
				imgSrc = imgUrl.get(select_pos);

				// 图片存在保存目录
				fileDir = MyConstants.CACHE_SAVE_IMG_PATH;
				fileName += imgSrc.replaceAll("[/|&|?|:|%]+", "_");
				fileDir += fileName;

				String path = Methods.IsImageFileExist(imgSrc,
						MyConfig.screenUtils.getDefault_Width(),
						MyConfig.screenUtils.getDefault_Height(), 1);

				// An empty path means no cached copy was found, so the full-size image is
				// downloaded instead of copied.
				if (path.equals("")) {// 缓存中无该图片以大图状态进行保存

					// A Handler created inside the click runs handleMessage on the main thread,
					// which is where the dialog and the toasts must be touched.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Boolean imgState = (Boolean) msg.obj;
							// loadingDialog is created after t.start(), but this message is queued
							// on the same main thread, so it can only be handled after the click
							// returns and the dialog exists.
							loadingDialog.cancel();
							if (imgState) {
								ForumToast.show("成功下载到相册！");
							} else {
								ForumToast.show("图片下载失败！");
							}

						}
					};

					// 开启子线程进行耗时操作
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg;
							if (imageDispose
									.ImgGetSave(
											imgSrc,
											fileDir,
											MyConfig.screenUtils
													.getDefault_Width(),
											MyConfig.screenUtils
													.getDefault_Height(), 1, 1)) {
								// The Boolean result travels in msg.obj; the what value 0 is not
								// read.
								msg = handler.obtainMessage(0, true);
							} else {

								msg = handler.obtainMessage(0, false);
							}
							handler.sendMessage(msg);
						}
					});
					t.start();

					if (loadingDialog == null) {
						loadingDialog = new LoadingDialog(PostImg_Activity.this);
					}
					loadingDialog.show();
				} else {
					File sourceFile = new File(path); // 原文件File
					File destDir = new File(fileDir); // 目标文件
					// If a file with the derived name is already in the save folder, nothing is
					// copied.
					if (destDir.exists()) {
						ForumToast.show("图片已在相册中！");

					} else {
						if (Methods.copyfile(sourceFile, destDir, true)) { // 保存在相册
							ForumToast.show("成功下载到相册！");
						} else {
							ForumToast.show("保存图片失败！");
						}
					}
				}

			}
		});

		gallery_big.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each call builds a new ImageView; the image arrives through
				// imageDispose.loadDrawable with R.drawable.defalut_img_big passed alongside the
				// URL.
				ImageView iv = new ImageView(PostImg_Activity.this);

				imageDispose.loadDrawable(imgUrl.get(position), iv,
						R.drawable.defalut_img_big,
						MyConfig.screenUtils.getDefault_Width(),
						MyConfig.screenUtils.getDefault_Height(), 1, 1);

				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				return iv;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public int getCount() {
				// The count sets gallery positions 0 to size-1, which are the indexes used by
				// getView and by select_pos.
				return imgUrl.size();
			}
		});

		gallery_big.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The save button reads this value, so the image saved is always the one selected
				// last.
				select_pos = position;
				// The counter follows the selected image, not the neighbours the gallery builds.
				textView.setText("第" + String.valueOf(position + 1) + "张/共"
						+ totalPages + "张");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}
}
