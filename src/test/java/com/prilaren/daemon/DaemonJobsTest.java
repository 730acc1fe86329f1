/*
 * Drives the vocabulary daemon, the voice-tag content provider and the language switch through
 * PhoneHost and Robolectric, and checks what ends up in DatabaseMgr's saved object lists. Most
 * tests open VoiceCommanderActivity with a scripted utterance from the vcutil.utterance system
 * property. They then poll with PhoneHost.runUntil until a list gains or loses a name, because the
 * results appear only after the looper has run. setUp and tearDown bracket every test with
 * PhoneHost. tearDown also sets the engine language back to 0x0409, so a test that switches
 * language does not carry its language into the next one.
 */
package com.prilaren.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.VocabSetting.LangSettingPage;
import com.prilaren.VocabSetting.VocabSetting;
import com.prilaren.cvc.R;
import com.prilaren.cvc.VoiceCommander;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.VCUtil;
import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.providers.cvcdb.CVCDBProvider;
import com.prilaren.stubs.PhoneHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The vocabulary daemon, the voice-tag provider and the language change, on the phone stand-in
 * with the content of stubs/phone.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonJobsTest {
	private Application mApp;
	/**
	 * Controller of the last screen opened by open. state() and the restart click read it, so open
	 * must run before either of them.
	 */
	private ActivityController<VoiceCommanderActivity> mScreen;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		PhoneHost.setUp();
	}

	@After
	public void tearDown() {
		PhoneHost.tearDown();
		// The language is set through a static call, so without this reset a switch to 0x0809 made
		// by a d4 test would stay in force for later tests.
		VCUtil.specifyLanguage((short) 0x0409);
	}

	/**
	 * The utterance property has to be set before the activity opens. The helper fails unless
	 * mState reaches 3 within runUntil's bound of 600.
	 */
	private void open(String say) {
		System.setProperty("vcutil.utterance", say);
		mScreen = PhoneHost.open(VoiceCommanderActivity.class, null);
		assertTrue(reaches(3));
	}

	private int state() {
		// Reads the private mState field by reflection on the live activity.
		return ReflectionHelpers.getField(mScreen.get(), "mState");
	}

	private boolean reaches(int state) {
		return PhoneHost.runUntil(() -> state() == state, 600);
	}

	/**
	 * Collects the command text of every saved object of a type from the untrained list (false). A
	 * null list from getAllObject gives an empty result instead of failing.
	 */
	private List<String> names(int type) {
		List<String> names = new ArrayList<String>();
		ArrayList<DBObjectInfo> objects = new DatabaseMgr(mApp).getAllObject(type, false);
		for (int i = 0; objects != null && i < objects.size(); i++) {
			names.add(objects.get(i).command);
		}
		return names;
	}

	private boolean becomes(int type, String name, boolean present) {
		// Polls until the name's presence in the list equals present, so one helper waits for both
		// additions and removals.
		return PhoneHost.runUntil(() -> names(type).contains(name) == present, 600);
	}

	@Test
	public void d1ANameAddedOrRenamedAfterTheStartCanBeCalled() {
		open("");
		// Waits for the first scan before changing anything, so the names checked next can only
		// come from a rescan.
		assertTrue(becomes(1, "Anna Berg", true));
		PhoneHost.change("contact Eva Lind | mobile 5550601");
		ContentValues name = new ContentValues();
		name.put(StructuredName.FAMILY_NAME, "Olsen-Berg");
		// Renames Peter directly in the contacts provider rather than through PhoneHost, so a
		// plain provider update must also trigger a rescan.
		mApp.getContentResolver().update(Data.CONTENT_URI, name, StructuredName.GIVEN_NAME + "='Peter'", null);
		assertTrue(becomes(1, "Eva Lind", true));
		assertTrue(becomes(1, "Peter Olsen-Berg", true));
		// The old name must be replaced, not kept next to the new one.
		assertFalse(names(1).contains("Peter Olsen"));

		// The restart button is clicked only once mState has reached 21.
		assertTrue(reaches(21));
		System.setProperty("vcutil.utterance", "call Eva Lind;yes");
		// Scripts the call to Eva Lind before the restart click, so the next recognition hears it.
		mScreen.get().findViewById(R.id.BTN_RESTART).performClick();
		// A one-element array lets the lambda hand the started intent back out; polling stops at
		// the first activity started.
		final Intent[] call = new Intent[1];
		assertTrue(PhoneHost.runUntil(() -> (call[0] = shadowOf(mApp).getNextStartedActivity()) != null, 600));
		// The phone row's _ID is assigned by the provider, so it is looked up by number. The call
		// intent must carry that row's URI as its data.
		try (Cursor c = mApp.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID },
				Phone.NUMBER + "='5550601'", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(Uri.withAppendedPath(Phone.CONTENT_URI, c.getString(0)), call[0].getData());
		}
	}

	@Test
	public void d1AppsMusicAndPlaylistsFollowThePhone() {
		open("");
		// Waits for the first app scan, so the later changes are only seen through a rescan.
		assertTrue(becomes(2, "Calculator", true));
		PhoneHost.change("app Notes | com.example.notes | com.example.notes.Main");
		// Apps are removed by package name, while the list is checked by label.
		PhoneHost.change("remove app com.example.calculator");
		PhoneHost.change("song Morning Rain | Quiet Hours | Nora Lind");
		PhoneHost.change("playlist Evening | Evening Tide");
		assertTrue(becomes(2, "Notes", true));
		assertTrue(becomes(2, "Calculator", false));
		assertTrue(becomes(4, "Morning Rain", true));
		assertTrue(becomes(32, "Evening", true));
		// Voice Commander's own entry must not appear among the apps.
		assertFalse(names(2).contains("Voice Commander"));
	}

	@Test
	public void d1AChangeStopsTheScanThatRuns() {
		// The service is built but not started, so the contact reader runs only when the test
		// calls it below.
		Daemon daemon = Robolectric.buildService(Daemon.class).get();
		// add(int, ...) clears mScanContact as the first item is inserted, as if the phone book
		// changed mid-scan.
		final ArrayList<DBObjectInfo> read = new ArrayList<DBObjectInfo>() {
			@Override
			public void add(int index, DBObjectInfo object) {
				// The phone book changes while the scan reads its first name
				ReflectionHelpers.setField(daemon, "mScanContact", false);
				super.add(index, object);
			}
		};
		// getAllObject now returns the list above whatever the type, so the reader fills that
		// list.
		daemon.m_dbMgr = new DatabaseMgr(mApp) {
			@Override
			public ArrayList<DBObjectInfo> getAllObject(int type, boolean trained) {
				return read;
			}
		};
		// The scan starts with mScanContact set. Clearing it during the first add is what must
		// stop it.
		ReflectionHelpers.setField(daemon, "mScanContact", true);
		((Runnable) ReflectionHelpers.getField(daemon, "mReadContact")).run();
		// One item means the reader inserted the first name and then stopped. More items would
		// mean it kept going after the flag was cleared.
		assertEquals(1, read.size());
	}

	@Test
	public void d2BootStartsTheDaemon() {
		PhoneHost.boot();
		// After boot, the database must exist and hold the five contacts of the phone.
		assertTrue(PhoneHost.runUntil(() -> DatabaseMgr.isDatabaseExist(mApp) && names(1).size() == 5, 600));
	}

	@Test
	public void d3VoiceTagsAreStoredReadAndDeletedInTheLanguagesTable() {
		open("");
		DatabaseMgr db = new DatabaseMgr(mApp);
		DBObjectInfo anna = db.getAllObject(1, false).get(0);
		// Only the int array of the second call shows up afterwards: {1, 1, 5, 6} gives modelData
		// of length 4 with 5 at index 2. So the second write replaces the first.
		assertTrue(db.addTrainedData(1, anna.objectID, new int[] { 2, 1, 7, 8, 9 }, new byte[] { 1, 2, 3 }));
		assertTrue(db.addTrainedData(1, anna.objectID, new int[] { 1, 1, 5, 6 }, new byte[] { 4 }));
		DBObjectInfo trained = db.getObject(1, anna.objectID, true);
		assertTrue(trained.trained && trained.selected);
		assertEquals(4, trained.modelData.length);
		assertEquals(5, trained.modelData[2]);

		try (Cursor c = mApp.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null, null, null, null)) {
			// Both writes for Anna left a single row.
			assertEquals(1, c.getCount());
		}
		// Without voice data the call returns false.
		assertFalse(db.addTrainedData(1, anna.objectID, new int[] { 1, 0, 5 }, null));
		ContentValues refused = new ContentValues();
		refused.put("object_type", 1);
		refused.put("object_id", 0);
		refused.put("model_data", new byte[] { 1 });
		refused.put("voice_data", new byte[] { 1 });
		// The provider itself must throw for object_id 0. If insert returns normally,
		// assertTrue(false) fails the test.
		try {
			mApp.getContentResolver().insert(CVCDB.TRAINED_CONTENT_URI, refused);
			assertTrue("an object id of 0 is refused", false);
		} catch (IllegalArgumentException e) {
		}

		assertTrue(db.deleteTrainedData(1, anna.objectID));
		// Deleting the tag clears the object's trained flag as well as its row.
		assertFalse(db.getObject(1, anna.objectID, true).trained);
		try (Cursor c = mApp.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}

		// The whole table is emptied through its URL, and the rows are counted
		assertTrue(db.addTrainedData(1, anna.objectID, new int[] { 1, 1, 5, 6 }, new byte[] { 4 }));
		assertTrue(db.addTrainedData(1, db.getAllObject(1, false).get(1).objectID, new int[] { 1, 1, 5, 6 }, new byte[] { 4 }));
		// A delete with no where clause returns the number of rows removed, here the two just
		// added.
		assertEquals(2, mApp.getContentResolver().delete(CVCDB.TRAINED_CONTENT_URI, null, null));
	}

	/** The voice-tag provider, keeping each cursor that it gives out. */
	public static class KeptCursorsProvider extends CVCDBProvider {
		/**
		 * Static, so the test can reach the cursors of the provider instance Robolectric creates.
		 * It is cleared before the reads that are counted.
		 */
		static final List<Cursor> sCursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri url, String[] projection, String where, String[] whereArgs, String sortOrder) {
			// Passes the query through unchanged and only records the cursor.
			Cursor c = super.query(url, projection, where, whereArgs, sortOrder);
			sCursors.add(c);
			return c;
		}
	}

	@Test
	public void d3VoiceTagsAreReadWithEveryCursorClosed() {
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.prilaren.cvcdbprovider";
		// Registers the recording provider under the authority DatabaseMgr queries, so all of its
		// reads pass through sCursors.
		Robolectric.buildContentProvider(KeptCursorsProvider.class).create(info);
		DatabaseMgr db = new DatabaseMgr(mApp);
		ArrayList<DBObjectInfo> names = new ArrayList<DBObjectInfo>();
		for (int i = 1; i <= 2; i++) {
			DBObjectInfo name = new DBObjectInfo();
			// Objects 0x10000001 and 0x10000002 get database ids 1 and 2.
			name.objectID = 0x10000000 + i;
			name.databaseID = i;
			name.command = "Name " + i;
			names.add(name);
		}
		// Saves the two names as the type-1 list, so the lookups below can find them by id.
		db.saveDBObj2Bin(names, 1, true);
		assertTrue(db.addTrainedData(1, 0x10000001, new int[] { 1, 0, 1 }, new byte[] { 1 }));
		assertTrue(db.addTrainedData(1, 0x10000002, new int[] { 1, 0, 2 }, new byte[] { 1 }));
		// Drops the cursors opened while adding data, so only the three reads below are counted.
		KeptCursorsProvider.sCursors.clear();

		// All the tags of a type, the tags of some names and one name's tag
		assertEquals(2, db.getAllObject(1, true).get(1).modelData[2]);
		assertEquals(2, db.getObjects(1, new int[] { 0x10000001, 0x10000002 }, true)[1].modelData[2]);
		DBObjectInfo second = db.getObject(1, 0x10000002, false);
		db.getObjectTrainedData(second, true);
		assertEquals(2, second.modelData[2]);
		// The three reads must open five cursors in all, and each one must already be closed when
		// its call returns.
		assertEquals(5, KeptCursorsProvider.sCursors.size());
		for (Cursor c : KeptCursorsProvider.sCursors) {
			assertTrue(c.isClosed());
		}
	}

	/**
	 * Reads the language code stored as the first short of CVC.bin through an ObjectInputStream.
	 */
	private short savedLanguage() throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(mApp.getFilesDir(), "CVC.bin")))) {
			return in.readShort();
		}
	}

	/**
	 * Checks everything a switch to 0x0809 must leave behind. The engine language and the running
	 * flag are set, and the code is saved to CVC.bin. The activity has been closed, and language
	 * file names carry the _0809 suffix. The trained provider still answers a query, and a new
	 * screen shows the English prompt.
	 */
	private void assertRestartedInUkEnglish() throws Exception {
		assertTrue(PhoneHost.runUntil(() -> VCUtil.getSpecifiedLanguage() == 0x0809 && VoiceCommander.isRunning(), 600));
		assertEquals(0x0809, savedLanguage());
		assertFalse(VoiceCommanderActivity.isAlive());
		assertEquals("trained_0809", Utility.getLangFileName(mApp, "trained", '_', true));
		try (Cursor c = mApp.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null, null, null, null)) {
			assertNotNull(c);
		}
		open("");
		assertEquals("Say a command, please.", ((TextView) mScreen.get().findViewById(R.id.TEXT_MESSAGE)).getText().toString());
	}

	@Test
	public void d4LanguagePageChangesTheLanguage() throws Exception {
		// Installs a 0x0809 language pack, so the page lists two languages.
		PhoneHost.installLanguage(new File("src/test/resources/language-0809"));
		open("");
		ActivityController<VocabSetting> settings = PhoneHost.open(VocabSetting.class, null);
		ActivityController<LangSettingPage> page = PhoneHost.open(LangSettingPage.class, null);
		ListView languages = (ListView) page.get().findViewById(R.id.listLangSet);
		assertEquals(2, languages.getCount());
		// The row whose text contains UK is chosen by content, because the test does not rely on
		// the list order.
		int uk = ((TextView) languages.getAdapter().getView(0, null, languages)).getText().toString().contains("UK") ? 0 : 1;
		languages.performItemClick(languages.getAdapter().getView(uk, null, languages), uk, uk);
		// The switch takes effect only after the confirmation dialog's positive button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The page closes, and the settings list, back in front, closes too
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.get().isFinishing());
		// Pausing and resuming brings the settings list back to the front. It must then finish on
		// its own.
		settings.pause().resume();
		assertTrue(settings.get().isFinishing());
		assertRestartedInUkEnglish();
		// The page's static last-instance reference must be cleared once it has closed.
		assertNull(LangSettingPage.m_oLastInst);
	}

	@Test
	public void d4SystemLocaleChangesTheLanguage() throws Exception {
		PhoneHost.installLanguage(new File("src/test/resources/language-0809"));
		open("");
		// A system locale change alone, with no page involved, must lead to the same restart.
		PhoneHost.setLocale("en-rGB");
		assertRestartedInUkEnglish();
	}
}
