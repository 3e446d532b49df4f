/*
 * Lets the user view and change the app's stored preferences. Each checkbox and number field is
 * loaded from the shared settings in onCreate and written back as soon as it changes, so there is
 * no separate save step. Toggling position posting, next-notification or message checks also
 * starts or stops the matching work in Common. The two notify sections are shown or hidden to
 * follow their checkbox.
 */
package com.telnovik.campus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.telnovik.campus.common.Common;
import com.telnovik.main.R;

public class SettingForm extends Activity{
	/**
	 * Opened once in onCreate and shared by every listener; the defaults passed to its getters
	 * here are the same values that reset restores.
	 */
	private SharedPreferences setting; 
	private CheckBox c_canpostpos,c_autologin,c_canNotifyNext,c_canVibrate,c_canSound,c_canNotifyMsg;
	private EditText et_notifyNextTimeMinute,et_notifyMsgMinute;
	private Button btn_notifyNextTimeMinute,btn_notifyMsgMinute;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainsettingform);
		setting=Common.getSetting(this);
		
		c_canpostpos = (CheckBox)findViewById(R.id.c_canpostpos);
		// Defaults to true when the key was never saved; setChecked runs before the listener is
		// attached, so loading the stored value neither writes it back nor starts posting.
		c_canpostpos.setChecked(setting.getBoolean("canPostPos",true));
		c_canpostpos.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor e=setting.edit();
				e.putBoolean("canPostPos", isChecked);
				e.commit();
				// Besides saving the flag, this turns position posting on or off straight away.
				if (isChecked) Common.startPostPos();
				else Common.stopPostPos();
				
			}
		});
		
		c_autologin= (CheckBox)findViewById(R.id.c_autologin);
		c_autologin.setChecked(setting.getBoolean("autoLogin",false));
		c_autologin.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor e=setting.edit();
				e.putBoolean("autoLogin", isChecked);
				e.commit();
			}
		});
		c_canNotifyNext = (CheckBox)findViewById(R.id.c_canNotifyNext);
		c_canNotifyNext.setChecked(setting.getBoolean("canNotifyNext",true));
		c_canNotifyNext.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor e=setting.edit();
				e.putBoolean("canNotifyNext", isChecked);
				e.commit();
				// Hides the interval row when notification is off, then schedules or clears the
				// pending notification through Common.
				setNotifyVisible(isChecked);
				if (isChecked) Common.requestNotifyNext();
				else Common.clearNotifyNext();
			}
		});
		c_canVibrate = (CheckBox)findViewById(R.id.c_canVibrate);
		c_canVibrate.setChecked(setting.getBoolean("canVibrate",true));
		c_canVibrate.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor e=setting.edit();
				e.putBoolean("canVibrate", isChecked);
				e.commit();
			}
		});
		c_canSound = (CheckBox)findViewById(R.id.c_canSound);
		c_canSound.setChecked(setting.getBoolean("canSound",true));
		c_canSound.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor e=setting.edit();
				e.putBoolean("canSound", isChecked);
				e.commit();
			}
		});
		et_notifyNextTimeMinute=(EditText)findViewById(R.id.et_notifyNextTimeMinute);
		// Stored as an int with default 10 and shown as text; the field is only saved again when
		// its button is pressed, not while typing.
		et_notifyNextTimeMinute.setText(String.valueOf(setting.getInt("notifyNextTimeMinute", 10)));
		btn_notifyNextTimeMinute=(Button)findViewById(R.id.btn_notifyNextTimeMinute);
		btn_notifyNextTimeMinute.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty field is refused with a toast and nothing is saved; any other text goes
				// straight to parseInt and is saved with no range check here.
				if (et_notifyNextTimeMinute.getText().toString().equals(""))
					Toast.makeText(SettingForm.this, "输入值不能为空", Toast.LENGTH_LONG).show();
				else{
					saveLimit("notifyNextTimeMinute",Integer.parseInt(et_notifyNextTimeMinute.getText().toString()),true);
				}
				
			}
		});
		
		// Applies the stored checkbox state to the section's visibility at start-up, since the
		// listener only runs on later changes.
		setNotifyVisible(c_canNotifyNext.isChecked());
		
		c_canNotifyMsg = (CheckBox)findViewById(R.id.c_canNotifyMsg);
		c_canNotifyMsg.setChecked(setting.getBoolean("canNotifyMsg",true));
		c_canNotifyMsg.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor e=setting.edit();
				e.putBoolean("canNotifyMsg", isChecked);
				e.commit();
				setMsgVisible(isChecked);
				if (isChecked) Common.requestUnreadMsg();
				else Common.clearCheckMsg();
			}
		});
		et_notifyMsgMinute=(EditText)findViewById(R.id.et_notifyMsgMinute);
		// The key is notifyMsgSecond with default 120, so this field holds seconds whatever the
		// view's name says.
		et_notifyMsgMinute.setText(String.valueOf(setting.getInt("notifyMsgSecond", 120)));
		btn_notifyMsgMinute=(Button)findViewById(R.id.btn_notifyMsgMinute);
		btn_notifyMsgMinute.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (et_notifyMsgMinute.getText().toString().equals(""))
					Toast.makeText(SettingForm.this, "输入值不能为空", Toast.LENGTH_LONG).show();
				else{
					int sec = Integer.parseInt(et_notifyMsgMinute.getText().toString());
					// Values below 10 are refused: 5 shows a toast and leaves the saved value as
					// it was, while 30 is saved.
					if (sec < 10) Toast.makeText(SettingForm.this, "不能小于10", Toast.LENGTH_LONG).show();
					else {
						saveLimit("notifyMsgSecond",sec,true);
						// The message check is cleared and then requested again, only after the
						// new interval has been committed.
						Common.clearCheckMsg();
						Common.requestUnreadMsg();
					}
				}
				
			}
		});
		setMsgVisible(c_canNotifyMsg.isChecked());
	}
	
	/**
	 * Restores the same defaults onCreate uses. Each setChecked fires its listener only when the
	 * state actually changes, and that listener saves the value and starts or stops work in
	 * Common. The two numbers are saved directly with the toast turned off.
	 */
	protected void reset() {
		c_canpostpos.setChecked(true);
		c_autologin.setChecked(false);
		c_canNotifyNext.setChecked(true);
		c_canVibrate.setChecked(true);
		c_canSound.setChecked(true);
		et_notifyNextTimeMinute.setText("10");
		saveLimit("notifyNextTimeMinute",10,false);
		c_canNotifyMsg.setChecked(true);
		et_notifyMsgMinute.setText("120");
		saveLimit("notifyMsgSecond",120,false);
	}

	protected void ok() {
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected, so a change on one
		// side needs the same change on the other.
		menu.add(0, 0, 0, R.string.ok);
	    menu.add(0, 1, 0, R.string.reset);
	    menu.add(0, 2, 0, "高级设置");
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
	    {
	        case 0:
	            ok();
	        	break;
	        case 1:
	        	reset();
	            break;
	        case 2:
	        	Intent it=new Intent();
	        	it.setClass(this, HiSettings.class);
	        	startActivity(it);
	        	break;
	    }
		// Returns true for every item, including ids the switch does not handle.
		return true;
	}
	/**
	 * Writes one int synchronously with commit. reset passes false for showtoast so that it does
	 * not show two toasts.
	 */
	private void saveLimit(String key,int limit,boolean showtoast){
		SharedPreferences.Editor e=setting.edit();
		e.putInt(key,limit);
		e.commit();
		if (showtoast) Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Shows or removes the rl_notifycontent section; GONE also frees the space it took in the
	 * layout.
	 */
	private void setNotifyVisible(boolean b) {
		if (b) this.findViewById(R.id.rl_notifycontent).setVisibility(View.VISIBLE);
		else this.findViewById(R.id.rl_notifycontent).setVisibility(View.GONE);
	}
	private void setMsgVisible(boolean b) {
		if (b) this.findViewById(R.id.rl_msgcontent).setVisibility(View.VISIBLE);
		else this.findViewById(R.id.rl_msgcontent).setVisibility(View.GONE);
	}
}
