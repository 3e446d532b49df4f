package com.telnovik.push.external;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnovik.main.R;

/**
 * A vertical wrapper around a scrollable view: dragging past the edge that the mode names
 * (the top for PULL_DOWN_TO_REFRESH, the bottom for PULL_UP_TO_REFRESH) and letting go starts
 * a refresh, which lasts until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH
	}

	public interface OnRefreshListener2 {
		void onPullDownToRefresh();

		void onPullUpToRefresh();
	}

	private final T mRefreshableView;
	private final TextView mHeader;
	private final TextView mFooter;
	private final int mTouchSlop;
	private final int mPullDistance;
	private Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener2 mListener;
	private boolean mShowIndicator = true;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;
	private CharSequence mLastUpdated;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = (int) (48 * getResources().getDisplayMetrics().density);
		mHeader = newLabel(context);
		mFooter = newLabel(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addLoadingViews(wrap(mHeader), wrap(mFooter));
		updateIndicator();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Puts the header above and the footer below the refreshable view. */
	protected void addLoadingViews(View header, View footer) {
		addView(header, 0);
		addView(footer);
	}

	private static TextView newLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setVisibility(GONE);
		return label;
	}

	/** A hidden label then takes no room, even as a list row. */
	private static View wrap(TextView label) {
		FrameLayout frame = new FrameLayout(label.getContext());
		frame.addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return frame;
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
		updateIndicator();
	}

	public void setShowIndicator(boolean showIndicator) {
		mShowIndicator = showIndicator;
		updateIndicator();
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdated = label;
		if (mRefreshing) showLabel(R.string.pull_to_refresh_refreshing_label);
	}

	public void setOnRefreshListener(OnRefreshListener2 listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		updateIndicator();
	}

	private TextView edgeLabel() {
		return mMode == Mode.PULL_DOWN_TO_REFRESH ? mHeader : mFooter;
	}

	/** With the indicator on, the edge that can be pulled shows a hint while nothing happens. */
	private void updateIndicator() {
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
		if (mShowIndicator) showLabel(mMode == Mode.PULL_DOWN_TO_REFRESH
				? R.string.pull_to_refresh_pull_label : R.string.pull_to_refresh_from_bottom_pull_label);
	}

	private void showLabel(int textId) {
		TextView label = edgeLabel();
		CharSequence text = getResources().getText(textId);
		label.setText(mLastUpdated == null ? text : text + "\n" + mLastUpdated);
		label.setVisibility(VISIBLE);
	}

	private boolean atPullEdge() {
		return mMode == Mode.PULL_DOWN_TO_REFRESH ? !mRefreshableView.canScrollVertically(-1)
				: !mRefreshableView.canScrollVertically(1);
	}

	/** How far the finger has travelled in the direction that the mode pulls. */
	private float pulled(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		return mMode == Mode.PULL_DOWN_TO_REFRESH ? dy : -dy;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && pulled(ev) > mTouchSlop && atPullEdge()) mPulling = true;
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && pulled(ev) > mTouchSlop && atPullEdge()) mPulling = true;
			if (mPulling) showLabel(pulled(ev) >= mPullDistance ? R.string.pull_to_refresh_release_label
					: mMode == Mode.PULL_DOWN_TO_REFRESH ? R.string.pull_to_refresh_pull_label
							: R.string.pull_to_refresh_from_bottom_pull_label);
			return true;
		case MotionEvent.ACTION_UP:
			if (mPulling && pulled(ev) >= mPullDistance) {
				mPulling = false;
				mRefreshing = true;
				showLabel(R.string.pull_to_refresh_refreshing_label);
				if (mListener != null) {
					if (mMode == Mode.PULL_DOWN_TO_REFRESH) mListener.onPullDownToRefresh();
					else mListener.onPullUpToRefresh();
				}
				return true;
			}
			// fall through: a short pull is dropped
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			updateIndicator();
			return true;
		}
		return false;
	}
}
