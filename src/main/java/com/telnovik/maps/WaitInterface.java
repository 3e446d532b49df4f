package com.telnovik.maps;

import android.app.ProgressDialog;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * A screen that shows a waiting dialog while work runs; its methods may be called from any
 * thread.
 */
public class WaitInterface extends SherlockActivity {

	private ProgressDialog dialog;

	public void showWait(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialog == null)
					dialog = ProgressDialog.show(WaitInterface.this, "", message, true);
				else
					dialog.setMessage(message);
			}
		});
	}

	/** Replaces the waiting text with a result. */
	public void showResult(String message) {
		showWait(message);
	}

	public void waitClose() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				dialog = null;
			}
		});
	}
}
