/*
 * Hosts a two-page WiFi authentication screen: an action bar with two tabs is kept in step with a
 * ViewPager whose adapter builds an auth fragment at position 0 and an IP management fragment at
 * position 1. Selecting a tab moves the pager through TabListener, and swiping a page selects the
 * matching tab and clears or refreshes the fragments through the adapter's page listener. The
 * options menu turns WiFi off, opens the system WiFi settings, or toggles a small popup that
 * launches the QR activities. Shared preferences under "wifi_auth_stub" hold the "connected" flag,
 * the stored credentials and the activity's lifecycle state. When the flag is set, turning WiFi
 * off first posts a logout request on a background thread through disconnectFunc.
 */
package com.telnovik.wifiauth;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.MainActivity;
import com.telnovik.main.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class WifiAuthWireActivityNew extends SherlockFragmentActivity {
	/**
	 * Opened in onCreate; every method below that reads preferences depends on onCreate having run
	 * first.
	 */
	private SharedPreferences mSharedPref = null;
	/**
	 * Static and filled in onCreate from a resource; disconnectFunc returns it for each transport
	 * or read failure and for a "logout_error" reply.
	 */
	private static String errString;
	private String TAG = WifiAuthWireActivityNew.class.getName();
	
	/**
	 * Only checks that a WifiInfo exists and reports a non-null SSID; it does not compare the
	 * name, so disconnectFunc chooses the URL by substring afterwards.
	 */
	boolean ssidValid(WifiInfo wifiInfo) {
		boolean result = false;
		if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
			if (ssid != null)
				result = true;
		}
		return result;
	}

	/**
	 * Rebuilt by each showPop call and null until the first one, which the QR menu branch checks
	 * for.
	 */
	private Dialog popupDialog;
	/**
	 * Taken from the launching intent's "open_from" extra; the value "notification", in any case,
	 * makes home and back start MainActivity instead of only finishing.
	 */
	private String open_from;

	/**
	 * Shared by every row in mSimpleAdapter.getView; each call overwrites it and uses it only
	 * within that call.
	 */
	private ViewHolder holder;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.wifi_auth_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown ids return the superclass result.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (open_from != null && open_from.equalsIgnoreCase("notification")) {
		        Intent intent = new Intent(this, MainActivity.class);
		        startActivity(intent);
		        finish();
			} else {
				finish();
			}
			break;
		case R.id.wifi_auth_menu_wifi_turnoff:
			// With the "connected" flag false there is no session to log out of, so WiFi is
			// disabled at once on the UI thread.
			if (mSharedPref.getBoolean("connected", false) == false) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(false);
				}
			} else {
				// log out over the network first, then turn WiFi off
				Thread oplogoutThread = new Thread() {
					@Override
					public void run() {
						// Runs the blocking logout request, which clears the flag; WiFi is
						// switched off only after it returns, whether the request succeeded or
						// not.
						disconnectFunc();
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						if (wifiManager.isWifiEnabled()) {
							wifiManager.setWifiEnabled(false);
						}
						
					}
				};
				oplogoutThread.start();
			}

			break;
		case R.id.wifi_auth_menu_wifi_config:
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
			break;
		case R.id.wifi_auth_menu_wifi_qr:
			// Acts as a toggle: a showing popup is dismissed, while a hidden or never-built one is
			// rebuilt by showPop.
			if (popupDialog != null) {
				if (popupDialog.isShowing() == false)
					showPop();
				else
					popupDialog.dismiss();
			}
			else {
				showPop();
			}
			Log.v("wifiAuth", "option menu clicked");
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private ActionBar.Tab Tab0, Tab1;
	private ViewPager mViewPager;
	private WifiViewPagerAdapter mWifiViewPagerAdapter;
	private WifiAuthWireFragment mWiFiAuthFragment;
	private WifiIPMgmtFragment mWifiIPMgmtFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// action bar and the inflated layout.
		if(DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		}
		else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifiauth_viewpager);
		
		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setIcon(R.drawable.icon_wifi_small);
			mActionBar.setTitle("WiFi认证");
		}
		
        mSharedPref = getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
		// Records the lifecycle state in preferences; onDestroy overwrites it with "onDestroy".
		mSharedPref.edit().putString("ActivityState", "onCreate").commit();
		open_from = getIntent().getStringExtra("open_from");
		// Cached in the static so the logout thread can return it without reading resources.
		errString = getResources().getString(R.string.wifiauth_system_busy);
		
		
		// ActionBar & navigation tab
		Tab0 = mActionBar.newTab().setText("认证设置").setTabListener(new TabListener());
		Tab1 = mActionBar.newTab().setText("连接管理").setTabListener(new TabListener());
		mActionBar.addTab(Tab0);
		mActionBar.addTab(Tab1);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mWifiViewPagerAdapter = new WifiViewPagerAdapter(this, getSupportFragmentManager());
		mViewPager.setAdapter(mWifiViewPagerAdapter);
		// The adapter is also the page-change listener, so swipes update the selected tab.
		mViewPager.setOnPageChangeListener(mWifiViewPagerAdapter);
		
		mViewPager.setCurrentItem(0); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSharedPref.edit().putString("ActivityState", "onDestroy").commit();
	}

	/**
	 * Builds a fresh dialog on each call with a two-row list: row 0 opens WifiAuthGetQRActivity,
	 * and row 1 opens WifiAuthQRActivity with the stored credentials. Always returns true.
	 */
	private boolean showPop() {
		View layout = ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.main_popup_dialog, null);
		ListView listView = (ListView) layout.findViewById(R.id.main_popup_listview);
		ArrayList<String> dataArray = new ArrayList<String>();
		dataArray.add("获取二维码");
		dataArray.add("扫码登录");
		mSimpleAdapter adapter = new mSimpleAdapter(this, dataArray);
		listView.setAdapter(adapter);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					Intent i0 = new Intent();
					i0.setClass(WifiAuthWireActivityNew.this, WifiAuthGetQRActivity.class);
					startActivity(i0);
					popupDialog.dismiss();
					break;
				case 1:
					
					// Without a camera the scan row only shows a toast, and the popup stays open.
					if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
						int duration = Toast.LENGTH_SHORT; 
						Toast toast = Toast.makeText(WifiAuthWireActivityNew.this, "由于设备不支持拍照，扫码登录无法正常工作", duration);
						toast.show();
						break;
					}
					else {
		                // An empty or absent credential ("" is the default) shows a toast instead
		                // of starting the scanner, and the popup stays open.
		                if (mSharedPref.getString("username", "").equals("") || mSharedPref.getString("password", "").equals("")) {
		                    int duration = Toast.LENGTH_SHORT;
		                    Toast toast = Toast.makeText(WifiAuthWireActivityNew.this, getResources().getString(R.string.wifiauth_input_blank), duration);
		                    toast.show();
		                } else {   
		                    Intent i2 = new Intent();
		                    i2.setClass(WifiAuthWireActivityNew.this, WifiAuthQRActivity.class);
		                    Bundle mBundle = new Bundle();
		                    mBundle.putString("username", mSharedPref.getString("username", ""));
		                    mBundle.putString("password", mSharedPref.getString("password", ""));
		                    i2.putExtras(mBundle);
		                    startActivity(i2);
		                    popupDialog.dismiss();
		                }
					}
					break;
				}
			}
		};
		listView.setOnItemClickListener(listener);

		popupDialog = new Dialog(this);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Anchored top-right without dimming, so it behaves like a dropdown under the action bar.
		popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		popupDialog.setContentView(layout);
		popupDialog.setCanceledOnTouchOutside(true);

		// get the height of actionbar
		TypedValue tv = new TypedValue();
		ActionBar maActionBar = this.getSupportActionBar();
		// The live action bar height is a fallback; the theme's actionBarSize replaces it when
		// that attribute resolves, because a view's height is 0 before layout.
		int actionBarHeight = maActionBar.getHeight();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
					.getDisplayMetrics());

		android.view.WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
		wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
		// With RIGHT|TOP gravity, x is measured from the right edge and y from the top, both added
		// to the window's current offsets; an actionBarHeight of 48 px puts the popup 12 px in
		// from the right and 48 px down, just below the bar.
		wmlp.x += 12; // x position
		wmlp.y += actionBarHeight; // y position
		popupDialog.getWindow().setAttributes(wmlp);

		popupDialog.show();
		return true;
	}
	
	/**
	 * Selecting a tab fires TabListener.onTabSelected, which moves the pager; any number other
	 * than 0 or 1 is ignored.
	 */
	public void openTab(int num) {
		ActionBar mActionBar = getSupportActionBar();
		switch(num) {
			case 0:
				mActionBar.selectTab(Tab0);
				break;
			case 1:
				mActionBar.selectTab(Tab1);
				break;
		}
	}

	
	/**
	 * Clears the "connected" flag before anything else, so the app is marked logged out even when
	 * the request fails. Returns a user-facing message: the not-connected text, the SSID text,
	 * errString on any HTTP or read failure, or the text mapped from the server's reply.
	 */
	private String disconnectFunc() {
        SharedPreferences.Editor sharedPrefEditor = mSharedPref.edit();
        sharedPrefEditor.putBoolean("connected", false);
        sharedPrefEditor.commit();
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the WiFi network's state is checked, so a mobile data connection still takes this
		// branch.
		if (networkInfo.isConnected() == false) {
			return getResources().getString(R.string.wifiauth_wifi_unconnected);
		} else {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (!ssidValid(wifiInfo)) {
                return "WiFi未连接到\"Tsinghua\"";
            }
				DefaultHttpClient client = new DefaultHttpClient();
				try {
				HttpPost mPost;
                String ssid = wifiInfo.getSSID();
                // The IPv6 name is tested first because it also contains the shorter base name;
                // other SSIDs with the base name, the 5G one included, use the default logout URL,
                // and all remaining SSIDs use the IPv4 URL.
                if (ssid.indexOf("Tsinghua-IPv6") != -1)
                    mPost = new HttpPost(URLConfigClass.WIFI_LOGOUT_URL_IPV6);
                else if (ssid.indexOf("Tsinghua") != -1 || ssid.indexOf("Tsinghua-5G") != -1)
                    mPost = new HttpPost(URLConfigClass.WIFI_LOGOUT_URL);
                else
                    mPost = new HttpPost(URLConfigClass.WIFI_LOGOUT_URL_IPV4);
				// Define a httpresponse to receive response
				HttpResponse mResponse = null;
				try {
					mResponse = client.execute(mPost);
				} catch (ClientProtocolException e1) {
					Log.d(getLocalClassName(), "ClientProtocolException1");
					return errString;
				} catch (IOException e1) {
					Log.d(getLocalClassName(), "IOException2");
					return errString;
				}
				// Defined a httpentry to get the entry from response
				HttpEntity httpEntry = mResponse.getEntity();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(httpEntry.getContent()));
				} catch (IllegalStateException e) {
					Log.d(getLocalClassName(), "IllegalStateException3");
					return errString;
				} catch (IOException e) {
					Log.d(getLocalClassName(), "IOException4");
					return errString;
				}
				String read;
				String result = "";
				try {
					while ((read = br.readLine()) != null) {
						// Each line gets a trailing newline, so a body of "logout_ok" becomes
						// "logout_ok\n" and the substring below removes the last newline before
						// the exact comparison. A multi-line body keeps its inner newlines and
						// ends up with the unknown-reply text.
						result = result + read + "\n";
					}
				} catch (IOException e) {
					Log.d(getLocalClassName(), "IOException5");
					return errString;
				} finally {
					try { br.close(); } catch (IOException e) {}
				}
				Log.d("WifiAuthWire", "disconnect result: " + result);
				if (result.length() > 0)
					result = result.substring(0, result.length() - 1);
				// Known reply tokens map to resource messages; "logout_error" reuses errString,
				// and any other reply gives the unknown-reply text.
				if (result.equals("logout_ok")) {
					result = getResources().getString(R.string.wifiauth_logout_ok);
		            mSharedPref.edit().putBoolean("connected", false).commit(); 
				}
				else if (result.equals("not_online_error"))
					result = getResources().getString(R.string.wifiauth_not_online_error);
				else if (result.equals("logout_error"))
					result = errString;
				else 
					result = getResources().getString(R.string.wifiauth_unknown);
					
				return result;
				} finally {
					// Runs on every return path inside the try, including the early errString
					// returns, and releases the client's connections.
					client.getConnectionManager().shutdown();
				}
		}
	}

	@Override
	public void onBackPressed() {
		// Same routing as the home button in onOptionsItemSelected.
		if (open_from != null && open_from.equalsIgnoreCase("notification")) {
	        Intent intent = new Intent(this, MainActivity.class);
	        startActivity(intent);
	        finish();
		} else {
			super.onBackPressed();
		}
	}
	
	public class TabListener implements ActionBar.TabListener {
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The null check covers selection events fired while onCreate adds the tabs, before
			// the pager is assigned.
			if (mViewPager != null)
				mViewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
	
	public class WifiViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		private SherlockFragmentActivity msherlockFragmentActivity;

		public WifiViewPagerAdapter(SherlockFragmentActivity sherlockFragmentActivity, FragmentManager fm) {
			super(fm);
			msherlockFragmentActivity = sherlockFragmentActivity;
		}

		@Override
		public Fragment getItem(int pos) {
			Log.v(TAG, "get Item " + pos);
			SherlockFragment mSherlockFragment = null;
			if (pos == 0) {
				mWiFiAuthFragment = new WifiAuthWireFragment();			
				mSherlockFragment = mWiFiAuthFragment;
			}
			else {
				mWifiIPMgmtFragment = new WifiIPMgmtFragment();		
				mSherlockFragment = mWifiIPMgmtFragment;
			}
			return mSherlockFragment;
		}

		@Override
		public int getCount() {
			// Fixed at two pages, one for each tab.
			return 2;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			ActionBar actionBar = msherlockFragmentActivity.getSupportActionBar();		
			actionBar.setSelectedNavigationItem(position);	

			if (position == 0 && mWiFiAuthFragment != null && mWifiIPMgmtFragment != null) {
				mWifiIPMgmtFragment.clear();
			}

			if (position == 1 && mWifiIPMgmtFragment != null) {
				if(mWiFiAuthFragment != null) 
					mWiFiAuthFragment.clear();
				mWifiIPMgmtFragment.onRefresh();
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	
	/**
	 * Minimal adapter for the popup list; getItem returns the position rather than the string.
	 */
	class mSimpleAdapter extends BaseAdapter {
		List<String> mData;
		int count;
		Context mContext;
		LayoutInflater mInflater;

		public mSimpleAdapter(Context con, List<String> data) {
			mContext = con;
			mData = data;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the holder stored in their tag; only a null convertView inflates
			// a new row and caches its TextView.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main_popup_listitem, null);
				if (convertView == null) {
					System.out.print("s");
				}
				holder = new ViewHolder();
				holder.itemName = (TextView) convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.itemName.setText(mData.get(position).toString());

			return convertView;
		}

	}

	class ViewHolder {
		TextView itemName;
	}
	
	/**
	 * Needs the auth fragment that getItem(0) created; it resets that fragment to the signed-out
	 * layout and status text.
	 */
	public void logout() {
		mWiFiAuthFragment.setSighedLayout(false);
		mWiFiAuthFragment.setTextState(getResources().getString(R.string.wifiauth_unconnected), "用户退出", false);
	}
}
