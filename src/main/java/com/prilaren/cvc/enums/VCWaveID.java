package com.prilaren.cvc.enums;

/**
 * The Class VCWaveID.
 */
public class VCWaveID
{
	// ID for .wav
	/** The Constant IDW_MIN. */
	public static final int IDW_MIN = 200;
	
	/** The Constant IDW_HOME. */
	public static final int IDW_HOME = 210;
	
	/** The Constant IDW_MOBILE. */
	public static final int IDW_MOBILE = 211;
	
	/** The Constant IDW_BUSINESS. */
	public static final int IDW_BUSINESS = 212;
	
	/** The Constant IDW_DIALING. */
	public static final int IDW_DIALING = 213;
	
	/** The Constant IDW_GOODBYE. */
	public static final int IDW_GOODBYE = 214;
	
	/** The Constant IDW_CLOSE. */
	public static final int	IDW_CLOSE = 215;
	
	/** The Constant IDW_D0. */
	public static final int IDW_D0 = 216;
	
	/** The Constant IDW_D1. */
	public static final int IDW_D1 = 217;
	
	/** The Constant IDW_D2. */
	public static final int IDW_D2 = 218;
	
	/** The Constant IDW_D3. */
	public static final int IDW_D3 = 219;
	
	/** The Constant IDW_D4. */
	public static final int IDW_D4 = 220;
	
	/** The Constant IDW_D5. */
	public static final int IDW_D5 = 221;
	
	/** The Constant IDW_D6. */
	public static final int IDW_D6 = 222;
	
	/** The Constant IDW_D7. */
	public static final int IDW_D7 = 223;
	
	/** The Constant IDW_D8. */
	public static final int IDW_D8 = 224;
	
	/** The Constant IDW_D9. */
	public static final int IDW_D9 = 225;
	
	/** The Constant IDW_SAYDIGIT. */
	public static final int IDW_SAYDIGIT = 226;			//"Say digit"
	
	/** The Constant IDW_DIGITCONFIRM. */
	public static final int IDW_DIGITCONFIRM = 227;		//"Is it correct"
	
	/** The Constant IDW_MAIN. */
	public static final int IDW_MAIN = 228;				//"Main menu"
	
	/** The Constant IDW_SAYAGAIN. */
	public static final int IDW_SAYAGAIN = 229;			//"Say it again"
	
	/** The Constant IDW_HOTKEY. */
	public static final int IDW_HOTKEY = 230;			//"Hot Key"
	
	/** The Constant IDW_NOMEETING. */
	public static final int IDW_NOMEETING = 231;
	
	/** The Constant IDW_PLAYMUSIC. */
	public static final int IDW_PLAYMUSIC = 232;
	
	/** The Constant IDW_PAUSE. */
	public static final int IDW_PAUSE = 233;
	
	/** The Constant IDW_RESUME. */
	public static final int IDW_RESUME = 234;
	
	/** The Constant IDW_NEXT. */
	public static final int IDW_NEXT = 235;
	
	/** The Constant IDW_PREVIOUS. */
	public static final int IDW_PREVIOUS = 236;
	
	/** The Constant IDW_CALLHISTORY. */
	public static final int IDW_CALLHISTORY = 237;
	
	/** The Constant IDW_CONTACTEMPTY. */
	public static final int IDW_CONTACTEMPTY = 238;
	
	/** The Constant IDW_NOPHONE. */
	public static final int IDW_NOPHONE = 239;
	
	/** The Constant IDW_NOMUSIC. */
	public static final int IDW_NOMUSIC = 240;
	
	/** The Constant IDW_NOSMS. */
	public static final int IDW_NOSMS = 241;
	
	/** The Constant IDW_NOEMAIL. */
	public static final int IDW_NOEMAIL = 242;
	
	/** The Constant IDW_NOTODAY. */
	public static final int IDW_NOTODAY = 243;
	
	/** The Constant IDW_NOTOMORROW. */
	public static final int IDW_NOTOMORROW = 244;
	
	/** The Constant IDW_NOWEEK. */
	public static final int IDW_NOWEEK = 245;
	
	/** The Constant IDW_PLUS. */
	public static final int IDW_PLUS = 247;
	
	/** The Constant IDW_SILENCE. */
	public static final int IDW_SILENCE = 248;
	
	/** The Constant IDW_NO_MORE_E_MAIL. */
	public static final int IDW_NO_MORE_E_MAIL = 301;
	
	/** The Constant IDW_NO_MORE_SMS. */
	public static final int IDW_NO_MORE_SMS = 302;
	
	/** The Constant IDW_CALL_VMAIL. */
	public static final int IDW_CALL_VMAIL = 303;
	
	/** The Constant IDW_NO_VOMAIL. */
	public static final int IDW_NO_VOMAIL = 304;

	/** The Constant IDW_VOICE_MAIL_SEND. */
	//voice mail voice space
	public static final int IDW_VOICE_MAIL_SEND = 305;
	
	/** The Constant IDW_VOICE_MAIL_SENT. */
	public static final int IDW_VOICE_MAIL_SENT = 306;
	
	/** The Constant IDW_VOICE_MAIL_DRAFT. */
	public static final int IDW_VOICE_MAIL_DRAFT = 307;
	
	/** The Constant IDW_MAIL_SEND_FAIL. */
	public static final int IDW_MAIL_SEND_FAIL = 308; 
	
	/** The Constant IDW_VOICE_MAIL_NOTSEND_CONFIRM_CMD. */
	public static final int IDW_VOICE_MAIL_NOTSEND_CONFIRM_CMD = 309;
	
	/** The Constant IDW_RECORD_FAILED. */
	public static final int IDW_RECORD_FAILED = 310;
	
	/** The Constant IDW_VOICE_MAIL_CANCEL. */
	public static final int IDW_VOICE_MAIL_CANCEL = 311;
	
	/** The Constant IDW_VOICE_MAIL_READ_NEXT. */
	public static final int IDW_VOICE_MAIL_READ_NEXT = 312;
	
	/** The Constant IDW_2NDCEN_CONTACT. */
	//2nd study
	public static final int IDW_2NDCEN_CONTACT		= 313;
	
	/** The Constant IDW_2NDCEN_NOCONTACT. */
	public static final int	IDW_2NDCEN_NOCONTACT	= 315;
	
	/** The Constant IDW_2NDCEN_APPLICATION. */
	public static final int IDW_2NDCEN_APPLICATION	= 316;
	
	/** The Constant IDW_2NDCEN_NOAPPLICATION. */
	public static final int IDW_2NDCEN_NOAPPLICATION = 317;
	
	/** The Constant IDW_2NDCEN_NUMBER. */
	public static final int IDW_2NDCEN_NUMBER		= 318;
	
	/** The Constant IDW_2NDCEN_NONUMBER. */
	public static final int IDW_2NDCEN_NONUMBER		= 319;
	
	/** The Constant IDW_2NDCEN_MUSIC. */
	public static final int IDW_2NDCEN_MUSIC		= 320;
	
	/** The Constant IDW_2NDCEN_NOMUSIC. */
	public static final int IDW_2NDCEN_NOMUSIC		= 321;
	
	/** The Constant IDW_SMS_NAVI_CMD. */
	public static final int IDW_SMS_NAVI_CMD		= 322;
	
	/** The Constant IDW_MAIL_NAVI_CMD. */
	public static final int IDW_MAIL_NAVI_CMD		= 323;
	
	/** The Constant IDW_CALENDAR_NAVI_CMD. */
	public static final int IDW_CALENDAR_NAVI_CMD 	= 324;
	
	/** The Constant IDW_SENDER_INFO_EMPTY. */
	public static final int IDW_SENDER_INFO_EMPTY =325;
	
	/** The Constant IDW_CALL_VOICE_MAIL_FAIL. */
	public static final int IDW_CALL_VOICE_MAIL_FAIL = 326;
	
	/** The Constant IDW_VOICE_MAIL_LOADATTACH_FAIL. */
	public static final int IDW_VOICE_MAIL_LOADATTACH_FAIL =327;
	
	/** The Constant IDW_VOICE_MAIL_NOTSEND_PROMPT. */
	public static final int IDW_VOICE_MAIL_NOTSEND_PROMPT = 328;
	
	/** The Constant IDW_PROMPT_ON. */
	public static final int IDW_PROMPT_ON = 329;
	
	/** The Constant IDW_PROMPT_OFF. */
	public static final int IDW_PROMPT_OFF = 330;
	
	/** The Constant IDW_EXECUTE_F. */
	public static final int IDW_EXECUTE_F				= 521;
	
	/** The Constant IDW_EXECUTE_B. */
	public static final int IDW_EXECUTE_B				= 522;
	
	/** The Constant IDW_CALL_HOME_F. */
	public static final int	IDW_CALL_HOME_F				= 523;
	
	/** The Constant IDW_CALL_HOME_B. */
	public static final int	IDW_CALL_HOME_B				= 524;
	
	/** The Constant IDW_CALL_WORK_F. */
	public static final int	IDW_CALL_WORK_F				= 525;
	
	/** The Constant IDW_CALL_WORK_B. */
	public static final int	IDW_CALL_WORK_B				= 526;
	
	/** The Constant IDW_CALL_CELL_F. */
	public static final int	IDW_CALL_CELL_F				= 527;
	
	/** The Constant IDW_CALL_CELL_B. */
	public static final int	IDW_CALL_CELL_B				= 528;
	
	/** The Constant IDW_CALL_F. */
	public static final int	IDW_CALL_F					= 529;
	
	/** The Constant IDW_CALL_B. */
	public static final int	IDW_CALL_B					= 530;
	
	/** The Constant IDW_CALL_HWC_F. */
	public static final int	IDW_CALL_HWC_F				= 531;
	
	/** The Constant IDW_CALL_HWC_B. */
	public static final int	IDW_CALL_HWC_B				= 532;
	
	/** The Constant IDW_CALL_HW_F. */
	public static final int	IDW_CALL_HW_F				= 533;
	
	/** The Constant IDW_CALL_HW_B. */
	public static final int	IDW_CALL_HW_B				= 534;
	
	/** The Constant IDW_CALL_HC_F. */
	public static final int	IDW_CALL_HC_F				= 535;
	
	/** The Constant IDW_CALL_HC_B. */
	public static final int	IDW_CALL_HC_B				= 536;
	
	/** The Constant IDW_CALL_WC_F. */
	public static final int	IDW_CALL_WC_F				= 537;
	
	/** The Constant IDW_CALL_WC_B. */
	public static final int	IDW_CALL_WC_B				= 538;
	
	/** The Constant IDW_VMAIL_TO_F. */
	public static final int	IDW_VMAIL_TO_F				= 539;
	
	/** The Constant IDW_VMAIL_TO_B. */
	public static final int	IDW_VMAIL_TO_B				= 540;
	
	/** The Constant IDW_VMAIL_TOALL_F. */
	public static final int	IDW_VMAIL_TOALL_F			= 541;
	
	/** The Constant IDW_VMAIL_TOALL_B. */
	public static final int	IDW_VMAIL_TOALL_B			= 542;
	
	/** The Constant IDW_RECORD_IN_SECS_F. */
	public static final int	IDW_RECORD_IN_SECS_F		= 543;
	
	/** The Constant IDW_RECORD_IN_SECS_B. */
	public static final int	IDW_RECORD_IN_SECS_B		= 544;
	
	/** The Constant IDW_RECORD_IN_MIN_F. */
	public static final int	IDW_RECORD_IN_MIN_F			= 545;
	
	/** The Constant IDW_RECORD_IN_MIN_B. */
	public static final int	IDW_RECORD_IN_MIN_B			= 546;
	
	/** The Constant IDW_RECORD_IN_MINS_F. */
	public static final int	IDW_RECORD_IN_MINS_F		= 547;
	
	/** The Constant IDW_RECORD_IN_MINS_B. */
	public static final int	IDW_RECORD_IN_MINS_B		= 548;

	/** The Constant IDW_NO_MAILADDR_F. */
	public static final int	IDW_NO_MAILADDR_F			= 549;
	
	/** The Constant IDW_NO_MAILADDR_B. */
	public static final int	IDW_NO_MAILADDR_B			= 550;
		
	/** The Constant IDW_HOMO_SELECT_F. */
	public static final int IDW_HOMO_SELECT_F			= 551;
	
	/** The Constant IDW_HOMO_SELECT_B. */
	public static final int IDW_HOMO_SELECT_B			= 552;
	
	/** The Constant IDW_TIMENOW_F. */
	public static final int IDW_TIMENOW_F				= 553;
	
	/** The Constant IDW_TIMENOW_B. */
	public static final int IDW_TIMENOW_B				= 554;
	
	/** The Constant IDW_SMS_TO_F. */
	public static final int IDW_SMS_TO_F				= 555;
	
	/** The Constant IDW_SMS_TO_B. */
	public static final int IDW_SMS_TO_B				= 556;

	/** The Constant IDW_EMAIL_TO_F. */
	public static final int IDW_EMAIL_TO_F				= 557;	
	
	/** The Constant IDW_EMAIL_TO_B. */
	public static final int IDW_EMAIL_TO_B				= 558;
	
	/** The Constant IDW_NO_HOME_F. */
	public static final int IDW_NO_HOME_F				= 559;
	
	/** The Constant IDW_NO_HOME_B. */
	public static final int IDW_NO_HOME_B				= 560;
	
	/** The Constant IDW_NO_WORK_F. */
	public static final int IDW_NO_WORK_F				= 561;
	
	/** The Constant IDW_NO_WORK_B. */
	public static final int IDW_NO_WORK_B				= 562;
	
	/** The Constant IDW_NO_CELL_F. */
	public static final int IDW_NO_CELL_F				= 563;
	
	/** The Constant IDW_NO_CELL_B. */
	public static final int IDW_NO_CELL_B				= 564;
	
	/** The Constant IDW_NO_PHONE_F. */
	public static final int IDW_NO_PHONE_F				= 565;	
	
	/** The Constant IDW_NO_PHONE_B. */
	public static final int IDW_NO_PHONE_B				= 566;
	
	//VO
	/** The Constant IDW_MEETING_TODAY_F. */
	public static final int IDW_MEETING_TODAY_F			= 501;
	
	/** The Constant IDW_MEETING_TODAY_B. */
	public static final int IDW_MEETING_TODAY_B			= 502;
	
	/** The Constant IDW_MEETINGS_TODAY_F. */
	public static final int IDW_MEETINGS_TODAY_F		= 503;
	
	/** The Constant IDW_MEETINGS_TODAY_B. */
	public static final int IDW_MEETINGS_TODAY_B		= 504;
	
	/** The Constant IDW_MEETING_TOMORROW_F. */
	public static final int IDW_MEETING_TOMORROW_F		= 505;
	
	/** The Constant IDW_MEETING_TOMORROW_B. */
	public static final int IDW_MEETING_TOMORROW_B		= 506;
	
	/** The Constant IDW_MEETINGS_TOMORROW_F. */
	public static final int IDW_MEETINGS_TOMORROW_F		= 507;
	
	/** The Constant IDW_MEETINGS_TOMORROW_B. */
	public static final int IDW_MEETINGS_TOMORROW_B		= 508;
	
	/** The Constant IDW_MEETING_WEEK_F. */
	public static final int IDW_MEETING_WEEK_F			= 509;
	
	/** The Constant IDW_MEETING_WEEK_B. */
	public static final int IDW_MEETING_WEEK_B			= 510;
	
	/** The Constant IDW_MEETINGS_WEEK_F. */
	public static final int IDW_MEETINGS_WEEK_F			= 511;
	
	/** The Constant IDW_MEETINGS_WEEK_B. */
	public static final int IDW_MEETINGS_WEEK_B			= 512;

	/** The Constant IDW_EMAIL_UNREAD_F. */
	public static final int IDW_EMAIL_UNREAD_F			= 513;
	
	/** The Constant IDW_EMAIL_UNREAD_B. */
	public static final int IDW_EMAIL_UNREAD_B			= 514;
	
	/** The Constant IDW_EMAILS_UNREAD_F. */
	public static final int	IDW_EMAILS_UNREAD_F			= 515;
	
	/** The Constant IDW_EMAILS_UNREAD_B. */
	public static final int	IDW_EMAILS_UNREAD_B			= 516;
	
	/** The Constant IDW_SMS_UNREAD_F. */
	public static final int	IDW_SMS_UNREAD_F			= 517;
	
	/** The Constant IDW_SMS_UNREAD_B. */
	public static final int	IDW_SMS_UNREAD_B			= 518;
	
	/** The Constant IDW_SMSS_UNREAD_F. */
	public static final int	IDW_SMSS_UNREAD_F			= 519;
	
	/** The Constant IDW_SMSS_UNREAD_B. */
	public static final int	IDW_SMSS_UNREAD_B			= 520;
	
	/** The Constant IDW_MAX. */
	public static final int	IDW_MAX 					= 600;

}
