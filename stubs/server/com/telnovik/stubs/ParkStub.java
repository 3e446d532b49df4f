/*
 * Stand-in routes of the smart-parking server: the administrator login, the current spaces,
 * their history and the administrator's change of the space counts. Each change is kept as a
 * new history record.
 */
package com.telnovik.stubs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

class ParkStub {

	private final JsonObject data;
	private final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
	private int sTotal, xTotal;

	private ParkStub(JsonObject data) {
		this.data = data;
		JsonObject lot = data.getAsJsonObject("lot");
		sTotal = lot.get("sTotal").getAsInt();
		xTotal = lot.get("xTotal").getAsInt();
		for (JsonElement e : data.getAsJsonArray("history")) {
			JsonObject h = e.getAsJsonObject();
			record(h.get("rTime").getAsString(), h.get("sFree").getAsInt(), h.get("xFree").getAsInt());
		}
	}

	static void register(StubServer s) throws IOException {
		final ParkStub park = new ParkStub(s.data("smartpark.json").getAsJsonObject());
		s.route("/smart_park/login/", r -> Reply.json(error(park.isAdmin(r.param("userName", ""), r.param("passWord", "")))));
		s.route("/smart_park/get_current_park_info/", r -> {
			synchronized (park) {
				Map<String, Object> now = new LinkedHashMap<String, Object>(park.history.get(park.history.size() - 1));
				now.remove("id");
				now.put("zCheWei", String.valueOf(park.sTotal + park.xTotal));
				return Reply.json(now);
			}
		});
		s.route("/smart_park/get_park_history/", r -> {
			synchronized (park) {
				int from = Integer.parseInt(r.param("id", "-1"));
				int num = Integer.parseInt(r.param("num", "6"));
				int end = from < 0 ? park.history.size() : Math.min(from, park.history.size());
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("data", park.history.subList(Math.max(0, end - num), end));
				return Reply.json(reply);
			}
		});
		s.route("/smart_park/set_all_park_info/", r -> {
			synchronized (park) {
				boolean admin = false;
				for (JsonElement a : park.data.getAsJsonArray("admins"))
					admin |= a.getAsJsonObject().get("userName").getAsString().equals(r.param("userName", ""));
				try {
					int sFree = Integer.parseInt(r.param("sFree", "")), xFree = Integer.parseInt(r.param("xFree", ""));
					int sT = Integer.parseInt(r.param("sTotal", "")), xT = Integer.parseInt(r.param("xTotal", ""));
					if (!admin || sFree < 0 || xFree < 0 || sFree > sT || xFree > xT)
						return Reply.json(error(false));
					park.sTotal = sT;
					park.xTotal = xT;
					park.record(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), sFree, xFree);
					return Reply.json(error(true));
				} catch (NumberFormatException e) {
					return Reply.json(error(false));
				}
			}
		});
	}

	private boolean isAdmin(String user, String password) {
		for (JsonElement a : data.getAsJsonArray("admins")) {
			JsonObject o = a.getAsJsonObject();
			if (o.get("userName").getAsString().equals(user) && o.get("passWord").getAsString().equals(password))
				return true;
		}
		return false;
	}

	/** A record as the app reads it: totals and occupied spaces, as strings. */
	private void record(String time, int sFree, int xFree) {
		Map<String, Object> h = new LinkedHashMap<String, Object>();
		h.put("id", String.valueOf(history.size() + 1));
		h.put("rTime", time);
		h.put("sCheWei", String.valueOf(sTotal));
		h.put("xCheWei", String.valueOf(xTotal));
		h.put("sCheNum", String.valueOf(sTotal - sFree));
		h.put("xCheNum", String.valueOf(xTotal - xFree));
		history.add(h);
	}

	private static Map<String, Object> error(boolean ok) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("error", ok ? "0" : "1");
		return m;
	}
}
