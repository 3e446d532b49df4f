/*
 * Stand-in routes of the map screens: real-time campus bus positions (buses driven along the
 * route of maps_bus.json at a set speed by the clock), the air-quality sensors (index and level
 * worked out from their PM2.5), the per-access-point crowd counts and their history, the Wi-Fi
 * locating call (access point BSSID to place), and the campus map image drawn from the buildings.
 */
package com.telnovik.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

class MapStub {

	private static final double EARTH_M = 6371000;
	private static final int[] PM_BREAKS = { 0, 35, 75, 115, 150, 250, 350, 500 };
	private static final int[] AQI_BREAKS = { 0, 50, 100, 150, 200, 300, 400, 500 };

	static void register(final StubServer s) {
		s.route("/telnovik/get_real_time_bus", r -> Reply.json(buses(s.data("maps_bus.json").getAsJsonObject(),
				System.currentTimeMillis() / 1000.0)));
		s.route("/telnovik/get_pimi/", r -> {
			boolean withIndoor = "1".equals(r.param("is_user", "0"));
			String now = new SimpleDateFormat("HH:mm").format(new Date());
			List<Object> data = new ArrayList<Object>();
			for (JsonElement e : s.data("maps_airquality.json").getAsJsonObject().getAsJsonArray("sensors")) {
				JsonObject sensor = e.getAsJsonObject();
				if (sensor.get("indoor").getAsBoolean() && !withIndoor)
					continue;
				int score = aqi(sensor.get("pm2_5").getAsDouble());
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("score", String.valueOf(score));
				m.put("quality", score <= 50 ? "优" : score <= 100 ? "良" : score <= 150 ? "中" : "差");
				m.put("name", sensor.get("name").getAsString());
				m.put("time", now);
				m.put("lat", sensor.get("lat").getAsString());
				m.put("lng", sensor.get("lng").getAsString());
				data.add(m);
			}
			return Reply.json(one("data", data));
		});
		s.route("/hotmap/get_map_list/", r -> {
			JsonObject heat = s.data("maps_heatmap.json").getAsJsonObject();
			JsonArray snaps = heat.getAsJsonArray("snapshots");
			Map<String, Object> reply = snapshot(heat, snaps.get(snaps.size() - 1).getAsJsonObject());
			reply.put("error", "0");
			return Reply.json(reply);
		});
		s.route("/hotmap/get_map_list_history/", r -> {
			JsonObject heat = s.data("maps_heatmap.json").getAsJsonObject();
			JsonArray snaps = heat.getAsJsonArray("snapshots");
			List<Object> data = new ArrayList<Object>();
			for (int i = snaps.size() - 1; i >= 0; i--)
				data.add(snapshot(heat, snaps.get(i).getAsJsonObject()));
			return Reply.json(one("data", data));
		});
		s.route("/lbs/getStationLocationJSON/", r -> {
			String bssid = r.param("bssid", "");
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			Map<String, Object> building = new LinkedHashMap<String, Object>();
			reply.put("result", "0");
			reply.put("mac", r.param("mac", ""));
			reply.put("bssid", bssid);
			reply.put("lat", "");
			reply.put("lng", "");
			building.put("name", "");
			building.put("floor", "");
			for (JsonElement e : s.data("maps_wifi.json").getAsJsonObject().getAsJsonArray("stations")) {
				JsonObject st = e.getAsJsonObject();
				if (st.get("bssid").getAsString().equalsIgnoreCase(bssid)) {
					reply.put("result", "1");
					reply.put("lat", st.get("lat").getAsString());
					reply.put("lng", st.get("lng").getAsString());
					building.put("name", st.get("building").getAsString());
					building.put("floor", st.get("floor").getAsString());
				}
			}
			reply.put("building", building);
			return Reply.json(reply);
		});
		s.route("/telnovik/download_file/THU_map.jpg", r -> new Reply(200, "image/jpeg",
				campusMap(s.data("buildings.json").getAsJsonObject().getAsJsonArray("buildings"))));
	}

	/** Where each bus is on the looped route at the given second, with its heading; then the time. */
	static List<Object> buses(JsonObject bus, double seconds) {
		JsonArray route = bus.getAsJsonArray("route");
		double[] legs = new double[route.size()];
		double total = 0;
		for (int i = 0; i < route.size(); i++) {
			legs[i] = metres(point(route, i), point(route, (i + 1) % route.size()));
			total += legs[i];
		}
		List<Object> out = new ArrayList<Object>();
		for (JsonElement b : bus.getAsJsonArray("buses")) {
			double along = (b.getAsJsonObject().get("start_m").getAsDouble()
					+ seconds * bus.get("speed_m_per_s").getAsDouble()) % total;
			int i = 0;
			while (along > legs[i]) {
				along -= legs[i];
				i++;
			}
			double[] from = point(route, i), to = point(route, (i + 1) % route.size());
			double f = legs[i] == 0 ? 0 : along / legs[i];
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("Direction", String.valueOf(Math.round((Math.toDegrees(Math.atan2(
					(to[1] - from[1]) * Math.cos(Math.toRadians(from[0])), to[0] - from[0])) + 360) % 360)));
			m.put("Longitude", String.valueOf(from[1] + f * (to[1] - from[1])));
			m.put("Latitude", String.valueOf(from[0] + f * (to[0] - from[0])));
			out.add(m);
		}
		out.add(one("UpdateTime", new SimpleDateFormat("HH:mm:ss").format(new Date((long) (seconds * 1000)))));
		return out;
	}

	/** The air quality index of a PM2.5 concentration, linear between the breakpoints. */
	static int aqi(double pm) {
		for (int i = 1; i < PM_BREAKS.length; i++)
			if (pm <= PM_BREAKS[i])
				return (int) Math.round(AQI_BREAKS[i - 1] + (pm - PM_BREAKS[i - 1]) * (AQI_BREAKS[i] - AQI_BREAKS[i - 1])
						/ (PM_BREAKS[i] - PM_BREAKS[i - 1]));
		return 500;
	}

	private static Map<String, Object> snapshot(JsonObject heat, JsonObject snap) {
		JsonObject counts = snap.getAsJsonObject("counts");
		List<Object> data = new ArrayList<Object>();
		int num = 0;
		for (JsonElement e : heat.getAsJsonArray("aps")) {
			JsonObject ap = e.getAsJsonObject();
			String name = ap.get("name").getAsString();
			if (!counts.has(name))
				continue;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("name", name);
			m.put("value", counts.get(name).getAsInt());
			m.put("lat", ap.get("lat").getAsString());
			m.put("lng", ap.get("lng").getAsString());
			num += counts.get(name).getAsInt();
			data.add(m);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("time", snap.get("time").getAsString());
		out.put("num", String.valueOf(num));
		out.put("data", data);
		return out;
	}

	/** A plain campus map: each building a dark square on a green ground, north up. */
	private static byte[] campusMap(JsonArray buildings) throws IOException {
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (JsonElement e : buildings) {
			double lat = e.getAsJsonObject().get("lat").getAsDouble(), lng = e.getAsJsonObject().get("lng").getAsDouble();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			minLng = Math.min(minLng, lng);
			maxLng = Math.max(maxLng, lng);
		}
		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xC5E1A5));
		g.fillRect(0, 0, 800, 600);
		g.setColor(new Color(0x37474F));
		for (JsonElement e : buildings) {
			JsonObject b = e.getAsJsonObject();
			int x = 50 + (int) ((b.get("lng").getAsDouble() - minLng) / Math.max(1e-9, maxLng - minLng) * 700);
			int y = 550 - (int) ((b.get("lat").getAsDouble() - minLat) / Math.max(1e-9, maxLat - minLat) * 500);
			g.fillRect(x - 15, y - 15, 30, 30);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static double[] point(JsonArray route, int i) {
		JsonArray p = route.get(i).getAsJsonArray();
		return new double[] { p.get(0).getAsDouble(), p.get(1).getAsDouble() };
	}

	private static double metres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
		return EARTH_M * Math.sqrt(dLat * dLat + dLng * dLng);
	}

	private static Map<String, Object> one(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}
}
