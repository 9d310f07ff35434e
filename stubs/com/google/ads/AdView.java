/*
 * Stand-in for AdMob's old SDK (com.google.ads), which no registry serves: a plain, empty banner
 * view that lets the screens that show an ad run. It loads and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
