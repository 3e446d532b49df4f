/*
 * Saves the body of one URL into a download folder on external storage and reports progress and
 * outcome to a caller's Handler. download() prepares the folder and target path on the calling
 * thread. If either is unusable, it sends WRITE_EXTERNAL_STORAGE_FAIL or IO_EXCEPTION_FAIL at
 * once. Otherwise it starts a worker thread that performs the GET, optionally with cookies, and
 * streams the body to the file. The worker posts FILE_DOWNLOAD_PERCENT messages while writing and
 * ends with one FILE_DOWNLOAD_FINISHED or IO_EXCEPTION_FAIL. stop() sets a volatile flag that the
 * copy loop checks between reads.
 */
package com.telnovik.utils;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telnovik.configuration.URLConfigClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 从指定的URL下载文件的工具类
 *
 */
public class UrlDownloader {
	
	private String mUrl;
	private String mFileName;
	/**
	 * Expected size in bytes; 0 means unknown and is replaced by the response's Content-Length
	 * once the reply arrives.
	 */
	private long mContentLength;
	private String mCookie;
	
	/**
	 * Handler是一个自定义的Handler, 用于接收downloader传回的信息
	 */
	private Handler mHandler;
	
	/**
	 * Values of Message.what sent to mHandler; only FILE_DOWNLOAD_PERCENT carries data, an int
	 * under "percent".
	 */
	public static final int FILE_DOWNLOAD_FINISHED = 1;
	public static final int FILE_DOWNLOAD_PERCENT = 2;
	public static final int IO_EXCEPTION_FAIL = 3;
	public static final int WRITE_EXTERNAL_STORAGE_FAIL = 4;
	
	private volatile boolean stop_flag = false; 
	
	/**
	 * 实例化下载工具需要提供一个Handler负责接收传回的信息
	 * 提供要下载的URL
	 * 提供要保存的文件名
	 * 提供要下载的文件大小
	 * 
	 *  Handler的接收信息见 public static final int FILE_DOWNLOAD_FINISHED 等
	 * @param theHandler
	 * @param theUrl
	 * @param theFileName
	 * @param theContentLength
	 */
	public UrlDownloader(Handler theHandler, String theUrl, String theFileName, long theContentLength, String theCookie) {
		this.mHandler = theHandler;
		this.mUrl = theUrl;
		this.mFileName = theFileName;
		this.mContentLength = theContentLength;
		this.mCookie = theCookie;
	}
	
	public void stop(){
		stop_flag = true;
	}
	
	public void download(){
		
		// File.mkdir creates one level only, so the app folder and its download subfolder are made
		// in two steps.
		String downloadPath = Environment.getExternalStorageDirectory().getPath() + "/TelnoVik/";
		
		// if catalog does not exist, create it
		File appFolder = new File(downloadPath);
		if(!appFolder.exists()){
			appFolder.mkdir();
		}	
		downloadPath += "download/";
		// if catalog does not exist, create it
		File downloadFolder = new File(downloadPath);
		if(!downloadFolder.exists()){
			downloadFolder.mkdir();
		}			
		
		// Re-checks after mkdir because its result is not read; a folder that still does not exist
		// means storage could not be written.
		if(!downloadFolder.exists()){
			Message msg = Message.obtain();
			msg.what = WRITE_EXTERNAL_STORAGE_FAIL;
			mHandler.sendMessage(msg);
		}
		else{
		
			if(mFileName == null){
				mFileName = "downloadFile";
			}
			
			// mFileName becomes the full path here, so each instance supports one download call; a
			// second call would prefix the path again.
			mFileName = downloadPath + mFileName;
			
			// Rejects names that resolve outside the download folder, such as one containing
			// "../", before any network work starts.
			if(!isInsideFolder(downloadFolder, new File(mFileName))){
				Message msg = Message.obtain();
				msg.what = IO_EXCEPTION_FAIL;
				mHandler.sendMessage(msg);
				return;
			}
			
			new Thread(){
				
				public void run(){		
					
			        HttpGet httpGet =  new HttpGet(mUrl);  
			        boolean success = false;
			        
			        try {  
			        	int timeoutConnection = 8000;
		                int timeoutSocket = 8000;
		                HttpParams httpParameters = new BasicHttpParams(); 
		            	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
		            	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
			            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);  
			            //设置cookie
			            if(mCookie != null){
			            	BasicCookieStore cookieStore = new BasicCookieStore(); 
			            	// The patterns are Java literals for the two-character texts
			            	// backslash-n and backslash-t, not newline and tab, plus spaces. For
			            	// example, "a=1; b=2" becomes "a=1;b=2" and splits into the pairs a/1
			            	// and b/2.
			            	mCookie = mCookie.replace("\\n", "").replace(" ", "").replace("\\t", "");
			            	String[] strings = mCookie.split(";");
			            	for (int i = 0; i < strings.length; i++) {
			            		String[] array = strings[i].split("=");
			            		// Each cookie's domain is the text before the first colon of the
			            		// configured server address, so any port suffix is dropped.
			            		Cookie aCookie = new BasicClientCookie(array[0], array[1]); 
			            		((BasicClientCookie) aCookie).setDomain(URLConfigClass.server("learn.tsinghua.edu.cn").split(":")[0]);
			            		cookieStore.addCookie(aCookie);
							}
			            	httpClient.setCookieStore(cookieStore);  
			            }
			            HttpResponse httpResponse = httpClient.execute(httpGet);  
			            // Any status other than 200 skips the copy and leaves success false, so
			            // the handler gets IO_EXCEPTION_FAIL.
			            if(httpResponse.getStatusLine().getStatusCode() == 200){  
			                //获取响应数据流  
			                InputStream is = httpResponse.getEntity().getContent();  
			                try {
			                if(mContentLength == 0){
					        	// The entity reports -1 when the server sends no length, in which
					        	// case the loop below writes without sending percent messages.
					        	mContentLength = httpResponse.getEntity().getContentLength();
					        }
			                File file = new File(mFileName);
			                if(!file.exists()){
			                	file.createNewFile();
			                }
			                FileOutputStream fos = new FileOutputStream(mFileName);      
			                try {
			                byte[] buffer = new byte[1024*4];   
			                int count = -1;
			                int totalCount = 0;
			                // stop() is only seen between reads; stop_flag is volatile, so the
			                // thread sees the change at the next check.
			                while(stop_flag == false){
			                	count = is.read(buffer);
			                	if(count == -1)
			                		break;
			                	//写入本地文件  
			                	fos.write(buffer, 0, count);
			                	totalCount += count;
			                	Log.d("downloader", "read " + count + ", total " + totalCount);
			                	if(mContentLength <= 0)
			                		continue;
			                	Message msg = Message.obtain();
			                    Bundle percentBundle = new Bundle();
			                    // Widened to long before multiplying so large totals do not
			                    // overflow, e.g. 2,000,000 bytes of 4,000,000 gives 200,000,000 /
			                    // 4,000,000 = 50; lengths of 0 or less are skipped above.
			                    percentBundle.putInt("percent", (int) ((long) totalCount * 100 / mContentLength));
			                	msg.setData(percentBundle);
			                    msg.what = FILE_DOWNLOAD_PERCENT;
			                    mHandler.sendMessage(msg);
			                }
			                } finally {
			                //关闭输出流  
			                fos.close();
			                }
			                } finally {
			                //释放HttpEntity  
			                is.close();
			                }
			                // A stopped download deletes its partial file, yet success is still
			                // set below, so the handler receives FILE_DOWNLOAD_FINISHED.
			                if(stop_flag){
			                	new File(mFileName).delete();
			                }
			                // only a 200 reply whose body was written counts as success
			                success = true;
			            }
			            // Reached only when no exception was thrown; a failure jumps straight to
			            // the catch.
			            httpClient.getConnectionManager().shutdown();
			        } catch (Exception e) {  
			        	success = false;
			            e.printStackTrace();  
			        }  
			        //tell the handler whether the download succeeded
			        Message msg = Message.obtain();
			        if(success){
			        	msg.what = FILE_DOWNLOAD_FINISHED;
			        }
			        else{
			        	msg.what = IO_EXCEPTION_FAIL;
			        }
			        mHandler.sendMessage(msg);
				}
			}.start();
		}
		
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and adds a trailing
	 * separator so that a sibling path such as /x/download2/f does not match /x/download/. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
