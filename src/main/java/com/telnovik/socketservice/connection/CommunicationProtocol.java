/*
 * Sits between a physical socket and the app: until the handshake passes, it hands each incoming
 * message to AuthProtocol; after that it decrypts each message, routes replies that carry a
 * sequence to the MessageMaintainer, and broadcasts messages that carry none. Outgoing app
 * messages and heartbeats get a sequence and the cookie, then are encrypted. The connection state
 * moves from INIT to AUTHED, or to INVALID, which no method here leaves; recovery goes through
 * forceReconnect. mStateLock serializes state changes and message handling, and the NoSync helpers
 * are only for code already holding it. One MessageMaintainer is shared with AuthProtocol, and it
 * can invalidate the connection through a callback.
 */
package com.telnovik.socketservice.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>
 * Here are functions that physical-socket object(socketPhysical) should call:
 * <pre>
 *     onSocketConnect()
 *     onSocketClose()
 *     onSocketErrorSync()
 *     handleMsg()
 * </pre>
 *
 */
public class CommunicationProtocol {
    public static final String FAIL_CODE = "FAIL_CODE";
    public static final String FAIL_DESC = "FAIL_DESC";
    /**
     * AUTH_PHASE_* are the values AuthProtocol.handleMsg stores under AUTH_PHASE_STATE.
     */
    public static final String AUTH_PHASE_STATE = "AUTH_PHASE_STATE";
    public static final int AUTH_PHASE_INVALID = -1;
    public static final int AUTH_PHASE_ONGOING = 0;
    public static final int AUTH_PHASE_PASSED = 1;
    /**
     * Types under which outgoing messages are registered with the maintainer.
     */
    public static final String MAINTAINED_MSG_TYPE_APP = "app";
    public static final String MAINTAINED_MSG_TYPE_HEARTBEAT = "protocol_heartbeat";

    /**
     * Coarser than AuthProtocol's states: INIT covers the whole handshake.
     */
    static final int STATE_INVALID = -1;
    /**
     * before authentication
     */
    static final int STATE_INIT = 0;
    /**
     * authenticated
     */
    static final int STATE_AUTHED = 1;
    private static final String TAG = CommunicationProtocol.class.getName();
    private String mPushMsgBroadcastAction;
    private CommunicationProtocol.SocketOperation mSocketOperation;
    private AuthProtocol mAuthProtocol;
    private MessageMaintainer mMessageMaintainer;
    /**
     * associated with authentication
     */
    private String mFailCode = "DEFAULT_FAIL_CODE", mFailDesc = "DEFAULT_FAIL_DESC";
    /**
     * Volatile because sendMsg reads it without taking mStateLock.
     */
    private volatile int mConnState;

    /**
     * 鉴权成功后回调
     */
    private OnAuthed mOnAuthed;

    public String[] getFailReason() {
        return new String[]{mFailCode, mFailDesc};
    }

    /**
     * 这里的没有加锁的方法由 mStateLock 加锁保护，不应由其他对象访问这些方法
     */
    private final Object mStateLock = new Object();
    /**
     * Handed to the maintainer so it can invalidate the connection; it goes through the locking
     * path, and Java monitors are reentrant, so a call made while this thread already holds
     * mStateLock does not block.
     */
    private MessageMaintainer.OperationOnMasterProtocol mOperationOnMasterProtocol =
            new MessageMaintainer.OperationOnMasterProtocol() {
                @Override
                public void setConnInvalid(String failCode, String failDesc) {
                    CommunicationProtocol.this.onSocketErrorSync(failCode, failDesc);
                }
            };

    public CommunicationProtocol(Context context, SocketOperation socketOperation,
                                 AuthProtocol.AuthStuff authStuff, OnAuthed onAuthed, String pushMsgBroadcastAction,
                                 int msgAckTimeout) {
        this.mSocketOperation = socketOperation;
        this.mMessageMaintainer = new MessageMaintainer(msgAckTimeout, mOperationOnMasterProtocol);
        // Both protocols share the same maintainer instance, so handshake sequences and app
        // sequences are tracked in one place.
        this.mAuthProtocol = new AuthProtocol(context, authStuff, socketOperation, mMessageMaintainer);
        this.mOnAuthed = onAuthed;
        this.mPushMsgBroadcastAction = pushMsgBroadcastAction;
        this.mConnState = STATE_INIT;
    }

    /**
     * Once the state is INVALID, later calls change neither the state nor the reason, so the first
     * failure's reason is the one reported.
     */
    public void setConnStateSync(int state, String failCode, String failDesc) {
        synchronized (mStateLock) {
            if (mConnState == STATE_INVALID) {
                // if already remove, no more modifications of state
                return;
            }
            mConnState = state;
            // A null failCode changes only the state and keeps the earlier reason.
            if (failCode != null) {
                mFailCode = failCode;
                mFailDesc = failDesc;
            }
        }
    }

    private void setConnStateNoSync(int state, String failCode, String failDesc) {
        if (mConnState == STATE_INVALID) {
            // if already remove, no more modifications of state
            return;
        }
        mConnState = state;
        if (failCode != null) {
            mFailCode = failCode;
            mFailDesc = failDesc;
        }
    }

    /**
     * forceReconnect runs even when the state was already INVALID and the new reason was dropped.
     */
    public void onSocketErrorSync(String failCode, String failDesc) {
        setConnStateSync(STATE_INVALID, failCode, failDesc);
        mSocketOperation.forceReconnect();
    }

    private void onSocketErrorNoSync(String failCode, String failDesc) {
        setConnStateNoSync(STATE_INVALID, failCode, failDesc);
        mSocketOperation.forceReconnect();
    }

    /**
     * A close while the connection is still valid is unexpected and is recorded as such; a close
     * that follows an earlier failure keeps that failure's reason.
     */
    public void onSocketClose() {
        synchronized (mStateLock) {
            if (mConnState != STATE_INVALID) {
                // anormaly errors
                onSocketErrorNoSync("FAIL_SOCKET_CLOSE_ANORMALY_STRING",
                        ErrorCode.DESC("FAIL_SOCKET_CLOSE_ANORMALY_STRING"));
            }
        }
    }

    /**
     * Starts the handshake without taking the lock; a failure to send INIT invalidates the
     * connection at once.
     */
    public void onSocketConnect() {
        String[] res = mAuthProtocol.onConnect();
        if (!AuthProtocol.OK.equals(res[0]))
            onSocketErrorSync(res[0], res[1]);
    }

    /**
     * main routine of protocols
     */
    public void handleMsg(Context context, String msgText) {
        synchronized (mStateLock) {
            // INVALID falls to default, so messages that arrive after a failure are dropped
            // without further action.
            switch (mConnState) {
                case STATE_INIT: {
                    Bundle res = mAuthProtocol.handleMsg(msgText);
                    // A missing entry reads as 0, which is AUTH_PHASE_ONGOING, so nothing happens
                    // until the next server reply.
                    int authState = res.getInt(AUTH_PHASE_STATE);
                    if (authState == AUTH_PHASE_INVALID) {
                        onSocketErrorNoSync(res.getString(FAIL_CODE), res.getString(FAIL_DESC));
                    } else if (authState == AUTH_PHASE_PASSED) {
                        mConnState = STATE_AUTHED;
                        if (mOnAuthed != null)
                            mOnAuthed.action();
                    }
                    break;
                }

                case STATE_AUTHED: {
                    // decrypt message
                    String msg = mAuthProtocol.decryptMsg(msgText);
                    Log.d(TAG, "STATE_AUTHED decrypted msg: " + msg);
                    if (msg == null) {
                        Log.e(TAG, "msgHandler(): STATE_AUTHED decrypt message failed");

                        onSocketErrorNoSync("FAIL_COMM_DECRYPT_MSG",
                                ErrorCode.DESC("FAIL_COMM_DECRYPT_MSG"));
                        break;
                    }
                    try {
                        // parse json
                        JSONObject jo = new JSONObject(msg);

                        // handle RST message
                        if (jo.has("type") && jo.getString("type").equals("RST")) {
                            String failCode = "FAIL_COMM_RST";
                            String failDesc = ErrorCode.DESC("FAIL_COMM_RST");
                            if (jo.has("reason")) {
                                failDesc = jo.getString("reason");
                            }
                            Log.e(TAG, "socket is reset by server for " + failDesc);
                            if (jo.has("sequence")) {
                                mMessageMaintainer.handleInvalidEntry(jo.getString("sequence"), failCode, failDesc, true);
                            } else {
                                onSocketErrorNoSync(failCode, failDesc);
                            }
                            break;
                        }

                        // handle message
                        if (jo.has("sequence"))
                            mMessageMaintainer.handleAckedEntry(jo.getString("sequence"), msg);
                        else
                            broadcastMsg(context, msg); // 只有app消息没有sequence
                    } catch (JSONException e) {
                        Log.e(TAG, "msgHandler(): STATE_AUTHED parse json failed");
                        e.printStackTrace();

                        // Sets the state directly, so mFailCode and mFailDesc keep their previous
                        // values.
                        mConnState = STATE_INVALID;
                        mSocketOperation.forceReconnect();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sends an ordered broadcast with the message JSON as an extra; does nothing when no action
     * was configured.
     */
    private void broadcastMsg(Context context, String dataJSON) {
        if (mPushMsgBroadcastAction == null)
            return;
        Intent intent = new Intent();
        intent.setAction(mPushMsgBroadcastAction);
        intent.putExtra(BROADCAST_INTENT_EXTRA_PUSH_MSG_CONTENT, dataJSON);
        context.sendOrderedBroadcast(intent, null);
    }

    public static final String BROADCAST_INTENT_EXTRA_PUSH_MSG_CONTENT = "MsgContent";

    /**
     * @return result[0]: OK, result[1] sequence
     */
    public String[] sendAppMsg(String msg, Handler handler, ResponseCallback responseCallback) {
        return sendMsg(MAINTAINED_MSG_TYPE_APP, msg, handler, responseCallback);
    }

    /**
     * send protocol heartbeat for assurance of reliable communication
     */
    public String[] sendProtocolHeartbeat(String msgType) {
        // For example, msgType "PING" produces {"type":"PING_HEARTBEAT"}, which is then sent
        // through sendMsg with no handler or callback.
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", msgType + "_HEARTBEAT");
        } catch (JSONException e) {
            Log.e(TAG, "sendProtocolHeartbeat(): gen json failed");
            e.printStackTrace();
            return new String[]{"FAIL_SEND_GEN_HEARTBEAT_MSG",
                    ErrorCode.DESC("FAIL_SEND_GEN_HEARTBEAT_MSG")};
        }
        String msg = jo.toString();
        return sendMsg(MAINTAINED_MSG_TYPE_HEARTBEAT, msg, null, null);
    }

    /**
     * @return result[0]: OK, result[1] sequence
     */
    public String[] sendMsg(String msgType, String msg, Handler handler, ResponseCallback responseCallback) {
        // Checks are made in order without the lock: an INVALID state returns the stored reason,
        // an unfinished handshake returns a wait code, and a null msg returns OK with a null
        // sequence and sends nothing.
        if (mConnState == STATE_INVALID) {
            return getFailReason();
        }
        if (mConnState != STATE_AUTHED) {
            return new String[]{"FAIL_COMM_WAIT_AUTH",
                    ErrorCode.DESC("FAIL_COMM_WAIT_AUTH")};
        }
        if (msg == null) {
            return new String[]{AuthProtocol.OK, null};
        }

        // Registered before sending so the reply can find its entry; removed again if msg is not a
        // valid JSON object.
        String sequence = mMessageMaintainer.addEntry(msgType, handler, responseCallback);
        JSONObject jo;
        String msgText;
        try {
            jo = new JSONObject(msg);
            jo.put("sequence", sequence);
            // Only reached in STATE_AUTHED, which is entered when AuthProtocol reports the
            // handshake passed, the point at which getCookie starts returning the stored cookie.
            jo.put("cookie", mAuthProtocol.getCookie()); // cookie will be set in states >= STATE_AUTHED
            msgText = jo.toString();
        } catch (JSONException e) {
            Log.e(TAG, "sendMsg(): gen json failed");
            e.printStackTrace();
            mMessageMaintainer.removeEntry(sequence);
            return new String[]{"FAIL_SEND_PARSE_MSG_JSON",
                    ErrorCode.DESC("FAIL_SEND_PARSE_MSG_JSON")};
        }

        msg = mAuthProtocol.encryptMsg(msgText);

        mSocketOperation.sendMsg(msg);
        return new String[]{AuthProtocol.OK, sequence};
    }

    public interface OnAuthed {
        void action();
    }

    /**
     * forceReconnect is the only recovery step this class takes after it marks the connection
     * invalid.
     */
    public interface SocketOperation {
        void sendMsg(String msg);

        void forceReconnect();
    }

    /**
     * Passed with the Handler to the maintainer when a message is registered.
     */
    public static interface ResponseCallback {
        public void onFail(String failCode, String failDesc);

        public void onSuccess(String msg);
    }
}
