package com.telnovik.socketservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.proxyservice.ProxyService;
import com.telnovik.socketservice.connection.CommunicationProtocol;
import com.telnovik.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

	private ServiceController<SocketService> controller;
	private SocketService service;

	/** What a ResponseCallback was told: "OK:<msg>" or "<code>:<desc>". */
	static class Result implements CommunicationProtocol.ResponseCallback {
		volatile String value;

		public void onSuccess(String msg) {
			value = "OK:" + msg;
		}

		public void onFail(String failCode, String failDesc) {
			value = failCode + ":" + failDesc;
		}
	}

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		controller = Robolectric.buildService(SocketService.class).create();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocketService.class);
		service = ((SocketService.LocalBinder) controller.get().onBind(intent)).getService();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String stub(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + URLConfigClass.PLAT_SVR + pathAndQuery).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	/**
	 * Waits, up to a minute, until the service has signed in to the push server: the app's own
	 * check answers OK rather than FAIL_COMM_WAIT_AUTH, which it gives after 15 s of waiting.
	 */
	public static void signedIn(ProxyService service) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		Result r;
		do {
			final Result check = r = new Result();
			service.isUserCredentialValid(new Handler(Looper.getMainLooper()), check);
			waitFor(() -> check.value != null, 20);
		} while (String.valueOf(r.value).startsWith("FAIL_COMM_WAIT_AUTH") && System.currentTimeMillis() < end);
		assertEquals("OK:null", r.value);
	}

	private String token() throws Exception {
		signedIn(service);
		final Result r = new Result();
		service.getPushServiceDeviceToken(new Handler(Looper.getMainLooper()), r);
		waitFor(() -> r.value != null, 20);
		assertTrue(r.value, r.value.startsWith("OK:"));
		// read as main.MainActivity reads it: the last field's value
		String[] tmp = r.value.split(":");
		return tmp[tmp.length - 1].split("\"")[1];
	}

	private JSONObject session(String token) throws Exception {
		JSONArray sessions = new JSONArray(stub("/stub/push/sessions"));
		for (int i = 0; i < sessions.length(); i++)
			if (token.equals(sessions.getJSONObject(i).getString("token")))
				return sessions.getJSONObject(i);
		return null;
	}

	@Test
	public void bootStartsTheSocketService() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		java.util.List<String> started = new java.util.ArrayList<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			started.add(i.getComponent().getClassName());
		assertTrue(started.toString(), started.contains(SocketService.class.getName()));
	}

	@Test
	public void heartbeatKeepsTheConnectionAndADroppedOneReconnects() throws Exception {
		final String token = token();
		// signed in with the app's push account, under the token the app got
		assertEquals("testuser", session(token).getString("user"));
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send();
		waitFor(() -> {
			try {
				return session(token).getInt("heartbeats") == 1;
			} catch (Exception e) {
				return false;
			}
		}, 10);
		assertEquals(1, session(token).getInt("heartbeats"));

		stub("/stub/push/drop");
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] restart = new Intent[1];
		waitFor(() -> (restart[0] = shadowOf(app).getNextStartedService()) != null, 15);
		assertNotNull("the service is started again after the drop", restart[0]);
		assertEquals(SocketService.class.getName(), restart[0].getComponent().getClassName());
		controller.withIntent(restart[0]).startCommand(0, 1);
		assertEquals("the device keeps its key, and so its token", token, token());
		assertNotNull(session(token));
	}
}
