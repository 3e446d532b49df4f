/*
 * Stand-in routes of the campus sign-on portal and of the app download: the sign-on form POST
 * (userName, password) that answers a known account with a JSESSIONID session cookie, and the
 * APK download of each update channel, a small zip that names the channel's version from
 * app_versions.json; and the course file download of the learning site, which tells the file's
 * name (gb2312, as that site sends it) and size on HEAD and sends its bytes on GET.
 */
package com.telnovik.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

class WebStub {

	static void register(final StubServer s) {
		s.route("/Login", r -> {
			for (JsonElement e : s.data("sso_accounts.json").getAsJsonObject().getAsJsonArray("accounts")) {
				JsonObject a = e.getAsJsonObject();
				if (a.get("userName").getAsString().equals(r.param("userName", null))
						&& a.get("password").getAsString().equals(r.param("password", null))) {
					Reply reply = Reply.text("<html><body>Signed in</body></html>", "text/html");
					reply.headers.put("Set-Cookie", "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
					return reply;
				}
			}
			return Reply.text("<html><body>Wrong username or password</body></html>", "text/html");
		});
		s.route("/uploadFile/downloadFile.jsp", r -> courseFile(s, r));
		s.route("/app/download_Android/", r -> {
			JsonObject channel = s.data("app_versions.json").getAsJsonObject().getAsJsonObject(r.param("app_type", ""));
			if (channel == null)
				return Reply.status(404, "no such channel");
			return new Reply(200, "application/vnd.android.package-archive",
					apk(channel.get("code").getAsInt() + "|" + channel.get("name").getAsString()));
		});
	}

	private static Reply courseFile(StubServer s, StubServer.Request r) throws IOException {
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
