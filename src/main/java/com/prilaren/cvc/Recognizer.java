/*
 * Runs one recognition pass on a worker thread. start uses the general recognizer engine and
 * startDigit uses the digit engine; each records the engine handle and a next-state value that is
 * later handed back to the handler. The worker records audio at 8 or 16 kHz and feeds each block
 * to the native engine. It stops when the engine reports finished or timeout, when the block count
 * passes a time limit, when stop() is called, or when the activity goes off. It then releases the
 * recorder, stops the progress timer and posts MSG_RECOGNIZE_END with the result code, next state
 * and error text. The progress bar is driven by broadcasts: a Timer adds one step every 80 ms, and
 * the worker and the timer task hand off through mStopProgress before the bar is reset.
 */
package com.prilaren.cvc;

import android.content.Intent;
import android.os.Handler;

import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCAction.ExtraName;
import com.prilaren.cvc.enums.VCMessage;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.cvc.vcutil.VRWaveRecord;
import com.prilaren.cvc.vcutil.WaveFile;
import com.prilaren.engine.Digit;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Log;
import com.prilaren.utility.Share;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

public class Recognizer {

    /**
     * 80 ms per block. It is both the progress timer period and the unit used to count elapsed
     * recording time against a limit.
     */
    private static final int FRAME_TIME = 4 * 20;
    private static final int SAMPLE_RATE_8K = 8000;
    private static final int SAMPLE_RATE_16K = 16000;

    /**
     * Volatile because stop() writes it on the caller's thread while a worker loop reads it.
     */
    private volatile boolean mStop = false;
    /**
     * Handshake flag: the worker sets it when done, and UpdateProgressTask cancels the timer and
     * clears it, which releases the worker's wait loop.
     */
    private volatile boolean mStopProgress = false;
    private int mNextState = VCState.VC_STATE_MAIN_ASR;
    /**
     * Engine handle shared by both paths; each start call overwrites it.
     */
    private int mRecognizer = 0;
    private int mVSRTimeout = 0;
    /**
     * Set in the constructor to twice the general timeout.
     */
    private int mDigitTimeout = 0;

    private VoiceCommander mCVC = null;
    private Handler mHandler = null;
    private Thread mThread = null;
    private Thread mDigitThread = null;
    private Timer mTimer = null;
    private VCStaticIni mStaticIni = null;

    private Runnable mDigitRunnable = new Runnable() {
        @Override
        public void run() {
            int block_number = 0;
            int returnValue = VCMessage.MSG_RECOGNIZE_ABORT;
            boolean use_wave = false;
            boolean use_input = false, use_output = false;
            DataInputStream dis = null;
            DataOutputStream dos = null;
            String error_string = "";
            WaveFile waveFile = null;

            if (mCVC.isActivityOn()) {
                // With the default 10000 ms general timeout the digit timeout is 20000 ms, so the
                // bar maximum is 20000 / 80 = 250 steps.
                setProgressMax(mDigitTimeout / FRAME_TIME);
                VRWaveRecord recorder = new VRWaveRecord();

                boolean is16k = Utility.getCurrUse16kFlag();
                Digit.SetDigitUse16kModel(is16k);
                if (is16k) {
                    recorder.initialize(SAMPLE_RATE_16K, 40, mDigitTimeout);
                    Log.i("use 16K sample rate.");
                } else {
                    recorder.initialize(SAMPLE_RATE_8K, 40, mDigitTimeout);
                    Log.i("use 8K sample rate.");
                }

                // Checked again after recorder setup, so the recorder is released without
                // recording if the activity went off meanwhile.
                if (!mCVC.isActivityOn()) {
                    recorder.release();
                    return;
                }

                Share.beep(Share.BEEP_CUST_BEEP);

                // The timer starts at delay 0 and adds one progress step every FRAME_TIME until
                // the worker raises mStopProgress.
                mTimer = new Timer();
                mTimer.schedule(new UpdateProgressTask(), 0, FRAME_TIME);

                try {
                    int ret = 0;
                    recorder.start();
                    ret = Digit.StartRecognition(mRecognizer);
                    if (ret != 0) {
                        Log.e("Fail to start digit recognizer ! ret=%d", ret);
                        throw new Exception("Fail to start digit recognition");
                    }

                    while (true) {
                        if (mStop) {
                            returnValue = VCMessage.MSG_RECOGNIZE_ABORT;
                            break;
                        }

                        if (!mCVC.isActivityOn()) {
                            returnValue = VCMessage.MSG_RECOGNIZE_ABORT;
                            break;
                        }

                        // Preset so that a block with no audio counts as needing more samples and
                        // the loop goes on.
                        ret = Digit.DigitRecog_Msg_Viterbi_Need_More_Samples;

                        short record_buffer[] = null;
                        if (is16k) {
                            record_buffer = recorder.get16KWave();
                        } else {
                            record_buffer = recorder.get8KWave();
                        }

                        if (record_buffer != null) {
                            ret = Digit.AddSample(mRecognizer, record_buffer, record_buffer.length);
                            if (use_wave) {
                                waveFile.writeData(record_buffer);
                            }
                        } else {
                            Log.e("Fail to get wave data !!");
                        }

                        // The block is counted even when no audio was read, so the time limit
                        // still advances.
                        block_number++;

                        if (ret == Digit.DigitRecog_Msg_Viterbi_Finished || ret == Digit.DigitRecog_Msg_Viterbi_Timeout) {
                            if (ret == Digit.DigitRecog_Msg_Viterbi_Finished) {
                                // recognition is finished. But we have not get the results yet.
                                returnValue = VCMessage.MSG_RECOGNIZE_OK;
                            } else {
                                Log.w("Recording timeout");
                                returnValue = VCMessage.MSG_RECOGNIZE_TIMEOUT;
                            }
                            break;
                        }
                        // Limit on the worker's side: with a 20000 ms digit timeout, the loop ends
                        // after 250 blocks.
                        if (block_number * FRAME_TIME >= mDigitTimeout) {
                            returnValue = VCMessage.MSG_RECOGNIZE_TIMEOUT;
                            break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    returnValue = VCMessage.MSG_RECOGNIZE_OPEN_WAVE_FAIL;
                } catch (Exception e) {
                    returnValue = VCMessage.MSG_RECOGNIZE_FAIL;
                    error_string = e.toString();
                } finally {
                    try {
                        recorder.stop();
                        recorder.release();
                        if (use_input) {
                            dis.close();
                            dis = null;
                        }
                        if (use_output) {
                            dos.close();
                            dos = null;
                        }
                        if (use_wave) {
                            waveFile.close();
                            waveFile = null;
                        }
                    } catch (Exception e) {
                        Log.e("", e);
                    }

                    // A stop requested during recording or cleanup is always reported as an abort,
                    // whatever the engine returned.
                    if (mStop)
                        returnValue = VCMessage.MSG_RECOGNIZE_ABORT;

                    // stop progress bar and reset it
                    mStopProgress = true;
                    // Blocks until the timer thread has cancelled the timer and cleared the flag,
                    // polling once per frame.
                    while (mStopProgress) {
                        try {
                            Thread.sleep(FRAME_TIME);
                        } catch (Exception e) {

                        }
                    }

                    // Reset only after the timer is gone, so no later increment can follow the
                    // reset.
                    setProgressPos(0);
                    // arg1 carries the result code, arg2 the next state given to startDigit, and
                    // obj the exception text, which is empty unless an exception was caught.
                    sendMessage(VCMessage.MSG_RECOGNIZE_END, returnValue, mNextState, error_string);
                }

                Log.d("Digit recognition ends : %d", returnValue);
            }
        }
    };

    /**
     * Same flow as the digit path, with these differences: 50 is passed to the recorder, the
     * handler gets a hopper message, the engine codes are 0 and -2, and the time limit is fixed at
     * 10 seconds.
     */
    private Runnable mVSRRunnable = new Runnable() {
        @Override
        public void run() {
        // Only one recognition may run on the shared recognizer at a time.
        synchronized (mCVC.mRecognizer) {
            int block_number = 0;
            int returnValue = VCMessage.MSG_RECOGNIZE_ABORT;
            boolean use_wave = false;
            boolean use_input = false, use_output = false;
            DataInputStream dis = null;
            DataOutputStream dos = null;
            String error_string = "";
            WaveFile waveFile = null;

            if (mCVC.isActivityOn()) {
                setProgressMax(mVSRTimeout / FRAME_TIME);
                VRWaveRecord recorder = new VRWaveRecord();

                boolean is16k = Utility.getCurrUse16kFlag();
                Vsr.SetVsrUse16kModel(is16k);
                if (is16k) {
                    recorder.initialize(SAMPLE_RATE_16K, 50, mVSRTimeout);
                    Log.i("use 16K sample rate.");
                } else {
                    recorder.initialize(SAMPLE_RATE_8K, 50, mVSRTimeout);
                    Log.i("use 8K sample rate.");
                }

                if (!mCVC.isActivityOn()) {
                    recorder.release();
                    return;
                }

                Share.beep(Share.BEEP_CUST_BEEP);

                mTimer = new Timer();
                mTimer.schedule(new UpdateProgressTask(), 0, FRAME_TIME);
                // Sent after the progress timer starts and before the recorder and engine start.
                sendHopperMessage();

                try {
                    int ret;
                    recorder.start();
                    ret = Vsr.StartRecognition(mRecognizer);
                    if (ret != 0) {
                        throw new Exception("Fail to start recognition");
                    }

                    while (true) {
                        if (mStop) {
                            returnValue = VCMessage.MSG_RECOGNIZE_ABORT;
                            break;
                        }

                        if (!mCVC.isActivityOn()) {
                            returnValue = VCMessage.MSG_RECOGNIZE_ABORT;
                            break;
                        }

                        // Placeholder for a block with no audio; only 0 and -2 end the loop, so
                        // this value keeps it running.
                        ret = -3;

                        short record_buffer[] = null;
                        if (is16k) {
                            record_buffer = recorder.get16KWave();
                        } else {
                            record_buffer = recorder.get8KWave();
                        }

                        if (record_buffer != null) {
                            ret = Vsr.AddSample(mRecognizer, record_buffer, record_buffer.length);
                            if (use_wave) {
                                waveFile.writeData(record_buffer);
                            }
                        } else {
                            Log.e("Fail to get wave data");
                        }

                        block_number++;

                        // 0 means the engine finished and -2 means the engine timed out; results
                        // are read later by whoever handles the end message.
                        if (ret == 0 || ret == -2) {
                            if (ret == 0) {
                                // recognition is finished. But we have not get the results yet.
                                returnValue = VCMessage.MSG_RECOGNIZE_OK;
                            } else {
                                Log.d("Timeout from engine !");
                                returnValue = VCMessage.MSG_RECOGNIZE_TIMEOUT;
                            }
                            break;
                        }
                        // Fixed cap of 10000 ms, which is 125 blocks at 80 ms, whatever
                        // mVSRTimeout is.
                        if (block_number * FRAME_TIME >= 10 * 1000) {
                            Log.d("Timeout because more than 10 seconds !");
                            returnValue = VCMessage.MSG_RECOGNIZE_TIMEOUT;
                            break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    returnValue = VCMessage.MSG_RECOGNIZE_OPEN_WAVE_FAIL;
                } catch (Exception e) {
                    returnValue = VCMessage.MSG_RECOGNIZE_FAIL;
                    error_string = e.toString();
                } finally {
                    try {
                        recorder.stop();
                        recorder.release();
                        if (use_input) {
                            dis.close();
                        }
                        if (use_output) {
                            dos.close();
                        }
                        if (use_wave) {
                            waveFile.close();
                            waveFile = null;
                        }
                    } catch (Exception e) {
                        Log.e("", e);
                    }

                    if (mStop)
                        returnValue = VCMessage.MSG_RECOGNIZE_ABORT;

                    // stop progress bar and reset it
                    mStopProgress = true;
                    while (mStopProgress) {
                        try {
                            Thread.sleep(FRAME_TIME);
                        } catch (Exception e) {

                        }
                    }

                    setProgressPos(0);
                    sendMessage(VCMessage.MSG_RECOGNIZE_END, returnValue, mNextState, error_string);
                }

                Log.d("Recognition ends : %d", returnValue);
            }
            } // end synchronized
        }
    };

    public Recognizer(VoiceCommander cvc, Handler handler) {
        mCVC = cvc;
        mHandler = handler;
        mStaticIni = new VCStaticIni(mCVC);
        // Timeout comes from the VCEngineSetting section, with a default of 10000 ms.
        mVSRTimeout = mStaticIni.getInt("VCEngineSetting", "Timeout", 10 * 1000);
        mDigitTimeout = 2 * mVSRTimeout;
    }

    public int getRecognizer() {
        return mRecognizer;
    }

    public void start(int recognizer, String wave_file, int next_state) {
        mRecognizer = recognizer;
        mNextState = next_state;
        // Each call makes a new thread, and mThread refers only to the latest one.
        mThread = new Thread(mVSRRunnable);
        mThread.start();
    }

    public void startDigit(int digit_recognizer, String wave_file, int next_state) {
        mRecognizer = digit_recognizer;
        mNextState = next_state;
        mDigitThread = new Thread(mDigitRunnable);
        mDigitThread.start();
    }

    /**
     * Blocks the caller, polling every 50 ms until each worker thread has exited; the workers see
     * mStop, and their finally blocks post the end message with an abort code.
     */
    public void stop() {
        mStop = true;
        try {
            if (mThread != null) {
                while (mThread.isAlive()) {
                    Thread.sleep(50);
                }
                mThread = null;
            }

            if (mDigitThread != null) {
                while (mDigitThread.isAlive()) {
                    Thread.sleep(50);
                }
                mDigitThread = null;
            }
        } catch (NullPointerException e) {
            Log.e("", e);
        } catch (Exception e) {
        }

        // Cleared afterward so that the next start is not aborted at once.
        mStop = false;
    }

    private void setProgressPos(int position) {
        Intent in = new Intent(VCAction.ACTION_SET_PROGRESS_POS);
        in.putExtra(ExtraName.EXTRA_NAME_PROGRESS_VALUE, position);
        mCVC.sendBroadcast(in);
    }

    private void setProgressMax(int value) {
        Intent in = new Intent(VCAction.ACTION_SET_PROGRESS_MAX);
        in.putExtra(ExtraName.EXTRA_NAME_PROGRESS_VALUE, value);
        mCVC.sendBroadcast(in);
    }

    private void increaseProgressBy(int value) {
        Intent in = new Intent(VCAction.ACTION_PROGRESS_INCREMENT_BY);
        in.putExtra(ExtraName.EXTRA_NAME_PROGRESS_VALUE, value);
        mCVC.sendBroadcast(in);
    }

    /**
     * If no handler was given, the message is dropped without notice.
     */
    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2, obj));
        }
    }

    private void sendHopperMessage() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(VCMessage.MSG_SEND_HOPPER_MESSAGE);
        }
    }

    /**
     * Runs on the Timer thread. When it sees mStopProgress it cancels and drops the timer and
     * clears the flag, which lets the worker continue; otherwise it advances the bar by one step.
     */
    private class UpdateProgressTask extends TimerTask {
        @Override
        public void run() {

            if (mStopProgress) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
                mStopProgress = false;
            } else {
                increaseProgressBy(1);
            }
        }
    }
}
