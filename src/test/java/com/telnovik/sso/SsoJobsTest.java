package com.telnovik.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telnovik.main.R;
import com.telnovik.sso.old.WebviewTabActivity;
import com.telnovik.sso.singlewebpage.SingleWebPageActivity;
import com.telnovik.sso.webpagetemplate.SSOUtilClass;
import com.telnovik.sso.webpagetemplate.SSOWebpageFragment;
import com.telnovik.stubs.StubServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class SsoJobsTest {

	private Context context;
	/** What the app says while no sign-on account is set. */
	private static final String NO_ACCOUNT = "尚未设置登录信息，请通过\"一站访问\"右上角菜单按钮进行设置";

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		PostRecordingWebView.lastPosting = null;
	}

	private void wifiAccount(String user, String pass) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sso_pref_pin_from", "from_wifi").commit();
		context.getSharedPreferences("wifi_auth_stub", 0).edit().putString("username", user).putString("password", pass).commit();
	}

	private void ownAccount(String user, String pass) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sso_pref_pin_from", "from_input")
				.putString("sso_pref_input_username", user).putString("sso_pref_input_password", pass).commit();
	}

	private static WebView page(FragmentActivity activity, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f.getView() instanceof WebView ? (WebView) f.getView() : null;
	}

	private static PostRecordingWebView shadow(WebView w) {
		return (PostRecordingWebView) Shadow.extract(w);
	}

	/** Fetches a page from the stand-in as the WebView would (posting the form when there is one) and keeps its cookies. */
	private static String standIn(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			if (c.getHeaderField("Set-Cookie") != null)
				CookieManager.getInstance().setCookie(url, c.getHeaderField("Set-Cookie"));
			return in.useDelimiter("\\A").next();
		}
	}

	private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void hubOpensThePortalWhichPostsTheWifiAccount() throws Exception {
		wifiAccount("2019011234", "campus pass&1");
		SsoMainActivity hub = Robolectric.buildActivity(SsoMainActivity.class).setup().get();
		hub.findViewById(R.id.webview_mportal).performClick();
		Intent opened = shadowOf(hub).getNextStartedActivity();
		assertEquals(SingleWebPageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, opened.getIntExtra("site_id", -1));

		SingleWebPageActivity page = Robolectric.buildActivity(SingleWebPageActivity.class, opened).setup().get();
		PostRecordingWebView web = shadow(page(page, "0"));
		assertEquals(SSOWebpageFragment.SITES[0][0], web.postedUrl);
		assertEquals("userName=2019011234&password=campus+pass%261", web.postedData);
		assertTrue(standIn(web.postedUrl, web.postedData).contains("Signed in"));
	}

	@Test
	public void hubWithoutAnAccountGivesThePromptAndOpensNothing() {
		SsoMainActivity hub = Robolectric.buildActivity(SsoMainActivity.class).setup().get();
		hub.findViewById(R.id.webview_learn).performClick();
		assertNull(shadowOf(hub).getNextStartedActivity());
		assertEquals(NO_ACCOUNT, ShadowToast.getTextOfLatestToast());
		assertEquals(0x11, SSOUtilClass.checkPreferences(context).getInt("ret_code"));

		wifiAccount("2019011234", "");
		assertEquals(0x21, SSOUtilClass.checkPreferences(context).getInt("ret_code"));
		ownAccount("", "x");
		assertEquals(0x31, SSOUtilClass.checkPreferences(context).getInt("ret_code"));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sso_pref_pin_from", "other").commit();
		assertEquals(0x41, SSOUtilClass.checkPreferences(context).getInt("ret_code"));
	}

	@Test
	public void libraryButtonSignsInForACookieThenOpensTheLibrary() throws Exception {
		ownAccount("teacher07", "t07-secret");
		final SsoMainActivity hub = Robolectric.buildActivity(SsoMainActivity.class).setup().get();
		hub.findViewById(R.id.webview_lib).performClick();
		idleUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
		Intent opened = shadowOf(hub).getNextStartedActivity();
		assertEquals(4, opened.getIntExtra("site_id", -1));
		String host = android.net.Uri.parse(SSOWebpageFragment.SITES[9][0]).getHost();
		assertTrue(CookieManager.getInstance().getCookie(host).startsWith("JSESSIONID="));

		SingleWebPageActivity page = Robolectric.buildActivity(SingleWebPageActivity.class, opened).setup().get();
		assertEquals(SSOWebpageFragment.SITES[4][0], shadowOf(page(page, "0")).getLastLoadedUrl());
	}

	@Test
	public void libraryButtonWithAWrongPasswordSaysTheSignInFailed() throws Exception {
		ownAccount("teacher07", "wrong");
		final SsoMainActivity hub = Robolectric.buildActivity(SsoMainActivity.class).setup().get();
		hub.findViewById(R.id.webview_lib).performClick();
		final String failed = hub.getString(R.string.sso_fetch_failed);
		idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(hub).getNextStartedActivity());
	}

	@Test
	public void learningTabsPostTheAccountAndOpenLinksInNewTitledTabs() {
		ownAccount("teacher07", "t07-secret");
		Intent intent = new Intent(context, SSOActionBarTabActivity.class).putExtra("site_id", 2)
				.putExtra("fetch_credential", true).putExtra("actionbar_title", "Learn");
		SherlockFragmentActivity tabs = Robolectric.buildActivity(SSOActionBarTabActivity.class, intent).setup().get();
		WebView first = page(tabs, "0");
		assertEquals(SSOWebpageFragment.SITES[2][0], shadow(first).postedUrl);
		assertEquals("i_user=teacher07&i_pass=t07-secret", shadow(first).postedData);

		// a link with target=_blank: the page asks for a new window
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
		WebView.WebViewTransport transport = first.new WebViewTransport();
		msg.obj = transport;
		assertTrue(shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, msg));
		WebView second = page(tabs, "1");
		assertTrue(second == transport.getWebView());
		assertEquals(2, tabs.getSupportActionBar().getTabCount());
		shadowOf(second).getWebChromeClient().onReceivedTitle(second, "Course files");
		assertEquals("Course files", tabs.getSupportActionBar().getTabAt(1).getText());

		// a file the page offers goes through the download dialog, named from Content-Disposition
		shadowOf(second).getDownloadListener().onDownloadStart("http://" + System.getProperty("telnovik.server") + "/files/week%201.pdf", "UA",
				"attachment; filename=\"week1%20notes.pdf\"", "application/pdf", 2048);
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_edittext_filename);
		assertEquals("week1 notes.pdf", name.getText().toString());
		TextView size = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_text_filesize);
		assertEquals("2.0KB", size.getText().toString());
	}

	@Test
	public void courseFileLinksAskTheFileNameAndSizeFirst() throws Exception {
		ownAccount("teacher07", "t07-secret");
		Intent intent = new Intent(context, SSOActionBarTabActivity.class).putExtra("site_id", 2);
		SherlockFragmentActivity tabs = Robolectric.buildActivity(SSOActionBarTabActivity.class, intent).setup().get();
		WebView web = page(tabs, "0");
		standIn(shadow(web).postedUrl, shadow(web).postedData);
		String files = "http://127.0.0.1:" + System.getProperty("telnovik.server").split(":")[1] + "/uploadFile/downloadFile.jsp?file_id=";
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, files + "1001");
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_edittext_filename);
		assertEquals("课件week1.pdf", name.getText().toString());
		TextView size = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_text_filesize);
		assertEquals("20.0KB", size.getText().toString());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, files + "9999");
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void courseFileOfferedToTheDownloaderIsFetchedWithTheSessionCookie() throws Exception {
		ownAccount("teacher07", "t07-secret");
		Intent intent = new Intent(context, SSOActionBarTabActivity.class).putExtra("site_id", 2);
		WebView web = page(Robolectric.buildActivity(SSOActionBarTabActivity.class, intent).setup().get(), "0");
		standIn(shadow(web).postedUrl, shadow(web).postedData);
		shadowOf(web).getDownloadListener().onDownloadStart("http://" + System.getProperty("telnovik.server")
				+ "/uploadFile/downloadFile.jsp?file_id=1002", "UA", "", "application/octet-stream", 0);
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_edittext_filename);
		assertEquals("syllabus.doc", name.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_button_yes).performClick();
		final TextView size = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_text_filesize);
		idleUntil(() -> size.getText().toString().endsWith("下载完成"));
		assertEquals(5120, new File(Environment.getExternalStorageDirectory(), "TelnoVik/download/syllabus.doc").length());

		// a file the server refuses (404) shows the failure text, not 下载完成, and writes nothing
		shadowOf(web).getDownloadListener().onDownloadStart("http://" + System.getProperty("telnovik.server") + "/files/gone.doc", "UA",
				"attachment; filename=\"gone.doc\"", "application/msword", 10);
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_button_yes).performClick();
		final TextView refused = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_text_filesize);
		idleUntil(() -> refused.getText().toString().startsWith("读取数据失败"));
		assertEquals("读取数据失败，请检查网络链接，稍后重试", refused.getText().toString());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "TelnoVik/download/gone.doc").exists());
	}

	@Test
	public void careerAndNewsPagesGoToTheServerSettingOrShowTheMissingAccount() throws Exception {
		Intent career = new Intent(context, SingleWebPageActivity.class).putExtra("site_id", 11).putExtra("fetch_credential", true);
		SingleWebPageActivity page = Robolectric.buildActivity(SingleWebPageActivity.class, career).setup().get();
		assertNull(page(page, "0"));
		TextView text = (TextView) page.findViewById(R.id.text);
		assertEquals(NO_ACCOUNT, text.getText().toString());

		// as the home grid opens them (career: site 11 with the account; news: site 12)
		ownAccount("teacher07", "t07-secret");
		String server = "http://" + System.getProperty("telnovik.server");
		PostRecordingWebView grad = shadow(page(Robolectric.buildActivity(SingleWebPageActivity.class, career).setup().get(), "0"));
		assertEquals(server + "/do/off/ui/auth/login/post/APP_ID_PLACEHOLDER_3/0?/xsglxt/f/jyxt/anony/loginRedirect", grad.postedUrl);
		assertEquals("i_user=teacher07&i_pass=t07-secret", grad.postedData);
		Intent news = new Intent(context, SingleWebPageActivity.class).putExtra("site_id", 12);
		PostRecordingWebView newsPage = shadow(page(Robolectric.buildActivity(SingleWebPageActivity.class, news).setup().get(), "0"));
		assertNull(newsPage.postedUrl);
		assertEquals(server + "/publish/thunews/index.html", newsPage.getLastLoadedUrl());
	}

	@Test
	public void oldTabsOpenOnTheHomeTabWhereTheTitleBarButtonsWaitForAPage() {
		WebviewTabActivity tabs = Robolectric.buildActivity(WebviewTabActivity.class).setup().get();
		tabs.findViewById(R.id.custom_titlebar_refresh_btn).performClick();
		tabs.findViewById(R.id.custom_titlebar_left_btn).performClick();
		tabs.findViewById(R.id.custom_titlebar_right_btn).performClick();
		assertEquals("home", tabs.getTabHost().getCurrentTabTag());
		assertTrue(tabs.getTabHost().getCurrentView().findViewById(R.id.webview_mportal).isShown());
		assertTrue(tabs.getTabHost().getCurrentView().findViewById(R.id.webview_lib).isShown());
	}

	@Test
	public void oldTabsShowThePostedPortalInANewTabOnceItStarts() {
		ownAccount("teacher07", "t07-secret");
		WebviewTabActivity tabs = Robolectric.buildActivity(WebviewTabActivity.class).setup().get();
		tabs.findViewById(R.id.webview_mportal).performClick();
		WebView web = PostRecordingWebView.lastPosting;
		shadowOf(web).getWebViewClient().onPageStarted(web, shadow(web).postedUrl, null);
		assertEquals("1", tabs.getTabHost().getCurrentTabTag());
		assertTrue(web == tabs.createTabContent("1"));
		assertEquals("userName=teacher07&password=t07-secret", shadow(web).postedData);
		assertNull(shadow(web).getLastLoadedUrl());
	}

	@Test
	public void fragmentTabsOpenThePortalPageThatASiteButtonPosts() {
		ownAccount("teacher07", "t07-secret");
		SSOTabHostActivity tabs = Robolectric.buildActivity(SSOTabHostActivity.class).setup().get();
		tabs.findViewById(R.id.webview_mportal).performClick();
		PostRecordingWebView web = shadow(page(tabs, "0"));
		assertEquals(SSOWebpageFragment.SITES[0][0], web.postedUrl);
		assertEquals("userName=teacher07&password=t07-secret", web.postedData);
	}

	// the screen's cookie fetch ends and posts its result while the activity is stopped
	private static void awaitCookieFetchOf(Class<?> screen) throws InterruptedException {
		for (Thread fetch : Thread.getAllStackTraces().keySet())
			if (fetch.getClass().getEnclosingClass() == screen)
				fetch.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fragmentTabsLeftDuringTheCookieFetchOpenThePageTabOnReturn() throws Exception {
		ownAccount("teacher07", "t07-secret");
		ActivityController<SSOTabHostActivity> controller = Robolectric.buildActivity(SSOTabHostActivity.class).setup();
		SSOTabHostActivity tabs = controller.get();
		tabs.findViewById(R.id.webview_lib).performClick();
		controller.pause().saveInstanceState(new Bundle()).stop();
		awaitCookieFetchOf(SSOTabHostActivity.class);
		controller.restart().resume();
		assertEquals("0", ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertEquals(SSOWebpageFragment.SITES[3][0], shadowOf(page(tabs, "0")).getLastLoadedUrl());
	}

	@Test
	public void actionBarTabsLeftDuringTheCookieFetchOpenThePageTabOnReturn() throws Exception {
		ownAccount("teacher07", "t07-secret");
		Intent intent = new Intent(context, SSOActionBarTabActivity.class).putExtra("site_id", 3);
		ActivityController<SSOActionBarTabActivity> controller = Robolectric.buildActivity(SSOActionBarTabActivity.class, intent)
				.create().start().postCreate(null).resume();
		controller.pause().saveInstanceState(new Bundle()).stop();
		awaitCookieFetchOf(SSOActionBarTabActivity.class);
		controller.restart().resume();
		assertEquals(1, controller.get().getSupportActionBar().getTabCount());
		assertEquals(SSOWebpageFragment.SITES[3][0], shadowOf(page(controller.get(), "0")).getLastLoadedUrl());
	}

	@Test
	public void fragmentTabsTurnedShowTheHomeButtonsAloneAndOpenTheNextSiteAnew() {
		ownAccount("teacher07", "t07-secret");
		ActivityController<SSOTabHostActivity> controller = Robolectric.buildActivity(SSOTabHostActivity.class).setup();
		controller.get().findViewById(R.id.webview_info).performClick();
		assertEquals(SSOWebpageFragment.SITES[1][0], shadow(page(controller.get(), "0")).postedUrl);
		controller.recreate();
		SSOTabHostActivity turned = controller.get();
		assertNull(turned.getSupportFragmentManager().findFragmentByTag("0"));
		turned.findViewById(R.id.webview_mportal).performClick();
		assertEquals(SSOWebpageFragment.SITES[0][0], shadow(page(turned, "0")).postedUrl);
	}
}
