/*
 * Shows a five-page carousel about the device's IPv6 state: whether the kernel exposes IPv6, the
 * connection type, how IPv6 reaches the network (native or a transition scheme), the global IPv6
 * addresses, and a page of links that can run a delay test. DetectLocalAddresseswithif_inet6
 * drives detection: readFileByLines and GetIpv4Address fill shared fields, each address is
 * expanded and classified into v6_v4, and result() turns all of it into page texts, icon choices
 * in images1 and the text of the page now on screen. The gallery listener swaps headline and text
 * as the user scrolls, while onResume, onRestart and a 5-second timer repeat the detection.
 * onCreate copies bundled tracepath binaries into the files directory, and tapping a link on the
 * last page runs them.
 */
package com.telnovik.easyipv6;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * detect the native IPv4 and IPv6 for a subnet
 * 
 */
public class EasyIPv6Activity extends SherlockActivity {

    /**
     * isisatapexisted, together with flag2, stops the per-address classification in
     * DetectLocalAddresseswithif_inet6 once a transition scheme has been found; ifkernelipv6ready
     * is set to true by readFileByLines and GetIpv4Address.
     */
    private static boolean isisatapexisted = false, ifkernelipv6ready;
    /**
     * ipv6available becomes true when readFileByLines keeps at least one address whose first hex
     * digit is 2 or 3; if_inet6existed records whether /proc/net/if_inet6 exists at all. Both are
     * static, rewritten on each detection, and read by result() to pick page texts and icons.
     */
    private static boolean ipv6available = false, if_inet6existed = false;

    /**
     * Filled from index 0 by readFileByLines on every call, with numberofv6addr telling how many
     * leading entries belong to the latest pass; the array has room for 20 addresses.
     */
    private static String[] globalipv6addresses = new String[20];
    private static int numberofv6addr = 0;
    
    /**
     * textview is the body text under the gallery and headline its title. allglobalunicastv6addr
     * collects the address lines shown on page four. activeifaceinfo is reset to empty on each
     * detection and is returned by networkconnectioninfo for non-WiFi networks when it is
     * non-empty.
     */
    private TextView textview, headline;
    private String allglobalunicastv6addr, activeifaceinfo;

    /**
     * One-based number of the page on screen (1 to 5), so page index is whichiconclicked - 1.
     * result() uses it to redraw the visible text and onRestart uses it to restore the gallery
     * position.
     */
    private static int whichiconclicked = 0;
    private boolean ifipcommandusable = true;
    private boolean ipv4available;
    /**
     * text1 and text2 are the texts of pages one and two; v6_v4 holds the transition-scheme label
     * chosen by DetectLocalAddresseswithif_inet6, which result() compares against the same string
     * resources.
     */
    private String text1 = new String();
    private SpannableString text2 = new SpannableString("");
    private String v6_v4;

    String[] headlines;
    /**
     * Icon for each of the five pages. result() swaps each entry between its tag1x and tag0x
     * drawable according to what detection found, and ImageAdapter reads them by position modulo
     * 5.
     */
    Integer[] images1 = { R.drawable.tag11, R.drawable.tag12,
            R.drawable.tag13, R.drawable.tag14, R.drawable.tag15 };

    /**
     * The action-bar up arrow enabled in onCreate closes the activity; every other item goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	  case android.R.id.home:
    		  finish();
    		  return true;
    	  default:
    		  return super.onOptionsItemSelected(item);
    	}
    }
    
    private MyGallery gallery;
    private Timer timer;
    /**
     * showingIndex starts at -1, which no gallery position equals, so the first settled selection
     * always redraws. toShowIndex is the latest position reported by the gallery; both hold raw
     * positions and are reduced modulo 5 only when a page is chosen.
     */
    private int showingIndex = -1;  // index of page that being shown, index start from 0
    private int toShowIndex = 0;
    /**
     * How long a selection must stay unchanged before the page is redrawn; a background thread
     * compares the selection before and after this wait.
     */
    private static final int TIME_OUT_DISPLAY = 300;     // ms
    
    /**
     * Public and static so code outside this instance can post message code 0x1233 to it; onCreate
     * replaces it with a handler that reloads the pages on that code.
     */
    public  static Handler myhandler =new Handler();
    
    /**
     * Text of the fifth page: resource labels, each followed by a line of link text. onCreate
     * attaches a click span, URL spans and a colour span to it at fixed character offsets.
     */
    SpannableString msp;
    /** Copies the bundled tracepath binary from the assets into the files directory. */
    @SuppressLint("NewApi")
    private boolean cpTracepathLib(){
    	// The binary lives at <files dir>/tracepath, the same path beginTracePath runs; these
    	// permission calls act on whatever is at that path now, and beginTracePath runs chmod 700
    	// on it before every run.
    	File file=new File(getApplicationContext().getFilesDir().getAbsolutePath()+"/tracepath");
    	
    	boolean flag = file.setExecutable(true, false);
    	Log.e("tracepath","flag"+flag);
    	file.setReadable(true);
    	file.setWritable(true);
        
        // Copying only when the file is absent keeps an existing binary across launches; a failure
        // to open or read the asset makes the method return false.
        if(!file.exists()){
        	InputStream in=null;
        	FileOutputStream out=null;
        	try{
            in=getAssets().open("tracepath");
            out=new FileOutputStream(file);
        	byte[] buf=new byte[1024];
            int len;
            while((len=in.read(buf))!=-1)out.write(buf, 0, len);            
        }catch(FileNotFoundException e){
            e.printStackTrace();       
            return false;
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }
        finally{
            try{
                out.flush();
                in.close();
                out.close();
            }catch(IOException | NullPointerException e){
                e.printStackTrace();
            }
        }
        }
        // Also reached when the file already existed, so true does not mean a copy was made.
        return true;
    }
    
    /** Copies the bundled tracepath6 binary from the assets into the files directory. */
    @SuppressLint("NewApi")
    private boolean cpTracepath6Lib(){
    	// Same steps as cpTracepathLib for the IPv6 binary at <files dir>/tracepath6, which
    	// beginTracePath6 runs.
    	File file=new File(getApplicationContext().getFilesDir().getAbsolutePath()+"/tracepath6");
        
    	file.setExecutable(true);
    	file.setReadable(true);
    	file.setWritable(true);
        
        if(!file.exists()){
        	InputStream in=null;
        	FileOutputStream out=null;
        	try{
            in=getAssets().open("tracepath6");
            out=new FileOutputStream(file);
        	byte[] buf=new byte[1024];
            int len;
            while((len=in.read(buf))!=-1)out.write(buf, 0, len);            
        }catch(FileNotFoundException e){
            e.printStackTrace();       
            return false;
        }catch(IOException e){
            e.printStackTrace();
            return false;
        }
        finally{
            try{
                out.flush();
                in.close();
                out.close();
            }catch(IOException | NullPointerException e){
                e.printStackTrace();
            }
        }
        }
        return true;
    }
    
    /**
     * Highest per-hop delay in milliseconds parsed from tracepath and tracepath6 output. Nothing
     * in this class lowers them, so they keep the maximum seen since this activity instance was
     * created and read 0 until a run yields a parsable line.
     */
    double ipv4rate = 0.0;
    double ipv6rate = 0.0;
    /**
     * Runs the bundled tracepath with -n (numeric output) against a fixed host and raises ipv4rate
     * to the largest delay found. It blocks the calling thread until the process exits; callers
     * ignore the return value, which is -1 on every path, and any exception is swallowed.
     */
    private int beginTracePath()
    {
    	com.telnovik.push.logutil.Log.e("tracepath","1");
    	Process process = null; 
    	Process process1 = null;
    	DataOutputStream os = null;
        String returnMsg = "";
        String address = "trace.campus.example";
        String cmd = "";
    	try 
    	{  
    		// Marks the copied binary executable and writable by this app alone; if this fails the
    		// error is ignored and the run below is still attempted.
    		process1 = Runtime.getRuntime().exec(new String[]{"chmod", "700", getApplicationContext().getFilesDir().getAbsolutePath() + "/tracepath"});  
    		process1.waitFor();
    	}catch (Exception e) { 
        } 
    	finally
    	{
    		try{process1.destroy();} catch(Exception e){}
    	}
    	
        // 创建操作系统进程（也可以由Runtime.exec()启动）
    	try
    	{ 
           cmd = getApplicationContext().getFilesDir().getAbsolutePath()+"/tracepath -n " + address;
           com.telnovik.push.logutil.Log.e("tracepath","cmd="+cmd);
           
           // 执行进程（通过该对象发出类似于在命令行中输入命令的信息）
           process = Runtime.getRuntime().exec(new String[]{getApplicationContext().getFilesDir().getAbsolutePath()+"/tracepath", "-n", address});  
           com.telnovik.push.logutil.Log.e("tracepath","3");
           // os用来向进程发送数据
           os = new DataOutputStream(process.getOutputStream());   
           // 用来读取进程的返回结果
           InputStreamReader r = new InputStreamReader( process.getInputStream());
           LineNumberReader returnData = new LineNumberReader(r);
           
           // The command text and an exit line are also written to the process's standard input
           // and flushed before waiting for it to finish.
           os.writeBytes(cmd+"\n");
           os.writeBytes("exit\n");
           os.flush();
           // Output is read only after the process has exited, so the whole of returnMsg is
           // gathered in one pass.
           process.waitFor();
           String line="";
           while((line = returnData.readLine()) != null)  
           {
              returnMsg += line + "\n";
              if(!line.contains("no reply")&&line.contains("ms"))
              {
            	  String[] arr2=line.split("ms")[0].split(" |\t");
            	  double tmpresult=Float.parseFloat(arr2[arr2.length-1]);
            	  if(tmpresult>ipv4rate)
                      ipv4rate=tmpresult;
              }
           }
           Log.e("tracepath","returnMsg"+returnMsg);
           Log.e("tracepath",returnMsg);
           return -1;
	}
    catch (Exception e) 
    {   
	    return -1; 
    }
    finally
    { 
	  try{process.destroy();} catch(Exception e){}
    }
    }
    
    /**
     * IPv6 counterpart of beginTracePath: runs tracepath6 and raises ipv6rate, and does nothing
     * unless the last detection kept a global IPv6 address.
     */
    private int beginTracePath6()
    {
    	if(ipv6available){
        Process process = null; 
        Process process1 = null;
    	DataOutputStream os = null;
        String returnMsg = "";
        String address = "trace.campus.example";
        String cmd = "";
    	try 
    	{  
    		process1 = Runtime.getRuntime().exec(new String[]{"chmod", "700", getApplicationContext().getFilesDir().getAbsolutePath() + "/tracepath6"});  
    		process1.waitFor();
    	}catch (Exception e) { 
        } 
    	finally
    	{
    			try{process1.destroy();} catch(Exception e){}
    	}
    	        // 创建操作系统进程（也可以由Runtime.exec()启动）
    	try
    	{ 
           cmd = getApplicationContext().getFilesDir().getAbsolutePath()+"/tracepath6 -n " + address;
           // 执行进程（通过该对象发出类似于在命令行中输入命令的信息）
           process = Runtime.getRuntime().exec(new String[]{getApplicationContext().getFilesDir().getAbsolutePath()+"/tracepath6", "-n", address});  
           
           // os用来向进程发送数据
           os = new DataOutputStream(process.getOutputStream()); 
                  
           // 用来读取进程的返回结果
           InputStreamReader r = new InputStreamReader( process.getInputStream());
           LineNumberReader returnData = new LineNumberReader(r);
           
           os.writeBytes(cmd+"\n");
           os.writeBytes("exit\n");
           os.flush();
           process.waitFor();
           String line="";
           while((line = returnData.readLine()) != null)  
           {
              returnMsg += line + "\n";
              // Same parsing as beginTracePath: the last whitespace-separated token before the
              // first 'ms' is taken as the hop delay.
              if(!line.contains("no reply")&&line.contains("ms"))
              {
            	  String[] arr2=line.split("ms")[0].split(" |\t");
            	  double tmpresult=Float.parseFloat(arr2[arr2.length-1]);
            	  if(tmpresult>ipv6rate)
                      ipv6rate=tmpresult;
              }
           }
           Log.e("tracepath6",returnMsg);
           return -1;
	}      
    catch (Exception e) 
    {   
	    return -1; 
    }
    finally
    { 
	          try{process.destroy();} catch(Exception e){}   
    }
    	}
    	return -1;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	/**需要考虑samsung定制版本与原生版本android界面的差异*/
    	if(DeviceDetection.IS_DEVICE_SAMSUNG){			
	    	// The theme is chosen ahead of super.onCreate and setContentView so the inflated views
	    	// are created with it.
	    	setTheme(R.style.GreenThemeSamsung);
	    }else{
	    	setTheme(R.style.GreenTheme);
	    }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.easyipv6_layout);
        /** Working on Action bar for the current activity */
		ActionBar actionBar=getSupportActionBar();
        // getSupportActionBar can return null, and the action-bar setup is skipped in that case.
        if(actionBar!=null)
        {	
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setDisplayShowTitleEnabled(true);
	        actionBar.setIcon(R.drawable.icon_easyipv6_small);
	        actionBar.setTitle(getResources().getString(R.string.easy_ipv6));
        }
        
        // Array declare the headlines for the rolling examples.
        headlines = new String[]{getResources().getString(R.string.easyipv6_terminal_check), getResources().getString(R.string.easyipv6_network_check), getResources().getString(R.string.easyipv6_network_environment), getResources().getString(R.string.easyipv6_ip_self), getResources().getString(R.string.easyipv6_resource)};
        // The fifth page text is built from resources in a fixed order; the span offsets set near
        // the end of onCreate index into this combined string, so changing these resources or
        // their order means changing those offsets too.
        msp=new SpannableString(getResources().getString(R.string.easyipv6_network_speed) + ":\n"+getResources().getString(R.string.easyipv6_sjtu_speed)+"\n\n"+getResources().getString(R.string.easyipv6_agent) + ":\n"+getResources().getString(R.string.easyipv6_google_agent)+"\n\n"+getResources().getString(R.string.easyipv6_tsinghua_mobile_platform) + ":\n"+getResources().getString(R.string.easyipv6_telnovik)+"\n\n"+getResources().getString(R.string.easyipv6_education_resource) + ":\n"+getResources().getString(R.string.easyipv6_tsinghua));

        gallery = (MyGallery) findViewById(R.id.gallery);
        // ImageAdapter reports 10000 items but reuses five cached views by position modulo 5, so
        // the carousel appears endless.
        gallery.setAdapter(new ImageAdapter(this, images1.length));
        gallery.setAnimationDuration(40);

        textview = (TextView) findViewById(R.id.textView);
        headline = (TextView) findViewById(R.id.headline);

        textview.setText(text1);
        textview.setTextColor(0xFF8E8E8E);
        // Marks page one as current before detection, so result(), reached from
        // DetectLocalAddresseswithif_inet6 below, puts text1 into textview.
        whichiconclicked = 1;
        textview.setGravity(Gravity.CENTER);

        // Initialize the headline
        headline.setText(headlines[2]);
        headline.setTextColor(0xFF8E8E8E);
        
     // bring up the interface firstly:
        DetectLocalAddresseswithif_inet6();

        // 3000 is far from both ends of the 10000 items so the user can scroll either way, and
        // 3000 % 5 = 0 selects the first page.
        gallery.setSelection(3000);
        
        gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    final int position, long id) {
                // Records the newest position; the check thread and the handler compare against it
                // to tell whether the user has already moved on.
                toShowIndex = position;
                
                /** a check thread is used to make sure user don't just click buttons fast by mistake.
                 * That is to check whether this view is "seen" for more than 300ms.
                 */
                Handler handler = new Handler() 
                {
                    @Override
                    public void handleMessage(Message msg) 
                    {
                        //在该方法中，根据不同的消息更新UI主线程
                        switch (msg.what) 
                        {
                            // Code 5396 is sent only by checkChange below. The handler is created
                            // inside onItemSelected on the UI thread, so this runs there and may
                            // change views. If the settled position is already the one showing,
                            // nothing is redrawn.
                            case 5396:
                            if(showingIndex==toShowIndex) break;   // no new page showed up
                            showingIndex = toShowIndex;
                        	// Raw positions run up to 9999, so the page is the position modulo 5;
                        	// e.g. position 3002 gives page 2, the network-environment page. Each
                        	// case also logs a usage-statistic key for its page and sets
                        	// whichiconclicked to page + 1.
                        	switch (toShowIndex % images1.length) {
                    			case 0:
                    		    	UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_1","1","");
                    				textview.setText(text1);
                                    textview.setGravity(Gravity.CENTER);
                    				headline.setText(headlines[0]);
                    				whichiconclicked = 1;
                    				textview.setOnClickListener(new OnClickListener() {
                    					@Override
                    					public void onClick(View arg0) {

                    					}
                    				});
                    				break;
                    			case 1:
                    				UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_2","1","");
                    				textview.setText(text2);
                                    textview.setGravity(Gravity.CENTER);
                    				headline.setText(headlines[1]);
                    				whichiconclicked = 2;
                    				// When the active network is not WiFi, tapping the page-two
                    				// text opens the system WiFi settings; on WiFi the listener
                    				// does nothing.
                    				if (networkconnectioninfo()
                    						.equalsIgnoreCase("WIFI")) {
                    					textview.setOnClickListener(new OnClickListener() {
                    						@Override
                    						public void onClick(View arg0) {

                    						}
                    					});
                    				} else {
                    					textview.setClickable(true);
                    					textview.setOnClickListener(new OnClickListener() {
                    						@Override
                    						public void onClick(View arg0) {
                    							startActivity(new Intent(
                    									Settings.ACTION_WIFI_SETTINGS));

                    						}
                    					});
                    				}
                    				break;
                    			case 2:
                    				UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_3","1","");
                    				textview.setText(networkenvironment);
                                    textview.setGravity(Gravity.CENTER);
                    				headline.setText(headlines[2]);
                    				whichiconclicked = 3;
                    				textview.setOnClickListener(new OnClickListener() {
                    					@Override
                    					public void onClick(View arg0) {

                    					}
                    				});

                    				break;
                    			case 3:
                    		    	UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_4","1","");
                    				String tmp = ToDBC(showipv6addr);
                    				textview.setText(tmp);
                    				// Left alignment is used only when there are addresses to
                    				// list; otherwise the single notice is centred.
                    				if (ipv6available) {
                    					textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    				} else {
                    					textview.setGravity(Gravity.CENTER);
                    				}
                    				headline.setText(headlines[3]);
                    				whichiconclicked = 4;
                    				textview.setOnClickListener(new OnClickListener() {
                    					@Override
                    					public void onClick(View arg0) {

                    					}
                    				});
                    				break;
                    			case 4:
                    		    	UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_5","1","");
                    				textview.setText(msp);
                                    textview.setGravity(Gravity.CENTER);
                    				headline.setText(headlines[4]);
                    				whichiconclicked = 5;
                    				textview.setOnClickListener(new OnClickListener() {
                    					@Override
                    					public void onClick(View arg0) {

                    					}
                    				});
                    				// LinkMovementMethod lets the ClickableSpan and URLSpans
                    				// inside msp receive taps.
                    				textview.setMovementMethod(LinkMovementMethod.getInstance());
                    				break;
                    			default:
                    				textview.setText(text1);
                                    textview.setGravity(Gravity.CENTER);
                    				headline.setText(headlines[0]);
                    				whichiconclicked = 1;
                    				textview.setOnClickListener(new OnClickListener() {
                    					@Override
                    					public void onClick(View arg0) {

                    					}
                    				});
                    				break;
                    		}
                            break;
                        }
                    }
                };
                
                // Each selection starts its own thread. myIndex captures the position when it
                // starts, and after TIME_OUT_DISPLAY ms the message is posted only if no newer
                // selection changed toShowIndex. Scrolling across three items within 300 ms
                // therefore leaves only the last thread posting.
                Thread checkChange = new Thread()
                {
                    public void run()
                    {
                        final int myIndex = toShowIndex;
                        try {
                            sleep(TIME_OUT_DISPLAY);    // time out in ms
                            if(myIndex==toShowIndex)     // after TIME_OUT_DISPLAY ms, still same page
                            {
                                Message msg=new Message();
                                msg.what = 5396;
                                handler.sendMessage(msg);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                checkChange.start();
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        
        // Characters 10 to 20 of msp become a link that runs the delay test. The dialog is shown at
        // once with the testing message while a background thread runs tracepath, then tracepath6
        // when IPv6 is available, each blocking until its process exits; only then does the UI
        // thread replace the message with both maxima.
        msp.setSpan(new ClickableSpan()
        {
			@Override
			public void onClick(View widget) {
				// The pattern prints at most two decimals, e.g. 3.14159 as '3.14' and 3.0 as '3'.
				final DecimalFormat df = new DecimalFormat("#.##");
				final CustomizedAlertDialog dialog = new CustomizedAlertDialog(EasyIPv6Activity.this);
				dialog.setTitle(getResources().getString(R.string.easyipv6_DelayTest));
				String msgtoshow;
				if (networkconnectioninfo().equals("notconnected")) // already disconnect
					msgtoshow = getResources().getString(R.string.easyipv6_offline);
				else
					msgtoshow = getResources().getString(R.string.easyipv6_testing);
				dialog.setMessage(msgtoshow);
				
				new Thread()
				{
					public void run()
					{
                if(ipv6available) {
                	beginTracePath();
                	beginTracePath6();
                }
                else {
                	beginTracePath();
                }
                final String msgtoshow = getResources().getString(R.string.easyipv6_Ipv4Delay) + df.format(ipv4rate) + "ms" + '\n' + getResources().getString(R.string.easyipv6_Ipv6Delay) + df.format(ipv6rate) + "ms";
                runOnUiThread(new Runnable()
                {
                	public void run()
                	{
                dialog.setMessage(msgtoshow);
                	}
                });
					}
				}.start();
				dialog.setPositiveButton(getResources().getString(R.string.push_confirm),
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}
					);
				dialog.create_2();
				dialog.show();
				

			}
        	
        } ,10,20,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each URL span makes a range of msp open its link when tapped; these ranges and the grey
        // colour over characters 0 to 82 assume the current resource texts.
        msp.setSpan(new URLSpan("http://ipv6.google.com/gwt/n"),30,38,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
        msp.setSpan(new URLSpan("http://apps.portal.example"),52,62,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new URLSpan("http://net6.campus.example/"),74,82,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new ForegroundColorSpan(0xFFC0C0C0),0,82, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    
        // Replaces the static handler; on message code 0x1233 it runs the onStop and onRestart
        // pair, which re-detects addresses and rebuilds the gallery.
        myhandler =new Handler() {
			// 2.创建处理事件
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 0x1233) {
					onStop();
					onRestart();
				}
			}
		};
		
	    // Same reload as myhandler but for code 0x1314, which only the timer task below sends.
	    Handler mhandler = new Handler() 
	    {
	        @Override
	        public void handleMessage(Message msg) 
	        {
	        	//在该方法中，根据不同的消息更新UI主线程
	            switch (msg.what) 
	            {
	                case 0x1314:
	                	onStop();
	                	onRestart();

	                	break;
	            }
	        }
	    };
	    
		// Fires at once and then every 5000 ms on a Timer thread; it only posts a message, so the
		// reload itself runs on the UI thread in mhandler.
		TimerTask task = new TimerTask(){
		    public void run() {
		    	Message msg=new Message();
		    	msg.what = 0x1314;
		    	mhandler.sendMessage(msg);
		    }
		};
		timer = new Timer();
		timer.schedule(task, 0, 5000);
		
		
		// Copies the bundled binaries so the delay test can run them; each call skips copying when
		// its file already exists.
		cpTracepathLib();
		cpTracepath6Lib();
	}

    @Override
    public void onPause(){
    	super.onPause();
    }

    @Override
    protected void onDestroy(){
    	// The 5-second reload ends with the screen; otherwise it keeps calling onStop and
    	// onRestart on an activity that is gone.
    	timer.cancel();
    	super.onDestroy();
    }
  
    @Override
    public void onResume() {
    	super.onResume();
    	// Detection runs again on every resume so a connection changed elsewhere, for example in
    	// the WiFi settings opened from page two, is shown; then the images are resized for the
    	// screen.
    	DetectLocalAddresseswithif_inet6();
		initialScreen();  
    }
    

    /** To adjust the background UI according to the screen pixels of different mobile phones */
    public void initialScreen() {
	    
		// Each image keeps its drawable's aspect ratio while its height is a fraction of the
		// screen height on a 1600-unit scale. On a 1920-pixel-high screen the header gets
		// 1920*199/1600 = 238 pixels (integer division), and a drawable twice as wide as high
		// would be 476 wide.
		DisplayMetrics dm=new DisplayMetrics();
		int[] idm=new int[2];
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		com.telnovik.push.logutil.Log.i("1", dm.heightPixels+" "+dm.widthPixels);
		float bili;

		idm = new int[2];
		ImageView title_back = (ImageView)findViewById(R.id.title_back);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title_back.getLayoutParams();
		Drawable mdraw = getResources().getDrawable(R.drawable.easyipv6_back1);
		idm[0] = mdraw.getIntrinsicWidth();  
		idm[1] = mdraw.getIntrinsicHeight(); 
		com.telnovik.push.logutil.Log.i(this.getLocalClassName(),idm[0]+" "+idm[1]);
		bili = idm[0]*1.0f/idm[1]; 
		idm[1] =  dm.heightPixels * 199/1600;
		idm[0] = (int)(idm[1] * bili);
		params.width =  idm[0];
		// The header band is at least as wide as the screen, so a narrow drawable leaves no gap at
		// the sides; the bottom band below follows the same rule.
		params.width = params.width>dm.widthPixels ? params.width : dm.widthPixels;
		params.height = idm[1];
		com.telnovik.push.logutil.Log.i("1", idm[0]+" "+idm[1]+" "+bili);
		title_back.setLayoutParams(params);
		
		idm = new int[2];
		ImageView title = (ImageView)findViewById(R.id.title);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) title.getLayoutParams();
		mdraw = getResources().getDrawable(R.drawable.easyipv6_01_title);
		idm[0] = mdraw.getIntrinsicWidth();  
		idm[1] = mdraw.getIntrinsicHeight(); 
		bili = idm[0]*1.0f/idm[1]; 
		idm[1] = dm.heightPixels * 87/1600;
		idm[0] = (int)(idm[1] * bili);
		params1.width = idm[0];
		params1.height = idm[1];
		// Top margins scale with screen height too, e.g. 55/1600 of it above the title.
		params1.setMargins(0, dm.heightPixels * 55/1600, 0, 0);
		title.setLayoutParams(params1);
		
		idm =  new int[2];
		ImageView smalltitle = (ImageView)findViewById(R.id.smalltitle);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) smalltitle.getLayoutParams();
		mdraw = getResources().getDrawable(R.drawable.easyipv6_02_smalltitle);
		idm[0] = mdraw.getIntrinsicWidth();  
		idm[1] = mdraw.getIntrinsicHeight(); 
		com.telnovik.push.logutil.Log.i(this.getLocalClassName(),idm[0]+" "+idm[1]);
		bili = idm[0]*1.0f/idm[1]; 
		idm[1] =  dm.heightPixels * 25/1600;
		idm[0] = (int)(idm[1] * bili);
		params2.width =  idm[0];
		params2.height = idm[1];
		params2.setMargins(0, dm.heightPixels * 5/1600, 0, 0);
		com.telnovik.push.logutil.Log.i("1", idm[0]+" "+idm[1]+" "+bili);
		smalltitle.setLayoutParams(params2);
		
		idm =  new int[2];
		ImageView bottom = (ImageView)findViewById(R.id.easyipv6_bottom);
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
		mdraw = getResources().getDrawable(R.drawable.easyipv6_back3);
		idm[0] = mdraw.getIntrinsicWidth();  
		idm[1] = mdraw.getIntrinsicHeight(); 
		com.telnovik.push.logutil.Log.i(this.getLocalClassName(),idm[0]+" "+idm[1]);
		bili = idm[0]*1.0f/idm[1]; 
		// The bottom background is 936/1600 of the screen height; as with the header, its width is
		// raised to the screen width when smaller.
		idm[1] =  dm.heightPixels * 936/1600;
		idm[0] = (int)(idm[1] * bili);
		params3.width =  idm[0];
		params3.width = params3.width>dm.widthPixels ? params3.width : dm.widthPixels;
		params3.height = idm[1];
		com.telnovik.push.logutil.Log.i(this.getLocalClassName(), idm[0]+" "+idm[1]+" "+bili);
		bottom.setLayoutParams(params3);
		

		idm =  new int[2];
		ImageView content = (ImageView)findViewById(R.id.easyipv6_content);
		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) content.getLayoutParams();
		mdraw = getResources().getDrawable(R.drawable.easyipv6_03_content);
		idm[0] = mdraw.getIntrinsicWidth();  
		idm[1] = mdraw.getIntrinsicHeight(); 
		com.telnovik.push.logutil.Log.i(this.getLocalClassName(),idm[0]+" "+idm[1]);
		bili = idm[0]*1.0f/idm[1]; 
		idm[1] =  dm.heightPixels * 837/1600;
		idm[0] = (int)(idm[1] * bili);
		params4.width =  idm[0];
		params4.height = idm[1];
		com.telnovik.push.logutil.Log.i(this.getLocalClassName(), idm[0]+" "+idm[1]+" "+bili);
		content.setLayoutParams(params4);
    }
    		
	
    /*
     * IV. The following part is about what to do after a activity is restarted.
     */
    @Override
    public void onRestart() {
		super.onRestart();

        // Reached both from the system and from the timer and myhandler, which call onStop and
        // onRestart directly. Each pass re-detects and builds a fresh adapter, so changed images1
        // icons appear even though ImageAdapter caches its views.
        DetectLocalAddresseswithif_inet6();

        gallery = (MyGallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter(this, images1.length));
        gallery.setAnimationDuration(40);

        // Restores the page the user was on: whichiconclicked 4 gives 4 + 3000 - 1 = 3003, and
        // 3003 % 5 = 3, the addresses page.
        gallery.setSelection(whichiconclicked + 3000 - 1);
        // Unlike the listener set in onCreate, this one redraws on every selection without the 300
        // ms check, and it left-aligns page three.
        gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                switch (position % images1.length) {
                case 0:
                	UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_1","1","");
                    textview.setText(text1);
                    textview.setGravity(Gravity.CENTER);
                    headline.setText(headlines[0]);
                    whichiconclicked = 1;
                    textview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                        }
                    });
                    break;
                case 1:
                	UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_2","1","");
                    textview.setText(text2);
                    textview.setGravity(Gravity.CENTER);
                    headline.setText(headlines[1]);
                    whichiconclicked = 2;
                    if (networkconnectioninfo().equalsIgnoreCase("WIFI")) {
                        textview.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                            }
                        });
                    } else {
                        textview.setClickable(true);
                        textview.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                startActivity(new Intent(
                                        Settings.ACTION_WIFI_SETTINGS));

                            }
                        });
                    }
                    break;
                case 2:
                	UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_3","1","");
                	textview.setText(networkenvironment);
                    textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    headline.setText(headlines[2]);
                    whichiconclicked = 3;
                    textview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                        }
                    });

                    break;
                case 3:
                	UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_4","1","");
                    String tmp = ToDBC(showipv6addr);
                    textview.setText(tmp);
                    if (ipv6available) {
                        textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    } else {
                        textview.setGravity(Gravity.CENTER);
                    }
                    headline.setText(headlines[3]);
                    whichiconclicked = 4;
                    textview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                        }
                    });
                    break;
                case 4:
                	UsageStatThread.setUsageStat(getApplicationContext(),"T_0_13_5","1","");
                    textview.setText(msp);
                    textview.setGravity(Gravity.CENTER);
                    headline.setText(headlines[4]);
                    whichiconclicked = 5;
                    textview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                        }
                    });
                    textview.setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                default:
                    textview.setText(text1);
                    textview.setGravity(Gravity.CENTER);
                    headline.setText(headlines[0]);
                    whichiconclicked = 1;
                    textview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                        }
                    });
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    /*
     * III. The following part is about what to do after a activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        
    }

    /*
     * II. Following part, concerning about detect IPv6 address in LAN using
     * different methods.
     */

    public void DetectLocalAddresseswithif_inet6() {
        // Order matters: readFileByLines fills the static address list and ipv6available, and
        // GetIpv4Address sets ipv4address, which the hex conversion below needs.
        readFileByLines();
        GetIpv4Address();
        
        allglobalunicastv6addr = "";
        activeifaceinfo="";
        String[] tmp8 = new String[8];
        if(!ipv4address.equals("")){
        	String[] tmp4 = ipv4address.split("\\.");
            int[] tmpaa = new int[4];
            int[] tmpbb = new int[8];
            for (int i = 0; i < tmp4.length; i++) {
            	try{
            		tmpaa[i] = Integer.parseInt(tmp4[i]);
            	}catch(Exception e){
            	      e.printStackTrace();
            	}
            }
        
            for (int j = 0; j < 4; j++) {
                tmpbb[j * 2] = tmpaa[j] / 16;
                tmp8[j * 2] = convert_to_hex(tmpbb[j * 2]);
                tmpbb[j * 2 + 1] = tmpaa[j] % 16;
                tmp8[j * 2 + 1] = convert_to_hex(tmpbb[j * 2 + 1]);
            }
        }
        
        boolean flag2 = false;
        // For each stored global address: add it to the page-four text, expand it to eight
        // four-digit groups, then classify how IPv6 is provided. v6_v4 is reset for every address,
        // so unless a scheme match sets flag2, the last address classified decides the label.
        for (int k = 0; k < numberofv6addr; k++) {
        	String tmpstring = ToDBC(globalipv6addresses[k]);
        		allglobalunicastv6addr += "\n" + tmpstring + "\n";
        	
            String newipv6addr = new String();
            newipv6addr = globalipv6addresses[k];

            String tmpdest[] = new String[8];
            String string = newipv6addr;
            String[] tmp = string.split(":");
            // A string without ':' is listed but not classified.
            if (tmp.length == 1)
                continue;

            // To find out "::" quickly.
            boolean flag = true;
            // Expands '::' by finding the first empty group. Example: '2001:da8::1' splits to
            // 2001, da8, '', 1 (length 4); the empty group is at i = 2, so tmpdest[7] = '1',
            // tmpdest[2..6] = '0000' and tmpdest[0..1] = 2001, da8. Padding below then gives
            // 2001:0da8:0000:0000:0000:0000:0000:0001.
            for (int i = 0; i < 8; i++) {
                if (tmp[i].length() == 0) {
                    // When the next group is empty too, every group from i onward is set to '0000'
                    // and only the groups before i are copied.
                    if (tmp[i + 1] != null && tmp[i + 1].length() == 0) {
                        for (int j = i; j < 8; j++) {
                            tmpdest[j] = "0000";
                        }
                        for (int j = 0; j < i; j++) {
                            tmpdest[j] = tmp[j];
                        }

                        flag = false;
                        break;
                    } else {
                        for (int j = 7; j >= i + 9 - tmp.length; j--) {
                            tmpdest[j] = tmp[j - 8 + tmp.length];
                        }
                        for (int p = i; p <= 8 - tmp.length + i; p++) {
                            tmpdest[p] = "0000";
                        }
                        for (int p = 0; p < i; p++) {
                            tmpdest[p] = tmp[p];
                        }
                        flag = false;
                        break;
                    }
                }
            }
            // No empty group means the address is written in full and must have eight groups.
            if (flag == true) {
                for (int i = 0; i < 8; i++) {
                    tmpdest[i] = tmp[i];
                }
            }

            // Left-pads each group with zeros to four digits, e.g. 'da8' to '0da8', so the prefix
            // checks below are exact string matches.
            for (int i = 0; i < 8; i++) {
                while (tmpdest[i].length() < 4) {
                    tmpdest[i] = "0" + tmpdest[i];
                }
            }

            // Once a scheme has been recognised (flag2), later addresses are still listed but no
            // longer classified, so that label stays.
            if(isisatapexisted||flag2)
            	continue;
            
            v6_v4="";
            com.telnovik.push.logutil.Log.d(this.getLocalClassName(),"tmpdest[0]="+tmpdest[0]);
            // Checks run in this order: a 2001:0000 prefix as Teredo, the IVI pattern, a 2002
            // prefix as 6to4, '5efe' in group six as ISATAP, and otherwise native. Every match
            // except native sets flag2.
            if (tmpdest[0].equals("2001") && tmpdest[1].equals("0000")) {
                v6_v4 = getResources().getString(R.string.easyipv6_teredo_tunnel);
                flag2 = true;
                continue;
            }
            if (tmpdest[2].equalsIgnoreCase("ff" + tmp8[0] + tmp8[1])) {
                if (tmpdest[3].equalsIgnoreCase(tmp8[2] + tmp8[3]
                        + tmp8[4] + tmp8[5])) {
                    if (tmpdest[4].substring(0, 2).equalsIgnoreCase(
                            tmp8[6] + tmp8[7])) {
                        v6_v4 = getResources().getString(R.string.easyipv6_ivi_protocol);
                        flag2 = true;
                    }
                }
                continue;
            }
            if (tmpdest[0].equalsIgnoreCase("2002")) {
                v6_v4 = getResources().getString(R.string.easyipv6_6to4_tunnel);
                flag2 = true;
                continue;
            }
            if (tmpdest[5].equalsIgnoreCase("5EFE")) {
                v6_v4 = getResources().getString(R.string.easyipv6_isatap_tunnel);
                flag2 = true;
                continue;
            }
            // Reached only when no check above matched; this address counts as native unless a
            // later one matches a scheme.
            v6_v4 = getResources().getString(R.string.easyipv6_native_method);

        }
        // Builds every page text and redraws the visible page from the state gathered above.
        result();
    }

    /**
     * Maps 0 to 9 to their digits and 10 to 15 to lowercase a to f. The caller passes an octet
     * divided by 16 and its remainder, and for an octet 0 to 255 both lie within 0 to 15.
     */
    public String convert_to_hex(int u) {
        return (u <= 9) ? (String.valueOf(u)) : ((u == 10) ? "a" : ((u == 11) ? "b" : ((u == 12) ? "c"
                : ((u == 13) ? "d" : ((u == 14) ? "e" : "f")))));
    }

    /**
     * Returns 'notconnected' when there is no available active network, 'WIFI' for WiFi, otherwise
     * activeifaceinfo if non-empty, then 'MOBILE' for a mobile network, or an empty string.
     * result() and the page listeners compare these exact strings, so changing one means changing
     * them too.
     */
    public String networkconnectioninfo()
    {
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();  
        com.telnovik.push.logutil.Log.d("EasyIPv6Activity", "here comes the networkconnectioninfo function");
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) 
        {  
        	return "notconnected";
        } 
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) 
        {  
        	return "WIFI";
        } 
        else if(!activeifaceinfo.equals(""))
        {
        	return activeifaceinfo;
        }   
        else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        { 
        	return "MOBILE";
        }else
        	return "";
    }    
    
    /*
     * III. The following part is about result() function.
     */
    String networkenvironment = new String();
    /**
     * showipv6addr is the page-four text, and ipv4address is the first non-loopback IPv4 address
     * found by GetIpv4Address, empty when there is none.
     */
    String showipv6addr = new String();
    String ipv4address = new String();

    /**
     * Turns the detection state into page texts and icons: page one from if_inet6existed, page two
     * from the connection type, page three from ipv4available, ipv6available and v6_v4, page four
     * from the address list. Icons change by writing images1, which only views built by a new
     * ImageAdapter pick up. It ends by redrawing textview for whichiconclicked.
     */
    public void result() {
        com.telnovik.push.logutil.Log.d("EasyIPv6Activity", "here comes the result function");
            if(if_inet6existed) {
                text1 = getResources().getString(R.string.easyipv6_ipv6_exist);
                images1[0] = R.drawable.tag11;
            } else {
                text1 = getResources().getString(R.string.easyipv6_non_ipv6);
                images1[0] = R.drawable.tag01;
            }
        String connect = new String(networkconnectioninfo());
        com.telnovik.push.logutil.Log.d(this.getLocalClassName(), "content of networkconnectioninfo:"+networkconnectioninfo());
        if (connect.equalsIgnoreCase("notconnected")) {
            text2 = new SpannableString(getResources().getString(R.string.easyipv6_non_network));
            // The underline offsets 19 to 31 here and 23 to 33 below are positions in the resource
            // text, so a changed or translated string needs new offsets.
            text2.setSpan(new UnderlineSpan(), 19, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            images1[1] = R.drawable.tag02;
        } else if (connect.equalsIgnoreCase("WIFI")) {
            text2 = new SpannableString(getResources().getString(R.string.easyipv6_network_wifi));
            images1[1] = R.drawable.tag12;
        } else {
            String tmp = getResources().getString(R.string.easyipv6_network_unsupport);
            images1[1] = R.drawable.tag02;
            String tmp2 = ToDBC(tmp);
            text2 = new SpannableString(tmp2);
            text2.setSpan(new UnderlineSpan(), 23, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

      if (connect.equalsIgnoreCase("notconnected")) {
    	  	networkenvironment = getResources().getString(R.string.easyipv6_note_5);
    	  	images1[2] = R.drawable.tag03;
      } else {
        if(ipv4available==true && ipv6available==true) {
        	  	networkenvironment = getResources().getString(R.string.easyipv6_network_64)+";\n";
        	  	 images1[2] = R.drawable.tag13;
        } 
        else if(ipv4available==true && ipv6available==false){
        	images1[2] = R.drawable.tag03;
        	if(if_inet6existed)
        		networkenvironment = getResources().getString(R.string.easyipv6_network_4)+"\n";
        	else
        		networkenvironment = getResources().getString(R.string.easyipv6_network_4_may)+"\n";
        }
        else if(ipv4available==false && ipv6available==true){
        	networkenvironment = getResources().getString(R.string.easyipv6_network_6)+"\n";
        	images1[2] = R.drawable.tag13;
        }
        
        // The scheme text is appended only when IPv6 is available and a label was set; the label
        // is matched back to its resource string to choose the explanatory note that follows it.
        if(ipv6available && v6_v4!=null && !v6_v4.equals("")) {
        	if(v6_v4.equalsIgnoreCase(getResources().getString(R.string.easyipv6_native_method))){
        		networkenvironment = networkenvironment + getResources().getString(R.string.easyipv6_method_6) + v6_v4;
        		networkenvironment = networkenvironment + ";\n" + getResources().getString(R.string.easyipv6_native);
        	}else if(v6_v4.equalsIgnoreCase(getResources().getString(R.string.easyipv6_6to4_tunnel))){
        		networkenvironment = networkenvironment + getResources().getString(R.string.easyipv6_network_method_6) +":"+ v6_v4;
        		networkenvironment = networkenvironment + ";\n" + getResources().getString(R.string.easyipv6_note_1);
        	}else if(v6_v4.equalsIgnoreCase(getResources().getString(R.string.easyipv6_ivi_protocol))){
        		networkenvironment = networkenvironment + getResources().getString(R.string.easyipv6_network_method_6) +":"+ v6_v4;
        		networkenvironment = networkenvironment + ";\n" + getResources().getString(R.string.easyipv6_note_2);
        	}else if(v6_v4.equalsIgnoreCase(getResources().getString(R.string.easyipv6_teredo_tunnel))){
        		networkenvironment = networkenvironment + getResources().getString(R.string.easyipv6_network_method_6) +":"+ v6_v4;
        		networkenvironment = networkenvironment + ";\n" + getResources().getString(R.string.easyipv6_note_3);
        	}else if(v6_v4.equalsIgnoreCase(getResources().getString(R.string.easyipv6_isatap_tunnel))){
        		networkenvironment = networkenvironment + getResources().getString(R.string.easyipv6_network_method_6) +":"+ v6_v4;
        		networkenvironment = networkenvironment + ";\n" + getResources().getString(R.string.easyipv6_note_4);
        	}
        	 
        }}
        com.telnovik.push.logutil.Log.i("EasyIPv6Activity", "networkenvironment"+networkenvironment);
        String tmp3 = ToDBC(networkenvironment);
        com.telnovik.push.logutil.Log.i("EasyIPv6Activity", "text13" + tmp3);

        // With no global address, page four shows a notice and pages four and five get their tag0x
        // icons; otherwise it lists the addresses after a label.
        if (allglobalunicastv6addr==null||allglobalunicastv6addr.equals("")) {
            showipv6addr = getResources().getString(R.string.easyipv6_note_6);
            images1[3] = R.drawable.tag04;
            images1[4] = R.drawable.tag05;
        } else {
    	  	showipv6addr = getResources().getString(R.string.easyipv6_address)+":"+allglobalunicastv6addr;
    	  	images1[3] = R.drawable.tag14;
        	images1[4] = R.drawable.tag15;
        }
        
                
        // Redraws only the page on screen; the others pick up the new strings when the gallery
        // listener next shows them. Here page three is left-aligned when IPv6 is available.
        switch (whichiconclicked) {
            case 1:
                textview.setText(text1);
                whichiconclicked = 1;
                textview.setGravity(Gravity.CENTER);
                textview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                    }
                });
                break;
            case 2:
                textview.setText(text2);
                whichiconclicked = 2;
                textview.setGravity(Gravity.CENTER);
                if (networkconnectioninfo()
                        .equalsIgnoreCase("WIFI")) {
                    textview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                        }
                    });
                } else {
                    textview.setClickable(true);
                    textview.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            startActivity(new Intent(
                                    Settings.ACTION_WIFI_SETTINGS));

                        }
                    });
                }
                break;
            case 3:
                textview.setText(networkenvironment);
                whichiconclicked = 3;
                if (ipv6available) {
                    textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    textview.setGravity(Gravity.CENTER);
                }
                textview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                    }
                });
                break;
            case 4:
                String tmp = ToDBC(showipv6addr);
                textview.setText(tmp);
                whichiconclicked = 4;
                if (ipv6available) {
                    textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    textview.setGravity(Gravity.CENTER);
                }
                textview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                    }
                });
                break;
            case 5:
                textview.setText(msp);
                whichiconclicked = 5;
                textview.setGravity(Gravity.CENTER);
                textview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                    }
                });
        textview.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            default:
                textview.setText(text1);
                textview.setGravity(Gravity.CENTER);
                headline.setText(headlines[0]);
                whichiconclicked = 1;
                textview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                    }
                });
                break;
        }
    }


    /**
     * Carousel adapter: getCount reports 10000 positions while only mCount views exist, one per
     * page, built on first request and then returned for every position with the same remainder.
     * Because a view is built once, its icon and headline reflect images1 at that moment, and
     * convertView is never used.
     */
    public class ImageAdapter extends BaseAdapter {
          public ImageAdapter(Context c,int count) {
            mCount=count;
            mViewMaps=new HashMap<Integer, View>(count);
            mInflater=LayoutInflater.from(EasyIPv6Activity.this);
        }
        				
        public int getCount() {
         // A large fixed count lets the gallery scroll as if endless; onCreate and onRestart start
         // near position 3000.
         return 10000;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
		   // Views are keyed by position % mCount, so positions 2, 7 and 3002 share one view.
		   View viewGroup=mViewMaps.get(position%mCount);
		   if(viewGroup==null)
		   {
		  viewGroup = mInflater.inflate(R.layout.tag, null);
		  ImageView imageView = (ImageView) viewGroup.findViewById(R.id.ItemImage);
          TextView textView = (TextView) viewGroup.findViewById(R.id.ItemName);			

          // image control size has to be in pixels, conversion code
          DisplayMetrics dm=new DisplayMetrics();
    	  int[] idm=new int[2];
    	  getWindowManager().getDefaultDisplay().getMetrics(dm);
          Drawable mdraw = getResources().getDrawable(R.drawable.tag01);
  		  RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
  		  idm[0] = mdraw.getIntrinsicWidth();  
  		  idm[1] = mdraw.getIntrinsicHeight(); 
  		  com.telnovik.push.logutil.Log.i(EasyIPv6Activity.this.getLocalClassName(),idm[0]+" "+idm[1]);
  		  // Every icon takes tag01's aspect ratio and a height of 166/1600 of the screen height; a
  		  // 1600-pixel-high screen gives 166-pixel-high icons.
  		  float bili = idm[0]*1.0f/idm[1]; 
  		  idm[1] = dm.heightPixels;
  		  idm[1] = idm[1] * 166/1600;
  		  idm[0] = (int)(idm[1] * bili);
  		  params.width = idm[0];
  		  params.height = idm[1];
  		  imageView.setLayoutParams(params);
  		  
		  mViewMaps.put(position%mCount, viewGroup);
		  
		  textView.setText(headlines[position % headlines.length]);
          imageView.setImageResource(images1[position % images1.length]);
		}

           return viewGroup;
        }

    	private LayoutInflater mInflater;
    	private HashMap<Integer, View> mViewMaps;
    	private int mCount;
        
    }
    
    /**
     * Converts full-width characters to their ASCII forms: U+3000 ideographic space becomes a
     * space, and U+FF01 to U+FF5E are shifted down by 0xFEE0 (65248), so full-width '１' (65297)
     * becomes '1' (49). Other characters are left as they are, and a null input throws.
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375)
                c[i] = (char) (c[i] - 65248);
        }
        String returnString = new String(c);
        return returnString;
    }
    
     
    /**
     * Reads /proc/net/if_inet6, where each line starts with a 32-hex-digit address, and keeps
     * those whose first hex digit is 2 or 3, the global unicast range 2000::/3. Sets
     * if_inet6existed from the file's presence and ipv6available when any address is kept, storing
     * the kept addresses from index 0 in globalipv6addresses.
     */
    public static void readFileByLines() {
        File file = new File("/proc/net/if_inet6");
        BufferedReader reader = null;
        int i = 0;
        // Cleared before reading so a network that has lost IPv6 is reported as unavailable.
        ipv6available = false;
        if (file.exists()) if_inet6existed = true;
        else if_inet6existed = false;
        if (file.exists()) {
            ifkernelipv6ready = true;
            try {
                reader = new BufferedReader(new FileReader(file));
                String tempString = null;
                // 一次读入一行，直到读入null为文件结束
                while ((tempString = reader.readLine()) != null) {
                    String part[] = tempString.split(" ");        //  "fe800000000000000000000000000002 03 10 80 veth176993621"
                    // The sample line above starts with 'f' (link-local fe80) and is skipped.
                    if (part[0].substring(0, 1).equalsIgnoreCase("2")||part[0].substring(0, 1).equalsIgnoreCase("3")) {
                    byte[] ipv6addr = hexStringToByteArray(part[0]);
                    Inet6Address ipv6 = null;
                    try {     
                        // getByAddress with 16 bytes builds the address without any lookup;
                        // getHostAddress then gives the text used for display and expansion.
                        ipv6 = (Inet6Address) Inet6Address.getByAddress(null, ipv6addr);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        return;
                    }
                    
                { 
                		globalipv6addresses[i]=ipv6.getHostAddress();
                		ipv6available = true;
                        i++;
                }
        
                    }
                }
                // Written only after the whole file is read, so the count matches the entries
                // filled on this pass.
                numberofv6addr = i;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first; e.g. '2001' gives 0x20, 0x01.
     * The input must have even length, and 32 digits give the 16 bytes an IPv6 address needs.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();        
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character        
                    .digit(s.charAt(i + 1), 16));        
        }
        return data;
    }
    
	/**
	 * Walks all interfaces and stops at the first non-loopback address whose text contains a dot,
	 * taking it as the IPv4 address. ipv4address and ipv4available are reset first, so they stay
	 * empty and false when none is found or enumeration throws.
	 */
	public void GetIpv4Address() {
		ipv4address = "";
		ipv4available = false;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String tmp = inetAddress.toString();
						if (tmp.split("\\.").length == 1) { // for android-2.3,
							                                // inetAddress might
							                                // look like: /abcd
							                                // efgh... ,which
							                                // contains no '.'
							ifkernelipv6ready = true; // all android-2.3 has
							                          // kernel ready
							continue;
						} else {
							ipv4address = inetAddress.getHostAddress();
							ipv4available = true;
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
}
