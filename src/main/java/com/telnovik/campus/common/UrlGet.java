/*
 * The request of the common package: map.UrlGet's GET and reply messages, with a URL built from a
 * numeric request "type" and the other values of a Bundle as query parameters. Campus social-site
 * requests (105xxx) go to Common.urlSns, the others to Common.urldb.
 */
package com.telnovik.campus.common;

import android.os.Bundle;
import android.os.Handler;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;

public class UrlGet extends com.telnovik.campus.map.UrlGet {

	public UrlGet(HttpClient client, Handler hand, String url) {
		super(null, hand, url);
	}

	public static String buildUrl(Bundle params) {
		StringBuilder sb = new StringBuilder(params.getInt("type") / 1000 == 105 ? Common.urlSns : Common.urldb);
		sb.append("?type=").append(params.getInt("type"));
		try {
			for (String k : params.keySet())
				if (!k.equals("type") && params.get(k) != null)
					sb.append('&').append(URLEncoder.encode(k, "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(params.get(k)), "UTF-8"));
		} catch (Exception e) {
		}
		return sb.toString();
	}
}
