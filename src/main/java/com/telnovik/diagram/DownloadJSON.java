package com.telnovik.diagram;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Subclasses parse the body in onPostExecute; doInBackground uses only the first URI argument.
 */
abstract class DownloadJSON extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... uri) {
		return httpget(uri[0]);
	}

	/** The system calls this to perform work in the UI thread */
	@Override
	protected abstract void onPostExecute(String result);

	/** Http get request and retrieve JSON string */
	private String httpget(String url) {
		String result = null;
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet();
			URI test_uri = new URI(url);
			request.setURI(test_uri);
			// A new client is created for every request and shut down when it completes; a
			// response with a non-success status yields no result.
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP status " + status);
			}
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			// Each line read gets the platform line separator appended, so the result ends with
			// one even if the body did not.
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			result = sb.toString();
			Log.d("mee", result);
		} catch (SocketException ex) {
			Log.d("exception", "Socket Exception: " + ex.getMessage());
			ex.printStackTrace();
		} catch (NullPointerException ex) {
			Log.d("exception", "Null Pointer Exception");
			ex.printStackTrace();
		} catch (RuntimeException ex) {
			Log.d("exception", "RuntimeException");
			ex.printStackTrace();
		} catch (Exception ex) {
			Log.d("exception", "Other Exception");
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		}
		// A failed or empty download is passed to onPostExecute as null.
		if (result == null) {
			Log.d("exception", "retrieved JSON string is null!");
			return null;
		}
		if (result.equals("")) {
			Log.d("exception", "retrieved JSON string is \"\"!");
			return null;
		}
		return result;
	}

	/**
	 * Parses the retrieved JSON string.
	 * 
	 * @param jsonString
	 *            a String in JSON format
	 */
	protected abstract void parseJSON(String jsonString);
}
