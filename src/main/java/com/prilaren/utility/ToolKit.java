package com.prilaren.utility;

import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ToolKit {
	private static final String LOG_TAG = "ToolKit";
	public final static int ID_SD_BUSY 		= -1;
	public final static int ID_SD_NOT_EXIST = -2;
	public final static int ID_SD_ERROR 	= -3;
	public final static int ID_SD_OK_READ_ONLY 	= 1;
	public final static int ID_SD_OK 	= 2;

	/**
	 * Writes a 44-byte WAV header for 8000 Hz mono 16-bit PCM, then len samples starting at off,
	 * and closes the stream. len counts samples, so 8000 samples give a 16000-byte data chunk and
	 * a RIFF size of 16036. Logs, closes the stream and returns false on any exception.
	 */
	public static boolean saveWaveFile(FileOutputStream waveFile, short [] waveBuf, int off, int len){
	    try 
	    {  
	      //@ Wrap the file output stream in a data output stream
	      DataOutputStream dos = new DataOutputStream(waveFile); 
	 
	      //@ Write wav header into file
	      dos.writeByte('R');dos.writeByte('I');dos.writeByte('F');dos.writeByte('F'); 
	      // DataOutputStream writes big-endian, so each WAV field is byte-reversed to
	      // little-endian.
	      dos.writeInt(Integer.reverseBytes(len*2+36));  
	      dos.writeByte('W');dos.writeByte('A');dos.writeByte('V');dos.writeByte('E');
	      dos.writeByte('f');dos.writeByte('m');dos.writeByte('t');dos.writeByte(' '); 
	      dos.writeInt(Integer.reverseBytes(16));
	      dos.writeShort(Short.reverseBytes((short)1));  
	      dos.writeShort(Short.reverseBytes((short)1));
	      dos.writeInt(Integer.reverseBytes(8000)); 
	      // The byte rate is 8000 samples times 2 bytes. The block align below is 2 bytes per mono
	      // sample.
	      dos.writeInt(Integer.reverseBytes(16000));
	      dos.writeShort(Short.reverseBytes((short)2));
	      dos.writeShort(Short.reverseBytes((short)16));
	      dos.writeByte('d');dos.writeByte('a');dos.writeByte('t');dos.writeByte('a');
	      dos.writeInt(Integer.reverseBytes(len*2));
	       
	      byte[] tempBuff = new byte[len*2];
	      for (int k=0;k<len;k++)
	      {
	    	  // The low byte goes first, as WAV samples are little-endian.
	    	  tempBuff[k*2+1] = (byte)((waveBuf[off+k]&0xff00)>>>8);
	    	  tempBuff[k*2] = (byte)(waveBuf[off+k]&0xff);
	      }
	      // save data
	      dos.write(tempBuff);
	      dos.close(); 
	      return true;
	    }
	    catch (Exception e) 
	    {  
	      android.util.Log.e(LOG_TAG, android.util.Log.getStackTraceString(e)); 
	      try { waveFile.close(); } catch (Exception ce) {}
	      return false;
	    } 
	}

	/**
	 * Same header as saveWaveFile but with zero sizes. writeTempWaveHeaderSize must patch them
	 * once the data length is known.
	 */
	public static void writeTempWaveHeader(DataOutputStream dos)throws IOException{
		//@ Write wav header into file, sizes are filled in later
		dos.writeByte('R');dos.writeByte('I');dos.writeByte('F');dos.writeByte('F'); 
		dos.writeInt(0);  
		dos.writeByte('W');dos.writeByte('A');dos.writeByte('V');dos.writeByte('E');
		dos.writeByte('f');dos.writeByte('m');dos.writeByte('t');dos.writeByte(' '); 
		dos.writeInt(Integer.reverseBytes(16));
		dos.writeShort(Short.reverseBytes((short)1));  
		dos.writeShort(Short.reverseBytes((short)1));
		dos.writeInt(Integer.reverseBytes(8000)); 
		dos.writeInt(Integer.reverseBytes(16000));
		dos.writeShort(Short.reverseBytes((short)2));
		dos.writeShort(Short.reverseBytes((short)16));
		dos.writeByte('d');dos.writeByte('a');dos.writeByte('t');dos.writeByte('a');
		dos.writeInt(0); 
	}
	/**
	 * dataSize is in bytes, and dos must write to waveFile, since moving waveFile's channel sets
	 * where the writes land. The RIFF size at offset 4 is dataSize plus 36, so 16000 gives 16036.
	 * The data size sits at offset 40. Each write is flushed before the next move, and dos is
	 * closed at the end.
	 */
	public static void writeTempWaveHeaderSize(FileOutputStream waveFile, DataOutputStream dos, int dataSize)throws IOException{
		int fileSize = dataSize + 44 - 8;
		// Update file length
		waveFile.getChannel().position(4);
		dos.writeInt(Integer.reverseBytes(fileSize));
		dos.flush();
		
		// Update data size
		waveFile.getChannel().position(40);
		dos.writeInt(Integer.reverseBytes(dataSize));
		dos.flush();
		dos.close();
	}

	/**
	 * Writes little-endian, low byte first, so the result is len*2 bytes.
	 */
	public static byte[] convShortArray2ByteArray(short[] in, int off, int len) { 
		byte[] out = new byte[len*2];
		for (int k=0;k<len;k++)
	    {
			out[k*2+1] = (byte)((in[off+k]&0xff00)>>>8);
			out[k*2] = (byte)(in[off+k]&0xff);
	    }
		return out; 
	}
	
	/**
	 * 
	 * @param String, ex: "CDBD512AC343..."
	 * @return
	 */
	public static int[] convString2IntArray(String src) throws NumberFormatException
	{
		int i, j, val, size, in;
		int[]  dst;
		
		// Every 8 hex digits make one int, most significant first, and trailing digits short of 8
		// are ignored. "FFFFFFFF" gives -1.
		size = src.length() / 8;
		dst = new int[size];
		for ( i = 0; i < size; i++ ) {
			val = 0;
			for ( j = 0; j < 8; j++ ) {
				char ch = src.charAt( i * 8 + j );
			
				if ( ch >= '0' && ch <= '9' ) {
					in = ch - '0';
				} else if ( ch >= 'a' && ch <= 'f' ) {
					in = ch - 'a' + 10;
				} else if ( ch >= 'A' && ch <= 'F' ) {
					in = ch - 'A' + 10;
				} else {
					throw new NumberFormatException("convString2IntArray(): Character [" + ch + "] format!");
				}
				val = (val << 4) | in;
			}
			dst[i] = val;
		}
		return dst;
	}	
	/**
	 * 
	 * @param String, ex: "CDBD512AC343..."
	 * @return
	 */
	public static byte[] convString2ByteArray(String src)
	{
		int i, j, val, size, in;
		byte[]  dst;
		
		// Two hex digits make each byte, and an odd last digit is ignored. Non-hex characters are
		// not rejected here.
		size = src.length() / 2;
		dst = new byte[size];
		for ( i = 0; i < size; i++ ) {
			val = 0;
			for ( j = 0; j < 2; j++ ) {
				char ch = src.charAt( i * 2 + j );
			
				if ( ch >= '0' && ch <= '9' ) {
					in = ch - '0';
				} else if ( ch >= 'a' && ch <= 'f' ) {
					in = ch - 'a' + 10;
				} else if ( ch >= 'A' && ch <= 'F' ) {
					in = ch - 'A' + 10;
				} else {
					in = ch;
				}
				val = (val << 4) | in;
			}
			dst[i] = (byte)val;
		}
		return dst;
	}		

	public static String convByteArrayToHexString(byte[] data, int len) {
		StringBuffer sb = new StringBuffer();
		for (int k=0;k<len;k++) { // append two hex digits per byte
			String hex = Integer.toHexString(data[k]); 
			// toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the last
			// two digits are kept. Values under 16 get a leading zero.
			if (hex.length()>2)
				hex = hex.substring(hex.length()-2, hex.length());
			else if (hex.length()<2)
				hex = "0"+hex;
			sb.append(hex);
		}
		return sb.toString();
	}
	
	/**
	 * This method query storage card status
	 * 
	 * @return the status of the storage card
	 */
	public static int GetStorageCardStatus(){
		int nRet=ID_SD_BUSY;
		String status = Environment.getExternalStorageState();
		// Removed, mounted and read-only states map to their own codes. Any other state reports
		// ID_SD_ERROR.
		if(status.equals(Environment.MEDIA_REMOVED)) 
		{ 
			nRet = ID_SD_NOT_EXIST;
		}
		else if(status.equals(Environment.MEDIA_MOUNTED))
		{
			nRet = ID_SD_OK;
		}
		else if(status.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			nRet = ID_SD_OK_READ_ONLY;
		}
		else
		{
			nRet = ID_SD_ERROR;
		}
	
		return nRet;
	}
	/**
	 * Maps the whole source read-only and writes it in one call. Logs and returns false on any
	 * exception, including a source too large to map.
	 */
	public static boolean CopyFile(File oSrc,File oDest){
		boolean nRet=false;
		FileInputStream fIn = null;
		FileOutputStream fOut = null;

		try 
		{
			fIn = new FileInputStream(oSrc);			
			fOut = new FileOutputStream(oDest); 

			FileChannel fIChan, fOChan;
			long fSize;
			MappedByteBuffer mBuf;
	
			fIChan = fIn.getChannel(); 
			fOChan = fOut.getChannel();
			fSize = fIChan.size();
			mBuf = fIChan.map(FileChannel.MapMode.READ_ONLY, 0, fSize);
			fOChan.write(mBuf);
	
			fIChan.close();
			fIn.close();
		    fOChan.close();
		    fOut.close();
		    
		    nRet = true;
		} 
		catch (Exception e) 
		{
			nRet = false;
			android.util.Log.e(LOG_TAG, e.toString());
			// Closing the streams closes their channels too.
			try { if (fIn != null) fIn.close(); } catch (IOException ioe) {}
			try { if (fOut != null) fOut.close(); } catch (IOException ioe) {}
		}

		return nRet;
	}
}
