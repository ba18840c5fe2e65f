/*
 * Exercises the composer screens end to end against the stub forum server. Each test first logs in
 * through the login screen, which sets the global MyConfig.uid. It then walks from the main screen
 * to the topics tab, a board and a thread, opens a composer, fills its fields and presses send.
 * The toast that follows is the result being checked. Picture picking goes through
 * GalleryProvider, registered before each test; its static path must be set before a pick result
 * is delivered.
 */
package com.belrimex.yznews.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import forumstub.ForumServer;

/** New threads, replies, faces and pictures, written through the app's composer screens. */
public class WritingTest extends AppTestBase {

	/** The gallery's media store: answers the DATA column of the picked picture. */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * The file path every query answers with; null gives a row whose DATA value is null.
		 */
		static String picked;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One column and one row, whatever the uri, projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The authority "media" matches the one GalleryProvider is registered under, so resolving this
	 * uri reaches the stub.
	 */
	private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

	@Before
	public void setUpGallery() {
		Robolectric.setupContentProvider(GalleryProvider.class, "media");
	}

	@Test
	public void newThreadFromTopicsTabShowsInChosenBoard() {
		login("zhangwei", "zw123456");
		SubTab_Activity topics = openTopics();
		// Once a user is logged in, the title bar's login button on the topics screen reads as a
		// post button.
		TextView postButton = topics.findViewById(R.id.titlebar_login);
		assertEquals("发帖", postButton.getText().toString());
		postButton.performClick();
		SendPost_Activity send = Robolectric.buildActivity(SendPost_Activity.class, nextStarted(topics)).setup().get();
		Spinner boards = send.findViewById(R.id.sendpost_spiner);
		assertEquals(List.of("百姓杂谈", "投诉建议", "摄影天地"), items(boards));
		// Index 1 chooses the second board; idling lets the spinner's selection listener run.
		boards.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();

		write(send, "积水处已设警示牌", "路口积水处已经放了警示牌，请大家绕行。");
		assertEquals("发帖成功！", pressSend(send));
		assertTrue(send.isFinishing());
		// Tab tag "22" is the board the thread should land in, where it must head the list.
		PostList_Activity board = openBoard(topics, "22");
		assertEquals("积水处已设警示牌", texts(listOf(board), R.id.postlist_title).get(0));
	}

	@Test
	public void newThreadChecksItsFieldsAndLogin() throws IOException {
		login("zhangwei", "zw123456");
		PostList_Activity board = openPhotoBoard(openTopics());
		board.findViewById(R.id.titleright_btn).performClick();
		SendPost_Activity send = Robolectric.buildActivity(SendPost_Activity.class, nextStarted(board)).setup().get();
		// A composer opened from a board arrives with that board already selected.
		assertEquals("摄影天地", ((Spinner) send.findViewById(R.id.sendpost_spiner)).getSelectedItem());

		// Each failed check returns its own toast and posts nothing; "ab" is 2 bytes, below the 4
		// the content needs.
		assertEquals("标题不能为空！", submit(send, "", "今天拍的照片"));
		assertEquals("内容不能为空！", submit(send, "晚霞", ""));
		assertEquals("内容不能小于4个字节！", submit(send, "晚霞", "ab"));
		write(send, "晚霞", "今天拍的照片");
		File sky = picture("sky.jpg", 60, false);
		pickFromGallery(send, sky, Uri.fromFile(sky)); // a picker that answers with the file itself
		// Two more picks with i = 1 and 2 bring the total to three pictures, the limit.
		for (int i = 1; i < 3; i++) {
			pickFromGallery(send, picture("sky" + i + ".jpg", 60, false));
		}
		// A fourth pick is refused by a toast, and no picker intent is started.
		touch(send.findViewById(R.id.sendpost_photo_btn));
		assertEquals("最多可传3张图片！", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(send));

		// Once the account is signed out, pressing send leads to the account screen instead of
		// posting.
		logOut();
		send.findViewById(R.id.sendpost_submit_button).performClick();
		assertEquals(More_Accountmanager_Activity.class.getName(), nextStarted(send).getComponent().getClassName());
		// The board still lists only its three seeded threads, so none of the attempts above was
		// posted.
		assertEquals(List.of("求推荐入门相机", "春天的颜色", "随手拍：雨后的天空"), texts(listOf(openPhotoBoard(openTopics())),
				R.id.postlist_title));
	}

	@Test
	public void replyShowsAsNextFloor() {
		login("李娜", "lina8888");
		ThreadScreen thread = openThread("求推荐入门相机");
		ReplyPost_Activity reply = openReply(thread);
		// Replies have no title, so it is left empty.
		assertEquals("回帖成功！", submit(reply, "", "入门可以先买二手微单。"));
		assertTrue(reply.isFinishing());
		thread.back();
		// The reply becomes the second floor, labelled 沙发 after the opening post's 楼主.
		assertEquals(List.of("楼主：", "沙发："), texts(thread.floors(), R.id.author2));
		assertEquals("入门可以先买二手微单。", texts(thread.floors(), R.id.content).get(1));
		assertEquals("李娜", texts(thread.floors(), R.id.author2_content).get(1));
	}

	@Test
	public void replyChecksContentAndServerRefusals() throws IOException {
		login("李娜", "lina8888");
		ThreadScreen thread = openThread("求推荐入门相机");
		ReplyPost_Activity reply = openReply(thread);
		assertEquals("内容不能为空！", submit(reply, "", ""));
		assertEquals("内容不能小于4个字节！", submit(reply, "", "ok"));
		write(reply, "", "这几个镜头怎么样？");
		touch(reply.findViewById(R.id.sendpost_photo_btn));
		GalleryProvider.picked = null; // a gallery that gives no file path
		shadowOf(reply).receiveResult(nextStarted(reply), Activity.RESULT_OK, new Intent().setData(PICKED));
		// Without a file path no image span is added to the content.
		assertEquals(0, imageSources(reply.findViewById(R.id.sendpost_editText_content)).size());
		// Three picks, i = 0 to 2, fill the picture limit.
		for (int i = 0; i < 3; i++) {
			pickFromGallery(reply, picture("lens" + i + ".jpg", 60, false));
		}
		touch(reply.findViewById(R.id.sendpost_photo_btn));
		assertEquals("最多可传3张图片！", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(reply));
		reply.finish();
		thread.back();

		reply = openReply(thread);
		// The real hash is saved and restored so the next request is refused only because of the
		// server restart.
		String hash = MyConfig.userHash;
		MyConfig.userHash = "0123456789abcdef"; // a form hash the server did not hand out
		assertEquals("校验码错误！", submit(reply, "", "预算多少比较合适？"));
		MyConfig.userHash = hash;
		restartServer(); // the server forgets its sessions
		// With its session gone the server reports not logged in, and the composer stays open.
		assertEquals("您还没有登录！", submit(reply, "", "预算多少比较合适？"));
		assertFalse(reply.isFinishing());
		reply.finish();
		thread.back();
		// Only the opening floor remains, so none of the refused replies reached the thread.
		assertEquals(1, thread.floors().getAdapter().getCount());
	}

	@Test
	public void faceIsSentAsItsCodeAndShownAgain() {
		login("zhangwei", "zw123456");
		SubTab_Activity topics = openTopics();
		PostList_Activity board = openPhotoBoard(topics);
		board.findViewById(R.id.titleright_btn).performClick();
		SendPost_Activity send = Robolectric.buildActivity(SendPost_Activity.class, nextStarted(board)).setup().get();
		write(send, "今天心情好", "阳光真好");
		GridView faces = send.findViewById(R.id.sendpost_gridView1);
		EditText content = send.findViewById(R.id.sendpost_editText_content);
		content.requestFocus(); // faces go into the content
		touch(send.findViewById(R.id.sendpost_face_btn));
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Eight faces are offered in the grid.
		assertEquals(8, faces.getAdapter().getCount());
		// Position 2 is zero-based, so it inserts the face whose image is 3.gif.
		shadowOf(faces).performItemClick(2);
		// U+FFFC is the placeholder character that carries the face's image span.
		assertEquals("阳光真好\uFFFC", content.getText().toString());
		assertTrue(imageSources(content).get(0).contains("images/post/smile/default/3.gif"));
		assertEquals("发帖成功！", pressSend(send));

		ThreadScreen thread = openThread(openPhotoBoard(topics), "今天心情好");
		assertEquals("阳光真好\uFFFC", texts(thread.floors(), R.id.content).get(0));
		// After the round trip through the server, the thread shows the face again as an image
		// span with the same relative source.
		assertEquals(List.of("images/post/smile/default/3.gif"), imageSources(thread.floors().getAdapter()
				.getView(0, null, thread.floors()).findViewById(R.id.content)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void picturesFromGalleryAndCameraAreAttached() throws IOException {
		login("李娜", "lina8888");
		ThreadScreen thread = openThread("求推荐入门相机");
		ReplyPost_Activity reply = openReply(thread);
		write(reply, "", "我用的这两台：");
		pickFromGallery(reply, picture("camera1.jpg", 80, false));
		// The camera button starts a capture intent whose EXTRA_OUTPUT uri is where the photo is
		// expected.
		touch(reply.findViewById(R.id.sendpost_camer_btn));
		Intent capture = nextStarted(reply);
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 1600 by 1600 noise JPEG hardly compresses, so it exceeds the 500 KB send limit.
		File photo = picture("photo.jpg", 1600, true);
		assertTrue(photo.length() > 500 * 1024); // too big to send as it was taken
		// Moving the file to the output path stands in for the camera writing it there.
		assertTrue(photo.renameTo(new File(output.getPath())));
		// The result carries no data; the app must read the photo from its output uri.
		shadowOf(reply).receiveResult(capture, Activity.RESULT_OK, null);
		EditText content = reply.findViewById(R.id.sendpost_editText_content);
		waitFor(() -> imageSources(content).size() == 2);
		// The oversized photo is attached through a file whose path contains fromImg, and the
		// reply then goes through.
		assertTrue(imageSources(content).get(1).contains("fromImg"));

		assertEquals("回帖成功！", pressSend(reply));
		thread.back();
		View floor = thread.floors().getAdapter().getView(1, null, thread.floors());
		assertEquals("我用的这两台：", ((TextView) floor.findViewById(R.id.content)).getText().toString());
		// The floor shows the text and a button counting both pictures.
		assertEquals("查看所有图片，共2张", ((TextView) floor.findViewById(R.id.imgbutton)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wrongPicturesGiveTheirMessageAndPostNothing() throws IOException {
		login("李娜", "lina8888");
		ThreadScreen thread = openThread("求推荐入门相机");
		ReplyPost_Activity reply = openReply(thread);
		write(reply, "", "看这张截图");
		// A PNG is refused on send for its format.
		pickFromGallery(reply, picture("screen.png", 60, false));
		assertEquals("请选择正确文件格式（gif或jpg）！", pressSend(reply));
		reply.finish();
		thread.back();

		reply = openReply(thread);
		write(reply, "", "看这张动图");
		// A 900 by 900 noise GIF is refused on send for its size, and the composer stays open.
		pickFromGallery(reply, picture("big.gif", 900, true));
		assertEquals("请确保单个文件大小小于500k！", pressSend(reply));
		assertFalse(reply.isFinishing());
		reply.finish();
		thread.back();
		assertEquals(1, thread.floors().getAdapter().getCount());
	}

	// ---------------------------------------------------------------- steps

	/** A thread screen and its controller, to come back to it as from a screen it started. */
	private static class ThreadScreen {
		/**
		 * The controller is kept so the thread can be stopped when a composer opens and restarted
		 * when it closes.
		 */
		final ActivityController<Posts_Activity> controller;

		ThreadScreen(ActivityController<Posts_Activity> controller) {
			this.controller = controller;
		}

		Posts_Activity screen() {
			return controller.get();
		}

		ListView floors() {
			return screen().findViewById(R.id.posts_listview);
		}

		void back() {
			// The old adapter is remembered so a reload can be detected by identity.
			Object adapter = floors().getAdapter();
			// Restarting and resuming reloads the floors, which installs a new adapter.
			controller.restart().resume();
			waitFor(() -> floors().getAdapter() != adapter);
		}
	}

	private void login(String name, String password) {
		Log_Activity log = Robolectric.buildActivity(Log_Activity.class).setup().get();
		((EditText) log.findViewById(R.id.user_name)).setText(name);
		((EditText) log.findViewById(R.id.user_code)).setText(password);
		log.log_in.performClick();
		// A nonzero uid is the sign that the login request has completed.
		waitFor(() -> MyConfig.uid != 0);
	}

	/** Deletes the signed-in account on the account screen, which signs it out. */
	private void logOut() {
		More_Accountmanager_Activity accounts = Robolectric.buildActivity(More_Accountmanager_Activity.class).setup().get();
		accounts.findViewById(R.id.titleright_btn).performClick();
		ListView list = accounts.findViewById(R.id.accountmanager_listview);
		list.getAdapter().getView(0, null, list).findViewById(R.id.account_del).performClick();
		// Confirming the delete dialog and draining the looper must leave the uid at 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, MyConfig.uid);
	}

	private void restartServer() {
		server.stop();
		// The port comes from the system property stub.port, defaulting to 18765; the new server
		// starts without the old sessions.
		server = ForumServer.start(Integer.getInteger("stub.port", 18765));
	}

	/** The topics tab of the main screen, with its sub-tabs loaded. */
	private SubTab_Activity openTopics() {
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		// The topics tab is found by its tag 话题, and its content intent is started as a child of
		// the main screen.
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag("话题");
		SubTab_Activity topics = startChild(SubTab_Activity.class, shadowOf(spec).getContentAsIntent(), main).get();
		RadioGroup radios = topics.findViewById(R.id.sub_radio);
		// Sub-tab radio buttons appear only once the boards have loaded.
		waitFor(() -> radios.getChildCount() > 0);
		return topics;
	}

	/** A board shown as a tab of the topics screen. */
	private PostList_Activity openBoard(SubTab_Activity topics, String fid) {
		// Board tabs are tagged with their board id.
		Intent intent = shadowOf(shadowOf(topics.getTabHost()).getSpecByTag(fid)).getContentAsIntent();
		return loaded(startChild(PostList_Activity.class, intent, topics).get());
	}

	/** 摄影天地, opened from the topics screen's "more" list, the way that has a post button. */
	private PostList_Activity openPhotoBoard(SubTab_Activity topics) {
		// The tab tagged "0" holds the column list, from which the photo board is opened by its
		// title.
		Intent intent = shadowOf(shadowOf(topics.getTabHost()).getSpecByTag("0")).getContentAsIntent();
		ColumnList_Activity more = startChild(ColumnList_Activity.class, intent, topics).get();
		ListView columns = more.findViewById(R.id.listView);
		shadowOf(columns).performItemClick(position(columns, R.id.title, "摄影天地"));
		return loaded(Robolectric.buildActivity(PostList_Activity.class, nextStarted(more)).setup().get());
	}

	private static PostList_Activity loaded(PostList_Activity board) {
		// The board counts as loaded once at least one title row has appeared.
		waitFor(() -> !texts(listOf(board), R.id.postlist_title).isEmpty());
		return board;
	}

	private ThreadScreen openThread(String title) {
		return openThread(openPhotoBoard(openTopics()), title);
	}

	private ThreadScreen openThread(PostList_Activity board, String title) {
		shadowOf(listOf(board)).performItemClick(position(listOf(board), R.id.postlist_title, title));
		ThreadScreen thread = new ThreadScreen(Robolectric.buildActivity(Posts_Activity.class, nextStarted(board)).setup());
		// A non-null adapter means the floors have loaded.
		waitFor(() -> thread.floors().getAdapter() != null);
		return thread;
	}

	private ReplyPost_Activity openReply(ThreadScreen thread) {
		thread.screen().findViewById(R.id.posts_reply_btn).performClick();
		Intent intent = nextStarted(thread.screen());
		// Pausing and stopping the thread mimics leaving it for the composer, which lets
		// ThreadScreen.back restart it later.
		thread.controller.pause().stop();
		return Robolectric.buildActivity(ReplyPost_Activity.class, intent).setup().get();
	}

	private static void write(Activity composer, String title, String content) {
		((EditText) composer.findViewById(R.id.sendpost_editText_title)).setText(title);
		((EditText) composer.findViewById(R.id.sendpost_editText_content)).setText(content);
	}

	private static String submit(Activity composer, String title, String content) {
		write(composer, title, content);
		return pressSend(composer);
	}

	/** Presses the composer's send button; returns the toast it leads to. */
	private static String pressSend(Activity composer) {
		// The count from before the click keeps an earlier toast from being taken as the answer.
		int before = ShadowToast.shownToastCount();
		composer.findViewById(R.id.sendpost_submit_button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks a picture in the gallery for the composer and waits until it shows in the text. */
	private static void pickFromGallery(Activity composer, File picture) {
		pickFromGallery(composer, picture, PICKED);
	}

	private static void pickFromGallery(Activity composer, File picture, Uri answer) {
		EditText content = composer.findViewById(R.id.sendpost_editText_content);
		// The span count from before the pick shows when the new picture has been inserted.
		int shown = imageSources(content).size();
		touch(composer.findViewById(R.id.sendpost_photo_btn));
		Intent pick = nextStarted(composer);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The path must be set before the result arrives, because handling the result queries the
		// provider.
		GalleryProvider.picked = picture.getPath();
		shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(answer));
		// The picture is only inserted asynchronously after the result is handled.
		waitFor(() -> imageSources(content).size() > shown);
	}

	/** A picture file on the SD card: flat colour, or noise that hardly compresses. */
	private static File picture(String name, int size, boolean noise) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		// The extension gives the ImageIO format name: jpg becomes jpeg, while png and gif stay as
		// they are.
		String format = name.substring(name.lastIndexOf('.') + 1).replace("jpg", "jpeg");
		// GIF output needs an indexed-colour image; the other formats use plain RGB.
		BufferedImage image = new BufferedImage(size, size, format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED
				: BufferedImage.TYPE_INT_RGB);
		// Seeding with the size gives the same noise on every run.
		Random random = new Random(size);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// The flat fill steps by one per column: x = 0 gives 0x3366cc and x = 10 gives
				// 0x3366d6. Noise uses a random int per pixel instead.
				image.setRGB(x, y, noise ? random.nextInt() : 0x3366cc + x);
			}
		}
		assertTrue(ImageIO.write(image, format, file));
		return file;
	}

	private static ListView listOf(Activity screen) {
		return screen.findViewById(R.id.listView);
	}

	private static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add(spinner.getItemAtPosition(i).toString());
		}
		return items;
	}

	/** The texts of the given view in every row of the list (header rows have none). */
	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// A list without an adapter yields an empty list, which lets loaded poll before the data
		// arrives.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
			// Rows without the view, such as headers, are skipped.
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	private static int position(ListView list, int id, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView view = list.getAdapter().getView(i, null, list).findViewById(id);
			if (view != null && view.getText().toString().equals(text)) {
				return i;
			}
		}
		// An AssertionError names the missing row, so a misspelt title fails the test at once.
		throw new AssertionError("no row " + text);
	}

	private static List<String> imageSources(TextView view) {
		List<String> sources = new ArrayList<>();
		// The cast requires the view's text to be Spanned; each ImageSpan gives its source string.
		Spanned text = (Spanned) view.getText();
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			sources.add(span.getSource());
		}
		return sources;
	}
}
