package com.telnovik.push.show;

import android.os.Bundle;

/**
 * Implemented by screens that load data through RetrieveData, which calls parseJSON before execute
 * on success and onNetworkFailure on failure.
 */
public interface CallbackOfNetworkOperation {
	
	/**
	 * execute the main routine
	 */
	public void execute();
	/**
	 * deal with the error events if network error happens
	 */
	public void onNetworkFailure();
	public Bundle getExtra();
	public void parseJSON(String result);
}
