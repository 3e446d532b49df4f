/*
 * Collects a start and an end (or a keyword) from two text fields, builds a request Bundle in
 * search and hands it to SearchHandler, whose answer comes back through the ResultProcessor rp.
 * The Bundle gotbd is the shared state: points picked from the map, from a result list or moved by
 * the swap button are stored there, and search copies their coordinates only while the field text
 * still equals the stored name. A route request missing a coordinate is first sent as a place
 * search; the user's pick is stored by setPoint, search runs again, and once both ends have
 * coordinates the result activity is started and this form finishes. NGNLocation is created on
 * demand, released in onPause, and used whenever a field holds the my-location text.
 */
package com.telnovik.campus.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.campus.common.GPSFix;
import com.telnovik.campus.common.NGNLocation;
import com.telnovik.main.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveSearchForm extends Activity{	
	protected EditText startEt; 
	protected EditText endEt;
	protected ImageButton exchangeBt;
	protected ImageButton searchBt;
	protected ImageButton exBt1;
	protected ImageButton exBt2;
	private NGNLocation location=null;
	private Location place=null;
	/**
	 * Set to 1 or 2 by the start or end expander click just before its context menu opens, read by
	 * onContextItemSelected to pick the target field, then reset to 0.
	 */
	private int state=0;
	/**
	 * These six copies of the last custom start and end name and coordinates let the swap button
	 * move them into the other end's keys of gotbd.
	 */
	private String startname;
	private String startx;
	private String starty;
	private String endname;
	private String endx;
	private String endy;
	/**
	 * The launching intent's extras, or a new Bundle; changed as points are chosen and put back
	 * into the intent in onStop.
	 */
	private Bundle gotbd;
	private TextView text_title;
	/**
	 * Last request built by search; rp checks which coordinates it lacked and adds the raw result
	 * under "rs" for the pick dialog.
	 */
	private Bundle bdsearch;
	private boolean firstGotLocation; 	//true=首次获得定位时提示
	protected History history;
	protected Setting setting;
	protected int type;		// 0=搜索，1=路线
	protected int stype;	// type=1时: 0=公交，1=步行，2=公交线路
	protected ResultProcessor rp=new ResultProcessor(){
		// For type 1 each known stype shows its own toast and returns, so the toast at the end
		// only runs for type 0 or for values no case matches, which leave the text empty.
		private void tip(){
			String tip="";
			switch(type){
				case 0:tip="没有搜索到相关地点信息";break;
				case 1:
					switch(stype){
						case 0:
							tip="没有搜索到公交";
							Toast.makeText(DriveSearchForm.this, tip, Toast.LENGTH_LONG).show();
							return;
						case 1:
							tip="没有搜索到步行路线的信息";
							Toast.makeText(DriveSearchForm.this, tip, Toast.LENGTH_LONG).show();
							return;
						case 2:
							tip="没有搜索到公交线路的信息";
							Toast.makeText(DriveSearchForm.this, tip, Toast.LENGTH_LONG).show();
							return;
					}
			}
			Toast.makeText(DriveSearchForm.this, tip, Toast.LENGTH_LONG).show();
		}
		@Override
		public void processResult(Bundle rsBundle){
			int rc=rsBundle.getInt("rsCode");
			switch(rc){
			case UrlGet.RC_SUCCESS:
				try{
					JSONObject jo=new JSONObject(rsBundle.getString("rsData"));
					int count=jo.getInt("count");
					// This break leaves the outer switch on rc, so no activity is started; a JSON
					// parse failure is swallowed and processing goes on.
					if(count<=0){
						tip();
						break;
					}
				}catch(Exception e){}
				Intent it=new Intent();
				Bundle bd=bdsearch;
				bd.putString("rs", rsBundle.getString("rsData"));
				switch(type){
					case 0:
					case 2:
						break;
					case 1:
						switch(stype){
							case 2:		//列出公交结果
								// Bus line results go to the map with the result data, are recorded
								// in history, and this form closes.
								it.setClass(DriveSearchForm.this, CampusNavActivity.class);
								it.putExtras(bd);
					    		history.recordHistory(bd);
								startActivity(it);
								finish();
								break;
							case 0:
							case 1:
								// Missing coordinates mean search sent a place keyword search
								// instead of a route; the start is filled before the end.
								if(!bdsearch.containsKey("x1") || !bdsearch.containsKey("x2")){	//补齐起点终点坐标信息
									try{	
										JSONObject rs=new JSONObject(rsBundle.getString("rsData"));
							        	AlertDialog.Builder builder=new AlertDialog.Builder(DriveSearchForm.this);			//构造选择框
							        	String[] items=new String[rs.getJSONArray("poilist").length()];
							        	JSONArray ja=rs.getJSONArray("poilist");
							        	// With several candidates the user chooses from a dialog;
							        	// with a single one it is taken directly.
							        	if(ja.length()>1){
								        	for(int i=0;i<ja.length();i++)items[i]=ja.getJSONObject(i).getString("name");		//更新内容
								        	builder.setItems(items, new DialogInterface.OnClickListener(){
								    			public void onClick(DialogInterface dialog, int item){
								    				try{
								    					// The list is read back from bdsearch because the
								    					// click comes later. Example: start "A" without
								    					// coordinates, end with x2 known; picking item 0
								    					// calls setPoint(p,1), which sets startEt to the
								    					// item name and gotbd start/x1/y1, so the next
								    					// search finds matching text and sends a full route.
								    					JSONObject p=new JSONObject(bdsearch.getString("rs")).getJSONArray("poilist").getJSONObject(item);	//取出所选点的信息
								    					if(!bdsearch.containsKey("x1"))setPoint(p,1);
								    					else if(!bdsearch.containsKey("x2"))setPoint(p,2);
								    					search();
								    				}catch(Exception e){
								    				}
								    		    }
								    	    }
								        	);
								        	if(!bdsearch.containsKey("x1"))builder.setTitle(R.string.input_start);	
								        	else if(!bdsearch.containsKey("x2"))builder.setTitle(R.string.input_end);
								        	AlertDialog alert=builder.create();
								        	alert.show(); 
							        	}else{
							        		if(!bdsearch.containsKey("x1"))setPoint(ja.getJSONObject(0),1);	
								        	else if(!bdsearch.containsKey("x2"))setPoint(ja.getJSONObject(0),2);
								        	search();
							        	}	
									}catch(Exception e){
						        	}		
								}else{
									// Walking results (stype 1) go to DriveResult with the
									// realtime part hidden, bus results (stype 0) to the map.
									if(stype!=0){
										it.setClass(DriveSearchForm.this, DriveResult.class);
										bd.putBoolean("hideRealtime", true);
									}else it.setClass(DriveSearchForm.this, CampusNavActivity.class);
									it.putExtras(bd);
						    		history.recordHistory(bd);
									startActivity(it);
									finish();
								}		
								break;
						}
						break;
				}
				break;
			// Codes 104001 and 104003 both show the network error message.
			case UrlGet.RC_PARSEEXCEPTION:
			case UrlGet.RC_NETERROR:
				Toast.makeText(DriveSearchForm.this, R.string.rc_neterror, Toast.LENGTH_LONG).show();
				break;
			case UrlGet.RC_CONTAINERROR:
				tip();
				break;
			}
		}
	};
	/**
	 * Created at field init with rp, so every answer to shandler.search arrives in
	 * rp.processResult.
	 */
	private SearchHandler shandler=new SearchHandler(this,rp); 

	protected void onStop(){
		super.onStop();
		// Saves the current stype into the intent so a later start of the form reads it back in
		// onCreate.
		gotbd.putInt("stype", stype);
		this.getIntent().putExtras(gotbd);
	}
	
	protected void onPostResume(){
		super.onPostResume();
		// Runs on every resume, so a caller can open the form with both ends filled and search at
		// once.
		if(gotbd.getBoolean("autoSearch", false))search();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.drivesearchform);
		startEt=(EditText) findViewById(R.id.edt_start);
		startEt.setPadding(70, 0, 0, 0);
		startEt.setSingleLine(true);
		endEt=(EditText) findViewById(R.id.edt_end);
		endEt.setPadding(70, 0, 0, 0);
		endEt.setSingleLine(true);
		exchangeBt=(ImageButton)findViewById(R.id.exchange);
		searchBt=(ImageButton)findViewById(R.id.drivesearch);
		exBt1=(ImageButton)findViewById(R.id.startexpander);
		exBt2=(ImageButton)findViewById(R.id.endexpander);
		// Only fields holding the literal custom-place text carry their coordinates across; other
		// swapped text no longer equals the names in gotbd, so search will not reuse their old
		// coordinates.
		exchangeBt.setOnClickListener(new View.OnClickListener(){		//交换起点终点
			@Override
			public void onClick(View v) {
				String st1=startEt.getText().toString();
				String st2=endEt.getText().toString();
                startEt.setText(st2);
                endEt.setText(st1);
                if(st1.equals("自定义地点")){
                	gotbd.putString("end", startname);
                	gotbd.putString("x2", startx);
                	gotbd.putString("y2", starty);
                }
                if(st2.equals("自定义地点")){
                	gotbd.putString("start", endname);
                	gotbd.putString("x1", endx);
                	gotbd.putString("y1", endy);
                }
                // Reload the copies from gotbd so a second swap moves the current values back.
                endname=gotbd.getString("end");	
        		endx=gotbd.getString("x2");
        		endy=gotbd.getString("y2");
        		startname=gotbd.getString("start");	
        		startx=gotbd.getString("x1");
        		starty=gotbd.getString("y1");
			}
		});
		searchBt.setOnClickListener(new View.OnClickListener(){		//搜索
			@Override
			public void onClick(View v) {
				search();
			}
		});
		exBt1.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){		//设置起点ContextMenu
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0,0,0,R.string.input_choosefrommap);
    			menu.add(0,1,1,R.string.input_mylocation);
			}
		});
		exBt1.setOnClickListener(new View.OnClickListener(){			//起点Button响应
			public void onClick(View p1)
				{
					// Tells onContextItemSelected that the chosen item applies to the start field.
					state=1;
					p1.showContextMenu();
				}
		});
		exBt2.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){		//设置终点ContextMenu
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {		
				menu.add(0,0,0,R.string.input_choosefrommap);
    			menu.add(0,1,1,R.string.input_mylocation);
			}
		});
		exBt2.setOnClickListener(new View.OnClickListener(){			//终点Button响应
			public void onClick(View p1){
					state=2;
					p1.showContextMenu();
				}
		});
				
		text_title=(TextView)findViewById(R.id.textdrive);
		text_title.setText("路径搜索");
		setting=new Setting(this);
		history=new History(this);
		Bundle bd=this.getIntent().getExtras();
		gotbd=bd;
		// Without extras the form starts as a type 0, stype 0 search with an empty gotbd.
		if(bd==null){	//若无参数，则默认
			gotbd=new Bundle();
			type=0;
			stype=0;
		}else{		//有参数，初始化
			type=bd.getInt("type",0);
			stype=bd.getInt("stype",0);
			// A city passed in is committed to Setting, where search reads it with its own
			// default.
			if(bd.containsKey("city")){
				setting.e.putString("city", bd.getString("city"));
				setting.e.commit();
			}
		}

		if(gotbd.containsKey("start")){					//设置起点、终点
			startEt.setText(gotbd.getString("start"));
		}else{
			// With no start given, the start field defaults to the user's location and positioning
			// begins.
			useMyLocation(1);
		}
		if(gotbd.containsKey("end")){		
			endEt.setText(gotbd.getString("end"));
		}	
	}
	
	@Override
	protected void onPause(){		//停止定位
		super.onPause();
		// Setting location to null makes the next useMyLocation build a new listener.
		if(location!=null&&location.ok)location.release();
		location=null;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
        // Reset so the "got location" toast shows once after each resume.
        firstGotLocation=true;
        if(startEt.getText().toString().equalsIgnoreCase(this.getString(R.string.input_mylocation)) || 	//如果含有自己位置,开始定位
		   endEt.getText().toString().equalsIgnoreCase(this.getString(R.string.input_mylocation)))
		    useMyLocation(-1);
	}
	
	/**
	 * Item 0 opens the map picker and item 1 uses the current location, both for the field chosen
	 * by state.
	 */
	public boolean onContextItemSelected(android.view.MenuItem aItem)	//菜单处理
		{
			try{
				switch(aItem.getItemId())
					{
						case 0:
							getPointFromMap(state);
							break;
						case 1:
							useMyLocation(state);
							break;
					}
				state=0;
			}catch(Exception e){}
			return true;
		}

	/**
	 * Builds NGNLocation only once per resume cycle; start -1 only starts positioning, 0 or 1
	 * fills the start field and 2 the end field.
	 */
	protected void useMyLocation(int start){	//start: -1=只起动定位;0=起点;1=起点;2=终点
		if(location==null){
			location=new NGNLocation(this,8000,0,new LocationListener(){
            @Override
            public void onLocationChanged(Location location){
					if(firstGotLocation){
                    Toast.makeText(DriveSearchForm.this, R.string.gotlocation, Toast.LENGTH_LONG).show();
                    firstGotLocation=false;}
            }
            @Override
            public void onProviderDisabled(String provider){}
            @Override
            public void onProviderEnabled(String provider){}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras){}
        });
        if(!location.ok){
        	Toast.makeText(this, "无法获得位置信息", Toast.LENGTH_LONG).show();
        }
		}
        switch(start){
			case 0:
			case 1:startEt.setText(R.string.input_mylocation);break;
			case 2:endEt.setText(R.string.input_mylocation);break;
		}		
	}
	
	/**
	 * True when location is ok and either lastsrc is not 1 or the last fix is at most 60 s old;
	 * with lastsrc 1 and a fix 90 s old it shows the wait message and returns false. Also sets
	 * place, which getGPSx and getGPSy read.
	 */
	private boolean checkLocation(){
		boolean back=false;
		if(this.location==null)useMyLocation(-1);
		if(location.ok){
			place=location.lastpos;
			long t1=place==null?0:place.getTime();
			long t2=(new Date()).getTime();
			if((((place==null||t1<t2-60000) && location.lastsrc==1))){
				Toast.makeText(DriveSearchForm.this, R.string.waitforlocation, Toast.LENGTH_SHORT).show();
			}else{
				back=true;
			}
		}else{
			Toast.makeText(DriveSearchForm.this, R.string.mylocation_err, Toast.LENGTH_SHORT).show();
		}
		return back;
	}
	
	/**
	 * Request code 0 and the target passed as stype let onActivityResult know which field the
	 * picked point belongs to.
	 */
	protected void getPointFromMap(int target){		//从地图获得点坐标 0=起点;1=起点;2=终点
		Intent it=new Intent();
		it.setClass(this, CampusNavActivity.class);
		Bundle bd=new Bundle();
		bd.putInt("type", -1);
		bd.putInt("stype", target);
		it.putExtras(bd);
		this.startActivityForResult(it,0);
	}

	private void search(){
		String et1v=startEt.getText().toString();	//起点	
		String et2v=endEt.getText().toString();		//终点	
		Bundle bdsearch=new Bundle();
		// Each call starts a fresh request and makes it the one rp will check.
		this.bdsearch=bdsearch;
		bdsearch.putInt("type", type);
		bdsearch.putInt("stype", stype);
		try{
			switch(type){
				case 0:
					switch(stype){
						case 0:		//自动补全
							bdsearch.putInt("page", 1);
							bdsearch.putInt("number", 8);
							bdsearch.putString("city",setting.s.getString("city", "北京"));
							bdsearch.putString("keyword", et2v);
							break;
						case 1:		//手动选择中心
							bdsearch.putInt("page", 1);
							bdsearch.putInt("number", 8);
							bdsearch.putString("city",setting.s.getString("city", "北京"));
							bdsearch.putString("center", et1v);
							bdsearch.putString("keyword", et2v);
							// Stored center coordinates are reused only while the center text
							// still equals the stored center name.
							if(gotbd.containsKey("center")&&gotbd.containsKey("centerx"))
								if(gotbd.getString("center").equalsIgnoreCase(et1v)){
									bdsearch.putString("centerx", gotbd.getString("centerx"));
									bdsearch.putString("centery", gotbd.getString("centery"));
								}
							// The my-location text overrides stored coordinates; a stale or failed
							// fix aborts the search with a toast.
							if(et1v.equalsIgnoreCase(this.getString(R.string.input_mylocation))){
								if(!checkLocation())return;
								bdsearch.putString("centerx", getGPSx());
								bdsearch.putString("centery", getGPSy());
							}
							break;
						case 2:
							bdsearch.putString("city",setting.s.getString("city", "北京"));
							bdsearch.putString("busStop", et2v);
							break;
					}
					break;
				case 1:
					switch(stype){
						case 0:
						case 1:
							bdsearch.putString("city",setting.s.getString("city", "北京"));
							bdsearch.putString("start", et1v);
							bdsearch.putString("end", et2v);
							if(gotbd.containsKey("start")&&gotbd.containsKey("x1")){
								if(gotbd.getString("start").equalsIgnoreCase(et1v)){
									bdsearch.putString("x1", gotbd.getString("x1"));
					    			bdsearch.putString("y1",gotbd.getString("y1"));
								}
							}
			    			if(gotbd.containsKey("end")&&gotbd.containsKey("x2"))
							if(gotbd.getString("end").equalsIgnoreCase(et2v)){
								bdsearch.putString("x2", gotbd.getString("x2"));
				    			bdsearch.putString("y2",gotbd.getString("y2"));
							}
							if(et1v.equalsIgnoreCase(this.getString(R.string.input_mylocation))){
								if(!checkLocation())return;
								bdsearch.putString("x1", getGPSx());
								bdsearch.putString("y1", getGPSy());
							}
							if(et2v.equalsIgnoreCase(this.getString(R.string.input_mylocation))){
								if(!checkLocation())return;
								bdsearch.putString("x2", getGPSx());
								bdsearch.putString("y2", getGPSy());
							}
							// Turns the request into a page-1, 8-item place search for the first
							// end without coordinates; this.type and this.stype stay unchanged, so
							// rp still takes the route branch when the list returns.
							if(!bdsearch.containsKey("x1") || !bdsearch.containsKey("x2")){
								bdsearch.putInt("type", 0);
								bdsearch.putInt("stype", 0);
								bdsearch.putInt("page", 1);
								bdsearch.putInt("number", 8);
								if(!bdsearch.containsKey("x1"))bdsearch.putString("keyword", et1v);
								else if(!bdsearch.containsKey("x2"))bdsearch.putString("keyword", et2v);
							}
							break;
						case 2:
							bdsearch.putString("city",setting.s.getString("city", "北京"));
							bdsearch.putString("busName", et2v);
							break;
					}
			}
			// Any exception while building or sending aborts the search silently.
			shandler.search(bdsearch);
		}catch(Exception e){}
	}

    private String getGPSy()
		{
			// Both GPSFix calls take longitude first; place must have been set by checkLocation
			// before this runs.
			return String.valueOf(GPSFix.getLat(place.getLongitude(),place.getLatitude()));
		}

    private String getGPSx()
		{
			return String.valueOf(GPSFix.getLng(place.getLongitude(),place.getLatitude()));
		}
    
    /**
     * The map picker returns x, y and the stype it was opened with; the point is stored under the
     * custom-place name.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 0:				//之前是地图
            if (resultCode == RESULT_OK) {		//选点
            	Bundle bd=data.getExtras();
				try{
					 JSONObject jo=new JSONObject();
					 jo.put("name", getString(R.string.input_custom));
					 jo.put("x", bd.getString("x"));
					 jo.put("y", bd.getString("y"));
					 setPoint(jo,bd.getInt("stype"));
	        	 }catch(Exception e){}
            } 
            break;
        }
    }
	
    private void setPoint(JSONObject p, int startorend){
			// Case 0 only updates the search center; cases 1 and 2 also keep the copies used by
			// the swap button.
			switch(startorend){		//0=定位起点 1=起点,2=终点
			case 0:try{
				startEt.setText(p.getString("name"));		//更新地点名称
				gotbd.putString("center", p.getString("name"));
				gotbd.putString("centerx", p.getString("x"));		//更新x坐标
				gotbd.putString("centery", p.getString("y"));		//更新y坐标
	    	}catch(Exception e){};break;
			case 1:try{
				startEt.setText(p.getString("name"));		//更新地点名称
				gotbd.putString("start", p.getString("name"));
				gotbd.putString("x1", p.getString("x"));		//更新x坐标
				gotbd.putString("y1", p.getString("y"));		//更新y坐标
				startname=p.getString("name");	
        		startx=p.getString("x");
        		starty=p.getString("y");
	    	}catch(Exception e){};break;
			case 2:try{
				endEt.setText(p.getString("name"));		//更新地点名称
				gotbd.putString("end", p.getString("name"));
				gotbd.putString("x2", p.getString("x"));		//更新x坐标
				gotbd.putString("y2", p.getString("y"));		//更新y坐标
				endname=p.getString("name");	
        		endx=p.getString("x");
        		endy=p.getString("y");
	    	}catch(Exception e){};
			}				
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {		//设置菜单
		// Item ids 0 and 1 here map to search and finish in onOptionsItemSelected.
		menu.add(0,0,0,R.string.search);
		menu.add(0,1,0,R.string.cancel);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	//菜单按键
		switch(item.getItemId()){
			case 0:					//搜索
				search();
				break;
			case 1:					//返回
				finish();
				break;
			case 2:
				Intent it=new Intent();
				it.setClass(this, HistoryResult.class);
				startActivity(it);
				finish();
		}
		return true;
	}
}
