/*
 * Shows a fixed settings menu of five icon rows and opens a settings screen for the tapped row. An
 * options-menu item closes the screen.
 */
package com.telnovik.campus;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.telnovik.campus.common.IconItem;
import com.telnovik.campus.common.IconListAdapter;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.List;

public class AllSettings extends ListActivity {
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    List<IconItem> lis = new ArrayList<IconItem>();
    lis.add(new IconItem(0, "基本设置", R.drawable.setting, "", 1));
    lis.add(new IconItem(1, "实时导游 设置", R.drawable.realtime, "", 1));
    lis.add(new IconItem(2, "好友位置 设置", R.drawable.mylocation, "", 1));
    lis.add(new IconItem(3, "图片／音频分享 设置", R.drawable.camera, "", 1));
    lis.add(new IconItem(4, "电子地图 设置", R.drawable.map, "", 1));
    setListAdapter(new IconListAdapter(this.getLayoutInflater(), lis));
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Intent it = new Intent();
    // The switch uses the row id reported by IconListAdapter, not the position. Id 0 opens this
    // package's SettingForm, and id 4 opens the map package's SettingForm.
    switch ((int) id) {
      case 0:
        it.setClass(this, SettingForm.class);
        break;
      case 2:
        it.putExtra("ftype", 1);
        break;
      case 3:
        it.putExtra("ftype", 0);
        break;
      case 4:
        it.setClass(this, com.telnovik.campus.map.SettingForm.class);
        break;
    }
    if (it.getComponent() != null) {
      startActivity(it);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item id 0 is the one onOptionsItemSelected treats as close.
    menu.add(0, 0, 0, R.string.ok);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 0:
        // Any other item id falls through to the default handling.
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
