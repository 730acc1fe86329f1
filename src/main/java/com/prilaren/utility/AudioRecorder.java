/*
 * Records audio on background threads behind a non-cancelable dialog with a message text, a
 * horizontal progress bar and a stop button, and streams each captured chunk to an
 * AudioRecorderCallback. startRecording waits until earlier recording and progress threads have
 * ended, then starts mRecRunnable. That runnable resets the bar, beeps, opens a VRWaveRecord,
 * starts a progress thread and pulls chunks until mActionBreak is set. stopRecording, called
 * directly or by the stop button, sets that flag, which ends both loops; the callback then gets a
 * final call with null data. Worker threads change the UI only through messages posted to
 * UIHandler.
 */
package com.prilaren.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VRWaveRecord;

public class AudioRecorder
{
    static final public int ID_DIALOG_VOICE_TAG = 0; // voice tag
    static final public int ID_DIALOG_DIGIT_TRAIN = 1; // digit training
    static final public int ID_DIALOG_ACCENT_TRAIN = 2; // accent training
    static final public int ID_DIALOG_CONFIRM = 3; // confirmation for digit training or accent training

    static final private boolean IS_RECORD_LOG_WAVE_FILE = false; // record log wave file
    static final private int  RECORD_TEXT_SIZE = 20;

    //------------------------------------------------------------------------------
    // Message Definition
    //------------------------------------------------------------------------------
    static private final int MSG_PROGRESS_INCREMENT = 1;
    /**
     * Message codes posted through sendMessage and mapped to UI changes by UIHandler;
     * MSG_PROGRESS_SET_POSITION carries an Integer position in obj.
     */
    static private final int MSG_PROGRESS_RESET = 2;
    static private final int MSG_PROGRESS_SET_POSITION = 3;
    static private final int MSG_DIALOG_SET_TITLE = 4;
    static private final int MSG_DIALOG_SET_MESSAGE = 5;

    /*
     * Audio Format List and Defintion
     */
    public static enum AUDIO_FORMAT
    {
        REC_8K, REC_11K, REC_16K, REC_22K, REC_44K, REC_48K;
        /**
         * Maps the constant to Hz, e.g. REC_11K gives 11025; REC_48K and the default branch both
         * give 48000.
         */
        public int getSampleRate() {
            int iSampleRate;
            switch( this )
            {
                case REC_8K:
                    iSampleRate = 8000;
                    break;
                case REC_11K:
                    iSampleRate = 11025;
                    break;
                case REC_16K:
                    iSampleRate = 16000;
                    break;
                case REC_22K:
                    iSampleRate = 22050;
                    break;
                case REC_44K:
                    iSampleRate = 44100;
                    break;
                case REC_48K:
                default:	// Setup default to REC_48K
                    iSampleRate = 48000;
                    break;
            }
            return iSampleRate;
        }
    }

    private Context mContext = null;

	public static interface AudioRecorderCallback
    {
		/**
		 * Each data call passes a chunk, its length, initwave true only for the first chunk, and
		 * isRecTest false. The end call passes null data, length 1 if the stop button ended
		 * recording and 0 otherwise, initwave false, and isRecTest true. The returned int is not
		 * used here.
		 */
		public int OnAudioRecListener(short[] waveData, int length, boolean initwave, boolean isRecTest);
	}
	private AudioRecorderCallback mCallback;


	private AlertDialog mDialog = null;
    private LinearLayout mLayout = null;
	private TextView mMessage = null;
	private ProgressBar mProgBar = null;
	private ImageButton mStopBtn = null;
	/**
	 * Icon and title are kept so createDialog can apply them to a dialog built later.
	 */
	private Drawable mDialogIcon = null;
	private String mDialogTitle = null;
    private UIHandler mHandler;
	/**
	 * Capture format is the rate VRWaveRecord is opened at; record format is the rate chunks are
	 * handed on at and the scale of the progress bar.
	 */
	private AUDIO_FORMAT mAudioFormatCapture;
	private AUDIO_FORMAT mAudioFormatRecord;

	private VRWaveRecord m_oRec = null;
	/**
	 * Volatile because the recording thread, progress thread and caller threads all read or write
	 * these flags.
	 */
	private volatile boolean mActionStart = false;
	private volatile boolean mActionBreak = false;
	/**
	 * Set by the stop button before stopRecording, so the end callback can report a user stop;
	 * cleared at the start of each run.
	 */
	private boolean mUserPressBreak = false;
    private Thread mRecThread = null;
    private Thread mCallbackThread = null;
    private Thread mUpdateBarThread = null;


    /**
     * Default stop icon, replaced in the constructor when a nonzero resource ID is given.
     */
    private int m_iRes_Stop = android.R.drawable.ic_menu_close_clear_cancel;

	private Runnable mRecRunnable = new Runnable() 
	{
        public void run()
        {
            Log.i( "Start RecRunnable" );

            // The bar is reset, the thread sleeps one second and beeps, all before any audio is
            // captured.
            sendMessage( MSG_PROGRESS_RESET, null );
            delayTimes( 1000 );
            Share.beep( Share.BEEP_CUST_BEEP );

            // The flags are set only after that delay, so a stopRecording call during the first
            // second is ignored because mActionStart is still false.
            mActionStart = true;
            mActionBreak = false;
            mUserPressBreak = false;

            int iChunkIndex = 0;
            int iWaveLength = 0;
            short[] oWaveData = null;

            //--- Launch a thread to update progress bar
            mUpdateBarThread = new Thread( mUpdateProgressRunnable );
            // The progress thread polls the same mActionBreak flag, so it ends together with the
            // capture loop.
            mUpdateBarThread.start();

            //--- Start recording ---
            //--- Recording preparation ---
            if( m_oRec != null )
            {
                // A recorder left from an earlier run is released, with a 100 ms pause, before a
                // new one is made.
                m_oRec.release();
                m_oRec = null;
                delayTimes( 100 );
            }

            m_oRec = new VRWaveRecord();
            m_oRec.initialize( mAudioFormatCapture.getSampleRate(), 50, 10000 );
            // If start fails, mActionBreak is true, so both loops are skipped, the progress thread
            // ends and the end-of-recording callback still fires.
            mActionBreak = !m_oRec.start();

            //--- Start capturing audio data ---
            while( !mActionBreak )
            {
                // start recording
                while( !mActionBreak )
                {
                    try
                    {
                        // get wave data
                        oWaveData = mAudioFormatCapture.getSampleRate() == 8000 ? m_oRec.get8KWave() : m_oRec.get16KWave();
                        // A 16K capture recorded at 8K is handed on at 8K
                        if( mAudioFormatCapture == AUDIO_FORMAT.REC_16K && mAudioFormatRecord == AUDIO_FORMAT.REC_8K )
                            oWaveData = Utility.convert16kAudioTo8k( oWaveData );
                        // get8KWave is used only for an 8000 Hz capture and get16KWave for every
                        // other rate; the length is read after any 16K-to-8K conversion so it
                        // matches the array passed on.
                        iWaveLength = oWaveData.length;

                        // callback
                    	if( mCallback != null )
                    	{
                    		mCallback.OnAudioRecListener( oWaveData, iWaveLength, iChunkIndex == 0, false );
                    	}
                    }
                    catch( Exception e )
                    {
                        // A failing chunk is only logged and the loop goes on; iChunkIndex still
                        // advances, so if chunk 0 fails no call ever gets initwave true.
                        Log.e("", e);
                    }
                    iChunkIndex++;
                }

                // Reached only after the inner loop has seen mActionBreak, so the outer loop ends
                // too and this sleep runs once before teardown.
                delayTimes( 50 );
            }

            if( m_oRec != null )
            {
                // Stop and release errors are logged, and the reference is cleared regardless, so
                // the next run starts with no recorder.
                try
                {
                	m_oRec.stop();
                	m_oRec.release();
                }
                catch( Exception e )
                {
                    Log.e("[run] close fail", e );
                }
            }
            m_oRec = null;
            // Once this is false, stopRecording does nothing until the next run sets it again.
            mActionStart = false;

        	if( mCallback != null )
        	{
        		// Mark end of recording
        		mCallback.OnAudioRecListener( null, mUserPressBreak ? 1 : 0, false, true );
        	}

            Log.i("End RecRunnable");
        }
    };

	private Runnable mUpdateProgressRunnable = new Runnable()
	{
        public void run()
        {
            Log.i( "Start UpdateProgressRunnable" );
            // Each tick adds a tenth of the record rate, so the position counts samples: at REC_8K
            // it grows by 800 per tick, 8000 per second.
            final int NUM_TIMES = 10; // ==> 100ms interval

            int iCurrPos = 0;
            while( !mActionBreak )
            {
                delayTimes( 1000/NUM_TIMES );

                //--- Update progress ---
                iCurrPos += ( mAudioFormatRecord.getSampleRate()/NUM_TIMES );
                // The position goes through the handler because the ProgressBar is touched only on
                // the handler's thread.
                sendMessage( MSG_PROGRESS_SET_POSITION, new Integer( iCurrPos ) );
            }

            Log.i( "End UpdateProgressRunnable" );
        }
    };

    private View.OnClickListener mStopBtnListener = new View.OnClickListener()
    {
		public void onClick( View v )
		{
			// Set before stopRecording so the end callback reports length 1.
			mUserPressBreak = true;
			stopRecording();
		}
	};

    class UIHandler extends Handler
    {
        /**
         * Runs on the Looper of the thread that created the handler, the constructor's thread.
         */
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
                case MSG_PROGRESS_INCREMENT:
                	mProgBar.incrementProgressBy( 1 );
                    break;

                case MSG_PROGRESS_RESET:
                	mProgBar.setProgress( 0 );
                    break;

                case MSG_PROGRESS_SET_POSITION:
                {
                    Integer iPos = (Integer)msg.obj;
                    mProgBar.setProgress( iPos );
                    break;
                }

                case MSG_DIALOG_SET_TITLE:
                    mDialog.setTitle( (String)msg.obj );
                    break;

                case MSG_DIALOG_SET_MESSAGE:
                    mMessage.setText((String) msg.obj);
                    break;

                default:
                    super.handleMessage( msg );
                    break;
            }
        }
    }


    //------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------
    /**
     * Dialog for recoding tags name or trainning to generate voice models.
     * @param iResStop - Resource ID of stop button
     * @param oAudioRecCallback - The callback function being called when receiving audio data, may be null.
     */
    public AudioRecorder( Context context, AudioRecorderCallback oAudioRecCallback, int iChunkSizeUnit,
                                  int iNumSamples, AUDIO_FORMAT oAudioFormatCapture, AUDIO_FORMAT oAudioFormatRec,
                                  int iResStop )
    {
        mContext = context;
        mCallback = oAudioRecCallback;

        mAudioFormatCapture = oAudioFormatCapture;
        mAudioFormatRecord = oAudioFormatRec;
        // Must run before createDialogLayout, which reads mAudioFormatRecord to size the progress
        // bar.
        checkRequiredAudioFormat();

        //--- Create UI handler to receive/handle messages ---
        mHandler = new UIHandler();

        //--- Resource ID of stop button ---
        m_iRes_Stop = ( iResStop == 0 ) ? android.R.drawable.ic_menu_close_clear_cancel : iResStop;

        //--- Create the dialog ---
        createDialogLayout();
    }

    /**
     * Interruption is swallowed, so the sleep may end early without any sign.
     */
    private void delayTimes( long lMilliSec )
    {
        try
        {
            Thread.sleep( lMilliSec );
        }
        catch( Exception e )
        {
        }
    }

    private void sendMessage( int iMsg, Object oMsgObj )
    {
        mHandler.sendMessage( mHandler.obtainMessage( iMsg, oMsgObj ) );
    }

	//--------------------------------------
	// Implementation Used Methods
	//--------------------------------------
    private void createDialogLayout()
    {
    	mLayout = new LinearLayout(mContext);
    	mLayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ));
    	mLayout.setOrientation(LinearLayout.VERTICAL);
    	//
    	mMessage = new TextView( mContext );
    	LinearLayout.LayoutParams oTxtPara = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
    	oTxtPara.setMargins( 6, 0, 6, 0 );
    	mMessage.setLayoutParams( oTxtPara );
    	mMessage.setBackgroundDrawable(DrawableRes.getDrawable(DrawableRes.TResID.EResID_LstHilightRec));
    	mMessage.setTextColor( Color.BLACK );
    	mMessage.setLines( 5 );
    	mMessage.setPadding( 12, 3, 12, 3 );
    	mMessage.setTextSize( RECORD_TEXT_SIZE );
    	mMessage.setText( "" );
    	mMessage.setMinWidth( 2000 );


    	mLayout.addView(mMessage);
    	//
    	mProgBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal); 
    	LinearLayout.LayoutParams oBarPara = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
    	oBarPara.setMargins( 6, 3, 6, 3 );
    	mProgBar.setLayoutParams( oBarPara );
    	// Ten seconds' worth of samples at the record rate, e.g. 160000 for REC_16K;
    	// setProgressMax can change it.
    	mProgBar.setMax(mAudioFormatRecord.getSampleRate()*10);
    	mProgBar.setProgress( 0 );

    	mLayout.addView( mProgBar );
    	//
    	
    	mStopBtn = new ImageButton(mContext);
    	LinearLayout.LayoutParams oBtnPara = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
    	oBtnPara.gravity = Gravity.CENTER_HORIZONTAL;
    	mStopBtn.setLayoutParams( oBtnPara );
    	mStopBtn.setImageDrawable( mContext.getResources().getDrawable( m_iRes_Stop ) );
    	mStopBtn.setOnClickListener( mStopBtnListener );
    	mLayout.addView( mStopBtn );
    }


    public AlertDialog createDialog()
    {
    	// The layout is reused across dialogs, and a View can have only one parent, so it is
    	// detached from an earlier dialog before setView.
    	if( ( mLayout != null ) && ( mLayout.getParent() != null) )
    	{
        	ViewGroup oParent = (ViewGroup)mLayout.getParent();
        	oParent.removeView( mLayout );
    	}
        AlertDialog.Builder oDialogBuilder = ( new AlertDialog.Builder( mContext ) )
        		.setView( mLayout )
        		.setCancelable( false );
        if( mDialogIcon != null )
        	oDialogBuilder.setIcon( mDialogIcon );
        if( mDialogTitle != null )
        	oDialogBuilder.setTitle( mDialogTitle );
    	// Kept so setTitle and setIcon can update a dialog that is already built.
    	mDialog = oDialogBuilder.create();
    	return mDialog;
    }

    public void setTitle( String szTitle )
    {
    	mDialogTitle = szTitle;
        // The title is stored even without a dialog, so a later createDialog applies it.
        if( ( mDialog != null ) && ( szTitle != null ) )
        	sendMessage( MSG_DIALOG_SET_TITLE, szTitle );
    }

    public void setIcon( Drawable oDrawable )
    {
    	mDialogIcon = oDrawable;
        // Unlike setTitle, this calls the dialog directly on the caller's thread.
        if( ( mDialog != null ) && ( oDrawable != null ) )
        	mDialog.setIcon( oDrawable );
    }

    public void setMessage( String szMsg )
    {
    	// Goes through the handler, so it can be called from a worker thread such as a callback.
    	sendMessage( MSG_DIALOG_SET_MESSAGE, szMsg );
    }
    
    public void setMessageLines( int iLines )
    {
        // Zero or negative counts are ignored.
        if( iLines > 0 ) {
			mMessage.setLines( iLines );
        }
    }

    public void setProgressMax( float fSecsOfRec )
    {
        // Values of 2 seconds or less are ignored; e.g. 3.5 seconds at REC_8K gives a max of
        // 28000.
        if( fSecsOfRec > 2 ) {
			mProgBar.setMax( (int)(mAudioFormatRecord.getSampleRate()*fSecsOfRec) );
        }
    }

    public void setAudioRecCallback( AudioRecorderCallback oAudioRecCallback)
    {
    	mCallback = oAudioRecCallback;
    }

    public void startRecording( boolean bUICtrl )
    {
        //--- Start recording ---
        // ***Recording process must run in background thread, otherwise update UI cannot be processed***
        // Start thread and return quickly to UI thread
        while( ( mRecThread != null && mRecThread.isAlive() ) ||
               ( mCallbackThread != null && mCallbackThread.isAlive() ) ||
               ( mUpdateBarThread != null && mUpdateBarThread.isAlive() ) )
        {
            // Waiting for preview thread terminated
            // This is to ensure the last time audio reocrding is terminated.
            delayTimes( 50 );
        }

        mRecThread = new Thread( mRecRunnable );
        mRecThread.start();
    }

    public void stopRecording()
    {
		// Only a run that has passed its startup delay can be stopped.
		if( mActionStart )
        {
			mActionBreak = true;
        }
    }

    /*
     * Check whether the required audio format is supported.
     * If audio format is not supported, default audio capture and record format to REC_8K
     */
    private void checkRequiredAudioFormat()
    {
        // The record format must be 8K or 16K and the capture rate at least the record rate;
        // otherwise both become REC_8K, e.g. capture REC_11K with record REC_16K.
        if( !(( mAudioFormatRecord == AUDIO_FORMAT.REC_8K ) ||
              ( mAudioFormatRecord == AUDIO_FORMAT.REC_16K )) ||
            ( mAudioFormatCapture.getSampleRate() < mAudioFormatRecord.getSampleRate() ) )
        {
        	mAudioFormatCapture = mAudioFormatRecord = AUDIO_FORMAT.REC_8K;
            Log.e( "Not supported recording audio format!" );
        }
    }

}
