package com.telnovik.mainsetting;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import android.view.View;
import android.widget.TextView;

import com.telnovik.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedBackAdapterTest {

	@Test
	public void theFirstMessageShowsItsTime() {
		// the first message carries no new-day flag (the rule that sets it: FeedBackTest), yet shows its time
		FeedBackAdapter adapter = new FeedBackAdapter(new ArrayList<FeedBackMessage>(Arrays.asList(
				new FeedBackMessage("hi", "2024-3-5| 9:07", false))), RuntimeEnvironment.getApplication());
		View first = adapter.getView(0, null, null);
		TextView time = (TextView) first.findViewById(R.id.textview_msg_timestamp);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("2024-3-5  9:07", time.getText().toString());
		assertEquals("hi", ((TextView) first.findViewById(R.id.textview_msg_text)).getText().toString());
	}
}
