/*
 * Builds an Android AlertDialog for picking a file or directory, or typing a file name to save
 * under, by browsing the file system in a list. The outer class holds the dialog settings and a
 * static extension-to-icon map shared by every instance. Its inner ListView, FileBrowserView,
 * lists one directory at a time, filters entries and gives them icons through that map and the
 * supported-extension list, and tracks the current directory and the selected path. The
 * constructor creates the browser and lists the first directory. show() lays out a path label or a
 * name field above the list, wires them into the browser, applies any path stored by
 * setSelectedFilePath, and returns the created dialog. getSelectedFilePath reads the choice from
 * the browser's state and, in save mode, from the typed name.
 */
package com.prilaren.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FilesDialog
{
    private static final String LOG_TAG = "CVCS.FileDialog";
    /**
     * Icon for each lowercase extension key, dot included, plus the special keys below for
     * folders, the up entry and the fallback. Because the map is static, it is filled once and
     * changes made through SetFilesIcon reach every dialog.
     */
    private static HashMap<String, Drawable> m_oFileIcon = new HashMap< String, Drawable >(32);
    /**
     * Key of the fallback icon, used for a listed file whose extension has no icon of its own.
     */
    public static final String FILE_EXT_DEF = "*";
    /**
     * Text of the list entry that moves up one directory, and the key of its icon.
     */
    public static final String FILE_EXT_UP = "..";
    /**
     * Root path, a second key for the folder icon, and the separator inserted when joining a
     * directory and a typed file name.
     */
    public static final String FILE_EXT_ROOT = "/";
    /**
     * Key of the folder icon that directory entries take; a click on an entry with this text
     * re-lists the current directory.
     */
    public static final String FILE_EXT_DIR = ".";
    /**
     * Default extension groups; each group maps to one icon when SetFilesIcon rebuilds the map.
     */
    static final private String[] FILE_EXTS_IMG = {".png", ".gif", ".jpeg", ".jpg", ".bmp"};
    static final private String[] FILE_EXTS_AUD = {".mp3", ".wav", ".pcm", ".ogg", ".midi"};
    static final private String[] FILE_EXTS_ZIP = {".jar", ".zip", ".rar", ".gz"};
    static final private String[] FILE_EXTS_WEB = {".htm", ".html", ".php"};
    static final private String[] FILE_EXTS_TXT = {".txt"};
    
    public static final int ID_DIALOG_FILE = 0;

    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    /**
     * Supplies the context for building views and the display whose rotation picks the layout.
     */
    private Window m_oWnd = null;
    private Drawable mTitleIcon = null;
    private String mTitle = null;
    private String mPosCaption = "OK";
    private String mNegCaption = "Cancel";
    /**
     * Height in pixels of the file list; the constructor picks it from the rotation when no larger
     * value is given.
     */
    private int mReqHeight = 200;
    /**
     * Maximum number of lines shown in the path or name field.
     */
    private int mMaxInfoLines = 2;
    private String mStartDir = "/";
    private FileBrowserView browserView;
    /**
     * Save mode: the field above the list becomes editable and only writable entries are listed.
     */
    private boolean mSaveAs = false;
    /**
     * Lowercase extensions, dot included, that a file must have to be listed; an empty list lets
     * every file through.
     */
    private ArrayList< String > m_oSupport = new ArrayList< String >();
    /**
     * When set, show() requires mStartDir to exist, and the list offers no up entry while it shows
     * mStartDir.
     */
    private boolean m_bConfine = false;
    /**
     * Name put into the save-mode field whenever a directory is browsed; null leaves the path in
     * the field instead.
     */
    private String m_szDefFilename = null;
    
    // for restore dialog
    private String m_szRestoreDir = null;
    /**
     * Set by setSelectedFilePath and consumed, then cleared, by the next show(). The directory is
     * browsed before the file, so the list shows the file's folder.
     */
    private String m_szRestoreFile = null;

	/**
	 * Delegates with confinement off and no default file name.
	 */
	public FilesDialog(Window oWnd,
						   DialogInterface.OnClickListener positiveListener,
						   DialogInterface.OnClickListener negativeListener,
						   Drawable titleIcon,
						   String title,
						   String posCaption,
						   String negCaption,
						   int reqHeight,
						   int maxInfoLines,
						   String startDir,
						   boolean saveAs)
	{
		this(oWnd, positiveListener, negativeListener, titleIcon, title, posCaption, negCaption, reqHeight,
				maxInfoLines, startDir, saveAs, false);
	}

	/**
	 * Delegates with no default file name.
	 */
	public FilesDialog(Window oWnd,
						   DialogInterface.OnClickListener oListenOk,
						   DialogInterface.OnClickListener oListenCancel,
						   Drawable oIconTit,
						   String szTitle,
						   String szOk,
						   String szCancel,
						   int iHeight,
						   int iMaxLines,
						   String szDir,
						   boolean bInput,
						   boolean bConfine)
	{
		this(oWnd, oListenOk, oListenCancel, oIconTit, szTitle, szOk, szCancel, iHeight, iMaxLines,
				szDir, bInput, bConfine, null);
	}

    /**
     * A null caption, a height of 30 or less, a non-positive line count or a null directory each
     * keeps the matching field default.
     */
    public FilesDialog(Window oWnd,
    				   DialogInterface.OnClickListener oListenOk,
    				   DialogInterface.OnClickListener oListenCancel,
    				   Drawable oIconTit,
    				   String szTitle,
    				   String szOk,
    				   String szCancel,
    				   int iHeight,
    				   int iMaxLines,
    				   String szDir,
    				   boolean bInput,
    				   boolean bConfine,
    				   String szDefault)
    {
        m_oWnd = oWnd;
        positiveListener = oListenOk;
        negativeListener = oListenCancel;
        mTitleIcon = oIconTit;
        mTitle = szTitle;
        if ( szOk != null )
            mPosCaption = szOk;
        if ( szCancel != null )
            mNegCaption = szCancel;
        // Example: for iHeight 30 the value is ignored, so the list is 200 pixels high at rotation
        // 0 and 100 pixels at any other rotation.
        if ( iHeight > 30 )
            mReqHeight = iHeight;
        else
        {
            if ( m_oWnd.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0 ) // vertical
                mReqHeight = 200;
            else // land
                mReqHeight = 100;
        }
        if ( iMaxLines > 0 )
            mMaxInfoLines = iMaxLines;
        if ( szDir != null )
            mStartDir = szDir;
        mSaveAs = bInput;
        m_bConfine = bConfine;
        m_szDefFilename = szDefault;
        // The first dialog built loads the default icon table into the shared map; later ones
        // reuse the map, keeping any changes made since.
        if ( m_oFileIcon.isEmpty() )
        	SetFilesIcon( null, null );
        if ( mStartDir != null )
        {
        	// Created last because its first listing reads mSaveAs, m_bConfine, m_szDefFilename
        	// and m_oSupport, which are set above.
        	browserView = new FileBrowserView( m_oWnd.getContext(), mStartDir );
        }
    } //end of FilesDialog()
    
    
    /**
     * A null szExt restores the default icon table. Otherwise each lowercased extension is applied
     * in turn: a non-null icon is mapped to it. With a null icon, the special keys get their
     * default icons back and any other key is removed, so matching files fall back to the "*"
     * icon.
     */
    public static void SetFilesIcon( String[] szExt, Drawable icon )
    {
    	// An empty map is filled with defaults before any custom icons are applied, so even a
    	// first call with extensions leaves folders and the fallback covered.
    	if ( szExt == null || m_oFileIcon.isEmpty() )
    	{
    	    // Row i of szExts pairs with icon i below, so both arrays must keep the same length
    	    // and order.
    	    String[][] szExts = { { FILE_EXT_DIR, FILE_EXT_ROOT }, { FILE_EXT_UP }, FILE_EXTS_IMG,
    	    					  FILE_EXTS_AUD, FILE_EXTS_ZIP, FILE_EXTS_WEB, { FILE_EXTS_TXT[0], FILE_EXT_DEF } };
    	    DrawableRes.TResID[] iIcons = { DrawableRes.TResID.EResID_Folder, DrawableRes.TResID.EResID_Up,
    	    								DrawableRes.TResID.EResID_Image,  DrawableRes.TResID.EResID_Audio,
    	    								DrawableRes.TResID.EResID_Package, DrawableRes.TResID.EResID_WebTxt,
    	    								DrawableRes.TResID.EResID_Txt };
    	    Drawable[] icons = new Drawable[iIcons.length];
    	    for ( int i = icons.length - 1; 0 <= i ; --i )
    	    {
    	    	icons[i] = DrawableRes.getDrawable( iIcons[i] );
    	    }
    	    // Clearing drops any earlier custom icons, which makes a null call a full reset.
    	    m_oFileIcon.clear();
    	    for ( int i = szExts.length - 1; 0 <= i ; --i )
    	    {
    	    	for ( int j = szExts[i].length - 1; 0 <= j ; --j )
    	    	{
    	    		m_oFileIcon.put( szExts[i][j], icons[i] );
    	    	}
    	    }
    	}
    	if ( szExt != null )
    	{
        	String szBuf = null;
        	for ( int i = szExt.length - 1; 0 <= i ; --i )
        	{
        		// Null entries are skipped. szBuf is only read inside the matching check below, so
        		// a value left from an earlier entry is never used.
        		if ( szExt[i] != null )
        			szBuf = szExt[i].toLowerCase();
        	    if ( szExt[i] != null )
        	    {
        	    	if ( icon != null )
	        		{
	    	    		m_oFileIcon.put( szBuf, icon );
	        		}
	    	    	else if ( 0 == szBuf.compareTo( FILE_EXT_ROOT ) ||
	    	    				0 == szBuf.compareTo( FILE_EXT_DIR ) )
	    	    	{
	    	    		m_oFileIcon.put( szBuf, DrawableRes.getDrawable( DrawableRes.TResID.EResID_Folder ) );
	    	    	}
	    	    	else if ( 0 == szBuf.compareTo( FILE_EXT_UP ) )
	    	    	{
	    	    		m_oFileIcon.put( szBuf, DrawableRes.getDrawable( DrawableRes.TResID.EResID_Up ) );
	    	    	}
	    	    	else if ( 0 == szBuf.compareTo( FILE_EXT_DEF ) )
	    	    	{
	    	    		m_oFileIcon.put( szBuf, DrawableRes.getDrawable( DrawableRes.TResID.EResID_Txt ) );
	    	    	}
	    	    	else
	    	    	{
	    	    		// Without this key, CheckAndGetIcon falls back to the "*" key for files
	    	    		// with this extension.
	    	    		m_oFileIcon.remove( szBuf.toLowerCase() );
	    	    	}
        	    } // End of if ( szExt[i] != null )
        	} // End of for ( int i = szExt.length - 1; 0 <= i ; --i )
    	} // End of if ( szExt != null )
    } //end of SetFilesIcon()


    // support files only, e.g. if ( szFile =={ ".jpg" } && *.jpg ==> only *.jpg files are supported
    public void SetSupportFiles( String[] szFile )
    {
    	// Replaces the filter rather than adding to it. Entries need the dot, as ".jpg", because
    	// CheckAndGetIcon compares the text from the last dot. The filter applies from the next
    	// listing, which show() triggers, so setting it between construction and show() takes
    	// effect.
    	m_oSupport.clear();
    	if ( szFile != null )
    	{
    		int i = szFile.length - 1;
    		while ( 0 <= i )
    		{
    			if ( szFile[i] != null )
    				m_oSupport.add( szFile[i].toLowerCase() );
    			--i;
    		}
    	}
    } //end of SetSupportFiles()

    /**
     * Returns the dialog from create() without displaying it. Each call builds a new layout around
     * the same list view, so the last browsed directory carries over between calls.
     */
    public AlertDialog show()
    	throws FileNotFoundException
    {
    	// Only confined dialogs require the start directory to exist; an unconfined browser lists
    	// "/" when the start path is not a directory.
    	if ( mStartDir != null && m_bConfine )
    	{
    		File oFile = new File( mStartDir );
    		if ( oFile == null || !oFile.exists() )
    		{
    			throw new FileNotFoundException( String.format( "\"%s\" not found", mStartDir ) );
    		}
    	}

        LinearLayout layout = new LinearLayout( m_oWnd.getContext() );
        LinearLayout.LayoutParams param = null;

        boolean bLand = false;
        layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
        											   LinearLayout.LayoutParams.FILL_PARENT ) );
        layout.setOrientation( LinearLayout.VERTICAL );
        LinearLayout oGroup = null;
        TextView oDir = null;
        TextView title = null;
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
        															   LinearLayout.LayoutParams.WRAP_CONTENT );
        lp1.setMargins( 6, 0, 6, 0 );
        // Open mode: a read-only field above the list shows the selected path.
        if ( !mSaveAs )
        {
	        title = new TextView( m_oWnd.getContext() );
	        title.setLayoutParams( lp1 );
	        
	        layout.addView( title );
        }
        else
        {
	        // Save mode: a gray label showing the current directory sits beside the name field in
	        // landscape and above it in portrait.
	        oGroup = new LinearLayout( m_oWnd.getContext() );
	        // Any rotation other than 0 counts as landscape here.
	        bLand = ( m_oWnd.getWindowManager().getDefaultDisplay().getOrientation() != Surface.ROTATION_0 );
	        oGroup.setOrientation( bLand ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL );
	        if ( bLand )
	        	param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
	        										   LinearLayout.LayoutParams.FILL_PARENT );
	        else
	        	param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
	        										   LinearLayout.LayoutParams.WRAP_CONTENT, 1 );
	        oDir = new TextView( m_oWnd.getContext() );
	        oDir.setTextSize( 18 );
	        oDir.setTypeface( Typeface.SANS_SERIF, Typeface.ITALIC );
	        oDir.setGravity( Gravity.CENTER );
	        oDir.setTextColor( Color.LTGRAY );
	        oDir.setBackgroundColor( Color.GRAY );
	        oDir.setSingleLine();
	        if ( bLand )
	        {
	        	// In landscape the directory label is capped at 150 pixels, so the name field,
	        	// with weight 1, gets the rest of the row.
	        	oDir.setMaxWidth( 150 );
	        	oDir.setPadding( 5, 0, 5, 0 );
	        }
	        oDir.setLayoutParams( param );
	        oDir.setHorizontalFadingEdgeEnabled( true );
	        
	        if ( bLand )
	        	param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
	        				   				   LinearLayout.LayoutParams.FILL_PARENT, 1 );
	        else
	        	param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
	        				   				   LinearLayout.LayoutParams.WRAP_CONTENT, 1 );
	        // The EditText is held as a TextView; getSelectedFilePath reads the typed name from
	        // it.
	        title = new EditText( m_oWnd.getContext() );
	        title.setTextSize( 24 );
	        title.setSingleLine();
	        title.setLayoutParams( param );
	        oGroup.addView( oDir );
	        oGroup.addView( title );
	        oGroup.setLayoutParams( lp1 );
	        layout.addView( oGroup );
        }

        // Styling shared by both modes; the cursor shows only when the field is editable.
        title.setBackgroundDrawable(DrawableRes.getDrawable(DrawableRes.TResID.EResID_LstHilightRec));
        title.setTextColor( Color.BLACK );
        title.setMaxLines( mMaxInfoLines );
        title.setPadding( 12, 3, 12, 3 );
        title.setCursorVisible( mSaveAs );
        title.setHorizontalFadingEdgeEnabled( true );
        
        if ( browserView == null )
        {
        	browserView = new FileBrowserView( m_oWnd.getContext(), mStartDir );
        }
        // The list has a fixed height of mReqHeight pixels, so long directories scroll inside it.
        LinearLayout.LayoutParams lpar = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
        														   mReqHeight );
        lpar.setMargins( 6, 6, 6, 6 );
        browserView.setLayoutParams( lpar );
        browserView.setVerticalScrollBarEnabled( true );
        // A second show() builds a new layout: the list leaves the one of the first.
        if ( browserView.getParent() != null )
        	( (ViewGroup) browserView.getParent() ).removeView( browserView );
        layout.addView( browserView );
        
        // Each setter re-lists currentDirectory so the new labels show its path. This also resets
        // the selection to that directory, before the restore below runs.
        browserView.setTitleExObject( oDir );
        browserView.setTitleObject( title );
        
        // restore old settings
        if ( m_szRestoreDir != null )
        {
            // A directory restore makes that directory the listed one and the selection.
            browserView.setCurrDirectory( m_szRestoreDir );
        	m_szRestoreDir = null;
        }
        if ( m_szRestoreFile != null )
        {
            // Given a file, setCurrDirectory only selects it, putting its name or path in the
            // field while the parent stays listed. A missing file returns false and leaves the
            // restored directory selected.
            browserView.setCurrDirectory( m_szRestoreFile );
        	m_szRestoreFile = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( m_oWnd.getContext() )
        					.setView( layout )
       	            		.setPositiveButton( mPosCaption, positiveListener )
       	            		.setNegativeButton( mNegCaption, negativeListener )
       	            		.setCancelable( true );
        if ( mTitleIcon != null )
            builder.setIcon( mTitleIcon );
        if ( mTitle != null )
            builder.setTitle( mTitle );
        return builder.create();
    } // end of show()
    
    /**
     * Delegates to the browser, whose method describes how save mode joins the typed name to the
     * path.
     */
    public String getSelectedFilePath(boolean allowDir)
    {
        return browserView.getSelectedFilePath(allowDir);
    }
    
    /**
     * Stores the path for the next show() instead of browsing now, and ignores null. Example:
     * "/sdcard/a.txt", if not a directory, stores "/sdcard" as the directory and the full path as
     * the file. A directory path clears any stored file, and a path that does not exist is treated
     * as a file.
     */
    public void setSelectedFilePath(String dir)
    {
    	if (dir != null)
    	{
    		File f = new File(dir);
    		if (f.isDirectory())
    		{
    			m_szRestoreDir = dir;
    			m_szRestoreFile = null;
    		}
    		else
    		{
    			m_szRestoreDir = f.getParent();
    			m_szRestoreFile = dir;
    		}
    	}
    }



    /**
     * Controls how entries are named: by full path, or by name relative to the current directory.
     */
    enum DISPLAYMODE
    {
        ABSOLUTE, RELATIVE;
    }

    /**
     * List of the entries in one directory. A click browses into the entry or selects it, and the
     * labels handed over by the dialog are updated on each browse.
     */
    class FileBrowserView
    	extends ListView
    {
        /**
         * Fixed at RELATIVE, so entries show their bare names and clicks rebuild full paths from
         * currentDirectory.
         */
        private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
        /**
         * Last path browsed to, file or directory; getSelectedFilePath builds its result from it.
         */
        private File currSelectedFilePath;
        /**
         * Last directory listed; it stays the same when a file is selected.
         */
        private File currentDirectory;
        /**
         * Entries backing the adapter in displayed order, so click positions index into this list.
         */
        private ArrayList< IconifiedText > directoryEntries = new ArrayList< IconifiedText >();
        /**
         * Path or name field from the dialog; it stays null until setTitleObject.
         */
        private TextView title = null;
        private String mStartDir = null;
        /**
         * Directory label; non-null only in save mode.
         */
        private TextView m_oDir = null;
        private Context mContext;

        public FileBrowserView( Context context, String startDir )
        {
            this( context, null, startDir );
        }

        public FileBrowserView( Context context, AttributeSet attrs, String startDir )
        {
            this( context, attrs, android.R.attr.textViewStyle, startDir );
        }

        public FileBrowserView( Context context, AttributeSet attrs, int defStyle, String startDir )
        {
            super( context, attrs, defStyle );
            
            // Store the context for later use.
            mContext = context;
            mStartDir = startDir;
            // Lists the start directory, or "/" if the start path is not a directory. The labels
            // are still null at this point, so only the list is filled.
            browseToRoot();
            setSelection( 0 );
        } // end FileBrowserView(Context, AttributeSet, int, String)
        
        /**
         * Returns false only for a path that does not exist. A directory is listed, while an
         * existing file is only selected.
         */
        public boolean setCurrDirectory( String dir )
        {
        	File file = new File( dir );
        	boolean bRet = true;
        	if ( file.isDirectory() )
        	{
        		currentDirectory = file;
        		browseTo( currentDirectory );
        	}
        	else if ( !file.exists() )
        		bRet = false;
        	else
        		browseTo( file );
        	return bRet;
        } // end of setCurrDirectory()

        public void setTitleObject( TextView v )
        {
            title = v;
            browseTo(currentDirectory);
        }

        public void setTitleExObject( TextView oLabel )
        {
        	m_oDir = oLabel;
            browseTo(currentDirectory);
        }
        
        /**
         * This function browses to the start directory, or to the root of the
         * file-system if the start directory is not a directory.
         */
        private void browseToRoot()
        {
            File file = new File( mStartDir );
            if ( file != null && file.isDirectory() )
            	browseTo( file );
            else
            	browseTo( new File( FILE_EXT_ROOT ) );
        } //end of browseToRoot()

        /**
         * This function browses up one level according to the field :currentDirectory
         */
        private void upOneLevel()
        {
            // At the root getParent is null, so nothing happens.
            if ( currentDirectory.getParent() != null )
                this.browseTo( currentDirectory.getParentFile() );
        } //end of upOneLevel()

        /**
         * This function browses to the passed in directory, and refreshes the
         * UI to input the entries
         * 
         * @param aDirectory The directory the UI should show entries for.
         */
        private void browseTo( final File aDirectory )
        {
        	// Recorded before any check, so both files and directories become the selection.
        	currSelectedFilePath = aDirectory;
            android.util.Log.d(LOG_TAG, "[browseTo] aDirectory =" + aDirectory.getAbsolutePath());
            if ( this.displayMode == DISPLAYMODE.RELATIVE )
            {
                if ( title != null )
                {
                	// In save mode with a default name, directories put that name in the field and
                	// files put their own name; otherwise the field shows the absolute path.
                	if ( mSaveAs && m_szDefFilename != null )
                	{
                		if ( aDirectory.isDirectory() )
                		{
                			title.setText( m_szDefFilename );
                		}
                		else
                		{
                			title.setText( aDirectory.getName() );
                		}
                	}
                	else
                		title.setText( aDirectory.getAbsolutePath() );
                }
            }
            // Only directories are listed; selecting a file leaves the list and currentDirectory
            // unchanged.
            if ( aDirectory.isDirectory() )
            {
                currentDirectory = aDirectory;
                // listFiles returns null for an unreadable folder, which is then listed as empty.
                File[] files = aDirectory.listFiles();
                fill( ( files != null ) ? files : new File[0] );
	            if ( m_oDir != null )
	            {
	            	// The root shows as "/", and other directories show their absolute path.
	            	m_oDir.setText( ( currentDirectory.getParent() == null ) ? "/" :
	            					currentDirectory.getAbsolutePath() );
	            }
            }
            else
            {
            	// For a file, the label shows only the last name part of its folder, e.g. "sdcard"
            	// for "/sdcard/a.txt".
            	if ( m_oDir != null )
            		m_oDir.setText( aDirectory.getParentFile().getName() );
            }
        } //end of browseTo()

        private void fill( File[] files )
        {
        	if ( files != null )
        	{
	            // Each fill rebuilds the whole entry list and creates a new adapter.
	            this.directoryEntries.clear();
	            // Add the ".." entry
	            if ( currentDirectory != null && currentDirectory.getParent() != null &&
	            	 !( m_bConfine && new File( mStartDir ).getAbsolutePath().equalsIgnoreCase( currentDirectory.getAbsolutePath() ) ) )
	            {
	                // The up entry is left out at the root and, in confined mode, at the start
	                // directory (paths compared case-insensitively). This keeps confined browsing
	                // at or below the start directory.
	                this.directoryEntries.add( new IconifiedText( FILE_EXT_UP, m_oFileIcon.get( FILE_EXT_UP ) ) );
	            }
	            String formattedFilename = null;
	            for ( File currentFile : files )
	            {
	        		// A null icon means the file's extension is not supported, so the entry is
	        		// hidden.
	        		Drawable currentIcon = CheckAndGetIcon( currentFile );
	        		if ( currentIcon != null )
	        		{
	        			// Save mode hides anything that is not writable. Unreadable directories
	        			// are hidden in both modes, and unreadable files only outside save mode.
	        			if ( mSaveAs && !currentFile.canWrite() )
	        				continue;
	        			else if ( !currentFile.canRead() && ( currentFile.isDirectory() || !mSaveAs ) )
	        				continue;
	        			
	        			switch ( this.displayMode )
	        			{
	        				case ABSOLUTE:
	        					formattedFilename = currentFile.getPath();
	                            break;
	        				case RELATIVE:
	        					// Example: in "/sdcard" (7 characters) the cut skips 8, turning
	        					// "/sdcard/a.txt" into "a.txt". At the root, "/" already ends with
	        					// the separator, so "/etc" is cut after 1 to give "etc".
	        					int currPathStringLen = this.currentDirectory.getAbsolutePath().length();
	                            if (currentDirectory.getParent() != null)
	                                currPathStringLen++;
	                            formattedFilename = currentFile.getAbsolutePath().substring(currPathStringLen);
	                            break;
	                    }
	        			this.directoryEntries.add( new IconifiedText( formattedFilename, currentIcon ) );
	        		}
	            } // end of for ( File currentFile : files )
	            // Sorting uses IconifiedText's own ordering, which also decides where the up entry
	            // lands.
	            Collections.sort( this.directoryEntries );
	            IconifiedTextListAdapter itla = new IconifiedTextListAdapter( mContext );
	            itla.setTextColor( Color.WHITE );
	            itla.setListItems( this.directoryEntries );
	            itla.setMaxLines( 1 );
	            // The listener indexes directoryEntries by click position, so it relies on the
	            // adapter holding this same list.
	            this.setOnItemClickListener( listItemListener );
	            this.setAdapter( itla );
        	}
        } // end of fill()

        /**
         * Returns the icon to show, or null to hide the file; directories take the icon stored
         * under the "." key.
         */
        private Drawable CheckAndGetIcon( File oFile )
        {
        	Drawable returnObj = null;
        	if ( oFile.isDirectory() )
        		returnObj = m_oFileIcon.get( FILE_EXT_DIR );
        	else
        	{
        		boolean bSup = false;
        		// The extension is the text from the last dot, lowercased. With a non-empty
        		// support list only listed extensions pass, and names without a dot pass only when
        		// the list is empty. A passing file with no icon of its own gets the "*" icon.
        		// Example: with support {".jpg"}, "a.JPG" gets the image icon, while "b.txt" and
        		// "README" get null.
        		int iExt = oFile.getName().lastIndexOf( "." );
        		if ( iExt >= 0 )
        		{
        			String szExt = oFile.getName().substring( iExt );
            		szExt = szExt.toLowerCase();
            		if ( m_oSupport.isEmpty() || m_oSupport.contains( szExt ) )
            		{
                		bSup = true;
            			returnObj = m_oFileIcon.get( szExt );
            		}
        		}
        		else if ( m_oSupport.isEmpty() )
        			bSup = true;
        		if ( bSup && returnObj == null )
        			returnObj = m_oFileIcon.get( FILE_EXT_DEF );
        	}
        	return returnObj;
        } // end of CheckAndGetIcon()
        
        /**
         * This function is the OnClickListener for our
         * ListView-object. This is where we will perform the actions
         * related to the selecting of a new file or directory.
         */
        private OnItemClickListener listItemListener = new OnItemClickListener()
        {
            // ".." goes up one level and "." re-lists the current directory. Any other text is
            // joined to currentDirectory and browsed to, so a directory is entered and a file
            // becomes the selection.
            public void onItemClick( AdapterView< ? > parent, View v, int position, long id )
            {
                String selectedFileString = ( FileBrowserView.this.directoryEntries.get( position ) ).getText();
                if ( selectedFileString.equals( FILE_EXT_DIR ) )
                	FileBrowserView.this.browseTo( currentDirectory );
                else if ( selectedFileString.equals( FILE_EXT_UP ) )
                    FileBrowserView.this.upOneLevel();
                else
                {
                	File clickedFile = null;
                    switch ( FileBrowserView.this.displayMode )
                    {
                        case ABSOLUTE:
                            clickedFile = new File( ( FileBrowserView.this.directoryEntries.get( position ) ).getText() );
                            break;
                        case RELATIVE:
                            // At the root this yields a doubled separator, e.g. "//etc", which
                            // java.io.File normalizes to "/etc".
                            clickedFile = new File( FileBrowserView.this.currentDirectory.getAbsolutePath() + "/" +
                            		( FileBrowserView.this.directoryEntries.get( position ) ).getText() );
                            break;
                    } // end of switch ( FileBrowserView.this.displayMode )
                    if ( clickedFile != null )
                    	FileBrowserView.this.browseTo( clickedFile );
                }
            } //end of onItemClick()
        }; //end of OnItemClickListener()

		/**
		 * Open mode returns the selected path, or null when the selection is a directory and
		 * allowDir is false; allowDir has no effect in save mode.
		 */
		public String getSelectedFilePath( boolean allowDir )
		{
			String szFile = null;
			if ( mSaveAs )
			{
	        	szFile = title.getText().toString();
	        	StringBuffer szBuf = new StringBuffer( FileBrowserView.this.currSelectedFilePath.getAbsolutePath() );
	        	// Save mode: for a selected file, its absolute path is returned and the typed text
	        	// is ignored. Otherwise the typed text is appended, with a "/" between unless the
	        	// text starts with one or the path already ends with one. Example: "/sdcard" and
	        	// "out.txt" give "/sdcard/out.txt"; "/" and "a.txt" give "/a.txt".
	        	if ( !FileBrowserView.this.currSelectedFilePath.isFile() )
	        	{
	        		if ( !szFile.startsWith( FILE_EXT_ROOT ) &&
	        			 !szBuf.toString().endsWith( FILE_EXT_ROOT ) )
	        		{
	        			szBuf.append( FILE_EXT_ROOT );
	        		}
	        		szBuf.append( szFile );
	        	}
	        	szFile = szBuf.toString();
			}
			else
			{
				if ( !allowDir && FileBrowserView.this.currSelectedFilePath.isDirectory() ) // don't allow choice DIR
					szFile = null;
				else
					szFile = FileBrowserView.this.currSelectedFilePath.getAbsolutePath();
			}
			return szFile;
		} // getSelectedFilePath()

    } // end of class FileBrowserView

} //end of class FilesDialog
