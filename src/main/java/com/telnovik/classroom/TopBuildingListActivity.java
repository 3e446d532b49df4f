/*
 * Shows a ranked list of buildings with each one's classroom usage rate and estimated number of
 * people, and opens a detail screen for a tapped row. onCreate hands task1_cb to RetrieveData;
 * parseJSON turns the reply into a list and sets the static row count nItems, and execute builds
 * AccessoriesAdapter from that list. The adapter also fills buildingOrder and nUsers, which
 * onListItemClick reads by row position to choose the target activity and its extras. The overflow
 * menu item toggles a small popup Dialog whose single entry opens RenwenActivity. The static ctx
 * and act hold the current instance until it is destroyed.
 */
package com.telnovik.classroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.classroom.net.BuildingAttendenceModel;
import com.telnovik.classroom.net.CallbackOfNetworkOperation;
import com.telnovik.classroom.net.RetrieveData;
import com.telnovik.classroom.utils.Utils;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class name: TopBuildingListActivity.java
 * Package: com.telnovik.classroom
 * Function: Implements the display of the recommended building list
 */


public class TopBuildingListActivity extends SherlockListActivity {
	/**
	 * Bundle key under which mStarStates is saved and restored.
	 */
	private static final String STAR_STATES = "listviewtipsandtricks:star_states";
	/**
	 * Static, so its value is shared by every instance; parseJSON overwrites the default of 5, and
	 * the adapter sizes all its arrays from it.
	 */
	private static int nItems = 5; 
	private boolean[] mStarStates; 
	private String[] nUsers;
	/**
	 * Building ids in row order, written by the adapter and read on a row tap; its length caps how
	 * many rows parseJSON accepts.
	 */
	private int[] buildingOrder;
	private ViewHolder holder;
	public static Context ctx;
	public static Activity act;
	private AccessoriesAdapter mAdapter;
	
	 private CallbackOfNetworkOperation task1_cb = new CallbackOfNetworkOperation(){

			public void parseJSON(String s){
				try{
					// The list is created before parsing, so the catch block can read its size
					// even when the reply is not valid JSON.
					list = new ArrayList<BuildingAttendenceModel>();
					JSONObject jo = new JSONObject(s);

					// The count is clamped to 0 to buildingOrder.length: entry_num 12 with
					// capacity 10 gives 10 rows, and -3 gives 0.
					int entryNum = jo.getInt("entry_num");
					TopBuildingListActivity.nItems = Math.max(0, Math.min(entryNum, buildingOrder.length));
					
					for(int i=0;i<TopBuildingListActivity.nItems;i++){
						// Entries are keyed by the strings "1" to "n", so row i comes from key
						// i+1.
						JSONObject jj = jo.getJSONObject(Integer.toString(i+1));
						list.add(i, new BuildingAttendenceModel(jj));
					}				
				}catch (JSONException | IllegalArgumentException e) {
		            e.printStackTrace();
		            // Keeps only the entries parsed before the error: if key "3" is missing, two
		            // rows remain and nItems becomes 2, so the adapter never reads past the list.
		            TopBuildingListActivity.nItems = list.size();
		        } 
			}
			
			// Reads the list that parseJSON creates, so it expects parseJSON to have run first.
			public void execute() {
				mAdapter = new AccessoriesAdapter(list);

				setListAdapter(mAdapter);
    	    }
			
			// The dialog cannot be cancelled; its only button closes the activity.
			public void onNetworkFailure() {
				/* Show a dialog reporting the network operation failure */
		    	AlertDialog.Builder builder = new AlertDialog.Builder(TopBuildingListActivity.this);
		        builder.setMessage(getResources().getString(R.string.classroom_link_fail))
		        		.setCancelable(false)
		               .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   TopBuildingListActivity.this.finish();
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
			}

			public Bundle getExtra() {
				return null;
			}

			List<BuildingAttendenceModel> list;
			
			
		};
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean returnValue = true;
		
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
			
		// Tapping the item again dismisses a visible popup; otherwise showPop builds a new Dialog
		// and replaces the old one.
		case R.id.general_menu_more:
			if (popupDialog != null)
			{
				if (!popupDialog.isShowing())
				{
					showPop();
				}
				else
					popupDialog.dismiss();
			} else {
				showPop();
			}
			break;
			
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}		
		return returnValue;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getSupportMenuInflater();
         inflater.inflate(R.menu.general_menu_more, menu);
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		    }
		else {
			setTheme(R.style.GreenTheme);
		    }
		
		super.onCreate(savedInstanceState);
		
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			
			ab.setIcon(R.drawable.icon_classroom_small);
			ab.setTitle(getResources().getString(R.string.classroom_recommend));
		}
		
		// Star states come back from the saved bundle, or start all false with nItems entries.
		if (savedInstanceState != null) {
            mStarStates = savedInstanceState.getBooleanArray(STAR_STATES);
        } else {
            mStarStates = new boolean[nItems];
        }
		
		// buildingOrder must exist before the request starts, because parseJSON reads its length
		// to clamp the row count.
		int nItemsMax  = 10;
		buildingOrder = new int[nItemsMax];
		
		// Both statics are set before RetrieveData receives ctx.
		ctx = this;
		act = this;
		
		RetrieveData retrieve = new RetrieveData(ctx);
		retrieve.initTopListTask(task1_cb);
        
        
		ListView lv = getListView();
		
		lv.setBackgroundColor(Color.parseColor("#FFFFFF"));
		lv.setDivider(getResources().getDrawable(R.drawable.list_divider_holo_light));
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when they still point at this instance, so a newer instance's reference
        // survives.
        if (ctx == this) {
            ctx = null;
        }
        if (act == this) {
            act = null;
        }
    }   	      
	
	@Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(STAR_STATES, mStarStates);
    }
    
    /**
     * Holds parallel per-row arrays, each nItems long and filled once in the constructor; getCount
     * returns that length.
     */
    private class AccessoriesAdapter extends BaseAdapter {
        String[] building = new String[nItems];
        String[] detail1 = new String[nItems]; 
        String[] detail2 = new String[nItems];     
        String[] numbers = new String[nItems];
        
        public AccessoriesAdapter(List<BuildingAttendenceModel> list) {
        	String[] num = new String[nItems];
            String[] busyrate = new String[nItems];
            String[] users = new String[nItems];
            
        	for(int i = 0;i< nItems;i++){
        		num[i] = Integer.toString(i+1);        		
        		// Row i gets a display number i+1 with a dot, so row 0 shows "1.".
        		numbers[i] = new StringBuilder(String.valueOf(num[i])).append(".").toString();
        		building[i] = list.get(i).getName();
        		buildingOrder[i] = list.get(i).getID();
        		
        		busyrate[i] = list.get(i).getBusyrate();
        		// Each detail line is a string resource, a full-width colon and the value, such as
        		// the usage label followed by the busy rate.
        		detail1[i] = new StringBuilder(String.valueOf(getResources().getString(R.string.classroom_classroom_use))).append("：").append(busyrate[i]).toString();
        		int tempNum = list.get(i).getStudentNum();
        		users[i] = Integer.toString(tempNum);
        		detail2[i] = new StringBuilder(String.valueOf(getResources().getString(R.string.classroom_people_guess))).append("：").append(users[i]).toString();
        	}
        	// The people counts are handed to the activity so a tap can pass the tapped row's
        	// count on.
        	TopBuildingListActivity.this.nUsers = users;
        }

        public int getCount() {
            return building.length;
        }

        public String getItem(int position) {
            return building[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse the holder for the name view only; the number and detail views are
         * looked up again on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            AccessoriesViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.classroom_list, parent, false);
                holder = new AccessoriesViewHolder();
                holder.content = (TextView) convertView.findViewById(R.id.textView1);
                
                convertView.setTag(holder);
            } else {
                holder = (AccessoriesViewHolder) convertView.getTag();
            }
            
            holder.content.setText(building[position]);
            TextView tvNum = (TextView) convertView.findViewById(R.id.textView4);
            TextView tvDetail1 = (TextView) convertView.findViewById(R.id.textView2);
            TextView tvDetail2 = (TextView) convertView.findViewById(R.id.textView3);
            
            tvNum.setText(numbers[position]);
            tvDetail1.setText(detail1[position]);
            tvDetail2.setText(detail2[position]);
            
            return convertView;
        }
    }

    private static class AccessoriesViewHolder {
        public TextView content;
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) { 
    	// Position indexes buildingOrder and nUsers, which the adapter filled in the same row
    	// order.
    	int buildingID = buildingOrder[position];
    	
    	String[] nonSelectable = Utils.getBuildingNameNotSupportClassChoosing();
    	String thisBuilding = Utils.getBuildingName(buildingID);
    	
    	// Buildings without classroom choosing open the curve chart instead
    	boolean mark = false;
    	for (int i=0; i < nonSelectable.length; i++)
    	{
    		// Names are compared case-insensitively; the first match stops the search.
    		if (nonSelectable[i].equalsIgnoreCase(thisBuilding))
    		{
    			mark = true;
    			break;
    		}
    	}
    	
    	if (mark)
    	{
    		// Both targets receive the building id under "BuildingOrder" and the people count as a
    		// string under "nUsers".
    		Intent intent = new Intent(ctx, BuildingCurveChartShellActivity.class); 
 	        intent.putExtra("BuildingOrder", buildingID);
	 	    intent.putExtra("nUsers", nUsers[position]);
	 	    ctx.startActivity(intent);
    	} else {
    		Intent intent = new Intent(ctx, BuildingIntegratedActivity.class); 
 	        intent.putExtra("BuildingOrder", buildingID);
	 	    intent.putExtra("nUsers", nUsers[position]);
	 	    ctx.startActivity(intent);
    	}
    	
	}
    
    class ViewHolder {
        TextView itemName;
    }
    
    /**
     * Null until the first showPop; each showPop call replaces it with a new Dialog.
     */
    private Dialog popupDialog;
	private Boolean popupState = false;

	/**
	 * Builds a one-entry list dialog; tapping entry 0 opens RenwenActivity and dismisses the
	 * popup.
	 */
	private void showPop()
	{
		LayoutInflater temp = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = temp.inflate(R.layout.main_popup_dialog, null);
		
		ListView listView = (ListView)view.findViewById(R.id.main_popup_listview);
		ArrayList<String> dataArray = new ArrayList<String>();
		
		dataArray.add("人文馆信息");
		mSimpleAdapter adapter = new mSimpleAdapter(this, dataArray);
		listView.setAdapter(adapter);
		
		AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				switch(position)
				{
				case 0:
				{
					Intent intent = new Intent(TopBuildingListActivity.this, RenwenActivity.class);
					startActivity(intent);
					popupDialog.dismiss();
					break;
				}
				}
			}
		};
		
		listView.setOnItemClickListener(listItemClick);
	
		popupDialog = new Dialog(this);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// White background and no dimming, so the popup reads as a drop-down rather than a modal
		// dialog.
		popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		popupDialog.setContentView(view);
		popupDialog.setCanceledOnTouchOutside(true);
		
		TypedValue tv = new TypedValue();
		ActionBar maActionBar = getSupportActionBar();
		// The live action-bar height is the fallback; the theme's actionBarSize, converted to
		// pixels, replaces it whenever it resolves.
		int actionBarHeight = maActionBar.getHeight();
		
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		
		WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
		// With right gravity, x counts in from the right edge: the popup sits 12 pixels in from
		// the right and just below the action bar.
		wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
		wmlp.x += 12;
		wmlp.y += actionBarHeight;
		
		popupDialog.getWindow().setAttributes(wmlp);
		
		popupDialog.show();
	}
	
	/**
	 * getItem returns the position rather than the string; getView stores its holder in the
	 * activity's shared holder field.
	 */
	class mSimpleAdapter extends BaseAdapter
	{
		int count;
		Context mContext;
		List<String> mData;
		LayoutInflater mInflater;
		
		public mSimpleAdapter(Context context, List<String> detailList)
		{
			mContext = context;
			mData = detailList;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.main_popup_listitem, null);
				if (convertView == null)
					System.out.print("s");
				
				holder = new ViewHolder();
				holder.itemName = (TextView)convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.itemName.setText(mData.get(position).toString());
			
			return convertView;
		}
	}
}
