/*
 * Collects input for place, nearby, bus-stop, route and bus-line searches, builds a request Bundle
 * and hands it to a SearchHandler. Its ResultProcessor then opens a result screen, re-runs the
 * search once a point is resolved, or shows a toast. The fields type and stype pick both the form
 * that showform builds and the keys that search sends. The launch Bundle gotbd is shared state:
 * setPoint stores chosen names and x/y in it, and onStop saves stype there. Location comes from an
 * NGNLocation that is created on demand and released in onPause.
 */
package com.telnovik.campus.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.campus.common.GPSFix;
import com.telnovik.campus.common.NGNLocation;
import com.telnovik.main.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchForm extends Activity {
	private RelativeLayout toplocal;
	private Button backBt;
	private TextView text_title;
	/**
	 * Type 0 is place search (stype 0 keyword, 1 around a center, 2 bus stop). Type 1 is route
	 * search (stype 0 and 1 start/end, 2 bus line).
	 */
	protected int type;
	protected int stype;
	private LinearLayout inputbar;
	protected TextView tv1, tv2;
	protected EditText et1, et2;
	/**
	 * Extras the activity was started with. setPoint and onStop also write to it, so it carries
	 * chosen points and the current stype across searches and restarts.
	 */
	private Bundle gotbd;
	private RadioGroup switchbar;
	protected Setting setting;
	protected History history;

	private NGNLocation location = null;
	private Location place = null;

	/**
	 * Request of the latest search. processResult reads it to see which endpoints already had
	 * coordinates, and stores the raw response in it under rs for the selection dialog.
	 */
	private Bundle bdsearch;

	/**
	 * Reset to true on every resume, so only the first fix after resuming shows the got-location
	 * toast.
	 */
	private boolean firstGotLocation;

	protected void onStop() {
		super.onStop();
		// Writing the bundle back into the Intent's extras lets a later onCreate with this Intent
		// reopen the form in the last-used mode.
		gotbd.putInt("stype", stype);/* 保存状态 */
		getIntent().putExtras(gotbd);
	}

	protected void onPostResume() {
		super.onPostResume();
		// A launcher can set autoSearch to run the query as soon as the form is shown. The check
		// runs on every resume, not just the first.
		if (gotbd.getBoolean("autoSearch", false))
			search();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchform);

		text_title = (TextView) findViewById(R.id.textsearch);
		toplocal = (RelativeLayout) findViewById(R.id.topsearch);
		backBt = new Button(this);
		backBt.setText("返回");
		backBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		RelativeLayout.LayoutParams pBack = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		pBack.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		pBack.setMargins(10, 10, 0, 0);
		pBack.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		toplocal.addView(backBt, pBack); /* 设置按键位置 */
		text_title.setBackgroundColor(Color.WHITE);
		text_title.setText("路径搜索");
		
		setting = new Setting(this);
		history = new History(this);

		switchbar = (RadioGroup) findViewById(R.id.switchbar);
		inputbar = (LinearLayout) findViewById(R.id.inputbar);

		Button searchbt = (Button) findViewById(R.id.searchbutton);
		Button cancelbt = (Button) findViewById(R.id.cancelbutton);

		searchbt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});

		cancelbt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// With no extras, both mode numbers default to 0, the plain keyword search.
		Bundle bd = getIntent().getExtras();
		gotbd = (bd != null) ? bd : new Bundle();
		if (bd == null) {
			type = 0;
			stype = 0;
		} else {
			type = bd.getInt("type", 0);
			stype = bd.getInt("stype", 0);
			// A passed city is written and committed through setting.e. search later reads city
			// from setting.s, with a literal default.
			if (bd.containsKey("city")) {
				setting.e.putString("city", bd.getString("city"));
				setting.e.commit();
			}
		}
		// The label/field pairs are created once and re-added by every showform call, so typed
		// text survives a mode switch unless a preset overwrites it.
		tv1 = new TextView(this);
		tv2 = new TextView(this);
		et1 = new EditText(this);
		et2 = new EditText(this);
		et1.setSingleLine(true);
		et1.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		et2.setSingleLine(true);
		et2.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		showform(stype);
	}

	/**
	 * Uses the checked radio button's id as the new stype. showform builds a form only for ids 0,
	 * 1 and 2.
	 */
	private OnClickListener switchclick = new OnClickListener() {
		public void onClick(View v) {
			showform(switchbar.getCheckedRadioButtonId());
		}
	};

	/**
	 * Clears inputbar and rebuilds it for the given mode, then stores that mode in this.stype. An
	 * unmatched type/stype pair leaves the bar empty but still stores the stype. Prefills come
	 * from gotbd.
	 */
	private void showform(int stype) {
		inputbar.removeAllViews();
		switch (type) {
		case (0):
			switch (stype) {
			case (0):
				tv2.setText(R.string.input_point);
				inputbar.addView(tv2);
				inputbar.addView(et2);

				break;
			case (1):
				tv1.setText(R.string.input_center);
				tv2.setText(R.string.input_point);
				// With no preset center, the field gets the my-location label, and that also
				// starts location updates.
				if (gotbd.containsKey("center")) {
					et1.setText(gotbd.getString("center"));
				} else {
					useMyLocation(0);
				}
				if (gotbd.containsKey("keyword")) {
					et2.setText(gotbd.getString("keyword"));
				}
				inputbar.addView(tv1);
				inputbar.addView(et1);
				// 从地图选点或my location
				LinearLayout ll1 = new LinearLayout(this);
				Button b1 = new Button(this);
				b1.setText(R.string.input_choosefrommap);
				b1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						getPointFromMap(0);
					}
				});
				ll1.addView(b1);
				b1 = new Button(this);
				b1.setText(R.string.input_mylocation);
				b1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						useMyLocation(0);
					}
				});
				ll1.addView(b1);
				inputbar.addView(ll1);
				inputbar.addView(tv2);
				inputbar.addView(et2);
				LinearLayout ll2 = new LinearLayout(this);
				OnClickListener oc = new OnClickListener() {
					public void onClick(View v) {
						et2.setText(((Button) v).getText());
					}
				};
				inputbar.addView(ll2);
				break;
			case (2):
				// 公交
				tv2.setText(R.string.input_busstop);
				if (gotbd.containsKey("busStop")) {
					et2.setText(gotbd.getString("busStop"));
				}
				inputbar.addView(tv2);
				inputbar.addView(et2);
				break;
			}
			break;
		case (1):
			switch (stype) {
			// Bus and walking routes share one form: the start field with map and my-location
			// buttons, then the end field with its own pair.
			case (0):
				// 公交
			case (1):
				// 步行
				tv1.setText(R.string.input_start);
				tv2.setText(R.string.input_end);
				if (gotbd.containsKey("start")) {
					et1.setText(gotbd.getString("start"));
				} else
					useMyLocation(1);
				if (gotbd.containsKey("end")) {
					et2.setText(gotbd.getString("end"));
				}
				inputbar.addView(tv1);
				inputbar.addView(et1);

				// 从地图选点或my location
				LinearLayout ll1 = new LinearLayout(this);
				Button b1 = new Button(this);
				b1.setText(R.string.input_choosefrommap);
				b1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Selectors 1 and 2 tell getPointFromMap and useMyLocation which field,
						// and which gotbd keys, the chosen point fills.
						getPointFromMap(1);
					}
				});
				ll1.addView(b1);
				b1 = new Button(this);
				b1.setText(R.string.input_mylocation);
				b1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						useMyLocation(1);
					}
				});
				ll1.addView(b1);
				inputbar.addView(ll1);

				inputbar.addView(tv2);
				inputbar.addView(et2);

				LinearLayout ll2 = new LinearLayout(this);
				b1 = new Button(this);
				b1.setText(R.string.input_choosefrommap);
				b1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						getPointFromMap(2);
					}
				});
				ll2.addView(b1);
				b1 = new Button(this);
				b1.setText(R.string.input_mylocation);
				b1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						useMyLocation(2);
					}
				});
				ll2.addView(b1);
				inputbar.addView(ll2);
				break;
			case (2):
				// 公交
				tv2.setText(R.string.input_busline);
				if (gotbd.containsKey("busName")) {
					et2.setText(gotbd.getString("busName"));
				}
				inputbar.addView(tv2);
				inputbar.addView(et2);
				break;
			}
			break;
		}
		this.stype = stype;
	}

	/**
	 * Called from SearchHandler's Handler with rsCode. 104000 is success with rsData, 104001 and
	 * 104003 are network failures, and 104002 is an error reported by the server.
	 */
	protected ResultProcessor rp = new ResultProcessor() {
		public void processResult(Bundle rsBundle) {
			switch (rsBundle.getInt("rsCode")) {
			case UrlGet.RC_SUCCESS:
				// Only a count of zero or less counts as no result. If rsData doesn't parse or
				// lacks count, err stays false and handling goes on.
				boolean err = false;
				try {
					JSONObject rs = new JSONObject(rsBundle.getString("rsData"));
					int count = rs.getInt("count");
					err = (count <= 0) ? true : false;
				} catch (Exception e) {
				}
				if (err) {
					tip();
					break;
				}

				// 转入结果界面
				Intent it = new Intent();
				// bd is the same Bundle as bdsearch, so the response stored under rs is what the
				// chooser's click handler parses again.
				Bundle bd = bdsearch;
				bd.putString("rs", rsBundle.getString("rsData"));
				switch (type) {
				case (0):
					break;
				case (1):
					switch (stype) {
					case (0):
						// 公交
					case (1):
						// 步行
						if (bdsearch.containsKey("x1")
								&& bdsearch.containsKey("x2")) {
							if (stype == 0) {
								// 公交
								it.setClass(SearchForm.this, CampusNavActivity.class);
							} else {
								// 步行
								it.setClass(SearchForm.this, DriveResult.class);
								bd.putBoolean("hideRealtime", true);
							}
							it.putExtras(bd);
							// Only completed route searches are recorded, and this form closes
							// once the result screen starts.
							history.recordHistory(bd);
							startActivity(it);
							finish();
						} else {
							try {
								JSONObject rs = new JSONObject(rsBundle
										.getString("rsData"));
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SearchForm.this);
								String items[] = new String[rs
										.getJSONArray("poilist").length()];
								JSONArray ja = rs.getJSONArray("poilist");
								// More than one candidate opens a chooser, and a single one is
								// taken directly. In both cases setPoint stores the choice and
								// search runs again. The field text then equals the chosen name,
								// so search copies that endpoint's x/y from gotbd. Example: start
								// "Library" without x1 is queried as a keyword; picking "Main
								// Library" sets x1, and the next round resolves the end or gets
								// the route.
								if (ja.length() > 1) {
									for (int i = 0; i < ja.length(); i++) {
										JSONObject p = ja.getJSONObject(i);
										items[i] = p.getString("name");
									}

									builder.setItems(items,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int item) {
													try {
														JSONObject rs = new JSONObject(
																bdsearch
																		.getString("rs"));
														JSONObject p = rs
																.getJSONArray(
																		"poilist")
																.getJSONObject(
																		item);
														// Fills the first missing endpoint, start before
														// end, which is the same order search used to choose
														// the keyword.
														if (!bdsearch
																.containsKey("x1")) {
															setPoint(p, 1);
														} else if (!bdsearch
																.containsKey("x2")) {
															setPoint(p, 2);
														}
														search();
													} catch (Exception e) {
													}
												}
											});
									if (!bdsearch.containsKey("x1")) {
										builder.setTitle(R.string.input_start);
									} else if (!bdsearch.containsKey("x2")) {
										builder.setTitle(R.string.input_end);
									}
									AlertDialog alert = builder.create();
									alert.show();
								} else {
									if (!bdsearch.containsKey("x1")) {
										setPoint(ja.getJSONObject(0), 1);
									} else if (!bdsearch.containsKey("x2")) {
										setPoint(ja.getJSONObject(0), 2);
									}
									search();
								}
							} catch (Exception e) {
							}
						}
						break;
					case (2):
						// 公交线路结果
						it.setClass(SearchForm.this, CampusNavActivity.class);
						it.putExtras(bd);
						history.recordHistory(bd);
						startActivity(it);
						finish();
						break;
					}
					break;
				}
				break;
			case UrlGet.RC_PARSEEXCEPTION:
			case UrlGet.RC_NETERROR:
				// 网络错误
				Toast.makeText(SearchForm.this, R.string.rc_neterror,
						Toast.LENGTH_LONG).show();
				break;
			case UrlGet.RC_CONTAINERROR:
				// 服务器错误
				tip();
				break;
			}
		}

		private void tip() {
			String tip = "";
			switch (type) {
			case (0):
				tip = "没有搜索到相关地点信息";
				break;
			case (1):
				switch (stype) {
				case (0):
					tip = "没有搜索到公交";
					break;
				case (1):
					tip = "没有搜索到步行路线的信息";
					break;
				case (2):
					tip = "没有搜索到公交线路的信息";
					break;
				}
				break;
			}
			Toast.makeText(SearchForm.this, tip, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Field initializers run in textual order, so rp is already built when it is passed here.
	 * Declaring this above rp would pass null.
	 */
	private SearchHandler shandler = new SearchHandler(this, rp);

	protected void onPause() {
		super.onPause();
		// Stops location updates while paused. onResume recreates them only if a field still shows
		// the my-location label.
		if (location != null && location.ok) {
			location.release();
		}
		location = null;
	}

	protected void onResume() {
		super.onResume();
		firstGotLocation=true;
		if (et1.getText().toString().equalsIgnoreCase(
				getString(R.string.input_mylocation))
				|| et2.getText().toString().equalsIgnoreCase(
						getString(R.string.input_mylocation))) {
			useMyLocation(-1);
		}
	}

	/**
	 * Creates the NGNLocation lazily, once until onPause clears it. It then writes the my-location
	 * label into a field: 0 or 1 the first field, 2 the second, -1 none. search treats that label
	 * as the marker to replace with the current fix.
	 */
	protected void useMyLocation(int i) {
		if (location == null) {
			location = new NGNLocation(this, 8000,
					0,
					new MyLocationListener(this));
			if (!location.ok) {
				Toast.makeText(this, "无法获得位置信息", Toast.LENGTH_LONG).show();
			} 
		}
		switch (i) {
		case -1:
			break;
		case 0:
		case 1:
			et1.setText(R.string.input_mylocation);
			break;
		case 2:
			et2.setText(R.string.input_mylocation);
			break;
		}
	}
	/**
	 * Only shows the once-per-resume toast. checkLocation reads the fix itself from
	 * location.lastpos.
	 */
	private class MyLocationListener implements LocationListener {
		public MyLocationListener(SearchForm s){
		}
		public void onLocationChanged(Location location) {
			if (firstGotLocation){
				Toast.makeText(SearchForm.this, R.string.gotlocation, Toast.LENGTH_LONG).show();
				firstGotLocation=false;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Accepts the last fix, if there is one, when it is at most one minute old, or whenever
	 * lastsrc is not 1. Example: a 90 s old fix fails with lastsrc 1 and passes
	 * with lastsrc 2. It sets place, which getGPSx and getGPSy read afterwards.
	 */
	private boolean checkLocation() {
		boolean ok = false;
		if (location == null  ) {
			useMyLocation(-1);
		}
		if (location.ok) {
			place = location.lastpos;
			long t1 = place != null ? place.getTime() : 0;
			long t2 = new Date().getTime();
			if (place != null && (t1 >= t2 - 1 * 60 * 1000
					||  location.lastsrc!=1)) {
				ok = true;
			} else {
				Toast.makeText(this, R.string.waitforlocation, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.mylocation_err,
					Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

	/**
	 * Opens the map in pick mode (type -1) with the selector as stype. onActivityResult reads
	 * stype, x and y back from the map's result.
	 */
	protected void getPointFromMap(int i) {
		Intent it = new Intent();
		it.setClass(SearchForm.this, CampusNavActivity.class);
		Bundle bd = new Bundle();
		bd.putInt("type", -1);// 从地图点选点
		bd.putInt("stype", i);
		it.putExtras(bd);
		startActivityForResult(it, 0);
	}

	/**
	 * Builds a fresh request and puts it in this.bdsearch at once, replacing the one processResult
	 * reads. An early return while the location isn't ready leaves it replaced but sends nothing.
	 */
	private void search() {
		String et1v = et1.getText().toString();
		String et2v = et2.getText().toString();
		Bundle bdsearch = new Bundle();
		this.bdsearch = bdsearch;
		bdsearch.putInt("type", type);
		bdsearch.putInt("stype", stype);
		try {
			switch (type) {
			case (0):
				switch (stype) {
				case (0):
					// Keyword searches ask for page 1 with 8 results, and the city falls back to
					// the literal default when none was saved.
					bdsearch.putInt("page", 1);
					bdsearch.putInt("number", 8);
					bdsearch.putString("city", setting.s.getString("city",
							"北京"));
					bdsearch.putString("keyword", et2v);
					break;
				case (1):
					bdsearch.putInt("page", 1);
					bdsearch.putInt("number", 8);
					bdsearch.putString("city", setting.s.getString("city",
							"北京"));
					bdsearch.putString("center", et1v);
					bdsearch.putString("keyword", et2v);
					// Stored center coordinates are reused only while the field still shows the
					// name they belong to, so editing the text drops them.
					if (gotbd.containsKey("center")
							&& gotbd.containsKey("centerx")
							&& gotbd.getString("center").equalsIgnoreCase(et1v)) {
						bdsearch.putString("centerx", gotbd
								.getString("centerx"));
						bdsearch
								.putString("centery", gotbd.getString("centery"));
					}
					// The my-location label overrides any stored coordinates with the current fix.
					if (et1v.equalsIgnoreCase(getString(R.string.input_mylocation))){
						if (!checkLocation())
							return;
						bdsearch.putString("centerx", getGPSx());
						bdsearch.putString("centery", getGPSy());
					}
					break;
				case (2):
					bdsearch.putString("city", setting.s.getString("city",
							"北京"));
					bdsearch.putString("busStop", et2v);
					break;
				}
				break;
			case (1):
				switch (stype) {
				case (0):
				case (1):
					bdsearch.putString("city", setting.s.getString("city",
							"北京"));
					bdsearch.putString("start", et1v);
					bdsearch.putString("end", et2v);
					if (gotbd.containsKey("start") && gotbd.containsKey("x1")
							&& gotbd.getString("start").equalsIgnoreCase(et1v)) {
						bdsearch.putString("x1", gotbd.getString("x1"));
						bdsearch.putString("y1", gotbd.getString("y1"));
					}
					if (gotbd.containsKey("end") && gotbd.containsKey("x2")
							&& gotbd.getString("end").equalsIgnoreCase(et2v)) {
						bdsearch.putString("x2", gotbd.getString("x2"));
						bdsearch.putString("y2", gotbd.getString("y2"));
					}
					if (et1v.equalsIgnoreCase(getString(R.string.input_mylocation))){
						if (!checkLocation()) {
							return;
						}
						bdsearch.putString("x1", getGPSx());
						bdsearch.putString("y1", getGPSy());
					}
					if (et2v.equalsIgnoreCase(getString(R.string.input_mylocation))) {
						if (!checkLocation())
							return;
						bdsearch.putString("x2", getGPSx());
						bdsearch.putString("y2", getGPSy());
					}
					// If either endpoint still lacks coordinates, the request becomes a type 0
					// keyword search for the start if it is missing, otherwise for the end. Only
					// the request's type and stype change, not this.type and this.stype, so
					// processResult still handles the reply as a route step.
					if (!(bdsearch.containsKey("x1") && bdsearch
							.containsKey("x2"))) {
						bdsearch.putInt("type", 0);
						bdsearch.putInt("stype", 0);
						bdsearch.putInt("page", 1);
						bdsearch.putInt("number", 8);
						if (!bdsearch.containsKey("x1")) {
							bdsearch.putString("keyword", et1v);
						} else if (!bdsearch.containsKey("x2")) {
							bdsearch.putString("keyword", et2v);
						}
					}
					break;
				case (2):
					bdsearch.putString("city", setting.s.getString("city",
							"北京"));
					bdsearch.putString("busName", et2v);
					break;
				}
				break;
			}
			// Any exception while building or sending ends the search without a message.
			shandler.search(bdsearch);
		} catch (Exception e) {
		}
	}

	/**
	 * Passes place's longitude, then latitude, to GPSFix.getLat and returns the result as text. It
	 * needs place set by a successful checkLocation.
	 */
	private String getGPSy() {
		return String.valueOf(GPSFix.getLat(place.getLongitude(), place
				.getLatitude()));
	}

	private String getGPSx() {
		return String.valueOf(GPSFix.getLng(place.getLongitude(), place
				.getLatitude()));
	}

	/**
	 * Request code 0 is a map pick. The point gets the custom-point label as its name and goes to
	 * setPoint with the stype the map returned.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				Bundle bd = data.getExtras();
				try {
					JSONObject jo = new JSONObject();
					jo.put("name", getString(R.string.input_custom));
					jo.put("x", bd.getString("x"));
					jo.put("y", bd.getString("y"));
					setPoint(jo, bd.getInt("stype"));
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	/**
	 * Selector 0 fills the center, 1 the start and 2 the end. Each shows the name in its field and
	 * stores name, x and y in gotbd, which search copies while the text is unchanged. A failed
	 * JSON lookup leaves the later keys unset, possibly after the field text has changed.
	 */
	private void setPoint(JSONObject p, int startorend) {
		switch (startorend) {
		case (0):
			try {
				et1.setText(p.getString("name"));
				gotbd.putString("center", p.getString("name"));
				gotbd.putString("centerx", p.getString("x"));
				gotbd.putString("centery", p.getString("y"));
			} catch (Exception e) {
			}
			break;
		case (1):
			try {
				et1.setText(p.getString("name"));
				gotbd.putString("start", p.getString("name"));
				gotbd.putString("x1", p.getString("x"));
				gotbd.putString("y1", p.getString("y"));
			} catch (Exception e) {
			}
			break;
		case (2):
			try {
				et2.setText(p.getString("name"));
				gotbd.putString("end", p.getString("name"));
				gotbd.putString("x2", p.getString("x"));
				gotbd.putString("y2", p.getString("y"));
			} catch (Exception e) {
			}
			break;
		}
	}

	/**
	 * Item ids 0 and 1 match the search and cancel buttons.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.search);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.cancel);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			search();
			break;
		case 1:
			finish();
			break;
		case 2:
			Intent it = new Intent();
			it.setClass(SearchForm.this, HistoryResult.class);
			startActivity(it);
			finish();
			break;
		}
		return true;
	}
}
