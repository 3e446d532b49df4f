/*
 * Shows the six class periods of one weekday as a list whose rows cannot be selected. The weekday
 * comes from the fragment arguments. The timetable rows sit in a static field shared by every page
 * and are set by newInstance or setRefreshData. onCreateView builds six empty period rows and
 * fills them through displaySchedual; refreshList refills an existing view after new data arrives.
 */
package com.telnovik.curriculum;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.ArrayList;

public class EachDayListFragment extends Fragment {

	private static Context ctx;
	/**
	 * Shared by all pages of the pager; the last assignment from newInstance or setRefreshData
	 * wins.
	 */
	private static ArrayList<ClassInfo> curriculum_data = null;
	private ArrayList<list_row> mScheduleList;
	private ClassroomScheduleAdapter listAdapter;
	private String TAG=EachDayListFragment.class.getName();

	/**
	 * Creates the class list fragment for one day of the week.
	 */
	public static EachDayListFragment newInstance(Context context, int day,
			ArrayList<ClassInfo> curriculum_data_input) {
		EachDayListFragment f = new EachDayListFragment();

		// Stuff the day into a bundle as arguments
		ctx = context.getApplicationContext();
		curriculum_data = curriculum_data_input;
		Bundle args = new Bundle();
		args.putInt("day", day);
		f.setArguments(args);

		return f;
	}

	/**
	 * One period row: its time label and the accumulated class text.
	 */
	private class list_row {
		String class_time;
		String class_info;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.curriculum_eachday_list, container,
				false);
		init_shedulist();
		ListView listView = (ListView) v.findViewById(R.id.curriculum_listview);
		listAdapter = new ClassroomScheduleAdapter();
		listAdapter.setScheduleList(getActivity(), mScheduleList);
		listView.setAdapter(listAdapter);
		int dayOfWeek = getArguments().getInt("day");
		displaySchedual(dayOfWeek);
		return v;
	}

	private void init_shedulist() {
		mScheduleList = new ArrayList<list_row>();
		// Six fixed periods. Each label holds the period number and then its start and end times
		// on separate lines.
		for (int i = 0; i < 6; i++) {
			list_row new_row = new list_row();
			switch (i) {
			case 0:
				new_row.class_time = "1\n(8:00\n~\n9:35)";
				break;
			case 1:
				new_row.class_time = "2\n(9:50\n~\n12:15)";
				break;
			case 2:
				new_row.class_time = "3\n(13:30\n~\n15:05)";
				break;
			case 3:
				new_row.class_time = "4\n(15:20\n~\n16:55)";
				break;
			case 4:
				new_row.class_time = "5\n(17:05\n~\n18:40)";
				break;
			case 5:
				new_row.class_time = "6\n(19:20\n~\n21:45)";
				break;
			default:
				break;
			}
			new_row.class_info = "";
			mScheduleList.add(new_row);
		}
	}

	/**
	 * Class numbers 1 to 6 map to rows 0 to 5, and other numbers are skipped. Classes sharing a
	 * period are appended as title, msg and a newline. For example, two day-3 rows with class 2
	 * fill row 1 with "TitleAMsgA\nTitleBMsgB\n". With null data it returns before clearing, so
	 * existing text stays.
	 */
	private void displaySchedual(int DayOfWeek) {
		if (curriculum_data == null) {
			Log.v(TAG, "没有从服务器读到数据");

			return;
		}
		for (int i = 0; i < mScheduleList.size(); i++) {
			// Clearing first keeps a refresh from appending the same classes twice.
			mScheduleList.get(i).class_info = "";
		}

		try {
			for (int i = 0; i < curriculum_data.size(); i++) {
				if (curriculum_data.get(i).getDay() == DayOfWeek) {
					int classnum = curriculum_data.get(i).getClassnum();
					if (classnum<1||classnum>6) {
						Log.v(TAG, "class number <1 or >6 for continue");
						continue;
					}
					mScheduleList.get(classnum-1).class_info = mScheduleList.get(
							classnum-1).class_info
							.concat(curriculum_data.get(i).getTitle());
					mScheduleList.get(classnum-1).class_info = mScheduleList.get(
							classnum-1).class_info
							.concat(curriculum_data.get(i).getMsg());
					mScheduleList.get(classnum-1).class_info = mScheduleList.get(
							classnum-1).class_info.concat("\n");
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
		listAdapter.notifyDataSetChanged();
		return;
	}

	private class ClassroomScheduleAdapter extends BaseAdapter {
		private ArrayList<list_row> mScheduleList = new ArrayList<list_row>();
		private LayoutInflater mInflater;

		public void setScheduleList(Context context,
				ArrayList<list_row> scheduleList) {
			this.mScheduleList = scheduleList;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			notifyDataSetChanged();
		}

		/**
		 * Returning false makes every period row non-selectable.
		 */
		public boolean isEnabled(int position) {
			return false;
		}

		public int getCount() {
			return mScheduleList.size();
		}

		public Object getItem(int position) {
			return mScheduleList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View listItemLayout = null;

			// Reuses a recycled row view when the list supplies one; otherwise it inflates a new
			// row.
			if (convertView != null) {
				listItemLayout = convertView;
			} else {
				listItemLayout = mInflater.inflate(R.layout.curriculum_list_item, null);
			}

			((TextView) listItemLayout
					.findViewById(R.id.curriculum_list_item_classnum))
					.setText("" + mScheduleList.get(position).class_time);
			((TextView) listItemLayout
					.findViewById(R.id.curriculum_list_item_class_info))
					.setText(mScheduleList.get(position).class_info);

			return listItemLayout;
		}
	}

	/**
	 * Needs the view to exist, because listAdapter is only set in onCreateView; the activity
	 * checks getView() before calling.
	 */
	public void refreshList() {
		int dayOfWeek = getArguments().getInt("day");
		displaySchedual(dayOfWeek);
	}

	public static void setRefreshData(ArrayList<ClassInfo> data) {
		curriculum_data = data;
	}

}
