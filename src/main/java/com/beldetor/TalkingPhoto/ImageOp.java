/*
 * Shows one photo from the app's content provider, lets the user swipe between its records, and
 * plays, re-records, mails or deletes the recording attached to it. Each onResume either keeps the
 * in-memory selection or reloads it (position, row id, image URI, audio URI, gallery filter) from
 * the UI_SETTINGS preferences, checks that the image URI still resolves, and draws it or finishes
 * through return_result. Flings pass through MyGestureDetector into show_next_image and
 * show_previous_image, which query the provider lazily with get_db_records and step the shared
 * mCursor. Menu actions record the sub-window they open in current_action, and onPause saves it
 * with the selection so the next onResume knows whether to reload.
 */
package com.beldetor.TalkingPhoto;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Activity locked to portrait in onCreate; it builds its image view in code and sends touches the
 * children do not consume to a gesture detector.
 */
public class ImageOp extends Activity {

	
	
	/* zip file 
	 * packaging audio and image files -> Rename content filenames as image 
	 * (image.jpg, image.amr)*/
	
	

	   Cursor mCursor;
	    Context m_context;
	    /**
	     * A null value means the record has no recording, and playback, zipping and the delete
	     * dialog option all branch on that.
	     */
	    private String audiouri_path;			//string version of selected audio uri for passing intent
	    private Uri recorded_uri;
		private Uri choosen_image_uri;
	    /**
	     * The _id of the provider row being shown, with -1 for no selection; the provider URIs for
	     * update and delete are built by appending it to CONTENT_URI.
	     */
	    private long current_image_id;
	    /**
	     * Indexes mCursor's rows in date-descending order, with -1 for nothing shown; show_image,
	     * playback and mail do nothing useful while it is -1.
	     */
	    private int current_position;					//current selected image position in the array
	    /**
	     * Holds IMAGE_OP_WIN while this screen is in front, or RECORDING_WIN, MAIL_WIN or DEL_WIN
	     * while a sub-activity is open; onResume treats any value other than IMAGE_OP_WIN as a
	     * return from a sub-window and keeps its fields.
	     */
	    private int current_action;
	    /**
	     * Gallery filter loaded from preferences: 0 limits the provider query to rows whose folder
	     * is 'TalkingPhoto', and any other value, including the -1 default, returns all rows.
	     */
	    private int current_gallery;
	    /**
	     * Set when a sub-activity or the mail chooser opens; show_image consumes it once so the
	     * recording is not replayed on the return.
	     */
	    private boolean returned_from_subwin;			//indicator for returning from window 
	    private LinearLayout topLayout;
		/**
		 * Last decoded bitmap; it is recycled before a swipe decodes the next one, and again in
		 * onDestroy.
		 */
		private Bitmap bmp;
		private ImageView mImage;
		private ImageView icon;
		private ProgressDialog progressDialog;		//animated progress bar
		/**
		 * Set when a swipe skips a row whose image URI no longer resolves; onPause and
		 * return_result save it under RECHECK_DB.
		 */
		private boolean update_db;
		private MediaPlayer mMediaPlayer;			//media player to play recorded audio
		
		/**
		 * check_no_other_audio_activities sets it from the running service's package name, and the
		 * value decides which ServiceConnection class binds.
		 */
		public  int media_playback_type;  //1 -T for T series 2 for G series
		// media player service connection
	    ServiceConnection media_playback_conn;

	    /**
	     * Fed by the activity's onTouchEvent; its MyGestureDetector turns horizontal flings into
	     * image changes.
	     */
	    private GestureDetector gestureDetector;
	    View.OnTouchListener gestureListener;
		
	    // constant  values for intents/requests/...
		public static final String TALKINGPHOTO_DBOP = "com.beldetor.talkingphoto.dbop";
		/**
		 * Request codes passed to startActivityForResult and matched in onActivityResult.
		 */
		private static final int RECORDING_ACTIVITY = 1;
		private static final int DEL_ACTIVITY = 2;
		private static final int DBOP_REQUERY = 3;
		/**
		 * IMAGE_OP_WIN and the _WIN values below are states for current_action and the
		 * CURRENT_ACTION preference, not request codes.
		 */
		private static final int IMAGE_OP_WIN = 4;
		private static final int MAIL_WIN = 11;
		private static final int RECORDING_WIN = 10;
		private static final int DEL_WIN = 12;
		/**
		 * RECHECK_DB and the CURRENT_ names below are keys in UI_SETTINGS; this class only reads
		 * CURRENT_GALLERY and writes the others in onPause and return_result.
		 */
		private static final String RECHECK_DB="RECHECK_DB";

	    private static final String CURRENT_IMAGE_SELECTION_ID = "CURRENT_IMAGE_SELECTION_ID";

		private static final String CURRENT_ACTION = "CURRENT_ACTION";
		private static final String  CURRENT_IMAGE_SELECTION    = "CURRENT_IMAGE_SELECTION";
	    private static final String  CURRENT_GALLERY    = "CURRENT_GALLERY";
		
	    /**
	     * Fling limits in pixels and pixels per second. A fling counts only if the vertical drift
	     * stays at or below 250, the horizontal travel exceeds 120 and the horizontal speed
	     * exceeds 200. For example, 130 px to the left at 300 px/s with 40 px of drift shows the
	     * next image.
	     */
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		
	    private static final String TAG = "TalkingPhoto";
	
		  @Override
		  public void onCreate(Bundle savedInstanceState) {
		      super.onCreate(savedInstanceState);
		      setContentView(R.layout.imageop);
		      
		      // Starts as IMAGE_OP_WIN, so the first onResume reloads the selection from
		      // preferences.
		      current_action = IMAGE_OP_WIN;
		      m_context = getApplicationContext();
		      
		      // Default playback type until check_no_other_audio_activities finds a running
		      // player.
		      media_playback_type = 1;
		      mMediaPlayer = null;
		      update_db = false;
		      returned_from_subwin = false;
		      
		      bmp = null;
		      
		      topLayout = (LinearLayout)findViewById(R.id.Layout);
		      // Screen size caps the image view at its height minus 10 px and its full width, and
		      // setAdjustViewBounds scales a large bitmap down to fit inside those limits.
		      DisplayMetrics dm = new DisplayMetrics();
		      getWindowManager().getDefaultDisplay().getMetrics(dm);
		      
		      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		      
		      mImage = new  ImageView(this);
		      mImage.setAdjustViewBounds(true);
		      mImage.setMaxHeight(dm.heightPixels-10);
		      mImage.setMaxWidth(dm.widthPixels);
		      
		      mImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		      mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    	  	
		      // Note image that playback_recording shows as the custom view of a Toast.
		      icon = new  ImageView(this);		      
		      icon.setImageResource(R.drawable.music_note);
		    
		      progressDialog=new ProgressDialog(this);
		      progressDialog.setMessage("Processing images, please wait ..");

		      // Both start null: get_db_records fills mCursor lazily, and media_playback_conn is
		      // set only when a playback service is found.
		      media_playback_conn = null;
		      mCursor = null;

		
		      gestureDetector = new GestureDetector(new MyGestureDetector());
			  gestureListener = new View.OnTouchListener() {
			        public boolean onTouch(View v, MotionEvent event) {
			            return gestureDetector.onTouchEvent(event);
			        }
			    };


		  }
		  /**
		   * Passes touches that no child view consumes to the gesture detector, so a fling
		   * anywhere on the screen changes the image.
		   */
		  @Override
			public boolean onTouchEvent(MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			 }

		  
		  /**
		   * Queries the provider only while mCursor is null (onResume clears it), newest first,
		   * and leaves the cursor on the row for current_image_id with current_position set to
		   * that row's index. For example, ids 9, 7, 4 in date order with current_image_id 7 leave
		   * the cursor on row 1 and current_position at 1. If the id is not in the result, the
		   * selection is reset to -1 and the activity finishes through return_result.
		   */
		  private void get_db_records() {
			  
			  
		      
		      if(mCursor == null)
		      {
			      Uri uri =  TalkingPhotoProvider.CONTENT_URI ;
			      String selection = null;
			      // A current_gallery of 0 restricts rows to the app's own folder; any other value
			      // leaves selection null, so all rows are returned.
			      if(current_gallery==0)
			    	  selection = "folder='TalkingPhoto'";
			      // managedQuery ties the cursor to the activity lifecycle, so this code does not
			      // close it.
			      mCursor = managedQuery(
			    		  uri,
					            null,                       // Return all columns.
					            selection,         			// where clause
					            null,                       // No where clause, therefore no where column values.
					            "date DESC"                 // Newest first.
					        );
			      
			      
			      // A null or empty result leaves current_position unchanged and only writes a log
			      // line.
			      if(mCursor != null && mCursor.getCount() > 0)
			      {
			    	  
				      mCursor.moveToFirst();
				      int i;
				      // Linear search that advances the cursor one row per miss, so on a hit the
				      // cursor already sits on the matching row for the swipe methods to step
				      // from.
				      for( i=0; i < mCursor.getCount(); i++)
				      {
				    	  long image_id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				    	  if( image_id == current_image_id)
				    	  {
				    		  //found it!
				    		  current_position = i;
				    		  break;
				    	  }
				    	  else
				    	  {
				    		  mCursor.moveToNext();
				    	  }
				    	  
				      }
				      // The loop ran off the end without a break, so the stored id is no longer in
				      // the provider.
				      if(i == mCursor.getCount())
				      {
				    	  current_position = -1;				//reset to -1 for error recue
						  current_image_id = -1;
						  return_result();
				      }
			      }
			      else
			      {
			    	  Log.d("xxx", "mCursor() qurey failed ,did not return any record");
			      }
		      }
			  
		  }
		  
		  
		  /**
		   * Returns false when the resolver gives no cursor or an empty one for the URI, and true
		   * otherwise, closing the cursor first. It serves both as the check before an image is
		   * shown and as the test swipes use to skip rows whose image is gone.
		   */
		  private boolean check_image_validity(Uri image_uri) {
			  boolean check = true;
			  ContentResolver cr = getContentResolver();
			   
			  Cursor query_cursor = cr.query(image_uri, null, null, null, null);  
			  if (query_cursor == null || query_cursor.getCount() == 0) {    
				  //some thing is wrong  
				  check = false; 
			  }
			  if (query_cursor != null) {
				  query_cursor.close();
			  }
			  return check;
		  }
		  
		  /**
		   * Walks toward lower positions, which hold newer rows because the cursor is sorted date
		   * DESC, until it finds a row whose image URI resolves, and sets update_db for each row
		   * it skips. For example, from position 3 with row 2's image gone it lands on position 1.
		   * If it passes below 0, the activity finishes through return_result.
		   */
		  private void show_previous_image() {
			  
			  get_db_records();
		      // Already on the first row: the swipe is ignored and any playback keeps going.
		      if(current_position == 0)
		    	  return;
		     
		      // turn off the music
		      if(audiouri_path!= null && mMediaPlayer != null) {
					try {
			      		mMediaPlayer.stop();
					}catch(Exception e2) {
						Log.d("XXX", "mMediaPlayer error: " + e2.getMessage(), e2);
					}
				
		      }
		      
			  boolean done = false;
			  while(!done) {
				  current_position--;
			      if(current_position >= 0) {
			      

			    	  // Moves in step with current_position, so the row under the cursor matches
			    	  // the index.
			    	  mCursor.moveToPrevious();
			    	  current_image_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
			    	  choosen_image_uri = Uri.parse(mCursor.getString(mCursor.getColumnIndexOrThrow("img_uri")));
			    
			    	  if(!check_image_validity(choosen_image_uri)) {		//check if the URI is valid, if not, drop it 
			    		  update_db = true;
			    	  } else {
			    		  done  = true;
			    	  }
			      } else {
			    	  break;
			      }
			  }
			  
			  // Takes the found row's audio URI before show_image, which may start playing it; the
			  // old bitmap is recycled because show_image decodes a new one.
			  if(done == true) {
			      audiouri_path = mCursor.getString(mCursor.getColumnIndexOrThrow("audio_uri"));
			      if(bmp!= null)
			    	  bmp.recycle();
			      show_image();  
			     
			  } else {
				 // No valid image remained in that direction, so the screen closes with no
				 // selection.
				 current_position = -1;	//reset to -1 for error recue
				 current_image_id = -1;
			     current_action = IMAGE_OP_WIN;
				 return_result();
			  }		    		  
		  }
		  
		  /**
		   * Mirror of show_previous_image toward higher positions, which hold older rows. It
		   * ignores the swipe on the last row and finishes the activity if every remaining row's
		   * image is gone.
		   */
		  private void show_next_image() {
			  get_db_records();
		      
		      if(current_position == mCursor.getCount()-1)
		    	  return;
		     
		      // turn off the music
		      if(audiouri_path!= null && mMediaPlayer != null) {
					try {
			      		mMediaPlayer.stop();
					}catch(Exception e3) {
						Log.d("XXX", "mMediaPlayer error: " + e3.getMessage(), e3);
					}
				
		      }
		      
			  boolean done  = false;
			  while(!done) {
				  current_position++;
			      if(current_position < mCursor.getCount()) {
			    	  mCursor.moveToNext();
			    	  current_image_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
			    	  choosen_image_uri =  Uri.parse(mCursor.getString(mCursor.getColumnIndexOrThrow("img_uri")));
			    
			    	  if(!check_image_validity(choosen_image_uri)) {		//check if the URI is valid, if not, set recheck to true 
			    		  update_db = true;
			    	  } else {
			        	  done = true;
			    	  }
			      } else {
			    	  break;
			      }
			  } 
			  if(done == true) {
			    audiouri_path = mCursor.getString(mCursor.getColumnIndexOrThrow("audio_uri"));
			    if(bmp!= null)
			    	bmp.recycle();
			    show_image();  
			     
			  } else {
				 current_position = -1;	//reset to -1 for error recue
				 current_image_id = -1;
			     current_action = IMAGE_OP_WIN;
				 return_result();
			  }		    		  
		  }	  
		  
		  
		  /**
		   * Saves the whole selection and current_action to UI_SETTINGS so onResume can restore
		   * them, then releases audio: it resets this screen's player, unbinds the playback
		   * connection made in onResume and stops TalkingPhotoService.
		   */
		  @Override
		  public void onPause() {
		      super.onPause();
		      SharedPreferences settings = getSharedPreferences("UI_SETTINGS", 0);
		      SharedPreferences.Editor editor = settings.edit();

		      
		      editor.putInt(CURRENT_IMAGE_SELECTION, current_position);				//current image selection  image idx
		      editor.putLong(CURRENT_IMAGE_SELECTION_ID, current_image_id);				
		      // A null URI is stored as null, so the later getString returns its null default.
		      editor.putString("CHOSEN_IMAGE_URI_STR", choosen_image_uri != null ? choosen_image_uri.toString() : null);
		      editor.putString("CHOSEN_AUDIO_STR", audiouri_path);
		      
		      editor.putInt(CURRENT_ACTION, current_action);
		      editor.putBoolean(RECHECK_DB, update_db);
		      editor.commit();
		      
		      // reset rather than release keeps the MediaPlayer object for playback_recorded_audio
		      // to reuse; onDestroy releases it.
		      if(mMediaPlayer != null) {
		    	  mMediaPlayer.reset();
		      }
			  // Unbinding here pairs with the bind made on each onResume, so connections do not
			  // pile up across resumes.
			  if(media_playback_conn != null) {
	 		      unbindService(media_playback_conn);	
	 		      media_playback_conn = null;
			     }
		      stopService(new	Intent(this,TalkingPhotoService.class));	
		  }
		  
		  public void onConfigurationChanged(Configuration newConfig) {
		      super.onConfigurationChanged(newConfig);
		      switch (newConfig.orientation)
		      {
		      case Configuration.ORIENTATION_LANDSCAPE:
					break;
		      case Configuration.ORIENTATION_PORTRAIT:
					break;
		      default:
		      }
		    }
		
		  @Override
		  public void onStop() {
		      super.onStop();
		      
		  }
		
		  /**
		   * Frees the last bitmap and the player, which onPause only reset.
		   */
		  @Override
		  public void onDestroy() {
		      super.onDestroy();
		      if(bmp!= null)
		    	bmp.recycle();
		      if(mMediaPlayer != null)
		    	mMediaPlayer.release();
		  }
	  
		  
		  @Override
		   public void onRestart() {
		    super.onRestart();
		    
		   }
		  
		  /**
		   * Clears the saved selection to -1 and the action to IMAGE_OP_WIN, keeps update_db, then
		   * finishes with RESULT_OK and an empty intent. Every path that leaves no image to show
		   * ends here, including deleting the image.
		   */
		  private void return_result() {
			  
			  SharedPreferences settings = getSharedPreferences("UI_SETTINGS", 0);
		      SharedPreferences.Editor editor = settings.edit();
		      
		      
		      editor.putInt(CURRENT_IMAGE_SELECTION, -1);				//current image selection  image idx
		      editor.putLong(CURRENT_IMAGE_SELECTION_ID, -1);				
		    
		      
		      editor.putInt(CURRENT_ACTION, IMAGE_OP_WIN);
		      editor.putBoolean(RECHECK_DB, update_db);
		      editor.commit();
		      
		      Intent outData = new Intent();
			  setResult(RESULT_OK, outData);
			  finish();
			  
		  }
		  
		  /**
		   * Drops the cursor so the next swipe queries again, and binds to any running music
		   * player so that player gets paused. It then keeps or reloads the selection, and shows
		   * the image or finishes if the image URI no longer resolves.
		   */
		  @Override
		   protected void onResume() {
		    super.onResume(); 
		    mCursor = null;  //force query again
		    check_no_other_audio_activities();
		   
		    // A value other than IMAGE_OP_WIN means this instance only went behind a sub-activity,
		    // so its fields are current and preferences are not read again; the action is reset
		    // for the next pause.
		    if(current_action != IMAGE_OP_WIN){
		    	current_action = IMAGE_OP_WIN;
		    } else {
			    get_current_settings();
		    }
		    if(check_image_validity(choosen_image_uri) == true) {
		    	show_image();
		    } else {
		    	return_result();
		    }
	    
	   }
		  
		  @Override
		  public boolean onCreateOptionsMenu(Menu menu) {
		      MenuInflater inflater = getMenuInflater();
		      inflater.inflate(R.menu.imageop, menu);
		      return true;
		  }
  
		  /* Handles item selections */
		    @Override
		    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		        // Each item maps to one private action, and every branch returns true, so unknown
		        // ids are also reported as handled.
		        switch (item.getItemId()) {
		        case R.id.music:
		        	playback_recording();
		            break;
		        case R.id.mail:
		        	build_email();
		            break;
		        case R.id.recording:
		        	recording();
		            break;
		        case R.id.trash:
		        	delete_op();
		            break;
		        default:
		        }

		        return true;
		    }
		    
		    /**
		     * Plays the attached recording and shows the note icon as a toast; it does nothing
		     * when no image is selected or the record has no audio.
		     */
		    private void playback_recording() {
		    	if(current_position > -1  && audiouri_path != null) {
		    			 playback_recorded_audio(getApplicationContext());
		    			
		    			// The Toast is built with null text and then given the icon view, so only
		    			// the image appears.
		    			Toast toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
					     toast.setView(icon);
					     toast.show();	

		    	}
		    }
		    
		    /**
		     * Resolves the image's file path from MediaStore's DATA column. With a recording, it
		     * also resolves the audio path and writes both files into outfile.zip at the external
		     * storage root, naming the audio entry after the image, so IMG_0001.jpg and x.amr
		     * become IMG_0001.jpg and IMG_0001.amr. It then opens a chooser for ACTION_SEND with
		     * the zip attached, or with only the image URI when there is no recording.
		     */
		    private void build_email() {
		    	  if(current_position > -1) {
		    		  String image_file_path = null;
		    		  String[] proj = { MediaStore.Images.Media.DATA };
		    	      Cursor cursor = getContentResolver().query(choosen_image_uri, proj, null, null, null);
		    	      if(cursor != null) {
		    	    	  cursor.moveToFirst();
		    	    	  image_file_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		    	      	  cursor.close();
		    	      }
		    	      
		    	      if(audiouri_path != null) {
		    	    	  String audio_file_path = null;
		    	    	  String[] audio_proj = { MediaStore.Audio.Media.DATA , MediaStore.Audio.Media.MIME_TYPE };
			    	      cursor = getContentResolver().query(Uri.parse(audiouri_path), audio_proj, null, null, null);
			    	      cursor.moveToFirst();
			    	      audio_file_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			    	      cursor.close();
			    	      String[] filenames = new String[2];
			    	      
			    	      filenames[0] = image_file_path;
			    	      filenames[1] = audio_file_path;
			    	      
			    	      // A 1 KB copy buffer reused for both zip entries.
			    	      byte[] buf = new byte[1024];
			    	      
			    	      try {
		    	    		  String image_name = null;
			    	    	  // The file name is fixed, so each mail overwrites the previous zip.
			    	    	  File outFilename = new File(Environment.getExternalStorageDirectory() + "/outfile.zip");
				    	      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
				    	      for (int i=0; i<filenames.length; i++) {
				    	          FileInputStream in = new FileInputStream(filenames[i]);
				    	          String fname = filenames[i].substring(filenames[i].lastIndexOf("/")+1);
				    	          String filename;
				    	          if(i==0) {
				    	        	filename = fname;
				    	        	// Base name up to the first dot of the image's file name,
				    	        	// reused by the audio entry.
				    	        	image_name = filename.substring(0, filename.indexOf("."));
				    	          } else {
				    	        	  // audio entry takes the image name with its own extension
				    	        	  String file_extension = fname.substring(fname.lastIndexOf(".")+1);
				    	        	  filename = image_name + "." + file_extension;
				    	          }
				    	          ZipEntry entry = new ZipEntry(filename);
				    	          entry.setMethod(ZipEntry.DEFLATED);
				    	      
				    	          out.putNextEntry(entry);	
				    	          int len;
				    	          // read returns -1 at end of file, which ends the copy loop.
				    	          while ((len = in.read(buf)) > 0) {
				    	              out.write(buf, 0, len);
				    	          }
				    	          out.closeEntry();
				    	          in.close();
				    	      } //end of for loop
				    	       out.close();
			    	      } catch (IOException e) {
			    	    	  // On any I/O error the user gets a toast, no mail is sent and
			    	    	  // current_action is left unchanged.
			    	    	  e.printStackTrace();
			    	    	  showToast(this, "failed to zip the image and recording");
			    	    	  return;
			    	      }  
			    	      
			    	      
		    	      }
		    	      
		    	      // Marks the mail window so the following onResume keeps the in-memory state
		    	      // instead of reloading it.
		    	      current_action = MAIL_WIN;					//set next selection
		    	      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);                 
		    	      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { " " });
		    	      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Your talking picture application");
		    	      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "The attachement is the image file and recorded audio file for the picture");
		    	                   
		    	      if(audiouri_path != null) {
		    	    	  emailIntent.putExtra(Intent.EXTRA_TEXT, "The attachement is the image file and recorded audio file for the picture");
		    	    	  emailIntent.setType("*/*");   
		    			  emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   
		    	    	  emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse( "file://" + Environment.getExternalStorageDirectory() + "/outfile.zip"));
		    	      } else {
		    			  emailIntent.putExtra(Intent.EXTRA_TEXT, "The attachement is the image file  for the picture");
		    			  emailIntent.putExtra(Intent.EXTRA_STREAM, choosen_image_uri);
		    	    	  emailIntent.setType("image/*"); 
		    	      }       
		    	      
		    		  // The chooser is not started for a result, so the flag is set here to keep
		    		  // show_image from replaying the audio when this screen resumes.
		    		  returned_from_subwin = true;
		    	      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		    	  }
		    }
		    
		    /**
		     * Stops playback, then starts the system sound recorder for a result, and
		     * onActivityResult puts the new recording in place. Nothing is started when no image
		     * is selected.
		     */
		    private void recording() {
		    	/* kill playing first */
			      if(audiouri_path != null && mMediaPlayer != null) {
			      		mMediaPlayer.stop();
			      }
		    	if(current_position != -1) {
		    	  
		    	  current_action = RECORDING_WIN;
		          // Action string of MediaStore's record-sound intent, which whatever recorder app
		          // is installed receives.
		          Intent recordIntent = new Intent("android.provider.MediaStore.RECORD_SOUND");
		          startActivityForResult(recordIntent, RECORDING_ACTIVITY);
		      
		    	}
		      
		    }
		    
		    /**
		     * Stores DELETE_UI_OPTION (1 when the record has a recording, 2 when it has only an
		     * image), then opens Delwin for a result; onActivityResult handles the DEL_OPTION in
		     * the reply.
		     */
		    private void delete_op() {
		       if(choosen_image_uri != null) {
		    	   current_action = DEL_WIN;
		    	   Intent i = new Intent(this,Delwin.class);
		    	   SharedPreferences settings = getSharedPreferences("UI_SETTINGS", 0);
				  SharedPreferences.Editor editor = settings.edit();
				  int option;
				  if(audiouri_path != null) {
				  	option = 1;		
				  } else {
					option = 2;
			 	  }
				  editor.putInt("DELETE_UI_OPTION", option); 
				  editor.commit();
				  startActivityForResult(i,DEL_ACTIVITY);
		    		 
		       }
		    }


		/**
		 * Runs before onResume on the return. A cancelled result resets current_action, which
		 * makes the following onResume reload the selection from preferences. RECORDING_ACTIVITY
		 * deletes the old audio, stores the new URI on the provider row and in the audio's
		 * composer tag, and keeps it in audiouri_path. DEL_ACTIVITY maps DEL_OPTION 1, 2 and 3 to
		 * deleting both files, the audio only or the image only; other values do nothing.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			Log.i(TAG, "Result code = " + resultCode);
			returned_from_subwin = true; //indicator to prevent music play
			
			if(resultCode == RESULT_CANCELED) {
				current_action = IMAGE_OP_WIN;		//going back to previous state immediately 
			} else {
				switch (requestCode) {
					case RECORDING_ACTIVITY:
						recorded_uri = intent.getData();
						//delete old one if there is a previous one
						if(audiouri_path != null) {
							ContentResolver cr = getContentResolver();
							cr.delete(Uri.parse(audiouri_path), null, null);
						}
						update_audio_uripath(recorded_uri.toString());
						audiouri_path = recorded_uri.toString();
						
						break;
					case DEL_ACTIVITY:
					    int del_option = intent.getIntExtra("DEL_OPTION", -1);
					    Log.d("xxx", "delete optoin returns" + del_option);
						// The audio is deleted first because deleting the image ends with
						// return_result and finish.
						if(del_option == 1) {
							// delete audio and image
							delete_selected_audio_file();
							delete_selected_image_file();
							
						} else if(del_option == 2) {
							// delete audio only
							delete_selected_audio_file();
						} else if(del_option == 3) {
							// delete image only
							delete_selected_image_file();
						}
					break;
					default:
						break;
			
				}
			}
		}
		
	    private void showToast(Context mContext,String text){
	    	int duration = Toast.LENGTH_LONG; 
	    	Toast.makeText(mContext, text, duration).show();
	    }
	    
	    /**
	     * Writes the recording URI into the audio_uri column of the provider row for
	     * current_image_id, then tags the audio's MediaStore row by setting COMPOSER to
	     * 'TalkingPhoto:' followed by the same URI. Any exception from either step is logged and
	     * swallowed, so callers carry on.
	     */
	    private void update_audio_uripath(String uri_path) {
	    	try {
	    	  ContentResolver cr = getContentResolver();
	          ContentValues values = new ContentValues();	
	          
	          // The row URI is CONTENT_URI with the id appended as a path segment; for example, id
	          // 15 gives CONTENT_URI/15.
	          Uri sUri = Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, "" + current_image_id);
	          
	          values.put("audio_uri", uri_path);
	          
	          cr.update(sUri, values, "", null);
	          
	          ContentValues update_values = new ContentValues();	
	          String associated_image = "TalkingPhoto:" + uri_path;
	          update_values.put(MediaStore.Audio.Media.COMPOSER, associated_image);
	          cr.update(Uri.parse(uri_path), update_values, null, null);
	        
	    	} catch (Exception e) {
	        	Log.d("XXX", "error: " + e.getMessage(), e);	
	        }
	    }
	    
	    /**
	     * Clears the audio reference, deletes the audio from the media store, then writes a null
	     * audio_uri to the row directly. audiouri_path must still hold the old URI when the delete
	     * runs, which is why it is nulled only afterwards.
	     */
	    private void delete_selected_audio_file() {
	    	String null_str = null;
	    	//clear the audio reference of this photo
	    	update_audio_uripath(null_str);
	    		
	    	// delete the audio from the media store
	    	ContentResolver cr = getContentResolver();
	    	cr.delete(Uri.parse(audiouri_path), null, null);
	    	audiouri_path = null;
	    	//clear the audio column of this photo
			Uri talking_photo_uri = Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, ""+ current_image_id);
			ContentValues values = new ContentValues();
			values.put("audio_uri", null_str);
	    	cr.update(talking_photo_uri, values, "", null);
			
	    }
	    
	    /**
	     * Deletes the image from the media store and then the provider row, clears the selection
	     * and finishes, so no further show or swipe follows a deletion; the delete counts are only
	     * logged.
	     */
	    private void delete_selected_image_file() {
			/* delete selected image from the media store */
			int ret = getContentResolver().delete(choosen_image_uri, null, null);  
			Log.d("xxx", "delete choosen_image Uri=" + choosen_image_uri.toString() + " returs" + ret);
			//delete db entry

			
			Uri talking_photo_uri = Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, ""+ current_image_id);
			
			ret = getContentResolver().delete(talking_photo_uri, null, null); 
			Log.d("xxx", "delete choosen_image Uri=" + talking_photo_uri.toString() + " returs" + ret);
			choosen_image_uri = null;
			current_position = -1;	//reset to -1 for error recue
			current_image_id = -1;
			return_result();
	    }
	    
	    /**
	     * Looks through up to 50 running services for a MediaPlaybackService and binds to it. The
	     * connection classes pause playback on connect; onPause unbinds. Flag 0 means binding never
	     * starts the service, so only a player that is already running is reached. Always returns
	     * true.
	     */
	    private  boolean check_no_other_audio_activities() {
	   	    ActivityManager mActivityManager;
	   	    mActivityManager =(ActivityManager) this
	   	                .getSystemService(Context.ACTIVITY_SERVICE);

	   	    List<ActivityManager.RunningServiceInfo> rs = mActivityManager.getRunningServices(50);
	   	  
	   	    for (int i=0;i<rs.size();i++) {   
		   	    ActivityManager.RunningServiceInfo rsi = rs.get(i);   		
	   		    Log.i("Service", "Process "+rsi.process + " with component "+rsi.service.getClassName());

	   		    String str = rsi.service.getClassName();
	   		    if (str.contains( "MediaPlaybackService"))  {  

	   	 	 		Intent intent = new Intent();
	   	 	 		
	   		   		// The service's package name picks both the component to bind and
	   		   		// media_playback_type, which in turn picks the connection class with the
	   		   		// matching interface.
	   		   		if(str.contains("com.android.music")) {
	   	 	  	 		intent.setClassName("com.android.music", "com.android.music.MediaPlaybackService");
	   	 	   			media_playback_type = 2;
	   		   		} else if(str.contains("com.htc.music")) {
	   		   			intent.setClassName("com.htc.music", "com.htc.music.MediaPlaybackService");
	   		   			media_playback_type = 1;
	   		   		} else {
	   		   			//default behavior  use gmediaplayer
	   		   			intent.setClassName("com.android.music", "com.android.music.MediaPlaybackService");
	   		   			media_playback_type = 2;
	   		   		}
	   		   		
	   	  	 		
	   		   		if(media_playback_type == 1) {
	   		   			media_playback_conn = new TMediaPlayerServiceConnection();
	   		   		} else {
	   		   			media_playback_conn = new GMediaPlayerServiceConnection();
	   		   		}

		   	  	 	// bound until onPause, so that the connection is made and pauses the player
		   	  	 	bindService(intent, media_playback_conn, 0);	
		  	     	// Only the first matching service is bound.
		  	     	break;
	   		    }    
	   	    }
	   	 return true;
	    }
	
		
	    /**
	     * Reloads the selection that onPause saved; missing integer keys default to -1, which
	     * show_image treats as no selection.
	     */
	    private void get_current_settings() {
	      SharedPreferences settings = getSharedPreferences("UI_SETTINGS", 0);
	      current_position = settings.getInt(CURRENT_IMAGE_SELECTION, -1);	
	      current_image_id = settings.getLong(CURRENT_IMAGE_SELECTION_ID, -1);	
	      choosen_image_uri = Uri.parse(settings.getString("CHOSEN_IMAGE_URI_STR", null));
	      audiouri_path = settings.getString("CHOSEN_AUDIO_STR", null)	;
	      current_gallery = settings.getInt(CURRENT_GALLERY, -1);
	    }
	    
	    /**
	     * Decodes choosen_image_uri into bmp at reduced size and shows it in mImage, then plays
	     * the recording unless the screen has just returned from a sub-window. Without a valid
	     * position and id, it finishes through return_result.
	     */
	    private void show_image() {
		    if(current_position > -1 && current_image_id > - 1) {
			
			      ContentResolver cr = getContentResolver();
			      try {
					      InputStream is = cr.openInputStream(choosen_image_uri);
					      ParcelFileDescriptor fd = cr.openFileDescriptor(choosen_image_uri, "r");
		
					      // The file size picks the decode sample size: over 1,000,000 bytes
					      // decodes at a quarter of the width and height, over 102,400 bytes at
					      // half, and anything smaller at full size. For example, a 600,000-byte
					      // JPEG gets inSampleSize 2 and a 2 MB one gets 4.
					      long size = fd.getStatSize();
					      fd.close();
					      
					      BitmapFactory.Options opt = new BitmapFactory.Options();
					      // downsample larger files
					      if(size > 100*1024) {
							      if(size > 1000000)
							      	opt.inSampleSize = 4;
							      else 
							    	opt.inSampleSize = 2;
					      }
					      
					      //force 16 bit
				    	  opt.inPreferredConfig = Bitmap.Config.RGB_565;
				    	  // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha
				    	  // channel.
				    	  bmp = BitmapFactory.decodeStream(is, null, opt);
				    	  is.close();

			    		  // mImage is removed from topLayout before each show and added back after
			    		  // it, because addView throws on a view that still has a parent.
			    		  if(mImage != null) {  
			    			  topLayout.removeView(mImage);
			    		  }
				    	  mImage.setImageBitmap(bmp);
			      } catch (Exception e) {
			    	  Log.d("XXX", "error: " + e.getMessage(), e);
			    	  // On a decode error the view is also removed, so the addView below does not
			    	  // throw.
			    	  topLayout.removeView(mImage);
			      }
	
			      mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);	
				   topLayout.addView(mImage);
	
				   // The flag is consumed once: the first show after a sub-window skips autoplay
				   // and clears it, and later swipes play again.
				   if(audiouri_path != null) {
					   	if(returned_from_subwin == false) {
					   		playback_recording();
					   	} else {
					   		returned_from_subwin = false;
					   	}
				   }
	
			  
		    } else {
		    	 current_position = -1;	//reset to -1 for error recue
				 current_image_id = -1;
			     current_action = IMAGE_OP_WIN;
		    	 return_result();
		    } 
	    }
	    
	    /**
	     * Reuses one MediaPlayer: reset returns it to idle so a new data source can be set, then
	     * it prepares synchronously and starts. Failures such as an unreadable URI are logged, and
	     * playback simply does not start.
	     */
	    private void playback_recorded_audio(Context context) {
	    	if(mMediaPlayer == null) 
	    		mMediaPlayer = new MediaPlayer();
	    	   	
	    	try {
				mMediaPlayer.reset();
		    	mMediaPlayer.setDataSource(context, Uri.parse(audiouri_path));		
		    	mMediaPlayer.prepare();
		    	mMediaPlayer.start();
		      
	    	} catch (Exception e) {
		    	Log.d("XXX", "playback recorded error: " + e.getMessage(), e);
		    }	    	
	    }
	    
	    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            // Ignores flings with too much vertical drift; a leftward fling shows the next,
	            // older row and a rightward one the previous, newer row. Exceptions are caught and
	            // logged so none reach touch dispatch, and the method returns false in every case.
	            try {
	                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                    return false;
	                // right to left swipe
	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	show_next_image();
	                	
	                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	show_previous_image();
	                }
	            } catch (Exception e) {
	            	Log.d("XXX", "onFling error: " + e.getMessage(), e);
	            }
	            return false;
	        }
	    }
	    
	    
	    
		/**
		 * Used when media_playback_type is 1. On connect it wraps the binder in that package's
		 * IMediaPlaybackService interface, logs the current track and pauses it if playing, and it
		 * rethrows any remote failure as a RuntimeException.
		 */
		private class TMediaPlayerServiceConnection implements ServiceConnection{
		    public com.htc.music.IMediaPlaybackService mService;
		    public void onServiceConnected(ComponentName name, IBinder service) {
		       Log.i("MediaPlayerServiceConnection", "Connected! Name: " + name.getClassName());
		       mService = com.htc.music.IMediaPlaybackService.Stub.asInterface(service);
		       
	  		   try {
		  	    		Log.i("HTC MediaPlayerServiceConnection", "Playing track: " + mService.getTrackName());
		  	    		Log.i("HTC MediaPlayerServiceConnection", "By artist: " + mService.getArtistName());
	
			    		 if(mService.isPlaying()) {
			    			Log.i("TMediaPlayerServiceConnection", "Music player is playing.");
			    			mService.pause();
			        	} else {
			        		Log.i("TMediaPlayerServiceConnection", "Music player is not playing.");
			        	}
		      		} catch(Exception e) {
		      			e.printStackTrace();
		      			throw new RuntimeException(e);
		      	}
		    }
		    
		   public void onServiceDisconnected(ComponentName name) {
		      Log.i("MediaPlayerServiceConnection", "Disconnected!");
		    }
		    
		    public void stop_music() {
		    	try{
		    		mService.stop();
		    	}catch(Exception e){
		    		e.printStackTrace();
		    		throw new RuntimeException(e);
		    	}
		    }
		} 
		
		
		
	
	/**
	 * Same pattern as the T connection but with the com.android.music service interface; used when
	 * media_playback_type is 2.
	 */
	private class GMediaPlayerServiceConnection implements ServiceConnection{
	    public com.android.music.IMediaPlaybackService mService;

	    public void onServiceConnected(ComponentName name, IBinder service) {
	       Log.i("GMediaPlayerServiceConnection", "Connected! Name: " + name.getClassName());
	       mService = com.android.music.IMediaPlaybackService.Stub.asInterface(service);
	       
  		   try {
	  	    		Log.i("Android  MediaPlayerServiceConnection", "Playing track: " + mService.getTrackName());
	  	    		Log.i("Android  MediaPlayerServiceConnection", "By artist: " + mService.getArtistName());

		    		 if(mService.isPlaying()) {
		    			Log.i("GMediaPlayerServiceConnection", "Music player is playing.");
		    			mService.pause();
		    			
		        	} else {
		        		Log.i("MediaPlayerServiceConnection", "Music player is not playing.");
		        	}

	      		} catch(Exception e) {
	      			e.printStackTrace();
	    			throw new RuntimeException(e);
	    		}
	    }
	    
	   public void onServiceDisconnected(ComponentName name) {
	      Log.i("MediaPlayerServiceConnection", "Disconnected!");
	    }
	    
	    public void stop_music() {
	    	try{
	    		mService.stop();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    		throw new RuntimeException(e);
	    	}
	    }
	}
	
	

}
