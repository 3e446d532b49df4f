/*
 * Shows a map image in a MyImageView, preferring a copy saved as THU_map.jpg in the external cache
 * directory and otherwise a bundled drawable. Loading waits for the first window focus, because
 * only then is the view's on-screen position known, and that position sizes the display metrics
 * handed to the view; the first flag keeps this to one run. The get_jpg menu action downloads the
 * file through RetrieveImage unless it is already cached, asking for confirmation first when Wi-Fi
 * is not available, then shows the bitmap or a failure toast. Both readBitMap overloads decode
 * with the same low-memory options.
 */
package com.telnovik.offlinemap;

import com.telnovik.configuration.URLConfigClass;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.xiaoli.MyImageView;
import com.telnovik.xiaoli.RetrieveImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class offlinemapActivity extends SherlockFragmentActivity {
	private MyImageView offlinemap;
	/**
	 * Kept so the anonymous listeners below can reach the activity, since inside them this would
	 * mean the listener itself.
	 */
	private Context ctx=this;
	/**
	 * Source of the downloaded map; its host comes from URLConfigClass.SVR_10, and the saved copy
	 * is named by filename.
	 */
	private String url="http://"+URLConfigClass.SVR_10+"/telnovik/download_file/THU_map.jpg";
	SharedPreferences mSharedPreferences;
	/**
	 * True until the first onWindowFocusChanged has loaded the image; later focus changes leave
	 * the view alone.
	 */
	private boolean first=true;
	private String filename="THU_map.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		setContentView(R.layout.offline_map_layout);
		ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setDisplayShowTitleEnabled(true);
    		actionBar.setIcon(R.drawable.icon_offline_map_small);
    		actionBar.setTitle(getResources().getString(R.string.offline_map));
    	}
		offlinemap=(MyImageView) findViewById(R.id.offline_map);
	}
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.get_jpg:
				{
				UsageStatThread.setUsageStat(getApplicationContext(), "T_0_15_2", "1", "");
				// The cached file doubles as the downloaded marker: if it exists, no download is
				// started and only a toast is shown.
				File file=new File(ctx.getExternalCacheDir(),filename);
				if (!file.exists()){
					ConnectivityManager connManager = (ConnectivityManager) ctx
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// Only the Wi-Fi network is checked; if it is absent or unavailable the user
					// must confirm before downloading, and choosing no does nothing.
					if (netInfo == null || !(netInfo.isAvailable())){
						AlertDialog.Builder dBuilder=new AlertDialog.Builder(ctx)
						.setMessage(getResources().getString(R.string.offlinemap_wifihint))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(getResources().getString(R.string.optin_hint))
						.setPositiveButton(getResources().getString(R.string.optin_yes),new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new RetrieveImage(ctx, new RetrieveImage.loaded(){
									@Override
									public void onloaded(Bitmap bitmap){ 
										// A null bitmap from RetrieveImage is reported with a
										// toast, and the image already shown stays in place.
										if (bitmap != null) {
											offlinemap.setImageBitmap(bitmap);
								        } else {
											Toast.makeText(ctx, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
								    	}
									}
								}, url, filename).execute();
							}
						}).setNegativeButton(getResources().getString(R.string.optin_no), null);
						AlertDialog alert=dBuilder.create();
						alert.show();
					}else{ 
						// With Wi-Fi available the download starts at once, using the same
						// callback as the dialog path.
						new RetrieveImage(this, new RetrieveImage.loaded(){
							
							@Override
							public void onloaded(Bitmap bitmap){ 
								if (bitmap != null) {
									offlinemap.setImageBitmap(bitmap);
						        } else {
									Toast.makeText(ctx, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
						    	}
							}
						}, url, filename).execute();
					}
				}else{
					Toast.makeText(ctx, getResources().getString(R.string.offlinemap_HDobtained), Toast.LENGTH_SHORT).show();
				}
				break;
				}
			case R.id.route:
				{
				UsageStatThread.setUsageStat(getApplicationContext(), "T_0_15_1", "1", "");
				Intent routeinfoIntent=new Intent(this,RouteinfoActivity.class);
				startActivity(routeinfoIntent);
				break;
				}
			default:
				// Unhandled items go to the superclass, and its result is returned.
				handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.offlinemap, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (first){
			Display ds=getWindowManager().getDefaultDisplay();
			DisplayMetrics dm= new DisplayMetrics();
			int[] pos = new int[2];
			offlinemap.getLocationOnScreen(pos);
			ds.getMetrics(dm);
			int pdm=dm.heightPixels;
			// Height is cut by the view's top edge, so the metrics describe only the space below
			// it; for example, a 1920-pixel screen with the view at y=210 gives 1710.
			dm.heightPixels=pdm-pos[1];
			offlinemap.setdm(dm);
			File f=new File(getExternalCacheDir(),"THU_map.jpg");
			if (f.exists()){
				try{
					Bitmap bitmap=readBitMap(this,f);
					// A cached file that fails to decode yields null, so the bundled drawable is
					// shown instead.
					if (bitmap!=null) 
						offlinemap.setImageBitmap(bitmap);
					else{
						Bitmap imageBitmap=readBitMap(this,R.drawable.offlinemap);
						offlinemap.setImageBitmap(imageBitmap);
					}
				}catch(Exception e){
					// Any exception here is only logged, and the view gets no new image.
					e.printStackTrace();
				}
			}else{
				Bitmap imageBitmap=readBitMap(this,R.drawable.offlinemap);
				offlinemap.setImageBitmap(imageBitmap);
			}
			first=false;
		}
	}
	public static Bitmap readBitMap(Context context, int resId){  
        BitmapFactory.Options opt = new BitmapFactory.Options();  
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, halving memory at
        // the cost of alpha and colour depth.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;   
        opt.inPurgeable = true;  
        opt.inInputShareable = true;  
        //获取资源图片  
        InputStream is = context.getResources().openRawResource(resId);  
        // The stream is closed even if decoding throws; the return value is whatever decodeStream
        // gives, which is null for undecodable data.
        try {
            return BitmapFactory.decodeStream(is,null,opt);  
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }  
	/**
	 * Returns null when the file is missing (the FileNotFoundException is only logged) or cannot
	 * be decoded.
	 */
	public static Bitmap readBitMap(Context context, File file){  
        Bitmap bitmap=null;
		BitmapFactory.Options opt = new BitmapFactory.Options();  
        opt.inPreferredConfig = Bitmap.Config.RGB_565;   
        opt.inPurgeable = true;  
        opt.inInputShareable = true;  
        FileInputStream fis = null;
        try {
			fis = new FileInputStream(file);
			bitmap=BitmapFactory.decodeStream(fis,null,opt);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
    }  
}
