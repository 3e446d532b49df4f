/*
 * Shows the user's registered devices in a pull-to-refresh list fetched from a server by user id,
 * and lets the user open or delete a device. onCreate first checks that a username and password
 * are stored in the "wifi_auth_stub" preferences. Without them it shows a dialog that closes the
 * activity; otherwise it calls fetchData. fetchData hands a URL and task1_cb to RetrieveData, and
 * the callback parses the JSON into the shared list field and builds the adapter over it. A tap
 * asks for a date and then the stored password before start opens TimeCapsuleMapActivity; a long
 * press confirms, removes the row locally and sends the delete request on a new thread.
 */
package com.telnovik.timecapsule;

import com.telnovik.configuration.URLConfigClass;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.push.external2.PullToRefreshBase;
import com.telnovik.push.external2.PullToRefreshListView;
import com.telnovik.push.models.MyDevice;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeCapsuleListActivity extends SherlockActivity {

	/**
	 * Device rows shared by the callback, the adapter built in execute and the long-press removal,
	 * so all three see the same list object.
	 */
	public List<MyDevice> list;
	/**
	 * Selected date as a yymmdd string, written by the date listener through settime and read by
	 * start as the "time" extra.
	 */
	private String time;
	private String TAG = TimeCapsuleListActivity.class.getName();
	private String usernameString;
	private String passwordString;
	private PullToRefreshListView mPullRefreshListView;
	private ListView listView;
	private MyDeviceAdapter myDeviceAdapter;
	/**
	 * Set in onCreate from whether both credentials are stored; it gates the add-device menu item
	 * and the refetch in onResume.
	 */
	private boolean authenticated = false;
	/**
	 * Lets onResume skip the first call, which follows onCreate's own fetchData, so the list is
	 * not loaded twice on launch.
	 */
	private boolean first = true;
	private Context ctx;
	/**
	 * Set when the server cannot be reached, so that the empty result that follows does not also
	 * show the no-device toast; reset in onCreate and onResume.
	 */
	private boolean networkfailure;

	private void settime(String mtime) {
		time = mtime;
	}

	/**
	 * Callback handed to RetrieveData in fetchData; execute builds the adapter from whatever list
	 * holds, so it relies on parseJSON having filled it first.
	 */
	private CallbackOfNetworkOperation task1_cb = new CallbackOfNetworkOperation() {
		// 获取设备列表后解析JSON并存储
		public void parseJSON(String json) {
			list = new ArrayList<MyDevice>();
			list = parseMyDeviceFromJson(json);
			// An empty result shows the no-device toast only when no network failure was flagged,
			// since a failure already shows its own dialog.
			if ((list == null || list.size() == 0) && (networkfailure == false)) {
				Toast toast = Toast.makeText(
						TimeCapsuleListActivity.this,
						getResources().getString(
								R.string.timecapsule_NoDevice),
						Toast.LENGTH_SHORT);
				toast.show();
			}
			return;
		}

		// 用解析得到的设备列表设置适配器
		public void execute() {
			myDeviceAdapter = new MyDeviceAdapter(TimeCapsuleListActivity.this,
					list, listView);
			listView.setAdapter(myDeviceAdapter);
		}

		// 当连接Server失败时执行
		public void onNetworkFailure() {
			// Flag is set before the dialog so a later parseJSON on the failed result stays
			// silent; confirming the dialog closes the activity.
			networkfailure = true;
			final CustomizedAlertDialog dialog = new CustomizedAlertDialog(
					TimeCapsuleListActivity.this);
			dialog.setTitle(getResources().getString(
					R.string.push_connection_error_title));
			dialog.setMessage(getResources().getString(
					R.string.push_connection_error));
			dialog.setPositiveButton(
					getResources().getString(R.string.push_confirm),
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							TimeCapsuleListActivity.this.finish();
						}
					});
			dialog.create_2();
			dialog.show();
		}

		public Bundle getExtra() {
			return null;
		}
	};

	/**
	 * Parses the given json string to get device's info from server and
	 * marks each device's MAC in the preferences.
	 * 
	 * @param jsonStr
	 * @return A list of {@link MyDevice}
	 */
	private List<MyDevice> parseMyDeviceFromJson(String jsonStr) {
		// Expects an object whose "data" member is an array of device objects; Gson maps that
		// array straight onto MyDevice.
		List<MyDevice> mylist = new ArrayList<MyDevice>();
		try {
			JSONObject jo = new JSONObject(jsonStr);
			Log.v(TAG, jsonStr);
			JSONArray ja = jo.getJSONArray("data");
			Gson gson = new GsonBuilder().serializeNulls().create();
			mylist = gson.fromJson(ja.toString(),
					new TypeToken<List<MyDevice>>() {
					}.getType());
			// Each returned device's MAC is stored as a boolean true key in the same preferences
			// file that holds the username and password.
			for (int i = 0; i < mylist.size(); i++) {
				SharedPreferences wifi_auth_sp = getSharedPreferences(
						"wifi_auth_stub", MODE_PRIVATE);
				wifi_auth_sp.edit().putBoolean(mylist.get(i).getMac(), true)
						.commit();
			}
			return mylist;
		} catch (JSONException e) {
			Log.d(TAG, "parseIPEntriesFromJson Error !");
			e.printStackTrace();
			// Malformed JSON or a missing "data" array yields an empty list, which parseJSON
			// reports with the no-device toast.
			return new ArrayList<MyDevice>();
		}
	}

	/**
	 * Called from onCreate and again from onResume, so the request and both listeners are set up
	 * anew on every return to this screen.
	 */
	public void fetchData() {

		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

		// user_id is the stored username; an empty string is sent if none is stored, though
		// onCreate only reaches here when it is not empty.
		String baseurl = "http://"+URLConfigClass.SVR_10+"/telnovik/get_time_machine/?";
		String userid = getSharedPreferences("wifi_auth_stub", MODE_PRIVATE)
				.getString("username", "");
		baseurl += "user_id=" + userid;
		RetrieveData task1 = new RetrieveData(ctx);
		task1.initTopListTask(task1_cb, baseurl);

		listView.setAdapter(myDeviceAdapter);

		// 普通点击,选择日期并验证密码后跳转地图
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View current,
					final int position, long id) {
				// Position 0 is ignored; every other position is looked up in the adapter by the
				// same index.
				if (position == 0) {
					return;
				} else {
					final MyDevice device = (MyDevice) myDeviceAdapter
							.getItem(position);
					if (device != null) {

						DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

							public void onDateSet(DatePicker datePicker,
									int year, int month, int dayOfMonth) {
								Log.e(TAG, "onDateSet");
								String mmonth;
								// Builds a yymmdd date, padding month and day to two digits.
								// DatePicker months start at 0, so year 2014, month 0, day 5 gives
								// "14" + "01" + "05" = "140105".
								if (month + 1 < 10)
									mmonth = "0" + String.valueOf(month + 1);
								else
									mmonth = String.valueOf(month + 1);
								String mday;
								if (dayOfMonth < 10)
									mday = "0" + String.valueOf(dayOfMonth);
								else
									mday = String.valueOf(dayOfMonth);
								String time = String.valueOf(year % 100)
										+ mmonth + mday;
								// Stored in the field rather than passed along because start reads
								// it later, after the password dialog is confirmed.
								settime(time);
								LayoutInflater factory = LayoutInflater
										.from(ctx);
								final View textEntryView = factory.inflate(
										R.layout.dialog2, null);
								Log.e(TAG, "111111111111");
								new AlertDialog.Builder(ctx)
										.setTitle(
												getResources()
														.getString(
																R.string.timecapsule_authentication))
										.setView(textEntryView)
										.setPositiveButton(
												getResources()
														.getString(
																R.string.optin_confirm),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {

														TextView view = (TextView) textEntryView
																.findViewById(R.id.name);
														EditText etUserName = (EditText) textEntryView
																.findViewById(R.id.name_edit);
														String userName = etUserName
																.getText()
																.toString()
																.trim();
														Log.e(TAG, "userName="
																+ userName);
														SharedPreferences wifi_auth_sp = getSharedPreferences(
																"wifi_auth_stub",
																MODE_PRIVATE);
														// The typed text is checked, ignoring case and
														// surrounding spaces, against the stored "password"
														// value; empty input is always rejected.
														if ((userName == null)
																|| userName
																		.equals("")
																|| (!userName
																		.equalsIgnoreCase(wifi_auth_sp
																				.getString(
																						"password",
																						"")))) {
															Toast.makeText(
																	ctx,
																	getResources()
																			.getString(
																					R.string.timecapsule_WrongPassword),
																	Toast.LENGTH_SHORT)
																	.show();
															dialog.dismiss();
														} else {

															// Only a matching password reaches start, which
															// needs both time and the device's MAC.
															start(device);
															dialog.dismiss();
														}
													}
												})
										.setNegativeButton(
												getResources()
														.getString(
																R.string.optin_cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
													}
												}).create().show();
								Log.e(TAG, "22222222222");
							}
						};
						// Opens the picker on today's date.
						Calendar calendar = Calendar.getInstance(Locale.CHINA);
						MyDatePickerDialog dialog = new MyDatePickerDialog(ctx,
								dateListener, calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
						dialog.setTitle(getResources().getString(
								R.string.timecapsule_SelectDate));
						dialog.show();
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					final View current, final int position, long id) {
				if (position == 0) {
					return true;
				} else {
					final MyDevice device = (MyDevice) myDeviceAdapter
							.getItem(position);
					if (device != null) {
						// The row is removed from list at position minus one, for example a long
						// press at position 3 removes list index 2.
						final int delposition = position - 1;
						final CustomizedAlertDialog dialog = new CustomizedAlertDialog(
								ctx);
						dialog.setTitle(getResources().getString(
								R.string.timecapsule_DeleteComfirm));
						dialog.setMessage(getResources().getString(
								R.string.timecapsule_DeleteHint));
						dialog.setPositiveButton(
								getResources().getString(R.string.push_confirm),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										// The delete request runs on its own thread because
										// deletedevice does blocking network I/O; the local row is
										// removed at once without waiting for the server's reply.
										new Thread() {
											public void run() {
												deletedevice(device);
											}
										}.start();
										list.remove(delposition);
										myDeviceAdapter.notifyDataSetChanged();
									}
								});
						dialog.setNegativeButton(
								getResources().getString(R.string.push_cancel),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						dialog.create_2();
						dialog.show();
					}
				}
				// Returning true marks the long press as handled, including at position 0.
				return true;
			}

		});

	}

	/**
	 * Passes the yymmdd date and the device MAC as "time" and "mac" extras to
	 * TimeCapsuleMapActivity.
	 */
	public void start(MyDevice device) {
		Intent mIntent = new Intent(ctx, TimeCapsuleMapActivity.class);
		mIntent.putExtra("time", time);
		mIntent.putExtra("mac", device.getMac());
		ctx.startActivity(mIntent);
	}

	/**
	 * Sends a GET to the delete endpoint with the device MAC and stored user id, with 8000 ms
	 * connect and read timeouts. The response is not read and an IOException is dropped; the
	 * finally block shuts the client's connection manager down in every case.
	 */
	public void deletedevice(MyDevice device) {
		if (device != null) {
			String mac = device.getMac();
			String userid = getSharedPreferences("wifi_auth_stub", MODE_PRIVATE)
					.getString("username", "");
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
			HttpConnectionParams.setSoTimeout(httpParameters, 8000); // 超时设置
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			String murl = new String();
			murl = "http://"+URLConfigClass.SVR_10+"/telnovik/del_time_machine/?mac="
					+ mac + "&user_id=" + userid;
			HttpGet getRequst = new HttpGet(murl);
			try {
				httpClient.execute(getRequst);
			} catch (IOException e) {

			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.capsule_my_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.capsule_add_device:
			// Without stored credentials the add item does nothing but is still reported as
			// handled.
			if (authenticated == true) {
				Intent mIntent = new Intent(this, TimeCapsuleAddActivity.class);
				startActivity(mIntent);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "now in timecapsulelistActivity");
		// The theme is set before super.onCreate and setContentView so the inflated views use it.
		if (DeviceDetection.IS_DEVICE_SAMSUNG)
			this.setTheme(R.style.GreenThemeSamsung);
		else
			this.setTheme(R.style.GreenTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capsule_my_device);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_timecapsule_small);
			actionBar.setTitle(getResources().getString(R.string.timecapsule));
		}

		ctx = this;
		// 初始化定义
		list = new ArrayList<MyDevice>();

		Log.v(TAG, "111111111");
		// An info dialog is shown on every creation, before the credential check, so it can appear
		// alongside the missing-credentials dialog.
		final CustomizedAlertDialog infoDialog = new CustomizedAlertDialog(this);
		String msgtoshow1 = "1、该功能能将当前在线的设备加入到《清华无线网保护计划》中（点击右上角）;\n2、添加后，可在地图中查看该设备某一天的连网位置轨迹;\n3、和上网账号实名绑定，添加、查询过程安全";
		infoDialog.setMessage(msgtoshow1);
		infoDialog.setTitle("功能说明");
		infoDialog.setPositiveButton(
				getResources().getString(R.string.push_confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						infoDialog.dismiss();
					}
				});
		infoDialog.create_2();
		infoDialog.show();

		Log.v(TAG, "2222222221");
		// 查看是否已经通过了认证
		SharedPreferences wifi_auth_sp = getSharedPreferences("wifi_auth_stub",
				Context.MODE_PRIVATE);
		Log.v(TAG, wifi_auth_sp.getString("username", ""));
		// Both stored values must be non-empty; otherwise the list view is never looked up and
		// fetchData is not called, and confirming the dialog ends the activity.
		if (wifi_auth_sp.getString("username", "").equalsIgnoreCase("")
				|| wifi_auth_sp.getString("password", "").equalsIgnoreCase("")) {
			authenticated = false;
			final CustomizedAlertDialog dialog = new CustomizedAlertDialog(this);
			String msgtoshow = "尚未通过Wi-Fi认证存储完整的登录信息，请先进行Wi-Fi认证以确认身份";
			dialog.setMessage(msgtoshow);
			dialog.setTitle("认证信息缺失");
			dialog.setPositiveButton(
					getResources().getString(R.string.push_confirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
			dialog.create_2();
			dialog.show();
		} else {
			authenticated = true;
			Log.v(TAG, "33333333333331");
			ctx = this;
			networkfailure = false;
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.message_listview);
			mPullRefreshListView.setShowIndicator(false);
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
			// listView must be assigned before fetchData, which sets its adapter and listeners.
			listView = mPullRefreshListView.getRefreshableView();
			Log.v(TAG, "44444444444");

			fetchData();
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume() called");
		networkfailure = false;
		super.onResume();
		// Refetches on every resume after the first, for example when returning from
		// TimeCapsuleAddActivity, but only when credentials exist.
		if ((authenticated == true) && (first != true)) {
			fetchData();
		} else {
			first = false;
		}
	}

}
