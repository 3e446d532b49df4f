/*
 * Stand-in routes of the campus sign-on portal and of the app download: the sign-on form POST
 * (userName, password) that answers a known account with a JSESSIONID session cookie, and the
 * APK download of each update channel, a small zip that names the channel's version from
 * app_versions.json.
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
		s.route("/app/download_Android/", r -> {
			JsonObject channel = s.data("app_versions.json").getAsJsonObject().getAsJsonObject(r.param("app_type", ""));
			if (channel == null)
				return Reply.status(404, "no such channel");
			return new Reply(200, "application/vnd.android.package-archive",
					apk(channel.get("code").getAsInt() + "|" + channel.get("name").getAsString()));
		});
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
