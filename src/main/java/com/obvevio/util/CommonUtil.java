/*
 * Builds the service endpoint URLs from a configured server host and provides MD5 hex hashing,
 * including a helper that hashes the password saved in the app's preferences.
 */
package com.obvevio.util;

import com.telnovik.configuration.URLConfigClass;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtil {
	/**
	 * Endpoint addresses that other code reads directly; all except the login URL use the host
	 * from URLConfigClass.SVR_1, so changing that value moves every one of those endpoints
	 * together.
	 */
	public static String WIFI_LOGIN_URL = "http://net.tsinghua.edu.cn/do_login.php";
	public static String WIFI_CURRENT_INFO = "http://"+URLConfigClass.SVR_1+"/telnovik/get_wifi_current_info/";
	public static String WIFI_HISTORY_URL = "http://"+URLConfigClass.SVR_1+"/telnovik/get_wifi_history_list/";
	public static String WIFI_LIFE_URL = "http://"+URLConfigClass.SVR_1+"/telnovik/get_wifi_attribute/";
	public static String WIFI_FLOW_NOTIFY = "http://"+URLConfigClass.SVR_1+"/telnovik/add_flow_notification/";
	public static String WIFI_LIFE_COLLECT = "http://"+URLConfigClass.SVR_1+"/telnovik/add_life_collect/";

	
	/**
	 * Hashes the UTF-8 bytes of the string with MD5 and returns 32 lowercase hex characters, two
	 * for each of the 16 digest bytes.
	 */
	public static String getMD5Str(String str) {
		MessageDigest msgDigest = null;
		try {
			msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.reset();
			msgDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			// The whole process exits here rather than returning a value, so callers never see
			// this failure.
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = msgDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			// Integer.toHexString drops leading zeros, so a byte such as 0x0A gives "a" and needs
			// a "0" in front; without it the output would be shorter than 32 characters and would
			// not line up.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.toString();
	}
	
	/**
	 * Returns null rather than a hash when no password is stored or the stored one is empty, so
	 * callers must handle null.
	 */
	public static String getMD5Psw(Context context) {
		
		SharedPreferences pre = 
		context.getSharedPreferences("wifi_auth_stub", Context.MODE_PRIVATE);
		String savePsw = pre.getString("password", "");
		if(!TextUtils.isEmpty(savePsw)) return getMD5Str(savePsw);
		else return null;
		
	}
}
