/*
 * Backs a list of saved accounts, showing each name with a logged-in or logged-out icon depending
 * on whether it equals MyConfig.userName. While MyConfig.isEdit is set, each row's delete label is
 * styled and clickable. After the user confirms in a dialog, the handler clears the stored
 * last-login entry if it names that account, removes the account from the list, and ends the
 * global session if it was the signed-in one. It then rewrites the stored account array from the
 * remaining list and redraws.
 */
package com.belrimex.yznews.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.constant.ShareCookie;
import com.belrimex.yznews.data.UserLoginInfo;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.main.ExitApplication;
import com.belrimex.yznews.main.R;
import com.belrimex.yznews.util.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;

public class AccountListAdapter extends BaseAdapter {
	private Context _context;
	/**
	 * Held by reference from the caller, so rows removed on delete also disappear from the
	 * caller's list, and this same list is what gets serialized back into preferences.
	 */
	private ArrayList<UserLoginInfo> userLoginInfo;

	public AccountListAdapter(Context c, ArrayList<UserLoginInfo> listInfo) {
		this._context = c;
		this.userLoginInfo = listInfo;

	}

	public int getCount() {
		return userLoginInfo.size();
	}

	public UserLoginInfo getItem(int position) {
		return userLoginInfo.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.account_listview, null);
		}
		UserLoginInfo info = userLoginInfo.get(position);
		ImageView image = (ImageView) convertView
				.findViewById(R.id.account_image);
		TextView userName_text = (TextView) convertView
				.findViewById(R.id.account_username);
		userName_text.setText(info.getUserName());
		// After the logout path below sets MyConfig.userName to an empty string, no account with a
		// non-empty name matches, so every row shows the logged-out icon.
		if (info.getUserName().equals(MyConfig.userName)) {
			image.setBackgroundResource(R.drawable.islogin);
		} else {
			image.setBackgroundResource(R.drawable.unlogin);
		}
		TextView account_del = (TextView) convertView
				.findViewById(R.id.account_del);
		// Focusable stays false in both modes so the label never takes focus away from the list
		// row; only the background, text and clickability change with the mode.
		if (MyConfig.isEdit) {
			account_del.setBackgroundDrawable(_context.getResources()
					.getDrawable(R.drawable.title_btnbg));
			account_del.setText("删除");
			account_del.setFocusable(false);
			account_del.setClickable(true);
		} else {// 设置为透明,清空文字,失去焦点和点击
			account_del.setBackgroundDrawable(_context.getResources()
					.getDrawable(R.drawable.selector_4));
			account_del.setText("");
			account_del.setFocusable(false);
			account_del.setClickable(false);
		}
		account_del.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The flag is read again at tap time rather than captured at bind time, so a row
				// drawn before edit mode was turned off ignores the tap.
				if (MyConfig.isEdit) {
					new AlertDialog.Builder(_context)
							.setTitle("提示信息")
							.setMessage("是否删除账户？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// position is the final parameter captured when this
											// row was bound; the name is taken before anything is
											// removed so it still identifies the tapped account.
											String userName = userLoginInfo
													.get(position)
													.getUserName();
											String jsonString_lastLogin = PreferencesUtils
													.getStringPreference(
															ExitApplication
																	.getInstance()
																	.getApplicationContext(),
															MyConstants.AccountManager_NAME,
															MyConstants.SharedPreferences_LastLogin,
															null);
											// The last-login value is a JSON object with a
											// "username" field; a null or empty string means there
											// is no last login, and clearing it to "" puts it back
											// into that state.
											if (jsonString_lastLogin != null
													&& !jsonString_lastLogin
															.equals("")) {
												String user_name = JsonMethed
														.getJsonString(JsonMethed
																.getJsonObject(
																		JsonMethed
																				.getJsonElement(jsonString_lastLogin))
																.get("username"));
												if (user_name
														.equals(userName)) {
													PreferencesUtils
															.setStringPreferences(
																	ExitApplication
																			.getInstance()
																			.getApplicationContext(),
																	MyConstants.AccountManager_NAME,
																	MyConstants.SharedPreferences_LastLogin,
																	"");
													// Logging out means resetting uid to 0, emptying the
													// name and hash, and clearing the shared cookies;
													// the same reset is repeated below for the stored
													// account array.
													if (user_name
															.equals(MyConfig.userName)) {// 注销
														MyConfig.uid = 0;
														MyConfig.userName = "";
														MyConfig.userHash = "";
														ShareCookie
																.clearCookie();
													}
												}
											}
											String jsonString_loginInfo = PreferencesUtils
													.getStringPreference(
															ExitApplication
																	.getInstance()
																	.getApplicationContext(),
															MyConstants.AccountManager_NAME,
															MyConstants.SharedPreferences_LoginInfo,
															null);
											// With no stored account array, nothing is removed
											// from the list, yet the list is still written back
											// below, creating the preference from the current
											// rows.
											if (jsonString_loginInfo != null) {
												JsonArray jsonArray = JsonMethed
														.getJsonArray(JsonMethed
																.getJsonElement(jsonString_loginInfo));
												for (int i = 0; i < jsonArray
														.size(); i++) {
													String user_name = JsonMethed
															.getJsonString(JsonMethed
																	.getJsonObject(
																			jsonArray
																					.get(i))
																	.get("username"));
													// A match against the stored array is what removes
													// the row at the captured position from the
													// in-memory list.
													if (user_name
															.equals(userName)) {
														userLoginInfo
																.remove(position);
														if (user_name
																.equals(MyConfig.userName)) {// 注销
															MyConfig.uid = 0;
															MyConfig.userName = "";
															MyConfig.userHash = "";
															ShareCookie
																	.clearCookie();
														}
													}
												}
											}
											// The whole in-memory list is serialized with Gson and
											// overwrites the stored array, so the preference
											// afterwards mirrors exactly what the list holds.
											PreferencesUtils
													.setStringPreferences(
															ExitApplication
																	.getInstance()
																	.getApplicationContext(),
															MyConstants.AccountManager_NAME,
															MyConstants.SharedPreferences_LoginInfo,
															new Gson()
																	.toJson(userLoginInfo));
											notifyDataSetChanged();

										}
									}).setNegativeButton("取消", null).show();
				}
			}
		});
		// Attaching the listener made the button clickable again; outside edit mode taps go to the row.
		account_del.setClickable(MyConfig.isEdit);
		return convertView;
	}
}
