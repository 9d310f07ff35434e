/*
 * Keeps the app's photo records in one SQLite table and serves them as a content provider. Query,
 * update and delete first pass through row_selection and row_arguments, which turn a row URI's
 * trailing _id into an extra WHERE term and a matching argument. Insert accepts only the table URI
 * and returns the new row's URI. onCreate only builds the helper; the database is opened by the
 * getReadableDatabase or getWritableDatabase call inside each operation.
 */
package com.beldetor.TalkingPhoto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own photo table: one row per photo (imageid, thumbid, img_uri, thumb_uri, audio_uri,
 * folder, date). CONTENT_URI addresses all rows, CONTENT_URI/<_id> one row.
 */
public class TalkingPhotoProvider extends ContentProvider {

	public static final String AUTHORITY = "com.beldetor.TalkingPhoto.TalkingPhotoProvider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/talkingphoto");

	private static final String TABLE = "talkingphoto";
	private static final int ALL_ROWS = 1;
	private static final int ONE_ROW = 2;
	private static final UriMatcher uri_matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uri_matcher.addURI(AUTHORITY, TABLE, ALL_ROWS);
		// # matches digits only, so a path such as talkingphoto/abc matches nothing and is
		// rejected with IllegalArgumentException.
		uri_matcher.addURI(AUTHORITY, TABLE + "/#", ONE_ROW);
	}

	private SQLiteOpenHelper db_helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "talkingphoto.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// date is a number (milliseconds or seconds), so "date DESC" puts the newest first
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " imageid INTEGER, thumbid INTEGER, img_uri TEXT, thumb_uri TEXT,"
					+ " audio_uri TEXT, folder TEXT, date INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		db_helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * A row URI narrows the selection to its _id, passed as an argument after the caller's own.
	 */
	private String row_selection(Uri uri, String selection) {
		switch (uri_matcher.match(uri)) {
		case ALL_ROWS:
			return selection;
		case ONE_ROW:
			// Example: for .../talkingphoto/7 with selection folder=? this gives (folder=?) AND
			// (_id=?). With a null selection it gives just _id=?.
			return DatabaseUtils.concatenateWhere(selection, "_id=?");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private String[] row_arguments(Uri uri, String[] selectionArgs) {
		if (uri_matcher.match(uri) != ONE_ROW)
			return selectionArgs;
		// The id goes after the caller's arguments, so it binds to the _id=? term that
		// row_selection put last. Example: arguments [TalkingPhoto] with .../talkingphoto/7 become
		// [TalkingPhoto, 7]. An unknown URI passes through here unchanged, but row_selection is
		// evaluated first in each caller and has already thrown by then.
		return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// No grouping or having clause is used. Sorting is left to the caller, so the order is
		// undefined unless sortOrder is given.
		return db_helper.getReadableDatabase().query(TABLE, projection,
				row_selection(uri, selection), row_arguments(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri_matcher.match(uri) != ALL_ROWS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		long id = db_helper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure. That becomes a null URI rather than an
		// exception, so callers must check for null.
		return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db_helper.getWritableDatabase().update(TABLE, values,
				row_selection(uri, selection), row_arguments(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db_helper.getWritableDatabase().delete(TABLE,
				row_selection(uri, selection), row_arguments(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// The dir type covers the table URI and the item type covers one row, following the cursor
		// MIME conventions.
		switch (uri_matcher.match(uri)) {
		case ALL_ROWS:
			return "vnd.android.cursor.dir/vnd.beldetor.talkingphoto";
		case ONE_ROW:
			return "vnd.android.cursor.item/vnd.beldetor.talkingphoto";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
