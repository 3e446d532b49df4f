/*
 * Shows one building's classroom schedule for one day and lets the user step a day back or
 * forward. Each day change disables both buttons, shows the loading view, builds the query URL and
 * starts a background thread. The thread runs the HTTP GET and parses the JSON into rows sorted by
 * classroom name. It then posts an AfterFetchDataFromNetwork to mHandler, which re-enables the
 * buttons and either fills the adapter or shows the error text. showedDate is the only date state,
 * and both the listeners and the URL builder read it.
 */
package com.telnovik.classroom;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.telnovik.classroom.utils.Utils;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.utils.NetworkOperationClass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingScheduleFragment extends SherlockFragment {

	private static final String TAG = "BuildingScheduleFragment";

	private static final String SCHEDULE_ARRAY_JSON_KEY = "entries";

	/**
	 * Each JSON entry is an array of name, capacity and schedule; capacity sits at index 1.
	 */
	private static final int CLASSROOM_NAME_FIELD_IDX = 0;
	private static final int CLASSROOM_SCHEDULE_FIELD_IDX = 2;

	private View mFragmentView;
	private String mBuildingName;

	/**
	 * The day being shown. It starts at the current time in onCreate and moves by a whole day per
	 * button press, keeping the time of day.
	 */
	private Date showedDate;

	/**
	 * The adapter is created with the fragment rather than with the view, so the list it holds
	 * survives the view being recreated.
	 */
	private ClassroomScheduleAdapter mScheduleAdapter = new ClassroomScheduleAdapter();
    // Handler used to post the fetch results back to the UI thread
    private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Calendar cal = Calendar.getInstance();
		showedDate = cal.getTime();

		Bundle buildingOrderBundle = getArguments();
		int BuidlingOrder = buildingOrderBundle.getInt("BuildingOrder");
		mBuildingName = Utils.getBuildingCode(BuidlingOrder);
		// The schedule query uses "NewShuiLi" in place of the building code "XinShuiLiG"; every
		// other code is sent unchanged.
		if (mBuildingName.equals("XinShuiLiG")) {
			mBuildingName = "NewShuiLi";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView() is called.");
		if (container == null) {
			// We have different layouts, and in one of them this fragment's
			// containing frame doesn't exist. The fragment may still be created
			// from its saved state, but there is no reason to try to create its
			// view hierarchy because it isn't displayed. Note this is needed
			// even though we are returning null.
			return null;
		}

		// usage statistics
		UsageStatThread.setUsageStat(this.getActivity(), "T_0_3_5",
				"1", "");

		mFragmentView = inflater.inflate(R.layout.classroom_schedule,
				container, false);
		
        ((Button) mFragmentView.findViewById(R.id.classroom_schedule_previous_day_btn))
        	.setOnClickListener(new ChangeDayListener(-1));
        ((Button) mFragmentView.findViewById(R.id.classroom_schedule_next_day_btn))
        	.setOnClickListener(new ChangeDayListener(1));
        ((TextView) mFragmentView.findViewById(R.id.classroom_schedule_date_tv))
        	.setText(getDateString(showedDate));
        ListView scheduleListView = (ListView) mFragmentView.findViewById(R.id.classroom_schedule_listview);
        scheduleListView.setAdapter(mScheduleAdapter);
        
        // The loading view also disables the day buttons, which stay off until the fetch result is
        // posted back.
        showLoadingView();
        
        displaySchedual(getDateString(showedDate));

		return mFragmentView;
	}

	// build the url for the date, call fetchData
	private void displaySchedual(String dateString) {
		// Neither the building name nor the date is URL-encoded; the date is in yyyy-MM-dd form,
		// as produced by getDateString.
		String url = URLConfigClass.CLASSROOM_BUILDING_SCHEDULE
				+ "?building_name=" + mBuildingName + "&date=" + dateString;
		fetchData(url);
	}

	private void showLoadingView() {
		((Button) mFragmentView.findViewById(R.id.classroom_schedule_previous_day_btn))
			.setEnabled(false);
		((Button) mFragmentView.findViewById(R.id.classroom_schedule_next_day_btn))
			.setEnabled(false);
		mFragmentView.findViewById(R.id.classroom_schedule_listview)
			.setVisibility(View.INVISIBLE);
		mFragmentView.findViewById(R.id.classroom_schedule_loading_view)
			.setVisibility(View.VISIBLE);
		mFragmentView.findViewById(R.id.loading_layout_progressbar)
			.setVisibility(View.VISIBLE);
		((TextView) mFragmentView.findViewById(R.id.loading_layout_textview))
			.setText(getResources().getString(R.string.classroom_loading));
	}

	private void showListView() {
		mFragmentView.findViewById(R.id.classroom_schedule_loading_view)
			.setVisibility(View.GONE);
		mFragmentView.findViewById(R.id.classroom_schedule_listview)
			.setVisibility(View.VISIBLE);
	}

	// fetch data in a new thread
	private void fetchData(String url) {
		final String urlFinal = url;

		new Thread() {
			@Override
			public void run() {
				Bundle dataBundle = NetworkOperationClass.HTTPGet(urlFinal);
				String msg = null;
				ArrayList<String[]> scheduleList = null;
				// A missing ret_code reads as 1 and counts as a failure; any other value is
				// treated as success and the body is parsed.
				if (dataBundle.getInt("ret_code", 1) == 1) {
					msg = dataBundle.getString("description");
				} else {
					String json_str = dataBundle.getString("result_string");
					scheduleList = parseScheduleList(json_str);
					// A null list from the parser marks a JSON failure, reported with the generic
					// failure string; an empty list is still a success.
					if (scheduleList == null) {
						msg = getResources().getString(R.string.classroom_fail);
					}
				}

				// Post the UI updating code to our Handler
				mHandler.post(new AfterFetchDataFromNetwork(msg, scheduleList));
			}
		}.start();
	}

	/**
	 * The TreeMap removes duplicate classroom names, keeping the first entry, and sorts rows by
	 * name. For example, entries B2, A1, B2 yield the rows A1 then B2, with the first B2. Any
	 * JSONException, such as a missing "entries" key or an entry with fewer than three fields,
	 * makes the method return null.
	 */
	private ArrayList<String[]> parseScheduleList(String jsonString) {
		TreeMap<String, String[]> scheduleMap = new TreeMap<String, String[]>();

		try {
			JSONObject jo = new JSONObject(jsonString);
			JSONArray ja = jo.getJSONArray(SCHEDULE_ARRAY_JSON_KEY);
			for (int i = 0; i < ja.length(); i++) {
				JSONArray classroom_ja = ja.getJSONArray(i);
				String classroom_name = classroom_ja.getString(CLASSROOM_NAME_FIELD_IDX);
				String classroom_capacity = classroom_ja.getString(1);
				String classroom_schedule = classroom_ja.getString(CLASSROOM_SCHEDULE_FIELD_IDX);
				if (!scheduleMap.containsKey(classroom_name)) {
					scheduleMap.put(classroom_name,
							new String[] { classroom_name, classroom_capacity,
									classroom_schedule });
				}
			}

			ArrayList<String[]> list = new ArrayList<String[]>();
			for (Map.Entry<String, String[]> entry : scheduleMap.entrySet()) {
				list.add(entry.getValue());
			}

			return list;
		} catch (JSONException e) {
			Log.d(TAG, "json parse failed.");
			return null;
		}

	}

	private Date addDaysToDate(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding to DAY_OF_YEAR rolls over month and year boundaries, so stepping back from the
		// first of a month lands on the previous month's last day.
		cal.add(Calendar.DAY_OF_YEAR, days);
		return cal.getTime();
	}

	private String getDateString(Date date) {
		// The format uses the default time zone, so the date sent matches the one shown in the
		// date TextView.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(date);
	}

	/**
	 * Used with an offset of -1 for the previous-day button and +1 for the next-day button.
	 */
	class ChangeDayListener implements View.OnClickListener {

		int dayOffset;

		public ChangeDayListener(int _dayOffset) {
			super();
			dayOffset = _dayOffset;
		}

		@Override
		public void onClick(View v) {
			// The buttons are disabled before the new fetch starts, so the user cannot start
			// another fetch from these buttons until this one reports back.
			showLoadingView();
			showedDate = addDaysToDate(showedDate, dayOffset);
			String dateString = getDateString(showedDate);
			TextView tv = (TextView) mFragmentView.findViewById(R.id.classroom_schedule_date_tv);
			tv.setText(dateString);
			displaySchedual(dateString);
		}

	}

	private class ClassroomScheduleAdapter extends BaseAdapter {
		
		private ArrayList<String[]> mScheduleList = new ArrayList<String[]>();

		/**
		 * @param scheduleList each element is {classroom_name, classroom_capacity, classroom_schedule}
		 */
		public void setScheduleList(ArrayList<String[]> scheduleList) {
			// The whole list is replaced by the caller's list, which must not be null because
			// getCount reads its size.
			mScheduleList = scheduleList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mScheduleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mScheduleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listItemLayout;
			if (convertView != null) {
				listItemLayout = convertView;
			} else {
				getActivity().getLayoutInflater();
				listItemLayout = LayoutInflater.from(getActivity()).inflate(R.layout.classroom_schedule_list_item, null);
			}

			String[] classroomSchedulePair = mScheduleList.get(position);
			String classroomName = classroomSchedulePair[0];
			String classroomSchedule = classroomSchedulePair[2];


			((TextView) listItemLayout.findViewById(R.id.classroom_schedule_list_item_classroom_name))
					.setText(classroomName);
			
			// Slots 1 to 6 are read from the first six characters of the schedule string, which
			// therefore needs at least six characters: "1" shows the class text, "2" the borrow
			// text and anything else blank. For example, "120000" marks slot 1 as class and slot 2
			// as borrowed. Every slot is set each time, so a recycled row keeps no text from its
			// earlier position.
			for (int i = 1; i <= 6; i++) {				
				if (classroomSchedule.substring(i-1, i).equals("1")) {
					((TextView) listItemLayout.findViewWithTag(String.valueOf(i)))
						.setText(getResources().getString(R.string.classroom_class));
				} else if (classroomSchedule.substring(i-1, i).equals("2")) {
					((TextView) listItemLayout.findViewWithTag(String.valueOf(i)))
						.setText(getResources().getString(R.string.classroom_borrow));
				} else {
					((TextView) listItemLayout.findViewWithTag(String.valueOf(i)))
						.setText("");
				}
			}


			return listItemLayout;

		}

	}

	/**
	 * Runs on the thread of mHandler once a fetch ends. A null list means failure, and errString
	 * then holds the message.
	 */
	private class AfterFetchDataFromNetwork implements Runnable {

		String errString;
		ArrayList<String[]> scheduleList;

		public AfterFetchDataFromNetwork(String _errString,
				ArrayList<String[]> _schduleList) {
			super();
			errString = _errString;
			scheduleList = _schduleList;
		}

		@Override
		public void run() {
			((Button) mFragmentView.findViewById(R.id.classroom_schedule_previous_day_btn))
				.setEnabled(true);
			((Button) mFragmentView.findViewById(R.id.classroom_schedule_next_day_btn))
				.setEnabled(true);
			
			// On failure the list stays invisible and the loading view keeps showing, with the
			// spinner hidden and its text replaced by the error; the re-enabled buttons let the
			// user try another day.
			if (scheduleList == null) {
				// fail
				Log.e(TAG, errString);
				mFragmentView.findViewById(R.id.loading_layout_progressbar)
					.setVisibility(View.GONE);
				((TextView) mFragmentView.findViewById(R.id.loading_layout_textview))
					.setText(errString);
			} else {
				// success
				showListView();
				mScheduleAdapter.setScheduleList(scheduleList);
			}
		}

	}

}
