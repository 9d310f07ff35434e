/*
 * Shows a delete-choice screen whose radio buttons and images are set up from the DELETE_UI_OPTION
 * integer in the UI_SETTINGS preferences. The radio listeners write checked_item, and the OK
 * button returns whatever value it holds as the DEL_OPTION extra. Cancel returns no result.
 */
package com.beldetor.TalkingPhoto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

public class Delwin extends Activity {
	
	private Button ok_btn,cancel_btn;
	/**
	 * Code returned as DEL_OPTION: -1 until a choice is made, 2 after rd_btn1, and 1 or 3 after
	 * rd_btn2 depending on ui_option.
	 */
	private int checked_item;
	/**
	 * Read once in onCreate. 1 shows both images and both buttons, and 2 fixes the choice to
	 * rd_btn2. Any other value, including the -1 default when the key is unset, leaves the layout
	 * as inflated.
	 */
	private int ui_option;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delwin);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Reset so that pressing OK with no selection returns -1.
        checked_item=-1;
        ok_btn = (Button) findViewById(R.id.del_ok);
        ImageView del_audio= (ImageView) findViewById(R.id.del_audio);
		ImageView del_img= (ImageView) findViewById(R.id.del_img);
		SharedPreferences data = getSharedPreferences("UI_SETTINGS", 0);
		ui_option=data.getInt("DELETE_UI_OPTION",-1);
        ok_btn.setOnClickListener(new View.OnClickListener() {
        		
			public void onClick(View v) {

				Intent to_return= new Intent();
				// Sent even while it is still -1, so the caller has to handle an unset choice.
				to_return.putExtra("DEL_OPTION", checked_item);
				setResult(RESULT_OK,to_return);
				finish();
			}
        });
        cancel_btn = (Button) findViewById(R.id.del_cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
        		
			public void onClick(View v) {
				// No setResult here, so the caller receives RESULT_CANCELED and no data.
				finish();
			}
	});
        rd_btn1=(RadioButton) findViewById(R.id.rdb1);
        rd_btn1.setOnClickListener(new View.OnClickListener() {
    		
			public void onClick(View v) {
				checked_item=2;
				rd_btn2.setSelected(false);
				// The two buttons are cleared by hand rather than through a shared group, so
				// choosing rd_btn1 unchecks rd_btn2.
				rd_btn2.setChecked(false);
			}
		});
        rd_btn2=(RadioButton) findViewById(R.id.rdb2);
        rd_btn2.setOnClickListener(new View.OnClickListener() {
    		
        public void onClick(View v) {
        	// Outside mode 2, clicking this button also checks rd_btn1 and yields 1; a later click
        	// on rd_btn1 clears this one and yields 2.
        	if (ui_option==2)
        		checked_item=3;
        	else
        	{
				rd_btn1.setSelected(true);
				rd_btn1.setChecked(true);
				checked_item=1;
        	}
		}
	});
		if (ui_option==1){
		del_audio.setVisibility(View.VISIBLE);
		del_img.setVisibility(View.VISIBLE);
		rd_btn1.setClickable(true);
		rd_btn2.setClickable(true);
		}
		else if (ui_option==2)
		{
			del_audio.setVisibility(View.GONE);
			rd_btn1.setVisibility(View.GONE);
			rd_btn2.setVisibility(View.VISIBLE);
			rd_btn2.setChecked(true);
			rd_btn2.setClickable(false);
			del_img.setVisibility(View.VISIBLE);
			// Preselected so OK returns 3 without any user click, since rd_btn2 cannot be clicked
			// in this mode.
			checked_item= 3;
		}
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
    public void onSaveInstanceState(Bundle savedInstanceState){
    	super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onPause() {
    	super.onPause();
    }
    @Override
    public void onStop() {
    	super.onStop();
    }
    @Override
    protected void onResume() {
		super.onResume();
    }
    /**
     * Assigned in onCreate before any listener can run; each listener reaches the other button
     * through these fields.
     */
    RadioButton rd_btn1;
    RadioButton rd_btn2;
}
