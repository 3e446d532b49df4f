package com.telnovik.campus.common;

import android.os.Bundle;

/**
 * Callback that receives result Bundles, such as the "rsCode" ones sent by GeoCode.
 */
public interface ResultProcessor {
	public void processResult(Bundle bd);
}
