/*
 * Builds the app's tabbed home screen. Each TabType from MyConstants becomes a radio button in the
 * bottom bar and a TabHost tab, and the two are linked by the radio's view ID, so checking a radio
 * switches to the tab with the same name. The menu key toggles a popup with refresh, settings,
 * about and exit entries. The back key closes that popup or asks whether to quit, and confirming
 * clears the user fields in MyConfig and calls ExitApplication.exit(). On creation a background
 * task copies the face images from assets into an external cache folder, skipping files already
 * there.
 */
package com.belrimex.yznews.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.FaceInfo;
import com.belrimex.yznews.data.TabType;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.util.Methods;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main_Activity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	private TabHost tabHost;
	/**
	 * True while the popup menu pw is showing; the key handler and the menu clicks keep it in step
	 * with pw.
	 */
	private boolean menu_display = false;

	private RadioGroup main_radio;
	private RelativeLayout menu_refresh;
	private RelativeLayout menu_set;
	private RelativeLayout menu_about;
	private RelativeLayout menu_exit;
	private static final int DIALOG_EXIT = 0;
	private ArrayList<TabType> tabTypes;
	/**
	 * Stays null until the menu key is first pressed; the menu click handlers only run after that,
	 * since they are attached to the popup's own views.
	 */
	private PopupWindow pw = null;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_refresh:
				pw.dismiss();
				menu_display = false;
				goToRefresh();
				break;
			case R.id.menu_set:
				pw.dismiss();
				menu_display = false;
				goToSet();
				break;
			case R.id.menu_about:
				pw.dismiss();
				menu_display = false;
				goToAbout();
				break;
			case R.id.menu_exit:
				pw.dismiss();
				menu_display = false;
				showDialog(DIALOG_EXIT);
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tab_main);
		ExitApplication.getInstance().addActivity(this);
		initData();
		tabHost = getTabHost();
		main_radio = (RadioGroup) findViewById(R.id.main_radio);
		// With no tab types, no radios or tabs are added, but the image task below still runs.
		if (tabTypes != null && tabTypes.size() != 0) {
			addRadios(tabTypes);
			tabHost.setCurrentTabByTag(tabTypes.get(0).getName());
		}
		new LoadImg().execute();
	}

	private void initData() {
		tabTypes = MyConstants.getTabTypes();
	}

	private void addRadios(ArrayList<TabType> tabTypes) {
		for (int i = 0; i < tabTypes.size(); i++) {
			TabType tabType = tabTypes.get(i);
			RadioButton radio = new RadioButton(this);
			radio.setBackgroundResource(tabType.getRes_backgroud());
			setRadioBtnStyle(radio);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;
			params.gravity = Gravity.CENTER_VERTICAL;
			main_radio.addView(radio, params);
			// Read after addView, because RadioGroup gives a child without an ID a generated one
			// when it is added. onCheckedChanged and goToRefresh find the tab by this stored ID.
			tabType.setView_ID(radio.getId());
			addTabSpec(tabType);
			// The listener is attached before the first radio is checked, so that check also runs
			// onCheckedChanged and selects the first tab.
			radio.setOnCheckedChangeListener(this);

			if (i == 0) {
				radio.setChecked(true);
			}
		}
	}

	private void setRadioBtnStyle(RadioButton rbtn) {
		rbtn.setTextSize(16);
		rbtn.setTextColor(getResources().getColor(
				R.color.white));
		rbtn.setGravity(Gravity.CENTER);
		rbtn.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		rbtn.setSingleLine(true);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		rbtn.setLayoutParams(params);

		rbtn.setButtonDrawable(null);
		rbtn.setPadding(0, 0, 0, 0);
	}

	private void addTabSpec(TabType tabType) {
		tabHost = getTabHost();
		TabHost.TabSpec tabSpec_home = tabHost.newTabSpec(tabType.getName());
		tabSpec_home.setIndicator(tabType.getName(), null);
		// A type outside the four cases below keeps this empty Intent as the tab content.
		Intent intent = new Intent();

		switch (tabType.getType()) {
		// Both of these types open SubTab_Activity with the same extras; the TabType extra is what
		// tells them apart.
		case TabType.TabType_HasSubTab:
			intent = new Intent(this, SubTab_Activity.class);
			intent.putExtra("TabType", tabType.getType());
			intent.putExtra("id", tabType.getId());
			intent.putExtra("name", tabType.getName());
			break;
		case TabType.TabType_Politics:
			intent = new Intent(this, SubTab_Activity.class);
			intent.putExtra("TabType", tabType.getType());
			intent.putExtra("id", tabType.getId());
			intent.putExtra("name", tabType.getName());
			break;
		case TabType.TabType_Picture:
			intent = new Intent(this, PhotoGallery_Activity.class);
			intent.putExtra("name", tabType.getName());
			break;
		case TabType.TabType_Setting:
			intent = new Intent(this, More_Activity.class);
			intent.putExtra("name", tabType.getName());
			break;
		}

		tabSpec_home.setContent(intent);
		tabHost.addTab(tabSpec_home);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; the callback with false for the unchecked one is
		// ignored.
		if (isChecked) {
			for (TabType tabType : tabTypes) {
				if (buttonView.getId() == tabType.getView_ID()) {
					tabHost.setCurrentTabByTag(tabType.getName());
				}
			}
		}
	}

	private void goToRefresh() {
		for (TabType tabType : tabTypes) {
			if (main_radio.getCheckedRadioButtonId() == tabType.getView_ID()) {
				// The current tab's activity is cast to the class its type was started with in
				// addTabSpec. The setting type has no case, so refresh does nothing on that tab.
				switch (tabType.getType()) {
				case TabType.TabType_HasSubTab:
					SubTab_Activity subTab_Activity = (SubTab_Activity) getCurrentActivity();
					subTab_Activity.OnRefresh();
					break;
				case TabType.TabType_Politics:
					SubTab_Activity subTab_Activity1 = (SubTab_Activity) getCurrentActivity();
					subTab_Activity1.OnRefresh();
					break;
				case TabType.TabType_Picture:
					PhotoGallery_Activity photoGallery_Activity = (PhotoGallery_Activity) getCurrentActivity();
					photoGallery_Activity.OnRefresh();
					break;
				}
			}
		}

	}

	protected void goToAbout() {
		Intent intent = new Intent();
		intent.setClass(this, More_AboutAS_Activity.class);
		startActivity(intent);
	}
	
	protected void goToSet() {
		Intent intent = new Intent();
		intent.setClass(this, More_SystemSet_Activity.class);
		startActivity(intent);
	}

	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clears the logged-in identity before ExitApplication.exit() runs.
			MyConfig.uid=0;
			MyConfig.userName="";
			MyConfig.userHash="";
			ExitApplication.getInstance().exit();

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_EXIT:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.hint_Msg)
					.setMessage(R.string.isExitAPP)
					.setPositiveButton(R.string.ok, exitListener)
					.setNegativeButton(R.string.cancel, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the first down press is handled and consumed here; repeats and other actions go
			// to the superclass.
			if (ev.getAction() == KeyEvent.ACTION_DOWN
					&& ev.getRepeatCount() == 0) {
				if (menu_display) {
					pw.dismiss();
					menu_display = false;
				} else {
					showDialog(DIALOG_EXIT);
				}
				return true;
			}
		} else if (ev.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& ev.getRepeatCount() == 0) {
			if (ev.getAction() == KeyEvent.ACTION_DOWN
					&& ev.getRepeatCount() == 0) {
				if (!menu_display) {
					// A new popup is inflated on each opening and anchored to the bottom of
					// main_radio, and its four entries share onClickListener.
					LayoutInflater liflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View view = liflater.inflate(R.layout.pw_menu, null);
					pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					pw.showAtLocation((View) findViewById(R.id.main_radio),
							Gravity.BOTTOM, 0, 0);
					menu_refresh = (RelativeLayout) view
							.findViewById(R.id.menu_refresh);
					menu_set = (RelativeLayout) view.findViewById(R.id.menu_set);
					menu_about = (RelativeLayout) view
							.findViewById(R.id.menu_about);
					menu_exit = (RelativeLayout) view
							.findViewById(R.id.menu_exit);
					menu_refresh.setOnClickListener(onClickListener);
					menu_set.setOnClickListener(onClickListener);
					menu_about.setOnClickListener(onClickListener);
					menu_exit.setOnClickListener(onClickListener);

					menu_display = true;
				} else {
					pw.dismiss();
					menu_display = false;
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(ev);
	}

	// Copies the bundled face images from assets into the image cache
	class LoadImg extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			String destDirPath = null;
			String destFilePath2 = null;
			Boolean isExist = true;
			final ArrayList<FaceInfo> faceInfoList = DataDispose
					.getFaceTable(Main_Activity.this);
			// A null or empty face table means there is nothing to copy.
			if (faceInfoList == null || faceInfoList.size() == 0) {
				return null;
			}
			for (int i = 0; i < faceInfoList.size(); i++) {
				String path = faceInfoList.get(i).getPath();
				// fileName is the part after the last '/'. The pattern keeps only the last
				// directory and file name of a GIF path, so images/face/default/smile.gif gives
				// /default/smile.gif. Removing fileName then leaves /default/ as the folder under
				// cache/face. A path that does not match is used whole.
				String fileName = path.substring(path.lastIndexOf('/') + 1);

				String rexString = "/\\w*/\\w*\\.GIF|/\\w*/\\w*\\.gif";
				Pattern pattern = Pattern.compile(rexString);
				Matcher matcher = pattern.matcher(path);
				if (matcher.find()) {
					path = matcher.group();
				}

				destDirPath = path.replace(fileName, "");
				destDirPath = Environment.getExternalStorageDirectory()
						+ File.separator + MyConstants.Save_RootFile
						+ File.separator + "cache" + "/face" + destDirPath;

				// The cache file name adds the default screen width and height, scale 1, and the
				// original path with each run of /, |, &, ?, : or % turned into one underscore.
				// For example, images/face/default/smile.gif becomes
				// images_face_default_smile.gif.
				destFilePath2 = destDirPath
						+ "http_bbs.news-portal.example_phoneapi_gs_android_image.php_"
						+ "width="
						+ MyConfig.screenUtils.getDefault_Width()
						+ "_height="
						+ MyConfig.screenUtils.getDefault_Height()
						+ "_scale="
						+ 1
						+ "_"
						+ "path="
						+ faceInfoList.get(i).getPath()
								.replaceAll("[/|&|?|:|%]+", "_");

				File destDir = new File(destDirPath);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				File destFile = new File(destFilePath2);
				// An existing file is skipped, so each image is copied once across launches.
				if (destFile.exists()) {
					continue;
				}

				// The asset is looked up by its bare file name, not by its directory path.
				if (!Methods.getImageFromAssetsFile(Main_Activity.this,
						fileName, destFilePath2)) {
					isExist = false;
				}
			}
			return null;
		}
	}
}
