/*
 * Stand-in routes of the campus network and its statistics: the portal login and logout (the
 * plain form and the enciphered one), the controller page that names the ac_id, the account's
 * online devices and dropping one, account info, monthly traffic history, Wi-Fi life and the
 * notification registrations. Accounts and devices come from stubs/data/wifi.json and change with
 * what the server is sent; passwords are checked as the app sends them (MD5, or the portal sign).
 */
package com.telnovik.stubs;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;
import com.telnovik.stubs.StubServer.Request;

class WifiStub {
	private static JsonObject data;
	/** username -> "flow_notification"/"life_collect" -> "0"/"1", as registered */
	static final Map<String, Map<String, String>> REGISTERED = new HashMap<String, Map<String, String>>();

	static void register(final StubServer s) {
		s.route("/login.html", r -> Reply.text("<a href=\"http://127.0.0.1:" + StubServer.configuredPort()
				+ "/index_" + data(s).get("ac_id").getAsString() + ".html\">login</a>", "text/html"));
		s.route("/do_login.php", r -> {
			JsonObject a = account(s, r.param("username", ""));
			if ("logout".equals(r.param("action", "")))
				return Reply.text(logout(s, a) ? "Logout is successful" : "You are not online", "text/plain");
			// the plain logout form names no field: it ends this client's session
			if (r.params.isEmpty())
				return Reply.text(logout(s, null) ? "logout_ok" : "not_online_error", "text/plain");
			if (a == null)
				return Reply.text("E2531: User not found.", "text/plain");
			if (!("{MD5_HEX}" + StubServer.md5(a.get("password").getAsString())).equals(r.param("password", "")))
				return Reply.text("E2553: Password is error.", "text/plain");
			online(a).add("portal");
			return Reply.text("Login is successful", "text/plain");
		});
		s.route("/cgi-bin/srun_portal", r -> {
			JsonObject a = account(s, r.param("username", ""));
			if (!"elogin".equals(r.param("action", "")))
				return Reply.text(logout(s, a) ? "logout_ok" : "not_online_error", "text/plain");
			if (a == null)
				return Reply.text("username_error", "text/plain");
			String pw = a.get("password").getAsString();
			// the unnamed fields carry the ac_id and the client's address: the sign must match one
			for (String ip : unnamed(r.body))
				if (sha1(r.param("time", "") + ip + a.get("username").getAsString()
						+ data(s).get("ac_id").getAsString() + pw).equals(r.param("sign", ""))) {
					online(a).add("portal");
					return Reply.text("login_ok,0,0,0,0", "text/plain");
				}
			return Reply.text("password_error", "text/plain");
		});
		s.route("/app/get_wifi_online_ip_list/", r -> {
			JsonObject a = checked(s, r);
			if (a == null)
				return Reply.text("Error: wrong username or password", "text/plain");
			return Reply.json(ok("data", a.getAsJsonArray("online")));
		});
		s.route("/app/drop_ip/", r -> {
			JsonObject a = checked(s, r);
			if (a != null)
				for (Iterator<JsonElement> it = a.getAsJsonArray("online").iterator(); it.hasNext();) {
					JsonObject d = it.next().getAsJsonObject();
					if (d.get("ip").getAsString().equals(r.param("user_ip", ""))
							&& d.get("drop_key").getAsString().equals(r.param("drop_key", ""))) {
						it.remove();
						return Reply.json(ok("msg", "dropped"));
					}
				}
			return Reply.json(fail("no such device"));
		});
		s.route("/telnovik/get_wifi_current_info/", r -> {
			JsonObject a = checked(s, r);
			if (a == null)
				return Reply.json(fail("wrong username or password"));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("total_ipv4_flow", String.format("%.2f GB", totalBytes(a) / 1e9));
			reply.put("group", a.get("group").getAsString());
			reply.put("next_group", a.get("next_group").getAsString());
			reply.put("wallet", a.get("wallet").getAsString());
			reply.put("ip_list", a.getAsJsonArray("online"));
			return Reply.json(reply);
		});
		s.route("/telnovik/get_wifi_history_list/", r -> {
			JsonObject a = checked(s, r);
			return Reply.json(a == null ? fail("wrong username or password") : ok("data", history(a, r.param("month", "0"))));
		});
		s.route("/telnovik/get_wifi_attribute/", r -> {
			JsonObject a = account(s, r.param("username", ""));
			if (a == null || !a.has("life"))
				return Reply.json(fail("no data"));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("ret", "success");
			reply.put("ranks", a.getAsJsonObject("life").get("ranks"));
			reply.put("buildings", a.getAsJsonObject("life").get("buildings"));
			return Reply.json(reply);
		});
		s.route("/telnovik/add_flow_notification/", r -> registration(s, r, "flow_notification", "notify"));
		s.route("/telnovik/add_life_collect/", r -> registration(s, r, "life_collect", "collect"));
	}

	/** Ends the account's portal session; a logout naming no account ends every one (one client). */
	static boolean logout(StubServer s, JsonObject a) {
		if (a != null)
			return online(a).remove("portal");
		boolean any = false;
		for (JsonElement e : data(s).getAsJsonArray("accounts"))
			any |= online(e.getAsJsonObject()).remove("portal");
		return any;
	}

	private static Reply registration(StubServer s, Request r, String what, String field) {
		JsonObject a = checked(s, r);
		String v = r.param(field, "");
		if (a == null || r.param("token", "").isEmpty() || !(v.equals("0") || v.equals("1")))
			return Reply.json(fail(a == null ? "wrong username or password" : "token or " + field + " missing"));
		registered(a).put(what, v);
		Map<String, Object> reply = ok("msg", what + (v.equals("1") ? " on" : " off"));
		reply.put("res_code", "0");
		return Reply.json(reply);
	}

	private static synchronized JsonObject data(StubServer s) {
		if (data == null)
			try {
				data = s.data("wifi.json").getAsJsonObject();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		return data;
	}

	private static JsonObject account(StubServer s, String username) {
		for (JsonElement e : data(s).getAsJsonArray("accounts"))
			if (e.getAsJsonObject().get("username").getAsString().equals(username))
				return e.getAsJsonObject();
		return null;
	}

	/** The account whose MD5 password the request carries, or null. */
	private static JsonObject checked(StubServer s, Request r) {
		JsonObject a = account(s, r.param("username", ""));
		return a != null && StubServer.md5(a.get("password").getAsString()).equals(r.param("password", "")) ? a : null;
	}

	private static final Map<String, List<String>> SESSIONS = new HashMap<String, List<String>>();

	private static synchronized List<String> online(JsonObject a) {
		return SESSIONS.computeIfAbsent(a.get("username").getAsString(), k -> new ArrayList<String>());
	}

	private static synchronized Map<String, String> registered(JsonObject a) {
		return REGISTERED.computeIfAbsent(a.get("username").getAsString(), k -> new HashMap<String, String>());
	}

	private static List<String> unnamed(String body) throws java.io.IOException {
		List<String> values = new ArrayList<String>();
		for (String pair : body.split("&"))
			if (pair.startsWith("="))
				values.add(java.net.URLDecoder.decode(pair.substring(1), "UTF-8"));
		return values;
	}

	/**
	 * Each device's records of one month, devices without any left out: month 0 is the month of
	 * the data's latest record (the stand-in's present), 1 the month before, and so on.
	 */
	private static JsonArray history(JsonObject a, String month) {
		String latest = "";
		for (JsonElement d : a.getAsJsonArray("history"))
			for (JsonElement l : d.getAsJsonObject().getAsJsonArray("lists")) {
				String m = l.getAsJsonObject().get("logout_ts").getAsString().substring(0, 7);
				if (m.compareTo(latest) > 0)
					latest = m;
			}
		String wanted = YearMonth.parse(latest).minusMonths(Integer.parseInt(month)).toString();
		JsonArray devices = new JsonArray();
		for (JsonElement d : a.getAsJsonArray("history")) {
			JsonObject device = d.getAsJsonObject().deepCopy();
			JsonArray lists = new JsonArray();
			for (JsonElement l : device.getAsJsonArray("lists"))
				if (l.getAsJsonObject().get("logout_ts").getAsString().startsWith(wanted))
					lists.add(l);
			device.add("lists", lists);
			if (lists.size() > 0)
				devices.add(device);
		}
		return devices;
	}

	private static double totalBytes(JsonObject a) {
		double sum = 0;
		for (JsonElement d : history(a, "0"))
			for (JsonElement l : d.getAsJsonObject().getAsJsonArray("lists")) {
				String in = l.getAsJsonObject().get("inflow").getAsString();
				double v = Double.parseDouble(in.substring(0, in.length() - 1));
				sum += v * Math.pow(1000, "BKMG".indexOf(Character.toUpperCase(in.charAt(in.length() - 1))));
			}
		return sum;
	}

	private static Map<String, Object> ok(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ret", "ok");
		m.put(key, value);
		return m;
	}

	private static Map<String, Object> fail(String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ret", "fail");
		m.put("msg", msg);
		return m;
	}

	private static String sha1(String s) {
		return StubServer.digest("SHA-1", s);
	}
}
