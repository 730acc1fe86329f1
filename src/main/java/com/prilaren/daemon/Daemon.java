/*
 * Keeps a stored list of voice-command objects (contacts, launcher apps, songs, albums, artists
 * and playlists) in step with what the device's providers currently hold. onCreate starts a thread
 * running run(), which registers broadcast receivers, content observers and a phone-state
 * listener, then runs a Looper whose ServiceHandler turns refresh messages into a scan thread for
 * the matching object type. Each scan loads the saved list from DatabaseMgr, merges provider rows
 * into it, drops entries no longer present, on initial scans rebuilds trained flags, and saves the
 * result. Volatile mScan* flags both mark a scan as running and let any other thread cancel it at
 * its next check. When scans finish, a delayed REFRESH_CVC_COMMAND broadcasts
 * ACTION_ADD_ALLCOMMANDS; a locale change restarts the recognizer and rescans everything.
 */
package com.prilaren.daemon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.prilaren.VocabSetting.AdvSettingPage;
import com.prilaren.VocabSetting.DigitSettingPage;
import com.prilaren.VocabSetting.DigitTrainPage;
import com.prilaren.VocabSetting.DigitTrainServ;
import com.prilaren.VocabSetting.LangSettingPage;
import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.VocabSetting.VoiceTagPage;
import com.prilaren.cvc.VoiceCommander;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCAction.ExtraName;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.VCUtil;
import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.ContactMgr2;
import com.prilaren.utility.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runnable is implemented for the service's own looper thread: run() is its body, while the scans
 * use separate Runnable fields.
 */
public class Daemon extends Service implements Runnable {

	/**
	 * ServiceHandler message codes; each object type has a plain refresh code and an _INIT code
	 * one higher. Both start the same runnable, but an _INIT code names the thread with a '-',
	 * which the runnable reads as bWorkInBack, enabling SetTrainFlagUpdateDB and full rebuild of
	 * extra data.
	 */
	private final static int CONTACT_REFRESH = 20;
	private final static int CONTACT_REFRESH_INIT = 21;
	private final static int AP_REFRESH = 10;
	private final static int AP_REFRESH_INIT = 11;
	private final static int MUSIC_REFRESH = 30;
	private final static int MUSIC_REFRESH_INIT = 31;
	private final static int MUSIC_ALBUM_REFRESH = 40;
	private final static int MUSIC_ALBUM_REFRESH_INIT = 41;
	private final static int MUSIC_ARTIST_REFRESH = 50;
	private final static int MUSIC_ARTIST_REFRESH_INIT = 51;
	private final static int MUSIC_PLAYLIST_REFRESH = 60;
	private final static int MUSIC_PLAYLIST_REFRESH_INIT = 61;
	private final static int REFRESH_CVC_COMMAND = 80;	//combined item refresh
	/**
	 * Queued by LocaleReceiver 50 ms after a language request and handled by runChangeLocale on
	 * the looper thread.
	 */
	private final static int LOCALE_CHANGE = 70;

    /**
     * Compared against music titles, albums and artists; a match is treated as missing, so the
     * value becomes empty or, for a song title, the file name.
     */
    private final static String UNKNOWN_STRING = "<unknown>";	
	
	/**
	 * Stays -100 until the first CALL_STATE_IDLE, which sets 0; each later IDLE sets 1, and
	 * ContactsObserver then ignores one contact change and resets it to 0.
	 */
	private volatile int mPhoneStateChanged = -100; 
	/**
	 * True while a scan of that type may run. ServiceHandler sets it just before starting the
	 * thread; receivers, observers, refreshAll and the Close methods clear it to make the scan
	 * stop at its next check, and the scan clears it when it ends. isBusy reports true while any
	 * of them is set.
	 */
	private volatile Boolean mScanContact = false;
	private volatile Boolean mScanApp = false;
	private volatile Boolean mScanMusic = false;
	private volatile Boolean mScanMusicAlbum = false;
	private volatile Boolean mScanMusicArtist = false;
	private volatile Boolean mScanMusicPlaylist = false;
	/**
	 * Change notifications counted since the last scan of that type started; used only in the next
	 * scan thread's name, then reset to 0 when that thread starts.
	 */
	private volatile int mContactDBChangeCount = 0;
	private volatile int mAppDBChangeCount = 0;
	private volatile int mMusicDBChangeCount = 0;
	private volatile int mMusicAlbumDBChangeCount = 0;
	private volatile int mMusicArtistDBChangeCount = 0;
	private volatile int mMusicPlaylistDBChangeCount = 0;
	/**
	 * Written on the service thread right after Looper.prepare; onDestroy waits until it is
	 * non-null before quitting the loop.
	 */
	private volatile Looper mServiceLooper = null;
	/**
	 * Created on the service thread in run, so it is null until that thread gets past
	 * Looper.prepare; every receiver and observer posts through it.
	 */
	private volatile ServiceHandler mServiceHandler = null;
	/**
	 * Locale string last seen, so LocaleReceiver can ignore configuration changes that keep the
	 * same locale.
	 */
	private volatile String mUILangString = null;
	/**
	 * Engine language code: read at startup, replaced by LocaleReceiver with a supported requested
	 * code, and applied by runChangeLocale.
	 */
	private volatile int mEngineLangCode = 0;
	
	/**
	 * Built on the service thread in run; scan threads lock on it around getAllObject,
	 * saveDBObj2Bin and deleteObjects, and onDestroy releases it.
	 */
	DatabaseMgr m_dbMgr = null;
	
	/**
	 * Kept so onDestroy can unregister them; mContactsObserver is also unregistered and
	 * re-registered by the phone-state listener.
	 */
	private ContactsObserver mContactsObserver = null;
	private MusicPlaylistObserver mMusicPlaylistObserver = null; 
	private PackageReceiver mPackageReceiver = null;
	private LocaleReceiver mLocaleReceiver = null;
	private MediaReceiver mMediaReceiver = null;
	
	/**
	 * Latest scan thread of each type; ServiceHandler replaces it only once the previous one is
	 * dead, and the Close methods wait on it.
	 */
	private Thread mContactThread = null;
	private Thread mAppThread = null;
	private Thread mMusicThread = null;
	private Thread mMusicAlbumThread = null;
	private Thread mMusicArtistThread = null;
	private Thread mMusicPlaylistThread = null;
	
	// Object ID ranges of each object type
	public final static int OID_APP_BASE = 0x20000000;
	/**
	 * A provider object's ID is its row ID plus its type's base, e.g. contact row 42 becomes
	 * 0x1000002A, so the type can be told from the ID range; apps have no row ID and are numbered
	 * upward from OID_APP_MIN by UpdateAPDataToList.
	 */
	public final static int OID_APP_MIN = 0x20000000;
	public final static int OID_APP_MAX = 0x2FFFFFFF;
    public final static int OID_MUSIC_BASE = 0x30000000;
    public final static int OID_MUSIC_MIN = 0x30000000;
	public final static int OID_MUSIC_MAX = 0x3FFFFFFF;
	public final static int OID_CONTACT_BASE = 0x10000000;
    public final static int OID_CONTACT_MIN = 0x10000000;
	public final static int OID_CONTACT_MAX = 0x1FFFFFFF;
    public final static int OID_MUSIC_ALBUM_BASE = 0x40000000;
    public final static int OID_MUSIC_ALBUM_MIN = 0x40000000;
	public final static int OID_MUSIC_ALBUM_MAX = 0x4FFFFFFF;
	public final static int OID_MUSIC_ARTIST_BASE = 0x50000000;
    public final static int OID_MUSIC_ARTIST_MIN = 0x50000000;
	public final static int OID_MUSIC_ARTIST_MAX = 0x5FFFFFFF;
	public final static int OID_MUSIC_PLAYLIST_BASE = 0x60000000;
    public final static int OID_MUSIC_PLAYLIST_MIN = 0x60000000;
	public final static int OID_MUSIC_PLAYLIST_MAX = 0x6FFFFFFF;
	
	/**
	 * Every bind gets the same IDaemonService binder, whose shown method reports whether any scan
	 * is in progress.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	/**
	 * Registration and the message loop run on the thread started here, so onCreate returns at
	 * once and mServiceHandler and m_dbMgr stay null until that thread creates them.
	 */
	@Override
	public void onCreate() {
		Thread thr = new Thread(null, this, "PrilarenDaemonService");
		thr.start();
		Log.i("Daemon Service onCreate()");
	}
	/**
	 * Tears down in this order: stop the loop, stop listening, unregister observers and receivers,
	 * wait for every scan thread, then release the database manager.
	 */
	@Override
	public void onDestroy() {
		Log.i("Daemon Service onDestroy()");

        // ensure thread is running, then can quit Looper
        while (mServiceLooper == null) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {}
            }
        }
		// The wait above polls every 100 ms until run has created its looper; quitting earlier
		// would find nothing to quit and leave Looper.loop running once it starts.
		if (mServiceLooper != null ) {
			mServiceLooper.quit();
		}
		
		// unregister listener
		unregisterPhoneStateListener();
		
		// unregister content provider
		if (mContactsObserver != null ) {
			// Unregistered before the scan threads are closed, so no new change notification can
			// queue a scan during shutdown.
			getContentResolver().unregisterContentObserver(mContactsObserver);
			mContactsObserver = null;			
		}
		if (mMusicPlaylistObserver != null ) {
			getContentResolver().unregisterContentObserver(mMusicPlaylistObserver);
			mMusicPlaylistObserver = null;			
		}		
		
		// unregister broadcast receiver
		if (mPackageReceiver != null) {
			unregisterReceiver(mPackageReceiver);
			mPackageReceiver = null;
		}
		if (mLocaleReceiver != null) {
			unregisterReceiver(mLocaleReceiver);
			mLocaleReceiver = null;
		}
		if (mMediaReceiver != null) {
			unregisterReceiver(mMediaReceiver);
			mMediaReceiver = null;
		}
		
		// Close all scan threads
		CloseAppThread();
		CloseContactThread();
		CloseMusicThread();
		CloseMusicAlbumThread();
		CloseMusicArtistThread();
		CloseMusicPlaylistThread();

		// release the Database manager
        m_dbMgr.release();
        // Released only after the Close calls above have waited for every scan thread to end,
        // because those threads lock on this object and call it.
        m_dbMgr = null;
        
        mServiceLooper = null;
		
		Log.i("[onDestroy] Daemon Service onDestroy()");
	}
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("Daemon Service onStart()");
		super.onStart(intent, startId);
	}
	/**
	 * Returning false means onRebind is not called when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("onUnbind()");
		return false;
	}
	/**
	 * Body of the service thread: records the locale and engine language, registers the package,
	 * locale and media receivers, prepares a Looper, creates the database manager, handler and
	 * observers bound to it, queues the initial scans and then blocks in Looper.loop until
	 * onDestroy quits it.
	 */
	@Override
	public void run() {
		Log.i("Daemon Service run()");
		
		mUILangString = getResources().getConfiguration().locale.toString();
		Utility.InitLangSetting(this);
		// nLangCode is only logged; mEngineLangCode is the value runChangeLocale later applies.
		int nLangCode = mEngineLangCode = VCUtil.getSpecifiedLanguage();
		Log.i("Engine Language is 0x%04X", nLangCode);
		
		// register Intent receiver
		mPackageReceiver = new PackageReceiver();
		// Package added and removed both lead to an app rescan through PackageReceiver.
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, and a filter with actions but no data
		// scheme does not match intents that carry data.
		packageFilter.addDataScheme("package"); // This is important!!, filter the data scheme
		registerReceiver(mPackageReceiver, packageFilter);
		
		mLocaleReceiver = new LocaleReceiver();
		IntentFilter localeFilter = new IntentFilter();
		localeFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// The app's own language request shares the receiver with system configuration changes.
		localeFilter.addAction(VCAction.ACTION_CHANGE_LANGUAGE);
		registerReceiver(mLocaleReceiver, localeFilter);
		
		mMediaReceiver = new MediaReceiver();
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file: URI of the volume, so the filter needs the scheme to
		// match them.
		mediaFilter.addDataScheme("file"); // This is important!!, filter the data scheme
		registerReceiver(mMediaReceiver, mediaFilter);
		
		// work loop
		Looper.prepare();
        // The handler and observers below must be created after Looper.prepare, because a Handler
        // built without arguments binds to the current thread's looper and the observers deliver
        // onChange through that handler.
        mServiceLooper = Looper.myLooper();
		
		// New DatabaseMgr
		m_dbMgr = new DatabaseMgr(this);
		
		// New ServiceHandler
		mServiceHandler =  new ServiceHandler();
		
        // New ContentObserver
		mContactsObserver = new ContactsObserver(mServiceHandler);
		// True also reports changes to descendant URIs; the phone-state listener unregisters and
		// re-registers this same observer around calls.
		getContentResolver().registerContentObserver(ContactMgr.getPeopleContentUri(), true, mContactsObserver);
		
		mMusicPlaylistObserver = new MusicPlaylistObserver(mServiceHandler);
		getContentResolver().registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, true, mMusicPlaylistObserver);
       
        // Listen telephone call state
        registerPhoneStateListener();
		
		// Only queues messages; the scans start once Looper.loop below begins handling them.
		refreshAll();
       
        Looper.loop();
       
	}
	
	/**
	 * The scan flags are volatile, so isBusy sees their latest values from any binder thread.
	 */
	private final IDaemonService.Stub mBinder = new IDaemonService.Stub() {
		@Override
		public boolean isBusy() {
			if (mScanApp || mScanContact || mScanMusic || mScanMusicAlbum || mScanMusicArtist || mScanMusicPlaylist) {
				return true;
			}
			return false;
		}
	};
	
	// The scan flag of an object type, read anew so that clearing it stops a running scan's loops
	private boolean isScanning(int nType) {
		switch (nType) {
			case DatabaseMgr.DB_OBJ_PERSON: return mScanContact;
			case DatabaseMgr.DB_OBJ_APP: return mScanApp;
			case DatabaseMgr.DB_OBJ_MUSIC: return mScanMusic;
			case DatabaseMgr.DB_OBJ_MUSIC_ALBUM: return mScanMusicAlbum;
			case DatabaseMgr.DB_OBJ_MUSIC_ARTIST: return mScanMusicArtist;
			case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST: return mScanMusicPlaylist;
		}
		// An unknown type reports false, so a caller checking it stops at once.
		return false;
	}
	
    /**
     * Merges provider rows into oDBDataInfoList, which must already be sorted by
     * DBObjectComparator because it is searched with binarySearch and new entries go in at the
     * returned insertion point. Every stored entry is first marked flag=true and each matching row
     * clears its mark, so RemoveNonExistentDataInList can drop what is still marked. The cursor
     * must hold at least one row, since the loop reads the first row without checking moveToFirst;
     * callers ensure this by testing the count first. bWorkInBack forces extra data to be rebuilt
     * for entries already listed.
     */
    private void UpdateDataToList(Cursor oCursor, int nType, ArrayList<DBObjectInfo> oDBDataInfoList, boolean bWorkInBack) {
    	int i;
    	try {

    	    int nIDIndex = -1;
    	    int nNameIndex = -1;
    	    int nLastNameIndex = -1;
    	    int nDataIndex = -1;
    	    int nDisplayNameIndex = -1;
    	    int nAlbumIndex = -1;
    	    int nArtistIndex = -1;
    	    int nTitleIndex = -1;
    		
    	    int nAlbumArtistIndex = -1;
    	    int nAlbumSongNumIndex = -1;
    	    
    	    int nArtistAlbumNumIndex = -1;
    	    int nArtistTrackNumIndex = -1; 
    	    
    	    int nDBID;
    	    int nObjectID;
    	    String sDisplayName;
    	    
    	    // Added to each row ID to form objectID; stays 0 only for a type matched by no case.
    	    int nOIDBase = 0;
    	    Comparator<DBObjectInfo> oComparator = new DBObjectInfo.DBObjectComparator();
    	    
        	// Build the column index
        	switch(nType) {
        		// Column indexes are resolved once per cursor. getColumnIndexOrThrow throws
        		// IllegalArgumentException for a missing column, caught at the bottom. Contacts
        		// use ContactMgr's ID and name columns when getOSVer() is below 200 and
        		// ContactMgr2's contact ID plus first and last name otherwise, matching the
        		// projection mReadContact queries with.
        		case DatabaseMgr.DB_OBJ_PERSON:
        			if (ContactMgr.getOSVer() < 200) {
	        			nIDIndex = oCursor.getColumnIndexOrThrow(ContactMgr.getPeopleFieldID());
			    	    nNameIndex = oCursor.getColumnIndexOrThrow(ContactMgr.getPeopleFieldName());
        			} else {
	        			nIDIndex = oCursor.getColumnIndexOrThrow(ContactMgr2.getPeopleFieldContactID());
			    	    nNameIndex = oCursor.getColumnIndexOrThrow(ContactMgr2.getPeopleFieldFirstName());
			    	    nLastNameIndex = oCursor.getColumnIndexOrThrow(ContactMgr2.getPeopleFieldLastName());
        			}
		    	    nOIDBase = OID_CONTACT_BASE;
		    	    break;
        			
        		case DatabaseMgr.DB_OBJ_MUSIC:
        			nIDIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		    	    nNameIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		    	    nDataIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		    	    nDisplayNameIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
		    	    
        			nAlbumIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
        			nArtistIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        			nTitleIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		    	    nOIDBase = OID_MUSIC_BASE;
		    	    break;
		    	    
        		case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
        			nIDIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
		    	    nNameIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);

        			nAlbumArtistIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
        			nAlbumSongNumIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
		    	    
		    	    nOIDBase = OID_MUSIC_ALBUM_BASE;
		    	    break;
		    	    
        		case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
        			nIDIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
		    	    nNameIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);

        			nArtistAlbumNumIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
        			nArtistTrackNumIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
		    	    
		    	    nOIDBase = OID_MUSIC_ARTIST_BASE;
		    	    break;
		    	    
        		case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST:
        			nIDIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
		    	    nNameIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
        			nDataIndex = oCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATA);
		    	    
		    	    nOIDBase = OID_MUSIC_PLAYLIST_BASE;
		    	    break;		    	    
        	}
        	
    	    // nIDIndex is still -1 only when nType matched no case, e.g. DB_OBJ_APP, whose merge
    	    // is UpdateAPDataToList.
    	    if (nIDIndex == -1){
    	    	Log.e("Database type (%d) error", nType);
    	    	return;
    	    }
    	    // Marks every stored entry as not yet seen; rows that match clear the mark below.
    	    for(i=0;i<oDBDataInfoList.size();i++) {
    	    	oDBDataInfoList.get(i).flag = true;
    	    }
    	    // Check language to decide how to join LastName and FirstName
    	    boolean bHungarian = false;
    	    // bHungarian is set when Utility.getPrimaryLangID of the engine language returns 14;
    	    // it changes name order and spacing below.
    	    if (Utility.getPrimaryLangID(VCUtil.getSpecifiedLanguage()) == 14) {
    	    	bHungarian = true;
    	    }
			oCursor.moveToFirst();
    	    do{
    	    	// Checked on every row so a cleared flag abandons the merge; callers check the
    	    	// flag again before acting on the partly merged list.
    	    	if (isScanning(nType) == false) return;
    	    	DBObjectInfo oDBDataInfo = new DBObjectInfo();
    	    	// Get DB information
    	    	switch(nType) {
    	    		case DatabaseMgr.DB_OBJ_PERSON:
    	    			if (ContactMgr.getOSVer() < 200) {
    	    				oDBDataInfo.command = oCursor.getString(nNameIndex);
    	    			} else {
    	    				// The name is joined from first and last name. If the first name is
    	    				// non-empty and ContactMgr2.isNameFirst accepts it, the result is
    	    				// "First Last". Otherwise it is last then first, with a space only
    	    				// when bHungarian: first "Anna", last "Kim" gives "KimAnna", or "Kim
    	    				// Anna" with bHungarian. Both names null leaves the command empty, so
    	    				// the row is skipped.
    	    				String sFirstName = null, sLastName = null;
    	    				int nFirstNameLen = 0, nLastNameLen = 0;
    	    				sFirstName = oCursor.getString(nNameIndex);
    	    				sLastName = oCursor.getString(nLastNameIndex);
    	    				oDBDataInfo.command = "";
        	    			if (sFirstName != null || sLastName != null) {
        	    				if (sFirstName != null) nFirstNameLen = sFirstName.length();
        	    				if (sLastName != null) nLastNameLen = sLastName.length(); 
        	    				// Check FirstName should be read before LastName or not
        	    				if (nFirstNameLen >0 && ContactMgr2.isNameFirst(sFirstName, bHungarian)) {
        	    					oDBDataInfo.command = sFirstName;
    	    						if (nLastNameLen > 0){
    	    							oDBDataInfo.command += " ";
    	    							oDBDataInfo.command += sLastName;
    	    						}
        	    				} else {
        	    					if (nLastNameLen > 0){
        	    						oDBDataInfo.command += sLastName;
        	    					}
        	    					if (nFirstNameLen > 0) {
        	    						if (bHungarian) {
        	    							oDBDataInfo.command += " ";
        	    						}
        	    						oDBDataInfo.command += sFirstName;
        	    					}
        	    				}
        	    			}
    	    			}
    	    			break;
    	    			
    	    		case DatabaseMgr.DB_OBJ_MUSIC:
    	    			oDBDataInfo.command = oCursor.getString(nNameIndex);
    	    			break;
    	    			
    	    		case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
		    			oDBDataInfo.command = oCursor.getString(nNameIndex);
    	    			break;
    	    			
    	    		case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
		    			oDBDataInfo.command = oCursor.getString(nNameIndex);
    	    			break;
    	    			
    	    		case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST:
    	    			oDBDataInfo.command = oCursor.getString(nNameIndex);
    	    			break;
    	    	}
	    		
    	    	nDBID = oCursor.getInt(nIDIndex);
    	    	// Example: album row 7 gives objectID 0x40000007.
    	    	nObjectID = nDBID + nOIDBase;
    	    	
	    		oDBDataInfo.databaseID = nDBID;
    	    	oDBDataInfo.objectID = nObjectID;
    	    	oDBDataInfo.objectType = nType;
    	    	oDBDataInfo.selected = true;
    	    	oDBDataInfo.trained = false;
    	    	// A fresh entry is seen by definition, so it is never removed by
    	    	// RemoveNonExistentDataInList.
    	    	oDBDataInfo.flag = false;   			
    			oDBDataInfo.extraInfo = null;

    			switch(nType) {
    	    		case DatabaseMgr.DB_OBJ_MUSIC:
    	    			// A song with no usable title takes its file display name minus the last
    	    			// extension, e.g. "track01.mp3" becomes "track01".
    	    			if (oDBDataInfo.command == null || oDBDataInfo.command.length() == 0 || oDBDataInfo.command.equals(UNKNOWN_STRING) ) {
    	    				sDisplayName = oCursor.getString(nDisplayNameIndex);
    	    				// Use the file name without its extension
    	    				oDBDataInfo.command = filterExtension(sDisplayName);
    	    			}
    	    			break;
 
    	    		case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
    	    		case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
    	    			// An unknown album or artist name becomes empty, which makes the check
    	    			// below skip the row.
    	    			if (oDBDataInfo.command != null && oDBDataInfo.command.equals(UNKNOWN_STRING)) {
    	    				oDBDataInfo.command = "";
    	    			}
    	    			break;    	    			
    	    	}    	    			
    				
    	    	// Rows with no command never enter the list. The search uses the same comparator
    	    	// the list is sorted by, so it both finds existing entries and gives the slot for
    	    	// new ones.
    	    	if (oDBDataInfo.command != null && oDBDataInfo.command.length() > 0) {
    				int nFindIndex = Collections.binarySearch(oDBDataInfoList, oDBDataInfo, oComparator);
    				/*
    				 * nFindIndex: If it were contained in the list with that argument value,
    				 * the positive index of the match is returned. 
    				 * Otherwise, a negative index of -(nFindIndex + 1) is returned,
    				 * where nFindIndex is the index at which the match
    				 * would be inserted into the list
    				 */
    	    		
       				switch(nType) {
       					case DatabaseMgr.DB_OBJ_MUSIC:
           	    			DBObjectInfo.MusicInfo oMusicInfo = new DBObjectInfo.MusicInfo();
           	    			long lOrgFileTime = 0;
           	    			String sFilePath;
           	    			
           	    			// The file time is read even for known songs, because it decides below
           	    			// whether their extra data needs rebuilding.
           	    			sFilePath = oCursor.getString(nDataIndex);
           	    			File oFile = new File(sFilePath);
           	    			if (oFile.exists()) {
           	    				oMusicInfo.fileTime = oFile.lastModified();
           	    			}
           	    			
           	    			if ( nFindIndex >= 0) {
           	    				// The stored entry's extraInfo must be a MusicInfo for this cast.
           	    				// On a plain scan with an unchanged file time the switch ends
           	    				// here, extraInfo stays null and only command and flag are
           	    				// refreshed below.
           	    				lOrgFileTime = ((DBObjectInfo.MusicInfo)oDBDataInfoList.get(nFindIndex).extraInfo).fileTime;
           	    				if ( bWorkInBack == false && oMusicInfo.fileTime == lOrgFileTime ) break;
           	    			}
           	    			
           	    			// Get DB information
           	    			oMusicInfo.album = oCursor.getString(nAlbumIndex);
           	    			if (oMusicInfo.album != null && oMusicInfo.album.equals(UNKNOWN_STRING)) {
           	    				oMusicInfo.album = "";
           	    			}
           	    			oMusicInfo.artist = oCursor.getString(nArtistIndex);
           	    			if (oMusicInfo.artist != null && oMusicInfo.artist.equals(UNKNOWN_STRING)) {
           	    				oMusicInfo.artist = "";
           	    			}
           	    			oMusicInfo.title = oCursor.getString(nTitleIndex);
           	    			oDBDataInfo.extraInfo = oMusicInfo;
           				
           	    			break;
           	    			
       					case DatabaseMgr.DB_OBJ_MUSIC_ALBUM:
           	    			// Albums, artists and playlists rebuild extra data only for new
           	    			// entries or on _INIT scans; otherwise extraInfo stays null and the
           	    			// stored entry keeps its own.
           	    			if ( nFindIndex >= 0 && bWorkInBack == false ) break;
           	    			
           	    			DBObjectInfo.AlbumInfo oAlbumInfo = new DBObjectInfo.AlbumInfo();
           	    			oAlbumInfo.artistName = oCursor.getString(nAlbumArtistIndex);
           	    			if (oAlbumInfo.artistName != null && oAlbumInfo.artistName.equals(UNKNOWN_STRING)) {
           	    				oAlbumInfo.artistName = "";
           	    			}
           	    			oAlbumInfo.numOfSongs = oCursor.getInt(nAlbumSongNumIndex);
           	    			oDBDataInfo.extraInfo = oAlbumInfo;
           				
           	    			break;
           	    			
       					case DatabaseMgr.DB_OBJ_MUSIC_ARTIST:
           	    			if ( nFindIndex >= 0 && bWorkInBack == false ) break;
           	    			
           	    			DBObjectInfo.ArtistInfo oArtistInfo = new DBObjectInfo.ArtistInfo();
           	    			oArtistInfo.numOfAlbums = oCursor.getInt(nArtistAlbumNumIndex);
           	    			oArtistInfo.numOfSongs = oCursor.getInt(nArtistTrackNumIndex);
           	    			oDBDataInfo.extraInfo = oArtistInfo;
           	    			
           	    			break;
       					case DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST:
           	    			if ( nFindIndex >= 0 && bWorkInBack == false ) break;
           	    			
           	    			// A playlist's extra data is just its DATA column string.
           	    			oDBDataInfo.extraInfo = oCursor.getString(nDataIndex);
           	    			break;       					
       				}
       				
        			// For example, a search result of -3 inserts at index 2, keeping the list
        			// sorted for the next row's search.
        			if ( nFindIndex < 0) {
        				// Insert full data
        				oDBDataInfoList.add(-nFindIndex-1, oDBDataInfo);
        			} else {
        				// Modify partial information
        				DBObjectInfo oDBObjectInfo = oDBDataInfoList.get(nFindIndex);
        				// Existing entry: mark it seen, take the new command, and replace
        				// extraInfo only when one was built; databaseID, selected and trained are
        				// kept.
        				oDBObjectInfo.flag = false;
        				oDBObjectInfo.command = oDBDataInfo.command;
        				if ( oDBDataInfo.extraInfo != null ) {
        					oDBObjectInfo.extraInfo = oDBDataInfo.extraInfo;
        				}
        			}
    	    	}
    	    	
    	    } while(oCursor.moveToNext());
		} catch(IllegalArgumentException e) {
			// Covers the column lookups above, which all run before any entry is marked, so a
			// missing column leaves the list as it was and is only logged.
			Log.e("", e);
		}
    }
    
    /**
     * Drops every entry still flagged after a merge, i.e. one with no matching provider row,
     * deleting its trained record in CVCDB first. It walks backwards so removing index i does not
     * shift entries still to be visited; with 5 entries it visits 4 down to 0. Returns early when
     * the scan flag is cleared, leaving later removals undone.
     */
    private void RemoveNonExistentDataInList(int nType, ArrayList<DBObjectInfo> oDBDataInfoList) {
    	int i;
        int nSize = oDBDataInfoList.size();
        for (i=nSize-1;i>=0;i--) {
        	if (isScanning(nType) == false) return;
        	if (oDBDataInfoList.get(i).flag == true) {
        		// Remove the data from database
        		int nObjectID = oDBDataInfoList.get(i).objectID;

        		// Values are formatted into the where clause in decimal, e.g. objectID 0x10000005
        		// is written as object_id=268435461.
        		getContentResolver().delete(CVCDB.TRAINED_CONTENT_URI, 
        				String.format("%s=%s AND %s=%s", "object_type", nType, "object_id", nObjectID), null);

        		// Remove the data from array list
        		oDBDataInfoList.remove(i);
        	}
        }
    }
    
    /**
     * Merges launcher activities into the app list, which must be sorted by DBObjectAPComparator.
     * Apps have no provider row ID, so each new entry takes the next number above the highest
     * stored objectID, starting at OID_APP_MIN, and its databaseID is that number minus
     * OID_APP_BASE. E.g. stored IDs 0x20000000 and 0x20000003 make the next new app 0x20000004
     * with databaseID 4. Existing apps keep their IDs.
     */
    private void UpdateAPDataToList(List<ResolveInfo> listPackageInfo, PackageManager oPackageManager, ArrayList<DBObjectInfo> oDBDataInfoList) {
    	int i;
    	Comparator<DBObjectInfo> oAPComparator = new DBObjectInfo.DBObjectAPComparator();
    	
    	// The same pass both marks every entry unseen and finds the next free ID.
    	int nObjectID = OID_APP_MIN;
    	for(i=0;i<oDBDataInfoList.size();i++) {
    		oDBDataInfoList.get(i).flag = true;
    		if ( oDBDataInfoList.get(i).objectID >= nObjectID) {
    			nObjectID = oDBDataInfoList.get(i).objectID + 1;
    		}
    	}
		
		for (ResolveInfo info : listPackageInfo) {
			// An early return leaves unvisited entries marked, but mReadApp checks mScanApp before
			// removing anything.
			if (mScanApp == false) return;
			String sName = info.loadLabel(oPackageManager).toString();
			
			// The app's own VoiceCommanderActivity is never added as a command.
			if (info.activityInfo.name.compareTo("com.prilaren.cvc.VoiceCommanderActivity") == 0) {
				continue;
			}
			
			DBObjectInfo oDBDataInfo = new DBObjectInfo();
			DBObjectInfo.ApplicationInfo oApplicationInfo = new DBObjectInfo.ApplicationInfo();
			oDBDataInfo.objectType = DatabaseMgr.DB_OBJ_APP;
			oDBDataInfo.command = sName;
			oDBDataInfo.selected = true;
			oDBDataInfo.trained = false;
			oDBDataInfo.flag = false;
			oApplicationInfo.packageName = info.activityInfo.packageName;
			oApplicationInfo.className = info.activityInfo.name;
			oDBDataInfo.extraInfo = oApplicationInfo;

			// Activities with an empty label are not added or updated.
			if ( oDBDataInfo.command.length() > 0) {
				int nFindIndex = Collections.binarySearch(oDBDataInfoList, oDBDataInfo, oAPComparator);
				if ( nFindIndex < 0) {
					// Post-increment: this entry takes the current number and the next new app
					// gets one more.
					oDBDataInfo.objectID = (nObjectID++);
					oDBDataInfo.databaseID = oDBDataInfo.objectID - OID_APP_BASE;
					// Insert full data
					oDBDataInfoList.add(-nFindIndex-1, oDBDataInfo);
				} else {
					// The match keeps its objectID and databaseID; only the label and the seen
					// mark change.
					oDBDataInfoList.get(nFindIndex).command = oDBDataInfo.command;
					oDBDataInfoList.get(nFindIndex).flag = false;
				}
			}
		}
    }
	
    /**
     * Rebuilds every entry's trained flag from CVCDB's trained rows of this type: a row whose
     * object_id matches an entry marks it trained, and rows with no matching entry are collected
     * and deleted once the cursor is closed. Matching is a linear search of the list for each row.
     * Only _INIT scans call it, after removals, so rows of removed entries are already gone.
     */
    private void SetTrainFlagUpdateDB(int nType, ArrayList<DBObjectInfo> oDBDataInfoList) {
    	ArrayList<Integer> delList = new ArrayList<Integer>();
    	
    	// Clear all information
    	for (DBObjectInfo dbObjectInfo : oDBDataInfoList) {
    		dbObjectInfo.trained = false;
    	}
    	
    	Cursor oCursor = getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, 
    			new String[] {"object_id"}, 
    			String.format("%s=%s", "object_type", nType), null, null);

        // A null or empty cursor leaves every entry untrained and deletes nothing.
        if (oCursor != null && oCursor.getCount() != 0) { 
	    	int nObjectIDIndex = oCursor.getColumnIndexOrThrow("object_id");
	        oCursor.moveToFirst();   
	        for(;;) {
	        	// A cleared flag stops marking; entries not yet reached stay untrained, and the
	        	// delete loop below then returns at once.
	        	if (isScanning(nType) == false) break;
	        	int nObjectID = oCursor.getInt(nObjectIDIndex);
	        	
	        	boolean bFound = false; 
	        	for (DBObjectInfo dbObjectInfo : oDBDataInfoList) {
	        		if (dbObjectInfo.objectID == nObjectID) {
	        			bFound = true;
	        			dbObjectInfo.trained = true;
	        			break;
	        		}
	        	}
	        	
	        	// A trained row whose object is no longer in the list is stale and is queued for
	        	// deletion.
	        	if (bFound == false) {
	        		// Remove the data from Database
	        		delList.add(nObjectID);
	        	}
	        	if ( oCursor.moveToNext() == false ) {
        			break; 
        		}
	        }
        }
        
        if (oCursor != null) {
        	oCursor.close();
   		}
        
        for (int nObjectID : delList) {
        	if (isScanning(nType) == false) return;
    		getContentResolver().delete(CVCDB.TRAINED_CONTENT_URI, 
    				String.format("%s=%s AND %s=%s", "object_type", nType, "object_id", nObjectID), null);
        }
    }	

    /**
     * Contact scan, run on a thread started by ServiceHandler. It reads the stored list and file
     * time under the m_dbMgr lock, queries the contacts provider, merges, removes missing entries,
     * on _INIT scans rebuilds trained flags, and saves; each step runs only while mScanContact is
     * still set. If the stored file's time changed during the scan, nothing is saved and the same
     * kind of refresh is queued for 1 s later. An empty or failed query deletes all stored
     * contacts.
     */
    private Runnable mReadContact = new Runnable() {
    	public void run() {
    		int nCount = 0;
    		Cursor c=null;
    		boolean bWorkInBack = false;
    		String sThreadName = Thread.currentThread().getName();
    		Log.i("into Runnable() mReadContact, thread name = %s", sThreadName);
    		
    		long nStartTime = SystemClock.elapsedRealtime();
    		// A '-' in the thread name marks an _INIT scan, e.g. "Contacts-InitialUpdate 0"; a
    		// plain scan is named like "Contacts 2".
    		if ( sThreadName.indexOf('-') >= 0 ) {
    			bWorkInBack = true;
    		}
    		
    		Log.i("mReadContact before getAllObject() at %d ms.", SystemClock.elapsedRealtime()-nStartTime);

    		ArrayList<DBObjectInfo> oDBDataInfoList = null;
    		long lDBFileTime = 0;
    		// check whether there is any change on those database
    		synchronized(m_dbMgr) {
    			// The file time is captured together with the list so a change to the stored data
    			// while this scan runs can be detected before saving.
    			lDBFileTime = m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_PERSON);
    			oDBDataInfoList = m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_PERSON, false);
    		}
			Log.i("mReadContact getAllObject() at %d ms.", SystemClock.elapsedRealtime()-nStartTime);    		
    		// Create one if the db contact object list is null
    		if (oDBDataInfoList == null) {
    			oDBDataInfoList = new ArrayList<DBObjectInfo>();
    		}
    		int nDBCount = oDBDataInfoList.size();
    		Log.i("Contacts in DB = %d", nDBCount);
    		
    		
    		if (mScanContact) {
    			// Sync database and user's phone contact book
    			try {
    				Uri oPeopleContentUri = null;
    				String[] aPeopleProjection = null;
    				String sPeopleFilter = null;
    				
		       	    // The projection depends on getOSVer(): below 200 it is ContactMgr's ID and
		       	    // name, otherwise ContactMgr2's data URI with contact ID, first and last name
		       	    // and its filter. UpdateDataToList looks up exactly these columns for
		       	    // DB_OBJ_PERSON.
		       	    if (ContactMgr.getOSVer() < 200) {
		       	    	oPeopleContentUri = ContactMgr.getPeopleContentUri();
		       	    	aPeopleProjection = new String[]{
		       	    			ContactMgr.getPeopleFieldID(),
		       	    			ContactMgr.getPeopleFieldName()
		       	    	};
		       	    } else {
		       	    	oPeopleContentUri = ContactMgr2.getPeopleContentDataUri();
		       	    	aPeopleProjection = new String[]{
		       	    			ContactMgr2.getPeopleFieldContactID(),
		       	    			ContactMgr2.getPeopleFieldFirstName(),
		       	    			ContactMgr2.getPeopleFieldLastName()
		       	    	};
		       	    	sPeopleFilter = ContactMgr2.getPeopleFilterString();
		       	    }
		       	    c = getContentResolver().query(oPeopleContentUri, aPeopleProjection,
		       	    		sPeopleFilter, 
						    null, null);
					if (c != null) {
						try {
	           	 			nCount = c.getCount();
						} catch (NullPointerException e) {
							/*
							 * Occasionally, the above count method will throw a NullPointerException. 
							 * Since the count cannot be got, the initial value 0 will be returned. 
							 */
							nCount = 0;
						}
					}
    			} catch(NullPointerException e) {
    				// A NullPointerException from the query is treated as zero contacts, which
    				// below deletes every stored contact object.
    				nCount = 0;
    			}
					
				Log.i("mReadContact query() at %d ms.", SystemClock.elapsedRealtime()-nStartTime);         	 			
				Log.i("Contacts in phone book = %d", nCount);
				

				if (mScanContact) {
					// No cursor or no rows means no contacts, so the else branch deletes every
					// stored contact object.
					if (c != null && nCount != 0) {
	           	 		UpdateDataToList(c, DatabaseMgr.DB_OBJ_PERSON, oDBDataInfoList, bWorkInBack);
	           			Log.i("mReadContact Update() at %d ms.", SystemClock.elapsedRealtime()-nStartTime);
	           			
	           			if (mScanContact) {
	           				RemoveNonExistentDataInList(DatabaseMgr.DB_OBJ_PERSON, oDBDataInfoList);
	
	           				if (mScanContact) {
	           					if (bWorkInBack) {
	           						SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_PERSON, oDBDataInfoList);
	           					}
	           					
	           					// A different file time means the stored list changed after it was
	           					// read, so this scan gives up (flag cleared, nothing saved) and
	           					// requests a new scan of the same kind, _INIT or plain, in 1 s.
	           					if (lDBFileTime != m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_PERSON)) {
	           						mScanContact = false;
			    					mServiceHandler.sendMessageDelayed(
			    							mServiceHandler.obtainMessage(bWorkInBack?CONTACT_REFRESH_INIT:CONTACT_REFRESH), 1000);
			    				}
				    			
				    			if (mScanContact) {
				    				Log.i("mReadContact RemoveNonExist at %d ms.", SystemClock.elapsedRealtime()-nStartTime);
				    				// update the database if necessary
				    				synchronized(m_dbMgr) {
				    					// Saved under the lock so concurrent reads and writes of
				    					// the stored objects are serialized with other scans.
				    					m_dbMgr.saveDBObj2Bin(oDBDataInfoList, DatabaseMgr.DB_OBJ_PERSON, bWorkInBack);
				    				}
					    			Log.i("mReadContact saveDBObj2Bin at %d ms.", SystemClock.elapsedRealtime()-nStartTime);
				    			}
	           				}
	           			} 
					} else {
						synchronized(m_dbMgr) {
							m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_PERSON);
						}
					}
				}
    		}
    		
       	 	// The cursor is closed on every path, including after a cancelled scan.
       	 	if (c != null) {
       	 		c.close();
       	 	}
       	 	
			// Only a scan not cancelled or restarted is still flagged here, so only it asks for
			// commands to be rebroadcast; clearing the flag afterwards lets isBusy drop.
			if (mScanContact) {
    			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
			}
			mScanContact = false;
			
			Log.i("leave Runnable() mReadContact, use %d ms.", SystemClock.elapsedRealtime()-nStartTime);
    	}
    };
    
    /**
     * Same steps as the contact scan for songs on external storage; rows also carry file path,
     * display name, album, artist and title, which UpdateDataToList turns into MusicInfo.
     */
    private Runnable mReadMusic = new Runnable() {
    	public void run() {
    		int nCount = 0;
    		Cursor c=null;
    		boolean bWorkInBack = false;
    		String sThreadName = Thread.currentThread().getName();
    		Log.i("into Runnable() mReadMusic, thread name = %s", sThreadName);
    		long nStartTime = SystemClock.elapsedRealtime();
    		if ( sThreadName.indexOf('-') >= 0 ) {
    			bWorkInBack = true;
    		}

    		ArrayList<DBObjectInfo> oDBDataInfoList = null;
    		long lDBFileTime = 0;
    		// check whether there is any change on those database
    		synchronized(m_dbMgr) {
    			lDBFileTime = m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_MUSIC);
    			oDBDataInfoList = m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_MUSIC, false);
    		}

    		// Create one if the db music object list is null
    		if (oDBDataInfoList == null) {
    			oDBDataInfoList = new ArrayList<DBObjectInfo>();
    		}
    		int nDBCount = oDBDataInfoList.size();
    		Log.i("Music in DB = %d", nDBCount);
    		
    		if (mScanMusic) {
					   
	        	try {
	        		String[] aMusicProjection = new String[] {
	        				MediaStore.Audio.Media._ID,
	        				MediaStore.Audio.Media.DATA,
	        				MediaStore.Audio.Media.DISPLAY_NAME,
	        				MediaStore.Audio.Media.ALBUM,
	        				MediaStore.Audio.Media.ARTIST,
	        				MediaStore.Audio.Media.TITLE
	        				};
	        		// Limits the query to rows whose IS_MUSIC column is nonzero.
	        		String sMusicFilter = MediaStore.Audio.Media.IS_MUSIC+"!=0";
	        		
	        		c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, aMusicProjection,sMusicFilter, 
							null, null);
					if (c != null) {
						try {
							nCount = c.getCount();
						} catch (NullPointerException e) {
							/*
							 * Occasionally, the above count method will throw a NullPointerException. 
							 * Since the count cannot be got, the initial value 0 will be returned. 
							 */
							Log.e("[mReadMusic]", e);
							nCount = 0;
						}
					}
	        	} catch(NullPointerException e) {
	        		Log.e("[mReadMusic]", e);
	        		nCount = 0;
	        	}
					
				Log.i("Music in device = %d", nCount);
	        	
				if (mScanMusic) {
					// nCount can be nonzero only when the query returned a cursor, so c is
					// non-null inside this branch.
					if (nCount != 0) {
						UpdateDataToList(c, DatabaseMgr.DB_OBJ_MUSIC, oDBDataInfoList, bWorkInBack);
			 
						if (mScanMusic) {	        				    				 	
							RemoveNonExistentDataInList(DatabaseMgr.DB_OBJ_MUSIC, oDBDataInfoList);
				    			
							if (mScanMusic) {
								if (bWorkInBack) {
									SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_MUSIC, oDBDataInfoList);
						    			}
								
								// Same file-time check as the contact scan: a change since the
								// list was read abandons the save and requeues a music refresh of
								// the same kind.
								if (lDBFileTime != m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_MUSIC)) {
									mScanMusic = false;
									mServiceHandler.sendMessageDelayed(
											mServiceHandler.obtainMessage(bWorkInBack?MUSIC_REFRESH_INIT:MUSIC_REFRESH), 1000);
								}
								
								if (mScanMusic) {
					    				// update the database if necessary
					    				synchronized(m_dbMgr) {
						    				m_dbMgr.saveDBObj2Bin(oDBDataInfoList, DatabaseMgr.DB_OBJ_MUSIC, bWorkInBack);
					    				}
								}
							}				    			
						}
					} else {
						synchronized(m_dbMgr) {
							m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_MUSIC);
			    			}
					}    			    			
				}
    		}
    		
    		if (c != null) {
    			c.close();
   		}
			if (mScanMusic) {
    			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
			}
			mScanMusic = false;
			
			Log.i("leave Runnable() mReadMusic, use %d ms.", SystemClock.elapsedRealtime()-nStartTime);			
    	}
    };
    
    /**
     * Album scan with the same steps; ID and album name form the command, artist and song count
     * become AlbumInfo.
     */
    private Runnable mReadMusicAlbum = new Runnable() {
    	public void run() {
    		int nCount = 0;
    		Cursor c=null;
    		boolean bWorkInBack = false;
    		String sThreadName = Thread.currentThread().getName();
    		Log.i("into Runnable() mReadMusicAlbum, thread name = %s", sThreadName);
    		long nStartTime = SystemClock.elapsedRealtime();
    		if ( sThreadName.indexOf('-') >= 0 ) {
    			bWorkInBack = true;
    		}

    		ArrayList<DBObjectInfo> oDBDataInfoList = null;
    		long lDBFileTime = 0;
    		// check whether there is any change on those database
    		synchronized(m_dbMgr) {
    			lDBFileTime = m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_MUSIC_ALBUM);
    			oDBDataInfoList = m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_ALBUM, false);
    		}

    		// Create one if the db music object list is null
    		if (oDBDataInfoList == null) {
    			oDBDataInfoList = new ArrayList<DBObjectInfo>();
    		}
    		int nDBCount = oDBDataInfoList.size();
    		Log.i("[mReadMusicAlbum] Music Album in DB = %d", nDBCount);
    		
    		if (mScanMusicAlbum) {
				// Sync database and user's phone album book

        		try {
		       	 	c = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{
		       	 			MediaStore.Audio.Albums._ID,
		       	 			MediaStore.Audio.Albums.ALBUM,
		       	 			MediaStore.Audio.Albums.ARTIST,
		       	 			MediaStore.Audio.Albums.NUMBER_OF_SONGS
		       	 			}, null, null, null);
					
					if (c != null) {
						try {
							nCount = c.getCount();
						} catch (NullPointerException e) {
							/*
							 * Occasionally, the above count method will throw a NullPointerException. 
							 * Since the count cannot be got, the initial value 0 will be returned. 
							 */
							Log.e("[mReadMusicAlbum] ", e);
							nCount = 0;
						}
					}
        		} catch(NullPointerException e) {
        			Log.e("[mReadMusicAlbum] ", e);
        			nCount = 0;
        		}
					
				Log.i("[mReadMusicAlbum] Music Album in device = %d", nCount);

				if (mScanMusicAlbum) {
					if (nCount != 0) {
						// Album rows use the album name as the command; an unknown name is skipped
						// inside UpdateDataToList.
						UpdateDataToList(c, DatabaseMgr.DB_OBJ_MUSIC_ALBUM, oDBDataInfoList, bWorkInBack);
			 
						if (mScanMusicAlbum) {	        				    				 	
							RemoveNonExistentDataInList(DatabaseMgr.DB_OBJ_MUSIC_ALBUM, oDBDataInfoList);
				    			
							if (mScanMusicAlbum) {
								if (bWorkInBack) {
										SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_MUSIC_ALBUM, oDBDataInfoList);
								}
								
								if (lDBFileTime != m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_MUSIC_ALBUM)) {
									mScanMusicAlbum = false;
									mServiceHandler.sendMessageDelayed(
											mServiceHandler.obtainMessage(bWorkInBack?MUSIC_ALBUM_REFRESH_INIT:MUSIC_ALBUM_REFRESH), 1000);
								}
								
								if (mScanMusicAlbum) {
					    				// update the database if necessary
					    				synchronized(m_dbMgr) {
						    				m_dbMgr.saveDBObj2Bin(oDBDataInfoList, DatabaseMgr.DB_OBJ_MUSIC_ALBUM, bWorkInBack);
					    				}
								}
							}				    			
						}
					} else {
						synchronized(m_dbMgr) {
							m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_MUSIC_ALBUM);
			    			}
					}    			    			
				}
    		}
    		
   		 	if (c != null) {
   		 		c.close();
    		}
			if (mScanMusicAlbum) {
    			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
			}
			mScanMusicAlbum = false;
			
			Log.i("leave Runnable() mReadMusicAlbum, use %d ms.", SystemClock.elapsedRealtime()-nStartTime);			
    	}
    };
    
    /**
     * Artist scan with the same steps; the artist name is the command, album and track counts
     * become ArtistInfo.
     */
    private Runnable mReadMusicArtist = new Runnable() {
    	public void run() {
    		int nCount = 0;
    		Cursor c=null;
    		boolean bWorkInBack = false;
    		String sThreadName = Thread.currentThread().getName();
    		Log.i("into Runnable() mReadMusicArtist, thread name = %s", sThreadName);
    		long nStartTime = SystemClock.elapsedRealtime();
    		if ( sThreadName.indexOf('-') >= 0 ) {
    			bWorkInBack = true;
    		}

    		ArrayList<DBObjectInfo> oDBDataInfoList = null;
    		long lDBFileTime = 0;
    		// check whether there is any change on those database
    		synchronized(m_dbMgr) {
    			lDBFileTime = m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_MUSIC_ARTIST);
    			oDBDataInfoList = m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_ARTIST, false);
    		}

    		// Create one if the db music object list is null
    		if (oDBDataInfoList == null) {
    			oDBDataInfoList = new ArrayList<DBObjectInfo>();
    		}
    		int nDBCount = oDBDataInfoList.size();
    		Log.i("Music Artist in DB = %d", nDBCount);
    		
    		if (mScanMusicArtist) {
				// Sync database and user's phone artist book
        		try {
		       	 	c = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{
		       	 			MediaStore.Audio.Artists._ID,
		       	 			MediaStore.Audio.Artists.ARTIST,
		       	 			MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		       	 			MediaStore.Audio.Artists.NUMBER_OF_TRACKS}, null, null, null);
					
					if (c != null) {
						try {
							nCount = c.getCount();
						} catch (NullPointerException e) {
							Log.e("[mReadMusicArtist]", e);
							nCount = 0;
						}
					}
        		} catch(NullPointerException e) {
        			Log.e("[mReadMusicArtist]", e);
        			nCount = 0;
        		}
					
				Log.i("Music Artist in device = %d", nCount);
				
				if (mScanMusicArtist) {
					if (nCount != 0) {
						UpdateDataToList(c, DatabaseMgr.DB_OBJ_MUSIC_ARTIST, oDBDataInfoList, bWorkInBack);
			 
						if (mScanMusicArtist) {	        				    				 	
							RemoveNonExistentDataInList(DatabaseMgr.DB_OBJ_MUSIC_ARTIST, oDBDataInfoList);
				    			
							if (mScanMusicArtist) {
								if (bWorkInBack) {
									SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_MUSIC_ARTIST, oDBDataInfoList);
								}
								
								if (lDBFileTime != m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_MUSIC_ARTIST)) {
									mScanMusicArtist = false;
									mServiceHandler.sendMessageDelayed(
											mServiceHandler.obtainMessage(bWorkInBack?MUSIC_ARTIST_REFRESH_INIT:MUSIC_ARTIST_REFRESH), 1000);
								}
								
								if (mScanMusicArtist) {
					    				// update the database if necessary
					    				synchronized(m_dbMgr) {
						    				m_dbMgr.saveDBObj2Bin(oDBDataInfoList, DatabaseMgr.DB_OBJ_MUSIC_ARTIST, bWorkInBack);
					    				}
								}
							}				    			
						}
					} else {
						synchronized(m_dbMgr) {
							m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_MUSIC_ARTIST);
			    			}
					}    			    			
				}
    		}
    		
   		 	if (c != null) {
   		 		c.close();
    		}
			if (mScanMusicArtist) {
    			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
			}
			mScanMusicArtist = false;
			
			Log.i("leave Runnable() mReadMusicArtist, use %d ms.", SystemClock.elapsedRealtime()-nStartTime);			
    	}
    };    
    
    /**
     * Playlist scan with the same steps; besides media-scanner broadcasts it is also triggered by
     * MusicPlaylistObserver.
     */
    private Runnable mReadMusicPlaylist = new Runnable() {
    	public void run() {
    		int nCount = 0;
    		Cursor c=null;
    		boolean bWorkInBack = false;
    		String sThreadName = Thread.currentThread().getName();
    		Log.i("into Runnable() mReadMusicPlaylist, thread name = %s", sThreadName);
    		long nStartTime = SystemClock.elapsedRealtime();
    		if ( sThreadName.indexOf('-') >= 0 ) {
    			bWorkInBack = true;
    		}

    		ArrayList<DBObjectInfo> oDBDataInfoList = null;
    		long lDBFileTime = 0;
    		// check whether there is any change on those database
    		synchronized(m_dbMgr) {
    			lDBFileTime = m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST);
    			oDBDataInfoList = m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, false);
    		}

    		// Create one if the db music object list is null
    		if (oDBDataInfoList == null) {
    			oDBDataInfoList = new ArrayList<DBObjectInfo>();
    		}
    		int nDBCount = oDBDataInfoList.size();
    		Log.i("Music Playlist in DB = %d", nDBCount);
    		
    		if (mScanMusicPlaylist) {
				// Sync database and user's phone playlist book
        		try {
		       	 	c = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{
		       	 			MediaStore.Audio.Playlists._ID,
		       	 			MediaStore.Audio.Playlists.NAME,
		       	 			MediaStore.Audio.Playlists.DATA}, null, null, null);
					
		       	 	if (c != null) {
						try {
							nCount = c.getCount();
						} catch (NullPointerException e) {
							Log.e("[mReadMusicPlaylist]", e);
							nCount = 0;
						}
					}
        		} catch(NullPointerException e) {
        			Log.e("[mReadMusicPlaylist]", e);
        			nCount = 0;
        		}
					
				Log.i("Music Playlist in device = %d", nCount);
				
				if (mScanMusicPlaylist) {
					if (nCount != 0) {
						UpdateDataToList(c, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, oDBDataInfoList, bWorkInBack);
			 
						if (mScanMusicPlaylist) {	        				    				 	
							RemoveNonExistentDataInList(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, oDBDataInfoList);
				    			
			    			if (mScanMusicPlaylist) {
		    					if (bWorkInBack) {
		    						SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, oDBDataInfoList);
				    			}
		    					
		    					if (lDBFileTime != m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST)) {
		    						mScanMusicPlaylist = false;
			    					mServiceHandler.sendMessageDelayed(
					    					mServiceHandler.obtainMessage(bWorkInBack?MUSIC_PLAYLIST_REFRESH_INIT:MUSIC_PLAYLIST_REFRESH), 1000);
				    			}
				    			
				    			if (mScanMusicPlaylist) {
				    				// update the database if necessary
				    				synchronized(m_dbMgr) {
					    				m_dbMgr.saveDBObj2Bin(oDBDataInfoList, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, bWorkInBack);
				    				}
				    			}
			    			}				    			
						}
					} else {
						synchronized(m_dbMgr) {
							m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST);
			    			}
					}    			    			
				}
    		}
    		
   		 	if (c != null) {
   		 		c.close();
    		}
			if (mScanMusicPlaylist) {
    			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
			}
			mScanMusicPlaylist = false;
			
			Log.i("leave Runnable() mReadMusicPlaylist, use %d ms.", SystemClock.elapsedRealtime()-nStartTime);			
    	}
    };       
    
    /**
     * App scan: lists launcher activities through PackageManager instead of a cursor, merges them
     * with UpdateAPDataToList, then follows the same remove, train, file-time and save steps as
     * the other scans. An empty result deletes every stored app object.
     */
    private Runnable mReadApp = new Runnable() {
    	public void run() {
    		boolean bWorkInBack = false;
    		String sThreadName = Thread.currentThread().getName();
    		Log.i("into Runnable() mReadApp, thread name = %s", sThreadName);
    		long nStartTime = SystemClock.elapsedRealtime();
    		if ( sThreadName.indexOf('-') >= 0 ) {
    			bWorkInBack = true;
    		}

    		
    		ArrayList<DBObjectInfo> oDBDataInfoList = null;
    		long lDBFileTime = 0;
    		// check whether there is any change on those database
    		synchronized(m_dbMgr) {
    			lDBFileTime = m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_APP);
    			oDBDataInfoList = m_dbMgr.getAllObject(DatabaseMgr.DB_OBJ_APP, false);
    		}
    		
    		// Create one if the db application object list is null
    		if (oDBDataInfoList == null) {
    			oDBDataInfoList = new ArrayList<DBObjectInfo>();
    		}
    		int nDBCount = oDBDataInfoList.size();
    		Log.i("Packages in DB = %d", nDBCount);
    		
    		if (mScanApp) {
				PackageManager oPackageManager = getPackageManager();
				List<ResolveInfo> listPackageInfo = null;
				Intent oIntent = new Intent(Intent.ACTION_MAIN);

				if (oPackageManager != null && oIntent != null) {
					// Only activities answering ACTION_MAIN with CATEGORY_LAUNCHER are listed.
					oIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					listPackageInfo = oPackageManager.queryIntentActivities(oIntent, 0);	        		
				}
				
				if (mScanApp) {
					// A null or empty list is treated as no apps at all, deleting every stored app
					// object.
					if (listPackageInfo == null || listPackageInfo.size() == 0) {
						synchronized(m_dbMgr) {
							m_dbMgr.deleteObjects(DatabaseMgr.DB_OBJ_APP);
			    		}
					} else {
				     	Log.i("[mReadApp] Package count = %d", listPackageInfo.size());
				     	
	 	          	 	UpdateAPDataToList(listPackageInfo, oPackageManager, oDBDataInfoList);
	
		        		if (mScanApp) {
		        			RemoveNonExistentDataInList(DatabaseMgr.DB_OBJ_APP, oDBDataInfoList);
			    			
		        			if (mScanApp) {
		        				if (bWorkInBack) {
		        					SetTrainFlagUpdateDB(DatabaseMgr.DB_OBJ_APP, oDBDataInfoList);
				    			}
		        				
		            			if (lDBFileTime != m_dbMgr.getDBFileTime(Daemon.this, DatabaseMgr.DB_OBJ_APP)) {
		            				mScanApp = false;
		        					mServiceHandler.sendMessageDelayed(
		        							mServiceHandler.obtainMessage(bWorkInBack?AP_REFRESH_INIT:AP_REFRESH), 1000);
				    			}
		            			
				    			if (mScanApp) {
				    				// update the database if necessary
				    				synchronized(m_dbMgr) {
					    				m_dbMgr.saveDBObj2Bin(oDBDataInfoList, DatabaseMgr.DB_OBJ_APP, bWorkInBack);
				    				}
				    			}
		        			}				    			
		        		}
					}
	        	}
    		}
    		
			if (mScanApp) {
    			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 1000);
			}
    		mScanApp = false;
    		Log.i("leave Runnable() mReadApp, use %d ms.", SystemClock.elapsedRealtime()-nStartTime);
        
    	}
	};
    
	/**
	 * Blocks the caller until the app scan thread ends. Each 200 ms pass clears mScanApp again and
	 * raises the thread from its starting NORM_PRIORITY-1 to normal so it reaches its next flag
	 * check sooner.
	 */
	private void CloseAppThread() {
		if (mAppThread != null) {
			while (mAppThread.isAlive()) {
				Log.i("Thread(mReadApp) is running !!");
				mScanApp = false;
				mAppThread.setPriority(Thread.NORM_PRIORITY);
				
				synchronized(Daemon.this) {
					try {
						Thread.sleep(200);
						} catch (Exception e ) {
							Log.e("", e);
						}
					}
				}
			mAppThread = null;
		}
	}
	
	/**
	 * Same wait as CloseAppThread for the contact scan thread.
	 */
	private void CloseContactThread() {
		if (mContactThread != null) {
			while (mContactThread.isAlive()) {
				Log.i("Thread(mReadContact) is running !!");
				mScanContact = false;
				mContactThread.setPriority(Thread.NORM_PRIORITY);
				
				synchronized(Daemon.this) {
					try {
						Thread.sleep(200);
						} catch (Exception e ) {
							Log.e("", e);
						}
					}
				}
			mContactThread = null;
		}
	}

	/**
	 * Same wait as CloseAppThread for the song scan thread.
	 */
	private void CloseMusicThread() {
		if (mMusicThread != null) {
			while (mMusicThread.isAlive()) {
				Log.i("Thread(mReadMusic) is running !!");
				mScanMusic = false;
				mMusicThread.setPriority(Thread.NORM_PRIORITY);
				
				synchronized(Daemon.this) {
					try {
						Thread.sleep(200);
						} catch (Exception e ) {
							Log.e("", e);
						}
					}
				}
			mMusicThread = null;
		}
	}
	
	/**
	 * Same wait as CloseAppThread for the album scan thread.
	 */
	private void CloseMusicAlbumThread() {
		if (mMusicAlbumThread != null) {
			while (mMusicAlbumThread.isAlive()) {
				Log.i("Thread(mReadMusicAlbum) is running !!");
				mScanMusicAlbum = false;
				mMusicAlbumThread.setPriority(Thread.NORM_PRIORITY);
				
				synchronized(Daemon.this) {
					try {
						Thread.sleep(200);
						} catch (Exception e ) {
							Log.e("", e);
						}
					}
				}
			mMusicAlbumThread = null;
		}
	}
	
	/**
	 * Same wait as CloseAppThread for the artist scan thread.
	 */
	private void CloseMusicArtistThread() {
		if (mMusicArtistThread != null) {
			while (mMusicArtistThread.isAlive()) {
				Log.i("Thread(mScanMusicArtist) is running !!");
				mScanMusicArtist = false;
				mMusicArtistThread.setPriority(Thread.NORM_PRIORITY);
				
				synchronized(Daemon.this) {
					try {
						Thread.sleep(200);
						} catch (Exception e ) {
							Log.e("", e);
						}
					}
				}
			mMusicArtistThread = null;
		}
	}
	
	/**
	 * Same wait as CloseAppThread for the playlist scan thread.
	 */
	private void CloseMusicPlaylistThread() {
		if (mMusicPlaylistThread != null) {
			while (mMusicPlaylistThread.isAlive()) {
				Log.i("Thread(mScanMusicArtist) is running !!");
				mScanMusicPlaylist = false;
				mMusicPlaylistThread.setPriority(Thread.NORM_PRIORITY);
				
				synchronized(Daemon.this) {
					try {
						Thread.sleep(200);
						} catch (Exception e ) {
							Log.e("", e);
						}
					}
				}
			mMusicPlaylistThread = null;
		}
	}	
	
    // Handler to process the messages queued in this Service
    private class ServiceHandler extends Handler {
        /**
         * Runs on the service thread. For each refresh code: if that type's thread is alive it is
         * told to stop (flag cleared, priority raised) and the message retried in 5 s; else if
         * copies of the same code are queued they are collapsed into one retry in 3 s; otherwise a
         * new scan thread starts at NORM_PRIORITY-1 with its flag set and change count reset. A
         * burst of notifications thus ends in one scan once they stop arriving.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
		        case CONTACT_REFRESH_INIT:
		        case CONTACT_REFRESH:
		       	 	if (mContactThread != null && mContactThread.isAlive()) {
		       	 		mScanContact = false;
		       	 		mContactThread.setPriority(Thread.NORM_PRIORITY);
		       	 		// The retry reuses msg.what, so an _INIT request stays an _INIT request
		       	 		// across retries.
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),5000);
		       	 		break;
		       	 	}
		       	 	// Example: three contact changes post three CONTACT_REFRESH messages 1 s
		       	 	// apart; the first handled finds others queued, removes them and requeues one
		       	 	// for 3 s later.
		       	 	if (mServiceHandler.hasMessages(msg.what)) {
		       	 		mServiceHandler.removeMessages(msg.what);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),3000);
		       	 		break;
		       	 	}
		       	// The code alone picks the mode; the thread name built from it is how the runnable
		       	// learns it.
		       	boolean bWorkInBack = (msg.what == CONTACT_REFRESH_INIT)?true:false;
		       		mContactThread = null;
		       	 	// With two changes counted a plain scan is named "Contacts 2"; the count is
		       	 	// reset right after.
		       	 	mContactThread = new Thread(mReadContact, bWorkInBack?("Contacts-InitialUpdate " + mContactDBChangeCount):("Contacts " + mContactDBChangeCount));
		       	 	mScanContact = true;
		       	 	mContactDBChangeCount = 0;
		       	 	mContactThread.setPriority(Thread.NORM_PRIORITY-1);
		       	 	mContactThread.start();
		       	 	break;
		        case AP_REFRESH_INIT:
		        case AP_REFRESH:
		       	 	if (mAppThread != null && mAppThread.isAlive()) {
		       	 		mScanApp = false;
		       	 		mAppThread.setPriority(Thread.NORM_PRIORITY);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),5000);
		       	 		break;
		       	 	}
		       	 	if (mServiceHandler.hasMessages(msg.what)) {
		       	 		mServiceHandler.removeMessages(msg.what);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),3000);
		       	 		break;
		       	 	}
		       	 	bWorkInBack = (msg.what == AP_REFRESH_INIT)?true:false;
		       		mAppThread = null;
		       	 	mAppThread = new Thread(mReadApp, bWorkInBack?("APP-InitialUpdate " + mAppDBChangeCount):("APP " + mAppDBChangeCount));
		       	 	mScanApp = true;
		       	 	mAppDBChangeCount = 0;		       	 	
		       	 	mAppThread.setPriority(Thread.NORM_PRIORITY-1);
		       	 	mAppThread.start();
		       	 	break;
		        case MUSIC_REFRESH_INIT:
		        case MUSIC_REFRESH:
		       	 	if (mMusicThread != null && mMusicThread.isAlive()) {
		       	 		mScanMusic = false;
		       	 		mMusicThread.setPriority(Thread.NORM_PRIORITY);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),5000);
		       	 		break;
		       	 	}
		       	 	if (mServiceHandler.hasMessages(msg.what)) {
		       	 		mServiceHandler.removeMessages(msg.what);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),3000);
		       	 		break;
		       	 	}
		       	 	bWorkInBack = (msg.what == MUSIC_REFRESH_INIT)?true:false;
		       		mMusicThread = null;
		       	 	mMusicThread = new Thread(mReadMusic, bWorkInBack?("Music-InitialUpdate " + mMusicDBChangeCount):("Music " + mMusicDBChangeCount));
		       	 	mScanMusic = true;
		       	 	mMusicDBChangeCount = 0;		       	 	
		       	 	mMusicThread.setPriority(Thread.NORM_PRIORITY-1);
		       	 	mMusicThread.start();
		       	 	break;
		        case MUSIC_ALBUM_REFRESH_INIT:
		        case MUSIC_ALBUM_REFRESH:
		       	 	if (mMusicAlbumThread != null && mMusicAlbumThread.isAlive()) {
		       	 		mScanMusicAlbum = false;
		       	 		mMusicAlbumThread.setPriority(Thread.NORM_PRIORITY);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),5000);
		       	 		break;  
		       	 	}		       	 	
		       	 	// Here the mode is computed before the duplicate check; the outcome is the
		       	 	// same as in the other cases.
		       	 	bWorkInBack = (msg.what == MUSIC_ALBUM_REFRESH_INIT)?true:false;
		       	 	
		       	 	if (mServiceHandler.hasMessages(msg.what)) {
		       	 		mServiceHandler.removeMessages(msg.what);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),3000);
		       	 		break;	
		       	 	}
		       	 	
		       		mMusicAlbumThread = null;
		       	 	mMusicAlbumThread = new Thread(mReadMusicAlbum, bWorkInBack?("Album-InitialUpdate " + mMusicAlbumDBChangeCount):("Album " + mMusicAlbumDBChangeCount));
		       	 	mScanMusicAlbum = true;
		       	 	mMusicAlbumDBChangeCount = 0;		       	 	
		       	 	mMusicAlbumThread.setPriority(Thread.NORM_PRIORITY-1);
		       	 	mMusicAlbumThread.start();		       	 	
		       	 	break;
		        case MUSIC_ARTIST_REFRESH_INIT:
		        case MUSIC_ARTIST_REFRESH:
		       	 	if (mMusicArtistThread != null && mMusicArtistThread.isAlive()) {
		       	 		mScanMusicArtist = false;
		       	 		mMusicArtistThread.setPriority(Thread.NORM_PRIORITY);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),5000);
		       	 		break;
		       	 	}
		       	 	
		    		if (mServiceHandler.hasMessages(msg.what)) {
		       	 		mServiceHandler.removeMessages(msg.what);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),3000);
		       	 		break;
		       	 	}
		    		
		       	 	bWorkInBack = (msg.what == MUSIC_ARTIST_REFRESH_INIT)?true:false;
		       		mMusicArtistThread = null;
		       	 	mMusicArtistThread = new Thread(mReadMusicArtist, bWorkInBack?("Artist-InitialUpdate " + mMusicArtistDBChangeCount):("Artist " + mMusicArtistDBChangeCount));
		       	 	mScanMusicArtist = true;
		       	 	mMusicArtistDBChangeCount = 0;		       	 	
		       	 	mMusicArtistThread.setPriority(Thread.NORM_PRIORITY-1);
		       	 	mMusicArtistThread.start();
		       	 	break;
		        case MUSIC_PLAYLIST_REFRESH_INIT:
		        case MUSIC_PLAYLIST_REFRESH:
		       	 	if (mMusicPlaylistThread != null && mMusicPlaylistThread.isAlive()) {
		       	 		mScanMusicPlaylist = false;
		       	 		mMusicPlaylistThread.setPriority(Thread.NORM_PRIORITY);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),5000);
		       	 		break;
		       	 	}
		       	 	
		    		if (mServiceHandler.hasMessages(msg.what)) {
		       	 		mServiceHandler.removeMessages(msg.what);
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(msg.what),3000);
		       	 		break;
		       	 	}
		    		
		       	 	bWorkInBack = (msg.what == MUSIC_PLAYLIST_REFRESH_INIT)?true:false;
		       		mMusicPlaylistThread = null;
		       	 	mMusicPlaylistThread = new Thread(mReadMusicPlaylist, bWorkInBack?("Playlist-InitialUpdate " + mMusicPlaylistDBChangeCount):("Playlist " + mMusicPlaylistDBChangeCount));
		       	 	mScanMusicPlaylist = true;
		       	 	mMusicPlaylistDBChangeCount = 0;		       	 	
		       	 	mMusicPlaylistThread.setPriority(Thread.NORM_PRIORITY-1);
		       	 	mMusicPlaylistThread.start();
		       	 	break;		       	 	
		        // All queued copies are collapsed into this one; while any scan is still flagged
		        // it is pushed back 5 s, so ACTION_ADD_ALLCOMMANDS goes out only once every scan
		        // flag is cleared.
		        case REFRESH_CVC_COMMAND:
		        	mServiceHandler.removeMessages(REFRESH_CVC_COMMAND);
		       	 	if (mScanContact || mScanApp || mScanMusic || mScanMusicAlbum || mScanMusicArtist || mScanMusicPlaylist) {
		       	 		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_CVC_COMMAND), 5000);
		       	 		break;
		       	 	}
		       		Intent intentAddAllCommands = new Intent(VCAction.ACTION_ADD_ALLCOMMANDS);
		       	 	sendBroadcast(intentAddAllCommands);
		       	 	break;
		       case LOCALE_CHANGE:
				    // Runs on this thread and blocks it until the recognizer has been restarted,
				    // so no other message is handled meanwhile.
				    runChangeLocale();
				  break;	           	
            }
            super.handleMessage(msg);
        }
    }	
	
	/**
	 * Cancels every running scan by clearing its flag, drops all queued refresh messages of both
	 * kinds, and queues one _INIT refresh of each type 100 ms later. A thread still alive when its
	 * message arrives is handled by ServiceHandler's 5 s retry.
	 */
	private void refreshAll() {
		Log.i("refreshAll()");
		int []nRefresh = new int[]{CONTACT_REFRESH, AP_REFRESH, MUSIC_REFRESH, MUSIC_ALBUM_REFRESH, MUSIC_ARTIST_REFRESH, MUSIC_PLAYLIST_REFRESH};
		int []nRefreshInit = new int[]{CONTACT_REFRESH_INIT, AP_REFRESH_INIT, MUSIC_REFRESH_INIT, MUSIC_ALBUM_REFRESH_INIT, MUSIC_ARTIST_REFRESH_INIT, MUSIC_PLAYLIST_REFRESH_INIT};
		mScanContact = false;
		mScanApp = false;
		mScanMusic = false;
		mScanMusicAlbum = false;
		mScanMusicArtist = false;
		mScanMusicPlaylist = false;
		
		for( int i=0; i < nRefresh.length; i++ ) {
			mServiceHandler.removeMessages(nRefresh[i]);
		}
		for( int i=0; i < nRefreshInit.length; i++ ) {
			mServiceHandler.removeMessages(nRefreshInit[i]);
			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(nRefreshInit[i]), 100);
		}
 	}
	
	/**
	 * Applies mEngineLangCode. It closes any open settings pages, asks VoiceCommanderActivity to
	 * exit and waits for it, stops the VoiceCommander service and waits until neither it nor
	 * DigitTrainServ reports running, sets the engine language, broadcasts ACTION_REINIT_DB, waits
	 * 200 ms, restarts the recognizer service and rescans everything. The language is set only
	 * after those waits.
	 */
	private void runChangeLocale() {
    	// Each page keeps its last instance in m_oLastInst; any that is open is finished so it
    	// does not keep showing the old language.
    	if ( AdvSettingPage.m_oLastInst != null ) {
    		AdvSettingPage.m_oLastInst.finish();
    	}
    	
    	if ( DigitSettingPage.m_oLastInst != null ) {
    		DigitSettingPage.m_oLastInst.finish();
    	}
    	
    	if ( DigitTrainPage.m_oLastInst != null ) {
    		DigitTrainPage.m_oLastInst.finish();
    	}

    	if ( LangSettingPage.m_oLastInst != null ) {
    		LangSettingPage.m_oLastInst.finish();
    	}

    	if ( VoiceTagPage.m_oLastInst != null ) {
    		VoiceTagPage.m_oLastInst.finish();
    	}    	

    	if ( VocabSetting.m_oLastInst != null ) {
    		VocabSetting.m_oLastInst.finish();
    	}
    		
		// Exit VoiceCommanderActivity
		Intent intent = new Intent(VCAction.ACTION_CHANGE_STATE);
		// VC_STATE_EXIT in ACTION_CHANGE_STATE is the request for VoiceCommanderActivity to exit.
		Bundle extraData = new Bundle();
		extraData.putInt(ExtraName.EXTRA_NAME_STATE, VCState.VC_STATE_EXIT);
		intent.putExtras(extraData);
		sendBroadcast(intent);    		
		
		// Wait for the finish of VoiceCommanderActivity
		while (VoiceCommanderActivity.isAlive()) {
			// Polls every 200 ms until VoiceCommanderActivity reports it is no longer alive.
			synchronized(Daemon.this) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					Log.e("", e);
				}
			}
		}
		
		// Stop VoiceCommander Service of Recognizer
		intent.setComponent(new ComponentName("com.prilaren.cvc", "com.prilaren.cvc.VoiceCommander"));
		// The same intent, now with an explicit component, is used to stop and later start the
		// service, so its action and extras stay set.
		stopService(intent);

		// Check any service still alive or not
		while (isServiceExist()) {
			// Polls every 200 ms until isServiceExist is false; DigitTrainServ is only waited for
			// here, never stopped.
			synchronized(Daemon.this) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					Log.e("", e);
				}
			}
		}
		
		// Specify engine language
		VCUtil.specifyLanguage((short)mEngineLangCode);
   	 	// Logs the code passed in and the one read back.
   	 	Log.d("[runChangeLocale] specify lang=%04X, get lang=%04X", mEngineLangCode, VCUtil.getSpecifiedLanguage());

   	 	// REINIT Database
		Intent intentReinitDB = new Intent(VCAction.ACTION_REINIT_DB);
		sendBroadcast(intentReinitDB);

		synchronized(Daemon.this) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				Log.e("", e);
			}
		}
		
		// Start VoiceCommander Service of Recognizer
		startService(intent);    	

		// Scan all command once again
    	Log.i("[runChangeLocale] call refreshAll()");
    	// Rescans every type so commands are rebuilt under the new language.
    	refreshAll();
	}
	
	/**
	 * True while either the recognizer service or DigitTrainServ reports running; runChangeLocale
	 * polls it.
	 */
	private boolean isServiceExist() {
		boolean result = false;
		if (VoiceCommander.isRunning() 
				|| DigitTrainServ.isRunning()) {
			result = true;
		}
		return result;
	}
	
   	/**
   	 * Stops watching contacts while a call is off-hook and resumes on idle. The first IDLE sets
   	 * mPhoneStateChanged from -100 to 0; each later IDLE sets 1, so ContactsObserver skips the
   	 * next contact change after a call.
   	 */
   	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
	    public void onCallStateChanged(int state, String incomingNumber) {
        	Log.d("onCallStateChanged(%d, %s)", state, incomingNumber);
	    	// While off-hook, contact changes queue no scans.
	    	if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
	    		getContentResolver().unregisterContentObserver(mContactsObserver);
	    	} else if (state == TelephonyManager.CALL_STATE_IDLE) {
	    		// Registered once only, also when no call had unregistered it (the first state, an unanswered ring)
	    		getContentResolver().unregisterContentObserver(mContactsObserver);
	    		getContentResolver().registerContentObserver(ContactMgr.getPeopleContentUri(), true, mContactsObserver);
	    		if ( mPhoneStateChanged == -100 )
	    			mPhoneStateChanged = 0; 
	    		else
	    			mPhoneStateChanged = 1;
	    	}
	    	super.onCallStateChanged(state, incomingNumber);	      
       }
       // Only logs; registerPhoneStateListener subscribes to call state alone, so this callback is
       // not delivered.
       public void onDataConnectionStateChanged(int state) {
        	Log.d("[onDataConnectionStateChanged] (%d)", state);
        	super.onDataConnectionStateChanged(state);
       }
	};
	
	/**
	 * Subscribes to call-state changes only.
	 */
	private void registerPhoneStateListener() {
      TelephonyManager telMgr;
		telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      telMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	/**
	 * LISTEN_NONE drops every subscription of this listener.
	 */
	private void unregisterPhoneStateListener() {
      TelephonyManager telMgr;
		telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      telMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
   	/**
   	 * Package added and removed are treated alike; the branches only log. Each broadcast cancels a
   	 * running app scan, counts the change and queues AP_REFRESH in 1 s, which the handler
   	 * collapses with others.
   	 */
   	private class PackageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (action.compareTo(Intent.ACTION_PACKAGE_ADDED) == 0) {
            	Log.i("[PackageReceiver] A package installed");
            } else if (action.compareTo(Intent.ACTION_PACKAGE_REMOVED) == 0) {
				Log.i("[PackageReceiver] A package removed");
            }
            mScanApp = false;
        	mAppDBChangeCount++;
        	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(AP_REFRESH), 1000);
		}
	} 
    
   	/**
   	 * onChange is delivered through mServiceHandler, on the service thread.
   	 */
   	private class ContactsObserver extends ContentObserver {
    	public ContactsObserver(Handler handler) {
            super(handler);
    	}

    	public void onChange( boolean selfChange ) {
			  // After a call the first contact change is ignored once and the marker reset, so the
			  // next change scans normally.
			  if ( mPhoneStateChanged == 1) {
			  	mPhoneStateChanged = 0;
			  	Log.i("Contact database updated right after phone state changed !");
			  	return;
			  }           
    		// Cancels the running contact scan, counts the change and queues a plain refresh in 1
    		// s.
    		mScanContact = false;
    		mContactDBChangeCount++;
    		mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(CONTACT_REFRESH), 1000);
    	}
    }
   	
   	/**
   	 * Same pattern as ContactsObserver for playlist changes, without the post-call skip.
   	 */
   	private class MusicPlaylistObserver extends ContentObserver {

   	    /**
   	      * Constructs a content observer.
   	      *
   	      * @param handler The handler to run {@link #onChange} on, or null if none.
   	      */
   	     public MusicPlaylistObserver(Handler handler) {
   	            super(handler);
   	        }

   	    public void onChange( boolean selfChange ) {
   	    	mScanMusicPlaylist = false;
   	    	mMusicPlaylistDBChangeCount++;
   	    	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_PLAYLIST_REFRESH), 1000);
   	    }	    
   	}
   	
   	/**
   	 * Turns a system configuration change or the app's ACTION_CHANGE_LANGUAGE into a requested
   	 * engine language. A supported code becomes mEngineLangCode and is written to CVC.bin; an
   	 * unsupported one leaves the engine code unchanged. LOCALE_CHANGE is queued either way, except
   	 * for a configuration change that keeps the same locale, which returns early.
   	 */
   	private class LocaleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String sAction = intent.getAction();
			short nRequestLangCode = 0;
            // A configuration change with a new locale string requests the default UI language
            // code.
            if (sAction.compareTo(Intent.ACTION_CONFIGURATION_CHANGED) == 0) {
    	    	String sTmpUILangString = getResources().getConfiguration().locale.toString();
    	    	if ( sTmpUILangString.compareTo(mUILangString) == 0 ) {
	    			return;
    	    	} else {
    	    		mUILangString = sTmpUILangString;
                	Log.i("[LocaleReceiver], configuration change");
	    	    	nRequestLangCode = Utility.getDefaultUILanguageCode(context);
				}

			} else if (sAction.compareTo(VCAction.ACTION_CHANGE_LANGUAGE) == 0) {
	    	    // The int extra is cast to short, and a missing extra gives 0, which is then
	    	    // checked by isLanguageSupport.
	    	    nRequestLangCode = (short) intent.getIntExtra(ExtraName.EXTRA_NAME_LANG_CODE, 0);
        	    Log.i( "[LocaleReceiver] Language Change , lang code=%04X", nRequestLangCode );
			}
            
            Log.i("[LocaleReceiver] Language Change, requestLangCode = " + nRequestLangCode);
			if (Utility.isLanguageSupport(nRequestLangCode) == true) {
				mEngineLangCode = nRequestLangCode;
				// The code goes through ObjectOutputStream.writeShort, so the file starts with a
				// serialization stream header and must be read back with ObjectInputStream.
				ObjectOutputStream output = null;
				try {
					// Save LangCode into file "CVC.bin"
					FileOutputStream fstr;
					// openFileOutput writes to the app's files directory and replaces any earlier
					// CVC.bin.
					fstr = openFileOutput("CVC.bin", Context.MODE_WORLD_READABLE);
			           
					if (fstr != null) {
						output = new ObjectOutputStream(fstr);
						if (output != null) {
							output.writeShort((short)mEngineLangCode);
						}
					}			
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if ( output != null) {
						try {
							output.flush();
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Removing pending copies first means several requests in quick succession trigger one
			// locale change 50 ms after the last.
			mServiceHandler.removeMessages(LOCALE_CHANGE);
			mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(LOCALE_CHANGE), 50);
		}
	}
   	
    /**
     * An eject only rebroadcasts ACTION_ADD_ALLCOMMANDS without rescanning; a finished media scan
     * cancels and requeues all four music scans 100 ms later.
     */
    private class MediaReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("[MediaReceiver] %s", action);
			if( action.equals(Intent.ACTION_MEDIA_EJECT))
			{
				Intent inAddAllCommands = new Intent(VCAction.ACTION_ADD_ALLCOMMANDS);
				sendBroadcast(inAddAllCommands);
			} else if ( action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {		    		
	    		
				// Each music type follows the observer pattern: clear its flag, count the change,
				// queue a plain refresh.
				mScanMusic = false;
				mMusicDBChangeCount++;
		    	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_REFRESH), 100);

		    	mScanMusicAlbum = false;
		    	mMusicAlbumDBChangeCount++;
		    	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_ALBUM_REFRESH), 100);
		    	
		    	mScanMusicArtist = false;
		    	mMusicArtistDBChangeCount++;
		    	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_ARTIST_REFRESH), 100);
		    	
		    	mScanMusicPlaylist = false;
		    	mMusicPlaylistDBChangeCount++;
		    	mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MUSIC_PLAYLIST_REFRESH), 100);
			}
		}
    }
   	
   	/**
   	 * Cuts at the last '.', e.g. "a.b.mp3" gives "a.b" and ".mp3" gives "", after which the song
   	 * is skipped; a name with no dot is returned unchanged and a null name throws
   	 * NullPointerException.
   	 */
   	private String filterExtension(String sName) {
   		int nExtIndex = sName.lastIndexOf('.');
   		if( nExtIndex != -1 ) {
   			sName = sName.substring(0, nExtIndex);
   		}
   		return sName;
   	}
}
