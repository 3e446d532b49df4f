/*
 * Background service that polls every second whether this app's process is in the foreground, and
 * records a usage event through UsageStatThread whenever that state flips. onStartCommand sets up
 * the ActivityManager and package name, then launches a single polling thread. onDestroy sets
 * isStop to end that thread.
 */
package com.telnovik.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class AppStatusService extends Service {
    private static final String TAG = "AppStatusService";

    private ActivityManager activityManager;
    private String packageName;
    private volatile boolean isStop = false;
    /**
     * Read and written only in onStartCommand, which the system calls on the main thread, so it
     * needs no volatile.
     */
    private boolean isPolling = false;
    /**
     * Last foreground state seen, touched only by the polling thread; starting at true means
     * nothing is logged while the app is foreground from the first poll.
     */
    private boolean appStatus = true;

    @Override
    public IBinder onBind(Intent intent) {
       // Returning null means the service cannot be bound and runs only through start commands.
       return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both fields are set before the thread starts, and Thread.start makes them visible to it.
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        packageName = getPackageName();
        // Only the first start command starts the polling thread; later starts reuse it.
        if (isPolling) {
            return super.onStartCommand(intent, flags, startId);
        }
        isPolling = true;
        new Thread(){
            @Override
            public void run() {
                try {
                    while (!isStop){
                        // Sleeping before each check delays the first one by a second; an
                        // interrupt throws out of the loop into the catch below and ends polling.
                        Thread.sleep(1000);
                        if(isAppOnForeground()){
                            // T_0_0_1 is recorded on a background-to-foreground change and T_0_0_2
                            // on the reverse; polls with an unchanged state record nothing.
                            if(!appStatus) {
                                UsageStatThread.setUsageStat(getApplication(), "T_0_0_1", "1", "");
                            }
                            appStatus = true;
                        }else{
                            if(appStatus) {
                                UsageStatThread.setUsageStat(getApplication(), "T_0_0_2", "1", "");
                            }
                            appStatus = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
       return super.onStartCommand(intent, flags, startId);
    }
    
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the device

        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null )
            return false;

        // A process matches only if its name equals the package name exactly and its importance is
        // IMPORTANCE_FOREGROUND, so a process named with a suffix such as package:remote never
        // counts.
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) 
                  && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // isStop is volatile, so the polling loop sees this flag and ends.
        isStop = true;
    }
    
}
