/*
 * Lists the devices currently online under the account stored in the "wifi_auth_stub" preferences,
 * and registers a chosen device under a user-given name. onCreate reads the stored username and
 * password, and if both are present it starts FetchDataTask. That task posts the credentials,
 * turns the returned IP entries into addDevice rows and then starts FetchDataTaskMAC, which posts
 * every IP at once and fills each row's detail text with a device type and MAC matched by
 * position. Tapping a row asks for a name, and add then runs adddevice on a separate thread to
 * send the registration request. The static IP and MAC lists carry results from the first task to
 * the second and on to the click handler.
 */
package com.telnovik.timecapsule;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.push.external2.PullToRefreshBase;
import com.telnovik.push.external2.PullToRefreshListView;
import com.telnovik.push.models.addDevice;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeCapsuleAddActivity extends SherlockActivity{

	 /**
	  * Log tag built from the class name, used by every Log call here, including those from the
	  * inner tasks.
	  */
	 private  String TAG = TimeCapsuleAddActivity.class.getName();

	 private ListView listView;
	 private PullToRefreshListView mPullRefreshListView;	
	 /**
	  * Task keys for newAsyncTask, which compares them ignoring case.
	  */
	 private static final String FETCH_IP_ENTRIES = "FETCH_IP_ENTRIES";
	 private static final String FETCH_MAC_ENTRIES = "FETCH_MAC_ENTRIES";
	
	 /**
	  * Set to this in onCreate and used as the Context for dialogs, the adapter and the name
	  * dialog's views.
	  */
	 private Context ctx;
	 private boolean networkfailure;
	 /**
	  * Both credentials are copied from preferences in onCreate only when neither is empty; the
	  * password is kept as stored and hashed only when it is posted.
	  */
	 private String usernameString;
	    private String passwordString;	    
		 /**
		  * One row per online IP, in the same order as the IP list, so that row i, IP entry i and
		  * MAC entry i all refer to the same device.
		  */
		 public List<addDevice> list;
		 /**
		  * Null until FetchDataTask.onPostExecute creates it from list.
		  */
		 private AddDeviceAdapter addDeviceAdapter;


	    /**
	     * Gates the first fetch in onCreate; it is true only when both stored credentials are
	     * non-empty.
	     */
	    private boolean  authenticated=false;
	    
	    /**
	     * Static, so both tasks and the click handler read the same lists; FetchDataTask writes
	     * them, FetchDataTaskMAC reads the IP list and replaces the MAC list.
	     */
	    private static List<IPEntry> mIpEntryList = null;
	    private static List<macEntry> mMacEntryList = new ArrayList<macEntry>();

	    /**
	     * Written on the UI thread by the name dialog just before add starts the background
	     * request that reads it.
	     */
	    private String devicename;
		
		 /**
		  * Returns the MD5 of the UTF-8 bytes as lowercase hex, two characters per byte, so the
		  * result is always 32 characters long.
		  */
		 private String getMD5Str(String str) {
		        MessageDigest messageDigest = null;

		        try {
		            messageDigest = MessageDigest.getInstance("MD5");
		            messageDigest.reset();
		            messageDigest.update(str.getBytes("UTF-8"));
		        } catch (NoSuchAlgorithmException e) {
		            System.out.println("NoSuchAlgorithmException caught!");
		            // Ends the whole process when MD5 is unavailable, rather than returning a
		            // value.
		            System.exit(-1);
		        } catch (UnsupportedEncodingException e) {
		            e.printStackTrace();
		        }

		        byte[] byteArray = messageDigest.digest();

		        StringBuffer md5StrBuff = new StringBuffer();

		        for (int i = 0; i < byteArray.length; i++) {
		            // The 0xFF mask turns a signed byte into 0..255, so byte -1 gives "ff" instead
		            // of "ffffffff"; a value below 16, such as 0x0A, gives "a" and is padded here
		            // to "0a".
		            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
		                md5StrBuff.append("0").append(
		                        Integer.toHexString(0xFF & byteArray[i]));
		            else
		                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		        }

		        return md5StrBuff.toString();
		    }
		    

		    /**
		     * Posts form-encoded params and reports the outcome in the Bundle's "ret" key:
		     * "SUCCESS" with the raw body under "data", a FAIL_* code for local errors, "parse
		     * json error", or the server's own ret value when it is not "ok".
		     */
		    private Bundle httpPost(String url, List<NameValuePair> paramsList) {
		        Bundle retBundle = new Bundle();

		        // Create a new HttpClient and Post Header
		        int timeoutConnection = 15000;
		        // 15 s to connect, 25 s waiting for data; the client is built per call with these
		        // limits.
		        int timeoutSocket = 25000;

		        HttpParams httpParameters = new BasicHttpParams();
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		        // This outer try exists only for its finally, which shuts down the connection
		        // manager on every return path, including the early failure returns below.
		        try {
		        HttpPost postRequest = new HttpPost(url);

		        try {
		            postRequest.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
		        } catch (UnsupportedEncodingException e) {
		            Log.d(TAG, "Error: set http post params");
		            retBundle.putString("ret", "FAIL_SET_POST_PARAMS");
		            return retBundle;
		        }

		        // Execute HTTP Post Request
		        Log.d(TAG, "Will start HTTP request...");
		        HttpResponse httpResp;
		        try {
		            httpResp = httpClient.execute(postRequest);
		        } catch (ClientProtocolException e) {
		            Log.d(TAG, "Error: http request client protocol");
		            retBundle.putString("ret", "FAIL_HTTP_REQUEST_CLIENT_PROTOCOL");
		            return retBundle;
		        } catch (IOException e) {
		            Log.d(TAG, "Error: http request io exception");
		            retBundle.putString("ret", "FAIL_HTTP_REQUEST_IO");
		            return retBundle;
		        }

		        // Parse the return String
		        BufferedReader br;
		        try {
		            br = new BufferedReader(new InputStreamReader(httpResp.getEntity().getContent()));
		        } catch (IllegalStateException e) {
		            Log.d(TAG, "Error: read http content illegal state");
		            retBundle.putString("ret", "FAIL_READ_HTTP_CONTENT_ILLEGAL_STATE");
		            return retBundle;
		        } catch (IOException e) {
		            Log.d(TAG, "Error: read http content io exception");
		            retBundle.putString("ret", "FAIL_READ_HTTP_CONTENT_IO");
		            return retBundle;
		        }

		        // The body is read fully into memory, with the platform line separator appended
		        // after every line.
		        StringBuffer sb = new StringBuffer("");
		        String NL = System.getProperty("line.separator");
		        String line;
		        int LineCount = 1;

		        try {
		            while ((line = br.readLine()) != null) {
		                sb.append(line + NL);
		                ++LineCount;
		            }
		        } catch (IOException e) {
		            Log.d(TAG, "Error: read bufferdReader");
		            retBundle.putString("ret", "FAIL_READ_BUFFERED_READER");
		            return retBundle;
		        } finally {
		            try {
		                // Closing in finally releases the response stream even when a read fails
		                // part way.
		                br.close();
		            } catch (IOException e) {
		                Log.d(TAG, "Error: close bufferdReader");
		            }
		        }

		        Log.v(TAG, sb.toString());
		        
		        JSONObject jsonObject;
		        try {

		            jsonObject = new JSONObject(sb.toString());

		            // get throws JSONException when "ret" is absent, which lands in the "parse
		            // json error" branch; only the exact string "ok" counts as success.
		            if (!jsonObject.get("ret").equals("ok")) {
		                retBundle.putString("ret", jsonObject.getString("ret"));
		                return retBundle;
		            }

		        } catch (JSONException e) {
		            e.printStackTrace();
		            retBundle.putString("ret", "parse json error");
		            return retBundle;
		        }

		        retBundle.putString("ret", "SUCCESS");
		        retBundle.putString("data", sb.toString());

		        return retBundle;
		        } finally {
		            httpClient.getConnectionManager().shutdown();
		        }
		    }
	    
	    /**
	     * Starts the task matching TaskType; any other value starts nothing.
	     */
	    public void newAsyncTask(String TaskType){
	    	if(TaskType.equalsIgnoreCase(FETCH_IP_ENTRIES)){
	    		Log.v(TAG, "tasktype is "+TaskType);
	    		new FetchDataTask().execute(TaskType);
	    	}
	    	
	    	else if(TaskType.equalsIgnoreCase(FETCH_MAC_ENTRIES)){
	    		Log.v(TAG, "tasktype is "+TaskType);
	    		new FetchDataTaskMAC().execute(TaskType);
	    	}
	    	
	    }
	    
	    /**
	     * Fetches the online IP entries; its own list fields shadow the activity's static ones,
	     * and onPostExecute copies them across on the UI thread.
	     */
	    private class FetchDataTask extends AsyncTask<String, Integer, String> {
	        private List<IPEntry> mIpEntryList = null;
	        private List<macEntry> mMacEntryList = null;
	        /**
	         * Starts as "SUCCESS" and becomes "FAIL_PARSE" when a parse method catches a
	         * JSONException; doInBackground returns it on the normal path, so a parse failure
	         * reaches onPostExecute as a failed result.
	         */
	        private String mErr = "SUCCESS";
	        ProgressDialog loading;

	        protected String doInBackground(String... params) {
	            Log.d(TAG, "ThreadId in AsyncTask DoInBackground: " + Thread.currentThread().getId());
	            Log.e(TAG, mErr);
	            // Called with no task key, the task reports "FAIL", which onPostExecute treats as
	            // a failure.
	            if (params.length == 0) {
	                // Not Support
	                return "FAIL";
	            } else {
	                // POST username and password
	            	
	                List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
	                loginParams.add(new BasicNameValuePair("username", usernameString));
	                // The server receives the MD5 hex of the stored password, not the password
	                // itself.
	                loginParams.add(new BasicNameValuePair("password", getMD5Str(passwordString)));
	                Log.e(TAG, usernameString);
	                
	                
	                Bundle retBundle = httpPost(URLConfigClass.WIFI_ONLINE_IP_LIST_URL, loginParams);
	                Log.e(TAG, mErr);
	                if (retBundle.getString("ret") != "SUCCESS") {
	                	Log.e(TAG, "retBundle.getString(ret)"+retBundle.getString("ret"));
	                    return retBundle.getString("ret");
	                }
	                
	                String resStr = retBundle.getString("data");
	                // httpPost has already returned early unless ret was "ok", so only a missing
	                // or malformed "data" array changes the outcome here, through mErr.
	                mIpEntryList = parseIPEntriesFromJson(resStr);
	                Log.e(TAG, mErr);
	                return mErr;
	                
	            }
	        }
	        //Parse IPEntry Json
	        private List<IPEntry> parseIPEntriesFromJson(String jsonStr) {
	        	Log.e(TAG, "parseIPEntriesFromJson");
	            List<IPEntry> ipEntryList = null;

	            try {
	                JSONObject jo = new JSONObject(jsonStr);
	                JSONArray ja = null;

	                if (!jo.getString("ret").equals("ok")) {
	                    return null;
	                }

	                ja = jo.getJSONArray("data");
	                Log.d(TAG, "JSONArray: " + ja.toString());

	                Gson gson = new GsonBuilder().serializeNulls().create();
	                ipEntryList = gson.fromJson(ja.toString(), new TypeToken<List<IPEntry>>() {
	                }.getType());
	            } catch (JSONException e) {
	                Log.d(TAG, "parseIPEntriesFromJson Error !");
	                mErr = "FAIL_PARSE";
	                return null;
	            }
	        
	            return ipEntryList;
	        }
	        
		    //Parse MAC Json
		    private List<macEntry> parseMACEntriesFromJson(String jsonStr) {
		        List<macEntry> macEntryList = null;

		        try {
		            JSONObject jo = new JSONObject(jsonStr);
		            JSONArray ja = null;

		            if (!jo.getString("ret").equals("ok")) {
		                return null;
		            }

		            ja = jo.getJSONArray("data");
		            Log.d(TAG, "JSONArray: " + ja.toString());

		            Gson gson = new GsonBuilder().serializeNulls().create();
		            macEntryList = gson.fromJson(ja.toString(), new TypeToken<List<macEntry>>() {
		            }.getType());
		        } catch (JSONException e) {
		            Log.d(TAG, "parseIPEntriesFromJson Error !");
		            mErr = "FAIL_PARSE";
		            return null;
		        }

		        return macEntryList;
		    }

	        @Override
	        protected void onCancelled() {
	            super.onCancelled();
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            Log.d(TAG, "ThreadId in AsyncTask onPostExecute: " + Thread.currentThread().getId());
	            Log.e(TAG, mErr);
	            loading.dismiss();
	            
	            if (result.equals("SUCCESS")) {
	                // The static lists must be set before FetchDataTaskMAC starts, because that
	                // task's doInBackground reads the IP list from here; the MAC list copied here
	                // is this task's unset field, so it stays null until the MAC task succeeds.
	                TimeCapsuleAddActivity.mIpEntryList = mIpEntryList;
	                TimeCapsuleAddActivity.mMacEntryList = mMacEntryList;
	                
	                for(int i=0;i<mIpEntryList.size();i++){
	                	addDevice adddevice = new addDevice();
	                	adddevice.setIp(mIpEntryList.get(i).ip);
	                	adddevice.setTime(mIpEntryList.get(i).logon_ts);
	                	// Placeholder detail text, replaced by FetchDataTaskMAC with type and MAC.
	                	adddevice.setMore("正在载入，请稍后...");
	                	list.add(adddevice);
	                }
	                // A new adapter is made on each successful fetch and gets the list view as
	                // well as the rows.
	                addDeviceAdapter = new AddDeviceAdapter(ctx, list, listView);
	                listView.setAdapter(addDeviceAdapter);
	                addDeviceAdapter.notifyDataSetChanged();
	                

	                // With no online devices there is nothing to look up, so the MAC fetch is
	                // skipped and confirming the dialog closes the activity.
	                if(mIpEntryList.size()==0){
	                	CustomizedAlertDialog dialog = new CustomizedAlertDialog(TimeCapsuleAddActivity.this);
	       			 dialog.setTitle("提示");
	       			 dialog.setMessage("您当前没有在线设备");
	       			 dialog.setPositiveButton(getResources().getString(R.string.push_confirm), new View.OnClickListener() {
	       	            @Override
	       	            public void onClick(View v) {
	       	            	dialog.dismiss();
	       	            	finish();
	       	            }
	       	        });
	       			 dialog.create_2();
	       			 dialog.show();
	                }
	                else newAsyncTask(FETCH_MAC_ENTRIES);

	            } else {
	                	// Any non-SUCCESS result, including "FAIL_PARSE" and server error codes,
	                	// ends here.
	                	CustomizedAlertDialog dialog = new CustomizedAlertDialog(TimeCapsuleAddActivity.this);
	       			 dialog.setTitle("提示");
	       			 dialog.setMessage("操作失败，请稍后重试");
	       			 dialog.setPositiveButton(getResources().getString(R.string.push_confirm), new View.OnClickListener() {
	       	            @Override
	       	            public void onClick(View v) {
	       	            	dialog.dismiss();
	       	            	finish();
	       	            }
	       	        });
	       			 dialog.create_2();
	       			 dialog.show();
	            }
	        }

	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            Log.d(TAG, "ThreadId in AsyncTask onPreExecute: " + Thread.currentThread().getId());
	                loading = new ProgressDialog(TimeCapsuleAddActivity.this.ctx);
	                loading.setTitle("");
	                loading.setMessage("载入中，请稍候...");
	                loading.setCanceledOnTouchOutside(true);
	                loading.setCancelable(true);
	                loading.show();
	        }

	        @Override
	        protected void onProgressUpdate(Integer... values) {
	            super.onProgressUpdate(values);
	        }
	    }
	    
	    
	    /**
	     * Looks up MAC and type for every IP found by FetchDataTask in a single request.
	     */
	    private class FetchDataTaskMAC extends AsyncTask<String, Integer, String> {
	        private List<IPEntry> mIpEntryList = null;
	        private List<macEntry> mMacEntryList = null;
	        private String mErr = "SUCCESS";

	        protected String doInBackground(String... params) {
	            Log.d(TAG, "ThreadId in AsyncTask DoInBackground: " + Thread.currentThread().getId());
	            if (params.length == 0) {
	                // Not Support
	                return "FAIL";
	            } else {
	            	
	            	mIpEntryList = TimeCapsuleAddActivity.mIpEntryList;
	            	StringBuilder ipinfos = new StringBuilder();
					for (int i = 0; i < mIpEntryList.size(); i++) {
						if (i == 0) {
							ipinfos.append(mIpEntryList.get(i).ip);
						} else {
							ipinfos.append("x" + mIpEntryList.get(i).ip);
						}
					}
					
					Log.v(TAG, ipinfos.toString());
					List<NameValuePair> macParams = new ArrayList<NameValuePair>();
					macParams.add(new BasicNameValuePair("ip", ipinfos.toString()));
					
	                 // Same httpPost path as the IP fetch, so a non-"ok" server reply comes back
	                 // as its own ret value and never reaches the parser.
	                 Bundle retBundle2 = httpPost("http://"+URLConfigClass.PLAT_SVR+"/telnovik/get_ip_info_post/", macParams);
	                 if (retBundle2.getString("ret") != "SUCCESS") {
		                    return retBundle2.getString("ret");
		             }
	                 else{
	                 String resStr2 = retBundle2.getString("data");
	                 Log.v(TAG, resStr2);
	                 mMacEntryList = parseMACEntriesFromJson(resStr2);
	                 }
	                 return mErr;
	                
	            }
	        }
	        private List<IPEntry> parseIPEntriesFromJson(String jsonStr) {
	            List<IPEntry> ipEntryList = null;

	            try {
	                JSONObject jo = new JSONObject(jsonStr);
	                JSONArray ja = null;

	                if (!jo.getString("ret").equals("ok")) {
	                    return null;
	                }

	                ja = jo.getJSONArray("data");
	                Log.d(TAG, "JSONArray: " + ja.toString());

	                Gson gson = new GsonBuilder().serializeNulls().create();
	                ipEntryList = gson.fromJson(ja.toString(), new TypeToken<List<IPEntry>>() {
	                }.getType());
	            } catch (JSONException e) {
	                Log.d(TAG, "parseIPEntriesFromJson Error !");
	                mErr = "FAIL_PARSE";
	                return null;
	            }

	            return ipEntryList;
	        }
		   
		    /**
		     * Maps each element of the "data" array to a macEntry by field name; on a
		     * JSONException it sets mErr to "FAIL_PARSE" and returns null.
		     */
		    private List<macEntry> parseMACEntriesFromJson(String jsonStr) {
		        List<macEntry> macEntryList = null;

		        try {
		            JSONObject jo = new JSONObject(jsonStr);
		            JSONArray ja = null;

		            if (!jo.getString("ret").equals("ok")) {
		                return null;
		            }

		            ja = jo.getJSONArray("data");
		            Log.d(TAG, "JSONArray: " + ja.toString());

		            Gson gson = new GsonBuilder().serializeNulls().create();
		            macEntryList = gson.fromJson(ja.toString(), new TypeToken<List<macEntry>>() {
		            }.getType());
		        } catch (JSONException e) {
		            Log.d(TAG, "parseIPEntriesFromJson Error !");
		            mErr = "FAIL_PARSE";
		            return null;
		        }

		        return macEntryList;
		    }


	        @Override
	        protected void onCancelled() {
	            super.onCancelled();
	        }

	   
		   @Override
		    protected void onPostExecute(String result) {
		        super.onPostExecute(result);
		        Log.d(TAG, "ThreadId in AsyncTask onPostExecute: " + Thread.currentThread().getId());
		        Log.e(TAG, result);
		        if (result.equals("SUCCESS")) {
		           TimeCapsuleAddActivity.mMacEntryList = mMacEntryList;
		           Log.e(TAG, "1111111");
		           Log.e(TAG, "mMacEntryList="+mMacEntryList.toString());
		           int i;
		           // Row i is paired with MAC entry i purely by position, and the entry's own ip
		           // field is not compared; the loop stops at the shorter list, so extra rows keep
		           // their placeholder.
		           for(i =0;i<mIpEntryList.size()&&i<mMacEntryList.size();i++){
		        	   
		        	   String more = "设备类型:"+mMacEntryList.get(i).type+"\n"+"mac地址:"+mMacEntryList.get(i).mac;
		        	   SharedPreferences wifi_auth_sp = getSharedPreferences("wifi_auth_stub",
			                  Context.MODE_PRIVATE);
			    	
			    	 // Appends an "already added" line when the preferences hold a key equal to
			    	 // this MAC.
			    	 if(wifi_auth_sp.contains(mMacEntryList.get(i).mac)) more+="\n已添加"; 
			    	 
		        	   list.get(i).setMore(more);
		           }
		           
		           for(i = 0 ;i < list.size();i++){		        	   
	        		   Log.e(TAG, "moreoflisti="+list.get(i).more);
	        	   }

		           // Hands the same list object, now carrying the updated detail text, back to the
		           // adapter.
		           addDeviceAdapter.addDatas(list);
		           Log.e(TAG, "addDeviceAdapter.notifyDataSetChanged");
		        }

		     }

	    	@Override
	    	protected void onPreExecute() {
	            super.onPreExecute();
	            Log.d(TAG, "ThreadId in AsyncTask onPreExecute: " + Thread.currentThread().getId());
	        }
	      @Override
	      protected void onProgressUpdate(Integer... values) {
	          super.onProgressUpdate(values);
	      }
	     }
	    
	    

	    
	    
	    /**
	     * Filled by Gson from the server's JSON by field name; only ip and logon_ts are read in
	     * this class.
	     */
	    class IPEntry implements Cloneable {
	        String credit_balance;
	        String drop_key;
	        String time_balance;
	        String flow_balance;
	        String username;
	        String client;
	        String money_balance;
	        String outflow;
	        String ip;
	        String inflow;
	        String logon_ts;
	        String id;

	        @Override
	        protected Object clone() {
	            Object o = null;
	            try {
	                // The class implements Cloneable, so super.clone() makes a shallow copy of the
	                // fields.
	                o = super.clone();
	            } catch (CloneNotSupportedException e) {
	                e.printStackTrace();
	            }
	            return o;
	        }
	    }
	    
	    /**
	     * Filled by Gson by field name; only mac and type are read here.
	     */
	    class macEntry{
	    	String mac;
	    	String type;
	    	String ip;
	    	String pos;
	    }
	    
	    
	    
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "now in timecapsuleaddActivity");
		// The theme is chosen before super.onCreate and setContentView so that it applies to the
		// views they create.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
				setTheme(R.style.GreenThemeSamsung);
			} else {
				setTheme(R.style.GreenTheme);
			}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capsule_my_device);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_timecapsule_small);
			actionBar.setTitle("添加设备");
		}
		
		ctx = this;
		list = new ArrayList<addDevice>();
		
		SharedPreferences wifi_auth_sp = getSharedPreferences("wifi_auth_stub",
                Context.MODE_PRIVATE);
    	
      // Both stored values must be non-empty; otherwise the dialog explains that Wi-Fi
      // authentication is needed, authenticated stays false, and confirming closes the activity.
      if(wifi_auth_sp.getString("username", "").equalsIgnoreCase("")||wifi_auth_sp.getString("password", "").equalsIgnoreCase("")) {
    	  CustomizedAlertDialog dialog = new CustomizedAlertDialog(this);
    	  String msgtoshow = "尚未通过Wi-Fi认证存储完整的登录信息，请先进行Wi-Fi认证以确认身份";
		  dialog.setMessage(msgtoshow);
		  dialog.setTitle("认证信息缺失");
		  dialog.setPositiveButton(getResources().getString(R.string.push_confirm), new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dialog.dismiss();
	            	finish();
	            }
	        });
		  dialog.create_2();
		  dialog.show();
      }
      else {authenticated = true;
      usernameString = wifi_auth_sp.getString("username", "");
      passwordString = wifi_auth_sp.getString("password", "");
      }
      networkfailure = false;
      // The list view is set up even when credentials are missing, so the layout is complete
      // behind the dialog.
      mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.message_listview);
      mPullRefreshListView.setShowIndicator(false);
      mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
      listView = mPullRefreshListView.getRefreshableView();
      // The task's onPostExecute runs later on the UI thread, after onCreate has finished
      // attaching the click listener below.
      if (authenticated) newAsyncTask(FETCH_IP_ENTRIES);
      

      // At last set data to list view
      mPullRefreshListView.setShowIndicator(false);
      mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
      // On first creation addDeviceAdapter is still null here; the adapter that is actually used
      // is set in FetchDataTask.onPostExecute.
      listView.setAdapter(addDeviceAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View current, int position,
					long id) {
				// Position 0 is ignored, and par = position - 1 is the index into the MAC list;
				// the size check keeps par in range, for example size 3 with position 3 gives par
				// 2.
				if(position!=0){
				addDevice device = (addDevice) addDeviceAdapter.getItem(position);
				if(device!=null){
					if(mMacEntryList!=null&&mMacEntryList.size()>= position){
					final int par = position-1;
		            
					final EditText inputServer = new EditText(ctx);
					LayoutInflater factory = LayoutInflater.from(ctx);
			        final View textEntryView = factory.inflate(R.layout.dialog,
			                null);
					AlertDialog.Builder mDialog =new AlertDialog.Builder(ctx);
					mDialog.setTitle("设备名");
					mDialog.setView(textEntryView);
					mDialog.setPositiveButton("确定",
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog,
				                            int whichButton) {
				                    	EditText etUserName = (EditText) textEntryView.findViewById(R.id.name_edit);
					                    String userName = etUserName.getText().toString().trim();
					                    
				                    	// The name is trimmed first, so a name of only spaces is
				                    	// rejected with a toast and the dialog still closes.
				                    	if((userName==null)||(userName.equals("")))Toast.makeText(ctx,"名字非法", Toast.LENGTH_SHORT).show();
				                    	else {
				                    		// devicename must be set before add, because adddevice
				                    		// reads the field instead of taking the name as a
				                    		// parameter.
				                    		TimeCapsuleAddActivity.this.setdevicename(userName);
				                    		add(device, par);
				    					
				                    	}
				                    }
				                });
					mDialog.setNegativeButton("取消",
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog,
				                            int whichButton) {	                	  
				                    }
				                });     
					mDialog.create().show();
					}
					
					else {
		             	// Reached while the MAC list is null or shorter than the tapped position,
		             	// for example before FetchDataTaskMAC finishes or after it failed;
		             	// confirming closes the activity.
		             	CustomizedAlertDialog dialog = new CustomizedAlertDialog(TimeCapsuleAddActivity.this);
		    			 dialog.setTitle("提示");
		    			 dialog.setMessage("尚未获取到mac地址信息，请稍后重试...");
		    			 dialog.setPositiveButton(getResources().getString(R.string.push_confirm), new View.OnClickListener() {
		    	            @Override
		    	            public void onClick(View v) {
		    	            	dialog.dismiss();
		    	            	finish();
		    	            }});
		    			 dialog.create_2();
		    			 dialog.show();
		                }
				}
				}
			}
		});

      
		}
		
	/**
	 * Runs the network request on a new plain thread, off the UI thread; nothing reports the
	 * result back to the screen.
	 */
	public void add(addDevice device, int par){
		final addDevice mAddDevice = device;
		final int mpar = par;
	new Thread() {
	     public void run() {
	    	 adddevice(mAddDevice, mpar);
	   }
	 }.start();
	}
	
	@Override
    protected void onResume() {
        Log.i(TAG, "onResume() called");
        networkfailure=false;
        super.onResume();
    }
	
	public void setdevicename(String mname){
		devicename = mname;
	}
	
	/**
	 * Sends a GET to add_time_machine with the MAC and type of MAC entry num, the stored username
	 * as user_id, and devicename; the response body is not read.
	 */
	public void adddevice(addDevice device, int num){
		if(device!=null){
			
			String mac = mMacEntryList.get(num).mac;
			String type = mMacEntryList.get(num).type;
			// 数据库添加新设备
			SharedPreferences wifi_auth_sp = getSharedPreferences("wifi_auth_stub",
					Context.MODE_PRIVATE);

			String userid = wifi_auth_sp.getString("username", "");

			
			HttpParams httpParameters = new BasicHttpParams();
		    int timeoutConnection = 8000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    int timeoutSocket = 8000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters); 
		    
			
			String murl = new String();
			try {
				// user_id, name and type are URL-encoded, while the MAC is inserted as it is.
				murl = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/add_time_machine/?mac="
						+ mac + "&user_id=" + URLEncoder.encode(userid, "UTF-8") + "&name="
								+ URLEncoder.encode(devicename, "UTF-8") + "&type=" + URLEncoder.encode(type, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			HttpGet getRequst = new HttpGet();
			try {
				getRequst.setURI(new URI(murl));
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
				Log.e(TAG, "324234324");
			}
			try {
				HttpResponse getResponse = httpClient.execute(getRequst);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down whether or not execute threw; exceptions are
				// only printed.
				httpClient.getConnectionManager().shutdown();
			}
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	
	
	}
