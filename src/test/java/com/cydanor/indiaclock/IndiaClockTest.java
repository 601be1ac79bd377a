/*
 * Drives the wallpaper engine as the system would and checks what it draws into a bitmap the test
 * owns. The start helper builds the service and engine, swaps in a fake SurfaceHolder whose
 * lockCanvas counts frames and returns a canvas on that bitmap, then runs the create and surface
 * callbacks. After that, visibility changes and main-looper time trigger frames. Checks sample
 * single pixels at a distance and clock angle from the centre, with sizes scaled from the surface
 * width, and compare them with the placeholder art colours. Preferences are written directly or
 * through the settings screen.
 */
package com.cydanor.indiaclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Jobs 2 and 3: the wallpaper, driven as the system drives it, draws on a surface of the test's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndiaClockTest {

	// The colours of the placeholder art: hands h/m/s, backgrounds k4, k6, k9, faces clock1, clock3.
	private static final int HOUR = 0xFF000000, MINUTE = 0xFFD50000, SECOND = 0xFF2962FF;
	private static final int K4 = 0xFFF57F17, K6 = 0xFF006064, K9 = 0xFF263238;
	private static final int CLOCK1 = 0xFFFFFFFF, CLOCK3 = 0xFFB3E5FC;

	private IndiaClock.ClockEngine engine;
	private Bitmap surface;
	/**
	 * Counted by the fake holder on each lockCanvas; start does not reset it, so tests zero it
	 * before measuring.
	 */
	private int frames;

	private void save(int bgType, int clockType) {
		RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.cydanor.indiaclock", Context.MODE_PRIVATE).edit()
				.putInt("bgtype", bgType).putInt("clocktype", clockType).commit();
	}

	/** Starts the service and one engine on a width x height surface, up to its first showing. */
	private void start(int width, int height) throws Exception {
		IndiaClock service = Robolectric.setupService(IndiaClock.class);
		engine = (IndiaClock.ClockEngine) service.onCreateEngine();
		surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				frames++;
				return new Canvas(surface);
			}
		};
		// The engine draws through its own holder field, which is replaced by reflection so that
		// its frames go to the fake holder's canvas.
		Field field = IndiaClock.ClockEngine.class.getDeclaredField("holder");
		field.setAccessible(true);
		field.set(engine, holder);
		// Follows the system's order: engine created, then surface created, then the surface size
		// given.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Angles run clockwise from twelve o'clock and y grows downwards, hence sin for x and minus
	 * cos for y; at 90 degrees and distance 50 the point is 50 pixels right of centre.
	 */
	private int pixel(double distance, double degrees) {
		double radians = Math.toRadians(degrees);
		return surface.getPixel((int) Math.round(surface.getWidth() / 2 + distance * Math.sin(radians)),
				(int) Math.round(surface.getHeight() / 2 - distance * Math.cos(radians)));
	}

	/** A hand's colour shows along its angle; where a hand drawn over it lies close by, a hand's. */
	private void assertHand(int face, int colour, double distance, double degrees, double... later) {
		int seen = pixel(distance, degrees);
		for (double other : later) {
			// Smallest angle between the two hands, folded into 0 to 180: degrees 10 and other 350
			// give ((340 % 360 + 540) % 360 - 180) = -20, so they are 20 apart and this hand
			// counts as covered.
			double apart = Math.abs(((other - degrees) % 360 + 540) % 360 - 180);
			if (apart < 30) {
				// A covered hand may show the colour of the hand drawn over it, so the only check
				// is that something other than the face is there.
				assertNotEquals(face, seen);
				return;
			}
		}
		assertEquals(Integer.toHexString(seen), colour, seen);
	}

	/** Shows the wallpaper and checks its first visible frame against the time it was drawn at. */
	private void assertFirstFrame(int background, int face) {
		Calendar before, after;
		// Retried until the frame was drawn within one clock second, so the expected hand angles
		// match the time the engine read.
		do {
			before = Calendar.getInstance();
			engine.onVisibilityChanged(true);
			after = Calendar.getInstance();
		} while (before.get(Calendar.SECOND) != after.get(Calendar.SECOND));

		// Clock sizes scale from the width: a width of 480 gives size 320, with the face checked
		// about 147 pixels out and the background about 170.
		double size = surface.getWidth() / 1.5;
		assertEquals(background, surface.getPixel(2, 2));
		assertEquals(background, surface.getPixel(surface.getWidth() - 3, surface.getHeight() - 3));
		for (int degrees = 0; degrees < 360; degrees += 90) {
			assertEquals(face, pixel(0.46 * size, degrees));
			assertEquals(background, pixel(0.53 * size, degrees));
		}
		// Calendar.HOUR is on a 12-hour scale; at 3:20 the hour hand sits at 3 * 30 + 20 * 0.5 =
		// 100 degrees.
		double hour = after.get(Calendar.HOUR) * 30 + after.get(Calendar.MINUTE) * 0.5;
		double minute = after.get(Calendar.MINUTE) * 6, second = after.get(Calendar.SECOND) * 6;
		assertHand(face, HOUR, 0.14 * size, hour, minute, second);
		assertHand(face, MINUTE, 0.30 * size, minute, second);
		assertHand(face, SECOND, 0.39 * size, second);
		engine.onDestroy();
	}

	@Test
	public void firstVisibleFrameShowsSavedChoicesAtCurrentTime() throws Exception {
		save(3, 2);
		start(480, 800);
		assertFirstFrame(K4, CLOCK3);

		save(12, -2);
		start(720, 1280);
		assertFirstFrame(K9, CLOCK1);
	}

	@Test
	public void redrawsEvery900msOnlyWhileVisible() throws Exception {
		start(480, 800);
		engine.onVisibilityChanged(true);
		engine.onVisibilityChanged(false);
		frames = 0;
		// An offset change while hidden must draw nothing, and so must the next five seconds.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -120, 0);
		idle(5000);
		assertEquals(0, frames);

		engine.onVisibilityChanged(true);
		// Becoming visible draws at once, then one frame every 900 ms: 900 ms adds the second
		// frame and a further 1800 ms adds two more.
		assertEquals(1, frames);
		idle(900);
		assertEquals(2, frames);
		idle(1800);
		assertEquals(4, frames);

		engine.onDestroy();
		// After onDestroy the schedule must stop, so the count stays at 4.
		idle(5000);
		assertEquals(4, frames);
	}

	@Test
	public void backgroundPickedInSettingsShowsAfterNextVisibilityChange() throws Exception {
		start(480, 800);
		engine.onVisibilityChanged(true);
		engine.onVisibilityChanged(false);

		IndiaClockSettings settings = Robolectric.setupActivity(IndiaClockSettings.class);
		settings.findViewById(R.id.selectbg).performClick();
		idle(0);
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
		// Position 5 is saved as bgtype 5, whose expected background is the k6 colour.
		grid.getChildAt(5).performClick();

		engine.onVisibilityChanged(true);
		// Leaves time for one redraw after the engine becomes visible again, after which the
		// corner pixel must show the new background.
		idle(900);
		assertEquals(K6, surface.getPixel(2, 2));
		engine.onDestroy();
	}
}
