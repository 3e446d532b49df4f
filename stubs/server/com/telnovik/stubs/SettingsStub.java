/*
 * Stand-in routes of the settings: the wireless controller's logout (OfflineService), and the
 * developer's side of the feedback chat. The feedback messages themselves go to the chat
 * server's /telnovik/social_send_msg (group 10000000002) under the sender's push token and MAC
 * ("<token>mac:<mac>"); a developer answers one sender through /stub/feedback/reply, which pushes
 * the reply (type "反馈消息", the feedback chat's name) through the push WebSocket to the device
 * with that token, where the app hands it on to FeedBackReceiver and the feedback screens.
 */
package com.telnovik.stubs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.telnovik.stubs.StubServer.Reply;

class SettingsStub {

	static final String FEEDBACK_GROUP = "10000000002";
	static final String FEEDBACK_NAME = "反馈消息";

	static void register(final StubServer s, final PushSocketStub push) {
		// the controller's logout form names no user: it ends every portal session (all devices post from one address here)
		s.route("/cgi-bin/cisco_auth", r -> "logout".equals(r.param("action", ""))
				? Reply.text(WifiStub.logout(s, null) ? "You have logged out" : "You are not logged in", "text/plain")
				: Reply.status(400, "unknown action"));
		s.route("/stub/feedback/reply", r -> {
			String to = r.param("to", "");
			String msg = r.param("msg", "");
			if (msg.isEmpty())
				return Reply.status(400, "empty reply");
			if (!wroteFeedback(s, to))
				return Reply.status(404, "no feedback from " + to);
			Map<String, String> reply = new LinkedHashMap<String, String>();
			reply.put("type", FEEDBACK_NAME);
			reply.put("title", FEEDBACK_NAME);
			reply.put("message", msg);
			reply.put("author", FEEDBACK_NAME);
			reply.put("uri", "");
			reply.put("token", to.substring(0, Math.max(to.indexOf("mac:"), 0)));
			return Reply.json(Collections.singletonMap("delivered", push.push(reply)));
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
