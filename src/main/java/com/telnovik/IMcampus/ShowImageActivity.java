/*
 * Shows one picture full screen, named by the "filename" intent extra. onCreate hides the action
 * bar, picks a theme and finds the view. Loading waits for window focus, because the view's screen
 * position is only valid after layout.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.xiaoli.MyImageView;

public class ShowImageActivity extends SherlockFragmentActivity {

	private Context ctx;
	private RetrieveImage images;
	private MyImageView myImageView;
	private String filename;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imcampus_showimage);
		ActionBar actionBar = getSupportActionBar();  
		actionBar.hide();
		ctx=this;
		filename=getIntent().getStringExtra("filename");
		if(DeviceDetection.IS_DEVICE_SAMSUNG){
			setTheme(R.style.GreenThemeSamsung);
		}else{
			setTheme(R.style.GreenTheme);
		}
		images=new RetrieveImage(ctx);
		myImageView=(MyImageView)findViewById(R.id.imcampus_bigimage);	
	}

	
	@Override
	public void onWindowFocusChanged (boolean hasFocus){  
	    super.onWindowFocusChanged(hasFocus); 
		// 获得WindowManager对象  
        Display ds = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm=new DisplayMetrics();

		
		int[] pos=new int[2];
		myImageView.getLocationOnScreen(pos);
		
		ds.getMetrics(dm);
		// Available area: screen height minus the view's top, and width minus its left offset
		// twice. For example, 1080 wide with the view at x=20 gives 1040.
		dm.heightPixels-=pos[1];  
		dm.widthPixels-=(pos[0]*2);
		
		myImageView.setdm(dm);  
		// Runs on every focus change, gain or loss, so the picture may be set and downloaded
		// again.
		images.setImage(myImageView,filename);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
