package com.telnovik.IMcampus;

import com.telnovik.Poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The chat screen: its emoji panel and empty-message check, and a picture sent and opened large (the text exchange: ChatScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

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

	static void send(String from, String to, String text) throws Exception {
		InputStream in = new URL("http://" + URLConfigClass.SVR_10 + "/telnovik/social_send_msg/?from_id=" + from + "&to_id=" + to
				+ "&msg=" + URLEncoder.encode(text, "UTF-8") + "&msg_type=" + URLEncoder.encode("文本", "UTF-8")
				+ "&group_id=0&is_noti=0").openStream();
		in.close();
	}

	@Test
	public void theEmojiPanelOpensFromTheSmileyAndAnEmptyMessageIsRefused() throws Exception {
		new RetrieveImage(ctx).initial();
		ctx.getSharedPreferences("campus_im", 0).edit().putString("user_id", BOB).putString("user_name", "bob").commit();
		// the chat list's screen creates the store before a chat opens
		new DatabaseUtil(ctx, BOB).createDb();
		Intent intent = new Intent(ctx, HistoryActivity.class).putExtra("to_name", "王芳").putExtra("group_id", "")
				.putExtra("user_id", CAROL);
		HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		// the emoji panel opens only from the smiley button
		assertTrue(!screen.findViewById(R.id.campus_im_viewPager).isShown() && !screen.findViewById(R.id.campus_im_page1).isShown());
		screen.findViewById(R.id.campus_im_ebutton).performClick();
		assertTrue(screen.findViewById(R.id.campus_im_viewPager).isShown() && screen.findViewById(R.id.campus_im_page1).isShown());
		screen.findViewById(R.id.campus_im_ebutton).performClick();
		screen.findViewById(R.id.campus_im_send).performClick();
		assertEquals("发送内容不能为空！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPickedPictureIsUploadedAndSent() throws Exception {
		// as the chat list's screen sets them up: the image cache and the width pictures are shown at
		RetrieveImage images = new RetrieveImage(ctx);
		images.initial();
		images.setWidth((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.4));
		ctx.getSharedPreferences("campus_im", 0).edit().putString("user_id", CAROL).putString("user_name", "carol").commit();
		new DatabaseUtil(ctx, CAROL).createDb();
		new NetworkUtil(ctx).mainRegist(new Handler(Looper.getMainLooper()));
		Intent intent = new Intent(ctx, HistoryActivity.class).putExtra("to_name", "张伟").putExtra("group_id", "")
				.putExtra("user_id", BOB);
		HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		screen.findViewById(R.id.campus_im_imgbutton).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(60, 30, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.File file = new java.io.File(ctx.getCacheDir(), "picked.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 0, out);
		out.close();
		screen.onActivityResult(100, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
		final ListView list = ((com.telnovik.push.external.PullToRefreshListView) screen.findViewById(R.id.chat_main_listview))
				.getRefreshableView();
		final android.widget.ListAdapter adapter = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// the picture is the first message of this chat
		final ChatMessage sent = (ChatMessage) adapter.getItem(0);
		waitFor(() -> sent.getStatus() == 0);
		assertEquals("图片", sent.getType());
		assertTrue(sent.getText().startsWith(CAROL + "_" + BOB + "_"));
		// its row shows the 60 x 30 picture, read back from the file written on sending
		android.text.Spanned shown = (android.text.Spanned) ((TextView) adapter.getView(0, null, list)
				.findViewById(R.id.textview_msg_text)).getText();
		android.graphics.drawable.Drawable image = shown.getSpans(0, shown.length(), android.text.style.ImageSpan.class)[0].getDrawable();
		assertEquals(image.getIntrinsicWidth(), 2 * image.getIntrinsicHeight());

		// Bob, on his own phone (which holds no copy of the picture), opens the chat from the home screen
		for (java.io.File copy : ctx.getExternalCacheDir().listFiles()) if (copy.getName().startsWith(sent.getText())) copy.delete();
		ctx.getSharedPreferences("campus_im", 0).edit().putString("user_id", BOB).putString("user_name", "bob")
				.putString("password", "bob-pw").putInt("logstate", 1).commit();
		IMmainActivity main = Robolectric.buildActivity(IMmainActivity.class,
				new Intent(ctx, IMmainActivity.class).putExtra("open_from", "main")).setup().get();
		final ListView conversations = (ListView) main.findViewById(R.id.conversation_lv);
		waitFor(() -> conversations.getAdapter().getCount() > 0 && ((MyFragment1.Conversation) conversations.getAdapter().getItem(0)).id.equals(CAROL));
		conversations.performItemClick(null, 0, 0);
		HistoryActivity chat = Robolectric.buildActivity(HistoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView received = ((com.telnovik.push.external.PullToRefreshListView) chat.findViewById(R.id.chat_main_listview)).getRefreshableView();
		android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) received.getAdapter()).getWrappedAdapter();
		rows.getView(rows.getCount() - 1, null, received).findViewById(R.id.textview_msg_text1).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(sent.getText(), open.getStringExtra("filename"));
		ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, open).setup().get();
		viewer.onWindowFocusChanged(true);
		final com.telnovik.xiaoli.MyImageView big = (com.telnovik.xiaoli.MyImageView) viewer.findViewById(R.id.imcampus_bigimage);
		// the 60x30 picture as sent in its large copy, 720 pixels wide
		waitFor(() -> big.getDrawable() != null && big.getDrawable().getIntrinsicWidth() == 720);
	}
}
