/*
 * Saves lists of objects (people, apps, music tracks, albums, artists, playlists) in one binary
 * file per type in the app's files directory. Each object's trained model and voice data are kept
 * as rows in the CVCDB trained content provider, keyed by object_type and object_id. A file holds
 * a version int and a count, then column blocks: all database IDs, all selected bytes, all trained
 * bytes, all command strings, then type-specific strings. Because the first three blocks have
 * fixed widths, flag bytes can be rewritten in place without reloading the list. Every read or
 * write of file contents locks on DatabaseMgr.class, so saves and in-place flag edits from
 * different instances do not interleave.
 */
package com.prilaren.cvc.vcutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.utility.BufferedRandomAccessFile;
import com.prilaren.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class DatabaseMgr 
{
	/**
	 * Type codes are single bits so several can be OR-ed into one mask; the loops below walk start
	 * = 1, 2, 4 ... 32 and stop before DB_OBJ_MAX.
	 */
	public static final int DB_OBJ_PERSON = 1;
	public static final int DB_OBJ_APP = 2;
	public static final int DB_OBJ_MUSIC = 4;
	public static final int DB_OBJ_MUSIC_ALBUM = 8;
	public static final int DB_OBJ_MUSIC_ARTIST = 16;
	public static final int DB_OBJ_MUSIC_PLAYLIST = 32;
	public static final int DB_OBJ_MAX = 64;
	/**
	 * Equals 63, the OR of the six type bits; isCorrectType rejects it as a single type, while
	 * getAllObjectEx and getDBFileTime accept it as a mask.
	 */
	public static final int DB_OBJ_ALL = (DB_OBJ_PERSON |DB_OBJ_APP |DB_OBJ_MUSIC |DB_OBJ_MUSIC_ALBUM |DB_OBJ_MUSIC_ARTIST |DB_OBJ_MUSIC_PLAYLIST );
	/**
	 * These two values are bits 20 and 21, outside DB_OBJ_ALL, so isCorrectType rejects them.
	 */
	public static final int DB_OBJ_NONE = 1048576;
	public static final int DB_OBJ_TRAINED = 2097152;
	
	/**
	 * Written as the first int of every file; readers treat a file holding any other value as
	 * empty, and the flag writers leave such a file untouched.
	 */
	public static final int DB_FILE_FORMAT_VERSION = 3;
	/**
	 * Supplies the files directory and the content resolver; deleteObjects, deleteTrainedData,
	 * getAllObject, getAllObjectEx, getObjects and addTrainedData return early when it is null.
	 */
	private Context mContext = null;
	
	public DatabaseMgr(Context c) {
		mContext = c;
	}
	
	/**
     * Get database filename by database type
     * @param c					: Context (need for /data/data/...<applicationName>...  )
     * @param databaseType		: Type of database
     * @return                  path + filename
     */
	public static String getDBNameFromType(Context c, int databaseType) {
		// Only exact single-bit type codes map to a file; masks such as 3, zero and unknown values
		// fall to the default and return null, which callers treat as an invalid type.
		String fname = null;
		
        switch (databaseType)
        {
            case DB_OBJ_PERSON:
            	fname = String.format("%s/VCName.bin", c.getFilesDir().getAbsolutePath());
                break;
                
            case DB_OBJ_APP:
            	fname = String.format("%s/VCApp.bin", c.getFilesDir().getAbsolutePath());
                break;
                
            case DB_OBJ_MUSIC:
            	fname = String.format("%s/VCMusic.bin", c.getFilesDir().getAbsolutePath());
            	break;
            	
            case DB_OBJ_MUSIC_ALBUM:
            	fname = String.format("%s/VCAlbum.bin", c.getFilesDir().getAbsolutePath());
            	break;
            	
            case DB_OBJ_MUSIC_ARTIST:
            	fname = String.format("%s/VCArtist.bin", c.getFilesDir().getAbsolutePath());
            	break;
            	
            case DB_OBJ_MUSIC_PLAYLIST:
            	fname = String.format("%s/VCPlaylist.bin", c.getFilesDir().getAbsolutePath());
            	break;
            	
            default:
            	Log.w("getDBNameFromType() : Invalid object type");
            	break;
        }
        
        return fname;
	}
	
	/**
	 * Checks the six per-type files in bit order and returns false at the first missing one, so
	 * true means all six exist.
	 */
	public static boolean isDatabaseExist(Context c) {
		boolean bRet = true;
		int start = 1;
		
		do {
			String fname = getDBNameFromType(c, start);
			if (fname != null) {
				File f = new File(fname);
				if (f.exists() == false) {
					bRet = false;
					break;
				}
			}
			start = start << 1;
		} while(start <  DB_OBJ_MAX);

		return bRet;
    }
	
	/**
	 * Returns the newest lastModified time among the existing files selected by the mask, or 0
	 * when none exists; for example types = 5 compares only the person and music files.
	 */
	public static long getDBFileTime(Context c, int types) {
		long last_time = 0;
		int start = 1;
		
		do {		
			if ((types & start) > 0) {
				String fname = getDBNameFromType(c, start);
				if (fname != null) {
					File f = new File(fname);
					if (f.exists()) {
						long time = f.lastModified();
						if (time > last_time) {
							last_time = time;
						}
					}
				}
			}
			start = start << 1;
		} while(start <  DB_OBJ_MAX);
		
		Log.d("[getDBFileTime] last time =%d", last_time);
		return last_time;
	}
	
	/**
	 * Overwrites the type's file with the list in the column layout that getObjsfromBin reads
	 * back. When bSort is set the caller's list is sorted in place first, apps with
	 * DBObjectAPComparator and all other types with DBObjectComparator; getObjects binary-searches
	 * non-app types in that stored order.
	 */
	public void saveDBObj2Bin(ArrayList<DBObjectInfo> dbList, int dbType, boolean bSort) {
		String fname = getDBNameFromType(mContext, dbType);
		
		// A null file name (invalid type) or a null list writes nothing.
		if (fname == null || dbList == null) {
			Log.w("saveDBObj2Bin() : Invalid parameter");
			return;
		}
		
		if (bSort) {
			Comparator<DBObjectInfo> oComparator;
			
			if (dbType == DatabaseMgr.DB_OBJ_APP){
				oComparator = new DBObjectInfo.DBObjectAPComparator();
		    }
			else {
				oComparator = new DBObjectInfo.DBObjectComparator();
		    }
			
		    Collections.sort(dbList, oComparator);
		}
		
		synchronized (DatabaseMgr.class)
		{
			BufferedRandomAccessFile file = null;

			try {
				file = new BufferedRandomAccessFile(
						new File(fname), "rw", 8192);
				
				// Header is version then count; with count 0 nothing follows, which is the empty
				// file deleteObjects produces.
				file.writeInt(DB_FILE_FORMAT_VERSION);
				file.writeInt(dbList.size());
				
				if (dbList.size() > 0) {
					for (DBObjectInfo obj : dbList) {
						// The stored value is databaseID, not objectID; readers add getObjBase
						// back.
						file.writeInt(obj.databaseID);
					}
					for (DBObjectInfo obj : dbList) {
						// Flag blocks take one byte per object, 1 or 0, which puts the selected
						// block at 4 * (2 + count) and the trained block count bytes later, the
						// offsets changeSelect and changePropertyFlag seek to.
						file.writeByte((obj.selected)?1:0);
					}
					for (DBObjectInfo obj : dbList) {
						file.writeByte((obj.trained)?1:0);
					}
					for (DBObjectInfo obj : dbList) {
						// Null strings are saved as empty strings, so they read back as "" rather
						// than null.
						if (obj.command != null) {
							file.writeUTF(obj.command);
						} 
						else
							file.writeUTF("");
					}
					// Each case casts extraInfo to the matching info class (a String for
					// playlists), so the list must hold that kind for the given type; person and
					// unknown types write nothing after the commands.
					switch(dbType){
					case DB_OBJ_PERSON:
					default:
						break;
					
					case DB_OBJ_MUSIC:
						for (DBObjectInfo obj : dbList) {
							DBObjectInfo.MusicInfo oMusic = (DBObjectInfo.MusicInfo)obj.extraInfo;
							
							// Numbers are stored as decimal strings and parsed back with
							// Long.decode and Integer.decode in getObjsfromBin.
							file.writeUTF(String.valueOf(oMusic.fileTime));
							if(oMusic.album!=null)
								file.writeUTF(oMusic.album);
							else
								file.writeUTF("");
							
							if(oMusic.artist!=null)
								file.writeUTF(oMusic.artist);
							else
								file.writeUTF("");
							
							if(oMusic.title!=null)
								file.writeUTF(oMusic.title);
							else
								file.writeUTF("");
						}
						break;
					
					case DB_OBJ_APP:
						for (DBObjectInfo obj : dbList) {
							DBObjectInfo.ApplicationInfo oAP = (DBObjectInfo.ApplicationInfo)obj.extraInfo;
							
							file.writeUTF(oAP.className);
							file.writeUTF(oAP.packageName);
						}
						break;
				
					case DB_OBJ_MUSIC_ALBUM:
						for (DBObjectInfo obj : dbList) {
							DBObjectInfo.AlbumInfo oAlbum = (DBObjectInfo.AlbumInfo)obj.extraInfo;
							file.writeUTF(String.valueOf(oAlbum.numOfSongs));
							if(oAlbum.artistName!=null)
								file.writeUTF(oAlbum.artistName);
							else
								file.writeUTF("");
						}
						break;
						
					case DB_OBJ_MUSIC_PLAYLIST:
						for (DBObjectInfo obj : dbList) {
							if(obj.extraInfo!=null)
								file.writeUTF((String) obj.extraInfo);
							else
								file.writeUTF("");
						}
						break;
						
					case DB_OBJ_MUSIC_ARTIST:
						for (DBObjectInfo obj : dbList) {
							DBObjectInfo.ArtistInfo oArtist = (DBObjectInfo.ArtistInfo)obj.extraInfo;
							file.writeUTF(String.valueOf(oArtist.numOfAlbums));
							file.writeUTF(String.valueOf(oArtist.numOfSongs));
						}
						break;
					}	
				}
				
			} catch (IOException e) {
				// Failures are only logged and not rethrown, so callers get no signal.
				Log.d("saveDBObj2Bin failed ", e);
			} finally {
                try {
                    if(file != null) {
                        // Flushing before close pushes the buffered bytes to the file.
                        file.flush(); 
                        file.close();
                    }
                } catch(IOException e) {
                    Log.d("saveDBObj2Bin failed ", e);
                }
            }
		} // synchronized
		
	}
		
	/**
	 * Clears every object of one type: rewrites its file as an empty list (version and count 0)
	 * and deletes all provider rows with that object_type. Returns nRet, which this method leaves
	 * at 0.
	 */
	public int deleteObjects(int objType) {
		int nRet = 0;
		
		if (mContext != null) {
			if (!isCorrectType(objType)) {
				Log.w("[deleteObjects] Invalid object type");
			} else {
				Log.d("[deleteObjects] 1");
				ArrayList<DBObjectInfo> list = new ArrayList<DBObjectInfo>();
				if (list != null)
					saveDBObj2Bin(list, objType, false); // empty object 
				mContext.getContentResolver().delete(
						CVCDB.TRAINED_CONTENT_URI, 
						String.format("%s=%s", "object_type", objType), null);
			}
		}

		Log.d("Delete %s records in database. Type = %d", nRet, objType);
		return nRet;
	}
	
	public boolean changeSelect(int nType, int nObjectID, boolean selected) {
		// Changes only the selected byte of one object, leaving trained as it is.
		return changePropertyFlag(nType, nObjectID, true, selected, false, false);
	}
	
	/**
	 * Sets every object's selected byte at once by writing one block of count bytes at offset 4 *
	 * (2 + count), and returns that count; for count 3, bytes 20 to 22 are overwritten. Returns 0
	 * when the version differs, the file is empty, or I/O fails.
	 */
	public int changeSelect(int nType, boolean selected) {
		int affected = 0;

		long lStart = SystemClock.elapsedRealtime();
		BufferedRandomAccessFile file = null;
		synchronized (DatabaseMgr.class)
		{
			try {
				file = new BufferedRandomAccessFile(
						new File(getDBNameFromType(mContext, nType)), "rw", 2048);

				int nFileFormatVer = file.readInt();
				int nCount = file.readInt();
				
				if (nFileFormatVer == DB_FILE_FORMAT_VERSION && nCount > 0) {
					long lWritePos = 0;
					byte[] b = new byte[nCount];
					if (selected) {
						Arrays.fill(b, (byte)1);
					} else {
						Arrays.fill(b, (byte)0);
					}
					// Selected flags follow the header and the ID table
					lWritePos = (long)4 * (long)(2+nCount); 
					
					file.seek(lWritePos);
					file.write(b, 0, nCount);
					affected = nCount;
				}
				
			} catch (IOException e) {
				Log.e("", e);
			} finally {
                try {
                    if(file != null) {
                        file.flush(); 
                        file.close();
                    }
                } catch(IOException e) {
                    Log.e("changePropertyFlag() failed during close ", e);
                }
            }
		}
		
		Log.i("changeSelectAll() use %d ms.", SystemClock.elapsedRealtime() - lStart);
		
		return affected;
	}
	
	/**
	 * Finds the object by scanning the ID block, adding the type base to each stored ID and
	 * comparing with nObjectID, then seeks to and overwrites its selected and/or trained byte.
	 * Returns true when the ID is found, even if neither change flag is set. Example with count 3
	 * and a match at index 1: selected byte at 4*5+1 = 21, trained byte at 20+3+1 = 24.
	 */
	public boolean changePropertyFlag(int nType, int nObjectID, boolean bChangeSelected, 
			boolean selected, boolean bChangeTrained, boolean trained)
	{
		boolean returnOK = false;

		long lStart = SystemClock.elapsedRealtime();
		BufferedRandomAccessFile file = null;
		synchronized (DatabaseMgr.class)
		{
			try {
				int index = -1;
				int objBase = getObjBase(nType);
				file = new BufferedRandomAccessFile(
						new File(getDBNameFromType(mContext, nType)), "rw", 2048);

				int nFileFormatVer = file.readInt();
				int nCount = file.readInt();
				
				if (nFileFormatVer == DB_FILE_FORMAT_VERSION && nCount > 0) {
					int nDatabaseID = -1;
					// The scan stops at the first match; reading advances the file pointer into
					// the ID block, hence the explicit seeks below.
					for (int i = 0 ; i < nCount ; i++) {
						nDatabaseID =  file.readInt() + objBase;
						if (nDatabaseID == nObjectID) {
							index = i;
							break;
						}
					} // END FOR
				
					// An unknown ID leaves the file unchanged and returns false.
					if (index < 0) {
						Log.e("changePropertyFlag(%d) : Fail to find object ID = %d", nType, nObjectID);
						
					} else {
						if(bChangeSelected){
							long lWritePos = (long)4 * (long)(2+nCount) + index; 
							file.seek(lWritePos);
							if (selected) {
								file.write(1);
							} else {
								file.write(0);
							}
						}
						if(bChangeTrained){
							long lWritePos = (long)4 * (long)(2+nCount) + nCount + index; 
							file.seek(lWritePos);
							if (trained) {
								file.write(1);
							} else {
								file.write(0);
							}
						}
						returnOK = true;
					}
				}
				
			} catch (IOException e) {
				Log.e("", e);
			} finally {
                try {
                    if(file != null) {
                        file.flush(); 
                        file.close();
                    }
                } catch(IOException e) {
                    Log.e("changePropertyFlag() failed during close ", e);
                }
            }
		}
		
		Log.i("changeProperty() use %d ms.", SystemClock.elapsedRealtime() - lStart);
		
		return returnOK;
	}
    
	/**
	 * Removes the provider rows for one object; the trained byte in its file is cleared only when
	 * at least one row was deleted, and selected is left alone. Returns true whenever the delete
	 * call completes, including when zero rows matched.
	 */
	public boolean deleteTrainedData(int objType, int nObjId) {
		boolean returnOK = false;
				
		if (mContext == null) return returnOK;
		
        if (!isCorrectType(objType))
        {
			Log.w("deleteTrainedData() : Invalid object type");
        }
        else if (nObjId == 0) {
			Log.w("deleteTrainedData() : Parameter objectID could not be ");
		} else {
	        try {
				int affected = mContext.getContentResolver().delete(
						CVCDB.TRAINED_CONTENT_URI, 
						String.format("%s=%s AND %s=%s",
								"object_type", objType, 
								"object_id", nObjId), null);
				
				Log.d("%d rows deleted", affected);
				
				if (affected != 0) {
					changePropertyFlag(objType, nObjId, false, false, true, false);
				} 
				returnOK = true;

			} catch(NullPointerException e) { 
				Log.e("", e);				
			}
		}
		
		return returnOK;
	}
	
	/**
	 * Get all object from database. Trained data is loaded for all objects
	 * @param objTypes				: Types of objects to be retrived from db. Or all types together.
	 * @return	ArrayList<DBObjectInfo>		: Array list of objects
	 */    
	public ArrayList<DBObjectInfo> getAllObjectEx(int objTypes) {
    	// Concatenates getAllObject(type, true) for each bit set in objTypes, so results are
    	// grouped by type in bit order: persons, apps, music, albums, artists, playlists. Types
    	// whose file is missing or unreadable add nothing.
    	ArrayList<DBObjectInfo> list = new ArrayList<DBObjectInfo>();
        if (mContext == null) return null;

        Log.d("[getAllObjectEx] Object types : 0x%s", Integer.toBinaryString(objTypes) );
        
        try {
	    	int start = 1;
			do {
				if ((objTypes & start) > 0) {
			    	ArrayList<DBObjectInfo> tempList = getAllObject(start, true);
			    	if (tempList != null) {
				    	for (DBObjectInfo obj : tempList) {
				    		list.add(obj);
				    	}
			    	}
				}
				start = start << 1;
			} while(start < DB_OBJ_MAX);

        } catch( IllegalArgumentException e) {
        	 Log.e("[getAllObjectEx] ", e); 
        }
        
        return list;
	}

	/**
	 * Get all object from database. Set bTrainedModel to load trained model for all objects
	 * @param objType				: Type of object to be retrived from db
	 * @param bTrainedModel			: true = load model together. false = do not load model
	 * @return	ArrayList<DBObjectInfo>		: Array list of objects
	 */    
	public ArrayList<DBObjectInfo> getAllObject(int objType, boolean bTrainedModel) {
		// Loads the type's file through getObjsfromBin and, when bTrainedModel is set, fetches
		// model and voice blobs from the provider for each object flagged trained.
		ArrayList<DBObjectInfo> list = null;

        if (mContext == null) return null;

        // Check correctness
        if (!isCorrectType(objType))
        {
        	Log.w("getAllObject() : Invalid object type"); 
        	return null;
        }
        
        Cursor trainCursor = null;
        
        try {
	        list = getObjsfromBin(objType);
	        
	        if ( list != null && bTrainedModel && list.size() > 0)
	        {
	        	for (DBObjectInfo obj : list) {
		        	// Get trained model
		        	if (obj.trained) {
		        		// Only one cursor is open at a time: the previous one is closed before
		        		// each query and the last one in finally.
		        		if (trainCursor != null) trainCursor.close();
		        		trainCursor = mContext.getContentResolver().query(
								CVCDB.TRAINED_CONTENT_URI, null,
								String.format("%s=%s AND %s=%s",
										"object_type", obj.objectType,
										"object_id", obj.objectID),
								null, null);
						
						if (trainCursor == null || trainCursor.getCount() == 0) {
							// A missing provider row clears trained in memory only; the file keeps
							// its flag.
							obj.trained = false;
							continue;
						}
						
						trainCursor.moveToFirst();
			        	byte[] tempData = trainCursor.getBlob(trainCursor.getColumnIndexOrThrow("model_data"));
			        	// The model_data blob is turned into an int array by Utility, given the
			        	// blob's byte length.
			        	obj.modelData = Utility.convertByte2IntArray(tempData, tempData.length);
			        	obj.voiceData = trainCursor.getBlob(trainCursor.getColumnIndexOrThrow("voice_data"));
		        	}
	        	}
	        }
        } catch (Exception e) {
        	// Any exception, including a NumberFormatException from parsing the file, is logged
        	// and the list built so far is returned.
        	Log.e("[getAllObject] ", e);
        } finally {
	        if (trainCursor != null) {
	        	trainCursor.close();
	        }
        }
        
        return list;
	}	
	
	/**
	 * Get a bunch if objects from database with IDs. Set bTrainedModel to load trained model for all objects
	 * @param objType				: Type of object to be retrived from db
	 * @param objIDs				: IDs of the objects; must not be null or empty
	 * @param bTrainedModel			: true = load model together. false = do not load model
	 * @return	DBObjectInfo		: Object with all info get from db
	 */    
	public DBObjectInfo[] getObjects(int objType, int objIDs[], boolean bTrainedModel)
	{
		// Returns an array parallel to objIDs: entry i is the object whose objectID is objIDs[i],
		// or null when absent. It loads the whole type without models, binary-searches it, and
		// fetches trained data only for found objects.
		DBObjectInfo[] retObjs = null;
        
		if (mContext == null) return null;

        // Check correctness
        if (!isCorrectType(objType))
        {
			Log.w("getObjects() : Invalid object type");
			return null;
		}
        
        if (objIDs == null || objIDs.length == 0)
        {
        	Log.w("getObjects() : Parameter objectIDs could not be 0");
        	return null;
        }
        
        ArrayList<DBObjectInfo> allList = getAllObject(objType, false);
        
        // Check allList
        if (allList == null) {
        	Log.w("getObjects() : no object"); 
        	return null;
        }
		
        // Append all result
        DBObjectInfo tempObj = new DBObjectInfo();
        Cursor trainCursor = null;
        Comparator<DBObjectInfo> oComparator = new DBObjectInfo.DBObjectComparator();
        retObjs = new DBObjectInfo[objIDs.length];
        
        // Application list is stored in a different order, so re-sort it by object ID for the search
        if (objType == DB_OBJ_APP) 
        	Collections.sort(allList, oComparator);

        for (int i = 0 ; i < objIDs.length ; i++) {
        	tempObj.objectID = objIDs[i];
        	int nFindIndex = -1;
        	// binarySearch needs allList ordered by the same comparator; non-app types are
        	// searched in file order, which matches when saveDBObj2Bin ran with bSort set.
        	if ((nFindIndex = Collections.binarySearch(allList, tempObj, oComparator)) < 0) {
        		retObjs[i] = null;
			} else {// found
        		retObjs[i] = allList.get(nFindIndex);
	        	if (bTrainedModel && retObjs[i].trained) {
	        		if (trainCursor != null) trainCursor.close();
	        		trainCursor = mContext.getContentResolver().query(
							CVCDB.TRAINED_CONTENT_URI, null,
							String.format("%s=%s AND %s=%s",
									"object_type", retObjs[i].objectType,
									"object_id", retObjs[i].objectID),
							null, null);
					
					if (trainCursor == null || trainCursor.getCount() == 0) {
						retObjs[i].trained = false;
						// Skips the model load; the object stays in the result with trained set to
						// false.
						continue;
					}
					
					trainCursor.moveToFirst();
		        	byte[] tempData = trainCursor.getBlob(trainCursor.getColumnIndexOrThrow("model_data"));
		        	retObjs[i].modelData = Utility.convertByte2IntArray(tempData, tempData.length);
		        	retObjs[i].voiceData = trainCursor.getBlob(trainCursor.getColumnIndexOrThrow("voice_data"));
	        	}
        	}
        }
        
        if (trainCursor != null) trainCursor.close();
        
        return retObjs;
	}

	/**
	 * Get an object from database with ID.   Set bTrainedModel to load trained model.
	 * @param objType				: Type of object to be retrived from db
	 * @param objID					: ID of the object
	 * @param bTrainedModel			: if true, load trained model together. Or only text info is loaded
	 * @return	DBObjectInfo		: Object with all info get from db
	 */    
	public DBObjectInfo getObject(int objType, int objID, boolean bTrainedModel)
	{
        // Wraps a single ID; returns null for an invalid type, a missing file, or an ID not found.
        int[] objIDs = { objID };
        DBObjectInfo[] objs = getObjects(objType, objIDs, bTrainedModel);
        if (objs != null) {
        	return objs[0];
        }
        return null;
	}

	/**
	 * Fills trained data into an already loaded object: voiceData whenever it is still null,
	 * modelData only when bTrainedModel is set and it is still null, so existing arrays are kept.
	 * A missing provider row clears trained in memory; untrained objects are left as they are.
	 */
	public void getObjectTrainedData(DBObjectInfo obj, boolean bTrainedModel)
	{
        if (obj.trained) {
    		Cursor trainCursor = mContext.getContentResolver().query(
    				CVCDB.TRAINED_CONTENT_URI, null,
					String.format("%s=%s AND %s=%s",
							"object_type", obj.objectType,
							"object_id", obj.objectID),
					null, null);

    		if (trainCursor != null && trainCursor.getCount() != 0) {
    			trainCursor.moveToFirst();
    			if (obj.voiceData == null) {
    				obj.voiceData = trainCursor.getBlob(trainCursor.getColumnIndexOrThrow("voice_data"));
    			}
        		if (bTrainedModel && obj.modelData == null) {
		        	byte[] tempData = trainCursor.getBlob(trainCursor.getColumnIndexOrThrow("model_data"));
		        	obj.modelData = Utility.convertByte2IntArray(tempData, tempData.length);
        		}
    		} else {
    			obj.trained = false;
    		}
    		if (trainCursor != null) trainCursor.close();
        }
	}
    
	public void release()
	{		
	} 

	/**
	 * Save trained data to database
	 * @param objType			: Object type to be stored
	 * @param objectID			: Object ID to be stored
	 * @param modelData			: Model data
	 * @param voiceData			: Voice data
	 * @return 					: true = success, false=fail
	 */ 
	public boolean addTrainedData(int objType, int objectID, int[] modelData, byte[] voiceData) {
		// Stores model and voice data for one object: first marks it selected and trained in its
		// file, then inserts a provider row, or updates the existing row for that type and ID.
		// Returns false for no context, an invalid type, ID 0 or null data.
		boolean returnOK = false;

		if (mContext == null) return false;
		
        // Check correctness
        if (!isCorrectType(objType))
        {
			Log.w("addTrainedData() : Invalid object type");
			return false;
		}
        
        Cursor cursor = null;
        
        if (objectID == 0) {
        	Log.w("addTrainedData() : Parameter objectID could not be 0");
        	return false;
        }
        
        if (modelData == null || voiceData == null) {
        	Log.w("addTrainedData() : Parameter model and voice could not be null");
        	return false;
        }
        
        try {
	        // Set trained flag true
	        changePropertyFlag(objType, objectID, true, true, true, true);
	        
	        // Insert trained record
	        ContentValues values = new ContentValues();
	        values.clear();
	        values.put( "object_type", objType);
	        // Do an exception check to query if the object exists in trained table
	        cursor = mContext.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null, 
	        		String.format("%s=%s AND %s=%s", "object_type", objType, 
	        				"object_id", objectID), null, null);
	        
	        // The int model is converted to a byte blob by Utility for storage.
	        values.put("model_data", Utility.convertInt2ByteArray(modelData, modelData.length));
	        values.put("voice_data", voiceData);
	        
	        // If the trained data for the specific object exists, update it 	   
	        if (cursor.getCount() == 0) {
	        	// object_id is only needed for the insert; the update's where clause already names
	        	// the row.
	        	values.put( "object_id", objectID);
	        	mContext.getContentResolver().insert(CVCDB.TRAINED_CONTENT_URI, values);
	        } else {
	        	mContext.getContentResolver().update(CVCDB.TRAINED_CONTENT_URI, values, 
			        	String.format("%s=%s AND %s=%s", 
			        			"object_type", objType,
			        			"object_id", objectID),
							null);
	        }        
	        returnOK = true;
		} catch(NullPointerException e) { 
			Log.e("", e);				
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return returnOK;
	}
	
    /**
     * Accepts objType only when all its bits lie within DB_OBJ_ALL and it is not DB_OBJ_ALL
     * itself: 4 passes, 64 and 63 fail. Masks such as 3, and zero, also pass, and then get a null
     * file name from getDBNameFromType.
     */
    private boolean isCorrectType(int objType)
    {
    	boolean bCorrect = false;
    	
    	if ( (objType | DB_OBJ_ALL) == DB_OBJ_ALL
    			&& objType != DB_OBJ_ALL) {
    		bCorrect = true;
    	}
    	
    	return bCorrect;
    }
    
	@SuppressWarnings("resource")
	private ArrayList<DBObjectInfo> getObjsfromBin(int objType){
		ArrayList<DBObjectInfo> list = null;

		long lStart = SystemClock.elapsedRealtime();
		String fname = getDBNameFromType(mContext, objType);
		if (fname == null) {
			Log.w("getObjsfromBin() : Invalid object type");
			return list;
		}
		
		File f = new File(fname);
		if (f.exists() == false) {
			Log.w("getObjsfromBin(%d) : %s is not exist.", objType, fname);
			return list;
		}
				
		synchronized (DatabaseMgr.class)
		{
			BufferedRandomAccessFile file = null;
			try {
				file = new BufferedRandomAccessFile(f, "r", 8192);

				int nFileFormatVer = file.readInt();
				int nCount = file.readInt();
				
				if (nFileFormatVer == DB_FILE_FORMAT_VERSION && nCount > 0) {
					list = new ArrayList<DBObjectInfo>(nCount);

					int objBase = getObjBase(objType);
					for(int i = 0; i < nCount; i++){
						DBObjectInfo obj = new DBObjectInfo();
						obj.databaseID = file.readInt();
						obj.objectType = objType;
						obj.objectID = obj.databaseID + objBase;
						list.add(obj);
					}
					for(int i = 0; i < nCount; i++){
						// Any byte other than 1 reads as false.
						list.get(i).selected = (file.read()==1);
					}
					for(int i = 0; i < nCount; i++){
						list.get(i).trained = (file.read()==1);
					}
					for(int i = 0; i < nCount; i++){
						list.get(i).command = file.readUTF();
					}
					switch(objType){
					case DB_OBJ_PERSON: 
						break;
					
					case DB_OBJ_MUSIC:
						for(int i = 0; i < nCount; i++){
							DBObjectInfo.MusicInfo oMusic = new DBObjectInfo.MusicInfo();
							// A malformed number string throws NumberFormatException, which is not
							// an IOException and so passes to the caller; getAllObject catches it
							// with its general handler.
							oMusic.fileTime = Long.decode(file.readUTF());
							oMusic.album = file.readUTF();
							oMusic.artist = file.readUTF();
							oMusic.title = file.readUTF();
														
							list.get(i).extraInfo = oMusic;
						}
						break;
					
					case DB_OBJ_APP:
						for(int i = 0; i < nCount; i++){
							DBObjectInfo.ApplicationInfo oAP = new DBObjectInfo.ApplicationInfo();
							oAP.className = file.readUTF();
							oAP.packageName = file.readUTF();
							
							list.get(i).extraInfo = oAP;
						}
						break;
					
					case DB_OBJ_MUSIC_ALBUM:
						for(int i = 0; i < nCount; i++){
							DBObjectInfo.AlbumInfo oAlbum = new DBObjectInfo.AlbumInfo();
							oAlbum.numOfSongs = Integer.decode(file.readUTF());
							oAlbum.artistName = file.readUTF();
							
							list.get(i).extraInfo = oAlbum;
						}
						break;
					
					case DB_OBJ_MUSIC_PLAYLIST:
						for(int i = 0; i < nCount; i++){
							// Playlists keep a plain String as extraInfo.
							list.get(i).extraInfo = file.readUTF();
						}
						break;
					
					case DB_OBJ_MUSIC_ARTIST:
						for(int i = 0; i < nCount; i++){
							DBObjectInfo.ArtistInfo oArtist = new DBObjectInfo.ArtistInfo();
							oArtist.numOfAlbums = Integer.decode(file.readUTF());
							oArtist.numOfSongs = Integer.decode(file.readUTF());
							
							list.get(i).extraInfo = oArtist;
						}						
						break;
					}					
				} else {
					list = new ArrayList<DBObjectInfo>();
				}

			} catch (IOException e) {
				Log.d("getObjsfromBin failed ", e);
			} finally {
                try {
                    if(file != null) {
                        file.close();
                    }
                } catch(IOException e) {
                    Log.d("getObjsfromBin failed ", e);
                }
            }
		}
		
		Log.i("getObjsfromBin() use %d ms.", SystemClock.elapsedRealtime() - lStart);

		return list;
	}

	@SuppressWarnings("resource")
	public int getObjectCount(int objType){
		int nCount = 0;
		
		String fname = getDBNameFromType(mContext, objType);
		if (fname == null) {
			Log.w("getObjectCount() : Invalid object type");
			return nCount;
		}
		
		File f = new File(fname);
		if (f.exists() == false) {
			Log.w("getObjectCount(%d) : %s  is not exist.", objType, fname);
			return nCount;
		}
		
		synchronized (DatabaseMgr.class)
		{
			BufferedRandomAccessFile file = null;
			try {
				file = new BufferedRandomAccessFile(f, "r", 64);

				int nFileFormatVer = file.readInt();
				nCount = file.readInt();
				if (nFileFormatVer != DB_FILE_FORMAT_VERSION) {
					Log.d("getObjectCount file version not match");
					nCount = 0;
				}

			} catch (IOException e) {
				Log.d("getObjectCount failed ", e);
			} finally {
                try {
                    if(file != null) {
                        file.close();
                    }
                } catch(IOException e) {
                    Log.d("getObjectCount failed ", e);
                }
            }
		}

		return nCount;
	}
	
    /**
     * Offset added to stored database IDs to form object IDs, so IDs of different types fall in
     * separate ranges: a person with databaseID 5 gets 0x10000005, an app 0x20000005. Unlisted
     * types, including masks, get 0.
     */
    int getObjBase (int objType){
    	
    	int objBase = 0;
    	switch(objType){
		case DB_OBJ_PERSON: 
			objBase = 0x10000000;
			break;
		
		case DB_OBJ_MUSIC:
			objBase = 0x30000000;
			break;
		
		case DB_OBJ_APP:
			objBase = 0x20000000;
			break;
		
		case DB_OBJ_MUSIC_ALBUM:
			objBase = 0x40000000;
			break;
		
		case DB_OBJ_MUSIC_PLAYLIST:
			objBase = 0x60000000;
			break;
		
		case DB_OBJ_MUSIC_ARTIST:
			objBase = 0x50000000;
			break;
		}
    	
    	return objBase;
    }

}
