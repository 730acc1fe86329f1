/*
 * Builds the prompt texts for the voice dialog by fetching fixed pieces by key from the
 * VCStaticPrompt section of a VCStaticIni. Most prompts place a caller value, such as a contact
 * name, app name, time or digit list, between a front (_F) and a back (_B) piece. Phone kinds
 * arrive as the bit codes 1 home, 2 work, 4 mobile, 8 other and 0x10 custom. The ini reader is
 * created once in the constructor, and every method reads through loadString.
 */
package com.prilaren.cvc;

import android.content.Context;

import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.VCStaticIni;

public class VCPrompt
{
	private VCStaticIni mStatic = null;
	private Context mContext = null;

	public VCPrompt(Context xContext)
	{
		mContext = xContext; 
		mStatic = new VCStaticIni(mContext);
	}

	/**
	 * Prompt for calling a contact at one phone type (1 home, 2 work, 4 mobile).
	 */
	public String getCallAtLocation(String sName, int iType)
	{
		String sRet;
		
		// Only the exact values 1, 2 and 4 get their own sentence, so a combined mask such as 3,
		// or the value 8, falls through to the generic call text. For example, iType 4 gives
		// CELL_F, the name, CELL_B, a newline, then the confirm-or-cancel line.
		if (iType == 1)
		{
			sRet = String.format("%s %s %s\n%s", loadString("IDS_CALL_HOME_F"), sName, loadString("IDS_CALL_HOME_B"), loadString("IDS_CONFIRM_OR_CANCEL"));
		}
		else if (iType == 2)
		{
			sRet = String.format("%s %s %s\n%s", loadString("IDS_CALL_WORK_F"), sName, loadString("IDS_CALL_WORK_B"), loadString("IDS_CONFIRM_OR_CANCEL"));
		}
		else if (iType == 4)
		{
			sRet = String.format("%s %s %s\n%s", loadString("IDS_CALL_CELL_F"), sName, loadString("IDS_CALL_CELL_B"), loadString("IDS_CONFIRM_OR_CANCEL"));
		}
		else
		{
			sRet = String.format("%s %s %s\n%s", loadString("IDS_CALL_F"), sName, loadString("IDS_CALL_B"), loadString("IDS_CONFIRM_OR_CANCEL"));
		}
		return sRet;
	}
	
	/**
	 * Prompt listing the phone types available; iTypes is a bit mask
	 * (1 home, 2 work, 4 mobile, 8 other, 0x10 custom).
	 */
	public String getCallLocations(String sName, int iTypes, VCContact oCon)
	{
		String sRet = "";
		
		boolean bHome = false;
		boolean bWork = false;
		boolean bMobile = false;
		boolean bOther = false;
		boolean bCustom = false;

		String sOther = "";
		
		if ((iTypes & 1) != 0) bHome = true;
		if ((iTypes & 2) != 0) bWork = true;
		if ((iTypes & 4) != 0) bMobile = true;
		if ((iTypes & 8) != 0) bOther = true;
		if ((iTypes & 0x10) != 0) bCustom = true;
		
		// Only a pair or the full trio of home, work and mobile produces a sentence. A single one
		// of them, or none, leaves sRet empty, so the result may begin directly with the newline
		// added below.
		if (bHome && bWork && bMobile)
		{
			sRet += String.format("%s %s %s", loadString("IDS_CALL_HWC_F"), sName, loadString("IDS_CALL_HWC_B"));
		}
		else if (bHome && bWork)
		{
			sRet += String.format("%s %s %s", loadString("IDS_CALL_HW_F"), sName, loadString("IDS_CALL_HW_B"));
		}
        else if (bHome && bMobile)
        {
        	sRet += String.format("%s %s %s", loadString("IDS_CALL_HC_F"), sName, loadString("IDS_CALL_HC_B"));
        }
        else if (bWork && bMobile)
        {
        	sRet += String.format("%s %s %s", loadString("IDS_CALL_WC_F"), sName, loadString("IDS_CALL_WC_B"));
        }
        
        if (bOther)
        {
        	sOther += loadString("IDS_OTHER_PHONES") + " " + loadString("IDS_OTHER");
        }
        // Custom entries come from the contact's own phones of type 16, which matches the 0x10
        // bit, and they are skipped when no contact is given. The separator goes before an entry
        // only if something is already listed. So with iTypes 0x18 the list reads OTHER_PHONES
        // OTHER, then SEP and the first custom label.
        if (oCon != null && bCustom)
        {
        	if (oCon != null)
        	{
        		for (int i = 0; i < oCon.getPhoneCount(); i++)
        		{
        			VCPhoneNumber oPhone = oCon.getPhone(i);
        			if (oPhone.getType() == 16)
        			{
        				if (sOther.length() > 0)
						{
        					sOther += loadString("IDS_SEP_SYMBOL") + " " + oPhone.getTypeText();
						}
        				else
        				{
        					sOther += oPhone.getTypeText();
        				}
        			}
        		}
        	}
        }
        // For example, iTypes 0x0B (home, work and other) gives the home-work sentence, then a
        // newline and the other-phones text in parentheses.
        if (sOther.length() > 0)
        {
        	sRet += "\n(" + sOther + ")";
        }

		return sRet;
	}
	
	/**
	 * Prompt telling that the contact has no number of the given type.
	 */
	public String getCallNoLocation(String sName, int iType)
	{
		String sRet = "";
		
		// Any type other than 1, 2 or 4 yields an empty string.
		if (iType == 1)
		{
			sRet = String.format("%s %s %s", loadString("IDS_NO_HOMENUM_F"), sName, loadString("IDS_NO_HOMENUM_B"));
		}
		else if (iType == 2)
		{
			sRet = String.format("%s %s %s", loadString("IDS_NO_WORKNUM_F"), sName, loadString("IDS_NO_WORKNUM_B"));
		}
        else if (iType == 4)
        {
            sRet = String.format("%s %s %s", loadString("IDS_NO_CELLNUM_F"), sName, loadString("IDS_NO_CELLNUM_B"));
        }

		return sRet;
	}
	
	public String getCallHistory()
	{
		return loadString("IDS_CALLHISTORY");
	}
	
	public String getDigitConfirm(String sList)
	{
		return String.format("%s\n%s", sList, loadString("IDS_CONFIRM_DIGIT_DIAL"));
	}
	
	public String getHistoryCall(String sName)
	{
		// Same wording as the generic call in getCallAtLocation, but with a blank line before the
		// confirmation.
		return String.format("%s %s %s\n\n%s", loadString("IDS_CALL_F"), sName, loadString("IDS_CALL_B"), loadString("IDS_CONFIRM_OR_CANCEL"));
	}
	
	public String getMP3Pause()
	{
		return loadString("IDS_PAUSE");
	}
	
	public String getMP3Previous()
	{
		return loadString("IDS_PREVIOUS");
	}
	
	public String getMP3Resume()
	{
		return loadString("IDS_RESUME");
	}
	
	public String getMP3Next()
	{
		return loadString("IDS_NEXT");
	}

	public String getNoHistoryCall()
	{
		// Joins the no-number pieces with no name between them, whereas getNoPhones below inserts
		// the contact name.
		return String.format("%s%s", loadString("IDS_NO_NUM_F"), loadString("IDS_NO_NUM_B"));
	}
	
	public String getNoPhones(String sName)
	{
		return String.format("%s %s %s", loadString("IDS_NO_NUM_F"), sName, loadString("IDS_NO_NUM_B"));
	}
	
	public String getPlay(String sName)
	{
		return String.format("%s %s %s", loadString("IDS_PLAY_F"), sName, loadString("IDS_PLAY_B"));
	}
	
	public String getPlayMusic()
	{
		return loadString("IDS_PLAY_MUSIC");
	}
	
	public String getStartApplication(String AppName)
	{
		return String.format("%s %s %s", loadString("IDS_EXECUTE_F"), AppName, loadString("IDS_EXECUTE_B"));
	}
	
    public String getPlayMusic(String MusicName)
    {
        // Uses the same keys as getPlay, so both give identical text for the same argument.
        return String.format("%s %s %s", loadString("IDS_PLAY_F"), MusicName, loadString("IDS_PLAY_B"));
    }
    
    public String getNoMusic()
    {
        return loadString("IDS_2NDCEN_NOMUSIC");
    }
    
    public String getTimeNow(String sTime)
    {
        return String.format("%s %s %s", loadString("IDS_TIMENOW_F"), sTime, loadString("IDS_TIMENOW_B"));
    }
	
	/**
	 * Reads a prompt text from the static ini section.
	 */
	private String loadString(String strKey)
	{
		return mStatic.getString("VCStaticPrompt", strKey, "");
	}
}
