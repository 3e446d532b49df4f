/*
 * Performs a blocking HTTP GET with 10-second connect and read limits and reports the outcome in a
 * Bundle rather than by throwing. HTTPGet starts with RET_CODE set to SUCCESS and puts the body
 * under RESULT_STRING. Any caught exception overwrites RET_CODE with FALIURE and puts a
 * user-facing message under DESCRIPTON. Because it blocks for up to those limits, it belongs off
 * the main thread.
 */
package com.telnovik.utils;

import android.os.Bundle;
import android.util.Log;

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

public class NetworkOperationClass {
	
	private static final String TAG = "NetworkOperationClass";
	
	// 返回值
	public static final String RESULT_STRING = "result_string";
	/**
	 * Bundle keys read by callers; RET_CODE holds either SUCCESS or FALIURE.
	 */
	public static final String RET_CODE = "ret_code";
	public static final String DESCRIPTON = "description";	
	
	public static final int SUCCESS = 0;
	public static final int FALIURE = 1;	
	
	/**
	 * HTTPget
	 * 
	 * return: retBundle: RET_CODE:0 返回内容:RESULT_STRING
	 * 					  RET_CODE:1 返回内容：DESCRIPTON，错误描述
	 */
	public static Bundle HTTPGet(String url) {
		
		Bundle retBundle = new Bundle();
		retBundle.putInt(RET_CODE, SUCCESS);
		
		int timeoutConnection = 10000;
        int timeoutSocket = 10000;		
		
		try {			
		    
        	HttpParams httpParameters = new BasicHttpParams(); 
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpGet request = new HttpGet();
            request.setURI(new URI(url));
            HttpResponse response = client.execute(request);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            // The inner finally closes the stream and shuts down the client even when a read
            // fails, before the outer catches classify the error.
            try {
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
            } finally {
                in.close();
                client.getConnectionManager().shutdown();
            }
            String result = sb.toString();
            Log.d(TAG, result);
            retBundle.putString(RESULT_STRING, result);                
        } catch (RuntimeException e) {
        	Log.d(TAG, "RuntimeException");
        	retBundle.putInt(RET_CODE, FALIURE);
        	retBundle.putString(DESCRIPTON, "程序运行时错误，请稍后重试");
        } 
		catch (ConnectTimeoutException e) {
			Log.d(TAG, "ConnectTimeoutException");
			retBundle.putInt(RET_CODE, FALIURE);
		    retBundle.putString(DESCRIPTON, "连接超时，请稍后重试");        	
		}
		catch (SocketTimeoutException e) {
			Log.d(TAG, "SocketTimeoutException");
			retBundle.putInt(RET_CODE, FALIURE);
		    retBundle.putString(DESCRIPTON, "读取数据超时，请稍后重试");
        }
		catch (IOException e) {
			Log.d(TAG, "IOException");
			retBundle.putInt(RET_CODE, FALIURE);
		    retBundle.putString(DESCRIPTON, "IO错误，请稍后重试");
        }
        catch (Exception e){
        	Log.d(TAG, "Other Exception");
        	retBundle.putInt(RET_CODE, FALIURE);
        	retBundle.putString(DESCRIPTON, "未知异常，请稍后重试");
		}        
		// On success RET_CODE is still SUCCESS and DESCRIPTON is absent; on failure RESULT_STRING
		// is absent.
		return retBundle;
	}

	
}
