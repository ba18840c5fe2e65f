/*
 * Robolectric tests that read the forum through the app, screen by screen. Activities are built in
 * a chain: the main screen, then a column tab started as its child by openTab and showChild. Next
 * comes a column screen as that tab's child, then screens replayed from the intents each one
 * starts. The `main` field keeps one main screen across openTab calls within a test. Failures are
 * forced by stopping the ForumServer and restarting it on the same port, or by clearing the active
 * network. Test replies and posts are made with DataDispose calls while MyConfig statics hold a
 * login.
 */
package com.belrimex.yznews.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.ReplyLandlord;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.myview.PullToRefreshListView;
import com.belrimex.yznews.util.Methods;
import com.belrimex.yznews.util.PreferencesUtils;
import com.google.gson.JsonParser;

import forumstub.ForumServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading the forum: main tabs, columns, headlines, thread lists, thread screens and pictures.
 */
public class ReadingTest extends AppTestBase {

	/**
	 * Created on the first openTab call or set by the test itself; later openTab calls reuse it,
	 * so all tabs hang off one main screen.
	 */
	private Main_Activity main;

	@Test
	public void mainTabsSwitchAndMenuRefreshesSetsAboutAndExit() {
		main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		RadioGroup radios = main.findViewById(R.id.main_radio);
		// One radio per tab type, so a radio's index is the tab index that openTab takes.
		assertEquals(MyConstants.getTabTypes().size(), radios.getChildCount());
		radios.getChildAt(2).performClick();
		assertEquals("图库", main.getTabHost().getCurrentTabTag());
		radios.getChildAt(1).performClick();
		assertEquals("话题", main.getTabHost().getCurrentTabTag());

		// The headlines list pages by 10 through its load button, and the menu refresh resets it
		// to the first 10.
		PullToRefreshListView list = openColumn(openTab(0), "头条", Headlines_Activity.class).get()
				.findViewById(R.id.listView);
		waitFor(() -> rows(list) == 10);
		list.loadingbtn.performClick();
		waitFor(() -> rows(list) == 20);
		menu(R.id.menu_refresh);
		waitFor(() -> rows(list) == 10);
		// The settings and about entries start their screens, while exit only asks for
		// confirmation.
		menu(R.id.menu_set);
		assertEquals(More_SystemSet_Activity.class.getName(), started(main));
		menu(R.id.menu_about);
		assertEquals(More_AboutAS_Activity.class.getName(), started(main));
		menu(R.id.menu_exit);
		assertEquals("是否关闭程序？", shadowOf(shownDialog(main)).getMessage());
	}

	@Test
	public void columnsComeFromServerFirstThreeAsNavigationRestUnderMore() {
		SubTab_Activity news = openTab(0);
		// The first three server columns become radios and a trailing entry leads to the rest. The
		// preference under the _0_1 key already names a column shown only behind that entry, so
		// columns are stored on load.
		assertEquals(List.of("头条", "本地新闻", "国内国际", "更多"), radioTexts(news));
		assertTrue(((RadioButton) ((RadioGroup) news.findViewById(R.id.sub_radio)).getChildAt(0)).isChecked());
		assertTrue(PreferencesUtils.getStringPreference(context(), MyConstants.Settings_NAME,
				MyConstants.SharedPreferences_TabTypeSub + "_0_1", "").contains("体育"));

		// The more screen lists the remaining columns, and tapping the second opens a thread list
		// titled after it with three threads.
		ColumnList_Activity more = openColumn(news, "更多", ColumnList_Activity.class).get();
		PullToRefreshListView list = more.findViewById(R.id.listView);
		assertEquals("财经", rowText(list, 0, R.id.title));
		assertEquals("体育", rowText(list, 1, R.id.title));
		tapRow(list, 1);
		PostList_Activity sport = Robolectric.buildActivity(PostList_Activity.class, nextStarted(more)).setup().get();
		assertEquals("体育", sport.titlecenter_btn.getText().toString());
		PullToRefreshListView threads = sport.findViewById(R.id.listView);
		waitFor(() -> rows(threads) == 3);
		assertEquals("体育中心免费开放日", rowText(threads, 0, R.id.postlist_title));
	}

	@Test
	public void titleButtonReadsLoginState() {
		// Logged out, the title button asks for login and opens the account screen.
		SubTab_Activity news = openTab(0);
		Button login = news.findViewById(R.id.titlebar_login);
		assertEquals("登录", login.getText().toString());
		login.performClick();
		assertEquals(More_Accountmanager_Activity.class.getName(), started(news));

		// Setting uid and userName is enough to change the button. On the topics tab it becomes a
		// post button and opens the editor with the column's name, and three post types are
		// loaded.
		MyConfig.uid = 2;
		MyConfig.userName = "zhangwei";
		SubTab_Activity topics = openTab(1);
		Button post = topics.findViewById(R.id.titlebar_login);
		assertEquals("发帖", post.getText().toString());
		post.performClick();
		Intent send = nextStarted(topics);
		assertEquals(SendPost_Activity.class.getName(), send.getComponent().getClassName());
		assertEquals("热门", send.getStringExtra("name"));
		assertEquals(3, MyConfig.postTypeList.size());
		// On the news tab the logged-in button shows the user name instead and still opens the
		// account screen.
		SubTab_Activity news2 = openTab(0);
		Button user = news2.findViewById(R.id.titlebar_login);
		assertEquals("zhangwei", user.getText().toString());
		user.performClick();
		assertEquals(More_Accountmanager_Activity.class.getName(), started(news2));
	}

	@Test
	public void withoutServerColumnsComeFromCacheElseBuiltIn() {
		// Opening tab 0 once with the server up stores its columns, which the next open reads
		// after the stop.
		openTab(0);
		server.stop();
		assertEquals(List.of("头条", "本地新闻", "国内国际", "更多"), radioTexts(openTab(0)));
		// Tab 1 was never loaded before the stop, so it gets a single column and stores it under
		// the _0_2 key.
		SubTab_Activity topics = openTab(1);
		assertEquals(List.of("热门"), radioTexts(topics));
		assertTrue(PreferencesUtils.getStringPreference(context(), MyConstants.Settings_NAME,
				MyConstants.SharedPreferences_TabTypeSub + "_0_2", "").contains("热门"));
	}

	@Test
	public void headlinesShowGalleryAndPagesAndOpenThreadsOrBrowser() {
		Headlines_Activity headlines = openColumn(openTab(0), "头条", Headlines_Activity.class).get();
		PullToRefreshListView list = headlines.findViewById(R.id.listView);
		waitFor(() -> rows(list) == 10);
		Gallery gallery = headlines.findViewById(R.id.gallery_home_imglist);
		// The gallery holds three pictures, each row with its own page dots.
		assertEquals(3, gallery.getCount());
		View dots = gallery.getAdapter().getView(0, null, gallery);
		gallery.getAdapter().getView(1, dots, gallery); // the row recycled for the next picture
		// After reuse for picture 1 the first dot reads unselected, so the recycled row is
		// redrawn, not left as built for picture 0.
		assertEquals(R.drawable.unselect, shadowOf(dots.findViewById(R.id.page_1).getBackground()).getCreatedFromResId());
		assertEquals("体育中心免费开放日", rowText(list, 0, R.id.handlines_title));
		// Headlines page as 10, then 10, then 2 (22 in all); the load button hides once the short
		// last page arrives.
		assertEquals(View.VISIBLE, list.loadingbtn.getVisibility());
		list.loadingbtn.performClick();
		waitFor(() -> rows(list) == 20);
		list.loadingbtn.performClick();
		waitFor(() -> rows(list) == 22);
		assertEquals(View.GONE, list.loadingbtn.getVisibility());

		// The first gallery picture opens thread 20 on the news screen, and the last row (index
		// 21) is a link opened with a view intent.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		Intent thread = nextStarted(headlines);
		assertEquals(PostNews_Activity.class.getName(), thread.getComponent().getClassName());
		assertEquals("20", thread.getStringExtra("tid"));
		tapRow(list, 21);
		Intent browser = nextStarted(headlines);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://service.news-portal.example/guide", browser.getDataString());

		// A pull reloads the first 10 rows. With the stub stopped a pull only toasts; the toast
		// count is taken first, so an older toast cannot end the wait.
		pull(list);
		waitFor(() -> rows(list) == 10);
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		pull(list);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		server = ForumServer.start(server.port());
		tapRow(list, 1); // the rows shown before the failed refresh still open
		// The thread screen is ready once its page label gets text, and row 1 opens the thread
		// whose title is asserted.
		PostNews_Activity news = Robolectric.buildActivity(PostNews_Activity.class, nextStarted(headlines)).setup()
				.get();
		waitFor(() -> ((TextView) news.findViewById(R.id.posts_page_btn)).length() > 0);
		assertEquals("中学生篮球赛决赛精彩纷呈", ((TextView) news.findViewById(R.id.post_title)).getText().toString());
	}

	@Test
	public void topicHeadlinesStartAtPageOneAndOpenTopicScreen() {
		// The news headlines are paged to their end first; the checks on the topic list then show
		// it starts again from its first page.
		PullToRefreshListView newsList = openColumn(openTab(0), "头条", Headlines_Activity.class).get()
				.findViewById(R.id.listView);
		waitFor(() -> rows(newsList) == 10);
		newsList.loadingbtn.performClick();
		waitFor(() -> rows(newsList) == 20);
		newsList.loadingbtn.performClick();
		waitFor(() -> rows(newsList) == 22);

		// Posting needs the hash and name that logIn sets plus a uid, which logIn leaves alone.
		logIn();
		MyConfig.uid = 3;
		SubTab_Activity topics = openTab(1);
		topics.findViewById(R.id.titlebar_login).performClick();
		SendPost_Activity send = Robolectric.buildActivity(SendPost_Activity.class, nextStarted(topics)).setup().get();
		((EditText) send.findViewById(R.id.sendpost_editText_title)).setText("河边散步");
		((EditText) send.findViewById(R.id.sendpost_editText_content))
				.setText("傍晚在河边散步，看到很多人在钓鱼。\n河水清了，鱼也多了，大家都很开心，希望一直保持下去。");
		send.findViewById(R.id.sendpost_submit_button).performClick();
		// The editor finishes once the post is accepted.
		waitFor(() -> send.isFinishing());

		Headlines_Activity hot = openColumn(topics, "热门", Headlines_Activity.class).get();
		PullToRefreshListView list = hot.findViewById(R.id.listView);
		waitFor(() -> rows(list) == 10);
		// The new topic heads the hot list. Row contents are cut to a prefix with line breaks
		// shown as spaces, as rows 0 and 7 show.
		assertEquals("河边散步", rowText(list, 0, R.id.handlines_title));
		assertEquals("傍晚在河边散步，看到很多人在钓鱼。 河水清了，鱼也多了，大家都很开心，希望一直保",
				rowText(list, 0, R.id.handlines_content));
		assertEquals("五花肉切块焯水，冰糖炒色，加酱油和料酒小火炖一小时。 简单又好吃", rowText(list, 7, R.id.handlines_content));
		assertEquals("求推荐入门相机", rowText(list, 1, R.id.handlines_title));
		assertEquals(View.VISIBLE, list.loadingbtn.getVisibility());
		tapRow(list, 1);
		// Topic rows open the general thread screen, here for thread 31.
		Intent thread = nextStarted(hot);
		assertEquals(Posts_Activity.class.getName(), thread.getComponent().getClassName());
		assertEquals("31", thread.getStringExtra("tid"));
	}

	@Test
	public void failedHeadlinesFetchShowsTimeoutOrNoNetwork() {
		SubTab_Activity news = openTab(0);
		// Stopping the stub makes the first fetch time out; the toast count is taken first so an
		// earlier toast cannot end the wait.
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		openColumn(news, "头条", Headlines_Activity.class);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("网络连接超时！", ShadowToast.getTextOfLatestToast());

		// With no active network a not-connected dialog appears instead. ProgressDialog is also an
		// AlertDialog, so the wait skips the loading dialog.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Headlines_Activity offline = openColumn(news, "头条", Headlines_Activity.class).get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络未连接", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted(offline).getAction());
	}

	@Test
	public void threadListPagesRecordsViewedThreadAndOpensIt() {
		// Local news has 12 threads: 10, then 2, after which the load button hides.
		ActivityController<PostList_Activity> controller = openColumn(openTab(0), "本地新闻", PostList_Activity.class);
		PostList_Activity threads = controller.get();
		PullToRefreshListView list = threads.findViewById(R.id.listView);
		waitFor(() -> rows(list) == 10);
		assertEquals("社区医院开设夜间门诊", rowText(list, 0, R.id.postlist_title));
		list.loadingbtn.performClick();
		waitFor(() -> rows(list) == 12);
		assertEquals(View.GONE, list.loadingbtn.getVisibility());

		// Row 1 opens thread 12 of forum 11. After pause and resume its title is drawn in
		// 0xFF999999, while the unopened row 0 has no colour span.
		tapRow(list, 1);
		Intent thread = nextStarted(threads);
		assertEquals(PostNews_Activity.class.getName(), thread.getComponent().getClassName());
		assertEquals("12", thread.getStringExtra("tid"));
		assertEquals("11", thread.getStringExtra("fid"));
		controller.pause().resume();
		assertEquals(0xFF999999, titleColor(list, 1));
		assertEquals(0, titleColor(list, 0));

		pull(list);
		waitFor(() -> rows(list) == 10);
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		pull(list);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		tapRow(list, 1); // the rows shown before the failed refresh still open
		assertEquals("12", nextStarted(threads).getStringExtra("tid"));
	}

	@Test
	public void threadListWithoutServerTimesOutAndPastLastPageHasNoData() {
		// The topics tab loads before the stop, so only the thread list's fetch times out, and its
		// load button stays visible.
		SubTab_Activity topics = openTab(1);
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		PullToRefreshListView list = openColumn(topics, "百姓杂谈", PostList_Activity.class).get()
				.findViewById(R.id.listView);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("网络连接超时！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, list.loadingbtn.getVisibility());
		// Restarts on the stub.port system property, else 18765. The load button's fetch then
		// toasts no data, while a pull fetches the list's three threads.
		server = ForumServer.start(Integer.getInteger("stub.port", 18765));
		assertEquals("暂无数据！", click(list.loadingbtn));
		pull(list);
		waitFor(() -> rows(list) == 3);
	}

	@Test
	public void postButtonAsksForLoginThenOpensEditor() {
		// The first row of the topics tab's more list is the photo forum.
		ColumnList_Activity more = openColumn(openTab(1), "更多", ColumnList_Activity.class).get();
		tapRow(more.findViewById(R.id.listView), 0);
		PostList_Activity photos = Robolectric.buildActivity(PostList_Activity.class, nextStarted(more)).setup().get();
		waitFor(() -> rows(photos.findViewById(R.id.listView)) == 3);
		// Its title bar's right button is shown; logged out it opens the account screen, and with
		// uid and name set it opens the editor for this forum.
		assertEquals(View.VISIBLE, photos.titleright_btn.getVisibility());
		photos.titleright_btn.performClick();
		assertEquals(More_Accountmanager_Activity.class.getName(), started(photos));
		MyConfig.uid = 2;
		MyConfig.userName = "zhangwei";
		photos.titleright_btn.performClick();
		Intent send = nextStarted(photos);
		assertEquals(SendPost_Activity.class.getName(), send.getComponent().getClassName());
		assertEquals("摄影天地", send.getStringExtra("name"));
	}

	@Test
	public void topicThreadPagesOnlyPosterLatestFirstAndReply() {
		// Ten replies added to thread 23 of forum 21 make 13 posts, split over the pages as 10 and
		// 3.
		addReplies(23, 21, 10);
		Posts_Activity posts = openThread(openColumn(openTab(1), "百姓杂谈", PostList_Activity.class).get(), 2,
				Posts_Activity.class);
		ListView list = posts.findViewById(R.id.posts_listview);
		TextView page = posts.findViewById(R.id.posts_page_btn);
		assertEquals("1/2", page.getText().toString());
		assertEquals(10, list.getCount());
		assertEquals("楼主：", rowText(list, 0, R.id.author2));
		assertEquals("zhangwei", rowText(list, 0, R.id.author2_content));
		TextView first = rowView(list, 0).findViewById(R.id.content);
		// Smiley codes in a post become ImageSpans whose source is the smiley's image path.
		ImageSpan face = ((Spanned) first.getText()).getSpans(0, first.length(), ImageSpan.class)[0];
		assertEquals("images/post/smile/default/7.gif", face.getSource());

		posts.findViewById(R.id.posts_butpgdown_btn).performClick();
		waitFor(() -> page.getText().toString().equals("2/2"));
		assertEquals(3, list.getCount());
		// Paging past either end only toasts and keeps the current page.
		assertEquals("已经是底页了！", click(posts.findViewById(R.id.posts_butpgdown_btn)));
		posts.findViewById(R.id.posts_butpgup_btn).performClick();
		waitFor(() -> page.getText().toString().equals("1/2"));
		assertEquals("已经是首页了！", click(posts.findViewById(R.id.posts_butpgup_btn)));

		TextView onlyPoster = posts.findViewById(R.id.posts_onlylandlord);
		// Only-poster narrows the thread to its starter's single post on one page, and the label
		// switches to show all.
		onlyPoster.performClick();
		waitFor(() -> onlyPoster.getText().toString().equals("查看全部"));
		assertEquals(1, list.getCount());
		assertEquals("zhangwei", ((ReplyLandlord) list.getItemAtPosition(0)).getAuthor());
		assertEquals("zhangwei", rowText(list, 0, R.id.author2_content));
		assertEquals("1/1", page.getText().toString());
		TextView latest = posts.findViewById(R.id.posts_latestpost);
		// Latest-first reverses the order, so row 0 is the 13th floor, and the label then offers
		// floor order again.
		latest.performClick();
		waitFor(() -> latest.getText().toString().equals("按楼层"));
		assertEquals("13楼：", rowText(list, 0, R.id.author2));

		posts.findViewById(R.id.posts_reply_btn).performClick();
		Intent reply = nextStarted(posts);
		assertEquals(ReplyPost_Activity.class.getName(), reply.getComponent().getClassName());
		// The reply screen gets tid and fid as int extras, where the list screens pass strings.
		assertEquals(23, reply.getIntExtra("tid", 0));
		assertEquals(21, reply.getIntExtra("fid", 0));
	}

	@Test
	public void newsThreadShowsFirstPostAboveRepliesOnEveryPageAndPostsSettingShowsOnlyPoster() {
		// Ten replies go to thread 12 of forum 11. The news screen shows the first post as the
		// article above the list, so its 11 replies split as 10 and 1.
		addReplies(12, 11, 10);
		PostList_Activity local = openColumn(openTab(0), "本地新闻", PostList_Activity.class).get();
		PostNews_Activity news = openThread(local, 1, PostNews_Activity.class);
		// The article is loaded into the WebView as data, and that data refers to attachment
		// paths.
		assertArticle(news);
		assertTrue(shadowOf((WebView) news.findViewById(R.id.post_webview)).getLastLoadDataWithBaseURL().data
				.contains("/attachment/"));
		ListView list = news.findViewById(R.id.posts_listview);
		TextView page = news.findViewById(R.id.posts_page_btn);
		assertEquals("1/2", page.getText().toString());
		assertEquals(10, list.getCount());
		assertEquals("沙发：", rowText(list, 0, R.id.author2));
		assertEquals("李娜", rowText(list, 0, R.id.author2_content));
		news.findViewById(R.id.posts_butpgdown_btn).performClick();
		waitFor(() -> page.getText().toString().equals("2/2"));
		assertArticle(news);
		assertEquals(1, list.getCount());
		assertEquals("12楼：", rowText(list, 0, R.id.author2));

		TextView latest = news.findViewById(R.id.posts_latestpost);
		// Latest-first keeps the article on top and reverses only the replies: page 1 starts at
		// the 12th floor and page 2 holds the earliest reply.
		latest.performClick();
		waitFor(() -> latest.getText().toString().equals("按楼层"));
		assertArticle(news);
		assertEquals(10, list.getCount());
		assertEquals("12楼：", rowText(list, 0, R.id.author2));
		news.findViewById(R.id.posts_butpgdown_btn).performClick();
		waitFor(() -> page.getText().toString().equals("2/2"));
		assertArticle(news);
		assertEquals(1, list.getCount());
		assertEquals("沙发：", rowText(list, 0, R.id.author2));
		news.findViewById(R.id.posts_reply_btn).performClick();
		Intent reply = nextStarted(news);
		assertEquals(12, reply.getIntExtra("tid", 0));
		assertEquals(11, reply.getIntExtra("fid", 0));

		MyConfig.posts_show_mode = 1; // as the settings screen sets it
		// With posts_show_mode at 1 the thread opens already filtered to its poster, and the list
		// under the article is empty.
		PostNews_Activity onlyPoster = openThread(local, 8, PostNews_Activity.class);
		assertEquals("查看全部", ((TextView) onlyPoster.findViewById(R.id.posts_onlylandlord)).getText().toString());
		assertEquals(0, ((ListView) onlyPoster.findViewById(R.id.posts_listview)).getCount());
	}

	@Test
	public void threadImagesBrowseAndSaveSelectedOne() {
		Posts_Activity posts = openPhotoThread(1);
		// The first post of this photo thread has a button that counts its two pictures and opens
		// the image screen.
		Button all = rowView(posts.findViewById(R.id.posts_listview), 0).findViewById(R.id.imgbutton);
		assertEquals("查看所有图片，共2张", all.getText().toString());
		all.performClick();
		ActivityController<PostImg_Activity> controller = Robolectric.buildActivity(PostImg_Activity.class,
				nextStarted(posts)).create();
		PostImg_Activity images = controller.get();
		TextView counter = images.findViewById(R.id.img_textView);
		assertEquals("第1张，共2张", counter.getText().toString());
		controller.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("第1张/共2张", counter.getText().toString());

		ArrayList<String> urls = images.getIntent().getStringArrayListExtra("UrlList");
		// Saving works once the picture is cached at the default size; a second save of the same
		// picture only says it is already in the album.
		waitCached(urls.get(0));
		View save = images.findViewById(R.id.img_download);
		assertEquals("成功下载到相册！", click(save));
		assertEquals("图片已在相册中！", click(save));
		Gallery gallery = images.findViewById(R.id.galleryimg_big);
		// Selecting the second picture moves the counter, and that picture saves to a file named
		// after its URL.
		gallery.setSelection(1);
		waitCached(urls.get(1));
		assertEquals("第2张/共2张", counter.getText().toString());
		assertEquals("成功下载到相册！", click(save));
		assertTrue(savedFile(urls.get(1)).exists());
	}

	@Test
	public void tappedPictureOpensImageScreenWhichSaves() {
		Posts_Activity posts = openPhotoThread(2);
		// Tapping the first post's picture opens the single image screen with the picture's URL in
		// the imgSrc extra.
		tapRow(posts.findViewById(R.id.posts_listview), 0);
		ImageShow_Activity image = Robolectric.buildActivity(ImageShow_Activity.class, nextStarted(posts)).setup()
				.get();
		String src = image.getIntent().getStringExtra("imgSrc");
		assertTrue(src.endsWith("/attachment/blue.jpg"));
		waitCached(src);
		View save = image.findViewById(R.id.download_img);
		assertEquals("成功下载到相册！", click(save));
		assertTrue(savedFile(src).exists());
		assertEquals("图片已在相册中！", click(save));
	}

	@Test
	public void threadWithoutServerCannotBeOpened() {
		PostList_Activity local = openColumn(openTab(0), "本地新闻", PostList_Activity.class).get();
		waitFor(() -> rows(local.findViewById(R.id.listView)) == 10);
		tapRow(local.findViewById(R.id.listView), 0);
		// The thread intent is taken before the stop, so only the thread screen's own fetch fails.
		// Its page label stays empty and the reply button starts nothing.
		Intent thread = nextStarted(local);
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		PostNews_Activity news = Robolectric.buildActivity(PostNews_Activity.class, thread).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("网络连接超时！", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) news.findViewById(R.id.posts_page_btn)).getText().toString());
		news.findViewById(R.id.posts_reply_btn).performClick();
		assertNull(nextStarted(news));
	}

	// ---------------------------------------------------------------- steps

	/** Checks the main tab's radio and starts its column screen as the tab's child. */
	private SubTab_Activity openTab(int index) {
		if (main == null) {
			main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		}
		((RadioGroup) main.findViewById(R.id.main_radio)).getChildAt(index).performClick();
		// Waits until the column radios exist, whichever source they came from.
		SubTab_Activity tab = showChild(main, SubTab_Activity.class).get();
		waitFor(() -> ((RadioGroup) tab.findViewById(R.id.sub_radio)).getChildCount() > 0);
		return tab;
	}

	/** Checks the column's radio and starts its screen as the column tab's child. */
	private static <T extends Activity> ActivityController<T> openColumn(SubTab_Activity tab, String name,
			Class<T> type) {
		RadioGroup radios = tab.findViewById(R.id.sub_radio);
		// Each radio whose text matches is clicked. With no match the tab stays as it was, and
		// showChild's class check then fails.
		for (int i = 0; i < radios.getChildCount(); i++) {
			RadioButton radio = (RadioButton) radios.getChildAt(i);
			if (radio.getText().toString().equals(name)) {
				radio.performClick();
			}
		}
		return showChild(tab, type);
	}

	/** What LocalActivityManager does for the current tab: starts its intent and shows that child. */
	private static <T extends Activity> ActivityController<T> showChild(TabActivity parent, Class<T> type) {
		// The current tab's intent is read from the tab host, and asserting its class shows the
		// radio click switched tabs.
		Intent intent = shadowOf(shadowOf(parent.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> child = startChild(type, intent, parent);
		((ShadowActivityGroup) Shadow.extract(parent)).setCurrentActivity(child.get());
		return child;
	}

	/** The colour the thread's title is shown in, 0 for the plain title. */
	private static int titleColor(ListView list, int row) {
		TextView title = rowView(list, row).findViewById(R.id.postlist_title);
		// Opened threads carry a ForegroundColorSpan on their title; with none, 0 is returned.
		ForegroundColorSpan[] spans = ((Spanned) title.getText()).getSpans(0, title.length(), ForegroundColorSpan.class);
		return spans.length == 0 ? 0 : spans[0].getForegroundColor();
	}

	/** Taps the thread in the given row of the list and opens the thread screen it starts. */
	private static <T extends Posts_Activity> T openThread(PostList_Activity threads, int row, Class<T> type) {
		PullToRefreshListView list = threads.findViewById(R.id.listView);
		// Waits until the list has that row, then taps it and replays the started intent. The
		// screen counts as loaded once its page label gets text.
		waitFor(() -> rows(list) > row);
		tapRow(list, row);
		T posts = Robolectric.buildActivity(type, nextStarted(threads)).setup().get();
		waitFor(() -> ((TextView) posts.findViewById(R.id.posts_page_btn)).length() > 0);
		return posts;
	}

	/** The news screen shows thread 12's own title and article above its list. */
	private static void assertArticle(PostNews_Activity news) {
		assertEquals("老街夜市重新开放", ((TextView) news.findViewById(R.id.post_title)).getText().toString());
		assertTrue(shadowOf((WebView) news.findViewById(R.id.post_webview)).getLastLoadDataWithBaseURL().data
				.startsWith("经过整修，老街夜市重新开放"));
	}

	/** A thread of the photo forum (话题 → 更多 → 摄影天地). */
	private Posts_Activity openPhotoThread(int row) {
		// The photo forum is the first row of the topics tab's more list.
		ColumnList_Activity more = openColumn(openTab(1), "更多", ColumnList_Activity.class).get();
		tapRow(more.findViewById(R.id.listView), 0);
		PostList_Activity photos = Robolectric.buildActivity(PostList_Activity.class, nextStarted(more)).setup().get();
		return openThread(photos, row, Posts_Activity.class);
	}

	/** 李娜 replies to the thread through the app's reply call. */
	private static void addReplies(int tid, int fid, int count) {
		logIn();
		for (int i = 1; i <= count; i++) {
			// Each reply must report success. Name and hash are cleared afterwards, and uid is
			// left as it was.
			assertTrue(DataDispose.replyPost(fid, tid, "", "回复" + i)
					.contains("回帖成功"));
		}
		MyConfig.userName = "";
		MyConfig.userHash = "";
	}

	/** 李娜 signs in through the app's login call. */
	private static void logIn() {
		String login = DataDispose.isLogin("李娜", "lina8888");
		// Element 1 of the login reply's JSON array is the hash; uid is not set here, so tests
		// that need it set it themselves.
		MyConfig.userHash = JsonParser.parseString(login).getAsJsonArray().get(1).getAsString();
		MyConfig.userName = "李娜";
	}

	private void menu(int entry) {
		// The menu key opens a popup on the main screen, and the entry is clicked in the latest
		// popup window.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry)
				.performClick();
	}

	/** The screen that the activity started last. */
	private static String started(Activity activity) {
		return nextStarted(activity).getComponent().getClassName();
	}

	private static List<String> radioTexts(SubTab_Activity tab) {
		RadioGroup radios = tab.findViewById(R.id.sub_radio);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < radios.getChildCount(); i++) {
			texts.add(((RadioButton) radios.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	/** Data rows of a list, without its header and footer rows. */
	private static int rows(ListView list) {
		// No adapter means the first page has not arrived yet, which counts as 0 rows. Headers and
		// footers are subtracted; e.g. 12 items with one of each gives 10.
		return list.getAdapter() == null ? 0
				: list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View rowView(ListView list, int row) {
		// Builds a fresh view from the adapter at the data row shifted past the headers, so rows
		// that are off screen can be read too.
		return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) rowView(list, row).findViewById(id)).getText().toString();
	}

	private static void tapRow(ListView list, int row) {
		int position = row + list.getHeaderViewsCount();
		// Passes the adapter's id for that position, as a real tap would.
		list.performItemClick(rowView(list, row), position, list.getAdapter().getItemId(position));
	}

	/** Scrolls to the top and pulls the list down past its header, then lets go. */
	private static void pull(ListView list) {
		// A pull only takes effect at the top, so the list is first moved to row 0 and idled.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 20, 200, 400, 600 };
		// Moves down from y 10 to 600 in steps 20 ms apart, then lifts at 600 after 200 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10, ys[i], 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** Clicks and returns the toast that the click shows. */
	private static String click(View view) {
		// Counts toasts before the click so the wait ends only on a new one.
		int before = ShadowToast.shownToastCount();
		view.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the picture, as shown at the default size, is in the image cache. */
	private static void waitCached(String url) {
		// The wait ends once the lookup at the screen's default width and height returns anything
		// but an empty string.
		waitFor(() -> !Methods.IsImageFileExist(url, MyConfig.screenUtils.getDefault_Width(),
				MyConfig.screenUtils.getDefault_Height(), 1).equals(""));
	}

	private static File savedFile(String url) {
		// Saved pictures are named after the URL with each run of /, |, &, ?, : or % turned into
		// one underscore, as in the image cache.
		return new File(MyConstants.CACHE_SAVE_IMG_PATH + url.replaceAll("[/|&|?|:|%]+", "_"));
	}
}
