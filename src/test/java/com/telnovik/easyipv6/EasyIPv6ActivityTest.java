package com.telnovik.easyipv6;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EasyIPv6ActivityTest {

	/**
	 * The screen with the addresses this test chooses: GetIpv4Address runs right after
	 * readFileByLines has read the machine's own addresses, so it puts the chosen ones in their place.
	 */
	public static class ChosenAddresses extends EasyIPv6Activity {
		static String v4 = "";
		static String[] v6 = {};

		@Override
		public void GetIpv4Address() {
			ipv4address = v4;
			set(this, "ipv4available", !v4.isEmpty());
			set(null, "globalipv6addresses", Arrays.copyOf(v6, 20));
			set(null, "numberofv6addr", v6.length);
			set(null, "ipv6available", v6.length > 0);
			set(null, "if_inet6existed", true);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Field f = EasyIPv6Activity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private EasyIPv6Activity activity;

	@Before
	public void setUp() {
		ChosenAddresses.v4 = "58.200.11.20";
		ChosenAddresses.v6 = new String[] { "2402:f000:1:404:166:111:4:100" };
		network(ConnectivityManager.TYPE_WIFI);
		activity = Robolectric.buildActivity(ChosenAddresses.class).setup().get();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		Poll.until(done, 150, 20);
	}

	private TextView view(int id) {
		return (TextView) activity.findViewById(id);
	}

	private void showPage(int page) throws Exception {
		((MyGallery) activity.findViewById(R.id.gallery)).setSelection(3000 + page - 1);
		String[] headlines = activity.headlines;
		waitFor(() -> headlines[page - 1].equals(view(R.id.headline).getText().toString()));
	}

	private static String covered(Spanned text, Object span) {
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	@Test
	public void showsThePagesAndRunsTheDelayTest() throws Exception {
		assertEquals(activity.getString(R.string.easyipv6_ipv6_exist), view(R.id.textView).getText().toString());
		showPage(4);
		assertEquals(activity.getString(R.string.easyipv6_address) + ":\n2402:f000:1:404:166:111:4:100\n",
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

		// the tracepath programs are not bundled: their copy fails quietly and the test reports no delay
		test.onClick(view(R.id.textView));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.easyipv6_Ipv4Delay) + "0ms\n" + activity.getString(R.string.easyipv6_Ipv6Delay) + "0ms",
				((TextView) dialog.findViewById(R.id.customized_alert_dialog_message)).getText().toString());
	}

	private String environment(String v4, String... v6) throws Exception {
		ChosenAddresses.v4 = v4;
		ChosenAddresses.v6 = v6;
		activity.DetectLocalAddresseswithif_inet6();
		return activity.networkenvironment;
	}

	private String scheme(int label, int note) {
		return activity.getString(R.string.easyipv6_network_64) + ";\n" + activity.getString(R.string.easyipv6_network_method_6)
				+ ":" + activity.getString(label) + ";\n" + activity.getString(note);
	}

	@Test
	public void classifiesHowIPv6IsReached() throws Exception {
		String v4 = "58.200.11.20";
		assertEquals(activity.getString(R.string.easyipv6_network_64) + ";\n" + activity.getString(R.string.easyipv6_method_6)
				+ activity.getString(R.string.easyipv6_native_method) + ";\n" + activity.getString(R.string.easyipv6_native),
				environment(v4, "2402:f000:1:404:166:111:4:100"));
		assertEquals(scheme(R.string.easyipv6_teredo_tunnel, R.string.easyipv6_note_3),
				environment(v4, "2001:0:4136:e378:8000:63bf:3fff:fdd2"));
		// IVI embeds the IPv4 address 58.200.11.20 (3a.c8.0b.14) after an ff group
		assertEquals(scheme(R.string.easyipv6_ivi_protocol, R.string.easyipv6_note_2),
				environment(v4, "2001:da8:ff3a:c80b:1400:0:0:0"));
		// a scheme found first stays, whatever the addresses after it
		assertEquals(scheme(R.string.easyipv6_6to4_tunnel, R.string.easyipv6_note_1),
				environment(v4, "2002:3ac8:b14:0:0:0:0:1", "2402:f000:1:404:166:111:4:100"));
		// a shortened address is expanded before its groups are compared
		assertEquals(scheme(R.string.easyipv6_isatap_tunnel, R.string.easyipv6_note_4),
				environment(v4, "2001:da8::5efe:3ac8:b14"));

		assertEquals(activity.getString(R.string.easyipv6_network_4) + "\n", environment(v4));
		assertEquals(activity.getString(R.string.easyipv6_note_6), activity.showipv6addr);
		assertEquals(Integer.valueOf(R.drawable.tag04), activity.images1[3]);
		assertEquals(activity.getString(R.string.easyipv6_network_6) + "\n" + activity.getString(R.string.easyipv6_method_6)
				+ activity.getString(R.string.easyipv6_native_method) + ";\n" + activity.getString(R.string.easyipv6_native),
				environment("", "2402:f000:1:404:166:111:4:100"));
	}

	@Test
	public void connectionPageUnderlinesTheWayToWifi() throws Exception {
		showPage(2);
		assertEquals(activity.getString(R.string.easyipv6_network_wifi), view(R.id.textView).getText().toString());

		network(-1);
		environment("");
		Spanned text = (Spanned) view(R.id.textView).getText();
		UnderlineSpan[] line = text.getSpans(0, text.length(), UnderlineSpan.class);
		assertEquals("Wi-Fi config", covered(text, line[0]));
		assertEquals(activity.getString(R.string.easyipv6_note_5), activity.networkenvironment);
		assertEquals(Integer.valueOf(R.drawable.tag02), activity.images1[1]);

		network(ConnectivityManager.TYPE_MOBILE);
		environment("10.2.3.4");
		text = (Spanned) view(R.id.textView).getText();
		line = text.getSpans(0, text.length(), UnderlineSpan.class);
		assertEquals("Wi-Fi page", covered(text, line[0]));
		view(R.id.textView).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
