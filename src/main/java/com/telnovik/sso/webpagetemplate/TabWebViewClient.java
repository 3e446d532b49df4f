/*
 * Intercepts every link a tab's WebView follows. Ordinary links are reloaded in the same view.
 * Links to the server's uploadFile/downloadFile.jsp page instead start a HEAD request on a worker
 * thread, which reads the file's name and size. The worker posts its result to mHandler, which
 * parses the name out of the Content-Disposition value and opens a CustomizedDialog with the URL,
 * name, length and the WebView's cookie. The static factory builds a configured WebViewWithParam
 * and wires this client, a chrome client and a WebViewDownloader to the same activity.
 */
package com.telnovik.sso.webpagetemplate;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.customizedui.CustomizedDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;

public class TabWebViewClient extends WebViewClient {
	private String mUrl;
	/**
	 * Message codes shared by the worker thread and mHandler: the worker sets one as msg.what and
	 * the handler branches on it.
	 */
	private int GET_FILE_INFO_FINISHED = 0;
	private int GET_FILE_INFO_FAILED = 1;
	private String TAG = TabWebViewClient.class.getName();
	private Activity mActivity;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs this client; the worker's result is handled there rather than on the worker
	 * thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GET_FILE_INFO_FINISHED) {
				Bundle mBundle = msg.getData();

				// Read here so the dialog gets the WebView's current session cookie for the
				// download.
				String cookie = CookieManager.getInstance().getCookie(URLConfigClass.server("learn.tsinghua.edu.cn"));
				
				// the file name comes from the Content-Disposition header fetched
				// with a HEAD request
				String[] filenameheader = mBundle.getString("fileName")
																.replace("\\n", "").replace(" ", "")
																.replace("\\t", "").split(";");
				String realFilename = "";
				// Spaces are removed before splitting on ';', so attachment; filename="a.pdf"
				// gives the parts attachment and filename="a.pdf"; the last matching part wins,
				// and with no match the name stays empty.
				for (int i = 0; i < filenameheader.length; i++)
				{
					if (filenameheader[i].startsWith("filename=") && filenameheader[i].length() > 9)
					{
						// Drops the 9-character prefix "filename=" and, when present, the enclosing
						// quotes; e.g. filename="a.pdf" and filename=a.pdf both give a.pdf.
						realFilename = filenameheader[i].substring(9);
						// The length > 1 test covers a value that is a lone quote, which both
						// starts and ends with a quote; substring(1, 0) would throw.
						if (realFilename.length() > 1 && realFilename.startsWith("\"") && realFilename.endsWith("\""))
							realFilename = realFilename.substring(1, realFilename.length() - 1);
					}
				}
							
				realFilename = baseName(realFilename);
				CustomizedDialog cd = new CustomizedDialog(mActivity, mBundle.getString("url"), realFilename,
						mBundle.getInt("fileLength"), cookie);
				cd.show();
				
			} else if (msg.what == GET_FILE_INFO_FAILED){
				// Reached after any failure in the worker: a network error, a timeout, a non-200
				// status, or a missing or unparsable header.
				Toast.makeText(mActivity, "获取文件名遇到问题，请检查联网情况", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * The activity is the context for the dialog and the toast shown from mHandler.
	 */
	public TabWebViewClient(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Keeps the text after the last '/' or '\'; with neither present, max(-1, -1) + 1 = 0 keeps
	 * the whole name, e.g. dir/a.pdf gives a.pdf and a.pdf stays a.pdf.
	 */
	private static String baseName(String name)
	{
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.equals(".") || base.equals(".."))
			return "";
		return base;
	}
	
	  //refuse to load pages with certificate errors
    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
    {
    	Log.v(TAG, "ssl error");
    	// Cancelling makes the WebView abandon the load; the only trace is the log entry.
    	handler.cancel();
    }
    
    /**
     * Always returns true, so the WebView never navigates by itself: download links go to the
     * worker thread and every other URL is loaded explicitly below.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {    	
    	// The worker thread and the handler use their own copy of the URL, so a second link tapped
    	// before they finish does not change the URL the dialog uses.
    	mUrl = url;
    	final String downloadUrl = url;
    	Log.d("webview", "shouldOverrideUrlLoading+"+url);
    	
    	// Only URLs containing the plain http address of downloadFile.jsp followed by a query take
    	// the HEAD path.
    	if (url.contains("http://" + URLConfigClass.server("learn.tsinghua.edu.cn") + "/uploadFile/downloadFile.jsp?"))
    	{
    		Log.d("webview", "url contains http://learn.tsinghua.edu.cn/uploadFile/downloadFile.jsp?");
    		
    		new Thread() {
    			public void run() {
    				boolean success = false;
    				String filename = "";
    				Integer fileLength = 100;
    				// A HEAD request returns the download's headers without its body, which is
    				// enough for the name and size.
    				HttpHead httpGet = new HttpHead(downloadUrl);
    				DefaultHttpClient httpClient = null;
    				
    				try {
    					HttpParams httpParameters = new BasicHttpParams();
    					// An unresponsive server fails after 8000 ms of connecting or waiting for
    					// data.
    					HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
    					HttpConnectionParams.setSoTimeout(httpParameters, 8000);
    					httpClient = new DefaultHttpClient(httpParameters);
    					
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
    							// Limit 2 keeps any further '=' inside the value, so a=1; b=x=y
    							// becomes the cookies a=1 and b=x=y.
    							String[] cookieKeyValue = cookieEntries[i].split("=", 2);
    							BasicClientCookie aCookie = new BasicClientCookie(cookieKeyValue[0], cookieKeyValue[1]);
    							// Takes the text before the first ':', so a host:port value yields
    							// only the host as the cookie domain.
    							aCookie.setDomain(URLConfigClass.server("learn.tsinghua.edu.cn").split(":")[0]);
    							cookieStore.addCookie(aCookie);
    						}
    						
    						httpClient.setCookieStore(cookieStore);
    					}
    					
    					HttpResponse httpResponse = httpClient.execute(httpGet);
						if (httpResponse.getStatusLine().getStatusCode() == 200)
						{
							//get file name
							String nameString = httpResponse.getFirstHeader("Content-Disposition").getValue();
							// Each char is narrowed to its low byte and the bytes are decoded as
							// GB2312, rebuilding names whose header bytes arrived one per char.
							char[] nameChar = new char[nameString.length()];
							byte[] nameBytes = new byte[nameString.length()];
							nameString.getChars(0, nameString.length(), nameChar, 0);
							for (int i = 0; i < nameChar.length; i++)
								nameBytes[i] = (byte) nameChar[i];
							filename = EncodingUtils.getString(nameBytes,"gb2312");
							Log.d(TAG, "file name is " + filename);
							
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
					} finally {
						// Runs on success and on exception; httpClient is null only if building
						// the client failed.
						if (httpClient != null)
							httpClient.getConnectionManager().shutdown();
					}
    				
    				// On success the Bundle carries fileName, url and fileLength, the keys the
    				// handler reads.
    				Message msg = Message.obtain();
    				
    				if (success)
    				{
    					msg.what = GET_FILE_INFO_FINISHED;
    					Bundle mBundle = new Bundle();
    					mBundle.putString("fileName", filename);
    					mBundle.putString("url", downloadUrl);
    					mBundle.putInt("fileLength", fileLength);
    					msg.setData(mBundle);
    				} else
    				{
    					msg.what = GET_FILE_INFO_FAILED;
    				}
    				
    				mHandler.sendMessage(msg);
    			}
    		}.start();
    		
    	} else
    	{
    		view.loadUrl(url);
    	}
    	return true;
    }
    
    /**
     * Builds one tab's WebView, stores the tab tag under webview_tabtag, and gives the client,
     * chrome client and download listener the same activity.
     */
    public static WebViewWithParam newWebViewWithParam(Activity activity, String tabTag)
    {
    	WebViewWithParam webView = new WebViewWithParam(activity);
    	//store the tab tag in the webview's mParamBundle
    	webView.mParamBundle.putString("webview_tabtag", tabTag);
    	
        //setting webview
        webView.getSettings().setJavaScriptEnabled(true);
        // Wide viewport with overview mode lays pages out at their own width and then zooms out to
        // fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows supported, new-window requests go to the chrome client set below
        // instead of replacing the current page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new TabWebViewClient(activity));
        webView.setWebChromeClient(new TabWebChromeClient(activity));
        webView.setDownloadListener(new WebViewDownloader(activity));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        return webView;
    }
}
