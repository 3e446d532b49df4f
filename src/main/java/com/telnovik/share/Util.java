package com.telnovik.share;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle)
			bmp.recycle();
		return out.toByteArray();
	}

	/** The bytes at url; an empty array when they can't be had. */
	public static byte[] getHtmlByteArray(String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = conn.getInputStream();
					try {
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0;)
							out.write(buf, 0, n);
					} finally {
						in.close();
					}
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
		return out.toByteArray();
	}
}
