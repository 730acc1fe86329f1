/*
 * Checks the rules behind the saved vocabulary: how a rescan merges into the saved lists, and how
 * .bin files keep per-object flags. It also covers the order of a contact's names by script and
 * language, and the language fallback chain. Each test works through a DatabaseMgr built in setUp
 * after PhoneHost is ready. tearDown resets the language to 0x0409 because it is held through
 * static calls.
 */
package com.prilaren.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.VCUtil;
import com.prilaren.providers.cvcdb.CVCDB;
import com.prilaren.stubs.PhoneHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the vocabulary rests on: how a scan merges into the saved list, the .bin layout, the
 * order of a contact's names, and how the language and its file names are chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class VocabularyRulesTest {
	private Application mApp;
	private DatabaseMgr mDb;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		PhoneHost.setUp();
		// Created only after PhoneHost.setUp, so it works on the phone that setUp prepared.
		mDb = new DatabaseMgr(mApp);
	}

	@After
	public void tearDown() {
		PhoneHost.tearDown();
		VCUtil.specifyLanguage((short) 0x0409);
	}

	private DBObjectInfo find(int type, String name) {
		// Searches the list read with trained data (true) by exact command text. It returns null
		// when no entry matches.
		ArrayList<DBObjectInfo> objects = mDb.getAllObject(type, true);
		for (int i = 0; objects != null && i < objects.size(); i++) {
			if (objects.get(i).command.equals(name)) {
				return objects.get(i);
			}
		}
		return null;
	}

	/**
	 * Matches by id rather than by name, so a renamed or re-added entry can be told apart from the
	 * old one.
	 */
	private boolean hasId(int type, int id) {
		for (DBObjectInfo object : mDb.getAllObject(type, false)) {
			if (object.objectID == id) {
				return true;
			}
		}
		return false;
	}

	private boolean scanned(int type, String name, boolean present) {
		return PhoneHost.runUntil(() -> (find(type, name) != null) == present, 600);
	}

	private void saveLanguage(int code) throws Exception {
		// Writes the code as the first short of CVC.bin, in the layout that
		// DaemonJobsTest.savedLanguage reads back.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mApp.getFilesDir(), "CVC.bin")))) {
			out.writeShort(code);
		}
	}

	@Test
	public void rescansKeepIdsAndFlagsAndDropWhatIsGone() {
		PhoneHost.boot();
		assertTrue(scanned(2, "Camera", true));
		assertTrue(scanned(1, "Anna Berg", true));
		// Keeps the objects from before the changes, so their ids and flags can be compared after
		// the rescan.
		DBObjectInfo anna = find(1, "Anna Berg");
		DBObjectInfo john = find(1, "John Smith");
		// Highest app id before Notes is added. The new app is expected to get this value plus
		// one.
		int lastApp = 0;
		for (DBObjectInfo app : mDb.getAllObject(2, false)) {
			lastApp = Math.max(lastApp, app.objectID);
		}
		// A deselected name and a voice tag are set up before the rescan, to show which state
		// survives it.
		mDb.changeSelect(1, anna.objectID, false);
		assertTrue(mDb.addTrainedData(1, john.objectID, new int[] { 1, 0, 5 }, new byte[] { 1 }));

		mApp.getContentResolver().update(Data.CONTENT_URI, name("Annie"), StructuredName.GIVEN_NAME + "='Anna'", null);
		// The contact id is the object id minus 0x10000000, so object 0x10000003 would be contact
		// 3.
		long johnId = john.objectID - 0x10000000;
		mApp.getContentResolver().delete(Data.CONTENT_URI, Data.CONTACT_ID + "=" + johnId, null);
		PhoneHost.change("remove app com.example.calculator");
		PhoneHost.change("app Notes | com.example.notes | com.example.notes.Main");

		assertTrue(scanned(1, "Annie Berg", true));
		assertTrue(scanned(2, "Notes", true));
		DBObjectInfo annie = find(1, "Annie Berg");
		// A renamed contact keeps its object id and its cleared selected flag.
		assertEquals(anna.objectID, annie.objectID);
		assertFalse(annie.selected);
		// The deleted contact's id must disappear, yet a John Smith entry must still be listed.
		assertTrue(PhoneHost.runUntil(() -> !hasId(1, john.objectID), 600));
		assertTrue(find(1, "John Smith") != null);
		// The voice tag of the deleted id must be removed along with it.
		try (Cursor c = mApp.getContentResolver().query(CVCDB.TRAINED_CONTENT_URI, null, "object_id=" + john.objectID, null, null)) {
			assertEquals(0, c.getCount());
		}
		assertEquals(lastApp + 1, find(2, "Notes").objectID);
		assertTrue(scanned(2, "Calculator", false));
	}

	private static android.content.ContentValues name(String given) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(StructuredName.GIVEN_NAME, given);
		return values;
	}

	@Test
	public void binFilesKeepEachObjectsSelectedAndTrainedFlags() {
		ArrayList<DBObjectInfo> list = new ArrayList<DBObjectInfo>();
		// The ids fall from 0x30000003 to 0x30000001. Song 0 is selected only, Song 1 has neither
		// flag, and Song 2 has both.
		for (int i = 0; i < 3; i++) {
			DBObjectInfo object = new DBObjectInfo();
			object.objectType = 4;
			object.objectID = 0x30000003 - i;
			object.databaseID = 3 - i;
			object.command = "Song " + i;
			object.selected = i != 1;
			object.trained = i == 2;
			object.extraInfo = new DBObjectInfo.MusicInfo();
			list.add(object);
		}
		mDb.saveDBObj2Bin(list, 4, true);
		ArrayList<DBObjectInfo> read = mDb.getAllObject(4, false);
		assertEquals(3, read.size());
		// Saved sorted by id: Song 2, Song 1, Song 0
		assertEquals("Song 2", read.get(0).command);
		assertTrue(read.get(0).selected && read.get(0).trained);
		assertFalse(read.get(1).selected || read.get(1).trained);
		assertTrue(read.get(2).selected && !read.get(2).trained);

		// 0x30000002 is Song 1. Selecting it must change only its selected flag and leave the
		// other rows' flags as they were.
		assertTrue(mDb.changeSelect(4, 0x30000002, true));
		read = mDb.getAllObject(4, false);
		assertTrue(read.get(1).selected && !read.get(1).trained);
		assertTrue(read.get(0).trained && read.get(2).selected);
	}

	@Test
	public void namesFollowTheirScriptAndTheLanguage() throws Exception {
		PhoneHost.change("contact 太郎 山田");
		PhoneHost.change("contact Иван Петров");
		// The library file and the saved code are both in place before boot, so the first scan
		// already runs under 0x040E.
		new File(mApp.getFilesDir().getParentFile(), "res/libVSR8k.040E.so").createNewFile();
		saveLanguage(0x040E);
		PhoneHost.boot();
		// Under 0x040E the Latin name reads family first, as Berg Anna. The Japanese name reads
		// family then given with a space, and the Cyrillic name keeps its given-first order.
		assertTrue(scanned(1, "Berg Anna", true));
		assertTrue(find(1, "山田 太郎") != null);
		assertTrue(find(1, "Иван Петров") != null);

		VCUtil.specifyLanguage((short) 0x0409);
		// Changing the language alone rescans nothing. The contacts notification triggers the
		// rescan that gives Anna Berg and 山田太郎 without a space.
		mApp.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		assertTrue(scanned(1, "Anna Berg", true));
		assertTrue(find(1, "山田太郎") != null);
	}

	@Test
	public void languageFallsBackFromTheSavedToTheUserInterfacesToEnglish() throws Exception {
		PhoneHost.installLanguage(new File("src/test/resources/language-0809"));
		// A saved code whose pack is installed is used as is. File names then get the code
		// inserted before the extension with the given separator.
		saveLanguage(0x0809);
		Utility.InitLangSetting(mApp);
		assertEquals(0x0809, VCUtil.getSpecifiedLanguage());
		assertEquals("VCStatic.0809.ini", Utility.getLangFileName(mApp, "VCStatic.ini", '.', true));

		// No pack is installed here for 0x0407, so the saved value is passed over for the user
		// interface's en-GB, giving 0x0809.
		saveLanguage(0x0407);
		RuntimeEnvironment.setQualifiers("en-rGB");
		Utility.InitLangSetting(mApp);
		assertEquals(0x0809, VCUtil.getSpecifiedLanguage());

		// With neither the saved code nor fr-FR available, the language falls back to 0x0409.
		RuntimeEnvironment.setQualifiers("fr-rFR");
		Utility.InitLangSetting(mApp);
		assertEquals(0x0409, VCUtil.getSpecifiedLanguage());
		assertEquals("trained_0409", Utility.getLangFileName(mApp, "trained", '_', true));

		// With language 0 specified, the file name follows the locale: en-GB gives VC.0809.htm.
		VCUtil.specifyLanguage((short) 0);
		RuntimeEnvironment.setQualifiers("en-rGB");
		assertEquals("VC.0809.htm", Utility.getLangFileName(mApp, "VC.htm", '.', true));
	}
}
