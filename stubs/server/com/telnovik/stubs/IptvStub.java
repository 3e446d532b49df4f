/*
 * Stand-in route of the campus TV list: the sections and their channels from
 * stubs/data/iptv.json, each channel marked as a favourite of the user whose MD5 the token
 * carries, with a picture (a plain colour of its section) served here. The play address is handed
 * to the device's player; no video is served.
 */
package com.telnovik.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

class IptvStub {

	static void register(StubServer s, int port) throws IOException {
		final String base = "http://127.0.0.1:" + port;
		JsonObject data = s.data("iptv.json").getAsJsonObject();
		for (JsonElement sec : data.getAsJsonArray("sections")) {
			final byte[] picture = picture(Integer.parseInt(sec.getAsJsonObject().get("colour").getAsString(), 16));
			for (JsonElement ch : sec.getAsJsonObject().getAsJsonArray("channels"))
				s.route("/iptv/img/" + ch.getAsJsonObject().get("id").getAsString() + ".png", r -> new Reply(200, "image/png", picture));
		}
		s.route("/telnovik/getIptvList", r -> {
			Set<String> favorites = new HashSet<String>();
			for (JsonElement u : data.getAsJsonArray("users"))
				if (StubServer.md5(u.getAsJsonObject().get("username").getAsString()).equalsIgnoreCase(r.param("token", "")))
					for (JsonElement f : u.getAsJsonObject().getAsJsonArray("favorites"))
						favorites.add(f.getAsString());
			List<Object> secList = new ArrayList<Object>();
			for (JsonElement e : data.getAsJsonArray("sections")) {
				JsonObject sec = e.getAsJsonObject();
				List<Object> channels = new ArrayList<Object>();
				for (JsonElement c : sec.getAsJsonArray("channels")) {
					JsonObject ch = c.getAsJsonObject();
					String id = ch.get("id").getAsString();
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("id", id);
					m.put("name", ch.get("name").getAsString());
					m.put("count", ch.get("count").getAsString());
					m.put("img", base + "/iptv/img/" + id + ".png");
					m.put("url", base + "/iptv/live/" + ch.get("sid").getAsString() + ".m3u8");
					m.put("sid", ch.get("sid").getAsString());
					m.put("favorite", favorites.contains(id) ? "1" : "0");
					channels.add(m);
				}
				Map<String, Object> out = new LinkedHashMap<String, Object>();
				out.put("id", sec.get("id").getAsString());
				out.put("name", sec.get("name").getAsString());
				out.put("channelList", channels);
				secList.add(out);
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("secList", secList);
			return Reply.json(reply);
		});
	}

	private static byte[] picture(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, new Color(rgb).getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
