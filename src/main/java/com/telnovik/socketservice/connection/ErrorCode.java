/*
 * Keeps the fixed set of failure labels that the connection classes pass with a failure, and turns
 * each label into a human-readable description. Each label string equals its constant's name. The
 * description for a label is built once in the static block and looked up through DESC.
 * MessageMaintainer reports FAIL_ACK_TIMEOUT, and WrappedSocket reports FAIL_SOCKET_ERROR, each
 * paired with the DESC text.
 */
package com.telnovik.socketservice.connection;

import java.util.HashMap;

public class ErrorCode {
	public static final String FAIL_AUTH_GEN_INIT_MSG = "FAIL_AUTH_GEN_INIT_MSG";
	public static final String FAIL_AUTH_GEN_PUBKEY = "FAIL_AUTH_GEN_PUBKEY";
	public static final String FAIL_AUTH_ASYM_DECRYPT_MSG = "FAIL_AUTH_ASYM_DECRYPT_MSG";
	public static final String FAIL_AUTH_ACK_INIT = "FAIL_AUTH_ACK_INIT";
	public static final String FAIL_AUTH_DATA_ACK_INIT = "FAIL_AUTH_DATA_ACK_INIT";
	public static final String FAIL_AUTH_PARSE_JSON_STATE_INIT_SEND = "FAIL_AUTH_PARSE_JSON_STATE_INIT_SEND";
	public static final String FAIL_AUTH_SYM_DECRYPT_MSG = "FAIL_AUTH_SYM_DECRYPT_MSG";
	public static final String FAIL_AUTH_AUTH = "FAIL_AUTH_AUTH";
	public static final String FAIL_AUTH_ACK_STATE_SECOND_SEND = "FAIL_AUTH_ACK_STATE_SECOND_SEND";
	public static final String FAIL_AUTH_PARSE_JSON_STATE_SECOND_SEND = "FAIL_AUTH_PARSE_JSON_STATE_SECOND_SEND";
	public static final String FAIL_AUTH_UNKNOWN_STATE_MSG = "FAIL_AUTH_UNKNOWN_STATE_MSG";
	
	public static final String FAIL_COMM_DECRYPT_MSG = "FAIL_COMM_DECRYPT_MSG";
	public static final String FAIL_COMM_RST = "FAIL_COMM_RST";
	public static final String FAIL_COMM_WAIT_AUTH = "FAIL_COMM_WAIT_AUTH";
	
	public static final String FAIL_SEND_PARSE_MSG_JSON = "FAIL_SEND_PARSE_MSG_JSON";
	public static final String FAIL_SEND_GEN_HEARTBEAT_MSG = "FAIL_SEND_GEN_HEARTBEAT_MSG";
	
	/**
	 * Every label declared here has a matching entry in MAP below, so DESC returns non-null for
	 * any of these constants.
	 */
	public static final String FAIL_SOCKET_CLOSE_ANORMALY_STRING = "FAIL_SOCKET_CLOSE_ANORMALY_STRING";
	public static final String FAIL_SOCKET_ERROR = "FAIL_SOCKET_ERROR";
	
	public static final String FAIL_UNKNOWN = "FAIL_UNKNOWN";
	
	/**
	 * Reported by MessageMaintainer when a sent message gets no reply before its delay runs out.
	 */
	public static final String FAIL_ACK_TIMEOUT = "FAIL_ACK_TIMEOUT";
	
	/**
	 * Written only inside the static block and afterwards only read through DESC.
	 */
	private static final HashMap<String, String> MAP = new HashMap<String, String>();
	static {
		// Each description ends with its label in parentheses, so the raw code stays visible
		// wherever the text is shown.
		MAP.put(FAIL_AUTH_GEN_INIT_MSG, "与服务器建立连接失败(FAIL_AUTH_GEN_INIT_MSG)");
		MAP.put(FAIL_AUTH_GEN_PUBKEY, "生成认证密钥失败(FAIL_AUTH_GEN_PUBKEY)");
		MAP.put(FAIL_AUTH_ASYM_DECRYPT_MSG, "与服务器建立连接失败(FAIL_AUTH_ASYM_DECRYPT_MSG)");
		MAP.put(FAIL_AUTH_ACK_INIT, "与服务器建立连接失败(FAIL_AUTH_ACK_INIT)");
		MAP.put(FAIL_AUTH_DATA_ACK_INIT, "与服务器建立连接失败(FAIL_AUTH_DATA_ACK_INIT)");
		MAP.put(FAIL_AUTH_PARSE_JSON_STATE_INIT_SEND, "与服务器建立连接失败(FAIL_AUTH_PARSE_JSON_STATE_INIT_SEND)");
		MAP.put(FAIL_AUTH_SYM_DECRYPT_MSG, "与服务器建立连接失败(FAIL_AUTH_SYM_DECRYPT_MSG)");
		MAP.put(FAIL_AUTH_AUTH, "认证信息错误(FAIL_AUTH_AUTH)");
		MAP.put(FAIL_AUTH_ACK_STATE_SECOND_SEND, "未知认证错误(FAIL_AUTH_ACK_STATE_SECOND_SEND)");
		MAP.put(FAIL_AUTH_PARSE_JSON_STATE_SECOND_SEND, "与服务器建立连接失败(FAIL_AUTH_PARSE_JSON_STATE_SECOND_SEND)");
		MAP.put(FAIL_AUTH_UNKNOWN_STATE_MSG, "状态错误(FAIL_AUTH_UNKNOWN_STATE_MSG)");
		
		MAP.put(FAIL_COMM_DECRYPT_MSG, "解析接收消息失败(FAIL_COMM_DECRYPT_MSG)");
		MAP.put(FAIL_COMM_RST, "连接被重置(FAIL_COMM_RST)");
		MAP.put(FAIL_COMM_WAIT_AUTH, "等待完成认证(FAIL_COMM_WAIT_AUTH)");
		
		MAP.put(FAIL_ACK_TIMEOUT, "服务器响应超时(FAIL_ACK_TIMEOUT)");
		
		MAP.put(FAIL_SEND_PARSE_MSG_JSON, "解析待发送消息失败(FAIL_SEND_PARSE_MSG_JSON)");
		MAP.put(FAIL_SEND_GEN_HEARTBEAT_MSG, "生成心跳信息失败(FAIL_SEND_GEN_HEARTBEAT_MSG)");
		
		MAP.put(FAIL_SOCKET_CLOSE_ANORMALY_STRING, "套接字异常关闭(FAIL_SOCKET_CLOSE_ANORMALY_STRING)");
		MAP.put(FAIL_SOCKET_ERROR, "套接字错误(FAIL_SOCKET_ERROR)");
		
		MAP.put(FAIL_UNKNOWN, "未知错误(FAIL_UNKNOWN)");
	}
	
	/**
	 * Returns null for a label with no entry; "FAIL_SOCKET_SHUTDOWN" is one, which is why
	 * WrappedSocket.shutdown passes its own description text.
	 */
	public static String DESC(String fail_label) {
		return MAP.get(fail_label);
	}
}
