package com.telnovik.wifiauth.fragment;

import android.view.View;

import com.telnovik.main.R;
import com.telnovik.wifiauth.WifiAuthWireFragment;

/** The login page of the Wi-Fi screen: it holds the login form, WifiAuthWireFragment. */
public class WifiAuthFragment extends BaseFragment {

	@Override
	protected int getResourceId() {
		return R.layout.wifiauth_page;
	}

	@Override
	protected void initView(View parent) {
		if (getChildFragmentManager().findFragmentById(R.id.wifiauth_page) == null)
			getChildFragmentManager().beginTransaction()
					.add(R.id.wifiauth_page, new WifiAuthWireFragment()).commit();
	}

	@Override
	public void OnFragmentSelect() {
	}
}
