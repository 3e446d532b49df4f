/*
 * Uploads daily app usage counters and recorded start and end times to two server endpoints, then
 * may raise an update notification. run gates the work on an is_running flag and a timestamp in
 * the "usage_stat" preferences, checked under a class-level lock, and treats a flag older than 600
 * seconds as stale. postDataToServer calls doPost and then postTimeDataToServer, in that order.
 * doPost builds a JSON payload from each past day listed in day_index, posts it, prunes the
 * uploaded keys on success and reads the reply for a newer version. postTimeDataToServer sends the
 * shared Constants.start and Constants.end lists and clears them once the server answers 200.
 */
package com.telnovik.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.push.others.Constants;
import com.telnovik.update.UpdateActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Uploads the not yet uploaded daily usage data and the recorded
 * lock times, and checks the server reply for a new app version.
 */

public class UsageStatThread_add_fan extends Thread {
	
	private static final String className = "UsageStatThread";
	private final Context mContext;
	/**
	 * Opened at the start of run; doPost and postTimeDataToServer both read and write it, so
	 * neither can be called before run has set it.
	 */
	private SharedPreferences mUsageStatSp;
	private static final int UPDATE_NOTIFY_ID = 1;
	/**
	 * Endpoint for the single JSON form field posted by doPost.
	 */
	private final String url = URLConfigClass.USAGE_STAT_URL;
	
	/**
	 * Endpoint for the mac/start/end form posted by postTimeDataToServer, built from the server
	 * host in URLConfigClass.
	 */
	private final String url2 = "http://"+URLConfigClass.SVR_1+"/telnovik/upload_lock_time";
	
	/**
	 * Fixed counter names; each past day's counter is read from the key "<day>.<name>", e.g.
	 * "<day>.wifi", and doPost merges these names with the set stored under
	 * UsageStatThread.STAT_KEYS.
	 */
	private static final String[] appNameArr = new String[]{
		"wifi", "sso", "classroom", "maps", 
		"main", "library", "news", "sslvpn", "mportal",
		"calendar","maps25d","campusnav","easyipv6","bus",
		"show"};
	
	/**
	 * The context is kept to reach preferences and system services from the worker thread.
	 */
	public UsageStatThread_add_fan(Context theContext){
		super();
		this.mContext = theContext;
	}
	
	public void run(){
		/*
		 * if SharedPreferences says another UsageStatThread is running, and 
		 * it has been running for more than 600 seconds, should
		 * do_post, otherwise just return. If no other thread running, do_post
		 */
		mUsageStatSp = mContext.getSharedPreferences("usage_stat", Context.MODE_PRIVATE);
		// The class lock keeps two instances from checking the flag and posting at the same time;
		// the stored flag and timestamp additionally cover a run recorded in preferences that was
		// never cleared.
		synchronized (UsageStatThread_add_fan.class) {
		if( !mUsageStatSp.getBoolean("is_running", false) ){
			/*
			 * no other UsageStatThread is running
			 */
			Log.d(className, "no other thread running");
			postDataToServer();
		}
		else{
			/*
			 * another UsageStatThread is running
			 */
			Log.d(className, "other thread running");
			// A missing timestamp defaults to 0, which always counts as older than 600 seconds.
			long lastRunTimestamp = mUsageStatSp.getLong("last_run_timestamp", 0);
			Time t = new Time();
			t.setToNow();
			// 600000 ms is 600 seconds; e.g. a timestamp written 11 minutes ago gives 660000 >=
			// 600000, so the stale flag is cleared and posting goes ahead, while under 10 minutes
			// the run just returns.
			if( t.toMillis(true) - lastRunTimestamp >= 600000L ){
				/*
				 * make sure that runtime is more than 600 seconds
				 */
				Log.d(className, "other thread running more than 600 sec");
				// The flag is cleared and committed first; doPost then sets it again with a fresh
				// timestamp.
				SharedPreferences.Editor sharedPrefEditor = mUsageStatSp.edit();
				sharedPrefEditor.putBoolean("is_running", false);
				sharedPrefEditor.commit();
				postDataToServer();
			}
		}
		}
	}
	
	private void postDataToServer(){
		// The time upload runs after doPost whether or not the usage upload succeeded.
		doPost();
		postTimeDataToServer();
	}
	
	private void postTimeDataToServer(){
		
		// Proceeds when at least one of the two shared lists has entries; with both empty nothing
		// is sent.
		if( !(Constants.start.isEmpty() && Constants.end.isEmpty()) ){
		
		SharedPreferences.Editor sharedPrefEditor = mUsageStatSp.edit();
		JSONObject jo = new JSONObject();
		String mac_addr = mUsageStatSp.getString("mac_addr", "");
		
		String starttime = new String();
		String endtime = new String();
		
		// The MAC is cached in preferences; on a cache miss it is read from the current Wi-Fi
		// connection and stored only when non-empty, so an empty result is looked up again on a
		// later run.
		if( mac_addr.equals("") ){
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mac_addr = null;
			if( wifiInfo != null )
				mac_addr = wifiInfo.getMacAddress();
			if( mac_addr == null )
				mac_addr = "";
			if( !mac_addr.equals("") ){
                sharedPrefEditor.putString("mac_addr", mac_addr);
                sharedPrefEditor.commit();
			}
		}
		
		try {
			jo.put("mac", mac_addr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray ja = new JSONArray();
		// Besides the JSON array, each list is flattened to an '@'-terminated string, e.g. entries
		// a and b give "a@b@"; the form sends these strings.
		for(int i=0;i<Constants.start.size();i++){
			ja.put(Constants.start.get(i));
			starttime+=(Constants.start.get(i)+"@");
		}
		try {
			jo.put("start", ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray jb = new JSONArray();
		for(int i=0;i<Constants.end.size();i++){
			jb.put(Constants.end.get(i));
			endtime+=(Constants.end.get(i)+"@");
		}
		try {
			jo.put("end", jb);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		boolean success = true;
		
		//connect to the server
		HttpParams httpParameters = new BasicHttpParams();
		// 8000 ms connect and read timeouts; a timeout surfaces as an IOException and marks the
		// upload failed.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
		HttpConnectionParams.setSoTimeout(httpParameters, 8000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost postRequest = new HttpPost(url2);
		List<NameValuePair> timeParams = new ArrayList<NameValuePair>();
		timeParams.add(new BasicNameValuePair("mac", mac_addr));
		timeParams.add(new BasicNameValuePair("start", starttime));
		timeParams.add(new BasicNameValuePair("end", endtime));
		HttpResponse httpResp = null;
		try {
			// Sent as a URL-encoded UTF-8 form with the fields mac, start and end.
			postRequest.setEntity(new UrlEncodedFormEntity(timeParams, HTTP.UTF_8));
			com.telnovik.push.logutil.Log.e("UsageStatThread", postRequest.toString());
			httpResp = httpClient.execute(postRequest);
			com.telnovik.push.logutil.Log.e("UsageStatThread", httpResp.toString());
			com.telnovik.push.logutil.Log.e("UsageStatThread", httpResp.getStatusLine().toString());
		} catch (IOException e) {
			success = false;
		}
		// success stays true only when execute returned and the status is 200, so httpResp is
		// non-null in every branch that reads it below.
		if( success && (httpResp.getStatusLine().getStatusCode() == 200) )
			success = true;
		else
			success = false;
		
		//get response from HTTP
		if( success ){
			HttpEntity httpEntry = httpResp.getEntity();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(httpEntry.getContent()));
			}catch (IllegalStateException | IOException e){
				success = false;
			}
			//read all content
			String content = "";
			if( success )
				try {
					String line = null;
					while ((line = br.readLine()) != null) {
						content += line + "\n";
					}
				} catch (IOException e) {
					success = false;
			}
			if( success )
			{
                // The shared lists are cleared only after a 200 reply and a complete body read; on
                // any failure they are kept and resent, together with newer entries, on a later
                // run.
                Constants.start.clear();
                Constants.end.clear();
			}
		}
		// Releases the client's connections on both the success and failure paths.
		httpClient.getConnectionManager().shutdown();
		
	 } 
	}
	

	
	
	
	
	/**
	 * Posts every day in day_index earlier than today with its counters, plus the install date
	 * until one post carrying it succeeds. day_index is a '|'-separated list, e.g. "A|B|T|" where
	 * T is today's string: A and B are sent, T waits for a later run.
	 */
	private void doPost(){
		
		
		// Don't post usage data to server if all date in
		// dayIndex is today.
		
		String dayIndex = mUsageStatSp.getString("day_index", "");
		Log.d(className, "dayIndex before post: "+dayIndex);
		// An empty index means no day has been recorded, so nothing is sent and is_running is left
		// as it was.
		if( dayIndex.equals("") ){
			Log.d(className, "enter doPost, but day_index none");
			return;
		}
		/*
		 * don't post data if all data is today
		 */
		Time t = new Time();
		t.setToNow();
		// format3339(true) gives a date-only RFC 3339 string (yyyy-mm-dd), which sorts the same as
		// the dates it names, so plain string comparison can pick out earlier days.
		String today = t.format3339(true);
		
		/*
		 * UsageStatThread: still need to check whether
		 * there is another thread holding the lock
		 */
		SharedPreferences.Editor sharedPrefEditor = mUsageStatSp.edit();
		// The flag and timestamp are committed before any network work so that run can detect and
		// age out an interrupted upload.
		sharedPrefEditor.putBoolean("is_running", true);
		sharedPrefEditor.commit();
		Log.d(className, "set is_running");
		sharedPrefEditor.putLong("last_run_timestamp", t.toMillis(true));
		sharedPrefEditor.commit();
		
		int stat_count1 = 0, stat_count2 = 0;
		
		JSONObject jo = new JSONObject();
		// The install date is the first entry of day_index; it is stored as install_date if none
		// is stored yet and sent on every post until a successful one sets install_date_posted.
		if( !mUsageStatSp.getBoolean("install_date_posted", false) ){
			/*
			 * need to write install_date to jo
			 */
			/*
			 * UsageStat: first time USR opens this app will have
			 * empty day_index. Should only be dispatched when this
			 * app is opened. However, there might also be updates...
			 * When first open, day_index should not exist, and then
			 * make sure install_date is also empty.
			 * Hence whenever copy from day_index
			 */
			if( mUsageStatSp.getString("install_date", "").equals("") ){
				String installDate = dayIndex.split("\\|")[0];
				sharedPrefEditor.putString("install_date", installDate);
				sharedPrefEditor.commit();
			}
			// stat_count1 counts this field and is taken back if the put fails.
			stat_count1++;
			try {
				jo.put("install_date", dayIndex.split("\\|")[0]);
			}catch (JSONException e){
				e.printStackTrace();
				stat_count1--;
			}
		}
		JSONArray ja = new JSONArray();
		String[] indexArray = dayIndex.split("\\|");
		// the fixed app counters and the ones UsageStatThread.setUsageStat has written
		java.util.Set<String> appNames = new java.util.LinkedHashSet<String>(java.util.Arrays.asList(appNameArr));
		appNames.addAll(mUsageStatSp.getStringSet(UsageStatThread.STAT_KEYS, new java.util.HashSet<String>()));
		// bIndexArray marks which past days made it into the payload, so only those days' keys are
		// removed after a successful post.
		boolean[] bIndexArray = new boolean[indexArray.length];
		for(int i=0;i<indexArray.length;i++){
			bIndexArray[i] = false;
			if( indexArray[i].compareTo(today) < 0 ){
				stat_count2++;
				JSONObject tjo = new JSONObject();
				try {
					tjo.put("date", indexArray[i]);
					for(String appName:appNames)
						tjo.put(appName, mUsageStatSp.getLong(indexArray[i]+"."+appName, 0));
					ja.put(tjo);
					bIndexArray[i] = true;
				}catch (JSONException e){
					e.printStackTrace();
					bIndexArray[i] = false;
					stat_count2--;
				}
			}
		}
		try {
			jo.put("usage_stat", ja);
		}catch (JSONException e){
			e.printStackTrace();
			// If the array can't be attached, no day counts as pending, so a post happens only
			// when the install date still needs sending.
			stat_count2 = 0;	//don't count stat_count2 if JSON fail
		}
						
		/*
		 * need to send data to server
		 */
		boolean hasNewVersion = false;
		String newVersionName = "";
		String newVersionDesc = "";
		// Nothing is posted when there is neither an install date nor a past day to send.
		if( stat_count1 + stat_count2 > 0 ){
			Log.d(className, "need to post to server");
			String device_id = mUsageStatSp.getString("device_id", "");
			boolean writeSp = false;
			// Device id and MAC are each cached in preferences; a null device id is stored as an
			// empty string and is therefore queried again next time, while an empty MAC is not
			// stored at all.
			if( device_id.equals("") ){
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				device_id = tm.getDeviceId();
				if( device_id == null )
					device_id = "";
				sharedPrefEditor.putString("device_id", device_id);
				writeSp = true;
			}
			String mac_addr = mUsageStatSp.getString("mac_addr", "");
			if( mac_addr.equals("") ){
				WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				mac_addr = null;
				if( wifiInfo != null )
					mac_addr = wifiInfo.getMacAddress();
				if( mac_addr == null )
					mac_addr = "";
				if( !mac_addr.equals("") ){
					writeSp = true;
					sharedPrefEditor.putString("mac_addr", mac_addr);
				}
			}
			// Both cached values go through one editor and are committed together.
			if( writeSp )
				sharedPrefEditor.commit();
			
			/*
			 * UpdateThread: obtain version name & code
			 */
			String nowVersionName = "";
	        int nowVersionNum = 0;
	        PackageInfo pkginfo;
	        try {
	            // On lookup failure the version name and code are sent as "" and 0.
	            pkginfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	            nowVersionName = pkginfo.versionName;
	            nowVersionNum = pkginfo.versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.d("allrights", "package name not found");
	        }
			
			try {
				jo.put("device_id", device_id);
				jo.put("mac_addr", mac_addr);
	        	jo.put("app_version_name", nowVersionName);
	        	jo.put("app_version_code", nowVersionNum);
	        }catch (JSONException e) {
	        	e.printStackTrace();
	        }
			
			boolean success = true;
			
			//connect to the server
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
			HttpConnectionParams.setSoTimeout(httpParameters, 8000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost postRequest = new HttpPost(url);
			List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
			// The whole JSON object travels as one form field named data.
			loginParams.add(new BasicNameValuePair("data", jo.toString()));
			HttpResponse httpResp = null;
			try {
				postRequest.setEntity(new UrlEncodedFormEntity(loginParams, HTTP.UTF_8));
				httpResp = httpClient.execute(postRequest);
			} catch (IOException e) {
				success = false;
			}
			if( success && (httpResp.getStatusLine().getStatusCode() == 200) )
				success = true;
			else
				success = false;
			
			//get response from HTTP
			if( success ){
				HttpEntity httpEntry = httpResp.getEntity();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(httpEntry.getContent()));
				}catch (IllegalStateException | IOException e){
					success = false;
				}
				//read all content
				String content = "";
				if( success )
					try {
						String line = null;
						while ((line = br.readLine()) != null) {
							content += line + "\n";
						}
					} catch (IOException e) {
						success = false;
				}
				JSONObject jsonObj = null;
				if( success )
					try {
						jsonObj = new JSONObject(content);
						// Success additionally requires a JSON body whose result field is 0.
						int result = jsonObj.getInt("result");
						if( success && (result == 0) )
							success = true;
						else
							success = false;
					} catch (JSONException e) {
						e.printStackTrace();
						success = false;
					}
				/*
				 * UpdateThread: use this thread to get
				 * updates
				 */
				if( success )
					try { 
						hasNewVersion = jsonObj.getBoolean("has_new_version");
						if( hasNewVersion ){
							newVersionName = jsonObj.getString("new_version_name");
							newVersionDesc = jsonObj.getString("new_version_desc");
							Log.d(className, "has new version "+newVersionName+"-"+newVersionDesc);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			httpClient.getConnectionManager().shutdown();
			
			// On success, uploaded days lose their counter keys and day_index is rebuilt from the
			// past days that failed to serialise, followed by today; e.g. "A|B|T|" with A and B
			// both sent becomes "T|".
			if( success ){
				Log.d(className, "post to server success");
				if( stat_count1 > 0 ){
					sharedPrefEditor.putBoolean("install_date_posted", true);
					sharedPrefEditor.commit();
				}
				String newDayIndex = "";
				if( stat_count2 > 0 ){
					for(int i=0;i<indexArray.length;i++)
						if( indexArray[i].compareTo(today) < 0 ){
							if( bIndexArray[i] ){
								for(String appName:appNames)
									sharedPrefEditor.remove(indexArray[i]+"."+appName);
							}	
							else
								newDayIndex += indexArray[i]+"|";
						}
				}
				sharedPrefEditor.putString("day_index", newDayIndex+today+"|").putString("today", today);
				Log.d(className, "dayIndex after post: "+newDayIndex+today+"|");
				sharedPrefEditor.commit();
			}
		
		}
		
		// The flag is cleared whether the post succeeded, failed or was skipped because nothing
		// was pending.
		sharedPrefEditor.putBoolean("is_running", false);
		sharedPrefEditor.commit();
		
		/*
		 * UpdateThread: cancel check of last three minor version
		 */
		String[] newVersionArr = newVersionDesc.split("\\.");	// X.Y.Z
		// When the description splits on dots into exactly three parts and the third is above 1,
		// no notification is shown; e.g. "2.0.3" is suppressed while "2.0.1" still notifies.
		if( (newVersionArr.length == 3) && ( Integer.parseInt(newVersionArr[2]) > 1 ) ){
			hasNewVersion = false;
		}
		/*
		 * UpdateThread: send notification if there's new version
		 */
		if( hasNewVersion ) {
			//to be updated: use logo instead of transparent icon
			String contentTitle = "TelnoVik 更新提醒";
			String contentText = "新版本-" + newVersionName + ": " + newVersionDesc;
			
			// The notice plays the default sound, shows lights, opens UpdateActivity when tapped
			// and then dismisses itself.
			Notification notify = new Notification(R.drawable.icon1, contentTitle, System.currentTimeMillis());  
	        notify.defaults = Notification.DEFAULT_SOUND;
	        notify.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
	        Intent notificationIntent = new Intent(mContext, UpdateActivity.class);  
	                
	        // jump to update page  
	        PendingIntent contentIntent = PendingIntent.getActivity(  
	                                        mContext, 0, notificationIntent, 0);  
	        notify.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);  
	        //put the items into notification bar
	        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);  
	        // A fixed id makes a later update notice replace an earlier one rather than stack.
	        notificationManager.notify(UPDATE_NOTIFY_ID, notify);
		}
		
	}
	

	
}
