// Stand-in for the forum server used for runs and tests: query, form and multipart parsing.
package forumstub;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Request body and query parsing for the stand-in server. */
final class Form {

	/** One part of a multipart body; filename is null for plain fields. */
	record Part(String filename, byte[] data) {
		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	/** The charset a Content-Type names, UTF-8 when none or unknown. */
	static Charset charsetOf(String contentType) {
		Matcher m = CHARSET.matcher(contentType == null ? "" : contentType);
		try {
			return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
		} catch (IllegalArgumentException e) {
			return StandardCharsets.UTF_8;
		}
	}

	/** Parses a=1&b=2 (query string or url-encoded form), decoding with the given charset. */
	static Map<String, String> urlEncoded(String raw, Charset cs) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return out;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				out.put(URLDecoder.decode(key, cs), URLDecoder.decode(value, cs));
			} catch (IllegalArgumentException e) {
				out.put(key, value); // a stray % is kept as is
			}
		}
		return out;
	}

	/** Splits a multipart/form-data body into its named parts, in order. */
	static Map<String, Part> multipart(byte[] body, String contentType) {
		Map<String, Part> parts = new LinkedHashMap<>();
		Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (!b.find()) return parts;
		byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		// The first delimiter has no CRLF before it: look for it from "--boundary".
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		if (pos < 0) return parts;
		pos += delimiter.length - 2;
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headStart = pos + 2; // skip the CRLF after the delimiter
			int headStop = indexOf(body, headEnd, headStart);
			if (headStop < 0) break;
			int dataStart = headStop + headEnd.length;
			int next = indexOf(body, delimiter, dataStart);
			if (next < 0) break;
			String head = new String(body, headStart, headStop - headStart, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(head);
			if (name.find()) {
				Matcher file = FILENAME.matcher(head);
				parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
						Arrays.copyOfRange(body, dataStart, next)));
			}
			pos = next + delimiter.length;
		}
		return parts;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
