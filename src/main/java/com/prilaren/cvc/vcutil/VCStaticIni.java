/*
 * Finds the language-specific VCStatic.ini in the CVC data directory, falling back to the lib
 * directory. It keeps the file in one static IniProfile that every instance shares. init can be
 * called again later: when neither file exists it releases and clears the shared profile, on the
 * first success it creates the profile, and afterwards it repoints the profile only when the path
 * has changed. Until a profile is loaded, both getters return the caller's default.
 */
package com.prilaren.cvc.vcutil;

import android.content.Context;

import com.prilaren.utility.IniProfile;

import java.io.File;

public class VCStaticIni 
{
	/**
	 * Because this is static, each instance reads whatever file the most recent init call loaded.
	 */
	private static IniProfile  m_oIniProfile = null;
	
	public VCStaticIni(Context context)	
	{
		// read ini value from the CVC data directory, then from the lib directory
		
		this.init(context);
	}
	
	public void init(Context context)
	{
		String filePath;
		String fileName;
		
		fileName = Utility.getLangFileName(context, "VCStatic.ini", '.', true);
		
	  // data directory
		filePath = Utility.CVC_DATA_DIRECTORY + '/' + fileName;	
	  
	  File file = new File(filePath);
	  
	  if(!file.exists()) // lib directory
	  {
			filePath = Utility.CVC_LIB_DIRECTORY + '/' + fileName;

			file = new File(filePath);	
			
			if(!file.exists())
			{
				if(m_oIniProfile != null)
				{
					m_oIniProfile.release();
					m_oIniProfile = null;
				}
				
				return;	
			}
	  }
	  
		if(m_oIniProfile == null)
			m_oIniProfile = new IniProfile(filePath);
		else
		{
			// Calling setIniFile only when the path differs avoids reloading a file that is
			// already loaded.
			if(filePath.compareTo(m_oIniProfile.getFileName()) != 0)
	  		m_oIniProfile.setIniFile(filePath);
		}
	}
	
	public String getString( String section,
			 									 String key,
                       String aValue)			
	{				
	  return (m_oIniProfile != null) ? m_oIniProfile.getString(section, key, aValue, false) : aValue; 
	}
	
	public int getInt( String section,
      							  String key,
                          int aValue)
  {
  	return (m_oIniProfile != null) ? m_oIniProfile.getInt(section, key, aValue, false) : aValue;
  }	
}
