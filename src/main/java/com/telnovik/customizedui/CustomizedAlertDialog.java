/*
 * Shows a dialog with its own title, message and up to three buttons, all from a custom layout.
 * The constructor hides every button, and each setXButton call sets that button's listener and
 * text and makes it visible, so only the buttons you configure appear. setTitle and setMessage
 * write into the layout's text views and return the dialog so calls can be chained.
 */
package com.telnovik.customizedui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telnovik.main.R;

public class CustomizedAlertDialog extends Dialog {
	public CustomizedAlertDialog(Context context){
		super(context, R.style.ThemeHoloLightDialog);
		// the layout holds the title: no window title band above it
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customized_alert_dialog_layout);
		
		// 先置为不可见，根据ok和neutral和negative是否存在决定
		findViewById(R.id.customized_alert_dialog_button_negative).setVisibility(View.GONE);
		findViewById(R.id.customized_alert_dialog_button_neutral).setVisibility(View.GONE);
		findViewById(R.id.customized_alert_dialog_positive).setVisibility(View.GONE);
	}
	
	public void setNegativeButton(CharSequence text, View.OnClickListener listener){
		Button button = (Button) findViewById(R.id.customized_alert_dialog_button_negative);
		button.setOnClickListener(listener);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
	}
	
	public void setNeutralButton(CharSequence text, View.OnClickListener listener){
		Button button = (Button) findViewById(R.id.customized_alert_dialog_button_neutral);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
	}
	
	public void setPositiveButton(CharSequence text, View.OnClickListener listener){
		Button button = (Button) findViewById(R.id.customized_alert_dialog_positive);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
		button.setText(text);
	}
	
	@SuppressLint("Override")
	public CustomizedAlertDialog create_2(){
		// Returns the same instance, because the setters have already set up the buttons.
		return this;
	}
	
	/**
	 * Because this takes a String, it overloads Dialog.setTitle(CharSequence) rather than
	 * overriding it. A String title goes into the layout's title view, since the window title band
	 * is hidden.
	 */
	public CustomizedAlertDialog setTitle(String title){
		TextView tv = (TextView) findViewById(R.id.customized_alert_dialog_title);
		tv.setText(title);
		return this;
	}
	
	public CustomizedAlertDialog setMessage(String message){
		TextView tv = (TextView) findViewById(R.id.customized_alert_dialog_message);
		tv.setText(message);
		return this;
	}
	
	@Override
	public void show(){
		super.show();
	}
}
