/*
 * Shows a dialog that displays the target folder, an editable file name and the file size,
 * downloads the file through UrlDownloader, and then offers to open it. mHandler, created in
 * onCreate, receives the downloader's messages: 1 is finished, 2 is progress with a "percent"
 * value in the data bundle, 3 is a network error and 4 is a write failure. The yes button's label
 * holds the state: "下载" starts a download, and after success the label becomes "打开" if an
 * installed app can view the file type. Closing or cancelling the dialog stops any download that
 * has not finished.
 */
package com.telnovik.customizedui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnovik.main.R;
import com.telnovik.utils.UrlDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class CustomizedDialog extends Dialog {
	/**
	 * Only the finish message sets this to true. While it is false, cancel and the close button
	 * stop the downloader.
	 */
	private boolean download_success = false;
	// 文件名，文件路径，文件大小等设置
	private String mFileName = "";
	private String mFilePath = "";
	private String mUrl = "";
	private long mContentLength = 0; // 文件大小，在constructor中接收的参数
	private String mFileSizeStr = ""; // 文件大小的抽象表示String，例如1.4KB
	private String mCookie = "";
	private UrlDownloader mDownloader;
	private ProgressBar pbar;
	private Button buttonYes;
	private TextView fileSizeTextView;
	private EditText fileNameEditText;
	private Handler mHandler;
	private Context mContext;
	private String mFileType; // 文件类型，主要是和后缀有关
	// 和文件类型有关的成员
	
	
	private static HashMap<String, String> mFileSuffixTypeHash; // 存储了后缀和文件类型的对应，在oncreate初始化

	public CustomizedDialog(Context context,		
			String theUrl, 
			String theFileName,
			long theContentLength,
			String theCookie){
		super(context, R.style.ThemeHoloLightDialog);
		this.mContext = context;
		this.mUrl = theUrl;
		this.mFileName = theFileName;
		this.mFilePath = "";
		this.mContentLength = theContentLength;
		this.mCookie = theCookie;
	}
	
	// 当用户没有下载完成点击关闭时，stop目前的下载
	@Override
	public void cancel(){
		// Runs when the dialog is cancelled, for example by the back key. The downloader is
		// stopped after the dialog closes.
		super.cancel();
		// 点击取消的时候，需要销毁目前的download
		if (mDownloader != null && download_success == false){
			mDownloader.stop();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sso_custom_dialog);
		setTitle("文件下载");
		
		pbar = (ProgressBar) findViewById(R.id.custom_dialog_pbar);
		pbar.setVisibility(View.GONE);
		fileNameEditText = (EditText) findViewById(R.id.custom_dialog_edittext_filename);
		fileNameEditText.setText(mFileName);
		
		// 初始化文件后缀存储
		mFileSuffixTypeHash = new HashMap<String, String>();
		// The map is static, so all instances share it, but it is rebuilt on every onCreate. Keys
		// are lower-case suffixes and are matched exactly.
		String[] fileSuffixArr = new String[]{"pdf","doc","docx","ppt","pptx","xls","xlsx","txt","apk"};
		String[] fileTypeArr = new String[]{"application/pdf","application/msword","application/msword",
				"application/vnd.ms-powerpoint","application/vnd.ms-powerpoint","application/vnd.ms-excel",
				"application/vnd.ms-excel","text/plain","application/vnd.android.package-archive"};
		for (int i = 0; i < fileSuffixArr.length; i++){
			mFileSuffixTypeHash.put(fileSuffixArr[i], fileTypeArr[i]);
		}
		
		// 初始化文件大小
		if (this.mContentLength > 0){
			// Shows the size in KB, switching to MB above 1024 KB, and cuts it to two decimals
			// without rounding. For example, 1500 bytes is 1.4648438 KB and shows as "1.46KB";
			// 1572864 bytes is 1536 KB and shows as "1.5MB".
			Float fileSize = this.mContentLength/1024.0f;
			String fileSizeUnit = "KB";
			if (fileSize > 1024.0){
				fileSize /= 1024.0f;
				fileSizeUnit = "MB";
			}
			this.mFileSizeStr = fileSize.toString();
			// 保存2位小数
			if (mFileSizeStr.indexOf(".") != -1){
				int i = (mFileSizeStr.length()>(mFileSizeStr.indexOf(".")+3))?mFileSizeStr.indexOf(".")+3:mFileSizeStr.length();
				mFileSizeStr = mFileSizeStr.substring(0,i);
			}
			this.mFileSizeStr += fileSizeUnit;
		}
		else{
			this.mFileSizeStr = "将在下载时获取";
		}
		
		// 设置文件路径
		mFilePath = Environment.getExternalStorageDirectory().getPath() + "/TelnoVik/download/";
		TextView filePahtTv = (TextView) findViewById(R.id.custom_dialog_text_filepath);
		filePahtTv.setText(mFilePath);
		
		fileSizeTextView = (TextView) findViewById(R.id.custom_dialog_text_filesize);
		fileSizeTextView.setText(mFileSizeStr);
		
		// A Handler created with no arguments is bound to the looper of the thread running
		// onCreate, so its view updates run on that thread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if (msg.what == 1){ // 文件下载结束，通知结束
					download_success = true;
					pbar.setVisibility(View.GONE);	
					fileSizeTextView.setText(mFileSizeStr + " -- 下载完成");
					// If the type is unknown or no app can view it, the label stays "下载", and
					// pressing the re-enabled button starts the download again.
					mFileType = checkSupportFileType(mFileName);
					if (mFileType != null){
						Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
						viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromFile(new File(mFilePath + mFileName));
						viewIntent.setDataAndType(uri, mFileType);
						if (isIntentAvailable(mContext, viewIntent)){
							buttonYes.setText("打开");
						}
						
					}
					
					buttonYes.setEnabled(true);
				}	
				else if (msg.what == 2){ // 文件正在下载、更新进度显示
					// 先判断是否要显示progressbar
					if (!pbar.isShown() && msg.getData().getInt("percent")>=1){
						pbar.setVisibility(View.VISIBLE);
					}
					
					fileSizeTextView.setText(mFileSizeStr + " -- " + msg.getData().getInt("percent") + "%");
					pbar.setProgress(msg.getData().getInt("percent"));
				}
				else if (msg.what == 3){ // 读取网络错误
					pbar.setVisibility(View.GONE);
					fileSizeTextView.setText("读取数据失败，请检查网络链接，稍后重试");
					// Re-enabling the button with its download label lets the user try again.
					buttonYes.setEnabled(true);
				}
				else if (msg.what == 4){ // 写入文件失败
					pbar.setVisibility(View.GONE);
					fileSizeTextView.setText("写入外部存储失败，请检查您的存储设备(如SD卡)");
					buttonYes.setEnabled(true);
				}
			};
		};
		
		
		buttonYes = (Button) findViewById(R.id.custom_dialog_button_yes);
		buttonYes.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 执行下载工作
				if (((Button)v).getText().equals("下载")){
					v.setEnabled(false);
					// 用户可能修改了filename，因此需要手动读取下
					mFileName = fileNameEditText.getText().toString();
					
					mDownloader = new UrlDownloader(mHandler,mUrl,mFileName,mContentLength,mCookie);
					mDownloader.download();		
				}
				// 打开文件
				else if (((Button)v).getText().equals("打开")){
					// Opening requires mContext to be an Activity, because the start call casts
					// it. The intent uses the type found when the download finished.
					dismiss();
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri = Uri.fromFile(new File(mFilePath + mFileName));
					viewIntent.setDataAndType(uri, mFileType);
					((Activity) mContext).startActivity(viewIntent);
				}
			}
		});

		Button buttonNo = (Button) findViewById(R.id.custom_dialog_button_no);
		buttonNo.setSingleLine(true);
		buttonNo.setText("关闭");
		buttonNo.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 是否停止下载
				if (mDownloader != null && download_success == false){
					mDownloader.stop();
				}
				dismiss();
			}
		});
	}
	// 根据filename的后缀，返回其文件类型；不支持的后缀返回null
	private String checkSupportFileType(String filename) {
		// 先得到后缀
		int dotIndex = filename.lastIndexOf(".");
		// 后缀不合法，返回null
		if (dotIndex == -1 || dotIndex == filename.length() - 1)
			return null;

		// For example, "report.docx" maps to application/msword, while "notes.PDF" finds no key
		// and returns null.
		String suffix = filename.substring(dotIndex + 1, filename.length());
		return mFileSuffixTypeHash.get(suffix);
	}
	
	/**
	 * Asks the package manager for activities that match the intent with MATCH_DEFAULT_ONLY, which
	 * fits the CATEGORY_DEFAULT that callers add. Returns true if at least one activity matches.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {  
	      final PackageManager packageManager = context.getPackageManager();  
	      List<ResolveInfo> list =  
	              packageManager.queryIntentActivities(intent,  
	                      PackageManager.MATCH_DEFAULT_ONLY);  
	      return list.size() > 0;  
	  }  
	
	@Override
	protected void onStop(){
		Log.d("dialog", "onStop");
	}
	
}
