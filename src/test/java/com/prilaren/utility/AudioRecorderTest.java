/*
 * Runs AudioRecorder on a bare activity. One test checks that a title set after the dialog appears
 * is shown. The other checks the chunk size a 16 kHz capture hands to the callback when 8 kHz is
 * asked for.
 */
package com.prilaren.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The recording dialog of the voice tag and digit training pages: its title, and the chunks it
 * hands to the page while it records.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
	private final Activity mPage = Robolectric.buildActivity(Activity.class).setup().get();
	private AudioRecorder mRec;

	@Test
	public void aTitleSetWhileTheDialogShowsIsShown() {
		mRec = new AudioRecorder(mPage, null, 5, 640, AudioRecorder.AUDIO_FORMAT.REC_8K, AudioRecorder.AUDIO_FORMAT.REC_8K, 0);
		AlertDialog oDialog = mRec.createDialog();
		oDialog.show();
		mRec.setTitle("Record");
		// The title is checked only after the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Record", String.valueOf(shadowOf(oDialog).getTitle()));
	}

	@Test
	public void aCaptureAt16KRecordedAt8KHandsOnChunksOf80MsAt8K() throws Exception {
		final int[] iChunk = { 0, 0 };
		final CountDownLatch oEnd = new CountDownLatch(1);
		// The callback records the first chunk's sizes and stops recording from inside the
		// callback. The end call releases the latch.
		mRec = new AudioRecorder(mPage, (sWave, iLen, bFirst, bEnd) -> {
			if (bEnd) {
				oEnd.countDown();
			} else if (bFirst) {
				iChunk[0] = sWave.length;
				iChunk[1] = iLen;
				mRec.stopRecording();
			}
			return 0;
		}, 5, 640, AudioRecorder.AUDIO_FORMAT.REC_16K, AudioRecorder.AUDIO_FORMAT.REC_8K, 0);
		mRec.startRecording(true);
		// The latch waits up to ten seconds for the end call.
		assertTrue(oEnd.await(10, TimeUnit.SECONDS));
		// A chunk of 80 ms at 8000 samples per second is 640 samples. Both the array length and
		// the reported length must equal it.
		assertEquals(640, iChunk[0]);
		assertEquals(640, iChunk[1]);
	}
}
