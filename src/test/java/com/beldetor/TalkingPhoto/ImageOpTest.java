/*
 * Drives the photo viewer, the voice recorder screen and the delete dialog through Robolectric.
 * Most tests add rows with the TestSupport helpers and click a position in the main screen's
 * gallery. They then build the activity that the click started, click its menu items, and hand
 * each started-for-result answer back with receiveResult. Private state such as the media player,
 * the shown id and the Record3GP object is read by reflection. open_viewer sets main and
 * main_controller, and open_delwin sets delete_request, so answer can run only after open_delwin.
 */
package com.beldetor.TalkingPhoto;

import static com.beldetor.TalkingPhoto.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ImageOpTest {

	/**
	 * The UI_SETTINGS preferences, where the tests look for the keys they expect the app to write,
	 * such as RECHECK_DB and CURRENT_IMAGE_SELECTION_ID.
	 */
	private final SharedPreferences prefs = app().getSharedPreferences("UI_SETTINGS", 0);
	private TalkingPhoto main;
	/**
	 * Null until open_viewer runs. Later steps use it to pause, stop and restart the main screen
	 * around the viewer.
	 */
	private ActivityController<TalkingPhoto> main_controller;

	@Before
	public void setUp() {
		register_media_store();
	}

	/** Opens the main screen and clicks the gallery item at the position: the viewer that starts. */
	private ActivityController<ImageOp> open_viewer(int position) {
		main_controller = open_main();
		main = main_controller.get();
		// Gallery position 0 is the newest photo, as the swipe test shows. Position 1 is the one
		// added before it.
		gallery(main).performItemClick(null, position, 0);
		// Builds the viewer from the exact intent the main screen started, so every extra the
		// click put in reaches it. setup takes the activity through create, start, post-create,
		// resume and visible.
		return Robolectric.buildActivity(ImageOp.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static ShadowMediaPlayer.State player_state(ImageOp viewer) {
		MediaPlayer player = ReflectionHelpers.getField(viewer, "mMediaPlayer");
		// Null when the viewer never made a player, as the silent viewer in the play test shows.
		return player == null ? null : shadowOf(player).getState();
	}

	private static long shown_id(ImageOp viewer) {
		// The field's Long is unboxed to the long this helper returns.
		return ReflectionHelpers.getField(viewer, "current_image_id");
	}

	/**
	 * Sends down, move and up events 20 ms apart at y 300. The move lies halfway between the two x
	 * values, so fling(50, 400) passes x 50, 225 and 400. From 50 to 400 is a left-to-right swipe,
	 * and from 400 to 50 is right-to-left.
	 */
	private static void fling(Activity viewer, float from_x, float to_x) {
		long t = SystemClock.uptimeMillis();
		viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from_x, 300, 0));
		viewer.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from_x + to_x) / 2, 300, 0));
		viewer.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to_x, 300, 0));
	}

	@Test
	public void the_viewer_shows_the_photo_and_plays_its_recording_at_once() throws Exception {
		add_recording(add_photo());
		ImageOp viewer = open_viewer(0).get();

		ImageView image = (ImageView) ((LinearLayout) viewer.findViewById(R.id.Layout)).getChildAt(0);
		assertNotNull(image.getDrawable());
		assertEquals(ShadowMediaPlayer.State.STARTED, player_state(viewer));
		// The latest toast carries a custom view that is an ImageView, not plain text.
		assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
	}

	@Test
	public void a_swipe_skips_dead_rows_and_stops_at_the_ends() throws Exception {
		long oldest = add_photo();
		long dead = add_photo();
		long newest = add_photo();
		// The middle photo's image is removed from the media store while its row in the app's
		// table stays. That leaves a dead row between the other two.
		cr().delete(Uri.parse(row_value(dead, "img_uri")), null, null);
		ActivityController<ImageOp> controller = open_viewer(0);
		ImageOp viewer = controller.get();
		assertEquals(newest, shown_id(viewer));

		// Trace: newest is at the newer end, so a left-to-right swipe leaves it. Right-to-left
		// skips the dead row and reaches oldest. Another right-to-left stays at the older end.
		// Left-to-right skips the dead row again and returns to newest.
		fling(viewer, 50, 400);
		assertEquals(newest, shown_id(viewer));
		fling(viewer, 400, 50);
		assertEquals(oldest, shown_id(viewer));
		fling(viewer, 400, 50);
		assertEquals(oldest, shown_id(viewer));
		fling(viewer, 50, 400);
		assertEquals(newest, shown_id(viewer));

		// leaving the viewer: the main screen asks for a reload
		main_controller.pause().stop();
		// Both screens are stopped first, so the main screen's restart below follows a valid
		// lifecycle.
		controller.pause().stop();
		shadowOf(main).receiveResult(new Intent(main, ImageOp.class), Activity.RESULT_CANCELED, null);
		main_controller.restart().start().resume();
		// After the viewer has met a dead row, the main screen is expected to set RECHECK_DB and
		// show the update notice.
		assertTrue(prefs.getBoolean("RECHECK_DB", false));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image Database needs to be updated"));
	}

	@Test
	public void a_recorded_voice_note_replaces_the_old_one() throws Exception {
		long id = add_photo();
		Uri old_recording = add_recording(id);
		ImageOp viewer = open_viewer(0).get();

		shadowOf(viewer).clickMenuItem(R.id.recording);
		IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
		// Checked through the package manager, so the check holds whether the request names the
		// class or is matched by an intent filter.
		assertEquals(MyAudioRecorder.class.getName(),
				app().getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);
		// The recorder gets a copy, which keeps request.intent unchanged for the receiveResult
		// call that answers it.
		MyAudioRecorder recorder = Robolectric.buildActivity(MyAudioRecorder.class, new Intent(request.intent)).setup().get();
		recorder.findViewById(R.id.recording_btn).performClick();
		Record3GP record = ReflectionHelpers.getField(recorder, "record3GP");
		String path = record.return_generated_file_path();
		// The file lands in the TalkingPhoto folder under external storage and ends in .3gpp.
		assertTrue(path.startsWith(new File(Environment.getExternalStorageDirectory(), "TalkingPhoto").getPath()));
		assertTrue(path.endsWith(".3gpp"));
		MediaRecorder mic = ReflectionHelpers.getField(record, "recorder");
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(mic).getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadowOf(mic).getAudioEncoder());
		assertEquals(path, shadowOf(mic).getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
		// Runs the level display that startRecording posted, once while the recorder is recording.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's recorder writes nothing, so the test creates an empty file at the path
		// before stop is clicked.
		new FileOutputStream(path).close();
		recorder.findViewById(R.id.stop_btn).performClick();
		// stopRecording releases the recorder after stopping it, so the shadow ends in the
		// released state.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());

		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		Uri recorded = shadowOf(recorder).getResultIntent().getData();
		// The result's data is a media store audio row whose _data is the recorded path, marked as
		// AMR audio and not music.
		Cursor audio = cr().query(recorded, null, null, null, null);
		audio.moveToFirst();
		assertEquals(path, audio.getString(audio.getColumnIndexOrThrow("_data")));
		assertEquals("audio/amr", audio.getString(audio.getColumnIndexOrThrow("mime_type")));
		assertEquals(0, audio.getInt(audio.getColumnIndexOrThrow("is_music")));
		audio.close();

		shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
		// Once the viewer takes the result, the old recording is gone and the photo row points to
		// the new one. The new audio row is tagged with a composer value built from its own URI.
		assertEquals(0, count(old_recording, null));
		assertEquals(recorded.toString(), row_value(id, "audio_uri"));
		assertEquals(1, count(recorded, "composer='TalkingPhoto:" + recorded + "'"));
	}

	@Test
	public void pausing_the_recorder_mid_recording_discards_the_file() throws Exception {
		ActivityController<MyAudioRecorder> controller = Robolectric.buildActivity(MyAudioRecorder.class).setup();
		controller.get().findViewById(R.id.recording_btn).performClick();
		Record3GP record = ReflectionHelpers.getField(controller.get(), "record3GP");
		File file = new File(record.return_generated_file_path());
		// Creates the recording file, so that the pause below has a real file to remove.
		new FileOutputStream(file).close();

		controller.pause();
		assertFalse(file.exists());
		// No audio row is left in the media store for the discarded recording.
		assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));

		// back in the recorder: stop waits for a new recording, and record starts one
		controller.resume();
		assertFalse(controller.get().findViewById(R.id.stop_btn).isEnabled());
		controller.get().findViewById(R.id.recording_btn).performClick();
		// Read after the second click, so this is the MediaRecorder that the new startRecording
		// created, not the released one.
		MediaRecorder mic = ReflectionHelpers.getField(record, "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
	}

	@Test
	public void a_recording_that_the_full_media_store_cannot_take_is_not_returned() throws Exception {
		// The media store provider is replaced by FullStore for this test only.
		Robolectric.setupContentProvider(FullStore.class, MediaStore.AUTHORITY);
		MyAudioRecorder recorder = Robolectric.buildActivity(MyAudioRecorder.class).setup().get();
		recorder.findViewById(R.id.recording_btn).performClick();
		// Stopped without a file ever being written. The recorder is expected to cancel and finish
		// instead of returning a result.
		recorder.findViewById(R.id.stop_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
		assertTrue(recorder.isFinishing());
	}

	@Test
	public void play_replays_the_recording_and_plays_nothing_without_one() throws Exception {
		add_photo();
		add_recording(add_photo());
		ActivityController<ImageOp> controller = open_viewer(0);
		ImageOp viewer = controller.get();
		controller.pause();
		// Pausing the viewer is expected to leave its player idle, not released or null.
		assertEquals(ShadowMediaPlayer.State.IDLE, player_state(viewer));
		controller.resume();

		shadowOf(viewer).clickMenuItem(R.id.music);
		assertEquals(ShadowMediaPlayer.State.STARTED, player_state(viewer));

		// A second open_viewer opens a new main screen and overwrites main and main_controller.
		ImageOp silent = open_viewer(1).get();
		shadowOf(silent).clickMenuItem(R.id.music);
		// The photo at position 1 has no recording, so play never creates a player.
		assertNull(player_state(silent));
	}

	@Test
	public void mail_zips_the_photo_with_its_recording_or_attaches_the_photo_alone() throws Exception {
		long without = add_photo();
		long id = add_photo();
		add_recording(id);
		ImageOp viewer = open_viewer(0).get();

		shadowOf(viewer).clickMenuItem(R.id.mail);
		// The started intent is a chooser whose EXTRA_INTENT holds the real send intent.
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File zip = new File(Environment.getExternalStorageDirectory(), "outfile.zip");
		assertEquals(Uri.fromFile(zip), send.getParcelableExtra(Intent.EXTRA_STREAM));
		String image_name = new File(image_path(id)).getName();
		// The recording entry takes the photo's name up to the first dot. Example: photo.jpg gives
		// the entries photo.jpg and photo.3gpp, in that order.
		String base = image_name.substring(0, image_name.indexOf("."));
		List<String> names = new ArrayList<String>();
		ZipFile entries = new ZipFile(zip);
		for (java.util.zip.ZipEntry entry : Collections.list(entries.entries()))
			names.add(entry.getName());
		entries.close();
		assertEquals(List.of(image_name, base + ".3gpp"), names);
		// Android requeries the cursors that a screen manages when it comes back from the mail program
		for (Cursor managed : shadowOf(viewer).getManagedCursors())
			assertFalse(managed.isClosed());

		ImageOp alone = open_viewer(1).get();
		shadowOf(alone).clickMenuItem(R.id.mail);
		Intent photo_only = shadowOf(alone).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", photo_only.getType());
		assertEquals(Uri.parse(row_value(without, "img_uri")), photo_only.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Holds the request that open_delwin saw, so answer can reply to that same request.
	 */
	private Intent delete_request;

	private Delwin open_delwin(ImageOp viewer) {
		shadowOf(viewer).clickMenuItem(R.id.trash);
		delete_request = shadowOf(viewer).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Delwin.class, delete_request).setup().get();
	}

	private void answer(ImageOp viewer, Delwin delwin) {
		// Returns Delwin's result code and intent to the viewer as the answer to delete_request.
		shadowOf(viewer).receiveResult(delete_request, shadowOf(delwin).getResultCode(), shadowOf(delwin).getResultIntent());
	}

	@Test
	public void delete_removes_the_recording_and_the_photo_and_closes_the_viewer() throws Exception {
		long id = add_photo();
		Uri recording = add_recording(id);
		Uri image = Uri.parse(row_value(id, "img_uri"));
		ImageOp viewer = open_viewer(0).get();
		// The main screen is stopped now, so it can be restarted once the viewer's result reaches
		// it.
		main_controller.pause().stop();

		Delwin delwin = open_delwin(viewer);
		// rdb2 followed by OK deletes the photo together with its recording.
		delwin.findViewById(R.id.rdb2).performClick();
		delwin.findViewById(R.id.del_ok).performClick();
		answer(viewer, delwin);

		assertEquals(0, count(recording, null));
		assertEquals(0, count(image, null));
		assertEquals(0, count(TalkingPhotoProvider.CONTENT_URI, null));
		assertTrue(viewer.isFinishing());
		// After deleting the shown photo the viewer is expected to store -1 as the current
		// selection.
		assertEquals(-1, prefs.getLong("CURRENT_IMAGE_SELECTION_ID", 0));
		// back on the main screen the gallery is rebuilt
		shadowOf(main).receiveResult(new Intent(main, ImageOp.class), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		// The restarted main screen is expected to find the table empty and say so.
		main_controller.restart().start().resume();
		assertEquals("Gallery is empty.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void delwin_offers_the_choices_that_the_photo_has() throws Exception {
		long id = add_photo();
		Uri recording = add_recording(id);
		Uri image = Uri.parse(row_value(id, "img_uri"));
		ImageOp viewer = open_viewer(0).get();

		// with a recording: both choices; OK without a choice returns -1 and deletes nothing
		Delwin both = open_delwin(viewer);
		assertEquals(View.VISIBLE, both.findViewById(R.id.rdb1).getVisibility());
		assertNotNull(((ImageView) both.findViewById(R.id.del_audio)).getDrawable());
		both.findViewById(R.id.del_ok).performClick();
		// The default here is 0, so reading -1 proves that Delwin really set the extra.
		assertEquals(-1, shadowOf(both).getResultIntent().getIntExtra("DEL_OPTION", 0));
		answer(viewer, both);
		assertEquals(1, count(recording, null));
		// the first choice deletes the recording alone
		Delwin audio_only = open_delwin(viewer);
		audio_only.findViewById(R.id.rdb1).performClick();
		audio_only.findViewById(R.id.del_ok).performClick();
		answer(viewer, audio_only);
		assertEquals(0, count(recording, null));
		// Deleting only the recording is expected to clear the row's audio_uri and keep the image.
		assertNull(row_value(id, "audio_uri"));
		assertEquals(1, count(image, null));

		// without a recording only the photo is offered, already chosen; Cancel deletes nothing
		Delwin photo = open_delwin(viewer);
		assertEquals(View.GONE, photo.findViewById(R.id.rdb1).getVisibility());
		assertNotNull(((ImageView) photo.findViewById(R.id.del_img)).getDrawable());
		assertTrue(((android.widget.RadioButton) photo.findViewById(R.id.rdb2)).isChecked());
		photo.findViewById(R.id.del_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());
		answer(viewer, photo);
		assertEquals(1, count(image, null));
		Delwin photo_ok = open_delwin(viewer);
		photo_ok.findViewById(R.id.del_ok).performClick();
		// OK with the preselected photo choice returns option 3 without any radio click.
		assertEquals(3, shadowOf(photo_ok).getResultIntent().getIntExtra("DEL_OPTION", 0));
		answer(viewer, photo_ok);
		assertEquals(0, count(image, null));
		// Deleting the photo is expected to close the viewer.
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void a_playing_music_player_is_paused_before_the_viewer_plays() throws Exception {
		add_recording(add_photo());
		// A one-element array lets the anonymous stub change the flag that the test then reads.
		final boolean[] playing = { true };
		// The component under which run_music_player offers the fake playback service.
		ComponentName player = new ComponentName("com.android.music", "com.android.music.MediaPlaybackService");
		run_music_player(player, new com.android.music.IMediaPlaybackService.Stub() {
			public boolean isPlaying() { return playing[0]; }
			public void pause() { playing[0] = false; }
			public void stop() { }
			public String getTrackName() { return "track"; }
			public String getArtistName() { return "artist"; }
		});

		ActivityController<ImageOp> controller = open_viewer(0);
		// Idling delivers the service connection, after which the viewer is expected to call pause
		// on the fake player.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(playing[0]);
		assertEquals(ShadowMediaPlayer.State.STARTED, player_state(controller.get()));
		// Android connects only a bound connection: the viewer stays bound until it pauses
		assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
		controller.pause();
		// Pausing the viewer is expected to unbind it.
		assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
	}

	private static String image_path(long id) {
		// Reads the file path of the photo's media row from its _data column.
		Cursor c = cr().query(Uri.parse(row_value(id, "img_uri")), new String[] { "_data" }, null, null, null);
		c.moveToFirst();
		String path = c.getString(0);
		c.close();
		return path;
	}
}
