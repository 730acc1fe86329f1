/*
 * Front end of the voice dialogue, which the VoiceCommander service drives through broadcasts.
 * onCreate registers mServiceReceiver, creates the shared MediaPlayer and starts the service.
 * Incoming actions go to showState, showError, the progress bar or controlMusic. User input goes
 * back as broadcasts from select, startDialogue and endDialogue: list taps, the Confirm/Cancel
 * menu and Restart. showState stores the latest state and its extras in mState and mExtras.
 * confirmFirst, isConfirmState and the list listener read those two fields, so their meaning
 * always follows the last state shown. onDestroy releases the receiver, the Bluetooth manager and
 * the player in the reverse order of setup.
 */
package com.prilaren.cvc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.cvc.enums.ConfirmMenuID;
import com.prilaren.cvc.enums.MainMenuID;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.enums.VCAction.ExtraName;
import com.prilaren.cvc.enums.VCMessage;
import com.prilaren.cvc.enums.VCState;
import com.prilaren.cvc.ui.DigitNBestListAdapter;
import com.prilaren.cvc.ui.FmtTextView;
import com.prilaren.cvc.ui.MPhoneView;
import com.prilaren.cvc.ui.MultiPhoneAdapter;
import com.prilaren.cvc.ui.NBestListAdapter;
import com.prilaren.cvc.ui.NBestPhotoListAdapter;
import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.utility.Log;
import com.prilaren.utility.Share;

/**
 * The main screen of the voice dialogue. It starts the voice service, shows each state the
 * service reports with its prompt text and candidates, hands the user's touches back to the
 * service, and plays the music the service asks for.
 */
public class VoiceCommanderActivity extends Activity {
	/**
	 * Static so that other components can ask through isAlive without holding an instance.
	 */
	private static boolean m_bAlive = false;
	/**
	 * Read once in onResume and cleared there, so one request finishes at most one screen.
	 */
	private static boolean m_bAutoFinish = false;
	/**
	 * Non-null only between onCreate and onDestroy; isMusicServAvailable reports exactly that.
	 */
	private static MediaPlayer m_oPlayer = null;

	private VCStaticIni mStatic = null;
	private VCPrompt mPrompt = null;
	private ProgressBar mProgress = null;
	private TextView mMessage = null;
	private Button mRestart = null;
	private View mCommandScroll = null;
	private FmtTextView mCommand = null;
	private ListView mList = null;
	private ListView mNBestList = null;
	private ListView mPhoneList = null;
	private ListView mDigitList = null;
	private BtManager mBtManager = null;
	/**
	 * The last state passed to showState, except VC_STATE_EXIT, which finishes the screen without
	 * being stored.
	 */
	private int mState = VCState.VC_STATE_INIT;
	/**
	 * Starts empty so that reads made before the first state arrive give 0 or null instead of
	 * failing.
	 */
	private Bundle mExtras = new Bundle();
	/**
	 * MediaStore audio ids; an empty array makes playSong do nothing.
	 */
	private int[] mSongs = new int[0];
	/**
	 * Index into mSongs, which playSong keeps in range by wrapping.
	 */
	private int mSong = 0;

	/**
	 * True from the screen's creation until it is destroyed.
	 */
	public static boolean isAlive() {
		return m_bAlive;
	}

	/**
	 * True while the music player that the screen controls is ready.
	 */
	public static boolean isMusicServAvailable() {
		return m_oPlayer != null;
	}

	/**
	 * Makes the screen finish when it next resumes.
	 */
	public static void setAutoFinish(boolean bFinish) {
		m_bAutoFinish = bFinish;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_bAlive = true;
		// A request to finish that this screen did not resume for was meant for an earlier one
		m_bAutoFinish = false;
		setContentView(R.layout.main);
		mStatic = new VCStaticIni(this);
		mPrompt = new VCPrompt(this);
		// Comes after mStatic is built, because loadString reads its strings from it.
		setTitle(loadString("IDS_APP_TITLE"));

		mProgress = (ProgressBar) findViewById(R.id.PROGRESS);
		mMessage = (TextView) findViewById(R.id.TEXT_MESSAGE);
		mRestart = (Button) findViewById(R.id.BTN_RESTART);
		mCommandScroll = findViewById(R.id.COMMAND_SCROLL);
		mCommand = (FmtTextView) findViewById(R.id.TEXT_COMMAND);
		mList = (ListView) findViewById(R.id.LIST);
		mNBestList = (ListView) findViewById(R.id.NBEST_LIST);
		mPhoneList = (ListView) findViewById(R.id.MPHONE_LIST);
		mDigitList = (ListView) findViewById(R.id.DIGIT_LIST);

		mRestart.setText(loadString("IDS_RESTART"));
		mRestart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDialogue();
			}
		});
		// One listener serves all four lists and tells them apart by the parent view.
		mList.setOnItemClickListener(mSelectListener);
		mNBestList.setOnItemClickListener(mSelectListener);
		mPhoneList.setOnItemClickListener(mSelectListener);
		mDigitList.setOnItemClickListener(mSelectListener);

		IntentFilter filter = new IntentFilter(VCAction.ACTION_CHANGE_STATE);
		filter.addAction(VCAction.ACTION_SHOW_ERROR);
		filter.addAction(VCAction.ACTION_SET_PROGRESS_MAX);
		filter.addAction(VCAction.ACTION_SET_PROGRESS_POS);
		filter.addAction(VCAction.ACTION_PROGRESS_INCREMENT_BY);
		filter.addAction(VCAction.ACTION_OPEN_HELP);
		filter.addAction(VCAction.ACTION_MUSIC_CONTROL);
		// Registered before the service is started below, so the broadcasts the service sends once
		// running reach this screen.
		registerReceiver(mServiceReceiver, filter);

		// Created before the service starts, so a music request finds a player ready. On
		// completion the next song starts, and playSong wraps the list so play continues from the
		// first song after the last.
		m_oPlayer = new MediaPlayer();
		m_oPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playSong(mSong + 1);
			}
		});

		// Shows the initializing text and hides every list until the service reports its first
		// state.
		showState(VCState.VC_STATE_INIT, mExtras);
		// The recognizer works at 16 kHz unless a Bluetooth headset, which carries 8 kHz, is used
		Utility.setUseBluetoothFlag(false);
		startService(new Intent(this, VoiceCommander.class).putExtra(ExtraName.EXTRA_NAME_ACTIVITY_STATE, true));
		// The dialogue does not start here; mBtListener starts it once the manager reports a
		// connection, after setting the headset flag.
		mBtManager = BtManager.createInstance(this, mBtListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before finishing so the request is consumed once, and the finishing screen never
		// tells the service it is active.
		if (m_bAutoFinish) {
			m_bAutoFinish = false;
			finish();
			return;
		}
		sendBroadcast(new Intent(VCAction.ACTION_ACTIVITY_ON));
	}

	@Override
	protected void onPause() {
		// The service stops the dialogue when the screen leaves; Restart begins it again
		sendBroadcast(new Intent(VCAction.ACTION_ACTIVITY_OFF));
		// A fresh bundle also empties mExtras, so nothing from the old dialogue stays selectable
		// after the screen returns.
		showState(VCState.VC_STATE_STAND_BY, new Bundle());
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mServiceReceiver);
		BtManager.releaseInstance(mBtManager);
		m_oPlayer.release();
		m_oPlayer = null;
		m_bAlive = false;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every opening because the items depend on the current state: group 0 holds
		// Confirm/Cancel, group 1 the main items.
		menu.clear();
		if (isConfirmState()) {
			menu.add(0, ConfirmMenuID.MENU_ID_CONFIRM, 0, loadString("IDS_MENU_CONFIRM"));
			menu.add(0, ConfirmMenuID.MENU_ID_CANCEL, 0, loadString("IDS_MENU_CANCEL"));
		} else {
			menu.add(1, MainMenuID.MENU_ID_SETTINGS, 0, loadString("IDS_MENU_SETTINGS"));
			menu.add(1, MainMenuID.MENU_ID_HELP, 0, loadString("IDS_MENU_HELP"));
			menu.add(1, MainMenuID.MENU_ID_ABOUT, 0, loadString("IDS_MENU_ABOUT"));
			menu.add(1, MainMenuID.MENU_ID_EXIT, 0, loadString("IDS_MENU_EXIT"));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In group 0, any item other than Confirm, which here is Cancel, ends the dialogue.
		if (item.getGroupId() == 0) {
			if (item.getItemId() == ConfirmMenuID.MENU_ID_CONFIRM) {
				confirmFirst();
			} else {
				endDialogue();
			}
		} else if (item.getItemId() == MainMenuID.MENU_ID_SETTINGS) {
			startActivity(new Intent(this, VocabSetting.class));
		} else if (item.getItemId() == MainMenuID.MENU_ID_HELP) {
			startActivity(new Intent(this, CVCHelp.class));
		} else if (item.getItemId() == MainMenuID.MENU_ID_ABOUT) {
			startActivity(new Intent(this, About.class));
		} else if (item.getItemId() == MainMenuID.MENU_ID_EXIT) {
			// Only Exit stops the service; the other items leave it running behind the activities
			// they open.
			stopService(new Intent(this, VoiceCommander.class));
			finish();
		}
		return true;
	}

	private boolean isConfirmState() {
		// The five states in which the menu offers Confirm and Cancel instead of the main items.
		return mState == VCState.VC_STATE_CONFIRM_CALL_SPEECH || mState == VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH
				|| mState == VCState.VC_STATE_DIGIT_CONFIRM_SPEECH || mState == VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH
				|| mState == VCState.VC_STATE_CONFIRM_PLAY_SPEECH;
	}

	/**
	 * Picks the first candidate on the screen, as a touch on it would.
	 */
	private void confirmFirst() {
		// Digit confirmation selects row 0 of the digit candidates.
		if (mState == VCState.VC_STATE_DIGIT_CONFIRM_SPEECH) {
			select(VCAction.ACTION_SELECT_DIGIT, 0);
		} else if ((mState == VCState.VC_STATE_CONFIRM_CALL_SPEECH || mState == VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH)
				&& (mExtras.getInt(ExtraName.EXTRA_NAME_PHONE_STATE)
						& (VCMessage.MSG_CALL_SPEECH_AT_LOCATION | VCMessage.MSG_CALL_SPEECH_AT_LOCATIONS)) != 0) {
			// Relies on the state's contact array holding at least one entry.
			VCContact oContact = (VCContact) mExtras.getParcelableArray(ExtraName.EXTRA_NAME_ALL_CONTACT)[0];
			int iType = mExtras.getInt(ExtraName.EXTRA_NAME_PHONE_STATE) & VCMessage.MSG_CALL_SPEECH_PHONETYPE_MASK;
			// Sends the id of the first phone whose type shares a bit with the requested type
			// mask, not a list index, as a tap in the phone list does. For example, with phones of
			// types A and B and a mask holding only B's bit, phone 1's id is sent. If no phone
			// matches, nothing is sent.
			for (int i = 0; i < oContact.getPhoneCount(); i++) {
				if ((oContact.getPhone(i).getType() & iType) != 0) {
					select(VCAction.ACTION_SELECT_PHONE, oContact.getPhone(i).getID());
					break;
				}
			}
		} else {
			// Every other confirm state selects the first row of whichever list is shown.
			select(VCAction.ACTION_SELECT_CONTACT, 0);
		}
	}

	private void startDialogue() {
		sendBroadcast(new Intent(VCAction.ACTION_START_CVC).putExtra(ExtraName.EXTRA_NAME_ACTIVITY_STATE, true));
	}

	private void endDialogue() {
		// The standby screen is shown at once rather than after the service reports back.
		sendBroadcast(new Intent(VCAction.ACTION_STOP_CVC));
		showState(VCState.VC_STATE_STAND_BY, new Bundle());
	}

	/**
	 * iIndex is a list position or a phone id, depending on the action.
	 */
	private void select(String sAction, int iIndex) {
		sendBroadcast(new Intent(sAction).putExtra(ExtraName.EXTRA_NAME_SELECT_INDEX, iIndex));
	}

	private final AdapterView.OnItemClickListener mSelectListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent == mPhoneList) {
				// Phone rows send their phone id, read from the row view, instead of their
				// position.
				select(VCAction.ACTION_SELECT_PHONE, ((MPhoneView) view).getPhoneId());
			} else if (parent == mDigitList) {
				select(VCAction.ACTION_SELECT_DIGIT, position);
			} else if (mState == VCState.VC_STATE_LOOK_FOR_SPEECH) {
				// mList also carries application and music candidates, which fall to
				// SELECT_CONTACT with their position.
				select(VCAction.ACTION_FIND_CONTACT, position);
			} else {
				select(VCAction.ACTION_SELECT_CONTACT, position);
			}
		}
	};

	private final BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			// An intent without extras gets an empty bundle, so the reads below give 0 or null
			// instead of throwing.
			Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			if (sAction.equals(VCAction.ACTION_CHANGE_STATE)) {
				showState(extras.getInt(ExtraName.EXTRA_NAME_STATE), extras);
			} else if (sAction.equals(VCAction.ACTION_SHOW_ERROR)) {
				showError(extras.getInt(ExtraName.EXTRA_NAME_ERROR_CODE), extras.getParcelable(ExtraName.EXTRA_NAME_EXT_OBJ));
			} else if (sAction.equals(VCAction.ACTION_SET_PROGRESS_MAX)) {
				mProgress.setMax(extras.getInt(ExtraName.EXTRA_NAME_PROGRESS_VALUE));
				// A new maximum also restarts the bar at 0.
				mProgress.setProgress(0);
			} else if (sAction.equals(VCAction.ACTION_SET_PROGRESS_POS)) {
				mProgress.setProgress(extras.getInt(ExtraName.EXTRA_NAME_PROGRESS_VALUE));
			} else if (sAction.equals(VCAction.ACTION_PROGRESS_INCREMENT_BY)) {
				mProgress.incrementProgressBy(extras.getInt(ExtraName.EXTRA_NAME_PROGRESS_VALUE));
			} else if (sAction.equals(VCAction.ACTION_OPEN_HELP)) {
				startActivity(new Intent(VoiceCommanderActivity.this, CVCHelp.class));
			} else if (sAction.equals(VCAction.ACTION_MUSIC_CONTROL)) {
				controlMusic(extras.getString(ExtraName.EXTRA_NAME_CONTROL_METHOD), extras.getIntArray(ExtraName.EXTRA_NAME_PLAY_LIST));
			}
		}
	};

	private final BtManager.BtServListener mBtListener = new BtManager.BtServListener() {
		public void onBtServConnected(boolean bIsBtHeadset) {
			// The flag is set before startDialogue so the service picks the sample rate that
			// matches the headset.
			Utility.setUseBluetoothFlag(bIsBtHeadset);
			startDialogue();
		}

		public void onBtServDisconnected() {
		}

		public void onBtExit() {
			// Posted to the UI thread because endDialogue changes views, whatever thread this
			// callback arrives on.
			runOnUiThread(new Runnable() {
				public void run() {
					endDialogue();
				}
			});
		}
	};

	/**
	 * Shows a state of the dialogue: its prompt text and the candidates it offers.
	 */
	private void showState(int iState, Bundle extras) {
		Log.d("Activity state %d", iState);
		// Returns before mState is updated, so the state before exit stays current while the
		// screen finishes.
		if (iState == VCState.VC_STATE_EXIT) {
			finish();
			return;
		}
		mState = iState;
		// Kept so confirmFirst can later read the contacts and phone-state bits of this state.
		mExtras = extras;
		String sValue = extras.getString(ExtraName.EXTRA_NAME_STRING_VALUE);
		// Null in states that carry no candidates; only the cases that read it dereference it.
		Parcelable[] oAll = extras.getParcelableArray(ExtraName.EXTRA_NAME_ALL_CONTACT);
		String sText = "";
		// Stays null when the state shows no list, and then all four lists are hidden below.
		ListView oShow = null;
		ListAdapter oAdapter = null;

		switch (iState) {
		case VCState.VC_STATE_INIT:
			sText = loadString("IDS_INITIALIZING");
			break;
		case VCState.VC_STATE_GREETING:
		case VCState.VC_STATE_SAY_AGAIN:
			sText = loadString(iState == VCState.VC_STATE_GREETING ? "IDS_SAY_COMMAND" : "IDS_SAY_AGAIN");
			// The list of spoken commands appears only in these two states; the scroll view
			// holding it is hidden in all others.
			mCommand.setFormatText(loadString("IDS_COMMAND_LIST"));
			break;
		case VCState.VC_STATE_CONFIRM_CALL_SPEECH:
		case VCState.VC_STATE_CONFIRM_CALL_PLACE_SPEECH:
			String sName = extras.getString(ExtraName.EXTRA_NAME_CONTACT_NAME);
			int iPhoneState = extras.getInt(ExtraName.EXTRA_NAME_PHONE_STATE);
			// Expects at least one contact in the array.
			VCContact oFirst = (VCContact) oAll[0];
			// The bits are tested in this order, so a state with both location bits uses the
			// single-location prompt. The requested phone type is passed separately through the
			// mask.
			if ((iPhoneState & VCMessage.MSG_CALL_SPEECH_AT_LOCATION) != 0) {
				sText = mPrompt.getCallAtLocation(sName, iPhoneState & VCMessage.MSG_CALL_SPEECH_PHONETYPE_MASK);
			} else if ((iPhoneState & VCMessage.MSG_CALL_SPEECH_AT_LOCATIONS) != 0) {
				sText = mPrompt.getCallLocations(sName, iPhoneState & VCMessage.MSG_CALL_SPEECH_PHONETYPE_MASK, oFirst);
				// Every phone of the first contact is listed, so the user can pick one by touch.
				MultiPhoneAdapter oPhones = new MultiPhoneAdapter(this);
				for (int i = 0; i < oFirst.getPhoneCount(); i++) {
					oPhones.addItem(oFirst.getPhone(i));
				}
				oShow = mPhoneList;
				oAdapter = oPhones;
			} else if ((iPhoneState & VCMessage.MSG_CALL_SPEECH_NO_LOCATION) != 0) {
				sText = mPrompt.getCallNoLocation(sName, iPhoneState & VCMessage.MSG_CALL_SPEECH_PHONETYPE_MASK);
			} else {
				sText = mPrompt.getNoPhones(sName);
			}
			// With more than one contact, the contact list replaces the phone list, because only
			// one list is shown. For example, three matches with AT_LOCATIONS set show three
			// contact rows and no phones.
			if (oAll.length > 1) {
				NBestListAdapter oContacts = new NBestListAdapter(this);
				for (Parcelable oContact : oAll) {
					oContacts.addItem((VCContact) oContact);
				}
				oShow = mNBestList;
				oAdapter = oContacts;
			}
			break;
		case VCState.VC_STATE_DIGIT_SPEECH:
			sText = loadString("IDS_SAY_NUMBER");
			break;
		case VCState.VC_STATE_DIGIT_CONFIRM_SPEECH:
			sText = mPrompt.getDigitConfirm(sValue);
			Parcelable[] oNumbers = extras.getParcelableArray(ExtraName.EXTRA_NAME_ALL_PHONE_NUMBER);
			// Without alternative numbers only the prompt is shown.
			if (oNumbers != null) {
				DigitNBestListAdapter oDigits = new DigitNBestListAdapter(this);
				for (Parcelable oNumber : oNumbers) {
					oDigits.addItem((VCPhoneNumber) oNumber);
				}
				oShow = mDigitList;
				oAdapter = oDigits;
			}
			break;
		case VCState.VC_STATE_STAND_BY:
			sText = loadString("IDS_STANDBY");
			break;
		case VCState.VC_STATE_GOODBYE:
			sText = loadString("IDS_GOODBYE");
			break;
		case VCState.VC_STATE_LOOK_FOR_SPEECH:
			NBestPhotoListAdapter oFound = new NBestPhotoListAdapter(this, 0);
			for (Parcelable oContact : oAll) {
				oFound.addItem((VCContact) oContact);
			}
			// The prompt is the name of the first, best-ranked match.
			sText = ((VCContact) oAll[0]).getName();
			oShow = mList;
			oAdapter = oFound;
			break;
		case VCState.VC_STATE_EXECUTE_AP:
			sText = mPrompt.getStartApplication(sValue);
			break;
		case VCState.VC_STATE_TIME:
			sText = mPrompt.getTimeNow(sValue);
			break;
		case VCState.VC_STATE_CALL_HISTORY:
			sText = mPrompt.getCallHistory();
			break;
		case VCState.VC_STATE_REDIAL:
		case VCState.VC_STATE_CALLBACK:
			// A null value means there is no call in the history.
			sText = sValue == null ? mPrompt.getNoHistoryCall() : mPrompt.getHistoryCall(sValue);
			break;
		case VCState.VC_STATE_PLAY_MUSIC:
			sText = extras.getBoolean(ExtraName.EXTRA_NAME_MUSIC_IS_EMPTY) ? mPrompt.getNoMusic() : mPrompt.getPlayMusic();
			break;
		case VCState.VC_STATE_MP3_PAUSE:
			sText = mPrompt.getMP3Pause();
			break;
		case VCState.VC_STATE_MP3_RESUME:
			sText = mPrompt.getMP3Resume();
			break;
		case VCState.VC_STATE_MP3_PREVIOUS:
			sText = mPrompt.getMP3Previous();
			break;
		case VCState.VC_STATE_MP3_NEXT:
			sText = mPrompt.getMP3Next();
			break;
		case VCState.VC_STATE_CONFIRM_EXECUTE_AP_SPEECH:
			NBestPhotoListAdapter oApps = new NBestPhotoListAdapter(this, 2);
			for (Parcelable oApp : oAll) {
				ApplicationInfo oInfo = (ApplicationInfo) oApp;
				// For a label of 5 characters, a package of 11 and a class of 17, the name is
				// three chars with codes 5, 11 and 17 followed by the 33 characters of the three
				// strings.
				VCContact oItem = new VCContact();
				// The adapter reads the label, the package and the class behind their lengths
				oItem.setName("" + (char) oInfo.name.length() + (char) oInfo.packageName.length()
						+ (char) oInfo.className.length() + oInfo.name + oInfo.packageName + oInfo.className);
				oApps.addItem(oItem);
			}
			sText = mPrompt.getStartApplication(sValue);
			oShow = mList;
			oAdapter = oApps;
			break;
		case VCState.VC_STATE_CONFIRM_PLAY_SPEECH:
			// The keys used elsewhere for the contact name and phone state carry parallel arrays
			// here: titles and types. iTypes must be at least as long as sTitles.
			String[] sTitles = extras.getStringArray(ExtraName.EXTRA_NAME_CONTACT_NAME);
			int[] iTypes = extras.getIntArray(ExtraName.EXTRA_NAME_PHONE_STATE);
			NBestPhotoListAdapter oMusic = new NBestPhotoListAdapter(this, 1);
			for (int i = 0; i < sTitles.length; i++) {
				VCContact oItem = new VCContact();
				oItem.setName(sTitles[i]);
				oItem.setRequestPhoneType(iTypes[i]);
				oMusic.addItem(oItem);
			}
			sText = mPrompt.getPlay(sValue);
			oShow = mList;
			oAdapter = oMusic;
			break;
		}

		// A state not matched above leaves an empty message and no list.
		mMessage.setText(sText);
		// Restart appears only when no dialogue is running: in standby and after goodbye.
		mRestart.setVisibility(iState == VCState.VC_STATE_STAND_BY || iState == VCState.VC_STATE_GOODBYE ? View.VISIBLE : View.GONE);
		mCommandScroll.setVisibility(iState == VCState.VC_STATE_GREETING || iState == VCState.VC_STATE_SAY_AGAIN ? View.VISIBLE : View.GONE);
		// Hides every list except the chosen one, so at most one list is visible.
		for (ListView oList : new ListView[] { mList, mNBestList, mPhoneList, mDigitList }) {
			oList.setVisibility(oList == oShow ? View.VISIBLE : View.GONE);
		}
		if (oShow != null) {
			oShow.setAdapter(oAdapter);
		}
	}

	private void showError(int iCode, Parcelable oExtra) {
		String sText;
		// Code 103 expects its extra object to be a ParcelCalnendar, whose date string fills the
		// format.
		if (iCode == 103) {
			sText = String.format(loadString("IDS_ERR_EVALUATION"), ((VoiceCommander.ParcelCalnendar) oExtra).getDateString());
		} else if (iCode == 104) {
			sText = loadString("IDS_ERR_EXPIRED");
		} else if (iCode == VCMessage.MSG_RECOGNIZE_OPEN_WAVE_FAIL) {
			sText = loadString("IDS_ERR_RECORD");
		} else {
			// Any code not matched above gets the general engine message.
			sText = loadString("IDS_ERR_ENGINE");
		}
		// The OK label comes from the VCSetting section, not from the prompt section loadString
		// reads.
		new AlertDialog.Builder(this).setTitle(loadString("IDS_APP_TITLE")).setMessage(sText)
				.setPositiveButton(mStatic.getString("VCSetting", "IDS_OK", ""), null).show();
	}

	/**
	 * Carries out a MUSIC_CONTROL request of the voice service on the player: a play list of
	 * MediaStore audio ids, or play, pause, resume, previous and next.
	 */
	private void controlMusic(String sMethod, int[] iSongs) {
		if ("playlist".equals(sMethod)) {
			// A new list replaces the old one and starts from its first song.
			mSongs = iSongs;
			playSong(0);
		} else if ("play".equals(sMethod)) {
			if (mSongs.length == 0) {
				// With no list yet, every music track on external storage is loaded in title
				// order; an empty result leaves play doing nothing.
				Cursor oCursor = Share.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
						MediaStore.Audio.Media.TITLE_KEY);
				mSongs = Share.getSongListForCursor(oCursor);
				oCursor.close();
			}
			// Continues at the index kept from before, 0 on first use.
			playSong(mSong);
		} else if ("pause".equals(sMethod)) {
			// Pause is only called while something is playing.
			if (m_oPlayer.isPlaying()) {
				m_oPlayer.pause();
			}
		} else if ("resume".equals(sMethod)) {
			if (mSongs.length > 0) {
				// Resumes from the paused position; with no list there is nothing to resume.
				m_oPlayer.start();
			}
		} else if ("previous".equals(sMethod)) {
			// Previous and next wrap around through playSong; any unknown method is ignored.
			playSong(mSong - 1);
		} else if ("next".equals(sMethod)) {
			playSong(mSong + 1);
		}
	}

	private void playSong(int iSong) {
		// Returning here on an empty list also keeps the modulo below from dividing by zero.
		if (mSongs.length == 0) {
			return;
		}
		// Wraps any index from -length upward. With 5 songs, -1 gives (-1+5)%5 = 4 and 5 gives
		// 10%5 = 0.
		mSong = (iSong + mSongs.length) % mSongs.length;
		try {
			// reset lets the same player take a new source after it has played another one.
			m_oPlayer.reset();
			m_oPlayer.setDataSource(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mSongs[mSong]));
			m_oPlayer.prepare();
			m_oPlayer.start();
		} catch (Exception e) {
			// mSong has already moved on, so a later next or previous counts from the song that
			// failed.
			Log.e("Play song %d failed", e, mSongs[mSong]);
		}
	}

	private String loadString(String key) {
		// A missing key yields an empty string.
		return mStatic.getString("VCStaticPrompt", key, "");
	}
}
