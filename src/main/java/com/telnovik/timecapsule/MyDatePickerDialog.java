package com.telnovik.timecapsule;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker of the time capsule: the day whose positions are shown.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
