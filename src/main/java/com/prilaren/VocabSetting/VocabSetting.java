/*
 * Main settings screen of the voice-command app: it builds a list of setting pages from profile
 * strings and opens the page the user picks. Which pages appear depends on whether a digit-dial
 * command string is configured and whether the music service is available. onCreate creates a
 * lexicon and 8k/16k recognizer handles, and onDestroy frees them. The static m_oLastInst points
 * at the live instance so the static helpers can reach the profile and engine handles; they fall
 * back to empty strings, defaults, 0 or false while no instance exists. A static finish flag lets
 * other pages make this screen close itself on its next resume.
 */
package com.prilaren.VocabSetting;

import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.prilaren.cvc.R;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Log;
import com.prilaren.utility.TextEnabledAdapter;

public class VocabSetting extends ListActivity 
{
   // Section name of the setting strings in the profile
   private static final String VCSETTING = "VCSetting";

   // Intent extra keys shared with the setting pages
   public static final String INTENT_FIELD_SCRIPT_MAIN = "com.prilaren.VocabSetting.SCRIPT_MAIN";
   public static final String INTENT_FIELD_SCRIPT_SUB = "com.prilaren.VocabSetting.SCRIPT_SUB";
   public static final String INTENT_FIELD_SCRIPTTXT_MAIN = "com.prilaren.VocabSetting.SCRIPTTXT_MAIN";
   public static final String INTENT_FIELD_SCRIPTTXT_SUB = "com.prilaren.VocabSetting.SCRIPTTXT_SUB";
   public static final String INTENT_FIELD_LANGID_MAIN = "com.prilaren.VocabSetting.LANGID_MAIN";
   public static final String INTENT_FIELD_LANGID_SUB = "com.prilaren.VocabSetting.LANGID_SUB";
   public static final String INTENT_FIELD_VOICE_TAG = "com.prilaren.VocabSetting.VTAG_TYPE";
   public static final String INTENT_FIELD_MAIN_TIT = "com.prilaren.VocabSetting.TIT_MAIN";
   public static final String INTENT_FIELD_PAGE_TIT = "com.prilaren.VocabSetting.TIT_PAGE";
   public static final String INTENT_FIELD_TIT_TXTCOLOR = "com.prilaren.VocabSetting.TIT_TXTCOLO";
   public static final String INTENT_FIELD_HANDLE_DIG = "com.prilaren.VocabSetting.HANDLE_DIG";
   public static final String INTENT_FIELD_TSIDX_MAIN = "com.prilaren.VocabSetting.TSIDX_MAIN";
   public static final String INTENT_FIELD_TSIDX_SUB = "com.prilaren.VocabSetting.TSIDX_SUB";
   public static final String INTENT_FIELD_TSIDX_DIG = "com.prilaren.VocabSetting.TSIDX_DIG";

   public interface OnDetermineTextReadable
   {
      abstract boolean OnCheckTxtReadable(String szTxt);
   }
   
   /**
    * Page ids stored as item ids in the list adapter; onListItemClick switches on them, so a row's
    * id decides which page opens, independent of its position.
    */
   private static final int PAGE_VTAG_CONTACT = 0;
   private static final int PAGE_VTAG_APP = 1;
   private static final int PAGE_VTAG_MUSIC = 2;
   private static final int PAGE_DIG_TRAIN = 3;
   private static final int PAGE_DIG_SET = 4;
   private static final int PAGE_LANG_SET = 5;
   private static final int PAGE_ADV_SET = 6;

   /**
    * Static, so it is filled by the first onCreate in the process and reused afterwards even if
    * digit or music availability later differs.
    */
   private static String m_szPageTit[] = null;
   private static final String EMPTYSTRING = "";
   private ProfileMgr m_oProfileMgr = null;
   /**
    * Native engine handles where 0 means "not created"; every static getter and releaseRecognizer
    * rely on that convention.
    */
   private int m_hLexMgr = 0;
   private int m_hVsr8k  = 0;
   private int m_hVsr16k = 0;
   /**
    * Language codes from Utility; a length above 1 both enables the language row and lets a click
    * on it open LangSettingPage.
    */
   private short[]  mLangsCode;

   public VocabSetting()
   {
   }
   
   /**
    * Set at the end of onCreate and cleared in onDestroy; all static helpers below read profile
    * and engine state through it.
    */
   public static VocabSetting m_oLastInst = null;

   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      int iId[] = null;

      setContentView(R.layout.setting_main);
      
      VocabSetting.this.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
      
      m_oProfileMgr = new ProfileMgr(this);
      
      setTitle(m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_APP_TITLE", EMPTYSTRING));
      
      String szDigitCmd= m_oProfileMgr.getStaticIniString("VCStaticCommand", "IDS_CMD_DIGIT_DIAL", EMPTYSTRING);

      // A blank or whitespace-only digit-dial command removes both digit pages (training and
      // setting).
      if (szDigitCmd != null && szDigitCmd.trim().length() > 0)  // digit dial command available
      {
         if(VoiceCommanderActivity.isMusicServAvailable())
         {
            // Here all seven titles are listed in the same order as the PAGE_ constant values 0 to
            // 6.
            if(m_szPageTit == null)
               m_szPageTit = new String[]{
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_CONTACT", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_APP", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_MUSIC", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_DIGIT_TRAINER", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_DIGIT_SETTING", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_LANGUAGE_SETTING", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_ADVANCED_SETTING", EMPTYSTRING)
            };                  
         }else
         {
            if(m_szPageTit == null)
               m_szPageTit = new String[]{
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_CONTACT", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_APP", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_DIGIT_TRAINER", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_DIGIT_SETTING", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_LANGUAGE_SETTING", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_ADVANCED_SETTING", EMPTYSTRING)
            };        
            
            // Ids line up with the titles above by index, e.g. position 2 is "digit trainer" with
            // id PAGE_DIG_TRAIN.
            iId= new int[]{PAGE_VTAG_CONTACT, PAGE_VTAG_APP, PAGE_DIG_TRAIN, PAGE_DIG_SET, PAGE_LANG_SET, PAGE_ADV_SET};   
            
         }         
      }else // no digit dial command
      {
         if(VoiceCommanderActivity.isMusicServAvailable())
         {
            if(m_szPageTit == null)
               m_szPageTit = new String[]{
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_CONTACT", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_APP", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_MUSIC", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_LANGUAGE_SETTING", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_ADVANCED_SETTING", EMPTYSTRING)
            };   
               
            iId= new int[]{PAGE_VTAG_CONTACT, PAGE_VTAG_APP, PAGE_VTAG_MUSIC, PAGE_LANG_SET, PAGE_ADV_SET};
         }
         else{            
            if(m_szPageTit == null)
               m_szPageTit = new String[]{
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_CONTACT", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_VOICE_TAG_APP", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_LANGUAGE_SETTING", EMPTYSTRING),
               m_oProfileMgr.getStaticIniString(VCSETTING, "IDS_ADVANCED_SETTING", EMPTYSTRING)
            };         
            
            iId= new int[]{PAGE_VTAG_CONTACT, PAGE_VTAG_APP, PAGE_LANG_SET, PAGE_ADV_SET};
         }         
      }
      
      // Recognizers are created before m_oLastInst is published, so getVSR sees the handles once
      // the instance is visible.
      initRecognizer();
      
      mLangsCode  = Utility.getAllSupportLang();
      
      // The listener reads mLangsCode, so that array must be assigned before the adapter is built.
      TextEnabledAdapter myadapter = new TextEnabledAdapter(this, mSetListEnabledListener);
      myadapter.setListItems(m_szPageTit, iId);
      setListAdapter(myadapter);

      m_oLastInst = this;
      Log.d("[onCreate]");
   }
   
   @Override 
   protected void onDestroy() 
   {
      super.onDestroy();
      
      // Engine handles are released before m_oLastInst is cleared, so static getters may briefly
      // see this instance with zeroed handles.
      releaseRecognizer();
      
      m_oLastInst = null;
      Log.d("[onDestroy]");
   }   
   
   private static boolean m_bFinish = false;
   @Override 
   protected void onResume() 
   {
      super.onResume();
      // Set through setFinishFlag by another page; the flag is cleared before finishing so a later
      // instance does not close itself too.
      if(m_bFinish)
      {
         m_bFinish = false;

         VoiceCommanderActivity.setAutoFinish(true);
         this.finish();
      }
   }
   
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      Intent i = null;
      boolean bSwitch = true;
      super.onListItemClick(l, v, position, id);
      
      // The item id, not the position, selects the page; the position is used only to look up the
      // title passed on.
      switch((int)id)
      {
         case PAGE_VTAG_CONTACT:
            i = new Intent(this, VoiceTagPage.class);
            i.putExtra(INTENT_FIELD_VOICE_TAG, VoiceTagPage.TYPE_CONTACT);
            break;
         case PAGE_VTAG_APP:
            i = new Intent(this, VoiceTagPage.class);
            i.putExtra(INTENT_FIELD_VOICE_TAG, VoiceTagPage.TYPE_APP);
            break;
         case PAGE_VTAG_MUSIC:
            i = new Intent(this, VoiceTagPage.class);
            i.putExtra(INTENT_FIELD_VOICE_TAG, VoiceTagPage.TYPE_MUSIC);
            break;
         case PAGE_DIG_SET:            
            i = new Intent(this, DigitSettingPage.class);
            break;
         case PAGE_DIG_TRAIN:   
            // Digit training and advanced settings are blocked with a toast while the digit
            // training service runs, and no page is opened.
            if(DigitTrainServ.isRunning())
            {
               Toast.makeText(this, VocabSetting.getStringFromStaticIni("IDS_VCSET_CURR_DIGIT"), Toast.LENGTH_LONG).show();
               bSwitch = false;
            }
            else
               i = new Intent(this, DigitTrainPage.class);            
            break;
         case PAGE_LANG_SET:          
            // Mirrors the adapter listener: with one language or fewer the row is disabled and a
            // click opens nothing.
            if(mLangsCode.length > 1)
           		i = new Intent(this, LangSettingPage.class);
            else
            	bSwitch = false;
            break;
         case PAGE_ADV_SET:            
            if(DigitTrainServ.isRunning())
            {
               Toast.makeText(this, VocabSetting.getStringFromStaticIni("IDS_VCSET_CURR_DIGIT"), Toast.LENGTH_LONG).show();
               bSwitch = false;
            }
            else
               i = new Intent(this, AdvSettingPage.class);
            break;
         default:
            bSwitch = false;
            break;
      }
      
      // i is only non-null when bSwitch is still true, since every branch that leaves i null also
      // clears bSwitch.
      if(bSwitch)
      {
         // Each page receives this screen's title, its own list title and the title color to style
         // its header.
         i.putExtra(INTENT_FIELD_MAIN_TIT, getTitle());
         i.putExtra(INTENT_FIELD_PAGE_TIT, m_szPageTit[position]);
         i.putExtra(INTENT_FIELD_TIT_TXTCOLOR, getTitleColor());
         startActivity(i);
      }
   }
   
   protected static int getVSR()
   {
      // Returns the 8k recognizer handle, or 0 when no settings screen exists.
      return VocabSetting.m_oLastInst != null?
             VocabSetting.m_oLastInst.m_hVsr8k:0;
   }
   
   protected static int getVSR(boolean is16k)
   {
      // Picks the 16k or 8k handle; the 16k handle is 0 when the device lacks 16 kHz support, and
      // both are 0 without an instance.
      return VocabSetting.m_oLastInst != null?
             is16k ? VocabSetting.m_oLastInst.m_hVsr16k:VocabSetting.m_oLastInst.m_hVsr8k:0;
   }
   
   protected static String getLangCode(boolean bSub)
   {
      String returnObj = null;
      // The main language code comes straight from the static profile; empty when no instance
      // exists.
      if(!bSub)
         returnObj = VocabSetting.getStringFromStaticIni("Main", "LanguageCode");
      else{
         if(VocabSetting.m_oLastInst != null && VocabSetting.m_oLastInst.m_hLexMgr != 0)
         {            
            // Asks the lexicon for up to four available languages; the call's result is the count,
            // or a negative error code.
            int iLangs[] = new int[4];
            int iLang = Lexicon.GetAvailableLanguage(VocabSetting.m_oLastInst.m_hLexMgr, iLangs, iLangs.length);
            // A sub-language is reported only when more than one language is available; with
            // exactly one, or on error, null is returned and the reason logged.
            if(iLang > 1)
               returnObj = "0409"; //always return American English
            else if(iLang < 0)
               Log.e("[getLangCode] GetAvailableLanguage fail: %d", iLang);
            else            
               Log.e("[getLangCode] Support one language only");
         }else
            Log.e("[getLangCode] Error: %s not existed", (VocabSetting.m_oLastInst == null)?"VocabSettingRoid2"
                  :"Lexicon engine");
      }
      return returnObj;
   }
   
   protected static boolean isStringReadable(String szTxt)
   {
      return VocabSetting.isStringReadable(szTxt, true);
   }
   
   protected static boolean isStringReadable(String szTxt, boolean bName)
   {
      boolean returnVal = false;
      if(VocabSetting.m_oLastInst != null && 
         VocabSetting.m_oLastInst.m_hLexMgr != 0)
      {         
         // Language -1 and null outputs ask only whether a pronunciation can be produced; bName
         // selects name handling.
         int iRes =  Lexicon.GetPron(VocabSetting.m_oLastInst.m_hLexMgr, (short)-1, szTxt, null, null, null, bName, false);
         
         if(iRes < 0)
            Log.w("[isStringReadable] GetPron fail: \"%s\" %s, %d", szTxt,
                  (bName ? "for name":"not name"), iRes);
         // Only a positive result counts as readable; 0 returns false silently while negative
         // codes are also logged.
         returnVal =  iRes > 0 ? true:false;
      }
      
      return returnVal;
   }
   
   public static String getStringFromStaticIni(String szKey)
   {
      // Shortcut for keys in the VCSetting section of the static profile.
      return getStringFromStaticIni(VCSETTING, szKey);
   }
   
   public static String getStringFromStaticIni(String szSec, String szKey)
   {
      String returnObj;
      if(VocabSetting.m_oLastInst != null && 
         VocabSetting.m_oLastInst.m_oProfileMgr != null)
      {
         // Missing keys and a missing instance both yield the empty string, so callers cannot tell
         // them apart.
         returnObj = VocabSetting.m_oLastInst.m_oProfileMgr.getStaticIniString(szSec, szKey, EMPTYSTRING);
      }else
         returnObj = EMPTYSTRING;
      
      return returnObj;
   }   
   
   protected static int getIntFromDynamicIni(String szSec, String szKey)
   {
      return getIntFromDynamicIni(szSec, szKey, 0);
   }
   
   protected static int getIntFromDynamicIni(String szSec, String szKey, int iDef)
   {
      // The caller's default is returned unchanged when no instance or profile manager is
      // available.
      int returnVal = iDef;
      if(VocabSetting.m_oLastInst != null && 
         VocabSetting.m_oLastInst.m_oProfileMgr != null)
      {
         returnVal = VocabSetting.m_oLastInst.m_oProfileMgr.getDynamicIniInt(szSec, 
               szKey, iDef);
      }
      
      return returnVal;
   }
   
   protected static String getStringFromDynamicIni(String szSec, String szKey)
   {
      String returnObj;
      if(VocabSetting.m_oLastInst != null && 
         VocabSetting.m_oLastInst.m_oProfileMgr != null)
      {
         returnObj = VocabSetting.m_oLastInst.m_oProfileMgr.getDynamicIniString(szSec, szKey, EMPTYSTRING);
      }else
         returnObj = EMPTYSTRING;
      
      return returnObj;
   }
   
   protected static boolean setIntToDynamicIni(String szSec, String szKey, int iVal)
   {
      // Reports false only when no profile manager can be reached; the result of the write itself
      // is not checked.
      boolean returnVal = true;
      if(VocabSetting.m_oLastInst != null && 
         VocabSetting.m_oLastInst.m_oProfileMgr != null)
      {
         VocabSetting.m_oLastInst.m_oProfileMgr.setDynamicIniInt(szSec, szKey, iVal);
      }else
         returnVal = false ;
      
      return returnVal;
   }
   
   protected static boolean setStringToDynamicIni(String szSec, String szKey, String szVal)
   {
      boolean returnVal = true;
      if(VocabSetting.m_oLastInst != null && 
         VocabSetting.m_oLastInst.m_oProfileMgr != null)
      {
         VocabSetting.m_oLastInst.m_oProfileMgr.setDynamicIniString(szSec, szKey, szVal);
      }else
         returnVal = false ;
      
      return returnVal;
   }
   
   protected static boolean startAccentTraining(int iMainId, int iSubId, int iMainAll, int iSubAll,
                                            int iMainIdx[], int iSubIdx[],
                                            String szMainTxt[], String szSubTxt[])
   {
      boolean returnVal = false;
      // A non-zero language id needs both an index array and a text array, with the script total
      // and the text count each at least the number of indices; e.g. iMainAll 3 with 5 indices is
      // rejected.
      if(iMainId != 0 && 
         (iMainIdx == null || szMainTxt == null || 
          iMainAll < iMainIdx.length || szMainTxt.length < iMainIdx.length))
         Log.w("[startAccentTraining] Error: Main language (%d) with invalid data, " +
               "total %d scripts, %s/%s trained scripts", iMainId, iMainAll, 
               (iMainIdx != null ? Integer.toString(iMainIdx.length):"null"), 
               (szMainTxt != null ? Integer.toString(szMainTxt .length):"null"));
      else if(iSubId != 0 && 
              (iSubIdx == null || szSubTxt == null || 
               iSubAll < iSubIdx.length || szSubTxt.length < iSubIdx.length))
         Log.w("[startAccentTraining] Error: Sub-language (%d) with invalid data, " +
         "total %d scripts, %s/%s trained scripts", iSubId, iSubAll, 
         (iSubIdx != null ? Integer.toString(iSubIdx.length):"null"), 
         (szSubTxt != null ? Integer.toString(szSubTxt .length):"null"));
      else if(iMainId == 0 && iSubId == 0)
         returnVal = true;
      
      return returnVal;
   }
   
   /**
    * Callback for the end of accent training; it only logs the outcome.
    */
   public static void onAccentTrainingStopped(boolean bFail)
   {
      Log.i("[onAccentTrainingStopped] Accent training finish: %s", 
            (bFail ? "Failed":"Succeeded"));      
   }
   
   protected static boolean startDigitTraining(int iDig, int iIdx[])
   {
      boolean returnVal = false;
      // m_oLastInst serves as the Context for both the intent and startService.
      Intent oInt = new Intent(m_oLastInst, DigitTrainServ.class);
      
      // Extras are added only for a non-zero digit and a non-null index array, so the service sees
      // them absent otherwise.
      if(iDig != 0)
         oInt.putExtra(INTENT_FIELD_HANDLE_DIG, iDig);
      
      if(iIdx != null)
         oInt.putExtra(INTENT_FIELD_TSIDX_DIG, iIdx);
      
      try
      {
         // startService returns null when the service cannot be found; that and a
         // SecurityException are both reported through onDigitTrainingStopped(true).
         if(m_oLastInst.startService(oInt) != null)
         {
            Log.i("[startDigitTraining] Digit training service start");
            returnVal = true;
         }else
         {
            Log.e("[startDigitTraining] startService fail");
            onDigitTrainingStopped(true);
         }
      }catch(SecurityException ex)
      {
         Log.e("[startDigitTraining] startService fail", ex, new Object[0]);
         onDigitTrainingStopped(true);
      }
      
      return returnVal;
   }
   
   /**
    * Read and cleared in onResume of the settings screen, which then finishes itself.
    */
   protected static void setFinishFlag(boolean bFinish)
   {
      m_bFinish = bFinish;
   }
   
   public static void onDigitTrainingStopped(boolean bFail)
   {
      Log.i("[onDigitTrainingStopped] Digit training finish: %s", 
            (bFail ? "Failed":"Succeeded"));      
   }   
   
   private boolean initRecognizer()
   {
      boolean returnVal = false;
      
      // Every recognizer is built on this lexicon handle, so without it no recognizer is created
      // and all handles stay 0.
      m_hLexMgr = Lexicon.Create(this, null);
      if(m_hLexMgr == 0)
      {
         Log.w("[initRecognizer] Create lexicon fail");
      }else
      {
         // The model mode is set before each engine call on a handle, so each call runs with the
         // matching 8k or 16k setting.
         Vsr.SetVsrUse16kModel(false);
         m_hVsr8k = Vsr.CreateRecognizer(
                        m_hLexMgr, // lexicon handle
                        null, 0,
                        null, 0,
                        null, 0, 
                        500
                        );
         
         m_hVsr16k = 0;
         if(Utility.isSupport16KSampleRate())
         {
            Vsr.SetVsrUse16kModel(true);
            m_hVsr16k = Vsr.CreateRecognizer(
                  m_hLexMgr, // lexicon handle
                  null, 0,
                  null, 0,
                  null, 0, 
                  500
                  );         
         }
         
         // Success needs the 8k recognizer and, on devices supporting 16 kHz, also the 16k one.
         if(m_hVsr8k != 0 && 
            (!Utility.isSupport16KSampleRate() || m_hVsr16k != 0))
         {
            //Set Timeout
            Vsr.SetVsrUse16kModel(false);
            // Short.MAX_VALUE is the largest timeout this call takes.
            Vsr.SetTimeout(m_hVsr8k, Short.MAX_VALUE);
            
            if(Utility.isSupport16KSampleRate())
            {
               Vsr.SetVsrUse16kModel(true);
               Vsr.SetTimeout(m_hVsr16k, Short.MAX_VALUE);
            }
            
            returnVal = true;
         }else
            Log.w("[initRecognizer] CreateRecognizer fail");
      }
      
      return returnVal;
   }
   
   private void releaseRecognizer()
   {
      // Recognizers are destroyed before the lexicon they were created from; each handle is reset
      // to 0 so a second call does nothing and the getters return 0.
      if(m_hVsr8k != 0)
      {
         Vsr.SetVsrUse16kModel(false);
         Vsr.DestroyRecognizer(m_hVsr8k);
         m_hVsr8k = 0;
      }
      
      if(m_hVsr16k != 0)
      {
         Vsr.SetVsrUse16kModel(true);
         Vsr.DestroyRecognizer(m_hVsr16k);
         m_hVsr16k = 0;
      }
      
      if(m_hLexMgr != 0)
      {
         Lexicon.Destroy(m_hLexMgr); 
         m_hLexMgr = 0;
      }
   }

   // The language setting entry is enabled only when more than one language is supported
   private TextEnabledAdapter.OnSetEnabledListener mSetListEnabledListener = new TextEnabledAdapter.OnSetEnabledListener()
   {      
      @Override
      public boolean onSetTextEnabledAdapterState(int pos, int iId)
      {
         // Every other page row is always enabled.
         return  iId != PAGE_LANG_SET || mLangsCode.length > 1;
      }
   };
}
