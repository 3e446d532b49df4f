/*
 * Backs a ListView with a list of MyDevice records, reusing or inflating one row per item and
 * showing its MAC address, name, add time and type with fixed labels. The list is kept by
 * reference rather than copied, so addMyDevice, clear and the list from getMyDeviceList all change
 * what the rows show. None of these methods calls notifyDataSetChanged; the caller must do that to
 * redraw.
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
import com.telnovik.push.models.MyDevice;

import java.util.List;

public class MyDeviceAdapter extends BaseAdapter{
	public static final String TAG = MyDeviceAdapter.class.getSimpleName();
	/**
	 * Read directly by getCount and getView, so it must be non-null before the list is drawn.
	 */
	private List<MyDevice> mydeviceList = null;  
	private Context mContext; 
	private ListView listView;
	
	public MyDeviceAdapter(Context mContext, List<MyDevice> mydeviceList,ListView listView) {
		this.mydeviceList = mydeviceList;
		this.mContext = mContext;
		this.listView = listView;
	}
	
	/**
	 * Adds to the shared list without a redraw; the caller must notify the adapter afterwards.
	 */
	public boolean addMyDevice(MyDevice mydevice){  
		return this.mydeviceList.add(mydevice);
	}
	
	/**
	 * Clears the caller's list too, since the adapter holds the same list object.
	 */
	public void clear(){
		this.mydeviceList.clear();
	}
	
	@Override
	public int getCount() {
		return mydeviceList.size();
	}
	
	@Override
	public Object getItem(int position) {
		if(position > (this.getCount()))
			return null;
		else 
			return mydeviceList.get(position-1);
	}
	
	@Override
	public long getItemId(int positon) {
		return positon;
	}
	
	@Override
	public View getView(int position, View listItemLayout, ViewGroup parent) {
		// Recycled rows are reused, so each view below is reset on every call to avoid showing
		// another device's data.
		if(listItemLayout == null) {
			listItemLayout = LayoutInflater.from(mContext).inflate(R.layout.capsule_my_device_item_refine, null);
		}
		View image_layout = listItemLayout.findViewById(R.id.titlePic_layout);
		View image_progress = listItemLayout.findViewById(R.id.progress);
		ImageView image_titlePic = (ImageView)listItemLayout.findViewById(R.id.titlePic);
		
		image_layout.setVisibility(View.VISIBLE);
		image_titlePic.setVisibility(View.VISIBLE);
		image_progress.setVisibility(View.VISIBLE);
		
		
		TextView mac_textView = (TextView) listItemLayout.findViewById(R.id.mac);
		TextView name_textView = (TextView) listItemLayout.findViewById(R.id.name);
		TextView time_textView = (TextView) listItemLayout.findViewById(R.id.time);
		TextView type_textView = (TextView) listItemLayout.findViewById(R.id.type);
		
		MyDevice mydevice = mydeviceList.get(position);
		// The row tag carries the MAC address, so handlers can identify the device from the view
		// alone.
		listItemLayout.setTag(mydevice.getMac());
		
		String mac=mydevice.getMac();
		mac_textView.setText("mac地址： "+mac);
		// The name colour is set on every bind, so a recycled row never keeps a colour from
		// earlier use.
		name_textView.setTextColor(mContext.getResources().getColor(R.color.listitem_text_abstract));
		name_textView.setText(mydevice.getName());
		time_textView.setText("添加时间： "+mydevice.getTime());
		type_textView.setText("设备类型： "+mydevice.getType());
		
		RelativeLayout linearLayout_group = (RelativeLayout) listItemLayout.findViewById(R.id.list_item_left);
		LinearLayout fileInfoLayout = (LinearLayout) listItemLayout.findViewById(R.id.list_item_right);
	
			linearLayout_group.setBackgroundResource(R.color.listitem_header_blue);					
			
			fileInfoLayout.setBackgroundResource(R.color.listitem_header_blue);
		
		// Shown above and hidden again here, the picture block ends up GONE on every row.
		image_layout.setVisibility(View.GONE);
		return listItemLayout;
	}
	
  
   
  /**
   * Removes the first paragraph break and turns each later one into a newline; "a</p><p>b</p><p>c"
   * becomes "ab\nc". Null or empty input returns "".
   */
  public String ContentFilter(String content) {
	  if(content!=null && content.length() != 0){
		  content = content.replaceFirst("</p><p>","");
		  content = content.replaceAll("</p><p>","\n");
		  return content;
	  }
	  else return "";
  }  
  public List<MyDevice> getMyDeviceList(){ 
	  return mydeviceList;
  }

}
