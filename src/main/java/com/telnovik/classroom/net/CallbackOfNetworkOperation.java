package com.telnovik.classroom.net;

import android.os.Bundle;

/**
 * Interface of callback methods for users of this retrieving data package
 * parseJSON() will be executed right after the downloading routine finishes, while 
 * execute() will be executed upon successful retrieval and parsing of the data.
 *
 */
public interface CallbackOfNetworkOperation {
	/**
	 * Runs on the UI thread after parseJSON, and only when the download did not fail.
	 */
	abstract public void execute();

	abstract public void parseJSON(String s);

	/**
	 * Called instead of parseJSON and execute when the download fails.
	 */
	abstract public void onNetworkFailure();

	/**
	 * Read by RetrieveData before the download starts; the curve task expects an int under
	 * "BuildingID".
	 */
	abstract public Bundle getExtra();
}
