/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * Tests and the start command register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 * It keeps in SQLite the tables behind MediaStore.Images.Media, MediaStore.Images.Thumbnails and
 * MediaStore.Audio.Media EXTERNAL_CONTENT_URI, each row's file under external storage (_data).
 * As the old media store did, an image published by insertImage (is_pending set to 0) gets a
 * MINI_KIND thumbnail row, and deleting an image deletes its thumbnails and its file.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {

	private static final String[] tables = { "images", "thumbnails", "audio" };
	private static final String[] paths = { "images/media", "images/thumbnails", "audio/media" };
	private static final UriMatcher uri_matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// match code: table index * 2, plus 1 for a row URI
		for (int i = 0; i < paths.length; i++) {
			uri_matcher.addURI(MediaStore.AUTHORITY, "*/" + paths[i], i * 2);
			uri_matcher.addURI(MediaStore.AUTHORITY, "*/" + paths[i] + "/#", i * 2 + 1);
		}
	}

	private SQLiteOpenHelper db_helper;

	@Override
	public boolean onCreate() {
		db_helper = new SQLiteOpenHelper(getContext(), "media_store.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String key = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, ";
				db.execSQL("CREATE TABLE images (" + key + "title TEXT, _display_name TEXT,"
						+ " description TEXT, mime_type TEXT, datetaken INTEGER, date_added INTEGER,"
						+ " date_modified INTEGER, isprivate INTEGER, latitude REAL, longitude REAL,"
						+ " orientation INTEGER, picasa_id TEXT, is_pending INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE thumbnails (" + key + "image_id INTEGER, kind INTEGER)");
				db.execSQL("CREATE TABLE audio (" + key + "title TEXT, mime_type TEXT,"
						+ " is_music INTEGER, composer TEXT, date_added INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private int match(Uri uri) {
		int code = uri_matcher.match(uri);
		if (code < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	private String table(Uri uri) {
		return tables[match(uri) / 2];
	}

	private String where(Uri uri, String selection) {
		return match(uri) % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private String[] arguments(Uri uri, String[] selectionArgs) {
		if (match(uri) % 2 == 0)
			return selectionArgs;
		return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db_helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				arguments(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) % 2 == 1)
			throw new IllegalArgumentException("Insert into a row: " + uri);
		ContentValues row = new ContentValues(values);
		if (!"thumbnails".equals(table(uri)) && !row.containsKey("date_added"))
			row.put("date_added", System.currentTimeMillis() / 1000);
		long id = db_helper.getWritableDatabase().insert(table(uri), null, row);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db_helper.getWritableDatabase();
		int count = db.update(table(uri), values, where(uri, selection), arguments(uri, selectionArgs));
		Integer pending = values.getAsInteger("is_pending");
		if ("images".equals(table(uri)) && pending != null && pending == 0) {
			// the published image gets its mini thumbnail, which shows the image's own file
			Cursor c = db.query("images", new String[] { "_id", "_data" }, where(uri, selection),
					arguments(uri, selectionArgs), null, null, null);
			while (c.moveToNext()) {
				String[] image_id = new String[] { c.getString(0) };
				if (DatabaseUtils.queryNumEntries(db, "thumbnails", "image_id=?", image_id) == 0) {
					ContentValues thumb = new ContentValues();
					thumb.put("_data", c.getString(1));
					thumb.put("image_id", c.getLong(0));
					thumb.put("kind", MediaStore.Images.Thumbnails.MINI_KIND);
					db.insert("thumbnails", null, thumb);
				}
			}
			c.close();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db_helper.getWritableDatabase();
		String table = table(uri);
		Cursor c = db.query(table, new String[] { "_id", "_data" }, where(uri, selection),
				arguments(uri, selectionArgs), null, null, null);
		while (c.moveToNext()) {
			// a thumbnail shares its image's file, so only images and audio take their file along
			if (!"thumbnails".equals(table) && c.getString(1) != null)
				new File(c.getString(1)).delete();
			if ("images".equals(table))
				db.delete("thumbnails", "image_id=?", new String[] { c.getString(0) });
		}
		c.close();
		return db.delete(table, where(uri, selection), arguments(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// A collection URI gives a null type in this stub, unlike the platform's media provider,
		// which gives a directory type such as vnd.android.cursor.dir/image.
		if (match(uri) % 2 == 0)
			return null;
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		String type = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return type;
	}

	/**
	 * Opens the row's file; a row written for the first time gets a new file under external
	 * storage, recorded in _data.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
			throw new FileNotFoundException("No row " + uri);
		}
		String data = c.getString(0);
		c.close();
		if (data == null) {
			if (!mode.contains("w"))
				throw new FileNotFoundException("No file for " + uri);
			File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
			folder.mkdirs();
			String extension = "audio".equals(table(uri)) ? ".3gpp" : ".jpg";
			data = new File(folder, table(uri) + "_" + uri.getLastPathSegment() + extension).getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put("_data", data);
			db_helper.getWritableDatabase().update(table(uri), values, where(uri, null), arguments(uri, null));
		}
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
	}
}
