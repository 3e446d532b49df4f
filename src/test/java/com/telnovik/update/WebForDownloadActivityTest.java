package com.telnovik.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebForDownloadActivityTest {

	@Test
	public void downloadPageSavesTheOfferedApk() throws Exception {
		StubServer.ensureStarted();
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		update.findViewById(R.id.update_url).performClick();
		Intent intent = shadowOf(update).getNextStartedActivity();
		assertEquals(WebForDownloadActivity.class.getName(), intent.getComponent().getClassName());
		WebForDownloadActivity page = Robolectric.buildActivity(WebForDownloadActivity.class, intent).setup().get();
		WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// the official build's download page, on the server setting's host
		assertEquals("http://" + System.getProperty("telnovik.server") + "/app_download.html", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).getDownloadListener().onDownloadStart(URLConfigClass.APP_DOWNLOAD_URL, "UA",
				"attachment; filename=\"TelnoVik.apk\"", "application/vnd.android.package-archive", 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button yes = (Button) dialog.findViewById(R.id.custom_dialog_button_yes);
		yes.performClick();
		TextView size = (TextView) dialog.findViewById(R.id.custom_dialog_text_filesize);
		for (int i = 0; i < 200 && !size.getText().toString().endsWith("下载完成"); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(size.getText().toString().endsWith("下载完成"));
		File apk = new File(Environment.getExternalStorageDirectory(), "TelnoVik/download/TelnoVik.apk");
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
			assertEquals("version", zip.getNextEntry().getName());
			assertEquals("2|1.1", new Scanner(zip, "UTF-8").nextLine());
		}
	}

	@Test
	public void withoutTheServerSettingTheDownloadPageIsFetchedOverHttps() throws Exception {
		StubServer.ensureStarted();
		String server = System.getProperty("telnovik.server");
		// the other addresses are loaded under the setting, so no request leaves for the given hosts
		assertTrue(URLConfigClass.APP_CHECK_VERSION_URL.contains(server));
		System.clearProperty("telnovik.server");
		try {
			UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
			update.findViewById(R.id.update_url).performClick();
			assertEquals("https://mobileapp.example/app_download.html",
					shadowOf(update).getNextStartedActivity().getStringExtra("site_url"));
		} finally {
			System.setProperty("telnovik.server", server);
		}
	}
}
