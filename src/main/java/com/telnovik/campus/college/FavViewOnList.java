/*
 * Lists the user's favourites from Common.getFav, last stored entry first, each with an icon and
 * one line of info. Tapping a row opens the matching detail screen. A long press offers deletion
 * of one entry, and the options menu clears them all. After either change the activity finishes
 * and restarts itself, which rebuilds the list from the updated store. The handlers treat a row's
 * id as its index in favs.
 */
package com.telnovik.campus.college;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.campus.common.Common;
import com.telnovik.campus.common.IconItem;
import com.telnovik.campus.common.IconListAdapter;
import com.telnovik.campus.map.LocalSearch;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavViewOnList extends ListActivity {
	private TextView text_title;
	/**
	 * Filled in buildContent and read by the click handler, so the indexes given to the rows must
	 * stay in step with it.
	 */
	private JSONArray favs;
	/**
	 * Set when a context menu opens and read by onContextItemSelected.
	 */
	private int currentId;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favviewonlist);
		buildContent();
	}
	
	private void buildContent() {
		text_title = (TextView)findViewById(R.id.textfav);
		text_title.setText("收藏");
		List<IconItem> l = new ArrayList<IconItem>();
		try {
			favs = Common.getFav();
			if (favs.length()==0) addNoResult();
			else for (int i = favs.length()-1; i >= 0; i--)	{
				try {
				JSONObject item = favs.getJSONObject(i);
				// Only favtype 0 and 1 produce rows; an entry of any other type is left out of the
				// list.
				switch(item.getInt("favtype")) {
				case 0:{//point
					String info = item.getString("tname");
					    l.add(new IconItem(i, item.getString("name"),LocalSearch.getIcon(0, item.getInt("tid"), 0),info,0));
						break;
					}
				case 1:{//service
					String info = item.getJSONObject("data").getString("intro");
				    l.add(new IconItem(i, item.getString("name"),LocalSearch.getIcon(1, item.getInt("type"), 0),info,0));
					break;
				}
				}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}

		setListAdapter(new IconListAdapter(getLayoutInflater(),l));
		registerForContextMenu(this.getListView());
	}
	private void addNoResult() {
		TextView noresult = new TextView(this);
		noresult.setText("您还没有收藏任何条目。在地点或服务条目上长按，可添加收藏。");
		noresult.setTextSize(20f);
		noresult.setTextColor(Color.BLACK);
		noresult.setBackgroundColor(Color.WHITE);
		noresult.setPadding(10, 10, 10, 10);
		// Added as a list header so that the message appears even though the adapter is empty.
		this.getListView().addHeaderView(noresult);
	}
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			Intent it = new Intent();
			// The row id is used as an index into favs; for example, the row built from favs[3]
			// has id 3.
			int stype = favs.getJSONObject((int) id).getInt("favtype");
			switch(stype){
			case 0:
				it.setClass(this,ViewPoiDetail.class);
				it.putExtra("poiid",favs.getJSONObject((int) id).getInt("poiid"));
				break;
			case 1:
				JSONObject s = favs.getJSONObject((int) id);
				// Service entries get their intent from ViewService, which replaces the empty
				// intent made above.
				it = ViewService.getIntent(s);
				break;
			}
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = 
	    	(AdapterView.AdapterContextMenuInfo)menuInfo;
		// Remembers which entry was long-pressed, because the menu callback receives only the
		// chosen item.
		currentId=(int)info.id;

	    menu.add(0, 0, 0, "删除收藏");
	}
	 public boolean onContextItemSelected(MenuItem item) {
		    try {
				 switch(item.getItemId())
				    {
				        case 0:
				        	if(Common.delFav(currentId))  {
				        		Toast.makeText(FavViewOnList.this, "删除收藏成功", Toast.LENGTH_LONG).show();
				        		// Finishing and restarting with the same intent rebuilds the list
				        		// from the changed store.
				        		finish();
								startActivity(getIntent());
				        	}
				        	break;
				    }
					
			} catch (Exception e) {
			}
		    return true;
	 }
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		menu.add(0, 0, 0, "清空收藏");
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		 switch(item.getItemId())
		    {
		        case 0:
		        	Common.cleanFav();
					 finish();
					 startActivity(getIntent());
		            returnValue = true;
		            break;
		        default:
		            returnValue = super.onOptionsItemSelected(item);
		            break;
		    }
		    return returnValue;
	}
	
}
