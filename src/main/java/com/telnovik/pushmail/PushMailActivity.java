/*
 * Shows a paged list of mail headers fetched from a server for the user whose login is stored in
 * shared preferences. A fetch starts an AsyncHttpTask that posts the user name, lastID and a count
 * of 10, then parses the reply's "entries" array into PushMailModel objects off the UI thread.
 * onPostExecute passes that batch to UIHandler, which appends it to mailList, stops both list
 * indicators and moves lastID to the batch's last mail_id. Pull-down refresh and a successful
 * login result clear the list and reset lastID to "-1". Pull-up load-more continues from the last
 * shown mail. lastID, mailList and strTime are shared by all these paths.
 */
package com.telnovik.pushmail;

import com.telnovik.configuration.URLConfigClass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.MainActivity;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.push.others.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMailActivity extends SherlockFragmentActivity implements RefreshListView.IRefreshListViewListener, AdapterView.OnItemClickListener{

	private MailListAdapter listAdapter;
	private RefreshListView listView;
	private ArrayList<PushMailModel>mailList;
	//mail_id of the last loaded mail; -1 fetches from the newest
	private String lastID = "-1";
	/**
	 * Static so the nested task and the item click read the values last loaded by loadUserInfo; an
	 * empty value stops onCreate from fetching.
	 */
	public static String userName = "";
	public static String password = "";
	
	//this is the UI handler; when it receives the message with a fetched batch,
	//it will fill in the listview for showing the mails received
	private Handler mHandler;
	/**
	 * Refers to the running task and is set back to null when it finishes or is cancelled.
	 */
	private AsyncHttpTask httpTask = null;
	/**
	 * Written on the background thread when a request starts, and read by UIHandler for the
	 * refresh-time label.
	 */
	private String strTime;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
		
		// The theme is set before super.onCreate and setContentView so that the inflated views use
		// it.
		if( DeviceDetection.IS_DEVICE_SAMSUNG ) {
	    	this.setTheme( R.style.GreenThemeSamsung);
	    }
		else {
			this.setTheme( R.style.GreenTheme);
		}
	    
        super.onCreate(savedInstanceState);
               
        ActionBar mActionBar = getSupportActionBar();
    	if (mActionBar != null) {
    		mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
    		mActionBar.setIcon(R.drawable.icon_pushmail_small);
			mActionBar.setTitle(getString(R.string.mail));
		}
        
        setContentView(R.layout.pushmail_activity_push_mail);
        
        Constants.mail_count = 0;
        //store the received mails in mailList
        mailList = new ArrayList<PushMailModel>();
        
        //initial the view
		listView = (RefreshListView)findViewById(R.id.refreshlistview);
		// Enables the pull-up gesture, which calls onLoadMore; pull-down calls onRefresh.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);

		// Created before any fetch can start, because onPostExecute delivers every batch through
		// it.
		mHandler = new UIHandler();
		listAdapter = new MailListAdapter(this, mailList);
		listView.setAdapter(listAdapter);
		
		loadUserInfo();
		
		// With no stored login the list stays empty until LoginActivity returns RESULT_OK.
		if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			fetchMailData();
		}
    }
	
	/**
	 * A missing key reads as "", which the callers treat as not logged in.
	 */
	private void loadUserInfo() {
		
		SharedPreferences preferences = 
				getSharedPreferences("pushmail_auth_stub", MODE_PRIVATE);
		userName = preferences.getString("username", "");
		password = preferences.getString("password", "");
		
	}

	/**
	 * An AsyncTask instance can be executed only once, so each fetch builds a new task from the
	 * current lastID.
	 */
	private void fetchMailData() {
		
		httpTask = new AsyncHttpTask();
		httpTask.setParams(lastID, "10");	// fetch 10 pieces of emails from server
		httpTask.execute((Void)null);
		
	}
	
	public class AsyncHttpTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Each task collects its own batch, and this list is handed whole to UIHandler.
		 */
		private ArrayList<PushMailModel> tempList = new ArrayList<PushMailModel>();
		private String mailID = "-1";
		private String count = "10";
		
		public void setParams(String mid, String count) {
			
			this.mailID = mid;
			this.count = count;
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日    HH:mm:ss ");
			
			String uriAPI = "http://"+URLConfigClass.PLAT_SVR+"/app/push_mail/get_mail/";
			
		    HttpPost httpRequest =new HttpPost(uriAPI); 
		  // Add your data 
		    List<NameValuePair> params1 = new ArrayList<NameValuePair>();  
		    params1.add(new BasicNameValuePair("user_name", PushMailActivity.userName)); 
		    params1.add(new BasicNameValuePair("mail_id", mailID));
		    params1.add(new BasicNameValuePair("count",count));
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    // Set to true only after a 200 reply whose entries all parse; any other status or a
		    // caught exception leaves it false.
		    boolean fetched = false;
		    
		    try {
				
		    	// The time is taken before the request is sent, so the label shows when the fetch
		    	// began.
		    	Date curDate = new Date(System.currentTimeMillis());
		    	strTime = formatter.format(curDate);
		    	httpRequest.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));   
		    	HttpResponse httpResponse = httpClient.execute(httpRequest);
		    	
		    	if(httpResponse.getStatusLine().getStatusCode() == 200) {
		    		
		    		String strResult = EntityUtils.toString(httpResponse.getEntity());
		    		JSONObject json = new JSONObject(strResult);
		    		JSONArray jsonArray = (JSONArray) json.get("entries");
		    		
		    		int size = jsonArray.length();
		    		// Every entry needs all five keys. A missing key throws JSONException and ends
		    		// the loop, so the batch keeps only the entries before it.
		    		for (int index = 0; index < size; ++index) {
		    			
		    			JSONObject item = (JSONObject) jsonArray.get(index);
		    			PushMailModel mail = new PushMailModel();
		    			mail.setDateTime(item.getString("datetime"));
		    			mail.setFromAddr(item.getString("mail_from"));
		    			mail.setToAddr(item.getString("mail_to"));
		    			mail.setSubject(item.getString("subject"));
		    			mail.setMailID(item.getString("mail_id"));
		    			tempList.add(mail);
		    		}
		    		fetched = true;
		    		
		    	}
		    	
			} catch (ClientProtocolException e) {
				
				e.printStackTrace();
				
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			} catch (JSONException e) {
				
				e.printStackTrace();
				
			}
			
			// Runs after the try block, so the connection manager is shut down on both success and
			// failure.
			httpClient.getConnectionManager().shutdown();
			return fetched;
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			httpTask = null;
			// a failed fetch is told as such, not shown as an empty batch
			if (!result)
				Toast.makeText(PushMailActivity.this, R.string.push_connection_error, Toast.LENGTH_SHORT).show();
			
			// onPostExecute runs on the UI thread, so calling handleMessage directly applies the
			// batch at once instead of queuing it; what is never read.
			Message msg = new Message();
			msg.what = 0;
			msg.obj = tempList;
			mHandler.handleMessage(msg);
			
		}

		@Override
		protected void onCancelled() {
			httpTask = null;
		}
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.pushmail_push_mail, menu);
        
        return true;
        
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// The flags bring an existing MainActivity to the top and clear the activities above it,
		// and this screen then finishes.
		case android.R.id.home: {	// return to main activity
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		}
		case R.id.action_settings: {
			
			Intent intent = new Intent();
			intent.setClass(PushMailActivity.this, LoginActivity.class);
			// The request code 0 is never checked; onActivityResult looks only at the result code.
			startActivityForResult(intent, 0);
			break;
			
		}

		default:
			break;
		}
		return true;

	}
	
	/**
	 * Only RESULT_OK reloads the credentials and refetches from the newest mail; any other result
	 * leaves the list as it is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (resultCode) {
		
		case RESULT_OK:
			
			loadUserInfo();
			mailList.clear();
			lastID = "-1";
			fetchMailData();
			break;
			
		default:
			break;
			
		}
		
	}
	
	// on pull down for refresh
	@Override
	public void onRefresh() {
		
		UsageStatThread.setUsageStat(this.getApplicationContext(), "T_0_22_4", "1", "");
		// Reset to the state of a first load: an empty list and lastID "-1".
		mailList.clear();
		//start to accept message from index - 0
		lastID = "-1";
		fetchMailData();
		
	}

	//on pull up for loading more
	@Override
	public void onLoadMore() {
		
		//load message start from lastID
		if(mailList.isEmpty())
			lastID = "-1";
		else{
			// If 20 mails are shown, the next request carries the 20th item's mail_id.
			int size = mailList.size();
			lastID = mailList.get(size - 1).getMailID();
		}
		
		fetchMailData();
		
	}

	//show the detail mail body on the new activity
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		UsageStatThread.setUsageStat(this, "T_0_22_3", "1", "");
	
		// Only the credentials travel with the intent, as a two-element "key" array holding the
		// user name and then the password.
		Bundle b = new Bundle();
		String key[] = new String[2];
		key[0] = userName;
		key[1] = password;
		b.putStringArray("key", key);
		
		Intent intent = new Intent(PushMailActivity.this, Mail_content.class);
		intent.putExtras(b);
		
		startActivity(intent);
		
	}
	
	class UIHandler extends Handler {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			// The only sender shown is onPostExecute, whose obj is the task's ArrayList of
			// PushMailModel.
			ArrayList<PushMailModel> tmpList = (ArrayList<PushMailModel>) msg.obj;

			//add new mail in this batch to mail list
			mailList.addAll(tmpList);
			listAdapter.setMailList(mailList);
			listAdapter.notifyDataSetChanged();
			// Both indicators are stopped because the handler cannot tell whether a refresh or a
			// load-more started the fetch.
			listView.stopRefresh();
			listView.stopLoadMore();
			listView.setRefreshTime(strTime);
		
			// An empty batch leaves lastID unchanged, so the next load-more asks from the same
			// point again.
			if(tmpList.size() != 0)lastID = tmpList.get(tmpList.size()-1).getMailID();
			
			super.handleMessage(msg);
			
		}
	}
	
}
