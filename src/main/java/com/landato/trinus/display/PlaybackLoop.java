/*
 * Background thread that decodes compressed frames from the shared FramePipeline into Bitmaps and
 * publishes the newest one with setLatestBitmap. Each frame buffer holds a 4-byte length followed
 * by the encoded image, and decoding writes into bitmaps taken from the pipeline's pool through
 * inBitmap. With doubleBuffering, startProcessing chains two instances that run
 * processFramesSynced and share the static timestamp, reset flag and locks. Otherwise a single
 * thread runs processFrames. A pending size reset turns the next frame into a bounds-only decode
 * that resizes the bitmap pool. Call startProcessing, then stopProcessing.
 */
package com.landato.trinus.display;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.landato.trinus.FramePipeline;
import com.landato.trinus.StreamConfig;
import com.landato.trinus.StreamManager;
import com.landato.trinus.sensor.SensorTracker;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class PlaybackLoop extends Thread {
	boolean frameSkip;
	FramePipeline bufferPool;
	/**
	 * Written by stopProcessing on another thread and read on every loop pass, which is why it is
	 * volatile.
	 */
	volatile boolean running = true;
	StreamManager logger;
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	Bitmap reusableBitmap = null;
	Bitmap decodedBitmap = null;
	/**
	 * Set to 1 on API level 11 and above, where BitmapFactory.Options.inBitmap exists; a decode
	 * failure lowers 2 to 1.
	 */
	int bufferMode = 0;
	boolean preferQuality;
	boolean motionBoost = false;
	FramePlayer listener;
	StreamConfig settings = null;
	/**
	 * Static, so a reset requested on one instance applies to every worker.
	 */
	static boolean sizeResetPending;
	Bitmap.Config pixelConfig = Bitmap.Config.RGB_565;
	/**
	 * Static timestamp of the last published frame, shared by all synced workers; frames below it
	 * are skipped and equal ones are not published.
	 */
	static long lastTimestamp;


	public PlaybackLoop(FramePlayer listener, StreamManager logger,
			StreamConfig settings) {
		super();
		this.settings = settings;
		this.logger = logger;
		this.listener = listener;
		this.frameSkip = settings.frameSkip;
		this.motionBoost = settings.motionBoost;
		this.preferQuality = !settings.isSpeedOrBalanced();
		// Overrides the RGB_565 default, so decoding targets ARGB_8888 and the pooled bitmaps have
		// to match that config.
		pixelConfig = Bitmap.Config.ARGB_8888;
		decodeOptions.inDither = false;
		decodeOptions.inSampleSize = 1;
		decodeOptions.inScaled = false;
		// inBitmap reuse needs mutable bitmaps.
		decodeOptions.inMutable = true;
		decodeOptions.inTempStorage = null;
		bufferMode = 0;
		decodeOptions.inPreferredConfig = pixelConfig;
		if (Build.VERSION.SDK_INT >= 10) {
			decodeOptions.inPreferQualityOverSpeed = preferQuality;
		}
		if (Build.VERSION.SDK_INT >= 11) {
			bufferMode = 1;
			logger.log("Using bitmap buffer");
		} else {
			logger.log("NOT using bitmap buffer");
		}
	}

	static Object instanceLock=new Object();
	private void processFrames() {
		logger.log("Image processor running (nb)");
		bufferPool = FramePipeline
				.getInstance(settings.doubleBuffering);
		sizeResetPending = true;
		
		while (running) {
			// Null means no frame is ready; the else branch waits 16 ms and polls again.
			ByteBuffer frameToConsume = bufferPool.takeOutputBuffer();
			if (frameToConsume != null) {
				frameToConsume.position(0);
				// Length of the encoded image starting at byte 4 of the backing array; 0 marks an
				// empty buffer, which is handed back and retried after 1 ms.
				int frameSize = frameToConsume.getInt();
				if (frameSize != 0) {
					// inSampleSize 2 halves both dimensions, e.g. 1920x1080 decodes to 960x540.
					if (motionBoost && (SensorTracker.encodedMagnitude > 234
							|| settings.quality == 0)) {
						decodeOptions.inSampleSize = 2;
					} else {
						decodeOptions.inSampleSize = 1;
					}
					try {
						if (sizeResetPending) {
							// only read the frame bounds to size the bitmap pool
							decodeOptions.inSampleSize = 1;
							Log.i("trinuscb", "Size reset");
							decodeOptions.inBitmap = null;
							decodeOptions.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(
									frameToConsume.array(), 4,
									frameSize, decodeOptions);
							// The pool is sized at full resolution, and this frame is dropped
							// rather than shown.
							bufferPool.prefillBitmaps(decodeOptions.outWidth,
									decodeOptions.outHeight);
							decodeOptions.inJustDecodeBounds = false;
							sizeResetPending = false;
							bufferPool.setSpareBuffer(frameToConsume);
							Thread.sleep(1);
							continue;
						}
						// With no free pooled bitmap the frame is dropped and the buffer returned.
						reusableBitmap = bufferPool.pollFreeBitmap();

						decodeOptions.inBitmap = reusableBitmap;
						if (reusableBitmap == null) {
							bufferPool.setSpareBuffer(frameToConsume);
							Thread.sleep(1);
							continue;
						}
						decodedBitmap = BitmapFactory.decodeByteArray(
								frameToConsume.array(), 4, frameSize,
								decodeOptions);
						
						Log.d("trinuscb", "image from buffer length "
								+ frameSize + " " + decodedBitmap+" "+reusableBitmap);
						bufferPool.setLatestBitmap(decodedBitmap);

					} catch (Exception ex) {
						// Re-measures this frame so refreshBitmap can rebuild the failed pool
						// bitmap at the frame's actual size. decodedBitmap in the log may still
						// come from an earlier frame.
						decodeOptions.inBitmap = null;
						decodeOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(
								frameToConsume.array(), 4, frameSize,
								decodeOptions);
						decodeOptions.inJustDecodeBounds = false;
						
						logger.log(
								decodeOptions.inSampleSize
										+ " Could not decode frame"
										+ (decodedBitmap == null ? " No decoded bitmap at all "
												: (" " + decodedBitmap
														.getWidth()
														+ "x"
														+ decodedBitmap
																.getHeight()
														+ ":"
														+ decodedBitmap
																.getConfig()
														+ ":" + decodedBitmap
																.getDensity()))
										+ (reusableBitmap == null ? " No bitmap buffer "
												: (" vs expected "
														+ reusableBitmap
																.getWidth()
														+ "x"
														+ reusableBitmap
																.getHeight()
														+ ":"
														+ reusableBitmap
																.getConfig()
														+ ":" + reusableBitmap
																.getDensity())));
						ex.printStackTrace();
						bufferPool.refreshBitmap(reusableBitmap,decodeOptions.outWidth,decodeOptions.outHeight);
						if (bufferMode == 2) {
							bufferMode = 1;
						}
						// A failed half-size decode turns motionBoost off for the rest of this
						// instance's life.
						if (decodeOptions.inSampleSize == 2) {
							motionBoost = false;
							logger.log("Disabling motionBoost (not supported?)");
							decodeOptions.inSampleSize = 1;
						}

					}
					// Reached after both success and failure, so the buffer always goes back to
					// the pipeline.
					bufferPool.setSpareBuffer(frameToConsume);
				} else {
					bufferPool.setSpareBuffer(frameToConsume);
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	static Object decodeLock=new Object();
	PlaybackLoop helper;
	private void processFramesSynced() {
		if(this==helper){
			try {
				Thread.sleep(3*4);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.log("Image processor running");
		bufferPool = FramePipeline
				.getInstance(settings.doubleBuffering);
		sizeResetPending = true;
		// Worker names come from startWorkers; only the "first" worker resizes the pool.
		boolean first=getName().equals("first");
		while (running) {
			FramePipeline.TimedBuffer tb = bufferPool.pollPendingBuffer();
			if (tb != null) {
				tb.data.position(0);
				int frameSize = tb.data.getInt();
				// Example with lastTimestamp 1000: a frame stamped 990 is skipped here, one
				// stamped 1000 is decoded but not published (strict comparison below), and 1010 is
				// published.
				if (frameSize != 0 && tb.timestampMs >= lastTimestamp) {
					if (motionBoost && (SensorTracker.encodedMagnitude > 234
							|| settings.quality == 0)) {
						decodeOptions.inSampleSize = 2;
					} else {
						decodeOptions.inSampleSize = 1;
					}
					
					try {
						// Makes checking and clearing the reset flag exclusive. The other worker
						// sleeps 10 ms while holding the lock and hands its buffer back, so frames
						// that arrive during a reset are dropped.
						synchronized (decodeLock) {
							if (sizeResetPending) {
								// only the first worker sizes the bitmap pool, the others wait
								if(first) {
									decodeOptions.inSampleSize = 1;
									Log.i("trinuscb", "Size reset");
									decodeOptions.inBitmap = null;
									decodeOptions.inJustDecodeBounds = true;
									BitmapFactory.decodeByteArray(
											tb.data.array(), 4, frameSize,
											decodeOptions);
									bufferPool.prefillBitmaps(decodeOptions.outWidth,
											decodeOptions.outHeight);
									decodeOptions.inJustDecodeBounds = false;
									sizeResetPending = false;
								}else{
									Thread.sleep(10);
								}
								bufferPool.returnBuffer(tb);
								Thread.yield();
								continue;
							}
						}
						reusableBitmap = bufferPool.pollFreeBitmap();

						decodeOptions.inBitmap = reusableBitmap;
						if (reusableBitmap == null) {
							// No free bitmap: the stats are logged and the frame is dropped.
							Log.w("trinuscb", "FrameSkip>>>>>"+bufferPool.getQueueStats());
							bufferPool.returnBuffer(tb);
							Thread.sleep(5);
							continue;
						}
						decodedBitmap = BitmapFactory.decodeByteArray(
								tb.data.array(), 4, frameSize, decodeOptions);
						// only publish frames newer than the last one shown; the check and the
						// publish are one step, so two workers cannot publish out of order
						boolean newer;
						synchronized (instanceLock) {
							newer = tb.timestampMs > lastTimestamp;
							if (newer) {
								bufferPool.setLatestBitmap(decodedBitmap);
								lastTimestamp = tb.timestampMs;
							}
						}
						if (!newer) {
							try {
								Thread.sleep(16);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// A stale decode gives its bitmap straight back to the pool instead of
							// publishing it.
							bufferPool.returnBitmap(decodedBitmap);
						}

					} catch (Exception ex) {
						decodeOptions.inBitmap = null;
						decodeOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(tb.data.array(), 4,
								frameSize, decodeOptions);
						decodeOptions.inJustDecodeBounds = false;
						logger.log(decodeOptions.inSampleSize
								+ " Could not decode frame"
								+ (decodedBitmap == null ? " No decoded bitmap at all "
										: (" "
												+ decodedBitmap.getWidth()
												+ "x"
												+ decodedBitmap.getHeight()
												+ ":"
												+ decodedBitmap.getConfig()
												+ ":" + decodedBitmap
												.getDensity())) + (reusableBitmap == null ? " No bitmap buffer "
								: (" vs expected "
										+ reusableBitmap.getWidth()
										+ "x"
										+ reusableBitmap.getHeight()
										+ ":"
										+ reusableBitmap.getConfig()
										+ ":" + reusableBitmap
										.getDensity())));
						ex.printStackTrace();
						bufferPool.refreshBitmap(reusableBitmap,decodeOptions.outWidth,decodeOptions.outHeight);
						if (bufferMode == 2) {
							bufferMode = 1;
						}
						if (decodeOptions.inSampleSize == 2) {
							motionBoost = false;
							logger.log("Disabling motionBoost (not supported?)");
							decodeOptions.inSampleSize = 1;
						}

					}
					bufferPool.returnBuffer(tb);

				} else {
					// Empty or older-than-published frame: returned unused, then a 16 ms wait.
					bufferPool.returnBuffer(tb);
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
				}
			}

		}

	}


	public void startProcessing(){
		// doubleBuffering starts two threads. A count of 0 gives one thread, since the count is
		// decremented before any helper is made.
		startWorkers(settings.doubleBuffering?2:0);
	}
	
	/**
	 * Recursive: with 2, the count drops to 1, so a helper is made and called with 1, which drops
	 * to 0 and makes no helper, giving two threads. Each instance names itself "first", then the
	 * caller renames its helper "second".
	 */
	public void startWorkers(int workers){
		setName("first");
		workers--;
		if(workers>0){
			helper=new PlaybackLoop(listener,logger,settings);
			helper.startWorkers(workers);
			helper.setName("second");
		}
		// Reset before start in case stopProcessing cleared it. A Thread can be started only once,
		// so restarting needs a new instance.
		running = true;
		this.start();
	}
	
	/**
	 * Stops the helper chain first, then waits up to 1 s for this thread, interrupts it to break
	 * any sleep, and allows another 500 ms if it is still alive.
	 */
	public void stopProcessing() {
		running = false;
		if(helper!=null){
			helper.stopProcessing();
		}
		synchronized (this) {
			try {
				this.join(1000);
			} catch (Exception ex) {
			}
			this.interrupt();
			if (this.isAlive()) {
				try {
					Thread.sleep(500);
					logger.log("waiting image processor death");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			logger.log("Image processor stopped " + (!this.isAlive()));
		}
	}

	/**
	 * Sets the shared static flag, so every worker sees the reset.
	 */
	public void requestSizeReset() {
		sizeResetPending = true;

	}
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

		// Replaces the priority set just above with the higher urgent-audio level.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		this.setPriority(Thread.MAX_PRIORITY);
		if (settings.doubleBuffering) {
			processFramesSynced();
		
		} else {
			processFrames();
		
		}
		
		logger.log("Image processor stopping");
	}
	
}
