/*
 * Shows the two highest percentages with their location labels, plus a list of named entries with
 * durations, from a JSON reply holding a ranks array and a buildings array. initView first draws
 * the cached copy of the last successful reply from the activity's preferences. OnFragmentSelect
 * then posts the username, URL-encoded token, Wi-Fi MAC, a year-month string and type 0. On a
 * success ret, the callback redraws the views and caches the reply text, so both paths parse the
 * same shape of JSON with the same top-two scan.
 */
package com.telnovik.wifiauth.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.main.R;
import com.obvevio.util.CallbackOfNetworkOperation;
import com.obvevio.util.CommonUtil;
import com.obvevio.util.RetrieveData;
import com.obvevio.view.ListAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiLifeFragment extends BaseFragment {
	private static final String TAG = WifiLifeFragment.class.getSimpleName();

	/**
	 * Rank positions index this array, so a reply's ranks array has to fit within these eight
	 * labels.
	 */
	private static final int[] LOCATIONS = {
		R.string.life_location0, R.string.life_location1, R.string.life_location2,
		R.string.life_location3, R.string.life_location4, R.string.life_location5,
		R.string.life_location6, R.string.life_location7
	};
	
	private RetrieveData dataHelper;
	private TextView bigTop;
	private TextView bigBottom;
	private TextView smallTop;
	private TextView smallBottom;
	private ListView list;
	private LifeAdapter adapter;
	/**
	 * Rows for LifeAdapter, each a map with leftText and rightText; both parsers clear and refill
	 * it in place, so the adapter keeps its reference.
	 */
	private List<Map<String, Object>> data;
	
	@Override
	protected int getResourceId() {
		return R.layout.wifiauth_life;
	}

	@Override
	protected void initView(View parent) {
		dataHelper = new RetrieveData(getActivity());
		data = new ArrayList<Map<String,Object>>();
		
		bigTop = (TextView) parent.findViewById(R.id.big_top);
		bigBottom = (TextView) parent.findViewById(R.id.big_bottom);
		smallTop = (TextView) parent.findViewById(R.id.small_top);
		smallBottom = (TextView) parent.findViewById(R.id.small_bottom);
		list = (ListView) parent.findViewById(R.id.list);
		adapter = new LifeAdapter(getActivity(), data);
		list.setAdapter(adapter);
		
		// Draws the cached reply at once, so the views show something before OnFragmentSelect
		// requests fresh data.
		getDefaultData();
	}

	@Override
	public void OnFragmentSelect() {
		refreshLifeData();		
	}
	
	private void refreshLifeData() {
		Map<String, Object> params = new HashMap<String, Object>();
		if(getActivity()==null){
		    return;
		}
		SharedPreferences preferences = 
	    		getActivity().getSharedPreferences("client_preferences",Context.MODE_PRIVATE);
	    // The token comes from a separate client_preferences file and is URL-encoded before
	    // posting; if encoding throws, the raw token is sent.
	    String token = preferences.getString("TOKEN", "");
	    try {
			token = URLEncoder.encode(token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        params.put("username", getFragmentActivity().getSharedPref().getString("username", ""));
        params.put("token", token);
		WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		if(wifiInfo != null){
			params.put("mac", wifiInfo.getMacAddress());
		}
		Time time = new Time();
		time.setToNow();
		int month = time.month+1;
		String date = null;
		// Builds the year followed by a two-digit month, naming the previous month on the first of
		// a month. On the 1st of March it ends in 02; on the 1st of January it is the previous
		// year followed by 12; on the 15th of March it ends in 03. Adding the char '0' to a String
		// concatenates, which pads months below 10.
		if (time.monthDay == 1 && (month != 1)) {
			date = new StringBuilder(String.valueOf(time.year))
					.append(month - 1 < 10 ? '0'+Integer.toString(month-1) : Integer.toString(month-1)).toString();
		} else if (time.monthDay == 1 && time.month == 0) {
			date = new StringBuilder(String.valueOf(time.year-1))
					.append("12").toString();
		} else {
			date = new StringBuilder(String.valueOf(time.year))
					.append(month < 10 ? '0'+Integer.toString(month) : Integer.toString(month)).toString();
		}
		params.put("date", date);
    	params.put("type", "0");
    	
		dataHelper.initPostTast(CommonUtil.WIFI_LIFE_URL, params, new CallbackOfNetworkOperation() {

			// Per-request state that parseJSON writes and execute reads; because ret starts empty,
			// execute shows the failure toast if parseJSON never set it.
			double rank1 = 0.0;
			int rank1Pos = 0;
			String ret = "";
			double rank2 = 0.0;
			int rank2Pos = 0;

			@Override
			public void parseJSON(Context context, String JSONString) throws JSONException {
				Log.i(TAG, JSONString);
				
				JSONObject jo = new JSONObject(JSONString);
				
				ret = jo.getString("ret");
				
				JSONArray jaRank = jo.getJSONArray("ranks");
				// Keeps the top two values in one pass. With ranks 0.2, 0.5, 0.3: 0.2 takes first
				// place, 0.5 pushes it to second, then 0.3 beats 0.2 for second, giving 0.5 at
				// position 1 and 0.3 at position 2. The >= gives a tie for first to the later
				// index, and the earlier one moves to second.
				for (int i = 0; i < jaRank.length(); i++) {
					double n = Double.parseDouble(jaRank.getString(i));
					if (n >= rank1) {
						rank2 = rank1;
						rank2Pos = rank1Pos;
						rank1 = n;
						rank1Pos = i;
					} else if (n < rank1 && n > rank2) {
						rank2 = n;
						rank2Pos = i;
					}
				}
				
				JSONArray jaData = jo.getJSONArray("buildings");
				data.clear();
				// Each building entry is a two-element array: a name and a count of seconds, which
				// secondToString formats.
				for (int i = 0; i < jaData.length(); i++) {
					JSONArray ja = jaData.getJSONArray(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("leftText", ja.getString(0));
					map.put("rightText", secondToString(ja.getDouble(1)));
					data.add(map);
				}
				
			}

			@Override
			public void onNetworkFailure(String failureContent) {
				
			}

			@Override
			public void execute(String content) {
                // UI刷新之前检查Activity是否存在
                if(getActivity()==null){
                    return;
                }
	            // Any ret other than success, ignoring case, shows the life_toast message and
	            // leaves the views and cache unchanged.
	            if (!ret.equalsIgnoreCase("success")) {
	    			Toast.makeText(getActivity(),
							getResourceString(R.string.life_toast), Toast.LENGTH_SHORT).show();
				} else {
					// Ranks are read as fractions and truncated, so 0.567 shows as 56%.
					bigTop.setText(new StringBuilder(String.valueOf((int)(rank1 * 100))).append("%").toString());
					bigBottom.setText(getResourceString(LOCATIONS[rank1Pos]));
					smallTop.setText(new StringBuilder(String.valueOf((int)(rank2 * 100))).append("%").toString());
					smallBottom.setText(getResourceString(LOCATIONS[rank2Pos]));
					adapter.notifyDataSetChanged();
					
					// update cache data
					getFragmentActivity().getSharedPref().edit().
						putString("wifi_auth_life_cache", content).commit();
				}
			}

			@Override
			public Bundle getExtra() {
				return null;
			}
		});
	}
	
	/**
	 * Repeats parseJSON's parsing on the cached reply, without the ret check. An empty cache draws
	 * nothing. If the JSON fails midway, whatever was read is still shown, with unread ranks left
	 * at 0 and position 0.
	 */
	private void getDefaultData() {
		String cache = getFragmentActivity().getSharedPref().
				getString("wifi_auth_life_cache", "");
		if (!TextUtils.isEmpty(cache)) {
			double rank1 = 0.0;
			double rank2 = 0.0;
			int rank1Pos = 0;
			int rank2Pos = 0;
			
			try {
				JSONObject jo = new JSONObject(cache);
				JSONArray jaRank = jo.getJSONArray("ranks");
				for (int i = 0; i < jaRank.length(); i++) {
					double n = Double.parseDouble(jaRank.getString(i));
					if (n >= rank1) {
						rank2 = rank1;
						rank2Pos = rank1Pos;
						rank1 = n;
						rank1Pos = i;
					} else if (n < rank1 && n > rank2) {
						rank2 = n;
						rank2Pos = i;
					}
				}
				
				JSONArray jaData = jo.getJSONArray("buildings");
				data.clear();
				for (int i = 0; i < jaData.length(); i++) {
					JSONArray ja = jaData.getJSONArray(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("leftText", ja.getString(0));
					map.put("rightText", secondToString(ja.getDouble(1)));
					data.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			bigTop.setText(new StringBuilder(String.valueOf((int)(rank1 * 100))).append("%").toString());
			bigBottom.setText(LOCATIONS[rank1Pos]);
			smallTop.setText(new StringBuilder(String.valueOf((int)(rank2 * 100))).append("%").toString());
			smallBottom.setText(LOCATIONS[rank2Pos]);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Picks a unit by size: 45 gives "45.0" plus the seconds label, 90 gives "1.50" plus minutes,
	 * and 7200 gives "2.00" plus hours. Only values of 60 and above are formatted with two
	 * decimals, using the default locale.
	 */
	@SuppressLint("DefaultLocale")
	private String secondToString(double second) {
		if (second < 60) {
			return new StringBuilder(String.valueOf(second)).
					append(getResourceString(R.string.life_second)).toString();
		} else if (second < 3600) {
			return String.format("%.2f" + getResourceString(R.string.life_minute), second / 60);
		} else {
			return String.format("%.2f" + getResourceString(R.string.life_hour), second / 3600);
		}
	}
	
	/**
	 * Fills the three hooks LifeAdapter overrides: a new LifeHolder, a freshly inflated
	 * lr_text_item row with its two TextViews captured, and binding leftText and rightText from
	 * the map at a position.
	 */
	class LifeAdapter extends ListAdapter {

		public LifeAdapter(Context context, List<Map<String, Object>> data) {
			super(context, data);
		}

		class LifeHolder extends ViewHolder {
			TextView leftText;
			TextView rightText;
		}
		
		@Override
		protected ViewHolder initViewHolder() {
			return new LifeHolder();
		}

		@Override
		protected View initConverView(ViewHolder holder, ViewGroup parent) {
			LifeHolder mHolder = (LifeHolder) holder;
			View view = mInflater.inflate(R.layout.lr_text_item, parent, false);
			mHolder.leftText = (TextView) view.findViewById(R.id.leftText);
			mHolder.rightText = (TextView) view.findViewById(R.id.rightText);
			return view;
		}

		@Override
		protected void initHolderView(ViewHolder holder, int position) {
			LifeHolder mHolder = (LifeHolder) holder;
			mHolder.leftText.setText((String) data.get(position).get("leftText"));
			mHolder.rightText.setText((String) data.get(position).get("rightText"));
		}
		
	}
	
}
