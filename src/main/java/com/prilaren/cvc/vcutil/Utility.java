/*
 * Static helpers for a voice-command module: they convert between byte arrays, int arrays and hex
 * strings, pick language-specific resource file names, find installed languages by scanning for
 * engine files whose names carry a four-hex-digit code, choose the engine language at startup,
 * probe 16 kHz recording support, and copy bundled assets into the app's res directory. The
 * mutable statics CVC_LIB_DIRECTORY and CVC_DATA_DIRECTORY are read by isFileExist,
 * isLanguageSupport and getAllSupportLang, and copyCVCResourceFiles rewrites them. Language
 * lookups therefore see the copied files only after that copy has run. The 16 kHz probe result and
 * the shared PlayStreamAudio instance are also held in statics.
 */
package com.prilaren.cvc.vcutil;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.prilaren.cvc.PlayStreamAudio;
import com.prilaren.cvc.enums.LanguageID;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Utility 
{
    /**
     * States of the cached 16 kHz probe; UNDEFINED means isSupport16KSampleRate has not probed
     * yet, and once probed the flag never returns to it.
     */
    private static final int FLAG_SUPPORT_16K_UNDEFINED		= 0x00;
    private static final int FLAG_SUPPORT_16K_TRUE			= 0x01;
    private static final int FLAG_SUPPORT_16K_FALSE			= 0x02;
    
	private static PlayStreamAudio mPlayStreamAudio = null;
	private static int mSupport16KFlag = FLAG_SUPPORT_16K_UNDEFINED;
	/**
	 * Set only by setUseBluetoothFlag, so getCurrUse16kFlag reports false until that has been
	 * called.
	 */
	private static boolean mCurrUse16kFlag = false;
	
	/**
	 * Reassigned by copyCVCResourceFiles, so every lookup made after it uses the detected
	 * directory instead of this initial value.
	 */
	public static String CVC_LIB_DIRECTORY="/data/data/com.prilaren.cvc/lib";
	public static String CVC_DATA_DIRECTORY="/data/anr/prilaren";
	
	private static final String ASSET_COPY_SUBDIR_NAME = "copy";
	
	public static int[] convertByte2IntArray(byte[] bin, int iLen)
	{
		// Rounds the length up to a multiple of 4, so a partial last word is zero-padded: iLen 5
		// gives iNewLength 8 and two ints. bin must hold at least iLen bytes.
		int iNewLength=((iLen+3)/4)*4;
		byte[] bTempBuff = new byte[iNewLength];
		int[] lRtn = new int[iNewLength/4];
		
		for(int index=0; index<iLen; index++)
		{
			bTempBuff[index]=bin[index];
		}
		
		for(int index=iLen; index<iNewLength; index++)
		{			
			bTempBuff[index]=0;
		}
		
		for(int j=0, k=0; k<lRtn.length; j+=4, k++)
		{
			// Big-endian packing: bytes {0x12,0x34,0x56} with iLen 3 become 0x12345600, with the
			// pad byte in the lowest position.
			lRtn[k] = (bTempBuff[j+3]&0xff) | 
    				  (bTempBuff[j+2]&0xff)<<8 | 
    				  (bTempBuff[j+1]&0xff)<<16 | 
    				  (bTempBuff[j+0]&0xff)<<24;
		}
		return lRtn;
	}
	

	
	/**
	 * Inverse of convertByte2IntArray: each of the first iLen ints yields 4 bytes, most
	 * significant first, so 0x12345600 becomes 12 34 56 00. Padding bytes added on the way in are
	 * not removed.
	 */
	public static byte[] convertInt2ByteArray(int[] lin, int iLen)
	{
		int i, j;
		byte bRtn[] = new byte[4 * iLen];
		int lTemp;
		
		for (i = 0; i < iLen; i++)
		{
			lTemp = lin[i];
			for (j = 0; j < 4; j++)
				bRtn[i*4+j] = (byte) ((lTemp >> 8*(4-1-j)));
		}
		
		return bRtn;
	}

	public static String convIntArray2String(int[] in, int iOff, int iLen)
	{
		final int		WORD_LEN = 8;
		int				i;
		int				j;
		char			ch;
		int				lTemp;
		// Each int becomes exactly 8 hex characters, so the buffer is pre-filled to full length
		// and setCharAt can write any position.
		char[]			chars = new char[iLen * WORD_LEN];
		StringBuffer	result;

		for (i = 0; i < chars.length; i++)
			chars[i] = '\0';
		result = new StringBuffer(new String(chars));

		for (i = 0; i < iLen; i++)
		{
			for (j = 0, lTemp = in[iOff + i]; j < WORD_LEN; j++)
			{
				// Takes the lowest nibble; values 10..15 add 0x37 to reach 'A'..'F' (10+0x37 =
				// 0x41 = 'A') and 0..9 add 0x30 for '0'..'9', so the output is always uppercase.
				ch = (char) (lTemp & 0xF);
				if (ch > 9)
					ch += 0x37;
				else
					ch += 0x30;
				// The digits come out lowest first, so they are written from the right end of the
				// 8-char slot: 0x1A gives "0000001A".
				result.setCharAt((i * WORD_LEN) + (WORD_LEN - 1 - j), ch);
				// Unsigned shift, so negative ints also give 8 digits, for example -1 gives
				// "FFFFFFFF".
				lTemp >>>= 4;
			}
		}

		return result.toString();
	}

	public static int[] convString2IntArray(String str) throws NumberFormatException 
	{
		final int	WORD_LEN = 8;
		int			i;
		int 		j;
		// Integer division: trailing characters beyond a multiple of 8 are ignored, and a string
		// shorter than 8 yields an empty array.
		int[]		lRet = new int[str.length() / WORD_LEN];
		char		ch;
		
		for (i = 0; i < lRet.length; i++) 
		{
			for (j = 0, lRet[i] = 0; j < WORD_LEN; j++)
			{
				ch = str.charAt(i*WORD_LEN + j);
				// Accepts upper- and lower-case hex digits; any other character aborts the whole
				// conversion with NumberFormatException.
				if (ch >= '0' && ch <= '9')
					ch -= '0';
				else if (ch >= 'a' && ch <= 'f')
					ch -= ('a' - 10);
				else if (ch >= 'A' && ch <= 'F')
					ch -= 'A' - 10;
				else
					throw new NumberFormatException("convString2IntArray(): " +
							"Character ["+ch+"] format!");
				
				// Shifts the accumulated value left one nibble per character, so "0000001a"
				// becomes 0x1A; this is the reverse of convIntArray2String.
				lRet[i] = (lRet[i]<<4) | ch;
			}
		}

		return lRet;
	}

	
	public static short getDefaultUILanguageCode(Context context)
	{
		String lang;
		short langCode = 0;
		try
		{   
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            // The locale string has the form language_COUNTRY, for example "en_US". It is mapped
            // to an engine language id and then to the OS language code.
            lang=conf.locale.toString();
            langCode = (short) VCUtil.convertLangVSR2OS(ConvertLangUI2VSR(lang));
	        Log.d("[getDefaultUILang] lang=%s, lang code=%d code=%04X",lang,langCode,langCode);
		}
		catch(Exception e)
		{
			// Any failure is logged and the method returns 0, so callers must treat 0 as "no
			// language".
			Log.e("[getDefaultLang]", e);						
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            if (stackTraceElements != null) 
            {
                for (int i = 0; i < stackTraceElements.length; i++)
                    Log.e("\t%d. %s", i, stackTraceElements[i]);
            }
		}
		
		return langCode;
	}
	
	public static Date getFileLastModifyTime(String path) throws IllegalArgumentException
	{
		// A null path is rejected, but a missing file is not an error and gives null.
		if (path == null)
			throw new IllegalArgumentException();

		File file = new File(path);
		if (!file.exists())
			return null;
		return new Date(file.lastModified());
	}
	
	// Tries the current language, then its sub-languages, then English (US/UK), then the first supported language.
	public static String getLangFileName(Context context, String fileName, char chLangMark, boolean bIgnoreExist)
	{
		String sRet = "";
		boolean bTry=false;
		
		// When existence matters and the plain name already exists in either directory, that name
		// is returned unchanged and no language suffix is added.
		if(bIgnoreExist==true || !isFileExist(context, fileName))
		{	
			short langCode;
			
			
			// A language already specified to the engine wins over the device UI locale.
			if(VCUtil.getSpecifiedLanguage()>0)
			{
				langCode=VCUtil.getSpecifiedLanguage();
			}
			else
			{				
				langCode = getDefaultUILanguageCode(context);
			}
			
			byte p = getPrimaryLangID(langCode);
			getSubLangID(langCode);
			String sBaseName, sExtension;
			
			int dotPos = fileName.lastIndexOf('.');
			
			if(dotPos!=-1)
			{
				sBaseName = fileName.substring(0, dotPos);
				sExtension = fileName.substring(dotPos);
			}
			else
			{
				sBaseName = fileName;
				sExtension = "";
			}
									
			// Builds base + mark + four uppercase hex digits + extension: "VCStatic.ini" with mark
			// '_' and code 0x0409 gives "VCStatic_0409.ini". A name without a dot gets the suffix
			// at its end.
			sRet = String.format("%s%s%04X%s", sBaseName, 
									String.valueOf(chLangMark),
			                        langCode, sExtension);
			// With bIgnoreExist set, this first candidate is accepted at once, so the sub-language
			// loop and the English fallbacks never run.
			if(bIgnoreExist || (isLanguageSupport(langCode) && isFileExist(context, sRet)))
			{
				bTry=true;
			}
			else
			{
				// Keeps the primary id and tries sub-language ids 0 to 20, accepting the first
				// candidate whose language is installed and whose file exists.
				for(byte i=0; i<21; i++)
				{
					langCode = makeLangCode(p,i);
					sRet = String.format("%s%s%04X%s", sBaseName, 
	                                                   String.valueOf(chLangMark), 
	                                                   langCode, sExtension);
					if(bIgnoreExist || (isLanguageSupport(langCode) && isFileExist(context, sRet)))
					{
						bTry=true;
						break;
					}
				}
			}
			
			if(!bTry)
			{
				// The two English variants are tried in turn. Each is tested only when existence
				// matters, because bIgnoreExist would already have accepted the first candidate.
				langCode = (short)VCUtil.convertLangVSR2OS(LanguageID.VSR_LANG_ENGLISH_USA);
				
				sRet = String.format("%s%s%04X%s", sBaseName, 
				                                   String.valueOf(chLangMark), 
				                                   langCode, sExtension);
				
				if(!bIgnoreExist && !(isLanguageSupport(langCode) && isFileExist(context, sRet)))
				{
					langCode = (short) VCUtil.convertLangVSR2OS(LanguageID.VSR_LANG_ENGLISH_UK);
					sRet = String.format("%s%s%04X%s", sBaseName, 
					                                   String.valueOf(chLangMark), 
					                                   langCode, sExtension);
					if(!bIgnoreExist && !(isLanguageSupport(langCode) && isFileExist(context, sRet)))
					{
						// Last resort: the first installed language, or an empty result when none
						// is found, which then falls back to the original name below.
						short[] nAllSupportLang = getAllSupportLang();	
						if(nAllSupportLang != null && nAllSupportLang.length!=0)
						{
							sRet = String.format("%s%s%04X%s", sBaseName, 
	    		                                               String.valueOf(chLangMark), 
	    		                                               nAllSupportLang[0],sExtension);												
						}else
							sRet="";
					}
				}				
			}
		}
		// A blank result means no candidate was usable, so the caller gets the original file name.
		if(sRet.length()==0)
			sRet = fileName.toString();
		return sRet;
	}
	
	public static byte getPrimaryLangID(short langID)
	{		
		// Primary id sits in the low bits of the code: 0x0409 gives 0x09. The byte cast keeps only
		// the low 8 of the 10 masked bits.
		return (byte)(langID & 0x3FF);
	}
	
	public static byte getSubLangID(short langID)
	{
		// Sub-language id is everything from bit 10 upward: (1<<10)|9 gives 1.
		return (byte)(langID >> 10);
	}
	
	public static boolean isFileExist(Context context, String fileName)
	{	 
 		boolean bFlag = false;
 		
		// The lib directory is checked first, then the data directory; a hit in either counts.
		File file = new File(CVC_LIB_DIRECTORY + '/' + fileName);
        if (file.exists()) 
        {
        	bFlag = true;
        }
        else
        {
            file = new File(CVC_DATA_DIRECTORY + '/' + fileName);

 		   if(file.exists())
 		   {
 			   bFlag = true;
 		   }
        }

 		return bFlag;
	}
	
	public static short makeLangCode(byte primaryLangID, byte subLangID)
	{		
		// Inverse of the two getters above: makeLangCode(9, 1) = (1<<10)|9 = 0x0409.
		return (short)((subLangID << 10) | primaryLangID);
	}
	
	public static String removeAllCharInString(String inString, char chTarget) throws IllegalArgumentException
	{
		if( inString == null )
            throw new IllegalArgumentException();
		
		int index;
		StringBuffer str = new StringBuffer(inString);
		
		while(true)
		{
			// Each pass searches from the start and deletes one match until none is left, so
			// "a,b,,c" with ',' gives "abc"; a string without the character comes back as it was.
			index = str.indexOf(String.valueOf(chTarget));
			
			if( index!=-1 )
				str.deleteCharAt(index);
			else
				break;
		}
		
		return str.toString();
	}
	
	public static String removeEndingChar(String inString, char chTarget, boolean bOnce) throws IllegalArgumentException
	{
		if( inString == null )
            throw new IllegalArgumentException();
		
		StringBuffer str = new StringBuffer(inString);
		char ch;
		
		// Strips trailing copies of chTarget: "abc//" with '/' gives "abc", or "abc/" when bOnce
		// limits it to one removal. An empty result is possible.
		while(str.length()>0)
		{
			ch=str.charAt(str.length()-1);
			
			if( ch==chTarget )
			{
				str.deleteCharAt(str.length()-1);
				
				if(bOnce)
					break;
			}else
				break;
		}
		
		
		return str.toString();
	}
	
	public static String removeLeadingChar(String inString, char chTarget, boolean bOnce) throws IllegalArgumentException
	{
		if( inString == null )
            throw new IllegalArgumentException();
		
		StringBuffer str = new StringBuffer(inString);
		char ch;
		
		// Mirror of removeEndingChar at the start of the string: "//abc" gives "abc", or "/abc"
		// with bOnce.
		while(str.length()>0)
		{
			ch=str.charAt(0);
			
			if( ch==chTarget )
			{
				str.deleteCharAt(0);
				
				if(bOnce)
					break;
			}else
				break;
		}
		
		
		return str.toString();
	}
	
	public static boolean isLanguageSupport(short langcode)
	{		
		boolean bFlag = false;
		
		// A language counts as supported when its engine library exists, for example code 0x0409
		// checks "libVSR8k.0409.so". The data directory is checked first, then the lib directory.
		String sFile = String.format("libVSR8k.%04X.so", langcode);     				    	      
        File file = new File(CVC_DATA_DIRECTORY + '/' + sFile);
        if (file.exists()) 
        {
        	bFlag = true;
        }
        else
        {
		   file = new File(CVC_LIB_DIRECTORY + '/' + sFile);

		   if(file.exists())
		   {
			   bFlag = true;
		   }
        }
        
        return bFlag;
	}
	
	/**
	 * Single-wildcard filter for File.listFiles. Until setFilterString finds a '*', it accepts
	 * every name.
	 */
	static class VCFilenameFilter implements FilenameFilter
	{
		private int  mStarIndex  = -1;
		private String mFilterString = "";
		private String mStartWith = "";
		private String mEndWith = "";
		
		@Override
		public boolean accept(File dir, String name) 
		{
 
			// With no '*' in the pattern the filter accepts all files; it does not match the
			// pattern literally.
			if(mStarIndex==-1)
			{
				return true;
			}else
			{
				// A name matches when it starts with the text before '*' and ends with the text
				// after it: "libVSR8k*.so" accepts "libVSR8k.0409.so".
				return (name.startsWith(mStartWith) && name.endsWith(mEndWith));
			}
		}
		
		// Accepts a single '*' wildcard; any directory part before the last '/' is ignored.
		public void setFilterString(String filterString) 
		{
			
			int index = filterString.lastIndexOf('/');
			
			mFilterString = filterString;
			
			if(index!=-1)
			{
				mFilterString = mFilterString.substring(index+1);				
			}
			
			mStarIndex = mFilterString.indexOf('*');
		
			if(mStarIndex!=-1)
			{
				mStartWith=mFilterString.substring(0,mStarIndex);
				mEndWith=mFilterString.substring(mStarIndex+1);				
			}			
		}
	}
	
	public static short[] getAllSupportLang(String sPath, String sFileFilter)
	{
        // An empty array, not null, is returned when the directory is missing, unreadable or has
        // no match, so callers can test length directly.
        short[] langcodes=new short[0]; 
        
        VCFilenameFilter fileNameFilter = new VCFilenameFilter();  
        File dirFile = new File(sPath);
        fileNameFilter.setFilterString(sFileFilter);
        File[] matchFiles = dirFile.listFiles(fileNameFilter);
                   
        if(matchFiles==null || matchFiles.length==0 )
        {
        	Log.d("[getAllSupportLang] no file match in path %s", sPath);
        	return langcodes;
        }
        
        String fname="";
        byte primary, second;
        String code;
        int beg, end;
        langcodes=new short[matchFiles.length];
        for(int i=0; i<matchFiles.length; i++)
        {
           fname= matchFiles[i].getName();
           // The code is the text between the first and the last dot: "libVSR8k.0409.so" gives
           // "0409".
           beg=fname.indexOf('.')+1;
           end=fname.lastIndexOf('.');           
           code = fname.substring(beg,end);
           
           if(code.length()!=4)
           {
           	  // A name whose middle part is not four characters ends the scan early; entries not
           	  // yet filled stay 0.
           	  return langcodes;
           }
           
           second=Byte.parseByte(code.substring(0, 2),16);
           primary=Byte.parseByte(code.substring(2,4),16);
           // The first two digits go to the high byte and the last two to the low byte, so "0409"
           // gives 0x0409.
           langcodes[i]=(short) (primary|(second<<8));           
        }
        
        return langcodes;  
	}
	
	public static short[] getAllSupportLang(String sPath)
	{
		// Default pattern lists the installed engine libraries.
		return getAllSupportLang(sPath,"libVSR8k*.so");
	}
	
	public static short[] getAllSupportLang()
	{		     
        // Data-directory languages come first in the merged array, so index 0, which callers use
        // as a last resort, prefers them.
        short[] lang1=getAllSupportLang(CVC_DATA_DIRECTORY); 
        // One directory can be both, and then its languages are listed once
        short[] lang2=CVC_LIB_DIRECTORY.equals(CVC_DATA_DIRECTORY) ? new short[0] : getAllSupportLang(CVC_LIB_DIRECTORY);
        
        short[] all_lang = new short[lang1.length+lang2.length];
        
        System.arraycopy(lang1, 0, all_lang, 0, lang1.length);
        System.arraycopy(lang2, 0, all_lang, lang1.length, lang2.length);
        
        return all_lang;
	}
	
	private static int  ConvertLangUI2VSR(String sLangUI)
	{
		short langid=0;
		
		// Exact locales such as zh_CN and zh_HK are checked before the bare "zh" prefix, and en_US
		// and en_GB before "en". Changing the order would send them to the generic prefix branch.
		if(sLangUI.compareTo("zh_CN")==0)
		{
			langid= LanguageID.VSR_LANG_MANDARIN_CHN;
		}else 
			if(sLangUI.compareTo("zh_HK")==0)
			{
				langid=LanguageID.VSR_LANG_CANTONESE_HK;				
			}else 
				if(sLangUI.compareTo("zh_TW")==0 || sLangUI.startsWith("zh"))
				{
					langid=LanguageID.VSR_LANG_MANDARIN_TWN;					
				}else
					if(sLangUI.compareTo("en_US")==0)
					{
						langid=LanguageID.VSR_LANG_ENGLISH_USA;						
					}else
						if(sLangUI.compareTo("en_GB")==0)
						{
							langid=LanguageID.VSR_LANG_ENGLISH_UK;							
						}else
							if(sLangUI.startsWith("en"))
							{
								langid=LanguageID.VSR_LANG_ENGLISH_WW;
								
							}else
								if(sLangUI.startsWith("de"))
								{
									langid=LanguageID.VSR_LANG_GERMAN_GER;
									
								}else
									if(sLangUI.startsWith("es"))
									{
										langid=LanguageID.VSR_LANG_SPANISH_SAM;
										
									}else
										if(sLangUI.startsWith("fr"))
										{
											langid=LanguageID.VSR_LANG_FRENCH_FRA;											
										}else
											if(sLangUI.startsWith("it"))
											{
												langid=LanguageID.VSR_LANG_ITALIAN_ITA;												
											}else
												if(sLangUI.startsWith("ko"))
												{
													langid=LanguageID.VSR_LANG_KOREAN_KOR;													
												}else
													if(sLangUI.startsWith("ru"))
													{
														langid=LanguageID.VSR_LANG_RUSSIAN_RUS;														
													}else
														if(sLangUI.compareTo("pt_PT")==0)
														{
															langid=LanguageID.VSR_LANG_PORTUGUESE_POR;															
														}else
															if(sLangUI.compareTo("pt_BR")==0 || sLangUI.startsWith("pt"))
															{
																langid=LanguageID.VSR_LANG_PORTUGUESE_BRA;																
															}else
																if(sLangUI.startsWith("th"))
																{
																	langid=LanguageID.VSR_LANG_THAI_THA;																	
																}else
																	if(sLangUI.startsWith("nl"))
																	{
																		langid=LanguageID.VSR_LANG_DUTCH_NL;
																		
																	}else
																		if(sLangUI.startsWith("ja"))
																		{
																			langid=LanguageID.VSR_LANG_JAPANESE_JP;
																			
																		}else		
																			if(sLangUI.startsWith("pl"))
																			{
																				langid=LanguageID.VSR_LANG_POLISH_PL;
																				
																			}else
																				if(sLangUI.compareTo("cs_CZ")==0  || sLangUI.startsWith("cs"))
																				{
																					langid=LanguageID.VSR_LANG_CZECH_CZ;
																					
																				}else
																					if(sLangUI.compareTo("tr_TR")==0 || sLangUI.startsWith("tr"))
																					{
																						langid=LanguageID.VSR_LANG_TURKISH_TUR;
																						
																					}else
																						if(sLangUI.startsWith("da"))
																						{	
																							langid=LanguageID.VSR_LANG_DANISH_DEN;																							
																						}else
																							if(sLangUI.startsWith("sv"))
																							{
																								langid=LanguageID.VSR_LANG_SWEDISH_SWE;																								
																							}else 
																								if(sLangUI.startsWith("no"))
																								{
																									langid=LanguageID.VSR_LANG_NORWEGIAN_NOR;							
																								}
																								else
																									if(sLangUI.startsWith("fi"))
																									{
																										langid=LanguageID.VSR_LANG_FINNISH_FIN;																										
																									}else
																										if(sLangUI.startsWith("hu"))
																										{
																											langid=LanguageID.VSR_LANG_HUNGARIAN_HUN;																											
																										}else
																											if(sLangUI.startsWith("iw"))
																											{
																												langid=LanguageID.VSR_LANG_GREEK_GRE;								
																											}else
																												if(sLangUI.startsWith("ar"))
																												{
																													langid=LanguageID.VSR_LANG_ARABIC_ARB;																													
																												}			
	                   		
		// Any locale not listed falls through with 0 and becomes worldwide English, so this method
		// always returns a nonzero id.
		if (langid==0)
		{
			Log.d("[ConvertLangUI2VSR] unknown language, set to WWE");
			langid= LanguageID.VSR_LANG_ENGLISH_WW;
		}
		

		return langid;
	}
	
	public static boolean InitLangSetting(Context context)
	{
		short nSpecifyLang=0;
		boolean bSpecifyOK=false;		
		
		
		{
			ObjectInputStream iFile = null;

			try
            {
                FileInputStream  oFileStream;
                
                // Reads a language code saved as a short in the app's private file. A missing or
                // unreadable file leaves the code at 0, which skips the saved-language step.
                oFileStream =  context.openFileInput("CVC.bin");
                           
                if(oFileStream!=null)
                {
                	  iFile = new ObjectInputStream(oFileStream);
                      
                      if( iFile != null )
                      {               	
                		nSpecifyLang = iFile.readShort();
                      }                      
                }
           
            }
            catch (FileNotFoundException e) 
            {
            	Log.d("", e);		
            }
            catch (IOException e) 
            {
    			
            	Log.d("", e);				
    		}
            finally 
            {
            	try 
            	{
            		// Closing the object stream also closes the underlying file stream.
            		if (iFile != null) 
            		{
            			iFile.close();
                    }
            	}
				catch (IOException e) 
				{					
					Log.d("", e);
				}	
            }
		}
		short[] nAllSupportLang = getAllSupportLang();	
		
		// False only when no language files are installed; every other path picks some language
		// and returns true.
		if(nAllSupportLang == null || nAllSupportLang.length ==0)
		{
			return false;
		}
		
		// Order of preference: saved language, exact UI language, any installed language sharing
		// the UI primary id, code 1033, code 2057, then the first installed language.
		if(nSpecifyLang!=0)
		{
			bSpecifyOK = SetLangIfSupported(nAllSupportLang, nSpecifyLang);
		}
		
		if(!bSpecifyOK)
		{
			short nCurrLang = getDefaultUILanguageCode(context);
					
			nSpecifyLang = nCurrLang;
			
			bSpecifyOK = SetLangIfSupported(nAllSupportLang, nSpecifyLang);

			if(!bSpecifyOK)
			{
				for(int i=0; i<nAllSupportLang.length; i++)
				{
					// Matches on the primary id alone, so any sub-variant of the UI language is
					// accepted, taking the first one in the list.
					if(getPrimaryLangID(nCurrLang)==getPrimaryLangID(nAllSupportLang[i]))
					{
						VCUtil.specifyLanguage(nAllSupportLang[i]);
						bSpecifyOK=true;
						break;
					}
				}
				
			}
		}
		
		if(!bSpecifyOK)
		{
			nSpecifyLang=1033;
			bSpecifyOK = SetLangIfSupported(nAllSupportLang, nSpecifyLang);
		}
		
		if(!bSpecifyOK)
		{
			nSpecifyLang=2057;
			bSpecifyOK = SetLangIfSupported(nAllSupportLang, nSpecifyLang);
		}
		
		if(!bSpecifyOK)
		{
			VCUtil.specifyLanguage(nAllSupportLang[0]);			
		}
		
		return true;
	}
	
	private static boolean SetLangIfSupported(short[] nAllSupportLang, short nSpecifyLang)
	{		
		// Linear scan; the engine is told the language only on an exact match, so a false result
		// leaves the engine setting untouched.
		for(int i=0; i<nAllSupportLang.length; i++)
		{
			if(nSpecifyLang==nAllSupportLang[i])
			{
				VCUtil.specifyLanguage(nSpecifyLang);
				return true;
			}
		}
		
		
		return false;
	}
	
	public static boolean isSupport16KSampleRate()
	{
	    // The probe runs once per process and its result, true or false, is cached for every later
	    // call.
	    if (mSupport16KFlag == FLAG_SUPPORT_16K_UNDEFINED)
	    {
	    	// A fixed, generous buffer size in bytes is passed for the mono 16-bit 16 kHz test
	    	// recorder.
	    	int minBufferSize = 320000;
	    	int sampleRateInHz = 16000;
	    	int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	    	
			AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 
	    									 sampleRateInHz, channelConfig, audioFormat, minBufferSize);

	    	int status = ar.getState();
	    	// Released at once: the recorder is created only to read its state.
	    	ar.release();
	    	
	    	boolean bSupport16kEngine = VCUtil.get16kEngineSupported();
	    	
	    	// Both checks must pass: the microphone must open at 16 kHz and the engine must report
	    	// a 16 kHz engine.
	    	mSupport16KFlag = ((status == AudioRecord.STATE_INITIALIZED) && bSupport16kEngine) ? 
	    			          							        FLAG_SUPPORT_16K_TRUE : 
	    			          							        FLAG_SUPPORT_16K_FALSE;	
	    }

	    return mSupport16KFlag == FLAG_SUPPORT_16K_TRUE;
	}
	
	public static void setUseBluetoothFlag(boolean flag)
	{
		// Bluetooth input forces 16 kHz off; otherwise 16 kHz is used whenever the cached probe
		// says it is supported.
		mCurrUse16kFlag = (!flag && isSupport16KSampleRate()) ? true : false;	
	}
	
	public static boolean getCurrUse16kFlag()
	{
		return mCurrUse16kFlag;
	}
	
	// Downsamples by keeping every second sample.
	public static short[] convert16kAudioTo8k(short[] data16k)
	{
		short[] data = null;
		
		// Null or fewer than two samples gives null, not an empty array. An odd length drops the
		// last sample: 5 samples yield indices 0 and 2.
		if (data16k != null && data16k.length >= 2)
		{
			data = new short[data16k.length / 2];
			
			for (int i = 0; i < data.length; i++)
				data[i] = data16k[i*2];
		}
		
		return data;
	}

    public static int getNumOfContact(Context context)
    {
    	// Each call opens its own database helper and releases it before returning the count.
    	DatabaseMgr rDB = new DatabaseMgr(context);
    	int nContactNum = rDB.getObjectCount(DatabaseMgr.DB_OBJ_PERSON);
    	rDB.release();
    	return nContactNum;
    }   
    
    public static int getNumOfMusic(Context context)
    {    	
    	DatabaseMgr rDB = new DatabaseMgr(context);
    	int nNum = rDB.getObjectCount(DatabaseMgr.DB_OBJ_MUSIC);
    	rDB.release();
    	return nNum;
    }
	
	
    public static boolean copyCVCResourceFiles(Context context)
    {
    	AssetManager mng = context.getAssets();
    	Log.i("into copyCVCResourceFiles()");
    	// Parent of the files directory: "/data/data/pkg/files" becomes "/data/data/pkg", and the
    	// assets are copied under its "res" subdirectory.
    	String sAPKPath = context.getFilesDir().getAbsolutePath();
        int index = sAPKPath.lastIndexOf('/');

        if( index >= 0 )
        	sAPKPath = sAPKPath.substring(0, index);
        
        String sPath = sAPKPath + "/res";
        File dstDir = new File(sPath);

        if( !dstDir.isDirectory() )
            dstDir.mkdir();
        
    	AssetFileDescriptor file=null;
    	boolean bRet = true;
    	
    	try 
    	{
    		 // Lists the assets under the copy subfolder. With none, the else branch only detects
    		 // where existing files live.
    		 String[] copyFiles = mng.list(ASSET_COPY_SUBDIR_NAME);
             
             if(copyFiles!=null && copyFiles.length>0)
             {
            	 long[] length = new long[copyFiles.length];
            	 long[] offset = new long[copyFiles.length];
            	 
            	 for(int i=0; i<copyFiles.length; i++)
                 {
            		 // Closes the previous descriptor before opening the next; only the last one
            		 // stays open for the streaming step below.
            		 if(file!=null)
            			 file.close();
            		 
                     file = mng.openFd(ASSET_COPY_SUBDIR_NAME +"/"+copyFiles[i]);
                     
                     // Records each asset's byte range inside the package file, which the mapping
                     // loop below relies on.
                     length[i]= file.getLength();
                     offset[i]= file.getStartOffset();
                 }
            	 
            	 // All assets share the package file, so each one is mapped by its offset from the last descriptor's stream.
            	 FileInputStream fis = file.createInputStream();
            	 FileChannel in = fis.getChannel();
            	 
            	 for(int i=0; i<copyFiles.length; i++)
                 {
            		 String sFile = sAPKPath + "/res/" + copyFiles[i];
            		 // The user's settings file is copied only once, so saved settings are kept
            		 if (copyFiles[i].startsWith("VCDynamic") && new File(sFile).exists())
            			 continue;
            		 // Overwrites any existing copy, except the skipped settings file above.
            		 FileOutputStream fo = new FileOutputStream(sFile);
            	     FileChannel out = fo.getChannel();
            	     // Maps exactly this asset's byte range read-only and writes it to the
            	     // destination file.
            	     MappedByteBuffer buffer = in.map(FileChannel.MapMode.READ_ONLY, offset[i], length[i]);
            	     buffer.load();
            	     out.write(buffer);
            	     out.close();
            	     fo.close();
                 }
            	 
            	 in.close();
            	 fis.close();
            	 
            	 // After a copy, the data directory is always the res folder. The lib directory
            	 // goes to the first of res, lib, the fixed data directory or the system lib
            	 // folder that holds engine libraries, and is left unchanged when none does.
            	 CVC_DATA_DIRECTORY = sAPKPath + "/res";
            	 
            	 String sLibPath = sAPKPath + "/lib";
            	 String sResPath = sAPKPath + "/res";
            	 short[] langcodes=getAllSupportLang(sResPath); 
     		     
             	if(langcodes.length>0)
             	{
             		CVC_LIB_DIRECTORY = sResPath;
             	}
             	else
        		{
         			langcodes = getAllSupportLang(sLibPath); 
         		     
                  	if(langcodes.length>0)
                  	{
                  		CVC_LIB_DIRECTORY = sLibPath;
                  	}
                  	else
            		{
                  		langcodes = getAllSupportLang("/data/anr/prilaren"); 
             		     
                      	if(langcodes.length>0)
                      	{
                      		CVC_LIB_DIRECTORY = "/data/anr/prilaren";
                      	}
                      	else
                		{
                      		langcodes = getAllSupportLang("/system/lib"); 
                  		    
                          	if(langcodes.length>0)
                          	{
                          		CVC_LIB_DIRECTORY = "/system/lib";
                          	}
                		}
            		}
        		}
             		
             }
             else
             {
            	 String sLibPath = sAPKPath + "/lib";
            	 String sResPath = sAPKPath + "/res";
            	 short[] langcodes=null; 
     		     
             	langcodes=getAllSupportLang(sResPath); 
             	
             	if(langcodes.length>0)
             	{
             		CVC_LIB_DIRECTORY = sResPath;
             	}
             	else
        		{
             		langcodes = getAllSupportLang(sLibPath); 
             		     
                  	if(langcodes.length>0)
                  	{
                  		CVC_LIB_DIRECTORY = sLibPath;
                  	}
                  	else
            		{
                  		langcodes = getAllSupportLang("/data/anr/prilaren"); 
             		     
                      	if(langcodes.length>0)
                      	{
                      		CVC_LIB_DIRECTORY = "/data/anr/prilaren";
                      	}
                      	else
                		{
                      		langcodes = getAllSupportLang("/system/lib"); 
                  		    
                          	if(langcodes.length>0)
                          	{
                          		CVC_LIB_DIRECTORY = "/system/lib";
                          	}
                		}
            		}
        		}
                  
             	
             	// Here the scan only checks that some VCStatic*.ini file exists, probing the same
             	// four directories in the same order to choose the data directory.
             	langcodes=getAllSupportLang(sResPath, "VCStatic*.ini"); 
    		     
             	if(langcodes.length>0)
             	{
             		CVC_DATA_DIRECTORY = sResPath;
             	}
             	else
             	{
             		langcodes=getAllSupportLang(sLibPath, "VCStatic*.ini"); 
            		     
	             	if(langcodes.length>0)
	             	{
	             		CVC_DATA_DIRECTORY = sLibPath;
	             	}
	             	else
	        		{
	             		langcodes=getAllSupportLang("/data/anr/prilaren", "VCStatic*.ini"); 
	            		     
	                 	if(langcodes.length>0)
	                 	{
	                 		CVC_DATA_DIRECTORY = "/data/anr/prilaren";
	                 	}
	                 	else
	           		    {
	                 		langcodes=getAllSupportLang("/system/lib", "VCStatic*.ini"); 
	               		    
	                 		if(langcodes.length>0)
	                 		{
	                 			CVC_DATA_DIRECTORY = "/system/lib";
	                 		}
	                 		
	           		    }
	        		}
             	}
             }
             
         } catch (Exception e) 
         {  
             // Any failure marks the result false, but the settings-file copies below still run.
             Log.e("", e);
             bRet = false;
         } 
    	
    	// Runs whether or not the asset copy succeeded, seeding res with settings files from both
    	// chosen directories.
    	CopyVCDynamic(context, CVC_DATA_DIRECTORY);
    	CopyVCDynamic(context, CVC_LIB_DIRECTORY);
    	
    	return bRet;    	
    }
	
    public static void CopyVCDynamic( Context context, String sPath)
    {
    	VCFilenameFilter fileNameFilter = new VCFilenameFilter(); 
    	String sFile = "";
    	
        // Only VCDynamic settings files are copied here.
        String sFileName = String.format("VCDynamic*.ini");

        File dirFile = new File(sPath);
        fileNameFilter.setFilterString(sFileName);
        File[] matchFiles = dirFile.listFiles(fileNameFilter);
        
        if( matchFiles != null  && matchFiles.length>0 )
        {
             String sAPKPath = context.getFilesDir().getAbsolutePath();
             int index = sAPKPath.lastIndexOf('/');

             if( index >= 0 )
            	 sAPKPath = sAPKPath.substring(0, index);

             for(int i=0; i<matchFiles.length; i++)
             {
	             sFile = sAPKPath + "/res/"+matchFiles[i].getName();
	
	             File file = new File( sFile );
	             // Existing files are never overwritten, so settings the user has changed survive.
	             // When sPath is the res folder itself, every match already exists and nothing is
	             // copied.
	             if( !file.exists() )
	             {
	                 ToolKit.CopyFile(matchFiles[i], file);
	             }
             }
        }

    }
    
    public static void setPlayStreamAudio(PlayStreamAudio oPlay)
	{
		// Single shared player instance; the getter returns null until one is set.
		mPlayStreamAudio = oPlay;
	}
	
	public static PlayStreamAudio getPlayStreamAudio()
	{		
		return mPlayStreamAudio;
	}
    
	public static byte[] getStringEncodeId(String sOrig)
	{
		byte[] sRet = null;
		
		// An empty string gives null; a null string throws NullPointerException here.
		if(sOrig.length()<1)
			return sRet;
		
		// The key bytes are the first 8 characters of a fixed integer's hex text, encoded with the
		// platform default charset.
		String sBaseKey = Integer.toHexString(1951296944).substring(0,8);
		byte[] rawKey = sBaseKey.getBytes();
		
		// Builds the cipher algorithm name character by character.
		StringBuffer sTmp = new StringBuffer();
		sTmp.append('0');
		sTmp.append('0');
		sTmp.append('0');
		sTmp.setCharAt(0, (char) (sTmp.charAt(0)+20));
		sTmp.setCharAt(1, (char) (sTmp.charAt(1)+21));
		sTmp.setCharAt(2, (char) (sTmp.charAt(2)+35));
		
		// The same built name serves as both the key algorithm and the cipher transformation.
		SecretKey skeySpec = new SecretKeySpec(rawKey, sTmp.toString());
		
		try
		{ 
			Cipher cipher = Cipher.getInstance(sTmp.toString()); 
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);			
			// Encrypts the UTF-8 bytes of the input. Any failure in lookup, init or encryption is
			// logged and yields null.
			sRet = cipher.doFinal(sOrig.getBytes("UTF8"));
		}
		catch(Exception e)
		{
			Log.e("",e);
			sRet=null;
		}
		
		
		return sRet;
	}	
}
