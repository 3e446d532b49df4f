/*
 * Runs HTTP form POSTs off the UI thread and reports the outcome through a
 * CallbackOfNetworkOperation. A request goes from initPostTast into an AsyncTask, which posts the
 * request and lets the callback parse the reply in the background. It then calls execute or
 * onNetworkFailure on the UI thread. Failures are carried between the two phases as string
 * markers: the fixed busy message, or the "#JSON#" prefix for a reply that failed to parse.
 */
package com.obvevio.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class RetrieveData {
	private static final String TAG = "RetrieveData";
	/**
	 * Stored once and passed to every parseJSON call, so the callback can touch app state while
	 * still on the background thread.
	 */
	private Context context;
	
	public RetrieveData(Context mContext){
		context = mContext;
	}
	
	/**
	 * Each call makes a new task, because an AsyncTask instance can run only once; params are read
	 * later on the worker thread, so the map must not be changed after this call.
	 */
	public void initPostTast(final String uri, Map<String, Object> params, final CallbackOfNetworkOperation cb){
            DataPost post = new DataPost(cb, params);
            post.execute(uri);

	}
	
	private class DataPost extends AsyncTask<String,Void,String>{
		CallbackOfNetworkOperation cb;
		Map<String, Object> params;
		
		public DataPost(CallbackOfNetworkOperation cb, Map<String, Object> params){
			this.cb = cb;
			this.params = params;
		}
		
		@Override
		protected void onPreExecute(){
		}
		
		@Override
		protected String doInBackground(String... uri) {
			Log.i(TAG, "doInBackground");
			// The busy message is both the default result and the failure marker: an unchanged
			// value means the request failed, and a server reply equal to this exact text is also
			// treated as a failure.
			String responseString = "系统繁忙，请稍候";
                        try {
                            responseString=httpPost(uri[0], params);
                        } catch (Exception e) {
                            Log.e(TAG, "httpPost failed", e);
                        }
                      
			if(!responseString.equals("系统繁忙，请稍候") && cb != null)
				try {
					// Parsing runs here on the worker thread, so parseJSON must not touch views;
					// only a successful parse lets onPostExecute call execute.
					cb.parseJSON(context, responseString);
				} catch (JSONException e) {
					e.printStackTrace();
					// The "#JSON#" prefix carries the parse failure to the UI thread, where the
					// prefix is stripped and the raw reply is passed to onNetworkFailure.
					responseString = "#JSON#"+responseString; //用来向后传递一个出错标记
				}
			return responseString;
		}
		
		@Override
		protected void onPostExecute(String response) {
			if(cb != null){
				// Math.min keeps substring in range for replies shorter than 6 characters, for
				// example an empty reply.
				if(response.substring(0, Math.min(response.length(), 6)).equals("#JSON#")){
					// 如果JSON出错，则给出错误消息
					cb.onNetworkFailure(response.substring(6, response.length())); 
				}
				else if(!response.equals("系统繁忙，请稍候")){ 
                    cb.execute(response); 
                }
                else cb.onNetworkFailure(response);
            } 
		}
	}

	/**
	 * Sends a GET with 10-second connect and read timeouts and returns the body with a line
	 * separator after every line. Every exception inside is logged and swallowed, so it surfaces
	 * only as a NullPointerException when no body was read.
	 */
	private String httpGet(String uri) throws SocketTimeoutException, ConnectTimeoutException {
		Log.i("mee", uri + String.valueOf(uri.length()) + "lastc:" + uri.charAt(uri.length() - 1));
		String line = null;
		String result = null;
		int CONNECTION_TIMEOUT = 10 * 1000;
	    int SO_TIMEOUT = 10 * 1000;
		BufferedReader inputStream = null;
		HttpClient httpclient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
			httpclient = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet();
			request.setURI(new URI(uri));
			HttpResponse response = httpclient.execute(request);
			inputStream = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String NL = System.getProperty("line.separator");
			while((line = inputStream.readLine()) != null) {
				sb.append(line + NL);
	        }
			inputStream.close();
			
			result = sb.toString();
			Log.i("test", result);
		}
		catch(RuntimeException re) {
			Log.d("exception", "RuntimeException");
			re.printStackTrace();
		}
		catch(Exception e) {
			Log.d("exception", "Other Exception");
			e.printStackTrace();
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (httpclient != null) {
				// Shutting down the connection manager releases this client's connections; each
				// call builds its own client, so nothing is reused.
				httpclient.getConnectionManager().shutdown();
			}
		}
		if (result == null) {
			throw new NullPointerException("retrieved JSON string is null!");
		}
		else {
	        return result;
		}
	    }

	
	/**
	 * Posts params as a UTF-8 form with 20-second timeouts. It returns the body, or the busy
	 * message on any protocol, timeout or I/O error, so it does not throw for those cases.
	 */
	private String httpPost(String uri, Map<String, Object> params) {
		int CONNECTION_TIMEOUT = 20 * 1000;
		int SO_TIMEOUT = 20 * 1000;
		String returnString = "系统繁忙，请稍候";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost postRequest = new HttpPost(uri);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		Set<Map.Entry<String, Object>> s = params.entrySet();
		for (Iterator iterator = s.iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
			//只添加String类型的参数
			if (!(entry.getValue() instanceof String)) continue;	
			nvps.add(new BasicNameValuePair(entry.getKey(),
					(String) entry.getValue()));
		}

		HttpResponse response = null;	//服务器返回的响应
		try {
			postRequest.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			// EntityUtils can re-read the body only because UrlEncodedFormEntity is built from
			// bytes in memory and can be repeated.
			Log.d(TAG, EntityUtils.toString(postRequest.getEntity()));
			response = httpclient.execute(postRequest);
		} catch (ClientProtocolException e) {	//一般是协议错误，比如post类型,uri格式等错误
			Log.d(TAG, "ClientProtocolException1");
			return returnString;
		} catch (SocketTimeoutException e) {	//连接超时，被系统断掉了连接
			Log.d(TAG, "SocketTimeoutException1", e);
			return returnString;
		} catch (IOException e) {	//一般是IO错误，如断网等
			Log.d(TAG, "IOException1");
			return returnString;
		}
		
		// A ParseException or IOException while reading the body leaves the busy message in place,
		// so the caller reports a failure.
		try {
			//从响应中取出返回信息，一般是个JSON。
			returnString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
	        } catch (ParseException e) { }
			  catch (IOException e) {
				  //一般是IO错误     
				  Log.d(TAG, "IOException2");
			  }
			  finally {
				  httpclient.getConnectionManager().shutdown();
			  }
		return returnString;
	}
}
