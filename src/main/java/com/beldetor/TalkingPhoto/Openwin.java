/*
 * Opens an image or a zip attachment that arrives as the launching intent's data URI and shows the
 * image. For a zip, it also plays the bundled audio. onCreate sorts the URI into file_type 0
 * (zip), 1 (single image) or 2 (unsupported), extracts zip entries to external storage, then calls
 * playback_files to decode a downsampled bitmap and start the audio. Saving inserts the bitmap
 * into MediaStore, records the action in the UI_SETTINGS preferences and starts
 * TalkingPhotoService. Result broadcasts are received only between onResume and onPause, and
 * handle_msg then links the extracted audio to the image record. Before local playback, any
 * running music playback service is bound so its connection can pause that player.
 */
package com.beldetor.TalkingPhoto;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.music.IMediaPlaybackService;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Openwin extends Activity {

    /**
     * Decoded image shown in mImage and passed to MediaStore by save_to_db; it is recycled in
     * onDestroy.
     */
    private Bitmap bmp;
    private MediaPlayer mMediaPlayer;
    private ImageView mImage, icon;
    private Button cancel_btn, ok_btn;
    /**
     * Paths under external storage of the last image and audio entries extracted from a zip, set
     * only when file_type is 0. AudioFile stays null when the zip holds no audio entry, which
     * handle_msg checks.
     */
    private String ImageFile, AudioFile;
    /**
     * Written as CURRENT_ACTION before the service starts, and matched against the "op" extra of
     * result broadcasts.
     */
    private static final int DBOP_INSERT = 2;
    private static final String CURRENT_ACTION = "CURRENT_ACTION";
    /**
     * Read here as a long with a default of -1 when no image selection has been stored.
     */
    private static final String CURRENT_IMAGE_SELECTION_ID = "CURRENT_IMAGE_SELECTION_ID";
    private static final String NEW_IMAGE_URI = "NEW_IMAGE_URI";
    /**
     * Set in onResume and nulled after each unregister, so later null checks skip a second
     * unregisterReceiver call.
     */
    TalkingPhotoReceiver dbop_receiver;
    private ProgressDialog progressDialog;
    private Uri returned_uri;

    /**
     * 0 zip with image and audio, 1 single image, 2 unsupported; this value drives playback, menu
     * visibility and the audio link after saving.
     */
    private int file_type;

    /**
     * Registered without a handler, so onReceive runs on the main thread and can touch the
     * progress dialog directly.
     */
    public class TalkingPhotoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handle_msg(intent);
        }
    }

    /**
     * 1 when the com.htc.music service was found, otherwise 2; it chooses which connection class
     * is bound.
     */
    public int media_playback_type;
    /**
     * The current binding to another player's service; it is unbound before a rebind and in
     * onPause.
     */
    ServiceConnection media_playback_conn;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.openwin);

        // Screen metrics cap the image at the screen width and at the screen height minus 80
        // pixels.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        mImage = (ImageView) findViewById(R.id.image_view);
        mImage.setAdjustViewBounds(true);
        mImage.setMaxHeight(dm.heightPixels-80);
        mImage.setMaxWidth(dm.widthPixels);
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        icon = new ImageView(this);
        icon.setImageResource(R.drawable.music_note);

        Intent intent = getIntent();
        returned_uri = intent.getData();

        ContentResolver cr = getContentResolver();
        String filetype;
        String filetype_ext;
        String invalid_type = null;

        // Content URIs are classified by the MIME type that the ContentResolver reports, for
        // example "application/zip" gives 0 and "image/png" gives 1.
        if (null!=returned_uri && returned_uri.getScheme().contains("content")) {
            // get filetype for returned uri
            filetype = cr.getType(returned_uri);
            if (null != filetype) {
                filetype_ext = filetype.toLowerCase();
                if (filetype_ext.contains("zip")) {
                    file_type = 0;
                } else if (filetype_ext.contains("jpeg") || filetype_ext.contains("png") || filetype_ext.contains("gif") || filetype_ext.contains("bmp")) {
                    file_type = 1;
                } else if (filetype_ext.contains("mailatt") && filetype_ext.contains(".bin")) {
                    file_type = 1;
                } else {
                    file_type = 2;
                    invalid_type = filetype;
                }
            } else {
                file_type = 2;
                invalid_type = "unable to determine attachment filetype";
            }
        } else if (null!=returned_uri && returned_uri.toString().contains("file:")) {
            filetype = returned_uri.toString();
            filetype_ext = filetype.toLowerCase();
            if (filetype_ext.contains(".zip")) {
                if (filetype_ext.contains("outfile") || filetype_ext.contains("mailatt")) {
                    file_type = 0;
                } else {
                    file_type = 2;
                    invalid_type = filetype;
                }
            } else if (filetype_ext.contains(".jpeg") || filetype_ext.contains(".jpg") || filetype_ext.contains(".gif") || filetype_ext.contains(".bmp") || filetype_ext.contains(".png") ) {
                file_type = 1;
            } else if (filetype_ext.contains("mailatt") && filetype_ext.contains(".bin")) {
                file_type = 1;
            } else {
                file_type = 2;
                invalid_type = filetype;
            }
        } else {
            file_type = 2;
            if (null == returned_uri) invalid_type = "returned uri is null";
            else invalid_type = returned_uri.getScheme();
        }

        try {
            if (0 == file_type) {
                ZipEntry entry;
                String filename;

                // Each entry is written to external storage under its own entry name. If a zip
                // holds two images, the later one overwrites ImageFile, so the last entry of each
                // kind wins.
                ZipInputStream in = new ZipInputStream(cr.openInputStream(returned_uri));
                while ((entry = in.getNextEntry()) != null) {
                    filename = entry.getName();
                    File outFilename;
                    filetype_ext = filename.toLowerCase();
                    if (filetype_ext.contains(".jpg") || filetype_ext.contains(".png") || filetype_ext.contains(".gif") || filetype_ext.contains(".bmp")) {
                        ImageFile = Environment.getExternalStorageDirectory() + "/" + filename;
                        outFilename = new File(ImageFile);
                    } else if (filetype_ext.contains("amr") || filetype_ext.contains("3gpp") || filetype_ext.contains("mp3")) {
                        AudioFile = Environment.getExternalStorageDirectory() + "/" + filename;
                        outFilename = new File(AudioFile);
                    } else {
                        file_type = 2;
                        invalid_type = filename;
                        break;
                    }

                    // Rejects entries whose names resolve outside the storage directory, such as
                    // "../x.jpg", and marks the attachment unsupported.
                    if (!is_inside_dir(Environment.getExternalStorageDirectory(), outFilename)) {
                        file_type = 2;
                        invalid_type = filename;
                        break;
                    }

                    OutputStream out = new FileOutputStream(outFilename);
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns only the bytes of the current entry and ends at that entry's
                    // end, so this loop copies one entry per outer pass.
                    while ((len = in.read(buf)) > 0)
                        out.write(buf, 0, len);
                    out.close();
                }
                in.close();
            }
            // 0 : zip with image and audio, playback
            // 1 : image, playback
            // 2 : unable to playback
            if (2 == file_type) {
                Toast toast = Toast.makeText(this, "Unsupportd mail attachment type:" + invalid_type, Toast.LENGTH_LONG);
                toast.show();
            } else {
                playback_files();
            }
        } catch (Exception e) {
            // Failures while extracting or playing are logged and shown in a toast.
            Log.d("XXX", "error: " + e.getMessage(), e);
            Toast.makeText(this, "Unable to open mail attachment:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. Adding the
     * separator keeps a sibling from matching: base "/mnt/sdcard" becomes "/mnt/sdcard/", so
     * "/mnt/sdcard/a.jpg" passes and "/mnt/sdcardX/a.jpg" fails.
     */
    private static boolean is_inside_dir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;
        return path.startsWith(base);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the save service and drops the receiver, so the result of a
        // save begun before pausing is not handled.
        stopService(new Intent(this, TalkingPhotoService.class));

        //unregister dbop_reciever
        if (dbop_receiver != null) {
            Log.d("xxx", "unregister dbop_reciver at onPause() OpenWin");
            unregisterReceiver(dbop_receiver);
            dbop_receiver = null;
        }

        // reset keeps the player object for reuse on return, and only onDestroy releases it.
        if (mMediaPlayer != null)
            mMediaPlayer.reset();

        if (null != media_playback_conn) {
            unbindService(media_playback_conn);
            media_playback_conn = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("xxx", "OpenWin onStop() called");
        // onPause nulls the field, so this runs only if the receiver is somehow still set.
        if (dbop_receiver != null) {
            Log.d("xxx", "inside onStop() at OpenWin , dbop_reciver is not null, unregister it again");
            unregisterReceiver(dbop_receiver);
            dbop_receiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //register receiver
        IntentFilter dfilter = new IntentFilter("com.beldetor.talkingphoto.dbop");
        dbop_receiver = new TalkingPhotoReceiver();
        this.registerReceiver(dbop_receiver, dfilter);
        if (dbop_receiver != null)
            Log.d("xxx", "register dbop_reciever ok  at onResume() in OpenWin()");
        else
            Log.d("xxx", "register dbop_reciever failed at onResume() in OpenWin");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.openwin, menu);

        //hide music item if playing image has no audio file associated with it.
        MenuItem playback_item = menu.findItem(R.id.music);
        // The replay item is shown only for a zip, the one case where AudioFile can have been
        // extracted.
        if (file_type > 0)
            playback_item.setVisible(false);
        else
            playback_item.setVisible(true);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.music:
                // Replays AudioFile from the start, because playback_recorded_audio resets the
                // player first.
                playback_recorded_audio();
                // The toast carries only the music-note view as a visual cue that audio is
                // playing.
                Toast toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
                toast.setView(icon);
                toast.show();
                break;
            case R.id.save:
                save_to_db();
                break;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("xxx", "OpenWin onDestroy() called");
        if (bmp != null)
            bmp.recycle();
        if (mMediaPlayer != null)
            mMediaPlayer.release();
    }

    private void handle_msg(Intent intent) {
        // Missing extras default to -1, which dismisses the dialog and matches neither branch.
        int op = intent.getIntExtra("op",-1);
        int result = intent.getIntExtra("result",-1);
        String msg = intent.getStringExtra("msg");

        // op 10 carries a progress message, everything else ends the operation
        if (op!=10)
            progressDialog.dismiss();

        // A result of 0 means the insert succeeded. Only then is a media rescan requested and, for
        // a zip that holds one, the audio linked to the image.
        if (op==DBOP_INSERT) {
            Log.d("xxx","return from listening for dbop_insert  messages");
            if (result == 0) {
                // Asks the media scanner to rescan the whole external storage directory after a
                // successful insert.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));

                // The audio link needs a zip with an audio entry; a single image saves without
                // audio.
                if (0 == file_type && AudioFile != null) {
                    save_audio_file_into_db();
                }
            }
        } else if (op==10) {
            // Op 10 updates the dialog text and bar with the service's message and progress value.
            progressDialog.setMessage(msg);
            progressDialog.setProgress(result);
        }
    }

    private void save_to_db() {

        String image_file_uri_str;

        // insertImage returns the new image's URI as a string, or null, and that value is stored
        // as NEW_IMAGE_URI.
        image_file_uri_str = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, null, null);
        SharedPreferences settings = getSharedPreferences("UI_SETTINGS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(CURRENT_ACTION, DBOP_INSERT);
        editor.putString(NEW_IMAGE_URI, image_file_uri_str);
        // commit writes synchronously, so both keys are stored before startService runs.
        editor.commit();

        startService(new Intent(Openwin.this, TalkingPhotoService.class));

        progressDialog.setMessage("Updating image db ..");
        // The dialog cannot be cancelled; handle_msg dismisses it on any op other than 10.
        progressDialog.show();
    }

    private void save_audio_file_into_db() {
        File file = new File(AudioFile);
        // DATE_ADDED is in seconds, so 5000 ms becomes 5.
        long current = System.currentTimeMillis();
        ContentValues cv = new ContentValues(3);
        cv.put(MediaStore.MediaColumns.TITLE, "audio" + file.getName());
        cv.put(MediaStore.MediaColumns.DATE_ADDED, (int) (current / 1000));
        // The MIME type is fixed at audio/3gpp whatever the extracted file's extension is.
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/3gpp");
        cv.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

        ContentResolver audio_resolver = getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri audio_uri = audio_resolver.insert(base, cv);
        if (null != audio_uri) {
            //update the current image record with the associated audio uri
            SharedPreferences settings = getSharedPreferences("UI_SETTINGS", 0);
            // Without a stored selection the id is -1, which gives a provider URI ending in "/-1".
            long current_image_id = settings.getLong(CURRENT_IMAGE_SELECTION_ID, -1);
            ContentValues values = new ContentValues();
            Uri sUri = Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, "" + current_image_id);
            values.put("audio_uri", audio_uri.toString());
            // Writes the new audio URI into the image row of TalkingPhotoProvider, addressed by
            // id.
            audio_resolver.update(sUri, values, "", null);

            //tag the audio record's MediaStore.Audio.AudioColumns.COMPOSER field as a TalkingPhoto audio
            ContentValues update_values = new ContentValues();
            // Tags the audio row's composer with "TalkingPhoto:" followed by that row's own URI.
            String associated_image = "TalkingPhoto:" + audio_uri.toString();
            update_values.put(MediaStore.Audio.AudioColumns.COMPOSER, associated_image);
            int ret = audio_resolver.update(audio_uri, update_values, null, null);
            Log.d("xxx", "update MediaStore.Audio.AudioColumns.COMPOSER field returns" + ret);
        }
    }

    private void playback_files() {
        // Play back original image
        if (2 != file_type) {
            try {
                BitmapFactory.Options opt;
                long filesize;
                // Larger files are downsampled: over 102400 bytes gives inSampleSize 2, and over
                // 1000000 gives 4. A 500000-byte file therefore decodes at half width and half
                // height, and RGB_565 uses 2 bytes per pixel.
                if (0 == file_type) {
                    File image_file = new File(ImageFile);
                    filesize = image_file.length();
                    opt = new BitmapFactory.Options();
                    if (filesize > 102400L) {
                        if (filesize > 1000000L) {
                            opt.inSampleSize = 4;
                        } else {
                            opt.inSampleSize = 2;
                        }
                    }
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeFile(ImageFile, opt);
                } else if (1 == file_type) {
                    ContentResolver cr = getContentResolver();
                    InputStream is = cr.openInputStream(returned_uri);
                    // The size comes from a separate file descriptor because the input stream
                    // gives no length; the stream itself is left for decoding.
                    ParcelFileDescriptor fd = cr.openFileDescriptor(returned_uri, "r");
                    filesize = fd.getStatSize();
                    fd.close();
                    opt = new BitmapFactory.Options();
                    if (filesize > 102400L) {
                        if (filesize > 1000000L) {
                            opt.inSampleSize = 4;
                        } else {
                            opt.inSampleSize = 2;
                        }
                    }
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeStream(is, null, opt);
                    is.close();
                }

                mImage.setImageBitmap(bmp);

                // The extracted image is deleted once decoded, while the audio file stays for
                // replay and for saving.
                if (0 == file_type) {
                    File image_file = new File(ImageFile);
                    image_file.delete();
                }
            } catch (Exception e) {
                Log.d("XXX", "error: " + e.getMessage(), e);
            }

            mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // A banner view is added to OpenLayout each time this method runs.
            AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            LinearLayout layout = (LinearLayout)findViewById(R.id.OpenLayout);
            layout.addView(adView);
            adView.loadAd(new AdRequest());

            // A zip starts its audio at once, with the same cue as the menu item.
            if (0 == file_type) {
                playback_recorded_audio();
                Toast toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
                toast.setView(icon);
                toast.show();
            }
        }
    }

    private void playback_recorded_audio() {
        // Pauses any other player first; the returned value is ignored.
        check_no_other_audio_activities();
        // The player is created once and reused, and reset clears the previous source so the same
        // file can be prepared again.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }

        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(AudioFile);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.d("XXX", "playback recorded error: " + e.getMessage(), e);
        }
    }

    /**
     * Scans up to 50 running services and binds to the first one whose class name contains
     * MediaPlaybackService, choosing the package by its name. The method always returns true.
     */
    private boolean check_no_other_audio_activities() {

        boolean ret = true;

        //check if other music player is operating
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // get the info about the currently running services
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(50);

        for (int i = 0; i < rs.size(); i++) {
            ActivityManager.RunningServiceInfo rsi = rs.get(i);
            Log.i("Service", "Process " + rsi.process + " with component " +
                    rsi.service.getClassName());

            String serviceClassName = rsi.service.getClassName();
            if (!serviceClassName.contains("MediaPlaybackService")) {
                continue;
            }
            Intent intent = new Intent();
            if (serviceClassName.contains("com.android.music")) {
                intent.setClassName("com.android.music",
                        "com.android.music.MediaPlaybackService");
                // Stock com.android.music player, type 2.
                media_playback_type = 2;
            } else if (serviceClassName.contains("com.htc.music")) {
                intent.setClassName("com.htc.music",
                        "com.htc.music.MediaPlaybackService");
                // com.htc.music player, type 1, which needs its own AIDL interface.
                media_playback_type = 1;

            } else {
                intent.setClassName("com.android.music",
                        "com.android.music.MediaPlaybackService");
                media_playback_type = 2;
            }

            // a replay binds anew, so the connection of the last play is let go first
            if (media_playback_conn != null)
                unbindService(media_playback_conn);
            // 1 : HTC music player, 2 : Android music player
            if (media_playback_type == 1) {
                media_playback_conn = new TMediaPlayerServiceConnection();
            } else {
                media_playback_conn = new GMediaPlayerServiceConnection();
            }
            // With flags 0, bindService attaches only to a service that is already running and
            // never creates one. It stays bound until onPause, so that the connection is made and
            // pauses the player.
            bindService(intent, media_playback_conn, 0);
            break;
        }
        return ret;
    }


    /**
     * Bound to com.android.music; on connect it logs the track and pauses the player if it is
     * playing. Remote errors are rethrown as RuntimeException. stop_music relies on mService,
     * which is set only after onServiceConnected.
     */
    private class GMediaPlayerServiceConnection implements ServiceConnection {
        public IMediaPlaybackService mService;
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            Log.i("GMediaPlayerServiceConnection", "Connected! Name: " + name.getClassName());

            mService = IMediaPlaybackService.Stub.asInterface(boundService);
            try {
                Log.i("Android  MediaPlayerServiceConnection", "Playing track: " + mService.getTrackName());
                Log.i("Android  MediaPlayerServiceConnection", "By artist: " + mService.getArtistName());
                boolean is_playing = mService.isPlaying();
                if (is_playing) {
                    Log.i("GMediaPlayerServiceConnection", "Music player is playing.");
                    mService.pause();
                } else {
                    Log.i("MediaPlayerServiceConnection", "Music player is not playing.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.i("MediaPlayerServiceConnection", "Disconnected!");
        }

        public void stop_music() {
            try {
                mService.stop();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same pause-on-connect steps through the com.htc.music interface. Its mService is also null
     * until the connection completes.
     */
    private class TMediaPlayerServiceConnection implements ServiceConnection {

        public com.htc.music.IMediaPlaybackService mService;

        public void onServiceConnected(ComponentName name, IBinder boundService) {
            Log.i("MediaPlayerServiceConnection", "Connected! Name: " + name.getClassName());

            mService = com.htc.music.IMediaPlaybackService.Stub.asInterface(boundService);
            try {
                Log.i("HTC MediaPlayerServiceConnection", "Playing track: " + mService.getTrackName());
                Log.i("HTC MediaPlayerServiceConnection", "By artist: " + mService.getArtistName());
                boolean is_playing = mService.isPlaying();
                if (is_playing) {
                    Log.i("TMediaPlayerServiceConnection", "Music player is playing.");
                    mService.pause();
                } else {
                    Log.i("TMediaPlayerServiceConnection", "Music player is not playing.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.i("MediaPlayerServiceConnection", "Disconnected!");
        }

        public void stop_music() {
            try {
                mService.stop();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }
}
