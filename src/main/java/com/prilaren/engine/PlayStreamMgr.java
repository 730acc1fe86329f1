/*
 * Java side of a native audio stream player in VCUtil. The constants tag TTS text types and stream
 * audio types. Native code calls runCallbackMethod, which forwards each audio buffer to the
 * AudioCallback given at construction and returns that callback's result to the native side. init,
 * process, stop, release and isProcessing are instance natives.
 */
package com.prilaren.engine;

public class PlayStreamMgr
{
	public final static int TTS_TYPE_NORMAL 		= 0x00;
	public final static int TTS_TYPE_NAME	 			=	0x01;
	public final static int TTS_TYPE_TIME	 			=	0x02;
	public final static int TTS_TYPE_DATE   			=	0x03;
	public final static int TTS_TYPE_WEEKDAY   	=	0x04;
	public final static int TTS_TYPE_ORDINAL   	=	0x05;	
	public final static int TTS_TYPE_WORD 			=	0x06;
	public final static int TTS_TYPE_PROMPT 		=	0x07;	
	public final static int TTS_TYPE_NUMBER     =	0x08;
	public final static int TTS_TYPE_DIGIT      =	0x09;
	public final static int TTS_TYPE_DIGIT2     = 0x0A;

	/**
	 * The error value -1 lies outside the range 0 to 5 used by the real stream types.
	 */
	public final static int STREAM_AUDIO_TYPE_ERROR     	= -1;	
	public final static int STREAM_AUDIO_TYPE_SPEEX       = 0x00;
	public final static int STREAM_AUDIO_TYPE_TTS         = 0x01;
	public final static int STREAM_AUDIO_TYPE_GSM         = 0x02;
	public final static int STREAM_AUDIO_TYPE_FILE        =	0x03;
	public final static int STREAM_AUDIO_TYPE_BUFFER  		= 0x04;
	public final static int STREAM_AUDIO_TYPE_SIL  				= 0x05;

	/**
	 * This is set only by the constructor and may be null.
	 */
	private AudioCallback mCallback=null;
	
	// called from native code
	private int runCallbackMethod(int userValue, byte[]buffer, int size) 
	{
		int ret = 0;
		
		// With no callback, 0 is returned to the native caller.
		if(mCallback != null)
			ret = mCallback.audioCallbackMethod(userValue, buffer, size);

		return ret;
	}

	static
	{
		System.loadLibrary("VCUtil");
	}

	/**
	 * The int the callback returns is passed straight back to native code through
	 * runCallbackMethod.
	 */
	public interface AudioCallback
	{
		int audioCallbackMethod(int objPtr, byte[]buffer, int size);
	}
	
	public PlayStreamMgr(AudioCallback callback)
	{
		mCallback = callback;
	}

	public native boolean init();

	public native void release();

	public native void stop();

	/**
	 * infoAry is an untyped Object array.
	 */
	public native boolean process(Object[]infoAry);

	public native boolean isProcessing();
}
