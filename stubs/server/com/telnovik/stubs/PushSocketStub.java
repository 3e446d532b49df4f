/*
 * Stand-in for the push server that the app's socket services (socketservice.SocketService,
 * proxyservice.ProxyService) connect to: a WebSocket server (org.java-websocket) on the port after
 * the stand-in HTTP server's, speaking the protocol of socketservice.connection from the server's
 * side. The client sends its RSA public key (INIT) and gets a fresh AES secret encrypted with it
 * (ACK_INIT); it sends its credential, checked against stubs/data/pushsocket_users.json, and gets a
 * cookie (ACK_CREDENTIAL) or a reset (RST). Then every message is AES-encrypted: heartbeats are
 * acknowledged, each device (its public key) gets a token of its own, APP_MSG requests are relayed
 * over HTTP, and what is posted to /stub/push is pushed to the devices connected.
 */
package com.telnovik.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnovik.stubs.StubServer.Reply;

class PushSocketStub extends WebSocketServer {

	/** What the server knows of one connection. */
	static class Session {
		SecretKeySpec key;
		IvParameterSpec iv;
		String pubkey;
		String user;
		String cookie;
		int heartbeats;
	}

	private final StubServer stub;
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>(); // public key PEM -> token
	private final SecureRandom random = new SecureRandom();
	private final CountDownLatch started = new CountDownLatch(1);

	private PushSocketStub(StubServer stub, int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.stub = stub;
	}

	static PushSocketStub register(StubServer s, int httpPort) {
		final PushSocketStub push = new PushSocketStub(s, httpPort + 1);
		push.setReuseAddr(true);
		push.start();
		try {
			push.started.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		s.route("/stub/push", r -> Reply.json(Collections.singletonMap("delivered", push.push(r.params))));
		s.route("/stub/push/sessions", r -> Reply.json(push.sessions()));
		s.route("/stub/push/drop", r -> {
			int n = 0;
			for (WebSocket conn : push.getConnections()) {
				conn.close();
				n++;
			}
			return Reply.json(Collections.singletonMap("dropped", n));
		});
		return push;
	}

	/** Pushes the fields (but token) to the authenticated devices, or to the one whose token is given. */
	int push(Map<String, String> params) {
		JsonObject msg = new JsonObject();
		for (Map.Entry<String, String> e : params.entrySet())
			if (!e.getKey().equals("token"))
				msg.addProperty(e.getKey(), e.getValue());
		String token = params.get("token");
		int n = 0;
		for (WebSocket conn : getConnections()) {
			Session s = conn.getAttachment();
			if (s != null && s.cookie != null && (token == null || token.equals(tokens.get(s.pubkey)))) {
				send(conn, s, msg);
				n++;
			}
		}
		return n;
	}

	private List<Map<String, Object>> sessions() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (WebSocket conn : getConnections()) {
			Session s = conn.getAttachment();
			if (s != null && s.cookie != null) {
				Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
				m.put("user", s.user);
				m.put("token", tokens.get(s.pubkey));
				m.put("heartbeats", s.heartbeats);
				list.add(m);
			}
		}
		return list;
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null)
			started.countDown();
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		try {
			Session s = conn.getAttachment();
			if (s == null) {
				init(conn, JsonParser.parseString(text).getAsJsonObject());
				return;
			}
			JsonObject m = JsonParser.parseString(crypt(Cipher.DECRYPT_MODE, s, text)).getAsJsonObject();
			String type = m.get("type").getAsString();
			JsonObject reply = new JsonObject();
			if (s.cookie == null) {
				JsonObject c = "CREDENTIAL".equals(type) ? m.getAsJsonObject("credential") : null;
				if (c == null || !known(c.get("username").getAsString(), c.get("password").getAsString())) {
					reply.addProperty("type", "RST");
				} else {
					s.user = c.get("username").getAsString();
					s.cookie = hex(16);
					reply.addProperty("type", "ACK_CREDENTIAL");
					reply.addProperty("cookie", s.cookie);
				}
				reply.add("sequence", m.get("sequence"));
				send(conn, s, reply);
				return;
			}
			if (!m.has("cookie") || !s.cookie.equals(m.get("cookie").getAsString())) {
				reply.addProperty("type", "RST");
			} else if (type.endsWith("_HEARTBEAT")) {
				s.heartbeats++;
				reply.addProperty("type", "ACK_HEARTBEAT");
			} else if (type.equals("DEVICE_TOKEN")) {
				reply.addProperty("type", "ACK_DEVICE_TOKEN");
				reply.add("sequence", m.get("sequence"));
				// the token comes last: the app reads the reply's last field
				reply.addProperty("token", tokens.computeIfAbsent(s.pubkey, k -> hex(16)));
			} else if (type.equals("APP_MSG")) {
				relay(conn, s, m);
				return;
			} else {
				reply.addProperty("type", "RST");
			}
			if (!reply.has("sequence"))
				reply.add("sequence", m.get("sequence"));
			send(conn, s, reply);
		} catch (Exception e) {
			conn.close();
		}
	}

	/** INIT: a fresh secret for this connection, sent encrypted with the client's public key. */
	private void init(WebSocket conn, JsonObject m) throws Exception {
		if (!"INIT".equals(m.get("type").getAsString()))
			throw new IllegalStateException("not INIT");
		String pem = m.get("pubkey").getAsString();
		PublicKey pub;
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			pub = new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) parser.readObject());
		}
		byte[] secret = new byte[16];
		random.nextBytes(secret);
		Session s = new Session();
		s.pubkey = pem;
		s.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
		s.iv = new IvParameterSpec(secret);
		JsonObject ack = new JsonObject();
		ack.addProperty("type", "ACK_INIT");
		ack.add("sequence", m.get("sequence"));
		ack.addProperty("secrete", Base64.getEncoder().encodeToString(secret));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pub);
		JsonObject data = new JsonObject();
		data.addProperty("type", "DATA");
		data.addProperty("data", Base64.getEncoder().encodeToString(
				rsa.doFinal(ack.toString().getBytes(StandardCharsets.UTF_8))));
		conn.setAttachment(s);
		conn.send(data.toString());
	}

	private boolean known(String user, String password) throws Exception {
		for (JsonElement u : stub.data("pushsocket_users.json").getAsJsonArray()) {
			JsonObject o = u.getAsJsonObject();
			if (o.get("username").getAsString().equals(user) && o.get("password").getAsString().equals(password))
				return true;
		}
		return false;
	}

	/** APP_MSG: the request goes to host:port over HTTP; its status and body come back. */
	private void relay(final WebSocket conn, final Session s, final JsonObject m) {
		new Thread(() -> {
			JsonObject reply = new JsonObject();
			reply.addProperty("type", "ACK_APP_MSG");
			reply.add("sequence", m.get("sequence"));
			try {
				URL url = new URL("http://" + m.get("host").getAsString() + ":" + m.get("port").getAsInt()
						+ m.get("path_params").getAsString());
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				http.setRequestMethod(m.has("method") ? m.get("method").getAsString() : "GET");
				http.setConnectTimeout(10000);
				http.setReadTimeout(10000);
				int status = http.getResponseCode();
				InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (in != null)
					in.transferTo(out);
				reply.addProperty("status", status);
				reply.addProperty("body", out.toString("UTF-8"));
			} catch (Exception e) {
				reply.addProperty("status", 502);
				reply.addProperty("body", String.valueOf(e));
			}
			send(conn, s, reply);
		}).start();
	}

	private void send(WebSocket conn, Session s, JsonObject msg) {
		try {
			conn.send(crypt(Cipher.ENCRYPT_MODE, s, msg.toString()));
		} catch (Exception e) {
			conn.close();
		}
	}

	private static String crypt(int mode, Session s, String text) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(mode, s.key, s.iv);
		if (mode == Cipher.ENCRYPT_MODE)
			return Base64.getEncoder().encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		return new String(aes.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
