package com.telnovik.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The update check: a newer version offers the download, the same version says it is current. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
	}

	private static TextView check(UpdateActivity activity) throws InterruptedException {
		activity.findViewById(R.id.check_update_btn).performClick();
		TextView answer = (TextView) activity.findViewById(R.id.update_new_version_textview);
		for (int i = 0; i < 200 && answer.getText().length() == 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer;
	}

	@Test
	public void aNewerVersionOffersTheApkDownload() throws Exception {
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertEquals("最新版本是 v1.1,开始下载更新", check(activity).getText().toString());
		Dialog dialog = null;
		for (int i = 0; i < 200 && !((dialog = ShadowDialog.getLatestDialog()) != null
				&& dialog.findViewById(R.id.custom_dialog_edittext_filename) != null); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		EditText name = (EditText) dialog.findViewById(R.id.custom_dialog_edittext_filename);
		assertEquals("TelnoVik.apk", name.getText().toString());
	}

	@Test
	public void theSameVersionIsCurrent() throws Exception {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.versionCode = 2;
		info.versionName = "1.1";
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertTrue(check(activity).getText().toString().endsWith("无需更新"));
	}
}
