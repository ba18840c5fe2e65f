// Stand-in for the forum's phone-API server, used for runs and tests of the app. Every reply is
// computed from the in-memory state (seeded from stubs/forum-data.json) and from the request.
package forumstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ForumServer {

	private static final String API = "/phoneapi/gs_android/";
	private static final String JSON = "application/json; charset=utf-8";
	private static final int PER_PAGE = 10;
	private static final int HEADLINE_PICS = 3;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final Pattern FACE = Pattern.compile("images/post/smile/\\w+/(\\w+)\\.gif");
	private static final Pattern CHAR_REF = Pattern.compile("&#(\\d+);");
	private static final Pattern AVATAR = Pattern.compile("avatar/(\\d+)\\.png");
	private static final List<String> FEEDBACK_FIELDS = List.of("company_id", "phone_type", "back_type", "memo",
			"ip", "uid", "username", "email", "qq");

	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final ForumState state;
	private final Path assets = Path.of(System.getProperty("stub.assets", "src/main/assets"));
	private final Map<Integer, byte[]> avatars = new LinkedHashMap<>();

	/** A reply: status, content type, body and an optional Set-Cookie value. */
	private record Reply(int status, String type, byte[] body, String cookie) {
	}

	/** What the handlers need from a request. */
	private record Req(String method, String path, String rawQuery, Map<String, String> query, String contentType,
			String cookieHeader, byte[] body, String host) {

		String base() {
			return "http://" + host;
		}

		String param(String name) {
			return query.getOrDefault(name, "");
		}

		boolean isPost() {
			return method.equals("POST");
		}

		Map<String, String> form() {
			return Form.urlEncoded(new String(body, StandardCharsets.ISO_8859_1), Form.charsetOf(contentType));
		}

		Map<String, String> multipartText() {
			Map<String, String> out = new LinkedHashMap<>();
			Form.multipart(body, contentType).forEach((k, v) -> out.put(k, v.text()));
			return out;
		}

		String cookie(String name) {
			for (String c : (cookieHeader == null ? "" : cookieHeader).split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) return kv[1];
			}
			return null;
		}
	}

	private ForumServer(int port, ForumState state) throws IOException {
		this.state = state;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public static void main(String[] args) {
		ForumServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
		System.out.println("Forum stand-in server on http://127.0.0.1:" + s.port() + API);
	}

	/** Binds 127.0.0.1:port (0 = any free port) with fresh state from the data file. */
	public static ForumServer start(int port) {
		System.setProperty("java.awt.headless", "true");
		try {
			return new ForumServer(port, ForumState.load(Path.of(System.getProperty("stub.data",
					"stubs/forum-data.json"))));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public List<Map<String, String>> feedbacks() {
		synchronized (state) {
			return List.copyOf(state.feedbacks);
		}
	}

	public Set<String> devices() {
		synchronized (state) {
			return Collections.unmodifiableSet(new LinkedHashSet<>(state.devices.keySet()));
		}
	}

	public Map<Integer, String> analysisSessions() {
		synchronized (state) {
			return Collections.unmodifiableMap(new LinkedHashMap<>(state.analysis));
		}
	}

	public void setVersionCode(int code) {
		synchronized (state) {
			state.data.version.code = code;
		}
	}

	// ---------------------------------------------------------------- plumbing
	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = ex.getRequestHeaders().getFirst("Host");
			Req q = new Req(ex.getRequestMethod(), uri.getPath(), uri.getRawQuery(),
					Form.urlEncoded(uri.getRawQuery(), StandardCharsets.UTF_8),
					ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("Cookie"),
					ex.getRequestBody().readAllBytes(), host != null ? host : "127.0.0.1:" + port());
			Reply r;
			try {
				synchronized (state) {
					r = route(q);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = json(500, obj("result", 0, "message", "服务器内部错误！"));
			}
			ex.getResponseHeaders().set("Content-Type", r.type());
			if (r.cookie() != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie());
			ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
			ex.getResponseBody().write(r.body());
		} finally {
			ex.close();
		}
	}

	private Reply route(Req q) {
		String p = q.path();
		if (!p.startsWith(API)) {
			if (p.equals("/download/yznews.apk")) {
				return new Reply(200, "application/vnd.android.package-archive", apk(), null);
			}
			byte[] file = serverImage(p.substring(1));
			return file != null ? new Reply(200, imageType(file), file, null) : notFound();
		}
		return switch (p.substring(API.length())) {
			case "update.php" -> update(q);
			case "push.php" -> push(q);
			case "analysis.php" -> analysis(q);
			case "feedback.php" -> q.isPost() ? feedback(q) : notFound();
			case "login.php" -> q.isPost() ? login(q) : notFound();
			case "register.php" -> q.isPost() ? register(q) : notFound();
			case "forums.php" -> forums(q);
			case "threads.php" -> threads(q);
			case "thread.php" -> thread(q);
			case "upload.php" -> q.isPost() ? upload(q) : notFound();
			case "post.php" -> q.isPost() ? post(q) : notFound();
			case "headlines.php" -> headlines(q);
			case "photos.php" -> photos(q);
			case "image.php" -> image(q);
			default -> notFound();
		};
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static Reply json(Object body) {
		return json(200, body);
	}

	private static Reply json(int status, Object body) {
		return new Reply(status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), null);
	}

	private static Reply fail(String message) {
		return json(obj("result", 0, "message", message));
	}

	private static Reply notFound() {
		return json(404, obj("result", 0, "message", "not found"));
	}

	private static int intOf(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static <T> List<T> page(List<T> all, int page, int perPage) {
		int from = (page - 1) * perPage;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + perPage));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- app, devices, reports
	private Reply update(Req q) {
		ForumState.Version v = state.data.version;
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><verName>" + xml(v.name) + "</verName>"
				+ "<verCode>" + v.code + "</verCode><apkUrl>" + xml(q.base()) + "/download/yznews.apk</apkUrl>"
				+ "<apihost>" + xml(q.base()) + "</apihost><updateInfo>" + xml(v.info) + "</updateInfo></update>\n";
		return new Reply(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
	}

	/** A small zip standing in for the update package. */
	private byte[] apk() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			String text = state.data.version.name + " (" + state.data.version.code + ")\n";
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	private Reply push(Req q) {
		String device = q.param("device");
		switch (q.param("action")) {
			case "register":
				if (device.isEmpty()) return json(obj("scalar", "0"));
				state.devices.putIfAbsent(device, new ArrayList<>());
				return json(obj("scalar", "1"));
			case "fetch":
				List<Map<String, Object>> queue = state.devices.getOrDefault(device, new ArrayList<>());
				List<Map<String, Object>> out = List.copyOf(queue);
				queue.clear();
				return json(out);
			default:
				return notFound();
		}
	}

	private Reply analysis(Req q) {
		switch (q.param("action")) {
			case "login":
				return json(obj("scalar", String.valueOf(state.openAnalysis(q.param("forumname")))));
			case "logout":
				return state.analysis.remove(intOf(q.param("id"), -1)) != null ? json(obj("scalar", "1"))
						: json(404, obj("scalar", "0"));
			default:
				return notFound();
		}
	}

	private Reply feedback(Req q) {
		Map<String, String> form = q.form();
		if (form.getOrDefault("memo", "").isBlank()) return json(obj("scalar", "0"));
		Map<String, String> entry = new LinkedHashMap<>();
		for (String field : FEEDBACK_FIELDS) {
			entry.put(field, form.getOrDefault(field, ""));
		}
		state.feedbacks.add(Collections.unmodifiableMap(entry));
		return json(obj("scalar", "1"));
	}

	// ---------------------------------------------------------------- accounts
	private Reply login(Req q) {
		Map<String, String> form = q.form();
		ForumState.User u = state.userByName(form.getOrDefault("pwuser", ""));
		if (u == null) return fail("用户不存在！");
		if (!u.password.equals(form.getOrDefault("pwpwd", ""))) return fail("密码错误！");
		String sid = ForumState.randomHex(16);
		state.sessions.put(sid, u.uid);
		byte[] body = GSON.toJson(List.of(u.uid, u.hash, 0, u.name, u.email)).getBytes(StandardCharsets.UTF_8);
		return new Reply(200, JSON, body, "yzsid=" + sid + "; Path=/");
	}

	private Reply register(Req q) {
		Map<String, String> form = q.form();
		String name = form.getOrDefault("pwuser", "").trim();
		String pwd = form.getOrDefault("pwpwd", "");
		String email = form.getOrDefault("email", "").trim();
		if (name.isEmpty()) return fail("用户名不能为空！");
		if (pwd.isEmpty() || form.getOrDefault("pwpwd2", "").isEmpty()) return fail("密码不能为空！");
		if (email.isEmpty()) return fail("注册邮箱不能为空！");
		if (state.userByName(name) != null) return fail("该用户名已被注册！");
		if (!pwd.equals(form.get("pwpwd2"))) return fail("两次输入的密码不一致！");
		state.addUser(name, pwd, email);
		return json(obj("result", 1, "message", "注册成功！"));
	}

	// ---------------------------------------------------------------- forums and threads
	private static Map<String, Object> forumJson(ForumState.Forum f) {
		List<Object> types = new ArrayList<>();
		for (ForumState.TopicType t : f.topictype) {
			types.add(obj("id", t.id, "fid", f.fid, "name", t.name));
		}
		return obj("fid", f.fid, "name", f.name, "topictype", types);
	}

	private Map<String, Object> threadItem(ForumState.Topic t) {
		return obj("tid", t.tid, "fid", t.fid, "subject", t.subject, "author", state.userName(t.posts.get(0).uid),
				"type", t.type, "postdate", t.date(), "replies", t.posts.size() - 1, "hits", t.hits,
				"ifupload", t.attachments().isEmpty() ? 0 : 1);
	}

	private Reply forums(Req q) {
		List<Object> out = new ArrayList<>();
		for (ForumState.Forum f : state.children(intOf(q.param("fid"), -1))) {
			out.add(forumJson(f));
		}
		return json(out);
	}

	private Reply threads(Req q) {
		ForumState.Forum f = state.forum(intOf(q.param("fid"), -1));
		if (f == null) return json(404, obj("result", 0, "message", "版块不存在！"));
		int pageNo = Math.max(1, intOf(q.param("page"), 1));
		List<ForumState.Topic> common = state.threads(t -> t.fid == f.fid && !t.top);
		List<Object> topped = new ArrayList<>();
		List<Object> commonItems = new ArrayList<>();
		state.threads(t -> t.fid == f.fid && t.top).forEach(t -> topped.add(threadItem(t)));
		page(common, pageNo, PER_PAGE).forEach(t -> commonItems.add(threadItem(t)));
		return json(obj("page", List.of(PER_PAGE, pageNo, common.size()), "foruminfo", forumJson(f),
				"threads", obj("topped", topped, "common", commonItems)));
	}

	private Reply thread(Req q) {
		ForumState.Topic t = state.thread(intOf(q.param("tid"), -1));
		if (t == null) return json(404, obj("result", 0, "message", "帖子不存在！"));
		t.hits++;
		int onlyUid = intOf(q.param("uid"), 0);
		// A news thread (outside 话题) opens every page with its article; the pages count its replies.
		boolean news = !state.forum(state.forum(t.fid).parent).name.equals("话题");
		List<Object> rows = new ArrayList<>();
		for (int i = news ? 1 : 0; i < t.posts.size(); i++) {
			if (onlyUid != 0 && t.posts.get(i).uid != onlyUid) continue;
			rows.add(postRow(q, t, i));
		}
		if (q.param("order").equals("desc")) Collections.reverse(rows);
		int pageNo = Math.max(1, intOf(q.param("page"), 1));
		List<Object> list = new ArrayList<>(page(rows, pageNo, PER_PAGE));
		if (news) list.add(0, postRow(q, t, 0));
		return json(obj("page", List.of(PER_PAGE, pageNo, rows.size()), "postlist", list));
	}

	private Map<String, Object> postRow(Req q, ForumState.Topic t, int i) {
		ForumState.Post p = t.posts.get(i);
		List<Object> atts = new ArrayList<>();
		p.att.forEach(a -> atts.add(obj("url", q.base() + "/attachment/" + a.file)));
		return obj("fid", t.fid, "tid", t.tid, "lou", i + 1, "authorid", p.uid, "subject", p.subject,
				"content", p.content, "author", state.userName(p.uid), "postdate", p.date,
				"micon", q.base() + "/avatar/" + p.uid + ".png", "attachments", atts);
	}

	// ---------------------------------------------------------------- posting
	private Reply upload(Req q) {
		ForumState.User u = state.sessionUser(q.cookie("yzsid"));
		if (u == null) return fail("您还没有登录！");
		List<byte[]> files = new ArrayList<>();
		for (Map.Entry<String, Form.Part> e : Form.multipart(q.body(), q.contentType()).entrySet()) {
			if (e.getKey().startsWith("attachment_")) {
				byte[] data = e.getValue().data();
				if (!imageType(data).matches("image/(jpeg|gif)")) {
					return fail("请选择正确文件格式（gif或jpg）！");
				}
				if (data.length >= 500 * 1024) return fail("请确保单个文件大小小于500k！");
				files.add(data);
			}
		}
		List<String> aids = new ArrayList<>();
		files.forEach(data -> aids.add(String.valueOf(state.addUpload(u.uid, data))));
		return json(aids);
	}

	private Reply post(Req q) {
		ForumState.User u = state.sessionUser(q.cookie("yzsid"));
		if (u == null) return fail("您还没有登录！");
		Map<String, String> f = q.multipartText();
		if (!u.hash.equals(f.getOrDefault("verify", ""))) return fail("校验码错误！");
		String action = f.getOrDefault("action", "");
		String title = f.getOrDefault("atc_title", "").trim();
		String content = f.getOrDefault("atc_content", "");
		if (content.isBlank()) return fail("内容不能为空！");
		ForumState.Topic t;
		if (action.equals("new")) {
			ForumState.Forum forum = state.forum(intOf(f.getOrDefault("fid", ""), -1));
			if (forum == null || forum.parent == 0) return fail("版块不存在！");
			if (title.isEmpty()) return fail("标题不能为空！");
			t = state.addThread(forum.fid, intOf(f.getOrDefault("p_type", ""), 0), title);
		} else if (action.equals("reply")) {
			t = state.thread(intOf(f.getOrDefault("tid", ""), -1));
			if (t == null) return fail("帖子不存在！");
		} else {
			return fail("未知操作！");
		}
		ForumState.Post p = new ForumState.Post();
		p.uid = u.uid;
		p.date = LocalDateTime.now().format(DATE);
		p.subject = title;
		p.content = content;
		for (String aid : f.getOrDefault("aids", "").split(",")) {
			ForumState.Att a = aid.isBlank() ? null : state.takeUpload(intOf(aid, -1), u.uid);
			if (a != null) p.att.add(a);
		}
		t.posts.add(p);
		if (action.equals("reply")) return json(obj("result", 1, "message", "回帖成功！"));
		for (List<Map<String, Object>> queue : state.devices.values()) {
			queue.add(obj("tid", t.tid, "fid", t.fid, "title", t.subject));
		}
		return json(obj("result", 1, "message", "发帖成功！"));
	}

	// ---------------------------------------------------------------- headlines and photos
	private Reply headlines(Req q) {
		Integer category = state.data.headlineTypes.get(q.param("type"));
		if (category == null) return json(obj("result", 0));
		List<ForumState.Topic> all = state.threadsInCategory(category);
		List<Object> rows = new ArrayList<>();
		if (q.param("pic").equals("1")) {
			all.stream().filter(t -> !t.attachments().isEmpty()).limit(HEADLINE_PICS)
					.forEach(t -> rows.add(headline(q, t)));
			return json(obj("result", 1, "page", List.of(HEADLINE_PICS, 1, rows.size()), "list", rows));
		}
		all.forEach(t -> rows.add(headline(q, t)));
		state.data.links.stream().filter(l -> l.category == category).forEach(l -> rows.add(obj("img", "",
				"author", l.author, "url", l.url, "title", l.title, "tid", 0, "descrip", l.descrip)));
		int pageNo = Math.max(1, intOf(q.param("page"), 1));
		return json(obj("result", 1, "page", List.of(PER_PAGE, pageNo, rows.size()), "list",
				page(rows, pageNo, PER_PAGE)));
	}

	private Map<String, Object> headline(Req q, ForumState.Topic t) {
		List<ForumState.Att> atts = t.attachments();
		String text = summaryText(t.posts.get(0).content);
		String descrip = text.codePointCount(0, text.length()) <= 40 ? text
				: text.substring(0, text.offsetByCodePoints(0, 40));
		return obj("img", atts.isEmpty() ? "" : q.base() + "/attachment/" + atts.get(0).file,
				"author", state.userName(t.posts.get(0).uid), "url", "", "title", t.subject, "tid", t.tid,
				"descrip", descrip);
	}

	/** A post as readable text: no tags or face codes, character references undone, line breaks as spaces. */
	private static String summaryText(String content) {
		String text = content.replaceAll("\\[s:\\d+\\]", "").replaceAll("<[^>]*>", " ").replace("&nbsp;", " ")
				.replace("&lt;", "<").replace("&gt;", ">");
		text = CHAR_REF.matcher(text).replaceAll(m -> Matcher.quoteReplacement(Character.toString(
				Integer.parseInt(m.group(1)))));
		return text.replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}

	private Reply photos(Req q) {
		int pageNo = Math.max(1, intOf(q.param("page"), 1));
		int perPage = intOf(q.param("perpage"), PER_PAGE);
		perPage = perPage < 1 ? PER_PAGE : perPage;
		List<ForumState.Topic> withImages = state.threads(t -> !t.attachments().isEmpty());
		List<Object> groups = new ArrayList<>();
		for (ForumState.Topic t : page(withImages, pageNo, perPage)) {
			List<Object> atts = new ArrayList<>();
			t.attachments().forEach(a -> atts.add(obj("aid", a.aid, "url", q.base() + "/attachment/" + a.file,
					"desc", a.desc)));
			groups.add(List.of(obj("tid", t.tid, "title", t.subject, "attachments", atts)));
		}
		return json(obj("page", List.of(perPage, pageNo, withImages.size()), "list", groups));
	}

	// ---------------------------------------------------------------- images
	private Reply image(Req q) {
		String raw = q.rawQuery() == null ? "" : q.rawQuery();
		int at = raw.startsWith("path=") ? 0 : raw.indexOf("&path=") + 1;
		if (at == 0 && !raw.startsWith("path=")) return json(obj("result", 0));
		Map<String, String> params = Form.urlEncoded(raw.substring(0, at), StandardCharsets.UTF_8);
		String path = raw.substring(at + "path=".length());
		if (path.startsWith("http://") || path.startsWith("https://")) {
			URI uri;
			try {
				uri = URI.create(path);
			} catch (IllegalArgumentException e) {
				return json(obj("result", 0));
			}
			String authority = uri.getRawAuthority() == null ? "" : uri.getRawAuthority();
			boolean self = authority.equalsIgnoreCase(q.host()) || authority.equals("127.0.0.1:" + port())
					|| authority.equals("localhost:" + port());
			path = self && uri.getRawPath() != null ? uri.getRawPath() : "";
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		byte[] src = serverImage(path);
		byte[] out = src == null ? null : scaled(src, intOf(params.getOrDefault("width", ""), 0),
				intOf(params.getOrDefault("height", ""), 0));
		return out == null ? json(obj("result", 0)) : new Reply(200, imageType(out), out, null);
	}

	/** An image this server has under a relative path, or null. */
	private byte[] serverImage(String path) {
		if (path.startsWith("attachment/")) return state.files.get(path.substring("attachment/".length()));
		Matcher m = AVATAR.matcher(path);
		if (m.matches()) return avatar(intOf(m.group(1), -1));
		m = FACE.matcher(path);
		if (m.matches()) {
			try {
				Path file = assets.resolve(m.group(1) + ".gif");
				return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/** A 48x48 PNG avatar in a colour of the user's own, or null for an unknown user. */
	private byte[] avatar(int uid) {
		if (state.user(uid) == null) return null;
		return avatars.computeIfAbsent(uid, id -> {
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor((id * 0.37f) % 1f, 0.45f, 0.85f));
			g.fillRect(0, 0, 48, 48);
			g.setColor(Color.WHITE);
			g.fillOval(16, 8, 16, 16);
			g.fillOval(8, 28, 32, 28);
			g.dispose();
			return encode(img, "png");
		});
	}

	/** The image scaled down to fit within width x height (0 = no limit), in its own format. */
	private static byte[] scaled(byte[] src, int width, int height) {
		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream(src));
		} catch (IOException e) {
			return null;
		}
		if (img == null) return null;
		double f = 1.0;
		if (width > 0) f = Math.min(f, (double) width / img.getWidth());
		if (height > 0) f = Math.min(f, (double) height / img.getHeight());
		if (f >= 1.0) return src; // already fits: sent as it is (keeps animated faces)
		String format = imageType(src).substring(imageType(src).indexOf('/') + 1);
		if (format.equals("octet-stream")) return null;
		int w = Math.max(1, (int) Math.round(img.getWidth() * f));
		int h = Math.max(1, (int) Math.round(img.getHeight() * f));
		BufferedImage out = new BufferedImage(w, h,
				format.equals("jpeg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return encode(out, format);
	}

	private static byte[] encode(BufferedImage img, String format) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/** The content type from the file's magic bytes (jpeg, png, gif), else octet-stream. */
	private static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
		if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
		if (b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "image/gif";
		return "application/octet-stream";
	}
}
