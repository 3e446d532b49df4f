package com.telnovik.mainsetting;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.telnovik.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllRightsActivityTest {

	@Test
	public void aboutScreenShowsTheManifestVersion() {
		AllRightsActivity activity = Robolectric.buildActivity(AllRightsActivity.class).setup().get();
		TextView version = (TextView) activity.findViewById(R.id.allrights_versionname_textview);
		assertEquals("v1.0", version.getText().toString());
	}
}
