/*
 * Lets the user pick the wallpaper's background and clock style and saves each choice to the same
 * preferences file the wallpaper reads. Two previews show the saved choices. Each selector opens a
 * dialog whose grid lists the thumbnails, and a tap on a cell stores that cell's index under
 * "bgtype" or "clocktype". The tap also updates the matching preview and closes the dialog. The
 * static pickMode, set when a dialog opens, tells the shared grid adapter which preference a tap
 * belongs to. Three pulsing images each open a store page.
 */
package com.cydanor.indiaclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class IndiaClockSettings extends Activity {

	/**
	 * Grid adapter whose cells show drawable resource ids; a cell's position, not its resource id,
	 * is what gets saved.
	 */
	public final class ImageGridAdapter extends
			ArrayAdapter<Integer> {
		ArrayList<Integer> items = new ArrayList<Integer>();
		int layoutRes;
		Context context;

		public ImageGridAdapter(Context context, int layoutRes,
				ArrayList<Integer> imageIds) {

			super(context, layoutRes, imageIds);
			this.layoutRes = layoutRes;
			this.context = context;
			this.items = imageIds;
			// The context must be an Activity, as the cast shows; the settings screen passes
			// itself.
			this.inflater = ((Activity) context).getLayoutInflater();

		}

		private LayoutInflater inflater;
		private ViewHolder holder;

		public final class ViewHolder {

			ImageView image;

		}

		public final View getView(final int position, View rowView,
				ViewGroup parent) {

			// New cells are inflated and tagged with a ViewHolder; recycled cells reuse the tagged
			// holder instead of searching for the image view again.
			if (rowView == null) {
				rowView = inflater.inflate(layoutRes, parent, false);
				holder = new ViewHolder();
				holder.image = rowView.findViewById(R.id.item_image);
				rowView.setTag(holder);

			}

			else {
				holder = (ViewHolder) rowView.getTag();
			}

			holder.image.setImageResource(items.get(position));

			// A new listener is set each time a cell is bound, so a recycled view always reports
			// its current position.
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						SharedPreferences.Editor editor = prefs.edit();
						// pickMode is read at tap time; 0 updates the background preview and key,
						// anything else updates the clock ones.
						if (pickMode == 0) {
							selectedBgImage.setImageResource(items
									.get(position));
							// Positions 0 to 8 map to the wallpaper's backgrounds in the same
							// order; position 8 reaches its final else branch.
							editor.putInt("bgtype", position);
						} else {
							selectedClockImage.setImageResource(items
									.get(position));
							// Positions 0 to 5 match the wallpaper's clock branches, where 0
							// reaches the fallback that loads the first clock.
							editor.putInt("clocktype", position);
						}

						// dismiss acts on the dialog most recently opened, which is the one
						// holding this grid; commit then writes the preference synchronously.
						dialog.dismiss();
						editor.commit();
					} catch (Exception ex) {

					}

				}

			});

			return rowView;
		}

	}

	/**
	 * Static and shared with the adapter's click handler; each selector sets it before any grid
	 * cell can be tapped.
	 */
	private static int pickMode = 0;
	private LinearLayout bgSelectButton, clockSelectButton;
	private GridView gridView;
	private Dialog dialog;
	private TextView dialogTitle;
	private ArrayList<Integer> bgImages, clockImages;
	private SharedPreferences prefs;
	private int bgType = 0, clockType = 0;
	private ImageView selectedBgImage, selectedClockImage, adImage1, adImage2,
			adImage3;
	private Animation pulseAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			setContentView(R.layout.settings);

			prefs = getSharedPreferences("com.cydanor.indiaclock",
					Context.MODE_PRIVATE);

			// Scales between 100% and 90% about the view's centre; with a 300 ms duration,
			// infinite repeats and reversal, one full pulse takes 600 ms.
			pulseAnimation = new ScaleAnimation(1, 0.9f, 1, 0.9f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);

			// Setup animation

			pulseAnimation.setDuration(300);
			pulseAnimation.setInterpolator(new LinearInterpolator());
			pulseAnimation.setRepeatCount(Animation.INFINITE);
			pulseAnimation.setRepeatMode(Animation.REVERSE);

			bgImages = new ArrayList<Integer>();
			clockImages = new ArrayList<Integer>();

			// List order defines the saved index, so it must match the order of the wallpaper's
			// background branches.
			bgImages.add(R.drawable.k_1);
			bgImages.add(R.drawable.k_2);
			bgImages.add(R.drawable.k_3);
			bgImages.add(R.drawable.k_4);
			bgImages.add(R.drawable.k_5);
			bgImages.add(R.drawable.k_6);
			bgImages.add(R.drawable.k_7);
			bgImages.add(R.drawable.k_8);
			bgImages.add(R.drawable.k_9);

			// Clock thumbnails in index order; the wallpaper maps index 0 to its first clock and 1
			// to 5 to the next five.
			clockImages.add(R.drawable.c1);
			clockImages.add(R.drawable.c2);
			clockImages.add(R.drawable.c3);
			clockImages.add(R.drawable.c4);
			clockImages.add(R.drawable.c5);
			clockImages.add(R.drawable.c6);

			selectedBgImage = findViewById(R.id.selectedbg);
			selectedClockImage = findViewById(R.id.selectedclock);

			// Shows the saved background, defaulting to the first when nothing is stored; indices
			// of 8 and above show the last one.
			bgType = prefs.getInt("bgtype", 0);

			if (bgType == 0)
				selectedBgImage.setImageResource(R.drawable.k_1);
			else if (bgType == 1)
				selectedBgImage.setImageResource(R.drawable.k_2);
			else if (bgType == 2)
				selectedBgImage.setImageResource(R.drawable.k_3);
			else if (bgType == 3)
				selectedBgImage.setImageResource(R.drawable.k_4);
			else if (bgType == 4)
				selectedBgImage.setImageResource(R.drawable.k_5);
			else if (bgType == 5)
				selectedBgImage.setImageResource(R.drawable.k_6);
			else if (bgType == 6)
				selectedBgImage.setImageResource(R.drawable.k_7);
			else if (bgType == 7)
				selectedBgImage.setImageResource(R.drawable.k_8);
			else
				selectedBgImage.setImageResource(R.drawable.k_9);

			clockType = prefs.getInt("clocktype", 0);

			// Any saved index outside 0 to 5 shows the first clock, as the wallpaper also does.
			if (clockType == 0)
				selectedClockImage.setImageResource(R.drawable.c1);
			else if (clockType == 1)
				selectedClockImage.setImageResource(R.drawable.c2);
			else if (clockType == 2)
				selectedClockImage.setImageResource(R.drawable.c3);
			else if (clockType == 3)
				selectedClockImage.setImageResource(R.drawable.c4);
			else if (clockType == 4)
				selectedClockImage.setImageResource(R.drawable.c5);
			else if (clockType == 5)
				selectedClockImage.setImageResource(R.drawable.c6);
			else
				selectedClockImage.setImageResource(R.drawable.c1);

			bgSelectButton = findViewById(R.id.selectbg);

			bgSelectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog = new Dialog(IndiaClockSettings.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.selectbgdialog_layout);
					dialog.show();
					// Background mode; taps in this dialog write "bgtype".
					pickMode = 0;
					dialogTitle = dialog.findViewById(R.id.dialogtitle);
					dialogTitle.setText("Select background image.");
					gridView = dialog.findViewById(R.id.gridView1);
					gridView.setAdapter(new ImageGridAdapter(
							IndiaClockSettings.this, R.layout.grid_row, bgImages));

				}
			});

			clockSelectButton = findViewById(R.id.selectclock);

			clockSelectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog = new Dialog(IndiaClockSettings.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.selectbgdialog_layout);
					dialog.show();

					// Clock mode; taps in this dialog write "clocktype".
					pickMode = 1;

					dialogTitle = dialog.findViewById(R.id.dialogtitle);
					dialogTitle.setText("Select clock type.");
					gridView = dialog.findViewById(R.id.gridView1);
					gridView.setAdapter(new ImageGridAdapter(
							IndiaClockSettings.this, R.layout.grid_row, clockImages));

				}
			});

			adImage1 = findViewById(R.id.i1);
			adImage2 = findViewById(R.id.i2);
			adImage3 = findViewById(R.id.i3);

			// A single Animation instance is attached to all three views, so they pulse together.
			adImage1.setAnimation(pulseAnimation);
			adImage2.setAnimation(pulseAnimation);
			adImage3.setAnimation(pulseAnimation);

			adImage1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the store listing for the given package. Without an app that handles
					// market links, startActivity throws and the tap does nothing.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ "com.example.diwaliclock")));
					} catch (ActivityNotFoundException x) {
					}
				}
			});

			adImage2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ "com.example.hairstyle")));
					} catch (ActivityNotFoundException x) {
					}
				}
			});

			adImage3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ "com.example.greenleaflivewallpaper")));
					} catch (ActivityNotFoundException x) {
					}
				}
			});

		} catch (Exception x) {

		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

}
