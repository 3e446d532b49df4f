/*
 * Holds the server request addresses, each built once at class load from URLConfigClass.PLAT_SVR;
 * three end with "?" so query parameters can follow.
 */
package com.telnovik.smartpark;

import com.telnovik.configuration.URLConfigClass;

public class Constants {
	public static String GET_CURRENT_DATA	= "http://"+URLConfigClass.PLAT_SVR+"/smart_park/get_current_park_info/";
	public static String LOGIN				= "http://"+URLConfigClass.PLAT_SVR+"/smart_park/login/?";
	public static String GET_HISTORY_DATA	= "http://"+URLConfigClass.PLAT_SVR+"/smart_park/get_park_history/?";
	public static String SET_DATA			= "http://"+URLConfigClass.PLAT_SVR+"/smart_park/set_all_park_info/?";
}
