package com.belrimex.yznews.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.ShareCookie;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.util.Methods;

import java.io.File;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import forumstub.ForumServer;

/**
 * Starts the forum stub for each test, resets the app's static state and gives the device an SD
 * card and free memory, as a phone has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ForumServer server;

	@Before
	public void startServer() {
		// Port from -Dstub.port, 18765 when unset.
		server = ForumServer.start(Integer.getInteger("stub.port", 18765));
		// one SD card for the whole run: the app keeps its cache paths in static fields
		File sdcard = new File("target/sdcard").getAbsoluteFile();
		// Wiped and recreated so every test starts with an empty card.
		Methods.delFile(sdcard);
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		MyConfig.apiHost = System.getProperty("apihost");
		// These statics outlive a test in the same JVM, so each field a test may change is set
		// back to a fixed starting value.
		MyConfig.uid = 0;
		MyConfig.userName = "";
		MyConfig.userHash = "";
		MyConfig.id = -1;
		MyConfig.isEdit = false;
		MyConfig.posts_show_mode = 0;
		MyConfig.noWIFI_image_show_mode = false;
		MyConfig.pushInfo_mode = true;
		MyConfig.lastVerCode = 0;
		MyConfig.localImgUrl.clear();
		MyConfig.postTypeList.clear();
		ShareCookie.clearCookie();
		imageDispose.requestingImgUrl.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; background tasks run on real threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idle before checking, so results posted to the main thread by background work are
			// delivered first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the condition holds or a toast shows; returns the latest toast text. */
	protected static String waitForToast() {
		// The count is read before waiting, so a toast shown earlier is not taken for the new one.
		int before = ShadowToast.shownToastCount();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Builds a tab child the way LocalActivityManager would, with its tab activity as parent. */
	protected static <T extends Activity> ActivityController<T> startChild(Class<T> type, Intent intent, Activity parent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// Set before setup so onCreate already sees getParent().
		shadowOf(controller.get()).setParent(parent);
		return controller.setup();
	}

	/**
	 * The dialog the activity last showed with showDialog. Robolectric's showDialog only asks
	 * onCreateDialog(int); the platform asks onCreateDialog(int, Bundle), which some screens
	 * override, so that part is played here.
	 */
	protected static AlertDialog shownDialog(Activity activity) {
		// Precondition: the activity has called showDialog, so id is set.
		Integer id = shadowOf(activity).getLastShownDialogId();
		Dialog dialog = shadowOf(activity).getDialogById(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, null));
			dialog.show();
		}
		// Throws ClassCastException if the screen's dialog is not an AlertDialog.
		return (AlertDialog) dialog;
	}

	/** A finger down and up on the view, as a tap on the screen. */
	protected static void touch(View view) {
		// Both events at (0, 0) with time 0: a click on a view whose top-left corner lies inside
		// it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The next activity that the given one started. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
