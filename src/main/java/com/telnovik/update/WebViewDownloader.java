/*
 * Listens for downloads a WebView starts, builds a display file name from the Content-Disposition
 * header or the URL, logs the request, and opens CustomizedDialog with the URL, that name, the
 * length and the cookie held for a server URL from URLConfigClass.
 */
package com.telnovik.update;

import android.app.Activity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.customizedui.CustomizedDialog;

public class WebViewDownloader implements DownloadListener {
	
	private Activity mActivity;
	
	public WebViewDownloader(Activity activity){
		mActivity=activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		String[] url_to_parse_for_name=null;
		String file_name_to_show="";
		
		
		// Whitespace is removed before splitting on ';', e.g. "attachment; filename=\"a.apk\""
		// gives "attachment" and "filename=\"a.apk\"", and substring(9) then yields "\"a.apk\"".
		String[] split_by_pub=contentDisposition.replace("\n", "").replace("\r", "").replace(" ", "").replace("\t", "").split(";");
		for(int i=0;i<split_by_pub.length;i++)
		{
			String part=split_by_pub[i];
			if(part.startsWith("filename="))
			{
				// Needs at least three characters after "filename="; if several parts match, the
				// last one wins.
				if(part.length()>11)
				{
				  file_name_to_show=part.substring(9, part.length());
				}
			}
		}
		
		// fall back to the last path segment of the URL
		if(file_name_to_show.equals(""))
		{
		  // Uses the last path segment, e.g. ".../files/app.apk" gives "app.apk".
		  url_to_parse_for_name=url.split("/");
		  file_name_to_show=url_to_parse_for_name[url_to_parse_for_name.length-1];
		}
		
		if(file_name_to_show.equals("")) file_name_to_show="UnknownNameFile";
		
		Log.d("SSO", "filename: "+file_name_to_show);
    // substring(0, 1) is safe here because the name was made non-empty just above; surrounding
    // quotes are then removed one at a time.
    if(file_name_to_show.substring(0, 1).equals("\""))
    {
    	file_name_to_show=file_name_to_show.substring(1, file_name_to_show.length());
    }
    if(file_name_to_show.substring(file_name_to_show.length()-1, file_name_to_show.length()).equals("\""))
    {
    	file_name_to_show=file_name_to_show.substring(0,file_name_to_show.length()-1);
    }
    // Keeps only the text after the last '/' or '\', so "../x.apk" becomes "x.apk".
    int separatorIndex=Math.max(file_name_to_show.lastIndexOf('/'), file_name_to_show.lastIndexOf('\\'));
    if(separatorIndex>=0)
    {
    	file_name_to_show=file_name_to_show.substring(separatorIndex+1);
    }
    // Catches names that the quote and path stripping left empty, or that are only "." or "..".
    if(file_name_to_show.equals("") || file_name_to_show.equals(".") || file_name_to_show.equals(".."))
    {
    	file_name_to_show="UnknownNameFile";
    }
		
		
		String messageToPop="url:"+url+"\n"+
		                    "userAgent:"+userAgent+"\n"+
		                    "contentDisposition:"+contentDisposition+"\n"+
				                "mimetype:"+mimetype+"\n"+
		                    "contentLength:"+contentLength;
		Log.d("SSO",messageToPop);

      // The cookie is read at the moment the download starts and passed with the URL, name and
      // length to the dialog.
      String cookie = CookieManager.getInstance().getCookie(URLConfigClass.server("learn.tsinghua.edu.cn"));
      CustomizedDialog cd = new CustomizedDialog(mActivity, url, file_name_to_show,contentLength,cookie);
      cd.show();
		
	}
}
