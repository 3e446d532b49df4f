/*
 * Shows the weekly timetable as a 7-column grid: one row of weekday headers followed by six rows
 * of class cells. refresh() fills those cells from ClassInfo entries placed by class number and
 * weekday. setDm() must run before the view is built, because grid sizes come from the static
 * display metrics. Tapping a class opens a popup that either schedules a repeating reminder
 * through AlarmReceiver or cancels every stored reminder. Both act through
 * NotifyUtils.AlarmNotifyInfo, keyed by class sequence.
 */
package com.telnovik.curriculum;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.push.logutil.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

public class AllClassFragment extends Fragment {
	private GridView classGridView;
	private ClassDetailAdapter adapter;
	private ArrayList<ClassInfo> dataList;
	private ArrayList<ClassInfo> regionalData;
	private boolean first = true;
	private static DisplayMetrics dm;
	/**
	 * Static, so the application context from the latest newInstance() call is shared by all
	 * instances.
	 */
	private static Context ctx;
	private SelectPicPopupWindow menuWindow;

	public static AllClassFragment newInstance(Context context) {
		AllClassFragment f = new AllClassFragment();
		ctx = context.getApplicationContext();
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.curriculum_allweek, container,
				false);
		UsageStatThread.setUsageStat(ctx, "T_0_26_0", "1", "");
		classGridView = (GridView) view.findViewById(R.id.gridview);
		dataList = new ArrayList<ClassInfo>();
		int i = 0;
		String[] weekday = getResources().getStringArray(R.array.curriculum_day_array);
		for (i = 0; i < weekday.length; i++) {
			ClassInfo initData = new ClassInfo();
			initData.setMsg(weekday[i]);
			dataList.add(initData);
		}
		// Starting at length-1 gives 49 cells in all: with 7 weekdays, 7 headers plus 42 blanks,
		// exactly 7 rows of 7.
		for (i = weekday.length-1; i < 48; i++) {
			ClassInfo initData = new ClassInfo();
			dataList.add(initData);
		}

		float scale = getResources().getDisplayMetrics().density;

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) classGridView
				.getLayoutParams();
		// One unit is a thirteenth of the screen height less 7dp, and each of the 7 columns is 4
		// units wide. For 1920px at density 3: (1920-21)/13 = 146, so the width is 146*28 = 4088.
		int width = (dm.heightPixels - (int) (7 * scale)) / 13 * 4 * 7;
		params.width = width;
		classGridView.setLayoutParams(params);

		int gridHeight = (dm.heightPixels - (int) (7 * scale)) / 13 * 2;

		// Compares a two-unit class row with 70dp. For 480px at density 1.5: (480-10)/13*2 = 72,
		// which is below 105, so labels and cells drop to 12sp.
		if (gridHeight < 14*scale*5) {
			TextView tmp = (TextView) view.findViewById(R.id.one);
			tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tmp = (TextView) view.findViewById(R.id.two);
			tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tmp = (TextView) view.findViewById(R.id.three);
			tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tmp = (TextView) view.findViewById(R.id.four);
			tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tmp = (TextView) view.findViewById(R.id.five);
			tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tmp = (TextView) view.findViewById(R.id.six);
			tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			adapter = new ClassDetailAdapter(getActivity(), dataList, dm, true);
		} else {
			adapter = new ClassDetailAdapter(getActivity(), dataList, dm, false);
		}
		
		classGridView.setAdapter(adapter);
		classGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!dataList.get(position).getTitle().equals("")) {
					// Row 4 holds positions 28 to 34. If the cell above (e.g. 23 for 30) has the
					// same title, that upper entry is used, so both halves act on one class.
					if (position / 7 == 4) {
						int t = position - 7;
						if (dataList.get(position).getTitle().equals(dataList.get(t).getTitle())) {
							position = t;
						}
					}
					final int temp = position;
					Log.i("course info", dataList.get(temp).toString());
					menuWindow = new SelectPicPopupWindow(getActivity(), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							menuWindow.dismiss();
							switch (v.getId()) {
								case R.id.btn_removeall_notify:
									AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
									Set<Integer> keys = NotifyUtils.AlarmNotifyInfo.keySet();
									// Iterating over a copy of the keys lets entries be removed
									// from the map without a ConcurrentModificationException.
									for (Integer i : new ArrayList<Integer>(keys)) {
										PendingIntent in = NotifyUtils.AlarmNotifyInfo.get(i);
										if (in != null) {
											Log.i("alarm manager pendingintent cancel", in.toString());
											am.cancel(in);
											NotifyUtils.AlarmNotifyInfo.remove(i);
										}
									}
									Toast.makeText(ctx, "课表提醒全部移除", Toast.LENGTH_LONG).show();
									break;
								case R.id.btn_add_notify:
									ClassNotifyInfo info = NotifyUtils.getNotifyInfo(dataList.get(temp));
									Log.i("alarm manager", info.toString());
									// A class already in the map is skipped, so adding it twice
									// schedules one alarm and shows no toast.
									if (!NotifyUtils.AlarmNotifyInfo.containsKey(info.getSequence())) {
										Intent in = new Intent(ctx, AlarmReceiver.class);
										Bundle mBundle = new Bundle();
										mBundle.putSerializable("ClassNotifyInfo", info);
										in.putExtra("alarm", mBundle);
										// Using the sequence as request code lets AlarmReceiver
										// fetch this same PendingIntent when it reschedules.
										PendingIntent sender = PendingIntent.getBroadcast(ctx, info.getSequence(), in, 0);
										NotifyUtils.AlarmNotifyInfo.put(info.getSequence(), sender);
										Log.i("alarm manager pendingintent", sender.toString());
										Log.i("alarm time", String.valueOf(NotifyUtils.nextNotifyCareless(info)));
										Calendar calendar = Calendar.getInstance();
										calendar.setTimeInMillis(System.currentTimeMillis());
										// The returned value is used as a delay in seconds from
										// now.
										calendar.add(Calendar.SECOND, NotifyUtils.nextNotifyCareless(info));
										AlarmManager am2 = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
										am2.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
										Toast.makeText(ctx, "课表提醒添加成功 : " + info.getTitle(), Toast.LENGTH_LONG).show();
									}
								break;
								default:
								break;
							}
						}
					});
					menuWindow.showAtLocation(view, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});
		// setData supplies the list; if it has not been called yet, the grid keeps only the weekday header.
		if (regionalData != null)
			refresh(regionalData); 
		return view;
	}
	
	public void setData(ArrayList<ClassInfo> classData) {
		regionalData = classData; 
	}
	
	public static void setDm(DisplayMetrics dm1) {
		dm = dm1;
	}
	
	/**
	 * Needs onCreateView to have run first, since dataList and adapter are created there; before
	 * that, setData only stores the list.
	 */
	public void refresh(ArrayList<ClassInfo> classData) {
		regionalData = classData;
		
		// Cells from index 7 on are reset, so classes gone since the last refresh disappear; the
		// header row stays.
		for (int i = 7; i < dataList.size(); i++)
			dataList.set(i, new ClassInfo());
		for (int i = 0; i < classData.size(); i++) {
			int fullPos = classData.get(i).getClassnum()*7;
			// Class number picks the row and weekday (1-based) the column: class 2 on day 3 lands
			// at 2*7 + 2 = 16. An index past the 49 cells throws IndexOutOfBoundsException, and a
			// later entry for the same cell replaces an earlier one.
			int position = fullPos + classData.get(i).getDay() - 1;
			
			dataList.remove(position);
			dataList.add(position, classData.get(i));
		}
		adapter.notifyDataSetChanged();
	}

}
