/*
 * Sets up ACRA crash reporting, exposes this Application and a shared SoundManager as lazy
 * singletons, and tracks activities so that exit() can close them all. onCreate installs MySender,
 * which passes each crash report to CrashRequestTask. That task sends the report in the background
 * when data analysis is on, then calls exit(). exit() finishes every tracked activity, may send a
 * logout record, clears cookies and ends the process.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.constant.ShareCookie;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.myview.SoundManager;
import com.belrimex.yznews.util.Methods;

import org.acra.ACRA;
import org.acra.CrashReportData;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

@ReportsCrashes(
		customReportContent = {
				ReportField.BRAND,
				ReportField.APP_VERSION_NAME,
				ReportField.ANDROID_VERSION,
				ReportField.PHONE_MODEL,
				ReportField.LOGCAT
		},
		formKey = "",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text
)

public class ExitApplication extends Application
{
	// Every activity that calls addActivity is listed here until exit() finishes them. The list
	// holds them weakly, so a destroyed activity is not kept alive by it.
	private List<WeakReference<Activity>> activityList = new LinkedList<WeakReference<Activity>>();
	// Set in onCreate and returned by getInstance; a new object is built only when none is set
	// yet.
	private static ExitApplication instance;
	private static SoundManager mSoundManager = null;
	
	@Override
	public void onCreate() 
	{
		// MySender is installed right after ACRA.init, so crash reports are passed to it.
		ACRA.init(this);
		MySender mySender = new MySender();
		ErrorReporter.getInstance().setReportSender(mySender);
		super.onCreate();
		instance = this;
	}
	
	public static ExitApplication getInstance()
	{
		if(null == instance)
		{
			instance = new ExitApplication();
		}
		return instance;
	}
	
	// Builds the SoundManager once, on first request, from the application context, and reuses it
	// after that.
	public static SoundManager getSoundManagerInstance()
	{
		if(mSoundManager == null)
		{
			mSoundManager = new SoundManager(getInstance().getApplicationContext());
		}
		return mSoundManager;
	}
	
	public void addActivity(Activity activity)
	{
		activityList.add(new WeakReference<Activity>(activity));
	}
	
	// Matches on the fully qualified class name; references already cleared are skipped.
	public boolean IsHasMainActivity()
	{
		boolean ismain = false;
		for(WeakReference<Activity> activity : activityList)
		{
			if(activity.get() != null && activity.get().getClass().getName().equals("com.belrimex.yznews.main.Main_Activity"))
			{
				ismain = true;
				break;
			}
		}
		return ismain;
	}

	public void exit()
	{
		// Activities that have already been collected return null and are skipped.
		for(WeakReference<Activity> activity : activityList)
		{
			if(activity.get() != null)
			{
				activity.get().finish();
			}
		}
		if(MyConfig.isSupportDataAnalysis && MyConfig.id != -1)
		{
			DataDispose.sendLogoutUserInfo(String.valueOf(MyConfig.id));
		}
		ShareCookie.clearCookie();
		// Ends the process straight after cookies are cleared; finish() above only requests
		// closing, so those activities' lifecycle callbacks may not run before this.
		System.exit(0);
	}
	
	public class MySender implements ReportSender
	{
		public MySender()
		{

		}

		@Override
		public void send(CrashReportData report) throws ReportSenderException
		{
			// Runs the sending in an AsyncTask off the main thread, so send returns at once.
			new CrashRequestTask().execute(report);
		}
	}
	
	class CrashRequestTask extends AsyncTask<CrashReportData, Void, String>
	{
		@Override
		protected void onPostExecute(String result)
		{
			// After each crash report, whether sent or not, the app is shut down through exit().
			exit();
		}

		@Override
		protected String doInBackground(CrashReportData... params)
		{
			CrashReportData cReport = params[0];
			String rString = "";
			String localIpAddress = Methods.getLocalIpAddress();
			// Joins the device brand and model, the Android release, the local crash time and the
			// full report text into one feedback string.
			String fkContent = "手机型号：" + android.os.Build.BRAND + "  " + android.os.Build.MODEL
                    + ",android版本号：" +android.os.Build.VERSION.RELEASE
                    + ",崩溃时间：" + new java.sql.Date(System.currentTimeMillis()).toLocaleString()
                    + ",反馈内容："+cReport.toString();
			// With data analysis off nothing is sent and an empty string is returned;
			// onPostExecute ignores the result either way.
			if(MyConfig.isSupportDataAnalysis)
			{
				rString = DataDispose.sendFeedBack(MyConstants.company_ID, MyConstants.phone_Type_Crash,
						MyConstants.back_Type_Crash, fkContent, localIpAddress, MyConfig.mailAdr, MyConfig.icq);
			}
			return rString;
		}
	}
}
