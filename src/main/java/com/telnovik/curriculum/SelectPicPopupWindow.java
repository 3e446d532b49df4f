package com.telnovik.curriculum;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.telnovik.main.R;

/**
 * The reminder choices shown under a class of the week grid: add a reminder for the class, or
 * remove all reminders. Both buttons go to the given listener.
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
		super(context);
		View menuView = LayoutInflater.from(context).inflate(R.layout.curriculum_notify_popup, null);
		menuView.findViewById(R.id.btn_add_notify).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_removeall_notify).setOnClickListener(itemsOnClick);
		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
