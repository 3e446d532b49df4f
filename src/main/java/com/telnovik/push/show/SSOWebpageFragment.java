/*
 * Shows one web page in a fragment whose WebView is created once and then reused when the view is
 * recreated. Its arguments supply site_url and show_close_in_menu. The host activity must
 * implement both nested interfaces, and the share action further assumes it is a
 * SingleWebPageActivity.
 */
package com.telnovik.push.show;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.main.R;

public class SSOWebpageFragment extends SherlockFragment {

	private closeTabInterface mCloseTabInterface;
	private getWebViewInterface mGetWebViewInterface;
	private WebViewWithParam mWebView;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.show_webpage_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mreturn = true;
		switch (item.getItemId()) {
		case R.id.share:
			// Throws ClassCastException if the host is any other activity type.
			SingleWebPageActivity temp = (SingleWebPageActivity) getActivity();
			temp.showdialogshare();
			mreturn = true;
			break;
		default:
			mreturn = super.onOptionsItemSelected(item);
		}

		return mreturn;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem itemSetting = menu.findItem(R.id.single_signin_setting);
		if (itemSetting != null) {
			itemSetting.setVisible(false);
		}

		MenuItem itemClose = menu.findItem(R.id.sso_menu_close);
		if (itemClose != null) {
			// A missing show_close_in_menu argument defaults to showing the close item.
			if (getArguments().getBoolean("show_close_in_menu", true)) {
				itemClose.setVisible(true);
			} else {
				itemClose.setVisible(false);
			}
		}
	}

	public interface closeTabInterface {
		public void closeTab(String tag);
	}
	public interface getWebViewInterface {
		public WebViewWithParam getWebViewOfTab(String tag);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both casts run at attach, so a host missing either interface fails immediately with a
		// message naming both.
		try {
			mGetWebViewInterface = (getWebViewInterface) activity;
			mCloseTabInterface = (closeTabInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement getWebViewInterface, closeTabInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, the framework would not call onCreateOptionsMenu or onPrepareOptionsMenu
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment has no UI, so no WebView is created and no page loads.
		if (container == null) {
			return null;
		} else {
			// container is not null
			if (mWebView != null) {
				// reuse the existing WebView, detaching it from its old parent first
				if (mWebView.getParent() != null) {
					((ViewGroup) mWebView.getParent()).removeView(mWebView);
				}
				return mWebView;
			} else {
				Bundle mArgs = getArguments();
				if (mArgs.getBoolean("fetch_credential", false)) {
					// The WebView is keyed by this fragment's tag, whichever way fetch_credential
					// is set.
					mWebView = TabWebViewClient.newWebViewWithParam(getActivity(), getTag());
				} else {
					mWebView = TabWebViewClient.newWebViewWithParam(getActivity(), getTag());
				}
				
				String title = mArgs.getString("title");
				 String url = mArgs.getString("site_url");
				// Loads only on first creation; a reused WebView keeps its current page and
				// history.
				mWebView.loadUrl(url);
				return mWebView;
			}
		}

	}
	
	

}
