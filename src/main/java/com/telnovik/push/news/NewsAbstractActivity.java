/*
 * Shows the summary of one pushed news or show item taken from the launching intent's extras.
 * onCreate sorts the item by its NEWS_TYPE extra into the code callbackactivity (1, 2 or 3). That
 * code then picks the action bar icon and title, which extra fills the summary view, and where the
 * "know more" link leads. It also picks the screen that Up and Back return to. The code is written
 * in onCreate and read later by the click listener, onOptionsItemSelected and onBackPressed, so
 * those handlers depend on onCreate having run first.
 */
package com.telnovik.push.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.MainActivity;
import com.telnovik.main.R;
import com.telnovik.push.db.DatabaseHelper;
import com.telnovik.push.others.Constants;
import com.telnovik.push.show.ShowMainActivity;
import com.telnovik.push.show.SingleWebPageActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NewsAbstractActivity extends SherlockActivity {

	public static final String TAG = NewsAbstractActivity.class.getSimpleName();
	private SharedPreferences sharedPrefs;
	private String callbackActivityClassName, callbackActivityPackageName;
	
	private DatabaseHelper databaseHelper = null;

	/**
	 * Routing code for the whole screen: 1 means a show item, 2 means one of the sixteen named
	 * news categories, 3 means anything else. onCreate always overwrites the initial 100 with one
	 * of these three values.
	 */
	private int callbackactivity = 100;
	
	/**
	 * Opens the ORMLite helper on first call through OpenHelperManager and returns the cached
	 * instance on later calls.
	 */
	private DatabaseHelper getHelper() {
	    if (databaseHelper == null) {
	      databaseHelper =
	          OpenHelperManager.getHelper(this, DatabaseHelper.class);
	    }
	    return databaseHelper;
	}
	/**
	 * Up goes back to the list screen that matches callbackactivity. Each branch breaks out of the
	 * switch, so the method returns true. Any other menu item falls through to the superclass.
	 */
	@Override 
	  public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	if(this.callbackactivity == 1)
	    	{
	    		final Intent intent = new Intent(this, ShowMainActivity.class);
				// NEW_TASK together with SINGLE_TOP and CLEAR_TOP brings back an existing instance
				// of the target and clears the activities above it, instead of stacking a new
				// copy. finish() then removes this screen as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();    
				break;
	    	}
	    	else if(this.callbackactivity == 2)
	    	{
	    		final Intent intent = new Intent(this, NewsMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
	    		break;
	    	}
	    	else
	    	{
	    		final Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
	    		break;
	    	}
	    default:
	      return super.onOptionsItemSelected(item);
	    }
	    return true;
	  }
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the layout inflates
		// with the Samsung or the default green style.
		if (DeviceDetection.IS_DEVICE_SAMSUNG == true) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.push_news_abstact);
		
		// Opening any item resets the shared push counter to zero.
		Constants.push_count = 0;

		sharedPrefs = getSharedPreferences("com.telnovik.push_preferences",
				Context.MODE_PRIVATE);
		callbackActivityPackageName = sharedPrefs.getString(
				"CALLBACK_ACTIVITY_PACKAGE_NAME", "");
		callbackActivityClassName = "com.telnovik.push.news.NewsMainActivity";
		
		Intent intent = getIntent();
		final String title = intent.getStringExtra("NEWS_TITLE");
		final String date = intent.getStringExtra("NEWS_DATE");
		final String author = intent.getStringExtra("NEWS_AUTHOR");
		final String content = intent.getStringExtra("NEWS_CONTENT");
		final String uri = intent.getStringExtra("NEWS_URI");
		final String newsabstract = intent.getStringExtra("NEWS_ABSTRACT");
		final String type = intent.getStringExtra("NEWS_TYPE");
		// The type is classified in order. If it equals the push_show resource string, the code
		// becomes 1. If it matches one of the sixteen literal category names, the code becomes 2.
		// Anything else becomes 3. For example, a type equal to push_show gives 1, and the action
		// bar below gets icon_iptv and the push_show_information title.
		if(type.equals(getResources().getString(R.string.push_show)))
		{
			this.callbackactivity = 1;
		}
		else if(type.equals("头条新闻")||type.equals("百年校庆")||type.equals("清华人物")||
				type.equals("招生就业")||type.equals("校园写意")||type.equals("领导讲话")||
				type.equals("清华史苑")||type.equals("社会服务")||type.equals("综合新闻")||
				type.equals("媒体清华")||type.equals("科学教研")||type.equals("国际合作")||
				type.equals("校友动态")||type.equals("紫荆论坛")||type.equals("高教视点")||
				type.equals("信息预告"))
		{
			this.callbackactivity =2;
		}
		else
		{
			this.callbackactivity =3;
		}

		// Custom the actionbar
		ActionBar actionbar = getSupportActionBar();
		// The action bar can be null, so icon and title are set only when it exists. Up navigation
		// is enabled here, and onOptionsItemSelected handles it.
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowTitleEnabled(true);

			if(this.callbackactivity == 1)
			{
				actionbar.setIcon(R.drawable.icon_iptv);
				actionbar.setTitle(getResources().getString(R.string.push_show_information));
			}
			else if(this.callbackactivity == 2)
			{
				actionbar.setIcon(R.drawable.icon_news);
				actionbar.setTitle(getResources().getString(R.string.push_news_abstract));
			}
			else
			{
				actionbar.setIcon(R.drawable.icon1);
				actionbar.setTitle(getResources().getString(R.string.push_push_information));
			}
		}
		
		// These two notification extras are only passed on, to NewsDetailActivity, when the code
		// is 2.
		final String notificationId = intent.getStringExtra("NOTIFICATION_ID");
		final String packetId = intent.getStringExtra("NOTIFICATION_PACKETID");

		TextView newstitle = (TextView)findViewById(R.id.newstitle);
		newstitle.setText(title);
		TextView newsdate = (TextView)findViewById(R.id.newsdate);
		newsdate.setText(date);
		TextView newsauthor = (TextView)findViewById(R.id.newsauthor);
		newsauthor.setText(author);
		TextView newssummary = (TextView)findViewById(R.id.newsabstract);
		// Category news (code 2) shows NEWS_ABSTRACT in the summary view. The other two codes show
		// the full NEWS_CONTENT there instead.
		if(this.callbackactivity == 2)newssummary.setText(newsabstract);
		else newssummary.setText(content);
		TextView newsdetail = (TextView)findViewById(R.id.newsdetail);
        // The link is offered only for a non-null, non-empty uri. Otherwise the view is made
        // INVISIBLE, which hides it but keeps its space in the layout.
        if(uri != null && !uri.equals(""))
        {        
        	newsdetail.setText(getResources().getString(R.string.push_know_more));
    	    newsdetail.setOnClickListener(new View.OnClickListener() {
              @Override
            	  public void onClick(View v) {  
            		  // The click sends codes 1 and 3 to SingleWebPageActivity with the uri, an
            		  // icon that matches the code and fetch_credential set to false. Code 2
            		  // passes the item's extras on to NewsDetailActivity. In every branch this
            		  // screen finishes after starting the next one.
            		  if(NewsAbstractActivity.this.callbackactivity == 1)
            		  {
            			  NewsAbstractActivity.this.callbackactivity = 1;
            		      Intent mintent = new Intent( NewsAbstractActivity.this, SingleWebPageActivity.class);
            		      mintent.putExtra("site_url", uri);
            		      mintent.putExtra("actionbar_icon_id", R.drawable.icon_iptv);
            		      mintent.putExtra("fetch_credential", false);
            		      NewsAbstractActivity.this.startActivity(mintent);
            			  finish();
            		  }
            		  else if(NewsAbstractActivity.this.callbackactivity == 2)
            		  {
            			  NewsAbstractActivity.this.callbackactivity = 2;
            			  final Intent intent = new Intent(NewsAbstractActivity.this, NewsDetailActivity.class);
                          // NewsDetailActivity compares NEWS_FROM with this exact string. On a
                          // match, its Up and Back return to NewsMainActivity.
                          intent.putExtra("NEWS_FROM","NewsAbstractActivity");
            			  intent.putExtra("NEWS_TITLE", title);
                          intent.putExtra("NEWS_DATE", date);
                          intent.putExtra("NEWS_AUTHOR", author);
                          intent.putExtra("NEWS_CONTENT", content);
                          intent.putExtra("NEWS_URI", uri);
                          intent.putExtra("NEWS_TYPE", type);                        
                          intent.putExtra("NOTIFICATION_ID",  notificationId);
                          intent.putExtra("NOTIFICATION_PACKETID", packetId);
                (intent).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      			  	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      				startActivity(intent);		
      				finish();

            		  }
            		  else
            		  {
            			  NewsAbstractActivity.this.callbackactivity = 3;
            			  Intent mintent = new Intent( NewsAbstractActivity.this, SingleWebPageActivity.class);
                		  mintent.putExtra("site_url", uri);
                		  mintent.putExtra("actionbar_icon_id", R.drawable.icon1);
                		  mintent.putExtra("fetch_credential", false);
                		  NewsAbstractActivity.this.startActivity(mintent);  
                		  finish();
            		  }
              } });
        }
        else
        {
        	newsdetail.setVisibility(View.INVISIBLE);
        }
	}
	
	// Push Preferences
	private boolean isSaveALLEnabled() {
		return sharedPrefs.getBoolean("SETTINGS_SAVEALL_ENABLED",true);
	}
	@Override 
	public void onBackPressed() {
		// Back follows the same routing as Up: 1 goes to ShowMainActivity, 2 goes to
		// NewsMainActivity, and any other value goes to MainActivity. Each case starts its target
		// before finishing this screen.
		switch(this.callbackactivity)
		{
		case 1:
			final Intent intent1 = new Intent(this, ShowMainActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			finish();    
			break;
		case 2:
	    	final Intent intent2 = new Intent(this, NewsMainActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			finish();
    		break;
		default:
			final Intent intent3 = new Intent(this, MainActivity.class);
			intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent3);
			finish();
		}
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	}
}
