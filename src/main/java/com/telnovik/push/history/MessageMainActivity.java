package com.telnovik.push.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

/**
 * The push history: one action-bar tab per message type of R.array.push_history_type, each a
 * MessageFragment with that type's index as SITE_ID.
 */
public class MessageMainActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(DeviceDetection.IS_DEVICE_SAMSUNG ? R.style.GreenThemeSamsung : R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.icon_pushhistory_n);
		actionBar.setTitle(R.string.push_message_history);
		String[] types = getResources().getStringArray(R.array.push_history_type);
		for (int i = 0; i < types.length; i++) {
			Bundle args = new Bundle();
			args.putInt("SITE_ID", i);
			actionBar.addTab(actionBar.newTab().setText(types[i]).setTabListener(new TabListener("tab" + i, args)));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Adds the tab's fragment when first selected, then attaches and detaches it. */
	private class TabListener implements ActionBar.TabListener {
		private final String mTag;
		private final Bundle mArgs;
		private Fragment mFragment;

		TabListener(String tag, Bundle args) {
			mTag = tag;
			mArgs = args;
			mFragment = getSupportFragmentManager().findFragmentByTag(mTag);
			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment == null) {
				mFragment = Fragment.instantiate(MessageMainActivity.this, MessageFragment.class.getName(), mArgs);
				ft.add(android.R.id.content, mFragment, mTag);
			} else {
				ft.attach(mFragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) ft.detach(mFragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
