/*
 * Checks that external storage is mounted, and writes a string to a file as UTF-8, creating
 * missing parent directories and replacing any existing content.
 */
package com.belrimex.yznews.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件操作
 */
public class FileUtils {

	public static boolean isHasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void writeTextFile(File file, String text) throws IOException {
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// Opening the stream truncates an existing file; the finally block closes it even when the
		// write fails.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
