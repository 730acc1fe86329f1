package com.prilaren.engine;

public class Vsr
{
	/**
	 * All entry points are implemented in the VCUtil native library. Handles are ints and 0 marks
	 * a failure; commandType is 1 single, 2 pre, 4 post or 8 central. SetVsrUse16kModel selects
	 * the 8 kHz or 16 kHz model for the calls that follow it.
	 */
	public static native boolean SetVsrUse16kModel(boolean is16k);

	public static native int CreateRecognizer(int lexicon, CVCGrammarCmd[]single, int singleCount,
	                                          CVCGrammarCmd[]pre, int preCount, CVCGrammarCmd[]post, int postCount, int reserved);

	public static native int DestroyRecognizer(int recognizer);

	public static native int SetTimeout(int recognizer, short timeout_ms);

	public static native int GetAvailableLanguage(int recognizer, int[]langIds, int maxCount);

	public static native int SetModel(int recognizer, int langId, String modelPath);

	public static native int AddCommandEx(int recognizer, String command, boolean isName, int commandId, int commandType);

	public static native int AddSDCommand(int recognizer, String commandTag, int[]modelData, int modelLength,
	                                      int commandId, int commandType);

	public static native int DelCommandByIDEx(int recognizer, int commandId, int commandType);

	public static native int RemoveAllCommandEx(int recognizer, int commandType);

	public static native int GetNumCommandEx(int recognizer, int commandType);

	public static native int StartRecognition(int recognizer);

	public static native int AddSample(int recognizer, short[]samples, int sampleCount);

	/**
	 * pre, central and post receive the text of each slot; lengths and ids are arrays of three,
	 * one entry per slot, and an id of 0x7fffffff marks an empty slot.
	 */
	public static native int GetResultEx(int recognizer, char[]pre, char[]central, char[]post, int[]lengths, int[]ids);

	/**
	 * Fills the slots as GetResultEx for the index-th path of the n-best list; -14 after the last.
	 */
	public static native int GetNBestPath(int recognizer, int index, short[]score, char[]pre, char[]central,
	                                      char[]post, int[]lengths, int[]ids);

	public static native int InitSyncTrainerEx(int recognizer, String command, int commandId, int commandType);

	public static native int AddSyncTrainSample(int recognizer, short[]samples, int sampleCount, short templateOrder);

	public static native int AbortSyncTrainer(int recognizer);

	public static native int CloseSyncTrainer(int recognizer, int[]start0, int[]length0, int[]start1, int[]length1);

	/**
	 * With modelData null, modelLength[0] receives the size of the trained model.
	 */
	public static native int GetSDCommandByID(int recognizer, int commandId, char[]commandText, int[]commandLength,
	                                          int[]modelData, int[]modelLength, int commandType);

	static
	{
		System.loadLibrary("VCUtil");
	}
}
