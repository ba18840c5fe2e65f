/*
 * Shows one photo group in a swipeable gallery, with the images passed in the intent as a JSON
 * array string. Each SubPhoto parsed from that array is added to a Photo, which backs
 * PhotoListAdapter. Tapping an image toggles full-screen mode: the title bar hides or shows and
 * the window's fullscreen flag is set or cleared. A new adapter is then built for that mode, and
 * the gallery is returned to the tapped position.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrimex.yznews.adapter.PhotoListAdapter;
import com.belrimex.yznews.data.Photo;
import com.belrimex.yznews.data.SubPhoto;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.myview.MyGallery;
import com.google.gson.JsonArray;

/**
 * 图片组：逐张浏览，点击图片切换全屏
 */
public class PhotoList_Activity extends Activity {

	private MyGallery gallery;
	private View top;
	private Photo photo = new Photo();
	private String title = "";
	/**
	 * Starts false, so the first tap enters full-screen and the next one leaves it.
	 */
	private boolean isFullScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photolist_activity);
		ExitApplication.getInstance().addActivity(this);

		title = getIntent().getStringExtra("title_big");
		photo.setId(getIntent().getStringExtra("tid"));
		photo.setTitle(title);
		String imgList = getIntent().getStringExtra("imgList");
		// A missing extra becomes an empty string before parsing; when getJsonArray yields null, a
		// no-data toast is shown and the gallery stays empty.
		JsonArray jsonArray = JsonMethed.getJsonArray(JsonMethed.getJsonElement(imgList == null ? "" : imgList));
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				photo.getPhotoList().add(SubPhoto.getFromJsonObject(jsonArray.get(i).getAsJsonObject()));
			}
		} else {
			ForumToast.show(getString(R.string.hint_NoData));
		}

		top = findViewById(R.id.top);
		((TextView) findViewById(R.id.titlecenter_btn)).setText(title);
		findViewById(R.id.titleleft_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		gallery = (MyGallery) findViewById(R.id.photolist_galleryimg);
		gallery.setAdapter(new PhotoListAdapter(this, photo, title, isFullScreen));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				isFullScreen = !isFullScreen;
				top.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
				if (isFullScreen) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				// The adapter takes the full-screen flag only when it is built, so a new one is
				// needed for the change to take effect; setSelection keeps the tapped image in
				// view afterwards.
				gallery.setAdapter(new PhotoListAdapter(PhotoList_Activity.this, photo, title, isFullScreen));
				gallery.setSelection(position);
			}
		});
	}
}
