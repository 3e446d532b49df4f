/*
 * Shows the about screen. It picks a theme by device type, inflates the layout and fills a text
 * view with the app's version name, prefixed with "v", read from the package manager.
 */
package com.telnovik.allrights;

import android.content.Context;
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
      // setTheme must run before super.onCreate and setContentView, or the views inflated below
      // will not use it.
      if(DeviceDetection.IS_DEVICE_SAMSUNG)
        setTheme(R.style.GreenThemeSamsungNoActionBar);
      else
        setTheme(R.style.GreenThemeNoActionBar);
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.allrights);
      
      //set the version name
      String versionName = "";
      Context tContext = this.getApplicationContext();
      try {
        versionName = "v" + tContext.getPackageManager().getPackageInfo(tContext.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Log.d("allrights", "package name not found");
      }
      ((TextView)findViewById(R.id.allrights_versionname_textview)).setText(versionName);
    }
}
