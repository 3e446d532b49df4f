/*
 * Handles WebView downloads. It derives a bare file name from the Content-Disposition header or
 * the url, then shows a CustomizedDialog with the url, name, length and a cookie read from the
 * cookie manager for a configured server.
 */
package com.telnovik.push.show;

import android.app.Activity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.customizedui.CustomizedDialog;

public class WebViewDownloader implements DownloadListener {
	
	private Activity mActivity;

	public WebViewDownloader(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		String filename = "";
		// All whitespace is removed before splitting on ';', including spaces inside the name. For
		// example, attachment; filename="a b.pdf" yields filename="ab.pdf".
		String processedContentDisposition = contentDisposition.replace("\n", "").replace("\r", "").replace(" ", "").replace("\t", "");
		String[] ContentDispositionFrags = processedContentDisposition.split(";");
		for (int i=0;i<ContentDispositionFrags.length;i++)
		{
			// The name must be more than two characters long, so a quoted empty name like "" is
			// rejected. A later match overrides an earlier one.
			if (ContentDispositionFrags[i].startsWith("filename=") && ContentDispositionFrags[i].length() > "filename=".length()+2) {
				filename = ContentDispositionFrags[i].substring("filename=".length(), ContentDispositionFrags[i].length());
			}
		}
		if (filename.equals(""))
		{
			String urlFrags[] = url.split("/");
			filename = urlFrags[urlFrags.length-1];
		}
		// Strips any directory part, whether it is separated by '/' or '\'.
		filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
		String bareFilename = filename.replace("\"", "").replace("'", "").trim();
		// Names that are empty, "." or ".." once quotes are stripped become "UnknownNameFile".
		// Otherwise only double quotes are removed, and single quotes are kept.
		if (bareFilename.equals("") || bareFilename.equals(".") || bareFilename.equals(".."))
			filename = "UnknownNameFile";
		else
			filename = filename.replace("\"", "").trim();
		Log.d("SSO", "filename: " + filename);
		String popMsg = "url:" + url + "\nuserAgent:" + userAgent + "\ncontentDisposition:" + contentDisposition + "\nmimetype:" + mimetype + "\ncontentLength:" + contentLength;
		Log.d("SSO", popMsg);
		String cookie = CookieManager.getInstance().getCookie(URLConfigClass.server("learn.tsinghua.edu.cn"));
		CustomizedDialog cd = new CustomizedDialog(mActivity, url, filename, contentLength, cookie);
		cd.show();
	}

}
