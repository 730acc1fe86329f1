package com.prilaren.VocabSetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;

import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.stubs.PhoneHost;
import com.prilaren.utility.FilesDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The .cvc file of the advanced settings page: what a backup carries back, which files a restore
 * refuses, a backup cut short, and the file dialog shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupFileTest {
	private Application mApp;
	private ActivityController<VocabSetting> mList;
	private ActivityController<AdvSettingPage> mPage;
	private File mFile;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// A new process: the list titles are made anew
		ReflectionHelpers.setStaticField(VocabSetting.class, "m_szPageTit", null);
		PhoneHost.setUp();
		// The engine's language, as the daemon specifies it at its start
		Utility.InitLangSetting(mApp);
		// The page reaches the settings through the settings list under it
		mList = Robolectric.buildActivity(VocabSetting.class).setup();
		mPage = Robolectric.buildActivity(AdvSettingPage.class).setup();
		mFile = new File(mApp.getCacheDir(), "backup.cvc");
		store(1);
	}

	@After
	public void tearDown() {
		mPage.pause().stop().destroy();
		mList.pause().stop().destroy();
		PhoneHost.tearDown();
	}

	private boolean write(File file) {
		return ReflectionHelpers.callInstanceMethod(mPage.get(), "writeCVCFile", ClassParameter.from(String.class, file.getPath()));
	}

	private boolean read(File file) {
		return ReflectionHelpers.callInstanceMethod(mPage.get(), "readCVCFile", ClassParameter.from(String.class, file.getPath()));
	}

	private static void set(String key, String value) {
		VocabSetting.setStringToDynamicIni("DigitDial", key, value);
	}

	private static String get(String key) {
		return VocabSetting.getStringFromDynamicIni("DigitDial", key);
	}

	private File feature(int i) {
		return new File(DigitTrainPage.getFeatureFilename(mApp, i));
	}

	/** The daemon's store of contacts and playlists, Anna Berg under that id, nothing trained. */
	private void store(int iAnna) {
		DatabaseMgr oDB = new DatabaseMgr(mApp);
		oDB.deleteObjects(1);
		oDB.deleteObjects(32);
		oDB.saveDBObj2Bin(new ArrayList<DBObjectInfo>(Arrays.asList(object(iAnna, "Anna Berg"), object(2, "John Smith"))), 1, true);
		oDB.saveDBObj2Bin(new ArrayList<DBObjectInfo>(Arrays.asList(object(1, "Road Trip"))), 32, true);
	}

	private static DBObjectInfo object(int id, String command) {
		DBObjectInfo oObject = new DBObjectInfo();
		oObject.databaseID = id;
		oObject.command = command;
		oObject.selected = true;
		return oObject;
	}

	/** Adds a voice tag to the object of that type and command. */
	private void tag(int type, String command, int[] model, byte[] voice) {
		DatabaseMgr oDB = new DatabaseMgr(mApp);
		for (DBObjectInfo oObject : oDB.getAllObject(type, false)) {
			if (oObject.command.equals(command)) {
				assertTrue(oDB.addTrainedData(type, oObject.objectID, model, voice));
			}
		}
	}

	/** The trained tags: type, command, model and voice of each. */
	private String tags() {
		StringBuilder sTags = new StringBuilder();
		for (DBObjectInfo oTag : VoiceTagPage.getTrainedTagDataList(mApp)) {
			sTags.append(oTag.objectType).append(' ').append(oTag.command).append(Arrays.toString(oTag.modelData))
					.append(Arrays.toString(oTag.voiceData)).append('\n');
		}
		return sTags.toString();
	}

	@Test
	public void aBackupBringsBackTheDigitTrainingAndTheVoiceTagsOnAFreshInstall() throws Exception {
		Files.write(feature(1).toPath(), new byte[] { 1, 2, 3 });
		Files.write(feature(3).toPath(), new byte[] { 4, 5 });
		set("CurrTrainIndex", "3@1");
		File oModel = new File(DigitTrainPage.getModelFilename(mApp));
		Files.write(oModel.toPath(), new byte[] { 9, 8, 7, 6 });
		set("UseAdaptedModel", "1");
		tag(1, "Anna Berg", new int[] { 3, 0, 7, -1, 0x10000 }, new byte[] { 'P', 'C', 'M', '8', 1, -2 });
		tag(32, "Road Trip", new int[] { 1, 1, 5, 6 }, new byte[] { 'P', 'C', 'M', '8', 0x7f, -128 });
		String sTags = tags();
		assertTrue(write(mFile));
		// A fresh install: no training, no model, and Anna Berg under another id
		feature(1).delete();
		feature(3).delete();
		oModel.delete();
		set("CurrTrainIndex", "");
		set("UseAdaptedModel", "0");
		set("AdaptModelFile", "NULL");
		store(5);
		assertEquals("", tags());
		assertTrue(read(mFile));
		assertEquals("3@1", get("CurrTrainIndex"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(feature(1).toPath()));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(feature(3).toPath()));
		assertArrayEquals(new byte[] { 9, 8, 7, 6 }, Files.readAllBytes(oModel.toPath()));
		assertEquals("1", get("UseAdaptedModel"));
		assertEquals(oModel.getPath(), get("AdaptModelFile"));
		assertEquals(sTags, tags());
	}

	@Test
	public void aFileThatIsNoBackupOfThisLanguageChangesNothing() throws Exception {
		Files.write(feature(0).toPath(), new byte[] { 1 });
		set("CurrTrainIndex", "0");
		assertTrue(write(mFile));
		byte[] byBackup = Files.readAllBytes(mFile.toPath());
		set("CurrTrainIndex", "");
		// Offsets: the header (0), the language code (66, 0409 low byte first), the voice tag count (78)
		for (int[] iChange : new int[][] { { 0, 'X' }, { 66, 0x07 }, { 81, 0x7f } }) {
			byte[] byFile = byBackup.clone();
			byFile[iChange[0]] = (byte) iChange[1];
			Files.write(mFile.toPath(), byFile);
			assertFalse(read(mFile));
			assertEquals("", get("CurrTrainIndex"));
		}
	}

	@Test
	public void aBackupCutShortByAWriteErrorFails() throws Exception {
		// A digit feature with nothing after it, then a voice tag, each too large to be written whole
		set("CurrTrainIndex", "0");
		Files.write(feature(0).toPath(), new byte[500000]);
		assertFalse(writeToReaderThatLeaves());
		Files.write(feature(0).toPath(), new byte[] { 1 });
		tag(1, "Anna Berg", new int[] { 1, 0, 7 }, new byte[500000]);
		assertFalse(writeToReaderThatLeaves());
	}

	@Test
	public void theRestoreFileDialogShowsAgainAfterItWasDismissed() throws Exception {
		FilesDialog oFiles = new FilesDialog(mPage.get().getWindow(), null, null, null, "Restore", null, null, 0, 0,
				mApp.getCacheDir().getPath(), false, true);
		AlertDialog oFirst = oFiles.show();
		oFirst.show();
		oFirst.dismiss();
		AlertDialog oAgain = oFiles.show();
		oAgain.show();
		ListView oList = ReflectionHelpers.getField(oFiles, "browserView");
		assertSame(oAgain.getWindow().getDecorView(), oList.getRootView());
	}

	/** Writes a backup into a pipe whose reader leaves, unread, once the pipe is full. */
	private boolean writeToReaderThatLeaves() throws Exception {
		File oPipe = new File(mApp.getCacheDir(), "pipe.cvc");
		oPipe.delete();
		assertEquals(0, new ProcessBuilder("mkfifo", oPipe.getPath()).start().waitFor());
		Thread oReader = new Thread(() -> {
			try (FileInputStream oIn = new FileInputStream(oPipe)) {
				Thread.sleep(500);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		oReader.start();
		boolean bWritten = write(oPipe);
		oReader.join();
		return bWritten;
	}
}
