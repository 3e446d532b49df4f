/*
 * Tracks sent messages that still wait for a reply, keyed by a rising sequence number. addEntry
 * stores the message's type, handler and callback, and schedules a timeout on one shared Timer
 * thread. Whichever comes first, handleAckedEntry or the timeout, removes the entry from the
 * concurrent map. That path then posts onSuccess or onFail to the entry's Handler. Failures can
 * also ask the owning protocol, through OperationOnMasterProtocol, to mark the connection invalid.
 */
package com.telnovik.socketservice.connection;

import android.os.Handler;
import android.util.Log;

import java.math.BigInteger;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MessageMaintainer {
	private static final String TAG = MessageMaintainer.class.getName();
	
	public static final int MSG_WHAT_REPLY_TIMEOUT_FOR_SEND_MSG = 16;
	public static final String MSG_SEQ = "sequence"; 
	
	// constructor paras
	private long mCheckReplyDelay;
	private OperationOnMasterProtocol mOperationOnMasterProtocol;
	
	// context
	private ConcurrentHashMap<String, MsgEntry> mMsgMap;
	/**
	 * A BigInteger never overflows, so sequence keys stay unique for the life of this object: "0",
	 * "1", "2" and so on.
	 */
	private BigInteger mMsgSequence;
	private final Timer mReplyTimer = new Timer();
	
	public MessageMaintainer(long checkReplyDelay, OperationOnMasterProtocol operationOnMasterProtocol) {
		this.mCheckReplyDelay = checkReplyDelay;
		this.mOperationOnMasterProtocol = operationOnMasterProtocol;
		
		this.mMsgMap = new ConcurrentHashMap<String, MessageMaintainer.MsgEntry>();
		this.mMsgSequence = new BigInteger("0");
	}
	
	/**
	 * Only an mType of "app" gets a failure callback. Any other type on failure always forces the
	 * connection invalid.
	 */
	public class MsgEntry {
		// bundles
		public String mType;
		public Handler mHandler;
		public CommunicationProtocol.ResponseCallback mCallback;
		
		public MsgEntry(String type, Handler handler, CommunicationProtocol.ResponseCallback callback) {
			this.mType = type;
			this.mHandler = handler;
			this.mCallback = callback;
		}
	}
	
	// define interactive interface
	public static interface OperationOnMasterProtocol {
		public abstract void setConnInvalid(String typeString, String reasonString);
	}
	
	// synchronized
	public synchronized String addEntry(String type, Handler handler, CommunicationProtocol.ResponseCallback callback) {
		// The first call returns "0" and leaves the counter at 1. Being synchronized keeps the
		// read, put and increment together, so two callers never share a sequence.
		final String sequence = this.mMsgSequence.toString();
		this.mMsgMap.put(sequence, new MsgEntry(type, handler, callback));
		this.mMsgSequence = this.mMsgSequence.add(new BigInteger("1"));
		
		// One shared Timer thread for all messages; the task still runs after an ack and then
		// finds no entry.
		Timer timer = this.mReplyTimer;
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				/* 服务器没有应答 */
				if (mMsgMap.containsKey(sequence)) {
					handleInvalidEntry(sequence, ErrorCode.FAIL_ACK_TIMEOUT, ErrorCode.DESC(ErrorCode.FAIL_ACK_TIMEOUT), true);
				}
			}
		};
		// Timer.schedule takes milliseconds, so mCheckReplyDelay is a delay in ms.
		timer.schedule(task, this.mCheckReplyDelay);
		
		return sequence;
	}
	
	/**
	 * Removing first means only one of the timeout and the ack can win. For an "app" entry,
	 * forceReconnect decides whether setConnInvalid is called. For a non-app or already-removed
	 * entry, setConnInvalid is called whatever the flag.
	 */
	public void handleInvalidEntry(String sequence, final String typeString, final String reasonString, boolean forceReconnect) {
		final MsgEntry entry = this.mMsgMap.remove(sequence);
		
		if ((entry != null) && (entry.mType.equals("app"))) {	
			if ((entry.mHandler != null) && (entry.mCallback != null)) {
				// The callback runs on the Handler's thread, not on the Timer or socket thread
				// that detected the failure.
				entry.mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						entry.mCallback.onFail(typeString, reasonString);
					}
				});
			}
			
			if (forceReconnect) {
				Log.e(TAG, entry.mType + " " + sequence + ": " + reasonString + ", will reconnect socket ...");
				mOperationOnMasterProtocol.setConnInvalid(typeString, reasonString);
			}
		} else {
			if (entry != null) {
				Log.e(TAG, entry.mType + " " + sequence + ": " + reasonString + ", will reconnect socket ...");	
			} else {
				Log.e(TAG, "no entry found: " + sequence + ": " + reasonString + ", will reconnect socket ...");
			}
			
			mOperationOnMasterProtocol.setConnInvalid(typeString, reasonString);
		}
	}
	
	/**
	 * Passes the reply text to onSuccess on the entry's Handler. It does nothing when the handler
	 * or callback is null.
	 */
	public void handleAckedEntry(String sequence, final String msg) {
		final MsgEntry entry = this.mMsgMap.remove(sequence);
		
		// the entry is gone if its ack arrives after the timeout already removed it
		if ((entry != null) && (entry.mHandler != null) && (entry.mCallback != null)) {
			entry.mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					entry.mCallback.onSuccess(msg);
				}
			});
		}
	}
	
	// synchronized
	public synchronized MsgEntry removeEntry(String sequence) {
		MsgEntry entry = this.mMsgMap.remove(sequence);
		return entry;
	}
}
