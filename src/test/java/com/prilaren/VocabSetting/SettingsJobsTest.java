package com.prilaren.VocabSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.cvc.VoiceCommander;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.enums.MainMenuID;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.daemon.Daemon;
import com.prilaren.stubs.PhoneHost;
import com.prilaren.utility.DBObjListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings jobs, each from the main screen's menu while the voice service runs: what is said
 * reaches the stand-in engine as text, what it says or plays is what it prints, and the phone's
 * content is stubs/phone.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private static final String BACKUP = "/sdcard/settings-jobs-test.cvc";
	private Application mApp;
	private ActivityController<VoiceCommanderActivity> mScreen;
	private final ArrayDeque<ActivityController<? extends Activity>> mPages = new ArrayDeque<>();
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
	private PrintStream mOut;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// A new process: the evaluation notice shows once in each, and the list titles are made anew
		ReflectionHelpers.setStaticField(VoiceCommander.class, "m_bExpDate", false);
		ReflectionHelpers.setStaticField(VocabSetting.class, "m_szPageTit", null);
		PhoneHost.setUp();
		// The phone's storage card and the folder the digit training service writes to
		new File("/sdcard").mkdirs();
		new File("/data/anr").mkdirs();
		mOut = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				mPrinted.write(b);
				mOut.write(b);
			}
		}, true));
	}

	@After
	public void tearDown() {
		while (!mPages.isEmpty()) {
			mPages.pop().pause().stop().destroy();
		}
		if (mScreen != null) {
			mScreen.pause().stop().destroy();
		}
		PhoneHost.tearDown();
		System.setOut(mOut);
		new File(BACKUP).delete();
		new File("/data/anr/_tmp1.bin").delete();
		new File("/data/anr/_tmp2.bin").delete();
	}

	/** Opens the main screen and lets its dialogue, hearing nothing, time out and stand by. */
	private void open() {
		System.setProperty("vcutil.utterance", "");
		mScreen = Robolectric.buildActivity(VoiceCommanderActivity.class).setup();
		assertTrue(PhoneHost.runUntil(() -> state() == 21, 1500));
	}

	/** Chooses Settings in the main screen's menu once its dialogue stands by. */
	private VocabSetting settings() {
		assertTrue(reaches(21));
		RoboMenu oMenu = new RoboMenu(mScreen.get());
		mScreen.get().onPrepareOptionsMenu(oMenu);
		mScreen.get().onOptionsItemSelected(oMenu.findItem(MainMenuID.MENU_ID_SETTINGS));
		return start(VocabSetting.class);
	}

	/** Starts the activity the app asks for over the one in front, which pauses. */
	private <T extends Activity> T start(Class<T> cls) {
		final Intent[] started = new Intent[1];
		assertTrue(PhoneHost.runUntil(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null, 100));
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		(mPages.isEmpty() ? mScreen : mPages.peek()).pause();
		ActivityController<T> oPage = Robolectric.buildActivity(cls, started[0]).setup();
		mPages.push(oPage);
		return oPage.get();
	}

	/** Opens entry N of the settings list, which is in front. */
	private <T extends Activity> T page(int position, Class<T> cls) {
		touch(((ListActivity) mPages.peek().get()).getListView(), position);
		return start(cls);
	}

	/** Leaves the activity in front, and the one under it comes to the front again. */
	private void back() {
		mPages.pop().pause().stop().destroy();
		(mPages.isEmpty() ? mScreen : mPages.peek()).resume();
		settle();
	}

	/** Leaves the settings for the main screen. */
	private void home() {
		while (!mPages.isEmpty()) {
			back();
		}
	}

	private void settle() {
		PhoneHost.runUntil(() -> false, 3);
	}

	private int state() {
		return ReflectionHelpers.getField(mScreen.get(), "mState");
	}

	private boolean reaches(int state) {
		return PhoneHost.runUntil(() -> state() == state, 600);
	}

	private void say(String turns) {
		System.setProperty("vcutil.utterance", turns);
	}

	/** Starts the next dialogue with the restart button. */
	private void restart(String turns) {
		assertTrue(reaches(21));
		say(turns);
		mScreen.get().findViewById(R.id.BTN_RESTART).performClick();
		assertTrue(reaches(3));
	}

	private Uri phone(String number) {
		try (Cursor c = mApp.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID },
				Phone.NUMBER + "=?", new String[] { number }, null)) {
			assertTrue(c.moveToFirst());
			return ContentUris.withAppendedId(Phone.CONTENT_URI, c.getLong(0));
		}
	}

	private void assertCall(Uri data) {
		final Intent[] started = new Intent[1];
		assertTrue(PhoneHost.runUntil(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null, 600));
		assertEquals(Intent.ACTION_CALL, started[0].getAction());
		assertEquals(data, started[0].getData());
	}

	/** Whether the app logged a message with that text. */
	private static boolean logged(String text) {
		return ShadowLog.getLogsForTag("CVC").stream().anyMatch(oItem -> oItem.msg.contains(text));
	}

	/** Whether the engine printed that text since mPrinted was last reset. */
	private boolean printed(String text) {
		return mPrinted.toString().contains(text);
	}

	private static View row(ListView oList, int position) {
		return oList.getAdapter().getView(position, null, oList);
	}

	/** The visible texts of a view, joined by '|'. */
	private static String text(View view) {
		if (view instanceof TextView) {
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder sText = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String sChild = text(((ViewGroup) view).getChildAt(i));
			sText.append(sText.length() > 0 && !sChild.isEmpty() ? "|" : "").append(sChild);
		}
		return sText.toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void touch(ListView oList, int position) {
		oList.performItemClick(row(oList, position), position, oList.getAdapter().getItemId(position));
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Chooses the item of that title in the menu or list the dialog in front shows. */
	private void choose(String title) {
		ListView oItems = dialog().getListView();
		int i = 0;
		while (!oItems.getAdapter().getItem(i).toString().equals(title)) {
			i++;
		}
		assertTrue(title, oItems.getAdapter().isEnabled(i));
		shadowOf(dialog()).clickOnItem(i);
		settle();
	}

	/** Long-presses row N of a list and chooses that item of the context menu it opens. */
	private void hold(ListView oList, int position, String title) {
		oList.getOnItemLongClickListener().onItemLongClick(oList, row(oList, position), position, position);
		oList.performLongClick();
		choose(title);
	}

	/** Waits for a dialog with that message and presses its button of that text. */
	private void answer(String message, String button) {
		assertTrue(message, PhoneHost.runUntil(() -> dialog() != null && dialog().isShowing()
				&& message.equals(shadowOf(dialog()).getMessage().toString()), 600));
		press(button);
	}

	/** Presses the button of that text in the dialog in front. */
	private void press(String button) {
		for (int id : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			if (button.equals(dialog().getButton(id).getText().toString())) {
				dialog().getButton(id).performClick();
			}
		}
		settle();
	}

	/** Chooses the item of that text in a spinner, as its choice list does. */
	private void pick(Spinner oSpinner, String item) {
		int i = 0;
		while (!oSpinner.getAdapter().getItem(i).toString().equals(item)) {
			i++;
		}
		if (oSpinner instanceof SpinnerEx) {
			oSpinner.performClick();
			shadowOf(dialog()).clickOnItem(i);
		} else {
			oSpinner.setSelection(i);
		}
		settle();
	}

	private String dynamic(String key) {
		return new VCDynamicIni(mApp).getString("DigitDial", key, "");
	}

	/** The contacts of the voice tag store, "+" before each selected one and "*" after each trained one. */
	private String contacts() {
		StringBuilder sAll = new StringBuilder();
		for (DBObjectInfo oContact : new DatabaseMgr(mApp).getAllObject(1, false)) {
			sAll.append(sAll.length() > 0 ? "|" : "").append(oContact.selected ? "+" : "").append(oContact.command)
					.append(oContact.trained ? "*" : "");
		}
		return sAll.toString();
	}

	/** Chooses the item of that title in the options menu of an activity. */
	private void menu(Activity activity, String title) {
		RoboMenu oMenu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(oMenu);
		for (int i = 0; i < oMenu.size(); i++) {
			if (oMenu.getItem(i).getTitle().toString().equals(title)) {
				activity.onOptionsItemSelected(oMenu.getItem(i));
			}
		}
		settle();
	}

	/** Records a voice tag from two utterances for row N of a voice tag page. */
	private void recordTag(ListView oTags, int position, String word) {
		say(word + ";" + word);
		touch(oTags, position);
		choose("Record voice tag");
		assertTrue(PhoneHost.runUntil(() -> ((DBObjListAdapter) oTags.getAdapter()).getTrained(position), 600));
		PhoneHost.runUntil(() -> !dialog().isShowing(), 100);
	}

	/** Records each script of the digit training page, keeping each recording. */
	private void recordScripts(DigitTrainPage oPage) {
		say("12345;67890;09087;528416");
		oPage.findViewById(R.id.btnDigitTrain).performClick();
		for (int i = 0; i < 4; i++) {
			answer("Keep this recording?", "Yes");
		}
		assertEquals("4/4", text(oPage, R.id.digitTrain_trainNum));
	}

	/** Leaves the digit training page, which starts the training service, and lets it build the model. */
	private void buildModel() {
		back();
		assertTrue(PhoneHost.runUntil(() -> !DigitTrainServ.isRunning() && !dynamic("AdaptModelFile").equals("NULL"), 600));
	}

	@Test
	public void s1ListsTheSettingsAndOpensEachPageWithItsTitle() throws Exception {
		// A second language, so that the language entry opens its page
		File oLib = new File(mApp.getFilesDir().getParentFile(), "lib");
		Files.copy(new File(oLib, "libVSR8k.0409.so").toPath(), new File(oLib, "libVSR8k.0809.so").toPath());
		open();
		VocabSetting oList = settings();
		assertEquals("Voice Commander Settings", oList.getTitle().toString());
		String[] sTitles = { "Voice tags for contacts", "Voice tags for applications", "Voice tags for music",
				"Digit training", "Number lengths", "Language", "Advanced settings" };
		Class<?>[] cPages = { VoiceTagPage.class, VoiceTagPage.class, VoiceTagPage.class, DigitTrainPage.class,
				DigitSettingPage.class, LangSettingPage.class, AdvSettingPage.class };
		assertEquals(sTitles.length, oList.getListView().getCount());
		for (int i = 0; i < sTitles.length; i++) {
			assertEquals(sTitles[i], text(row(oList.getListView(), i)));
			Activity oPage = page(i, cPages[i].asSubclass(Activity.class));
			assertEquals("Voice Commander Settings", text(oPage, R.id.title_left));
			assertEquals(sTitles[i], text(oPage, R.id.title_right));
			back();
		}
	}

	@Test
	public void s2RecordsPlaysDeletesAndSelectsVoiceTagsThatTheDialogueThenUses() {
		// No playlists: one music category is empty
		mApp.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null);
		open();
		settings();
		VoiceTagPage oPage = page(0, VoiceTagPage.class);
		ListView oTags = (ListView) oPage.findViewById(R.id.listVoiceTag);
		assertEquals("Anna Berg|John Smith|John Smith|Maria Lopez|Peter Olsen", rows(oPage));
		touch(oTags, 4);
		choose("Play name");
		assertTrue(PhoneHost.runUntil(() -> printed("[engine] say \"Peter Olsen\""), 100));
		recordTag(oTags, 3, "Mia");
		assertEquals("+Anna Berg|+John Smith|+John Smith|+Maria Lopez*|+Peter Olsen", contacts());
		touch(oTags, 3);
		choose("Delete voice tag");
		recordTag(oTags, 4, "Pete");
		assertEquals("+Anna Berg|+John Smith|+John Smith|+Maria Lopez|+Peter Olsen*", contacts());
		mPrinted.reset();
		touch(oTags, 4);
		choose("Play voice tag");
		assertTrue(PhoneHost.runUntil(() -> printed("[engine] voice tag, 1920 samples at 8 kHz"), 100));
		menu(oPage, "Unselect all");
		assertEquals("Anna Berg|John Smith|John Smith|Maria Lopez|Peter Olsen*", contacts());
		menu(oPage, "Select all");
		touch(oTags, 3);
		choose("Unselect");
		assertEquals("+Anna Berg|+John Smith|+John Smith|Maria Lopez|+Peter Olsen*", contacts());
		back();
		// The applications and each music category list their items
		assertEquals("Calculator|Camera|Camera", rows(page(1, VoiceTagPage.class)));
		back();
		VoiceTagPage oMusic = page(2, VoiceTagPage.class);
		Spinner oCategory = (Spinner) oMusic.findViewById(R.id.spinCategory);
		assertEquals("Blue Morning|Nora Lind|City Lights|The Wheels|Evening Tide|Nora Lind", rows(oMusic));
		pick(oCategory, "Playlists");
		assertEquals("There are no items.", shown(oMusic));
		pick(oCategory, "Albums");
		assertEquals("Quiet Hours|Nora Lind, 2 songs|Night Drive|The Wheels, 1 songs", rows(oMusic));
		home();
		restart("call Pete;yes");
		assertCall(phone("5550501"));
		restart("call Maria Lopez");
		assertTrue(reaches(36));
	}

	@Test
	public void s3KeepsOnlyNumbersOfTheAllowedLengths() {
		open();
		settings();
		DigitSettingPage oPage = page(4, DigitSettingPage.class);
		assertEquals("3 digits|7 digits|10 digits|11 digits", lengths(oPage));
		pick(spinner(oPage, 0), "7 digits");
		for (int i = 1; i < 4; i++) {
			pick(spinner(oPage, i), "None");
		}
		assertEquals("7|0|0|0", dynamic("LegalDigitLength1") + "|" + dynamic("LegalDigitLength2") + "|"
				+ dynamic("LegalDigitLength3") + "|" + dynamic("LegalDigitLength4"));
		home();
		restart("digit dial;12345|5550199;yes");
		assertCall(Uri.parse("tel:5550199"));
		settings();
		oPage = page(4, DigitSettingPage.class);
		assertEquals("7 digits|None|None|None", lengths(oPage));
		CheckBox oAny = (CheckBox) oPage.findViewById(R.id.digitSet_noConstraint);
		assertEquals("Any length", oAny.getText().toString());
		oAny.performClick();
		assertEquals("1", dynamic("NoConstraint"));
		assertFalse(spinner(oPage, 0).isEnabled());
		home();
		restart("digit dial;12345|5550199;yes");
		assertCall(Uri.parse("tel:12345"));
	}

	private static Spinner spinner(DigitSettingPage oPage, int i) {
		return (Spinner) oPage.findViewById(new int[] { R.id.spinDigitSetLen01, R.id.spinDigitSetLen02,
				R.id.spinDigitSetLen03, R.id.spinDigitSetLen04 }[i]);
	}

	private static String lengths(DigitSettingPage oPage) {
		StringBuilder sAll = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			sAll.append(i > 0 ? "|" : "").append(spinner(oPage, i).getSelectedItem());
		}
		return sAll.toString();
	}

	@Test
	public void s4TrainsTheDigitModelThatDigitDialingLoadsWhileSwitchedOn() {
		open();
		settings();
		DigitTrainPage oPage = page(3, DigitTrainPage.class);
		ListView oScripts = (ListView) oPage.findViewById(R.id.listDigitTrain);
		assertEquals("0/4", text(oPage, R.id.digitTrain_trainNum));
		assertEquals("1 2 3 4 5|6 7 8 9 0|0 9 0 8 7|5 2 8 4 1 6", text(row(oScripts, 0)) + "|" + text(row(oScripts, 1))
				+ "|" + text(row(oScripts, 2)) + "|" + text(row(oScripts, 3)));
		// Left during its first recording, the page stops it before its engines close: no more of it reaches them
		say("");
		oPage.findViewById(R.id.btnDigitTrain).performClick();
		File oWave = new File(mApp.getFilesDir(), "DigitTrain.wav");
		assertTrue(PhoneHost.runUntil(() -> oWave.length() > 44, 600));
		back();
		assertTrue(PhoneHost.runUntil(() -> logged("End RecRunnable"), 600));
		assertFalse(logged("ret8k=-6"));
		oPage = page(3, DigitTrainPage.class);
		recordScripts(oPage);
		CheckBox oUse = (CheckBox) oPage.findViewById(R.id.useDigitModel);
		assertTrue(oUse.isEnabled() && oUse.isChecked());
		buildModel();
		assertTrue(new File(DigitTrainPage.getModelFilename(mApp)).isFile());
		home();
		mPrinted.reset();
		restart("digit dial;5550199;yes");
		assertCall(Uri.parse("tel:5550199"));
		assertTrue(printed("[engine] digit model, 4 features at 16 kHz"));
		// Switched off, the model stays but digit dialing does without it
		settings();
		oPage = page(3, DigitTrainPage.class);
		((CheckBox) oPage.findViewById(R.id.useDigitModel)).performClick();
		assertEquals("0", dynamic("UseAdaptedModel"));
		home();
		mPrinted.reset();
		restart("digit dial;5550199;yes");
		assertCall(Uri.parse("tel:5550199"));
		assertFalse(printed("[engine] digit model"));
		// A record, then the whole model, deleted
		settings();
		oPage = page(3, DigitTrainPage.class);
		hold((ListView) oPage.findViewById(R.id.listDigitTrain), 1, "Delete recording");
		answer("Delete this recording?", "Yes");
		assertEquals("3/4", text(oPage, R.id.digitTrain_trainNum));
		assertFalse(new File(DigitTrainPage.getFeatureFilename(mApp, 1)).exists());
		// Recorded again, the model is whole and in use again until it is deleted
		say("67890");
		oPage.findViewById(R.id.btnDigitTrain).performClick();
		answer("Keep this recording?", "Yes");
		oUse = (CheckBox) oPage.findViewById(R.id.useDigitModel);
		assertTrue(oUse.isChecked());
		oPage.findViewById(R.id.btnDelDigitModel).performClick();
		answer("Delete your digit model and all its recordings?", "Yes");
		assertEquals("0/4", text(oPage, R.id.digitTrain_trainNum));
		assertFalse(oUse.isChecked());
		assertFalse(new File(DigitTrainPage.getFeatureFilename(mApp, 0)).exists());
		assertEquals("NULL", dynamic("AdaptModelFile"));
	}

	@Test
	public void s5ShowsTheLanguageAndAsksForTheChange() throws Exception {
		File oLib = new File(mApp.getFilesDir().getParentFile(), "lib");
		Files.copy(new File(oLib, "libVSR8k.0409.so").toPath(), new File(oLib, "libVSR8k.0809.so").toPath());
		open();
		settings();
		LangSettingPage oPage = page(5, LangSettingPage.class);
		assertEquals("Current language: English (US)", text(oPage, R.id.textCurLang));
		ListView oLangs = (ListView) oPage.findViewById(R.id.listLangSet);
		int iUk = text(row(oLangs, 0)).equals("English (UK)") ? 0 : 1;
		assertEquals("English (US)", text(row(oLangs, 1 - iUk)));
		assertFalse(row(oLangs, 1 - iUk).isEnabled());
		// The change itself is the daemon's: it is stopped, so that only the page's part runs here
		mApp.stopService(new Intent(mApp, Daemon.class));
		settle();
		touch(oLangs, iUk);
		answer("Change the language? The voice service will restart.", "Yes");
		Intent oChange = null;
		for (Intent oSent : shadowOf(mApp).getBroadcastIntents()) {
			oChange = "com.prilaren.cvc.CHANGE_LANGUAGE".equals(oSent.getAction()) ? oSent : oChange;
		}
		assertEquals(0x0809, oChange.getIntExtra("com.prilaren.cvc.LanguageCode", 0));
		assertEquals("Voice Commander is switching to English (UK).", ShadowToast.getTextOfLatestToast());
		assertTrue(oPage.isFinishing());
		// The settings list and the main screen close as they come to the front
		back();
		assertTrue(mPages.peek().get().isFinishing());
		back();
		assertTrue(mScreen.get().isFinishing());
	}

	@Test
	public void s6SetsTheSensitivityAndRestoresABackupOnAFreshInstall() throws Exception {
		open();
		settings();
		recordTag((ListView) page(0, VoiceTagPage.class).findViewById(R.id.listVoiceTag), 4, "Pete");
		back();
		recordScripts(page(3, DigitTrainPage.class));
		buildModel();
		AdvSettingPage oPage = page(6, AdvSettingPage.class);
		Spinner oSensitivity = (Spinner) oPage.findViewById(R.id.spinAdvSetSens);
		assertEquals("Normal", oSensitivity.getSelectedItem());
		pick(oSensitivity, "Accurate");
		assertEquals("15", dynamic("CmdRejectionLevel"));
		touch((ListView) oPage.findViewById(R.id.listBkRes), 0);
		find(dialog().getWindow().getDecorView(), EditText.class).setText(new File(BACKUP).getName());
		// The page is left as soon as the backup starts: it ends after the page and still tells where it went
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		back();
		assertTrue(PhoneHost.runUntil(() -> ("Backup saved to " + BACKUP).equals(ShadowToast.getTextOfLatestToast()), 600));
		reinstall();
		open();
		settings();
		oPage = page(6, AdvSettingPage.class);
		touch((ListView) oPage.findViewById(R.id.listBkRes), 1);
		ListView oFiles = find(dialog().getWindow().getDecorView(), ListView.class);
		int i = 0;
		while (!text(row(oFiles, i)).equals(new File(BACKUP).getName())) {
			i++;
		}
		touch(oFiles, i);
		press("OK");
		assertTrue(PhoneHost.runUntil(() -> "Restore complete.".equals(ShadowToast.getTextOfLatestToast()), 600));
		assertEquals("+Anna Berg|+John Smith|+John Smith|+Maria Lopez|+Peter Olsen*", contacts());
		home();
		restart("call Pete;yes");
		assertCall(phone("5550501"));
		mPrinted.reset();
		restart("digit dial;5550199;yes");
		assertCall(Uri.parse("tel:5550199"));
		assertTrue(printed("[engine] digit model, 4 features at 16 kHz"));
	}

	/** Installs the app anew: its data is gone, the phone and its storage card stay as they are. */
	private void reinstall() throws Exception {
		home();
		mScreen.pause().stop().destroy();
		mScreen = null;
		PhoneHost.tearDown();
		try (Stream<Path> oData = Files.walk(mApp.getFilesDir().getParentFile().toPath())) {
			oData.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		ReflectionHelpers.setStaticField(VoiceCommander.class, "m_bExpDate", false);
		ReflectionHelpers.setStaticField(VocabSetting.class, "m_szPageTit", null);
		PhoneHost.setUp();
	}

	private static String rows(VoiceTagPage oPage) {
		ListView oTags = (ListView) oPage.findViewById(R.id.listVoiceTag);
		StringBuilder sRows = new StringBuilder();
		for (int i = 0; i < oTags.getCount(); i++) {
			sRows.append(i > 0 ? "|" : "").append(text(row(oTags, i)));
		}
		return sRows.toString();
	}

	private static String shown(VoiceTagPage oPage) {
		return oPage.findViewById(R.id.listVoiceTag).getVisibility() == View.VISIBLE ? rows(oPage) : text(oPage, R.id.emptyView);
	}
}
