/*
 * Sends one background request, built from a bundle, through UrlGet, and optionally shows a
 * cancellable progress dialog while it runs. The outcome comes back as a message on mHandler,
 * which is turned into a bundle. That bundle always has "rsCode", plus "rsData" on success, and
 * goes to the ResultProcessor. Cancelling the dialog interrupts the request and hands the
 * processor null instead of a bundle.
 */
package com.telnovik.campus.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telnovik.main.R;

import org.json.JSONObject;

public class SearchHandler {
	public String pTitle;
	public String pContent;
	public boolean hideDialog;
	public SearchHandler(Context ct, ResultProcessor rp){
		this.ct = ct;
		this.rp = rp;
		pTitle = ct.getString(R.string.waiting);
		pContent = ct.getString(R.string.searching_content);
	}
	protected ProgressDialog pdialog = null;
	
	/**
	 * This handler is given to UrlGet and receives its outcome messages, so processResult runs on
	 * the thread this handler belongs to.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle rsBundle = new Bundle();
			switch (msg.what) {
				case UrlGet.NET_SUCCESS:
					// Response received.
					if (pdialog!=null) pdialog.dismiss();
					Bundle data = msg.getData();
					try {
						String rs = data.getString("rs");
						JSONObject js = new JSONObject(rs);
						// Any reply carrying an "error" key counts as a service error, whatever
						// else it contains.
						if (js.has("error")) {// 104002: service error
							rsBundle.putInt("rsCode", UrlGet.RC_CONTAINERROR);
							rp.processResult(rsBundle);
						} else {
							// 104000: ok
							rsBundle.putInt("rsCode", UrlGet.RC_SUCCESS);
							rsBundle.putString("rsData", rs);
							rp.processResult(rsBundle);
						}
					} catch (Exception e) {
						//104001: unreadable response
						rsBundle.putInt("rsCode", UrlGet.RC_PARSEEXCEPTION);
						rp.processResult(rsBundle);
					}
					break;
				case UrlGet.NET_ERROR:
					// Request did not succeed
					if (pdialog!=null) pdialog.dismiss();
					rsBundle.putInt("rsCode", UrlGet.RC_NETERROR);
					rp.processResult(rsBundle);
					break;
			}
			super.handleMessage(msg);
		}
	};
	private ResultProcessor rp;
	private Context ct;

	public void search(Bundle bd) {
		final UrlGet getUrl = new UrlGet(Common.getHttpClient(),mHandler,UrlGet.buildUrl(bd));
		// hideDialog must be set before calling search, because it is only read here.
		if (!hideDialog) pdialog = ProgressDialog.show(ct, pTitle, pContent, true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						getUrl.interrupt();
						dialog.dismiss();
						// Processors must accept a null bundle, which signals cancellation.
						rp.processResult(null);
					}
				});
		getUrl.start();
	}
}
