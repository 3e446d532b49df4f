package com.telnovik.socketservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telnovik.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 2 to its end: the manifest's GlobalPushMsgBroadcastReceiver turns a pushed message into a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	@Test
	public void pushedMessageBecomesANotification() throws Exception {
		StubServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<SocketService> c = Robolectric.buildService(SocketService.class).create();
		SocketService service = ((SocketService.LocalBinder) c.get().onBind(new Intent(app, SocketService.class))).getService();
		final SocketServiceTest.Result r = new SocketServiceTest.Result();
		service.getPushServiceDeviceToken(new Handler(Looper.getMainLooper()), r);
		SocketServiceTest.waitFor(() -> r.value != null, 20);
		String[] tmp = r.value.split(":");
		String token = tmp[tmp.length - 1].split("\"")[1];

		SocketServiceTest.stub("/stub/push?type=news&title=Concert+tonight&message=Main+hall+at+eight"
				+ "&author=hall&uri=http%3A%2F%2Fx%2F2&token=" + token);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		SocketServiceTest.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 10);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Concert tonight", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		c.destroy();
	}
}
