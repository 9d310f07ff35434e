package com.beldetor.TalkingPhoto;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the microphone into a .3gpp file (AMR narrow band) in a folder under external storage,
 * and while it records shows the input level in the given view with bar0 to bar5.
 */
public class Record3GP {

	private static final int[] bars = { R.drawable.bar0, R.drawable.bar1, R.drawable.bar2,
			R.drawable.bar3, R.drawable.bar4, R.drawable.bar5 };

	private ImageView strength_view;
	private String folder_name;
	private String file_path;
	private MediaRecorder recorder;
	private Handler handler = new Handler();
	private Runnable show_level = new Runnable() {
		public void run() {
			// getMaxAmplitude gives the peak since the last call, 0 to 32767
			int level = recorder.getMaxAmplitude() * bars.length / 32768;
			strength_view.setImageResource(bars[Math.min(level, bars.length - 1)]);
			handler.postDelayed(this, 200);
		}
	};

	public Record3GP(ImageView view) {
		strength_view = view;
	}

	public void setResultFolderName(String name) {
		folder_name = name;
	}

	public void startRecording() {
		File folder = new File(Environment.getExternalStorageDirectory(), folder_name);
		folder.mkdirs();
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		file_path = new File(folder, name + ".3gpp").getAbsolutePath();

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file_path);
		try {
			recorder.prepare();
			recorder.start();
			handler.post(show_level);
		} catch (Exception e) {
			Log.d("xxx", "startRecording error: " + e.getMessage(), e);
		}
	}

	public void stopRecording() {
		handler.removeCallbacks(show_level);
		try {
			recorder.stop();
		} catch (Exception e) {
			Log.d("xxx", "stopRecording error: " + e.getMessage(), e);
		}
		recorder.release();
	}

	public String return_generated_file_path() {
		return file_path;
	}
}
