package com.telnovik.wifiauth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.wifiauth.fragment.encryption;

/** The connection-management tab: the IPs that the stored account has online. */
public class WifiIPMgmtFragment extends SherlockFragment {
	private ArrayAdapter<String> mAdapter;
	private DefaultHttpClient mClient;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		return list;
	}

	public void clear() {
		if (mClient != null)
			mClient.getConnectionManager().shutdown();
		mClient = null;
		if (mAdapter != null)
			mAdapter.clear();
	}

	public void onRefresh() {
		if (getActivity() == null || mAdapter == null)
			return;
		SharedPreferences pref = getActivity().getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
		final String username = pref.getString("username", "");
		final String password = pref.getString("password", "");
		if (username.equals("") || password.equals("")) {
			mAdapter.clear();
			mAdapter.add(getResources().getString(R.string.wifiauth_input_blank));
			return;
		}
		mClient = new DefaultHttpClient();
		final DefaultHttpClient client = mClient;
		final String busy = getString(R.string.wifiauth_system_busy);
		new Thread() {
			@Override
			public void run() {
				final List<String> rows = new ArrayList<String>();
				try {
					HttpPost post = new HttpPost(URLConfigClass.WIFI_ONLINE_IP_LIST_URL);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", username));
					params.add(new BasicNameValuePair("password", encryption.password(password)));
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					HttpResponse response = client.execute(post);
					BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					StringBuilder sb = new StringBuilder();
					for (String line; (line = br.readLine()) != null;)
						sb.append(line);
					JSONObject jo = new JSONObject(sb.toString());
					JSONArray data = jo.getString("ret").equals("ok") ? jo.getJSONArray("data") : new JSONArray();
					for (int i = 0; i < data.length(); i++) {
						JSONObject e = data.getJSONObject(i);
						rows.add(e.optString("ip") + "  " + e.optString("client") + "  " + e.optString("logon_ts"));
					}
				} catch (Exception e) {
					rows.add(busy);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mClient != client)
							return;
						mAdapter.clear();
						for (String row : rows)
							mAdapter.add(row);
					}
				});
			}
		}.start();
	}
}
