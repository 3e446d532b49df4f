/*
 * Lists bus stations from a string-array resource, skipping entries equal to "x", and returns the
 * tapped row to the caller as an activity result. LIST_INDEX_TO_FULL_INDEX maps each list position
 * to its index in STATION_NAME and is shared by onCreate and the adapter. Tapping a row puts that
 * row's position into the result intent under CLICKED_STATION_INDEX and finishes. The action bar's
 * Up button also finishes, but sets no result.
 */
package com.telnovik.bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

import java.util.ArrayList;

public class BusStationInfoActivity extends SherlockActivity {
  private String[] STATION_NAME;
  /**
   * Static, so it outlives each activity instance and is built only on the first onCreate in the
   * process. It therefore assumes the station array does not change while the process lives.
   */
  private static final ArrayList<Integer> LIST_INDEX_TO_FULL_INDEX 
       = new ArrayList<Integer>();
  
  public static final String CLICKED_STATION_INDEX = "clicked_station_index";
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case android.R.id.home:
          finish();
          return true;
      default:
          return super.onOptionsItemSelected(item);
      }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if(DeviceDetection.IS_DEVICE_SAMSUNG)
      setTheme(R.style.GreenThemeSamsung);
    else
      setTheme(R.style.GreenTheme);
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.bus_station_list_layout);
    
    //action bar support
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.icon_bus);
        String title = getResources().getString(R.string.bus_station_info);
        actionBar.setTitle(title);
    }
    
    
    STATION_NAME = getResources().getStringArray(R.array.bus_station_names);
    //filter the stations
    if(LIST_INDEX_TO_FULL_INDEX.size()==0) {
      for(int i=0;i<STATION_NAME.length;i++) {
        if(!STATION_NAME[i].equals("x"))
          LIST_INDEX_TO_FULL_INDEX.add(i);
      }
    }
    
    ListView stationListView = (ListView)findViewById(R.id.bus_station_listview);
    stationListView.setAdapter(new BusStationListAdapter());
    stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent dataIntent = new Intent();
        // This is the filtered list position, not the index into the full station array; with the
        // example above, tapping "B" returns 1, not 2.
        dataIntent.putExtra(CLICKED_STATION_INDEX, position);
        BusStationInfoActivity.this.setResult(RESULT_OK, dataIntent);
        BusStationInfoActivity.this.finish();
      }});
  }
  
  /**
   * Adapter over the shared mapping. getItem and getItemId return null and 0, so click handling
   * relies only on the position.
   */
  class BusStationListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return LIST_INDEX_TO_FULL_INDEX.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View tView = convertView;
      
      // Recycled rows are reused, and a new row is inflated only when none is passed in.
      if(tView==null) {
        getLayoutInflater();
        tView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.bus_station_list_item,null);
      }
      
      int fullIdx = LIST_INDEX_TO_FULL_INDEX.get(position);
      
      TextView idxTextView = (TextView)tView.findViewById(R.id.bus_station_list_item_idx);
      // Row numbers are 1-based over the filtered list, so position 0 shows "1" even if the first
      // raw entry was skipped.
      idxTextView.setText(""+(position+1));
      TextView nameTextView = (TextView)tView.findViewById(R.id.bus_station_list_item_name);
      nameTextView.setText(STATION_NAME[fullIdx]);
      
      return tView;
    }
    
  }
}
