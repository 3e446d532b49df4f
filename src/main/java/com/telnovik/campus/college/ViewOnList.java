/*
 * Shows one page of search results, or starts the search that produces that page. With a "res"
 * extra in its intent, buildContent parses it into list rows, a summary header and a pager footer.
 * Every search (paging, refresh, a location fix, returning from the map) fills sbd, passes it to
 * SearchHandler, and on success starts a fresh instance of this activity with the response added
 * under "res", then finishes, so each instance shows one fixed page. Nearby searches need a
 * position first: onResume calls getPosition, which uses a cached fix at once or shows a progress
 * dialog until locationListener gets one.
 */
package com.telnovik.campus.college;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.campus.common.Common;
import com.telnovik.campus.common.GPSFix;
import com.telnovik.campus.common.IconItem;
import com.telnovik.campus.common.IconListAdapter;
import com.telnovik.campus.common.NGNLocation;
import com.telnovik.campus.common.ResultProcessor;
import com.telnovik.campus.common.SearchHandler;
import com.telnovik.campus.common.UrlGet;
import com.telnovik.campus.map.CampusNavActivity;
import com.telnovik.campus.map.GPoint;
import com.telnovik.campus.map.LocalSearch;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewOnList extends ListActivity {
	/**
	 * Parsed response of the page shown; stays null until buildContent parses it, and several
	 * callbacks treat null as "nothing shown yet" and finish the activity when a search fails.
	 */
	private JSONObject res;
	private TextView text_title;
	private RelativeLayout toplocal;
	private Button mapBt;
	private ProgressDialog pdialog;

	/**
	 * Center name plus its coordinates, which travel between instances as strings; centerx and
	 * centery stay 0 unless both "center" and "centerx" extras exist.
	 */
	private String center;
	private double centerx;
	private double centery;

	/**
	 * Id of the row chosen for a context menu; for stype 0 and 1 onCreateContextMenu turns it into
	 * an index into the "items" array.
	 */
	private int currentId;
	
	/**
	 * Set when the map screen returns RESULT_OK; the next onResume then searches again and passes
	 * this flag on, so the new instance opens the map by itself.
	 */
	private boolean autoRefreshMap;
	
	/**
	 * bd holds the launching extras; sbd is the request of the search in progress, and on success
	 * it becomes the next instance's extras.
	 */
	private Bundle bd;
	private Bundle sbd;
	
	private boolean canShowOnMap;
	
	/**
	 * When no "res" extra is present, a non-nearby search starts here; a nearby search waits for
	 * onResume to get a position.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewonlist);
		bd = getIntent().getExtras();
		if (bd != null) {
			center=bd.getString("center");
			if (center != null && bd.getString("centerx") != null) {
				centerx=Double.parseDouble(bd.getString("centerx"));
				centery=Double.parseDouble(bd.getString("centery"));
			}
		}
		if (bd != null && bd.containsKey("res")) {
			buildContent();
		} else {
			if (!bd.getBoolean("isNearBy", false)) {
				search();
			}
		}
	}

	/**
	 * Must run only when bd holds "res"; it builds the map button before anything that can call
	 * addNoResult, which disables that button.
	 */
	private void buildContent() {
		text_title=(TextView) this.findViewById(R.id.listtext);
		toplocal=(RelativeLayout) this.findViewById(R.id.toplist);
		mapBt=new Button(this);
		mapBt.setText("地图");
		mapBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnMap();
			}
		});
		// The button has a fixed height of 70 pixels and sits at the right of the title text.
		RelativeLayout.LayoutParams pMap=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,70);
		pMap.addRule(RelativeLayout.CENTER_VERTICAL,-1);
		pMap.addRule(RelativeLayout.ALIGN_RIGHT, R.id.listtext);
		pMap.addRule(RelativeLayout.ALIGN_TOP, R.id.listtext);
		toplocal.addView(mapBt,pMap);

		String keyword = bd.getString("keyword");
		String typeName = bd.getString("typename");
		TextView tv=new TextView(this);
		if (!bd.getBoolean("isNearBy")) {
			text_title.setText("地点搜索结果");
			tv.setText("搜索类型："+typeName+"\n搜索关键字："+keyword);
		} else {
			text_title.setText("周边搜索结果");
			if (center == null) {
				tv.setText("中心地点："+"我的位置"+"\n搜索类型："+typeName+"\n搜索关键字："+keyword);
			} else {
				tv.setText("中心地点："+center+"\n搜索类型："+typeName+"\n搜索关键字："+keyword);
			}
		}
		tv.setPadding(10,10,10,10);
		tv.setBackgroundColor(0xffffffff);
		tv.setTextColor(0xff000000);
		this.getListView().addHeaderView(tv);

		// Defaults are page 1 and 10 results per page; number is only used to work out the page
		// count.
		int page = bd.getInt("page",1);
		int number = bd.getInt("number",10);
		int totalpage = 1;
		List<IconItem> l = null;

		canShowOnMap = false;
		
		try {
			res = new JSONObject(bd.getString("res"));
			switch (bd.getInt("stype")) {
			case 0:
				l = new ArrayList<IconItem>();
				// Any of these counts as empty: a count of 0, no "items" key, or an empty "items"
				// array.
				if (res.getInt("count") == 0 || !res.has("items") || (res.has("items") && res.getJSONArray("items").length()==0)) {
					addNoResult();
				} else {
					canShowOnMap = true;
					// Example: total 23 with number 10 gives ceil(2.3) = 3 pages.
					totalpage = (int)Math.ceil(res.getDouble("total") / number);
					JSONArray pl = res.getJSONArray("items");
					for (int i = 0; i < pl.length(); i++) {
						JSONObject item = pl.getJSONObject(i);
						String info = item.getString("tname");

						// In nearby mode the row text becomes the distance from the item's (y, x)
						// to the search center stored in bd; under 50 metres a fixed phrase
						// replaces the figure.
						if (bd.getBoolean("isNearBy")) {
							float dis[] = new float[1];
							Location.distanceBetween(item.getDouble("y"), item.getDouble("x"),
									bd.getDouble("y"), bd.getDouble("x"), dis);
							info = "距离："+(dis[0]<50?"就在附近":Common.formatDistance(dis[0]));
						}
						int type = item.getInt("tid");
						// stype 0 rows use poiid as their id, while stype 1 rows use the array
						// index i, and the click and context menu code relies on this.
						l.add(new IconItem(item.getInt("poiid"), item.getString("name"),
								LocalSearch.getIcon(0, type, 0), info, 0));
					}
				}
				break;
			case 1:
				l = new ArrayList<IconItem>();
				if (res.getInt("count") == 0 || !res.has("items") || (res.has("items") && res.getJSONArray("items").length()==0)) {
					addNoResult();
				} else {
					if (bd.getBoolean("isNearBy")) {
						canShowOnMap = true;
					}
					totalpage = (int)Math.ceil(res.getDouble("total") / number);
					JSONArray pl = res.getJSONArray("items");
					for (int i = 0; i < pl.length(); i++) {
						JSONObject item = pl.getJSONObject(i);
						String info = item.getJSONObject("data").getString("intro");

						if (bd.getBoolean("isNearBy")) {
							float dis[] = new float[1];
							Location.distanceBetween(item.getDouble("y"), item.getDouble("x"),
									bd.getDouble("y"), bd.getDouble("x"), dis);
							info = "距离："+(dis[0]<50?"就在附近":Common.formatDistance(dis[0]));
						}
						int type = item.getInt("type");
						l.add(new IconItem(i, item.getString("name"),
								LocalSearch.getIcon(1, type, 0), info, 0));
					}
				}
				break;
			case 2:
				break;
			case 3:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			l = new ArrayList<IconItem>();
			addNoResult();
		}

		LinearLayout ll=new LinearLayout(this);
		ll.setPadding(10, 6, 0, 10);
		ll.setBackgroundColor(0xffffffff);
		TextView pagestr=new TextView(this);
		pagestr.setText("["+page+"/"+totalpage+"]");
		pagestr.setPadding(0,16,10,0);
		pagestr.setTextColor(0xff000000);
		ll.addView(pagestr);

		Button prev=new Button(this);
		Button next=new Button(this);
		prev.setText(R.string.rs_prevpage);
		next.setText(R.string.rs_nextpage);
		// Example: on page 3 of 3 only the previous button is added; on page 1 of 1 neither is.
		if (page > 1)
			ll.addView(prev);
		if (page < totalpage)
			ll.addView(next);

		prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Pages are fetched by a new search with page minus one; the result comes back as
				// a new instance, not by refreshing this list.
				search(bd.getInt("stype",0), bd.getBoolean("isNearBy",false), bd.getInt("ctype",0),
						bd.getInt("page",1)-1, bd.getInt("number",10), bd.getInt("withIntro",0), bd.getString("keyword"));
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				search(bd.getInt("stype",0), bd.getBoolean("isNearBy",false), bd.getInt("ctype",0),
						bd.getInt("page",1)+1, bd.getInt("number",10), bd.getInt("withIntro",0), bd.getString("keyword"));
			}
		});

		// The footer is attached only when there is more than one page.
		if (totalpage > 1) {
			this.getListView().addFooterView(ll);
		}

		switch (bd.getInt("stype")) {
		case 0:
		case 1:
			this.setListAdapter(new IconListAdapter(this.getLayoutInflater(), l));
			break;
		case 2:
			break;
		case 3:
			break;
		}

		registerForContextMenu(this.getListView());
		
	}

	/**
	 * Adds the no-result notice as an extra header row, below the summary header.
	 */
	private void addNoResult() {
		TextView noresult = new TextView(this);
		noresult.setText(this.getString(R.string.rs_noresult));
		noresult.setTextSize(20);
		noresult.setTextColor(0xff000000);
		noresult.setPadding(10,10,10,10);
		noresult.setBackgroundColor(0xffffffff);
		this.getListView().addHeaderView(noresult);
		mapBt.setClickable(false);
	}

	/**
	 * ListView positions count header rows, so for stype 0 the summary header sits at position 0
	 * and position - 1 is the index into "items".
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			Intent it=new Intent();
			switch (bd.getInt("stype")) {
			case 0:
				// A row id of 20000 opens the whole result set on the map instead of a single
				// item.
				if (id == 20000){
					showOnMap();
				}else{
					if (res.getInt("count") == 0 || position == 0)
						return;
					showOnMap(position-1);
				}
				break;
			case 1:
				if (id == 20000){
					showOnMap();
				}else{
					// For stype 1 the row id is the array index given when the rows were built.
					JSONObject s = res.getJSONArray("items").getJSONObject((int) id);
					it = ViewService.getIntent(s);
				}
				break;
			case 2:
				break;
			case 3:
				// For stype 3 a tap opens the context menu and records the id; the return skips
				// startActivity below.
				openContextMenu(l);
				currentId = (int) id;
				return;
			}
			startActivity(it);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Header rows report id -1 through the list adapter, so for them no menu items are added
		// below.
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
		currentId = (int) info.id;
		switch (bd.getInt("stype")) {
		case 0:
			try {
				// Finds the item whose poiid equals the row id and keeps its index; if none
				// matches, currentId keeps the raw id.
				JSONArray pl=res.getJSONArray("items");
				for (int i=0;i<pl.length();i++){
					if (pl.getJSONObject(i).getInt("poiid")==currentId){
						currentId=i;
						break;
					}
				}
			} catch (Exception e) {
				
			}

			try {
				if (res.getInt("count") == 0 || currentId == -1)
					return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("currentid",String.valueOf(currentId));
			menu.add(Menu.NONE, 4, Menu.NONE, "添加收藏");
			break;
		case 1:
			try {
				JSONArray pl=res.getJSONArray("items");
				for (int i=0;i<pl.length();i++){
					if (pl.getJSONObject(i).getInt("poiid")==currentId){
						currentId=i;
						break;
					}
				}
			} catch (Exception e) {
				
			}

			try {
				if (res.getInt("count") == 0 || currentId == -1)
					return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			menu.add(Menu.NONE, 4, Menu.NONE, "添加收藏");
			break;
		// Only stype 3 offers the map entry, id 0, which onContextItemSelected handles.
		case 3:
			menu.add(Menu.NONE, 0, Menu.NONE, "在地图上显示");
			break;
		}
	}

	/**
	 * Menu id 4 saves items[currentId] through Common.addFav for stype 0 and 1; stype 3 goes to
	 * the second switch, and any other stype returns at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
		switch (bd.getInt("stype")){
		case 0:
		case 1:
			switch (item.getItemId()){
			case 4:
				if (Common.addFav(bd.getInt("stype"), res.getJSONArray("items").getJSONObject(currentId))) {
					Toast.makeText(this, "添加收藏成功", Toast.LENGTH_LONG).show();
				}
				break;
			}
			break;
		case 3:
			break;
		default:
			return true;
		}
		switch (item.getItemId()) {
		case 0:
			// Stores the chosen index in res as "defaultTip" before the response is handed to the
			// map screen.
			res.put("defaultTip", currentId);
			showOnMap();
			break;
		case 1:
			commentWeibo(currentId);
			break;
		case 2:
			forwardWeibo(currentId);
			break;
		}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Opens an ACTION_VIEW URL built by UrlGet.buildUrl from a request type and the weibo_id of
	 * entry order in res's "data" array; the local bd hides the field.
	 */
	private void forwardWeibo(int order) throws JSONException {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Bundle bd = new Bundle();
		bd.putInt("type", 105014);
		bd.putInt("weibo_id", res.getJSONArray("data").getJSONObject(order).getInt("weibo_id"));
		it.setData(Uri.parse(UrlGet.buildUrl(bd)));
		startActivity(it);
	}

	private void commentWeibo(int order) throws JSONException {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Bundle bd = new Bundle();
		bd.putInt("type", 105015);
		bd.putInt("weibo_id", res.getJSONArray("data").getJSONObject(order).getInt("weibo_id"));
		it.setData(Uri.parse(UrlGet.buildUrl(bd)));
		startActivity(it);
	}

	/**
	 * Keeps each new fix; if no page is shown yet, the first fix closes the waiting dialog and
	 * starts the search.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			lastpos = location;
			if (res == null) {
				if (pdialog != null)
					pdialog.dismiss();
				search();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	protected Location lastpos;

	private NGNLocation location;

	/**
	 * Registers under the key "getnearby" with 60000 and 0; onPause releases with the same key and
	 * 60000, so both must change together. If no location is available it shows a toast and
	 * finishes.
	 */
	private void initLocation() {
		location = Common.regLocation(this, "getnearby",
				60000, 0,
				locationListener);
		if (!location.ok) {
			Toast.makeText(this, "无法获得位置信息", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Blocks a second search while one is running; rpGetData clears it when a result arrives.
	 */
	private boolean isSearch = false;

	/**
	 * Repeats the search with the parameters of the page shown.
	 */
	private void search() {
		search(bd.getInt("stype", 0), bd.getBoolean("isNearBy",false),
				bd.getInt("ctype", 0), bd.getInt("page", 1),
				bd.getInt("number", 10), bd.getInt("withIntro", 0),
				bd.getString("keyword"));
	}

	/**
	 * Every request field is copied into sbd because sbd later becomes the next instance's extras;
	 * a null keyword is stored as an empty string.
	 */
	private void search(int stype, boolean isNearBy, int ctype, int page, int number,
			int withIntro, String kw) {
		if (isSearch)
			return;
		isSearch = true;
		sbd = new Bundle();
		sbd.putInt("stype", stype);
		sbd.putBoolean("isNearBy", isNearBy);
		sbd.putInt("ctype", ctype);
		sbd.putInt("page", page);
		sbd.putInt("number", number);
		sbd.putInt("withIntro", withIntro);
		sbd.putString("keyword", kw == null ? "" : kw);

		// stype picks the request type code that SearchHandler sends.
		switch (stype) {
		case 0:
			sbd.putInt("type", 103014);
			break;
		case 1:
			sbd.putInt("type", 103016);
			break;
		case 2:
			sbd.putInt("type", 105012);
			break;
		case 3:
			sbd.putInt("type", 105013);
			break;
		}

		// Nearby mode needs a fix; without one the method stops here and no request is sent.
		if (isNearBy) {
			// Nearby
			if (lastpos == null) {
				isSearch = false;
				return;
			}

			// With a named center the box spans 0.01 degrees each way; example: centerx 116.32
			// gives x1 116.31 and x2 116.33, and y1 is the larger latitude.
			if (bd.getString("center") != null && bd.getString("centerx") != null) {
				centerx=Double.parseDouble(bd.getString("centerx"));
				centery=Double.parseDouble(bd.getString("centery"));
				sbd.putDouble("x1", centerx - 0.01);
				sbd.putDouble("y1", centery + 0.01);
				sbd.putDouble("x2", centerx + 0.01);
				sbd.putDouble("y2", centery - 0.01);
				sbd.putDouble("x", centerx);
				sbd.putDouble("y", centery);
			} else {
				// Without a center, the fix goes through GPSFix into a GPoint, and the box spans
				// 2500 micro-degrees (0.0025 degrees) each way around it.
				GPoint gp = new GPoint(GPSFix.getLat(lastpos.getLongitude(),
						lastpos.getLatitude()), GPSFix.getLng(
								lastpos.getLongitude(), lastpos.getLatitude()));
				sbd.putDouble("x1", (gp.getLongitudeE6() - 2500) / 1e6);
				sbd.putDouble("y1", (gp.getLatitudeE6() + 2500) / 1e6);
				sbd.putDouble("x2", (gp.getLongitudeE6() + 2500) / 1e6);
				sbd.putDouble("y2", (gp.getLatitudeE6() - 2500) / 1e6);
				sbd.putDouble("x",gp.getLongitudeE6()/1e6);
				sbd.putDouble("y",gp.getLatitudeE6()/1e6);
			}
		} else {
			// Fixed default search area
			sbd.putDouble("x1", 116.310739);
			// Fixed box for non-nearby searches, with the same corner order: y1 is the larger
			// latitude.
			sbd.putDouble("y1", 40.015902);
			sbd.putDouble("x2", 116.340994);
			sbd.putDouble("y2", 39.991378);
		}

		// rpGetData receives the outcome; pContent is set before search runs.
		SearchHandler sh = new SearchHandler(this, rpGetData);
		sh.pContent = this.getString(R.string.getting_content);
		sh.search(sbd);

	}

	/**
	 * A null bundle, an error status or a network code finishes the activity only when no page is
	 * shown, so a failed page change leaves the current page visible.
	 */
	private ResultProcessor rpGetData = new ResultProcessor() {

		@Override
		public void processResult(Bundle rsBundle) {
			isSearch = false;
			if (rsBundle == null) {
				if (res == null)
					finish();
			} else {
				switch (rsBundle.getInt("rsCode")) {
				case UrlGet.RC_SUCCESS:
					try {
						switch (new JSONObject(rsBundle.getString("rsData")).optInt("status")) {
						case 0:
							// On success the raw response and the current flags go into sbd; the
							// center is added again because onCreate reads it as strings and
							// parses it only when "center" is non-null.
							sbd.putString("res", rsBundle.getString("rsData"));
							sbd.putBoolean("autoRefreshMap", autoRefreshMap);
							Intent it = new Intent();
							it.setClass(ViewOnList.this, ViewOnList.class);
							it.putExtras(sbd);
							it.putExtra("center", center);
							it.putExtra("centerx", Double.toString(centerx));
							it.putExtra("centery", Double.toString(centery));
							it.putExtra("isNearBy", bd.getBoolean("isNearBy"));
							it.putExtra("keyword", bd.getString("keyword"));
							it.putExtra("ctype", bd.getInt("ctype"));
							it.putExtra("typename", bd.getString("typename"));
							startActivity(it);
							// Finishing after starting the new instance keeps only one result page
							// on the back stack.
							finish();
							break;
						default:
							Toast.makeText(ViewOnList.this, "异常错误", Toast.LENGTH_LONG).show();
							if (res == null)
								ViewOnList.this.finish();
						}
					} catch (Exception e) {
					}
					break;
				case UrlGet.RC_PARSEEXCEPTION:
				case UrlGet.RC_CONTAINERROR:
				case UrlGet.RC_NETERROR:
					Toast.makeText(ViewOnList.this, R.string.rc_neterror, Toast.LENGTH_LONG)
							.show();
					if (res == null)
						ViewOnList.this.finish();
					break;
				}
			}
		}

	};

	/**
	 * Stops location updates while paused; onResume registers again through getPosition if the
	 * search is nearby.
	 */
	protected void onPause() {
		super.onPause();
		if (location != null) {
			Common.releaseLocation("getnearby", 60000);
			location = null;
		}
	}

	protected void onResume() {
		super.onResume();
		// Nearby instances ask for a position on every resume, and getPosition searches only while
		// no page is shown.
		if (bd.getBoolean("isNearBy",false))
			getPosition();
		if (autoRefreshMap) {
			search();
		}
		// Clearing the flag in bd makes the map open automatically just once per instance.
		if (bd.getBoolean("autoRefreshMap")) {
			bd.putBoolean("autoRefreshMap", false);
			showOnMap();
		}
	}

	/**
	 * If initLocation fails it has already called finish, and location.ok being false then skips
	 * both branches.
	 */
	private void getPosition() {
		if (location == null)
			initLocation();
		if (location.ok) {
			if (location.lastpos != null) {
				lastpos = location.lastpos;
				if (res == null) {
					search();
				}
			} else if (res == null) {
				// The dialog can be cancelled, and cancelling it leaves the screen, because
				// without a fix a nearby search cannot run.
				pdialog = ProgressDialog.show(this,
						this.getString(R.string.waiting),
						this.getString(R.string.waitforlocation), true, true,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								ViewOnList.this.finish();
							}
						});
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.t_refresh);
		menu.add(Menu.NONE, 1, Menu.NONE, "返回");
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean check = true;
    	switch (item.getItemId()) {
		case 0:
			search();
			break;
		case 1:
			finish();
			break;
		// Id 2 opens TypeSelector with the current stype for 0 and 1, or the Common.urlSns address
		// for 3; other stypes start an empty intent.
		case 2:
			Intent it = new Intent();
			switch (bd.getInt("stype")) {
			case 0:
				it.setClass(this, TypeSelector.class);
				it.putExtra("stype", 0);
				break;
			case 1:
				it.setClass(this, TypeSelector.class);
				it.putExtra("stype", 1);
				break;
			case 3:
				it.setData(Uri.parse(Common.urlSns));
				break;
			default:
				break;
			}
			startActivity(it);
			break;
		default:
			check = super.onOptionsItemSelected(item);
		}
    	return check;
    }
    
    /**
     * Passes the full response as "rs" with type 2; request code 0 lets onActivityResult tell this
     * return apart from others.
     */
    private void showOnMap(){
    	if(res==null){
    		return;
    	}
    	Intent it = new Intent();
    	it.setClass(this, CampusNavActivity.class);
    	it.putExtra("rs", res.toString());
    	it.putExtra("type", 2);
    	it.putExtra("stype", bd.getInt("stype", 0));
    	it.putExtra("isNearBy", bd.getBoolean("isNearBy"));
    	if (center!=null) {
			it.putExtra("center", center);
			it.putExtra("centerx", Double.toString(centerx));
			it.putExtra("centery", Double.toString(centery));
		}
    	startActivityForResult(it,0);
    }

    /**
     * Same as showOnMap() but also passes the index of the item to highlight as "defaultTip".
     */
    private void showOnMap(int tip){
    	if(res==null){
    		return;
    	}
    	Intent it = new Intent();
    	it.setClass(this, CampusNavActivity.class);
    	it.putExtra("rs", res.toString());
    	it.putExtra("defaultTip", tip);
    	it.putExtra("type", 2);
    	it.putExtra("stype", bd.getInt("stype", 0));
    	it.putExtra("isNearBy", bd.getBoolean("isNearBy"));
    	if (center!=null) {
			it.putExtra("center", center);
			it.putExtra("centerx", Double.toString(centerx));
			it.putExtra("centery", Double.toString(centery));
		}
    	startActivityForResult(it,0);
    }

    /**
     * Only a RESULT_OK from request 0 matters; the refresh it asks for happens in onResume, which
     * runs after this callback.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	switch(requestCode){
    	case 0:
    		if (resultCode==RESULT_OK){
    			autoRefreshMap=true;
    		}
    		break;
    	}
    }
    
    
	/**
	 * The clicked view's id serves as the new stype; switching starts again at page 1, and
	 * clicking the current stype does nothing.
	 */
	private View.OnClickListener switchclick=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if (bd.getInt("stype",0)!=arg0.getId())
				search(arg0.getId(), bd.getBoolean("isNearBy",false), bd.getInt("ctype",0),
						1, bd.getInt("number",10), bd.getInt("withIntro",0), bd.getString("keyword"));
		}
	};

}
