package ua.daltefen;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings as onSwipeRight / onSwipeLeft. Touches that a
 * child view handles (buttons, fields) never reach it, so the children still get their clicks.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    // Called on a fling to the right
    public void onSwipeRight() {
    }

    // Called on a fling to the left
    public void onSwipeLeft() {
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        // Taking the down event is what lets the rest of the gesture come to this listener
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            if (start == null) {
                return false;
            }
            float distanceX = end.getX() - start.getX();
            float distanceY = end.getY() - start.getY();
            // Only a mostly horizontal, long and fast enough move counts as a swipe
            if (Math.abs(distanceX) > Math.abs(distanceY)
                    && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
