/*
 * Shows a gallery of photos read from TalkingPhotoProvider and lets the user take a photo, open
 * one in ImageOp, record audio for it, mark images for deletion and email a photo with its
 * recording. Database work runs in TalkingPhotoService: the activity writes the requested
 * operation and gallery choice into the "UI_SETTINGS" shared preferences, starts the service,
 * shows a progress dialog and waits for a TALKINGPHOTO_DBOP broadcast, which TalkingPhotoReceiver
 * hands to handle_msg. The same preferences carry the selected position, provider row id, current
 * action and configuration option across onPause/onResume and between this activity and ImageOp.
 * The receiver is registered in onResume and unregistered in onPause, so service results are
 * handled only while the activity is in the foreground.
 */
package com.beldetor.TalkingPhoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The activity is its own gallery click listener; displayGallery attaches it each time it builds a
 * new adapter.
 */
public class TalkingPhoto extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Keys in the "UI_SETTINGS" preferences; CURRENT_ACTION holds one of the operation codes
	 * below, or -1 when nothing is pending.
	 */
	private static final String CURRENT_ACTION = "CURRENT_ACTION";
	private static final String CURRENT_GALLERY = "CURRENT_GALLERY";

	/**
	 * Operation codes carried in the "op" extra of service broadcasts and stored under
	 * CURRENT_ACTION; handle_msg dispatches on them.
	 */
	private static final int LOAD_EXTERNAL_SDFILES = 1;
	private static final int DBOP_INSERT = 2;
	private static final int DBOP_REQUERY = 3;
	/**
	 * Request codes for startActivityForResult.
	 */
	private static final int CAMERA_ACTIVITY = 0;
	private static final int RECORDING_ACTIVITY = 1;
	/**
	 * IMAGE_OP_WIN and RECORDING_WIN are stored in current_action rather than passed to
	 * startActivityForResult, so their values may equal request codes without conflict.
	 */
	private static final int IMAGE_OP_WIN = 4;
	private static final int CONFIG_WIN = 5;
	private static final int ImageOp_ACTIVITY = 3;
	private static final int RECORDING_WIN = 10;

	private static final int CONFIG_ACTIVITY = 4;

	private static final String NEW_IMAGE_URI = "NEW_IMAGE_URI";
	private static final String CURRENT_IMAGE_SELECTION = "CURRENT_IMAGE_SELECTION";
	private static final String CURRENT_IMAGE_SELECTION_ID = "CURRENT_IMAGE_SELECTION_ID";
	private static final String CURRENT_CONFIGURATION = "CURRENT_CONFIGURATION";
	private static final String RECHECK_DB = "RECHECK_DB";
	private static final String LOAD_FULL_DB = "LOAD_FULL_DB";

	/**
	 * Action of the broadcast that dbop_receiver listens for; onResume builds its IntentFilter
	 * from this string.
	 */
	public static final String TALKINGPHOTO_DBOP = "com.beldetor.talkingphoto.dbop";

	private Gallery mGallery;
	/**
	 * Managed query over provider rows sorted newest first; gallery positions and adapter delete
	 * marks index into this cursor.
	 */
	private Cursor mCursor;
	TalkingPhotoReceiver load_sdfiles_receiver;
	TalkingPhotoReceiver dbop_receiver;
	ImageAdapter m_Adapter;
	private Uri picture_uri;
	private Intent mIntent;
	private int current_position;
	private int current_action;
	/**
	 * 0 means taps open ImageOp, 1 means taps toggle delete marks and the camera and reload menu
	 * items are hidden.
	 */
	private int current_delete_mode = 0;
	/**
	 * 0 restricts the query to the TalkingPhoto folder, 1 shows every provider row; matches the
	 * spinner index.
	 */
	private int current_gallery;
	/**
	 * Values 1 and 2 start a recording after a new photo is inserted; 1 also emails photo and
	 * recording once the recording returns.
	 */
	private int config_option;
	private Spinner spinner;
	private Uri choosen_image_uri;
	private String alertMsg;
	/**
	 * When true, get_current_setting rebuilds the gallery from a fresh query before restoring the
	 * selection.
	 */
	private boolean data_modified;
	/**
	 * Read from RECHECK_DB after ImageOp returns; onResume then warns that the database needs a
	 * reload.
	 */
	private boolean update_db;
	/**
	 * Whether the full SD card load has been requested; persisted as LOAD_FULL_DB so it is
	 * requested once.
	 */
	private boolean access_full_db ;
	private ProgressDialog progressDialog;
	/**
	 * Forces gallery 0 on the first onResume after onCreate, overriding the persisted choice.
	 */
	private boolean from_init ;
  /**
   * Captured in onCreateOptionsMenu; the delete and restore code look up menu items through it.
   */
  private Menu OptionMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Fixed portrait orientation avoids activity restarts that would rerun init_setup.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mGallery = (Gallery) findViewById(R.id.PhotoGallery);

		/* define the gallery selection options */
		String[] selections = new String[] { "Talking Photo Gallery",
				"SD Card Images Gallery" };
		spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, selections);
		adapter.setDropDownViewResource(R.layout.myspinner_dropdown);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Re-querying only when the index differs means the spinner's echo of setSelection
				// in onResume, where current_gallery is already assigned, does not trigger a
				// switch.
				int index = spinner.getSelectedItemPosition();
				if (index != current_gallery) {
					current_gallery = index;
					TalkingPhoto.this.switch_gallery(current_gallery);
				}

				return;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Runs after the gallery and spinner are looked up, because init_setup calls
		// displayGallery, which uses mGallery.
		init_setup();

		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Look up the LinearLayout that holds the ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

	}

	private void restore_settings() {
		MenuItem camera_item;
		MenuItem reload_item;

		// Leaves marking mode and shows the menu items that the Delete handling hid; OptionMenu is
		// non-null here because mode 1 is entered only from the menu.
		if (current_delete_mode == 1) {
			camera_item = OptionMenu.findItem(R.id.CameraBtn);
			camera_item.setVisible(true);

			reload_item = OptionMenu.findItem(R.id.ReloadDBBtn);
			reload_item.setVisible(true);
				current_delete_mode = 0 ;
		}
		
	}

	private void switch_gallery(int gallery) {
		restore_settings();
		// Positions from the previous cursor do not apply to the other gallery's query.
		current_position = -1 ;
		// The first switch records LOAD_FULL_DB, asks the media scanner to rescan and requeries
		// through the service; later switches only rebuild the gallery with the new folder filter.
		if (access_full_db == false) {
			access_full_db = true;
			SharedPreferences uiState = this.getSharedPreferences("UI_SETTINGS",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = uiState.edit();
			editor.putBoolean(LOAD_FULL_DB, true);
			editor.commit();

			// Asking the media scanner to scan external storage makes MediaStore reflect files the
			// service has written.
			this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.parse("file://" + Environment.getExternalStorageDirectory())));

			reload_db();
		} else {
			displayGallery();
		}
	}

	private void handle_msg(Intent i) {
		// Extras: "op" is an operation code, "result" is 0 on success, "msg" is an error text or
		// progress message; missing ints read as -1.
		int op = i.getIntExtra("op", -1);
		int result = i.getIntExtra("result", -1);
		String msg = i.getStringExtra("msg");

		// Every operation except RECORDING_WIN ends the progress dialog; RECORDING_WIN only
		// updates its text and progress value.
		if (op != RECORDING_WIN)
			progressDialog.dismiss();

		if (op == LOAD_EXTERNAL_SDFILES) {
			if (result == 0)
				displayGallery();
			else {
				alertMsg = msg;
				showToast(TalkingPhoto.this, alertMsg);
			}

		} else if (op == DBOP_INSERT) {
			Log.d("xxx", "return from listening for dbop_insert  messages");
			if (result == 0) {
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
						.parse("file://" + Environment.getExternalStorageDirectory())));

				displayGallery();
				Log.d("xxx", "checking config_option=" + config_option
						+ " after displayGallery() inside handle_msg()");
				// The newly inserted photo sorts first because the query orders by date DESC, so
				// position 0 selects it for recording.
				if (config_option == 1 || config_option == 2) {
					current_position = 0;
					recording();
				}

			} else {
				alertMsg = msg;
				showToast(TalkingPhoto.this, msg);
			}

		} else if (op == DBOP_REQUERY) {
			// Setting data_modified makes get_current_setting rebuild the gallery before restoring
			// the saved selection.
			data_modified = true;
			get_current_setting();
			update_db = false;
			data_modified = false;
		} else if (op == RECORDING_WIN) {

			progressDialog.setMessage(msg);
			progressDialog.setProgress(result);
		}

		// Clearing the action stops onPause from dismissing the dialog and onResume from
		// restarting the service for a finished operation.
		if (op != RECORDING_WIN)
			current_action = -1;
	}

	private void init_setup() {

		picture_uri = null;
		update_db = false;
		data_modified = false;
		current_gallery = 0;
		current_position = -1;
		// Default configuration until onResume reads CURRENT_CONFIGURATION; 3 matches neither
		// recording branch.
		config_option = 3;
		access_full_db = false;
		m_Adapter = null ;
		from_init = true ;
		mCursor = null ;

		displayGallery();

		// Created once here and reused for every service operation; cancelling is disabled so the
		// user waits for the broadcast.
		progressDialog = new ProgressDialog(TalkingPhoto.this);
		progressDialog
				.setMessage("Processing images, this may take a while, please wait ..");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Read before the cancel check, so ImageOp can request a recheck even when it returns
		// RESULT_CANCELED.
		if (requestCode == ImageOp_ACTIVITY) {
			update_db = this.getSharedPreferences("UI_SETTINGS",
					MODE_PRIVATE).getBoolean(RECHECK_DB, false);
		}

		if (resultCode == Activity.RESULT_CANCELED)
			return;

		switch (requestCode) {
		case CONFIG_ACTIVITY:

			// A RESULT_OK from the configuration screen is expected to carry data; -1 when the
			// extra is absent.
			config_option = data.getIntExtra("CONFIG_OPTION", -1);
			Log.d("xxx", "config_option set to " + config_option
					+ " at OnActivityResult()");
			break;

		case ImageOp_ACTIVITY:
			update_display_gallery();

			break;
		case RECORDING_ACTIVITY:
			Uri audio_uri = data.getData();
			// The id was stored by call_image_op_win, or by the service for a new photo. It is the
			// provider row _id that update_audio_uripath appends to the content URI.
			long current_image_id = this.getSharedPreferences(
					"UI_SETTINGS", MODE_PRIVATE).getLong(
					CURRENT_IMAGE_SELECTION_ID, -1);
			update_audio_uripath(current_image_id, audio_uri.toString());

			if (config_option == 1) {
				build_email(current_image_id, audio_uri.toString());
			}
			break;
		case CAMERA_ACTIVITY:

			Uri org_imageUri;
			// Prefers the URI the camera returned; otherwise uses the MediaStore row photo_taking
			// created and passed as EXTRA_OUTPUT.
			if (data != null && data.getData() != null) {
				org_imageUri = data.getData();
			} else {
				org_imageUri = picture_uri;
			}
			/* store the newly created image uri */
			SharedPreferences uiState = this.getSharedPreferences("UI_SETTINGS", MODE_PRIVATE);
			SharedPreferences.Editor editor = uiState.edit();
			// Committed before startService so the operation and new image URI are in the
			// preferences when the service is started.
			editor.putInt(CURRENT_ACTION, DBOP_INSERT);
			editor.putString(NEW_IMAGE_URI, org_imageUri.toString());
			editor.commit();

			/* launching the service for file access */
			this.startService(new Intent(this, TalkingPhotoService.class));

			// show the progress message
			progressDialog.setMessage("Updating image db ..");
			progressDialog.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		this.OptionMenu = menu ;
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		MenuItem camera_item;
		MenuItem reload_item;
		
		switch (item.getItemId()) {
		case R.id.CameraBtn:
			photo_taking();
			break;
		// The first press enters marking mode and hides camera and reload; the second deletes the
		// marked images and shows them again.
		case R.id.DeleteBtn:
			delete_images();
			camera_item = OptionMenu.findItem(R.id.CameraBtn);

			if (current_delete_mode == 1) {
				camera_item.setVisible(false);
			} else {
				camera_item.setVisible(true);
			}
			
			reload_item = OptionMenu.findItem(R.id.ReloadDBBtn);

			if (current_delete_mode == 1) {
				reload_item.setVisible(false);
			} else {
				reload_item.setVisible(true);
			}
			break;
		case R.id.ReloadDBBtn:
 			// Rescans external storage first so MediaStore reflects current files before the
 			// service rechecks the database.
 			this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.parse("file://" + Environment.getExternalStorageDirectory())));
			reload_db();
			break;
		default:
			break;
		}

		return true;
	}

	private void reload_db() {
		// Persisting DBOP_REQUERY lets onResume restart the service and reshow the dialog if the
		// activity is paused before the result arrives.
		current_action = DBOP_REQUERY;
		SharedPreferences uiState = this.getSharedPreferences("UI_SETTINGS",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putInt(CURRENT_ACTION, current_action);
		editor.putInt(CURRENT_GALLERY, current_gallery);
		editor.commit();
		this.startService(new Intent(this, TalkingPhotoService.class));

		// show the progress message
		progressDialog
				.setMessage("checking  image db entries , this may take a while ...");
		progressDialog.show();
	}

	private void photo_taking() {

		// Inserting an empty MediaStore row titled "TalkingPhoto image" gives the camera a content
		// URI to write to; picture_uri keeps it as the fallback for onActivityResult.
		mIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, "TalkingPhoto image");
		picture_uri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		mIntent.putExtra(MediaStore.EXTRA_OUTPUT, picture_uri);
		startActivityForResult(mIntent, CAMERA_ACTIVITY);
	}

	private void delete_images() {

		// an empty gallery has no adapter and nothing to mark
		if (m_Adapter == null)
			return;
		// Two-stage toggle: the first call starts marking, the second deletes every marked image
		// and returns to normal mode.
		if (current_delete_mode == 0) {
			current_delete_mode = 1;
			m_Adapter.setDeleteMode(current_delete_mode);
		} else {
			delete_images_from_gallery();
			current_delete_mode = 0;
			m_Adapter.setDeleteMode(current_delete_mode);
		}

	}

	public void onPause() {
		super.onPause();
		Log.d("xxx", "TalkingPhoto onPause() is called .");

		SharedPreferences uiState = this.getSharedPreferences("UI_SETTINGS",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		// Without an adapter there is no selection, so -1 is stored and get_current_setting
		// restores nothing.
		if (mGallery.getAdapter() != null)
			editor.putInt(CURRENT_IMAGE_SELECTION,
					mGallery.getSelectedItemPosition());
		else
			editor.putInt(CURRENT_IMAGE_SELECTION, -1);

		editor.putInt(CURRENT_ACTION, current_action);
		editor.putInt(CURRENT_GALLERY, current_gallery);
		Log.d("xxx", "saving config_option " + config_option
				+ " into CURRENT_CONFIGURATION");
		editor.putInt(CURRENT_CONFIGURATION, config_option);

		// call commit() to save the data
		editor.commit();
		// shut down service
		this.stopService(new Intent(this, TalkingPhotoService.class));
		
		if (dbop_receiver != null){
			this.unregisterReceiver(dbop_receiver);
			
			Log.d("xxx", "unregisterReceiver dbop_reciver at TalkingPhoto onPause() win");
		}

		// A pending operation still has the dialog showing; dismissing it here avoids leaking the
		// window while paused.
		if (current_action != -1)
			progressDialog.dismiss();
	}

	public void onStop() {
		super.onStop();

		Log.d("xxx", "TalkigPhoto onStop() is called ");
	}

	public void onDestroy() {
		super.onDestroy();

		Log.d("xxx", "TalkigPhoto onDestory() is called ");
	}

	protected void onResume() {
		super.onResume();

		Log.d("xxx", "TalkingPhoto  onResume()");

		//set up database broadcast receiver
	
		IntentFilter dfilter = new IntentFilter(TALKINGPHOTO_DBOP);
		dbop_receiver = new TalkingPhotoReceiver();
		this.registerReceiver(dbop_receiver, dfilter);
		Log.d("xxx", "registerReceiver(dbop_reciver) at TalkingPhto onResume()");

		
		SharedPreferences settings = this.getSharedPreferences("UI_SETTINGS",
				MODE_PRIVATE);
		access_full_db = settings.getBoolean(LOAD_FULL_DB,false);
		// A missing value reads as -1 and maps to the folder gallery 0.
		current_gallery = settings.getInt(CURRENT_GALLERY, -1);
		if (current_gallery == -1)
			current_gallery = 0;
		if ( from_init == true ){
			current_gallery = 0; 
			from_init = false;
		}
		// current_gallery is assigned before this call, so the spinner listener sees no change and
		// does not requery.
		spinner.setSelection(current_gallery); 

		config_option = settings.getInt(CURRENT_CONFIGURATION, -1);
		Log.d("xxx", "config_option set to " + config_option
				+ " at onResume()");

		
		current_action = settings.getInt(CURRENT_ACTION, -1);
	
		// While an insert is running the dialog is not reshown and the selection is not restored;
		// handle_msg finishes that work.
		if ( current_action == DBOP_INSERT){
			  // no action while an insert is in progress
		}else if (current_action == IMAGE_OP_WIN) {
			if (update_db) {
				m_Adapter.notifyDataSetChanged();
				String txt = "Image Database needs to be updated , choose reload function from  menu option to reload db.";
				final Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
				toast.show();
				
			}
			get_current_setting();
		
			current_action = -1;
		} else if (current_action == DBOP_REQUERY) {
			// show the progress message
			this.startService(new Intent(this, TalkingPhotoService.class));
			progressDialog.show();
		} else {

			get_current_setting();

		}

		// Read again after the branches so the persisted value is what remains in config_option.
		config_option = settings.getInt(CURRENT_CONFIGURATION, -1);

	}

	private void get_current_setting() {

		SharedPreferences settings = this.getSharedPreferences("UI_SETTINGS",
				MODE_PRIVATE);
		// Rebuilds the gallery only when a requery or ImageOp result marked the data as changed.
		if (data_modified == true) {
			displayGallery();
			data_modified = false;
		}

		current_position = settings.getInt(CURRENT_IMAGE_SELECTION, -1);
		// The saved position is applied only if it fits the current adapter; for example a saved 5
		// with 3 items becomes -1.
		if (current_position > -1 && m_Adapter != null && current_position < m_Adapter.getCount()) 
			mGallery.setSelection(current_position);
		else
			current_position = -1 ;
		
	}

	private void call_image_op_win(int position) {

		SharedPreferences uiState = this.getSharedPreferences("UI_SETTINGS",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		current_position = position;
		editor.putInt(CURRENT_IMAGE_SELECTION, position);
		// Stores the position, the provider row _id, the image URI and the audio URI so ImageOp
		// and the recording result can find this row.
		mCursor.moveToPosition(position);
		long id = mCursor
				.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		editor.putLong(CURRENT_IMAGE_SELECTION_ID, id);

		choosen_image_uri = Uri
				.parse(mCursor.getString(mCursor
						.getColumnIndexOrThrow("img_uri")));

		editor.putString("CHOSEN_IMAGE_URI_STR", choosen_image_uri.toString());
		String audio_path = mCursor
				.getString(mCursor
						.getColumnIndexOrThrow("audio_uri"));
		editor.putString("CHOSEN_AUDIO_STR", audio_path);

		current_action = IMAGE_OP_WIN;
		editor.putInt(CURRENT_ACTION, current_action);
		editor.putInt(CURRENT_GALLERY, current_gallery);

		// Committed before starting ImageOp so that activity sees the new selection.
		editor.commit();

		// A row whose image no longer exists in MediaStore is not opened; the user is told to
		// reload instead.
		if ( check_image_validity(choosen_image_uri) == false ) {
			String txt = "Image Database needs to be updated , choose reload function from  menu option to reload db."; 
			final Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
			toast.show();

		}else{
			Intent intent = new Intent(this, ImageOp.class);
			startActivityForResult(intent, ImageOp_ACTIVITY);
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		/* get selected image id number in the cursor */
		try {
			if (current_delete_mode == 0)
				call_image_op_win(position);
			else {
				// In marking mode a tap flips that position's mark and redraws the item.
				Boolean new_val = !m_Adapter.getItemDeleteVal(position);
				m_Adapter.setItemDeleteVal(position, new_val);
				m_Adapter.notifyDataSetChanged();

			}
		} catch (CursorIndexOutOfBoundsException e) {
			Log.d("xxx", "CursorIndexOutOfBoundsException " + e.getStackTrace());
		}

	}

	private void showToast(Context mContext, String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
	}

	private void displayGallery() {
		Uri uri = TalkingPhotoProvider.CONTENT_URI;
		String[] projection = { "_id",
				"imageid",
				"thumbid",
				"img_uri",
				"thumb_uri",
				"audio_uri",
				"folder",
				"date"

		};

		// only the TalkingPhoto folder unless the full SD card gallery is selected
		String selection = null;
		// Gallery 1 leaves selection null, which returns every provider row.
		if (current_gallery == 0) {
			selection = "folder = 'TalkingPhoto'";
		}

		// Ordering by date DESC puts the newest photo at position 0, which handle_msg relies on
		// after an insert.
		mCursor = TalkingPhoto.this.managedQuery(
				uri, 
				projection, 
				selection, 
				null,
				"date DESC");

		if (mCursor != null && mCursor.getCount() > 0) {
			mGallery.setVisibility(View.VISIBLE);
			mCursor.moveToFirst();
			m_Adapter = new ImageAdapter(mCursor, this);
			mGallery.setAdapter(m_Adapter);
			mGallery.setOnItemClickListener(this);

		} else {
			// When the query is empty the previous adapter stays attached but the gallery is
			// hidden.
			if ( m_Adapter != null){
				Log.d("xxx", "mCursor returns null, but m_Adapter is not null, count=" + m_Adapter.getCount());
				mGallery.setAdapter(m_Adapter);
			}
			mGallery.setVisibility(View.INVISIBLE);
			showToast(TalkingPhoto.this, "Gallery is empty.");
		}

	}

	private void delete_images_from_gallery() {

		Boolean changes = false;
		// Each marked position deletes its MediaStore image and provider row; the gallery is
		// re-queried only if at least one was deleted.
		for (int i = 0; i < mCursor.getCount(); i++) {
			if (m_Adapter.getItemDeleteVal(i) == true) {
				delete_image_and_recording_from_db(i);
				changes = true;

			}
		}

		if (changes == true) {
			this.displayGallery();

		}

	}

	private void delete_image_and_recording_from_db(int position) {

		// Positions the cursor, then deletes the MediaStore image first and the provider row
		// second; each delete method positions the cursor again itself.
		mCursor.moveToPosition(position);
		delete_from_image_db(position);
		delete_from_talking_photo_db(position);

	}

	private void update_display_gallery() {
		SharedPreferences settings = this.getSharedPreferences("UI_SETTINGS",
				MODE_PRIVATE);
		current_position = settings.getInt(CURRENT_IMAGE_SELECTION, -1);
		long c_image_id = settings.getLong(CURRENT_IMAGE_SELECTION_ID,
				-1);

		// Acts only when ImageOp cleared both the saved position and image id; the cursor is
		// requeried and data_modified makes get_current_setting rebuild the gallery.
		if (current_position == -1 && c_image_id == -1) {
			m_Adapter.notifyDataSetChanged();
			mCursor.requery();
			data_modified = true;
		}

	}

	private void delete_from_talking_photo_db(int pos) {
		mCursor.moveToPosition(pos);
		String record_id = mCursor.getString(mCursor
				.getColumnIndexOrThrow("_id"));
		// The provider row is addressed by appending its _id to the content URI.
		Uri uri = Uri
				.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, "" + record_id);

		ContentResolver cr = this.getContentResolver();
		cr.delete(uri, null, null);

	}

	private void delete_from_image_db(int pos) {
		mCursor.moveToPosition(pos);
		int idx = mCursor
				.getColumnIndex("img_uri");
		String image_uri_str = mCursor.getString(idx);
		idx = mCursor
				.getColumnIndex("thumb_uri");
		String thumb_uri_str = mCursor.getString(idx);

		// img_uri is the MediaStore content URI, so deleting it removes the image entry from the
		// media database.
		Uri image_uri = Uri.parse(image_uri_str);

		ContentResolver cr = this.getContentResolver();
		cr.delete(image_uri, null, null);
	}

	
	private boolean check_image_validity(Uri image_uri) {
		// True only when the query returns a cursor with at least one row; a null or empty cursor
		// means the image is gone.
		boolean check = false ;
		ContentResolver cr = this.getContentResolver();
		Cursor query_cursor = cr.query(image_uri, null, null, null, null);
		if ( query_cursor == null){
			check = false ;
		}else{
			if ( query_cursor.getCount() == 0){
				check = false ;
			}else{
				check = true ;
			}
		}
		if ( query_cursor != null)
			query_cursor.close();
		return check; 
	}

	private void recording() {
		// Recording needs a selected image; the result comes back under RECORDING_ACTIVITY.
		if ( current_position == -1 )
			return ;
		current_action = RECORDING_WIN;
		Intent recordIntent = new Intent("android.provider.MediaStore.RECORD_SOUND");
		startActivityForResult(recordIntent, RECORDING_ACTIVITY);
	}

	private void update_audio_uripath(long current_image_id, String uri_path) {
		try {
			ContentResolver cr = this.getContentResolver();
			ContentValues values = new ContentValues();

			// Stores the recording URI on the provider row whose _id is current_image_id.
			Uri sUri = Uri
					.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, ""
							+ current_image_id);
			values.put("audio_uri", uri_path);
			cr.update(sUri, values, "", null);

			// also tag the recorded file with the TalkingPhoto name
			ContentValues update_values = new ContentValues();
			// associated with talkingPhoto
			String associated_image = "TalkingPhoto:" + uri_path;
			update_values.put(MediaStore.Audio.Media.COMPOSER,
					associated_image) ;
			// Marks the recorded audio's MediaStore row with "TalkingPhoto:" plus its own URI in
			// the COMPOSER column; a failure in either update is only logged, and a failure in the
			// first skips the second.
			cr.update(Uri.parse(uri_path),
					update_values, null, null) ;

		} catch (Exception e) {
			Log.d("XXX", "error: " + e.getMessage(), e);
		}

	}

	/* attach picture and recording to an email message */
	private void build_email(long current_image_id, String audio_uri_str) {

		// Runs only with a selected image; after the requery the first row is used, which is the
		// newest image because of the date DESC order.
		if (current_position > -1) {
			mCursor.requery();
			mCursor.moveToFirst();

			choosen_image_uri = Uri.parse(mCursor.getString(mCursor
					.getColumnIndexOrThrow("img_uri")));

			String image_file_path = null;
			String audio_file_path = null;
			String[] proj = { MediaStore.Images.Media.DATA };

			// Resolves the content URI to a file path through the DATA column, needed to read the
			// file into the zip.
			Cursor cursor = getContentResolver().query(choosen_image_uri, proj, // Which
																	// columns
																	// to return
					null, // WHERE clause; which rows to return (all rows)
					null, // WHERE clause selection arguments (none)
					null); // Order-by clause (default order)
			if (cursor != null) {

				cursor.moveToFirst();
				image_file_path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				
				cursor.close();

			}
			

			// With a recording, image and audio are zipped together; without one, only the image
			// URI is attached.
			if (audio_uri_str != null) {
				String[] proj1 = { MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.MIME_TYPE };

				cursor = getContentResolver().query(Uri.parse(audio_uri_str),
						proj1, 
						null,
						null,
						null);
				cursor.moveToFirst();
				audio_file_path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				cursor.close();


				String[] filenames = new String[2];
				filenames[0] =  image_file_path;
				filenames[1] = audio_file_path;
				// Create a buffer for reading the files
				byte[] buf = new byte[1024];

				try {
					// Create the ZIP file
					String image_name = null ;
					// A single fixed archive path on external storage is overwritten on each send.
					File outFilename = new File(Environment.getExternalStorageDirectory() + "/outfile.zip");
					ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

					// Compress the files
					for (int i = 0; i < filenames.length; i++) {
						FileInputStream in = new FileInputStream(filenames[i]);

						// the audio entry is named after the image file
						String filename ;
						// Entry names follow the image: for "/sdcard/DCIM/IMG_1.jpg" and
						// "/sdcard/rec/voice.3gpp" the entries are "IMG_1.jpg" and "IMG_1.3gpp";
						// image_name ends at the first dot, so "a.b.jpg" gives "a".
						String fname  = filenames[i].substring(filenames[i].lastIndexOf("/")+1);
						if ( i == 0){
							filename = fname;
							 image_name = filename.substring(0, filename.indexOf("."));
						}else {
							String file_extension = fname.substring(fname.lastIndexOf(".")+1) ;
							filename  = image_name + "."+ file_extension ;
						}
						
						// Add ZIP entry to output stream.
						ZipEntry entry = new ZipEntry(filename) ;
						entry.setMethod(ZipEntry.DEFLATED);
						
						out.putNextEntry(entry);
						// Transfer bytes from the file to the ZIP file
						
						
						int len;
						// Copies the file in 1024-byte chunks until read reports end of stream.
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}

						// Complete the entry
						out.closeEntry();
						in.close();

					}
					out.close();


				}catch (IOException e) {
					e.printStackTrace();
					showToast(TalkingPhoto.this, "failed to zip the image and recording");
					return;
				}

			}
			// set email intent
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "sender@mail.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Your talking picture application");
			emailIntent
					.putExtra(android.content.Intent.EXTRA_TEXT,
							"The attachement is the image file and recorded audio file for the picture");

			if (audio_uri_str != null) {
				// send image and audio zipped together as the talking photo
				emailIntent
						.putExtra(android.content.Intent.EXTRA_TEXT,
								"The attachement is the image file and recorded audio file for the picture");
				emailIntent.setType("*/*");
				emailIntent
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				emailIntent
						.putExtra (
								Intent.EXTRA_STREAM,
								Uri.parse("file://" + 
										Environment.getExternalStorageDirectory() + "/outfile.zip"));

			} else {
				emailIntent
						.putExtra(android.content.Intent.EXTRA_TEXT,
								"The attachement is the image file  for the picture");
				emailIntent.putExtra(Intent.EXTRA_STREAM, choosen_image_uri);
				emailIntent.setType("image/*");

			}
			// A chooser lets the user pick which app sends the message.
			startActivity(Intent
					.createChooser(emailIntent, "Send mail..."));

		}
	}

	// BroadcastReceiver for database operation messages
	public class TalkingPhotoReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts to a receiver registered with registerReceiver arrive on the main thread, so
		 * handle_msg can update the dialog and gallery directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			handle_msg(intent);

		}
	}

}
