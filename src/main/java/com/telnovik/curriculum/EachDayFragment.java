/*
 * Holds the weekday spinner shown above the day pager. newInstance stores the context and the
 * starting index in static fields, and onCreateView reads them to set the initial selection. The
 * listener from setOnItemClickListener is attached in onCreateView, so it must be set before the
 * view is created. setCurrentItem lets the pager move the spinner and needs the view to exist.
 */
package com.telnovik.curriculum;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.telnovik.main.R;

public class EachDayFragment extends Fragment {

	private static Context ctx;
	/**
	 * Static, so it is shared by all instances and the last newInstance call wins.
	 */
	private static int showedDate;
	private Spinner day_picker_spinner;
	private AdapterView.OnItemSelectedListener listener;
	private String TAG=EachDayFragment.class.getName();

	/**
	 * Creates the day picker fragment, with the day initially selected.
	 */
	public static EachDayFragment newInstance(Context context, int day) {
		EachDayFragment f = new EachDayFragment();

		ctx = context.getApplicationContext();
		showedDate = day;

		return f;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.curriculum_eachday, container,
				false);

		ArrayAdapter<CharSequence> day_pick_adapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.curriculum_day_array,
						R.layout.curriculum_spinner_layout);
		day_pick_adapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		day_picker_spinner = (Spinner) view.findViewById(R.id.curriculum_spinner);
		day_picker_spinner.setAdapter(day_pick_adapter);

		// The initial selection is applied before the listener is attached.
		day_picker_spinner.setSelection(showedDate);
		day_picker_spinner.setOnItemSelectedListener(listener);
		return view;
	}

	public void setOnItemClickListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	public void setCurrentItem(int position) {
		if (position != day_picker_spinner.getSelectedItemPosition()) {
			day_picker_spinner.setSelection(position);
		}
	}

}
