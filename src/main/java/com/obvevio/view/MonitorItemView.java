/*
 * Draws a small bar chart card inside ZigZagView. It inflates a layout of corner labels, a bottom
 * label, axis label strips and a bar container. The styled constructor fills all of these from XML
 * attributes, and refreshData later replaces the bars with one scaled bar per value. initView must
 * run before any setter, because each setter uses the views it looks up.
 */
package com.obvevio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.utils.DensityUtil;

public class MonitorItemView extends ZigZagView {
	private TextView ltText;
	private TextView rtText;
	private TextView lbText;
	private TextView rbText;
	
	private TextView bottomText;
	
	private LinearLayout xAixs;
	private LinearLayout yAixs;
	
	private LinearLayout recList;
	/**
	 * Pixel height of the 85dp plot area; a bar whose value equals maxYValue is exactly this tall.
	 */
	private int recMaxHeight;
	
	private double maxYValue;
	
	public void setLtText(String text){
		ltText.setText(text);
	}
	
	public void setRtText(String text){
		rtText.setText(text);
	}
	
	public void setLbText(String text){
		lbText.setText(text);
	}
	
	public void setRbText(String text){
		rbText.setText(text);
	}
	
	public void setBottomText(String text){
		bottomText.setText(text);
	}
	
	public MonitorItemView(Context context) {
		super(context);
		initView(context);
	}
	
	public MonitorItemView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public MonitorItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MonitorItemView, defStyle, 0);
		
		// Read as an integer with a default of 100, though setMaxYValue accepts fractional limits.
		maxYValue = a.getInteger(R.styleable.MonitorItemView_maxYValue, 100);
		
		setXAxis(a.getString(R.styleable.MonitorItemView_xAxis));
		setYAxis(a.getString(R.styleable.MonitorItemView_yAxis));
		
		setLtText(a.getString(R.styleable.MonitorItemView_ltText));
		setLbText(a.getString(R.styleable.MonitorItemView_lbText));
		
		setRtText(a.getString(R.styleable.MonitorItemView_rtText));
		setRbText(a.getString(R.styleable.MonitorItemView_rbText));
		
		// The bar list is shown unless the showRecList attribute is false.
		if(!a.getBoolean(R.styleable.MonitorItemView_showRecList, true))
			findViewById(R.id.recList_layout).setVisibility(View.GONE);
		
		a.recycle();
		
	}
	
	/**
	 * A null array keeps the current bars, while an empty array clears them all. Each bar is 6dp
	 * wide and sits in an equal-weight cell, so the bars spread evenly across the row.
	 */
	public void refreshData(double[] datas){
		if(datas != null){
			recList.removeAllViews();
			for(double data : datas){
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
				LinearLayout layout = new LinearLayout(getContext());
				
				
				View rec = new View(getContext());
				LinearLayout.LayoutParams recParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				recParams.width = DensityUtil.dp2px(getContext(), 6);
				// The height scales with value over maxYValue and is cut to an int. For example, a
				// value of 40 with a limit of 100 gives 40% of recMaxHeight. Values above the
				// limit give bars taller than the plot area, and negative values give negative
				// heights.
				recParams.height = (int) (recMaxHeight * data / maxYValue); 
				rec.setBackgroundResource(R.drawable.monitor_item_rec);
				rec.setLayoutParams(recParams);
				
				layout.setLayoutParams(layoutParams);
				layout.addView(rec);
				
				recList.addView(layout);
			}
		}
	}
	
	public MonitorItemView setMaxYValue(double value){
		maxYValue = value;
		return this;
	}
	
	public MonitorItemView setRecListVisibility(boolean visibleble){
		// The bottom text and the bar list take turns: showing one hides the other.
		bottomText.setVisibility(visibleble ? View.GONE : View.VISIBLE);
		
		findViewById(R.id.recList_layout)
			.setVisibility(visibleble ? View.VISIBLE : View.GONE);
		return this;
	}
	
	
	@SuppressLint("RtlHardcoded")
	public MonitorItemView setXAxis(String s){
		if(s == null)
			return this;
		xAixs.removeAllViews();
		// All whitespace is removed before splitting on commas, so "0, 6, #, 18" gives four
		// equal-width labels. The "#" slot becomes an empty label that still keeps its place.
		String[] xStrings = s.replaceAll("\\s*", "").split(",");
		for (String str : xStrings) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
			TextView xText = new TextView(getContext());
			xText.setTextSize(10f);
			xText.setGravity(Gravity.RIGHT);
			xText.setTextColor(getContext().getResources().getColor(R.color.monitor_light_green));
			if(!str.equals("#"))
				xText.setText(str);
			xText.setLayoutParams(layoutParams);
			xAixs.addView(xText);
			
		}
		return this;
	}
	
	public MonitorItemView setYAxis(String s){
		//ignore null
		if(s == null)
			return this;
		yAixs.removeAllViews();
		String[] yStrings = s.replaceAll("\\s*", "").split(",");
		for (String str : yStrings) {
			// Each label gets weight 1 and matches the parent's height, so the labels share the
			// axis strip equally.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
			TextView yText = new TextView(getContext());
			yText.setTextSize(10f);
			yText.setTextColor(getContext().getResources().getColor(R.color.monitor_light_green));
			if(!str.equals("#"))
				yText.setText(str);
			yText.setLayoutParams(layoutParams);
			yAixs.addView(yText);
	
		}
		return this;
	}
	
	
	private void initView(Context context){
		// Inflating with attachToRoot true makes this view the parent, so the findViewById calls
		// below search the inflated children.
		LayoutInflater.from(context).inflate(R.layout.monitor_item_view, this,true);
		ltText = (TextView)findViewById(R.id.ltText);
		rtText = (TextView)findViewById(R.id.rtText);
		lbText = (TextView)findViewById(R.id.lbText);
		rbText = (TextView)findViewById(R.id.rbText);
		
		bottomText = (TextView)findViewById(R.id.bottomText);
		
		xAixs = (LinearLayout)findViewById(R.id.xAxis);
		yAixs = (LinearLayout)findViewById(R.id.yAxis); 
		recList = (LinearLayout)findViewById(R.id.recList);
		//真正是数据的高度
		recMaxHeight = 	DensityUtil.dp2px(getContext(), 85f);
	}
}
