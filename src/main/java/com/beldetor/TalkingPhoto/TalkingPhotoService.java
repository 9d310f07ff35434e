/*
 * A background service does the media-store and TalkingPhoto database work. Each start holds a
 * wake lock and runs doTalkingPhotoService on a new thread. That method reads the action, selected
 * record id and gallery from the "UI_SETTINGS" preferences. It then either inserts one image or
 * resynchronises the provider records with the media store, and finally calls stopSelf. Progress
 * and results go out as TALKINGPHOTO_DBOP broadcasts. A requery reports roughly 0–30% for removing
 * records whose thumbnail is gone, 30–60% for thumbnail regeneration, 60–90% for adding missing
 * records, and 100 at the end.
 */
package com.beldetor.TalkingPhoto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

public class TalkingPhotoService extends Service {	
	/**
	 * Action of every broadcast sent by broadcastInfo; receivers read the "op", "result" and "msg"
	 * extras from it.
	 */
	public static final String TALKINGPHOTO_DBOP = "com.beldetor.talkingphoto.dbop";
	
	public static final int NOTIFICATION_ID = 1;
	
	
	/**
	 * Keys in the "UI_SETTINGS" preferences. This service reads CURRENT_ACTION, CURRENT_GALLERY
	 * and NEW_IMAGE_URI, and writes the two selection keys after an insert or when the selected
	 * record is deleted.
	 */
	private static final String CURRENT_IMAGE_SELECTION = "CURRENT_IMAGE_SELECTION";
	private static final String CURRENT_IMAGE_SELECTION_ID = "CURRENT_IMAGE_SELECTION_ID";
	private static final String CURRENT_GALLERY  = "CURRENT_GALLERY";
	private static final String CURRENT_ACTION = "CURRENT_ACTION";
	private static final String NEW_IMAGE_URI = "NEW_IMAGE_URI";
	
	/**
	 * These codes serve both as CURRENT_ACTION values and as the "op" extra of result broadcasts;
	 * progress broadcasts use op 10 and an unknown action uses op 1.
	 */
	private static final int DBOP_INSERT = 2;
	private static final int DBOP_REQUERY = 3;

	/**
	 * Next free slot in thread_group; each refreshTalkingPhotoService call stores its thread there
	 * and increments it, and onCreate sizes the array to ten.
	 */
	private int thread_count=0;
	private Thread thread_group[];
	/**
	 * Body of every refresh thread, so all database work runs off the main thread.
	 */
	private Runnable backgroundRefresh = new Runnable() {
		public void run() {
			doTalkingPhotoService();
		}
	};

	PowerManager pm;
	PowerManager.WakeLock wl;
	
	SharedPreferences prefs; 
	
	
	AlarmManager alarms;
	PendingIntent alarmIntent;
	
	String provider;
	boolean gps_update;
	
	/**
	 * Action read from preferences at the start of each run; this field is shared by every refresh
	 * thread of this instance.
	 */
	int current_action;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs through start requests.
		return null;
	}


	@Override
	public void onCreate() {
		int i;
		// Ten empty slots, one per refresh thread started by this instance.
		thread_group = new Thread[10];
		for (i=0; i<10; i++)
			thread_group[i] = null;
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the CPU running with the screen at least dimmed.
		// ON_AFTER_RELEASE counts the release as user activity, so the screen stays on briefly
		// afterwards.
		wl = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE|PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag"); 
		// every start acquires it, the one release in onDestroy frees it
		wl.setReferenceCounted(false);
			
		
	}

    @Override 
    public void onStart(Intent intent, int startId) {
    	// The wake lock keeps the device awake while the background work runs; onDestroy releases
    	// it if it is still held, however many starts acquired it.
    	wl.acquire();
        
        // Each start request launches its own thread, so two starts can run database work at the
        // same time.
        this.refreshTalkingPhotoService();
    }
    

	// return the thumb image id  or null if it is not there
    private String query_thumb_image_id(int image_id)
    {
    	ContentResolver cr = getContentResolver();

		String[] projection = new String[] {
				MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND};

		Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		// Matches only mini thumbnails of the given image; for image 42 the selection reads "kind
		// = <MINI_KIND> AND image_id = 42".
		String selection = MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND
			+ " AND " + "image_id" + " = " + image_id;

		
		String thumbId = null;
		
		Cursor c = cr.query(thumbUri, projection, selection, null, null);
		// When several rows match, only the first row's _id is returned.
		if (c != null && c.getCount()>0) {
			c.moveToFirst();
			thumbId = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
		}
		if (c != null)
			c.close();
		return thumbId;
    }
    
    /**
     * Reports a successful insert: a progress broadcast of 100, then the new record becomes the
     * selection, then the DBOP_INSERT result 0.
     */
    private void return_positive_insert_op_result(int id)
    {
		broadcastInfo(10, 100, null);
		
		SharedPreferences settings = getSharedPreferences("UI_SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();
		// The preferences are committed before the DBOP_INSERT broadcast, so a receiver that reads
		// them on that broadcast finds index 0 and the new record id.
		editor.putInt(CURRENT_IMAGE_SELECTION, 0);
		editor.putLong(CURRENT_IMAGE_SELECTION_ID,  id);
		editor.commit();
		
		
		broadcastInfo(DBOP_INSERT, 0,  "updating image db ..");
    }
  
    
	/**
	 * Adds back, in the TalkingPhoto folder, each media-store image that save_into_talkingphoto_db
	 * described "TalkingPhoto" and that has a mini thumbnail but no record.
	 */
	private void retrieve_talkingphoto_images()
	{
		ContentResolver cr = getContentResolver();
		String[] projection = new String[] { "_id", MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED };
		// The description filter finds only images that save_into_talkingphoto_db tagged with src
		// 1.
		Cursor image_cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DESCRIPTION + "=?", new String[] { "TalkingPhoto" }, null);
		if (image_cursor == null)
			return;
		while (image_cursor.moveToNext()) {
			String image_id = image_cursor.getString(0);
			// Looks up whether a provider record already references this media-store id, so
			// existing records are not duplicated.
			Cursor record = cr.query(TalkingPhotoProvider.CONTENT_URI, new String[] { "_id" },
					"imageid=?", new String[] { image_id }, null);
			boolean recorded = record.getCount() > 0;
			record.close();
			// only an image without a record needs its thumbnail looked up
			String thumb_id = recorded ? null : query_thumb_image_id(image_cursor.getInt(0));
			if (thumb_id != null) {
				// src 1 writes the "TalkingPhoto" tag and folder again, so the restored record
				// shows in the TalkingPhoto gallery; the date comes from the image's own columns.
				save_into_talkingphoto_db(image_id, thumb_id, image_date(image_cursor), 1);
			}
		}
		image_cursor.close();
	}

	/**
	 * The date of the cursor's current image row.
	 */
	private String image_date(Cursor image_cursor)
	{
		String date_str;
		// The cursor must sit on a row and its projection must hold DATE_TAKEN, DATE_ADDED and
		// DATE_MODIFIED. Both callers' projections include them. The first non-null column in that
		// order wins, and null is returned when all three are null.
		date_str =image_cursor.getString(image_cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
		if ( date_str==null ) {
			date_str =image_cursor.getString(image_cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
			if ( date_str == null) {
				date_str =image_cursor.getString(image_cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
			}
		}
		return date_str;
	}
	
	
    // it goes through talking photo database and verify each thumb nail 
	// if there is no deleted image out of date db record, it returns false
	// if there is new deleted record or if it can not delete outdated record
	// it returns true 
	
  	private boolean check_deleted_image_record(long current_selected_rec_id, int current_gallery)
	{
		boolean result = false;		
		ContentResolver cr = getContentResolver();

		Uri talkingphotoUri = TalkingPhotoProvider.CONTENT_URI;
		String[] talkingphoto_projection =
			new String[] {"_id", "thumbid","imageid", "thumb_uri", "audio_uri", "folder" };
		String talking_photo_selection;
		
		String [] thumb_projection = new String[] { "_id","image_id"};
		
		talking_photo_selection = null;
		// Gallery 0 checks only records in the TalkingPhoto folder; any other value checks every
		// record.
		if (current_gallery==0) {
			talking_photo_selection = "folder = 'TalkingPhoto'";
		} 

		Cursor c = cr.query(talkingphotoUri, talkingphoto_projection, 
				talking_photo_selection, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			int total_records =  c.getCount();
			
			// total progress downright 30 %
			int mod;
			// Sets how often progress is broadcast. For example, 120 records give mod 20, so
			// broadcasts go out at i = 0, 20, 40, 60, 80 and 100.
			if((total_records)<50) {
				mod=5;
			} else if (total_records < 100) {
				mod = 10;
			} else if (total_records < 500) {
				mod = 20;
			} else {
				mod = 50;
			}

			for (int i=0; i< total_records; i++) {
				try {
					String thumb_uri_str = c.getString(c.getColumnIndexOrThrow("thumb_uri"));  					
					// The thumbnail URI stored in the record is queried again. A null or empty
					// result means the media store no longer has the thumbnail, so the record
					// counts as deleted.
					Cursor thumb_query = cr.query(Uri.parse(thumb_uri_str), thumb_projection, null, null, null);
					
					if (thumb_query ==null  || thumb_query.getCount() == 0) {
						result = true;
						long talking_record_id= c.getLong(c.getColumnIndexOrThrow("_id"));
						String audio_uri_str = c.getString(c.getColumnIndexOrThrow("audio_uri"));
						
						if ( audio_uri_str != null) {
							// The record's audio entry is deleted before the record itself,
							// because the audio URI is only known from this row.
							cr.delete(Uri.parse(audio_uri_str), null, null);
						}
						
						Uri record_uri  = Uri.withAppendedPath(TalkingPhotoProvider.CONTENT_URI, 
								"" + talking_record_id);
						
						int ret = cr.delete(record_uri, null, null);
						if ( ret>0 ) {
							// When the removed record is the current selection, the preferences
							// move to -1 so the UI no longer points at a missing record.
							if ( current_selected_rec_id == talking_record_id ) {
							
								SharedPreferences settings = getSharedPreferences("UI_SETTINGS", 0);
								SharedPreferences.Editor editor = settings.edit();
								editor.putInt(CURRENT_IMAGE_SELECTION,  -1);
								editor.putLong(CURRENT_IMAGE_SELECTION_ID, -1);
								editor.commit();
							}
						} else {
							Log.d("xxx", "fail to delete outdated record:" + record_uri);
						}
						

				
					}
					
					if ( thumb_query !=null) {
						thumb_query.close();
					}
				
					
					if (i%mod == 0) {
						// Maps the loop onto the first 30%. For example, i = 60 of 120 records
						// gives 60*30/120 = 15.
						int percent = ((i*30) /total_records); 
						broadcastInfo(10, percent, "check deleted image from  database");
					}
					
				} catch (Exception e) {
					// A failure on one record is logged and the loop goes on to the next record.
					Log.d("XXX", " check_delted_image_record ("+ i +") error: " + e.getMessage(), e);
				}
				// Advancing sits outside the try, so a row that throws is skipped rather than
				// retried forever.
				c.moveToNext();
			}
			// Marks the end of the 0–30% phase, sent only when the query returned rows.
			broadcastInfo(10, 30, "check deleted image from database ");
		}
		if (c != null)
			c.close();
        
		return result;
	}
	

    /**
     * Two paths. If the media store already has a mini thumbnail for the image, only a provider
     * record is added. Otherwise the image is copied into a new media-store entry, its metadata is
     * copied across, it is recorded, and the original is deleted. Every outcome ends in a
     * DBOP_INSERT broadcast, with -1 on failure.
     */
    public void insert_new_image(String uri_str)
    {
    	Uri orgimage_uri = Uri.parse(uri_str);
    	
		ContentResolver cr = getContentResolver();

		Log.d("xxx", "insert_new_image(" + uri_str +")");
		   

		Date date = new Date();
		// The record date is the insert time in milliseconds, not a date taken from the image.
		String date_str = Long.toString(date.getTime());
		
		broadcastInfo(10, 0, "updating image db ..");
    	// The last path segment must be a decimal id; for example, ".../images/media/57" gives 57.
    	int org_imgId = Integer.parseInt(uri_str.substring(uri_str.lastIndexOf("/") + 1));
		
		// check if the org_imageUri is already in db
		
		String org_thumb_id = query_thumb_image_id(org_imgId); 
		if ( org_thumb_id != null) {
			// the image is already loaded into thumb DB
			// just add into talking photo db
			// and in this mode, it does not create new thumbnail 
			
			Log.d("xxx", "thumb image is already in db, return right away");
			String record_uri_str = save_into_talkingphoto_db(Integer.toString(org_imgId), 
					org_thumb_id, date_str, 1);
			if (record_uri_str == null) {
				broadcastInfo(DBOP_INSERT, -1, "failed to save new image into db");
				return;
			}
			// The provider returns the inserted row's URI, and its last segment is the new record
			// id used as the selection.
			int new_image_id = Integer.parseInt(record_uri_str.substring(record_uri_str.lastIndexOf("/")+1));
			return_positive_insert_op_result(new_image_id);
			
		}  else {
			 Cursor cursor = null;

			 try {
				 // The original row is kept open so copy_image_info can copy its columns onto the
				 // new image; a null projection returns every column it needs.
				 cursor = cr.query(orgimage_uri, null, null, null, null);		 
				 // save the returned image into the media store
				 Bitmap bmp = MediaStore.Images.Media.getBitmap(cr, orgimage_uri); 				
				 // insertImage stores the decoded bitmap as a new media-store image and returns
				 // its URI string, or null when the store fails.
				 String imageUristr = MediaStore.Images.Media.insertImage(
						 getContentResolver(), bmp, null, null);
				 bmp.recycle();
				 if (imageUristr == null) {
					 broadcastInfo(DBOP_INSERT, -1, "failed to store the new image");
					 return;
				 }
				 
				 int imgId = Integer.parseInt(imageUristr.substring(imageUristr.lastIndexOf("/") + 1));
				 
				 
				 // check if the media store has done to generate thumb nail image
				 
				 String thumbId = query_thumb_image_id(imgId); 
				 // The copied image only gets a record once the media store reports a mini
				 // thumbnail for it; otherwise the insert is reported as failed.
				 if (thumbId != null) {
			
					 String new_image_uri_str;
					 
					 if (cursor != null && cursor.getCount()>0) {
						cursor.moveToFirst();
						copy_image_info(imageUristr, cursor);
					 }
						
				
					 new_image_uri_str = save_into_talkingphoto_db(Integer.toString(imgId), thumbId, date_str, 1);

					 
					 if (new_image_uri_str != null) {	 
						// check if the returned camera org image naturally appears in the db yet ?
						// remove it from media store 

						int ret = -1;
						// The original is deleted only if a row with its id can still be queried.
						// Success is reported only when exactly one row was deleted; the record
						// saved above stays in place either way.
						if (check_returned_picture(orgimage_uri)) {
							ret = cr.delete(orgimage_uri, null, null);
						} else {
							Log.d("xxx", "check_returned cannot find the original picture at " + orgimage_uri.toString());
						}
						if ( ret ==1) {
				
							int new_image_id = Integer.parseInt(new_image_uri_str.substring(new_image_uri_str.lastIndexOf("/")+1));
							return_positive_insert_op_result(new_image_id);
						} else {
							Log.d("xxx", "failed to delete the original picture:" + orgimage_uri.toString());
							broadcastInfo(DBOP_INSERT, -1,  "falied to delete the original picture");
						}
						
					} else {
						Log.d("xxx", "failed to save new image into TalkingPhoto DB");
						broadcastInfo(DBOP_INSERT, -1, "failed to save new image into db");
					} 
				} else {
					broadcastInfo(DBOP_INSERT, -1, "no thumbnail for the new image");
				}
			 } catch (IOException e) {
			  e.printStackTrace();		 
			  broadcastInfo(DBOP_INSERT, -1, "failed to read the new image");
			 } finally {
				 if (cursor != null)
					 cursor.close();
			 }
		} 
    }
	
    
    private void delete_all_record()
    {
    	
    	// get_talkingphoto_db_records opens and closes a provider cursor without reading any rows.
    	get_talkingphoto_db_records();     	
    	
		ContentResolver cr = getContentResolver();

		// A null selection deletes every row the provider holds.
		cr.delete(TalkingPhotoProvider.CONTENT_URI, null, null);
   	
    	get_talkingphoto_db_records();     	
    }

	/**
	 * Adds a record for every mini thumbnail whose image has no provider record yet. It uses src
	 * 0, so no tag or folder is set, and it covers progress from 60 up to 100.
	 */
	public void update_talkingphoto_db()
	{
		Uri talking_photo_uri = TalkingPhotoProvider.CONTENT_URI;
		String[] talking_photo_projection = 
			new String[]{ "imageid", "thumb_uri"};
	
		Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		String[] projection =
			new String[]{  "_id", MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATE_ADDED, 
				MediaStore.Images.Media.DATE_MODIFIED};
	
		String[] thumb_projection  = new String[] { MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND};

		Cursor image_cursor = null;

		ContentResolver cr = getContentResolver();
	
	// 0-60 reserved for creating thumbnail image
	// 60-90% we are doing 
		Cursor talking_photo_cursor = cr.query(talking_photo_uri, talking_photo_projection, 
			null, null, null);

		talking_photo_cursor.close();
	        
	        
		String thumb_selection = 
			MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND;
	
		Cursor thumb_cursor = cr.query(thumbUri, thumb_projection, thumb_selection, null, null);
		
		if (thumb_cursor != null && thumb_cursor.getCount() >0) {
			thumb_cursor.moveToFirst();
        
			int thumb_count = thumb_cursor.getCount();

			int mod;
			if((thumb_count)<50) {
				mod=5;
			} else if (thumb_count < 100) {
				mod = 10;
			} else if (thumb_count < 500) {
				mod = 20;
			} else {
				mod = 50;
			}
		
			for (int k=0; k<thumb_count; k++ ) { 
				try {
					String image_id = thumb_cursor.getString(thumb_cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
					// The selection is built by concatenation; for image id 42 it reads
					// "imageid=42".
					String talking_photo_selection = "imageid=" + image_id;
				
					talking_photo_cursor = cr.query(talking_photo_uri, 
						talking_photo_projection, talking_photo_selection, null, null);
				    
					if ( talking_photo_cursor == null || talking_photo_cursor.getCount()==0 ) {
						// we need to insert this talking photo into db
			        
						Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"" + image_id);		
						// Fetches the image row by id so image_date can choose among its date
						// columns.
						image_cursor = cr.query(imageUri, projection,null, null, null);	
			    	   
						if ( image_cursor != null && image_cursor.getCount()>0) {	
						    image_cursor.moveToFirst();
						    String date_str = image_date(image_cursor);
        		    		String thumb_id = thumb_cursor.getString(thumb_cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
        		    		// The thumbnail id comes from the current thumbnail row, which pairs
        		    		// the record with the mini thumbnail found in this pass.
        		    		save_into_talkingphoto_db(image_id,	thumb_id, date_str, 0);
        		    			
						}
	
					}
		    	    	    
					if (talking_photo_cursor !=null) {
						talking_photo_cursor.close();
					}
		        
					if(image_cursor !=null) {
						image_cursor.close();
					}
		        
					if (k%mod == 0) {
						// Maps the loop onto 60–90%. For example, k = 50 of 100 thumbnails gives
						// 50*30/100 + 60 = 75.
						broadcastInfo(10,k*30/thumb_count + 60, "update TalkingPhoto DB");
					}
							
				} catch (Exception e) {
					Log.d("XXX", " update_takingphoto_db error: " + e.getMessage(), e);
				}
				// Advancing sits outside the try, so a failing row still moves the cursor on.
				thumb_cursor.moveToNext();
			}	
		}
		thumb_cursor.close();
		// 100 is broadcast even when there were no thumbnail rows.
		broadcastInfo(10, 100, "update TalkingPhoto DB");
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
		
		// The lock is not reference counted, so this single release frees it no matter how many
		// starts acquired it.
		if (wl.isHeld())
			wl.release();
	}
	

	
	private void refreshTalkingPhotoService() {
		// The thread is named after the refresh so it can be told apart from other threads; it
		// runs doTalkingPhotoService.
		Thread updateThread = new Thread(null, backgroundRefresh, "refresh_talkingphotoservice");
		thread_group[thread_count] = updateThread;
		thread_count ++;
		
	

		updateThread.start();
	}
	
	/**
	 * For op 10, "result" carries a percentage; for other ops it is 0 on success and -1 on
	 * failure. "msg" may be null.
	 */
	private void broadcastInfo(int op, int ret, String msg)
	{
		Intent intent =  new Intent(TALKINGPHOTO_DBOP);
		
		intent.putExtra("op", op);
		intent.putExtra("result", ret);
		intent.putExtra("msg", msg);
		
		sendBroadcast(intent);
	}
	
	private void doTalkingPhotoService() {
		
		prefs =  getSharedPreferences("UI_SETTINGS", 0);
		
		// Every value falls back to -1 when absent, so a missing action takes the default branch.
		current_action = prefs.getInt(CURRENT_ACTION, -1);
		long current_rec_id = prefs.getLong(CURRENT_IMAGE_SELECTION_ID, -1);
		int current_gallery = prefs.getInt(CURRENT_GALLERY,-1);

		switch (current_action)
		{
			case DBOP_INSERT:
				// The image URI must be stored under NEW_IMAGE_URI before the service is started
				// with action DBOP_INSERT.
				String uri_str = prefs.getString(NEW_IMAGE_URI, null);
				if ( uri_str != null) {
					insert_new_image(uri_str);
				} else {
					broadcastInfo(DBOP_INSERT, -1,  "uri string is null ");
				}
				break;
									
			case DBOP_REQUERY:
				// Runs first for every gallery value, so stale records are removed before any new
				// ones are added.
				check_deleted_image_record(current_rec_id, current_gallery);
				if ( current_gallery == 0 ) {
					// Gallery 0 re-adds tagged TalkingPhoto images that lost their record, then
					// reports 100 directly.
					retrieve_talkingphoto_images();
					broadcastInfo(10, 100, "finish checking deleted image from  database");
				} else if ( current_gallery == 1) {
                    
					// we need to refresh thumb nail and update db for new phones' thumb nail list
				
					create_thumb_nail_files();

					update_talkingphoto_db();
				}
				// Final result for every requery, sent after its progress broadcasts, whatever the
				// gallery value.
				broadcastInfo(DBOP_REQUERY,0,  null);		        				
				
				break;
				
			// Actions 4 and 5 do no work and send no broadcast.
			case 4:
			case 5:
				break;
				
			default:
				broadcastInfo(1, -1, "current action is null ");
		}

		// Runs after each action, including the no-op and default cases.
		stopSelf();
	}
	

    /**
     * Adds one row to the TalkingPhoto provider and returns the inserted row's URI, whose last
     * segment is the new record id, or null when the insert fails. src 1 also tags the
     * media-store image description and the row's folder as "TalkingPhoto".
     */
    private String save_into_talkingphoto_db(String image_id, String thumb_id, 
	    					String date_str, int src)
    {
           // save the taken image into db    
   	ContentResolver cr = getContentResolver();

  		// The record stores content URIs built from the given ids rather than file paths.
  		Uri image_uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + image_id);		

   	Uri thumb_uri =  Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + thumb_id);		
    	
   	if ( src==1) {
   		// mark the image as TalkingPhoto
   		ContentValues update_values = new ContentValues();
   		update_values.put(MediaStore.Images.Media.DESCRIPTION, "TalkingPhoto");
   		// Tagging the description is what retrieve_talkingphoto_images later searches for.
   		cr.update(image_uri, update_values, null, null);
   	}
   	
    ContentValues values = new ContentValues();

    values.put("imageid", image_id);          	    
    values.put("thumbid", thumb_id);          	    
    values.put("img_uri", image_uri.toString());          	    
   	values.put("thumb_uri", thumb_uri.toString());

   	if (src==1) {
		values.put("folder", "TalkingPhoto");		
   	}
       
   	// The date string is stored as given; callers pass either the insert time in milliseconds or a
   	// media-store date column.
   	values.put("date", date_str);
        	
   	Uri new_image_uri = cr.insert(TalkingPhotoProvider.CONTENT_URI, values);
   	    
   	return new_image_uri == null ? null : new_image_uri.toString();
    }
    
    private Boolean check_returned_picture(Uri org_imageUri)
    {
    	// Boxed Boolean; the method returns false unless the query yields at least one row.
    	Boolean result = false;
       	ContentResolver cr = getContentResolver();

    	String[] projection = new String[] {
   			MediaStore.Images.Media._ID,
   			MediaStore.Images.Media.DESCRIPTION,
   			MediaStore.Images.Media.PICASA_ID,
    		MediaStore.Images.Media.DATE_TAKEN};
   		

    	String uri_str = org_imageUri.toString();
    	int imgId = Integer.parseInt(uri_str.substring(uri_str.lastIndexOf("/") + 1));
    	// The _id filter is applied on top of the item URI, so a row is found only when the id in
    	// the URI still exists.
    	String selection = MediaStore.Images.Media._ID + "=" + imgId;

		// A null cursor and an empty cursor both leave the result false.
		Cursor m_Cursor = cr.query(org_imageUri, projection, selection, null, null);
		if ( m_Cursor != null && m_Cursor.getCount()>0) {
			result = true;
		}
		if ( m_Cursor != null)
			m_Cursor.close();
    	return result;
    }
    
    private void  copy_image_info(String new_image_uri_str, Cursor cursor)
    {
    	Uri new_image_uri = Uri.parse(new_image_uri_str);
    	ContentResolver cr = getContentResolver();
    	 ContentValues values = new ContentValues();

    	 	values.put(MediaStore.Images.Media.DATE_TAKEN, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)));
   		values.put(MediaStore.Images.Media.DESCRIPTION, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION)));
    		values.put(MediaStore.Images.Media.IS_PRIVATE, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PRIVATE)));
       		values.put(MediaStore.Images.Media.LATITUDE, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE)));
      		values.put(MediaStore.Images.Media.LONGITUDE, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE)));
      		values.put(MediaStore.Images.Media.ORIENTATION, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))); 
     		values.put(MediaStore.Images.Media.PICASA_ID, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.PICASA_ID))); 
        	values.put(MediaStore.Images.Media.DATE_ADDED, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)));   			
  
     	values.put(MediaStore.Images.Media.DISPLAY_NAME, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));   			
     	values.put(MediaStore.Images.Media.MIME_TYPE, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));   			
       	values.put(MediaStore.Images.Media.TITLE, 
				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)));   			
  			
     	cr.update(new_image_uri, values, "", null);
  
    }
    
	/**
	 * Finds images that have no thumbnail row and copies each one back into the media store with
	 * insertImage. Each copy is meant to gain a thumbnail; its metadata is copied across and the
	 * original row is deleted. Progress covers 30–60%.
	 */
	private void create_thumb_nail_files()
	{
		ContentResolver cr = getContentResolver();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri thumb_uri =  MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        
        String[] thumb_projection  = new String[] { MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND};
        
        String thumb_selection = 
        	MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND;

        Cursor thumb_cursor = cr.query(thumb_uri, thumb_projection, thumb_selection, 
				null, null);	    	    
        // The count of mini thumbnails is used only to estimate how many images still need one.
        int thumb_records = thumb_cursor.getCount();	      
        thumb_cursor.close();
       	thumb_cursor = null;
             
        int thumb_count = 0;
        Cursor mCursor = cr.query(uri, null, null, null, null);
        
        if (mCursor!=null && mCursor.getCount() > 0) {
 
            mCursor.moveToFirst();
        	int rec_count = mCursor.getCount();
        	
        	// number of images still missing a thumbnail
        	thumb_records = rec_count - thumb_records;
        	int mod;
			if((thumb_records)<50) {
				mod=5;
			} else if (thumb_records < 100) {
				// For example, 200 images with 150 thumbnails leave 50 missing, so mod is 10.
				// Counts of 100–299 use mod 13.
				mod = 10;
			} else if (thumb_records < 300) {
				mod = 13;
			} else if (thumb_records < 500) {
				mod = 20;
			} else {
				mod = 50;
			}
           
            // The loop runs once per image row counted up front, whether the row is copied or
            // skipped.
            for (int k=0; k<rec_count; k++ ) { 
            	int id = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
            	 thumb_selection = 
                 	MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id;

             // Any thumbnail kind counts here, because the selection filters only on the image id.
             thumb_cursor = cr.query(thumb_uri,
                    thumb_projection, thumb_selection, null, null);

             	if (thumb_cursor ==null || thumb_cursor.getCount()==0) {
               		Uri image_uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            		
             		int datapath_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
             		String datapath = mCursor.getString(datapath_index);
             		if ( datapath == null) {             			
             			Log.d("xxx", "cursor returns null datapath  for image_uri:" + image_uri.toString());
             		}
            		try {
            			Bitmap bm = MediaStore.Images.Media.getBitmap(cr, image_uri);

            			String new_image_uri_str = MediaStore.Images.Media.insertImage(cr, bm, null, null);
            			if (new_image_uri_str == null) {
            				Log.d("xxx", "insertImage faile to store image file:" + image_uri.toString());
            			} else {
            				// copy_image_info reads the current row of mCursor, so it has to run
            				// before the cursor is advanced after the copy.
            				copy_image_info(new_image_uri_str, mCursor);
            				// delete the original image once it has been copied
            				cr.delete(image_uri, null, null);                       
            			}

            			bm.recycle();
            		} catch (Exception e) {
						Log.d("XXX", "create_thumb_nail error: " + e.getMessage(), e);
            		}
            		// Advances the image cursor after the copy, except on the last row.
            		if (!mCursor.isLast()) {
            			mCursor.moveToNext();            			
            		}
                            		                
             		if (thumb_cursor!=null) {
             			thumb_cursor.close();
             			thumb_cursor = null;
             		}
              	
 					thumb_count ++;
					if (thumb_count%mod == 0) {
						// Progress runs from 30 to 60 over the copied images; for example, 20 of
						// 50 gives 20*30/50 + 30 = 42. Math.max keeps the divisor positive when
						// the estimate is zero or negative, and caps the value at 60 if more
						// images are copied than estimated.
						broadcastInfo(10, thumb_count*30/Math.max(thumb_records, thumb_count) + 30, "create thumbnail images");
					}
 				} else {
 					thumb_cursor.close();
 					thumb_cursor = null;
 					mCursor.moveToNext();
 				}
             }
             mCursor.close();
        }
        
        // Marks the end of the 30–60% phase even when the image query returned nothing.
        broadcastInfo(10, 60, "create thumbnail images ");
	}
	
	private void get_talkingphoto_db_records()
	{
		

		ContentResolver cr = getContentResolver();

		Uri uri = TalkingPhotoProvider.CONTENT_URI;

		String[] projection = 
			new String[]{"_id",
				"imageid",
				"thumbid",
				"img_uri",
				"thumb_uri",
				"date"};
 
		// Queries the provider's six record columns and closes the cursor without reading any row.
		Cursor m_Cursor = cr.query(uri, projection, null, null, null);

		m_Cursor.close();
	}
	
}
