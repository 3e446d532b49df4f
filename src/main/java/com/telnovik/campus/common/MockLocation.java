package com.telnovik.campus.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the "gps" provider with a test provider that replays points, when the "canMockLocation"
 * setting is on.
 */
public class MockLocation {
	
	private static LocationManager lm = null;

	private static MockLocationProvider mockLP = null;

	public static void init() {
			SharedPreferences setting = Common.getSetting(Common.ct);
			boolean canMockLocation = setting.getBoolean("canMockLocation", false);
			if (canMockLocation)
				start();
	}
	public static boolean isRunning() {
		return mockLP!=null;
	}

	/**
	 * Calls after the first are ignored while a replay is running. Any exception is dropped,
	 * leaving mockLP null.
	 */
	public static void start() {
			lm = (LocationManager) Common.ct
					.getSystemService(Context.LOCATION_SERVICE);
			try {
				if (mockLP == null) {
					lm.addTestProvider("gps", false, false, false, false, true,
							true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
					lm.setTestProviderEnabled("gps", true);
					List<String> data = new ArrayList<String>();
					// These are the defaults. A readable mock.txt replaces them entirely, one
					// "lng,lat[,seconds[,?,bearing[,speed]]]" line per point.
					data.add("116.326420,40.000708,60");
					data.add("116.321149,40.008214,60");
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File path = Environment.getExternalStorageDirectory();
						File file = new File(path.getAbsolutePath() + File.separator
								+ "mock.txt");
						if (file.exists()) {
							BufferedReader rd = new BufferedReader(
									new InputStreamReader(new FileInputStream(file)));
							String line;
							data.clear();
							while ((line = rd.readLine()) != null) {
								data.add(line);
							}
						}
					}
					mockLP = new MockLocationProvider(lm, "gps", data);
					mockLP.start();
				}
			} catch (Exception exc) {
			}
	}
	
	/**
	 * Sets the flag instead of interrupting, so the thread exits only after its current sleep,
	 * which lasts at most 2 s.
	 */
	public static void stop() {
		if (mockLP!=null) {
			mockLP.isStop = true;
			lm.removeTestProvider("gps");
			mockLP = null;
		}
	}

	public static class MockLocationProvider extends Thread {
		private String mocLocationProvider = "gps";

		private LocationManager locationManager;

		private List<String> data;
		
		private long delay;
		
		public boolean isStop;
		
		public MockLocationProvider(LocationManager locationManager,
				String mockProviderName, List<String> data) throws IOException {
			this.locationManager = locationManager;
			this.mocLocationProvider = mockProviderName;
			this.data = data;
			this.delay = 0;
		}

		/**
		 * Replays points in a loop. Lines with fewer than two fields are skipped, and the last
		 * point repeats until stopped.
		 */
		public void run() {
			for (int i = 0; i < data.size(); i++){
				String[] tokens = data.get(i).split(",");
				if (tokens.length<2){
					// Reaching the end on a skipped line restarts the loop at index 0.
					if (data.size() == i + 1)
						i = -1;
					continue;
				}
				Double geoLati = Double.valueOf(tokens[1]);
				Double geoLongti = Double.valueOf(tokens[0]);
				Location mockLocation = new Location(mocLocationProvider);
				mockLocation.setLatitude(geoLati);
				mockLocation.setLongitude(geoLongti);
				mockLocation.setAltitude(100);
				if (tokens.length > 3) {
					mockLocation.setBearing(Float.valueOf(tokens[3]));
					if (tokens.length > 4)
						mockLocation.setSpeed(Float.valueOf(tokens[4]));
				}
				mockLocation.setTime(System.currentTimeMillis());
				mockLocation.setAccuracy(5);
				mockLocation.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
				locationManager.setTestProviderLocation(mocLocationProvider,
						mockLocation);
				try {
					long delay = 1000;
					if (tokens.length > 2) {
						delay = Math.round(1000 * Double.valueOf(tokens[2]));
						// Long waits are split into 2 s steps that resend the same point. For
						// example, 5 s becomes 2 + 2 + 1 s, with this.delay holding the remainder
						// and i-- repeating the point.
						if (delay > 2000) {
							if (this.delay > 2000) {
								this.delay -= 2000;
								i--;
								delay = 2000;
							} else if (this.delay > 0) {
								delay = this.delay;
								this.delay = 0;
							} else {
								this.delay = delay - 2000;
								i--;
								delay = 2000;
							}
						}
					}
					Thread.sleep(delay);
					if (isStop) return;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Holding i at the last point keeps that point re-emitted until stop.
				if (data.size() == i + 1)
					i--;
			}
		}
	}
}
