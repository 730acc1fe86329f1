/*
 * Declares static JNI bindings into the VCUtil native library for digit recognition and speaker
 * adaptation, together with the result codes and language IDs those calls use. The class holds no
 * state of its own, and every operation is a static native method. Most methods take an int handle
 * or instance ID as their first argument. The static initializer loads the library when the class
 * is first initialized, so a missing library makes that initialization fail before any native
 * method can run.
 */
package com.prilaren.engine;

public class Digit
{
	/**
	 * Result codes: 0 means OK, and every other code is negative and distinct, running from -1
	 * down to -15.
	 */
	public static final int DigitRecog_Msg_OK = 0;
	public static final int DigitRecog_Msg_Language_Not_Found = -1;
	public static final int DigitRecog_Msg_Model_Init_Failed = -2;
	public static final int DigitRecog_Msg_Viterbi_Need_More_Samples = -3;
	public static final int DigitRecog_Msg_Viterbi_Finished = -4;
	public static final int DigitRecog_Msg_Viterbi_Timeout = -5;
	public static final int DigitRecog_Msg_Illegal_Handle = -6;
	public static final int DigitRecog_Msg_No_Result = -7;
	public static final int DigitRecog_Msg_Adapt_Index_Out_Of_Range = -8;
	public static final int DigitRecog_Msg_Dump_Model_Failed = -9;
	public static final int DigitRecog_Msg_Fuction_Not_Allowed = -10;
	public static final int DigitRecog_Msg_Model_ID_Illegal = -11;
	public static final int DigitRecog_Msg_Created_Failed = -12;
	public static final int DigitRecog_Msg_FeaBuf_Insufficient = -13;
	public static final int DigitRecog_Msg_FeaBuf_Empty = -14;
	public static final int DigitRecog_Msg_Adaption_Model_Not_Match = -15;
	
	/**
	 * Language IDs are consecutive shorts from 0 to 22. DigitRecog_LangMax aliases the last one,
	 * so an ID is in range when 0 <= id <= DigitRecog_LangMax.
	 */
	public static final short DigitRecog_LangMandarin = 0;
	public static final short DigitRecog_LangEnglish = 1;
	public static final short DigitRecog_LangChina = 2;
	public static final short DigitRecog_LangGerman = 3;
	public static final short DigitRecog_LangItalian = 4;
	public static final short DigitRecog_LangSpanish = 5;
	public static final short DigitRecog_LangFrench = 6;
	public static final short DigitRecog_LangCanton = 7;
	public static final short DigitRecog_LangThai = 8;
	public static final short DigitRecog_LangRussian = 9;
	public static final short DigitRecog_LangPortuguese = 10;
	public static final short DigitRecog_LangDutch = 11;
	public static final short DigitRecog_LangJapanese = 12;
	public static final short DigitRecog_LangKorea = 13;
	public static final short DigitRecog_LangCzech = 14;
	public static final short DigitRecog_LangPolish = 15;
	public static final short DigitRecog_LangTurkish = 16;
	public static final short DigitRecog_LangDanish = 17;	
	public static final short DigitRecog_LangSwedish = 18;
	public static final short DigitRecog_LangEurope_Portuguese = 19;
	public static final short DigitRecog_LangFinnish = 20;
	public static final short DigitRecog_LangNorway = 21;
	public static final short DigitRecog_LangGreece = 22;
	public static final short DigitRecog_LangMax = DigitRecog_LangGreece;


	/**
	 * The constructor sets nothing, since all members are static.
	 */
	public Digit ()
	{
	}

	public static native int SetAdaptData(int handle, short[]audio_buffer, int block_setting);

	public static native int StopSetAdaptData(int handle, boolean ram);

	public static native int StartSetAdaptData(int handle, short script_index);

	public static native int StartSetAdaptDataAuto(int handle, String auto_adapt_path);

	public static native int SaveSAModel(int handle, String model_path, byte[]model_data);

	public static native boolean SetDigitUse16kModel(boolean is16k);

	public static native int OpenAdaptation(short language_id, String adapt_app_path, byte[]data_pointer);

	public static native int AddSample(int handle, short[]audio_buffer, int number_of_samples);

	public static native int AdaptTrain(int handle);

	public static native int CloseAdaptation(int handle);

	public static native int SetAdaptFeature(int handle, int index, int length, byte[]feat);

	public static native int GetAdaptFeature(int handle, int index, byte[]featRes);

	public static native int DelAdaptFeature(int handle, int index);

	/**
	 * result_check_sum is an array because Java passes primitives by value, so native code can
	 * hand back an extra value only by writing into a caller-supplied array. The same holds for
	 * nbest_result, langid_list and the char buffer below.
	 */
	public static native int GetModelCheckSum(int handle, boolean dump_model_to_flash, short language_id,
	                                                    String file_path, int[]result_check_sum);

	public static native int CreateRecognizer(short language_id, String model_file_path, byte[]memory_model);

	public static native int DestroyRecognizer(int recognizer_instance_id);

	public static native int GetSupportLang(short[]langid_list);

	/**
	 * buffer is a char array that the caller supplies.
	 */
	public static native int GetScript(int recognizer_instance_id, short language_id, char[]buffer);

	public static native int StartRecognition(int recognizer_instance_id);

	public static native int StopRecognition(int recognizer_instance_id, short[]nbest_result);

	public static native int SetNBestOption(int recognizer_instance_id, 
		byte nbest_number, byte[]nbest_option) ;		

	/**
	 * JNI binds each native method by its mangled name, for example
	 * Java_com_prilaren_engine_Digit_CreateRecognizer. A second loadLibrary call with the same
	 * name, such as the one in PlayStreamMgr, is ignored.
	 */
	static
	{
		System.loadLibrary("VCUtil");
	}
}
