/*
 * Shows a dialog of five share targets (WeChat friend, WeChat moments, Sina Weibo, QQ friend, QQ
 * Zone) and sends the prepared content to the matching helper. initialShare builds the static
 * helpers when needed and returns a new dialog. setShareMsg fills the content fields and a
 * thumbnail before a row is tapped. The click handler picks a text, image or web form from which
 * fields are null, then dismisses the dialog. The helpers are static, so every dialog instance
 * shares them.
 */
package com.telnovik.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ShareDialog extends Dialog {
	private ListView lv;
	private Context mContext;
	private String mContent, mTitle, mDescription, mUrl, mThumbUrl;
	private Bitmap mBitmap, mThumb;
	private static ShareWeibo shareWeibo;
	private static ShareWeChat shareWeChat;
	private static ShareQQ shareQQ;
	/**
	 * Computed once, when the class loads.
	 */
	private final static String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public ShareDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 自定义布局标题
		setContentView(R.layout.share_dialog);
		setCanceledOnTouchOutside(true);
		lv = (ListView) findViewById(R.id.dialogList);
		ArrayList<String> title = new ArrayList<String>();
		title.add(mContext.getString(R.string.share_to_wechat_friend));
		title.add(mContext.getString(R.string.share_to_wechat_moment));
		title.add(mContext.getString(R.string.share_to_sina));
		title.add(mContext.getString(R.string.share_to_qq_frined));
		title.add(mContext.getString(R.string.share_to_qq_zone));
		
		ArrayList<Integer> icon = new ArrayList<Integer>();
		icon.add(R.drawable.share_icon_wechat);
		icon.add(R.drawable.share_icon_moments);
		icon.add(R.drawable.share_icon_sina);
		icon.add(R.drawable.share_icon_qq);
		icon.add(R.drawable.share_icon_qqzone);
		SharePopupAdapter adapter =  new SharePopupAdapter(mContext , title, icon);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With no text, URL or bitmap there is nothing to send, so a toast is shown and no
				// helper is called.
				if (mContent==null && mUrl ==null && mBitmap==null) {
    				Toast.makeText(mContext, mContext.getString(R.string.share_isempty), Toast.LENGTH_SHORT).show();
    				ShareDialog.this.dismiss();
					return;
				} 
				
				switch (position) {
				case 0: {
					// to wechat friend
					/*
					 * case 1: share text to "friend"
					 * case 2: share image to "friend", call get thumb
					 * case 3: web
					 * 
					 */
					UsageStatThread.setUsageStat(mContext, "T_0_29_2", "1", "");
					// Text is sent only when there is neither URL nor bitmap; when both are set,
					// the bitmap wins over the URL.
					if (mUrl == null && mBitmap == null)
						shareWeChat.shareText(mContent, false);
					else if (mBitmap != null)
						shareWeChat.shareImage(mBitmap, false);
					else if (mUrl != null)
						shareWeChat.shareWeb(mUrl, mTitle,
								mDescription, mThumb, false);
					break;
				}
				case 1: {
					// to wechat moment
					/*
					 * case 1: share text to "moment"
					 * case 2: share image to "moment", call get thumb
					 * case 3: web
					 * 
					 */
					UsageStatThread.setUsageStat(mContext, "T_0_29_1", "1", "");
					if (mUrl == null && mBitmap == null)
						shareWeChat.shareText(mContent, true);
					else if (mBitmap != null)
						shareWeChat.shareImage(mBitmap, true);
					else if (mUrl != null){
						shareWeChat.shareWeb(mUrl, mTitle, mDescription, mThumb, true);}
					break;
				}
				case 2: {
					// share to sina
					UsageStatThread.setUsageStat(mContext, "T_0_29_3", "1", "");
					shareWeibo.share(mContent,
							mBitmap, mTitle, mDescription, mUrl, mThumb);
					break;
				}
				// With no URL and no bitmap, the text serves as both title and summary and points
				// at the official page and image. A URL is preferred over a bitmap, and
				// bitmap-only sends the saved thumbnail path.
				case 3: {
					//当事件为默认的推荐事件时，推荐应用
					if (mUrl == null && mBitmap == null)
						shareQQ.shareToQQ(mContent, mContent, Constants.OFFICIAL_WEB, Constants.OFFICIAL_IMAGE);
					//当事件无图时，建立url事件
					else if (mUrl != null)
						shareQQ.shareToQQ(mTitle, mDescription,
								 mUrl, mThumbUrl);
					//当事件有图
					else if(mBitmap !=null)
						shareQQ.shareToQQ( mThumbUrl);
					break;
				}
				// QQ Zone has no image-only branch, so bitmap-only content takes the web form with
				// a null URL.
				case 4: {
					//当事件为默认的推荐事件时，推荐应用
					if (mUrl == null && mBitmap == null)
						shareQQ.shareToQzone( mContent, mContent, Constants.OFFICIAL_WEB, Constants.OFFICIAL_IMAGE);
					//如果事件无图，建立url事件
					else 
						shareQQ.shareToQzone(mTitle, mDescription,
								mUrl, mThumbUrl);
					break;
				}
				}
				
				// Reached for every row not handled by the early return above.
				ShareDialog.this.dismiss();
			}
		});
	}

	public ShareWeChat getWeChat() {
		return shareWeChat;
	}
	
	public ShareWeibo getWeibo() {
		return shareWeibo;
	}

	/*
	 * @initilize a share dialog
	 * @called by application
	 */
	public static ShareDialog initialShare(Context ctx) {
		UsageStatThread.setUsageStat(ctx, "T_0_29_0", "1", "");
		// The three helpers are rebuilt together with this call's context only when shareQQ or
		// shareWeChat is null; otherwise the earlier instances are reused.
		if (shareQQ == null || shareWeChat == null || shareQQ == null) {
			shareWeibo = new ShareWeibo(ctx);
			shareWeChat = new ShareWeChat(ctx);
			shareQQ = new ShareQQ(ctx);
		}
		return new ShareDialog(ctx);
	}

	/*
	 * @the interface to prepare data params is text if contain text images, text
	 * text, title, description thumb image image title, thumb image content_url
	 */
	public void setShareMsg(String text, Bitmap bitmap, String title,
			String description, String url, Bitmap thumb, String thumbUrl) {
		// A thumbnail URL takes priority: its downloaded bytes become mThumb, and the thumb
		// argument is ignored.
		if(thumbUrl != null){
			byte[] content = Util.getHtmlByteArray(thumbUrl);
			mThumbUrl = thumbUrl;
			mThumb = BitmapFactory.decodeByteArray(content, 0, content.length);
		}else if (thumb !=null || bitmap != null){
			// 1.存图
			File f1 = new File(SDCARD_ROOT + "/" + mContext.getString(R.string.app_name));
        	if (!f1.exists())
				f1.mkdir();
			f1 = new File(SDCARD_ROOT + "/" + mContext.getString(R.string.app_name) + Constants.TMP_THUMB_PATH);
			OutputStream os = null;
			try {
				os = new FileOutputStream(f1);
				os.write(Util.bmpToByteArray(thumb != null ? thumb : bitmap, false));
				os.flush();
				os.close();
				// The path is recorded only after a successful write; on any failure it becomes
				// null.
				mThumbUrl = f1.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
				mThumbUrl = null;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Holds the thumb argument even when the file came from the bitmap, so a web share
			// without a thumb gets null.
			mThumb = thumb;
		}
		// These fields are always overwritten, nulls included, because their nullness selects the
		// branch on click.
		mContent = text;
		mBitmap = bitmap;
		mTitle = title;
		mDescription = description;
		mUrl = url;
	}
}
