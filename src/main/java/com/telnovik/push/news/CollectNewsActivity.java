/*
 * Screen listing News rows saved in the local database, newest MyID first, loaded ten at a time.
 * Each pull-up gesture appends the next page, and the first empty page sets showAll, which stops
 * further loading. Tapping a row opens NewsDetailActivity with its fields. A long press asks
 * before deleting that row from both the database and the list. The options menu can delete every
 * saved row. The database helper is borrowed lazily and released in onDestroy.
 */
package com.telnovik.push.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.external.PullToRefreshBase;
import com.telnovik.push.external.PullToRefreshListView;
import com.telnovik.push.models.News;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CollectNewsActivity extends SherlockActivity {


  public List<News> list;
  private Context ctx;
  private ListView listView;

  private NewsAdapter newsAdapter;

  private PullToRefreshListView mPullRefreshListView;
  /**
   * Page size used as the query LIMIT.
   */
  private static int oneFetchNum = 10;
  /**
   * Query OFFSET for the next page. It is reset to list.size() after each fetch, and a single-row
   * delete does not change it until the next fetch.
   */
  private int dNewsNum = 0;
  /**
   * Becomes true the first time a page comes back empty. After that, pull-up only shows the "no
   * more" label.
   */
  private boolean showAll = false;

  private DatabaseHelper databaseHelper;
  /**
   * Stays null if getting the DAO throws in onCreate.
   */
  private Dao<News, String> newsDao = null;

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate and setContentView, or it does not apply to the
    // inflated views.
    if (DeviceDetection.IS_DEVICE_SAMSUNG) {
      setTheme(R.style.GreenThemeSamsung);
    } else {
      setTheme(R.style.GreenTheme);
    }

    super.onCreate(savedInstanceState);

    setContentView(R.layout.push_news_fragment);

    ActionBar ctitle = getSupportActionBar();
    if (ctitle != null) {
      ctitle.setDisplayHomeAsUpEnabled(true);
      ctitle.setDisplayShowTitleEnabled(true);
      ctitle.setIcon(R.drawable.icon_news);
      ctitle.setTitle(this.getResources().getString(R.string.push_my_news));
    }

    ctx = this;

    mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.message_listview);
    mPullRefreshListView.setShowIndicator(false);
    // Only pull-up gestures fire, so each one loads an older page instead of reloading.
    mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

    listView = mPullRefreshListView.getRefreshableView();

    // The adapter gets this same list object, so later changes reach the view after
    // notifyDataSetChanged.
    list = new ArrayList<>();

    newsAdapter = new NewsAdapter(this.ctx, list, listView);
    listView.setAdapter(newsAdapter);

    try {
      newsDao = getHelper().getNewsDao();
    } catch (SQLException e) {
      e.printStackTrace();
    }

    // Loads the first page of ten rows right away, at offset 0.
    fetchData();

    mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {


      @Override
      public void onPullDownToRefresh() {
      }

      @Override
      public void onPullUpToRefresh() {
        // Fetches on the UI thread. If the new page is empty, showAll becomes true here, and the
        // next pull shows "no more".
        if (showAll == false) {
          fetchData();
          mPullRefreshListView.setLastUpdatedLabel("当前已加载" + list.size() + "条");
          newsAdapter.notifyDataSetChanged();
        } else {
          mPullRefreshListView.setLastUpdatedLabel("没有更多~~");
        }

        // Must run in every branch, or the refresh indicator stays visible.
        mPullRefreshListView.onRefreshComplete();
      }

    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View view, int position,
                              long itemID) {
        // Position 0 does not map to a news item. Item rows start at 1, and the long-press handler
        // below maps them to list index position - 1.
        if (position == 0) {
          return;
        }
        News tNews = (News) newsAdapter.getItem(position);


        if (tNews != null) {
          Intent intent = new Intent(ctx, NewsDetailActivity.class);
          intent.putExtra("NEWS_ID", tNews.getMyID());
          intent.putExtra("NEWS_TITLE", tNews.gettitle());
          intent.putExtra("NEWS_DATE", tNews.getdate());
          intent.putExtra("NEWS_AUTHOR", tNews.getauthor());
          intent.putExtra("NEWS_CONTENT", tNews.getcontent());
          intent.putExtra("NEWS_URI", tNews.geturl());
          // The extras pass the whole row, so the detail screen can show it without a database
          // read.
          intent.putExtra("NEWS_FROM", "NewsMainActivity");
          intent.putExtra("NEWS_ABSTRACT", tNews.getnewsabstract());
          startActivity(intent);
        }


      }
    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                                     long arg3) {
        if (position == 0) {
          return true;
        }

        final News delNews = (News) newsAdapter.getItem(position);

        if (delNews != null) {
          // Converts the list-view position to a list index. For example, tapping position 3
          // removes list element 2.
          final int delposition = position - 1;
          final CustomizedAlertDialog dialog = new CustomizedAlertDialog(ctx);

          dialog.setTitle(CollectNewsActivity.this.getResources().getString(
              R.string.push_delete_item_query));

          dialog.setMessage(CollectNewsActivity.this.getResources().getString(
              R.string.push_delete_item_query));

          dialog.setPositiveButton(CollectNewsActivity.this.getResources()
              .getString(R.string.push_confirm), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              dialog.dismiss();
              deleteNewsFromDB(delNews);
              // Removing from the in-memory list as well keeps the screen in step with the deleted
              // row without a new query.
              list.remove(delposition);
              newsAdapter.notifyDataSetChanged();
            }
          });

          dialog.setNegativeButton(CollectNewsActivity.this.getResources()
              .getString(R.string.push_cancel), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });

          dialog.create_2();
          dialog.show();
        }

        return true;
      }
    });

  }

  /**
   * Appends the next page, then moves the offset to the new list size. For example, with 25 rows
   * the first call loads 10 and sets the offset to 10, the second loads 10 more (offset 20), the
   * third loads 5 (offset 25), and the fourth returns nothing and sets showAll.
   */
  public void fetchData() {
    list.addAll(getMessageFromDB());
    dNewsNum = list.size();
  }

  /**
   * Builds a QueryBuilder by hand from the helper's connection source and the News table info. It
   * sorts by MyID descending with LIMIT oneFetchNum and OFFSET dNewsNum. On SQLException the error
   * is printed and an empty list is returned.
   */
  private List<News> getMessageFromDB() {
    List<News> mList = new ArrayList<>();
    try {
      ConnectionSource connectionSource = getHelper().getConnectionSource();
      TableInfo<News, String> tableInfo = new TableInfo<>(
          connectionSource, (BaseDaoImpl<News, String>) newsDao, News.class);
      QueryBuilder<News, String> qBuilder = new QueryBuilder<>(
          connectionSource.getDatabaseType(), tableInfo, newsDao);
      PreparedQuery<News> pQuery = qBuilder.limit((long) oneFetchNum)
          .offset((long) dNewsNum).orderBy("MyID", false).prepare();
      mList.addAll(newsDao.query(pQuery));

      // An empty page, including one caused by a failed query, marks the end of the data.
      if (mList.size() == 0) {
        showAll = true;
      }

    } catch (SQLException e) {
      e.printStackTrace();
    }
    return mList;
  }

  private void deleteNewsFromDB(News news) {
    try {
      // Gets the DAO again if onCreate failed to get it.
      if (newsDao == null) {
        newsDao = getHelper().getNewsDao();
      }
      newsDao.delete(news);
    } catch (SQLException e) {
      e.printStackTrace();
    }

  }

  /**
   * Reads every News row and deletes each one with its own delete call.
   */
  private void deleteAllNewsFromDB() {
    try {
      List<News> mList = newsDao.queryForAll();
      for (int i = 0; i < mList.size(); i++) {
        newsDao.delete(mList.get(i));
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

  }

  /**
   * Lazily borrows the shared ORMLite helper. It must be paired with the release in onDestroy.
   */
  private DatabaseHelper getHelper() {
    if (databaseHelper == null) {
      databaseHelper = OpenHelperManager.getHelper(this,
          DatabaseHelper.class);
    }
    return databaseHelper;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases the helper only if it was borrowed, then clears the field so it is not released
    // twice.
    if (databaseHelper != null) {
      OpenHelperManager.releaseHelper();
      databaseHelper = null;
    }
  }

  //用于响应menu的消息
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;

    // Up navigation closes the screen. The delete-all item confirms before acting. Any other item
    // goes to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;

      case R.id.deleteallcollection:
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(getResources().getString(R.string.push_delete_query_title))
            .setMessage(getResources().getString(R.string.push_delete_query))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.push_confirm),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    deleteAllNewsFromDB();
                  }
                }
            ).setNegativeButton(R.string.push_cancel, null);

        AlertDialog alert = builder.create();
        alert.show();
        break;

      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }
    return ret;
  }

  /**
   * Fills the action bar from push_collectionmenu, which supplies the delete-all item handled
   * above.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.push_collectionmenu, menu);
    return true;
  }

}
