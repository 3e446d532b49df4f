/*
 * Holds one chat message for ChatBaseAdapter: its text (or image key, depending on type),
 * timestamp, sender name and id, whether the peer sent it, and a changeable status.
 */
package com.telnovik.IMcampus;

public class ChatMessage {
	private boolean mIsSendByPeer;
	/**
	 * Starts at 0, which ChatBaseAdapter treats as neither sending (1) nor failed (2).
	 */
	private int mStatus = 0;
	private String mText;
	private String mTimestamp;
	private String mUser_id;
	private String mName;
	private String mType;
	
	public ChatMessage(String text, String timestamp, String name, String user_id,
					   boolean isSendByPeer, String type) {
		
		mText = text;
		mTimestamp = timestamp;	
		mIsSendByPeer = isSendByPeer;
		mUser_id = user_id;
		mName = name;
		
		mType= type;
	}
	
	public String getType(){
		return mType;
	}
	
	public void setStatus(int status) {
		mStatus = status;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public void setText(String text) {
		mText = text;
	}
	
	public String getText() {
		return mText;
	}
	
	public String getTimestamp() {
		return mTimestamp;
	}
	
	public String getName() {
		return mName;
	}
	
	public boolean getIsSendByPeer() {
		return mIsSendByPeer;
	}
	
	public String getUser_id() {
		return mUser_id;
	}
	
	public void setTimestamp(String time) {
		mTimestamp = time;
	}
}
