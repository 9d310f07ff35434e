/*
 * Runs TalkingPhotoProvider through the application's content resolver: two rows are inserted,
 * then read back sorted and by row URI, one is updated, and rows are deleted by row URI and by the
 * whole collection.
 */
package com.beldetor.TalkingPhoto;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalkingPhotoProviderTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Each row points img_uri at a media store image URI with the same id. Dates are passed as
	 * strings, for example "999" and "1000".
	 */
	private Uri insert(String image_id, String date) {
		ContentValues values = new ContentValues();
		values.put("imageid", image_id);
		values.put("img_uri", "content://media/external/images/media/" + image_id);
		values.put("folder", "TalkingPhoto");
		values.put("date", date);
		return cr.insert(TalkingPhotoProvider.CONTENT_URI, values);
	}

	private int count(Uri uri) {
		Cursor c = cr.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void rows_are_inserted_read_updated_and_deleted() {
		Uri first = insert("7", "999");
		Uri second = insert("8", "1000");
		// "date DESC" compares numbers: 1000 comes before 999
		Cursor all = cr.query(TalkingPhotoProvider.CONTENT_URI, null, "folder = 'TalkingPhoto'", null, "date DESC");
		assertEquals(2, all.getCount());
		all.moveToFirst();
		assertEquals("8", all.getString(all.getColumnIndexOrThrow("imageid")));
		all.close();

		Cursor one = cr.query(first, new String[] { "imageid" }, null, null, null);
		assertEquals(1, one.getCount());
		one.moveToFirst();
		assertEquals("7", one.getString(0));
		one.close();

		ContentValues audio = new ContentValues();
		audio.put("audio_uri", "content://media/external/audio/media/3");
		// The selection is empty, yet exactly one row changes, because the row URI's id limits the
		// update.
		assertEquals(1, cr.update(second, audio, "", null));
		Cursor updated = cr.query(TalkingPhotoProvider.CONTENT_URI, null, "audio_uri IS NOT NULL", null, null);
		updated.moveToFirst();
		// Only the second row has an audio_uri, so the first match is that row.
		assertEquals(ContentUris.parseId(second), updated.getLong(updated.getColumnIndexOrThrow("_id")));
		updated.close();

		assertEquals(1, cr.delete(first, null, null));
		assertEquals(0, count(first));
		// Deleting the first row's URI leaves the second row in place.
		assertEquals(1, count(second));
		insert("9", "1001");
		// The second row and the new "9" row remain, so deleting through the collection URI
		// removes 2.
		assertEquals(2, cr.delete(TalkingPhotoProvider.CONTENT_URI, null, null));
		assertEquals(0, count(TalkingPhotoProvider.CONTENT_URI));
	}
}
