/*
 * Checks that Share's custom beep, loaded from the raw resource idw_train_beep, holds the same
 * 16-bit samples as the wave file on disk.
 */
package com.prilaren.utility;

import static org.junit.Assert.assertArrayEquals;

import com.prilaren.cvc.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The custom beeps the recorders play: their samples as the wave files hold them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Test
	public void aCustomBeepHoldsTheSamplesOfItsWaveFile() throws Exception {
		// The loaded samples sit in a static field, so a beep left loaded by an earlier test is
		// released first.
		Share.releaseCustBeep();
		Share.initCustBeep(RuntimeEnvironment.getApplication(), Share.BEEP_CUST_BEEP, R.raw.idw_train_beep, 70);
		byte[] byWave = Files.readAllBytes(Paths.get("src/main/res/raw/idw_train_beep.wav"));
		// Skips the 44-byte header of a canonical wave file. An 8044-byte file would give (8044 −
		// 44) / 2 = 4000 samples.
		short[] iSamples = new short[(byWave.length - 44) / 2];
		// Wave samples are stored little-endian.
		ByteBuffer.wrap(byWave, 44, iSamples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(iSamples);
		short[][] iLoaded = ReflectionHelpers.getStaticField(Share.class, "m_oData_Cust");
		// Reads the loaded samples through reflection and compares them with the first slot.
		assertArrayEquals(iSamples, iLoaded[0]);
	}
}
