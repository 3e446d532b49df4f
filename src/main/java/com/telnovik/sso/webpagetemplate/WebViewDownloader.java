/*
 * Handles links the WebView turns into downloads and opens a CustomizedDialog with the URL, a file
 * name, a size and the WebView's cookie for the server. For links outside the server's
 * uploadFile/downloadFile path, the values the WebView supplies are used at once: the name comes
 * from Content-Disposition or the last URL segment and is percent-decoded as GB2312. Links on that
 * path instead get a HEAD request on a worker thread that carries the WebView's cookies. Its
 * result goes as a Message to mHandler, which parses and shortens the name before showing the
 * dialog, or shows a toast on failure.
 */
package com.telnovik.sso.webpagetemplate;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.customizedui.CustomizedDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;

public class WebViewDownloader implements DownloadListener {
	private Activity mActivity;
	private int GET_FILE_INFO_FINISHED = 0;
	private int GET_FILE_INFO_FAILED = 1;
	
	/**
	 * Bound to the looper of the thread that creates this listener, so the worker's result is
	 * handled there and not on the worker thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GET_FILE_INFO_FINISHED) {
				Bundle mBundle = msg.getData();

				String cookie = CookieManager.getInstance().getCookie(URLConfigClass.server("learn.tsinghua.edu.cn"));
				
				// the file name comes from the Content-Disposition header fetched
				// with a HEAD request
				String[] filenameheader = mBundle.getString("fileName")
																.replace("\n", "").replace("\r", "").replace(" ", "")
																.replace("\t", "").split(";");
				String realFilename = "";
				// Newlines, carriage returns, tabs and spaces are dropped before splitting on ';';
				// when several parts match, the last filename= part wins.
				for (int i = 0; i < filenameheader.length; i++)
				{
					// length > 11 leaves at least three characters after the 9-character prefix,
					// so a quoted value keeps content between its quotes: filename="a" (12 chars)
					// gives a, while filename=ab (11) is skipped.
					if (filenameheader[i].startsWith("filename=") && filenameheader[i].length() > 11)
					{
						realFilename = filenameheader[i].substring(9);
						if (realFilename.startsWith("\"") && realFilename.endsWith("\""))
							realFilename = realFilename.substring(1, realFilename.length() - 1);
					}
				}
				
				// shorten the stored file name, keeping its extension
				int position = realFilename.indexOf("-");
				int position1 = realFilename.lastIndexOf("-");
				int position2 = realFilename.lastIndexOf(".");
				// With no '.', the extension part is empty, so a_b becomes just a.
				if (position2 == -1)
					position2 = realFilename.length();
				
				int position3 = realFilename.lastIndexOf("_");
				// Example: 123-notes-456.pdf has '-' at 3 and 9 and '.' at 13, so it becomes
				// substring(4, 9) + .pdf = notes.pdf; a name with fewer than two '-', such as
				// notes_456.pdf, is cut at its last '_' to notes.pdf.
				if (position != -1 && position1 != -1 && position1 != position){
					realFilename = realFilename.substring(position+1, position1)
																 + realFilename.substring(position2, 
																		 realFilename.length());
				}else if(position3 != -1){
					realFilename = realFilename.substring(0, position3) 
																 + realFilename.substring(position2, 
																		 realFilename.length());
				}
				
				realFilename = baseName(realFilename);
				CustomizedDialog cd = new CustomizedDialog(mActivity, mBundle.getString("url"), realFilename,
															mBundle.getInt("fileLength"), cookie);
				cd.show();
				
			} else if (msg.what == GET_FILE_INFO_FAILED){
				// Reached after any worker failure: a network error, a timeout, a non-200 status,
				// or a missing or unparsable header.
				Toast.makeText(mActivity, "获取文件名遇到问题，请检查联网情况", Toast.LENGTH_SHORT).show();
			}
		}
	};
	public WebViewDownloader(Activity cxt)
	{
		mActivity = cxt;
	}
	
	/**
	 * Keeps the text after the last '/' or '\' (the whole string when neither is present, since
	 * max(-1, -1) + 1 = 0) and turns . or .. into an empty string.
	 */
	private static String baseName(String name)
	{
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.equals(".") || base.equals(".."))
			return "";
		return base;
	}
	
	/**
	 * Called by the WebView when a URL becomes a download; the first branch shows the dialog at
	 * once, while the second shows it later from mHandler.
	 */
	@Override
	public void onDownloadStart(final String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		
		// Omits .jsp and the query, so any URL containing the server's http
		// uploadFile/downloadFile prefix takes the HEAD path in the else branch.
		if (!url.contains("http://" + URLConfigClass.server("learn.tsinghua.edu.cn") + "/uploadFile/downloadFile"))
		{
			String fileName = "";
			
			String[] filenameheader = contentDisposition
									.replace("\n", "").replace("\r", "").replace(" ", "")
									.replace("\t", "").split(";");
			for (int i = 0; i < filenameheader.length; i++)
			{
				// Quotes are kept here and stripped further down.
				if (filenameheader[i].startsWith("filename=") && filenameheader[i].length() > 11)
				{
					fileName = filenameheader[i].substring(9, filenameheader[i].length());
				}
			}
			
			
			if (fileName.equals("")) {
				String[] urlTmp = url.split("/");
				fileName = urlTmp[urlTmp.length - 1];
				
			}
			// Ensures a non-empty name, which the one-character substring checks below rely on.
			if (fileName.equals(""))
				fileName = "UnknownNameFile";
					
			Log.d("SSO", "filename: " + fileName);
			if (fileName.substring(0, 1).equals("\""))
			{
				fileName = fileName.substring(1, fileName.length());
			}
			if (fileName.substring(fileName.length()-1, fileName.length()).equals("\""))
			{
				fileName = fileName.substring(0, fileName.length()-1);
			}
			
			// learn.cic.tsinghua.edu.cn/b/resource version file name modification
			if(url.contains("http://learn.cic.tsinghua.edu.cn/b/resource/downloadFileStream/")){
				int position = fileName.lastIndexOf("_");
				int position1 = fileName.lastIndexOf(".");
				
				// Drops the text from the last '_' up to the extension; e.g. notes_123.pdf gives
				// notes.pdf. Only applies when a '.' follows the '_'.
				if (position != -1 && position1 > position){
					fileName = fileName.substring(0, position) 
						+ fileName.substring(position1, fileName.length());
				}
			}
			
			// Only logged; the dialog takes url and contentLength directly.
			String popMsg = "url:" + url 
										+ "\nuserAgent:" + userAgent
										+ "\ncontentDisposition:" + contentDisposition
										+ "\nmimetype:" + mimetype
										+ "\ncontentLength:" + contentLength;
			Log.d("SSO", popMsg);
	    	
			
			String cookie = CookieManager.getInstance().getCookie(URLConfigClass.server("learn.tsinghua.edu.cn"));
			String decodedFilename;
			try {
				// Percent escapes are decoded as GB2312 and '+' becomes a space, e.g. a+b%20c.pdf
				// gives a b c.pdf; a malformed escape such as 50%.pdf throws
				// IllegalArgumentException and the raw name is kept.
				decodedFilename = URLDecoder.decode(fileName, "GB2312");
			} catch (UnsupportedEncodingException e) {
				decodedFilename = "failDecodeName";
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				decodedFilename = fileName;
			}
			// Removing path parts can leave nothing, e.g. for a name ending in '/', hence the
			// second fallback.
			decodedFilename = baseName(decodedFilename);
			if (decodedFilename.equals(""))
				decodedFilename = "UnknownNameFile";
			Log.i("filename", decodedFilename);
			CustomizedDialog cd = new CustomizedDialog(mActivity, url, decodedFilename, contentLength, cookie);
			cd.show();
		} else
		{
			Log.d("webviewDownloader", "url contains http://learn.tsinghua.edu.cn/uploadFile/downloadFile.jsp?");
    		
    		// Keeps the HEAD request off the calling thread; its only output is the Message sent
    		// to mHandler.
    		new Thread() {
    			public void run() {
    				boolean success = false;
    				String filename = "";
    				Integer fileLength = 100;
    				
    				HttpHead httpGet = new HttpHead(url);
    				
    				try {
    					HttpParams httpParameters = new BasicHttpParams();
    					// Connecting and waiting for data each time out after 8000 ms.
    					HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
    					HttpConnectionParams.setSoTimeout(httpParameters, 8000);
    					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    					
    					CookieManager mgr = CookieManager.getInstance();
    					String mCookie = mgr.getCookie(URLConfigClass.server("learn.tsinghua.edu.cn"));
    					
    					if (mCookie != null)
    					{
    						BasicCookieStore cookieStore = new BasicCookieStore();
    						mCookie = mCookie.replace("\\n", "").replace(" ", "")
									.replace("\\t", "");
    						String[] cookieEntries = mCookie.split(";");
    						for (int i = 0; i < cookieEntries.length; i++)
    						{
    							String[] cookieKeyValue = cookieEntries[i].split("=", 2);
    							// An entry without '=' gets an empty value, so flag gives name
    							// flag and value ""; limit 2 keeps extra '=' in the value, so
    							// t=x=y gives t and x=y.
    							BasicClientCookie aCookie = new BasicClientCookie(cookieKeyValue[0], cookieKeyValue.length > 1 ? cookieKeyValue[1] : "");
    							// Takes the text before the first ':', so a host:port value yields
    							// only the host as the cookie domain.
    							aCookie.setDomain(URLConfigClass.server("learn.tsinghua.edu.cn").split(":")[0]);
    							cookieStore.addCookie(aCookie);
    						}
    						
    						httpClient.setCookieStore(cookieStore);
    					}
    					
    					HttpResponse httpResponse = httpClient.execute(httpGet);
    					// Shut down right after execute; the status line and headers read below
    					// are already held in the response, and a HEAD reply has no body to
    					// stream.
    					httpClient.getConnectionManager().shutdown();
						if (httpResponse.getStatusLine().getStatusCode() == 200)
						{
							//get file name
							String nameString = httpResponse.getFirstHeader("Content-Disposition").getValue();
							// Narrows each char to its low byte and decodes the bytes as GB2312,
							// rebuilding names whose header bytes arrived one per char.
							char[] nameChar = new char[nameString.length()];
							byte[] nameBytes = new byte[nameString.length()];
							nameString.getChars(0, nameString.length(), nameChar, 0);
							for (int i = 0; i < nameChar.length; i++)
								nameBytes[i] = (byte) nameChar[i];
							filename = EncodingUtils.getString(nameBytes,"gb2312");
							Log.d("webviewDownloader", "file name is " + filename);
							
							//get file size
							String contentLength = httpResponse.getFirstHeader("Content-Length").getValue();
							// A missing header or a value outside int range throws, and the catch
							// turns that into the failure message.
							fileLength = Integer.parseInt(contentLength);
							
							success = true;
						}							
    				} catch (Exception e) {
    					success = false;
						e.printStackTrace();
					}
    				
    				// On success the Bundle carries fileName, url and fileLength, the keys
    				// mHandler reads; on failure only the code is set.
    				Message msg = Message.obtain();
    				
    				if (success)
    				{
    					msg.what = GET_FILE_INFO_FINISHED;
    					Bundle mBundle = new Bundle();
    					mBundle.putString("fileName", filename);
    					mBundle.putString("url", url);
    					mBundle.putInt("fileLength", fileLength);
    					msg.setData(mBundle);
    				} else
    				{
    					msg.what = GET_FILE_INFO_FAILED;
    				}
    				
    				mHandler.sendMessage(msg);
    			}
    		}.start();
		}
}

}
