/*
 * Stand-in routes of the app platform: the usage-statistics upload (which also tells of a newer
 * version), the lock-time upload, the app-version check and the building-location list.
 */
package com.telnovik.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telnovik.stubs.StubServer.Reply;

class AppStub {

	static void register(final StubServer s) {
		s.route("/d/usage_stat_v2/", r -> {
			JsonObject data;
			try {
				data = JsonParser.parseString(r.param("data", "")).getAsJsonObject();
			} catch (JsonSyntaxException | IllegalStateException e) {
				return Reply.json(result(1));
			}
			Map<String, Object> reply = result(0);
			JsonObject latest = s.data("app_versions.json").getAsJsonObject().getAsJsonObject("android_official");
			boolean newer = data.has("app_version_code")
					&& latest.get("code").getAsInt() > data.get("app_version_code").getAsInt();
			reply.put("has_new_version", newer);
			if (newer) {
				reply.put("new_version_name", latest.get("name").getAsString());
				reply.put("new_version_desc", latest.get("desc").getAsString());
			}
			return Reply.json(reply);
		});
		s.route("/telnovik/upload_lock_time", r -> r.params.containsKey("mac")
				? Reply.text("ok", "text/plain") : Reply.status(400, "mac missing"));
		s.route("/app/getAppVersion/", r -> {
			JsonObject channel = s.data("app_versions.json").getAsJsonObject().getAsJsonObject(r.param("app_type", ""));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("ret", channel == null ? "false" : "true");
			if (channel != null)
				reply.put("version", channel.get("code").getAsInt() + "|" + channel.get("name").getAsString());
			return Reply.json(reply);
		});
		s.route("/app/getBuildingLocationVersion/", r -> {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("version", s.data("buildings.json").getAsJsonObject().get("version").getAsInt());
			return Reply.json(reply);
		});
		s.route("/app/getBuildingLocationList/", r -> Reply.json(s.data("buildings.json")));
	}

	private static Map<String, Object> result(int code) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", code);
		return m;
	}
}
