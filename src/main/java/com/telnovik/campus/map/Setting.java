package com.telnovik.campus.map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单地对settings的封装
 */
public class Setting {
	protected static final String PREFS_NAME = "ngnmaps";	
	public SharedPreferences.Editor e;
	public SharedPreferences s;
	public Setting(Context context)
	{
		// The editor is created once here, so callers share it and
		// must commit or apply their own changes.
		s = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		e = s.edit();
	}
	
	
}
