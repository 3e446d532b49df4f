/*
 * Shows one chat conversation, either one-to-one or with a group. It loads stored history from a
 * local SQLite table in pages of ten, newest at the bottom, and loads older pages when the user
 * pulls down. It receives new messages through a Handler registered with NetworkUtil. It sends
 * text typed by the user, and images from a picker that are scaled, saved to the cache, uploaded
 * and sent by file name. Outgoing messages are added to the list as pending, stored through
 * DatabaseUtil and passed to NetworkUtil.sendMsg. Whether a message shows its time depends on the
 * gap to its neighbours, tracked by mLasttime for live traffic and by mTimeflag and mTimeflag1 for
 * history paging.
 */
package com.telnovik.IMcampus;

import com.telnovik.configuration.URLConfigClass;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;
import com.telnovik.push.external.PullToRefreshBase;
import com.telnovik.push.external.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.FileEntity;

public class HistoryActivity extends SherlockFragmentActivity {

	/**
	 * Adapter over datalist: live messages go through addMessage, while fetchdata inserts into
	 * datalist directly and then calls notifyDataSetChanged.
	 */
	private ChatBaseAdapter chatBaseAdapter;
	private ListView chatListView;
	private List<ChatMessage> datalist;
	private EditText inputEditText;
	private PullToRefreshListView mPullRefreshListView;
	private String textString;
	/**
	 * Static, and reassigned on every onCreate before it is registered with historyRegist.
	 */
	private static Handler mHandler;
	/**
	 * An empty group_id selects one-to-one mode, where user_id is the peer; any other value
	 * selects group mode. Most branches test group_id.equals(""), so the launching Intent has to
	 * supply it.
	 */
	private String my_id, my_username, to_name, group_id, user_id;
	private NetworkUtil network;
	private DatabaseUtil datawork;
	private SQLiteDatabase db;
	/**
	 * Paging anchor for fetchdata. After each page it holds the time of the oldest row loaded,
	 * which the next call searches for to resume. While a page is read, it holds the time of the
	 * row that anchors the current time cluster.
	 */
	private String mTimeflag = "";
	/**
	 * Time of the most recently read history row (the oldest so far). When a gap is found, it is
	 * written back as the label of datalist.get(0), so the oldest message of each cluster shows
	 * its time.
	 */
	private String mTimeflag1 = "";
	/**
	 * Page size: each fetchdata call adds at most this many rows.
	 */
	private static int onetimecount = 10;
	private Context mycontext;
	/**
	 * mLasttime is the time of the latest live message, sent or received, that showed its time
	 * label; onCreate seeds it from the newest loaded history row.
	 */
	private String sendUrl, mLasttime = "";
	private RetrieveRealname getRealname;
	private Time today;
	private ImageView inputSelect;
	/**
	 * One page dot per emoji page; the index matches the ViewPager position and current_page.
	 */
	private ImageView [] points = new ImageView[5];
	private LinearLayout pageSelectLayout;
	private LinearLayout viewLayout;
	private ViewPager expPager;
	/**
	 * Request code that onActivityResult matches to recognise the image picker result.
	 */
	private final int FILE_SELECT_CODE = 100;
	private MainPagerAdapter adapter;
	/**
	 * Handler codes: MESSAGE_GOT pulls new messages, while SEND_OK and SEND_FAIL only redraw the
	 * list.
	 */
	private final int MESSAGE_GOT = 1;
	private final int SEND_OK = 13;
	private final int SEND_FAIL = 14;
	/**
	 * True while keyboard input is shown, false while the emoji panel and its dots are visible;
	 * inputSelect's icon follows it.
	 */
	private boolean isInputText = true;
	private int current_page = 0;
	/**
	 * Holds at most one Message. Each send removes the old entry before adding, so
	 * setLocalData_msg always receives a single-element list.
	 */
	private List<Message> sendMsgs = new ArrayList<Message>();
	private Vibrator vibrator;

	
    /**Called when the activity is first created. */
	@SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Reads the user's name and id from the campus_im preferences and the peer from the Intent
        // extras. It then builds the list with its first history page, pull-down paging, the emoji
        // pager, the input toggles and the send button. NetworkUtil and DatabaseUtil are both
        // keyed by my_id, so it is read first.
        super.onCreate(savedInstanceState);
        
        //获取标识符
        SharedPreferences mSharedPreferences = getSharedPreferences("campus_im", MODE_PRIVATE);
        my_username = mSharedPreferences.getString("user_name", "");
        my_id = mSharedPreferences.getString("user_id", "");
        
    	//获取传递过来的聊天对方的id值
    	Intent intent = getIntent();
    	to_name = intent.getStringExtra("to_name");
    	group_id = intent.getStringExtra("group_id");
		user_id = intent.getStringExtra("user_id");
		
		Log.i("mee", my_id + " " + group_id);
		
        //自定义Action Bar的背景颜色
        if(DeviceDetection.IS_DEVICE_SAMSUNG){
        	// The theme is chosen before setContentView so the layout is inflated with it; the
        	// device-detection flag picks the variant.
        	setTheme(R.style.GreenThemeSamsung);
        }else{
        	setTheme(R.style.GreenTheme);
        }
        setContentView(R.layout.imcampus_chat_history);

        //Set up the action bar.    	        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set options for Action Bar
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // Set Icon for Action Bar
            actionBar.setIcon(R.drawable.icon_chat_small);
            actionBar.setTitle(to_name);
        }
        
    	mycontext = this;
    	network = new NetworkUtil(this.mycontext, my_id);
    	getRealname = new RetrieveRealname();

    	//接收新消息及发送结果
    	mHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MESSAGE_GOT:{
					Log.i("history", "get message in");
					// getMsgData1 supplies the batch; getNewMsg filters it down to this
					// conversation.
					getNewMsg(network.getMsgData1());
					break;
				}
				case SEND_OK:
					chatBaseAdapter.notifyDataSetChanged();
					break;
				case SEND_FAIL:
					chatBaseAdapter.notifyDataSetChanged();
					break;
				}
			}
    	};	
    	// Registered only after mHandler exists; finish() undoes it with cancelHistoryRegist.
    	network.historyRegist(mHandler);

		datawork = new DatabaseUtil(this.mycontext, my_id);
        
        datalist = new ArrayList<ChatMessage>();
        
        // The two constructions differ only in the last argument: true in group mode, false in
        // one-to-one mode.
        if (group_id.equals("")) {
        	chatBaseAdapter = new ChatBaseAdapter(R.drawable.
                    imcampus_default_touxiang, R.drawable.icon1,
                    datalist, mycontext, false);
        } else {
        	chatBaseAdapter = new ChatBaseAdapter(R.drawable.
                    imcampus_default_touxiang, R.drawable.icon1,
                    datalist, mycontext, true);
        }
        
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.chat_main_listview);
        mPullRefreshListView.setShowIndicator(false);
        
        // Only pull-down is enabled; it loads older history, so onPullUpToRefresh stays empty.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        
        chatListView = mPullRefreshListView.getRefreshableView();
        // Loads the first page before the adapter is attached; because mTimeflag is still empty,
        // it starts at the newest row.
        fetchdata();
        
        // Stacking from the bottom and selecting position datalist.size() keep the newest message
        // in view, as the later setSelection(datalist.size()) calls do.
        chatListView.setStackFromBottom(true);
        chatListView.setAdapter(chatBaseAdapter);
        chatListView.setSelection(datalist.size());
        
        // datalist is ordered oldest first, so the last entry is the newest row, and fetchdata
        // always labels it with its time. An empty history leaves mLasttime empty, so the first
        // new message shows its time.
        if (datalist.size() != 0) {
        	mLasttime = datalist.get(datalist.size()-1).getTimestamp();
        }
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
					@Override
					public void onPullDownToRefresh() {
						mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(mycontext, System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						
						// Each pull inserts the next page of older rows above the current ones.
						fetchdata();
					}

					@Override
					public void onPullUpToRefresh() {
					}
		});
		
		expPager = (ViewPager)findViewById(R.id.campus_im_viewPager);
		// Five emoji pages, matching the five dots in points.
		adapter = new MainPagerAdapter(getSupportFragmentManager(), 5, 0);
		expPager.setAdapter(adapter);
		expPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {        	
			}       	
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {        	
			}
			@Override
			public void onPageSelected(int position) {
				// The range check keeps position inside points, and the inequality skips the swap
				// when the same page is reselected.
				if(position >= 0 && position <= 4 && position != current_page){
					points[current_page].setImageDrawable(getResources().getDrawable(R.drawable.page_unselected));
					points[position].setImageDrawable(getResources().getDrawable(R.drawable.page_selected));
					current_page = position;
				}
			}        	
		});
		viewLayout = (LinearLayout)findViewById(R.id.campus_im_expression);
		// The emoji panel and its dots start hidden, matching isInputText = true.
		viewLayout.setVisibility(View.GONE);
		pageSelectLayout = (LinearLayout)findViewById(R.id.campus_im_pageselect);
		pageSelectLayout.setVisibility(View.GONE);
		points[0] = (ImageView)findViewById(R.id.campus_im_page1);
		points[1] = (ImageView)findViewById(R.id.campus_im_page2);
		points[2] = (ImageView)findViewById(R.id.campus_im_page3);
		points[3] = (ImageView)findViewById(R.id.campus_im_page4);
		points[4] = (ImageView)findViewById(R.id.campus_im_page5);
		// Dot 0 starts selected, matching current_page = 0.
		points[0].setImageDrawable(getResources().getDrawable(R.drawable.page_selected));
		for(int i = 1;i < 5;i++){
			points[i].setImageDrawable(getResources().getDrawable(R.drawable.page_unselected));
		}
        
		//发送按钮
		Button imSend = (Button) findViewById(R.id.campus_im_send);
		inputEditText = (EditText) findViewById(R.id.campus_im_msgedit);
		
		ImageView imageButton = (ImageView)findViewById(R.id.campus_im_imgbutton);
		imageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showFileChooser();
			}	
		});
		
		inputEditText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Scrolls to the newest message. If the emoji panel is open, it closes the panel
				// and restores the smiley icon, so the two input modes are never shown together.
				chatListView.setSelection(datalist.size());
				if(pageSelectLayout.getVisibility() == View.VISIBLE){
					isInputText = true;
					pageSelectLayout.setVisibility(View.GONE);
					viewLayout.setVisibility(View.GONE);
					// inputSelect is assigned later in onCreate, but this listener only runs after
					// onCreate returns, so it is set by then.
					inputSelect.setImageDrawable(getResources().getDrawable(R.drawable.imcampus_icon_smiles));
				}
				
			}
		});
		
		inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	// Same steps as the click listener, run whenever the field gains focus.
		        	chatListView.setSelection(datalist.size());
		        	if(pageSelectLayout.getVisibility() == View.VISIBLE){
		        		isInputText = true;
		        		pageSelectLayout.setVisibility(View.GONE);
						viewLayout.setVisibility(View.GONE);
		        		inputSelect.setImageDrawable(getResources().getDrawable(R.drawable.imcampus_icon_smiles));
					}		        	
		        }
		    }
		});
		
		imSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
		    	textString = inputEditText.getText().toString();
		    	// Only exactly empty text is refused with a short toast; whitespace-only text is
		    	// sent.
		    	if(textString.equals("")){
			    	CharSequence text = "发送内容不能为空！";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(mycontext, text, duration);
					toast.show();
				}else{
					
					inputEditText.setText("");	
					// Builds year-MM-dd, a space, then %k:%M:%S. Time.month is zero-based, hence
					// the +1. Month and day are zero-padded and %k pads the hour with a space, so
					// date and hour always fill the first 14 characters and minutes sit at offsets
					// 14 to 16.
					today = new Time(Time.getCurrentTimezone());
					today.setToNow();
					String time = today.year + "-" + ((today.month+1) < 10 ? "0"+(today.month+1) : (today.month+1))
							+ "-" + (String.valueOf(today.monthDay).length() == 1 ? "0"+today.monthDay : today.monthDay) 
						    + " " + today.format("%k:%M:%S");
		        	
					// The message hides its time only when it has the same date and hour as
					// mLasttime and is at most one minute later. For example, last at minute 05
					// and now 06 gives 1, so no label; now 07 gives 2, so a label. Showing a label
					// moves mLasttime forward.
					String showTime = time;
					if (mLasttime.equals("")) {
						mLasttime = time;
					} else {
						if (time.substring(0, 14).equals(mLasttime.substring(0, 14))) {
							if (Integer.parseInt(time.substring(14, 16)) - 
									Integer.parseInt(mLasttime.substring(14, 16)) > 1) {
								mLasttime = time;
							} else {
								showTime = "";
							}
						} else {
							mLasttime = time;
						}
					}
		
					ChatMessage chatMessage = new ChatMessage(textString, showTime, "", 
							my_id, false, "文本");
					// Status 1 marks a message sent from this screen; history rows come back with
					// status 2 or 0 (see fetchdata).
					chatMessage.setStatus(1);
					chatBaseAdapter.addMessage(chatMessage);      
					chatListView.setSelection(datalist.size());
					
					
					//新建一个消息对象发送给server
					Message sendMsg = new Message();
					// The id comes from getMaxMsgId of the local store.
					sendMsg.setId(String.valueOf((datawork.getMaxMsgId())));
					sendMsg.setFrom_id(my_id);
					sendMsg.setFrom_name(my_username);
					sendMsg.setTo_id(user_id);
					sendMsg.setTo_name(to_name);
					// is_noti "-1" is the value fetchdata later maps to status 2 when this row is
					// read back.
					sendMsg.setIs_noti("-1");
					sendMsg.setMsg(textString);
					sendMsg.setMsg_type("文本");
					// One-to-one messages carry group id "0" rather than an empty string.
					sendMsg.setGroup_id(group_id.equals("") ? "0" : group_id);
					sendMsg.setTime(time);
					
					//保存待发送的消息到本地
					if (!sendMsgs.isEmpty()) {
						sendMsgs.remove(0);
					}
					sendMsgs.add(sendMsg);
                    // The pending message is saved locally before the network send starts.
                    datawork.setLocalData_msg(sendMsgs);
					
					//将消息发送给server
                    String rece_id;
                    // The receiver is the peer in one-to-one mode and the group otherwise;
                    // onActivityResult and finish() make the same choice.
                    if (group_id.equals("")) {
                    	rece_id = user_id;
                    } else {
                    	rece_id = group_id;
                    }                    
					// Passes the ChatMessage already shown in the list; the handler's SEND_OK and
					// SEND_FAIL cases redraw the list afterwards.
					network.sendMsg(chatMessage, rece_id);
				}
			}
		});
		inputSelect = (ImageView)findViewById(R.id.campus_im_ebutton);
		inputSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Switching to emoji mode also hides the soft keyboard so it does not cover
					// the panel. Switching back only hides the panel and does not reopen the
					// keyboard.
					if(isInputText){
						isInputText = false;
						pageSelectLayout.setVisibility(View.VISIBLE);
						viewLayout.setVisibility(View.VISIBLE);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
						imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
						inputSelect.setImageDrawable(getResources().getDrawable(R.drawable.imcampus_chat_text));
					}else{
						isInputText = true;
						pageSelectLayout.setVisibility(View.GONE);
						viewLayout.setVisibility(View.GONE);
						inputSelect.setImageDrawable(getResources().getDrawable(R.drawable.imcampus_icon_smiles));
					}
		        }
		});
    }
    
    /**
     * Asks for any openable image through a system chooser; the result returns to onActivityResult
     * under FILE_SELECT_CODE. If no app can handle the request, the exception is swallowed and
     * nothing happens.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
        intent.setType("image/*");     
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {  
            startActivityForResult(
                    Intent.createChooser(intent, "上传图片"), 
                    FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    //处理收到的新消息
    private void getNewMsg(List<Message> list) {
    	// Skips the user's own messages. One-to-one mode keeps only messages from user_id; group
    	// mode keeps only those whose group_id matches. Each kept message gets a time label by the
    	// same one-minute rule as sending, and the list scrolls to the bottom only if at least one
    	// row was added.
    	int updataListView=0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getFrom_id().equals(my_id)) {
				continue;
			}
			if (group_id.equals("")) {
				if (list.get(i).getFrom_id().equals(user_id)) {
	                String temp_time = list.get(i).getTime();
	                if (mLasttime.equals("")) {
	                	mLasttime = temp_time;
	                } else {
	                	if (temp_time.substring(0, 14).equals(mLasttime.substring(0, 14))) {
	                		if(Integer.parseInt(temp_time.substring(14, 16)) - 
	                				Integer.parseInt(mLasttime.substring(14, 16)) > 1) {
	                			mLasttime = temp_time;
	                		} else {
	                			temp_time = "";
	                		}
	                	} else {
	                		mLasttime = temp_time;
	                	}
	                }
					// No sender name in one-to-one mode; true marks the row as incoming.
					ChatMessage chatMessage1 = new ChatMessage(list.get(i).getMsg(), temp_time, "", 
							list.get(i).getFrom_id(), true, list.get(i).getMsg_type());
					chatBaseAdapter.addMessage(chatMessage1);	
					updataListView++;
				}
			} else {
				if (list.get(i).getGroup_id().equals(group_id)) {
	                String temp_time = list.get(i).getTime();
	                if (mLasttime.equals("")) {
	                	mLasttime = temp_time;
	                } else {
	                	if (temp_time.substring(0, 14).equals(mLasttime.substring(0, 14))) {
	                		if(Integer.parseInt(temp_time.substring(14, 16)) - 
	                				Integer.parseInt(mLasttime.substring(14, 16)) > 1) {
	                			mLasttime = temp_time;
	                		} else {
	                			temp_time = "";
	                		}
	                	} else {
	                		mLasttime = temp_time;
	                	}
	                }
					// Group rows carry the sender name from getRealname, given the sender id and
					// the name in the message.
					ChatMessage chatMessage1 = new ChatMessage(list.get(i).getMsg(), temp_time,
							getRealname.getRealname(list.get(i).getFrom_id(), 
							list.get(i).getFrom_name()), list.get(i).getFrom_id(), 
							true, list.get(i).getMsg_type());
					chatBaseAdapter.addMessage(chatMessage1);	
					updataListView++;
				}
			}
		}
		if (updataListView > 0) {
		    chatListView.setSelection(datalist.size());	
		}
	}
        
	/**
	 * Reads rows newest first from the message_history table for my_id and inserts each at index
	 * 0, so datalist stays oldest first. A row keeps its time when it is the newest of the first
	 * page, the last of a page or the table, or the oldest of a time cluster. It opens and closes
	 * its own database on each call.
	 */
	public void fetchdata() {
		DatabaseHelper dbhHelper = new DatabaseHelper(this,"test_info");
    	db = dbhHelper.getReadableDatabase();
    	int i = 0;
    	
    	// Matches both directions between the user and the peer.
    	if (group_id.equals("")) {
        	Cursor cursor = db.rawQuery("SELECT * FROM message_history_"+ my_id+ " WHERE " +
        			"(to_id=? and from_id = ?) OR (from_id=? and " +
        			"to_id = ?) order by time desc", new String[] {user_id, my_id, user_id, my_id});        
            
            // Resume step. On the first call mTimeflag is empty, so the cursor steps back before
            // the first row and the page starts at the newest. Otherwise the cursor advances to
            // the row whose time equals mTimeflag; if none matches, it ends past the last row and
            // nothing is added.
            while (cursor.moveToNext()) {
                if (mTimeflag.equals("")) {
                	cursor.moveToPrevious();
                	break;
                }
                String t_time = cursor.getString(cursor.getColumnIndex("time"));
                if (t_time.equals(mTimeflag)) {
                	break;
                }
            }
            
            // i counts the rows added and is used after the loop to keep the list position.
            for (i = 0; i < onetimecount && cursor.moveToNext(); i++) {
                String msg = cursor.getString(cursor.getColumnIndex("msg"));
                String temp_time = cursor.getString(cursor.getColumnIndex("time"));
                String temp_id = cursor.getString(cursor.getColumnIndex("from_id"));
                String temp_type = cursor.getString(cursor.getColumnIndex("msg_type"));
                int sta;
                // Rows stored with is_noti "-1", as sent messages are, get status 2; all others
                // get 0.
                if (cursor.getString(cursor.getColumnIndex("is_noti")).equals("-1")) {
                	sta = 2;
                } else {
                	sta = 0;
                }
                String time_temp;
                // These rows always show their time and reset both flags. On the last row of a
                // page, this leaves mTimeflag at the oldest loaded time for the next call.
                if (mTimeflag.equals("") || cursor.isLast() || i == onetimecount - 1) {
                	time_temp = temp_time;
                	mTimeflag = temp_time;
                	mTimeflag1 = temp_time;
                } else {
                	// Any other row starts unlabeled and is compared with the anchor mTimeflag.
                	// Same date and hour and at most two minutes apart keeps the cluster and only
                	// moves mTimeflag1. For example, anchor 30 and row 27 gives 3, which starts a
                	// new cluster.
                	time_temp = "";
                	if (temp_time.substring(0, 14).equals(mTimeflag.substring(0, 14))) {
                		if(Integer.parseInt(mTimeflag.substring(14, 16)) - 
                				Integer.parseInt(temp_time.substring(14, 16)) > 2) {
                			// A new cluster starts: the row inserted just before, the oldest of
                			// the newer cluster, gets its own time back as its label, and this row
                			// becomes the anchor.
                			datalist.get(0).setTimestamp(mTimeflag1);
                        	mTimeflag = temp_time;
                        	mTimeflag1 = temp_time;
                		} else {
                			mTimeflag1 = temp_time;
                		}
                	} else {
                		datalist.get(0).setTimestamp(mTimeflag1);
                    	mTimeflag = temp_time;
                    	mTimeflag1 = temp_time;
                	}
                }
                // The boolean is false for the user's own rows and true for others, matching
                // getNewMsg and the send path.
                if (temp_id.equalsIgnoreCase(my_id)) {
                    ChatMessage chatMessage = new ChatMessage(msg, time_temp, "", temp_id, 
                			false, temp_type);
                    chatMessage.setStatus(sta);
                    datalist.add(0, chatMessage);
                } else {
                    ChatMessage chatMessage = new ChatMessage(msg, time_temp, "", temp_id, 
                			true, temp_type);
                    chatMessage.setStatus(sta);
                    datalist.add(0, chatMessage);
                }
            }
            cursor.close();
    	} else {
        	// Group history keeps only this group's rows with is_noti '0'.
        	Cursor cursor = db.rawQuery("SELECT * FROM message_history_"+ my_id + " WHERE " +
        			"group_id =? and is_noti = '0' order by time desc", new String[] {group_id});        
            
            // Same resume search as in the one-to-one branch.
            while (cursor.moveToNext()) {
                if (mTimeflag.equals("")) {
                	cursor.moveToPrevious();
                	break;
                }
                String t_time = cursor.getString(cursor.getColumnIndex("time"));
                if (t_time.equals(mTimeflag)) {
                	break;
                }
            }
            
            // Same paging and labelling rules as the one-to-one branch; only the sender name
            // differs.
            for (i = 0; i < onetimecount && cursor.moveToNext(); i++) {
                String temp_from_name = cursor.getString(cursor.getColumnIndex("from_name"));
                String msg = cursor.getString(cursor.getColumnIndex("msg"));
                String temp_time = cursor.getString(cursor.getColumnIndex("time"));
                String temp_id = cursor.getString(cursor.getColumnIndex("from_id"));
                String temp_type = cursor.getString(cursor.getColumnIndex("msg_type"));
                int sta;
                if (cursor.getString(cursor.getColumnIndex("is_noti")).equals("-1")) {
                	sta = 2;
                } else {
                	sta = 0;
                }
                String time_temp;
                if (mTimeflag.equals("") || cursor.isLast() || i == onetimecount - 1) {
                	time_temp = temp_time;
                	mTimeflag = temp_time;
                	mTimeflag1 = temp_time;
                } else {
                	time_temp = "";
                	if (temp_time.substring(0, 14).equals(mTimeflag.substring(0, 14))) {
                		if(Integer.parseInt(mTimeflag.substring(14, 16)) - 
                				Integer.parseInt(temp_time.substring(14, 16)) > 2) {
                			datalist.get(0).setTimestamp(mTimeflag1);
                        	mTimeflag = temp_time;
                        	mTimeflag1 = temp_time;
                		} else {
                			mTimeflag1 = temp_time;
                		}
                	} else {
                		datalist.get(0).setTimestamp(mTimeflag1);
                    	mTimeflag = temp_time;
                    	mTimeflag1 = temp_time;
                	}
                }
                if (temp_id.equalsIgnoreCase(my_id)) {
                    ChatMessage chatMessage = new ChatMessage(msg, time_temp, "", temp_id, 
                			false, temp_type);
                    chatMessage.setStatus(sta);
                    datalist.add(0, chatMessage);
                } else {
                    // Incoming group rows show the sender name from getRealname.
                    ChatMessage chatMessage = new ChatMessage(msg, time_temp,
                    		getRealname.getRealname(temp_id, temp_from_name), temp_id, 
                    		true, temp_type);
                    chatMessage.setStatus(sta);
                    datalist.add(0, chatMessage);
                }      
            }
            cursor.close();
    	}
    	dbhHelper.close();
    	db.close();
    	// Redraws the list and ends the pull indicator. Selecting i puts the row that was on top
    	// before this page back on top, with the older rows above it.
    	chatBaseAdapter.notifyDataSetChanged();	
        mPullRefreshListView.onRefreshComplete();
        chatListView.setSelection(i);
    }

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("1", "onpause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.imcampus_history_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Shows the friend item in one-to-one mode and the group item in group mode.
		if (group_id.equals("")) {
			menu.findItem(R.id.im_campus_friend).setVisible(true);
			menu.findItem(R.id.im_campus_group).setVisible(false);
		} else {
			menu.findItem(R.id.im_campus_friend).setVisible(false);
			menu.findItem(R.id.im_campus_group).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
	public void finish() {		
		// Runs on every finish(), including from the Up button. It unregisters this conversation
		// from NetworkUtil and calls setRedMsg with false for it, using the same id the send path
		// uses as receiver.
		String recent;
		if (group_id.equals("")) {		
			recent = user_id;			
		} else {
			recent = group_id;		
		}
		network.cancelHistoryRegist(recent); 
		
		new DatabaseUtil(mycontext, my_id).setRedMsg(recent,false);
		
		super.finish();		
	}

	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Home finishes the screen. The friend and group items open the profile for the
	        // current mode, passing friend_id or group_id.
	        boolean isConsumed;
	        Intent intent;

	        switch (item.getItemId()) {
	            // Respond to the action bar's Up/Home button
	            case android.R.id.home:
	                finish();
	                // Consume the event
	                isConsumed = true;
	                break;
	            case R.id.im_campus_friend:
	            	intent = new Intent(mycontext, FriendActivity.class);
	            	intent.putExtra("friend_id", user_id);
	                startActivity(intent);
	                // Consume the event
	                isConsumed = true;
	                break;
	            case R.id.im_campus_group:
	            	intent = new Intent(mycontext, GroupActivity.class);
	            	intent.putExtra("group_id", group_id);
	                startActivity(intent);
	                // Consume the event
	                isConsumed = true;
	                break;
	            default:
	                // Pass up the event
	                isConsumed = super.onOptionsItemSelected(item);
	        }

	        return isConsumed;
	    }

	 /**
	  * Uploads one file on its own thread so the network call stays off the main thread;
	  * onActivityResult starts one per generated image.
	  */
	 private class upLoadFileThread extends Thread {
		UploadUtil uploadUtil = new UploadUtil();
		public upLoadFileThread(File file) {
			this.file = file;
		}
		File file = null;
		String url = "";
		public void run() {
			// The upload address is built from URLConfigClass.PLAT_SVR when the thread runs.
			url = "http://"+URLConfigClass.PLAT_SVR+"/telnovik/upload_file/";
			uploadUtil.uploadFile(file, url);
		}
	 }
	 
	 @SuppressLint("NewApi")
	 @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Resolves the picked Uri to a path and decodes it. It then writes a 300-pixel and a
			// 720-pixel PNG to the external cache dir and uploads each. Finally it shows and sends
			// a message whose body is their shared file name.
			switch (requestCode) {
			case FILE_SELECT_CODE:
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					String path = FileUtils.getPath(this, uri);
					// A Uri that FileUtils cannot map to a path ends here, which also skips
					// super.onActivityResult.
					if (path == null) {
						Log.i("image", "path is null");
						return;
					}
					File file = new File(path);
					FileEntity reqEntity = new FileEntity(file, "binary/octet-stream");
					try {
						InputStream is = reqEntity.getContent();	
						BitmapFactory.Options options = new BitmapFactory.Options();
					    // Streams reporting more than 1 MiB are subsampled by their size in whole
					    // MiB; for example, 3,500,000 bytes gives 3,500,000/1024/1024 = 3. Smaller
					    // ones decode at full size.
					    if (is.available() > 1024 * 1024) {
					        options.inJustDecodeBounds = false;
					        options.inSampleSize = is.available() / 1024 / 1024;
					    }
						Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
						is.close();
						// Undecodable data leaves the switch without adding or sending anything.
						if (bitmap == null) {
							break;
						}
						
							today = new Time(Time.getCurrentTimezone());
							today.setToNow();
							// Same time format as the send button, so the label offsets 14 and 16
							// hold here too.
							String time = today.year + "-" + ((today.month+1) < 10 ? "0" + (today.month+1) : (today.month+1))
									+ "-" + (String.valueOf(today.monthDay).length() == 1 ? "0" + today.monthDay : today.monthDay) 
								    + " " + today.format("%k:%M:%S");
							String filename;
							if (group_id.equals("")) {
								filename = my_id + "_" + user_id + "_" + time;
							} else {
								filename = my_id + "_" + group_id + "_" + time;
							}					
							// Colons from the time become dashes so the name works as a file name;
							// the same string is the message body sent below.
							filename = filename.replaceAll(":", "-");
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							int newsize = 300;
							float scaleWidth;
							float scaleHeight;
							// Scales so the longer side equals newsize, keeping the aspect ratio.
							// For example, 1200x800 gives 300/1200 = 0.25 and a 300x200 thumbnail.
							// Smaller images are scaled up.
							if(width>height)
							{
								scaleWidth = ((float)newsize) / width;
								scaleHeight = scaleWidth;
							}
							else
							{
								scaleWidth = ((float)newsize) / height;
								scaleHeight = scaleWidth;
							}  
							Matrix matrix = new Matrix();
					        matrix.postScale(scaleWidth, scaleHeight);
					        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					                width, height, matrix, true);
							
							//在SD卡上生成一张照片
							File f = new File(getExternalCacheDir() , filename+"_little.png");
							ByteArrayOutputStream bos=new ByteArrayOutputStream(); 
							// PNG is lossless, so the quality argument 0 does not reduce quality.
							resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);//把位图的压缩信息写入到一个指定的输出流中               
							byte[] bitmapdata=bos.toByteArray();
				        	FileOutputStream fos = new FileOutputStream(f);
							try {
								fos.write(bitmapdata);
							} finally {
								fos.close();
							}
							
							// Each file gets its own upload thread, so both uploads may run at the
							// same time.
							new upLoadFileThread(f).start();
							
							f = new File(getExternalCacheDir() , filename+"_big.png");
							// Second copy with the same rule at 720; for example, 1200x800 becomes
							// 720x480.
							newsize = 720;
							if(width>height)
							{
								scaleWidth = ((float)newsize) / width;
								scaleHeight = scaleWidth;
							}
							else
							{
								scaleWidth = ((float)newsize) / height;
								scaleHeight = scaleWidth;
							}  
							matrix = new Matrix();
					        matrix.postScale(scaleWidth, scaleHeight);
					        resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					                width, height, matrix, true);
							
							//在SD卡上生成一张照片
							bos = new ByteArrayOutputStream(); 
							resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);//把位图的压缩信息写入到一个指定的输出流中               
							bitmapdata = bos.toByteArray();
				        	fos = new FileOutputStream(f);
							try {
								fos.write(bitmapdata);
							} finally {
								fos.close();
							}
							
					          new upLoadFileThread(f).start();					           
					       
							
							// Same one-minute label rule as text messages.
							String showTime = time;
							if (mLasttime.equals("")) {
								mLasttime = time;
							} else {
								if (time.substring(0, 14).equals(mLasttime.substring(0, 14))) {
									if (Integer.parseInt(time.substring(14, 16)) - 
											Integer.parseInt(mLasttime.substring(14, 16)) > 1) {
										mLasttime = time;
									} else {
										showTime = "";
									}
								} else {
									mLasttime = time;
								}
							}

							//显示图片预览
							ChatMessage chatMessage = new ChatMessage(filename, showTime, "", 
									my_id, false, "图片");
							chatMessage.setStatus(1);
							chatBaseAdapter.addMessage(chatMessage);      
							chatListView.setSelection(datalist.size());
							
							//新建一个消息对象发送给server
							Message sendMsg = new Message();
							sendMsg.setId(String.valueOf((datawork.getMaxMsgId())));
							sendMsg.setFrom_id(my_id);
							sendMsg.setFrom_name(my_username);
							sendMsg.setTo_id(user_id);
							sendMsg.setTo_name(to_name);
							sendMsg.setIs_noti("-1");
							sendMsg.setMsg(filename);
							sendMsg.setMsg_type("图片");
							sendMsg.setGroup_id(group_id.equals("") ? "0" : group_id);
							sendMsg.setTime(time);		
							
							//保存待发送的消息到本地
							if (!sendMsgs.isEmpty()) {
								sendMsgs.remove(0);
							}
							sendMsgs.add(sendMsg);
		                    datawork.setLocalData_msg(sendMsgs);
				
							//将消息发送给server
		                    String rece_id;
		                    if (group_id.equals("")) {
		                    	rece_id = user_id;
		                    } else {
		                    	rece_id = group_id;
		                    }                    
							network.sendMsg(chatMessage, rece_id);
							
							
							// The decoded original is recycled only after both scaled copies
							// exist.
							bitmap.recycle();
							
					} catch (IOException e) {
						e.printStackTrace();
					}			
				}
				break;
			}
			// Reached for every request code except after the early return on a null path.
			super.onActivityResult(requestCode, resultCode, data);
		}
	 
	 /**
	  * Supplies one EmojFragment per page, passing the position and the input field; the page
	  * count comes from the constructor.
	  */
	 private class MainPagerAdapter extends FragmentStatePagerAdapter {
			private int pageNum;
			private int viewType;  //0代表表情
			public MainPagerAdapter(FragmentManager fm,int pageNum,int viewType) {
				super(fm);
				this.pageNum = pageNum;
				this.viewType = viewType;
			}
			@Override
			public Fragment getItem(int position) {
				return EmojFragment.newInstance(position, inputEditText);
			}
			@Override
			public int getCount() {
				return this.pageNum;
			}
		 }
	

}
