package com.prilaren.utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

public class IniProfile {
	private static final String LOG_TAG = "IniProfile";
	protected String m_sFileName = "";//File Name
	protected long m_lFileTime = 0;//File Modify Time
	protected HashMap<String, HashMap<String, String>> m_mapSection;//Section List
	
	public IniProfile(){
		m_mapSection = new HashMap<String, HashMap<String, String>>();
	}
	
	public IniProfile(String sFileName){
		m_mapSection = new HashMap<String, HashMap<String, String>>();
		setIniFile(sFileName);
	}
	
	public void release(){
		synchronized(this){
			Iterator<String> oKeys = m_mapSection.keySet().iterator();
			while(oKeys.hasNext()){
				String s = oKeys.next();
				HashMap<String, String> keyValue = m_mapSection.get(s);
				
				keyValue.clear();
			}
			
			m_mapSection.clear();
			
			m_sFileName = "";
			m_lFileTime = 0;
		}
	}
	
	public boolean setIniFile(String sFileName){ 
		boolean bRet = true;
		BufferedReader oReader = null;

		synchronized(this){
			// Clears the old data under the lock, so a reader waits for the new data; a file that
			// fails to load leaves the profile empty with no file name.
			release();

			try{
				File oFile = new File(sFileName);
				if(oFile.exists() == true){
					m_lFileTime = oFile.lastModified();

					// Java's UTF-16 decoder uses the byte-order mark and reads big-endian when
					// there is none. writeString writes with the same charset, so saved files
					// round-trip.
					oReader = new BufferedReader( new InputStreamReader(
							new FileInputStream(oFile), Charset.forName("UTF-16")), 8192);
					String sLine = null;
					String sSection = "";
					int n = 0;

					HashMap<String, String> mapKeyValue = new HashMap<String, String>();

					// Keys that appear before any [section] header go into the section named "".
					m_mapSection.put("", mapKeyValue);

					while( (sLine = oReader.readLine()) != null){
						if(sLine.length() != 0 && sLine.charAt(0) != ';'){
							// A repeated header replaces the earlier map, so keys from the first
							// occurrence of that section are dropped.
							if(sLine.charAt(0) == '[' && sLine.charAt(sLine.length() - 1) == ']'){
								sSection = sLine.substring(1, sLine.length() - 1);
								mapKeyValue = new HashMap<String, String>();
								m_mapSection.put(sSection, mapKeyValue);
							}else{
								// Needs at least one character before '='. The line is not
								// trimmed, so "a = b" stores key "a " with value " b". A later
								// duplicate key overwrites the earlier one.
								if( (n = sLine.indexOf('='))  > 0 ){
									String sKey = sLine.substring(0, n);
									String sValue = unescape(sLine.substring(n + 1, sLine.length()));

									mapKeyValue.put(sKey, sValue);
								}
							}
						}
					}
				}else{					
					// Nothing to load yet: the profile is as an empty file leaves it, and the name
					// is kept, so a write makes the file.
					m_mapSection.put("", new HashMap<String, String>());
					m_sFileName = sFileName;
					bRet = false;
				}
			}catch(Exception e){
				Log.e(LOG_TAG, e.toString());
				bRet = false;
			} finally {
				if (oReader != null) {
					try {
						oReader.close();
					} catch (IOException ex) {
						Log.e(LOG_TAG, "SetIniFile() failed during close " + ex);
					}
				}
			}

			if(bRet){
				m_sFileName = sFileName;
			}
		}
		
		return bRet;
	}

	public String getString(String sSection, String sKey, String sDefault, boolean bSyncFileData){
		String sRet = sDefault;
				
		if(bSyncFileData){
			syncFileData();
		}
		
		synchronized(this){
			// A null section means the default section "".
			if(sSection == null){
				sSection = "";
			}
			HashMap<String, String> keyValue = m_mapSection.get(sSection);

			if(keyValue == null) {
				Log.d("Section not found: \"%s\", %d section in list",
						sSection, m_mapSection.size());
				sRet = sDefault;
			} else {
				sRet = keyValue.get(sKey);
				if(sRet == null) {
					Log.d("Key not found: \"%s\", %d keys in section",
							sKey, keyValue.size());
					sRet = sDefault; //return default value if key is null
				}
			}
		}

		return sRet;
	}

	public int getInt(String sSection, String sKey, int nValue,
			boolean bSyncFileData) {
		int result = nValue;
		
		// The default is passed as text, so a missing key parses back to nValue. A non-numeric
		// value is logged, and nValue is returned.
		String str = getString(sSection, sKey, String.valueOf(nValue), bSyncFileData);
		try{
			result = Integer.valueOf(str);
		}catch(NumberFormatException oException){
			Log.e(LOG_TAG, oException.getMessage());
		}

		return result;
	}
	
	public void writeString(String sSection, String sKey, String sValue){
		//update file data
		syncFileData();
		
		synchronized(this){
			if(sSection == null){
				sSection = "";
			}
			HashMap<String, String> keyValue = m_mapSection.get(sSection);

			if(keyValue == null) {
				keyValue = new HashMap<String, String>();
				m_mapSection.put(sSection, keyValue);
			}

			if(keyValue.get(sKey) != null) {
				keyValue.remove(sKey);
			}

			keyValue.put(sKey, sValue);

			//===== write data to file
			BufferedWriter oWriter = null;

			// Rewrites the whole file from the maps. Order follows HashMap iteration, and comment
			// lines from the original file are not kept.
			try{
				oWriter = new BufferedWriter( new OutputStreamWriter(
						new FileOutputStream(new File(m_sFileName)),
						Charset.forName("UTF-16")), 8192);

				//Write Default Section Data
				keyValue = m_mapSection.get("");
				Iterator<String>  oKeys =  keyValue.keySet().iterator();
				if(oKeys.hasNext()) {
					while(oKeys.hasNext()) {
						sKey = oKeys.next();
						sValue = keyValue.get(sKey);

						if( sKey.length() > 0) {
							oWriter.write(sKey);
							oWriter.write("=");
							oWriter.write(escape(sValue));
							oWriter.newLine();
						}
					}
					oWriter.newLine();
				}

				oKeys = m_mapSection.keySet().iterator();
				while(oKeys.hasNext()) {
					sSection = oKeys.next();
					if( sSection.length() == 0) {
						continue;
					}

					oWriter.write("[");
					oWriter.write(sSection);
					oWriter.write("]");
					oWriter.newLine();

					keyValue = m_mapSection.get(sSection);
					Iterator<String>  keys = keyValue.keySet().iterator();
					while(keys.hasNext()) {
						sKey = keys.next();
						sValue = keyValue.get(sKey);

						if( sKey.length() > 0) {
							oWriter.write(sKey);
							oWriter.write("=");
							oWriter.write(escape(sValue));
							oWriter.newLine();
						}
					}
					oWriter.newLine();
				}
			}catch(IOException oException){
				Log.e(LOG_TAG, oException.toString());
			} finally {
				if (oWriter != null) {
					try {
						oWriter.flush();
						oWriter.close();
					} catch (IOException ex) {
						Log.e(LOG_TAG, "SetIniFile() failed during close " + ex);
					}
				}
			}

			// Records this write's own timestamp so the next syncFileData does not reload it.
			m_lFileTime = new File(m_sFileName).lastModified();//Update File time
		}
	}
	
	public void writeInt(String sSection, String sKey, int nValue){
		writeString(sSection, sKey, String.valueOf(nValue));
	}

	public String getFileName(){
		return m_sFileName;
	}
	
	protected void syncFileData(){
        File oFile = new File(m_sFileName);
        if(oFile.exists()){
        	// Reloads only when the modification time differs from the one last seen. A deleted
        	// file clears every section and keeps its name, so the next write makes it again.
        	if(m_lFileTime != oFile.lastModified()){
        		setIniFile(m_sFileName);
        	}
        }else{
        	setIniFile(m_sFileName);
        }
	}
	
	/**
	 * Gives a value the form unescape reads back, so it stays on its line: a backslash is doubled,
	 * and a newline and a carriage return become escapes.
	 */
	protected static String escape(String value)
	{
		return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\u000d");
	}

	protected static String unescape(String line)
    {
        int inLen = line.length();
        StringBuilder outBuffer = new StringBuilder(inLen);
        int position = 0;

        while (position < inLen) {
            char ch = line.charAt(position++);
            // A trailing lone backslash is kept as it stands.
            if (ch == '\\' && position < inLen) {
                ch = line.charAt(position++);
                if (ch == 'u') {
                    // Read the xxxx
                    try {
                        ch = (char)Integer.parseInt(line.substring(position, position += 4), 16);
                    }
                    catch (RuntimeException ex) {
                        throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                    }
                }
                else {
                    // Maps the escape letter by position, so "\n" (index 2) becomes a newline. Any
                    // other escaped character is kept and its backslash is dropped.
                    int index = "\\tnf".indexOf(ch);
                    if (index >= 0) {
                        ch = "\\\t\n\f".charAt(index);
                    }
                }
            }

            outBuffer.append(ch);
        }

        return outBuffer.toString();
    }
}
