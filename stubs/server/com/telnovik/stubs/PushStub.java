/*
 * Stand-in for the push content servers: shows (with the id cursor and the price/status
 * filters) and their poster images, news by type (with the last-id cursor), the push
 * subscription, push mail for a user (with the mail-id cursor), the push-mail registration of a
 * device's push token (the account checked; res_code "0", or "1" for a wrong account) and the web
 * mail sign-in. Data: stubs/data/push_shows.json, push_news.json, push_mail.json.
 */
package com.telnovik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class PushStub {
	static final int PAGE = 10;

	/** The subscription last posted for each push token. */
	static final Map<String, String> SUBSCRIPTIONS = new ConcurrentHashMap<String, String>();

	/** The push token registered for each push-mail user. */
	static final Map<String, String> MAIL_TOKENS = new ConcurrentHashMap<String, String>();

	static void register(StubServer s) throws IOException {
		JsonArray shows = s.data("push_shows.json").getAsJsonArray();
		JsonObject news = s.data("push_news.json").getAsJsonObject();
		JsonObject mail = s.data("push_mail.json").getAsJsonObject();

		s.route("/telnovik/getShows", r -> {
			List<JsonArray> page = new ArrayList<JsonArray>();
			for (JsonElement e : shows) {
				JsonObject show = e.getAsJsonObject();
				if (page.size() == PAGE) break;
				if (r.params.containsKey("id") && id(show) >= Long.parseLong(r.param("id", "0"))) continue;
				if (r.params.containsKey("price") && !r.param("price", "").equals(str(show, "price"))) continue;
				if (r.params.containsKey("status") && !r.param("status", "").equals(str(show, "status"))) continue;
				page.add(row(show, "id", "date", "place", "title", "price", "status", "url", "image"));
			}
			for (JsonArray row : page)
				row.set(7, new com.google.gson.JsonPrimitive("/upload_files/image/" + row.get(7).getAsString()));
			return entries(page);
		});
		for (JsonElement e : shows) {
			final String image = str(e.getAsJsonObject(), "image");
			final long id = id(e.getAsJsonObject());
			s.route("/upload_files/image/" + image, r -> new Reply(200, "image/png", poster(id)));
		}

		s.route("/telnovik/getNews", r -> {
			JsonElement items = news.get(r.param("news_type", ""));
			List<JsonArray> page = new ArrayList<JsonArray>();
			if (items != null) {
				for (JsonElement e : items.getAsJsonArray()) {
					JsonObject item = e.getAsJsonObject();
					if (page.size() == PAGE) break;
					if (r.params.containsKey("guid") && id(item) >= Long.parseLong(r.param("guid", "0"))) continue;
					page.add(row(item, "title", "date", "url", "author", "id", "content", "abstract"));
				}
			}
			return entries(page);
		});

		s.route("/telnovik/postAndroidPushInfo", r -> {
			String token = r.param("token", "");
			if (token.isEmpty()) return Reply.status(400, "no token");
			SUBSCRIPTIONS.put(token, r.param("info", ""));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("token", token);
			reply.put("info", r.param("info", ""));
			return Reply.json(reply);
		});

		s.route("/app/push_mail/get_mail", r -> {
			JsonObject user = mail.getAsJsonObject(r.param("user_name", ""));
			JsonArray page = new JsonArray();
			if (user != null) {
				long before = Long.parseLong(r.param("mail_id", "-1"));
				int count = Integer.parseInt(r.param("count", "10"));
				for (JsonElement e : user.getAsJsonArray("mails")) {
					if (page.size() == count) break;
					if (before >= 0 && Long.parseLong(str(e.getAsJsonObject(), "mail_id")) >= before) continue;
					page.add(e);
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("entries", page);
			return Reply.text(reply.toString(), "application/json");
		});

		s.route("/telnovik/push_mail/reg_usr/", r -> {
			JsonObject user = mail.getAsJsonObject(r.param("user_name", ""));
			String token = r.param("token", "");
			boolean ok = user != null && str(user, "password").equals(r.param("pass_word", "")) && !token.isEmpty();
			if (ok)
				MAIL_TOKENS.put(r.param("user_name", ""), token);
			return Reply.json(java.util.Collections.singletonMap("res_code", ok ? "0" : "1"));
		});
		s.route("/stub/push_mail/tokens", r -> Reply.json(MAIL_TOKENS));

		s.route("/mail/login", r -> {
			JsonObject user = mail.getAsJsonObject(r.param("uid", ""));
			if (user == null || !str(user, "password").equals(r.param("password", "")))
				return new Reply(403, "text/html; charset=utf-8",
						"<html><body>Wrong user name or password</body></html>".getBytes("UTF-8"));
			StringBuilder html = new StringBuilder("<html><body><h3>Inbox of ").append(r.param("uid", "")).append("</h3><ul>");
			for (JsonElement e : user.getAsJsonArray("mails"))
				html.append("<li>").append(str(e.getAsJsonObject(), "subject")).append(" - ")
						.append(str(e.getAsJsonObject(), "mail_from")).append("</li>");
			return Reply.text(html.append("</ul></body></html>").toString(), "text/html");
		});
	}

	static String str(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : "";
	}

	static long id(JsonObject o) {
		return Long.parseLong(str(o, o.has("id") ? "id" : "mail_id"));
	}

	static JsonArray row(JsonObject o, String... keys) {
		JsonArray row = new JsonArray();
		for (String k : keys) row.add(str(o, k));
		return row;
	}

	static Reply entries(List<JsonArray> page) {
		JsonObject reply = new JsonObject();
		reply.addProperty("entry_num", String.valueOf(page.size()));
		JsonArray entries = new JsonArray();
		for (JsonArray row : page) entries.add(row);
		reply.add("entries", entries);
		return Reply.text(reply.toString(), "application/json");
	}

	/** A one-colour poster whose colour follows the show's id. */
	static byte[] poster(long id) throws IOException {
		BufferedImage img = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((id * 37 % 360) / 360f, 0.6f, 0.85f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
