/*
 * Stand-in routes of the school calendar: the term calendar as an image (a row a week, Monday
 * first; term days light, weekends grey, holidays red, their make-up working days orange) and the
 * holiday page, both drawn from stubs/data/xiaoli.json.
 */
package com.telnovik.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnovik.stubs.StubServer.Reply;

class CalendarStub {

	static final int CELL = 40;

	static void register(StubServer s) {
		s.route("/appserver/download_file/xiaoli.jpg", r -> new Reply(200, "image/jpeg", image(s.data("xiaoli.json").getAsJsonObject())));
		s.route("/appserver/get_holiday_info_html", r -> Reply.text(page(s.data("xiaoli.json").getAsJsonObject()), "text/html"));
	}

	private static boolean within(LocalDate day, JsonObject holiday) {
		return !day.isBefore(LocalDate.parse(holiday.get("from").getAsString()))
				&& !day.isAfter(LocalDate.parse(holiday.get("to").getAsString()));
	}

	/** The colour of a day: holiday, make-up working day, weekend or term day. */
	static Color colour(LocalDate day, JsonObject data) {
		for (JsonElement e : data.getAsJsonArray("holidays")) {
			JsonObject h = e.getAsJsonObject();
			if (within(day, h))
				return new Color(0xE53935);
			for (JsonElement w : h.getAsJsonArray("workdays"))
				if (day.equals(LocalDate.parse(w.getAsString())))
					return new Color(0xFB8C00);
		}
		return day.getDayOfWeek().getValue() >= 6 ? new Color(0xBDBDBD) : new Color(0xE8F5E9);
	}

	static byte[] image(JsonObject data) throws IOException {
		JsonObject term = data.getAsJsonObject("term");
		LocalDate start = LocalDate.parse(term.get("start").getAsString()).with(DayOfWeek.MONDAY);
		int weeks = term.get("weeks").getAsInt();
		BufferedImage img = new BufferedImage(7 * CELL + 2, weeks * CELL + 2, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		for (int d = 0; d < weeks * 7; d++) {
			g.setColor(colour(start.plusDays(d), data));
			g.fillRect(2 + d % 7 * CELL, 2 + d / 7 * CELL, CELL - 2, CELL - 2);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static String page(JsonObject data) {
		StringBuilder html = new StringBuilder("<html><body><h3>")
				.append(data.getAsJsonObject("term").get("name").getAsString()).append("</h3><table>");
		for (JsonElement e : data.getAsJsonArray("holidays")) {
			JsonObject h = e.getAsJsonObject();
			LocalDate from = LocalDate.parse(h.get("from").getAsString()), to = LocalDate.parse(h.get("to").getAsString());
			html.append("<tr><td>").append(h.get("name").getAsString()).append("</td><td>").append(from).append(" – ").append(to)
					.append(" (").append(to.toEpochDay() - from.toEpochDay() + 1).append(" days)</td><td>");
			for (JsonElement w : h.getAsJsonArray("workdays"))
				html.append("work on ").append(w.getAsString()).append(' ');
			html.append("</td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}
}
