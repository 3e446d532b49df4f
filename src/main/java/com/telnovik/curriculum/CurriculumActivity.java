/*
 * Shows a weekly class timetable either as a pager of single days or as one whole-week view. On
 * create it loads rows from the local SQLite table "curriculum". If that table is new or empty, it
 * fetches JSON from the course server instead, and the reply arrives as a Handler message. The
 * handler parses the reply into the shared curriculum_data list, rewrites the table, and then
 * refreshes or builds whichever view isEachDay selects. The weekday spinner in EachDayFragment and
 * the ViewPager keep each other in step: picking a spinner item turns the pager, and turning a
 * page moves the spinner.
 */
package com.telnovik.curriculum;

import com.telnovik.configuration.URLConfigClass;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.IMcampus.DatabaseHelper;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.utils.FetchData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Date whose weekday is preselected in the day spinner; set to the current time in onCreate.
	 */
	private Calendar showedDate;
	private String TAG = CurriculumActivity.class.getName();
	private String curriculum_base_url = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/get_course/";
	/**
	 * Message code passed to FetchData and matched against msg.what in the handler.
	 */
	private int GET_CURRICUM_INFO = 1;
	/**
	 * The single list of timetable rows. The same instance is handed to the list pages, and
	 * read_data and json2data clear and refill it in place, so holders of the reference see the
	 * new rows.
	 */
	private ArrayList<ClassInfo> curriculum_data = new ArrayList<ClassInfo>();
	private Handler mHandler;
	private com.telnovik.IMcampus.FragAdapter adapter;
	private ViewPager vp;
	private List<Fragment> fragments;
	private EachDayFragment fragment1;
	private FrameLayout tabFrameLayout;
	private FrameLayout allWeekFrameLayout;
	private AllClassFragment fragment2;
	/**
	 * True while the day view is shown. It decides which containers dismiss_loading_view reveals,
	 * which menu item is visible and which branch the handler takes.
	 */
	private boolean isEachDay = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is chosen before setContentView so the layout inflates with it.
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		setContentView(R.layout.curriculum_main);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.curriculum));
			actionBar.setIcon(R.drawable.icon_curriculum_small);
		}
		showedDate = Calendar.getInstance();
		// A no-argument Handler binds to the Looper of the thread that creates it, here the main
		// thread, so handleMessage can touch views.
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The reply may arrive after the activity has started finishing; in that case no
				// view is touched.
				if (isFinishing())
					return;
				dismiss_loading_view();
				if (msg.what == GET_CURRICUM_INFO) {
					Bundle bundle = msg.getData();
					String result = bundle.getString("result");
					String state = bundle.getString("state");
					// A failed fetch returns with the data unchanged; the loading view was already
					// dismissed above.
					if (state.equals("failed"))
						return;
					Log.v(TAG, result);
					try {
						// Expects a reply of the form {"data": [ ... ]}.
						JSONArray classDataArray = (JSONArray) (new JSONObject(
								result).get("data"));
						json2data(classDataArray);
						// The rows are persisted before the views refresh, so the next launch can
						// build from the table without a fetch.
						write_data();
						if (isEachDay) {
							// A non-null fragments list means the pager was already built. The
							// list reference is pushed into the shared static field, and only
							// pages that currently have a view are redrawn; other pages read the
							// field when their view is next created.
							if (fragments != null) {
								EachDayListFragment.setRefreshData(curriculum_data);
								for (int i = 0; i < fragments.size(); i++) {
									EachDayListFragment fragment = (EachDayListFragment) fragments
											.get(i);
									if (fragment.getView() != null)
										fragment.refreshList();
								}
							} else {
								initialEachDay();
							}
							// The whole-week fragment is refreshed too if it exists, so switching
							// to it later shows current data.
							if (fragment2 != null)
								fragment2.refresh(curriculum_data);
						} else {
							if (fragment2 != null) {
								fragment2.refresh(curriculum_data);
							} else {
								initialAllWeek();
							}
						}
						dismiss_loading_view();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
			}

		};
		tabFrameLayout = (FrameLayout) findViewById(R.id.tabFragment);
		allWeekFrameLayout = (FrameLayout) findViewById(R.id.allWeekFragment);
		vp = (ViewPager) findViewById(R.id.viewPager);
		// read_data returns 0 when the table was just created or holds no rows, which triggers a
		// network fetch; 1 means cached rows are loaded and the day view can be built at once.
		if (read_data() == 0) {
			refresh();
		}else {
			dismiss_loading_view();
			initialEachDay();
		}
	}

	/**
	 * Passes AllClassFragment the screen height left below the top of the day-view container. For
	 * example, a 1920-pixel-high display with the container top at y = 210 gives 1710.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Display ds = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		int[] pos = new int[2];
		tabFrameLayout.getLocationOnScreen(pos);
		ds.getMetrics(dm);
		dm.heightPixels =dm.heightPixels- pos[1];

		AllClassFragment.setDm(dm);
	}

	/**
	 * On the first call it adds the spinner fragment; later calls only show it. Either way it
	 * builds seven new list pages for days 1 to 7 and a new adapter. Pager index p shows day p+1,
	 * which lines up with the spinner index from getDateNum.
	 */
	private void initialEachDay() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (fragment1 == null) {
			fragment1 = EachDayFragment.newInstance(this, getDateNum(showedDate));
			fragment1.setOnItemClickListener(this);
			transaction.add(R.id.tabFragment, fragment1);
		} else {
			transaction.show(fragment1);
		}

		transaction.commit();
		fragments = new ArrayList<Fragment>();
		for (int i = 1; i < 8; i++) {
			fragments.add(EachDayListFragment.newInstance(this, i,
					curriculum_data));
		}
		adapter = new com.telnovik.IMcampus.FragAdapter(getSupportFragmentManager(), fragments);
		vp.setAdapter(adapter);
		// Keeps up to four pages on each side alive; from the middle page (index 3) all seven
		// pages stay in memory.
		vp.setOffscreenPageLimit(4);
		vp.setOnPageChangeListener(new MyVPageChangeListener());
	}

	/**
	 * Adds the whole-week fragment once, or shows it if it already exists, and then hands it the
	 * current row list.
	 */
	private void initialAllWeek() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (fragment2 == null) {
			fragment2 = AllClassFragment.newInstance(this);
			transaction.add(R.id.allWeekFragment, fragment2);

		} else {
			transaction.show(fragment2);
		}
		transaction.commit();
		fragment2.setData(curriculum_data);

	}

	/**
	 * Flips between the two views whichever menu item was chosen. onPrepareOptionsMenu hides the
	 * item for the current mode, so only the other mode can be picked.
	 */
	private void showFragment() {
		if (!isEachDay) {
			if (fragment1 == null) {
				initialEachDay();
			}
			tabFrameLayout.setVisibility(View.VISIBLE);
			vp.setVisibility(View.VISIBLE);
			allWeekFrameLayout.setVisibility(View.GONE);
			isEachDay = true;
		} else {
			if (fragment2 == null) {
				initialAllWeek();
			}
			tabFrameLayout.setVisibility(View.GONE);
			vp.setVisibility(View.GONE);
			allWeekFrameLayout.setVisibility(View.VISIBLE);
			isEachDay = false;
		}
	}

	/**
	 * Moves the spinner to match the page the user swipes to.
	 */
	private class MyVPageChangeListener implements ViewPager.OnPageChangeListener {
		// 当滑动状态改变时调用
		public void onPageScrollStateChanged(int state) {
		}

		// 当当前页面被滑动时调用
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// 当一个新的页面被选中时调用，同步日期选择框
		public void onPageSelected(int position) {
			// The spinner changes only when the position differs. That keeps spinner and pager
			// from re-selecting each other in a loop through onItemSelected.
			fragment1.setCurrentItem(position);
			Log.v(TAG, "page selected" + position);
		}
	}

	/**
	 * Maps the weekday to a Monday-first index from 0 to 6. For example, Wednesday gives 2 and
	 * Sunday gives 6.
	 */
	private int getDateNum(Calendar date) {
		int result = 0;
		switch (date.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			result = 0;
			break;
		case Calendar.TUESDAY:
			result = 1;
			break;
		case Calendar.WEDNESDAY:
			result = 2;
			break;
		case Calendar.THURSDAY:
			result = 3;
			break;
		case Calendar.FRIDAY:
			result = 4;
			break;
		case Calendar.SATURDAY:
			result = 5;
			break;
		case Calendar.SUNDAY:
			result = 6;
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}

	/**
	 * Reads title, class, day, location and msg from each object, and uses the array index as the
	 * sequence. Rows collect in a separate list and are copied into curriculum_data only after
	 * every element parses, so an exception on, say, element 3 leaves the earlier rows unchanged.
	 */
	private void json2data(JSONArray array) {
		int i = 0;
		if (array == null) {
			curriculum_data = null;
		}
		ArrayList<ClassInfo> parsed = new ArrayList<ClassInfo>();
		try {
			for (; i < array.length(); i++) {
				ClassInfo row = new ClassInfo();
				row.setTitle(((JSONObject) array.get(i)).getString("title"));
				row.setClassnum(((JSONObject) array.get(i)).getInt("class"));
				row.setDay(((JSONObject) array.get(i)).getInt("day"));
				row.setLocation(((JSONObject) array.get(i)).getString("location"));
				row.setMsg(((JSONObject) array.get(i)).getString("msg"));
				row.setSequece(i);
				parsed.add(row);
			}
			curriculum_data.clear();
			curriculum_data.addAll(parsed);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.curriculum_eachday:
			showFragment();
			// Makes onPrepareOptionsMenu run again so the visible toggle item swaps.
			invalidateOptionsMenu();
			break;
		case R.id.curriculum_allweek:
			showFragment();
			invalidateOptionsMenu();
			break;
		case R.id.curriculum_menu_refresh:
			refresh();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.curriculum_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Only the item that switches to the other mode is shown.
		if (isEachDay) {
			menu.findItem(R.id.curriculum_allweek).setVisible(true);
			menu.findItem(R.id.curriculum_eachday).setVisible(false);
		} else {
			menu.findItem(R.id.curriculum_allweek).setVisible(false);
			menu.findItem(R.id.curriculum_eachday).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the saved username and password, defaulting to empty strings, and starts the fetch.
	 * Both values go through Uri.encode, so characters such as & or = do not break the query
	 * string.
	 */
	private void refresh() {
		show_loading_view();
		SharedPreferences mSharedPreferences = getSharedPreferences("wifi_auth_stub",
				MODE_PRIVATE);
		String usernameString = mSharedPreferences.getString(
				"username", "");
		String passwordString = mSharedPreferences.getString(
				"password", "");
		if (usernameString.equals("") || passwordString.equals("")) {
			Toast.makeText(this, getString(R.string.no_user),
					Toast.LENGTH_SHORT).show();
		}
		String urlString = curriculum_base_url + "?usr=" + Uri.encode(usernameString)
				+ "&pwd=" + Uri.encode(passwordString);
		String failureMessage = getString(R.string.get_info_fail);
		Log.v(TAG, "curriculum url is " + curriculum_base_url);
		// The handler above reads "result" and "state" strings from the message this fetch
		// delivers.
		new FetchData(this, urlString, mHandler, GET_CURRICUM_INFO,
				failureMessage).start();
	}

	/**
	 * Hides every content container while the loading view is up.
	 */
	private void show_loading_view() {
		findViewById(R.id.curriculum_loading_view).setVisibility(View.VISIBLE);
		vp.setVisibility(View.GONE);
		tabFrameLayout.setVisibility(View.GONE);
		allWeekFrameLayout.setVisibility(View.GONE);
	}

	/**
	 * Reveals only the containers of the current mode; the other mode's container stays hidden.
	 */
	private void dismiss_loading_view() {
		findViewById(R.id.curriculum_loading_view).setVisibility(View.GONE);
		if (isEachDay) {
			tabFrameLayout.setVisibility(View.VISIBLE);
			vp.setVisibility(View.VISIBLE);
		} else {
			allWeekFrameLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads cached rows sorted by day and then class number. It returns 1 when rows were loaded,
	 * and 0 when the table had to be created or was empty.
	 */
	private int read_data() {
		int result = 0;
		DatabaseHelper dbHelper = new DatabaseHelper(this, "curriculum");
		String sqlString = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// tabIsExist opens its own helper on the same "curriculum" database.
		if (!tabIsExist("curriculum")) {
			sqlString = "create table curriculum (sequence integer primary key, title text not null,"
					+ "day integer not null,class_num integer not null,location text not null,"
					+ "msg text not null);";
			db.execSQL(sqlString);
			db.close();
			dbHelper.close();
			return result;
		}
		sqlString = "select * from curriculum order by day,class_num";
		Cursor cursor = db.rawQuery(sqlString, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();
			dbHelper.close();
			return result;
		}
		// The list is cleared only once rows are known to exist, so an empty table leaves the
		// current rows in place.
		this.curriculum_data.clear();
		while (cursor.moveToNext()) {
			ClassInfo row = new ClassInfo();
			row.setSequece(cursor.getInt(cursor.getColumnIndex("sequence")));
			row.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			row.setDay(cursor.getInt(cursor.getColumnIndex("day")));
			row.setClassnum(cursor.getInt(cursor.getColumnIndex("class_num")));
			row.setLocation(cursor.getString(cursor.getColumnIndex("location")));
			row.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
			this.curriculum_data.add(row);
		}
		cursor.close();
		db.close();
		dbHelper.close();
		result = 1;
		return result;
	}

	/**
	 * Replaces the whole table: it deletes every row, then inserts one row per item. Sequence is
	 * the primary key, and json2data gives each row a distinct array index.
	 */
	private void write_data() {
		DatabaseHelper dbHelper = new DatabaseHelper(this, "curriculum");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		db.execSQL("delete from curriculum");
		for (int i = 0; i < curriculum_data.size(); i++) {
			// One ContentValues object is reused, so it is cleared before each row.
			values.clear();
			values.put("sequence", curriculum_data.get(i).getSequece());
			values.put("title", curriculum_data.get(i).getTitle());
			values.put("day", curriculum_data.get(i).getDay());
			values.put("class_num", curriculum_data.get(i).getClassnum());
			values.put("location", curriculum_data.get(i).getLocation());
			values.put("msg", curriculum_data.get(i).getMsg());
			db.insert("curriculum", null, values);
		}
		db.close();
		dbHelper.close();
	}

	/**
	 * Looks the name up in sqlite_master after trimming it. A null name returns true without
	 * opening the database.
	 */
	public boolean tabIsExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return true;
		}
		DatabaseHelper dbHelper = new DatabaseHelper(this, "curriculum");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select DISTINCT tbl_name from sqlite_master");
		sql.append(" where tbl_name = ? ");
		Cursor cursor = db.rawQuery(sql.toString(), new String[] { tabName.trim() });
		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		db.close();
		dbHelper.close();
		return result;
	}

	/**
	 * Spinner position equals pager page index, so the pager follows the picked weekday.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		vp.setCurrentItem(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
