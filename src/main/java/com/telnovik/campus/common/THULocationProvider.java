/*
 * Polls a remote location query while the device's Wi-Fi SSID matches the accepted prefixes,
 * sending the Wi-Fi MAC and BSSID. The resulting Location is delivered to registered listeners.
 * reg starts a Timer whose UpdateTask posts update onto mHandler's thread. Removing the last
 * listener, or a null Common.ct when the task fires, cancels the timer through clear. lastpos
 * holds the newest fix across calls and sets the first delay of the next schedule.
 */
package com.telnovik.campus.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

import com.telnovik.campus.map.GPoint;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class THULocationProvider {
	/**
	 * Box corners used by inTHU: x1 < x2 are longitudes and y2 < y1 are latitudes.
	 */
	public final static double x1 = 116.310739;
	public final static double y1 = 40.015902;
	public final static double x2 = 116.340994;
	public final static double y2 = 39.991378;
	
	private static ArrayList<LocationListener> ll;
	private static Timer timer;
	private static TimerTask task;
	public final static String PROVIDER = "thu";
	
	private static String mac;
	private static Location lastpos;
	
	/**
	 * The setting is in seconds and defaults to 180, so the period is 180000 ms.
	 */
	public static int getPeriod(){
		return Common.getSetting(Common.ct).getInt("THULocationPeriod", 180) * 1000;
	}
	
	/**
	 * A Handler built this way is bound to the looper of the thread that first loads this class,
	 * so update and listener callbacks run there.
	 */
	public static Handler mHandler = new Handler();
	
	protected static class UpdateTask extends TimerTask{
		@Override
		public void run() {
			if (Common.ct == null){
				clear();
			} else{
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						update();
					}
				});
			}
		}
	}
	
	public static String getMacAddress(){
		// The MAC is read once and cached for later calls.
		if (mac == null){
			WifiManager wifi = (WifiManager) Common.ct.getSystemService(Context.WIFI_SERVICE); 
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();			
		}
		return mac;
	}
	
	public static String getBssid(){
		WifiManager wifi = (WifiManager) Common.ct.getSystemService(Context.WIFI_SERVICE);
		// Returns an empty string when Wi-Fi is off.
		return (!wifi.isWifiEnabled())?"":wifi.getConnectionInfo().getBSSID();
	}
	
	public static boolean isAvailable(){
		if (Common.getSetting(Common.ct).getBoolean("canTHULocation", true)){
			WifiManager wifi = (WifiManager) Common.ct.getSystemService(Context.WIFI_SERVICE);
			if (!wifi.isWifiEnabled()) return false;
			WifiInfo info = wifi.getConnectionInfo();
			String ss = info.getSSID();
			return ss!=null && (ss.startsWith("\"Tsinghua") || ss.startsWith("Tsinghua") || ss.startsWith("\"TSINGHUA"));
		}
		return false;
	}
	
	/**
	 * Restarts polling after the given delay, but only if listeners remain. update uses this to
	 * push the next query back after a network error.
	 */
	public static void reload(int delay){
		if (timer != null){
			timer.cancel();
			timer = null;
			task = null;
		}
		if (ll!=null && ll.size()>0){
			timer = new Timer();
			task = new UpdateTask();
			timer.schedule(task, delay, getPeriod());
		}
	}
	
	public static Location getLastKnownLocation(){
		return lastpos;
	}
	
	public static synchronized void reg(LocationListener l){
		if (ll == null) ll = new ArrayList<LocationListener>();
		if (!ll.contains(l)) ll.add(l);
		// A null task means no timer is running. Later listeners join the existing schedule
		// instead of starting a new one.
		if (task == null){
			task = new UpdateTask();
			long delay = 0;
			if (lastpos != null){
				// Remaining time until one period after the last fix; a fix older than one period
				// triggers an immediate query.
				delay = getPeriod()-(System.currentTimeMillis()-lastpos.getTime());
				if (delay<0) delay = 0;
			}
			timer = new Timer();
			timer.schedule(task, delay, getPeriod());
		}
	}
	public static synchronized void release(LocationListener l){
		if (ll!=null){
			ll.remove(l);
			if (ll.size()==0){
				clear();
			}
		}
	}
	public static void clear(){
		ll.clear();
		if (timer != null) timer.cancel();
		timer = null;//release resource
		task = null;
	}
	
	public static void update(){
		if (isAvailable()){
			SearchHandler sh = new SearchHandler(Common.ct, new ResultProcessor() {
				@Override
				public void processResult(Bundle bd) {
					if (bd!=null){
						if (bd.getInt("rsCode")==UrlGet.RC_SUCCESS){
							try {
								JSONObject res = new JSONObject(bd.getString("rsData"));
								// Only replies with a positive "time" produce a fix. Other replies
								// leave lastpos and the listeners untouched.
								if (res.optLong("time")>0){
									Location loc = new Location(PROVIDER);
									double x = res.optDouble("x"), y=res.optDouble("y");
									// The offset GPSFix gives at (x, y) is applied in reverse. If
									// getLng returns x+0.006, the stored longitude is x-0.006.
									double diffx = x-GPSFix.getLng(x, y);
									double diffy = y-GPSFix.getLat(x, y);
									loc.setLongitude(x+diffx);
									loc.setLatitude(y+diffy);
									loc.setAltitude(100.0);
									loc.setTime(System.currentTimeMillis());
									Bundle sbd = new Bundle();
									sbd.putString("poi", res.optString("poi"));
									sbd.putString("poif", res.optString("poif"));
									loc.setExtras(sbd);
									// lastpos is set before notifying, so a listener calling
									// getLastKnownLocation sees this fix.
									lastpos = loc;
									for (int i=0; i<ll.size(); i++){
										ll.get(i).onLocationChanged(loc);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (bd.getInt("rsCode")==UrlGet.RC_NETERROR){
							// After a network error the next query comes 24 s later, then repeats
							// at the normal period.
							reload(24000);
						}
					}
				}
			});
			sh.hideDialog = true;
			Bundle bd = new Bundle();
			bd.putInt("type", 103017);
			bd.putString("mac", getMacAddress());
			bd.putString("bssid", getBssid());
			sh.search(bd);
		}
	}
	
	public static boolean inTHU(GPoint p){
		// The bounds are strict, so a point exactly on an edge counts as outside.
		return p.getLng()>x1 && p.getLng()<x2 && p.getLat()>y2 && p.getLat()<y1;
	}
}
