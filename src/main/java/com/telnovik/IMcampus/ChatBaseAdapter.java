/*
 * Binds a list of ChatMessage objects to chat rows, showing each message on either the peer side
 * or the own side of one shared row layout. The constructor fixes the layout choice (with or
 * without a sender name line), the fallback peer icon, a RetrieveImage loader and a TextUtil for
 * emoji text. getView inflates a row only when none is recycled and caches its child views in a
 * ViewHolder tag. It then resets visibility, text or image, click targets and send-status
 * indicators from the message. addMessage appends to the same list and asks the list view to
 * redraw.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.List;

public class ChatBaseAdapter extends BaseAdapter {
	/**
	 * Stored as the passed list itself, so addMessage appends directly to the caller's list.
	 */
	private List<ChatMessage> mDataList = null;
	
	private Context mContext = null;
	
	private int mPeerIconRsrcId;
	private int mMeIconRsrcId;
	
	private Drawable mPeerIconDrawable = null;
	private Drawable mMeIconDrawable = null;
	
	@SuppressWarnings("unused")
	private class ViewHolder {
		TextView timestamp;
		ImageView peerIcon;
		TextView peerMsg;
		TextView peerName;
		
		ImageView myIcon;
		TextView myMsg;
		ProgressBar msgSending;
		ImageView msgFail;
	}
	
	private RetrieveImage images;
	
	private TextUtil mTU;
	
	/**
	 * Chooses the layout that has a sender name view; it is fixed at construction, so every
	 * recycled row has peerName set exactly when this is true.
	 */
	private boolean mIsappname;
	
	public ChatBaseAdapter(int peerIconRsrcId, int meIconRsrcId, 
			List<ChatMessage> dataList, Context context, boolean isappname) {
		mPeerIconRsrcId = peerIconRsrcId;
		mMeIconRsrcId = meIconRsrcId;
		
		mDataList = dataList;
		
		mContext = context;
		
		mIsappname = isappname;
		
		images = new RetrieveImage(context);
		
		mTU = new TextUtil(mContext);
		
		mPeerIconDrawable = mContext.getResources().getDrawable(mPeerIconRsrcId);
		mMeIconDrawable = mContext.getResources().getDrawable(mMeIconRsrcId);
	}
	
	public void addMessage(ChatMessage msg) {
		mDataList.add(msg);
		// notifyDataSetChanged makes the attached list query getCount and getView again, so the
		// new row appears.
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows are never selectable as list items; taps still reach the click listeners set on the
		// icon and message views.
		return false;
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int index) {
		return mDataList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChatMessage msg = (ChatMessage) getItem(position);
		View retView = convertView;
		
		ViewHolder holder;
		
		// A new row is inflated only when no recycled view is given; otherwise the holder cached
		// in its tag is reused, so every visibility and listener below must be set again for each
		// message.
		if ( retView == null ) {
			holder = new ViewHolder();
			
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(mIsappname){
				retView = layoutInflater.inflate(R.layout.imcampus_chat_item, null);
				
				holder.peerName = (TextView) retView.findViewById(R.id.text_msg_sender);
			}
			else{
				retView = layoutInflater.inflate(R.layout.imcampus_chat_item1, null);
			}
			
			holder.timestamp = (TextView) retView.findViewById(R.id.textview_msg_timestamp);
			
			holder.peerIcon = (ImageView) retView.findViewById(R.id.imageview_sender_icon1);
			holder.peerMsg = (TextView) retView.findViewById(R.id.textview_msg_text1);
			
			holder.myIcon = (ImageView) retView.findViewById(R.id.imageview_sender_icon);
			holder.myMsg = (TextView) retView.findViewById(R.id.textview_msg_text);
			holder.msgSending = (ProgressBar) retView.findViewById(R.id.msg_sending);
			holder.msgFail = (ImageView) retView.findViewById(R.id.msg_unsend);
			
			retView.setTag(holder);	
		} else {
			holder = (ViewHolder) retView.getTag();
		}
		
		// Peer message: show the peer views and hide the own views and both send-status
		// indicators, since a recycled row may last have shown an own message.
		if ( msg.getIsSendByPeer() ) {
			holder.peerIcon.setVisibility(View.VISIBLE);
			holder.peerMsg.setVisibility(View.VISIBLE);
			holder.msgFail.setVisibility(View.GONE);
			holder.msgSending.setVisibility(View.GONE);
			
			holder.myIcon.setVisibility(View.GONE);
			holder.myMsg.setVisibility(View.GONE);
			// Messages of this type carry an image key in their text: RetrieveImage loads it into
			// the text view, and a tap opens ShowImageActivity with that same key as "filename",
			// read from the list at click time.
			if(msg.getType().equals("图片")){
				
				images.setImage(holder.peerMsg, msg.getText());
				
				holder.peerMsg.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent();
						intent.setClass(mContext, ShowImageActivity.class);
						intent.putExtra("filename", ((ChatMessage)getItem(position)).getText());
						mContext.startActivity(intent);
					}
				});
			}
			else{
				holder.peerMsg.setText(mTU.replaceEmoj((msg.getText())));
				// Clearing the listener stops a recycled row from still opening an image for a
				// text message.
				holder.peerMsg.setOnClickListener(null);
			}
			
			holder.peerIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					Intent intent= new Intent(mContext, FriendActivity.class);
			        intent.putExtra("friend_id", mDataList.get(position).getUser_id());
			        mContext.startActivity(intent);
				}
				
			});
			
			// User id "0" gets the fixed peer drawable; any other id is loaded through
			// RetrieveImage.
			if (!msg.getUser_id().equals("0")) {
				images.setImage(holder.peerIcon, msg.getUser_id());
			} else {
				holder.peerIcon.setImageDrawable(mPeerIconDrawable);
			}
		} else {
			holder.peerIcon.setVisibility(View.GONE);
			holder.peerMsg.setVisibility(View.GONE);
			
			holder.myIcon.setVisibility(View.VISIBLE);
			holder.myMsg.setVisibility(View.VISIBLE);
			if(msg.getType().equals("图片")){
				
				images.setImage(holder.myMsg, msg.getText());
				holder.myMsg.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent();
						intent.setClass(mContext, ShowImageActivity.class);
						intent.putExtra("filename", ((ChatMessage)getItem(position)).getText());
						mContext.startActivity(intent);
					}
				});
			}
			else{
				holder.myMsg.setText(mTU.replaceEmoj((msg.getText())));
				holder.myMsg.setOnClickListener(null);
			}
			// Status 1 shows the sending progress bar, 2 shows the failure icon, and any other
			// value (the default is 0) hides both.
			if ( msg.getStatus() == 1 ) {
				holder.msgFail.setVisibility(View.GONE);
				holder.msgSending.setVisibility(View.VISIBLE);
			} else if ( msg.getStatus() == 2 ) {
				holder.msgFail.setVisibility(View.VISIBLE);
				holder.msgSending.setVisibility(View.GONE);
			} else {
				holder.msgSending.setVisibility(View.GONE);
				holder.msgFail.setVisibility(View.GONE);
			}
			images.setImage(holder.myIcon, msg.getUser_id());
		}
		
		// The timestamp must be non-null; an empty one hides the timestamp line for this row.
		if ( msg.getTimestamp().equals("") ) {
			holder.timestamp.setVisibility(View.GONE);
		} else {
			holder.timestamp.setText(msg.getTimestamp());
			holder.timestamp.setVisibility(View.VISIBLE);
		}
		
		// peerName exists only in the named layout, so it is touched only when mIsappname is true.
		if ( mIsappname ) {
			if ( msg.getIsSendByPeer() ) {
				holder.peerName.setVisibility(View.VISIBLE);
				
				holder.peerName.setText(msg.getName());
			} else {
				holder.peerName.setVisibility(View.GONE);
			}
		} 
		
		return retView;
	}
}
