package com.telnovik.IMcampus;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.main.R;
import com.telnovik.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chat list screen, the profile page and the chat notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

	private static final String ALICE = "1000001", BOB = "1000002", CAROL = "1000003";
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		StubServer.ensureStarted();
		ctx = RuntimeEnvironment.getApplication();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		Poll.until(done, 500, 20);
	}

	private IMmainActivity logIn(String name, String password) throws Exception {
		// opened as the home screen's grid opens it
		Intent main = new Intent(ctx, IMmainActivity.class).putExtra("open_from", "main");
		final IMmainActivity screen = Robolectric.buildActivity(IMmainActivity.class, main).setup().get();
		((EditText) screen.findViewById(R.id.campus_im_username)).setText(name);
		((EditText) screen.findViewById(R.id.campus_im_password)).setText(password);
		screen.findViewById(R.id.campus_im_login).performClick();
		return screen;
	}

	@Test
	public void logsInAndListsConversationsAndFriends() throws Exception {
		new RetrieveImage(ctx).initial();
		final IMmainActivity wrong = logIn("alice", "nope");
		waitFor(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));

		ChatHistoryTest.send(CAROL, ALICE, "see you at noon");
		final IMmainActivity screen = logIn("alice", "alice-pw");
		waitFor(() -> screen.findViewById(R.id.vp_main) != null);
		final TextView unread = (TextView) screen.findViewById(R.id.message_unreadnum);
		waitFor(() -> unread.getVisibility() == View.VISIBLE);
		final ListView conversations = (ListView) screen.findViewById(R.id.conversation_lv);
		waitFor(() -> conversations.getAdapter().getCount() > 0);
		MyFragment1.Conversation first = (MyFragment1.Conversation) conversations.getAdapter().getItem(0);
		assertEquals(CAROL, first.id);
		assertEquals(1, first.unread);
		conversations.performItemClick(null, 0, 0);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(CAROL, chat.getStringExtra("user_id"));

		// friends sorted by pinyin: Wang Fang before Zhang Wei
		final ListView friends = (ListView) screen.findViewById(R.id.message_lv);
		waitFor(() -> friends.getAdapter().getCount() == 2);
		assertEquals("王芳", ((Person) friends.getAdapter().getItem(0)).getRealname());
		assertEquals("张伟", ((Person) friends.getAdapter().getItem(1)).getRealname());
		// profile page
		final TextView realname = (TextView) screen.findViewById(R.id.message_fragment3_realname);
		waitFor(() -> "李明".equals(realname.getText().toString()));
		screen.findViewById(R.id.message_fragment3_logoutLayout).performClick();
		assertEquals(0, ctx.getSharedPreferences("campus_im", 0).getInt("logstate", -1));
		assertEquals(IMmainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** The texts a chat screen shows, oldest first; own messages still sending or unsent are marked with a '!'. */
	private static List<String> shown(HistoryActivity chat) {
		ListView list = ((com.telnovik.push.external.PullToRefreshListView) chat.findViewById(R.id.chat_main_listview)).getRefreshableView();
		android.widget.ListAdapter adapter = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ChatMessage m = (ChatMessage) adapter.getItem(i);
			texts.add(m.getText() + (m.getStatus() == 0 ? "" : "!"));
		}
		return texts;
	}

	private static void say(HistoryActivity chat, String text) {
		((EditText) chat.findViewById(R.id.campus_im_msgedit)).setText(text);
		chat.findViewById(R.id.campus_im_send).performClick();
	}

	@Test
	public void messagesOfOneSecondReachBothUsersOnceAndAreConfirmed() throws Exception {
		final IMmainActivity screen = logIn("alice", "alice-pw");
		waitFor(() -> screen.findViewById(R.id.vp_main) != null);
		final ListView friends = (ListView) screen.findViewById(R.id.message_lv);
		waitFor(() -> friends.getAdapter().getCount() == 2);
		// Bob's phone: he writes through the server, and his app fetches when a push tells it
		new DatabaseUtil(ctx, BOB).createDb();
		final NetworkUtil bob = new NetworkUtil(ctx, BOB);
		bob.getMessages();
		for (final String user : new String[] {ALICE, BOB})
			waitFor(() -> ctx.getSharedPreferences("client_preferences", 0).contains("last_fetch_date" + user));
		friends.performItemClick(null, 1, 1);
		Intent withBob = shadowOf(screen).getNextStartedActivity();
		assertEquals(BOB, withBob.getStringExtra("user_id"));
		final HistoryActivity chat = Robolectric.buildActivity(HistoryActivity.class, withBob).setup().get();
		final DatabaseUtil bobs = new DatabaseUtil(ctx, BOB);
		final int unread = bobs.getUnReadNum(ALICE);

		Thread.sleep(1000 - System.currentTimeMillis() % 1000); // what follows falls within one second
		say(chat, "a1");
		waitFor(() -> shown(chat).get(shown(chat).size() - 1).equals("a1"));
		bob.getMessages();
		waitFor(() -> bobs.getUnReadNum(ALICE) == unread + 1);
		ChatHistoryTest.send(BOB, ALICE, "b1");
		ctx.sendOrderedBroadcast(new Intent("com.telnovik.im.message_received"), null); // the push tells Alice's app
		waitFor(() -> shown(chat).get(shown(chat).size() - 1).equals("b1"));
		ChatHistoryTest.send(BOB, ALICE, "b2");
		say(chat, "a2");
		waitFor(() -> shown(chat).get(shown(chat).size() - 1).equals("b2"));
		assertEquals(java.util.Arrays.asList("a1", "b1", "a2", "b2"), shown(chat).subList(shown(chat).size() - 4, shown(chat).size()));
		chat.finish();

		bob.getMessages();
		waitFor(() -> bobs.getUnReadNum(ALICE) == unread + 2);
		assertEquals(java.util.Arrays.asList("b1", "b2", "a2"), texts(bob.getMsgData()));
		// reopened, Alice's chat shows the exchange in the server's order, her messages as sent, each once
		List<String> again = shown(Robolectric.buildActivity(HistoryActivity.class, withBob).setup().get());
		assertEquals(java.util.Arrays.asList("a1", "b1", "b2", "a2"), again.subList(again.size() - 4, again.size()));
		assertEquals(1, java.util.Collections.frequency(again, "b1"));
	}

	private static List<String> texts(List<Message> messages) {
		List<String> texts = new ArrayList<String>();
		for (Message m : new ArrayList<Message>(messages)) texts.add(m.getMsg());
		return texts;
	}

	/** What the stand-in server answers at path, or null while it has nothing there. */
	private static byte[] get(String path) throws Exception {
		InputStream in;
		try {
			in = new URL("http://" + URLConfigClass.SVR_10 + path).openStream();
		} catch (java.io.FileNotFoundException e) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changesOwnInfoAndAvatar() throws Exception {
		final IMmainActivity screen = logIn("bob", "bob-pw");
		waitFor(() -> screen.findViewById(R.id.vp_main) != null);
		final TextView nickname = (TextView) screen.findViewById(R.id.message_fragment3_nickname);
		waitFor(() -> "Wei".equals(nickname.getText().toString()));
		// the profile's rows can be tapped
		assertTrue(screen.findViewById(R.id.user_nickname).getHeight() > 0 && screen.findViewById(R.id.relative_photo).getHeight() > 0);
		screen.findViewById(R.id.user_nickname).performClick();
		android.app.AlertDialog edit = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText("Prof. Zhang");
		edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> new String(get("/telnovik/social_get_user?user_id=" + BOB), "UTF-8").contains("\"nickname\":\"Prof. Zhang\""));
		waitFor(() -> "Prof. Zhang".equals(nickname.getText().toString()));

		// a 300x200 picture picked for the avatar: shown and uploaded at 150x150, the big copy as is
		File picked = new File(ctx.getCacheDir(), "photo.png");
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(picked);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		screen.findViewById(R.id.relative_photo).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(chooser, -1, new Intent().setData(Uri.fromFile(picked)));
		ImageView avatar = (ImageView) screen.findViewById(R.id.message_fragment3_user_photo);
		assertEquals(150, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		final String files = "/telnovik/download_file/" + BOB;
		waitFor(() -> get(files + "_little.png") != null && get(files + "_big.png") != null);
		byte[] little = get(files + "_little.png"), big = get(files + "_big.png");
		assertEquals(150, BitmapFactory.decodeByteArray(little, 0, little.length).getHeight());
		assertEquals(0xff3366cc, BitmapFactory.decodeByteArray(little, 0, little.length).getPixel(75, 75));
		assertEquals(200, BitmapFactory.decodeByteArray(big, 0, big.length).getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aScreenOpenedAfterAnOfflineLookupDownloadsTheAvatar() throws Exception {
		new RetrieveImage(ctx).initial();
		String user = "u" + System.nanoTime();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(37, 37, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		java.net.HttpURLConnection up = (java.net.HttpURLConnection) new URL("http://" + URLConfigClass.SVR_10 + "/telnovik/upload_file")
				.openConnection();
		up.setDoOutput(true);
		up.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		java.io.OutputStream body = up.getOutputStream();
		body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + user + "_little.png\"\r\n\r\n").getBytes("UTF-8"));
		png.writeTo(body);
		body.write("\r\n--b--\r\n".getBytes("UTF-8"));
		body.close();
		assertEquals(200, up.getResponseCode());
		boolean online = ReflectionHelpers.getStaticField(RetrieveImage.class, "isonline");
		// an earlier download met an unknown host while the phone was briefly offline
		ReflectionHelpers.setStaticField(RetrieveImage.class, "isonline", false);
		try {
			final ImageView avatar = new ImageView(ctx);
			new RetrieveImage(ctx).setImage(avatar, user);
			waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 37);
		} finally {
			ReflectionHelpers.setStaticField(RetrieveImage.class, "isonline", online);
		}
	}

	@Test
	public void anIncomingMessageNotifiesAndOpensTheChatScreen() {
		Intent incoming = new Intent("com.telnovik.im.message_received").putExtra("from_real_name", "王芳")
				.putExtra("message", "see you");
		new MessageReceiver().onReceive(ctx, incoming);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(12171217);
		assertNotNull(shown);
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(IMmainActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue("notification".equals(opens.getStringExtra("open_from")));
	}
}
