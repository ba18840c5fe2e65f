/*
 * Checks the active connection and stores the result in MyConfig.online and MyConfig.NetWorkType,
 * which other code reads instead of querying again.
 */
package com.belrimex.yznews.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.main.ExitApplication;

/**
 * 网络状态
 */
public class NetworkUtils {

	/**
	 * 判断网络是否可用，同时更新 MyConfig.online 与 MyConfig.NetWorkType
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) ExitApplication.getInstance()
				.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		MyConfig.online = info != null && info.isConnected();
		// NetWorkType is -1 when offline; the short-circuit above ensures info is non-null
		// whenever online is true.
		MyConfig.NetWorkType = MyConfig.online ? info.getType() : -1;
		return MyConfig.online;
	}
}
