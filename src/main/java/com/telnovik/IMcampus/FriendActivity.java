/*
 * Shows a friend's profile, chosen by the "friend_id" intent extra. onCreate applies the theme and
 * sets up the action bar. It then opens DatabaseUtil with the current user id from the "campus_im"
 * preferences and loads the friend's Person record and photo. Finally it binds the text views and
 * fills them in setFriendInfo; tapping the photo opens ShowImageActivity for the friend id. The
 * home button closes the activity.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

public class FriendActivity extends SherlockFragmentActivity {
	
	private Context ctx;
	
	private Person friend;
	private ImageView friendphoto;
	private TextView tfriend_id,trealname, tuser_name, tnickname, tfriend_type, 
			tphone_number, temail, tmood;
	
	private String friend_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views inflated below use it.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imcampus_friendinfo);
		
		ActionBar actionbar = getSupportActionBar();
		if ( actionbar != null ) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setIcon(R.drawable.icon_chat_small);
			actionbar.setTitle(R.string.friendinfo);
		}
		
		ctx = this;
		
		Intent intent = getIntent();
		friend_id = intent.getStringExtra("friend_id");
		
		String standard_period_id = this
				.getSharedPreferences("campus_im",
						Context.MODE_PRIVATE).getString(
						"user_id", "");
		DatabaseUtil DU=new DatabaseUtil(ctx,standard_period_id);
		
		// setFriendInfo reads this record later, so it must be non-null for the given id.
		friend = DU.getFriendInfo(friend_id);
		friendphoto=(ImageView)findViewById(R.id.photo);
		RetrieveImage images = new RetrieveImage(this);
		images.setImage(friendphoto, friend_id);
		

		trealname = (TextView)findViewById(R.id.friend_realname);
		tuser_name= (TextView)findViewById(R.id.username);
		tnickname= (TextView)findViewById(R.id.nickname);
		tfriend_type= (TextView)findViewById(R.id.friend_type);
		tphone_number= (TextView)findViewById(R.id.phone_number);
		temail= (TextView)findViewById(R.id.friend_email);
		tfriend_id=(TextView)findViewById(R.id.friend_id);
		tmood=(TextView)findViewById(R.id.friend_mood);
		
		
		friendphoto.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(ctx, ShowImageActivity.class);
				intent.putExtra("filename", friend_id);
				startActivity(intent);
			}
		});
		// Called last because it needs both the friend record and every text view bound above.
		setFriendInfo();
	}		
	
	private void setFriendInfo(){		
		trealname.setText(friend.getRealname());
		tuser_name.setText(friend.getUser_name());
		tnickname.setText(friend.getNickname());
		tfriend_type.setText(friend.getUser_type());
		tphone_number.setText(friend.getPhone_number());
		temail.setText(friend.getEmail());
		tfriend_id.setText(friend_id);
		tmood.setText(friend.getMood());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		//取得選項ID
		int id = item.getItemId();

		//判斷點選的是哪個選項項目 
		switch (id) {

		//如果是「主頁」按鈕
		case android.R.id.home: 
			// Home finishes the activity, returning to whichever screen started it.
			finish();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}	
}
