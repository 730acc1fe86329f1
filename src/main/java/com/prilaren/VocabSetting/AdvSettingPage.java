/*
 * Provides a settings page that stores a speech rejection level in the dynamic ini and that backs
 * up or restores trained digit data and voice tags through a single ".cvc" file. A click on the
 * list sets m_bBack and m_szFilePath, then rebuilds dialog 0. onCreateDialog turns that state into
 * a FilesDialog, and its OK button starts a progress dialog and a worker thread running
 * BackupRunnable or RestoreRunnable. Those runnables call writeCVCFile or readCVCFile and post a
 * result code to the m_oAct handler, which closes the progress dialog and shows a toast. Static
 * fields carry the progress dialog and the newest instance across activity recreation, with
 * onSaveInstanceState and onPostResume working as a pair.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvc.R;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.utility.AdvIconTxtListAdapter;
import com.prilaren.utility.FilesDialog;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Static state below is shared by every instance, so only one backup or restore progress dialog is
 * tracked at a time.
 */
public class AdvSettingPage extends Activity
{
	//--- Const(s) ----------------------------------------------------------
	
	private static final	String	SUB_FILENAME		=	".cvc";
	/**
	 * Index into SENSITIVITY used when the stored level matches no entry; index 1 selects 10.
	 */
	private static final	int		SENSITIVITY_IDX_DEF	=	1;
	/**
	 * Rejection levels written to CmdRejectionLevel; spinner position i stores SENSITIVITY[i], so
	 * the three spinner entries added in onCreate must stay in this order.
	 */
	private static final	int[]	SENSITIVITY	=	{ 5, 10, 15 };
	
	/**
	 * Bundle key for m_bBack, written only while the file dialog is up.
	 */
	private static final	String	INTENT_FIELD_DLG_TYPE		=	"com.prilaren.AdvSettingPage.LIST_TYPE";									// boolean
	/**
	 * Bundle key set when the progress dialog was showing at save time; onRestoreInstanceState
	 * copies it into m_bBrok.
	 */
	private static final	String	INTENT_FIELD_PROG_BROK		=	"com.prilaren.AdvSettingPage.PROG_BROK";									// boolean
	/**
	 * Bundle key for the path selected in the file dialog, restored into m_szFilePath to seed the
	 * rebuilt dialog.
	 */
	private static final	String	INTENT_FIELD_SAVE_NAME		=	"com.prilaren.AdvSettingPage.BK_FILE_NAME";								// String
	/**
	 * Item ids given to AddItem; onItemClick receives them as its id argument and compares against
	 * these values.
	 */
	private static final	int		LIST_BK						=	0;
	private static final	int		LIST_RES					=	1;
	/**
	 * Ini section shared by the rejection level, the trained digit index and the adapted model
	 * keys.
	 */
	private static final	String	MODEL_SECTION				=	"DigitDial";
	
	//--- For dialog selection ----------------------------------------------
	private String					m_szFile					=	null;
	/**
	 * Built in onCreateDialog and read by the OK listeners and onSaveInstanceState; cleared
	 * whenever the dialog could not be shown.
	 */
	private FilesDialog				m_oDlg_File					=	null;
	/**
	 * True for backup, false for restore; it picks the dialog built in onCreateDialog and the
	 * success toast in m_oAct.
	 */
	private boolean					m_bBack						=	false;
	/**
	 * Seed for the file dialog; a value is used only when it contains "/sdcard", otherwise
	 * onCreateDialog ignores it.
	 */
	private String					m_szFilePath				=	null;
	
	//--- Resources ---------------------------------------------------------
	private AdvIconTxtListAdapter	m_listAdp_BkRes				=	null;
	/**
	 * Spinner holding the three rejection levels; onItemSelected compares its parent against this
	 * field.
	 */
	private Spinner					m_oSpin_Sens				=	null;
	private ListView				m_oList_BkRes				=	null;
	/**
	 * True only while a file dialog was shown; onSaveInstanceState saves the selection only in
	 * that case, since m_oDlg_File may be null otherwise.
	 */
	private boolean					m_bHasDialog				=	false;
	
	//--- Others(s) ----------------------------------------------------------
	// File header: 32 characters stored as UTF-16LE
	private static final byte[]
		FILEHEADER_MD5	=	{	'6', 0, '7', 0, '8', 0, '4', 0, '8', 0, '4', 0, 'A', 0, '8', 0,
								'6', 0, '5', 0, 'E', 0, '8', 0, '6', 0, '6', 0, 'F', 0, 'F', 0,
								'9', 0, '0', 0, '2', 0, 'D', 0, '3', 0, '0', 0, '6', 0, '3', 0,
								'3', 0, 'A', 0, '1', 0, '0', 0, 'E', 0, 'A', 0, '0', 0, 0, 0	};
	
	/**
	 * Static so a running job can still be dismissed from m_oAct after the activity that opened it
	 * has been recreated.
	 */
	static private ProgressDialog	m_oDlg_Prog					=	null;
	/**
	 * Newest live instance; set in onCreate and cleared in onDestroy.
	 */
	static public AdvSettingPage	m_oLastInst					=	null;
	/**
	 * Set from the saved bundle when a progress dialog was lost to recreation; onPostResume uses
	 * it to show a new one and then clears it.
	 */
	static private boolean			m_bBrok						=	false;
	
// -----------------------------------------------------------------------	
//  Event handlers
// -----------------------------------------------------------------------	
	/** render sensitivity settings
	 * 
	 */
	private ArrayAdapter<CharSequence>	m_listAdp_Sens		=	null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The newest instance replaces the previous one. Dialogs, the progress dialog and the
		// page's toasts use m_oLastInst so they attach to the live activity.
		m_oLastInst	=	this;

        // Volume keys on this page adjust the system stream.
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        
		PageTitle.SetTitle_BeforeSetContent(this);
		
		setContentView(R.layout.page_advset);
				
		// Load current sensitivity setting
		int[]	iVal	=	loadSetting();
		
		// And render
		m_listAdp_Sens	=	new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		m_listAdp_Sens.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Items are added in SENSITIVITY order: position 0 is 5, 1 is 10 and 2 is 15.
		m_listAdp_Sens.add(VocabSetting.getStringFromStaticIni("IDS_SENSITIVE"));
		m_listAdp_Sens.add(VocabSetting.getStringFromStaticIni("IDS_NORMAL"));
		m_listAdp_Sens.add(VocabSetting.getStringFromStaticIni("IDS_ACCURACY"));
		
		m_listAdp_BkRes = new AdvIconTxtListAdapter(this);
		// The ids LIST_BK and LIST_RES become the id values that ItemClickListener_List tests.
		m_listAdp_BkRes.AddItem(LIST_BK, VocabSetting.getStringFromStaticIni("IDS_BACKUP"),
							VocabSetting.getStringFromStaticIni("IDS_BACKUP_DESCRIPTION"),
							getResources().getDrawable(R.drawable.export_file));
		m_listAdp_BkRes.AddItem(LIST_RES, VocabSetting.getStringFromStaticIni("IDS_RESTORE"),
							VocabSetting.getStringFromStaticIni("IDS_RESTORE_DESCRIPTION"),
							getResources().getDrawable(R.drawable.import_file));
		
		m_oSpin_Sens = (Spinner) findViewById(R.id.spinAdvSetSens);
		m_oSpin_Sens.setAdapter(m_listAdp_Sens);
		m_oSpin_Sens.setOnItemSelectedListener(ItemSelectedListener);
		// loadSetting returns an index into SENSITIVITY, so it matches the spinner positions
		// directly.
		m_oSpin_Sens.setSelection(iVal[0]);
		
		m_oList_BkRes = (ListView) findViewById(R.id.listBkRes);
		m_oList_BkRes.setBackgroundColor(0xFF444444);
		m_oList_BkRes.setAdapter(m_listAdp_BkRes);
		// A click here starts the backup or restore dialog flow.
		m_oList_BkRes.setOnItemClickListener(ItemClickListener_List);
		
		// Set title of the page
		TextView	oLabel	=	(TextView)findViewById(R.id.advset_temp01);
		oLabel.setText(VocabSetting.getStringFromStaticIni("IDS_SENSITIVITY"));
		
		oLabel	=	(TextView)findViewById(R.id.advset_temp04);
		oLabel.setText(VocabSetting.getStringFromStaticIni("IDS_BACKUP_RESTORE"));
		
		// Set file selector icons
		String[]	szExt;
		
		// Icon patterns are registered statically on FilesDialog: the folder icon for "." and "/",
		// the up icon for "..", and the backup icon for names ending in ".cvc".
		szExt	=	new String[]	{ ".", "/" };
		FilesDialog.SetFilesIcon(szExt, getResources().getDrawable(R.drawable.file_folder));
		
		szExt	=	new String[]	{ "..", null };
		FilesDialog.SetFilesIcon(szExt, getResources().getDrawable(R.drawable.file_up2));
		
		szExt	=	new String[]	{ SUB_FILENAME, null };
		FilesDialog.SetFilesIcon(szExt, getResources().getDrawable(R.drawable.file_bk));
		
		PageTitle.SetTitle_AfterSetContent(this);
	}
	
	@Override
	protected void onDestroy()
	{
		m_oLastInst	=	null;
		
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Root of the file dialog, and also the prefix m_szFilePath must contain before it is used
		// as a start location.
		final String	szRoot	=	"/sdcard";
		String			szPath;
		String			szName;
		int				iPos;
		boolean			bShow;
		Dialog			oResult;
		String			szMsg;

		szPath	=	null;
		szName	=	null;
		bShow	=	false;
		oResult	=	null;
		szMsg	=	null;
		// Builds the file dialog for the mode in m_bBack; any dialog id gets the same treatment,
		// and showDialog(0) is the only caller shown.
		Log.d("[onCreateDialog] m_szFilePath =%s", m_szFilePath);
		if (m_szFilePath != null)
		{
			// Set default filename and folder based on m_szFilePath
			iPos = m_szFilePath.indexOf(szRoot);
			// A path without "/sdcard", such as the bare default name set on a backup click,
			// leaves szPath and szName null.
			if (iPos >= 0)
			{
				File file = new File(m_szFilePath);				
				// An existing directory becomes the start folder; anything else is split at its
				// last '/'.
				if(file.isDirectory() == true){
					szPath = m_szFilePath;
				}
				else{
					iPos = m_szFilePath.lastIndexOf('/');
					// For "/sdcard/bk/a.cvc", szPath becomes "/sdcard/bk" and szName "a.cvc"; when
					// the only '/' is at index 0, szPath stays null and only the name is kept.
					if (iPos > 0){
						szPath = m_szFilePath.substring(0, iPos);
					}
					szName = m_szFilePath.substring(iPos+1, m_szFilePath.length());
				}				
			}
		}
		
		Log.d("[onCreateDialog] fpath = %s, fname = %s", szPath, szName);
		
		if (m_bBack)
		{
			final String[]	szExt	=	{ SUB_FILENAME };

			// A backup with no saved name proposes a time-based one from getDefaultFilename.
			if (szName == null)
				szName	=	getDefaultFilename();
			
			Log.d("[onCreateDialog] fname =%s", szName);
			
			// m_oLastInst is the instance created most recently, so the dialog attaches to the
			// live window after a rotation.
			m_oDlg_File	=	new FilesDialog(	m_oLastInst.getWindow(),
												FileSelectListener_Bk, FileSelectListener_Bk, null,
												VocabSetting.getStringFromStaticIni("IDS_BACKUP"), VocabSetting.getStringFromStaticIni("IDS_OK"), VocabSetting.getStringFromStaticIni("IDS_CANCEL"),
												0, 0, szRoot, true, true, szName		);
			m_oDlg_File.SetSupportFiles(szExt);
			if(szPath != null)
				m_oDlg_File.setSelectedFilePath(szPath);
			// Backup needs a writable card, so both a missing card and a read-only card produce an
			// error message instead of the dialog.
			int		iStatus	=	ToolKit.GetStorageCardStatus();
			if (iStatus == ToolKit.ID_SD_ERROR || iStatus == ToolKit.ID_SD_NOT_EXIST)
				szMsg	=	VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST");
			else if (iStatus == ToolKit.ID_SD_OK_READ_ONLY)
				szMsg	=	VocabSetting.getStringFromStaticIni("IDS_SDCARD_RO");
			else
				bShow	=	true;
		}
		else
		{
			final String[]	szExt	=	{ SUB_FILENAME };
			
			m_oDlg_File	=	new FilesDialog(m_oLastInst.getWindow(), FileSelectListener_Res, FileSelectListener_Res, null,
											VocabSetting.getStringFromStaticIni("IDS_RESTORE"), VocabSetting.getStringFromStaticIni("IDS_OK"), VocabSetting.getStringFromStaticIni("IDS_CANCEL"), 0, 0, szRoot, false, true);
			m_oDlg_File.SetSupportFiles(szExt);
			if(m_szFilePath != null)
				m_oDlg_File.setSelectedFilePath(m_szFilePath);
			// Restore only reads, so a read-only card is accepted here and only a missing or
			// failing card is refused.
			int		iStatus	=	ToolKit.GetStorageCardStatus();
			if (iStatus == ToolKit.ID_SD_ERROR || iStatus == ToolKit.ID_SD_NOT_EXIST)
				szMsg	=	VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST");
			else
				bShow	=	true;
		}

		// With no file dialog, an alert carrying szMsg is returned, and the dialog state is
		// cleared so onSaveInstanceState skips it.
		if (!bShow)
		{
			m_bHasDialog	=	false;
			m_oDlg_File		=	null;
			
			oResult	=	new AlertDialog.Builder(this).
						setMessage(szMsg).
						setTitle(VocabSetting.getStringFromStaticIni("IDS_APP_TITLE")).
						setIcon(R.drawable.error).create();
		}
		else
		{
			try
			{
				m_bHasDialog	=	true;
				// show() can throw FileNotFoundException; the catch then toasts and returns null.
				oResult			=	m_oDlg_File.show();
			}
			catch(FileNotFoundException fne)
			{
				Log.d("[onCreateDialog] SD not found", fne);
				Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
				m_bHasDialog	=	false;
				oResult			=	null;
			}
		}
		
		return oResult;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Keys missing from the bundle give false and null, which matches a restore with no start
		// path.
		m_bBack			=	savedInstanceState.getBoolean(INTENT_FIELD_DLG_TYPE);
		m_szFilePath		=	savedInstanceState.getString(INTENT_FIELD_SAVE_NAME);
		
		// When the screen rotation, progress guage will be lost, need some mechanism to recover back
		// Because such rotation is automatically executed by the system
		m_bBrok	=	savedInstanceState.getBoolean(INTENT_FIELD_PROG_BROK, false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle oState)
	{
		// Saves the mode and the current selection so the rebuilt dialog starts from the same
		// place.
		if (m_bHasDialog)
		{
			oState.putBoolean(INTENT_FIELD_DLG_TYPE, m_bBack);
			m_szFilePath = m_oDlg_File.getSelectedFilePath(true);
			Log.d("[onSaveInstanceState] m_szFilePath = %s",m_szFilePath);
			oState.putString(INTENT_FIELD_SAVE_NAME, m_szFilePath);
		}
		
		// When the screen rotation, progress guage will be lost, need some mechanism to recover back
		// Because such rotation is automatically executed by the system
		if (m_oDlg_Prog != null && m_oDlg_Prog.isShowing())
		{
			oState.putBoolean(INTENT_FIELD_PROG_BROK, true);
			m_oDlg_Prog.dismiss();
		}
		
		super.onSaveInstanceState(oState);
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		// Any dialog still open is closed first so that only one progress dialog is shown.
		if (m_oDlg_Prog != null && m_oDlg_Prog.isShowing())
			m_oDlg_Prog.dismiss();
		// m_bBrok stays false once m_oAct has handled the result, so a finished job does not
		// reopen the dialog.
		if (m_bBrok)
			m_oDlg_Prog = ProgressDialog.show(m_oLastInst, null, VocabSetting.getStringFromStaticIni("IDS_WAIT"), true, false);
		m_bBrok	=	false;
	}

// -----------------------------------------------------------------------
//  Settings
// -----------------------------------------------------------------------
	/** Load sensitivity setting index from the dynamic ini
	 * 
	 * @return Settings
	 */
	private int[] loadSetting()
	{
		// Falls back to index 1 when the stored level matches no entry.
		int[]	returnObj	=	{ SENSITIVITY_IDX_DEF };
													
		// The ini default is SENSITIVITY[1], which is 10, so a missing key also maps to index 1.
		int[]	iVal		=	{VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "CmdRejectionLevel", SENSITIVITY[SENSITIVITY_IDX_DEF])};
		// Scans from the end; a stored 15 gives index 2, while a stored 7 matches nothing and
		// keeps index 1.
		for (int i = SENSITIVITY.length-1; i >= 0; i--)
		{
			if (SENSITIVITY[i] == iVal[0])
			{
				returnObj[0] = i;
				break;
			}
		}
		
		return returnObj; 
	}

// -----------------------------------------------------------------------
//  Backup and restore 
// -----------------------------------------------------------------------
	/** write all data into one cvc file in path
	 * 
	 * @param path
	 * @return true if the file was written
	 */
	private boolean writeCVCFile(String path)
	{
		// Stays false unless every write in the writing block succeeds and the stream closes
		// cleanly.
		boolean								returnVal			=	false;
		DataOutputStream					oDs					=	null;
		
		// File data
		String								szLang_Main			=	VocabSetting.getLangCode(false);	// Main language code
		// Trained digit index string; an empty value is treated as absent and writes no
		// characters.
		String								szTrained_Dig		=	VocabSetting.getStringFromDynamicIni(MODEL_SECTION, "CurrTrainIndex");					// Trained digit scripts' index
		String	szModFile_Dig		=	DigitTrainPage.getModelFilename(this);										// Model file path
		// getFileSize returns -1 for a missing model, which makes m_bMod_Dig false below.
		int										iSize_Dig			=	(int) getFileSize(szModFile_Dig);											// Model size
		ArrayList<DBObjectInfo>				oList_VoiceTag		=	VoiceTagPage.getTrainedTagDataList(this);
		
		// Structure data
		FileInfo							oFileInfo			=	new FileInfo();
		ModelInfo							oMod_Dig			=	null;
		DigFeatureInfo[]					oFeat_Dig			=	null;

		// Temporary data
		String								szFile;
		byte[]								byData;
	
		// One DigFeatureInfo record is written for each index returned here.
		Integer[]							iFeature_Dig		=	DigitTrainPage.loadTrainedIndex();			// Digit feature indices
		
		// Initial scripts info.
		if (szTrained_Dig == null || szTrained_Dig.compareTo("") == 0 || szTrained_Dig.compareTo("") == 0)
			szTrained_Dig	=	null;
	
		// Version 1.0; readCVCFile reads the version bytes but does not check them.
		oFileInfo.m_byVer_Major	=	1;
		oFileInfo.m_byVer_Minor	=	0;
		
		// The language code string is parsed as hex, so "1A" is stored as 26; an unparsable code
		// is stored as 0, and readCVCFile compares against a value parsed the same way.
		try									{ oFileInfo.m_iLangCode	=	Integer.valueOf(szLang_Main, 16);				}
		catch(NumberFormatException nfe)	{ oFileInfo.m_iLangCode	=	0;												}
		
		oFileInfo.m_iLangId			=	0;
		// A model record is written only when there is a trained index string and a non-empty
		// model file.
		oFileInfo.m_bMod_Dig		=	szTrained_Dig != null && szTrained_Dig.length() > 0 && iSize_Dig > 0;
		oFileInfo.m_iVoiceTag		=	oList_VoiceTag.size();
		
		oFileInfo.m_iFeature_Dig	=	iFeature_Dig.length;
		// Count of chars, each written as two bytes by writeChars.
		oFileInfo.m_iTrainedDigLen	=	szTrained_Dig != null ? szTrained_Dig.length() : 0;
		
		// Models size
		if (oFileInfo.m_bMod_Dig)
		{
			oMod_Dig		=	new	ModelInfo();
			// Records whether the adapted model is in use, so restore can set UseAdaptedModel back
			// to the same value.
			oMod_Dig.m_bUse	=	VocabSetting.getIntFromDynamicIni(MODEL_SECTION, "UseAdaptedModel") == 1;
			oMod_Dig.m_iSize=	iSize_Dig;
		}
		
		// Acoustic digit features
		if (oFileInfo.m_iFeature_Dig > 0)
		{
			// Sizes are taken from the feature files now; a missing file gives -1 here and is
			// reset to 0 when its data cannot be loaded.
			oFeat_Dig	=	new	DigFeatureInfo[oFileInfo.m_iFeature_Dig];

			for (int i = oFileInfo.m_iFeature_Dig-1; i >= 0; i--)
			{
				oFeat_Dig[i]			=	new DigFeatureInfo();
				oFeat_Dig[i].m_iIdx		=	iFeature_Dig[i];
				oFeat_Dig[i].m_iSize	=	(int) getFileSize(DigitTrainPage.getFeatureFilename(this, oFeat_Dig[i].m_iIdx));
			}
		}
		else
			oFeat_Dig	=	new	DigFeatureInfo[0];
		
		// Every failure breaks out of this block with returnVal still false, and the stream is
		// closed below in all cases. The write order here is the file layout that readCVCFile
		// reads back.
		writing :
		{
			// Open
			try								{ oDs	=	new DataOutputStream(new FileOutputStream(path));							}
			catch(FileNotFoundException fne){ Log.e("[writeCVCFile] FileOutputStream fail: %s, \"%s\"", fne, path); break writing;	}
			// Write magic MD5 file header
			try								{ oDs.write(FILEHEADER_MD5);												}
			catch(IOException ioe)			{ Log.e("[writeCVCFile] write fail: MD5 information", ioe); break writing;	}
			// Write file structure information
			try								{ oFileInfo.writeIntoStream(oDs);											}
			catch(IOException e)			{ Log.e("[writeCVCFile] writeObject fail: File structure information", e); break writing;	}
			// Write trained digit scripts' index
			if (szTrained_Dig != null)
			{
				// writeChars writes each char as two bytes, high byte first, which readChar reads
				// back.
				try							{ oDs.writeChars(szTrained_Dig);											}
				catch(IOException e)		{ Log.e("[writeCVCFile] writeChars fail: Trained digit cripts' index", e); break writing;	}
			}
			// Write for adapted digit features
			for (int i = 0; i < oFeat_Dig.length; i++)
			{
				szFile	=	DigitTrainPage.getFeatureFilename(this, oFeat_Dig[i].m_iIdx);
				// Loads exactly m_iSize bytes; null comes back for a size of 0 or less or for a
				// file that cannot be read.
				byData	=	loadDataFromFile(szFile, oFeat_Dig[i].m_iSize);
				if (byData == null)
				{
					// A feature that cannot be loaded is written as a record of size 0 with no
					// data after it.
					oFeat_Dig[i].m_iSize	=	0;
					Log.w("[writeCVCFile] Warning: Set dummy for digit feature: \"%s\"", szFile);
				}
					
				try
				{
					oFeat_Dig[i].writeIntoStream(oDs);
					if (byData != null) oDs.write(byData);
				}
				catch(IOException e)
				{
					Log.e("[writeCVCFile] write fail: Digit feature from \"%s\"", e, szFile);
					break writing;
				}
			}
			// Write digit model file
			if (oMod_Dig != null)
			{
				szFile	=	DigitTrainPage.getModelFilename(this);
				byData	=	loadDataFromFile(szFile, oMod_Dig.m_iSize);
				// A model that cannot be loaded is replaced by zero bytes of the recorded size, so
				// the stream still holds exactly m_iSize bytes after the record.
				if (byData == null)
				{
					byData	=	new byte[oMod_Dig.m_iSize];
					Arrays.fill(byData, (byte)0);
					Log.w("[writeCVCFile] Warning: Set dummy for digit model file");
				}
				try
				{
					oMod_Dig.writeIntoStream(oDs);
					oDs.write(byData);
				}
				catch(IOException e)	{ Log.e("[writeCVCFile] write fail: Digit model", e); break writing;	}
			}
			// Write for voice tags
			for (int i = oList_VoiceTag.size()-1; i >= 0; i--)
			{
				DBObjectInfo	oData		=	oList_VoiceTag.get(i);
				String						szName		=	oData != null ? oData.command : null;
				int[]						iModel		=	oData != null ? oData.modelData : null;
				byte[]						byWav		=	oData != null ? oData.voiceData : null;
				VoiceTagInfo				oInfo		=	new VoiceTagInfo();
				
				oInfo.m_iType		=	oData.objectType;
				oInfo.m_iId			=	oData.objectID;
				// The name length counts chars, the model length counts ints of four bytes and the
				// wave length counts bytes.
				oInfo.m_iNameLen	=	szName != null ? szName.length() : 0;
				oInfo.m_iModel		=	iModel != null ? iModel.length : 0;
				oInfo.m_iWav		=	byWav != null ? byWav.length : 0;
	
				try
				{
					// Per tag the order is record, name, wave, then model ints, matching the read
					// order in readCVCFile.
					oInfo.writeIntoStream(oDs);
					
					if (szName != null)
					{
						oDs.writeChars(szName);
					}
					
					if (byWav != null)
					{
						oDs.write(byWav);
					}
					
					if (iModel != null)
					{
						// Ints are written from the last index down; the reader also fills from
						// the last index down, so the array keeps its order.
						for (int j = iModel.length-1; j >= 0; j--)
							oDs.writeInt(iModel[j]);
					}
				}
				catch(IOException e)
				{
					Log.e("[writeCVCFile] write fail: Voice tag {%d, %s}", e, oInfo.m_iId, szName);
					break writing;
				}
			}
				
			// Reached only when no write broke out of the block.
			returnVal	=	true;
		}
		
		// Close
		if (oDs != null)
		{
			// A failed close also reports failure, since buffered data may not have reached the
			// file.
			try							{ oDs.close();	}
			catch(IOException ioe)		{ Log.e("[writeCVCFile] Error: Close \"%s\" fail", ioe, path);	returnVal = false;	}
		}
		
		return returnVal;
	}

	/** read all data into program settings from cvc file path
	 * 
	 * @param path
	 * @return true if the data was restored
	 */
	private boolean readCVCFile(String path)
	{
		boolean						returnVal			=	false;
		DataInputStream				oDs					=	null;
		int							iLang;
		// Temporary data
		int							i;
		byte[]						byData;
		String						szTrained_Dig;
		String						szFile				=	null;
		String						langCode;
		
		// The current language code, parsed below as hex the same way writeCVCFile parses it.
		langCode=VocabSetting.getLangCode(false);

		
		iLang=0;
		try							{ iLang	=	Integer.valueOf(langCode, 16);			}
		catch(NumberFormatException nfe)	{ ; }
		
		// Buffer sized to the fixed header so it can be compared byte for byte.
		byData	=	new	byte[FILEHEADER_MD5.length];
		
		FileInfo			oFileInfo		=	new FileInfo();
		DigFeatureInfo[]	oFeat_Dig	=	null;
		ModelInfo			oMod_Dig	=	null;
		
		reading :
		{
			// Open
			try								{ oDs	=	new DataInputStream(new FileInputStream(path));			}
			catch(FileNotFoundException fe)	{ Log.e("[readCVCFile] FileInputStream fail: \"%s\"", fe, path);	break reading;	}
			
			// File length is the upper bound for every size and count read from the file.
			final long	lFileLen	=	new File(path).length();
			
			// Read and check MD5 file header
			try								{ oDs.read(byData);	}
			catch(IOException ioe)			{ Log.e("[readCVCFile] Error: Read MD5 file header fail, \"%s\"", ioe, path);	break reading;	}
			// A file whose leading bytes differ from FILEHEADER_MD5 is rejected before anything is
			// restored.
			if (!Arrays.equals(byData, FILEHEADER_MD5))
			{
				Log.w("[readCVCFile] Error: The MD5 data is incorrected");
				break reading;
			}
			
			// Read file information
			try								{ oFileInfo.readFromStream(oDs);	}
			catch(IOException ioe)			{ Log.e("[readCVCFile] Error: Read file information fail, \"%s\"", ioe, path);	break reading;	}
			
			// Check language
			if (oFileInfo.m_iLangCode != iLang)
			{
				// Backups made for another language are refused, and nothing has been changed yet
				// at this point.
				Log.e("[readCVCFile] Error: Language not match %s, %s", Integer.toHexString(oFileInfo.m_iLangCode), Integer.toHexString(iLang));
				break reading;
			}
			
			// Check counts against the file length
			if (!isSizeInFile(oFileInfo.m_iTrainedDigLen, lFileLen) || !isSizeInFile(oFileInfo.m_iFeature_Dig, lFileLen) || !isSizeInFile(oFileInfo.m_iVoiceTag, lFileLen))
			{
				// Counts are checked before arrays are allocated from them; in a 1000-byte file a
				// count of 5000 or a negative count stops the restore.
				Log.w("[readCVCFile] Error: Invalid file information, \"%s\"", path);
				break reading;
			}
			
			// Read trained digit scripts' index
			if (oFileInfo.m_iTrainedDigLen > 0)
			{
				// Each char takes two bytes in the file, so the array length equals
				// m_iTrainedDigLen.
				char[]	chIdx	=	new char[oFileInfo.m_iTrainedDigLen];
				
				for (i = 0; i < oFileInfo.m_iTrainedDigLen; i++)
				{
					try { chIdx[i]	=	oDs.readChar();		}
					catch(IOException e){ Log.e("[readCVCFile] Read trained digit script index fail ", e);	break; }
				}
				
				szTrained_Dig	=	String.copyValueOf(chIdx);
				// The restored index replaces CurrTrainIndex.
				VocabSetting.setStringToDynamicIni(MODEL_SECTION, "CurrTrainIndex", szTrained_Dig);
			}
			else
			{
				// With no index in the file, CurrTrainIndex is cleared to an empty string.
				szTrained_Dig	=	"";
				VocabSetting.setStringToDynamicIni(MODEL_SECTION, "CurrTrainIndex", szTrained_Dig);
				Log.d("cvcs.String", "szTrained_Dig: null");
			}
			
			// Read for adapted digit features
			if (oFileInfo.m_iFeature_Dig > 0)
			{
				boolean	bFail		=	false;
				
				szFile		=	null;
				byData		=	null;
				// Each feature record is followed by m_iSize data bytes, which are written to a
				// feature file named by the record index.
				oFeat_Dig	=	new DigFeatureInfo[oFileInfo.m_iFeature_Dig];
				
				for (i = 0; i < oFileInfo.m_iFeature_Dig; i++)
				{
					oFeat_Dig[i]	=	new DigFeatureInfo();	

					try
					{
						oFeat_Dig[i].readFromStream(oDs);
					}
					catch(IOException e){ Log.e("[readCVCFile] Error: Read digit feature information fail, \"%s\", %d", e, path, i);	bFail	=	true; break; }
					
					// A size beyond the file length stops the loop and then the whole restore.
					if (!isSizeInFile(oFeat_Dig[i].m_iSize, lFileLen))
					{
						Log.w("[readCVCFile] Error: Invalid digit feature size, \"%s\", %d", path, i);
						bFail	=	true;
						break;
					}
					
					szFile	=	DigitTrainPage.getFeatureFilename(null, oFeat_Dig[i].m_iIdx);
					byData	=	new byte[oFeat_Dig[i].m_iSize];
					
					try { oDs.read(byData);	}
					catch(IOException e){ Log.e("[readCVCFile] Error: Read digit feature fail, for \"%s\"", e, szFile);	bFail	=	true; break; }
					
					// A feature file that cannot be written is only logged, and the restore goes
					// on.
					if (!writeDataIntoFile(this, szFile, byData))
						Log.w("[readCVCFile] Error: Write digit feature file fail, \"%s\"", szFile);
				}
				
				if (bFail) break reading;
			}
			
			// Read digit model
			if (oFileInfo.m_bMod_Dig)
			{
				oMod_Dig	=	new ModelInfo();	
				
				try
				{
					oMod_Dig.readFromStream(oDs);
				}
				catch(IOException e){ Log.e("[readCVCFile] Error: Read digit model information fail, \"%s\"", e, path);	break reading;	}
				
				// Same bound check as for features, before the model buffer is allocated.
				if (!isSizeInFile(oMod_Dig.m_iSize, lFileLen))
				{
					Log.w("[readCVCFile] Error: Invalid digit model size, \"%s\"", path);
					break reading;
				}
				
				szFile	=	DigitTrainPage.getModelFilename(this);
				byData	=	new byte[oMod_Dig.m_iSize];
				
				try { oDs.read(byData);	}
				catch(IOException e){ Log.e("[readCVCFile] Error: Read digit model fail", e);	break reading; }
				
				// With a context, writeDataIntoFile creates the file under the application's files
				// directory, in private mode.
				if (!writeDataIntoFile(this, DigitTrainPage.getModelFilename(null), byData))
				{
					Log.w("[readCVCFile] Error: Write digit model file fail, \"%s\"", szFile);
					break reading;
				}
				
				// When the file has no model, the else branch sets the flag to 0, so an older
				// adapted model is not left marked in use. AdaptModelFile names the restored model,
				// so dialing loads it.
				VocabSetting.setIntToDynamicIni(MODEL_SECTION, "UseAdaptedModel", oMod_Dig.m_bUse ? 1 : 0);
				// Written only after the model file has been stored, so the ini never names a
				// model whose write failed.
				VocabSetting.setStringToDynamicIni(MODEL_SECTION, "AdaptModelFile", szFile);
			}
			else
				VocabSetting.setIntToDynamicIni(MODEL_SECTION, "UseAdaptedModel", 0);
						
			// Read voice tags
			if (oFileInfo.m_iVoiceTag > 0)
			{
				// Collects only complete tags; setTrainedTags is called only when every record was
				// read.
				ArrayList<DBObjectInfo>	listData	=	new ArrayList<DBObjectInfo>();
				boolean							bFail		=	false;
				DBObjectInfo			oData;
				VoiceTagInfo					oInfo;
				
				i	=	oFileInfo.m_iVoiceTag;
				// Runs m_iVoiceTag times; i serves only as a counter and in log output.
				for (i--; i >= 0; i--)
				{
					oData	=	new DBObjectInfo();	
					oInfo	=	new VoiceTagInfo();
					
					try
					{
						oInfo.readFromStream(oDs);
					}
					catch(IOException e){ Log.e("[readCVCFile] Error: Read voice tag information fail, \"%s\", %d", e, path, i);	bFail	=	true; break; }
					
					// Name, wave and model counts are each bounded by the file length before any
					// buffer is made.
					if (!isSizeInFile(oInfo.m_iNameLen, lFileLen) || !isSizeInFile(oInfo.m_iWav, lFileLen) || !isSizeInFile(oInfo.m_iModel, lFileLen))
					{
						Log.w("[readCVCFile] Error: Invalid voice tag information, \"%s\", %d", path, i);
						bFail	=	true;
						break;
					}
					
					oData.objectType	=	oInfo.m_iType;
					oData.objectID		=	oInfo.m_iId;
					
					if (oInfo.m_iNameLen > 0)
					{
						char[]	chName	=	new char[oInfo.m_iNameLen];
						for (int	j = 0; j < oInfo.m_iNameLen; j++)
						{
							try { chName[j]	=	oDs.readChar();	}
							catch(IOException e){ Log.e("[readCVCFile] Error: Read name of voice tag {%d}", e, oInfo.m_iId);	bFail	=	true; break; }
						}
						// The inner loop's break only leaves the char loop, so this stops the tag
						// loop as well.
						if (bFail) break;
						
						oData.command		=	String.copyValueOf(chName);
					}
					else
						oData.command		=	"";
					
					if (oInfo.m_iWav > 0)
					{
						oData.voiceData	=	new byte[oInfo.m_iWav];
						try { oDs.read(oData.voiceData);	}
						catch(IOException e){ Log.e("[readCVCFile] Error: Read wave of voice tag fail {%d, \"%s\"}", e, oInfo.m_iId, oData.command);	bFail	=	true; break; }
						if (bFail) { oData.voiceData = null;	break; }
					}
					
					if (oInfo.m_iModel > 0)
					{
						oData.modelData	=	new int[oInfo.m_iModel];
						for (int	j = oInfo.m_iModel-1; j >= 0; j--)
						{
							try { oData.modelData[j]	=	oDs.readInt();	}
							catch(IOException e){ Log.e("[readCVCFile] Error: Read state of voice tag fail {%d, \"%s\"}", e, oInfo.m_iId, oData.command);	bFail	=	true; break; }
						}
						if (bFail) { oData.modelData = null;	break; }
					}
					
					// Tags missing either the wave or the model data are read past but not
					// restored.
					if (oInfo.m_iWav > 0 && oInfo.m_iModel > 0)
						listData.add(oData);
				}
				
				// A read failure on any tag leaves the stored tags untouched and the restore
				// reported as failed.
				if (!bFail)
				{
					if (!VoiceTagPage.setTrainedTags(this, listData))
						Log.e("[readCVCFile] setTrainedTags fail");
					else
						returnVal = true;
				}
			}
			else
			{
				// A file with no voice tags counts as restored, and the stored tags are left as
				// they are.
				returnVal  = true;
			}
		}
			
		if (oDs != null)
		{
			// A close failure turns the result into failure even when all data was read.
			try							{ oDs.close();	}
			catch(IOException ioe)		{ Log.e("[readCVCFile] Error: Close \"%s\" fail", ioe, path);		returnVal = false;	}
		}

		return returnVal;
	}

	// Check that a size or count read from a file lies within the file length
	private static boolean isSizeInFile(int iSize, long lFileLen)
	{
		// A negative value or one larger than the file length is rejected; for example, 1500 fails
		// against a 1000-byte file.
		return iSize >= 0 && iSize <= lFileLen;
	}

	// Get file size
	private static long getFileSize(String szFile)
	{
		// Returns -1 for a null path, a missing path or a directory; callers treat sizes of 0 or
		// less as no data.
		long	returnVal	=	-1;
		
		if (szFile != null)
		{
			File	oFile	=	new File(szFile);
			if (oFile.exists() && oFile.isFile())
				returnVal	=	oFile.length();
			else
				Log.w("[getFileSize] Error: \"%s\" %s", szFile, oFile.exists() ? "not a file" : "not existed");
		}
		else
			Log.w("[getFileSize] Error: File path is null");
		
		return returnVal;
	}

	/** Load data from file
	 * 
	 * @return Byte array of loaded data if success, otherwise return null
	 */
	private static byte[] loadDataFromFile(String szFile, int iSize)
	{
		// Returns null for a size of 0 or less, or when the file cannot be opened or read.
		byte[]				returnObj	=	null;
		DataInputStream		oDs			=	null;
		
		if (iSize > 0)
		{
			returnObj	=	new byte[iSize];
			// The buffer starts zeroed, so bytes past a short read stay 0 rather than being
			// reported as an error.
			Arrays.fill(returnObj, (byte) 0);
			
			reading :
			{
				// Open
				try								{ oDs	=	new DataInputStream(new FileInputStream(szFile));							}
				catch(IOException fne)			{ Log.e("[loadDataFromFile] Error: Read from \"%s\"", fne, szFile); returnObj = null;	break reading;	}
				
				try
				{
					int		iLen;
					
					// A single read call; -1 means the file was empty at the start.
					iLen	=	oDs.read(returnObj);
					if (iLen < 0)
					{
						Log.w("[loadDataFromFile] Error: Read from \"%s\" fail", szFile);
						returnObj = null;
						break reading;
					}
				}
				catch(IOException ioe){ Log.e("[loadDataFromFile] Error: Read from \"%s\"", ioe, szFile);	returnObj	=	null; break reading;	}
	
				break reading;
			}
			
			if (oDs != null)
			{
				try							{ oDs.close();	}
				catch(IOException ioe)		{ Log.e("[loadDataFromFile] Error: Close \"%s\" fail", ioe, szFile);	}
			}
		}
		
		return returnObj;
	}
	
	/** write byte array into file of path
	 * 
	 * @return true if succeed otherwise false
	 */
	private static boolean writeDataIntoFile(Context oContext, String szFile, byte[] byData)
	{
		// Returns false for null data or for any open or write failure.
		boolean						returnVal			=	false;
		DataOutputStream			oDs					=	null;
		
		if (byData != null)
		{
			writing :
			{
				String	szBuf	=	null;
				
				// Open; with a context the file is created in the application's files directory
				try
				{
					// With a context, szFile is taken as a bare name in the application's files
					// directory; szFile is reset to the full path only for the log messages.
					if (oContext != null)
					{
						szBuf	=	szFile;
						szFile	=	oContext.getFilesDir().getAbsolutePath() + File.separator + szBuf;
						oDs	=	new DataOutputStream(oContext.openFileOutput(szBuf, Context.MODE_PRIVATE));
					}
					else
						oDs	=	new DataOutputStream(new FileOutputStream(szFile));
				}
				catch(FileNotFoundException fne){ Log.e("[writeDataIntoFile] Error: Open fail, \"%s\", %d bytes", fne, (oContext != null ? oContext.getFileStreamPath(szBuf).getAbsolutePath() : szFile), byData.length); break writing;	}
				
				try
				{
					oDs.write(byData);
					returnVal	=	true;
				}
				catch(IOException ioe){ Log.e("[writeDataIntoFile] Error: Write fail, \"%s\", %d bytes", ioe, szFile, byData.length);	returnVal	=	false; break writing;	}
	
				break writing;
			}
			
			// Close
			if (oDs != null)
			{
				try							{ oDs.close();	}
				catch(IOException ioe)		{ Log.e("[writeDataIntoFile] Error: Close \"%s\" fail", ioe, szFile);	}
			}
		}
		
		return returnVal;
	}
	
	/** Create a filename based on system time
	 * 
	 * @return Filename
	 */
	private String getDefaultFilename()
	{
		// Builds a name from the current time, shaped as yyMMdd_HHmmss followed by ".cvc".
		Calendar	oTime	=	Calendar.getInstance();
		int[]		iVal	=	new int[3];
		StringBuffer		szBuf	=	new StringBuffer();
		
		iVal[2]	=	oTime.get(Calendar.YEAR);
		iVal[1]	=	oTime.get(Calendar.MONTH)+1;
		iVal[0]	=	oTime.get(Calendar.DATE);
		// Years from 2001 to 2099 reduce to two digits; a year from 1901 to 2000 has 1900
		// subtracted instead.
		if (iVal[2] > 2000)
			iVal[2] -= 2000;
		else if (iVal[2] > 1900)
			iVal[2] -= 1900;
		// The loop runs from index 2 down, so the year, month and day come out in that order, each
		// padded to two digits; month 3 and day 5 end the first part with "0305".
		for (int i = iVal.length-1; i >= 0; i--)
		{
			if (iVal[i] < 10)
				szBuf.append("0");
			szBuf.append(iVal[i]);
		}
		
		szBuf.append("_");
		
		// Same padding for the time, so 9 hours and 7 minutes give "0907" before the seconds.
		iVal[2]	=	oTime.get(Calendar.HOUR_OF_DAY);
		iVal[1]	=	oTime.get(Calendar.MINUTE);
		iVal[0]	=	oTime.get(Calendar.SECOND);
		
		for (int i = iVal.length-1; i >= 0; i--)
		{
			if (iVal[i] < 10)
				szBuf.append("0");
			szBuf.append(iVal[i]);
		}
		
		szBuf.append(SUB_FILENAME);
		
		return szBuf.toString();
	}

// -----------------------------------------------------------------------
//  Definitions
// -----------------------------------------------------------------------

	/** Backup process
	 * 
	 */
	private Runnable	BackupRunnable	=	new Runnable()
											{
												@Override
												public void run()
												{
													// A selection without the ".cvc" ending is treated
													// as a folder and gets a default name, so
													// "/sdcard/bk" becomes "/sdcard/bk/" plus the name
													// from getDefaultFilename.
													if (!m_szFile.endsWith(SUB_FILENAME))
													{
														StringBuffer	szBuf	=	new StringBuffer(m_szFile);
														
														if (!m_szFile.endsWith("/"))
															szBuf.append("/");
														szBuf.append(getDefaultFilename());
														m_szFile	=	szBuf.toString();
													}
														
													// Runs on a worker thread; the result reaches
													// m_oAct, which runs on the thread that created it,
													// as 0 for success or 1 for failure.
													if (writeCVCFile(m_szFile))
														m_oAct.sendMessage(m_oAct.obtainMessage(0));
													else
														m_oAct.sendMessage(m_oAct.obtainMessage(1));
												}
											};
	/** Restore process
	 * 
	 */
	private Runnable	RestoreRunnable	=	new Runnable()
											{
												@Override
												public void run()
												{
													// A null or non-".cvc" selection is answered with
													// code 2 and never opened.
													if (m_szFile == null || !m_szFile.endsWith(SUB_FILENAME))
														m_oAct.sendMessage(m_oAct.obtainMessage(2));
													else if (readCVCFile(m_szFile))
														m_oAct.sendMessage(m_oAct.obtainMessage(0));
													else
														m_oAct.sendMessage(m_oAct.obtainMessage(1));
												}
											};
	
	private Handler		m_oAct			=	new Handler()
											{
												@Override
												public void handleMessage(Message oMsg)
												{
													// Messages carry 0 for success, 1 for failure and 2
													// for a restore file without the ".cvc" ending.
													// Clearing m_bBrok keeps a resume after completion
													// from showing the progress dialog again. The page
													// may be gone by now, so the toasts are made with
													// the application.
													super.handleMessage(oMsg);
													
													// The static progress dialog may belong to a
													// recreated instance; it is dismissed whichever
													// instance opened it.
													if (m_oDlg_Prog != null && m_oDlg_Prog.isShowing())
														m_oDlg_Prog.dismiss();
													m_bBrok	=	false;
													
													if (oMsg.what == 1)
														Toast.makeText(getApplicationContext(), VocabSetting.getStringFromStaticIni("IDS_ADVSET_FAIL"), Toast.LENGTH_LONG).show();
													else if (oMsg.what == 2)
														Toast.makeText(getApplicationContext(), VocabSetting.getStringFromStaticIni("IDS_ADVSET_EXT"), Toast.LENGTH_LONG).show();
													else
													{
														// m_bBack is read when the job finishes, so the
														// toast follows the mode of the job.
														if (m_bBack)
															Toast.makeText(getApplicationContext(), VocabSetting.getStringFromStaticIni("IDS_ADVSET_BK_INTO") + " " + m_szFile, Toast.LENGTH_LONG).show();
														else
															Toast.makeText(getApplicationContext(), VocabSetting.getStringFromStaticIni("IDS_ADVSET_RS"), Toast.LENGTH_LONG).show();
													}
												};
											};

	/** Feature file information, not used by the current file layout
	 * 
	 */
	protected class FeatureInfo
	{
		public	boolean				m_bSub				=	false;
		public	int					m_iIdx				=	-1;
		public	int					m_iSize				=	0;
		
		/**
		 * Writes a boolean and two little-endian ints, nine bytes in all.
		 */
		public void writeIntoStream(DataOutput oOut) throws IOException
		{
			oOut.writeBoolean(this.m_bSub);
			oOut.writeInt(Integer.reverseBytes(this.m_iIdx));
			oOut.writeInt(Integer.reverseBytes(this.m_iSize));
		}
		
		public void readFromStream(DataInput oIn) throws IOException
		{
			this.m_bSub		=	oIn.readBoolean();
			this.m_iIdx		=	Integer.reverseBytes(oIn.readInt());
			this.m_iSize	=	Integer.reverseBytes(oIn.readInt());
		}
	}

	/** File header and content structure definition
	 * 
	 *
	 */
	protected class FileInfo
	{
		public	byte				m_byVer_Major		=	0;
		public	byte				m_byVer_Minor		=	0;
		/**
		 * Hex-parsed language code; readCVCFile refuses a file whose code differs from the current
		 * one.
		 */
		public	int					m_iLangCode			=	0;
		public	int					m_iLangId			=	0;
		/**
		 * This flag and the next two are written with their false defaults and are read but not
		 * used on restore.
		 */
		public	boolean				m_bAccSwitch		=	false;
		public	boolean				m_bMod_AccMain		=	false;
		public	boolean				m_bMod_AccSub		=	false;
		public	boolean				m_bMod_Dig			=	false;
		public	int					m_iVoiceTag			=	0;
		/**
		 * Written as 0 and not used on restore; digit features are counted by m_iFeature_Dig.
		 */
		public	int					m_iFeature			=	0;
		public	int					m_iFeature_Dig		=	0;
		/**
		 * Length in chars of the trained index string that follows this block.
		 */
		public	int					m_iTrainedDigLen	=	0;
		
		/**
		 * Writes the 30-byte block that follows the 64-byte header: two version bytes, two ints,
		 * four booleans, then four ints. Each int goes through reverseBytes before DataOutput
		 * writes it high byte first, so it is stored little-endian: 1 becomes 01 00 00 00.
		 * readFromStream must read the same fields in the same order.
		 */
		public void writeIntoStream(DataOutput oOut) throws IOException
		{
			oOut.writeByte(this.m_byVer_Major);
			oOut.writeByte(this.m_byVer_Minor);
			oOut.writeInt(Integer.reverseBytes(this.m_iLangCode));
			oOut.writeInt(Integer.reverseBytes(this.m_iLangId));
			oOut.writeBoolean(this.m_bAccSwitch);
			oOut.writeBoolean(this.m_bMod_AccMain);
			oOut.writeBoolean(this.m_bMod_AccSub);
			oOut.writeBoolean(this.m_bMod_Dig);
			oOut.writeInt(Integer.reverseBytes(this.m_iVoiceTag));
			oOut.writeInt(Integer.reverseBytes(this.m_iFeature));
			oOut.writeInt(Integer.reverseBytes(this.m_iFeature_Dig));
			oOut.writeInt(Integer.reverseBytes(this.m_iTrainedDigLen));
		}
		
		public void readFromStream(DataInput oIn) throws IOException
		{
			this.m_byVer_Major		=	oIn.readByte();
			this.m_byVer_Minor		=	oIn.readByte();
			this.m_iLangCode		=	Integer.reverseBytes(oIn.readInt());
			this.m_iLangId			=	Integer.reverseBytes(oIn.readInt());
			this.m_bAccSwitch		=	oIn.readBoolean();
			this.m_bMod_AccMain		=	oIn.readBoolean();
			this.m_bMod_AccSub		=	oIn.readBoolean();
			this.m_bMod_Dig			=	oIn.readBoolean();
			this.m_iVoiceTag		=	Integer.reverseBytes(oIn.readInt());
			this.m_iFeature			=	Integer.reverseBytes(oIn.readInt());
			this.m_iFeature_Dig		=	Integer.reverseBytes(oIn.readInt());
			this.m_iTrainedDigLen	=	Integer.reverseBytes(oIn.readInt());
		}
	}

	/** Model file information definition
	 * 
	 *
	 */
	protected class ModelInfo
	{
		/**
		 * Five bytes on disk: the in-use flag, then the little-endian model size in bytes.
		 */
		public	boolean				m_bUse				=	false;
		public	int					m_iSize				=	0;
		
		public void writeIntoStream(DataOutput oOut) throws IOException
		{
			oOut.writeBoolean(this.m_bUse);
			oOut.writeInt(Integer.reverseBytes(this.m_iSize));
		}
		
		public void readFromStream(DataInput oIn) throws IOException
		{
			this.m_bUse		=	oIn.readBoolean();
			this.m_iSize	=	Integer.reverseBytes(oIn.readInt());
		}
	}

	/** Voice tag information
	 * 
	 *
	 */
	protected class VoiceTagInfo
	{
		/**
		 * Type of the database object; stored without byte reversal, as noted in writeIntoStream.
		 */
		public	int						m_iType			=	DatabaseMgr.DB_OBJ_NONE;
		public	int					m_iId				=	-1;
		/**
		 * Name length in chars, each stored as two bytes.
		 */
		public	int					m_iNameLen			=	0;
		/**
		 * Count of model ints, four bytes each in the data.
		 */
		public	int					m_iModel			=	0;
		/**
		 * Wave length in bytes.
		 */
		public	int					m_iWav				=	0;
		
		public void writeIntoStream(DataOutput oOut) throws IOException
		{
			// Unlike every other int in the file, the type is written without reverseBytes, so it
			// is stored high byte first. readFromStream reads it the same way, so the two must
			// change together.
			oOut.writeInt(this.m_iType);
			oOut.writeInt(Integer.reverseBytes(this.m_iId));
			oOut.writeInt(Integer.reverseBytes(this.m_iNameLen));
			oOut.writeInt(Integer.reverseBytes(this.m_iModel));
			oOut.writeInt(Integer.reverseBytes(this.m_iWav));
		}
		
		public void readFromStream(DataInput oIn) throws IOException
		{
			this.m_iType		=	oIn.readInt();
			this.m_iId			=	Integer.reverseBytes(oIn.readInt());
			this.m_iNameLen		=	Integer.reverseBytes(oIn.readInt());
			this.m_iModel		=	Integer.reverseBytes(oIn.readInt());
			this.m_iWav			=	Integer.reverseBytes(oIn.readInt());
		}
	}

	/** Digit feature information
	 * 
	 *
	 */
	protected class DigFeatureInfo
	{
		/**
		 * Eight bytes on disk: the feature index and then the data size, both little-endian; the
		 * data follows directly.
		 */
		public	int					m_iIdx				=	-1;
		public	int					m_iSize				=	0;
		
		public void writeIntoStream(DataOutput oOut) throws IOException
		{
			oOut.writeInt(Integer.reverseBytes(this.m_iIdx));
			oOut.writeInt(Integer.reverseBytes(this.m_iSize));
		}
		
		public void readFromStream(DataInput oIn) throws IOException
		{
			this.m_iIdx		=	Integer.reverseBytes(oIn.readInt());
			this.m_iSize	=	Integer.reverseBytes(oIn.readInt());
		}
	}

// -----------------------------------------------------------------------
//  Event handlers
// -----------------------------------------------------------------------
	private AdapterView.OnItemSelectedListener	ItemSelectedListener		=	new AdapterView.OnItemSelectedListener()
																				{
																					@Override
																					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
																					{
																						int			iVal;
																						String		szSec, szKey;
																						
																						iVal	=	-1;
																						szSec	=	null;
																						szKey	=	null;
																						// Ignores callbacks that fire without a valid
																						// selection.
																						if(parent.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
																					        return;
																						if (parent == m_oSpin_Sens)
																						{
																							// Position maps straight into SENSITIVITY, so
																							// picking position 2 stores 15 under
																							// CmdRejectionLevel.
																							iVal	=	SENSITIVITY[m_oSpin_Sens.getSelectedItemPosition()];
																							szSec	=	MODEL_SECTION;
																							szKey	=	"CmdRejectionLevel";
																						}
																						
																						if (szKey != null) VocabSetting.setIntToDynamicIni(szSec, szKey, iVal);
																					}
																					
																					@Override
																					public void onNothingSelected(AdapterView<?> parent)
																					{
																						// Not need to do anything
																					}
																				};	

	private AdapterView.OnItemClickListener	ItemClickListener_List	=	new AdapterView.OnItemClickListener()
																			{
																				@Override
																				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
																				{
																					// The old dialog is dropped so that a failed show
																					// cannot leave a stale selection behind.
																					m_oDlg_File	=	null;
																					
																					if (id == LIST_BK)
																					{
																						m_bBack	=	true;
																						// Backup seeds a default name; it contains no
																						// "/sdcard", so onCreateDialog ignores it and builds
																						// a fresh default name.
																						m_szFilePath	=	getDefaultFilename();
																					}
																					else if (id == LIST_RES)
																					{
																						m_bBack	=	false;
																						m_szFilePath	=	null;
																					}

																					// removeDialog discards the cached dialog, so
																					// showDialog calls onCreateDialog again with the new
																					// m_bBack.
																					removeDialog(0);
																					showDialog(0);
																				}
																			};
	
	private DialogInterface.OnClickListener	FileSelectListener_Bk	=	new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int whichButton)
																			{
																				if (whichButton == Dialog.BUTTON_POSITIVE)
																				{
																					int		iStatus	=	ToolKit.GetStorageCardStatus();
																					// Only ID_SD_ERROR and read-only status are refused
																					// here; any other status goes on to the write.
																					if (iStatus == ToolKit.ID_SD_ERROR)
																						Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
																					else if (iStatus == ToolKit.ID_SD_OK_READ_ONLY)
																						Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_SDCARD_RO"), Toast.LENGTH_LONG).show();
																					else
																					{
																						m_szFile			=	m_oDlg_File.getSelectedFilePath(true);
																						
																						File	oFile		=	new File(m_szFile);
																						// An existing file needs a confirmation to
																						// overwrite; a new name or a folder goes straight to
																						// the backup.
																						if (oFile != null && oFile.isFile() && oFile.exists())
																						{
																							if (!oFile.canWrite())
																								Toast.makeText(m_oLastInst, String.format(VocabSetting.getStringFromStaticIni("IDS_FILE_RO"), oFile.getName()), Toast.LENGTH_LONG).show();
																							else
																							{
																								AlertDialog.Builder	oDlgB	=	new AlertDialog.Builder(AdvSettingPage.this);
																								oDlgB.setTitle(oFile.getName());
																								oDlgB.setMessage(VocabSetting.getStringFromStaticIni("IDS_FILE_OVERRIDE"));
																				                oDlgB.setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"),
																				                						new DialogInterface.OnClickListener()
																				        										{
																				        											@Override
																				        											public void onClick(DialogInterface dialog, int whichButton)
																				        											{
																				        												// The progress dialog opens before the thread
																				        												// starts, so m_oAct always finds something to
																				        												// dismiss.
																				        												m_oDlg_Prog = ProgressDialog.show(m_oLastInst, null, VocabSetting.getStringFromStaticIni("IDS_WAIT"), true, false);
																				        												new Thread(BackupRunnable).start();
																				        											}
																				        										});
																				                oDlgB.setNegativeButton(VocabSetting.getStringFromStaticIni("IDS_NO"), null);
																				                oDlgB.show();
																							}
																						}
																						else
																						{
																							m_oDlg_Prog = ProgressDialog.show(m_oLastInst, null, VocabSetting.getStringFromStaticIni("IDS_WAIT"), true, false);
																							new Thread(BackupRunnable).start();
																						}
																					}
																				}
																			}
																		};
			
	private DialogInterface.OnClickListener	FileSelectListener_Res	=	new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int whichButton)
																			{
																				if (whichButton == Dialog.BUTTON_POSITIVE)
																				{
																					if (ToolKit.GetStorageCardStatus() == ToolKit.ID_SD_ERROR)
																						Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_SDCARD_NOEXIST"), Toast.LENGTH_LONG).show();
																					else
																					{
																						// Unlike the backup listener, the selection is read
																						// with false before the restore starts.
																						m_szFile			=	m_oDlg_File.getSelectedFilePath(false);
																						// As with backup, the progress dialog is shown first
																						// and m_oAct dismisses it when RestoreRunnable posts
																						// its result.
																						m_oDlg_Prog = ProgressDialog.show(m_oLastInst, null, VocabSetting.getStringFromStaticIni("IDS_WAIT"), true, false);
																						new Thread(RestoreRunnable).start();
																					}
																				}
																			}
																		};
}
