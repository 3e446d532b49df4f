/*
 * Builds a settings screen from two lists: a navigation list whose seven rows open other
 * activities or a share dialog, and a checkbox list that stores two boolean flags in the private
 * preferences file "wifi_auth_stub". onCreate sets the theme, fills both lists from maps keyed
 * "First" and "Secondary", and attaches click listeners whose row positions must match the order
 * in which the rows were added. Each checkbox row reads its state from those preferences and
 * writes it back, both from the row click listener and from the checkbox's own change listener.
 * The share dialog is created on first use and kept, so onNewIntent can pass returning intents to
 * the same instance.
 */
package com.telnovik.mainsetting;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.fileexplorer.FileViewActivity;
import com.telnovik.main.R;
import com.telnovik.push.news.NotificationSettingsActivity;
import com.telnovik.share.ShareDialog;
import com.telnovik.update.UpdateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainSettingActivity extends SherlockActivity{

	/**
	 * Shared by every mSimpleAdapter.getView call and overwritten on each one, so it only refers
	 * to the row being bound during that call.
	 */
	private ViewHolder holder;
	private Context mContext;
	/**
	 * Overwritten on each mSimpleAdapter2.getView call, like holder for the other list.
	 */
	private ViewHolder2 holder2;
	/**
	 * Assigned in onCreate before either checkbox adapter or listener can run; both read and write
	 * the keys "auto_login" and "auth_tsinghua_only" here.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * Per-app heap limit in megabytes from ActivityManager, read once in onCreate and used only to
	 * pick a branch in the navigation click listener.
	 */
	private int memoryClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout and
		// action bar use it.
		if(DeviceDetection.IS_DEVICE_SAMSUNG){
			super.setTheme(R.style.GreenThemeSamsung);
		}else {
			super.setTheme(R.style.GreenTheme);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.main_setting));
			actionBar.setIcon(R.drawable.ic_action_settings);
		}

		mContext = this;
		ListView showlist=(ListView)findViewById(R.id.setting_list);
		List<Map<String,Object>> dataArray=new ArrayList<Map<String,Object>>();

		mSharedPreferences =  getSharedPreferences("wifi_auth_stub", MODE_PRIVATE);

		// Rows are added in this order and their index is the position used by the click listener:
		// language 0, notification 1, file manager 2, feedback 3, share 4, check version 5, about
		// 6. "Secondary" is empty and mSimpleAdapter never reads it.
		Map<String,Object> map1=new HashMap<String,Object>();
		map1.put("First", getResources().getString(R.string.main_setting_language));
		map1.put("Secondary", "");
		dataArray.add(map1);

		Map<String,Object> map4=new HashMap<String,Object>();
		map4.put("First", getResources().getString(R.string.main_setting_notification));
		map4.put("Secondary", "");
		dataArray.add(map4);

		Map<String,Object> map5=new HashMap<String,Object>();
		map5.put("First", getResources().getString(R.string.main_setting_filemanager));
		map5.put("Secondary", "");
		dataArray.add(map5);

		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		memoryClass = am.getMemoryClass();
		Log.v("MainSetting", "memory class"+memoryClass);

		Map<String,Object> map6=new HashMap<String,Object>();
		map6.put("First", getResources().getString(R.string.main_setting_feedback));
		map6.put("Secondary", "");

		dataArray.add(map6);
		Map<String,Object> map7=new HashMap<String,Object>();
		map7.put("First", getResources().getString(R.string.main_setting_share));
		map7.put("Secondary", "");
		dataArray.add(map7);

		Map<String,Object> map2=new HashMap<String,Object>();
		map2.put("First", getResources().getString(R.string.main_setting_check_version));
		map2.put("Secondary", "");
		dataArray.add(map2);

		Map<String,Object> map3=new HashMap<String,Object>();
		map3.put("First", getResources().getString(R.string.main_setting_about));
		map3.put("Secondary", "");
		dataArray.add(map3);


		// The adapter holds dataArray itself, not a copy, so getCount and getView follow that
		// list.
		MainSettingActivity.mSimpleAdapter m=new MainSettingActivity.mSimpleAdapter(this,dataArray);
		showlist.setAdapter(m);


		AdapterView.OnItemClickListener l1=new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View view,
					int positon, long id) {
				if (memoryClass<32) {
					// Each case starts the activity for the row at that position in dataArray;
					// position 4 shows the share dialog in this activity instead of starting
					// another.
					switch (positon) {
					case 0:
						Intent languageIntent = new Intent(MainSettingActivity.this, LanguageActivity.class);
						startActivity(languageIntent);
						break;
					case 1:
						Intent intent3 = new Intent(MainSettingActivity.this,NotificationSettingsActivity.class);
						startActivity(intent3);
						break;

					case 2:
						Intent fileexplorereIntent = new Intent(MainSettingActivity.this, FileViewActivity.class);
						startActivity(fileexplorereIntent);
						break;
					case 3:
						Intent feedbackIntent = new Intent(MainSettingActivity.this, FeedBackActivityNew.class);
						startActivity(feedbackIntent);
						break;
					case 4:
						showdialogshare();
						break;
					case 5:
						Intent intent = new Intent(MainSettingActivity.this,
								UpdateActivity.class);
						startActivity(intent);
						break;
					case 6:
						Intent intent2 = new Intent(MainSettingActivity.this,
								AllRightsActivity.class);
						startActivity(intent2);
						break;

					default:
						break;
					}
				} else {
					// Same position-to-target mapping as the branch for a memory class below 32.
					switch (positon) {

					case 0:
						Intent languageIntent = new Intent(MainSettingActivity.this, LanguageActivity.class);
						startActivity(languageIntent);
						break;
					case 1:
						Intent intent3 = new Intent(MainSettingActivity.this,NotificationSettingsActivity.class);
						startActivity(intent3);
						break;

					case 2:
						Intent fileexplorereIntent = new Intent(MainSettingActivity.this, FileViewActivity.class);
						startActivity(fileexplorereIntent);
						break;
					case 3:
						Intent feedbackIntent = new Intent(MainSettingActivity.this, FeedBackActivityNew.class);
						startActivity(feedbackIntent);
						break;
					case 4:
						showdialogshare();
						break;
					case 5:
						Intent intent = new Intent(MainSettingActivity.this,
								UpdateActivity.class);
						startActivity(intent);
						break;
					case 6:
						Intent intent2 = new Intent(MainSettingActivity.this,
								AllRightsActivity.class);
						startActivity(intent2);
						break;

					default:
						break;
					}
				}
			}
		};
		showlist.setOnItemClickListener(l1);

		//-------------wifi_auth_setting-------------------
		List<Map<String,Object>> dataArray2=new ArrayList<Map<String,Object>>();
		// Position 0 is tied to "auto_login" and position 1 to "auth_tsinghua_only", both here in
		// the click listener and in mSimpleAdapter2.getView.
		Map<String,Object> map_auto_login=new HashMap<String,Object>();
		map_auto_login.put("First", getResources().getString(R.string.mainsetting_auto_login));
		map_auto_login.put("Secondary", "");
		dataArray2.add(map_auto_login);

		Map<String,Object> map_auth_tsinghua_only=new HashMap<String,Object>();
		map_auth_tsinghua_only.put("First", getResources().getString(R.string.mainsetting_auth_tsinghua_only));
		map_auth_tsinghua_only.put("Secondary", "");
		dataArray2.add(map_auth_tsinghua_only);

		ListView setting_wifi_list=(ListView)findViewById(R.id.setting_list_for_wifiauth);

		mSimpleAdapter2 mSimpleAdapter2=new mSimpleAdapter2(MainSettingActivity.this, dataArray2);
		setting_wifi_list.setAdapter(mSimpleAdapter2);
		AdapterView.OnItemClickListener l2 = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				// store the toggled value, then flip the checkbox
				final CheckBox checkBox=(CheckBox)view.findViewById(R.id.itemflag);
				// The stored value is the negation of the box state before the toggle. Example: a
				// checked box commits false, then is unchecked; that toggle also fires the box's
				// change listener from getView, which commits false again, so both writes agree.
				switch (position) {
				case 0:
					mSharedPreferences.edit().putBoolean("auto_login", !checkBox.isChecked()).commit();
					break;
				case 1:
					mSharedPreferences.edit().putBoolean("auth_tsinghua_only", !checkBox.isChecked()).commit();
					break;
				default:
					break;
				}
				checkBox.setChecked(checkBox.isChecked()?false:true);
			}
		};
		setting_wifi_list.setOnItemClickListener(l2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is the up arrow enabled in onCreate; it closes the screen and reports the item
		// handled, while other items go to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:				
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}


	/**share**/
	private ShareDialog shareDialog;
	private void showdialogshare() {
		// Created once and reused, so onNewIntent reaches the dialog that started a share.
		if(shareDialog == null){
			shareDialog = ShareDialog.initialShare(this);
		}
		// Message, title and link are set again on every call, and the icon bitmap is decoded from
		// resources each time.
		shareDialog.setShareMsg("Hi!\u6211\u6b63\u5728\u4f7f\u7528TelnoVik\u3002\u4e00\u6b3e\u5305\u62ec\u4e86WiFi\u8ba4\u8bc1\u3001\u6559\u5ba4\u63a8\u8350\u3001\u6211\u7684\u4f4d\u7f6e\u7b49\u591a\u4e2a\u6a21\u5757\u7684\u6781\u5177\u6821\u56ed\u7279\u8272\u7684\u79fb\u52a8\u5e94\u7528\u5e73\u53f0\uff0c\u540c\u65f6\u652f\u6301Android\u548cIOS\u3002\u5feb\u53bbTelnoVik\u5b98\u65b9\u7f51\u7ad9\u4e0b\u8f7d\u4f7f\u7528\u5427\uff08\u6821\u5185\u8bbf\u95ee\u7f51\u7ad9\uff0c\u4e0b\u8f7d\u5e94\u7528\u514d\u6d41\u91cf\uff09",
				null,"TelnoVik", "\u6e05\u534e\u4eba\u7684\u79fb\u52a8\u5e73\u53f0\uff0c\u6211\u4eec\u81ea\u5df1\u7684\u6821\u56ed\u751f\u6d3b\u65b9\u5f0f", "http://portal.example/", BitmapFactory.decodeResource(this.getResources(), R.drawable.icon1),null);
		shareDialog.show();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null && intent.getExtras() != null && shareDialog != null){
			// Intents without extras, or arriving before showdialogshare() has created the
			// dialog, are ignored.
			if (intent.getExtras().get("_weibo_appKey")!=null) {
				// Extras containing "_weibo_appKey" go to the getWeibo() handler; an intent with
				// any other extras goes to the getWeChat() handler.
				shareDialog.getWeibo().onNewIntent(intent);
			}else{
				shareDialog.getWeChat().onNewIntent(intent);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added here; the result comes straight from the superclass.
		return super.onCreateOptionsMenu(menu);
	}


	//set up data
	class mSimpleAdapter extends BaseAdapter{
		List<Map<String,Object>> mData;
		Context mContext;
		int count;
		LayoutInflater mInflater;
		public mSimpleAdapter(Context context,List<Map<String,Object>> detailList)
		{
			mContext=context;
			mData = detailList;
			mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return mData.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position as a boxed Integer, not the row map; row data has to be read
			// from mData by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			// A new row is inflated only when there is no view to reuse; its holder is stored as
			// the tag so the child lookups happen once per row view.
			if(convertView==null)
			{
				convertView=(View)mInflater.inflate(R.layout.mainsettinglist, null);
				if(convertView==null)
				{
					System.out.print("s");
					finish();
				}
				holder=new ViewHolder();
				holder.itemName=(TextView)convertView.findViewById(R.id.itemname);
				holder.itemFlag=(ImageView)convertView.findViewById(R.id.itemflag);
				convertView.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)convertView.getTag();
			}
			// Only the "First" text is bound; the row's image view is left as the layout defines
			// it.
			holder.itemName.setText(mData.get(position).get("First").toString());
			return convertView;
		} 
	}

	//set up data
	class mSimpleAdapter2 extends BaseAdapter{
		List<Map<String,Object>> mData;
		Context mContext;
		int count;
		LayoutInflater mInflater;
		public mSimpleAdapter2(Context context,List<Map<String,Object>> detailList)
		{
			mContext=context;
			mData = detailList;
			mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return mData.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Inflates a fresh row on every call and ignores convertView, so each bound row gets a
			// new checkbox with no listener left over from another position.
			convertView=(View)mInflater.inflate(R.layout.mainsetting_listitem_checkbox, null);
			if(convertView==null)
			{
				System.out.print("s");
				finish();
			}
			holder2=new ViewHolder2();
			holder2.itemName=(TextView)convertView.findViewById(R.id.itemname);
			holder2.checkBox=(CheckBox)convertView.findViewById(R.id.itemflag);
			convertView.setTag(holder2);
			holder2.itemName.setText(mData.get(position).get("First").toString());
			// Each flag defaults to true when nothing is stored, so both boxes show checked on
			// first launch. The checked state is set before the listener is attached, so loading a
			// row does not commit a value.
			switch(position)
			{
			case 0:if(mSharedPreferences.getBoolean("auto_login", true)){
				holder2.checkBox.setChecked(true);
			}else{
				holder2.checkBox.setChecked(false);
			}
			holder2.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mSharedPreferences.edit().putBoolean("auto_login", isChecked).commit();
				}});
			break;
			case 1:if(mSharedPreferences.getBoolean("auth_tsinghua_only", true)){
				holder2.checkBox.setChecked(true);
			}else{
				holder2.checkBox.setChecked(false);
			}
			holder2.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mSharedPreferences.edit().putBoolean("auth_tsinghua_only", isChecked).commit();
				}});
			break;
			default:break;
			}
			return convertView;
		} 
	}

	/**
	 * Caches the child views of a recycled navigation row so getView skips findViewById on reuse.
	 */
	class ViewHolder
	{
		TextView itemName;
		ImageView itemFlag;
	}

	/**
	 * Child views of a checkbox row; attached as the tag, though mSimpleAdapter2 builds a new
	 * holder for every row it binds.
	 */
	class ViewHolder2
	{
		TextView itemName;
		CheckBox checkBox;
	}
}
