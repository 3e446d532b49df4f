/*
 * Stand-in routes of the settings: the wireless controller's logout (OfflineService), and the
 * developer's side of the feedback chat. The feedback messages themselves go to the chat
 * server's /telnovik/social_send_msg (group 10000000002); a developer answers one sender through
 * /stub/feedback/reply, which gives back the broadcast that the push channel delivers to the app
 * (action and "feed_back_message" extra), as FeedBackReceiver reads it.
 */
package com.telnovik.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import com.telnovik.stubs.StubServer.Reply;

class SettingsStub {

	static final String FEEDBACK_GROUP = "10000000002";

	static void register(final StubServer s) {
		s.route("/cgi-bin/cisco_auth", r -> "logout".equals(r.param("action", ""))
				? Reply.text("You have logged out", "text/plain")
				: Reply.status(400, "unknown action"));
		s.route("/stub/feedback/reply", r -> {
			String to = r.param("to", "");
			String msg = r.param("msg", "");
			if (msg.isEmpty())
				return Reply.status(400, "empty reply");
			if (!wroteFeedback(s, to))
				return Reply.status(404, "no feedback from " + to);
			Map<String, String> broadcast = new LinkedHashMap<String, String>();
			broadcast.put("action", "com.telnovik.mainsetting.feed_back_message_received");
			broadcast.put("feed_back_message", msg);
			return Reply.json(broadcast);
		});
	}

	/** Whether the chat server was sent a feedback message under this sender name. */
	private static boolean wroteFeedback(StubServer s, String sender) throws java.io.IOException {
		for (String query : s.receivedAt("/telnovik/social_send_msg/")) {
			Map<String, String> p = new LinkedHashMap<String, String>();
			StubServer.parseForm(query, p);
			if (FEEDBACK_GROUP.equals(p.get("group_id")) && sender.equals(p.get("from_name")))
				return true;
		}
		return false;
	}
}
