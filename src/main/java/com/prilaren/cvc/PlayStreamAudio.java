/*
 * Queues spoken prompts as audio items and plays them through a 16 kHz mono 16-bit AudioTrack on a
 * background thread. The prepare methods clear the queue, append prompt IDs, TTS text, voice tags,
 * digits or silence through the add methods, and some record a RES_ code for getPlayResult().
 * play() stops any earlier run and starts mPlaybackRunnable, which passes the queue to
 * PlayStreamMgr; audioCallbackMethod writes the PCM it receives to the track and counts frames.
 * The thread then waits for the end marker, a timeout or stop(), releases the track and posts
 * MSG_PLAY_END. init() must run before play(), stop() or release(), since they use the manager it
 * creates.
 */
package com.prilaren.cvc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;

import com.prilaren.cvc.enums.VCMessage;
import com.prilaren.cvc.enums.VCWaveID;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.engine.PlayStreamMgr;
import com.prilaren.utility.Log;

import java.util.Arrays;
import java.util.Vector;

public class PlayStreamAudio implements PlayStreamMgr.AudioCallback, AudioTrack.OnPlaybackPositionUpdateListener {
    private static final String LOG_TAG = "PlayStreamAudio";
    private Context mContext;
    private Handler mHandler;
    /**
     * Flat queue of pairs: an int[1] holding the item type, then that type's argument. The types
     * are 0 with an int[] prompt ID, 1 with a TTS string, 2 with a byte[], 3 with a file path
     * string, 4 with a short[] buffer and 5 with an int[] length in ms. The whole queue goes to
     * PlayStreamMgr.process() as one array.
     */
    private Vector<Object> mItems;
    private PlayStreamMgr mStreamMgr;
    private AudioTrack mAudioTrack = null;
    private Thread mPlayThread = null;
    /**
     * Set only by prepare methods, never by playback; a prepare method that doesn't set it leaves
     * the previous value in place.
     */
    private int mPlayResult = RES_NO_RESULT;
    /**
     * Read by the playback thread when it finishes, to decide whether MSG_PLAY_END is sent.
     */
    private boolean mIsPostAtEnd = true;
    /**
     * Set true when the thread starts; stop() clears it, which makes audioCallbackMethod drop
     * further data and ends the wait loop with MSG_PLAY_ABORT.
     */
    private boolean mIsPlaying = false;
    /**
     * Count of 16-bit samples written in the current run; it places the end marker and sizes the
     * timeout.
     */
    private int mCountFrames;
    /**
     * Time the first chunk of the run was written; the timeout is measured from here.
     */
    private long mPlayStartTime;

    /**
     * Result codes run from 1 to 9, each one more than the last, and are only reported through
     * getPlayResult().
     */
    public static final int RES_NO_RESULT = 1;
    public static final int RES_CALL_AT_LOCATION = RES_NO_RESULT + 1;
    public static final int RES_CALL_LOCATIONS = RES_NO_RESULT + 2;
    public static final int RES_NO_LOCATION = RES_NO_RESULT + 3;
    public static final int RES_NO_PHONES = RES_NO_RESULT + 4;
    public static final int RES_HOMONYM = RES_NO_RESULT + 5;
    public static final int RES_HISTORYCALL = RES_NO_RESULT + 6;
    public static final int RES_PLAY_MUSIC = RES_NO_RESULT + 7;
    public static final int RES_PLAY_MUSIC_EMPTY = RES_NO_RESULT + 8;
    /**
     * Body of the playback thread; playResult starts as MSG_PLAY_OK and becomes MSG_PLAY_ABORT
     * only if the track can't be used or stop() ends the wait.
     */
    private Runnable mPlaybackRunnable = new Runnable() {
        public void run() {
            int playResult = VCMessage.MSG_PLAY_OK;
            long lWaitTime;
            
            Log.i("playback thread into");
            mIsPlaying = true;

            // Any track still referenced is released before the reference is replaced below.
            if (null != mAudioTrack) {
                mAudioTrack.release();
            }
            
            int nMinSize = AudioTrack.getMinBufferSize(16000, 
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                    AudioFormat.ENCODING_PCM_16BIT);  // size in bytes
            
            // 32000 bytes is one second of 16 kHz 16-bit mono. The multiple is ceil(32000 /
            // nMinSize), capped at 20. Example: 3000 gives 34999 / 3000 = 11, so 33000 bytes; 1000
            // gives 32, capped to 20, so 20000 bytes, still under one second. Sizes of 32000 or
            // more are used as returned.
            if (nMinSize < 32000) {
                // add extra buffer memory for smooth playback when device's buffer size is too small.
                final int MAX_BUF_MULTIPLE = 20;
                int nMultiple = 32000 + nMinSize - 1;
                nMultiple /= nMinSize;
                if (nMultiple > MAX_BUF_MULTIPLE) {
                    nMultiple = MAX_BUF_MULTIPLE;
                }
                nMinSize *= (nMultiple);
            }
            Log.i(LOG_TAG, "set AudioTrack buffer size = " + nMinSize);
            
            // MODE_STREAM lets audioCallbackMethod write the PCM chunk by chunk as it arrives.
            mAudioTrack = new AudioTrack (
                    AudioManager.STREAM_SYSTEM,
                    16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    nMinSize,
                    AudioTrack.MODE_STREAM);
            
            if (mAudioTrack == null) {
                mIsPlaying = false;
                playResult = VCMessage.MSG_PLAY_ABORT;
                Log.i("fail to create AudioTrack object.");
            } else {
                mAudioTrack.setPlaybackPositionUpdateListener(PlayStreamAudio.this);
            
                // stop() may have cleared the flag between the start of run() and here, or the
                // device may have refused the track. In either case no audio is played.
                if (mIsPlaying && AudioTrack.STATE_INITIALIZED == mAudioTrack.getState()) {
                    while (AudioTrack.STATE_INITIALIZED != mAudioTrack.getState()) {
                        try {
                            Thread.sleep(30);
                        } catch (Exception e) {
                            // do nothing;
                        }
                        Log.d("waiting for AudioTrack state ready!");
                    }
                    
                    // Reset so audioCallbackMethod records mPlayStartTime on the first chunk of
                    // this run.
                    mCountFrames = 0;
                    mAudioTrack.play();
                    // This object was given to the manager as its AudioCallback in init(); the
                    // code reads mCountFrames afterwards as the total written by
                    // audioCallbackMethod during this call.
                    mStreamMgr.process(mItems.toArray());
                    
                    if (mCountFrames > 0) {
                        // setting wait timeout to avoid lock forever!!
                        lWaitTime = mCountFrames / 16;
                        if (lWaitTime < 2000) {
                            lWaitTime += 1000;
                        } else if (lWaitTime < 5000) {
                            lWaitTime += 2000;
                        } else if (lWaitTime < 10000) {
                            lWaitTime += 3000;
                        } else {
                            lWaitTime += 5000;
                        }

                        // waits playback stop
                        mAudioTrack.setNotificationMarkerPosition(mCountFrames);
                        Log.d("mCountFrames=%d", mCountFrames);

                        // writes dummy data for end of playback position marker.
                        if ((mCountFrames << 1) < nMinSize) {
                            // mCountFrames << 1 is the bytes written; the zeros top the total up
                            // to nMinSize. Example: 4000 frames are 8000 bytes, so a 33000-byte
                            // buffer gets 25000 zero bytes. The pad lies after the marker frame,
                            // so onMarkerReached still fires at the end of the real audio.
                            int nSize = nMinSize - (mCountFrames << 1);
                            byte[] wavBuf = new byte[nSize];
                            Arrays.fill(wavBuf, (byte) 0);
                            mAudioTrack.write(wavBuf, 0, nSize);
                        }
                        // Polls every 50 ms. onMarkerReached stopping the track ends the loop
                        // normally; a timeout stops the track but keeps MSG_PLAY_OK; a cleared
                        // mIsPlaying gives MSG_PLAY_ABORT.
                        while (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                // do nothing;
                            }
                            if (SystemClock.elapsedRealtime() - mPlayStartTime > lWaitTime) {
                                Log.d("Timeout for waiting AudioTrack playback stop!");
                                mAudioTrack.stop();
                                break;
                            }
                            
                            if (!mIsPlaying) {
                                playResult = VCMessage.MSG_PLAY_ABORT;
                                break;
                            }
                        }
                    } else {
                        // No frames were written, so there is nothing to wait for.
                        mAudioTrack.stop();
                    }
                    
                    // Releasing and nulling the reference keeps stop() and audioCallbackMethod
                    // from touching this track again.
                    mAudioTrack.release();
                    mAudioTrack = null;
                    mIsPlaying = false;
                    Log.i("playback thread leave");
                } else {
                    // strange case, not support ...
                    mAudioTrack.release();
                    mAudioTrack = null;
                    playResult = VCMessage.MSG_PLAY_ABORT;
                }
            }
            
            // Sent from the playback thread with playResult as arg1, in the abort cases as well.
            if (mIsPostAtEnd && mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(VCMessage.MSG_PLAY_END, playResult, 0));
                Log.i("post message at playback end.");
            }
        }
    };

    /**
     * With a null handler the playback thread sends no MSG_PLAY_END.
     */
    public PlayStreamAudio(Context context, Handler resultHandler) {
        mContext = context;
        mHandler = resultHandler;
        mItems = new Vector<Object>();
    }
    
    /**
     * Builds the manager with this object as its audio callback; false means the manager's own
     * init failed.
     */
    public boolean init() {
        boolean result = true;
        mStreamMgr = new PlayStreamMgr(this);
        if (!mStreamMgr.init()) {
            Log.d("PlayStreamMgr init fail!");
            result = false;
        }
        return result;
    }
    
    /**
     * stop() joins the playback thread before the manager it uses is released.
     */
    public void release() {
        stop();
        mStreamMgr.release();
    }
    
    /**
     * Every prepare method calls this first, so each one replaces the queue rather than appending
     * to it.
     */
    public void clearItems() {
        mItems.clear();
    }
    
    public void addPreRecAudioItem(int preRecID) {
        int[] items = new int[1];
        items[0] = preRecID;
        addAudioItem(0, items);
    }
    
    /**
     * Reads the language ID from the ini each call. Example: LanguageID 2 and ttsType 1 give "CB"
     * followed by msg; -1, the default passed to getInt, gives '@'.
     */
    public void addTTSAudioItem(String msg, int ttsType) {
        StringBuffer strBuffer = new StringBuffer();
        // first char is the language ID, offset from 'A'.
        int languageID = new VCStaticIni(mContext).getInt("Main", "LanguageID", -1);
        strBuffer.append((char) ('A' + languageID));
        // second char is the TTS type, offset from 'A'.
        strBuffer.append((char) ('A' + ttsType));
        strBuffer.append(msg);
        String strTtsMsg = strBuffer.toString();
        addAudioItem(1, strTtsMsg);
    }
    
    public void addGSMAudioItem(byte[] gsmVoice) {
        addAudioItem(2, gsmVoice);
    }
    
    public void addWaveFileAudioItem(String wavFile) {
        addAudioItem(3, wavFile);
    }
    
    /**
     * Element 0 is overwritten in the caller's array and the array is queued by reference, so real
     * samples must start at index 1. An empty array adds nothing.
     */
    public void addWaveBufferAudioItem(short[] wavBuf, boolean bIs16K) {
        if (wavBuf.length > 0) {
            // first data of wave buffer is sample rate type: 0 means 16K, otherwise 1.
            wavBuf[0] = (short) (bIs16K ? 0 : 1);
            addAudioItem(4, wavBuf);
        }
    }
    
    public void addSilenceAudioItem(int lenInMS) {
        int[] args = new int[1];
        args[0] = lenInMS;
        addAudioItem(5, args);
    }
    
    /**
     * Opens a DatabaseMgr for each call and releases it before using the record. If no record is
     * found nothing is added, so the surrounding prompts play with nothing between them. The voice
     * tag is used only when bPlayVT is set, the record is trained and it has voice data; otherwise
     * the name is spoken with TTS type 1.
     */
    public void addContactPlayItem(VCContact contact, boolean bPlayVT) {
        DatabaseMgr dbMgr = new DatabaseMgr(mContext);
        if (null != dbMgr) {
            DBObjectInfo objInfo = dbMgr.getObject(DatabaseMgr.DB_OBJ_PERSON, contact.getID(), true);
            dbMgr.release();
            if (null != objInfo) {
                if (bPlayVT && objInfo.trained && objInfo.voiceData != null) {
                    addGSMAudioItem(objInfo.voiceData);
                } else {
                    addTTSAudioItem(contact.getName(), 1);
                }
            }
        }
    }
    
    /**
     * Uses the same voice-tag rule as addContactPlayItem. Otherwise it speaks objInfo.command with
     * TTS type 1 for music artists and 0 for anything else.
     */
    public void addDBObjectInfoPlayItem(DBObjectInfo objInfo, boolean bPlayVT) {
        if (null != objInfo) {
            if (bPlayVT && objInfo.trained && objInfo.voiceData != null) {
                addGSMAudioItem(objInfo.voiceData);
            } else {
                int nTTSType = 0;
                if (objInfo.objectType == DatabaseMgr.DB_OBJ_MUSIC_ARTIST) {
                    nTTSType = 1;
                }
                addTTSAudioItem(objInfo.command, nTTSType);
            }
        }
    }
    
    // maps a digit to its pre-recorded prompt ID
    public void addDigitPlayItem(char digit) {
        // Any character other than '0' to '9' falls back to IDW_SILENCE.
        int resID = VCWaveID.IDW_SILENCE;
        switch (digit) {
        case '0':
            resID = VCWaveID.IDW_D0;
            break;
            
        case '1':
            resID = VCWaveID.IDW_D1;
            break;
            
        case '2':
            resID = VCWaveID.IDW_D2;
            break;
            
        case '3':
            resID = VCWaveID.IDW_D3;
            break;
            
        case '4':
            resID = VCWaveID.IDW_D4;
            break;
            
        case '5':
            resID = VCWaveID.IDW_D5;
            break;
            
        case '6':
            resID = VCWaveID.IDW_D6;
            break;
            
        case '7':
            resID = VCWaveID.IDW_D7;
            break;
            
        case '8':
            resID = VCWaveID.IDW_D8;
            break;
            
        case '9':
            resID = VCWaveID.IDW_D9;
            break;
            
        }
        addPreRecAudioItem(resID);
    }
    
    /**
     * Each call adds two entries. Example: prepareDialing leaves {0}, {IDW_SILENCE}, {0},
     * {IDW_DIALING}.
     */
    private void addAudioItem(int audioType, Object args) {
        int[] items = new int[1];
        items[0] = audioType;
        mItems.add(items);
        mItems.add(args);
    }
    
    /**
     * Posts MSG_PLAY_END at the end and returns without waiting.
     */
    public void play() {
        play(true, false);
    }
    
    /**
     * An empty queue does nothing and posts no message, even when bPostMsg is true. stop() runs
     * before mIsPostAtEnd is set, so an earlier run that reads the flag at its end has already
     * finished. The queue isn't cleared, so the same items can be played again.
     */
    public void play(boolean bPostMsg, boolean bSync) {
        if (mItems.size() > 0) {
            stop();
            mIsPostAtEnd = bPostMsg;
            mPlayThread = new Thread(mPlaybackRunnable);
            mPlayThread.setPriority(Thread.NORM_PRIORITY + 1);
            mPlayThread.start();
            // If the join is interrupted, mPlayThread stays set and the next stop() joins it
            // again.
            if (bSync) {
                try {
                    if (null != mPlayThread) {
                        mPlayThread.join();
                        mPlayThread = null;
                    }
                } catch (InterruptedException e) {
                    
                }
            }
        }
    }
    
    /**
     * Clearing the flag first makes the callback drop data and the wait loop abort. The manager
     * and then the track are stopped before the join. The 500 ms sleep runs every time, even with
     * nothing playing, so each play() with items waits at least that long before starting. An
     * interrupt skips the sleep.
     */
    public synchronized  void stop() {
        mIsPlaying = false;
        mStreamMgr.stop();
        if (null != mAudioTrack) {
            try {
                mAudioTrack.stop();
            } catch (Exception e) {
                // do nothing;
            }
        }
        try {
            if (null != mPlayThread) {
                mPlayThread.join();
                mPlayThread = null;
            }
            // waits 0.5 seconds
            Thread.sleep(500);
        } catch (InterruptedException e) {
            
        }
    }
    
    /**
     * Returns the code from the last prepare method that set one; the playback outcome travels in
     * MSG_PLAY_END instead.
     */
    public int getPlayResult() {
        return mPlayResult;
    }
    
    /**
     * Data that arrives with no track, or after stop(), is dropped. lpVoid is unused and 0 is
     * returned in every case. Example: a 640-byte chunk adds 320 frames, 20 ms at 16 kHz.
     */
    @Override
    public int audioCallbackMethod(int lpVoid, byte[] wavBuf, int size) {
        // callback implement function
        if (size > 0 && mAudioTrack != null && mIsPlaying) {
            mAudioTrack.write(wavBuf, 0, size);  // 16-bit, size in bytes
            if (mCountFrames == 0) {
                // Records the play start time.
                mPlayStartTime = SystemClock.elapsedRealtime(); 
            }
            mCountFrames += (size >> 1);  // convert to short array frames
        }
        return 0;
    }
        
    /**
     * Stopping the track here moves it out of PLAYSTATE_PLAYING, which is what ends the wait loop
     * normally; any exception is ignored.
     */
    @Override
    public void onMarkerReached(AudioTrack track) {
        Log.i("onMarkerReached()");
        try {
            track.stop();
        } catch (Exception e) {
        }
    }
        
    @Override
    public void onPeriodicNotification(AudioTrack track) {
        // do nothing
    }
    
    /**
     * bestPhoneType takes the codes 1, 2 and 4 that prepareCallLocations reads as home, work and
     * mobile bits. Each picks a prompt pair around the contact's name; any other value uses 529
     * and 530.
     */
    public void prepareCallAtLocation(VCContact contact, boolean bPlayTag, int bestPhoneType) {
        clearItems();
        if (bestPhoneType == 1) {
            addPreRecAudioItem(523);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(524);
        } else if (bestPhoneType == 4) {
            addPreRecAudioItem(527);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(528);
        } else if (bestPhoneType == 2) {
            addPreRecAudioItem(525);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(526);
        } else {
            addPreRecAudioItem(529);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(530);
        }
        mPlayResult = RES_CALL_AT_LOCATION;
    }
    
    /**
     * Unlike prepareHistoryCall, this leaves mPlayResult unchanged.
     */
    public void prepareCallHistory() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_CALLHISTORY);
    }
    
    /**
     * The bit combinations are checked in this order: all three, home and mobile, home and work,
     * work and mobile. Example: 5 (1|4) gives 535 and 536, and 6 gives 537 and 538. A single bit
     * or 0 falls through to 529 and 530.
     */
    public void prepareCallLocations(VCContact contact, boolean bPlayTag, int availPhoneType) {
        clearItems();
        boolean bHomeExisted = false;
        boolean bWorkExisted = false;
        boolean bMobileExisted = false;
        if ((availPhoneType & 1) != 0) {
            bHomeExisted = true;
        }
        if ((availPhoneType & 2) != 0) {
            bWorkExisted = true;
        }
        if ((availPhoneType & 4) != 0) {
            bMobileExisted = true;
        }
        
        if (bHomeExisted && bWorkExisted && bMobileExisted) {
            addPreRecAudioItem(531);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(532);
        } else if (bHomeExisted && bMobileExisted) {
            addPreRecAudioItem(535);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(536);
        } else if (bHomeExisted && bWorkExisted) {
            addPreRecAudioItem(533);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(534);
        } else if (bWorkExisted && bMobileExisted) {
            addPreRecAudioItem(537);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(538);
        } else {
            addPreRecAudioItem(529);
            addContactPlayItem(contact, bPlayTag);
            addPreRecAudioItem(530);
        }
        mPlayResult = RES_CALL_LOCATIONS;
    }
    
    /**
     * Codes 1, 4 and 2 pick a location prompt. Codes 8 and 16 speak the name with TTS type 0 when
     * it isn't null. Other codes add nothing before the silence and dialing prompt that end every
     * case.
     */
    public void prepareDialAtLocation(int locate, String name) {
        clearItems();
        if (locate == 1) {
            addPreRecAudioItem(VCWaveID.IDW_HOME);
        } else if (locate == 4) {
            addPreRecAudioItem(VCWaveID.IDW_MOBILE);
        } else if (locate == 2) {
            addPreRecAudioItem(VCWaveID.IDW_BUSINESS);
        } else if (locate == 8 || 
                locate == 16) {
            if (null != name) {
                addTTSAudioItem(name, 0);
            }
        }
        addPreRecAudioItem(VCWaveID.IDW_SILENCE);
        addPreRecAudioItem(VCWaveID.IDW_DIALING);
    }
    
    public void prepareDialing() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_SILENCE);
        addPreRecAudioItem(VCWaveID.IDW_DIALING);
    }
    
    /**
     * Each character is spoken as a digit prompt, then IDW_DIGITCONFIRM. An empty number plays only
     * IDW_DIGITCONFIRM.
     */
    public void prepareDigitDial(String number) {
        clearItems();
        for (int i=0; i<number.length(); i++) {
            addDigitPlayItem(number.charAt(i));
        }
        addPreRecAudioItem(VCWaveID.IDW_DIGITCONFIRM);
    }
    
    /**
     * Builds the same queue as prepareConfirmExecuteAP, and neither sets mPlayResult.
     */
    public void prepareExecuteAP(DBObjectInfo objInfo, boolean bPlayVT) {
        clearItems();
        addDBObjectInfoPlayItem(objInfo, bPlayVT);
    }
    
    public void prepareConfirmExecuteAP(DBObjectInfo objInfo, boolean bPlayVT) {
        clearItems();
        addDBObjectInfoPlayItem(objInfo, bPlayVT);
    }
    
    /**
     * A locate other than 1, 4 or 2 adds no location prompt. Non-digit characters in phone, such
     * as '+' or '-', play as silence.
     */
    public void prepareFindAtLocation(VCContact contact, boolean bPlayVT, String phone, int locate) {
        clearItems();
        addContactPlayItem(contact, bPlayVT);
        if (locate == 1) {
            addPreRecAudioItem(VCWaveID.IDW_HOME);
        } else if (locate == 4) {
            addPreRecAudioItem(VCWaveID.IDW_MOBILE);
        } else if (locate == 2) {
            addPreRecAudioItem(VCWaveID.IDW_BUSINESS);
        }
        for (int i=0; i<phone.length(); i++) {
            addDigitPlayItem(phone.charAt(i));
        }
    }
    
    public void prepareFindContact(VCContact contact, boolean bPlayVT) {
        clearItems();
        addContactPlayItem(contact, bPlayVT);
    }
        
    public void prepareGoodbye() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_GOODBYE);
    }
    
    public void prepareClose() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_CLOSE);
    }
    
    /**
     * Uses the same 529 and 530 pair as the fallback in prepareCallAtLocation, with the name
     * spoken by TTS type 1.
     */
    public void prepareHistoryCall(String name) {
        clearItems();
        addPreRecAudioItem(529);
        addTTSAudioItem(name, 1);
        addPreRecAudioItem(530);
        mPlayResult = RES_HISTORYCALL;
    }
    
    /**
     * Spells the number digit by digit after a silence, and non-digit characters become silence.
     */
    public void prepareHistoryCall(VCPhoneNumber phone) {
        clearItems();
        addPreRecAudioItem(529);
        addPreRecAudioItem(VCWaveID.IDW_SILENCE);
        String number = phone.getNumber();
        for (int i=0; i<number.length(); i++) {
            addDigitPlayItem(number.charAt(i));
        }
        addPreRecAudioItem(530);
        mPlayResult = RES_HISTORYCALL;
    }
    
    /**
     * Plays the 565 and 566 pair with nothing between them, whereas prepareNoPhones puts the
     * contact's name there.
     */
    public void prepareNoHistoryCall() {
        clearItems();
        addPreRecAudioItem(565);
        addPreRecAudioItem(566);
        addPreRecAudioItem(VCWaveID.IDW_SILENCE);
        addPreRecAudioItem(VCWaveID.IDW_GOODBYE);
        mPlayResult = RES_NO_RESULT;
    }
    
    public void prepareFind(VCContact oCnt, boolean bPlayVT) {
        clearItems();
        addContactPlayItem(oCnt, bPlayVT);
        mPlayResult = RES_HOMONYM;
    }
    
    public void prepareMP3Next() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_NEXT);
        mPlayResult = RES_PLAY_MUSIC;
    }
    
    /**
     * Unlike prepareMP3Next, prepareMP3Previous and prepareMP3Resume, this leaves mPlayResult
     * unchanged.
     */
    public void prepareMP3Pause() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_PAUSE);
    }
    
    public void prepareMP3Previous() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_PREVIOUS);
        mPlayResult = RES_PLAY_MUSIC;
    }
    
    public void prepareMP3Resume() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_RESUME);
        mPlayResult = RES_PLAY_MUSIC;
    }
    
    /**
     * Follows the prepareCallAtLocation pattern with the pairs 559 to 564. Any other code uses 565
     * and 566, like prepareNoPhones.
     */
    public void prepareNoLocation(VCContact contact, boolean bPlayVT, int nLocate) {
        clearItems();
        if (nLocate == 1) {
            addPreRecAudioItem(559);
            addContactPlayItem(contact, bPlayVT);
            addPreRecAudioItem(560);
        } else if (nLocate == 4) {
            addPreRecAudioItem(563);
            addContactPlayItem(contact, bPlayVT);
            addPreRecAudioItem(564);
        } else if (nLocate == 2) {
            addPreRecAudioItem(561);
            addContactPlayItem(contact, bPlayVT);
            addPreRecAudioItem(562);
        } else {
            addPreRecAudioItem(565);
            addContactPlayItem(contact, bPlayVT);
            addPreRecAudioItem(566);
        }
        mPlayResult = RES_NO_LOCATION;
    }
    
    public void prepareNoPhones(VCContact contact, boolean bPlayVT) {
        clearItems();
        addPreRecAudioItem(565);
        addContactPlayItem(contact, bPlayVT);
        addPreRecAudioItem(566);
        mPlayResult = RES_NO_PHONES;
    }
    
    public void preparePlay(DBObjectInfo objInfo, boolean bPlayVT) {
        clearItems();
        addDBObjectInfoPlayItem(objInfo, bPlayVT);
        mPlayResult = RES_PLAY_MUSIC;
    }
    
    /**
     * Builds the same queue as preparePlay but leaves mPlayResult unchanged.
     */
    public void prepareConfirmPlay(DBObjectInfo objInfo, boolean bPlayVT) {
        clearItems();
        addDBObjectInfoPlayItem(objInfo, bPlayVT);
    }
    
    public void preparePlayMusic() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_PLAYMUSIC);
        mPlayResult = RES_PLAY_MUSIC;
    }
    
    public void prepareNoMusic() {
        clearItems();
        addPreRecAudioItem(321);
        mPlayResult = RES_PLAY_MUSIC_EMPTY;
    }
    
    public void prepareSayAgain() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_SAYAGAIN);
    }
    
    public void prepareSayCommand() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_MAIN);
    }
    
    public void prepareSayNumber() {
        clearItems();
        addPreRecAudioItem(VCWaveID.IDW_SAYDIGIT);
    }
    
    /**
     * The time string is spoken with TTS type 2 between prompts 553 and 554.
     */
    public void prepareTimeNow(String strTime) {
        clearItems();
        addPreRecAudioItem(553);
        addTTSAudioItem(strTime, 2);
        addPreRecAudioItem(554);
    }
    
    public void prepareNoContact() {
        clearItems();
        addPreRecAudioItem(315);
    }
}
