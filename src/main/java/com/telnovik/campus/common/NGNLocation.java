package com.telnovik.campus.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

/**
 * Merges the network, gps and "thu" sources into one stream for ll, preferring whichever is
 * fresher by the rules in each listener.
 */
public class NGNLocation {

	private LocationListener networkl = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// A network fix replaces a GPS one only after the GPS fix is gpsCanOldTime older. It
			// replaces a thu fix only when thu is unavailable or its fix is older than two
			// periods.
			if (lastpos == null
					|| lastsrc == 0
					|| (lastsrc == 1 && location.getTime() > lastpos.getTime()
							+ gpsCanOldTime)
					|| (lastsrc == 2 && (!THULocationProvider.isAvailable() || lastpos
							.getTime() < System.currentTimeMillis()
							- THULocationProvider.getPeriod() * 2))) {
				lastpos = location;
				lastsrc = 0;
				if (ll != null)
					ll.onLocationChanged(location);
			}
			// Network fixes also act as the check that turns thu on or off as its availability
			// changes.
			if (!canTHU && THULocationProvider.isAvailable())
				setEnable("thu");
			if (canTHU && !THULocationProvider.isAvailable())
				setDisable("thu");
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	private LocationListener gpsl = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (lastpos == null
					|| lastsrc == 0
					|| lastsrc == 1
					|| (lastsrc == 2 && (!THULocationProvider.isAvailable() || lastpos
							.getTime() < System.currentTimeMillis()
							- THULocationProvider.getPeriod() * 2))) {
				lastpos = location;
				lastsrc = 1;

				// Only accepted GPS fixes enter the 6-slot ring. lposid always points at the
				// oldest entry, which getBearing uses.
				lpos[lposid] = location;
				lposid = (lposid + 1) % lpos.length;
				if (ll != null)
					ll.onLocationChanged(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private LocationListener thul = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Thu fixes always win. Delivery is posted to the handler, so ll runs on the thread
			// that created NGNLocation, and lastpos is read when the post runs, not when it was
			// queued.
			lastpos = location;
			lastsrc = 2;
			if (ll != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						ll.onLocationChanged(lastpos);
					}

				});
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public LocationListener ll = null;

	private int gpsCanOldTime;

	private int minTime;

	private int minDistance;

	private Location[] lpos;

	private int lposid;

	private Handler handler;

	public LocationManager lm;

	public Location lastpos;

	public int lastsrc;

	public boolean canNetwork = false;

	public boolean canGPS = false;

	public boolean canTHU = false;

	public boolean THUWarning = false;

	public boolean GPSWarning = false;

	public boolean ok = false;

	private GPSStatusReceiver receiver;

	public NGNLocation(Context ct, int minTime, int minDistance,
			LocationListener ll) {
		lm = (LocationManager) ct.getSystemService(Context.LOCATION_SERVICE);
		THUWarning = false;
		GPSWarning = false;
		this.ll = ll;
		this.minTime = minTime;

		handler = new Handler();
		// For example, a minTime of 10000 gives max(40000, 60000) = 60000 ms.
		gpsCanOldTime = minTime + 30000 > 60000 ? minTime + 30000 : 60000;
		this.minDistance = minDistance;
		lpos = new Location[6];
		lposid = 0;
		for (int i = 0; i < lpos.length; i++)
			lpos[i] = null;
		Common.getSetting(ct).getBoolean("canMockLocation", false);
		try {
			List<String> all = lm.getProviders(true);
			// locals only; the fields are set by setEnable
			boolean canNetwork = false;
			boolean canGPS = false;
			ok = false;
			lastpos = null;
			// The loop stops early once both providers are found. `continue` keeps a single entry
			// from matching both.
			for (int i = 0; i < all.size() && (!canGPS || !canNetwork); i++) {
				if (!canNetwork && all.get(i).equalsIgnoreCase("network")) {
					canNetwork = true;
					continue;
				}
				if (!canGPS && all.get(i).equalsIgnoreCase("gps")) {
					canGPS = true;
				}
			}
			if (canNetwork)
				setEnable("network");
			if (THULocationProvider.isAvailable())
				setEnable("thu");
			if (canGPS)
				setEnable("gps");
			if (!canGPS && !canNetwork && THULocationProvider.isAvailable()) {
			}
			ok = true;
		} catch (Exception exc) {
		}
		receiver = new GPSStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.location.GPS_ENABLED_CHANGE");
		filter.addAction("android.location.GPS_FIX_CHANGE");
		Common.ct.registerReceiver(receiver, filter);
		if (!THULocationProvider.isAvailable())
			THUWarning = true;
		// This reads the field set by setEnable, not the local, so a warning appears only when gps
		// was never actually registered.
		if (!this.canGPS)
			GPSWarning = true;
	}

	private void setEnable(String way) {
		// `==` compares references, so only the string literals used in this class match. An equal
		// string built at runtime would fall through silently.
		if (way == "gps") {
			if (!this.canGPS && lm.isProviderEnabled(way)) {
				this.canGPS = true;
				Location temp = lm.getLastKnownLocation("gps");
				// A cached GPS fix is kept unless the current one is more than gpsCanOldTime
				// newer.
				if (temp != null
						&& (lastpos == null || lastpos.getTime() < temp
								.getTime() + this.gpsCanOldTime)) {
					lastpos = temp;
					lastsrc = 1;
				}
				lm.requestLocationUpdates("gps", this.minTime, this.minDistance,
						this.gpsl);
			}
		} else if (way == "network") {
			if (!this.canNetwork
					&& lm.isProviderEnabled(way)
					&& !Common.getSetting(Common.ct).getBoolean("canMockLocation",
							false)) {
				this.canNetwork = true;
				Location temp = lm.getLastKnownLocation("network");
				if (temp != null
						&& (lastpos == null || lastpos.getTime() < temp.getTime())) {
					lastpos = temp;
					lastsrc = 0;
				}
				// Network updates are never requested more often than every 20 s.
				lm.requestLocationUpdates("network",
						this.minTime > 20000 ? this.minTime : 20000,
						this.minDistance, this.networkl);
			}
		} else if (way == "thu") {
			if (!this.canTHU
					&& THULocationProvider.isAvailable()
					&& !Common.getSetting(Common.ct).getBoolean("canMockLocation",
							false)) {
				this.canTHU = true;
				Location temp = THULocationProvider.getLastKnownLocation();
				if (temp != null
						&& temp.getTime() > System.currentTimeMillis()
								- THULocationProvider.getPeriod() * 10) {
					lastpos = temp;
					lastsrc = 2;
				}
				THULocationProvider.reg(thul);
			}
		}
	}

	private void setDisable(String way) {
		setDisable(way, false);
	}

	/**
	 * Setting release overrides the mock setting, which would otherwise keep GPS registered.
	 */
	private void setDisable(String way, boolean release) {
		if (way == "gps") {
			if (this.canGPS
					&& (release || !Common.getSetting(Common.ct).getBoolean(
							"canMockLocation", false))) {
				lm.removeUpdates(this.gpsl);
				this.canGPS = false;
			}
		} else if (way == "network") {
			if (this.canNetwork) {
				lm.removeUpdates(this.networkl);
				this.canNetwork = false;
			}
		} else if (way == "thu") {
			if (this.canTHU) {
				this.canTHU = false;
				THULocationProvider.release(this.thul);
			}
		}
	}

	protected void onStatusChanged(String way, int status, Bundle extras) {
		// Losing the fix turns the fallback sources on, and regaining it turns them off.
		if (way == "gps" && (status == LocationProvider.TEMPORARILY_UNAVAILABLE || status == LocationProvider.OUT_OF_SERVICE)) {
			lastsrc = 0;
			setEnable("network");
			setEnable("thu");
		} else if (way == "gps" && status == LocationProvider.AVAILABLE) {
			setDisable("thu");
			setDisable("network");
		}
	}

	public class GPSStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ct, Intent it) {
			if (it.getAction()
					.equalsIgnoreCase("android.location.GPS_ENABLED_CHANGE")) {
				if (it.getBooleanExtra("enabled", false)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							setEnable("gps");
						}
					});
				} else if (!lm.isProviderEnabled("gps")) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							setDisable("gps");
							setEnable("network");
							setEnable("thu");
						}
					});
				}
			} else if (it.getAction().equalsIgnoreCase(
					"android.location.GPS_FIX_CHANGE")) {
				if (it.getBooleanExtra("enabled", false)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onStatusChanged("gps",
									LocationProvider.AVAILABLE, null);
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							onStatusChanged("gps",
									LocationProvider.TEMPORARILY_UNAVAILABLE,
									null);
						}
					});
				}
			}
		}
	}

	/**
	 * Must be called once. unregisterReceiver throws if the receiver was already removed.
	 */
	public void release() {
		setDisable("gps", true);
		setDisable("network", true);
		setDisable("thu", true);
		Common.ct.unregisterReceiver(receiver);
	}

	public float getBearing() {
		// Slot lposid holds the oldest ring fix. A bearing is derived only if that fix is under 30
		// s older than lastpos.
		if (lpos[lposid] != null && lastpos != null
				&& lastpos.getTime() - lpos[lposid].getTime() < 30000) {
			// atan2 of dLng, dLat is converted to degrees in [0, 360), matching Location
			// bearings.
			float bearing = (float) Math.toDegrees(Math.atan2(lastpos.getLongitude() - lpos[lposid]
					.getLongitude(),
					lastpos.getLatitude() - lpos[lposid].getLatitude()));
			if (bearing < 0)
				bearing += 360;
			float diff = Math.abs(bearing - lastpos.getBearing());
			// When the bearings disagree, the ring is cleared so stale points stop affecting later
			// calls.
			if (Math.min(diff, 360 - diff) < 30) {
				return bearing;
			} else {
				for (int i = 0; i < lpos.length; i++)
					lpos[i] = null;
				return lastpos.getBearing();
			}
		} else if (lastpos != null)
			return lastpos.getBearing();
		else
			return 0;
	}
	
	/**
	 * The distance is measured in degrees, with dis scaled by 1e-5 per unit. The comparison is
	 * strict, so points exactly dis apart are not near.
	 */
	public static boolean isNear(Location loc1, Location loc2, double dis) {
		return Math.pow(loc1.getLatitude()-loc2.getLatitude(), 2)
				+Math.pow(loc1.getLongitude()-loc2.getLongitude(), 2)
				<Math.pow(0.00001*dis, 2);
	}
	
	public static boolean isNear(double x1, double y1, double x2, double y2, double dis) {
		return Math.pow(x1-x2, 2)
				+Math.pow(y1-y2, 2)
				<Math.pow(0.00001*dis, 2);
	}
}
