package com.telnovik.pushmail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.main.R;

/**
 * A list that refreshes when pulled down at its top and loads more when pulled up at its end
 * or when its footer is tapped.
 */
public class RefreshListView extends ListView {

	public interface IRefreshListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private final TextView mHeader;
	private final TextView mFooter;
	private final int mPullDistance;
	private IRefreshListViewListener mListener;
	private boolean mPullLoadEnable;
	private boolean mRefreshing;
	private boolean mLoading;
	private float mDownY;
	private String mRefreshTime;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPullDistance = (int) (48 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(GONE);
		addHeaderView(wrap(mHeader), null, false);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setText(R.string.pull_to_refresh_from_bottom_pull_label);
		mFooter.setVisibility(GONE);
		View footer = wrap(mFooter);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	/** A hidden label then takes no room in the list. */
	private static View wrap(TextView label) {
		FrameLayout frame = new FrameLayout(label.getContext());
		frame.addView(label);
		return frame;
	}

	public void setXListViewListener(IRefreshListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooter.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooter.setText(R.string.pull_to_refresh_from_bottom_pull_label);
	}

	private void startRefresh() {
		mRefreshing = true;
		mHeader.setText(mRefreshTime == null ? getResources().getText(R.string.pull_to_refresh_refreshing_label)
				: getResources().getText(R.string.pull_to_refresh_refreshing_label) + "\n" + mRefreshTime);
		mHeader.setVisibility(VISIBLE);
		if (mListener != null) mListener.onRefresh();
	}

	private void startLoadMore() {
		if (!mPullLoadEnable || mLoading || mRefreshing) return;
		mLoading = true;
		mFooter.setText(R.string.pull_to_refresh_refreshing_label);
		if (mListener != null) mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - mDownY;
			if (dy >= mPullDistance && !mRefreshing && !mLoading && !canScrollVertically(-1)) {
				startRefresh();
			} else if (-dy >= mPullDistance && !canScrollVertically(1)) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
