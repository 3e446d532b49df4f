/*
 * Stand-in for the campus servers, which can't be had: one small HTTP server (JDK
 * com.sun.net.httpserver) that answers the app's calls from the data it holds in memory, loaded
 * from the files in stubs/data, and from what it is sent. Each module registers its routes in a
 * class of its own beside this one. Tests start it with ensureStarted(); the start command runs
 * main(). What a route was sent is kept and can be read back at /stub/received?path=<route>.
 */
package com.telnovik.stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	public static final int DEFAULT_PORT = 18090;
	static final Gson GSON = new Gson();
	private static StubServer running;

	/** One request as a route sees it: form fields and query parameters together in params. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final String body;
		/** the body's bytes as sent (a file upload) */
		public byte[] raw;
		/** the Cookie header as sent, or null */
		public String cookie;

		Request(String method, String path, Map<String, String> params, String body) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
		}

		public String param(String name, String dflt) {
			String v = params.get(name);
			return v == null ? dflt : v;
		}
	}

	/** An answer: status, content type and body. */
	public static class Reply {
		final int status;
		final String type;
		final byte[] body;
		/** Further response headers, such as Set-Cookie. */
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply json(Object value) {
			return text(GSON.toJson(value), "application/json");
		}

		public static Reply text(String s, String type) {
			return new Reply(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply status(int status, String message) {
			return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
		}
	}

	public interface Route {
		Reply handle(Request request) throws IOException;
	}

	private final HttpServer server;
	private final File dataDir;
	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	private final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();

	public StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/", this::serve);
		route("/stub/received", r -> Reply.json(receivedAt(r.param("path", ""))));
		AppStub.register(this);
		WifiStub.register(this);
		ClassroomStub.register(this);
		WebStub.register(this);
		PushStub.register(this);
		PushSocketStub push = PushSocketStub.register(this, port);
		ChatStub.register(this);
		MapStub.register(this);
		CampusStub.register(this);
		CurriculumTimeCapsuleStub.register(this);
		ParkStub.register(this);
		CalendarStub.register(this);
		IptvStub.register(this, port);
		SettingsStub.register(this, push);
	}

	public void route(String path, Route route) {
		routes.put(path, route);
	}

	/** A JSON data file of stubs/data, parsed. */
	public JsonElement data(String name) throws IOException {
		try (Reader in = Files.newBufferedReader(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in);
		}
	}

	public List<String> receivedAt(String path) {
		List<String> l = received.get(path);
		return l == null ? Collections.<String>emptyList() : new ArrayList<String>(l);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] raw = readAll(ex.getRequestBody()).getBytes(StandardCharsets.ISO_8859_1);
			String body = new String(raw, StandardCharsets.UTF_8);
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parseForm(body, params);
			Route route = routes.get(path);
			if (route == null && path.endsWith("/"))
				route = routes.get(path.substring(0, path.length() - 1));
			if (route == null && !path.endsWith("/"))
				route = routes.get(path + "/");
			if (route == null) {
				reply = Reply.status(404, "no such route: " + path);
			} else {
				if (!path.startsWith("/stub/"))
					received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<String>()))
							.add(ex.getRequestURI().getRawQuery() != null && body.isEmpty() ? ex.getRequestURI().getRawQuery() : body);
				Request request = new Request(ex.getRequestMethod(), path, params, body);
				request.raw = raw;
				request.cookie = ex.getRequestHeaders().getFirst("Cookie");
				reply = route.handle(request);
			}
		} catch (RuntimeException e) {
			reply = Reply.status(500, String.valueOf(e));
		}
		// one request a connection: no kept-alive socket is reused after the server dropped it
		ex.getResponseHeaders().set("Connection", "close");
		ex.getResponseHeaders().set("Content-Type", reply.type);
		for (Map.Entry<String, String> h : reply.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toString("ISO-8859-1");
	}

	static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	/** The hex digest of a text's UTF-8 bytes (MD5, SHA-1, ...), as the app computes it. */
	static String digest(String algorithm, String s) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%0" + (d.length * 2) + "x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) {
		return digest("MD5", s);
	}

	/** The port that the app's "telnovik.server" setting names, else DEFAULT_PORT. */
	static int configuredPort() {
		String s = System.getProperty("telnovik.server", "");
		int colon = s.lastIndexOf(':');
		return colon < 0 ? DEFAULT_PORT : Integer.parseInt(s.substring(colon + 1));
	}

	/**
	 * Starts the server on the configured port unless it runs already in this JVM (a test
	 * sandbox may have started it under another class loader).
	 */
	public static synchronized void ensureStarted() throws IOException {
		if (running != null)
			return;
		try {
			running = new StubServer(configuredPort(), new File(System.getProperty("telnovik.stubs.data", "stubs/data")));
			running.start();
		} catch (BindException e) {
			// another class loader of this JVM serves the port already
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = new File(args.length > 1 ? args[1] : "stubs/data");
		new StubServer(port, dir).start();
		System.out.println("stand-in server on 127.0.0.1:" + port);
	}
}
