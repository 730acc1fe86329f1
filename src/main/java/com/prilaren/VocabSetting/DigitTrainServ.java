/*
 * Runs digit-model speaker adaptation as a started service on its own thread. onStart gathers the
 * 8 kHz engine handle, a 16 kHz handle when Utility reports 16 kHz support, and the list of script
 * indices, then starts run. run feeds each stored feature file to the engines, trains them, saves
 * both models and merges them into one model file, whose name it records in the dynamic ini. Every
 * path ends in stop, which releases the engines, stops the service, clears the shared running flag
 * and reports success or failure to VocabSetting.
 */
package com.prilaren.VocabSetting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.Digit;
import com.prilaren.utility.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DigitTrainServ extends Service implements Runnable {

	/**
	 * Static so that isRunning can be queried without the instance; it is true from onStart until
	 * stop.
	 */
	private static boolean m_bRun = false;

	private int m_hVsr8k = 0;
	private int m_hVsr16k = 0;
	private int m_iId = 0;
	private int[] m_iScript = null;


	@Override
	public void onStart(Intent intent, int startId) {
		Thread oThread = new Thread(this);
		// Set before any check, so early failures also pass through stop, which clears it again.
		m_bRun = true;

		super.onStart(intent, startId);

		m_iId = startId;
		m_iScript = intent.getIntArrayExtra(VocabSetting.INTENT_FIELD_TSIDX_DIG);
		m_hVsr8k = intent.getIntExtra(VocabSetting.INTENT_FIELD_HANDLE_DIG, 0);
		// On a first start m_hVsr16k is still 0, so this branch runs and replaces the handle from
		// the intent with one from DigitTrainPage.getDigitEngine.
		if (m_hVsr8k == 0 || m_hVsr16k == 0) {
			m_hVsr8k = DigitTrainPage.getDigitEngine(false);
			if (Utility.isSupport16KSampleRate()){
				m_hVsr16k = DigitTrainPage.getDigitEngine(true);
			}
				
		}

		// Training needs the 8 kHz engine, and the 16 kHz one when it is supported; without them
		// the service stops at once.
		if (m_hVsr8k == 0 || (Utility.isSupport16KSampleRate() && m_hVsr16k == 0)) {

			stop(false);
			return;
		}

		if (m_iScript == null) {
			// With no script list in the intent, every GetScript entry is used: a count of 4 gives
			// indices 0, 1, 2 and 3.
			int iNum = Digit.GetScript(m_hVsr8k, (short) 0, new char[128]);
			if (iNum <= 0) {
				Log.e("[onStart] GetScript fail: %d", iNum);
				stop(false);
				return;
			}

			m_iScript = new int[iNum];
			for (int i = iNum - 1; i >= 0; i--) {
				m_iScript[i] = i;
			}
		}

		try {
			oThread.start();
		}
		catch (java.lang.IllegalThreadStateException e) {
			Log.e("[onStart] start fail");
			stop(false);
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	private void stop(boolean bFail) {
		DigitTrainPage.releaseDigitEngine(m_hVsr8k, false);
		if (Utility.isSupport16KSampleRate()){
			DigitTrainPage.releaseDigitEngine(m_hVsr16k, true);
		}

		stopSelf(m_iId);

		m_bRun = false;
		VocabSetting.onDigitTrainingStopped(bFail);
	}


	public static boolean isRunning() {
		return m_bRun;
	}


	@Override
	public void run() {
		int iRet1,iRet2;
		byte[] byData8k = null;
		byte[] byData16k = null;
		boolean bFail = false;

		// Indices run from last to first, and a missing feature file or a failed SetAdaptFeature
		// is only logged while the loop goes on.
		for (int i = m_iScript.length - 1; i >= 0; i--) {
			byData8k = getFeatureFile(m_iScript[i], false);
			byData16k = null;
			if (Utility.isSupport16KSampleRate()){
				byData16k = getFeatureFile(m_iScript[i], true);
			}
			iRet1 = 0;
			if(byData8k != null){
				// SetDigitUse16kModel is set to match the handle passed to each following Digit
				// call, here and throughout run.
				Digit.SetDigitUse16kModel(false);
				iRet1 = Digit.SetAdaptFeature(m_hVsr8k, m_iScript[i], byData8k.length, byData8k);
			}
			iRet2 = 0;
			if(byData16k != null){
				Digit.SetDigitUse16kModel(true);
				iRet2 = Digit.SetAdaptFeature(m_hVsr16k, m_iScript[i], byData16k.length, byData16k);
			}
			if (iRet1 !=0 || iRet2 !=0) {
				Log.e("[run] SetAdaptFeature fail: 8k:%d  16k:%d", iRet1, iRet2);
			}
		}

		Digit.SetDigitUse16kModel(false);
		iRet1 = Digit.AdaptTrain(m_hVsr8k);
		iRet2 = 0;
		if (Utility.isSupport16KSampleRate()){
			Digit.SetDigitUse16kModel(true);
			iRet2 = Digit.AdaptTrain(m_hVsr16k);
		}

		// A failed training stops with failure before anything is saved.
		if (iRet1 != 0 || iRet2 != 0) {
			stop(true);
			return ;
		}
		
		try {
			String tmpFile1 = "/data/anr/_tmp1.bin";
			// Stays empty without 16 kHz support, so mergeTwoFiles finds no such file and writes
			// length 0 and no bytes for it.
			String tmpFile2 = "";

			Digit.SetDigitUse16kModel(false);
			iRet1 = Digit.SaveSAModel(m_hVsr8k, tmpFile1, null);
			iRet2 = 0;
			
			if (Utility.isSupport16KSampleRate()){
				tmpFile2 = "/data/anr/_tmp2.bin";
				Digit.SetDigitUse16kModel(true);
				iRet2 = Digit.SaveSAModel(m_hVsr16k, tmpFile2, null);
			}
			
			if (iRet1 != 0 || iRet2 != 0) {
				bFail = true;
				Log.e("[run] VSR_DigitSaveSAModel() fail  8k:%d 16k:%d", iRet1, iRet2);
			}
			else if (!mergeTwoFiles(tmpFile1, tmpFile2, DigitTrainPage.getModelFilename(this))) {
				Log.e("merge file fail!");
				bFail = true;
			}
			else {
				// The new model file name is recorded only after a successful merge.
				VocabSetting.setStringToDynamicIni(DigitTrainPage.MODEL_SECTION, "AdaptModelFile", DigitTrainPage.getModelFilename(this));
			}
		}
		catch (Exception e) {
			bFail = true;
			Log.e("[run] SaveSAModel", e);
		}

		stop(bFail);
	}


	private byte[] getFeatureFile(int idx, boolean is16k) {
		byte[] byData = null;
		String szFile = DigitTrainPage.getFeatureFilename(this, idx);

		if (szFile == null) {
			Log.e("[run] getFeatureFilename(%d) fail", idx);
		}
		else {
			File oFile = new File(szFile);
			if (oFile == null || !oFile.exists() || !oFile.isFile() || !oFile.canRead()) {
				Log.e("[run] %s not %s", idx, (oFile != null && oFile.exists()) ? ((oFile.isFile()) ? "readable" : "file") : "existed");
			}
			else try (DataInputStream oData = new DataInputStream(
						new FileInputStream(szFile))) {
				// Feature files begin with the 8 kHz and 16 kHz data lengths, followed by the 8
				// kHz bytes and then the 16 kHz bytes, so the 16 kHz read skips the first block.
				int len8k = oData.readInt();
				int len16k = oData.readInt();
				byData = (is16k ? new byte[len16k] : new byte[len8k]);
				if(is16k){
					oData.skip(len8k);
				}
					
				oData.readFully(byData);
			}
			catch (IOException e) {
				byData = null;
				Log.e("[run] Load data from %s fail", e, szFile);
			}
		}

		return byData;
	}

	/**
	 * Writes the model file in the same layout as a feature file: both lengths as ints, then
	 * file1's bytes, then file2's. A missing input counts as length 0 and adds no bytes, and any
	 * IOException deletes the half-written output and makes it return false.
	 */
	private boolean mergeTwoFiles(String file1, String file2, String out) {
		int len1, len2;
		long length1, length2;
		byte[] buf = new byte[1024];
		File fd1 = new File(file1);
		File fd2 = new File(file2);

		try {
			length1 = 0;
			length2 = 0;
			if (fd1.exists())
				length1 = fd1.length();

			if (fd2.exists())
				length2 = fd2.length();

			len1 = (int) length1;
			len2 = (int) length2;
			try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(out))) {
				dos.writeInt(len1);
				dos.writeInt(len2);

				if (len1 != 0) {
					try (FileInputStream fis = new FileInputStream(fd1)) {
						// len1 is reused as the chunk size here; the header was already written
						// from its earlier value.
						while ((len1 = fis.read(buf)) > 0) {
							dos.write(buf, 0, len1);
						}
					}
				}

				if (len2 != 0) {
					try (FileInputStream fis = new FileInputStream(fd2)) {
						while ((len2 = fis.read(buf)) > 0) {
							dos.write(buf, 0, len2);
						}
					}
				}
			}
		} catch (IOException ex) {
			Log.e("", ex);
			new File(out).delete();
			return false;
		}
		return true;

	}

}
