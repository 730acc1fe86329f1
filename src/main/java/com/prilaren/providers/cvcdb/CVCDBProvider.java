/*
 * Exposes one table of trained records through a content provider, with the real table name
 * resolved on every call by Utility.getLangFileName so reads and writes follow whatever table that
 * helper names. onCreate copies the engine resource files, registers a broadcast receiver and
 * opens one writable database. insert, query, update, delete and the receiver all share that
 * database. DatabaseHelper creates a table for every code from Utility.getAllSupportLang, on first
 * creation and again on every open, and the receiver repeats that step on demand. Each write
 * notifies observers of its URL, and query cursors watch their request URL, so writes reach open
 * cursors.
 */
package com.prilaren.providers.cvcdb;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.Log;

public class CVCDBProvider extends ContentProvider {

	// Data definition

	// database
	private static final int	DATABASE_VERSION	= 3;
	private static final String	DATABASE_NAME		= "prilaren.db";
	/**
	 * Opened writable once in onCreate and shared by every data method and by ReInitDBReceiver;
	 * nothing in this class closes it.
	 */
	private SQLiteDatabase		mDb					= null;
	private DatabaseHelper		mOpenHelper			= null;

	// trained table
	private static final String	TRAINED_TABLE_NAME		= "trained";
	private static final int	TRAINED_OBJECTS			= 6;
	/**
	 * The single-row code is 106, distinct from the whole-table code 6, so getType, query, update
	 * and delete can tell trained/42 apart from trained.
	 */
	private static final int	TRAINED_OBJECTS_ID		= TRAINED_OBJECTS + 100;
	/**
	 * The %s takes a full table name such as trained_0012; IF NOT EXISTS lets the statement run on
	 * every open and every re-init broadcast without failing on tables already present.
	 */
	private static final String	LANG_TRAINED_CREATE_TEXT	= "CREATE TABLE IF NOT EXISTS %s" + " (" + "_id INTEGER PRIMARY KEY,"
																	+ " object_id INTEGER NOT NULL,"
																	+ " object_type INTEGER DEFAULT 0,"
																	+ " model_data BLOB DEFAULT NULL,"
																	+ " voice_data BLOB DEFAULT NULL" + ");";

	// access thru URL
	private static final String		AUTHORITY		= "com.prilaren.cvcdbprovider";
	private static final UriMatcher	URL_MATCHER		= new UriMatcher(UriMatcher.NO_MATCH);

	// receiver
	private ReInitDBReceiver		mReInitDBReceiver	= null;

	static {
		// The path trained gives code 6 and trained/42 gives code 106, with 42 read later as path
		// segment 1; # matches digits only.
		URL_MATCHER.addURI(AUTHORITY, TRAINED_TABLE_NAME, TRAINED_OBJECTS);
		URL_MATCHER.addURI(AUTHORITY, TRAINED_TABLE_NAME + "/#", TRAINED_OBJECTS_ID);
	}

	// Method implementation
	@Override
	public String getType(Uri url) {
		String returnVal;

		switch (URL_MATCHER.match(url)) {
			case TRAINED_OBJECTS:
				returnVal = "vnd.prilaren.cursor.dir/";
				break;

			case TRAINED_OBJECTS_ID:
				returnVal = "vnd.prilaren.cursor.item/";
				break;

			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		return returnVal;
	}

	@Override
	public boolean onCreate() {
		Log.d("onCreate");

		Utility.copyCVCResourceFiles(getContext());
		VCUtil.setLibResDir(Utility.CVC_LIB_DIRECTORY, Utility.CVC_DATA_DIRECTORY);

		mReInitDBReceiver = new ReInitDBReceiver();
		IntentFilter langFilter = new IntentFilter(VCAction.ACTION_REINIT_DB);
		// Each ACTION_REINIT_DB broadcast re-runs createTables on the shared database, so tables
		// for every code getAllSupportLang then returns exist without reopening it.
		getContext().registerReceiver(mReInitDBReceiver, langFilter);

		mOpenHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// getWritableDatabase runs DatabaseHelper.onCreate on first use and onOpen every time, so
		// the per-language tables are created before onCreate returns true.
		mDb = mOpenHelper.getWritableDatabase();

		return true;
	}

	// check to trained can insert
	private boolean checkTrainValidation(ContentValues values) {
		boolean returnOK = false;
		if (values != null) {
			if (values.containsKey("object_id") && values.getAsInteger("object_id").intValue() != 0) {
				if (values.containsKey("model_data") && !TextUtils.isEmpty(values.getAsString("model_data"))) {
					if (values.containsKey("voice_data") && values.getAsByteArray("voice_data") != null) {
						returnOK = true;
					}
				}
			}
		}
		return returnOK;
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count = 0, match = 0;
		String recordID = "";
		String whereTemp = "";

		match = URL_MATCHER.match(url);
		// Resolved at call time, so a delete targets whichever table getLangFileName names now.
		String deleteTable = getTableName();

		try {
			// For trained/42 segment 1 is 42; for the bare trained URL the lookup throws and
			// recordID stays empty, so no id condition is added.
			recordID = url.getPathSegments().get(1);
		} catch (IndexOutOfBoundsException e) {}

		switch (match) {
			case TRAINED_OBJECTS_ID:
				if (!TextUtils.isEmpty(recordID)) {
					whereTemp = BaseColumns._ID + "=" + recordID; //$NON-NLS-1$
				}
				break;
		}

		// concatenate where with new where condition
		if (!TextUtils.isEmpty(whereTemp)) {
			// An id and a caller filter are joined with AND: trained/42 with where object_type=?
			// gives _id=42 AND object_type=?, still bound to whereArgs.
			whereTemp += !TextUtils.isEmpty(where) ? " AND " + where : ""; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			whereTemp = where;
		}

		try {
			if (TextUtils.isEmpty(whereTemp)) {
				// With no condition at all, '1' is passed instead of null so SQLiteDatabase.delete
				// reports how many rows it removed; every row of the table goes.
				count = mDb.delete(deleteTable, "1", whereArgs);
			} else {
				count = mDb.delete(deleteTable, whereTemp, whereArgs);
			}
		} catch (Exception e) {
			// A failing delete is logged and reported as 0 rows, and observers of the URL are
			// still notified below.
			Log.e("", e);
		}

		getContext().getContentResolver().notifyChange(url, null);

		return count;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		long rowID = 0;
		Uri newUri = null;
		String insertTable = getTableName();

		switch (URL_MATCHER.match(url)) {
			case TRAINED_OBJECTS:

				// Only the whole-table URL takes inserts, and an invalid value set throws before
				// the database is touched.
				if (checkTrainValidation(values)) {
					try {
						rowID = mDb.insert(insertTable, null, values);
					} catch (Exception e) {
						Log.e("", e);
					}
				} else {
					throw new IllegalArgumentException("Invalid value set");
				}

				// rowID stays 0 when insert threw and is -1 when SQLite rejected the row, so both
				// end in SQLException; on success the row URI, such as trained/7, is notified and
				// returned.
				if (rowID > 0) {
					newUri = ContentUris.withAppendedId(url, rowID);
					getContext().getContentResolver().notifyChange(newUri, null);
				} else {
					throw new SQLException("Failed to insert row into " + url);
				}
				return newUri;

			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}

	}

	@Override
	public Cursor query(Uri url, String[] projection, String where, String[] whereArgs, String sortOrder) {
		int match;
		boolean useRawQuery = false;
		String recordID = "";
		String rawQuery = null;
		String orderBy;
		String table = "";

		// decode URL & generate WHERE clause
		match = URL_MATCHER.match(url);
		try {
			recordID = url.getPathSegments().get(1);
		} catch (IndexOutOfBoundsException e) {}

		table = getTableName();

		SQLiteQueryBuilder qb;
		switch (match) {
			case TRAINED_OBJECTS:
				qb = new SQLiteQueryBuilder();
				qb.setTables(table);
				break;

			case TRAINED_OBJECTS_ID:
				StringBuilder whereTemp = new StringBuilder("");
				qb = new SQLiteQueryBuilder();
				qb.setTables(table);
				// appendWhere adds _id=42 as a fixed condition that SQLiteQueryBuilder ANDs with
				// the caller's where, so a caller filter can narrow but not widen a single-row
				// query.
				whereTemp.append(String.format("%s=%s", BaseColumns._ID, recordID));
				qb.appendWhere(whereTemp);
				break;

			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}

		// ORDER BY clause
		if (TextUtils.isEmpty(sortOrder)) {
			// Without a caller order, rows come back by ascending _id.
			orderBy = BaseColumns._ID + " ASC";
		} else {
			orderBy = sortOrder;
		}
		// Execute query
		Cursor c = null;
		try {
			if (useRawQuery) {
				c = mDb.rawQuery(rawQuery, null);
			} else {
				c = qb.query(mDb, projection, where, whereArgs, null, null, orderBy);
			}
		} catch (Exception e) {
			// A throwing query is logged and the caller receives null instead of a cursor.
			Log.e("", e);
		}
		// Tell the cursor what uri to watch, so it knows when its source data changes
		if (c != null) {
			// The registration also covers descendants, so a cursor on trained is told about a
			// change notified on trained/7.
			c.setNotificationUri(getContext().getContentResolver(), url);
		}
		return c;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		int match;
		String updateTable = getTableName();

		match = URL_MATCHER.match(url);
		switch (match) {
			case TRAINED_OBJECTS:
				// Only the whole-table URL writes; trained/42 matches but updates nothing and
				// returns 0, while observers are still notified.
				count = mDb.update(updateTable, values, where, whereArgs);
				break;

			case TRAINED_OBJECTS_ID:
				break;
		}

		if (match != UriMatcher.NO_MATCH) {
			getContext().getContentResolver().notifyChange(url, null);
		}

		return count;
	}

	private String getTableName() {
		// Passes the base name trained, separator '_' and flag true to Utility.getLangFileName;
		// every data method uses the result in place of a fixed name.
		return Utility.getLangFileName(getContext(), TRAINED_TABLE_NAME, '_', true);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Nothing need to do now
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// Running createTables on every open, not only on creation, adds tables for codes that
			// getAllSupportLang reports after the file was first made.
			createTables(db);
		}

		public void createTables(SQLiteDatabase db) {
			String[] langTrainedTable = null;
			String createText = null;
			short[] langcodes = Utility.getAllSupportLang();
			int num_lang = langcodes.length;

			if (num_lang > 0) {
				langTrainedTable = new String[num_lang];

				for (int i = 0; i < num_lang; i++) {
					// Each code becomes four upper-case hex digits, so a code of 0x12 gives
					// trained_0012.
					langTrainedTable[i] = String.format("%s_%04X", TRAINED_TABLE_NAME, langcodes[i]);
				}
			}

			if (num_lang > 0) {
				for (int index = 0; index < num_lang; index++) {
					try {
						createText = String.format(LANG_TRAINED_CREATE_TEXT, langTrainedTable[index]);
						db.execSQL(createText);

					} catch (SQLException e) {
						// The first failing statement is logged and ends the pass, so tables for
						// the codes after it are not created this time; an empty code list creates
						// nothing.
						Log.e("Fail to execute SQL statement : %s", e, createText);
						return;
					}
				}
			}
		}
	}

	private class ReInitDBReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Uses the provider's shared helper and database, not the broadcast's context, so it
			// depends on onCreate having set both.
			mOpenHelper.createTables(mDb);
		}
	}

}
