/*
 * Lists the accounts saved as a JSON array in shared preferences and lets the user switch to one,
 * add one or register a new one. onCreate and onResume both rebuild arrayListUserLoginInfo from
 * that preference and bind a fresh AccountListAdapter. Tapping an account does one of three
 * things: it shows a toast if that account is already logged in, it logs in at once through
 * LogRequestTask if the password was remembered, or it opens Log_Activity prefilled with the saved
 * details. LogRequestTask reads the credentials that the click stored in selectUserName and
 * selectPassword, so those must be set before execute. On success the task writes the MyConfig
 * login globals and saves a last-login record.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrimex.yznews.adapter.AccountListAdapter;
import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.UserLoginInfo;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.myview.LoadingDialog;
import com.belrimex.yznews.util.NetworkUtils;
import com.belrimex.yznews.util.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class More_Accountmanager_Activity extends Activity {

	private TextView account_username;
	private ImageView account_image;

	private TextView titleleft_btn;
	private TextView titleright_btn;

	private ListView listView;
	/**
	 * Replaced with a new instance, not updated, each time the list is reloaded or edit mode is
	 * toggled.
	 */
	public AccountListAdapter adapter = null;

	/**
	 * Account rows in the list view sit above the two footers, in the same order as this list.
	 */
	public ArrayList<UserLoginInfo> arrayListUserLoginInfo = new ArrayList<UserLoginInfo>();
	private RelativeLayout addaccountview;
	private RelativeLayout registeraccountview;

	/**
	 * Created in onPreExecute and cancelled in onPostExecute, so it exists only while a login
	 * request runs.
	 */
	private LoadingDialog pdialog;

	/**
	 * Set by the item click handler, then read by LogRequestTask both for the request and for the
	 * saved last-login record.
	 */
	private String selectUserName;
	private String selectPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_accountmanager);
		ExitApplication.getInstance().addActivity(this);

		// 添加新帐号控件
		addaccountview = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.addaccountview, null);
		addaccountview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent_log = new Intent();
				intent_log.setClass(More_Accountmanager_Activity.this,
						Log_Activity.class);
				// Empty credentials and uid 0 open the login form blank, unlike the prefilled
				// start used for saved accounts.
				intent_log.putExtra("username", "");
				intent_log.putExtra("password", "");
				intent_log.putExtra("autologin", false);
				intent_log.putExtra("remeberPwd", false);
				intent_log.putExtra("uid", 0);
				startActivity(intent_log);
			}
		});

		// 注册新帐号控件
		registeraccountview = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.addaccountview, null);
		// Reuses the add-account layout; only its label and icon change, so the register footer
		// matches the add footer.
		account_image = (ImageView) registeraccountview
				.findViewById(R.id.account_image);
		account_username = (TextView) registeraccountview
				.findViewById(R.id.account_username);
		account_username.setText("注册新帐号");
		account_image.setBackgroundResource(R.drawable.register);
		registeraccountview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent_log = new Intent();
				intent_log.setClass(More_Accountmanager_Activity.this,
						Register_Activity.class);
				startActivity(intent_log);
				// Closing this screen keeps the back key from registration from returning to a
				// stale account list.
				finish();
			}
		});

		titleleft_btn = (TextView) findViewById(R.id.titleleft_btn);
		titleleft_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// MyConfig.isEdit is static and outlives this activity, so it is reset before
				// closing; otherwise the next visit would open in edit mode.
				MyConfig.isEdit = false;
				finish();
			}
		});
		titleright_btn = (TextView) findViewById(R.id.titleright_btn);
		titleright_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag flips even with no accounts, but the label and adapter change only when
				// accounts exist; a new adapter makes every row redraw under the new flag.
				MyConfig.isEdit = !MyConfig.isEdit;
				if (arrayListUserLoginInfo != null
						&& arrayListUserLoginInfo.size() != 0) {
					if (MyConfig.isEdit) {
						titleright_btn.setText("完成");
						adapter = new AccountListAdapter(
								More_Accountmanager_Activity.this,
								arrayListUserLoginInfo);
						listView.setAdapter(adapter);
					} else {
						titleright_btn.setText("编辑");
						adapter = new AccountListAdapter(
								More_Accountmanager_Activity.this,
								arrayListUserLoginInfo);
						listView.setAdapter(adapter);
					}
				}
			}
		});

		listView = (ListView) findViewById(R.id.accountmanager_listview);
		// The preference holds a JSON array of login records and is null when none was ever saved.
		String jsonString_loginInfo = PreferencesUtils.getStringPreference(
				ExitApplication.getInstance().getApplicationContext(),
				MyConstants.AccountManager_NAME,
				MyConstants.SharedPreferences_LoginInfo, null);
		if (jsonString_loginInfo != null) {
			JsonArray jsonArray = JsonMethed.getJsonArray(JsonMethed
					.getJsonElement(jsonString_loginInfo));
			// A missing, non-array or empty value leaves the list empty, so only the footers show.
			if (jsonArray != null && jsonArray.size() != 0) {
				for (int i = 0; i < jsonArray.size(); i++) {
					arrayListUserLoginInfo.add(UserLoginInfo
							.getFromJsonObject(jsonArray.get(i)
									.getAsJsonObject()));
				}
			}
		}
		adapter = new AccountListAdapter(this, arrayListUserLoginInfo);

		// Footers are added before setAdapter because older Android versions reject addFooterView
		// after an adapter is set. With three accounts, rows take positions 0 to 2 and the footers
		// 3 and 4.
		listView.addFooterView(addaccountview);
		listView.addFooterView(registeraccountview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				if (position == arrayListUserLoginInfo.size() + 1) {
					Intent intent_log = new Intent();
					intent_log.setClass(More_Accountmanager_Activity.this,
							Log_Activity.class);
					startActivity(intent_log);
				}
				if (position == arrayListUserLoginInfo.size() + 2) {
					Intent intent_log = new Intent();
					intent_log.setClass(More_Accountmanager_Activity.this,
							Log_Activity.class);
					startActivity(intent_log);
				}
				// A row acts as a login choice only outside edit mode.
				if (!MyConfig.isEdit) {
					String userName = arrayListUserLoginInfo.get(position)
							.getUserName();
					String password = arrayListUserLoginInfo.get(position)
							.getPassword();
					boolean remeberPwd = arrayListUserLoginInfo.get(position)
							.getRemeberPwd();
					boolean autologin = arrayListUserLoginInfo.get(position)
							.getAutologin();
					int uid = arrayListUserLoginInfo.get(position).getUid();
					selectUserName = userName;
					selectPassword = password;
					// MyConfig.userName holds the name of the current login, so tapping that
					// account changes nothing.
					if (selectUserName.equals(MyConfig.userName)) {
						Toast.makeText(More_Accountmanager_Activity.this,
								"用户已登录！", Toast.LENGTH_SHORT).show();
					} else if (remeberPwd) {
						LogRequestTask logRequestTask = new LogRequestTask();
						logRequestTask.execute();
					} else {
						Intent intent_log = new Intent();
						intent_log.setClass(More_Accountmanager_Activity.this,
								Log_Activity.class);
						intent_log.putExtra("username", userName);
						intent_log.putExtra("password", password);
						intent_log.putExtra("autologin", autologin);
						intent_log.putExtra("remeberPwd", remeberPwd);
						intent_log.putExtra("uid", uid);
						startActivity(intent_log);
					}
				}
			}
		});

	}

	private class LogRequestTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			pdialog.cancel();
			JsonElement jsonElement = JsonMethed.getJsonElement(result);
			// A reply that cannot be parsed gives a null element and shows the failure dialog.
			if (jsonElement == null) {
				showDialog(DIALOG_LOGIN_FAIL);
			} else {
				if (jsonElement.isJsonObject()) {
					JsonObject jsonObect_login = JsonMethed
							.getJsonObject(jsonElement);
					if (jsonObect_login != null) {
						int flag = JsonMethed.getJsonInt(jsonObect_login
								.get("result"));
						String message = JsonMethed.getJsonString(jsonObect_login
								.get("message"));
						// A JSON object reply means the server refused; a result of 0 shows its
						// message, and any other value does nothing.
						if (flag == 0) {
							ForumToast.show(message);
						}
					}
				} else if (jsonElement.isJsonArray()) {
					JsonArray jsonArray_login = JsonMethed
							.getJsonArray(jsonElement);
					// An array reply whose first element is nonzero counts as success. Elements 0,
					// 1, 3 and 4 hold uid, hash, name and mail, and element 2 is not read. For
					// example, [57, "h", x, "bob", "b@x"] sets uid 57 and userName "bob".
					if (jsonArray_login != null
							&& JsonMethed.getJsonInt(jsonArray_login.get(0)) != 0) {
						MyConfig.uid = JsonMethed.getJsonInt(jsonArray_login
								.get(0));
						MyConfig.userHash = JsonMethed
								.getJsonString(jsonArray_login.get(1));
						MyConfig.userName = JsonMethed
								.getJsonString(jsonArray_login.get(3));
						MyConfig.mailAdr = JsonMethed
								.getJsonString(jsonArray_login.get(4));
						ForumToast.show(getString(R.string.hint_Login_Success));
						// 存储登录信息uid 密码
						ArrayList<UserLoginInfo> arrayListUserInfo = new ArrayList<UserLoginInfo>();
						String jsonString_loginInfo = PreferencesUtils
								.getStringPreference(ExitApplication
										.getInstance().getApplicationContext(),
										MyConstants.AccountManager_NAME,
										MyConstants.SharedPreferences_LoginInfo,
										null);
						if (jsonString_loginInfo != null) {
							JsonArray jsonArray = JsonMethed
									.getJsonArray(JsonMethed
											.getJsonElement(jsonString_loginInfo));
							if (jsonArray != null && jsonArray.size() != 0) {
								for (int i = 0; i < jsonArray.size(); i++) {
									arrayListUserInfo
											.add(UserLoginInfo.getFromJsonObject(jsonArray
													.get(i).getAsJsonObject()));
								}
							}
						}
						// The last-login record always stores remember and auto-login as true,
						// with the uid taken from the reply.
						UserLoginInfo userInfo = new UserLoginInfo();
						userInfo.setUserName(selectUserName);
						userInfo.setPassword(selectPassword);
						userInfo.setRemeberPwd(true);
						userInfo.setAutologin(true);
						userInfo.setUid(MyConfig.uid);
						PreferencesUtils.setStringPreferences(ExitApplication
								.getInstance().getApplicationContext(),
								MyConstants.AccountManager_NAME,
								MyConstants.SharedPreferences_LastLogin,
								new Gson().toJson(userInfo));
						// 发送注销信息
						if (MyConfig.id != -1) {
							DataDispose.sendLogoutUserInfo(String
									.valueOf(MyConfig.id));
						}
						// 发送登陆信息
						if (MyConfig.isSupportDataAnalysis) {
							MyConfig.forumname = MyConfig.userName;
							// The id returned for the new login replaces the old one, so the next
							// account switch logs this session out.
							MyConfig.id = DataDispose
									.sendLoginUserInfo(MyConfig.forumname);
						}
						finish();
					} else {
						// An array reply with a zero first element clears the global uid before
						// reporting failure.
						MyConfig.uid = 0;
						showDialog(DIALOG_LOGIN_FAIL);
					}
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdialog = new LoadingDialog(More_Accountmanager_Activity.this,
					false);
			pdialog.show();

		}

		@Override
		protected String doInBackground(Void... params) {
			// The shared online flag is refreshed just before the request, on the background
			// thread.
			if (NetworkUtils.isNetworkAvailable()) {
				MyConfig.online = true;
			} else {
				MyConfig.online = false;
			}
			return DataDispose.isLogin(selectUserName, selectPassword);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first stops entries from being loaded twice on top of those from onCreate, and
		// shows accounts saved by the login or register screens.
		arrayListUserLoginInfo.clear();
		String jsonString_loginInfo = PreferencesUtils.getStringPreference(
				ExitApplication.getInstance().getApplicationContext(),
				MyConstants.AccountManager_NAME,
				MyConstants.SharedPreferences_LoginInfo, null);
		if (jsonString_loginInfo != null) {
			JsonArray jsonArray = JsonMethed.getJsonArray(JsonMethed
					.getJsonElement(jsonString_loginInfo));
			if (jsonArray != null && jsonArray.size() != 0) {
				for (int i = 0; i < jsonArray.size(); i++) {
					arrayListUserLoginInfo.add(UserLoginInfo
							.getFromJsonObject(jsonArray.get(i)
									.getAsJsonObject()));
				}
			}
		}
		adapter = new AccountListAdapter(this, arrayListUserLoginInfo);
		listView.setAdapter(adapter);
	}

	// 弹出提示框
	private static final int DIALOG_LOGIN_FAIL = 0;

	/**
	 * DIALOG_LOGIN_FAIL is the login-failure dialog; other ids go to the default handler.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case DIALOG_LOGIN_FAIL:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.hint_Msg)
					.setMessage(R.string.hint_Login_Fail)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

}
