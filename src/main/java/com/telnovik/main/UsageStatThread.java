package com.telnovik.main;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

/**
 * The usage statistics: setUsageStat counts a use of a function into the "usage_stat"
 * preferences, per day, the way BootActivity counts the starts; the thread uploads the
 * counts of the days before today (UsageStatThread_add_fan).
 */
public class UsageStatThread extends UsageStatThread_add_fan {

	/** Names of the counters that setUsageStat has written, uploaded beside the fixed ones. */
	static final String STAT_KEYS = "stat_keys";

	public UsageStatThread(Context theContext) {
		super(theContext);
	}

	public static synchronized void setUsageStat(Context context, String key, String value, String extra) {
		SharedPreferences usageStatSp = context.getSharedPreferences("usage_stat", Context.MODE_PRIVATE);
		Time t = new Time();
		t.setToNow();
		String today = t.format3339(true);
		SharedPreferences.Editor sharedPrefEditor = usageStatSp.edit();
		if (!today.equals(usageStatSp.getString("today", ""))) {
			sharedPrefEditor.putString("today", today);
			sharedPrefEditor.putString("day_index", usageStatSp.getString("day_index", "") + today + "|");
		}
		long count;
		try {
			count = Long.parseLong(value);
		} catch (NumberFormatException e) {
			count = 1;
		}
		String name = today + "." + key;
		sharedPrefEditor.putLong(name, usageStatSp.getLong(name, 0) + count);
		Set<String> keys = new HashSet<String>(usageStatSp.getStringSet(STAT_KEYS, new HashSet<String>()));
		keys.add(key);
		sharedPrefEditor.putStringSet(STAT_KEYS, keys);
		sharedPrefEditor.commit();
	}
}
