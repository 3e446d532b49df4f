package com.telnovik;

import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Sets the local time that the app reads (Calendar.getInstance(), SimpleDateFormat, new Date() in
 * the default time zone). These read the JVM's own clock, which Robolectric's SystemClock does not
 * reach, so the default time zone becomes one whose offset puts this instant at the given weekday
 * and time; close() gives the machine's zone back. ShadowAlarmManager keeps the zone in force when
 * it loads and puts it back after every test, so it is loaded first, under the machine's zone.
 */
public final class WallClock implements AutoCloseable {

	private final TimeZone machine = TimeZone.getDefault();

	public WallClock(int dayOfWeek, int hour, int minute) {
		ShadowAlarmManager.reset();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long now = c.getTimeInMillis();
		c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		TimeZone.setDefault(new SimpleTimeZone((int) (c.getTimeInMillis() - now), "WallClock"));
	}

	/**
	 * Today's or the nearest day's hour:minute (the zone stays within 12 hours of UTC), in a zone
	 * named by its offset ("GMT+hh:mm:ss"), so that java.time reads the same local time as
	 * java.util.
	 */
	public WallClock(int hour, int minute) {
		ShadowAlarmManager.reset();
		long day = 24 * 60 * 60000L;
		long shift = Math.floorMod((hour * 60 + minute) * 60000L - System.currentTimeMillis(), day);
		if (shift > day / 2)
			shift -= day;
		// whole seconds, rounded up, so that the time starts at hour:minute:00
		int seconds = (int) Math.floorDiv(shift + 999, 1000);
		String id = seconds == 0 ? "GMT" : "GMT" + ZoneOffset.ofTotalSeconds(seconds).getId();
		TimeZone.setDefault(new SimpleTimeZone(seconds * 1000, id));
	}

	@Override
	public void close() {
		TimeZone.setDefault(machine);
	}
}
