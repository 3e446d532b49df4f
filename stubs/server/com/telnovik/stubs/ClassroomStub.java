/*
 * Stand-in routes of the classroom service: the recommended-building list (computers in use now
 * and busy rate, least busy first), a building's per-minute online history of a day (today's up
 * to the current minute), a building's classroom schedule for a date, and the humanities-library
 * page. All from stubs/data/classroom.json.
 */
package com.telnovik.stubs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

class ClassroomStub {

	/** A past day's history runs until this minute of the day (22:30). */
	static final int DAY_END_MINUTE = 22 * 60 + 30;

	static void register(final StubServer s) {
		s.route("/app/getTopBuildingList/", r -> {
			Calendar now = Calendar.getInstance();
			int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement e : data(s).getAsJsonArray("buildings")) {
				JsonObject b = e.getAsJsonObject();
				int num = (int) Math.round(inUse(b, minute));
				JsonObject o = new JsonObject();
				o.addProperty("num", Integer.toString(num));
				o.addProperty("name", b.get("code").getAsString());
				o.addProperty("busyrate", Math.round(100.0 * num / b.get("seats").getAsInt()) + "%");
				list.add(o);
			}
			list.sort((a, b) -> Integer.compare(rate(a), rate(b)));
			JsonObject reply = new JsonObject();
			reply.addProperty("entry_num", list.size());
			for (int i = 0; i < list.size(); i++)
				reply.add(Integer.toString(i + 1), list.get(i));
			return Reply.json(reply);
		});
		s.route("/app/getBuildingOnlineHist/", r -> {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date begin;
			try {
				begin = f.parse(r.param("timeStamp", ""));
			} catch (ParseException e) {
				return Reply.status(400, "bad timeStamp");
			}
			Calendar c = Calendar.getInstance();
			c.setTime(begin);
			int from = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			JsonObject b = building(s, r.param("buildingName", ""));
			Calendar now = Calendar.getInstance();
			int end = c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
					? Math.min(DAY_END_MINUTE, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) : DAY_END_MINUTE;
			JsonArray values = new JsonArray();
			for (int m = from; b != null && m <= end; m++)
				values.add(Math.max(0, Math.round(inUse(b, m)) + noise(b, m)));
			c.add(Calendar.MINUTE, Math.max(0, values.size() - 1));
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("dataNum", values.size());
			reply.put("dataList", values);
			reply.put("beginTimestamp", f.format(begin));
			reply.put("endTimestamp", f.format(c.getTime()));
			return Reply.json(reply);
		});
		s.route("/app/getClassRoomResource/", r -> {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			String date = r.param("date", "");
			Calendar c = Calendar.getInstance();
			try {
				c.setTime(f.parse(date));
			} catch (ParseException e) {
				return Reply.status(400, "bad date");
			}
			// week[0] is Monday
			int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			String building = r.param("building_name", "");
			JsonObject bookings = data(s).getAsJsonObject("bookings").getAsJsonObject(building);
			JsonArray booked = bookings == null ? null : bookings.getAsJsonArray(date);
			JsonArray rooms = data(s).getAsJsonObject("rooms").getAsJsonArray(building);
			JsonArray entries = new JsonArray();
			for (int i = 0; rooms != null && i < rooms.size(); i++) {
				JsonObject room = rooms.get(i).getAsJsonObject();
				String name = room.get("name").getAsString();
				char[] day = room.getAsJsonArray("week").get(weekday).getAsString().toCharArray();
				for (int k = 0; booked != null && k < booked.size(); k++) {
					JsonArray b = booked.get(k).getAsJsonArray();
					if (b.get(0).getAsString().equals(name) && day[b.get(1).getAsInt() - 1] == '0')
						day[b.get(1).getAsInt() - 1] = '2';
				}
				JsonArray entry = new JsonArray();
				entry.add(name);
				entry.add(room.get("capacity").getAsString());
				entry.add(new String(day));
				entries.add(entry);
			}
			JsonObject reply = new JsonObject();
			reply.add("entries", entries);
			return Reply.json(reply);
		});
		s.route("/telnovik/get_library_info_html/", r -> {
			JsonObject lib = data(s).getAsJsonObject("library");
			Calendar now = Calendar.getInstance();
			JsonObject b = building(s, lib.get("building").getAsString());
			int inUse = (int) Math.round(inUse(b, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)));
			StringBuilder html = new StringBuilder("<html><body><h2>").append(lib.get("name").getAsString())
					.append("</h2><table>");
			for (JsonElement e : lib.getAsJsonArray("hours")) {
				JsonArray h = e.getAsJsonArray();
				html.append("<tr><td>").append(h.get(0).getAsString()).append("</td><td>")
						.append(h.get(1).getAsString()).append(" - ").append(h.get(2).getAsString()).append("</td></tr>");
			}
			html.append("</table><p>Computers in use: ").append(inUse).append(" / ")
					.append(b.get("seats").getAsInt()).append("</p></body></html>");
			return Reply.text(html.toString(), "text/html");
		});
	}

	private static JsonObject data(StubServer s) throws java.io.IOException {
		return s.data("classroom.json").getAsJsonObject();
	}

	private static JsonObject building(StubServer s, String code) throws java.io.IOException {
		for (JsonElement e : data(s).getAsJsonArray("buildings"))
			if (e.getAsJsonObject().get("code").getAsString().equals(code))
				return e.getAsJsonObject();
		return null;
	}

	/** Computers in use at a minute of the day, between the hourly counts the data holds. */
	static double inUse(JsonObject building, int minute) {
		JsonArray hours = building.getAsJsonArray("in_use");
		int h = Math.min(minute / 60, 23);
		double a = hours.get(h).getAsDouble(), b = hours.get(Math.min(h + 1, 23)).getAsDouble();
		return a + (b - a) * (minute % 60) / 60.0;
	}

	/** The minute-to-minute change of an online count, from -3 to 3, the same on every call. */
	static int noise(JsonObject building, int minute) {
		int h = (building.get("code").getAsString().hashCode() * 31 + minute) * 0x9E3779B1;
		return ((h >>> 16) % 7) - 3;
	}

	private static int rate(JsonObject o) {
		String r = o.get("busyrate").getAsString();
		return Integer.parseInt(r.substring(0, r.length() - 1));
	}
}
