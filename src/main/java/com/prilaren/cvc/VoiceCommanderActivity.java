package com.prilaren.cvc;

import android.app.Activity;
import android.os.Bundle;

/**
 * The main screen of the voice dialogue.
 */
public class VoiceCommanderActivity extends Activity {
	private static boolean m_bAlive = false;
	private static boolean m_bAutoFinish = false;
	private static boolean m_bMusicServ = false;

	/**
	 * True from the screen's creation until it is destroyed.
	 */
	public static boolean isAlive() {
		return m_bAlive;
	}

	/**
	 * True while a music player that the screen controls is ready.
	 */
	public static boolean isMusicServAvailable() {
		return m_bMusicServ;
	}

	/**
	 * Makes the screen finish when it next resumes.
	 */
	public static void setAutoFinish(boolean bFinish) {
		m_bAutoFinish = bFinish;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_bAlive = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_bAutoFinish) {
			m_bAutoFinish = false;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		m_bAlive = false;
		super.onDestroy();
	}
}
