/*
 * Works out when a class reminder should fire in a weekly timetable, and stores the reminder rows
 * in a local SQLite table. getNotifyInfo turns a ClassInfo into a ClassNotifyInfo, taking its week
 * range and odd/even flags from keywords in its message; add_data and read_data save and load
 * those rows. nextNotify turns the current time into a teaching week counted from first_day and a
 * weekday where Monday is 1. It then uses TransClassnumToTime and JudgeWeeks to return the seconds
 * until 15 minutes before the class's next valid occurrence, or -1 if there is none.
 */
package com.telnovik.curriculum;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnovik.IMcampus.DatabaseHelper;
import com.telnovik.push.logutil.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NotifyUtils {

	public static Map<Integer, PendingIntent> AlarmNotifyInfo = new TreeMap<Integer, PendingIntent>();

	/**
	 * This is the day counted as week 1 by GetCurWeeks and nextNotify. It is mutable static state,
	 * so changing it shifts every week number they compute.
	 */
	public static String first_day = "2016-02-22";

	// 计算两个日期之间的Weeks
	public static int dateIntervalformatWeeks(String firstday, String today) {
		// 设置时间格式
		String dateformat = "yyyy-MM-dd";
		DateFormat sdf = new SimpleDateFormat(dateformat);
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		try {
			c1.setTime(sdf.parse(firstday)); // 设置开始时间
			c2.setTime(sdf.parse(today)); // 设置结束时间
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Counts the days from firstday to today inclusive by moving c1 forward one day at a time,
		// so equal dates give 1.
		int watchDogTime = 0;
		while (!c1.after(c2)) {
			watchDogTime++;

			c1.add(Calendar.DATE, 1);
		}
		// Days 1–7 are week 1, days 8–14 are week 2, and so on: a gap of 7 days counts 8, and (8 -
		// 1) / 7 + 1 = 2. If today is before firstday the count is 0, and since integer division
		// rounds toward zero the result is still week 1.
		return (watchDogTime - 1) / 7 + 1;
	}

	// 将classNum->min占用的时间
	public static int TransClassnumToTime(int classNum) {
		// Returns the start of class slot classNum in minutes after midnight; for example slot 2
		// is 9 * 60 + 50 = 590, which is 09:50. Slots outside 1–6 give -1.
		int ans = -1;
		switch (classNum) {
		case 1:
			ans = 8 * 60;
			break;
		case 2:
			ans = (9 * 60) + 50;
			break;
		case 3:
			ans = 13 * 60 + 30;
			break;
		case 4:
			ans = 15 * 60 + 20;
			break;
		case 5:
			ans = 17 * 60 + 5;
			break;
		case 6:
			ans = 19 * 60 + 20;
			break;
		default:
			ans = -1;
			break;
		}
		return ans;

	}

	// start:1-16
	public static boolean JudgeWeeks(ClassNotifyInfo mclass, int weeks) {
		// Returns true only when weeks is inside [start, end] and the class runs in weeks of that
		// parity. For example, week 4 of a class with iseven = 0 is false even inside its range.
		if (weeks < mclass.getStart() || weeks > mclass.getEnd()) {
			return false;
		} else if ((weeks % 2 == 1 && mclass.getIsodd() == 1)
				|| (weeks % 2 == 0 && mclass.getIseven() == 1)) {
			return true;
		}

		return false;
	}

	public static int GetCurWeeks() {
		Calendar cal = Calendar.getInstance();
		int currWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DAY_OF_MONTH);

		// Months and days are not zero-padded here, and SimpleDateFormat still parses them against
		// the yyyy-MM-dd pattern.
		String today = year + "-" + month + "-" + date;
		int weeks = NotifyUtils.dateIntervalformatWeeks(NotifyUtils.first_day,
				today);

		return weeks;
	}

	/**
	 * Returns the seconds until 15 minutes before the class's next weekly slot, ignoring its week
	 * range and parity. Both times are counted from Monday 00:00. Example: Wednesday 10:00 is 2 *
	 * 86400 + 36000 = 208800, and a Wednesday slot-3 class is 172800 + 810 * 60 = 221400, so the
	 * result is 221400 - 208800 - 900 = 11700 s.
	 */
	public static int nextNotifyCareless(ClassNotifyInfo mclass) {
		int ans = 0;

		Calendar cal = Calendar.getInstance();
		int currWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (currWeek == 0) {
			currWeek = 7;
		}
		int min = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int ncurTime = (currWeek - 1) * 24 * 60 * 60 + hour * 60 * 60 + min
				* 60;

		int nclassTime = (mclass.getDay() - 1) * 24 * 60 * 60
				+ TransClassnumToTime(mclass.getClass_num()) * 60;
		Log.i("alarm time debug", ncurTime + " " + nclassTime + " " + currWeek
				+ " " + hour + " " + min);
		// A slot that has already started moves to the same slot next week. Inside the 15-minute
		// window before the slot, the result is held at 0.
		if (ncurTime >= nclassTime) {
			ans = 7 * 24 * 60 * 60 - ncurTime + nclassTime - 15 * 60;
		} else {
			ans = nclassTime - ncurTime - 15 * 60;
			if (ans < 0) {
				ans = 0;
			}

		}
		return ans;
	}

	public static int nextNotify(ClassNotifyInfo mclass) {
		int ans = -1;

		Calendar cal = Calendar.getInstance();
		int currWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (currWeek == 0) {
			currWeek = 7;
		}
		int min = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DAY_OF_MONTH);

		String today = year + "-" + month + "-" + date;
		int weeks = NotifyUtils.dateIntervalformatWeeks(NotifyUtils.first_day,
				today);
		// Unlike nextNotifyCareless, this method works in minutes and turns the result into
		// seconds at the end of each scheduling path (ans *= 60).
		if (weeks < mclass.getStart()) {

			// Before the class's first week, this adds the whole weeks strictly between now and
			// start, then the minutes to next Monday 00:00, then the class day and slot, minus 15.
			// For example, in week 1 with start 9 it adds 7 full weeks after the rest of week 1.
			ans = (mclass.getStart() - weeks - 1) * 7 * 24 * 60;
			ans += ((7 - currWeek) * 24 * 60 + (24 - hour - 1) * 60
					+ (60 - min) + (mclass.getDay() - 1) * 24 * 60 + TransClassnumToTime(mclass
					.getClass_num())) - 15;
			ans *= 60;

		} else if (weeks >= mclass.getStart() && weeks <= mclass.getEnd()) {

			// Returns -1 unless this week or next week runs the class.
			if (JudgeWeeks(mclass, weeks)||(JudgeWeeks(mclass, weeks+1))){
				if (JudgeWeeks(mclass, weeks)) {
					if (currWeek < mclass.getDay()) {
						ans = (mclass.getDay() - currWeek - 1) * 24 * 60
								+ (24 - hour - 1) * 60 + (60 - min)
								+ TransClassnumToTime(mclass
								.getClass_num())- 15;
					} else if (currWeek == mclass.getDay()) {
						// 今天的提醒时间已过，顺延到下一次
						if (hour * 60 + min + 15 > TransClassnumToTime(mclass
								.getClass_num())) {

							// calToCurweekLeft gives the minutes to next Monday 00:00, and
							// (getDay() - 1) * 1440 adds days on top of that, matching the
							// Monday-based scale in nextNotifyCareless.
							ans = calToCurweekLeft(currWeek, hour, min)+ (mclass.getDay() - 1) * 24 * 60 + TransClassnumToTime(mclass
									.getClass_num())- 15;
							// The target here lies in weeks + 1. If that week does not run the
							// class, for example for an odd-week-only class, 7 more days move the
							// target to weeks + 2.
							if (!JudgeWeeks(mclass, weeks + 1)) {
								ans += 7 * 24 * 60;
							}

						} else {
							// The reminder is still ahead today: this is the slot start minus (now
							// + 15) minutes. When the two are equal the result is 0, so the alarm
							// fires at once.
							ans = TransClassnumToTime(mclass.getClass_num())
									- (hour * 60 + min + 15);
						}
					} else {
						ans = calToCurweekLeft(currWeek, hour, min)+ (mclass.getDay() - 1) * 24 * 60 + TransClassnumToTime(mclass
								.getClass_num())- 15;
						if (!JudgeWeeks(mclass, weeks + 1)) {
							ans += 7 * 24 * 60;
						}
					}

				} else {
					ans = calToCurweekLeft(currWeek, hour, min)+ (mclass.getDay() - 1) * 24 * 60 + TransClassnumToTime(mclass
							.getClass_num())- 15;

				}
				ans *= 60;
				
			}
			else{
				ans = -1;
			}


		} else {
			ans = -1;
		}

		return ans;
	}

	/**
	 * Gives the minutes from now to next Monday 00:00, ignoring seconds. Sunday (7) at 23:30 gives
	 * 0 + 0 + 30 = 30, and Wednesday at 10:00 gives 4 * 1440 + 13 * 60 + 60 = 6600.
	 */
	private static int calToCurweekLeft(int currWeek, int hour, int min) {
		return ((7 - currWeek) * 24 * 60 + (24 - hour - 1) * 60 + (60 - min));
	}
	
	/**
	 * Copies the ClassInfo fields, then takes the week range and parity from the first keyword
	 * found in msg, checked in the order of the chain. A msg with no keyword gets weeks 1–16 with
	 * both parities. Any exception, such as a null msg reaching contains, makes the method return
	 * null.
	 */
	public static ClassNotifyInfo getNotifyInfo(ClassInfo entity) {
		ClassNotifyInfo cinfo = null;
		try {
			cinfo = new ClassNotifyInfo();

			cinfo.setSequence(entity.getSequece());
			cinfo.setDay(entity.getDay());
			cinfo.setClass_num(entity.getClassnum());
			cinfo.setLocation(entity.getLocation());
			cinfo.setMsg(entity.getMsg());
			cinfo.setTitle(entity.getTitle());

			String msgstr = entity.getMsg();
			// 后八周
			if (msgstr.contains("后八周")) {
				cinfo.setStart(9);
				cinfo.setEnd(16);
				cinfo.setIseven(1);
				cinfo.setIsodd(1);

			}
			// 前八周
			else if (msgstr.contains("前八周")) {
				cinfo.setStart(1);
				cinfo.setEnd(8);
				cinfo.setIseven(1);
				cinfo.setIsodd(1);
			}
			// 全周
			else if (msgstr.contains("全周")) {
				cinfo.setStart(1);
				cinfo.setEnd(16);
				cinfo.setIseven(1);
				cinfo.setIsodd(1);
			}
			// 双周
			else if (msgstr.contains("双周")) {
				cinfo.setStart(1);
				cinfo.setEnd(16);
				cinfo.setIseven(1);
				cinfo.setIsodd(0);
			}
			// 单周
			else if (msgstr.contains("单周")) {
				cinfo.setStart(1);
				cinfo.setEnd(16);
				cinfo.setIseven(0);
				cinfo.setIsodd(1);
			}
			// 前十二周
			else if (msgstr.contains("前十二周")) {
				cinfo.setStart(1);
				cinfo.setEnd(12);
				cinfo.setIseven(1);
				cinfo.setIsodd(1);
			}
			// 后十二周
			else if (msgstr.contains("后十二周")) {
				// This keyword covers the twelve weeks that end at week 16, so it starts at week
				// 5.
				cinfo.setStart(5);
				cinfo.setEnd(16);
				cinfo.setIseven(1);
				cinfo.setIsodd(1);
			}
			// default
			// 1-16
			else {
				cinfo.setStart(1);
				cinfo.setEnd(16);
				cinfo.setIseven(1);
				cinfo.setIsodd(1);
			}
		} catch (Exception e) {
			cinfo = null;
		}
		return cinfo;
	}

	/*
	 * 判断表是否存在
	 */
	public static boolean tabIsExist(Context ctx, String tabName) {
		boolean result = false;
		// A null name returns true without opening the database.
		if (tabName == null) {
			return true;
		}

		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;

		// Opens its own helper and connection and closes both before returning, separate from any
		// connection the caller holds.
		dbHelper = new DatabaseHelper(ctx, "curriculum");
		db = dbHelper.getReadableDatabase();

		String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ? ";
		Cursor cursor = db.rawQuery(sql, new String[] { tabName.trim() });

		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		db.close();
		dbHelper.close();

		return result;
	}

	/*
	 * 从notifycurriculm中获取数据，封装成List返回
	 */

	private static List<ClassNotifyInfo> read_data(Context ctx) {
		List<ClassNotifyInfo> list = new ArrayList<ClassNotifyInfo>();

		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;

		dbHelper = new DatabaseHelper(ctx, "curriculum");
		db = dbHelper.getReadableDatabase();

		// If the table is missing it is created and an empty list is returned. The cursor and
		// database are closed before returning.
		if (tabIsExist(ctx, "notifycurriculm") == false) {
			String createSQL = "create table notifycurriculm (sequence integer primary key, "
					+ "title text not null,"
					+ "day integer not null,"
					+ "class_num integer not null,"
					+ "location text not null,"
					+ "msg text not null , "
					+ "start integer not null , "
					+ "end integer not null,"
					+ "isodd integer not null, "
					+ "iseven integer not null"
					+ ");";

			db.execSQL(createSQL);
		} else {
			// Rows come back ordered by weekday and then class slot, and each column is read by
			// name.
			String sqlString = "select * from notifycurriculm order by day,class_num";
			Cursor cursor = db.rawQuery(sqlString, null);

			int counter = cursor.getCount();
			if (counter != 0) {
				list.clear();

				while (cursor.moveToNext()) {
					ClassNotifyInfo entity = new ClassNotifyInfo();

					entity.setSequence(cursor.getInt(cursor
							.getColumnIndex("sequence")));
					entity.setTitle(cursor.getString(cursor
							.getColumnIndex("title")));
					entity.setDay(cursor.getInt(cursor.getColumnIndex("day")));
					entity.setClass_num(cursor.getInt(cursor
							.getColumnIndex("class_num")));
					entity.setLocation(cursor.getString(cursor
							.getColumnIndex("location")));
					entity.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
					entity.setStart(cursor.getInt(cursor.getColumnIndex("start")));
					entity.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
					entity.setIsodd(cursor.getInt(cursor.getColumnIndex("isodd")));
					entity.setIseven(cursor.getInt(cursor
							.getColumnIndex("iseven")));
					list.add(entity);
				}
			}
			cursor.close();
		}
		db.close();
		dbHelper.close();
		return list;
	}

	/**
	 * For each entry, deletes any stored row with the same sequence before inserting, so saving a
	 * class again replaces it instead of clashing on the primary key. The table must already
	 * exist, for example created by read_data, because the delete runs through execSQL.
	 */
	public static void add_data(Context ctx, List<ClassNotifyInfo> list) {

		DatabaseHelper dbHelper = new DatabaseHelper(ctx, "curriculum");
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		ContentValues values = new ContentValues();
		for (ClassNotifyInfo cinfo : list) {
			db.execSQL("delete from notifycurriculm where sequence="
					+ cinfo.getSequence());

			// The same ContentValues object is reused for every entry; clearing it keeps the
			// previous row's fields out of this insert.
			values.clear();

			values.put("sequence", cinfo.getSequence());
			values.put("title", cinfo.getTitle());
			values.put("day", cinfo.getDay());
			values.put("class_num", cinfo.getClass_num());
			values.put("location", cinfo.getLocation());
			values.put("msg", cinfo.getMsg());
			values.put("start", cinfo.getStart());
			values.put("end", cinfo.getEnd());
			values.put("iseven", cinfo.getIseven());
			values.put("isodd", cinfo.getIsodd());

			db.insert("notifycurriculm", null, values);

		}

		db.close();
		dbHelper.close();
	}

	public static ClassNotifyInfo next() {

		return null;

	}
}
