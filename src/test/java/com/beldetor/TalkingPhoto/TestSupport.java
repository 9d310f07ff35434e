package com.beldetor.TalkingPhoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Gallery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import media.MediaStoreProvider;

/** What the tests share: the media store stand-in, the service run as the system runs it, photos. */
class TestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ContentResolver cr() {
		return app().getContentResolver();
	}

	static void register_media_store() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** Plays the camera or another program: writes a small JPEG to the given content URI. */
	static void write_jpeg(Uri uri) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		OutputStream out = cr().openOutputStream(uri);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * Starts the service intent that the app started, as the system would, and idles the main
	 * looper until the service's result broadcast (any op but progress 10) has arrived.
	 */
	static Intent run_service(Intent started) throws Exception {
		assertEquals(TalkingPhotoService.class.getName(), started.getComponent().getClassName());
		final Intent[] result = new Intent[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("op", -1) != 10)
					result[0] = intent;
			}
		};
		app().registerReceiver(receiver, new IntentFilter(TalkingPhotoService.TALKINGPHOTO_DBOP));
		Robolectric.buildService(TalkingPhotoService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 1000 && result[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		app().unregisterReceiver(receiver);
		return result[0];
	}

	static Intent next_service() {
		return shadowOf(app()).getNextStartedService();
	}

	/** A photo saved into the app as Openwin saves one: insertImage, then the service's insert. */
	static long add_photo() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		String uri = MediaStore.Images.Media.insertImage(cr(), bmp, null, null);
		app().getSharedPreferences("UI_SETTINGS", 0).edit().putInt("CURRENT_ACTION", 2)
				.putString("NEW_IMAGE_URI", uri).commit();
		assertEquals(0, run_service(new Intent(app(), TalkingPhotoService.class)).getIntExtra("result", -1));
		return app().getSharedPreferences("UI_SETTINGS", 0).getLong("CURRENT_IMAGE_SELECTION_ID", -1);
	}

	static ActivityController<TalkingPhoto> open_main() {
		return Robolectric.buildActivity(TalkingPhoto.class).setup();
	}

	static Gallery gallery(Activity main) {
		return (Gallery) main.findViewById(R.id.PhotoGallery);
	}

	static String row_value(long id, String column) {
		Cursor c = cr().query(Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, "" + id), null, null, null, null);
		c.moveToFirst();
		String value = c.getString(c.getColumnIndexOrThrow(column));
		c.close();
		return value;
	}

	/** A recording in the media store, linked to the row, that the player can play. */
	static Uri add_recording(long id) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "rec" + id + ".3gpp");
		FileOutputStream out = new FileOutputStream(file);
		out.write("recorded voice".getBytes());
		out.close();
		ContentValues audio = new ContentValues();
		audio.put(MediaStore.MediaColumns.DATA, file.getPath());
		audio.put(MediaStore.MediaColumns.MIME_TYPE, "audio/amr");
		Uri uri = cr().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio);
		ContentValues link = new ContentValues();
		link.put("audio_uri", uri.toString());
		cr().update(Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, "" + id), link, null, null);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), new MediaInfo(1000, 0));
		return uri;
	}

	/** Another program's music player, running, that binds to the given service. */
	static void run_music_player(ComponentName name, IBinder service) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = name;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
		shadowOf(app()).setComponentNameAndServiceForBindService(name, service);
	}

	/** The media store on a full disk: nothing can be added. */
	public static class FullStore extends MediaStoreProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
	}

	/** The app's table on a full disk: SQLiteDatabase.insert fails, so the table's insert gives null. */
	public static class FullTable extends TalkingPhotoProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
	}

	/** The app's table on a disk full for a moment: its first insert or delete throws, as SQLite does. */
	public static class FlakyTable extends TalkingPhotoProvider {
		private boolean full = true;

		private void write() {
			if (full) {
				full = false;
				throw new SQLiteFullException();
			}
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			write();
			return super.insert(uri, values);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			write();
			return super.delete(uri, selection, selectionArgs);
		}
	}

	static int count(Uri uri, String selection) {
		Cursor c = cr().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
