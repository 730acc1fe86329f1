/*
 * Runs each voice job end to end through VoiceCommanderActivity. open() sets the utterance and
 * starts the screen, and restart() waits for state 21 and presses Restart with the next utterance.
 * Semicolons split one utterance into dialogue turns. The assertions then read the activity's
 * private mState, its message text, the intents it starts, the lists it shows or the static media
 * player. Every wait except one goes through PhoneHost.runUntil with a condition and a bound of
 * 600; setUp resets the evaluation flag and the host, and tearDown takes the host down.
 */
package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.CVCHopperClient.ICVCHopperClientService;
import com.prilaren.cvc.enums.MainMenuID;
import com.prilaren.cvc.ui.FmtTextView;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.stubs.PhoneHost;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The voice jobs, each through the main screen as its user starts them: what is said reaches the
 * stand-in engine as text, and the phone's content is stubs/phone.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {
	private Application mApp;
	/**
	 * Only open() assigns mScreen, so every helper that reads the screen works only after open().
	 */
	private ActivityController<VoiceCommanderActivity> mScreen;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// A new process: the evaluation notice shows once in each
		ReflectionHelpers.setStaticField(VoiceCommander.class, "m_bExpDate", false);
		// The evaluation flag is reset before the host is set up, so each test sees the notice as
		// on a first start.
		PhoneHost.setUp();
	}

	@After
	public void tearDown() {
		PhoneHost.tearDown();
	}

	/** Opens the main screen with what the user will say, and lets it run to the greeting. */
	private void open(String say) {
		// The utterance is set before the screen opens, just as restart() sets it before the
		// click, so the first recognition hears it.
		System.setProperty("vcutil.utterance", say);
		mScreen = PhoneHost.open(VoiceCommanderActivity.class, null);
		assertTrue(reaches(3));
	}

	/** Starts the next dialogue with the restart button. */
	private void restart(String say) {
		// Restart is pressed only after the previous dialogue has reached state 21.
		assertTrue(reaches(21));
		System.setProperty("vcutil.utterance", say);
		mScreen.get().findViewById(R.id.BTN_RESTART).performClick();
		assertTrue(reaches(3));
	}

	private int state() {
		// Every wait depends on the private field mState, read here by reflection.
		return ReflectionHelpers.getField(mScreen.get(), "mState");
	}

	private boolean reaches(int state) {
		return PhoneHost.runUntil(() -> state() == state, 600);
	}

	private String message() {
		return ((TextView) mScreen.get().findViewById(R.id.TEXT_MESSAGE)).getText().toString();
	}

	private Intent nextActivity() {
		final Intent[] started = new Intent[1];
		// A lambda cannot assign a local variable, so the intent is caught in a one-element array.
		// Robolectric's getNextStartedActivity removes the intent it returns, so each call yields
		// the next started activity.
		assertTrue(PhoneHost.runUntil(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null, 600));
		return started[0];
	}

	private ListView shownList(int id) {
		ListView oList = (ListView) mScreen.get().findViewById(id);
		// The list is returned only once it is both visible and given an adapter.
		assertTrue(PhoneHost.runUntil(() -> oList.isShown() && oList.getAdapter() != null, 600));
		return oList;
	}

	private void touch(ListView oList, int position) {
		// performItemClick needs a row view, so one is built from the adapter for that position;
		// the position also serves as the row id.
		oList.performItemClick(oList.getAdapter().getView(position, null, oList), position, position);
	}

	private void menu(int id) {
		RoboMenu oMenu = new RoboMenu(mScreen.get());
		// onPrepareOptionsMenu fills the empty RoboMenu first, so findItem can find the item.
		mScreen.get().onPrepareOptionsMenu(oMenu);
		mScreen.get().onOptionsItemSelected(oMenu.findItem(id));
	}

	private Uri phone(String number) {
		// Finds the phone row by its number, and moveToFirst fails the test if no row matches. The
		// result is the row's content URI, which the call intent is expected to carry.
		try (Cursor c = mApp.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID },
				Phone.NUMBER + "=?", new String[] { number }, null)) {
			assertTrue(c.moveToFirst());
			return ContentUris.withAppendedId(Phone.CONTENT_URI, c.getLong(0));
		}
	}

	private long id(Uri uri, String column, String value) {
		// Looks up a row in any table by one column, returning its _id.
		try (Cursor c = mApp.getContentResolver().query(uri, new String[] { "_id" }, column + "=?",
				new String[] { value }, null)) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}

	private void assertCall(Uri data) {
		Intent call = nextActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(data, call.getData());
	}

	private MediaPlayer player() {
		// The player is a static field of the activity, so it is read by reflection on the class.
		return ReflectionHelpers.getStaticField(VoiceCommanderActivity.class, "m_oPlayer");
	}

	private void assertPlaying(String title) {
		Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				id(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", title));
		// Waits until the player is playing and its data source equals the song's media-store URI,
		// found by title.
		boolean ok = PhoneHost.runUntil(() -> player().isPlaying()
				&& shadowOf(player()).getDataSource().equals(org.robolectric.shadows.util.DataSource.toDataSource(mApp, song)), 600);
		// On failure, the message shows the play state, the actual source and the expected URI.
		assertTrue(player().isPlaying() + " " + shadowOf(player()).getDataSource() + " " + song, ok);
	}

	@Test
	public void v01StartGreetsWithTheCommandListAndTheEvaluationNotice() throws Exception {
		open("");
		assertEquals("Say a command.", message());
		// The command list's text is read from the view's private field m_szTxt.
		String sList = ReflectionHelpers.getField((FmtTextView) mScreen.get().findViewById(R.id.TEXT_COMMAND), "m_szTxt");
		assertTrue(sList, sList.contains("Digit dial"));
		assertTrue(new File(mApp.getFilesDir(), "VCName.bin").exists());
		// The evaluation runs 30 days from the first start that the engine recorded; the notice names its last whole day
		File oRecord = new File(mApp.getFilesDir().getParentFile(), "res/vcutil-evaluation");
		// The record holds seconds since the epoch, so it is scaled to milliseconds.
		long lStart = Long.parseLong(new String(Files.readAllBytes(oRecord.toPath())).trim()) * 1000L;
		// The start day counts as day one, so the last of 30 whole days is 29 days later.
		String sEnd = DateFormat.getDateInstance().format(new Date(lStart + 29L * 86400000L));
		assertEquals("This is an evaluation copy. It works until " + sEnd + ".",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The service takes the screen's touches only from senders with the app's own signature
		String sPermission = null;
		// If no receiver handles SELECT_PHONE, sPermission stays null and the next assertion
		// fails.
		for (ShadowApplication.Wrapper oReceiver : shadowOf(mApp).getRegisteredReceivers()) {
			if (oReceiver.intentFilter.hasAction("com.prilaren.cvc.SELECT_PHONE")) {
				sPermission = oReceiver.broadcastPermission;
			}
		}
		assertEquals("com.prilaren.cvc.permission.CONTROL", sPermission);
		// The permission found must be declared at signature level.
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
				mApp.getPackageManager().getPermissionInfo(sPermission, 0).protectionLevel);
	}

	@Test
	public void v01TheServiceRestartedWithoutAnIntentWaitsForTheScreen() {
		// Android restarts the service it ended with no intent, while no screen is open
		ServiceController<VoiceCommander> oService = Robolectric.buildService(VoiceCommander.class).create();
		// onStartCommand gets a null intent, flags 0 and start id 1.
		oService.get().onStartCommand(null, 0, 1);
		assertFalse(oService.get().isActivityOn());
		oService.destroy();
	}

	@Test
	public void v01AnExpiredEvaluationShowsItsNoticeAndNoDialogue() throws Exception {
		File oRecord = new File(mApp.getFilesDir().getParentFile(), "res/vcutil-evaluation");
		try (FileWriter oOut = new FileWriter(oRecord)) {
			// The recorded start lies 31 days back in seconds, past the 30 days the greeting test
			// counts.
			oOut.write((System.currentTimeMillis() / 1000 - 31L * 86400) + "\n");
		}
		System.setProperty("vcutil.utterance", "");
		mScreen = PhoneHost.open(VoiceCommanderActivity.class, null);
		// No dialogue state is awaited here, only the alert dialog.
		assertTrue(PhoneHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 600));
		assertEquals("The evaluation period has ended.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void v02CallsByNameWithAndWithoutAPlace() {
		open("call Anna Berg at home;yes");
		assertCall(phone("5550101"));
		restart("call Peter Olsen;yes");
		// Without a place, the dialogue asks to confirm one, here work, before the yes places the
		// call.
		assertTrue(reaches(6));
		assertEquals("Call Peter Olsen at work?\nSay \"yes\" or \"cancel\".", message());
		assertCall(phone("5550501"));
	}

	@Test
	public void v03PicksAmongNamesAndPhonesByVoiceAndByTouch() {
		open("call John Smith;second;yes");
		// Two candidate names are listed, and the second turn picks the second of them.
		assertEquals(2, shownList(R.id.NBEST_LIST).getCount());
		assertCall(phone("5550301"));
		// Answering with a phone type instead of touching a row picks that phone.
		restart("call Anna Berg;mobile");
		assertCall(phone("5550102"));
		restart("call Anna Berg");
		ListView oPhones = shownList(R.id.MPHONE_LIST);
		assertEquals(3, oPhones.getCount());
		// Row 2 is the third phone, 5550103.
		touch(oPhones, 2);
		assertCall(phone("5550103"));
		// A phone deleted while its row shows: the dialogue still goes on to stand by
		restart("call Anna Berg");
		oPhones = shownList(R.id.MPHONE_LIST);
		// The phone is deleted after its list shows but before the touch, so the touched row has
		// no phone behind it.
		mApp.getContentResolver().delete(Phone.CONTENT_URI, Phone.NUMBER + "=?", new String[] { "5550103" });
		touch(oPhones, 2);
		assertTrue(reaches(21));
	}

	@Test
	public void v04DialsDigitsPickedByVoice() {
		// A vertical bar gives two alternatives within one turn; both are listed, and second dials
		// the latter.
		open("digit dial;5550199|5550198;second");
		assertEquals(2, shownList(R.id.DIGIT_LIST).getCount());
		assertCall(Uri.parse("tel:5550198"));
	}

	@Test
	public void v05OpensAnAppByNameOrByTouchAmongSeveral() {
		open("open Calculator");
		Intent app = nextActivity();
		assertEquals(new ComponentName("com.example.calculator", "com.example.calculator.Main"), app.getComponent());
		// The app must be started through its launcher component with the launcher category.
		assertTrue(app.hasCategory(Intent.CATEGORY_LAUNCHER));
		// The main screen closes when the app opens; the user comes back to it
		assertTrue(PhoneHost.runUntil(() -> !VoiceCommanderActivity.isAlive(), 600));
		// Camera matches several apps, which are shown in LIST; row 1 belongs to
		// com.example.photobooth.
		open("open Camera");
		touch(shownList(R.id.LIST), 1);
		assertEquals("com.example.photobooth", nextActivity().getComponent().getPackageName());
	}

	@Test
	public void v06PlaysANamedAlbum() {
		open("play Quiet Hours");
		assertPlaying("Blue Morning");
	}

	@Test
	public void v07ControlsTheMusicAndSaysWhenThereIsNone() {
		open("play music");
		assertPlaying("Blue Morning");
		restart("pause");
		// Pause must both stop the player and bring the dialogue back to state 21.
		assertTrue(PhoneHost.runUntil(() -> !player().isPlaying() && state() == 21, 600));
		restart("next song");
		// Next and previous step between City Lights and Blue Morning.
		assertPlaying("City Lights");
		restart("previous song");
		assertPlaying("Blue Morning");
	}

	@Test
	public void v07SaysNoMusicAndControlsMusicAddedLater() {
		ContentValues oSong = new ContentValues();
		// The first song's row is copied before every song is deleted, so it can be inserted again
		// later.
		try (Cursor c = mApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			c.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(c, oSong);
		}
		mApp.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
		open("play music");
		// With no songs, state 37 carries the no-music message before state 24 follows.
		assertTrue(reaches(37));
		assertEquals("There is no music on this phone.", message());
		assertTrue(reaches(24));
		// The song returns while the screen stays open, without reopening it.
		mApp.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, oSong);
		final List<Integer> states = new ArrayList<Integer>();
		// Records every state the screen broadcasts with CHANGE_STATE, read from the extra
		// com.prilaren.cvc.State with a default of 0.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra("com.prilaren.cvc.State", 0));
			}
		}, new IntentFilter("com.prilaren.cvc.CHANGE_STATE"));
		restart("next song");
		assertTrue(reaches(21));
		// From the first state 3 after the receiver is registered, next song must pass through 41
		// and end at 21.
		assertEquals(Arrays.asList(3, 41, 21), states.subList(states.indexOf(3), states.size()));
	}

	@Test
	public void v08TellsTheTime() {
		open("what time");
		assertTrue(reaches(29));
		// The time varies, so only the shape of the sentence is matched.
		assertTrue(message(), message().matches("It is .+ now\\."));
	}

	@Test
	public void v09OpensTheCallHistory() {
		open("call history");
		Intent history = nextActivity();
		assertEquals(Intent.ACTION_VIEW, history.getAction());
		assertEquals(CallLog.Calls.CONTENT_URI, history.getData());
	}

	@Test
	public void v10RedialsAndCallsBackWhenConfirmed() {
		open("redial;yes");
		// Redial and call back each need a yes before the call goes out.
		assertCall(Uri.parse("tel:5550201"));
		restart("call back;yes");
		assertCall(Uri.parse("tel:5550401"));
		// A newer call is the one called back; its number keeps the type the contact gives it
		PhoneHost.change("call incoming | 5550102 | Anna Berg");
		// The newer incoming call is from 5550102, the number that saying mobile reaches in the
		// v03 test, so its type is 4.
		assertEquals(4, new CallHistory(mApp).getRecentIncome().mPhone.getType());
		restart("call back;yes");
		assertCall(Uri.parse("tel:5550102"));
	}

	@Test
	public void v11OpensHelp() {
		open("help");
		assertEquals(CVCHelp.class.getName(), nextActivity().getComponent().getClassName());
		// A help file only in the library directory is shown from there
		File oHelp = new File(Utility.CVC_LIB_DIRECTORY, "VC.0409.htm");
		// The help file is moved from the data directory to the library directory, and renameTo
		// must succeed.
		assertTrue(new File(Utility.CVC_DATA_DIRECTORY, "VC.0409.htm").renameTo(oHelp));
		CVCHelp oPage = PhoneHost.open(CVCHelp.class, null).get();
		// The page's WebView is the first child of the content view.
		WebView oView = (WebView) ((ViewGroup) oPage.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file://" + oHelp.getPath(), shadowOf(oView).getLastLoadedUrl());
	}

	@Test
	public void v12ShowsAContactLookedFor() {
		open("look for Peter Olsen");
		Intent show = nextActivity();
		assertEquals(Intent.ACTION_VIEW, show.getAction());
		// The expected URI is the contact's row in Contacts, found by display name.
		assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				id(ContactsContract.Contacts.CONTENT_URI, "display_name", "Peter Olsen")), show.getData());
	}

	@Test
	public void v13EndsOnGoodbyeAfterThreeMisunderstandingsAndOnExit() {
		open("goodbye");
		assertTrue(reaches(24));
		assertEquals("Goodbye.", message());
		// None of the three turns is a command.
		restart("hello;what;nothing");
		// State 36 shows the retry message, after which state 24 and then 21 follow.
		assertTrue(reaches(36));
		assertEquals("Sorry, please say that again.", message());
		assertTrue(reaches(24));
		assertTrue(reaches(21));
		// Exit from the options menu must finish the screen and stop the service.
		menu(MainMenuID.MENU_ID_EXIT);
		assertTrue(mScreen.get().isFinishing());
		assertTrue(PhoneHost.runUntil(() -> !VoiceCommander.isRunning(), 600));
	}

	@Test
	public void v14ShowsAbout() {
		open("");
		menu(MainMenuID.MENU_ID_ABOUT);
		assertEquals(About.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void v15UsesTheHeadsetAndEndsWhenItDrops() throws Exception {
		PhoneHost.connectHeadset();
		AudioManager oAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		open("");
		// With a headset connected, the 16 kHz flag is off.
		assertFalse(Utility.getCurrUse16kFlag());
		Thread.sleep(600);
		// Turning SCO off drops the headset link, and the dialogue must fall back to state 21 with
		// the restart message.
		oAudio.setBluetoothScoOn(false);
		assertTrue(PhoneHost.runUntil(() -> state() == 21 && message().equals("Press Restart to say a command."), 600));
		// The screen's headset service can then give the audio back to the phone
		BtManager oBt = ReflectionHelpers.getField(mScreen.get(), "mBtManager");
		// mBtManager is read from the activity by reflection.
		assertTrue(oBt.switchAudioToNormal());
	}

	@Test
	public void v16SendsTheDialogueToTheCompanionClient() {
		final List<String> messages = new ArrayList<String>();
		// Binding to the companion client's component yields this stub, which records each message
		// and variable joined by a space.
		shadowOf(mApp).setComponentNameAndServiceForBindService(
				new ComponentName("com.prilaren.CVCHopperClient", "com.prilaren.CVCHopperClient.ClientService"),
				new ICVCHopperClientService.Stub() {
					@Override
					public boolean sendMessage(String message, String variable) {
						messages.add(message + " " + variable);
						return true;
					}
				});
		open("call Anna Berg at home;yes");
		assertCall(phone("5550101"));
		// A null variable concatenates as the text null.
		assertTrue(messages.toString(), messages.contains("#CVC_SAYCOMMAND null"));
		assertTrue(messages.toString(), messages.contains("#IDS_CMD_CALL\t&1\tIDS_CMD_AT_HOME $Anna Berg"));
	}
}
