package com.prilaren.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The recording ring: the microphone gives frame after frame, each of its bytes the frame's
 * number (1, 2, 3, ...), and the frames reach the caller whole and in order.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveRecordTest {
	private final WaveRecord mRec = new WaveRecord(2);
	private volatile int mFrames = 0;

	@After
	public void tearDown() {
		mRec.stop();
		mRec.release();
	}

	@Test
	public void aFrameTakenFromAFullRingKeepsItsSamplesWhileTheRingRefills() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(ByteBuffer oBuf, int iSize, boolean bBlocking) {
				mFrames++;
				for (int i = 0; i < iSize; i++) {
					oBuf.put(i, (byte) mFrames);
				}
				return iSize;
			}
		});
		assertTrue(mRec.initialize(8000, 0, 0));
		assertTrue(mRec.start());
		// Two frames fill the ring; the third waits for a free slot
		for (int i = 0; i < 100 && mFrames < 2; i++) {
			Thread.sleep(10);
		}
		ByteBuffer oFirst = mRec.getAudioData();
		for (int i = 0; i < 100 && mFrames < 3; i++) {
			Thread.sleep(10);
		}
		assertEquals(3, mFrames);
		assertEquals(mRec.getDataLenInFrame_Byte(), oFirst.remaining());
		assertEquals(1, oFirst.get(0));
		assertEquals(1, oFirst.get(oFirst.limit() - 1));
		assertEquals(2, mRec.getAudioData().get(0));
		assertEquals(3, mRec.getAudioData().get(0));
	}
}
