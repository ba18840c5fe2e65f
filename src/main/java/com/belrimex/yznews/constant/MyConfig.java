/*
 * Holds the app's mutable global state in public static fields and builds the server request URLs.
 * That state covers the logged-in user, network status, user settings, posting data, version info
 * and screen size. Every URL is built by api() as apiHost, then the fixed API path, then a script
 * name with its query string. The URL fields near the top are computed once when the class loads,
 * so they use apiHost as it stands at that moment, while the request methods read apiHost on each
 * call. Only the device id and forum name parameters are URL-encoded; the other parameters are
 * inserted as given.
 */
package com.belrimex.yznews.constant;

import com.belrimex.yznews.data.ColumnType_Send;
import com.belrimex.yznews.data.FaceInfo;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 运行时状态与服务器接口地址
 */
public class MyConfig {

	// 服务器地址：系统属性 apihost 可指向别处，更新XML也可替换
	public static String apiHost = System.getProperty("apihost", "http://bbs.news-portal.example");

	// 登录用户
	public static int uid = 0;
	public static String userName = "";
	public static String userHash = "";
	public static String mailAdr = "";
	public static String icq = "";
	public static boolean autologin = false;
	public static boolean isEdit = false;

	// 统计登录id，-1表示未登录统计
	public static int id = -1;
	public static String forumname = "";

	// 网络状态，NetWorkType 1 为WIFI
	public static boolean online = false;
	public static int NetWorkType = -1;

	// 设置
	public static int posts_show_mode = 0;
	public static boolean noWIFI_image_show_mode = false;
	public static boolean pushInfo_mode = true;
	public static boolean image_show = true;

	// 发帖
	public static int pic_total = 3;
	public static ArrayList<String> localImgUrl = new ArrayList<String>();
	public static ArrayList<ColumnType_Send> postTypeList = new ArrayList<ColumnType_Send>();
	public static ArrayList<FaceInfo> faceInfoList = null;

	// 版本
	public static String verName = "";
	public static int verCode = 0;
	public static String lastVerName = "";
	public static int lastVerCode = 0;
	public static String apkUrl = "";

	public static boolean isSupportPushInfo = true;
	public static boolean isSupportDataAnalysis = true;

	/**
	 * Derived once at class load from MyConstants.CACHE_IMG_PATH, which already ends with a
	 * separator, so the file name is appended directly.
	 */
	public static String nomedia_path = MyConstants.CACHE_IMG_PATH + ".nomedia";
	/**
	 * Reports 480x800 at density 1.5 until setScreenUtil is called with real metrics.
	 */
	public static ScreenUtils screenUtils = new ScreenUtils();

	private static final String PHONEAPI = "/phoneapi/gs_android/";

	/**
	 * These rely on apiHost being declared above them: static fields initialize in textual order,
	 * so moving apiHost below would build these URLs from null.
	 */
	public static String checkupdate = api("update.php");
	public static String loginUrl = api("login.php");
	public static String registerUrl = api("register.php");
	public static String sendPostUrl = api("post.php");
	public static String sendPicPostUrl = api("upload.php");
	public static String sendfeedbackUrl = api("feedback.php");

	/**
	 * 屏幕尺寸
	 */
	public static class ScreenUtils {
		private int width = 480;
		private int height = 800;
		private float scaledDensity = 1.5f;

		/**
		 * The third argument is stored as the scaled density that getScaledDensity returns.
		 */
		public void setScreenUtil(int width, int height, float density) {
			this.width = width;
			this.height = height;
			this.scaledDensity = density;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		// 默认图片尺寸：屏宽的 11/12，高度按 4:3
		public int getDefault_Width() {
			// Integer arithmetic; the default width 480 gives 480 * 11 / 12 = 440.
			return width * 11 / 12;
		}

		public int getDefault_Height() {
			// Derived from the default width, so 440 gives 440 * 3 / 4 = 330; the division
			// truncates.
			return getDefault_Width() * 3 / 4;
		}

		public float getScaledDensity() {
			return scaledDensity;
		}
	}

	private static String api(String name) {
		return apiHost + PHONEAPI + name;
	}

	/**
	 * On any exception from the encoder, the unencoded value is returned in its place.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	public static String getTabTypesURL(int tabType, String id) {
		return api("forums.php?type=" + tabType + "&fid=" + id);
	}

	public static String requestPostListUrl(int postlist_type, String fid, String page) {
		return api("threads.php?type=" + postlist_type + "&fid=" + fid + "&page=" + page);
	}

	public static String requestPostUrl(String tid, String page) {
		return api("thread.php?tid=" + tid + "&page=" + page);
	}

	public static String requestPostUrl(String tid, String page, String uid) {
		// Same as the two-argument form, plus a uid parameter.
		return api("thread.php?tid=" + tid + "&page=" + page + "&uid=" + uid);
	}

	public static String requestLastPostUrl(String tid, String page) {
		// Same as requestPostUrl, with order=desc added.
		return api("thread.php?tid=" + tid + "&page=" + page + "&order=desc");
	}

	public static String requestPhotoGroupUrl(String page, String prepage) {
		// The prepage argument is sent under the key perpage.
		return api("photos.php?page=" + page + "&perpage=" + prepage);
	}

	public static String requestHandlinesPicUrl(int type) {
		return api("headlines.php?type=" + type + "&pic=1");
	}

	public static String requestHandlinesListUrl(int type, String page) {
		return api("headlines.php?type=" + type + "&page=" + page);
	}

	// path 原样放在最后，图片缓存文件名由整条地址替换特殊字符得到
	public static String requestImageUrl(int width, int height, String path) {
		// Delegates to the forum form with scale fixed at 1.
		return requestImageUrlOfForums(width, height, path, 1);
	}

	public static String requestImageUrl(int width, String path) {
		// Sends only width and path, with no height or scale parameter.
		return api("image.php?width=" + width + "&path=" + path);
	}

	public static String requestImageUrlOfForums(int width, int height, String path, int scale) {
		return api("image.php?width=" + width + "&height=" + height + "&scale=" + scale + "&path=" + path);
	}

	public static String registerPhone(String deviceId) {
		// The device id is encoded because it is placed in the query string.
		return api("push.php?action=register&device=" + encode(deviceId));
	}

	public static String requestPushInfoUrl(String deviceId) {
		return api("push.php?action=fetch&device=" + encode(deviceId));
	}

	public static String sendLoginUserInfo(String forumname) {
		return api("analysis.php?action=login&forumname=" + encode(forumname));
	}

	public static String sendLogoutUserInfo(String id) {
		return api("analysis.php?action=logout&id=" + id);
	}
}
