/*
 * Base for the pager's fragments. onCreateView inflates the layout a subclass names and hands it
 * to initView. FragmentSelect gates the subclass's OnFragmentSelect behind stored credentials.
 * Small helpers format IP integers, forward MD5 hashing to the activity, and read strings while
 * detached.
 */
package com.telnovik.wifiauth.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telnovik.wifiauth.WifiAuthFragmentActivity;

public abstract class BaseFragment extends Fragment {
    protected abstract int getResourceId();
    protected abstract void initView(View parent);
    public abstract void OnFragmentSelect();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(getResourceId(), container, false);
        initView(rootView);
        return rootView;
    }
    
    /**
     * Reads username and password from the activity's preferences; if either is empty, it shows a
     * toast saying so instead of calling OnFragmentSelect. Returns early when detached, before any
     * preference access.
     */
    public void FragmentSelect() {
        if (getActivity() == null) {
            Log.e("BaseFragment", "getActivity() == null");
            return;
        }
        
        SharedPreferences sharedPref = getFragmentActivity().getSharedPref();
        String username = sharedPref.getString("username", "");
        String password = sharedPref.getString("password", "");
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), "用户名或密码为空", Toast.LENGTH_SHORT).show();
        } else {
            OnFragmentSelect();
        }
    }
    
    /**
     * Assumes the host is a WifiAuthFragmentActivity; any other host fails the cast.
     */
    public WifiAuthFragmentActivity getFragmentActivity() {
        return (WifiAuthFragmentActivity) super.getActivity();
    }
    
    /*把一个32bit整数转为IP字符串*/
    protected String ipInt2Str(int ipInt){
        int part1=ipInt&0xFF;
        int part2=(ipInt>>8)&0xFF;
        int part3=(ipInt>>16)&0xFF;
        int part4=(ipInt>>24)&0xFF;
        String ipStr=part1+"."+part2+"."+part3+"."+part4;
        Log.d("WifiAuthBaseFragment", "ipInt2Str: "+ipInt+" - "+ipStr);
        return ipStr;
    }
    
    protected String getMD5Str(String plaintext) {
        return WifiAuthFragmentActivity.getMD5Str(plaintext);
    }
    
    protected String getResourceString(int id) {
    	// Returns an empty string while detached instead of throwing.
    	return getActivity() == null ? "" : getActivity().getResources().getString(id);
    }
}
