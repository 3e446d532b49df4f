package com.telnovik.wifiauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obvevio.util.CommonUtil;
import com.obvevio.view.TabBar;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.wifiauth.fragment.BaseFragment;
import com.telnovik.wifiauth.fragment.FragmentAdapter;

/**
 * The Wi-Fi screen opened from the home screen: the FragmentAdapter pages (login, account,
 * online devices and traffic, Wi-Fi life) under a TabBar.
 */
public class WifiAuthFragmentActivity extends SherlockFragmentActivity {
	private SharedPreferences mSharedPref;
	private ViewPager mViewPager;
	private FragmentAdapter mAdapter;
	private TabBar mTabBar;

	public static String getMD5Str(String plaintext) {
		return CommonUtil.getMD5Str(plaintext);
	}

	public SharedPreferences getSharedPref() {
		return mSharedPref;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(DeviceDetection.IS_DEVICE_SAMSUNG ? R.style.GreenThemeSamsung : R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifiauth_tabs);
		mSharedPref = getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
		// the login page drops its replies once this reads "onDestroy"
		mSharedPref.edit().putString("ActivityState", "onCreate").commit();

		mTabBar = (TabBar) findViewById(R.id.tab_bar);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new FragmentAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOffscreenPageLimit(mAdapter.getCount() - 1);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTabBar.setChecked(position);
				// after a restart the pager holds the restored pages, found by the adapter's tag
				BaseFragment page = (BaseFragment) getSupportFragmentManager()
						.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
				(page != null ? page : mAdapter.getItem(position)).FragmentSelect();
			}
		});
		mTabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int page = checkedId == R.id.social ? 1 : checkedId == R.id.monitor ? 2
						: checkedId == R.id.life ? 3 : 0;
				mViewPager.setCurrentItem(page);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSharedPref.edit().putString("ActivityState", "onDestroy").commit();
	}
}
