package com.prilaren.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;

public class Share {
	private static final int[] mEmptyList = new int[0];

	public static final int BEEP_INFO = 0;
	public static final int BEEP_QUERY = 1;
	public static final int BEEP_ALARM = 2;
	public static final int BEEP_WARN = 3;
	public static final int BEEP_ERROR = 4;

	/**
	 * Indexed by the BEEP_* constants 0 to 4, so the entries must stay in that order. BEEP_INFO
	 * and BEEP_QUERY share a tone, and so do BEEP_WARN and BEEP_ERROR.
	 */
	private static final int[] TONE = { ToneGenerator.TONE_PROP_PROMPT,
			ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_PROP_BEEP,
			ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_PROP_NACK };
	private static final int BEEP_TONE_MAX = TONE.length;

	private static final int BEEP_CUST_MAX = 2;

	/**
	 * Custom types follow the tone types, so they are 5 and 6 and map to slots 0 and 1 of
	 * m_oData_Cust and m_iLen_Cust.
	 */
	public static final int BEEP_CUST_BEEP = BEEP_TONE_MAX + 0;
	public static final int BEEP_CUST_EXIT = BEEP_TONE_MAX + 1;

	private static short[][] m_oData_Cust = new short[BEEP_CUST_MAX][];

	private static int[] m_iLen_Cust = new int[BEEP_CUST_MAX];
	
	private static final int BEEP_MAX = BEEP_TONE_MAX + BEEP_CUST_MAX;

	/**
	 * Loads a raw resource as 16-bit samples for a custom beep type. A slot is filled only once,
	 * so call releaseCustBeep before loading it again. iLen is kept per slot and sets how long
	 * beep waits.
	 */
	public static void initCustBeep(Context oContext, int iType, int iRes, int iLen) {
		if (oContext == null) {
			Log.e("Context is null");
		} else {
			if (iType < BEEP_TONE_MAX || iType >= BEEP_MAX) {
				Log.e("Invalid beep type: %d", iType);
			} else if (m_oData_Cust[iType - BEEP_TONE_MAX] != null) {
				Log.w("Beep (%d) loaded already", iType);
			} else {
				AssetFileDescriptor oFile = null;
				try {
					oFile = oContext.getResources().openRawResourceFd(iRes);
				} catch (Resources.NotFoundException nfe) {
					Log.e("Resource for beep (%d) not found: %d", nfe, iType, iRes);
				}

				// The resource must be at least 44 bytes long, or the array size below is
				// negative. An odd trailing byte is dropped when the sample array is sized.
				if (oFile != null) {
					// Skip the 44-byte WAV header
					byte[] byData = new byte[(int) oFile.getLength() - 44];
					m_oData_Cust[iType - BEEP_TONE_MAX] = new short[byData.length / 2];

					try {
						FileInputStream oIn = oFile.createInputStream();
						oIn.skip(44);
						oIn.read(byData);
						oIn.close();
					} catch (IOException ioe) {
						// On a read failure the slot stays allocated, so the type still counts as
						// loaded and plays whatever samples were filled.
						Log.e("Load audio from resource failed: %d", ioe, iType);
					}

					// Walks back from the end. Each sample takes byte a+1 as its high byte and
					// byte a, unsigned, as its low byte.
					for (int a = byData.length - 2, b = m_oData_Cust[iType - BEEP_TONE_MAX].length - 1; a >= 0 && b >= 0; a -= 2, b--) {
						m_oData_Cust[iType - BEEP_TONE_MAX][b] = (short) (byData[a + 1] << 8);
						m_oData_Cust[iType - BEEP_TONE_MAX][b] += byData[a] & 0xff;
					}
					
					m_iLen_Cust[iType - BEEP_TONE_MAX] = iLen;

					try {
						oFile.close();
					} catch (IOException ioe) {
						Log.e("Release beep (%d) fail", ioe, iType);
					}
				}
			}
		}
	}

	/**
	 * Drops the sample data, so these types fall back to BEEP_ERROR in beep and can be loaded
	 * again. The stored lengths are kept.
	 */
	public static void releaseCustBeep() {
		for (int a = BEEP_CUST_MAX - 1; a >= 0; a--) {
			m_oData_Cust[a] = null;
		}
	}

	/**
	 * Blocks the calling thread for 150 ms for tone types, or for twice the stored length in
	 * milliseconds for custom types. Out-of-range types and unloaded custom types play BEEP_ERROR
	 * instead.
	 */
	public static void beep(int iType) {
		if (iType < 0 || iType >= BEEP_MAX || (iType >= BEEP_TONE_MAX && m_oData_Cust[iType - BEEP_TONE_MAX] == null)) {
			iType = BEEP_ERROR;
		}

		if (iType >= 0 && iType < BEEP_TONE_MAX) {
			// A generator is created and released on each call, at volume 100 on the system
			// stream.
			ToneGenerator oTone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			oTone.startTone(TONE[iType]);
			try {
				Thread.sleep(150);
			} catch (InterruptedException ie) {
			}
			oTone.stopTone();
			oTone.release();
		} else {
			// Custom samples play as 11025 Hz mono 16-bit PCM in static mode, so the resource must
			// hold audio at that rate. A static track plays no more than its buffer holds, so the
			// buffer takes the whole beep when it is longer than the minimum.
			AudioTrack oTrack = new AudioTrack(AudioManager.STREAM_SYSTEM, 11025, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT), m_oData_Cust[iType - BEEP_TONE_MAX].length * 2), AudioTrack.MODE_STATIC);

			int iRes = oTrack.write(m_oData_Cust[iType - BEEP_TONE_MAX], 0, m_oData_Cust[iType - BEEP_TONE_MAX].length);
			if (iRes <= 0) {
				Log.w("Set beep data (%d) fail: %d", iType, iRes);
			} else {
				oTrack.play();
				try {
					// Waits for iLen twice before stopping the track; for example, iLen 250 gives
					// 500 ms.
					Thread.sleep(m_iLen_Cust[iType - BEEP_TONE_MAX] + m_iLen_Cust[iType - BEEP_TONE_MAX]);
				} catch (InterruptedException ie) {
				}
				oTrack.stop();
			}

			oTrack.release();
		}
	}

	/**
	 * Returns a list of songs for a particular artist.
	 * 
	 * @param context
	 *            The {@link Context} to use
	 * @param id
	 *            The artist ID.
	 * @return The song list for an artist.
	 */
	public static int[] getSongListForArtist(Context context, int id) {
		final String[] ccols = new String[] { MediaStore.Audio.Media._ID };
		// Only music entries by this artist, ordered by album and then by track.
		String where = MediaStore.Audio.Media.ARTIST_ID + "=" + id + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
		Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where, null,
				MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);

		if (cursor != null) {
			int[] list = getSongListForCursor(cursor);
			cursor.close();
			return list;
		}
		return mEmptyList;
	}

	/**
	 * Returns a list of songs for a particular album.
	 * 
	 * @param context
	 *            The {@link Context} to use
	 * @param albumID
	 *            The album ID.
	 * @return The song list for an album.
	 */
	public static int[] getSongListForAlbum(Context context, int albumID) {
		final String[] ccols = new String[] { MediaStore.Audio.Media._ID };
		String where = MediaStore.Audio.Media.ALBUM_ID + "=" + albumID + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
		Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where, null,
				MediaStore.Audio.Media.TRACK);

		if (cursor != null) {
			int[] list = getSongListForCursor(cursor);
			cursor.close();
			return list;
		}
		return mEmptyList;
	}

	/**
	 * Returns a list of songs for a particular playlist.
	 * 
	 * @param context
	 *            The {@link Context} to use
	 * @param id
	 *            The playlist ID.
	 * @return The song list for a playlist.
	 */
	public static int[] getSongListForPlaylist(Context context, int id) {
		final String[] ccols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };
		// Playlist members are read from the external volume and come back in play order.
		Cursor cursor = query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", id), ccols, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);

		if (cursor != null) {
			int[] list = getSongListForCursor(cursor);
			cursor.close();
			return list;
		}
		return mEmptyList;
	}

	/**
	 * Simple function to take everything from the id column of a cursor and put
	 * it into an int array.
	 * 
	 * @param cursor
	 *            The {@link Cursor} to get the list from.
	 * @return The populated list, or an empty list if the cursor is null.
	 */
	public static int[] getSongListForCursor(Cursor cursor) {
		// Moves the caller's cursor and leaves it open, so closing it is up to the caller. An
		// empty cursor gives a zero-length array.
		if (cursor != null) {
			int len = cursor.getCount();
			int[] list = new int[len];
			cursor.moveToFirst();
			int colidx = -1;
			// Media cursors carry _ID and playlist member cursors carry AUDIO_ID. If neither
			// column exists, the exception escapes.
			try {
				colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			} catch (IllegalArgumentException ex) {
				colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
			}
			for (int i = 0; i < len; i++) {
				list[i] = cursor.getInt(colidx);
				cursor.moveToNext();
			}
			return list;
		}
		return mEmptyList;
	}

	/**
	 * Utility function to query database.
	 * 
	 * @param context
	 *            Context to use.
	 * @param uri
	 *            The URI to use.
	 * @return the query's result, or null if query fails.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = null;
		// Returns null when there is no resolver or the provider rejects the query as unsupported.
		// Other exceptions propagate.
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
		}
		return cursor;
	}
	
	/**
	 * Counts only music entries with a non-empty title. A null cursor also counts as empty.
	 */
	public static boolean isMusicEmpty(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID },
				String.format("%s!='' AND %s=1", MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_MUSIC), null, MediaStore.Audio.Media.TITLE_KEY);
		boolean empty = c == null || c.getCount() == 0;
		if (c != null) {
			c.close();
		}
		return empty;
	}
}
