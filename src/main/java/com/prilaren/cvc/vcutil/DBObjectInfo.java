/*
 * Holds one database object record: its IDs, type, spoken command text, three flags, an optional
 * kind-specific payload, and model and voice data, all serializable. The nested comparators sort
 * records in three ways: by objectID, by command text under the default-locale Collator, or by
 * application package name and then class name. The nested ArtistInfo, AlbumInfo, MusicInfo and
 * ApplicationInfo classes are serializable payloads that can be stored in extraInfo.
 */
package com.prilaren.cvc.vcutil;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class DBObjectInfo implements Serializable 
{
	private static final long serialVersionUID = 1917484840887691913L;

	public static class DBObjectComparator implements Comparator<DBObjectInfo> 
	{
		public int compare(DBObjectInfo object1, DBObjectInfo object2) 
		{			
			// The IDs are compared explicitly rather than subtracted, so two IDs of opposite sign
			// and large size cannot overflow into the wrong sign.
			if(object1.objectID < object2.objectID)
				return -1;
			else if(object1.objectID > object2.objectID)
				return 1;			
			
			return 0;
		}
	}
	
	public static class DBObjectCommandComparator implements Comparator<DBObjectInfo> 
	{
		/**
		 * A single static Collator serves every comparison, so command text is ordered by the
		 * rules of the default locale in effect when this class was initialized.
		 */
		static Collator myCollator=Collator.getInstance();
		
		public int compare(DBObjectInfo object1, DBObjectInfo object2) 
		{
			// A null record, or one with a null command, sorts before any record that has a
			// command; two such records compare equal. For example, {command=null} against
			// {command="call"} gives -1.
			if(object1==null || object1.command==null)
			{
				if(object2!=null && object2.command!=null)
				{
					return -1;
				}
				else
				{
					return 0;
				}
			}	

			// This mirrors the check above: a non-null command against a missing one gives 1.
			if(object2==null || object2.command==null)
			{
				if(object1!=null && object1.command!=null)
				{
					return 1;
				}
				else
				{
					return 0;
				}
			}	
			
			return myCollator.compare(object1.command,object2.command);  
		}			
	}
	
	public static class DBObjectAPComparator implements Comparator<DBObjectInfo> 
	{
		public int compare(DBObjectInfo object1, DBObjectInfo object2) 
		{
			int 					ret;
			// Both records must carry an ApplicationInfo with non-null names. Any other payload
			// throws ClassCastException, and a null name throws NullPointerException.
			ApplicationInfo	info1 = (ApplicationInfo)object1.extraInfo;
			ApplicationInfo	info2 = (ApplicationInfo)object2.extraInfo;
			
			ret = info1.packageName.compareTo(info2.packageName);
			
			// The class name breaks ties only between records with the same package.
			if(ret == 0)
				ret = info1.className.compareTo(info2.className);
											
			return ret;
		}
	}
	
	public static class ArtistInfo implements Serializable
	{
		private static final long serialVersionUID = 3708063416313218844L;
		
		public int	numOfAlbums;
		public int	numOfSongs;
		
		public ArtistInfo()
		{
			numOfAlbums = 0;
			numOfSongs = 0;
		}
	}
	
	public static class AlbumInfo implements Serializable
	{
		private static final long serialVersionUID = 1272063610729027569L;
		
		public String	artistName;
		public int		numOfSongs;
		
		public AlbumInfo()
		{
			artistName = null;
			numOfSongs = 0;
		}
	}	
	
	public static class MusicInfo implements Serializable
	{
		private static final long serialVersionUID = 4788852329298771594L;
				
		public long		fileTime;
		public String	album;
		public String	artist;
		public String	title;
		
		public MusicInfo()
		{
			fileTime = 0;
			album = null;
			artist = null;
			title = null;
		}
	}	
	
	public static class ApplicationInfo implements Serializable
	{
		private static final long serialVersionUID = -1666517887393497610L;
			
		public String	packageName;
		public String	className;
				
		public ApplicationInfo()
		{
			packageName = null;
			className = null;
		}
	}	
	
  public int		      databaseID;
  public int		      objectID;
  public int		      objectType;
  public String		command;
  
  public boolean	selected;
  public boolean	trained;
  public boolean	flag;
  
  /**
   * This holds the kind-specific payload, and DBObjectAPComparator requires an ApplicationInfo
   * here.
   */
  public Serializable	extraInfo;
  
  public int[]	modelData;
  public byte[] voiceData;
  
  public DBObjectInfo()
  {  
    databaseID = 0;
    objectID = 0;
    objectType = DatabaseMgr.DB_OBJ_NONE;
    command = null;    
    
    selected = false;
    trained = false;
    flag = false;    
    extraInfo = null;
    
    modelData = null;
    voiceData = null;
  }
}
