/*
 * Runs one push-to-talk session: signalling goes over a chat channel and the media path is found
 * with ICE. The caller builds a controlling ice4j agent and sends its SDP as q_sdp. The callee
 * answers with r_sdp from a non-controlling agent, and both sides run ICE checks through the
 * shared IceAgent. Incoming packets reach processMessage, which accepts each request only in the
 * expected PacketProcessMachine state and only once per session. ICE results come back through
 * updateMessage. Two-call latches (getRCon, getRAck, beginListen, listenerPlay) move on only after
 * both of their events have happened, in either order, and then post progress codes to
 * RTPConnection and the UI Handler.
 */
package com.teltano.loochadroid.loader.impl;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teltano.loochadroid.address.CandidatePair;
import com.teltano.loochadroid.address.IceCheckPair;
import com.teltano.loochadroid.address.IceAgent;
import com.teltano.loochadroid.address.IceSdp;
import com.teltano.loochadroid.loader.CMessageType;
import com.teltano.loochadroid.loader.Push2TalkManagerCallerInterface;
import com.teltano.loochadroid.loader.Push2TalkManagerInterface;
import com.teltano.loochadroid.loader.Push2TalkMessage;
import com.teltano.loochadroid.loader.RTPConnectionInterface;
import com.teltano.loochadroid.loader.VoiceState;
import com.teltano.loochadroid.push2talk.RTPConnection;
import com.teltano.loochadroid.push2talk.Sender;
import com.teltano.loochadroid.push2talk.UiListener;
import com.teltano.loochadroid.rtp.RtpManager;

import org.ice4j.ice.Agent;
import org.ice4j.ice.NominationStrategy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves both as the manager the app calls and as the UiListener that IceAgent reports to.
 * Outgoing packets and Opus codec work go through the Push2TalkManagerCallerInterface, so sends
 * are dropped without error until setPush2TalkManagerCallerInterface has been called.
 */
public class Push2TalkImpl implements Push2TalkManagerInterface, UiListener {

	private static final String LOG_TAG = Push2TalkImpl.class.getSimpleName();

	/**
	 * m_iRoleType also holds -1 before setContext and 0 while idle, besides these two roles.
	 */
	public static final int ROLE_CALLER = 1;
	public static final int ROLE_LISTENER = 2;

	/**
	 * Caller path: WaitForQSdp, then WaitForRSdp in callFriend, then WaitForConOrAcc on r_sdp,
	 * then WaitForAccept or WaitForConnect as r_con and r_ack arrive. Callee path: WaitForQSdp,
	 * then WaitForQCon on q_sdp, then Finish on q_con. Only resetAllState and setContext return it
	 * to WaitForQSdp.
	 */
	public enum PacketProcessMachine {
		WaitForQSdp, WaitForRSdp, WaitForConnect,
		WaitForConOrAcc, WaitForAccept, WaitForQCon, Finish
	}

	// 接听请求计时器
	private static final int ACCT_TIMER = 2;

	/**
	 * Codes posted through RTPConnection.sendMsgToMainAct. MANAGER_DNT is also sent straight to
	 * myHandler, as are the bare numbers passed to finishPushToTalk.
	 */
	static final int MANAGER_EXIT = 1;
	static final int MANAGER_WTT = 2;
	static final int MANAGER_DNT = 3;
	static final int MANAGER_RDY = 4;
	static final int MANAGER_ACK = 5;
	static final int TALK_CONNECTED = 6;
	static final int LISTEN_CONNECTED = 7;
	static final int LISTEN_PLAY = 8;
	static final int LISTEN_REFUSE = 9;
	static final int TALK_STARTED = 10;
	static final int MANAGER_EXIT_ACTIVITY = 11;
	// 本机随机选取的RTP端口，创建ICE agent时使用
	private static int rtpPort = (int) (6000 + Math.random() * 54001);

	/**
	 * Set by onClickOK and startPushToTalk. finishPushToTalk uses it to choose between a full
	 * reset and an exit report, and the call-state listener acts only while it is true.
	 */
	private static boolean mIsStartTalk = false;

	/**
	 * Set only by setContext. callFriend treats null as not initialised, and openSpeaker and the
	 * call-state listener need it.
	 */
	private static Context mContext = null;

	/**
	 * Looping ringtone player, created by startPlayIncomingTalkSound and released by
	 * stopPlayIncomingTalkSound.
	 */
	private static MediaPlayer mMediaPlayer = null;

	/**
	 * connect sets it and disconnect clears it. callFriend and startPushToTalk refuse to start
	 * while it is false.
	 */
	private static boolean bXMPPAvailable = false;
	// 对讲请求等待时间:1 min
	private static final int m_iAcceptTimeout = 60000;
	// 当前对讲角色：1->talker，2->Listener
	private static int m_iRoleType = -1;
	/**
	 * Bare peer id, the part of the jid before '@'. Empty means no session. While it is set,
	 * processMessage answers any other sender with a busy d_con.
	 */
	private static String strFriendId = "";
	/**
	 * Full jid of the peer from the last q_sdp or r_sdp. The caller's q_con in updateMessage is
	 * addressed to it.
	 */
	private static String strFriendJabberId = "";
	/**
	 * Receive counters, one each for q_sdp, r_sdp, r_ack, r_con, d_con and q_con. A packet whose
	 * type counter is above zero is ignored, and resetInitPacket sets them all back to zero.
	 */
	private static int m_iQSDP = 0;
	private static int m_iRSDP = 0;
	private static int m_iRACK = 0;
	private static int m_iRCON = 0;
	private static int m_iDCON = 0;
	private static int m_iQCON = 0;
	/**
	 * Peer's capture rate, taken from its q_sdp or r_sdp. It falls back to 8000 when the packet
	 * carries zero or less.
	 */
	public static int playSampleRate = 0;

	private Push2TalkManagerCallerInterface push2TalkManagerCallerInterface;
	private Class<? extends Activity> push2TalkClass;
	private static Push2TalkManagerInterface instance = null;

	/**
	 * Appended after '@' to build the callee's jid in callFriend.
	 */
	private String xmppServiceName;
	private String stunServerIp;
	private String stunServerPort;

	private int curMode = -1;// 0-silent 1-vibrate 2-normal 记录系统当前铃声模式
	private int currVolume = 0;// 记录OpenSpeeker前采集时候的SYSTEM音量
	private int ringerVolume = 0;// 记录OpenSpeeker前采集时候的RING音量
	private int callVolume = 0;// 来电响铃时记录的SYSTEM音量
	// 是否静音
	private boolean isVolumeMuted = false;

	/**
	 * Peer id copy kept by callFriend and q_sdp handling and read through getStrFriend.
	 * resetAllState leaves it unchanged.
	 */
	private String strFriend = null;

	/**
	 * Latch for listenerPlay: the first call only sets it and the second call starts playback.
	 */
	private boolean bListenerPlay = false;
	/**
	 * Latch for getRCon, set by whichever of ICE completion or the peer's r_con comes first.
	 */
	private boolean bSendCon = false;
	/**
	 * Latch for getRAck, set by whichever of getRCon's connection step or the peer's r_ack comes
	 * first.
	 */
	private boolean bSendAck = false;

	private PacketProcessMachine packetMachine = PacketProcessMachine.WaitForQSdp;

	/**
	 * UI Handler supplied through setHandler. It must be set before a session starts, because
	 * q_sdp handling posts message 0 to it and the accept timeout posts message 8.
	 */
	Handler myHandler = null;

	/**
	 * Creates the single instance lazily. The method is synchronized so that concurrent first
	 * calls get the same object.
	 */
	public static synchronized Push2TalkManagerInterface getInstance() {
		if (instance == null)
			instance = new Push2TalkImpl();
		return instance;
	}

	public void setPush2TalkManagerCallerInterface(Push2TalkManagerCallerInterface push2TalkManagerCallerInterface) {
		this.push2TalkManagerCallerInterface = push2TalkManagerCallerInterface;
	}

	public Push2TalkManagerInterface getSingletonInstance() {
		return getInstance();
	}

	public void setXmppServiceName(String xmppServiceName) {
		this.xmppServiceName = xmppServiceName;
	}

	public void setHandler(Handler handler) {
		myHandler = handler;
	}

	/**
	 * Saves the ringer mode and the SYSTEM and RING volumes, then forces normal ringer mode, mutes
	 * MUSIC and raises RING and SYSTEM to their maximum. closeSpeaker restores the saved values,
	 * so the two run as a pair. A second openSpeaker before closeSpeaker overwrites the saved
	 * values with the raised ones.
	 */
	public void openSpeaker() {
		try {
			Log.v(LOG_TAG, "OpenSpeaker");
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);

			// 记录亲铃声模式
			curMode = audioManager.getRingerMode();
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

			// 记录系统以及铃声音量
			currVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
			ringerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

			// MUSIC is unmuted again only in closeSpeaker. isVolumeMuted is just a flag and
			// touches no stream.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

			setMuted(false);

			// 铃声最大
			audioManager.setStreamVolume(AudioManager.STREAM_RING,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
					0);
			// 系统最大
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
					0);

			Log.d(LOG_TAG, "Stream_system=" + currVolume + " Ring=" + ringerVolume);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void setMuted(boolean isMute) {
		isVolumeMuted = isMute;
	}

	/**
	 * Unmutes MUSIC, restores the SYSTEM and RING volumes and, if a mode was saved (curMode is not
	 * -1), the ringer mode. Without an earlier openSpeaker, both volumes are set to 0, the
	 * starting value of currVolume and ringerVolume.
	 */
	public void closeSpeaker() {
		Log.d(LOG_TAG, "CloseSpeaker");
		try {
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
						false);
				Log.d(LOG_TAG, "Stream_system=" + currVolume + " Ring="
						+ ringerVolume);
				// 音量调为原始值
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
						currVolume, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING,
						ringerVolume, 0);
				// 原始模式调回
				if (curMode != -1)
					audioManager.setRingerMode(curMode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 取消呼叫开启的对讲
	public void onClickCancel() {
		// Sends the peer a d_con with the PEER_REJECT reason so its side ends too. The local
		// teardown below sits in its own try, so it still runs if the send throws.
		try {
			sendRemoteUserPacket(strFriendId, "d_con:", PEER_REJECT, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The timer is cancelled before LISTEN_REFUSE is posted, so the timeout cannot run its
			// own reset in the meantime.
			cancelTimeOut(ACCT_TIMER);

			RTPConnection.getInstance().sendMsgToMainAct(LISTEN_REFUSE, null);

			Log.v(LOG_TAG, "onClickCancel");

			resetAllState();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @description : 所有状态重置
	 */
	public void resetAllState() {
		// Sets the role to 0 rather than -1, so processMessage keeps accepting packets after a
		// reset. strFriend and playSampleRate keep their values.
		bListenerPlay = false;
		bSendCon = false;
		bSendAck = false;
		bGotQCon = false;
		bIceSucceed = false;
		rconSent = false;

		packetMachine = PacketProcessMachine.WaitForQSdp;

		stopRingBack();
		resetInitPacket();

		this.setmIsStartTalk(false);
		m_iRoleType = 0;

		if (acceptTimer != null) {
			acceptTimer.cancel();
			acceptTimer = null;
		}

		if (push2TalkManagerCallerInterface != null) {
			push2TalkManagerCallerInterface.onAllStateReset();
		}

		connectivity = null;
		strFriendId = "";
		strFriendJabberId = "";

		releaseAgents();
		// runFinalization and gc only request a collection of the dropped agents; nothing here
		// waits for it.
		System.runFinalization();
		System.gc();
	}

	/**
	 * Frees and clears each ice4j agent. Because of the finally, the field is cleared even when
	 * free throws, so a later call never frees the same agent twice.
	 */
	public void releaseAgents() {
		if (localAgent != null) {
			try {
				localAgent.free();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				localAgent = null;
			}
		}

		if (peerAgent != null) {
			try {
				peerAgent.free();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				peerAgent = null;
			}
		}
	}

	/**
	 * @categoryReset Timer
	 */
	public synchronized void cancelTimeOut(int iOpt) {
		// Only ACCT_TIMER is handled; other codes are ignored. It shares the object lock with
		// setTimeOut.
		if (iOpt == ACCT_TIMER) {
			if (acceptTimer != null) {
				acceptTimer.cancel();
				acceptTimer = null;
			}
		}
	}

	/**
	 * @categoryResetReceiver
	 */
	public void resetInitPacket() {
		// Setting the counters to zero lets every request type in processMessage be accepted once
		// more.
		m_iQSDP = 0;
		m_iRSDP = 0;
		m_iRACK = 0;
		m_iRCON = 0;
		m_iDCON = 0;
		m_iQCON = 0;
	}

	/**
	 * Callee accepts the call. An empty strFriendId means the peer is already gone, so the session
	 * ends locally with code 4. Otherwise it marks the talk started, starts RTP as listener and
	 * sends r_ack, which drives the caller's getRAck. Then it takes its step of listenerPlay.
	 */
	public void onClickOK() {

		if (strFriendId.equals("")) {
			try {
				Log.v(LOG_TAG, "finishPushToTalk(TOAST_PEER_DISCON)");
				finishPushToTalk(4);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				setmIsStartTalk(true);
				RTPConnection.getInstance().startPushToTalk(ROLE_LISTENER,
						strFriendId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				sendRemoteUserPacket(strFriendId, "r_ack:", 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			listenerPlay();
		}
	}

	/**
	 * @categoryRole:Listener -- BeginPlay
	 */
	public synchronized void listenerPlay() {
		// 逻辑上要确保先收到对方的Q_CON，才向我方发出确认的sACK
		if (bListenerPlay == false) {
			// First of the two calls (from onClickOK or from beginListen): it only records that
			// this step happened.
			bListenerPlay = true;
		} else {
			// Second call: the user has accepted and the connection is ready, so the timeout is
			// stopped and LISTEN_PLAY is posted.
			try {
				cancelTimeOut(ACCT_TIMER);
				RTPConnection.getInstance().sendMsgToMainAct(LISTEN_PLAY, null);
				Log.v(LOG_TAG, "Send RAck");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(LOG_TAG, "ROLE_LISTENTER");
		}
	}

	/**
	 * @categoryReset RTP Connection
	 */
	@Override
	public synchronized void finishPushToTalk(int iOpt) {

		// Stops the receiver and the sender, waits 500 ms, then branches on mIsStartTalk. Before
		// talk has started, it posts MANAGER_DNT and resets everything, and iOpt is unused. After
		// talk has started, it clears the flag, posts MANAGER_EXIT and forwards iOpt to the UI
		// handler when iOpt is 0 or more, so -1 sends no extra UI message.
		Log.v(LOG_TAG, "finishPushToTalk");

		// Clearing the id first makes onClickOK and the busy check in processMessage see no
		// session.
		if (strFriendId != null)
			strFriendId = "";

		try {
			if (RTPConnection.receiver != null) {
				RTPConnection.receiver.stopReceive();
				RTPConnection.receiver.clearQueue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (RTPConnection.sender != null) {
				RTPConnection.sender.stopSpeak();
				RTPConnection.sender.setExitThread(true);
				RTPConnection.sender.clearQueue();
			}
			// The pause holds this object's lock, so synchronized methods such as beginListen and
			// getRAck wait until it ends.
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (!ismIsStartTalk()) {
				// 对讲尚未开始，通过myHandler直接通知界面
				myHandler.sendEmptyMessage(MANAGER_DNT);
				resetAllState();
			} else {
				// 防止多次发出MANAGER_EXIT
				this.setmIsStartTalk(false);
				// 通知对讲彻底结束
				RTPConnection.getInstance().sendMsgToMainAct(MANAGER_EXIT, null);

				if (iOpt >= 0) {
					Log.d(LOG_TAG, "finishPushToTalk-updateUi-iOpt=" + iOpt);
					if (myHandler != null)
						myHandler.sendEmptyMessage(iOpt);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the ringtone player and cancels the vibration. Both fields are then null,
	 * so a repeat call, or a call before startPlayIncomingTalkSound, does nothing.
	 */
	public synchronized void stopPlayIncomingTalkSound() {
		try {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a packet by bare id with a numeric option, which is the reason for d_con, and a sample
	 * rate. With no caller interface set, the packet is dropped without error.
	 */
	public void sendRemoteUserPacket(String strFriendId, String strCommand, Integer iOpt, Integer sampleRate) {
		if (push2TalkManagerCallerInterface != null) {
			push2TalkManagerCallerInterface.sendRemoteUserPacket(strFriendId, strCommand, iOpt, sampleRate);
		}
	}

	/**
	 * Loops the default ringtone on the RING stream and vibrates until stopPlayIncomingTalkSound.
	 * Each part has its own try, so a ringtone failure still leaves the vibration running.
	 */
	public void startPlayIncomingTalkSound() {
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mContext, notification);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			// 循环
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// 震动
			vibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			// Android reads the array as wait and vibrate times in ms. Repeat index 2 means that
			// after one full pass, only the last pair (400 ms off, 130 ms on) repeats.
			long[] pattern = { 800, 150, 400, 130 }; // 停止 开启 停止 开启
			vibrator.vibrate(pattern, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before callFriend or processMessage do anything. It sets mContext, creates the
	 * shared IceAgent and moves the role from -1 to 0. Each call replaces the call-state
	 * listener of the one before.
	 */
	public void setContext(Context context) {
		RTPConnection.getInstance().setContext(context);
		mContext = context;

		if (push2TalkManagerCallerInterface != null)
			push2TalkManagerCallerInterface.onInit();

		iceHandler = new IceAgent();
		m_iRoleType = 0;
		setPushMachine(PacketProcessMachine.WaitForQSdp);

		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (callStateListener != null)
			tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		tm.listen(callStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);

				// Phone calls are ignored unless a talk is in progress.
				if (ismIsStartTalk() == false)
					return;

				AudioManager audioManager = (AudioManager) mContext
						.getSystemService(Context.AUDIO_SERVICE);

				switch (state) {
				// Answering or placing a phone call tells the peer with PHONE_CALL_INTERRUPT and
				// ends the session. finishPushToTalk(-1) clears mIsStartTalk, so the RINGING steps
				// reached by fall-through find no talk and skip.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.d(LOG_TAG, "CALL_STATE_OFFHOOK");
					try {
						sendRemoteUserPacket(strFriendId, "d_con:",
								PHONE_CALL_INTERRUPT, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						finishPushToTalk(-1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 之后与响铃时的处理相同
				case TelephonyManager.CALL_STATE_RINGING:
					if (ismIsStartTalk()) {
						// If this device holds the floor, a ringing phone takes it back. The
						// device switches to listener, tells the UI to wait, stops speaking,
						// starts receiving and playback, releases the talk button state and sends
						// a DNT control message.
						if (RTPConnection.getInstance().getState() == VoiceState.TALKER) {
							RTPConnection.getInstance().setTalkState(
									VoiceState.LISTENER);
							RTPConnection.getInstance().pushManagerListener
									.receiveFromManager(MANAGER_WTT);

							try {
								RTPConnection.getInstance().stopSpeak();
								RTPConnection.getInstance().startReceive();
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								RTPConnection.receiver.startPlayBufferVoice();
							} catch (Exception e) {
								e.printStackTrace();
							}
							RTPConnection.getInstance().setTalkPressed(false);

							RTPConnection.getInstance().sendControlMessage(
									CMessageType.DNT);
						}

						Log.d(LOG_TAG, "CALL_STATE_RINGING volume = "
								+ callVolume);

						// The SYSTEM volume is saved in callVolume and set to 0 while the phone
						// rings; CALL_STATE_IDLE restores it. The log line above prints the value
						// from before this save.
						try {
							callVolume = audioManager
									.getStreamVolume(AudioManager.STREAM_SYSTEM);
							audioManager.setStreamVolume(
									AudioManager.STREAM_SYSTEM, 0, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// Restores the saved SYSTEM volume and turns the speakerphone back on. This runs
				// only while mIsStartTalk is still true, which is not the case after OFFHOOK has
				// ended the talk.
				case TelephonyManager.CALL_STATE_IDLE:
					Log.d(LOG_TAG, "CALL_STATE_IDLE");
					try {
						audioManager.setStreamVolume(
								AudioManager.STREAM_SYSTEM, callVolume, 0);
						if (!audioManager.isSpeakerphoneOn()) {
							audioManager.setSpeakerphoneOn(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void setPushMachine(PacketProcessMachine packetMachine) {
		this.packetMachine = packetMachine;
	}

	public boolean isXMPPAvailable() {
		return bXMPPAvailable;
	}

	/**
	 * Caller entry point. It ends with code 10 when not initialised or when XMPP is down, and
	 * posts MANAGER_EXIT_ACTIVITY when a handshake is already running. Otherwise it builds the
	 * offer on a new thread and starts the ringback at once on the calling thread.
	 */
	public void callFriend(final String strFriendId) {

		// 此时未初始化
		if (mContext == null) {
			try {
				finishPushToTalk(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 当前处于某个对讲请求/获准过程中
		else if (packetMachine != PacketProcessMachine.WaitForQSdp) {
			RTPConnection.getInstance().sendMsgToMainAct(MANAGER_EXIT_ACTIVITY, null);
		}
		// 当前登录失败
		else if (!isXMPPAvailable()) {
			try {
				finishPushToTalk(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Set before the thread starts, so packets from any other sender are answered as busy
			// from this point on.
			Push2TalkImpl.strFriendId = strFriendId;

			strFriend = strFriendId;
			Thread callFriendThread = new Thread() {
				@Override
				public void run() {
					m_iRoleType = ROLE_CALLER;
					Log.v(LOG_TAG, "Call Friend");

					try {
						setPushMachine(PacketProcessMachine.WaitForRSdp);
						Log.d(LOG_TAG, "callfriend-createAgent.");
						// Controlling agent on the shared random rtpPort. NOMINATE_FIRST_VALID
						// nominates the first pair whose check succeeds, and setListener routes
						// ICE results to updateMessage.
						localAgent = iceHandler.createAgent(rtpPort, 1);
						localAgent.setNominationStrategy(NominationStrategy.NOMINATE_FIRST_VALID);
						localAgent.setControlling(true);
						iceHandler.setListener(Push2TalkImpl.this);

						String strQuserSDP = IceSdp.encodeSdp(localAgent);
						Log.v(LOG_TAG, "call sdp:" + strQuserSDP);
						if (push2TalkManagerCallerInterface != null) {
							// The offer goes to strFriendId@xmppServiceName with this device's
							// capture rate, which the callee stores as its playSampleRate.
							push2TalkManagerCallerInterface.sendRemoteUserPacketByJid(strFriendId + "@" + xmppServiceName,
									"q_sdp:", strQuserSDP, 0, Sender.getSampleRate());
						}
					} catch (Throwable error) {
						error.printStackTrace();
						Log.v(LOG_TAG, "queryRemoteUserSDP() error.");
					}
					// The timer starts even if building or sending the offer threw, so a failed
					// offer still times out and resets after 60 s.
					setTimeOut(ACCT_TIMER);
				}
			};

			// 等待对方响应，播放回铃音
			callFriendThread.start();

			startRingBack();
		}
	}

	/**
	 * Schedules a single AcceptTimerTask 60000 ms later on a new Timer. Codes other than
	 * ACCT_TIMER are ignored.
	 */
	public synchronized void setTimeOut(int iOpt) {
		if (iOpt == ACCT_TIMER) {
			acceptTimer = new Timer();
			acceptTimer.schedule(new AcceptTimerTask(),
					m_iAcceptTimeout);
		}
	}

	private void startRingBack() {
		// No duration is given, so the tone plays until stopRingBack.
		tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK); // 回铃音
	}

	/**
	 * Tells the caller interface first, even when the request is then refused. Nothing happens
	 * while a handshake is running or while this device is the callee. If XMPP is down, it ends
	 * with code 10 only when no role is set. Otherwise it marks the talk started and hands over to
	 * RTPConnection.
	 */
	public void startPushToTalk(int roleType, String sendUserJid) {
		if (push2TalkManagerCallerInterface != null) {
			push2TalkManagerCallerInterface.onStartPushToTalk();
		}
		// 当前不是WaitForQSdp 状态或已经是Listener 被叫，不能再接进去
		if (packetMachine != PacketProcessMachine.WaitForQSdp
				|| m_iRoleType == ROLE_LISTENER) {
		}
		// 当前登录失败
		else if (!isXMPPAvailable()) {
			try {
				if (m_iRoleType <= 0)
					finishPushToTalk(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (roleType == ROLE_CALLER)
				m_iRoleType = ROLE_CALLER;
			this.setmIsStartTalk(true);
			RTPConnection.getInstance().startPushToTalk(roleType, sendUserJid);
		}
	}

	/**
	 * Does nothing when no tone is playing, because tg is set to null after release.
	 */
	public void stopRingBack() {
		if (tg != null) {
			tg.stopTone();
			tg.release();
			tg = null;
		}
	}

	public void setmIsStartTalk(boolean mIsStartTalk) {
		Push2TalkImpl.mIsStartTalk = mIsStartTalk;
	}

	public synchronized boolean ismIsStartTalk() {
		return mIsStartTalk;
	}

	// Ice Listener - Main
	@Override
	public void updateMessage(int state) {
		// IceAgent calls this with 1 on completion and 2 on failure; other values are ignored. On
		// completion the checked RTP pair is stored, then the callee records ICE success in
		// beginListen, while the caller sends q_con and takes one step of getRCon.
		try {
			// 1: ICE完成
			if (state == 1) {
				IceCheckPair cp = new IceCheckPair();
				cp.setFirst(CandidatePair.fromPair(iceHandler.getRtpPair()));
				//在nego完成后设立了句柄
				connectivity = cp;
				// RTP binds the port ICE checked, once releaseAgents frees it.
				RtpManager.getInstance().setLocalPort(cp.getFirst().getLocal().getPort());

				if (m_iRoleType == ROLE_LISTENER) {
					Log.v(LOG_TAG, "Listener Ice Complete.");
					// Set and checked under beginListen's lock, so only the later of ICE and q_con connects.
					synchronized (this) {
						bIceSucceed = true;
						beginListen();
					}
				} else if (m_iRoleType == ROLE_CALLER) {
					Log.i(LOG_TAG, "Talker Ice Complete.");
					if (push2TalkManagerCallerInterface != null) {
						push2TalkManagerCallerInterface.sendRemoteUserPacketByJid(strFriendJabberId, "q_con:", "", 0, 0);
					}
					// The other step of getRCon is the peer's r_con in processMessage, so
					// TALK_CONNECTED follows once both ICE and r_con have happened.
					getRCon();
				}
			}
			// 2: ICE失败或终止
			else if (state == 2) {
				Log.v(LOG_TAG, "Listener Ice FAILED_OR_TERMINATED.");

				// Candidates are cleared and agents freed before finishing, so the next session
				// builds fresh agents. A callee that has not started talking ends with -1 (no
				// extra UI message); any other case ends with 13.
				iceHandler.clearCandidates();
				releaseAgents();

				if (m_iRoleType == ROLE_LISTENER && !ismIsStartTalk()) {
					finishPushToTalk(-1);
				} else
					finishPushToTalk(13);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callee-side flags: bIceSucceed and bGotQCon are the two conditions for beginListen to
	 * connect, and rconSent limits r_con to one send.
	 */
	private boolean bIceSucceed = false;
	private boolean bGotQCon = false;
	/**
	 * Pair from the last ICE completion, passed along with LISTEN_CONNECTED, TALK_CONNECTED and
	 * TALK_STARTED. resetAllState sets it to null.
	 */
	private static IceCheckPair connectivity;
	private boolean rconSent = false;

	/**
	 * @categoryRole:Listener -- BeginPlay
	 */
	public synchronized void beginListen() {
		// ICE成功后只发送一次R_CON
		if (bIceSucceed && !rconSent) {
			rconSent = true;
			try {
				// This r_con is the peer's step of the caller's getRCon latch; it does not wait
				// for q_con.
				sendRemoteUserPacket(strFriendId, "r_con:", 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// ICE成功且已收到Q_CON
		if (bIceSucceed && bGotQCon) {
			try {
				iceHandler.clearCandidates();
				releaseAgents();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The pair travels with LISTEN_CONNECTED. listenerPlay then starts playback only if
			// the user has already accepted in onClickOK.
			try {
				RTPConnection.getInstance().sendMsgToMainAct(LISTEN_CONNECTED,
						connectivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			listenerPlay();
		}
	}

	/**
	 * Caller latch. The first call, from ICE completion or the peer's r_con, only sets bSendCon.
	 * The second frees the agents, posts TALK_CONNECTED with the pair and takes the first step of
	 * getRAck.
	 */
	public synchronized void getRCon() {
		// ICE完成并收到对方的R_CON后才继续
		if (bSendCon == false) {
			bSendCon = true;
		} else {
			try {
				iceHandler.clearCandidates();
				releaseAgents();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				RTPConnection.getInstance().sendMsgToMainAct(TALK_CONNECTED,
						connectivity);
				Log.v(LOG_TAG, "get RAck FreeLocalAgent.......");
				getRAck();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Its two steps are the connection from getRCon and the peer's r_ack. When both have happened,
	 * it beeps, stops the timeout and the ringback, and posts TALK_STARTED.
	 */
	public synchronized void getRAck() {
		// 连接建立并收到对方的R_ACK后才开始对讲
		if (bSendAck == false) {
			bSendAck = true;
		} else {
			playBeep();
			cancelTimeOut(ACCT_TIMER);
			stopRingBack();

			try {
				RTPConnection.getInstance().sendMsgToMainAct(TALK_STARTED,
						connectivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles one packet from the jid in from. The packet is ignored before setContext (role -1),
	 * without a caller interface, or when the decoded stream type is not 1. Duplicates and packets
	 * in the wrong state are dropped silently.
	 */
	public void processMessage(String from, String message) {
		// 未初始化时不响应消息
		if (m_iRoleType == -1 || push2TalkManagerCallerInterface == null)
			return;

		Log.v(LOG_TAG, "Get Message from:"+from+"::"+message);
		final Push2TalkMessage push2TalkMessage = push2TalkManagerCallerInterface.jsonToPush2TalkMessage(message);
		if (!push2TalkMessage.getStreamtype().equals(1)) {
			return;
		}

		// 不在对讲过程中，并且、发送方是其他的jidFriend
		if ((!strFriendId.equals("") && (!strFriendId.equals(from.substring(0, from
				.indexOf("@")))))) {
			// from must contain '@'; the part before it is compared with strFriendId. Any other
			// sender gets a d_con with PEER_BUSY while a session is open.
			Log.v(LOG_TAG, "I'm Busy with " + strFriendJabberId);
			Log.v(LOG_TAG, "I'm Busy to" + from);
			try {
				if (push2TalkManagerCallerInterface != null) {
					push2TalkManagerCallerInterface.sendRemoteUserPacketByJid(from, "d_con:", "", PEER_BUSY, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 收到对方（Player）的Q_SDP
		else if (push2TalkMessage.getRequest().equals("q_sdp:")) {
			Log.v(LOG_TAG, "Get Q_SDP");
			// A q_sdp is refused if one was already taken, a handshake is running, or this side is
			// calling. When both sides call at once, neither answers the other's offer.
			if (m_iQSDP > 0 || packetMachine != PacketProcessMachine.WaitForQSdp
					|| m_iRoleType == ROLE_CALLER) {// 限制一下，即多次接收对方的QSDP, 并防止我方同时作为player向对方发出q_sdp，主要考虑双方对讲被触发的情况
				Log.v(LOG_TAG, "Call at the same time.");
			} else {
				m_iRoleType = ROLE_LISTENER;
				setPushMachine(PacketProcessMachine.WaitForQCon);
				setTimeOut(ACCT_TIMER);
				m_iQSDP++;
				String QuserSDP = push2TalkMessage.getConnectivity();
				Log.v("ProcessMessage-QSDP-RSDP", QuserSDP);
				try {
					// Example: a q_sdp with samplerate 0 gives playSampleRate 8000, and 16000 is
					// kept as it is.
					playSampleRate = push2TalkMessage.getSamplerate();
					if (playSampleRate <= 0) {
						playSampleRate = 8000;
					}
					Log.v(LOG_TAG, "playSampleRate = " + playSampleRate);
					Log.v(LOG_TAG, "recordSampleRate = " + Sender.getSampleRate());
					if (push2TalkManagerCallerInterface != null) {
						push2TalkManagerCallerInterface.opusDecodeInit(playSampleRate, 1);
						push2TalkManagerCallerInterface.opusSetEncodeBitrate(32000);
					}

					strFriendJabberId = from;
					// Takes everything before '@': "user@host" gives "user".
					strFriendId = strFriendJabberId.substring(0,
							strFriendJabberId.indexOf("@"));
					strFriend = strFriendId;

					// IceAgent.resetCompleted runs before each startCheck, in this branch and in
					// the r_sdp branch.
					IceAgent.resetCompleted();
					Log.v(LOG_TAG, "Create a peerAgent-0");

					Log.d(LOG_TAG, "processMessage-createAgent.");
					Agent tempAgent = iceHandler.createAgent(rtpPort, 1);
					tempAgent.setControlling(false);
					Log.v(LOG_TAG, "createSDPDescription");
					String sdp = IceSdp.encodeSdp(tempAgent);
					Log.v(LOG_TAG, "QSDP:" + sdp);
					if (push2TalkManagerCallerInterface != null) {
						// The answer is sent before this side starts checking, using the callee's
						// own capture rate.
						push2TalkManagerCallerInterface.sendRemoteUserPacketByJid(strFriendJabberId,"r_sdp:",sdp, 0, Sender.getSampleRate());
					}

					peerAgent = tempAgent;
					peerAgent.setNominationStrategy(NominationStrategy.NOMINATE_FIRST_VALID);

					iceHandler.setListener(Push2TalkImpl.this);

					Log.v(LOG_TAG, "Send RSDP");
					// Posts empty message 0 to the UI handler once the answer has been sent.
					myHandler.sendEmptyMessage(0);

					// Checks run against the caller's SDP, and the result comes back through
					// updateMessage.
					iceHandler.startCheck(peerAgent, QuserSDP);

				} catch (Throwable error) {
					error.printStackTrace();
				}
			}
		}
		// 收到对方（Listener）的RSDP
		else if (push2TalkMessage.getRequest().equals("r_sdp:")) {
			Log.v(LOG_TAG, "Get R_SDP");
			// An r_sdp counts only once, and only while the caller is waiting for it.
			if (m_iRSDP > 0
					|| packetMachine != PacketProcessMachine.WaitForRSdp) {
				// 限制一下，即多次接收对方的RSDP
			} else {
				m_iRSDP++;
				// WaitForConOrAcc lets r_con and r_ack arrive in either order.
				setPushMachine(PacketProcessMachine.WaitForConOrAcc);
				String RuserSDP = push2TalkMessage.getConnectivity();

				try {
					playSampleRate = push2TalkMessage.getSamplerate();
					if (playSampleRate <= 0) {
						playSampleRate = 8000;
					}
					Log.v(LOG_TAG, "playSampleRate = " + playSampleRate);
					Log.v(LOG_TAG, "recordSampleRate = " + Sender.getSampleRate());
					if (push2TalkManagerCallerInterface != null) {
						push2TalkManagerCallerInterface.opusDecodeInit(playSampleRate, 1);
						// Only the caller initialises the encoder here, at its own capture rate.
						push2TalkManagerCallerInterface.opusEncodeInit(Sender.getSampleRate(), 1);
						push2TalkManagerCallerInterface.opusSetEncodeBitrate(32000);
					}
					strFriendJabberId =from;
					strFriendId = strFriendJabberId.substring(0,
							strFriendJabberId.indexOf("@"));
					IceAgent.resetCompleted();
					Log.v(LOG_TAG, "RSDP Create a localAgent");
					Log.v(LOG_TAG, "RSDP" + RuserSDP);
					// localAgent is the controlling agent built in callFriend; its checks run
					// against the callee's SDP.
					iceHandler.startCheck(localAgent, RuserSDP);
					Log.v(LOG_TAG, "RSDP negoiateConnectivity");
				} catch (Throwable error) {
					error.printStackTrace();
				}
			}
		}
		// 收到对方的R_CON
		else if (push2TalkMessage.getRequest().equals("r_con:")) {
			Log.v(LOG_TAG, "Get R_CON");
			if (m_iRCON > 0
					|| (packetMachine != PacketProcessMachine.WaitForConnect && packetMachine != PacketProcessMachine.WaitForConOrAcc)) {
				// 限制一下，即多次接收对方的R_CON
			} else {
				// Example: r_con then r_ack gives WaitForAccept, then WaitForConnect. r_ack then
				// r_con gives WaitForConnect, then WaitForAccept. Each packet still passes the
				// other's state check.
				m_iRCON++;
				getRCon();
				setPushMachine(PacketProcessMachine.WaitForAccept);
			}
		}
		// 确定自己收到确认的R_ACK
		else if (push2TalkMessage.getRequest().equals("r_ack:")) {
			Log.v(LOG_TAG, "Get R_ACK");
			if (m_iRACK > 0
					|| (packetMachine != PacketProcessMachine.WaitForAccept && packetMachine != PacketProcessMachine.WaitForConOrAcc)) {
			} else {
				// r_ack is one step of getRAck; the other comes from getRCon once connected.
				m_iRACK++;
				getRAck();
				setPushMachine(PacketProcessMachine.WaitForConnect);
			}
		}
		// 确定自己收到确认的Q_CON
		else if (push2TalkMessage.getRequest().equals("q_con:")) {
			Log.v(LOG_TAG, "Get Q_CON");
			if (m_iQCON > 0
					|| (packetMachine != PacketProcessMachine.WaitForQCon)) {
			} else {
				// bGotQCon is set before beginListen, under its lock, so the session can complete at
				// once if ICE already succeeded, and only once.
				m_iQCON++;
				synchronized (this) {
					bGotQCon = true;
					beginListen();
				}
				// Finish blocks further q_con handling; the callee stays in it until
				// resetAllState.
				setPushMachine(PacketProcessMachine.Finish);
			}
		}
		// 收到对方想要结束对讲的信息
		else if (push2TalkMessage.getRequest().equals("d_con:")) {
			Log.v(LOG_TAG, "Get D_CON");
			// Only the first d_con per session is acted on. The reason chooses the code:
			// PHONE_CALL_INTERRUPT gives 12, PEER_BUSY 5, PEER_REJECT 9 and PEER_SHUT_DOWN 4. Any
			// other reason is counted but ends nothing.
			if (m_iDCON > 0) {
			} else {
				m_iDCON++;
				Integer content = push2TalkMessage.getContent();
				if (content.equals(PHONE_CALL_INTERRUPT)) {// 对方来电了
					try {
						Log.v(LOG_TAG, "finishPushToTalk(DISCON_PHONE_CALL)");
						finishPushToTalk(12);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (content.equals(PEER_BUSY)) {// 对方忙
					try {
						Log.v(LOG_TAG, "PEER_BUSY-finishPushToTalk(TOAST_PEER_BUSY)");
						finishPushToTalk(5);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (content.equals(PEER_REJECT)) {// 对方拒绝了或取消呼叫
					try {
						Log.v(LOG_TAG, "PEER_REJECT-finishPushToTalk(TOAST_PEER_BUSY)");
						finishPushToTalk(9);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (content.equals(PEER_SHUT_DOWN)) {// 对方关闭对讲
					try {
						Log.v(LOG_TAG, "finishPushToTalk(TOAST_PEER_DISCON)");
						finishPushToTalk(4);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 播放回铃音
	private ToneGenerator tg = null;

	/**
	 * Kept so stopPlayIncomingTalkSound can cancel the pattern.
	 */
	private Vibrator vibrator;

	/**
	 * Kept so setContext can unregister it before registering a new one.
	 */
	private PhoneStateListener callStateListener = null;

	/**
	 * The caller's controlling agent; peerAgent below is the callee's. Both are static and are
	 * freed only by releaseAgents.
	 */
	private static Agent localAgent = null;

	private static Agent peerAgent = null;

	static Timer acceptTimer = null;

	/**
	 * Created in setContext; callFriend and q_sdp handling need it.
	 */
	private static IceAgent iceHandler = null;

	// Called when peer accepted -- this
	public static void playBeep() {
		// Uses its own generator, not tg, so the ringback is not touched. Posting the release to
		// the main looper frees it there, whichever thread called playBeep.
		ToneGenerator tg1 = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		// Plays for 1100 ms at full ToneGenerator volume, then the generator is released.
		tg1.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, 1100);
		new Handler(Looper.getMainLooper()).postDelayed(tg1::release, 1100);
	}

	public void connect() {
		// Only records that XMPP is available; no connection is made here.
		bXMPPAvailable = true;
		Log.v(LOG_TAG, "Xmpp Conneced");
	}

	public void disconnect() {
		Log.v(LOG_TAG, "Xmpp Disconneced");
		bXMPPAvailable = false;
	}

	/**
	 * Runs on the Timer's thread 60 s after setTimeOut unless cancelled. A caller gets
	 * MANAGER_EXIT and UI message 8, a callee releases RTP, and in both cases resetAllState
	 * returns to idle.
	 */
	class AcceptTimerTask extends TimerTask {

		@Override
		public void run() {
			// Cancelling its own Timer lets this run finish, then ends the Timer thread.
			if (acceptTimer != null) {
				acceptTimer.cancel();
				acceptTimer = null;
			}

			Log.v(LOG_TAG, "AcceptTimerTask");
			if (m_iRoleType == ROLE_CALLER) {
				RTPConnection.getInstance().sendMsgToMainAct(MANAGER_EXIT, null);
				myHandler.sendEmptyMessage(8);
			} else if (m_iRoleType == ROLE_LISTENER) {
				RTPConnection.getInstance().releaseAll();
			}
			resetAllState();
		}
	}

	public String getFriendId() {
		return strFriendId;
	}

	public void setStrFriend(String strFriend) {
		this.strFriend = strFriend;
	}

	public String getStrFriend() {
		return strFriend;
	}

	/**
	 * The codec methods pass through to the caller interface and return 0 when none is set.
	 */
	@Override
	public int opusDecode(byte[] data, short[] out, int dataLen, int decodeBufferSize, int samplePerFrame) {
		if (push2TalkManagerCallerInterface != null) {
		    return push2TalkManagerCallerInterface.opusDecode(data, out, dataLen, decodeBufferSize, samplePerFrame);
		}
		return 0;
	}

	@Override
	public int opusEncode(short[] pcmFrame, byte[] encodedFrame, int frameSize, int maxFrameSize) {
        if (push2TalkManagerCallerInterface != null) {
            return push2TalkManagerCallerInterface.opusEncode(pcmFrame, encodedFrame, frameSize, maxFrameSize);
        }
		return 0;
	}

	@Override
	public int opusEncodeInit(int sampleRate, int channels) {
        if (push2TalkManagerCallerInterface != null) {
            return push2TalkManagerCallerInterface.opusEncodeInit(sampleRate, channels);
        }
		return 0;
	}

	public void setStunServer(String stunServerIp, String stunServerPort) {
		this.stunServerIp = stunServerIp;
		this.stunServerPort = stunServerPort;
	}

	@Override
	public String getStunServerIp() {
		return stunServerIp;
	}

	@Override
	public String getStunServerPort() {
		return stunServerPort;
	}

	public void setActPushToTalkClass(Class<? extends Activity> push2TalkClass) {
		this.push2TalkClass = push2TalkClass;
	}

	@Override
	public Class<? extends Activity> getPush2TalkClass() {
		return push2TalkClass;
	}

	/**
	 * Gives callers the RTPConnection singleton that this class drives.
	 */
	public RTPConnectionInterface getRTPConnection() {
		return RTPConnection.getInstance();
	}
}
