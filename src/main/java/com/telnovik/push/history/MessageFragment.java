/*
 * Lists stored push messages of one category in a pull-up ListView. The category is chosen by the
 * SITE_ID argument, used as an index into the push_history_type array. fetchData queries the
 * ORMLite Message table, binds the rows through a MessageAdapter and installs the click and
 * long-click handlers. A click opens the item in MessageDetail2Activity for the news category, or
 * in MessageDetailActivity otherwise, passing its fields as NOTIFICATION_* extras. A long click
 * asks for confirmation, then deletes the row from the database and from the list. The database
 * helper is obtained lazily and released in onDestroy.
 */
package com.telnovik.push.history;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.external2.PullToRefreshBase;
import com.telnovik.push.external2.PullToRefreshListView;
import com.telnovik.push.models.Message;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageFragment extends SherlockFragment {
	private int site_id;
	private String[] newstypeE = { "toutiao", "xiaoqing", "renwu", "zhaosheng",
			"xiaoyuan", "lingdao", "shifan", "shehui", "zonghe", "meiti",
			"jiaoxue", "guoji", "xiaoyou", "zijing", "gaojiao", "xinxi" };
	/**
	 * newstypeC holds the news type names from push_news_type, which serve as type values in the
	 * news query. defaultmsgtype holds the category tags from push_history_type, indexed by
	 * site_id.
	 */
	private String[] newstypeC,defaultmsgtype;
	/**
	 * These are static, so the last fragment that ran fetchData owns them. The click and delete
	 * handlers use per-fragment copies captured in fetchData instead.
	 */
	public static MessageAdapter messageAdapter;
	private ListView listView;
	private HashMap<String, MessageAdapter> adapterHash;
	/**
	 * Maps each category tag to the list fetched for it; fetchData overwrites the entry on every
	 * run.
	 */
	private HashMap<String, List<Message>> listHash;
	/**
	 * Reassigned by every fetchData call from any fragment, like messageAdapter.
	 */
	public static List<Message> list;
	private PullToRefreshListView mPullRefreshListView;
	private DatabaseHelper databaseHelper = null;
	private HashMap<String, View> tabHash;




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.push_history_fragment, container,
				false);
		newstypeC = getResources().getStringArray(R.array.push_news_type);
		defaultmsgtype = getResources().getStringArray(R.array.push_history_type);

		// getInt yields 0 when SITE_ID is missing. The value must be a valid index into both
		// defaultmsgtype and newstypeC, since fetchData indexes both with it.
		site_id = getArguments().getInt("SITE_ID");
		tabHash = new HashMap<String, View>();
		adapterHash = new HashMap<String, MessageAdapter>();
		listHash = new HashMap<String, List<Message>>();
		newstypeC = getResources().getStringArray(R.array.push_news_type);
		adapterHash = new HashMap<String, MessageAdapter>();

		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.message_listview);
		mPullRefreshListView.setShowIndicator(false);
		// Only pulling up triggers a refresh, and the pull indicator is hidden.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		// The inner ListView receives the adapter and listeners directly.
		listView = mPullRefreshListView.getRefreshableView();
		Log.v("site_id", "" + site_id);
		// Called last because fetchData needs mPullRefreshListView, listView and both string
		// arrays to be set.
		fetchData();
		return view;
	}

	public void fetchData() {

		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		final String tag = defaultmsgtype[site_id];
		list = getMessageFromDB(tag);
		listHash.put(defaultmsgtype[site_id], list);
		// An empty result shows a short toast, but the adapter is still built and set, so the list
		// view ends up empty rather than stale.
		if (null == list || !(list.size() != 0)) {
			Toast toast = Toast.makeText(getActivity(), this.getResources()
					.getString(R.string.push_no_message),
					Toast.LENGTH_SHORT);
			toast.show();

		}
		messageAdapter = new MessageAdapter(getActivity(), list, listView);
		final MessageAdapter fragmentAdapter = messageAdapter;
		final List<Message> fragmentList = list;
		listView.setAdapter(messageAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View current,
					int position, long id) {
				// The usage statistic is recorded for every click, including position 0, before
				// that position is filtered out.
				UsageStatThread.setUsageStat(getActivity(), "T_0_12_3","1","");
				if (position == 0)
					return;
				Message message = (Message) fragmentAdapter.getItem(position);
				if (message != null) {

					// The category tag is compared with the push_news string: news items open the
					// HTML detail screen and all others open the plain-text one.
					if (tag.equals(MessageFragment.this.getResources().getString(
							R.string.push_news))) {
						Intent intent = new Intent(getActivity(),
								MessageDetail2Activity.class);
						intent.putExtra("NOTIFICATION_ID",
								message.getnotificationId());
						intent.putExtra("NOTIFICATION_TYPE", message.gettype());
						intent.putExtra("NOTIFICATION_API_KEY",
								message.getapiKey());
						intent.putExtra("NOTIFICATION_TITLE", message.gettitle());
						intent.putExtra("NOTIFICATION_MESSAGE",
								message.getmessage());
						intent.putExtra("NOTIFICATION_URI", message.geturi());
						intent.putExtra("NOTIFICATION_DATE", message.getdate());
						intent.putExtra("NOTIFICATION_AUTHOR",
								message.getauthor());

						intent.putExtra("NOTIFICATION_PACKETID",
								message.getpacketid());

						intent.putExtra("MESSAGE_DETAIL_FROM", "MESSAGE");

						// Launch the activity of the message details
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Combined with NEW_TASK, CLEAR_TOP and SINGLE_TOP reuse a matching detail
						// instance already on top. NO_HISTORY drops the detail screen from the
						// stack once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of
						// the recents list.
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivity(intent);

					} else {
						Intent intent = new Intent(getActivity(),
								MessageDetailActivity.class);
						intent.putExtra("NOTIFICATION_ID",
								message.getnotificationId());
						intent.putExtra("NOTIFICATION_TYPE", message.gettype());
						intent.putExtra("NOTIFICATION_API_KEY",
								message.getapiKey());
						intent.putExtra("NOTIFICATION_TITLE", message.gettitle());
						intent.putExtra("NOTIFICATION_MESSAGE",
								message.getmessage());
						intent.putExtra("NOTIFICATION_URI", message.geturi());
						intent.putExtra("NOTIFICATION_DATE", message.getdate());
						intent.putExtra("NOTIFICATION_AUTHOR",
								message.getauthor());

						intent.putExtra("NOTIFICATION_PACKETID",
								message.getpacketid());

						intent.putExtra("MESSAGE_DETAIL_FROM", "MESSAGE");

						// Launch the activity of the message details
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivity(intent);

					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View current,
					int position, long id) {
				// Position 0 is ignored here as well, but the long click is still reported as
				// handled.
				if (position == 0)
					return true;
				final Message message = (Message) fragmentAdapter
						.getItem(position);
				if (message != null) {

					// The list index removed is position minus one, so a long click at position 3
					// removes entry 2 of fragmentList.
					final int delposition = position - 1;
					final CustomizedAlertDialog dialog = new CustomizedAlertDialog(
							getActivity());
					dialog.setTitle(MessageFragment.this.getResources().getString(
							R.string.push_delete_item_query));
					dialog.setMessage(MessageFragment.this.getResources().getString(
							R.string.push_delete_item_query));
					dialog.setPositiveButton(MessageFragment.this.getResources().getString(
							R.string.push_confirm),
							new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									// The row is deleted first, then removed from the captured
									// list and the adapter is refreshed. If the delete throws, the
									// error is only printed and the item still leaves the list.
									deleteMessageFromDB(message);
									fragmentList.remove(delposition);
									fragmentAdapter.notifyDataSetChanged();
								}
							});
					dialog.setNegativeButton(MessageFragment.this.getResources()
							.getString(R.string.push_cancel),
							new android.view.View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.create_2();
					dialog.show();
				}
				// Returning true consumes the long click, so no ordinary item click follows it.
				return true;
			}

		});
		// Keyed by the news type name at site_id, not by the category tag that listHash uses.
		adapterHash.put(newstypeC[site_id], messageAdapter);

	}

	/**
	 * Any SQLException is printed and whatever has been gathered is returned: an empty list, or
	 * for news, the types read before the failure. News results are concatenated type by type in
	 * newstypeC order, so five types yield at most 30 items.
	 */
	private List<Message> getMessageFromDB(String tag2) {
		List<Message> messageList = new ArrayList<Message>();
		try {

			Dao<Message, String> messageDao = getHelper().getMessageDao();

			QueryBuilder<Message, String> queryBuilder;
			queryBuilder = null;
			TableInfo<Message, String> tableInfo = null;

			ConnectionSource connectionSource = getHelper()
					.getConnectionSource();
			tableInfo = new TableInfo<Message, String>(connectionSource,
					(BaseDaoImpl<Message, String>) messageDao, Message.class);
			// News: up to 6 latest items per news type; otherwise 20 latest of the given type
			if (tag2.equals(MessageFragment.this.getResources().getString(
					R.string.push_news))) {
				for (int i = 0; i < newstypeC.length; i++) {
					// A fresh builder for each type keeps one type's where clause from carrying
					// over into the next query.
					queryBuilder = new QueryBuilder<Message, String>(
							connectionSource.getDatabaseType(), tableInfo,
							messageDao);
					Where<Message, String> where = queryBuilder.limit(6)
							.where();
					where.eq("type", newstypeC[i]);
					// Sorting by notificationId descending puts the newest first, and the limit of
					// 6 applies to each type separately.
					messageList.addAll(messageDao.query(queryBuilder.limit(6)
							.orderBy("notificationId", false).prepare()));
				}
			} else {

				queryBuilder = new QueryBuilder<Message, String>(
						connectionSource.getDatabaseType(), tableInfo,
						messageDao);
				queryBuilder.limit(20);
				Where<Message, String> where = queryBuilder.limit(20).where();
				where.eq("type", tag2);
				// The DAO's result list replaces the empty starting list.
				messageList = messageDao.query(queryBuilder.limit(20)
						.orderBy("notificationId", false).prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return messageList;
	}

	/**
	 * Obtains the helper from OpenHelperManager on first use, bound to the host activity, and
	 * caches it until onDestroy.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(),
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases only if this fragment acquired a helper, which keeps OpenHelperManager's
		// reference count balanced. Clearing the field makes a later getHelper acquire a new one.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private void deleteMessageFromDB(Message message) {
		try {
			// The DAO deletes the row that matches the message's id. Errors are printed and
			// otherwise ignored, so the caller cannot tell a failed delete from a successful one.
			Dao<Message, String> messageDao = getHelper().getMessageDao();
			messageDao.delete(message);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
