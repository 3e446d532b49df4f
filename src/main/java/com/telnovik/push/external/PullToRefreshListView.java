package com.telnovik.push.external;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// The wrapper keeps the id that the layout gives; the list inside gets the list id.
		listView.setId(android.R.id.list);
		return listView;
	}

	/** The loading views are the list's first and last rows, so the first item is at position 1. */
	@Override
	protected void addLoadingViews(View header, View footer) {
		getRefreshableView().addHeaderView(header, null, false);
		getRefreshableView().addFooterView(footer, null, false);
	}
}
