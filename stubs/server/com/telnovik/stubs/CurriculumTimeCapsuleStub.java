/*
 * Stand-in routes of the curriculum and the time capsule: a Wi-Fi account's course list, what is
 * known of each IP, the devices registered for the time capsule
 * (added and deleted here, kept in memory) and the positions a device was seen at on a day.
 * Data: stubs/data/curriculum.json and stubs/data/timecapsule.json.
 */
package com.telnovik.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

class CurriculumTimeCapsuleStub {

	static void register(final StubServer s) {
		final Map<String, JsonArray> devices = new LinkedHashMap<String, JsonArray>();
		s.route("/telnovik/get_course/", r -> {
			JsonObject account = s.data("curriculum.json").getAsJsonObject().getAsJsonObject("accounts")
					.getAsJsonObject(r.param("usr", ""));
			if (account == null || !account.get("password").getAsString().equals(r.param("pwd", "")))
				return Reply.json(error("wrong username or password"));
			return Reply.json(data(account.get("courses")));
		});
		s.route("/telnovik/get_ip_info_post/", r -> {
			JsonObject hosts = s.data("timecapsule.json").getAsJsonObject().getAsJsonObject("hosts");
			JsonArray data = new JsonArray();
			for (String ip : r.param("ip", "").split("x")) {
				JsonObject host = hosts.getAsJsonObject(ip);
				if (host != null) {
					host.addProperty("ip", ip);
					data.add(host);
				}
			}
			Map<String, Object> reply = ret("ok");
			reply.put("data", data);
			return Reply.json(reply);
		});
		s.route("/telnovik/get_time_machine/", r -> {
			synchronized (devices) {
				return Reply.json(data(devicesOf(s, devices, r.param("user_id", ""))));
			}
		});
		s.route("/telnovik/add_time_machine/", r -> {
			String mac = r.param("mac", "");
			synchronized (devices) {
				JsonArray list = devicesOf(s, devices, r.param("user_id", ""));
				if (mac.isEmpty() || list == null)
					return Reply.json(error("unknown user or device"));
				remove(list, mac);
				JsonObject device = new JsonObject();
				device.addProperty("mac", mac);
				device.addProperty("name", r.param("name", ""));
				device.addProperty("type", r.param("type", ""));
				device.addProperty("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
				list.add(device);
				return Reply.json(ret("ok"));
			}
		});
		s.route("/telnovik/del_time_machine/", r -> {
			synchronized (devices) {
				JsonArray list = devicesOf(s, devices, r.param("user_id", ""));
				return Reply.json(ret(list != null && remove(list, r.param("mac", "")) ? "ok" : "no such device"));
			}
		});
		// The positions of one registered device of the user on a day (time = yyMMdd), or of all
		// of them when no mac is given, in time order.
		s.route("/telnovik/get_time_machine_track/", r -> {
			JsonObject tracks = s.data("timecapsule.json").getAsJsonObject().getAsJsonObject("tracks");
			String mac = r.param("mac", null);
			List<JsonObject> found = new ArrayList<JsonObject>();
			synchronized (devices) {
				JsonArray list = devicesOf(s, devices, r.param("user_id", ""));
				if (list == null)
					return Reply.json(error("unknown user"));
				for (JsonElement d : list) {
					String m = d.getAsJsonObject().get("mac").getAsString();
					JsonObject days = tracks.getAsJsonObject(m);
					if ((mac == null || mac.equalsIgnoreCase(m)) && days != null && days.has(r.param("time", "")))
						for (JsonElement t : days.getAsJsonArray(r.param("time", "")))
							found.add(t.getAsJsonObject());
				}
			}
			found.sort(Comparator.comparing(t -> t.get("from").getAsString()));
			return Reply.json(data(StubServer.GSON.toJsonTree(found)));
		});
	}

	private static JsonObject account(StubServer s, String user) throws java.io.IOException {
		return s.data("timecapsule.json").getAsJsonObject().getAsJsonObject("accounts").getAsJsonObject(user);
	}

	/** The user's registered devices, loaded from the data file on first use; null for no such user. */
	private static JsonArray devicesOf(StubServer s, Map<String, JsonArray> devices, String user)
			throws java.io.IOException {
		if (!devices.containsKey(user)) {
			JsonObject account = account(s, user);
			if (account == null)
				return null;
			devices.put(user, account.getAsJsonArray("devices"));
		}
		return devices.get(user);
	}

	private static boolean remove(JsonArray list, String mac) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getAsJsonObject().get("mac").getAsString().equalsIgnoreCase(mac)) {
				list.remove(i);
				return true;
			}
		return false;
	}

	private static Map<String, Object> data(Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("data", data);
		return m;
	}

	private static Map<String, Object> ret(String ret) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ret", ret);
		return m;
	}

	private static Map<String, Object> error(String error) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("error", error);
		return m;
	}
}
