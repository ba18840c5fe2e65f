/*
 * Collects fixed names (preference files and keys), cache paths on external storage, forum ids and
 * feedback tags, and builds the built-in tab lists. Each list method builds a new list on every
 * call and reads display strings through the context of ExitApplication.getInstance(), so it
 * depends on that instance existing when it runs.
 */
package com.belrimex.yznews.constant;

import android.os.Environment;

import com.belrimex.yznews.data.TabType;
import com.belrimex.yznews.main.ExitApplication;
import com.belrimex.yznews.main.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件、配置名与固定数据
 */
public class MyConstants {

	// 配置文件名
	public static final String Settings_NAME = "settings";
	public static final String AccountManager_NAME = "accountmanager";
	public static final String LastViews_NAME = "lastviews";

	// 配置键名
	public static final String SharedPreferences_Settings = "settings";
	public static final String SharedPreferences_LoginInfo = "logininfo";
	public static final String SharedPreferences_LastLogin = "lastlogin";
	public static final String SharedPreferences_LastViews = "lastviews";
	public static final String SharedPreferences_TabTypeSub = "tabtypesub";

	// 缓存目录
	public static final String Save_RootFile = "yznews";
	/**
	 * Built once at class load from the external storage directory. CACHE_IMG_PATH and
	 * CACHE_SAVE_IMG_PATH end with a slash so file names can be appended, while
	 * CACHE_FACE_IMG_PATH does not.
	 */
	public static final String CACHE_IMG_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + Save_RootFile + File.separator + "cache/imgcache/";
	public static final String CACHE_FACE_IMG_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + Save_RootFile + File.separator + "cache/face";
	public static final String CACHE_SAVE_IMG_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + Save_RootFile + File.separator + "photo/";

	// 表情
	public static final String FACE_IMG_CONTAIN_PATH = "images/post/smile/";
	public static final int DEFAULT_FACE_WIDTH = 30;

	// 栏目id
	public static final String news_fid = "1";
	public static final String huati_fid = "2";

	// 反馈
	public static final String company_ID = "1";
	public static final String phone_Type_Crash = "android";
	public static final String back_Type_Crash = "crash";
	public static final String back_Type_FeedBack = "feedback";

	/**
	 * Unlike the constants around it, this flag is not final and can be changed at runtime.
	 */
	public static boolean isCreatShortCut = true;
	public static final String PushInfoServiceName = "com.belrimex.yznews.pushinfo.Push_Service";

	/**
	 * 底部主标签
	 */
	public static ArrayList<TabType> getTabTypes() {
		// Four tabs in fixed order. The first two carry the news and topic forum ids and have sub
		// tabs, while the picture and settings tabs carry an empty id.
		ArrayList<TabType> tabTypes = new ArrayList<TabType>();
		tabTypes.add(new TabType(getString(R.string.Tab_Main_RadioButton_1), news_fid,
				TabType.TabType_HasSubTab, R.drawable.tab1_btnbg));
		tabTypes.add(new TabType(getString(R.string.Tab_Main_RadioButton_2), huati_fid,
				TabType.TabType_HasSubTab, R.drawable.tab2_btnbg));
		tabTypes.add(new TabType(getString(R.string.Tab_Main_RadioButton_3), "",
				TabType.TabType_Picture, R.drawable.tab3_btnbg));
		tabTypes.add(new TabType(getString(R.string.Tab_Main_RadioButton_4), "",
				TabType.TabType_Setting, R.drawable.tab4_btnbg));
		return tabTypes;
	}

	/**
	 * 网络栏目未缓存前使用的内置子栏目
	 */
	public static ArrayList<TabType> getTabTypesSub(int type, String id) {
		// The choice depends on id alone: the news id yields one headline sub tab, the topic id
		// one hot-topics sub tab, and any other id an empty list.
		ArrayList<TabType> tabTypes = new ArrayList<TabType>();
		if (news_fid.equals(id)) {
			tabTypes.add(new TabType("头条", id, TabType.TabType_Sub_Headlines,
					R.drawable.tabsub_btnbg_default));
		} else if (huati_fid.equals(id)) {
			tabTypes.add(new TabType("热门", id, TabType.TabType_Sub_HuaTi,
					R.drawable.tabsub_btnbg_default));
		}
		return tabTypes;
	}

	/**
	 * 栏目编辑列表的分组
	 */
	public static List<String> getGroupKey() {
		// Group labels in display order: navigation first, then more.
		List<String> groupKey = new ArrayList<String>();
		groupKey.add(getString(R.string.Navigation));
		groupKey.add(getString(R.string.more));
		return groupKey;
	}

	/**
	 * Resolves string resources through the application context, not an activity.
	 */
	private static String getString(int resId) {
		return ExitApplication.getInstance().getApplicationContext().getString(resId);
	}
}
