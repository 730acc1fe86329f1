/*
 * Names the Intent actions that carry commands and status between the app's parts, plus the extra
 * keys for their payloads. The actions cover start and stop, contact, phone and digit selection,
 * music control, language change, database rebuild, help, error display, progress updates,
 * activity on and off, restart and state change.
 */
package com.prilaren.cvc.enums;

/**
 * Intent action strings. Android matches them as exact strings, so changing a value splits every
 * sender from every receiver still using the old text. All carry the "com.prilaren.cvc." prefix.
 */
public class VCAction
{
    /**
     * Every value here is a compile-time constant, so the Java compiler copies it into each class
     * that uses it. After a value changes, every user must be recompiled, or it keeps the old
     * text.
     */
    public static final String ACTION_START_CVC = "com.prilaren.cvc.START_CVC";

    public static final String ACTION_STOP_CVC = "com.prilaren.cvc.STOP_CVC";
    
    public static final String ACTION_FIND_CONTACT = "com.prilaren.cvc.FIND_CONTACT";

    public static final String ACTION_SELECT_CONTACT = "com.prilaren.cvc.SELECT_CONTACT";

    public static final String ACTION_SELECT_PHONE = "com.prilaren.cvc.SELECT_PHONE";

    public static final String ACTION_SELECT_DIGIT = "com.prilaren.cvc.SELECT_DIGIT";

    public static final String ACTION_MUSIC_CONTROL = "com.prilaren.cvc.MUSIC_CONTROL";
    
    public static final String ACTION_CHANGE_LANGUAGE = "com.prilaren.cvc.CHANGE_LANGUAGE";

    public static final String ACTION_REINIT_DB = "com.prilaren.cvc.REINIT_DB";
    
    public static final String ACTION_ADD_ALLCOMMANDS = "com.prilaren.cvc.ADD_ALLCOMMANDS";
    
    public static final String ACTION_OPEN_HELP = "com.prilaren.cvc.OPEN_HELP";
    
    public static final String ACTION_SHOW_ERROR = "com.prilaren.cvc.SHOW_ERROR";
    
    public static final String ACTION_SET_PROGRESS_MAX = "com.prilaren.cvc.SET_PROGRESS_MAX";

    public static final String ACTION_SET_PROGRESS_POS = "com.prilaren.cvc.SET_PROGRESS_POS";
    
    public static final String ACTION_PROGRESS_INCREMENT_BY = "com.prilaren.cvc.PROGRESS_INCREMENT_BY";

    public static final String ACTION_PROGRESS_START = "com.prilaren.cvc.PROGRESS_START";

    public static final String ACTION_PROGRESS_STOP = "com.prilaren.cvc.PROGRESS_STOP";
    
    public static final String ACTION_ACTIVITY_ON = "com.prilaren.cvc.ACTIVITY_ON";

    public static final String ACTION_ACTIVITY_OFF = "com.prilaren.cvc.ACTIVITY_OFF";

    public static final String ACTION_RESTART = "com.prilaren.cvc.RESTART";
    
    public static final String ACTION_CHANGE_STATE = "com.prilaren.cvc.CHANGE_STATE";
    
    /**
     * Intent extra keys.
     */
    public class ExtraName
    {
        /**
         * ExtraName is an inner class, yet its fields are constant variables, so they are read as
         * VCAction.ExtraName.X without any instance. The keys keep the package prefix so they
         * cannot clash with extras from other packages in the same Intent. Their mixed-case tails
         * never equal an action string; compare State with CHANGE_STATE.
         */
        public static final String EXTRA_NAME_ALL_CONTACT = "com.prilaren.cvc.AllContact";
        public static final String EXTRA_NAME_ALL_PHONE_NUMBER = "com.prilaren.cvc.AllPhoneNumber";
        public static final String EXTRA_NAME_CONTACT_NAME = "com.prilaren.cvc.ContactName";
        public static final String EXTRA_NAME_CONTROL_METHOD = "com.prilaren.cvc.ControlMethod";
        public static final String EXTRA_NAME_EXT_OBJ = "com.prilaren.cvc.ExtraObject";
        public static final String EXTRA_NAME_ERROR_CODE = "com.prilaren.cvc.ErrorCode";
        public static final String EXTRA_NAME_ERROR_STRING = "com.prilaren.cvc.ErrString";
        public static final String EXTRA_NAME_FROM_BLUETOOTH = "com.prilaren.cvc.FromBluetooth";
        public static final String EXTRA_NAME_FROM_LAUNCHER = "com.prilaren.cvc.FromLauncher";
        public static final String EXTRA_NAME_LANG_CODE = "com.prilaren.cvc.LanguageCode";
        public static final String EXTRA_NAME_MUSIC_IS_EMPTY = "com.prilaren.cvc.MusicIsEmpty";
        public static final String EXTRA_NAME_PHONE_STATE = "com.prilaren.cvc.PhoneState";
        public static final String EXTRA_NAME_PLAY_LIST = "com.prilaren.cvc.PlayList";
        public static final String EXTRA_NAME_PROGRESS_VALUE = "com.prilaren.cvc.ProgressValue";
        public static final String EXTRA_NAME_SELECT_INDEX = "com.prilaren.cvc.SelectIndex";
        public static final String EXTRA_NAME_STATE = "com.prilaren.cvc.State";
        public static final String EXTRA_NAME_STRING_VALUE = "com.prilaren.cvc.StringValue";
        /**
         * Each key here must stay distinct from every other one, because two constants with the
         * same text would read and overwrite the same Intent extra.
         */
        public static final String EXTRA_NAME_ACTIVITY_STATE = "com.prilaren.cvc.ActivityState";
    }
}
