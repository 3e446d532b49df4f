/*
 * Opens the map screen only when the device has a connected network. onCreate sets the theme and
 * action bar, shows a waiting hint, then starts a thread that runs the check. On success it starts
 * MapviewGaodeActivity; otherwise it shows a no-network message for four seconds. Either way it
 * closes the hint and finishes.
 */
package com.telnovik.maps;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.TelnoVikApp;
import com.telnovik.main.R;

/**
 * Shows a waiting hint while checking the network connection before opening the map.
 */
public class WaitingActivity extends WaitInterface{
	
	/**
	 * Runs off the main thread, started from onCreate; each branch ends by closing the hint and
	 * finishing this activity.
	 */
	private Runnable run =  new Runnable() {
		public void run() {
			final ConnectivityManager connectivityManager = (ConnectivityManager) 
					getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			final NetworkInfo netinfo = connectivityManager
					.getActiveNetworkInfo();

			// A null NetworkInfo means no active network and takes the no-network branch, as does
			// any state other than CONNECTED.
			if (netinfo != null && netinfo.getState() == State.CONNECTED) {
				Log.i(this.getClass().getName(), "The net was connected");
			    ((TelnoVikApp) getApplication()).getDbHelper();
			    		
				Intent intent = new Intent(WaitingActivity.this,MapviewGaodeActivity.class);
				intent.putExtra(WaitingActivity.this.getPackageName()+".default", "");
				startActivity(intent);
				waitClose();
				WaitingActivity.this.finish();				
			} else {
				Log.i(this.getClass().getName(), "The net was bad!");
				showResult(getResources().getString(R.string.location_no_network));
				
				try {
					// Keeps the no-network message on screen for four seconds before the activity
					// closes.
					Thread.sleep(4000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				waitClose();
				WaitingActivity.this.finish();
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies when the views are built.
		if(DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps_waiting);
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_maps_small);
			actionBar.setTitle(getResources().getString(R.string.my_location));
		}
		showWait(getResources().getString(R.string.location_wait));
		
		Thread t = new Thread(run);
		t.start();
    }

}
