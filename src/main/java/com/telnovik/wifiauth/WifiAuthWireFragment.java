package com.telnovik.wifiauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.telnovik.configuration.URLConfigClass;
import com.telnovik.customizedui.CustomizedAlertDialog;
import com.telnovik.main.R;
import com.telnovik.main.UsageStatThread;
import com.telnovik.wifiauth.fragment.HttpClient;
import com.telnovik.wifiauth.fragment.encryption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WifiAuthWireFragment extends SherlockFragment {
    private final String TAG = WifiAuthWireFragment.class.getName();
    private SharedPreferences mSharedPref = null;
    private Handler mHandler = null;
    private final String loginUrl = URLConfigClass.WIFI_LOGIN_URL;
    private final String logoutUrl = URLConfigClass.WIFI_LOGOUT_URL;
    private static String errString;
    private static final String ENCODING = "UTF-8";
    private String mUsername = "";
    private String mPassword = "";
    private String ret_on_succ = "";

    private long startTime;

    private TextView textState;
    private TextView textTips;
    private static String TEXT_UNCONNECTED;
    private static String TEXT_CONNECTED;
    private CheckOnlineState checkstateAsyncTask;

    private static int AFTER_AUTHENTICATE = 2;
    private static int AFTER_LOGOUT = 3;
    private static int AFTER_CHECK_ONLINE = 4;

    private static int COLOR_UNCONNECTED = 0xff515151;
    private static int COLOR_CONNECTED = 0xffff762e;
    private static int COLOR_CONNECTED_SAMSUNG = 0xfff9a67b;

    private Context ctx;
    private WifiAuthWireLoginView signedLayout;
    private LinearLayout unSignedLayout;

    Editor sharedPrefEditor;

    private View view;

    private DefaultHttpClient httpClient;

    boolean ssidValid(WifiInfo wifiInfo)
    {
    	if(wifiInfo==null)
    		return false;
    	String ssid = wifiInfo.getSSID();
    	if(ssid==null)
    		return false;
    	return true;
    }
    
    public void setSighedLayout(boolean signed) {
        if (signed) {
            unSignedLayout.setVisibility(View.GONE);
            signedLayout.setVisibility(View.VISIBLE);
            signedLayout.refreshWifiData(mUsername,
                    encryption.password(mPassword));
        } else {
            unSignedLayout.setVisibility(View.VISIBLE);
            signedLayout.setVisibility(View.GONE);
        }
    }

    private void setTips(String msg){
        textTips.setVisibility(View.VISIBLE);
        textTips.setText(getResources().getString(R.string.wifiauth_explain)+msg);
    }
    
    private void hideTips(){
        textTips.setVisibility(View.GONE);
    }
    
    public void setTextState(String _testState, String tips,
            boolean connected) {
        textState.setText(_testState);
        if (tips!= null && tips.length() > 0)
            setTips(tips);
        else hideTips();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wifiauth, null);

        TEXT_CONNECTED = getResources().getString(
                R.string.wifiauth_connected);
        TEXT_UNCONNECTED = getResources().getString(
                R.string.wifiauth_unconnected);
        errString = getResources().getString(R.string.wifiauth_system_busy);

        signedLayout = (WifiAuthWireLoginView) view
                .findViewById(R.id.signed_layout);
        unSignedLayout = (LinearLayout) view
                .findViewById(R.id.unsigned_layout);

        ctx = this.getActivity();
        mSharedPref = getActivity().getSharedPreferences(
                "wifi_auth_stub", Context.MODE_PRIVATE);

        textState = (TextView) view.findViewById(R.id.wifiauth_textstate);
        textTips = (TextView) view.findViewById(R.id.wifiauth_text_tips);
        // get current connectivity
        boolean connectedNow = true;
        Log.d("wifiAuthActivity", "before get ConnectivityManager");
        android.net.ConnectivityManager connManager = (android.net.ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo networkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null
                || networkInfo.getState() != NetworkInfo.State.CONNECTED)
        	connectedNow = false;

         if(connectedNow)
        {
            Log.d("wifiAuthActivity", "before get WifiManager");

            WifiManager wifiManager = (WifiManager) getActivity()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            
            if (!ssidValid(wifiInfo))
                connectedNow = false;
        }
        Log.d("wifiAuthActivity", "after check connectivity and wifi");

        boolean connected = mSharedPref.getBoolean("connected", false);

        if (!connectedNow) {
            if (connected) {
                Editor sharedPrefEditor = mSharedPref.edit();
                sharedPrefEditor.putBoolean("connected", false);
                sharedPrefEditor.commit();
            }

            connected = false;
        }

        // load and set username&password at the beginning
        mUsername = mSharedPref.getString("username", "");
        EditText et = (EditText) view
                .findViewById(R.id.wifiauth_username);
        et.setText(mUsername);

        mPassword = mSharedPref.getString("password", "");
        EditText et1 = (EditText) view
                .findViewById(R.id.wifiauth_password);
        et1.setTypeface(Typeface.DEFAULT);
        et1.setText(mPassword);

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(mSharedPref.getString("ActivityState","").equalsIgnoreCase("onDestroy"))
                {
                    return;
                }
                
                if (getActivity() == null) {
                    return;
                }

                FrameLayout wifiConnectBtn = (FrameLayout) view
                        .findViewById(R.id.wifiauth_connect);
                wifiConnectBtn.setEnabled(true);

                Bundle bundle = msg.getData();
                if (msg.what == AFTER_AUTHENTICATE) {
                    if (bundle.getString("").equals("success")) {
                        setTextState(TEXT_CONNECTED, null, true);
                        wifiConnectBtn.setEnabled(true);
                        setTextState("", "",true);
                        new UsageStatThread(getActivity()
                                .getApplicationContext()).start();// 立刻上传使用统计
                        setSighedLayout(true);
                    } else {
                        WifiManager wifiManager = (WifiManager) getActivity()
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        long time = System.currentTimeMillis() - startTime;
                        UsageStatThread
                                .setUsageStat(
                                        ctx,
                                        "",
                                        "1",
                                        bundle.getString("")
                                                + "_"
                                                + wifiInfo.getSSID().replace("",
                                                        "") + "_" + time + "_"
                                                + wifiInfo.getRssi());
                        
                        if(bundle.getString("").equals("online_num_error"))
                        {
                        	setTextState(TEXT_UNCONNECTED, getResources().getString(R.string.wifiauth_online_num_error), false);
                        	Toast.makeText(getActivity(),
                    				getResources().getString(R.string.wifiauth_online_num_error), Toast.LENGTH_SHORT).show();
                        	setSighedLayout(true);
                        }
                        else if (bundle.getString("").equals(errString)) {
                            setTextState(TEXT_UNCONNECTED,
                                    bundle.getString(""), false);
                            wifiConnectBtn.setEnabled(true);
                            final CustomizedAlertDialog dialog = new CustomizedAlertDialog(
                                    getActivity());
                            setSighedLayout(false);
                            dialog.setTitle("");
                            ConnectivityManager connManager = (ConnectivityManager) getActivity()
                                    .getSystemService(
                                            Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connManager
                                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            if (networkInfo != null
                                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                String alertDialogMessage = "SSID: "
                                        + wifiInfo.getSSID()
                                        + ""
                                        + ipInt2Str(wifiInfo.getIpAddress())
                                        + "\n";
                                
                                
                                dialog.setMessage(alertDialogMessage);
                            }
                            else{
                            	String alertDialogMessage = "";
                            	dialog.setMessage(alertDialogMessage);
                            }
                            dialog.setPositiveButton("",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // 跳转到系统wifi设置界面
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                            startActivity(intent);
                                        }
                                    });
                            dialog.setNegativeButton("",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.create_2();
                            dialog.show();
                        } else {
                            setTextState(TEXT_UNCONNECTED,
                                    bundle.getString(""), false);
                            wifiConnectBtn.setEnabled(true);
                            setSighedLayout(false);
                        }
                    }
                } else if (msg.what == AFTER_LOGOUT) {
                    setTextState(TEXT_UNCONNECTED, bundle.getString(""), false);
                    if (bundle.getString("").equals("logout_ok")) {
                        UsageStatThread.setUsageStat(ctx, "", "1", "");
                    } else {
                        WifiManager wifiManager = (WifiManager) ctx
                                .getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        UsageStatThread.setUsageStat(
                                ctx,
                                "",
                                "1",
                                bundle.getString("retDesap")
                                        + "_"
                                        + wifiInfo.getSSID().replace("",
                                                ""));
                    }
                    wifiConnectBtn.setEnabled(true);
                    setSighedLayout(false);
                } else if (msg.what == AFTER_CHECK_ONLINE) {
                    Boolean ip_online_flag = bundle.getBoolean("", false);
                    if (ip_online_flag) {
                        setTextState(TEXT_CONNECTED, null, true);
                        wifiConnectBtn.setEnabled(true);
                        setTextState("", "",true);
                        setSighedLayout(true);
                        mSharedPref.edit().putBoolean("connected", true).commit();

                    } else {
                        setTextState("", "检查IP认证状态遇到问题!直接发起认证", false);
                        mSharedPref.edit().putBoolean("connected", false).commit();
                        // 直接发起一次认证
                        FrameLayout connectbtn = (FrameLayout) view
                                .findViewById(R.id.wifiauth_connect);
                        connectbtn.performClick();
                        setSighedLayout(false);
                    }
                }

            }
        };

        FrameLayout connectBtn = (FrameLayout) view
                .findViewById(R.id.wifiauth_connect);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);

                // 判断是否已经登陆
                boolean connected = mSharedPref.getBoolean("connected",
                        false);
                if (connected) {
                    v.setEnabled(true);
                    showReconnectDialog();
                } else {
                    if (((EditText) view.findViewById(R.id.wifiauth_username))
                            .getText().toString().equals("")
                            || ((EditText) view
                                    .findViewById(R.id.wifiauth_password))
                                    .getText().toString().equals("")) {
                        setTextState(TEXT_UNCONNECTED, getResources()
                                .getString(R.string.wifiauth_input_blank), false);
                        v.setEnabled(true);
                    } else {
                        EditText et = (EditText) view
                                .findViewById(R.id.wifiauth_username);
                        mUsername = et.getText().toString();
                        EditText et2 = (EditText) view
                                .findViewById(R.id.wifiauth_password);
                        mPassword = et2.getText().toString();
                        // if the wifi is not connected or is not a Tsinghua
                        // network, stop authentication
                        ConnectivityManager connManager = (ConnectivityManager) getActivity()
                                .getSystemService(
                                        Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connManager
                                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (networkInfo == null
                                || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                            setTextState(TEXT_UNCONNECTED, getResources()
                                    .getString(R.string.wifiauth_wifi_unconnected),
                                    false);
                            v.setEnabled(true);
                        } else {
                            WifiManager wifiManager = (WifiManager) getActivity()
                                    .getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager
                                    .getConnectionInfo();
                            
                            if (!ssidValid(wifiInfo)) {
                            	setTextState(TEXT_UNCONNECTED, "", false);
								v.setEnabled(true);
							} else if (wifiInfo.getSSID().indexOf("Tsinghua") == -1
									&& wifiInfo.getSSID().indexOf(
											"Tsinghua-5G") == -1
									&& wifiInfo.getSSID().indexOf("tsinghua") == -1
									&& wifiInfo.getSSID().indexOf(
											"tsinghua-5G") == -1) {
                                setTextState(TEXT_UNCONNECTED,
                                        "未连接到可以认证的WIFI", false);
                                v.setEnabled(true);
                            } else {
                                setTextState(getResources().getString(R.string.wifiauth_connecting), null, false);
                                new Thread() {
                                    public void run() {
                                        String retDesp; 
                                        // 根据ssid 选择认证方式
                                        WifiManager wifiManager = (WifiManager) ctx
                                                .getSystemService(Context.WIFI_SERVICE);
                                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                        String ssid = wifiInfo.getSSID();
                                        if( (ssid.indexOf("Tsinghua") == -1) && (ssid.indexOf("Tsinghua-5G") == -1) || ssid.indexOf("Tsinghua-IPV6") != -1)
                                        {
                                        	 retDesp = authenticate_ip(); 
                                        } else {
                                        	 retDesp = authenticate();
                                        }

                                        Bundle retBundle = new Bundle();
                                        retBundle.putString("", retDesp);
                                        Message msg = Message.obtain();
                                        msg.setData(retBundle);
                                        msg.what = AFTER_AUTHENTICATE;
                                        mHandler.sendMessage(msg);
                                    }
                                }.start();
                                UsageStatThread.setUsageStat(ctx, "", "1", "");
                            }

                        }
                    }
                }
            }
        });

        CheckBox rememberPassCheckBox = (CheckBox) view
                .findViewById(R.id.wifiauth_remember);
        rememberPassCheckBox
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        Editor sharedPrefEditor = mSharedPref.edit();
                        sharedPrefEditor.putBoolean("rememberCredential",
                                isChecked);
                        if (!isChecked)
                            sharedPrefEditor.putString("password", "");
                        sharedPrefEditor.commit();
                    }
                });

        if (connected)
            setTextState(TEXT_CONNECTED, null, true);
        else
            setTextState(getResources().getString(R.string.wifiauth_welcome), null, false);

        // 默认是记住密码的
        if (mSharedPref.getBoolean("rememberCredential", true)) {
            rememberPassCheckBox.setChecked(true);
        }

        if (((EditText) view.findViewById(R.id.wifiauth_username))
                .getText().toString().equals("")
                || ((EditText) view.findViewById(R.id.wifiauth_password))
                        .getText().toString().equals("")) {
            setTextState(TEXT_UNCONNECTED, getResources().getString(
                    R.string.wifiauth_input_blank), false);
            connectBtn.setEnabled(true);
        } else {
            setTextState("", "正在检查本机IP认证状态...", false);
            // 通过轻认证的状态检查
            checkstateAsyncTask = new CheckOnlineState(getActivity(), 
                    mUsername, mPassword, mHandler);
            checkstateAsyncTask.check_state();
            // 等到检查结果出来之前都不能再次发起auth请求
            connectBtn.setEnabled(false);
        }
        return view;
    }

    private String authenticate() {
        EditText et = (EditText) view
                .findViewById(R.id.wifiauth_username);
        mUsername = et.getText().toString();
        EditText et1 = (EditText) view
                .findViewById(R.id.wifiauth_password);
        mPassword = et1.getText().toString();

        String md5Passwd = getMD5Str(mPassword);
        // 判断该账号是否已经存到手机里
        storeUsernamePassword();

        int timeoutConnection = 15000;
        int timeoutSocket = 15000;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        httpClient = new DefaultHttpClient(httpParameters);
        HttpPost loginPostRequest = new HttpPost(loginUrl);
        List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
        loginParams.add(new BasicNameValuePair("username", mUsername));
        loginParams.add(new BasicNameValuePair("password", "{MD5_HEX}"
                + md5Passwd));
        loginParams.add(new BasicNameValuePair("action", "login"));
        loginParams.add(new BasicNameValuePair("type", "1"));
        loginParams.add(new BasicNameValuePair("", "100"));
        loginParams.add(new BasicNameValuePair("", "1"));

        HttpResponse response;
        try {
            loginPostRequest.setEntity(new UrlEncodedFormEntity(loginParams,
                    ENCODING));

            startTime = System.currentTimeMillis();
            response = httpClient.execute(loginPostRequest);
        } catch (ClientProtocolException e) {
            Log.d(TAG, "ClientProtocolException1");
            return errString;
        } catch (IOException e) {
            Log.d(TAG, "IOException2");
            return errString;
        }
        HttpEntity httpEntry = response.getEntity();
        BufferedReader br;
        String content;

        try {
            br = new BufferedReader(
                    new InputStreamReader(httpEntry.getContent()));
            content = "";
        } catch (IllegalStateException e) {
            Log.d(TAG,
                    "IllegalStateException3");
            return errString;
        } catch (IOException e) {
            Log.d(TAG, "IOException4");
            return errString;
        }

        String currentLine;
        try {
            while ((currentLine = br.readLine()) != null) {
                content += currentLine + "\n";
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException5");
            return errString;
        }
        Log.d("WifiAuthWire", "connect result: " + content);
        if (content.length() > 0) {
            content = content.substring(0, content.length() - 1);
        }

        String retDesp = "";
        int retcode = 1;
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(content);
        if (!matcher.find()) {
            Log.d(TAG, "no number");
            if (content.equals("IP has been online, please logout")) {
                retDesp = "IP has been online, please logout";
            } else if (content.equals("Login is successful")) {
                retDesp = "success";
                retcode = 0;
                ret_on_succ = extract_used_flow(content);
            }
        } else {
            int ecode = Integer.parseInt(matcher.group(1));
            switch (ecode) {
            case 2531:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2531);
                break;
            case 2532:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2532);
                break;
            case 2533:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2533);
                break;
            case 2553:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2553);
                break;
            case 2601:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2601);
                break;
            case 2606:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2606);
                break;
            case 2611:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2611);
                break;
            case 2613:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2613);
                break;
            case 2616:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2616);
                break;
            case 2620:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2620);
                retDesp = "online_num_error";
                break;
            case 2806:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2806);
                break;
            case 2807:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2807);
                break;
            case 2808:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2808);
                break;
            case 2833:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2833);
                break;
            case 2840:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2840);
                break;
            case 2841:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2841);
                break;
            case 2842:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2842);
                break;
            case 2843:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2843);
                break;
            case 2844:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2844);
                break;
            case 2901:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_2901);
                break;
            case 3001:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_3001);
                break;
            case 3002:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_3002);
                break;
            case 3003:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_3003);
                break;
            case 3004:
                retDesp = ctx.getResources().getString(R.string.wifiauth_error_3004);
                break;
            default:
                retDesp = ctx.getResources().getString(R.string.wifiauth_server_missed);
                break;
            }
        }

        // 将auth状态保存在shared preference中
        Editor sharedPrefEditor = mSharedPref.edit();
        if (retcode == 0) {
            sharedPrefEditor.putBoolean("connected", true);
        } else {
            sharedPrefEditor.putBoolean("connected", false);
        }
        sharedPrefEditor.commit();
        return retDesp;
    }

    private String authenticate_ip() {
        EditText et = (EditText) view.findViewById(R.id.wifiauth_username);
        
        mUsername = et.getText().toString();
        
        EditText et1 = (EditText) view.findViewById(R.id.wifiauth_password);
        
        mPassword = et1.getText().toString();

        String ip = getIP(ctx);
        int time = (int) (System.currentTimeMillis() / 1000);
        String key = "";
        
        // 时间与密码拼接后加密
        String srun_Passwd = encryption.srun_base64(encryption.srun_encode(time
                + mPassword, key)); // base64

        String ac_id = HttpClient.fetchAcId();
        
        String result;
        if(ac_id == ""){
        	result = "success";
        }else{
	        String sign = encryption.sign(time, ip, mUsername, ac_id, mPassword, key);
	        // 密码前加 SRUN_B2 前缀
	        srun_Passwd = "{SRUN_B2}" + srun_Passwd;
	
	        storeUsernamePassword();
	
	        int timeoutConnection = 15000;
	        int timeoutSocket = 15000;
	
	        HttpParams httpParameters = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
	        httpClient = new DefaultHttpClient(httpParameters);
	        
	        // 通过ssid 判断是 ipv4 还是 ipv6, 分别处理
	        WifiManager wifiManager = (WifiManager) ctx
	                .getSystemService(Context.WIFI_SERVICE);
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        String ssid = wifiInfo.getSSID();
	        
	        HttpPost loginPostRequest;
	        if( ssid.indexOf("Tsinghua-IPV6") != -1)
	        		 loginPostRequest = new HttpPost(URLConfigClass.WIFI_LOGIN_URL_IPV6); 
	        else loginPostRequest = new HttpPost(URLConfigClass.WIFI_LOGIN_URL_IPV4); 
	        List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
	        loginParams.add(new BasicNameValuePair("action", "elogin"));
	        loginParams.add(new BasicNameValuePair("username", mUsername));
	        loginParams.add(new BasicNameValuePair("",ac_id));
	        loginParams.add(new BasicNameValuePair("type", "11"));
	        loginParams.add(new BasicNameValuePair("", "301"));
	        loginParams.add(new BasicNameValuePair("time", time + ""));
	        loginParams.add(new BasicNameValuePair("password", srun_Passwd));
	        loginParams.add(new BasicNameValuePair("sign", sign));
	        loginParams.add(new BasicNameValuePair("", ip));// ip
	
	        HttpResponse response;
	        try {
	            loginPostRequest.setEntity(new UrlEncodedFormEntity(loginParams,
	                    ENCODING));
	
	            startTime = System.currentTimeMillis();
	            response = httpClient.execute(loginPostRequest);
	        } catch (ClientProtocolException e) {
	            Log.d(TAG, "ClientProtocolException1");
	            return errString;
	        } catch (IOException e) {
	            Log.d(TAG, "IOException2");
	            return errString;
	        }
	        HttpEntity httpEntry = response.getEntity();
	        BufferedReader br;
	        String content;
	
	        try {
	            br = new BufferedReader(
	                    new InputStreamReader(httpEntry.getContent()));
	            content = "";
	        } catch (IllegalStateException e) {
	            Log.d(TAG,
	                    "IllegalStateException3");
	            return errString;
	        } catch (IOException e) {
	            Log.d(TAG, "IOException4");
	            return errString;
	        }
	
	        String currentLine;
	        try {
	            while ((currentLine = br.readLine()) != null) {
	                content += currentLine + "\n";
	            }
	        } catch (IOException e) {
	            Log.d(TAG, "IOException5");
	            return errString;
	        }
	        Log.d("WifiAuthWirefindit", "connect result: " + content);
	        if (content.length() > 0) {
	            content = content.substring(0, content.length() - 1);
	        }
	
	        result = "";
	        int retcode = 1;
	        Pattern pattern = Pattern.compile("");
	        Matcher matcher = pattern.matcher(content);
	        if (!matcher.find()) {
	            Log.d(TAG, "no number");
	            if (content.equals("user_tab_error")) {
	                 result = "认证程序未启动";
	            } else if (content.equals("username_error")) {
	                 result = "用户名输入错误";
	            } else if (content.equals("logout_error")) {
	                 result = "注销时发生错误,或没有帐号在线！";
	            } else if (content.equals("uid_error")) {
	                 result = "您的账号不在线上";
	            } else if (content.equals("logout_ok")) {
	                 result = "注销成功，请等1分钟后登录";
	            } else if (content.equals("mac_error")) {
	                 result = "您的MAC地址不正确";
	            } else if (content.equals("password_error")) {
	                 result = "";
	            } else if (content.equals("non_auth_error")) {
	                 result = "您无须认证，可直接上网";
	            } else if (content.equals("status_error")) {
	                 result = "";
	            } else if (content.equals("sync_error")) {
	                 result = "您的资料已被修改正在等待同步，请2钟分后再试\n如果您的帐号允许多个用户上线，请到WEB登录页面注销。";
	            } else if (content.equals("delete_error")) {
	                 result = "您的帐号已经被删除";
	            } else if (content.equals("ip_exist_error")) {
	                 result = "IP已存在，请稍后再试";
	            } else if (content.equals("usernum_error")) {
	                 result = "在线用户已满，请稍后再试。 ";
	            } else if (content.equals("online_num_error")) {
	                 result = "正在注销在线账号，请重新连接";
	            } else if (content.equals("proxy_error")) {
	                 result = "你的IP地址和认证地址不附，可能是经过小路由器登录的。";
	            } else if (content.equals("mode_error")) {
	                 result = "系统已禁止客户端登录，请使用WEB方式登录。";
	            } else if (content.equals("flux_error")) {
	                 result = "您的流量已用尽。";
	            } else if (content.equals("minutes_error")) {
	                 result = "您的时长已用尽。";
	            } else if (content.equals("ip_error")) {
	                 result = "";
	            } else if (content.equals("time_policy_error")) {
	                 result = "当前时段不允许连接。";
	            } else if (content.equals("available_error")) {
	                 result = "抱歉，您的帐号已禁用";
	            } else if (content.equals("ipv6_error")) {
	                 result = "";
	            } else if (content.equals("time_error")) {
	                 result = "客户端时间不正确，请先同步时间";
	            } else if (content.equals("auth_resault_timeout_err")) {
	                 result = "认证服务无响应";
	            } else if (content.equals("speed_limit_error")) {
	                 result = "";
	            } else if (content.equals("ip_already_online_error")) {
	                 result = "本机IP已经使用其他账号登陆在线了";
	            } else if (content.equals("memory_db_error")) {
	                 result = "SRun认证服务(srun_portal_server)无响应";
	            } else if (content.equals("no_time_error")) {
	                 result = "";
	            } else if (content.equals("sign_error")) {
	                 result = "";
	            } else if (content.equals("")) {
	                 result = "";
	            } else if (content.equals("encrypt_type_error")) {
	                 result = "";
	            } else if (content.equals("client_ip_error")) {
	                 result = "";
	            } else if (content.startsWith("login_ok")) {
	                 result = "success";
	                 retcode = 0;
	                 ret_on_succ = extract_used_flow(content);
	            }
	        } else {
	        	int ecode = Integer.parseInt(matcher.group(1));
	            switch (ecode) {
	            case 2531:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2531);
	                break;
	            case 2532:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2532);
	                break;
	            case 2533:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2533);
	                break;
	            case 2553:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2553);
	                break;
	            case 2601:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2601);
	                break;
	            case 2602:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2602);
	                break;
	            case 2606:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2606);
	                break;
	            case 2613:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2613);
	                break;
	            case 2614:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2614);
	                break;
	            case 2615:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2615);
	                break;
	            case 2616:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2616);
	                break;
	            case 2620:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2620);
	                break;
	            case 2621:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2621);
	                break;
	            case 2806:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2806);
	                break;
	            case 2807:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2807);
	                break;
	            case 2808:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2808);
	                break;
	            case 2833:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2833);
	                break;
	            case 2840:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2840);
	                break;
	            case 2842:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2842);
	                break;
	            case 2843:
	                 result = ctx.getResources().getString(R.string.wifiauth_error_2843);
	                break;
	            default:
	                 result = ctx.getResources().getString(R.string.wifiauth_server_missed);
	                break;
	            }
	        }

	
	        // 将auth状态保存在shared preference中
	        Editor sharedPrefEditor = mSharedPref.edit();
	        if (retcode == 0) {
	            sharedPrefEditor.putBoolean("connected", true);
	        } else {
	            sharedPrefEditor.putBoolean("connected", false);
	        }
	        sharedPrefEditor.putString("",ac_id);
	        sharedPrefEditor.commit();
        }
        return result;
    }
    
    public static String getIP(Context context) {
    	try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    private String disconnectFunc() {
        Editor sharedPrefEditor = mSharedPref.edit();
        sharedPrefEditor.putBoolean("connected", false);
        sharedPrefEditor.commit();

        ConnectivityManager connManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (!networkInfo.isConnected()){
        	return getResources().getString(R.string.wifiauth_wifi_unconnected);
        }else {
        	WifiManager wifiManager = (WifiManager) getActivity()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager
                    .getConnectionInfo();
            
        	if (!ssidValid(wifiInfo)) {
				return "";
        	} else {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost logoutPostRequest = new HttpPost(logoutUrl);
                List<NameValuePair> logoutParams = new ArrayList<NameValuePair>();
                logoutParams.add(new BasicNameValuePair("action", "logout"));

                HttpResponse response;
                try {
                    logoutPostRequest.setEntity(new UrlEncodedFormEntity(
                            logoutParams, ENCODING));
                    response = httpClient.execute(logoutPostRequest);

                } catch (ClientProtocolException e) {
                    Log.d(TAG,
                            "ClientProtocolException1");
                    return errString;
                } catch (IOException e) {
                    Log.d(TAG, "IOException2");
                    return errString;
                }
                HttpEntity httpEntry = response.getEntity();
                BufferedReader br;
                String content;
                try {
                    br = new BufferedReader(new InputStreamReader(
                            httpEntry.getContent()));
                    content = "";
                } catch (IllegalStateException e) {
                    Log.d(TAG,
                            "IllegalStateException3");
                    return errString;
                } catch (IOException e) {
                    Log.d(TAG, "IOException4");
                    return errString;
                }
                String currentLine;
                try {
                    while ((currentLine = br.readLine()) != null) {
                        content += currentLine + "\n";
                    }
                } catch (IOException e) {
                    Log.d(TAG, "IOException5");
                    return errString;
                }
                httpClient.getConnectionManager().shutdown();

                Log.d("WifiAuthWire", "disconnect result: " + content);
                if (content.length() > 0) {
                    content = content.substring(0, content.length() - 1);
                }

                String retDesp = "";
                if (content.equals("Logout is successful")) {
                	retDesp = ctx.getResources().getString(R.string.wifiauth_logout_ok);
                    mSharedPref.edit().putBoolean("connected", false).commit();
                }
                
                else if (content.equals("You are not online"))
                    retDesp = ctx.getResources().getString(R.string.wifiauth_not_online_error);
                else if (content.equals("logout_error"))
                    retDesp = errString;
                else
                    retDesp = ctx.getResources().getString(R.string.wifiauth_unknown);

                return retDesp;
            }
        }
    }

    private void storeUsernamePassword() {
        if ((mSharedPref.getBoolean("rememberCredential", true))
                && (!mSharedPref.getString("password", "")
                        .equals(mPassword))) {
            Editor sharedPrefEditor = mSharedPref.edit();
            sharedPrefEditor.putString("password", mPassword);
            sharedPrefEditor.commit();
        }
        if ((!mUsername.equals(""))
                && (!mUsername.equals(mSharedPref.getString("username",
                        "")))) {
            Editor sharedPrefEditor = mSharedPref.edit();
            sharedPrefEditor.putString("username", mUsername);
            sharedPrefEditor.commit();
        }
    }

    private String ipInt2Str(int ipInt) {
        String ipStr = (ipInt & 0xff) + "." + (ipInt >> 8 & 0xff) + "."
                + (ipInt >> 16 & 0xff) + "." + (ipInt >> 24 & 0xff);
        Log.d("WiFiAuthWireFragment", "" + ipInt + " - " + ipStr);
        return ipStr;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        storeUsernamePassword();
        if (httpClient != null)
            httpClient.getConnectionManager().shutdown();
        if (checkstateAsyncTask != null)
            checkstateAsyncTask.terminate_task();
    }

    private void showReconnectDialog() {
        final CustomizedAlertDialog dialog = new CustomizedAlertDialog(
                getActivity());
        dialog.setTitle(
                getResources().getString(R.string.reconnect_dialog_title))
                .setMessage(
                        getResources().getString(R.string.reconnect_dialog_msg));
        dialog.setPositiveButton(
                getResources().getString(
                        R.string.reconnect_dialog_positive_btn_txt),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Editor sharedPrefEditor = mSharedPref.edit();
                        sharedPrefEditor.putBoolean("connected", false);
                        sharedPrefEditor.commit();
                        dialog.dismiss();
                        FrameLayout wifiConnectBtn = (FrameLayout) view
                                .findViewById(R.id.wifiauth_connect);
                        if (wifiConnectBtn != null)
                            wifiConnectBtn.performClick();
                    }
                });
        dialog.setNegativeButton(
                getResources().getString(
                        R.string.reconnect_dialog_negative_btn_txt),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.create_2();
        dialog.show();
    }

    private String getMD5Str(String text) {
        int i;
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("");
            messageDigest.reset();
            messageDigest.update(text.getBytes(ENCODING));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();

        for (i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(
                        Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }

        return md5StrBuff.toString();
    }

    public String extract_used_flow(String text) {
        String[] strs = text.split(",");
        if (strs.length != 5) {
            return "";
        }
        double used_flow = -1.0;
        try {
            used_flow = Double.parseDouble(strs[2]);
        } catch (NumberFormatException e) {
        }

        if (used_flow <= 0) {
            return "";
        }
        double MBs = used_flow / 1000000.0;
        if (MBs < 1000.0) {
            int dot_MBs = (int) ((used_flow - (int) MBs * 1000 * 1000) / 10000.0);
            return (int) MBs + "." + dot_MBs + "";
        } else {
            double GBs = MBs / 1000.0;
            int dot_GBs = (int) ((MBs - ((int) GBs) * 1000.0) / 10.0);
            return (int) GBs + "." + dot_GBs + "";
        }

    }

    private Bundle httpPost(String Url, List<NameValuePair> paramsList) {
        Bundle retBundle = new Bundle();
        int timeoutConnection = 15000;
        int timeoutSocket = 25000;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost postRequest = new HttpPost(Url);

        try {
            postRequest.setEntity(new UrlEncodedFormEntity(paramsList, ENCODING));
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Error: set http post params");
            retBundle.putString("", "FAIL_SET_POST_PARAMS");
            return retBundle;
        }
        // Execute HTTP Post Request
        Log.d(TAG, "Will start HTTP request...");
        HttpResponse httpResp;
        try {
            httpResp = httpClient.execute(postRequest);
        } catch (ClientProtocolException e) {
            Log.d(TAG, "Error: http request client protocol");
            retBundle.putString("", "FAIL_HTTP_REQUEST_CLIENT_PROTOCOL");
            return retBundle;
        } catch (IOException e) {
            Log.d(TAG, "Error: http request io exception");
            retBundle.putString("", "FAIL_HTTP_REQUEST_IO");
            return retBundle;
        }
        // get content
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(httpResp.getEntity()
                    .getContent()));
        } catch (IllegalStateException e) {
            Log.d(TAG, "Error: read http content illegal state");
            retBundle.putString("", "FAIL_READ_HTTP_CONTENT_ILLEGAL_STATE");
            return retBundle;
        } catch (IOException e) {
            Log.d(TAG, "Error: read http content io exception");
            retBundle.putString("", "FAIL_READ_HTTP_CONTENT_IO");
            return retBundle;
        }
        // read line
        StringBuffer sb = new StringBuffer("");
        String NL = System.getProperty("line.separator");
        int LineCount = 1;
        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + NL);
                LineCount++;
            }
        } catch (IOException e) {
            Log.d(TAG, "Error: read bufferdReader");
            retBundle.putString("", "FAIL_READ_BUFFERED_READER");
            return retBundle;
        }
        httpClient.getConnectionManager().shutdown();
        if (LineCount == 1) {
            retBundle.putString("", "LOGIN_FAILED");
        } else {
            retBundle.putString("", "SUCCESS");
            retBundle.putString("data", sb.toString());
            try {
                br.close();
            } catch (IOException e) {
                Log.v(TAG, "buffer writer closed io exception in httppost");
                e.printStackTrace();
            }
        }
        return retBundle;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetach");
    }

    public void clear() {
        Log.v(TAG, "clear called");
        if (httpClient != null)
            httpClient.getConnectionManager().shutdown();
        if (checkstateAsyncTask != null)
            checkstateAsyncTask.terminate_task();
    }
}
