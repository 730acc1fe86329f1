package com.prilaren.engine;

public class GSMCodec
{
	public static native int create();

	/**
	 * Encodes length samples of 8 kHz audio from start into the clip that PlayStreamMgr plays as
	 * STREAM_AUDIO_TYPE_GSM.
	 */
	public static native byte[] encodeBuffer(int codec, short[]pcm8k, int start, int length);

	public static native int destroy(int codec);

	static
	{
		System.loadLibrary("VCUtil");
	}
}
