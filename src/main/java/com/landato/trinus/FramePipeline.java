/*
 * Keeps one process-wide pool of byte buffers and bitmaps that threads pass between them. A writer
 * polls a free buffer, fills it and queues it as pending; a reader takes the newest pending
 * buffer, and every older one goes back to the free pool, so stale frames are dropped. Bitmaps are
 * drawn from freeBitmaps; a finished bitmap becomes the single latest one, and the reader takes it
 * and clears the slot. Two more one-slot handoffs, spare and output ByteBuffers, share bufferLock.
 * Each timed poll waits up to 150 ms and then gives null.
 */
package com.landato.trinus;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class FramePipeline {

    private static FramePipeline sharedInstance;
    LinkedBlockingDeque<TimedBuffer> freeBuffers = new LinkedBlockingDeque<>();
    LinkedBlockingDeque<TimedBuffer> pendingBuffers = new LinkedBlockingDeque<>();
    LinkedBlockingDeque<Bitmap> freeBitmaps = new LinkedBlockingDeque<>();
    LinkedBlockingDeque<Bitmap> readyBitmaps = new LinkedBlockingDeque<>();
    private ByteBuffer spareBuffer = null, outputBuffer = null;
    private Object bufferLock = new Object();
    Object auxLock = new Object();
    Bitmap latestBitmap = null;

    /**
     * Each pooled buffer and the first spare buffer wrap a heap array of the same length, so the
     * first takeSpareBuffer call gets a non-null buffer.
     */
    private FramePipeline(int poolSize, int length) {
        Log.i("trinuscb", "Creating pipeline " + poolSize);
        for (int ix = 0; ix < poolSize; ix++)
            returnBuffer(new TimedBuffer(length));
        spareBuffer = ByteBuffer.wrap(new byte[length]);
    }

    public static synchronized FramePipeline getInstance(boolean lowLatency) {
        if (sharedInstance == null)
            sharedInstance = new FramePipeline(lowLatency ? 4 : 1, 1500000);
        return sharedInstance;
    }

    public static void releaseInstance() {
        if (sharedInstance != null)
            sharedInstance.destroyPipeline();
    }

    private Bitmap createBitmap(int width, int height) {
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Returns a mutable ARGB_8888 copy and recycles the first bitmap, so only the copy holds
        // pixel memory.
        Bitmap temp = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
        newBitmap.recycle();
        return temp;
    }

    public void prefillBitmaps(int width, int height) {
        // Recycles the old free bitmaps first, so the pool then holds only the six of the new
        // size.
        recycleFreeBitmaps();
        for (int ix = 0; ix < 6; ix++)
            synchronized (freeBitmaps) {
                returnBitmap(createBitmap(width, height));
            }
    }

    public void returnBitmap(Bitmap bitmap) {
        synchronized (freeBitmaps) {
            freeBitmaps.addLast(bitmap);
        }
    }

    public void refreshBitmap(Bitmap bitmap, int width, int height) {
        discardBitmap(bitmap);
        if (width > 0 && height > 0)
            synchronized (freeBitmaps) {
                // Added at the head, so the next pollFreeBitmap gives this new bitmap before the
                // older ones.
                freeBitmaps.addFirst(createBitmap(width, height));
            }
    }

    public void returnBuffer(TimedBuffer buffer) {
        synchronized (freeBuffers) {
            if (buffer != null) {
                ((Buffer) buffer.data).position(0);
                freeBuffers.addLast(buffer);
            }
        }
    }

    public void setOutputBuffer(ByteBuffer buffer) {
        synchronized (bufferLock) {
            // A null argument is ignored and the slot keeps its previous buffer.
            if (buffer != null)
                outputBuffer = buffer;
        }
    }

    public Bitmap takeLatestBitmap(boolean blocking) {
        synchronized (readyBitmaps) {
            // Take and clear, so each bitmap is handed out at most once and null comes back until
            // setLatestBitmap runs again.
            Bitmap current = latestBitmap;
            latestBitmap = null;
            return current;
        }
    }

    public void destroyPipeline() {
        Log.i("trinuscb", "Destroy pipeline");
        // Cleared first, so the next getInstance builds a new pipeline.
        sharedInstance = null;
        synchronized (freeBitmaps) {
            for (Bitmap bitmap : freeBitmaps)
                if (bitmap != null)
                    bitmap.recycle();
        }
        synchronized (readyBitmaps) {
            for (Bitmap bitmap : readyBitmaps)
                if (bitmap != null)
                    bitmap.recycle();
        }
        freeBuffers.clear();
        pendingBuffers.clear();
        freeBitmaps.clear();
        readyBitmaps.clear();
    }

    public void setLatestBitmap(Bitmap bitmap) {
        synchronized (readyBitmaps) {
            // A bitmap nobody took is returned to the free pool, so only one is ever waiting.
            if (latestBitmap != null)
                returnBitmap(latestBitmap);
            latestBitmap = bitmap;
        }
    }

    public void queuePendingBuffer(TimedBuffer buffer) {
        synchronized (pendingBuffers) {
            // The newest buffer goes to the head, where pollPendingBuffer takes it first.
            pendingBuffers.addFirst(buffer);
        }
    }

    public void setSpareBuffer(ByteBuffer buffer) {
        synchronized (bufferLock) {
            if (buffer != null)
                spareBuffer = buffer;
        }
    }

    /**
     * Free buffers, pending buffers, free bitmaps and ready bitmaps, in that order.
     */
    public String getQueueStats() {
        return "RB" + freeBuffers.size() + " PB" + pendingBuffers.size()
                + " BL" + freeBitmaps.size() + " BD" + readyBitmaps.size();
    }

    public void discardBitmap(Bitmap bitmap) {
        if (bitmap != null)
            synchronized (freeBitmaps) {
                // Taken out of the pool before recycling, so the pool never hands out a recycled
                // bitmap.
                freeBitmaps.remove(bitmap);
                bitmap.recycle();
                Log.d("trinuscb", "Bitmap recycled");
            }
    }

    public TimedBuffer pollFreeBuffer() {
        try {
            // Gives null on timeout or interruption, and callers must check for it.
            return freeBuffers.pollFirst(150L, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Takes the newest pending buffer and returns all older ones to the free pool.
    public TimedBuffer pollPendingBuffer() {
        TimedBuffer ref;
        try {
            ref = pendingBuffers.pollFirst(150L, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            ref = null;
            Log.e("trinuscb", getQueueStats());
            ex.printStackTrace();
            return ref;
        }
        try {
            synchronized (pendingBuffers) {
                // With pending holding C, B, A from head to tail, C is returned and A, then B, go
                // back to the free pool.
                while (pendingBuffers.size() > 0) {
                    TimedBuffer old = pendingBuffers.pollLast();
                    if (old != null)
                        returnBuffer(old);
                }
            }
            return ref;
        } catch (Exception ex) {
            Log.e("trinuscb", getQueueStats());
            ex.printStackTrace();
        }
        return ref;
    }

    public Bitmap pollFreeBitmap() {
        try {
            return freeBitmaps.pollFirst(150L, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void recycleFreeBitmaps() {
        synchronized (freeBitmaps) {
            // Holds the freeBitmaps lock through the drain, so no bitmap is added while the pool
            // empties.
            while (freeBitmaps.size() > 0)
                pollFreeBitmap().recycle();
        }
    }

    public ByteBuffer takeSpareBuffer() {
        synchronized (bufferLock) {
            ByteBuffer buffer = spareBuffer;
            spareBuffer = null;
            return buffer;
        }
    }

    public ByteBuffer takeOutputBuffer() {
        synchronized (bufferLock) {
            ByteBuffer buffer = outputBuffer;
            outputBuffer = null;
            return buffer;
        }
    }

    /**
     * Inner class, so each buffer is tied to its pipeline; nothing here sets timestampMs.
     */
    public class TimedBuffer {

        public ByteBuffer data;
        public long timestampMs;

        public TimedBuffer(int length) {
            data = ByteBuffer.wrap(new byte[length]);
        }
    }
}
