/*
 * Shows a themed screen with one button that opens the configured SSL VPN address in an outside
 * app such as a browser; the action bar's up arrow closes the screen.
 */
package com.telnovik.sslvpn;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;

public class SslVpnActivity extends SherlockActivity 
{
	/**
	 * Up (android.R.id.home) finishes this activity; every other item goes to the superclass, and
	 * its result is returned.
	 */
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
		// The theme has to be chosen before super.onCreate and setContentView, because the views
		// take their style from the theme when they are inflated.
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		
		
	    
		setContentView(R.layout.sslvpn);
		
		ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
        	actionbar.setDisplayHomeAsUpEnabled(true);
        	actionbar.setDisplayShowTitleEnabled(true);
        	
        	actionbar.setIcon(R.drawable.icon_sslvpn_small);
        	actionbar.setTitle(getResources().getString(R.string.sslvpn_outCampus));
           
        }
		
        
        
		Button sslVpnBtn = (Button) findViewById(R.id.sslvpn_begin_btn);
		sslVpnBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// An implicit VIEW intent with the BROWSABLE category lets an app such as a
				// browser handle the URL; if no activity matches, startActivity throws
				// ActivityNotFoundException.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri libUri = Uri.parse(URLConfigClass.SSL_VPN);
				intent.setData(libUri);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				startActivity(intent);
			}
		});
	}
		


		 
		 
	}
