/*
 * Shows live TV channels in swipeable tabs, with one tab for each section of a JSON list fetched
 * from the platform server. onCreate builds the request URL, adding a hashed-username token when
 * one is stored, starts loadData and styles the tab strip. The fetch runs through RetrieveData,
 * whose callback first fills the parallel lists mTitle, mDatas and sortDatas and only afterwards
 * creates the pager adapter, because the adapter sizes itself from mTitle. The overflow menu opens
 * a small popup that switches sortFlag between server order and play-count order and pushes the
 * matching list into every tab fragment; fragments can also pull their list through getData.
 */
package com.telnovik.iptv;

import com.telnovik.configuration.URLConfigClass;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.configuration.DeviceDetection;
import com.telnovik.bus.CallbackOfNetworkOperation;
import com.telnovik.main.R;
import com.telnovik.wifiauth.WifiAuthFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Iptv_MainActivity extends FragmentActivity {
	
	/**
	 * Base URL of the channel list request; onCreate may append a token query parameter, so the
	 * URL must be complete before loadData runs.
	 */
	String programList = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/getIptvList/";
	
	ViewPager mViewPager;
	PagerSlidingTabStrip mPagerSlidingTabStrip;
	MyPagerAdapter pagerAdapter;
	/**
	 * mTitle, mDatas and sortDatas are parallel: index i of each belongs to the same section and
	 * tab, and the pager adapter's page count is mTitle's size.
	 */
	List<String> mTitle;
	List<List<Iptv_TvListModel>> mDatas;
	/**
	 * Holds the same sections as mDatas, but each list is a copy ordered by descending play count.
	 */
	List<List<Iptv_TvListModel>> sortDatas;
	DrawerLayout mDrawerLayout;
	ListView leftMenu;
	private ViewHolder holder;
	/**
	 * Chooses which of the two list sets the tabs show: false for server order, true for
	 * play-count order.
	 */
	private boolean sortFlag = false;
	private Dialog popupDialog;
	private Handler mHandler;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// change theme
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			setTheme(R.style.GreenThemeSamsung);
		else
			setTheme(R.style.GreenTheme);

        // set up ActionBar
        setContentView(R.layout.iptv_activity_main);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setIcon(R.drawable.icon_iptv_small);
            actionBar.setTitle("清华直播");
        }

		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);		
		
		mTitle = new ArrayList<String>();
		mDatas = new ArrayList<List<Iptv_TvListModel>>();
		sortDatas = new ArrayList<List<Iptv_TvListModel>>();
		
		mHandler = new Handler();
		
		// The username comes from the wifi auth preferences; an empty value means no login, so a
		// toast is shown and the request is sent without a token.
		String username = getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE).getString("username", "");
		if (username.isEmpty()) {
			Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
		}
		else {
			// The token is getMD5Str of the username, appended as the token query parameter of the
			// list URL.
			String md5username = WifiAuthFragmentActivity.getMD5Str(username);
			programList += "?token=" + md5username;			
		}
		
		// loadData only starts the asynchronous fetch and the tabs appear later, when its callback
		// builds the adapter, so initTabsValue styles a strip that is still empty.
		loadData();
		
		initTabsValue();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button closes the activity.
            case android.R.id.home:
                finish();
                break;
			case R.id.iptv_general_more:
				// The more item toggles the popup: a visible dialog is dismissed, otherwise
				// showPop builds a fresh one.
				if(popupDialog != null)
				{
					if(!popupDialog.isShowing()){
						showPop();
					}else {
						popupDialog.dismiss();
					}
				}
				else
					showPop();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

	/**
	 * Builds a new dialog on every call with two sort choices and anchors it at the top right of
	 * the window, just under the action bar.
	 */
	private void showPop() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popWindow1 = inflater.inflate(R.layout.main_popup_dialog, null);

		ListView list = (ListView) popWindow1.findViewById(R.id.main_popup_listview);

		ArrayList<String> itemList = new ArrayList<String>();
		// List positions matter: onItemClick maps position 0 to play-count order and position 1 to
		// server order.
		itemList.add("热度排序");//0
		itemList.add("默认排序");//1
		
		mSimpleAdapter mAdapter = new mSimpleAdapter(this, itemList);
		list.setAdapter(mAdapter);
		
		AdapterView.OnItemClickListener click = new  AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					//热度排列
					sortFlag = true;
					break;
				case 1:
					//默认排列
					sortFlag = false;
					break;

				default:
					break;
				}
				
				// Pushes the chosen list into each page fragment right away, using the same index
				// in sortDatas or mDatas; the pagerAdapter null check skips this when the data has
				// not loaded yet.
				for(int i=0; pagerAdapter != null && i<pagerAdapter.getCount(); i++)
				{
					Iptv_SuperAwesomeCardFragment fragment = pagerAdapter.getItem(i);
					if(fragment != null)
					{
						fragment.setDatas(sortFlag ? sortDatas.get(i) : mDatas.get(i));
					}
				}
				
				popupDialog.dismiss();									
			}
		};

		list.setOnItemClickListener(click);
		popupDialog = new Dialog(Iptv_MainActivity.this);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Color -1 is opaque white in ARGB, and clearing the dim flag keeps the activity fully
		// visible behind the popup.
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(-1));
		popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		popupDialog.setContentView(popWindow1);
		popupDialog.setCanceledOnTouchOutside(true);
		
		TypedValue tv = new TypedValue();
		ActionBar maActionBar = getActionBar();
		int actionBarHeight = maActionBar.getHeight();
		
		// When the theme's actionBarSize resolves, it replaces the measured bar height and is
		// converted from its dimension unit to pixels for this display.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		
		WindowManager.LayoutParams wmlp = popupDialog.getWindow()
				.getAttributes();
		// With right gravity, x counts from the right edge, so x += 12 moves the popup 12 pixels
		// in from the right; the y offset places it below the action bar.
		wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
		wmlp.x += 12;
		wmlp.y += actionBarHeight;
		
		popupDialog.getWindow().setAttributes(wmlp);
		popupDialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.iptv_general_more, menu);
		return true;
	}
	
	/**
	 * RetrieveData calls parseJSON on its worker thread and execute later on the UI thread, so the
	 * lists are filled before the adapter reads them.
	 */
	private void loadData() {
		new RetrieveData(this).httpGet(programList,
				new CallbackOfNetworkOperation() {
			@Override
			public void parseJSON(String json, Context context) {
				try {
					// Expected shape: an object with secList, where each section has name, id and
					// a channelList whose channels carry id, name, count, img, url, sid and
					// favorite strings. A missing key throws JSONException, which ends parsing and
					// keeps only the sections already added.
					JSONObject tempJson = new JSONObject(json);
					JSONArray secList = tempJson.getJSONArray("secList");

					mTitle.clear();
					
					for (int j=0; j<secList.length(); j++){ //数组
						JSONObject sec = secList.getJSONObject(j);
						String secName = sec.getString("name");
						
						JSONArray jsonArray = sec.getJSONArray("channelList");
						List<Iptv_TvListModel> data = new ArrayList<Iptv_TvListModel>();
						
						for (int i=0; i<jsonArray.length(); i++){ //数组
							JSONObject channel = jsonArray.getJSONObject(i);
							Iptv_TvListModel model = new Iptv_TvListModel();
							model.cid = channel.getString("id");
							model.tvName = channel.getString("name");
							model.playCount = channel.getString("count");
							model.tvPicUrl = channel.getString("img");
							model.tvPlayUrl = channel.getString("url");
                            model.sid = channel.getString("sid");
							// Each channel also records the id of the section it came from.
							model.sec_id = sec.getString("id");
                            model.favorite = channel.getString("favorite");
							data.add(model);
						}
						// Title, data and sorted copy are added together so that the three lists
						// keep matching indexes.
						mTitle.add(secName);
						mDatas.add(data);
						// copy of the section sorted by play count
						List<Iptv_TvListModel> sortData = new ArrayList<Iptv_TvListModel>();
						sortData.addAll(data);
						// Sorting a copy keeps mDatas in server order, while sortDatas holds the
						// same model objects ordered by play count.
						Collections.sort(sortData, new SortByPlayCount());
						sortDatas.add(sortData);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void execute() {
				// The adapter creates one fragment per entry in mTitle when it is constructed, so
				// it must be made after parseJSON has filled the titles.
				pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
				mViewPager.setAdapter(pagerAdapter);
				// Opens on the second tab; with a single section, ViewPager clamps this to the
				// only page.
				mViewPager.setCurrentItem(1);
				mPagerSlidingTabStrip.setViewPager(mViewPager);
			}

			@Override
			public void onNetworkFailure() {
				
			}

			@Override
			public Bundle getExtra() {
				return null;
			}
		});
	}
	
	/**
	 * Returns the list a tab should show under the current sort mode, or null when position is
	 * past the loaded sections, for example before the fetch has filled the lists.
	 */
	public List<Iptv_TvListModel> getData(int position) {
		if(!sortFlag)	//默认排列
		{
			if(position < mDatas.size())
				return mDatas.get(position);
			else
				return null;
		}
		else
		{
			if(position < mDatas.size())
				return sortDatas.get(position);
			else
				return null;			
		}
	}

	/**
	 * Creates one fragment per section up front and returns those same instances from getItem, so
	 * showPop can reach them to replace their data.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		
		private List<Iptv_SuperAwesomeCardFragment> mFragments;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			init();
		}

		/**
		 * getCount reads mTitle, so the fragment count matches the sections present when the
		 * adapter is built; sections added later get no fragment.
		 */
		private void init() {
			mFragments = new ArrayList<Iptv_SuperAwesomeCardFragment>();
			for (int i = 0; i < getCount(); i++)
				mFragments.add(Iptv_SuperAwesomeCardFragment.newInstance(i));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitle.get(position);
		}

		@Override
		public int getCount() {
			return mTitle.size();
		}

		@Override
		public Iptv_SuperAwesomeCardFragment getItem(int position) {
			return mFragments.get(position);
		}

	}

	/**
	 * Orders channels by numeric play count, highest first, because comparing o2 with o1 reverses
	 * the natural order. For counts "120" and "45" this puts 120 first, whereas a string
	 * comparison would put "45" first.
	 */
	class SortByPlayCount implements Comparator<Iptv_TvListModel> {  
		  
        @Override  
        public int compare(Iptv_TvListModel o1, Iptv_TvListModel o2) {  
            return Integer.valueOf(o2.playCount).  
            		compareTo(Integer.valueOf(o1.playCount));
        }  
	} 
	
	/**
	 * Uses the same purple for the indicator and the selected text, and 3 dp converted to pixels
	 * for both the underline and indicator heights.
	 */
	private void initTabsValue() {
		// Set Tab Indicator Color
		mPagerSlidingTabStrip.setIndicatorColor(Color.parseColor("#9013FE"));
		// Set Tab Divider Color
		mPagerSlidingTabStrip.setDividerColor(Color.TRANSPARENT);
		// Set Tab Background Color
		mPagerSlidingTabStrip.setBackgroundColor(Color.TRANSPARENT);
		// Set Tab Underline Height (Bottom Border)
		mPagerSlidingTabStrip.setUnderlineHeight((int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
						.getDisplayMetrics()));
		mPagerSlidingTabStrip.setIndicatorHeight((int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
						.getDisplayMetrics()));

		mPagerSlidingTabStrip.setSelectedTextColor(Color.parseColor("#9013FE"));
		mPagerSlidingTabStrip.setTextColor(Color.BLACK);
	}
	
	/**
	 * Adapter for the popup's string list; getItem returns the position itself rather than the
	 * string, and rows reuse recycled views through a tagged ViewHolder.
	 */
	class mSimpleAdapter extends BaseAdapter {
		Context mContext;
		int count;
		List<String> mData;
		LayoutInflater mInflater;

		public mSimpleAdapter(Context context, List<String> detailList) {
			mContext = context;
			mData = detailList;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row is inflated only when there is no recycled view, otherwise its holder is read back
		 * from the tag. The holder lives in the activity field holder, which is overwritten on
		 * each call. The text is set every time because a reused row still shows its previous
		 * item.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main_popup_listitem,
						null);
				
				if(convertView == null)
					System.out.print("s");

				holder = new ViewHolder();

				holder.itemName = (TextView)convertView.findViewById(R.id.itemname);    

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemName.setText(mData.get(position).toString());

			return convertView;
		}
	}
	  
	// 弹出菜单列表项的视图
	class ViewHolder {
	    /**
	     * Caches the row's text view so findViewById runs once per inflated row.
	     */
	    TextView itemName;    
	}
	
}
