// Stand-in for the forum server used for runs and tests: the in-memory state, seeded from forum-data.json.
package forumstub;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Everything the stand-in server knows. Not thread safe: the server holds its lock while it reads or
 * changes this.
 */
class ForumState {

	static class Version {
		String name = "", info = "";
		int code;
	}

	static class User {
		int uid;
		String name, password, email = "";
		transient String hash;
	}

	static class TopicType {
		int id;
		String name;
	}

	static class Forum {
		int fid, parent;
		String name;
		List<TopicType> topictype = new ArrayList<>();
	}

	static class Att {
		String file, desc = ""; // file: the name under /attachment/
		transient int aid;
	}

	static class Post {
		int uid;
		String date, subject, content = "";
		List<Att> att = new ArrayList<>();
	}

	static class Topic {
		int tid, fid, type, hits;
		boolean top;
		String subject;
		List<Post> posts = new ArrayList<>();

		String date() {
			return posts.get(0).date;
		}

		List<Att> attachments() {
			return posts.stream().flatMap(p -> p.att.stream()).toList();
		}
	}

	static class Link {
		int category;
		String title, url, author = "", descrip = "";
	}

	/** An uploaded file that no post has taken yet. */
	record Upload(int uid, String file) {
	}

	/** The shape of the data file. */
	static class Data {
		Version version = new Version();
		List<User> users = new ArrayList<>();
		List<Forum> forums = new ArrayList<>();
		Map<String, Integer> headlineTypes = new HashMap<>();
		List<Link> links = new ArrayList<>();
		String imageDir = "images";
		List<Topic> threads = new ArrayList<>();
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	Data data;
	final Map<String, byte[]> files = new HashMap<>(); // attachment name -> bytes
	final Map<Integer, Upload> uploads = new HashMap<>();
	final Map<String, Integer> sessions = new HashMap<>(); // yzsid -> uid
	final Map<String, List<Map<String, Object>>> devices = new LinkedHashMap<>(); // device -> queued messages
	final Map<Integer, String> analysis = new LinkedHashMap<>(); // login-report id -> forum name
	final List<Map<String, String>> feedbacks = new ArrayList<>();
	private int lastAid;
	private int lastAnalysisId;

	static ForumState load(Path dataFile) throws IOException {
		ForumState state = new ForumState();
		try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			state.data = new Gson().fromJson(in, Data.class);
		}
		Data data = state.data;
		for (User u : data.users) {
			u.hash = randomHex(8);
		}
		Path imageDir = dataFile.toAbsolutePath().getParent().resolve(data.imageDir);
		for (Topic t : data.threads) {
			for (int i = 0; i < t.posts.size(); i++) {
				Post p = t.posts.get(i);
				if (p.subject == null) {
					p.subject = i == 0 ? t.subject : "";
				}
				for (Att a : p.att) {
					a.aid = ++state.lastAid;
					if (!state.files.containsKey(a.file)) {
						state.files.put(a.file, Files.readAllBytes(imageDir.resolve(a.file)));
					}
				}
			}
		}
		return state;
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	User user(int uid) {
		return data.users.stream().filter(u -> u.uid == uid).findFirst().orElse(null);
	}

	User userByName(String name) {
		return data.users.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
	}

	User sessionUser(String sid) {
		Integer uid = sid == null ? null : sessions.get(sid);
		return uid == null ? null : user(uid);
	}

	String userName(int uid) {
		User u = user(uid);
		return u == null ? "" : u.name;
	}

	User addUser(String name, String password, String email) {
		User u = new User();
		u.uid = data.users.stream().mapToInt(x -> x.uid).max().orElse(0) + 1;
		u.name = name;
		u.password = password;
		u.email = email;
		u.hash = randomHex(8);
		data.users.add(u);
		return u;
	}

	Forum forum(int fid) {
		return data.forums.stream().filter(f -> f.fid == fid).findFirst().orElse(null);
	}

	List<Forum> children(int fid) {
		return data.forums.stream().filter(f -> f.parent == fid).toList();
	}

	Topic thread(int tid) {
		return data.threads.stream().filter(t -> t.tid == tid).findFirst().orElse(null);
	}

	/** The threads that pass the filter, newest first. */
	List<Topic> threads(Predicate<Topic> filter) {
		return data.threads.stream().filter(filter)
				.sorted(Comparator.comparing(Topic::date).thenComparingInt(t -> t.tid).reversed()).toList();
	}

	/** The threads of every sub-forum of a category, newest first. */
	List<Topic> threadsInCategory(int category) {
		return threads(t -> forum(t.fid) != null && forum(t.fid).parent == category);
	}

	Topic addThread(int fid, int type, String subject) {
		Topic t = new Topic();
		t.tid = data.threads.stream().mapToInt(x -> x.tid).max().orElse(0) + 1;
		t.fid = fid;
		t.type = type;
		t.subject = subject;
		data.threads.add(t);
		return t;
	}

	int addUpload(int uid, byte[] bytes) {
		int aid = ++lastAid;
		String file = aid + ".jpg";
		files.put(file, bytes);
		uploads.put(aid, new Upload(uid, file));
		return aid;
	}

	/** Hands an uploaded file to a post; null if the aid is unknown, taken, or someone else's. */
	Att takeUpload(int aid, int uid) {
		Upload up = uploads.get(aid);
		if (up == null || up.uid() != uid) return null;
		uploads.remove(aid);
		Att a = new Att();
		a.aid = aid;
		a.file = up.file();
		return a;
	}

	int openAnalysis(String forumName) {
		analysis.put(++lastAnalysisId, forumName);
		return lastAnalysisId;
	}
}
