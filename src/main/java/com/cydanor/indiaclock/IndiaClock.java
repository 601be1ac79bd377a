/*
 * Runs a live wallpaper that paints a scaled background and an analogue clock, refreshing about
 * every 900 ms. loadBitmaps reads the "bgtype" and "clocktype" preferences, decodes the matching
 * images and sizes them from width and height. It runs once in onCreate and again on each surface
 * or visibility change. ClockEngine.drawFrame sets three rotation matrices from the current time
 * and paints each hand into its own layer. It stacks the face and layers in faceBuffer, draws that
 * centred on the surface, and then posts itself again through its Handler.
 */
package com.cydanor.indiaclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Calendar;
import java.util.Date;

public class IndiaClock extends WallpaperService {

	/**
	 * Surface size in pixels, 480x800 until a surface reports its own; loadBitmaps sizes every
	 * bitmap from these, and drawFrame overwrites them from the locked canvas each frame.
	 */
	private int width, height;

	private Calendar calendar;
	private Bitmap clockFaceBitmap;
	private Bitmap hourHandBitmap;
	private Bitmap minuteHandBitmap;
	private Bitmap secondHandBitmap;
	/**
	 * Transparent ARGB layers, one per hand, repainted with the rotated hand every frame before
	 * being stacked onto faceBuffer.
	 */
	private Bitmap hourLayer;
	private Bitmap minuteLayer;
	private Bitmap secondLayer;
	/**
	 * Offscreen face image, allocated anew in every drawFrame call from the canvas width.
	 */
	private Bitmap faceBuffer;

	private Canvas faceCanvas;
	private Canvas hourCanvas;
	private Canvas minuteCanvas;
	private Canvas secondCanvas;

	private Date now;

	/**
	 * Static, so every engine of this service shares one background, and the last loadBitmaps call
	 * from any engine decides it.
	 */
	private static Bitmap backgroundBitmap;
	private SharedPreferences prefs;
	private int bgType = 0;
	private int clockType = 0;

	/**
	 * Hand rotations, rebuilt from scratch in each frame from the current time.
	 */
	private Matrix hourMatrix, minuteMatrix, secondMatrix;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("com.cydanor.indiaclock",
				Context.MODE_PRIVATE);
		// Defaults used by the first loadBitmaps call, before any surface size is known.
		height = 800;
		width = 480;
		loadBitmaps();
	}

	/**
	 * Re-reads both preferences on each call, so a choice saved in the settings screen appears
	 * after the next surface or visibility change. It replaces every bitmap field, so callers must
	 * not rely on bitmaps from earlier calls.
	 */
	private void loadBitmaps() {
		this.calendar = Calendar.getInstance();

		bgType = prefs.getInt("bgtype", 0);
		if (bgType == 0) {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k1);
		} else if (bgType == 1) {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k2);
		} else if (bgType == 2) {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k3);
		} else if (bgType == 3) {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k4);
		} else if (bgType == 4) {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k5);
		} else if (bgType == 5) {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k6);
		} else if (bgType == 6) {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k7);
		} else if (bgType == 7) {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k8);
		} else {
			backgroundBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.k9);
		}
		// Stretched to the whole surface, since drawFrame draws it at the origin with no scaling.
		backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width,
				height, true);

		clockType = prefs.getInt("clocktype", 0);

		// Unknown clock types fall back to the first clock
		if (clockType < 1 || clockType > 5) {
			clockFaceBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.clock1);
			hourHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.h1);
			minuteHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.m1);
			secondHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.s1);
		} else if (clockType == 1) {
			clockFaceBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.clock2);
			hourHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.h2);
			minuteHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.m2);
			secondHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.s2);
		} else if (clockType == 2) {
			clockFaceBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.clock3);
			hourHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.h3);
			minuteHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.m3);
			secondHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.s3);
		} else if (clockType == 3) {
			clockFaceBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.clock4);
			hourHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.h4);
			minuteHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.m4);
			secondHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.s4);
		} else if (clockType == 4) {
			clockFaceBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.clock5);
			hourHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.h5);
			minuteHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.m5);
			secondHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.s5);
		} else if (clockType == 5) {
			clockFaceBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.clock6);
			hourHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.h6);
			minuteHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.m6);
			secondHandBitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.s6);
		}

		// Face and hands are squares two thirds of the width; with the default width of 480 each
		// becomes 320x320.
		clockFaceBitmap = Bitmap.createScaledBitmap(clockFaceBitmap,
				(int) (this.width / 1.5), (int) (this.width / 1.5), true);
		hourHandBitmap = Bitmap.createScaledBitmap(hourHandBitmap,
				(int) (this.width / 1.5), (int) (this.width / 1.5), true);
		minuteHandBitmap = Bitmap.createScaledBitmap(minuteHandBitmap,
				(int) (this.width / 1.5), (int) (this.width / 1.5), true);
		secondHandBitmap = Bitmap.createScaledBitmap(secondHandBitmap,
				(int) (this.width / 1.5), (int) (this.width / 1.5), true);

		// Each layer matches the hand size, so a hand rotated about its own centre stays centred
		// in its layer.
		hourLayer = Bitmap.createBitmap((int) (this.width / 1.5),
				(int) (this.width / 1.5), Bitmap.Config.ARGB_8888);
		minuteLayer = Bitmap.createBitmap((int) (this.width / 1.5),
				(int) (this.width / 1.5), Bitmap.Config.ARGB_8888);
		secondLayer = Bitmap.createBitmap((int) (this.width / 1.5),
				(int) (this.width / 1.5), Bitmap.Config.ARGB_8888);

		hourMatrix = new Matrix();
		minuteMatrix = new Matrix();
		secondMatrix = new Matrix();
	}

	@Override
	public Engine onCreateEngine() {

		try {

			return new ClockEngine();

		} catch (Exception ex) {
			return new ClockEngine();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Drives the drawing loop; drawFrame both paints and schedules the next call, so starting the
	 * loop means calling drawFrame once, and stopping it means removing drawRunnable from the
	 * handler.
	 */
	final class ClockEngine extends Engine {

		private Paint paint = new Paint();
		private final Runnable drawRunnable = new Runnable() {
			public final void run() {
				drawFrame();
			}
		};
		private final SurfaceHolder holder;
		private final Handler handler;

		ClockEngine() {
			super();
			holder = getSurfaceHolder();
			// A Handler built with no arguments binds to the looper of the thread creating the
			// engine, so every scheduled frame runs on that thread.
			handler = new Handler();
		}

		/**
		 * Each inner try block swallows its own failure, so a failed matrix or layer step still
		 * leaves the background drawn and the canvas posted.
		 */
		final void drawFrame() {

			Canvas canvas = null;

			try {

				// lockCanvas returns null when no surface is ready; nothing is drawn then, but the
				// finally block still schedules the next attempt.
				canvas = holder.lockCanvas();
				if (canvas != null) {

					try {
						now = new Date();
						calendar.setTime(now);

						hourMatrix.reset();
						hourMatrix.setTranslate(0, 0);
						// Calendar.HOUR runs 0 to 11, giving 30 degrees per hour plus half a
						// degree per minute; at 3:30 the hand turns 90 + 15 = 105 degrees about
						// its centre.
						hourMatrix.postRotate(
								calendar.get(Calendar.HOUR) * 30
										+ calendar.get(Calendar.MINUTE) * 0.5f,
								hourHandBitmap.getWidth() / 2,
								hourHandBitmap.getHeight() / 2);

						minuteMatrix.reset();
						minuteMatrix.setTranslate(0, 0);
						// Six degrees per whole minute, so the hand jumps once a minute; 30
						// minutes gives 180 degrees.
						minuteMatrix.postRotate(
								calendar.get(Calendar.MINUTE) * 6f,
								minuteHandBitmap.getWidth() / 2,
								minuteHandBitmap.getHeight() / 2);

						secondMatrix.reset();
						secondMatrix.setTranslate(0, 0);
						// Six degrees per second; at 900 ms per frame a second is sometimes shown
						// twice.
						secondMatrix.postRotate(
								calendar.get(Calendar.SECOND) * 6f,
								secondHandBitmap.getWidth() / 2,
								secondHandBitmap.getHeight() / 2);
					} catch (Exception exx) {

					}

					try {

						// The canvas size can differ from the size loadBitmaps last used, for
						// example on the frame drawn just before a reload.
						height = canvas.getHeight();
						width = canvas.getWidth();
						canvas.save();
						canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
						faceBuffer = Bitmap.createBitmap(
								(int) (width / 1.5), (int) (width / 1.5),
								Bitmap.Config.ARGB_8888);
						faceCanvas = new Canvas(faceBuffer);

						try {
							faceCanvas.save();
							// CLEAR mode wipes the buffer to fully transparent pixels before the
							// face is drawn.
							faceCanvas.drawColor(Color.TRANSPARENT,
									Mode.CLEAR);
							faceCanvas.drawBitmap(
									clockFaceBitmap,
									0,
									0,
									paint);

							// These canvases wrap the shared layer bitmaps, so whatever is drawn
							// through them is what is then copied onto the face.
							hourCanvas = new Canvas(hourLayer);
							minuteCanvas = new Canvas(minuteLayer);
							secondCanvas = new Canvas(secondLayer);

							try {
								hourCanvas.save();
								hourCanvas.drawColor(Color.TRANSPARENT,
										Mode.CLEAR);
								hourCanvas.drawBitmap(hourHandBitmap,
										hourMatrix, paint);
								hourCanvas.restore();
							} catch (Exception x) {
							}

							try {
								minuteCanvas.save();
								minuteCanvas.drawColor(Color.TRANSPARENT,
										Mode.CLEAR);
								minuteCanvas.drawBitmap(minuteHandBitmap,
										minuteMatrix, paint);

								minuteCanvas.restore();
							} catch (Exception x) {
							}

							try {
								secondCanvas.save();
								secondCanvas.drawColor(Color.TRANSPARENT,
										Mode.CLEAR);
								secondCanvas.drawBitmap(secondHandBitmap,
										secondMatrix, paint);

								secondCanvas.restore();
							} catch (Exception x) {
							}
							// The layers are drawn onto the face after they are repainted above, so
							// each frame shows the hand rotations of its own time.
							faceCanvas
									.drawBitmap(
											hourLayer,
											faceCanvas.getWidth() / 2
													- hourHandBitmap.getWidth()
													/ 2, 0,
											paint);
							faceCanvas
									.drawBitmap(
											minuteLayer,
											faceCanvas.getWidth()
													/ 2
													- minuteHandBitmap
															.getWidth() / 2, 0,
											paint);
							faceCanvas
									.drawBitmap(
											secondLayer,
											faceCanvas.getWidth()
													/ 2
													- secondHandBitmap
															.getWidth() / 2, 0,
											paint);
							faceCanvas.restore();
						} catch (Exception exx) {
						}

						// Centres the face; with a 480x800 surface the 320-pixel face lands at x =
						// (480 - 320) / 2 = 80 and y = (800 - 320) / 2 = 240.
						canvas.drawBitmap(faceBuffer,
								(int) (width - width / 1.5) / 2,
								(int) (height - width / 1.5) / 2, paint);
						canvas.restore();

					} catch (Exception e) {
						// A failure anywhere in the painting block is logged with its message, and
						// the canvas is still posted by the finally block.
						Log.e("Exception in drawPattern()", e.getMessage());
					}
				}
			} finally {

				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}

				// Removing any pending post first keeps at most one frame queued, even when
				// drawFrame is also called directly by offset, surface or visibility events.
				handler.removeCallbacks(drawRunnable);
				handler.postDelayed(drawRunnable, 900);
			}
		}

		@Override
		public final void onCreate(SurfaceHolder holder) {
			try {
				super.onCreate(holder);
				setTouchEventsEnabled(true);
			} catch (Exception ex) {

			}
		}

		@Override
		public final void onDestroy() {
			try {
				super.onDestroy();
				// Stops the self-rescheduling loop so no frame is posted after the engine is gone.
				handler.removeCallbacks(drawRunnable);
			} catch (Exception ex) {

			}
		}

		public final Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public final void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {

			try {
				// Each scroll of the home screen triggers an immediate extra redraw. While hidden
				// nothing draws, so the loop that hiding cancelled stays stopped.
				if (isVisible()) {
					drawFrame();
				}
			} catch (Exception ex) {
			}

		}

		@Override
		public final void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			try {
				super.onSurfaceChanged(holder, format, width, height);
				// The frame drawn here still uses bitmaps sized for the previous dimensions; the
				// reload that follows is used from the next scheduled frame.
				IndiaClock.this.height = height;
				IndiaClock.this.width = width;
				drawFrame();
				loadBitmaps();
			} catch (Exception ex) {
			}
		}

		@Override
		public final void onSurfaceCreated(SurfaceHolder holder) {
			try {
				super.onSurfaceCreated(holder);
				// Starts the drawing loop as soon as a surface exists, then reloads the bitmaps
				// from the saved preferences.
				drawFrame();
				loadBitmaps();
			} catch (Exception x) {

			}
		}

		@Override
		public final void onSurfaceDestroyed(SurfaceHolder holder) {
			try {
				super.onSurfaceDestroyed(holder);
				// Cancels the pending frame, since there is no surface left to lock.
				this.handler.removeCallbacks(drawRunnable);
			} catch (Exception ex) {
			}
		}

		@Override
		public final void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}

		@Override
		public final void onVisibilityChanged(boolean visible) {
			try {
				// Becoming visible restarts the loop with an immediate frame; hiding cancels the
				// queued frame, so nothing draws while hidden.
				if (visible) {
					drawFrame();
				} else {
					handler.removeCallbacks(drawRunnable);
				}
				// Runs on every visibility change, so preferences saved while the wallpaper was
				// hidden show up once it reappears, from the frame after the immediate one.
				loadBitmaps();
			} catch (Exception x) {

			}
		}

	}

}
