/*
 * Fetches the real-time bus feed with an HTTP GET on an AsyncTask and hands the outcome to a
 * CallbackOfNetworkOperation. initTopListTask stores the callback and starts the task.
 * doInBackground downloads the body through httpget and calls parseJSON on the worker thread, then
 * onPostExecute calls execute or onNetworkFailure on the UI thread. Any failure becomes the marker
 * string "sos". cb is a single field, so a second call before the first task ends replaces the
 * callback both tasks use.
 */
package com.telnovik.bus;

import com.telnovik.configuration.URLConfigClass;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RetrieveData {
    private CallbackOfNetworkOperation cb;
    private Context context;
    private String text;

    public RetrieveData(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * The callback must be non-null, since the task dereferences cb later on both threads.
     */
    public void initTopListTask(CallbackOfNetworkOperation cbof) {
        this.cb = cbof;
        String url = "http://"+URLConfigClass.SVR_10+"/telnovik/get_real_time_bus";
        DataFetching parse = new DataFetching();
        parse.execute(url);

    }

    /**
     * Uses a 3.5 s connect timeout and a 10 s read timeout. It reads the whole body line by line
     * and appends the platform line separator after every line. Exceptions raised inside are
     * logged and swallowed, which leaves result null.
     */
    private String httpget(String url)
            throws SocketTimeoutException, ConnectTimeoutException {
        String result = null;
        int timeoutConnection = 3500;
        int timeoutSocket = 10000;
        BufferedReader in = null;
        HttpClient client = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            client = new DefaultHttpClient(httpParameters);
            HttpGet request = new HttpGet();
            request.setURI(new URI(url));
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300)
                throw new IOException("unexpected HTTP status " + status);
            in = new BufferedReader(new InputStreamReader(response.getEntity()
                    .getContent()));
            StringBuffer sb = new StringBuffer("");
            String NL = System.getProperty("line.separator");
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            in.close();
            result = sb.toString();
        } catch (RuntimeException ex) {
            Log.d("exception", "RuntimeException");
            ex.printStackTrace();
        } catch (Exception e) {
            Log.d("exception", "Other Exception");
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // A null result, from any failure, becomes a NullPointerException, which doInBackground
        // catches and turns into "sos".
        if (result == null)
            throw new NullPointerException("retrieved JSON string is null!");
        return result;
    }

    private class DataFetching extends AsyncTask<String, Void, String> {
        ProgressDialog loading;

        public DataFetching() {

        }

        @Override
        protected String doInBackground(String... uri) {
            String result;
            try {
                // The catch covers everything httpget can throw, including its
                // NullPointerException.
                result = httpget(uri[0]);
            } catch (Exception e) {
                Log.d("mee", "caught exception");
                result = "sos";
            }

            // parseJSON runs here on the background thread, so it must not touch views. execute
            // runs after it, on the UI thread.
            if (!result.equals("sos"))
                cb.parseJSON(result, context);
            return result;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            // httpget adds a separator after each line, so a successful body never equals "sos"
            // exactly.
            if (!result.equals("sos"))
                cb.execute();
            else {
                cb.onNetworkFailure();
            }
        }
    }
}
