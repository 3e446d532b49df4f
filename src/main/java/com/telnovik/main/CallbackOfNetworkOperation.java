/*
 * Callback contract for network tasks: extras, JSON result, failure and start hooks.
 */
package com.telnovik.main;

import android.os.Bundle;

public interface CallbackOfNetworkOperation {
    public Bundle getExtra();
    public void parseJSON(String result);
    public void onNetworkFailure();
    public void execute();
}
