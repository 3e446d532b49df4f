/*
 * Shows the details of one place, using a JSON result passed in the "res" extra. If that extra is
 * absent, it requests the result by "poiid" through SearchHandler. On success rpGetData starts a
 * fresh copy of this activity carrying the result and finishes itself. buildContent lists a header
 * row for the place and one row per service, plus a footer of four buttons that start the map,
 * nearby-search and route screens. The shared fields tie the steps together: res holds the parsed
 * result, bd holds the incoming extras, sbd holds the outgoing bundle, and currentId carries the
 * long-pressed row from onCreateContextMenu to onContextItemSelected.
 */
package com.telnovik.campus.college;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovik.campus.common.Common;
import com.telnovik.campus.common.IconItem;
import com.telnovik.campus.common.IconListAdapter;
import com.telnovik.campus.common.ResultProcessor;
import com.telnovik.campus.common.SearchHandler;
import com.telnovik.campus.common.UrlGet;
import com.telnovik.campus.map.CampusNavActivity;
import com.telnovik.campus.map.DriveSearchForm;
import com.telnovik.campus.map.LocalSearch;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPoiDetail extends ListActivity {
	//屏幕大小
	private DisplayMetrics dm;
	//按钮图标
	private MyImageButton showmapBt, searchBt, startBt, endBt; 
	//结果数据
	private JSONObject res;
	//选中的listItem
	private int currentId;
	//标题
	private TextView text_title;
	//sbd为传递到其他界面所用Bundle实例，bd为传入的Bundle
	private Bundle sbd, bd;

	/**
	 * A null bundle means no result arrived. The activity finishes only if res was never loaded,
	 * so a detail screen already on show stays open.
	 */
	private ResultProcessor rpGetData = new ResultProcessor() {
		@Override
		public void processResult(Bundle rsBundle) {
			if (rsBundle == null) {
				if (res == null) // 尚无有效结果，直接退出
					finish();
				return;
			}
			// Every error code shows a toast but finishes only when nothing is loaded yet. Codes
			// not listed here are ignored.
			switch (rsBundle.getInt("rsCode")) {
			// 网络或服务端错误
			case UrlGet.RC_PARSEEXCEPTION:
			case UrlGet.RC_CONTAINERROR:
			case UrlGet.RC_NETERROR:
				Toast.makeText(ViewPoiDetail.this, R.string.rc_neterror,
						Toast.LENGTH_LONG).show();
				if (res == null)
					finish();
				break;
			// 获取详情的结果
			case UrlGet.RC_SUCCESS:
				try {
					JSONObject js = new JSONObject(rsBundle
							.getString("rsData"));
					// Status 0 is success. The raw rsData goes into sbd, which search already
					// filled with poiid and type, under "res". The new instance therefore takes
					// the buildContent path in onCreate, and finishing this one leaves only the
					// filled screen.
					switch (js.getInt("status")) {
					case 0:
						sbd.putString("res", rsBundle.getString("rsData"));
						Intent it = new Intent();
						it.setClass(ViewPoiDetail.this, ViewPoiDetail.class);
						it.putExtras(sbd);
						it.putExtra("frommap", bd.getBoolean("frommap", false));
						startActivity(it);
						finish();
						break;
					default:
						Toast.makeText(ViewPoiDetail.this, "\u5f02\u5e38\u9519\u8bef",
								Toast.LENGTH_LONG).show();
						if (res == null)
							finish();
						break;
					}
				} catch (Exception e) {
					// A result that fails to parse is handled like a failed request.
					if (res == null)
						finish();
				}
				break;
			}
		}
	};

	/**
	 * ListItem点击事件处理
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// Ids 10000 to 19999 are service rows, offset the same way as in buildContent. For
			// example, id 10002 opens services[2], and ids from 20000 up go to gotoAct after the
			// offset is removed.
			switch ((int) id) {
			case 1:
				showOnMap();
				break;
			case 3:
				searchAround();
				break;
			case 4:
				setEnd();
				break;
			case 5:
				setStart();
				break;
			default:
				if (id >= 10000 && id < 20000) {
					JSONObject srv = res.getJSONArray("services").getJSONObject(
							(int) id - 10000);
					// Adds poiid to the service object inside res itself. ViewService.getIntent
					// can then copy it into a URL parameter, and it stays in res for later clicks.
					srv.put("poiid", bd.getInt("poiid"));
					startActivity(ViewService.getIntent(srv));
				} else if (id >= 20000) {
					gotoAct(id - 20000);
				}
			}
		} catch (Exception e) {
			// Any JSON failure, such as a null res or an index past the services array, is only
			// printed.
			e.printStackTrace();
		}
	}

	/**
	 * 跳转到展示相关活动界面，还没实现呢
	 * 
	 * @param i
	 * @throws JSONException
	 */
	private void gotoAct(long i) throws JSONException {

	}

	/**
	 * 显示到地图上
	 */
	protected void showOnMap() {
		try {
			Intent it = new Intent();
			// The one-item result built here (count 1, items holding res.item) looks like a search
			// result, so the map screen can show just this place. fromDetail marks where it came
			// from. This method uses the sbd field, while the next three use locals.
			sbd = new Bundle();
			sbd.putInt("stype", 0);
			sbd.putInt("type", 2);
			sbd.putBoolean("fromDetail", true);
			// 构建JSONObject
			JSONObject rs = new JSONObject();
			rs.put("count", 1);
			JSONArray items = new JSONArray();
			items.put(res.getJSONObject("item"));
			rs.put("items", items);
			sbd.putString("rs", rs.toString());
			// 跳转到相应的地图界面
			it.setClass(ViewPoiDetail.this, CampusNavActivity.class);
			it.putExtras(sbd);
			startActivity(it);
		} catch (Exception e) {
		}
	}

	/**
	 * 将当前地点作为搜索中心点
	 */
	private void searchAround() {
		Intent it = new Intent();
		Bundle sbd = new Bundle();
		sbd.putInt("type", 0);
		sbd.putInt("stype", 1);
		try {
			// If the item lacks a key, the try stops there and the partly filled bundle is still
			// sent. For example, a missing "y" sends center and centerx but no centery.
			sbd.putString("center", res.getJSONObject("item").getString("name"));
			sbd.putString("centerx", Double.toString(res.getJSONObject("item")
					.getDouble("x")));
			sbd.putString("centery", Double.toString(res.getJSONObject("item")
					.getDouble("y")));
		} catch (Exception e) {
		}
		it.setClass(this, LocalSearch.class);
		it.putExtras(sbd);
		startActivity(it);
	}

	/**
	 * 结束点设置
	 */
	private void setEnd() {
		Intent it = new Intent();
		Bundle sbd = new Bundle();
		sbd.putInt("type", 1);
		sbd.putInt("stype", 1);
		try {
			// The end point uses the keys end/x2/y2, while setStart uses start/x1/y1. Both send
			// type 1 and stype 1 to the same form.
			sbd.putString("end", res.getJSONObject("item").getString("name"));
			sbd.putString("x2", Double.toString(res.getJSONObject("item")
					.getDouble("x")));
			sbd.putString("y2", Double.toString(res.getJSONObject("item")
					.getDouble("y")));
		} catch (Exception e) {
		}
		it.setClass(this, DriveSearchForm.class);
		it.putExtras(sbd);
		startActivity(it);
	}

	/**
	 * 起始点设置
	 */
	private void setStart() {
		Intent it = new Intent();
		Bundle sbd = new Bundle();
		sbd.putInt("type", 1);
		sbd.putInt("stype", 1);
		try {
			sbd.putString("start", res.getJSONObject("item").getString("name"));
			sbd.putString("x1", Double.toString(res.getJSONObject("item")
					.getDouble("x")));
			sbd.putString("y1", Double.toString(res.getJSONObject("item")
					.getDouble("y")));
		} catch (Exception e) {
		}
		it.setClass(this, DriveSearchForm.class);
		it.putExtras(sbd);
		startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpoidetail);
		// 获得传入的bundle，可能为null或不存在指定key值
		bd = getIntent().getExtras();
		if (bd != null && bd.containsKey("res"))
			buildContent();
		else if (bd != null)
			search(bd.getInt("poiid"));
		else
			finish();
	}

	/**
	 * 显示结果
	 */
	private void buildContent() {
		// 设置标题
		text_title = (TextView) findViewById(R.id.textpoi);
		text_title.setText("\u5730\u70b9\u8be6\u60c5");
		List<IconItem> l = new ArrayList<IconItem>();
		// 列表总结果展示区域
		LinearLayout layout = null;
		try {
			// A count of 0 finishes the activity before any row is built.
			res = new JSONObject(bd.getString("res"));
			// 检测结果数目是否为0
			if (res.getInt("count") == 0) {
				finish();
				return;
			}
			JSONObject p = res.getJSONObject("item");
			// 列表头
			l.add(new IconItem(0, p.getString("name"), LocalSearch.getIcon(0,
					p.getInt("tid"), 0), "", 1));
			if (res.has("services") && res.getJSONArray("services").length() > 0) {

				for (int i = 0; i < res.getJSONArray("services").length(); i++) {
					JSONObject srv = res.getJSONArray("services").getJSONObject(
							i);
					String intro = "";
					// A subtitle is shown only when intro differs from the name, ignoring case.
					// For example, name "Library" with intro "library" gives an empty subtitle.
					if (!srv.getString("name").equalsIgnoreCase(
							srv.getJSONObject("data").optString("intro")))
						intro = srv.getJSONObject("data").optString("intro");
					// Row ids start at 10000, so a row's id minus 10000 is its index in the
					// services array.
					l.add(new IconItem(i + 10000, srv.getString("name"),
							LocalSearch.getIcon(1, srv.getInt("tid"), 0),
							intro, 0));
				}

			}
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Each button is half the screen wide; on a 720 px screen each is 360 px. Map and
			// search sit on the top row, and start and end sit on the bottom row.
			int width = (int)(dm.widthPixels/2.0);
			RelativeLayout buttonsLayout = new RelativeLayout(this);
			//按钮显示区域
			layout = new LinearLayout(this); 
			layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			showmapBt = new MyImageButton(this,R.drawable.showonmap,R.string.rs_showonmap);
			searchBt = new MyImageButton(this,R.drawable.search,R.string.rs_aroundsearch);
			startBt = new MyImageButton(this,R.drawable.getline,R.string.rs_from);
			endBt = new MyImageButton(this,R.drawable.getline,R.string.rs_to);
			//排列之
			RelativeLayout.LayoutParams pShowmap = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pShowmap.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			pShowmap.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			RelativeLayout.LayoutParams pSearch = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pSearch.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			pSearch.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			RelativeLayout.LayoutParams pStart = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pStart.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			pStart.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			RelativeLayout.LayoutParams pEnd = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
			pEnd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			pEnd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			//设置监听器
			showmapBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOnMap();
				}
			});
			searchBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchAround();
				}
			});
			startBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setStart();
				}
			});
			endBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setEnd();
				}
			});
			//添加按钮
			buttonsLayout.addView(showmapBt,pShowmap);
			buttonsLayout.addView(searchBt,pSearch);
			buttonsLayout.addView(startBt,pStart);
			buttonsLayout.addView(endBt,pEnd);
			// The button block is a fixed 200 px tall and as wide as the screen.
			LinearLayout.LayoutParams pButtons = new LinearLayout.LayoutParams(
					dm.widthPixels, 200);
			pButtons.gravity = Gravity.CENTER;
			layout.addView(buttonsLayout,pButtons);
			// The footer is added before setListAdapter, since older Android versions require
			// footers to be added before the adapter is set.
			getListView().addFooterView(layout);
			// 简介
			TextView intro = new TextView(this);
			intro.setPadding(10, 10, 10, 10);
			intro.setText(p.getString("intro"));
		} catch (Exception e) {
		}
		// Setting the adapter outside the try means any rows added before an exception are still
		// shown.
		setListAdapter(new IconListAdapter(getLayoutInflater(), l));
		registerForContextMenu(getListView());
	}

	/**
	 * 长按事件监听
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// For a service row, currentId becomes the index into services and the menu item gets id
		// 0. The header row, id 0, swaps currentId for the place's poiid and gets menu item 1.
		// Other rows get no menu.
		currentId = (int) info.id;
		if (currentId >= 10000 && currentId < 20000) {
			currentId -= 10000;
			menu.add(0, 0, 0, "\u6dfb\u52a0\u6536\u85cf");
		} else if (currentId == 0) {
			currentId = bd.getInt("poiid");
			menu.add(0, 1, 0, "\u6dfb\u52a0\u6536\u85cf");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// Before saving a favourite, each case copies tid into "type" on the object inside
			// res. Case 0 passes the service to addFav with 1, and case 1 passes the place item
			// with 0.
			switch (item.getItemId()) {
			case 0:
				if (Common
						.addFav(
								1,
								res
										.getJSONArray("services")
										.getJSONObject(currentId)
										.put(
												"type",
												(res
														.getJSONArray(
																"services")
														.getJSONObject(
																currentId))
														.getInt("tid"))))
					Toast.makeText(this, "\u6dfb\u52a0\u6536\u85cf\u6210\u529f", Toast.LENGTH_LONG).show();
				break;
			case 1:
				if (Common.addFav(0, res.getJSONObject("item").put("type",
						res.getJSONObject("item").getInt("tid"))))
					Toast.makeText(this, "\u6dfb\u52a0\u6536\u85cf\u6210\u529f", Toast.LENGTH_LONG).show();
				break;
			}
		} catch (Exception e) {
		}
		// Every selection is reported as handled, whether or not the save succeeded.
		return true;
	}

	/**
	 * 向服务端发起请求
	 * 
	 * @param poiid
	 */
	private void search(int poiid) {
		// The sbd field is kept so that rpGetData can add "res" to it and forward poiid and type.
		sbd = new Bundle();
		sbd.putInt("poiid", poiid);
		// 请求类型：获取地点详情
		sbd.putInt("type", 103015);
		SearchHandler sh = new SearchHandler(this, rpGetData);
		sh.pContent = getString(R.string.getting_content);
		sh.search(sbd);
	}

}
