/*
 * Backs a ListView with a list of addDevice records, reusing or inflating one row per item and
 * filling it with the record's IP, login time and extra text. The adapter holds the caller's list
 * by reference, so edits made through addaddDevice, clear or getaddDeviceList reach the rows on
 * the next redraw. Only addDatas both swaps the list and asks the view to redraw.
 */
package com.telnovik.timecapsule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.push.models.addDevice;

import java.util.List;

public class AddDeviceAdapter extends BaseAdapter{
	public static final String TAG = AddDeviceAdapter.class.getSimpleName();
	/**
	 * Read directly by getCount and getView, so it must be non-null before the list is drawn.
	 */
	private List<addDevice> adddeviceList = null;  
	private Context mContext; 
	private ListView listView;
	
	
	public AddDeviceAdapter(Context mContext, List<addDevice> adddeviceList,ListView listView) {
		this.adddeviceList = adddeviceList;
		this.mContext = mContext;
		this.listView = listView;
	}
	
	/**
	 * Appends without calling notifyDataSetChanged, so the rows only change once the caller
	 * notifies the adapter.
	 */
	public boolean addaddDevice(addDevice adddevice){
		return this.adddeviceList.add(adddevice);
	}
	
	/**
	 * Swaps in the new list by reference and redraws at once; later edits to newlist are seen by
	 * the adapter too.
	 */
	public void addDatas(List<addDevice> newlist){
		this.adddeviceList = newlist;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Empties the shared list in place, which empties the caller's list as well; no redraw is
	 * triggered here.
	 */
	public void clear(){
		this.adddeviceList.clear();
	}
	
	@Override
	public int getCount() {
		return adddeviceList.size();
	}
	
	@Override
	public Object getItem(int position) {
		if(position > (this.getCount()))
			return null;
		else 
			return adddeviceList.get(position-1);
	}
	
	@Override
	public long getItemId(int positon) {
		return positon;
	}
	
	@Override
	public View getView(int position, View listItemLayout, ViewGroup parent) {
		// A recycled row from the ListView is reused, so every field below is reset on each call,
		// not only at inflation.
		if(listItemLayout == null) {
			listItemLayout = LayoutInflater.from(mContext).inflate(R.layout.capsule_add_device_item_refine, null);
		}
		View image_layout = listItemLayout.findViewById(R.id.titlePic_layout);
		View image_progress = listItemLayout.findViewById(R.id.progress);
		ImageView image_titlePic = (ImageView)listItemLayout.findViewById(R.id.titlePic);
		
		image_layout.setVisibility(View.VISIBLE);
		image_titlePic.setVisibility(View.VISIBLE);
		image_progress.setVisibility(View.VISIBLE);
		
		
		TextView item_ip_textView = (TextView) listItemLayout.findViewById(R.id.ip);
		TextView item_time_textView = (TextView) listItemLayout.findViewById(R.id.time);
		TextView more_textView = (TextView) listItemLayout.findViewById(R.id.more);
		
		addDevice adddevice = adddeviceList.get(position);
		// The tag carries the device IP, so code holding only the row view can tell which device
		// it shows.
		listItemLayout.setTag(adddevice.getIp());
		
		String ipcontent=adddevice.getIp();
		item_ip_textView.setText(ipcontent);
		
		item_time_textView.setText("登录时间： "+adddevice.getTime());
		
		String moreContent=adddevice.getMore();
		more_textView.setText(moreContent);
		
		RelativeLayout linearLayout_group = (RelativeLayout) listItemLayout.findViewById(R.id.list_item_left);
		LinearLayout fileInfoLayout = (LinearLayout) listItemLayout.findViewById(R.id.list_item_right);
	
			linearLayout_group.setBackgroundResource(R.color.listitem_header_blue);					
			
			fileInfoLayout.setBackgroundResource(R.color.listitem_header_blue);
		
		// The picture block was made visible above and is hidden again here, so it ends up GONE on
		// every row.
		image_layout.setVisibility(View.GONE);
		return listItemLayout;
	}
	
  
   
  /**
   * Drops the first paragraph break and turns each later one into a newline; for example
   * "a</p><p>b</p><p>c" becomes "ab\nc". Null or empty input gives "".
   */
  public String ContentFilter(String content) {
	  if(content!=null && content.length() != 0){
		  content = content.replaceFirst("</p><p>","");
		  content = content.replaceAll("</p><p>","\n");
		  return content;
	  }
	  else return "";
  }  
  public List<addDevice> getaddDeviceList(){ 
	  return adddeviceList;
  }

}
