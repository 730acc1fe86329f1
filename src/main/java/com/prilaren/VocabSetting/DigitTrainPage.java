package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.cvc.PlayStreamAudio;
import com.prilaren.cvc.R;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.Digit;
import com.prilaren.utility.AdvIconifiedTextListAdapter;
import com.prilaren.utility.AudioRecorder;
import com.prilaren.utility.IconifiedText;
import com.prilaren.utility.Log;
import com.prilaren.utility.ToolKit;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Training for digit dialing. Shows the list of digit scripts; the user
 * selects one and speaks it into the microphone, which feeds the digit
 * engine's adaptation. The adaptation feature of each script is saved to a
 * file, and the trained script indexes are kept in the dynamic ini file.<BR>
 * When every script is trained, the adapted model can be used for dialing.
 */
public class DigitTrainPage extends Activity{
	/** The context menu item ID: delete record */
	private final static int MENU_DEL = 0;

	// Main UI
	/** The list view of script */
	private List<IconifiedText> m_listScript = null;
	private AdvIconifiedTextListAdapter m_listAdp = null;
	private ListView m_oList_Script = null;
	/** The label shows trained scripts/all scripts */
	private TextView m_oLabel_Num = null;
	/** The button starts the recorder to get the user's speaking voice */
	private Button m_oBtn_Train = null;
	/** The button deletes the trained model */
	private Button m_oBtn_DelModel = null;
	/** The check box controls whether the adapted model is used for dialing */
	private CheckBox m_oChkBox_Use = null;

	// Main Action
	private AudioRecorder m_oRec = null;
	private ActionHandler m_oAct = null;
	/** The digit engine handles used for adaptation */
	private int m_hDigVsr16k = 0;
	private int m_hDigVsr8k = 0;

	/** The count of recorded buffers of the current recording, -1 while not recording */
	private int mRecordingCount = -1;

	/**
	 * Backup of the user voice. The recording is written as a wave file
	 * and played back after the adaptation data is complete.
	 */
	private FileOutputStream m_streamFile_RecBuf = null;
	private DataOutputStream m_streamData_RecBuf = null;
	/**
	 * The model using flag.<BR>
	 * true - the adapted model is used for dialing.<BR>
	 * false - the adapted model is not used.
	 */
	private boolean m_bModelUse = false;
	/**
	 * The trained state (adaptation feature exists) for all scripts. It is
	 * stored to the dynamic ini file on the onPause event. The key and value define:<BR><CODE>
	 *     KEY_TRAINED_IDX ("CurrTrainIndex") = "[indexed]@...@[indexed]"<BR>
	 * true: trained,<BR>
	 * false: untrained(no any adaptation information)</CODE>
	 * */
	private boolean[] m_bTrained = null;
	/** The count for true in <code> m_bTrained </code> */
	private int m_iTrained = 0;
	private Drawable m_iconUntrain = null;
	private Drawable m_iconTrained = null;
	/** This is index for currently set script */
	private int m_iIdx = -1;

	/** The first visible script on the previous page (for example, while screen orientation change) */
	private int m_iLastIdx_Script = -1;
	/** The flag set true when the trained state changed and is not yet stored to the ini file */
	private boolean m_bTrainChanged = false;
	private boolean m_bHasDialog = false;
	/** The flag set true when screen orientation */
	private boolean m_bScreenSwitch = false;
	private boolean m_bStartAdapt = false;
	/** The last created instance of DigitTrainPage */
	public static DigitTrainPage m_oLastInst = null;

	/** Tag name for <code> Bundle </code> */
	private static final String BUND_KEY_IDX_SCRIPT = "com.prilaren.VocabSetting.DigitTrainPage.Script_idx";
	private static final String BUND_TRAIN_CHANGE = "com.prilaren.VocabSeting.DigigtTrainPage.bTrainChange";

	/** The ini section for the model information */
	public static final String MODEL_SECTION = "DigitDial";
	/** Indicate the key tag name for saved state */
	public static final String KEY_TRAINED_IDX = "CurrTrainIndex";
	/** Indicate current model state in the ini file */
	public static final String KEY_USE_MODEL = "UseAdaptedModel";
	/** The empty value in the ini file */
	public static final String VALUE_EMPTY = "";
	/** The "NULL" value in the ini file */
	public static final String VALUE_NULL = "NULL";
	/** Indicates model state is not used in the ini file */
	public static final int VALUE_MODEL_UNUSE = 0;
	/** Indicates model state is used in the ini file */
	public static final int VALUE_MODEL_USE = 1;
	/** Indicate the file name stored the trained information */
	public static final String MODEL_FILENAME = "DigitModel.bin";
	/** Indicate the file name stored the adaptation information */
	public static final String FEATURE_FILENAME = "DigFea_%d.acf";

	/** Messages for the action handler */
	private static final int MSG_REC_ADD_SAMPLES_OK = 1;
	private static final int MSG_REC_DISMISS_RECORDER = 2;
	private static final int MSG_UI_SETSEL = 3;
	private static final int MSG_REC_NEXT = 4;
	private static final int MSG_REC_CONFIRM = 5;
	private static final int NUM_CALLBACK_TIMEOUT = 125;

	/** Event handler: click script */
	private AdapterView.OnItemClickListener ItemClickListener_List = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			m_iIdx = position;
			m_listAdp.setIndexedItm(m_iIdx, true);
			m_oBtn_Train.setEnabled(m_iIdx >= 0);
		}
	};

	/** Event handler: long press selects the script before the context menu */
	private AdapterView.OnItemLongClickListener ItemLongClickListener_List = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			m_iIdx = position;
			m_listAdp.setIndexedItm(m_iIdx, true);
			m_oBtn_Train.setEnabled(m_iIdx >= 0);
			return false; // Let the context menu show up
		}
	};

	/** Event handler: record script */
	private View.OnClickListener BtnClickListener_Rec = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// m_iIdx must be a valid index here; the train button is enabled only when it is at
			// least 0.
			IconifiedText oItm = (IconifiedText)m_listAdp.getItem(m_iIdx);
			String szExt =  VocabSetting.getStringFromStaticIni("IDS_EXTRA_LINE");

			// The callback ignores buffers while the count is -1.
			mRecordingCount = 0; // Must put before showing dialog
			m_oRec.setMessage(String.format("%s\n\"%s\"%s",
					VocabSetting.getStringFromStaticIni("IDS_RECORD_AFTER_BEEP"),
					oItm.getText(),
					(szExt != null && szExt.length() > 0) ? String.format("\n\n%s", szExt) : ""
					));
			m_oRec.setProgressMax(6);

			// The lock is not reference counted, so one release frees it however often each
			// recording acquires it.
			mWakeLock.acquire();
			showDialog(1); // recorder dialog
			m_oRec.startRecording(true);
		}
	};

	/** Event handler: delete model */
	private View.OnClickListener BtnClickListener_DelModel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(3); // delete model confirm dialog
		}
	};

	/** Event handler: use model */
	private View.OnClickListener ClickListener_UseModel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stored to the ini at once, unlike trained states, which are stored on pause.
			m_bModelUse = m_oChkBox_Use.isChecked();
			VocabSetting.setIntToDynamicIni(MODEL_SECTION, KEY_USE_MODEL, m_bModelUse ? VALUE_MODEL_USE : VALUE_MODEL_UNUSE);
		}
	};

	/** Event handler: confirm deleting the model */
	private android.content.DialogInterface.OnClickListener DelDlgListener = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton){
			case DialogInterface.BUTTON1:
				File oFile = null;
				// Only the feature files of trained scripts are deleted.
				for(int a=m_bTrained.length-1; a>=0; --a){
					if(m_bTrained[a]){
						oFile = new File(getFeatureFilename(m_oLastInst, a));
						if(oFile != null){
							oFile.delete();
						}
					}
				}
				// The engines are closed and reopened to drop their adaptation data.
				releaseDigitEngine(m_hDigVsr8k, false);
				m_hDigVsr8k = getDigitEngine(false);
				if (Utility.isSupport16KSampleRate()) {
					releaseDigitEngine(m_hDigVsr16k, true);
					m_hDigVsr16k = getDigitEngine(true);
				}
				Arrays.fill(m_bTrained, false);
				m_iTrained = 0;
				// With everything untrained this is 0, unless the list is empty.
				m_iIdx = getFirstUntrained();
				m_listAdp.setIndexedItm(m_iIdx, true);
				m_bModelUse = false;
				m_oChkBox_Use.setChecked(false);
				m_oBtn_Train.setEnabled(true);
				VocabSetting.setStringToDynamicIni(MODEL_SECTION, "AdaptModelFile", VALUE_NULL);
				VocabSetting.setIntToDynamicIni(MODEL_SECTION, KEY_USE_MODEL, VALUE_MODEL_UNUSE);

				updateCurrentStatus();
				m_bTrainChanged = true;
				break;
			default:
				break;
			}
		}
	};

	/** The event handler for real recording voice */
	private AudioRecorder.AudioRecorderCallback AudioRecListener = new AudioRecorder.AudioRecorderCallback() {
		@Override
		public int OnAudioRecListener(short[] buf, int iTotalSize, boolean bStart, boolean bEnd) {
			// Index 0 always holds the 8k data, which feeds the 8k engine and the wave file. Index
			// 1 exists only with 16k support.
			short[][] audioBuf; // 0: 8k, 1: 16k
			boolean needClose = false;

			if (Utility.isSupport16KSampleRate()) {
				audioBuf = new short[2][];
				audioBuf[0] = Utility.convert16kAudioTo8k(buf);
				audioBuf[1] = buf;
			} else {
				audioBuf = new short[1][];
				audioBuf[0] = buf;
			}

			// break adapt skips straight to closing the backup stream.
			adapt:
			if(mRecordingCount != -1) {
				int retCode8k = 0;
				int retCode16k = 0;

				if(bStart){
					Log.i("[OnAudioRecListener] Callback first into");
					try {
						// The name must match the file played back in MSG_REC_ADD_SAMPLES_OK from
						// getFilesDir.
						m_streamFile_RecBuf = m_oLastInst.openFileOutput("DigitTrain.wav", MODE_PRIVATE);
						m_streamData_RecBuf = new DataOutputStream(m_streamFile_RecBuf);
						ToolKit.writeTempWaveHeader(m_streamData_RecBuf);
					} catch (IOException e) {
						Log.i("[OnAudioRecListener] Callback create temp file fail");
						if (m_streamData_RecBuf != null) {
							try {
								m_streamData_RecBuf.close();
							} catch (IOException e1) {
							}
						}
						// Without a stream, recording and adaptation go on with no backup; the
						// writes below are skipped.
						m_streamData_RecBuf = null;
					}

					// SetDigitUse16kModel selects the model before each Digit call, so it must be
					// set again before every 8k or 16k engine call.
					Digit.SetDigitUse16kModel(false);
					retCode8k = Digit.StartSetAdaptData(m_hDigVsr8k, (short) m_iIdx);

					if (Utility.isSupport16KSampleRate()) {
						Digit.SetDigitUse16kModel(true);
						retCode16k = Digit.StartSetAdaptData(m_hDigVsr16k, (short) m_iIdx);
					}

					// retCode16k stays 0 when there is no 16k engine, so only the 8k result
					// decides.
					if(retCode8k != 0 || retCode16k != 0){
						Log.i("[OnAudioRecListener] Callback first DigitStartSetAdaptData fail, ret8k=%d, ret16k=%d", retCode8k, retCode16k);
						stopAction(true, false);
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_SYS_FAIL"));
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 300);
						needClose = true;
						break adapt;
					}
					// m_bStartAdapt makes sure adaptation is stopped once. It is cleared by
					// whichever path stops it: end of recording, MSG_REC_ADD_SAMPLES_OK or
					// onPause.
					m_bStartAdapt = true;
					Log.i("[OnAudioRecListener] Callback first leave");
				}

				if(bEnd){
					if (m_bStartAdapt) {
						Log.d("[DigitTrain] StopSetAdapt");
						Digit.SetDigitUse16kModel(false);
						Digit.StopSetAdaptData(m_hDigVsr8k, false);
						if (Utility.isSupport16KSampleRate()) {
							Digit.SetDigitUse16kModel(true);
							Digit.StopSetAdaptData(m_hDigVsr16k, false);
						}
						m_bStartAdapt = false;
					}
					// Only an end with iTotalSize of 1 is handled as a user break. Other end
					// callbacks return without touching the UI.
					if (iTotalSize != 1) {
						return 0;
					}
					// The recorder has already ended, so only the count is cleared and the stop
					// API is called.
					stopAction(false, true);
					Log.i("[OnAudioRecListener] Got user recording break!");
					m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_USER_BREAK"));
					m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 3000);
					needClose = true;
				}else{
					try {
						if (m_streamData_RecBuf != null) {
							m_streamData_RecBuf.write(ToolKit.convShortArray2ByteArray(audioBuf[0], 0, audioBuf[0].length));
						}
					} catch (IOException e) {
					}

					mRecordingCount++;

					Digit.SetDigitUse16kModel(false);
					retCode8k = Digit.SetAdaptData(m_hDigVsr8k, audioBuf[0], audioBuf[0].length);
					retCode16k = Digit.DigitRecog_Msg_Viterbi_Finished; // treated as complete when there is no 16k engine
					if (Utility.isSupport16KSampleRate()) {
						Digit.SetDigitUse16kModel(true);
						retCode16k = Digit.SetAdaptData(m_hDigVsr16k, audioBuf[1], audioBuf[1].length);
					}

					// -4: adaptation data complete, -5: time-out, -3: more data needed
					if(retCode8k == Digit.DigitRecog_Msg_Viterbi_Finished &&  retCode16k == Digit.DigitRecog_Msg_Viterbi_Finished){
						// Successful adaptation
						Log.i("[OnAudioRecListener] Callback DigitSetAdaptData ret OK");
						m_oRec.stopRecording();
						// Finish stream
						if (m_streamData_RecBuf != null) {
							try {
								// The header size assumes 80*8 two-byte samples per counted
								// buffer. For example, 10 buffers give 10 * 80 * 8 * 2 = 12800
								// bytes of audio.
								ToolKit.writeTempWaveHeaderSize(m_streamFile_RecBuf, m_streamData_RecBuf, mRecordingCount * 80 * 8 * 2);
								m_streamData_RecBuf.close();
							} catch (IOException e) {
								Log.e("[OnAudioRecListener] Finish output stream fail", e);
							}
						}else{
							Log.w("[OnAudioRecListener] Warning: The output stream not found");
						}
						m_streamData_RecBuf = null;
						// Resetting to -1 makes any later callback skip the adaptation block.
						mRecordingCount = -1;
						m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_ADD_SAMPLES_OK));
					}else if(retCode8k == Digit.DigitRecog_Msg_Viterbi_Timeout || retCode16k == Digit.DigitRecog_Msg_Viterbi_Timeout || mRecordingCount >= NUM_CALLBACK_TIMEOUT){
						Log.i("[OnAudioRecListener] Callback addSample time-out");
						stopAction(true, true);
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_TIMEOUT"));
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
						needClose = true;
					}else if(retCode8k != Digit.DigitRecog_Msg_Viterbi_Need_More_Samples && retCode16k != Digit.DigitRecog_Msg_Viterbi_Need_More_Samples){
						Log.i("[OnAudioRecListener] Callback addSample ret fail, ret8k=%d, ret16k=%d", retCode8k, retCode16k);
						stopAction(true, true);
						m_oRec.setMessage(VocabSetting.getStringFromStaticIni("IDS_MSG_SYS_FAIL"));
						m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER), 2000);
						needClose = true;
					}
				}
			}

			// This closes the backup on the failure and break paths; the success path has already
			// closed and cleared it.
			if (needClose && m_streamData_RecBuf != null) {
				try {
					m_streamData_RecBuf.close();
				} catch (IOException e) {
				}
				m_streamData_RecBuf = null;
			}

			return 0;
		}
	};

	/** Set index of list view, work for screen orientation. */
	private Runnable m_oRun_SetIdx = new Runnable() {
		@Override
		public void run() {
			m_oAct.sendMessage(m_oAct.obtainMessage(MSG_UI_SETSEL));
		}
	};

	/** Create digit train page */
	@Override
	public void onCreate(Bundle savedState){
		super.onCreate(savedState);

		m_oLastInst = this;
		m_bTrainChanged = false; // all of the value set to initial

		setVolumeControlStream(AudioManager.STREAM_SYSTEM);

		PageTitle.SetTitle_BeforeSetContent(this);
		setContentView(R.layout.page_digittrain);

		m_iconUntrain = getResources().getDrawable(R.drawable.null_icon2);
		m_iconTrained = getResources().getDrawable(R.drawable.trained2);

		// A handle of 0 means no engine. Without 16k support the 16k handle always stays 0.
		m_hDigVsr8k = getDigitEngine(false);
		m_hDigVsr16k = Utility.isSupport16KSampleRate() ? getDigitEngine(true) : 0;

		// The 8k engine's script count sets the list size and the length of m_bTrained.
		m_listScript = loadDigitTrainScript(m_hDigVsr8k);
		m_bModelUse = isDigitModelUsed();

		AdvIconifiedTextListAdapter.setIndexedIcon(getResources().getDrawable(R.drawable.current));
		m_listAdp = new AdvIconifiedTextListAdapter(this);
		m_listAdp.setListItems(m_listScript);

		m_oList_Script = (ListView)findViewById( R.id.listDigitTrain);
		m_oList_Script.setAdapter(m_listAdp);
		m_oList_Script.setOnItemClickListener(ItemClickListener_List);
		m_oList_Script.setOnItemLongClickListener(ItemLongClickListener_List);
		m_oList_Script.setNextFocusLeftId(R.id.btnDigitTrain);
		m_oList_Script.setNextFocusRightId(R.id.btnDigitTrain);
		registerForContextMenu(m_oList_Script);

		m_oBtn_Train = (Button)findViewById(R.id.btnDigitTrain);
		m_oBtn_Train.setOnClickListener(BtnClickListener_Rec);
		m_oBtn_Train.setText(VocabSetting.getStringFromStaticIni("IDS_RECORD"));
		m_oBtn_Train.setNextFocusLeftId(R.id.listDigitTrain);
		m_oBtn_Train.setNextFocusRightId(R.id.btnDelDigitModel);

		m_oBtn_DelModel = (Button)findViewById(R.id.btnDelDigitModel);
		m_oBtn_DelModel.setOnClickListener(BtnClickListener_DelModel);
		m_oBtn_DelModel.setText(VocabSetting.getStringFromStaticIni("IDS_DELETE_MODEL"));
		m_oBtn_DelModel.setNextFocusLeftId(R.id.btnDigitTrain);
		m_oBtn_DelModel.setNextFocusRightId(R.id.useDigitModel);

		m_oChkBox_Use = (CheckBox)findViewById(R.id.useDigitModel);
		m_oChkBox_Use.setText(VocabSetting.getStringFromStaticIni("IDS_USE_ADAPTED_SA_MODEL"));
		m_oChkBox_Use.setOnClickListener(ClickListener_UseModel);
		m_oChkBox_Use.setNextFocusLeftId(R.id.btnDelDigitModel);
		m_oChkBox_Use.setNextFocusRightId(R.id.listDigitTrain);
		m_oChkBox_Use.setChecked(false);

		m_oLabel_Num = (TextView)findViewById(R.id.digitTrain_trainNum);
		TextView oLabel = (TextView)findViewById(R.id.digitTrain_temp01);
		oLabel.setText(VocabSetting.getStringFromStaticIni("IDS_DIGIT_MODEL_ADAPT"));

		PageTitle.SetTitle_AfterSetContent(this);

		// Restore state kept before screen orientation change
		if(savedState != null){
			// The restored position is applied in onResume through the posted runnable.
			m_iLastIdx_Script = savedState.getInt(BUND_KEY_IDX_SCRIPT, -1);
			m_bTrainChanged = savedState.getBoolean(BUND_TRAIN_CHANGE, false);
		}

		if (Utility.isSupport16KSampleRate()) {
			m_oRec = new AudioRecorder(this, AudioRecListener, 5, 80*8, AudioRecorder.AUDIO_FORMAT.REC_16K, AudioRecorder.AUDIO_FORMAT.REC_16K, R.drawable.btn_stop_record);
		} else {
			m_oRec = new AudioRecorder(this, AudioRecListener, 5, 80*8, AudioRecorder.AUDIO_FORMAT.REC_8K, AudioRecorder.AUDIO_FORMAT.REC_8K, R.drawable.btn_stop_record);
		}
		m_oRec.setTitle(VocabSetting.getStringFromStaticIni("IDS_RECORD"));
		m_oAct = new ActionHandler();

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(
			PowerManager.SCREEN_DIM_WAKE_LOCK |
			PowerManager.ON_AFTER_RELEASE |
			PowerManager.ACQUIRE_CAUSES_WAKEUP,
			this.getClass().getName());
		// A single release frees the lock after repeated acquire calls.
		mWakeLock.setReferenceCounted(false);
	}

	/** Destroy digit train page */
	@Override
	protected void onDestroy(){
		// Keep the first visible script
		m_iLastIdx_Script = m_oList_Script.getFirstVisiblePosition();
		// Code reaching the page through m_oLastInst sees null after this.
		m_oLastInst = null;
		super.onDestroy();
	}

	/** Resume digit train page. */
	@Override
	protected void onResume () {
		// onPause releases the engines and zeroes the handles, so they are reopened here.
		if(m_hDigVsr8k == 0) m_hDigVsr8k = getDigitEngine(false);
		if(Utility.isSupport16KSampleRate() && m_hDigVsr16k == 0){
			m_hDigVsr16k = getDigitEngine(true);
		}

		// onPause stores changed states first, so the ini is current when reloaded here.
		m_bTrained = loadTrainedStates(m_listScript.size());
		m_iIdx = getFirstUntrained();
		m_listAdp.setIndexedItm(m_iIdx, true);
		m_oList_Script.setSelection(m_iIdx);
		updateCurrentStatus(); // require valid handle
		m_oBtn_Train.setEnabled(m_iIdx >= 0);

		super.onResume();
		// Posted, so the saved position is set after the list is laid out.
		if (m_iLastIdx_Script >= 0){
			m_oAct.post(m_oRun_SetIdx);
		}
	}

	/** Pause digit train page. */
	@Override
	protected void onPause () {
		// Any running recording and its adaptation are stopped first, whether or not states
		// changed, so no later recorder callback reaches the released engines; states are stored
		// before the engines are released.
		if (m_bStartAdapt){
			Log.d("[DigitTrain] StopSetAdapt");
			stopAction(true, false);
			Digit.SetDigitUse16kModel(false);
			Digit.StopSetAdaptData(m_hDigVsr8k, true);
			if (Utility.isSupport16KSampleRate()){
				Digit.SetDigitUse16kModel(true);
				Digit.StopSetAdaptData(m_hDigVsr16k, true);
			}
			m_bStartAdapt = false;
		}
		if(m_bTrainChanged){
			saveTrainedStates(m_bTrained);
			releaseDigitEngine(m_hDigVsr8k, false);
			if (Utility.isSupport16KSampleRate()){
				releaseDigitEngine(m_hDigVsr16k, true);
			}
			Log.d("[onPause] releaseDigitEngine");
			// Zeroed handles make onResume open new engines.
			m_hDigVsr16k = m_hDigVsr8k = 0;
			// Model training starts only when all scripts are trained and the pause was not marked
			// by onSaveInstanceState.
			if (!m_bScreenSwitch && m_iTrained >= m_listScript.size()) {
				if (!VocabSetting.startDigitTraining(0, null))
					Toast.makeText(DigitTrainPage.this, VocabSetting.getStringFromStaticIni("IDS_SA_TRAIN_FAIL1"), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(DigitTrainPage.this, VocabSetting.getStringFromStaticIni("IDS_SA_TRAIN_RUN"), Toast.LENGTH_LONG).show();
			}
		}else{
			releaseDigitEngine(m_hDigVsr8k, false);
			if (Utility.isSupport16KSampleRate()){
				releaseDigitEngine(m_hDigVsr16k, true);
			}
			m_hDigVsr16k = m_hDigVsr8k = 0;
		}

		if ((mWakeLock != null) && (mWakeLock.isHeld()))
			mWakeLock.release();

		// The orientation mark holds for one pause only.
		m_bScreenSwitch = false;
		super.onPause();
	}

	/** Save instance state */
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// The recorder dialog and its recording are removed before the state is saved, so no
		// recording survives the orientation change.
		if (m_bHasDialog) {
			// Auto stop listen while screen reorientation
			m_oRec.stopRecording();
			removeDialog(1);
			m_bHasDialog = false;
		}
		super.onSaveInstanceState(outState);
		outState.putInt(BUND_KEY_IDX_SCRIPT, m_oList_Script.getFirstVisiblePosition());
		// Stored only when true; the restore default is false.
		if (m_bTrainChanged) {
			outState.putBoolean(BUND_TRAIN_CHANGE, m_bTrainChanged);
			Log.d("[onSaveInstanceState]");
		}
		// This marks the next onPause so it does not start model training.
		m_bScreenSwitch = true;
	}

	/**
	 * Display dialogs rely on dialog ID
	 *
	 * @param id indicate which dialog will showing: 1 recorder, 3 delete model confirm
	 * */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog oDlgBud = null;
		if (id == 1) {
			// m_bHasDialog tracks only the recorder dialog (id 1); id 3 is the delete confirm.
			if(m_bHasDialog){
				// Remove the previous recorder dialog before creating another one
				removeDialog(id);
			}
			m_bHasDialog = true;
			oDlgBud = m_oRec.createDialog();
		}else if (id == 3) {
			oDlgBud = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(VocabSetting.getStringFromStaticIni("IDS_DELETE"))
				.setIcon(android.R.drawable.star_big_on)
				.setMessage(VocabSetting.getStringFromStaticIni("IDS_DELETE_DIGIT_MODEL_CONFIRM"))
				.setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"), DelDlgListener)
				.setNegativeButton(VocabSetting.getStringFromStaticIni("IDS_NO"), DelDlgListener)
				.create();
		}
		return oDlgBud;
	}

	/** Create context menu for delete record */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Clearing keeps repeated opens from adding the item twice.
		menu.clear();
		MenuItem oItem = menu.add(0, MENU_DEL, 0, VocabSetting.getStringFromStaticIni("IDS_DELETE_RECORD"));
		oItem.setIcon(R.drawable.delete);
		// m_iIdx is set by the long click listener before the menu is created.
		oItem.setEnabled(isTrained(m_iIdx));
	}

	/**
	 * Click context menu.
	 *
	 * @param item The selected menu item
	 * */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d("[onContextItemSelected] Menu item %d clicked at %d", item.getItemId(), m_iIdx);
		switch(item.getItemId()) {
			case MENU_DEL: {
				new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(VocabSetting.getStringFromStaticIni("IDS_DELETE"))
					.setIcon(android.R.drawable.star_big_on)
					.setMessage(VocabSetting.getStringFromStaticIni("IDS_DELETE_RECORD_CONFIRM"))
					.setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							File oFile = new File(getFeatureFilename(DigitTrainPage.this, m_iIdx));
							if(oFile != null) oFile.delete();
							m_listAdp.setIcon(m_iconUntrain, m_iIdx);
							setTrainedState(m_iIdx, false);
							// The item is enabled only for a trained script, so the count stays in
							// step.
							m_iTrained--;
							m_listAdp.setIndexedItm(m_iIdx, false);
							// Any deleted record leaves the model incomplete, so its use is
							// switched off.
							if (m_iTrained < m_listScript.size()) {
								m_bModelUse = false;
								VocabSetting.setIntToDynamicIni(MODEL_SECTION, KEY_USE_MODEL, m_bModelUse ? VALUE_MODEL_USE : VALUE_MODEL_UNUSE);
							}
							updateCurrentStatus();
						}
					})
					.setNegativeButton(VocabSetting.getStringFromStaticIni("IDS_NO"), null)
					.show();
				break;
			}
			default:
				return false;
		}
		return true;
	}

	/**
	 * @param oContext this context
	 * @return String, the language specific model file name, in the files directory when a context is given
	*/
	protected static String getModelFilename(Context oContext)	{
		String szFile = Utility.getLangFileName(oContext, MODEL_FILENAME, '.', true);
		String szPath;
		if(oContext != null){
			// Without a context only the bare file name is returned.
			szPath = new StringBuilder(oContext.getFilesDir().getAbsolutePath()).append(File.separator).append(szFile).toString();
		}else{
			szPath = szFile;
		}
		return szPath;
	}

	/**
	 * @param oContext this context
	 * @param iIdx index of the training script
	 * @return String, the language specific feature file name of the script,
	 * in the files directory when a context is given
	*/
	protected static String getFeatureFilename(Context oContext, int iIdx){
		StringBuffer oName = new StringBuffer();
		String szFile = Utility.getLangFileName(oContext, String.format(FEATURE_FILENAME, iIdx), '.', true);

		if(oContext != null){
			oName.append(oContext.getFilesDir().getAbsolutePath());
			oName.append(File.separator);
		}
		oName.append(szFile);
		return oName.toString();
	}

	/**
	 * Check model is in used or to do record for creating model.
	 *
	 * @return	<code>true</code>: model is in used<BR>
	 * 			<code>false</code>: model is not in used
	 * */
	protected static boolean isDigitModelUsed(){
		return (VocabSetting.getIntFromDynamicIni(MODEL_SECTION, KEY_USE_MODEL) == VALUE_MODEL_USE);
	}

	/** Show current status of list of script, include status of train results and enable of buttons. */
	private void updateCurrentStatus(){
		final int iTotal = m_listAdp.getCount();
		final Drawable iconTrained = m_iconTrained;
		final Drawable iconUntrain = m_iconUntrain;

		for(int k=0; k<iTotal; ++k){
			// m_bTrained must have at least as many entries as the adapter; both come from
			// m_listScript.
			m_listAdp.setIcon(m_bTrained[k] ? iconTrained : iconUntrain, k);
		}
		m_oList_Script.setSelection(m_iIdx >= 0 ? m_iIdx : 0);

		// For example, 3 of 10 trained shows "3/10".
		m_oLabel_Num.setText(new StringBuilder().append(m_iTrained).append("/").append(iTotal).toString());
		if(m_oBtn_DelModel != null){
			m_oBtn_DelModel.setEnabled(m_iTrained > 0);
		}
		if(m_oChkBox_Use != null){
			// Only allow using the model when every script is trained
			m_oChkBox_Use.setEnabled(m_iTrained >= m_listScript.size());
			m_oChkBox_Use.setChecked(m_bModelUse);
		}
	}

	/** Stop recording while click stop button or recording finished(when timeout will call too) */
	private void stopAction(boolean recStop, boolean callStopAPI){
		// recStop is false when the recorder has already ended. The count is always reset so
		// callbacks stop adapting.
		if(recStop) m_oRec.stopRecording();
		mRecordingCount = -1;
		if(callStopAPI){
			Digit.SetDigitUse16kModel(false);
			Digit.StopSetAdaptData(m_hDigVsr8k, false);
			if (Utility.isSupport16KSampleRate()){
				Digit.SetDigitUse16kModel(true);
				Digit.StopSetAdaptData(m_hDigVsr16k, false);
			}
		}
	}

	/**
	 * Build Digit engine object.
	 *
	 * @param	is16k determine to create Digit engine for 16k sample rate or not
	 * @return
	 * 			0: fail, include load data fail and Digit handle can't be null<BR>
	 * 			otherwise: handle
	 */
	protected static int getDigitEngine(boolean is16k){
		int iDig = 0;
		int res = 0;
		try{
			Digit.SetDigitUse16kModel(is16k);
			// There is room for 10 language ids; only the first is used.
			short[] langID = new short[10];

			res = Digit.GetSupportLang(langID);
			// A positive result means at least one supported language.
			if (res > 0) {
				Log.d("[getDigitEngine] lang id=%d", langID[0]);
				iDig = Digit.OpenAdaptation(langID[0], null, null);
				if(iDig == 0){
					Log.e("[getDigitEngine] Digit VSR is null");
				}
			}
			else {
				Log.e("[getDigitEngine] no support Digit engine");
				iDig = 0;
			}
		}
		catch(Exception ex){
			Log.e("[getDigitEngine] fail", ex);
		}
		return iDig;
	}

	/** Release Digit engine object.
	 *
	 * @param iDig the handle object was created by <code>getDigitEngine</code> function
	 * @param is16k determine to release Digit engine for 16k sample rate or not
	 * @return
	 * 		<code>false</code>: fail<BR>
	 * 		<code>true</code>: success
	 **/
	protected static boolean releaseDigitEngine(int iDig, boolean is16k){
		boolean bRes = false;
		// A handle of 0 is skipped and false is returned.
		if(iDig != 0){
			Digit.SetDigitUse16kModel(is16k);
			int iRes = Digit.CloseAdaptation(iDig);
			if(iRes != 0){
				Log.e("[releaseDigitEngine] CloseAdaptation fail: %d", iRes);
			}else{
				bRes = true;
			}
		}
		return bRes;
	}

	/**
	 * Load script for training.
	 *
	 * @param hDig the created dialing engine handle, used to get voice scripts
	 * @return list object can fill to <code>ListView</code> adapter
	 * */
	private List<IconifiedText> loadDigitTrainScript(int hDig){
		List<IconifiedText> oArrays = new ArrayList<IconifiedText>();
		IconifiedText item = null;
		String szDigit10 = VocabSetting.getStringFromStaticIni("IDS_EXTRA_DIGIT_10");
		char[] cBuf = new char[128];
		int iIdxDef = 0;
		int iScript = Digit.GetScript(hDig, (short)iIdxDef, cBuf);	// Get count of sentences
		// A negative count leaves the loop unrun, so the list is empty.
		if(iScript < 0){
			Log.w("[loadDigitTrainScript] GetScript fail", iScript);
		}
		StringBuffer szScript = new StringBuffer();

		for(int k=0; k<iScript; ++k){
			Digit.GetScript(hDig, (short) k, cBuf);
			szScript.setLength(0);
			// The script is null-terminated within the 128-char buffer. '-' becomes a space, and
			// "10" becomes the IDS_EXTRA_DIGIT_10 text, with a++ skipping the '0'.
			for(int a=0; cBuf[a] != '\0'; ++a){
				if(cBuf[a] == '-'){
					szScript.append(' ');
				}else if(cBuf[a] == '1' && cBuf[a+1] == '0'){
					szScript.append(szDigit10);
					a++;
				}else{
					szScript.append(cBuf[a]);
				}
			}
			item = new IconifiedText(szScript.toString(), m_iconUntrain);
			oArrays.add(item);
		}
		return oArrays;
	}

	/**
	 * Restore list of trained record from table file.
	 *
	 * @param iCount the amount of scripts, provide for array initiation
	 * @return boolean array which number of element is same with script training list,
	 * the true means this script is trained.
	 * */
	private boolean[] loadTrainedStates(int iCount){
		boolean[] bResults = new boolean[iCount];
		String szTred = VocabSetting.getStringFromDynamicIni(MODEL_SECTION, KEY_TRAINED_IDX);
		Arrays.fill(bResults, false);
		m_iTrained = 0;
		Log.i("[loadTrainedStates] Got trained index: \"%s\"", szTred);

		if(szTred == null
			|| szTred.compareTo(VALUE_EMPTY) == 0
			|| szTred.compareTo(VALUE_NULL) == 0)
			return bResults;

		// "5@3@0" yields 5, 3 and 0, and StringTokenizer skips empty tokens. Out-of-range indexes
		// are ignored, and the first non-number stops parsing while keeping the earlier ones.
		StringTokenizer oEmu = new StringTokenizer(szTred, "@");
		String szValue = null;
		int iVal;

		while(oEmu.hasMoreElements()){
			try{
				szValue = oEmu.nextToken();
				iVal = Integer.valueOf(szValue).intValue();
			}catch(NoSuchElementException ex){
				Log.e("[loadTrainedStates] nextToken fail", ex);
				break;
			}catch(NumberFormatException ex){
				Log.e("[loadTrainedStates] valueOf fail %s", ex, szValue);
				break;
			}
			if(iVal < 0 || iVal >= bResults.length) continue;
			bResults[iVal] = true;
			m_iTrained++;
		}
		return bResults;
	}

	/**
	 * Read trained record index from table file.
	 *
	 * @return index of trained scripts
	 * */
	protected static Integer[] loadTrainedIndex(){
		// Null, empty and "NULL" values all give an empty array.
		Integer[] oArray = new Integer[0];
		ArrayList<Integer> oArrays;

		oArrays = new ArrayList<Integer>(16);
		String szTred = VocabSetting.getStringFromDynamicIni(MODEL_SECTION, KEY_TRAINED_IDX);
		if(szTred == null
			|| szTred.compareTo(VALUE_EMPTY) == 0
			|| szTred.compareTo(VALUE_NULL) == 0)
			return oArray;

		// Unlike loadTrainedStates, indexes are not range checked here. A non-number stops parsing
		// and returns the indexes read so far.
		StringTokenizer oEmu = new StringTokenizer(szTred, "@");
		String szValue = null;
		Integer iVal;

		while(oEmu.hasMoreElements()){
			try{
				szValue = oEmu.nextToken();
				iVal = new Integer(szValue);
			}catch(NoSuchElementException ex){
				Log.e("[loadTrainedStates] nextToken fail", ex);
				break;
			}catch(NumberFormatException ex){
				Log.e("[loadTrainedStates] valueOf %s fail", ex, szValue);
				break;
			}
			oArrays.add(iVal);
		}
		oArray = oArrays.toArray(oArray);
		return oArray;
	}

	/**
	 * Store trained result information to table file. The set of key/value format: <BR><CODE>
	 * ([KEY_TRAINED_IDX]=)[indexed]@...@[indexed]</CODE><BR></BR>
	 *
	 * @param bTrain boolean array which all of the true index saved to table, may be null
	 * */
	private void saveTrainedStates(boolean[] bTrain){
		String szVal = VALUE_EMPTY;
		boolean bVal = false;

		if(bTrain != null){
			// Indexes are written in descending order, so trained {0,3,5} gives "5@3@0". Nothing
			// trained gives the empty value, which the loaders read as no trained script.
			for(int a=bTrain.length-1; a>=0; a--){
				if(bTrain[a]){
					szVal = new StringBuilder(szVal).append(bVal ? "@" : VALUE_EMPTY).append(Integer.toString(a)).toString();
					bVal = true;
				}
			}
		}

		Log.i("[saveTrainedStates] Set trained index: \"%s\"", szVal);
		VocabSetting.setStringToDynamicIni(MODEL_SECTION, KEY_TRAINED_IDX, szVal);
		m_bTrainChanged = false;
	}

	/**
	 * Save training feature to file. The file holds the 8k and 16k feature
	 * sizes followed by the 8k feature and, for 16k, the 16k feature.
	 * Errors are only logged and <b>false</b> is returned.
	 * 
	 * @param digVsr8k the dialing engine for 8k sample rate
	 * @param digVsr16k the dialing engine for 16k sample rate
	 * @param iIdx the indexed item on script list 
	 * @param is16k saving element for 16k or 8k Digit engine
	 * */
	private boolean saveFeature(int digVsr8k, int digVsr16k, int iIdx, boolean is16k){
		boolean bRes = false;
		Digit.SetDigitUse16kModel(false);
		// Passing null returns the feature size; the second call below fills the buffer.
		int iData8k = Digit.GetAdaptFeature(digVsr8k, iIdx, null); // size
		int iData16k = 0;
		if (is16k) {
			Digit.SetDigitUse16kModel(true);
			iData16k = Digit.GetAdaptFeature(digVsr16k, iIdx, null); // size
		}
		String szFile = getFeatureFilename(this, iIdx);
		
		// Any size of 0 or less aborts without writing a file.
		if(iData8k <= 0 || (is16k && iData16k <= 0) || szFile == null){
			Log.e("[saveFeature] GetAdaptFeature(%d) fail", iIdx);
		}else{
			byte[] byData8k = new byte[iData8k];
			// Without 16k this array has length 0 and is not written.
			byte[] byData16k = new byte[iData16k];
			Digit.SetDigitUse16kModel(false);
			int res8k = Digit.GetAdaptFeature(digVsr8k, iIdx, byData8k); // tmpbuffer
			int res16k = 0;
			if (is16k) {
				Digit.SetDigitUse16kModel(true);
				res16k = Digit.GetAdaptFeature(digVsr16k, iIdx, byData16k); // tmpbuffer
			}
			
			if (res8k == 0 && res16k == 0) {
				try	{
					// File layout: 8k size, 16k size (0 without 16k), 8k feature bytes, then the
					// 16k bytes only for 16k. Sizes 1000 and 0 give a file of 8 + 1000 bytes.
					DataOutputStream oData = new DataOutputStream(new FileOutputStream(szFile));
					oData.writeInt(iData8k);
					oData.writeInt(iData16k);
					oData.write(byData8k);
					if (is16k)
						oData.write(byData16k);
					oData.close();
					bRes = true;
				} catch (IOException ex) {
					Log.e("", ex);
				}
			} else {
				Log.e("[saveFeature] GetAdaptFeature(%d) fail", iIdx);
			}
		}
		return bRes;
	}

	/**
	 * Trained state setter<P/>
	 * Coding Rule:<P/>
	 *     1. Report only warning log while argument of <code> iIdx</code> error.<BR>
	 *     2. Report only warning log while do set operation on <code> m_bTrained=null</code><BR>
	 *
	 * @param iIdx indexed of script training list
	 * @param bTrained indicator to set, see <code>m_bTrained</code> for detail
	 **/
	public boolean setTrainedState(int iIdx, boolean bTrained){
		boolean bRes = false;
		if(m_bTrained == null){
			Log.w("[setTrainedState] Error: Script training state not initiated");
		}else if(iIdx < 0 || m_listScript == null || iIdx >= m_listScript.size()){
			Log.w("[setTrainedState] Error: Script index(%d) out of bound (0 to %d)", iIdx, (m_listScript != null) ? m_listScript.size() : 0);
		}else{
			m_bTrained[iIdx] = bTrained;
			m_bTrainChanged = true;
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Reset trained status for all scripts.
	 * Note: <code>m_bTrainChanged</code> will be set to false.
	 *
	 * @return
	 * 		true: success<BR>
	 * 	 	false: null pointer fail
	 * */
	public boolean cleanAllTrainedState(){
		boolean bRes = false;
		if(m_listScript == null){
			Log.w("[cleanAllTrainedState] Error: Script list is empty");
		}else if(m_bTrained == null){
			Log.w("[cleanAllTrainedState] Error: Script training state not initiated");
		}else{
			// m_iTrained and the ini are left unchanged, and a clean flag means the next pause
			// does not store this.
			Arrays.fill(m_bTrained, false);
			m_bTrainChanged = false;
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Check got trained.
	 *
	 * @param iIdx the element in list of training scripts
	 * @return
	 * 		false: not train<BR>
	 *		true: trained
	 * */
	public boolean isTrained(int iIdx){
		// There is no range check, so a loaded m_bTrained needs an index inside it.
		return m_bTrained != null && m_bTrained[iIdx];
	}

	/**
	 * Get the index of next untrained script.<BR>
	 * Procedure:<BR>
	 *	1. search(<code> iIdx</code> to last), <code> iIdx</code> is reset to 0 when out of range or last<BR>
	 *	2. search(first to before <code> iIdx</code>)<BR>
	 *
	 * @param iIdx start position of searching
	 * @return
	 * 		-1: all scripts are trained<BR>
	 * 	 	others: index of next untrained script
	 * */
	public int getNextUntrained(int iIdx){
		int iRes = -1;
		// The last index also wraps to 0. With 5 scripts and {0,2,3} trained, a start of 2 finds
		// 4, and a start of 4 restarts at 0 and finds 1.
		if(iIdx < 0 || iIdx >= m_listScript.size() - 1) iIdx = 0;
		int k;

		// This picks the smallest untrained index from iIdx to the end. The loop below runs only
		// when there is none, and takes the smallest below iIdx.
		for(k=m_listScript.size()-1; k >= iIdx; --k){
			if(isTrained(k)) continue;
			if(iRes < 0 || k < iRes) iRes = k;
		}
		if(iRes < 0){
			for(k=iIdx-1; k >= 0; --k){
				if(isTrained(k)) continue;
				if(iRes < 0 || k < iRes) iRes = k;
			}
		}
		return iRes;
	}

	/**
	 * Get first untrained script.
	 *
	 * @return get first untrained index
	 * */
	public int getFirstUntrained(){
		// -1 is reset to 0, so the search covers the whole list from the start.
		return getNextUntrained(-1);
	}

	/** Process handler for the automatic actions of recording and training */
	class ActionHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_REC_ADD_SAMPLES_OK: {
					// On success adaptation is stopped here rather than in the callback.
					if (m_bStartAdapt) {
						Log.d("[DigitTrain] StopSetAdapt");
						Digit.SetDigitUse16kModel(false);
						Digit.StopSetAdaptData(m_hDigVsr8k, true);
						if (Utility.isSupport16KSampleRate()) {
							Digit.SetDigitUse16kModel(true);
							Digit.StopSetAdaptData(m_hDigVsr16k, true);
						}
						m_bStartAdapt = false;
					}
					// The recorder is dismissed first and the confirm dialog follows 100 ms later,
					// while the backup wave is played back.
					m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_DISMISS_RECORDER));
					m_oAct.sendMessageDelayed(m_oAct.obtainMessage(MSG_REC_CONFIRM), 100);
					PlayStreamAudio player = Utility.getPlayStreamAudio();
					player.clearItems();
					String appDir = getFilesDir().getAbsolutePath();
					player.addWaveFileAudioItem(new StringBuilder(appDir).append('/').append("DigitTrain.wav").toString());
					player.play(false, false);
					break;
				}
				case MSG_REC_DISMISS_RECORDER:
					m_oRec.stopRecording();
					if(m_bHasDialog){
						// The wake lock is released here only while the recorder dialog exists;
						// onPause also releases it.
						mWakeLock.release();
						dismissDialog(1);
					}
					break;
				case MSG_UI_SETSEL:
					if (m_iLastIdx_Script >= 0){
						m_oList_Script.setSelection(m_iLastIdx_Script);
					}
					break;
				case MSG_REC_NEXT: {
					m_iIdx = getNextUntrained(m_iIdx);
					m_listAdp.setIndexedItm(m_iIdx, true);
					m_oBtn_Train.setEnabled(m_iIdx >= 0);

					if (m_iIdx >= 0) {
						// The list scrolls only when the next script is outside the visible rows.
						if (m_iIdx < m_oList_Script.getFirstVisiblePosition() || m_iIdx > m_oList_Script.getLastVisiblePosition()) {
							m_oList_Script.setSelection(m_iIdx);
						}
						// This chains the next untrained script by simulating a click on the train
						// button; it stops at -1, when all are trained.
						BtnClickListener_Rec.onClick(m_oBtn_Train);
					}
					break;
				}
				case MSG_REC_CONFIRM: {
					new AlertDialog.Builder(DigitTrainPage.this)
						.setCancelable(false)
						.setTitle(VocabSetting.getStringFromStaticIni("IDS_DIGIT_TRAINER"))
						.setIcon(android.R.drawable.star_big_on)
						.setMessage(VocabSetting.getStringFromStaticIni("IDS_DIGIT_CONFIRM_REC"))
						.setPositiveButton(VocabSetting.getStringFromStaticIni("IDS_YES"), new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The feature is saved only after the user confirms. On failure
								// the trained state is unchanged and no next recording starts.
								if(!saveFeature(m_hDigVsr8k, m_hDigVsr16k, m_iIdx, Utility.isSupport16KSampleRate())){
									Toast.makeText(m_oLastInst, VocabSetting.getStringFromStaticIni("IDS_DG_SAVE_FAIL"), Toast.LENGTH_LONG).show();
									Log.e("[handleMessage] saveFeature fail: MSG_REC_ADD_SAMPLES_OK");
								}else{
									// The count rises only the first time a script is trained, so
									// retraining does not inflate it.
									if(!m_bTrained[m_iIdx]) m_iTrained++;
									m_bTrained[m_iIdx] = true;

									// When every script is trained, the adapted model is switched
									// on and stored.
									if (m_iTrained >= m_listScript.size()) {
										m_bModelUse = true;
										VocabSetting.setIntToDynamicIni(MODEL_SECTION, KEY_USE_MODEL, m_bModelUse ? VALUE_MODEL_USE : VALUE_MODEL_UNUSE);
									}

									updateCurrentStatus();
									m_bTrainChanged = true;
									m_oAct.sendMessage(m_oAct.obtainMessage(MSG_REC_NEXT));
								}
							}
						})
						.setNegativeButton(VocabSetting.getStringFromStaticIni("IDS_NO"), null)
						.show();
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}	// class ActionHandler

	/** Wake Lock */
	private PowerManager.WakeLock mWakeLock;	
}
