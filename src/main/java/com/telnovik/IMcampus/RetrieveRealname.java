/*
 * Resolves a display name for a user id. Your own id is looked up in the network self data and
 * other ids in the network friend lookup, falling back to the local database, then to from_name,
 * then to the id itself. Only non-empty network or database names are stored in the static map, so
 * fallback names are looked up again on later calls. initial() must run first.
 */
package com.telnovik.IMcampus;

import android.content.Context;

import java.util.HashMap;

public class RetrieveRealname {
	private static HashMap<String,String> realnames=null;
	private static DatabaseUtil datawork;
	private static NetworkUtil network;
	
	private static String my_id;
	public void initial(Context ctx,String user_id){
		realnames=new HashMap<String,String>();
		datawork = new DatabaseUtil(ctx, user_id);
		network = new NetworkUtil(ctx, user_id);
		my_id=user_id;
	}
	
	public String getRealname(String user_id,String from_name){
		String realname;
		if(realnames.get(user_id)==null){
			if(user_id.equals(my_id)){
				//获取自己的realname
				if((network.getSelfData().getRealname()!=null))
					realname=network.getSelfData().getRealname();
				else 
					realname="";
			}else{
				realname=network.getFriend_realname(user_id);
			}
			if(realname.equals("")){
				realname=datawork.getFriendInfo(user_id).getRealname();
				if(realname.equals("")){
					if(from_name.equals("")){
						realname=user_id;
					}else{
						realname=from_name;
					}
				}				
				else{
					realnames.put(user_id, realname);
				}
			}
			else{
				realnames.put(user_id, realname);
			}
		}else{
			realname=realnames.get(user_id);
		}
		return realname;
	}
}
