/*
 * Runs the client's HTTP calls to the chat server on background threads and reports each outcome
 * to registered Android Handlers as integer message codes. Results land in static lists and a
 * static Person shared by every instance. The one-argument constructor creates those collections,
 * while the two-argument constructor supplies the user id and DatabaseUtil that the fetch methods
 * use, so an instance of the first kind must exist before any fetch completes. Each request method
 * builds a GET URL, starts a Thread that calls httpget, parses any JSON reply into model objects
 * and signals the main, history or group-member handler. httpget turns every failure into the text
 * "sos", which the callers test for before parsing.
 */
package com.telnovik.IMcampus;

import com.telnovik.configuration.URLConfigClass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

/**
 * Holds server-side state for the session in static fields, so several NetworkUtil objects created
 * with different constructors read and fill the same lists and handlers.
 */
public class NetworkUtil {
	private Context ctx;
	private static Person myself;
	private static List<Message> messages;
	private static List<Message> messages1;	//filled only while a history handler is registered
	private static List<Person> persons;
	private static List<Group> groups;
	private static List<Person> groupmembers;
	private static ChatMessage message;
	/**
	 * Index 0 tracks messages and index 1 tracks messages1; a true flag means the list was handed
	 * out by a getter and should be emptied by the next successful getMessages before new entries
	 * are appended.
	 */
	private static boolean[] gotmsg;
    private String user_id;
	private DatabaseUtil datawork;
	private String authUrl, personsUrl, messagesUrl, groupsUrl, selfUrl, alterGroupUrl, sendMsgUrl,
					alterSelfUrl, registerUrl, groupMembersUrl;
    /**
     * Handler 1 receives login, fetch and profile results, handler 2 receives history and send
     * results, and handler 3 receives group-member results; they are static, so the last
     * registration from any instance wins.
     */
    private static Handler mHandler1, mHandler2, mHandler3;

    /**
     * These what-codes are the protocol with the handlers: each value from 0 to 21 is distinct,
     * and a receiver switches on them to tell success (GOT, SUC, OK) from no reply (NOREP) or a
     * rejected request (FAIL).
     */
    private static int LOGIN_SUCCESS = 0, MESSAGE_GOT = 1, FRIEND_GOT = 2, GROUP_GOT = 3, SELF_GOT = 4, LOGIN_FAIL = 5, LOGIN_NOREP = 6, MESSAGE_NOREP = 7, 
    					FRIEND_NOREP = 8, GROUP_NOREP = 9, SELF_NOREP = 10, GROUP_UPDATE = 11, SEE_HISTORY = 12, SEND_OK = 13, SEND_FAIL = 14, SELF_ALTER_SUC = 15, 
    					SELF_ALTER_FAIL = 16, REGIST_NOREP = 17, REGIST_SUC = 18, REGIST_FAIL = 19, GROUPMEMBER_NOREP = 20, GROUPMEMBER_GOT = 21;

    /**
     * Replaces every shared static collection with a fresh empty one, discarding anything an
     * earlier instance fetched; it leaves user_id and datawork null, so fetches on this object
     * would fail when they reach the database step.
     */
    public NetworkUtil(Context ctx){
		this.ctx = ctx;
		gotmsg = new boolean[2];
        messages = new CopyOnWriteArrayList<Message>();
        messages1 = new CopyOnWriteArrayList<Message>();
        groups = new ArrayList<Group>();
        persons = new ArrayList<Person>();
        groupmembers = new ArrayList<Person>();
        myself = new Person();
	}
	
	/**
	 * Leaves the static collections untouched and only sets the per-object user id and the
	 * DatabaseUtil used to persist fetched data, so it relies on the other constructor having run
	 * first.
	 */
	public NetworkUtil(Context ctx, String user_id){
		this.ctx = ctx;
		this.user_id = user_id;
		datawork = new DatabaseUtil(ctx, user_id);
	}
	
	/**
	 * Registers the handler that login, every fetch method and the profile and register calls
	 * report to.
	 */
	public void mainRegist(Handler handler){
		mHandler1 = handler;
	}

    public void historyRegist(Handler handler){
        mHandler2 = handler;
    }
    
    public void groupMemberRegist(Handler handler){
    	mHandler3 = handler;
    }
    
    /**
     * Stops the history screen from receiving updates and tells the main handler, with the given
     * id in the bundle under "id", that history viewing for that id ended; mHandler1 must already
     * be registered or this throws.
     */
    public void cancelHistoryRegist(String id){
    	mHandler2 = null;
    	Bundle mBundle = new Bundle();
		mBundle.putString("id", id);
		android.os.Message msg = android.os.Message.obtain();
		msg.setData(mBundle);
        msg.what = NetworkUtil.SEE_HISTORY;
        mHandler1.sendMessage(msg);
    }
    
    /**
     * Also empties the member list, because getGroupMembers only appends and never clears it
     * itself.
     */
    public void cancelGroupMemberRegist(){
    	mHandler3 = null;
    	groupmembers.clear();
    }
	
	/**
	 * Marks the list as consumed so the next successful getMessages clears it first; until then
	 * new fetches keep appending to what the caller already holds.
	 */
	public List<Message> getMsgData(){
		gotmsg[0] = true;
		return messages;
	}
	
	public List<Message> getMsgData1(){
		gotmsg[1] = true;
		return messages1;
	}
	
	public List<Group> getGrpData(){
		return groups;
	}
	
	public List<Person> getPerData(){
		return persons;
	}
	
	public Person getSelfData(){
		return myself;
	}
	
	public List<Person> getMembersData(){
		return groupmembers;
	}
	
	/**
	 * Linear search over the last fetched groups; returns an empty string when groups is empty or
	 * no id matches.
	 */
	public String getGroup_name(String group_id){
		if(!groups.isEmpty()){
			for(int i = 0; i < groups.size(); i++){
				if(groups.get(i).getGroup_id().equals(group_id)){
					return groups.get(i).getGroup_name();
				}
			}
		}
		return "";
	}
	
	public String getFriend_realname(String user_id){
		if(!persons.isEmpty()){
			for(int i = 0; i < persons.size(); i++){
				if(persons.get(i).getUserId().equals(user_id)){
					return persons.get(i).getRealname();
				}
			}
		}
		return "";
	}
	
	/**
	 * Counts messages from other users that are not notifications; for example three entries where
	 * one is from user_id and one has is_noti "1" give a count of 1.
	 */
	public int getNewMsgNum(){
		int num = 0;
		for(int i = 0; i < messages.size(); i++){
			// The empty then-branch skips own messages and notifications, so only the else-branch
			// increments.
			if(messages.get(i).getFrom_id().equals(user_id) || messages.get(i).getIs_noti().equals("1")){}
			else{
				num++;
			}
		}
		return num;
	}

	//user authentication - request
	public void login(String username, String password){
		// The push token stored under "TOKEN" is sent with the credentials; an absent token
		// becomes an empty parameter.
		SharedPreferences imSharedPreferences = ctx.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
	    String token = imSharedPreferences.getString("TOKEN", "");
	    try {
			// Encoding keeps characters such as &, = or spaces in the values from breaking the
			// query string; if encoding throws, the raw values are still used.
			token = URLEncoder.encode(token, "UTF-8");
			username = URLEncoder.encode(username, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The URL is kept in an instance field that the worker thread reads after start, so
		// calling login again before the thread runs replaces the URL it will send.
		authUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_login/?user_name="+username+"&password="+password+
				"&token="+token+"&app_type=android&version=1.0.0";
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					String response = httpget(authUrl);
					// A "sos" reply means no usable HTTP response, which is reported separately
					// from a server refusal.
					if(response.equals("sos") == true){
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.LOGIN_NOREP;
						if(mHandler1 != null)
		                mHandler1.sendMessage(msg);
					}
					else{
						// The reply is expected as a JSON object whose "result" is "yes" on
						// success, with the new session's id under "user_id" passed on in the
						// bundle.
						JSONObject jo = new JSONObject(response);
						String resul = jo.getString("result");
						if(resul.equals("yes")){
							android.os.Message msg = android.os.Message.obtain();
							String user_id = jo.getString("user_id");
							Bundle mBundle = new Bundle();
							mBundle.putString("user_id", user_id);
							msg.setData(mBundle);
            				msg.what = NetworkUtil.LOGIN_SUCCESS;
	            			if(mHandler1 != null)
	            			mHandler1.sendMessage(msg);
						}
						else{
							android.os.Message msg = android.os.Message.obtain();
            				msg.what = NetworkUtil.LOGIN_FAIL;
	            			if(mHandler1 != null)
	            			mHandler1.sendMessage(msg);
						}
					}
				} catch (Exception e){
					e.printStackTrace();
					android.os.Message msg = android.os.Message.obtain();
					msg.what = NetworkUtil.LOGIN_FAIL;
					if(mHandler1 != null)
					mHandler1.sendMessage(msg);
				}
			}
		}.start();
	
	}


	/**
	 * Tells the server to end the session for this user and token; the reply is ignored and no
	 * handler is notified.
	 */
	public void loginout(){
		SharedPreferences imSharedPreferences = ctx.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
	    String token = imSharedPreferences.getString("TOKEN", "");
	    try {
			token = URLEncoder.encode(token, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		authUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_logout/?user_id=" + user_id + "&token=" + token;
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					httpget(authUrl);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Fetches messages newer than the stored last-fetch time, appends them to the shared lists,
	 * advances that time to the newest message, and persists the batch.
	 */
	public void getMessages(){
		SharedPreferences imSharedPreferences = ctx.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		// The last-fetch time is stored per user by suffixing the key with user_id, with spaces
		// already encoded as %20 so it can go straight into the URL.
		String recentDate = imSharedPreferences.getString("last_fetch_date"+user_id, "");
		// Without a stored time the fixed default start time is used, so the first fetch requests
		// the full history after it.
		if(recentDate.equals("")){
			Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
	    	recentDate = "2014-03-30%2000:00:00";
		}
		messagesUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_get_all_chat/?user_id="+user_id+"&time="+recentDate;
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					// Collects only this batch, so the database receives the new messages and not
					// the whole accumulated list.
					List<Message> messagetoset = new ArrayList<Message>();
					Long start = System.currentTimeMillis();
					String response = httpget(messagesUrl);
					Long end = System.currentTimeMillis()-start;
					if(response.equals("sos") == true){
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.MESSAGE_NOREP;
                        mHandler1.sendMessage(msg);
					}
					else{
						// The clear-and-fill runs under the class lock so two overlapping fetches,
						// such as the one sendMsg triggers, do not interleave their appends into
						// the shared lists.
						synchronized (NetworkUtil.class) {
						if(gotmsg[0]){
							messages.clear();
							gotmsg[0] = false;
						}
                        if(gotmsg[1]){
                            messages1.clear();
                            gotmsg[1] = false;
                        }
						JSONObject jo = new JSONObject(response);
						JSONArray jsonArray = (JSONArray)jo.get("entries");
						SharedPreferences imSharedPreferences = ctx.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
						// Reads the stored time again with %20 turned back into a space so it
						// compares directly with message times from the server.
						String recentDate = imSharedPreferences.getString("last_fetch_date"+user_id, "").replace("%20", " ");
						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject jj = (JSONObject)jsonArray.get(i);
							Message message = new Message();
							message.setFrom_id(jj.getString("from_id"));
							message.setFrom_name(jj.getString("from_name"));
							message.setGroup_id(jj.getString("group_id"));
							message.setId(jj.getString("id"));
							message.setIs_noti(jj.getString("is_noti"));
							message.setMsg(jj.getString("msg"));
							message.setMsg_type(jj.getString("msg_type"));
							message.setTime(jj.getString("time"));
							message.setTo_id(jj.getString("to_id"));
							message.setTo_name(jj.getString("to_name"));
							messages.add(message);
							messagetoset.add(message);
							// Only while a history handler is registered does a message also go
							// into the history list.
							if(mHandler2 != null)
							messages1.add(message);
							// String compareTo keeps the latest time only when every time shares
							// one zero-padded layout, since it orders character by character.
							if(recentDate.compareTo(message.getTime()) < 0)
							recentDate = message.getTime();
						}
						// Spaces are re-encoded as %20 before saving so the next request URL stays
						// valid; commit writes synchronously on this worker thread.
						imSharedPreferences.edit().putString("last_fetch_date"+user_id, recentDate.replace(" ","%20")).commit();
						}
						// The main handler is signalled after the lock is released; handler 2 gets
						// its own Message object because one Message cannot be queued twice.
						android.os.Message msg = android.os.Message.obtain();
	    				msg.what = NetworkUtil.MESSAGE_GOT;
	            		mHandler1.sendMessage(msg);
	            		if(mHandler2 != null){
	            			android.os.Message msg1 = android.os.Message.obtain();
	    					msg1.what = NetworkUtil.MESSAGE_GOT;
	    					mHandler2.sendMessage(msg1);
	            		}
	    				Log.i("getmsg", messages.size()+":"+end);
                        // Persistence happens after the handlers are notified, so the UI may
                        // redraw before the batch is stored.
                        datawork.setLocalData_msg(messagetoset);
					}
				}  catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Replaces the shared group list with the server's list for this user and stores it locally.
	 */
	public void getGroups(){
		groupsUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_get_group/?user_id="+user_id;
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					Long start = System.currentTimeMillis();
					String response = httpget(groupsUrl);
					Long end = System.currentTimeMillis()-start;
					if(response.equals("sos") == true){
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.GROUP_NOREP;
                        mHandler1.sendMessage(msg);
					}
					else{
						// Clearing before parsing means a reply that fails to parse partway leaves
						// a partial list, and no GROUP_GOT is sent in that case.
						groups.clear();
						JSONObject jo = new JSONObject(response);
						JSONArray jsonArray = (JSONArray)jo.get("entries");
						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject jj = (JSONObject)jsonArray.get(i);
							Group Mygroup = new Group();
							Mygroup.setCreate_time(jj.getString("create_time"));
							Mygroup.setGroup_id(jj.getString("group_id"));
							Mygroup.setGroup_name(jj.getString("group_name"));
							Mygroup.setIs_rev(jj.getString("is_rev"));
							Mygroup.setMain_type(jj.getString("main_type"));
							Mygroup.setSub_type(jj.getString("sub_type"));
							Mygroup.setPeopleNum(jj.getString("people_num"));
							groups.add(Mygroup);
						}
						android.os.Message msg = android.os.Message.obtain();
                        msg.what = NetworkUtil.GROUP_GOT;
                        mHandler1.sendMessage(msg);
                        Log.i("getgroup", groups.size()+":"+end);
                        // Passes the shared list itself, so the database step sees whatever the
                        // list holds at that moment.
                        datawork.setLocalData_grp(groups);
					}
				}  catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Replaces the shared friend list with the server's list for this user and stores it locally.
	 */
	public void getPersons(){
		personsUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_friend/?user_id="+user_id;
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					Long start = System.currentTimeMillis();
					String response = httpget(personsUrl);
					Long end = System.currentTimeMillis()-start;
					if(response.equals("sos") == true){
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.FRIEND_NOREP;
                        mHandler1.sendMessage(msg);
					}
					else{
						// The list is emptied before parsing, so a parse error leaves it partly
						// filled and no FRIEND_GOT is sent.
						persons.clear();
						JSONObject jo = new JSONObject(response);
						JSONArray jsonArray = (JSONArray)jo.get("entries");
						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject jj = (JSONObject)jsonArray.get(i);
							Person Myperson = new Person();
							Myperson.setUserId(jj.getString("user_id"));
							Myperson.setEmail(jj.getString("email"));
							//一个用户可以属于多个组
							String group_tag = "";
							// Group tags are joined with a leading pipe before each entry; tags
							// ["a","b"] give "|a|b" and an empty array gives "".
							JSONArray jg = (JSONArray)jj.get("group_tag");
							for(int j = 0; j < jg.length(); j++){
								group_tag = group_tag+"|"+(String)jg.get(j);
							}
							Myperson.setGroup_tag(group_tag);
							Myperson.setNickname(jj.getString("nickname"));
							Myperson.setPhone_number(jj.getString("phone_number"));
							Myperson.setRealname(jj.getString("realname"));
							Myperson.setToken(jj.getString("token"));
							Myperson.setUser_name(jj.getString("user_name"));
							Myperson.setUser_type(jj.getString("user_type"));
							Myperson.setMood(jj.getString("mood"));
							Myperson.setLongtitude(jj.getString("long"));
							Myperson.setLatitude(jj.getString("lat"));
							Myperson.setUpdate_time(jj.getString("update_time"));
							Myperson.setPosition_string(jj.getString("position_string"));
							persons.add(Myperson);
						}
						android.os.Message msg = android.os.Message.obtain();
                        msg.what = NetworkUtil.FRIEND_GOT;
                        mHandler1.sendMessage(msg);
                        Log.i("getperson", persons.size()+":"+end);
                        datawork.setLocalData_frd(persons);
					}
				}  catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Fills the shared Person in place rather than replacing it, so anyone holding the object from
	 * getSelfData sees the new values.
	 */
	public void getSelf(){
		selfUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_get_user/?user_id="+user_id;
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					String response = httpget(selfUrl);
					if(response.equals("sos") == true){
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.SELF_NOREP;
                        mHandler1.sendMessage(msg);
					}
					else{
						JSONObject jo = new JSONObject(response);
						// Only these seven fields are taken from the reply; id, token and location
						// fields of myself are left as they were.
						myself.setUser_name(jo.getString("user_name"));
						myself.setUser_type(jo.getString("user_type"));
						myself.setNickname(jo.getString("nickname"));
						myself.setPhone_number(jo.getString("phone_number"));
						myself.setRealname(jo.getString("realname"));
						myself.setMood(jo.getString("mood"));
						myself.setEmail(jo.getString("email"));

						android.os.Message msg = android.os.Message.obtain();
                        msg.what = NetworkUtil.SELF_GOT;
                        mHandler1.sendMessage(msg);
                        datawork.setLocalData_self(myself);
					}
				}  catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sends status 1 when is_rev is true and 0 otherwise; a null Boolean throws here on the
	 * calling thread.
	 */
	public void alterGroupData(String group_id, Boolean is_rev){
		if(is_rev.booleanValue() == true){
			alterGroupUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_reject_group/?user_id="+user_id+
					"&group_id="+group_id+"&status=1";
		}else{
			alterGroupUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_reject_group/?user_id="+user_id+
					"&group_id="+group_id+"&status=0";
		}
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					String response = httpget(alterGroupUrl);
					// group id and status are read back from the request url
					String group_id = alterGroupUrl.substring(alterGroupUrl.indexOf("group_id=")+9, alterGroupUrl.indexOf("group_id=")+20);
					if(response.equals("sos") == true){
					}
					else{
                        // The status is the URL's last character, which is the 0 or 1 appended
                        // above, and it is saved locally before the handler is told.
                        datawork.setGroupRev(group_id, ""+alterGroupUrl.charAt(alterGroupUrl.length()-1));
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("group_id", group_id);
                        mBundle.putSerializable("rev", ""+alterGroupUrl.charAt(alterGroupUrl.length()-1));
                        android.os.Message msge = android.os.Message.obtain();
                        msge.what = NetworkUtil.GROUP_UPDATE;
                        msge.setData(mBundle);
						mHandler1.sendMessage(msge);
					}
				}  catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sends a chat message to a user or group and reports the result to the history handler,
	 * marking the ChatMessage itself with a status code.
	 */
	public void sendMsg(ChatMessage msg, String id){
		message = msg;
		try {
			// A 7-character id is treated as a direct recipient with group_id 0; any other length
			// sends the id both as recipient and as group id.
			if(id.length() == 7){
				sendMsgUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_send_msg/?from_id="+user_id+"&to_id="+id+
						"&msg="+URLEncoder.encode(msg.getText(), "UTF-8")+"&msg_type="+msg.getType()+"&group_id=0&is_noti=0&device_type=android";
			}
			else{
				sendMsgUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_send_msg/?from_id="+user_id+"&to_id="+id+
						"&msg="+URLEncoder.encode(msg.getText(), "UTF-8")+"&msg_type="+msg.getType()+"&group_id="+id+"&is_noti=0&device_type=android";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Final copies pin this call's message and URL for the thread, so a second sendMsg cannot
		// swap them before the request runs.
		final ChatMessage sending = msg;
		final String sendUrl = sendMsgUrl;
		new Thread(){
			@Override 
			public void run(){
				super.run();
				try{
					ChatMessage msg = sending;
					String response = httpget(sendUrl);
					if(response.equals("sos") == true){
						// Status 2 marks the message as failed and status 0 as sent; the UI reads
						// these from the same ChatMessage instance.
						msg.setStatus(2);
						android.os.Message msge = android.os.Message.obtain();
	                    msge.what = NetworkUtil.SEND_FAIL;
	                    if(mHandler2 != null)
	                    mHandler2.sendMessage(msge);
					}
					else{
						msg.setStatus(0);
						android.os.Message msge = android.os.Message.obtain();
	                    msge.what = NetworkUtil.SEND_OK;
						// A successful send triggers a message fetch from this worker thread so
						// the sent message appears in the shared lists; that fetch runs on yet
						// another thread, so SEND_OK may arrive before it finishes.
						getMessages();
	                    if(mHandler2 != null)
	                    mHandler2.sendMessage(msge);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Sends the edited profile fields and reports success or failure to the main handler; the
	 * local myself object is not updated here.
	 */
	public void alterMySelf(Person my_self){
		try{
			alterSelfUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_set_user_info/?user_id="+user_id+"&email="+URLEncoder.encode(my_self.getEmail(),"UTF-8")
				+"&phone_number="+URLEncoder.encode(my_self.getPhone_number(), "UTF-8")+"&mood="+URLEncoder.encode(my_self.getMood(), "UTF-8")+"&nickname="+URLEncoder.encode(my_self.getNickname(), "UTF-8")
				+"&realname="+URLEncoder.encode(my_self.getRealname(), "UTF-8");
			new Thread(){
				@Override
				public void run(){
					super.run();
					try{
						String response = httpget(alterSelfUrl);
						if(response.equals("sos") == true){
							android.os.Message msg = android.os.Message.obtain();
		                    msg.what = NetworkUtil.SELF_ALTER_FAIL;
		                    mHandler1.sendMessage(msg);
						}
						else{
							android.os.Message msg = android.os.Message.obtain();
		                    msg.what = NetworkUtil.SELF_ALTER_SUC;
		                    mHandler1.sendMessage(msg);
						}
					}  catch (Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}	catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Creates an account and reports no reply, a taken name, success with the new id, or failure
	 * to the main handler.
	 */
	public void register(String username, String password){
		try {
			 registerUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_reg?user_name="
					+URLEncoder.encode(username,"UTF-8")+"&pwd="+URLEncoder.encode(password,"UTF-8")+"&is_android=1";
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					String response = httpget(registerUrl);
					if(response.equals("sos") == true){
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.REGIST_NOREP;
		                mHandler1.sendMessage(msg);
					}
					else if(response.contains("\u8be5\u7528\u6237\u540d\u5df2\u5b58\u5728") == true){
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.REGIST_FAIL;
		                mHandler1.sendMessage(msg);
					}
					else if(response.contains("\u6ce8\u518c\u6210\u529f") == true){
						// The new user id is the text between "id:" and the space preceding the
						// account label; if either marker is missing, substring throws and the
						// catch reports REGIST_FAIL.
						String newUserId = response.substring(response.indexOf("id:")+3, response.indexOf(" \u8d26\u53f7:"));
                        android.os.Message msg = android.os.Message.obtain();
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("user_id", newUserId);
						msg.setData(mBundle);
						msg.what = NetworkUtil.REGIST_SUC;
						mHandler1.sendMessage(msg);
					}
					else{
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.REGIST_FAIL;
		                mHandler1.sendMessage(msg);
					}
				}  catch (Exception e){
					e.printStackTrace();
					android.os.Message msg = android.os.Message.obtain();
					msg.what = NetworkUtil.REGIST_FAIL;
					if(mHandler1 != null)
					mHandler1.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Appends the members of one group to the shared member list and reports to the group-member
	 * handler, which may be null once unregistered.
	 */
	public void getGroupMembers(String group_id){
		groupMembersUrl = "http://"+URLConfigClass.SVR_10+"/telnovik/social_get_group_member/?group_id="+group_id;
		new Thread(){
			@Override
			public void run(){
				super.run();
				try{
					String response = httpget(groupMembersUrl);
					if(response.equals("sos") == true){
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.GROUPMEMBER_NOREP;
		                if(mHandler3 != null)
		                mHandler3.sendMessage(msg);
					}
					else{
						JSONObject jo = new JSONObject(response);
						JSONArray jsonArray = (JSONArray)jo.get("entries");
						// Entries are added without clearing first, so repeated calls before
						// cancelGroupMemberRegist accumulate duplicates.
						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject jj = (JSONObject)jsonArray.get(i);
							Person Myperson = new Person();
							Myperson.setUserId(jj.getString("user_id"));
							Myperson.setEmail(jj.getString("email"));
							Myperson.setNickname(jj.getString("nickname"));
							Myperson.setPhone_number(jj.getString("phone_number"));
							Myperson.setRealname(jj.getString("realname"));
							Myperson.setUser_name(jj.getString("user_name"));
							Myperson.setUser_type(jj.getString("user_type"));
							Myperson.setMood(jj.getString("mood"));
							Myperson.setLongtitude(jj.getString("long"));
							Myperson.setLatitude(jj.getString("lat"));
							Myperson.setUpdate_time(jj.getString("update_time"));
							Myperson.setPosition_string(jj.getString("position_string"));
							groupmembers.add(Myperson);
						}
						android.os.Message msg = android.os.Message.obtain();
		                msg.what = NetworkUtil.GROUPMEMBER_GOT;
		                if(mHandler3 != null)
		                mHandler3.sendMessage(msg);
					}
				}  catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Performs one blocking GET and returns the whole body, or "sos" when no body could be read;
	 * it must run off the main thread.
	 */
	private String httpget(String url) throws SocketTimeoutException, ConnectTimeoutException
	{		
			// the query string may carry credentials, so only the path is logged
			Log.i ("mee", url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url);
	        String result = null;
	        BufferedReader bufferedreader = null;
	        // Connection timeout is 3500 ms and socket read timeout 13000 ms, so a silent server
	        // gives up after about 13 seconds of waiting for data.
	        int t1 = 3500;
	    	int t2 = 13000;
	        HttpClient httpclient = null;
	        	try {
			        HttpParams httpParameters = new BasicHttpParams();
			        HttpConnectionParams.setConnectionTimeout(httpParameters, t1); 
			        HttpConnectionParams.setSoTimeout(httpParameters, t2); 
			        httpclient = new DefaultHttpClient(httpParameters);  
			    	HttpGet get = new HttpGet();
			    	get.setURI(new URI(url));
			    	HttpResponse response = httpclient.execute(get);
			    	bufferedreader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			    	StringBuffer sb = new StringBuffer("");          
			       	String line = "";          
			       	String NL = System.getProperty("line.separator");          
			       	// Each line is followed by the platform line separator, including the last, so
			       	// the returned text ends with one; JSON parsing and substring searches ignore
			       	// it.
			       	while ((line = bufferedreader.readLine()) != null) {       
			    	    sb.append(line + NL);
			    	}
			    	bufferedreader.close();
			    	result = sb.toString();
				} catch (RuntimeException e) {
					Log.d("exception", "RuntimeException");
					e.printStackTrace();
				} catch (Exception e) {
					Log.d("exception", "Other Exception");
					e.printStackTrace();
				} finally {
					if (bufferedreader != null) {
						try {
							bufferedreader.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
					// Shutting down the connection manager releases the client's sockets, since a
					// new client is built on every call.
					if (httpclient != null) {
						httpclient.getConnectionManager().shutdown();
					}
				}
	        // "sos" marks a failed request
	        if(result==null){
	        	// Any failure, including an exception thrown while reading the body, leaves result
	        	// null and becomes "sos", which callers report as no reply.
	        	Log.i(ctx.getPackageName(), "Get no data!");
	        	result = "sos";
	        }
	        return result;
	    }
}
