/*
 * Collects an account name and password, checks them with a background login request and, on
 * success, stores the user's identity in MyConfig and saves the account list in shared preferences
 * before closing. Intent extras prefill the two fields and the two check boxes. login() validates
 * the input and starts LoginRequestTask. That task's onPreExecute shows a blocking progress
 * dialog, doInBackground calls DataDispose.isLogin, and onPostExecute parses the reply. A JSON
 * array whose first element is non-zero counts as success, a JSON object carries a server message,
 * and an unparsable reply raises the failure dialog.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.UserLoginInfo;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.util.Methods;
import com.belrimex.yznews.util.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Log_Activity extends Activity {

	/**
	 * Filled from the launching intent; getStringExtra returns null when the extra is absent, so
	 * these can become null rather than keep the empty default.
	 */
	public String username = "";
	public String password = "";
	/**
	 * Starting states for the remember-password and auto-login check boxes; both stay false when
	 * the intent lacks them.
	 */
	private boolean remeberPwd = false;
	private boolean autologin = false;
	
	private EditText user_name;
	private EditText user_code;
	private LinearLayout linearLayout_log1;
	private LinearLayout linearLayout_log2;
	public Button titleBack;
	public Button titleHome;
	/**
	 * Dialog ID passed to showDialog and matched in onCreateDialog; the activity builds that
	 * managed dialog once and reuses it.
	 */
	private static final int DIALOG_LOGIN_FAIL = 0;
	private TextView titleName;
	public Button log_in;
	/**
	 * Created in onPreExecute and cancelled in onPostExecute, so it is null until the first login
	 * attempt.
	 */
	ProgressDialog pdialog;
	private CheckBox rb_pw;
	private CheckBox auto_log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_log);
		ExitApplication.getInstance().addActivity(this);
		setTitle("");
		// initData must run before setView, which copies the intent values into the fields and
		// check boxes.
		initData();
		setView();
		setListener();
	}

	private void initData() {
		Intent intent = getIntent();
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		remeberPwd = intent.getBooleanExtra("remeberPwd", false);
		autologin = intent.getBooleanExtra("autologin", false);
	}

	private void setView() {
		LinearLayout titlebar = (LinearLayout) findViewById(R.id.titlebar);
		titleBack = (Button) titlebar.findViewById(R.id.titlebar_back);
		titleName = (TextView) titlebar.findViewById(R.id.titlebar_name);
		titleHome = (Button) titlebar.findViewById(R.id.titlebar_home);
		titleBack.setVisibility(View.VISIBLE);
		titleName.setVisibility(View.VISIBLE);
		titleName.setText(getString(R.string.login));
		titleHome.setVisibility(View.INVISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log_Activity.this.finish();
			}
		});
		linearLayout_log1 = (LinearLayout) findViewById(R.id.linearLayout_log1);
		linearLayout_log2 = (LinearLayout) findViewById(R.id.linearLayout_log2);
		user_name = (EditText) this.findViewById(R.id.user_name);
		user_name.setHint(getString(R.string.hint_Account));
		user_name.setText(username);
		user_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					linearLayout_log1
							.setBackgroundResource(R.drawable.border_bg_select);
				} else {
					linearLayout_log1
							.setBackgroundResource(R.drawable.border_bg_normal);
				}
			}
		});
		user_code = (EditText) this.findViewById(R.id.user_code);
		user_code.setHint(getString(R.string.hint_Password));
		// The saved password is shown only when remember-password was passed in as true; otherwise
		// the field starts empty.
		if (remeberPwd) {
			user_code.setText(password);
		}
		user_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					linearLayout_log2
							.setBackgroundResource(R.drawable.border_bg_select);
				} else {
					linearLayout_log2
							.setBackgroundResource(R.drawable.border_bg_normal);
				}
			}
		});

		log_in = (Button) this.findViewById(R.id.log_in);
		rb_pw = (CheckBox) this.findViewById(R.id.rb_pw);

		auto_log = (CheckBox) this.findViewById(R.id.auto_log);

		rb_pw.setChecked(remeberPwd);
		auto_log.setChecked(autologin);

		// Checking auto-login also checks remember-password, but unchecking auto-login leaves it
		// alone. The user can still uncheck remember-password afterwards, and login() rejects that
		// combination.
		auto_log.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rb_pw.setChecked(isChecked);
				}
			}
		});

	}

	private void setListener() {
		log_in.setOnClickListener(onClickListener);
		// This replaces the finish-only listener set in setView; both end by calling finish().
		titleBack.setOnClickListener(onClickListener);
	}

	/**
	 * Checks run in order and stop at the first failure, each showing a toast: empty name, empty
	 * password, then auto-login without remember-password. Only when all three pass is a new
	 * LoginRequestTask started.
	 */
	private void login() {
		if (user_name.getText().length() == 0) {
			ForumToast.show(getString(R.string.hint_Account_cannotnull));
		} else if (user_code.getText().length() == 0) {
			ForumToast.show(getString(R.string.hint_Password_cannotnull));
		} else if (!rb_pw.isChecked() && auto_log.isChecked()) {
			ForumToast.show(getString(R.string.hint_AutoLogin_cannot));
		} else {
			new LoginRequestTask().execute();
		}
	}

	private void goToBack() {
		finish();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.log_in:
				login();
				break;
			case R.id.titlebar_back:
				goToBack();
				break;
			}
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOGIN_FAIL:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.hint_Msg)
					.setMessage(R.string.hint_Login_Fail)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	public class LoginRequestTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			// pdialog was shown in onPreExecute of this same task, so it is set here.
			pdialog.cancel();
			// The reply is parsed only when Methods.disposeDataException returns false.
			if (!Methods.disposeDataException(result)) {
				JsonElement jsonElement = JsonMethed.getJsonElement(result);
				if (jsonElement == null) {
					showDialog(DIALOG_LOGIN_FAIL);
				} else {
					if (jsonElement.isJsonObject()) {
						JsonObject jsonObect_login = JsonMethed
								.getJsonObject(jsonElement);
						if (jsonObect_login != null) {
							int flag = JsonMethed.getJsonInt(jsonObect_login
									.get("result"));
							String message = JsonMethed
									.getJsonString(jsonObect_login
											.get("message"));
							// Only a result of 0 shows the server's message; any other value in an
							// object reply does nothing and the screen stays open.
							if (flag == 0) {
								ForumToast.show(message);
							}
						}
					} else if (jsonElement.isJsonArray()) {
						JsonArray jsonArray_login = JsonMethed
								.getJsonArray(jsonElement);
						// Success means the array exists and element 0, the uid, is non-zero.
						// Elements 1, 3 and 4 then give the hash, user name and mail address;
						// element 2 is not read.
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

							int i;
							ArrayList<UserLoginInfo> arrayListUserInfo = new ArrayList<UserLoginInfo>();
							// Loads the saved account list, a JSON array of UserLoginInfo objects
							// under SharedPreferences_LoginInfo; null means nothing was saved and
							// the list starts empty.
							String jsonString_loginInfo = PreferencesUtils
									.getStringPreference(ExitApplication
											.getInstance()
											.getApplicationContext(),
											MyConstants.AccountManager_NAME,
											MyConstants.SharedPreferences_LoginInfo,
											null);

							if (jsonString_loginInfo != null) {
								JsonArray jsonArray = JsonMethed
										.getJsonArray(JsonMethed
												.getJsonElement(jsonString_loginInfo));

								if (jsonArray != null
										&& jsonArray.size() != 0) {
									for (i = 0; i < jsonArray.size(); i++) {

										arrayListUserInfo
												.add(UserLoginInfo
														.getFromJsonObject(jsonArray
																.get(i)
																.getAsJsonObject()));
									}
								}
							}

							UserLoginInfo userInfo = new UserLoginInfo();
							userInfo.setUserName(user_name.getText()
									.toString());
							// The password is kept only when the user chose to remember it.
							userInfo.setPassword(rb_pw.isChecked() ? user_code.getText()
									.toString() : "");
							userInfo.setRemeberPwd(rb_pw.isChecked());
							userInfo.setAutologin(auto_log.isChecked());
							userInfo.setUid(MyConfig.uid);

							// The last-login record is written only when both boxes are checked;
							// otherwise the earlier record is left in place.
							if (rb_pw.isChecked() && auto_log.isChecked()) {
								PreferencesUtils
										.setStringPreferences(
												ExitApplication.getInstance()
														.getApplicationContext(),
												MyConstants.AccountManager_NAME,
												MyConstants.SharedPreferences_LastLogin,
												new Gson().toJson(userInfo));
							}
							MyConfig.autologin = auto_log.isChecked();
							// Replaces the entry whose name equals MyConfig.userName, the name
							// from element 3 of the reply, not the typed text. The loop leaves i
							// equal to the list size only when no entry matched. For example, a
							// list of 2 with no match ends at i = 2, and the new entry is appended
							// as the third.
							for (i = 0; i < arrayListUserInfo.size(); i++) {
								if (arrayListUserInfo.get(i).getUserName()
										.equals(MyConfig.userName)) {
									arrayListUserInfo.set(i, userInfo);
									break;
								}
							}
							if (i >= arrayListUserInfo.size()) {
								arrayListUserInfo.add(userInfo);
							}
							// The whole list is rewritten each time, so an account that logs in
							// again keeps a single entry.
							PreferencesUtils
									.setStringPreferences(
											ExitApplication.getInstance()
													.getApplicationContext(),
											MyConstants.AccountManager_NAME,
											MyConstants.SharedPreferences_LoginInfo,
											new Gson().toJson(arrayListUserInfo));
							MyConfig.isEdit = false;
							
							// An id of -1 means no analytics session is open. Otherwise the old
							// session is reported closed before a new one may be opened below,
							// which overwrites MyConfig.id.
							if (MyConfig.id != -1) {
								DataDispose.sendLogoutUserInfo(String
										.valueOf(MyConfig.id));
							}
							if (MyConfig.isSupportDataAnalysis) {
								MyConfig.forumname = MyConfig.userName;
								MyConfig.id = DataDispose
										.sendLoginUserInfo(MyConfig.forumname);
							}
							finish();
						} else {
							// A missing array or a zero uid resets MyConfig.uid to 0 and shows the
							// failure dialog.
							MyConfig.uid = 0;
							showDialog(DIALOG_LOGIN_FAIL);
						}
					}
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdialog = new ProgressDialog(Log_Activity.this);
			pdialog.setMessage("\u7f51\u7edc\u8bf7\u6c42\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5019\uff01");
			// Not cancelable, so the user cannot dismiss it while the request runs.
			pdialog.setCancelable(false);
			pdialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Sends the field text as typed; the returned string goes unchanged to onPostExecute.
			return DataDispose.isLogin(user_name.getText().toString(),
					user_code.getText().toString());
		}
	}

}
