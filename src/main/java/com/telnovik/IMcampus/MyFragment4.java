/*
 * Shows the signed-in user's profile and lets them edit nickname, mood, phone and email, change
 * their photo, and log out. onCreateView reads user_id from the "campus_im" preferences, loads the
 * stored photo through RetrieveImage, and asks DatabaseUtil for the profile, whose callback fills
 * the text views unless refreshData has already supplied a Person. Each edit row opens a dialog
 * prefilled from my_self; confirming writes the value into my_self and sends the whole object
 * through NetworkUtil.alterMySelf. A picked image is scaled into a 150x150 thumbnail and a
 * width-capped full copy, both cached as PNGs and each uploaded on its own thread. The static ctx
 * set by newInstance backs all preferences, dialogs and utilities, so newInstance must run before
 * the view is created.
 */
package com.telnovik.IMcampus;

import com.telnovik.configuration.URLConfigClass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnovik.main.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.FileEntity;

@SuppressWarnings("deprecation")
public class MyFragment4 extends Fragment {

	/**
	 * Profile being shown and edited; null until the database callback or refreshData delivers
	 * one, and reloaduserinfo and the dialog confirm handlers write into it directly.
	 */
	private Person my_self;
	private String user_id;
	private String url;
	/**
	 * Set by refreshData; once true the database callback no longer replaces my_self, so a Person
	 * pushed in through refreshData wins even if the local load finishes later.
	 */
	private boolean getok = false;

	/**
	 * Static, so the context passed to the most recent newInstance call is shared by every
	 * instance of this fragment.
	 */
	private static Context ctx;
	private static final String TEXT_CHAT = "CHAT";

	private TextView trealname;
	private TextView tuser_name;
	private TextView tnickname;
	private TextView tuser_type;
	private TextView tphone_number;
	private TextView temail;
	private TextView tuser_id;
	private TextView tmood;
	private Bitmap bitmap = null;
	private NetworkUtil network;
	private ImageView userphoto;
	/**
	 * Shared by all four edit dialogs; each tap replaces it, and a confirm handler reads whatever
	 * EditText the field holds when the button is pressed.
	 */
	private EditText newdata;
	private RelativeLayout relative_photo;
	private LinearLayout nicknamelayout;
	private LinearLayout moodlayout;
	private LinearLayout phonelayout;
	private LinearLayout emaillayout;

	/**
	 * Request code that lets onActivityResult recognise the result of the image chooser started in
	 * showFileChooser.
	 */
	private static final int FILE_SELECT_CODE = 0;

	/**
	 * Keeps the context in the static ctx field and attaches an empty argument bundle; no
	 * per-instance data is passed in.
	 */
	public static MyFragment4 newInstance(Context context) {
		ctx = context;
		MyFragment4 f = new MyFragment4();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	/**
	 * Copies each Person field into its view; the id shown comes from preferences, not from the
	 * Person. Needs my_self set and the views inflated.
	 */
	public void setuserinfo() {
		trealname.setText(my_self.getRealname());
		tuser_name.setText(my_self.getUser_name());
		tnickname.setText(my_self.getNickname());
		tuser_type.setText(my_self.getUser_type());
		tphone_number.setText(my_self.getPhone_number());
		temail.setText(my_self.getEmail());
		tmood.setText(my_self.getMood());
		tuser_id.setText(user_id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SharedPreferences pref = ctx.getSharedPreferences("campus_im",
				Context.MODE_PRIVATE);
		// Falls back to an empty id when none is stored; that value is still used for the image
		// lookup, the database request and NetworkUtil.
		user_id = pref.getString("user_id", "");
		View view = inflater.inflate(R.layout.imcampus_myfragment4, container,
				false);
		trealname = (TextView) view
				.findViewById(R.id.message_fragment3_realname);
		tuser_name = (TextView) view
				.findViewById(R.id.message_fragment3_username);
		tnickname = (TextView) view
				.findViewById(R.id.message_fragment3_nickname);
		tuser_type = (TextView) view
				.findViewById(R.id.message_fragment3_user_type);
		tphone_number = (TextView) view
				.findViewById(R.id.message_fragment3_phone_number);
		temail = (TextView) view.findViewById(R.id.message_fragment3_email);
		tuser_id = (TextView) view.findViewById(R.id.message_fragment3_user_id);
		userphoto = (ImageView) view
				.findViewById(R.id.message_fragment3_user_photo);
		// The bundled icon is set first, so the view has an image unless setImage replaces it.
		userphoto.setImageResource(R.drawable.icon);
		tmood = (TextView) view.findViewById(R.id.message_fragment3_mood);
		RetrieveImage r = new RetrieveImage(ctx);
		r.setImage(userphoto, user_id);
		// whatToPost3 is overridden to take the loaded Person; it is skipped once refreshData has
		// run.
		DatabaseUtil database = new DatabaseUtil(ctx, user_id) {
			@Override
			public void whatToPost3(Person myself) {
				if (getok == false) {
					my_self = myself;
					setuserinfo();
				}
			}
		};
		database.applyForGetData(3);
		network = new NetworkUtil(ctx, user_id);
		relative_photo = (RelativeLayout) view
				.findViewById(R.id.relative_photo);
		nicknamelayout = (LinearLayout) view.findViewById(R.id.user_nickname);
		phonelayout = (LinearLayout) view.findViewById(R.id.user_phone);
		emaillayout = (LinearLayout) view.findViewById(R.id.user_email);
		moodlayout = (LinearLayout) view.findViewById(R.id.user_mood);
		nicknamelayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (my_self == null) {
					return;
				}
				newdata = new EditText(ctx);
				// Reads my_self when the row is tapped; a tap before the profile has loaded
				// is ignored.
				newdata.setText(my_self.getNickname());
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle("请输入昵称")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(newdata)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Mutates my_self in place and sends the whole Person; the
										// text view is not refreshed here, so the screen keeps the
										// old value until setuserinfo runs again.
										my_self.setNickname(newdata.getText()
												.toString());
										network.alterMySelf(my_self);
									}
								}).setNegativeButton("取消", null).show();
				// Called after show so the prefilled text is selected and typing replaces it.
				newdata.selectAll();
			}
		});
		moodlayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (my_self == null) {
					return;
				}
				newdata = new EditText(ctx);
				newdata.setText(my_self.getMood());
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle("请输入个性签名")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(newdata)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										my_self.setMood(newdata.getText()
												.toString());
										network.alterMySelf(my_self);
									}
								}).setNegativeButton("取消", null).show();
				newdata.selectAll();
			}
		});
		phonelayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (my_self == null) {
					return;
				}
				newdata = new EditText(ctx);
				newdata.setText(my_self.getPhone_number());
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle("请输入电话")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(newdata)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										my_self.setPhone_number(newdata
												.getText().toString());
										network.alterMySelf(my_self);
									}
								}).setNegativeButton("取消", null).show();
				newdata.selectAll();
			}
		});
		emaillayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (my_self == null) {
					return;
				}
				newdata = new EditText(ctx);
				newdata.setText(my_self.getEmail());
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle("请输入邮箱")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(newdata)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										my_self.setEmail(newdata.getText()
												.toString());
										network.alterMySelf(my_self);
									}
								}).setNegativeButton("取消", null).show();
				newdata.selectAll();
			}
		});
		relative_photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFileChooser();
			}
		});

		LinearLayout logoutLayout = (LinearLayout) view
				.findViewById(R.id.message_fragment3_logoutLayout);
		logoutLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Logs out on the server, then sets logstate to 0 in the same preferences file
				// before switching screens.
				network.loginout();
				// 清空本地
				SharedPreferences mSharedPreferences = ctx.getSharedPreferences(
						"campus_im", Context.MODE_PRIVATE);
				// commit writes synchronously, so the new logstate is stored before the activity
				// is finished.
				mSharedPreferences.edit().putInt("logstate", 0).commit();

				// Activity 跳转
				Intent intent = new Intent();
				intent.setClass(ctx, IMmainActivity.class);
				// The hosting activity is finished and IMmainActivity started in its place,
				// leaving no profile screen to return to.
				MyFragment4.this.getActivity().finish();
				MyFragment4.this.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Sets getok before assigning so a database callback arriving afterwards cannot overwrite this
	 * Person.
	 */
	public void refreshData(Person myself) {
		getok = true;
		my_self = myself;
		setuserinfo();
	}

	/**
	 * Reverse of setuserinfo for the four editable fields: copies the text views back into
	 * my_self, which must already be set.
	 */
	public void reloaduserinfo() {
		my_self.setNickname(tnickname.getText().toString());
		my_self.setPhone_number(tphone_number.getText().toString());
		my_self.setEmail(temail.getText().toString());
		my_self.setMood(tmood.getText().toString());
	}

	/**
	 * Asks for any openable image through a system chooser; if no app can handle the request the
	 * exception is swallowed and nothing happens.
	 */
	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(intent, "设置头像"),
					FILE_SELECT_CODE);
		} catch (ActivityNotFoundException ex) {

		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FILE_SELECT_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// Get the Uri of the selected file
				Uri uri = data.getData();
				// The content Uri is turned into a file path through FileUtils, and the file is
				// read back through FileEntity's input stream.
				String path = FileUtils.getPath(ctx, uri);
				File file = new File(path);
				FileEntity entity = new FileEntity(file, "binary/octet-stream");
				try {
					InputStream is = entity.getContent();
					// decodeStream returns null for data it cannot decode; such a pick is
					// ignored.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					if (bitmap == null) {
						break;
					}
					// 计算所设图片的缩放尺度
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int newWidth;
					int newHeight;
					float scaleWidth;
					float scaleHeight;
					// 定义比例因子
					newWidth = 150;
					newHeight = 150;
					// Scales are computed per axis, so the thumbnail is always 150x150 whatever
					// the source shape; e.g. 300x600 gives scales 0.5 and 0.25, squeezing the
					// height.
					scaleWidth = (float) newWidth / width;
					scaleHeight = (float) newHeight / height;
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);// 控制比例系数
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
							width, height, matrix, true);
					// The thumbnail is shown at once and passed to RetrieveImage.updatemyicon
					// before being cached as user_id + "_little.png" in the external cache
					// directory.
					userphoto.setImageBitmap(resizedBitmap);
					RetrieveImage r = new RetrieveImage(ctx);
					// 更新自己的图标
					r.updatemyicon(user_id, resizedBitmap);
					// 存入缓存
					File f = new File(ctx.getExternalCacheDir(), user_id
							+ "_little.png");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 0 does not reduce image quality.
					resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
					byte[] bitmapdata = bos.toByteArray();
					FileOutputStream fos = new FileOutputStream(f);
					try {
						fos.write(bitmapdata);
					} finally {
						fos.close();
					}
					// 上传小图标
					new upLoadFileThread(f).start();
					File f1 = new File(ctx.getExternalCacheDir(), user_id
							+ "_big.png");
					// The full-size copy is capped by width only: any source wider than 640 is
					// scaled to 640 wide keeping its aspect ratio, e.g. 1280x960 becomes
					// 640x480; a tall image at most 640 wide is stored at its own size.
					if (width > 640) {
						newHeight = 640;
						newWidth = 640;
						scaleWidth = (float) newWidth / width;
						// The width factor is reused for the height so the aspect ratio is kept.
						scaleHeight = scaleWidth;
						matrix = new Matrix();
						matrix.postScale(scaleWidth, scaleHeight);// 控制比例系数
						resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
								width, height, matrix, true);
						bos = new ByteArrayOutputStream();
						resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
						bitmapdata = bos.toByteArray();
						fos = new FileOutputStream(f1);
						try {
							fos.write(bitmapdata);
						} finally {
							fos.close();
						}
					} else {
						bos = new ByteArrayOutputStream();
						// Here the decoded bitmap is written unscaled.
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
						bitmapdata = bos.toByteArray();
						fos = new FileOutputStream(f1);
						try {
							fos.write(bitmapdata);
						} finally {
							fos.close();
						}
					}
					// 上传所设置图标
					new upLoadFileThread(f1).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uploads one file off the UI thread; the target URL is built from URLConfigClass.SVR_10 when
	 * run starts, and UploadUtil sends the file there.
	 */
	private class upLoadFileThread extends Thread {
		UploadUtil uploadUtil = new UploadUtil();
		File file = null;
		String url = "";

		public upLoadFileThread(File f) {
			file = f;
		}

		@Override
		public void run() {
			url = "http://"+URLConfigClass.SVR_10+"/campus/upload_file/";
			uploadUtil.uploadFile(file, url);
		}
	}

}
