/*
 * Runs the client side of a handshake that upgrades a raw connection to an encrypted,
 * cookie-bearing session. onConnect loads or creates a key pair kept in a persistent store and
 * sends its public key in an INIT message. handleMsg then advances a small state machine: the
 * server's reply, encrypted to that key pair, carries a secret that becomes the symmetric key and
 * IV; the credentials from AuthStuff are sent under that key; an ACK_CREDENTIAL reply supplies the
 * cookie and completes authentication. Each handshake message registers a sequence with the shared
 * MessageMaintainer, and each reply removes it. onConnect must run before handleMsg, because
 * handleMsg rejects messages in the initial state.
 */
package com.telnovik.socketservice.connection;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.telnovik.socketservice.crypto.Crypto;
import com.telnovik.socketservice.crypto.CryptoPub;

import java.security.Key;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthProtocol {

    /**
     * OK is the success value placed where a fail code would go, in both the onConnect result
     * array and the FAIL_CODE entry of bundles.
     */
    public static final String DATA = "DATA";
    public static final String OK = "OK";

    /**
     * Bundle keys used both in the credential bundle from AuthStuff and in the bundles handleMsg
     * returns.
     */
    public static final String FAIL_CODE = "FAIL_CODE";
    public static final String FAIL_DESC = "FAIL_DESC";

    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";

    private static final String TAG = AuthProtocol.class.getName();
    /**
     * Store name and entry key given to CryptoPub's read and save helpers, so one key pair
     * persists and is reused across instances.
     */
    private static final String SP_NAME_KEYPAIR = "com.telnovik.socketservice.sp.keypair";
    private static final String SP_KEYNAME_KEYPAIR_PEM = "keypairPem";

    /**
     * 每次认证过程的起始状态
     */
    private static final int STATE_INIT = 0;
    /**
     * 客户端已把公钥发送给服务端
     */
    private static final int STATE_PUBKEY_SENT = 1;
    /**
     * 客户端已把凭证发送给服务端
     */
    private static final int STATE_CREDENTIAL_SENT = 2;
    /**
     * 已经认证通过
     */
    private static final int STATE_AUTHED = 3;
    /**
     * not valid anymore, reconnecting.
     */
    private static final int STATE_INVALID = -1;
    /**
     * Type under which every handshake sequence is registered with the message maintainer.
     */
    private static final String MSG_TYPE = "protocol_auth";

    private Context mContext;
    private AuthStuff mAuthStuff;
    /**
     * Holds one of the STATE_* values; a successful onConnect sets PUBKEY_SENT whatever the
     * previous value, so calling it again restarts the handshake.
     */
    private int mConnState;
    /**
     * Cached after the first successful onConnect, so later reconnects skip the store lookup.
     */
    private KeyPair mPubKeyPair; // 连接对应的公钥
    private AlgorithmParameterSpec mIV; // 连接对应的AES_IV
    /**
     * Key and IV stay null until an ACK_INIT reply is parsed; encryptMsg and decryptMsg hand these
     * fields to Crypto unchanged.
     */
    private Key mKey; // 连接对应的AES_KEY
    private String mCookie; // 连接对应的cookie

    private MessageMaintainer mMessageMaintainer;
    private CommunicationProtocol.SocketOperation mSocketOperation;

    /**
     * getCredential must return FAIL_CODE equal to OK together with USERNAME and PASSWORD, or a
     * non-OK FAIL_CODE together with FAIL_DESC.
     */
    public interface AuthStuff {
        Bundle getCredential();
    }

    public AuthProtocol(Context context, AuthStuff authStuff, CommunicationProtocol.SocketOperation socketOperation, MessageMaintainer messageMaintainer) {
        this.mContext = context;
        this.mConnState = STATE_INIT;
        this.mAuthStuff = authStuff;
        this.mMessageMaintainer = messageMaintainer;
        this.mSocketOperation = socketOperation;
    }


    /**
     * @return result[0]: OK or fail code, result[1]: fail description
     */
    public String[] onConnect() {
        // Three-level lookup: the field cache, then the persistent store, then getKeyPair, which
        // checks the store again under a lock before generating a pair.
        if (mPubKeyPair == null) {
            mPubKeyPair = CryptoPub.readKeypairFromSP(mContext, SP_NAME_KEYPAIR, SP_KEYNAME_KEYPAIR_PEM);
            if (mPubKeyPair == null) {
                mPubKeyPair = getKeyPair(mContext);
                if (mPubKeyPair == null) {
                    return new String[]{"FAIL_AUTH_GEN_PUBKEY",
                            ErrorCode.DESC("FAIL_AUTH_GEN_PUBKEY")};
                }
            }
        }
        // send pubkey to server
        // generate message
        JSONObject jo = new JSONObject();
        // The sequence is registered before the JSON is built because it goes into the message; on
        // a JSON failure it is removed so no entry stays behind for a message that was never sent.
        String msgSequence = mMessageMaintainer.addEntry(MSG_TYPE, null, null);
        try {
            jo.put("type", "INIT");
            jo.put("protocol_version", "0.1");
            jo.put("pubkey", CryptoPub.keyPem(mPubKeyPair.getPublic()));
            jo.put("sequence", msgSequence);
        } catch (JSONException e) {
            Log.e(TAG, "onConnect() create JSON object failed.");
            e.printStackTrace();

            mMessageMaintainer.removeEntry(msgSequence);

            mConnState = STATE_INVALID;
            return new String[]{"FAIL_AUTH_GEN_INIT_MSG",
                    ErrorCode.DESC("FAIL_AUTH_GEN_INIT_MSG")};
        }
        // send message
        mSocketOperation.sendMsg(jo.toString());

        mConnState = STATE_PUBKEY_SENT;
        return new String[]{OK, null};
    }

    /**
     * Static and synchronized so that concurrent instances in one process end up with one stored
     * pair; the store is read again under the lock because another thread may have saved a pair
     * since the caller's unlocked read.
     */
    private static synchronized KeyPair getKeyPair(Context context) {
        KeyPair keyPair = CryptoPub.readKeypairFromSP(context, SP_NAME_KEYPAIR, SP_KEYNAME_KEYPAIR_PEM);
        if (keyPair == null) {
            keyPair = CryptoPub.genKeyPair();
            CryptoPub.saveKeypairToSP(context, SP_NAME_KEYPAIR, SP_KEYNAME_KEYPAIR_PEM, keyPair);
        }
        return keyPair;
    }

    /**
     * @return base64 string. null for failure; encrypted msg in base64;
     */
    public String encryptMsg(String msg) {
        return Crypto.encrypt(msg, mKey, mIV);
    }

    /**
     * @return null for failure; plain msg
     */
    public String decryptMsg(String textBase64) {
        return Crypto.decrypt(textBase64, mKey, mIV);
    }

    /**
     * Returns null until the handshake has passed, even if a cookie field was set earlier.
     */
    public String getCookie() {
        return mConnState != STATE_AUTHED ? null : mCookie;
    }

    /**
     * The single server secret is the only input; Crypto.getKeyIV returns an array whose first
     * element is the Key and whose second is the IV.
     */
    private void parseAndSetKeyIv(String secreteBase64) {
        Object[] keyIv = com.telnovik.socketservice.crypto.Crypto.getKeyIV(secreteBase64, secreteBase64);
        mKey = (Key) keyIv[0];
        mIV = (AlgorithmParameterSpec) keyIv[1];
    }

    /**
     * The result carries the credential's FAIL_CODE; when it is not OK the result also carries
     * FAIL_DESC; when it is OK the result also carries DATA with the CREDENTIAL JSON; on a JSON
     * failure the method returns null.
     */
    private Bundle genCredentialMsg() {
        Bundle res = new Bundle();

        Bundle credential = mAuthStuff.getCredential();
        res.putString(FAIL_CODE, credential.getString(FAIL_CODE));
        // A missing fail code also counts as failure, because OK.equals(null) is false.
        if (!OK.equals(credential.getString(FAIL_CODE))) {
            res.putString(FAIL_DESC, credential.getString(FAIL_DESC));
            return res;
        }
        String username = credential.getString(USERNAME),
                password = credential.getString(PASSWORD);

        JSONObject jo_msg = new JSONObject();
        String msgSequence = mMessageMaintainer.addEntry(MSG_TYPE, null, null);
        try {
            jo_msg.put("type", "CREDENTIAL");
            JSONObject jo_credential = new JSONObject();
            jo_credential.put("username", username);
            jo_credential.put("password", password);
            jo_msg.put("credential", jo_credential);
            jo_msg.put("sequence", msgSequence);
        } catch (JSONException e) {
            Log.e(TAG, "genCredentialMsg(): gen json failed.");
            e.printStackTrace();

            mMessageMaintainer.removeEntry(msgSequence);
            return null;
        }
        res.putString(DATA, jo_msg.toString());
        return res;
    }

    /**
     * Marks this handshake as dead and builds the INVALID bundle that
     * CommunicationProtocol.handleMsg turns into a reconnect.
     */
    private Bundle setConnInvalid(String failCode, String failDesc) {
        mConnState = STATE_INVALID;
        Bundle res = new Bundle();
        res.putInt(CommunicationProtocol.AUTH_PHASE_STATE, CommunicationProtocol.AUTH_PHASE_INVALID);
        res.putString(FAIL_CODE, failCode);
        res.putString(FAIL_DESC, failDesc);
        return res;
    }

    /**
     * Handles a server message according to the current authentication state.
     *
     * @return bundle holding the auth phase state and, on failure, the fail code and description
     */
    public Bundle handleMsg(String text) {
        Bundle bundle;

        // INIT and AUTHED have no case, so a message that arrives before onConnect or after
        // authentication falls to default and invalidates the connection.
        switch (mConnState) {

            case STATE_PUBKEY_SENT: {
                String type = null;
                try {
                    JSONObject jo = new JSONObject(text);
                    type = jo.getString("type");

                    // In this state the reply is a plain JSON wrapper whose "data" field is
                    // encrypted to our public key; any other outer type skips this block and goes
                    // to the sequence cleanup below.
                    if (type.equals("DATA")) {
                        String data = jo.getString("data");
                        String decrypted_data = CryptoPub.decrypt(data, mPubKeyPair);
                        Log.d(TAG, "STATE_PUBKEY_SENT msg received");
                        if (decrypted_data == null) {
                            Log.e(TAG, "STATE_PUBKEY_SENT msg decryption failed");

                            return setConnInvalid("FAIL_AUTH_ASYM_DECRYPT_MSG",
                                    ErrorCode.DESC("FAIL_AUTH_ASYM_DECRYPT_MSG"));
                        }
                        JSONObject jo_data = new JSONObject(decrypted_data);

                        // The sequence is cleared before the inner type is checked, so the pending
                        // entry goes away even when the reply is not an ACK_INIT.
                        mMessageMaintainer.removeEntry(jo_data.getString("sequence"));

                        if (jo_data.getString("type").equals("ACK_INIT")) {
                            // parse ACK_INIT and set iv & key
                            parseAndSetKeyIv(jo_data.getString("secrete"));

                            // generate credential msg
                            Bundle msg = genCredentialMsg();
                            if (!OK.equals(msg.getString(FAIL_CODE))) {
                                Log.e(TAG, "genCredentialMsg() failed in STATE_PUBKEY_SENT");

                                return setConnInvalid(msg.getString(FAIL_CODE), msg.getString(FAIL_DESC));
                            }

                            // encrypt msg
                            String encrypted_msg = Crypto.encrypt(msg.getString(DATA), mKey, mIV);
                            // send msg
                            mSocketOperation.sendMsg(encrypted_msg);

                            mConnState = STATE_CREDENTIAL_SENT;
                            bundle = new Bundle();
                            bundle.putInt(CommunicationProtocol.AUTH_PHASE_STATE, CommunicationProtocol.AUTH_PHASE_ONGOING);
                            return bundle;
                        } else {
                            return logError(jo_data.getString("type"), jo_data, "FAIL_AUTH_ACK_INIT",
                                    "FAIL_AUTH_ACK_INIT");
                        }
                    }

                    // Outer messages that are not DATA, such as {"type":"RST","reason":"x"}, clear
                    // their sequence if present; that example then yields code
                    // FAIL_AUTH_DATA_ACK_INIT with description "x".
                    if (jo.has("sequence"))
                        mMessageMaintainer.removeEntry(jo.getString("sequence"));

                    return logError(type, jo, "FAIL_AUTH_DATA_ACK_INIT", "FAIL_AUTH_DATA_ACK_INIT");
                } catch (JSONException e) {
                    Log.e(TAG, "parse json failed in STATE_PUBKEY_SENT");
                    e.printStackTrace();

                    // getString throws JSONException when a key is missing, so a reply without
                    // type, data, sequence or secrete also ends up here.
                    return setConnInvalid("FAIL_AUTH_PARSE_JSON_STATE_INIT_SEND",
                            ErrorCode.DESC("FAIL_AUTH_PARSE_JSON_STATE_INIT_SEND"));
                }
            }

            case STATE_CREDENTIAL_SENT: {
                String type = null;
                // In this state the whole incoming text is ciphertext under the key and IV set
                // from ACK_INIT.
                String decrypted_msg = Crypto.decrypt(text, mKey, mIV);
                Log.d(TAG, "STATE_CREDENTIAL_SENT msg received");
                if (decrypted_msg == null) {
                    Log.e(TAG, "STATE_CREDENTIAL_SENT msg decrypting failed");

                    return setConnInvalid("FAIL_AUTH_SYM_DECRYPT_MSG",
                            ErrorCode.DESC("FAIL_AUTH_SYM_DECRYPT_MSG"));
                }
                try {
                    JSONObject jo = new JSONObject(decrypted_msg);
                    type = jo.getString("type");
                    // A sequence is required here: a decrypted reply without one throws and is
                    // reported as a parse failure.
                    mMessageMaintainer.removeEntry(jo.getString("sequence"));

                    if (type.equals("ACK_CREDENTIAL")) {
                        // Storing the cookie and moving to AUTHED together makes getCookie start
                        // returning the cookie.
                        mCookie = jo.getString("cookie");
                        mConnState = STATE_AUTHED;
                        bundle = new Bundle();
                        bundle.putInt(CommunicationProtocol.AUTH_PHASE_STATE, CommunicationProtocol.AUTH_PHASE_PASSED);
                        return bundle;
                    } else {
                        // For example, a decrypted {"type":"RST"} gives FAIL_AUTH_AUTH with its
                        // default description, and any other type gives
                        // FAIL_AUTH_ACK_STATE_SECOND_SEND.
                        return logError(type, jo, "FAIL_AUTH_AUTH",
                                "FAIL_AUTH_ACK_STATE_SECOND_SEND");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "parse json failed in STATE_PUBKEY_SENT");
                    e.printStackTrace();

                    return setConnInvalid("FAIL_AUTH_PARSE_JSON_STATE_SECOND_SEND",
                            ErrorCode.DESC("FAIL_AUTH_PARSE_JSON_STATE_SECOND_SEND"));
                }
            }

            default: {
                Log.e(TAG, "receive msg at unknown state, will reconnect ...");
                return setConnInvalid("FAIL_AUTH_UNKNOWN_STATE_MSG",
                        ErrorCode.DESC("FAIL_AUTH_UNKNOWN_STATE_MSG"));
            }
        }
    }

    /**
     * Both branches invalidate the connection; an RST uses the RST code and replaces the
     * description with the server's reason when one is given, and every other type uses the
     * default code and its description.
     */
    private Bundle logError(String type, JSONObject jo, String errorCodeRST, String errorCodeDefault) throws JSONException {
        Bundle bundle;
        // handle RST message
        if (type.equals("RST")) {
            String failDesc = ErrorCode.DESC(errorCodeRST);
            if (jo.has("reason")) {
                failDesc = jo.getString("reason");
                Log.e(TAG, "socket is reset by server for " + jo.getString("reason"));
            } else {
                Log.e(TAG, "socket is reset by server for unknown reason");
            }

            return setConnInvalid(errorCodeRST, failDesc);
        }
        Log.e(TAG, "unkown message type from server, will reconnect ...");
        bundle = setConnInvalid(errorCodeDefault, ErrorCode.DESC(errorCodeDefault));
        return bundle;
    }
}
