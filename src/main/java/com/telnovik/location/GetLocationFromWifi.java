/*
 * Asks a remote locating service where the device is, based on the Wi-Fi link it is using, and
 * returns the answer as a Bundle of strings. The single method main runs a fixed chain of steps.
 * It checks for a connected Wi-Fi network, an SSID containing one of three substrings, and a
 * readable MAC address and BSSID. It then sends a GET request on the calling thread, reads the
 * body line by line and parses it as JSON. A failing step stops the chain and returns a Bundle
 * whose retCode names that step, so callers must read retCode before any other key.
 */
package com.telnovik.location;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.telnovik.configuration.URLConfigClass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationFromWifi {
	/**
	 * Used only as a Context for looking up the connectivity and Wi-Fi system services; set once
	 * by the constructor and never changed.
	 */
	private Activity mContext = null;
	
	public GetLocationFromWifi(Activity mapviewActivity){
		mContext = mapviewActivity;
	}
	public Bundle main(){
		Bundle retBundle = new Bundle();
		
		// get connection manager
		ConnectivityManager connManager = ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null when the Wi-Fi network type is not supported, so both
        // null and any state other than CONNECTED end the call here.
        if(networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED){
        	retBundle.putString("retCode" , "WIFI_NOT_CONNECTED_FAILED");
        	return retBundle;
        }
        
        // wifi infotmation
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Starting from an empty string keeps SSID non-null; the case where wifiInfo is null is
        // caught by the null test below before contains is reached.
        String SSID = "";
        if(wifiInfo != null){
        	SSID = wifiInfo.getSSID();
        }
        
        // not connected to a Tsinghua network
        if( wifiInfo == null || 
        	(!SSID.contains("Tsinghua") && 
        	 !SSID.contains("Tsinghua-1x")&& 
        	 !SSID.contains("CWIC"))){
        	// contains is a substring test, so any SSID that includes one of the three strings
        	// passes, whatever else it holds.
        	retBundle.putString("retCode" , "WIFI_NOT_CONNECTED_TO_TSINGHUA_FAILED");
        	return retBundle;
        }
        
        // get macAddress and bssid from the wifi
        String macAddress = wifiInfo.getMacAddress();
        String bssid = wifiInfo.getBSSID();
        // Both values go into the query string, so either one missing ends the call before any
        // network traffic.
        if (macAddress == null || bssid == null){
        	retBundle.putString("retCode" , "GET_MACADDR_FAILED");
        	return retBundle;
        }
        
        // new a defaulthttpclient
        // with proper timeout setting
        HttpParams httpParameters = new BasicHttpParams();
      
        // Set the timeout in milliseconds until a connection is established
        int timeoutConnection = 8000;
        // Connection and read timeouts are both 8000 ms; a stalled server throws an IOException
        // subclass, which the catch below turns into HTTP_EXCEPTION_FAILED.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 8000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                  
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        
        // construct http get entity and send it to remote server
        String url = URLConfigClass.WIFI_LOCATING_URL;
        // With a MAC of aa:bb:cc:dd:ee:ff and a BSSID of 11:22:33:44:55:66, the request becomes
        // WIFI_LOCATING_URL?mac=aa:bb:cc:dd:ee:ff&bssid=11:22:33:44:55:66.
        url += "?mac=" + macAddress + "&bssid=" + bssid;
        HttpGet getRequst = new HttpGet(url);
        HttpResponse response;
        try {
			// Any response is read and parsed whatever its status code; a body that is not JSON
			// then ends as PARSE_JSON_EXCEPTION_FAILED.
			response = httpClient.execute(getRequst); 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			retBundle.putString("retCode" , "HTTP_EXCEPTION_FAILED");
        	return retBundle;
		} catch (IOException e) {
			e.printStackTrace();
			retBundle.putString("retCode" , "HTTP_EXCEPTION_FAILED");
        	return retBundle;
		}
        HttpEntity httpEntry = response.getEntity();
        
        // get input stream of the content
        BufferedReader br; String content; int i; 
        try {
			// getContent can throw IllegalStateException when a non-repeatable entity has already
			// been consumed, hence the separate catch.
			br = new BufferedReader(new InputStreamReader(httpEntry.getContent()));
			content = "";
			i = 0; 
		} catch (IllegalStateException e) {
			e.printStackTrace();
			retBundle.putString("retCode" , "GET_HTTP_ENTITY_EXCEPTION_FAILED");
        	return retBundle;
		} catch (IOException e) {
			e.printStackTrace();
			retBundle.putString("retCode" , "GET_HTTP_ENTITY_EXCEPTION_FAILED");
        	return retBundle;
		}
		
        // read string content from input stream
        try {
	        String line;
	        while ( (line = br.readLine()) != null) {
				// readLine strips line endings, so each one is put back; the JSON parser ignores
				// this extra whitespace.
				content += line + "\n";
				i ++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			retBundle.putString("retCode" , "READ_HTTP_CONTENT_EXCEPTION_FAILED");
        	return retBundle;
		} finally {
			// The finally block runs on both success and read failure, closing the reader and
			// shutting down this per-call client's connection manager.
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpClient.getConnectionManager().shutdown();
		}
		
        // parse JSON string content
        JSONObject jsonObj; 
		try {
			jsonObj = new JSONObject(content);
			// getString throws JSONException for any missing key, so a response lacking building
			// or one of its fields fails the whole parse; keys copied before the failure stay in
			// the Bundle beside the failure code.
			retBundle.putString("retCode", jsonObj.getString("result"));
			retBundle.putString("mac", jsonObj.getString("mac"));
			retBundle.putString("bssid", jsonObj.getString("bssid"));
			retBundle.putString("lat", jsonObj.getString("lat"));
			retBundle.putString("lng", jsonObj.getString("lng"));
			retBundle.putString("building_name", jsonObj.getJSONObject("building").getString("name"));
			retBundle.putString("building_floor", jsonObj.getJSONObject("building").getString("floor"));
		} catch (JSONException e) {
			e.printStackTrace();
			retBundle.putString("retCode" , "PARSE_JSON_EXCEPTION_FAILED");
        	return retBundle;
		}
        
        // this mac bssid do not exist in the database
        // return default location info...
        if(!retBundle.getString("retCode").equals("1")){
        	retBundle.putString("retCode", "NO_DATA_FAILURE");
        	retBundle.putString("building_name", "default");
			retBundle.putString("building_floor", "default");
			retBundle.putString("lat", "39.996910");
			retBundle.putString("lng", "116.332010");
        	return retBundle;
        }
        // The raw code "1" is replaced so callers compare against SUCCESS_SUCCESS rather than the
        // service's own value.
        retBundle.putString("retCode", "SUCCESS_SUCCESS");
		return retBundle;
	}
}
