package com.prilaren.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's own content providers, which the host (Robolectric) lacks: the
 * contacts provider (authority com.android.contacts), the call log (call_log) and the media store
 * (media). One in-memory SQLite database with the tables and columns the app queries; PhoneHost
 * registers this provider for the three authorities and fills it from the phone's content file.
 */
public class PhoneContentProvider extends ContentProvider {
	static final String MIME_NAME = "vnd.android.cursor.item/name";
	static final String MIME_PHONE = "vnd.android.cursor.item/phone_v2";

	private static final int CONTACTS = 0, DATA = 1, PHONES = 2, CALLS = 3, AUDIO = 4, ALBUMS = 5, ARTISTS = 6,
			PLAYLISTS = 7, MEMBERS = 8;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI("com.android.contacts", "contacts", CONTACTS);
		URIS.addURI("com.android.contacts", "data", DATA);
		URIS.addURI("com.android.contacts", "data/phones", PHONES);
		URIS.addURI("call_log", "calls", CALLS);
		URIS.addURI("media", "external/audio/media", AUDIO);
		URIS.addURI("media", "external/audio/albums", ALBUMS);
		URIS.addURI("media", "external/audio/artists", ARTISTS);
		URIS.addURI("media", "external/audio/playlists", PLAYLISTS);
		URIS.addURI("media", "external/audio/playlists/#/members", MEMBERS);
	}

	private SQLiteDatabase mDb;
	private long mLastSong;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
				+ " data1, data2, data3, is_primary INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, numbertype INTEGER, type INTEGER,"
				+ " date INTEGER)");
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
				+ " title_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, artist TEXT, artist_id INTEGER,"
				+ " track INTEGER, is_music INTEGER DEFAULT 1)");
		mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, COUNT(*) AS numsongs"
				+ " FROM audio GROUP BY album_id");
		mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
				+ " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
		mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
		mDb.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		return true;
	}

	/**
	 * Adds one entry of the phone's content file: kind is contact, call, song or playlist, and
	 * fields are the entry's '|'-separated fields (see stubs/phone.txt).
	 */
	void add(String kind, String[] fields) {
		ContentValues v = new ContentValues();
		if (kind.equals("contact")) {
			String name = fields[0];
			v.put("display_name", name);
			long id = mDb.insert("contacts", null, v);
			int space = name.indexOf(' ');
			v = row(id, MIME_NAME, name);
			v.put("data2", space < 0 ? name : name.substring(0, space));
			v.put("data3", space < 0 ? null : name.substring(space + 1));
			mDb.insert("data", null, v);
			for (int i = 1; i < fields.length; i++) {
				String[] phone = fields[i].split(" ", 2);
				v = row(id, MIME_PHONE, phone[1]);
				v.put("data2", PHONE_TYPES.indexOf(phone[0].startsWith("custom=") ? "custom" : phone[0]));
				v.put("data3", phone[0].startsWith("custom=") ? phone[0].substring(7) : null);
				v.put("is_primary", i == 1 ? 1 : 0);
				mDb.insert("data", null, v);
			}
		} else if (kind.equals("call")) {
			v.put("type", CALL_TYPES.indexOf(fields[0]));
			v.put("number", fields[1]);
			v.put("name", fields.length > 2 ? fields[2] : null);
			// The call log keeps the type that the contacts give the number
			v.put("numbertype", DatabaseUtils.longForQuery(mDb, "SELECT IFNULL(MAX(data2), 0) FROM data WHERE mimetype='"
					+ MIME_PHONE + "' AND data1=?", new String[] { fields[1] }));
			// Each call comes after the calls before it
			v.put("date", Math.max(System.currentTimeMillis(),
					1 + DatabaseUtils.longForQuery(mDb, "SELECT IFNULL(MAX(date), 0) FROM calls", null)));
			mDb.insert("calls", null, v);
		} else if (kind.equals("song")) {
			v.put("title", fields[0]);
			v.put("title_key", fields[0].toLowerCase());
			v.put("_display_name", fields[0] + ".mp3");
			v.put("_data", "/sdcard/Music/" + fields[0] + ".mp3");
			v.put("album", fields[1]);
			v.put("album_key", fields[1].toLowerCase());
			v.put("album_id", idOf("album", fields[1]));
			v.put("artist", fields[2]);
			v.put("artist_id", idOf("artist", fields[2]));
			v.put("track", 1 + DatabaseUtils.queryNumEntries(mDb, "audio", "album=?", new String[] { fields[1] }));
			mLastSong = mDb.insert("audio", null, v);
		} else if (kind.equals("playlist")) {
			v.put("name", fields[0]);
			v.put("_data", "/sdcard/Playlists/" + fields[0] + ".m3u");
			long id = mDb.insert("playlists", null, v);
			String[] titles = fields[1].split(",");
			for (int i = 0; i < titles.length; i++) {
				v = new ContentValues();
				v.put("playlist_id", id);
				v.put("audio_id", DatabaseUtils.longForQuery(mDb, "SELECT _id FROM audio WHERE title=?",
						new String[] { titles[i].trim() }));
				v.put("play_order", i);
				mDb.insert("members", null, v);
			}
		}
		changed(Uri.parse(kind.equals("contact") ? "content://com.android.contacts/data"
				: kind.equals("call") ? "content://call_log/calls"
				: kind.equals("song") ? "content://media/external/audio/media" : "content://media/external/audio/playlists"));
	}

	/**
	 * The id of the song added last.
	 */
	long lastSong() {
		return mLastSong;
	}

	private static final List<String> PHONE_TYPES = Arrays.asList("custom", "home", "mobile",
			"work", "fax_work", "fax_home", "pager", "other");
	private static final List<String> CALL_TYPES = Arrays.asList("", "incoming", "outgoing",
			"missed");

	private static ContentValues row(long contactId, String mimetype, String data1) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		return v;
	}

	/**
	 * The id of an album or artist by its name: the one its songs already have, or a new one.
	 */
	private long idOf(String column, String name) {
		Cursor c = mDb.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + "=?", new String[] { name });
		try {
			return c.moveToFirst() ? c.getLong(0)
					: 1 + DatabaseUtils.longForQuery(mDb, "SELECT IFNULL(MAX(" + column + "_id), 0) FROM audio", null);
		} finally {
			c.close();
		}
	}

	private static final String[] TABLES = { "contacts", "data", "data", "calls", "audio", "albums", "artists",
			"playlists", "members" };

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = URIS.match(uri);
		if (match < 0) {
			// No photos and nothing else: the callers then use their placeholders
			return null;
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLES[match]);
		if (match == PHONES) {
			qb.appendWhere("mimetype='" + MIME_PHONE + "'");
		} else if (match == MEMBERS) {
			qb.appendWhere("playlist_id=" + Long.parseLong(uri.getPathSegments().get(3)));
		}
		// The call log lists the newest call first unless asked otherwise
		return qb.query(mDb, projection, selection, selectionArgs, null, null,
				match == CALLS && sortOrder == null ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert(TABLES[URIS.match(uri)], null, values);
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDb.update(TABLES[URIS.match(uri)], values, selection, selectionArgs);
		changed(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDb.delete(TABLES[URIS.match(uri)], selection, selectionArgs);
		changed(uri);
		return count;
	}

	/**
	 * Tells the observers, as the phone's providers do: a change of any contact data is a change
	 * of the contacts.
	 */
	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		if (uri.getAuthority().equals("com.android.contacts")) {
			getContext().getContentResolver().notifyChange(Uri.parse("content://com.android.contacts/contacts"), null);
		}
	}
}
