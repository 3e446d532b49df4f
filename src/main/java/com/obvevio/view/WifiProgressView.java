/*
 * Shows a horizontal gigabyte progress bar on a scale of 60. As the value changes, it sets the
 * bar's width, moves the value label along with the bar's end and highlights the next tick label
 * (20, 30, 40 or 50). The bar's full width is fixed once from the screen width when the view is
 * built.
 */
package com.obvevio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.utils.DensityUtil;

public class WifiProgressView extends LinearLayout{
	private WifiFlowValueView flowValueView;
	private ImageView progressBar;
	private int progressBarWidth;
	private float progressValue;
	
	private TextView text20;
	private TextView text30;
	private TextView text40;
	private TextView text50;
	
	/**
	 * The value that fills the whole bar; larger values make the bar wider than progressBarWidth.
	 */
	private static final float MAX_VALUE = 60f;
	
	public WifiProgressView(Context context) {
		super(context);
		initView(context);
	}

	public WifiProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WifiProgressView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		 initView(context);
		 TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WifiProgressView, defStyle, 0);
		 float value = a.getFloat(R.styleable.WifiProgressView_progressValue, 0f);
		 setProgressValue(value, false);
		 a.recycle();
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.wifi_progress_view, this);
		flowValueView = (WifiFlowValueView)findViewById(R.id.flow_value);
		progressBar = (ImageView)findViewById(R.id.progress);
		text20 = (TextView)findViewById(R.id.wifi_flow_value_20);
		text30 = (TextView)findViewById(R.id.wifi_flow_value_30);
		text40 = (TextView)findViewById(R.id.wifi_flow_value_40);
		text50 = (TextView)findViewById(R.id.wifi_flow_value_50);
		
		WindowManager wm = (WindowManager) getContext().getSystemService(getContext().WINDOW_SERVICE);  
		// Measured once at build time, so a later change in screen width is not applied to the
		// bar.
		int width = wm.getDefaultDisplay().getWidth();
		//进度条宽度为屏幕宽度减去75dp
		progressBarWidth = width - DensityUtil.dp2px(getContext(), 75f);
	}

	public float getProgressValue() {
		return progressValue;
	}

	/**
	 * When isGB is false, it only shows "<1.0G" and leaves the bar and the stored value alone. The
	 * constructor passes false, so an XML progressValue only produces that label. When isGB is
	 * true and the value has changed, the bar is redrawn.
	 */
	public void setProgressValue(float value, boolean isGB){
		if(!isGB){
			flowValueView.setFlowMB();
		}else{
			// progressValue starts at 0, so a first call with 0 and isGB true changes nothing.
			if(progressValue == value){
				/*值未变化时不处理*/		
			}else{
				progressValue = value;
				double proportion = value / MAX_VALUE;	//默认60为最大值
				// For example, with progressBarWidth at 900 px, a value of 30 gives 30 / 60 × 900
				// = 450 px. The label below moves by the same 450 px, so it stays at the bar's
				// end.
				int width = (int)(progressBarWidth * proportion);
				FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
				para.width = width;
				progressBar.setLayoutParams(para);
				//设置wifiValueView的位移
				proportion = value / MAX_VALUE;
				width = (int)(progressBarWidth * proportion);
				flowValueView.setTranslationX(width);
				flowValueView.setFlowValue(value);
				setProgressView(value);
			}
		}
	}
	
	/**
	 * Highlights the first tick at or above the value, so 35 lights up the 40 label. Values above
	 * 50 light up none.
	 */
	private void setProgressView(float value){
		if(value <= 20f){
			setPinkText(text20);
		}else if(value <= 30f){
			setPinkText(text30);
		}else if(value <= 40){
			setPinkText(text40);
		}else if(value <= 50){
			setPinkText(text50);
		}else{
			setPinkText(null);
		}
		
	}
	/**
	 * Colors the matching label pink and the others light green; passing null turns every label
	 * green.
	 */
	private void setPinkText(TextView textView){
		for(TextView tv : new TextView[]{text20, text30, text40, text50}){
			if(tv == textView){
				tv.setTextColor(getContext().getResources().getColor(R.color.app_pink));
			}else{
				tv.setTextColor(getContext().getResources().getColor(R.color.app_light_green));
			}
		}
	}
}
