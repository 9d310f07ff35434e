/*
 * Shows one image view per cursor row in a gallery, decoding each row's thumb_uri through the
 * content resolver. It also keeps per-position delete marks, and a marked item gets a red
 * background while delete mode is 1.
 */
package com.beldetor.TalkingPhoto;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The main screen's gallery: one thumbnail (thumb_uri) per cursor row. In delete mode 1 each
 * marked item is framed in red.
 */
public class ImageAdapter extends BaseAdapter {

	private Cursor mCursor;
	private Context mContext;
	private int delete_mode = 0;
	/**
	 * Keyed by adapter position, not by row id. A position with no entry counts as unmarked, which
	 * getItemDeleteVal turns into false.
	 */
	private HashMap<Integer, Boolean> delete_marks = new HashMap<Integer, Boolean>();

	public ImageAdapter(Cursor cursor, Context context) {
		mCursor = cursor;
		mContext = context;
	}

	public int getCount() {
		return mCursor.getCount();
	}

	public Object getItem(int position) {
		// Item and id are both the position itself, not a database id, so the cursor row has to be
		// found from the position.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public void setDeleteMode(int mode) {
		delete_mode = mode;
		// Marks belong to positions, so every mode change drops them. The redraw then adds or
		// removes the red backgrounds to match.
		delete_marks.clear();
		notifyDataSetChanged();
	}

	public Boolean getItemDeleteVal(int position) {
		Boolean val = delete_marks.get(position);
		return val != null && val;
	}

	public void setItemDeleteVal(int position, Boolean val) {
		delete_marks.put(position, val);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = new ImageView(mContext);
		mCursor.moveToPosition(position);
		Uri thumb_uri = Uri.parse(mCursor.getString(mCursor.getColumnIndexOrThrow("thumb_uri")));
		try {
			InputStream is = mContext.getContentResolver().openInputStream(thumb_uri);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			image.setImageBitmap(bmp);
		} catch (Exception e) {
			// A thumbnail that cannot be read leaves the view empty. It still gets the size,
			// padding and background below, so the gallery keeps one cell per row.
			Log.d("xxx", "cannot show thumbnail " + thumb_uri + ": " + e.getMessage());
		}
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Each cell is 150 by 120 pixels. The main screen test relies on the 120 when it checks
		// the gallery's laid-out height.
		image.setLayoutParams(new Gallery.LayoutParams(150, 120));
		image.setPadding(6, 6, 6, 6);
		if (delete_mode == 1 && getItemDeleteVal(position))
			image.setBackgroundColor(Color.RED);
		return image;
	}
}
