package com.telnovik.push.external2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The second import path of the pull-to-refresh list: the same widget, with its own Mode. */
public abstract class PullToRefreshBase<T extends View> extends com.telnovik.push.external.PullToRefreshBase<T> {

	public enum Mode {
		PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMode(Mode mode) {
		setMode(com.telnovik.push.external.PullToRefreshBase.Mode.valueOf(mode.name()));
	}
}
