package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.engine.Digit;
import com.prilaren.stubs.PhoneHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules digit dialing takes from the digit settings: the number lengths it allows and the
 * adapted model it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitDialRulesTest {
	private Application mApp;
	private VCDynamicIni mSettings;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		PhoneHost.setUp();
		mSettings = new VCDynamicIni(mApp);
	}

	private String limits(String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			mSettings.writeString("DigitDial", keyValues[i], keyValues[i + 1]);
		}
		return Arrays.toString(new Vocabulary(mApp).getDigitLengthLimit());
	}

	@Test
	public void theAllowedLengthsAreTheLengthsSetUnlessAnyLengthIsAllowed() {
		assertEquals("[3, 7, 10, 11]", limits());
		assertEquals("[3, 10]", limits("LegalDigitLength2", "0", "LegalDigitLength4", "0"));
		assertEquals("[18]", limits("LegalDigitLength1", "0", "LegalDigitLength3", "18"));
		assertEquals("null", limits("LegalDigitLength3", "0"));
		assertEquals("null", limits("LegalDigitLength1", "3", "NoConstraint", "1"));
	}

	/** A model of that rate as the engine saves it, with no recording in it. */
	private static byte[] model(int rate) {
		return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("DMDL".getBytes()).putInt(rate).putInt(0).array();
	}

	/** What the digit recognizer made for the next digit dialing prints. */
	private String dialing() {
		PrintStream oOut = System.out;
		ByteArrayOutputStream oPrinted = new ByteArrayOutputStream();
		System.setOut(new PrintStream(oPrinted, true));
		try {
			Digit.DestroyRecognizer(new Vocabulary(mApp).createDigitRecognizer());
		} finally {
			System.setOut(oOut);
		}
		return oPrinted.toString().trim();
	}

	@Test
	public void digitDialingLoadsTheAdaptedModelOfItsRateWhileItIsSwitchedOn() throws Exception {
		// Both rates' models, merged as the digit training service merges them
		File oModel = new File(mApp.getFilesDir(), "DigitModel.0409.bin");
		try (DataOutputStream oFile = new DataOutputStream(new FileOutputStream(oModel))) {
			oFile.writeInt(12);
			oFile.writeInt(12);
			oFile.write(model(8000));
			oFile.write(model(16000));
		}
		mSettings.writeString("DigitDial", "AdaptModelFile", oModel.getPath());
		mSettings.writeString("DigitDial", "UseAdaptedModel", "1");
		try {
			Utility.setUseBluetoothFlag(false);
			assertEquals("[engine] digit model, 0 features at 16 kHz", dialing());
			// A Bluetooth headset carries 8 kHz
			Utility.setUseBluetoothFlag(true);
			assertEquals("[engine] digit model, 0 features at 8 kHz", dialing());
		} finally {
			Utility.setUseBluetoothFlag(false);
		}
		mSettings.writeString("DigitDial", "UseAdaptedModel", "0");
		assertEquals("", dialing());
	}
}
