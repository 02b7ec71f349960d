/*
 * Receives video frames over the config connection after StreamManager hands it over. onConnected
 * starts a listener thread that repeatedly sends a ping request, reads a 4-byte size header and
 * then that many payload bytes into buffers borrowed from the shared FramePipeline. Completed
 * frames go to the pipeline for display, either as the single output buffer or, with double
 * buffering, as timestamped queued buffers; incomplete or empty reads give the buffer back. Header
 * values above 1500000 are not frames but commands, which are forwarded to
 * StreamManager.onCommand. The volatile running flag, cleared by stopStream from another thread,
 * ends the loop.
 */
package com.landato.trinus;

import com.landato.trinus.connection.Connection;
import com.landato.trinus.connection.ConnectionListener;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoStreamer implements ConnectionListener {
    Thread streamer = null;
    /**
     * Written by stopStream and read by the listener loop on another thread, hence volatile;
     * errors that occur after it is false are not reported.
     */
    volatile boolean running = false;
    StreamConfig config = null;
    StreamManager manager = null;
    DatagramSocket socket = null;
    Connection connection;
    /**
     * 1500000-byte buffer, the same as the largest accepted frame size.
     */
    ByteBuffer buffer = ByteBuffer.wrap(new byte[1500000]);
    FramePipeline frames;
    StreamListenerThread listener;

    /**
     * Clears running and waits 100 ms, then gives the listener up to 200 ms to finish before
     * interrupting it; the join and interrupt are skipped when the caller is the listener thread
     * itself.
     */
    public void stopStream() {
        synchronized(this) {
            running = false;
            synchronized(this) {
                try {
                    manager.log("Stopping stream");
                    Thread.sleep(100);
                    try {
                        if (listener != null && listener.isAlive()) {
                            if (Thread.currentThread() != listener) {
                                listener.join(200);
                                listener.interrupt();
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    manager.log("Streaming client stopped " + (listener == null || !listener.isAlive()));
                } catch (Exception e) {
                }
            }
        }
    }

    public void init(StreamManager manager, StreamConfig config) {
        this.manager = manager;
        this.config = config;
    }

    @Override
    public void onConnected(Connection connection) {
        manager.log("Connected video! "+connection.getName());
        this.connection = connection;
        try {
            running = true;
            frames = FramePipeline.getInstance(config.doubleBuffering);
            listener = new StreamListenerThread();
            Thread.sleep(500);
            listener.start();
        } catch (Exception e) {
            manager.reportFailure(e.getLocalizedMessage(), true, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
        manager.reportFailure(error, true, false);
    }

    class StreamListenerThread extends Thread {
        byte[] header = new byte[Integer.SIZE/8];
        ByteBuffer headerBuffer = ByteBuffer.wrap(header);
        int packetSize = 65000;

        @Override
        public void run() {
            // One request is sent before the first read and another after each header and payload,
            // so the next frame is requested only once the previous one has been consumed.
            setName("StreamListenerThread");
            manager.log("Listener running "+connection.getName());
            try {
                sendRequest();
                while(running) {
                    if (config.doubleBuffering) {
                        receiveFromQueue();
                    } else {
                        receiveFrame();
                    }
                }
            } catch (SocketException e) {
                // A "reset by peer" error is reported with notify set, so no popup appears; other
                // errors that mention "closed" are reported without a popup.
                if (running) {
                    if (e.toString().contains("reset by peer")) {
                        manager.reportFailure("Connection stopped by server?", true, true);
                    } else {
                        manager.reportFailure("Streaming video error " + e, !e.toString().contains("closed"), false);
                    }
                    e.printStackTrace();
                }
            } catch (Exception e) {
                if (running) {
                    manager.reportFailure("Streaming video error " + e, true, false);
                    e.printStackTrace();
                }
            }
            manager.log("Listener not running");
            running=false;
        }

        /**
         * Single-buffer mode: if no spare buffer is available, it sleeps 1 ms and returns without
         * sending a request, so the next loop pass tries again.
         */
        private void receiveFrame() throws IOException, InterruptedException {
            ByteBuffer byteBuffer = frames.takeSpareBuffer();

            if (byteBuffer == null) {
                Thread.sleep(1);
            }
            else {
                ((Buffer) byteBuffer).position(0);
                int imageSize = readHeader(byteBuffer);

                // A non-positive size, an oversized command header or a short payload all give the
                // buffer back as spare; only a full payload becomes the output buffer.
                if (imageSize > 0) {
                    if (imageSize >  1500000) {
                        reportCommand(imageSize);
                        frames.setSpareBuffer(byteBuffer);
                    } else if (imageSize !=  readPayload(byteBuffer, imageSize)) {
                        //  not sent or got all data
                        frames.setSpareBuffer(byteBuffer);
                    } else {
                        frames.setOutputBuffer(byteBuffer);
                    }
                } else {
                    frames.setSpareBuffer(byteBuffer);
                }

                sendRequest();
            }
        }

        // sizes above the payload limit carry a command instead of a frame
        private void reportCommand(int imageSize) {
            // The masks and the shift come from AppConstants and split the header value into a
            // command and its parameter.
            int param = imageSize & AppConstants.commandParamMask;
            int command = (imageSize & AppConstants.commandMask) >> 24;
            manager.onCommand(command, param);

        }

        /**
         * Double-buffer mode: waits in 5 ms steps for a free buffer, then fills it the same way as
         * receiveFrame. A complete frame gets the receive time in timestampMs and is queued as
         * pending; anything else goes back to the free pool.
         */
        private void receiveFromQueue() throws IOException, InterruptedException {
            // waits for a free buffer
            FramePipeline.TimedBuffer byteBuffer =  frames.pollFreeBuffer();
            while (byteBuffer == null) {
                Thread.sleep(5);
                byteBuffer =  frames.pollFreeBuffer();
            }
            ((Buffer) byteBuffer.data).position(0);
            int imageSize = readHeader(byteBuffer.data);

            if (imageSize > 0) {
                if (imageSize >  1500000) {
                    reportCommand(imageSize);
                    frames.returnBuffer(byteBuffer);
                } else {
                    int bytesReceived = -1;
                    if (byteBuffer != null) {
                        bytesReceived = readPayload(byteBuffer.data, imageSize);
                    } else {
                        ((Buffer) buffer).position(0);
                        readPayload(buffer, imageSize);
                    }

                    if  (bytesReceived != imageSize) {
                        //  not sent or got all data
                        if (byteBuffer != null) {
                            frames.returnBuffer(byteBuffer);
                        }

                    } else {
                        byteBuffer.timestampMs = System.currentTimeMillis();
                        frames.queuePendingBuffer(byteBuffer);
                    }
                }
            } else {
                if (byteBuffer != null) {
                    frames.returnBuffer(byteBuffer);
                }
            }

            sendRequest();
        }

        private void sendRequest() throws IOException {
            connection.send(AppConstants.pingHeader, true);
        }

        /**
         * The 4 header bytes are read into header, copied into the frame buffer, and decoded as a
         * big-endian int through headerBuffer, since big-endian is ByteBuffer's default order.
         */
        private int readHeader(ByteBuffer byteBuffer) throws IOException {
            connection.receive(header);
            byteBuffer.put(header);
            ((Buffer) headerBuffer).position(0);
            int imageSize = headerBuffer.getInt();
            return imageSize;
        }

        /**
         * Returns the byte count reported by receiveExact; callers treat any value other than
         * imageSize as a failed frame.
         */
        private int readPayload(ByteBuffer byteBuffer, int imageSize) throws IOException {
            int bytesRead  = connection.receiveExact(byteBuffer.array(), imageSize);
            return bytesRead;
        }
    }

}
