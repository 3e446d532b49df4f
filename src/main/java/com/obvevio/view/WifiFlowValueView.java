/*
 * Shows a gigabyte amount rounded to one decimal, split into a large integer part such as "12."
 * and a smaller part such as "5G". Background calls are redirected to an inner frame, and XML
 * attributes can set the background, the starting value and a text-size scale.
 */
package com.obvevio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telnovik.main.R;

import java.math.BigDecimal;

public class WifiFlowValueView extends FrameLayout {
	private TextView integer;	//数字整数部分
	private TextView decimal;	//数字小数部分
	private FrameLayout background;
	
	/**
	 * Keeps the value exactly as passed in, before rounding, and setFlowMB does not change it.
	 */
	private float flowValue;
	
	@Override
	public void setBackground(Drawable background) {
		// Draws the background on the inner frame from the layout instead of on this view itself.
		this.background.setBackground(background);
	}

	@Override
	public void setBackgroundResource(int resid) {
		this.background.setBackgroundResource(resid);
	}

	public WifiFlowValueView(Context context) {
		super(context);
		initView(context);
	}

	public WifiFlowValueView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WifiFlowValueView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initView(context);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WifiFlowValueView, defStyle, 0);
		Drawable background = a.getDrawable(R.styleable.WifiFlowValueView_flowBackground);
		if(background != null)
			setBackground(background);
		flowValue = a.getFloat(R.styleable.WifiFlowValueView_flowValue, 0f);
		setFlowValue(flowValue);
		
		float textSizeScale = a.getFloat(R.styleable.WifiFlowValueView_textSizeScale, 1f);
		
		// A scale of 1 keeps the sizes from the layout. Any other scale multiplies base sizes of
		// 17 and 12 sp, so 1.5 gives 25.5 and 18.
		if(textSizeScale != 1f){
			integer.setTextSize(17f * textSizeScale);
			decimal.setTextSize(12f * textSizeScale);
		}
		a.recycle();
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.wifi_flow_value_view, this);
		background = (FrameLayout)findViewById(R.id.background);
		integer = (TextView)findViewById(R.id.integer);
		decimal = (TextView)findViewById(R.id.decimal);
	}
	
	public float getFlowValue(){
		return flowValue;
	}
	
	/**
	 * Rounds half-up to one decimal with BigDecimal, then splits the result: 12.46 becomes 12.5,
	 * then i = 12 and d = 5, which shows as "12." and "5G".
	 */
	public void setFlowValue(float value){
		flowValue = value;
		BigDecimal bDecimal = new BigDecimal(value);
		bDecimal = bDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
		value = bDecimal.floatValue();
		int i = (int) value;
		// Math.rint makes up for float error. For 3.3, value - 3 is about 0.2999999 and times 10
		// about 2.999999; a plain cast would show 2, but rint gives 3.
		int d = (int)Math.rint((value - i) * 10);
		integer.setText(i+".");
		decimal.setText(d+"G");
	}
	
	/**
	 * Shows "<1.0G" for amounts below one gigabyte.
	 */
	public void setFlowMB(){
		integer.setText("<"+1+".");
		decimal.setText(0+"G");
	}
}
