/*
 * Maps a URL to a cache file path under the app's external storage root.
 */
package com.belrimex.yznews.util;

import android.os.Environment;

import com.belrimex.yznews.constant.MyConstants;

import java.io.File;

/**
 * 字符串处理
 */
public class StringUtils {

	/**
	 * 网络数据的本地缓存文件，type 0 为Json数据
	 */
	public static String SetUrlToFilePath(int type, String url) {
		String fileDir = Environment.getExternalStorageDirectory() + File.separator
				+ MyConstants.Save_RootFile + File.separator + "cache/filecache/";
		// Runs of / | & ? : % become one underscore, e.g. "a/b?c" gives "a_b_c", plus ".json" when
		// type is 0.
		String fileName = url.replaceAll("[/|&|?|:|%]+", "_");
		if (type == 0) {
			fileName += ".json";
		}
		return fileDir + fileName;
	}
}
