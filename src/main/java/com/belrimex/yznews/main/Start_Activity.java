/*
 * Runs at app launch: it records screen metrics and phone info, then either asks the user to open
 * network settings or starts a background task that does start-up setup and checks for a newer app
 * version. The task's boolean result chooses between the version-update dialog and going straight
 * to Main_Activity. Both dialogs are built in onCreateDialog by id, and their cancel buttons share
 * one listener that opens Main_Activity and finishes this screen. updateInfo is written by the
 * task and read when the update dialog is built, so that dialog must only be shown after the task
 * ends.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.pushinfo.Push_Service;
import com.belrimex.yznews.util.Methods;
import com.belrimex.yznews.util.NetworkUtils;

import java.io.InputStream;

/**
 * 启动页面
 * 1.根据APP版本提供更新提示
 */
public class Start_Activity extends Activity {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_NONETWORK = 0;
	private static final int DIALOG_VERSIONUPDATE = 1;
	/**
	 * Update text read from the update-check XML; it stays null if that download or parse throws.
	 */
	String updateInfo;
	long stime;
	long etime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		stime = System.currentTimeMillis();
		ExitApplication.getInstance().addActivity(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen size and density are stored before any other screen can need them.
		MyConfig.screenUtils.setScreenUtil(dm.widthPixels, dm.heightPixels, dm.density);
		Methods.getPhoneBasicInfo(this);
		if(MyConstants.isCreatShortCut)
			Methods.checkShortCut(this);
		// With no network, only the settings dialog appears and none of the start-up work in the
		// task runs.
		if(!NetworkUtils.isNetworkAvailable())
			showDialog(DIALOG_NONETWORK);
		else
			new StartRequestTask().execute();
	}
	
	/**
	 * showDialog(id) reaches this two-argument form; the Activity builds each id once and reuses
	 * it, so updateInfo is read only the first time.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {		// 创建Dialog
		Dialog dialog;
		switch (id) {
		case DIALOG_NONETWORK:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.hint_Msg).setMessage(
					R.string.msg_isSetNetwork)
					.setPositiveButton(R.string.ok, networkListener)
					.setNegativeButton(R.string.cancel, gotoMainListener)
					.create();
			break;
		case DIALOG_VERSIONUPDATE:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.hint_VersionUpdate).setMessage(
					updateInfo)
					.setPositiveButton(R.string.ok, gotoUpdateListener)
					.setNegativeButton(R.string.cancel, gotoMainListener)
					.create();
			break;
		default:
			// Unknown ids fall back to the platform's one-argument version.
			dialog = super.onCreateDialog(id);
			break;

		}
		return dialog;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	DialogInterface.OnClickListener networkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Above API 10 the general settings screen opens; on older versions the wireless
			// settings screen opens, with request codes 1 and 2 respectively.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				startActivityForResult(new Intent(
						Settings.ACTION_SETTINGS), 1);
			} else {
				startActivityForResult(new Intent(
						Settings.ACTION_WIRELESS_SETTINGS), 2);
			}
			// This screen closes right after launching settings, so the network check is not
			// repeated here on return.
			finish();
		}
		
	};
	
	/**
	 * Used as the cancel button of both dialogs, so declining either one continues into the app.
	 */
	DialogInterface.OnClickListener gotoMainListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent select_i = new Intent();
			select_i.setClass(Start_Activity.this, Main_Activity.class);
			startActivity(select_i);
			finish();
		}
	};
	
	DialogInterface.OnClickListener gotoUpdateListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Hands the APK address to whatever app handles ACTION_VIEW for that URI, then closes
			// this screen.
			Uri uri = Uri.parse(MyConfig.apkUrl);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			finish();
		}
	};
	
	public class StartRequestTask extends AsyncTask<Void,Void,Boolean>{
		ProgressDialog pdialog;
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Only when disposeDataException returns false does this choose a next screen;
			// otherwise this method does nothing further.
			if(!Methods.disposeDataException(result)){
				etime = System.currentTimeMillis();
				// true only when doInBackground found a newer version code, which shows the update
				// dialog instead of opening the main screen.
				if(result)
					showDialog(DIALOG_VERSIONUPDATE);
				else {
					Intent select_i = new Intent();
					select_i.setClass(Start_Activity.this, Main_Activity.class);
					startActivity(select_i);
					finish();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... pStrings) {
			boolean isUpdate = false;
			Methods.getPhoneBasicConfig();
			// The setup calls run in this order on the background thread, before the update check.
			Methods.autoLogin();
			if(MyConfig.isSupportPushInfo)
				Methods.checkRegisterPhone(Start_Activity.this,Methods.getImieNumber(Start_Activity.this));
			// The push service is started only when push is supported, push mode is on, and the
			// service is not already running.
			if(MyConfig.isSupportPushInfo && MyConfig.pushInfo_mode && !Methods.IsStartPushService(Start_Activity.this.getApplicationContext(), MyConstants.PushInfoServiceName)){
				Push_Service.getInstance();
				Push_Service.actionStart(Start_Activity.this.getApplicationContext());
			}
	        // A failed download or parse is only logged, leaving updateInfo unchanged, and the
	        // version check below still runs.
	        try {
	        	InputStream is=DataDispose.readXMLDataFromInternet(MyConfig.checkupdate);
				updateInfo=DataDispose.readXML(is,"utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
	        try {
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				MyConfig.verName = pi.versionName;
				MyConfig.verCode = pi.versionCode;
				// Update is flagged only when MyConfig.lastVerCode is strictly greater; e.g.
				// lastVerCode 5 with installed versionCode 4 gives true, and equal codes give
				// false.
				if(MyConfig.lastVerCode > MyConfig.verCode) 
					isUpdate = true;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        return isUpdate;
		}
		
	}

}
