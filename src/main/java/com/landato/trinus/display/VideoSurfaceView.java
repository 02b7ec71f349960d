/*
 * Plays a video stream through MediaCodec into a surface from DistortionRenderer2, and runs a TCP
 * relay beside it. start launches three threads: a decoder that picks the first video track from a
 * MediaExtractor, waits for the renderer's surface and renders decoded buffers straight to it; a
 * reader that accepts one client on port 7778 and fills the shared buffer; and a writer that
 * accepts one client on port 7779 and sends out whatever the buffer holds. The two relay threads
 * share buffer and bufferedCount under synchronized(buffer), with a count of zero meaning empty.
 * init must run before start, and stop ends all loops through running and closes the relay
 * sockets.
 */
package com.landato.trinus.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.landato.trinus.StreamConfig;
import com.landato.trinus.StreamManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback, FramePlayer {
	/**
	 * The address the two relay sockets listen on.
	 */
	public static String relayAddress = "192.168.0.8";
	DistortionRenderer2 renderer;
	StreamManager host;
	volatile boolean running = true;
	byte[] buffer = new byte[65536];
	int bufferedCount = 0;
	LocalSocket inputServer = null;
	LocalSocket outputServer = null;

	public VideoSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void start() {
		running = true;
		System.out.println("vid surface begin");
		new Thread(){
			public void run() {
				MediaExtractor extractor = null;
				MediaCodec codec = null;
				try {
					extractor = new MediaExtractor();

					Log.i("trinuscb", "Setting media connection");
					extractor.setDataSource("http://video.example/sample/stream.ts");

					System.out.println("Track count: "+extractor.getTrackCount());

					MediaFormat format = null;
					// format keeps the last track examined; the loop stops after the first video
					// track and configures the decoder only if the renderer surface appeared
					// before running was cleared.
					for (int i = 0; i < extractor.getTrackCount(); i++) {
						format = extractor.getTrackFormat(i);
						String mime = format.getString("mime");
						System.out.println("mime found "+mime);
						System.out.println("mediaformat "+format);
						if (mime.startsWith("video/")) {
							extractor.selectTrack(i);
							Surface surface = null;
							while (running) {
								surface = renderer.getSurface() ;
								if (surface!=null) break;
								System.out.println("Surface not ready");
								// Polls every 50 ms until the GL renderer has created its surface.
								sleep(50);	
							}
							if (surface!=null) {
								codec = MediaCodec.createDecoderByType(mime);
								codec.configure(format, surface, null, 0);
								surface.release();
							}
							break;
						}
					}
					// Logs the codec-specific data as Base64 when both entries exist.
					if (format!=null && format.containsKey("csd-0") && format.containsKey("csd-1")) {
						String pps = Base64.encodeToString(format.getByteBuffer("csd-1").array(), Base64.DEFAULT);
						String sps = Base64.encodeToString(format.getByteBuffer("csd-0").array(), Base64.DEFAULT);
						System.out.println(sps);
						System.out.println(pps);
					}

					if (codec == null) {
						System.out.println("Can't find video info!");
						return;
					}

					codec.start();
					ByteBuffer[] inputBuffers  = codec.getInputBuffers();
					ByteBuffer[] outputBuffers = codec.getOutputBuffers();
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					long start = System.currentTimeMillis();

					boolean isInput = false;
					boolean firstTime = true;

					long startWhen = -1;
					while (running) {
						// Waits up to 10000 microseconds for a free input buffer; a negative index
						// means none was free.
						int inputIndex = codec.dequeueInputBuffer(10000);
						if (inputIndex >= 0) {
							if (startWhen == -1) startWhen = System.nanoTime();
							ByteBuffer inputBuffer = inputBuffers[inputIndex];
							int sampleSize = extractor.readSampleData(inputBuffer, 0);
							// A negative size means the extractor has no more samples, so the
							// decoder gets the end-of-stream flag and the loop sleeps 5 ms instead
							// of spinning.
							if (sampleSize < 0) {
								// pass the end of stream flag to the decoder
								codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								Log.i("trinuscb", "No data");
								sleep(5);

							} else {
								codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
								extractor.advance();
								isInput = true;

							}
						}
						// update frame; also when no input buffer was free, so a decoder holding all
						// its output buffers gives them back
						if (isInput || inputIndex < 0) {
							isInput = false;
							// A zero timeout returns at once; INFO_TRY_AGAIN_LATER only means no
							// output is ready yet.
							int outputIndex = codec.dequeueOutputBuffer(info, 0);
							switch (outputIndex) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								System.out.println("INFO_OUTPUT_BUFFERS_CHANGED");
								outputBuffers = codec.getOutputBuffers();
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								break;
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								break;
							default:
								if(firstTime) {
									firstTime = false;
									// Logs the time from the first input buffer to the first
									// decoded output, then stops measuring.
									Log.i("trinuscb", "Startup lag "+(System.nanoTime()-startWhen)/1000000d+" ns");
									startWhen = 0;
								}
								// Passing true renders the buffer to the configured surface as it
								// is released.
								codec.releaseOutputBuffer(outputIndex, true);
								break;
							}
						}
					}
					codec.stop();
				} catch (Exception ex) {
					System.out.println("NOBEGIN "+ex);
					ex.printStackTrace();
				} finally {
					// Both are released whether decoding ended normally or through an exception.
					if (codec != null) codec.release();
					if (extractor != null) extractor.release();
				}
			}
		}.start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				LocalSocket relay = outputServer = new LocalSocket();
				try {
					relay.connect(relayAddress, 7778, true);
					while (running) {
						synchronized(buffer) {
							// Reads only once the writer has emptied the buffer; the lock is held
							// during the blocking read, so the writer waits until the read
							// returns.
							if(bufferedCount==0) {
								bufferedCount = relay.input.read(buffer, 0, buffer.length);
								Log.d("trinuscb", "Read "+bufferedCount);
								// The sender closed its side: nothing more comes.
								if (bufferedCount < 0) {
									bufferedCount = 0;
									break;
								}
							}
						}
					}
				} catch (Exception ex) {
					Log.e("trinuscb", "Local server error", ex);
				} finally {
					relay.close();
				}
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				LocalSocket relay = inputServer = new LocalSocket();
				try {
					relay.connect(relayAddress, 7779, false);
					while (running) {
						synchronized(buffer) {
							// Sends any pending bytes, then marks the buffer empty so the reader
							// can refill it.
							if (bufferedCount>0) {
								relay.output.write(buffer, 0, bufferedCount);
								relay.output.flush();
								Log.d("trinuscb", "Wrote "+bufferedCount);
							}
							bufferedCount = 0;
						}
					}
				} catch (Exception ex) {
					Log.e("trinuscb", "Local server error", ex);
				} finally {
					relay.close();
				}
			}
		}).start();
	}

	@Override
	public void adjust(int control, int value) {
		switch (control) {
		case 15:

			break;
		case 16:

			break;

		default:
			// Other controls nudge the renderer by (value - 50) / 10000, so 50 means no change and
			// 60 gives 0.001.
			renderer.nudgeParameter(control, (value-50) / 10000.0f);
			break;
		}
	}
	
	public void setConfig(StreamConfig conf) {
		if (renderer!=null)	renderer.copyParamsTo(conf);
	}

	@Override
	public void init(StreamManager host, StreamConfig config) {
		this.host = host;
		renderer = new DistortionRenderer2(getContext(), config.displayBounds.right, config.displayBounds.bottom, false);
		setEGLContextClientVersion(2);
		setRenderer(renderer);
		System.out.println("vid surface set");
	}

	@Override
	public synchronized void stop() {
		running = false;
		// Closing the relay sockets ends a thread waiting in accept or read and frees both ports.
		if (outputServer != null) outputServer.close();
		if (inputServer != null) inputServer.close();
	}
	@Override
	public int getFrames() {
		return -1;
	}


	class LocalSocket {
		ServerSocket server = null;
		InputStream input = null;
		OutputStream output = null;
		Socket socket = null;

		public void close() {
			try {
				if (input!=null) input.close();
				if (output!=null) output.close();
				if (socket!=null) socket.close();
			} catch (IOException e) {
				Log.w("trinuscb", "Local socket close error " + e);
			}
			// The listening socket closes in its own try, so an error while closing the client
			// side does not keep the port bound.
			try {
				if (server!=null) server.close();
			} catch (IOException e) {
				Log.w("trinuscb", "Local server close error " + e);
			}
		}

		// Listens on the given address and port and accepts a single client.
		public void connect(String address, int port, boolean receive) throws IOException {
			Log.d("trinuscb", "Connecting "+address+":"+port+ " to "+(receive?"receive":"deliver"));
			// A backlog of 1 and a single accept mean only one client is served, on the given
			// address only.
			server = new ServerSocket(port, 1, InetAddress.getByName(address));
			// Weights latency highest, bandwidth second and connection time last.
			server.setPerformancePreferences(0, 2, 1);
			socket = server.accept();
			socket.setTcpNoDelay(true);
			// Only the stream for this direction is opened: receive selects input, otherwise
			// output.
			if (receive) input = new BufferedInputStream(socket.getInputStream());
			else output = new BufferedOutputStream(socket.getOutputStream());
			// A zero timeout makes reads block without limit, and with linger turned off close
			// returns without waiting for unsent data.
			socket.setSoTimeout(0);
			socket.setSoLinger(false, 10000);
			socket.setKeepAlive(false);
			Log.d("trinuscb", "Connected "+address+":"+port+ " to "+(receive?"receive":"deliver"));
		}
	}

}
