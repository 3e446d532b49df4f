/*
 * Holds every server address and endpoint URL the app uses as static strings built once, when the
 * class loads. Each host passes through server() or https(). Setting the system property
 * "telnovik.server" before first use therefore sends every URL to that one host:port, while each
 * URL keeps its own path and query.
 */
package com.telnovik.configuration;

public class URLConfigClass {
	/**
	 * One setting points every server that the app names at another host: the system property
	 * "telnovik.server" (host:port); without it each server keeps its given address.
	 */
	public static String server(String given) {
		// Returns the given host unchanged when the property is unset; the result has no scheme,
		// so callers prefix one.
		return System.getProperty("telnovik.server", given);
	}
	/** An https address; the stand-in server that the setting names speaks plain http. */
	public static String https(String given) {
		String s = System.getProperty("telnovik.server");
		return s == null ? "https://" + given : "http://" + s;
	}
	/** The other servers that single screens name. */
	public static String SVR_10 = server("203.0.113.10:9090");
	public static String SVR_1 = server("203.0.113.1:9090");
	/**
	 * With the property set to "host:8000", WS_SVR becomes "host:8001"; without it the given
	 * address is kept unchanged.
	 */
	public static String WS_SVR = nextPort(server("203.0.113.11:8082"));
	/** With the "telnovik.server" setting, the push server's WebSocket listens on the port after the one it names. */
	static String nextPort(String hostPort) {
		if (System.getProperty("telnovik.server") == null)
			return hostPort;
		// Everything after the last colon must parse as an int, or Integer.parseInt throws
		// NumberFormatException. A value with no colon gives index -1, so the whole string is
		// parsed as the port.
		int colon = hostPort.lastIndexOf(':');
		return hostPort.substring(0, colon + 1) + (Integer.parseInt(hostPort.substring(colon + 1)) + 1);
	}
	public static String WEB_SVR = server("web-server.example");
	public static String PLAT_SVR = server("203.0.113.21:9090");
	/**
	 * Static fields initialise in declaration order, so WEB_SVR and PLAT_SVR must stay above every
	 * URL that concatenates them. Moved below, they would still be null there and the URLs would
	 * contain "null" as host.
	 */
	public static String USAGE_STAT_URL = "http://"+WEB_SVR+"/d/usage_stat_v2/";
	public static String BUILDING_INFO_LIST_URL = "http://"+PLAT_SVR+"/app/getBuildingLocationList/";
	public static String BUILDING_INFO_VERSION_URL = "http://"+PLAT_SVR+"/app/getBuildingLocationVersion/";
	//电子校务页面
	public static String M_LIBRARY = "http://"+server("mob.lib.campus.example")+"/";
	public static String M_CALENDAR = "http://"+server("m.campus.example")+"/minichan/roamaction.jsp?id=13";
	public static String M_NEWS = "http://"+server("news.campus.example")+"/publish/news/mobile/index.html";
	public static String M_MAPS = "http://"+server("map.campus.example")+"/";
	public static String SSL_VPN = https("sslvpn.campus.example")+"/";
	//WIFI页面
	public static String WIFI_AUTH_URL = "http://"+server("wireless.campus.example")+"/cgi-bin/cisco_auth";
	/**
	 * Even this fixed address yields to the property, so with it set the page is requested from
	 * the named host instead.
	 */
	public static String WIFI_AC_INDEX_URL = "http://"+server("1.1.1.1")+"/login.html";
	public static String WIFI_AC_INDEX_MATCH_URL = "http://"+server("wireless.campus.example")+"/index_";
	// 登录页面
	public static String WIFI_LOGIN_URL = "http://"+server("net.campus.example")+"/do_login.php";
	public static String WIFI_LOGOUT_URL = "http://"+server("net.campus.example")+"/do_login.php";
	/**
	 * Login and logout use the same address for each of the IPv4 and IPv6 hosts.
	 */
	public static String WIFI_LOGIN_URL_IPV4 = "http://"+server("auth4.campus.example")+"/cgi-bin/srun_portal?";
	public static String WIFI_LOGOUT_URL_IPV4 = "http://"+server("auth4.campus.example")+"/cgi-bin/srun_portal?";
	public static String WIFI_LOGIN_URL_IPV6 = "http://"+server("auth6.campus.example")+"/cgi-bin/srun_portal?";
	public static String WIFI_LOGOUT_URL_IPV6 = "http://"+server("auth6.campus.example")+"/cgi-bin/srun_portal?";
	public static String WIFI_ONLINE_IP_LIST_URL = "http://"+PLAT_SVR+"/app/get_wifi_online_ip_list/";
	public static String WIFI_DROP_IP_URL = "http://"+PLAT_SVR+"/app/drop_ip/";
	//应用下载页面
	public static String APP_DOWNLOAD_URL = "http://"+PLAT_SVR+"/app/download_Android/?app_type=android_official";
	public static String APP_TEST_DOWNLOAD_URL = "http://"+PLAT_SVR+"/app/download_Android/?app_type=android_test";
	public static String APP_INER_TEST_DOWNLOAD_URL = "http://"+PLAT_SVR+"/app/download_Android/?app_type=android_inter_test";
	//应用检查新版本
	public static String APP_TEST_CHECK_VERSION_URL = "http://"+PLAT_SVR+"/app/getAppVersion/?app_type=android_test";
	public static String APP_CHECK_VERSION_URL = "http://"+PLAT_SVR+"/app/getAppVersion/?app_type=android_official";
	public static String APP_INER_TEST_CHECK_VERSION_URL = "http://"+PLAT_SVR+"/app/getAppVersion/?app_type=android_inter_test";
	//校务信息页面
	public static String SSO_INFO_URL = https("portal.campus.example:443")+"/Login";
	public static String SSO_LEARN_URL =https("id.campus.example")+"/do/off/ui/auth/login/post/APP_ID_PLACEHOLDER/0?/login.do";
	public static String SSO_LIB_URL = "http://"+server("portal.campus.example")+"/minichan/roamaction.jsp?id=109";
	public static String SSO_M_PORTAL_URL = https("m.campus.example:443")+"/Login";
	public static String WIFI_LOCATING_URL = "http://"+PLAT_SVR+"/lbs/getStationLocationJSON/";

	// 应用中心
	public static String CLASSROOM_TOP_LIST_URL = "http://"+PLAT_SVR+"/app/getTopBuildingList/";
	public static String CLASSROOM_ONLINE_HIST = "http://"+PLAT_SVR+"/app/getBuildingOnlineHist/";
	public static String CLASSROOM_BUILDING_SCHEDULE = "http://"+PLAT_SVR+"/app/getClassRoomResource/";
}
