/*
 * Activity without UI that clears this app's notifications and finishes in onCreate, so starting
 * it dismisses them.
 */
package com.telnovik.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Just used for cancel the notification
 * You won't see me!!!
 */
public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the single id is also covered by cancelAll on the next line, which removes
        // every notification this app posted.
        notificationManager.cancel(4389);
        notificationManager.cancelAll();
        finish();
    }
}
