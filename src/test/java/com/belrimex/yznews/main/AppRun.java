package com.belrimex.yznews.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command's launcher (not part of the test run): starts Start_Activity as a launcher
 * would, against the server named by the apihost property, follows the app to the screen it
 * reaches (and the tab it shows) and prints it; a picture of the innermost screen goes to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	/**
	 * Looks like a test so Robolectric runs it, but it drives the real app against a live server
	 * and asserts nothing; a failure only means the walk stopped.
	 */
	@Test
	public void run() throws Exception {
		// what a phone has and Robolectric lacks: an SD card and free memory
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// 512 MiB, 536,870,912 bytes; the L keeps the product in long, the type of availMem.
		memoryInfo.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setMemoryInfo(memoryInfo);
		Activity activity = Robolectric.buildActivity(Start_Activity.class).setup().get();
		Intent next;
		// The splash may wait on the server before it starts the next screen, so allow 30 seconds.
		// Each round idles the main looper so posted results run, and sleeps so background threads
		// get time.
		long end = System.currentTimeMillis() + 30000;
		while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Activity parent = null;
		// follow the started screen, then the shown tab of each tab screen, as the platform would
		while (next != null && next.getComponent() != null) {
			// Built from the started Intent itself so its extras arrive; Class.forName throws if
			// the named class is not on the test classpath.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			// The parent is set before setup so the tab child sees it from onCreate on.
			if (parent != null) {
				shadowOf(controller.get()).setParent(parent);
			}
			activity = controller.setup().get();
			// A fixed two seconds (40 × 50 ms) for the screen's own loading; there is no condition
			// to wait on.
			for (int i = 0; i < 40; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView(), "  ");
			// Only a tab screen leads further, to its current tab's content Intent; any other
			// screen ends the walk.
			next = null;
			if (activity instanceof TabActivity) {
				TabHost.TabSpec spec = shadowOf(((TabActivity) activity).getTabHost()).getCurrentTabSpec();
				next = spec == null ? null : shadowOf(spec).getContentAsIntent();
				parent = activity;
			}
		}
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must have been laid out
		// by setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target/screen.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void print(View view, String indent) {
		// Hidden and gone views are skipped with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Printed only with text or an id, but the children are walked either way.
		if (!text.isEmpty() || view.getId() != View.NO_ID) {
			// Only ids above 0x7f000000, the app's own resources, are looked up by name; lower ids
			// print without one.
			String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
					? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
