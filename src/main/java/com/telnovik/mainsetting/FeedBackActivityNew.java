/*
 * Runs a chat-style feedback screen. Past messages load from a local SQLite table into a list that
 * FeedBackAdapter displays. New user messages are appended, stored, and sent to the platform
 * server on a background thread, and developer replies that arrive as a broadcast are appended and
 * stored the same way. The adapter, the database handle and one reused ContentValues are shared by
 * the send-button listener and MessageReceiver, both of which run on the main thread. onCreate
 * must create the table, pad old dates and load rows before the adapter is built.
 */
package com.telnovik.mainsetting;

import com.telnovik.configuration.URLConfigClass;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.IMcampus.DatabaseHelper;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.MainActivity;
import com.telnovik.main.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FeedBackActivityNew extends SherlockFragmentActivity {
	/**
	 * The adapter holds this same list object, so rows loaded here and messages added through
	 * addMessage end up in one sequence.
	 */
	private List<FeedBackMessage> datalist;
	private FeedBackAdapter FeedBackBaseAdapter;
	private Handler mHandler = null;
	private MessageReceiver messageReceiver;
	/**
	 * token and macAddress are joined into the from_name of every send request; token is
	 * URL-encoded once in onCreate.
	 */
	private String android_id, device_id, macAddress, token;
	private EditText contentText;
	private String contentString;
	private SQLiteDatabase db;
	/**
	 * Reused for every insert, and cleared first each time so columns from the previous row don't
	 * carry over.
	 */
	private ContentValues values;
	private Vibrator vibrator;
	private String open_from;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back_layout);
		
		ActionBar actBar = getSupportActionBar();
		if(actBar != null) {
			actBar.setDisplayHomeAsUpEnabled(true);
			actBar.setDisplayShowTitleEnabled(true);
			actBar.setIcon(R.drawable.ic_action_settings);
			actBar.setTitle("意见反馈");
		}
		
		open_from = getIntent().getStringExtra("open_from");
		// Opening the screen zeroes the static unread count kept on FeedBackReceiver.
		FeedBackReceiver.feed_back_unread = 0;
		
		//register broadcast receiver
		messageReceiver = new MessageReceiver();
		IntentFilter messageFilter = new IntentFilter(
				"com.telnovik.mainsetting.feed_back_message_received");
		// At priority 10 this receiver gets an ordered broadcast before lower-priority receivers,
		// and onReceive aborts it so they don't also handle a reply already shown here.
		messageFilter.setPriority(10);
		registerReceiver(messageReceiver, messageFilter);
		
		DatabaseHelper DbHelper = new DatabaseHelper(FeedBackActivityNew.this,
				"feed_back");
		datalist = new ArrayList<FeedBackMessage>();
		
		// One writable handle is kept for the activity's lifetime; createDbTable and tabIsExist
		// open and close their own helpers.
		db = DbHelper.getWritableDatabase();
		values = new ContentValues();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// This must run before the updates and select below, which would fail on a missing table.
		createDbTable();
		// rows stored before month and day were zero-padded ("2014-9-30") get padded, so they sort by date
		db.execSQL("update feed_back_message set local_time = substr(local_time, 1, 5) || '0' || substr(local_time, 6) where local_time like '____-_-%'");
		// Second pass pads the day once the month is two digits, for example "2014-09-3|9:05"
		// becomes "2014-09-" + "0" + "3|9:05" = "2014-09-03|9:05". Running it after the month pass
		// keeps the day at offset 9.
		db.execSQL("update feed_back_message set local_time = substr(local_time, 1, 8) || '0' || substr(local_time, 9) where local_time like '____-__-_|%'");

		// store sqlite data into data list
		Cursor cursor = db.rawQuery("SELECT * FROM feed_back_message "
				+ "order by local_time asc", null);
		
		while (cursor.moveToNext()) {
			String FromDeveloper = cursor.getString(cursor
					.getColumnIndex("from_developer"));
			String local_timestamp = cursor.getString(cursor
					.getColumnIndex("local_time"));
			String message_content = cursor.getString(cursor
					.getColumnIndex("message_content"));
			String show = cursor.getString(cursor
					.getColumnIndex("show_timestamp"));
			
			// Any value other than "false", compared case-insensitively, loads as a developer
			// message shown on the peer side.
			if (FromDeveloper.equalsIgnoreCase("false")) {
				FeedBackMessage msg = new FeedBackMessage(message_content,
						local_timestamp, false, show);
				datalist.add(msg);
			} else {
				FeedBackMessage msg = new FeedBackMessage(message_content,
						local_timestamp, true, show);
				datalist.add(msg);
			}
		}
		
		cursor.close();
		FeedBackBaseAdapter = new FeedBackAdapter(datalist, this);
		
		ListView listview = (ListView) findViewById(R.id.chat_main_listview);
		listview.setDivider(null);
		listview.setDividerHeight(0);
		// Always-scroll transcript mode plus selecting the last row keeps the newest message in
		// view on open and after each addMessage.
		listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		listview.setAdapter(FeedBackBaseAdapter);
		listview.setSelection(FeedBackBaseAdapter.getCount() - 1);
		
		// Created on the main thread, so the send thread can post here: what 0 clears the input
		// box, and what 1 shows the send-failed toast.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) contentText.setText("");
				if (msg.what == 1) Toast.makeText(FeedBackActivityNew.this, R.string.feedback_send_failed, Toast.LENGTH_LONG).show();
			}
		};
		
		// 获取 ANDROID_ID 和 IMEI
		android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		device_id = tm.getDeviceId();
		contentText = (EditText)findViewById(R.id.activity_main_edittext_input);
		
		SharedPreferences spClient = this.getSharedPreferences("client_preferences",
				Context.MODE_PRIVATE);
		// A missing token defaults to empty. A found one is URL-encoded so it can go straight into
		// the query string, and if encoding throws, the raw token is kept.
		token = spClient.getString("TOKEN", "");
		
		if (token == null) token = "";
		else 
			try { 
				token = URLEncoder.encode(token, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		macAddress = info.getMacAddress();
		
		// A null MAC becomes empty so the from_name never contains the text null.
		if (macAddress == null) macAddress = "";
		
		Button sendButton = (Button)findViewById(R.id.chat_main_button_send);
		sendButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				contentString = contentText.getText().toString();
				// Only an exactly empty string is rejected; whitespace-only text is still sent.
				if (contentString.equals("")) {
					Toast.makeText(FeedBackActivityNew.this, "反馈消息为空，请输入反馈消息", Toast.LENGTH_LONG).show();
				} else {
					Time t = new Time(Time.getCurrentTimezone());
					t.setToNow();
					// The form is date, '|', then time, e.g. "2014-10-01| 9:05". The '|' lets the
					// date be split off below, and the adapter turns it into a space for display.
					String currentTimestamp = t.format("%Y-%m-%d|%k:%M");
					
					// 判断时间戳显示问题
					String lastTime = "";
					if (FeedBackBaseAdapter.getCount() >= 1) {
						FeedBackMessage ChatMsg = (FeedBackMessage) FeedBackBaseAdapter
								.getItem(FeedBackBaseAdapter.getCount() - 1);
						lastTime = ChatMsg.mTimestamp;
					}
					// 日期晚于上一条消息的日期时显示时间戳
					String[] lastDate = lastTime.split("\\|");
					FeedBackMessage sendMsg = null;
					// An empty list leaves lastTime as "", which splits into one element, so the
					// three-argument constructor gives an empty show flag; the adapter still shows
					// the timestamp at position 0. With a previous "2014-09-30|23:50" and a send
					// on 2014-10-01, the dates differ and show is "true".
					if (lastDate.length == 2) {
						String currentDate = t.format("%Y-%m-%d");

						if (!currentDate.equals(lastDate[0])) {
							sendMsg = new FeedBackMessage(contentString, currentTimestamp, false,
									"true");
						} else {
							sendMsg = new FeedBackMessage(contentString, currentTimestamp, false,
									"false");
						}
					} else {
						sendMsg = new FeedBackMessage(contentString, currentTimestamp, false);
					}
					// The message is shown and stored before the network call, so it stays in the
					// list even if sending later fails.
					FeedBackBaseAdapter.addMessage(sendMsg);
					
					// 存入数据库
					values.clear();
					values.put("message_content", contentString);
					values.put("local_time", currentTimestamp);
					values.put("from_developer", "false");
					values.put("show_timestamp",sendMsg.mshowTimeStamp);
					
					db.insert("feed_back_message",null, values);
					
					// Copied to a final local because contentString is a field that the next click
					// may overwrite while this thread runs.
					final String sendContent = contentString;
					Thread thread = new Thread(){
						public void run(){
							String encodedContent = sendContent;
							try {
								// If encoding throws, the unencoded text goes into the URL.
								encodedContent = URLEncoder.encode(sendContent, "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
							String requestURL = new String(
									"http://"+URLConfigClass.PLAT_SVR+"/telnovik/social_send_msg/?from_name="
									+ token + "mac:"
									+ macAddress + "&to_name="
									+ "反馈消息" + "&msg="
									+ encodedContent + "&msg_type="
									+ "文本" + "&group_id=10000000002&is_noti=0");
							
							// The clear request is posted before the HTTP call, so the box empties
							// whether or not the send succeeds.
							Message mes = Message.obtain();
							mes.what = 0;
							mHandler.sendMessage(mes);
							sendMessage(requestURL);
						}
					};
					thread.start();
				}
				
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// A screen opened from a notification starts MainActivity on Up instead of just
				// closing; onBackPressed applies the same rule to Back.
				if(open_from!=null&& open_from.equalsIgnoreCase("notification")) {
					Intent intent = new Intent(this, MainActivity.class );
					startActivity(intent);
					finish();
		        } else {
		            finish();
		        }
				break;

			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}
	
	/**
	 * Performs a blocking GET with 10-second connect and read timeouts, run here on the send
	 * thread, off the UI thread. Any exception, including a malformed URI, posts message 1 for the
	 * failure toast. The finally block closes the reader when an exception skipped the normal
	 * close.
	 */
	public void sendMessage(String url) {
		int TIMEOUT_MILLISEC = 10000; // = 10 seconds
		int SOTIMEOUT_MILLISEC = 10000; // = 10 seconds

		BufferedReader inBuff = null;

		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					TIMEOUT_MILLISEC);
			HttpConnectionParams.setSoTimeout(httpParams, SOTIMEOUT_MILLISEC);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response;

			response = client.execute(request);
			// Integer division groups status codes: 204/100 = 2 passes, while 404/100 = 4 posts
			// the failure message, though the body is still read afterward.
			if (response.getStatusLine().getStatusCode() / 100 != 2) mHandler.sendEmptyMessage(1);
			inBuff = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));

			StringBuffer stringBuff = new StringBuffer("");

			String NL = System.getProperty("line.separator");

			String line = null;

			while ((line = inBuff.readLine()) != null) {
				stringBuff.append(line + NL);
			}
			
			inBuff.close();
			client.getConnectionManager().shutdown();
			
			stringBuff.toString();

		} catch (RuntimeException e) {
			Log.d("exception", "RuntimeException");
			e.printStackTrace();
			mHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			Log.d("exception", "Other Exception");
			e.printStackTrace();
			mHandler.sendEmptyMessage(1);
		} finally {
			if (inBuff != null) {
				try {
					inBuff.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates the table only when tabIsExist reports it missing, using its own helper that is
	 * closed right after.
	 */
	private void createDbTable()
    {
    	if(!tabIsExist("feed_back_message"))
    	{
    		DatabaseHelper DbHelper = new DatabaseHelper(this, "feed_back");
            SQLiteDatabase db = DbHelper.getReadableDatabase();
            String sql = "create table feed_back_message (local_time text,message_content text,"+
            "from_developer text,show_timestamp text)"; 
            db.execSQL(sql);
            db.close();
            DbHelper.close();
    	}
    }
	
	/**
	 * Counts sqlite_master rows of type table with the trimmed name. A null name, no result row,
	 * or any exception gives false.
	 */
	public boolean tabIsExist(String tableName){
	    boolean result = false;
	    if(tableName == null){
	         return false;
	    }
	    try {
	    	DatabaseHelper DbHelper = new DatabaseHelper(this, "feed_back");
		    SQLiteDatabase db = DbHelper.getReadableDatabase();
		    String sql = "select count(*) as c from sqlite_master where type ='table' and name = ?";
		    Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });
		    if(cursor.moveToNext()){
		        int count = cursor.getInt(0);
		        if(count>0){
		            result = true;
		        }
		    }
		    cursor.close();
		    db.close();
		    DbHelper.close();
	    } catch (Exception e) {
	    }
	    return result;
	  }
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering before closing db means no reply can arrive and insert through a closed
		// database.
		unregisterReceiver(messageReceiver);
		db.close();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if(open_from!=null&&open_from.equalsIgnoreCase("notification"))
        {
			Intent intent = new Intent(this, MainActivity.class );
			startActivity(intent);
			finish();
        }
        else
        {
        	super.onBackPressed();
        }
	}
	
	/**
	 * Takes the reply text from the feed_back_message extra and adds it as a peer message, using
	 * the same date rule as sending. It stores the reply with from_developer "true" and vibrates
	 * once unless the ringer is silent.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 接收自定义广播消息
			Intent Messageintent = intent;
			String messageString = Messageintent
					.getStringExtra("feed_back_message");
			// Aborting at the start stops lower-priority receivers of this ordered broadcast, even
			// though the work below runs afterward.
			abortBroadcast();
			
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			String currentTimestamp = t.format("%Y-%m-%d|%k:%M");
			
			// 判断时间戳显示问题
			String lastTime = "";
			if (FeedBackBaseAdapter.getCount() >= 1) {
				FeedBackMessage ChatMsg = (FeedBackMessage) FeedBackBaseAdapter
						.getItem(FeedBackBaseAdapter.getCount() - 1);
				lastTime = ChatMsg.mTimestamp;
			}
			// 日期晚于上一条消息的日期时显示时间戳
			String[] lastDate = lastTime.split("\\|");
			FeedBackMessage sendMsg = null;
			if (lastDate.length == 2) {
				String currentDate = t.format("%Y-%m-%d");

				if (!currentDate.equals(lastDate[0])) {
					sendMsg = new FeedBackMessage(messageString, currentTimestamp,
							true, "true");
				} else {
					sendMsg = new FeedBackMessage(messageString, currentTimestamp,
							true, "false");
				}
			} else {
				sendMsg = new FeedBackMessage(messageString, currentTimestamp,
					true);
			}

			FeedBackBaseAdapter.addMessage(sendMsg);

			// 存入数据库
			values.clear();
			values.put("message_content", messageString);
			values.put("local_time", currentTimestamp);
			values.put("from_developer", "true");
			values.put("show_timestamp", sendMsg.mshowTimeStamp);

			db.insert("feed_back_message", null, values);
			
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = audioManager.getRingerMode();
			if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
				long[] pattern = { 0, 300 };		// 停止 开启
				// Repeat index -1 plays the pattern once rather than looping.
				vibrator.vibrate(pattern, -1);
			}
		}
	}
}
