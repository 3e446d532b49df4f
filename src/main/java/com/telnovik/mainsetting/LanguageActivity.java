/*
 * Lets the user pick the app language from a list of radio-button rows and saves the choice under
 * "language" in the private "mainsetting" preferences. onCreate applies a theme, reads the stored
 * code (saving "zh" when none is stored), builds the row maps and attaches the adapter. A row
 * click or a radio click calls setlanguage, which stores the code, sets a "language_changed" flag
 * and brings MainActivity forward. The adapter reads the activity's dataArrayList and
 * languageString directly to fill rows and decide which radio is checked, so both must be set
 * before the adapter is attached.
 */
package com.telnovik.mainsetting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.MainActivity;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageActivity extends SherlockFragmentActivity{

	/**
	 * Shared by every getView call, so it only ever points at the row most recently bound.
	 */
	private ViewHolder holder;
	ArrayList<Map<String, Object>> dataArrayList;
	/**
	 * Language code read when the screen is created; getView compares each row's "code" with it to
	 * check one radio.
	 */
	String languageString;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so views created afterwards use it.
		if(DeviceDetection.IS_DEVICE_SAMSUNG){
			setTheme(R.style.GreenThemeSamsung);
		}
		else{
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_language_list);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
		    actionBar.setDisplayHomeAsUpEnabled(true); //返回上一个界面的图标显示为"<--"
		    actionBar.setDisplayShowTitleEnabled(true); //显示标题
		    actionBar.setIcon(R.drawable.ic_action_settings);
		    actionBar.setTitle("设置语言");
		}
		
		SharedPreferences mSharedPreferences = getSharedPreferences("mainsetting",Context.MODE_PRIVATE);
		languageString = mSharedPreferences.getString("language", "");
		// An empty result means nothing was saved yet, so "zh" is used and written back for later
		// reads.
		if(languageString.equals("")){
			languageString = "zh";
			mSharedPreferences.edit().putString("language",languageString).commit();
		}
		
		// Each map holds a display "text" and a language "code"; list order fixes the positions,
		// with 0 as "zh" and 1 as "en", matching the click switches.
		dataArrayList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("text", "中文");
		map.put("code", "zh");
		dataArrayList.add(map);
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("text", "English");
		map1.put("code", "en");
		dataArrayList.add(map1);
		ListView lv = (ListView) findViewById(R.id.language_list);
		lv.setAdapter(new mSimpleAdapter(this, dataArrayList));
		//设置点击监听器
		AdapterView.OnItemClickListener listener1 = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {
				// Maps the clicked position to a code, for example tapping the second row
				// (position 1) calls setlanguage("en").
				switch(positon){
				case 0:
					setlanguage("zh");
					break;
				case 1:
					setlanguage("en");
					break;
				case 2:
					setlanguage("ko");
					break;
				case 3:
					setlanguage("ja");
					break;
				}
			}
		};
		
		lv.setOnItemClickListener(listener1);
		// Lets the radio button inside each row take focus and receive its own clicks.
		lv.setItemsCanFocus(true);
	}
	
	/**
	 * 响应每个菜单项(MenuItem)的点击事件
	 * 
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id is the up arrow enabled in onCreate, which just closes this screen.
		switch (item.getItemId()) {
		    case android.R.id.home:
			    finish();
			    return true;
		    default:
			    return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
	    RadioButton itemRadio;
	    TextView itemtext;
	}

	private void setlanguage( String language){
		SharedPreferences mSharedPreferences = getSharedPreferences("mainsetting",Context.MODE_PRIVATE);
		mSharedPreferences.edit().putString("language",language).commit();
		mSharedPreferences.edit().putBoolean("language_changed",true).commit();
		Intent intent = new Intent(LanguageActivity.this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the back stack, the activities above it,
        // including this one, are removed and it is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
    class mSimpleAdapter extends BaseAdapter 
    {   
    	Context mContext;
    	LayoutInflater mInflater;
    	List<Map<String, Object>> mData;
        public mSimpleAdapter(Context context, List<Map<String, Object>> data) 
        {   
           mContext = context;
           // Stores the same list reference, so getCount reflects dataArrayList.
           mData = data;
           mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        }
        
        int count; 
        public int getCount()
        {
        	return mData.size();
        }
        
        public Object getItem(int position)
        {
        	// Returns the position itself rather than the row's map.
        	return position;
        }
        
        public long getItemId(int position)
        {
        	return position;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent)
        {			
                // A null convertView means no recycled row is available, so one is inflated and
                // its holder stored as the tag; otherwise the stored holder is reused.
                if (convertView == null)
                {			
                        convertView = mInflater.inflate(R.layout.setting_language_listitem, null);
                        if(convertView == null){
                            System.out.print("s");
                        	finish();
                        }

                        holder = new ViewHolder();
                        holder.itemRadio = (RadioButton) convertView.findViewById(R.id.language_radio);
                        holder.itemtext= (TextView) convertView.findViewById(R.id.language_text); 
                        convertView.setTag(holder);
                }
                else
                {			
                        holder = (ViewHolder) convertView.getTag();
                }
                // The listener is replaced on every bind so a recycled row's radio acts for its
                // current position.
                holder.itemRadio.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                	    switch(position){
                	    case 0:
                		    setlanguage("zh");
                		    break;
                	    case 1:
                		    setlanguage("en");
                		    break;
                	    case 2:
                		    setlanguage("ko");
                		    break;
                	    case 3:
                		    setlanguage("ja");
                		    break;
                	    }
                	}
                });
                holder.itemtext.setText(dataArrayList.get(position).get("text").toString());
                // Both branches set the state because a recycled row may still be checked; with
                // "en" stored, row 1 is checked and row 0 is cleared.
                if(dataArrayList.get(position).get("code").equals(languageString)){
                	holder.itemRadio.setChecked(true);
                }
                else{
                	holder.itemRadio.setChecked(false);
                }
                return convertView;
        }
    }
}
