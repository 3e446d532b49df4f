/*
 * Runs an HTTP GET off the main thread and hands the response body to a
 * CallbackOfNetworkOperation. initTopListTask and initTopListTask2 store the callback in the
 * shared cb field and start an AsyncTask with the URL and task type "1". The first shows a
 * cancelable progress dialog while it runs; the second shows nothing. Each task's worker calls
 * httpget and turns any failure into the marker string "sos"; on the main thread it then either
 * calls onNetworkFailure or calls parseJSON followed by execute. Because cb is read only when a
 * task finishes, overlapping tasks all report to the callback set last.
 */
package com.telnovik.push.news;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telnovik.push.models.Show;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * a class for fetching information in background
 */

public class RetrieveData {
	public static final String TAG = RetrieveData.class.getSimpleName();
	
	/**
	 * This context is used to build the progress dialog, so it must be one that can show a dialog,
	 * such as an Activity.
	 */
	private Context context ;
	private CallbackOfNetworkOperation cb;
	private String text;
	
	public RetrieveData(Context _context){
		context = _context;
	}
		
	/**
	 * Starts a fetch with a progress dialog. The two arguments become uri[0] and uri[1] in
	 * doInBackground, and task "1" selects the parse-then-execute branch.
	 */
	public void initTopListTask(CallbackOfNetworkOperation cb, String url) {
		this.cb = cb;
		String task = "1";
		RetrieveData.DataFetching dataUpdate = new DataFetching();
    	dataUpdate.execute(url, task);               	
	    
	}
	/**
	 * Starts the same fetch without any dialog.
	 */
	public void initTopListTask2(CallbackOfNetworkOperation cb, String url) {
		this.cb = cb;
		String task = "1";
		RetrieveData.DataFetching2 dataUpdate = new DataFetching2();
    	dataUpdate.execute(url, task);               			    
	}
	private class DataFetching extends AsyncTask<String, Void, String >{
    	ProgressDialog loading;
    	int taskType;
		@Override
		protected String doInBackground(String... uri) {
			taskType = Integer.parseInt(uri[1]);
 			String result = "";
 			try{
 				  // Every exception, including the NullPointerException httpget throws when it
 				  // read nothing, is turned into "sos". A server reply of exactly "sos" is
 				  // therefore also treated as a failure.
 				  result = httpget(uri[0], taskType);
 			}
 			catch(Exception e){
 				Log.d("mee", "caught exception");
 				result = "sos";
 			}
 			return result;
		}
		@Override
	    protected void onPreExecute(){
			loading=new ProgressDialog(context);
			loading.setTitle("");
			loading.setMessage("载入中，请稍候...");
			loading.setCanceledOnTouchOutside(true);
			loading.setCancelable(true);
			loading.show();
		}
		@Override
		protected void onPostExecute(String result){
			// The user may already have dismissed the cancelable dialog by touching outside it,
			// hence the check.
			if (loading.isShowing()){
				loading.dismiss();
			}
			if(result.equals("sos")){
				cb.onNetworkFailure();
				return;
			}
			// Types 1 and 2 behave the same, calling parseJSON before execute; any other type
			// drops the result without telling the callback.
			switch(taskType){
			case 1:
				Log.d("mee", "task 1");	
				cb.parseJSON(result);
				cb.execute();	
				break;
			case 2:
				Log.d("mee", "task 2");
				cb.parseJSON(result);
				cb.execute();				
				break;
			default:
				break;				
			}
		}
	}
	private class DataFetching2 extends AsyncTask<String, Void, String >{
    	int taskType;
		@Override
		protected String doInBackground(String... uri) {
			taskType = Integer.parseInt(uri[1]);
 			String result = "";
 			try{
 				  result = httpget(uri[0], taskType);
 			}
 			catch (Exception e){
 				Log.d("mee", "caught exception");
 				result = "sos";
 			}
 			return result;
		}
		@Override
	    protected void onPreExecute(){
		}
		@Override
		protected void onPostExecute(String result){
				// There is no dialog to dismiss here, so failure handling is the first step.
				if(result.equals("sos")){
					cb.onNetworkFailure();
					return;
				}
			switch(taskType){
			case 1:
				Log.d("mee", "task 1");	
				cb.parseJSON(result);
				cb.execute();	
				break;
			case 2:
				Log.d("mee", "task 2");
				cb.parseJSON(result);
				cb.execute();				
				break;
			default:
				break;				
			}
		}
	}


	/**
	 * Returns the body of a GET to Url, or throws NullPointerException when nothing could be read;
	 * taskType is not used here.
	 */
	private String httpget(String Url, int taskType) throws SocketTimeoutException, ConnectTimeoutException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		//set timeout
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 6000);
		// Both the connection and each read time out after 6000 ms.
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 6000);
		HttpGet getRequst = new HttpGet(Url);
		
		String ret = null;
        
        BufferedReader reader = null;
		
		try {
	           // The status code is not checked, so the body of an error response is returned like
	           // any other.
	           HttpResponse httpResp = httpClient.execute(getRequst);
	           StringBuilder stringBuilder = new StringBuilder();
	
	            // The reader uses the platform default charset and joins lines with no separator,
	            // so lines "ab" and "cd" become "abcd"; JSON is unaffected because newlines in it
	            // are only whitespace.
	            reader = new BufferedReader(
	                    new InputStreamReader(httpResp.getEntity().getContent()));
	            
	            String line = reader.readLine();
	            while (line != null) {
	                stringBuilder.append(line);
	                line = reader.readLine();
	            }
	            // The reader is closed and nulled here so the finally block does not close it a
	            // second time.
	            reader.close();
	            reader = null;
	            
	            ret = stringBuilder.toString();
	        } 
			catch (RuntimeException e) {
	        	// Errors are only logged; ret stays null, and the check after finally turns that
	        	// into an exception for the caller.
	        	Log.d("exception", "RuntimeException");
	        	e.printStackTrace();
	        }
	        catch (Exception e) {
	        	Log.d("exception", "Other Exception");
	        	e.printStackTrace();
	        }
	        finally {
	        	// Shutting down the connection manager releases the connection whether or not the
	        	// read succeeded.
	        	httpClient.getConnectionManager().shutdown();
	        	if (reader != null) {
	        		try {
	        			reader.close();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}
        		}
	        }
	       
	        if (ret == null)
	        	throw (new NullPointerException("retrieved JSON string is null!"));
	        return ret;
		}
	/**
	 * Fetches a listing and builds one Show per entry. A caught error ends the parse early and
	 * returns the shows collected so far, possibly none.
	 */
	private List<Show> getMessageFromUrl(String url, String show_not_yet){
		
		List<Show> showlist = new ArrayList<Show>();
		int datanum;
		String datanum_string;
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		//set timeout
		httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 3000);
		// These limits are 3000 ms, half of those in httpget.
		httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
		HttpGet getRequst = new HttpGet(url);
		
		try {
			HttpResponse httpResp = httpClient.execute(getRequst);
			StringBuilder stringBuilder = new StringBuilder();

			BufferedReader reader = new BufferedReader(
        new InputStreamReader(httpResp.getEntity().getContent()));
        String line = reader.readLine();
        while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
        }
        // entry_num is a string holding a count that sets how many elements of "entries" are read;
        // the body is parsed once for it and again for the array.
        datanum_string = (new JSONObject(stringBuilder.toString())).getString("entry_num");
        datanum =Integer.parseInt(datanum_string);
    		JSONObject json = new JSONObject(stringBuilder.toString());
    		JSONArray jsonMainArr = json.getJSONArray("entries");
 
    		for(int i=0; i<datanum; i++){
    			JSONArray anArry;  
    			// Each entry is itself an array in fixed order: id, date, place, title, price,
    			// status, url, so a 7-element entry fills one Show.
    			anArry = (JSONArray) jsonMainArr.opt(i);  
    			Show show = new Show();
    			show.setMyID(anArry.get(0).toString());
    			show.setdate(anArry.get(1).toString());
    			show.setplace(anArry.get(2).toString());
    			show.settitle(anArry.get(3).toString());
    			show.setprice(anArry.get(4).toString());
    			show.setstatus(anArry.get(5).toString());
    			show.seturl(anArry.get(6).toString());
    			
    			showlist.add(show);
    		}

		} 
		catch (ConnectTimeoutException e){
			// A connect timeout happens before any data arrives, so the list returned in that case
			// is empty.
			Log.w(getClass().getName(), "Http request for place information timeout");
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// This runs on every path, so the client's connections are released even when parsing
			// fails.
			httpClient.getConnectionManager().shutdown();
		}

		return showlist;
	}


}
