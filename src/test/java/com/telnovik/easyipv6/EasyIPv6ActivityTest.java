package com.telnovik.easyipv6;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.concurrent.Callable;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.telnovik.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EasyIPv6ActivityTest {

	private static final File IF_INET6 = new File("/proc/net/if_inet6");
	private ActivityController<EasyIPv6Activity> controller;
	private EasyIPv6Activity activity;

	@Before
	public void setUp() {
		network(ConnectivityManager.TYPE_WIFI);
		controller = Robolectric.buildActivity(EasyIPv6Activity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		Poll.until(done, 500, 20);
	}

	private TextView view(int id) {
		return (TextView) activity.findViewById(id);
	}

	private void showPage(int page) throws Exception {
		String[] headlines = activity.headlines;
		// the screen's 5-second reload puts the gallery back on the page last shown: swipe again then
		waitFor(() -> {
			MyGallery gallery = (MyGallery) activity.findViewById(R.id.gallery);
			if (gallery.getSelectedItemPosition() != 3000 + page - 1)
				gallery.setSelection(3000 + page - 1);
			return headlines[page - 1].equals(view(R.id.headline).getText().toString());
		});
	}

	private static String covered(Spanned text, Object span) {
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	@Test
	public void showsThePagesAndTheDelayDialog() throws Exception {
		assertEquals(activity.getString(IF_INET6.exists() ? R.string.easyipv6_ipv6_exist : R.string.easyipv6_non_ipv6),
				view(R.id.textView).getText().toString());
		showPage(5);
		Spanned links = (Spanned) view(R.id.textView).getText();
		ClickableSpan[] delay = links.getSpans(0, links.length(), ClickableSpan.class);
		StringBuilder urls = new StringBuilder();
		for (URLSpan url : links.getSpans(0, links.length(), URLSpan.class))
			urls.append(covered(links, url)).append('|');
		assertEquals("IPv6 web|Campus app|Net6 web|", urls.toString());
		ClickableSpan test = null;
		for (ClickableSpan span : delay)
			if (!(span instanceof URLSpan)) test = span;
		assertEquals(activity.getString(R.string.easyipv6_sjtu_speed), covered(links, test));

		// the tracepath programs are not bundled: their copy and run fail quietly, and the dialog shows no delay
		test.onClick(view(R.id.textView));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.easyipv6_DelayTest),
				((TextView) dialog.findViewById(R.id.customized_alert_dialog_title)).getText().toString());
		waitFor(() -> (activity.getString(R.string.easyipv6_Ipv4Delay) + "0ms\n" + activity.getString(R.string.easyipv6_Ipv6Delay) + "0ms")
				.equals(((TextView) dialog.findViewById(R.id.customized_alert_dialog_message)).getText().toString()));
	}

	// a stand-in tracepath at the path the delay test runs: it waits, then prints one hop of 12.5 ms
	private File slowTracepath(int seconds) throws Exception {
		File program = new File(activity.getFilesDir(), "tracepath");
		Files.write(program.toPath(), ("#!/bin/sh\nsleep " + seconds + "\necho ' 1:  10.0.0.1    12.5ms'\n").getBytes());
		return program;
	}

	private ClickableSpan delayLink() {
		for (ClickableSpan span : activity.msp.getSpans(0, activity.msp.length(), ClickableSpan.class))
			if (!(span instanceof URLSpan)) return span;
		return null;
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.customized_alert_dialog_message)).getText().toString();
	}

	@Test
	public void leavingTheScreenEndsItsFiveSecondReload() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<EasyIPv6Activity> other = Robolectric.buildActivity(EasyIPv6Activity.class).setup();
		Thread reload = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && !before.contains(t))
				reload = t;
		assertTrue(reload != null && reload.isAlive());
		other.pause().stop().destroy();
		final Thread timer = reload;
		waitFor(() -> !timer.isAlive());
	}

	@Test
	public void delayTestShowsTestingWhileTheTraceRunsAndLeavesItToTheAppAlone() throws Exception {
		File program = slowTracepath(2);
		try {
			delayLink().onClick(view(R.id.textView));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(activity.getString(R.string.easyipv6_testing), message(dialog));
			waitFor(() -> message(dialog).startsWith(activity.getString(R.string.easyipv6_Ipv4Delay) + "12.5ms\n"));
			// the program it ran is executable and writable by the app alone
			Set<PosixFilePermission> mode = Files.getPosixFilePermissions(program.toPath());
			assertTrue(mode.toString(), mode.contains(PosixFilePermission.OWNER_EXECUTE) && !mode.contains(PosixFilePermission.GROUP_WRITE)
					&& !mode.contains(PosixFilePermission.OTHERS_WRITE));
		} finally {
			program.delete();
		}
	}

	@Test
	public void readsThisMachinesAddresses() throws Exception {
		// an IPv4 address of one of the machine's own interfaces, not the loopback; none where it has no such address
		boolean own = false;
		for (NetworkInterface i : java.util.Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : java.util.Collections.list(i.getInetAddresses()))
				own |= a instanceof Inet4Address && !a.isLoopbackAddress();
		String v4 = activity.ipv4address;
		NetworkInterface owner = v4.isEmpty() ? null : NetworkInterface.getByInetAddress(InetAddress.getByName(v4));
		if (own)
			assertTrue(v4, InetAddress.getByName(v4) instanceof Inet4Address && owner != null && !owner.isLoopback());
		else
			assertEquals("", v4);
		// and the machine's global IPv6 addresses (2000::/3), which the kernel lists in /proc/net/if_inet6
		boolean global = false;
		if (IF_INET6.exists())
			for (String line : Files.readAllLines(IF_INET6.toPath()))
				global |= line.startsWith("2") || line.startsWith("3");
		if (global) {
			assertTrue(activity.networkenvironment.startsWith(activity.getString(own ? R.string.easyipv6_network_64 : R.string.easyipv6_network_6)));
			assertTrue(activity.showipv6addr.startsWith(activity.getString(R.string.easyipv6_address) + ":\n"));
		} else {
			assertEquals(!own ? "" : activity.getString(IF_INET6.exists() ? R.string.easyipv6_network_4 : R.string.easyipv6_network_4_may)
					+ "\n", activity.networkenvironment);
			assertEquals(activity.getString(R.string.easyipv6_note_6), activity.showipv6addr);
			assertEquals(Integer.valueOf(R.drawable.tag04), activity.images1[3]);
		}
	}

	@Test
	public void connectionPageUnderlinesTheWayToWifi() throws Exception {
		showPage(2);
		assertEquals(activity.getString(R.string.easyipv6_network_wifi), view(R.id.textView).getText().toString());

		network(-1);
		activity.DetectLocalAddresseswithif_inet6();
		Spanned text = (Spanned) view(R.id.textView).getText();
		UnderlineSpan[] line = text.getSpans(0, text.length(), UnderlineSpan.class);
		assertEquals("Wi-Fi config", covered(text, line[0]));
		assertEquals(activity.getString(R.string.easyipv6_note_5), activity.networkenvironment);
		assertEquals(Integer.valueOf(R.drawable.tag02), activity.images1[1]);

		network(ConnectivityManager.TYPE_MOBILE);
		activity.DetectLocalAddresseswithif_inet6();
		text = (Spanned) view(R.id.textView).getText();
		line = text.getSpans(0, text.length(), UnderlineSpan.class);
		assertEquals("Wi-Fi page", covered(text, line[0]));
		view(R.id.textView).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
