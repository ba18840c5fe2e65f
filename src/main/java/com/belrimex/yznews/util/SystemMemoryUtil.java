/*
 * Returns the system's current available memory in bytes, as reported by
 * ActivityManager.MemoryInfo.
 */
package com.belrimex.yznews.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 系统内存
 */
public class SystemMemoryUtil {

	// 系统当前可用内存（字节）
	public static long getAvailMemory(Context c) {
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}
}
