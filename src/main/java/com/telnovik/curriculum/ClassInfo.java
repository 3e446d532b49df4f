package com.telnovik.curriculum;

/**
 * One class of the timetable (a row of the curriculum table): day 1-7, class period 1-6. The
 * texts start empty, as the week grid's blank cells show title and msg together.
 */
public class ClassInfo {
	private int sequece;
	private int day;
	private int classnum;
	private String title = "";
	private String location = "";
	private String msg = "";

	public int getSequece() {
		return sequece;
	}

	public void setSequece(int sequece) {
		this.sequece = sequece;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getClassnum() {
		return classnum;
	}

	public void setClassnum(int classnum) {
		this.classnum = classnum;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		return "sequence=" + sequece + ", title=" + title + ", day=" + day + ", class=" + classnum
				+ ", location=" + location + ", msg=" + msg;
	}
}
