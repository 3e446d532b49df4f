/*
 * Runs one query through UrlGet while a cancellable progress dialog is shown, then turns UrlGet's
 * messages into rsCode bundles for the ResultProcessor. Cancelling the dialog stops the UrlGet.
 */
package com.telnovik.campus.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telnovik.main.R;

import org.json.JSONObject;

public class SearchHandler {
	private Context ct;
	private ResultProcessor rp;
	protected ProgressDialog pdialog = null;

	/**
	 * Bound to the constructing thread's Looper. 100100 becomes 104003, a reply with an error key
	 * becomes 104002, unparsable text becomes 104001, and anything else becomes 104000 with the
	 * text as rsData. Other message codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle rsBundle = new Bundle();
			switch (msg.what) {
			case UrlGet.NET_ERROR:
				pdialog.dismiss();
				rsBundle.putInt("rsCode", UrlGet.RC_NETERROR);
				rp.processResult(rsBundle);
				break;
			case UrlGet.NET_SUCCESS:
				pdialog.dismiss();
				Bundle data = msg.getData();
				try {
					String rs = data.getString("rs");
					if (new JSONObject(rs).has("error")) {
						// 服务器返回错误信息
						rsBundle.putInt("rsCode", UrlGet.RC_CONTAINERROR);
						rp.processResult(rsBundle);
						break;
					} else {
						// 正常返回
						rsBundle.putInt("rsCode", UrlGet.RC_SUCCESS);
						rsBundle.putString("rsData", rs);
						rp.processResult(rsBundle);
						break;
					}
				} catch (Exception e) {
					rsBundle.putInt("rsCode", UrlGet.RC_PARSEEXCEPTION);
					rp.processResult(rsBundle);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	public SearchHandler(Context ct, ResultProcessor rp) {
		this.ct = ct;
		this.rp = rp;
	}

	/**
	 * The dialog is shown before the UrlGet starts, so the handler always finds pdialog set when a
	 * result arrives.
	 */
	public void search(Bundle bd) {
		final UrlGet getUrl = new UrlGet(ct, mHandler, "");
		pdialog = ProgressDialog.show(ct, ct.getString(R.string.searching), ct
				.getString(R.string.searching_content), true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						getUrl.interrupt();
						dialog.dismiss();
					}
				});
		getUrl.seturl(bd);
		getUrl.start();
	}

}
