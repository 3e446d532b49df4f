/*
 * Shared state of the campus navigator: the application context, the four server addresses (the
 * place-search server, the campus database server, the cookie domain and the campus social site),
 * the map settings (the same "ngnmaps" file as map.Setting), one HTTP client with its cookies,
 * the favourites (a JSON array under "fav"), the shared location registrations, the position
 * report and the reminder of the next event that the report's reply names.
 */
package com.telnovik.campus.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

import com.telnovik.campus.PostPos;
import com.telnovik.configuration.URLConfigClass;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Common {
	public static Context ct;
	public static String urlsearch, urldb, urldomain, urlSns;
	public static String mapAPIKey = "";
	private static DefaultHttpClient client;
	private static PostPos postPos;
	private static final Map<String, NGNLocation> locations = new HashMap<String, NGNLocation>();
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Runnable nextReminder;

	/** Fills the server addresses once (the deployed set) and starts what the settings ask for. */
	public static void init() {
		if (urlsearch == null)
			setUrl(false);
		MockLocation.init();
		if (getSetting(ct).getBoolean("canPostPos", true))
			startPostPos();
	}

	/** true: the development servers; false: the deployed ones. */
	public static void setUrl(boolean dev) {
		String host = URLConfigClass.server(dev ? "dev.map.campus.example" : "map.campus.example");
		urlsearch = "http://" + host + "/search/";
		urldb = "http://" + host + "/db/";
		urldomain = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
		urlSns = "http://" + URLConfigClass.server(dev ? "dev.sns.campus.example" : "sns.campus.example") + "/sns/";
	}

	public static SharedPreferences getSetting(Context c) {
		return c.getSharedPreferences("ngnmaps", Context.MODE_PRIVATE);
	}

	public static synchronized HttpClient getHttpClient() {
		if (client == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			// a reply other than 200 is dropped unread and keeps its connection, so the pool is
			// roomy, and a full pool fails the request instead of waiting for ever
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
			ConnManagerParams.setMaxTotalConnections(params, 40);
			ConnManagerParams.setTimeout(params, 10000);
			DefaultHttpClient plain = new DefaultHttpClient();
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
					plain.getConnectionManager().getSchemeRegistry()), params);
		}
		return client;
	}

	public static void setCookie(Cookie c) {
		((DefaultHttpClient) getHttpClient()).getCookieStore().addCookie(c);
	}

	public static String getServicePath() {
		return urldb + "service";
	}

	public static String formatDate(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
	}

	/** 850 -> "850米", 1234 -> "1.2公里". */
	public static String formatDistance(float m) {
		return m < 1000 ? Math.round(m) + "米" : String.format(Locale.US, "%.1f公里", m / 1000);
	}

	public static JSONArray getFav() {
		try {
			return new JSONArray(getSetting(ct).getString("fav", "[]"));
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	private static boolean saveFav(JSONArray a) {
		return getSetting(ct).edit().putString("fav", a.toString()).commit();
	}

	/** favtype 0: a place, 1: a service. */
	public static boolean addFav(int favtype, JSONObject item) {
		try {
			return saveFav(getFav().put(new JSONObject(item.toString()).put("favtype", favtype)));
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean delFav(int index) {
		JSONArray a = getFav();
		if (index < 0 || index >= a.length())
			return false;
		a.remove(index);
		return saveFav(a);
	}

	public static void cleanFav() {
		saveFav(new JSONArray());
	}

	/** One location source per key, shared by the screens that name it. */
	public static NGNLocation regLocation(Context c, String key, int minTime, int minDistance, LocationListener l) {
		NGNLocation old = locations.remove(key);
		if (old != null)
			old.release();
		NGNLocation n = new NGNLocation(c, minTime, minDistance, l);
		locations.put(key, n);
		return n;
	}

	/** Lets go of the key's location source after delay ms, unless the key is registered again. */
	public static void releaseLocation(final String key, int delay) {
		final NGNLocation n = locations.get(key);
		if (n == null)
			return;
		n.ll = null;
		handler.postDelayed(new Runnable() {
			public void run() {
				if (locations.get(key) == n) {
					locations.remove(key);
					n.release();
				}
			}
		}, delay);
	}

	public static void startPostPos() {
		if (postPos == null)
			postPos = new PostPos(ct);
		postPos.start();
	}

	public static void stopPostPos() {
		if (postPos != null)
			postPos.stop();
	}

	/** Keeps the next event that the position report names ({time, name}) and reminds of it. */
	public static void notifyNext(JSONObject next) {
		getSetting(ct).edit().putString("nexttime", next.toString()).commit();
		requestNotifyNext();
	}

	/** Reminds notifyNextTimeMinute minutes before the kept next event, if canNotifyNext is on. */
	public static void requestNotifyNext() {
		clearNotifyNext();
		final SharedPreferences s = getSetting(ct);
		final JSONObject next;
		try {
			next = new JSONObject(s.getString("nexttime", "{}"));
		} catch (Exception e) {
			return;
		}
		if (!s.getBoolean("canNotifyNext", true) || next.optLong("time") <= 0)
			return;
		nextReminder = new Runnable() {
			public void run() {
				Notification.Builder b = new Notification.Builder(ct).setSmallIcon(android.R.drawable.ic_dialog_map)
						.setContentTitle(next.optString("name")).setContentText(formatDate(new Date(next.optLong("time"))));
				if (s.getBoolean("canSound", true) || s.getBoolean("canVibrate", true))
					b.setDefaults((s.getBoolean("canSound", true) ? Notification.DEFAULT_SOUND : 0)
							| (s.getBoolean("canVibrate", true) ? Notification.DEFAULT_VIBRATE : 0));
				((NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE)).notify(103003, b.build());
			}
		};
		long at = next.optLong("time") - s.getInt("notifyNextTimeMinute", 10) * 60000L;
		handler.postDelayed(nextReminder, Math.max(0, at - System.currentTimeMillis()));
	}

	public static void clearNotifyNext() {
		if (nextReminder != null)
			handler.removeCallbacks(nextReminder);
		nextReminder = null;
	}

	/** The campus module names no server for the message check: the switch only keeps its setting. */
	public static void requestUnreadMsg() {
	}

	public static void clearCheckMsg() {
	}

	/** Ends the navigator: stops the report, the reminder and every location source. */
	public static void finish() {
		stopPostPos();
		clearNotifyNext();
		for (NGNLocation n : locations.values())
			n.release();
		locations.clear();
	}
}
