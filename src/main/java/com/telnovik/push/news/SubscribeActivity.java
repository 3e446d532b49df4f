/*
 * Shows a checklist of push message types and saves the user's choices when the screen is left by
 * the action-bar up button or the back key. The checked rows are turned into stored preference
 * strings. If any row differs from its state on entry, the new selection is sent to the server on
 * a background thread. Row names, current states and entry-time states live in static members of
 * SubscriptionAdapter, which this activity reads and writes by row position. The server call
 * records its outcome in the "subscripted" flag of the SUBSCRIPTION preferences, and that flag is
 * cleared before the request starts.
 */
package com.telnovik.push.news;

import com.telnovik.configuration.URLConfigClass;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.push.logutil.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SubscribeActivity extends SherlockActivity {
	public static final String TAG = SubscribeActivity.class.getSimpleName();
	private ListView listView;
	/**
	 * Base request address; postSubscription appends the token and info query parameters after the
	 * trailing question mark.
	 */
	private String url = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/postAndroidPushInfo?";
	SharedPreferences.Editor sharedPrefEditor;
	private SharedPreferences mSharedPref = null;
	private SubscriptionAdapter adapter = null;
	/**
	 * Becomes true once any row's checked state differs from its entry state; nothing here sets it
	 * back to false.
	 */
	private boolean subscriptionchanged = false;

	/*
	 * 菜单栏初始化
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock
	 * .view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.push_subscribemenu, menu);
		return true;
	}

	/*
	 * 根据是否已全选，显示"全选"或"取消全选"菜单项
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockActivity#onPrepareOptionsMenu(com.actionbarsherlock
	 * .view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Starts true and is cleared by any unchecked row, so an empty list counts as all selected
		// and shows the cancel-all item.
		boolean isselectall = true;
		for (int i = 0; i < listView.getCount(); i++) {
			if (!adapter.isSelected.get(i))
				isselectall = false;
		}
		if (!isselectall) {
			menu.findItem(R.id.selectall).setVisible(true);
			menu.findItem(R.id.selectcancel).setVisible(false);
		} else {
			menu.findItem(R.id.selectall).setVisible(false);
			menu.findItem(R.id.selectcancel).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * 菜单栏响应事件处理
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock
	 * .view.MenuItem)
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 订阅栏后退，将记录的选择到订阅，重新订阅
			String subscription = new String();
			String mysubscription = new String();
			String newssubscription = new String();
			for (int i = 0; i < listView.getCount(); i++) {
				String messagetype = adapter.mData.get(i).get("messagetype")
						.toString();
				boolean isChecked = adapter.isSelected.get(i);

				if (isChecked) {
					subscription = subscription + messagetype + "*";
					mysubscription = mysubscription + "1";
				} else {
					mysubscription = mysubscription + "0";
				}
				// Only rows whose state differs from the one loaded at start are written back
				// under their own type name.
				if (isChecked != adapter.wasSelected.get(i)) {
					subscriptionchanged = true;
					sharedPrefEditor.putBoolean(messagetype, isChecked);
					sharedPrefEditor.commit();
				}
			}
			// 从第三项起的选中条目计入新闻订阅
			for (int i = 2; i < listView.getCount(); i++) {
				String messagetype = adapter.mData.get(i).get("messagetype")
						.toString();
				boolean isChecked = adapter.isSelected.get(i);

				if (isChecked) {
					newssubscription = newssubscription + messagetype + "*";
				}
			}

			// Stored on every exit, whether or not anything changed.
			sharedPrefEditor.putString("newssubscription", newssubscription);
			sharedPrefEditor.commit();
			if (subscriptionchanged) {
				sharedPrefEditor.putString("subscription", subscription);
				sharedPrefEditor.commit();
				sharedPrefEditor.putString("mysubscription", mysubscription);
				sharedPrefEditor.commit();
				
				Log.e(TAG, mysubscription);
				
				// Marked unconfirmed before sending; postSubscription sets it true only after a
				// 200 reply whose body reads without error.
				sharedPrefEditor.putBoolean("subscripted", false);
				sharedPrefEditor.commit();
				// 将新的subscription封装到http请求向后台重新订阅
				SharedPreferences sharedPrefs = getSharedPreferences("client_preferences",
						MODE_PRIVATE);
				// Copied to a final local so the anonymous thread can capture it, keeping the
				// network request off the main thread.
				final String send = mysubscription;
				new Thread() {
					@Override
					public void run() {
						postSubscription(send);
					}
				}.start();
			}
			finish();
			return true;
		case R.id.selectall:
			// 全选
			for (int i = 0; i < listView.getCount(); i++) {
				// Both the row map and isSelected are updated, but getView reads only isSelected,
				// so that map is what drives the checkboxes.
				adapter.mData.get(i).put("check", true);
				adapter.isSelected.put(i, true);
			}
			adapter.notifyDataSetChanged();
			// Rebuilds the menu so onPrepareOptionsMenu swaps select-all for cancel-all.
			SubscribeActivity.this.invalidateOptionsMenu();
			return true;
		case R.id.selectcancel:
			// 取消全选
			for (int i = 0; i < listView.getCount(); i++) {
				adapter.mData.get(i).put("check", false);
				adapter.isSelected.put(i, false);
			}
			adapter.notifyDataSetChanged();
			SubscribeActivity.this.invalidateOptionsMenu();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		setTheme(com.telnovik.main.R.style.PushTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_subscriptionlist);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_pushhistory_n);
			actionBar.setTitle(getResources().getString(R.string.push_subscribe));
		}

		// Same preference file the adapter reads, so the booleans saved here per type become the
		// adapter's initial row states.
		mSharedPref = getSharedPreferences("SUBSCRIPTION", MODE_PRIVATE);
		sharedPrefEditor = mSharedPref.edit();
		listView = (ListView) findViewById(R.id.subscriptionlist);
		// Constructing the adapter rebuilds the static row list and both state maps.
		adapter = new SubscriptionAdapter(this);

		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's tag holds the ViewHolder set in getView; toggling its checkbox and
				// copying the result into isSelected keeps view and model in step.
				SubscriptionAdapter.ViewHolder vHollder = (SubscriptionAdapter.ViewHolder) view.getTag();
				vHollder.cBox.toggle();
				Log.e(TAG,"hewr");
				// 将CheckBox的选中状况记录下来
				adapter.isSelected.put(Integer.valueOf(position),
						Boolean.valueOf(vHollder.cBox.isChecked()));
				 // Refreshes the menu so the select-all and cancel-all items reflect the new
				 // state.
				 SubscribeActivity.this.invalidateOptionsMenu();
				Log.e(TAG,
						"1>>>position=" + position
								+ " vHollder.cBox.isChecked() "
								+ vHollder.cBox.isChecked());
			}
		});

	}
  /**
   * Runs the same save-and-resubmit steps as the up button, then lets the superclass finish the
   * activity.
   */
  @Override
    public void onBackPressed() {
	 Log.e(TAG,"onBackPressed()");
			  // 订阅栏后退，将记录的选择到订阅，重新订阅
			  String subscription = new String();
			  String mysubscription = new String();
			  String newssubscription = new String();
			  for (int i = 0;i < listView.getCount();i ++) {
			   String messagetype = adapter.mData.get(i).get("messagetype").toString();
			   boolean isChecked = adapter.isSelected.get(i);
			   boolean wasChecked = adapter.wasSelected.get(i);
			  
			   if (isChecked) {
			    subscription = subscription + messagetype + "*";
			    mysubscription = mysubscription + "1";
			   } else {
				   mysubscription = mysubscription + "0";
			   }
			   if (isChecked != wasChecked) {
				subscriptionchanged = true;
			    sharedPrefEditor.putBoolean(messagetype, isChecked);
			    sharedPrefEditor.commit();
			   }
			  }
			  // 从第三项起的选中条目计入新闻订阅
			  for (int i = 2;i < listView.getCount();i ++) {
				   String messagetype = adapter.mData.get(i).get("messagetype").toString();
				   boolean isChecked = adapter.isSelected.get(i);
				   
				   if (isChecked) {
				    newssubscription = newssubscription + messagetype + "*";
				   }
				  }

			sharedPrefEditor.putString("newssubscription", newssubscription);
			sharedPrefEditor.commit();
			// No request is sent and the summary strings are not stored unless at least one row
			// changed.
			if (subscriptionchanged) {
				  sharedPrefEditor.putString("subscription", subscription);
				  sharedPrefEditor.commit();
				  sharedPrefEditor.putString("mysubscription", mysubscription);
				  sharedPrefEditor.commit();
				  
				  Log.e(TAG, mysubscription);
				  
				  sharedPrefEditor.putBoolean("subscripted", false);
				  sharedPrefEditor.commit();
				  // 将新的subscription封装到http请求向后台重新订阅
				 @SuppressWarnings("unused")
				SharedPreferences sharedPrefs = getSharedPreferences("client_preferences",
							MODE_PRIVATE);
					final String send = mysubscription;
					new Thread() {
						@Override
						public void run() {
							postSubscription(send);
						}
					}.start();
				}
			super.onBackPressed();
    }
    
	/**
	 * Runs on a worker thread. It logs a usage event, and only when a non-empty TOKEN is stored in
	 * client_preferences does it send a GET with the URL-encoded token and the row-digit string.
	 * The outcome is written to SUBSCRIPTION's subscripted flag; without a token nothing is sent
	 * and the flag stays as the caller left it.
	 */
	public void postSubscription(String mysubscription) {// 提交订阅
		// 统计
		UsageStatThread.setUsageStat(this, "T_0_12_7", "1", "");
		
		SharedPreferences sharedPrefs = getSharedPreferences("client_preferences",
				MODE_PRIVATE);
		String token = sharedPrefs.getString("TOKEN", "");
		if(token!= null && !token.equalsIgnoreCase("")){
		boolean success = true;
		HttpParams httpParameters = new BasicHttpParams();
		// Connecting and reading each time out after 8000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
		HttpConnectionParams.setSoTimeout(httpParameters, 8000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Every Java platform must support UTF-8, so the encode call succeeds and murl gets the
		// full address.
		String murl = new String();
		try {
			murl = url + "token=" + URLEncoder.encode(token, "UTF-8") + "&"
					+ "info=" + mysubscription;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Log.e(TAG, url);
		HttpGet getRequst = new HttpGet(murl);
		HttpResponse httpResp = null;
		try {
			httpResp = httpClient.execute(getRequst);
			Log.e(TAG, httpResp.toString());
			Log.e(TAG, httpResp.getStatusLine().toString());
		} catch (IOException e) {
			success = false;
		}
		// Success needs both a completed request and status 200; any other status skips body
		// reading and stores false.
		success = success && (httpResp.getStatusLine().getStatusCode() == 200);
		String content = "";
		if (success) {
			HttpEntity httpEntry = httpResp.getEntity();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(
						httpEntry.getContent()));
			} catch (IllegalStateException e) {
				success = false;
			} catch (IOException e) {
				success = false;
			}
			if (success) {
				try {
					String line;
					// Each line is appended with a newline; any read error marks the call as
					// failed.
					while ((line = br.readLine()) != null) {
						content += line + "\n";
					}
				} catch (IOException e) {
					success = false;
				} finally {
					// The reader is closed whether reading finished or failed, and an error on
					// close is ignored.
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
			if (success) {
				// These locals shadow the fields of the same names but open the same SUBSCRIPTION
				// file.
				SharedPreferences mSharedPref = getSharedPreferences("SUBSCRIPTION", MODE_PRIVATE);
				SharedPreferences.Editor sharedPrefEditor = mSharedPref.edit();
				sharedPrefEditor.putBoolean("subscripted", true);
				sharedPrefEditor.commit();
				Log.e(TAG,"success");
			} else {
				SharedPreferences mSharedPref = getSharedPreferences("SUBSCRIPTION", MODE_PRIVATE);
				SharedPreferences.Editor sharedPrefEditor = mSharedPref.edit();
				sharedPrefEditor.putBoolean("subscripted", false);
				sharedPrefEditor.commit();
			}
		}
		// Releases the client's connections; this runs whether or not a token was present.
		httpClient.getConnectionManager().shutdown();
	} 
	}
}
