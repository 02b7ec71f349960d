/*
 * Shows streamed frames through an OpenGL ES 2 DistortionRenderer, drawing only on demand. init
 * configures the GL surface and must run before start, which starts a PlaybackLoop and a
 * preparation thread. That thread takes the newest bitmap from the shared FramePipeline, hands it
 * to the GL thread with queueEvent and requestRender, then blocks on the renderer's frameSemaphore
 * so frames are not queued faster than they are drawn. When the eye mode changes, sizePending
 * makes the thread skip one frame, record its size and refit the surface on the UI thread.
 */
package com.landato.trinus.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.landato.trinus.StreamConfig;
import com.landato.trinus.FramePipeline;
import com.landato.trinus.StreamManager;
import com.landato.trinus.sensor.SensorTracker;

@SuppressLint("NewApi")
public class GlSurfaceView extends GLSurfaceView implements FramePlayer {
	DistortionRenderer renderer;
	StreamManager host;
	StreamConfig config;
	Thread drawThread;
	volatile boolean running = true;
	Bitmap bitmap = null;
	boolean firstFrame = false;
	PlaybackLoop loop = null;
	FrameUpload uploader = new FrameUpload();
	SizeFitter sizeFitter = new SizeFitter();
	/**
	 * Size of the last frame seen while sizePending was set; SizeFitter reads it on the UI thread.
	 */
	int frameWidth = -1;
	int frameHeight = -1;
	boolean swapEyes = false;
	/**
	 * Starts true so the first frame fixes the surface size before any frame is uploaded.
	 */
	boolean sizePending = true;

	public GlSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void start() {
		running = true;
		loop = new PlaybackLoop(this, host, config);
		loop.startProcessing();
		startThread();
	}

	@Override
	public void adjust(int control, int value) {
		switch (control) {
		// Controls 15 and 16 set or clear eye swapping; either way the surface size is recomputed
		// from the next frame and the playback loop is asked to reset its size.
		case 15:
			renderer.setEyeFlag(true);
			swapEyes = true;
			sizePending = true;
			loop.requestSizeReset();
			break;
		case 16:
			renderer.setEyeFlag(false);
			swapEyes = false;
			sizePending = true;
			loop.requestSizeReset();
			break;
		default:
			// Any other control goes to the renderer divided by one million, so a value of 250000
			// sets 0.25.
			renderer.setParameter(control, value / 1E06f);
			break;
		}
	}
	public void setConfig(StreamConfig conf) {
		if (renderer!=null)	renderer.saveParams(conf);
	}

	@Override
	public void init(StreamManager host, StreamConfig config) {
		this.host = host;
		this.config = config;
		renderer = new DistortionRenderer(host, config);
		getHolder().setFormat(PixelFormat.RGBA_8888);
		setEGLConfigChooser(new EglConfigChooser(host, 8, 8, 8, 0, 0, 0));
		setEGLContextClientVersion(2);
		setRenderer(renderer);
		// With RENDERMODE_WHEN_DIRTY a frame is drawn only when the preparation thread calls
		// requestRender.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setWillNotDraw(false);
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);
		setSaveEnabled(false);
	}

	@Override
	public synchronized void stop() {	
		running = false;
		try {
			if (loop != null) {
				loop.stopProcessing();
				loop = null;
			}
		} catch (Exception ex) {

		}
		// Interrupting the thread breaks its wait on frameSemaphore, and because running is
		// already false the loop then exits.
		stopThread();
	}

	public void startThread() {
		drawThread = new Thread(new Runnable() {
			@Override
			public void run() {
				FramePipeline p = FramePipeline.getInstance(config.doubleBuffering);
				while (running) {
					Bitmap bitmap = p.takeLatestBitmap(config.motionCompensation);
					if (bitmap != null) {
						// The frame that triggers a resize is not shown; it only supplies the
						// width and height for SizeFitter.
						if (sizePending) {
							frameWidth = bitmap.getWidth();
							frameHeight = bitmap.getHeight();
							host.activity.runOnUiThread(sizeFitter);
							sizePending = false;
						} else {
							// A single FrameUpload is reused, so its bitmap field is set before
							// queueEvent and cleared by its run on the GL thread.
							uploader.bitmap = bitmap;
							queueEvent(uploader);
							requestRender();
							if (config.motionCompensation) renderer.decayMotion();
							try {
								// acquire blocks until a permit exists; drainPermits then drops
								// any extras so the next pass waits for a fresh release instead of
								// running ahead.
								renderer.frameSemaphore.acquire();
								renderer.frameSemaphore.drainPermits();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else if (config.motionCompensation) {
						// With no new bitmap, sensor motion is fed to the renderer and a redraw is
						// requested only when a permit is already available, so this path does not
						// block waiting for one.
						float[] results = SensorTracker.getFastMotionDelta();
						if (results != null) {
							renderer.addMotion(results[0], results[1]);
							if (renderer.frameSemaphore.availablePermits() > 0) {
								requestRender();
								try {
									renderer.frameSemaphore.acquire();
									renderer.frameSemaphore.drainPermits();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		});
		drawThread.setName("DisplayPreparationThread");
		drawThread.start();
	}

	public void stopThread() {
		if (drawThread != null && drawThread.isAlive()) {
			drawThread.interrupt();
		}
	}

	// Sets a fixed surface size matching the frame size and the surface aspect ratio.
	class SizeFitter implements Runnable {
		@Override
		public void run() {
			Rect size =	getHolder().getSurfaceFrame();		
				// Example with a 2560x1440 surface and a 1280x720 frame: the size stays 1280x720.
				// With swapped eyes, the width doubles and is capped at 1920, so height =
				// 1440/2560 * 1920 = 1080. At the quality setting, only surfaces taller than
				// 1080 are limited: 2560x1440 becomes 1920x1080.
				if (config.isSpeedOrBalanced()) {
					float optimalWidth = frameWidth;
					float optimalHeight = frameHeight;
					if (swapEyes) {
						optimalWidth = Math.min(1920.0f, optimalWidth * 2);
					}
					// Example at the speed or balanced setting: a 1280x720 frame on a 2560x1600
					// surface gives 1.6 * 720 = 1152, which 1280 is not below, so height becomes
					// 1600 / 2560 * 1280 = 800 and the buffer is 1280x800.
					if (optimalWidth < size.width() / (float) size.height() * optimalHeight) {
						// too narrow
						optimalWidth = size.width() / (float) size.height() * optimalHeight;
					} else {
						optimalHeight = size.height() / (float) size.width() * optimalWidth;
					}						
					Log.d("trinuscb", "Surface size "+ optimalWidth+ "x"+optimalHeight  + " bmp " +frameWidth+"x"+frameHeight + " original "
							+ size.width() + 
							"x"+ size.height());

					// setFixedSize makes the surface buffer this size, and the system scales it to
					// fill the view.
					getHolder().setFixedSize((int) optimalWidth, (int) optimalHeight);					
				} else if (size.height()>1080) {					
					float optimalWidth = (size.width()/(float) size.height())*1080;
					float optimalHeight = 1080;
					Log.d("trinuscb", "QHD Surface size "+ optimalWidth+ "x"+optimalHeight  + " bmp " +frameWidth+"x"+frameHeight + " original "
							+ size.width() + 
							"x"+ size.height());
					getHolder().setFixedSize((int) optimalWidth, (int) optimalHeight);						
				}
		}
	}

	class FrameUpload implements Runnable {
		public Bitmap bitmap = null;

		@Override
		public void run() {
			// Runs on the GL thread through queueEvent; clearing the field drops this reference
			// once the bitmap is handed over.
			renderer.setBitmap(bitmap);
			bitmap = null;
		}
	}

	@Override
	public int getFrames() {
		return renderer.getFrameCount();
	}

}
