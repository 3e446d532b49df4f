package com.obvevio.util;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;

public interface CallbackOfNetworkOperation {
	/** 用户在此定于任务成功后的操作
	 *  param: data 接口所返回的JSONObject字符串
	 */
	void execute(String data);
	
	/** 用户在此定于任务失败后的操作
	 *  param: msg 出错信息或解析失败时的原始返回数据
	 */
	void onNetworkFailure(String msg);
	
	/** 用户在此根据需要选择继承，将需要传入的参数添加进extra
	 */
	Bundle getExtra();
	
	// 定于从JSON读取参数的方式
	/**
	 *  解析出错时抛出JSONException，随后以原始数据调用onNetworkFailure
	 *  
	 *  @param mContext 上下文
	 *  @param data 服务器返回的json字符串
	 */
	public void parseJSON(Context mContext, String data) throws JSONException;
	
}
