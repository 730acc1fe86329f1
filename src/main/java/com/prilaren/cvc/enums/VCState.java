/*
 * Numbers the states of the voice control dialog, from start and greeting through recognition,
 * confirmation, dialing, music and application steps to goodbye and close. It also checks that a
 * value lies in the state range and maps a state number back to its constant name. That name table
 * is built by reflection over this class's own fields on first use, then cached in a static array.
 */
package com.prilaren.cvc.enums;

import java.lang.reflect.Field;

public class VCState
{
	public static final int VC_STATE_START = 1;

	public static final int VC_STATE_INIT = 2;
	
	public static final int VC_STATE_GREETING = 3;

	public static final int VC_STATE_MAIN_ASR = 4;

	/**
	 * Value 5 is not assigned, yet isVCState accepts it and getStateName returns null for it.
	 */
	public static final int VC_STATE_CONFIRM_CALL_SPEECH = 6;

	public static final int VC_STATE_CONFIRM_CALL_PLACE_SPEECH = 7;

	public static final int VC_STATE_CONFIRM_CALL_ASR = 8;

	public static final int VC_STATE_CONFIRM_CALL_PLACE_ASR = 9;

	public static final int VC_STATE_DIGIT_SPEECH = 10;

	public static final int VC_STATE_DIGIT_ASR = 11;

	public static final int VC_STATE_DIGIT_CONFIRM_SPEECH = 12;

	public static final int VC_STATE_DIGIT_CONFIRM_ASR = 13;

	public static final int VC_STATE_CALENDAR_SPEECH = 14;

	public static final int VC_STATE_CALENDAR_NAVI_SPEECH = 15;

	public static final int VC_STATE_CALENDAR_NAVI_ASR = 16;

	public static final int VC_STATE_MAIL_SPEECH = 17;

	public static final int VC_STATE_MAIL_NAVI_SPEECH = 18;

	public static final int VC_STATE_MAIL_NAVI_ASR = 19;

	public static final int VC_STATE_ENDING_SPEECH = 20;

	public static final int VC_STATE_STAND_BY = 21;

	public static final int VC_STATE_WAIT_FOR_AP = 22;

	public static final int VC_STATE_SWITCH_PROFILE = 23;

	public static final int VC_STATE_GOODBYE = 24;

	public static final int VC_STATE_LOOK_FOR_SPEECH = 25;

	public static final int VC_STATE_CALL_HOMONYM = 26;
	
	public static final int VC_STATE_LOOK_FOR_HOMONYM = 27;

	public static final int VC_STATE_EXECUTE_AP = 28;
	
	public static final int VC_STATE_TIME = 29;
	
	public static final int VC_STATE_CALL_HISTORY = 30;
	
	public static final int VC_STATE_REDIAL = 31;
	
	public static final int VC_STATE_CALLBACK = 32;
	
	public static final int VC_STATE_CONFIRM_HISTORYCALL_ASR = 33;

	/**
	 * Help
	 */
	public static final int VC_STATE_HELP = 34;
	
	public static final int VC_STATE_EXIT = 35;
	
	public static final int VC_STATE_SAY_AGAIN = 36;
	
	public static final int VC_STATE_PLAY_MUSIC = 37;
	
	public static final int VC_STATE_MP3_PAUSE = 38;
	
	public static final int VC_STATE_MP3_RESUME = 39;
	
	public static final int VC_STATE_MP3_PREVIOUS = 40;
	
	public static final int VC_STATE_MP3_NEXT = 41;
	
	public static final int VC_STATE_PLAY = 42;
	
    public static final int VC_STATE_2ND_CALL_CONTACT = 43;
	
    public static final int VC_STATE_2ND_FIND_CONTACT = 44;
    
    public static final int VC_STATE_2ND_START_AP = 45;
    
    public static final int VC_STATE_2ND_PLAY_FILE = 46;
    
    public static final int VC_STATE_2ND_PLAY_ALBUM = 47;
    
    public static final int VC_STATE_2ND_PLAY_ARTIST = 48;
    
    public static final int VC_STATE_2ND_PLAY_PLAYLIST = 49;
    
    public static final int VC_STATE_CONFIRM_EXECUTE_AP_SPEECH = 50;
    
    public static final int VC_STATE_CONFIRM_EXECUTE_AP_ASR = 51;
    
    public static final int VC_STATE_CONFIRM_PLAY_SPEECH = 52;
    
    public static final int VC_STATE_CONFIRM_PLAY_ASR = 53;
    
    public static final int VC_STATE_DIAL = 54;
    
    public static final int VC_STATE_CLOSE = 55;
    
	/**
	 * One past the last real state. It bounds isVCState and sizes the name table, and its own name
	 * is what getStateName returns for out-of-range input.
	 */
	public static final int VC_STATE_MAX = 56;
	
	public static boolean isVCState(int state)
	{
	    // Accepts 1 to 55 inclusive and rejects 0, negatives and anything from 56 up.
	    if ((state >= VC_STATE_START) && (state < VC_STATE_MAX))
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}
	
    /**
     * Indexed by state value over slots 0 to 56, filled on the first call and reused by every
     * later one.
     */
    private static String g_szState[] = null;

    /**
     * Returns the constant name of a state; values out of range map to VC_STATE_MAX.
     */
    public static final String getStateName(int iSta)
    {
        int index, iVal = -1;
        String szStr;
        Field aFields[];
        
         if (g_szState == null)
         {
             // Build the value-to-name table once from the VC_STATE_ int constants
             aFields = VCState.class.getDeclaredFields();
             g_szState = new String[VCState.VC_STATE_MAX + 1];
             // Any field whose name has the VC_STATE_ prefix and whose type is primitive int is
             // recorded, while g_szState itself fails the prefix test. If two such fields shared a
             // value, the one visited last would own the slot.
             for (index = aFields.length - 1; index >= 0; index--)
             {
                 szStr = aFields[index].getName();
                 if (szStr.startsWith("VC_STATE_"))
                 {
                     if (aFields[index].getType().getName().equals("int"))
                     {
                         iVal = -1;
                         try
                         {
                             // Reading a static field needs no instance, hence the null. If the
                             // read fails, iVal stays -1 and the range test below skips it.
                             iVal = aFields[index].getInt(null);
                         }
                         catch (IllegalAccessException e)
                         {
                         }
                         catch (IllegalArgumentException e)
                         {
                         }
                         if (iVal >= 0 && iVal <= VCState.VC_STATE_MAX)
                         {
                             g_szState[iVal] = aFields[index].getName();
                         }
                     }
                 }
             }
         }
         // For example, 4 gives VC_STATE_MAIN_ASR, while 99 or -1 become 56 and give VC_STATE_MAX.
         // Index 0 and the gap at 5 give null.
         iVal = (((iSta >= 0) && (iSta <= VCState.VC_STATE_MAX))? iSta : VCState.VC_STATE_MAX);
         return g_szState[iVal];
    }
}
