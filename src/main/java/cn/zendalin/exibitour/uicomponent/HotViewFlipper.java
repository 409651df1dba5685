package cn.zendalin.exibitour.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

/**
 * The home list's header of hot items: it flips through its pages by itself, and a horizontal
 * swipe flips to the next or previous page by hand.
 */
public class HotViewFlipper extends ViewFlipper {
    /**
     * Time each page stays before the next one shows, in milliseconds.
     */
    static final int FLIP_INTERVAL = 3000;

    /**
     * Null until initOnViewFlipperListener runs; until then touches go straight to the pages.
     */
    private GestureDetector gestureDetector;

    public HotViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A swipe to the left shows the next page and a swipe to the right the previous one; mostly
     * vertical moves are left to the list.
     */
    public void initOnViewFlipperListener() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Equal speeds count as vertical, so a diagonal fling is not taken.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A negative x velocity means the finger moved left, toward the next page.
                if (velocityX < 0) {
                    showNext();
                } else {
                    showPrevious();
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The pages still get every event, so a tap on a page reaches its click listener.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public void startHotFlipping() {
        // The interval is set before each start, so every call flips every FLIP_INTERVAL ms.
        setFlipInterval(FLIP_INTERVAL);
        startFlipping();
    }
}
