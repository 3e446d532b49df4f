package com.telnovik.main;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The main screen's tab bar: one item per fragment, each with its title and icon; tapping an
 * item shows its fragment in the container and marks the item with its selected icon and colour.
 */
public class BottomBar extends LinearLayout {

	private int containerId;
	private int titleColorBefore = Color.GRAY;
	private int titleColorAfter = Color.BLACK;
	private final List<Class<?>> fragmentClasses = new ArrayList<Class<?>>();
	private final List<String> titles = new ArrayList<String>();
	private final List<Integer> icons = new ArrayList<Integer>();
	private final List<Integer> selectedIcons = new ArrayList<Integer>();
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	private final List<LinearLayout> items = new ArrayList<LinearLayout>();
	private int current = -1;

	public BottomBar(Context context) {
		this(context, null);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public BottomBar setContainer(int containerViewId) {
		this.containerId = containerViewId;
		return this;
	}

	public BottomBar setTitleBeforeAndAfterColor(String before, String after) {
		this.titleColorBefore = Color.parseColor(before);
		this.titleColorAfter = Color.parseColor(after);
		return this;
	}

	public BottomBar addItem(Class<?> fragmentClass, String title, int icon, int selectedIcon) {
		fragmentClasses.add(fragmentClass);
		titles.add(title);
		icons.add(icon);
		selectedIcons.add(selectedIcon);
		return this;
	}

	public void build() {
		removeAllViews();
		items.clear();
		fragments.clear();
		for (int i = 0; i < fragmentClasses.size(); i++) {
			LinearLayout item = new LinearLayout(getContext());
			item.setOrientation(VERTICAL);
			item.setGravity(Gravity.CENTER);
			ImageView icon = new ImageView(getContext());
			TextView title = new TextView(getContext());
			title.setText(titles.get(i));
			title.setGravity(Gravity.CENTER);
			item.addView(icon);
			item.addView(title);
			final int index = i;
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			items.add(item);
			fragments.add(null);
		}
		if (!items.isEmpty())
			select(0);
	}

	private void select(int index) {
		if (index == current)
			return;
		FragmentActivity activity = (FragmentActivity) getContext();
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		if (current >= 0 && fragments.get(current) != null)
			ft.hide(fragments.get(current));
		Fragment fragment = fragments.get(index);
		if (fragment == null) {
			try {
				fragment = (Fragment) fragmentClasses.get(index).newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			fragments.set(index, fragment);
			ft.add(containerId, fragment);
		} else {
			ft.show(fragment);
		}
		ft.commit();
		current = index;
		for (int i = 0; i < items.size(); i++) {
			boolean on = i == index;
			((ImageView) items.get(i).getChildAt(0)).setImageResource(on ? selectedIcons.get(i) : icons.get(i));
			((TextView) items.get(i).getChildAt(1)).setTextColor(on ? titleColorAfter : titleColorBefore);
		}
	}
}
