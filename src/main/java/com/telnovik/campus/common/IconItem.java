/*
 * One row of an IconListAdapter: its id, caption, icon, info line and layout type.
 */
package com.telnovik.campus.common;

public class IconItem {
	private final int id, icon, layouttype;
	private final String caption, info;

	public IconItem(int id, String caption, int icon, String info, int layouttype) {
		this.id = id;
		this.caption = caption;
		this.icon = icon;
		this.info = info;
		this.layouttype = layouttype;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public int getIcon() {
		return icon;
	}

	public String getInfo() {
		return info;
	}

	public int getLayouttype() {
		return layouttype;
	}
}
