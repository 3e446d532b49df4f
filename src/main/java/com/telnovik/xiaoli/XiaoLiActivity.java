/*
 * Shows a single image in a MyImageView, read from the external cache if a cached file exists and
 * otherwise downloaded with RetrieveImage. The first window-focus event measures the screen space
 * below the view, passes those metrics to the view, and then loads the image. The refresh menu
 * item downloads again, at once on Wi-Fi and otherwise after a confirmation dialog, and the
 * holiday item opens HolidayActivity. Each download callback either shows the bitmap or shows a
 * load-failed toast.
 */
package com.telnovik.xiaoli;

import com.telnovik.configuration.URLConfigClass;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

import java.io.File;

public class XiaoLiActivity extends SherlockFragmentActivity {
	private MyImageView xiaoli;
	/**
	 * The cache name ends in .png, so RetrieveImage decodes this .jpg download at full size and
	 * stores it as PNG.
	 */
	private String url = "http://"+URLConfigClass.PLAT_SVR+"/appserver/download_file/xiaoli.jpg";
	private String filename = "xiaoli.png";
	/**
	 * Cleared after the first focus callback, so measuring and loading happen once even though
	 * focus changes again whenever a dialog or menu opens.
	 */
	private boolean first = true;
	private Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaoli_main);
		// Activity context used by the download callbacks and the Wi-Fi dialog below.
		ctx = this;

		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_calendar_small);
			actionBar.setTitle(R.string.calendar);
		}
		xiaoli = (MyImageView) findViewById(R.id.xiaoli);
	}
	
	// On first focus the view is laid out, so its screen position is known.
	@Override
	@SuppressLint("NewApi")
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(first){
			Display ds = this.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			int[] pos = new int[2];
			xiaoli.getLocationOnScreen(pos);
			ds.getMetrics(dm);
			// Keeps only the height below the view's top edge: on a 1920-pixel display with the
			// view at y=200, the view is given 1720.
			dm.heightPixels -= pos[1];
			xiaoli.setdm(dm);
			File f = new File(getExternalCacheDir(), filename);
			// Once a cached file exists, it is used instead of the network; after that, only
			// refresh downloads the image again.
			if (!f.exists()) {
				new RetrieveImage(XiaoLiActivity.this, 
						new RetrieveImage.loaded() {
					
					@Override
					public void onloaded(Bitmap bitmap) {
						if(bitmap != null)
							xiaoli.setImageBitmap(bitmap);
						else
							Toast.makeText(XiaoLiActivity.this.ctx,
									XiaoLiActivity.this.getResources().
									getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
					}
				} ,url, filename)
						.execute();
			} else {
				try {
					// decodeFile returns null for a file it cannot decode, and that null is passed
					// straight to the view.
					Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
					xiaoli.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			first = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getSupportMenuInflater().inflate(R.menu.xiao_li, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.refresh:
			ConnectivityManager connManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the Wi-Fi network is checked; on mobile data alone the code falls through to
			// the prompt.
			NetworkInfo netInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// isAvailable is checked rather than isConnected, so a Wi-Fi network that is possible
			// but not connected still starts the download at once.
			if (netInfo != null && netInfo.isAvailable()) {
				new RetrieveImage(XiaoLiActivity.this, 
						new RetrieveImage.loaded() {
					
					@Override
					public void onloaded(Bitmap bitmap) {
						if(bitmap != null)
							xiaoli.setImageBitmap(bitmap);
						else
							Toast.makeText(ctx,
									getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
					}
				} , url, filename).execute();
				return true;
			} else {
				// Without Wi-Fi, ask before downloading.
				AlertDialog.Builder dBuilder = new AlertDialog.Builder(ctx)
						.setMessage(
								getResources().getString(
										R.string.offlinemap_wifihint))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(
								getResources().getString(R.string.optin_hint))
						.setPositiveButton(
								getResources().getString(R.string.optin_yes),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										new RetrieveImage(ctx,
												new RetrieveImage.loaded() {
													
													@Override
													public void onloaded(Bitmap bitmap) {
														if(bitmap != null)
															xiaoli.setImageBitmap(bitmap);
														else
															Toast.makeText(ctx,
																	getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
													}
												},	url,filename).execute();

									}
								})
						.setNegativeButton(
								getResources().getString(R.string.optin_no),
								null);
				// The negative button has no listener, so pressing it only closes the dialog.
				AlertDialog alert = dBuilder.create();
				alert.show();
				return true;
			}
		// There is no return here; after HolidayActivity starts, control leaves the switch and
		// reaches the superclass handler.
		case R.id.holiday:
			
			Intent holidayIntent = new Intent(this, HolidayActivity.class);
			startActivity(holidayIntent);
			
		}
		return super.onOptionsItemSelected(item);
	}
}
