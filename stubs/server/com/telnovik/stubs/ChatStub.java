/*
 * Stand-in chat server (campus IM): users with passwords, friendships, groups with members who
 * receive or reject them, chat messages, user profiles, uploaded files, and group announcements
 * with feedback and comments. Seeded from stubs/data/imcampus_chat.json; what one user sends, another
 * fetches.
 */
package com.telnovik.stubs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;
import com.telnovik.stubs.StubServer.Request;

class ChatStub {

	private static final String[] PROFILE = {"user_name", "user_type", "nickname", "phone_number", "realname", "mood", "email"};
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	private final Set<String> friendships = new HashSet<>();
	private final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
	/** group id -> member id -> is_rev ("1" receives, "0" rejected) */
	private final Map<String, Map<String, String>> members = new HashMap<>();
	private final List<Map<String, String>> messages = new ArrayList<>();
	private final List<Map<String, String>> notices = new ArrayList<>();
	private final Map<String, List<Map<String, String>>> comments = new HashMap<>();
	private final Set<String> feedbacks = new HashSet<>();
	/** user id -> the token its log-in was sent; a log-out with both ends the session */
	private final Map<String, String> sessions = new HashMap<>();
	private long last;

	static void register(StubServer s) throws IOException {
		new ChatStub(s);
	}

	private ChatStub(final StubServer s) throws IOException {
		JsonObject seed = s.data("imcampus_chat.json").getAsJsonObject();
		for (JsonElement u : seed.getAsJsonArray("users")) {
			Map<String, String> user = strings(u.getAsJsonObject());
			users.put(user.get("user_id"), user);
		}
		for (JsonElement f : seed.getAsJsonArray("friends"))
			befriend(f.getAsJsonArray().get(0).getAsString(), f.getAsJsonArray().get(1).getAsString());
		for (JsonElement g : seed.getAsJsonArray("groups")) {
			JsonObject o = g.getAsJsonObject();
			Map<String, String> group = strings(o);
			groups.put(group.get("group_id"), group);
			Map<String, String> m = new LinkedHashMap<>();
			for (JsonElement id : o.getAsJsonArray("members")) m.put(id.getAsString(), "1");
			members.put(group.get("group_id"), m);
		}
		s.route("/telnovik/social_login", r -> sync(() -> {
			Map<String, String> u = byName(r.param("user_name", ""));
			boolean ok = u != null && u.get("password").equals(r.param("password", ""));
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("result", ok ? "yes" : "no");
			if (ok) {
				reply.put("user_id", u.get("user_id"));
				sessions.put(u.get("user_id"), r.param("token", ""));
			}
			return Reply.json(reply);
		}));
		s.route("/telnovik/social_logout", r -> sync(() -> Reply.text(
				sessions.remove(r.param("user_id", ""), r.param("token", "")) ? "yes" : "no", "text/plain")));
		s.route("/telnovik/social_reg", r -> sync(() -> {
			String name = r.param("user_name", "");
			if (name.isEmpty() || r.param("pwd", "").isEmpty()) return Reply.text("用户名或密码为空", "text/plain");
			if (byName(name) != null) return Reply.text("该用户名已存在", "text/plain");
			String id = String.valueOf(1000001 + users.size());
			Map<String, String> u = new LinkedHashMap<>();
			for (String k : PROFILE) u.put(k, "");
			u.put("user_id", id);
			u.put("user_name", name);
			u.put("password", r.param("pwd", ""));
			u.put("user_type", "学生");
			users.put(id, u);
			return Reply.text("注册成功 id:" + id + " 账号:" + name, "text/plain");
		}));
		s.route("/telnovik/social_get_user", r -> sync(() -> {
			Map<String, String> u = users.get(r.param("user_id", ""));
			return u == null ? Reply.status(404, "no such user") : Reply.json(profile(u));
		}));
		s.route("/telnovik/social_set_user_info", r -> sync(() -> {
			Map<String, String> u = users.get(r.param("user_id", ""));
			if (u == null) return Reply.status(404, "no such user");
			for (String k : new String[] {"email", "phone_number", "mood", "nickname", "realname"})
				if (r.params.containsKey(k)) u.put(k, r.param(k, ""));
			return Reply.text("yes", "text/plain");
		}));
		s.route("/telnovik/social_friend", r -> sync(() -> {
			String me = r.param("user_id", "");
			List<Object> list = new ArrayList<>();
			for (String id : users.keySet())
				if (friendships.contains(me + "|" + id)) list.add(person(users.get(id), true));
			return entries(list);
		}));
		s.route("/telnovik/social_get_group", r -> sync(() -> {
			String me = r.param("user_id", "");
			List<Object> list = new ArrayList<>();
			for (Map<String, String> g : groups.values()) {
				Map<String, String> m = members.get(g.get("group_id"));
				if (!m.containsKey(me)) continue;
				Map<String, Object> e = new LinkedHashMap<>(g);
				e.put("is_rev", m.get(me));
				e.put("people_num", String.valueOf(m.size()));
				list.add(e);
			}
			return entries(list);
		}));
		s.route("/telnovik/social_get_group_member", r -> sync(() -> {
			Map<String, String> m = members.get(r.param("group_id", ""));
			if (m == null) return Reply.status(404, "no such group");
			List<Object> list = new ArrayList<>();
			for (String id : m.keySet()) list.add(person(users.get(id), false));
			return entries(list);
		}));
		s.route("/telnovik/social_reject_group", r -> sync(() -> {
			Map<String, String> m = members.get(r.param("group_id", ""));
			String me = r.param("user_id", "");
			if (m == null || !m.containsKey(me)) return Reply.status(404, "not a member");
			m.put(me, r.param("status", "1").equals("1") ? "1" : "0");
			return Reply.text("yes", "text/plain");
		}));
		s.route("/telnovik/social_send_msg", r -> sync(() -> {
			Map<String, String> from = users.get(r.param("from_id", ""));
			String group = r.param("group_id", "0");
			String to = r.param("to_id", "");
			Map<String, String> target = group.equals("0") ? users.get(to) : groups.get(group);
			// the feedback screen sends under a device name to a fixed group: it is accepted as is
			if (from == null && !r.params.containsKey("from_name")) return Reply.status(404, "no such sender");
			Map<String, String> msg = new LinkedHashMap<>();
			msg.put("id", String.valueOf(messages.size() + 1));
			msg.put("from_id", from == null ? "" : from.get("user_id"));
			msg.put("from_name", from == null ? r.param("from_name", "") : name(from));
			msg.put("to_id", group.equals("0") ? to : group);
			msg.put("to_name", target == null ? r.param("to_name", "") : target.containsKey("group_name") ? target.get("group_name") : name(target));
			msg.put("group_id", group);
			msg.put("msg", r.param("msg", ""));
			msg.put("msg_type", r.param("msg_type", "文本"));
			msg.put("is_noti", r.param("is_noti", "0"));
			msg.put("time", now());
			messages.add(msg);
			return Reply.text("yes", "text/plain");
		}));
		s.route("/telnovik/social_get_all_chat", r -> sync(() -> {
			String me = r.param("user_id", "");
			String since = r.param("time", "");
			List<Object> list = new ArrayList<>();
			for (Map<String, String> m : messages) {
				if (m.get("time").compareTo(since) <= 0) continue;
				String g = m.get("group_id");
				boolean mine = g.equals("0") ? me.equals(m.get("to_id")) || me.equals(m.get("from_id"))
						: members.containsKey(g) && "1".equals(members.get(g).get(me));
				if (mine) list.add(m);
			}
			return entries(list);
		}));
		for (String prefix : new String[] {"/telnovik", "/campus"})
			s.route(prefix + "/upload_file", r -> {
				// one multipart part: its file name, then its content between the header and the boundary
				String body = new String(r.raw, java.nio.charset.StandardCharsets.ISO_8859_1);
				int nameAt = body.indexOf("filename=\"");
				int start = body.indexOf("\r\n\r\n");
				int end = body.lastIndexOf("\r\n--");
				if (nameAt < 0 || start < 0 || end < start) return Reply.status(400, "no file");
				String file = body.substring(nameAt + 10, body.indexOf('"', nameAt + 10));
				final byte[] content = java.util.Arrays.copyOfRange(r.raw, start + 4, end);
				s.route("/telnovik/download_file/" + file, d -> new Reply(200, "application/octet-stream", content));
				return Reply.text("yes", "text/plain");
			});
		s.route("/telnovik/social_send_announcement", r -> sync(() -> {
			String group = r.param("to_groupid", "");
			if (!groups.containsKey(group) || !users.containsKey(r.param("from_userid", ""))) return Reply.text("no", "text/plain");
			Map<String, String> n = new LinkedHashMap<>();
			n.put("id", String.valueOf(notices.size() + 1));
			n.put("group_id", group);
			n.put("title", r.param("title", ""));
			n.put("msg", r.param("msg", ""));
			n.put("from_userid", r.param("from_userid", ""));
			n.put("time", now());
			for (String k : new String[] {"pro_num", "confirm_num", "con_num", "reply_num"}) n.put(k, "0");
			notices.add(n);
			// the group's members see the announcement as a notice message
			Map<String, String> msg = new LinkedHashMap<>();
			msg.put("id", String.valueOf(messages.size() + 1));
			msg.put("from_id", n.get("from_userid"));
			msg.put("from_name", name(users.get(n.get("from_userid"))));
			msg.put("to_id", group);
			msg.put("to_name", groups.get(group).get("group_name"));
			msg.put("group_id", group);
			msg.put("msg", n.get("title"));
			msg.put("msg_type", "文本");
			msg.put("is_noti", "1");
			msg.put("time", n.get("time"));
			messages.add(msg);
			return Reply.text("yes", "text/plain");
		}));
		s.route("/telnovik/social_fetch_all_announcement", r -> sync(() -> {
			String group = r.param("to_groupid", "");
			String since = r.param("time", "");
			List<Object> list = new ArrayList<>();
			for (Map<String, String> n : notices)
				if (n.get("group_id").equals(group) && n.get("time").compareTo(since) > 0) list.add(n);
			return entries(list);
		}));
		s.route("/telnovik/social_send_feedback", r -> sync(() -> {
			Map<String, String> n = notice(r.param("announcement_id", ""));
			String type = r.param("feedback_type", "");
			String counter = type.equals("1") ? "confirm_num" : type.equals("2") ? "pro_num" : type.equals("3") ? "con_num" : null;
			// each user gives feedback on an announcement once
			if (n == null || counter == null || !feedbacks.add(n.get("id") + "|" + r.param("from_id", "")))
				return Reply.text("no", "text/plain");
			n.put(counter, String.valueOf(Integer.parseInt(n.get(counter)) + 1));
			return Reply.text("yes", "text/plain");
		}));
		s.route("/telnovik/social_send_comment", r -> sync(() -> {
			Map<String, String> n = notice(r.param("announcement_id", ""));
			if (n == null || r.param("msg", "").isEmpty()) return Reply.text("no", "text/plain");
			Map<String, String> c = new LinkedHashMap<>();
			for (String k : new String[] {"from_id", "to_id", "msg", "is_private"}) c.put(k, r.param(k, ""));
			c.put("time", now());
			comments.computeIfAbsent(n.get("id"), k -> new ArrayList<>()).add(c);
			n.put("reply_num", String.valueOf(Integer.parseInt(n.get("reply_num")) + 1));
			return Reply.text("yes", "text/plain");
		}));
		s.route("/telnovik/social_fetch_all_comment", r -> sync(() -> {
			List<Object> list = new ArrayList<Object>(comments.getOrDefault(r.param("announcement_id", ""), new ArrayList<>()));
			return entries(list);
		}));
	}

	private interface Job {
		Reply run() throws IOException;
	}

	private synchronized Reply sync(Job job) throws IOException {
		return job.run();
	}

	private void befriend(String a, String b) {
		friendships.add(a + "|" + b);
		friendships.add(b + "|" + a);
	}

	private Map<String, String> byName(String name) {
		for (Map<String, String> u : users.values()) if (u.get("user_name").equals(name)) return u;
		return null;
	}

	private Map<String, String> notice(String id) {
		for (Map<String, String> n : notices) if (n.get("id").equals(id)) return n;
		return null;
	}

	private static String name(Map<String, String> u) {
		return u.get("realname").isEmpty() ? u.get("user_name") : u.get("realname");
	}

	private static Map<String, Object> profile(Map<String, String> u) {
		Map<String, Object> p = new LinkedHashMap<>();
		for (String k : PROFILE) p.put(k, u.get(k));
		return p;
	}

	private Map<String, Object> person(Map<String, String> u, boolean withGroups) {
		Map<String, Object> p = profile(u);
		p.put("user_id", u.get("user_id"));
		p.put("long", "");
		p.put("lat", "");
		p.put("update_time", "");
		p.put("position_string", "");
		if (withGroups) {
			List<String> tags = new ArrayList<>();
			for (Map.Entry<String, Map<String, String>> m : members.entrySet())
				if (m.getValue().containsKey(u.get("user_id"))) tags.add(m.getKey());
			p.put("group_tag", tags);
			p.put("token", "");
		}
		return p;
	}

	private static Reply entries(List<Object> list) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("entries", list);
		return Reply.json(reply);
	}

	private static Map<String, String> strings(JsonObject o) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			if (e.getValue().isJsonPrimitive()) m.put(e.getKey(), e.getValue().getAsString());
		return m;
	}

	/**
	 * A time to the millisecond, later than any given before: clients fetch what came after the
	 * newest time they have seen, so no two messages share one.
	 */
	private String now() {
		last = Math.max(System.currentTimeMillis(), last + 1);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(last));
	}
}
