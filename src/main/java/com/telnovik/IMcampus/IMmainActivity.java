package com.telnovik.IMcampus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.MainActivity;
import com.telnovik.main.R;
import com.telnovik.push.others.Constants;

import java.util.ArrayList;
import java.util.List;

public class IMmainActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private ViewPager vp;
	private FragAdapter adapter;
	// fragments
	public MyFragment1 fragment1;
	public MyFragment2 fragment2;
	public MyFragment3 fragment3;
	public MyFragment4 fragment4;
	// 底部标签
	private TextView tv_no1;
	private TextView tv_no2;
	private TextView tv_no3;
	private TextView tv_no4;
	// 未读消息数目
	private TextView unreadnum;
	// 当前面板
	private int current_position;
	// 通知
	private MessageReceiver messageReceiver;
	// 震动
	private Vibrator vibrator;
	// 本机上下文
	private Context ctx;
	// 数据库工具
	private DatabaseUtil datawork;
	// 网络连接工具
	private NetworkUtil network;
	// 用户登录面板
	private EditText username;
	private EditText userpassword;
	// 用户登陆成功标识
	private int logstate;
	// 本机存储参数
	private SharedPreferences mSharedPreferences;
	// 对话框
	private ProgressDialog loginingDialog;
	// 用户名，密码，ID
	private String usernameString;
	private String passwordString;
	private String user_id;
	// 用户是否通过推送打开了本activity
	private String open_from;
	// 操作类型参数
	private final int LOGIN_SUCCESS = 0;
	private final int MESSAGE_GOT = 1;
	private final int FRIEND_GOT = 2;
	private final int GROUP_GOT = 3;
	private final int SELF_GOT = 4;
	private final int LOGIN_FAIL = 5;
	private final int LOGIN_NOREP = 6;
	private final int MESSAGE_NOREP = 7;
	private final int FRIEND_NOREP = 8;
	private final int GROUP_NOREP = 9;
	private final int SELF_NOREP = 10;
	private final int GROUP_UPDATE = 11;
	private final int SEE_HISTORY = 12;
	private final int SELF_ALTER_SUC = 15;
	private final int SELF_ALTER_FAIL = 16;
	private final int REGISTER_USER = 100;
	private final int REGISTER_USER_OK = 101;
	// 处理消息handler
	private static Handler mHandler;
	// 是否显示登陆面板
	private boolean isloginview = false;
	// 登陆成功标志
	private boolean islogin = false;
	// 第一次得到信息的标志
	private boolean gotmsg = false;
	// 正在获取信息
	private boolean isGettingMsg = false;
	// 正在获取信息过程中又有新消息
	private boolean getMsgAche = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
	    }else{
	    	setTheme(R.style.GreenTheme);
	    }
		ActionBar actionBar = getSupportActionBar();
	    if (actionBar!=null) {
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    	actionBar.setDisplayShowTitleEnabled(true);
	    	actionBar.setIcon(R.drawable.icon_chat_small);
	    	actionBar.setTitle("校园通信");
	    }
		ctx=this;
		// 清空通知条计数
		Constants.social_count=0;
		// 初始化图片异步加载类
		RetrieveImage images = new RetrieveImage(ctx);
		images.initial();
		// 设置成像宽度
		Display ds = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics dm = new DisplayMetrics(); 
		ds.getMetrics(dm);
		images.setWidth((int) (dm.widthPixels*0.4));
		
		datawork=new DatabaseUtil();
		vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// 读取本机存储参数
		mSharedPreferences=getSharedPreferences("campus_im", Context.MODE_PRIVATE);
		passwordString = mSharedPreferences.getString("password", "");
		usernameString = mSharedPreferences.getString("user_name", "");
		logstate = mSharedPreferences.getInt("logstate", 0);
		// 读取startactivity参数（用户是否点击通知条）
		open_from = getIntent().getStringExtra("open_from");
		// 准备接受数据
		mHandler=new Handler(){
				@Override
				public void handleMessage(
						android.os.Message msg) {
					super.handleMessage(msg);
					int duration=0;
					try {
						
						switch(msg.what){
						case LOGIN_SUCCESS:
							// 登陆成功，得到授权
							islogin = true;
							// 如果当前在登陆面板，就隐藏登陆面板，显示主面板
							if(isloginview){
								loginingDialog.dismiss();
								mSharedPreferences.edit().putInt("logstate", 1).commit();
								mSharedPreferences.edit().putString("user_id", msg.getData().getString("user_id")).commit();
								setMainView();
							}
	                    	// 请求获取新消息，若已经获取，则暂停
							if(isGettingMsg){
								getMsgAche = true;
								Log.i("mee", "pause get msg");
							}else{
								isGettingMsg = true;
								network.getMessages();
		                    	Log.i("mee", "get msg");
							}
	                		// 请求获取信息
	                    	network.getGroups();
	                    	network.getPersons();
	                    	network.getSelf();
							break;
						case MESSAGE_GOT:
                    		Log.i("mee", "message");
	                    	fragment1.refreshData(network.getMsgData());
	                    	fragment2.refreshNotice(network.getMsgData());
	                    	// 记录下开始有信息
	                    	gotmsg = true;
	                    	// 更新新消息条
							int newnum = network.getNewMsgNum();
							if(newnum>0){
								if(unreadnum.getVisibility()==View.GONE){
									newnum = newnum;
								}else{	
									newnum = Integer.parseInt(unreadnum.getText().toString()) + newnum;
								}
		                		unreadnum.setVisibility(View.VISIBLE);
		    					unreadnum.setText(newnum+"");
							}
							// 得到本轮获取，若有后续等待，就开始下一轮
	                		isGettingMsg = false;
	    					if(getMsgAche){
	    						getMsgAche = false;
								network.getMessages();
	    					}
							break;
						case FRIEND_GOT:
                    		Log.i("mee", "person");
	                    	fragment1.refreshFriendName();
	                    	fragment3.refreshData(network.getPerData());
							break;
						case GROUP_GOT:
                    		Log.i("mee", "group");
	                    	fragment2.refreshData(network.getGrpData());
	                    	if(gotmsg){
		                    	fragment1.refreshGroupName();
	                    	}
							break;
						case SELF_GOT:
                    		Log.i("mee", "self");
	                    	fragment4.refreshData(network.getSelfData());
							break;
							
						case LOGIN_FAIL:
							if(isloginview){
								loginingDialog.dismiss();
								
								CharSequence text = "用户名或密码错误！";
								Toast toast = Toast.makeText(ctx, text, duration);
								toast.show();
								
							}else{
								setLoginView();
                        		duration = Toast.LENGTH_SHORT;
								CharSequence text = "用户名或密码错误！";
								Toast toast = Toast.makeText(ctx, text, duration);
								toast.show();
							}
							break;
		
						case LOGIN_NOREP:
							if(isloginview){
								loginingDialog.dismiss();
							}

                    		duration = Toast.LENGTH_SHORT;
							CharSequence text = "网络连接失败！";
							Toast toast = Toast.makeText(ctx, text, duration);
							toast.show();
							break;
							
						case MESSAGE_NOREP:
		                    duration = Toast.LENGTH_SHORT;
							CharSequence text1 = "获取新消息失败！";
							Toast toast1 = Toast.makeText(ctx, text1, duration);
							toast1.show();
							break;
							
						case FRIEND_NOREP:
		                    duration = Toast.LENGTH_SHORT;
							CharSequence text2 = "获取好友信息失败！";
							Toast toast2 = Toast.makeText(ctx, text2, duration);
							toast2.show();
							break;
							
						case GROUP_NOREP:
		                    duration = Toast.LENGTH_SHORT;
							CharSequence text3 = "获取群组信息失败！";
							Toast toast3 = Toast.makeText(ctx, text3, duration);
							toast3.show();
							break;
							
						case SELF_NOREP:
		                    duration = Toast.LENGTH_SHORT;
							CharSequence text4 = "获取个人信息失败！";
							Toast toast4 = Toast.makeText(ctx, text4, duration);
							toast4.show();
							break;

						case GROUP_UPDATE:
			            	Bundle mBundle = msg.getData(); 
			            	String group_id = mBundle.get("group_id").toString();
			            	String rev = mBundle.getString("rev");
							fragment2.refreshData(group_id, rev);
							break;
							
						case SEE_HISTORY:
		                	String id = msg.getData().getString("id");
		                	int j = fragment1.refreshUnreadMsg(id);
		                	if(j >0){
		                		int n = Integer.parseInt(unreadnum.getText().toString())-j;
		                		if(n >0){
		                    		unreadnum.setVisibility(View.VISIBLE);
		            				unreadnum.setText(""+n);
		                		}else{
		                			unreadnum.setVisibility(View.GONE);
		                		}
		                	}
			            	break;
			            	
						case SELF_ALTER_SUC:
                			fragment4.setuserinfo();
                			break;
							
						case SELF_ALTER_FAIL:
		                    duration = Toast.LENGTH_SHORT;
							CharSequence text5 = "修改个人信息失败！";
							Toast toast5 = Toast.makeText(ctx, text5, duration);
							toast5.show();
							fragment4.reloaduserinfo();
							break;
							
							
						default:
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}		
		};

		// 根据登录状态显示登陆面板或主面板
		if(logstate==0){
        	setLoginView();
        }else{
        	setMainView();
        }
	}

	private void setMainView() {
        isloginview=false;
        setContentView(R.layout.imcampus_main);
		
        user_id=mSharedPreferences.getString("user_id", "");
        datawork=new DatabaseUtil(ctx,user_id);
		datawork.createDb();
		new RetrieveRealname().initial(ctx, user_id);
		network=new NetworkUtil(ctx);
		network=new NetworkUtil(ctx,user_id);
		network.mainRegist(mHandler);
		// 如果没有登录成功，则登录
		if(!islogin){
			network.login(usernameString, passwordString);
		}
        
		vp=(ViewPager)findViewById(R.id.vp_main);
		tv_no1=(TextView)findViewById(R.id.tv_no1);
		tv_no2=(TextView)findViewById(R.id.tv_no2);
		tv_no3=(TextView)findViewById(R.id.tv_no3);
		tv_no4=(TextView)findViewById(R.id.tv_no4);
		unreadnum=(TextView)findViewById(R.id.message_unreadnum);
		unreadnum.setVisibility(View.GONE);
		
		RelativeLayout tab1=(RelativeLayout)findViewById(R.id.tab1);
		LinearLayout tab2=(LinearLayout)findViewById(R.id.tab2);
		LinearLayout tab3=(LinearLayout)findViewById(R.id.tab3);
		LinearLayout tab4=(LinearLayout)findViewById(R.id.tab4);
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		tab4.setOnClickListener(this);

		fragment2=MyFragment2.newInstance(this);
		fragment3=MyFragment3.newInstance(this);
		fragment4=MyFragment4.newInstance(IMmainActivity.this);
		fragment1=MyFragment1.newInstance(this);
		//初始化Viewpage
		initViewPage();	
		//设置未读消息数目
	    setunreadnum();
	        
	    IntentFilter messageFilter = new IntentFilter("com.telnovik.im.message_received");
	    if (messageReceiver != null) unregisterReceiver(messageReceiver);
	    messageReceiver = new MessageReceiver();
	    messageFilter.setPriority(8);
	    registerReceiver(messageReceiver, messageFilter);
	        
	}
	
	private void setLoginView() {
        isloginview=true;
		setContentView(R.layout.imcampus_login);
        username=(EditText)findViewById(R.id.campus_im_username);
        userpassword=(EditText)findViewById(R.id.campus_im_password);
        username.setText(usernameString);
        userpassword.setText(passwordString);
        
        TextView newuser=(TextView)findViewById(R.id.newuser);
        newuser.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        newuser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
            	intent.setClass(ctx, RegisterUserActivity.class);
            	startActivityForResult(intent, REGISTER_USER);
			}
		});
        
    	Button loginButton = (Button)findViewById(R.id.campus_im_login);
        loginButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				usernameString=username.getText().toString();
				passwordString=userpassword.getText().toString();
				mSharedPreferences.edit().putString("user_name", usernameString).commit();
				mSharedPreferences.edit().putString("password", passwordString).commit();
				
				network=new NetworkUtil(ctx);
				network.mainRegist(mHandler);
				network.login(usernameString, passwordString);
				loginingDialog=ProgressDialog.show(IMmainActivity.this.ctx, "", "正在登陆...", true);
				loginingDialog.show();
			}
		});
	}
	
	//设置未读的汇总个数
	private void setunreadnum(){
		int num=datawork.getUnReadNum();
		if(num!=0){
			unreadnum.setVisibility(View.VISIBLE);
			unreadnum.setText(num+"");
		}else{
			unreadnum.setVisibility(View.GONE);
		}
	}
	

	private void initViewPage() {
		List<Fragment> fragments=new ArrayList<Fragment>();
		fragments.add(fragment1);
		fragments.add(fragment2);
		fragments.add(fragment3);
		fragments.add(fragment4);
		adapter=new FragAdapter(getSupportFragmentManager(), fragments);
		vp.setAdapter(adapter);
		vp.setOffscreenPageLimit(3);
		// 设置当前默认面板
		changeTextColor(0);
		vp.setOnPageChangeListener(new MyVPageChangeListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.imcampus_main, menu);
		return true;
	}
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (current_position==2) {
			menu.findItem(R.id.addcontact).setVisible(true);
		}else{
			menu.findItem(R.id.addcontact).setVisible(false);
		}
    return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void finish() {
		SharedPreferences mSharedPreferences= getSharedPreferences("campus_im", Context.MODE_PRIVATE);
		mSharedPreferences.edit().putInt("isonline", 1).commit();
		super.finish();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    Intent intent = new Intent();
	    switch (item.getItemId()) {
	      case android.R.id.home:
	    	  if ("notification".equalsIgnoreCase(open_from)) {
	    		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		  intent.setClass(this,MainActivity.class);
	    		  startActivity(intent);
	    	  }
	    	  finish();
	        break;

	      case R.id.addcontact:
	    	  intent.setClass(this,AddContactActivity.class);
	    	  startActivity(intent);
	        break;

	      default:
	        handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	// 页面切换监听，更新底部标签颜色和菜单
	private class MyVPageChangeListener implements
			android.support.v4.view.ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
		
		@Override
		@SuppressLint("NewApi")
		public void onPageSelected(int position) {
			
			current_position=position;
			Log.v("IMmain", "page selected"+position);
			changeTextColor(position);
			invalidateOptionsMenu();
		}

	}
	
	// 切换底部图标
	private void changeTextColor(int select) {
		switch(select){
		case 0:	
			tv_no1.setTextColor(Color.BLACK);
			tv_no2.setTextColor(Color.GRAY);
			tv_no3.setTextColor(Color.GRAY);
			tv_no4.setTextColor(Color.GRAY);
			break;
		case 1:	
			tv_no1.setTextColor(Color.GRAY);
			tv_no2.setTextColor(Color.BLACK);
			tv_no3.setTextColor(Color.GRAY);
			tv_no4.setTextColor(Color.GRAY);
			break;
		case 2:	
			tv_no1.setTextColor(Color.GRAY);
			tv_no2.setTextColor(Color.GRAY);
			tv_no3.setTextColor(Color.BLACK);
			tv_no4.setTextColor(Color.GRAY);
			break;
		case 3:	
			tv_no1.setTextColor(Color.GRAY);
			tv_no2.setTextColor(Color.GRAY);
			tv_no3.setTextColor(Color.GRAY);
			tv_no4.setTextColor(Color.BLACK);
			break;
	}
	}
	// 点击底部标签切换页面
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab1:
			vp.setCurrentItem(0);
			break;
		case R.id.tab2:
			vp.setCurrentItem(1);
			break;
		case R.id.tab3:
			vp.setCurrentItem(2);
			break;
		case R.id.tab4:
			vp.setCurrentItem(3);
			break;
		default:
			break;
		}
	}
	
	// 消息接受通道
	private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            // 若已经到达正在获取信息
        	if(isGettingMsg){
        		// 有后继的等待
        		getMsgAche=true;
        		Log.i("mee", "pause get msg");
        	}else{
        		// 否则，就准备开始一轮获取
        		isGettingMsg=true;
        		network.getMessages();
            	Log.i("mee", "get msg");
        	}
            long[] pattern = {0,300};
            vibrator.vibrate(pattern, -1);
            Log.v("out", "message revecie 1");
        }
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
	// 注册成功后填入用户名和密码
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case REGISTER_USER_OK:
			usernameString = data.getExtras().getString("username");
			passwordString = data.getExtras().getString("password");
			username.setText(usernameString);
			userpassword.setText(passwordString);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (messageReceiver != null)unregisterReceiver(messageReceiver);
	}
}
