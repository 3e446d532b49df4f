/*
 * Callbacks that RetrieveData invokes: parseJSON off the UI thread, then execute, or
 * onNetworkFailure instead.
 */
package com.telnovik.bus;

import android.content.Context;
import android.os.Bundle;

public interface CallbackOfNetworkOperation {
    public Bundle getExtra();
    public void parseJSON(String result, Context context);
    public void execute();
    public void onNetworkFailure();
}
