/*
 * Lets the user play, record, delete and select voice tags for the contacts, apps or music entries
 * of the category named in the launching intent, with a spinner choosing songs, albums, artists or
 * playlists for music. Each category's entries are loaded from DatabaseMgr into a cached list on
 * first use, and list clicks and context-menu items act on the row kept in m_iIdx. Recording runs
 * in two passes: AudioRecListener feeds audio blocks to the Vsr trainers and posts messages to
 * ActionHandler, which starts pass two, then builds, stores and plays the tag. Static helpers read
 * or write trained data across all categories.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvc.PlayStreamAudio;
import com.prilaren.cvc.R;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.GSMCodec;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.AudioRecorder;
import com.prilaren.utility.ChkTxtListTwoLineView;
import com.prilaren.utility.DBObjListAdapter;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This activity is passed as all three arguments to the DBObjListAdapter constructor. It answers
 * readability checks through OnCheckTxtReadable and check-box clicks from list rows through
 * onItemChkBoxClick.
 */
public class VoiceTagPage extends Activity implements VocabSetting.OnDetermineTextReadable, ChkTxtListTwoLineView.OnItmChkBoxClickListener
{
	// Definitions for voice tag type.
	public final static int TYPE_CONTACT = 0;
	public final static int TYPE_APP = 1;
	public final static int TYPE_MUSIC = 2;
	
	/**
	 * Spinner positions in the music category. They match the order in which onCreate adds the
	 * four labels to m_CateAdp, and getCurrentDBType and getCurrentTypeList switch on them.
	 */
	private final static int MUSIC_TYPE_SONGS = 0;
	private final static int MUSIC_TYPE_ALBUMS = 1;
	private final static int MUSIC_TYPE_ARTISTS = 2;
	private final static int MUSIC_TYPE_PLAYLIST = 3;
	
	/**
	 * Dialog id given to SpinnerEx and routed back to it by onCreateDialog. The recorder dialog
	 * uses id 0, so this id must stay different from 0.
	 */
	private final static int ID_DIALOG_MUSIC_SPINNER = 1;
	
	/**
	 * MENU_PLAY through MENU_SWITCH_SELECT are context-menu ids dispatched by onItemAction.
	 * MENU_SELECT_ALL and MENU_UNSELECT_ALL are options-menu ids handled in onOptionsItemSelected,
	 * so all seven values must stay distinct.
	 */
	private final static int MENU_PLAY = 0;
	private final static int MENU_RECORD_VTAG = 1;
	private final static int MENU_PLAY_VTAG = 2;
	private final static int MENU_DELETE_VTAG = 3;
	private final static int MENU_SWITCH_SELECT = 4;
	private final static int MENU_SELECT_ALL = 5;
	private final static int MENU_UNSELECT_ALL = 6;
	
	/**
	 * Message codes for ActionHandler. AudioRecListener posts 1, 2, 3, 5 and 7, the handler itself
	 * posts 4 and 6, and m_oRun_SetIdx posts 8.
	 */
	private static final int MSG_REC_ABORT_TRAINING = 1;
	private static final int MSG_REC_START_SECOND = 2;
	private static final int MSG_REC_SUCCESS_TRAIN = 3;
	private static final int MSG_REC_SUCCESS_TRAIN2 = 4;
	private static final int MSG_REC_USER_BREAK = 5;
    private static final int MSG_REC_DISMISS_RECORDER = 6;
    private static final int MSG_REC_TIMEOUT = 7;
	private static final int MSG_UI_SETSEL = 8;

	// Maximum number of recorder callbacks before the training times out.
	private static final int NUM_CALLBACK_TIMEOUT = 125;
    // Pre-allocate buffer size for a wave recording.
	private static final int NUM_WAVE_BUFFER_SIZE = 81280;
    
	/**
	 * Bundle keys that onSaveInstanceState writes only when the music spinner exists. onCreate
	 * reads them back with the defaults 0 and -1.
	 */
	private final static String BUND_KEY_IDX_CATEGORY = "com.prilaren.VocabSetting.VoiceTagPage.Cate_idx";
	private final static String BUND_KEY_IDX_VOICETAG = "com.prilaren.VocabSetting.VoiceTagPage.VoTag_idx";

	/**
	 * Static link to the most recently created instance. onDestroy clears it only if it still
	 * points to the instance being destroyed, and ActionHandler uses it as the Toast context.
	 */
	public static VoiceTagPage m_oLastInst = null;
    
    /**
     * Per-category caches that getCurrentTypeList fills on first request. getCurrSelTagData
     * indexes into these same lists, so changes to an element's trained or selected flag stay
     * visible for the life of the page.
     */
    private ArrayList<DBObjectInfo> m_listCnt = null;
    private ArrayList<DBObjectInfo> m_listApp = null;
    private ArrayList<DBObjectInfo> m_listSongs = null;
    private ArrayList<DBObjectInfo> m_listAlbums = null;
    private ArrayList<DBObjectInfo> m_listArtists = null;
    private ArrayList<DBObjectInfo> m_listPlaylist = null;
    
	private DBObjListAdapter m_listAdp = null;
	private ArrayAdapter<CharSequence> m_CateAdp = null;
	
	private SpinnerEx m_oSpin_Category = null;
	private ListView m_oList_VoiceTag = null;
	private TextView m_oTextView_Empty = null;

	private DatabaseMgr m_oDB = null;
	private AudioRecorder m_oRec = null;
	private ActionHandler m_oAct = null;

	/**
	 * A value of -1 means no training pass is active and makes AudioRecListener ignore its input.
	 * A value of 0 or more counts the callbacks in the current pass whose AddSyncTrainSample
	 * result was -3.
	 */
	private int mRecordingCount = -1;
	/**
	 * Tells which training pass is running, 0 for the first and 1 for the second. It is passed as
	 * the template order to AddSyncTrainSample.
	 */
	private int mOrderTemplate = 0;
    
    /**
     * Holds the 8K samples of the first pass only, appended at waveBufferIndex. ActionHandler
     * encodes a slice of it and sets it back to null on dismissal or abort.
     */
    private short waveBuffer[] = null;
    private int waveBufferIndex = 0;
	
	/**
	 * m_iCat is one of the TYPE_ values taken from the intent. m_iIdx is the list position that
	 * every action and getCurrSelTagData resolve against, with -1 meaning none. m_iGroupIdx is
	 * never changed in this class and stays -1.
	 */
	private int m_iCat = -1;
	private int m_iIdx = -1;
	private int m_iGroupIdx = -1;
	private int m_iLastIdx_Category = 0;
	private int m_iLastIdx_VoiceTag = -1;
	
	/**
	 * Set when onCreateDialog builds the recorder dialog and cleared when onSaveInstanceState
	 * removes it. ActionHandler calls dismissDialog(0) only while this flag is set.
	 */
	private boolean m_bHasDialog = false;
    /**
     * Computed once in onCreate. While it is false, getCurrentTypeList returns null for music, so
     * the music page shows the empty text.
     */
    private boolean mIsSDCardReady = false;
	
	private AdapterView.OnItemSelectedListener ItemSelectedListener_Category = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			// getCurrentTypeList reads the spinner's new position, so passing m_iCat still loads
			// the list for the chosen music category.
			showPage(m_iCat, false);
			
			// Kept in step with the spinner. onResume reads it only to decide whether to post
			// m_oRun_SetIdx.
			m_iLastIdx_Category = position;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private AdapterView.OnItemLongClickListener ItemLongClickListener_List = new AdapterView.OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id)
		{

			m_iIdx = index;
			// Returning false leaves the long click unconsumed, so ListView goes on to open the
			// context menu registered in onCreate. By then m_iIdx already names the pressed row.
			return false;
		}
	};
	
	private AdapterView.OnItemClickListener ItemClickListener_List = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id)
		{
			m_iIdx = index;
			
			// A tap is turned into a long click on the list, so it opens the same context menu.
			// m_iIdx is set first because onCreateContextMenu reads it through getCurrSelTagData.
			m_oList_VoiceTag.performLongClick();
		}
	};
	
	private AdapterView.OnItemSelectedListener ItemSelectListener_List = new AdapterView.OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
		{
			// Keeps m_iIdx on the row focused by key navigation, so the context menu acts on that
			// row.
			m_iIdx = index;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private Runnable m_oRun_SetIdx = new Runnable()
	{
		@Override
		public void run()
		{
			// Delay set position of list box until layout for device ready.
			m_oAct.sendMessage(m_oAct.obtainMessage(MSG_UI_SETSEL));
		}
	};

	/**
	 * Handles each recorded block for the active training pass and returns 0 on every path. It
	 * reports outcomes only by posting messages to m_oAct.
	 */
	private AudioRecorder.AudioRecorderCallback AudioRecListener = new AudioRecorder.AudioRecorderCallback()
	{
		@Override
		public int OnAudioRecListener(short[] wavBuf, int iLen, boolean isFirst, boolean isUserBreak)
		{
			int returnVal = 0;
            short wavBuf8k[], wavBuf16k[];
			
            // With 16K input, the 8K trainer and waveBuffer get a downsampled copy and the 16K
            // trainer gets the raw block. Without 16K support wavBuf16k stays null, and each 16K
            // step below checks the same condition before using it.
            if (Utility.isSupport16KSampleRate())
            {
                wavBuf8k = Utility.convert16kAudioTo8k(wavBuf);
                wavBuf16k = wavBuf;
            }
            else
            {
                wavBuf8k = wavBuf;
                wavBuf16k = null;
            }

			// Training for assigning voice tag will be canceled if mRecordingCount was assigned as -1.
			if (mRecordingCount != -1)
			{
				// The count starts at 0 and rises only on a -3 result. After 126 such callbacks it
				// is 126, so the 127th callback stops recording here. Setting -1 before posting
				// makes any later callbacks skip the outer check.
				if (mRecordingCount > NUM_CALLBACK_TIMEOUT)
				{
                	m_oRec.stopRecording();
					// Canceled by timeout.
					mRecordingCount = -1;
					m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_TIMEOUT));
					return returnVal;
				}

				int iRes1 = 0, iRes2 = 0;
				// Only the first block of the first pass opens the trainers and resets the buffer.
				// The second pass, with mOrderTemplate 1, adds its samples to the session opened
				// here.
				if ((isFirst == true) && (mOrderTemplate == 0))
				{
					// Prepare the wave buffer for updation of voice tag. If allocate buffer for wave failed, breaks the recording.
                    try
                    {
                    	waveBuffer = new short[NUM_WAVE_BUFFER_SIZE];
                    }
                    catch (Exception e)
                    {
                        Log.w("[OnAudioRecListener] Error: Alloc buffer for wave failed", e);
                        m_oRec.stopRecording();
						mRecordingCount = -1;
                        m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_ABORT_TRAINING));
                        return returnVal;
                    }
					
					waveBufferIndex = 0;

					// oTag comes from m_iIdx at this moment. The same index must still name this
					// entry when MSG_REC_SUCCESS_TRAIN2 stores the result.
					DBObjectInfo oTag = getCurrSelTagData();
                    
					// Every Vsr call in this class is preceded by SetVsrUse16kModel, with the flag
					// matching the handle that getVSR returns.
					Vsr.SetVsrUse16kModel(false);
					iRes1 = Vsr.InitSyncTrainerEx(VocabSetting.getVSR(false), oTag.command, 0, 1);
					if (Utility.isSupport16KSampleRate())
                    {
                        Vsr.SetVsrUse16kModel(true);
                        iRes2 = Vsr.InitSyncTrainerEx(VocabSetting.getVSR(true), oTag.command, 0, 1);
                    }
                    
					// iRes2 stays 0 without 16K support, so then only the 8K result decides.
					if ((iRes1 != 0) || (iRes2 != 0))
                    {
                        Log.w("[OnAudioRecListener] InitSyncTrainerEx fail: %d, %s, 8k: %d 16k: %d", oTag.objectID, oTag.command, iRes1, iRes2);
                        m_oRec.stopRecording();
						mRecordingCount = -1;
                        m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_ABORT_TRAINING));
                        return returnVal;
                    }
				}

				if (isUserBreak == true)
				{
					// Only a break reported with iLen equal to 1 ends the pass here. Other breaks
					// return with the count unchanged.
					if (iLen == 1)
					{
						// In progress recording canceled by user forcely.
						mRecordingCount = -1;
						m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_USER_BREAK));
					}
				}
				else
				{
					// Get wave buffer for updating assigned voice tag.
					if (mOrderTemplate == 0)
					{
						System.arraycopy(wavBuf8k, 0, waveBuffer, waveBufferIndex, wavBuf8k.length);
						waveBufferIndex += wavBuf8k.length;
					}
                    
					Vsr.SetVsrUse16kModel(false);
					iRes1 = Vsr.AddSyncTrainSample(VocabSetting.getVSR(false), wavBuf8k, wavBuf8k.length, (short)mOrderTemplate);
                    if (Utility.isSupport16KSampleRate())
					{
                        Vsr.SetVsrUse16kModel(true);
						iRes2 = Vsr.AddSyncTrainSample(VocabSetting.getVSR(true), wavBuf16k, wavBuf16k.length, (short)mOrderTemplate);
					}
                    
					// A 0 from both trainers ends the pass, and the handler then either starts
					// pass two or builds the tag. A -3 from either trainer keeps recording and
					// advances the timeout count.
					if ((iRes1 == 0) && (iRes2 == 0))
					{
						m_oRec.stopRecording();
						mRecordingCount = -1;

						if (mOrderTemplate == 0)
						{
							// Proceed next recording.
							m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_START_SECOND));
						}
						else
						{
							// Recording finished.
							m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_SUCCESS_TRAIN));
						}
					}
					else if ((iRes1 == -3) || (iRes2 == -3))
					{
						// Ignore.
						mRecordingCount++;
					}
					else
					{
						// Any other result aborts both trainers right here. Timeouts and user
						// breaks instead do this cleanup in ActionHandler.
						Log.w("[OnAudioRecListener] AddSyncTrainSample fail: 8k:%d 16k:%d", iRes1, iRes2);
						m_oRec.stopRecording();
						mRecordingCount = -1;
                        
                        // Unknown error.
                        Vsr.SetVsrUse16kModel(false);
                        Vsr.AbortSyncTrainer(VocabSetting.getVSR(false));
                        if (Utility.isSupport16KSampleRate())
                        {
                            Vsr.SetVsrUse16kModel(true);
                            Vsr.AbortSyncTrainer(VocabSetting.getVSR(true));
                        }
						m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_ABORT_TRAINING));
					}
				}
			}

			return returnVal;
		}

	};
	
	/**
	 * Order matters here: m_oDB, the spinner and m_oAct must exist before updateListArrayByDb and
	 * showPage, because getCurrentTypeList reads the database and, for music, the spinner
	 * position.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
        // Eight check-box state images are handed to ChkTxtListTwoLineView through a static setter
        // before the content view is built.
        Drawable oIcon[] = { getResources().getDrawable(R.drawable.btn_check_off_disable),
                getResources().getDrawable(R.drawable.btn_check_off),
                getResources().getDrawable(R.drawable.btn_check_on_disable),
                getResources().getDrawable(R.drawable.btn_check_on),
                getResources().getDrawable(R.drawable.btn_check_off_disable_focused),
                getResources().getDrawable(R.drawable.btn_check_off_pressed),
                getResources().getDrawable(R.drawable.btn_check_on_disable_focused),
                getResources().getDrawable(R.drawable.btn_check_on_pressed) };

        ChkTxtListTwoLineView.setCheckBoxDrawable(oIcon);
		ChkTxtListTwoLineView.setVoiceTagDrawable(getResources().getDrawable(R.drawable.voicetag));
        
		// Check SD card status for accessory.
		int iSDStatus = ToolKit.GetStorageCardStatus();
        // Read-only storage counts as ready. The value is not refreshed after onCreate.
        mIsSDCardReady = (iSDStatus == ToolKit.ID_SD_OK) || (iSDStatus == ToolKit.ID_SD_OK_READ_ONLY);
        
		super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		PageTitle.SetTitle_BeforeSetContent(this);
        
		setContentView(R.layout.page_voicetag);

		// Get argument from intent.
		Intent oIt = getIntent();
		// A missing extra falls back to TYPE_CONTACT. A value outside the three TYPE_ constants
		// makes getCurrentTypeList return null and getCurrentDBType return DB_OBJ_NONE.
		m_iCat = oIt.getIntExtra(VocabSetting.INTENT_FIELD_VOICE_TAG, TYPE_CONTACT);
		if (savedInstanceState != null) 
		{
			m_iLastIdx_Category = savedInstanceState.getInt(BUND_KEY_IDX_CATEGORY, 0);
			m_iLastIdx_VoiceTag = savedInstanceState.getInt(BUND_KEY_IDX_VOICETAG, -1);
		}

        // Instantialize DBObject Adapter.
		m_listAdp = new DBObjListAdapter(this, this, this);
		m_oDB = new DatabaseMgr(this);

		if (m_iCat == TYPE_MUSIC)
		{
			// This is multimedia type, create a spinner for type switching.
			m_CateAdp = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
			m_CateAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			m_CateAdp.add(VocabSetting.getStringFromStaticIni("IDS_SONGS"));
			m_CateAdp.add(VocabSetting.getStringFromStaticIni("IDS_ALBUMS"));
			m_CateAdp.add(VocabSetting.getStringFromStaticIni("IDS_ARTISTS"));
			m_CateAdp.add(VocabSetting.getStringFromStaticIni("IDS_PLAYLIST"));
			
			m_oSpin_Category = (SpinnerEx)findViewById(R.id.spinCategory);
			m_oSpin_Category.setNextFocusRightId(R.id.listVoiceTag);
			m_oSpin_Category.setAdapter(m_CateAdp);
			m_oSpin_Category.setSelection(m_iLastIdx_Category);
			// Set after the first selection, which showPage below shows: the listener shows the
			// page, whose list is made further down.
			m_oSpin_Category.setOnItemSelectedListener(ItemSelectedListener_Category);
			m_oSpin_Category.setDialogID(ID_DIALOG_MUSIC_SPINNER);
			m_oSpin_Category.setCancelButtonString(VocabSetting.getStringFromStaticIni("IDS_CANCEL"));
		}
		else
		{
			// Hide spinner for voice tag type. (call, app)
			findViewById(R.id.spinCategory).setVisibility(View.GONE);
		}

        // Create VoiceTag list.
		m_oList_VoiceTag = (ListView)findViewById(R.id.listVoiceTag);
		m_oList_VoiceTag.setOnItemLongClickListener(ItemLongClickListener_List);
		m_oList_VoiceTag.setOnItemClickListener(ItemClickListener_List);
		m_oList_VoiceTag.setOnItemSelectedListener(ItemSelectListener_List);
		m_oList_VoiceTag.setNextFocusLeftId(R.id.spinCategory);
		m_oList_VoiceTag.setAdapter(m_listAdp);
		
		// Register ContextMenu for the voice tag list.
		registerForContextMenu(m_oList_VoiceTag);
		m_oTextView_Empty = (TextView)findViewById(R.id.emptyView);
		
		PageTitle.SetTitle_AfterSetContent(this);

        // Create Audio Recorder.
		Log.d("[onCreate] initiate recorder");
        if (Utility.isSupport16KSampleRate())
        {
            // Both branches pass the same 5 and 640, and only the two formats differ. These
            // formats must agree with the 16K test in AudioRecListener, which decides whether
            // blocks are downsampled.
            m_oRec = new AudioRecorder(this, AudioRecListener, 5, 640, AudioRecorder.AUDIO_FORMAT.REC_16K, AudioRecorder.AUDIO_FORMAT.REC_16K, R.drawable.btn_stop_record);
        }
        else
        {
            m_oRec = new AudioRecorder(this, AudioRecListener, 5, 640, AudioRecorder.AUDIO_FORMAT.REC_8K, AudioRecorder.AUDIO_FORMAT.REC_8K, R.drawable.btn_stop_record);
        }
        
		m_oRec.setTitle(VocabSetting.getStringFromStaticIni("IDS_RECORD"));
		// The Handler is bound to the thread running onCreate, so every ActionHandler case runs on
		// that thread.
		m_oAct = new ActionHandler();
		m_oLastInst = this;

		// Data from local DB.
		updateListArrayByDb();
		
		showPage(m_iCat, (savedInstanceState == null) ? true : false);
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("[onDestroy]");
		
		m_oDB.release();
		
		if (m_oLastInst == this)
		{
			m_oLastInst = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		Log.d("[onResume]");
		
		super.onResume();
		
        // Only m_iLastIdx_VoiceTag is applied by the resulting MSG_UI_SETSEL.
        if ((m_iLastIdx_Category >= 0) || (m_iLastIdx_VoiceTag >= 0))
        {
            m_oAct.post(m_oRun_SetIdx);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
    	Log.d("[onSaveInstanceState]");
        
		// An open recorder dialog is stopped and removed before state is saved, so it is not
		// brought back with the activity.
		if (m_bHasDialog == true)
		{
			m_oRec.stopRecording();
			// Remove the recording dialog.
			removeDialog(0);
			m_bHasDialog = false;
		}
        
		super.onSaveInstanceState(outState);

		// Positions are saved only in the music category, where the spinner exists. The saved list
		// position is the first visible row, which MSG_UI_SETSEL later passes to setSelection.
		if ((outState != null) && (m_oSpin_Category != null) && (m_oList_VoiceTag != null))
		{
			outState.putInt(BUND_KEY_IDX_CATEGORY, m_oSpin_Category.getSelectedItemPosition());
			outState.putInt(BUND_KEY_IDX_VOICETAG, m_oList_VoiceTag.getFirstVisiblePosition());
		}
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
        Dialog d = null;

        switch (id)
        {
		// Id 0 is the recorder dialog. A stale instance is removed first, and m_bHasDialog marks
		// the new one for later dismissDialog calls.
		case 0:
			// Recording dialog.
			if (m_bHasDialog)
			{
				removeDialog(id);
			}
			
			m_bHasDialog = true;

            d = m_oRec.createDialog();
			break;
		case ID_DIALOG_MUSIC_SPINNER:
            d = m_oSpin_Category.createDialog(id);
			break;
		}

        return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		menu.clear();
        
        ArrayList<DBObjectInfo> list = getCurrentTypeList();
        // Both items are disabled when the current list is null or empty, for example music while
        // storage is not ready.
        boolean enabled = ((list != null) && (list.size() > 0)) ? true: false;
        
        menu.add(0, MENU_SELECT_ALL, 0, VocabSetting.getStringFromStaticIni("IDS_SELECT_ALL")).setIcon(R.drawable.ic_menu_multiselect).setEnabled(enabled);
        menu.add(0, MENU_UNSELECT_ALL, 0, VocabSetting.getStringFromStaticIni("IDS_UNSELECT_ALL")).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setEnabled(enabled);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean returnVal = true;
        boolean bSel = false;
        
        Log.d("[onOptionsItemSelected] Item %d clicked", item.getItemId());

        switch (item.getItemId())
        {
        // MENU_SELECT_ALL sets bSel and falls into the next case, so both items share one path.
        // That path writes the flag to the adapter and, through changeSelect with the current
        // database type, to the database.
        case MENU_SELECT_ALL:
            bSel = true;
        case MENU_UNSELECT_ALL:
        {
            // Change "selected" status of all data.
            int type = getCurrentDBType();
            
            m_listAdp.setCheckedAll(bSel);
            m_oDB.changeSelect(type, bSel);
            break;
        }
        default:
            returnVal = false;
        }

        return returnVal;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu is built only for the voice-tag list, for the row held in m_iIdx.
		if (v == m_oList_VoiceTag)
		{
			DBObjectInfo oData = getCurrSelTagData();
			
			// Create the context menu.
			createGenericPopupMenu(menu, oData);
		}
	}

    // Mapping category information between Android system and DBMGR.
	private int getCurrentDBType()
	{
        int i;
        
		switch (m_iCat)
		{
        case VoiceTagPage.TYPE_CONTACT:
			i = DatabaseMgr.DB_OBJ_PERSON;
			break;
        case VoiceTagPage.TYPE_APP:
			i = DatabaseMgr.DB_OBJ_APP;
			break;
        case VoiceTagPage.TYPE_MUSIC:
			// For music the database type follows the spinner position. For example, position 2
			// gives DB_OBJ_MUSIC_ARTIST, and positions outside 0 to 3 give DB_OBJ_NONE.
			switch (m_oSpin_Category.getSelectedItemPosition())
			{
            case MUSIC_TYPE_SONGS:
				i = DatabaseMgr.DB_OBJ_MUSIC;
				break;
            case MUSIC_TYPE_ALBUMS:
				i = DatabaseMgr.DB_OBJ_MUSIC_ALBUM;
				break;
            case MUSIC_TYPE_ARTISTS:
				i = DatabaseMgr.DB_OBJ_MUSIC_ARTIST;
				break;
            case MUSIC_TYPE_PLAYLIST:
				i = DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST;
				break;
            default:
				i = DatabaseMgr.DB_OBJ_NONE;
				break;
			}
			break;
		default:
			i = DatabaseMgr.DB_OBJ_NONE;
		}
		
		return i;
	}
	
    // Switch UI content according to the category selected by user.
	private void showPage(int type, boolean bFirstInit)
	{
        boolean bEmpty;
		
		// The adapter gets the cached list for the current category. type only selects the empty
		// text: for example, TYPE_APP with no data shows IDS_NO_DATA.
		m_listAdp.setListItems(getCurrentTypeList());
		
		bEmpty = (m_listAdp.getCount() <= 0) ? true : false;
		
		if (bEmpty)
		{
			m_oList_VoiceTag.setVisibility(View.GONE);
            
			// If the list is empty, display a error text for type contact.
            if (type == TYPE_CONTACT)
            {
				m_oTextView_Empty.setText(VocabSetting.getStringFromStaticIni("IDS_NO_CONTACTS"));
            }
            else
            {
                m_oTextView_Empty.setText(VocabSetting.getStringFromStaticIni("IDS_NO_DATA"));
            }

			m_oTextView_Empty.setVisibility(View.VISIBLE);
		}
		else
		{
			m_oList_VoiceTag.setVisibility(View.VISIBLE);
			m_oTextView_Empty.setVisibility(View.GONE);
		}
		
	}
	
	private void createGenericPopupMenu(ContextMenu menu, DBObjectInfo obj)
	{
		menu.clear();

		if (obj != null)
		{
			MenuItem oItem = menu.add(0, MENU_PLAY, 0, VocabSetting.getStringFromStaticIni("IDS_PLAY"));
			// Play is still listed but is disabled when the command text is not readable.
			oItem.setEnabled(VocabSetting.isStringReadable(obj.command));
            
			menu.add(0, MENU_RECORD_VTAG, 0, VocabSetting.getStringFromStaticIni("IDS_RECORD_VTAG"));

			// Playing and deleting a tag are offered only once the entry is trained.
			if (obj.trained)
			{
				menu.add(0, MENU_PLAY_VTAG, 0, VocabSetting.getStringFromStaticIni("IDS_PLAY_VTAG"));
				menu.add(0, MENU_DELETE_VTAG, 0, VocabSetting.getStringFromStaticIni("IDS_DELETE_VTAG"));
			}

            // The label names the opposite of the current selected state. The item is enabled only
            // if the adapter marks row m_iIdx as checkable.
            oItem = menu.add(0, MENU_SWITCH_SELECT, 0, VocabSetting.getStringFromStaticIni((obj.selected ? "IDS_UNSELECT" : "IDS_SELECT")));
            oItem.setEnabled(m_listAdp.getCheckable(m_iIdx));
		}
		else
		{
			Log.e("DBObjectInfo is null");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.d("[onContextItemSelected] Menu item %d clicked at %d", item.getItemId(), m_iIdx);

		// onItemAction takes a plain id, so ActionHandler can also call it with MENU_PLAY_VTAG
		// after training.
		return onItemAction(item.getItemId());
	}

	/**
	 * Every case except MENU_SWITCH_SELECT acts on row m_iIdx and does nothing when it is
	 * negative. Unknown ids return false.
	 */
	private boolean onItemAction(int id)
	{
		DBObjectInfo oTag;
        boolean returnVal = true;
		
		switch (id)
		{
		case MENU_PLAY:
			// Play command.
            if (m_iIdx >= 0)
            {
                oTag = getCurrSelTagData();
                PlayStreamAudio oPlayer = Utility.getPlayStreamAudio();

                oPlayer.clearItems();
                oPlayer.addTTSAudioItem(oTag.command, 0);
                oPlayer.play(false, false);
            }
			break;

		case MENU_RECORD_VTAG:
            // Start recording and training.
			if (m_iIdx >= 0)
			{
				oTag = getCurrSelTagData();

				// Will start recording from first time.
				mRecordingCount = 0;
				mOrderTemplate = 0;
				m_oRec.setMessage("\"" + oTag.command + "\"\n" + VocabSetting.getStringFromStaticIni("IDS_FIRST_TAG"));
                m_oRec.setProgressMax(10.0f);
				// showDialog(0) goes through onCreateDialog, which builds the recorder dialog and
				// sets m_bHasDialog.
				showDialog(0);
                m_oRec.startRecording(true);
			}
			break;

		case MENU_DELETE_VTAG:
			if (m_iIdx >= 0)
			{
				oTag = getCurrSelTagData();
				// Memory and the adapter change before the database does, and a failed delete is
				// only logged. An unreadable command loses its check box once untrained, while
				// MSG_REC_SUCCESS_TRAIN2 makes a trained row checkable.
				oTag.trained = false;
				
				if (!VocabSetting.isStringReadable(oTag.command))
				{
					m_listAdp.setCheckableEx(false, m_iIdx);
				}
				
				m_listAdp.setTrained(false, m_iIdx);

				if (m_oDB.deleteTrainedData(oTag.objectType, oTag.objectID))
				{
					Log.d("[onContextItemSelected] MENU_DEL -> Delete %d", oTag.objectID);
				}
				else
				{
					Log.w("[onContextItemSelected] MENU_DEL -> deleteTrainedData fail: %d", oTag.objectID);
				}
			}
			break;
            
		case MENU_SWITCH_SELECT:
			// m_iGroupIdx is passed as the group, but onItemChkBoxClick never reads it.
			onItemChkBoxClick(m_oList_VoiceTag, m_iGroupIdx, m_iIdx);
			break;
            
        case MENU_PLAY_VTAG:
            if (m_iIdx >= 0)
            {
                oTag = getCurrSelTagData();
                
                if (oTag.trained)
                {
                    try
                    {
                        // The stored tag data is reloaded into oTag before playing. Any exception
                        // here is logged, and nothing is played.
                        m_oDB.getObjectTrainedData(oTag, false);

                        if (oTag.voiceData != null)
                        {
                            // Play the assigned voice tag.
                            PlayStreamAudio oPlayer = Utility.getPlayStreamAudio();
                            
                            oPlayer.clearItems();
                            oPlayer.addGSMAudioItem(oTag.voiceData);
                            oPlayer.play(false, false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("[onContextItemSelected] MENU_PLY: ", e);
                    }
                }
            }
            break;
            
        default:
        	returnVal = false;
		}
		
		return returnVal;
	}

	@Override
	public boolean OnCheckTxtReadable(String szTxt)
	{
		return VocabSetting.isStringReadable(szTxt);
	}
	
	@Override
	public void onItemChkBoxClick(View oView, int iGroup, int iChild)
	{
        // m_iIdx follows the clicked row. An index outside the current list resets it to -1, which
        // disables the index-guarded actions until another row is picked.
        m_iIdx = iChild;
		DBObjectInfo oData = getCurrSelTagData();

		if (oData == null)
		{
            // No data selected.
			m_iIdx = -1;
		}
		else
		{
            // Check the item is checkable.
			if (m_listAdp.getCheckable(m_iIdx) == true)
			{
                // Toggle select status.
                oData.selected = !oData.selected;
                
                // The toggled value goes to both the database and the adapter, so both match
                // oData.
                m_oDB.changeSelect(oData.objectType, oData.objectID, oData.selected);
                m_listAdp.setChecked(oData.selected, m_iIdx);
			}
		}

	}

	// Wrapper for static function to obtain all trained tags.
	protected static ArrayList<DBObjectInfo> getTrainedTagDataList(Context context)
	{
		// Opens its own DatabaseMgr for the given context, so it needs no VoiceTagPage instance.
		return getData(new DatabaseMgr(context), true);
	}

	// Helper for getting objects of all types, optionally only the trained ones.
	private static ArrayList<DBObjectInfo> getData(DatabaseMgr oDB, boolean bTrain)
	{
		ArrayList<DBObjectInfo> returnObj = new ArrayList<DBObjectInfo>();
		// Types are read in this fixed order, and a null result for one type is skipped. For
		// example, with bTrain true, one trained person and one trained app, the result holds the
		// person and then the app.
		int[] iTypes = { DatabaseMgr.DB_OBJ_PERSON, DatabaseMgr.DB_OBJ_APP, DatabaseMgr.DB_OBJ_MUSIC, DatabaseMgr.DB_OBJ_MUSIC_ALBUM, DatabaseMgr.DB_OBJ_MUSIC_ARTIST, DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST };
		
		if (oDB == null)
		{
			Log.e("[getData] Error: DatabaseMgr is null");
			return returnObj;
		}
		
		for (int iType : iTypes)
		{
			ArrayList<DBObjectInfo> oData;
			
			oData = oDB.getAllObject(iType, true);
			
			if (oData != null)
			{
				for (DBObjectInfo obj : oData)
				{
					if (obj.trained || (bTrain == false))
					{
						returnObj.add(obj);
					}
				}
			}
		}
		
		return returnObj;
	}

	
	/**
	 * Sorts, in place with DBObjectCommandComparator, only the list of the category that is
	 * current at call time. It is called once, from onCreate, before showPage.
	 */
	private void updateListArrayByDb()
	{
		DBObjectInfo.DBObjectCommandComparator oDbObjComp = new DBObjectInfo.DBObjectCommandComparator();
		ArrayList<DBObjectInfo> oList = getCurrentTypeList();

		if (oList == null)
		{
			Log.e("[updateListArrayByDb] Error: ArrayList for DBObjectInfo is null");
		}
		else if (oDbObjComp == null)
		{
			Log.e("[updateListArrayByDb] Error: DBObjectCommandComparator is null");
		}
		else
		{
			Collections.sort(oList, oDbObjComp);
		}
	}

	/**
	 * Returns the cached list for m_iCat, loading it from the database while it is still null. For
	 * music, the spinner position picks one of four caches and storage must be ready. Otherwise,
	 * or for an unknown category, it returns null.
	 */
	private ArrayList<DBObjectInfo> getCurrentTypeList()
	{
        ArrayList<DBObjectInfo> returnList;

		switch (m_iCat)
		{
		case TYPE_CONTACT:
		{
            if (m_listCnt == null)
            {
        		m_listCnt = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_PERSON, false);
            }
            returnList = m_listCnt;
			break;
		}

		case TYPE_APP:
		{
			if (m_listApp == null)
			{
				m_listApp = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_APP, false);
			}

            returnList = m_listApp;
			break;
		}
            
		case TYPE_MUSIC:
		{
            if (!mIsSDCardReady)
            {
                returnList = null;
            }
            else
            {
                switch (m_oSpin_Category.getSelectedItemPosition())
                {
                case MUSIC_TYPE_SONGS:
                {
                    if (m_listSongs == null)
                    {
                        m_listSongs = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_MUSIC, false);
                    }

                    returnList = m_listSongs;
                    break;
                }
                    
                case MUSIC_TYPE_ALBUMS:
                {
                    if (m_listAlbums == null)
                    {
                        m_listAlbums = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_ALBUM, false);
                    }

                    returnList = m_listAlbums;
                    break;
                }
                    
                case MUSIC_TYPE_ARTISTS:
                {
                    if (m_listArtists == null)
                    {
                        m_listArtists = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_ARTIST, false);
                    }

                    returnList = m_listArtists;
                    break;
                }
                    
                case MUSIC_TYPE_PLAYLIST:
                {
                    if (m_listPlaylist == null)
                    {
                        m_listPlaylist = m_oDB.getAllObject(DatabaseMgr.DB_OBJ_MUSIC_PLAYLIST, false);
                    }

                    returnList = m_listPlaylist;
                    break;
                }
                
                default:
                    returnList = null;
                    break;
                }
            }
			break;
		}

		default:
            returnList = null;
			break;
		}
		
		return returnList;
	}

	/**
	 * Returns null when the current list is null or m_iIdx falls outside it, and logs only the
	 * index case. For example, m_iIdx 5 on a three-item list logs and returns null.
	 */
	private DBObjectInfo getCurrSelTagData()
	{
        DBObjectInfo returnObj = null;
		ArrayList<DBObjectInfo> list;
		
		list = getCurrentTypeList();
		
		if (list != null)
		{
			if ((m_iIdx >= 0) && (m_iIdx < list.size()))
			{
                returnObj = list.get(m_iIdx);
			}
			else
			{
				Log.e("Invalid index: %d", m_iIdx);
			}
		}
		
		return returnObj;
	}
	
	/**
	 * For each input entry, it finds a database entry with the same type and command, preferring
	 * one with the same objectID and otherwise taking the first. For example, app "Mail" with ID 7
	 * against rows with IDs 3 and 7 picks 7, and against ID 3 alone picks 3. Inputs with no match
	 * are skipped. The first failed addTrainedData stops the loop and returns false, and no
	 * earlier write is undone here.
	 */
	protected static boolean setTrainedTags(Context context, ArrayList<DBObjectInfo> trained)
	{
        boolean returnVal = true;
    	DatabaseMgr oDB = new DatabaseMgr(context);
        ArrayList<DBObjectInfo> list = getData(oDB, false);
        
        // Find the tag which has trained data in all remaining commands.
        for (DBObjectInfo tag1 : trained)
        {
            DBObjectInfo oTag = null;
            
            for (DBObjectInfo tag2 : list)
            {
                // compareTo returning 0 requires an exact, case-sensitive string match.
                if ((tag1.objectType == tag2.objectType) && (tag1.command.compareTo(tag2.command) == 0))
                {
                    if (tag1.objectID == tag2.objectID)
                    {
                        // Found the tag, keep it and leave the iteration.
                        oTag = tag2;
                        break;
                    }
                    else if (oTag == null)
                    {
                        // Otherwise fall back to the first tag with the same type and command.
                        oTag = tag2;
                    }
                }
            }
            
            if (oTag != null)
            {
                // Set the tag with trained data.
                oTag.trained = true;
                
                if (!oDB.addTrainedData(oTag.objectType, oTag.objectID, tag1.modelData, tag1.voiceData))
                {
                    Log.e("[setTrainedTags] addTrainedData() fail");
                    returnVal = false;
                    break;
                }
            }
        }
        
		return returnVal;
    }
    
	/**
	 * Drives recording on the thread that created m_oAct. Pass one ends in MSG_REC_START_SECOND,
	 * and pass two ends in MSG_REC_SUCCESS_TRAIN and then MSG_REC_SUCCESS_TRAIN2. Build results
	 * schedule MSG_REC_DISMISS_RECORDER after 2000 ms, and timeouts and user breaks after 3000 ms.
	 */
	class ActionHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Final cleanup: drops waveBuffer, stops the recorder, and dismisses dialog 0 only
			// while m_bHasDialog is set.
			case MSG_REC_DISMISS_RECORDER:
				waveBuffer = null;
				m_oRec.stopRecording();
				if (m_bHasDialog == true)
				{
					dismissDialog(0);
				}
				break;
			case MSG_REC_ABORT_TRAINING:
                // Unlike the other endings, this one closes at once with a toast instead of a
                // timed message.
                Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"), Toast.LENGTH_SHORT)
                	.show();
                waveBuffer = null;
				
				// Stop recording and dismiss recording dialog.
				m_oRec.stopRecording();

				if (m_bHasDialog == true)
				{
					dismissDialog(0);
				}
				break;
			case MSG_REC_SUCCESS_TRAIN:
				
				// The build message is set before the 300 ms delay, so it is shown while
				// MSG_REC_SUCCESS_TRAIN2 waits.
				m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_BUILD_TAG"));
				m_oRec.stopRecording();

				// Build the voice tag after a short delay.
				m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_SUCCESS_TRAIN2), 300L);
				break;

			case MSG_REC_SUCCESS_TRAIN2:
			{
			    // Both CloseSyncTrainer calls write into the same endpoint arrays. The 16K call
			    // runs last, so its values are the ones left for cutting waveBuffer.
			    int[] iStartEP0 = new int[1], iVoiceLength0 = new int[1];
			    int[] iStartEP1 = new int[1], iVoiceLength1 = new int[1];
			    boolean returnVal = false;
			    byte[] voiceData;
			    int iRes1, iRes2 = 0;
			    
				Vsr.SetVsrUse16kModel(false);
				iRes1 = Vsr.CloseSyncTrainer(VocabSetting.getVSR(false), iStartEP0, iVoiceLength0, iStartEP1, iVoiceLength1);
				if (Utility.isSupport16KSampleRate())
                {
                    Vsr.SetVsrUse16kModel(true);
                    iRes2 = Vsr.CloseSyncTrainer(VocabSetting.getVSR(true), iStartEP0, iVoiceLength0, iStartEP1, iVoiceLength1);
                }

				// Both trainers must close with 0; iRes2 stays 0 without 16K support.
				if ((iRes1 == 0) && (iRes2 == 0))
				{
					// Retrieve the model data and wave data, and then add to the database.
					DBObjectInfo oTag = getCurrSelTagData();
					int[] num = new int[1];
				    int[] iModelData0, iModelData1 = null;
					
					// Retrieve model data (first part for 8K and second part for 16K) from the SR engine.
					Vsr.SetVsrUse16kModel(false);
					// Called first with only num to learn the model size, then again with an array
					// of that size to fill it.
					iRes1 = Vsr.GetSDCommandByID(VocabSetting.getVSR(false), 0, null, null, null, num, 1);
					if (iRes1 == 0)
					{
						Log.i("[handleMessage] GetSDCommandByID 8k: %d, %s, %d", oTag.objectID, oTag.command, num[0]);
						
						iModelData0 = new int[num[0]];
						// Retrieve model data for 8K.
						Vsr.GetSDCommandByID(VocabSetting.getVSR(false), 0, null, null, iModelData0, null, 1);
					}
					else
					{
						Log.w("[handleMessage] GetSDCommandByID 8k fail: %d, %s, %d", oTag.objectID, oTag.command, iRes1);
						
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"));
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000L);
						
						// This break leaves the whole message case, with the dismissal already
						// scheduled.
						break;
					}
					if (Utility.isSupport16KSampleRate())
					{
						Vsr.SetVsrUse16kModel(true);

						iRes1 = Vsr.GetSDCommandByID(VocabSetting.getVSR(true), 0, null, null, null, num, 1);
						if (iRes1 == 0)
						{
			                Log.i("[handleMessage] GetSDCommandByID 16k: %d, %s, %d", oTag.objectID, oTag.command, num[0]);
			                
			                iModelData1 = new int[num[0]];
			                // Retrieve model data for 16K.
			                Vsr.GetSDCommandByID(VocabSetting.getVSR(true), 0, null, null, iModelData1, null, 1);
						}
						else
						{
							Log.w("[handleMessage] GetSDCommandByID 16k fail: %d, %s, %d", oTag.objectID, oTag.command, iRes1);
							
							m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"));
							m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000L);
							
							break;
						}
					}
					

					// Layout: two length words, then the 8K model, then the 16K model if present.
					// For example, lengths 300 and 500 give 802 ints: 300, 500, the 8K data at 2
					// to 301 and the 16K data at 302 to 801. Without 16K, 300 gives 302 ints with
					// modelData[1] equal to 0.
					int[] modelData = new int[iModelData0.length + 2 + ((iModelData1 == null) ? 0 : iModelData1.length)];
					
					modelData[0] = iModelData0.length;
					modelData[1] = (iModelData1 == null) ? 0 : iModelData1.length;
					System.arraycopy(iModelData0, 0, modelData, 2, iModelData0.length);
					if (iModelData1 != null)
					{
						System.arraycopy(iModelData1, 0, modelData, iModelData0.length + 2, iModelData1.length);
					}

					// waveBuffer holds 8K samples, so endpoints in 16K samples are halved. For
					// example, start 3200 and length 16000 become 1600 and 8000.
					if (Utility.isSupport16KSampleRate())
					{
						// Voice data will be saved as sampling rate of 8K.
						iStartEP0[0] /= 2;
						iVoiceLength0[0] /= 2;
					}
					
					int hCodec;

					// A codec handle is created and destroyed around a single encode of the first
					// pass's cut span.
					hCodec = GSMCodec.create();
					voiceData = GSMCodec.encodeBuffer(hCodec, waveBuffer, iStartEP0[0], iVoiceLength0[0]);
					GSMCodec.destroy(hCodec);

					// The entry stored is the one at m_iIdx when this message runs.
					returnVal = m_oDB.addTrainedData(oTag.objectType, oTag.objectID, modelData, voiceData);
					
					if (returnVal)
					{
						// Change state of the object.
						oTag.trained = true;
						oTag.voiceData = voiceData;
						
						// A trained row becomes checkable even if its command text is unreadable.
						m_listAdp.setCheckableEx(true, m_iIdx);
						m_listAdp.setTrained(true, m_iIdx);
						
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_DONE"));
						// The dismissal is scheduled before playback starts, so the recorder
						// closes 2000 ms later while the tag may still be playing.
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000L);
						
						// Play immediately.
						onItemAction(MENU_PLAY_VTAG);
					}
					else
					{
						Log.w("[handleMessage] addTrainedData() fail");
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"));
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000L);
					}
                    
                    // Remove the trained command from the SR engine.
                    Vsr.SetVsrUse16kModel(false);
                    // This cleanup runs whether or not the database write succeeded.
                    Vsr.RemoveAllCommandEx(VocabSetting.getVSR(false), 1);
                    if (Utility.isSupport16KSampleRate())
                    {
                        Vsr.SetVsrUse16kModel(true);
                        Vsr.RemoveAllCommandEx(VocabSetting.getVSR(true), 1);
                    }
				}
				else
				{
					Log.w("[handleMessage] CloseSyncTrainer fail: 8k:%d 16k:%d", iRes1, iRes2);
					m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_TRAIN_FAILED"));
					m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000L);
				}
				break;
			}
			case MSG_REC_START_SECOND:
				// The entry is read again from m_iIdx only to build the prompt text.
				DBObjectInfo oTag = getCurrSelTagData();
            	String szMsg, szNext;
            	
            	// Assign process message for second recording.
            	szNext = VocabSetting.getStringFromStaticIni("IDS_SECOND_TAG");
            	
            	szMsg = "\"" + oTag.command + "\"\n" + szNext;
            	
            	m_oRec.setMessage(szMsg);
            	// Template 1 with count 0 makes AudioRecListener add samples to the open trainers
            	// without reopening them or writing to waveBuffer.
            	mOrderTemplate = 1;
            	mRecordingCount = 0;
            	m_oRec.startRecording(false);
				break;
			case MSG_REC_USER_BREAK:
				m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_USER_BREAK"));
				
				// Release command from SR engine.
				Vsr.SetVsrUse16kModel(false);
				Vsr.AbortSyncTrainer(VocabSetting.getVSR(false));
				Vsr.RemoveAllCommandEx(VocabSetting.getVSR(false), 1);
				if (Utility.isSupport16KSampleRate())
				{
					Vsr.SetVsrUse16kModel(true);
					Vsr.AbortSyncTrainer(VocabSetting.getVSR(true));
					Vsr.RemoveAllCommandEx(VocabSetting.getVSR(true), 1);
				}
				
				// Keep the message for a short period.
				m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 3000L);
				break;
			case MSG_REC_TIMEOUT:
				// Same engine cleanup and delay as a user break, with the timeout text instead.
				m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_TIMEOUT"));
				
				// Release command from SR engine.
				Vsr.SetVsrUse16kModel(false);
				Vsr.AbortSyncTrainer(VocabSetting.getVSR(false));
				Vsr.RemoveAllCommandEx(VocabSetting.getVSR(false), 1);
				if (Utility.isSupport16KSampleRate())
				{
					Vsr.SetVsrUse16kModel(true);
					Vsr.AbortSyncTrainer(VocabSetting.getVSR(true));
					Vsr.RemoveAllCommandEx(VocabSetting.getVSR(true), 1);
				}
				
				// Keep the message for a short period.
				m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 3000L);
				break;
			case MSG_UI_SETSEL:
				// Only the saved list position is applied; onCreate has already restored the
				// spinner.
				if (m_iLastIdx_VoiceTag >= 0)
				{
					m_oList_VoiceTag.setSelection(m_iLastIdx_VoiceTag);
				}
            default:
                super.handleMessage(msg);
			}
		}
	}
}
