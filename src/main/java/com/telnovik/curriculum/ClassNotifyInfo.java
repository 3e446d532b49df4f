package com.telnovik.curriculum;

import java.io.Serializable;

/**
 * A class with its reminder rule (a row of the notifycurriculm table): the teaching weeks start
 * to end, and whether odd and even weeks are taught. Carried in the alarm's bundle.
 */
public class ClassNotifyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int sequence;
	private int day;
	private int class_num;
	private int start;
	private int end;
	private int isodd;
	private int iseven;
	private String title;
	private String location;
	private String msg;

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getClass_num() {
		return class_num;
	}

	public void setClass_num(int class_num) {
		this.class_num = class_num;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getIsodd() {
		return isodd;
	}

	public void setIsodd(int isodd) {
		this.isodd = isodd;
	}

	public int getIseven() {
		return iseven;
	}

	public void setIseven(int iseven) {
		this.iseven = iseven;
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
		return "sequence=" + sequence + ", title=" + title + ", day=" + day + ", class=" + class_num
				+ ", weeks " + start + "-" + end + ", odd=" + isodd + ", even=" + iseven;
	}
}
