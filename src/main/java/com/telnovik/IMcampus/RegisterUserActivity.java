/*
 * Shows a registration form, checks that username, password and real name are filled in, and sends
 * the username and password through NetworkUtil. The result arrives at mHandler: on success it
 * toasts, builds a Person with the entered profile under the new user id and sends it with
 * alterMySelf. It then returns the username and password to the caller with result code 101 and
 * finishes. Failure and no-reply cases only toast.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

public class RegisterUserActivity extends SherlockFragmentActivity {
	
	/**
	 * Values of msg.what that the handler switches on.
	 */
	private final int REGIST_NOREP=17;
	private final int REGIST_SUC=18;
	private final int REGIST_FAIL=19;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout is inflated with it.
		if(DeviceDetection.IS_DEVICE_SAMSUNG) setTheme(R.style.GreenThemeSamsung);
		else setTheme(R.style.GreenTheme);
		
		final ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null){
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setDisplayShowTitleEnabled(true);
    		actionBar.setIcon(R.drawable.icon_chat_small);
    		actionBar.setTitle("新用户注册");
    	}
		
		setContentView(R.layout.imcampus_register_user);
		ctx=this;
		
		// Created without a user id for the registration request; the handler is registered below
		// before any click can send one.
		network=new NetworkUtil(ctx);
		// handler receives the registration results
		mHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
				case REGIST_NOREP:
					int duration=0;
					CharSequence txt = "网络连接失败！";
					Toast toast = Toast.makeText(ctx, txt, duration);
					toast.show();
					break;
					
				case REGIST_SUC:
					duration=0;
					txt = "注册成功！";
					toast = Toast.makeText(ctx, txt, duration);
					toast.show();
					
					// The new user_id from the reply is used for a second NetworkUtil that sends
					// the profile update.
					String user_id=msg.getData().getString("user_id");
					
					network=new NetworkUtil(ctx,user_id);
					// The profile values are the ones read on the last register click.
					myself.setUserId(user_id);
					myself.setRealname(realname);
					myself.setNickname(nickname);
					myself.setEmail(email);
					myself.setPhone_number(phone);
					
					network.alterMySelf(myself);

					// The result intent carries the credentials back to the activity that started
					// this one for a result.
					Intent data = new Intent();
					data.putExtra("username", username);
					data.putExtra("password", password);
					setResult(REGISTER_USER_OK,data);
					finish();
	        		break;
	        		
				case REGIST_FAIL:
			        duration=0;
					txt = "用户名已存在，请重新注册！";
					toast = Toast.makeText(ctx, txt, duration);
					toast.show();
					break;
				}
			}
		};
		network.mainRegist(mHandler);
		
		eusername=(EditText)findViewById(R.id.message_newuser_username);
        epassword=(EditText)findViewById(R.id.message_newuser_password);
        erealname=(EditText)findViewById(R.id.message_newuser_realname);
        enickname=(EditText)findViewById(R.id.message_newuser_nickname);
        ephone=(EditText)findViewById(R.id.message_newuser_phone);
        eemail=(EditText)findViewById(R.id.message_newuser_email);
        register=(LinearLayout)findViewById(R.id.message_newuser_register);
        register.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				username=eusername.getText().toString();
		        password=epassword.getText().toString();
		        realname=erealname.getText().toString();
		        email=eemail.getText().toString();
		        nickname=enickname.getText().toString();
		        phone=ephone.getText().toString();
		        
		        // Only username, password and real name are required; nickname, phone and email
		        // may be empty.
		        if(username.length()==0||password.length()==0||realname.length()==0){
		        	int duration=0;
		        	CharSequence txt = "注册失败，*栏不能为空！";
		        	Toast toast = Toast.makeText(ctx, txt, duration);
		        	toast.show();
		        	return;
		        }
		        
		        // Only the username and password go to register; the other fields wait in the
		        // fields until REGIST_SUC.
		        network.register(username, password);
			}
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                finish();
                return true;
        }
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//no need for menu
		getSupportMenuInflater();
		
		return true;
	}
	
	
	private NetworkUtil network;
	private Context ctx;
	private EditText eusername,epassword,erealname,enickname,ephone,eemail;
	private LinearLayout register;
	private String username,password,realname,nickname,phone,email;
	/**
	 * Result code given to setResult on successful registration.
	 */
	private final int REGISTER_USER_OK=101;
	private static Handler mHandler;
	/**
	 * Filled and sent only after a successful registration.
	 */
	private Person myself = new Person();
}
