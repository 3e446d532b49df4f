/*
 * Lists the segment texts of a route search result carried as JSON in the extras Bundle bd, under
 * a header naming the start and end. Header and footer rows open the route on the map or send it
 * for real-time guidance. Menu actions edit bd in place, either swapping the endpoints or changing
 * routeType, and hand it to shandler. Its callback rp stores the new JSON in bd, starts a fresh
 * activity with it and finishes this one, so bd flows from screen to screen.
 */
package com.telnovik.campus.map;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.campus.common.Common;
import com.telnovik.main.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveResult extends ListActivity {
	private JSONObject res;
	private int count;
	private Bundle bd;
	private TextView text_title;
	private RelativeLayout toplocal;
	private Button mapBt;
	
	/**
	 * Handles search replies by rsCode: 104000 carries data, 104002 means no result, and 104001
	 * and 104003 show a network error; other codes are ignored.
	 */
	protected ResultProcessor rp = new ResultProcessor() {
        @Override
		public void processResult(Bundle rsBundle) {
			switch (rsBundle.getInt("rsCode")) {
			// search finished with data
			case UrlGet.RC_SUCCESS:
				try {
					JSONObject data = new JSONObject(rsBundle.getString("rsData"));
					// A count of zero or less is treated as no result; JSON errors are swallowed
					// with no message.
					if (data.getInt("count")<=0) {
						Toast.makeText(DriveResult.this, "没有搜索到自驾路线的信息", Toast.LENGTH_LONG).show();
					} else {
						bd.putString("rs", data.toString());
						Intent it = new Intent();
						it.putExtras(bd);
						// Only stype 1 sets the target class, reopening this same screen with the
						// new result.
						switch(bd.getInt("stype")) {
						case 1:
							it.setClass(DriveResult.this, DriveResult.class);
						}
						startActivity(it);
						finish();
					}
				} catch (Exception e) {}
				break;
				
			// no result
			case UrlGet.RC_CONTAINERROR:
				Toast.makeText(DriveResult.this, "没有搜索到自驾路线的信息", Toast.LENGTH_LONG).show();
				break;
				
			case UrlGet.RC_PARSEEXCEPTION:
			case UrlGet.RC_NETERROR:
				Toast.makeText(DriveResult.this, R.string.rc_neterror, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	/**
	 * Field initializers run in order, so rp already exists when this handler is built.
	 */
	protected SearchHandler shandler = new SearchHandler(this, rp);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.driveresult);
		bd = this.getIntent().getExtras();
		text_title = (TextView)findViewById(R.id.textdrive);
		toplocal = (RelativeLayout)findViewById(R.id.topdrive);
		
		mapBt = new Button(this);
		mapBt.setText("地图");
		mapBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnMap();
			}
		});
		// The map button has a fixed 70 px height and sits at the right and top edges of the title
		// view inside the top bar.
		RelativeLayout.LayoutParams pMap = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 70);
		pMap.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		pMap.addRule(RelativeLayout.ALIGN_RIGHT, R.id.textdrive);
		pMap.addRule(RelativeLayout.ALIGN_TOP, R.id.textdrive);
		toplocal.addView(mapBt, pMap);
		
		text_title.setText("路径搜索结果");
		// A city in the extras is written through Setting and committed.
		if(bd.containsKey("city")) {
			Setting s = new Setting(this);
			s.e.putString("city", bd.getString("city"));
			s.e.commit();
		}
		
		try {
			res = new JSONObject(bd.getString("rs"));
			count = res.getInt("count");

			TextView tv = new TextView(this);
			tv.setText(getString(R.string.rs_drive)+"\n"+getString(R.string.rs_start)+bd.getString("start")+"\n"+getString(R.string.rs_end)+bd.getString("end"));
			
			tv.setPadding(10,10,10,10);
			tv.setBackgroundColor(Color.WHITE);
			tv.setTextColor(Color.BLACK);

			// Headers and footers are added before setListAdapter, which older ListView versions
			// require; the text header comes first, above the map row.
			getListView().addHeaderView(tv);
			
			// hideRealtime hides both the map row and the real-time row, not only the latter.
			if (!bd.getBoolean("hideRealtime", false)) {
				addShowOnMap();
				addShowRealtime();
			}
			
			JSONArray ja = res.getJSONArray("segmengList");
			// Any JSON error ends this block silently, leaving the list without an adapter.
			String[] l = new String[count];
			for(int i=0; i<count; ++i) {
				l[i] = ja.getJSONObject(i).getString("textInfo");
				// In each segment text, the word for driving is replaced with the word for
				// walking.
				l[i] = l[i].replace("行驶", "步行");
			}
			
			this.setListAdapter(new ArrayAdapter<String>(this, R.layout.driveitem, l));
		} catch (Exception e) {

		}
	}

	private void addShowOnMap() {
		LinearLayout myItem = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.listclickitem, getListView(), false);
		ImageView myImg = (ImageView)myItem.findViewById(R.id.listclickitemimg);
		myImg.setImageResource(R.drawable.showonmap);
		
		TextView myTxt = (TextView)myItem.findViewById(R.id.listclickitemtext);
		myTxt.setText(R.string.rs_showonmap);
		
		getListView().addHeaderView(myItem);
		
		myItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showOnMap();
			}
		});
	}
	
	private void addShowRealtime() {
		LinearLayout myItem = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.listclickitem, getListView(), false);
		ImageView myImg = (ImageView)myItem.findViewById(R.id.listclickitemimg);
		myImg.setImageResource(R.drawable.realtime_l);
		
		TextView myTxt = (TextView)myItem.findViewById(R.id.listclickitemtext);
		myTxt.setText("实时导游此段路线");
		
		getListView().addFooterView(myItem);
		
		myItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRealtime();
			}
		});
	}

	/**
	 * Passes the whole of bd, including the rs JSON, to the map screen.
	 */
	protected void showOnMap() {
		Intent it = new Intent();
		it.setClass(this, CampusNavActivity.class);
		it.putExtras(bd);
		this.startActivity(it);
	}

	/**
	 * Packs the route into a one-entry plan array under the key plan, with what set to 1, and
	 * sends it as a JSON string extra; any exception aborts silently.
	 */
	private void showRealtime() {
		try {
			Intent it = new Intent();
			JSONObject json = new JSONObject();
			JSONArray plan = new JSONArray();
			JSONObject travel = new JSONObject();
			travel.put("tid",0);
			travel.put("planid", 0);
			travel.put("order",0);
			Setting s = new Setting(this);
			// Start and end city both come from the same stored value, with the same fixed
			// default.
			travel.put("startcity", s.s.getString("city", "北京"));
			travel.put("endcity",s.s.getString("city", "北京"));
			travel.put("startplace", bd.getString("start"));
			travel.put("endplace", bd.getString("end"));
			travel.put("startx", bd.getString("x1"));
			travel.put("endx", bd.getString("x2"));
			travel.put("starty", bd.getString("y1"));
			travel.put("endy", bd.getString("y2"));
			travel.put("traveltype", 0);
			travel.put("totalprice", 0);
			travel.put("detail", bd.getString("rs"));
			Date now = new Date();
			// The time window opens one minute ago (60000 ms) and closes one hour ahead (3600000
			// ms).
			travel.put("starttime", Common.formatDate(new Date(now.getTime()-60000)));
			travel.put("endtime", Common.formatDate(new Date(now.getTime()+3600000)));
			json.put("what", 1);
			plan.put(travel);
			json.put("plan", plan);
			it.putExtra("json", json.toString());
			startActivity(it);
		} catch (Exception e) {}
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
    {
		// These item ids are the cases switched on in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.menu_lineback);
		menu.add(0, 2, 0, R.string.menu_routetype);
		return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case 0:
        	// Swaps the x, y and name of start and end in bd itself, so the reversed route reaches
        	// rp and the next screen.
        	String temp = bd.getString("x1");
			bd.putString("x1", bd.getString("x2"));
			bd.putString("x2", temp);
			temp = bd.getString("y1");
			bd.putString("y1", bd.getString("y2"));
			bd.putString("y2", temp);
			temp = bd.getString("start");
			bd.putString("start", bd.getString("end"));
			bd.putString("end", temp);
			shandler.search(bd);
        	break;
        case 1:
        	bd.putInt("stype", 0);
        	shandler.search(bd);
        	break;
        case 2:
        	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        	String[] items={"速度优先","费用优先","距离优先"};
        	// The choices map to routeType 0, 1 and 2 in list order, with the stored one
        	// preselected; picking the current type does not search again.
        	builder.setSingleChoiceItems(items, bd.getInt("routeType", 0), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item != bd.getInt("routeType", 0)) {
						bd.putInt("routeType", item);
						shandler.search(bd);
					}
				}
			});
        	builder.setTitle(R.string.input_routetype);
        	AlertDialog alert=builder.create();
        	alert.show();
        	break;
        }
        return true;
    }
}
