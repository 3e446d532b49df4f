package com.telnovik.timecapsule;

import android.os.Bundle;

/**
 * Callback that receives the outcome of a RetrieveData download on the UI thread.
 */
public interface CallbackOfNetworkOperation {
	/**
	 * some extra info passed to execute()
	 */
	public Bundle getExtra();
	
	/**
	 * Called right after parseJSON on success.
	 */
	public void execute();
	
	/**
	 * called after donwloading the data from internet
	 * do some parsing of the returned raw data
	 */
	public void parseJSON(String result);
	
	/**
	 * Called when the download threw or returned no body.
	 */
	public void onNetworkFailure();
}
