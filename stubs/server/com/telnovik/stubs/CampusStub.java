/*
 * Stand-in for the campus navigator's servers (place search at /search/, the campus database at
 * /db/ and the campus social site at /sns/): answers from the campus places of
 * stubs/data/campus_places.json, their Wi-Fi access points and their daily events, and from what it
 * is sent. Routes are straight lines between the two points, bus lines run through the places whose
 * names hold the line's name.
 */
package com.telnovik.stubs;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CampusStub {
	private final JsonArray places, mtypes, aps, events;

	private CampusStub(StubServer s) throws IOException {
		JsonObject d = s.data("campus_places.json").getAsJsonObject();
		places = d.getAsJsonArray("places");
		mtypes = d.getAsJsonArray("mtypes");
		aps = d.getAsJsonArray("aps");
		events = d.getAsJsonArray("events");
		// each service is sent with its place's id, which its page's parameters name
		for (JsonElement p : places)
			for (JsonElement v : p.getAsJsonObject().getAsJsonArray("services"))
				v.getAsJsonObject().add("poiid", p.getAsJsonObject().get("poiid"));
	}

	public static void register(StubServer s) throws IOException {
		CampusStub c = new CampusStub(s);
		s.route("/search/localsearch", r -> c.pois(r, null));
		s.route("/search/aroundsearch", c::around);
		s.route("/search/busstopsearch", r -> c.pois(r, r.param("busStop", "")));
		s.route("/search/bussearch", c::bus);
		s.route("/search/routesearch", c::drive);
		s.route("/search/buslinesearch", c::busLine);
		s.route("/db", c::db);
		s.route("/sns", c::db);
		for (JsonElement p : c.places)
			for (JsonElement v : p.getAsJsonObject().getAsJsonArray("services")) {
				JsonObject d = v.getAsJsonObject().getAsJsonObject("data");
				if (d.has("url"))
					s.route(d.get("url").getAsString().replace("SRV_PATH", "/db/service"), c::servicePage);
			}
	}

	private static double num(StubServer.Request r, String k) {
		return Double.parseDouble(r.param(k, "0"));
	}

	private List<JsonObject> matching(String keyword) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		String k = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
		for (JsonElement e : places) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("name").getAsString().toLowerCase(Locale.ROOT).contains(k)
					|| p.get("tname").getAsString().toLowerCase(Locale.ROOT).contains(k))
				l.add(p);
		}
		return l;
	}

	private static JsonObject poi(JsonObject p) {
		JsonObject o = new JsonObject();
		for (String k : new String[] { "name", "x", "y", "tid", "tname" })
			o.addProperty(k, p.get(k).getAsString());
		o.addProperty("address", p.get("intro").getAsString());
		return o;
	}

	/** One page ("number" a page) of the places whose name or type holds the keyword. */
	private StubServer.Reply pois(StubServer.Request r, String keyword) {
		List<JsonObject> l = matching(keyword != null ? keyword : r.param("keyword", ""));
		int number = Math.max(1, Integer.parseInt(r.param("number", "8")));
		int page = Math.max(1, Integer.parseInt(r.param("page", "1")));
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * number; i < Math.min(l.size(), page * number); i++)
			list.add(poi(l.get(i)));
		JsonObject o = new JsonObject();
		o.addProperty("count", list.size());
		o.addProperty("total", l.size());
		o.add("poilist", list);
		return StubServer.Reply.json(o);
	}

	private static double metres(double x1, double y1, double x2, double y2) {
		double dx = (x2 - x1) * 111320 * Math.cos(Math.toRadians((y1 + y2) / 2)), dy = (y2 - y1) * 110540;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Places holding the keyword within 1.5 km of the centre (x, y or a named place). */
	private StubServer.Reply around(StubServer.Request r) {
		double cx, cy;
		if (r.params.containsKey("x")) {
			cx = num(r, "x");
			cy = num(r, "y");
		} else {
			List<JsonObject> c = matching(r.param("center", ""));
			if (c.isEmpty())
				return StubServer.Reply.json(count(0));
			cx = c.get(0).get("x").getAsDouble();
			cy = c.get(0).get("y").getAsDouble();
		}
		JsonArray list = new JsonArray();
		for (JsonObject p : matching(r.param("keyword", "")))
			if (metres(cx, cy, p.get("x").getAsDouble(), p.get("y").getAsDouble()) < 1500)
				list.add(poi(p));
		JsonObject o = count(list.size());
		o.add("poilist", list);
		JsonObject cen = new JsonObject();
		cen.addProperty("x", String.valueOf(cx));
		cen.addProperty("y", String.valueOf(cy));
		o.add("cenpoi", cen);
		return StubServer.Reply.json(o);
	}

	private static JsonObject count(int n) {
		JsonObject o = new JsonObject();
		o.addProperty("count", n);
		return o;
	}

	private static String bounds(double x1, double y1, double x2, double y2) {
		return Math.min(x1, x2) + ";" + Math.min(y1, y2) + ";" + Math.max(x1, x2) + ";" + Math.max(y1, y2);
	}

	/** A drive route: two legs, first along the longitude, then along the latitude. */
	private StubServer.Reply drive(StubServer.Request r) {
		double x1 = num(r, "x1"), y1 = num(r, "y1"), x2 = num(r, "x2"), y2 = num(r, "y2");
		String a = x1 + "," + y1, m = x2 + "," + y1, b = x2 + "," + y2;
		JsonArray segs = new JsonArray();
		segs.add(seg(a + "," + m, "Go " + Math.round(metres(x1, y1, x2, y1)) + " m " + (x2 > x1 ? "east" : "west")));
		segs.add(seg(m + "," + b, "Go " + Math.round(metres(x2, y1, x2, y2)) + " m " + (y2 > y1 ? "north" : "south")));
		JsonObject o = count(segs.size());
		o.add("segmengList", segs);
		o.addProperty("coors", a + "," + m + "," + b);
		o.addProperty("bounds", bounds(x1, y1, x2, y2));
		return StubServer.Reply.json(o);
	}

	private static JsonObject seg(String coor, String text) {
		JsonObject s = new JsonObject();
		s.addProperty("coor", coor);
		s.addProperty("textInfo", text);
		return s;
	}

	/** A bus route: the campus shuttle between the places nearest to the two points. */
	private StubServer.Reply bus(StubServer.Request r) {
		double x1 = num(r, "x1"), y1 = num(r, "y1"), x2 = num(r, "x2"), y2 = num(r, "y2");
		JsonObject from = nearest(x1, y1), to = nearest(x2, y2);
		if (from == to)
			return StubServer.Reply.json(count(0));
		JsonObject s = new JsonObject();
		s.addProperty("coordinateList", from.get("x") + "," + from.get("y") + "," + to.get("x") + "," + to.get("y"));
		s.addProperty("footLength", Math.round(metres(x1, y1, from.get("x").getAsDouble(), from.get("y").getAsDouble())));
		s.addProperty("startName", from.get("name").getAsString());
		s.addProperty("endName", to.get("name").getAsString());
		s.addProperty("busName", "Campus shuttle");
		s.addProperty("passDepotCount", 0);
		JsonArray segs = new JsonArray();
		segs.add(s);
		JsonObject o = count(1);
		o.add("segmentList", segs);
		o.addProperty("bounds", bounds(x1, y1, x2, y2));
		return StubServer.Reply.json(o);
	}

	private JsonObject nearest(double x, double y) {
		JsonObject best = null;
		double d = Double.MAX_VALUE;
		for (JsonElement e : places) {
			JsonObject p = e.getAsJsonObject();
			double m = metres(x, y, p.get("x").getAsDouble(), p.get("y").getAsDouble());
			if (m < d) {
				d = m;
				best = p;
			}
		}
		return best;
	}

	/** The shuttle line "busName" stops at every place, west to east; other names have no line. */
	private StubServer.Reply busLine(StubServer.Request r) {
		if (!"campus shuttle".contains(r.param("busName", "-").toLowerCase(Locale.ROOT).trim()))
			return StubServer.Reply.json(count(0));
		List<JsonObject> l = matching("");
		l.sort((a, b) -> Double.compare(a.get("x").getAsDouble(), b.get("x").getAsDouble()));
		JsonArray st = new JsonArray();
		StringBuilder xys = new StringBuilder();
		for (JsonObject p : l) {
			JsonObject s = new JsonObject();
			s.addProperty("name", p.get("name").getAsString());
			s.addProperty("xy_coords", p.get("x") + ";" + p.get("y"));
			st.add(s);
			xys.append(xys.length() > 0 ? "," : "").append(p.get("x")).append(',').append(p.get("y"));
		}
		JsonObject o = count(1);
		o.addProperty("name", "Campus shuttle");
		o.addProperty("xys", xys.toString());
		o.add("stationdes", st);
		return StubServer.Reply.json(o);
	}

	private JsonObject byId(int id) {
		for (JsonElement e : places)
			if (e.getAsJsonObject().get("poiid").getAsInt() == id)
				return e.getAsJsonObject();
		return null;
	}

	/** A service's page (SRV_PATH/...): the service of the place "poiid" at this path, with its intro. */
	private StubServer.Reply servicePage(StubServer.Request r) {
		JsonObject p = byId(Integer.parseInt(r.param("poiid", "0")));
		if (p != null)
			for (JsonElement v : p.getAsJsonArray("services")) {
				JsonObject d = v.getAsJsonObject().getAsJsonObject("data");
				if (d.has("url") && r.path.endsWith(d.get("url").getAsString().replace("SRV_PATH", "")))
					return StubServer.Reply.text("<html><body><h1>" + v.getAsJsonObject().get("name").getAsString() + "</h1><p>"
							+ p.get("name").getAsString() + ": " + d.get("intro").getAsString() + "</p></body></html>", "text/html");
			}
		return StubServer.Reply.status(404, "no such service here");
	}

	/** The first of the daily events (at HH:mm, local time) still to come, named with its place. */
	private JsonObject nextEvent() {
		JsonObject next = new JsonObject();
		LocalDateTime now = LocalDateTime.now();
		for (JsonElement e : events) {
			JsonObject ev = e.getAsJsonObject();
			LocalDateTime at = now.toLocalDate().atTime(LocalTime.parse(ev.get("at").getAsString()));
			long time = (at.isAfter(now) ? at : at.plusDays(1)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			if (next.has("time") && next.get("time").getAsLong() <= time)
				continue;
			next.addProperty("name", ev.get("name").getAsString() + ", " + byId(ev.get("poiid").getAsInt()).get("name").getAsString());
			next.addProperty("time", time);
		}
		return next;
	}

	/** The numeric requests of the campus database. */
	private StubServer.Reply db(StubServer.Request r) {
		JsonObject o = new JsonObject();
		o.addProperty("status", 0);
		switch (r.param("type", "")) {
		case "102003": { // geocode: the campus's city for a point inside its box
			double x = num(r, "x"), y = num(r, "y");
			if (x > 116.30 && x < 116.35 && y > 39.99 && y < 40.02)
				o.addProperty("locality", "北京");
			break;
		}
		case "103003": // a position report: answered with the next event to come
			o.add("nexttime", nextEvent());
			break;
		case "103014": // places, of a type (ctype, 0 = all) and keyword, inside the box x1,y1-x2,y2
		case "103016": { // services of the same places
			boolean services = r.param("type", "").equals("103016");
			int ctype = Integer.parseInt(r.param("ctype", "0"));
			double x1 = num(r, "x1"), y1 = num(r, "y1"), x2 = num(r, "x2"), y2 = num(r, "y2");
			JsonArray items = new JsonArray();
			for (JsonObject p : matching(r.param("keyword", ""))) {
				double x = p.get("x").getAsDouble(), y = p.get("y").getAsDouble();
				if (x < Math.min(x1, x2) || x > Math.max(x1, x2) || y < Math.min(y1, y2) || y > Math.max(y1, y2))
					continue;
				if (!services && (ctype == 0 || p.get("tid").getAsInt() == ctype))
					items.add(p);
				if (services)
					for (JsonElement s : p.getAsJsonArray("services"))
						if (ctype == 0 || s.getAsJsonObject().get("tid").getAsInt() == ctype) {
							JsonObject c = s.getAsJsonObject().deepCopy();
							c.addProperty("x", p.get("x").getAsString());
							c.addProperty("y", p.get("y").getAsString());
							items.add(c);
						}
			}
			int number = Math.max(1, Integer.parseInt(r.param("number", "10")));
			int page = Math.max(1, Integer.parseInt(r.param("page", "1")));
			JsonArray shown = new JsonArray();
			for (int i = (page - 1) * number; i < Math.min(items.size(), page * number); i++)
				shown.add(items.get(i));
			o.addProperty("count", shown.size());
			o.addProperty("total", items.size());
			o.add("items", shown);
			break;
		}
		case "106002": { // the place types, in their groups, of the places held
			JsonArray types = new JsonArray();
			List<Integer> seen = new ArrayList<Integer>();
			for (JsonElement e : places) {
				JsonObject p = e.getAsJsonObject(), t = new JsonObject();
				if (seen.contains(p.get("tid").getAsInt()))
					continue;
				seen.add(p.get("tid").getAsInt());
				t.add("mtypeid", p.get("mtypeid"));
				t.add("poitypeid", p.get("tid"));
				t.add("tname", p.get("tname"));
				types.add(t);
			}
			o.addProperty("mtotal", mtypes.size());
			o.add("mtypes", mtypes);
			o.addProperty("total", types.size());
			o.add("items", types);
			break;
		}
		case "103015": { // one place with its services
			JsonObject p = byId(Integer.parseInt(r.param("poiid", "0")));
			if (p == null) {
				o.addProperty("status", 1);
				break;
			}
			o.addProperty("count", 1);
			o.add("item", p);
			o.add("services", p.get("services"));
			break;
		}
		case "103017": { // Wi-Fi location: the place and floor of the access point the device names
			o.addProperty("time", 0); // not found
			for (JsonElement e : aps) {
				JsonObject ap = e.getAsJsonObject(), p = byId(ap.get("poiid").getAsInt());
				if (!ap.get("bssid").getAsString().equalsIgnoreCase(r.param("bssid", "")))
					continue;
				o.addProperty("time", System.currentTimeMillis());
				o.addProperty("x", p.get("x").getAsDouble());
				o.addProperty("y", p.get("y").getAsDouble());
				o.addProperty("poi", p.get("name").getAsString());
				o.addProperty("poif", ap.get("floor").getAsString());
			}
			break;
		}
		default:
			o.addProperty("error", "unknown request type " + r.param("type", ""));
		}
		return StubServer.Reply.json(o);
	}
}
