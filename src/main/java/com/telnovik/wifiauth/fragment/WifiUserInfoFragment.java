/*
 * Shows the stored account's details in a WifiAuthWireLoginView; each time the fragment is
 * selected it passes the saved username and the getMD5Str-processed password to refreshWifiData,
 * and skips this when detached or before initView.
 */
package com.telnovik.wifiauth.fragment;

import android.view.View;

import com.telnovik.main.R;
import com.telnovik.wifiauth.WifiAuthWireLoginView;

public class WifiUserInfoFragment extends BaseFragment {
    private WifiAuthWireLoginView userInfoView;

    @Override
    protected void initView(View view) {
        userInfoView = (WifiAuthWireLoginView) view.findViewById(R.id.userInfo);
    }

    @Override
    public void OnFragmentSelect() {
        if (getActivity() == null || userInfoView == null) {
            return;
        }
        userInfoView.refreshWifiData(getFragmentActivity().getSharedPref().getString("username", ""),
                getMD5Str(getFragmentActivity().getSharedPref().getString("password", "")));
    }

    @Override
    protected int getResourceId() {
        return R.layout.wifiauth_userinfo;
    }

}
