/*
 * Shows one page of a grid of feature tiles and opens the matching Activity when a tile is tapped.
 * newInstance stores the page type in the fragment arguments and a width-based icon size in a
 * static field. onCreateView reads that type, inflates a layout and calls one of the setGridView
 * methods. Each of those installs a Myadapter for its page and a click listener that maps grid
 * positions to Intents. The adapter takes tile icons and labels from the parallel images and texts
 * arrays and decodes each icon through readBitMap.
 */
package com.telnovik.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.telnovik.IMcampus.IMmainActivity;
import com.telnovik.airquality.AirQualityActivity;
import com.telnovik.bus.BusRealTimeLocalActivity;
import com.telnovik.curriculum.CurriculumActivity;
import com.telnovik.dwf.ViewActivityMain;
import com.telnovik.easyipv6.EasyIPv6Activity;
import com.telnovik.heatmap.HeatmapActivity;
import com.telnovik.iptv.Iptv_MainActivity;
import com.telnovik.maps.WaitingActivity;
import com.telnovik.myhome.HomeActivity;
import com.telnovik.offlinemap.offlinemapActivity;
import com.telnovik.push.history.MessageMainActivity;
import com.telnovik.push.show.ShowMainActivity;
import com.telnovik.pushmail.PushMailActivity;
import com.telnovik.smartpark.ParkingMainActivity;
import com.telnovik.sslvpn.SslVpnActivity;
import com.telnovik.sso.SsoMainActivity;
import com.telnovik.sso.singlewebpage.SingleWebPageActivity;
import com.telnovik.timecapsule.TimeCapsuleListActivity;
import com.telnovik.xiaoli.XiaoLiActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MainFragment  extends Fragment {
	private ViewGroup rootView;
	private GridView gridView;
	private Context ctx;
	/**
	 * Static, so every instance shares it: onResume writes it and onCreateView reads it as the
	 * footer's text size in sp.
	 */
	private static int bottomsize;
	/**
	 * Static and shared by every instance; newInstance sets it on each call and onResume only
	 * fills it in while it is still 0.
	 */
	private static int iconSize;
	private String[] texts;
   /**
    * Holds 23 drawables, index-aligned with the texts array: page one uses entries 0..11, page two
    * 12..19 and page three 20..22.
    */
   private Integer[] images = {
		    	R.drawable.icon_library_n,R.drawable.icon_info_n,R.drawable.icon_curriculum_n,R.drawable.icon_pushmail_n,
		    	R.drawable.icon_mportal_small,R.drawable.icon_show_n,R.drawable.icon_iptv_n,R.drawable.icon_maps_n,R.drawable.icon_news_n,
		    	R.drawable.icon_home_n,R.drawable.icon_calendar_n,R.drawable.icon_bus_n,R.drawable.icon_occupation_n,
		    	R.drawable.icon_pushhistory_n,R.drawable.icon_easyipv6_n,R.drawable.icon_sslvpn_n,R.drawable.icon_offline_map_n,
		    	R.drawable.icon_weather_n,R.drawable.icon_air_n,R.drawable.icon_timecapsule_n,
		    	R.drawable.icon_parking_small,R.drawable.icon_chat_small,R.drawable.icon_wifi_n};  
   
   /**
    * Holds the number of tiles on page one, which is also the offset where page two's entries
    * start in images and texts.
    */
   private int pageIconNum = 12;
   
   private ProgressDialog mGetFileInfoDialog;
	/**
	 * Both values are Message.what codes that the download thread sends to mHandler.
	 */
	private static final int GET_FILEINFO_FINISHED = 1;
	private static final int GET_FILEINFO_FAIL = 2;
	private String mDownLoadUrl="http://lib.university.example/m/robot.apk";
   private Handler mHandler;
	/**
	 * Adds one to a per-day counter for appName in the private "usage_stat" preferences.
	 */
	private class usageStatThread extends Thread {
		private String appName;
		public usageStatThread(String appName){
			this.appName = appName;
		}
		public void run(){
			SharedPreferences usageStatSp= getActivity().getSharedPreferences("usage_stat",Context.MODE_PRIVATE); 
			String today = usageStatSp.getString("today", "");
			// When no "today" entry is stored, getString returns its "" default and nothing is
			// counted. Otherwise the key is today followed by appName, so with today "d" and
			// appName "lib" the counter "dlib" goes from 4 to 5, or from the default 0 to 1.
			if(!today.equals("")) {
				Editor sharedPrefEditor = usageStatSp.edit();
				sharedPrefEditor.putLong(today+appName, (long)usageStatSp.getLong(today+appName,0)+1);
				sharedPrefEditor.commit();
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{  
		// getArguments is only filled in by newInstance, so the fragment has to be created through
		// it. Type 0 selects page one and type 1 selects page two; every other value selects page
		// three with its own layout.
		int gridviewType = getArguments().getInt("type");
		Log.v(getActivity().toString(), "type is"+ gridviewType);
		ctx = getActivity();
		texts = getResources().getStringArray(R.array.main_layoutName);
		if(gridviewType==0) {
			rootView = (ViewGroup) inflater.inflate(
					R.layout.main_fragment1, container, false); 
			gridView = (GridView)rootView.findViewById(R.id.gridview);
			setGridView0();
		}else if(gridviewType==1){
			rootView = (ViewGroup) inflater.inflate(
					R.layout.main_fragment1, container, false); 
			gridView = (GridView)rootView.findViewById(R.id.gridview);
			setGridView1();
		}else {
			rootView = (ViewGroup) inflater.inflate(
					R.layout.main_fragment2, container, false);
			gridView = (GridView)rootView.findViewById(R.id.gridview);
			setGridView2();
		}
		TextView bottom = (TextView)rootView.findViewById(R.id.bottom);
		// Uses the static bottomsize as it stands now, which is the value from the most recent
		// onResume of any instance, or 0 before the first one.
		bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, bottomsize);
		bottom.setText("BOTTOM");
		return rootView;  
	}  
	/**
	 * Sets the static iconSize from mWidth at 210 per mille, so a width of 1080 gives
	 * 1080*210/1000 = 226. It also stores the page type under "type" for onCreateView.
	 */
	public static final MainFragment newInstance(int gridviewtype, int mWidth)
	{  
		MainFragment f = new MainFragment();  
		iconSize = mWidth*210/1000;
		Bundle bundle = new Bundle();  
		bundle.putInt("type", gridviewtype);  
		f.setArguments(bundle);  
		return f;   
	}   

	/**
	 * Page one: the adapter reports 12 cells in 4 columns, and each position 0..11 is also the
	 * tile's index into images and texts.
	 */
	public void setGridView0() {
		Myadapter saImageItems;
		saImageItems = new Myadapter(getActivity(),1);
		gridView.setAdapter(saImageItems);
		gridView.setNumColumns(4);
		gridView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Log.d(getActivity().toString(), "page0,position:"+arg2);
				// Every case except 9 passes a per-tile key to UsageStatThread.setUsageStat before
				// it starts its Activity.
				switch(arg2){
				case 0:
					//tsinghua lib			
					UsageStatThread.setUsageStat(ctx, "T_0_2_6","1","");
					// SingleWebPageActivity is shared by several tiles. Each one picks its content
					// through the site_id extra and sets its own action-bar icon and title, and
					// some also send fetch_credential.
					Intent intent = new Intent(getActivity(),SingleWebPageActivity.class);
					intent.putExtra("site_id",4);
					intent.putExtra("actionbar_icon_id",R.drawable.icon_info);
					intent.putExtra("actionbar_title",getResources().getString(R.string.sso_lib));
					startActivity(intent);
					break;
				case 1:
					//sso	
					UsageStatThread.setUsageStat(ctx, "T_0_2_0","1","");
					Intent intentSSO = new Intent(getActivity(),SsoMainActivity.class);
					startActivity(intentSSO);				
					break;
				case 2:
					//curriculum
					UsageStatThread.setUsageStat(ctx, "T_0_21_0","1","");
					Intent intentCurriculum = new Intent(getActivity(),CurriculumActivity.class);
					startActivity(intentCurriculum);
					break;
				case 3:
					//pushmail
					UsageStatThread.setUsageStat(ctx, "T_0_22_0","1","");
					Intent intentPushmail = new Intent(getActivity(),PushMailActivity.class);
					startActivity(intentPushmail);
					break;
				case 4:
					//m.tsinghua
					UsageStatThread.setUsageStat(ctx, "T_0_5_0","1","");
					Intent intentMportal = new Intent(getActivity(),SingleWebPageActivity.class);
					intentMportal.putExtra("site_id",0);
					intentMportal.putExtra("actionbar_icon_id", R.drawable.icon_mportal_small);
					intentMportal.putExtra("fetch_credential", true);
					intentMportal.putExtra("actionbar_title",getResources().getString(R.string.mobile_info));
					startActivity(intentMportal);
					break;
				case 5:
					//show
					UsageStatThread.setUsageStat(ctx, "T_0_10_0","1","");
					Intent intentShow = new Intent(getActivity(),ShowMainActivity.class);
					startActivity(intentShow);
					break;
				case 6:
					//lecture
					UsageStatThread.setUsageStat(ctx, "T_0_11_0","1","");
					Intent intentLecture = new Intent(getActivity(),Iptv_MainActivity.class);
					startActivity(intentLecture);
					break;
				case 7:
					//maps					
					UsageStatThread.setUsageStat(ctx, "T_0_4_0","1","");
					Intent intentMaps = new Intent(getActivity(),WaitingActivity.class);
					intentMaps.putExtra(getActivity().toString()+".default", "");
					startActivity(intentMaps);
					break;
				case 8:
					//news
					UsageStatThread.setUsageStat(ctx, "T_0_9_0","1","");
					Intent intentNews2 = new Intent(getActivity(),SingleWebPageActivity.class);
					intentNews2.putExtra("site_id",12);
					intentNews2.putExtra("actionbar_icon_id", R.drawable.icon_news);
					intentNews2.putExtra("actionbar_title",getResources().getString(R.string.news));
					startActivity(intentNews2);
					break;
				case 9:
					//myHome
					Intent intentHome = new Intent(getActivity(),HomeActivity.class);
					startActivity(intentHome);
					break;
				case 10:
					//calendar
					UsageStatThread.setUsageStat(ctx, "T_0_19_0","1","");
					Intent intentCalendar = new Intent(getActivity(),XiaoLiActivity.class);
					startActivity(intentCalendar);
					break;
				case 11:
					//bus
					UsageStatThread.setUsageStat(ctx, "T_0_8_0","1","");
					Intent intentBus = new Intent(getActivity(),BusRealTimeLocalActivity.class);
					startActivity(intentBus);
					break;
				default:break;
				}
			}
		});
	}
	@Override
	public void onResume() { 
		super.onResume();
		DisplayMetrics dm = new DisplayMetrics();
		// The ratio is 579/1600 of dm.heightPixels, read here before dm has been filled by
		// getMetrics.
		bottomsize = dm.heightPixels*579/1600;
		// This is a fallback for when newInstance has not set iconSize. It fills dm from the
		// default display and takes 200 per mille of the width, so 1080 pixels give 216.
		if(iconSize==0) {
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			iconSize = dm.widthPixels*200/1000;
		}
	}
	/**
	 * Page three: only positions 0..2 can show a tile, and isEnabled turns off every other cell.
	 * The default branch therefore only covers positions that cannot be clicked.
	 */
	public void setGridView2() {
		Myadapter saImageItems;
		saImageItems = new Myadapter(getActivity(),3);
		gridView.setAdapter(saImageItems);
		gridView.setNumColumns(4);
		gridView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {				    
				Log.d(getActivity().toString(),"arg2"+arg2);
				switch(arg2){
				case 0:
					//parking
					UsageStatThread.setUsageStat(ctx, "T_0_24_0","1","");
					Intent intentParking = new Intent(getActivity(),ParkingMainActivity.class);
					startActivity(intentParking);
					break;
				case 1:
					//IM
					UsageStatThread.setUsageStat(ctx, "T_0_17_0","1","");
					Intent intentIM = new Intent(getActivity(),IMmainActivity.class);
					intentIM.putExtra("open_from", "main");
					startActivity(intentIM);
					break;
				case 2:
					Intent intentDrWifi = new Intent(getActivity(),ViewActivityMain.class);
					startActivity(intentDrWifi);
					break;
				default:break;
				}
			}
		});
	}

	/**
	 * Page two: the adapter shows 8 cells, so positions 0..7 stand for absolute tiles 12..19.
	 */
	public void setGridView1() {
		Myadapter saImageItems;
		saImageItems = new Myadapter(getActivity(),2);
		gridView.setAdapter(saImageItems);
		gridView.setNumColumns(4);
		gridView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {				    
				Log.d(getActivity().toString(), "page1,position:"+arg2);
				// Adding 12 lets each case use the tile's absolute index, the same index that the
				// images and texts arrays use.
				switch(arg2+12){
				case 12:
					//tsinghua in mobile phone					
					SharedPreferences sharedPreferences = getActivity().getSharedPreferences("BootActivity", Context.MODE_PRIVATE);
					Editor sharedPreferenceEditor = sharedPreferences.edit();
					sharedPreferenceEditor.putBoolean("career_tsinghua", true).commit();
					
					Intent intentCar = new Intent(getActivity(),SingleWebPageActivity.class);
					intentCar.putExtra("site_id",11);
					intentCar.putExtra("actionbar_icon_id", R.drawable.icon_anniversary_map);
					intentCar.putExtra("fetch_credential", true);
					// The title is the label at absolute index 12, so it always matches the tile
					// the adapter drew at position 0.
					intentCar.putExtra("actionbar_title",texts[12]);
					startActivity(intentCar);
					break;
				case 13:
					//pushHistory
					UsageStatThread.setUsageStat(ctx, "T_0_12_0","1","");
					Intent intentHistory = new Intent(getActivity(),MessageMainActivity.class);
					startActivity(intentHistory);
					break;
				case 14:
					UsageStatThread.setUsageStat(ctx, "T_0_13_0","1","");
					Intent intentEasyIpv6 = new Intent(getActivity(),EasyIPv6Activity.class);
					startActivity(intentEasyIpv6);
					break;
				case 15:
					UsageStatThread.setUsageStat(ctx, "T_0_14_0","1","");
					Intent intent9 = new Intent(getActivity(),SslVpnActivity.class);
					startActivity(intent9);
					break;
				case 16:
					UsageStatThread.setUsageStat(ctx, "T_0_15_0","1","");
					Intent offLineMapIntent = new Intent(getActivity(),offlinemapActivity.class);
					startActivity(offLineMapIntent);
					break;
				case 17:
					//heat map					
					UsageStatThread.setUsageStat(ctx, "T_0_30_0","1","");
					Intent intentHeatmap = new Intent(getActivity(),HeatmapActivity.class);
					startActivity(intentHeatmap);
					break;
				case 18:
					UsageStatThread.setUsageStat(ctx, "T_0_18_0","1","");
					Intent intentAir = new Intent(getActivity(),AirQualityActivity.class);
					startActivity(intentAir);
					break;
				case 19:
					//time capsule
					UsageStatThread.setUsageStat(ctx, "T_0_20_0","1","");
					Intent intentTimeCapsule = new Intent(getActivity(),TimeCapsuleListActivity.class);
					startActivity(intentTimeCapsule);
					break;
				default:break;
				}
			}
		});
	}
	/**
	 * Tells the grid how many cells each page has, draws each cell and decides which cells can be
	 * clicked. The page values 1, 2 and 3 match setGridView0, setGridView1 and setGridView2.
	 */
	private class Myadapter extends BaseAdapter
	{
		Context ctx;
		int page;
		public Myadapter(Context context, int pagenum) 
		{
			ctx = context;
			page = pagenum;
		}
		public boolean areAllItemsEnabled() {
			// Returning false makes GridView ask isEnabled for each position instead of treating
			// every cell as clickable.
			return false;
		}
		public boolean isEnabled(int position) {
			String nowVersionName="";
			boolean result = true;
			// Pages 1 and 2 keep every cell enabled. Only other page values go through the version
			// check below.
			if((page!=1)&&(page!=2)) {
				try {
					PackageInfo pkginfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					nowVersionName = pkginfo.versionName;
				} catch (NameNotFoundException e) {
					Log.d(getActivity().toString(),"package name not found");
				}
				// versionName is split on dots, so "2.3.1" gives three parts with 3 as the middle
				// one. A missing package leaves "", which splits into one part and so disables the
				// cell.
				String[] versionString = nowVersionName.split("\\.");
				if(position < 3) {
					// The length test runs first, so parseInt only sees the middle part of a
					// three-part name. "2.3.1" gives 3 % 2 == 1 and the cell is enabled, while
					// "2.4.1" disables it. A middle part that is not a number makes parseInt
					// throw.
					if(versionString.length!=3||Integer.parseInt(versionString[1])%2!=1)	result = false;
				} else {
					result = false;
				}
			}
			
			return result;
		}
		public int getCount() 
		{   
			if(page==1) {
				return 12;	
			}else{
				return 8; 
			}

		}
		public Object getItem(int position)
		{   
			// Click handlers only use the position, so item objects and IDs are never needed.
			return null;   
		}
		public long getItemId(int position) 
		{   
			return 0;    
		}
		public View getView(int position, View convertView, ViewGroup parent) 
		{                                      
			if (convertView == null)                     
				getActivity().getLayoutInflater().inflate(R.layout.main_screen_icon, null);
						
			
			View viewtmp = getActivity().getLayoutInflater().inflate(R.layout.main_screen_icon, null);
			ImageView imgView = (ImageView)viewtmp.findViewById(R.id.ItemImage);
			TextView textView = (TextView)viewtmp.findViewById(R.id.ItemText);
			viewtmp.findViewById(R.id.newItem);
			SharedPreferences mainSetting = getActivity().getSharedPreferences("mainsetting", Context.MODE_PRIVATE);
			String language = mainSetting.getString("language", "");
			String nowVersionName="";
			String[] versionString;
			try {
				PackageInfo pkginfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				nowVersionName = pkginfo.versionName;
			} catch (NameNotFoundException e) {
				Log.d(getActivity().toString(),"package name not found");
			}
			versionString = nowVersionName.split("\\.");
			if(page==1) {
				
				SharedPreferences isCareerTsinghua = getActivity().getSharedPreferences("BootActivity", Context.MODE_PRIVATE);
				// On page one the position is the index into images and texts directly.
				imgView.setImageBitmap(readBitMap(ctx,images[position]));
				textView.setText(texts[position]);		
			}else if(page==2){
				// The second page starts at entry pageIconNum of images and texts. getCount
				// returns 8 here, so positions 0..7 map to entries 12..19; the third page's three
				// entries follow at 20..22.
				imgView.setImageBitmap(readBitMap(ctx,images[pageIconNum+position]));
				textView.setText(texts[pageIconNum+position]);		
			}else{
				if((position<3)&&(versionString.length==3)&& (Integer.parseInt(versionString[1])%2 ==1)) {	
					// The third page indexes from entry 20, after the second page's 8 cells, so
					// position 1 reads entry 21. Only positions below 3 get here, and only when the
					// version check passes.
					imgView.setImageBitmap(readBitMap(ctx,images[pageIconNum+8+position]));
					textView.setText(texts[pageIconNum+8+position]);
				}else{
					// only shown in builds with an odd minor version
					imgView.setVisibility(View.INVISIBLE);
					textView.setVisibility(View.INVISIBLE);	
					// Besides hiding the icon and label, the cell is disabled. This matches
					// isEnabled returning false for the same position.
					viewtmp.setEnabled(false);	
				}
			}  
			return viewtmp;                       
		}  
	}  
	/**
	 * Decodes a drawable resource straight from its raw stream and returns null if the data cannot
	 * be decoded.
	 */
	public Bitmap readBitMap(Context context, int resId){    
		BitmapFactory.Options opt = new BitmapFactory.Options();    
		// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha. A 200x200
		// icon therefore needs about 80 KB instead of 160 KB.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;     
		// These two flags let older Android versions discard the decoded pixels under memory
		// pressure and decode them again from the shared input when they are drawn.
		opt.inPurgeable = true;     
		opt.inInputShareable = true;     
		//获取资源图片    
		InputStream is = context.getResources().openRawResource(resId);    
		try {
			return BitmapFactory.decodeStream(is,null,opt);    
		} finally {
			// The stream is closed on both success and failure of decodeStream, and a failed close
			// is only logged.
			try {
				is.close();
			} catch (IOException e) {
				Log.d("readBitMap", "close failed");
			}
		}
	}

	/** 
	 * 获取下载文件的长度
	 */
	private void downLoadFile(){
		// 进度条
		this.mGetFileInfoDialog = ProgressDialog.show(getActivity(), "", "\u6b63\u5728\u83b7\u53d6\u6587\u4ef6\u4fe1\u606f\uff0c\u8bf7\u7a0d\u5019...",
				true);
		// 开启线程获取下载文件的长度
		new Thread() {
			// Runs off the main thread, because the HTTP request blocks until it gets a reply or a
			// timeout.
			public void run() {
				boolean success = true;
				// 连接资源
				HttpGet httpGet = new HttpGet(mDownLoadUrl);
				long contentLength = 0;
				DefaultHttpClient httpClient = null;
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// Both the connection and the socket read wait at most 8000 ms, and a timeout
					// lands in the catch block as a failure.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							8000);
					HttpConnectionParams.setSoTimeout(httpParameters, 8000);
					// 获取内容长度
					httpClient = new DefaultHttpClient(
							httpParameters);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// The length is read only on status 200, so any other status leaves
					// contentLength at 0.
					if (httpResponse.getStatusLine().getStatusCode() == 200)
						contentLength = httpResponse.getEntity()
								.getContentLength();
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
					Log.d("getFileInfo", "get file length failed");
				} finally {
					// Shutting down the connection manager releases the connection on both the
					// success and the exception path. The response body is never read.
					if (httpClient != null)
						httpClient.getConnectionManager().shutdown();
				}
				// 将结果发送给 mHandler
				Log.d("getFileInfo", "file length " + contentLength);
				// A length of 0 counts as failure, so a non-200 status or an empty body both
				// report GET_FILEINFO_FAIL. Any other value, including a negative one from
				// getContentLength, is sent as success.
				if (contentLength == 0)
					success = false;

				// Message.obtain reuses a pooled Message instead of allocating a new one. On
				// success the length goes into the data Bundle under "contentLength".
				Message msg = Message.obtain();
				if (success) {
					Bundle bundle = new Bundle();
					bundle.putLong("contentLength", contentLength);
					msg.setData(bundle);
					msg.what = GET_FILEINFO_FINISHED;
				} else {
					msg.what = GET_FILEINFO_FAIL;
				}
				// The result goes to mHandler, which decides how the dialog and the next step are
				// handled.
				mHandler.sendMessage(msg);
			}
		}.start();
	}
}
