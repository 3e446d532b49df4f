/*
 * Holds one feedback chat entry in public fields. The three-argument constructor leaves the show
 * flag empty, which the adapter hides unless the row is first.
 */
package com.telnovik.mainsetting;

public class FeedBackMessage {
	public FeedBackMessage(String text, String time, boolean isSendByPeer,String show) {
		mText = text;
		mTimestamp = time;
		mIsSendByPeer = isSendByPeer;
		mshowTimeStamp = show;
	}
	
	public FeedBackMessage(String text, String time, boolean isSendByPeer) {
		mText = text;
		mTimestamp = time;
		mIsSendByPeer = isSendByPeer;
		mshowTimeStamp = "";
	}

	// 消息内容
	public String mText;
	// 消息生成时间戳
	public String mTimestamp;
	// 消息是否是对端发来的
	// false - 本地产生该消息
	// true - 本消息是对端发过来的
	public boolean mIsSendByPeer;
	
	public String mshowTimeStamp;
}
