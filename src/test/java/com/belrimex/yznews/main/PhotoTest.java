/*
 * Robolectric tests for the photos tab: the grid of picture groups, paging by scroll, menu
 * refresh, no-Wi-Fi image mode, and the per-group picture screen it opens. Each test builds the
 * main screen and takes the photos tab's intent from the tab host. It starts the gallery as main's
 * child and waits for the first page's adapter before checking rows. Data comes from the
 * ForumServer in `server`, which some tests stop and restart on the same port to force failures.
 * Picture threads are posted beforehand through DataDispose, with MyConfig statics set for the
 * login and reset after.
 */
package com.belrimex.yznews.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.constant.ShareCookie;
import com.belrimex.yznews.data.Photo;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.myview.MyGallery;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import forumstub.ForumServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppTestBase {

	@Test
	public void galleryShowsGroupsPagesOnScrollAndRefreshes() throws Exception {
		// Four posted threads plus the seed give 11 groups in all: 10 on the first page and one on
		// the second, as the checks below assert.
		addPictureThreads(4);
		PhotoGallery_Activity gallery = openLoadedGallery();
		GridView grid = gallery.findViewById(R.id.photogallery_gridView);
		assertEquals(10, grid.getCount());
		// Newest first: the last thread posted heads the grid.
		assertEquals("新图4", title(grid, 0));
		String picture = ((Photo) grid.getItemAtPosition(0)).getTitlePic();
		assertTrue(picture.endsWith(".jpg"));
		// Cached images are named after the size-request URL. The \d+ parts let the check hold
		// whatever width and height the screen yields.
		String sized = "_phoneapi_gs_android_image.php_width=\\d+_height=\\d+_scale=0_path=";
		waitFor(() -> cachedPictures(sized + picture.replaceAll("[/|&|?|:|%]+", "_")) == 1);
		waitFor(() -> image(grid, 0).getDrawable() instanceof BitmapDrawable);

		// The first drag loads page 2, which has one group; the second drag finds nothing more and
		// only toasts.
		scrollToEnd(grid);
		waitFor(() -> grid.getCount() == 11);
		assertEquals("春日湿地公园游客如织", ((Photo) grid.getItemAtPosition(10)).getTitle());
		scrollToEnd(grid);
		assertEquals("无更多数据！", ShadowToast.getTextOfLatestToast());

		// Refresh drops the extra page and reloads the first 10.
		refresh(gallery);
		waitFor(() -> grid.getCount() == 10);
		// With the stub stopped, a refresh times out but the grid keeps the rows it already shows.
		server.stop();
		refresh(gallery);
		assertEquals("网络连接超时！", waitForToast());
		grid.performItemClick(grid.getChildAt(0), 0, 0); // the pictures shown before still open
		assertEquals(PhotoList_Activity.class.getName(), nextStarted(gallery).getComponent().getClassName());

		// The title bar's right button leads to the account screen.
		gallery.findViewById(R.id.titleright_btn).performClick();
		assertEquals(More_Accountmanager_Activity.class.getName(), nextStarted(gallery).getComponent().getClassName());
	}

	@Test
	public void noWifiImageModeKeepsPlaceholdersAndIgnoresTaps() {
		// A static flag, set before the gallery opens so the first load already runs in this mode.
		MyConfig.noWIFI_image_show_mode = true;
		PhotoGallery_Activity gallery = openLoadedGallery();
		GridView grid = gallery.findViewById(R.id.photogallery_gridView);
		assertEquals(context().getString(R.string.hint_NOWIFI),
				((TextView) shownDialog(gallery).findViewById(android.R.id.message)).getText().toString());
		// In this mode no thumbnail is drawn and the placeholder background stays. Taps start
		// nothing, and no attachment picture reaches the cache.
		assertNull(image(grid, 0).getDrawable());
		assertEquals(R.drawable.photo_default_img, shadowOf(image(grid, 0).getBackground()).getCreatedFromResId());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertNull(nextStarted(gallery));
		assertEquals(0, cachedPictures("_attachment_.*"));

		// Reporting an active Wi-Fi connection and refreshing lifts the restriction: thumbnails
		// load and taps open the picture screen again.
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		refresh(gallery);
		waitFor(() -> image(grid, 0).getDrawable() instanceof BitmapDrawable);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(PhotoList_Activity.class.getName(), nextStarted(gallery).getComponent().getClassName());
	}

	@Test
	public void failedPageIsAskedForAgainAndAnEmptyOneEndsTheList() throws Exception {
		addPictureThreads(4);
		PhotoGallery_Activity gallery = openLoadedGallery();
		GridView grid = gallery.findViewById(R.id.photogallery_gridView);
		// Stopping the stub makes the request for page 2 time out.
		server.stop();
		scrollToEnd(grid);
		waitFor(() -> "网络连接超时！".equals(ShadowToast.getTextOfLatestToast()));
		// back with only its seed: page 2 of the same request is now empty
		server = ForumServer.start(server.port());
		// The failed page is asked for again on the next drag rather than skipped. The empty reply
		// then ends the list with a bottom-page toast, and the grid keeps its 10 groups.
		scrollToEnd(grid);
		waitFor(() -> "已经是底页了！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, grid.getCount());
	}

	@Test
	public void firstPageWithoutNetworkOffersTheSettings() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at all: the gallery shows a not-connected dialog instead of fetching,
		// and the dialog's positive button opens the wireless settings.
		shadowOf(cm).setActiveNetworkInfo(null);
		PhotoGallery_Activity gallery = openGallery();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络未连接", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted, so the settings intent is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted(gallery).getAction());
	}

	@Test
	public void groupShowsPicturesOneByOneAndTapSwitchesFullScreen() {
		PhotoGallery_Activity gallery = openLoadedGallery();
		GridView grid = gallery.findViewById(R.id.photogallery_gridView);
		// The group is found by its title; it is thread 12, as the intent below shows.
		int position = 0;
		while (!((Photo) grid.getItemAtPosition(position)).getTitle().equals("老街夜市重新开放")) {
			position++;
		}
		grid.performItemClick(grid.getChildAt(position), position, position);
		Intent intent = nextStarted(gallery);
		assertEquals("12", intent.getStringExtra("tid"));
		// Robolectric records started intents without launching them, so the intent is replayed
		// into a fresh picture screen.
		PhotoList_Activity list = Robolectric.buildActivity(PhotoList_Activity.class, intent).setup().get();
		assertEquals("老街夜市重新开放", ((TextView) list.findViewById(R.id.titlecenter_btn)).getText().toString());
		MyGallery pictures = list.findViewById(R.id.photolist_galleryimg);
		// The group holds two pictures, and the page label counts from 1.
		assertEquals(2, pictures.getCount());
		View row = pictures.getSelectedView();
		assertEquals("1/2", ((TextView) row.findViewById(R.id.photolist_gridView_title_page)).getText().toString());
		waitFor(() -> ((ImageView) row.findViewById(R.id.photolist_gridView_image)).getDrawable() instanceof BitmapDrawable);
		TextView content = row.findViewById(R.id.photolist_gridView_content);
		// The description stays hidden until the row's title bar is tapped, and a second tap hides
		// it again.
		assertEquals(View.GONE, content.getVisibility());
		row.findViewById(R.id.photolist_gridView__title_layout).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		assertTrue(content.getText().toString().contains("夜市入口"));
		row.findViewById(R.id.photolist_gridView__title_layout).performClick();
		assertEquals(View.GONE, content.getVisibility());

		// A tap on the picture switches to full screen: the window flag is set, the top bar is
		// gone and the row's title bar is invisible. A second tap reverses all of this. Idling the
		// main looper runs what each tap posts.
		pictures.performItemClick(row, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.GONE, list.findViewById(R.id.top).getVisibility());
		assertEquals(View.INVISIBLE, pictures.getSelectedView().findViewById(R.id.photolist_gridView__title_layout).getVisibility());
		pictures.performItemClick(pictures.getSelectedView(), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(View.VISIBLE, list.findViewById(R.id.top).getVisibility());

		// Selecting the second picture moves the page label to 2/2.
		pictures.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/2", ((TextView) pictures.getSelectedView().findViewById(R.id.photolist_gridView_title_page)).getText().toString());
	}

	/** The photos tab of the main screen, as its child. */
	private PhotoGallery_Activity openGallery() {
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		// The tab host holds the photos tab's intent under the tag from the Tab_Main_RadioButton_3
		// string. Starting that intent with main as parent stands in for the tab hosting it.
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(context().getString(R.string.Tab_Main_RadioButton_3)))
				.getContentAsIntent();
		return startChild(PhotoGallery_Activity.class, tab, main).get();
	}

	/** Menu key, then the menu's refresh row; the menu shows above the main screen's tab bar. */
	private static void refresh(PhotoGallery_Activity gallery) {
		// The menu key opens a popup; a click on its refresh row must also dismiss it, which the
		// assertion checks.
		gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.menu_refresh).performClick();
		assertFalse(menu.isShowing());
	}

	/** The photos tab once its first page has arrived. */
	private PhotoGallery_Activity openLoadedGallery() {
		PhotoGallery_Activity gallery = openGallery();
		GridView grid = gallery.findViewById(R.id.photogallery_gridView);
		// A non-null adapter marks the first page as arrived.
		waitFor(() -> grid.getAdapter() != null);
		return gallery;
	}

	/** How many files in the image cache have names matching the pattern. */
	private static int cachedPictures(String pattern) {
		// File.list returns null when the cache directory does not exist, and that is counted as
		// 0. The leading ".*" lets the pattern match the tail of each file name.
		String[] names = new File(MyConstants.CACHE_IMG_PATH).list((dir, name) -> name.matches(".*" + pattern));
		return names == null ? 0 : names.length;
	}

	private static String title(GridView grid, int child) {
		// Reads by child index, not adapter position, so only groups currently laid out in the
		// grid can be reached.
		return ((TextView) grid.getChildAt(child).findViewById(R.id.photogallery_gridView_text)).getText().toString();
	}

	private static ImageView image(GridView grid, int child) {
		return grid.getChildAt(child).findViewById(R.id.photogallery_gridView_image);
	}

	/** Drags the grid up from its last shown group by more than its content and lets go. */
	private static void scrollToEnd(GridView grid) {
		// Starts at the centre of the last laid-out child and moves up 100 px every 100 ms for 20
		// steps (2000 px), then lifts at 3000 ms. Idling two seconds lets the fling and any load
		// it triggers run.
		long t = SystemClock.uptimeMillis();
		View last = grid.getChildAt(grid.getChildCount() - 1);
		float x = last.getLeft() + last.getWidth() / 2f;
		float y = last.getTop() + last.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 100, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y - 2000, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** New picture threads, posted through the app by the forum's editor. */
	private static void addPictureThreads(int count) throws Exception {
		// The login reply is a JSON array: index 0 is the uid, 1 the hash and 3 the user name.
		// They go into MyConfig so sendPost posts as that user.
		JsonArray login = JsonParser.parseString(DataDispose.isLogin("编辑部", "bianji2024")).getAsJsonArray();
		MyConfig.uid = login.get(0).getAsInt();
		MyConfig.userHash = login.get(1).getAsString();
		MyConfig.userName = login.get(3).getAsString();
		// A copy of a stub image is queued in MyConfig.localImgUrl, so each post carries it as its
		// picture.
		File picture = new File("target/sdcard/photo.jpg");
		Files.copy(new File("stubs/images/red.jpg").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		MyConfig.localImgUrl.add(picture.getAbsolutePath());
		for (int i = 1; i <= count; i++) {
			// Each post goes to forum 11 with type 1, and each reply must report success.
			assertTrue(DataDispose.sendPost(11, 1, "新图" + i, "图片" + i).contains("发帖成功"));
		}
		// Clears the queue, the login statics and the cookie, so the steps that follow run logged
		// out with no attachment queued.
		MyConfig.localImgUrl.clear();
		MyConfig.uid = 0;
		MyConfig.userHash = "";
		MyConfig.userName = "";
		ShareCookie.clearCookie();
	}
}
