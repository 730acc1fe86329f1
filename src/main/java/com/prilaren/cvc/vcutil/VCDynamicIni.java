/*
 * Points the inherited IniProfile at the language-specific VCDynamic.ini. It looks first in a
 * "res" directory beside the app's files directory, then under /data/anr/prilaren. If neither file
 * exists, no ini file is set. Both getters forward to the base class with the trailing flag set to
 * true.
 */
package com.prilaren.cvc.vcutil;

import android.content.Context;

import com.prilaren.utility.IniProfile;

import java.io.File;

public class VCDynamicIni extends IniProfile 
{
	public VCDynamicIni(Context context)	
	{
		String filePath;
		String fileName;
		
		// read ini value from the res directory beside the files directory, then from /data/anr/prilaren
		
		fileName = Utility.getLangFileName(context, "VCDynamic.ini", '.', true);
		
	  // data directory
	  filePath = context.getFilesDir().getAbsolutePath();
	  // For example, "/data/user/0/app/files" is cut after its last '/' to "/data/user/0/app/res",
	  // and then "/VCDynamic.ini" (or its language variant) is appended.
	  int pos = filePath.lastIndexOf('/');
	  
	  // If the path has no '/', the file name is appended directly to the whole files path.
	  if(pos >= 0)
	  	filePath = filePath.substring(0, pos + 1) + "res";
	  filePath += "/" + fileName;	
	  
	  File file = new File(filePath);
	  
	  if(!file.exists()) // internal data directory
	  {
			filePath = "/data/anr/prilaren/" + fileName;
	  	
			file = new File(filePath);		
			
			if(!file.exists())	
				return;					
	  }
	  
		setIniFile(filePath);	
	}
	
	public String getString( String section,
      									 String key,
                         String aValue)
  {
  	return super.getString(section, key, aValue, true);
  }
	
	public int getInt( String section,
      							  String key,
                          int aValue)
  {
  	return super.getInt(section, key, aValue, true);
  }	
}
