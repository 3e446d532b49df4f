package com.telnovik.iptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip over the IPTV pager: one tab a page, titled by the pager adapter. A tap on a tab
 * turns to its page; the selected tab takes the selected text colour and the indicator, and a light
 * underline runs under the whole strip, with dividers between the tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabs;
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int selected;
	private int indicatorColor = 0xFF666666, dividerColor = 0x1A000000;
	private int textColor = 0xFF666666, selectedTextColor = 0xFF666666;
	private int indicatorHeight = 8, underlineHeight = 2;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		tabs.removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(24, 0, 24, 0);
			final int page = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(page);
				}
			});
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		selected = position;
		for (int i = 0; i < tabs.getChildCount(); i++)
			((TextView) tabs.getChildAt(i)).setTextColor(i == position ? selectedTextColor : textColor);
		if (position < tabs.getChildCount())
			smoothScrollTo(tabs.getChildAt(position).getLeft(), 0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getHeight();
		paint.setColor(0x1A000000);
		canvas.drawRect(0, h - underlineHeight, tabs.getWidth(), h, paint);
		paint.setColor(indicatorColor);
		if (selected < tabs.getChildCount()) {
			View tab = tabs.getChildAt(selected);
			canvas.drawRect(tab.getLeft(), h - indicatorHeight, tab.getRight(), h, paint);
		}
		paint.setColor(dividerColor);
		for (int i = 1; i < tabs.getChildCount(); i++)
			canvas.drawRect(tabs.getChildAt(i).getLeft() - 1, h / 4, tabs.getChildAt(i).getLeft(), h * 3 / 4, paint);
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setDividerColor(int color) {
		dividerColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int height) {
		underlineHeight = height;
		invalidate();
	}

	public void setIndicatorHeight(int height) {
		indicatorHeight = height;
		invalidate();
	}

	public void setSelectedTextColor(int color) {
		selectedTextColor = color;
		select(selected);
	}

	public void setTextColor(int color) {
		textColor = color;
		select(selected);
	}
}
