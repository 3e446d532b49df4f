/*
 * Shows the notices of one group in a list, lets the user post a new notice and send feedback on
 * existing ones. onCreate reads the group and user ids from the intent and attaches an adapter to
 * the empty groupnotices list. It then asks GN_DataBase_Util for stored notices and GN_NetUtil for
 * fresh ones, whose replies arrive at mHandler. A posted notice goes into both pendingNotices and
 * groupnotices with state 1. Each send reply takes the oldest pending notice and marks it sent (0)
 * or failed (2), which getView draws as no marker, a progress bar or an icon.
 */
package com.telnovik.IMcampus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imcampus_groupnotice);
		
		ctx=this;
		// Avatar and real-name lookups used by getView for each row's sender.
		getImage = new RetrieveImage(ctx);
		getRealname = new RetrieveRealname();
		
		// init UI
		lv = (ListView)findViewById(R.id.groupnotice_lv);
		
		// read the intent extras
		intent = this.getIntent();
		// group_id also filters NOTICE_GOT replies in the handler, so a reply for another group is
		// ignored.
		group_id = intent.getStringExtra("group_id");
		group_name = intent.getStringExtra("group_name");
		user_id = intent.getStringExtra("user_id");
		
		// action bar
		final ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null){
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setDisplayShowTitleEnabled(true);
    		actionBar.setIcon(R.drawable.icon_chat_small);
    		actionBar.setTitle("群公告 ——"+group_name);
    	}
		
		// load data; the handler receives the network results
		mHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
				case NOTICE_GOT:
					if(msg.getData().getString("group_id").equals(group_id)){
						// Notices still being sent are kept at the top of the replaced list.
						groupnotices=new ArrayList<GroupNotice>(network.getGroupNoticeData());
						// The pending notices are inserted at the head in the order they were
						// posted, so the index-0 removal in the send cases still finds the oldest
						// one.
						groupnotices.addAll(0, pendingNotices);
						if(groupnotices.isEmpty()){
							adapter = new MyListAdapter2(groupnotices);
							lv.setAdapter(adapter);
							// 0 is the value of Toast.LENGTH_SHORT.
							int duration=0;
					    	CharSequence txt = "该群还没有群公告！";
					    	Toast toast = Toast.makeText(ctx, txt, duration);
					    	toast.show();
						}
						else{
							adapter = new MyListAdapter2(groupnotices);
					        lv.setAdapter(adapter);						
						}
					}
					break;
				case NOTICE_NOREP:
					int duration=0;
					CharSequence txt = "获取最新群公告失败！";
					Toast toast = Toast.makeText(ctx, txt, duration);
					toast.show();
					break;
				case FEEDBACK_SUC:
					// Feedback types match the row click handlers: "1" confirm (read), "2" accept,
					// "3" reject.
					String notice_id = msg.getData().getString("notice_id");
					String fd_type = msg.getData().getString("feedback_type");
					Log.i("groupnotice", notice_id+" "+fd_type);
					for(int i=0;i<groupnotices.size();i++){
						if(groupnotices.get(i).getNotice_id().equals(notice_id)){
							if(fd_type.equals("1")){
								// Counts are kept as strings, so each is parsed, incremented and
								// written back, e.g. "4" becomes "5"; every notice with a matching
								// id is updated, because the loop does not stop at the first
								// match.
								groupnotices.get(i).setConfirm_num(""+(Integer.parseInt(groupnotices.get(i).getConfirm_num())+1));
							}
							else if(fd_type.equals("2")){
								groupnotices.get(i).setAccept_num(""+(Integer.parseInt(groupnotices.get(i).getAccept_num())+1));
							}
							else if(fd_type.equals("3")){
								groupnotices.get(i).setReject_num(""+(Integer.parseInt(groupnotices.get(i).getReject_num())+1));
							}
						}
					}
					adapter.notifyDataSetChanged();
					break;
				case FEEDBACK_FAIL:
					duration=0;
					txt = "您已反馈过此公告！";
					toast = Toast.makeText(ctx, txt, duration);
					toast.show();
					break;
				case FEEDBACK_NOREP:
					duration=0;
					txt = "网络连接异常，公告反馈失败！";
					toast = Toast.makeText(ctx, txt, duration);
					toast.show();
					break;
				// remove(0) both drops the oldest pending notice and returns it, and the same
				// object is in groupnotices, so its new state shows after notifyDataSetChanged.
				case NOTICESEND_SUC:
					// Replies are taken to arrive in the order the notices were posted.
					if(!pendingNotices.isEmpty())
						pendingNotices.remove(0).setState(0);
					adapter.notifyDataSetChanged();
					break;
				case NOTICESEND_NOREP:
					if(!pendingNotices.isEmpty())
						pendingNotices.remove(0).setState(2);
					adapter.notifyDataSetChanged();
					duration=0;
					txt = "发送公告失败！";
					toast = Toast.makeText(ctx, txt, duration);
					toast.show();
					break;
				}
			}
		};
		// Until the database or network answers, the list is empty.
		adapter = new MyListAdapter2(groupnotices);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only sent notices (state 0) open; rows still sending or failed ignore taps.
				if(adapter.listGroup.get(position).getState() == 0){
					String notice_title = adapter.listGroup.get(position).getTitle().toString();
					String notice_message = adapter.listGroup.get(position).getMessage().toString();
					String notice_time = adapter.listGroup.get(position).getTimeString().toString();
					String notice_fromid = adapter.listGroup.get(position).getFrom_id().toString();
					String notice_id = adapter.listGroup.get(position).getNotice_id().toString();
					// open the notice detail screen
					Intent intent = getIntent();
					intent.setClass(NoticeActivity.this, GroupNoticeShow.class);
					intent.putExtra("notice_title", notice_title);
					intent.putExtra("notice_message", notice_message);
					intent.putExtra("notice_time", notice_time);
					intent.putExtra("notice_fromid", notice_fromid);
					intent.putExtra("notice_id",notice_id);
					intent.putExtra("user_id", user_id);
					
					startActivity(intent);
				}
			}
		});
		
		// whatToPost delivers the stored notices; they are used only while the list is still
		// empty, so they never replace network data or a posted notice already shown.
		datawork=new GN_DataBase_Util(ctx,user_id){

			@Override
			public void whatToPost(List<GroupNotice> grpNotices) {
				if(groupnotices.isEmpty()){
					groupnotices = grpNotices;
					adapter = new MyListAdapter2(groupnotices);
			        lv.setAdapter(adapter);
				}
			}
			
		};
		datawork.initial();
		datawork.createDb();
		datawork.applyForGetData(group_id);
		
		// The handler is registered before getGroupNotice is called, so the reply has a receiver.
		network=new GN_NetUtil(ctx,user_id,group_id);
		network.groupNoticeRegist(mHandler);
		network.getGroupNotice();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.imcampus_groupnotice_menu, menu);
        
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
	    	case android.R.id.home: {
	    		finish();
	    		break;
	    	}
	    	// Opens a dialog with title and message fields for a new notice.
	    	case R.id.group_notice_menu: {
	    		Log.v("out", "menu click");
	    		
                final LayoutInflater factory = LayoutInflater.from(this);
                final View sendGroupNotice = factory.inflate(R.layout.imcampus_groupnotice_send, null);
                new AlertDialog.Builder(this).setTitle("发布群消息").setView(sendGroupNotice)
	                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	title = (EditText)sendGroupNotice.findViewById(R.id.group_notice_title);
	                    	message = (EditText)sendGroupNotice.findViewById(R.id.group_notice_message);
	                    	GroupNotice sendedNotice = new GroupNotice();
	                    	// Counts start at "0" so a later feedback reply can parse and
	                    	// increment them.
	                    	sendedNotice.setAccept_num("0");
	                    	sendedNotice.setConfirm_num("0");
	                    	sendedNotice.setReject_num("0");
	                    	sendedNotice.setFrom_id(user_id);
	                    	sendedNotice.setMessage(message.getText().toString());
	                    	sendedNotice.setTitle(title.getText().toString());
	                    	// State 1 makes getView show the progress bar until a send reply
	                    	// arrives.
	                    	sendedNotice.setState(1);
	                    	sendedNotice.setNotice_id("-1");
	                    	
	                    	Time t = new Time(Time.getCurrentTimezone());
	        		    	t.setToNow();
	        		    	// Builds "year-MM-dd H:MM:SS"; Time.month is 0-based, so month 2
	        		    	// becomes "03", and a one-digit day 5 becomes "05"; %k pads the hour
	        		    	// with a space, not a zero.
	        		    	String today = ""+t.year+"-"+
	        		    					  ((t.month+1)<10?("0"+(t.month+1)):(t.month+1))+"-"+
	        		    					  ((""+t.monthDay).length()==1?("0"+t.monthDay):t.monthDay)+" "+
	        		    					  t.format("%k:%M:%S");
	                    	sendedNotice.setTimeString(today);
	                    	// The network request goes out before the row is inserted; the reply
	                    	// handler then updates the oldest pending notice.
	                    	pendingNotices.add(sendedNotice);
	                    	// Only the title and message are sent; the locally built notice keeps
	                    	// its "-1" id.
	                    	network.sendNotice(title.getText().toString(), message.getText().toString());
	                    	// Added at index 0 so the new notice appears at the top of the list.
	                    	groupnotices.add(0, sendedNotice);
	                    	adapter.notifyDataSetChanged();
	                    }
	                })
	                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) { }
	                }).show();
	    		break;
	    	}
	    	default: {
	    		ret = super.onOptionsItemSelected(item);
	    	}
		}
		return ret;
	}

	
	/**
	 * Holds a reference to the list it was given, so when groupnotices is replaced a new adapter
	 * is created and set on the ListView.
	 */
	class MyListAdapter2 extends BaseAdapter{
		List<GroupNotice> listGroup;
		
		public MyListAdapter2(List<GroupNotice> listGroup){
			this.listGroup = listGroup;
		}
		
		@Override
		public int getCount() {
			return listGroup.size();
		}

		@Override
		public Object getItem(int position) {
			return listGroup.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, not the notice id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
	        // Views are inflated and looked up only for new rows; recycled rows reuse the
	        // ViewHolder2 kept in the tag.
	        if(view == null) {
	        	Log.v("out", "position = " + position);
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(R.layout.imcampus_group_listitem, null);
	            
				final ViewHolder2 holder = new ViewHolder2();
				holder.notice_iamge = (ImageView)view.findViewById(R.id.groupnotice_image);          
				holder.notice_fromname = (TextView) view.findViewById(R.id.groupnotice_fromname);
				holder.notice_title = (TextView) view.findViewById(R.id.groupnotice_title);
				holder.notice_time = (TextView) view.findViewById(R.id.groupnotice_time);        
				holder.notice_accept = (TextView) view.findViewById(R.id.groupnotice_accept);
				holder.notice_reject = (TextView) view.findViewById(R.id.groupnotice_reject);            
				holder.notice_confirm = (TextView) view.findViewById(R.id.groupnotice_confirm);
				holder.notice_reply = (TextView) view.findViewById(R.id.groupnotice_reply);
				holder.sending=(ProgressBar) view.findViewById(R.id.msg_sending);
				holder.unsend=(ImageView) view.findViewById(R.id.msg_unsend);
				holder.linear_accept = (RelativeLayout)view.findViewById(R.id.groupnotice_accept_linear);
				holder.linear_reject = (RelativeLayout)view.findViewById(R.id.groupnotice_reject_linear);            
				holder.linear_confirm = (RelativeLayout)view.findViewById(R.id.groupnotice_confirm_linear);
				holder.notice_abstract = (TextView) view.findViewById(R.id.groupnotice_msg);
				view.setTag(holder);
	        }
	        ViewHolder2 holder = (ViewHolder2) view.getTag();
	
			// listeners are rebound on every call so recycled rows use the current position
			holder.linear_accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("out", "accept click");
					network.feedback(listGroup.get(position).getNotice_id(), "2");
				}
			});
			holder.linear_reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("out", "reject click");
					network.feedback(listGroup.get(position).getNotice_id(), "3");
				}
			});
			holder.linear_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("out", "confirm click");
					network.feedback(listGroup.get(position).getNotice_id(), "1");
				}
			});
	
			// Sender avatar and real name are looked up by the notice's from_id.
			getImage.setImage(holder.notice_iamge, listGroup.get(position).getFrom_id());
			if(listGroup.get(position) != null && listGroup.get(position).getTitle() != null)
				holder.notice_title.setText(listGroup.get(position).getTitle());
	    	holder.notice_time.setText(listGroup.get(position).getTimeString());
	    	holder.notice_accept.setText("支持："+listGroup.get(position).getAccept_num());
	    	holder.notice_reject.setText("反对："+listGroup.get(position).getReject_num());
	    	holder.notice_confirm.setText("已读："+listGroup.get(position).getConfirm_num());
	    	holder.notice_reply.setText(listGroup.get(position).getReply_num());
	    	holder.notice_fromname.setText(getRealname.getRealname(listGroup.get(position).getFrom_id(), ""));
	    	
	    	// State 0 hides both markers, 1 shows the progress bar, any other value shows the
	    	// failed icon.
	    	if(groupnotices.get(position).getState()==0){
				holder.sending.setVisibility(View.GONE);
				holder.unsend.setVisibility(View.GONE);
			}
			else if(groupnotices.get(position).getState()==1){
				holder.sending.setVisibility(View.VISIBLE);
				holder.unsend.setVisibility(View.GONE);
			}
			else{
				holder.sending.setVisibility(View.GONE);
				holder.unsend.setVisibility(View.VISIBLE);
			}
	    	
	    	if(listGroup.get(position).getMessage() != null){
				String msg = listGroup.get(position).getMessage();
				// Messages longer than 33 characters are cut to their first 31 plus "...", e.g. a
				// 40-character message shows as 34 characters; one of exactly 33 is shown whole.
				holder.notice_abstract.setText(msg.length() > 33 ? msg.subSequence(0, 31) + "..." : msg);
			}
	    	return view;
		}
	
	}
	
	/**
	 * Caches the row's views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder2 {  
		public ImageView notice_iamge;
		public TextView notice_fromname;
		public TextView notice_title;
		public TextView notice_time;
		public TextView notice_abstract;
		public TextView notice_accept;
		public TextView notice_reject;
		public TextView notice_confirm;
		public TextView notice_reply;
		public RelativeLayout linear_accept;
		public RelativeLayout linear_reject;
		public RelativeLayout linear_confirm;
		public ProgressBar sending;
		public ImageView unsend;
	} 
	
	private static Handler mHandler;
	/**
	 * Values of msg.what that the handler switches on.
	 */
	private final int NOTICE_GOT=0;
	private final int NOTICE_NOREP=1;
	private final int FEEDBACK_SUC=4;
	private final int FEEDBACK_FAIL=5;
	private final int FEEDBACK_NOREP=6;
	private final int NOTICESEND_SUC=9;
	private final int NOTICESEND_NOREP=10;
	private Context ctx;
	private GN_NetUtil network;
	private GN_DataBase_Util datawork;
	private RetrieveImage getImage;
	private RetrieveRealname getRealname;
	private ListView lv = null;
	/**
	 * Backs the adapter; the handler and the dialog add to or replace it.
	 */
	private List<GroupNotice> groupnotices = new ArrayList<GroupNotice>();
	/**
	 * Notices posted but not yet answered, oldest first; each is also in groupnotices.
	 */
	private List<GroupNotice> pendingNotices = new ArrayList<GroupNotice>();
	private MyListAdapter2 adapter = null;
	private Intent intent = null;
	private String group_id = null;
	private String group_name = null;
	private String user_id = null;
	private EditText title = null;
	private EditText message = null;
}
