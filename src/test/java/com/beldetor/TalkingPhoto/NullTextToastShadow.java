package com.beldetor.TalkingPhoto;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android takes a null text in Toast.makeText (the viewers' music-note toast, which shows a view),
 * Robolectric's ShadowToast does not: this shadow hands it an empty text instead.
 */
@Implements(Toast.class)
public class NullTextToastShadow extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}
