/*
 * Shows short toasts. By default it uses the application context from ExitApplication, so callers
 * need no Context of their own.
 */
package com.belrimex.yznews.myview;

import android.content.Context;
import android.widget.Toast;

import com.belrimex.yznews.main.ExitApplication;

/**
 * 论坛提示信息（短时间显示的Toast）
 */
public class ForumToast {

	/**
	 * 使用应用的上下文显示提示信息
	 */
	public static void show(String message) {
		// Going through the application context keeps the toast from depending on any one
		// activity.
		show(ExitApplication.getInstance().getApplicationContext(), message);
	}

	public static void show(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
