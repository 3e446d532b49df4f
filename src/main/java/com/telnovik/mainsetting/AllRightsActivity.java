/*
 * Shows the all-rights screen with a theme chosen by device type, and fills its version label with
 * "v" followed by the installed package's version name.
 */
package com.telnovik.mainsetting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

public class AllRightsActivity extends SherlockActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so it applies to the inflated
		// layout.
		if(DeviceDetection.IS_DEVICE_SAMSUNG)
		{
			setTheme(R.style.GreenThemeSamsungNoActionBar);
		}
		else
		{
		    setTheme(R.style.GreenThemeNoActionBar);
		}  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allrights);
		
		//Get app version name
		Context tContext = getApplicationContext();
        String versionName = "";
        
		// If the package lookup fails, versionName stays empty and the label is set to an empty
		// string.
		try {
			PackageInfo pinfo = tContext.getPackageManager().getPackageInfo(tContext.getPackageName(), 0);
			versionName = "v" + pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.d("allrights", "package name not found");
		}
		
		TextView tv = (TextView)findViewById(R.id.allrights_versionname_textview);
		tv.setText(versionName);
	}
	
}
