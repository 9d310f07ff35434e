package com.beldetor.TalkingPhoto;

import static com.beldetor.TalkingPhoto.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OpenwinTest {

	/**
	 * Robolectric's external storage folder: the tests write zips here, and Openwin is expected to
	 * extract audio here, at the paths that playable builds.
	 */
	private final File storage = Environment.getExternalStorageDirectory();

	/** The mail program's attachments: content://mail.attachments/<file in the cache>, a zip. */
	public static class AttachmentProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "application/zip"; }
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
	}

	/**
	 * Runs before each test, so the "media" and "mail.attachments" authorities resolve before any
	 * activity is built.
	 */
	@Before
	public void setUp() {
		register_media_store();
		Robolectric.setupContentProvider(AttachmentProvider.class, "mail.attachments");
	}

	/**
	 * A decodable 40x30 JPEG at quality 90, unlike the "voice" bytes that zip writes for every
	 * entry not ending in .jpg.
	 */
	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A zip as a mail program saves it: an entry per name, images as JPEG. */
	private static File zip(File file, String... names) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.endsWith(".jpg") ? jpeg() : "voice".getBytes());
			out.closeEntry();
		}
		out.close();
		return file;
	}

	/**
	 * setup() takes the activity through create, start and resume. The controller is returned so
	 * that tests can pause and resume it later.
	 */
	private static ActivityController<Openwin> open(Uri attachment) {
		return Robolectric.buildActivity(Openwin.class, new Intent(Intent.ACTION_VIEW, attachment)).setup();
	}

	private static boolean shows_image(Openwin openwin) {
		return ((ImageView) openwin.findViewById(R.id.image_view)).getDrawable() != null;
	}

	/**
	 * Fills a fresh RoboMenu each call, so the visibility reflects the activity's state at that
	 * moment.
	 */
	private static boolean music_offered(Openwin openwin) {
		RoboMenu menu = new RoboMenu(openwin);
		openwin.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.music).isVisible();
	}

	/**
	 * A null result means Openwin never created a player, which is what a plain image is expected
	 * to give.
	 */
	private static ShadowMediaPlayer.State player_state(Openwin openwin) {
		MediaPlayer player = ReflectionHelpers.getField(openwin, "mMediaPlayer");
		return player == null ? null : shadowOf(player).getState();
	}

	/**
	 * ShadowMediaPlayer plays only data sources that have been given MediaInfo (here 1000 ms long,
	 * with no preparation delay). For example, "IMG_12.3gpp" becomes storage + "/IMG_12.3gpp", the
	 * path Openwin must extract to and play.
	 */
	private String playable(String name) {
		String path = storage + "/" + name;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(1000, 0));
		return path;
	}

	@Test
	public void a_mailed_zip_shows_its_image_and_plays_its_audio() throws Exception {
		// Registered before the activity opens, because playback is checked right after setup.
		String audio = playable("IMG_12.3gpp");
		Uri attachment = Uri.fromFile(zip(new File(storage, "mailatt.zip"), "IMG_12.jpg", "IMG_12.3gpp"));
		// The manifest must route ACTION_VIEW on a file URI ending in .zip to Openwin.
		assertEquals(Openwin.class.getName(), app().getPackageManager()
				.resolveActivity(new Intent(Intent.ACTION_VIEW, attachment), 0).activityInfo.name);
		Openwin openwin = open(attachment).get();

		assertTrue(shows_image(openwin));
		assertTrue(new File(audio).exists());
		assertEquals(ShadowMediaPlayer.State.STARTED, player_state(openwin));
		// The toast shown while playing carries an ImageView as its view rather than only text.
		assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
		assertTrue(music_offered(openwin));
	}

	@Test
	public void a_plain_image_shows_without_audio() throws Exception {
		File image = new File(storage, "photo.jpg");
		FileOutputStream out = new FileOutputStream(image);
		out.write(jpeg());
		out.close();
		Openwin openwin = open(Uri.fromFile(image)).get();

		assertTrue(shows_image(openwin));
		assertNull(player_state(openwin));
		assertFalse(music_offered(openwin));
	}

	@Test
	public void attachment_types_are_told_apart_by_uri_and_name() throws Exception {
		// a content URI: its type decides, a zip or an image
		zip(new File(app().getCacheDir(), "att1"), "a.jpg", "a.amr");
		playable("a.amr");
		// The type comes from AttachmentProvider's getType, not from the name att1, which has no
		// extension.
		assertTrue(shows_image(open(Uri.parse("content://mail.attachments/att1")).get()));
		assertTrue(new File(storage, "a.amr").exists());
		// A media store image URI must show the image without offering music.
		Openwin image = open(Uri.parse(row_value(add_photo(), "img_uri"))).get();
		assertTrue(shows_image(image));
		assertFalse(music_offered(image));

		// a file URI: a zip only under the mail names; other types are refused
		open(Uri.fromFile(zip(new File(storage, "holiday.zip"), "b.jpg", "b.amr")));
		// The expected text has to match the app's toast word for word, including the full file
		// URI.
		assertEquals("Unsupportd mail attachment type:file://" + storage + "/holiday.zip", ShadowToast.getTextOfLatestToast());
		// The refused zip must not have been unpacked.
		assertFalse(new File(storage, "b.amr").exists());
		open(Uri.fromFile(new File(storage, "notes.txt")));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unsupportd mail attachment type:"));

		// inside a zip: an entry that is neither image nor audio, or one that leaves the storage
		open(Uri.fromFile(zip(new File(storage, "outfile.zip"), "readme.txt")));
		assertEquals("Unsupportd mail attachment type:readme.txt", ShadowToast.getTextOfLatestToast());
		open(Uri.fromFile(zip(new File(storage, "outfile.zip"), "../evil.jpg")));
		assertEquals("Unsupportd mail attachment type:../evil.jpg", ShadowToast.getTextOfLatestToast());
		// The entry that climbs a level must not be written into storage's parent.
		assertFalse(new File(storage.getParentFile(), "evil.jpg").exists());
	}

	@Test
	public void save_records_the_photo_with_its_recording_for_the_main_screen() throws Exception {
		playable("IMG_7.3gpp");
		ActivityController<Openwin> controller = open(Uri.fromFile(zip(new File(storage, "outfile.zip"), "IMG_7.jpg", "IMG_7.3gpp")));
		Openwin openwin = controller.get();

		shadowOf(openwin).clickMenuItem(R.id.save);
		// Save starts the service, and run_service runs it and waits for its broadcast; a result
		// of 0 is success.
		assertEquals(0, run_service(next_service()).getIntExtra("result", -1));

		long id = app().getSharedPreferences("UI_SETTINGS", 0).getLong("CURRENT_IMAGE_SELECTION_ID", -1);
		assertEquals("TalkingPhoto", row_value(id, "folder"));
		Uri audio = Uri.parse(row_value(id, "audio_uri"));
		// The audio row must hold the extracted file as _data and "TalkingPhoto:" followed by its
		// own URI as composer.
		assertEquals(1, count(audio, "_data='" + storage + "/IMG_7.3gpp' AND composer='TalkingPhoto:" + audio + "'"));
		assertEquals(1, gallery(open_main().get()).getAdapter().getCount());

		// a zip with a photo alone is saved as a photo
		controller.pause();
		Openwin photo = open(Uri.fromFile(zip(new File(storage, "outfile.zip"), "IMG_8.jpg"))).get();
		shadowOf(photo).clickMenuItem(R.id.save);
		assertEquals(0, run_service(next_service()).getIntExtra("result", -1));
		long photo_id = app().getSharedPreferences("UI_SETTINGS", 0).getLong("CURRENT_IMAGE_SELECTION_ID", -1);
		assertNull(row_value(photo_id, "audio_uri"));
	}

	@Test
	public void replay_plays_the_attachments_audio_again() throws Exception {
		playable("IMG_9.3gpp");
		ActivityController<Openwin> controller = open(Uri.fromFile(zip(new File(storage, "outfile.zip"), "IMG_9.jpg", "IMG_9.3gpp")));
		controller.pause();
		// Pausing leaves the player IDLE, so the music item has to set the source and start again.
		assertEquals(ShadowMediaPlayer.State.IDLE, player_state(controller.get()));
		controller.resume();

		shadowOf(controller.get()).clickMenuItem(R.id.music);
		assertEquals(ShadowMediaPlayer.State.STARTED, player_state(controller.get()));
	}

	@Test
	public void a_playing_htc_music_player_is_paused_before_the_attachment_plays() throws Exception {
		// A one-element array, so that the anonymous binder can change the flag the test reads.
		final boolean[] playing = { true };
		// The service is listed as running and is bound to this binder, so Openwin finds an HTC
		// player that reports it is playing.
		run_music_player(new ComponentName("com.htc.music", "com.htc.music.MediaPlaybackService"),
				new com.htc.music.IMediaPlaybackService.Stub() {
					public boolean isPlaying() { return playing[0]; }
					public void pause() { playing[0] = false; }
					public void stop() { }
					public String getTrackName() { return "track"; }
					public String getArtistName() { return "artist"; }
				});
		playable("IMG_3.3gpp");
		ActivityController<Openwin> controller = open(Uri.fromFile(zip(new File(storage, "outfile.zip"), "IMG_3.jpg", "IMG_3.3gpp")));
		// Idling delivers the service connection, through which Openwin calls pause.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(playing[0]);
		// Android connects only a bound connection: the viewer stays bound until it pauses
		assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
		controller.pause();
		// Pausing the viewer unbinds it.
		assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void a_zip_mailed_by_the_viewer_opens_with_its_image_and_audio() throws Exception {
		long id = add_photo();
		add_recording(id);
		TalkingPhoto main = open_main().get();
		gallery(main).performItemClick(null, 0, 0);
		// The main screen starts ImageOp when a gallery item is clicked, and the mail item starts
		// a chooser whose EXTRA_INTENT is the send intent.
		ImageOp viewer = Robolectric.buildActivity(ImageOp.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.mail);
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Cursor image = cr().query(Uri.parse(row_value(id, "img_uri")), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		image.moveToFirst();
		String name = new File(image.getString(0)).getName();
		image.close();
		// The audio name is the image's base name up to its first dot plus ".3gpp", for example
		// "123.jpg" → "123.3gpp".
		String audio = playable(name.substring(0, name.indexOf(".")) + ".3gpp");

		Openwin openwin = open((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).get();
		assertTrue(shows_image(openwin));
		assertNotNull(ReflectionHelpers.getField(openwin, "bmp"));
		assertEquals(audio, ReflectionHelpers.getField(openwin, "AudioFile"));
		assertEquals(ShadowMediaPlayer.State.STARTED, player_state(openwin));
	}
}
