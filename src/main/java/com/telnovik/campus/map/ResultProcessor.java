package com.telnovik.campus.map;

import android.os.Bundle;

/**
 * @brief Interface of ResultProcessor
 */
public interface ResultProcessor {
	
	/**
	 * @brief Callback Function for processing search Result
	 * @param rsBundle  The Bundle containing the search result
	 */
	public void processResult(Bundle rsBundle);

}
