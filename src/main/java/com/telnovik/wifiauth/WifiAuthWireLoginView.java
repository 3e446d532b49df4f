/*
 * Shows a user's account figures as a four-row list under a progress gauge, filled from two
 * sources: the last accepted reply cached in private preferences, and a POST of the user's name
 * and password. setWifiData is the single parser. It turns a JSON reply into four strings in the
 * shared data list, which the inner adapter reads row by row against fixed labels. Both paths then
 * take the first value, the amount used, strip its unit, and pass the number and a GB flag to the
 * gauge before redrawing the list.
 */
package com.telnovik.wifiauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.main.R;
import com.obvevio.util.CallbackOfNetworkOperation;
import com.obvevio.util.CommonUtil;
import com.obvevio.util.RetrieveData;
import com.obvevio.view.WifiProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiAuthWireLoginView extends LinearLayout { 
    private static final String TAG = "WifiAuthWireLoginView";
    
    /**
     * Row count the adapter reports; data needs this many entries before the list draws, which
     * both branches of getDefaultData provide.
     */
    private static final int ITEM_NUM = 4;
    /**
     * Row labels, in the same order as the values setWifiData stores: position 0 pairs with the
     * amount used, position 3 with the wallet.
     */
    private static final int[] ITEM_LEFT_TEXT = {R.string.user_info_list_text0,
    		R.string.user_info_list_text1, R.string.user_info_list_text2,
    		R.string.user_info_list_text3};
    
    private RetrieveData dataHelper;
    private TextView triTop;
    private WifiProgressView wifiProgress;
    private ListView wifiDataList;
    private WifiDataAdapter adapter;
    /**
     * Shared by setWifiData, the network callback and the adapter; only assigned once here and
     * then changed in place, so the adapter keeps reading the same list.
     */
    private List <String> data;
    private SharedPreferences sharedPref = null;
    
    public WifiAuthWireLoginView(Context context) {
        this(context, null);
    }
    
    public WifiAuthWireLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    private void initView(Context context) {
        // Inflating into this view with attach set to true is what lets the findViewById calls
        // below find the child widgets.
        LayoutInflater.from(context).inflate(R.layout.wifiauth_login, this, true);
        dataHelper = new RetrieveData(context);
        triTop = (TextView) findViewById(R.id.tri_top);
        wifiProgress = (WifiProgressView) findViewById(R.id.wifi_progress);
        wifiDataList = (ListView) findViewById(R.id.wifi_data_list);
        sharedPref = context.getSharedPreferences(
				"wifi_auth_login_data", Context.MODE_PRIVATE);
        // The adapter and data must exist before getDefaultData runs, since it fills data and
        // notifies the adapter; the list gets the adapter only afterwards.
        adapter = new WifiDataAdapter(context);
        data = new ArrayList<String>();
        try {
			getDefaultData();
        } catch (Exception e) {
			e.printStackTrace();
		}
        wifiDataList.setAdapter(adapter);
    }
    
    /**
     * Shows the user name at once, then posts the credentials; a reply that setWifiData accepts is
     * also saved under login_data, which getDefaultData reads when the next view is constructed.
     */
    public void refreshWifiData(String user, String password) {
    	triTop.setText(user);
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("username", user);
    	params.put("password", password);
    	dataHelper.initPostTast(CommonUtil.WIFI_CURRENT_INFO, params, new CallbackOfNetworkOperation() {

            @Override
            public void parseJSON(Context context, String JSONString) throws JSONException {
            	Log.i(TAG, JSONString);
            	if (setWifiData(JSONString)) {
            		// update SharedPreferences
					SharedPreferences.Editor edit = sharedPref.edit();
					edit.putString("login_data", JSONString);
					edit.commit();
            	} else {
            		// reported through onNetworkFailure with the reply, as the callback asks
            		throw new JSONException(JSONString);
            	}
            }

            @Override
            public void onNetworkFailure(String failureContent) {
            	if (failureContent != null) {
            		Toast.makeText(getContext(), failureContent, Toast.LENGTH_SHORT).show();
            	}
            }

            @Override
            public void execute(String content) {
            	if (this == null || getContext() == null) {
            		return;
            	}
            	if (data.size() > 0) {
            		// set text and refresh view
        			String amount = data.get(0);
        			// Takes the last two characters as the unit, so "12.5 GB" selects GB; a string
        			// shorter than two characters selects no GB.
        			boolean useGB = amount.regionMatches(true, amount.length() - 2, "Gb", 0, 2);
        			float value = 0.0f;
        			if ((!amount.equalsIgnoreCase("0 Byte")) &&
							(!amount.equalsIgnoreCase("0 Bytes"))) {
        				// Drops the last three characters, a space and a two-letter unit: "12.5
        				// GB" (length 7) gives "12.5" with GB set, and "800 MB" gives "800" with
        				// GB off. Math.max keeps the end index at least 1, and any substring or
        				// parse failure leaves value at 0.
        				try {
        					value = Float.parseFloat(
        							amount.substring(0, Math.max(1, amount.length() - 3)));
        				} catch (Exception e) {
        					
        				}
					}
					wifiProgress.setProgressValue(value, useGB);
        			adapter.notifyDataSetChanged();
            	} else {
            		// Parse response failed
            		Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
            	}
            }

			@Override
			public Bundle getExtra() {
				return null;
			}
        });
    }
    
    /**
     * Kept on each inflated row through setTag, so a recycled row reuses its two TextViews without
     * another lookup.
     */
    static class ViewHolder {  
        public TextView leftText;  
        public TextView rightText;  
    }
    
    /**
     * Replaces data with exactly four values in adapter order; if any key is missing, data is
     * left as it was and false is returned.
     */
    private boolean setWifiData(String jsonString) {
    	// A null or empty string returns false without touching data.
    	if (!TextUtils.isEmpty(jsonString)) {
    		try {
    			JSONObject jo = new JSONObject(jsonString);
    			List <String> values = new ArrayList<String>();
    			values.add(jo.getString("total_ipv4_flow")); // the amount of total use
    			values.add(jo.getString("group")); // Group name
    			values.add(jo.getString("next_group")); // Group to future use
    			values.add(jo.getString("wallet")); // Remain RMB
    			data.clear();
    			data.addAll(values);
    			
    			return true;
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }
    
    /**
     * Runs once from initView. A cached reply goes through the same unit stripping as execute; an
     * empty or rejected cache instead fills data with four empty strings, so each row has a value
     * to show.
     */
    private void getDefaultData() {
    	if (setWifiData(sharedPref.getString("login_data", ""))) {    		
    		// set text and refresh view
			String amount = data.get(0);
			// Same unit test as execute: a value ending in gb, in any case, sets the GB flag.
			boolean useGB = amount.regionMatches(true, amount.length() - 2, "Gb", 0, 2);
			float value = 0.0f;
			if ((!amount.equalsIgnoreCase("0 Byte")) &&
					(!amount.equalsIgnoreCase("0 Bytes"))) {
				try {
					value = Float.parseFloat(
							amount.substring(0, Math.max(1, amount.length() - 3)));
				} catch (Exception e) {
					
				}
			}
			wifiProgress.setProgressValue(value, useGB);
			adapter.notifyDataSetChanged();
    	} else {
            // Default data in form
            for (int i = 0; i < ITEM_NUM; i++) {
            	data.add("");
            }
		}
    }
    
    /**
     * Reports ITEM_NUM rows whatever data holds, so getItem and getView depend on data having at
     * least four entries.
     */
    public class WifiDataAdapter extends BaseAdapter{
        private LayoutInflater mInflater = null;
        
        private WifiDataAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            //How many items are in the data set represented by this Adapter.
            return ITEM_NUM;
        }
        @Override
        public Object getItem(int position) {
            //Get the data item associated with the specified position in the data set.
            return data.get(position);
        }
        @Override
        public long getItemId(int position) {
            //Get the row id associated with the specified position in the list.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //Get a View that displays the data at the specified position in the data set.
            ViewHolder holder = null;
            // Only a new row is inflated and looked up; a recycled one already carries its holder
            // in the tag.
            if(convertView == null){
                holder=new ViewHolder();  
                convertView = mInflater.inflate(R.layout.lr_text_item, parent, false);  
                holder.leftText = (TextView)convertView.findViewById(R.id.leftText);  
                holder.rightText = (TextView)convertView.findViewById(R.id.rightText);  
                convertView.setTag(holder);  
           }else {  
                holder = (ViewHolder)convertView.getTag();  
           }
            //Bind the data efficiently with the holder.
            holder.leftText.setText(getResources().getString(ITEM_LEFT_TEXT[position]));
            holder.rightText.setText(data.get(position));
            return convertView;
        }
    }
}
