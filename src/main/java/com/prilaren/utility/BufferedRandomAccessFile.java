package com.prilaren.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that can be flushed. Every write goes straight to the file, so the buffer
 * size is only a hint and flush() has nothing left to write.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
	public BufferedRandomAccessFile(File file, String mode, int bufferSize) throws FileNotFoundException {
		super(file, mode);
	}

	public void flush() throws IOException {
		getFD().sync();
	}
}
