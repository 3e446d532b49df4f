package com.telnovik.IMcampus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The local chat store of one user in the "test_info" database: message history (with an unread
 * mark), friends, groups and the user's own profile. Reads for the screens go through
 * applyForGetData(what), which delivers on the main thread to the overridable whatToPost hooks.
 */
public class DatabaseUtil {
	private Context ctx;
	private String user_id;
	private static final Object lock = new Object();
	private static final String[] PERSON_COLS = {"user_id", "user_name", "user_type", "realname",
			"nickname", "phone_number", "email", "mood"};

	public DatabaseUtil() {
	}

	public DatabaseUtil(Context ctx, String user_id) {
		this.ctx = ctx;
		this.user_id = user_id;
	}

	/** create&open tables **/
	public void createDb() {
		synchronized (lock) {
			DatabaseHelper helper = new DatabaseHelper(ctx, "test_info");
			createTables(helper.getWritableDatabase());
			helper.close();
		}
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL("create table if not exists message_history_" + user_id + " (id text, from_id text, from_name text,"
				+ " to_id text, to_name text, group_id text, msg text, msg_type text, time text, is_noti text, is_red text)");
		db.execSQL("create table if not exists message_friend_" + user_id + " (user_id text primary key, user_name text,"
				+ " user_type text, realname text, nickname text, phone_number text, email text, mood text)");
		db.execSQL("create table if not exists message_self_" + user_id + " (user_id text primary key, user_name text,"
				+ " user_type text, realname text, nickname text, phone_number text, email text, mood text)");
		db.execSQL("create table if not exists message_group_" + user_id + " (group_id text primary key, group_name text,"
				+ " create_time text, main_type text, sub_type text, people_num text, is_rev text)");
	}

	/** Runs job on the database with the tables in place. */
	private <T> T withDb(DbJob<T> job) {
		synchronized (lock) {
			DatabaseHelper helper = new DatabaseHelper(ctx, "test_info");
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				createTables(db);
				return job.run(db);
			} finally {
				helper.close();
			}
		}
	}

	private interface DbJob<T> {
		T run(SQLiteDatabase db);
	}

	/******* read data ******/

	public void applyForGetData(int what) {
		new GetLocalData(what).execute();
	}

	/** what=1: the whole message history, oldest first. */
	public void whatToPost1(List<Message> messages) {
	}

	/** what=2: the friends. */
	public void whatToPost2(List<Person> friends) {
	}

	/** what=3: the user's own profile. */
	public void whatToPost3(Person myself) {
	}

	private class GetLocalData extends AsyncTask<Void, Void, Object> {
		private int what;

		GetLocalData(int what) {
			this.what = what;
		}

		@Override
		protected Object doInBackground(Void... params) {
			switch (what) {
			case 1: return getMessages();
			case 2: return getFriends();
			default: return getSelf();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			switch (what) {
			case 1: whatToPost1((List<Message>) result); break;
			case 2: whatToPost2((List<Person>) result); break;
			default: whatToPost3((Person) result);
			}
		}
	}

	private List<Message> getMessages() {
		return withDb(new DbJob<List<Message>>() {
			public List<Message> run(SQLiteDatabase db) {
				List<Message> list = new ArrayList<Message>();
				Cursor c = db.rawQuery("select * from message_history_" + user_id + " order by time", null);
				while (c.moveToNext()) {
					Message m = new Message();
					m.setId(str(c, "id"));
					m.setFrom_id(str(c, "from_id"));
					m.setFrom_name(str(c, "from_name"));
					m.setTo_id(str(c, "to_id"));
					m.setTo_name(str(c, "to_name"));
					m.setGroup_id(str(c, "group_id"));
					m.setMsg(str(c, "msg"));
					m.setMsg_type(str(c, "msg_type"));
					m.setTime(str(c, "time"));
					m.setIs_noti(str(c, "is_noti"));
					list.add(m);
				}
				c.close();
				return list;
			}
		});
	}

	private List<Person> getFriends() {
		return withDb(new DbJob<List<Person>>() {
			public List<Person> run(SQLiteDatabase db) {
				return readPersons(db.rawQuery("select * from message_friend_" + user_id, null));
			}
		});
	}

	private Person getSelf() {
		List<Person> self = withDb(new DbJob<List<Person>>() {
			public List<Person> run(SQLiteDatabase db) {
				return readPersons(db.rawQuery("select * from message_self_" + user_id, null));
			}
		});
		return self.isEmpty() ? new Person() : self.get(0);
	}

	/** The stored friend, or an empty Person when the id is not a friend. */
	public Person getFriendInfo(final String friend_id) {
		List<Person> found = withDb(new DbJob<List<Person>>() {
			public List<Person> run(SQLiteDatabase db) {
				return readPersons(db.rawQuery("select * from message_friend_" + user_id + " where user_id = ?",
						new String[] {friend_id}));
			}
		});
		return found.isEmpty() ? new Person() : found.get(0);
	}

	/** The stored group, or an empty Group when it is unknown. */
	public Group getGroupDetail(final String group_id) {
		return withDb(new DbJob<Group>() {
			public Group run(SQLiteDatabase db) {
				Group g = new Group();
				Cursor c = db.rawQuery("select * from message_group_" + user_id + " where group_id = ?",
						new String[] {group_id});
				if (c.moveToNext()) {
					g.setGroup_id(str(c, "group_id"));
					g.setGroup_name(str(c, "group_name"));
					g.setCreate_time(str(c, "create_time"));
					g.setMain_type(str(c, "main_type"));
					g.setSub_type(str(c, "sub_type"));
					g.setPeopleNum(str(c, "people_num"));
					g.setIs_rev(str(c, "is_rev"));
				}
				c.close();
				return g;
			}
		});
	}

	/** Unread messages of all chats. */
	public int getUnReadNum() {
		return getUnReadNum(null);
	}

	/** Unread messages of one chat (a group id or a partner's user id), of all chats for null. */
	public int getUnReadNum(final String chat_id) {
		return withDb(new DbJob<Integer>() {
			public Integer run(SQLiteDatabase db) {
				Cursor c = chat_id == null
						? db.rawQuery("select count(*) from message_history_" + user_id + " where is_red = '1'", null)
						: db.rawQuery("select count(*) from message_history_" + user_id + " where is_red = '1'"
								+ " and (group_id = ? or (group_id = '0' and from_id = ?))", new String[] {chat_id, chat_id});
				c.moveToNext();
				int n = c.getInt(0);
				c.close();
				return n;
			}
		});
	}

	/** The highest message id held. */
	public int getMaxMsgId() {
		return withDb(new DbJob<Integer>() {
			public Integer run(SQLiteDatabase db) {
				Cursor c = db.rawQuery("select max(cast(id as integer)) from message_history_" + user_id, null);
				int max = c.moveToNext() ? c.getInt(0) : 0;
				c.close();
				return max;
			}
		});
	}

	/******* set data ******/

	/**
	 * Stores messages. A message already held (same id, same sender) is not stored twice; the
	 * server's copy of the user's own message replaces its unsent local copy (is_noti "-1").
	 * Messages from others in chats (is_noti "0") are marked unread.
	 */
	public void setLocalData_msg(final List<Message> messages) {
		withDb(new DbJob<Void>() {
			public Void run(SQLiteDatabase db) {
				String table = "message_history_" + user_id;
				for (Message m : new ArrayList<Message>(messages)) {
					boolean local = "-1".equals(m.getIs_noti());
					if (!local) {
						Cursor c = db.rawQuery("select count(*) from " + table + " where id = ? and from_id = ? and is_noti <> '-1'",
								new String[] {m.getId(), m.getFrom_id()});
						c.moveToNext();
						boolean held = c.getInt(0) > 0;
						c.close();
						if (held) continue;
						if (m.getFrom_id().equals(user_id))
							db.delete(table, "is_noti = '-1' and from_id = ? and msg = ? and group_id = ?",
									new String[] {m.getFrom_id(), m.getMsg(), m.getGroup_id()});
					}
					ContentValues v = new ContentValues();
					v.put("id", m.getId());
					v.put("from_id", m.getFrom_id());
					v.put("from_name", m.getFrom_name());
					v.put("to_id", m.getTo_id());
					v.put("to_name", m.getTo_name());
					v.put("group_id", m.getGroup_id());
					v.put("msg", m.getMsg());
					v.put("msg_type", m.getMsg_type());
					v.put("time", m.getTime());
					v.put("is_noti", m.getIs_noti());
					v.put("is_red", !m.getFrom_id().equals(user_id) && "0".equals(m.getIs_noti()) ? "1" : "0");
					db.insert(table, null, v);
				}
				return null;
			}
		});
	}

	/** Marks the chat with id (a group id or a partner's user id) read or unread. */
	public void setRedMsg(final String id, final boolean red) {
		withDb(new DbJob<Void>() {
			public Void run(SQLiteDatabase db) {
				ContentValues v = new ContentValues();
				v.put("is_red", red ? "1" : "0");
				db.update("message_history_" + user_id, v, "from_id <> ? and (group_id = ? or (group_id = '0' and from_id = ?))",
						new String[] {user_id, id, id});
				return null;
			}
		});
	}

	public void setLocalData_frd(final List<Person> friends) {
		withDb(new DbJob<Void>() {
			public Void run(SQLiteDatabase db) {
				db.delete("message_friend_" + user_id, null, null);
				for (Person p : new ArrayList<Person>(friends))
					db.insert("message_friend_" + user_id, null, personValues(p));
				return null;
			}
		});
	}

	public void setLocalData_self(final Person myself) {
		withDb(new DbJob<Void>() {
			public Void run(SQLiteDatabase db) {
				ContentValues v = personValues(myself);
				v.put("user_id", user_id);
				db.delete("message_self_" + user_id, null, null);
				db.insert("message_self_" + user_id, null, v);
				return null;
			}
		});
	}

	public void setLocalData_grp(final List<Group> groups) {
		withDb(new DbJob<Void>() {
			public Void run(SQLiteDatabase db) {
				db.delete("message_group_" + user_id, null, null);
				for (Group g : new ArrayList<Group>(groups)) {
					ContentValues v = new ContentValues();
					v.put("group_id", g.getGroup_id());
					v.put("group_name", g.getGroup_name());
					v.put("create_time", g.getCreate_time());
					v.put("main_type", g.getMain_type());
					v.put("sub_type", g.getSub_type());
					v.put("people_num", g.getPeopleNum());
					v.put("is_rev", g.getIs_rev());
					db.insert("message_group_" + user_id, null, v);
				}
				return null;
			}
		});
	}

	/** Stores whether the group's messages are received ("1") or rejected ("0"). */
	public void setGroupRev(final String group_id, final String rev) {
		withDb(new DbJob<Void>() {
			public Void run(SQLiteDatabase db) {
				ContentValues v = new ContentValues();
				v.put("is_rev", rev);
				db.update("message_group_" + user_id, v, "group_id = ?", new String[] {group_id});
				return null;
			}
		});
	}

	private static ContentValues personValues(Person p) {
		ContentValues v = new ContentValues();
		v.put("user_id", p.getUserId());
		v.put("user_name", p.getUser_name());
		v.put("user_type", p.getUser_type());
		v.put("realname", p.getRealname());
		v.put("nickname", p.getNickname());
		v.put("phone_number", p.getPhone_number());
		v.put("email", p.getEmail());
		v.put("mood", p.getMood());
		return v;
	}

	private static List<Person> readPersons(Cursor c) {
		List<Person> list = new ArrayList<Person>();
		while (c.moveToNext()) {
			Person p = new Person();
			p.setUserId(str(c, PERSON_COLS[0]));
			p.setUser_name(str(c, PERSON_COLS[1]));
			p.setUser_type(str(c, PERSON_COLS[2]));
			p.setRealname(str(c, PERSON_COLS[3]));
			p.setNickname(str(c, PERSON_COLS[4]));
			p.setPhone_number(str(c, PERSON_COLS[5]));
			p.setEmail(str(c, PERSON_COLS[6]));
			p.setMood(str(c, PERSON_COLS[7]));
			list.add(p);
		}
		c.close();
		return list;
	}

	private static String str(Cursor c, String col) {
		String s = c.getString(c.getColumnIndex(col));
		return s == null ? "" : s;
	}
}
