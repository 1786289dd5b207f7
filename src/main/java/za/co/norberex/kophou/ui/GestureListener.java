package za.co.norberex.kophou.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Remembers the direction of the last mostly vertical fling.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    public enum GestureDirection {
        GESTURE_DIRECTION_NONE,
        GESTURE_DIRECTION_UP,
        GESTURE_DIRECTION_DOWN
    }

    public GestureDirection lastGestureDirection = GestureDirection.GESTURE_DIRECTION_NONE;

    /**
     * Returns true so the rest of the gesture arrives; a new touch forgets the last fling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        lastGestureDirection = GestureDirection.GESTURE_DIRECTION_NONE;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityY) <= Math.abs(velocityX)) {
            return false;
        }
        lastGestureDirection = velocityY < 0 ? GestureDirection.GESTURE_DIRECTION_UP
                : GestureDirection.GESTURE_DIRECTION_DOWN;
        return true;
    }
}
