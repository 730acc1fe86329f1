/*
 * Records mono 16-bit audio in 80 ms blocks and returns each block as shorts. initialize must run
 * before either get method, because it sizes the sample buffer from the sample rate. Both get
 * methods decode the byte block from getWave into the same reused array and return that array, so
 * its contents change on the next call.
 */
package com.prilaren.cvc.vcutil;

import com.prilaren.utility.WaveRecord;

public class VRWaveRecord  extends WaveRecord
{
	private static final int BLOCK_TIME = 80;

	private int  mSamplePerShoot;
	private short[] mSampleBuffer;

	public VRWaveRecord()
	{
		mSamplePerShoot = 0;
		mSampleBuffer = null;
	}

	public short[] get16KWave()
	{
    byte buff[]=null;
    buff = super.getWave();
   
    if (buff != null) {
      for (int i = 0; i < mSamplePerShoot; i++) {
        // Samples are little-endian: byte 2i is the low half and byte 2i+1 the high half. For
        // example, 0x34 then 0x12 decodes to 0x1234. When getWave returns null, the previous
        // block's samples are returned unchanged.
        mSampleBuffer[i] = (short) (((buff[(i * 2) + 1] & 0xff) << 8) | (buff[i * 2] & 0xff));
      }
    }

    return mSampleBuffer;
	}
	
	public short[] get8KWave()
	{
    byte buff[]=null;
    buff = super.getWave();
   
    if (buff != null) {
      for (int i = 0; i < mSamplePerShoot; i++) {
        // The decoding is identical to get16KWave. The sample count comes from the rate given to
        // initialize, not from this method's name.
        mSampleBuffer[i] = (short) (((buff[(i * 2) + 1] & 0xff) << 8) | (buff[i * 2] & 0xff));
      }
    }

    return mSampleBuffer;
	}	
	
	public boolean initialize(int sample_rate, int bufferNumber, int timeout)
	{
		// These inherited fields are set before the block size is computed from mSampleRate.
		mSampleRate = sample_rate;
		mBufferNumber =  bufferNumber;
		mTimeout  = timeout;
		
		// Samples in one 80 ms block. For example, 16000 * 80 / 1000 = 1280 samples, or 2560 bytes.
		mSamplePerShoot = (mSampleRate * BLOCK_TIME) / 1000;
		
		mSampleBuffer = new short[mSamplePerShoot];
		
		// Mono, 16 bits per sample, in frames of one block.
		return super.initialize(1, 16, sample_rate, BLOCK_TIME, bufferNumber, timeout);
	}
	
	public void release()
	{
		super.release();
	}
	
	public boolean start()
	{
		return super.start();
	}
	
	public boolean stop()
	{
		return super.stop();
	}
	
	public void finalize() throws Throwable
	{
		mSampleBuffer = null;
		
		super.finalize();
	}
}
