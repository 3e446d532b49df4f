/*
 * Shows the stored details of one group, whose id arrives as the "group_id" intent extra, and lets
 * the user change one setting or open the member list. onCreate reads the signed-in user id from
 * the "campus_im" preferences, loads the group through DatabaseUtil and fills the text views from
 * it. It then wires two listeners: the slide switch sends the new receive flag through
 * NetworkUtil, and tapping the member-count row starts GroupMemberActivity with the same group id.
 * The action bar's home button closes the screen.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

public class GroupActivity extends SherlockFragmentActivity{
    private Context 	ctx;
    
    private TextView	tgroup_name;
    private TextView	tmain_type;
    private TextView	tgroup_id;
    private TextView	tsub_type;
    private TextView	tpeople_number;
    private TextView	tcreate_time;
    private SlideSwitch	tis_rev;
    
    private String 		group_id;
    private String 		my_id;
    private Group 		group;
    private boolean		is_rev;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.imcampus_groupinfo);
    	
        // The theme is chosen by a device flag from DeviceDetection, with one green style for one
        // vendor and another for all other devices.
        if (DeviceDetection.IS_DEVICE_SAMSUNG){
        	this.setTheme(R.style.GreenThemeSamsung);
        } else{
        	this.setTheme(R.style.GreenTheme);
        }
        
    	ActionBar actionBar = getSupportActionBar(); 
    	if(actionBar != null){
    		actionBar.setDisplayHomeAsUpEnabled(true); 
    		actionBar.setHomeButtonEnabled(true);
    		actionBar.setDisplayShowTitleEnabled(true);
    		actionBar.setIcon(R.drawable.icon_chat_small);
    		actionBar.setTitle(R.string.groupinfo);
    	} 
    	
    	ctx=this;
    	
    	group_id = getIntent().getStringExtra("group_id");
    	
    	SharedPreferences preferences = getSharedPreferences("campus_im", MODE_PRIVATE);
		// An empty string is the default when no user id was saved; the same id is handed to both
		// DatabaseUtil and NetworkUtil.
		my_id = preferences.getString("user_id", "");
		
		group = (new DatabaseUtil(ctx, my_id)).getGroupDetail(group_id);
		
		tgroup_name= (TextView) findViewById(R.id.group_name);
		tmain_type= (TextView) findViewById(R.id.main_type);
		tgroup_id= (TextView) findViewById(R.id.group_id);
		tsub_type= (TextView) findViewById(R.id.sub_type);
		tpeople_number= (TextView) findViewById(R.id.people_number);
		tcreate_time= (TextView) findViewById(R.id.create_time);
		tis_rev= (SlideSwitch) findViewById(R.id.is_rev);
		
		tgroup_id.setText(group_id);
		tgroup_name.setText(group.getGroup_name());
		tmain_type.setText(group.getMain_type());
		tcreate_time.setText(group.getCreate_time());
		tsub_type.setText(group.getSub_type());
		tpeople_number.setText(group.getPeopleNum()+"人");
		// The switch starts on only when the stored flag is exactly "1"; any other value shows it
		// off.
		tis_rev.setStatus(group.getIs_rev().equals("1")?true:false);
		
		final RelativeLayout peoplelayout = (RelativeLayout)findViewById(R.id.people_numberl);
		
		tis_rev.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
			public void onSwitchChanged(SlideSwitch obj, int status){
				// Any nonzero status counts as on, and the new value is sent to the server on
				// every change, with no local copy stored here.
				is_rev = (((status == 0) ? false : true));
				(new NetworkUtil(ctx, my_id)).alterGroupData(group_id, is_rev);
			}
		});
		
		peoplelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupActivity.this, GroupMemberActivity.class);
				// The member list gets the same id this screen was opened with, so both screens
				// describe one group.
				intent.putExtra("group_id", group_id);
				startActivity(intent);	
			}
		});
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean res = true;
    	switch (item.getItemId()){

	    	// The up button only finishes this activity, returning to whatever screen started it.
	    	case android.R.id.home: 
	    		this.finish(); 
	    		break; 
    	default: res = super.onOptionsItemSelected(item);
    	}
    	return res;
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}
}
