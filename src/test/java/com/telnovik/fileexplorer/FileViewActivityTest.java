package com.telnovik.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.telnovik.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileViewActivityTest {

	private File folder;

	@Before
	public void setUp() {
		folder = new File(Environment.getExternalStorageDirectory().getPath() + "/TelnoVik/download/");
		folder.mkdirs();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
	}

	private void save(String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			out.write(1);
		}
	}

	private ListView open(FileViewActivity activity) {
		return (ListView) activity.findViewById(R.id.file_list);
	}

	@Test
	public void listsTheDownloadsAndOpensTheTappedOne() throws Exception {
		save("notes.pdf");
		save("a.zip");
		Intent viewer = new Intent(Intent.ACTION_VIEW);
		viewer.addCategory(Intent.CATEGORY_DEFAULT);
		viewer.setDataAndType(Uri.fromFile(new File(folder, "notes.pdf")), "application/pdf");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "a.pdf.viewer";
		info.activityInfo.name = "Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(viewer, info);

		FileViewActivity activity = Robolectric.buildActivity(FileViewActivity.class).setup().get();
		ListView list = open(activity);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("a.zip", list.getAdapter().getItem(0));
		assertEquals("notes.pdf", list.getAdapter().getItem(1));

		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(new File(folder, "notes.pdf")), started.getData());
		assertEquals("application/pdf", started.getType());

		// no app views a zip here: the screen says so and starts nothing
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.fileexplorer_no_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTappedFolderListsItsFilesAndBackReturnsToTheFolderAbove() throws Exception {
		new File(folder, "papers/old").mkdirs();
		save("papers/x.pdf");
		save("papers/old/y.txt");
		save("a.zip");
		FileViewActivity activity = Robolectric.buildActivity(FileViewActivity.class).setup().get();
		ListView list = open(activity);
		list.performItemClick(null, 1, 1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("old", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("y.txt", list.getAdapter().getItem(0));

		activity.onBackPressed();
		assertEquals("x.pdf", list.getAdapter().getItem(1));
		activity.onBackPressed();
		assertEquals("a.zip", list.getAdapter().getItem(0));
		assertEquals("papers", list.getAdapter().getItem(1));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anEmptyFolderShowsThatThereIsNothing() {
		FileViewActivity activity = Robolectric.buildActivity(FileViewActivity.class).setup().get();
		assertEquals(0, open(activity).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.file_empty).getVisibility());
	}
}
