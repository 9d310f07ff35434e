/*
 * Tests the main screen and the service it starts, through Robolectric. Photos come from the
 * TestSupport helpers or from a simulated camera result. Service intents are taken with
 * next_service and run with run_service, whose returned intent carries the op and result extras
 * that the tests compare with fixed values. Some tests swap in the FullTable, FlakyTable or
 * FullStore providers mid-test. They do this after the main screen is open, so only the later
 * service work meets the failing provider. Private fields such as mCursor, OptionMenu and
 * picture_uri are read by reflection.
 */
package com.beldetor.TalkingPhoto;

import static com.beldetor.TalkingPhoto.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final SharedPreferences prefs = app().getSharedPreferences("UI_SETTINGS", 0);

	@Before
	public void setUp() {
		// Each test starts from the media store that register_media_store sets up. The sd card
		// test calls it again to bring back a store with room after FullStore.
		register_media_store();
	}

	private static Cursor shown(TalkingPhoto main) {
		// Moves the main screen's own gallery cursor to its first row. getLong(0) then gives the
		// first shown item, which the tests compare with row ids.
		Cursor c = ReflectionHelpers.getField(main, "mCursor");
		c.moveToFirst();
		return c;
	}

	@Test
	public void main_screen_opens_with_both_galleries_a_banner_and_the_empty_gallery_note() throws Exception {
		TalkingPhoto main = open_main().get();
		Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Talking Photo Gallery", spinner.getAdapter().getItem(0));
		assertEquals("SD Card Images Gallery", spinner.getAdapter().getItem(1));
		assertEquals("Gallery is empty.", ShadowToast.getTextOfLatestToast());
		// With no rows the gallery is expected to be hidden, not just empty.
		assertEquals(View.INVISIBLE, gallery(main).getVisibility());
		assertTrue(((LinearLayout) main.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
		// nothing to mark: Delete leaves the menu as it is
		shadowOf(main).clickMenuItem(R.id.DeleteBtn);
		// Camera staying visible shows that the screen did not enter delete mode.
		assertTrue(((Menu) ReflectionHelpers.getField(main, "OptionMenu")).findItem(R.id.CameraBtn).isVisible());

		// laid out, a photo in the gallery is seen above the banner
		add_photo();
		// A second main screen, opened after a photo exists. Idling the looper lets its layout
		// run.
		TalkingPhoto shown = open_main().get();
		shadowOf(Looper.getMainLooper()).idle();
		// 120 is the cell height that ImageAdapter gives each item. The gallery must be at least
		// that tall, and its first cell must end inside it.
		assertTrue(gallery(shown).getHeight() >= 120);
		assertTrue(gallery(shown).getChildAt(0).getBottom() <= gallery(shown).getHeight());
	}

	@Test
	public void a_taken_photo_is_copied_recorded_and_shown_first() throws Exception {
		long saved = add_photo();
		// a photo that already has a thumbnail is recorded as it is
		assertEquals(1, count(Uri.parse(row_value(saved, "img_uri")), null));
		TalkingPhoto main = open_main().get();

		shadowOf(main).clickMenuItem(R.id.CameraBtn);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera request names the URI it must write to. The test writes the JPEG there itself
		// before reporting success.
		Uri original = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write_jpeg(original);
		// No data intent is returned, since the output location was given up front.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent done = run_service(next_service());

		assertEquals(2, done.getIntExtra("op", -1));
		assertEquals(0, done.getIntExtra("result", -1));
		// After the copy is stored, the camera's own picture is expected to be deleted from the
		// media store.
		assertEquals(0, count(original, null));
		long taken = prefs.getLong("CURRENT_IMAGE_SELECTION_ID", -1);
		assertEquals("TalkingPhoto", row_value(taken, "folder"));
		assertEquals(2, gallery(main).getAdapter().getCount());
		// The new photo is expected to be selected and shown first in the gallery.
		assertEquals(taken, shown(main).getLong(0));
		Uri copy = Uri.parse(row_value(taken, "img_uri"));
		// The copy is a separate media row whose description is TalkingPhoto.
		assertEquals(1, count(copy, MediaStore.Images.Media.DESCRIPTION + "='TalkingPhoto'"));
	}

	/** Takes a photo with the camera on the main screen; returns the insert that it starts. */
	private static Intent take_photo(TalkingPhoto main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.CameraBtn);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		write_jpeg((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Returns the service intent without running it, so the caller can swap providers before
		// the service runs.
		return next_service();
	}

	@Test
	public void a_photo_that_the_full_table_or_store_cannot_take_is_reported_and_kept() throws Exception {
		TalkingPhoto main = open_main().get();
		// The table provider is swapped after the main screen is open, so only the service's
		// insert meets the full table.
		Robolectric.setupContentProvider(FullTable.class, TalkingPhotoProvider.AUTHORITY);

		Intent done = run_service(take_photo(main));
		assertEquals(2, done.getIntExtra("op", -1));
		assertEquals(-1, done.getIntExtra("result", 0));
		assertEquals("failed to save new image into db", ShadowToast.getTextOfLatestToast());
		// The camera's picture is expected to stay in the media store when its record cannot be
		// saved.
		assertEquals(1, count((Uri) ReflectionHelpers.getField(main, "picture_uri"), null));

		// the media store fills up once the camera has written the photo: no copy can be stored
		Robolectric.setupContentProvider(TalkingPhotoProvider.class, TalkingPhotoProvider.AUTHORITY);
		Intent insert = take_photo(main);
		// The camera has already written to the real store, so only the copy made by the service
		// fails.
		Robolectric.setupContentProvider(FullStore.class, MediaStore.AUTHORITY);
		assertEquals(-1, run_service(insert).getIntExtra("result", 0));
		assertEquals(1, count((Uri) ReflectionHelpers.getField(main, "picture_uri"), null));
	}

	@Test
	public void with_the_record_option_a_taken_photo_gets_the_voice_note_and_is_mailed() throws Exception {
		// Set before the main screen opens, so a taken photo goes straight on to the recorder.
		prefs.edit().putInt("CURRENT_CONFIGURATION", 1).commit();
		add_photo();
		TalkingPhoto main = open_main().get();
		// an older photo was picked in the gallery before the new one is taken
		gallery(main).performItemClick(null, 0, 0);
		// Takes the viewer start out of the queue, so the next started-for-result activity is the
		// recorder request.
		shadowOf(main).getNextStartedActivity();
		run_service(take_photo(main));
		long taken = shown(main).getLong(0);

		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		MyAudioRecorder recorder = Robolectric.buildActivity(MyAudioRecorder.class, new Intent(request.intent)).setup().get();
		recorder.findViewById(R.id.recording_btn).performClick();
		Record3GP record = ReflectionHelpers.getField(recorder, "record3GP");
		// Creates the empty file that the stop step expects at the generated path.
		new java.io.FileOutputStream(record.return_generated_file_path()).close();
		recorder.findViewById(R.id.stop_btn).performClick();
		Intent recorded = shadowOf(recorder).getResultIntent();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, recorded);
		// The recording is expected to be attached to the newly taken photo, not to the one
		// clicked earlier.
		assertEquals(recorded.getData().toString(), row_value(taken, "audio_uri"));
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("*/*", send.getType());

		// Android requeries the cursors that a screen manages when it comes back from the mail program
		for (Cursor managed : shadowOf(main).getManagedCursors())
			assertFalse(managed.isClosed());
	}

	@Test
	public void reload_drops_rows_of_deleted_images_with_their_audio_and_retrieves_lost_ones() throws Exception {
		long deleted = add_photo();
		long lost = add_photo();
		long kept = add_photo();
		ContentValues audio = new ContentValues();
		audio.put(MediaStore.MediaColumns.TITLE, "note");
		// An audio row linked to the photo that is about to lose its image, so the reload must
		// delete it too.
		Uri audio_uri = cr().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio);
		ContentValues link = new ContentValues();
		link.put("audio_uri", audio_uri.toString());
		cr().update(Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, "" + deleted), link, null, null);
		// another program deletes one image; the app's own table loses another row
		cr().delete(Uri.parse(row_value(deleted, "img_uri")), null, null);
		Uri lost_image = Uri.parse(row_value(lost, "img_uri"));
		// The lost photo keeps its image but loses its table row, which the reload must create
		// again.
		cr().delete(Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, "" + lost), null, null);
		TalkingPhoto main = open_main().get();

		shadowOf(main).clickMenuItem(R.id.ReloadDBBtn);
		assertEquals(3, run_service(next_service()).getIntExtra("op", -1));

		assertEquals(0, count(audio_uri, null));
		// Sorted by _id, so the kept row comes first. The re-created row gets a new, higher id
		// under AUTOINCREMENT.
		Cursor rows = cr().query(TalkingPhotoProvider.CONTENT_URI, null, null, null, "_id");
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals(kept, rows.getLong(rows.getColumnIndexOrThrow("_id")));
		rows.moveToNext();
		assertEquals(lost_image.toString(), rows.getString(rows.getColumnIndexOrThrow("img_uri")));
		// The re-created row is expected in the TalkingPhoto folder.
		assertEquals("TalkingPhoto", rows.getString(rows.getColumnIndexOrThrow("folder")));
		rows.close();
		assertEquals(2, gallery(main).getAdapter().getCount());
		// the media scanner is asked with a broadcast that an app may send
		for (Intent sent : shadowOf(app()).getBroadcastIntents())
			assertFalse(Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction()));
	}

	@Test
	public void reload_goes_on_past_a_row_that_it_cannot_drop() throws Exception {
		long first = add_photo();
		long second = add_photo();
		cr().delete(Uri.parse(row_value(first, "img_uri")), null, null);
		cr().delete(Uri.parse(row_value(second, "img_uri")), null, null);
		TalkingPhoto main = open_main().get();
		// FlakyTable is registered only after the main screen opened, so only the reload meets it.
		Robolectric.setupContentProvider(FlakyTable.class, TalkingPhotoProvider.AUTHORITY);

		// the first row fails to drop and stays, the second is dropped
		shadowOf(main).clickMenuItem(R.id.ReloadDBBtn);
		assertEquals(3, run_service(next_service()).getIntExtra("op", -1));
		assertEquals(1, count(TalkingPhotoProvider.CONTENT_URI, null));
		// The row left over is the first one, whose drop failed.
		assertEquals(1, count(TalkingPhotoProvider.CONTENT_URI, "_id=" + first));
	}

	@Test
	public void the_sd_card_gallery_imports_every_image_and_switching_back_shows_the_folder() throws Exception {
		add_photo();
		// a camera picture without thumbnail, and a published image that the app never recorded
		Uri camera_picture = cr().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		write_jpeg(camera_picture);
		MediaStore.Images.Media.insertImage(cr(), android.graphics.Bitmap.createBitmap(8, 8,
				android.graphics.Bitmap.Config.ARGB_8888), null, null);
		TalkingPhoto main = open_main().get();
		Spinner spinner = (Spinner) main.findViewById(R.id.spinner);

		spinner.setSelection(1);
		// Idling the looper lets the spinner's selection listener run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("LOAD_FULL_DB", false));
		// Choosing the second gallery is expected to set LOAD_FULL_DB and start the import
		// service.
		assertEquals(3, run_service(next_service()).getIntExtra("op", -1));

		// The picture without a thumbnail is expected to be gone from the media store after the
		// import.
		assertEquals(0, count(camera_picture, null));
		assertEquals(3, count(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null));
		assertEquals(3, gallery(main).getAdapter().getCount());

		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, gallery(main).getAdapter().getCount());
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Returning to the second gallery starts no new service, so the import ran only once.
		assertNull(next_service());
		assertEquals(3, gallery(main).getAdapter().getCount());
	}

	@Test
	public void the_sd_card_gallery_goes_on_past_what_it_cannot_copy_or_record() throws Exception {
		// a camera picture without thumbnail
		Uri camera_picture = cr().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		write_jpeg(camera_picture);
		TalkingPhoto main = open_main().get();

		// the media store is full: the picture is not copied, and kept
		Robolectric.setupContentProvider(FullStore.class, MediaStore.AUTHORITY);
		((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, run_service(next_service()).getIntExtra("op", -1));
		// With the store full the picture is not copied, and it stays in place.
		assertEquals(1, count(camera_picture, null));

		// with room again the picture is copied; of the two new thumbnails, the first that the
		// table fails to take is skipped, the next is taken
		register_media_store();
		// After the store is restored, a published image added here gives the reload a second new
		// item.
		MediaStore.Images.Media.insertImage(cr(), android.graphics.Bitmap.createBitmap(8, 8,
				android.graphics.Bitmap.Config.ARGB_8888), null, null);
		Robolectric.setupContentProvider(FlakyTable.class, TalkingPhotoProvider.AUTHORITY);
		shadowOf(main).clickMenuItem(R.id.ReloadDBBtn);
		assertEquals(3, run_service(next_service()).getIntExtra("op", -1));
		assertEquals(0, count(camera_picture, null));
		// The newest media row, taken by descending _id.
		Cursor newest = cr().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id DESC");
		newest.moveToFirst();
		// The table is expected to hold a row for the newest image.
		assertEquals(1, count(TalkingPhotoProvider.CONTENT_URI, "imageid=" + newest.getLong(0)));
		newest.close();
		// Only that row is left after the reload.
		assertEquals(1, count(TalkingPhotoProvider.CONTENT_URI, null));
	}

	@Test
	public void marked_images_are_deleted_on_the_second_delete() throws Exception {
		long older = add_photo();
		long newer = add_photo();
		Uri newer_image = Uri.parse(row_value(newer, "img_uri"));
		TalkingPhoto main = open_main().get();
		Menu menu = ReflectionHelpers.getField(main, "OptionMenu");

		// The first Delete enters mark mode, hiding Camera and Reload.
		shadowOf(main).clickMenuItem(R.id.DeleteBtn);
		assertFalse(menu.findItem(R.id.CameraBtn).isVisible());
		assertFalse(menu.findItem(R.id.ReloadDBBtn).isVisible());
		gallery(main).performItemClick(null, 0, 0);
		// Position 0 is the newer photo, and clicking it in mark mode sets its mark in the
		// adapter.
		assertTrue(((ImageAdapter) gallery(main).getAdapter()).getItemDeleteVal(0));
		// The second Delete removes the marked photos and shows the full menu again.
		shadowOf(main).clickMenuItem(R.id.DeleteBtn);

		assertTrue(menu.findItem(R.id.CameraBtn).isVisible());
		assertEquals(0, count(newer_image, null));
		assertEquals(1, count(TalkingPhotoProvider.CONTENT_URI, null));
		assertEquals(1, gallery(main).getAdapter().getCount());
		// Only the older photo remains, and it is shown first.
		assertEquals(older, shown(main).getLong(0));
	}

	@Test
	public void a_clicked_image_opens_in_the_viewer_unless_it_is_gone() throws Exception {
		long id = add_photo();
		TalkingPhoto main = open_main().get();

		gallery(main).performItemClick(null, 0, 0);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageOp.class.getName(), viewer.getComponent().getClassName());
		assertEquals(id, prefs.getLong("CURRENT_IMAGE_SELECTION_ID", -1));
		// Clicking a photo is expected to store its id and image URI in the preferences before the
		// viewer starts.
		assertEquals(row_value(id, "img_uri"), prefs.getString("CHOSEN_IMAGE_URI_STR", null));

		cr().delete(Uri.parse(row_value(id, "img_uri")), null, null);
		gallery(main).performItemClick(null, 0, 0);
		// Once the image is gone, clicking it starts nothing and shows the update notice.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image Database needs to be updated"));
	}

	@Test
	public void the_service_reports_an_unknown_action_and_a_missing_image_uri() throws Exception {
		open_main();
		// The service reads its action from the preferences, so the test sets an action value it
		// expects to be rejected.
		prefs.edit().putInt("CURRENT_ACTION", 99).commit();
		Intent unknown = run_service(new Intent(app(), TalkingPhotoService.class));
		assertEquals(1, unknown.getIntExtra("op", 0));
		assertEquals(-1, unknown.getIntExtra("result", 0));
		assertEquals("current action is null ", ShadowToast.getTextOfLatestToast());

		// Removing NEW_IMAGE_URI leaves the service with no image to work on.
		prefs.edit().putInt("CURRENT_ACTION", 2).remove("NEW_IMAGE_URI").commit();
		Intent no_uri = run_service(new Intent(app(), TalkingPhotoService.class));
		assertEquals(2, no_uri.getIntExtra("op", 0));
		assertEquals(-1, no_uri.getIntExtra("result", 0));
		assertEquals("uri string is null ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void the_service_lets_the_device_sleep_once_it_is_destroyed() throws Exception {
		prefs.edit().putInt("CURRENT_ACTION", 4).commit();
		// Two start commands and then destroy. Afterwards the latest wake lock must no longer be
		// held.
		Robolectric.buildService(TalkingPhotoService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
