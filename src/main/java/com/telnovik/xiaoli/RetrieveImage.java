/*
 * Downloads one image on a background thread and decodes it, saves a re-encoded copy in the
 * external cache directory, and passes the bitmap, or null, to a callback on the UI thread. Unless
 * setNotWaiting(false) is called before execute, onPreExecute shows a cancelable progress dialog
 * and onPostExecute dismisses it before running the callback.
 */
package com.telnovik.xiaoli;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class RetrieveImage extends AsyncTask<String, Void, Bitmap> {
	public interface loaded{
		void onloaded(Bitmap bitmap);
	}
	/**
	 * Cache file name; whether it contains .jpg or .png also picks the decode sample size and the
	 * format used when re-encoding.
	 */
	private String filename;
	private String url;
	private Context context;
	private loaded callback;
	private ProgressDialog loading;
	/**
	 * Read in both onPreExecute and onPostExecute, so it has to be set before execute.
	 */
	private boolean isShowWaiting = true;
	
	public RetrieveImage(Context context,loaded callback,String url, String filename) {
		this.context = context;
		this.callback = callback;
		this.filename = filename;
		this.url = url;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Uses the URL given to the constructor; the execute parameters are not read.
		Bitmap bitmap = downLoadBitmapFromURL(url);
		return bitmap;
	}
	
	public void setNotWaiting(boolean isShow){
		isShowWaiting = isShow;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// loading exists only if isShowWaiting was true when onPreExecute ran.
		if(isShowWaiting && loading.isShowing())
			loading.dismiss();
		// Receives null when the connection, the status, the decode or the size check failed.
		callback.onloaded(result);
	}

	@Override
	protected void onPreExecute() {
		if(isShowWaiting){
			loading = ProgressDialog.show(context, "", "载入中，请稍候...", true);
			loading.setCancelable(true);
			loading.show();
		}
		super.onPreExecute();
	}

	// Downloads the image and caches it under filename in the external cache dir.
	@SuppressLint("NewApi")
	private Bitmap downLoadBitmapFromURL(String imageURL) {
		Log.i("image", "download " + imageURL);
		Bitmap bitmap = null;
		HttpURLConnection con = null;
		try {
			try {
				URL url = new URL(imageURL);
				con = (HttpURLConnection) url
						.openConnection();
				// Allows 5 s to connect and 20 s per read; a timeout is caught as an IOException
				// and leaves bitmap null.
				con.setConnectTimeout(5000);
				con.setReadTimeout(20000);
				con.setRequestMethod("GET");
				con.connect();
				// Any status other than 200 skips decoding, and the method returns null.
				if (con.getResponseCode() == 200) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha; the purgeable
					// and shareable flags let older platforms reclaim the pixel memory.
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					// A sample size of 2 halves the width and the height, so a 1000x800 JPEG
					// decodes to 500x400, a quarter of the pixels.
					if(filename.contains(".jpg"))
						opt.inSampleSize = 2;
					InputStream inputStream = con.getInputStream();
					bitmap = BitmapFactory.decodeStream(inputStream, null,opt);
					inputStream.close();
					// At 2 bytes per pixel, an 8x8 image (128 bytes) passes and is cached, while
					// anything of 100 bytes or less becomes null. If decodeStream returned null,
					// this call throws, and the catch below returns null.
					if(bitmap.getByteCount() > 100){
						File f = new File(context.getExternalCacheDir(), filename);
						FileOutputStream fos = new FileOutputStream(f);
						try {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// JPEG is written at quality 80; PNG is lossless, so its quality value
							// has no effect. A name with neither suffix produces an empty cache
							// file.
							if(filename.contains(".jpg"))
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							else if(filename.contains(".png"))
								bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
							byte[] bitmapdata = bos.toByteArray();
							fos.write(bitmapdata);
						} finally {
							fos.close();
						}
						inputStream.close();
					}else{
						bitmap = null;
					}
				} 
			} catch (MalformedURLException e) {
				e.printStackTrace();

			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (con != null)
					con.disconnect();
			}
		} catch (Throwable e) {
		}
		// A failure after decoding, such as a failed cache write, still returns the decoded
		// bitmap; a failure before decoding returns null.
		return bitmap;
	}
}
