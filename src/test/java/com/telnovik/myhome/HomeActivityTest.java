package com.telnovik.myhome;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.telnovik.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private String shown() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		return ((TextView) activity.findViewById(R.id.myhome_account)).getText().toString();
	}

	@Test
	public void showsTheCampusAccountOrThatThereIsNone() {
		assertEquals("Not logged in to the campus Wi-Fi", shown());
		RuntimeEnvironment.getApplication().getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE)
				.edit().putString("username", "zhang3").commit();
		assertEquals("Campus account: zhang3", shown());
	}
}
