package com.telnovik.socketservicedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.proxyservice.ProxyService;
import com.telnovik.socketservice.SocketService;
import com.telnovik.socketservice.SocketServiceTest;
import com.telnovik.socketservice.connection.CommunicationProtocol;
import com.telnovik.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SocketDemoActivityTest {

	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private ProxyService proxy;

	/** Lets bindService reach a real service, as the system would. */
	private IBinder bindable(Class<? extends Service> cls) {
		ServiceController<? extends Service> c = Robolectric.buildService(cls).create();
		services.add(c);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, cls);
		IBinder binder = c.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
		return binder;
	}

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		SocketService socket = ((SocketService.LocalBinder) bindable(SocketService.class)).getService();
		proxy = ((ProxyService.LocalBinder) bindable(ProxyService.class)).getService();
		// the demo and the tests ask at once: both services sign in first
		SocketServiceTest.signedIn(socket);
		SocketServiceTest.signedIn(proxy);
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> c : services)
			c.destroy();
	}

	static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void demoFetchesTokenChecksCredentialAndRelaysAnAppMessage() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView tv = (TextView) activity.findViewById(R.id.activity_main_textview);
		waitFor(() -> {
			String t = tv.getText().toString();
			return t.contains("获取Token") && t.contains("用户登录信息") && t.contains("服务器");
		}, 30);
		String text = tv.getText().toString();
		assertTrue(text, text.matches("(?s).*获取Token成功: \\n\\{.*\"token\":\"[0-9a-f]{32}\"\\}.*"));
		assertTrue(text, text.contains("用户登录信息正确"));
		// the relayed request reached the platform server (this machine's stand-in) and its answer came back
		assertTrue(text, text.matches("(?s).*服务器回复：\\n\\{.*\"status\":\\d+.*"));
	}

	@Test
	public void anAppMessageTheServerRefusesFailsWithTheCodesMessage() throws Exception {
		final String[] result = new String[1];
		proxy.sendAppMessage("{\"type\":\"NO_SUCH_TYPE\"}", new Handler(Looper.getMainLooper()),
				new CommunicationProtocol.ResponseCallback() {
					public void onSuccess(String msg) {
						result[0] = "OK:" + msg;
					}

					public void onFail(String failCode, String failDesc) {
						result[0] = failCode + ":" + failDesc;
					}
				});
		waitFor(() -> result[0] != null, 20);
		assertEquals("FAIL_COMM_RST:连接被重置(FAIL_COMM_RST)", result[0]);
	}
}
