/*
 * Full-screen viewer for one image whose address arrives in the imgSrc extra; tapping the image
 * closes the screen. Its text button saves a copy into the image save directory. When
 * Methods.IsImageFileExist finds a cached file, that file is copied. Otherwise the image is
 * downloaded on a worker thread, which reports the outcome to a Handler on the main thread.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.myview.LoadingDialog;
import com.belrimex.yznews.util.Methods;

import java.io.File;

public class ImageShow_Activity extends Activity {
	private String imgSrc = "";
	private ImageView imageshow;
	private TextView download_img;
	private String fileName = "";
	private String fileDir = "";
	private LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.imageshow_activity);
		ExitApplication.getInstance().addActivity(this);

		imgSrc = this.getIntent().getExtras().getString("imgSrc");

		imageshow = (ImageView) this.findViewById(R.id.imageshow);
		imageshow.setTag(imgSrc);
		imageDispose.loadDrawable(imgSrc, imageshow,
				R.drawable.defalut_img_big,
				MyConfig.screenUtils.getDefault_Width(),
				MyConfig.screenUtils.getDefault_Height(), 1, 1);
		download_img = (TextView) this.findViewById(R.id.download_img);
		download_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fileName = "";
				fileDir = MyConstants.CACHE_SAVE_IMG_PATH;
				fileName += imgSrc.replaceAll("[/|&|?|:|%]+", "_");
				fileDir += fileName;

				String tempFilePath = Methods
						.IsImageFileExist(imgSrc, MyConfig.screenUtils
								.getDefault_Width(),
								MyConfig.screenUtils.getDefault_Height(), 1);
				// An empty path means no cached copy exists, so the image is downloaded instead of
				// copied.
				if (tempFilePath.equals("")) {
					// Created here on the main thread, so handleMessage runs there too and cannot
					// start before this onClick returns, by which time loadingDialog has been set.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Boolean result = (Boolean) msg.obj;
							loadingDialog.cancel();
							if (result) {
								ForumToast.show("成功下载到相册！");
								// On success the saved file is decoded and shown; a null decode
								// keeps the current image.
								Bitmap tempBmp = BitmapFactory
										.decodeFile(fileDir);

								if (tempBmp != null) {
									imageshow.setImageBitmap(tempBmp);
								}

							} else {
								ForumToast.show("图片下载失败！");
							}
						}
					};

					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							Message result;
							if (imageDispose.ImgGetSave(imgSrc, fileDir,
									MyConfig.screenUtils.getDefault_Width(),
									MyConfig.screenUtils.getDefault_Height(), 1,
									1)) {
								result = handler.obtainMessage(0, true);
							} else {
								result = handler.obtainMessage(0, false);
							}

							handler.sendMessage(result);
						}
					});
					thread.start();

					// Created on the first download and reused by later presses.
					if (loadingDialog == null) {
						loadingDialog = new LoadingDialog(ImageShow_Activity.this);
					}
					loadingDialog.show();
				} else {
					File scrFile = new File(tempFilePath);
					File desFile = new File(fileDir);
					// An existing file at the destination is left as it is and not overwritten.
					if (desFile.exists()) {
						ForumToast.show("图片已在相册中！");
					} else {
						if (Methods.copyfile(scrFile, desFile, true)) {
							ForumToast.show("成功下载到相册！");
						} else {
							ForumToast.show("保存图片失败！");
						}
					}
				}
			}
		});

		imageshow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageShow_Activity.this.finish();
			}
		});
	}
}
