/*
 * Watches the camera preview for a covering gesture and toggles the preview view between a tiny
 * and a large size. Frames, at most one every 300 ms, are sampled on a grid of luminance bytes and
 * classified black or white against two thresholds. A pair of opposite transitions goes to
 * listener, and onGesture flips enlarged, which switches view size, preview size and frame rate
 * range together.
 */
package com.landato.trinus.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.LinkedList;

public class CameraPreview implements Camera.PreviewCallback,
        SurfaceHolder.Callback, GestureListener {
    Camera camera;
    SurfaceView surfaceView;
    /**
     * Luminance bounds on the 0 to 255 byte scale; averages between them keep the previous tone.
     */
    int darkThreshold;
    int brightThreshold;
    /**
     * Handed back to the camera after every frame, sampled or not, so buffered delivery keeps
     * going.
     */
    byte[] previewBuffer;
    long lastFrameTime;
    GestureListener listener;
    LinkedList<Tone> toneHistory;
    Tone previousTone;
    Tone currentTone;
    int[] lowFpsRange;
    int[] highFpsRange;
    Camera.Size largePreviewSize;
    Camera.Size smallPreviewSize;
    int enlargedWidth;
    boolean enlarged;


    enum Tone {
        UNDEFINED,
        BLACK,
        WHITE,
        WHITE_TO_BLACK,
        BLACK_TO_WHITE
    }

    /**
     * Clears the callback before stopping so no frame arrives for a released camera; nulling the
     * field makes repeat calls do nothing.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onGesture(Gesture gesture) {
        switch (gesture) {
            case BASIC_GESTURE: setEnlarged(!enlarged);break;
            default:break;
        }
    }

    /**
     * Needs an open camera whenever the view has layout params. Small means a 20 by 20 view with
     * the low range and small size; large uses enlargedWidth, the high range and large size, with
     * the surface on top of the window.
     */
    public void setEnlarged(boolean enlarge) {
        surfaceView.setZOrderOnTop(enlarge);

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (params != null) {
            Camera.Parameters cameraParameters = camera.getParameters();

            System.out.println(enlarge);
            if (!enlarge) {
                params.width = 20;
                params.height = 20;
                cameraParameters.setPreviewFpsRange(lowFpsRange[0], lowFpsRange[1]);
                cameraParameters.setPreviewSize(smallPreviewSize.width, smallPreviewSize.height);
            } else {
                params.width = enlargedWidth;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                cameraParameters.setPreviewFpsRange(highFpsRange[0], highFpsRange[1]);
                cameraParameters.setPreviewSize(largePreviewSize.width, largePreviewSize.height);
            }
            try {
                camera.setParameters(cameraParameters);
            } catch (RuntimeException e) {
                Log.e("trinuscb", "Unable to set parameters on show", e);
                releaseCamera();
            }
            surfaceView.setLayoutParams(params);
        }
        // Set even when params was null, and it picks the frame size read in onPreviewFrame.
        enlarged = enlarge;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        long currentTime = System.currentTimeMillis();
        if (lastFrameTime + 300 < currentTime) {
            lastFrameTime = currentTime;

            int gridColumns = 7;
            int gridRows = 7;
            // Frames come at the size of the preview shown.
            Camera.Size frameSize = enlarged ? largePreviewSize : smallPreviewSize;

            // For a 640 by 480 frame the steps are 91 and 68, so x runs 91 to 637 and y 68 to 476,
            // seven values each, giving the 49 samples averaged below.
            int horizontalSteps = frameSize.width / gridColumns;
            int verticalSteps = frameSize.height / gridRows;
            int average = 0;
            // sample the luminance plane on a grid inside the frame
            for (int x = horizontalSteps; x < frameSize.width; x += horizontalSteps) {
                for (int y = verticalSteps; y < frameSize.height; y += verticalSteps) {
                    // Row-major index into the luminance plane, one byte per pixel; the mask reads
                    // it as 0 to 255.
                    int byteIndex = (y * frameSize.width + x);
                    int pix = data[byteIndex] & 0xFF;
                    average += pix;
                }
            }
            average = average / 49;

            if (average < darkThreshold) {
                currentTone = Tone.BLACK;
            } else if (average > brightThreshold) {
                currentTone = Tone.WHITE;
            }

            // A change from the initial null tone records nothing; a white to black change later
            // followed by black to white, or the reverse, fires the gesture, and any two recorded
            // transitions clear the history.
            if (previousTone != currentTone) {
                if (previousTone == Tone.WHITE && currentTone == Tone.BLACK) {
                    toneHistory.add(Tone.WHITE_TO_BLACK);
                } else if (previousTone == Tone.BLACK && currentTone == Tone.WHITE) {
                    toneHistory.add(Tone.BLACK_TO_WHITE);
                }
                if (toneHistory.size() >= 2) {
                    if ((toneHistory.get(0) == Tone.WHITE_TO_BLACK && toneHistory.get(1) == Tone.BLACK_TO_WHITE) ||
                        (toneHistory.get(0) == Tone.BLACK_TO_WHITE && toneHistory.get(1) == Tone.WHITE_TO_BLACK)) {
                        listener.onGesture(Gesture.BASIC_GESTURE);
                    }
                    toneHistory.clear();
                }
            }
            previousTone = currentTone;
        }
        cam.addCallbackBuffer(previewBuffer);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // With lastFrameTime set 600 ms ahead, the first sampled frame comes more than 900 ms
        // after the surface change.
        lastFrameTime = System.currentTimeMillis();
        lastFrameTime += 600;
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only attaches the display; the preview is started in surfaceChanged.
        if (camera != null)
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                // Without a display the preview can't run: the camera is released, as on a
                // failed parameter change.
                Log.e("trinuscb", "Unable to set the preview display", e);
                releaseCamera();
            }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }
}
