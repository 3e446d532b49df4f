/*
 * Checks whether this device's current Wi-Fi IPv4 address appears in a server's list of online
 * sessions for one account, and reports the answer as a boolean to a caller-supplied Handler.
 * check_state starts a worker thread that runs check_online. check_online reads the Wi-Fi address,
 * posts the credentials through httpPost, parses the JSON reply into IPEntry objects and scans
 * them for a matching ip. The outcome goes into the shared online_flag field and is then sent as a
 * Message tagged AFTER_CHECK_ONLINE with the key "retDesp". httpPost stores its latest client in a
 * field so that terminate_task can shut it down, and FetchDataTask repeats the same lookup as an
 * AsyncTask.
 */
package com.telnovik.wifiauth;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.wifiauth.fragment.encryption;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOnlineState {
	
	/**
	 * Message code set on every result message, from both check_state and FetchDataTask, so the
	 * receiving Handler can match on it.
	 */
	private static int AFTER_CHECK_ONLINE = 4;
	
	private Handler mHandler;
	private String usernameString;
	private String passwordString;
	/**
	 * Replaced by each httpPost call, so terminate_task only reaches the most recently created
	 * client.
	 */
	private DefaultHttpClient httpClient;
	private HttpPost postRequest;
	private Context ctx;
	private String TAG = CheckOnlineState.class.getName();
	/**
	 * Written by check_online on the worker thread and read right after on that same thread to
	 * build the message; it is true only after a matching entry was found.
	 */
	private boolean online_flag = false;
	
	/**
	 * Only stores the arguments; no Wi-Fi or network access happens until check_state is called.
	 */
	public CheckOnlineState(Context context,String username, String password, Handler handler) {
		usernameString = username;
		passwordString = password;
		mHandler = handler;
		ctx = context;
	}
	
	private String ipInt2Str(int ipInt) {
		String ipStr=(ipInt&0xFF)+"."+((ipInt>>8)&0xFF)+"."+((ipInt>>16)&0xFF)+"."+( ipInt>>24 & 0xFF);
    	Log.d("WiFiAuthWireFragment","ipInt2Str: "+ipInt+" - "+ipStr);
        return ipStr;
	}

	/**
	 * Sends a form-encoded POST and turns every outcome into a Bundle: "ret" is "SUCCESS" with the
	 * body under "data", or one of the FAIL_ or LOGIN_FAILED codes with no data.
	 */
	private Bundle httpPost(String Url,List<NameValuePair> paramsList) {
		Bundle retBundle = new Bundle();
		
		// Timeout
		int timeoutConnection = 3000;
		// Connect and read timeouts are both 3000 ms, so an unreachable or silent server ends in
		// FAIL_HTTP_REQUEST_IO within about three seconds per phase.
		int timeoutSocket = 3000;		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// A fresh client per call; assigning it to the field lets terminate_task reach this
		// particular client.
		httpClient = new DefaultHttpClient(httpParameters);	
		
		// Set params
		postRequest = new HttpPost(Url);
		try {
			postRequest.setEntity(new UrlEncodedFormEntity(paramsList,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG,"Error: set http post params");
			retBundle.putString("ret", "FAIL_SET_POST_PARAMS");
			return retBundle;
		}
		
		/**
		 * Send request
		 */
		Log.d(TAG,"Will start HTTP request...");
		HttpResponse httpResp;
		try {
			// Blocks until a response or a timeout, which is why both callers run off the main
			// thread; the HTTP status code is not inspected, so only the body decides success.
			httpResp = httpClient.execute(postRequest);
		} catch (ClientProtocolException e) {
			Log.d(TAG,"Error: http request client protocol");
			retBundle.putString("ret", "FAIL_HTTP_REQUEST_CLIENT_PROTOCOL");
			return retBundle;
		} catch (IOException e) {
			Log.d(TAG,"Error: http request io exception");
			retBundle.putString("ret", "FAIL_HTTP_REQUEST_IO");
			return retBundle;
		}
		
		/**
		 * return result.
		 */
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader((httpResp.getEntity().getContent())));
			String line = "";
			StringBuffer sb=new StringBuffer("");
			String NL = System.getProperty("line.separator");
			int LineCount=1;
			// Rejoins lines with the platform separator, so the stored body ends with a separator
			// after its last line, whatever line endings the server sent.
			while ((line =br.readLine())!=null) {
				sb.append(line+NL);
				LineCount++;
			}
			
			// Check whether this request failed.
			if (sb.toString().contains("Error")) {
				retBundle.putString("ret", "LOGIN_FAILED");
				return retBundle;
			}
			
			retBundle.putString("ret", "SUCCESS");
			retBundle.putString("data", sb.toString());
			br.close();
		} catch (IllegalStateException e){
			Log.d(TAG,"Error: read http content illegal state");
			retBundle.putString("ret", "FAIL_READ_HTTP_CONTENT_ILLEGAL_STATE");			
		} catch (IOException e) {
			Log.d(TAG,"Error: read http content io exception");
			retBundle.putString("ret", "FAIL_READ_HTTP_CONTENT_IO");			
		} finally {
			/**
			 * Abort last HTTP, once its body has been read.
			 */
			postRequest.abort();
		}

		return retBundle;
	}

	/**
	 * All http activity needs to be in a separated thread.
	 */
	public void check_state() {
		// Network I/O must stay off the main thread; the Handler then delivers the result on its
		// own looper thread.
		new Thread() {
            @Override
            public void run() {
        		check_online();
                Bundle retBundle = new Bundle();
                // Every failure path, whether network error, parse failure, empty credentials or
                // no matching IP, reports false here.
                retBundle.putBoolean("retDesp", online_flag);
        		Message msg = Message.obtain();
        		msg.setData(retBundle);
        		msg.what = AFTER_CHECK_ONLINE;
                mHandler.sendMessage(msg);
            }
        }.start();
	}

	/**
	 * Does nothing before the first request, since httpClient stays null until httpPost assigns
	 * it.
	 */
	public void terminate_task() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Gson fills these fields by matching JSON keys to field names; the online check reads only
	 * ip.
	 */
	class IPEntry implements Cloneable{
		/**
		 * { 
		 * "ret":"ok", // ok or fail. 
		 * "data": [ list of online entries, each with the fields below ]
		 * }
		 */
		String ip;
		String username;
		String drop_key;
		String logon_ts;
		String client;
		String id;
		String inflow;
		String outflow;
		String credit_balance;
		String flow_balance;
		String time_balance;
		String money_balance;
		


        @Override
        protected Object clone() {
            IPEntry ipEntry = null;
            try {
                ipEntry = (IPEntry) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return ipEntry;
        }
	}
	
    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex digits; single-digit bytes are
     * zero-padded, so byte 0x0A becomes "0a", not "a".
     */
    private String getMD5Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString();
    }

    private void check_online() {
    	WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);   	
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	// Stays empty when no connection info is available, and an empty address then matches only
    	// an entry whose ip is also empty.
    	String mMyIp = "";
        if (wifiInfo!= null ) {
        	int ip = wifiInfo.getIpAddress();
        	mMyIp=ipInt2Str(ip);
        }     	
    	
    	// Empty credentials skip the request entirely and report offline.
    	if (usernameString.equals("") || passwordString.equals(""))
    		online_flag = false;
    	else {
			List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
			loginParams.add(new BasicNameValuePair("username", usernameString));
			// The password passes through encryption.password before it is added as a form field.
			loginParams.add(new BasicNameValuePair("password", encryption.password(passwordString)));
			Bundle retBundle = httpPost(URLConfigClass.WIFI_ONLINE_IP_LIST_URL, loginParams);
			
			// Any code other than SUCCESS, such as a timeout or LOGIN_FAILED, leaves the device
			// reported offline.
			if (retBundle.getString("ret") != "SUCCESS")
				online_flag = false;
			
			else {
				String resStr = retBundle.getString("data");

				List<IPEntry> mIpEntryList = parseIPEntriesFromJson(resStr);
				int i = 0;
				// Linear scan that stops at the first entry whose ip equals the device address:
				// with three entries and a match at index 1, i stops at 1 and the result is
				// online; with no match, i reaches 3 (the size) and the result is offline.
				while ((mIpEntryList != null) && (i < mIpEntryList.size()) &&
						(!mIpEntryList.get(i).ip.equals(mMyIp)))
					i++;
				if ((mIpEntryList == null) || (i >= mIpEntryList.size()))
					online_flag = false;
				
				else online_flag = true;
			}
    	}
    }

    /**
     * Returns null when the body is not valid JSON, when "ret" or "data" is missing, or when "ret"
     * is not "ok"; otherwise Gson maps each object in "data" to an IPEntry.
     */
    private List<IPEntry> parseIPEntriesFromJson(String jsonStr) {
        try {
            JSONObject jo = new JSONObject(jsonStr);

            String ret = jo.getString("ret");
            if (!ret.equals("ok")) {
                return null;
            }

            JSONArray ja = jo.getJSONArray("data");
            Gson gson = new GsonBuilder().serializeNulls().create();
            List<IPEntry> ipEntryList = gson.fromJson(ja.toString(), new TypeToken<List<IPEntry>>() {}.getType());
            return ipEntryList;
        } catch (JSONException e) {
        	Log.v(TAG, "FAIL_PARSE");
            return null;
        }
    }
    
    /**
     * Same lookup as check_online, run as an AsyncTask: doInBackground does the network work, and
     * onPostExecute sends the same AFTER_CHECK_ONLINE message on the thread that executed the
     * task.
     */
    private class FetchDataTask extends AsyncTask<String, Integer, String> {

        private List<IPEntry> mIpEntryList = null;
        private String mErr = "SUCCESS";
        private String mMyIp;
        private boolean ip_online_flag = false;

        @Override
        protected String doInBackground(String... params) {
        	Log.d("LOGTAG","ThreadId in AsyncTask DoInBackground: " + Thread.currentThread().getId());
			// The parameter values are never read; only their count is checked.
			if (params.length == 0) {
                return "FAIL";
            }

            //获取IP
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);   	
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mMyIp = "";
            if (wifiInfo!= null ) {
            	int ip = wifiInfo.getIpAddress();
            	mMyIp=ipInt2Str(ip);
            }     	

            mIpEntryList = null;
			List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
			loginParams.add(new BasicNameValuePair("username", usernameString));
			loginParams.add(new BasicNameValuePair("password", encryption.password(passwordString)));
			Bundle retBundle = httpPost(URLConfigClass.WIFI_ONLINE_IP_LIST_URL, loginParams);
			
			
			// Returns the failure code early, leaving ip_online_flag at its initial false.
			if (retBundle.getString("ret") != "SUCCESS")
				return retBundle.getString("ret");
			
			String resStr = retBundle.getString("data");

			mIpEntryList = parseIPEntriesFromJson(resStr);
			int i = 0;
			while ((mIpEntryList != null) && (i < mIpEntryList.size()) &&
					(!mIpEntryList.get(i).ip.equals(mMyIp)))
				i++;
			if ((mIpEntryList == null) || (i >= mIpEntryList.size()))
				ip_online_flag = false;
			
			else ip_online_flag = true;
            return mErr;
        }

        /**
         * Differs from the outer parser only in recording FAIL_PARSE in mErr on malformed JSON; a
         * "ret" other than "ok" returns null while mErr stays "SUCCESS".
         */
        private List<IPEntry> parseIPEntriesFromJson(String jsonStr) {

            
	        try {
	            JSONObject jo = new JSONObject(jsonStr);
	
	            String ret = jo.getString("ret");
	            if (!ret.equals("ok")) {
	                return null;
	            }
	
	            JSONArray ja = jo.getJSONArray("data");
	            Gson gson = new GsonBuilder().serializeNulls().create();
	            List<IPEntry> ipEntryList = gson.fromJson(ja.toString(), new TypeToken<List<IPEntry>>() {}.getType());
	            return ipEntryList;
	        } catch (JSONException e) {
	            mErr = "FAIL_PARSE";
	            return null;
			}
	    }
	    

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // The result string from doInBackground is not placed in the message; only the boolean
            // flag reaches the Handler.
            super.onPostExecute(result);
            Log.d("LOGTAG","ThreadId in AsyncTask onPostExecute: " + Thread.currentThread().getId());
            Bundle bundle = new Bundle();
            bundle.putBoolean("retDesp", ip_online_flag);
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = AFTER_CHECK_ONLINE;
            mHandler.sendMessage(message);
            
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("LOGTAG","ThreadId in AsyncTask onPreExecute: " + Thread.currentThread().getId());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
