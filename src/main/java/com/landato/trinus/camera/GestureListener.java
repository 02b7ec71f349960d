/*
 * Receives detected gestures; BASIC_GESTURE is the only kind defined.
 */
package com.landato.trinus.camera;

public interface GestureListener {
    enum Gesture {
        BASIC_GESTURE,
    }

    void onGesture(Gesture gesture);
}
