/*
 * Captures mono 16-bit PCM from the microphone at 8 or 16 kHz into a fixed ring of frame buffers
 * and hands frames to a caller one at a time. After construction and initialize, start launches a
 * background thread. That thread reads one frame at a time into the ring through feedFrameBuf,
 * reports volume and enforces the timeout. Meanwhile getWave, getAudioData and the deprecated
 * getters poll popFrameBuf for copies of the oldest frame. The two ring indices are shared between
 * those threads and changed only under a lock on the buffer array. A static debug source can load
 * PCM from an app file and supply frames in place of the microphone's, with or without the
 * microphone running; stop and then release end a session.
 */
package com.prilaren.utility;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WaveRecord
{
    /**
     * Set by initialize together with mChannelNumber; the recorder is opened mono 16-bit whatever
     * these hold.
     */
    private int mBitsPerSample = 0;
    protected int mBufferNumber = 0;  
    /**
     * Frame length in milliseconds; it sets the samples per frame and the time added to
     * mTotalRecTime for each frame read.
     */
    private int mBufferLen = 0;
    private int mChannelNumber = 0;
    protected int mSampleRate = 0;
    /**
     * Milliseconds of recording after which the thread stops the session; -1 disables the check.
     */
    protected int mTimeout = 0;
    /**
     * Sum of the frame lengths read since start, in milliseconds.
     */
    private int mTotalRecTime;
    private AudioRecord mRecObj = null;
    /**
     * True while no session runs; start clears it and stop sets it, which ends the getters'
     * polling and the thread's wait for a free slot.
     */
    private boolean mIsStopRecThread = true;
    private OnVolumeChangedListener m_oListener_Vol = null;
    private OnTimeoutListener m_oListener_Timeout = null;

    /**
     * Frame size in bytes and in 16-bit samples, computed by initialize; the byte count is twice
     * the sample count.
     */
    private int m_iRecData, m_iRecData_Short;
    /**
     * Ring of direct buffers holding one frame each; the array object is also the lock that guards
     * both indices.
     */
    private ByteBuffer[] m_byRecData = null;
    /**
     * Avail is the oldest filled slot and Empty the next slot to fill; -1 means no filled slot or
     * no free slot respectively.
     */
    private int m_iIdx_Avail = -1, m_iIdx_Empty = -1;

    /**
     * Process-wide replacement audio: samples loaded from a file are served in frame-sized pieces
     * while active, and enabling it can also switch microphone recording off.
     */
    public static class DbgAudioSrc   //for debug
    {
        /**
         * m_bEnable gates every debug operation, m_bRecEnable decides whether start and the
         * getters use the microphone, and m_bAct is set between start and stop.
         */
        private static boolean  m_bEnable = false, m_bRecEnable = true, m_bAct = false;
        private static short    m_sData[] = null;
        /**
         * Next sample of m_sData to serve.
         */
        private static int      m_iIdx = 0;

        public static void enabled(boolean bEnable, boolean bActRec)
        {
            m_bEnable = bEnable;
            // Recording stays on unless the debug source is enabled and bActRec is false.
            m_bRecEnable = (!m_bEnable || bActRec);
        }
        
        /**
         * Fills m_sData with the file's samples after dropping the first iSkip bytes and returns
         * whether that worked; any failure, or a disabled source, leaves m_sData null so isReady
         * reports false.
         */
        public static boolean loadAudio(Context oContext, String szFile, int iSkip)
        {
            boolean bRef = false;

            if (m_bEnable)
            {
                if (oContext == null)
                {
                    Log.e("Context is null");
                }
                else if (szFile == null || szFile.length() <= 0)
                {
                    Log.e("Filename is %s", (szFile == null ? "null" : "empty"));
                }
                else
                {
                    FileInputStream oIn = null;

                    try
                    {
                        // openFileInput opens a file from the app's private file storage.
                        oIn = oContext.openFileInput(szFile);
                    }
                    catch (FileNotFoundException fe)
                    {
                        Log.e("openFileInput fail", fe);
                    }

                    if (oIn != null)
                    {
                        // stays negative when the size query fails
                        int iSize = -1;

                        try
                        {
                            // available gives the byte count readable without blocking, taken here
                            // as the file size.
                            iSize = oIn.available();
                        }
                        catch (IOException io)
                        {
                            Log.e("Query data size fail", io);
                        }

                        if (iSize >= 0)
                        {
                            if (iSize <= iSkip)
                            {
                                Log.e("\"%s\" without valid data", szFile);
                            }
                            else
                            {
                                // An odd byte count after the skip loses one byte: iSize 11 with
                                // iSkip 4 gives 3 samples from bytes 5 to 10, and byte 4 is left
                                // out.
                                final int iSizeBuf = (iSize - iSkip) / 2;
                                final byte[] oData = new byte[iSize];

                                m_sData = new short[iSizeBuf];

                                try
                                {
                                    oIn.read(oData);

                                    // little-endian 16-bit samples, read from the end back to the skipped header
                                    for (int iIdx = iSize - 2, iDst = iSizeBuf - 1; iIdx >= iSkip && iDst >= 0; iIdx -= 2, --iDst)
                                    {
                                        // The high byte is sign-extended into the short and
                                        // shifted up, then the low byte is added as unsigned: low
                                        // 0x01 with high 0xFF gives 0xFF01, which is -255.
                                        m_sData[iDst] = oData[iIdx + 1];
                                        m_sData[iDst] <<= 8;

                                        m_sData[iDst] += (oData[iIdx] & 0xFF);
                                    }

                                    Log.e("Load %d data with short format", iSizeBuf);
                                    bRef = true;
                                }
                                catch (IOException io)
                                {
                                    Log.e("read fail", io);
                                }
                            }
                        }

                        try
                        {
                            oIn.close();
                        }
                        catch (IOException io)
                        {
                            Log.w("Close FileInputStream fail", io);
                        }
                    }
                }
            }

            if (!bRef)
            {
                m_sData = null;
            }

            return bRef;
        }

        /**
         * Called by the WaveRecord's start and stop; does nothing while the debug source is
         * disabled.
         */
        private static void activate(boolean bStart)
        {
            if (m_bEnable)
            {
                // Start makes the source active and rewinds playback to the first sample; stop
                // makes it inactive.
                m_bAct = bStart;

                if (bStart)
                {
                    m_iIdx = 0;
                }
            }
        }

        public static boolean isReady()
        {
            return m_sData != null;
        }

        /**
         * Returns the next iRate*iLen/1000 samples, e.g. 1024 for 16000 Hz and 64 ms, zero-padded
         * past the end of the data; null when inactive, unloaded, given non-positive arguments or
         * already past the end.
         */
        private static short[] getData(int iRate, int iLen)
        {
            short[] sRef = null;

            if (m_bEnable && m_bAct)
            {
                if(m_sData == null)
                {
                    Log.w("Without valid audio data");
                }
                else if (iRate <= 0 || iLen <= 0)
                {
                    Log.w("Invalid parameter: %d, %d", iRate, iLen);
                }
                else if (m_iIdx < m_sData.length)
                {
                    final int iSize = iRate * iLen / 1000;

                    sRef = new short[iSize];
                    System.arraycopy(m_sData, m_iIdx, sRef, 0,
                            Math.min(iSize, m_sData.length - m_iIdx));
                    
                    // Advances by a full frame even for a padded last frame, so the next call
                    // finds the index past the end and returns null.
                    m_iIdx += iSize;

                    Log.d("Load audio from buffer");
                }
            }
            else
            {
                Log.d("Audio data not available.");
            }

            return sRef;
        }
    };

    /**
     * 180 frames hold 11.52 s at the default 64 ms per frame.
     */
    private static final int DEFAULT_NUM_FRAME_BUF = 180;
    /**
     * The recorder's internal buffer holds 500 ms of 16-bit mono audio, e.g. 16000 bytes at 16
     * kHz.
     */
    private final int REC_INSIDE_BUF_LEN = 500;
    /**
     * Default frame length in milliseconds when initialize gets none.
     */
    private final int REC_READ_BUF_LEN = 64;

    public WaveRecord()
    {
        this(DEFAULT_NUM_FRAME_BUF);
    }

    /**
     * A non-positive count leaves the ring absent, so frames are never stored and feedFrameBuf
     * fails.
     */
    public WaveRecord(int iFrameBuf)
    {
        if (iFrameBuf > 0)
        {
            m_byRecData = new ByteBuffer[iFrameBuf];
        }
    }

    /**
     * Opens the recorder and sizes every ring buffer; returns false for any rate other than 8000
     * or 16000 Hz, or when the recorder cannot be created.
     */
    public boolean initialize(int channelNumber, int bitsPerSample,
            int sampleRate, int bufferLen, int bufferNumber, int timeout)
    {
        mBitsPerSample = bitsPerSample;
        mBufferNumber = bufferNumber;
        // bufferLen is in milliseconds; non-positive values fall back to 64.
        mBufferLen = bufferLen > 0 ? bufferLen : REC_READ_BUF_LEN;
        mChannelNumber = channelNumber;
        mSampleRate = sampleRate;
        mTimeout = timeout > 0 ? timeout : -1;

        boolean bRef = false;

        if ((sampleRate == 8000) || (sampleRate == 16000))
        {
            try
            {
                // A later initialize, e.g. for another rate, frees the recorder it replaces.
                if (mRecObj != null)
                {
                    mRecObj.release();
                }
                mRecObj = new AudioRecord(    
                        AudioSource.MIC,
                        /* sample rate */sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, (sampleRate * 2 * REC_INSIDE_BUF_LEN) / 1000);
            }
            catch (IllegalArgumentException e)
            {
                Log.e("Create AudioRecord fail", e);
                mRecObj = null;
            }

            if (mRecObj != null)
            {
                // 16000 Hz with 64 ms gives 1024 samples and 2048 bytes per frame.
                m_iRecData_Short = mSampleRate * mBufferLen / 1000;
                m_iRecData = m_iRecData_Short * 2;

                // Buffers are direct because AudioRecord.read with a ByteBuffer writes into a
                // direct buffer; each is sized to exactly one frame.
                final int iNum = (m_byRecData != null ? m_byRecData.length : 0);
                for(int iI = iNum - 1; iI >= 0; --iI)
                {
                    m_byRecData[iI] = ByteBuffer.allocateDirect(m_iRecData);
                    m_byRecData[iI].order(ByteOrder.LITTLE_ENDIAN);

                    m_byRecData[iI].position(0);
                    m_byRecData[iI].limit(m_iRecData);
                }

                // Starts the ring empty, with slot 0 to be filled first.
                m_iIdx_Avail = -1;
                m_iIdx_Empty = 0;

                bRef = true;
            }
        }

        return bRef;
    }

    public boolean initialize(int sampleRate, int bufferNumber, int timeout)
    {
        // Mono 16-bit with the default 64 ms frames.
        return initialize(0, 0, sampleRate, -1, bufferNumber, timeout);
    }

    /**
     * Because initialize only fills an existing array and this drops it, the object cannot buffer
     * frames again afterwards.
     */
    public void release()
    {
        if (mRecObj != null)
        {
            try
            {
				// stop can throw when the recorder is not in a stoppable state; that is ignored so
				// release always follows.
				mRecObj.stop();
			} catch (IllegalStateException e)
            {
            }
            
            Log.i("do release");
            mRecObj.release();
            mRecObj = null;
        }

        final int iNum = (m_byRecData != null ? m_byRecData.length : 0);
        for(int iI = iNum - 1; iI >= 0; --iI)
        {
            if (m_byRecData[iI] != null)
            {
                m_byRecData[iI].clear();
            }
        }
        m_byRecData = null;
    }

    public int getFrameBufNum()
    {
        return (m_byRecData != null ? m_byRecData.length : 0);
    }

    /**
     * Reads one frame from oRec into the Empty slot and advances the indices on a full read;
     * returns the byte count or AudioRecord's error code, or -1 when there is no recorder, ring or
     * free slot.
     */
    private int feedFrameBuf(AudioRecord oRec, int[] iVol)
    {
        int iRead = -1;

        if (oRec == null)
        {
            Log.e("AudioRecord is null");
        }
        else if (m_byRecData == null)
        {
            Log.e("Frame buffer not initiated");
        }
        else if (m_iIdx_Empty < 0)
        {
            Log.e("Without empty frame buffer: %d, %d", m_iIdx_Empty, m_iIdx_Avail);
        }
        else
        {
            synchronized (m_byRecData)
            {
                // Trace with 3 slots: filling 0, 1 and 2 from empty leaves Avail 0, and since the
                // slot after 2 wraps onto Avail, Empty becomes -1, marking the ring full.
                int iIdx_Empty_Nx = m_iIdx_Empty + 1;
                iIdx_Empty_Nx = (iIdx_Empty_Nx >= m_byRecData.length ?  0 : iIdx_Empty_Nx);

                iIdx_Empty_Nx = (iIdx_Empty_Nx == m_iIdx_Avail ? -1 : iIdx_Empty_Nx);

                m_byRecData[m_iIdx_Empty].rewind();    //reset the buffer to start of the array
                iRead = oRec.read(m_byRecData[m_iIdx_Empty], m_iRecData);

                if (iRead == AudioRecord.ERROR_INVALID_OPERATION)
                {
                    Log.i("read with ERROR_INVALID_OPERATION");
                }
                else if (iRead == AudioRecord.ERROR_BAD_VALUE)
                {
                    Log.i("read with ERROR_BAD_VALUE");
                }
                else if (iRead < m_iRecData)
                {
                    // A short read keeps the indices, so the same slot is filled again next time.
                    Log.i("Skip read data with %d bytes", iRead);
                }
                else
                {
                    //allocate buffer for short type
                    if (m_byRecData[m_iIdx_Empty] == null)
                    {
                        m_byRecData[m_iIdx_Empty] = ByteBuffer.allocateDirect(m_iRecData);
                        m_byRecData[m_iIdx_Empty].order(ByteOrder.LITTLE_ENDIAN);

                        //change offset(position) and length(limit) of ByteBuffer
                        m_byRecData[m_iIdx_Empty].position(0);
                        m_byRecData[m_iIdx_Empty].limit(m_iRecData);
                    }
                    else if (iVol != null && iVol.length > 0)
                    {
                        long lVol = 0;
                        final short sBuf[] = new short[iRead / 2];

                        m_byRecData[m_iIdx_Empty].asShortBuffer().get(sBuf);

                        for(int iI = sBuf.length - 1; iI >= 0; --iI)
                        {
                            lVol += Math.abs(sBuf[iI]);
                        }

                        // The sum is divided by the byte count, twice the sample count, giving
                        // half the mean absolute sample: 160 samples of magnitude 1000 in 320
                        // bytes give 500.
                        iVol[0] = (int)(lVol / iRead);
                    }
                    
                    // The first slot filled after the ring was empty becomes the oldest available
                    // one.
                    if (m_iIdx_Avail < 0)
                    {
                        m_iIdx_Avail = m_iIdx_Empty;
                    }

                    m_iIdx_Empty = iIdx_Empty_Nx;
                }
            }
        }

        return iRead;
    }

    /**
     * Takes the oldest filled frame as a little-endian heap copy, frees its slot and returns the
     * copy with its position at the end, or null when nothing is buffered.
     */
    private ByteBuffer popFrameBuf()
    {
        ByteBuffer oBuf = null;

        if (m_byRecData == null)
        {
            Log.e("Frame buffer not initiated");
        }
        else if (m_iIdx_Avail < 0)
        {
            Log.d("Without available frame buffer: %d, %d", m_iIdx_Empty, m_iIdx_Avail);
        }
        else
        {
            synchronized (m_byRecData)
            {
                int iIdx_Avail_Nx = m_iIdx_Avail + 1;
                iIdx_Avail_Nx = (iIdx_Avail_Nx >= m_byRecData.length ? 0 : iIdx_Avail_Nx);

                // Next oldest slot, or -1 when it would reach the Empty slot, meaning the ring has
                // just emptied.
                iIdx_Avail_Nx = (iIdx_Avail_Nx == m_iIdx_Empty ? -1 : iIdx_Avail_Nx);

                // A copy, taken while the recording thread is kept out: the slot becomes fillable
                // again at once, and a full ring refills it with the next frame.
                oBuf = ByteBuffer.allocate(m_iRecData).order(ByteOrder.LITTLE_ENDIAN);
                m_byRecData[m_iIdx_Avail].rewind();
                oBuf.put(m_byRecData[m_iIdx_Avail]);

                // A full ring gets the freed slot as its next one to fill; with 3 full slots, one
                // pop gives Avail 1 and Empty 0.
                if (m_iIdx_Empty < 0)
                {
                    m_iIdx_Empty = m_iIdx_Avail;
                }

                m_iIdx_Avail = iIdx_Avail_Nx;
            }
        }

        return oBuf;
    }

    /**
     * Starts the recorder and its thread from the stopped state and returns whether that worked;
     * it needs a successful initialize, as it calls mRecObj directly. With microphone recording
     * off it only activates the debug source and returns true.
     */
    public boolean start()
    {
        boolean bRef = false;

        if (DbgAudioSrc.m_bRecEnable)
        {
            final int iState = mRecObj.getRecordingState();

            if (iState == AudioRecord.RECORDSTATE_STOPPED)
            {
                try
                {
                    mRecObj.startRecording();
                    // Cleared before the thread starts so the thread and the getters see a running
                    // session.
                    mIsStopRecThread = false;
                    mTotalRecTime = 0;

                    Log.i("do startRecording");
                    (new Thread(mRecRunnable)).start();

                    bRef = true;
                }
                catch (IllegalStateException e)
                {
                    Log.e("Start record fail", e);
                }
            }
            else
            {
                Log.e("Recorder with invalid state: %d", iState);
            }
        }
        else
        {
            bRef = true;
        }

        // Rewinds the debug source on every start, whether or not recording began.
        DbgAudioSrc.activate(true);

        return bRef;
    }

    /**
     * Returns whether the recorder stopped; with no session running it only deactivates the debug
     * source and returns whether that source is enabled. The recording thread also calls it on
     * timeout.
     */
    public boolean stop()
    {
        boolean bRef = false;

        if (mIsStopRecThread || mRecObj == null)
        {
            DbgAudioSrc.activate(false);
            bRef = DbgAudioSrc.m_bEnable;
        }
        else
        {
            // The thread's loop ends on the first read that is not a full frame; this flag only
            // ends its wait for a free slot and the getters' polling.
            mIsStopRecThread = true;

            Log.d("do stop");

            try
            {
                Thread.sleep(80);
            }
            catch (InterruptedException e)
            {
            }

            // Checked again because release may have cleared the recorder during the pause.
            if (mRecObj != null)
            {
                bRef = true;

                try
                {
                    mRecObj.stop();
                }
                catch (IllegalStateException e)
                {
                    Log.e("Stop record fail", e);
                    DbgAudioSrc.activate(false);
                    bRef = false;
                }
            }
            else
            {
                bRef = true;
            }

            DbgAudioSrc.activate(false);
        }

        return bRef;
    }

    /**
     * Always the default 64 ms, whatever frame length initialize was given.
     */
    public int getAudioBufferLength()
    {
        return REC_READ_BUF_LEN;
    }

    public int getDataLenInFrame_Short()
    {
        return m_iRecData_Short;
    }

    public int getDataLenInFrame_Byte()
    {
        return m_iRecData;
    }

    /**
     * Polls the ring every 10 ms until a frame arrives or the session stops; if the debug source
     * holds data, its next frame replaces the result. Null when neither gives data.
     */
    public ByteBuffer getAudioData()
    {
        ByteBuffer oRef = null;

        if (DbgAudioSrc.m_bRecEnable)
        {
            // wait for a filled frame until recording stops
            while (true)
            {
                oRef = popFrameBuf();

                //reset the buffer to start of the array and return
                if (oRef != null)
                {
                    oRef.rewind();
                    break;
                }

                if (mIsStopRecThread)
                {
                    break;
                }

                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ie)
                {
                }
            }
        }

        if (DbgAudioSrc.isReady())
        {
            short[] sData = DbgAudioSrc.getData(mSampleRate, mBufferLen);

            if (sData != null)
            {
                oRef = ByteBuffer.allocate(sData.length * 2);
                oRef.asShortBuffer().put(sData);
            }
        }

        return oRef;
    }

    /**
     * The next frame as 16-bit little-endian PCM, or null once recording has stopped.
     */
    public byte[] getWave()
    {
        ByteBuffer oBuf = getAudioData();

        if (oBuf == null)
        {
            return null;
        }

        // Copying through short views writes each sample in the destination's little-endian order
        // whatever the source's byte order, so ring frames and debug frames come out alike.
        ByteBuffer oRef = ByteBuffer.allocate(oBuf.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        oRef.asShortBuffer().put(oBuf.asShortBuffer());
        return oRef.array();
    }

    @Deprecated
    public short[] get16KWave()
    {
        // Null unless initialize used 16000 Hz.
        return getAudioFromListHead(16000);
    }

    @Deprecated
    public short[] get8KWave()
    {
        // Null unless initialize used 8000 Hz.
        return getAudioFromListHead(8000);
    }

    public void setOnVolumeChangedListener(OnVolumeChangedListener oListener)
    {
        m_oListener_Vol = oListener;
    }

    public void setOnTimeoutListener(OnTimeoutListener oListener)
    {
        m_oListener_Timeout = oListener;
    }


    @Override
    public void finalize() throws Throwable
    {
        // Frees the recorder and ring if the object is collected without release.
        release();
        super.finalize();
    }

    /**
     * Waits in 10 ms steps until a ring frame arrives as short samples or the session stops; logs
     * and returns null when iRate differs from the initialized rate.
     */
    @Deprecated
    private short[] getAudioFromListHead(int iRate)
    {
        short[] oRef = null;

        if(mSampleRate != iRate)
        {
            Log.e("Invalid sample rate (%d) for data with rate (%d)",
                    iRate, mSampleRate);
        }
        else
        {
            if (DbgAudioSrc.m_bRecEnable)
            {
                do
                {
                    ByteBuffer oBuf = popFrameBuf();

                    if (oBuf != null)
                    {
                        oRef = new short[m_iRecData_Short];

                        Arrays.fill(oRef, (short)0);

                        oBuf.rewind();    //reset the buffer to start of the array
                        oBuf.asShortBuffer().get(oRef);
                    }

                    if (oRef == null && !mIsStopRecThread)
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                while (oRef == null && !mIsStopRecThread);
            }

            // A loaded debug source replaces the frame taken from the ring while it gives data.
            if (DbgAudioSrc.isReady())
            {
                short[] sData = DbgAudioSrc.getData(mSampleRate, mBufferLen);

                oRef = (sData != null ? sData : oRef);
            }
        }

        return oRef;
    }


    /**
     * Receives the average volume of each recorded frame.
     */
    public interface OnVolumeChangedListener
    {
        void onVolumeChanged(int iVolume);
    }

    /**
     * Called when the recording time reaches the timeout.
     */
    public interface OnTimeoutListener
    {
        void onTimeout();
    }

    /**
     * Body of the thread started by start: read a frame, count its time, check the timeout, report
     * the volume, then wait.
     */
    private Runnable mRecRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The volume slot exists only if a listener was set before start; a listener set later
            // receives nothing during this session.
            final int[] iVol = (m_oListener_Vol != null ? new int[1] : null);
            
            while (mRecObj != null)
            {
                int iSize = feedFrameBuf(mRecObj, iVol);
                mTotalRecTime += mBufferLen;

                // Any read other than a full frame ends the thread, including feedFrameBuf's -1
                // for a full ring.
                if (iSize != m_iRecData)
                {
                    Log.i("%s: %d", (iSize < 0 ? "Recorder fail" : "With insufficient data"), iSize);
                    break;
                }
                else if (mTimeout > 0 && mTotalRecTime >= mTimeout)
                {
                    // With 64 ms frames and a 3000 ms timeout, the 47th frame brings the total to
                    // 3008 and ends the session.
                    Log.w("timeout mTotalRecTime=%d", mTotalRecTime);

                    // stop runs on this thread, so its 80 ms pause happens here before the
                    // recorder stops and the listener is called.
                    stop();

                    if (m_oListener_Timeout != null)
                    {
                        m_oListener_Timeout.onTimeout();
                    }

                    break;
                }

                if (m_oListener_Vol != null && iVol != null)
                {
                    m_oListener_Vol.onVolumeChanged(iVol[0]);
                }
                // Sleeps at least 32 ms per frame and keeps waiting while the ring is full and
                // recording goes on, so a consumer that falls behind pauses reading instead of
                // ending the thread; if the session stops while the ring is full, the next feed
                // fails and the loop ends.
                do
                {
                    try
                    {
                        Thread.sleep(32);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                while (m_iIdx_Empty < 0 && !mIsStopRecThread 
                		&& mRecObj != null
                			&& mRecObj.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
            }
        }
    };
}
