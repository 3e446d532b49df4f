/*
 * Shows a menu of campus single sign-on sites and opens the one the user picks. Each button logs a
 * usage event, checks the stored sign-on settings through SSOUtilClass.checkPreferences, and then
 * either shows that check's error text or starts a web page activity with site id, icon and title
 * extras. The library button first fetches a session cookie on a background thread, with a
 * progress dialog shown. The thread hands the result back through mHandler to the UI thread. The
 * action bar's overflow item toggles a small popup dialog whose single entry opens the settings
 * screen.
 */
package com.telnovik.sso;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.sso.singlewebpage.SingleWebPageActivity;
import com.telnovik.sso.webpagetemplate.SSOUtilClass;
import com.telnovik.sso.webpagetemplate.SSOWebpageFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class SsoMainActivity extends SherlockFragmentActivity {

	
	/**
	 * Alias of the activity, so anonymous listeners can pass a Context where `this` would mean the
	 * listener.
	 */
	private Context ctx = this;
	private Dialog popupDialog;
	/**
	 * Shared by every getView call and overwritten each time, so it is only meaningful inside the
	 * getView call that set it.
	 */
	private ViewHolder holder;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from the cookie thread run
	 * where dialogs, toasts and startActivity are allowed.
	 */
	private Handler mHandler;
	
	
	/**
	 * Row tag caching the text view, so a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView itemName;
	}
	
	
	/**
	 * Adapter for the popup list: one row per string, each showing that string.
	 */
	class mSimpleAdapter extends BaseAdapter {

        Context mContext;
        List<String> mData;
        LayoutInflater mInflater;
        int count;

        public mSimpleAdapter(Context context, List<String> detailList) {
            mContext = context;
            mData = detailList;
            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the position rather than the string, so callers needing the text must read the
         * list itself.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A null convertView means no row to recycle: inflate one and attach a new holder as
            // its tag; otherwise reuse the holder stored on the recycled row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.main_popup_listitem, null);
                if (convertView == null) {
                        System.out.print("s");
                }
                holder = new ViewHolder();

                holder.itemName = (TextView) convertView
                                .findViewById(R.id.itemname);
                convertView.setTag(holder);
         } else {
             holder = (ViewHolder) convertView.getTag();
         }

	         holder.itemName.setText(mData.get(position)
								.toString());
	         return convertView;

		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    // The theme is chosen before super.onCreate so the views created afterwards use it.
	    if (DeviceDetection.IS_DEVICE_SAMSUNG)
        	setTheme(R.style.GreenThemeSamsung);
        else
        	setTheme(R.style.GreenTheme);
	    
	    // On API 11 and above, reflection forces ViewConfiguration's sHasPermanentMenuKey to false
	    // before the action bar is built, so the overflow menu shows there even on devices with a
	    // hardware menu key. If the field does not exist, getDeclaredField throws and the catch
	    // leaves everything unchanged.
	    if (android.os.Build.VERSION.SDK_INT >= 11) {
			Log.v("WifiAuth", "系统SDK版本高于honeycomb");
			try {
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			} catch (Exception ex) {
				// Ignore
			}
		} else
			Log.v("WifiAuth", "系统SDK版本低于honeycomb");
	    
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sso_home_sites_layout);
		
	    final ActionBar mActionBar = getSupportActionBar();
	    if (mActionBar != null) {
	    	mActionBar.setDisplayShowTitleEnabled(true);
	    	mActionBar.setDisplayHomeAsUpEnabled(true);
	    	mActionBar.setTitle(getResources().getString(R.string.sso));
	    	mActionBar.setIcon(R.drawable.icon_info);
	    }
		// Must be created on the UI thread before the library button can post to it.
		mHandler = new Handler();
		Button button1 = (Button) findViewById(R.id.webview_mportal);
        button1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// thread for usage statistics
    			UsageStatThread.setUsageStat(ctx, "T_0_2_3", "1", "");
    			
                // The receiving activity reads site_id to pick the site; this button also sets
                // fetch_credential to true, which the other buttons leave out.
                Intent intent = new Intent(SsoMainActivity.this, SingleWebPageActivity.class);
                intent.putExtra("site_id", 0);
                intent.putExtra("actionbar_icon_id", R.drawable.icon_info);
                intent.putExtra("fetch_credential", true);
                intent.putExtra("actionbar_title", getResources().getString(R.string.sso_mobile_info));
                // The launch goes ahead only when ret_code is a multiple of 16. For example, 32 %
                // 16 = 0 starts the page, while 33 % 16 = 1 shows err_desc in a toast.
                Bundle ssoBundle = SSOUtilClass.checkPreferences(getApplicationContext());
                int prefCheckRet = ssoBundle.getInt("ret_code");
				if (prefCheckRet % 16 != 0)
            		Toast.makeText(getApplicationContext(), ssoBundle.getString("err_desc"), Toast.LENGTH_LONG).show();
            	else 
            		startActivity(intent);
            }
        });
        Button button2 = (Button) findViewById(R.id.webview_info);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// thread for usage statistics
    			UsageStatThread.setUsageStat(ctx, "T_0_2_4", "1", "");
    			
                // Sites 1 and 2 open the tabbed activity with an empty title, so that activity
                // decides what to show.
                Intent intent = new Intent(SsoMainActivity.this, SSOActionBarTabActivity.class);
                intent.putExtra("site_id", 1);
                intent.putExtra("actionbar_icon_id", R.drawable.icon_info);
                intent.putExtra("actionbar_title", "");
                Bundle ssoBundle = SSOUtilClass.checkPreferences(getApplicationContext());
                int prefCheckRet = ssoBundle.getInt("ret_code");
				if (prefCheckRet % 16 != 0)
            		Toast.makeText(getApplicationContext(), ssoBundle.getString("err_desc"), Toast.LENGTH_LONG).show();
            	else 
            		startActivity(intent);
            }
        });
        Button button3 = (Button) findViewById(R.id.webview_learn);
        button3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// thread for usage statistics
    			UsageStatThread.setUsageStat(ctx, "T_0_2_5", "1", "");
    			
                Intent intent = new Intent(SsoMainActivity.this, SSOActionBarTabActivity.class);
                intent.putExtra("site_id", 2);
                intent.putExtra("actionbar_icon_id", R.drawable.icon_info);
                intent.putExtra("actionbar_title", "");
                Bundle ssoBundle = SSOUtilClass.checkPreferences(getApplicationContext());
                int prefCheckRet = ssoBundle.getInt("ret_code");
				if (prefCheckRet % 16 != 0)
            		Toast.makeText(getApplicationContext(), ssoBundle.getString("err_desc"), Toast.LENGTH_LONG).show();
            	else 
            		startActivity(intent);
            }
        });
        
        Button button4 = (Button) findViewById(R.id.webview_lib);
        button4.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	// thread for usage statistics
    			UsageStatThread.setUsageStat(ctx, "T_0_2_6", "1", "");
    			
    			
    			// Shown modally before the thread starts and dismissed only in the posted
    			// runnable, on both success and failure.
    			final ProgressDialog progressDialog = 
                        ProgressDialog.show(
                        		SsoMainActivity.this, 
                        		getResources().getString(R.string.sso_hint_box), 
                        		getResources().getString(R.string.sso_fetch_certificate),
                        		true);
    	        // Fetch the site cookies on a background thread
    			new Thread() {
                    public void run() {
                    	// The stored username and password are used here whatever ret_code says;
                    	// the code check only happens after the fetch.
                    	final Bundle credentialBundle = SSOUtilClass.checkPreferences(getApplicationContext());
                    	// Row 9 of SSOWebpageFragment.SITES gives the first argument, and its
                    	// entries 1 and 2 are paired by position with the username and password.
                    	// Only the JSESSIONID cookie is asked for.
                    	List<Cookie> cookies = SSOUtilClass.getCookieOfSite(
                    			SSOWebpageFragment.SITES[9][0], 
                    			new String[]{SSOWebpageFragment.SITES[9][1], SSOWebpageFragment.SITES[9][2]},
                    			new String[]{credentialBundle.getString("username"), credentialBundle.getString("password")},
                    			new HashSet<String> (Arrays.asList("JSESSIONID")));
                    	final List<Cookie> cookiesFinal = cookies;
                    	// Results go back through mHandler because the dialog, toast and activity
                    	// start below must run on the UI thread.
                    	mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.dismiss();
								// A null list is the failure signal from getCookieOfSite; an empty
								// list is treated as success.
								if (cookiesFinal==null)
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.sso_fetch_failed), Toast.LENGTH_LONG).show();
								else {
									// Cookies are stored before the page opens, so site 4 loads
									// with the fetched session.
									SSOUtilClass.setCookie(cookiesFinal, getApplicationContext());
									 Intent intent = new Intent(SsoMainActivity.this, SingleWebPageActivity.class);
						                intent.putExtra("site_id", 4);
						                intent.putExtra("actionbar_icon_id", R.drawable.icon_info);
						                intent.putExtra("actionbar_title", getResources().getString(R.string.sso_lib));
						                // The same ret_code % 16 check as the other buttons runs
						                // again just before launch.
						                Bundle ssoBundle = SSOUtilClass.checkPreferences(getApplicationContext());
						                int prefCheckRet = ssoBundle.getInt("ret_code");
										if (prefCheckRet % 16 != 0)
						            		Toast.makeText(getApplicationContext(), ssoBundle.getString("err_desc"), Toast.LENGTH_LONG).show();
						            	else 
						            		startActivity(intent);
								}
							}
						});
                    }
                }.start();
            	
            	
            	
            }
        });
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity and returns true at once. The overflow item toggles
        // the popup and then falls through to the superclass result.
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	return true;
        case R.id.general_menu_more:
        	// A dialog built earlier is shown again (as a fresh one from showPop) if hidden, or
        	// dismissed if showing; the first tap builds one.
        	if (popupDialog != null) 
        	{
        		if (!popupDialog.isShowing()) showPop();
        		else popupDialog.dismiss();
        	}
        	else showPop();
        		
        	break;
        default:
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.general_menu_more, menu);
        return true;
    }
	
	
	/**
	 * Builds a new popup each call and replaces popupDialog, so the toggle in
	 * onOptionsItemSelected always sees the latest one.
	 */
	private void showPop() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupview = inflater.inflate(R.layout.main_popup_dialog, null);
		ListView listView = (ListView)popupview.findViewById(R.id.main_popup_listview);
		ArrayList<String> dataArray = new ArrayList<String>();
		dataArray.add(getResources().getString(R.string.sso_setting)); 
		listView.setAdapter(new mSimpleAdapter(this, dataArray));
		
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only position 0 exists: it opens the settings screen and closes the popup.
				switch (position)
				{
				default: break;
				case 0:
					Intent i = new Intent(SsoMainActivity.this, SSOPreferenceActivity.class);				
					startActivity(i);
	    			popupDialog.dismiss();
					break;
				}
			}

		};
		listView.setOnItemClickListener(listener);
		
		popupDialog = new Dialog(this);
		
		// requestWindowFeature has to run before setContentView, or Android throws.
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE)); 
		// Clearing FLAG_DIM_BEHIND keeps the activity undimmed behind the popup.
		popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		
		popupDialog.setContentView(popupview);

		popupDialog.setCanceledOnTouchOutside(true);
		
		TypedValue tv = new TypedValue();
		
		ActionBar maActionBar = getSupportActionBar();
		// The bar's measured height is the fallback, used only when the theme's actionBarSize
		// attribute does not resolve.
		int actionBarHeight = maActionBar.getHeight();
		
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    // Converts the theme dimension to pixels. For example, 48dp at density 2.0 gives 96
		    // px.
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		
        
        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();

        // Anchored at the top right. x moves it 12 px in from the right edge and y moves it down
        // by the bar height, so it sits just under the action bar.
        wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
        wmlp.x += 12;   //x position
        wmlp.y += actionBarHeight;   //y position
        
        popupDialog.getWindow().setAttributes(wmlp);
		
        popupDialog.show();
	}
	
}
