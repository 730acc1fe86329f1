package com.prilaren.engine;

import java.util.Date;

public class VCUtil
{
	/**
	 * Tells the engine where its libraries and data files are.
	 */
	public static native void setLibResDir(String libDir, String dataDir);

	/**
	 * The engine's language as a Windows language id, such as 0x0409.
	 */
	public static native short getSpecifiedLanguage();

	public static native void specifyLanguage(short langCode);

	/**
	 * Converts a recognizer language id (see Utility.ConvertLangUI2VSR) into a Windows language id.
	 */
	public static native int convertLangVSR2OS(int vsrLangId);

	public static native boolean get16kEngineSupported();

	public static native void setRec16kSupported(boolean supported);

	/**
	 * Sets date to the end of the evaluation.
	 */
	public static native void getExpDate(Date date);

	static
	{
		System.loadLibrary("VCUtil");
	}
}
