/*
 * Plain holder for one channel's fields, all kept as JSON strings.
 */
package com.telnovik.iptv;

public class Iptv_TvListModel {
	String tvName;
	String playCount;
	String tvPicUrl;
	String tvPlayUrl;
    String cid;
    String sid;
    String favorite;
	String sec_id; //group of channels
}
