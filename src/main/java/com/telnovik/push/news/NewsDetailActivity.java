/*
 * Shows a full news article. The title, date and author go into text views, and the HTML content
 * goes into a WebView that uses the article address as its base URL. onCreate builds a News object
 * from the intent extras, and the menu uses it in two ways: share opens a lazily created
 * ShareDialog, and collect stores the item through the ORMLite helper. That helper is released in
 * onDestroy. The NEWS_FROM extra is kept in from: when it names NewsAbstractActivity, Up and Back
 * go to NewsMainActivity instead of the normal back behaviour. onNewIntent hands share callbacks
 * on to the open dialog.
 */
package com.telnovik.push.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.models.News;
import com.telnovik.share.ShareDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NewsDetailActivity extends SherlockActivity {
	public static final String TAG = NewsDetailActivity.class.getSimpleName();


	private SharedPreferences sharedPrefs;
private String from;
	private ShareDialog shareDialog;
	private News news;
	/**
	 * Share text built in onCreate: the title, then a link line when a uri is present, then a
	 * fixed suffix.
	 */
	String sharestring;
	private Context ctx;

	private DatabaseHelper databaseHelper = null;

	/**
	 * Opens the ORMLite helper on first use. onDestroy releases it and clears the field.
	 */
	private DatabaseHelper getHelper() {
	    if (databaseHelper == null) {
	      databaseHelper =
	          OpenHelperManager.getHelper(this, DatabaseHelper.class);
	    }
	    return databaseHelper;
	}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getSupportMenuInflater();
		    inflater.inflate(R.menu.newsshare, menu);
		    return true;
		}
		@Override
			  public boolean onOptionsItemSelected(final MenuItem item) {
			    switch (item.getItemId()) {
			    case android.R.id.home:
			    	// Up starts NewsMainActivity only when this screen was opened from
			    	// NewsAbstractActivity. In every case the screen finishes.
			    	if("NewsAbstractActivity".equals(from)){
			    	final Intent intent = new Intent(this, NewsMainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);}
			    	finish();
					break;
			    case R.id.share:
			    	// Records a usage statistic before showing the share dialog.
			    	UsageStatThread.setUsageStat(NewsDetailActivity.this,"T_0_9_19","1", "");    
			    	final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    	showdialogshare();
					break;
					
			    case R.id.collect:
			    	// Stores the News built in onCreate. The helper is opened here on first use.
			    	getHelper().insertNews(news);
			    	Toast.makeText(ctx, "已收藏本条新闻消息！", Toast.LENGTH_SHORT).show();
			    	break;
				default:
			      return super.onOptionsItemSelected(item);
			    }
			    return true;
			  }

	@Override
	 public void onCreate(final Bundle savedInstanceState) {
	
		// set theme
		if (DeviceDetection.IS_DEVICE_SAMSUNG == true) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_news_detail);
		// Kept as the Context for the toast shown by collect.
		ctx = this;

		ActionBar actionbar = getSupportActionBar();

		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setIcon(R.drawable.icon_news);
			actionbar.setTitle(getResources().getString(R.string.push_news_detail));
		}
		
		sharedPrefs = getSharedPreferences("com.telnovik.push_preferences", Context.MODE_PRIVATE);
		
		Intent intent = getIntent();
		// NEWS_FROM may be null; the Up and Back handlers compare it null-safely.
		from = intent.getStringExtra("NEWS_FROM");
		final String title = intent.getStringExtra("NEWS_TITLE");
		this.sharestring = intent.getStringExtra("NEWS_TITLE");
		final String date = intent.getStringExtra("NEWS_DATE");
		final String author = intent.getStringExtra("NEWS_AUTHOR");
		final String content = intent.getStringExtra("NEWS_CONTENT");
		final String uri = intent.getStringExtra("NEWS_URI");
		news = new News();
		news.setMyID(intent.getStringExtra("NEWS_ID"));
		news.setauthor(author);
		news.setcontent(content);
		news.setdate(date);
		news.setnewsabstract(intent.getStringExtra("NEWS_ABSTRACT"));
		news.settitle(title);
		news.seturl(uri);		
		// A uri of at least 41 characters gets "mobile/" inserted after its first 41. For example,
		// a 50-character uri becomes its first 41 characters, then "mobile/", then its last 9. A
		// shorter uri is used as it is, and a null uri adds no link line.
		if(uri!=null&&uri.length()>=41){
			sharestring+="\n新闻链接:"+uri.substring(0, 41)+"mobile/"+uri.substring(41,uri.length());
		}else if(uri!=null){
			sharestring+="\n新闻链接:"+uri;
		}
		sharestring+="\n(分享自AtTsinghua)";
		final String type = intent.getStringExtra("NEWS_TYPE");
		// The first five characters are made a link to uri, and the first four are coloured grey.
		// setSpan requires the resource string to be at least five characters long.
		final SpannableString msp = new SpannableString(getResources().getString(R.string.push_goto_original_web));
		msp.setSpan(new URLSpan(uri), 0, 5 ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new ForegroundColorSpan(0xFF696969),0,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView newstitle = (TextView)findViewById(R.id.newstitle);
		newstitle.setText(title);
		TextView newsdate = (TextView)findViewById(R.id.newsdate);
		newsdate.setText(date);
		TextView newsauthor = (TextView)findViewById(R.id.newsauthor);
		newsauthor.setText(author);
        
			

	        
			final WebView mWebView = (WebView) findViewById(R.id.news);
			mWebView.setAnimationCacheEnabled(true); 
			mWebView.setDrawingCacheEnabled(true);
			final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			final WebSettings webSettings = mWebView.getSettings();
			// on mobile data, don't load images
			if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				webSettings.setBlockNetworkImage(true);
				webSettings.setLoadsImagesAutomatically(false);
			}
			// With the wide viewport off and a single-column layout, the article's text wraps to
			// the screen width.
			webSettings.setUseWideViewPort(false); 
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			// uri is the base URL, so relative links and images in content resolve against the
			// article address.
			mWebView.loadDataWithBaseURL(uri,content,"text/html","utf-8",null);
	
		final TextView newsdetail = (TextView)findViewById(R.id.newsuri);
    }
	/**
	 * The dialog is created once and reused. Its message is refilled from news each time, using
	 * icon1 as the picture.
	 */
	private void showdialogshare() {
		if (shareDialog == null) {
			shareDialog = ShareDialog.initialShare(NewsDetailActivity.this);
		}
		shareDialog.setShareMsg(news.title, null,
				news.title, news.newsabstract, news.url, BitmapFactory
						.decodeResource(getResources(),
								R.drawable.icon1), null);
		
		shareDialog.show();
	}
	
	// Push Preferences
	private boolean isSaveALLEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_SAVEALL_ENABLED",true);
	}
	
	@Override 
	public void onBackPressed() {
		// Matches Up: when opened from NewsAbstractActivity, Back brings NewsMainActivity forward
		// and finishes this screen. Otherwise the default back behaviour runs.
		if("NewsAbstractActivity".equals(from)){
    	final Intent intent = new Intent(this, NewsMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
        finish();
		}
        else super.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null && intent.getExtras() != null && shareDialog != null) {
			if(intent.getExtras().get("_weibo_appKey")!= null) {
				shareDialog.getWeibo().onNewIntent(intent);
			}else 
				shareDialog.getWeChat().onNewIntent(intent);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is released only if getHelper opened it. Nulling the field stops a second
		// release.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

}
