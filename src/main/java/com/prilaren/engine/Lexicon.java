package com.prilaren.engine;

import android.content.Context;

public class Lexicon
{
	/**
	 * Returns the lexicon handle, 0 on failure. error, when given, receives the licence state in
	 * error[0]: -9001 while the device is not licensed, -9002 once
	 * the evaluation has expired.
	 */
	public static native int Create(Context context, int[]error);

	public static native int Destroy(int lexicon);

	public static native int GetAvailableLanguage(int lexicon, int[]langIds, int maxCount);

	/**
	 * Greater than 0 when the text can be read out, 0 when it cannot, less than 0 on error.
	 */
	public static native int GetPron(int lexicon, short langId, String text, char[]pron, int[]pronLength,
	                                 int[]reserved, boolean isName, boolean reserved2);

	static
	{
		System.loadLibrary("VCUtil");
	}
}
