/*
 * Hosts BuildingCurveChartFragment full screen under an action bar that shows a title and an Up
 * button. The activity forwards the building order and user count from its launching Intent to the
 * fragment as arguments. The Up button closes the activity.
 */
package com.telnovik.classroom;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

/**
 * Shell to display the BuildingCurveChartFragment,
 * with a title and a go back button.
 * 
 */
public class BuildingCurveChartShellActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the action bar and views created
		// afterwards use it.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// show go back button and set title
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_classroom);
			actionBar.setTitle(getResources().getString(R.string.classroom_recommend));
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// Generate the actual root fragment
		BuildingCurveChartFragment curveChartFragment = new BuildingCurveChartFragment();
		// Put the necessary parameters into the arguments
		Bundle argument = new Bundle();
		// The Intent extras are copied under the same keys the fragment reads; a missing building
		// order becomes 0 and a missing nUsers becomes null.
		int buildingID = getIntent().getIntExtra("BuildingOrder", 0);
		String nUsers = getIntent().getStringExtra("nUsers");
		argument.putInt("BuildingOrder", buildingID);
		argument.putString("nUsers", nUsers);
		curveChartFragment.setArguments(argument);
		// Add the fragment to the activity.
		if (savedInstanceState == null) {
			fragmentTransaction.add(android.R.id.content, curveChartFragment);
			fragmentTransaction.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// Pressing the Up button closes this shell and returns to the previous screen.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
			
		}
		return ret;
	}

}
