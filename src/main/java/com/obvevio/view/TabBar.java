/*
 * Wraps a four-button radio group as a tab bar. It inflates the layout and starts with the wifi
 * button checked. It maps integer positions to buttons and hands check-change events to a listener
 * set by the caller.
 */
package com.obvevio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telnovik.main.R;

public class TabBar extends LinearLayout {
	
	private RadioGroup group;
	private RadioButton wifi;
	private RadioButton monitor;
	private RadioButton life;
	private RadioButton social;
	public TabBar(Context context) {
		this(context, null);
	}
	public TabBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.tab_bar, this, true);
		group = (RadioGroup)findViewById(R.id.radio_group);
		wifi = (RadioButton)findViewById(R.id.wifi);
		monitor = (RadioButton)findViewById(R.id.monitor);
		social = (RadioButton)findViewById(R.id.social);
		life = (RadioButton)findViewById(R.id.life);
		// This runs before any listener can be attached, so the first selection does not notify
		// anyone.
		wifi.setChecked(true);
	}
	/**
	 * The listener sits on the RadioGroup, so checks made through setChecked below also reach it.
	 */
	public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener){
		group.setOnCheckedChangeListener(listener);
	}
	/**
	 * Positions follow the order 0 wifi, 1 social, 2 monitor, 3 life, which is not the order of
	 * the fields. Any other value, including a negative one, falls back to wifi.
	 */
	public void setChecked(int position) 
	{
		switch (position) {
		case 0:
			wifi.setChecked(true);
			break;
		case 1:
			social.setChecked(true);
			break;
		case 2:
			monitor.setChecked(true);
			break;
		case 3:
			life.setChecked(true);
			break;
		default:
			wifi.setChecked(true);
			break;
		}
	}
	
}
