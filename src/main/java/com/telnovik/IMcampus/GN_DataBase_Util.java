/*
 * Caches group notices in a per-user SQLite table named group_notice_ plus the user id, reading on
 * a background task and writing in batches. Reads go from applyForGetData through GetLocalData,
 * which runs getLocaData_GN off the UI thread and passes the rows to whatToPost on it. Writes go
 * through setLocalData_GN, which lets one SetLocalData task run at a time and queues batches that
 * arrive meanwhile, replaying them when the task ends. The state fields are static, so every
 * instance shares the running flag and both lists. initial() must run before setLocalData_GN, and
 * createDb before any read or write for a user.
 */
package com.telnovik.IMcampus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GN_DataBase_Util {
	private String user_id;
	private Context ctx;
	/**
	 * Set true when a batch is queued behind a running write, and false when a write starts.
	 */
	private static boolean taskache;
	/**
	 * Counts calls to getLocaData_GN; the writer closes its database handle itself only while this
	 * is zero.
	 */
	private static int isgetingtask; 
	/**
	 * True from the start of a write until that task's onPostExecute, so at most one SetLocalData
	 * runs at a time.
	 */
	private static boolean havetask; 
	/**
	 * The batch being written; the writer clears it after its loop.
	 */
	private static List<GroupNotice> groupNotices;  
	/**
	 * Batches collected while a write runs, waiting for the next write.
	 */
	private static List<GroupNotice> groupNotices1; 

	public GN_DataBase_Util(Context ctx ,String userid){
		this.ctx = ctx;
		this.user_id = userid;
	}
	
	/**
	 * Resets all shared state; the static lists start null, so setLocalData_GN cannot run before
	 * this, and calling it during a write drops the queued batches.
	 */
	public void initial(){
		groupNotices = new ArrayList<GroupNotice>();
		groupNotices1 = new ArrayList<GroupNotice>();
		taskache = false;
		isgetingtask = 0;
		havetask = false;
	}
	
	
	public void applyForGetData(String group_id){
		new GetLocalData(group_id).execute();
	}
	
	/**
	 * Runs on the caller's thread and returns every row of this user's table with the given
	 * group_id, or an empty list if none match; the group_id column is not copied onto the
	 * objects.
	 */
	public List<GroupNotice> getLocaData_GN(String group_id){  
		List<GroupNotice> groupNotices = new ArrayList<GroupNotice>();
		DatabaseHelper openHelper = new DatabaseHelper(ctx,"group_notice");
		SQLiteDatabase database=openHelper.getReadableDatabase();
		isgetingtask++; 
		GroupNotice groupnotice = null;
		Cursor cursor = database.rawQuery("select * from "+"group_notice_"+user_id+" where group_id = ?",new String[]{group_id});
		while (cursor.moveToNext()) {
			groupnotice = new GroupNotice();
			groupnotice.setAccept_num(cursor.getString(cursor.getColumnIndex("accept_num")));
			groupnotice.setConfirm_num(cursor.getString(cursor.getColumnIndex("confirm_num")));
			groupnotice.setFrom_id(cursor.getString(cursor.getColumnIndex("from_id")));
			groupnotice.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
			groupnotice.setNotice_id(cursor.getString(cursor.getColumnIndex("id")));
			groupnotice.setReject_num(cursor.getString(cursor.getColumnIndex("reject_num")));
			groupnotice.setReply_num(cursor.getString(cursor.getColumnIndex("reply_num")));
			groupnotice.setTimeString(cursor.getString(cursor.getColumnIndex("time")));
			groupnotice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			groupNotices.add(groupnotice);
		}
		cursor.close();
		openHelper.close();
		return groupNotices;
	}
	
	public void whatToPost(List<GroupNotice> grpNotices){
	
	}
	
	
	
	/**
	 * Runs the read on a worker thread and hands the result to whatToPost on the UI thread.
	 */
	private class GetLocalData extends AsyncTask<Void, Void, Void>{
	private List<GroupNotice> grpNotices;
	private String group_id;
	
	public GetLocalData(String group_id){
		this.group_id = group_id;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		this.grpNotices = getLocaData_GN(group_id);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		whatToPost(grpNotices);
	}
}
	
	/*******set data ******/
	
	public void setLocalData_GN(List<GroupNotice> Gns){
		// While a write is running, the batch is only queued here and is written after that write
		// ends.
		if(havetask){
			// a write is already running; keep these for the next run
			if(groupNotices1.isEmpty()){
				// With an empty queue the caller's list itself becomes the queue, so later appends
				// go into that caller's list.
				groupNotices1 = Gns;
			}
			else {for(int i = 0; i < Gns.size();i++){
				groupNotices1.add(Gns.get(i));
			}
			}
			Log.i("mee","group_notice set pause");
			taskache = true;
		} 
		else { 
			// groupNotices now refers to the caller's list, which the writer clears when it
			// finishes.
			groupNotices = Gns;
			taskache = false;
			havetask = true;
			new SetLocalData(new SetData() {
				@Override
				public void whatToSet() {
					 try{
						 Log.i("mee", "set message"+groupNotices.size());
						DatabaseHelper openHelper = new DatabaseHelper(ctx,"group_notice");
						SQLiteDatabase database=openHelper.getWritableDatabase();
						ContentValues values=new ContentValues();
						// Upserts each notice by id, last to first: update first, and insert only
						// if no row matched. For a batch with existing id "a" and new id "b", "a"
						// updates one row and "b" updates none, so "b" is inserted.
						for(int k = groupNotices.size() - 1;k >= 0; k--) {
							String[] notice_id=new String[]{groupNotices.get(k).getNotice_id()};
							values.put("from_id", groupNotices.get(k).getFrom_id());
							values.put("title", groupNotices.get(k).getTitle());
							values.put("msg", groupNotices.get(k).getMessage());
							values.put("reject_num", groupNotices.get(k).getReject_num());
							values.put("id", groupNotices.get(k).getNotice_id());//id is the same as notice_id
							values.put("confirm_num", groupNotices.get(k).getConfirm_num());
							values.put("accept_num", groupNotices.get(k).getAccept_num());
							values.put("time", groupNotices.get(k).getTimeString());
							values.put("group_id", groupNotices.get(k).getGroup_id());
							values.put("reply_num",groupNotices.get(k).getReply_num());
							int i1=database.update("group_notice_"+user_id, values,"id = ?", notice_id);
						    if (i1==0){database.insert("group_notice_"+user_id,null, values);}
							// The same ContentValues is reused for every row, so it is cleared to
							// keep one notice's fields out of the next.
							values.clear();
						}
						// Emptied so that onPostExecute can append the queued notices into this
						// same list.
						groupNotices.clear();
						if(isgetingtask==0){database.close();}
						openHelper.close();
					} catch (Exception e) {
						Log.i("mee","db nullpoint error!");
						e.printStackTrace();
					}
				}
			}).execute();
		}
	}
	
	/**
	 * Work that SetLocalData runs on its worker thread.
	 */
	public interface SetData{ 
		void whatToSet();
	}
	
	private class SetLocalData extends AsyncTask<Void, Void, Boolean>{
		
		private SetData set;
		
		public SetLocalData(SetData set){
			this.set = set;	
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			set.whatToSet();
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the write. If two calls queued 2 and 3 notices during
			// it, all 5 move into groupNotices and one new write starts, since havetask is now
			// false.
			havetask = false;
			if(!groupNotices1.isEmpty()){
				for (int i = 0;i < groupNotices1.size();i++){
				   groupNotices.add(groupNotices1.get(i));
				}
				groupNotices1.clear();
				// Passes groupNotices itself, so the assignment in the else branch keeps the same
				// list.
				setLocalData_GN(groupNotices);
			}
		}
	}
	
	/**create&open table**/
	public void createDb(){
		DatabaseHelper openHelper = new DatabaseHelper(ctx,"group_notice");
		SQLiteDatabase database=openHelper.getReadableDatabase();
		if(!tabIsExist("group_notice_"+user_id)){
		     // id is the primary key and every column is not-null text, matching the fields the
		     // writer stores.
		     database.execSQL("create table group_notice_"+user_id+" (from_id text not null,title text not null,msg text not null,reject_num text not null,id text primary key,confirm_num text not null,accept_num text not null,time text not null,group_id text not null,reply_num text not null)");
		}
		database.close();
		openHelper.close();
	}
	/**
	 * Checks sqlite_master for a table with this name. It returns true for a null name or a count
	 * above zero, and false if no table matches or any step throws.
	 */
	public boolean tabIsExist(String tabName){
        boolean result = false;
        if(tabName == null){
                return true;
        }
        try{
        		DatabaseHelper openHelper = new DatabaseHelper(ctx,"group_notice");
        		SQLiteDatabase database=openHelper.getReadableDatabase();
                       
                String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
                Cursor cursor = database.rawQuery(sql, new String[]{tabName.trim()});
                if(cursor.moveToNext()){
                        int count = cursor.getInt(0);
                        if(count>0){
                                result = true;
                        }
                }
                        
                cursor.close();
                database.close();
                openHelper.close();

        }
        catch(Exception e){
                e.printStackTrace();
        }               
        return result;
	}
	
	
}
