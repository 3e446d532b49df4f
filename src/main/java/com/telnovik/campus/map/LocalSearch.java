/*
 * Shows a campus place search screen: an expandable list of major categories whose children are
 * point-of-interest types, plus a keyword box. The category lists live in static arrays filled
 * from a server reply. On first entry onCreate calls searchTypes, and rpGetData parses the reply
 * into those arrays, starts a fresh LocalSearch with the same extras and finishes itself. With
 * needSearch now false, the fresh instance calls buildcontent instead. Group clicks fill children
 * lazily from the static arrays, while child clicks, the search button and the menu launch
 * ViewOnList with a type id, a keyword and optional nearby-center extras.
 */
package com.telnovik.campus.map;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.campus.college.ViewOnList;
import com.telnovik.campus.common.SearchHandler;
import com.telnovik.main.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the search Interface. Users can search their interest throughout
 * campus when they press the Search button.
 */

public class LocalSearch extends ExpandableListActivity {
	private EditText text_search;
	private TextView text_title;
	private ImageButton button_search;
	private Bundle bd;
	/**
	 * Static per-group tables indexed as [major type - 1][row]; being static, they outlive this
	 * instance so the restarted activity can read what the previous one parsed.
	 */
	private static String[][] nBuildingNames;
	private static int[][] nBuildingPics;
	private static int[][] nbuildingtypes;
	private static String[] nMajorTypes;
	/**
	 * Shared across instances: true makes onCreate fetch categories; rpGetData sets it false just
	 * before restarting, so later instances skip the fetch and build the list directly.
	 */
	private static Boolean needSearch=true;
	private Bundle sbd;
	public static void setns(Boolean b)
	{
		needSearch=b;
	}
	/**
	 * linearBuildingNames, linearbuildingtypes, linearBuildingPics and linearBuildingArrows are
	 * parallel arrays of 27 entries; the position of a type id in linearbuildingtypes picks its
	 * name and drawables.
	 */
	String[] linearBuildingNames = new String[]{"全部建筑","教学","科研办公","综合服务","药店医院","景点",
    					"图书馆","体育场馆","派出所","邮局","银行","超市",
    					"书店","眼镜店","修车铺","取款机","圈存机","手机营业厅",
    					"理发店","网络机房","打印店","照相馆","票务","紫荆公寓",
    					"老楼宿舍","餐厅","宾馆"};
	/**
	 * Type ids 4 and 22 are absent, so getIndex maps them to position 0, the all-buildings entry.
	 */
	private static int [] linearbuildingtypes = {0,1,2,3,5,6,7,8,9,10,11,12,13,14,15,16,17,18,
        19,20,21,23,24,25,26,27,28};
	/**
	 * Runs 0 to 16 in step with the 17 entries of mServicePics and mServiceArrows.
	 */
	private static int [] servicetypes={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
	private static int [] linearBuildingPics={R.drawable.activity_icon_all,R.drawable.building_icon_teaching,R.drawable.building_icon_researchbuilding,
		R.drawable.building_icon_service,R.drawable.building_icon_hospital,R.drawable.building_icon_attractions,
		R.drawable.building_icon_library,R.drawable.building_icon_sportscenter,R.drawable.building_icon_policestation,
		R.drawable.building_icon_postoffice,R.drawable.building_icon_bank,R.drawable.building_icon_market,
		R.drawable.building_icon_bookstore,R.drawable.building_icon_glasses,R.drawable.building_icon_repair,
		R.drawable.building_icon_atm,R.drawable.building_icon_quancun,R.drawable.building_icon_mobile,
		R.drawable.building_icon_haircut,R.drawable.building_icon_network,R.drawable.building_icon_printshop,
		R.drawable.building_icon_photostudio,R.drawable.building_icon_tickets,R.drawable.building_icon_dormitory,
		R.drawable.building_icon_dormitory,R.drawable.building_icon_restaurant,R.drawable.building_icon_hotel};
	private static int [] linearBuildingArrows={R.drawable.activity_arrow_all,R.drawable.building_arrow_teaching,R.drawable.building_arrow_researchbuilding,
		R.drawable.building_arrow_service,R.drawable.building_arrow_hospital,R.drawable.building_arrow_attractions,
		R.drawable.building_arrow_library,R.drawable.building_arrow_sportscenter,R.drawable.building_arrow_policestation,
		R.drawable.building_arrow_postoffice,R.drawable.building_arrow_bank,R.drawable.building_arrow_market,
		R.drawable.building_arrow_bookstore,R.drawable.building_arrow_glasses,R.drawable.building_arrow_repair,
		R.drawable.building_arrow_atm,R.drawable.building_arrow_quancun,R.drawable.building_arrow_mobile,
		R.drawable.building_arrow_haircut,R.drawable.building_arrow_network,R.drawable.building_arrow_printshop,
		R.drawable.building_arrow_photostudio,R.drawable.building_arrow_tickets,R.drawable.building_arrow_dormitory,
		R.drawable.building_arrow_dormitory,R.drawable.building_arrow_restaurant,R.drawable.building_arrow_hotel,};
	private static int [] mServicePics = {R.drawable.service_icon_all,R.drawable.service_icon_post,R.drawable.service_icon_tel,R.drawable.service_icon_lost,
		R.drawable.service_icon_health,R.drawable.service_icon_hotel,R.drawable.service_icon_repair,R.drawable.service_icon_shopping,
		R.drawable.service_icon_library,R.drawable.service_icon_water,R.drawable.service_icon_police,R.drawable.service_icon_network,
		R.drawable.service_icon_dormitory,R.drawable.service_icon_id,R.drawable.service_icon_mobile,R.drawable.service_icon_order,
		R.drawable.service_icon_classroom};
	private static int [] mServiceArrows = {R.drawable.service_arrow_all,R.drawable.service_arrow_post,R.drawable.service_arrow_tel,R.drawable.service_arrow_lost,
		R.drawable.service_arrow_health,R.drawable.service_arrow_hotel,R.drawable.service_arrow_repair,R.drawable.service_arrow_shopping,
		R.drawable.service_arrow_library,R.drawable.service_arrow_water,R.drawable.service_arrow_police,R.drawable.service_arrow_network,
		R.drawable.service_arrow_dormitory,R.drawable.service_arrow_id,R.drawable.service_arrow_mobile,R.drawable.service_arrow_order,
		R.drawable.service_arrow_classroom};
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	/**
	 * type is assigned only at its declaration in this class, so this returns 0.
	 */
	public int getType()
	{
		return type;
	}
	/**
	 * Linear scan for the position of v; when v is absent the loop ends with i equal to the length
	 * and the result falls back to 0, so callers get an index valid for any parallel array of the
	 * same length, never -1.
	 */
	public static int getIndex(int[] list, int v)
	{
		int i=0;
		while(i<list.length)
		{
			if(v==list[i])
				break;
			i++;
		}
		if(i==list.length)
			i=0;
		return i;
	}
	
	/**
	 * type 0 looks typeid up in the building tables and type 1 in the service tables; icontype 0
	 * picks the icon and 1 the arrow. For example getIcon(0, 23, 1) finds 23 at position 21 and
	 * returns that arrow, while any other type or icontype falls through to R.drawable.point1.
	 */
	public static int getIcon(int type, int typeid, int icontype) {
		int index = 0;
		switch(type)
		{
			case 0:
				index = getIndex(linearbuildingtypes, typeid);
				if(icontype==0)
					return linearBuildingPics[index];
				else if(icontype==1)
					return linearBuildingArrows[index];
				else
					break;
			case 1:
				index = getIndex(servicetypes, typeid);
				if(icontype==0)
					return mServicePics[index];
				else if(icontype==1)
					return mServiceArrows[index];
				else
					break;
			default:
				break;
		}
		return R.drawable.point1;
	}
	/**
	 * Builds the list from the static tables, so it must run only after rpGetData has filled
	 * nMajorTypes and the per-group arrays.
	 */
	private void buildcontent()
	{
		Log.i("ls","buildcontent");
		setContentView(R.layout.localsearch);
        ExpandableListView expandableListView = (ExpandableListView) findViewById(android.R.id.list);
        text_search = (EditText) findViewById(R.id.LocalKeyword);
        button_search = (ImageButton) findViewById(R.id.LocalSearchButton);
        button_search.setImageResource(R.drawable.search);
        text_title = (TextView) findViewById(R.id.searchtype);
        
        // The title depends on stype: a plain place search, or the surroundings of center,
        // replaced by a generic phrase once center is longer than 12 characters.
        if(bd != null) {
        	{
        		switch(stype)
        		{
        		case 0:
        			text_title.setText("地点搜索");
        			break;
        		case 1:
        			if(center.length()>12)
        				text_title.setText("目标地点的周边");
        			else
        				text_title.setText(center+"的周边");
        			break;
        		}
        	}
        }
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        button_search.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		// ctype 0 stands for all buildings, so a button search is narrowed only by the
        		// typed keyword.
        		search(0);
        	}
        });
        // One group per major type, each starting with an empty child list; rows are added only
        // when the group is clicked.
        for(int i = 0; i < nMajorTypes.length; i ++) 
        {
        	GroupItem item = new GroupItem(nMajorTypes[i]);
        	groupList.add(item);
        	ArrayList<ChildItem> childItems = new ArrayList<ChildItem>();
        	childrenList.add(childItems);
        }
        mAdapter = new ExpandedMailboxListAdapter(this, groupList, childrenList);
        expandableListView.setAdapter(mAdapter);
        expandableListView.setGroupIndicator(null);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView mExpandableList,View arg1, int G, long id) {
				Log.i("mapdev", "G:" +G+ " id:"+id);
				// Returning false lets the list still expand or collapse the group after its rows
				// have been refilled.
				expandableListChange(G);
				return false;
			}
        	
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,int c, int childPosition, long id) {
				Log.i("mapdev","c:"+c+" id:"+id);
				// c is the group position and childPosition the row, matching the [group][row]
				// layout built in rpGetData, so this passes the point-of-interest type id.
				search(nbuildingtypes[c][childPosition]);
				return false;
			}
        	
        });
	}
	private int type = 0;
	private int stype = 0;
	private String center = null;
	private String centerx = null;
	private String centery = null;
	protected ArrayList<GroupItem> groupList = new ArrayList<GroupItem>();
	ArrayList<ArrayList<ChildItem>> childrenList = new ArrayList<ArrayList<ChildItem>>();
	ExpandableListAdapter mAdapter;
	/**
	 * Guards searchTypes against sending a second request before the first answer arrives;
	 * rpGetData clears it first thing.
	 */
	private boolean isSearch = false;
	private com.telnovik.campus.common.ResultProcessor rpGetData = new com.telnovik.campus.common.ResultProcessor() {
		public void processResult(Bundle rsBundle) {
			isSearch = false;
			// A null bundle closes the screen without any message.
			if(rsBundle == null) {
				finish();
			} else {
				switch(rsBundle.getInt("rsCode")) {
				// 104000 carries data; 104001 to 104003 show a network error and close; any other
				// code leaves the screen as it is.
				case UrlGet.RC_SUCCESS:
					try {
						JSONObject rs = new JSONObject(rsBundle.getString("rsData"));
						switch(rs.optInt("status")) {
						case 0:
							int mTypeNum = rs.optInt("mtotal");
							int pTypeNum = rs.optInt("total");
							JSONArray mType = rs.optJSONArray("mtypes");
							JSONArray poiType = rs.optJSONArray("items");
							Log.i("rs", String.valueOf(rs.optInt("mtotal")));
							// The tables are rebuilt in four passes: name each group, count items
							// per group, allocate rows of exact size, then fill them. mtypeid
							// values must run from 1 to mtotal because they are used as mTypeId -
							// 1 indexes.
							nMajorTypes = new String[mTypeNum];
							nbuildingtypes = new int[mTypeNum][];
							nBuildingPics = new int[mTypeNum][];
							nBuildingNames = new String[mTypeNum][];
							int[] pCount = new int[mTypeNum];
							for(int i = 0; i < mTypeNum; i++) 
							{
								JSONObject temp = mType.optJSONObject(i);
								int mTypeId = temp.optInt("mtypeid");
								String mTypeName = temp.optString("mtypename");
								// Groups are placed by mtypeid, not by their order in mtypes.
								nMajorTypes[mTypeId - 1] = mTypeName;
								Log.i("mt", mTypeId+":"+mTypeName);
								pCount[i] = 0;
							}
							for(int i = 0; i < pTypeNum; i++) 
							{
								JSONObject temp = poiType.optJSONObject(i);
								int mTypeId = temp.optInt("mtypeid");
								pCount[mTypeId - 1]++;
							}
							for(int i = 0; i < mTypeNum; i++)
							{
								nbuildingtypes[i] = new int[pCount[i]];
								nBuildingPics[i] = new int[pCount[i]];
								nBuildingNames[i] = new String[pCount[i]];
								// Counters are reset so the fill pass can reuse them as the next
								// free row of each group. For items with mtypeid 1, 2, 1, pCount
								// becomes [2, 1], and the third item lands at [0][1].
								pCount[i] = 0;
							}
							for(int i = 0; i < pTypeNum; i++)
							{
								JSONObject temp = poiType.optJSONObject(i);
								int mTypeId = temp.optInt("mtypeid");
								int pTypeId = temp.optInt("poitypeid");
								String pName = temp.optString("tname");
								int index = pCount[mTypeId - 1];
								nbuildingtypes[mTypeId - 1][index] = pTypeId;
								nBuildingNames[mTypeId - 1][index] = pName;
								// Icons come from the local building tables by type id; an id not
								// listed there gets the all-buildings icon.
								nBuildingPics[mTypeId - 1][index] = LocalSearch.getIcon(0,pTypeId,0);
								Log.i("pt",pTypeId + ":" + pName + " " + mTypeId + " " + index);
								pCount[mTypeId - 1]++;
							}
							// Restarts this same activity with the request extras plus stype and,
							// for a nearby search, the center, so the new instance builds its view
							// from the freshly filled tables.
							Intent it = new Intent();
							it.setClass(LocalSearch.this, LocalSearch.class);
							it.putExtras(sbd);
							it.putExtra("stype", stype);
							if(stype==1) {
								it.putExtra("center", center);
								it.putExtra("centerx", centerx);
								it.putExtra("centery", centery);
							}
							// Must come before startActivity so the new instance's onCreate takes
							// the buildcontent branch instead of fetching again.
							LocalSearch.setns(false);
							startActivity(it);
							finish();
							break;
						default:
							Toast.makeText(LocalSearch.this,
									"异常错误", Toast.LENGTH_LONG).show();
							finish();
						}
					}
					catch(Exception e) {
						Log.e("ls", "category reply", e);
						Toast.makeText(LocalSearch.this,
								"异常错误", Toast.LENGTH_LONG).show();
						finish();
					}
					break;
				case UrlGet.RC_PARSEEXCEPTION:
				case UrlGet.RC_CONTAINERROR:
				case UrlGet.RC_NETERROR:
					Toast.makeText(LocalSearch.this,
							R.string.rc_neterror, Toast.LENGTH_LONG).show();
					finish();
					break;
				}
			}
		}
	};
	private void searchTypes() {
		if(!isSearch) {
			isSearch = true;
			sbd = new Bundle();
			// 106002 selects the category request; sbd is kept and later forwarded as extras of
			// the restarted activity.
			sbd.putInt("type", 106002);
			SearchHandler sh = new SearchHandler(this, rpGetData);
			sh.pContent = this.getString(R.string.getting_content);
			sh.search(sbd);
		}
	}
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
       
        // Missing extras leave stype at 0, a plain place search; stype 1 also carries the center
        // name and its coordinates as strings.
        bd = this.getIntent().getExtras();
        if(bd != null) {
        	stype = bd.getInt("stype");
        	{
        		switch(stype)
        		{
        		case 1:
        			center = bd.getString("center");
					centerx = bd.getString("centerx");
					centery = bd.getString("centery");
        		}
        	}
        }
        if(needSearch){
			searchTypes();
		}else{
	        buildcontent();       
		}
	}
	private void expandableListChange(int groupPosition) {
		ArrayList<ChildItem> childrenItemList = (ArrayList<ChildItem>) childrenList.get(groupPosition);
		// Clearing before refilling keeps repeated clicks on a group from duplicating its rows.
		childrenItemList.clear();
		for (int j = 0; j < nBuildingNames[groupPosition].length; j++) {
			ChildItem items = new ChildItem(nBuildingNames[groupPosition][j],nbuildingtypes[groupPosition][j],nBuildingPics[groupPosition][j]);
			childrenItemList.add(j, items);
		}
		((BaseExpandableListAdapter) mAdapter).notifyDataSetChanged();
	}

    /**
     * Opens ViewOnList with the typed keyword and type id ctype; the type name shown comes from
     * linearBuildingNames through getIndex, so an unknown ctype is labelled as all buildings. The
     * nearby flag and center go along only when stype is 1.
     */
    protected void search(int ctype) 
    {
    	String string_search = text_search.getText().toString();
    	Intent it = new Intent();
		if(type != 2) {
			it.setClass(this, ViewOnList.class);
			it.putExtra("stype", type);
			if(stype==1) {
				it.putExtra("isNearBy", true);
				it.putExtra("center", center);
				it.putExtra("centerx", centerx);
				it.putExtra("centery", centery);
			}
		}
		it.putExtra("keyword", string_search);
		it.putExtra("ctype", ctype);
		it.putExtra("typename", linearBuildingNames[getIndex(linearbuildingtypes,ctype)]);
		
       startActivity(it);
	}	
	public boolean onCreateOptionsMenu(Menu menu) {
       menu.add(0, 0, 0, "返回");
       // The nearby entry is offered only on a plain place search.
       if(stype == 0)
    	   menu.add(0, 1, 0, "周边信息");
       return super.onCreateOptionsMenu(menu);
    }
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean isSelected = true;
    	Intent it = new Intent();
       switch (item.getItemId()) {
	case 0:
		finish();
		break;
	case 1:
		// Lists all buildings nearby with an empty keyword; unlike search, no center extras are
		// added.
		it.setClass(this, ViewOnList.class);
		it.putExtra("stype", type);
		it.putExtra("isNearBy", true);
		it.putExtra("ctype", 0);//0代表所有建筑
		it.putExtra("typename","全部建筑");
		it.putExtra("keyword", "");
		startActivity(it);
		break;
		default:
			isSelected = super.onOptionsItemSelected(item);
       }
       return isSelected;
    }
}
