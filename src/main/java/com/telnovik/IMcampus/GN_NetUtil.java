/*
 * Talks to the group-notice HTTP endpoints on the configured platform server and reports the
 * outcomes to two shared Handlers. Each public call builds a GET URL, starts a Thread that calls
 * httpget, reads the body and posts a Message whose what is one of the code constants. mHandler1
 * gets notice-list, feedback and notice-send results, and mHandler2 gets reply-list and reply-send
 * results. Fetched notices fill groupnotices and are also given to GN_DataBase_Util for local
 * caching, while replies fill gnreplies; both lists are written on worker threads and are meant to
 * be read after the matching message arrives.
 */
package com.telnovik.IMcampus;

import com.telnovik.configuration.URLConfigClass;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GN_NetUtil {
	private String url0;
	private String url1;
	private String url2;
	private String url3;
	private String url4;
	private String user_id;
	private String group_id;
	private Context ctx;
	/**
	 * Static, so the latest registration from any instance receives every instance's messages.
	 */
	private static Handler mHandler1,mHandler2;
	/**
	 * getGroupNoticeData returns this same list object, which each fetch clears and refills.
	 */
	private List<GroupNotice> groupnotices = new ArrayList<GroupNotice>();
	private List<GroupNoticeReply> gnreplies = new ArrayList<GroupNoticeReply>();

	public GN_NetUtil(Context ctx,String user_id,String group_id){
		this.ctx = ctx;
		this.group_id = group_id;
		this.user_id = user_id;
		datawork = new GN_DataBase_Util(ctx,user_id);
	}
	
	public void groupNoticeRegist(Handler mHandler1Y){
		mHandler1 = mHandler1Y;
	}
	
	public void replyRegist(Handler mHandler2Y){
		mHandler2 = mHandler2Y;
	}
	
	public List<GroupNotice> getGroupNoticeData(){
		return groupnotices;
	}
	
	public List<GroupNoticeReply> getReplyData(){
		return gnreplies;
	}
	private GN_DataBase_Util datawork;
	
	/**
	 * Values placed in Message.what; receivers switch on these numbers, so they must stay
	 * unchanged.
	 */
	private static int NOTICE_GOT = 0;
	private static int NOTICE_NOREP = 1;
	private static int REP_GOT = 2;
	private static int REP_NOREP = 3;
	private static int FEEDBACK_SUC = 4;
	private static int FEEDBACK_FAIL = 5;
	private static int FEEDBACK_NOREP = 6;
	private static int REP_SUC = 7;
	private static int REP_FAIL = 8;
	private static int NOTICESEND_SUC = 9;
	private static int NOTICESEND_NOREP = 10;
	
	public void getGroupNotice(){
		// Already percent-encoded, because the URL is not encoded afterwards.
		String recentDate = "2013-03-30%2000:00:00";
		url0 = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/social_fetch_all_announcement/?to_groupid="+group_id+"&time="+recentDate;
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {				
					String rawResult = httpget(url0);
					// "sos" is httpget's marker for a request that produced no body.
					if (!rawResult.equals("sos")) {
					JSONObject jsonObject = new JSONObject(rawResult);
					JSONArray jsonArray = (JSONArray)jsonObject.get("entries");
					// Cleared before parsing, so a parse failure partway leaves only the entries
					// read so far.
					groupnotices.clear();//clear !!
					List<GroupNotice> dataToSet = new ArrayList<GroupNotice>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jj = (JSONObject)jsonArray.get(i);
						GroupNotice groupnotice = new GroupNotice();
						groupnotice.setNotice_id(jj.getString("id"));
						groupnotice.setTitle(jj.getString("title"));
						groupnotice.setMessage(jj.getString("msg"));
						groupnotice.setFrom_id(jj.getString("from_userid"));
						groupnotice.setTimeString(jj.getString("time"));
						// The server's pro_num and con_num fields map to the accept and reject
						// counts.
						groupnotice.setAccept_num(jj.getString("pro_num"));
						groupnotice.setConfirm_num(jj.getString("confirm_num"));
						groupnotice.setReject_num(jj.getString("con_num"));
						groupnotice.setReply_num(jj.getString("reply_num"));
						groupnotice.setGroup_id(group_id);
						groupnotices.add(groupnotice);
						dataToSet.add(groupnotice);
					}
					Message msg = Message.obtain();
					msg.what = NOTICE_GOT;
					Bundle mBundle = new Bundle();
					mBundle.putString("group_id", group_id);
					msg.setData(mBundle);
					if(mHandler1!= null )
						mHandler1.sendMessage(msg);
					// A separate list is cached because the writer may adopt and later clear the
					// list it is given, which would empty groupnotices.
					datawork.setLocalData_GN(dataToSet);
					}
					else {
						Message msg = Message.obtain();
						msg.what = NOTICE_NOREP;
						mHandler1.sendMessage(msg);}
				} catch (Exception e) {
					e.printStackTrace();
					if(mHandler1!= null)
						mHandler1.sendMessage(Message.obtain(null, NOTICE_NOREP));
				}
			}
		}.start();
	}
	
	
	public void getReply(String announcement_id)
	{
		url1 = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/social_fetch_all_comment/?announcement_id="+announcement_id;
		// A final copy, so the thread uses this call's URL even if a later getReply reassigns
		// url1.
		final String replyUrl = url1;
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {				
					String rawResult = httpget(replyUrl);
					Message msg = Message.obtain();
					if (!rawResult.equals("sos")) {
					JSONObject jsonObject = new JSONObject(rawResult);
					JSONArray jsonArray = (JSONArray)jsonObject.get("entries");
					gnreplies.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jj = (JSONObject)jsonArray.get(i);
						GroupNoticeReply reply = new GroupNoticeReply();
						reply.setFrom_id(jj.getString("from_id"));
						reply.setTo_id(jj.getString("to_id"));
						reply.setTime(jj.getString("time"));
						reply.setMsg(jj.getString("msg"));
						reply.setIs_private(jj.getString("is_private"));
						// Inserting at index 0 reverses the server order: entries A, B, C end up
						// as C, B, A.
						gnreplies.add(0,reply);
					}
					// Takes the text after the first '=': ".../?announcement_id=42" gives "42".
					String notice_id = replyUrl.substring(replyUrl.indexOf('=')+1, replyUrl.length());
					msg.what = REP_GOT;
					Bundle mBundle = new Bundle();
					mBundle.putString("notice_id",notice_id);
					msg.setData(mBundle);
					}
					else {msg.what = REP_NOREP;}
					if(mHandler2!= null)
					mHandler2.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					if(mHandler2!= null)
						mHandler2.sendMessage(Message.obtain(null, REP_NOREP));
				}
			}
		}.start();
	}
	
	public void feedback(String annoucement_id,String fd_type)
	{
		url2 = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/social_send_feedback/?from_id=" + user_id + "&announcement_id="+annoucement_id+"&feedback_type="+fd_type;
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {			
					// id is the text between "t_id=" and "&feedback", and bool is the URL's last
					// character: "...announcement_id=42&feedback_type=1" gives "42" and "1", so
					// only one-character types come back whole.
					String id = url2.substring(url2.indexOf("t_id=")+5,url2.indexOf("&feedback"));
					String bool = url2.charAt(url2.length()-1) + "";
					String rawResult = httpget(url2);               
					Message msg = Message.obtain();					
					if (rawResult.equals("sos")) {
						msg.what = FEEDBACK_NOREP;
					}
					else if (rawResult.contains("yes")) {
						msg.what = FEEDBACK_SUC;
					}
					else{
						msg.what = FEEDBACK_FAIL;
					}		
					Bundle mBundle = new Bundle();
					mBundle.putString("notice_id", id);
					mBundle.putString("feedback_type", bool);
					msg.setData(mBundle);	
					if(mHandler1!= null)
					mHandler1.sendMessage(msg);
				} catch (Exception e) {
					// On an exception nothing is sent, so the handler hears nothing for this call.
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public void sendReply(String announcement_id ,String to_id,String msg){
		// Only msg is encoded; announcement_id and to_id go in as given.
		url3 = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/social_send_comment/?announcement_id=" +announcement_id +"&from_id=" + user_id + 
				"&to_id=" + to_id +"&msg="+enc(msg)+"&is_private=0";
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {			
					String rawResult = httpget(url3);
					Message msg = Message.obtain();					
					if (rawResult.equals("sos")) {
						msg.what = REP_FAIL;
					}
					else if (rawResult.contains("yes")) {
						msg.what = REP_SUC;
					}
					else {
						msg.what = REP_FAIL;
					}
					if(mHandler2!= null)
					mHandler2.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Posts a new notice for this group and reports NOTICESEND_SUC or NOTICESEND_NOREP to
	 * mHandler1, with group_id in the bundle.
	 */
	public void sendNotice(String title,String message){
		url4 = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/social_send_announcement/?from_userid=" + user_id + 
				"&to_groupid=" + group_id +"&title="+enc(title)+
				"&msg="+enc(message);
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {			
					String rawResult = httpget(url4);
					Message msg = Message.obtain();					
					if (rawResult.equals("sos")) {
						msg.what = NOTICESEND_NOREP;
					}
					else if (rawResult.contains("yes")) {
						msg.what = NOTICESEND_SUC;
					}
					else {
						msg.what = NOTICESEND_NOREP;
					}
					Bundle mBundle = new Bundle();
					mBundle.putString("group_id", group_id);
					msg.setData(mBundle);
					if(mHandler1!= null)
					mHandler1.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Uses a 3.5 s connect and 13 s read timeout and joins the body's lines, each followed by the
	 * platform line separator. Exceptions are caught inside, so a failure surfaces as "sos".
	 */
	private String httpget(String url) throws SocketTimeoutException, ConnectTimeoutException {
		Log.i("mee",url);
		String ret = null;
		BufferedReader in = null;
		int HTTP_TIMEOUT = 3500;
		int SOCKET_TIMEOUT = 13000;
		HttpClient client = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters,SOCKET_TIMEOUT);
			client = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			ret = sb.toString();
		} catch (RuntimeException e) {
			Log.d("exception", "RuntimeException");
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("exception", "Other Exception");
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (client != null) {
				// A new client is made on each call, so its connection manager is shut down each
				// time.
				client.getConnectionManager().shutdown();
			}
		}
		// Callers test only for "sos", so a null result is never returned.
		if (ret == null) {
			Log.i(ctx.getPackageName(),"Get no data!");
			ret = "sos";
		} 
		return ret;
	}

	// the texts go into the query string, so they are URL-encoded
	private static String enc(String s) {
		try {
			// Form encoding turns spaces into '+': "a b&c" becomes "a+b%26c".
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return s;
		}
	}
}
