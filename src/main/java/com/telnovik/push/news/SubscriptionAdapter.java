/*
 * Builds the rows of the subscription checklist from preferences and shows each as a title with a
 * checkbox. Row type names come from a stored '*'-separated messagetype string when one is
 * present, otherwise from the push_subscribe_type resource array. Each row's state is the boolean
 * stored under its type name; a missing one defaults to false and is written back. The row list
 * and both state maps are static, shared by index with SubscribeActivity, and replaced each time
 * an adapter is constructed.
 */
package com.telnovik.push.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.push.logutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionAdapter extends BaseAdapter {
	public static final String TAG = SubscriptionAdapter.class.getSimpleName();
	public static List<Map<String, Object>> mData;
	/**
	 * Current checked state by row position; getView reads it, and the activity writes it on
	 * clicks and menu actions.
	 */
	public static Map<Integer, Boolean> isSelected;
	/**
	 * Snapshot of isSelected taken at load time, compared on exit to find changed rows.
	 */
	public static Map<Integer, Boolean> wasSelected;

	private LayoutInflater mInflater;
	private SharedPreferences mSharedPref = null;
	SharedPreferences.Editor sharedPrefEditor;
	private Context mContext;
	public SubscriptionAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mSharedPref = context.getSharedPreferences("SUBSCRIPTION", Context.MODE_PRIVATE);
		sharedPrefEditor = mSharedPref.edit();
		mContext = context;
		init();
		
	}

	private void init() {
		mData = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		String messagetype = mSharedPref.getString("messagetype", "");
		String[] defaultmsgtype = mContext.getResources().getStringArray(R.array.push_subscribe_type);
		
		// One-time flag: on first run every default type is stored as checked, then the flag is
		// set false so later loads keep the user's choices.
		if(mSharedPref.getBoolean("subscribe3.4.4", true)) {
			Log.i("subcription","0");
			for (int i = 0; i < defaultmsgtype.length; i++) {
				sharedPrefEditor.putBoolean(defaultmsgtype[i], true);
			}
			sharedPrefEditor.putBoolean("subscribe3.4.4", false);
			sharedPrefEditor.commit();
		}
		
		isSelected = new HashMap<Integer, Boolean>();
		wasSelected = new HashMap<Integer, Boolean>();
		
		if (!messagetype.equalsIgnoreCase("")) {
			Log.i("subcription","1");
			// Empty pieces, such as one before a leading '*' or between doubled separators, are
			// skipped, so a row's position is mData.size() rather than i; "*A**B" yields A at 0
			// and B at 1.
			String[] renewedmsgtype = messagetype.split("\\*");
			for (int i = 0; i < renewedmsgtype.length; i++) {
				if (!renewedmsgtype[i].equalsIgnoreCase("")) {
					map = new HashMap<String, Object>();
					map.put("messagetype", renewedmsgtype[i]);
					if (mSharedPref.contains(renewedmsgtype[i])) {
						map.put("checked", mSharedPref.getBoolean(renewedmsgtype[i], false));
						isSelected.put(mData.size(), Boolean.valueOf(mSharedPref.getBoolean(renewedmsgtype[i], false)));
					} else {
						map.put("checked", false);
						sharedPrefEditor.putBoolean(renewedmsgtype[i], false);
						sharedPrefEditor.commit();
						isSelected.put(mData.size(), Boolean.valueOf(false));}
					mData.add(map);
				}
			}
		} else { Log.i("subcription","2");
			for (int i = 0; i < defaultmsgtype.length; i++) {
				map = new HashMap<String, Object>();
				map.put("messagetype", defaultmsgtype[i]);
				if (mSharedPref.contains(defaultmsgtype[i])) {
					map.put("checked", mSharedPref.getBoolean(defaultmsgtype[i], false));
					isSelected.put(i, Boolean.valueOf(mSharedPref.getBoolean(defaultmsgtype[i], false)));
				} else {
					map.put("checked", false);
					sharedPrefEditor.putBoolean(defaultmsgtype[i], false);
					sharedPrefEditor.commit();
					isSelected.put(i, Boolean.valueOf(false)); 
				}
				mData.add(map);
			}
		}
		
		// Copies each state into a separate map, so later puts to isSelected leave the snapshot
		// unchanged.
		for (int i = 0; i < mData.size(); i++) {
			wasSelected.put(i, isSelected.get(i));
			Log.i(TAG,"wasSelected[i]" + String.valueOf(isSelected.get(Integer.valueOf(i))));
		}
		
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are reached through the static mData instead; no item object is returned here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled row view reuses the holder stored in its tag, which saves repeated view
		// lookups.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.push_list_subscription,
					null);

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.cBox = (CheckBox) convertView.findViewById(R.id.type);
            convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(mData.get(position).get("messagetype").toString());
		Log.e(TAG, "getView()");
		// Setting the checkbox from isSelected on every bind keeps a recycled view from showing
		// another row's state.
		holder.cBox.setChecked(isSelected.get(position));
		return convertView;
	}

	public final class ViewHolder {
		public TextView title;
		public CheckBox cBox;
	}

}
