/*
 * Drives the More tab and the screens it opens in Robolectric, against the forum stub that
 * AppTestBase starts before each test. Each test builds Main_Activity, reaches More_Activity
 * through the last tab spec, then builds every further screen from the intent the previous one
 * recorded, because Robolectric records started activities instead of running them. Exits are
 * caught by withExitBlocked, which installs a SecurityManager that records each System.exit status
 * in exits and throws ExitBlocked. idleUntilExit then pumps the main looper until status 0 has
 * been recorded, so calls must nest as withExitBlocked around the trigger and idleUntilExit.
 */
package com.belrimex.yznews.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.constant.ShareCookie;
import com.belrimex.yznews.data.PostBasic;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.pushinfo.Push_Service;
import com.belrimex.yznews.util.Methods;
import com.belrimex.yznews.util.PreferencesUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreTest extends AppTestBase {

	/**
	 * The exit question that both the back key and the menu's exit item must show;
	 * pressBackForDialog and the first test compare dialog messages with it.
	 */
	private static final String EXIT_QUESTION = "是否关闭程序？";

	/** The System.exit calls the app made while exit was blocked. */
	private final List<Integer> exits = new CopyOnWriteArrayList<>();

	/**
	 * Each row click only queues a started intent, and nextStarted removes it, so each assert
	 * reads the intent its own click queued.
	 */
	@Test
	public void moreRowsOpenScreensMenuPopsUpAndExitAsks() throws Exception {
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		More_Activity more = openMore(main);
		more.findViewById(R.id.more_accountmanager).performClick();
		assertEquals(More_Accountmanager_Activity.class.getName(), nextStarted(more).getComponent().getClassName());
		more.findViewById(R.id.more_systemsettings).performClick();
		assertEquals(More_SystemSet_Activity.class.getName(), nextStarted(more).getComponent().getClassName());
		more.findViewById(R.id.more_aboutas).performClick();
		assertEquals(More_AboutAS_Activity.class.getName(), nextStarted(more).getComponent().getClassName());

		// The negative button must leave the app running, so More is not finishing afterwards.
		AlertDialog backDialog = pressBackForDialog(more);
		backDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(more.isFinishing());

		// the menu key toggles the popup, back closes it without asking
		PopupWindow popup = pressMenu(more);
		// A second menu press hides the popup that the first press showed, so the menu key toggles
		// it.
		pressKey(more, KeyEvent.KEYCODE_MENU);
		assertFalse(popup.isShowing());
		popup = pressMenu(more);
		// Back with the popup showing only closes it: the latest dialog is still backDialog, so no
		// new exit question was built.
		pressKey(more, KeyEvent.KEYCODE_BACK);
		assertFalse(popup.isShowing());
		assertSame(backDialog, ShadowAlertDialog.getLatestAlertDialog());

		popup = pressMenu(more);
		// The exit item closes the popup and builds a new dialog, distinct from the back one, with
		// the same question.
		popup.getContentView().findViewById(R.id.menu_exit).performClick();
		assertFalse(popup.isShowing());
		AlertDialog menuDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(backDialog, menuDialog);
		assertEquals(EXIT_QUESTION, shadowOf(menuDialog).getMessage().toString());
		// Accepting ends with System.exit(0), which withExitBlocked turns into a recorded status;
		// by then both the tab screen and its parent must be finishing.
		withExitBlocked(() -> {
			menuDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleUntilExit();
		});
		assertTrue(more.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuItemsOpenSettingsAboutAndRefreshSaysNone() {
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		More_Activity more = openMore(main);
		pressMenu(more).getContentView().findViewById(R.id.menu_set).performClick();
		assertEquals(More_SystemSet_Activity.class.getName(), nextStarted(more).getComponent().getClassName());
		more = openMore(main);
		pressMenu(more).getContentView().findViewById(R.id.menu_about).performClick();
		assertEquals(More_AboutAS_Activity.class.getName(), nextStarted(more).getComponent().getClassName());
		more = openMore(main);
		pressMenu(more).getContentView().findViewById(R.id.menu_refresh).performClick();
		assertEquals("无刷新！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowStoredValuesToggleAndReset() {
		// Defaults come from startServer: posts_show_mode 0, noWIFI_image_show_mode false and
		// pushInfo_mode true, shown as check_2, check_2 and check_1. The cache reads 0.00 M on the
		// empty SD card.
		More_SystemSet_Activity settings = openSettings();
		assertEquals("查看所有内容", text(settings, R.id.posts_show));
		assertIndicator(settings, R.id.posts_show_mode, R.drawable.check_2);
		assertIndicator(settings, R.id.noWIFI_image_show_mode, R.drawable.check_2);
		assertIndicator(settings, R.id.pushInfo_mode, R.drawable.check_1);
		assertEquals("清除缓存中的临时文件，当前缓存大小为：0.00 M", text(settings, R.id.cache_size));

		// Rows set1 and set2 flip the first two settings, which changes both the indicators and
		// the static MyConfig fields.
		settings.findViewById(R.id.more_set1).performClick();
		settings.findViewById(R.id.more_set2).performClick();
		assertEquals("只看楼主", text(settings, R.id.posts_show));
		assertIndicator(settings, R.id.posts_show_mode, R.drawable.check_1);
		assertIndicator(settings, R.id.noWIFI_image_show_mode, R.drawable.check_1);
		assertEquals(1, MyConfig.posts_show_mode);
		assertTrue(MyConfig.noWIFI_image_show_mode);

		// stored: a new settings screen shows them
		settings = Robolectric.buildActivity(More_SystemSet_Activity.class, settings.getIntent()).setup().get();
		// A second screen, built from the same intent, shows the flipped values, so they were
		// stored and are not only held in the old screen.
		assertEquals("只看楼主", text(settings, R.id.posts_show));
		assertIndicator(settings, R.id.noWIFI_image_show_mode, R.drawable.check_1);

		settings.findViewById(R.id.more_set4).performClick();
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否恢复默认设置？", shadowOf(reset).getMessage().toString());
		// Accepting the reset must restore all three defaults in MyConfig and on a newly built
		// screen.
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("查看所有内容", text(settings, R.id.posts_show));
		assertIndicator(settings, R.id.noWIFI_image_show_mode, R.drawable.check_2);
		assertEquals(0, MyConfig.posts_show_mode);
		assertFalse(MyConfig.noWIFI_image_show_mode);
		assertTrue(MyConfig.pushInfo_mode);
		settings = Robolectric.buildActivity(More_SystemSet_Activity.class, settings.getIntent()).setup().get();
		assertEquals("查看所有内容", text(settings, R.id.posts_show));
		assertIndicator(settings, R.id.noWIFI_image_show_mode, R.drawable.check_2);
		assertIndicator(settings, R.id.pushInfo_mode, R.drawable.check_1);
	}

	@Test
	public void clearingTheCacheEmptiesFoldersAndRecentlyViewed() throws IOException {
		// Sizes add up to 1024 + 512 + 256 + 256 = 2048 KiB, which is 2 MiB, shown as "2.00 M".
		// Each file sits in a sub folder, so clearing must remove nested content.
		String[] folders = { "imgcache", "filecache", "uploadimg", "pic" };
		int[] sizes = { 1024 * 1024, 512 * 1024, 256 * 1024, 256 * 1024 };
		for (int i = 0; i < folders.length; i++) {
			writeFile(new File(cacheDir(folders[i]), "sub/file" + i), sizes[i]);
		}
		PostBasic viewed = new PostBasic();
		viewed.setTid("2");
		// Recording a viewed post writes the recently viewed preference, which clearing the cache
		// must remove, as the last assert checks.
		Methods.recordLastViewsPost(viewed);

		More_SystemSet_Activity settings = openSettings();
		assertEquals("清除缓存中的临时文件，当前缓存大小为：2.00 M", text(settings, R.id.cache_size));
		settings.findViewById(R.id.more_set3).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除缓存？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("缓存已清除！", ShadowToast.getTextOfLatestToast());
		// The text set after clearing has no space before M, unlike the text shown on opening, and
		// is asserted as written.
		assertEquals("清除缓存中的临时文件，当前缓存大小为：0.00M", text(settings, R.id.cache_size));
		for (String folder : folders) {
			assertEquals(folder, 0, Methods.getFileSize(cacheDir(folder)));
		}
		assertNull(PreferencesUtils.getStringPreference(context(), MyConstants.LastViews_NAME,
				MyConstants.SharedPreferences_LastViews, null));
	}

	@Test
	public void aboutAndFeedbackOpenAndTheirBackRowsClose() {
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		More_Activity more = openMore(main);
		more.findViewById(R.id.more_aboutas).performClick();
		More_AboutAS_Activity about = Robolectric.buildActivity(More_AboutAS_Activity.class, nextStarted(more))
				.setup().get();
		// titleleft is each screen's back row: it must be shown, and a click finishes the screen.
		assertTrue(about.findViewById(R.id.titleleft).isShown());
		about.findViewById(R.id.titleleft).performClick();
		assertTrue(about.isFinishing());

		More_FeedBack_Activity feedback = openFeedback(openMore(main));
		EditText content = feedback.findViewById(R.id.more_feedback_content);
		assertEquals("写下您想说的话...", content.getHint().toString());
		feedback.findViewById(R.id.titleleft).performClick();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackSendsTheTypedTextButNotAnEmptyOne() {
		More_FeedBack_Activity feedback = openFeedback(openMore(Robolectric.buildActivity(Main_Activity.class)
				.setup().get()));
		// With empty content, sending only toasts. The server later holds exactly one feedback, so
		// no request went out for the empty attempt.
		feedback.findViewById(R.id.titleright).performClick();
		assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.more_feedback_content)).setText("希望增加夜间模式");
		feedback.findViewById(R.id.titleright).performClick();
		// Sending runs in the background, so waitForToast pumps the looper until the success toast
		// appears; the screen then finishes.
		assertEquals("反馈成功，谢谢您的意见！", waitForToast());
		assertTrue(feedback.isFinishing());
		List<Map<String, String>> feedbacks = server.feedbacks();
		assertEquals(1, feedbacks.size());
		assertEquals("希望增加夜间模式", feedbacks.get(0).get("memo"));
		assertEquals(MyConstants.back_Type_FeedBack, feedbacks.get(0).get("back_type"));
	}

	@Test
	public void exitClearsLoginFinishesScreensAndClosesTheReport() throws Exception {
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		More_Activity more = openMore(main);
		more.findViewById(R.id.more_accountmanager).performClick();
		More_Accountmanager_Activity accounts = Robolectric
				.buildActivity(More_Accountmanager_Activity.class, nextStarted(more)).setup().get();
		ListView list = accounts.findViewById(R.id.accountmanager_listview);
		// The second to last row of the account list opens the login screen.
		list.getAdapter().getView(list.getCount() - 2, null, list).performClick(); // 添加帐号
		Log_Activity log = Robolectric.buildActivity(Log_Activity.class, nextStarted(accounts)).setup().get();
		((EditText) log.findViewById(R.id.user_name)).setText("zhangwei");
		((EditText) log.findViewById(R.id.user_code)).setText("zw123456");
		log.findViewById(R.id.log_in).performClick();
		// Login runs in the background; once Log_Activity finishes, MyConfig.id holds the id under
		// which the stub keeps an analysis session for this user.
		waitFor(() -> log.isFinishing());
		int reportId = MyConfig.id;
		assertEquals("zhangwei", server.analysisSessions().get(reportId));
		assertFalse(ShareCookie.getCookie().getCookies().isEmpty());

		AlertDialog dialog = pressBackForDialog(more);
		// Accepting the back dialog after a login must request exactly one exit, with status 0,
		// and first clear the static login fields, the server session and the stored cookies.
		withExitBlocked(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleUntilExit();
		});
		assertEquals(List.of(0), exits);
		assertEquals(0, MyConfig.uid);
		assertEquals("", MyConfig.userName);
		assertEquals("", MyConfig.userHash);
		assertTrue(main.isFinishing() && more.isFinishing() && accounts.isFinishing());
		assertFalse(server.analysisSessions().containsKey(reportId));
		assertTrue(ShareCookie.getCookie().getCookies().isEmpty());
	}

	@Test
	public void crashIsSentAsFeedbackThenTheAppExits() throws Exception {
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		// The exception is thrown on a plain thread, so it reaches whatever uncaught-exception
		// handling the app has set up, which must post a crash feedback and then exit.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("测试崩溃");
		});
		withExitBlocked(() -> {
			crashing.start();
			idleUntilExit();
			// If exit is requested on the crashing thread, ExitBlocked ends that thread. join
			// waits for it before the SecurityManager is restored.
			crashing.join(15000);
		});
		assertTrue(main.isFinishing());
		List<Map<String, String>> feedbacks = server.feedbacks();
		assertEquals(1, feedbacks.size());
		Map<String, String> report = feedbacks.get(0);
		assertEquals(MyConstants.phone_Type_Crash, report.get("phone_type"));
		assertEquals(MyConstants.back_Type_Crash, report.get("back_type"));
		// The crash report's memo must begin with the device brand and model and include the
		// exception's class and message.
		assertTrue(report.get("memo"), report.get("memo").startsWith("手机型号：" + Build.BRAND + "  " + Build.MODEL));
		assertTrue(report.get("memo"), report.get("memo").contains("IllegalStateException: 测试崩溃"));
	}

	@Test
	public void pushRegistersFetchesMessagesAndFollowsTheSetting() throws Exception {
		// Starting the app with push on must start Push_Service and register this phone's device
		// number with the stub.
		Intent service = startAppForService();
		assertNotNull(service);
		assertEquals(Push_Service.class.getName(), service.getComponent().getClassName());
		String device = Methods.getImieNumber(context());
		assertTrue(server.devices().contains(device));

		postThreadAsAnotherUser("推送测试新帖");
		postThreadAsAnotherUser("推送测试又一帖");
		// The service is run by hand from the recorded intent, because Robolectric only records
		// services that are started.
		ServiceController<Push_Service> controller = Robolectric.buildService(Push_Service.class, service).create()
				.startCommand(0, 1);
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
			// Notification texts are sorted so the assert does not depend on the order in which
			// the two threads arrive.
			List<String> texts = shadowOf(nm).getAllNotifications().stream()
					.map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).sorted().toList();
			assertEquals(List.of("推送测试又一帖", "推送测试新帖"), texts);
		} finally {
			// The service is destroyed even when the wait or assert fails.
			controller.destroy();
		}

		More_SystemSet_Activity settings = openSettings();
		// Row set5 turns push off, which stops the service and keeps the next app start from
		// starting it.
		settings.findViewById(R.id.more_set5).performClick();
		assertIndicator(settings, R.id.pushInfo_mode, R.drawable.check_2);
		assertFalse(MyConfig.pushInfo_mode);
		assertEquals(Push_Service.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertNull(startAppForService());
		// Turning push on again starts the service straight away.
		settings.findViewById(R.id.more_set5).performClick();
		assertIndicator(settings, R.id.pushInfo_mode, R.drawable.check_1);
		assertEquals(Push_Service.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// on again, but already running: the next start leaves it be
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		// Listing Push_Service as running makes the next app start leave it alone, so no start is
		// recorded.
		running.service = new ComponentName(context(), Push_Service.class);
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		assertNull(startAppForService());
	}

	@Test
	public void firstStartAsksForAShortcutOnce() {
		// The second start must not ask again: only one install-shortcut broadcast is recorded
		// across both starts.
		startApp();
		startApp();
		List<Intent> asks = shortcutRequests();
		assertEquals(1, asks.size());
		Intent shortcut = asks.get(0);
		assertEquals("扬州新闻", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Start_Activity.class.getName(), launch.getComponent().getClassName());
	}

	// ---------------------------------------------------------------- steps

	/** The More tab as Main_Activity's last tab spec starts it. */
	private static More_Activity openMore(Main_Activity main) {
		TabHost tabs = main.getTabHost();
		// The More tab is taken to be the last entry of MyConstants.getTabTypes(), and its name is
		// the tab tag.
		String tag = MyConstants.getTabTypes().get(MyConstants.getTabTypes().size() - 1).getName();
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		// startChild sets Main_Activity as parent, as the platform does for tab content.
		return startChild(More_Activity.class, intent, main).get();
	}

	/** The feedback screen, opened from the More tab's row. */
	private static More_FeedBack_Activity openFeedback(More_Activity more) {
		more.findViewById(R.id.more_feedback).performClick();
		return Robolectric.buildActivity(More_FeedBack_Activity.class, nextStarted(more)).setup().get();
	}

	/** The settings screen, opened from the More tab's row. */
	private static More_SystemSet_Activity openSettings() {
		// Each call builds its own Main_Activity and More tab, so settings screens from separate
		// calls share no activities.
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		More_Activity more = openMore(main);
		more.findViewById(R.id.more_systemsettings).performClick();
		return Robolectric.buildActivity(More_SystemSet_Activity.class, nextStarted(more)).setup().get();
	}

	/** Starts the app from the launcher and follows it until the splash closes. */
	private static void startApp() {
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		// The splash finishes once it has moved on, which can take network round trips; waitFor
		// gives up after 15 seconds.
		waitFor(() -> start.isFinishing());
	}

	/** Starts the app and returns the service it started, if any. */
	private static Intent startAppForService() {
		// Recorded services are cleared first, so null means this start started none and an
		// earlier start cannot be mistaken for it.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		startApp();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private static List<Intent> shortcutRequests() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).toList();
	}

	/** Another member posts a new thread, which the server queues for every registered phone. */
	private static void postThreadAsAnotherUser(String title) {
		// The login reply is read as a JSON array: element 3 becomes the user name and element 1
		// the hash. These static fields stay set after the call, and startServer resets them for
		// the next test.
		JsonArray login = JsonParser.parseString(DataDispose.isLogin("李娜", "lina8888")).getAsJsonArray();
		MyConfig.userName = login.get(3).getAsString();
		MyConfig.userHash = login.get(1).getAsString();
		String result = DataDispose.sendPost(21, 8, title, "推送内容");
		assertTrue(result, result.contains("发帖成功"));
	}

	private static void pressKey(Activity activity, int keyCode) {
		// Down and up are both sent, then the looper is idled so that whatever the key handling
		// posted has run before the caller checks.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PopupWindow pressMenu(Activity activity) {
		pressKey(activity, KeyEvent.KEYCODE_MENU);
		// The latest popup of the application is taken to be the one this key press opened; it
		// must be showing.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private static AlertDialog pressBackForDialog(Activity activity) {
		// The latest dialog is compared with the one from before, so an exit dialog left over from
		// an earlier step cannot pass.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, dialog);
		assertTrue(dialog.isShowing());
		assertEquals(EXIT_QUESTION, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertIndicator(Activity activity, int id, int drawable) {
		// The indicator is checked through the resource id its background drawable was created
		// from.
		assertEquals(drawable, shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
	}

	private static File cacheDir(String name) {
		// Folders under the external storage directory, which startServer points at target/sdcard.
		return new File(Environment.getExternalStorageDirectory(), MyConstants.Save_RootFile + "/cache/" + name);
	}

	private static void writeFile(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Zero-filled content of the given size; only the byte count matters to the cache
			// size.
			out.write(new byte[size]);
		}
	}

	/**
	 * Like Runnable, but allowed to throw checked exceptions, so that join and sleep can run
	 * inside withExitBlocked.
	 */
	private interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps with System.exit turned into an exception, recording each status asked for. */
	@SuppressWarnings("removal")
	private void withExitBlocked(Steps steps) throws Exception {
		// The current manager is kept so it can be restored when the steps end.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// The empty checkPermission overrides allow every other permission, so only exit is
			// stopped.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// The status is recorded before the throw. exits is a CopyOnWriteArrayList because
				// exit can be requested from a background thread while idleUntilExit reads the
				// list.
				exits.add(status);
				throw new ExitBlocked(status);
			}
		});
		try {
			steps.run();
		} finally {
			// Restored even when the steps fail, so later tests run with the manager that was in
			// place before.
			System.setSecurityManager(before);
		}
	}

	/** Idles the main looper until the app has asked to end the process with status 0. */
	private void idleUntilExit() throws InterruptedException {
		// Fails after 15 seconds, so a missing exit surfaces as an assertion error.
		long end = System.currentTimeMillis() + 15000;
		while (!exits.contains(0)) {
			try {
				// Idling can rethrow ExitBlocked raised inside a main-looper task, possibly
				// wrapped in another exception. Only those are swallowed; any other failure
				// propagates.
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) {
				if (!isExitBlocked(e)) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not exit");
			}
			Thread.sleep(20);
		}
	}

	private static boolean isExitBlocked(Throwable e) {
		// Walks the cause chain, since the blocked exit may arrive wrapped in other exceptions.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ExitBlocked) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A SecurityException, because that is what checkExit throws to refuse System.exit.
	 */
	private static class ExitBlocked extends SecurityException {
		ExitBlocked(int status) {
			super("System.exit(" + status + ") blocked by the test");
		}
	}
}
