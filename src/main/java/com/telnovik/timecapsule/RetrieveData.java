/*
 * Downloads text with an HTTP GET on a worker thread and hands it to a CallbackOfNetworkOperation
 * on the UI thread. Each init method stores the callback in one shared field and starts an
 * AsyncTask with the URL and task code "1"; on success the task calls parseJSON then execute, and
 * on failure onNetworkFailure. DataFetching shows a cancelable progress dialog while it runs,
 * DataFetching2 shows nothing. httpget does the blocking request, and getMessageFromUrl separately
 * fetches and parses a list of Show entries.
 */
package com.telnovik.timecapsule;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveData { 
	private Context context;
	/**
	 * Set by each init call and read only in onPostExecute; starting a second task before the
	 * first finishes sends both results to the later callback.
	 */
	private CallbackOfNetworkOperation cb;
	private String text;
	public RetrieveData(Context context) {
		this.context = context;
	}
	

	public void initTopListTask(CallbackOfNetworkOperation cb, String text) {
		this.cb = cb;
		
		// The code travels as a string beside the URL and is parsed back to an int in
		// doInBackground, where 1 selects the parse-then-execute branch.
		String task = "1";
		DataFetching downloader = new DataFetching();
		downloader.execute(text, task);
	}

	public void initTopListTask2(CallbackOfNetworkOperation cb, String text) {
		this.cb = cb;
		
		String task = "1";
		DataFetching2 downloader = new DataFetching2();
		downloader.execute(text, task);
	}
	
	
	private class DataFetching extends AsyncTask<String, Void, String> {
		ProgressDialog loading;
		int taskType;
		@Override
		protected String doInBackground(String... uri) {
			taskType = Integer.parseInt(uri[1]);
			String ret = "";
			
			try{
				// Any exception from httpget, including the NullPointerException it throws after a
				// failed read, becomes the "sos" marker.
				ret = httpget(uri[0], taskType);
			}
			catch(Exception e){
				Log.d("mee","caught exception");
				// "sos" marks a failed download
				ret = "sos";
			}
			
			return ret;
		}
		
		@Override
		protected void onPreExecute() {
			// Built in onPreExecute, which runs on the UI thread before the download; tapping
			// outside closes it, so onPostExecute checks isShowing before dismissing.
			loading = new ProgressDialog(context);
			loading.setTitle("");
			loading.setMessage("载入中，请稍候...");
			loading.setCanceledOnTouchOutside(true);
			loading.setCancelable(true);
			loading.show();
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The dialog is closed if still showing; on failure onNetworkFailure is called and
			// parseJSON is not.
			if(loading.isShowing()){
				loading.dismiss();
			}
			// Any result equal to "sos" counts as failure, whether it came from the catch above or
			// was the server's actual body.
			if(result.equals("sos")){
				cb.onNetworkFailure();
				return;
			}
			// Codes other than 1 or 2 match no case, and no callback is called.
			switch (taskType) {
				case 1: { // first task, return the retrieved string
					Log.d("mee","task 1");
					cb.parseJSON(result);  
					cb.execute();
					break;
				}
				case 2:
				{
					Log.d("mee","task 2");
					cb.parseJSON(result);  
					cb.execute();
					break;
				}
			}
		}
		
	}
		
	/**
	 * Same download and dispatch as DataFetching but without a progress dialog, so nothing is
	 * shown while it runs.
	 */
	private class DataFetching2 extends AsyncTask<String, Void, String> {
		int taskType;
		@Override
		protected String doInBackground(String... uri) {
			taskType = Integer.parseInt(uri[1]);
			String ret = "";
			
			try{
				ret = httpget(uri[0], taskType);
			}

			catch(Exception e){
				Log.d("mee","caught exception");
				// "sos" marks a failed download
				ret = "sos";
			}
			
			return ret;
		}
		
		@Override
		protected void onPreExecute() {
		}



		@Override
		protected void onPostExecute(String result) {
			
			if(result.equals("sos"))
				cb.onNetworkFailure();
			else{
				switch (taskType) {
					case 1: { // first task, return the retrieved string
						Log.d("mee","task 1");
						cb.parseJSON(result);  
						cb.execute();
						break;
					}
					case 2:
					{
						Log.d("mee","task 2");
						cb.parseJSON(result);  
						cb.execute();
						break;
					}
				}
			}
		}
	}
	private String httpget(String uri, int taskType)
			throws SocketTimeoutException, ConnectTimeoutException {
		String ret = null;

		// 设置http的报文的超时时间 6 秒
		DefaultHttpClient hc = new DefaultHttpClient();

		// Read and connect timeouts are both 6000 ms, so a stalled server ends the call after
		// about six seconds in either phase.
		hc.getParams().setIntParameter("http.socket.timeout", 6000);
		hc.getParams().setIntParameter("http.connection.timeout", 6000);

		HttpGet getrequst = new HttpGet(uri);

		HttpResponse hr = null;
		BufferedReader br = null;

		try {
			hr = hc.execute(getrequst);
			// Any non-2xx status becomes an IOException: 404 / 100 = 4, so it throws, the catch
			// below logs it, ret stays null, and the NullPointerException at the end reaches
			// doInBackground as "sos".
			if (hr.getStatusLine().getStatusCode() / 100 != 2) {
				throw new IOException("HTTP status " + hr.getStatusLine().getStatusCode());
			}
			StringBuilder sb = new StringBuilder();
			br = new BufferedReader(new InputStreamReader(hr.getEntity()
					.getContent()));
			// Lines are appended without separators, so line breaks in the body are dropped.
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			br.close();
			ret = sb.toString();
		} catch (RuntimeException e) {
			Log.d("exception", "RuntimeException");
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("exception", "Other Exception");
			e.printStackTrace();
		} finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Shutting the connection manager down in finally releases the connection whether or
			// not the read succeeded; each call builds a new client.
			hc.getConnectionManager().shutdown();
		}
		// Folds every caught failure into one exception, so a returned value is never null.
		if (ret == null) {
			throw new NullPointerException("retrieved JSON string is null!");
		}
		return ret;
	}
	
	
	/**
	 * Expects a JSON object with "entry_num" and an "entries" array whose items are seven-element
	 * arrays, mapped in order to id, date, place, title, price, status and url of a Show. Uses
	 * 3000 ms timeouts and returns whatever was collected before a caught failure, so the list may
	 * be empty or partial.
	 */
	private List<Show> getMessageFromUrl(String URL, String cookiestr ){
		List<Show> m_list=new ArrayList<Show>();//将地点放入该对象中
		DefaultHttpClient hc = new DefaultHttpClient();
		 
		hc.getParams().setIntParameter("http.socket.timeout", 3000);
		hc.getParams().setIntParameter("http.connection.timeout", 3000);

		HttpGet getrequst = new HttpGet(URL);
		
		HttpResponse hr = null;

		try {
			hr = hc.execute(getrequst);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(hr
					.getEntity().getContent()));
			
			String line = br.readLine();
			
			
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
		
			JSONObject jsonObject = new JSONObject(sb.toString());
			// entry_num arrives as a string and is parsed; it, not the array's length, sets how
			// many entries the loop reads.
			String jsonArra = jsonObject.getString("entry_num");
			int num=Integer.parseInt(jsonArra);
			JSONObject jobj = new JSONObject(sb.toString());
			JSONArray jsonArray = jobj.getJSONArray("entries");
			
			for(int i=0;i<num;i++){
				JSONArray jsonObject2 = (JSONArray) jsonArray.opt(i);
				
				Show tPlaceOverlayItem = new Show();
				tPlaceOverlayItem.setMyID(jsonObject2.get(0).toString());//1	id
				
				tPlaceOverlayItem.setdate(jsonObject2.get(1).toString());								

				
				tPlaceOverlayItem.setplace(jsonObject2.get(2).toString());
				
				tPlaceOverlayItem.settitle(jsonObject2.get(3).toString());
				tPlaceOverlayItem.setprice(jsonObject2.get(4).toString());
				tPlaceOverlayItem.setstatus(jsonObject2.get(5).toString());
				tPlaceOverlayItem.seturl(jsonObject2.get(6).toString());
				
	
				m_list.add(tPlaceOverlayItem);
				
			}
		} catch (ConnectTimeoutException e) {
			Log.w(getClass().getName(),"Http request for place information timeout");
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		} finally {
			hc.getConnectionManager().shutdown();
		}
		
		return m_list;
	}
}
