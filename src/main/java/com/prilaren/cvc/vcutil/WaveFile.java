/*
 * Writes a WAV file in three steps. The constructor writes a placeholder header. writeData appends
 * each block of 16-bit samples and counts the bytes written. close flushes and has ToolKit write
 * mDataSize into the header. close must come last, after every write, or the header keeps its
 * placeholder sizes.
 */
package com.prilaren.cvc.vcutil;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import com.prilaren.utility.ToolKit;

/**
 * Writes recorded 8 kHz blocks into a WAV file, whose sizes are filled in on close.
 */
public class WaveFile {
	private FileOutputStream mFile;
	private DataOutputStream mOut;
	private int mDataSize = 0;

	public WaveFile(String fileName) throws IOException {
		mFile = new FileOutputStream(fileName);
		mOut = new DataOutputStream(mFile);
		ToolKit.writeTempWaveHeader(mOut);
	}

	public void writeData(short[] samples) throws IOException {
		mOut.write(ToolKit.convShortArray2ByteArray(samples, 0, samples.length));
		// Two bytes per sample: a block of 160 samples adds 320.
		mDataSize += samples.length * 2;
	}

	public void close() throws IOException {
		mOut.flush();
		// The byte count covers only sample data, never the header.
		ToolKit.writeTempWaveHeaderSize(mFile, mOut, mDataSize);
	}
}
