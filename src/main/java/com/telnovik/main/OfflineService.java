/*
 * Runs a single wifi-auth logout request off the main thread each time the service is started.
 * onCreate starts a background HandlerThread and binds a ServiceHandler to its looper.
 * onStartCommand posts one message per start, carrying the startId, and the handler sends the
 * form-encoded POST to URLConfigClass.WIFI_AUTH_URL and then calls stopSelf with that id. Requests
 * are handled one at a time in arrival order, and onDestroy quits the looper to end the thread.
 */
package com.telnovik.main;

import com.telnovik.configuration.URLConfigClass;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class OfflineService extends Service {
    /**
     * Looper of the background thread, kept so onDestroy can quit it.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("thuoffline", "[MainService] In handleMessage, threadId: " + Thread.currentThread().getId() +
                    ", startId: " + msg.arg1);
            //线程需要做的工作
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost logoutPostRequest = new HttpPost(URLConfigClass.WIFI_AUTH_URL);
            // Form fields for the logout action, sent as a UTF-8 URL-encoded body; the response is
            // not read.
            List<NameValuePair> logoutParams = new ArrayList<>();
            logoutParams.add(new BasicNameValuePair("uid", "0"));
            logoutParams.add(new BasicNameValuePair("client", "ipad"));
            logoutParams.add(new BasicNameValuePair("action", "logout"));
            logoutParams.add(new BasicNameValuePair("vip", "21"));
            try {
                logoutPostRequest.setEntity(new UrlEncodedFormEntity(logoutParams, "UTF-8"));
                httpClient.execute(logoutPostRequest);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.d("thuoffline", "ClientProtocolException1");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("thuoffline", "IOException2");
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            // stopSelf with this message's startId stops the service only if no later start has
            // arrived, so a second queued request still runs.
            Log.d("thuoffline", "after logout post");

            //停止服务
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("thuoffline", "[MainService] Service is created in OnCreated()");
        //HandlerThread里可以通过Looper对Message进行出队的工作，所以用HandlerThread来实现多线程管理
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // Background-priority thread whose looper processes start requests one at a time.
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // START_NOT_STICKY means the system does not restart the service to redo the logout if the
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; work arrives only through onStartCommand.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("thuoffline", "[MainService] Service done, threadId: " + Thread.currentThread().getId());
        // Ends the background looper so the HandlerThread exits; any messages still queued are
        // dropped.
        mServiceLooper.quit();
    }
}
