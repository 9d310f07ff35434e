package com.beldetor.TalkingPhoto;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Gallery;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import media.MediaStoreProvider;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric, with
 * the media store stand-in registered, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is looked up by name from the launch intent. asSubclass throws if the
		// named class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("Started " + launcher.getSimpleName() + " (" + main.getTitle() + ")");
		Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
		for (int i = 0; i < spinner.getCount(); i++)
			System.out.println("Spinner: " + spinner.getItemAtPosition(i) + (i == spinner.getSelectedItemPosition() ? " (selected)" : ""));
		Gallery gallery = (Gallery) main.findViewById(R.id.PhotoGallery);
		// A gallery without an adapter is printed as 0 photos.
		System.out.println("Gallery: " + (gallery.getAdapter() == null ? 0 : gallery.getAdapter().getCount()) + " photos");
		// Prints null when no toast has been shown.
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		RoboMenu menu = new RoboMenu(main);
		// The menu is built by calling onCreateOptionsMenu directly, so it lists items as first
		// created.
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("Menu: " + menu.getItem(i).getTitle());
	}
}
