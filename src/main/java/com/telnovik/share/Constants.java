/*
 * Holds fixed values for the share helpers: app keys, the OAuth scope list, fallback web and image
 * addresses used when only text is shared, the temporary thumbnail file name, and request codes.
 */
package com.telnovik.share;

public class Constants {

	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	
	public static final String REDIRECT_URL = "http://app.example/";
	
	public static final int WBRCODE = 765;

	public static final String OFFICIAL_WEB = "http://app.example/";
	public static final String OFFICIAL_IMAGE = "http://www.baidu.com/img/baidu_jgylogo3.gif";

	public static final String TMP_THUMB_PATH = "/tmp.png"; // tmp thumb name
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	public static final int QQCODE = 10103;
	/**
	 * Works out to 10104, one above the QQ request code.
	 */
	public static final int QQZONECODE = Constants.QQCODE + 1;
	
}
