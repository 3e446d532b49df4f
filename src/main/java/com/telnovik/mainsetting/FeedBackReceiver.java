package com.telnovik.mainsetting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import com.telnovik.IMcampus.DatabaseHelper;
import com.telnovik.main.R;

/**
 * Receives reply messages for the feedback screen, stores each one in the "feed_back" database and
 * shows a single notification that counts unread replies.
 */
public class FeedBackReceiver extends BroadcastReceiver{

	private Context ctx;
	/**
	 * Static unread counter shared by every receiver instance; it is reset only when the process
	 * dies or other code resets it, never in this class.
	 */
	public static int feed_back_unread = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		String messageString = intent.getStringExtra("feed_back_message");
		// Stops lower-priority receivers from also getting this ordered broadcast.
		abortBroadcast();
		createDbTable();
		DatabaseHelper dbHelper;
		SQLiteDatabase dbWriter;
		dbHelper= new DatabaseHelper(context,"feed_back");
		dbWriter=dbHelper.getWritableDatabase();
		// Newest row first, so the first row read is the previous message used for the date
		// comparison.
		Cursor cursor0=dbWriter.rawQuery("SELECT * FROM feed_back_message order by local_time desc", null);
		// if the date changed, we should add the date to the timestamp.
		ContentValues values = new ContentValues();
		//get local time
		Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        String show_timestamp = "";
        // With no earlier row, show_timestamp stays the empty string.
        if(cursor0.moveToNext()){
        	String[] beforeDate = cursor0.getString(cursor0.getColumnIndex("local_time")).split("\\|");
			if(beforeDate.length == 2){
				String date = today.format("%Y-%m-%d");
				// A new day is any other date than the previous message's.
				if(!date.equals(beforeDate[0])){
					show_timestamp = "true";
				}
				else{
					show_timestamp = "false";
				}
			}
        }
        // Stored as "year-month-day|hour:minute" with month and day zero-padded, so that rows sort by
        // date as text: 5 March becomes "2014-03-05| 9:07" (%k pads the hour with a space).
        String localTime = today.format("%Y-%m-%d|%k:%M");

        values.clear();
		values.put("message_content", messageString);
		values.put("local_time", localTime);
		values.put("from_developer", "true");
		values.put("show_timestamp", show_timestamp);
		// All four columns are stored as text; from_developer is always "true" here.
		dbWriter.insert("feed_back_message", null, values);
		dbWriter.close();
		
		Intent notificationIntent = new Intent(context,FeedBackActivityNew.class);
		notificationIntent.putExtra("open_from", "notification");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notify;
		feed_back_unread += 1;
		// The first unread reply shows its own text, and later ones show the count, for example "有
		// 3 条未读".
		if(feed_back_unread <= 1){
			notify = new NotificationCompat.Builder(context)
            .setContentTitle("意见反馈回复")
            .setContentText(messageString)
            .setSmallIcon(R.drawable.icon1)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build();
		}
		else{
			notify = new NotificationCompat.Builder(context)
            .setContentTitle("意见反馈回复")
            .setContentText("有 " + feed_back_unread + " 条未读")
            .setSmallIcon(R.drawable.icon1)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build();
		}
		// Only the first unread reply may ring or vibrate; later updates are posted silently.
		if(feed_back_unread <= 1){
			// set notification vibrate or ring according to the user setting 
			AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			switch(am.getRingerMode())
			{				
				   case AudioManager.RINGER_MODE_SILENT:
					  notify.vibrate = null;  //silent
					  notify.sound = null;
				      break;
				   case AudioManager.RINGER_MODE_VIBRATE:
					   notify.sound = null; //vibrate
				       notify.defaults |= Notification.DEFAULT_VIBRATE; //vibrate;
					   break;
				   case AudioManager.RINGER_MODE_NORMAL:
				       notify.vibrate = null;
				       notify.defaults |= Notification.DEFAULT_SOUND; //ring
	                   break;
			}
		}
		else{
			notify.sound = null; //silent
			notify.vibrate = null;
		}
	    // Send the notification.
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	    // The fixed id 1004 replaces the earlier notification instead of adding a new one.
	    notificationManager.notify(1004, notify); 
	    
	}
	
	/**
	 * Creates the table on demand because the helper is not relied on to create it.
	 */
	private void createDbTable(){
		if(tabIsExist("feed_back_message")==false){	
			DatabaseHelper dbHelper = new DatabaseHelper(ctx,"feed_back");
			SQLiteDatabase dbWriter = dbHelper.getReadableDatabase();
			String sql="create table feed_back_message (local_time text,message_content text,from_developer text,show_timestamp text)";
			dbWriter.execSQL(sql);     	
		}
	}
	
	/**check whether the table exists*/
	public boolean tabIsExist(String tabName){
		boolean result = false;
		if(tabName == null){
			return false;
		}
		try{
		    DatabaseHelper dbHelper;
			SQLiteDatabase dbWriter;
			dbHelper= new DatabaseHelper(ctx,"feed_back");
			dbWriter=dbHelper.getReadableDatabase();
			// Counts matching entries in sqlite_master; the name is trimmed before binding.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
			Cursor cursor = dbWriter.rawQuery(sql, new String[]{tabName.trim()});
			if(cursor.moveToNext()){
				int count = cursor.getInt(0);
				if(count>0){
					result = true;
				}
			}
			cursor.close();
			dbWriter.close();
			dbHelper.close();
		}catch(Exception e){}
		return result;
	}
	
}
