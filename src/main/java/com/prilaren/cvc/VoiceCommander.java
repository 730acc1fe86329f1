/*
 * Runs a spoken command dialogue as an Android service. The worker thread started in onCreate
 * prepares a Looper, builds the playback, recognizer and vocabulary helpers, and posts
 * initialization. After that, enterState records mState and onPreState starts the prompt or
 * recognition for that state. When a prompt or a recognition finishes, the ServiceHandler gets
 * MSG_PLAY_END or MSG_RECOGNIZE_END and calls onPostState, which picks the next state. Recognition
 * results live in mResults and are read by index in later states, while the dialing fields carry
 * the chosen number into DIAL. Bound clients, a permission-guarded broadcast receiver and a
 * content observer that rebuilds the recognizer command lists all feed events into the same state
 * machine.
 */
package com.prilaren.cvc;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.prilaren.cvc.enums.VCMessage;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCAction.ExtraName;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.daemon.Daemon;
import com.prilaren.engine.Digit;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Log;
import com.prilaren.utility.Share;
import com.prilaren.utility.ToolKit;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceCommander extends Service implements Runnable {
	/**
	 * Set by the look-for and confirm post steps once their prompt has finished. The waiting-user
	 * thread polls it before acting on the first candidate, and waitingUserFunction resets it to
	 * false for each new wait.
	 */
	private boolean mIsAudioPlayEnd = false;
	/**
	 * Stop request for the waiting-user thread, which checks it after every sleep. stopAllThread
	 * sets it, and waitingUserFunction sets it before joining an old thread and clears it before
	 * starting a new one.
	 */
	private boolean mIsWaitingUserStop = false;
	/**
	 * Lets findContact post only one FindContactRunnable per listening turn, even when the waiting
	 * thread, the look-for post step and a UI selection all trigger it. onPreMainASR clears it at
	 * the start of each turn.
	 */
	private boolean mIsActionIntoOnce = false;
	/**
	 * Static so that isRunning can report it without an instance; true from the start of onCreate
	 * until the end of onDestroy.
	 */
	private static boolean mbRun = false;
	private int mState = VCState.VC_STATE_START;
	/**
	 * Set in onDestroy and cleared in onCreate. The database wait loops, the initialization steps
	 * and the command-loading thread check it so they can exit early while the service shuts down.
	 */
	private volatile boolean mbStop = false;
	/**
	 * Result of initializeEngine. mGreeting sends error 102 instead of playing a prompt while this
	 * is false.
	 */
	private boolean mEngineOK = true;
	/**
	 * Volatile because the binder, the broadcast receiver and onStart write it while the looper
	 * thread reads it. While it is false, onPreState abandons every state except STAND_BY.
	 */
	private volatile boolean mActivityOn = false;
	private static final int MAX_RETRY_GREETING = 3;
	/**
	 * Native lexicon handle from Lexicon.Create, where zero means none. Every recognizer the
	 * vocabulary creates is built against it.
	 */
	private int mLexHandle = 0;
	/**
	 * The 8k handle is always created when the lexicon exists. The 16k one is created only when
	 * Utility.isSupport16KSampleRate() holds, and onPreMainASR picks between them with
	 * Utility.getCurrUse16kFlag().
	 */
	private int mMainRecognizer_8k = 0;
	private int mMainRecognizer_16k = 0;
	
	/**
	 * Per-state recognizer handles, where zero means not allocated. Each state destroys and
	 * rebuilds its handle on entry, and releaseEngine frees whatever remains.
	 */
	private int mConfirmRecognizer = 0;
	private int mDigitRecognizer = 0;
	private int mDigitConfirmRecognizer = 0;
	private int mPlaceRecognizer = 0;
	private int mNBestRecognizer = 0;
	/**
	 * Created on the worker thread after Looper.prepare, so every runnable and message posted to
	 * it runs on that thread.
	 */
	private ServiceHandler mHandler = null;
	private PlayStreamAudio mPlayback = null;
	public Recognizer mRecognizer = null;
	private RecogResult mResults = null;
	private VCStaticIni mStaticProfile = null;
	private Vocabulary mVocab = null;
	private CallHistory.HistoryInfo mHistoryInfo = null;
	private Looper mLooper = null;
	private PrilarenDBObserver mPrilarenDBObserver = null;
	private ActivityReceiver mActivityReceiver = null;
	private Thread mThread = null;
	private Thread mAddCommandThread = null;
	private Thread mWaitingUserThread;
	private HopperAgent mHopperAgent = null;
	/**
	 * File time of the database when the command lists were last rebuilt. mGreeting rebuilds them
	 * when DatabaseMgr reports a newer time.
	 */
	private long mDBtime = 0;
	private boolean mExpiredDateFlag = false;
	/**
	 * Gates for selections made in the UI. A state that offers choices sets them true, and the
	 * receiver clears them after it acts on one selection, so any later selection is ignored until
	 * they are set again.
	 */
	private boolean m_bActSelEnabled = false;
	private boolean m_bLocSelEnabled = false;
	/**
	 * Set after each recognize-end message. The EXECUTE_AP post step launches the application only
	 * while this is true and clears it in either case, so a second post step does not launch
	 * again.
	 */
	private boolean m_bExecAp = false;
	/**
	 * Tries left before the dialogue gives up. The main and digit recognition steps decrement it
	 * on failure and enter CLOSE when it reaches zero; success and STAND_BY reset it to 3.
	 */
	private int m_iRetry = 3;
	/**
	 * Pre-command and post-command IDs of the last grammar command, where MAX_VALUE means none.
	 * setHopperMsg4Nbest builds its message from them.
	 */
	private int m_iLastCmd[] = {Integer.MAX_VALUE, Integer.MAX_VALUE};
	/**
	 * Static, so the expiry dialog is sent at most once per process: mGreeting shows it while the
	 * device flag is false and m_bExpDate is still false, then sets m_bExpDate.
	 */
	private static boolean mDeviceLegalFlag = false;
	private static boolean m_bExpDate = false;
	
	/**
	 * Non-null while the observer's debounce timer is running. The command-loading thread waits
	 * until it is back to null before rebuilding.
	 */
	private Timer mPrilarenDBUpdateTimer = null;
	/**
	 * True from the first database change until the command-loading thread finishes, and
	 * waitDatabase blocks while it is set.
	 */
	private volatile boolean mPrilarenDBUpdating = false;
	
	/**
	 * Reads the static flag, so it answers without binding to the service.
	 */
	public static boolean isRunning() {
		return mbRun;
	}
	
	/**
	 * Stub methods run on the calling binder thread, not on the service looper, so start and the
	 * selection calls drive the state machine directly from that thread.
	 */
	private final IVoiceCommanderService.Stub mBinder = new IVoiceCommanderService.Stub() {
		
		@Override
		public void destroy() {
			VoiceCommander.this.stopSelf();
		}

		@Override
		public void findContact(int index) {
			// The index goes straight into mResults; this method does not check its range.
			VCContact contact = mResults.getContact(index);
			VoiceCommander.this.findContact(contact, mResults.isByVoiceTag(index));
		}

		@Override
		public boolean getActivityState() {
			return VoiceCommander.this.isActivityOn();
		}
		
		@Override
		public void selectContact(int index) {
			VoiceCommander.this.useContact(index);
		}
		
		@Override
		public void selectPhoneNumber(int index) {
			VoiceCommander.this.usePhoneNumber(index);
		}
		
		@Override
		public void setActivityState(boolean isVisible) {
			mActivityOn = isVisible;
		}
		
		@Override
		public void start(boolean isActivityVisible) {
			VoiceCommander.this.stop();
			mActivityOn = isActivityVisible;
			enterState(VCState.VC_STATE_GREETING);
		}

		@Override
		public void stop(boolean notifyActivity) {
			VoiceCommander.this.stop();
			if (notifyActivity)
				changeUIState(VCState.VC_STATE_STAND_BY);
		}
	};
	
	/**
	 * Stores the target in the dialing fields and enters DIAL. onPreDial announces the phone type,
	 * and when that prompt ends onPostDial places the call, looking the number up by phoneID.
	 */
	public void dial(int phoneID, int phoneType, String phoneText) {
		Log.d("Id: %d, Type: %d, Txt: %s", phoneID,phoneType,phoneText);
		mDialingPhoneID = phoneID;
		mDialingPhoneType = phoneType;
		mDialingPhoneString = phoneText;
		mDialingIsUseID = true;
		enterState(VCState.VC_STATE_DIAL);
	}

	/**
	 * An ID and type of -1 mark a raw number. onPreDial then plays the generic dialing prompt, and
	 * dialing builds a tel: URI from the string.
	 */
	public void dial(String phoneNumber) {
		Log.d("Id: -1, Type: -1, Txt: %s", phoneNumber);
		mDialingPhoneID = -1;
		mDialingPhoneType = -1;
		mDialingPhoneString = phoneNumber;
		mDialingIsUseID = false;
		enterState(VCState.VC_STATE_DIAL);		
	}

	/**
	 * Stops any current audio on every call, but posts the contact lookup only for the first call
	 * since MAIN_ASR was last entered.
	 */
	public void findContact(VCContact contact, boolean bTag) {
		stop();
		if (!mIsActionIntoOnce) {
	        mIsActionIntoOnce = true;
			mHandler.post(new FindContactRunnable(contact, bTag));
		}
	}
	
	public boolean isActivityOn() {
		return mActivityOn;
	}
	
	/**
	 * iObj is the state the recognizer was started for. On OK it goes to onPostState(int) so
	 * mState can be realigned. A timeout in MAIN_ASR closes the dialogue and a timeout anywhere
	 * else says goodbye. A failure to open the wave file only reports an error and leaves the
	 * state unchanged.
	 */
	public void getResult(int iSta, int iObj, Object oExt) {
		switch (iSta) {
		case VCMessage.MSG_RECOGNIZE_OK:
			onPostState(iObj);
			break;
		case VCMessage.MSG_RECOGNIZE_OPEN_WAVE_FAIL:
			sendIntentShowError(VCMessage.MSG_RECOGNIZE_OPEN_WAVE_FAIL);
			break;
		case VCMessage.MSG_RECOGNIZE_TIMEOUT:
			if (iObj != VCState.VC_STATE_MAIN_ASR) {
				enterState(VCState.VC_STATE_GOODBYE);
			} else {
				enterState(VCState.VC_STATE_CLOSE);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public IBinder onBind(Intent i) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i("VoiceCommander Service onCreate()");
		mbRun = true;
		mbStop = false;
		synchronized (VCUtil.class) {
			VCUtil.setLibResDir(Utility.CVC_LIB_DIRECTORY, Utility.CVC_DATA_DIRECTORY);
		}
		Share.initCustBeep(this, Share.BEEP_CUST_BEEP, R.raw.idw_train_beep, 70);
		Share.initCustBeep(this, Share.BEEP_CUST_EXIT, R.raw.idw_exit_beep, 250);
		mThread = new Thread(null, this, "VoiceCommanderService");
		mThread.start();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i("VoiceCommander Service onDestroy()");
		mbStop = true;
		this.stop();
		// run() publishes mLooper on the worker thread, so polling every 100 ms covers an
		// onDestroy that arrives before the worker has reached Looper.prepare.
		while (mLooper == null) {
			synchronized (this) {
				try {
					wait(100);
				} catch (InterruptedException e) {
				}
			}
		}
		mLooper.quit();

		// The loading thread checks mbStop between commands, so this wait ends after its current
		// native call returns.
		while (mAddCommandThread != null && mAddCommandThread.isAlive()) {
			synchronized (this) {
				try {
					wait(100);
				} catch (InterruptedException e) {
				}
			}
		}
		mAddCommandThread = null;
		while (mThread != null && mThread.isAlive()) {
	    	synchronized (this) {
	          try {
	        	  wait(100);
	          } catch (InterruptedException e) {
	          }
	        }		
		}
		mThread = null;
		changeUIState(VCState.VC_STATE_EXIT);
		if (mHopperAgent != null) {
			mHopperAgent.unbindService();
		}
		unregisterActivityReceiver();
		unregisterPrilarenDBObserver();
		releaseEngine();
		Log.release();
		mPlayback.release();
		mbRun = false;
		super.onDestroy();
	}
	
	/**
	 * Called from the handler after a prompt finishes successfully. It clears the played items and
	 * runs the post step of whatever state is current.
	 */
	public void onPlayEnd() {
		Log.d("onPlayEnd(): execute state function, next state = %d", mState);
		mPlayback.clearItems();
		onPostState();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Android restarts the service it ended with no intent
		mActivityOn = intent == null ? VoiceCommanderActivity.isAlive()
		                             : intent.getBooleanExtra(ExtraName.EXTRA_NAME_ACTIVITY_STATE,
		                                                      VoiceCommanderActivity.isAlive());
        Log.d("onStart() : mActivityOn = %s", mActivityOn);
		super.onStart(intent, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("onUnbind()");
		// Returning true asks the framework to call onRebind for later clients instead of onBind.
		return true;
	}

	@Override
	public void run() {
		Log.i("run()");
		Utility.InitLangSetting(this);
		mStaticProfile = new VCStaticIni(this);
		mResults = new RecogResult();
		mVocab = new Vocabulary(this);
		// The 16k support flag reaches the native engine before initializeEngine creates any
		// recognizer.
		VCUtil.setRec16kSupported(Utility.isSupport16KSampleRate());
		Looper.prepare();
		mLooper = Looper.myLooper();
		mHandler = new ServiceHandler();
		changeUIState(VCState.VC_STATE_INIT);
		mPlayback = new PlayStreamAudio(this, mHandler);
		mPlayback.init();
		Utility.setPlayStreamAudio(mPlayback);
		mRecognizer = new Recognizer(this, mHandler);
		mHopperAgent = new HopperAgent(this);
		registerActivityReceiver();
		mHopperAgent.bindService();
		startDaemon();
		registerPrilarenDBObserver();
		mHandler.post(mInitialization);
		Looper.loop();
	}
	
	public void start() {
		enterState(VCState.VC_STATE_GREETING);
	}
	
	/**
	 * Halts playback, recognition and the waiting thread only; mState keeps its value until
	 * something enters a new state.
	 */
	public void stop() {
		stopAllThread();
	}
	
	/**
	 * After mResults.useContact the chosen contact is read back at index 0. With exactly one
	 * number it dials at once with the contact's requested type; with none or several it replays
	 * the call confirmation for that contact.
	 */
	public void useContact(int index) {
		stop();
		mResults.useContact(index);
		VCContact contact = mResults.getContact(0);
		if (contact.getPhoneCount() == 1) {
			VCPhoneNumber phone = contact.getPhone(0);
			dial(phone.getID(),contact.getRequestPhoneType(), phone.getNumber());
		} else  {
			enterState(VCState.VC_STATE_CONFIRM_CALL_SPEECH);
		}
	}

	/**
	 * Posted rather than run directly, so the selection and the dial happen on the looper thread
	 * after stop has returned.
	 */
	public void usePhoneNumber(int index) {
		stop();
		mHandler.post(new UsePhoneNumberRunnable(index));
	}

	public void usePhoneId(int phone_id) {
		stop();
		mHandler.post(new UsePhoneIdRunnable(phone_id));
	}
	
	/**
	 * Index 0 skips usePackage. The EXECUTE_AP steps read package 0 of mResults.
	 */
	public void useOpenApplication(int index) {
		stop();
		if (index != 0) {
			mResults.usePackage(index);
		}
		enterState(VCState.VC_STATE_EXECUTE_AP);
	}
	
	public void usePlayPackage(int index) {
		stop();
		if (index != 0) {
			mResults.usePackage(index);
		}
		enterState(VCState.VC_STATE_PLAY);
	}
	
	/**
	 * Starts the loading thread only when none is alive and the service is not stopping. Triggers
	 * from the greeting, the receiver and the database timer therefore collapse into one rebuild.
	 */
	private void addAllCommand() {
		if ((mAddCommandThread == null || !mAddCommandThread.isAlive())
				&& !mbStop) {
	        mAddCommandThread = new Thread(mAddAllCommandRunnable);
	    	mAddCommandThread.start();
	    }
	}
	
	private void changeUIState(int state) {
		changeUIState(state, new Bundle());
	}

	/**
	 * Only broadcasts to the UI; mState is not touched. The extras carry the state under
	 * EXTRA_NAME_STATE together with the caller's own values.
	 */
	private void changeUIState(int state, Bundle extras) {
		Log.d("changeUIState() to %d", state);
		Intent i = new Intent(VCAction.ACTION_CHANGE_STATE);
		extras.putInt(ExtraName.EXTRA_NAME_STATE, state);
		i.putExtras(extras);
		sendBroadcast(i);
	}
	
	private boolean checkCommandWaves() {
		return true;
	}	
	
	private boolean checkEngine() {
		return true;
	}
	
	/**
	 * True for the ordinals FIRST to FIFTH. Callers skip the generic single-command message for
	 * these because ordinal picks build their own message with setHopperMsg4Nbest.
	 */
	private static boolean isNbestCmd(int iCmd) {
		boolean returnVal = false;
		switch (iCmd) {
		case SingleCommandID.CMD_FIRST:
		case SingleCommandID.CMD_SECOND:
		case SingleCommandID.CMD_THIRD:
		case SingleCommandID.CMD_FOURTH:
		case SingleCommandID.CMD_FIFTH:
			returnVal = true;
			break;
		default:
			break;
		}
		return returnVal;
	}
	
	/**
	 * Needs an earlier grammar command. It builds "#", the pre-command message, "\t&1" and, when a
	 * post command exists, a tab and its message, then sends the chosen name as the second
	 * argument. For example, m_iLastCmd {1, MAX_VALUE} gives "#" + the message for pre-command 1 +
	 * "\t&1".
	 */
	private void setHopperMsg4Nbest(String szCen) {
		if (m_iLastCmd[0] == Integer.MAX_VALUE || szCen == null) {
			Log.e("Invalid data: %s is invalid", 
					m_iLastCmd[0] == Integer.MAX_VALUE ? 
							"Pre-command" : "Central command");
			return;
		}
		StringBuffer szMsg = new StringBuffer("#");
		szMsg.append(mVocab.getHopperPreCommandMessage(m_iLastCmd[0]));
		szMsg.append("\t&1");
		if (m_iLastCmd[1] != Integer.MAX_VALUE) {
			szMsg.append("\t");
			szMsg.append(mVocab.getHopperPostCommandMessage(m_iLastCmd[1]));
		}
		mHopperAgent.setMessage(szMsg.toString(), szCen);
	}
	
	/**
	 * Turns a grammar recognition into entries in mResults and a next state. Pre-command 1 or 2
	 * resolves contacts, 3 resolves applications and 4 resolves media. Any other value, or no
	 * resolved entry, returns to GREETING with selections enabled. At most five entries are kept,
	 * matching the ordinals FIRST to FIFTH.
	 */
	private int checkGrammarCommand() {
		Log.i("into checkGrammarCommand()");
		int state;
		int precmd = mVocab.getPreCommandID();
		int postcmd = mVocab.getPostCommandID();

		switch (precmd) {
		case 1:
		case 2: {
			PhonesReader phones;
			int count_NBest = mVocab.getNBestCommandCount();
			phones = new PhonesReader(this);
			mResults.clear();
			for (int i = 0; i < count_NBest; ++i) {
				String contact_name = mVocab.getNBestCommand(i);
				int objectId = mVocab.getNBestCommandID(i);

				// limit only 5 allowed
				if (mResults.getContactCount() >= 5) {
					break;
				}

				// retrieve all contact phones, save to model
				int contactID = objectId - Daemon.OID_CONTACT_BASE;
				if (phones.read(contactID) == true) {
					phones.first();
					int phone_type = -1;
					String phone_type_text = "";
					// The spoken post command sets the requested type: 1 gives type 1 with
					// IDS_HOME, 2 gives 4 with IDS_MOBILE and 3 gives 2 with IDS_BUSINESS. With no
					// post command, MAX_VALUE leaves the type at -1.
					if (postcmd == 1) {
						phone_type = 1;
						phone_type_text = loadString("IDS_HOME");
					} else if (postcmd == 2) {
						phone_type = 4;
						phone_type_text = loadString("IDS_MOBILE");
					} else if (postcmd == 3) {
						phone_type = 2;
						phone_type_text = loadString("IDS_BUSINESS");
					}

					// set value to contact
					VCContact contact = new VCContact();
					contact.setID(objectId);
					contact.setDatabaseID(contactID);
					contact.setName(contact_name);
					contact.setRequestPhoneType(phone_type);

					// With a spoken place, at most one number is added: the one the reader gives
					// after isExist for that type. A contact lacking that type gets no phone, and
					// the place confirmation then plays the no-location prompt.
					if (postcmd != Integer.MAX_VALUE) {
						if (phones.isExist(phone_type)) {
							VCPhoneNumber phone = new VCPhoneNumber();
							phone.setID(phones.getID());
							phone.setNumber(phones.getNumber());
							phone.setType(phone_type);
							phone.setTypeText(phone_type_text);
							phone.setPrimary(phones.isPrimary());
							contact.addPhone(phone);
						}
					} else {
						int phone_counts = phones.count();
						if (phone_counts != 0) {
							// The label comes from the phone type: 1, 4, 2 and 8 load prompt
							// strings, and 16 takes the contact's custom label. Any other type
							// keeps an empty label.
							if (phone_counts == 1) {
								// get first phone
								phone_type = phones.getType();
					            if (phone_type == 1)
					            	phone_type_text = loadString("IDS_HOME");
					            else if (phone_type == 4)
					            	phone_type_text = loadString("IDS_MOBILE");
					            else if (phone_type == 2)
					            	phone_type_text = loadString("IDS_BUSINESS");
					            else if (phone_type == 8)
					            	phone_type_text = loadString("IDS_OTHER");
					            else if (phone_type == 16)
					            	phone_type_text = phones.getCustomLabel();
					            
					            // save to object
								phones.first();
								VCPhoneNumber phone = new VCPhoneNumber();
								phone.setID(phones.getID());
								phone.setNumber(phones.getNumber());
								phone.setType(phone_type);
								phone.setTypeText(phone_type_text);
								phone.setPrimary(phones.isPrimary());
								contact.addPhone(phone);
							} else if (phone_counts > 1) {
								// store all phones
								while (!phones.isEOF()) {
									VCPhoneNumber phone = new VCPhoneNumber();
									phone.setID(phones.getID());
									phone.setNumber(phones.getNumber());
									int temp_type = phones.getType();
									phone.setType(temp_type);
									if (temp_type == 1)
										phone.setTypeText(loadString("IDS_HOME"));
									else if (temp_type == 4)
										phone.setTypeText(loadString("IDS_MOBILE"));
									else if (temp_type == 2)
										phone.setTypeText(loadString("IDS_BUSINESS"));
									else if (temp_type == 8)
										phone.setTypeText(loadString("IDS_OTHER"));
									else if (temp_type == 16)
										phone.setTypeText(phones.getCustomLabel());
									phone.setPrimary(phones.isPrimary());
									contact.addPhone(phone);
									phones.next();
								}
							}
						}
					}					
					
					// save contact to result object
					mResults.addContact(contact);
				} else {
					Log.e("Fail to read phones from contact (%d)", contactID);
				}
			}

			phones.release();
			// Default when no contact could be read; selections are re-enabled so the UI can still
			// be used.
			state = VCState.VC_STATE_GREETING;
			m_bActSelEnabled = true;
			m_bLocSelEnabled = true;

			// state rotate
			if (mResults.getContactCount() > 0) {
				if (precmd == 1) {
					if (postcmd == Integer.MAX_VALUE) {
						state = VCState.VC_STATE_CONFIRM_CALL_SPEECH;
					} else {
						state = VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH;
					}
				} else if (precmd == 2) {
					state = VCState.VC_STATE_LOOK_FOR_SPEECH;
				}
			}
			break;
		}
		case 3: {
			DatabaseMgr dbMgr;
			int count_NBest = mVocab.getNBestCommandCount();
			// The N-best IDs are gathered so DatabaseMgr can resolve them together. The returned
			// array is indexed in step with the N-best list, and null entries are skipped.
			int[] objectIDs = new int[count_NBest];
			for (int i = 0; i < count_NBest; ++i) {
				objectIDs[i] = mVocab.getNBestCommandID(i);
			}
			dbMgr = new DatabaseMgr(this);
			DBObjectInfo[] objs = dbMgr.getObjects(DatabaseMgr.DB_OBJ_APP, objectIDs, true);
			dbMgr.release();
			
			// A null lookup result counts as zero candidates, which leads back to GREETING.
			if (objs == null) {
				count_NBest = 0;
			}
			
			mResults.clear();
			for (int i = 0; i < count_NBest; i++) {
				DBObjectInfo obj = objs[i];
				if (obj != null) {
					// Limit only 5 allowed
                    if (mResults.getPackageCount() >= 5) {
                    	break;
                    }
                    mResults.addPackage(obj, mVocab.getNBestCommand(i));
				}
			}
			if (mResults.getPackageCount() <= 0) {
				state = VCState.VC_STATE_GREETING;
				m_bActSelEnabled = true;
				m_bLocSelEnabled = true;
			} else {
				state = VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH;
			}
			break;
		}
		case 4: {
			DBObjectInfo[] objs_music = null;
			DBObjectInfo[] objs_album = null;
			DBObjectInfo[] objs_artist = null;
			DBObjectInfo[] objs_playlist = null;
			int count_NBest = mVocab.getNBestCommandCount();
			int[] objectIDs = new int[count_NBest];
			for (int i = 0; i < count_NBest; ++i) {
				objectIDs[i] = mVocab.getNBestCommandID(i);
			}
			DatabaseMgr dbMgr = new DatabaseMgr(this);
			// select one kind
			for (int k = 0; k < count_NBest; k++) {
				if (objs_music == null && objectIDs[k] >= Daemon.OID_MUSIC_MIN && objectIDs[k] <= Daemon.OID_MUSIC_MAX) {
					objs_music = dbMgr.getObjects(DatabaseMgr.DB_OBJ_MUSIC, objectIDs, true);
				} else if (objs_album == null && objectIDs[k] >= Daemon.OID_MUSIC_ALBUM_MIN && objectIDs[k] <= Daemon.OID_MUSIC_ALBUM_MAX) {
					objs_album = dbMgr.getObjects(DatabaseMgr.DB_OBJ_MUSIC_ALBUM, objectIDs, true);
				} else if (objs_artist == null && objectIDs[k] >= Daemon.OID_MUSIC_ARTIST_MIN && objectIDs[k] <= Daemon.OID_MUSIC_ARTIST_MAX) {
					objs_artist = dbMgr.getObjects(DatabaseMgr.DB_OBJ_MUSIC_ARTIST, objectIDs, true);
				} else if (objs_playlist == null && objectIDs[k] >= Daemon.OID_MUSIC_PLAYLIST_MIN && objectIDs[k] <= Daemon.OID_MUSIC_PLAYLIST_MAX) {
					objs_playlist = dbMgr.getObjects(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, objectIDs, true);
				}
			}
			dbMgr.release();
			
			mResults.clear();
			for (int i = 0; i < count_NBest; i++) {
				DBObjectInfo obj = null;
				obj = objs_music == null ? null : objs_music[i];
				if (obj == null) {
					obj = objs_album == null ? null : objs_album[i];
					if (obj == null) {
						obj = objs_artist == null ? null : objs_artist[i];
						if (obj == null) {
							obj = objs_playlist == null ? null : objs_playlist[i];
						}
					}
				}
				if (obj != null) {
					// Limit only 5 allowed
                    if (mResults.getPackageCount() >= 5) {
                    	break;
                    }
                    mResults.addPackage(obj, mVocab.getNBestCommand(i));
				}
			}
			if (mResults.getPackageCount() == 0) {
				state = VCState.VC_STATE_GREETING;
				m_bActSelEnabled = true;
				m_bLocSelEnabled = true;
			} else {
				state = VCState.VC_STATE_CONFIRM_PLAY_SPEECH;
			}
			break;
		}
		default:
			state = VCState.VC_STATE_GREETING;
			m_bActSelEnabled = true;
			break;
		}
		
        Log.i("leave checkGrammarCommand()");
		return state;
	}
	
	/**
	 * Maps a single command to its state. An unrecognized ID returns to GREETING with selections
	 * enabled, and the single-command message is sent for every ID, recognized or not.
	 */
	private int checkSingleCommand(int commandID) {
		int state;

		switch (commandID) {
		case SingleCommandID.CMD_GOODBYE:
			state = VCState.VC_STATE_GOODBYE;
			break;
		case SingleCommandID.CMD_DIGIT_DIAL:
			state = VCState.VC_STATE_DIGIT_SPEECH;
			break;
		case SingleCommandID.CMD_HELP:
			state = VCState.VC_STATE_HELP;
			break;
        // music control
		case SingleCommandID.CMD_PLAY_MUSIC:
			state = VCState.VC_STATE_PLAY_MUSIC;
			break;
		case SingleCommandID.CMD_MP3_PAUSE:
			state = VCState.VC_STATE_MP3_PAUSE;
			break;
		case SingleCommandID.CMD_MP3_RESUME:
			state = VCState.VC_STATE_MP3_RESUME;
			break;
		case SingleCommandID.CMD_MP3_PREVIOUS:
			state = VCState.VC_STATE_MP3_PREVIOUS;
			break;
		case SingleCommandID.CMD_MP3_NEXT:
			state = VCState.VC_STATE_MP3_NEXT;
			break;
		case SingleCommandID.CMD_TIME:
			state = VCState.VC_STATE_TIME;
			break;
        case SingleCommandID.CMD_REDIAL:
            state = VCState.VC_STATE_REDIAL;
            break;
        case SingleCommandID.CMD_CALLBACK:
        	state = VCState.VC_STATE_CALLBACK;
            break;
        case SingleCommandID.CMD_CALL_HISTORY:
            state = VCState.VC_STATE_CALL_HISTORY;
            break;
        // Not recognized.
        default:
            state = VCState.VC_STATE_GREETING;
            m_bActSelEnabled = true;
            m_bLocSelEnabled = true;
            break;
        }
		
        mHopperAgent.setMessage(
        		String.format("#%s", 
        				mVocab.getHopperSingleMessage(commandID)), null);
        
		return state;
	}
	
	/**
	 * With isUseID the number is read from the phones provider by ID. If the query fails any other
	 * way than the retried SQLiteException, it is only logged, the cursor stays null and
	 * phoneString keeps the caller's value.
	 */
	private void dialing(int phoneID, String phoneString, boolean isUseID) {
		if (isUseID) {
						
			Cursor phone = null;
			try {
				try {
					phone = getContentResolver()
							.query(ContactMgr.getPhonesContentUri(),
								   new String[] {ContactMgr.getPhonesFieldNumber()},
								   ContactMgr.getPhonesFieldID() + "=" + phoneID,
								   null, null);
				} catch (SQLiteException e) {
					// retry with the column qualified by the table name
					phone = getContentResolver()
							.query(ContactMgr.getPhonesContentUri(),
								   new String[] {ContactMgr.getPhonesFieldNumber()},
								   "phones." + ContactMgr.getPhonesFieldID() + "=" + phoneID,
								   null, null);				
				}
			} catch (Exception e) {
				Log.w("Uri: \"%s\", Col: \"%s\", Sel: \"%s\"",e,ContactMgr.getPhonesContentUri(),
						ContactMgr.getPhonesFieldNumber(),
						ContactMgr.getPhonesFieldID() + "=" + phoneID);
            }
			if (phone != null) {
	    		if (phone.moveToFirst())
	    			phoneString = phone.getString(phone.getColumnIndexOrThrow(ContactMgr.getPhonesFieldNumber()));
	    		phone.close();
	    		Log.d("Dial to phone id = %d",phoneID);
			}
		}

        String type;

		// Emergency numbers use the privileged call action string, and all other numbers use
		// ACTION_CALL.
		if (PhoneNumberUtils.isEmergencyNumber(phoneString)) {
			type = "android.intent.action.CALL_PRIVILEGED";
		} else {
			type = Intent.ACTION_CALL;
		}
        Intent i = new Intent(type);

        Log.d("Dial to phone number = %s",phoneString);
		mHopperAgent.send(); // send message immediately
        Uri uri ;
        // An ID dial points at the phone row, for example the phones URI plus "/42"; a raw number
        // becomes a tel: URI.
        if (isUseID) {
        	uri = Uri.withAppendedPath(ContactMgr.getPhonesContentUri(),
					Long.toString(phoneID));
        } else
        	uri = Uri.parse("tel:" + phoneString);
        
        i.setData(uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// If the call intent is refused with SecurityException, the code opens ACTION_DIAL with
    	// the number instead, which shows the dialer without placing the call.
    	try {
            startActivity(i);
        }catch (SecurityException e){
        	
         Intent in = new Intent(Intent.ACTION_DIAL);
         Uri  uri2 = Uri.parse("tel:" + phoneString);
         in.setData(uri2);
         in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(in);
        
        }

	}
	
	/**
	 * Stores the state before running its pre step, so the pre step and the later post step both
	 * read the same mState.
	 */
	private void enterState(int state) {
		mState = state;
		Log.w("State: %s, Act: %s", VCState.getStateName(mState), mActivityOn ? "On" : "Off");
		onPreState();
	}

	private void onPreState() {
		// While the activity is not visible, every state except STAND_BY is abandoned by stopping
		// audio. mState still keeps the new value.
		if (mState != VCState.VC_STATE_STAND_BY && !mActivityOn) {
			Log.w("Enter %s without activated activity", VCState.getStateName(mState));
			stop();
			return;
		}
		switch (mState) {
		case VCState.VC_STATE_INIT:
			Log.d("[gotoNextState] VC_STATE_INIT");
			mHandler.post(mInitialization);
			break;
		case VCState.VC_STATE_GREETING:
		case VCState.VC_STATE_SAY_AGAIN:
			mHandler.post(mGreeting);
			break;
		case VCState.VC_STATE_MAIN_ASR:
			onPreMainASR();
			break;
		case VCState.VC_STATE_CONFIRM_CALL_SPEECH:
			onPreConfirmCallSpeech();
			break;
		case VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH:
			onPreConfirmCallPlaceSpeech();
			break;
		case VCState.VC_STATE_CONFIRM_CALL_ASR:
			onPreConfirmCallASR();
			break;
		case VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR:
			onPreConfirmCallPlaceASR();
			break;
		case VCState.VC_STATE_DIGIT_SPEECH:
			onPreDigitSpeech();
			break;
		case VCState.VC_STATE_DIGIT_ASR:
			onPreDigitASR();
			break;
		case VCState.VC_STATE_DIGIT_CONFIRM_SPEECH:
			onPreDigitConfirmSpeech();
			break;
		case VCState.VC_STATE_DIGIT_CONFIRM_ASR:
			onPreDigitConfirmASR();
			break;
		case VCState.VC_STATE_STAND_BY:
			onPreStandBy();
			break;
		case VCState.VC_STATE_GOODBYE:
			onPreGoodbye();
			break;
		case VCState.VC_STATE_LOOK_FOR_SPEECH:
			onPreLookForSpeech();
			break;
		case VCState.VC_STATE_EXECUTE_AP:
			onPreExecuteAP();
			break;
		case VCState.VC_STATE_TIME:
			onPreTime();
			break;
		case VCState.VC_STATE_CALL_HISTORY:
			onPreCallHistory();
			break;
		case VCState.VC_STATE_REDIAL:
		case VCState.VC_STATE_CALLBACK:
			onPreConfirmHistoryCallSpeech();
			break;
		case VCState.VC_STATE_CONFIRM_HISTORYCALL_ASR:
			onPreConfirmHistoryCallASR();
			break;
		case VCState.VC_STATE_HELP:
			onPreHelp();
			break;
		
		// music control
		case VCState.VC_STATE_PLAY_MUSIC:
		case VCState.VC_STATE_MP3_RESUME:
		case VCState.VC_STATE_MP3_PREVIOUS:
		case VCState.VC_STATE_MP3_NEXT:
			if (Share.isMusicEmpty(this)) {
				onPreMusicIsEmpty();
				break;
			}
			switch (mState) {
			case VCState.VC_STATE_PLAY_MUSIC:
			    onPrePlayMusic();
				break;
			case VCState.VC_STATE_MP3_RESUME:
				onPreMP3Resume();
				break;
			case VCState.VC_STATE_MP3_PREVIOUS:
				onPreMP3Previous();
				break;
			case VCState.VC_STATE_MP3_NEXT:
				onPreMP3Next();
				break;
			default:
				break;
			}
			break;
		case VCState.VC_STATE_MP3_PAUSE:
			onPreMP3Pause();
			break;
		case VCState.VC_STATE_PLAY:
			onPrePlay();
		    break;
		case VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH:
			onPreConfirmExecuteApSpeech();
			break;	
		case VCState.VC_STATE_CONFIRM_PLAY_SPEECH:
			onPreConfirmPlaySpeech();
		    break;
		case VCState.VC_STATE_DIAL:
			onPreDial();
		    break;
		case VCState.VC_STATE_CLOSE:
			onPreClose();
			break;
		default:
			onPreStandBy();
			Log.e("Unknow state");
			break;
		}
	}
	
	/**
	 * iSta is the state the finished action was started for, and a negative value makes no claim.
	 * If it differs from mState, mState is overwritten so the matching post step runs. For
	 * example, a recognizer started in DIGIT_ASR that ends after mState moved on still reaches
	 * onPostDigitASR.
	 */
	private void onPostState(int iSta) {
		if (iSta >= 0 && iSta != mState) {
			Log.w("State conflicted, switch into %s forcibly: %s", VCState.getStateName(iSta), VCState.getStateName(mState));
			mState = iSta;
		}
		onPostState();
	}

	private void onPostState() {
		switch (mState) {
		case VCState.VC_STATE_GREETING:
		case VCState.VC_STATE_SAY_AGAIN:
			onPostGreeting();
			break;
		case VCState.VC_STATE_MAIN_ASR:
			onPostMainASR();
			break;
		case VCState.VC_STATE_CONFIRM_CALL_SPEECH:
		case VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH:
			onPostConfirmCallSpeech();
			break;
		case VCState.VC_STATE_CONFIRM_CALL_ASR:
			onPostConfirmCallASR();
			break;
		case VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR:
			onPostConfirmCallPlaceASR();
			break;
		case VCState.VC_STATE_DIGIT_SPEECH:
			onPostDigitSpeech();
			break;
		case VCState.VC_STATE_DIGIT_ASR:
			onPostDigitASR();
			break;
		case VCState.VC_STATE_DIGIT_CONFIRM_SPEECH:
			onPostDigitConfirmSpeech();
			break;
		case VCState.VC_STATE_DIGIT_CONFIRM_ASR:
			onPostDigitConfirmASR();
			break;
		case VCState.VC_STATE_GOODBYE:
		case VCState.VC_STATE_CLOSE:
			onPostGoodbye();
			break;
		case VCState.VC_STATE_LOOK_FOR_SPEECH:
			onPostLookForSpeech();
			break;
		case VCState.VC_STATE_EXECUTE_AP:
			// The lock is needed because the waiting-user thread can reach this post step at the
			// same time as the looper thread. The application launches only while m_bExecAp is
			// set, and the flag is cleared in every case.
			synchronized (this) {
				if (m_bExecAp) {
					onPostExecuteAP(0);
				}
				m_bExecAp = false;
			}
			break;
		case VCState.VC_STATE_TIME:
			onPostTime();
			break;
		case VCState.VC_STATE_CALL_HISTORY:
			onPostCallHistory();
			break;
		case VCState.VC_STATE_REDIAL:
		case VCState.VC_STATE_CALLBACK:
			onPostConfirmHistoryCallSpeech();
			break;
		case VCState.VC_STATE_CONFIRM_HISTORYCALL_ASR:
			onPostConfirmHistoryCallASR();
			break;
		case VCState.VC_STATE_HELP:
			onPostHelp();
			break;
		
		// music control
		case VCState.VC_STATE_PLAY_MUSIC:
		case VCState.VC_STATE_MP3_RESUME:
		case VCState.VC_STATE_MP3_PREVIOUS:
		case VCState.VC_STATE_MP3_NEXT:
			// If the prompt step reports that no music exists, the dialogue ends with GOODBYE and
			// no control broadcast is sent.
			if (mPlayback.getPlayResult() == PlayStreamAudio.RES_PLAY_MUSIC_EMPTY) {
				enterState(VCState.VC_STATE_GOODBYE);
				break;
			}
			switch (mState) {
			case VCState.VC_STATE_PLAY_MUSIC:
			    onPostPlayMusic();
				break;
			case VCState.VC_STATE_MP3_RESUME:
				onPostMP3Resume();
				break;
			case VCState.VC_STATE_MP3_PREVIOUS:
				onPostMP3Previous();
				break;
			case VCState.VC_STATE_MP3_NEXT:
				onPostMP3Next();
				break;
			default:
				break;
			}
			break;		
		case VCState.VC_STATE_MP3_PAUSE:
			onPostMP3Pause();
			break;
		case VCState.VC_STATE_PLAY:
			onPostPlay(0);
		    break;
		case VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH:
			onPostConfirmExecuteApSpeech();
			break;	
		case VCState.VC_STATE_CONFIRM_PLAY_SPEECH:
			onPostConfirmPlaySpeech();
		    break;
		case VCState.VC_STATE_DIAL:
	    	onPostDial();
			break;
		default:
			break;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	//  interior state functions
	//////////////////////////////////////////////////////////////////////////
	private void onPreCallHistory() {
		Bundle extras = new Bundle();
		extras.putString(ExtraName.EXTRA_NAME_STRING_VALUE, mVocab.getSingleCommand());
		changeUIState(VCState.VC_STATE_CALL_HISTORY, extras);
		mPlayback.prepareCallHistory();
		mPlayback.play();
	}
	
	private void onPostCallHistory() {
		Intent in = new Intent();
		in.setAction(Intent.ACTION_VIEW);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setDataAndType(CallLog.Calls.CONTENT_URI, CallLog.Calls.CONTENT_TYPE);
		startActivity(in);
		this.enterState(VCState.VC_STATE_STAND_BY);
	}


	/**
	 * Chooses the recognizer from what the confirmation prompt said. After a no-phones or
	 * no-location prompt, an N-best recognizer sized to the contact count lets the user pick
	 * another contact. After a several-locations prompt, a place recognizer is built from the
	 * contact's phone types. Any other result starts nothing, so the dialogue waits.
	 */
	private void onPreConfirmCallASR() {
		int iRes = mPlayback.getPlayResult();
		int iNum = mResults.getContactCount();
		int iTypes = 0;
		int hReco = 0;
		VCContact oCnt = mResults.getContact(0);
		
		switch (iRes) {
		case PlayStreamAudio.RES_NO_LOCATION:
		case PlayStreamAudio.RES_NO_PHONES:
			if (mNBestRecognizer != 0) {
				Vsr.DestroyRecognizer(mNBestRecognizer);
				mNBestRecognizer = 0;
			}
			mNBestRecognizer = mVocab.createNBestRecognizer(mLexHandle, iNum);
			hReco = mNBestRecognizer;
			Log.d("Recog: 0x%08x, at %d", hReco, iRes);
			break;
		case PlayStreamAudio.RES_CALL_LOCATIONS:
			// Phone types are ORed into one mask; types 1 and 4 give 5.
			for (int i = 0; i < oCnt.getPhoneCount(); ++i) {
				iTypes |= oCnt.getPhone(i).getType();
			}
			if (mPlaceRecognizer != 0) {
				Vsr.DestroyRecognizer(mPlaceRecognizer);
				mPlaceRecognizer = 0;
			}
			if (iNum > 1) {
				VCContact []oArr = new VCContact[mResults.getContactCount()];
				for (int k = 0; k < mResults.getContactCount(); ++k) {
					oArr[k] = mResults.getContact(k);
				}
				mPlaceRecognizer = mVocab.createPlaceRecognizer(mLexHandle,
				                                                iTypes,
				                                                oCnt,
				                                                iNum,
				                                                oArr);
			} else {
				mPlaceRecognizer = mVocab.createPlaceRecognizer(mLexHandle,
				                                                iTypes,
				                                                oCnt);
			}
			hReco = mPlaceRecognizer;
			Log.d("Recog: 0x%08x, at %d", hReco, iRes);
			break;
		default:
			Log.e("Invalid result: %d",iRes);
			break;
		}
		
		if (hReco !=0 ) {
			mRecognizer.start(hReco, "", mState);
		}
	}

	/**
	 * A place word sets the requested type to 1, 4, 2 or 8, and a custom label sets 16. The first
	 * phone of that type is picked, except that custom labels are compared by text with the
	 * recognized word. An ordinal makes that contact current and replays the call confirmation.
	 * The recognized text is passed as the dial string, which onPreDial speaks for types 8 and 16.
	 */
	private void onPostConfirmCallASR() {
		int phone_id = -1;
		int requestPhoneType = -1;
		int ret = mVocab.normalize(mRecognizer.getRecognizer());
		if (ret == Vocabulary.RES_SINGLE_COMMAND) {
			int centralID = mVocab.getCentralCommandID();
			VCContact contact = mResults.getContact(0);
			String result = mVocab.getSingleCommand();
			if (!isNbestCmd(centralID)) {
				mHopperAgent.setMessage(
						String.format("#%s", mVocab.getHopperSingleMessage(centralID)),
						null);
			}
			if (centralID == SingleCommandID.CMD_GOODBYE) {
				enterState(VCState.VC_STATE_GOODBYE);
			} else if (centralID == SingleCommandID.CMD_CANCEL) {
				enterState(VCState.VC_STATE_GOODBYE);
			} else {
				switch (centralID) {
				case SingleCommandID.CMD_HOME:
					requestPhoneType = 1;
					break;
				case SingleCommandID.CMD_MOBILE:
					requestPhoneType = 4;
					break;
				case SingleCommandID.CMD_WORK:
					requestPhoneType = 2;
					break;
				case SingleCommandID.CMD_FIRST:
					setHopperMsg4Nbest(mResults.getContact(0).getName());
					mResults.useContact(0);
					break;
				case SingleCommandID.CMD_SECOND:
					setHopperMsg4Nbest(mResults.getContact(1).getName());
					mResults.useContact(1);
					break;
				case SingleCommandID.CMD_THIRD:
					setHopperMsg4Nbest(mResults.getContact(2).getName());
					mResults.useContact(2);
					break;
				case SingleCommandID.CMD_FOURTH:
					setHopperMsg4Nbest(mResults.getContact(3).getName());
					mResults.useContact(3);
					break;
				case SingleCommandID.CMD_FIFTH:
					setHopperMsg4Nbest(mResults.getContact(4).getName());
					mResults.useContact(4);
					break;
				case SingleCommandID.CMD_PHONE_OTHER:
					requestPhoneType = 8;
					break;
				default:
					// custom labels
					if (centralID >= SingleCommandID.CMD_PHONE_CUSTOM_FIRST && centralID <= SingleCommandID.CMD_PHONE_CUSTOM_MAX) {
						requestPhoneType = 16;
					}
					break;
				}
				// -1 means the word named no phone type, for example an ordinal, so the
				// confirmation is replayed instead of dialing.
				if (requestPhoneType != -1) {
					for (int i = 0; i < contact.getPhoneCount(); ++i) {
						VCPhoneNumber phone = contact.getPhone(i);
						if (requestPhoneType == 16) {
							if (phone.getTypeText().compareTo(result) == 0) {
								phone_id = phone.getID();
								Log.d("[onPostConfirmCallASR] phone num =%s",phone.getNumber());
								break;
							}
						} else {
							if (phone.getType() == requestPhoneType) {
								phone_id = phone.getID();
								Log.d("[onPostConfirmCallASR] phone num =%s",phone.getNumber());
								break;
							}
						}
					}
					this.dial(phone_id, requestPhoneType, result);
				} else {
					enterState(VCState.VC_STATE_CONFIRM_CALL_SPEECH);
				}
			}
		} else {
			enterState(VCState.VC_STATE_GREETING);
		}
	}
	
	/**
	 * Builds a yes/cancel recognizer, extended with the contacts as choices when there are
	 * several, and rebuilds it each time the state is entered.
	 */
	private void onPreConfirmCallPlaceASR() {
		int iNum = mResults.getContactCount();
		if (mConfirmRecognizer != 0) {
			Vsr.DestroyRecognizer(mConfirmRecognizer);
			mConfirmRecognizer = 0;
		}
		if (iNum > 1) {
			VCContact[] oArr = new VCContact[mResults.getContactCount()];
			for (int k = 0; k < mResults.getContactCount(); ++k) {
				oArr[k] = mResults.getContact(k);
			}
			mConfirmRecognizer = mVocab.createConfirmRecognizer(mLexHandle, iNum, oArr);
		} else {
			mConfirmRecognizer = mVocab.createConfirmRecognizer(mLexHandle);
		}
		Log.d("Confirm Recognizer : 0x%x",  mConfirmRecognizer);
		mRecognizer.start(mConfirmRecognizer, "", mState);
	}

	/**
	 * YES dials the first contact that has a phone, and MAX_VALUE marks that no phone was picked.
	 * After an ordinal, the replay depends on the contact: with no requested type and several
	 * numbers it asks which one, otherwise it confirms the place again.
	 */
	private void onPostConfirmCallPlaceASR() {
		int centralID;
		int phoneID = Integer.MAX_VALUE;
		int ret = mVocab.normalize(mRecognizer.getRecognizer());
		if (ret == Vocabulary.RES_SINGLE_COMMAND) {
			centralID = mVocab.getCentralCommandID();
			if (!isNbestCmd(centralID)) {
				mHopperAgent.setMessage(
						String.format("#%s", mVocab.getHopperSingleMessage(centralID)),
						null);
			}
			if (centralID == SingleCommandID.CMD_GOODBYE) {
				enterState(VCState.VC_STATE_GOODBYE);
			} else if (centralID == SingleCommandID.CMD_CANCEL) {
				enterState(VCState.VC_STATE_GOODBYE);
			} else {
				switch (centralID) {
				case SingleCommandID.CMD_YES:
					phoneID = mResults.getPhoneIdOfFirstContactHasPhone();
					break;
				case SingleCommandID.CMD_FIRST:
					setHopperMsg4Nbest(mResults.getContact(0).getName());
					mResults.useContact(0);
					break;
				case SingleCommandID.CMD_SECOND:
					setHopperMsg4Nbest(mResults.getContact(1).getName());
					mResults.useContact(1);
					break;
				case SingleCommandID.CMD_THIRD:
					setHopperMsg4Nbest(mResults.getContact(2).getName());
					mResults.useContact(2);
					break;
				case SingleCommandID.CMD_FOURTH:
					setHopperMsg4Nbest(mResults.getContact(3).getName());
					mResults.useContact(3);
					break;
				case SingleCommandID.CMD_FIFTH:
					setHopperMsg4Nbest(mResults.getContact(4).getName());
					mResults.useContact(4);
					break;
				default:
					break;
				}
				
				if (phoneID != Integer.MAX_VALUE) {
					this.dial(phoneID, -1, null);
				} else {
					enterState(mDialingPhoneType == -1 &&
					           mResults.getContact(0).getPhoneCount() > 1 ?
					           VCState.VC_STATE_CONFIRM_CALL_SPEECH :
					           VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH);
				}
			}
		} else {
			enterState(VCState.VC_STATE_GREETING);
		}
	}

	/**
	 * The type comes from the contact's request, or else from mDialingPhoneType. The UI state is
	 * that type ORed with an at-location or no-location flag. The result is written back to
	 * mDialingPhoneType so the place recognition step that follows sees the same type.
	 */
	private void onPreConfirmCallPlaceSpeech() {
		int iType;
		VCContact oCont;
		VCContact oCnt[] = null;
		boolean bTag;
		int contactCounts = mResults.getContactCount();
		if (contactCounts == 0) {
			return;
		}
		oCont = mResults.getContact(0);
		bTag = mResults.isByVoiceTag(0);
		Bundle extras = new Bundle();
		if (oCont.getRequestPhoneType() != -1) {
			iType = oCont.getRequestPhoneType();
		} else {
			iType = mDialingPhoneType;
		}


		if (contactCounts >= 1)
        {
            oCnt = new VCContact[contactCounts];
		    for (int i =0 ; i < contactCounts; i++)
			    oCnt[i] = mResults.getContact(i);
        }	
		extras.putParcelableArray(ExtraName.EXTRA_NAME_ALL_CONTACT, oCnt);

		
		if (oCont.getPhoneCount() > 0) {
			boolean hasRequestType = false;
			for (int i=0;i<oCont.getPhoneCount();++i) {
				// When no type is known, the first phone's type is taken, so the loop matches at
				// index 0.
				if (iType == -1) {
					iType = oCont.getPhone(i).getType();
				}
				if (iType == oCont.getPhone(i).getType()) {
					hasRequestType = true;
					break;
				}
			}
			if (hasRequestType) {
				extras.putInt(ExtraName.EXTRA_NAME_PHONE_STATE,
						(iType | VCMessage.MSG_CALL_SPEECH_AT_LOCATION));
				extras.putString(ExtraName.EXTRA_NAME_CONTACT_NAME, oCont.getName());
				changeUIState(VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH, extras);
				
				// Inverse of the post-command mapping in checkGrammarCommand: type 1 gives 1, type
				// 4 gives 2 and type 2 gives 3. Any other type gives 0.
				int phoneID = 0;
				if (iType == 1) {
					phoneID = 1;
				} else if (iType == 4) {
					phoneID = 2;
				} else if (iType == 2) {
					phoneID = 3;
				}
				mHopperAgent.setMessage(
						String.format("#%s\t&1\t%s", 
								mVocab.getHopperPreCommandMessage(1),
								mVocab.getHopperPostCommandMessage(phoneID)),
								String.format("$%s", oCont.getName()));				
				mPlayback.prepareCallAtLocation(oCont, bTag, iType);
			} else {
				extras.putInt(ExtraName.EXTRA_NAME_PHONE_STATE,
			              (iType | VCMessage.MSG_CALL_SPEECH_NO_LOCATION));
				extras.putString(ExtraName.EXTRA_NAME_CONTACT_NAME, oCont.getName());
				changeUIState(VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH, extras);
				
				mHopperAgent.setMessage(
						String.format("#%s\t&1\t%s", 
								mVocab.getHopperPreCommandMessage(1),
								"IDS_NO_NUMBER"),
								String.format("$%s", oCont.getName()));				
				mPlayback.prepareNoLocation(oCont, bTag, iType);
			}
		} else {
			extras.putInt(ExtraName.EXTRA_NAME_PHONE_STATE,
		                  (iType | VCMessage.MSG_CALL_SPEECH_NO_LOCATION));
			extras.putString(ExtraName.EXTRA_NAME_CONTACT_NAME, oCont.getName());
			changeUIState(VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH, extras);

			mHopperAgent.setMessage(
					String.format("#%s\t&1\t%s", 
							mVocab.getHopperPreCommandMessage(1),
							"IDS_NO_NUMBER"),
							String.format("$%s", oCont.getName()));				
			mPlayback.prepareNoLocation(oCont, bTag, iType);
		}
		mDialingPhoneType = iType;
		mPlayback.play();
	}

	/**
	 * Splits on the first contact's phone count. With no numbers it plays the no-phones prompt,
	 * with one it confirms that number's type, and with several it lists them using the OR of
	 * their types. The play result then decides the next state in onPostConfirmCallSpeech.
	 */
	private void onPreConfirmCallSpeech() {
		VCContact oCont;
		VCContact oCnt[];
		boolean bTag;
		
		int contactCounts = mResults.getContactCount();
		if (contactCounts == 0) {
			return;
		}
		oCont = mResults.getContact(0);
		bTag = mResults.isByVoiceTag(0);
		Bundle extras = new Bundle();
		oCnt = null;
		
		if (contactCounts >= 1) {
			oCnt = new VCContact[contactCounts];
			for (int i=0;i<contactCounts;i++) {
				oCnt[i] = mResults.getContact(i);
			}
		}	
		extras.putParcelableArray(ExtraName.EXTRA_NAME_ALL_CONTACT, oCnt);

		if (oCont.getPhoneCount() == 0) {
			extras.putInt(ExtraName.EXTRA_NAME_PHONE_STATE,
			              VCMessage.MSG_CALL_SPEECH_NO_PHONES);
			extras.putString(ExtraName.EXTRA_NAME_CONTACT_NAME, oCont.getName());
			changeUIState(VCState.VC_STATE_CONFIRM_CALL_SPEECH, extras);
			
			mHopperAgent.setMessage(
					String.format("#%s\t&1\t%s", 
							mVocab.getHopperPreCommandMessage(1),
							"IDS_NO_NUMBER"),
							String.format("$%s", oCont.getName()));				
			mPlayback.prepareNoPhones(oCont, bTag);
		} else if (oCont.getPhoneCount() == 1) {
			extras.putInt(ExtraName.EXTRA_NAME_PHONE_STATE,
			              (oCont.getPhone(0).getType() | VCMessage.MSG_CALL_SPEECH_AT_LOCATION));
			extras.putString(ExtraName.EXTRA_NAME_CONTACT_NAME, oCont.getName());
			changeUIState(VCState.VC_STATE_CONFIRM_CALL_SPEECH, extras);

			mHopperAgent.setMessage(String.format("#%s\t&1",
					              mVocab.getHopperPreCommandMessage(1)),
					              String.format("$%s", oCont.getName()));
			mPlayback.prepareCallAtLocation(oCont,
			                                bTag,
			                                oCont.getPhone(0).getType());
		} else if (oCont.getPhoneCount() > 1) {
			int phoneTypes = 0;
			for (int i = 0; i < oCont.getPhoneCount(); ++i) {
				phoneTypes |= oCont.getPhone(i).getType();
			}
			extras.putInt(ExtraName.EXTRA_NAME_PHONE_STATE,
			              (phoneTypes | VCMessage.MSG_CALL_SPEECH_AT_LOCATIONS));
			extras.putString(ExtraName.EXTRA_NAME_CONTACT_NAME, oCont.getName());
			changeUIState(VCState.VC_STATE_CONFIRM_CALL_SPEECH, extras);
			
			mHopperAgent.setMessage(String.format("#%s\t&1",
                    mVocab.getHopperPreCommandMessage(1)),
                    String.format("$%s", oCont.getName()));
			mPlayback.prepareCallLocations(oCont, bTag, phoneTypes);
		}		
		mDialingPhoneType = oCont.getRequestPhoneType();
		mPlayback.play();
	}

	/**
	 * With one contact or none there is nothing else to offer after a missing number, so the
	 * dialogue says goodbye. A play result outside the listed cases leaves iState at -1 and no
	 * state is entered.
	 */
	private void onPostConfirmCallSpeech() {
		int iState = -1;
		int playResult = mPlayback.getPlayResult();
		switch (playResult) {
		case PlayStreamAudio.RES_NO_PHONES:
		case PlayStreamAudio.RES_NO_LOCATION:
			if (mResults.getContactCount() <= 1) {
				iState = VCState.VC_STATE_GOODBYE;
			} else if (playResult == PlayStreamAudio.RES_NO_PHONES) {
				iState = VCState.VC_STATE_CONFIRM_CALL_ASR;
			} else {
				iState = VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR;
			}
			break;
		case PlayStreamAudio.RES_CALL_AT_LOCATION:
			iState = VCState.VC_STATE_CONFIRM_CALL_PLACE_ASR;
			break;
		case PlayStreamAudio.RES_CALL_LOCATIONS:
			iState = VCState.VC_STATE_CONFIRM_CALL_ASR;
			break;
		default:
			break;
		}
		if (iState >= 0) {
			enterState(iState);
		}
	}

	/**
	 * A fresh yes/cancel recognizer is built for each confirmation, and the old handle is
	 * destroyed first.
	 */
	private void onPreConfirmHistoryCallASR() {
		if (mConfirmRecognizer != 0) {
			Vsr.DestroyRecognizer(mConfirmRecognizer);
			mConfirmRecognizer = 0;
		}
		
		mConfirmRecognizer = mVocab.createConfirmRecognizer(mLexHandle);
		mRecognizer.start(mConfirmRecognizer, "ConfirmCancel.wav",
		                  mState);
	}

	/**
	 * YES dials the history entry as a raw number, and cancel or goodbye ends the dialogue. Any
	 * other single command makes no transition, while an unrecognized result returns to GREETING.
	 */
	private void onPostConfirmHistoryCallASR() {
		int ret = mVocab.normalize(mRecognizer.getRecognizer());
		if (ret == Vocabulary.RES_SINGLE_COMMAND) {
			int central_id = mVocab.getCentralCommandID();
			if (central_id == SingleCommandID.CMD_YES) {
				dial(mHistoryInfo.mPhone.getNumber());
			} else if (central_id == SingleCommandID.CMD_CANCEL) {
				enterState(VCState.VC_STATE_GOODBYE);
			} else if (central_id == SingleCommandID.CMD_GOODBYE) {
				enterState(VCState.VC_STATE_GOODBYE);
			}
		} else {
			enterState(VCState.VC_STATE_GREETING);
		}
	}
	
	/**
	 * REDIAL takes the most recent outgoing call and CALLBACK the most recent incoming one. A
	 * stored name is spoken in preference to the number, and a null string extra tells the UI that
	 * no entry was found.
	 */
	private void onPreConfirmHistoryCallSpeech() {
		CallHistory history = new CallHistory(this);
		String caller;
		
		if (mState == VCState.VC_STATE_REDIAL) {
			mHistoryInfo = history.getRecentOut();
		} else if (mState == VCState.VC_STATE_CALLBACK) {
			mHistoryInfo = history.getRecentIncome();
		} else {
			mHistoryInfo = null;
		}
		if (mHistoryInfo == null) {
			Bundle extras = new Bundle();
			extras.putString(ExtraName.EXTRA_NAME_STRING_VALUE, null);
			changeUIState(mState, extras);
			mPlayback.prepareNoHistoryCall();
		} else {
			if (!TextUtils.isEmpty(mHistoryInfo.mPersonName)) {
				mPlayback.prepareHistoryCall(mHistoryInfo.mPersonName);
				caller = mHistoryInfo.mPersonName;
			} else {
				mPlayback.prepareHistoryCall(mHistoryInfo.mPhone);
				caller = mHistoryInfo.mPhone.getNumber();
			}
			Bundle extras = new Bundle();
			extras.putString(ExtraName.EXTRA_NAME_STRING_VALUE, caller);
			changeUIState(mState, extras);
		}
		mPlayback.play();
	}

    /**
     * Only the prompt that announced a history entry goes on to confirmation; the no-history
     * prompt ends in STAND_BY.
     */
    private void onPostConfirmHistoryCallSpeech() {
    	enterState(mPlayback.getPlayResult() == PlayStreamAudio.RES_HISTORYCALL ? VCState.VC_STATE_CONFIRM_HISTORYCALL_ASR : VCState.VC_STATE_STAND_BY);
    }
    
	/**
	 * Type -1 plays the generic dialing prompt. Otherwise the type is announced, and the string is
	 * passed only for types 8 and 16. The string is then cleared, so for typed dials onPostDial
	 * gets the number from the ID lookup in dialing.
	 */
	private void onPreDial() {
    	if(mDialingPhoneType == -1) {
    		mPlayback.prepareDialing();
    	} else {
    		mPlayback.prepareDialAtLocation(mDialingPhoneType,
    		                                (mDialingPhoneType == 8 ||
    		                                 mDialingPhoneType == 16) ?
    		                                mDialingPhoneString : null);
			mDialingPhoneString = null;		
    	}
		mPlayback.play();
	}

	private void onPostDial() {
    	this.dialing(mDialingPhoneID, mDialingPhoneString, mDialingIsUseID);
    	enterState(VCState.VC_STATE_STAND_BY);
	}
	
	/**
	 * Uses the digit recognizer that onPreDigitSpeech built.
	 */
	private void onPreDigitASR() {
		mRecognizer.startDigit(mDigitRecognizer, "Command2.wav", mState);
	}

	/**
	 * Every N-best digit string is copied into mResults, even when recognition failed. Failures
	 * count down from 3: 3 to 2 and 2 to 1 re-prompt for digits, and 1 to 0 closes the dialogue,
	 * so the third failure ends it.
	 */
	private void onPostDigitASR() {
		int iState;
		int ret = mVocab.normalizeDigit(mRecognizer.getRecognizer());
		
		mResults.clear();
		for (int i = 0; i < mVocab.getDigitNBestsCount(); ++i) {
			VCPhoneNumber phone = new VCPhoneNumber();
			phone.setNumber(mVocab.getDigit(i));
			mResults.addPhoneNumber(phone);
		}
		if (ret == Vocabulary.RES_DIGIT) {
			iState = VCState.VC_STATE_DIGIT_CONFIRM_SPEECH;
			m_iRetry = 3;
		} else {
			--m_iRetry;
			if (m_iRetry <= 0) {
				iState = VCState.VC_STATE_CLOSE;
				m_bActSelEnabled = true;
				m_bLocSelEnabled = true;
			} else {
				iState = VCState.VC_STATE_DIGIT_SPEECH;
			}
		}
		enterState(iState);
	}

	private void onPreDigitConfirmASR() {
		mRecognizer.start(mDigitConfirmRecognizer, "ConfirmCancel.wav", mState);
	}
	
	/**
	 * YES dials candidate 0, an ordinal dials that candidate, RE_DIGIT asks for the digits again,
	 * and goodbye or cancel ends the dialogue. Any other single command replays the digit
	 * confirmation.
	 */
	private void onPostDigitConfirmASR() {
		int id;
		int idx = -1;
		
		int ret = mVocab.normalize(mRecognizer.getRecognizer());
		if ( ret != Vocabulary.RES_SINGLE_COMMAND) {
			enterState(VCState.VC_STATE_GREETING);
			return;
		}
		id = mVocab.getSingleCommandID();
		if (!isNbestCmd(id)) {
			mHopperAgent.setMessage(String.format("#%s", mVocab.getHopperSingleMessage(id)),
					null);
		}
		if (id == SingleCommandID.CMD_GOODBYE) {
			enterState(VCState.VC_STATE_GOODBYE);
		} else if (id == SingleCommandID.CMD_RE_DIGIT) {
			enterState(VCState.VC_STATE_DIGIT_SPEECH);
		} else if (id == SingleCommandID.CMD_CANCEL) {
			enterState(VCState.VC_STATE_GOODBYE);
		} else {
			switch (id) {
			case SingleCommandID.CMD_YES:
				idx = 0;
				break;
			case SingleCommandID.CMD_FIRST:
				mHopperAgent.setMessage("#&1",
						                String.format("$%s", mResults.getPhoneNumber(0).getNumber()));
				idx = 0;
				break;
			case SingleCommandID.CMD_SECOND:
				mHopperAgent.setMessage("#&1",
		                String.format("$%s", mResults.getPhoneNumber(1).getNumber()));
				idx = 1;
				break;
			case SingleCommandID.CMD_THIRD:
				mHopperAgent.setMessage("#&1",
		                String.format("$%s", mResults.getPhoneNumber(2).getNumber()));
				idx = 2;
				break;
			case SingleCommandID.CMD_FOURTH:
				mHopperAgent.setMessage("#&1",
		                String.format("$%s", mResults.getPhoneNumber(3).getNumber()));
				idx = 3;
				break;
			case SingleCommandID.CMD_FIFTH:
				mHopperAgent.setMessage("#&1",
		                String.format("$%s", mResults.getPhoneNumber(4).getNumber()));
				idx = 4;
				break;
			default:
				break;
			}
			if (idx >= 0) {
				this.dial(mResults.getPhoneNumber(idx).getNumber());
			} else {
				enterState(VCState.VC_STATE_DIGIT_CONFIRM_SPEECH);
			}
		}		
	}
	
	/**
	 * Shows candidate 0 and passes the full list only when there are several; a single candidate
	 * sends null. The confirmation recognizer is built after playback has started, with the
	 * candidates added as choices when there are more than one.
	 */
	private void onPreDigitConfirmSpeech() {
		String phoneNumber = mResults.getPhoneNumber(0).getNumber();
		VCPhoneNumber phones[] = null;
		
		Bundle extras = new Bundle();
		extras.putString(ExtraName.EXTRA_NAME_STRING_VALUE, phoneNumber);
		if (mResults.getPhoneNumberCount() == 1) {
			phones = null;
		} else {
			phones = new VCPhoneNumber[mResults.getPhoneNumberCount()];
			for(int i = 0; i < mResults.getPhoneNumberCount(); ++i) {
				phones[i] = mResults.getPhoneNumber(i);
			}
		}
		extras.putParcelableArray(ExtraName.EXTRA_NAME_ALL_PHONE_NUMBER, phones);
		changeUIState(VCState.VC_STATE_DIGIT_CONFIRM_SPEECH, extras);
		
		mHopperAgent.setMessage("#&1",
                String.format("$%s", phoneNumber));
		
		mPlayback.prepareDigitDial(phoneNumber);
		mPlayback.play();

        if (mDigitConfirmRecognizer != 0) {
            Vsr.DestroyRecognizer(mDigitConfirmRecognizer);
            mDigitConfirmRecognizer = 0;
        }
    	if (mResults.getPhoneNumberCount() <= 1) {
		    mDigitConfirmRecognizer 
		        = mVocab.createDigitConfirmRecognizer(mLexHandle);
    	} else {
    		mDigitConfirmRecognizer 
		        = mVocab.createDigitConfirmRecognizer(mLexHandle, 
		        		mResults.getPhoneNumberCount());
    	}
        Log.d("Digit Confirm Recognizer = 0x%x", mDigitRecognizer);

	}
	
	private void onPostDigitConfirmSpeech() {
		enterState(VCState.VC_STATE_DIGIT_CONFIRM_ASR);
	}
	
	/**
	 * The digit recognizer is freed through the Digit API and the confirmation recognizer through
	 * Vsr, because they belong to separate native interfaces.
	 */
	private void onPreDigitSpeech() {
		if (mDigitRecognizer != 0) {
			Digit.DestroyRecognizer(mDigitRecognizer);
			mDigitRecognizer = 0;
		}
		if (mDigitConfirmRecognizer != 0) {
			Vsr.DestroyRecognizer(mDigitConfirmRecognizer);
			mDigitConfirmRecognizer = 0;
		}
		changeUIState(mState);
		mDigitRecognizer = mVocab.createDigitRecognizer();
		mPlayback.prepareSayNumber();
		mPlayback.play();
	}
	
	private void onPostDigitSpeech() {
		enterState(VCState.VC_STATE_DIGIT_ASR);
	}
	
	private void onPreGoodbye() {
		changeUIState(mState);
		mPlayback.prepareGoodbye();
		mPlayback.play();
	}

	private void onPostGoodbye() {
		this.enterState(VCState.VC_STATE_STAND_BY);
	}
	
	private void onPostGreeting() {
		enterState(VCState.VC_STATE_MAIN_ASR);
	}
	
	/**
	 * Plays no prompt; it runs the post step at once, which broadcasts the open-help action and
	 * leaves mState at HELP.
	 */
	private void onPreHelp() {
		onPostState();
	}
	
	private void onPostHelp() {
		Intent in = new Intent(VCAction.ACTION_OPEN_HELP);
		sendBroadcast(in);
	}

	/**
	 * With several contacts, the blank number is set to 1 and the waiting-user thread is started,
	 * so the first contact is opened unless the user picks another. With a single contact, the
	 * post step opens it as soon as the prompt ends.
	 */
	private void onPreLookForSpeech() {
		
		Bundle extras = new Bundle();
		VCContact[] oArr = new VCContact[mResults.getContactCount()];
		for(int i = 0; i < mResults.getContactCount(); ++i)
			oArr[i] = mResults.getContact(i);
		extras.putParcelableArray(ExtraName.EXTRA_NAME_ALL_CONTACT, oArr);

		VCContact contact = mResults.getContact(0);
		boolean bTag = mResults.isByVoiceTag(0);
		mHopperAgent.setMessage(
				String.format("#%s\t&1", mVocab.getHopperPreCommandMessage(2)),
				String.format("$%s", contact.getName()));
		mHopperAgent.setBlankNum((mResults.getContactCount() > 1) ? 1 : 0);
		mPlayback.prepareFind(contact, bTag);
		if (mResults.getContactCount() > 1) {
			waitingUserFunction();
		}
		changeUIState(mState, extras);
		mPlayback.play();
	}

	/**
	 * Marks the prompt as finished for the waiting thread; with several contacts that thread
	 * decides, so nothing more happens here.
	 */
	private void onPostLookForSpeech() {
		mIsAudioPlayEnd = true;
		if (mResults.getContactCount() <= 1) {
			findContact(mResults.getContact(0), mResults.isByVoiceTag(0));
		}
	}	
		
	private void onPreExecuteAP() {
		String appName = mResults.getPackage(0).command;
		Bundle extras = new Bundle();
		extras.putString(ExtraName.EXTRA_NAME_STRING_VALUE, appName);
		changeUIState(mState, extras);
		mHopperAgent.setMessage(
                String.format("#%s\t&1",
                		mVocab.getHopperPreCommandMessage(3)),
                appName);
		DBObjectInfo obj = mResults.getPackage(0);
		mPlayback.prepareExecuteAP(obj, mResults.isByVoiceTag(0));
		mPlayback.play();
	}

	/**
	 * Launches the package's component as a launcher MAIN activity in a new task. If
	 * ActivityNotFoundException is thrown it is only logged, and STAND_BY is not entered because
	 * that call sits inside the try.
	 */
	public void onPostExecuteAP(int index) {
		try {
			changeUIState(VCState.VC_STATE_EXIT);
			DBObjectInfo.ApplicationInfo pkg =
				(DBObjectInfo.ApplicationInfo) mResults.getPackage(index).extraInfo;
			Intent in = new Intent();
			in.setComponent(new ComponentName(pkg.packageName, pkg.className));
			in.addCategory(Intent.CATEGORY_LAUNCHER);
			in.setAction(Intent.ACTION_MAIN);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);		
			startActivity(in);
			this.enterState(VCState.VC_STATE_STAND_BY);
		} catch (ActivityNotFoundException e) {
			Log.e("", e);
		}
	}
	
	/**
	 * Builds ApplicationInfo entries that hold only the class, package and spoken name for the UI
	 * list, sent under the EXTRA_NAME_ALL_CONTACT key. With several candidates the waiting-user
	 * thread will launch the first unless the user picks one.
	 */
	private void onPreConfirmExecuteApSpeech() {
		DBObjectInfo oCont;
		int contactCounts = mResults.getPackageCount();
		oCont = mResults.getPackage(0);
		boolean bTag = mResults.isByVoiceTag(0);
		Bundle extras = new Bundle();
		ApplicationInfo oCnt[] = new ApplicationInfo[contactCounts];
		for (int k = 0; k < contactCounts; ++k) {
			oCnt[k] = new ApplicationInfo();
			DBObjectInfo.ApplicationInfo pkg =
				(DBObjectInfo.ApplicationInfo) mResults.getPackage(k).extraInfo;
			oCnt[k].className = pkg.className;
			oCnt[k].packageName = pkg.packageName;
			oCnt[k].name = mResults.getPackage(k).command;
		}
		extras.putParcelableArray(ExtraName.EXTRA_NAME_ALL_CONTACT, oCnt);
		extras.putString(ExtraName.EXTRA_NAME_STRING_VALUE, oCont.command);
		mHopperAgent.setMessage(
                String.format("#%s\t&1",
                		mVocab.getHopperPreCommandMessage(3)),
                String.format("$%s", oCont.command));
		
		mPlayback.prepareConfirmExecuteAP(oCont, bTag);
		if (mResults.getPackageCount() > 1) {
			mHopperAgent.setBlankNum(1);
			waitingUserFunction();
		}
		changeUIState(VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH, extras);
		mPlayback.play();
	}

	/**
	 * With one candidate the launch follows the prompt directly; with several, the waiting-user
	 * thread handles it.
	 */
	private void onPostConfirmExecuteApSpeech() {
		mIsAudioPlayEnd = true;
		if (mResults.getPackageCount() <= 1) {
			onPostState(VCState.VC_STATE_EXECUTE_AP);
		}
	}
	
	/**
	 * Re-enables both selection gates and the findContact guard at the start of each listening
	 * turn.
	 */
	private void onPreMainASR() {
		m_bActSelEnabled = true;
		m_bLocSelEnabled = true;
		mIsActionIntoOnce = false;
		if (Utility.getCurrUse16kFlag()) {
			mRecognizer.start(mMainRecognizer_16k, "Command1.wav", mState);
		} else
			mRecognizer.start(mMainRecognizer_8k, "Command1.wav", mState);
	}

	/**
	 * The last grammar IDs are saved after checkGrammarCommand so later ordinal picks can rebuild
	 * the message. A recognition failure counts down from 3: 3 to 2 and 2 to 1 ask the user to say
	 * it again, and 1 to 0 closes the dialogue. The no-contact and no-music results play their own
	 * prompt and then say goodbye.
	 */
	private void onPostMainASR() {
		int iState;
		int ret = mVocab.normalize(mRecognizer.getRecognizer());
		
		switch (ret) {
		case Vocabulary.RES_SINGLE_COMMAND:
			iState = checkSingleCommand(mVocab.getSingleCommandID());
			m_iRetry = 3;
			break;
		case Vocabulary.RES_GRAMMAR_COMMAND:
			iState = checkGrammarCommand();
			m_iLastCmd[0] = mVocab.getPreCommandID();
			m_iLastCmd[1] = mVocab.getPostCommandID();
			m_iRetry = 3;
			break;
		case Vocabulary.RES_CALL_BUT_NO_CONTACT:
			mPlayback.prepareNoContact();
			mPlayback.play(false, true);
			iState = VCState.VC_STATE_GOODBYE;
			m_iRetry = 3;
			m_bActSelEnabled = true;
			m_bLocSelEnabled = true;
			break;
		case Vocabulary.RES_PLAY_BUT_NO_MUSIC:
			mPlayback.prepareNoMusic();
			mPlayback.play(false, true);
			iState = VCState.VC_STATE_GOODBYE;
			m_iRetry = 3;
			m_bActSelEnabled = true;
			m_bLocSelEnabled = true;
			break;
		default:
			--m_iRetry;
			if (m_iRetry > 0) {
				iState = VCState.VC_STATE_SAY_AGAIN;
			} else {
				iState = VCState.VC_STATE_CLOSE;
			}
			m_bActSelEnabled = true;
			m_bLocSelEnabled = true;
			break;
		}
		enterState(iState);
	}

	private void onPrePlay() {
		mHopperAgent.setMessage(
                String.format("#%s\t&1",
                		mVocab.getHopperPreCommandMessage(4)),
                mResults.getPackage(0).command);
		DBObjectInfo obj = mResults.getPackage(0);
		mPlayback.preparePlay(obj, mResults.isByVoiceTag(0));
		mPlayback.play();
	}
	
	/**
	 * A single song is sent as its own ID, while an album, artist or playlist is expanded through
	 * Share. Any other type leaves songIds null, and the broadcast then has no play list extra.
	 */
	private void onPostPlay(int idx) {
		int[] songIds = null;
		int type = mResults.getPackage(idx).objectType;
		int databaseId = mResults.getPackage(idx).databaseID;
		switch(type) {
			case DatabaseMgr.DB_OBJ_MUSIC:
				songIds = new int[1];
				songIds[0] = databaseId;
				break;
			case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
				songIds = Share.getSongListForAlbum(this, databaseId);
				break;
			case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
				songIds = Share.getSongListForArtist(this, databaseId);
				break;
			case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST:
				songIds = Share.getSongListForPlaylist(this, databaseId);
				break;
			default:
				break;
		}
		this.sendMusicControl("playlist", songIds);
		this.enterState(VCState.VC_STATE_STAND_BY);
	}
	
	/**
	 * Sends the names and object types as parallel arrays. With several candidates the
	 * waiting-user thread plays the first unless the user picks another.
	 */
	private void onPreConfirmPlaySpeech() {
		DBObjectInfo oCont;
		int contactCounts = mResults.getPackageCount();
		oCont = mResults.getPackage(0);
		boolean bTag = mResults.isByVoiceTag(0);
		Bundle extras = new Bundle();
		String oCnt[] = new String[contactCounts];
		int oType[] = new int[contactCounts];
	
		for (int k = 0; k < contactCounts; ++k) {
			DBObjectInfo pkg =
				mResults.getPackage(k);
			oCnt[k] = pkg.command;
			oType[k] = pkg.objectType;
		}

		extras.putStringArray(ExtraName.EXTRA_NAME_CONTACT_NAME, oCnt);
		extras.putIntArray(ExtraName.EXTRA_NAME_PHONE_STATE, oType);
		extras.putString(ExtraName.EXTRA_NAME_STRING_VALUE, oCont.command);
		mHopperAgent.setMessage(
                String.format("#%s\t&1",
                		mVocab.getHopperPreCommandMessage(4)),
                String.format("$%s", oCont.command));
		
		mPlayback.prepareConfirmPlay(oCont, bTag);
		if (mResults.getPackageCount() > 1) {
			mHopperAgent.setBlankNum(1);
			waitingUserFunction();
		}
		changeUIState(VCState.VC_STATE_CONFIRM_PLAY_SPEECH, extras);
		mPlayback.play();
	}

	/**
	 * With one candidate playback starts right after the prompt; with several, the waiting-user
	 * thread handles it.
	 */
	private void onPostConfirmPlaySpeech() {
		mIsAudioPlayEnd = true;
		if (mResults.getPackageCount() <= 1) {
			onPostState(VCState.VC_STATE_PLAY);
		}
	}
	
	private void onPrePlayMusic() {
		changeUIState(VCState.VC_STATE_PLAY_MUSIC);
		mPlayback.preparePlayMusic();
		mPlayback.play();
	}

	private void onPostPlayMusic() {
		sendMusicControl("play", null);
		this.enterState(VCState.VC_STATE_STAND_BY);
	}

	private void onPreMP3Pause() {
		changeUIState(VCState.VC_STATE_MP3_PAUSE);
		mPlayback.prepareMP3Pause();
		mPlayback.play();
	}

	private void onPostMP3Pause() {
		sendMusicControl("pause", null);
		this.enterState(VCState.VC_STATE_STAND_BY);
	}

	private void onPreMP3Resume() {
		changeUIState(VCState.VC_STATE_MP3_RESUME);
		mPlayback.prepareMP3Resume();
		mPlayback.play();
	}
	
	private void onPostMP3Resume() {
		sendMusicControl("resume", null);
		this.enterState(VCState.VC_STATE_STAND_BY);
	}
	
	private void onPreMP3Previous() {
		changeUIState(VCState.VC_STATE_MP3_PREVIOUS);
		mPlayback.prepareMP3Previous();
		mPlayback.play();
	}
	
	private void onPostMP3Previous() {
		sendMusicControl("previous", null);		
    	this.enterState(VCState.VC_STATE_STAND_BY);
	}
	
	private void onPreMP3Next() {
		changeUIState(VCState.VC_STATE_MP3_NEXT);
		mPlayback.prepareMP3Next();
		mPlayback.play();
	}

	private void onPostMP3Next() {
		sendMusicControl("next", null);		
		this.enterState(VCState.VC_STATE_STAND_BY);
	}
	
	/**
	 * The method name goes under EXTRA_NAME_CONTROL_METHOD, and the song list is added only when
	 * it is non-null.
	 */
	private void sendMusicControl(String action, int[] songs) {
		Intent in = new Intent(VCAction.ACTION_MUSIC_CONTROL);
		Bundle extras = new Bundle();
		extras.putString(ExtraName.EXTRA_NAME_CONTROL_METHOD, action);
		if (songs != null) {
			extras.putIntArray(ExtraName.EXTRA_NAME_PLAY_LIST, songs);
		}
		in.putExtras(extras);
		sendBroadcast(in);
	}
	
	/**
	 * Uses the default locale's time format, and the same string is both shown and spoken.
	 */
	private void onPreTime() {
		Date curTime = new Date();
		DateFormat dateFormat = DateFormat.getTimeInstance();
		String dateString = dateFormat.format(curTime);
		Bundle extras = new Bundle();
		extras.putString(ExtraName.EXTRA_NAME_STRING_VALUE, dateString);
		changeUIState(VCState.VC_STATE_TIME, extras);
		mPlayback.prepareTimeNow(dateString);
		mPlayback.play();
	}
	
	private void onPostTime() {
		this.enterState(VCState.VC_STATE_STAND_BY);
	}
	
	private void onPreMusicIsEmpty() {
		Bundle extras = new Bundle();
		extras.putBoolean(ExtraName.EXTRA_NAME_MUSIC_IS_EMPTY, true);
		changeUIState(VCState.VC_STATE_PLAY_MUSIC, extras);
		mPlayback.prepareNoMusic();
		mPlayback.play();
	}
	
	/**
	 * The UI shows GOODBYE while the close prompt plays; the post step for CLOSE then enters
	 * STAND_BY like GOODBYE does.
	 */
	private void onPreClose() {
		changeUIState(VCState.VC_STATE_GOODBYE);
		mPlayback.prepareClose();
		mPlayback.play();
	}
	
	/**
	 * Stops all audio and recognition, reports the state to the UI and restores the retry count
	 * for the next dialogue.
	 */
	private void onPreStandBy() {
		stop();
		changeUIState(mState);
		m_iRetry = 3;
	};
	
	/**
	 * Opens the contact by database ID; CLEAR_TOP brings an existing contacts screen forward
	 * instead of stacking a new one.
	 */
	private void findingContact(long contactID) {
		Intent in = new Intent(Intent.ACTION_VIEW);
		Log.d("Find Contact : %d", contactID);
		in.setData(Uri.withAppendedPath(ContactMgr.getPeopleContentUri(), Long.toString(contactID)));
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
	}
	
	/**
	 * Lexicon.Create reports an error value in iErr[0]. Either of the two values compared here
	 * clears mDeviceLegalFlag, and only -9002 sets mExpiredDateFlag. Success needs the 8k main
	 * recognizer and, where 16k is supported, the 16k one as well. Any exception is logged and
	 * gives false.
	 */
	private boolean initializeEngine() {
		try {
			int[] iErr = new int[1];
			mLexHandle = Lexicon.Create(this, iErr);
			Log.d("Lexicon Handle : 0x%x", mLexHandle);
			mDeviceLegalFlag =
				iErr[0] != -9001 &&
				iErr[0] != -9002;
			mExpiredDateFlag =
				iErr[0] == -9002;
			if (mLexHandle != 0) {
				mMainRecognizer_8k = mVocab.createMainRecognizer(mLexHandle, false);
				if(Utility.isSupport16KSampleRate()) {
					mMainRecognizer_16k = mVocab.createMainRecognizer(mLexHandle, true);
				}
				Log.d("Main Recognizer : 16k:0x%X, 8k:0x%X", mMainRecognizer_16k, mMainRecognizer_8k);

				if (mMainRecognizer_8k != 0 && (!Utility.isSupport16KSampleRate() || mMainRecognizer_16k != 0)) {
					
					return true;
				}
			}
		} catch (Exception e) {
			Log.e("", e);
		}
		return false;
	}
	
	/**
	 * Reads a prompt string from the VCStaticPrompt section, and a missing key gives an empty
	 * string.
	 */
	private String loadString(String key) {
		return mStaticProfile.getString("VCStaticPrompt", key, "");
	}
	
	private void registerActivityReceiver() {
		mActivityReceiver = new ActivityReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(VCAction.ACTION_START_CVC);
    	filter.addAction(VCAction.ACTION_STOP_CVC);
    	filter.addAction(VCAction.ACTION_SELECT_CONTACT);
    	filter.addAction(VCAction.ACTION_SELECT_PHONE);
    	filter.addAction(VCAction.ACTION_SELECT_DIGIT);
    	filter.addAction(VCAction.ACTION_FIND_CONTACT);
    	filter.addAction(VCAction.ACTION_ACTIVITY_ON);
    	filter.addAction(VCAction.ACTION_ACTIVITY_OFF);
        filter.addAction(VCAction.ACTION_ADD_ALLCOMMANDS);
    	// Only senders holding the app's own signature permission reach the service
    	registerReceiver(mActivityReceiver, filter, "com.prilaren.cvc.permission.CONTROL", null);
	}
	
	/**
	 * Passing mHandler makes onChange run on the looper thread; true also reports changes to URIs
	 * below the trained content URI.
	 */
	private void registerPrilarenDBObserver() {
		mPrilarenDBObserver = new PrilarenDBObserver(mHandler);
		getContentResolver().registerContentObserver(CVCDB.TRAINED_CONTENT_URI, true, mPrilarenDBObserver);
	}
	
	private void destroyRecognizer(int recognizer) {
		if (recognizer != 0) {
			Vsr.DestroyRecognizer(recognizer);
		}
	}
	
	/**
	 * The 16k model flag is switched before each main recognizer is destroyed, matching how
	 * commands are added, so each handle is released under its own rate. Every handle is zeroed
	 * afterwards.
	 */
	private void releaseEngine() {
		if (mLexHandle != 0) {
			Lexicon.Destroy(mLexHandle);
			mLexHandle = 0;
		}
		Vsr.SetVsrUse16kModel(false);
		destroyRecognizer(mMainRecognizer_8k);
		if (Utility.isSupport16KSampleRate()){
			Vsr.SetVsrUse16kModel(true);
			destroyRecognizer(mMainRecognizer_16k);
		}
		destroyRecognizer(mConfirmRecognizer);
		destroyRecognizer(mPlaceRecognizer);
		destroyRecognizer(mNBestRecognizer);
		if (mDigitRecognizer != 0) {
			Digit.DestroyRecognizer(mDigitRecognizer);
		}
		destroyRecognizer(mDigitConfirmRecognizer);
        mMainRecognizer_16k = 0;
		mMainRecognizer_8k= 0;
		mConfirmRecognizer = 0;
		mPlaceRecognizer = 0;
		mNBestRecognizer = 0;
		mDigitRecognizer = 0;
		mDigitConfirmRecognizer = 0;
	}

	/**
	 * The extra object is attached only when it is non-null.
	 */
	private void sendIntentShowError(int errorCode, Parcelable oExt) {
		Intent in = new Intent(VCAction.ACTION_SHOW_ERROR);
		in.putExtra(ExtraName.EXTRA_NAME_ERROR_CODE, errorCode);
		if (oExt != null)
			in.putExtra(ExtraName.EXTRA_NAME_EXT_OBJ, oExt);
		this.sendBroadcast(in);
	}
	
	private void sendIntentShowError(int errorCode) {
		sendIntentShowError(errorCode, null);
	}
	
	private void startDaemon() {
		Intent in = new Intent();
		in.setComponent(new ComponentName(this, Daemon.class));
		startService(in);
	}
	
	/**
	 * Playback is stopped while holding its monitor, which mGreeting also holds while it checks
	 * mActivityOn and calls play. A stop therefore cannot fall between that check and the start of
	 * playback.
	 */
	private void stopAllThread() {
		if (mPlayback != null) {
			synchronized (mPlayback) {
				mPlayback.stop();
			}
		}
		if (mRecognizer != null) {
			mRecognizer.stop();
		}
		mIsWaitingUserStop = true;
	}

	private void unregisterActivityReceiver() {
		if (mActivityReceiver != null)
			unregisterReceiver(mActivityReceiver);
	}
	
	private void unregisterPrilarenDBObserver() {
		if (mPrilarenDBObserver != null)
			getContentResolver().unregisterContentObserver(mPrilarenDBObserver);
	}
	
	/**
	 * Runs in two phases. It polls every 100 ms until the database file exists, sending INIT to
	 * the UI once, then polls until the update flag clears. mbStop ends either phase, and
	 * exceptions, interruption included, are swallowed.
	 */
	private void waitDatabase() {
		try {
			boolean send = false;
            while (!DatabaseMgr.isDatabaseExist(this)) {
                if (!send) {
                    changeUIState(VCState.VC_STATE_INIT);
                    send = true;
                }
                Thread.sleep(100);
				if (mbStop) {
					break;
				}
				Log.i("wait daemon...");
            }
            while (mPrilarenDBUpdating) {
                Log.i("wait private database...");
                Thread.sleep(100);
				if (mbStop) {
					return;
				}
            }
        } catch (Exception e) {}
	}
	
	/**
	 * Runs on its own thread while holding mRecognizer's monitor for the whole rebuild. It waits
	 * for the debounce timer to end, removes every category-8 command from both main recognizers,
	 * then adds one command per selected database object. It clears mPrilarenDBUpdating at the end
	 * so waitDatabase can proceed.
	 */
	private Runnable mAddAllCommandRunnable = new Runnable() {
		@Override
		public void run() {
		    synchronized (mRecognizer){
				Log.i("[mAddCommandRunnable] into mAddCommandRunnable");
			    while (mPrilarenDBUpdateTimer != null) {
			    	try {
						Log.i("wait all scheduled task...");
						Thread.sleep(100);
						if (mbStop) {
							break;
						}
					} catch (Exception e) {
						Log.e("", e);
					}
				}

				long lStart = SystemClock.elapsedRealtime();
				if (!mbStop) {
				if (mMainRecognizer_8k != 0 && (!Utility.isSupport16KSampleRate() || mMainRecognizer_16k != 0)) {
					Vsr.SetVsrUse16kModel(false);
					Vsr.RemoveAllCommandEx(mMainRecognizer_8k, 8);
					if (Utility.isSupport16KSampleRate()) {
						Vsr.SetVsrUse16kModel(true);
						Vsr.RemoveAllCommandEx(mMainRecognizer_16k, 8);
					}
					long lEnd = SystemClock.elapsedRealtime();
					Log.i("RemoveAllCommandEx() use %d ms.", lEnd - lStart);
					lStart = lEnd;
					int sdcard = ToolKit.GetStorageCardStatus();
					boolean sdcardReady = false;
					// A storage status of 1 or 2 counts as ready; any other status skips the
					// music, album, artist and playlist objects.
					if (sdcard == 2 || sdcard == 1)
						sdcardReady = true;
					Log.d("sdcard: %s",sdcardReady);
					try {
						DatabaseMgr dbMgr = new DatabaseMgr(VoiceCommander.this);
						ArrayList<DBObjectInfo> objs = dbMgr.getAllObjectEx(DatabaseMgr.DB_OBJ_ALL);
						if (objs != null) {
							lEnd = SystemClock.elapsedRealtime();
							Log.i("getAllObjectEx() use %d ms.", lEnd - lStart);
							lStart = lEnd;
							DBObjectInfo obj;
							String sCmd;
							boolean isSingle;
							int nCmds, objId;
							nCmds = objs.size();
	
							Log.i("[mAddCommandRunnable] num = %d", nCmds);
							for (int i = 0; i < nCmds; ++i) {
								obj = objs.get(i);			
								// Person objects are added with the single flag set and every
								// other type without it.
								isSingle = obj.objectType == DatabaseMgr.DB_OBJ_PERSON;
								objId    = obj.objectID;
								sCmd     = obj.command;
	
								if (mbStop) {
									break;
								}
								if (sCmd == null || sCmd.length() == 0) {
									continue;
								}
								if (obj.selected == false) {
									continue;
								}
								if (sdcardReady == false) {
									// media objects need the storage card
									switch (obj.objectType) {
									case DatabaseMgr.DB_OBJ_MUSIC:
									case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
									case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
									case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST:
										continue;
									}
								}
								
								// The model flag must match the handle before each call, so it is
								// set to false for the 8k recognizer and to true for the 16k one.
								Vsr.SetVsrUse16kModel(false);
								Vsr.AddCommandEx(mMainRecognizer_8k, sCmd, isSingle, objId, 8);
								if (Utility.isSupport16KSampleRate()) {
									Vsr.SetVsrUse16kModel(true);
									Vsr.AddCommandEx(mMainRecognizer_16k, sCmd, isSingle, objId, 8);
								}
								
								// Only objects marked trained and carrying more than the two
								// length slots also get an AddSDCommand entry.
								if (obj.trained == false) {
									continue;
								}
								int[] modelData = obj.modelData;
								if (modelData == null || modelData.length <= 2) {
									continue;
								}
								Log.d("[mAddAllCommandRunnalbe] add SD command");
								// layout: [8k length, 16k length, 8k states..., 16k states...]
								int size_8k = modelData[0];
								int size_16k = modelData[1];
								
							    String szCmdTag = String.format("%s%s", sCmd, "\t"+"#%^?+"+"\t");
							    
								int[] modelData_8k = new int[size_8k];
								// Example: modelData {3, 2, a, b, c, d, e} gives the 8k array a,
								// b, c copied from offset 2, and the 16k array d, e copied from
								// offset 3 + 2 = 5.
								System.arraycopy(modelData, 2, modelData_8k, 0, size_8k);
								
								Vsr.SetVsrUse16kModel(false);
								Vsr.AddSDCommand(mMainRecognizer_8k, szCmdTag, modelData_8k, modelData_8k.length, objId, 8);
								
								if (Utility.isSupport16KSampleRate()) {
									int[] modelData_16k = new int[size_16k];
									System.arraycopy(modelData, size_8k + 2, modelData_16k, 0, size_16k);
									Vsr.SetVsrUse16kModel(true);
									Vsr.AddSDCommand(mMainRecognizer_16k, szCmdTag, modelData_16k, modelData_16k.length, objId, 8);						
								}
							}
							lEnd = SystemClock.elapsedRealtime();
							Log.i("Add %d commands use %d ms.", nCmds, lEnd - lStart);
						} else {
							Log.i("[mAddCommandRunnable] no central command to add");
						}
					} catch (Exception e) {
						Log.e("[mAddAllCommandRunnalbe] ", e);
					}
				} else {
					Log.e("mAddAllCommandRunnalbe() : mMainRecognizer is null");
				}
				}
				// Cleared even when loading stopped early or failed, so waitDatabase is not left
				// blocking on it.
				mPrilarenDBUpdating = false;
			}
		}
	};

	/**
	 * First work done on the looper. It builds the engine and chooses the failure code, 104 only
	 * when the device flag is false and the expiry flag is set, otherwise 102. It then waits for
	 * the database, loads commands if the recognizer has no central commands, and enters GREETING.
	 */
	private Runnable mInitialization = new Runnable() {
		@Override
		public void run() {
			Log.i("Runnable() mInitialization");
			Log.i("mInitialization (1)");
			if (!checkEngine()) {
				sendIntentShowError(100);
			} else if (!mbStop){
				Log.i("mInitialization (2)");
				mEngineOK = initializeEngine();
				if (!mEngineOK) {
					if (!mDeviceLegalFlag && mExpiredDateFlag) {
						sendIntentShowError(104);
					} else {
						sendIntentShowError(102);
					}
				} else if (!mbStop){
					Log.i("mInitialization (3)");
					waitDatabase();
					Log.i("mInitialization (4)");

					Log.d("Single command count : %d", Vsr.GetNumCommandEx(mMainRecognizer_8k, 1));
					Log.d("Pre command count : %d", Vsr.GetNumCommandEx(mMainRecognizer_8k, 2));
					Log.d("Central command count : %d", Vsr.GetNumCommandEx(mMainRecognizer_8k, 8));
					Log.d("Post command count : %d", Vsr.GetNumCommandEx(mMainRecognizer_8k, 4));
					if(Vsr.GetNumCommandEx(mMainRecognizer_8k, 8)<=0){
						Log.i("[mInitialization] Central commands are empty, we all commands.");
						// Recording the file time here stops mGreeting from starting a second
						// rebuild for the same database.
						mDBtime = DatabaseMgr.getDBFileTime(VoiceCommander.this, DatabaseMgr.DB_OBJ_ALL);
						if (!mbStop) {
							VoiceCommander.this.addAllCommand();
						}
					}				
					Log.i("mInitialization (5)");
					VoiceCommander.this.enterState(VCState.VC_STATE_GREETING);
				}
			}			
		}
	};

	///////////////////////////////////////////////////////////////
	//  inner class
	///////////////////////////////////////////////////////////////
	private class ActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			Log.d("Got %s",action);
			if (action.compareTo(VCAction.ACTION_START_CVC) == 0) {
				stop();
				mActivityOn = intent.getBooleanExtra(ExtraName.EXTRA_NAME_ACTIVITY_STATE, false);
				enterState(VCState.VC_STATE_GREETING);
			} else if (action.compareTo(VCAction.ACTION_STOP_CVC) == 0) {
				stop();
			} else if (action.compareTo(VCAction.ACTION_ACTIVITY_ON) == 0) {
				mActivityOn = true;
			} else if (action.compareTo(VCAction.ACTION_ACTIVITY_OFF) == 0) {
				// Besides stopping audio, the pending message is sent at once because no prompt
				// end will trigger it.
				mActivityOn = false;
				stopAllThread();
				mHopperAgent.send();
			} else if (action.compareTo(VCAction.ACTION_SELECT_PHONE) == 0) {
				// A phone selection is honoured only while m_bLocSelEnabled is set, and both gates
				// are cleared either way.
				if (m_bLocSelEnabled) {
					usePhoneId(extras.getInt(ExtraName.EXTRA_NAME_SELECT_INDEX));
				} else {
					Log.d("Selection of location ignored");
				}
				m_bActSelEnabled = false;
				m_bLocSelEnabled = false;
			} else if (action.compareTo(VCAction.ACTION_ADD_ALLCOMMANDS) == 0) {
				addAllCommand();
			} else if (!m_bActSelEnabled) {
				Log.d("Selection ignored");
			} else if (action.compareTo(VCAction.ACTION_SELECT_CONTACT) == 0) {
				int idx = extras.getInt(ExtraName.EXTRA_NAME_SELECT_INDEX);
                Log.i("mState=%d",mState);
				if (mState == VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH) {
					useOpenApplication(idx);
				} else if (mState == VCState.VC_STATE_CONFIRM_PLAY_SPEECH) {
					usePlayPackage(idx);
				} else {
					useContact(idx);
				}
				m_bActSelEnabled = false;
			} else if (action.compareTo(VCAction.ACTION_SELECT_DIGIT) == 0) {
				usePhoneNumber(extras.getInt(ExtraName.EXTRA_NAME_SELECT_INDEX));
				m_bActSelEnabled = false;
			} else if (action.compareTo(VCAction.ACTION_FIND_CONTACT) == 0) {
				int iIdx = extras.getInt(ExtraName.EXTRA_NAME_SELECT_INDEX);
				findContact(mResults.getContact(iIdx), mResults.isByVoiceTag(iIdx));
				m_bActSelEnabled = false;
			}
		}
	}
	
	/**
	 * Debounces database changes. Each change sets mUpdating, and a timer ticking every 500 ms
	 * clears it; the first tick that finds it already false cancels the timer and reloads. Changes
	 * at 0 and 300 ms are cleared by the ticks at 0 and 500, so the tick at 1000 reloads.
	 */
	private class PrilarenDBObserver extends ContentObserver {
		private volatile boolean mUpdating = false;

		public PrilarenDBObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.i("Prilaren DB onChange");
			mPrilarenDBUpdating = true;
			mUpdating = true;
			if (mPrilarenDBUpdateTimer == null) {
				mPrilarenDBUpdateTimer = new Timer();
				mPrilarenDBUpdateTimer.schedule(new DBStateTask(), 0, 500);
			}
			super.onChange(selfChange);
		}

		private class DBStateTask extends TimerTask{
        	@Override
			public void run() {
				if (mUpdating) {
					Log.i("PrilarenDBObserver():mUpdating is true");
					mUpdating = false;
				} else {
					Log.i("PrilarenDBObserver():mUpdating is false");
					mPrilarenDBUpdateTimer.cancel();
					mPrilarenDBUpdateTimer.purge();
					mPrilarenDBUpdateTimer = null;
					// While a load is still running no new one starts here, and mDBtime is left
					// alone so the file-time check in mGreeting can still pick up the change.
					if (mAddCommandThread == null || !mAddCommandThread.isAlive()) {
						mDBtime = DatabaseMgr.getDBFileTime(VoiceCommander.this, DatabaseMgr.DB_OBJ_ALL);						
						VoiceCommander.this.addAllCommand();						
					}
				}
			}
		}
	}
	
	/**
	 * Speaks the chosen contact only when there were several candidates, then opens it by database
	 * ID and enters STAND_BY.
	 */
	private class FindContactRunnable implements Runnable {
		VCContact mContact = null;
		boolean m_bTag = false;
		
		public FindContactRunnable(VCContact contact, boolean bTag) {
			mContact = contact;
			m_bTag = bTag;
		}

		@Override
		public void run() {
			if (mContact != null) {
				if (mResults.getContactCount() > 1) {
					mPlayback.prepareFindContact(mContact, m_bTag);
					mPlayback.play(false, true);
				}
				VoiceCommander.this.findingContact(mContact.getDatabaseID());
				VoiceCommander.this.enterState(VCState.VC_STATE_STAND_BY);
			}
		}
	}
	
	/**
	 * Parcels only the year, month and day, so the time of day is lost on the other side.
	 */
	public static class ParcelCalnendar extends GregorianCalendar implements Parcelable {
		private static final long serialVersionUID = 270264271764681637L;
		
		public ParcelCalnendar(int iYear, int iMon, int iDay) {
			super();
			GregorianCalendar.getInstance();
			set(iYear, iMon, iDay);
		}

		public ParcelCalnendar(long lTime) {
			super();
			GregorianCalendar.getInstance();
			setTimeInMillis(lTime);
		}
		
		public ParcelCalnendar(Date oDate) {
			super();
			GregorianCalendar.getInstance();
			setTime(oDate);
		}
		
		/**
		 * Formats the previous day unless the time is 23:59. For example, 10:00 on the 5th gives
		 * the 4th, and 23:59 on the 5th gives the 5th.
		 */
		public String getDateString(){
			GregorianCalendar oBuf = this;
			if (this.get(Calendar.HOUR_OF_DAY) < 23 || this.get(Calendar.MINUTE) < 59) {
				oBuf = new GregorianCalendar();
				oBuf.setTimeInMillis(this.getTimeInMillis() - 86400000L);
			}
			
			return DateFormat.getDateInstance().format(oBuf.getTime());
		}

		@Override
		public int describeContents() {
			return 1;
		}

		public static final Parcelable.Creator<ParcelCalnendar> CREATOR = new ParcelCalnendarCreator();
		
		/**
		 * Written as year, month, day; createFromParcel reads them in the same order, because Java
		 * evaluates constructor arguments left to right.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(get(Calendar.YEAR));
			dest.writeInt(get(Calendar.MONTH));
			dest.writeInt(get(Calendar.DAY_OF_MONTH));
		}
		
		private static class ParcelCalnendarCreator implements Parcelable.Creator<ParcelCalnendar> {
			@Override
			public ParcelCalnendar createFromParcel(Parcel source) {
				return new ParcelCalnendar(source.readInt(),
				                           source.readInt(),
				                           source.readInt());
			}

			@Override
			public ParcelCalnendar[] newArray(int size) {
				return (size >= 0) ? new ParcelCalnendar[size] : null;
			}
		}
	}
	
	/**
	 * Runs on the worker looper. A play end advances the dialogue only when arg1 is MSG_PLAY_OK,
	 * so failed playback leaves it where it is. A recognize end sets m_bExecAp after getResult has
	 * run.
	 */
	private class ServiceHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VCMessage.MSG_PLAY_END:
				Log.i("ServiceHandler : VCMessage.MSG_PLAY_END");
				if (msg.arg1 == VCMessage.MSG_PLAY_OK) {
					VoiceCommander.this.onPlayEnd();
					if (mHopperAgent != null) {
						mHopperAgent.send();
					}
				}
				break;
			case VCMessage.MSG_RECOGNIZE_END:
				Log.i("ServiceHandler : VCMessage.MSG_RECOGNIZE_END");
				VoiceCommander.this.getResult(msg.arg1, msg.arg2, msg.obj);
				m_bExecAp = true;
				break;
			case VCMessage.MSG_SEND_HOPPER_MESSAGE:
				Log.i("ServiceHandler : VCMessage.MSG_SEND_HOPPER_MESSAGE");
				if (mHopperAgent != null) {
					mHopperAgent.send();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	private class UsePhoneNumberRunnable implements Runnable {
		int mIndex = -1;
		
		public UsePhoneNumberRunnable(int index) {
			mIndex = index;
		}
		
		@Override
		public void run() {
			// -1 is the default index, and this runnable does nothing for it.
			if (mIndex != -1) {
				mResults.usePhoneNumber(mIndex);
				VoiceCommander.this.dial(mResults.getPhoneNumber(0).getNumber());
			}
		}
	}

	private class UsePhoneIdRunnable implements Runnable {
		int mPhoneId = -1;
		public UsePhoneIdRunnable (int phone_id) {
			mPhoneId = phone_id;
		}

		@Override
		public void run() {
			// Only non-negative IDs dial, and type -1 makes onPreDial play the generic dialing
			// prompt.
			if (mPhoneId >= 0) {
				VoiceCommander.this.dial(mPhoneId, -1, null);
			}
		}
	}

	/**
	 * Stops audio, waits for the database and rebuilds the command lists when the file time is
	 * newer. It then joins the loading thread so the recognizers are complete before listening.
	 * Music commands are removed while the music service is unavailable. Only while the activity
	 * is visible does it show the expiry dialog once, update the UI, bind the agent and pick the
	 * prompt for GREETING or SAY_AGAIN.
	 */
	private Runnable mGreeting = new Runnable() {
		public void run() {
			Log.i("mGreeting (1)");
			stopAllThread();
			Log.i("mGreeting (2)");
			waitDatabase();
			Log.i("mGreeting (3)");
			if (mAddCommandThread == null || !mAddCommandThread.isAlive()) {
				long time = DatabaseMgr.getDBFileTime(VoiceCommander.this, DatabaseMgr.DB_OBJ_ALL);
				if (mDBtime < time){
					mDBtime = time;
					Log.d("[mGreeting] database change, add all central command");
					VoiceCommander.this.addAllCommand();
				}					
			}
			
			// Joined in a loop because an interrupted join returns while the thread is still
			// alive.
			if (mAddCommandThread != null) {
				while (mAddCommandThread.isAlive()) {
					try {
						mAddCommandThread.join();
					} catch (InterruptedException e) {
						Log.e("", e);
					}
				}
			}
			if (!VoiceCommanderActivity.isMusicServAvailable()) {// do not recognize music command when music service is not available
				if (mVocab != null) {
					if (mMainRecognizer_8k !=0)  {
					   mVocab.removeMusicCmd(mMainRecognizer_8k);
					}
					if (mMainRecognizer_16k != 0 ) {
					    mVocab.removeMusicCmd(mMainRecognizer_16k);
					} 
				}				
			}
			if (mActivityOn) {
				if (!mDeviceLegalFlag && !m_bExpDate) {
					Date oDate = new Date();
					VCUtil.getExpDate(oDate);
					sendIntentShowError(103, new ParcelCalnendar(oDate)); // show expire dialog
					m_bExpDate = true;
				}				
				Log.i("mGreeting (4)");
				changeUIState(mState);
				Log.i("mGreeting (5)");
				mHopperAgent.bindService();
				Log.i("mGreeting (6)");
				if (!checkCommandWaves()) {
					sendIntentShowError(101);
				} else {
					Log.i("mGreeting (7)");
					if (!mEngineOK) { 
						sendIntentShowError(102);
					} else {
						Log.i("mGreeting (8)");
						Log.i("mGreeting (9)");
						if (mState == VCState.VC_STATE_GREETING) {
							mPlayback.prepareSayCommand();
							mHopperAgent.setMessage("#CVC_SAYCOMMAND", null);
						} else if (mState == VCState.VC_STATE_SAY_AGAIN) {
							mPlayback.prepareSayAgain();
							mHopperAgent.setMessage("#CVC_SAYAGAIN", null);
						}
						Log.i("mGreeting (10)");
						// mActivityOn is checked again under the playback monitor because the
						// activity may have been hidden since the outer check.
						synchronized (mPlayback) {
							if (mActivityOn) {
								mPlayback.play();
							}
						}
					}
				}
				// The dialing fields are reset only on the visible path, so a new dialogue starts
				// with no type or number.
				mDialingPhoneID = -1;
				mDialingPhoneType = -1;	
				mDialingPhoneString = null;
	   			mDialingIsUseID = false;
		    }	
		}
	};
	
	/**
	 * Written by the dial methods and read by onPreDial, onPostDial and the place confirmation
	 * steps; an ID or type of -1 means none.
	 */
	private int mDialingPhoneID = 0;
	private int mDialingPhoneType = -1;
	private String mDialingPhoneString = null;
	private boolean mDialingIsUseID = true;

	/**
	 * Gives the user a window to choose: ten 500 ms sleeps, about 5 s, then 30 ms polls until the
	 * prompt has finished, and a stop request ends either wait. It then acts on the first
	 * candidate for the current mState, on this thread rather than the looper.
	 */
	private Runnable mWaitingUserRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				for (int i = 10;--i>=0;) {
					Thread.sleep(500);
					if (mIsWaitingUserStop) {
						return;
					}
				}
				while (!mIsAudioPlayEnd) {
					Thread.sleep(30);
					if (mIsWaitingUserStop) {
						return;
					}
				}
			} catch (Exception e) {}
			switch(mState) {
			case VCState.VC_STATE_LOOK_FOR_SPEECH:
				findContact(mResults.getContact(0), mResults.isByVoiceTag(0));
				break;
			case VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH:
				onPostState(VCState.VC_STATE_EXECUTE_AP);
				break;
			case VCState.VC_STATE_CONFIRM_PLAY_SPEECH:
				onPostState(VCState.VC_STATE_PLAY);
				break;
			default:
				break;
			}			
		}
	};
	
	/**
	 * The previous thread is stopped and joined before the flags are reset, so it cannot see a
	 * cleared stop flag and act on stale state.
	 */
	private void waitingUserFunction() {
		while(mWaitingUserThread != null && mWaitingUserThread.isAlive()) {
			mIsWaitingUserStop = true;
			try {
				mWaitingUserThread.join();
			} catch (Exception e) {}
		}
		mIsWaitingUserStop = false;
		mIsAudioPlayEnd = false;
		mWaitingUserThread = new Thread(mWaitingUserRunnable);
		mWaitingUserThread.start();
	}
}
