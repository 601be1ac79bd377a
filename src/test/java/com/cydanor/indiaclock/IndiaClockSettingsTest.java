/*
 * Checks the settings activity through Robolectric. Each test opens it with setupActivity, reads
 * and writes the app's shared preferences under the keys bgtype and clocktype, and inspects the
 * preview ImageViews by the resource each drawable was loaded from. The pick helper drives a
 * picker dialog from button tap to dismissal, so the picker test depends on the dialog's title
 * view, its grid and its closing on tap. The promo test reads started intents from the activity's
 * shadow, then turns on activity resolution checks.
 */
package com.cydanor.indiaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 to 7: the settings screen as the wallpaper picker opens it. */
@RunWith(RobolectricTestRunner.class)
public class IndiaClockSettingsTest {

	/**
	 * This is the same preferences file the activity reads, so values committed here show up when
	 * the activity is next opened.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("com.cydanor.indiaclock", Context.MODE_PRIVATE);

	private IndiaClockSettings open() {
		return Robolectric.setupActivity(IndiaClockSettings.class);
	}

	/**
	 * Robolectric records which drawable resource an image was created from, so comparing that id
	 * checks the preview without comparing pixels.
	 */
	private int shown(IndiaClockSettings settings, int viewId) {
		ImageView view = settings.findViewById(viewId);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Taps a picker button, checks its dialog, and taps the grid image at position. */
	private void pick(IndiaClockSettings settings, int buttonId, String title, int count,
			int position) {
		settings.findViewById(buttonId).performClick();
		// Runs pending main-thread work so that the dialog opened by the click is showing before
		// it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) dialog.findViewById(R.id.dialogtitle)).getText().toString());
		GridView grid = dialog.findViewById(R.id.gridView1);
		assertEquals(count, grid.getChildCount());
		grid.getChildAt(position).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void previewsShowSavedChoicesWithFallbacks() {
		// Saved indexes count from zero while drawable names count from one, so bgtype 4 expects
		// k_5 and clocktype 3 expects c4.
		prefs.edit().putInt("bgtype", 4).putInt("clocktype", 3).commit();
		IndiaClockSettings settings = open();
		assertEquals(R.drawable.k_5, shown(settings, R.id.selectedbg));
		assertEquals(R.drawable.c4, shown(settings, R.id.selectedclock));

		// Out-of-range values must still give a preview: the expected images are k_9 for 12 and c1
		// for -2.
		prefs.edit().putInt("bgtype", 12).putInt("clocktype", -2).commit();
		settings = open();
		assertEquals(R.drawable.k_9, shown(settings, R.id.selectedbg));
		assertEquals(R.drawable.c1, shown(settings, R.id.selectedclock));
	}

	@Test
	public void pickersSaveTappedPositionAndShowIt() {
		IndiaClockSettings settings = open();
		pick(settings, R.id.selectbg, "Select background image.", 9, 6);
		assertEquals(6, prefs.getInt("bgtype", -1));
		assertEquals(R.drawable.k_7, shown(settings, R.id.selectedbg));

		pick(settings, R.id.selectclock, "Select clock type.", 6, 5);
		assertEquals(5, prefs.getInt("clocktype", -1));
		assertEquals(R.drawable.c6, shown(settings, R.id.selectedclock));
		// Choosing a clock a second time overwrites the earlier value, and the last check shows
		// that clock picks leave bgtype at 6.
		pick(settings, R.id.selectclock, "Select clock type.", 6, 0);
		assertEquals(0, prefs.getInt("clocktype", -1));
		assertEquals(R.drawable.c1, shown(settings, R.id.selectedclock));
		assertEquals(6, prefs.getInt("bgtype", -1));
	}

	@Test
	public void promoImagesOpenTheirStoreListings() {
		IndiaClockSettings settings = open();
		int[] views = { R.id.i1, R.id.i2, R.id.i3 };
		String[] packages = { "com.example.diwaliclock", "com.example.hairstyle",
				"com.example.greenleaflivewallpaper" };
		for (int i = 0; i < views.length; i++) {
			settings.findViewById(views[i]).performClick();
			// Each tap should have started one view intent aimed at the store listing of the
			// package in the same array position.
			Intent started = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(Uri.parse("market://details?id=" + packages[i]), started.getData());
		}

		// Without a store app, a tap opens nothing and the screen stays.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric makes startActivity throw when nothing resolves the
		// intent, so these taps pass only if the click handler deals with that.
		for (int view : views) {
			settings.findViewById(view).performClick();
		}
		assertFalse(settings.isFinishing());
	}
}
