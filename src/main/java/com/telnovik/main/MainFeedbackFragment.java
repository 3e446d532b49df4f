/*
 * Shows a chat-style feedback thread backed by the local "feed_back" database, with a send box for
 * the user and a broadcast receiver for replies. onCreateView sets up the shared state: the open
 * database, one reused ContentValues, the adapter filled from stored rows, and the main-thread
 * handler. Sending and receiving both follow the same path: pick the date-header flag, append to
 * the adapter, then insert a row. Sending also clears the input through the handler and makes a
 * blocking HTTP GET on a new thread, and any failure comes back as a toast. onDestroyView
 * unregisters the receiver and closes the database.
 */
package com.telnovik.main;

import com.telnovik.configuration.URLConfigClass;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.telnovik.IMcampus.DatabaseHelper;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.mainsetting.FeedBackAdapter;
import com.telnovik.mainsetting.FeedBackMessage;
import com.telnovik.mainsetting.FeedBackReceiver;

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

public class MainFeedbackFragment extends Fragment{
	private FeedBackAdapter FeedBackBaseAdapter;
	private String contentString;
	private EditText contentText;
	/**
	 * Built in onCreateView on the main thread, so it runs there: what=0 clears the input box and
	 * what=1 shows the send-failed toast.
	 */
	private Handler mHandler = null;
	private String token;
	private String macAddress;
	/**
	 * The click listener and the receiver both reuse this one ContentValues, so each insert clears
	 * it first.
	 */
	private ContentValues values;
	private SQLiteDatabase db;
	private List<FeedBackMessage> datalist;
	private MessageReceiver messageReceiver;
	private String android_id;
	private String device_id;
	private Vibrator vibrator;
	/**
	 * Intent extra read at creation; the value "notification" makes the Up button open
	 * MainActivity before finishing.
	 */
	private String open_from;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// The inflater is cloned with this themed context so the feedback layout uses the Samsung
		// theme when DeviceDetection flags that device.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
				DeviceDetection.IS_DEVICE_SAMSUNG ? R.style.GreenThemeSamsung
						: R.style.GreenTheme);
		LayoutInflater localInflater = inflater
				.cloneInContext(contextThemeWrapper);
		View view = localInflater.inflate(R.layout.feed_back_layout, container,
				false);

		ActionBar actionBar =getActivity().getActionBar();
		if(actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.ic_action_settings);
			actionBar.setTitle("意见反馈");
		}
		
		open_from=getActivity().getIntent().getStringExtra("open_from");
		
		//设置feedback未读数为0
		FeedBackReceiver.feed_back_unread = 0;
		
		//绑定广播接收器
		messageReceiver = new MessageReceiver();
		// Priority 10, together with abortBroadcast in MessageReceiver, lets this receiver take an
		// ordered feedback broadcast ahead of lower-priority receivers while the view exists.
		IntentFilter filter = new IntentFilter("com.telnovik.mainsetting.feed_back_message_received");
		filter.setPriority(10);
		getActivity().registerReceiver(messageReceiver, filter);
		//初始化数据库
		DatabaseHelper dbhHelper=new DatabaseHelper(getActivity(), "feed_back");
		datalist=new ArrayList<FeedBackMessage>();
		// This connection stays open for the view's life and is closed in onDestroyView.
		db = dbhHelper.getWritableDatabase();
		values=new ContentValues();
		//震动变量
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		//创建数据库表
		createDbTable();
		// rows stored before month and day were zero-padded ("2014-9-30") get padded, so they sort by date
		db.execSQL("update feed_back_message set local_time = substr(local_time, 1, 5) || '0' || substr(local_time, 6) where local_time like '____-_-%'");
		// After the month is padded, a one-digit day still sits at position 9; for example
		// "...-09-3|..." matches '____-__-_|%' and becomes "...-09-03|...".
		db.execSQL("update feed_back_message set local_time = substr(local_time, 1, 8) || '0' || substr(local_time, 9) where local_time like '____-__-_|%'");
		//从数据库读入消息到ListView
		Cursor cursor1 = db
				.rawQuery("SELECT * FROM feed_back_message order by local_time asc",
						null);
		while (cursor1.moveToNext()) {
			String from_developer = cursor1.getString(cursor1
					.getColumnIndex("from_developer"));
			String local_time = cursor1.getString(cursor1
					.getColumnIndex("local_time"));
			String message_content = cursor1.getString(cursor1
					.getColumnIndex("message_content"));
			String show_timestamp = cursor1.getString(cursor1
					.getColumnIndex("show_timestamp"));

			// from_developer is stored as the text "true" or "false", and any value other than
			// "false" (ignoring case) is shown as a developer message.
			if (from_developer.equalsIgnoreCase("false")) {
				FeedBackMessage message = new FeedBackMessage(
						message_content, local_time, false,show_timestamp);
				datalist.add(message);
			} else {
				FeedBackMessage message = new FeedBackMessage(
						message_content, local_time, true,show_timestamp);
				datalist.add(message);
			}
		}
		cursor1.close();

		FeedBackBaseAdapter = new FeedBackAdapter(datalist, getActivity());
		ListView userListView = (ListView) view
				.findViewById(R.id.chat_main_listview);
		userListView.setDivider(null);
		userListView.setDividerHeight(0);
		// Always-scroll transcript mode keeps the newest message in view as messages are added,
		// and the next setSelection opens the list at the last row.
		userListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		userListView.setAdapter(FeedBackBaseAdapter);
		userListView.setSelection(FeedBackBaseAdapter.getCount() - 1);

		// UI下次更新
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					contentText.setText("");
				}
				// The failure message can arrive after the fragment has detached, so the toast is
				// skipped when there is no activity.
				if (msg.what == 1 && getActivity() != null) {
					Toast.makeText(getActivity(), R.string.feedback_send_failed, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		android_id=Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
		device_id=((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		
		contentText = (EditText) view
				.findViewById(R.id.activity_main_edittext_input);
		contentText.setHint(getResources().getString(R.string.feedback_hint));

		SharedPreferences sharePre = getActivity().getSharedPreferences(
				"client_preferences", Context.MODE_PRIVATE);
		// The token is URL-encoded because it is placed directly into the query string of the send
		// URL.
		token = sharePre.getString("TOKEN", "");
		if(token==null){
			token="";
		}else{
			try{
				token=URLEncoder.encode(token, "UTF-8");
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		WifiManager wifi = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		macAddress = wifi.getConnectionInfo().getMacAddress();
		// An empty string is used instead of null, because string concatenation would otherwise
		// put the text "null" into the URL.
		if(macAddress==null){
			macAddress="";
		}

		// 发送消息
		Button activity_main_Button_Send = (Button) view
				.findViewById(R.id.chat_main_button_send);
		activity_main_Button_Send.setText(getResources().getString(R.string.feedback_send));

		View.OnClickListener listener = new View.OnClickListener() {

			public void onClick(View v) {
				contentString = contentText.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces passes and is
				// sent with its spaces removed.
				if (contentString.equals("")) {
					Toast.makeText(getActivity(), getResources().getString(R.string.feedback_nullmessage), Toast.LENGTH_LONG)
							.show();
				} else {
					
					//消息发送时的时间戳生成,用来在视图display该消息的时间
					Time time = new Time(Time.getCurrentTimezone());
					time.setToNow();
					// The format gives "YYYY-MM-DD|H:MM" with a space-padded hour, and the part
					// before '|' is compared by date for the header rule below.
					String local_time = time.format("%Y-%m-%d|%k:%M");
	
					String beforeTimestamp = "";
					// The date header is shown when the last listed message is from another day;
					// for example, a last message at "...-09-30|23:50" and a send at "...-10-01|
					// 0:10" have different dates, so the flag is "true".
					if (FeedBackBaseAdapter.getCount() >= 1) {
						FeedBackMessage this_msg = (FeedBackMessage) FeedBackBaseAdapter
								.getItem(FeedBackBaseAdapter.getCount() - 1);
						beforeTimestamp = this_msg.mTimestamp;
					}
					// For an empty list, "" splits into one element, so the length is 1 and the
					// three-argument constructor leaves the header flag to FeedBackMessage.
					String[] beforeDate = beforeTimestamp.split("\\|");
					FeedBackMessage message;
					if (beforeDate.length == 2) {
						String SQLlocal_time = time.format("%Y-%m-%d");
						if(!SQLlocal_time.equals(beforeDate[0])){
							message = new FeedBackMessage(
								contentString, local_time, false,"true");
						}else{
							message = new FeedBackMessage(
									contentString, local_time, false,"false");
						}
					} else {
						message = new FeedBackMessage(
								contentString, local_time, false);
					}
					FeedBackBaseAdapter.addMessage(message);
	
					values.clear();
					values.put("message_content", contentString);
					values.put("local_time", local_time);
					values.put("from_developer", "false");
					// The header flag is stored so that reloading from the database shows the same
					// date headers.
					values.put("show_timestamp", message.mshowTimeStamp);
					db.insert("feed_back_message", null, values);
	
					// 使用网络子线程发送消息
					final String sendContent = contentString;
					new Thread() {
						public void run() {
							String msgStr = sendContent.replace(" ","");
							try{
								msgStr = URLEncoder.encode(msgStr, "UTF-8");
							}catch (Exception e) {
								e.printStackTrace();
							}
			
							// The sender field joins the encoded token and the MAC address with
							// "mac:"; only the token and the message text are URL-encoded here.
							String URLstr =new String("http://"+URLConfigClass.SVR_10+"/telnovik/social_send_msg/?from_name="
									+ token
									+ "mac:"
									+ macAddress
									+ "&to_name=反馈消息&msg="
									+ msgStr + "&msg_type=文本&group_id=10000000002&is_noti=0");
							
							
							// The input is cleared before the request, whatever its outcome,
							// because the message is already in the list and the database.
							Message msg = Message.obtain();
							msg.what = 0;
							mHandler.sendMessage(msg);
							// Runs on this worker thread because sendMessage blocks on the
							// network.
							sendMessage(URLstr);
						};
					}.start();
	
				}
			}

		};
		activity_main_Button_Send.setOnClickListener(listener);

		return view;
	}

	@Override
	public void onDestroyView() {
		// as FeedBackActivityNew does: with the tab gone, FeedBackReceiver takes the replies
		getActivity().unregisterReceiver(messageReceiver);
		// The receiver is unregistered first, so no broadcast can insert into the database after
		// it is closed.
		db.close();
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if(open_from!=null&&open_from.equalsIgnoreCase("notification"))
			{
				Intent intent = new Intent(getActivity(), MainActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
			else
			{
				getActivity().finish();
			}
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Makes a blocking GET with 10-second connect and read timeouts, so callers must be off the
	 * main thread. A non-2xx status or any exception posts what=1 to mHandler. The body is read to
	 * its end and then dropped, and the finally block releases the client's connections.
	 */
	public void sendMessage(String url) {
		BufferedReader bufferedReader = null;
		int timeoutConnection = 10000;
		int timeoutSocket = 10000;
		HttpClient httpclient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = httpclient.execute(request);
			// Integer division sorts statuses by class: 204/100 is 2 and passes, while 302/100 is
			// 3 and 404/100 is 4, which post a failure.
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				mHandler.sendEmptyMessage(1);
			}
			bufferedReader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));
			StringBuffer stringBuffer = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line + NL);
			}
			bufferedReader.close();

			stringBuffer.toString();
		} catch (RuntimeException e) {
			Log.d("exception", "RuntimeException");
			e.printStackTrace();
			mHandler.sendEmptyMessage(1);
		} catch (Exception e) {
			Log.d("exception", "Other Exception");
			e.printStackTrace();
			mHandler.sendEmptyMessage(1);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
	
	//建表
	private void createDbTable(){
		
		// Uses its own helper connection to the same "feed_back" database and closes it afterward,
		// leaving the field db open. All four columns are text.
		if(!tabIsExist("feed_back_message")){
			DatabaseHelper dbHelper = new DatabaseHelper(getActivity(),"feed_back");		
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String create_table = "create table feed_back_message (local_time text,"
                    + "message_content text,"
                    + "from_developer text,"
                    + "show_timestamp text)";
			db.execSQL(create_table);
			db.close();
			dbHelper.close();
			
		}
		
	}
	
	//若表不存在则返回false
	public boolean tabIsExist(String tabName) {
		// Counts sqlite_master entries of type table that have the trimmed name. A null name
		// returns false without opening the database, and any exception is reported as false.
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			DatabaseHelper dbHelper = new DatabaseHelper(getActivity(),"feed_back");	
			SQLiteDatabase db1 = dbHelper.getReadableDatabase();
			
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
			
			cursor = db1.rawQuery(sql, new String[] { tabName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
			db1.close();
			dbHelper.close();
		} catch (Exception e) {

		}
		return result;
	}
	
	 /*消息广播接收器*/
	private class MessageReceiver extends BroadcastReceiver{

		/**
		 * Runs on the main thread for each reply broadcast. abortBroadcast stops the ordered
		 * broadcast from reaching lower-priority receivers. The developer-side message follows the
		 * same date-header rule as the send path, is appended and stored with from_developer
		 * "true", and makes the device vibrate once unless the ringer is silent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			FeedBackMessage message;
			
			String Message = intent.getStringExtra("feed_back_message");
	
			//截断广播的传播
			abortBroadcast();
			// 消息收到时的生成,用来在视图display该消息的时间
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			String local_time = time.format("%Y-%m-%d|%k:%M");

			// The header rule matches the send path: an empty list or a timestamp without exactly
			// one '|' uses the three-argument constructor.
			String beforeTimestamp = "";
			if (FeedBackBaseAdapter.getCount() >= 1) {
				FeedBackMessage this_msg = (FeedBackMessage) FeedBackBaseAdapter.getItem(FeedBackBaseAdapter.getCount() - 1);
				beforeTimestamp = this_msg.mTimestamp;
			}
			String[] beforeDate = beforeTimestamp.split("\\|");
			if (beforeDate.length == 2) {
				String SQLlocal_time = time.format("%Y-%m-%d");
				if(!SQLlocal_time.equals(beforeDate[0])){
					message = new FeedBackMessage(Message, local_time, true,"true");
				}else{
					message = new FeedBackMessage(Message, local_time, true,"false");
				}
			} else {
				message = new FeedBackMessage(Message, local_time, true);
			}
			FeedBackBaseAdapter.addMessage(message);

			//添加数据库
			values.clear();
			values.put("message_content", Message);
			values.put("local_time", local_time);
			values.put("from_developer", "true");
			values.put("show_timestamp", message.mshowTimeStamp);
			db.insert("feed_back_message", null, values);

			//获取当前设备的音量模式
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int currVolume = am.getRingerMode();// 0-无声,1-震动,2-响铃
	
			//若为非静音模式
			if (currVolume != 0)
			{   
				long [] pattern = {0,300}; // 设置震动模式，停止 开启
				vibrator.vibrate(pattern,-1); //index设置为-1，只震动一次不重复
			}
			
		}
		
	}

}
