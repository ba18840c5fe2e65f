/*
 * Drives the launch screen through Robolectric, using the waiting and intent helpers inherited
 * from AppTestBase. Normally the splash records the display width, finishes itself and starts the
 * main screen. The main screen then builds one radio button per tab type, selects the first tab
 * and writes a face image into the face cache. With no active network a dialog appears instead,
 * and its negative button still leads on to the main screen.
 */
package com.belrimex.yznews.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.RadioGroup;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void splashGoesToMainWhichShowsTabsAndCopiesFaces() {
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		// The splash must have stored the real display width in MyConfig.screenUtils before
		// finishing.
		assertEquals(start.getResources().getDisplayMetrics().widthPixels, MyConfig.screenUtils.getWidth());
		// The splash finishes asynchronously, so the test polls rather than asserting at once.
		waitFor(() -> start.isFinishing());
		Intent next = nextStarted(start);
		assertEquals(Main_Activity.class.getName(), next.getComponent().getClassName());

		Main_Activity main = Robolectric.buildActivity(Main_Activity.class, next).setup().get();
		RadioGroup radios = main.findViewById(R.id.main_radio);
		assertEquals(MyConstants.getTabTypes().size(), radios.getChildCount());
		assertEquals(MyConstants.getTabTypes().get(0).getName(), main.getTabHost().getCurrentTabTag());
		// The expected cache file name embeds the default width and height from screenUtils, so
		// changing those defaults changes the name the test waits for.
		File face = new File(MyConstants.CACHE_FACE_IMG_PATH + "/default/"
				+ "http_bbs.news-portal.example_phoneapi_gs_android_image.php_width="
				+ MyConfig.screenUtils.getDefault_Width() + "_height=" + MyConfig.screenUtils.getDefault_Height()
				+ "_scale=1_path=images_post_smile_default_1.gif");
		waitFor(() -> face.exists());
	}

	@Test
	public void noNetworkShowsSettingsOrMainDialog() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to the splash's connectivity check.
		shadowOf(cm).setActiveNetworkInfo(null);
		Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
		AlertDialog dialog = shownDialog(start);
		// The negative button is the choice that goes on to the main screen rather than to the
		// settings.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> start.isFinishing());
		assertEquals(Main_Activity.class.getName(), nextStarted(start).getComponent().getClassName());
		assertTrue(start.isFinishing());
	}
}
