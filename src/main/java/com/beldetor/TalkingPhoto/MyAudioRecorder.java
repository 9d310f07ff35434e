/*
 * Runs a record-then-stop screen around a Record3GP instance built in init_setup. The record
 * button starts capture and enables stop. Stop ends capture, inserts the file path into the
 * external audio media store, and finishes with the resulting URI, or with RESULT_CANCELED if the
 * insert fails. The recording flag is shared by both buttons and onPause, which abandons and
 * deletes any capture still in progress.
 */
package com.beldetor.TalkingPhoto;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records audio, registers the file in the media store on stop, and returns its content URI as the
 * result's data (and as the OUTFILE extra).
 */
public class MyAudioRecorder extends Activity {
	
	private ImageButton recording_btn,stop_btn;
	ImageView recording_strength;
	private Record3GP record3GP;
	/**
	 * True only between a record click and the stop click or a pause; a second record click while
	 * true only resets the level image.
	 */
	private Boolean recording = false;
	private Context context;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.audiorecorder);
        
        init_setup();
    }
    
    public void onPause()
    {
    	super.onPause();
    	
    	// A pause mid-recording produces no result: the activity stays open, back in its idle
    	// state with stop disabled.
    	if (recording && record3GP != null) {

        	record3GP.stopRecording();
        	// back to the state before record was pressed, so the user can record again
        	recording = false;
        	recording_btn.setImageResource(R.drawable.recording_btn_normal);
        	stop_btn.setEnabled(false);
        	// discard the unfinished recording
        	String fname = record3GP.return_generated_file_path();
        	if(fname != null){
        		File unwanted_file = new File(fname);
        	
        		boolean ret = unwanted_file.delete();
                	
                	if (!ret) Log.d("xxx", "failed to delete unfished recording file:"+unwanted_file);
        	}
    	}   	   	
    }
    
    private void showToast(Context mContext,String text){
		int duration = Toast.LENGTH_LONG;
		
		Toast toast = Toast.makeText(mContext, text, duration);
		toast.show();
	}


    /**
     * Must run after setContentView, since every findViewById here reads the audiorecorder layout.
     */
    private void init_setup() {
    context = this;

    recording_btn = (ImageButton) this.findViewById(R.id.recording_btn);
    recording_btn.setImageResource(R.drawable.recording_btn_normal);
    recording_btn.setOnClickListener(new View.OnClickListener() {
        
    	public void onClick(View v) {
    		
    		if(!recording) {
    			recording = true;
    			// stop_btn is enabled only after this call, so the stop handler cannot run before
    			// a recording has started.
    			record3GP.startRecording();
				recording_btn.setImageResource(R.drawable.recording_btn_pressed);
				stop_btn.setEnabled(true);
			} else {
				recording_strength.setImageResource(R.drawable.bar0);
			}
    		
    	}

    });

    stop_btn = (ImageButton) findViewById(R.id.stop_btn);
    stop_btn.setImageResource(R.drawable.stop_btn_normal);
    stop_btn.setOnClickListener(new View.OnClickListener() {
        
    	public void onClick(View v) {
    	    	
                Log.d("xxx","stop button is pressed, call stopRecording()");
                record3GP.stopRecording();
    			// Cleared before finish, so the onPause that finishing triggers neither stops
    			// again nor deletes the file being registered.
    			recording = false;
    			recording_btn.setImageResource(R.drawable.recording_btn_normal);
    			recording_strength.setImageResource(R.drawable.bar0);
			
    		Log.d("xxx","generated audio file is at :"+record3GP.return_generated_file_path());

    		/* insert it into media provider here , then pass it back */
    	
		long current = System.currentTimeMillis();
		Date date = new Date(current);
		// hh is the 12-hour field and the pattern has no AM/PM marker, so recordings at the same
		// clock time in the morning and evening get identical titles.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
		String title = formatter.format(date);
              
    		ContentValues values = new ContentValues();
    		// The store entry points at the absolute path Record3GP generated; the file itself is
    		// not moved or renamed here.
    		values.put(MediaStore.MediaColumns.DATA, record3GP.return_generated_file_path());
                                 
    		values.put(MediaStore.MediaColumns.TITLE, title);
   			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/amr");
   			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, "0");
                 
    		Uri returned_uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    		// A null URI means the insert failed; the recorded file stays on disk and the caller
    		// gets RESULT_CANCELED.
    		if (returned_uri == null) {
    			showToast(context, "failed to save the recording");
    			setResult(RESULT_CANCELED);
    			finish();
    			return;
    		}
                  Log.d("xxx", "insert into Media Audio db returned "+returned_uri.toString());
                  
                  // pass this file back
                  Intent to_return = new Intent();

                  // The URI is sent both as the intent data and as a string extra, so callers may
                  // read either.
                  to_return.setData(returned_uri);
                  to_return.putExtra("OUTFILE", returned_uri.toString());
                  
                  setResult(RESULT_OK, to_return);

                  finish();
              }


    });
    // Disabled until the first record click.
    stop_btn.setEnabled(false);
    
    recording_strength = (ImageView) this.findViewById(R.id.RecordingStrength);
    recording_strength.setImageResource(R.drawable.bar0);
    // Created after the listeners are attached but before any click can reach them, and handed the
    // level image.
    record3GP = new Record3GP(recording_strength);

    // folder name for the recorded output
    record3GP.setResultFolderName("TalkingPhoto"); 
   
	} // end of init_setup()

} //end of class definition
