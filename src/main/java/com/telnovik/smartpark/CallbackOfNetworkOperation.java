package com.telnovik.smartpark;

import android.content.Context;
import android.os.Bundle;

public interface CallbackOfNetworkOperation {

	void parseJSON(String json, Context ctx, int dataType);
	
	Bundle getExtra();
	
	// after parsing, this method should be something like a handler
	void execute();
	
	void onNetworkFailure();
}
