/*
 * Holds the label text shown on a group row.
 */
package com.telnovik.campus.map;

class GroupItem {
	String mMajorType;

	public GroupItem(String major) {
		mMajorType = major;
	}

	public String getMajorType() {
		return mMajorType;
	}
}
