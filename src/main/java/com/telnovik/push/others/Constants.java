package com.telnovik.push.others;

import java.util.ArrayList;
import java.util.List;

public class Constants {
	/** Unread counts of the chat, the push mail and the push news. */
	public static int social_count = 0;
	public static int mail_count = 0;
	public static int push_count = 0;
	/** Lock times recorded since the last upload (UsageStatThread posts and clears them). */
	public static List<String> start = new ArrayList<String>();
	public static List<String> end = new ArrayList<String>();
}
