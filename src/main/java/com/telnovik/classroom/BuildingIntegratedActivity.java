package com.telnovik.classroom;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

/**
 * Shell to display the BuildingScheduleFragment of a building that supports class choosing,
 * with a title and a go back button.
 */
public class BuildingIntegratedActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_classroom);
			actionBar.setTitle(getResources().getString(R.string.classroom_recommend));
		}

		if (savedInstanceState == null) {
			// The fragment reads the intent extras from its arguments, under the same keys.
			BuildingScheduleFragment scheduleFragment = new BuildingScheduleFragment();
			Bundle argument = new Bundle();
			argument.putInt("BuildingOrder", getIntent().getIntExtra("BuildingOrder", 0));
			argument.putString("nUsers", getIntent().getStringExtra("nUsers"));
			scheduleFragment.setArguments(argument);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(android.R.id.content, scheduleFragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
