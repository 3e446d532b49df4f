/*
 * List screen that shows the search history newest-first under a text header. Tapping an entry
 * replays it through History.goTo and closes the screen. The single menu item clears the history
 * and restarts this screen so the list shows empty.
 */
package com.telnovik.campus.map;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.main.R;

public class HistoryResult extends ListActivity {
  private History history;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    history = new History(this);
    try {
      TextView tv = new TextView(this);
      tv.setText(getString(R.string.rs_history));
      tv.setPadding(10, 10, 10, 10);
      // The header is added before setListAdapter, as older ListView versions require.
      this.getListView().addHeaderView(tv);
      this.setListAdapter(new ArrayAdapter<String>(this, R.layout.driveitem, history.getHistoryInfos()));
    } catch (Exception e) {
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Uses id rather than position because the header-wrapped adapter gives ids that leave out the
    // header: the first history row has id 0, while the header gives -1, for which goTo finds no
    // entry.
    if (id < 0) {
      return;
    }
    history.goTo((int) id);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, 0, 0, R.string.menu_clearhistory);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case 0:
      history.clear();
      // Restarting rebuilds the list from the now-empty history.
      Intent it = new Intent();
      it.setClass(this, HistoryResult.class);
      startActivity(it);
      finish();
      break;
    }
    return true;
  }
}
