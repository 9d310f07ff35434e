/*
 * Stand-in for AdMob's old SDK (com.google.ads), which no registry serves: a plain, empty banner
 * view, a banner's height (50 dp) tall, that lets the screens that show an ad run. It loads and
 * shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int banner = (int) (50 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(banner, heightMeasureSpec));
	}

	public void loadAd(AdRequest request) {
	}
}
