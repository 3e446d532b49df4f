/*
 * Shows the installed app version, asks a server for the newest version, and when an update is due
 * fetches the APK's size and passes it to CustomizedDialog for the download. The network work runs
 * on background threads that each post one Message code to mHandler, which runs on the main
 * thread, dismisses the matching progress dialog and updates views or shows a toast. onCreate
 * reads versionName and versionCode and then chooses the download, check and web-site URLs, so it
 * must finish before downLoadFile reads mDownLoadUrl. An "open_from" extra of "notification"
 * starts the download at once and makes Up and Back open MainActivity.
 */
package com.telnovik.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.customizedui.CustomizedDialog;
import com.telnovik.main.MainActivity;
import com.telnovik.main.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class UpdateActivity extends SherlockActivity {

  /**
   * Same object as this; lets the anonymous handler and listeners pass the activity as a Context
   * to dialogs and toasts.
   */
  private Activity mActivity;

  /**
   * Shown by downLoadFile before its thread starts; dismissed by mHandler on either file-info
   * result.
   */
  private ProgressDialog mGetFileInfoDialog;

  /**
   * Shown on the check button click; dismissed by mHandler on either check result.
   */
  private ProgressDialog mCheckUpdateDialog;

  /**
   * Message codes; each background thread sends one code per run, either the finished or the fail
   * code of its pair.
   */
  private static final int GET_FILEINFO_FINISHED = 1;

  private static final int GET_FILEINFO_FAIL = 2;

  private static final int CHECK_UPDATE_FINISHED = 3;

  private static final int CHECK_UPDATE_FAIL = 4;

  /**
   * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
   */
  private Handler mHandler;

  /**
   * Release-build defaults; onCreate replaces these three URLs when the version name has three
   * parts.
   */
  private String mDownLoadUrl = URLConfigClass.APP_DOWNLOAD_URL;

  private String mCheckVersionUrl = URLConfigClass.APP_CHECK_VERSION_URL;
  
  private String mWebSiteUrl = URLConfigClass.https("mobileapp.example") + "/app_download.html";

  /**
   * Filled from PackageInfo in onCreate; they stay "" and 0 if the package lookup fails.
   */
  private String nowVersionName;

  private int nowVersionNum;
  
  /**
   * Read from the launching intent; only the value "notification", in any case, changes behaviour.
   */
  private String open_from;
  
  private Button update_url;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
    case android.R.id.home:
			// Same check as onBackPressed, so Up and Back lead to the same place.
			if(open_from!=null && open_from.equalsIgnoreCase("notification")){
				Intent intent=new Intent(UpdateActivity.this,MainActivity.class);
				startActivity(intent);
				UpdateActivity.this.finish();
			}
			else{
			  finish();
			}
      result = true;
      break;
    default:
      result = super.onOptionsItemSelected(item);
      break;
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate and setContentView for the layout to use it.
    if (DeviceDetection.IS_DEVICE_SAMSUNG) {
      setTheme(R.style.GreenThemeSamsung);
    }
    else {
      setTheme(R.style.GreenTheme);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.update);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setIcon(R.drawable.ic_action_settings);
      actionBar.setTitle("软件更新");
    }

    mActivity = this;
    
    Intent intent = getIntent();
    open_from = intent.getStringExtra("open_from");

    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        Log.d("getFileInfo", "main thread get message " + msg.what);
        if (msg.what == GET_FILEINFO_FINISHED) {
          mGetFileInfoDialog.dismiss();
          Bundle bundle = msg.getData();
          long contentLength = bundle.getLong("contentLength");
          String[] versionArr = nowVersionName.split("\\.");

          // No cookie is passed here, unlike the web-view download path; the file name is fixed.
          CustomizedDialog cd = new CustomizedDialog(mActivity, mDownLoadUrl,
                                                     "TelnoVik.apk", contentLength, null);
          cd.show();
        }
        else if (msg.what == GET_FILEINFO_FAIL) {
          mGetFileInfoDialog.dismiss();
          Toast.makeText(mActivity, "获取文件信息失败，请检查网络连接，稍后重试", Toast.LENGTH_LONG).show();
        }
        else if (msg.what == CHECK_UPDATE_FINISHED) {
          mCheckUpdateDialog.dismiss();
          
          String receivedInfo = msg.getData().getString("newVersion");
          
          // The check thread delivers "versionCode|versionName", e.g. "42|1.4.2" gives latestNum
          // 42 and latestVersion "1.4.2"; any other shape leaves the text view as it was.
          String[] revArr = receivedInfo.split("\\|");
        
          if(revArr.length==2)
          {
            int latestNum=Integer.parseInt(revArr[0]);
            String latestVersion=revArr[1];
            String showUserVersionInfo=null;
            
            if(latestNum==nowVersionNum)
            {
            	// With equal codes the names are compared as strings, character by character:
            	// "1.10.0" against "1.9.0" stops at '1' versus '9', so "1.10.0" counts as smaller.
            	if(latestVersion.compareTo(nowVersionName)==0)
            	{
            		showUserVersionInfo= "最新版本是 v"+latestVersion+", 无需更新";
            	}
            	else
            	{
            		if(latestVersion.compareTo(nowVersionName)>0)
            		{
                  showUserVersionInfo= "最新版本是 v"+latestVersion+" 开始下载更新";
                  downLoadFile();
            		}
            		else
            		{
            			showUserVersionInfo= "最新版本是 v"+latestVersion;
            		}
            	}
            }
            else
            {
            	// A higher server code starts the download; a lower one only shows the server's
            	// version.
            	if(latestNum>nowVersionNum)
            	{
            		showUserVersionInfo="最新版本是 v"+latestVersion+",开始下载更新";
            		downLoadFile();
            	}
            	else
            	{
            		showUserVersionInfo="最新版本是 v"+latestVersion;
            	}
            }
            
            TextView new_version_textview = (TextView) findViewById(R.id.update_new_version_textview);
            new_version_textview.setText(showUserVersionInfo);
          }
        }
        else if (msg.what == CHECK_UPDATE_FAIL) {
          mCheckUpdateDialog.dismiss();
          TextView new_version_textview = (TextView) findViewById(R.id.update_new_version_textview);
          new_version_textview.setText("检查更新失败，请检查网络连接，稍后重试");
        }
      }
    };

    Button checkUpdateBtn = (Button) findViewById(R.id.check_update_btn);
    checkUpdateBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Indeterminate and shown before the thread starts; both result codes dismiss it.
        mCheckUpdateDialog = ProgressDialog.show(mActivity, "", "正在检查更新，请稍候...", true);
        new Thread() {
          public void run() {
            // Lines are joined with "\n", so the JSON body is rebuilt whole before parsing.
            String receivedInfo = "";
            HttpGet httpGet = new HttpGet(mCheckVersionUrl);
            boolean success = true;
            DefaultHttpClient httpClient = null;
            try {
              HttpParams httpParameters = new BasicHttpParams();
              // 8000 ms for connecting and for each socket read.
              HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
              HttpConnectionParams.setSoTimeout(httpParameters, 8000);
              httpClient = new DefaultHttpClient(httpParameters);
              HttpResponse httpResponse = httpClient.execute(httpGet);
              HttpEntity httpEntry = httpResponse.getEntity();
              BufferedReader br = null;

              try {
                // If getContent fails, br stays null and the readLine below throws, which the
                // outer catch turns into a failure.
                br = new BufferedReader(new InputStreamReader(httpEntry.getContent()));
              } catch (IllegalStateException e) {
                success = false;
              } catch (IOException e) {
                success = false;
              }

              try {
                String innerString = null;
                while ((innerString = br.readLine()) != null) {
                  receivedInfo = receivedInfo + innerString+"\n";
                }
              } catch (IOException e) {
                success = false;
              }
              
              // The body must be JSON with string keys "ret" and "version"; a missing key throws
              // JSONException, which the outer catch also turns into a failure.
              JSONObject jsonObj = new JSONObject(receivedInfo);
              if(jsonObj.getString("ret").equalsIgnoreCase("true")){
            		  // On success receivedInfo is replaced by the "versionCode|versionName"
            		  // string the handler splits.
            		  receivedInfo=jsonObj.getString("version");
              }else{
            	  success=false;
              }

            } catch (Exception e) {
              e.printStackTrace();
              success = false;
              Log.d("check version", "failed");
            } finally {
              // Runs on every path, including exceptions, so the client's connections are
              // released.
              if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
              }
            }
            
            // Only the success message carries a bundle; the fail message holds just its code.
            Message msg = Message.obtain();
            if (success) {
              msg.what = CHECK_UPDATE_FINISHED;
              Bundle bundle = new Bundle();
              bundle.putString("newVersion", receivedInfo);
              msg.setData(bundle);
            }
            else {
              msg.what = CHECK_UPDATE_FAIL;
            }
            mHandler.sendMessage(msg);
          }
        }.start();
      }
    });

    // The application context is enough for the PackageManager lookup of this app's own package.
    Context tContext = getApplicationContext();

    nowVersionName = "";
    nowVersionNum = 0;
    try {
      PackageInfo pkginfo = tContext.getPackageManager().getPackageInfo(tContext.getPackageName(),
                                                                        0);
      nowVersionName = pkginfo.versionName;
      nowVersionNum=pkginfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.d("allrights", "package name not found");
    }

    // odd minor version: internal test build; odd patch version: public test build
    String[] versionArray = nowVersionName.split("\\.");
    // Only three-part names switch URLs. For example "2.3.0" has odd minor 3, so internal-test
    // URLs; "2.4.1" has even minor and odd patch, so test URLs; "2.4.2" gets release URLs. Other
    // lengths keep the field defaults.
    if(versionArray.length==3)
    {
    	if(Integer.parseInt(versionArray[1]) % 2==1)
    	{
    		mDownLoadUrl=URLConfigClass.APP_INER_TEST_DOWNLOAD_URL;
    		mCheckVersionUrl=URLConfigClass.APP_INER_TEST_CHECK_VERSION_URL;
    		mWebSiteUrl = URLConfigClass.https("mobileapp.example") + "/app_download_inside.html";
    	}
    	else
    	{
    		if(Integer.parseInt(versionArray[2]) % 2==1)
      	{
        	mDownLoadUrl=URLConfigClass.APP_TEST_DOWNLOAD_URL;
        	mCheckVersionUrl=URLConfigClass.APP_TEST_CHECK_VERSION_URL;
        	mWebSiteUrl = URLConfigClass.https("mobileapp.example") + "/app_download.html";
      	}
        else
      	{
          mDownLoadUrl=URLConfigClass.APP_DOWNLOAD_URL;
          mCheckVersionUrl=URLConfigClass.APP_CHECK_VERSION_URL;
          mWebSiteUrl = URLConfigClass.https("mobileapp.example") + "/app_download.html";
      	}
    	}
    }

    TextView now_version_textview = (TextView) findViewById(R.id.update_now_version_textview);
    now_version_textview.setText("您当前的版本是 v" + nowVersionName);

    // Opens WebForDownloadActivity with the URL chosen above in the "site_url" extra.
    update_url = (Button) findViewById(R.id.update_url);
    update_url.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent intent=new Intent (UpdateActivity.this,WebForDownloadActivity.class);
		    	intent.putExtra("site_url",mWebSiteUrl);
		    	UpdateActivity.this.startActivity(intent);
        }
    });

    //如果标记是从notification过来的，还要直接启动下载
	  if(open_from!=null && open_from.equalsIgnoreCase("notification")){
		  // Placed after the URL choice, because the download thread reads mDownLoadUrl when it
		  // runs.
		  downLoadFile();
	  }

  }

  /**
   * Makes a GET only to learn the APK size from the response entity, then reports the size or a
   * failure to mHandler; the download itself is left to CustomizedDialog.
   */
  private void downLoadFile() {
    mGetFileInfoDialog = ProgressDialog.show(mActivity, "", "正在获取文件信息，请稍候...", true);
    new Thread() {
      public void run() {
        boolean success = true;
        
        HttpGet httpGet = new HttpGet(mDownLoadUrl);
        long contentLength = 0;
        DefaultHttpClient httpClient = null;

        try {
          HttpParams httpParameters = new BasicHttpParams();
          HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
          HttpConnectionParams.setSoTimeout(httpParameters, 8000);
          httpClient = new DefaultHttpClient(httpParameters);
          HttpResponse httpResponse = httpClient.execute(httpGet);
          // Any status other than 200 leaves contentLength at 0, which the check after the try
          // turns into a failure.
          if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity entity = httpResponse.getEntity();
            contentLength = entity.getContentLength();
          }
        } catch (Exception e) {
          e.printStackTrace();
          success = false;
          Log.d("getFileInfo", "get file length failed");
        } finally {
          if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
          }
        }
        Log.d("getFileInfo", "file length " + contentLength);
        // A length of 0, whether from a non-200 reply or an empty entity, counts as a failure,
        // like an exception.
        if(contentLength==0){
        	success=false;
        }

        Message msg = Message.obtain();
        if (success) {
          msg.what = GET_FILEINFO_FINISHED;
          Bundle bundle = new Bundle();
          bundle.putLong("contentLength", contentLength);
          msg.setData(bundle);
        }
        else {
          msg.what = GET_FILEINFO_FAIL;
        }
        mHandler.sendMessage(msg);
      }
    }.start();
  }
  
  @Override
  public void onBackPressed() {
  	// Same notification check as the Up button; otherwise the normal back behaviour applies.
  	if(open_from!=null && open_from.equalsIgnoreCase("notification")){
			Intent intent=new Intent(UpdateActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
	  }
		else{
			super.onBackPressed();
		}
  }

}
