/*
 * Robolectric tests of logging in, registering, switching and deleting accounts against the
 * ForumServer stub held in server. Each test drives real activities by clicking their views,
 * passes the intent an activity starts to the next one it builds, and waits on the background
 * replies. It then checks the static MyConfig login fields, the JSON the app stores in the account
 * manager preferences, toasts, dialogs and the stub's usage-report sessions. The private helpers
 * build the account list screen, find its rows by shown text, and fill the login and register
 * forms.
 */
package com.belrimex.yznews.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.constant.ShareCookie;
import com.belrimex.yznews.util.PreferencesUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import forumstub.ForumServer;

public class AccountTest extends AppTestBase {

	@Test
	public void loginFromTheAccountListStoresTheAccount() {
		More_Accountmanager_Activity accounts = openAccounts();
		Log_Activity login = openLogin(accounts, "添加帐号");
		assertEquals("", text(login, R.id.user_name));
		login(login, "zhangwei", "zw123456", true, true);
		assertEquals(context().getString(R.string.hint_Login_Success), ShadowToast.getTextOfLatestToast());
		assertEquals(2, MyConfig.uid);
		assertEquals("zhangwei", MyConfig.userName);
		assertTrue(stored(MyConstants.SharedPreferences_LoginInfo).contains("\"username\":\"zhangwei\""));
		assertTrue(stored(MyConstants.SharedPreferences_LastLogin).contains("\"username\":\"zhangwei\""));
	}

	@Test
	public void loginRejectsMissingFieldsAutoLoginWithoutRememberAndWrongPassword() {
		Log_Activity login = openLogin(openAccounts(), "添加帐号");
		login.findViewById(R.id.log_in).performClick();
		assertEquals(context().getString(R.string.hint_Account_cannotnull), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.user_name)).setText("zhangwei");
		login.findViewById(R.id.log_in).performClick();
		assertEquals(context().getString(R.string.hint_Password_cannotnull), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.user_code)).setText("wrong");
		((CheckBox) login.findViewById(R.id.auto_log)).setChecked(true);
		((CheckBox) login.findViewById(R.id.rb_pw)).setChecked(false);
		login.findViewById(R.id.log_in).performClick();
		assertEquals(context().getString(R.string.hint_AutoLogin_cannot), ShadowToast.getTextOfLatestToast());

		((CheckBox) login.findViewById(R.id.auto_log)).setChecked(false);
		login.findViewById(R.id.log_in).performClick();
		assertEquals("密码错误！", waitForToast());
		// With the stub stopped, the request fails and a dialog appears instead of a toast; the
		// screen stays open and nothing is stored.
		server.stop();
		login.findViewById(R.id.log_in).performClick();
		waitFor(() -> shadowOf(login).getLastShownDialogId() != null);
		assertEquals(context().getString(R.string.hint_Login_Fail),
				((TextView) shownDialog(login).findViewById(android.R.id.message)).getText().toString());
		assertFalse(login.isFinishing());
		assertEquals(0, MyConfig.uid);
		assertNull(stored(MyConstants.SharedPreferences_LoginInfo));
		// Restarted on the port it had before, so the remaining steps and tests reach it again.
		server = ForumServer.start(server.port());
	}

	@Test
	public void registerANewNameThatCanThenLogIn() {
		Register_Activity register = openRegister();
		fillRegister(register, "wangfang", "wf2024", "wf2024", "wangfang@mail.example");
		touch(register.findViewById(R.id.btn_register));
		// Runs the first tap's pending main-thread work before the second tap.
		shadowOf(Looper.getMainLooper()).idle();
		touch(register.findViewById(R.id.btn_register)); // again, before the reply
		waitFor(() -> register.isFinishing());
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		AtomicBoolean sent = new AtomicBoolean();
		// AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so once this task has run,
		// any registration task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> sent.set(true));
		waitFor(sent::get);
		shadowOf(Looper.getMainLooper()).idle();
		// No refusal dialog means the second tap did not send a second registration for the same
		// name.
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no second registration was refused
		loginAs("wangfang", "wf2024", false, false);
		assertEquals("wangfang", MyConfig.userName);
		assertEquals(4, MyConfig.uid);
	}

	@Test
	public void registerChecksEachFieldInOrderAndShowsTheServersRefusal() {
		Register_Activity register = openRegister();
		// Each row holds name, password, confirm, email and the expected toast; each row fills one
		// more field, proving the checks run in field order.
		String[][] steps = {
				{ "", "", "", "", "帐号不能为空！" },
				{ "zhaolei", "", "", "", "密码不能为空！" },
				{ "zhaolei", "zl123", "", "", "确认密码不能为空！" },
				{ "zhaolei", "zl123", "zl456", "", "您两次输入的密码不一致！" },
				{ "zhaolei", "zl123", "zl123", "", "注册邮箱不能为空！" },
				{ "zhaolei", "zl123", "zl123", "zhaolei@", "您输入的邮箱地址不合法！" } };
		for (String[] step : steps) {
			fillRegister(register, step[0], step[1], step[2], step[3]);
			register.findViewById(R.id.btn_register).performClick();
			assertEquals(step[4], ShadowToast.getTextOfLatestToast());
		}
		// The stub already knows this name, so the refusal comes back as a dialog and the screen
		// stays open.
		fillRegister(register, "李娜", "ln123", "ln123", "ln@mail.example");
		register.findViewById(R.id.btn_register).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("该用户名已被注册！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(register.isFinishing());
	}

	@Test
	public void accountListMarksTheUserSwitchesToARememberedOneAndPrefillsTheOther() {
		loginAs("zhangwei", "zw123456", true, true);
		loginAs("李娜", "lina8888", false, false);
		// Logging in without remember keeps the password out of the stored list.
		assertFalse(stored(MyConstants.SharedPreferences_LoginInfo).contains("lina8888"));
		More_Accountmanager_Activity accounts = openAccounts();
		assertEquals(R.drawable.unlogin, mark(accounts, "zhangwei"));
		assertEquals(R.drawable.islogin, mark(accounts, "李娜"));

		// A remembered account logs in straight from the list and closes it.
		tapRow(accounts, "zhangwei");
		waitFor(() -> accounts.isFinishing());
		assertEquals(context().getString(R.string.hint_Login_Success), ShadowToast.getTextOfLatestToast());
		assertEquals("zhangwei", MyConfig.userName);
		assertEquals(2, MyConfig.uid);

		More_Accountmanager_Activity again = openAccounts();
		assertEquals(R.drawable.islogin, mark(again, "zhangwei"));
		// An account saved without remember opens a login form with the name filled in, an empty
		// password and remember unchecked.
		Log_Activity login = openLogin(again, "李娜");
		assertEquals("李娜", text(login, R.id.user_name));
		assertEquals("", text(login, R.id.user_code));
		assertFalse(((CheckBox) login.findViewById(R.id.rb_pw)).isChecked());

		tapRow(again, "注册新帐号");
		assertEquals(Register_Activity.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void editModeDeletesAccountsAndLogsOutTheCurrentOne() {
		loginAs("zhangwei", "zw123456", true, true);
		loginAs("李娜", "lina8888", true, false);
		More_Accountmanager_Activity accounts = openAccounts();
		// The title button switches the list into edit mode, where each row shows a delete button.
		accounts.findViewById(R.id.titleright_btn).performClick();
		assertEquals("完成", text(accounts, R.id.titleright_btn));
		assertEquals("删除", ((TextView) row(accounts, "李娜").findViewById(R.id.account_del)).getText().toString());

		// Deleting the current user logs out, clears the in-memory login and sets the last login
		// to the remaining account.
		delete(accounts, "李娜");
		assertEquals("", MyConfig.userName);
		assertEquals(0, MyConfig.uid);
		assertFalse(stored(MyConstants.SharedPreferences_LoginInfo).contains("李娜"));
		assertTrue(stored(MyConstants.SharedPreferences_LastLogin).contains("zhangwei"));
		delete(accounts, "zhangwei");
		// Deleting the last account leaves an empty JSON array and an empty last login.
		assertEquals("[]", stored(MyConstants.SharedPreferences_LoginInfo));
		assertEquals("", stored(MyConstants.SharedPreferences_LastLogin));
		ListView list = accounts.findViewById(R.id.accountmanager_listview);
		// Only footer rows remain in the adapter.
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	@Test
	public void startLogsInTheLastAutoLoginAccountBeforeTheMainScreen() {
		loginAs("zhangwei", "zw123456", true, true);
		// Clears the in-memory login so that only the stored auto-login account can restore it.
		restartState();
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		waitFor(() -> start.isFinishing());
		assertEquals(Main_Activity.class.getName(), nextStarted(start).getComponent().getClassName());
		assertEquals("zhangwei", MyConfig.userName);
		assertEquals(2, MyConfig.uid);
		// The automatic login also opened a usage session on the stub under MyConfig.id.
		assertEquals("zhangwei", server.analysisSessions().get(MyConfig.id));
	}

	@Test
	public void loginAndSwitchSendUsageReports() {
		loginAs("zhangwei", "zw123456", true, false);
		int first = MyConfig.id;
		// Each login or switch opens a new session with a fresh id, and the stub holds only the
		// latest one, so each map has a single entry.
		assertEquals(Map.of(first, "zhangwei"), server.analysisSessions());
		loginAs("李娜", "lina8888", false, false);
		int second = MyConfig.id;
		assertEquals(Map.of(second, "李娜"), server.analysisSessions());
		More_Accountmanager_Activity accounts = openAccounts();
		tapRow(accounts, "zhangwei");
		waitFor(() -> accounts.isFinishing());
		assertEquals(Map.of(MyConfig.id, "zhangwei"), server.analysisSessions());
		assertTrue(MyConfig.id != first && MyConfig.id != second);
	}

	/** The account list; every screen that opens it sends a bare intent. */
	private static More_Accountmanager_Activity openAccounts() {
		return Robolectric.buildActivity(More_Accountmanager_Activity.class).setup().get();
	}

	/** Logs in through the account list's add row, as a user adding an account. */
	private void loginAs(String name, String password, boolean remember, boolean auto) {
		login(openLogin(openAccounts(), "添加帐号"), name, password, remember, auto);
	}

	/** The register screen, from the account list's register row. */
	private Register_Activity openRegister() {
		More_Accountmanager_Activity accounts = openAccounts();
		tapRow(accounts, "注册新帐号");
		// Tapping the register row closes the list.
		assertTrue(accounts.isFinishing());
		Intent intent = nextStarted(accounts);
		assertEquals(Register_Activity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Register_Activity.class, intent).setup().get();
	}

	private static void fillRegister(Register_Activity register, String name, String password, String confirm,
			String email) {
		((EditText) register.findViewById(R.id.user_name)).setText(name);
		((EditText) register.findViewById(R.id.user_pwd)).setText(password);
		((EditText) register.findViewById(R.id.user_confirmpwd)).setText(confirm);
		((EditText) register.findViewById(R.id.user_email)).setText(email);
	}

	/** What a restart of the app clears: the login lives only in memory and the cookie. */
	private static void restartState() {
		// Resets the static fields the tests check, so they show whether Start_Activity restores
		// the login.
		MyConfig.uid = 0;
		MyConfig.userName = "";
		MyConfig.userHash = "";
		MyConfig.id = -1;
		ShareCookie.clearCookie();
	}

	/** Taps the row's delete button in edit mode and confirms. */
	private static void delete(More_Accountmanager_Activity accounts, String name) {
		row(accounts, name).findViewById(R.id.account_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除账户？", shadowOf(dialog).getMessage().toString());
		// Confirms the deletion and runs the main-thread work it posts before the caller checks
		// the results.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The drawable marking the account row: islogin for the current user. */
	private static int mark(More_Accountmanager_Activity accounts, String name) {
		// Compares the resource id the row image's background was created from.
		return shadowOf(row(accounts, name).findViewById(R.id.account_image).getBackground()).getCreatedFromResId();
	}

	private static View row(More_Accountmanager_Activity accounts, String text) {
		// Runs pending main-thread work so the list's children match the adapter; only attached
		// rows are searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = accounts.findViewById(R.id.accountmanager_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(R.id.account_username)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the account list's row that shows the given name and builds the login screen it starts. */
	private Log_Activity openLogin(More_Accountmanager_Activity accounts, String row) {
		tapRow(accounts, row);
		Intent intent = nextStarted(accounts);
		assertEquals(Log_Activity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Log_Activity.class, intent).setup().get();
	}

	/** A tap on the account list row showing the text: footers take their own clicks, accounts go to the list. */
	private static void tapRow(More_Accountmanager_Activity accounts, String text) {
		ListView list = accounts.findViewById(R.id.accountmanager_listview);
		View row = row(accounts, text);
		int position = list.getPositionForView(row);
		// Footer positions come after all adapter items, so any position at or past count minus
		// footers is a footer and gets a plain click.
		if (position < list.getAdapter().getCount() - list.getFooterViewsCount()) {
			list.performItemClick(row, position, 0);
		} else {
			row.performClick();
		}
	}

	/** Fills in the login screen, taps login and waits for the reply. */
	private static void login(Log_Activity login, String name, String password, boolean remember, boolean auto) {
		((EditText) login.findViewById(R.id.user_name)).setText(name);
		((EditText) login.findViewById(R.id.user_code)).setText(password);
		((CheckBox) login.findViewById(R.id.rb_pw)).setChecked(remember);
		((CheckBox) login.findViewById(R.id.auto_log)).setChecked(auto);
		login.findViewById(R.id.log_in).performClick();
		// Waits for the screen to finish, so this helper suits only successful logins; the failure
		// test clicks directly.
		waitFor(() -> login.isFinishing());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String stored(String key) {
		// Reads from the account manager file; an absent key gives null.
		return PreferencesUtils.getStringPreference(context(), MyConstants.AccountManager_NAME, key, null);
	}
}
