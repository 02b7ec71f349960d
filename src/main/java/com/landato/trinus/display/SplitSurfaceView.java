/*
 * Draws side-by-side stereo frames onto a SurfaceView with Canvas, placing each half of a frame
 * into its own eye rectangle. init builds the rectangles and paints and registers HolderCallback;
 * surfaceCreated then starts a worker that takes bitmaps from FramePipeline, swaps them into frame
 * under bitmapLock and calls postInvalidate. onDraw runs drawFrame on the UI thread, which
 * releases drawPermits when done, and the worker waits for that permit before taking the next
 * bitmap, so at most one frame is pending. adjust changes scale, offset and eye mode, then
 * recomputes the eye rectangles through layoutRects.
 */
package com.landato.trinus.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landato.trinus.NetworkUtils;
import com.landato.trinus.StreamConfig;
import com.landato.trinus.FramePipeline;
import com.landato.trinus.StreamManager;
import com.landato.trinus.sensor.SensorTracker;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

// Splits the image down the middle and draws each half into its own eye area.
@SuppressLint("NewApi")
public class SplitSurfaceView extends SurfaceView implements FramePlayer {
	StreamManager host;
	StreamConfig config;
	private SurfaceHolder holder;
	volatile boolean running = true;
	Rect leftSource = null;
	Rect rightSource = null;
	Rect leftDest = null;
	Rect rightDest = null;
	Rect frameSize = null;
	/**
	 * scaleX and scaleY are the fraction of each eye area the image fills; offsetX and offsetY at
	 * 0.5 leave it centred.
	 */
	float scaleX = 0.9f;
	float scaleY = 0.9f;
	float offsetX = 0.5f;
	float offsetY = 0.5f;
	Bitmap frame = null;
	boolean swapEyes = false;
	PlaybackLoop loop = null;
	Paint paint = new Paint();
	long startTime;
	long lastTime;
	Paint overlayPaint = new Paint();
	Object frameLock = new Object();
	ArrayList<Integer> timestamps = new ArrayList<Integer>();
	int frameCount;
	public boolean visible = true;
	/**
	 * Time the current overlay started, or -1 when there is none; drawFrame removes the overlay
	 * 6000 ms after this time.
	 */
	long overlayUntil = -1;
	String overlayText;
	int rotation;
	Matrix matrix = new Matrix();
	Object bitmapLock = new Object();
	/**
	 * Starts with one permit; drawFrame releases one after every draw and the worker thread
	 * acquires and drains them.
	 */
	Semaphore drawPermits = new Semaphore(1, false);
	Rect textBounds = new Rect();

	public SplitSurfaceView(Context context) {
		super(context);
		swapEyes = false;
	}
	/**
	 * Sizes paint text so the measured string spans 0.4 of width: at size 100 a string 800 px wide
	 * with a width of 960 gives 100 * 1.2 * 0.4 = 48. With substring set, only the first half of
	 * the text is measured.
	 */
	private void fitText(String text, float width, boolean substring) {
		paint.setTextSize(100);
		if (substring) text = text.substring(0, text.length()/2);
		paint.getTextBounds(text, 0,          text.length(), textBounds);
		float correction = width / textBounds.width();
		paint.setTextSize(paint.getTextSize()*correction*0.4f);
	}

	@Override
	public void start() {
		running = true;
		frameCount = 0;
		// Pushing overlayUntil two seconds ahead keeps the default branch of adjust from showing
		// the overlay during that time.
		overlayUntil = System.currentTimeMillis() + 2000;
		loop = new PlaybackLoop(this, host, config);
		loop.startProcessing();
		// A nonzero rotation makes drawFrame rotate each eye by the head roll from SensorTracker
		// times this sign.
		rotation = config.getFakeRollSign();
	}

	@Override
	public void adjust(int control, int value) {
		switch (control) {
		case 1:
			offsetX = NetworkUtils.getScaleFactor(control, value);
			break;
		case 2:
			offsetY = NetworkUtils.getScaleFactor(control, value);
			break;
		case 5:
			scaleX = NetworkUtils.getScaleFactor(control, value);
			break;
		case 6:
			scaleY = NetworkUtils.getScaleFactor(control, value);
			break;
		case 15:
			swapEyes = true;
			loop.requestSizeReset();
			break;
		case 16:
			swapEyes = false;
			loop.requestSizeReset();
			break;
		case 17:
			// Controls 17 and 18 take value in millionths: 250000 gives offsetX 0.75 but offsetY
			// 0.25, since the horizontal one is inverted.
			offsetX = 1.0f - value/ 1E06f;
			break;
		case 18:
			offsetY = value/ 1E06f;
			break;
		case 21:
			// Maps value 0 to 1000000 onto a scale of 0.15 to 1.0, so the image never shrinks
			// below 15 percent.
			scaleX = 0.15f + (value/ 1E06f)*0.85f;
			break;
		case 22:
			scaleY = 0.15f + (value/ 1E06f)*0.85f;
			break;
		default:
			// Other controls from 1 to 12 only show a lens correction notice, and only when no
			// overlay is pending; fitText gets half the frame width because each eye shows its own
			// copy.
			if (control>=1 && control<=12 && overlayUntil<System.currentTimeMillis()) {
				overlayUntil = System.currentTimeMillis();
				overlayText = "Lens correction_is disabled";

				fitText(overlayText, frameSize.width()/2, true);
			}
			break;
		}
		// Runs after every control so a new scale or offset takes effect at the next draw.
		layoutRects();
	}

	/**
	 * Runs with bitmapLock held. onDraw already holds it and the lock is reentrant. With
	 * invertSbs the halves are crossed, so the left eye shows the right half of the frame.
	 */
	protected void drawFrame(Canvas canvas) {
		synchronized (bitmapLock) {
			// Source rectangles are rebuilt on every draw from the current frame, so frames of a
			// new size need no reset.
			if (config.invertSbs) {
				rightSource.left = 0;
				rightSource.right = frame.getWidth() / 2;
				rightSource.top = 0;
				rightSource.bottom = frame.getHeight();
				leftSource.left = frame.getWidth() / 2;
				leftSource.right = frame.getWidth();
				leftSource.top = 0;
				leftSource.bottom = frame.getHeight();
			} else {
				leftSource.left = 0;
				leftSource.right = frame.getWidth() / 2;
				leftSource.top = 0;
				leftSource.bottom = frame.getHeight();
				rightSource.left = frame.getWidth() / 2;
				rightSource.right = frame.getWidth();
				rightSource.top = 0;
				rightSource.bottom = frame.getHeight();
			}
			if (config.convertImage) {
				// Flips vertically: scaling y by -1 and then shifting by the canvas height maps y
				// to height minus y.
				canvas.scale(1,-1);
				canvas.translate(0, -canvas.getHeight());
			}
			// With swapEyes the whole frame, not one half, is drawn into each eye rectangle.
			if (swapEyes) {
				if (rotation!=0) {
			        canvas.save();
			        // Clipping to the eye rectangle before rotating keeps the rotated image from
			        // spilling into the other eye.
			        canvas.clipRect(leftDest);
					canvas.rotate(SensorTracker.lastHead[5] * rotation, leftDest.centerX(), leftDest.centerY());
					canvas.drawBitmap(frame, null, leftDest, paint);
					canvas.restore();
			        canvas.save();
			        canvas.clipRect(rightDest);
					canvas.rotate(SensorTracker.lastHead[5] * rotation, rightDest.centerX(), rightDest.centerY());
					canvas.drawBitmap(frame, null, rightDest, paint);
					canvas.restore();
				} else {
			        canvas.save();
		        	// Without rotation the clip is the whole half of the display, so an offset eye
		        	// image is cut at the centre line rather than at its own rectangle.
		        	canvas.clipRect(0, 0, frameSize.width()/2, frameSize.height());
					canvas.drawBitmap(frame, null, leftDest, paint);
					canvas.restore();
			        canvas.save();
		        	canvas.clipRect(frameSize.width()/2, 0, frameSize.width(), frameSize.height());
					canvas.drawBitmap(frame, null, rightDest, paint);
					canvas.restore();					
				}
			} else {
				if (rotation!=0) {
			        canvas.save();
			        canvas.clipRect(leftDest);
					canvas.rotate(SensorTracker.lastHead[5] * rotation, leftDest.centerX(), leftDest.centerY());
					canvas.drawBitmap(frame, leftSource, leftDest, paint);
					canvas.restore();
			        canvas.save();
			        canvas.clipRect(rightDest);
					canvas.rotate(SensorTracker.lastHead[5] * rotation, rightDest.centerX(), rightDest.centerY());
					canvas.drawBitmap(frame, rightSource, rightDest, paint);
					canvas.restore();
				} else {
			        canvas.save();
		        	canvas.clipRect(0, 0, frameSize.width()/2, frameSize.height());
					canvas.drawBitmap(frame, leftSource, leftDest, paint);
					canvas.restore();
			        canvas.save();
		        	canvas.clipRect(frameSize.width()/2, 0, frameSize.width(), frameSize.height());
					canvas.drawBitmap(frame, rightSource, rightDest, paint);
					canvas.restore();
				}
			}
			if (overlayText!=null && overlayUntil>0) {
		        canvas.save();
	        	canvas.clipRect(0, 0, frameSize.width(), frameSize.height());

				// text after the underscore goes on a second line
				String t1 = overlayText;
				String t2 = "";
				// Needs the underscore after the first character; with it at index 0 or absent,
				// the whole text stays on one line.
				int underscore = overlayText.indexOf("_");
				if (underscore>0) {
					t1 = overlayText.substring(0, underscore);
					t2 = overlayText.substring(underscore + 1, overlayText.length());
				}
				// Measures the first half of the text, as fitText did when sizing the paint, to
				// size the grey boxes behind both lines.
				paint.getTextBounds(overlayText.substring(0,overlayText.length()/2), 0,
						overlayText.length()/2, textBounds);
				// One box per eye, spanning 10 to 40 and 60 to 90 percent of the width, with the
				// text starting just inside each at 12.5 and 62.5 percent.
				canvas.drawRect(
						0.1f * frameSize.width(),
						textBounds.top + frameSize.height() / 2,
						0.4f * frameSize.width(),
						textBounds.bottom+2* textBounds.height() + frameSize.height() / 2,
						overlayPaint);

				canvas.drawRect(
						0.6f * frameSize.width(),
						textBounds.top + frameSize.height() / 2,
						0.9f * frameSize.width(),
						textBounds.bottom+2* textBounds.height() + frameSize.height() / 2,
						overlayPaint);
				canvas.drawText(t1, 0.125f * frameSize.width(), frameSize.height() / 2, paint);
				canvas.drawText(t1, 0.625f * frameSize.width(), frameSize.height() / 2, paint);

				canvas.drawText(t2, 0.125f * frameSize.width(),
						frameSize.height() / 2 + 2 * textBounds.height(), paint);
				canvas.drawText(t2, 0.625f * frameSize.width(),
						frameSize.height() / 2 + 2*textBounds.height(), paint);

				// The overlay stays until 6000 ms past overlayUntil and is then cleared here
				// during a draw.
				if (overlayUntil + 6000 < System.currentTimeMillis()) {
					overlayText = null;
					overlayUntil = -1;
				}
				canvas.restore();
			}

			frameCount++;
			// Releasing the permit lets the worker thread started in surfaceCreated fetch the next
			// frame.
			drawPermits.release();
		}
	}

	@Override
	public void init(StreamManager host, StreamConfig config) {
		this.host = host;
		this.config = config;
		startTime = System.currentTimeMillis();
		lastTime = startTime;
		// These halves are placeholders; layoutRects at the end of init replaces both.
		leftDest = new Rect(0, 0, config.displayBounds.width() / 2, config.displayBounds.height());
		rightDest = new Rect(config.displayBounds.width() / 2, 0, config.displayBounds.width(),
				config.displayBounds.height());
		leftSource = new Rect();
		rightSource = new Rect();
		// frameSize refers to the same Rect object as config.displayBounds.
		frameSize = config.displayBounds;
		this.holder = getHolder();
		holder.addCallback(new HolderCallback());
		if(config.convertImage) {
			// swap red and blue channels
			ColorMatrix colorMatrix = new ColorMatrix();
			// The first and third rows exchange the red and blue inputs while green and alpha pass
			// through.
			colorMatrix.set(new float[] {0, 0, 1, 0, 0,
					0, 1, 0, 0, 0,
					1, 0, 0, 0, 0,
					0, 0, 0, 1, 0});
			ColorMatrixColorFilter invertFilter = new ColorMatrixColorFilter(
					colorMatrix);
			paint.setColorFilter(invertFilter);
			matrix.setScale(1, -1);
			matrix.postTranslate(0, frameSize.height());
		}

		// Overlay text is drawn in this colour, since drawText uses the same paint.
		paint.setARGB(255, 104, 57, 255);
		paint.setFilterBitmap(true);
		// Anti-aliasing and dithering are only turned on at the quality setting.
		if (config.quality > 1) {
			paint.setAntiAlias(true);
			paint.setDither(true);
		}
		overlayPaint.setColor(Color.GRAY);
		layoutRects();
	}

	class HolderCallback implements SurfaceHolder.Callback {
		Thread thread;

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			setWillNotDraw(false);
			setWillNotCacheDrawing(true);
			setDrawingCacheEnabled(false);
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					FramePipeline p = FramePipeline.getInstance(config.doubleBuffering);
					while (running) {
						// Passes false for motion compensation.
						Bitmap bitmap = p.takeLatestBitmap(false);
						synchronized (bitmapLock) {
							if (bitmap != null) {
								// The previous frame goes back to the pipeline before being
								// replaced, under bitmapLock, so onDraw never draws a returned
								// bitmap.
								if (frame != null) {
									p.returnBitmap(frame);
								}
								frame = bitmap;
							}
						}
						if (bitmap != null) {
							postInvalidate();
							// wait until the frame has been drawn
							try {
								// Blocks until drawFrame releases a permit; draining drops extras
								// so each new frame waits for its own draw. An interrupt from
								// surfaceDestroyed ends the wait.
								drawPermits.acquire();
								drawPermits.drainPermits();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			thread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			// Clearing running ends the worker loop once its current wait returns.
			running = false;
			surfaceHolder.removeCallback(this);
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		}

	}

	@Override
	public synchronized void stop() {
		running = false;
		if (loop != null) {
			loop.stopProcessing();
			loop = null;
		}
	}

	public void layoutRects() {
		int fw = frameSize.width();
		int fh = frameSize.height();
		// Worked example for 1920x1080 with scale 0.9 and offset 0.5: hw 864, hh 972, margins 48
		// and 54, no shift, giving left 48,54 to 912,1026 and right 1008,54 to 1872,1026.
		int hw = (int) (scaleX * fw / 2.0f);
		int hh = (int) (scaleY * fh);
		int eyeHoriz = (fw / 2 - hw) / 2; // inside margin
		int eyeVert = (fh - hh) / 2;
		// shiftX moves the two eyes in opposite directions: offsetX above 0.5 moves the left eye
		// left and the right eye right, for example 0.75 with hw 864 gives 216 px each.
		int shiftX = (int) (offsetX * hw - hw / 2);
		int shiftY = (int) (offsetY * hh - hh / 2);
		leftDest = new Rect(eyeHoriz - shiftX, eyeVert + shiftY, fw / 2 - eyeHoriz - shiftX, fh - eyeVert
				+ shiftY);
		rightDest = new Rect(fw / 2 + eyeHoriz + shiftX, eyeVert + shiftY, fw - eyeHoriz + shiftX, fh - eyeVert
				+ shiftY);
	}

	@Override
	public int getFrames() {
		return frameCount;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (bitmapLock) {
			if (frame != null) {
				drawFrame(canvas);
			} else {
				// Logs instead of drawing when the view is invalidated before any frame has
				// arrived.
				host.log("INVOKED BUT IT WAS NULL");
			}
		}
	}
}
