/*
 * Shows a second row of tabs for one section. The section type, id and name come from the
 * launching Intent, and a background task loads the section's TabType list. getTabList splits that
 * list into up to three navigation names (navList) and the remaining names (moreList). These lists
 * are static, so every instance shares them. setTabView then adds one radio button and one TabHost
 * tab per navigation name, plus a "more" button whose tab lists the remaining columns. Checking a
 * button switches the TabHost using the TabType id as the tab tag, and the type list is cached in
 * preferences under a key built from the section type and id.
 */
package com.belrimex.yznews.main;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.ColumnType_Send;
import com.belrimex.yznews.data.TabType;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.util.Methods;
import com.belrimex.yznews.util.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implements OnCheckedChangeListener itself so every radio button added at runtime reports to
 * onCheckedChanged.
 */
public class SubTab_Activity extends TabActivity implements
		OnCheckedChangeListener {
	private static final int DIALOG_EXIT = 0; // 退出提示Dialog

	/**
	 * Flat list of group header names, each followed by its entries; rebuilt by getTabList and
	 * returned by DragListAdapter.getList.
	 */
	private static List<String> list = new ArrayList<String>();
	/**
	 * Header names, replaced in initData by MyConstants.getGroupKey(); getTabList walks them in
	 * order and the adapter treats any item found here as a header.
	 */
	private static List<String> groupKey = new ArrayList<String>(); // 组key值
	/**
	 * Static like the other lists, so every instance sees the same contents; getTabList clears and
	 * refills navList and moreList together.
	 */
	private static List<String> navList = new ArrayList<String>(); // 导航
	private static List<String> moreList = new ArrayList<String>(); // 更多

	private RadioGroup sub_radio;
	private RelativeLayout menu_refresh, menu_set, menu_about, menu_exit;
	private TabHost tabHost;
	private boolean menu_display = false;
	private PopupWindow pw = null;
	/**
	 * Stays -1 until initData reads the "TabType" extra, which itself defaults to 0 when absent.
	 */
	private int tabType = -1;
	private String id = "";
	private String name = "";
	/**
	 * Name of the most recently checked tab; sent as "name" when SendPost_Activity is opened.
	 */
	private String typename = "";
	private Button titlePost, titleLogin;
	private Button titlebar_logo_left;
	private TextView titleName;
	private TextView titlebar_logo_center;
	/**
	 * Filled from the network in doInBackground; goToRefresh walks this list, not tabTypes_local.
	 */
	private ArrayList<TabType> tabTypes;
	private DragListAdapter adapter = null;
	/**
	 * Keyed by the radio's view id, so onCheckedChanged can recolor every button when one is
	 * checked.
	 */
	private HashMap<Integer, RadioButton> radioButtons = new HashMap<Integer, RadioButton>();

	ProgressDialog pdialog;

	/**
	 * The list actually shown: read back from the preference cache, or taken from MyConstants
	 * defaults when nothing is cached.
	 */
	private ArrayList<TabType> tabTypes_local;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_sub);

		// 将Activity添加到Activity栈中
		ExitApplication.getInstance().addActivity(this);

		// initData must run first because setView reads name. setListener needs the buttons that
		// setView finds. The task started in initData delivers onPostExecute on the main thread
		// after onCreate returns, so sub_radio already exists when setTabView runs.
		initData();
		setView();
		setListener();
	}

	/**
	 * 放置数据
	 */
	private void initData() {
		tabType = getIntent().getIntExtra("TabType", 0);

		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");

		// Reassigns the static field, so the adapter and getTabList of every instance use this
		// list from now on.
		groupKey = MyConstants.getGroupKey();

		SubTabRequestTask t = new SubTabRequestTask();
		t.execute();
	}

	private void setView() {
		LinearLayout tabSub_titlebar = (LinearLayout) findViewById(R.id.tabSub_titlebar);
		titlebar_logo_left = (Button) tabSub_titlebar
				.findViewById(R.id.titlebar_logo_left);
		titleName = (TextView) tabSub_titlebar.findViewById(R.id.titlebar_name);
		if (name.equals(getString(R.string.Tab_Main_RadioButton_1))) {
			titlebar_logo_left.setVisibility(View.VISIBLE);
		} else {
			titlebar_logo_left.setVisibility(View.GONE);
			titleName.setBackgroundResource(R.drawable.headerimg);
			titleName.setVisibility(View.VISIBLE);
		}
		titlePost = (Button) tabSub_titlebar
				.findViewById(R.id.titlebar_creatpost);
		titleLogin = (Button) tabSub_titlebar.findViewById(R.id.titlebar_login);

		titlePost.setVisibility(View.INVISIBLE);
		titleLogin.setVisibility(View.VISIBLE);
		titlebar_logo_left.setVisibility(View.VISIBLE);
		// Login button text: a login prompt when no user is set, "发帖" in the second main tab's
		// section, otherwise the user name. onResume repeats this so the text updates after
		// returning from the login screen.
		if (MyConfig.userName == null || MyConfig.userName.equals("")) {
			titleLogin.setText(getString(R.string.login));
		} else {
			if (name.equals(getString(R.string.Tab_Main_RadioButton_2))) {
				titleLogin.setText("发帖");
			} else {
				titleLogin.setText(MyConfig.userName);
			}
		}

		tabHost = getTabHost();
		tabHost.setup();
		sub_radio = (RadioGroup) findViewById(R.id.sub_radio);
		// Placeholder tab at index 0 with an empty tag, showing Blank_Activity, so the TabHost has
		// content before the loaded tabs are added.
		TabSpec tabSpec = tabHost.newTabSpec("");
		tabSpec.setIndicator("", null);
		Intent intent = new Intent();
		intent.setClass(this, Blank_Activity.class);
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);
	}

	private void setListener() {
		// Only these two buttons are given this listener here.
		titlePost.setOnClickListener(onClickListener);
		titleLogin.setOnClickListener(onClickListener);
	}

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_refresh:
				pw.dismiss();
				goToRefresh();
				break;
			case R.id.menu_set:
				pw.dismiss();
				break;
			case R.id.menu_about:
				pw.dismiss();
				break;
			case R.id.menu_exit:
				pw.dismiss();
				showDialog(DIALOG_EXIT);
				break;
			// Title bar buttons hand off to goToPost and goToLogin.
			case R.id.titlebar_creatpost:
				goToPost();
				break;
			case R.id.titlebar_login:
				goToLogin();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds one radio for a TabType and its matching tab. i is the radio's position, and only
	 * position 0 starts checked.
	 */
	private void addRadios(TabType tabType, int i) {
		RadioButton radio = new RadioButton(this);
		radio.setText(tabType.getName());
		radio.setBackgroundResource(tabType.getRes_backgroud());
		setRadioBtnStyle(radio);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(10, 5, 10, 5);
		sub_radio.addView(radio, params);
		// Read after addView because RadioGroup gives a generated id to a child added without one.
		// The stored id is how onCheckedChanged and OnRefresh map a checked button back to its
		// TabType, and it overwrites any view_ID loaded from the cache.
		tabType.setView_ID(radio.getId());

		addTabSpec(tabType);
		// The listener is set before setChecked(true), so checking the first button runs
		// onCheckedChanged and selects its tab. The button is not yet in radioButtons during that
		// callback, so the recolor loop skips it, which is why white is set explicitly here.
		radio.setOnCheckedChangeListener(this);
		if (i == 0) {
			radio.setChecked(true);
			radio.setTextColor(getResources().getColor(R.color.white));
		}
		radioButtons.put(radio.getId(), radio);
	}

	// 刷新
	public void OnRefresh() {
		for (TabType tabType : tabTypes_local) {
			if (sub_radio.getCheckedRadioButtonId() == tabType.getView_ID()) {
				switch (tabType.getType()) {
				case TabType.TabType_More: // 栏目列表
					ColumnList_Activity columnList_Activity = (ColumnList_Activity) this
							.getCurrentActivity();
					columnList_Activity.OnRefresh();
					break;
				case TabType.TabType_Sub_PostList: // 淘帖
					PostList_Activity postList_Activity = (PostList_Activity) this
							.getCurrentActivity();
					postList_Activity.OnRefresh();
					break;
				case TabType.TabType_Sub_Headlines:
					Headlines_Activity headlines_Activity = (Headlines_Activity) this
							.getCurrentActivity();
					headlines_Activity.OnRefresh();
					break;
				case TabType.TabType_Sub_HuaTi:
					Headlines_Activity headlines_Activity1 = (Headlines_Activity) this
							.getCurrentActivity();
					headlines_Activity1.OnRefresh();
					break;
				}
			}
		}
	}

	// 刷新
	private void goToRefresh() {
		// Same lookup as OnRefresh but over tabTypes. Nested section types forward to the child's
		// OnRefresh, and pictures go to PhotoGallery_Activity.
		for (TabType tabType : tabTypes) {
			if (sub_radio.getCheckedRadioButtonId() == tabType.getView_ID()) {
				switch (tabType.getType()) {
				case TabType.TabType_HasSubTab:
					SubTab_Activity subTab_Activity = (SubTab_Activity) this
							.getCurrentActivity();
					subTab_Activity.OnRefresh();
					break;
				case TabType.TabType_Politics:
					SubTab_Activity subTab_Activity1 = (SubTab_Activity) this
							.getCurrentActivity();
					subTab_Activity1.OnRefresh();
					break;
				case TabType.TabType_Picture:
					PhotoGallery_Activity photoGallery_Activity = (PhotoGallery_Activity) this
							.getCurrentActivity();
					photoGallery_Activity.OnRefresh();
					break;
				}
			}
		}
	}

	// 登陆
	private void goToLogin() {
		// Opens account management unless a user is set and this is the second main tab's section.
		// In that case it posts instead.
		if (MyConfig.userName == null || MyConfig.userName.equals("")
				|| !name.equals(getString(R.string.Tab_Main_RadioButton_2))) {
			// 登陆
			Intent intent = new Intent();
			intent.setClass(this, More_Accountmanager_Activity.class);
			startActivity(intent);
		} else {
			MyConfig.postTypeList.clear();
			ColumnType_Send columnType_Send;
			// Builds the postable column list from every loaded tab except "头条" and "热门". Ids must
			// parse as integers, or Integer.valueOf throws NumberFormatException.
			for (TabType c : tabTypes_local) {
				columnType_Send = new ColumnType_Send();
				if (!c.getName().equals("头条") && !c.getName().equals("热门")) {
					columnType_Send.setFid(Integer.valueOf(c.getId()));
					columnType_Send.setName(c.getName());
					MyConfig.postTypeList.add(columnType_Send);
				}
			}
			// Nothing opens when every tab was filtered out, for example when the only tabs are
			// "头条" and "热门".
			if (MyConfig.postTypeList == null
					|| MyConfig.postTypeList.size() == 0) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(this, SendPost_Activity.class);
			intent.putExtra("sendpostType", 0);
			intent.putExtra("name", typename);
			startActivity(intent);
		}
	}

	// 转向到发帖
	private void goToPost() {
		// Switches on the section type from the Intent, not on the checked tab. Only a PostList
		// section forwards to the current PostList_Activity.
		switch (tabType) {
		case TabType.TabType_Sub_PostList: // 淘帖
			PostList_Activity postList_Activity = (PostList_Activity) this
					.getCurrentActivity();
			postList_Activity.sendPost();
			break;
		}
	}

	private void setRadioBtnStyle(RadioButton rbtn) {
		rbtn.setTextSize(14);
		rbtn.setTextColor(this.getResources().getColor(R.color.text_gray));
		rbtn.setGravity(Gravity.CENTER);
		rbtn.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		rbtn.setSingleLine(true);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		rbtn.setLayoutParams(params);
		// Removes the radio circle so the TabType's background drawable alone shows the button.
		rbtn.setButtonDrawable(null);
		rbtn.setPadding(15, 5, 15, 5);
	}

	/**
	 * Each tab is tagged with the TabType id, which setCurrentTabByTag later uses. Types other
	 * than TabType_More to TabType_Sub_Trade fall through with an empty Intent.
	 */
	private void addTabSpec(TabType tabType) {
		tabHost = getTabHost();
		TabSpec tabSpec = tabHost.newTabSpec(tabType.getId());
		tabSpec.setIndicator(tabType.getId(), null);
		Intent intent = new Intent();
		switch (tabType.getType()) {
		case TabType.TabType_More: // 栏目列表
			intent = new Intent(this, ColumnList_Activity.class);
			intent.putExtra("TabType", tabType.getType());
			intent.putExtra("name", tabType.getName());
			intent.putExtra("parentname", name);
			// The ColumnList tab receives the "more" TabTypes serialized to JSON with Gson rather
			// than as parcelable objects.
			ArrayList<TabType> moreTabTypes = getMoreTabTypeList(moreList);
			Gson gson = new Gson();
			String json = gson.toJson(moreTabTypes);
			intent.putExtra("moreList", json);
			intent.putExtra("ismoreItem", false);
			break;
		case TabType.TabType_Sub_PostList: // 淘帖
			intent = new Intent(this, PostList_Activity.class);
			intent.putExtra("TabType", tabType.getType());
			intent.putExtra("PostListType", 0);
			intent.putExtra("fid", tabType.getId());
			intent.putExtra("parentname", name);
			intent.putExtra("name", tabType.getName());
			intent.putExtra("ismoreItem", false);
			break;
		case TabType.TabType_Sub_Headlines:
			intent = new Intent(this, Headlines_Activity.class);
			intent.putExtra("TabType", tabType.getType());
			intent.putExtra("parentname", name);
			intent.putExtra("name", tabType.getName());
			intent.putExtra("ismoreItem", false);
			break;
		case TabType.TabType_Sub_HuaTi:
			intent = new Intent(this, Headlines_Activity.class);
			intent.putExtra("TabType", tabType.getType());
			intent.putExtra("parentname", name);
			intent.putExtra("name", tabType.getName());
			intent.putExtra("ismoreItem", false);
			break;
		case TabType.TabType_Sub_Trade:
			intent = new Intent(this, Headlines_Activity.class);
			intent.putExtra("TabType", tabType.getType());
			intent.putExtra("parentname", name);
			intent.putExtra("name", tabType.getName());
			intent.putExtra("ismoreItem", false);
			break;
		}

		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);
	}

	/**
	 * Also refills MyConfig.postTypeList as a side effect, with the same filter as goToLogin. It
	 * then returns the tabTypes_local entries whose names appear in moreList2, in moreList2's
	 * order. For example, moreList2 [A, B] with tabTypes_local [B, C, A] gives [A, B].
	 */
	private ArrayList<TabType> getMoreTabTypeList(List<String> moreList2) {
		MyConfig.postTypeList.clear();
		ColumnType_Send columnType_Send;
		for (TabType c : tabTypes_local) {
			columnType_Send = new ColumnType_Send();
			if (!c.getName().equals("头条") && !c.getName().equals("热门")) {
				columnType_Send.setFid(Integer.valueOf(c.getId()));
				columnType_Send.setName(c.getName());
				MyConfig.postTypeList.add(columnType_Send);
			}
		}

		ArrayList<TabType> moreTabTypes = new ArrayList<TabType>(1);
		for (String str : moreList2) {
			for (TabType tabType : tabTypes_local) {
				if (str.equals(tabType.getName())) {
					moreTabTypes.add(tabType);
				}
			}
		}
		return moreTabTypes;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a button also calls this method; only the newly checked button is handled.
		if (isChecked) {
			for (TabType tabType : tabTypes_local) {
				if (buttonView.getId() == tabType.getView_ID()) {
					tabHost.setCurrentTabByTag(tabType.getId());
					typename = tabType.getName();
				}
			}

			Iterator<Entry<Integer, RadioButton>> iter = radioButtons
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, RadioButton> entry = iter.next();
				Integer key = entry.getKey();
				RadioButton val = entry.getValue();
				val.setTextColor(getResources().getColor(R.color.text_gray));
				if (val == buttonView) {
					val.setTextColor(getResources().getColor(R.color.white));
					if (val.getText().equals(getString(R.string.more))) {
						// The "more" button's TabType carries id "0", so its tab is selected by
						// that tag.
						tabHost.setCurrentTabByTag("0");
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the popup if it is still showing when the activity leaves the foreground.
		if (pw != null && pw.isShowing()) {
			pw.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyConfig.userName == null || MyConfig.userName.equals("")) {
			titleLogin.setText(getString(R.string.login));
		} else {
			if (name.equals(getString(R.string.Tab_Main_RadioButton_2))) {
				titleLogin.setText("发帖");
			} else {
				titleLogin.setText(MyConfig.userName);
			}
		}

		// Repeats setView's title bar choice each time the activity resumes.
		if (name.equals(getString(R.string.Tab_Main_RadioButton_1))) {
			titlebar_logo_left.setVisibility(View.VISIBLE);
		} else {
			titlebar_logo_left.setVisibility(View.GONE);
			titleName.setBackgroundResource(R.drawable.headerimg);
			titleName.setVisibility(View.VISIBLE);
		}
	}

	public void setTabView() {
		// Nothing is built until the task has delivered a non-empty list.
		if (tabTypes_local == null || tabTypes_local.size() == 0) {
			return;
		}
		int i;
		// 去重
		for (i = 0; i < navList.size() - 1; i++) {
			for (int j = navList.size() - 1; j > i; j--) {
				if (navList.get(j).equals(navList.get(i))) {
					navList.remove(j);
				}
			}
		}
		// Each nav name gets a radio for every TabType with that name, with the nav index as
		// position, so only the first nav entry starts checked.
		for (i = 0; i < navList.size(); i++) {
			String str = navList.get(i);
			for (TabType tabType : tabTypes_local) {
				if (str.equals(tabType.getName())) {
					addRadios(tabType, i);
					if (i == 0) {
						// Selects the tab tagged with the id of tabTypes_local's first element,
						// not of the matched nav entry. These are the same only when navList
						// starts with that element's name.
						tabHost.setCurrentTabByTag(tabTypes_local.get(i)
								.getId());
					}
				}
			}
		}
		// The "more" radio uses the fixed id "0" and type TabType_More, so its tab is a
		// ColumnList_Activity that receives moreList as JSON. Its index is navList.size(), so it is
		// never checked at creation unless navList is empty.
		if (moreList.size() > 0) {
			TabType tabType_more = new TabType(getString(R.string.more), "0",
					TabType.TabType_More, R.drawable.tabsub_btnbg_default);
			addRadios(tabType_more, navList.size());
		}
	}

	/**
	 * 设置比较分出来的数据
	 */
	public static void setTabTypesData(ArrayList<TabType> tabTypes_local,
			ArrayList<TabType> tabTypes) {
		// Rebuilds navList and moreList from tabTypes_local, then reconciles them with tabTypes.
		// First, names in tabTypes that are in neither list are appended to moreList. Then names
		// missing from tabTypes are removed from both lists. Example: local [A, B, C, D] and
		// tabTypes [A, C, E] give navList [A, B, C] and moreList [D], then [D, E], and finally
		// navList [A, C] and moreList [E]. list keeps the contents getTabList built from
		// tabTypes_local.
		if (tabTypes_local == null) {
			if (tabTypes != null) {
				getTabList(tabTypes);
			}
		} else {
			getTabList(tabTypes_local);
			if (tabTypes == null || navList == null || moreList == null) {
				return;
			}

			for (TabType tabType : tabTypes) {
				if (!navList.contains(tabType.getName())
						&& !moreList.contains(tabType.getName())) {
					moreList.add(tabType.getName());
				}
			}

			boolean isHas = false;
			Iterator<String> iterator = navList.iterator();
			String str_navList;
			while (iterator.hasNext()) {
				str_navList = iterator.next();
				isHas = false;
				for (TabType tabType : tabTypes) {
					if (str_navList.equals(tabType.getName())) {
						isHas = true;
					}
				}
				if (!isHas) {
					iterator.remove();
				}
			}
			isHas = false;
			iterator = moreList.iterator();
			while (iterator.hasNext()) {
				str_navList = iterator.next();
				isHas = false;
				for (TabType tabType : tabTypes) {
					if (str_navList.equals(tabType.getName())) {
						isHas = true;
					}
				}
				if (!isHas) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Static nested class, so it holds no reference to the activity and reads only the static
	 * lists.
	 */
	public static class DragListAdapter extends ArrayAdapter<String> {

		public DragListAdapter(Context context, List<String> items) {
			super(context, 0, items);
		}

		/**
		 * Returns the shared static list, which is not necessarily the items passed to the
		 * constructor.
		 */
		public List<String> getList() {
			return list;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are not clickable.
			if (groupKey.contains(getItem(position))) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Header rows use the tag layout and other rows the item layout. Both layouts must
			// contain drag_list_item_text.
			if (groupKey.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.drag_list_item_tag, null);
			} else {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.drag_list_item, null);
			}
			TextView textView = (TextView) view
					.findViewById(R.id.drag_list_item_text);
			textView.setText(getItem(position));
			return view;
		}
	}

	/**
	 * Clears all three lists, then follows groupKey's order. At the Navigation key it takes the
	 * first names, at most three, into navList. At the more key it takes the rest into moreList.
	 * Example: with 5 types and groupKey [Navigation, more], navList holds names 1-3 and moreList
	 * names 4-5. If the more key comes first, count_navList is still 0 and every name goes into
	 * moreList. Null or empty input leaves all lists empty.
	 */
	public static List<String> getTabList(ArrayList<TabType> tabTypes) {
		list.clear();
		navList.clear();
		moreList.clear();
		if (tabTypes != null && tabTypes.size() != 0) {
			int count_navList = 0;
			for (String str : groupKey) {
				int i;
				if (str.equals(ExitApplication.getInstance()
						.getApplicationContext().getResources()
						.getString(R.string.Navigation))) {
					list.add(str);
					count_navList = tabTypes.size();
					if (count_navList > 3) { // 导航最多显示3条
						count_navList = 3;
					}
					for (i = 0; i < count_navList; i++) {
						navList.add(tabTypes.get(i).getName());
					}
					list.addAll(navList);
				}
				if (str.equals(ExitApplication.getInstance()
						.getApplicationContext().getResources()
						.getString(R.string.more))) {
					list.add(str);
					if (tabTypes.size() - count_navList > 0) {
						for (i = count_navList; i < tabTypes.size(); i++) {
							moreList.add(tabTypes.get(i).getName());
						}
						list.addAll(moreList);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Inner class, so it writes this activity's tabTypes, tabTypes_local and pdialog directly.
	 */
	public class SubTabRequestTask extends
			AsyncTask<Void, Void, ArrayList<TabType>> {

		@Override
		protected void onPostExecute(ArrayList<TabType> result) {
			// The dialog is dismissed before the result is checked, so it closes on failure too.
			pdialog.dismiss();
			// Tabs are built only when Methods.disposeDataException returns false for the result.
			if (!Methods.disposeDataException(result)) {
				tabTypes_local = result;
				setTabView();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdialog = new ProgressDialog(SubTab_Activity.this);
			// Non-cancelable, so the user waits until onPostExecute.
			pdialog.setMessage("图片加载中，请稍候！");
			pdialog.setCancelable(false);
			pdialog.show();
		}

		@Override
		protected ArrayList<TabType> doInBackground(Void... params) {
			// Fetches the list from the network. It is cached only with more than one entry, so an
			// empty or single-entry response keeps the previous cache.
			tabTypes = DataDispose.getTabTypes(tabType, MyConfig
					.getTabTypesURL(tabType, id), id);// 获得项目数据：地址
			if (tabTypes != null && tabTypes.size() > 1) {
				// 数据保存
				PreferencesUtils.setStringPreferences(ExitApplication
						.getInstance().getApplicationContext(),
						MyConstants.Settings_NAME,
						MyConstants.SharedPreferences_TabTypeSub + "_"
								+ tabType + "_" + id, new Gson()
								.toJson(tabTypes));
			}

			// The cache is always read back, so a fresh fetch is shown through the cache. For type
			// 2 and id "15" the key is SharedPreferences_TabTypeSub + "_2_15".
			String jsonString_tabTypes = PreferencesUtils.getStringPreference(
					ExitApplication.getInstance().getApplicationContext(),
					MyConstants.Settings_NAME,
					MyConstants.SharedPreferences_TabTypeSub + "_" + tabType
							+ "_" + id, null);
			// With nothing cached, MyConstants defaults are used and saved when non-empty.
			if (jsonString_tabTypes == null || jsonString_tabTypes.equals("")) {
				tabTypes_local = MyConstants.getTabTypesSub(tabType, id); // 获得项目数据
				if (tabTypes_local != null && tabTypes_local.size() != 0) {
					PreferencesUtils.setStringPreferences(ExitApplication
							.getInstance().getApplicationContext(),
							MyConstants.Settings_NAME,
							MyConstants.SharedPreferences_TabTypeSub + "_"
									+ tabType + "_" + id, new Gson()
									.toJson(tabTypes_local));
				}
			} else {
				JsonElement jsonconfigObj = JsonMethed
						.getJsonElement(jsonString_tabTypes);
				JsonArray jsonArray = JsonMethed.getJsonArray(jsonconfigObj);
				tabTypes_local = getFromJsonArray(jsonArray);
			}
			// Splitting happens here, off the main thread, so navList and moreList are ready when
			// onPostExecute calls setTabView.
			getTabList(tabTypes_local);
			return tabTypes_local;
		}
	}

	/**
	 * Rebuilds TabTypes from the cached JSON. Returns an empty list for a null or empty array.
	 */
	public static ArrayList<TabType> getFromJsonArray(JsonArray jsonArray) {
		ArrayList<TabType> tabTypes = new ArrayList<TabType>();
		if (jsonArray == null || jsonArray.size() == 0) {
			return tabTypes;
		}
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonObject jsonObject = JsonMethed.getJsonObject(jsonArray.get(i));
			TabType tabType = new TabType();
			// A parse error stops filling that entry but is swallowed, and the partly filled
			// TabType is still added, so the output has one entry per array element.
			try {
				tabType.setId(JsonMethed.getJsonString(jsonObject.get("id")));
				tabType
						.setName(JsonMethed.getJsonString(jsonObject.get("name")));
				tabType.setRes_backgroud(JsonMethed.getJsonInt(jsonObject
						.get("res_backgroud")));
				tabType.setType(JsonMethed.getJsonInt(jsonObject.get("type")));
				tabType.setView_ID(JsonMethed.getJsonInt(jsonObject
						.get("view_ID")));
			} catch (JsonParseException jsException) {
			} catch (Exception ex) {
			}
			tabTypes.add(tabType);
		}
		return tabTypes;
	}
}
