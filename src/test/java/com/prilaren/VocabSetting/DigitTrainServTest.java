package com.prilaren.VocabSetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.Digit;
import com.prilaren.stubs.PhoneHost;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The digit training service, started as the digit training page starts it: how it ends when the
 * model cannot be adapted or saved.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitTrainServTest {
	private static final File TEMP = new File("/data/anr/_tmp1.bin");
	private Application mApp;
	private ActivityController<VocabSetting> mList;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// A new process: the list titles are made anew
		ReflectionHelpers.setStaticField(VocabSetting.class, "m_szPageTit", null);
		PhoneHost.setUp();
		// The engine's language, as the daemon specifies it at its start
		Utility.InitLangSetting(mApp);
		mList = Robolectric.buildActivity(VocabSetting.class).setup();
		// The folder the service writes to, as the phone has it
		new File("/data/anr").mkdirs();
	}

	@After
	public void tearDown() {
		mList.pause().stop().destroy();
		PhoneHost.tearDown();
		TEMP.delete();
		new File("/data/anr/_tmp2.bin").delete();
	}

	/** Runs the service as the digit training page starts it and returns how it reported its end. */
	private String train() {
		ShadowLog.clear();
		assertTrue(VocabSetting.startDigitTraining(0, null));
		assertTrue(PhoneHost.runUntil(() -> end() != null && !DigitTrainServ.isRunning(), 600));
		return end();
	}

	private static String end() {
		String sEnd = null;
		for (ShadowLog.LogItem oItem : ShadowLog.getLogsForTag("CVC")) {
			sEnd = oItem.msg.startsWith("[onDigitTrainingStopped]") ? oItem.msg : sEnd;
		}
		return sEnd;
	}

	/** Records script k at both rates as the digit training page does, and saves its feature file. */
	private void record(int k) throws Exception {
		byte[][] byFeature = new byte[2][];
		System.setProperty("vcutil.utterance", "12345");
		for (int r = 0; r < 2; r++) {
			int h = DigitTrainPage.getDigitEngine(r == 1);
			Digit.SetDigitUse16kModel(r == 1);
			Digit.StartSetAdaptData(h, (short) k);
			Digit.SetAdaptData(h, new short[8000], 8000);
			Digit.StopSetAdaptData(h, true);
			byFeature[r] = new byte[Digit.GetAdaptFeature(h, k, null)];
			Digit.GetAdaptFeature(h, k, byFeature[r]);
			DigitTrainPage.releaseDigitEngine(h, r == 1);
		}
		try (DataOutputStream oOut = new DataOutputStream(new FileOutputStream(DigitTrainPage.getFeatureFilename(mApp, k)))) {
			oOut.writeInt(byFeature[0].length);
			oOut.writeInt(byFeature[1].length);
			oOut.write(byFeature[0]);
			oOut.write(byFeature[1]);
		}
	}

	@Test
	public void aModelThatCannotBeAdaptedOrSavedFailsAndTheWorkingModelStays() throws Exception {
		// No recording to adapt to
		assertEquals("[onDigitTrainingStopped] Digit training finish: Failed", train());
		// Recordings, but a folder where the engine must write the model
		for (int k = 0; k < 4; k++) {
			record(k);
		}
		File oModel = new File(DigitTrainPage.getModelFilename(mApp));
		Files.write(oModel.toPath(), new byte[] { 1, 2, 3 });
		VocabSetting.setStringToDynamicIni("DigitDial", "AdaptModelFile", oModel.getPath());
		TEMP.delete();
		assertTrue(TEMP.mkdir());
		assertEquals("[onDigitTrainingStopped] Digit training finish: Failed", train());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(oModel.toPath()));
		TEMP.delete();
		assertEquals("[onDigitTrainingStopped] Digit training finish: Succeeded", train());
	}
}
