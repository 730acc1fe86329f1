/*
 * Checks dialogue rules with no screen open. RecogResult stores recognized contacts and packages
 * with their voice-tag flags, and it collapses to one chosen candidate. Vocabulary.normalize ranks
 * n-best command IDs after say() has driven a Vsr recognizer with a given utterance. VCPrompt
 * words call prompts from a bit mask of phone types. The contact() helper builds the phone lists
 * that both the result and the prompt checks read.
 */
package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.Vsr;
import com.prilaren.stubs.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the voice dialogue rests on: the recognition results, the n-best walk and the prompt
 * texts per phone type.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogueRulesTest {
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// PhoneHost.setUp runs before every test, so each recognizer, vocabulary and prompt is
		// built on a freshly prepared host.
		PhoneHost.setUp();
	}

	/**
	 * With no types given, the contact has no phones, which is how Ann Bell is built below.
	 */
	private static VCContact contact(String name, int... types) {
		VCContact oContact = new VCContact();
		oContact.setName(name);
		for (int i = 0; i < types.length; i++) {
			VCPhoneNumber oPhone = new VCPhoneNumber();
			// Each ID encodes the type and the position: a type-2 phone at index 0 gets 200, the
			// number the dialling assertion below expects.
			oPhone.setID(100 * types[i] + i);
			oPhone.setType(types[i]);
			// Only type 16 gets the label Cabin, and every other type is labelled T plus its
			// number, so any prompt text other than Cabin or T-something comes from VCPrompt
			// itself.
			oPhone.setTypeText(types[i] == 16 ? "Cabin" : "T" + types[i]);
			oContact.addPhone(oPhone);
		}
		return oContact;
	}

	@Test
	public void resultsKeepVoiceTagFlagsAndCollapseToTheChosenCandidate() {
		RecogResult oResult = new RecogResult();
		oResult.addContact(contact("Anna Berg", 1, 4));
		// The tag suffix marks this entry as found by voice tag; getContact(1) returns the name
		// without it, and isByVoiceTag(1) reports the flag.
		oResult.addContact(contact("Anna Berg" + RecogResult.EXT_CMD_TAG, 2));
		oResult.addContact(contact("Ann Bell"));
		assertEquals("Anna Berg", oResult.getContact(1).getName());
		assertFalse(oResult.isByVoiceTag(0));
		assertTrue(oResult.isByVoiceTag(1));
		// Only Ann Bell, added with no types, counts as a contact without phones.
		assertEquals(1, oResult.getContactCountWOPhones());
		// A contact with one phone is dialled before one with several
		assertEquals(200, oResult.getPhoneIdOfFirstContactHasPhone());

		// Choosing index 1 drops the other candidates, so the chosen contact moves to index 0 and
		// keeps its voice-tag flag.
		assertTrue(oResult.useContact(1));
		assertEquals(1, oResult.getContactCount());
		assertTrue(oResult.isByVoiceTag(0));
		assertEquals(0, oResult.firstIndexOfContactWOnePhone());
		// After collapsing, only index 0 exists, so index 3 is refused.
		assertFalse(oResult.useContact(3));

		DBObjectInfo oContactObject = new DBObjectInfo();
		// Object type 1 is a contact here, so addPackage must throw IllegalArgumentException and
		// add nothing.
		oContactObject.objectType = 1;
		try {
			oResult.addPackage(oContactObject, "Anna Berg");
			// This line is reached only if addPackage returned normally, and it then fails the
			// test.
			assertTrue("a contact is no package", false);
		} catch (IllegalArgumentException e) {
			assertEquals(0, oResult.getPackageCount());
		}

		// Candidates past the flagged ones are taken without a voice tag; no index takes none
		RecogResult oMany = new RecogResult();
		DBObjectInfo oApp = new DBObjectInfo();
		oApp.objectType = 2;
		// The loop adds sixty-five tagged entries, at indices 0 to 64.
		for (int i = 0; i <= 64; i++) {
			oMany.addPackage(oApp, "Calculator" + RecogResult.EXT_CMD_TAG);
		}
		assertFalse(oMany.usePackage(-1));
		assertTrue(oMany.usePackage(64));
		assertFalse(oMany.isByVoiceTag(0));
		oMany.clear();
		for (int i = 0; i <= 64; i++) {
			oMany.addContact(contact("Anna Berg" + RecogResult.EXT_CMD_TAG, 1));
		}
		assertTrue(oMany.useContact(64));
		assertFalse(oMany.isByVoiceTag(0));
	}

	/**
	 * The vcutil.utterance system property sets what the recognizer hears. Recognition must start
	 * with 0, then 640-sample blocks of silence go in until AddSample returns 0 or 125 blocks
	 * (80000 samples) have been fed.
	 */
	private static void say(int recognizer, String text) {
		System.setProperty("vcutil.utterance", text);
		assertEquals(0, Vsr.StartRecognition(recognizer));
		short[] block = new short[640];
		for (int i = 0; i < 125 && Vsr.AddSample(recognizer, block, block.length) != 0; i++) {
		}
	}

	@Test
	public void nBestWalkKeepsFiveDistinctNamesOfTheFirstKind() {
		Vocabulary oVocab = new Vocabulary(mApp);
		int iLexicon = Lexicon.Create(mApp, new int[1]);
		int iMain = oVocab.createMainRecognizer(iLexicon, false);
		for (int i = 1; i <= 6; i++) {
			// These are six distinct contact commands under one spoken name, with IDs 0x10000001
			// to 0x10000006, all flagged true.
			Vsr.AddCommandEx(iMain, "John Smith", true, 0x10000000 + i, 8);
		}
		// The same contact twice, and an application and a song of the same name
		Vsr.AddCommandEx(iMain, "John Smith", true, 0x10000001, 8);
		Vsr.AddCommandEx(iMain, "John Smith", false, 0x20000001, 8);
		Vsr.AddCommandEx(iMain, "Calculator", false, 0x20000002, 8);

		say(iMain, "call John Smith");
		// Exactly five IDs are kept: the first five distinct contact IDs, in the order they were
		// added. The sixth, the repeated 0x10000001 and both false-flagged 0x20000000 entries are
		// left out.
		assertEquals(Vocabulary.RES_GRAMMAR_COMMAND, oVocab.normalize(iMain));
		assertEquals(5, oVocab.getNBestCommandCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(0x10000001 + i, oVocab.getNBestCommandID(i));
		}

		// Calling what is no contact, on a phone without contacts
		say(iMain, "call Calculator");
		// Calculator exists only as a false-flagged entry, so asking to call it yields the
		// no-contact result.
		assertEquals(Vocabulary.RES_CALL_BUT_NO_CONTACT, oVocab.normalize(iMain));
		// The recognizer was created from this lexicon, and it is destroyed before the lexicon.
		Vsr.DestroyRecognizer(iMain);
		Lexicon.Destroy(iLexicon);
	}

	@Test
	public void promptsNameThePhoneTypesTheContactHas() {
		VCPrompt oPrompt = new VCPrompt(mApp);
		// A single place is named per type: 1 is home, 2 is work, 4 is mobile, and type 8 gets no
		// place, only now.
		assertEquals("Call Ann at home?\nSay \"yes\" or \"cancel\".", oPrompt.getCallAtLocation("Ann", 1));
		assertEquals("Call Ann at work?\nSay \"yes\" or \"cancel\".", oPrompt.getCallAtLocation("Ann", 2));
		assertEquals("Call Ann on mobile?\nSay \"yes\" or \"cancel\".", oPrompt.getCallAtLocation("Ann", 4));
		assertEquals("Call Ann now?\nSay \"yes\" or \"cancel\".", oPrompt.getCallAtLocation("Ann", 8));
		// Mask 7 is 1|2|4, so three places are listed, the first two joined by a comma and the
		// last by or.
		assertEquals("Call Ann at home, work or mobile?", oPrompt.getCallLocations("Ann", 7, contact("Ann", 1, 2, 4)));
		// Mask 30 covers types 2, 4, 8 and 16. Work and mobile form the question, while 8 is named
		// Other even though its type text is T8, and 16 goes by its type text Cabin in the Also
		// line.
		assertEquals("Call Ann at work or mobile?\n(Also: Other, Cabin)",
				oPrompt.getCallLocations("Ann", 6 | 8 | 16, contact("Ann", 2, 4, 8, 16)));
		// With home and 16, the expected text has no question line, only a newline and the extra
		// in parentheses.
		assertEquals("\n(Cabin)", oPrompt.getCallLocations("Ann", 1 | 16, contact("Ann", 1, 16)));
		assertEquals("Sorry, Ann has no mobile number.", oPrompt.getCallNoLocation("Ann", 4));
		// Mobile has a no-number notice, but type 8 yields the empty string.
		assertEquals("", oPrompt.getCallNoLocation("Ann", 8));
	}
}
