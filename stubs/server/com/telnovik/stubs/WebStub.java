/*
 * Stand-in routes of the campus sign-on portal and of the app download: the sign-on form POSTs
 * (userName and password, or i_user and i_pass on the identity server) that answer a known
 * account with a JSESSIONID session cookie, the campus start page and the news page that the
 * single web pages load, the app's download pages that link to an update channel, and the APK
 * download of each update channel, a small zip that names the channel's version from
 * app_versions.json; and the course file download of the learning site, which, for a signed-in
 * session, tells the file's name (gb2312, as that site sends it) and size on HEAD and sends its
 * bytes on GET.
 */
package com.telnovik.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

class WebStub {

	/** session id -> user name, for each session a sign-on gave out */
	static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();

	static void register(final StubServer s) {
		s.route("/Login", r -> signOn(s, r.param("userName", null), r.param("password", null)));
		for (String app : new String[] { "APP_ID_PLACEHOLDER_1", "APP_ID_PLACEHOLDER_3" })
			s.route("/do/off/ui/auth/login/post/" + app + "/0", r -> signOn(s, r.param("i_user", null), r.param("i_pass", null)));
		s.route("/", r -> {
			String user = SESSIONS.get(session(r));
			return Reply.text("<html><body>Campus web" + (user == null ? "" : ": signed in as " + user) + "</body></html>", "text/html");
		});
		s.route("/publish/thunews/index.html", r -> {
			StringBuilder html = new StringBuilder("<html><body><h2>News</h2><ul>");
			for (Map.Entry<String, JsonElement> type : s.data("push_news.json").getAsJsonObject().entrySet())
				for (JsonElement e : type.getValue().getAsJsonArray())
					html.append("<li>").append(e.getAsJsonObject().get("title").getAsString()).append("</li>");
			return Reply.text(html.append("</ul></body></html>").toString(), "text/html");
		});
		s.route("/uploadFile/downloadFile.jsp", r -> courseFile(s, r));
		for (String[] page : new String[][] { { "/app_download.html", "android_official" }, { "/app_download_inside.html", "android_inter_test" } })
			s.route(page[0], r -> Reply.text("<html><body><a href=\"/app/download_Android/?app_type=" + page[1] + "\">Download</a></body></html>", "text/html"));
		s.route("/app/download_Android/", r -> {
			JsonObject channel = s.data("app_versions.json").getAsJsonObject().getAsJsonObject(r.param("app_type", ""));
			if (channel == null)
				return Reply.status(404, "no such channel");
			return new Reply(200, "application/vnd.android.package-archive",
					apk(channel.get("code").getAsInt() + "|" + channel.get("name").getAsString()));
		});
	}

	private static Reply signOn(StubServer s, String user, String password) throws IOException {
		for (JsonElement e : s.data("sso_accounts.json").getAsJsonObject().getAsJsonArray("accounts")) {
			JsonObject a = e.getAsJsonObject();
			if (a.get("userName").getAsString().equals(user) && a.get("password").getAsString().equals(password)) {
				String id = UUID.randomUUID().toString().replace("-", "");
				SESSIONS.put(id, user);
				Reply reply = Reply.text("<html><body>Signed in</body></html>", "text/html");
				reply.headers.put("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
				return reply;
			}
		}
		return Reply.text("<html><body>Wrong username or password</body></html>", "text/html");
	}

	/** The JSESSIONID that the request's cookies carry, else "". */
	private static String session(StubServer.Request r) {
		Matcher m = Pattern.compile("JSESSIONID=(\\w+)").matcher(r.cookie == null ? "" : r.cookie);
		return m.find() ? m.group(1) : "";
	}

	private static Reply courseFile(StubServer s, StubServer.Request r) throws IOException {
		if (!SESSIONS.containsKey(session(r)))
			return Reply.status(403, "sign in first");
		JsonObject file = s.data("learn_files.json").getAsJsonObject().getAsJsonObject("files")
				.getAsJsonObject(r.param("file_id", ""));
		if (file == null)
			return Reply.status(404, "no such file");
		int size = file.get("size").getAsInt();
		Reply reply = new Reply(200, "application/octet-stream", r.method.equals("HEAD") ? new byte[0] : new byte[size]);
		String name = "attachment; filename=\"" + file.get("name").getAsString() + "\"";
		reply.headers.put("Content-Disposition", new String(name.getBytes("GB2312"), StandardCharsets.ISO_8859_1));
		if (r.method.equals("HEAD"))
			reply.headers.put("Content-Length", String.valueOf(size));
		return reply;
	}

	/** A zip whose one entry, "version", holds "code|name". */
	private static byte[] apk(String version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("version"));
			zip.write(version.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
