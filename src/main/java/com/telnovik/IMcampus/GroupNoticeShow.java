/*
 * Shows one group notice, whose title, text, time, author id and notice id come from the launching
 * Intent along with the viewing user's id, and lists its replies with a box for posting new ones.
 * onCreate registers mHandler with GN_NetUtil before asking it for the notice's replies; the
 * handler either swaps in the fetched list or shows a toast. Tapping a reply row fills the box
 * with a "回复name:" prefix and points to_id at that reply's author. A TextWatcher points to_id back
 * at the notice author once the prefix is edited away. Sending calls sendReply and then prepends a
 * locally built reply to the shown list.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.List;

public class GroupNoticeShow extends SherlockFragmentActivity{

	/**
	 * msg.what codes that mHandler switches on; REP_SUC is matched but does nothing.
	 */
	private final int REP_GOT=2 ,REP_NOREP=3;
	private final int REP_SUC=7 ,REP_FAIL=8;
	private GN_NetUtil  network;
	private ImageView        image=null;
	private TextView         title=null,message=null,user_name=null,time=null;
	private EditText         reply=null;
	private Button           send =null;
	private ListView	     lv=null;
	/**
	 * This list is shared by the adapter, the row-click lookup and the send handler; REP_GOT
	 * replaces it with the fetched list.
	 */
	private List<GroupNoticeReply> replies = new ArrayList<GroupNoticeReply>();
	
	
	private Intent           intent=null;
	private MyListAdapter2   adapter=null;
	private String           notice_title=null,notice_message=null,notice_fromid=null,
	               notice_id=null,user_id=null,notice_time=null,to_id;
	private RetrieveRealname getName;
	private RetrieveImage    getImage;
	private Context          ctx = this;
	/**
	 * Net characters typed since the last prefix fill or clear. For example, after a 6-character
	 * prefix is set, length is 0; typing 3 characters makes it 3, and deleting 4 makes it -1,
	 * which means a prefix character was removed.
	 */
	private int length=0;
	private String reply_prefix="";
	/**
	 * Set just before the box is cleared, so the watcher call that setText("") triggers resets
	 * length to 0 instead of counting the deletion.
	 */
	private boolean isrefreshedit=false;
	private static Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.imcampus_groupnoticeshow);
		ActionBar actionBar= getSupportActionBar();
		if(actionBar!=null)
		{
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(R.drawable.icon_chat_small);
		actionBar.setTitle("公告详情");
		}
		getName=new RetrieveRealname();
		getImage=new RetrieveImage(ctx);
		intent=getIntent();
		// The notice_title, notice_message, notice_time, notice_fromid and notice_id extras must
		// be present, or toString() throws NullPointerException; user_id may be null.
		notice_title = intent.getStringExtra("notice_title") .toString();
		notice_message = intent.getStringExtra("notice_message").toString();
		notice_time = intent.getStringExtra("notice_time").toString();
		notice_fromid = intent.getStringExtra("notice_fromid").toString();
		user_id = intent.getStringExtra("user_id");
		// Replies go to the notice author until a reply row is tapped.
		to_id = notice_fromid;
		notice_id = intent.getStringExtra("notice_id").toString();
		
		// This Handler is built on the thread running onCreate, so handleMessage runs on that
		// thread and can touch the views.
		mHandler = new Handler(){

			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Toast toast;
				int duration=Toast.LENGTH_SHORT;
				CharSequence text="获取回复失败！";
				
				switch(msg.what){
				case REP_GOT://get replies
					// The field is reassigned, so the adapter is rebuilt; the old adapter still
					// points at the previous list.
					replies=network.getReplyData();
					adapter = new MyListAdapter2(replies);
					lv.setAdapter(adapter);
					break;
				case REP_NOREP://no reply here
					text="获取回复失败！";
					toast= Toast.makeText(ctx, text, duration);
					toast.show();				
					break;
				case REP_SUC:
					break;
				case REP_FAIL:
					text="发送回复失败！";
					toast= Toast.makeText(ctx, text, duration);
					toast.show();
					break;
				default:;
				}
			
			}
			
		};
		// The handler must be registered before getReply, so the reply result has somewhere to go.
		network= new GN_NetUtil(this,user_id,"");
		network.replyRegist(mHandler);
		network.getReply(notice_id);
		
		image = (ImageView)findViewById(R.id.groupnotice_image);
		title = (TextView)findViewById(R.id.groupnotice_title);
		message = (TextView)findViewById(R.id.groupnotice_msg);
		user_name = (TextView)findViewById(R.id.groupnotice_fromname);
		time =(TextView)findViewById(R.id.groupnotice_time);
		lv=(ListView)findViewById(R.id.groupnotice_replylv);
		reply = (EditText)findViewById(R.id.im_message);
		send = (Button)findViewById(R.id.im_send);
		
		getImage.setImage(image, notice_fromid);
		title.setText(notice_title);
		message.setText(notice_message);
		user_name.setText(getName.getRealname(notice_fromid, ""));
		time.setText(notice_time);
		reply.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s,int start,int before,int count){
				if(!isrefreshedit){
					length+=count-before;
				}
				else{
					length=0;
					isrefreshedit=false;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// the reply prefix was edited away: clear the box and reply to the notice author again
				if(length<0){
					isrefreshedit=true;
					reply.setText("");
					to_id = notice_fromid;;
				}
			}		
		});
		adapter=new MyListAdapter2(replies);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The prefix is built from the tapped row's displayed name, not from the reply's
				// id, giving for example "回复" + name + ":".
				reply_prefix="回复"+((TextView)view.findViewById(R.id.groupnotice_username)).getText()+":";
				reply.setText(reply_prefix);
				reply.setSelection(reply.getText().toString().length());
				// setText above already fired onTextChanged and added the prefix length to length,
				// so it is zeroed after that call.
				length=0;
				// Reads the field list, which REP_GOT keeps in step with the adapter's list.
				to_id=replies.get(position).getFrom_id();
				
			}
		
		});
		
		//deal with send button
		send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String message = reply.getText().toString();
				// Drops the reply prefix set when a reply row was tapped, if the text still starts
				// with it; any other text is kept whole.
				if(message.startsWith(reply_prefix))
					message = message.substring(reply_prefix.length());
				// reply_prefix starts as "", so before any row tap startsWith is true and
				// substring(0) leaves the text whole.
				network.sendReply(notice_id, to_id, message);
				GroupNoticeReply temp_reply = new GroupNoticeReply();
				Time t=new Time(Time.getCurrentTimezone()); 
				t.setToNow(); 
				// Builds "year-MM-DD H:MM:SS". Time.month is zero-based, so month 0 becomes "01",
				// and a single-digit monthDay such as 7 becomes "07".
				String temp_time = ""+t.year+"-"+((t.month+1<10)?("0"+(t.month+1)):(t.month+1))+"-"
				+(((t.monthDay+"").length()==1)?("0"+t.monthDay):(t.monthDay))+" "+t.format("%k:%M:%S");
				
				
				temp_reply.setFrom_id(user_id);
				temp_reply.setTime(temp_time);
				temp_reply.setMsg(message);
				temp_reply.setTo_id(to_id);
				// Index 0 puts the newest reply first; the adapter holds this same list, so
				// notifyDataSetChanged is enough to show it.
				replies.add(0, temp_reply);
				reply.setText("");
				adapter.notifyDataSetChanged();
			}
			
		});
		
	
	}
	
	/**
	 * Keeps the list reference it was given rather than a copy, so changes made through
	 * GroupNoticeShow.replies show up after notifyDataSetChanged.
	 */
	class MyListAdapter2 extends BaseAdapter{
		List<GroupNoticeReply> replies;
		
		
		public MyListAdapter2(List<GroupNoticeReply> replies2) {
			replies = replies2;
		}
		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 holder = null;
			// Inflates and tags a new row only when there is no recycled view; recycled rows reuse
			// the ViewHolder2 stored in their tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.imcampus_group_listitem1, null);
				holder=new ViewHolder2();
				
				holder.username=(TextView)convertView.findViewById(R.id.groupnotice_username);
				holder.time=(TextView)convertView.findViewById(R.id.groupnotice_time);
				holder.message=(TextView)convertView.findViewById(R.id.groupnotice_reply);
				holder.image=(ImageView)convertView.findViewById(R.id.groupnotice_image);
				
				convertView.setTag(holder);
			}
			else{
				holder=(ViewHolder2)convertView.getTag();
			}
			
			holder.username.setText(getName.getRealname(replies.get(position).getFrom_id(),""));
			holder.time.setText(replies.get(position).getTime());
			getImage.setImage(holder.image, replies.get(position).getFrom_id());
			// The message line names the reply's recipient, giving "回复" + recipient name + ":" +
			// text.
			holder.message.setText("回复"+getName.getRealname(replies.get(position).getTo_id(), "")+":"+replies.get(position).getMsg());
			return convertView;
		}

	}
	/**
	 * Caches a row's four child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder2{
		public TextView username;
		public TextView time;
		public TextView message;
		public ImageView image;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// The action bar's up button, enabled in onCreate, closes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:return super.onOptionsItemSelected(item);
		}
		
	}
	

	
}
