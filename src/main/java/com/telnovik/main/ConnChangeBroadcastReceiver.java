/*
 * Handles connectivity-change broadcasts by starting a new UsageStatThread whenever the active
 * network is connected over Wi-Fi or mobile data. Other actions, disconnected states and other
 * network types lead only to logging. For Wi-Fi it also reads the connected flag from the
 * wifi_auth_stub preferences, only to log when it is false.
 */
package com.telnovik.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnChangeBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("ConnChangeBroadcastReceiver", "ACTION: " + action);
        // Any other action is logged above and then ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Log.d("ConnChangeBroadcastReceiver", "ACTION right");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which the check below
            // treats as not connected.
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

            // if internet connected
            if (activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED ) {
                Log.d("ConnChangeBroadcastReceiver", "network connected");
                if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI ){
                    // A thread is started for every qualifying broadcast, so repeated connectivity
                    // events can start several at once.
                    new UsageStatThread(context).start();
                    Log.d("ConnChangeBroadcastReceiver", "network type: wifi");
                    SharedPreferences wifiSp = context.getSharedPreferences(
                            "wifi_auth_stub", Context.MODE_PRIVATE);
                    // A missing flag reads as false, so until connected=true is stored, every
                    // Wi-Fi connection logs the not-authed message.
                    if(wifiSp != null && !wifiSp.getBoolean("connected", false)){
                        Log.d("ConnChangeBroadcastReceiver", "wifi Tsinghua connected but not authed");
                    }
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Log.d("ConnChangeBroadcastReceiver", "network type: mobile");
                    new UsageStatThread(context).start();
                }
            }
        }
    }
    
}
