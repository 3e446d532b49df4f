/*
 * Single-sign-on settings screen built from R.xml.sso_preferences, which records usage events when
 * it opens and when the sso_pref_pin_from list changes. Choosing "from_wifi" in that list is
 * refused when the data stored under "wifi_auth_stub" lacks a username or password.
 */
package com.telnovik.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;

public class SSOPreferenceActivity extends SherlockPreferenceActivity 
{
	private ListPreference listPref;
	/**
	 * The activity itself, kept so the anonymous listener can pass it to UsageStatThread.
	 */
	private Context ctx;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	finish();
        	break;

        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		
		ctx = this;
		// Records a usage event each time the screen is created, including after rotation.
		UsageStatThread.setUsageStat(ctx, "T_0_2_7", "1", "");
		
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
        	actionbar.setDisplayHomeAsUpEnabled(true);
        	actionbar.setDisplayShowTitleEnabled(true);
        	
        	actionbar.setIcon(R.drawable.icon_info);
        	actionbar.setTitle(getResources().getString(R.string.sso_setting));
           
        }
       
		// findPreference can only find the list after the XML has been added, so this call must
		// come first.
		addPreferencesFromResource(R.xml.sso_preferences);
		
		listPref = (ListPreference) findPreference("sso_pref_pin_from");
		listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
		    // Returning false rejects the new value, so the list keeps its old selection.
		    public boolean onPreferenceChange(Preference preference, Object newValue)
		    {
		        boolean retVal = false;
		        // Any value other than from_wifi, compared without regard to case, is accepted at
		        // once.
		        if (!newValue.toString().equalsIgnoreCase("from_wifi"))
		        {
		        	UsageStatThread.setUsageStat(ctx, "T_0_2_9", "1", "");
		        	retVal = true;
		        }
		        else
		        {	        	
		        	SharedPreferences settings = getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
		        	UsageStatThread.setUsageStat(ctx, "T_0_2_8", "1", "");
		    		
		    		// A missing username or password reads as the empty default, so either one
		    		// missing or empty blocks the switch and shows a toast.
		    		if (settings.getString("username", "").equalsIgnoreCase("") ||  
		    				settings.getString("password", "").equalsIgnoreCase(""))
		    		{
		    			String alertMsg = "尚未通过Wi-Fi认证存储完整的登录信息，请手动输入用户名密码";
		    			Toast.makeText(SSOPreferenceActivity.this, alertMsg, Toast.LENGTH_LONG).show();
		    			retVal = false;
		    		}
		    		else
		    			retVal = true;
		        }
		        
		        return retVal;
		        
		    }
		});
		
		
	}
}
