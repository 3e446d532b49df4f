/*
 * Main tabbed screen of the app. onCreate starts AppStatusService and SocketService, applies the
 * stored language and builds a three-tab bottom bar, then binds to SocketService. A short polling
 * thread asks the bound service for a push device token. When the token arrives, mGetTokenCallback
 * stores it; on first run or when the token changes, it starts background threads that post it to
 * the wifi and push-mail servers, and it logs back into campus IM. onDestroy reverses the service
 * setup. onResume restarts the activity when a language change has been flagged.
 */
package com.telnovik.main;

import com.telnovik.configuration.URLConfigClass;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.telnovik.IMcampus.NetworkUtil;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.socketservice.SocketService;
import com.telnovik.socketservice.connection.CommunicationProtocol;
import com.telnovik.wifiauth.WifiAuthFragmentActivity;
import com.obvevio.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	
	private Context ctx = this;
	private List<View> mViewList;

	private int statusbarHeight = 0;
	private WeakHashMap<Integer, WeakReference<Bitmap>> bitmapCache;

	private Handler mHandler;
	
	public static boolean first = true;
	
	/**
	 * Base address for postSubscription; it ends with '?' so that method can append
	 * "token=...&info=..." directly.
	 */
	private String url="http://"+URLConfigClass.PLAT_SVR+"/telnovik/postAndroidPushInfo?";

	/**
	 * Set to true as soon as bindService is called, before the connection completes, so that
	 * doUnbindSocketService unbinds exactly once.
	 */
	private boolean mIsSocketServiceBound = false;
	/**
	 * Written by the connection callbacks on the main thread and read by the polling thread in
	 * onCreate; it stays null until onServiceConnected runs and is cleared again on disconnect.
	 */
	private SocketService mBoundSocketService = null;
	private static int bootPageNum = 3;
	private static final String TAG = MainActivity.class.getName();
	
	private String[] texts;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		
		// Stops the status service started in onCreate. SocketService was also started with
		// startService, so the unbind that follows does not stop it on its own.
		Intent sIntent = new Intent(ctx, AppStatusService.class);
		stopService(sIntent);
		doUnbindSocketService();
		
		// Uses the application context because this activity is being torn down while the thread
		// may still be running.
		new UsageStatThread(getApplicationContext()).start();
		
		Log.d(getLocalClassName(), "onDestroy is called");
	}
	
	private void doBindSocketService() {
		// Binding is asynchronous: BIND_AUTO_CREATE creates the service if needed, but
		// mBoundSocketService is set only later, in onServiceConnected.
		bindService(new Intent(getApplicationContext(), SocketService.class), mSocketServiceConnection, Context.BIND_AUTO_CREATE);
		mIsSocketServiceBound = true;
	}
	
	private void doUnbindSocketService() {
		// The guard matters because Android throws IllegalArgumentException when unbindService is
		// given a connection that is not bound.
		if (mIsSocketServiceBound) {
			Log.d(TAG, "unbinding SocketService ...");
			unbindService(mSocketServiceConnection);
			mIsSocketServiceBound = false;
		}
	}
	
	private ServiceConnection mSocketServiceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the service's process goes away unexpectedly, not on a
			// normal unbind.
			mBoundSocketService = null;
			Log.d(TAG, "SocketService unbound.");
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast to LocalBinder only works because SocketService returns a local,
			// same-process binder.
			mBoundSocketService = ((SocketService.LocalBinder) service).getService();
			Log.d(TAG, "SocketService bound.");
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate called");
		UsageStatThread.setUsageStat(ctx, "T_0_0_0", "1", "");
		
		super.onCreate(savedInstanceState);
		
		Intent sIntent = new Intent(ctx, AppStatusService.class);
		// Both services are started explicitly, so they outlive the binding made later in this
		// method.
		startService(sIntent);
		
		mHandler = new Handler();
		
        Intent tIntent3 = new Intent(this, SocketService.class);
        startService(tIntent3);
        
        
        
		ActivityManager am = 
		          (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();

		Log.v("MainActivity", "memory class"+memoryClass);
		
		// Must come after super.onCreate. It sets the theme and locale before inflating the
		// layout.
		set_main_view();
        
        SharedPreferences sharedPrefs = getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		
		sharedPrefs.getString("TOKEN", "");
		
		// The bind returns before the service is connected, which is why the thread below polls
		// for mBoundSocketService.
		doBindSocketService();
		// Try to get the push device token once the service is bound
		new Thread() {
			@Override
			public void run() {
				super.run();

				// Give it some time to connect
				for (int i = 0; i < 5; i++) {
					if (mBoundSocketService != null) {
						mBoundSocketService
								.getPushServiceDeviceToken(mHandler, mGetTokenCallback);
						break;
					} else {
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
		
	}
	
	/**
	 * Handles the reply to the token request. On success it stores the token and starts the server
	 * registrations; onFail does nothing.
	 */
	private CommunicationProtocol.ResponseCallback mGetTokenCallback = new CommunicationProtocol.ResponseCallback() {

		@Override
		public void onSuccess(String msg) {
			// response arrive
			String[] tmp = msg.split(":");
			// Parses the token as the text between the first two double quotes after the last
			// colon. For example, {"code":0,"token":"abc1"} gives the last segment "abc1"}, which
			// splits on quotes into ["", "abc1", "}"], so index 1 is abc1. If that segment has no
			// quote, index 1 is out of range and this throws.
			int index = tmp.length - 1;
			String token = tmp[index].split("\"")[1];
			Log.i(TAG, "token=" + token);
			SharedPreferences sharedPrefs = getSharedPreferences(
					"client_preferences", Context.MODE_PRIVATE);

			String oldtoken = sharedPrefs.getString("TOKEN", "");
			// Skips all registration only when the token is unchanged and the flag is stored as
			// false. Because the flag defaults to true, the first callback after install always
			// takes the else branch.
			if(token.equalsIgnoreCase(oldtoken)&&!sharedPrefs.getBoolean("subscription3.4.4", true)){
				
			}else{
				
				SharedPreferences.Editor sharedPrefEditor = sharedPrefs.edit();
				// Clearing the flag makes later launches with the same token skip the
				// re-registration below.
				if (sharedPrefs.getBoolean("subscription3.4.4", true)) {
					sharedPrefEditor.putBoolean("subscription3.4.4", false);
				}
				sharedPrefEditor.putString("TOKEN", token);
				// commit is synchronous, so the threads started below see the new token when they
				// reread TOKEN from preferences.
				sharedPrefEditor.commit();
				
				// I need to get the stored userName and password from wifi
				// auth

				final String username = getSharedPreferences(
						"wifi_auth_stub", Context.MODE_PRIVATE).getString("username", "");
				// Captured as finals so the threads below can use them; both wifi posts are
				// skipped when either value is empty.
				final String password = getSharedPreferences(
						"wifi_auth_stub", Context.MODE_PRIVATE).getString("password", "");
				final SharedPreferences wifiSettingPref = getSharedPreferences("wifi_setting", Context.MODE_PRIVATE);

				WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				// Read once here on the calling thread and shared by both wifi threads.
				final WifiInfo wifiInfo = wifi.getConnectionInfo();
				
				// Posts the token and credentials to WIFI_FLOW_NOTIFY. The thread below does the
				// same for WIFI_LIFE_COLLECT, differing only in its last parameter.
				Thread t0 = new Thread() {
					@Override
					public void run() {
						if (username.equalsIgnoreCase("")
								|| password.equalsIgnoreCase("")) {

						} else {
							String urlSignin = CommonUtil.WIFI_FLOW_NOTIFY;
							HttpPost httpRequest = new HttpPost(urlSignin);
							String token = getSharedPreferences(
									"client_preferences", Context.MODE_PRIVATE)
									.getString("TOKEN", "");
							String encoded_token = token;
							try {
								// UrlEncodedFormEntity encodes values again, so the server gets
								// the token in encoded form; for example, a+b arrives as a%2Bb.
								encoded_token = URLEncoder.encode(token,
										"UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							// POST请求传送的参数
							List<NameValuePair> params = new ArrayList<NameValuePair>();

							params.add(new BasicNameValuePair("username",
									username));

							params.add(new BasicNameValuePair("token",
									encoded_token));

							params.add(new BasicNameValuePair("type", "0"));

							// The stored password goes through WifiAuthFragmentActivity.getMD5Str
							// before sending.
							params.add(new BasicNameValuePair("password",
									WifiAuthFragmentActivity.getMD5Str(password)));

							// getConnectionInfo can return null, in which case the mac parameter
							// is omitted entirely.
							if (wifiInfo != null) {
								params.add(new BasicNameValuePair("mac",
										wifiInfo.getMacAddress()));
							}
							
							// Defaults to "1" when the wifi setting has never been saved.
							params.add(new BasicNameValuePair("notify", wifiSettingPref.getString("wifi_setting_flow_notification", "1")));

							DefaultHttpClient httpClient = new DefaultHttpClient();
							try {
								// 设置请求实体
								httpRequest.setEntity(new UrlEncodedFormEntity(
										params, "UTF-8"));
								// 发送请求
								HttpResponse httpResponse = httpClient
										.execute(httpRequest);

								// 判断是否成功收到响应
								if (httpResponse.getStatusLine()
										.getStatusCode() == 200) {
									String strResult = EntityUtils
											.toString(httpResponse.getEntity());

									JSONObject json = new JSONObject(strResult);
									String res_code = (String) json
											.get("res_code");

								}
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								// Runs on every path, including exceptions, so the client's
								// connections are always released.
								httpClient.getConnectionManager().shutdown();
							}
						}

					}
				};
				
				t0.start();
				
				Thread t = new Thread() {
					@Override
					public void run() {
						if (username.equalsIgnoreCase("")
								|| password.equalsIgnoreCase("")) {

						} else {
							String urlSignin = CommonUtil.WIFI_LIFE_COLLECT;
							HttpPost httpRequest = new HttpPost(urlSignin);
							String token = getSharedPreferences(
									"client_preferences", Context.MODE_PRIVATE)
									.getString("TOKEN", "");
							String encoded_token = token;
							try {
								encoded_token = URLEncoder.encode(token,
										"UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							// POST请求传送的参数
							List<NameValuePair> params = new ArrayList<NameValuePair>();

							params.add(new BasicNameValuePair("username",
									username));

							params.add(new BasicNameValuePair("token",
									encoded_token));

							params.add(new BasicNameValuePair("type", "0"));

							params.add(new BasicNameValuePair("password",
									WifiAuthFragmentActivity.getMD5Str(password)));

							if (wifiInfo != null) {
								params.add(new BasicNameValuePair("mac",
										wifiInfo.getMacAddress()));
							}
							
							// Same request as t0, but it carries the life-data setting, which also
							// defaults to "1".
							params.add(new BasicNameValuePair("collect", wifiSettingPref.getString("wifi_setting_life_data", "1")));

							DefaultHttpClient httpClient = new DefaultHttpClient();
							try {
								// 设置请求实体
								httpRequest.setEntity(new UrlEncodedFormEntity(
										params, "UTF-8"));
								// 发送请求
								HttpResponse httpResponse = httpClient
										.execute(httpRequest);

								// 判断是否成功收到响应
								if (httpResponse.getStatusLine()
										.getStatusCode() == 200) {
									String strResult = EntityUtils
											.toString(httpResponse.getEntity());

									JSONObject json = new JSONObject(strResult);
									String res_code = (String) json
											.get("res_code");

								}
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								httpClient.getConnectionManager().shutdown();
							}
						}

					}
				};
				t.start();
				
				// Runs the subscription post and then the push-mail registration one after the
				// other. Both block on network I/O, so they stay off the UI thread.
				Thread t2 = new Thread() {
					public void run() {
						SharedPreferences mSharedPref = getSharedPreferences("SUBSCRIPTION",
								Context.MODE_PRIVATE);
						String mysubscription;
						// This key lives in the separate SUBSCRIPTION file, where false or absent
						// means no default has been stored yet. The first run writes the fixed
						// default string and sets the flag, and later runs reuse the stored
						// string.
						if (!mSharedPref.getBoolean("subscription3.4.4", false)) {
							mysubscription = "11111111111111111";
							mSharedPref.edit().putString("mysubscription", "11111111111111111").commit();
							mSharedPref.edit()
									.putBoolean("subscription3.4.4", true).commit();
						} else {
							mysubscription = mSharedPref.getString("mysubscription",
									"");
						}
						// Does nothing when the stored token is empty; see postSubscription.
						postSubscription(mysubscription);

						SharedPreferences mSharedPreferences = getSharedPreferences(
								"pushmail_auth_stub", Context.MODE_PRIVATE);
						String username = mSharedPreferences.getString("username", "");
						String password = mSharedPreferences.getString("password", "");
						// Registration with push mail happens only when both stored push-mail
						// credentials are non-empty.
						if (username.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {

						} else {
							// Uses the same platform server as url but a fixed path and different
							// field names (user_name, pass_word, device_type).
							String urlSignin = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/push_mail/reg_usr/";
							HttpPost httpRequest = new HttpPost(urlSignin);
							SharedPreferences sharedPrefs = getSharedPreferences(
									"client_preferences", Context.MODE_PRIVATE);
							String token = sharedPrefs.getString("TOKEN", "");
							String encoded_token = token;
							try {
								encoded_token = URLEncoder.encode(token, "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							// POST请求传送的参数
							List<NameValuePair> params = new ArrayList<NameValuePair>();

							params.add(new BasicNameValuePair("user_name", username));

							params.add(new BasicNameValuePair("token", encoded_token));

							params.add(new BasicNameValuePair("device_type", "android"));

							params.add(new BasicNameValuePair("pass_word", password));

							DefaultHttpClient httpClient = new DefaultHttpClient();
							try {
								httpRequest.setEntity(new UrlEncodedFormEntity(params,
										"UTF-8"));
								// 发送请求
								HttpResponse httpResponse = httpClient
										.execute(httpRequest);

								// 判断是否成功收到响应
								if (httpResponse.getStatusLine().getStatusCode() == 200) {
									String strResult = EntityUtils.toString(httpResponse
											.getEntity());
									JSONObject json = new JSONObject(strResult);
									String res_code = (String) json.get("res_code");
								

								}
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								// Shuts down the client on every outcome, as the wifi threads do.
								httpClient.getConnectionManager().shutdown();
							}

						}
					}
				};
				t2.start();
				
				// log in to campus IM again if the user was logged in

				SharedPreferences mSharedPreferences = getSharedPreferences("campus_im",
						Context.MODE_PRIVATE);
				String passwordString = mSharedPreferences.getString("password", "");
				String usernameString = mSharedPreferences.getString("user_name", "");
				// A logstate of 0 means no login is attempted. Otherwise the login is started
				// directly in onSuccess rather than on a new thread here.
				int logstate = mSharedPreferences.getInt("logstate", 0);
				if (logstate != 0) {
					NetworkUtil network = new NetworkUtil(ctx);
					network.login(usernameString, passwordString);
				}
			}

		}

		// Failure leaves TOKEN and the flags untouched, so none of the registrations run on this
		// launch.
		@Override
		public void onFail(String failCode, String failDesc) {

		}
		
	};
	
	private void setlanguage()
	{
		SharedPreferences mSharedPreferences=getSharedPreferences("mainsetting", Context.MODE_PRIVATE);
		// An empty value means no language has been chosen yet; it is replaced with "zh" and
		// saved.
		String language=mSharedPreferences.getString("language", "");
		Locale currentLocale=getResources().getConfiguration().locale;
		if(language.equals(""))
		{
			language="zh";
			mSharedPreferences.edit().putString("language", language).commit();
		}
		
		// Compares Locale.toString with the stored code, so a current locale of zh_CN differs from
		// "zh" and is reset to plain zh on every call.
		if(!currentLocale.toString().equals(language))
		{
			Log.v(getPackageName(), "current locale "+currentLocale.toString()+" change locale to"+language);
			Locale locale = new Locale(language); 
			Locale.setDefault(locale); 
			Configuration config = new Configuration();     
			config.locale = locale;     
			// Updates the base context's resources; this must happen before setContentView so the
			// layout and string arrays load in the chosen language.
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			mSharedPreferences.edit().putString("language", language).commit();
		}
	}
	
	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume called");
		super.onResume();
		initialScreen();
		// Runs on every resume, so a language change made on another screen takes effect when the
		// user returns here.
		check_from_mainsetting();
	}
	
	public void initialScreen(){
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
	}
	
	@Override
	protected void onStop()
	{
		Log.v("MainActivity", "on Stop Called");
		super.onStop();
	}
	
	private void set_main_view()
	{
		// The theme must be set before setContentView to apply to the inflated views.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsungNoActionBar);
		} else {
			setTheme(R.style.GreenThemeNoActionBar);
		}
		setlanguage();
		setContentView(R.layout.main);
		texts = this.getResources().getStringArray(R.array.main_layoutName);
		
		Log.d(getLocalClassName(), "onCreate is called");
		BottomBar bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        // Registers three tabs in order (home, setting, feedback) hosted in fl_container, each
        // with a fragment class, a title, and normal and selected icons.
        bottomBar.setContainer(R.id.fl_container)
                .setTitleBeforeAndAfterColor("#999999", "#FD9009")
                .addItem(MainHomeFragment.class,
                         getResources().getString(R.string.tab_bar_home),
                         R.drawable.icon_hometab,
                         R.drawable.icon_hometab_selected)
                .addItem(MainSettingFragment.class,
                         getResources().getString(R.string.tab_bar_setting),
                         R.drawable.icon_settingtab,
                         R.drawable.icon_settingtab_selected)
                        
                .addItem(MainFeedbackFragment.class,
                         getResources().getString(R.string.tab_bar_feedback),
                         R.drawable.icon_feedbacktab,
                         R.drawable.icon_feedbacktab_selected)
                .build();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Writes "from_wifi" only when the key is absent or empty, so an existing value is kept.
		if(sp.getString("sso_pref_pin_from", "").equalsIgnoreCase("")){
			sp.edit().putString("sso_pref_pin_from", "from_wifi").commit();
		}
	}

	
	private void mark_show_once()
	{
		// "temp" is stored as the version name when the package lookup fails.
		String package_version_name="temp";
		try {
			PackageInfo info=getPackageManager().getPackageInfo(getPackageName(), 0);
			package_version_name=info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("MainAcitivity", "package name not found");
		}
		SharedPreferences mSharedPreferences=getSharedPreferences("BootActivity",Context.MODE_PRIVATE);
		mSharedPreferences.edit().putString("version_name", package_version_name).commit();
		mSharedPreferences.edit().putString("FirstStart", "NO").commit();
	}
	
	/**
	 * Sends the subscription string and token with a blocking GET that has 8-second connect and
	 * read timeouts, so it must run off the UI thread. The outcome is recorded as "subscripted" in
	 * the SUBSCRIPTION preferences.
	 */
	public void postSubscription(String mysubscription) {
		// Get TOKEN from preferences

		SharedPreferences sharedPrefs = getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);

		String token = sharedPrefs.getString("TOKEN", "");
		Log.e(TAG, "token=" + token);
		Log.e(TAG, "subscription=" + mysubscription);
		if (token != null && !token.equalsIgnoreCase("")) {
			boolean success = true;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
			HttpConnectionParams.setSoTimeout(httpParameters, 8000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			String murl = new String();
			try {
				// Only the token is URL-encoded; the subscription string is appended as is.
				murl = url + "token="
						+ URLEncoder.encode(token, "UTF-8") + "&info="
						+ mysubscription;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.e(TAG, murl);
			HttpGet getRequst = new HttpGet(murl);
			HttpResponse httpResp = null;
			try {
				httpResp = httpClient.execute(getRequst);
				com.telnovik.push.logutil.Log.e(TAG, httpResp.toString());
				com.telnovik.push.logutil.Log.e(TAG, httpResp.getStatusLine().toString());
			} catch (IOException ex) {
				success = false;
			}
			// When execute threw, success is already false, so the short-circuit avoids calling
			// getStatusLine on a null response.
			if (success && httpResp.getStatusLine().getStatusCode() == 200) {
				success = true;
			} else {
				success = false;
			}
			// "subscripted" is written only after a 200 response. An I/O error or a non-200 status
			// leaves the previous value in place, while a failure reading the body stores false.
			if (success) {
				HttpEntity httpEntry = httpResp.getEntity();
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(httpEntry.getContent()));
				} catch (IllegalStateException e) {
					success = false;
				} catch (IOException e) {
					success = false;
				}
				String content = "";
				if (success) {
					String line;
					try {
						// Drains the body line by line, adding a newline after each line; any read
						// error marks the attempt as failed.
						while ((line = br.readLine()) != null) {
							content += (line + "\n");
						}
					} catch (IOException e) {
						success = false;
					} finally {
						try {
							// br is non-null here because success stays true only if the reader
							// was created.
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (success) {
					SharedPreferences mSharedPref = getSharedPreferences("SUBSCRIPTION",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedPrefEditor = mSharedPref.edit();
					sharedPrefEditor.putBoolean("subscripted", true);
					sharedPrefEditor.commit();
					Log.e(TAG, "success");
				} else {
					SharedPreferences mSharedPref = getSharedPreferences("SUBSCRIPTION",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedPrefEditor = mSharedPref.edit();
					sharedPrefEditor.putBoolean("subscripted", false);
					sharedPrefEditor.commit();
				}
			}
			// Reached on every path with a non-empty token, whether or not the request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	private void check_from_mainsetting()
	{
		SharedPreferences mSharedPreferences=getSharedPreferences("mainsetting", Context.MODE_PRIVATE);
		boolean language_changed=mSharedPreferences.getBoolean("language_changed", false);
		if(language_changed)
		{
			// The flag is cleared before restarting so that the new instance's onResume does not
			// restart it again in a loop.
			mSharedPreferences.edit().putBoolean("language_changed", false).commit();
			// Finishing triggers onDestroy, which stops the status service and unbinds; the new
			// instance's onCreate starts and binds them again.
			this.finish();
			Intent intent=new Intent(this,MainActivity.class);
			startActivity(intent);
		}
	}
}
