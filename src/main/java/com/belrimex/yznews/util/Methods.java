/*
 * Static helpers shared across the app. They show network error toasts, load the version, settings
 * and last auto-login account into the static MyConfig fields, register the device for push, and
 * create the home shortcut. Others check, copy, measure and delete files, turn forum post text
 * into HTML, collect picture links, keep a recent-views list in SharedPreferences, and shrink
 * upload images. Helpers without a Context parameter get one through getContext, which needs the
 * ExitApplication instance to exist.
 */
package com.belrimex.yznews.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.FaceInfo;
import com.belrimex.yznews.data.PostBasic;
import com.belrimex.yznews.data.SettingsInfo;
import com.belrimex.yznews.data.UserLoginInfo;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.main.ExitApplication;
import com.belrimex.yznews.main.R;
import com.belrimex.yznews.main.Start_Activity;
import com.belrimex.yznews.myview.ForumToast;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公共方法
 */
public class Methods {

	// 最近浏览最多保存的条数
	private static final int LASTVIEWS_MAX = 50;
	// 需要压缩的图片大小
	private static final long COMPRESS_SIZE = 100 * 1024;

	/**
	 * Depends on ExitApplication.getInstance() returning a live instance; used by every method
	 * here that has no Context parameter.
	 */
	private static Context getContext() {
		return ExitApplication.getInstance().getApplicationContext();
	}

	/**
	 * 数据为空时提示网络异常，返回true
	 */
	public static boolean disposeDataException(Object object) {
		// Non-null data returns false with no toast, so callers go on to use it.
		if (object != null) {
			return false;
		}
		// MyConfig.online is only as current as the last isNetworkAvailable call; true means the
		// request timed out rather than that no network exists.
		if (MyConfig.online) {
			ForumToast.show("网络连接超时！");
		} else {
			ForumToast.show(getContext().getString(R.string.hint_NoNetwork));
		}
		return true;
	}

	/**
	 * 读取版本与网络状态
	 */
	public static void getPhoneBasicInfo(Context c) {
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			MyConfig.verName = pi.versionName;
			MyConfig.verCode = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is ignored; the call is made only to refresh MyConfig.online and NetWorkType.
		NetworkUtils.isNetworkAvailable();
	}

	/**
	 * 从配置中读取设置到 MyConfig
	 */
	public static void getPhoneBasicConfig() {
		String jsonString = PreferencesUtils.getStringPreference(getContext(), MyConstants.Settings_NAME,
				MyConstants.SharedPreferences_Settings, null);
		// A missing preference gives a null element and then a null object, so the defaults of a
		// new SettingsInfo are used.
		JsonObject jsonObject = JsonMethed.getJsonObject(jsonString == null ? null : JsonMethed.getJsonElement(jsonString));
		SettingsInfo settingsInfo = jsonObject == null ? new SettingsInfo() : SettingsInfo.getFromJsonObject(jsonObject);
		MyConfig.posts_show_mode = settingsInfo.getPostsShowMode();
		MyConfig.noWIFI_image_show_mode = settingsInfo.getNoWIFIImageShowMode();
		MyConfig.pushInfo_mode = settingsInfo.getPushInfoMode();
	}

	/**
	 * 上次登录的帐号设置了自动登录时，自动登录
	 */
	public static void autoLogin() {
		String jsonString = PreferencesUtils.getStringPreference(getContext(), MyConstants.AccountManager_NAME,
				MyConstants.SharedPreferences_LastLogin, null);
		if (jsonString == null || jsonString.equals("")) {
			return;
		}
		JsonObject jsonObject = JsonMethed.getJsonObject(JsonMethed.getJsonElement(jsonString));
		if (jsonObject == null) {
			return;
		}
		UserLoginInfo userInfo = UserLoginInfo.getFromJsonObject(jsonObject);
		// Both flags must be set; if either is off, no login request is sent.
		if (!userInfo.getAutologin() || !userInfo.getRemeberPwd()) {
			return;
		}
		JsonArray jsonArray = JsonMethed.getJsonArray(JsonMethed.getJsonElement(
				DataDispose.isLogin(userInfo.getUserName(), userInfo.getPassword())));
		// At least 5 entries are needed because index 4 is read; a first entry of 0 is taken as a
		// failed login. Index 2 is never read.
		if (jsonArray == null || jsonArray.size() < 5 || JsonMethed.getJsonInt(jsonArray.get(0)) == 0) {
			return;
		}
		MyConfig.uid = JsonMethed.getJsonInt(jsonArray.get(0));
		MyConfig.userHash = JsonMethed.getJsonString(jsonArray.get(1));
		MyConfig.userName = JsonMethed.getJsonString(jsonArray.get(3));
		MyConfig.mailAdr = JsonMethed.getJsonString(jsonArray.get(4));
		MyConfig.autologin = true;
		if (MyConfig.isSupportDataAnalysis) {
			MyConfig.forumname = MyConfig.userName;
			// With data analysis on, each automatic login opens a session whose id is kept in
			// MyConfig.id.
			MyConfig.id = DataDispose.sendLoginUserInfo(MyConfig.forumname);
		}
	}

	/**
	 * 向服务器登记本机，用于推送
	 */
	public static void checkRegisterPhone(Context c, String deviceId) {
		String registered = PreferencesUtils.getStringPreference(c, MyConstants.Settings_NAME, "registerPhone", null);
		// A stored id equal to the current one means the device is already registered, so no
		// request is sent.
		if (deviceId.equals(registered)) {
			return;
		}
		// The id is saved only on success, so a failed registration is retried on the next call.
		if (DataDispose.registerPhone(deviceId)) {
			PreferencesUtils.setStringPreferences(c, MyConstants.Settings_NAME, "registerPhone", deviceId);
		}
	}

	/**
	 * 手机识别码，取不到时用 ANDROID_ID
	 */
	public static String getImieNumber(Context c) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (Exception e) {
		}
		if (id == null || id.equals("")) {
			id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// "unknown" is returned only when both sources give nothing.
		return id == null ? "unknown" : id;
	}

	/**
	 * 服务是否正在运行
	 */
	public static boolean IsStartPushService(Context c, String serviceName) {
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are checked, compared by their full class name.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service.getClassName().equals(serviceName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 首次启动时创建桌面快捷方式
	 */
	public static void checkShortCut(Context c) {
		// A non-null "shortcut" preference marks the shortcut as made; it is written right after
		// the broadcast, whatever the launcher does with it.
		if (PreferencesUtils.getStringPreference(c, MyConstants.Settings_NAME, "shortcut", null) != null) {
			return;
		}
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(c, Start_Activity.class);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, c.getString(R.string.app_name));
		// Asks the launcher not to add a second copy of an existing shortcut.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(c, R.drawable.icon));
		c.sendBroadcast(shortcut);
		PreferencesUtils.setStringPreferences(c, MyConstants.Settings_NAME, "shortcut", "1");
	}

	/**
	 * 按文件头判断是否为图片
	 */
	public static boolean isImage(String filePath) {
		byte[] head = new byte[4];
		try {
			InputStream in = new FileInputStream(filePath);
			int len = in.read(head);
			in.close();
			// Files shorter than 4 bytes are not images; a read error also gives false.
			if (len < 4) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		// Compares the leading bytes with the JPEG, PNG, GIF and BMP file signatures.
		return (head[0] == (byte) 0xFF && head[1] == (byte) 0xD8)
				|| (head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
				|| (head[0] == 'G' && head[1] == 'I' && head[2] == 'F')
				|| (head[0] == 'B' && head[1] == 'M');
	}

	public static boolean isImageBySuffix(String fileName) {
		// The name is lowercased first, so "A.JPG" matches; the file contents are not read.
		return fileName.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)$");
	}

	/**
	 * 编辑内容中本地图片的张数
	 */
	public static int getPicCount(String html) {
		int count = 0;
		// Counts literal occurrences of the "type":"fromImg" text, not parsed JSON objects.
		Matcher matcher = Pattern.compile("\"type\":\"fromImg\"").matcher(html);
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	// 文件或目录大小（字节）
	public static long getFileSize(File file) {
		// A missing path counts 0; a directory is the recursive sum of its children, and an
		// unreadable one (listFiles null) adds 0.
		if (!file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	// 删除文件或目录
	public static void delFile(File file) {
		// Children are deleted first because a directory can be removed only once it is empty; the
		// result of delete is ignored.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					delFile(f);
				}
			}
		}
		file.delete();
	}

	/**
	 * 复制assets中的图片到指定路径
	 */
	public static boolean getImageFromAssetsFile(Context c, String fileName, String destPath) {
		try {
			InputStream in = c.getAssets().open(fileName);
			File dest = new File(destPath);
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			// copyStream closes both streams.
			return copyStream(in, new FileOutputStream(dest));
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean copyfile(File fromFile, File toFile) {
		// The short form overwrites an existing destination.
		return copyfile(fromFile, toFile, true);
	}

	public static boolean copyfile(File fromFile, File toFile, boolean rewrite) {
		// The source must be a regular file; an existing destination is left alone when rewrite is
		// false.
		if (!fromFile.isFile() || (toFile.exists() && !rewrite)) {
			return false;
		}
		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		try {
			return copyStream(new FileInputStream(fromFile), new FileOutputStream(toFile));
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean copyStream(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed in the finally block, whether the copy succeeds or throws.
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * 服务器帖子内容转为显示用的HTML：换行、[img]标签与表情代码
	 */
	public static String setNewContent(String content) {
		// Line breaks are converted first, then [img] tags, then face codes. Example:
		// "a\r\nb[img]x.png[/img]" becomes "a<br>b<img src="x.png">".
		String newContent = content.replaceAll("\r?\n", "<br>");
		// (?i) also matches [IMG]; the lazy .*? turns two tags on one line into two separate
		// images.
		newContent = newContent.replaceAll("(?i)\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\">");
		ArrayList<FaceInfo> faceInfoList = DataDispose.getFaceTable(getContext());
		if (faceInfoList != null) {
			for (FaceInfo faceInfo : faceInfoList) {
				// Face codes are replaced as literal text, not as regex patterns.
				newContent = newContent.replace(faceInfo.getCode(), "<img src=\"" + faceInfo.getPath() + "\">");
			}
		}
		return newContent;
	}

	/**
	 * 帖子内容中的图片地址（不含表情）
	 */
	public static ArrayList<String> getContentPicUrlList(String content) {
		ArrayList<String> urlList = new ArrayList<String>();
		Matcher matcher = Pattern.compile("(?i)\\[img\\](http://.*?)\\[/img\\]|src=['\"](http://[^'\"]*)['\"]").matcher(content);
		while (matcher.find()) {
			String url = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			// Face images are excluded by a path substring; duplicates are skipped, keeping the
			// order of first appearance.
			if (!url.toLowerCase().contains(MyConstants.FACE_IMG_CONTAIN_PATH) && !urlList.contains(url)) {
				urlList.add(url);
			}
		}
		return urlList;
	}

	/**
	 * 记录最近浏览的帖子，最新的在前
	 */
	public static void recordLastViewsPost(PostBasic postBasic) {
		String jsonString = PreferencesUtils.getStringPreference(getContext(), MyConstants.LastViews_NAME,
				MyConstants.SharedPreferences_LastViews, null);
		JsonArray lastViews = new JsonArray();
		// The viewed post goes first; the stored entries follow, minus any with the same tid, up
		// to LASTVIEWS_MAX. Example: with 50 stored, a new post plus the first 49 old ones are
		// kept.
		lastViews.add(new Gson().toJsonTree(postBasic));
		JsonArray jsonArray = jsonString == null ? null : JsonMethed.getJsonArray(JsonMethed.getJsonElement(jsonString));
		if (jsonArray != null) {
			for (JsonElement element : jsonArray) {
				if (lastViews.size() < LASTVIEWS_MAX
						&& !PostBasic.getFromJsonObject(element.getAsJsonObject()).getTid().equals(postBasic.getTid())) {
					lastViews.add(element);
				}
			}
		}
		PreferencesUtils.setStringPreferences(getContext(), MyConstants.LastViews_NAME,
				MyConstants.SharedPreferences_LastViews, lastViews.toString());
	}

	/**
	 * 压缩上传图片：较大的jpg按屏宽重新压缩，其余原样复制到上传目录
	 */
	public static File compressImg(File file) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator
				+ MyConstants.Save_RootFile + File.separator + "cache/uploadimg");
		// Made before each use so both branches below can write into it.
		dir.mkdirs();
		String name = file.getName();
		boolean isJpg = name.toLowerCase().matches(".*\\.jpe?g$");
		// Non-JPEG files and JPEGs of 100 KB or less are copied unchanged under their own name.
		if (!isJpg || file.length() <= COMPRESS_SIZE) {
			File dest = new File(dir, name);
			if (!copyfile(file, dest, true)) {
				throw new IOException("copy failed: " + file);
			}
			return dest;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the width without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0) {
			throw new IOException("not an image: " + file);
		}
		options.inJustDecodeBounds = false;
		// Integer division: a 3000 px image on a 1080 px screen gives 2; images narrower than the
		// screen get 1.
		options.inSampleSize = Math.max(1, options.outWidth / MyConfig.screenUtils.getWidth());
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			throw new IOException("not an image: " + file);
		}
		// The base name is kept with a .jpg suffix, so "IMG.JPEG" becomes "IMG.jpg".
		File dest = new File(dir, name.substring(0, name.lastIndexOf('.')) + ".jpg");
		FileOutputStream out = new FileOutputStream(dest);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			out.close();
		}
		return dest;
	}

	/**
	 * 缓存中已有该尺寸的图片时返回其路径，否则返回""
	 */
	public static String IsImageFileExist(String url, int width, int height, int scale) {
		String filePath = MyConstants.CACHE_IMG_PATH
				+ MyConfig.requestImageUrlOfForums(width, height, url, scale).replaceAll("[/|&|?|:|%]+", "_");
		// The empty string means the image is not cached.
		return new File(filePath).exists() ? filePath : "";
	}

	/**
	 * 本机IPv4地址
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Returns the first non-loopback IPv4 address in enumeration order, or "" if
					// none is found or an error occurs.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
