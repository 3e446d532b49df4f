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
		final IMmainActivity screen = Robolectric.buildActivity(IMmainActivity.class).setup().get();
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
