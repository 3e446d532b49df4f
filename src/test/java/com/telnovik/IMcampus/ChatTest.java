package com.telnovik.IMcampus;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private static final String ALICE = "1000001", BOB = "1000002", CAROL = "1000003", GROUP = "20140000001";
	private Context ctx;
	/** what-codes that NetworkUtil posted to the main screen's handler */
	private final List<Integer> posted = new ArrayList<Integer>();
	private final Handler main = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			posted.add(msg.what);
		}
	};

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		ctx = RuntimeEnvironment.getApplication();
		// the chat screen sets up the image cache and the shared lists before any other chat screen opens
		new RetrieveImage(ctx).initial();
		new NetworkUtil(ctx);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		Poll.until(done, 500, 20);
	}

	private void waitForPost(final int what) throws Exception {
		waitFor(() -> posted.contains(what));
	}

	private NetworkUtil signedIn(String user_id) {
		new NetworkUtil(ctx);
		NetworkUtil network = new NetworkUtil(ctx, user_id);
		network.mainRegist(main);
		return network;
	}

	@Test
	public void registersANewUserWhoThenLogsIn() throws Exception {
		RegisterUserActivity screen = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
		String name = "u" + System.nanoTime();
		((EditText) screen.findViewById(R.id.message_newuser_username)).setText(name);
		((EditText) screen.findViewById(R.id.message_newuser_password)).setText("secret");
		((EditText) screen.findViewById(R.id.message_newuser_realname)).setText("New Student");
		screen.findViewById(R.id.message_newuser_register).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals(101, shadowOf(screen).getResultCode());
		assertEquals(name, shadowOf(screen).getResultIntent().getStringExtra("username"));

		NetworkUtil network = new NetworkUtil(ctx);
		network.mainRegist(main);
		network.login(name, "wrong");
		waitForPost(5);
		network.login(name, "secret");
		waitForPost(0);
	}

	@Test
	public void aTakenNameOrAnEmptyFieldIsRefused() throws Exception {
		RegisterUserActivity screen = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
		screen.findViewById(R.id.message_newuser_register).performClick();
		assertEquals("注册失败，*栏不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.message_newuser_username)).setText("alice");
		((EditText) screen.findViewById(R.id.message_newuser_password)).setText("x");
		((EditText) screen.findViewById(R.id.message_newuser_realname)).setText("x");
		screen.findViewById(R.id.message_newuser_register).performClick();
		waitFor(() -> "用户名已存在，请重新注册！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void friendsAreStoredAndShownInDetail() throws Exception {
		NetworkUtil alice = signedIn(ALICE);
		alice.getPersons();
		waitForPost(2);
		waitFor(() -> !new DatabaseUtil(ctx, ALICE).getFriendInfo(BOB).getRealname().equals(""));
		ctx.getSharedPreferences("campus_im", 0).edit().putString("user_id", ALICE).commit();
		FriendActivity screen = Robolectric.buildActivity(FriendActivity.class,
				new android.content.Intent(ctx, FriendActivity.class).putExtra("friend_id", BOB)).setup().get();
		assertEquals("张伟", ((TextView) screen.findViewById(R.id.friend_realname)).getText().toString());
	}

	@Test
	public void rejectingAGroupIsSentAndStored() throws Exception {
		NetworkUtil alice = signedIn(ALICE);
		alice.getGroups();
		waitForPost(3);
		waitFor(() -> "1".equals(new DatabaseUtil(ctx, ALICE).getGroupDetail(GROUP).getIs_rev()));
		ctx.getSharedPreferences("campus_im", 0).edit().putString("user_id", ALICE).commit();
		GroupActivity screen = Robolectric.buildActivity(GroupActivity.class,
				new android.content.Intent(ctx, GroupActivity.class).putExtra("group_id", GROUP)).setup().get();
		assertEquals("Class of 2014", ((TextView) screen.findViewById(R.id.group_name)).getText().toString());
		assertEquals("3人", ((TextView) screen.findViewById(R.id.people_number)).getText().toString());
		// the member count row shows and opens the member list
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.findViewById(R.id.people_numberl).getHeight() > 0);
		screen.findViewById(R.id.people_numberl).performClick();
		assertEquals(GroupMemberActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.is_rev).performClick();
		waitForPost(11);
		assertEquals("0", new DatabaseUtil(ctx, ALICE).getGroupDetail(GROUP).getIs_rev());
		posted.clear();
		alice.getGroups();
		waitForPost(3);
		assertEquals("0", alice.getGrpData().get(0).getIs_rev());
		screen.findViewById(R.id.is_rev).performClick();
		waitForPost(11);
	}

	@Test
	public void anAnnouncementIsPostedAndOnlyOneFeedbackCounts() throws Exception {
		NoticeActivity screen = Robolectric.buildActivity(NoticeActivity.class, new android.content.Intent(ctx, NoticeActivity.class)
				.putExtra("group_id", GROUP).putExtra("group_name", "Class of 2014").putExtra("user_id", BOB)).setup().get();
		shadowOf(screen).clickMenuItem(R.id.group_notice_menu);
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.group_notice_title)).setText("Exam");
		((EditText) dialog.findViewById(R.id.group_notice_message)).setText("Room 101 at nine");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		new GN_DataBase_Util(ctx, ALICE).createDb(); // as the notice screen does first
		final GN_NetUtil net = new GN_NetUtil(ctx, ALICE, GROUP);
		final List<Integer> got = new ArrayList<Integer>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				got.add(msg.what);
			}
		};
		net.groupNoticeRegist(h);
		waitFor(() -> {
			net.getGroupNotice();
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			for (GroupNotice n : net.getGroupNoticeData()) if (n.getTitle().equals("Exam")) return true;
			return false;
		});
		String id = net.getGroupNoticeData().get(net.getGroupNoticeData().size() - 1).getNotice_id();
		got.clear();
		net.feedback(id, "2");
		waitFor(() -> got.size() == 1);
		assertEquals(4, (int) got.get(0)); // FEEDBACK_SUC
		net.feedback(id, "2");
		waitFor(() -> got.size() == 2);
		assertEquals(5, (int) got.get(1)); // FEEDBACK_FAIL
	}

	@Test
	public void aNoticeIsSupportedFromItsRowInTheList() throws Exception {
		carolPosts("Picnic", "Saturday noon");
		new RetrieveRealname().initial(ctx, ALICE);
		NoticeActivity screen = Robolectric.buildActivity(NoticeActivity.class, new android.content.Intent(ctx, NoticeActivity.class)
				.putExtra("group_id", GROUP).putExtra("group_name", "Class of 2014").putExtra("user_id", ALICE)).setup().get();
		final android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.groupnotice_lv);
		waitFor(() -> row(list, "Picnic") != null);
		View support = row(list, "Picnic").findViewById(R.id.groupnotice_accept_linear);
		assertTrue(support.getHeight() > 0);
		support.performClick();
		waitFor(() -> ((TextView) row(list, "Picnic").findViewById(R.id.groupnotice_accept)).getText().toString().equals("支持：1"));
	}

	@Test
	public void cachedNoticesGiveWayToAnEmptyListFromTheServer() throws Exception {
		final String group = "20140000009"; // a group without notices on the server
		final GN_DataBase_Util cache = new GN_DataBase_Util(ctx, ALICE);
		cache.initial();
		cache.createDb();
		GroupNotice old = new GroupNotice();
		old.setNotice_id("900");
		old.setGroup_id(group);
		old.setFrom_id(CAROL);
		old.setTitle("Old news");
		old.setMessage("Kept on the phone");
		old.setTimeString("2014-04-01 10:00:00");
		old.setConfirm_num("0");
		old.setAccept_num("0");
		old.setReject_num("0");
		old.setReply_num("0");
		cache.setLocalData_GN(list(old));
		waitFor(() -> !cache.getLocaData_GN(group).isEmpty());
		new RetrieveRealname().initial(ctx, ALICE);
		NoticeActivity screen = Robolectric.buildActivity(NoticeActivity.class, new android.content.Intent(ctx, NoticeActivity.class)
				.putExtra("group_id", group).putExtra("group_name", "Empty").putExtra("user_id", ALICE)).setup().get();
		final android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.groupnotice_lv);
		waitFor(() -> ShadowToast.shownToastCount() == 1); // the server's empty list
		// the list comes from the server once more, now after the cached notices
		new GN_NetUtil(ctx, ALICE, group).getGroupNotice();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		assertEquals(0, list.getAdapter().getCount());
	}

	private void carolPosts(String title, String message) throws Exception {
		GN_NetUtil poster = new GN_NetUtil(ctx, CAROL, GROUP);
		poster.groupNoticeRegist(main);
		poster.sendNotice(title, message);
		waitFor(() -> !posted.isEmpty());
	}

	/** The notice row of the list on screen with the given title, or null. */
	private static View row(android.widget.ListView list, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++)
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.groupnotice_title)).getText().toString()))
				return list.getChildAt(i);
		return null;
	}

	@Test
	public void anEmojiIsTypedAsItsCodeAndShownAsAnImage() throws Exception {
		android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
		EditText input = new EditText(host);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, EmojFragment.newInstance(2, input)).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.GridView grid = (android.widget.GridView) host.findViewById(R.id.gridview);
		grid.measure(700, 700);
		grid.layout(0, 0, 700, 700);
		grid.performItemClick(null, 5, 5);
		assertEquals("emf045", input.getText().toString());
		android.text.Spanned shown = new TextUtil(host).replaceEmoj("hi emf045!");
		android.text.style.ImageSpan[] spans = shown.getSpans(0, shown.length(), android.text.style.ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(3, shown.getSpanStart(spans[0]));
		assertEquals(9, shown.getSpanEnd(spans[0]));
	}

	/** The phone's address book: groups and contact rows, as the export reads and writes them. */
	public static class AddressBook extends android.content.ContentProvider {
		final List<String> groups = new ArrayList<String>();
		final List<String> names = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] p, String sel, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_id", "display_name"});
			if (uri.getPath().startsWith("/groups")) {
				for (int i = 0; i < groups.size(); i++) c.addRow(new Object[] {i + 1, groups.get(i)});
			} else {
				for (String n : names) if (n.equals(args[0])) c.addRow(new Object[] {1, n});
			}
			return c;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
			if (uri.getPath().startsWith("/groups")) groups.add(v.getAsString("title"));
			if (android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype")))
				names.add(v.getAsString("data1"));
			return android.content.ContentUris.withAppendedId(uri, names.size() + groups.size());
		}

		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}

		public int delete(android.net.Uri u, String s, String[] a) {
			return 0;
		}

		public String getType(android.net.Uri u) {
			return null;
		}
	}

	@Test
	public void aCheckedFriendIsExportedToTheAddressBookOnce() throws Exception {
		AddressBook book = Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
		NetworkUtil alice = signedIn(ALICE);
		alice.getPersons();
		waitForPost(2);
		waitFor(() -> !new DatabaseUtil(ctx, ALICE).getFriendInfo(CAROL).getRealname().equals(""));
		ctx.getSharedPreferences("campus_im", 0).edit().putString("user_id", ALICE).commit();
		AddContactActivity screen = Robolectric.buildActivity(AddContactActivity.class).setup().get();
		shadowOf(screen).clickMenuItem(R.id.im_campus_add);
		assertEquals("请选择联系人!", ShadowToast.getTextOfLatestToast());
		android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.message_contact);
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		list.getChildAt(0).findViewById(R.id.contactFlag).performClick();
		shadowOf(screen).clickMenuItem(R.id.im_campus_add);
		assertEquals(1, book.names.size());
		assertEquals(book.names.get(0) + "等1位好友成功导入!", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.im_campus_add);
		assertEquals(1, book.names.size());
		assertTrue(ShadowToast.showedToast(book.names.get(0) + "等1位好友已存在于通讯录中，不能重复导入!"));
	}

	@Test
	public void groupMembersAreListedAndFoundByPinyin() throws Exception {
		GroupMemberActivity screen = Robolectric.buildActivity(GroupMemberActivity.class,
				new android.content.Intent(ctx, GroupMemberActivity.class).putExtra("group_id", GROUP)).setup().get();
		final android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.member_lv);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		((EditText) screen.findViewById(R.id.member_search)).setText("zhang");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("张伟", ((Person) list.getAdapter().getItem(0)).getRealname());
		((EditText) screen.findViewById(R.id.member_search)).setText("W F");
		assertEquals("王芳", ((Person) list.getAdapter().getItem(0)).getRealname());
	}

	@Test
	public void aNoticeIsCommentedAndACommentAnswered() throws Exception {
		carolPosts("Trip", "Bus leaves at eight");
		String id = String.valueOf(count("social_send_announcement"));
		// the chat screen names people before a notice opens
		new RetrieveRealname().initial(ctx, ALICE);
		new DatabaseUtil(ctx, ALICE).setLocalData_frd(list(friend(CAROL, "王芳"), friend(BOB, "张伟")));
		android.content.Intent intent = new android.content.Intent(ctx, GroupNoticeShow.class).putExtra("notice_title", "Trip")
				.putExtra("notice_message", "Bus leaves at eight").putExtra("notice_time", "").putExtra("notice_fromid", CAROL)
				.putExtra("notice_id", id).putExtra("user_id", BOB);
		GroupNoticeShow first = Robolectric.buildActivity(GroupNoticeShow.class, intent).setup().get();
		assertEquals("王芳", ((TextView) first.findViewById(R.id.groupnotice_fromname)).getText().toString());
		((EditText) first.findViewById(R.id.im_message)).setText("Where?");
		first.findViewById(R.id.im_send).performClick();

		intent.putExtra("user_id", CAROL);
		final GroupNoticeShow second = Robolectric.buildActivity(GroupNoticeShow.class, intent).setup().get();
		final android.widget.ListView replies = (android.widget.ListView) second.findViewById(R.id.groupnotice_replylv);
		waitFor(() -> replies.getAdapter().getCount() == 1);
		replies.measure(480, 800);
		replies.layout(0, 0, 480, 800);
		replies.performItemClick(replies.getChildAt(0), 0, 0);
		EditText box = (EditText) second.findViewById(R.id.im_message);
		assertEquals("回复张伟:", box.getText().toString());
		box.append("At the gate");
		second.findViewById(R.id.im_send).performClick();
		waitFor(() -> count("social_send_comment") >= 2);
		String sent = received("social_send_comment");
		assertTrue(sent, sent.contains("to_id=" + BOB) && sent.contains("msg=At") && !sent.contains("%E5%9B%9E"));
		// a plain comment with a colon in it is sent whole
		final int before = count("social_send_comment");
		box.setText("Time: 8:00");
		second.findViewById(R.id.im_send).performClick();
		waitFor(() -> count("social_send_comment") > before);
		sent = received("social_send_comment");
		assertTrue(sent, sent.contains("msg=Time%3A+8%3A00"));
	}

	private static String received(String route) throws Exception {
		java.io.InputStream in = new java.net.URL("http://" + com.telnovik.configuration.URLConfigClass.PLAT_SVR
				+ "/stub/received?path=/telnovik/" + route + "/").openStream();
		org.json.JSONArray all = new org.json.JSONArray(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		return all.length() == 0 ? "" : all.getString(all.length() - 1) + "#" + all.length();
	}

	private static int count(String route) throws Exception {
		String last = received(route);
		return last.isEmpty() ? 0 : Integer.parseInt(last.substring(last.lastIndexOf('#') + 1));
	}

	private static Person friend(String id, String name) {
		Person p = new Person();
		p.setUserId(id);
		p.setRealname(name);
		return p;
	}

	@SafeVarargs
	private static <T> List<T> list(T... ms) {
		List<T> l = new ArrayList<T>();
		for (T m : ms) l.add(m);
		return l;
	}
}
