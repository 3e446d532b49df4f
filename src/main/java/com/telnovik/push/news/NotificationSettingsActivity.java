/*
 * Shows the notification settings screen, keeps its checkbox values in the private
 * "com.telnovik.main_preferences" file, and sends two of the switches to a server. onCreate loads
 * the preference XML and ties the sound and vibrate boxes to the status-bar box. It also captures,
 * once, the saved Wi-Fi login, the URL-encoded client token and the current Wi-Fi connection info.
 * Clicking the flow-notification or life-data box posts these values with the new state through
 * com.obvevio.util.RetrieveData. When the server answers "ok", the callback keeps the toggle and
 * records it in "wifi_setting"; on any other answer or a network failure it flips the box back.
 */
package com.telnovik.push.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.push.logutil.Log;
import com.telnovik.wifiauth.WifiAuthFragmentActivity;
import com.obvevio.util.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends SherlockPreferenceActivity {
	private static final String LOGTAG = NotificationSettingsActivity.class.getSimpleName();

	/**
	 * Each box is looked up by key in onCreate, so these fields are null until then; the listeners
	 * read them later, when the user acts.
	 */
	CheckBoxPreference flowNotificationPref;
	CheckBoxPreference lifeDataPref;
	CheckBoxPreference statusbarPref;
	CheckBoxPreference soundPref;
	CheckBoxPreference vibratePref;
	ActionBar mActionBar;
	
    @Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		// The home item is the up arrow enabled in onCreate, and it only closes this screen.
  		switch (item.getItemId()) {
  		case android.R.id.home:
  			finish();
  			return true;
  		default:
  			return super.onOptionsItemSelected(item);
  		}
    }

	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		 // The theme has to be chosen before super.onCreate so that the preference views are built
		 // with it.
		 if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			   setTheme(R.style.GreenThemeSamsung);
		 } else {
			   setTheme(R.style.GreenTheme);
		 }
		
		super.onCreate(savedInstanceState);
		
		// Allow us to use ActionBar
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayShowTitleEnabled(true);
			 mActionBar.setDisplayHomeAsUpEnabled(true);
		 	mActionBar.setIcon(R.drawable.ic_action_settings);
		}

        PreferenceManager manager = getPreferenceManager(); 
        // Name and mode are set before addPreferencesFromResource, so the boxes load and save
        // their values in this private file rather than in the default preferences file.
        manager.setSharedPreferencesName("com.telnovik.main_preferences"); 
        manager.setSharedPreferencesMode(MODE_PRIVATE);
		addPreferencesFromResource(R.xml.setting_preference);
		// Each cast assumes the XML declares a CheckBoxPreference under exactly this key; a
		// missing key yields null and the setup calls below then throw.
		statusbarPref = (CheckBoxPreference) getPreferenceManager().findPreference("SETTINGS_STATUSBAR_ENABLED");
		soundPref = (CheckBoxPreference) getPreferenceManager().findPreference("SETTINGS_SOUND_ENABLED");
		vibratePref = (CheckBoxPreference) getPreferenceManager().findPreference("SETTINGS_VIBRATE_ENABLED");

		flowNotificationPref = (CheckBoxPreference) getPreferenceManager().findPreference("SETTINGS_FLOW_NOTIFICATION_ENABLED");
		lifeDataPref = (CheckBoxPreference) getPreferenceManager().findPreference("SETTINGS_LIFE_DATA_ENABLED");

		// With this dependency, sound and vibrate are disabled whenever the status-bar box is
		// unchecked.
		soundPref.setDependency("SETTINGS_STATUSBAR_ENABLED");
        vibratePref.setDependency("SETTINGS_STATUSBAR_ENABLED");
        statusbarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// newValue carries the box's new Boolean. Unchecking the status bar also sets
				// sound and vibrate to unchecked, so their stored values change and they are not
				// just greyed out.
				boolean checked = Boolean.valueOf(newValue.toString());
				if (checked == false) { 
					soundPref.setChecked(false);
					vibratePref.setChecked(false);
				}
				// Returning true lets the status-bar change itself be saved.
				return true;
			}          		
        });
        
        // Credentials are read once here and default to empty strings, so a change made elsewhere
        // while this screen is open is not seen by the listeners.
        final String username = getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE).getString("username", "");
        final String password = getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE).getString("password", "");
        final SharedPreferences wifiSettingPref = getSharedPreferences("wifi_setting", Context.MODE_PRIVATE);        
        final com.obvevio.util.RetrieveData dataHelper = new com.obvevio.util.RetrieveData(this);
		
		String token = getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getString("TOKEN", "");
		String p = token;
		// UTF-8 is always available, so the fallback to the raw token only satisfies the checked
		// exception; for example, a token "a b+c" is sent as "a+b%2Bc".
		try {
			p = URLEncoder.encode(token, "UTF-8");
		} catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
		final String pToken = p;
		
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Connection info is sampled once; the listeners add its MAC address only when this object
		// is non-null.
		final WifiInfo wifiInfo = wifi.getConnectionInfo();
		
        flowNotificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// By the time this listener runs the box has already toggled, so isChecked() is
				// the state being requested: checked sends notify "1" and unchecked sends "0".
				Log.d(LOGTAG, String.valueOf(flowNotificationPref.isChecked()));
				final String notify = flowNotificationPref.isChecked() ? "1" : "0";
		        Map<String, Object> params = new HashMap<String, Object>();
			    params.put("username", username);
			    params.put("password", WifiAuthFragmentActivity.getMD5Str(password));
			    params.put("token", pToken);
			    params.put("type", "0");
			    if(wifiInfo != null)params.put("mac", wifiInfo.getMacAddress());
			    params.put("notify", notify);
		        // The anonymous callback's ret and msg fields carry the reply from parseJSON over
		        // to execute.
		        dataHelper.initPostTast(CommonUtil.WIFI_FLOW_NOTIFY, params, new com.obvevio.util.CallbackOfNetworkOperation(){
		    		String ret = "";
		    		String msg = "";
		    		@Override
		    		public void parseJSON(Context context, String result)
		    				throws JSONException {
		                // getString throws JSONException if "ret" or "msg" is absent, leaving both
		                // fields at their previous values.
		                final JSONObject jsonObj = new JSONObject(result);
		                ret = jsonObj.getString("ret");
		                msg = jsonObj.getString("msg");
		                Log.i("wifi_setting_flow_notification", result);
		    		}
		    		@Override
		    		public void onNetworkFailure(String exception) {
		                Toast.makeText(NotificationSettingsActivity.this, exception, Toast.LENGTH_SHORT).show();   
	                	// This undoes the toggle the click already made, since the server never
	                	// confirmed it.
	                	flowNotificationPref.setChecked(!flowNotificationPref.isChecked());
		    		}
		    		@Override
		    		public Bundle getExtra() {
		    			return null;
		    		}
		    		@Override
					public void execute(String result) {
	                	// ret is still empty if parseJSON never stored a value, which also takes
	                	// the revert branch. On "ok", in any letter case, the requested value is
	                	// recorded, and setChecked with the box's own value leaves its state
	                	// unchanged.
	                	if (ret.equalsIgnoreCase("ok")) {
	                		wifiSettingPref.edit().putString("wifi_setting_flow_notification", notify).commit();
	                		flowNotificationPref.setChecked(flowNotificationPref.isChecked());
	                	} else {
	                		flowNotificationPref.setChecked(!flowNotificationPref.isChecked());
	                	}
	                    // msg is shown in both outcomes and is empty if nothing was parsed.
	                    Toast.makeText(NotificationSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();   
					}
		    	});
			// Returning true marks the click as handled.
			return true;
			}	
        });
        
        lifeDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// This box follows the same flow as the flow-notification one, but its state goes
				// out as "collect" to WIFI_LIFE_COLLECT and is saved under
				// "wifi_setting_life_data".
				final String collect = lifeDataPref.isChecked() ? "1" : "0";
		        Map<String, Object> params = new HashMap<String, Object>();
			    params.put("username", username);
			    params.put("password", WifiAuthFragmentActivity.getMD5Str(password));
			    params.put("token", pToken);
			    params.put("type", "0");
			    if(wifiInfo != null)params.put("mac", wifiInfo.getMacAddress());
			    params.put("collect", collect);
		        dataHelper.initPostTast(CommonUtil.WIFI_LIFE_COLLECT, params, new com.obvevio.util.CallbackOfNetworkOperation(){
		    		String ret = "";
		    		String msg = "";
		    		@Override
		    		public void parseJSON(Context context, String result)
		    				throws JSONException {
		                final JSONObject jsonObj = new JSONObject(result);
		                ret = jsonObj.getString("ret");
		                msg = jsonObj.getString("msg");
		                Log.i("wifi_setting_life_data", result);
		    		}
		    		@Override
		    		public void onNetworkFailure(String exception) {
		                Toast.makeText(NotificationSettingsActivity.this, exception, Toast.LENGTH_SHORT).show();   
		                // This reverts the toggle made by the click, so the box again shows the
		                // last state the server accepted.
		                lifeDataPref.setChecked(!lifeDataPref.isChecked());
		    		}
		    		@Override
		    		public Bundle getExtra() {
		    			return null;
		    		}
		    		@Override
					public void execute(String result) {
	                	if (ret.equalsIgnoreCase("ok")) {
	                		wifiSettingPref.edit().putString("wifi_setting_life_data", collect).commit();
	                		lifeDataPref.setChecked(lifeDataPref.isChecked());
	                	} else {
	                		lifeDataPref.setChecked(!lifeDataPref.isChecked());
	                	}
	                    Toast.makeText(NotificationSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();   
					}
		    	});
			return true;
			}	
        });
    }
}
