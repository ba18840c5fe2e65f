/*
 * Shows a registration form with account, password, confirm-password and email fields, checks them
 * on the UI thread, and sends them through a background task. One shared focus listener highlights
 * the bordered row of whichever field has focus. Tapping the register button runs the checks in a
 * fixed order and shows a toast for the first one that fails. Only when all pass does
 * RegisterRequestTask start: it shows a loading dialog, calls DataDispose.registerAccount off the
 * UI thread, then reads the JSON reply and either closes the screen or shows an alert.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.myview.LoadingDialog;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 账号信息注册界面
 */
public class Register_Activity extends Activity {

	/**
	 * Created in onPreExecute and cancelled in onPostExecute, so it is null until the first
	 * request starts.
	 */
	private LoadingDialog pdialog;
	/**
	 * Bordered rows around the four inputs, in form order; the focus listener switches their
	 * background drawable.
	 */
	private LinearLayout linearLayout_log1 ,linearLayout_log2,linearLayout_log3,linearLayout_log4;

	private EditText user_name, user_pwd,user_confirmpwd,user_email;
	private TextView titleName;
	public  Button btn_register,titleBack,titleHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ExitApplication.getInstance().addActivity(this);
		// The title-bar buttons are looked up inside the included title bar rather than the whole
		// layout.
		LinearLayout titlebar = (LinearLayout) findViewById(R.id.titlebar);
		titleBack = (Button) titlebar.findViewById(R.id.titlebar_back);
		titleName = (TextView) titlebar.findViewById(R.id.titlebar_name);
		titleHome = (Button) titlebar.findViewById(R.id.titlebar_home);

		titleBack.setVisibility(View.VISIBLE);
		titleName.setVisibility(View.VISIBLE);
		titleName.setText(getString(R.string.register));
		titleHome.setVisibility(View.INVISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		linearLayout_log1 = (LinearLayout) findViewById(R.id.linearLayout_log1);
		linearLayout_log2 = (LinearLayout) findViewById(R.id.linearLayout_log2);
		linearLayout_log3 = (LinearLayout) findViewById(R.id.linearLayout_log3);
		linearLayout_log4 = (LinearLayout) findViewById(R.id.linearLayout_log4);

		user_name = (EditText) findViewById(R.id.user_name);
		user_name.setHint(getString(R.string.hint_Account));
		// All four inputs share one listener, which tells them apart by view id.
		user_name.setOnFocusChangeListener(onFocusChangeListener);
		user_pwd = (EditText) findViewById(R.id.user_pwd);
		user_pwd.setHint(getString(R.string.hint_Password));
		user_pwd.setOnFocusChangeListener(onFocusChangeListener);
		user_confirmpwd = (EditText) findViewById(R.id.user_confirmpwd);
		user_confirmpwd.setHint(getString(R.string.hint_ConfirmPassword));
		user_confirmpwd.setOnFocusChangeListener(onFocusChangeListener);
		user_email = (EditText) findViewById(R.id.user_email);
		user_email.setHint(getString(R.string.hint_Email));
		user_email.setOnFocusChangeListener(onFocusChangeListener);
		
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in this order and stop at the first failure, so exactly one message
				// is shown per tap.
				if (user_name.getText().length() == 0) {
					Toast.makeText(Register_Activity.this, "帐号不能为空！", Toast.LENGTH_SHORT).show();
				}else if(user_pwd.getText().length() == 0){
					ForumToast.show(Register_Activity.this,"密码不能为空！");
				}else if(user_confirmpwd.getText().length() == 0){
					ForumToast.show(Register_Activity.this,"确认密码不能为空！");
				}else if(!user_pwd.getText().toString().equals(user_confirmpwd.getText().toString())){
					ForumToast.show(Register_Activity.this,"您两次输入的密码不一致！");
				}else if(user_email.getText().length() == 0){
					ForumToast.show(Register_Activity.this,"注册邮箱不能为空！");
				}else if(!checkEmail(user_email.getText().toString())){
					ForumToast.show(Register_Activity.this,"您输入的邮箱地址不合法！");
				}else {
					// The button stays disabled while this request is pending; the values checked
					// above are the ones sent.
					new RegisterRequestTask().execute(user_name.getText().toString(), user_pwd.getText().toString(),
							user_confirmpwd.getText().toString(), user_email.getText().toString());
				}
			}
		});
	}

	
	/**
	 * Returns true only when the whole string matches: word parts joined by single '-', '|' or '.',
	 * ending in a letter or digit, then '@', then domain labels each ending in '.', and a final run
	 * of two or more letters. Each part can be read only one way, so a long rejected input is
	 * checked in linear time.
	 */
	private boolean checkEmail(String email) {
		String check = "^[a-z0-9A-Z_]+([-|\\.][a-z0-9A-Z_]+)*[-|\\.]?[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		// The pattern is compiled again on every call, which is a small cost since it runs once
		// per tap.
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(email);
		boolean isMatched = matcher.matches();
		return isMatched;
	}
	
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Maps each input to its row: user_name to log1, user_pwd to log2, user_confirmpwd to
			// log3, user_email to log4; any other id is ignored.
			switch (v.getId()) {
			case R.id.user_name:
				if(hasFocus)
					linearLayout_log1.setBackgroundResource(R.drawable.border_bg_select);
				else 
					linearLayout_log1.setBackgroundResource(R.drawable.border_bg_normal);
				break;
			case R.id.user_pwd:
				if(hasFocus)
					linearLayout_log2.setBackgroundResource(R.drawable.border_bg_select);
				else 
					linearLayout_log2.setBackgroundResource(R.drawable.border_bg_normal);
				break;
			case R.id.user_confirmpwd:
				if(hasFocus)
					linearLayout_log3.setBackgroundResource(R.drawable.border_bg_select);
				else 
					linearLayout_log3.setBackgroundResource(R.drawable.border_bg_normal);
				break;
			case R.id.user_email:
				if(hasFocus)
					linearLayout_log4.setBackgroundResource(R.drawable.border_bg_select);
				else 
					linearLayout_log4.setBackgroundResource(R.drawable.border_bg_normal);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Parameters are account, password, confirm password and email, in that order; the result is
	 * the raw JSON reply or null.
	 */
	public class RegisterRequestTask extends AsyncTask<String,Void,String> {

		@Override
		protected void onPostExecute(String json) {
			// The dialog is closed first so that every branch below starts with the loading
			// overlay gone.
			pdialog.cancel();
			// A null reply and a reply that does not parse to a JSON object both show the same
			// fixed alert.
			if(json == null){
				new AlertDialog.Builder(Register_Activity.this).setTitle("提示信息").setMessage("登录失败！请检查帐号或密码！")
					.setCancelable(true).setPositiveButton("确定", null).show();
			}else{
				JsonObject msg = JsonMethed.getJsonObject(JsonMethed.getJsonElement(json));
				if(msg == null){
					new AlertDialog.Builder(Register_Activity.this).setTitle("提示信息").setMessage("登录失败！请检查帐号或密码！")
					.setCancelable(true).setPositiveButton("确定", null).show();
				}else{
					// Success is signalled only by result == 1; any other value, including
					// whatever getJsonInt returns for a missing field, takes the failure branch.
					int result = JsonMethed.getJsonInt(msg.get("result"));
					String message = JsonMethed.getJsonString(msg.get("message"));
					if(result == 1){
						// A null or empty server message is replaced by a fixed default, so the
						// toast or alert never shows blank text.
						if(message == null || message.equals(""))
							message = "登录成功！";
						ForumToast.show(message);
						// Closing the screen on success means the button-enable line below sees
						// isFinishing() as true and leaves it disabled.
						finish();
					}else{
						if(message == null || message.equals(""))
							message = "登录失败！请检查帐号或密码！";
						new AlertDialog.Builder(Register_Activity.this).setTitle("提示信息").setMessage(message)
						.setCancelable(true).setPositiveButton("确定", null).show();
					}
				}
				
			}
			// After a refusal the user may correct the fields and try again.
			btn_register.setEnabled(!isFinishing());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is made for each request, replacing the field's previous one.
			pdialog = new LoadingDialog(Register_Activity.this);
			pdialog.show();
			btn_register.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Sends the values read on the UI thread when the button was tapped.
			return DataDispose.registerAccount(params[0], params[1], params[2], params[3]);
		}
	}
}
