/*
 * Loads three kinds of picture: small avatars keyed by user id into an ImageView, small message
 * pictures shown as an ImageSpan over the message text in a TextView, and large pictures into a
 * MyImageView. Each setImage shows a cached, on-disk or default picture at once and may start a
 * loadImage task that downloads the file, saves it under the external cache dir and hands the
 * bitmap to a callback on the UI thread. The instances share static state: the soft-reference
 * bitmap cache, the per-user avatar flags, max_width and isonline. initial() must run before any
 * setImage or updatemyicon call, since both maps stay null until then.
 */
package com.telnovik.IMcampus;

import com.telnovik.configuration.URLConfigClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.xiaoli.MyImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
class RetrieveImage {
	// 存储所有曾经下载过的头像SoftReference
	private static Map<String, SoftReference<Bitmap>> imageCache;
	/**
	 * Per user id, true once the server answered 404 for the avatar, false once an avatar is known
	 * (downloaded or set through updatemyicon). A missing entry means the avatar has not been
	 * checked, and setImage(ImageView) takes that as the cue to read disk and download.
	 */
	private static Map<String, Boolean> noImageList;
	/**
	 * Width in pixels that message pictures are scaled down to, set through setWidth; being
	 * static, it applies to every instance.
	 */
	private static int max_width;
	/**
	 * Cleared by an UnknownHostException, so no further download starts; set back to true by each
	 * new instance (a screen that opens), which so tries the download again.
	 */
	private static boolean isonline = true;
	private Context ctx;

	/**
	 * Base download URL; each request appends the user id or encoded message name plus a
	 * "_little.png" or "_big.png" suffix.
	 */
	private String url = "http://"+URLConfigClass.SVR_10+"/telnovik/download_file/";

	public RetrieveImage(Context ctx) {
		this.ctx = ctx;
		isonline = true;
	}

	public interface loadimagecallback {
		public void onloadedimage(Bitmap bitmap, String user_id,
				ImageView userimage);

		public void onloadedimage(Bitmap bitmap, String msg, TextView msgimage);

		public void onloadedimage(Bitmap bitmap, String filename,
				MyImageView bigimage);

	}

	/**
	 * Replaces both static maps, so every cached bitmap and avatar flag is dropped for all
	 * instances.
	 */
	public void initial() {
		imageCache = new HashMap<>();
		noImageList = new HashMap<>();
	}

	public void setWidth(int width) {
		max_width = width;
	}

	/**
	 * Returns the file only when its canonical path lies strictly inside the cache dir, for
	 * example "../x_little.png" resolves to the parent and yields null, as does an IOException.
	 * Callers treat null as no disk copy and skip both the read and the write.
	 */
	private File cacheFile(String name) {
		File dir = ctx.getExternalCacheDir();
		File f = new File(dir, name);
		try {
			String base = (dir != null ? dir : new File(".")).getCanonicalPath();
			if (f.getCanonicalPath().startsWith(base + File.separator))
				return f;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Caches the given bitmap and marks the user as having an avatar, so later setImage(ImageView)
	 * calls for this id take the cached branch with no download.
	 */
	public void updatemyicon(String user_id, Bitmap meimage) {
		SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(meimage);
		imageCache.put(user_id, softReference);
		noImageList.put(user_id, false);
	}

	/**
	 * On the first call for an id, this shows the disk copy or the default avatar and downloads;
	 * the downloader then records the flag. Later calls follow that flag: true shows the default
	 * avatar, false shows the soft-cached bitmap, or else decodes the disk copy, with no download.
	 */
	public void setImage(ImageView userimage, final String user_id) {
		// 首先查看hash表有无
		Bitmap bitmap = null;
		if (noImageList.get(user_id) == null) {
			File f = cacheFile(user_id + "_little.png");
			// 若找到的话，则直接试图从硬盘中获取
			if (f != null && f.exists()) {
				try {
					bitmap = BitmapFactory.decodeFile(f.getPath());
					userimage.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 硬盘中没有，给个默认头像
				userimage.setImageResource(R.drawable.imcampus_default_touxiang);
			}
			// The download runs even after a disk copy was shown. If it fails with an IOException,
			// no flag is written, so the next call for this id downloads again.
			if (isonline == true) {
				new loadImage(user_id, userimage, new loadimagecallback() {
					@Override
					public void onloadedimage(Bitmap bitmap,
							String user_id, ImageView userimage) {
						if (bitmap != null) {
							SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(
									bitmap);
							imageCache.put(user_id, softReference);
							userimage.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onloadedimage(Bitmap bitmap, String msg,
							TextView msgimage) {

					}

					@Override
					public void onloadedimage(Bitmap bitmap,
							String filename, MyImageView bigimage) {

					}
				}, 0).execute(url + user_id + "_little.png");
			}
		} else {
			if (noImageList.get(user_id))
				userimage.setImageResource(R.drawable.imcampus_default_touxiang);
			else {
				SoftReference<Bitmap> softReference = imageCache.get(user_id);
				if (softReference == null
						|| softReference.get() == null) {
					File f = cacheFile(user_id + "_little.png");
					// 若找到的话，则直接试图从硬盘中获取
					if (f != null && f.exists()) {
						try {
							bitmap = BitmapFactory.decodeFile(f.getPath());

							SoftReference<Bitmap> newReference = new SoftReference<Bitmap>(
									bitmap);
							imageCache.put(user_id, newReference);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else
					bitmap = softReference.get();

				userimage.setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * msg is both the picture name and the text that the span covers. A soft-cache hit, the disk
	 * copy or the default image is scaled, cached and shown now. A download starts only when
	 * neither the cache nor the disk has the picture.
	 */
	public void setImage(final TextView msgimage, final String msg) {
		// 首先查看hash表有无
		Bitmap bitmap = null;

		SoftReference<Bitmap> softReference = imageCache.get(msg);
		if (softReference == null || softReference.get() == null) {
			File f = cacheFile(msg + "_little.png");
			// 若找到的话，则直接试图从硬盘中获取
			if (f != null && f.exists()) {
				try {
					bitmap = BitmapFactory.decodeFile(f.getPath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 硬盘中没有，给个默认图片
				BitmapFactory.Options opt = new BitmapFactory.Options();

				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				bitmap = BitmapFactory.decodeStream(ctx.getResources()
						.openRawResource(R.drawable.default_image), null, opt);
				if (isonline == true) {

					new loadImage(msg, msgimage, new loadimagecallback() {

						@Override
						public void onloadedimage(Bitmap bitmap,
								String user_id, ImageView userimage) {

						}

						@Override
						public void onloadedimage(Bitmap bitmap,
								String msg, TextView msgimage) {

							if (bitmap != null) {
								int width = bitmap.getWidth();
								int height = bitmap.getHeight();
								if (width > max_width) {
									// Example: width 800 with max_width 400 gives ratio 0.5, so
									// the bitmap becomes 400 wide and half its height.
									float ratio = ((float) max_width) / width;
									Matrix matrix = new Matrix();
									matrix.postScale(ratio, ratio);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0,
											width, height, matrix, true);
								}
								SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(
										bitmap);
								imageCache.put(msg, softReference);
								// The TextView may show a different message by the time the
								// download ends; it is updated only if its text still equals msg.
								if (msgimage.getText().toString().equals(msg)) {
									SpannableString spannedMsg = new SpannableString(
											msg);
									ImageSpan imgsp = new ImageSpan(ctx,
											bitmap);
									spannedMsg.setSpan(imgsp, 0, msg.length(),
											Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									msgimage.setText(spannedMsg);
								}
							}

						}

						@Override
						public void onloadedimage(Bitmap bitmap,
								String filename, MyImageView bigimage) {

						}
					}, 1).execute(url + android.net.Uri.encode(msg) + "_little.png");
				}

			}
		} else
			bitmap = softReference.get();
		// This step is reached for a cache hit, the disk copy or the default image. Cached bitmaps
		// were stored already scaled, so they pass through unchanged.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width > max_width) {
			float ratio = ((float) max_width) / width;
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
					true);
		}
		SoftReference<Bitmap> newReference = new SoftReference<Bitmap>(bitmap);
		imageCache.put(msg, newReference);
		SpannableString spannedMsg = new SpannableString(msg);
		ImageSpan imgsp = new ImageSpan(ctx, bitmap);
		spannedMsg.setSpan(imgsp, 0, msg.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		msgimage.setText(spannedMsg);

	}

	/**
	 * A disk copy wins and no download happens. Otherwise the soft-cached bitmap or the default
	 * image shows until the download replaces it. The cache lookup shares keys with message
	 * pictures, and the downloaded big bitmap is not cached.
	 */
	public void setImage(final MyImageView bigimage, final String filename) {
		// 首先查看硬盘缓存有无
		File f = cacheFile(filename + "_big.png");
		// 若找到的话，则直接试图从硬盘中获取
		if (f != null && f.exists()) {
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeFile(f.getPath());
				bigimage.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			SoftReference<Bitmap> softReference = imageCache.get(filename);
			if (softReference == null || softReference.get() == null) {
				// 硬盘中没有，给个默认图片
				BitmapFactory.Options opt = new BitmapFactory.Options();

				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				Bitmap bitmap = BitmapFactory.decodeStream(ctx.getResources()
						.openRawResource(R.drawable.default_image), null, opt);
				bigimage.setImageBitmap(bitmap);
			} else {
				bigimage.setImageBitmap(softReference.get());
			}
			if (isonline == true) {
				new loadImage(filename, bigimage, new loadimagecallback() {
					@Override
					public void onloadedimage(Bitmap bitmap,
							String user_id, ImageView userimage) {
					}

					@Override
					public void onloadedimage(Bitmap bitmap,
							String msg, TextView msgimage) {
					}

					@Override
					public void onloadedimage(Bitmap bitmap,
							String filename, MyImageView bigimage) {
						if (bitmap != null) {
							bigimage.setImageBitmap(bitmap);
						}
					}
				}, 2).execute(url + android.net.Uri.encode(filename) + "_big.png");
			}
		}

	}

	/**
	 * One task per request. The constructor overload sets only its own name/view pair, and
	 * taskType must match it, because onPostExecute and the disk file name dispatch on taskType
	 * alone: 0 avatar, 1 message picture, 2 big picture.
	 */
	private class loadImage extends AsyncTask<String, Void, Bitmap> {
		private loadimagecallback callback;
		private ImageView userimage;
		private String user_id;
		private int taskType;
		private TextView msgimage;
		private String msg;
		private MyImageView bigimage;
		private String filename;

		public loadImage(String user_id, ImageView userimage,
				loadimagecallback callback, int taskType) {
			super();
			this.callback = callback;
			this.userimage = userimage;
			this.user_id = user_id;
			this.taskType = taskType;
		}

		public loadImage(String msg, TextView msgimage,
				loadimagecallback callback, int taskType) {
			super();
			this.callback = callback;
			this.msg = msg;
			this.msgimage = msgimage;
			this.taskType = taskType;
		}

		public loadImage(String filename, MyImageView bigimage,
				loadimagecallback callback, int taskType) {
			super();
			this.callback = callback;
			this.filename = filename;
			this.bigimage = bigimage;
			this.taskType = taskType;
		}

		@Override
		protected Bitmap doInBackground(String... arg0) {
			// Runs on a background thread and yields null on any failure, which every callback
			// skips.
			Bitmap bitmap = downLoadBitmapFromURL(arg0[0]);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so callbacks may touch the views.
			if (taskType == 0) {
				callback.onloadedimage(result, user_id, userimage);

			} else if (taskType == 1) {
				callback.onloadedimage(result, msg, msgimage);
			} else {
				callback.onloadedimage(result, filename, bigimage);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		private Bitmap downLoadBitmapFromURL(String imageURL) {
			try {
				URL url = new URL(imageURL);
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				// Times in milliseconds: 10 s to read, 3 s to connect.
				con.setReadTimeout(10000);
				con.setConnectTimeout(3000);
				con.setRequestMethod("GET");
				con.connect();
				if (con.getResponseCode() == 200) {
					InputStream inputStream = con.getInputStream();

					// 将反馈流直接解码成位图
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

					inputStream.close();
					// 将该图片保存到硬盘中去
					File f;
					if (taskType == 0) {
						f = cacheFile(user_id + "_little.png");
					} else if (taskType == 1) {
						f = cacheFile(msg + "_little.png");
					} else {
						f = cacheFile(filename + "_big.png");
					}
					if (f != null) {
						FileOutputStream fos = new FileOutputStream(f);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();

						// PNG is lossless, so the quality argument 0 is ignored.
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);

						byte[] bitmapdata;
						bitmapdata = bos.toByteArray();

						try {
							fos.write(bitmapdata);
						} finally {
							fos.close();
						}
					}

					inputStream.close();
					if (taskType == 0) {
						noImageList.put(user_id, false);
					}
					// The unscaled bitmap is returned; type-1 callbacks scale it themselves.
					return bitmap;
				} else if (con.getResponseCode() == 404) {
					// 该用户没有头像
					if (taskType == 0)
						noImageList.put(user_id, true);
				}
				con.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				isonline = false;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

	}

}
