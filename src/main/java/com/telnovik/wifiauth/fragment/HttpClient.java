package com.telnovik.wifiauth.fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.telnovik.configuration.URLConfigClass;

/**
 * Asks the wireless controller's login page which access controller serves this network: the
 * page points at WIFI_AC_INDEX_MATCH_URL followed by the ac_id.
 */
public class HttpClient {

	/** The ac_id, or "" when the page can't be had or names none. */
	public static String fetchAcId() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			HttpResponse response = client.execute(new HttpGet(URLConfigClass.WIFI_AC_INDEX_URL));
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder page = new StringBuilder();
			for (String line; (line = br.readLine()) != null;)
				page.append(line).append('\n');
			int at = page.indexOf(URLConfigClass.WIFI_AC_INDEX_MATCH_URL);
			if (at < 0)
				return "";
			int start = at + URLConfigClass.WIFI_AC_INDEX_MATCH_URL.length(), end = start;
			while (end < page.length() && Character.isDigit(page.charAt(end)))
				end++;
			return page.substring(start, end);
		} catch (IOException e) {
			return "";
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
