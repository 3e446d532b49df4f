package com.telnovik.IMcampus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked file's Uri into a path that can be read as a File.
 */
public class FileUtils {

	/**
	 * file:// gives its path; content:// gives the provider's DATA column, or else a copy of the
	 * content in the cache directory. Null when it cannot be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
		try {
			Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
			if (c != null) {
				String path = c.moveToFirst() ? c.getString(0) : null;
				c.close();
				if (path != null) return path;
			}
		} catch (Exception e) {
			// the provider has no DATA column: copy the content below
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) return null;
			try {
				File f = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
				FileOutputStream out = new FileOutputStream(f);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
				} finally {
					out.close();
				}
				return f.getPath();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
