/*
 * Numbers the voice commands that are recognized on their own and tests whether an integer falls
 * in that numbering. The commands run from hang-up and digit dialing through music control, phone
 * kinds and ordinal picks, and end with a block reserved for custom phone labels.
 */
package com.prilaren.cvc;

class SingleCommandID
{
    public static final int CMD_GOODBYE = 1;
    public static final int CMD_DIGIT_DIAL = 2;
    public static final int CMD_RE_DIGIT = 3;
    public static final int CMD_HELP = 4;
    public static final int CMD_YES = 5;
    public static final int CMD_CANCEL = 6;
    public static final int CMD_PLAY_MUSIC = 12;
    public static final int CMD_MP3_PAUSE = 13;
    public static final int CMD_MP3_RESUME = 14;
    public static final int CMD_MP3_PREVIOUS = 15;
    public static final int CMD_MP3_NEXT = 16;
    public static final int CMD_HOME = 18;
    public static final int CMD_MOBILE = 19;
    public static final int CMD_WORK = 20;
    public static final int CMD_TIME = 21;
    public static final int CMD_REDIAL = 22;
    public static final int CMD_CALLBACK = 23;
    public static final int CMD_CALL_HISTORY = 24;
    public static final int CMD_FIRST = 25;
    public static final int CMD_SECOND = 26;
    public static final int CMD_THIRD = 27;
    public static final int CMD_FOURTH = 28;
    public static final int CMD_FIFTH = 29;
    public static final int CMD_PHONE_OTHER = 37;
    public static final int CMD_PHONE_CUSTOM_FIRST = 38;
    /**
     * With CMD_PHONE_CUSTOM_FIRST at 38, the custom block spans 38 to 47 inclusive, which gives
     * ten ids, and CMD_MAX sits one past it at 48.
     */
    public static final int CMD_PHONE_CUSTOM_MAX = 47;
    public static final int CMD_MAX = CMD_PHONE_CUSTOM_MAX + 1;

    /**
     * Whether the id lies within the single command range.
     */
    public static boolean isInCommandSet(int cmd)
    {
        // Only the two bounds are tested, so every value from 1 to 47 passes, including unassigned
        // gaps such as 7 or 30, while 0, negatives and 48 fail.
        if (cmd >= SingleCommandID.CMD_GOODBYE && cmd < SingleCommandID.CMD_MAX)
        {
            return true;
        }

        return false;
    }
}
