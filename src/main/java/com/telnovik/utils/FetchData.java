/*
 * Downloads the body of one URL on a background thread and hands it to a caller's Handler. start()
 * launches a fresh AsyncTask whose doInBackground runs the blocking GET in httpget. onPostExecute
 * then runs on the main thread. It shows a short Toast on failure, then posts a Message whose what
 * is the caller's messageType and whose data Bundle carries the text under "result" and either
 * "success" or "failed" under "state".
 */
package com.telnovik.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FetchData {
	
	private Context context;
	private String url;
	private Handler mHandler;
	private int messageType;
	
	private String failureMessage = null;
	
	/**
	 * Stores the settings only; nothing is fetched until start() is called. myFailureMessage is
	 * the Toast text shown when the request fails.
	 */
	public FetchData(Context myContext, String myUrl, Handler myHandler, int myMessageType, String myFailureMessage){
		this.context = myContext;
		this.url = myUrl;
		this.mHandler = myHandler;
		this.messageType = myMessageType;
		this.failureMessage = myFailureMessage;		
	}
	
	/**
	 * Builds a new task on each call because an AsyncTask instance can run only once, so the same
	 * FetchData can be started again.
	 */
	public void start(){
		DataFetching downloader = new DataFetching();
		downloader.execute(url);
	}
	
	private class DataFetching extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPreExecute() {	
		}
		
		@Override
		protected String doInBackground(String... uri) {
			// Every failure in httpget is caught here and turned into the marker "sos", including
			// the NullPointerException it throws when no body was read.
			String responseString = null;
			try {
				responseString = httpget(uri[0]);
			} catch (Exception e) {
				Log.d("mee", "caught exception");
				responseString = "sos";
			}
			return responseString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			String success = "success";
            // A successful body is either empty or ends with the line separator appended in
            // httpget, so it is never exactly the marker "sos".
            if(result.equals("sos")){
            	onNetworkFailure();
            	success = "failed";
            }            
            
            Message msg = Message.obtain();
			Bundle retBundle = new Bundle();
			msg.what = messageType;
			retBundle.putString("result", result);
			retBundle.putString("state", success);
			msg.setData(retBundle);
			mHandler.sendMessage(msg);
		}
	}
	
	private String httpget(String url)throws SocketTimeoutException, ConnectTimeoutException{
		
	    BufferedReader in = null;
	    HttpClient client = null;
	    String ret_string = null;
	    // Both limits are 35,000 ms: one for establishing the connection, one for waiting on data
	    // while reading.
	    int timeoutConnection = 35000;
        int timeoutSocket = 35000;
        try {
        	HttpParams httpParameters = new BasicHttpParams(); 
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
            client = new DefaultHttpClient(httpParameters);
            HttpGet request = new HttpGet();
            request.setURI(new URI(url));
            HttpResponse response = client.execute(request);
            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            // Reads line by line and re-adds the platform line separator, so a body "a\r\nb" comes
            // back as "a" + NL + "b" + NL.
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }            
            in.close();
            String result = sb.toString();            
            ret_string = result;
        } catch (RuntimeException e) {
        	Log.d("exception", "RuntimeException");
        	e.printStackTrace();
        }
        catch (Exception e){
        	Log.d("exception", "Other Exception");
        	e.printStackTrace();
		}
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
            // Shutting down the connection manager releases the client's connections; it runs
            // whether or not the read succeeded.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }                
        if(ret_string != null)
        	return ret_string;
        else
        	throw new NullPointerException("retrieved JSON string is null!");
	}
	
	public void onNetworkFailure(){
		Toast.makeText(context, failureMessage, Toast.LENGTH_SHORT).show();
	}
}
