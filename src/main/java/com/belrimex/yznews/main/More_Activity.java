/*
 * Entry screen of the "more" section, where four rows open the account manager, system settings,
 * feedback and about screens. The menu key toggles a popup menu anchored at the bottom of the
 * parent activity's main_radio view. menu_display records whether that popup is showing and pw
 * holds it, and every handler that closes the popup clears the flag as well. With the popup
 * closed, the back key asks whether to quit instead of leaving the screen. Confirming clears the
 * MyConfig login fields and exits through ExitApplication.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrimex.yznews.constant.MyConfig;

/**
 * @explain 更多二级界面
 * 
 */

public class More_Activity extends Activity {

	private LinearLayout more_accountmanager;
	private LinearLayout more_systemsettings;
	private LinearLayout more_feedback;
	private LinearLayout more_aboutas;

	/**
	 * Decides whether the next menu key press opens or closes the popup; it must stay in step with
	 * pw being shown.
	 */
	private boolean menu_display = false;
	/**
	 * Null until the first menu key press; each opening creates a new PopupWindow.
	 */
	private PopupWindow pw = null;
	private RelativeLayout menu_refresh;
	private RelativeLayout menu_set;
	private RelativeLayout menu_about;
	private RelativeLayout menu_exit;

	public TextView titleleft_btn;
	public TextView titleright_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		ExitApplication.getInstance().addActivity(this);

		more_accountmanager = (LinearLayout) findViewById(R.id.more_accountmanager);
		more_systemsettings = (LinearLayout) findViewById(R.id.more_systemsettings);
		more_feedback = (LinearLayout) findViewById(R.id.more_feedback);
		more_aboutas = (LinearLayout) findViewById(R.id.more_aboutas);

		more_accountmanager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(More_Activity.this,
						More_Accountmanager_Activity.class);
				startActivity(intent);
			}

		});
		more_systemsettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(More_Activity.this,
						More_SystemSet_Activity.class);
				startActivity(intent);
			}

		});
		more_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(More_Activity.this,
						More_FeedBack_Activity.class);
				startActivity(intent);
			}

		});
		more_aboutas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(More_Activity.this,
						More_AboutAS_Activity.class);
				startActivity(intent);
			}

		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the popup when the screen leaves the foreground, so the flag and the window stay
		// in step.
		if (pw != null && pw.isShowing()) {
			pw.dismiss();
			menu_display = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!menu_display) {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View upView = inflater.inflate(R.layout.pw_menu, null);
				pw = new PopupWindow(upView, LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				// getParent() requires this activity to be embedded in a parent activity whose
				// layout contains main_radio.
				pw.showAtLocation((View) getParent().findViewById(R.id.main_radio),
						Gravity.BOTTOM, 0, 0);
				menu_refresh = (RelativeLayout) upView
						.findViewById(R.id.menu_refresh);
				menu_refresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						pw.dismiss();
						menu_display = false;
						Toast.makeText(More_Activity.this, "无刷新！",
								Toast.LENGTH_LONG).show();
					}
				});
				menu_set = (RelativeLayout) upView.findViewById(R.id.menu_set);
				menu_set.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						pw.dismiss();
						menu_display = false;
						Intent intent = new Intent();
						intent.setClass(More_Activity.this,
								More_SystemSet_Activity.class);
						startActivity(intent);
					}
				});
				menu_about = (RelativeLayout) upView
						.findViewById(R.id.menu_about);
				menu_about.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						pw.dismiss();
						menu_display = false;
						Intent intent = new Intent();
						intent.setClass(More_Activity.this,
								More_AboutAS_Activity.class);
						startActivity(intent);
					}
				});
				menu_exit = (RelativeLayout) upView.findViewById(R.id.menu_exit);
				menu_exit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						pw.dismiss();
						menu_display = false;
						new AlertDialog.Builder(More_Activity.this)
								.setTitle("提示信息")
								.setMessage("是否关闭程序？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Login globals are cleared before exiting so no
												// stale user stays in the static config.
												MyConfig.uid = 0;
												MyConfig.userName = "";
												MyConfig.userHash = "";
												ExitApplication.getInstance()
														.exit();
											}
										}).setNegativeButton("关闭", null).show();
					}
				});
				// Returning true marks the menu key as handled.
				menu_display = true;
				result = true;
			} else {
				pw.dismiss();
				menu_display = false;
				result = true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed in both branches, so it never finishes this screen
			// directly; it either closes the popup or asks whether to quit.
			if (menu_display) {
				pw.dismiss();
				menu_display = false;
				result = true;
			} else {
				new AlertDialog.Builder(More_Activity.this).setTitle("提示信息")
						.setMessage("是否关闭程序？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										MyConfig.uid = 0;
										MyConfig.userName = "";
										MyConfig.userHash = "";
										ExitApplication.getInstance().exit();
									}
								}).setNegativeButton("关闭", null)
						.show();
				result = true;
			}
		}
		// Keys other than menu and back are reported as not handled.
		return result;
	}
}
